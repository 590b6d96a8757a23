package com.calvodex.me.util;

import com.calvodex.ads.fw.util.StrUtil;

/**
 * Helpers for values put into persistence criteria.
 */
public class QueryUtil {

    /**
     * Makes user text safe as the value of a STARTS_WITH, ENDS_WITH, CONTAINS or EQUAL criteria, so
     * that it matches as typed. The persistence layer binds these values as parameters and escapes
     * its own LIKE characters (%, _ and \) for them, and the framework wildcards * and ? are read
     * only by LIKE; so the text needs no change beyond turning null into "".
     */
    public static String mickeyCriteriaEscape(String text) {
        return StrUtil.queryEscape(text);
    }
}
