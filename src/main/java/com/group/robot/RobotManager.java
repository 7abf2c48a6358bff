/*
 * Manages robot accounts for each gameplay (wanfa) ID. It logs them in, writes their records to
 * Redis and the account table, and hands each one to the game handler registered under that ID.
 * The constructor fills the handler and room-matcher maps keyed by the same IDs, then starts a
 * 15-second task that reads each group's play config from Redis and starts or stops a room poller
 * per group:wanfa pair. Matchers and pollers call back into this instance to pick robots
 * round-robin from connectedRobots, to scale their TCP connections and to release them. Per-robot
 * state is read and changed under synchronized(robot), and every shared map is a
 * ConcurrentHashMap.
 */
package com.group.robot;

import com.group.robot.connect.RobotDisconnect;
import com.group.robot.handler.MaJiangRobotHandler;
import com.group.robot.handler.PokerRobotHandler;
import com.group.robot.info.RobotInfo;
import com.group.robot.matcher.GameRoomMatcherInterface;
import com.group.robot.matcher.RoomWanfaMatcher;
import com.group.robot.matcher.majiang.CSMJRoomMatcher;
import com.group.robot.matcher.majiang.HZMJRoomMatcher;
import com.group.robot.matcher.majiang.ZZMJRoomMatcher;
import com.group.robot.matcher.poker.PokerRoomMatcher;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import taurus.client.business.AccountBusiness;

public class RobotManager {

	private static final Logger log = LoggerFactory.getLogger(RobotManager.class);

	/**
	 * Assigned by the constructor, so getRobotManager returns the most recently constructed
	 * instance, or null before any has been built.
	 */
	private static RobotManager robotManager;

	// 游戏ID到处理器的映射
	private final Map<Integer, RobotManagerInterface> gameHandlers = new ConcurrentHashMap<>();

	// 已连接机器人的映射（机器人ID -> 机器人信息）
	private final Map<Integer, RobotInfo> connectedRobots = new ConcurrentHashMap<>();

	// 游戏匹配器的映射
	private final Map<Integer, GameRoomMatcherInterface> gameRoomMatchers = new ConcurrentHashMap<>();

	// 机器人使用计数
	private final Map<Integer, Integer> count = new ConcurrentHashMap<>();

	// 玩法轮询索引映射
	private final Map<Integer, Integer> wanfaRobotIndex = new ConcurrentHashMap<>();

	// 群组:玩法ID到房间轮询器的映射
	private final Map<String, RoomWanfaMatcher> wanfaRoomPollers = new ConcurrentHashMap<>();

	// 调度器线程池大小为2
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

	// 机器人断开连接管理器
	private final RobotDisconnect robotDisconnect;

	// 记录leftover_robot已恢复的机器人
	private final Set<Integer> leftoverRobotRecovered = ConcurrentHashMap.newKeySet();

	// 房间ID到房间锁对象的映射
	private final Map<String, Object> roomLocks = new ConcurrentHashMap<>();

	/**
	 * Handlers and matchers are registered before the scheduled task starts, so its first run 15
	 * seconds later finds both maps filled; matchers and the disconnect helper receive this
	 * instance while it is still being constructed.
	 */
	public RobotManager() {
		this.robotDisconnect = new RobotDisconnect(this);
		robotManager = this;
		initializeGameHandlers();
		initializeGameRoomMatchers();
		startCleanupTask();
	}

	// 初始化游戏处理器
	private void initializeGameHandlers() {
		// Each of the three mahjong IDs gets its own MaJiangRobotHandler instance rather than a
		// shared one.
		addGameHandler(10, new MaJiangRobotHandler());
		addGameHandler(22, new MaJiangRobotHandler());
		addGameHandler(108, new MaJiangRobotHandler());
		addGameHandler(66, new PokerRobotHandler());
		log.info("已初始化 {} 个游戏处理器", gameHandlers.size());
	}

	// 初始化游戏房间匹配器
	private void initializeGameRoomMatchers() {
		CSMJRoomMatcher csMjMatcher = new CSMJRoomMatcher(this);
		gameRoomMatchers.put(10, csMjMatcher);

		HZMJRoomMatcher hzMjMatcher = new HZMJRoomMatcher(this);
		gameRoomMatchers.put(22, hzMjMatcher);

		ZZMJRoomMatcher zzMjMatcher = new ZZMJRoomMatcher(this);
		gameRoomMatchers.put(108, zzMjMatcher);

		PokerRoomMatcher pokerMatcher = new PokerRoomMatcher(this);
		// 为每个支持的玩法ID注册同一个匹配器实例
		for (Integer gameId : pokerMatcher.getSupportedWanfaIds()) {
			// The poker matcher is put under every ID it reports, so the count logged below counts
			// keys, not distinct matchers.
			gameRoomMatchers.put(gameId, pokerMatcher);
		}

		log.info("已初始化 {} 个游戏房间匹配器", gameRoomMatchers.size());
	}

	/**
	 * Everything runs inside one try block, so an exception for one robot ends the loop, and
	 * robots later in the list are skipped. A gameId with no registered handler makes
	 * getGameHandler return null, so connectRobot throws and the robot is never added to
	 * connectedRobots.
	 */
	public void loginRobots(List<RobotInfo> robots, int gameId) {
		try (Jedis userJedis = Redis.use().getJedis();
				Jedis robotJedis = Redis.use("group1_db2").getJedis()) {

			for (RobotInfo robot : robots) {
				// 执行robot登录逻辑
				AccountBusiness accountBusiness = new AccountBusiness();

				// 检查是否存在模式为 "{user}:<id>_token" 的键
				Set<String> tokenKeys = userJedis.keys("{user}:" + robot.getRobotId() + "_token");
				String token = null;

				// 如果存在token，直接使用
				if (tokenKeys != null && !tokenKeys.isEmpty()) {
					log.debug("机器人 {} 存在已有token，直接使用", robot.getRobotId());
					// A Redis set has no order, so when several tokens are stored, the one picked
					// as "first" is arbitrary. On this branch the session is the user key prefix,
					// while the password path takes its session from AccountBusiness.
					Set<String> tokenSet = userJedis.smembers("{user}:" + robot.getRobotId() + "_token");
					List<String> tokenList = new ArrayList<>(tokenSet);
					robot.setSession("{user}:" + robot.getRobotId());
					if (!tokenList.isEmpty()) {
						token = tokenList.get(0);
						robot.setToken(token);
					} else {
						// The token key exists but its set is empty, so this falls back to a
						// password login.
						ITObject response = accountBusiness.idPasswordLogin(robot.getRobotId(), "<ROBOT_PASSWORD>");
						robot.setToken(response.getString("token"));
						robot.setSession(accountBusiness.getSession());
					}
				} else {
					log.debug("机器人 {} 执行常规登录", robot.getRobotId());
					ITObject response = accountBusiness.idPasswordLogin(robot.getRobotId(), "<ROBOT_PASSWORD>");
					token = response.getString("token");
					robot.setToken(token);
					robot.setSession(accountBusiness.getSession());
				}

				robot.setOnline(true);
				robot.setWanfaId(gameId); // 记录机器人的玩法ID
				// -1 marks a robot with no group yet; shouldConnectRobot always returns true for
				// it.
				robot.setGroupId(-1);
				robot.setLastActiveTime(System.currentTimeMillis());

				// 写入{robot}表：账号、昵称、头像、密码
				HashMap<String, String> robotMap = new HashMap<>();
				robotMap.put("acc", robot.getAccount());
				robotMap.put("nick", robot.getNickName());
				robotMap.put("portrait", robot.getPortrait());
				robotMap.put("password", robot.getPassword());
				// hmset overwrites only these four fields and leaves any other fields in the hash
				// as they are.
				robotJedis.hmset("{robot}:" + robot.getRobotId(), robotMap);

				// 更新{grobot}表：pid玩法id，start启动状态0-没启动 1-已启动
				Map<String, String> gRobotMap = new HashMap<>();
				// Resetting start to "0" keeps isRobotStartStatusOne false, so
				// getWanfaLoggedInRobot can still select this robot; the SQL below separately sets
				// account.start to 1.
				gRobotMap.put("start", "0");
				gRobotMap.put("pid", String.valueOf(gameId));
				robotJedis.hmset("{grobot}:" + robot.getRobotId(), gRobotMap);
				// Both values are ints formatted with %d, so the statement holds only numeric
				// literals.
				String sql = String.format("UPDATE `account` SET start = %d WHERE id = %d", 1, robot.getRobotId());
				DataBase.use().executeUpdate(sql);
				log.info("机器人{}登录成功，分配到玩法{}", robot.getRobotId(), gameId);

				// 连接到对应的游戏处理器
				RobotManagerInterface handler = getGameHandler(gameId);
				// The handler connects the robot first, and only a robot that connected without
				// throwing is recorded as connected.
				handler.connectRobot(robot);
				// 将机器人记录到已连接机器人列表中
				connectedRobots.put(robot.getRobotId(), robot);
			}
		} catch (Exception e) {
			log.error("机器人登录时发生错误", e);
		}
	}

	public void addGameHandler(int gameId, RobotManagerInterface handler) {
		gameHandlers.put(gameId, handler);
		log.info("添加游戏处理器: gameId={}, handler={}", gameId, handler.getClass().getSimpleName());
	}

	// 获取游戏处理器
	public RobotManagerInterface getGameHandler(int gameId) {
		return gameHandlers.get(gameId);
	}

	// 启动定时任务，定期管理玩法房间轮询器
	private void startCleanupTask() {
		// 每15秒执行一次
		scheduler.scheduleAtFixedRate(this::manageWanfaPollers, 15, 15, TimeUnit.SECONDS);
	}

	/**
	 * Example key "g{12}:play:5" splits into ["g{12}", "play", "5"]; substring(2, len-1) strips
	 * "g{" and "}" to give group 12, and the last part gives wanfa 5.
	 */
	private void manageWanfaPollers() {
		try (Jedis playJedis = Redis.use("group1_db11").getJedis()) {
			// 获取所有玩法数据
			Set<String> playKeys = playJedis.keys("g{*}:play:*");

			for (String playKey : playKeys) {
				try {
					String[] parts = playKey.split(":");
					if (parts.length >= 3) {
						// 提取群组ID
						String groupStr = parts[0];
						int groupId = Integer.parseInt(groupStr.substring(2, groupStr.length() - 1));
						// 提取玩法ID
						int wanfaId = Integer.parseInt(parts[parts.length - 1]);
						// 获取玩法配置
						int shangxianRobot = Integer.parseInt(playJedis.hget(playKey, "shangxian_robot"));
						int leftoverRobot = Integer.parseInt(playJedis.hget(playKey, "leftover_robot"));

						// 如果上限机器人不为0且有多的机器人，则创建轮询器
						if (shangxianRobot != 0 && leftoverRobot > 0) {
							// A poller is created only on this branch; the stop branch looks up an
							// existing one and never creates one.
							RoomWanfaMatcher poller = getWanfaRoomPoller(groupId, wanfaId);
							// The running check keeps repeated 15-second runs from starting the
							// same poller twice.
							if (!poller.isRunning()) {
								poller.startPolling();
								log.info("为群组 {} 玩法ID {} 启动房间轮询器", groupId, wanfaId);
							}
						} else {

							String key = groupId + ":" + wanfaId;

							// 获取已存在的轮询器
							RoomWanfaMatcher poller = wanfaRoomPollers.get(key);

							// 如果轮询器存在，则停止轮询
							if (poller != null) {
								// A stopped poller stays in the map, and getWanfaRoomPoller
								// returns that same instance if the config later allows robots
								// again.
								poller.stopPolling();
								log.info("为群组 {} 玩法ID {} 停止房间轮询器", groupId, wanfaId);
							}
						}
					}
				} catch (NumberFormatException e) {
					log.debug("无法解析玩法ID: {}", playKey);
				}
			}
		} catch (Exception e) {
			// Catching here keeps exceptions out of scheduleAtFixedRate, which would otherwise
			// cancel every later run.
			log.error("管理玩法轮询器时发生错误", e);
		}
	}

	/**
	 * Drops the TCP connection of every idle, connected robot of this wanfa, checked under the
	 * robot's lock. Robots stay in connectedRobots, so connectRequiredRobots can reconnect them
	 * later.
	 */
	public void disconnectExcessRobots(int wanfaId) {
		// 获取指定玩法ID的所有机器人连接
		List<RobotInfo> allWanfaRobots = new ArrayList<>();
		for (RobotInfo robot : connectedRobots.values()) {
			if (robot.getWanfaId() == wanfaId) {
				allWanfaRobots.add(robot);
			}
		}

		// 计算需要断开连接的机器人数量（应断开所有未使用的机器人）
		int disconnectedCount = 0;
		for (RobotInfo robot : allWanfaRobots) {
			synchronized (robot) {
				// 断开所有未在使用中的机器人的TCP连接
				if (!robot.isUsing() && robot.isConnected()) {
					RobotManagerInterface handler = getGameHandler(robot.getWanfaId());
					if (handler != null) {
						handler.disconnectRobot(robot);
						log.debug("断开未使用机器人 {} TCP连接，玩法ID: {}", robot.getRobotId(), wanfaId);
					}
					// The counter rises even when no handler exists, so the logged total counts
					// candidates, not confirmed disconnects.
					disconnectedCount++;
				}
			}
		}

		if (disconnectedCount > 0) {
			log.debug("玩法 {} 成功断开 {} 个未使用机器人的TCP连接", wanfaId, disconnectedCount);
		}
	}

	/**
	 * Only robots already logged in through connectedRobots are considered. Example: requiredCount
	 * 3 with 1 connected idle robot gives needToConnect 2, and the loop stops after two successful
	 * connects.
	 */
	public void connectRequiredRobots(int wanfaId, int requiredCount) {
		// 获取指定玩法ID的所有机器人
		List<RobotInfo> allWanfaRobots = new ArrayList<>();
		for (RobotInfo robot : connectedRobots.values()) {
			if (robot.getWanfaId() == wanfaId) {
				allWanfaRobots.add(robot);
			}
		}

		// 计算当前已连接且可用的机器人数量
		int availableCount = 0;
		for (RobotInfo robot : allWanfaRobots) {
			if (robot.isConnected() && !robot.isUsing()) {
				availableCount++;
			}
		}
		// 如果当前可用机器人不足，则连接新的机器人
		if (availableCount < requiredCount) {
			int needToConnect = requiredCount - availableCount;
			int connectedCount = 0;
			for (RobotInfo robot : allWanfaRobots) {
				if (connectedCount >= needToConnect) {
					break;
				}

				if (!robot.isConnected() && !robot.isUsing()) {
					RobotManagerInterface handler = getGameHandler(robot.getWanfaId());
					if (handler != null) {
						// 确保只有允许连接的机器人才会被连接
						if (shouldConnectRobot(robot)) {
							synchronized (robot) {
								// 再次检查机器人状态，防止并发问题
								if (!robot.isConnected() && !robot.isUsing()) {
									handler.connectRobot(robot);
									log.debug("连接玩法 {} 的空闲机器人: {}", wanfaId, robot.getRobotId());
									connectedCount++;
								}
							}
						} else {
							log.debug("玩法 {} 当前不允许连接机器人: {}", wanfaId, robot.getRobotId());
						}
					}
				}
			}

			if (connectedCount > 0) {
				log.debug("玩法 {} 新连接了 {} 个机器人以满足需求", wanfaId, connectedCount);
			}
		}
	}

	public RoomWanfaMatcher getWanfaRoomPoller(int groupId, int wanfaId) {
		String key = groupId + ":" + wanfaId;
		// computeIfAbsent gives one poller per "group:wanfa" key even when several threads ask at
		// once.
		return wanfaRoomPollers.computeIfAbsent(key, k -> {
			RoomWanfaMatcher poller = new RoomWanfaMatcher(this, groupId, wanfaId);
			log.info("创建群组 {} 玩法ID {} 的房间轮询器", groupId, wanfaId);
			return poller;
		});
	}

	public void disconnectRobot(RobotInfo robot) {
		int robotId = robot.getRobotId();
		// The group is looked up from the room's Redis hash, so a robot without a room resolves to
		// group 0.
		int groupId = getGroupIdFromRoomId(robot.getRoomId());
		int gameId = robot.getWanfaId();
		String roomId = robot.getRoomId();

		// 调用安全断开方法
		safeDisconnectRobot(robotId, groupId, gameId, roomId);
	}

	/**
	 * The room ID is used directly as the hash key; a missing hash or field, or any exception,
	 * yields 0.
	 */
	private int getGroupIdFromRoomId(String roomId) {
		try (Jedis jedis = Redis.use().getJedis()) {
			String groupIdStr = jedis.hget(roomId, "group");
			if (groupIdStr != null) {
				return Integer.parseInt(groupIdStr);
			}
		} catch (Exception e) {
			log.error("获取房间 {} 的群组ID时发生异常", roomId, e);
		}
		return 0;
	}

	/**
	 * 获取指定玩法ID的已登录机器人，优先返回已连接且空闲的机器人
	 */
	public RobotInfo getWanfaLoggedInRobot(int wanfaId) {
		// 第一步：查找所有符合条件的已连接且空闲的机器人
		List<RobotInfo> availableRobots = new ArrayList<>();
		for (RobotInfo robot : connectedRobots.values()) {
			// isRobotStartStatusOne makes one Redis call per robot that passes the earlier checks.
			if (robot.getWanfaId() == wanfaId && robot.isOnline() && !robot.isUsing() && robot.isConnected()
					&& !isRobotStartStatusOne(robot.getRobotId())) {
				availableRobots.add(robot);
			}
		}

		// 如果有可用的已连接机器人，优先返回
		if (!availableRobots.isEmpty()) {
			// 使用索引进行轮询选择
			int currentIndex = wanfaRobotIndex.getOrDefault(wanfaId, 0);
			if (currentIndex >= availableRobots.size()) {
				currentIndex = 0;
			}
			RobotInfo selectedRobot = availableRobots.get(currentIndex);

			synchronized (selectedRobot) {
				if (!selectedRobot.isUsing()) {
					// The robot is not marked as in use here; the caller has to do that, or a
					// later call may return the same robot.
					selectedRobot.setLastActiveTime(System.currentTimeMillis());
					// 更新索引以便下次选择下一个机器人
					int nextIndex = (currentIndex + 1) % availableRobots.size();
					wanfaRobotIndex.put(wanfaId, nextIndex);
					return selectedRobot;
				}
			}
		}

		// 第二步：在同一玩法ID下查找所有已登录的机器人（包括未连接的）
		List<RobotInfo> allWanfaRobots = new ArrayList<>();
		// This second pass also admits disconnected and busy robots, so it is reached when no
		// connected idle robot exists.
		for (RobotInfo robot : connectedRobots.values()) {
			if (robot.getWanfaId() == wanfaId && robot.isOnline()
					&& !isRobotStartStatusOne(robot.getRobotId())) {
				allWanfaRobots.add(robot);
			}
		}

		if (!allWanfaRobots.isEmpty()) {
			// 使用轮询方式选择机器人
			int currentIndex = wanfaRobotIndex.getOrDefault(wanfaId, 0);
			if (currentIndex >= allWanfaRobots.size()) {
				currentIndex = 0;
			}
			RobotInfo selectedRobot = allWanfaRobots.get(currentIndex);

			// 未连接时先清除使用状态并连接选中的机器人
			if (!selectedRobot.isConnected()) {
				// A disconnected robot has its using flag cleared before it is connected again, so
				// the check below can select it.
				selectedRobot.setUsing(false);
				RobotManagerInterface handler = getGameHandler(selectedRobot.getWanfaId());
				if (handler != null) {
					handler.connectRobot(selectedRobot);
				}
			}

			// 仅在机器人未被使用时选中
			if (!selectedRobot.isUsing()) {
				synchronized (selectedRobot) {
					// 双重检查
					if (!selectedRobot.isUsing()) {
						selectedRobot.setLastActiveTime(System.currentTimeMillis());
						// 更新索引以便下次选择下一个机器人
						int nextIndex = (currentIndex + 1) % allWanfaRobots.size();
						wanfaRobotIndex.put(wanfaId, nextIndex);
						return selectedRobot;
					}
				}
			}
		}

		return null;
	}

	public static RobotManager getRobotManager() {
		return robotManager;
	}

	/**
	 * 减少指定玩法ID的机器人使用计数
	 */
	public void decreaseRobotCount(int wanfaId) {
		// Get and put are separate calls, and the count never goes below zero; a wanfa with no
		// entry is left unchanged.
		Integer currentCount = count.get(wanfaId);
		if (currentCount != null && currentCount > 0) {
			count.put(wanfaId, currentCount - 1);
			log.debug("玩法ID {} 的机器人使用计数减少到: {}", wanfaId, count.get(wanfaId));
		}
	}

	public RobotInfo getConnectedRobot(int robotId) {
		return this.connectedRobots.get(robotId);
	}

	/**
	 * 标记机器人的leftover_robot已恢复
	 */
	public void markLeftoverRobotRecovered(int robotId) {
		// Adding an ID that is already present changes nothing.
		leftoverRobotRecovered.add(robotId);
		log.debug("机器人 {} 的leftover_robot已标记为已恢复", robotId);
	}

	/**
	 * 检查机器人的leftover_robot是否已恢复
	 */
	public boolean isLeftoverRobotRecovered(int robotId) {
		return leftoverRobotRecovered.contains(robotId);
	}

	/**
	 * 从恢复集合中移除机器人ID
	 */
	public void leftoverRobotRemoved(int robotId) {
		leftoverRobotRecovered.remove(robotId);
		log.debug("机器人 {} 从leftover_robot恢复集合中移除", robotId);
	}

	public void safeDisconnectRobot(int robotId, int groupId, int gameId, String roomId) {
		// robotDisconnect is final and assigned a new object in the constructor, so this first
		// branch is the one taken.
		if (robotDisconnect != null) {
			robotDisconnect.disconnectRobot(robotId, groupId, gameId, roomId);
		} else {
			RobotInfo robot = connectedRobots.get(robotId);
			if (robot != null) {
				disconnectRobot(robot);
			}
		}
	}

	public void roomProcessingFinish(String roomId) {
		// A room ID does not say which poller owns it, so the notice goes to every poller.
		for (RoomWanfaMatcher value : wanfaRoomPollers.values()) {
			value.roomProcessingFinish(roomId);
		}
	}

	/**
	 * 释放机器人，标记为未使用状态
	 */
	public void releaseRobot(int robotId) {
		RobotInfo robot = connectedRobots.get(robotId);
		if (robot != null) {
			// Clearing the flag under the robot's lock keeps it consistent with the lock-guarded
			// checks in the selection and connect methods; an unknown ID is ignored.
			synchronized (robot) {
				robot.setUsing(false);
			}
		}
	}

	/**
	 * 检查是否应该连接机器人：未分配群组时总是连接，否则仅当玩法配置中leftover_robot大于0时连接
	 */
	public boolean shouldConnectRobot(RobotInfo robot) {

		// An unassigned robot is connected regardless of any group's play config.
		if (robot.getGroupId() == -1) {
			return true;
		}

		try (Jedis playJedis = Redis.use("group1_db11").getJedis()) {
			// 从玩法配置中获取leftover_robot值
			String playKey = "g{" + robot.getGroupId() + "}:play:" + robot.getWanfaId();
			String leftoverRobotStr = playJedis.hget(playKey, "leftover_robot");

			if (leftoverRobotStr != null) {
				int leftoverRobot = Integer.parseInt(leftoverRobotStr);
				// 如果leftover_robot值大于0，则应该连接机器人
				return leftoverRobot > 0;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * 检查机器人start状态是否为1
	 */
	private boolean isRobotStartStatusOne(int robotId) {
		try (Jedis robotDB = Redis.use("group1_db2").getJedis()) {
			String gRobotKey = "{grobot}:" + robotId;
			String startValue = robotDB.hget(gRobotKey, "start");
			if (startValue != null) {
				// Only the exact string "1" counts; a missing field or a Redis error gives false,
				// which leaves the robot selectable.
				return "1".equals(startValue);
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public Object getRoomLock(String roomId) {
		// Every caller gets the same lock object for a room ID, and this class never removes
		// entries, so one object lasts for the life of the manager.
		return roomLocks.computeIfAbsent(roomId, k -> new Object());
	}
}
