/*
 * Keeps at most one pending node-down notification in a static JSON slot keyed "0", shared by
 * every caller and locked on that object. isNotificationAvailable reads the slot's IS_ENABLED
 * flag. When the slot is empty, it refreshes node details and checks the cluster's inactive-node
 * count instead. getNotification hands the stored object out once, localized for the user, then
 * clears the slot.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESHealthCheckTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeDownNotification implements NotificationConstants, NotificationInterface {

    /**
     * Single-entry store: key "0" holds the current notification, and the object itself is the
     * lock for every read and write.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ESLogger");
    private static NodeDownNotification instance = null;

    public static NodeDownNotification getInstance() {
        if (instance == null) {
            instance = new NodeDownNotification();
        }
        return instance;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isEnabled = false;
        try {
            synchronized (notifications) {
                // Throws when slot "0" is empty or lacks IS_ENABLED, which sends control to the
                // live inactive-node check below.
                isEnabled = notifications.getJSONObject("0").getBoolean("IS_ENABLED");
            }
        } catch (Exception e) {
            logger.fine("Notification not available. Checking again");
            ESHandler.getAllNodeDetails();
            JSONObject inactiveNodes = ESClusterUtil.inactiveNodesCount(false);
            try {
                // The inactive count is read from the MESSAGE field. A count of 2 passes the
                // result to ESHealthCheckTask and returns true, and 0 leaves it false. A missing
                // or non-integer field, or a null result, lands in the inner catch and also yields
                // false.
                if (inactiveNodes.getInt("MESSAGE") > 0) {
                    ESHealthCheckTask.setESNotification(inactiveNodes);
                    isEnabled = true;
                    logger.fine("Notification available For ESStarter Down");
                }
            } catch (Exception e2) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        synchronized (notifications) {
            // Returns an empty array if no notification is stored, e.g. when another user already consumed it.
            JSONObject notificationObj = notifications.optJSONObject("0");
            if (notificationObj == null) {
                return arr;
            }
            // The stored MESSAGE is used as a resource-bundle key and replaced in place by its
            // localized text, so the stored object is changed before it is removed.
            notificationObj.put("MESSAGE", rb.getString(notificationObj.getString("MESSAGE")));
            arr.put(notificationObj);
            // Removing the slot makes each stored notification deliverable once, to whichever user
            // asks first.
            notifications.remove("0");
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        try {
            synchronized (notifications) {
                notifications.put("0", obj);
            }
        } catch (JSONException e) {
            // A JSONException from the put is logged and reported as false rather than thrown.
            logger.info("Error while - setNotification at " + NodeDownNotification.class.getName());
            return false;
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        return null;
    }
}
