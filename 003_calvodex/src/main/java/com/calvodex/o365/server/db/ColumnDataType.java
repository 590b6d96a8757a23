/*
 * Maps integer column type codes to enum constants and back. A static map built when the class
 * loads turns a code into its constant, and the constants' codes fall in numeric bands, of which
 * only the 4000-and-above band is tested in code. isValidEnum answers membership from a separate
 * set of codes that is built lazily under double-checked locking.
 */
package com.calvodex.o365.server.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum ColumnDataType {
    BIGINT(1000), SIZE(1001), DAYS_COUNT_INPUT_IN_TIME_MILLIS(1002), LIMIT_COUNT(1003), DURATION(1004), PERCENT(1005),NO_OF_DAYS(1006), INTEGER(1007), WHOLE_NUMBER(1008), DAYS_SINCE(1009), DAYS_TO_EXPIRE(1010), PWD_DAYS_TO_EXPIRE(1011),
    SEVERITY_MONITORING(1101), LOGON_TYPE(1103), USER_TYPE(1104),
    OBJECT_TYPE_BIGINT(1105), OPERATION_RESULT_BIGINT(1106), ENDPOINT_BIGINT(1107),
    DEVICE_TYPE_BIGINT(1108),ADD_ON_TYPE(1109),SEVERITY_ALERTS(1110),
    RECORD_TYPE(1111),MAIL_TEMP_MODE(1112), MAIL_TEMP_MODULE(1113), MAIL_TEMP_SEVERITY(1114),
    DECIMAL(1200), SIZE_IN_BYTES(1201), SIZE_IN_KB(1202), SIZE_IN_MB(1203),
    NCHAR(2000), PASSWORD(2001), USER_CN(2002), IMMUTABLE_ID(2003), ACCOUNT_SKU(2004), DATE_RANGE(2005), DIAL_PLANS(2006), SINGLE_SELECT(2007),MACRO_STRING(2008),EMPTY_STRING_ALLOWED(2009),ISO2_COUNTRY_CODE(2010), ACCOUNT_SKU_1(2011), ACCOUNT_SKU_2(2012), IP_TO_COUNTRY(2013),
    ITEM_TYPE(2101),EVENT_SOURCE(2102),MODIFIED_GROUP_TYPE(2104),
    TRUE_OR_FALSE_NA(2105),TRUE_OR_FALSE(2106),ENABLED_OR_DISABLED_NA(2107),ENABLED_OR_DISABLED(2108),YES_OR_NO(2109), AAD_AUDITLOG_RESULT(2110),
    USER_PRINCIPAL_NAME(2201), IP(2202), MAIL_ID(2203), CLIENT_INFO_STRING(2204), DOMAIN(2205),MULTI_SELECT(2206), USERS_LIST(2207), GROUPS(2208),
    COLUMN_SIZE_UNLIMITED(2300), JSONArray(2301), JSONObject(2302), LICENSE_DETAILS(2303), LICENSE_DETAILS_1(2304), LICENSE_DETAILS_2(2305),LICENSE_SERVICE_DETAILS(2306), CMDLET_PARAMETERS(2307), FORWARD_BASED_ON_INBOX_RULES(2308),HTML_STRING(2309),
    SERVICE_DETAILS(2310),MODIFIED_PROPERTIES(2311), EXTENDED_PROPERTIES(2312), CUSTOM_ATTRIBUTES(2313), PERMISSION_SELECTION(2314),JSONArrayOfValues(2315),O365_LICENSES(2316),KEY_VALUE_COLLECTION(2317), CommaSeperatedValues(2318),TARGET_RESOURCES(2319), MFA_METHODS(2320),
    HASH_ID(2401), O365_ACCOUNT_ID(2402), IDENTITY(2403), OBJECT_ID(2404), GUID(2405), O365_DOMAIN_ID_Domain(2406), O365_DOMAIN_ID(2407),
    DOMAIN_IN_QUERY(2501),MNG_LIC_GROUPS_IN_QUERY(2502), MNG_LIC_UPN_IN_QUERY(2503),AUDIT_TARGETS(2504),
    BOOLEAN(3000), DEFAULT_TRUE(3001), INVERTED_BOOLEAN(3002),
    SIGNIN_RESULT(3101),
    DATETIME(4000),GMT_DATE(4001),DATETIME_UTC_STRING(4002),GMT_DATETIME_UTC_STRING(4003), DATETIME_MFA_REMEMBER_DEVICE(4004), PWD_EXPIRY_DATE(4005),
    FUTURE_DATE(4100),GMT_DATE_FUTURE(4101)
    ;

    /**
     * If two constants ever shared a code, the later one in declaration order would overwrite the
     * earlier here.
     */
    private static final Map<Integer, ColumnDataType> LOOKUP = new HashMap<>();
    int type;
    static {
        // The static block runs after every constant is constructed, so values() is complete at
        // this point.
        for (ColumnDataType value : ColumnDataType.values()) {
            LOOKUP.put(value.getColumnDataType(), value);
        }
    }
    ColumnDataType(int columnDataType) {
        this.type=columnDataType;
    }
    /**
     * Returns null for a code no constant declares, such as 1102.
     */
    public static ColumnDataType getColumnDataType(int columnDataType) {
        return LOOKUP.get(columnDataType);
    }
    /**
     * Unboxing a null Long throws NullPointerException, and intValue keeps only the low 32 bits,
     * so 4294968296L (2^32 + 1000) resolves to BIGINT.
     */
    public static ColumnDataType getColumnDataType(Long columnDataType) {
        return LOOKUP.get(columnDataType.intValue());
    }

    public int getColumnDataType() {
        return this.type;
    }

    /**
     * Codes of 4000 and above hold dates (shown and filtered as dates).
     */
    public boolean isDateColumn() {
        // For example, FUTURE_DATE (4100) counts as a date, but SIGNIN_RESULT (3101) does not.
        return this.type >= 4000;
    }

    /**
     * A name that matches no constant makes valueOf throw IllegalArgumentException instead of
     * returning false.
     */
    public static boolean isValidEnum(String type) {
        return isValidEnum(ColumnDataType.valueOf(type).getColumnDataType());
    }
    public static boolean isValidEnum(Long type) {
        return isValidEnum(type.intValue());
    }
    /**
     * volatile makes the set, once assigned, visible to other threads, and the second null check
     * under the lock stops two threads from each building it.
     */
    private static volatile HashSet<Integer> enums;
    public static boolean isValidEnum(int enumValue) {
        if(enums == null){
            synchronized (ColumnDataType.class){
                if(enums == null){
                    // The set is filled in a local variable and published only when complete, so
                    // readers never see a partly filled set.
                    HashSet<Integer> set = new HashSet<>();
                    for(ColumnDataType val : ColumnDataType.values()){
                        set.add(val.getColumnDataType());
                    }
                    enums = set;
                }
            }
        }
        return enums.contains(enumValue);
    }
}
