// Stand-in for the Taurus client's message: a command with its params.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {

    public String command;
    public ITObject param;

    public Message(String command, ITObject param) {
        this.command = command;
        this.param = param;
    }

    @Override
    public String toString() {
        return command + " " + param;
    }
}
