// Stand-in for the Taurus client: one TCP connection that sends requests as one JSON object a line
// ({"cmd", "gid", "param"}) and reads answers ({"gid", "code", "param"}) and pushed events
// ({"cmd", "param"}); callbacks and listeners run in NetManager.processEvents().
package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {

    public enum ConnectionProtocol {
        Tcp
    }

    private final String host;
    private final int port;
    private final String gameId;
    private final Map<Integer, ICallback<MessageResponse>> callbacks = new ConcurrentHashMap<>();
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final AtomicInteger nextGid = new AtomicInteger();
    private volatile Socket socket;
    private volatile boolean connected;
    private String session;

    public TaurusClient(String address, String gameId, ConnectionProtocol protocol) {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        this.gameId = gameId;
    }

    /**
     * Throws when the server can't be reached.
     */
    public void connect() {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 3000);
            socket = s;
            connected = true;
            Thread reader = new Thread(() -> read(s), "TaurusClient-" + host + ":" + port);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            connected = false;
            throw new IllegalStateException("connect to " + host + ":" + port + " failed", e);
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ITObject packet = TObject.newFromJsonData(line);
                Message message = new Message(packet.getString("cmd"), packet.getTObject("param"));
                Integer gid = packet.getInt("gid");
                if (gid == null) {
                    fire("onevent", message);
                } else {
                    ICallback<MessageResponse> callback = callbacks.remove(gid);
                    if (callback != null) {
                        MessageResponse response = new MessageResponse(message, packet.getInt("code"));
                        NetManager.post(() -> callback.action(response));
                    }
                }
            }
        } catch (IOException e) {
            // 连接已断开
        }
        // 已重新连接时，旧连接的结束不影响新连接
        if (socket == s) {
            connected = false;
        }
    }

    private void fire(String type, Message message) {
        Event event = new Event();
        event.setParameter("msg", message);
        for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
            NetManager.post(() -> listener.handleEvent(event));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * On a connection that is not open, the callback gets code -1.
     */
    public void send(String command, ITObject params, ICallback<MessageResponse> callback) {
        int gid = nextGid.incrementAndGet();
        Message message = new Message(command, params);
        if (callback != null) {
            callbacks.put(gid, callback);
        }
        ITObject packet = TObject.newInstance();
        packet.putString("cmd", command);
        packet.putInt("gid", gid);
        packet.putTObject("param", params);
        try {
            synchronized (this) {
                if (!connected) {
                    throw new IOException("not connected");
                }
                OutputStream out = socket.getOutputStream();
                out.write((packet.toJson() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            ICallback<MessageResponse> failed = callbacks.remove(gid);
            if (failed != null) {
                NetManager.post(() -> failed.action(new MessageResponse(message, -1)));
            }
        }
    }

    public void killConnection() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // 已关闭
        }
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public String getGameID() {
        return gameId;
    }
}
