/*
 * Creates a game room owned by a robot by writing hashes and sorted-set entries directly into
 * Redis. createRoomInRedis pops a room id from the free_room list and reads the group, game and
 * play hashes. It fills any that are empty through the three private default writers before
 * building the room hash. It then saves the room in db0 and updates the group's leftover_robot
 * counter, rooms set and cache version in db11. It returns a RoomInfo carrying the room key, host
 * and port, or null after logging any failure; the helpers log and swallow their own errors, so
 * the caller simply rereads whatever got stored.
 */
package robot.mj;

import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 机器人房间创建器
 * 专门为机器人自动创建房间
 */
public class RoomCreator {
    private static final Logger log = LoggerFactory.getLogger(RoomCreator.class);

    /**
     * Result holder filled only by createRoomInRedis. roomId carries the Redis key form, such as
     * room:123, rather than the bare number, and serverPort comes from getGamePortForWanfa.
     */
    public static class RoomInfo {
        private String roomId;
        private int groupId;
        private int wanfaId; // 玩法ID（游戏配置ID）
        private String serverIp;
        private int serverPort;

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public int getWanfaId() {
            return wanfaId;
        }

        public void setWanfaId(int wanfaId) {
            this.wanfaId = wanfaId;
        }

        public String getServerIp() {
            return serverIp;
        }

        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }

        public int getServerPort() {
            return serverPort;
        }

        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
        }
    }

    /**
     * 为机器人创建房间（通过Redis方式）
     */
    public static RoomInfo createRoomInRedis(int groupId, int wanfaId, int robotId) {
        // Every exception thrown below, including one from the connection calls or from parsing
        // the config JSON, lands in the outer catch and yields null instead of propagating.
        try {
            // 获取Redis连接（主数据库 db0 和群组数据库 db11）
            Jedis gameJedis = Redis.use("group1_db0").getJedis();
            // Both handles are closed in the inner finally, so every return inside that try,
            // including the early null return for an empty queue, releases them.
            Jedis groupJedis = Redis.use("group1_db11").getJedis();

            try {
                // 1. 从 free_room 队列获取一个可用的房间ID
                String newRoomId = Redis.use("group1_db1").rpop("free_room");
                // A null or empty pop means no room id is available; returning here writes nothing
                // to any other key.
                if (StringUtil.isEmpty(newRoomId)) {
                    log.error("没有可用的房间ID，free_room队列为空");
                    return null;
                }

                String roomKey = "room:" + newRoomId;
                String groupKey = "group:" + groupId;

                // 2. 获取群组信息（从 db11）
                Map<String, String> groupInfo = groupJedis.hgetAll(groupKey);
                // hgetAll gives an empty map rather than null for a missing key, so isEmpty is the
                // existence test. The helper swallows its own errors, so the reread map can still
                // be empty.
                if (groupInfo.isEmpty()) {
                    log.warn("群组信息不存在，群组ID: {}，正在创建默认群组信息", groupId);
                    // 自动创建默认群组信息
                    createDefaultGroupInfo(groupJedis, groupId);
                    groupInfo = groupJedis.hgetAll(groupKey);
                }

                // 3. 获取游戏配置信息（从 db0）
                String gameConfigKey = "game:" + wanfaId;
                Map<String, String> gameInfo = gameJedis.hgetAll(gameConfigKey);
                // Same check-create-reread pattern as the group hash, but against db0 and the
                // game:{wanfaId} key.
                if (gameInfo.isEmpty()) {
                    log.warn("游戏配置不存在，玩法ID: {}，正在创建红中麻将默认游戏配置", wanfaId);
                    // 自动创建红中麻将默认游戏配置
                    createDefaultGameConfig(gameJedis, wanfaId);
                    gameInfo = gameJedis.hgetAll(gameConfigKey);
                }

                // 4. 获取玩法配置信息（从 db11）
                String playKey = "g{" + groupId + "}:play:" + wanfaId;
                Map<String, String> playConfig = groupJedis.hgetAll(playKey);
                // If the default write failed, playConfig stays empty; hpConfig is then null and
                // config falls back to {}, so the room is still built, just with empty options and
                // no limitInRoom.
                if (playConfig.isEmpty()) {
                    log.warn("玩法配置不存在，群组ID: {}, 玩法ID: {}，正在创建红中麻将默认配置",
                            groupId, wanfaId);
                    createDefaultChangshaMajiangConfig(groupJedis, groupId, wanfaId);
                    playConfig = groupJedis.hgetAll(playKey);
                }

                // 5. 创建房间数据结构
                Map<String, String> roomMap = new HashMap<>();
                roomMap.put("AA", "0");
                roomMap.put("agent", "1");
                roomMap.put("dismiss_time", "30");
                roomMap.put("gpid", String.valueOf(wanfaId));
                roomMap.put("group", String.valueOf(groupId));
                roomMap.put("hpOnOff", "1");
                roomMap.put("hp_times", "1000");
                roomMap.put("id", newRoomId);
                roomMap.put("kick_time", "30");
                // Owner and payer use different forms of the same id: robotId 5 gives owner
                // {user}:5 but payer 5.
                roomMap.put("owner", "{user}:" + robotId); // 房主设为机器人
                roomMap.put("maxPlayers", "2");
                roomMap.put("opt", "2");
                roomMap.put("pay", "0");
                roomMap.put("payer", String.valueOf(robotId));
                roomMap.put("rewardType", "0");
                roomMap.put("rewardValueType", "0");
                roomMap.put("seats", "[1]");
                roomMap.put("status", "0");
                roomMap.put("times", "4");
                roomMap.put("xipai_rewardType", "3");
                roomMap.put("xipai_rewardValueType", "1");

                // limitInRoom: 如果配置中有hpConfig则为1
                String hpConfig = playConfig.get("hpConfig");
                // Only whether the hpConfig field exists matters; its JSON is never read here. A
                // play config written by the default helper always has it, so such rooms get
                // limitInRoom 1.
                if (hpConfig != null) {
                    roomMap.put("limitInRoom", "1");
                }

                // options: 游戏玩法配置JSON（删除AA和opt字段）
                String playConfigJson = playConfig.getOrDefault("config", "{}");
                // The stored config JSON is parsed, its opt and AA keys are removed, and the
                // remainder is serialized back as the options string. For the default config, the
                // object beginning maxPlayers 4, pid 22, opt 1, AA 0 comes out with maxPlayers and
                // pid but without opt and AA.
                ITObject configData
                    = TObject.newFromJsonData(playConfigJson);
                configData.del("opt"); // 删除opt字段
                configData.del("AA"); // 删除AA字段（已经在上面设置过）
                roomMap.put("options", configData.toJson());

                roomMap.put("game", String.valueOf(wanfaId));
                roomMap.put("open", "1");
                roomMap.put("round", "0");
                // Creation time is stored in whole seconds, the same unit createDefaultGroupInfo
                // uses for its create_time.
                roomMap.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
                roomMap.put("cache_ver", "1");
                roomMap.put("players", "[]");
                roomMap.put("fake_existTime", "30");

                // 6. 保存房间信息到 db0
                gameJedis.hmset(roomKey, roomMap);

                // 7. 维护群组中的房间列表（在 db11）
                // 减少剩余机器人房间数量
                String leftoverRobotStr = groupJedis.hget(playKey, "leftover_robot");
                // A missing field counts as 0, and zero or negative values are left as they are,
                // so the counter is only decremented while positive. Example: the default value 10
                // becomes 9 after the first robot room.
                int leftoverRobot = (leftoverRobotStr != null)
                    ? Integer.parseInt(leftoverRobotStr) : 0;
                if (leftoverRobot > 0) {
                    groupJedis.hincrBy(playKey, "leftover_robot", -1);
                }

                // 将房间ID添加到群组房间列表
                String groomsKey = "g{" + groupId + "}:rooms";
                // The score combines the play id with a fixed offset: wanfaId 10 gives 10 * 10000
                // + 1101 = 101101. The member is the full room key, not the bare id.
                groupJedis.zadd(groomsKey, wanfaId * 10000 + 1101, roomKey);

                // 8. 更新群组缓存版本号
                String groupKeyForUpdate = GroupCache.genKey(groupId);
                // After the rooms set changes, the key built by GroupCache.genKey is passed to
                // BaseCache.updateCacheVer on the same db11 connection.
                BaseCache.updateCacheVer(groupJedis, groupKeyForUpdate);

                // 9. 创建房间信息对象
                RoomInfo roomInfo = new RoomInfo();
                roomInfo.setRoomId(roomKey); // 注意：这里使用完整的房间Key，而不是数字ID
                roomInfo.setGroupId(groupId);
                roomInfo.setWanfaId(wanfaId);
                roomInfo.setServerIp(Config.GAME_SERVER_HOST);
                roomInfo.setServerPort(getGamePortForWanfa(wanfaId));

                log.info("成功创建机器人房间: {}, 群组: {}, 玩法: {}",
                        roomKey, groupId, wanfaId);
                return roomInfo;

            } finally {
                // 关闭连接
                gameJedis.close();
                groupJedis.close();
            }

        } catch (Exception e) {
            log.error("创建房间时发生错误", e);
            return null;
        }
    }

    /**
     * 根据玩法ID获取对应的游戏端口
     */
    private static int getGamePortForWanfa(int wanfaId) {
        // Both branches return 6421, so play id 10 and every other play id map to the same port.
        switch (wanfaId) {
            case 10: return 6421;
            default: return 6421;
        }
    }

    /**
     * 创建红中麻将默认玩法配置
     * 当数据库中不存在该玩法配置时，自动创建默认配置
     */
    private static void createDefaultChangshaMajiangConfig(Jedis groupJedis,
            int groupId, int wanfaId) {
        // Writes a robot play config hash under g{groupId}:play:{wanfaId} in db11 and registers
        // the play id in the group's pids sorted set. Any error is logged and swallowed, so
        // createRoomInRedis carries on and rereads the key.
        try {
            log.info("为群组 {} 和红中麻将玩法 {} 创建默认玩法配置", groupId, wanfaId);

            String playKey = "g{" + groupId + "}:play:" + wanfaId;

            // 创建机器人专用的默认配置
            Map<String, String> defaultConfig = new HashMap<>();
            defaultConfig.put("opt", "1");
            defaultConfig.put("groupId", String.valueOf(groupId));
            defaultConfig.put("id", String.valueOf(wanfaId));
            defaultConfig.put("gameId", String.valueOf(wanfaId));
            defaultConfig.put("name", "红中麻将-机器人专用");
            defaultConfig.put("deskId", "0");
            defaultConfig.put("maxPlayers", "4");
            defaultConfig.put("hpOnOff", "0"); // 禁用HP基金
            defaultConfig.put("rewardType", "0");
            defaultConfig.put("rewardValueType", "0");
            defaultConfig.put("xipai_rewardType", "0");
            defaultConfig.put("xipai_rewardValueType", "0");
            defaultConfig.put("hp_times", "0");
            defaultConfig.put("ban", "0");
            // robot_room, shangxian_robot and leftover_robot form the robot-room quota;
            // createRoomInRedis decrements only leftover_robot.
            defaultConfig.put("robot_room", "1");
            defaultConfig.put("shangxian_robot", "10"); // 最多创建10个机器人房间
            defaultConfig.put("leftover_robot", "10"); // 当前可创建10个机器人房间
            defaultConfig.put("reward", "0");
            defaultConfig.put("xipai_reward", "100");
            defaultConfig.put("anchou_reward", "1");
            defaultConfig.put("mark", "0");
            defaultConfig.put("cache_ver", "1");

            // 默认游戏配置（四人、8局）
            defaultConfig.put("config",
                "{\"maxPlayers\":4,\"pid\":22,\"opt\":1,\"AA\":0,"
                + "\"maxRound\":8,\"dianpao\":1,\"zimo\":1,\"haidi\":1,\"ting\":1,"
                + "\"piao\":0,\"chongfeng\":1,\"queyimen\":0,\"hujia\":0,\"hongzhong\":1,"
                + "\"qgh\":0,\"qgh_opt\":0,"
                + "\"qgh_type\":0,\"qgh_score\":0,\"qgh_double\":0,\"qgh_double_opt\":0,"
                + "\"qgh_double_type\":0,\"qgh_double_score\":0,\"qgh_double_score_opt\":0,"
                + "\"qgh_double_score_type\":0,\"qgh_double_score_type_opt\":0}");

            // HP基金默认配置
            defaultConfig.put("hpConfig",
                "{\"times\":1,\"limitInRoom\":0,\"maxRound\":8}");

            // 创建玩法配置
            groupJedis.hmset(playKey, defaultConfig);
            // hmset has just stored cache_ver as 1, so this increment leaves it at 2 for a freshly
            // created config.
            groupJedis.hincrBy(playKey, "cache_ver", 1);

            // 添加到g{groupId}:pids集合
            String gpidsKey = "g{" + groupId + "}:pids";
            // The play id is added with score 10.0; zadd on an existing member only updates its
            // score, so calling this again does not duplicate the entry.
            groupJedis.zadd(gpidsKey, 10.0, String.valueOf(wanfaId));

            log.info("成功创建红中麻将默认玩法配置 键名: {}", playKey);

        } catch (Exception e) {
            log.error("创建红中麻将默认玩法配置时发生错误 群组ID: {}, 玩法ID: {}",
                groupId, wanfaId, e);
        }
    }

    /**
     * 创建默认群组信息
     * 当数据库中不存在该群组时，自动创建该群组
     */
    private static void createDefaultGroupInfo(Jedis groupJedis, int groupId) {
        // Writes a default group hash under group:{groupId} in db11 with fixed owner, gms and type
        // values and the group id embedded in the name. Errors are logged rather than thrown,
        // leaving the caller to reread the key.
        try {
            log.info("为群组 {} 创建默认群组信息", groupId);

            String groupKey = "group:" + groupId;

            // 创建机器人专用的默认群组配置
            Map<String, String> defaultGroupInfo = new HashMap<>();
            defaultGroupInfo.put("ban", "0");
            defaultGroupInfo.put("ban_apply", "0");
            defaultGroupInfo.put("ban_chat1", "false");
            defaultGroupInfo.put("ban_chat2", "false");
            defaultGroupInfo.put("create_time",
                String.valueOf(System.currentTimeMillis() / 1000));
            defaultGroupInfo.put("dissolve_opt", "1");
            defaultGroupInfo.put("exit_opt", "0");
            defaultGroupInfo.put("gms", "19");
            defaultGroupInfo.put("id", String.valueOf(groupId));
            defaultGroupInfo.put("kick_opt", "1");
            defaultGroupInfo.put("name", "机器人专用群组-" + groupId);
            defaultGroupInfo.put("notice", "");
            defaultGroupInfo.put("opt", "1");
            defaultGroupInfo.put("option", "0");
            defaultGroupInfo.put("owner", "999999"); // 默认群主
            defaultGroupInfo.put("pay_type", "1");
            defaultGroupInfo.put("type", "2");

            // 创建群组配置
            groupJedis.hmset(groupKey, defaultGroupInfo);

            log.info("成功创建默认群组信息，键名: {}", groupKey);

        } catch (Exception e) {
            log.error("创建默认群组信息时发生错误，群组ID: {}", groupId, e);
        }
    }

    /**
     * 创建默认游戏配置
     * 当数据库中不存在该游戏配置时，自动创建红中麻将默认游戏配置
     */
    private static void createDefaultGameConfig(Jedis gameJedis, int wanfaId) {
        // Writes a default game hash under game:{wanfaId} in db0, using the play id as its id
        // field. Like the other default helpers, it logs any error instead of throwing, so the
        // caller's reread decides what is used.
        try {
            log.info("为玩法 {} 创建默认游戏配置", wanfaId);

            String gameConfigKey = "game:" + wanfaId;

            // 创建红中麻将的默认游戏配置
            Map<String, String> defaultGameInfo = new HashMap<>();
            defaultGameInfo.put("id", String.valueOf(wanfaId));
            defaultGameInfo.put("name", "红中麻将");
            defaultGameInfo.put("maxPlayers", "4");
            defaultGameInfo.put("minPlayers", "2");
            defaultGameInfo.put("type", "1");
            defaultGameInfo.put("status", "1");
            defaultGameInfo.put("icon", "");
            defaultGameInfo.put("desc", "红中麻将游戏");
            defaultGameInfo.put("version", "1.0");
            defaultGameInfo.put("pay", "0");
            defaultGameInfo.put("times", "8");
            defaultGameInfo.put("hpType", "0");
            defaultGameInfo.put("gameType", "1");
            defaultGameInfo.put("isNonnegative", "0");
            defaultGameInfo.put("opt1", "8");
            defaultGameInfo.put("opt2", "16");
            defaultGameInfo.put("opt3", "24");
            defaultGameInfo.put("opt4", "32");
            defaultGameInfo.put("opt5", "40");
            defaultGameInfo.put("pay1_2", "10");
            defaultGameInfo.put("pay1_3", "15");
            defaultGameInfo.put("pay1_4", "20");

            // 创建游戏配置
            gameJedis.hmset(gameConfigKey, defaultGameInfo);

            log.info("成功创建默认游戏配置，键名: {}", gameConfigKey);

        } catch (Exception e) {
            log.error("创建默认游戏配置时发生错误，玩法ID: {}", wanfaId, e);
        }
    }
}
