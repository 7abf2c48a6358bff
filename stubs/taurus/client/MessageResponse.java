// Stand-in for the Taurus client's response: the answered message and the server's code (0 success).
package taurus.client;

public class MessageResponse {

    public Message messageData;
    public int returnCode;

    public MessageResponse(Message messageData, int returnCode) {
        this.messageData = messageData;
        this.returnCode = returnCode;
    }

    @Override
    public String toString() {
        return "code=" + returnCode + " " + messageData;
    }
}
