/*
 * Converts card lists into network int arrays, and maps card codes of the form suit*100+rank to
 * indices 0-26 and back.
 */
package taurus.util;

import java.util.List;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;

/** 牌列表与网络实体之间的转换。 */
public class CardUtil {

    /** 牌码列表转成 int 数组实体，顺序不变。 */
    public static ITArray maJiangToTArray(List<Integer> cards) {
        ITArray array = new TArray();
        for (int card : cards) {
            array.addInt(card);
        }
        return array;
    }

    /** 牌码转成 0-26 的下标。 */
    static int index(int card) {
        int suit = card / 100, rank = card % 100;
        // Only suits 1-3 and ranks 1-9 are accepted. Example: 205 gives (2-1)*9+5-1 = 13.
        if (suit < 1 || suit > 3 || rank < 1 || rank > 9) {
            throw new IllegalArgumentException("not a Changsha card: " + card);
        }
        return (suit - 1) * 9 + rank - 1;
    }

    /** 下标转回牌码。 */
    static int code(int index) {
        // Inverse of index for 0-26, with no range check. Example: 13 gives (1+1)*100+4+1 = 205.
        return (index / 9 + 1) * 100 + index % 9 + 1;
    }
}
