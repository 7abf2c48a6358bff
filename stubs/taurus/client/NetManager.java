// Stand-in for the Taurus client's event pump: answers and pushed events of every TaurusClient are
// queued here and run on the thread that calls processEvents().
package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetManager {

    private static final Logger log = LoggerFactory.getLogger(NetManager.class);
    private static final Queue<Runnable> events = new ConcurrentLinkedQueue<>();

    static void post(Runnable event) {
        events.add(event);
    }

    public static void processEvents() {
        Runnable event;
        while ((event = events.poll()) != null) {
            try {
                event.run();
            } catch (Exception e) {
                log.error("event failed", e);
            }
        }
    }
}
