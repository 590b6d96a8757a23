/*
 * Names the database table behind the cache and its columns, which DatabaseCache uses to build
 * every query, read rows and judge validity and expiry.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.common.CommonConstants;

public class CacheConstants extends CommonConstants {


    public static final String CACHE_TABLE_NAME = "O365DatabaseCache";
    public static final String CACHE_ID = "CACHE_ID";
    public static final String VALUE = "VALUE";
    public static final String IS_VALID = "IS_VALID";
    public static final String LAST_ACCESSED_IN_MILLIS = "LAST_ACCESSED_IN_MILLIS";
    public static final String EXPIRATION_TIME = "EXPIRATION_TIME";

}
