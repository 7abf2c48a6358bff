/*
 * Server extension that routes requests to EXGameController. On start it runs a daemon loop that
 * pumps client network events every 2 ms, then logs back in each robot whose entry in the Redis
 * hash "gallrobot" is "1". The constructor sets the static instance, so it points at the most
 * recently built server.
 */
package com.robot;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.permanent.data.Session;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.EXGameController;
import robot.mj.RobotConnectionManager;

import taurus.client.NetManager;

/**
 * 机器人服务器（robot_mj_cs）
 */
public class MainServer extends Extension {

    private static final Logger log = LoggerFactory.getLogger(MainServer.class);

    public static MainServer instance;

    public MainServer() {
        instance = this;
    }

    public void sendResponse(int gid, int code, ITObject params, Session session) {
        session.sendResponse(gid, code, params);
    }

    @Override
    public void configRoute(Routes routes) {
        routes.add(new EXGameController());
    }

    @Override
    public void onStart() {
        // 启动网络事件处理线程，游戏服务器的应答和推送都在此线程处理
        Thread eventThread = new Thread(() -> {
            // The loop ends only on interrupt; any other exception is logged and the loop carries
            // on, so one bad event does not stop event processing.
            while (true) {
                try {
                    NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    log.error("处理网络事件时发生错误", e);
                }
            }
        }, "NetEvent-Thread");
        // As a daemon thread it does not keep the JVM alive at shutdown.
        eventThread.setDaemon(true);
        eventThread.start();

        // 热重启：gallrobot 中标记为1的机器人重新登录并回到房间
        RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
        Map<String, String> gallrobot;
        // try-with-resources closes the Jedis connection before the login loop starts.
        try (Jedis jedis2 = Redis.use("group1_db2").getJedis()) {
            gallrobot = jedis2.hgetAll("gallrobot");
        }
        for (Map.Entry<String, String> entry : gallrobot.entrySet()) {
            // Entries with any value other than "1" are skipped; the key is passed to
            // EXGameController.getRobotRoomInfo.
            if ("1".equals(entry.getValue())) {
                log.info("重启机器人: {}", entry.getKey());
                robotConnectionManager.login(EXGameController.getRobotRoomInfo(entry.getKey()));
            }
        }
    }
}
