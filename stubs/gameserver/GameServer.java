// Stand-in for the game server (a host program, not rebuilt here). It speaks the Taurus stand-in
// protocol, prints each request on one line (player id, command, params) and answers every request
// with code 0. The answer to 1002 carries tableInfo.playerData ([{aid, seat}] of the players that
// joined through it, seats in join order from 1) and the reloadInfo set for that player, if any.
// It plays no game: each line on standard input drives it:
//   ID CMD {json}        sends event CMD with that param to player ID's connection
//   reload ID {json}     sets the reloadInfo for player ID's next 1002
//   java gameserver.GameServer        (port: setting game_server.port)
package gameserver;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Settings;
import com.taurus.permanent.TPServer;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    private final PrintStream out;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Session, String> players = new ConcurrentHashMap<>();
    private final Map<String, ITObject> reloads = new ConcurrentHashMap<>();
    private final List<String> joined = new ArrayList<>();
    private final TPServer server;

    public GameServer(int port, PrintStream out) throws Exception {
        this.out = out;
        this.server = new TPServer(port, this::handle);
    }

    public static void main(String[] args) throws Exception {
        GameServer gameServer = new GameServer(Settings.getInt("game_server.port"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            gameServer.command(line);
        }
    }

    private void handle(Session session, String command, ITObject params, int gid) {
        String sessionParam = params.getString("session");
        String player = players.get(session);
        if (sessionParam != null && sessionParam.startsWith("{user}:")) {
            player = sessionParam.substring(7, sessionParam.contains(",") ? sessionParam.indexOf(',') : sessionParam.length());
            sessions.put(player, session);
            players.put(session, player);
        }
        out.println(player + " " + command + " " + params.toJson());
        ITObject answer = TObject.newInstance();
        if ("1002".equals(command) && player != null) {
            ITArray playerData = new TArray();
            synchronized (joined) {
                if (!joined.contains(player)) {
                    joined.add(player);
                }
                for (int i = 0; i < joined.size(); i++) {
                    ITObject data = TObject.newInstance();
                    data.putInt("aid", Integer.parseInt(joined.get(i)));
                    data.putInt("seat", i + 1);
                    playerData.addTObject(data);
                }
            }
            ITObject tableInfo = TObject.newInstance();
            tableInfo.putTArray("playerData", playerData);
            answer.putTObject("tableInfo", tableInfo);
            ITObject reloadInfo = reloads.remove(player);
            if (reloadInfo != null) {
                answer.putTObject("reloadInfo", reloadInfo);
            }
        }
        session.sendResponse(gid, 0, answer);
    }

    public void command(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length < 3) {
            return;
        }
        if ("reload".equals(parts[0])) {
            reloads.put(parts[1], TObject.newFromJsonData(parts[2]));
            return;
        }
        Session session = sessions.get(parts[0]);
        if (session == null) {
            out.println("no connection for player " + parts[0]);
            return;
        }
        session.sendEvent(parts[1], TObject.newFromJsonData(parts[2]));
    }

    public void close() throws Exception {
        server.close();
    }
}
