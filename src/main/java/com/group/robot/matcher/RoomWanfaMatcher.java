/*
 * Polls Redis on a single scheduler thread for one group and wanfa pair, reading leftover_robot
 * from the group database's play hash to connect or disconnect robots through RobotManager, then
 * scanning room:* hashes for two-seat rooms of the same group and wanfa. A non-full room whose
 * status is 0 and that holds no robot player gets a pooled robot, which RobotConnectionHandler
 * readies asynchronously; on success the room-to-robot mapping is stored and leftover_robot is
 * decremented. When no matching room exists, a pooled robot is asked to create one, and the
 * handler's room-created callback feeds that robot back into the same join path. processingRooms
 * plus the per-room locks from RobotManager keep two join attempts for one room from starting
 * together, and roomProcessingFinish later releases the room's robot to the pool.
 */
package com.group.robot.matcher;

import com.group.robot.RobotManager;
import com.group.robot.handler.RobotConnectionHandler;
import com.group.robot.info.RobotInfo;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 按群组和玩法轮询房间，让机器人加入未满的两人房间，
 * 没有房间时创建房间。
 */
public class RoomWanfaMatcher {
    private static final Logger log = LoggerFactory.getLogger(RoomWanfaMatcher.class);

    private final RobotManager robotManager;
    private final int wanfaId;
    /**
     * Serializes createRobotWanfaRoomTCP calls made by this matcher, so create requests are sent
     * one at a time.
     */
    private final Object joinRoomLock = new Object();
    private final RobotConnectionHandler robotConnectionHandler;

    /**
     * Volatile because startPolling may replace a scheduler that stopPolling shut down, and the
     * new reference must be visible to other threads.
     */
    private volatile ScheduledExecutorService scheduler;
    /**
     * Written under lock but read without it by the polling thread, hence volatile.
     */
    private volatile boolean isRunning = false;

    /**
     * Room ids with a join attempt in progress; pollRooms adds them under the room lock, and
     * robotJoinRoom's finally block or roomProcessingFinish removes them.
     */
    private final Set<String> processingRooms = ConcurrentHashMap.newKeySet();
    /**
     * Filled only when both ready steps in robotJoinRoom succeed, and drained by
     * roomProcessingFinish to know which robot to release.
     */
    private final Map<String, Integer> roomToRobotMap = new ConcurrentHashMap<>(); // roomId -> robotId
    
    // 群组和id定义
    private final int groupId;
    /**
     * The leftover_robot value last acted on; the starting -1 lets a first positive reading
     * trigger connectRequiredRobots, and manageRobotConnections updates it only on a transition
     * across zero.
     */
    private volatile int lastLeftoverRobot = -1; // 记录上一次的机器人数量
    /**
     * Guards startPolling and stopPolling so the running flag and scheduler change together.
     */
    private final Object lock = new Object();

    /**
     * Creates the scheduler without starting it and registers onRoomCreated on the shared handler
     * instance, so room-created events reach robotJoinRoom.
     */
    public RoomWanfaMatcher(RobotManager robotManager, int groupId, int wanfaId) {
        this.robotManager = robotManager;
        this.groupId = groupId;
        this.wanfaId = wanfaId;
        // 初始化轮询调度器
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        // 获取TCP连接处理器实例
        this.robotConnectionHandler = RobotConnectionHandler.getInstance();
        
        // 设置房间创建完成回调
        robotConnectionHandler.setRoomCreatedCallback(this::onRoomCreated);
        
        // 初始化时设置上一次机器人数量为-1，确保第一次调用能触发启动逻辑
        this.lastLeftoverRobot = -1;
    }

    /**
     * Does nothing while already running; a scheduler shut down by stopPolling is replaced, since
     * a shut-down executor rejects new tasks.
     */
    public void startPolling() {
        synchronized (lock) {
            if (isRunning) {
                return;
            }
            if (scheduler == null || scheduler.isShutdown()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            isRunning = true;
            log.info("\u5f00\u59cb\u4e3a\u7fa4\u7ec4 {} \u73a9\u6cd5ID {} \u542f\u52a8\u623f\u95f4\u8f6e\u8be2", groupId, wanfaId);
            // The first poll runs immediately, and each next one starts 20 seconds after the
            // previous finishes, so polls never overlap.
            scheduler.scheduleWithFixedDelay(this::pollRooms, 0, 20, TimeUnit.SECONDS);// 每次轮询结束后间隔20秒
        }
    }

    /**
     * Runs only on the scheduler thread, so two polls of the same matcher never interleave.
     */
    private void pollRooms() {
        try {
            if (!isRunning) {
                // 如果已停止运行，直接返回
                return;
            }
            // The default Redis holds the room hashes, while the group1_db11 connection holds the
            // per-group play hash.
            try (Jedis jedis = Redis.use().getJedis()) {
                try (Jedis groupjedis = Redis.use("group1_db11").getJedis()){
                // 获取 g{groupId}:play:wanfaId 哈希表数据
                String playKey = "g{" + groupId + "}:play:" + wanfaId;
                String leftoverRobotStr = groupjedis.hget(playKey,"leftover_robot");
                // A missing or non-numeric field makes parseInt throw, which ends this poll in the
                // outer catch without touching rooms.
                final int leftoverRobot = Integer.parseInt(leftoverRobotStr);
                
                // 统一管理机器人连接和断开
                manageRobotConnections(leftoverRobot);
                
                // 如果leftover_robot为0，则跳过机器人加入房间的检查
                if (leftoverRobot <= 0) {
                    return;
                }
                
                // KEYS returns rooms of every group and wanfa; the loop below filters them.
                Set<String> rooms = jedis.keys("room:*");
                
                if (!rooms.isEmpty()) {
                    // 检查是否有未满的房间或者空房间，有则让机器人加入
                    int fullRooms = 0, totalRooms = 0;
                    
                    // 统计房间状态
                    List<String> roomsList = new ArrayList<>();
                    for (String roomId : rooms) {
                        int currentWanfaId = Integer.parseInt(jedis.hget(roomId, "gpid"));
                        int currentGroup = Integer.parseInt(jedis.hget(roomId, "group"));
                        int maxPlayers = Integer.parseInt(jedis.hget(roomId, "maxPlayers"));
                        
                        // Rooms of other sizes, groups or wanfas are skipped entirely and count
                        // toward neither total.
                        if (maxPlayers == 2 && currentWanfaId == this.wanfaId && currentGroup == this.groupId) {
                            totalRooms++;
                            
                            // Player count comes from the bracketed list, e.g. "[101,202]" becomes
                            // "101,202", splits into 2 ids, equals maxPlayers 2 and counts as
                            // full, while "[101]" gives 1 and is queued for a join.
                            String playersStr = jedis.hget(roomId, "players");
                            int currentPlayers = 0;
                            if (!playersStr.equals("[]")) {
                                String playersClean = playersStr.substring(1, playersStr.length() - 1);
                                if (!playersClean.isEmpty()) {
                                    String[] playerIds = playersClean.split(",");
                                    currentPlayers = playerIds.length;
                                }
                            }
                            
                            if (currentPlayers == maxPlayers) {
                                fullRooms++;
                            }else{
                                roomsList.add(roomId);
                            }
                        }
                    }
                    // 其他群组或玩法的房间不算：本群组本玩法没有房间时同样创建房间
                    if (totalRooms == 0) {
                        // Full rooms still count toward totalRooms, so when every matching room is
                        // full nothing is created; after a create, roomsList is empty and the loop
                        // below does nothing this round.
                        createRobotWanfaRoomTCP(this.groupId, this.wanfaId);
                    }
                        
                        for(String targetRoomId: roomsList) {
                                // Only queued rooms whose status field is 0 go on to a join
                                // attempt.
                                int status = Integer.parseInt(jedis.hget(targetRoomId, "status"));
                            if (status == 0) {
                                String players = jedis.hget(targetRoomId, "players");
                                // 创建一个临时的RobotInfo用于传递给连接处理器
                                RobotInfo robot = new RobotInfo();
                                robot.setWanfaId(wanfaId);
                                robot.setGroupId(groupId);
                                robot.setRoomId(targetRoomId);
                                //初始的时候给机器人id为-1
                                robot.setRobotId(-1);
                                if (players.equals("[]")) {
                                    // 添加房间锁，确保同一房间的加入操作有序执行
                                    Object roomSpecificLock = robotManager.getRoomLock(targetRoomId);
                                    synchronized (roomSpecificLock) {
                                        // The check and the add happen under the room lock, so a
                                        // second thread reaching this room cannot start another
                                        // join while the first is marked.
                                        if (!processingRooms.contains(targetRoomId)) {
                                            processingRooms.add(targetRoomId);
                                            robotJoinRoom(robot);
                                        }
                                    }
                                }else{
                                    // Runs a database lookup per listed player; a room that
                                    // already has a robot is left alone.
                                    Integer robotInRoom = playerIsRobotRedis(players);
                                    if(robotInRoom == null) {// 房间内还没有机器人时才加入
                                        // 添加房间锁，确保同一房间的加入操作有序执行
                                        Object roomSpecificLock = robotManager.getRoomLock(targetRoomId);
                                        synchronized (roomSpecificLock) {
                                            if (!processingRooms.contains(targetRoomId)) {
                                                processingRooms.add(targetRoomId);
                                                robotJoinRoom(robot);
                                            }
                                        }
                                    }
                                }

                            }
                        }


                } else {
                    // 如果没有房间数据
                    createRobotWanfaRoomTCP(this.groupId, this.wanfaId);
                }
                }

            }
        } catch (Throwable e) {
            // Catching Throwable keeps the periodic task alive, because a task throwing out of
            // scheduleWithFixedDelay cancels all its later runs.
            log.error("\u8f6e\u8be2\u7fa4\u7ec4 {} \u73a9\u6cd5ID {} \u7684\u623f\u95f4\u65f6\u53d1\u751f\u4e25\u91cd\u9519\u8bef", groupId, wanfaId, e);
        }
    }

    /**
     * Entered from pollRooms with a -1 placeholder, or from onRoomCreated with the robot that
     * created the room, which is used as given.
     */
    private void robotJoinRoom(RobotInfo current) {
        // 使用房间特定的锁
        String roomId = current != null ? current.getRoomId() : null;
        Object roomSpecificLock = robotManager.getRoomLock(roomId);
        synchronized (roomSpecificLock) {
                int gid = current.getGroupId();
                // 保存当前的机器人信息，以便在异常时释放
                RobotInfo currentRobot = current;
                try {
                    // 如果传入的是临时机器人对象（robotId为-1），则从池中获取
                    if(currentRobot.getRobotId() == -1) {
                        // A null result means no robot is free; returning still runs the finally
                        // block that clears the processing mark.
                        currentRobot = robotManager.getWanfaLoggedInRobot(wanfaId);
                        System.out.println("robotJoinRoom\u673a\u5668\u4eba\u52a0\u5165\u623f\u95f4 \u673a\u5668\u4eba\u72b6\u6001 :" + current.isConnecting());
                        if (currentRobot == null) {
                            return;
                        }
                        // 设置机器人的组和房间ID
                        currentRobot.setGroupId(gid);
                        currentRobot.setRoomId(roomId);

                        // 检查机器人是否已被使用
                        if (currentRobot.isUsing()) {
                            // 释放机器人回到池中
                            robotManager.releaseRobot(currentRobot.getRobotId());
                            return;
                        }
                    }
                    // 使用CompletableFuture进行状态同步
                    CompletableFuture<Boolean> future = new CompletableFuture<>();

                    // 异步发送准备消息
                    RobotInfo finalCurrentRobot = currentRobot;
                    // The chain below runs when readyFuture completes, possibly after this method
                    // has returned and the room lock and processing mark are already released.
                    CompletableFuture<Boolean> readyFuture = robotConnectionHandler.sendReadyMessage(finalCurrentRobot, future);

                    // 设置异步链式处理
                    readyFuture.thenCompose(readySuccess -> {
                        if (readySuccess) {
                            System.out.println("\u673a\u5668\u4eba" + current.getRobotId() + " \u52a0\u5165\u4e86\u623f\u95f4 \u673a\u5668\u4eba\u72b6\u6001 :" + current.isConnecting());
                            // 再次发送准备消息
                            return robotConnectionHandler.sendReadyMessage(finalCurrentRobot);
                        } else {
                            System.out.println("robotJoinRoomInternal\u673a\u5668\u4eba\u52a0\u5165\u4e86\u623f\u95f4 \u5931\u8d25 :" + current.isConnecting());
                            // 释放机器人回到池中
                            robotManager.releaseRobot(finalCurrentRobot.getRobotId());
                            return CompletableFuture.completedFuture(false);
                        }
                    }).thenAccept(match -> {
                        // The mapping and the leftover_robot decrement happen only after both
                        // ready sends report success.
                        if (match) {
                            System.out.println("robotJoinRoomInternal\u673a\u5668\u4eba\u51c6\u5907 \u623f\u95f4 \u673a\u5668\u4eba\u72b6\u6001 :" + current.isConnecting());
                            // 准备成功，保存映射关系到内存
                            roomToRobotMap.put(roomId, finalCurrentRobot.getRobotId());
                            // 更新Redis中的状态（leftover_robot递减，start设为1来控制机器人状态）
                            updateRobotStatusRedis(finalCurrentRobot);
                        } else {
                            System.out.println("robotJoinRoomInternal\u673a\u5668\u4eba\u51c6\u5907 \u623f\u95f4 \u5931\u8d25 :" + current.isConnecting());
                            // 准备失败，释放机器人回到池中
                            robotManager.releaseRobot(finalCurrentRobot.getRobotId());
                        }
                    }).exceptionally(e -> {
                        log.error("\u673a\u5668\u4eba\u52a0\u5165\u623f\u95f4\u6d41\u7a0b\u5f02\u5e38", e);
                        // 释放机器人回到池中
                        robotManager.releaseRobot(finalCurrentRobot.getRobotId());
                        return null;
                    });

                } catch (Exception e) {
                    // 如果发生异常，确保机器人回到池中
                    if(currentRobot != null) {
                        robotManager.releaseRobot(currentRobot.getRobotId());
                    }
                } finally {
                    // Runs when the synchronous part ends, not when the ready chain completes.
                    processingRooms.remove(roomId);
                }
        }
    }

    /**
     * The parameters shadow the fields of the same names; the created room comes back through
     * onRoomCreated rather than a return value.
     */
    private void createRobotWanfaRoomTCP(int groupId,int wanfaId){
        // 添加同步机制，确保create_room操作有序执行
        synchronized (joinRoomLock) {
            try {
                // 先从池中获取一个已登录的机器人
                RobotInfo robot = robotManager.getWanfaLoggedInRobot(wanfaId);
                
                // 使用异步TCP连接处理器发送创建房间指令
                robotConnectionHandler.sendCreateRoom(robot, groupId, wanfaId);

            } catch (Exception e) {
                log.error("\u521b\u5efa\u73a9\u6cd5ID {} \u7684\u623f\u95f4\u65f6\u53d1\u751f\u9519\u8bef", wanfaId, e);
            }
        }
    }
    
    // 房间创建完成回调函数
    private void onRoomCreated(RobotInfo robot) {
        try {
            // 房间创建完成，现在可以加入房间了
            robotJoinRoom(robot);
        } catch (Exception e) {
            // 发生错误时断开连接
            if(robot != null) {
                robotConnectionHandler.disconnectRobot(robot.getRobotId());
            }
        }
    }

    /*
     * 检查玩家列表中是否有机器人，返回第一个机器人的玩家ID，没有则返回null
     */
    public static Integer playerIsRobotRedis(String playersStr) {
        // 解析玩家列表字符串，提取所有玩家ID
        String playersClean = playersStr.substring(1, playersStr.length() - 1);
        String[] playerIds = playersClean.split(",");
        
        // 检查每个玩家是否是机器人
        for (String playerIdStr : playerIds) {
            try {
                int playerId = Integer.parseInt(playerIdStr.trim());
                
                // 直接从数据库查询玩家信息
                String checkSql = String.format("SELECT jiqiren FROM `account` WHERE id = %d", playerId);
                ITArray checkArray  = DataBase.use().executeQueryByTArray(checkSql);
                // An id with no account row is treated as a non-robot.
                if(checkArray.size() > 0){
                    ITObject checkObj = checkArray.getTObject(0);
                    int jiqiren = checkObj.getInt("jiqiren");
                    if(jiqiren == 9998){
                        return playerId;
                    }
                }
            } catch (Exception e) {
                log.warn("\u68c0\u67e5\u73a9\u5bb6\u662f\u5426\u4e3a\u673a\u5668\u4eba\u65f6\u53d1\u751f\u9519\u8bef: {}", playerIdStr, e);
            }
        }
        return null;
    }
    
    // 检查轮询状态的方法
    public boolean isRunning() {
        return isRunning;
    }
    
    /**
     * 统一管理机器人连接和断开
     * 当leftover_robot发生变化时调用此方法
     */
    private void manageRobotConnections(int currentLeftoverRobot) {
        // 只在机器人数量发生变化时处理
        if(lastLeftoverRobot != currentLeftoverRobot) {
            // 如果当前机器人数量为0且之前不为0，则停止该玩法的机器人
            if(currentLeftoverRobot <= 0 && lastLeftoverRobot > 0) {
                robotManager.disconnectExcessRobots(wanfaId);
                // 更新记录值，避免重复执行
                lastLeftoverRobot = 0;
            }
            // 如果当前机器人数量大于0且之前为0，则启动该玩法的机器人
            else if(currentLeftoverRobot > 0 && lastLeftoverRobot <= 0) {
                robotManager.connectRequiredRobots(wanfaId, currentLeftoverRobot);
                // 更新记录值
                lastLeftoverRobot = currentLeftoverRobot;
            }
        }
    }
    
    /**
     * 停止轮询方法
     */
    public void stopPolling() {
        synchronized (lock) {
            isRunning = false;
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                    // Restores the interrupt status swallowed by awaitTermination so the caller
                    // can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        log.info("\u73a9\u6cd5ID {} \u7684\u623f\u95f4\u8f6e\u8be2\u5df2\u505c\u6b62", wanfaId);
    }

    /**
     * 更新机器人状态到Redis
     * @param robot 机器人信息
     */
    private void updateRobotStatusRedis(RobotInfo robot) {
        try (Jedis groupjedis = Redis.use("group1_db11").getJedis()) {
            try (Jedis jedis = Redis.use("group1_db2").getJedis()) {
                // 1. 更新 g{groupid}:play:wanfaid 的 leftover_robot (递减1)
                String playKey = "g{" + robot.getGroupId() + "}:play:" + robot.getWanfaId();
                groupjedis.hincrBy(playKey, "leftover_robot", -1);

                // 2. 更新 {grobot}:robotId 的 start=1 (控制机器人状态)
                String gRobotKey = "{grobot}:" + robot.getRobotId();
                jedis.hset(gRobotKey, "start", "1");
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the room mapping stays in place even if Redis was
            // not updated.
            log.error("\u66f4\u65b0\u673a\u5668\u4eba\u72b6\u6001\u65f6\u5f02\u5e38\uff0c\u673a\u5668\u4eba={}, \u7fa4\u7ec4={}, \u73a9\u6cd5={}",
                    robot.getRobotId(), robot.getGroupId(), robot.getWanfaId(), ex);
            // Redis更新失败不影响机器人的使用，只记录日志
        }
    }

    /**
     * 房间处理完成时调用，移除处理记录并释放该房间的机器人
     * 注意：不会断开机器人连接，机器人状态由外部管理
     * @param roomId 房间ID
     */
    public void roomProcessingFinish(String roomId) {
        // 移除正在处理的房间记录
        processingRooms.remove(roomId);
        // 释放机器人回到池中（不断开连接）
        Integer robotId = roomToRobotMap.remove(roomId);
        if (robotId != null) {
            robotManager.releaseRobot(robotId);
        }
    }
}
