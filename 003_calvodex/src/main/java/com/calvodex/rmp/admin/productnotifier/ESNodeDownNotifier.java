/*
 * Keeps one node-down notification in static state that every instance shares, and hands it out
 * only while its IS_ENABLED flag is true. The static setter and the constructor both write key
 * "0", and the two query methods read that entry.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDownNotifier implements NotificationInterface , NotificationConstants {

    private static final String NODE_DOWN_NOTIFIER = "0";
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ESNodeDownNotifier() {
        try {
            // This runs on each construction, so any notification set earlier is replaced by an
            // empty, disabled entry.
            notifications.put(NODE_DOWN_NOTIFIER, new JSONObject());
        } catch (Exception e) {
             logger.log(Level.INFO,"Exception in instantiating class: ESNodeStorageNotifier "+e.getMessage());
        }
    }

    public static void setNodeDownNotification(JSONObject notification) throws Exception {
        notifications.put(NODE_DOWN_NOTIFIER, notification);
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        // The userId is ignored. A missing IS_ENABLED yields false, and getJSONObject throws if
        // key "0" was never written.
        return notifications.getJSONObject(NODE_DOWN_NOTIFIER).optBoolean("IS_ENABLED");
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // Only key "0" is ever put into the map, so the returned array has zero or one element.
        Iterator<String> iterator = notifications.keys();
        while(iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject(iterator.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr ;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject obj) throws Exception {
        return null;
    }
}
