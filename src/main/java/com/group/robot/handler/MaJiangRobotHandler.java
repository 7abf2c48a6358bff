/*
 * Mahjong handler that passes connect and disconnect requests to the connection handler returned
 * by RobotConnectionHandler.getInstance(), using the robot's id for disconnects. Exceptions are
 * logged rather than thrown, and the robot's connected flag is cleared on a failed connect or a
 * completed disconnect.
 */
package com.group.robot.handler;

import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 麻将机器人处理器
 * 处理所有麻将类游戏（长沙麻将、红中麻将等）的机器人操作
 */
public class MaJiangRobotHandler implements RobotManagerInterface {

    private static final Logger log = LoggerFactory.getLogger(MaJiangRobotHandler.class);
    private final RobotConnectionHandler robotConnectionHandler;

    public MaJiangRobotHandler() {
        this.robotConnectionHandler = RobotConnectionHandler.getInstance();
    }

    @Override
    public void connectRobot(RobotInfo robot) {
        try {
            // 调用中央连接处理器
            robotConnectionHandler.connectRobot(robot);
        } catch (Exception e) {
            log.error("麻将机器人 {} 连接游戏服务器时发生异常", robot.getRobotId(), e);
            // The flag is reset only on failure; on success this method leaves it unchanged.
            robot.setConnected(false);
        }
    }


    @Override
    public void disconnectRobot(RobotInfo robot) {
        try {
            // 断开连接
            log.info("断开麻将机器人连接: {}", robot.getRobotId());
            robotConnectionHandler.disconnectRobot(robot.getRobotId());
            // Skipped if the disconnect call throws, which leaves the flag as it was.
            robot.setConnected(false);
            log.info("麻将机器人 {} 连接已断开", robot.getRobotId());
        } catch (Exception e) {
            log.error("断开麻将机器人连接时发生错误: " + robot.getRobotId(), e);
        }
    }

}
