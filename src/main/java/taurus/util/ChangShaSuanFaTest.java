/*
 * Turns hands into 27-slot count arrays and scores them with a recursive block search (blocks),
 * from which normalShanten, bigShanten and shanten derive shanten numbers. handscardshifoutingpai
 * tries each extra card and keeps those that reach -1. distance, bestDiscard and pinggu build on
 * it, so discard choice and chow/pong scoring share the same BEST ordering. suanfen then picks
 * among the scored offers. Helpers work on copies, so callers' hand lists are left unchanged; the
 * exception is pinggu, which clears and refills shengxiacards.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Logger;

/**
 * 长沙麻将机器人算法：听牌、大胡方向、吃碰评估和出牌。
 * 牌码为 花色*100+点数（101-109、201-209、301-309），内部用下标 0-26 的张数数组。
 * "距离"是向听数：13-3k 张的手牌 0 为听牌，14-3k 张的手牌 -1 为胡牌；k 为已亮出的面子数。
 * chow、pong、gang 是已亮出的牌码，只用来判断大胡条件（有没有吃、花色、是否都是 2/5/8）。
 */
public class ChangShaSuanFaTest {

    private static final Logger log = Logger.getLogger(ChangShaSuanFaTest.class);

    /** checkDahu 的返回码：0 不做大胡；handler 另用 5 表示 13 张已听牌。 */
    private static final int PENGPENG = 1, JIANGJIANG = 2, QINGYISE = 3, QIXIAODUI = 4;
    /** 大胡距离不超过这个值才算在做这个大胡。 */
    private static final int DAHU_RANGE = 2;
    /** 大胡条件已被亮出的牌破坏时的距离。 */
    private static final int FAR = 99;

    /** 一种打法的评估。依次比较：大胡距离小、距离小、没见过的可胡张数多、保留等级低、牌码大。 */
    private record Choice(int card, int big, int dist, int unseen, int keep) {
    }

    /**
     * Lower sorts first; negating unseen and card makes larger values win. Example: two choices
     * with big 0 and dist 0 but unseen 5 and 3 rank the 5 first.
     */
    private static final Comparator<Choice> BEST = Comparator.comparingInt(Choice::big)
            .thenComparingInt(Choice::dist)
            .thenComparingInt(ch -> -ch.unseen())
            .thenComparingInt(Choice::keep)
            .thenComparingInt(ch -> -ch.card());

    /** 刚摸到的牌，handler 在 analyzeHand 之前设置。 */
    public int drawnCards;

    /** 摸牌后（14-3k 张）逐一试打每种牌，记录打哪张能听、听哪些牌。不修改 hand。 */
    public void analyzeHand(List<Integer> hand) {
        List<Integer> none = List.of();
        StringBuilder tings = new StringBuilder();
        // TreeSet visits each distinct card once, smallest first.
        for (int card : new TreeSet<>(hand)) {
            // Empty meld lists mean only the concealed hand is judged, and the four-copy check
            // counts only hand cards.
            List<Integer> waits = handscardshifoutingpai(without(hand, card), none, none, none);
            if (!waits.isEmpty()) {
                tings.append(" 打").append(card).append("听").append(waits);
            }
        }
        log.info("摸牌{} 手牌{}{}", drawnCards, hand, tings.length() == 0 ? " 未听牌" : tings);
    }

    /** 13-3k 张手牌能胡的所有牌（不重复、从小到大），不听牌时为空。自己已有四张的牌不算。 */
    public static List<Integer> handscardshifoutingpai(List<Integer> hand, List<Integer> chow, List<Integer> pong,
            List<Integer> gang) {
        List<Integer> waits = new ArrayList<>();
        // Only sizes 1, 4, 7, 10 and 13 can be waiting; any other size returns an empty list.
        if (hand.size() % 3 != 1) {
            return waits;
        }
        int[] c = counts(hand);
        // own counts hand plus melded cards, so a card whose four copies are all held or shown is
        // never a wait.
        int[] own = counts(hand, chow, pong, gang);
        // Melds still needed once a card is added: 13 cards give m = 14/3 = 4.
        int m = (hand.size() + 1) / 3;
        for (int i = 0; i < 27; i++) {
            if (own[i] >= 4) {
                continue;
            }
            // The candidate is added and then removed again, so c ends unchanged.
            c[i]++;
            // shanten covers the small win and every big win, so a card can be a wait for a big
            // win alone, such as seven pairs.
            if (shanten(c, hand.size() + 1, m, chow, pong, gang) == -1) {
                waits.add(CardUtil.code(i));
            }
            c[i]--;
        }
        return waits;
    }

    /** 听的牌还剩几张没见过：每种四张，减去 seen 中出现的张数，不小于 0。 */
    public static int getTingPainum(List<Integer> waits, List<Integer> seen) {
        int total = 0;
        for (int w : waits) {
            int left = 4;
            for (int s : seen) {
                if (s == w) {
                    left--;
                }
            }
            // seen can list a card more than four times, hence the floor of 0.
            total += Math.max(0, left);
        }
        return total;
    }

    /**
     * 手牌在做哪种大胡：1 碰碰胡、2 将将胡、3 清一色、4 七小对，0 都不是。
     * 取大胡距离（向听数，见 bigShanten）最小的一种，且不超过 DAHU_RANGE；相同时取码小的。
     */
    public static int checkDahu(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        int[] c = counts(hand);
        int best = 0;
        // Starting at DAHU_RANGE+1 means a big win is picked only at distance 2 or less; strict <
        // keeps the lower code on ties.
        int bestDist = DAHU_RANGE + 1;
        for (int dahu = PENGPENG; dahu <= QIXIAODUI; dahu++) {
            // m = size/3, which is 4 for both 13 and 14 cards.
            int dist = bigShanten(dahu, c, hand.size(), hand.size() / 3, chow, pong, gang);
            if (dist < bestDist) {
                best = dahu;
                bestDist = dist;
            }
        }
        return best;
    }

    /** 评估吃 card（opcard 为手里用来吃的两张牌），结果同 pingguPeng。 */
    public static ITObject pingguChi(boolean beforelisten, int card, ITArray opcard, List<Integer> hand, int beforeIsDahu,
            List<Integer> shengxiacards, List<Integer> chow, List<Integer> pong, List<Integer> gang,
            List<Integer> outCards) {
        List<Integer> used = new ArrayList<>();
        for (int i = 0; i < opcard.size(); i++) {
            used.add(opcard.getInt(i));
        }
        // opcard 若把被吃的牌也列进来，去掉它
        if (used.size() == 3) {
            used.remove(Integer.valueOf(card));
        }
        // peng false makes pinggu record the meld as a chow.
        return pinggu(false, beforelisten, card, used, hand, beforeIsDahu, shengxiacards, chow, pong, gang, outCards);
    }

    /**
     * 评估碰 card（用手里两张 card）。要了更好时返回 "score"（正数，越大越好）和 "discard"（之后打出的牌），
     * shengxiacards 填入去掉面子和打出牌后的剩余手牌；不如不要时返回空 TObject。
     */
    public static ITObject pingguPeng(boolean beforelisten, int card, ITArray opcard, List<Integer> hand, int beforeIsDahu,
            List<Integer> shengxiacards, List<Integer> chow, List<Integer> pong, List<Integer> gang,
            List<Integer> outCards) {
        // A pong uses two copies of card from the hand.
        return pinggu(true, beforelisten, card, List.of(card, card), hand, beforeIsDahu, shengxiacards, chow, pong, gang,
                outCards);
    }

    /** 得分最高的提示 id，没有正分时为 0（过）；同分取 id 小的。 */
    public static int suanfen(Map<Integer, ITObject> scores) {
        int bestId = 0;
        int bestScore = 0;
        // TreeMap walks ids in ascending order, so strict > keeps the smaller id on ties; entries
        // without a score are skipped, and bestScore starting at 0 lets no score of 0 or below
        // win.
        for (Map.Entry<Integer, ITObject> e : new TreeMap<>(scores).entrySet()) {
            Integer score = e.getValue().getInt("score");
            if (score != null && score > bestScore) {
                bestId = e.getKey();
                bestScore = score;
            }
        }
        return bestId;
    }

    /**
     * 选要打的牌：先看打后离胡牌的距离，再看听的牌没见过的张数（seen 加手牌都算见过），
     * 再先打孤张（非 2/5/8 的孤张最先），最后打牌码大的。不修改 hand。
     */
    public String outCardSuanFa(List<Integer> hand, List<Integer> pong, List<Integer> chow, List<Integer> gang,
            List<Integer> seen) {
        // seen plus the hand counts as seen; target 0 means big-win distance plays no part.
        Choice best = bestDiscard(hand, chow, pong, gang, concat(seen, hand), 0);
        // An empty hand gives no choice and so an empty string.
        return best == null ? "" : String.valueOf(best.card());
    }

    /**
     * 吃碰评估。已听牌：要后仍听且没见过的可胡张数更多才要，得分为多出的张数。
     * 在做大胡：要后这个大胡的距离必须变小。其他：要后距离必须变小。
     * 后两种得分为 10*距离减少量 + 要后听牌的没见过张数。
     */
    private static ITObject pinggu(boolean peng, boolean beforelisten, int card, List<Integer> used, List<Integer> hand,
            int beforeIsDahu, List<Integer> shengxiacards, List<Integer> chow, List<Integer> pong, List<Integer> gang,
            List<Integer> outCards) {
        ITObject result = new TObject();
        // Cleared first so that the early returns below leave it empty.
        shengxiacards.clear();
        List<Integer> rest = new ArrayList<>(hand);
        for (int u : used) {
            // If the hand lacks a card needed for the meld, the empty result means do not take it.
            if (!rest.remove(Integer.valueOf(u))) {
                return result;
            }
        }
        // The used cards plus the taken card; for a pong that is three copies.
        List<Integer> meld = concat(used, List.of(card));
        List<Integer> newChow = peng ? chow : concat(chow, meld);
        List<Integer> newPong = peng ? concat(pong, meld) : pong;
        // 被吃碰的牌已打在桌上，算见过
        List<Integer> seen = concat(concat(hand, outCards), List.of(card));
        // beforeIsDahu 5 is the handler's code for a 13-card waiting hand and is treated like
        // beforelisten.
        boolean listening = beforelisten || beforeIsDahu == 5;
        // A big-win target is used only when not already waiting and the code is 1-4.
        int target = !listening && beforeIsDahu >= PENGPENG && beforeIsDahu <= QIXIAODUI ? beforeIsDahu : 0;
        Choice after = bestDiscard(rest, newChow, newPong, gang, seen, target);
        if (after == null) {
            return result;
        }
        // What remains after the meld is removed and the chosen card discarded.
        rest.remove(Integer.valueOf(after.card()));
        shengxiacards.addAll(rest);

        // Waits of the hand before taking, used as the baseline.
        List<Integer> waits = handscardshifoutingpai(hand, chow, pong, gang);
        int score;
        if (listening) {
            // Example: waits before the take with 3 unseen copies, and after the discard still
            // waiting with 5 unseen, give a score of 2. If the hand is no longer waiting after the
            // take, the score is 0.
            score = after.dist() == 0 ? after.unseen() - getTingPainum(waits, seen) : 0;
        } else {
            // Example: big-win distance 2 before and 1 after gives gain 1; with 4 unseen wait
            // cards after, the score is 14.
            int gain = target > 0
                    ? bigShanten(target, counts(hand), hand.size(), hand.size() / 3, chow, pong, gang) - after.big()
                    : distance(hand, waits, chow, pong, gang) - after.dist();
            score = gain > 0 ? 10 * gain + after.unseen() : 0;
        }
        if (score > 0) {
            result.putInt("score", score);
            result.putInt("discard", after.card());
        }
        return result;
    }

    /** 逐一试打 hand 中每种牌，返回最好的打法；target 为大胡码时先比这个大胡的距离。hand 为空时返回 null。 */
    private static Choice bestDiscard(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang,
            List<Integer> seen, int target) {
        int[] c = counts(hand);
        Choice best = null;
        for (int card : new TreeSet<>(hand)) {
            List<Integer> rest = without(hand, card);
            List<Integer> waits = handscardshifoutingpai(rest, chow, pong, gang);
            // Without a target, big is 0 for every choice, so the comparator falls through to
            // dist.
            int big = target > 0 ? bigShanten(target, counts(rest), rest.size(), rest.size() / 3, chow, pong, gang) : 0;
            Choice choice = new Choice(card, big, distance(rest, waits, chow, pong, gang), getTingPainum(waits, seen),
                    keepRank(c, CardUtil.index(card)));
            if (best == null || BEST.compare(choice, best) < 0) {
                best = choice;
            }
        }
        return best;
    }

    /** 13-3k 张手牌的距离：听牌为 0（waits 为其听的牌），否则按向听数估算且至少为 1。 */
    private static int distance(List<Integer> hand, List<Integer> waits, List<Integer> chow, List<Integer> pong,
            List<Integer> gang) {
        if (!waits.isEmpty()) {
            return 0;
        }
        // A shanten of 0 with no usable waits, for example when every wait is already held four
        // times, counts as 1, so 0 keeps meaning a real wait.
        return Math.max(1, shanten(counts(hand), hand.size(), hand.size() / 3, chow, pong, gang));
    }

    /** 小胡与各种大胡向听数的最小值；m 为手里还要组成的面子数。 */
    private static int shanten(int[] c, int size, int m, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        // false: the small win needs a 2/5/8 pair.
        int best = normalShanten(c, m, false);
        // Stops early once a winning (-1) hand is found.
        for (int dahu = PENGPENG; dahu <= QIXIAODUI && best > -1; dahu++) {
            best = Math.min(best, bigShanten(dahu, c, size, m, chow, pong, gang));
        }
        return best;
    }

    /**
     * 大胡向听数，亮出的牌不符合条件时为 FAR。
     * 碰碰胡：没有吃，按刻子和对子计；将将胡：亮出的都是 2/5/8，数手里非 2/5/8 的张数；
     * 清一色：亮出的同一花色，取该花色面子向听数与其他花色张数的较大者；七小对：没有亮牌且至少 13 张，6 减对数。
     */
    private static int bigShanten(int dahu, int[] c, int size, int m, List<Integer> chow, List<Integer> pong,
            List<Integer> gang) {
        List<Integer> shown = concat(concat(chow, pong), gang);
        // complete is 1 for a 14-3k hand, so a finished hand comes out at -1.
        int complete = size % 3 == 2 ? 1 : 0;
        switch (dahu) {
            case PENGPENG: {
                if (!chow.isEmpty()) {
                    return FAR;
                }
                int sets = 0, pairs = 0;
                for (int n : c) {
                    if (n >= 3) {
                        sets++;
                    } else if (n == 2) {
                        pairs++;
                    }
                }
                sets = Math.min(sets, m);
                // Each missing set costs 2 and each pair used against it saves 1. Example: m=4,
                // sets 2, pairs 3 gives 4-2 = 2; keeping one pair as the eye gives 4-2-1 = 1, and
                // the smaller value, 1, is returned.
                int best = 2 * (m - sets) - Math.min(pairs, m - sets);
                return pairs == 0 ? best : Math.min(best, 2 * (m - sets) - Math.min(pairs - 1, m - sets) - 1);
            }
            case JIANGJIANG: {
                int other = 0;
                for (int card : shown) {
                    if (!isJiang(CardUtil.index(card))) {
                        return FAR;
                    }
                }
                for (int i = 0; i < 27; i++) {
                    other += isJiang(i) ? 0 : c[i];
                }
                // Example: 14 cards, all 2/5/8, give 0-1 = -1 (a win); one other card gives 0.
                return other - complete;
            }
            case QINGYISE: {
                int best = FAR;
                for (int suit = 0; suit < 3; suit++) {
                    final int s = suit;
                    // Suits that any shown card contradicts are skipped.
                    if (shown.stream().anyMatch(card -> CardUtil.index(card) / 9 != s)) {
                        continue;
                    }
                    int[] in = new int[27];
                    // in keeps only this suit's counts.
                    System.arraycopy(c, s * 9, in, s * 9, 9);
                    int other = size;
                    for (int n : in) {
                        other -= n;
                    }
                    // Every card of another suit must go, so the distance is at least their count
                    // minus complete; the larger of the two bounds is kept.
                    best = Math.min(best, Math.max(normalShanten(in, m, true), other - complete));
                }
                return best;
            }
            default: {
                // Seven pairs needs no shown cards and a full hand.
                if (!shown.isEmpty() || size < 13) {
                    return FAR;
                }
                int pairs = 0;
                for (int n : c) {
                    // n/2 lets four of a kind count as two pairs.
                    pairs += n / 2;
                }
                // 7 pairs give -1 and 6 give 0.
                return 6 - Math.min(pairs, 7);
            }
        }
    }

    /** 面子加将的向听数；anyPair 为 false 时将只能是 2/5/8。 */
    private static int normalShanten(int[] c, int m, boolean anyPair) {
        // Each meld is worth 2 and each partial 1 against 2*m.
        int best = 2 * m - blocks(c, 0, 0, 0, m);
        for (int i = 0; i < 27; i++) {
            if (c[i] >= 2 && (anyPair || isJiang(i))) {
                c[i] -= 2;
                // Taking out the eye lowers the count by one more. Example: a 14-card hand with
                // m=4 that forms 4 melds once a 2/5/8 pair is removed gives 8-1-8 = -1.
                best = Math.min(best, 2 * m - 1 - blocks(c, 0, 0, 0, m));
                c[i] += 2;
            }
        }
        return best;
    }

    /** 最多 m 个面子和搭子时 2*面子+搭子 的最大值（搭子：对子、两面、坎张）。 */
    private static int blocks(int[] c, int i, int melds, int partial, int m) {
        while (i < 27 && c[i] == 0) {
            i++;
        }
        if (i == 27 || melds == m) {
            // Partials are capped at the melds still missing.
            return 2 * melds + Math.min(partial, m - melds);
        }
        // 剩下的第 i 种牌当孤张，往后走；下面各分支都在 i 处继续，所以每种用法组合都会试到
        int best = blocks(c, i + 1, melds, partial, m);
        // Position within the suit; a run needs r <= 6.
        int r = i % 9;
        if (c[i] >= 3) {
            c[i] -= 3;
            best = Math.max(best, blocks(c, i, melds + 1, partial, m));
            c[i] += 3;
        }
        if (r <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            best = Math.max(best, blocks(c, i, melds + 1, partial, m));
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        // A partial is added only while melds plus partials are under m.
        if (melds + partial < m) {
            for (int d = 0; d <= 2; d++) {
                int j = i + d;
                // d=0 is a pair, d=1 adjacent and d=2 a gap; r+d <= 8 keeps j within the suit.
                if ((d == 0 ? c[i] >= 2 : r + d <= 8 && c[j] > 0)) {
                    c[i]--;
                    c[j]--;
                    best = Math.max(best, blocks(c, i, melds, partial + 1, m));
                    c[i]++;
                    c[j]++;
                }
            }
        }
        return best;
    }

    /** 打牌时的保留等级，小的先打：0 非 2/5/8 孤张，1 2/5/8 孤张，2 有相邻牌，3 对子以上。 */
    private static int keepRank(int[] c, int i) {
        if (c[i] >= 2) {
            return 3;
        }
        int r = i % 9;
        // Looks for any card up to two ranks away in the same suit.
        for (int d = -2; d <= 2; d++) {
            if (d != 0 && r + d >= 0 && r + d <= 8 && c[i + d] > 0) {
                return 2;
            }
        }
        return isJiang(i) ? 1 : 0;
    }

    private static boolean isJiang(int index) {
        // Ranks 2, 5 and 8 sit at r = 1, 4, 7, the values with r % 3 == 1.
        return index % 9 % 3 == 1;
    }

    @SafeVarargs
    private static int[] counts(List<Integer>... lists) {
        int[] c = new int[27];
        for (List<Integer> list : lists) {
            for (int card : list) {
                c[CardUtil.index(card)]++;
            }
        }
        return c;
    }

    private static List<Integer> without(List<Integer> hand, int card) {
        List<Integer> rest = new ArrayList<>(hand);
        // Removes a single copy only.
        rest.remove(Integer.valueOf(card));
        return rest;
    }

    private static List<Integer> concat(List<Integer> a, List<Integer> b) {
        List<Integer> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
