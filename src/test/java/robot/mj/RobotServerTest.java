/*
 * Runs the robot server end to end against TestEnv. A manager connection sends robot-manager
 * commands (init_connection, create_room_for_robot, 2002, 2003, 225, 226), and the game server is
 * scripted with lines such as "7011 811 {...}". Each test checks the robot's replies through
 * awaitGame, the shared EXGameController.robotRoomMapping keyed by "room_robot", and Redis hashes.
 * All tests share one environment, so each uses its own room and robot ids to keep game lines and
 * Redis keys apart. Waits are done by polling, except for one fixed sleep where a command gets no
 * reply.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import robot.handler.HuNanChangShaHandler;
import robot.mj.info.RobotUser;
import support.TestEnv;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

class RobotServerTest {

    /**
     * A single connection plays the robot manager for every test; it is opened once in start, so
     * no test may close it.
     */
    private static TaurusClient manager;

    @BeforeAll
    static void start() throws Exception {
        // TestEnv.start returns at once after its first call, so the server and Redis are shared
        // by all tests in the run.
        TestEnv.start();
        manager = TestEnv.connect(TestEnv.robotServerPort);
    }

    private static ITObject params(String json) {
        return TObject.newFromJsonData(json);
    }

    /** The robot manager's 2002 join of robot into room:N; answers the connecId. */
    private static String join(int room, int robot) throws Exception {
        // connecId is room_robot, e.g. room 502 and robot 7002 give "502_7002", the key
        // robotRoomMapping uses. A return means the game server printed the robot's 1002, not just
        // that the manager got code 0.
        String connecId = room + "_" + robot;
        MessageResponse answer = TestEnv.request(manager, "2002", params("{\"connecId\":\"" + connecId
                + "\",\"session\":\"{user}:" + robot + ",tok\",\"groupId\":7,\"roomId\":\"room:" + room
                + "\",\"robotId\":\"" + robot + "\"}"), 10);
        assertEquals(0, answer.returnCode);
        assertNotNull(TestEnv.awaitGame(robot + " 1002", 3));
        return connecId;
    }

    private static void webJoin(int room, int robot) {
        // 225 is sent with no callback, so nothing confirms it; callers poll awaitGame or the
        // mapping for its effect. The room id is the bare number here, unlike "room:N" in 2002.
        manager.send("225", params("{\"robotid\":" + robot + ",\"roomid\":\"" + room + "\",\"groupid\":7}"), null);
    }

    private static String hget(int db, String key, String field) {
        try (Jedis jedis = TestEnv.redis(db)) {
            return jedis.hget(key, field);
        }
    }

    private static String gallrobot(int robot) {
        // The robot's field in the gallrobot hash of db 2: the tests expect "1" once a robot is
        // placed in a room and "0" after it settles or leaves.
        return hget(2, "gallrobot", String.valueOf(robot));
    }

    @Test
    void initConnectionAcceptsOnlyTheRobotManager() throws Exception {
        // robot_mgr is accepted with code 0 and web is refused with 1.
        assertEquals(0, TestEnv.request(manager, "init_connection", params("{\"type\":\"robot_mj_cs\",\"client\":\"robot_mgr\"}"), 5).returnCode);
        assertEquals(1, TestEnv.request(manager, "init_connection", params("{\"type\":\"robot_mj_cs\",\"client\":\"web\"}"), 5).returnCode);
    }

    @Test
    void createRoomForRobotTakesAFreeRoomAndWritesIt() throws Exception {
        try (Jedis db0 = TestEnv.redis(0); Jedis db1 = TestEnv.redis(1); Jedis db11 = TestEnv.redis(11)) {
            // free_room in db1 offers only room 501, so the second request below finds the list
            // empty. The play hash supplies leftover_robot 2, which drops to 1, and a config of
            // which only maxRound is copied into the room's options.
            db1.rpush("free_room", "501");
            db11.hset("g{71}:play:10", java.util.Map.of("leftover_robot", "2", "config", "{\"maxRound\":8,\"opt\":1,\"AA\":0}"));
            ITObject answer = TestEnv.request(manager, "create_room_for_robot", params("{\"groupId\":71,\"wanfaId\":10,\"robotId\":7001}"), 5)
                    .messageData.param;
            assertEquals("room:501", answer.getString("roomKey"));
            assertEquals("{\"maxRound\":8}", db0.hget("room:501", "options"));
            assertEquals("{user}:7001", db0.hget("room:501", "owner"));
            assertEquals("1", db11.hget("g{71}:play:10", "leftover_robot"));
            assertEquals(101101.0, db11.zscore("g{71}:rooms", "room:501"));
            assertEquals("1", db11.hget("group:71", "cache_ver"));
            assertFalse(db0.hgetAll("game:10").isEmpty());
            // free_room 为空时答失败
            assertEquals(1, TestEnv.request(manager, "create_room_for_robot",
                    params("{\"groupId\":71,\"wanfaId\":10,\"robotId\":7001}"), 5).returnCode);
        }
    }

    @Test
    void joinRoomKeepsTheRobotUnderItsConnecId() throws Exception {
        String connecId = join(502, 7002);
        // The RobotUser is filed under the connecId. Its room id is 502, parsed from "room:502",
        // and db0's room hash lists [7002] as players.
        RobotUser robot = EXGameController.robotRoomMapping.get(connecId);
        assertEquals("7002", robot.getRobotId());
        assertEquals(502, robot.getCurrentRoomId());
        assertTrue(robot.getClient().isConnected());
        assertEquals("[7002]", hget(0, "room:502", "players"));

        // 没有游戏服务器连接时答失败；225 也不把机器人记进房间
        TestEnv.gameServer.close();
        try {
            webJoin(522, 7022);
            assertEquals(1, TestEnv.request(manager, "2002", params("{\"connecId\":\"503_7003\",\"session\":\"{user}:7003,tok\","
                    + "\"groupId\":7,\"roomId\":\"room:503\",\"robotId\":\"7003\"}"), 10).returnCode);
            // 225 没有应答：留出时间让它在游戏服务器重启前处理完
            Thread.sleep(2000);
            assertNull(hget(0, "room:522", "players"));
        } finally {
            // startGameServer replaces TestEnv.gameServer, so later tests send commands to the new
            // instance.
            TestEnv.startGameServer();
        }
    }

    @Test
    void readySendsGameReadyOnTheJoinedConnection() throws Exception {
        String connecId = join(504, 7004);
        TaurusClient client = EXGameController.robotRoomMapping.get(connecId).getClient();
        // Code 0 from 2003 is followed by a 1003 from robot 7004 on the game server.
        assertEquals(0, TestEnv.request(manager, "2003", params("{\"connecId\":\"" + connecId + "\",\"session\":\"{user}:7004,tok\"}"), 5).returnCode);
        assertNotNull(TestEnv.awaitGame("7004 1003", 3));
        // Identity check: the connection lookup must return the very client stored at join, not a
        // new one.
        assertTrue(client == EXGameController.getCsMjGameServerConnection(connecId));
    }

    @Test
    void webJoinJoinsOneRobotPerRoom() throws Exception {
        // 同一房间同时来两个机器人：只有一个加入
        webJoin(505, 7005);
        webJoin(505, 7006);
        // The regex 700[56] matches whichever robot got in first. The ids are four digits, so
        // substring(0, 4) reads the winner.
        String first = TestEnv.awaitGame("700[56] 1002", 5);
        assertNotNull(first);
        int robot = Integer.parseInt(first.substring(0, 4));
        assertNotNull(TestEnv.awaitGame(robot + " 1003", 3));
        // gallrobot 在发出 1003 之后才写入
        assertTrue(TestEnv.await(() -> "1".equals(gallrobot(robot)), 2));
        assertTrue(TestEnv.await(() -> EXGameController.robotRoomMapping.containsKey("505_" + robot), 2));
        // No 1002 from the other robot within 5 s is what shows only one robot joined room 505.
        assertNull(TestEnv.awaitGame((robot == 7005 ? 7006 : 7005) + " 1002", 5));
    }

    @Test
    void reconnectCheckLetsOnlyTheMappedRobotBackIn() throws Exception {
        webJoin(506, 7007);
        assertNotNull(TestEnv.awaitGame("7007 1002", 5));
        assertTrue(TestEnv.await(() -> EXGameController.robotRoomMapping.containsKey("506_7007"), 2));
        // Redis 中列有 7008，而本地映射是 7007：不加入
        try (Jedis db0 = TestEnv.redis(0)) {
            db0.hset("room:506", "players", "[7007,7008]");
        }
        // 226 gets no reply either; its outcome is read only from whether a 1002 reaches the game
        // server.
        manager.send("226", params("{\"robotid\":7008,\"roomid\":\"506\",\"groupid\":7}"), null);
        assertNull(TestEnv.awaitGame("7008 1002", 4));
        // Redis 中没有 7009：清理本地映射后加入
        manager.send("226", params("{\"robotid\":7009,\"roomid\":\"506\",\"groupid\":7}"), null);
        assertNotNull(TestEnv.awaitGame("7009 1002", 5));
        assertFalse(EXGameController.robotRoomMapping.containsKey("506_7007"));
    }

    @Test
    void deadGameConnectionIsReconnectedAndKeepsItsListeners() throws Exception {
        RobotConnectionManager connections = new RobotConnectionManager();
        // Supplies the RobotUser for robot 7021, which the test then wires to a killed client.
        RobotUser robot = EXGameController.getRobotRoomInfo("7021");
        TaurusClient client = TestEnv.connect(TestEnv.GAME_PORT);
        // The connection is killed before reconnectToGameServer, so the same client object
        // reporting connected shows the call re-established it.
        client.killConnection();
        robot.setClient(client);
        connections.reconnectToGameServer(null, robot, client);
        assertTrue(client.isConnected());

        // connectGame 换上的新连接仍处理游戏事件
        client.killConnection();
        // Room 521, the login session and the login flag are set before connectGame, whose new
        // connection then replaces the robot's client.
        robot.setCurrentRoomId(521);
        robot.setLoginsession("{user}:7021");
        robot.setIsLogin(true);
        connections.connectGame(robot);
        // The test sends this 1002 itself on the new connection before the game server issues 2005
        // to 7021. Removal of 521_7021 then shows the event listeners were attached to that
        // connection.
        TestEnv.request(robot.getClient(), "1002", params("{\"session\":\"{user}:7021,x\"}"), 5);
        TestEnv.gameServer.command("7021 2005 {}");
        assertTrue(TestEnv.await(() -> !EXGameController.robotRoomMapping.containsKey("521_7021"), 2));
    }

    @Test
    void hotRestartBringsMarkedRobotBackToItsRoom() {
        // TestEnv 在机器人服务器启动前为 7010 写入 gallrobot=1、有效 token 和当前房间 510
        assertNotNull(TestEnv.awaitGame("7010 1002", 10));
        // The key 510_7010 pairs the room from the seeded user hash, room:510, with the robot id.
        assertTrue(TestEnv.await(() -> EXGameController.robotRoomMapping.containsKey("510_7010"), 2));
    }

    @Test
    void robotPlaysAndKeepsItsCardsInRedis() throws Exception {
        String connecId = join(511, 7011);
        // Scripted sequence: 811 deals 13 cards, 819 and 812 both carry 301, then 820 and 813.
        // Only after these does the robot send 611.
        TestEnv.gameServer.command("7011 811 {\"card_list\":[101,101,102,103,104,105,106,201,202,203,205,205,309]}");
        TestEnv.gameServer.command("7011 819 {\"player\":7011,\"card\":301}");
        TestEnv.gameServer.command("7011 812 {\"card\":301}");
        TestEnv.gameServer.command("7011 820 {\"seat\":2}");
        TestEnv.gameServer.command("7011 813 {}");
        // split(" ", 3)[2] drops the robot id and command from the printed line, leaving the JSON
        // payload.
        ITObject discard = params(TestEnv.awaitGame("7011 611", 5).split(" ", 3)[2]);
        assertTrue(List.of(301, 309).contains(discard.getInt("card")), discard.toJson());
        assertEquals(14, discard.getTArray("card_list").size());

        TestEnv.gameServer.command("7011 814 {\"tip_list\":[{\"type\":6,\"id\":9,\"weight\":3,\"card\":205,\"opcard\":[205]}]}");
        assertEquals(9, params(TestEnv.awaitGame("7011 612", 5).split(" ", 3)[2]).getInt("id"));

        // The card is echoed back in 815, after which the hand is read back from Redis under the
        // same connecId.
        TestEnv.gameServer.command("7011 815 {\"card\":" + discard.getInt("card") + ",\"type\":2,\"playerid\":1}");
        HuNanChangShaHandler restored = new HuNanChangShaHandler();
        // Polled because the stored state may appear only after 815 is sent. The check needs both
        // a successful restore and an empty ChuGuo list.
        assertTrue(TestEnv.await(() -> restored.restoreFromRedis(connecId) && restored.getChuGuoCardInhand().isEmpty(), 3));
        // 14 cards minus the discard leaves 13.
        assertEquals(13, restored.getChangShaCardInhand().size());
        assertFalse(restored.getChangShaCardInhand().contains(discard.getInt("card")));
    }

    @Test
    void settlementEmptiesTheHandAndMarksTheRobotIdle() throws Exception {
        join(512, 7012);
        TestEnv.gameServer.command("7012 811 {\"card_list\":[101,102,103]}");
        // After the three-card hand, 817 with type 1 makes the robot send a new 1003, and both
        // gallrobot and the {grobot}:7012 start field drop to "0".
        TestEnv.gameServer.command("7012 817 {\"type\":1}");
        assertNotNull(TestEnv.awaitGame("7012 1003", 3));
        assertEquals("0", gallrobot(7012));
        assertEquals("0", hget(2, "{grobot}:7012", "start"));
        TestEnv.gameServer.command("7012 813 {}");
        // No 611 within 2 s after a later 813 matches a hand emptied at settlement.
        assertNull(TestEnv.awaitGame("7012 611", 2));
    }

    @Test
    void robotAloneInItsRoomLeavesAfterOthersLeave() throws Exception {
        int[] robots = {7013, 7014, 7015};
        // Each robot gets a different leaving event: 2001, 2002, or 2009 naming the third robot
        // itself in aid.
        String[] events = {"2001 {}", "2002 {}", "2009 {\"aid\":7015}"};
        Thread[] joins = new Thread[3];
        for (int i = 0; i < 3; i++) {
            int room = 513 + i;
            int robot = robots[i];
            // The three joins into rooms 513–515 run at once. A failure only fails its own thread
            // and surfaces in the main test as a NullPointerException at getClient.
            joins[i] = new Thread(() -> assertDoesNotThrow(() -> join(room, robot)));
            joins[i].start();
        }
        for (Thread t : joins) {
            t.join();
        }
        for (int i = 0; i < 3; i++) {
            // The client is taken before the event because leaving removes the mapping entry.
            TaurusClient client = EXGameController.robotRoomMapping.get((513 + i) + "_" + robots[i]).getClient();
            TestEnv.gameServer.command(robots[i] + " " + events[i]);
            // Each event must produce a 1005 from that robot within 9 s; the event string is the
            // failure message.
            assertNotNull(TestEnv.awaitGame(robots[i] + " 1005", 9), events[i]);
            String connecId = (513 + i) + "_" + robots[i];
            // Leaving means the entry is gone and the old client is disconnected.
            assertTrue(TestEnv.await(() -> !EXGameController.robotRoomMapping.containsKey(connecId) && !client.isConnected(), 2));
            assertEquals("0", gallrobot(robots[i]));
        }
    }

    /**
     * Delegates to JUnit so the join threads can call it by its short name, since it is not
     * statically imported.
     */
    private static void assertDoesNotThrow(org.junit.jupiter.api.function.Executable executable) {
        org.junit.jupiter.api.Assertions.assertDoesNotThrow(executable);
    }

    @Test
    void dissolveLeavesAtOnce() throws Exception {
        for (String event : new String[]{"2005", "2008"}) {
            int robot = "2005".equals(event) ? 7016 : 7017;
            // Room numbers come from robot − 7000 + 500: 7016 with 2005 uses 516, and 7017 with
            // 2008 uses 517.
            String connecId = join(robot - 7000 + 500, robot);
            TaurusClient client = EXGameController.robotRoomMapping.get(connecId).getClient();
            TestEnv.gameServer.command(robot + " " + event + " {}");
            // No reply is awaited; within 2 s the mapping entry and the connection must both be
            // gone.
            assertTrue(TestEnv.await(() -> !EXGameController.robotRoomMapping.containsKey(connecId) && !client.isConnected(), 2), event);
            assertEquals("0", gallrobot(robot));
        }
    }

    @Test
    void reconnectOnItsTurnSyncsCardsAndDiscards() throws Exception {
        // 探测下一个加入者的座位
        TaurusClient probe = TestEnv.connect(TestEnv.GAME_PORT);
        // The probe joins as 7999, and the seat is the number of playerData entries plus one, e.g.
        // 2 entries give seat 3.
        int seat = TestEnv.request(probe, "1002", params("{\"session\":\"{user}:7999,x\"}"), 5)
                .messageData.param.getTObject("tableInfo").getTArray("playerData").size() + 1;
        // The reload line preloads 7018's join with curren_outcard_seat set to that seat, a
        // 14-card hand_card and outcard_list [301,302]. The robot's 611 must carry both back.
        TestEnv.gameServer.command("reload 7018 {\"curren_outcard_seat\":" + seat + ",\"hand_card\":[101,101,101,102,103,104,"
                + "105,106,107,202,202,208,208,309],\"info_list\":[{\"playerid\":7018,\"outcard_list\":[301,302]}]}");
        webJoin(518, 7018);
        ITObject discard = params(TestEnv.awaitGame("7018 611", 8).split(" ", 3)[2]);
        assertEquals(14, discard.getTArray("card_list").size());
        assertEquals("[301,302]", discard.getTArray("outcard_list").toJson());
    }
}
