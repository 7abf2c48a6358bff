/*
 * Holds the RobotManager given at construction and defines no other behaviour.
 */
package com.group.robot.matcher.majiang;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcherInterface;

/**
 * 转转麻将房间匹配器
 */
public class ZZMJRoomMatcher implements GameRoomMatcherInterface {

	private final RobotManager robotManager;

	public ZZMJRoomMatcher(RobotManager robotManager) {
		this.robotManager = robotManager;
	}
}
