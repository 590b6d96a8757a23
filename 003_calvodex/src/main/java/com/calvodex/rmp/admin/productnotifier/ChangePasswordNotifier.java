/*
 * Provides one notification that asks the user to change the default password. It keeps that entry
 * in a static JSON map, shared by all instances, under key "0". Each constructor call resets the
 * entry to an empty object. isNotificationAvailable rebuilds the entry when
 * LoginAction.checkIsDefaultPassword() equals "true", and otherwise sets its IS_ENABLED flag to
 * false. getNotification then returns the entries whose flag is true, so it reflects the last
 * isNotificationAvailable call. setNotification and notificationAction throw
 * UnsupportedOperationException.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.NotificationInterface;
import com.calvodex.rmp.common.LoginAction;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordNotifier implements NotificationInterface , NotificationConstants {

    private static final String CHANGE_DEFAULT_PASSWORD = "0";
    /**
     * Because the map is static, every instance reads and writes the same map, and creating a new
     * instance overwrites its single entry.
     */
    private static JSONObject notifications = new  JSONObject();
    private static String notificationName = "CHANGE_DEFAULT_PASSWORD_NOTIFIER";


    private static Logger logger = Logger.getLogger("ADSLogger");

    public ChangePasswordNotifier() {
       try{
            // An empty entry has no IS_ENABLED key, so getNotification returns nothing until
            // isNotificationAvailable fills the entry in.
            notifications.put(CHANGE_DEFAULT_PASSWORD , new JSONObject());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception in instantiating class: ChangePasswordNotifier "+e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try{

            if(LoginAction.checkIsDefaultPassword().equals("true")) {
                obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                obj.put("MESSAGE", "ads.notification_center.change_default_password");
                obj.put("ACTION_TEXT", "ads.notification_center.change");
                obj.put("ACTION","changeDefaultPwd");
                obj.put("NOTIFICATION_NAME",notificationName);
                obj.put("NOTIFICATION_ID",CHANGE_DEFAULT_PASSWORD);
                obj.put("IS_ENABLED",true);
                obj.put("IS_DISMISSABLE",true);
                notifications.put(CHANGE_DEFAULT_PASSWORD, obj);
                isNotificationAvailable = true;
            }
            else {
                // This keeps any fields built earlier but clears the flag, so getNotification
                // drops the entry.
                notifications.getJSONObject(CHANGE_DEFAULT_PASSWORD).put("IS_ENABLED",false);
            }


        }
        catch(Exception e)
        {
            // The exception is logged at INFO and not rethrown, so the caller simply receives
            // false.
            logger.log(Level.INFO, "Exception in ChangePasswordNotifier.isNotificationAvailable("+userId+")", (Throwable)e);
        }

        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator iterator = notifications.keys();
        while(iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            // optBoolean yields false when the key is absent, so empty entries are skipped.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr ;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
