package com.calvodex.me.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Bit helpers for masks whose bit n stands for id n.
 */
public class NumberUtil {

    /**
     * The positions of the set bits of mask from 0 up to highValue, in ascending order.
     */
    public static Integer[] getOnePosition(int mask, int highValue) {
        List<Integer> positions = new ArrayList<Integer>();
        int limit = Math.min(highValue, 31);
        for (int i = 0; i <= limit; i++) {
            if ((mask & (1 << i)) != 0) {
                positions.add(i);
            }
        }
        return positions.toArray(new Integer[positions.size()]);
    }

    public static Integer[] getOnePosition(Integer mask, int highValue) {
        return getOnePosition(mask == null ? 0 : mask.intValue(), highValue);
    }

    /**
     * The highest set bit position of mask not above highValue, or -1 when none is set.
     */
    public static int getMaxSetBit(int mask, int highValue) {
        for (int i = Math.min(highValue, 31); i >= 0; i--) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mask value of the highest set bit (1 shifted by getMaxSetBit), or 0 when none is set.
     */
    public static int getMaxSetBitMaskValue(int mask, int highValue) {
        int bit = getMaxSetBit(mask, highValue);
        return bit < 0 ? 0 : 1 << bit;
    }
}
