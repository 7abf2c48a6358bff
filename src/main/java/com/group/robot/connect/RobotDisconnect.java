/*
 * Tears down one robot. If RobotManager still lists the robot as connected, its game handler
 * disconnects it and RobotManager frees it. The game's usage count is then lowered, the group's
 * leftover-robot counter in Redis is raised unless the robot was already recovered, and the
 * account's start flag goes back to 0 in Redis and the database. A concurrent set of in-progress
 * ids makes a second call for the same robot return at once. Failures are logged and swallowed,
 * and the finally block releases the id.
 */
package com.group.robot.connect;

import com.group.robot.RobotManager;
import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * 机器人断开连接统一处理类
 * 处理机器人断开连接的完整流程，包括游戏处理器通知、状态更新、资源清理等
 */
public class RobotDisconnect {
    
    private final Logger log = Logger.getLogger(RobotDisconnect.class);
    
    // 正在处理断开连接的机器人ID集合（防止重复处理）
    private final Set<Integer> disconnectingRobots = ConcurrentHashMap.newKeySet();
    
    // 锁对象，确保并发安全
    private final Object lock = new Object();
    
    // 机器人管理器引用
    private final RobotManager robotManager;
    
    /**
     * RobotManager supplies the connected robot, its game handler, and the usage and recovery
     * bookkeeping.
     */
    public RobotDisconnect(RobotManager robotManager) {
        this.robotManager = robotManager;
    }
    
    /**
     * 统一处理机器人断开连接的方法
     * @param robotId 机器人ID
     * @param groupId 群组ID
     * @param wanfaId 玩法ID
     * @param roomId 房间号
     */
    public void disconnectRobot(int robotId, int groupId, int wanfaId, String roomId) {
        // 防止重复处理同一个机器人的断开连接
        if (disconnectingRobots.contains(robotId)) {
            // This lock-free check only skips the common case; two threads can both get past it,
            // so the lock below repeats the check before claiming the id.
            log.debug("机器人 {} 已经在断开连接过程中，跳过重复操作", robotId);
            return;
        }
        
        // 添加到处理中的集合
        synchronized (lock) {
            if (disconnectingRobots.contains(robotId)) {
                return; // 双重检查
            }
            // From here until the finally block, other calls for this robot return early.
            disconnectingRobots.add(robotId);
        }
        
        // The finally block runs even if getting this connection throws, so the id is always
        // released.
        try (Jedis jedis = Redis.use("group1_db2").getJedis()) {
            
            log.info("开始断开机器人 {} 的连接（群组={}, 玩法={}, 房间={}）", robotId, groupId, wanfaId, roomId);
            
            // 1. 通知对应的游戏处理器断开连接
            RobotInfo robot = robotManager.getConnectedRobot(robotId);
            // Steps 1 to 3 run only for a robot RobotManager still lists as connected; steps 4 to
            // 6 depend only on the arguments.
            if (robot != null) {
                // 获取对应游戏的处理器并断开连接
                RobotManagerInterface gameHandler = robotManager.getGameHandler(robot.getWanfaId());
                if (gameHandler != null) {
                    gameHandler.disconnectRobot(robot);
                    log.debug("游戏处理器已断开机器人 {} 连接", robotId);
                }
                
                // 2. 更新机器人状态
                robot.setUsing(false);
                
                // 3. 从已连接机器人列表中移除
                robotManager.leftoverRobotRemoved(robotId);
                log.debug("机器人 {} 已被释放，可以重新分配", robotId);
            }
            
            // 4. 减少玩法的机器人使用数量
            if (wanfaId > 0) {
                // A wanfaId of 0 or below skips this decrease.
                robotManager.decreaseRobotCount(wanfaId);
                log.debug("减少玩法 {} 的机器人使用数，机器人ID={}", wanfaId, robotId);
            }
            
            // 5. 如果机器人还没有被回收到Redis，则进行回收
            if (groupId > 0 && wanfaId > 0) {
                // Skipped when RobotManager reports the robot as already recovered, so the counter
                // is not raised twice for the same robot.
                if (!robotManager.isLeftoverRobotRecovered(robotId)) {
                    // 更新Redis中的空闲机器人数量
                    updateRedisLeftoverRobot(groupId, wanfaId, robotId);
                }
            }
            
            // 6. 更新Redis2和数据库中的机器人状态为可用（start=0）
            updateRobotDB(robotId,0);
            
            log.info("机器人 {} 断开连接流程完成", robotId);
            
        } catch (Exception e) {
            log.error("统一断开机器人 {} 连接时发生异常", robotId, e);
        } finally {
            // 从处理中的集合移除
            disconnectingRobots.remove(robotId);
        }
    }
    
    /**
     * 更新Redis中的空闲机器人数量
     */
    private void updateRedisLeftoverRobot(int groupId, int wanfaId, int robotId) {
        // The counter lives in a different Redis (group1_db11) from the robot status hash
        // (group1_db2).
        try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
            // 群组ID作为hash tag
            String playKey = "g{" + groupId + "}:play:" + wanfaId;
            // hincrBy treats a missing field as 0, so the first release sets it to 1.
            jedis.hincrBy(playKey, "leftover_robot", 1);
            log.debug("更新Redis leftover_robot，群组={}, 玩法={}, 机器人={}", groupId, wanfaId, robotId);
        } catch (Exception e) {
            log.error("更新Redis leftover_robot时异常，群组={}, 玩法={}", groupId, wanfaId, e);
        }
    }

    /**
     * 更新Redis2及数据库中的机器人状态
     * 
     * @param robotId 机器人ID
     * @param status 状态（0=可用）
     */
    private void updateRobotDB(int robotId, int status) {
        try (Jedis jedis = Redis.use("group1_db2").getJedis()) {
            // 更新机器人hash中的start字段
            String gRobotKey = "{grobot}:" + robotId;
            // Redis is written first; if this throws, the database update below is skipped too,
            // since both sit in one try block.
            jedis.hset(gRobotKey, "start", String.valueOf(status));
            log.debug("Redis2已更新机器人 {} 的start状态为 {}", robotId, status);
            String sql = String.format("UPDATE `account` SET start = %d WHERE id = %d", status,robotId);
            DataBase.use().executeUpdate(sql);
            log.debug("数据库已更新机器人 {} 状态为可用", robotId);
        } catch (Exception e) {
            log.error("更新机器人 {} Redis2 start状态失败", robotId, e);
        }
    }
}
