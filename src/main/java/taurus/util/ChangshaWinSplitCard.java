/*
 * Checks whether 3k+2 cards form a plain win by trying each 2/5/8 pair in index order and
 * splitting the rest from the lowest card, first as a triplet and then as a run, backtracking on
 * failure. The first pair that splits stops the search, so the reported split is the first found
 * among possibly several.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 长沙麻将小胡拆牌：若干面子（刻子或顺子）加一对 2/5/8 将。 */
public class ChangshaWinSplitCard {

    /**
     * 能拆成面子加 2/5/8 将时，map 中放入 "pair"（将牌牌码）、"melds"（每个面子的三张牌）和
     * "remainingMelds"（面子数，Integer）；否则 map 不变。cards 不会被修改。
     */
    public static void checkNormalHu(List<Integer> cards, Map<String, Object> map) {
        // No other size can be melds plus a pair; the map is left unchanged.
        if (cards.size() % 3 != 2) {
            return;
        }
        int[] c = new int[27];
        for (int card : cards) {
            c[CardUtil.index(card)]++;
        }
        for (int h = 0; h < 27; h++) {
            // 点数 2、5、8 对应 h % 9 为 1、4、7
            if (c[h] < 2 || h % 9 % 3 != 1) {
                continue;
            }
            c[h] -= 2;
            List<List<Integer>> melds = new ArrayList<>();
            if (split(c, melds)) {
                map.put("pair", CardUtil.code(h));
                map.put("melds", melds);
                map.put("remainingMelds", melds.size());
                return;
            }
            // The pair is restored when the split fails, before the next pair is tried.
            c[h] += 2;
        }
    }

    /** 从最小的牌开始拆刻子或顺子，成功时 melds 为拆法，失败时 melds 与 c 复原。 */
    private static boolean split(int[] c, List<List<Integer>> melds) {
        int i = 0;
        while (i < 27 && c[i] == 0) {
            i++;
        }
        if (i == 27) {
            return true;
        }
        // The lowest remaining card can only sit in a triplet or in a run that starts at it, so
        // trying both covers every split.
        if (c[i] >= 3) {
            c[i] -= 3;
            melds.add(List.of(CardUtil.code(i), CardUtil.code(i), CardUtil.code(i)));
            if (split(c, melds)) {
                return true;
            }
            melds.remove(melds.size() - 1);
            c[i] += 3;
        }
        // i % 9 <= 6 keeps the run within one suit.
        if (i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            melds.add(List.of(CardUtil.code(i), CardUtil.code(i + 1), CardUtil.code(i + 2)));
            if (split(c, melds)) {
                return true;
            }
            melds.remove(melds.size() - 1);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        return false;
    }
}
