/*
 * Mutable holder for one robot: account data, the game, group and room it is placed in, its login
 * session and token, and status flags. Only the four status flags are volatile, so flag changes
 * made in network reply callbacks are seen by other threads without locking; the other fields
 * carry no such guarantee. lastActiveTime can be set but has no getter here.
 */
package com.group.robot.info;

/**
 * 机器人信息
 */
public class RobotInfo {

	private int robotId;
	private String account;
	private String nickName;
	private String portrait;
	private String password;
	private int wanfaId;
	private int groupId;
	/**
	 * Kept as a string; RobotConnectionHandler.roomParams uses the part after its first colon.
	 */
	private String roomId;
	private String session;
	private String token;
	private volatile boolean online;
	/**
	 * Set by RobotConnectionHandler when the robot is sent to join a room.
	 */
	private volatile boolean using;
	/**
	 * Set from the init_connection reply: true only for return code 0.
	 */
	private volatile boolean connected;
	/**
	 * True from the start of connectRobot until the init_connection reply arrives.
	 */
	private volatile boolean connecting;
	private long lastActiveTime;

	public int getRobotId() {
		return robotId;
	}

	public void setRobotId(int robotId) {
		this.robotId = robotId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getWanfaId() {
		return wanfaId;
	}

	public void setWanfaId(int wanfaId) {
		this.wanfaId = wanfaId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isUsing() {
		return using;
	}

	public void setUsing(boolean using) {
		this.using = using;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}
}
