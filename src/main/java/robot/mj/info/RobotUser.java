/*
 * Plain state holder for one robot on the robot server: credentials, game server address, group
 * and room, seat, and the TaurusClient to the game server. Fields are mutable and unsynchronized.
 * isLogin is public and also has a setter, while token, robotPid, userId, status, intoRoomTime and
 * isconnect can be set but not read through this class.
 */
package robot.mj.info;

import taurus.client.TaurusClient;

/**
 * 机器人在机器人服务器上的状态：账号、房间、座位和到游戏服务器的连接
 */
public class RobotUser {

    /**
     * Public, so it can be set either directly or through setIsLogin.
     */
    public boolean isLogin;
    private String robotId;
    private String password;
    private String token;
    private String loginsession;
    /**
     * Host and port are both kept as strings.
     */
    private String gameHost;
    private String gamePort;
    private String robotGroupid;
    private String robotPid;
    /**
     * Same name as the connecId parameter RobotConnectionHandler sends, which is the room number,
     * an underscore and the robot id.
     */
    private String connecId;
    /**
     * An int, unlike the string room id on the manager side.
     */
    private int currentRoomId;
    private int userId;
    private int seat;
    private int status;
    private int intoRoomTime;
    private boolean isconnect;
    /**
     * Null until setClient is called.
     */
    private TaurusClient client;

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getRobotId() {
        return robotId;
    }

    public void setRobotId(String robotId) {
        this.robotId = robotId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getGameHost() {
        return gameHost;
    }

    public void setGameHost(String gameHost) {
        this.gameHost = gameHost;
    }

    public String getGamePort() {
        return gamePort;
    }

    public void setGamePort(String gamePort) {
        this.gamePort = gamePort;
    }

    public String getRobotGroupid() {
        return robotGroupid;
    }

    public void setRobotGroupid(String robotGroupid) {
        this.robotGroupid = robotGroupid;
    }

    public void setRobotPid(String robotPid) {
        this.robotPid = robotPid;
    }

    public String getConnecId() {
        return connecId;
    }

    public void setConnecId(String connecId) {
        this.connecId = connecId;
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }

    public void setCurrentRoomId(int currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIntoRoomTime(int intoRoomTime) {
        this.intoRoomTime = intoRoomTime;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }

    public TaurusClient getClient() {
        return client;
    }

    public void setClient(TaurusClient client) {
        this.client = client;
    }
}
