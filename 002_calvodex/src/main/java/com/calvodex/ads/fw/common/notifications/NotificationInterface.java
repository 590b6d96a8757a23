package com.calvodex.ads.fw.common.notifications;

/**
 * The notifier interface under its common package name; it is
 * {@link com.calvodex.ads.fw.notifications.NotificationInterface}.
 */
public interface NotificationInterface extends com.calvodex.ads.fw.notifications.NotificationInterface {
}
