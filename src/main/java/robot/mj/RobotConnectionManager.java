/*
 * Manages the game-server connections of mahjong robots, keyed by a connection id made of the room
 * id, an underscore and the robot id. connectGame or connectToGameServer opens a TaurusClient and
 * attaches listeners through setupEventListeners. Each incoming message then goes to
 * handleProtocol, which passes card commands to a per-connection HuNanChangShaHandler held in a
 * static map and saves that handler to Redis after most of them. Room-lifecycle commands mark the
 * robot idle in Redis and end the connection through disconnectFromGameServer, which drops the
 * robot's entry from EXGameController.robotRoomMapping, its Redis snapshot and its handler. login
 * authenticates a robot and, when the account still has a room, connects and rejoins it.
 */
package robot.mj;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

import robot.handler.HuNanChangShaHandler;
import robot.mj.info.RobotUser;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.client.business.AccountBusiness;

public class RobotConnectionManager {
    
    /**
     * Created in the constructor and used only by login, to rejoin the room that the account still
     * holds.
     */
    private final EXGameController exGameController;
    /**
     * Used only by connectToGameServer; connectGame builds its address from the robot's own host
     * and port instead.
     */
    private final String host = Config.GAME_SERVER_HOST;
    /**
     * Parsed once, when the manager is constructed, so a non-numeric port in Config fails at
     * construction rather than at connect time.
     */
    private final int port = Integer.parseInt(Config.GAME_SERVER_PORT);

        
    // 添加HuNanChangShaHandler实例的Map，按连接ID存储
    private static final Map<String, HuNanChangShaHandler> huNanChangShaInstances = new ConcurrentHashMap<>();
    
    public RobotConnectionManager() {
        this.exGameController = new EXGameController();
    }
    
    /**
     * 获取或创建HuNanChangShaHandler实例
     */
    private HuNanChangShaHandler getHuNanChangShaInstance(String connecId) {
        // A cached handler is returned first, so Redis is read only the first time an id is seen,
        // or again after disconnectFromGameServer has removed the handler from the map.
        HuNanChangShaHandler existingInstance = huNanChangShaInstances.get(connecId);
        if (existingInstance != null) {
            return existingInstance;
        }
        
        // 创建新实例
        HuNanChangShaHandler newInstance = new HuNanChangShaHandler();
        
        // 尝试从Redis恢复数据
        boolean restored = newInstance.restoreFromRedis(connecId);
        // The result of restoreFromRedis only chooses the log line; the new instance is cached and
        // returned whether or not anything was restored.
        if (restored) {
            System.out.println("从Redis恢复HuNanHongZhong实例: " + connecId);
        } else {
            System.out.println("创建新的HuNanHongZhong实例: " + connecId);
        }
        
        // 存储新实例
        huNanChangShaInstances.put(connecId, newInstance);
        System.out.println("当前HuNanHongZhong实例总数: " + huNanChangShaInstances.size());
        return newInstance;
    }
    

    
    /**
     * 设置session和token
     */
    public void setSessionAndToken(String session, String token, String connecId) {
        // The call is made for its side effect: it ensures a handler exists for connecId,
        // restoring it from Redis when a snapshot is present.
        getHuNanChangShaInstance(connecId);

        // session and token are static on HuNanChangShaHandler, so the last call sets them for every
        // instance, whatever connecId was passed.
        HuNanChangShaHandler.session = session;
        HuNanChangShaHandler.token = token;
    }
    
    /**
     * 连接到游戏服务器
     */
    public TaurusClient connectToGameServer(String connecId) {
        // Any exception thrown while building or connecting the client is swallowed and reported
        // as null, so callers must check the result.
        try {
            TaurusClient client = new TaurusClient(
                host + ":" + port,
                "game",
                TaurusClient.ConnectionProtocol.Tcp
            );
            

            // 设置事件监听器
            setupEventListeners(client, connecId);
            
            // Listeners are registered before connect here, whereas connectGame registers them
            // after connecting.
            client.connect();

            return client;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 断开与游戏服务器的连接
     */
    public void disconnectFromGameServer(String connecId) {
        System.out.println("开始主动断开连接: {" + connecId + "}");
        
        // 先从映射中获取RobotUser，然后立即删除映射，防止并发访问
        RobotUser robotUser = EXGameController.robotRoomMapping.remove(connecId);
        // The Redis snapshot and the cached handler are removed for the id even when no RobotUser
        // was mapped. A repeated call therefore still clears these leftovers but skips the client
        // shutdown below.
        if (connecId != null) {
            HuNanChangShaHandler.removeFromRedis(connecId);

            // 清空手牌和出牌集合数据
            HuNanChangShaHandler instance = huNanChangShaInstances.get(connecId);
            // The hand list and the discard list are emptied before the handler is dropped from
            // the map, and after its Redis snapshot was deleted, so this method writes nothing
            // back.
            if (instance != null) {
                instance.getChangShaCardInhand().clear();
                instance.getChuGuoCardInhand().clear();
                System.out.println("清空HuNanHongZhong集合数据: " + connecId);
            }
            
            huNanChangShaInstances.remove(connecId);
        }
        
        // 如果RobotUser不存在，说明已经被其他线程处理过了
        if (robotUser != null) {
            TaurusClient client = robotUser.getClient();
            if (client != null) {
                // killConnection is called only while the client reports itself connected. An
                // exception here is logged and not rethrown, so teardown completes without
                // throwing to the caller.
                try {
                    // 先检查连接状态，避免重复断开
                    if (client.isConnected()) {
                        // 关闭连接
                        client.killConnection();
                    }
                    System.out.println("客户端主动断开连接完成: {" + connecId + "}");
                } catch (Exception e) {
                    System.out.println("断开客户端连接时发生异常: " + connecId + ", 错误: " + e.getMessage());
                }
            } else {
                System.out.println("客户端连接不存在: {" + connecId + "}");
            }
        }
    }
    
    /**
     * 设置事件监听器
     */
    public void setupEventListeners(final TaurusClient client, final String connecId) {
        IEventListener messageListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // The event carries the Message under the key msg. The listener dispatches on
                // command only; param is left for handleProtocol to read from the message.
                Message message = (Message) event.getParameter("msg");
                ITObject param = message.param;
                String command = message.command;

                System.out.println("csmj OnEvent msg： " + command);
                
                // Messages with an empty command are logged and dropped without reaching
                // handleProtocol.
                if (StringUtil.isNotEmpty(command)) {
                    handleProtocol(command, message, client, connecId);
                }
            }
        };

        IEventListener connectListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
            }
        };

        // Both listeners capture the connecId fixed at registration, so every message on this
        // client is routed to the handler and mapping entry for that id.
        client.addEventListener("onevent", messageListener);
        client.addEventListener("connect", connectListener);
    }
    
    /**
     * Restores the robot's seat and cards from a reconnect response and, when the robot holds the
     * turn, plays a card. connecId is rebuilt from the current room and robot id, which is the
     * same key that connectGame uses. If the client is no longer connected, the response is
     * ignored and only reconnect is called.
     */
    public void reconnectToGameServer(final MessageResponse response, final RobotUser robotUser, TaurusClient client) {
        String connecId = robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId();
        
        if (client.isConnected()) {
            ITObject tableInfo = response.messageData.param.getTObject("tableInfo");
            ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
            
            if (tableInfo != null) {
                ITArray playerData = tableInfo.getTArray("playerData");
                // Finds the robot's own entry by comparing aid with the robot id and stores that
                // entry's seat; the seat stays unchanged when no entry matches.
                for (int i = 0; i < playerData.size(); i++) {
                    ITObject tms = playerData.getTObject(i);
                    Integer tmuserid = tms.getInt("aid");
                    if (tmuserid == Integer.parseInt(robotUser.getRobotId())) {
                        Integer seat = tms.getInt("seat");
                        robotUser.setSeat(seat);
                    }
                }
                System.out.println("playerData:" + playerData);
                System.out.println("obj:" + tableInfo);
                System.out.println("reloadInfo:" + reloadInfo);
                if (reloadInfo != null) {
                    // Cards are restored only when the server's current outcard seat equals the
                    // robot's seat; otherwise the seat update is the only change.
                    int curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                    if (curren_outcard_seat == robotUser.getSeat()) {
                        ITArray hand_card = reloadInfo.getTArray("hand_card");
                        ITArray info_list = reloadInfo.getTArray("info_list");
                        
                        // 转换为List<Integer>
                        List<Integer> hcard = new ArrayList<>();
                        // A missing hand_card array leaves hcard empty, which leads to the warning
                        // branch further down.
                        if (hand_card != null) {
                            for (int i = 0; i < hand_card.size(); i++) {
                                hcard.add(hand_card.getInt(i));
                            }
                        }
                        
                        // Starts as an empty array so the size check below also works when
                        // info_list is missing or has no entry for this robot; when several
                        // entries match, the last one wins.
                        ITArray outcardList = new TArray();
      
                        if (info_list != null) {
                            for (int i = 0; i < info_list.size(); i++) {
                                ITObject tms = info_list.getTObject(i);
                                Integer playerid = tms.getInt("playerid");
                                if (playerid == Integer.parseInt(robotUser.getRobotId())) {
                                    outcardList = tms.getTArray("outcard_list");
                                }
                            }
                        }

                           System.out.println("hcard>0"+hcard);
                        if (hcard.size() > 0) {
                            // 获取对应的HuNanChangShaHandler实例
                            HuNanChangShaHandler currentInstance = getHuNanChangShaInstance(connecId);
                            List<Integer> currentHand = currentInstance.getChangShaCardInhand();
                            
                            // 检查是否需要同步手牌数据
                            boolean needSync = true;
                            // Local state wins when it is non-empty and holds at least as many
                            // cards as the server sent. For example, 14 local cards against 13
                            // from the server keeps the local 14, while an empty local hand, or 12
                            // local cards against 13, takes the server list.
                            if (!currentHand.isEmpty() && hcard.size() <= currentHand.size()) {
                                // 如果当前手牌数量合理，优先使用Redis恢复的数据
                                needSync = false;
                                System.out.println("断线重连：使用Redis恢复的手牌数据，数量:" + currentHand.size());
                            }
                            
                            if (needSync) {
                                // 更新手牌数据
                                currentInstance.updateHandCard(hcard);
                                System.out.println("断线重连：同步手牌数据，服务器手牌:" + hcard);
                            }

                                           
                                                       
                            // Discards are considered only when the robot's outcard_list is
                            // non-empty, and they use the same keep-local-if-not-smaller rule as
                            // the hand.
                            if (outcardList.size() > 0) {
                                List<Integer> outcards = new ArrayList<>();
                                for (int i = 0; i < outcardList.size(); i++) {
                                    outcards.add(outcardList.getInt(i));
                                }
                                
                                // 检查出牌数据是否需要同步
                                List<Integer> currentOutCards = currentInstance.getChuGuoCardInhand();
                                boolean needSyncOut = true;
                                if (!currentOutCards.isEmpty() && outcards.size() <= currentOutCards.size()) {
                                    // 如果当前出牌数量合理，优先使用Redis恢复的数据
                                    needSyncOut = false;
                                    System.out.println("断线重连：使用Redis恢复的出牌数据，数量:" + currentOutCards.size());
                                }
                                
                                if (needSyncOut) {
                                    // 更新出牌数据
                                    currentInstance.updateOutCard(outcards);
                                    System.out.println("断线重连：同步出牌数据，服务器出牌:" + outcards);
                                }
                            }
                            
                            // 延迟出牌
                            sleepTime(2000);
                            // Runs on the calling thread after a fixed two-second pause and passes
                            // an empty map for each of the five map arguments. Unlike the 813
                            // path, the handler is not saved to Redis afterwards.
                            currentInstance.outCard(client, Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
                        } else {
                            System.err.println("警告：重连时未获取到手牌数据");
                        }
                    }
                }
            }
        } else {
            // 连接已断开，尝试重连
            reconnect(robotUser);
        }
    }
    
    /**
     * Dispatches one server command for a connection. Card commands change the connection's
     * handler and then persist it, while room commands run a delayed check or tear the connection
     * down. Any exception is wrapped in RuntimeException and thrown back to the listener.
     */
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        int robotId = Integer.parseInt(robotUser.getRobotId());
        
        ITObject param = message.param;
        
        // 获取对应的HuNanChangShaHandler实例
        HuNanChangShaHandler huNanChangSha = getHuNanChangShaInstance(connecId);
        
        // Both Jedis connections are opened before dispatch and closed in the finally block,
        // whichever branch runs.
        Jedis jedis0 = Redis.use().getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        
        try {
            // 处理拿牌协议
            if ("812".equalsIgnoreCase(command)) {
                huNanChangSha.drawCard(command, message);
          
            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            // The instance is read back from the map rather than reusing huNanChangSha, so the
            // object saved is whatever is cached for connecId at this moment.
            currentInstance.saveToRedis(connecId);
        }
        // 处理首推包
        else if ("811".equalsIgnoreCase(command)) {
            huNanChangSha.cardInHead(command, message, client);
            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            
            currentInstance.saveToRedis(connecId);
        }
        // 添加819手牌变化协议处理
        else if ("819".equalsIgnoreCase(command)) {
            huNanChangSha.getCard(command, message);
          
            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            currentInstance.saveToRedis(connecId);
        }
        // 处理出牌
        else if ("813".equalsIgnoreCase(command)) {
            // 813 ignores the message contents and passes the handler only the client and five
            // empty maps.
            huNanChangSha.outCard(client, Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
            
            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            currentInstance.saveToRedis(connecId);
        }
        // 结算，清除牌桌记录
        else if ("817".equalsIgnoreCase(command)) {

            // Settlement empties the hand list and the discard list but, unlike the other card
            // commands, does not call saveToRedis afterwards.
            huNanChangSha.getChangShaCardInhand().clear();
            huNanChangSha.getChuGuoCardInhand().clear();
            System.out.println("红中结算");
            Integer type = param.getInt("type");
           
            // Types 1 and 2 also mark the robot idle in Redis; any other type only clears the
            // cards. 1003 is sent with the client's session in every case.
            if (type == 1 || type == 2) {
                updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
            }
            
            // 发送1003协议
            ITObject params = TObject.newInstance();
            params.putString("session", client.getSession());
            
            // The reply to 1003 is received and ignored.
            client.send("1003", params, new ICallback<MessageResponse>() {
                @Override
                public void action(MessageResponse messageResponse) {

                }
            });
        }
        // 自己的摸牌/吃/碰倒了数据
        else if ("814".equalsIgnoreCase(command)) {

            huNanChangSha.actionCard(param, client);

            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            currentInstance.saveToRedis(connecId);
        }
        // 出牌至某个玩家，该玩家执行类型动作
        else if ("820".equalsIgnoreCase(command)) {
            huNanChangSha.changePlayer(command, message);
            

            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            currentInstance.saveToRedis(connecId);
        }
        // 自己吃碰之后的包，处理删除打出去的牌
        else if ("815".equalsIgnoreCase(command)) {
            huNanChangSha.shanchuchuguopai(param);
            
            // 确保保存当前正在使用的实例
            HuNanChangShaHandler currentInstance = huNanChangShaInstances.get(connecId);
            currentInstance.saveToRedis(connecId);
        }
        // 房间中只剩机器人自己时，发送1005退出房间，标记为空闲并断开连接
        else if ("2001".equalsIgnoreCase(command)) {

            // 创建异步任务，避免阻塞连接回调
            CompletableFuture.runAsync(()->{
                // 等待6秒
                sleepTime(6000);
            
                // 检查玩家是否在 Redis 房间数据中
                String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                // This block runs in a CompletableFuture on the common pool after a six-second
                // pause, so the network callback returns at once. It reads the room's players
                // field through its own Jedis connection, which try-with-resources closes.
                String playersStr;
                try (Jedis jedis = Redis.use().getJedis()) {
                    playersStr = jedis.hget("room:" + roomKey, "players");
                }

                // An absent field or an empty list leaves nothing to check, so the task ends
                // without sending anything.
                if (playersStr == null || playersStr.equals("[]")) {
                    return;
                }

                // Strips the surrounding brackets and splits on commas. For example, "[7,9]" gives
                // two ids and no exit, while "[7]" gives the single id 7, which is then compared
                // with this robot's id.
                String players = playersStr.substring(1, playersStr.length() - 1);
                String[] playerIds = players.split(",");
            
                // 检查房间中的玩家数量是否满足条件
                if (playerIds.length == 1)
                {
                    // 检查剩下的玩家是否是机器人自己
                    int playerId = Integer.parseInt(playerIds[0].trim());
                    // The robot exits only when it is the sole player left. The callback for the
                    // 1005 reply clears the room info, marks the robot idle and disconnects, in
                    // that order.
                    if (playerId == robotId) {
                        // 给自己发1005请求，退出自己的房间
                        ITObject params = TObject.newInstance();
                        client.send("1005", params, response -> 
                        {
                            // 清除房间缓存
                            EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                            // 更新机器人状态
                            updateLeftoverRobot(robotId);
                            // 断开机器人的连接
                            disconnectFromGameServer(connecId);
    
                            System.out.println("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                        });
                       
                        
                    }
                }

            });

            // Logged at once, before the delayed check has run.
            System.out.println("玩家{" + robotUser.getCurrentRoomId() + "}加入房间:" + param);
        }
        // 玩家或者机器人退出房间，房间中只剩机器人自己时同样退出
        else if ("2002".equalsIgnoreCase(command)) 
        {
            
            // 创建异步任务，避免阻塞连接回调
            CompletableFuture.runAsync(()->{
                // 等待6秒
                sleepTime(6000);
            
                // 检查玩家是否在 Redis 房间数据中
                String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                String playersStr;
                try (Jedis jedis = Redis.use().getJedis()) {
                    playersStr = jedis.hget("room:" + roomKey, "players");
                }

                if (playersStr == null || playersStr.equals("[]")) {
                    return;
                }

                // Same six-second check as 2001: a single remaining id equal to this robot
                // triggers 1005 and the same teardown sequence.
                String players = playersStr.substring(1, playersStr.length() - 1);
                String[] playerIds = players.split(",");
            
                // 检查房间中的玩家数量是否满足条件
                if (playerIds.length == 1)
                {
                    // 检查剩下的玩家是否是机器人自己
                    int playerId = Integer.parseInt(playerIds[0].trim());
                    if (playerId == robotId) {
                        // 给自己发1005请求，退出自己的房间
                        ITObject params = TObject.newInstance();
                        client.send("1005", params, response -> 
                        {
                            // 清除房间缓存
                            EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                            // 更新机器人状态
                            updateLeftoverRobot(robotId);
                            // 断开机器人的连接
                            disconnectFromGameServer(connecId);
    
                            System.out.println("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                        });
                       
                        
                    }

                }
           
            });

        }
        // 解散房间
        else if ("2005".equalsIgnoreCase(command)) 
        {
            // Dissolving the room tears the connection down at once, with no delay and no check of
            // the Redis room data.
            EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
            // 更新机器人状态
            updateLeftoverRobot(robotId);
            // 断开机器人的连接
            disconnectFromGameServer(connecId);
            System.out.println("2005玩家发送解散房间协议，robotId: {" + robotId + "}");
           

        }
        else if ("2008".equalsIgnoreCase(command)) 
        {
            
            // 更新机器人状态
            updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
            // 断开机器人的连接
            disconnectFromGameServer(connecId);
           
        }
        else if ("2009".equalsIgnoreCase(command)) 
        {
            
            // 创建异步任务，避免阻塞连接回调
            CompletableFuture.runAsync(()->
            {
                // Here the id compared is the aid carried in the message rather than this robot's
                // id, and it is read before the delay.
                Integer paramRobotId = param.getInt("aid");
                // 等待6秒
                sleepTime(6000);
                if(robotUser != null){
                    try (Jedis jedis = Redis.use().getJedis()) {
                        // 检查玩家是否在 Redis 房间数据中
                        String roomKey = "room:" + robotUser.getCurrentRoomId();
                        String playersStr = jedis.hget( roomKey, "players");
        
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }
                       
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                    
                        // 检查房间中的玩家数量是否满足条件
                        if (playerIds.length == 1)
                        {
                            // 检查剩下的玩家是否是该机器人
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            // A sole remaining player equal to that aid triggers the exit. In this
                            // branch the callback disconnects before marking the robot idle, the
                            // reverse of the order used in 2001 and 2002.
                            if (playerId == paramRobotId) {
                                // 给自己发1005请求，退出自己的房间
                                ITObject params = TObject.newInstance();
                                client.send("1005", params, response -> 
                                {
                                     // 清除房间缓存
                                     EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));
                                     // 断开机器人的连接
                                     disconnectFromGameServer(connecId);
                                     // 更新机器人状态
                                     updateLeftoverRobot(paramRobotId);
                                    
                                    System.out.println("2009发送退出房间协议1005，robotId: {" + paramRobotId + "}");
                                    
                                });

                            }
                        }
                    }
                    
                }
                   
             });
        }
        }
         catch (Exception e) {
            // Checked and unchecked exceptions are wrapped alike, so the listener's caller always
            // receives a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // 释放 Jedis 连接
            jedis0.close();
            jedis2.close();
        }
    }



    /**
     * 更新机器人状态为空闲状态
     * @param robotId 机器人ID
     */
    private void updateLeftoverRobot( int robotId) {
        // Writes to the group1_db2 database, and the finally block closes the connection even when
        // a write fails. Afterwards the gallrobot field and the start field for this robot both
        // hold "0".
        Jedis jedis2 = Redis.use("group1_db2").getJedis();

        try {
            // 更新 Redis 中的状态为 0
            jedis2.hset("gallrobot",String.valueOf(robotId), "0"); // 设置状态为 0
            // 设置start为0 代表未启动
            jedis2.hset("{grobot}:"+robotId,"start", "0");
        
            System.out.println("机器人 {" + robotId + "} 退出房间，修改gallrobot为0");
        } finally {
            // 释放连接
            jedis2.close();
        }
    }
    
    
    
    
    /**
     * Tries fastLogin first and falls back to id and password only when fastLogin returns null. A
     * failure in either call is rethrown unchecked on the caller's thread, and everything after
     * that runs asynchronously.
     */
    public void login(RobotUser robotUser)
    {
        
        System.out.println("login:"+robotUser.getRobotId());
        ITObject object = null;
                AccountBusiness accountBusiness = new AccountBusiness();
                try {
                    object = accountBusiness.fastLogin(Integer.parseInt(robotUser.getRobotId()));
                    System.out.println("object:"+object);
                    if (object == null) 
                    {
                        object = accountBusiness.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()), robotUser.getPassword());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

        ITObject finalObject = object;
        CompletableFuture.runAsync(() -> {
            // No result, or a result without an account object, ends the task and leaves isLogin
            // unchanged.
            if (finalObject == null || finalObject.getTObject("account") == null){
                return;
            }
            
            robotUser.setToken(finalObject.getString("token"));
         
            // The session key is built from the robot id rather than read from the login response.
            robotUser.setLoginsession("{user}:" + robotUser.getRobotId());
            
            if (robotUser.getLoginsession() != null) { robotUser.setIsLogin(true); }
            
            // 机器人还有当前房间时，连接游戏并重新加入
            if (finalObject.getTObject("account").get("roomid") != null)
            {
                
                // The room id is stored before connectGame because connectGame builds its mapping
                // key and listener key from getCurrentRoomId. connecId is set after connecting,
                // and webGroupJoinRoom runs last.
                String roomid = finalObject.getTObject("account").get("roomid").toString();
                robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                connectGame(robotUser);
                robotUser.setConnecId(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                System.err.println("重启获取的机器人还有当前房间，准备加入: "+robotUser.getConnecId());
                exGameController.webGroupJoinRoom(robotUser);
            }

        });

    }


    /**
     * Does nothing unless isLogin is set. It creates a client when none exists or replaces one
     * that has dropped; a client that is still connected is kept, and only isconnect is refreshed.
     */
    public void connectGame(RobotUser robotUser) {
        if (robotUser.isLogin) {
            if (robotUser.getClient() == null) {
                TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "game",
                        TaurusClient.ConnectionProtocol.Tcp);
                client.setSession(robotUser.getLoginsession());

                // Listeners are added after connect here, using the current room id and robot id
                // as the connection key.
                client.connect();
                // 添加消息监听器
                setupEventListeners(client,robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                // isconnect records the state right after connect. The robot appears in
                // robotRoomMapping, where handleProtocol and getGameClient look it up, only after
                // the one-second pause.
                robotUser.setIsconnect(client.isConnected());
                try {
                    Thread.sleep(1000 );
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                robotUser.setClient(client);
                EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);
            } else {
                
                System.out.println("reconnect");
                System.out.println("client.isConnected()"+robotUser.getClient().isConnected());
                if (robotUser.getClient().isConnected()) {
                    robotUser.setIsconnect(true);
                } else {
                    System.out.println("reconnect"+robotUser.getClient().getGameID()); 
                    // A dropped client is replaced by a fresh client with a new listener
                    // registration instead of being reconnected.
                    TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "game",
                        TaurusClient.ConnectionProtocol.Tcp);
                    client.setSession(robotUser.getLoginsession());
                    client.connect();
                    // 添加消息监听器
                    setupEventListeners(client,robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                    robotUser.setIsconnect(client.isConnected());
                    try {
                        Thread.sleep(1000 );
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    robotUser.setClient(client);
                    EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);
                }
            }
        }
    }

    public void reconnect(RobotUser robotUser) {
      
        TaurusClient client = robotUser.getClient();
        // Reconnects the stored client in place. Nothing happens when no client is stored or when
        // it still reports itself connected.
        if (client != null && !client.isConnected()) {
            client.connect();
            robotUser.setIsconnect(client.isConnected());
        }
    }
    

        /**
     * 获取当前游戏中的客户端
     * @param connecId 连接ID
     * @return 客户端实例，如果不存在则返回null
     */
    public TaurusClient getGameClient(String connecId) {

        // Reads the mapping twice and returns null when the id is not mapped or when the robot has
        // no client.
        return EXGameController.robotRoomMapping.get(connecId) != null ? EXGameController.robotRoomMapping.get(connecId).getClient() : null;
    }
    /**
     * 获取当前时间戳（秒）
     * @return 当前时间戳
     */
    public int getTime() {
        // Keeps the first 10 digits of the millisecond count, which equals dividing by 1000 while
        // that count has 13 digits.
        return Integer.parseInt((System.currentTimeMillis() + "").substring(0, 10));
    }


    public static void sleepTime(int time){
        try {
            // An interruption is printed and swallowed, so the caller carries on as if the full
            // time had passed, and the thread's interrupt flag stays cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
