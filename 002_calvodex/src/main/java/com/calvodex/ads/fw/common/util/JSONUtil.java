package com.calvodex.ads.fw.common.util;

/**
 * The ads framework's JSONUtil under its common package name; all of it stands in
 * com.calvodex.ads.fw.util.JSONUtil.
 */
public class JSONUtil extends com.calvodex.ads.fw.util.JSONUtil {
}
