package com.calvodex.ads.fw.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source of notifications for the notification center. isNotificationAvailable builds the
 * notifications of the user, getNotification returns them, setNotification stores a change
 * (for example a dismissal) and notificationAction runs the action of a notification.
 */
public interface NotificationInterface {

	public Boolean isNotificationAvailable(Long userId) throws Exception;

	public JSONArray getNotification(Long userId) throws Exception;

	public Boolean setNotification(JSONObject obj) throws Exception;

	public JSONObject notificationAction(JSONObject params) throws Exception;
}
