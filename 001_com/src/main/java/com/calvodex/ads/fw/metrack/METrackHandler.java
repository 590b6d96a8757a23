/*
 * Gathers configuration and installation facts into JSON objects for reporting. getFeaturesData
 * asks each feature's handler whether that feature is switched on. getProductData collects the
 * database name, version, build number, JRE version, HTTPS status and the newest session open
 * time. Neither method shares state: each builds a fresh object and returns whatever keys it
 * managed to add before any exception. getLastLoginTimeStamp runs a one-row query on the session
 * table and formats the result in UTC, falling back to "NA".
 */
package com.calvodex.ads.fw.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.logforward.LogForwardConfigHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackHandler {

    /**
     * Every method here logs its failures at INFO level instead of throwing, so callers never see
     * an exception from this class.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * tracks which product features are enabled
     * returns an object with the features mapped to their status
     * @return JSONObject
     */
    public static JSONObject getFeaturesData() {
        JSONObject details = new JSONObject();
        // One try wraps every put, so a failing lookup skips all keys after it and the caller gets
        // a partial object rather than an error.
        try {
            JSONObject captchaSettings = CaptchaHandler.getLogonCaptchaSettings();
            details.put("IS_SMART_CARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
            details.put("IS_NTLM_ENABLED", NTLMSSOUtil.getSSOStatus());
            details.put("IS_AUTO_BACKUP_ENABLED", AutoBackupHandler.getSchedulerSettings().optBoolean("ENABLE_BACKUP", false));
            details.put("IS_AUTO_UPDATE_ENABLED", RoboUpdateHandler.getSchedulerSettings().optBoolean("ENABLE_UPDATE", false));
            details.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            details.put("IS_IP_RESTRICTION_ENABLED", IPRestrictionFilter.isEnabled());
            // SHOW_LOGIN_CAPTCHA holds a JSON string whose PARAM_VALUE is compared
            // case-insensitively to "true": for example "TRUE" gives true. A missing key gives
            // false without parsing anything.
            details.put("IS_LOGIN_CAPTCHA_ENABLED", (captchaSettings.has("SHOW_LOGIN_CAPTCHA") && new JSONObject(captchaSettings.getString("SHOW_LOGIN_CAPTCHA")).getString("PARAM_VALUE").equalsIgnoreCase("true")) ? true : false);
            // optBoolean with no default yields false when IS_ENABLED is absent.
            details.put("IS_BLOCK_USER_ENABLED", AuthConfigHandler.getBlockUserSettings().optBoolean("IS_ENABLED"));
            details.put("FEEDBACK_STATUS", FeedbackUtil.getFeedbackTrackingStatus());
            details.put("LOG_FORWARDER", LogForwardConfigHandler.getTrackingAudit());
            // When two-factor auth is off, the four TFA keys still get placeholder values (false,
            // 0, "NA", "NA"), so the object has the same keys either way.
            if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                details.put("IS_TFA_ENABLED", true);
                details.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getTFAEnabledUsersCount());
                details.put("TFA_ENABLED_MODES", ADSTwoFactorHandler.getTFAEnabledModes());
                // Falls back to "NA" when the SMS settings have no SELECTED_PROVIDER.
                details.put("SMS_PROVIDER", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER", "NA"));
            } else {
                details.put("IS_TFA_ENABLED", false);
                details.put("TFA_ENROLLED_USERS_COUNT", 0);
                details.put("TFA_ENABLED_MODES", "NA");
                details.put("SMS_PROVIDER", "NA");
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Error While fetching features details ", e);
        }
        return details;
    }


    /**
     * tracks the information of ADS like DB name, last logon time,
     * version, build number, jre version and https
     * @return JSONObject
     */
    public static JSONObject getProductData() {
        JSONObject details = new JSONObject();
        try {
            details.put("DB_NAME", PersistenceInitializer.getConfigurationValue("DBName"));
            // getLastLoginTimeStamp handles its own errors and returns "NA" on failure, so a query
            // problem here does not stop the remaining keys from being added.
            details.put("LAST_LOGON_TIME", getLastLoginTimeStamp());
            details.put("VERSION", CommonUtil.getProductVerion());
            details.put("BUILD_NO", CommonUtil.getBuildNumber());
            details.put("JRE_VERSION", System.getProperty("java.version"));
            details.put("HTTPS",SSLHandler.isSSLEnabled());
        } catch(Exception e) {
            out.log(Level.INFO, "Error While fetching Product details");
        }
        return details;
    }

    /**
     * to fetch the last login timestamp
     * @return String
     */
    public static String getLastLoginTimeStamp(){
    // Stays "NA" when the session table has no rows or the query throws.
    String ts = "NA";
    Connection connection = null;
    DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccSession"));
                sq.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
                // A descending sort on OPENTIME combined with the one-row range below makes the
                // database return only the newest session.
                sq.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
                sq.setRange(new Range(1, 1));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(sq, connection);

            if (dataSet.next()) {
                // OPENTIME is read as epoch milliseconds: for example 0 formats as 01/01/1970
                // 00:00:00 under the UTC zone set below.
                Date date = new Date(dataSet.getAsLong("OPENTIME"));
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // Pinning the zone to UTC keeps the string independent of the server's default
                // time zone.
                format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                ts = format.format(date);
            }
            return ts;
        } catch (Exception e) {
            out.log(Level.INFO, "Exception occurred while getting logon timestamp of user.");
        } finally {
            // Closes the data set and connection on every path, including the early return inside
            // the try and the exception path.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return ts;
    }

}
