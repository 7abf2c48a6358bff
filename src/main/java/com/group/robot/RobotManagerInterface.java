/*
 * Contract for per-game handlers that connect and disconnect a robot described by RobotInfo.
 */
package com.group.robot;

import com.group.robot.info.RobotInfo;

public interface RobotManagerInterface {

    void connectRobot(RobotInfo robot);

    void disconnectRobot(RobotInfo robot);

}
