package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.rmp.common.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Mail server settings of the product (ADSMailSettings, through MailHandler).
 */
public class ServerSettings {

    /** Whether a configured mail server has been seen since the start. */
    private static boolean mailServerSeen = false;

    /** The stored mail server settings (column names in upper case); empty when none are stored. */
    public static JSONObject getMailerSettings(HttpServletRequest request) {
        try {
            return MailHandler.getMailSettings();
        } catch (Exception e) {
            LogWriter.general.severe("ServerSettings.getMailerSettings " + e);
            return new JSONObject();
        }
    }

    /**
     * True the first time a configured mail server is found (after it is stored, or at start when
     * checkOnly is false and one is already stored); later calls answer false.
     */
    public static synchronized boolean checkIfMailServerIsConfiguredForFirstTime(boolean checkOnly) {
        boolean configured = MailHandler.isMailConfigured();
        if (!configured || mailServerSeen) {
            return false;
        }
        if (!checkOnly) {
            mailServerSeen = true;
            LogWriter.general.info("ServerSettings : mail server configured, notifications are mailed to " + getMailerSettings(null).optString("ADMIN_MAIL_ID"));
        }
        return true;
    }
}
