// Stand-in for the Taurus framework's session: one client connection of the server host, over
// which answers and events go out as one JSON object a line.
package com.taurus.permanent.data;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Session {

    private final Socket socket;

    public Session(Socket socket) {
        this.socket = socket;
    }

    public void sendResponse(int gid, int code, ITObject params) {
        ITObject packet = TObject.newInstance();
        packet.putInt("gid", gid);
        packet.putInt("code", code);
        packet.putTObject("param", params);
        write(packet);
    }

    public void sendEvent(String command, ITObject params) {
        ITObject packet = TObject.newInstance();
        packet.putString("cmd", command);
        packet.putTObject("param", params);
        write(packet);
    }

    private synchronized void write(ITObject packet) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((packet.toJson() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // 连接已断开
        }
    }

    @Override
    public String toString() {
        return "Session" + socket.getRemoteSocketAddress();
    }
}
