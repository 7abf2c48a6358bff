/*
 * start brings the pieces up in dependency order. Redis and database settings go into system
 * properties before the database is first used, and the schema is loaded. Then the game server
 * starts and robot 7010's restart data is seeded. The robot server is launched last, so it sees
 * that data. Tests then read the game server's printed lines with awaitGame, poll conditions with
 * await, and make request and response calls with request.
 */
package support;

import com.github.fppt.jedismock.RedisServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.permanent.Launcher;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import redis.clients.jedis.Jedis;

import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

/**
 * One environment a test JVM: an in-process Redis (jedis-mock), H2 in MariaDB mode with the
 * shipped schema, the game server stand-in on 6421 and the robot server.
 */
public final class TestEnv {

    /**
     * Fixed port for the game server; tests reach it through connect(GAME_PORT).
     */
    public static final int GAME_PORT = 6421;
    public static int robotServerPort;
    /**
     * Replaced on each startGameServer call, so callers must read it after a restart rather than
     * keep an old reference.
     */
    public static GameServer gameServer;
    /**
     * Filled by the game server's output stream and drained by awaitGame; every access locks the
     * list itself.
     */
    private static final List<String> gameLines = new ArrayList<>();
    /**
     * Read and set only inside the synchronized start, so a second call does nothing.
     */
    private static boolean started;

    private TestEnv() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Port 0 lets jedis-mock take a free port, which is then published through redis.port.
        RedisServer redis = RedisServer.newRedisServer(0);
        redis.start();
        System.setProperty("redis.host", "127.0.0.1");
        System.setProperty("redis.port", String.valueOf(redis.getBindPort()));
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // schema loaded next lasts the whole run.
        System.setProperty("db.url", "jdbc:h2:mem:robot;MODE=MariaDB;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        System.setProperty("db.user", "sa");
        System.setProperty("db.password", "");
        // The path is relative to the working directory, so tests must run from the project root.
        DataBase.use().executeUpdate(Files.readString(Path.of("src/main/resources/schema.sql")));
        startGameServer();
        // 热重启：7010 标记为1，有有效 token 和当前房间 510
        addAccount(7010, 0);
        try (Jedis db0 = redis(0); Jedis db2 = redis(2)) {
            db0.sadd("{user}:7010_token", "token7010");
            db0.set("token7010", "{user}:7010");
            db0.hset("{user}:7010", "room", "room:510");
            db2.hset("gallrobot", "7010", "1");
        }
        robotServerPort = 18701;
        System.setProperty("robot.server", "127.0.0.1:" + robotServerPort);
        // Started last so the gallrobot flag, token and room for 7010 already exist when it
        // starts.
        Launcher.start(new com.robot.MainServer(), robotServerPort);
    }

    /** Starts (again) the game server stand-in; every line it prints is kept for awaitGame. */
    public static void startGameServer() throws Exception {
        // The stream buffers text until a newline and then moves each complete line into
        // gameLines; a partial line waits in the builder.
        gameServer = new GameServer(GAME_PORT, new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Single bytes go through the array form, so all buffering happens in one
                // synchronized method.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                line.append(new String(b, off, len, StandardCharsets.UTF_8));
                int end;
                // Loops because one write may hold several lines; deleting up to end + 1 drops the
                // newline too.
                while ((end = line.indexOf("\n")) >= 0) {
                    synchronized (gameLines) {
                        gameLines.add(line.substring(0, end));
                    }
                    line.delete(0, end + 1);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Waits for (and takes) the first game server line that starts with "player command" (a regex). */
    public static String awaitGame(String prefix, int seconds) {
        // The pattern is prefix plus a space and anything, so "700[56] 1002" matches either
        // robot's line. Matches are removed, so each line is returned once; the method polls every
        // 50 ms and returns null on timeout.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            synchronized (gameLines) {
                for (int i = 0; i < gameLines.size(); i++) {
                    if (gameLines.get(i).matches(prefix + " .*")) {
                        return gameLines.remove(i);
                    }
                }
            }
            sleep(50);
        }
        return null;
    }

    public static boolean await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        // One more check after the deadline, so a condition that turned true during the last sleep
        // still counts.
        return condition.getAsBoolean();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The wait ends early, but the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public static TaurusClient connect(int port) {
        TaurusClient client = new TaurusClient("127.0.0.1:" + port, "test", TaurusClient.ConnectionProtocol.Tcp);
        client.connect();
        return client;
    }

    public static MessageResponse request(TaurusClient client, String command, ITObject params, int seconds) throws Exception {
        // The callback completes the future with whatever response arrives; get throws
        // TimeoutException if none arrives in the given seconds.
        CompletableFuture<MessageResponse> answer = new CompletableFuture<>();
        client.send(command, params, answer::complete);
        return answer.get(seconds, TimeUnit.SECONDS);
    }

    public static Jedis redis(int db) {
        // db n uses the Redis config named group1_db<n>; callers close the Jedis, as the tests do
        // with try-with-resources.
        return Redis.use("group1_db" + db).getJedis();
    }

    public static void addAccount(int id, int jiqiren) throws Exception {
        // start is always inserted as 0; accountStart reads it back.
        DataBase.use().executeUpdate("INSERT INTO `account` (id, acc, nick, portrait, password, jiqiren, start) VALUES (?, ?, ?, ?, ?, ?, 0)",
                id, "acc" + id, "nick" + id, "p" + id, "pw" + id, jiqiren);
    }

    public static int accountStart(int id) throws Exception {
        return DataBase.use().executeQueryByTArray("SELECT start FROM `account` WHERE id = ?", id).getTObject(0).getInt("start");
    }

    /** A room hash as the platform keeps it in group1_db0. */
    public static void addRoom(Jedis db0, int room, int group, int wanfa, String players) {
        // maxPlayers is fixed at 2 and status at 0; players is stored as given, e.g. "[7002]".
        db0.hset("room:" + room, java.util.Map.of("gpid", String.valueOf(wanfa), "group", String.valueOf(group),
                "maxPlayers", "2", "status", "0", "players", players));
    }
}
