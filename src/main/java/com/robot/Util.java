/*
 * Removes up to count copies of a card from a list, stopping early once no copy is left.
 */
package com.robot;

import java.util.List;

public class Util {

    /**
     * 从牌列表中移除至多 count 张 card
     */
    public static void removeCard(List<Integer> cards, int card, int count) {
        for (int i = 0; i < count; i++) {
            // Integer.valueOf selects remove(Object) rather than remove(int index).
            if (!cards.remove(Integer.valueOf(card))) {
                return;
            }
        }
    }
}
