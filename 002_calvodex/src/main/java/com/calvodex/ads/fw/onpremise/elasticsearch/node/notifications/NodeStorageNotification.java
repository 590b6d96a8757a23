/*
 * Keeps at most one pending disk-storage notification in a static JSON slot keyed "0", shared
 * across callers and locked on that object. Availability comes from the slot's IS_ENABLED flag.
 * When the slot is empty, a fresh disk check asks ESHealthCheckTask to set the notification if the
 * status is "High". getNotification returns the stored object once with its message localized,
 * then clears the slot.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESHealthCheckTask;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeStorageNotification implements NotificationInterface, NotificationConstants {

    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger("ESLogger");
    private static NodeStorageNotification instance = null;

    public static NodeStorageNotification getInstance() {
        if (instance == null) {
            instance = new NodeStorageNotification();
        }
        return instance;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isEnabled = false;
        try {
            synchronized (notification) {
                // A missing slot or IS_ENABLED field throws here and falls through to the live
                // disk check.
                isEnabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
            }

        } catch (Exception e) {
            logger.fine("Notification not available for storage.Checking again");
            // Only the exact string "High" counts, and any other status leaves the result false.
            // Exceptions from this fallback are not caught here and leave the method.
            if (ESHealthCheckTask.diskStatus(false).equals("High")) {
                ESHealthCheckTask.setNodeStorageNotification();
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        synchronized (notification) {
            // Returns an empty array if no notification is stored, e.g. when another user already consumed it.
            JSONObject notificationObj = notification.optJSONObject("0");
            if (notificationObj == null) {
                return arr;
            }
            // The MESSAGE value is treated as a bundle key and overwritten with its translation
            // for this user's locale.
            notificationObj.put("MESSAGE", rb.getString(notificationObj.getString("MESSAGE")));
            arr.put(notificationObj);
            notification.remove("0");
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        synchronized (notification) {
            // Overwrites any pending notification, so only the latest one is kept.
            notification.put("0", obj);
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Any call fails with UnsupportedOperationException, so no action can be routed to this
        // notification.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
