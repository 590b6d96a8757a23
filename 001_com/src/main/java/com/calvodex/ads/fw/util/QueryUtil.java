package com.calvodex.ads.fw.util;

/**
 * The criteria value helpers under the ads framework's package name; all of them stand in
 * com.calvodex.me.util.QueryUtil.
 */
public class QueryUtil extends com.calvodex.me.util.QueryUtil {
}
