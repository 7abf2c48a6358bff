/*
 * Holds the string constants the controller uses: action keys for the manager-facing endpoints,
 * the numeric message codes sent to the game server, and the default profile values for a robot
 * that has no mapped entry.
 */
package robot.mj;

public class Config {
    public static final String CREATE_ROOM_ROBOT = "create_room_for_robot";//创建房间redis
    public static final String INIT_CONNECTION = "init_connection";//权限验证

    /**
     * Codes 2002 and 2003 come from the manager and are passed on to the game server as 1002 and
     * 1003.
     */
    public static final String JOIN_ROOM = "2002";//cs加入房间
    public static final String GAME_READY = "2003";//cs 玩家准备

    public static final String GAME_READY_CS = "1003";//游戏玩家准备成功
    public static final String JOIN_ROOM_CS = "1002";//游戏加入房间

    public static final String WEB_GROUP_JOIN_ROOM = "225";
    public static final String WEB_GROUP_ACTIVE_RECONNECT = "226";//断线重连
    public static final String GAME_SERVER_HOST = "127.0.0.1";  // 游戏服务器地址
    public static final String GAME_SERVER_PORT = "6421";  // 游戏服务器端口
    public static final String DEFAULT_PASSWORD = "123456";//游戏默认密码
    public static final String DEFAULT_PID = "22";//游戏默认PID
    public static final String DEFAULT_GROUP_ID = "330800";//游戏默认群ID
}
