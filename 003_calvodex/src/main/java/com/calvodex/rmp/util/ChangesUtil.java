/*
 * Packs the presence of four lists into one lowercase hexadecimal digit.
 */
package com.calvodex.rmp.util;

import java.util.ArrayList;

public class ChangesUtil {

    /**
     * A list counts as present when it is non-null and non-empty. first is worth 8, second 4,
     * third 2 and fourth 1, and the returned digit is their sum. With only second and fourth
     * present, the result is 4+1, returned as "5". With first and third present, the result is
     * 8+2, returned as "a". With none present, the result is "0".
     */
    public static String converHex(ArrayList first, ArrayList second, ArrayList third, ArrayList fourth) {
        // Null is treated the same as empty, and the null check short-circuits before isEmpty is
        // called.
        Boolean hasFirst = first != null && !first.isEmpty();
        Boolean hasSecond = second != null && !second.isEmpty();
        Boolean hasThird = third != null && !third.isEmpty();
        Boolean hasFourth = fourth != null && !fourth.isEmpty();

        // The nested branches test the flags from the highest weight to the lowest, so each of the
        // sixteen combinations reaches exactly one return.
        if (hasFirst) {
            if (hasSecond) {
                if (hasThird) {
                    if (hasFourth) {
                        return "f";
                    } else {
                        return "e";
                    }
                } else if (hasFourth) {
                    return "d";
                } else {
                    return "c";
                }
            } else if (hasThird) {
                if (hasFourth) {
                    return "b";
                } else {
                    return "a";
                }
            } else if (hasFourth) {
                return "9";
            } else {
                return "8";
            }
        } else if (hasSecond) {
            if (hasThird) {
                if (hasFourth) {
                    return "7";
                } else {
                    return "6";
                }
            } else if (hasFourth) {
                return "5";
            } else {
                return "4";
            }
        } else if (hasThird) {
            if (hasFourth) {
                return "3";
            } else {
                return "2";
            }
        } else if (hasFourth) {
            return "1";
        } else {
            return "0";
        }

    }
}
