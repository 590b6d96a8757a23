package com.calvodex.ads.fw.util;

/**
 * The ads framework's SchedulerUtil under the util package name; all of it stands in
 * com.calvodex.ads.fw.scheduler.util.SchedulerUtil.
 */
public class SchedulerUtil extends com.calvodex.ads.fw.scheduler.util.SchedulerUtil {
}
