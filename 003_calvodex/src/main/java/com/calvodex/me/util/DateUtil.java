package com.calvodex.me.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Date conversions between the database (java.sql.Timestamp, local time), the client (UTC text)
 * and display text.
 */
public class DateUtil {

    private static final Logger LOGGER = Logger.getLogger(DateUtil.class.getName());

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The instant as ISO-8601 UTC text (e.g. 2024-05-01T10:15:00Z), which the browser reads as
     * UTC and shows in its own zone; null stays null.
     */
    public static String getUtcDate(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /**
     * The date as local "yyyy-MM-dd HH:mm:ss" text, the form Timestamp.valueOf reads; null stays
     * null.
     */
    public static String DateToTimestamp(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH).format(date);
    }

    /**
     * Reads text of the Timestamp.toString form ("yyyy-MM-dd HH:mm:ss[.f...]", local time).
     */
    public static Date timestampToDate(String text) {
        if (text == null) {
            return null;
        }
        return new Date(Timestamp.valueOf(text.trim()).getTime());
    }

    /**
     * Reads a date sent by the client: epoch milliseconds, ISO-8601 text (with a zone or "Z"), or
     * local "yyyy-MM-dd HH:mm:ss" text. Unreadable text gives null.
     */
    public static Date getClientDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            if (value.matches("-?\\d+")) {
                return new Date(Long.parseLong(value));
            }
            if (value.indexOf('T') > 0) {
                return Date.from(java.time.OffsetDateTime.parse(value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d$")
                        ? value : value + "Z").toInstant());
            }
            return new Date(Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value).getTime());
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "DateUtil.getClientDate: unreadable date " + value, e);
            return null;
        }
    }

    public static Timestamp getTimestampFromDate(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Shifts the instant by the server zone's offset, so that its local reading gives the UTC
     * wall-clock time of the argument.
     */
    public static Date convertToUTC(long millis) {
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }

    public static Date convertToUTC(Date date) {
        return date == null ? null : convertToUTC(date.getTime());
    }

    public static Date addSeconds(Date date, int seconds) {
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * A duration as "HH:mm:ss" (hours may pass 24); null reads as 0.
     */
    public static String millisecondsToTime(Long milliseconds) {
        long total = milliseconds == null ? 0 : milliseconds / 1000;
        return String.format("%02d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
    }

    /**
     * Display text of a change time, e.g. "May 01, 2024 10:15 AM".
     */
    public static String getWhenChangedDateFormat(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(date);
    }

    /**
     * The chart label ("MMM dd") of a date given as getUtcDate text, Timestamp text or epoch
     * milliseconds; text of no such form is returned unchanged.
     */
    public static String getGraphDate(String text) {
        if (text == null) {
            return null;
        }
        Date date;
        try {
            if (text.indexOf('T') > 0 && text.endsWith("Z")) {
                SimpleDateFormat utc = new SimpleDateFormat(UTC_FORMAT, Locale.ENGLISH);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = utc.parse(text);
            } else {
                date = getClientDate(text);
            }
        } catch (ParseException e) {
            date = null;
        }
        if (date == null) {
            return text;
        }
        return new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(date);
    }
}
