/*
 * Lists the notification settings choices: all, failure or scheduled.
 */
package com.calvodex.rmp.constants;

public enum NotificationSettingsType {
								All, Failure, Scheduled;
}
