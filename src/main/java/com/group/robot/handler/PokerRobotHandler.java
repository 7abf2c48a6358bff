/*
 * Poker handler that forwards connect and disconnect requests to the connection handler from
 * RobotConnectionHandler.getInstance() and keeps the robot's connected flag in step with the
 * outcome. A connect sets the flag to true once the handler call returns, and a disconnect sets it
 * to false. When the handler call throws, the error is logged, nothing is rethrown and the flag is
 * left unchanged.
 */
package com.group.robot.handler;

import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扑克机器人处理器
 * 处理扑克类游戏的机器人操作
 * 与麻将机器人使用相同的连接方式
 */
public class PokerRobotHandler implements RobotManagerInterface {

    private static final Logger log = LoggerFactory.getLogger(PokerRobotHandler.class);
    
    private final RobotConnectionHandler connectionHandler;
    
    public PokerRobotHandler() {
        // Obtained the same way as in MaJiangRobotHandler.
        this.connectionHandler = RobotConnectionHandler.getInstance();
    }
    
    /**
     * 连接到游戏服务器
     * @param robot 机器人信息
     */

    @Override
    public void connectRobot(RobotInfo robot) {
        try {
            log.info("扑克机器人 {} 正在连接到房间 {}", robot.getRobotId(), robot.getRoomId());
            
            // 使用统一的机器人连接处理器
            connectionHandler.connectRobot(robot);
            
            // 设置连接状态
            robot.setConnected(true);
            
            // By this point connected is already true, which only means connectRobot returned
            // without an exception.
            log.info("扑克机器人 {} 开始连接到房间 {}, 玩法ID: {}", 
                    robot.getRobotId(), robot.getRoomId(), robot.getWanfaId());
            
        } catch (Exception e) {
            // On failure the connected flag is not touched, whereas the mahjong handler clears it.
            log.error("扑克机器人连接失败: " + robot.getRobotId(), e);
        }
    }


    @Override
    public void disconnectRobot(RobotInfo robot) {
        try {
            // 断开连接
            log.info("断开扑克机器人连接: {}", robot.getRobotId());
            connectionHandler.disconnectRobot(robot.getRobotId());
            // Reached only if disconnectRobot returned normally.
            robot.setConnected(false);
            log.info("扑克机器人 {} 连接已断开", robot.getRobotId());
        } catch (Exception e) {
            log.error("断开扑克机器人连接时发生错误: " + robot.getRobotId(), e);
        }
    }

}
