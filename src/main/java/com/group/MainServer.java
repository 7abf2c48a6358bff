/*
 * Server extension that, on start, begins polling network events on a background thread and logs
 * in idle robot accounts loaded from the database, splitting them across game types by a fixed
 * quota per type. A one-thread scheduler created in the constructor clears the account and group
 * caches every ten minutes. A shutdown hook registered at the end of onStart marks the robot
 * accounts idle again, so the next start can select them.
 */
package com.group;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.robot.RobotManager;
import com.group.robot.info.RobotInfo;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import taurus.client.NetManager;

public class MainServer extends Extension {

    private static final Logger log = LoggerFactory.getLogger(MainServer.class);

    /**
     * One worker thread is enough for the single periodic cache-clearing task.
     */
    private ScheduledThreadPoolExecutor timeScheduler;

    private static final String WEB_CONFIG_KEY = "web_config";
    private static final String FORCE_VER_KEY = "force_ver";

    private RobotManager robotManager = new RobotManager();
    public static Map<String, String> lua_map = new HashMap<>();

    public MainServer() {
        System.out.println("MainServer");
        timeScheduler = new ScheduledThreadPoolExecutor(1);
        // The initial delay is 0, so the caches are cleared once right at construction and then
        // every 600 seconds; if a run throws, scheduleAtFixedRate suppresses all later runs.
        timeScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                AccountCache.clearData();
                GroupCache.clearData();
                System.gc();
            }
        }, 0, 600, TimeUnit.SECONDS);
    }

    public int readVersion() {
        // Reads the force_ver field of the web_config hash in the group1_db1 Redis;
        // Integer.parseInt throws NumberFormatException if the field is absent (null) or not
        // numeric.
        return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
    }

    @Override
    public void configRoute(Routes routes) {
    }

    @Override
    public void onStart() {
        System.out.println("开始创建机器人连接...");

        // 启动网络事件处理线程
        startNetEventThread();
        // 加载群组机器人
        loadGroupRobot();
        // This is registered only after the robots are loaded, so if loadGroupRobot throws,
        // onStart exits before this line and no reset hook exists. The hook runs on normal JVM
        // exit or a termination signal, not on a hard kill.
        Runtime.getRuntime().addShutdownHook(new Thread(this::resetRobotStatus));
    }

    private void resetRobotStatus() {
        try {
            // Resets every robot account, not only the ones this process logged in, so all of them
            // match the start = 0 filter in loadGroupRobot on the next run. Failures are only
            // printed because the JVM is already shutting down.
            String sql = "UPDATE account SET start = 0 WHERE jiqiren = 9998";
            DataBase.use().executeUpdate(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动网络事件处理线程
     */
    private void startNetEventThread() {
        // Only an interrupt during the sleep ends this loop. An exception from processEvents is
        // caught inside the loop, so the thread goes on with the next events.
        Thread eventThread = new Thread(() -> {
            while (true) {
                try {
                    NetManager.processEvents(); // 实际是静态方法
                    Thread.sleep(2);  // 每个循环暂停2ms
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // ignore
                }
            }
        }, "NetEvent-Thread");
        // A daemon thread, so this endless loop does not keep the JVM alive at shutdown.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    /**
     * 加载群组机器人
     * 根据优先级顺序分配机器人：长沙麻将 -> 红中麻将
     */
    private void loadGroupRobot() {
        // Selects only idle robot accounts (start = 0); the selected columns are exactly the ones
        // createRobotInfo reads.
        String sql = "SELECT id,acc,nick,portrait,password FROM `account` WHERE jiqiren=9998 and start = 0";
        ITArray robotIds = null;
        try {
            robotIds = DataBase.use().executeQueryByTArray(sql);
        } catch (SQLException e) {
            // A query failure propagates out of onStart, so no robot is logged in.
            throw new RuntimeException(e);
        }

        // Both loops share this counter, so the second game type takes rows after those the first
        // one used and each row goes to at most one game.
        int robotIndex = 0; // 机器人索引计数器
        // Maps a wanfa id to its robot quota.
        Map<Integer, Integer> gameRobotConfig = new HashMap<>();
        gameRobotConfig.put(10, 10); // 长沙麻将，10个机器人
        gameRobotConfig.put(22, 0); // 红中麻将，0个机器人

        // 1. 处理长沙麻将机器人
        List<RobotInfo> changshaRobots = new ArrayList<>();
        // Stops at the quota or when the rows run out. With 15 rows, rows 0-9 go to game 10 and
        // robotIndex ends at 10; with 4 rows, only those 4 are assigned.
        for (int i = 0; i < gameRobotConfig.get(10) && robotIndex < robotIds.size(); i++, robotIndex++) {
            ITObject robot = robotIds.getTObject(robotIndex);
            RobotInfo robotInfo = createRobotInfo(robot, 10);
            changshaRobots.add(robotInfo);
        }

        // 2. 处理红中麻将机器人
        List<RobotInfo> hongzhongRobots = new ArrayList<>();
        // The quota for game 22 is 0, so this loop does not run and hongzhongRobots stays empty,
        // yet it is still passed to loginRobots below.
        for (int i = 0; i < gameRobotConfig.get(22) && robotIndex < robotIds.size(); i++, robotIndex++) {
            ITObject robot = robotIds.getTObject(robotIndex);
            RobotInfo robotInfo = createRobotInfo(robot, 22);
            hongzhongRobots.add(robotInfo);
        }
        log.info("机器人分配完成：长沙麻将{}个，红中麻将{}个", changshaRobots.size(), hongzhongRobots.size());
        // 启动机器人
        robotManager.loginRobots(changshaRobots, 10);
        robotManager.loginRobots(hongzhongRobots, 22);
    }

    /**
     * 创建机器人信息对象
     */
    private RobotInfo createRobotInfo(ITObject robot, int wanfaId) {
        // wanfaId comes from the caller, not from the row; the row supplies only the account
        // fields.
        RobotInfo robotInfo = new RobotInfo();
        robotInfo.setRobotId(robot.getInt("id"));
        robotInfo.setAccount(robot.getString("acc"));
        robotInfo.setNickName(robot.getString("nick"));
        robotInfo.setPortrait(robot.getString("portrait"));
        robotInfo.setPassword(robot.getString("password"));
        robotInfo.setWanfaId(wanfaId);
        return robotInfo;
    }
}
