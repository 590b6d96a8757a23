package com.calvodex.ads.fw.notifications;

/**
 * Constants shared by the notifiers of the notification center. The ICON of a notification is
 * one of the Icon values; its name (WARNING, CRITICAL) is what the client receives.
 */
public interface NotificationConstants {

	public enum Icon {
		WARNING,
		CRITICAL
	}
}
