package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Date and time formatting in each user's own zone and formats.
 * A user's zone and formats are read from O365PersonalizeSettings (TIME_ZONE, DATE_FORMAT,
 * TIME_FORMAT), a missing value from O365SystemDefaults, and then from the JVM defaults.
 * Timestamps are stored in the database as the server's wall-clock time; dates that the client
 * sends are UTC wall-clock times, which getUTCDate and getDBTime move to the server's wall clock.
 */
public class TimeZoneHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** Day names as the database gives them (NAME_OF_DAY), index 0 is Sunday. */
    public static final String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    public static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";

    public static final String DEFAULT_TIME_FORMAT = "hh:mm:ss a";

    private static final String[] DATE_FORMATS = {"MMM dd, yyyy", "dd MMM, yyyy", "EEEE, MMM dd, yyyy", "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "yyyy-MM-dd", "dd-MM-yyyy"};

    private static final String[] TIME_FORMATS = {"hh:mm:ss a", "hh:mm a", "HH:mm:ss", "HH:mm"};

    private static final String[] SETTINGS_TABLES = {"O365PersonalizeSettings", "O365SystemDefaults"};

    /**
     * Zone ID, date format and time format of the user (null: the system defaults).
     */
    private static String[] getUserSettings(Long userId) {
        String[] settings = new String[3];
        String[] keys = {"TIME_ZONE", "DATE_FORMAT", "TIME_FORMAT"};
        for (String table : SETTINGS_TABLES) {
            if ("O365PersonalizeSettings".equals(table) && userId == null) {
                continue;
            }
            try {
                Criteria criteria = "O365PersonalizeSettings".equals(table) ? new Criteria(Column.getColumn(table, "USER_ID"), userId, QueryConstants.EQUAL) : null;
                DataObject dataObject = DataAccess.get(table, criteria);
                if (dataObject.isEmpty()) {
                    continue;
                }
                Row row = dataObject.getFirstRow(table);
                for (int i = 0; i < keys.length; i++) {
                    if (settings[i] == null && row.getColumns().contains(keys[i]) && row.get(keys[i]) != null) {
                        String value = row.get(keys[i]).toString().trim();
                        if (!value.isEmpty() && !"-".equals(value)) {
                            settings[i] = value;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Unable to read the time settings from " + table, e);
            }
        }
        if (settings[0] == null) {
            settings[0] = TimeZone.getDefault().getID();
        }
        if (settings[1] == null) {
            settings[1] = DEFAULT_DATE_FORMAT;
        }
        if (settings[2] == null) {
            settings[2] = DEFAULT_TIME_FORMAT;
        }
        return settings;
    }

    private static SimpleDateFormat createFormat(String pattern, String timeZone) {
        SimpleDateFormat sdf;
        try {
            sdf = new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException e) {
            logger.log(Level.INFO, "Invalid date pattern " + pattern + ", the default is used", e);
            sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT);
        }
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf;
    }

    /**
     * Date and time format of the user, in the user's zone.
     */
    public static SimpleDateFormat getSimpleDateFormat(Long userId) {
        String[] settings = getUserSettings(userId);
        return createFormat(settings[1] + " " + settings[2], settings[0]);
    }

    /**
     * Date only format of the user, in the user's zone.
     */
    public static SimpleDateFormat getDateFormat(Long userId) {
        String[] settings = getUserSettings(userId);
        return createFormat(settings[1], settings[0]);
    }

    public static TimeZone getTimeZone(Long userId) {
        return TimeZone.getTimeZone(getUserSettings(userId)[0]);
    }

    /**
     * The given time formatted for the user.
     */
    public static String getDateTime(Long time, Long userId) {
        if (time == null) {
            return "";
        }
        return getSimpleDateFormat(userId).format(new Date(time));
    }

    /**
     * The present time formatted for the user.
     */
    public static String getCurrentTime(Long userId) {
        return getDateTime(System.currentTimeMillis(), userId);
    }

    /**
     * Present offset from UTC of the user's zone, in minutes.
     */
    public static int getOffsetInMintes(Long userId) {
        return getOffsetInMintes(getUserSettings(userId)[0]);
    }

    /**
     * Present offset from UTC of the zone, in minutes.
     */
    public static int getOffsetInMintes(String timeZoneId) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        return tz.getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Short name of the zone (such as IST or GMT+05:30), daylight saving as it stands now.
     */
    public static String getShortTimeZoneId(String timeZoneId) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.ENGLISH);
    }

    /**
     * The date whose wall-clock time on the server is the UTC wall-clock time of the given time.
     */
    public static Date getUTCDate(long time) {
        return new Date(time - TimeZone.getDefault().getOffset(time));
    }

    /**
     * The given UTC wall-clock time as the database holds it (server wall-clock time), null for null.
     */
    public static Date getDBTime(Long time) {
        if (time == null) {
            return null;
        }
        return getUTCDate(time);
    }

    /**
     * Every zone, as SERVER_VALUE (zone ID) and CLIENT_VALUE ("(GMT+hh:mm) name (ID)"), by offset.
     */
    public static JSONArray getAvailableTimeZones(Locale locale) {
        JSONArray timeZones = new JSONArray();
        Date now = new Date();
        String[] ids = TimeZone.getAvailableIDs();
        java.util.Arrays.sort(ids, (a, b) -> {
            int diff = Integer.compare(TimeZone.getTimeZone(a).getRawOffset(), TimeZone.getTimeZone(b).getRawOffset());
            return diff != 0 ? diff : a.compareTo(b);
        });
        for (String id : ids) {
            try {
                TimeZone tz = TimeZone.getTimeZone(id);
                int offset = tz.getRawOffset() / 60000;
                String gmt = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
                String name = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.LONG, locale != null ? locale : Locale.getDefault());
                JSONObject zone = new JSONObject();
                zone.put("SERVER_VALUE", id);
                zone.put("CLIENT_VALUE", "(" + gmt + ") " + name + " (" + id + ")");
                timeZones.put(zone);
            } catch (Exception e) {
                logger.log(Level.INFO, "Unable to list the time zone " + id, e);
            }
        }
        return timeZones;
    }

    public static JSONArray getDateFormats() {
        return formatList(DATE_FORMATS);
    }

    public static JSONArray getTimeFormats() {
        return formatList(TIME_FORMATS);
    }

    /**
     * Patterns as SERVER_VALUE with the present time in that pattern as CLIENT_VALUE.
     */
    private static JSONArray formatList(String[] patterns) {
        JSONArray formats = new JSONArray();
        Date now = new Date();
        for (String pattern : patterns) {
            JSONObject format = new JSONObject();
            format.put("SERVER_VALUE", pattern);
            format.put("CLIENT_VALUE", new SimpleDateFormat(pattern, Locale.ENGLISH).format(now));
            formats.put(format);
        }
        return formats;
    }
}
