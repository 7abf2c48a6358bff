/*
 * Serves requests from a robot manager. It answers an init check, creates rooms through
 * RoomCreator, and puts robots into mahjong rooms by sending 1002 (join) and then 1003 (ready)
 * over a TaurusClient held per connection id. The static robotRoomMapping is the shared state.
 * Entries are stored under a connecId of the form "roomId_robotId", but lookups and removals also
 * use a bare robot id. Actions 225 and 226 take a per-room lock, then check that mapping and Redis
 * before they call joinRoomCommon. That method registers the group join, sends the two codes and
 * starts a timeout that disconnects the robot if its 1002 reply never arrives.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import taurus.client.TaurusClient;
import taurus.client.business.GroupRoomBusiness;

public class EXGameController extends GameController {
    private static final Logger log = LoggerFactory.getLogger(EXGameController.class);
    /**
     * Shared by every controller instance; it hands out or opens the TaurusClient for a connecId
     * and stores session/token pairs.
     */
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
    //1为robotId 2为connecId
    protected static final Map<String, RobotUser> robotRoomMapping = new ConcurrentHashMap<>();//机器人画像
    // 房间号 -> 房间锁，同一房间的加入检查和加入依次执行
    private static final Map<String, Object> roomLocks = new ConcurrentHashMap<>();

    public EXGameController() {
        log.info("红中麻将游戏控制器已初始化");
    }

    /**
     * 接口1: 处理远程服务器连接请求
     */
    @ActionKey(value = Config.INIT_CONNECTION, validate = 1)
    public void handleInitialization(Session session, ITObject params, int gid) {
        // Only the exact pair type "robot_mj_cs" and client "robot_mgr" gets code 0. A missing
        // field reads as null, fails the literal-first equals and gets code 1.
        try {
            log.info("收到客户端初始化请求，Session: {}, GID: {}, 参数: {}", session, gid, params);

            // 验证必要参数存在
            String type = params.getString("type");
            String client = params.getString("client");
            log.info("客户端类型: {}, 客户端标识: {}", type, client);

            // 验证type和client字段
            if ("robot_mj_cs".equals(type) && "robot_mgr".equals(client)) {
                // 验证通过，构建成功响应
                ITObject response = TObject.newInstance();
                response.putString("status", "success");
                response.putString("message", "初始化成功");

                log.info("客户端初始化成功，发送响应");
                MainServer.instance.sendResponse(gid, 0, response, session);
            } else {
                // 验证失败
                log.warn("客户端初始化失败，参数验证不通过: type={}, client={}", type, client);

                ITObject response = TObject.newInstance();
                response.putString("status", "failed");
                response.putString("message", "参数验证失败");

                MainServer.instance.sendResponse(gid, 1, response, session);
            }

        } catch (Exception e) {
            log.error("处理初始化请求时发生错误", e);

            // 构建错误响应
            ITObject response = TObject.newInstance();
            response.putString("status", "error");
            response.putString("message", "服务器内部错误: " + e.getMessage());
            MainServer.instance.sendResponse(gid, 1, response, session);
        }
    }

    /**
     * 接口2: 机器人创建房间接口
     */
    @ActionKey(value = Config.CREATE_ROOM_ROBOT, validate = 1)
    public void createRoomForRobot(Session session, ITObject params, int gid) {
        try {
            int reqGroupId = params.getInt("groupId");
            int wanfaId = params.getInt("wanfaId");
            int robotId = params.getInt("robotId");

            RoomCreator.RoomInfo roomInfo = RoomCreator.createRoomInRedis(reqGroupId, wanfaId, robotId);
            // A null roomInfo, or any exception below, is answered with code 1.
            if (roomInfo != null) {
                ITObject response = TObject.newInstance();
                // roomKey carries the room id string from RoomCreator. The manager later sends it
                // back to 2002 as roomId.
                response.putString("roomKey", roomInfo.getRoomId());
                response.putInt("groupId", roomInfo.getGroupId());
                response.putInt("wanfaId", roomInfo.getWanfaId());
                response.putInt("robotId", robotId);
                response.putString("server_ip", roomInfo.getServerIp());
                response.putInt("server_port", roomInfo.getServerPort());

                log.info("成功创建房间，房间ID: {}", roomInfo.getRoomId());
                MainServer.instance.sendResponse(gid, 0, response, session);
            } else {
                log.error("创建房间失败，群组ID: {}, 玩法ID: {}", reqGroupId, wanfaId);
                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "创建房间失败");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
            }

        } catch (Exception e) {
            log.error("处理创建房间请求时发生错误", e);

            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "处理创建房间请求时发生错误: " + e.getMessage());
            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }

    /**
     * 接口3: 机器人加入房间接口
     *
     * @param session
     * @param params
     * @param gid
     */
    @ActionKey(value = Config.JOIN_ROOM, validate = 1)
    public void joinRoom(Session session, ITObject params, int gid) {
        try {
            String connecId = params.getString("connecId");
            // Returns the cached client for this connecId or opens a new one. It is null only if
            // opening fails, which is answered with code 1.
            TaurusClient client = getCsMjGameServerConnection(connecId);
            System.out.println("接收来自robot_mgr的加入房间协议 connecId: = " + connecId);
            System.out.println("接收来自robot_mgr的加入房间协议 client: = " + client);

            if (client == null) {
                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "无法获取游戏服务器连接");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
                return;
            }
            String sessionToken = params.getString("session");
            String robotSession = null;
            String token = null;
            // The session field is "session,token". For example "{user}:7,abc" gives robotSession
            // "{user}:7" and token "abc". "abc," splits into one part because split drops trailing
            // empty strings, so it is skipped. Without a comma, robotSession stays null and null
            // is passed to joinRoom below.
            if (sessionToken != null && sessionToken.contains(",")) {
                String[] sessionParts = sessionToken.split(",");
                if (sessionParts.length >= 2) {
                    robotSession = sessionParts[0];
                    token = sessionParts[1];
                    // 存储session和token
                    robotConnectionManager.setSessionAndToken(robotSession, token, connecId);
                }
            }

            Integer groupId = params.getInt("groupId");
            String roomId = params.getString("roomId");
            String robotId = params.getString("robotId");
            GroupRoomBusiness.joinRoom(groupId, roomId, robotSession, null);
            // Blocks this handler thread for five seconds, so the manager's reply comes at least
            // that late.
            Thread.sleep(5000);
            // Removes fields only the manager needs. The rest of params, session and robotId
            // included, goes to the game server unchanged.
            params.del("groupId");
            params.del("roomId");
            params.del("connecId");
            RobotUser robotUser = new RobotUser();
            // roomId is the manager's room key "room:N"; the mapping is keyed by connecId
            // "N_robotId" before 1002 goes out, so 2003 and the game events find this client.
            robotUser.setCurrentRoomId(Integer.parseInt(roomId.substring(roomId.indexOf(':') + 1)));
            robotUser.setConnecId(connecId);
            robotUser.setUserId(0);
            robotUser.setRobotId(robotId);
            robotUser.setClient(client);
            robotRoomMapping.put(connecId, robotUser);
            // 向游戏服务器发送加入房间请求
            client.send(Config.JOIN_ROOM_CS, params, response -> {
                System.out.println("joinRoomController: " + response);
            });
            ITObject response = TObject.newInstance();
            response.putString("status", "success");
            MainServer.instance.sendResponse(gid, 0, response, session);
        } catch (Exception e) {
            log.error("处理加入房间请求时发生错误", e);

            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "处理加入房间请求时发生错误: " + e.getMessage());
            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }

    /**
     * 机器人准备接口
     *
     * @param session
     * @param params
     * @param gid
     */
    @ActionKey(value = Config.GAME_READY, validate = 1)
    public void robotReadyRoom(Session session, ITObject params, int gid) {
        try {
            String connecId = params.getString("connecId");
            // 获取游戏服务器连接
            TaurusClient client = getCsMjGameServerConnection(connecId);
            System.out.println("接收来自robot_mgr的机器人准备协议 connecId: = " + connecId);
            System.out.println("接收来自robot_mgr的机器人准备协议 client: = " + client);

            if (client == null) {
                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "无法获取游戏服务器连接");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
                return;
            }

            params.del("connecId");

            // Blocks for one second before sending 1003.
            Thread.sleep(1000);  // 等待1秒
            // 向游戏服务器发送准备请求
            client.send(Config.GAME_READY_CS, params, response -> {
                System.out.println("robotReadyRoom: " + response);
            });
            ITObject response = TObject.newInstance();
            response.putString("status", "success");
            MainServer.instance.sendResponse(gid, 0, response, session);
        } catch (Exception e) {
            log.error("处理机器人准备请求时发生错误", e);

            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "服务器内部错误: " + e.getMessage());
            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }

    /**
     * 机器人WEB进房间
     *
     * @param session
     * @param params
     * @param gid
     */
    @ActionKey(value = Config.WEB_GROUP_JOIN_ROOM, validate = 1)
    public void webGroup(Session session, ITObject params, int gid) {
        //需要校验WEB加入房间接口的机器人是否需要进入该房间
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        final int groupId = params.getInt("groupid");
        // The check and the join hold the room's lock, so a second robot for the same room waits
        // and then finds the first one mapped.
        synchronized (roomLocks.computeIfAbsent(roomId, key -> new Object())) {
            // A non-numeric roomid throws NumberFormatException here. Nothing in this method
            // catches it.
            List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
            if (!robotUsers.isEmpty()) {
                // Only the first mapped robot is compared. Map iteration order is unspecified, so
                // with several entries the choice is arbitrary. The same robot id passes and joins
                // again.
                RobotUser robotUser = robotUsers.get(0);
                if (robotId != Integer.parseInt(robotUser.getRobotId())) {
                    System.err.println("房间{" + roomId + "}中已有机器人{" + robotUser.getRobotId() + "}，当前机器人{" + robotId + "}不执行加入逻辑");
                    return;
                }
            }
            System.err.println("225开始进房间: room:" + roomId + "robot:" + robotId);
            // joinRoomCommon throws RuntimeException on failure. Leaving the synchronized block
            // releases the room lock.
            joinRoomCommon(robotId, roomId, groupId, params);
            System.err.println("225已进入房间准备成功: room:" + roomId + "robot:" + robotId);
        }
    }

    /**
     * 机器人进房间后效验，是否在房间内
     *
     * @param session
     * @param params
     * @param gid
     */
    @ActionKey(value = Config.WEB_GROUP_ACTIVE_RECONNECT, validate = 1)
    public void webGroupActive(Session session, ITObject params, int gid) {
        // 参数校验
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        // If Redis does not list this robot, local entries for the room are dropped and the join
        // proceeds. If it does, only the robot already mapped may rejoin. The room's lock is held
        // as in webGroup.
        synchronized (roomLocks.computeIfAbsent(roomId, key -> new Object())) {
            // checkRobotInRoomRedis also returns false on a Redis or parse error, so such a
            // failure takes the cleanup branch.
            if (!checkRobotInRoomRedis(roomId, String.valueOf(robotId))) {
                List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
                if (!robotUsers.isEmpty()) {
                    RobotUser robotUser = robotUsers.get(0);
                    System.err.println("房间{" + roomId + "}中Redis未找到机器人{" + robotId + "}，但本地映射存在{" + robotUser.getRobotId() + "}，清理本地映射");
                    // Both removals are needed because an entry may be stored under its connecId
                    // or under the bare robot id.
                    robotRoomMapping.remove(robotUser.getConnecId());
                    robotRoomMapping.remove(robotUser.getRobotId());
                }
            } else {
                List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
                if (!robotUsers.isEmpty()) {
                    RobotUser robotUser = robotUsers.get(0);
                    int existingRobotId = Integer.parseInt(robotUser.getRobotId());
                    if (robotId != existingRobotId) {
                        System.err.println("房间{" + roomId + "}中Redis已存在机器人{" + existingRobotId + "}，当前机器人{" + robotId + "}不执行加入逻辑");
                        return;
                    }
                }
            }
            System.err.println("226开始进房间: room:" + roomId + "robot:" + robotId);
            // groupid is read only here. If this call throws, the lock is released as in webGroup.
            joinRoomCommon(robotId, roomId, params.getInt("groupid"), params);
            System.err.println("226已进入房间准备成功: room:" + roomId + "robot:" + robotId);
        }
    }


    /**
     * 热重启机器人加入房间
     *
     * @param robotUser
     */
    public void webGroupJoinRoom(RobotUser robotUser) {
        // Rejoins a robot restored after a restart, using the room and group held in its
        // RobotUser.
        String connecId = robotUser.getConnecId();
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            // Takes the first token in "{user}:ID_token" whose key still exists in db0. Set order
            // is unspecified. If none is live, robotSession stays null.
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotUser.getRobotId() + "_token");
            String robotSession = null;
            for (String token : robotTokens) {
                if (jedis0.exists(token)) {
                    robotSession = token;
                    break;
                }
            }
            String gallrobot = jedis2.hget("gallrobot", robotUser.getRobotId());
            // "0" means the robot should not be rejoined; a missing field does not stop the join.
            if ("0".equals(gallrobot)) {
                robotRoomMapping.remove(connecId);
                return;
            }
            System.err.println("重启后开始进房间: room:" + robotUser.getCurrentRoomId() + "robot:" + robotUser.getRobotId());
            ITObject params = new TObject();
            // joinRoomCommon overwrites this session value with its own token lookup before
            // anything is sent.
            params.putString("session", "{user}:" + robotUser.getRobotId() + "," + robotSession);
            // robotGroupid must be numeric. A default profile carries Config.DEFAULT_GROUP_ID.
            joinRoomCommon(Integer.parseInt(robotUser.getRobotId()), String.valueOf(robotUser.getCurrentRoomId()), Integer.parseInt(robotUser.getRobotGroupid()), params);
            System.err.println("重启后已进入房间准备成功: room:" + robotUser.getCurrentRoomId() + "robot:" + robotUser.getRobotId());
        } catch (Exception e) {
            log.error("重启后机器人{}加入房间{}时发生错误", robotUser.getRobotId(), robotUser.getCurrentRoomId(), e);
        } finally {
            // Both connections are released on every path, the early return for "0" included.
            jedis0.close();
            jedis2.close();
        }
    }

    /**
     * Order: find a live session token, get or open the client for "roomId_robotId", register the
     * join via GroupRoomBusiness, send 1002, then 1003 if still connected, then start a 15-second
     * watchdog. Any exception, a missing game server connection included, is passed on to the
     * caller.
     */
    private void joinRoomCommon(int robotId, String roomId, final int groupId, ITObject params) {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();

        try {
            // Same live-token search as webGroupJoinRoom. With no live token, the session sent is
            // "{user}:ID,null".
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotId + "_token");
            String robotSession = null;
            for (String token : robotTokens) {
                if (jedis0.exists(token)) {
                    robotSession = token;
                    break;
                }
            }
            System.err.println("开始进房间: room:" + roomId);
            System.err.println("开始进房间: {user}:" + robotId);
            // 获取游戏服务器连接
            TaurusClient client = getCsMjGameServerConnection(roomId + "_" + robotId);
            if (client == null) {
                throw new IllegalStateException("无法获取游戏服务器连接: " + roomId + "_" + robotId);
            }
            //进房间进行redis管控和内存管控，
            GroupRoomBusiness.joinRoom(groupId, "room:" + roomId, "{user}:" + robotId, null);
            // The lookup is by bare robot id, so unless an entry is stored under that id this is a
            // fresh default profile.
            RobotUser robotUser = getRobotRoomInfo(String.valueOf(robotId));
            final String connecId = roomId + "_" + robotId;
            // Room, client and connecId are filled unless the entry is already in this room; an
            // entry in this room keeps its earlier values.
            if (robotUser.getCurrentRoomId() != Integer.parseInt(roomId)) {
                robotUser.setCurrentRoomId(Integer.parseInt(roomId));
                robotUser.setClient(client);
                robotUser.setConnecId(connecId);
            }
            // Drops any entry stored under the bare robot id. The robot is stored again under its
            // connecId only when the 1002 reply callback runs.
            robotRoomMapping.remove(robotUser.getRobotId());
            Thread.sleep(2000);
            params.putString("session", "{user}:" + robotId + "," + robotSession);
            // On the 1002 reply, the callback maps the robot under its connecId and passes the
            // reply to reconnectToGameServer. The watchdog below checks for that mapping.
            client.send(Config.JOIN_ROOM_CS, params, response -> {
                robotRoomMapping.put(robotUser.getConnecId(), robotUser);
                robotConnectionManager.reconnectToGameServer(response, robotUser, client);
            });
            System.err.println("已进入房间成功: " + robotUser.getConnecId());
            Thread.sleep(1000);
            // 1003 is sent, gallrobot set to "1" and status set to 1 only if the client is still
            // connected. They do not wait for the 1002 reply.
            if (client.isConnected()) {
                // 发送准备请求
                client.send(Config.GAME_READY_CS, params, response -> {
                    System.out.println("1003:" + response);
                });
                //判定能进入房间成功后，机器人进房间的程序完成
                jedis2.hset("gallrobot", String.valueOf(robotUser.getRobotId()), "1");
                robotUser.setStatus(1);
                robotConnectionManager.setSessionAndToken("{user}:" + robotId, robotSession, robotUser.getConnecId());
            }
            // Runs on the common ForkJoinPool, so the caller does not wait for it. After 15
            // seconds, a missing connecId entry means the 1002 callback never ran.
            CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(15000);
                    RobotUser robot = robotRoomMapping.get(robotUser.getConnecId());
                    //加入15s后，内存中仍不存在当前机器人，表明没有成功加入房间，所以需要断开连接
                    if (robot == null) {
                        System.err.println("机器人{" + robotId + "}加入房间{" + roomId + "}超时，清理临时状态");
                        // Uses the local connecId, the same as robotUser.getConnecId() once the
                        // entry is in this room.
                        robotConnectionManager.disconnectFromGameServer(connecId);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            //设置时间
            robotUser.setIntoRoomTime(robotConnectionManager.getTime());
            System.err.println("已进入房间准备成功: " + robotUser.getConnecId());
        } catch (Exception e) {
            // Wraps checked exceptions such as InterruptedException. webGroup and webGroupActive
            // pass it on. webGroupJoinRoom catches and logs it.
            throw new RuntimeException(e);
        } finally {
            jedis0.close();
            jedis2.close();
        }
    }

    /**
     * Looks up by the given key only. On a miss it builds a new default profile on every call and
     * does not store it; callers must put it in the map themselves.
     */
    public static RobotUser getRobotRoomInfo(String robotId) {
        RobotUser robotUser = robotRoomMapping.get(robotId);
        if (robotUser == null) {
            RobotUser defaultRobotUser = new RobotUser();
            defaultRobotUser.setRobotId(robotId);
            defaultRobotUser.setPassword(Config.DEFAULT_PASSWORD);//密码全部一致
            defaultRobotUser.setGameHost(Config.GAME_SERVER_HOST);
            defaultRobotUser.setGamePort(Config.GAME_SERVER_PORT);
            defaultRobotUser.setRobotGroupid(Config.DEFAULT_GROUP_ID);//默认群
            defaultRobotUser.setRobotPid(Config.DEFAULT_PID);
            return defaultRobotUser;
        }
        return robotUser;
    }

    /**
     * 根据房间ID获取房间中的机器人信息
     *
     * @param roomId 房间ID
     * @return 房间中的机器人信息列表
     */
    public List<RobotUser> getRobotUsersByRoomId(int roomId) {
        // The trailing underscore keeps room 4 from matching "42_7". Entries stored under a bare
        // robot id never match.
        String prefix = roomId + "_";
        List<RobotUser> result = new ArrayList<>();
        for (Map.Entry<String, RobotUser> entry : robotRoomMapping.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {  // 使用 startsWith 优化
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Removes whatever key is given, so a connecId works as well as a robot id.
     */
    public static void removeRobotRoomInfo(String robotId) {
        robotRoomMapping.remove(robotId);
    }


    public static TaurusClient getCsMjGameServerConnection(String connecId) {
        // 尝试获取游戏服务器连接
        TaurusClient taurusClient = robotConnectionManager.getGameClient(connecId);
        System.out.println("根据机器人ID和连接ID获取红中麻将游戏服务器连接 client: = " + taurusClient);

        // 判断连接是否存在
        if (taurusClient != null) {
            log.debug("成功获取游戏服务器连接，connecId: {}", connecId);
            return taurusClient;
        }

        return robotConnectionManager.connectToGameServer(connecId);
    }

    private boolean checkRobotInRoomRedis(String roomId, String robotId) {
        // Uses the default Redis source, not the group1 db0/db2 sources used above.
        Jedis jedis = Redis.use().getJedis();
        try {
            // Expects a list string such as "[123, 7]" in the players field of hash "room:ID". A
            // missing field or "[]" means the robot is not in the room.
            String playersStr = jedis.hget("room:" + roomId, "players");
            if (playersStr == null || playersStr.equals("[]")) {
                return false;
            }
            // 解析players数组字符串，例如 "[123, 456]" -> [123, 456]
            String players = playersStr.substring(1, playersStr.length() - 1);
            String[] playerIds = players.split(",");
            int targetRobotId = Integer.parseInt(robotId);
            for (String playerIdStr : playerIds) {
                int playerId = Integer.parseInt(playerIdStr.trim());
                if (playerId == targetRobotId) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("检查Redis房间玩家信息时发生错误，roomId: {}, robotId: {}", roomId, robotId, e);
            return false;
        } finally {
            jedis.close();
        }
    }
}
