package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.NotificationInterface;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class deals with the notifications for Two Factor Authentication. 
 */

public class TwoFactorAuthenticationNotifier implements NotificationInterface, NotificationConstants{

    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "TWO_FACTOR_AUTHENTICATION_NOTIFIER";
    /**
     * Shared across every instance and every user: the last notification built for any user stays
     * here until overwritten, and getNotification rebuilds the entry for the requesting user, under
     * a lock on this map, before reading it.
     */
    private static org.json.JSONObject notifications = new org.json.JSONObject();
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    public TwoFactorAuthenticationNotifier() {
        try {
            // Each construction resets the single entry under key "0" to an empty object, clearing
            // any earlier notification.
            synchronized (notifications) { notifications.put(NOT_CONFIGURED, new JSONObject()); }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: TwoFactorAuthenticationNotifier " + e.getMessage());
        }
    }

    /**
     * Builds a notification for a user enrolled in Two Factor Authentication who has not
     * enrolled for backup verification codes or whose backup verification codes are no
     * longer available.
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();

        Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
        String loginName = prop.getProperty("NAME");
        String domainName = prop.getProperty("DOMAINNAME");

        boolean isTFAConfigured = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
        boolean isBVCConfigured = ADSTwoFactorHandler.isBackupVerificationCodeConfigured();
        boolean isUserEnrolledInTFA = ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName);
        
        // check if BVC is configured and the user is enrolled in TFA
        if(isTFAConfigured && isBVCConfigured && isUserEnrolledInTFA) {
            // check if the user has enrolled in BVC
            boolean isBVCEnrolledUser = ADSTwoFactorHandler.isBackupVerificationCodeConfigured(loginName, domainName);
            // check if the user's BVC codes are still available
            boolean isBVCCodesAvailable = ADSTwoFactorHandler.isBackupVerificationCodeAccessible(loginName, domainName);

           try {
               // notification to enroll in BVC
               if(!isBVCEnrolledUser) {
                   obj.put("ICON", Icon.WARNING);
                   obj.put("MESSAGE", "ads.notification_center.bvc_enrollment_message");
                   obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                   obj.put("ACTION", "configureTFABackupCodes");
                   obj.put("NOTIFICATION_NAME", notificationName);
                   // The id is "0" parsed to an int, so it always matches the single map key used
                   // by this notifier.
                   obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                   obj.put("IS_ENABLED", true);
                   obj.put("IS_DISMISSABLE", true);
                   isNotificationAvailable = true;
                   synchronized (notifications) { notifications.put(NOT_CONFIGURED, obj); }
               }
               // notification to generate new BVC codes
               else if(!isBVCCodesAvailable) {
                   obj.put("ICON", Icon.WARNING);
                   obj.put("MESSAGE", "ads.notification_center.bvc_generate_new_code");
                   obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                   obj.put("ACTION", "configureTFABackupCodes");
                   obj.put("NOTIFICATION_NAME", notificationName);
                   obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                   obj.put("IS_ENABLED", true);
                   obj.put("IS_DISMISSABLE", true);
                   isNotificationAvailable = true;
                   synchronized (notifications) { notifications.put(NOT_CONFIGURED, obj); }
               }
           } catch (Exception e) {
               logger.log(Level.INFO, " ", e);
           }
        }

        // When no reminder applies, the entry is reset to an empty placeholder so that no earlier
        // notification is returned by getNotification.
        if (!isNotificationAvailable) {
            synchronized (notifications) { notifications.put(NOT_CONFIGURED, new JSONObject()); }
        }
        return isNotificationAvailable;
    }

    /**
     * Function to return the list of generated notification according to the user.
     */
    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        synchronized (notifications) {
        isNotificationAvailable(userId);
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // Entries without IS_ENABLED, such as the empty placeholder set in the constructor,
            // are skipped.
            if (obj.optBoolean("IS_ENABLED")) {
                    arr.put(obj);
            }
        }
        }
        return arr;
    }

    /**
     * Function to update the notification JSON that is actually loaded
     */
    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // NOTIFICATION_ID is read with getString, which in org.json also converts a numeric id; a
        // missing id throws and nothing is stored.
        synchronized (notifications) { notifications.put(obj.getString("NOTIFICATION_ID"), obj); }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return notificationName;
    }
}
