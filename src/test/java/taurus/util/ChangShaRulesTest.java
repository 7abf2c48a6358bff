/*
 * Checks the Changsha rule code on plain card lists. It covers ChangshaWinSplitCard.checkNormalHu
 * on a 14-card win, and ChangShaSuanFaTest's helpers for waiting cards, unseen counts, score
 * picking, pong evaluation and discard choice. Cards are ints such as 101–109, 201–209 and
 * 301–309. Expected results come straight from hands built with cards, so each case shows its
 * whole input.
 */
package taurus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

class ChangShaRulesTest {

    /**
     * Shared empty list passed wherever a list argument is unused.
     */
    private static final List<Integer> NONE = List.of();

    /**
     * Returns a mutable copy so code under test could remove cards; the hand-size asserts check
     * that it did not.
     */
    private static List<Integer> cards(Integer... codes) {
        return new ArrayList<>(List.of(codes));
    }

    /**
     * Argument order is hand, then chow melds, then pong melds; the fourth list is always empty.
     */
    private static List<Integer> waits(List<Integer> hand, List<Integer> chow, List<Integer> pong) {
        return ChangShaSuanFaTest.handscardshifoutingpai(hand, chow, pong, NONE);
    }

    @Test
    void checkNormalHuSplitsOnlyWithA258Pair() {
        // Four runs plus the 202 pair. map receives pair, melds and remainingMelds, and the
        // 14-card list is left unchanged.
        List<Integer> hand = cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 301, 302, 303, 202, 202);
        Map<String, Object> map = new HashMap<>();
        ChangshaWinSplitCard.checkNormalHu(hand, map);
        assertEquals(202, map.get("pair"));
        assertEquals(4, Integer.parseInt(map.get("remainingMelds").toString()));
        assertEquals(4, ((List<?>) map.get("melds")).size());
        assertEquals(14, hand.size());

        Map<String, Object> none = new HashMap<>();
        // The same runs with a 203 pair leave the map untouched.
        ChangshaWinSplitCard.checkNormalHu(cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 301, 302, 303, 203, 203), none);
        assertTrue(none.isEmpty());
    }

    @Test
    void smallHandWaitsOnlyFor258Pair() {
        // Four runs leave one single card: 108 waits on itself as a pair, while 107 has no wait.
        assertEquals(List.of(), waits(cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 301, 302, 303, 107), NONE, NONE));
        assertEquals(List.of(108), waits(cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 301, 302, 303, 108), NONE, NONE));
    }

    @Test
    void bigHandsWinWithAnyPair() {
        // 碰碰胡：对子 203/303 都不是将，亮出碰可以，亮出吃就不行
        List<Integer> pengpeng = cards(204, 204, 204, 307, 307, 307, 203, 203, 303, 303);
        // With pong 101 shown, each of the two pairs can complete an all-triplet hand, giving
        // waits 203 and 303.
        assertEquals(List.of(203, 303), waits(pengpeng, NONE, cards(101, 101, 101)));
        assertEquals(List.of(), waits(pengpeng, cards(101, 102, 103), NONE));
        // 将将胡：全是 2/5/8，不成面子也能胡任意 2/5/8
        assertEquals(List.of(102, 105, 108, 202, 205, 208, 302, 305, 308),
                waits(cards(102, 105, 108, 202, 205, 208, 302, 305, 308, 102, 105, 208, 305), NONE, NONE));
        // 清一色：单钓 103 只在亮出的吃也是万字时成立
        List<Integer> qing = cards(101, 101, 101, 102, 103, 104, 107, 108, 109, 103);
        assertTrue(waits(qing, cards(105, 106, 107), NONE).contains(103));
        assertFalse(waits(qing, cards(201, 202, 203), NONE).contains(103));
        // 七小对
        assertEquals(List.of(201), waits(cards(101, 101, 103, 103, 204, 204, 206, 206, 307, 307, 309, 309, 201), NONE, NONE));
    }

    @Test
    void waitingCardsAreExactlyTheWinningOnes() {
        // The 202 pair and 303/304 wait on both ends, 302 and 305; with a 203 pair instead, the
        // same shape waits on nothing.
        assertEquals(List.of(302, 305), waits(cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 202, 202, 303, 304), NONE, NONE));
        assertEquals(List.of(), waits(cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 203, 203, 303, 304), NONE, NONE));
        // 手里已有四张 202，第五张不存在
        assertEquals(List.of(), waits(cards(202, 202, 202, 202, 101, 102, 103, 104, 105, 106, 307, 308, 309), NONE, NONE));
    }

    @Test
    void unseenCountSubtractsSeenCardsAndNeverGoesNegative() {
        // Two waits with four copies each make 8; three seen copies leave 5. Five seen 302s would
        // give −1 for 302, floored to 0, so 0 + 4 = 4.
        assertEquals(5, ChangShaSuanFaTest.getTingPainum(List.of(302, 305), List.of(302, 302, 305, 101)));
        assertEquals(4, ChangShaSuanFaTest.getTingPainum(List.of(302, 305), List.of(302, 302, 302, 302, 302)));
    }

    @Test
    void suanfenTakesHighestPositiveScore() {
        Map<Integer, ITObject> scores = new HashMap<>();
        scores.put(3, score(5));
        scores.put(7, score(12));
        scores.put(9, new TObject());
        // Key 7 has the highest score, 12; key 9 has no score field. A lone score of 0 is not
        // positive, so the second call returns 0.
        assertEquals(7, ChangShaSuanFaTest.suanfen(scores));
        assertEquals(0, ChangShaSuanFaTest.suanfen(Map.of(4, score(0))));
    }

    private static ITObject score(int value) {
        ITObject obj = new TObject();
        obj.putInt("score", value);
        return obj;
    }

    @Test
    void pongIsScoredOnlyWhenItBringsTheHandCloser() {
        List<Integer> left = new ArrayList<>();
        List<Integer> hand = cards(101, 102, 103, 204, 205, 206, 202, 202, 305, 305, 308, 109, 209);
        // Given 305 with code 0 and an empty left list, left ends with 10 cards, three fewer than
        // the 13-card hand.
        ITObject taken = ChangShaSuanFaTest.pingguPeng(false, 305, CardUtil.maJiangToTArray(List.of(305)), hand, 0, left,
                NONE, NONE, NONE, NONE);
        assertTrue(taken.getInt("score") > 0);
        assertEquals(10, left.size());
        // 做七小对（码 4）时碰牌会破坏大胡
        List<Integer> pairs = cards(101, 101, 103, 103, 204, 204, 206, 206, 307, 307, 309, 302, 201);
        assertEquals(4, ChangShaSuanFaTest.checkDahu(pairs, NONE, NONE, NONE));
        // The 4 from checkDahu is passed back as the code, and size 0 means the result has no keys
        // at all, not just a zero score.
        assertEquals(0, ChangShaSuanFaTest.pingguPeng(false, 307, CardUtil.maJiangToTArray(List.of(307)), pairs, 4, left,
                NONE, NONE, NONE, NONE).size());
    }

    @Test
    void discardPrefersIsolatedCardWhenDistanceIsEqual() {
        // 打孤张 101、拆对子 309 或拆搭子 304/305 离胡牌一样远，先打孤张
        List<Integer> hand = cards(202, 202, 101, 309, 309, 304, 305, 104, 105, 207, 208);
        // The third list holds shown melds, here 301-302-303. The card comes back as a String, and
        // the 11-card hand list is left as it was.
        assertEquals("101", new ChangShaSuanFaTest().outCardSuanFa(hand, NONE, cards(301, 302, 303), NONE, NONE));
        assertEquals(11, hand.size());
    }

    @Test
    void discardMinimisesDistanceToWinning() {
        // 孤张 208 是单钓的将，打掉就不听了
        List<Integer> hand = cards(101, 102, 103, 204, 205, 206, 307, 308, 309, 303, 304, 305, 306, 208);
        String out = new ChangShaSuanFaTest().outCardSuanFa(hand, NONE, NONE, NONE, NONE);
        List<Integer> rest = new ArrayList<>(hand);
        rest.remove(Integer.valueOf(out));
        // Checked through waits rather than against a fixed card, so any discard that keeps a wait
        // passes.
        assertFalse(waits(rest, NONE, NONE).isEmpty(), "discard " + out);
        // 做将将胡时拆掉不是 2/5/8 的对子，而不是打孤张 108
        List<Integer> jiang = cards(102, 105, 108, 202, 205, 208, 302, 305, 308, 102, 105, 208, 301, 301);
        assertEquals("301", new ChangShaSuanFaTest().outCardSuanFa(jiang, NONE, NONE, NONE, NONE));
    }

    @Test
    void discardKeepsTheWaitWithMoreUnseenCards() {
        // 打 305 听 302/305，打 303 听 303/306；哪边见得多就不要哪边
        List<Integer> chow = cards(101, 102, 103, 204, 205, 206, 307, 308, 309);
        ChangShaSuanFaTest suanFa = new ChangShaSuanFaTest();
        // Three seen 306s make the 303/306 wait poorer, so 305 is thrown; three seen 302s flip the
        // choice to 303. The same instance serves both calls, so a call must not depend on an
        // earlier one.
        assertEquals("305", suanFa.outCardSuanFa(cards(202, 202, 303, 304, 305), NONE, chow, NONE, cards(306, 306, 306)));
        assertEquals("303", suanFa.outCardSuanFa(cards(202, 202, 303, 304, 305), NONE, chow, NONE, cards(302, 302, 302)));
    }
}
