/*
 * Holds the RobotManager given at construction and defines no other behaviour.
 */
package com.group.robot.matcher.majiang;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcherInterface;

/**
 * 长沙麻将房间匹配器
 */
public class CSMJRoomMatcher implements GameRoomMatcherInterface {

	private final RobotManager robotManager;

	public CSMJRoomMatcher(RobotManager robotManager) {
		this.robotManager = robotManager;
	}
}
