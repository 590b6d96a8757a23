package com.calvodex.ads.fw.common.notifications;

/**
 * The notification constants under their common package name; they are those of
 * {@link com.calvodex.ads.fw.notifications.NotificationConstants} (Icon included).
 */
public interface NotificationConstants extends com.calvodex.ads.fw.notifications.NotificationConstants {
}
