package com.calvodex.o365.server.management;

import org.apache.commons.lang3.EnumUtils;

/**
 * Data type of a task input attribute (how a value is validated, displayed and passed to a
 * cmdlet). ATTRIB_DATA_TYPE columns store the ordinal, so constants are only ever added at the
 * end.
 */
public enum ObjectType {
    BOOLEAN,
    EMAIL,
    LONG,
    ONE_FROM_MULTIPLE_VALS,
    EXCHANGE_MAILBOX_NAME,
    EXCHANGE_ALIAS,
    PLAIN_TEXT,
    INT,
    DATE_RANGE,
    TRUE_OR_FALSE,
    ENABLED_OR_DISABLED,
    YES_OR_NO,
    NO_OF_DAYS,
    SIZE_IN_KB,
    SIZE_IN_MB,
    SIZE_IN_BYTES,
    SINGLE_SELECT,
    MULTI_SELECT,
    USERS_LIST,
    O365_LICENSES,
    CUSTOM_ATTRIBUTES;

    /**
     * True when the name is one of the constants; a null name is not.
     */
    public static boolean isValidEnum(String name) {
        return EnumUtils.isValidEnum(ObjectType.class, name);
    }
}
