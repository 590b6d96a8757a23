/*
 * Converts report column values between three forms: raw JSON attributes into database or
 * search-index values (getDBCustomizedValues), stored values into localized display text or popup
 * tables (DataCustomizer and its report and export subclasses), and a user's filter text back into
 * stored values (getReverseCustomData). Each path switches on a ColumnDataType or its numeric
 * code. They share helpers for size and duration formatting, for mapping license SKU codes to
 * resource-bundle keys and back, and for enum lookups. Enum display keys are read once from the
 * O365EnumDetails table into a static JSON cache when the class loads, and every enum lookup reads
 * that cache. A DataCustomizer fixes its bundle and date formats for one user at construction, and
 * ExportDataCustomizer also needs its exportConfig set before SIZE values arrive.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.ip.IPInfoProvider;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataHandlerInterface through the two instance methods, which do the ingest-side
 * conversion; everything else is static or a nested customizer. The class keeps no per-instance
 * state, so any instance behaves the same.
 */
public class DataHandler implements DataHandlerInterface {

    /**
     * Logger for the static helpers and nested customizers; most of them log a caught exception
     * and return a fallback value instead of rethrowing.
     */
    private static Logger logger = Logger.getLogger("DataHandler");

    /**
     * Cache shaped as {columnDataTypeCode: {enumValue: resourceKey}}, filled once by the static
     * block below. It stays null if loading fails, and the enum lookups then hit a
     * NullPointerException that their own catch turns into the raw value or an empty list.
     */
    private static JSONObject enumDetailsObj = null;

    static {
        // Runs at class load, so the database behind getEnumDetailsObj must be reachable before
        // any DataHandler member is first used; a failure is only logged and is not retried
        // anywhere in this class.
        try {
            enumDetailsObj = getEnumDetailsObj();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Ingest path without the search-index flag, so date columns come back as java.sql.Timestamp
     * rather than java.util.Date.
     */
    @Override
    public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject) {
        return getDBCustomizedValues(attrib, columnDataType, dataObject, false);
    }

    /**
     * Reads attrib from a raw row and converts it to the value stored for its column type. Returns
     * null when the attribute is missing or JSON null, when a string type holds a null-like text,
     * or when any conversion throws, since the catch at the end logs and leaves data at null.
     * isElasticSearch only changes which date class is produced: java.util.Date when true,
     * Timestamp otherwise; null counts as false.
     */
    @Override
    public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, Boolean isElasticSearch) {
        // opt returns null for a missing key rather than throwing, so a missing attribute falls
        // through to the null result.
        Object dataValue = dataObject.opt(attrib);

        Object data = null;

        try {
            // O365_ACCOUNT_ID is admitted even when attrib is absent, because that case reads the
            // account id from the row itself rather than from attrib.
            if (!(dataValue == null || dataValue.equals(JSONObject.NULL)) || ColumnDataType.O365_ACCOUNT_ID == columnDataType) {
                String dateString;
                switch (columnDataType) {
                    // String-like types: any non-null value is stored as its String.valueOf text,
                    // so a number such as 42 is stored as "42".
                    case NCHAR:
                    case AAD_AUDITLOG_RESULT:
                    case KEY_VALUE_COLLECTION:
                    case JSONArrayOfValues:
                    case ISO2_COUNTRY_CODE:
                    case IDENTITY:
                    case GUID:
                    case HTML_STRING:
                    case PASSWORD:
                    case ACCOUNT_SKU:
                    case ACCOUNT_SKU_1:
                    case ACCOUNT_SKU_2:
                    case ITEM_TYPE:
                    case EVENT_SOURCE:
                    case MODIFIED_GROUP_TYPE:
                    case USER_PRINCIPAL_NAME:
                    case MAIL_ID:
                    case CLIENT_INFO_STRING:
                    case DOMAIN:
                    case COLUMN_SIZE_UNLIMITED:
                    case JSONArray:
                    case JSONObject:
                    case LICENSE_DETAILS:
                    case LICENSE_DETAILS_1:
                    case LICENSE_DETAILS_2:
                    case LICENSE_SERVICE_DETAILS:
                    case CMDLET_PARAMETERS:
                    case DOMAIN_IN_QUERY:
                    case FORWARD_BASED_ON_INBOX_RULES:
                    case HASH_ID:
                    case SERVICE_DETAILS:
                        // The null-like check is case-insensitive, so "NULL" and "<Null>" are
                        // dropped too; an empty string is not null-like and is stored as "".
                        if (!(dataValue == null || String.valueOf(dataValue).equalsIgnoreCase("null") || String.valueOf(dataValue).equalsIgnoreCase("<null>"))) {
                            data = String.valueOf(dataValue);
                        } else {
                            data = null;
                        }
                        break;
                    // A Boolean passes through; anything else is cast to String and parsed, so
                    // only "true" in any case gives true, while "yes" or "1" give false. A number
                    // makes the cast throw and the result null.
                    case BOOLEAN:
                    case SIGNIN_RESULT:
                        if (!(dataValue == null || dataValue == JSONObject.NULL)) {
                            if (!(dataValue instanceof Boolean)) {
                                data = Boolean.parseBoolean((String) dataValue);
                            } else {
                                data = dataValue;
                            }
                        }
                        break;

                    // Integer-coded and count types are stored as long. The value's text is
                    // parsed, so both 5 and "5" give 5L; "" leaves null, and text such as "5.0" or
                    // "abc" throws NumberFormatException, which the outer catch turns into null.
                    case PERCENT:
                    case LOGON_TYPE:
                    case USER_TYPE:
                    case OBJECT_TYPE_BIGINT:
                    case OPERATION_RESULT_BIGINT:
                    case ENDPOINT_BIGINT:
                    case DEVICE_TYPE_BIGINT:
                    case ADD_ON_TYPE:
                    case RECORD_TYPE:
                    case PWD_DAYS_TO_EXPIRE:
                    case WHOLE_NUMBER:
                    case SEVERITY_MONITORING:
                    case SEVERITY_ALERTS:
                    case BIGINT:
                        String longString = String.valueOf(dataValue);
                        // String.valueOf never returns null, so only the empty test has an effect;
                        // whitespace-only text still reaches parseLong and fails, giving null.
                        if (longString != null && !longString.isEmpty()) {
                            data = Long.parseLong(longString);
                        }
                        break;

                    // Numeric values pass through with whatever Java number type the JSON parser
                    // produced; nothing is narrowed or converted here.
                    case DECIMAL:
                    case INTEGER:
                        data = dataValue;
                        break;

                    // Durations are kept as milliseconds; getUICustomizedDuration later splits
                    // them into days, hours, minutes and seconds for display.
                    case DURATION:
                        String longString1 = String.valueOf(dataValue);
                        if (longString1 != null && !longString1.isEmpty()) {
                            data = Long.parseLong(longString1);
                        }
                        break;

                    // Any value whose text isn't "false" (in any case) counts as true, including
                    // "no", "0" and an empty string.
                    case DEFAULT_TRUE:
                        if (String.valueOf(dataValue).equalsIgnoreCase("false")) {
                            data = false;
                        } else {
                            data = true;
                        }
                        break;

                    // Size text becomes a byte count through getSizeInBytes; a non-String value
                    // makes the cast throw, giving null.
                    case SIZE:
                        data = getSizeInBytes((String) dataValue);
                        break;

                    // The value is epoch milliseconds as a string, and the result is whole days
                    // elapsed since then. The long division truncates toward zero, so 2.7 days ago
                    // gives 2 and a time less than a day in the future gives 0.
                    case DAYS_SINCE:
                        dateString = (String) dataValue;

                        if (dateString != null && !dateString.isEmpty()) {
                            Long diff = System.currentTimeMillis() - Long.parseLong(dateString);
                            data = Long.valueOf(Math.round(diff / 86400000L));
                        }
                        break;

                    // Whole days remaining until the epoch-millisecond value, truncated, so 36
                    // hours ahead gives 1 and 12 hours past gives 0, which is kept. Only a
                    // negative count, meaning at least a full day has passed, is replaced by null.
                    case DAYS_TO_EXPIRE:
                        dateString = (String) dataValue;
                        if (dateString != null && !dateString.isEmpty()) {
                            Long diff = Long.parseLong(dateString) - System.currentTimeMillis();
                            data = Long.valueOf(Math.round(diff / 86400000L));
                            data = (((Long) data).intValue() < 0) ? null : data;
                        }
                        break;

                    // Numeric text is parsed; the word "unlimited" in any case becomes -1, the
                    // sentinel DataCustomizer later shows as the localized unlimited label. Other
                    // non-numeric text throws and gives null.
                    case LIMIT_COUNT:
                        String limit = (String) dataValue;
                        if (limit != null && !limit.isEmpty()) {
                            if (!limit.equalsIgnoreCase("unlimited")) {
                                data = Long.parseLong(limit);
                            } else {
                                data = Long.valueOf(-1L);
                            }
                        }
                        break;

                    // ISO-8601 text is parsed by Joda-Time, so an offset or zone written in the
                    // string is honoured and the exact instant is kept; the result is a
                    // java.util.Date for the search index and a Timestamp otherwise.
                    case DATETIME_UTC_STRING:

                        dateString = (String) dataValue;
                        if (dateString != null && !dateString.isEmpty()) {
                            DateTime d = DateTime.parse(dateString);
                            data = ((isElasticSearch != null) && (isElasticSearch == true)) ? d.toDate() : new Timestamp(d.toDate().getTime());
                        }
                        break;

                    // Handled exactly like DATETIME_UTC_STRING on ingest; the two types differ
                    // only in how DataCustomizer formats them for display.
                    case GMT_DATETIME_UTC_STRING:

                        dateString = (String) dataValue;
                        if (dateString != null && !dateString.isEmpty()) {
                            DateTime d = DateTime.parse(dateString);
                            data = ((isElasticSearch != null) && (isElasticSearch == true)) ? d.toDate() : new Timestamp(d.toDate().getTime());
                        }
                        break;

                    // The row must carry a boolean DECODE_IMMUTABLE_ID; if it is absent getBoolean
                    // throws and the value becomes null. When true the base64 id becomes a braced
                    // GUID string through decodeImmutableId, otherwise it is stored as given.
                    case IMMUTABLE_ID:
                        boolean decode = dataObject.getBoolean("DECODE_IMMUTABLE_ID");
                        data = decode ? decodeImmutableId((String) dataValue) : dataValue;
                        break;

                    // The id always comes from the row's O365_ACCOUNT_ID field whatever attrib
                    // names; if that field is missing or not numeric, getLong throws and the
                    // result is null.
                    case O365_ACCOUNT_ID:
                        data = dataObject.getLong("O365_ACCOUNT_ID");
                        break;

                    // Lower-casing gives one form per id, so the same object id sent in different
                    // cases is stored identically.
                    case OBJECT_ID:
                        data = ((String) dataValue).toLowerCase();
                        break;
                    // Maps an address-like value to a domain id. Everything after the first "@" is
                    // taken, or the whole string when there is none, since indexOf gives -1 and
                    // the start becomes 0. The lower-cased domain is then looked up in the row's
                    // O365_DOMAINS object, and an unknown domain stores null.
                    case O365_DOMAIN_ID_Domain:
                    case O365_DOMAIN_ID:
                        String domain = ((String) dataValue).substring(((String) dataValue).indexOf("@") + 1);
                        domain = domain.toLowerCase();
                        data = (dataObject.getJSONObject("O365_DOMAINS").has(domain)) ? dataObject.getJSONObject("O365_DOMAINS").getLong(domain) : null;
                        break;
                    // Cuts the value just before the character preceding the marker; for
                    // "a/b/ExchangeActiveSyncDevices/c" the marker starts at index 4 and the
                    // result is "a/b". Values without the marker pass unchanged.
                    case USER_CN:
                        String userCn = (String) dataValue;
                        data = ((userCn != null) && (userCn.indexOf("ExchangeActiveSyncDevices") != -1)) ? userCn.substring(0, userCn.indexOf("ExchangeActiveSyncDevices") - 1) : userCn;
                        break;
                    // Only the two null-like texts are dropped; any other value, of any type, is
                    // stored unchanged.
                    case IP:
                        if (dataValue != null && (String.valueOf(dataValue).equalsIgnoreCase("null") || String.valueOf(dataValue).equalsIgnoreCase("<null>"))) {
                            data = null;
                        } else {
                            data = dataValue;
                        }
                        break;
                    // Stores a country code looked up from the address by IPInfoProvider. The
                    // lookup is skipped, leaving null, for null-like text and whenever
                    // ProductHandler.BUILD_ARCHITECTURE contains "32".
                    case IP_TO_COUNTRY:
                        if (dataValue != null) {
                            String ip = String.valueOf(dataValue);
                            if (ip.equalsIgnoreCase("null") || ip.equalsIgnoreCase("<null>") || ProductHandler.BUILD_ARCHITECTURE.contains("32")) {
                                data = null;
                            } else {
                                data = IPInfoProvider.getCountryCode(ip);
                            }
                        }
                        break;
                    // Date columns accept either epoch milliseconds written as digits or text
                    // beginning with a "yyyy-MM-dd" date read in UTC. Empty text stays null, and a
                    // non-String value makes the cast throw, also giving null.
                    case DATETIME:
                    case GMT_DATE:
                    case FUTURE_DATE:
                    case GMT_DATE_FUTURE:
                    case DATETIME_MFA_REMEMBER_DEVICE:
                    case PWD_EXPIRY_DATE:
                        if (dataValue != null && dataValue != JSONObject.NULL && !((String) dataValue).isEmpty()) {

                            dateString = (String) dataValue;
                            // StringUtils.isNumeric accepts digits only, so any minus sign fails
                            // it; the two exact negative literals are admitted separately so they
                            // can be clamped below. Any other negative text falls to the date
                            // parser, fails, and gives null.
                            if (StringUtils.isNumeric(dateString) || dateString.equalsIgnoreCase("-62135596800000") || dateString.equalsIgnoreCase("-62135568000000")) {
                                Long timeLong = Long.parseLong(dateString);
                                // Non-positive milliseconds are clamped to 0, so "0" and both
                                // admitted negative literals all become the epoch instant.
                                timeLong = (timeLong > 0) ? timeLong : 0;
                                data = ((isElasticSearch != null) && (isElasticSearch == true)) ? new Date(timeLong) : new Timestamp(timeLong);
                            } else {
                                // DateFormat.parse reads only as much text as the pattern needs,
                                // so trailing time text is ignored and the result is midnight UTC
                                // of that day; text not starting with the pattern throws
                                // ParseException and gives null.
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = format.parse(dateString);

                                // Same class rule as the numeric branch: java.util.Date for the
                                // search index, Timestamp otherwise.
                                data = ((isElasticSearch != null) && (isElasticSearch == true)) ? new Date(date.getTime()) : new Timestamp(date.getTime());
                            }
                        }
                        break;

                    // Types not listed above store the raw JSON value unchanged.
                    default:
                        data = dataValue;
                        break;
                }
            }
        } catch (Exception e) {
            // Every conversion failure ends here: it is logged at INFO and the method returns
            // data, which is still null on each of the failing paths above.
            LOGGER.log(Level.INFO, "DataHandler : Exception while customizing data", e);
        }

        return data;
    }

    /**
     * Parses size text into a byte count. Plain digits are read directly; otherwise the number
     * inside "(... bytes)" is used with commas removed, so "1.5 GB (1,610,612,736 bytes)" gives
     * 1610612736. null, "" and "0" give 0, while "unlimited" and any text that fails parsing give
     * -1, the value getUICustomizedSize shows as unlimited.
     */
    public static Long getSizeInBytes(String size) {
        Long sizeInBytes = -1L;

        try {
            // Surrounding whitespace is tolerated only for the all-digits form, so " 42 " gives
            // 42.
            if (size != null && !size.isEmpty() && size.trim().matches("[0-9]+")) {
                sizeInBytes = Long.parseLong(size.trim());
            } else if (size != null && !size.isEmpty() && !size.equalsIgnoreCase("unlimited") && !size.equalsIgnoreCase("0")) {
                // The number runs from just after the first "(" to two characters before "bytes",
                // skipping the space, which matches the "(1,536 bytes)" tail getUICustomizedSize
                // appends. Without both markers substring throws and the result stays -1;
                // whitespace-only text lands here too and comes back -1.
                size = size.substring(size.indexOf("(") + 1, size.indexOf("bytes") - 1).replaceAll(",", "");
                sizeInBytes = Long.parseLong(size);
            } else if (size == null || size.trim().isEmpty() || size.equalsIgnoreCase("0")) {
                // Reached only for null, "" and "0"; everything else non-empty was taken by one of
                // the branches above.
                sizeInBytes = 0L;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sizeInBytes;
    }

    /**
     * Formats a byte count for display, and callers pass the result to rb.getString. -1 returns
     * the unlimited resource key, 0 returns "0" and counts under 1024 give e.g. "512 bytes".
     * Larger counts use the biggest unit that fits plus the exact count, so 1536 gives "1.500
     * KB(1,536 bytes)".
     */
    public static String getUICustomizedSize(long bytes) {
        String formatSize = "0";

        try {
            // -1 is the shared unlimited sentinel that getSizeInBytes returns for "unlimited" and
            // for unreadable size text.
            if (bytes == -1L) {
                formatSize = "o365.report.value_size.unlimited";
            } else if (bytes == 0L) {
                formatSize = "0";
            } else if (bytes < 1024L) {
                formatSize = bytes + " bytes";
            } else {
                // The index equals the power of 1024, so units[0] is never reached; counting down
                // makes the first unit that fits the largest one, and even Long.MAX_VALUE fits EB
                // because it exceeds 1024 to the sixth.
                String[] units = {"", "KB", "MB", "GB", "TB", "PB", "EB"};
                for (int i = 6; i > 0; i--) {
                    double step = Math.pow(1024.0D, i);
                    if (bytes >= step) {
                        formatSize = String.format("%3.3f %s", new Object[]{Double.valueOf(bytes / step),
                            units[i]});
                        break;
                    }
                }
                // The exact count is appended with grouping separators in the default locale's
                // format, giving the "(n bytes)" tail that getSizeInBytes reads back.
                formatSize = formatSize + "(" + String.format("%,d", new Object[]{Long.valueOf(bytes)}) + " bytes)";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return formatSize;
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds, leaving out zero parts and using
     * the singular for 1. 90061000 ms gives "1 Day 1 Hour 1 Minute 1 Second" and 7200000 gives "2
     * Hours". -1 returns the unlimited resource key; 0, anything under one second and other
     * negatives give "0".
     */
    public static String getUICustomizedDuration(long millisec) {
        String formatDuration = "0";
        try {
            if (millisec == -1L) {
                formatDuration = "o365.report.value_size.unlimited";
            } else if (millisec == 0L) {
                formatDuration = "0";
            } else {
                // Each unit is computed as a total first and then reduced modulo its parent unit;
                // days are never reduced, so 400 days print as "400 Days".
                long seconds = millisec / 1000L;
                long minutes = seconds / 60L;
                long hours = minutes / 60L;
                long days = hours / 24L;

                seconds %= 60L;
                minutes %= 60L;
                hours %= 24L;

                if (days > 0L) {
                    formatDuration = days + "";
                    if (days == 1L) {
                        formatDuration = formatDuration + " Day";
                    } else {
                        formatDuration = formatDuration + " Days";
                    }
                }

                // A part is joined with a leading space only when an earlier part was written;
                // otherwise it replaces the initial "0", so the text never starts with a space.
                if (hours > 0L) {
                    if (days > 0L) {
                        formatDuration = formatDuration + " " + hours;
                    } else {
                        formatDuration = hours + "";
                    }
                    if (hours == 1L) {
                        formatDuration = formatDuration + " Hour";
                    } else {
                        formatDuration = formatDuration + " Hours";
                    }
                }

                if (minutes > 0L) {
                    if (hours > 0L || days > 0L) {
                        formatDuration = formatDuration + " " + minutes;
                    } else {
                        formatDuration = minutes + "";
                    }
                    if (minutes == 1L) {
                        formatDuration = formatDuration + " Minute";
                    } else {
                        formatDuration = formatDuration + " Minutes";
                    }
                }

                if (seconds > 0L) {
                    if (minutes > 0L || hours > 0L || days > 0L) {
                        formatDuration = formatDuration + " " + seconds;
                    } else {
                        formatDuration = seconds + "";
                    }
                    if (seconds == 1L) {
                        formatDuration = formatDuration + " Second";
                    } else {
                        formatDuration = formatDuration + " Seconds";
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return formatDuration;
    }

    /**
     * Maps a license or service SKU code to the resource-bundle key of its display name. Anything
     * up to the last ":" is dropped and the rest upper-cased, so "tenant:enterprisepack" is looked
     * up as ENTERPRISEPACK. An unlisted code is returned as that upper-cased code itself; a null
     * argument throws NullPointerException.
     */
    public static String getDispNameForAccountSKU(String accountSKU) {
        String accountSKUType = accountSKU.contains(":") ? accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase() : accountSKU.toUpperCase();
        // DESKLESSPACK and DESKLESSPACK_YAMMER share one key, returned from the final else;
        // getAccountSKUfromKeyValue adds both codes when that key's label matches.
        if (!accountSKUType.equals("DESKLESSPACK") && !accountSKUType.equals("DESKLESSPACK_YAMMER")) {
            // Each test is an exact match on the upper-cased code, so branch order only matters
            // when a code is tested more than once, where the earlier branch wins. A key added
            // here needs a matching test in getAccountSKUfromKeyValue, or filtering by its display
            // name won't find the code.
            if (accountSKUType.equals("DESKLESSWOFFPACK")) {
                return "o365.report.license_details.license_type_desklesswoffpack";
            } else if (accountSKUType.equals("LITEPACK")) {
                return "o365.report.license_details.license_type_litepack";
            } else if (accountSKUType.equals("EXCHANGESTANDARD")) {
                return "o365.report.license_details.license_type_exchangestandard";
            } else if (accountSKUType.equals("STANDARDPACK")) {
                return "o365.report.license_details.license_type_standardpack";
            } else if (accountSKUType.equals("STANDARDWOFFPACK")) {
                return "o365.report.license_details.license_type_standardwoffpack";
            } else if (accountSKUType.equals("ENTERPRISEPACK")) {
                return "o365.report.license_details.license_type_enterprisepack";
            } else if (accountSKUType.equals("CRMSTANDARD")) {
                return "o365.report.license_details.license_type_crmstandard";
            } else if (accountSKUType.equals("POWER_BI_STANDALONE")) {
                return "o365.report.license_details.license_type_powerbistandalone";
            } else if (accountSKUType.equals("VISIOCLIENT")) {
                return "o365.report.license_details.license_type_visioclient";
            } else if (accountSKUType.equals("WACONEDRIVESTANDARD")) {
                return "o365.report.license_details.license_type_waconedrivestandard";
            } else if (accountSKUType.equals("PROJECTESSENTIALS")) {
                return "o365.report.license_details.license_type_projectessentials";
            } else if (accountSKUType.equals("RIGHTSMANAGEMENT_ADHOC")) {
                return "o365.report.license_details.license_type_rightsmanagement_adhoc";
            } else if (accountSKUType.equals("RIGHTSMANAGEMENT")) {
                return "o365.report.license_details.license_type_rightsmanagement";
            } else if (accountSKUType.equals("EXCHANGEARCHIVE")) {
                return "o365.report.license_details.license_type_exchangearchive";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION")) {
                return "o365.report.license_details.license_type_officesubscription";
            } else if (accountSKUType.equals("PROJECTCLIENT")) {
                return "o365.report.license_details.license_type_projectclient";
            } else if (accountSKUType.equals("ENTERPRISEPACKLRG")) {
                return "o365.report.license_details.license_type_enterprisepacklrg";
            } else if (accountSKUType.equals("ENTERPRISEWITHSCAL")) {
                return "o365.report.license_details.license_type_enterprisewithscal";
            } else if (accountSKUType.equals("STANDARDPACK_STUDENT")) {
                return "o365.report.license_details.license_type_standardpack_student";
            } else if (accountSKUType.equals("STANDARDWOFFPACKPACK_STUDENT")) {
                return "o365.report.license_details.license_type_standardwoffpackpack_student";
            } else if (accountSKUType.equals("ENTERPRISEPACK_STUDENT")) {
                return "o365.report.license_details.license_type_enterprisepack_student";
            } else if (accountSKUType.equals("ENTERPRISEWITHSCAL_STUDENT")) {
                return "o365.report.license_details.license_type_enterprisewithscal_student";
            } else if (accountSKUType.equals("STANDARDPACK_FACULTY")) {
                return "o365.report.license_details.license_type_standardpack_faculty";
            } else if (accountSKUType.equals("STANDARDWOFFPACKPACK_FACULTY")) {
                return "o365.report.license_details.license_type_standardwoffpackpack_faculty";
            } else if (accountSKUType.equals("ENTERPRISEPACK_FACULTY")) {
                return "o365.report.license_details.license_type_enterprisepack_faculty";
            } else if (accountSKUType.equals("ENTERPRISEWITHSCAL_FACULTY")) {
                return "o365.report.license_details.license_type_enterprisewithscal_faculty";
            } else if (accountSKUType.equals("ENTERPRISEPACK_B_PILOT")) {
                return "o365.report.license_details.license_type_enterprisepack_b_pilot";
            } else if (accountSKUType.equals("STANDARD_B_PILOT")) {
                return "o365.report.license_details.license_type_standard_b_pilot";
            } else if (accountSKUType.equals("EOP_ENTERPRISE")) {
                return "o365.report.license_details.license_type_eop_enterprise";
            } else if (accountSKUType.equals("O365_BUSINESS")) {
                return "o365.report.license_details.license_type_o365_business";
            } else if (accountSKUType.equals("ENTERPRISEPREMIUM_NOPSTNCONF")) {
                // Exact equality keeps ENTERPRISEPREMIUM_NOPSTNCONF and ENTERPRISEPREMIUM apart
                // even though one name begins with the other, and code and key are spelled
                // differently here.
                return "o365.report.license_details.license_type_enterprisepack_without_pstn";
            } else if (accountSKUType.equals("ENTERPRISEPREMIUM")) {
                return "o365.report.license_details.license_type_enterprise_premium";
            } else if (accountSKUType.equals("ENTERPRISEPACKWITHOUTPROPLUS")) {
                return "o365.report.license_details.license_type_enterprisepack_without_proplus";
            } else if (accountSKUType.equals("O365_BUSINESS_PREMIUM")) {
                return "o365.report.license_details.license_type_office_365_business_premium";
            } else if (accountSKUType.equals("AAD_PREMIUM_P2")) {
                return "o365.report.license_details.license_type_aad_p2";
            } else if (accountSKUType.equals("POWER_BI_STANDARD")) {
                return "o365.report.license_details.license_type_power_bi";
            } else if (accountSKUType.equals("LITEPACK_P2")) {
                return "o365.report.license_details.license_type_litepack_p2";
            } else if (accountSKUType.equals("EXCHANGE_L_STANDARD")) {
                return "o365.report.license_details.license_type_exchange_l_standard";
            } else if (accountSKUType.equals("MCOLITE")) {
                return "o365.report.license_details.license_type_mcolite";
            } else if (accountSKUType.equals("SHAREPOINTLITE")) {
                return "o365.report.license_details.license_type_sharepointlite";
            } else if (accountSKUType.equals("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ")) {
                return "o365.report.license_details.license_type_office_pro_plus_subscription_smbiz";
            } else if (accountSKUType.equals("MIDSIZEPACK")) {
                return "o365.report.license_details.license_type_midsizepack";
            } else if (accountSKUType.equals("EXCHANGE_S_STANDARD_MIDMARKET")) {
                return "o365.report.license_details.license_type_exchange_s_standard_midmarket";
            } else if (accountSKUType.equals("MCOSTANDARD_MIDMARKET")) {
                return "o365.report.license_details.license_type_mcostandard_midmarket";
            } else if (accountSKUType.equals("SHAREPOINTENTERPRISE_MIDMARKET")) {
                return "o365.report.license_details.license_type_sharepointenterprise_midmarket";
            } else if (accountSKUType.equals("SHAREPOINTWAC")) {
                return "o365.report.license_details.license_type_sharepointwac";
            } else if (accountSKUType.equals("YAMMER_MIDSIZE")) {
                return "o365.report.license_details.license_type_yammer_midsize";
            } else if (accountSKUType.equals("EXCHANGE_S_STANDARD")) {
                return "o365.report.license_details.license_type_exchange_s_standard";
            } else if (accountSKUType.equals("MCOSTANDARD")) {
                return "o365.report.license_details.license_type_mcostandard";
            } else if (accountSKUType.equals("SHAREPOINTENTERPRISE")) {
                return "o365.report.license_details.license_type_sharepointenterprise";
            } else if (accountSKUType.equals("RMS_S_ENTERPRISE")) {
                return "o365.report.license_details.license_type_rms_s_enterprise";
            } else if (accountSKUType.equals("YAMMER_ENTERPRISE")) {
                return "o365.report.license_details.license_type_yammer_enterprise";
            } else if (accountSKUType.equals("MCVOICECONF")) {
                return "o365.report.license_details.license_type_mcvoiceconf";
            } else if (accountSKUType.equals("EXCHANGE_S_DESKLESS")) {
                return "o365.report.license_details.license_type_exchange_s_deskless";
            } else if (accountSKUType.equals("SHAREPOINTDESKLESS")) {
                return "o365.report.license_details.license_type_sharepointdeskless";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_FACULTY")) {
                return "o365.report.license_details.license_type_standardwoffpack_faculty";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_STUDENT")) {
                return "o365.report.license_details.license_type_standardwoffpack_student";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_IW_STUDENT")) {
                return "o365.report.license_details.license_type_standardwoffpack_iw_student";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_IW_FACULTY")) {
                return "o365.report.license_details.license_type_standardwoffpack_iw_faculty";
            } else if (accountSKUType.equals("EOP_ENTERPRISE_FACULTY")) {
                return "o365.report.license_details.license_type_eop_enterprise_faculty";
            } else if (accountSKUType.equals("EXCHANGESTANDARD_STUDENT")) {
                return "o365.report.license_details.license_type_exchangestandard_student";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION_STUDENT")) {
                return "o365.report.license_details.license_type_officesubscription_student";
            } else if (accountSKUType.equals("STANDARDPACK_GOV")) {
                // Suffixed codes such as the _GOV ones are never reduced to their base code, so
                // each variant needs its own branch and key.
                return "o365.report.license_details.license_type_standardpack_gov";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_GOV")) {
                return "o365.report.license_details.license_type_standardwoffpack_gov";
            } else if (accountSKUType.equals("ENTERPRISEPACK_GOV")) {
                return "o365.report.license_details.license_type_enterprisepack_gov";
            } else if (accountSKUType.equals("ENTERPRISEWITHSCAL_GOV")) {
                return "o365.report.license_details.license_type_enterprisewithscal_gov";
            } else if (accountSKUType.equals("DESKLESSPACK_GOV")) {
                return "o365.report.license_details.license_type_desklesspack_gov";
            } else if (accountSKUType.equals("ESKLESSWOFFPACK_GOV")) {
                return "o365.report.license_details.license_type_esklesswoffpack_gov";
            } else if (accountSKUType.equals("EXCHANGESTANDARD_GOV")) {
                return "o365.report.license_details.license_type_exchangestandard_gov";
            } else if (accountSKUType.equals("EXCHANGEENTERPRISE_GOV")) {
                return "o365.report.license_details.license_type_exchangeenterprise_gov";
            } else if (accountSKUType.equals("SHAREPOINTDESKLESS_GOV")) {
                return "o365.report.license_details.license_type_sharepointdeskless_gov";
            } else if (accountSKUType.equals("EXCHANGE_S_DESKLESS_GOV")) {
                return "o365.report.license_details.license_type_exchange_s_deskless_gov";
            } else if (accountSKUType.equals("RMS_S_ENTERPRISE_GOV")) {
                return "o365.report.license_details.license_type_rms_s_enterprise_gov";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION_GOV")) {
                return "o365.report.license_details.license_type_officesubscription_gov";
            } else if (accountSKUType.equals("MCOSTANDARD_GOV")) {
                return "o365.report.license_details.license_type_mcostandard_gov";
            } else if (accountSKUType.equals("SHAREPOINTWAC_GOV")) {
                return "o365.report.license_details.license_type_sharepointwac_gov";
            } else if (accountSKUType.equals("SHAREPOINTENTERPRISE_GOV")) {
                return "o365.report.license_details.license_type_sharepointenterprise_gov";
            } else if (accountSKUType.equals("EXCHANGE_S_ENTERPRISE_GOV")) {
                return "o365.report.license_details.license_type_exchange_s_enterprise_gov";
            } else if (accountSKUType.equals("EXCHANGE_S_ARCHIVE_ADDON_GOV")) {
                return "o365.report.license_details.license_type_exchange_s_archive_addon_gov";
            } else if (accountSKUType.equals("EXCHANGETELCO")) {
                return "o365.report.license_details.license_type_exchangetelco";
            } else if (accountSKUType.equals("SHAREPOINTSTORAGE")) {
                return "o365.report.license_details.license_type_sharepointstorage";
            } else if (accountSKUType.equals("SHAREPOINTPARTNER")) {
                return "o365.report.license_details.license_type_sharepointpartner";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_1")) {
                return "o365.report.license_details.license_type_projectonline_plan_1";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_2")) {
                return "o365.report.license_details.license_type_projectonline_plan_2";
            } else if (accountSKUType.equals("PROJECT_CLIENT_SUBSCRIPTION")) {
                return "o365.report.license_details.license_type_project_client_subscription";
            } else if (accountSKUType.equals("VISIO_CLIENT_SUBSCRIPTION")) {
                return "o365.report.license_details.license_type_visio_client_subscription";
            } else if (accountSKUType.equals("INTUNE_A")) {
                return "o365.report.license_details.license_type_intune_a";
            } else if (accountSKUType.equals("CRMTESTINSTANCE")) {
                return "o365.report.license_details.license_type_crmtestinstance";
            } else if (accountSKUType.equals("ONEDRIVESTANDARD")) {
                return "o365.report.license_details.license_type_onedrivestandard";
            } else if (accountSKUType.equals("SQL_IS_SSIM")) {
                return "o365.report.license_details.license_type_sql_is_ssim";
            } else if (accountSKUType.equals("BI_AZURE_P1")) {
                return "o365.report.license_details.license_type_bi_azure_p1";
            } else if (accountSKUType.equals("PROJECT_ESSENTIALS")) {
                return "o365.report.license_details.license_type_project_essentials";
            } else if (accountSKUType.equals("CRMIUR")) {
                return "o365.report.license_details.license_type_crmiur";
            } else if (accountSKUType.equals("NBPROFESSIONALFORCRM")) {
                return "o365.report.license_details.license_type_nbprofessionalforcrm";
            } else if (accountSKUType.equals("AAD_PREMIUM")) {
                return "o365.report.license_details.license_type_aad_premium";
            } else if (accountSKUType.equals("MFA_PREMIUM")) {
                return "o365.report.license_details.license_type_mfa_premium";
            } else if (accountSKUType.equals("CRMPLAN2")) {
                return "o365.report.license_details.license_type_crmplan2";
            } else if (accountSKUType.equals("EMS")) {
                return "o365.report.license_details.license_type_ems";
            } else if (accountSKUType.equals("EXCHANGE_S_ENTERPRISE")) {
                return "o365.report.license_details.license_type_exchange_s_enterprise";
            } else if (accountSKUType.equals("EXCHANGEENTERPRISE")) {
                return "o365.report.license_details.license_type_exchangeenterprise";
            } else if (accountSKUType.equals("FLOW_FREE")) {
                return "o365.report.license_details.license_type_flow_free";
            } else if (accountSKUType.equals("INTUNE_A_VL")) {
                return "o365.report.license_details.license_type_intune_a_vl";
            } else if (accountSKUType.equals("IT_ACADEMY_AD")) {
                return "o365.report.license_details.license_type_it_academy_ad";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION_FACULTY")) {
                return "o365.report.license_details.license_type_officesubscription_faculty";
            } else if (accountSKUType.equals("POWER_BI_INDIVIDUAL_USER")) {
                return "o365.report.license_details.license_type_power_bi_individual_user";
            } else if (accountSKUType.equals("POWERAPPS_INDIVIDUAL_USER")) {
                return "o365.report.license_details.license_type_powerapps_individual_user";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_FACULTY")) {
                return "o365.report.license_details.license_type_projectonline_plan_1_faculty";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_STUDENT")) {
                return "o365.report.license_details.license_type_projectonline_plan_1_student";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_2_FACULTY")) {
                return "o365.report.license_details.license_type_projectonline_plan_2_faculty";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_2_STUDENT")) {
                return "o365.report.license_details.license_type_projectonline_plan_2_student";
            } else if (accountSKUType.equals("PROJECTPROFESSIONAL")) {
                return "o365.report.license_details.license_type_projectprofessional";
            } else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_FACULTY")) {
                return "o365.report.license_details.license_type_rightsmanagement_standard_faculty";
            } else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_STUDENT")) {
                return "o365.report.license_details.license_type_rightsmanagement_standard_student";
            } else if (accountSKUType.equals("SHAREPOINTSTANDARD")) {
                return "o365.report.license_details.license_type_sharepointstandard";
            } else if (accountSKUType.equals("STREAM")) {
                return "o365.report.license_details.license_type_stream";
            } else if (accountSKUType.equals("WACSHAREPOINTSTD")) {
                return "o365.report.license_details.license_type_wacsharepointstd";
            } else if (accountSKUType.equals("STREAM_O365_E3")) {
                return "o365.report.license_details.license_type_stream_o365_e3";
            } else if (accountSKUType.equals("FORMS_PLAN_E3")) {
                return "o365.report.license_details.license_type_forms_plan_e3";
            } else if (accountSKUType.equals("DYN365_ENTERPRISE_PLAN1")) {
                return "o365.report.license_details.license_type_dyn365_enterprise_plan1";
            } else if (accountSKUType.equals("DYN365_ENTERPRISE_PLAN2")) {
                return "o365.report.license_details.license_type_dyn365_enterprise_plan2";
            } else if (accountSKUType.equals("MCOPSTNC")) {
                // Some keys sit outside the license_type_ naming, as this one does;
                // getAccountSKUfromKeyValue tests the same key name for MCOPSTNC, so the mapping
                // still works both ways.
                return "o365.report.license_details.mcopstnc";
            } else if (accountSKUType.equals("EXCHANGEENTERPRISE_DE")) {
                // The _DE codes follow the same rule: an exact branch per code, with no fallback
                // between a suffixed code and its plain form.
                return "o365.report.license_details.license_type_exchangeenterprise_de";
            } else if (accountSKUType.equals("ENTERPRISEPACK_DE")) {
                return "o365.report.license_details.license_type_enterprisepack_de";
            } else if (accountSKUType.equals("O365_BUSINESS_ESSENTIALS_DE")) {
                return "o365.report.license_details.license_type_o365_business_essentials_de";
            } else if (accountSKUType.equals("POWER_BI_PRO_DE")) {
                return "o365.report.license_details.license_type_power_bi_pro_de";
            } else if (accountSKUType.equals("PROJECTPREMIUM_DE")) {
                return "o365.report.license_details.license_type_projectpremium_de";
            } else if (accountSKUType.equals("EOP_ENTERPRISE_DE")) {
                return "o365.report.license_details.license_type_eop_enterprise_de";
            } else if (accountSKUType.equals("POWER_BI_PRO_FACULTY_DE")) {
                return "o365.report.license_details.license_type_power_bi_pro_faculty_de";
            } else if (accountSKUType.equals("SHAREPOINTENTERPRISE_DE")) {
                return "o365.report.license_details.license_type_sharepointenterprise_de";
            } else if (accountSKUType.equals("MCOPLUSCAL_DE")) {
                return "o365.report.license_details.license_type_mcopluscal_de";
            } else if (accountSKUType.equals("EQUIVIO_ANALYTICS_FACULTY_DE")) {
                return "o365.report.license_details.license_type_equivio_analytics_faculty_de";
            } else if (accountSKUType.equals("SHAREPOINTSTORAGE_DE")) {
                return "o365.report.license_details.license_type_sharepointstorage_de";
            } else if (accountSKUType.equals("O365_BUSINESS_DE")) {
                return "o365.report.license_details.license_type_o365_business_de";
            } else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE")) {
                return "o365.report.license_details.license_type_rightsmanagement_standard_faculty_de";
            } else if (accountSKUType.equals("STANDARDWOFFPACK_FACULTY_DE")) {
                return "o365.report.license_details.license_type_standardwoffpack_faculty_de";
            } else if (accountSKUType.equals("ATP_ENTERPRISE_FACULTY_DE")) {
                return "o365.report.license_details.license_type_atp_enterprise_faculty_de";
            } else if (accountSKUType.equals("LOCKBOX_FACULTY_DE")) {
                return "o365.report.license_details.license_type_lockbox_faculty_de";
            } else if (accountSKUType.equals("MCOIMP_DE")) {
                return "o365.report.license_details.license_type_mcoimp_de";
            } else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_DE")) {
                return "o365.report.license_details.license_type_projectonline_plan_1_de";
            } else if (accountSKUType.equals("PROJECTESSENTIALS_DE")) {
                return "o365.report.license_details.license_type_projectessentials_de";
            } else if (accountSKUType.equals("STANDARDPACK_DE")) {
                return "o365.report.license_details.license_type_standardpack_de";
            } else if (accountSKUType.equals("EQUIVIO_ANALYTICS_DE")) {
                return "o365.report.license_details.license_type_equivio_analytics_de";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION_DE")) {
                return "o365.report.license_details.license_type_officesubscription_de";
            } else if (accountSKUType.equals("LOCKBOX_DE")) {
                return "o365.report.license_details.license_type_lockbox_de";
            } else if (accountSKUType.equals("ATP_ENTERPRISE_DE")) {
                return "o365.report.license_details.license_type_atp_enterprise_de";
            } else if (accountSKUType.equals("O365_BUSINESS_PREMIUM_DE")) {
                return "o365.report.license_details.license_type_o365_business_premium_de";
            } else if (accountSKUType.equals("EXCHANGESTANDARD_DE")) {
                return "o365.report.license_details.license_type_exchangestandard_de";
            } else if (accountSKUType.equals("EXCHANGEARCHIVE_ADDON_DE")) {
                return "o365.report.license_details.license_type_exchangearchive_addon_de";
            } else if (accountSKUType.equals("WACONEDRIVESTANDARD_DE")) {
                return "o365.report.license_details.license_type_waconedrivestandard_de";
            } else if (accountSKUType.equals("EXCHANGEDESKLESS_DE")) {
                return "o365.report.license_details.license_type_exchangedeskless_de";
            } else if (accountSKUType.equals("MCOSTANDARD_DE")) {
                return "o365.report.license_details.license_type_mcostandard_de";
            } else if (accountSKUType.equals("WACONEDRIVEENTERPRISE_DE")) {
                return "o365.report.license_details.license_type_waconedriveenterprise_de";
            } else if (accountSKUType.equals("ENTERPRISEWITHSCAL_DE")) {
                return "o365.report.license_details.license_type_enterprisewithscal_de";
            } else if (accountSKUType.equals("OFFICESUBSCRIPTION_FACULTY_DE")) {
                return "o365.report.license_details.license_type_officesubscription_faculty_de";
            } else if (accountSKUType.equals("DESKLESSPACK_DE")) {
                return "o365.report.license_details.license_type_desklesspack_de";
            } else if (accountSKUType.equals("PROJECTPROFESSIONAL_DE")) {
                return "o365.report.license_details.license_type_projectprofessional_de";
            } else if (accountSKUType.equals("SHAREPOINTSTANDARD_DE")) {
                return "o365.report.license_details.license_type_sharepointstandard_de";
            } else if (accountSKUType.equals("VISIOCLIENT_DE")) {
                return "o365.report.license_details.license_type_visioclient_de";
            } else if (accountSKUType.equals("EXCHANGESTANDARD_DE")) {
                return "o365.report.license_details.license_type_exchangestandard_de";
            } else if (accountSKUType.equals("O365_BUSINESS_DE")) {
                return "o365.report.license_details.license_type_o365_business_de";
            } else if (accountSKUType.equals("O365_BUSINESS_PREMIUM_DE")) {
                return "o365.report.license_details.license_type_o365_business_premium_de";
            } else if (accountSKUType.equals("O365_BUSINESS_ESSENTIALS_DE")) {
                return "o365.report.license_details.license_type_o365_business_essentials_de";
            } else if (accountSKUType.equals("MCOSTANDARD_DE")) {
                return "o365.report.license_details.license_type_mcostandard_de";
            } else if (accountSKUType.equals("MS_TEAMS_IW")) {
                return "o365.report.license_details.license_type_ms_teams_iw";
            } else if (accountSKUType.equals("POWERAPPS_VIRAL")) {
                return "o365.report.license_details.license_type_powerapps_viral";
            } else if (accountSKUType.equals("FLOW_O365_P2")) {
                return "o365.report.license_details.license_type_flow_o365_p2";
            } else if (accountSKUType.equals("POWERAPPS_O365_P2")) {
                return "o365.report.license_details.license_type_powerapps_o365_p2";
            } else if (accountSKUType.equals("TEAMS1")) {
                return "o365.report.license_details.license_type_teams1";
            } else if (accountSKUType.equals("PROJECTWORKMANAGEMENT")) {
                return "o365.report.license_details.license_type_projectworkmanagement";
            } else if (accountSKUType.equals("INTUNE_O365")) {
                return "o365.report.license_details.license_type_intune_o365";
            } else if (accountSKUType.equals("SWAY")) {
                return "o365.report.license_details.license_type_sway";
            } else if (accountSKUType.equals("BI_AZURE_P0")) {
                return "o365.report.license_details.license_type_bi_azure_p0";
            } else if (accountSKUType.equals("RMS_S_ADHOC")) {
                // RMS_S_ADHOC maps to a key not spelled like the code, and the reverse lookup
                // tests that same key for it.
                return "o365.report.license_details.license_type_rms_adhoc";
            } else if (accountSKUType.equals("TEAMS_COMMERCIAL_TRIAL")) {
                return "o365.report.license_details.license_type_teams_commercial_trial";
            } else if (accountSKUType.equals("KAIZALA_O365_P3")) {
                // From here most keys drop the license_type_ segment; each must match, character
                // for character, the key tested in getAccountSKUfromKeyValue.
                return "o365.report.license_details.kaizala_o365_p3";
            } else if (accountSKUType.equals("MYANALYTICS_P2")) {
                return "o365.report.license_details.myanalytics_p2";
            } else if (accountSKUType.equals("BPOS_S_TODO_2")) {
                return "o365.report.license_details.bpos_s_todo_2";
            } else if (accountSKUType.equals("MICROSOFT_SEARCH")) {
                return "o365.report.license_details.microsoft_search";
            } else if (accountSKUType.equals("WHITEBOARD_PLAN2")) {
                return "o365.report.license_details.whiteboard_plan2";
            } else if (accountSKUType.equals("MIP_S_CLP1")) {
                return "o365.report.license_details.mip_s_clp1";
            } else if (accountSKUType.equals("FLOW_P2_VIRAL_REAL")) {
                return "o365.report.license_details.flow_p2_viral_real";
            } else if (accountSKUType.equals("DYN365_CDS_VIRAL")) {
                return "o365.report.license_details.dyn365_cds_viral";
            } else if (accountSKUType.equals("POWERAPPS_P2_VIRAL")) {
                return "o365.report.license_details.powerapps_p2_viral";
            } else if (accountSKUType.equals("FLOW_P2_VIRAL")) {
                return "o365.report.license_details.flow_p2_viral";
            } else if (accountSKUType.equals("FLOW_O365_P1")) {
                return "o365.report.license_details.flow_o365_p1";
            } else if (accountSKUType.equals("POWERAPPS_O365_P1")) {
                return "o365.report.license_details.powerapps_o365_p1";
            } else if (accountSKUType.equals("ADALLOM_S_DISCOVERY")) {
                return "o365.report.license_details.adallom_s_discovery";
            } else if (accountSKUType.equals("KAIZALA_STANDALONE")) {
                return "o365.report.license_details.kaizala_standalone";
            } else if (accountSKUType.equals("BPOS_S_TODO_3")) {
                return "o365.report.license_details.bpos_s_todo_3";
            } else if (accountSKUType.equals("MIP_S_CLP2")) {
                return "o365.report.license_details.mip_s_clp2";
            } else if (accountSKUType.equals("INFORMATION_BARRIERS")) {
                return "o365.report.license_details.information_barriers";
            } else if (accountSKUType.equals("EQUIVIO_ANALYTICS")) {
                return "o365.report.license_details.equivio_analytics";
            } else if (accountSKUType.equals("PREMIUM_ENCRYPTION")) {
                return "o365.report.license_details.premium_encryption";
            } else if (accountSKUType.equals("FLOW_O365_P3")) {
                return "o365.report.license_details.flow_o365_p3";
            } else if (accountSKUType.equals("WHITEBOARD_PLAN3")) {
                return "o365.report.license_details.whiteboard_plan3";
            } else if (accountSKUType.equals("POWERAPPS_O365_P3")) {
                return "o365.report.license_details.powerapps_o365_p3";
            } else if (accountSKUType.equals("ATP_ENTERPRISE")) {
                return "o365.report.license_details.atp_enterprise";
            } else if (accountSKUType.equals("EXCHANGE_ANALYTICS")) {
                return "o365.report.license_details.exchange_analytics";
            } else if (accountSKUType.equals("LOCKBOX_ENTERPRISE")) {
                return "o365.report.license_details.lockbox_enterprise";
            } else if (accountSKUType.equals("FORMS_PLAN_E5")) {
                return "o365.report.license_details.forms_plan_e5";
            } else if (accountSKUType.equals("STREAM_O365_E5")) {
                return "o365.report.license_details.stream_o365_e5";
            } else if (accountSKUType.equals("THREAT_INTELLIGENCE")) {
                return "o365.report.license_details.threat_intelligence";
            } else if (accountSKUType.equals("PAM_ENTERPRISE")) {
                return "o365.report.license_details.pam_enterprise";
            } else if (accountSKUType.equals("MCOEV")) {
                return "o365.report.license_details.mcoev";
            } else if (accountSKUType.equals("DESKLESS")) {
                return "o365.report.license_details.deskless";
            } else if (accountSKUType.equals("WINDOWS_STORE")) {
                return "o365.report.license_details.windows_store";
            } else if (accountSKUType.equals("EMSPREMIUM")) {
                return "o365.report.license_details.emspremium";
            } else if (accountSKUType.equals("ADALLOM_S_STANDALONE")) {
                return "o365.report.license_details.adallom_s_standalone";
            } else if (accountSKUType.equals("ATA")) {
                return "o365.report.license_details.ata";
            } else if (accountSKUType.equals("RMS_S_PREMIUM")) {
                return "o365.report.license_details.rms_s_premium";
            } else if (accountSKUType.equals("RMS_S_PREMIUM2")) {
                return "o365.report.license_details.rms_s_premium2";
            } else if (accountSKUType.equals("ADALLOM_STANDALONE")) {
                return "o365.report.license_details.adallom_standalone";
            } else if (accountSKUType.equals("MCO_TEAMS_IW")) {
                return "o365.report.license_details.mco_teams_iw";
            } else if (accountSKUType.equals("WIN10_PRO_ENT_SUB")) {
                // The code WIN10_PRO_ENT_SUB maps to the key win_10_ent_pro, and the reverse
                // lookup tests win_10_ent_pro to get this code back.
                return "o365.report.license_details.win_10_ent_pro";
            } else if (accountSKUType.equals("BI_AZURE_P2")) {
                return "o365.report.license_details.license_type_bi_azure_p2";
            } else if (accountSKUType.equals("ADALLOM_S_O365")) {
                return "o365.report.license_details.adallom_s_o365";
            } else if (accountSKUType.equals("EXCHANGE_S_FOUNDATION")) {
                return "o365.report.license_details.exchange_s_foundation";
            } else if (accountSKUType.equals("SPE_E3")) {
                return "o365.report.license_details.license_type_microsoft_365_e3";
            } else if (accountSKUType.equals("AAD_SMB")) {
                return "o365.report.license_details.license_type_aad_smb";
            } else if (accountSKUType.equals("OFFICE_BUSINESS")) {
                return "o365.report.license_details.license_type_office_business";
            } else if (accountSKUType.equals("WHITEBOARD_PLAN1")) {
                return "o365.report.license_details.license_type_whiteboard_plan1";
            } else if (accountSKUType.equals("O365_SB_RELATIONSHIP_MANAGEMENT")) {
                return "o365.report.license_details.license_type_o365_sb_relationship_management";
            } else if (accountSKUType.equals("FORMS_PLAN_E1")) {
                return "o365.report.license_details.license_type_forms_plan_e1";
            } else if (accountSKUType.equals("STREAM_O365_E1")) {
                return "o365.report.license_details.license_type_stream_o365_e1";
            } else if (accountSKUType.equals("EXCHANGE_S_ARCHIVE_ADDON")) {
                return "o365.report.license_details.license_type_exchange_s_archive_addon";
            } else if (accountSKUType.equals("MICROSOFTBOOKINGS")) {
                return "o365.report.license_details.license_type_microsoftbookings";
            } else if (accountSKUType.equals("SPB")) {
                return "o365.report.license_details.license_type_spb";
            } else if (accountSKUType.equals("DYNAMICS_365_ONBOARDING_SKU")) {
                return "o365.report.license_details.license_type_dynamics_365_onboarding_sku";
            } else if (accountSKUType.equals("MCOMEETADV")) {
                return "o365.report.license_details.license_type_mcomeetadv";
            } else if (accountSKUType.equals("SPE_E5_NOPSTNCONF")) {
                return "o365.report.license_details.license_type_spe_e5_nopstnconf";
            } else if (accountSKUType.equals("M365_ADVANCED_AUDITING")) {
                return "o365.report.license_details.license_type_m365_advanced_auditing";
            } else if (accountSKUType.equals("WINDEFATP")) {
                return "o365.report.license_details.license_type_windefatp";
            } else if (accountSKUType.equals("SAFEDOCS")) {
                return "o365.report.license_details.license_type_safedocs";
            } else if (accountSKUType.equals("TEAMS_EXPLORATORY")) {
                return "o365.report.license_details.teams_exploratory";
            } else if (accountSKUType.equals("WIN_DEF_ATP")) {
                return "o365.report.license_details.win_def_atp";
            } else if (accountSKUType.equals("SPZA_IW")) {
                return "o365.report.license_details.spza_iw";
            } 
            else {
                // Unknown codes come back as the upper-cased code, so callers hand the raw code to
                // rb.getString in place of a key.
                return accountSKUType;

            }
        } else {
            // Shared key for both DESKLESSPACK codes.
            return "o365.report.license_details.license_type_desklesspack";

        }

    }

    /**
     * Reverse of getDispNameForAccountSKU for filtering: collects every SKU code whose localized
     * display name contains keyValue. Labels are lower-cased but keyValue is not, so callers must
     * pass it lower-cased, as getReverseCustomData does; an empty keyValue matches every key. Each
     * call reads every key from the bundle.
     */
    public static ArrayList getAccountSKUfromKeyValue(ADSResourceBundle rb, String keyValue) {
        ArrayList licenses = new ArrayList();

        // One display name covers two codes, so both are added when it matches.
        if (rb.getString("o365.report.license_details.license_type_desklesspack").toLowerCase().contains(keyValue)) {
            licenses.add("DESKLESSPACK");
            licenses.add("DESKLESSPACK_YAMMER");
        }
        if (rb.getString("o365.report.license_details.license_type_desklesswoffpack").toLowerCase().contains(keyValue)) {
            licenses.add("DESKLESSWOFFPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_litepack").toLowerCase().contains(keyValue)) {
            licenses.add("LITEPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangestandard").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGESTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_standardpack").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_crmstandard").toLowerCase().contains(keyValue)) {
            licenses.add("CRMSTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_powerbistandalone").toLowerCase().contains(keyValue)) {
            licenses.add("POWER_BI_STANDALONE");
        }
        if (rb.getString("o365.report.license_details.license_type_visioclient").toLowerCase().contains(keyValue)) {
            licenses.add("VISIOCLIENT");
        }
        if (rb.getString("o365.report.license_details.license_type_waconedrivestandard").toLowerCase().contains(keyValue)) {
            licenses.add("WACONEDRIVESTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_projectessentials").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTESSENTIALS");
        }
        if (rb.getString("o365.report.license_details.license_type_rightsmanagement").toLowerCase().contains(keyValue)) {
            licenses.add("RIGHTSMANAGEMENT");
        }
        if (rb.getString("o365.report.license_details.license_type_rightsmanagement_adhoc").toLowerCase().contains(keyValue)) {
            licenses.add("RIGHTSMANAGEMENT_ADHOC");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangearchive").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEARCHIVE");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION");
        }
        if (rb.getString("o365.report.license_details.license_type_projectclient").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTCLIENT");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepacklrg").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACKLRG");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisewithscal").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEWITHSCAL");
        }
        if (rb.getString("o365.report.license_details.license_type_standardpack_student").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDPACK_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpackpack_student").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACKPACK_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_student").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisewithscal_student").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEWITHSCAL_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_standardpack_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDPACK_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpackpack_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACKPACK_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisewithscal_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEWITHSCAL_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_b_pilot").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK_B_PILOT");
        }
        if (rb.getString("o365.report.license_details.license_type_standard_b_pilot").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARD_B_PILOT");
        }
        if (rb.getString("o365.report.license_details.license_type_eop_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("EOP_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS");
        }
        // Codes and keys are not always spelled alike, so each test must name exactly the key
        // getDispNameForAccountSKU returns for the code it adds.
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_without_pstn").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPREMIUM_NOPSTNCONF");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprise_premium").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPREMIUM");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_without_proplus").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACKWITHOUTPROPLUS");
        }
        if (rb.getString("o365.report.license_details.license_type_office_365_business_premium").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_PREMIUM");
        }
        if (rb.getString("o365.report.license_details.license_type_litepack_p2").toLowerCase().contains(keyValue)) {
            licenses.add("LITEPACK_P2");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_l_standard").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_L_STANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_mcolite").toLowerCase().contains(keyValue)) {
            licenses.add("MCOLITE");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointlite").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTLITE");
        }
        if (rb.getString("o365.report.license_details.license_type_office_pro_plus_subscription_smbiz").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ");
        }
        if (rb.getString("o365.report.license_details.license_type_midsizepack").toLowerCase().contains(keyValue)) {
            licenses.add("MIDSIZEPACK");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_standard_midmarket").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_STANDARD_MIDMARKET");
        }
        if (rb.getString("o365.report.license_details.license_type_mcostandard_midmarket").toLowerCase().contains(keyValue)) {
            licenses.add("MCOSTANDARD_MIDMARKET");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointenterprise_midmarket").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTENTERPRISE_MIDMARKET");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointwac").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTWAC");
        }
        if (rb.getString("o365.report.license_details.license_type_yammer_midsize").toLowerCase().contains(keyValue)) {
            licenses.add("YAMMER_MIDSIZE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_standard").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_STANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_mcostandard").toLowerCase().contains(keyValue)) {
            licenses.add("MCOSTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointenterprise").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_rms_s_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("RMS_S_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_yammer_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("YAMMER_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_mcvoiceconf").toLowerCase().contains(keyValue)) {
            licenses.add("MCVOICECONF");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_deskless").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_DESKLESS");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointdeskless").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTDESKLESS");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_student").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_student").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_IW_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_IW_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_eop_enterprise_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("EOP_ENTERPRISE_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangestandard_student").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGESTANDARD_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription_student").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_standardpack_gov").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDPACK_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_gov").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_gov").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisewithscal_gov").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEWITHSCAL_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_desklesspack_gov").toLowerCase().contains(keyValue)) {
            licenses.add("DESKLESSPACK_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_esklesswoffpack_gov").toLowerCase().contains(keyValue)) {
            licenses.add("ESKLESSWOFFPACK_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangestandard_gov").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGESTANDARD_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangeenterprise_gov").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEENTERPRISE_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointdeskless_gov").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTDESKLESS_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_deskless_gov").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_DESKLESS_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_rms_s_enterprise_gov").toLowerCase().contains(keyValue)) {
            licenses.add("RMS_S_ENTERPRISE_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription_gov").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_mcostandard_gov").toLowerCase().contains(keyValue)) {
            licenses.add("MCOSTANDARD_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointwac_gov").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTWAC_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointenterprise_gov").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTENTERPRISE_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_enterprise_gov").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_ENTERPRISE_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon_gov").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_ARCHIVE_ADDON_GOV");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangetelco").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGETELCO");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointstorage").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTSTORAGE");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointpartner").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTPARTNER");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_1").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_1");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_2").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_2");
        }
        if (rb.getString("o365.report.license_details.license_type_project_client_subscription").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECT_CLIENT_SUBSCRIPTION");
        }
        if (rb.getString("o365.report.license_details.license_type_visio_client_subscription").toLowerCase().contains(keyValue)) {
            licenses.add("VISIO_CLIENT_SUBSCRIPTION");
        }
        if (rb.getString("o365.report.license_details.license_type_intune_a").toLowerCase().contains(keyValue)) {
            licenses.add("INTUNE_A");
        }
        if (rb.getString("o365.report.license_details.license_type_crmtestinstance").toLowerCase().contains(keyValue)) {
            licenses.add("CRMTESTINSTANCE");
        }
        if (rb.getString("o365.report.license_details.license_type_onedrivestandard").toLowerCase().contains(keyValue)) {
            licenses.add("ONEDRIVESTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_sql_is_ssim").toLowerCase().contains(keyValue)) {
            licenses.add("SQL_IS_SSIM");
        }
        if (rb.getString("o365.report.license_details.license_type_bi_azure_p1").toLowerCase().contains(keyValue)) {
            licenses.add("BI_AZURE_P1");
        }
        if (rb.getString("o365.report.license_details.license_type_project_essentials").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECT_ESSENTIALS");
        }
        if (rb.getString("o365.report.license_details.license_type_crmiur").toLowerCase().contains(keyValue)) {
            licenses.add("CRMIUR");
        }
        if (rb.getString("o365.report.license_details.license_type_nbprofessionalforcrm").toLowerCase().contains(keyValue)) {
            licenses.add("NBPROFESSIONALFORCRM");
        }
        if (rb.getString("o365.report.license_details.license_type_aad_premium").toLowerCase().contains(keyValue)) {
            licenses.add("AAD_PREMIUM");
        }
        if (rb.getString("o365.report.license_details.license_type_mfa_premium").toLowerCase().contains(keyValue)) {
            licenses.add("MFA_PREMIUM");
        }
        if (rb.getString("o365.report.license_details.license_type_crmplan2").toLowerCase().contains(keyValue)) {
            licenses.add("CRMPLAN2");
        }
        if (rb.getString("o365.report.license_details.license_type_ems").toLowerCase().contains(keyValue)) {
            licenses.add("EMS");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangeenterprise").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.license_type_flow_free").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_FREE");
        }
        if (rb.getString("o365.report.license_details.license_type_intune_a_vl").toLowerCase().contains(keyValue)) {
            licenses.add("INTUNE_A_VL");
        }
        if (rb.getString("o365.report.license_details.license_type_it_academy_ad").toLowerCase().contains(keyValue)) {
            licenses.add("IT_ACADEMY_AD");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_power_bi_individual_user").toLowerCase().contains(keyValue)) {
            licenses.add("POWER_BI_INDIVIDUAL_USER");
        }
        if (rb.getString("o365.report.license_details.license_type_powerapps_individual_user").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_INDIVIDUAL_USER");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_1_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_1_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_1_student").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_1_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_2_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_2_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_2_student").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_2_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_projectprofessional").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTPROFESSIONAL");
        }
        if (rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty").toLowerCase().contains(keyValue)) {
            licenses.add("RIGHTSMANAGEMENT_STANDARD_FACULTY");
        }
        if (rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_student").toLowerCase().contains(keyValue)) {
            licenses.add("RIGHTSMANAGEMENT_STANDARD_STUDENT");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointstandard").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTSTANDARD");
        }
        if (rb.getString("o365.report.license_details.license_type_stream").toLowerCase().contains(keyValue)) {
            licenses.add("STREAM");
        }
        if (rb.getString("o365.report.license_details.license_type_wacsharepointstd").toLowerCase().contains(keyValue)) {
            licenses.add("WACSHAREPOINTSTD");
        }
        if (rb.getString("o365.report.license_details.license_type_stream_o365_e3").toLowerCase().contains(keyValue)) {
            licenses.add("STREAM_O365_E3");
        }
        if (rb.getString("o365.report.license_details.license_type_forms_plan_e3").toLowerCase().contains(keyValue)) {
            licenses.add("FORMS_PLAN_E3");
        }
        if (rb.getString("o365.report.license_details.license_type_dyn365_enterprise_plan1").toLowerCase().contains(keyValue)) {
            licenses.add("DYN365_ENTERPRISE_PLAN1");
        }
        if (rb.getString("o365.report.license_details.license_type_dyn365_enterprise_plan2").toLowerCase().contains(keyValue)) {
            licenses.add("DYN365_ENTERPRISE_PLAN2");
        }
        // Keys outside the license_type_ naming are tested by their exact name, mirroring the
        // forward mapping.
        if (rb.getString("o365.report.license_details.mcopstnc").toLowerCase().contains(keyValue)) {
            licenses.add("MCOPSTNC");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangeenterprise_de").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEENTERPRISE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisepack_de").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEPACK_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_essentials_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_ESSENTIALS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_power_bi_pro_de").toLowerCase().contains(keyValue)) {
            licenses.add("POWER_BI_PRO_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_projectpremium_de").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTPREMIUM_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_eop_enterprise_de").toLowerCase().contains(keyValue)) {
            licenses.add("EOP_ENTERPRISE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_power_bi_pro_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("POWER_BI_PRO_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointenterprise_de").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTENTERPRISE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_mcopluscal_de").toLowerCase().contains(keyValue)) {
            licenses.add("MCOPLUSCAL_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_equivio_analytics_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("EQUIVIO_ANALYTICS_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointstorage_de").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTSTORAGE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDWOFFPACK_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_atp_enterprise_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("ATP_ENTERPRISE_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_lockbox_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("LOCKBOX_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_mcoimp_de").toLowerCase().contains(keyValue)) {
            licenses.add("MCOIMP_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_projectonline_plan_1_de").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTONLINE_PLAN_1_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_projectessentials_de").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTESSENTIALS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_standardpack_de").toLowerCase().contains(keyValue)) {
            licenses.add("STANDARDPACK_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_equivio_analytics_de").toLowerCase().contains(keyValue)) {
            licenses.add("EQUIVIO_ANALYTICS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription_de").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_lockbox_de").toLowerCase().contains(keyValue)) {
            licenses.add("LOCKBOX_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_atp_enterprise_de").toLowerCase().contains(keyValue)) {
            licenses.add("ATP_ENTERPRISE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_premium_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_PREMIUM_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangestandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGESTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangearchive_addon_de").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEARCHIVE_ADDON_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_waconedrivestandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("WACONEDRIVESTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangedeskless_de").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGEDESKLESS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_mcostandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("MCOSTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_waconedriveenterprise_de").toLowerCase().contains(keyValue)) {
            licenses.add("WACONEDRIVEENTERPRISE_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_enterprisewithscal_de").toLowerCase().contains(keyValue)) {
            licenses.add("ENTERPRISEWITHSCAL_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_officesubscription_faculty_de").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICESUBSCRIPTION_FACULTY_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_desklesspack_de").toLowerCase().contains(keyValue)) {
            licenses.add("DESKLESSPACK_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_projectprofessional_de").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTPROFESSIONAL_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_sharepointstandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("SHAREPOINTSTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_visioclient_de").toLowerCase().contains(keyValue)) {
            licenses.add("VISIOCLIENT_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_exchangestandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGESTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_premium_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_PREMIUM_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_business_essentials_de").toLowerCase().contains(keyValue)) {
            licenses.add("O365_BUSINESS_ESSENTIALS_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_mcostandard_de").toLowerCase().contains(keyValue)) {
            licenses.add("MCOSTANDARD_DE");
        }
        if (rb.getString("o365.report.license_details.license_type_ms_teams_iw").toLowerCase().contains(keyValue)) {
            licenses.add("MS_TEAMS_IW");
        }
        if (rb.getString("o365.report.license_details.license_type_powerapps_viral").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_VIRAL");
        }
        if (rb.getString("o365.report.license_details.license_type_flow_o365_p2").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_O365_P2");
        }
        if (rb.getString("o365.report.license_details.license_type_powerapps_o365_p2").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_O365_P2");
        }
        if (rb.getString("o365.report.license_details.license_type_teams1").toLowerCase().contains(keyValue)) {
            licenses.add("TEAMS1");
        }
        if (rb.getString("o365.report.license_details.license_type_projectworkmanagement").toLowerCase().contains(keyValue)) {
            licenses.add("PROJECTWORKMANAGEMENT");
        }
        if (rb.getString("o365.report.license_details.license_type_intune_o365").toLowerCase().contains(keyValue)) {
            licenses.add("INTUNE_O365");
        }
        if (rb.getString("o365.report.license_details.license_type_sway").toLowerCase().contains(keyValue)) {
            licenses.add("SWAY");
        }
        if (rb.getString("o365.report.license_details.license_type_bi_azure_p0").toLowerCase().contains(keyValue)) {
            licenses.add("BI_AZURE_P0");
        }
        if (rb.getString("o365.report.license_details.license_type_rms_adhoc").toLowerCase().contains(keyValue)) {
            licenses.add("RMS_S_ADHOC");
        }
        if (rb.getString("o365.report.license_details.license_type_teams_commercial_trial").toLowerCase().contains(keyValue)) {
            licenses.add("TEAMS_COMMERCIAL_TRIAL");
        }
        // From here most keys lack the license_type_ segment, matching the later branches of
        // getDispNameForAccountSKU.
        if (rb.getString("o365.report.license_details.kaizala_o365_p3").toLowerCase().contains(keyValue)) {
            licenses.add("KAIZALA_O365_P3");
        }
        if (rb.getString("o365.report.license_details.myanalytics_p2").toLowerCase().contains(keyValue)) {
            licenses.add("MYANALYTICS_P2");
        }
        if (rb.getString("o365.report.license_details.bpos_s_todo_2").toLowerCase().contains(keyValue)) {
            licenses.add("BPOS_S_TODO_2");
        }
        if (rb.getString("o365.report.license_details.microsoft_search").toLowerCase().contains(keyValue)) {
            licenses.add("MICROSOFT_SEARCH");
        }
        if (rb.getString("o365.report.license_details.whiteboard_plan2").toLowerCase().contains(keyValue)) {
            licenses.add("WHITEBOARD_PLAN2");
        }
        if (rb.getString("o365.report.license_details.mip_s_clp1").toLowerCase().contains(keyValue)) {
            licenses.add("MIP_S_CLP1");
        }
        if (rb.getString("o365.report.license_details.flow_p2_viral_real").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_P2_VIRAL_REAL");
        }
        if (rb.getString("o365.report.license_details.dyn365_cds_viral").toLowerCase().contains(keyValue)) {
            licenses.add("DYN365_CDS_VIRAL");
        }
        if (rb.getString("o365.report.license_details.powerapps_p2_viral").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_P2_VIRAL");
        }
        if (rb.getString("o365.report.license_details.flow_p2_viral").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_P2_VIRAL");
        }
        if (rb.getString("o365.report.license_details.flow_o365_p1").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_O365_P1");
        }
        if (rb.getString("o365.report.license_details.powerapps_o365_p1").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_O365_P1");
        }
        if (rb.getString("o365.report.license_details.adallom_s_discovery").toLowerCase().contains(keyValue)) {
            licenses.add("ADALLOM_S_DISCOVERY");
        }
        if (rb.getString("o365.report.license_details.kaizala_standalone").toLowerCase().contains(keyValue)) {
            licenses.add("KAIZALA_STANDALONE");
        }
        if (rb.getString("o365.report.license_details.bpos_s_todo_3").toLowerCase().contains(keyValue)) {
            licenses.add("BPOS_S_TODO_3");
        }
        if (rb.getString("o365.report.license_details.mip_s_clp2").toLowerCase().contains(keyValue)) {
            licenses.add("MIP_S_CLP2");
        }
        if (rb.getString("o365.report.license_details.adallom_s_o365").toLowerCase().contains(keyValue)) {
            licenses.add("ADALLOM_S_O365");
        }
        if (rb.getString("o365.report.license_details.information_barriers").toLowerCase().contains(keyValue)) {
            licenses.add("INFORMATION_BARRIERS");
        }
        if (rb.getString("o365.report.license_details.equivio_analytics").toLowerCase().contains(keyValue)) {
            licenses.add("EQUIVIO_ANALYTICS");
        }
        if (rb.getString("o365.report.license_details.premium_encryption").toLowerCase().contains(keyValue)) {
            licenses.add("PREMIUM_ENCRYPTION");
        }
        if (rb.getString("o365.report.license_details.flow_o365_p3").toLowerCase().contains(keyValue)) {
            licenses.add("FLOW_O365_P3");
        }
        if (rb.getString("o365.report.license_details.whiteboard_plan3").toLowerCase().contains(keyValue)) {
            licenses.add("WHITEBOARD_PLAN3");
        }
        if (rb.getString("o365.report.license_details.powerapps_o365_p3").toLowerCase().contains(keyValue)) {
            licenses.add("POWERAPPS_O365_P3");
        }
        if (rb.getString("o365.report.license_details.atp_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("ATP_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.exchange_analytics").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_ANALYTICS");
        }
        if (rb.getString("o365.report.license_details.lockbox_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("LOCKBOX_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.forms_plan_e5").toLowerCase().contains(keyValue)) {
            licenses.add("FORMS_PLAN_E5");
        }
        if (rb.getString("o365.report.license_details.stream_o365_e5").toLowerCase().contains(keyValue)) {
            licenses.add("STREAM_O365_E5");
        }
        if (rb.getString("o365.report.license_details.threat_intelligence").toLowerCase().contains(keyValue)) {
            licenses.add("THREAT_INTELLIGENCE");
        }
        if (rb.getString("o365.report.license_details.pam_enterprise").toLowerCase().contains(keyValue)) {
            licenses.add("PAM_ENTERPRISE");
        }
        if (rb.getString("o365.report.license_details.mcoev").toLowerCase().contains(keyValue)) {
            licenses.add("MCOEV");
        }
        if (rb.getString("o365.report.license_details.deskless").toLowerCase().contains(keyValue)) {
            licenses.add("DESKLESS");
        }
        if (rb.getString("o365.report.license_details.windows_store").toLowerCase().contains(keyValue)) {
            licenses.add("WINDOWS_STORE");
        }
        if (rb.getString("o365.report.license_details.emspremium").toLowerCase().contains(keyValue)) {
            licenses.add("EMSPREMIUM");
        }
        if (rb.getString("o365.report.license_details.adallom_s_standalone").toLowerCase().contains(keyValue)) {
            licenses.add("ADALLOM_S_STANDALONE");
        }
        if (rb.getString("o365.report.license_details.ata").toLowerCase().contains(keyValue)) {
            licenses.add("ATA");
        }
        if (rb.getString("o365.report.license_details.rms_s_premium").toLowerCase().contains(keyValue)) {
            licenses.add("RMS_S_PREMIUM");
        }
        if (rb.getString("o365.report.license_details.rms_s_premium2").toLowerCase().contains(keyValue)) {
            licenses.add("RMS_S_PREMIUM2");
        }
        if (rb.getString("o365.report.license_details.adallom_standalone").toLowerCase().contains(keyValue)) {
            licenses.add("ADALLOM_STANDALONE");
        }
        if (rb.getString("o365.report.license_details.mco_teams_iw").toLowerCase().contains(keyValue)) {
            licenses.add("MCO_TEAMS_IW");
        }
        // Matched through the key win_10_ent_pro, which the forward mapping returns for
        // WIN10_PRO_ENT_SUB.
        if (rb.getString("o365.report.license_details.win_10_ent_pro").toLowerCase().contains(keyValue)) {
            licenses.add("WIN10_PRO_ENT_SUB");
        }
        if (rb.getString("o365.report.license_details.license_type_bi_azure_p2").toLowerCase().contains(keyValue)) {
            licenses.add("BI_AZURE_P2");
        }
        if (rb.getString("o365.report.license_details.exchange_s_foundation").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_FOUNDATION");
        }
        if (rb.getString("o365.report.license_details.license_type_microsoft_365_e3").toLowerCase().contains(keyValue)) {
            licenses.add("SPE_E3");
        }
        if (rb.getString("o365.report.license_details.license_type_aad_smb").toLowerCase().contains(keyValue)) {
            licenses.add("AAD_SMB");
        }
        if (rb.getString("o365.report.license_details.license_type_office_business").toLowerCase().contains(keyValue)) {
            licenses.add("OFFICE_BUSINESS");
        }
        if (rb.getString("o365.report.license_details.license_type_whiteboard_plan1").toLowerCase().contains(keyValue)) {
            licenses.add("WHITEBOARD_PLAN1");
        }
        if (rb.getString("o365.report.license_details.license_type_o365_sb_relationship_management").toLowerCase().contains(keyValue)) {
            licenses.add("O365_SB_RELATIONSHIP_MANAGEMENT");
        }
        if (rb.getString("o365.report.license_details.license_type_forms_plan_e1").toLowerCase().contains(keyValue)) {
            licenses.add("FORMS_PLAN_E1");
        }
        if (rb.getString("o365.report.license_details.license_type_stream_o365_e1").toLowerCase().contains(keyValue)) {
            licenses.add("STREAM_O365_E1");
        }
        if (rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon").toLowerCase().contains(keyValue)) {
            licenses.add("EXCHANGE_S_ARCHIVE_ADDON");
        }
        if (rb.getString("o365.report.license_details.license_type_microsoftbookings").toLowerCase().contains(keyValue)) {
            licenses.add("MICROSOFTBOOKINGS");
        }
        if (rb.getString("o365.report.license_details.license_type_spb").toLowerCase().contains(keyValue)) {
            licenses.add("SPB");
        }
        if (rb.getString("o365.report.license_details.license_type_dynamics_365_onboarding_sku").toLowerCase().contains(keyValue)) {
            licenses.add("DYNAMICS_365_ONBOARDING_SKU");
        }
        if (rb.getString("o365.report.license_details.license_type_mcomeetadv").toLowerCase().contains(keyValue)) {
            licenses.add("MCOMEETADV");
        }
        if (rb.getString("o365.report.license_details.license_type_spe_e5_nopstnconf").toLowerCase().contains(keyValue)) {
            licenses.add("SPE_E5_NOPSTNCONF");
        }
        if (rb.getString("o365.report.license_details.license_type_m365_advanced_auditing").toLowerCase().contains(keyValue)) {
            licenses.add("M365_ADVANCED_AUDITING");
        }
        if (rb.getString("o365.report.license_details.license_type_windefatp").toLowerCase().contains(keyValue)) {
            licenses.add("WINDEFATP");
        }
        if (rb.getString("o365.report.license_details.license_type_safedocs").toLowerCase().contains(keyValue)) {
            licenses.add("SAFEDOCS");
        }
        if (rb.getString("o365.report.license_details.teams_exploratory").toLowerCase().contains(keyValue)) {
            licenses.add("TEAMS_EXPLORATORY");
        }
        if (rb.getString("o365.report.license_details.win_def_atp").toLowerCase().contains(keyValue)) {
            licenses.add("WIN_DEF_ATP");
        }
        if (rb.getString("o365.report.license_details.spza_iw").toLowerCase().contains(keyValue)) {
            licenses.add("SPZA_IW");
        }
        // The typed text itself is always appended last, so the filter also matches stored values
        // equal to it and the list is never empty; with no label match it holds only this one
        // value.
        licenses.add(keyValue);
        return licenses;
    }

    /**
     * Same as the overload below, using HDTAuthHandler's default resource bundle.
     */
    public static Object[] getReverseCustomData(Long dataType, Object filVal1, JSONObject extendedProperties, int queryCondition) {
        return getReverseCustomData(dataType, filVal1, extendedProperties, queryCondition, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Turns a user's filter text back into the stored values it can stand for and returns them as
     * an array of candidates. dataType is a numeric column type code; the branches are tried in
     * order and only the first that applies runs. When that branch produces nothing, the filter
     * text itself is returned in two escaped forms.
     */
    public static Object[] getReverseCustomData(Long dataType, Object filVal1, JSONObject extendedProperties, int queryCondition, ADSResourceBundle rb) {
        String emptyDataCustomMessage = null;
        // EMPTY_DATA_CUSTOM_MESSAGE names the resource key that DataCustomizer shows for empty
        // cells; matching its label here makes the filter select null.
        if (extendedProperties != null) {
            emptyDataCustomMessage = extendedProperties.optString("EMPTY_DATA_CUSTOM_MESSAGE", null);
        }
        ArrayList values = new ArrayList();
        // Case-insensitive substring match against the localized unlimited label, so typing part
        // of the label selects -1L; other text leaves the list empty for the fallback. filVal1
        // must be non-null in this branch.
        if (dataType.equals(1003L)) {
            if (rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited").toLowerCase().contains(filVal1.toString().toLowerCase())) {
                values.add(-1L);
            }
        } else if (dataType.equals(1005L)) {
            // The filter number is scaled by 100 and cast to int, so "25" gives 2500; non-numeric
            // text throws NumberFormatException to the caller, as nothing here catches it.
            values.add((int) (Long.parseLong(filVal1.toString()) * 100L));
        } else if ((emptyDataCustomMessage != null) && !StringUtils.isBlank(emptyDataCustomMessage.toString())) {
            // null is added only when the label contains the filter text; otherwise the list stays
            // empty and the fallback adds the text.
            if ((filVal1 != null) && rb.getString(emptyDataCustomMessage).toLowerCase().contains(filVal1.toString().toLowerCase())) {
                values.add(null);
            }
        } else if (filVal1 != null && filVal1.toString().trim().equalsIgnoreCase("-")) {
            // A lone "-" is what DataCustomizer prints for empty values. Codes 1000 to 1999 turn
            // it into null only; other codes also match "" and a literal "-".
            if (dataType >= 1000L && dataType < 2000L) {
                values.add(null);
            } else {
                values.add("");
                values.add(null);
                values.add("-");
            }
        } else if (dataType.equals((long) ColumnDataType.ACCOUNT_SKU_2.getColumnDataType()) || dataType.equals((long) ColumnDataType.ACCOUNT_SKU_1.getColumnDataType()) || dataType.equals((long) ColumnDataType.ACCOUNT_SKU.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS_1.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS_2.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType())) {

            // License and SKU columns are matched by localized license name;
            // getAccountSKUfromKeyValue always returns at least the text itself, so the fallback
            // never runs for them.
            values = getAccountSKUfromKeyValue(rb, filVal1.toString().toLowerCase());
        }
        // Fallback: in the first form each pair of backslashes becomes four, in the second each
        // single backslash becomes two, so "a\b" yields "a\b" and "a\\b". A null filter yields a
        // single null.
        if (values.isEmpty()) {
            if (filVal1 != null) {
                values.add(filVal1.toString().replace("\\\\", "\\\\\\\\"));
                values.add(filVal1.toString().replace("\\", "\\\\"));
            } else {
                values.add(filVal1);
            }
        }

        return values.toArray();

    }

    /**
     * Renders stored column values as localized display text for one user. The constructor fixes
     * the bundle and three date formats from that user's settings, and getCustomizedData switches
     * on the column type; the report and export subclasses override it and fall back to this
     * version. SimpleDateFormat is not thread-safe, so an instance should not be shared between
     * threads.
     */
    public static class DataCustomizer {

        /**
         * Bundle used for every label, chosen from the user id in the constructor.
         */
        ADSResourceBundle rb = null;
        /**
         * The user's full date-time format, applied to Timestamp values of the non-GMT date types.
         */
        SimpleDateFormat userDateFormat = null;
        /**
         * Date-only form of the user's pattern, fixed to GMT.
         */
        SimpleDateFormat gmtDateFormat = null;
        SimpleDateFormat onlyDateFormat = null;
        SimpleDateFormat gmtDateTimeFormat = null;
        /**
         * When true, Timestamps of the GMT date types are printed with onlyDateFormat in the
         * default zone instead of GMT.
         */
        Boolean isElasticSearchSource = false;

        /**
         * Builds with no report or user id, passing null on to HDTAuthHandler and TimeZoneHandler.
         */
        public DataCustomizer() {
            this(null, null);
        }

        /**
         * Derives the date-only patterns by cutting the user's pattern one character before its
         * first "h" or "H", so "dd/MM/yyyy hh:mm a" gives "dd/MM/yyyy". The pattern must contain
         * an hour letter; otherwise indexOf returns -1 and substring throws
         * StringIndexOutOfBoundsException.
         */
        public DataCustomizer(Long reportId, Long userId) {
            rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
            String dateFormatSummary = userDateFormat.toPattern();
            gmtDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h') - 1));
            // Fixing GMT makes a stored UTC date print as the same calendar day whatever the
            // server's zone.
            gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Keeps the default time zone; used for java.sql.Date values
            onlyDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h') - 1));
        }

        /**
         * Same as the two-id constructor, then marks the source as the search index, which only
         * changes how GMT-type Timestamps are printed.
         */
        public DataCustomizer(Long reportId, Long userId, boolean isESDataSource) {
            this(reportId, userId);
            isElasticSearchSource = isESDataSource;
        }

        /**
         * Returns display text, or a popup description object for property lists. Null or blank
         * input returns the localized EMPTY_DATA_CUSTOM_MESSAGE label when one is named, else "-".
         * Unlisted types return the value unchanged; the casts assume the Java types the ingest
         * side stores, so any other type throws ClassCastException to the caller.
         */
        @SuppressWarnings("null")
        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {

            String emptyDataCustomMessage = null;
            if (extendedProperties != null) {
                emptyDataCustomMessage = extendedProperties.optString("EMPTY_DATA_CUSTOM_MESSAGE", null);
            }
            // Blank covers empty and whitespace-only text, so " " also shows the empty label.
            if ((dataValue == null) || ((dataValue instanceof String) && StringUtils.isBlank(dataValue.toString()))) {
                if ((emptyDataCustomMessage != null) && !StringUtils.isBlank(emptyDataCustomMessage.toString())) {
                    // The property names a bundle key, so the empty label is localized for this
                    // customizer's user.
                    return rb.getString(emptyDataCustomMessage);
                }
                return "-";
            }

            switch (columnType) {
                // Accepts Long or Integer; the formatted text goes through rb.getString so that
                // the unlimited key returned for -1 becomes its label.
                case SIZE: {
                    String formatSize = DataHandler.getUICustomizedSize(dataValue instanceof Long ? (Long) dataValue : ((Integer) dataValue).longValue());
                    return rb.getString(formatSize);
                }
                // -1 is the unlimited sentinel stored at ingest; any other count is returned as
                // the Long itself.
                case LIMIT_COUNT:
                    Long limit = (Long) dataValue;
                    if (limit == -1L) {
                        return rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited");
                    }
                    return dataValue;
                // Milliseconds are formatted by getUICustomizedDuration and then passed through
                // the bundle, as for SIZE.
                case DURATION: {
                    Long sizeInMillisec = (Long) dataValue;
                    String formatDur = getUICustomizedDuration(sizeInMillisec);
                    return rb.getString(formatDur);
                }
                // Stored as hundredths, so 2550 shows as "25.50 %"; the doubled percent sign in
                // the pattern prints a literal one.
                case PERCENT: {
                    Long percent = (Long) dataValue;
                    return String.format("%.2f %%", (percent / 100.0D));
                }
                // Coded values are looked up in the enum cache under their column type; an unknown
                // code is shown as the code itself.
                case LOGON_TYPE:
                case USER_TYPE:
                case OBJECT_TYPE_BIGINT:
                case OPERATION_RESULT_BIGINT:
                case ENDPOINT_BIGINT:
                case DEVICE_TYPE_BIGINT:
                case ADD_ON_TYPE:
                case RECORD_TYPE:
                case ITEM_TYPE:
                case EVENT_SOURCE:
                case MODIFIED_GROUP_TYPE:
                case AAD_AUDITLOG_RESULT:
                case SIGNIN_RESULT:
                    return DataHandler.getEnumDisplayValue(columnType, dataValue.toString(), rb);
                // The value must be a JSON array string: a non-empty array is shown as its
                // original text and an empty one as "-". Text that doesn't parse is logged at
                // SEVERE and returned unchanged.
                case JSONArrayOfValues:
                    try {
                        JSONArray dataAsArray = new JSONArray((String) dataValue);
                        if (dataAsArray.length() > 0) {
                            return dataValue.toString();
                        }
                        return "-";
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE, "", e);
                        return dataValue;
                    }
                // getKey finds the map key whose value is this stored code, and a code not in the
                // map is shown unchanged. getFilterValuesForColumn reads the same map with keys as
                // client values and values as server values, so display and filtering agree.
                case IP_TO_COUNTRY:
                case ISO2_COUNTRY_CODE:
                    if (dataValue != null) {
                        String c = com.calvodex.o365.server.util.CommonUtil.getIsoCodeToCountriesMap().getKey(dataValue.toString());
                        return c != null ? c : dataValue;
                    }
                    return "-";
                // Each SKU code becomes its localized name through getDispNameForAccountSKU.
                case ACCOUNT_SKU_2:
                case ACCOUNT_SKU_1:
                case ACCOUNT_SKU: {
                    String accounSkuId = dataValue.toString();
                    return rb.getString(getDispNameForAccountSKU(accounSkuId));
                }
                // The value is a JSON array of objects with Name and Value; each becomes a
                // two-cell popup row with ROWSPAN 1. Text for which parseToJSONArray returns null
                // is shown unchanged, an empty array shows "-", and an element missing Name or
                // Value throws JSONException to the caller.
                case EXTENDED_PROPERTIES: {
                    JSONArray dataAsArray = com.calvodex.o365.server.util.CommonUtil.parseToJSONArray(dataValue.toString());
                    if (dataAsArray == null) {
                        return dataValue;
                    }
                    JSONArray data = new JSONArray();
                    for (int index = 0; index < dataAsArray.length(); index++) {
                        JSONObject obj = dataAsArray.getJSONObject(index);
                        JSONArray row = new JSONArray();
                        row.put(new JSONObject().put("DATA", obj.get("Name")).put("ROWSPAN", 1));
                        row.put(new JSONObject().put("DATA", obj.get("Value")).put("ROWSPAN", 1));
                        data.put(row);
                    }
                    // HEADERS, DATA, SHOWAS_POPUP and TITLE describe the popup table; each cell
                    // object inside DATA carries DATA and ROWSPAN.
                    return dataAsArray.length() == 0 ? "-" : new JSONObject()
                            .put("HEADERS", new JSONArray().put(rb.getString("o365.audit.param_name.name")).put(rb.getString("o365.audit.col_name.value")))
                            .put("DATA", data)
                            .put("SHOWAS_POPUP", true)
                            .put("TITLE", rb.getString("o365.audit.col_name.extended_properties"));
                }
                // Same layout as EXTENDED_PROPERTIES with three cells per row: Name, OldValue and
                // NewValue.
                case MODIFIED_PROPERTIES: {
                    JSONArray dataAsArray = com.calvodex.o365.server.util.CommonUtil.parseToJSONArray(dataValue.toString());
                    if (dataAsArray == null) {
                        return dataValue;
                    }
                    JSONArray data = new JSONArray();
                    for (int index = 0; index < dataAsArray.length(); index++) {
                        JSONObject obj = dataAsArray.getJSONObject(index);
                        JSONArray row = new JSONArray();
                        row.put(new JSONObject().put("DATA", obj.get("Name")).put("ROWSPAN", 1));
                        row.put(new JSONObject().put("DATA", obj.get("OldValue")).put("ROWSPAN", 1));
                        row.put(new JSONObject().put("DATA", obj.get("NewValue")).put("ROWSPAN", 1));
                        data.put(row);
                    }
                    return dataAsArray.length() == 0 ? "-" : new JSONObject()
                            .put("HEADERS", new JSONArray().put(rb.getString("o365.audit.param_name.name")).put(rb.getString("o365.audit.col_name.old_value")).put(rb.getString("o365.audit.col_name.new_value")))
                            .put("DATA", data)
                            .put("SHOWAS_POPUP", true)
                            .put("TITLE", rb.getString("o365.audit.col_name.modified_properties"));
                }
                // A comma-separated list of codes, each looked up in the enum cache.
                case MFA_METHODS:
                    return getEnumDisplayValues(columnType, dataValue.toString(), rb);
                // java.sql.Date is tested first and prints date-only in the default zone. Any
                // other non-Timestamp value is read through its toString as ISO-8601 text and
                // printed date-only in GMT. Timestamps get the user's full date-time format.
                case DATETIME_UTC_STRING:
                case FUTURE_DATE:
                case DATETIME_MFA_REMEMBER_DEVICE:
                case PWD_EXPIRY_DATE:
                case DATETIME:
                    if (dataValue instanceof java.sql.Date) {
                        return onlyDateFormat.format(new Date(((java.sql.Date) dataValue).getTime()));
                    } else if (!(dataValue instanceof Timestamp)) {
                        return gmtDateFormat.format(new Timestamp(DateTime.parse(dataValue.toString()).getMillis()));
                    } else {
                        return userDateFormat.format((Timestamp) dataValue);
                    }
                // GMT types print date-only in GMT, except that a Timestamp from a search-index
                // source uses onlyDateFormat in the default zone.
                case GMT_DATETIME_UTC_STRING:
                case GMT_DATE:
                case GMT_DATE_FUTURE:
                    if (dataValue instanceof java.sql.Date) {
                        return gmtDateFormat.format(new Date(((java.sql.Date) dataValue).getTime()));
                    } else if (!(dataValue instanceof Timestamp)) {
                        return gmtDateFormat.format(new Timestamp(DateTime.parse(dataValue.toString()).getMillis()));
                    } else {
                        return isElasticSearchSource ? onlyDateFormat.format(dataValue) : gmtDateFormat.format((Timestamp) dataValue);
                    }
                default:
                    return dataValue;
            }
        }
    }

    /**
     * Wraps each display value in a JSON object whose COLUMN_DATA holds plain text or a popup
     * table, adding SHOW_AS_POPUP for popups and SAMPLE_DATA for some license summaries. A fixed
     * set of numeric type codes gets table layouts built here; every other type is delegated to
     * DataCustomizer and wrapped.
     */
    public static class ReportDataCustomizer extends DataCustomizer {

        public ReportDataCustomizer(Long reportId, Long userId) {
            super(reportId, userId);
        }

        public ReportDataCustomizer(Long reportId, Long userId, Boolean isESReport) {
            super(reportId, userId, isESReport);
        }

        /**
         * The codes handled here expect dataValue to be a JSON string: other Java types make the
         * cast throw, and parse errors propagate as JSONException to the caller.
         */
        @Override
        @SuppressWarnings("null")
        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {
            // The branches below test the numeric code of the type rather than the enum constant.
            Long columnDataType = (long) columnType.getColumnDataType();
            JSONObject rowData = new JSONObject();
            if ((dataValue == null) || ((dataValue instanceof String) && StringUtils.isBlank(dataValue.toString()))) {
                // Empty values still go through the parent so the custom empty label applies, but
                // come back wrapped like every other result.
                Object value = super.getCustomizedData(dataValue, columnType, extendedProperties);
                rowData.put("COLUMN_DATA", value);
                return rowData;
            }
            // These codes hold a JSON array of flat objects. Column order comes from a fixed map
            // for some codes, or from the first object's field names otherwise, so fields that
            // appear only in later objects are not shown.
            if (columnDataType == 2301L || columnDataType == 2306L || columnDataType == 2307L || columnDataType == 2321L || columnDataType == 2311L || columnDataType == 2322L) {
                JSONArray dataAsArray = new JSONArray((String) dataValue);
                if (dataAsArray.length() > 0) {
                    rowData.put("SHOW_AS_POPUP", true);
                    JSONObject sampleObject = dataAsArray.getJSONObject(0);
                    JSONArray headers = sampleObject.names();
                    JSONArray uiHeaders = null;
                    String clientVsServerHeaders = null;
                    if (columnDataType == 2306L) {
                        // Each map entry is a one-key object {resourceKey: fieldName}: the key
                        // gives the header label and the value names the field read from every
                        // row, in this order.
                        clientVsServerHeaders = "[{\"o365.headers.col_name.service\":\"Service\"}, {\"o365.headers.col_name.license_name\":\"LicenseName\"}, {\"o365.headers.col_name.service_plan_name\":\"ServicePlanName\"}, {\"o365.headers.col_name.capability_status\":\"CapabilityStatus\"}, {\"o365.headers.col_name.assigned_time_stamp_utc\":\"AssignedTimeStampUTC\"} ]";
                    }
                    if (columnDataType == 2307L) {
                        clientVsServerHeaders = "[{\"o365.reports.col_name.name\":\"Name\"}, {\"o365.audit.col_name.value\":\"Value\"} ]";
                    }
                    if (columnDataType == 2321L) {
                        clientVsServerHeaders = "[{\"o365.reports.col_name.key\":\"key\"}, {\"o365.audit.col_name.value\":\"value\"} ]";
                    }
                    if (columnDataType == 2311L) {
                        clientVsServerHeaders = "[{\"o365.reports.col_name.display_name\":\"displayName\"}, {\"o365.audit.col_name.old_value\":\"oldValue\"}, {\"o365.audit.col_name.new_value\":\"newValue\"} ]";
                    }
                    if (columnDataType == 2322L) {
                        clientVsServerHeaders = "[{\"o365.reports.col_name.display_name\":\"displayName\"}, {\"o365.reports.col_name.user_principal_name\":\"userPrincipalName\"}, {\"o365.audit.param_name.type\":\"type\"}, {\"o365.reports.col_name.group_type\":\"groupType\"}, {\"o365.audit.col_name.id\":\"id\"}, {\"o365.reports.col_name.modified_properties\":\"modifiedProperties\"} ]";
                    }
                    if (headers == null) {
                        headers = new JSONArray();
                    } else {
                        // With no fixed map, one is built from the first object's fields: the
                        // resource key is "o365.reports.col_name." plus the field run through
                        // splitAndJoinCamelCase with "_" and lower-cased, used only when the
                        // bundle contains it; otherwise the raw field name stands in as the key.
                        if (clientVsServerHeaders == null) {
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < headers.length(); i++) {
                                String header = headers.getString(i);
                                String key = "o365.reports.col_name." + com.calvodex.o365.server.util.CommonUtil.splitAndJoinCamelCase(header, false, "_").toLowerCase();
                                array.put(new JSONObject().put(rb.containsKey(key) ? key : header, header));
                            }
                            clientVsServerHeaders = array.toString();
                        }
                        // headers is rebuilt as the field names in map order and uiHeaders as
                        // their labels, so both stay index-aligned with the row cells built below.
                        headers = new JSONArray();
                        uiHeaders = new JSONArray();
                        JSONArray clientServerValuesMap = new JSONArray(clientVsServerHeaders);
                        for (int i = 0; i < clientServerValuesMap.length(); i++) {
                            // keys().next() takes the single key of each entry; an entry with no
                            // key would throw NoSuchElementException.
                            String uiHeader = clientServerValuesMap.getJSONObject(i).keys().next();
                            String header = clientServerValuesMap.getJSONObject(i).getString(uiHeader);
                            headers.put(header);
                            uiHeaders.put(rb.getString(uiHeader));
                        }
                    }
                    JSONObject popupData = new JSONObject();
                    JSONArray displayHeaders = new JSONArray();
                    // displayHeaders is used only when the first object had no fields, since
                    // uiHeaders is set whenever headers were found.
                    for (int it = 0; it < headers.length(); it++) {
                        displayHeaders.put(com.calvodex.o365.server.util.CommonUtil.splitAndJoinCamelCase(headers.getString(it), true, " "));
                    }
                    popupData.put("HEADERS", uiHeaders != null ? uiHeaders : displayHeaders);
                    JSONArray tableData = new JSONArray();
                    for (int i = 0; i < dataAsArray.length(); i++) {
                        JSONArray singleRow = new JSONArray();
                        for (int j = 0; j < headers.length(); j++) {
                            // Every listed field must exist in every object, or getString throws.
                            // The text "null" in any case shows as "-", LicenseName values become
                            // license names, ServicePlanName values go through
                            // UIDataHandler.getServiceNameFromCode, and others are copied.
                            if (dataAsArray.getJSONObject(i).getString(headers.getString(j)).equalsIgnoreCase("null")) {
                                singleRow.put("-");
                            } else if (headers.getString(j).equalsIgnoreCase("LicenseName")) {
                                singleRow.put(rb.getString(getDispNameForAccountSKU(dataAsArray.getJSONObject(i).getString(headers.getString(j)))));
                            } else if (headers.getString(j).equalsIgnoreCase("ServicePlanName")) {
                                singleRow.put(UIDataHandler.getServiceNameFromCode(dataAsArray.getJSONObject(i).getString(headers.getString(j)), rb));
                            } else {
                                singleRow.put(dataAsArray.getJSONObject(i).getString(headers.getString(j)));
                            }
                        }
                        tableData.put(singleRow);
                    }
                    popupData.put("DATA", tableData);
                    rowData.put("COLUMN_DATA", popupData);
                } else {
                    // An empty array shows "-" without the popup flag.
                    rowData.put("COLUMN_DATA", "-");
                }
            } else if (columnDataType == 2302L) {
                // This code holds a flat JSON object shown as a two-column table;
                // extendedProperties must be non-null and name a HEADERS array of resource keys,
                // and without that array the raw value is shown.
                JSONArray dataAsArray = new JSONArray();
                String dataStr = (String) dataValue;

                // org.json's JSONObject does not promise to keep the text's key order, so rows can
                // come out in a different order than in the stored string.
                JSONObject dataAsObj = new JSONObject(dataStr);
                Iterator<String> dataAsObjkeys = dataAsObj.keys();

                JSONArray headers = extendedProperties.optJSONArray("HEADERS");
                if (headers == null) {
                    rowData.put("COLUMN_DATA", dataValue);
                } else {
                    // The HEADERS array is localized in place, so the caller's extendedProperties
                    // now holds label text; only the first two labels are used as the keys of each
                    // row object.
                    for (int i = 0; i < headers.length(); i++) {
                        headers.put(i, rb.getString(headers.getString(i)));
                    }

                    // Each key and value pair becomes one row object keyed by the two labels, so
                    // {"a":"x"} with labels Name and Value gives {Name:"a", Value:"x"}.
                    while (dataAsObjkeys.hasNext()) {
                        String key = dataAsObjkeys.next();
                        JSONObject obj = new JSONObject();
                        obj.put(headers.getString(0), key);
                        obj.put(headers.getString(1), dataAsObj.get(key));
                        dataAsArray.put(obj);
                    }

                    if (dataAsArray.length() > 0) {
                        rowData.put("SHOW_AS_POPUP", true);
                        JSONObject popupData = new JSONObject();
                        popupData.put("HEADERS", headers);
                        JSONArray tableData = new JSONArray();
                        for (int i = 0; i < dataAsArray.length(); i++) {
                            JSONArray singleRow = new JSONArray();
                            for (int j = 0; j < headers.length(); j++) {
                                // Values are read back by label; "null" and "<null>" in any case
                                // print as "-".
                                String val = dataAsArray.getJSONObject(i).getString(headers.getString(j));
                                if (val.equalsIgnoreCase("null") || val.equalsIgnoreCase("<null>")) {
                                    singleRow.put("-");
                                } else {
                                    singleRow.put(val);
                                }
                            }
                            tableData.put(singleRow);
                        }
                        popupData.put("DATA", tableData);
                        rowData.put("COLUMN_DATA", popupData);
                    } else {
                        // An empty object shows the raw text instead of a popup.
                        rowData.put("COLUMN_DATA", dataValue);
                    }
                }
            } else if ((columnDataType >= 2303L && columnDataType <= 2305L) || columnDataType == 2310L) {

                // These codes hold a JSON object keyed by license or service code. Codes 2303 and
                // 2304 also build a one-line summary and skip the popup when it holds a single
                // name; the other codes in this group always try the popup.
                String dataStr = (String) dataValue;

                JSONObject dataAsObj = new JSONObject(dataStr);

                JSONArray tableData = new JSONArray();

                boolean needPopup = true;
                String colData = null;
                if (columnDataType == 2303L) {

                    // Code 2303: the top-level keys are joined as localized names separated by
                    // commas.
                    StringBuilder licensesSB = new StringBuilder();

                    Iterator<String> dataAsObjkeys = dataAsObj.keys();
                    while (dataAsObjkeys.hasNext()) {
                        String dataAsObjkey = dataAsObjkeys.next();
                        if (licensesSB.length() > 0) {
                            licensesSB.append(",");
                        }
                        licensesSB.append(rb.getString(getDispNameForAccountSKU(dataAsObjkey)));
                    }

                    // No comma means at most one name: it is shown directly, or "-" when there
                    // were none, and no popup is built. Otherwise the summary is cut to the first
                    // name plus "...": for "Alpha,Beta,Gamma" the width is 5 + 3 and abbreviate
                    // returns "Alpha...".
                    if (licensesSB.indexOf(",") == -1) {
                        if (licensesSB.length() > 0) {
                            colData = licensesSB.toString();
                        } else {
                            colData = "-";
                        }
                        needPopup = false;
                    } else {
                        colData = StringUtils.abbreviate(licensesSB.toString(), licensesSB.indexOf(",") + 3);
                    }

                } else if (columnDataType == 2304L) {

                    // Code 2304: names come from the keys of each nested object one level down;
                    // top-level values that are not objects add nothing.
                    StringBuilder servicesSB = new StringBuilder();

                    Iterator<String> dataAsObjkeys = dataAsObj.keys();
                    while (dataAsObjkeys.hasNext()) {
                        String dataAsObjkey = dataAsObjkeys.next();
                        Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                        if (dataAsObjVal instanceof JSONObject) {
                            JSONObject statusObj = (JSONObject) dataAsObjVal;
                            Iterator<String> statusObjkeys = statusObj.keys();
                            while (statusObjkeys.hasNext()) {
                                String statusObjkey = statusObjkeys.next();
                                if (servicesSB.length() > 0) {
                                    servicesSB.append(",");
                                }
                                // Nested keys also go through getDispNameForAccountSKU, so a code
                                // without a branch there reaches rb.getString as the raw
                                // upper-cased code.
                                servicesSB.append(rb.getString(getDispNameForAccountSKU(statusObjkey)));
                            }
                        }
                    }

                    if (servicesSB.indexOf(",") == -1) {
                        if (servicesSB.length() > 0) {
                            colData = servicesSB.toString();
                        } else {
                            colData = "-";
                        }
                        needPopup = false;
                    } else {
                        colData = StringUtils.abbreviate(servicesSB.toString(), servicesSB.indexOf(",") + 3);
                    }
                }
                boolean showAsPopup = false;
                // Popup table: each top-level key opens a row with its localized name. A scalar
                // value fills a second cell, a nested object adds one row per inner key, and an
                // inner array spans one row per element. For {"S":{"a":"ok","b":["x","y"]}} the
                // rows are [S(rowspan 3), a, ok], [b(rowspan 2), x] and [y].
                if (needPopup) {

                    Iterator<String> dataAsObjkeys = dataAsObj.keys();
                    while (dataAsObjkeys.hasNext()) {
                        // Set on the first key, so an empty object leaves showAsPopup false and
                        // the text fallback below runs.
                        showAsPopup = true;
                        String key = dataAsObjkeys.next();

                        JSONArray cols = new JSONArray();

                        JSONObject kobj = new JSONObject();
                        kobj.put("DATA", rb.getString(getDispNameForAccountSKU(key)));
                        cols.put(kobj);

                        Object val = dataAsObj.get(key);
                        // Only String, Long and Integer count as scalars; other values, such as a
                        // Boolean or Double, add no cell.
                        if (val instanceof String || val instanceof Long || val instanceof Integer) {
                            JSONObject vobj = new JSONObject();
                            vobj.put("DATA", val);
                            vobj.put("ROWSPAN", 1);
                            kobj.put("ROWSPAN", 1);
                            cols.put(vobj);
                        } else if (val instanceof JSONObject) {

                            JSONObject jo = (JSONObject) val;
                            Iterator<String> joKeys = jo.keys();
                            // jors counts the rows this top-level key spans: one per inner key,
                            // plus the extra rows each inner array adds beyond its first.
                            int jors = 0;
                            while (joKeys.hasNext()) {
                                jors++;
                                String jkey = joKeys.next();
                                Object jval = jo.get(jkey);

                                JSONObject jko = new JSONObject();
                                jko.put("DATA", rb.getString(getDispNameForAccountSKU(jkey)));
                                cols.put(jko);
                                if (jval instanceof String || jval instanceof Long || jval instanceof Integer) {
                                    jko.put("ROWSPAN", 1);
                                    JSONObject vobj = new JSONObject();
                                    vobj.put("DATA", jval);
                                    vobj.put("ROWSPAN", 1);
                                    cols.put(vobj);
                                } else if (jval instanceof JSONArray) {

                                    JSONArray ja = (JSONArray) jval;
                                    // An array of n elements adds n - 1 rows beyond the one
                                    // already counted for its key.
                                    jors = jors + ja.length() - 1;
                                    jko.put("ROWSPAN", ja.length());

                                    for (int i = 0; i < ja.length(); i++) {
                                        Object jam = ja.get(i);
                                        if (jam instanceof String || jam instanceof Long || jam instanceof Integer) {
                                            JSONObject jamo = new JSONObject();
                                            jamo.put("DATA", jam);
                                            jamo.put("ROWSPAN", 1);
                                            cols.put(jamo);

                                            // Each array element closes the current row, so the
                                            // first element shares a row with its key and later
                                            // ones stand alone.
                                            if (cols.length() > 0) {
                                                tableData.put(cols);
                                                cols = new JSONArray();
                                            }
                                        }
                                    }
                                }
                                if (cols.length() > 0) {
                                    tableData.put(cols);
                                    cols = new JSONArray();
                                }
                            }
                            // kobj already sits in the first row, and JSONArray holds the object
                            // reference, so setting ROWSPAN now still reaches the output.
                            kobj.put("ROWSPAN", jors);
                        }
                        if (cols.length() > 0) {
                            tableData.put(cols);
                        }
                    }
                }
                if (showAsPopup) {

                    // Three header columns, or two for code 2310, which leaves out the licenses
                    // column.
                    JSONArray headers = new JSONArray();
                    if (columnDataType != 2310L) {
                        headers.put(rb.getString("o365.reports.col_name.licenses"));
                    }
                    headers.put(rb.getString("o365.reports.col_name.component"));
                    headers.put(rb.getString("o365.reports.col_name.provisioning_status"));

                    rowData.put("SHOW_AS_POPUP", true);
                    JSONObject popupData = new JSONObject();
                    popupData.put("HEADERS", headers);
                    popupData.put("DATA", tableData);
                    rowData.put("COLUMN_DATA", popupData);

                    // For 2303 and 2304 the cut-down summary travels next to the popup as
                    // SAMPLE_DATA.
                    if (colData != null) {
                        rowData.put("SAMPLE_DATA", colData);
                    }

                } else if (colData != null) {
                    // Without popup rows the summary is shown as text; with no summary either, "-"
                    // is shown, which covers an empty object for the codes that have none.
                    rowData.put("COLUMN_DATA", colData);
                } else {
                    rowData.put("COLUMN_DATA", "-");
                }

            } else if (columnDataType == 2308L) {

                // This code holds a JSON array of rule objects with Name, Description and optional
                // ForwardTo and ForwardAsAttachmentTo arrays, shown as a four-column table.
                String dataStr = (String) dataValue;

                JSONArray dataAsObj = new JSONArray(dataStr);

                JSONArray tableData = new JSONArray();
                JSONArray headers = new JSONArray();
                headers.put(rb.getString("o365.reports.col_name.rule_name"));
                headers.put(rb.getString("o365.reports.col_name.description"));
                headers.put(rb.getString("o365.reports.col_name.forward_to"));
                headers.put(rb.getString("o365.reports.col_name.forward_to_as_attachment"));
                for (int dataIndex = 0; dataIndex < dataAsObj.length(); dataIndex++) {
                    JSONObject data = dataAsObj.getJSONObject(dataIndex);
                    String desc = data.getString("Description");
                    String name = data.getString("Name");
                    // Missing forward lists count as empty; Name and Description are required, and
                    // getString throws without them.
                    JSONArray forwardTo = data.has("ForwardTo") ? data.getJSONArray("ForwardTo") : new JSONArray();
                    JSONArray forwardToAsAttachment = data.has("ForwardAsAttachmentTo") ? data.getJSONArray("ForwardAsAttachmentTo") : new JSONArray();
                    // A rule takes as many rows as its longer list, and Name and Description sit
                    // in its first row spanning all of them. The last cell of the shorter list
                    // spans the remainder: with ForwardTo [a,b,c] and ForwardAsAttachmentTo [x], x
                    // gets ROWSPAN 3 and a, b, c get 1.
                    int maxRowSpan = Math.max(forwardTo.length(), forwardToAsAttachment.length());
                    for (int index = 0; index < forwardTo.length() || index < forwardToAsAttachment.length(); index++) {
                        JSONArray row = new JSONArray();
                        if (index == 0) {
                            row.put(new JSONObject().put("DATA", name).put("ROWSPAN", maxRowSpan));
                            row.put(new JSONObject().put("DATA", desc).put("ROWSPAN", maxRowSpan));
                        }
                        if (index < forwardTo.length()) {
                            // The span other - own + 1 applies only at the shorter list's last
                            // index; every other cell spans 1.
                            row.put(new JSONObject().put("DATA", forwardTo.get(index)).put("ROWSPAN", (forwardTo.length() < forwardToAsAttachment.length() && index + 1 >= forwardTo.length() ? forwardToAsAttachment.length() - forwardTo.length() + 1 : 1)));
                        } else if (forwardTo.length() == 0 && index == 0) {
                            // An empty list gets one blank cell spanning every row so the columns
                            // stay aligned; a rule with both lists empty adds no rows at all.
                            row.put(new JSONObject().put("DATA", " ").put("ROWSPAN", maxRowSpan));
                        }
                        if (index < forwardToAsAttachment.length()) {
                            row.put(new JSONObject().put("DATA", forwardToAsAttachment.get(index)).put("ROWSPAN", (forwardToAsAttachment.length() < forwardTo.length() && index + 1 >= forwardToAsAttachment.length() ? forwardTo.length() - forwardToAsAttachment.length() + 1 : 1)));
                        } else if (forwardToAsAttachment.length() == 0 && index == 0) {
                            row.put(new JSONObject().put("DATA", " ").put("ROWSPAN", maxRowSpan));
                        }
                        tableData.put(row);
                    }
                }
                // The popup flag is set even when no rule produced a row.
                rowData.put("SHOW_AS_POPUP", true);
                JSONObject popupData = new JSONObject();
                popupData.put("HEADERS", headers);
                popupData.put("DATA", tableData);
                rowData.put("COLUMN_DATA", popupData);

            } else {
                // Other types are delegated and wrapped, so callers always get a JSON object
                // carrying COLUMN_DATA.
                Object value = super.getCustomizedData(dataValue, columnType, extendedProperties);
                rowData.put("COLUMN_DATA", value);
                return rowData;
            }
            return rowData;
        }
    }

    /**
     * Formats values for file export: sizes stay plain numbers for spreadsheet and CSV formats,
     * JSON columns are written as their source text, and license details become comma-separated
     * names. Anything not handled here is delegated to DataCustomizer.
     */
    public static class ExportDataCustomizer extends DataCustomizer {

        /**
         * Must be set before a SIZE value is customized, since exportType is read from it in that
         * case.
         */
        public ReportExporter.ExportConfig exportConfig = null;

        public ExportDataCustomizer(Long reportId, Long userId) {
            super(reportId, userId);
        }

        public ExportDataCustomizer(Long reportId, Long userId, Boolean isESReport) {
            super(reportId, userId, isESReport);
        }

        @Override
        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {
            // Empty values get the parent's empty label or "-".
            if ((dataValue == null) || ((dataValue instanceof String) && StringUtils.isBlank(dataValue.toString()))) {
                return super.getCustomizedData(dataValue, columnType, extendedProperties);
            }

            Object value = dataValue;

            switch (columnType) {
                // For XLS, CSV and CSVDE the plain byte count is kept so the file holds a number;
                // -1 and every other export type use the formatted size text. Either way the
                // string is passed through rb.getString.
                case SIZE: {
                    // Integer values are widened to Long; any other Java type throws
                    // ClassCastException.
                    Number sizeInBytes = dataValue instanceof Long ? (Long) dataValue : new Long(((Integer) dataValue).longValue());
                    String formatSize = Optional.fromNullable(sizeInBytes).or(0).toString();

                    if (sizeInBytes.equals(-1L) || !((exportConfig.exportType == ReportExporter.ExportConstants.ExportType.XLS) || (exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSV) || (exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSVDE))) {
                        formatSize = DataHandler.getUICustomizedSize(dataValue instanceof Long ? (Long) dataValue : ((Integer) dataValue).longValue());
                    }

                    return rb.getString(formatSize);
                }
                // JSON columns: a non-empty array is exported as its original text and an empty
                // one as "-". Text that doesn't parse as an array is logged, the switch is left,
                // and the parent formats the value.
                case JSONArray:
                case LICENSE_SERVICE_DETAILS:
                case CMDLET_PARAMETERS:
                case KEY_VALUE_COLLECTION:
                case JSONArrayOfValues:
                case EXTENDED_PROPERTIES:
                case MODIFIED_PROPERTIES:
                    try {
                        JSONArray dataAsArray = new JSONArray((String) value);
                        if (dataAsArray.length() > 0) {
                            return value.toString();
                        }
                        return "-";
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE, "", e);
                        break;
                    }
                // The JSON object's keys are upper-cased and joined as localized license names
                // with commas, without the summary cut the report view uses. Unparsable text is
                // exported unchanged, and an empty object gives an empty string.
                case LICENSE_DETAILS: {
                    String dataStr = (String) value;
                    StringBuilder licensesSB = new StringBuilder();
                    try {
                        JSONObject dataAsObj = new JSONObject(dataStr);
                        Iterator<String> dataAsObjkeys = dataAsObj.keys();

                        while (dataAsObjkeys.hasNext()) {
                            String dataAsObjkey = dataAsObjkeys.next();
                            if (licensesSB.length() > 0) {
                                licensesSB.append(",");
                            }
                            licensesSB.append(rb.getString(getDispNameForAccountSKU(dataAsObjkey.toUpperCase())));
                        }
                    } catch (JSONException je) {
                        return dataStr;
                    }
                    return licensesSB.toString();

                }
                // Service names come from the keys of each nested object, as in the report view,
                // joined with commas; values that are not objects add nothing.
                case LICENSE_DETAILS_1: {
                    String dataStr = (String) value;
                    StringBuilder servicesSB = new StringBuilder();
                    try {
                        JSONObject dataAsObj = new JSONObject(dataStr);
                        Iterator<String> dataAsObjkeys = dataAsObj.keys();

                        while (dataAsObjkeys.hasNext()) {
                            String dataAsObjkey = dataAsObjkeys.next();
                            Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                            if (dataAsObjVal instanceof JSONObject) {
                                JSONObject statusObj = (JSONObject) dataAsObjVal;
                                Iterator<String> statusObjkeys = statusObj.keys();
                                while (statusObjkeys.hasNext()) {
                                    String statusObjkey = statusObjkeys.next();
                                    if (servicesSB.length() > 0) {
                                        servicesSB.append(",");
                                    }
                                    servicesSB.append(rb.getString(getDispNameForAccountSKU(statusObjkey.toUpperCase())));
                                }
                            }
                        }
                    } catch (JSONException je) {
                        return dataStr;
                    }
                    return servicesSB.toString();
                }
                // Exported as the stored text with no mapping.
                case LICENSE_DETAILS_2:
                    return value.toString();
            }

            // Types without an export rule, and JSON types that failed to parse, get the display
            // formatting.
            return super.getCustomizedData(dataValue, columnType, extendedProperties);
        }
    }

    /**
     * Renames three group type names to other names, matching case-insensitively; empty or null
     * gives "-" and any other type is returned unchanged.
     */
    public static String getModifiedGroupType(String groupType) {
        if (StringUtils.isEmpty(groupType)) {
            return "-";
        } else if (groupType.equalsIgnoreCase("MailUniversalSecurityGroup")) {
            return "MailEnabledSecurityGroup";
        } else if (groupType.equalsIgnoreCase("MailUniversalDistributionGroup")) {
            return "DistributionGroup";
        } else if (groupType.equalsIgnoreCase("GroupMailbox")) {
            return "Office365Group";
        }
        return groupType;
    }

    /**
     * Turns a base64 immutable id into a braced GUID string. The decoded bytes have positions 0-3
     * reversed and 4-5 and 6-7 swapped, flipping the byte order of a GUID's first three fields,
     * and the first 16 bytes are then read as two big-endian longs into a UUID. Any failure
     * returns the input unchanged, which is null for a null id.
     */
    public static String decodeImmutableId(String immutableId) {

        String decodedImmutableId = null;

        try {

            // The decoded array must hold at least 16 bytes, or reverseBytes or the second getLong
            // throws and the catch returns the input.
            byte[] decodedImmutableIdArr = Base64.decodeBase64(immutableId.getBytes());
            DataHandler.reverseBytes(decodedImmutableIdArr, 0, 3);
            DataHandler.reverseBytes(decodedImmutableIdArr, 4, 5);
            DataHandler.reverseBytes(decodedImmutableIdArr, 6, 7);
            ByteBuffer bb = ByteBuffer.wrap(decodedImmutableIdArr);
            long firstLong = bb.getLong();
            long secondLong = bb.getLong();
            UUID uuid = new UUID(firstLong, secondLong);
            // UUID.toString gives the lower-case hyphenated form, and braces are added around it.
            decodedImmutableId = "{" + uuid.toString() + "}";

        } catch (Exception ex) {
            // A value that isn't a decodable id is kept as given.
            decodedImmutableId = immutableId;
        }

        return decodedImmutableId;
    }

    /**
     * Reverses arr[a..b] in place by swapping the ends and recursing inward; for a=0, b=3 it swaps
     * 0 with 3, then 1 with 2. Does nothing when a >= b; an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void reverseBytes(final byte[] arr, final int a, final int b) {
        if (a < b) {
            byte tmp = arr[a];
            arr[a] = arr[b];
            arr[b] = tmp;
            DataHandler.reverseBytes(arr, a + 1, b - 1);
        }
    }

    /**
     * Reads every O365EnumDetails row and groups them by COLUMN_DATA_TYPE into {typeCode:
     * {ENUM_VALUE: ENUM_DISPLAY_KEY}}. A value repeated for the same type keeps the later row. Any
     * persistence failure propagates to the static block, which logs it and leaves the cache null.
     */
    private static JSONObject getEnumDetailsObj() throws Exception {
        // A null Criteria selects all rows of the table.
        DataObject enumDetailsDO = CommonUtil.getPersistence().get("O365EnumDetails", (Criteria) null);
        Iterator it = enumDetailsDO.getRows("O365EnumDetails", (Criteria) null);
        JSONObject enumDetailsObject = new JSONObject();
        while (it.hasNext()) {
            Row enumRow = (Row) it.next();
            // COLUMN_DATA_TYPE is read as a Long, and its decimal text is the outer key, matching
            // the text the lookups build from a ColumnDataType.
            String customDataType = ((Long) enumRow.get("COLUMN_DATA_TYPE")).toString();
            JSONObject enumObj;
            if (enumDetailsObject.has(customDataType)) {
                enumObj = enumDetailsObject.getJSONObject(customDataType);
            } else {
                enumObj = new JSONObject();
            }
            enumObj.put((String) enumRow.get("ENUM_VALUE"), (String) enumRow.get("ENUM_DISPLAY_KEY"));
            enumDetailsObject.put(customDataType, enumObj);
        }
        return enumDetailsObject;
    }

    /**
     * Lists the choices for a column filter as {SERVER_VALUE, CLIENT_VALUE} pairs. Country types
     * use the ISO map, with its keys shown to the user and its values as stored codes; other types
     * use the enum cache with localized labels. Any exception is logged and the pairs built so far
     * are returned, so an uncached type or an unloaded cache gives an empty array.
     */
    public static JSONArray getFilterValuesForColumn(ColumnDataType columnDataType, ADSResourceBundle rb) {
        JSONArray filterValues = new JSONArray();
        try {
            Integer customDataType = columnDataType.getColumnDataType();
            if (columnDataType.equals(ColumnDataType.IP_TO_COUNTRY) || columnDataType.equals(ColumnDataType.ISO2_COUNTRY_CODE)) {
                DualTreeBidiMap<String, String> countries = com.calvodex.o365.server.util.CommonUtil.getIsoCodeToCountriesMap();
                // DualTreeBidiMap keeps its keys sorted, so the country choices come out in key
                // order.
                for (String s : countries.keySet()) {
                    JSONObject filterVal = new JSONObject();
                    filterVal.put("SERVER_VALUE", countries.get(s));
                    filterVal.put("CLIENT_VALUE", s);
                    filterValues.put(filterVal);
                }
            } else {
                // A type with no cached entry makes getJSONObject throw JSONException before any
                // pair is added.
                JSONObject enumObj = enumDetailsObj.getJSONObject(customDataType.toString());
                // names() lists the enum values in the JSONObject's own iteration order, which is
                // not sorted.
                JSONArray enumValues = enumObj.names();
                for (int i = 0; i < enumValues.length(); i++) {
                    JSONObject filterVal = new JSONObject();
                    filterVal.put("SERVER_VALUE", enumValues.getString(i));
                    filterVal.put("CLIENT_VALUE", rb.getString(enumObj.getString(enumValues.getString(i))));
                    filterValues.put(filterVal);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return filterValues;
    }

    /**
     * Returns the localized label for one stored enum value of the column's type, or the value
     * unchanged when the type or value isn't cached or the cache failed to load.
     */
    public static String getEnumDisplayValue(ColumnDataType columnDataType, String enumValue, ADSResourceBundle rb) {
        String enumDisplayValue = enumValue;
        try {
            Long customDataType = (long) columnDataType.getColumnDataType();
            // Both has() checks return the raw value for unknown types and values without an
            // exception; only a null cache or a failing rb.getString reaches the catch.
            if (enumDetailsObj.has(customDataType.toString()) && enumDetailsObj.getJSONObject(customDataType.toString()).has(enumValue)) {
                enumDisplayValue = rb.getString(enumDetailsObj.getJSONObject(customDataType.toString()).getString(enumValue));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return enumDisplayValue;
    }

    /**
     * Localizes a comma-separated list of enum values, so "1,2" with both cached gives their two
     * labels joined by a comma. Values missing from the cache are left out, and when none is found
     * the input text is returned unchanged. Parts are not trimmed, so "1, 2" looks up " 2" with
     * its leading space.
     */
    public static String getEnumDisplayValues(ColumnDataType columnDataType, String enumValue, ADSResourceBundle rb) {
        StringBuilder enumDisplayValue = new StringBuilder();
        try {
            Long customDataType = (long) columnDataType.getColumnDataType();
            String[] vals = enumValue.split(",");
            for (int i = 0; i < vals.length; i++) {
                String value = vals[i];
                if (enumDetailsObj.has(customDataType.toString()) && enumDetailsObj.getJSONObject(customDataType.toString()).has(value)) {
                    enumDisplayValue.append(rb.getString(enumDetailsObj.getJSONObject(customDataType.toString()).getString(value)));
                    if (i < vals.length - 1) {
                        enumDisplayValue.append(",");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return enumDisplayValue.length() == 0 ? enumValue : enumDisplayValue.toString();
    }
}
