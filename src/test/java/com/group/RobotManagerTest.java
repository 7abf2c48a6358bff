/*
 * Ordered integration tests that start a TestEnv, add accounts 8001-8012, launch the server on
 * port 18702 and fetch the RobotManager. Tests run in @Order sequence and share state: later ones
 * use robots logged in at startup, and test 9 runs the shutdown hook captured then. Redis rooms
 * and play settings are written directly through Jedis, and room polling follows the
 * shangxian_robot and leftover_robot fields of the g{group}:play:10 hash. The helpers place a
 * robot in a room and wait for its 1002 and 1003 at the game server.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.group.robot.RobotManager;
import com.group.robot.info.RobotInfo;
import com.group.robot.matcher.RoomWanfaMatcher;
import com.taurus.permanent.Launcher;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

import support.TestEnv;

/**
 * Order matters: test 7 disconnects robot 8010 and test 8 then counts connected idle robots among
 * 8001-8010.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RobotManagerTest {

    private static MainServer server;
    private static RobotManager manager;
    /**
     * Hooks registered while the server starts, found by comparing the JVM's hook map before and
     * after.
     */
    private static final Set<Thread> shutdownHooks = new HashSet<>();

    @SuppressWarnings("unchecked")
    private static Map<Thread, Thread> hooks() throws Exception {
        // Reads the JDK's private shutdown-hook registry by reflection.
        Field field = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        field.setAccessible(true);
        return (Map<Thread, Thread>) field.get(null);
    }

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
        // Twelve accounts are created, but test 1 expects only 8001-8010 to be taken.
        for (int id = 8001; id <= 8012; id++) {
            TestEnv.addAccount(id, 9998);
        }
        try (Jedis db0 = TestEnv.redis(0)) {
            // Token that test 1 expects robot 8001 to carry.
            db0.sadd("{user}:8001_token", "tok8001");
        }
        Set<Thread> before = new HashSet<>(hooks().keySet());
        server = new MainServer();
        Launcher.start(server, 18702);
        shutdownHooks.addAll(hooks().keySet());
        // Keeps only the hooks added by Launcher.start.
        shutdownHooks.removeAll(before);
        manager = RobotManager.getRobotManager();
    }

    private static RoomWanfaMatcher poll(int group, String leftover) {
        try (Jedis db11 = TestEnv.redis(11)) {
            // Turns robots on for game 10 in this group with the given leftover count.
            db11.hset("g{" + group + "}:play:10", Map.of("shangxian_robot", "1", "leftover_robot", leftover));
        }
        // The same group and game return the poller that stop later stops.
        RoomWanfaMatcher poller = manager.getWanfaRoomPoller(group, 10);
        poller.startPolling();
        return poller;
    }

    private static void stop(int group) {
        manager.getWanfaRoomPoller(group, 10).stopPolling();
        try (Jedis db11 = TestEnv.redis(11)) {
            db11.del("g{" + group + "}:play:10");
        }
    }

    private static void clearRooms(Jedis db0) {
        for (String room : db0.keys("room:*")) {
            db0.del(room);
        }
    }

    /**
     * Polls group's game 10 with one room (room:N, players) and leftover 2; answers the robot that
     * the game server saw join (1002, 1003) once leftover_robot is down to 1.
     */
    private static int joinOpenRoom(int room, int group, String players) {
        try (Jedis db0 = TestEnv.redis(0); Jedis db11 = TestEnv.redis(11)) {
            // Clearing rooms leaves the new room as the only candidate.
            clearRooms(db0);
            TestEnv.addRoom(db0, room, group, 10, players);
            poll(group, "2");
            int robotId = awaitRobotJoin();
            // Placing one robot must lower leftover_robot from 2 to 1.
            assertTrue(TestEnv.await(() -> "1".equals(db11.hget("g{" + group + "}:play:10", "leftover_robot")), 3));
            return robotId;
        }
    }

    /** Waits for a robot's 1002 and 1003 at the game server; answers the robot id. */
    private static int awaitRobotJoin() {
        // Matches a robot id 80xx followed by command 1002; 12 is the wait limit passed to
        // TestEnv.
        String join = TestEnv.awaitGame("80\\d\\d 1002", 12);
        assertNotNull(join);
        // The first four characters of the matched line are the robot id.
        int robotId = Integer.parseInt(join.substring(0, 4));
        assertNotNull(TestEnv.awaitGame(robotId + " 1003", 5));
        return robotId;
    }

    @Test
    @Order(1)
    void startLogsInTheFirstTenIdleRobots() throws Exception {
        try (Jedis db2 = TestEnv.redis(2)) {
            for (int id = 8001; id <= 8010; id++) {
                assertEquals("acc" + id, db2.hget("{robot}:" + id, "acc"));
                // Each of the ten robots' grobot hash holds start 0 and pid 10.
                assertEquals(Map.of("start", "0", "pid", "10"), db2.hgetAll("{grobot}:" + id));
                assertEquals(1, TestEnv.accountStart(id));
                RobotInfo robot = manager.getConnectedRobot(id);
                assertTrue(TestEnv.await(robot::isConnected, 3));
            }
            assertEquals("tok8001", manager.getConnectedRobot(8001).getToken());
            // 8011 has no connected robot and 8012 no robot hash, so only the first ten accounts
            // are used.
            assertNull(manager.getConnectedRobot(8011));
            assertFalse(db2.exists("{robot}:8012"));
            assertEquals(0, TestEnv.accountStart(8012));
        }
    }

    @Test
    @Order(2)
    void readVersionReadsForceVer() {
        try (Jedis db1 = TestEnv.redis(1)) {
            db1.hset("web_config", "force_ver", "7");
        }
        assertEquals(7, server.readVersion());
    }

    @Test
    @Order(3)
    void pollersStartAndStopWithThePlaySettings() {
        try (Jedis db0 = TestEnv.redis(0); Jedis db11 = TestEnv.redis(11)) {
            clearRooms(db0);
            TestEnv.addRoom(db0, 519, 81, 10, "[9001,9002]");
            db11.hset("g{81}:play:10", Map.of("shangxian_robot", "1", "leftover_robot", "1"));
            RoomWanfaMatcher poller = manager.getWanfaRoomPoller(81, 10);
            assertTrue(TestEnv.await(poller::isRunning, 17));
            // leftover_robot 0 must stop the poller.
            db11.hset("g{81}:play:10", "leftover_robot", "0");
            assertTrue(TestEnv.await(() -> !poller.isRunning(), 17));
            db11.del("g{81}:play:10");
        }
    }

    @Test
    @Order(4)
    void roomPollerPutsARobotIntoAnOpenRoom() {
        int robotId = joinOpenRoom(520, 82, "[9001]");
        try (Jedis db0 = TestEnv.redis(0); Jedis db2 = TestEnv.redis(2)) {
            // The robot is appended to the room's players list.
            assertEquals("[9001," + robotId + "]", db0.hget("room:520", "players"));
            // start 在 leftover_robot 之后才写入
            assertTrue(TestEnv.await(() -> "1".equals(db2.hget("{grobot}:" + robotId, "start")), 3));
        }
        stop(82);
    }

    @Test
    @Order(5)
    void roomProcessingFinishFreesTheRobotOfThatRoom() {
        RobotInfo robot = manager.getConnectedRobot(joinOpenRoom(521, 86, "[]"));
        assertTrue(robot.isUsing());
        // Frees by room key, "room:521".
        manager.roomProcessingFinish("room:521");
        assertFalse(robot.isUsing());
        stop(86);
    }

    @Test
    @Order(6)
    void roomPollerHasARoomMadeWhenThereIsNone() {
        try (Jedis db0 = TestEnv.redis(0); Jedis db1 = TestEnv.redis(1)) {
            clearRooms(db0);
            // 只有别的群组的房间
            TestEnv.addRoom(db0, 531, 99, 10, "[9001]");
            // free_room supplies room number 530, which should be made for group 83.
            db1.rpush("free_room", "530");
            poll(83, "3");
            int robotId = awaitRobotJoin();
            assertEquals("83", db0.hget("room:530", "group"));
            assertEquals("[" + robotId + "]", db0.hget("room:530", "players"));
            stop(83);
        }
    }

    @Test
    @Order(7)
    void disconnectRobotReleasesItAndGivesItsPlaceBack() throws Exception {
        RobotInfo robot = manager.getConnectedRobot(8010);
        try (Jedis db0 = TestEnv.redis(0); Jedis db2 = TestEnv.redis(2); Jedis db11 = TestEnv.redis(11)) {
            // Room 550 in group 85 with leftover 1 and start 1, so the disconnect can be seen
            // raising leftover to 2 and resetting start to 0.
            db0.hset("room:550", "group", "85");
            db11.hset("g{85}:play:10", "leftover_robot", "1");
            db2.hset("{grobot}:8010", "start", "1");
            robot.setRoomId("room:550");
            robot.setUsing(true);
            manager.disconnectRobot(robot);
            assertFalse(robot.isConnected());
            assertFalse(robot.isUsing());
            assertEquals("2", db11.hget("g{85}:play:10", "leftover_robot"));
            assertEquals("0", db2.hget("{grobot}:8010", "start"));
            assertEquals(0, TestEnv.accountStart(8010));
        }
    }

    @Test
    @Order(8)
    void leftoverAtZeroDisconnectsIdleRobotsAndReconnectsThemAfter() {
        try (Jedis db0 = TestEnv.redis(0); Jedis db11 = TestEnv.redis(11)) {
            clearRooms(db0);
            TestEnv.addRoom(db0, 540, 84, 10, "[9001,9002]");
            RoomWanfaMatcher poller = poll(84, "1");
            // Gives the poller time to act before leftover_robot changes.
            TestEnv.sleep(1000);
            db11.hset("g{84}:play:10", "leftover_robot", "0");
            // Restarting makes the poller read the new leftover_robot.
            poller.stopPolling();
            poller.startPolling();
            // With leftover 0 every idle robot is disconnected; leftover 3 then brings back three.
            assertTrue(TestEnv.await(() -> connectedIdleRobots() == 0, 5));
            db11.hset("g{84}:play:10", "leftover_robot", "3");
            poller.stopPolling();
            poller.startPolling();
            assertTrue(TestEnv.await(() -> connectedIdleRobots() == 3, 5));
            stop(84);
        }
    }

    private static int connectedIdleRobots() {
        int count = 0;
        // Only 8001-8010 are checked, the robots test 1 shows are connected.
        for (int id = 8001; id <= 8010; id++) {
            RobotInfo robot = manager.getConnectedRobot(id);
            if (robot.isConnected() && !robot.isUsing()) {
                count++;
            }
        }
        return count;
    }

    @Test
    @Order(9)
    void shutdownSetsStartBackToZero() throws Exception {
        assertEquals(1, TestEnv.accountStart(8001));
        // Exactly one hook was captured; running it directly resets start without exiting the JVM.
        assertEquals(1, shutdownHooks.size());
        shutdownHooks.iterator().next().run();
        for (int id = 8001; id <= 8010; id++) {
            assertEquals(0, TestEnv.accountStart(id));
        }
    }
}
