package com.group.robot.matcher;

/**
 * 游戏房间匹配器，管理器按玩法ID登记
 */
public interface GameRoomMatcherInterface {
}
