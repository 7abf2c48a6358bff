// Stand-in for the Taurus client's connection codes, sent with the "connect" event.
package taurus.client;

public enum SocketCode {
    Connect,
    Disconnect,
    ConnectFailed
}
