/*
 * Date formats for backups, created fresh on each call because SimpleDateFormat keeps mutable
 * state and is not thread-safe.
 */
package com.calvodex.rmp.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class RmpFormats {

    public static DateFormat getRMPBackupDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    public static DateFormat getRMPBackupIdFormat() {
        // Twelve digits from two-digit year to seconds, so two IDs made in the same second are
        // equal.
        return new SimpleDateFormat("yyMMddHHmmss");
    }

}
