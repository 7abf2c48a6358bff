/*
 * Drives HuNanChangShaHandler directly, with no network. dealt loads a hand through cardInHead
 * with an 811 message, then outCard or actionCard is called, and RecordingClient captures what the
 * handler sends. Each test asserts that exactly one message goes out. They check which card is
 * discarded on a turn and which tip id is answered when a win, kong, pong or chow tip is offered.
 */
package robot.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ICallback;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

class HuNanChangShaHandlerTest {

    /** 不连网，只记下发出的消息。 */
    private static class RecordingClient extends TaurusClient {
        final List<Message> sent = new ArrayList<>();

        RecordingClient() {
            super("127.0.0.1:1", "test", ConnectionProtocol.Tcp);
        }

        @Override
        public void send(String cmd, ITObject params, ICallback<MessageResponse> callback) {
            sent.add(new Message(cmd, params));
        }
    }

    private static ITArray array(int... cards) {
        ITArray array = new TArray();
        for (int card : cards) {
            array.addInt(card);
        }
        return array;
    }

    /**
     * The 811 message carries the cards as card_list and sets the handler's hand before outCard or
     * actionCard is tried. The client passed here is thrown away, so anything the handler sends on
     * dealing is not checked.
     */
    private static HuNanChangShaHandler dealt(int... cards) {
        HuNanChangShaHandler handler = new HuNanChangShaHandler();
        ITObject param = new TObject();
        param.putTArray("card_list", array(cards));
        handler.cardInHead("811", new Message("811", param), new RecordingClient());
        return handler;
    }

    /** 对 tip_list 只有一个提示时 actionCard 回复的 id。 */
    private static int answer(HuNanChangShaHandler handler, int type, int weight, int card, int... opcard) {
        ITObject tip = new TObject();
        tip.putInt("id", 7);
        tip.putInt("type", type);
        tip.putInt("weight", weight);
        tip.putInt("card", card);
        tip.putTArray("opcard", array(opcard));
        ITArray tips = new TArray();
        tips.addTObject(tip);
        ITObject param = new TObject();
        param.putTArray("tip_list", tips);
        RecordingClient client = new RecordingClient();
        handler.actionCard(param, client);
        assertEquals(1, client.sent.size());
        assertEquals("612", client.sent.get(0).command);
        return client.sent.get(0).param.getInt("id");
    }

    @Test
    void turnDiscardsTheIsolatedCardAndKeepsTheWait() {
        // Three runs, the 202 pair and the 303/304 partial run leave 109 unconnected. Throwing it
        // keeps the 302/305 wait; the sent card_list still has 14 cards, while the handler keeps
        // 13 afterwards.
        HuNanChangShaHandler handler = dealt(101, 102, 103, 204, 205, 206, 307, 308, 309, 202, 202, 303, 304, 109);
        RecordingClient client = new RecordingClient();
        // Empty maps are passed for the other five arguments, so only the dealt hand feeds the
        // choice.
        handler.outCard(client, Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        assertEquals(1, client.sent.size());
        Message sent = client.sent.get(0);
        assertEquals("611", sent.command);
        assertEquals(109, sent.param.getInt("card"));
        assertEquals(14, sent.param.getTArray("card_list").size());
        assertEquals(13, handler.getChangShaCardInhand().size());
    }

    @Test
    void winTipIsAlwaysTaken() {
        // Type 6 is answered with its id even for this scattered 13-card hand.
        assertEquals(7, answer(dealt(101, 109, 201, 205, 209, 301, 304, 307, 309, 102, 106, 203, 303), 6, 3, 305));
    }

    @Test
    void kongOnlyWhenStillWaiting() {
        // 杠 307 后仍听 302/305
        assertEquals(7, answer(dealt(101, 102, 103, 204, 205, 206, 202, 202, 303, 304, 307, 307, 307), 3, 4, 307, 307));
        // 杠 202 后只剩单钓 203，不是将，不听了
        assertEquals(0, answer(dealt(101, 102, 103, 204, 205, 206, 307, 308, 309, 202, 202, 202, 203), 3, 4, 202, 202));
    }

    @Test
    void pongOrChowOnlyWhenItHelps() {
        // 离胡还差两步，碰 305 近了一步
        HuNanChangShaHandler far = dealt(101, 102, 103, 204, 205, 206, 202, 202, 305, 305, 308, 109, 209);
        assertEquals(7, answer(far, 2, 2, 305, 305));
        // Taking the pong removes the two 305s from the hand: 13 − 2 = 11 cards remain.
        assertEquals(11, far.getChangShaCardInhand().size());
        // 已听 302/305，碰 202 拆了将就不听了
        assertEquals(0, answer(dealt(101, 102, 103, 204, 205, 206, 307, 308, 309, 202, 202, 303, 304), 2, 2, 202, 202));
        // 吃 306 用 304/305 同样近一步
        assertEquals(7, answer(dealt(101, 102, 103, 204, 205, 206, 202, 202, 304, 305, 308, 109, 209), 1, 1, 306, 304, 305));
    }
}
