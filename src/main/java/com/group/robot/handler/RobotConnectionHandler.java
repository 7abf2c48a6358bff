/*
 * Keeps one TCP client per robot, keyed by robot id in a concurrent map that every method shares,
 * connected to the address in the "robot.server" setting. connectRobot opens and stores the
 * client, then sends init_connection, and the reply sets the robot's connected flag.
 * sendCreateRoom asks the server for a room; on a zero return code it stores the room key and
 * group and hands the robot to the callback set by setRoomCreatedCallback. The two
 * sendReadyMessage overloads then send 2002 and 2003 through send, which turns the reply code into
 * a Boolean future. disconnectRobot removes and kills the client.
 */
package com.group.robot.handler;

import com.group.robot.info.RobotInfo;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Settings;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import taurus.client.TaurusClient;

/**
 * 机器人连接处理器
 * 每个机器人一条到机器人服务器（robot_mj_cs）的连接，地址取自配置 robot.server
 */
public class RobotConnectionHandler {

	private static final Logger log = LoggerFactory.getLogger(RobotConnectionHandler.class);

	/**
	 * Built eagerly when the class loads; getInstance always returns this one object.
	 */
	private static final RobotConnectionHandler instance = new RobotConnectionHandler();

	// 机器人ID -> 到机器人服务器的连接
	private final Map<Integer, TaurusClient> clients = new ConcurrentHashMap<>();

	// 房间创建完成回调
	private volatile Consumer<RobotInfo> roomCreatedCallback;

	public static RobotConnectionHandler getInstance() {
		return instance;
	}

	/**
	 * 连接机器人服务器并发送权限验证，验证通过后机器人为已连接
	 */
	public void connectRobot(RobotInfo robot) {
		// connecting is set before the client exists and is cleared only inside the
		// init_connection reply, so it stays true until the server answers.
		robot.setConnecting(true);
		TaurusClient client = new TaurusClient(Settings.get("robot.server"), String.valueOf(robot.getWanfaId()),
				TaurusClient.ConnectionProtocol.Tcp);
		client.connect();
		// The client is stored right after connect and before the init reply, so later sends find
		// it even while the robot is not yet marked connected.
		clients.put(robot.getRobotId(), client);
		ITObject params = TObject.newInstance();
		params.putString("type", "robot_mj_cs");
		params.putString("client", "robot_mgr");
		client.send("init_connection", params, response -> {
			// connected is true only for return code 0; any other code leaves the robot
			// unconnected but no longer connecting.
			robot.setConnected(response.returnCode == 0);
			robot.setConnecting(false);
			log.info("机器人 {} 连接机器人服务器: {}", robot.getRobotId(), response.returnCode == 0);
		});
	}

	public void disconnectRobot(int robotId) {
		// Removing first means a send that runs afterwards finds no client and completes its
		// future with false.
		TaurusClient client = clients.remove(robotId);
		if (client != null) {
			client.killConnection();
		}
	}

	public void setRoomCreatedCallback(Consumer<RobotInfo> callback) {
		this.roomCreatedCallback = callback;
	}

	/**
	 * 加入房间（2002），完成并返回 future：应答码为0时为 true
	 */
	public CompletableFuture<Boolean> sendReadyMessage(RobotInfo robot, CompletableFuture<Boolean> future) {
		// using is set before the join is sent, so the robot counts as in use whether or not the
		// reply succeeds; the returned future carries the outcome.
		robot.setUsing(true);
		// roomParams reads the room id, so the robot must already hold one, for example from
		// sendCreateRoom.
		ITObject params = roomParams(robot);
		params.putInt("groupId", robot.getGroupId());
		params.putString("roomId", robot.getRoomId());
		params.putString("robotId", String.valueOf(robot.getRobotId()));
		// The caller's own future is completed and returned.
		return send(robot, "2002", params, future);
	}

	/**
	 * 准备（2003）
	 */
	public CompletableFuture<Boolean> sendReadyMessage(RobotInfo robot) {
		// Uses a fresh future, unlike the 2002 overload, which completes the one passed in.
		return send(robot, "2003", roomParams(robot), new CompletableFuture<>());
	}

	/**
	 * 请求机器人服务器创建房间，应答后机器人得到房间并交给回调加入
	 */
	public void sendCreateRoom(RobotInfo robot, int groupId, int wanfaId) {
		ITObject params = TObject.newInstance();
		params.putInt("groupId", groupId);
		params.putInt("wanfaId", wanfaId);
		params.putInt("robotId", robot.getRobotId());
		clients.get(robot.getRobotId()).send("create_room_for_robot", params, response -> {
			// On a non-zero code nothing is stored and the callback is not called.
			if (response.returnCode == 0) {
				robot.setRoomId(response.messageData.param.getString("roomKey"));
				// The group id comes from the argument, not from the reply, and is set before the
				// callback runs.
				robot.setGroupId(groupId);
				roomCreatedCallback.accept(robot);
			}
		});
	}

	// 连接键（房间号_机器人ID，机器人服务器按它找到这台机器人）和 session,token
	private static ITObject roomParams(RobotInfo robot) {
		ITObject params = TObject.newInstance();
		// Keeps what follows the first colon of the room id; with no colon, indexOf gives -1 and
		// the whole id is kept. Example: room "room:520" and robot 8003 give "520_8003".
		params.putString("connecId", robot.getRoomId().substring(robot.getRoomId().indexOf(':') + 1) + "_" + robot.getRobotId());
		// Session and token are sent as one string joined by a comma.
		params.putString("session", robot.getSession() + "," + robot.getToken());
		return params;
	}

	private CompletableFuture<Boolean> send(RobotInfo robot, String command, ITObject params, CompletableFuture<Boolean> future) {
		TaurusClient client = clients.get(robot.getRobotId());
		// With no stored client (never connected, or already disconnected) the future completes
		// false at once and nothing is sent.
		if (client == null) {
			future.complete(false);
			return future;
		}
		client.send(command, params, response -> future.complete(response.returnCode == 0));
		return future;
	}
}
