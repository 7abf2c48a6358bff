/*
 * Holds the RobotManager given at construction and reports the game ids it supports, which is only
 * 66.
 */
package com.group.robot.matcher.poker;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcherInterface;

import java.util.List;

/**
 * 扑克房间匹配器，同一实例登记到它支持的每个玩法ID
 */
public class PokerRoomMatcher implements GameRoomMatcherInterface {

	private final RobotManager robotManager;

	public PokerRoomMatcher(RobotManager robotManager) {
		this.robotManager = robotManager;
	}

	public List<Integer> getSupportedWanfaIds() {
		// List.of returns an immutable list, so callers cannot add ids to it.
		return List.of(66);
	}
}
