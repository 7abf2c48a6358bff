// Stand-in for the Taurus server's network layer: listens on a loopback port and reads one JSON
// request a line ({"cmd", "gid", "param"}); each request is handed to the handler on a pool thread.
package com.taurus.permanent;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TPServer {

    public interface RequestHandler {
        void handle(Session session, String command, ITObject params, int gid);
    }

    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Thread acceptor;

    public TPServer(int port, RequestHandler handler) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // accept waits at most 200 ms at a time, so close() stops the listening at once
        serverSocket.setSoTimeout(200);
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> read(socket, handler));
                } catch (IOException e) {
                    // 等待超时或服务器已关闭
                }
            }
        }, "TPServer-" + port);
        acceptor.start();
    }

    private void read(Socket socket, RequestHandler handler) {
        Session session = new Session(socket);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ITObject packet = TObject.newFromJsonData(line);
                ITObject params = packet.getTObject("param");
                workers.execute(() -> handler.handle(session, packet.getString("cmd"),
                        params == null ? TObject.newInstance() : params, packet.getInt("gid")));
            }
        } catch (IOException e) {
            // 连接已断开
        }
    }

    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        acceptor.join();
    }
}
