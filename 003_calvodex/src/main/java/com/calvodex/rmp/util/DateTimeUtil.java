package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Settings are read fresh on every call, so each formatting call can query the database.
 */
public class DateTimeUtil {
    private static final long ADMP_ADMIN_LOGIN_ID = 1L;

    // To hold the login ID of the calling thread
    private static final ThreadLocal<Long> threadLoginId = new ThreadLocal<>();

    /**
     * To get the datetime formats for RMP
     *
     * @return Hashtable
     */
    private static Hashtable getDateTimeFormatsForRMP() {
        // Fixed settings used when the product is not integrated with ADMP: Asia/Kolkata zone,
        // "yyyy/MM/dd HH:mm".
        Hashtable props = new Hashtable<>();
        try {
            props.put("timeZone", TimeZone.getTimeZone("Asia/Kolkata").getID());
            props.put("dateFormat", "yyyy/MM/dd");
            props.put("timeFormat", "HH:mm");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * To get the datetime formats for ADMP
     *
     * @return Hashtable
     */
    private static Hashtable getDateTimeFormatsForADMP() {

        Hashtable props = new Hashtable<>();

        String tableName = "ADMPUsersPersonal";

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

            // Looks up the row for the login ID last passed to setLoginId in this thread.
            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), threadLoginId.get(), QueryConstants.EQUAL);

            selectQuery.setCriteria(crit);
            DataObject dob = CommonUtil.getPersistence().get(selectQuery);

            // When that login has no row, the settings of login ID 1 are used instead.
            if (dob.isEmpty()) {
                crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), ADMP_ADMIN_LOGIN_ID, QueryConstants.EQUAL);

                dob = CommonUtil.getPersistence().get(tableName, crit);
            }

            Iterator iterator = dob.getRows(tableName);

            // If several rows match, the last row read wins. If none match, the table stays empty.
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();

                // An empty or "-" zone counts as unset, and the JVM default zone is used.
                if (row.get("TIME_ZONE") != null && !row.get("TIME_ZONE").equals("") && !row.get("TIME_ZONE").equals("-")) {
                    props.put("timeZone", (String) row.get("TIME_ZONE"));
                } else {
                    TimeZone timeZone1 = TimeZone.getDefault();
                    String timeZone = timeZone1.getID();
                    props.put("timeZone", timeZone);
                }
                // Hashtable rejects null values, so a null column throws here and is caught below.
                // The table then keeps only the keys put before it.
                props.put("dateFormat", (String) row.get("DATE_FORMAT"));
                props.put("timeFormat", (String) row.get("TIME_FORMAT"));
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return props;
    }

    /**
     * To get the simpledateformat object with datetime formatting
     *
     * @return SimpleDateFormat
     */
    private static SimpleDateFormat getSimpleDateFormat() {
        Hashtable props = getDateTimeFormats();
        // The pattern is the date format and the time format joined by one space, e.g. "yyyy/MM/dd
        // HH:mm".
        String format = props.get("dateFormat") + " " + props.get("timeFormat");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
        return simpleDateFormat;
    }

    /**
     * To get the datetime formats based on the server association
     *
     * @return Hashtable
     */
    private static Hashtable getDateTimeFormats() {
        if (GeneralUtil.isRMPIntegratedToADMP()) {
            return getDateTimeFormatsForADMP();
        }
        return getDateTimeFormatsForRMP();
    }

    /**
     * To format the given timestamp value in the format of the user's choice
     *
     * @param value
     * @return String
     */
    public static String formatDate(Long value) {
        // Unboxing throws NullPointerException when value is null.
        long time = value;
        Date date = new Date(time);

        SimpleDateFormat simpleDateFormat = getSimpleDateFormat();

        return simpleDateFormat.format(date);
    }

    /**
     * To format the given timestamp value in the format of the user's choice
     *
     * @param value
     * @return String
     */
    public static String formatDate(Timestamp value) {
        String formattedDate = "";
        try {
            // The pattern has whole seconds only, so milliseconds are lost in the round trip.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            // The wall-clock digits of the timestamp in the JVM zone are re-read as UTC. For
            // example, 10:00 local is shown as 15:30 in Asia/Kolkata, whatever the JVM zone is.
            String date = sdf.format(value) + " UTC";
            SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
            formattedDate = simpleDateFormat.format(new Date(date));
            return formattedDate;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the Timestamp's own toString text is returned.
            return value.toString();
        }
    }

    /**
     * To format the given UTC timestamp value in the format of the user's choice
     *
     * @param value
     * @return String
     */
    public static String formatUTCDate(Timestamp value) {
        String formattedDate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            // No zone suffix is added, so Date(String) reads the text back in the JVM zone and the
            // instant is kept, truncated to seconds.
            String date = sdf.format(value);
            SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
            formattedDate = simpleDateFormat.format(new Date(date));
            return formattedDate;
        } catch (Exception e) {
            e.printStackTrace();
            return value.toString();
        }
    }

    /**
     * To format the given IST timestamp value in the format of the user's choice
     *
     * @param value
     * @return String
     */
    public static String formatISTDate(String value) {
        String formattedDate = "";
        try {
            // Expects text in the shape of Date.toString(), which includes a zone name. The zone
            // in the text sets the instant.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
            SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
            formattedDate = simpleDateFormat.format(dateFormat.parse(value));
            return formattedDate;
        } catch (Exception e) {
            e.printStackTrace();
            // Unparseable input is returned unchanged.
            return value;
        }
    }

    /**
     * To format the given timestamp value in the format of the user's choice
     *
     * @param value
     * @return String
     */
    public static String formatDate(String value) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Parsed in the JVM zone. formatDate(Timestamp) then treats these digits as UTC.
            Date parsedDate = sdf.parse(value);
            Timestamp timeStampDate = new Timestamp(parsedDate.getTime());
            return formatDate(timeStampDate);
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * To get the time zone of the specific user
     *
     * @return String
     */
    public static String getTimeZone() {
        Hashtable props = getDateTimeFormats();
        // Throws NullPointerException if no time zone could be loaded.
        return props.get("timeZone").toString();
    }

    /**
     * To get the time format of the specific user
     *
     * @return String
     */
    public static String getTimeFormat() {
        Hashtable props = getDateTimeFormats();
        return props.get("timeFormat").toString();
    }

    /**
     * To get the date format of the specific user
     *
     * @return String
     */
    public static String getDateFormat() {
        Hashtable props = getDateTimeFormats();
        return props.get("dateFormat").toString();
    }

    /**
     * To get the date time format of the specific user
     *
     * @return String
     */
    public static String getDateTimeFormat() {
        Hashtable props = getDateTimeFormats();
        return props.get("dateFormat") + " " + props.get("timeFormat");
    }

    /**
     * To set the loginID of the specified user
     *
     * @param loginId
     */
    public static void setLoginId(Long loginId) {
        // Changes the user for later lookups in the calling thread only.
        threadLoginId.set(loginId);
    }
}
