/*
 * A scheduled job that sends two license alerts: an expiry mail built by LicenseExpiryAlarm, and a
 * usage mail when the remaining user licenses drop to a configured limit. executeTask first skips
 * integrated installs that have no accounts, then calls alertExpiry before usageAlert. Each helper
 * reads its own enable flag from product parameters and catches its own exceptions, so a failure
 * in the expiry alert does not stop the usage alert. Both helpers are public static and can run
 * without the task engine.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");


	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // Integrated installs without a (licensed) tenant skip both alerts.
            if (ProductHandler.isIntegratedProduct && Office365Handler.getAccounts(null) == null) {
                logger.log(Level.INFO,  "Integrated product and not configured any tenants. So skipping..");
                return;
            }
            logger.log(Level.INFO, "License Alert Task - Starting.....");

            alertExpiry();
            usageAlert();

        }catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        logger.log(Level.INFO, "License Alarm Task - Ending.....");
	}
	public void stopTask() throws TaskExecutionException {

	}

    /**
     * Sends the expiry alert only when LICENSE_EXPIRY_ALERT_ENABLED parses as true; a missing or
     * non-boolean value parses to false and disables it. LicenseExpiryAlarm builds the mail and
     * reports the outcome in IS_MAIL_SENT, which is only logged.
     */
    public static void alertExpiry() {
        try {

            if (Boolean.parseBoolean(ProductHandler.getParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null))) {
                JSONObject status = LicenseExpiryAlarm.constructMail();

                if (status.getBoolean("IS_MAIL_SENT")) {

                    logger.log(Level.FINE, "License Expiry MAIL SENT");
                } else {
                    logger.log(Level.FINE, "License Expiry MAIL NOT SEND");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Mails the notification addresses when REMAINING_USER_COUNT is at or below
     * LICENSE_USAGE_LIMIT, both parsed as long. For example, with a limit of 10, a remaining count
     * of 8 sends the mail and a count of 15 only logs. A purchased count of Unlimited skips the
     * comparison. A non-numeric count or limit throws NumberFormatException, which the outer catch
     * logs.
     */
    public static void usageAlert() {
        try {
            // The bundle is fetched before the enable check, so it is loaded even when the alert
            // is off; it supplies the mail subject.
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            if (Boolean.parseBoolean(ProductHandler.getParam("LICENSE_USAGE_ALERT_ENABLED", null, null))) {
                logger.log(Level.INFO, "License Usage Alarm Task");
                String adminAddresses = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification", false);
                String licenseUsageLimit = ProductHandler.getParam("LICENSE_USAGE_LIMIT", null, null);

                JSONObject licenseDetails = ManageLicenseHandler.getAccountsDetails().getJSONObject("LICENSE_DETAILS");
                String remainingCount = licenseDetails.optString("REMAINING_USER_COUNT");

                if(licenseDetails.optString("PURCHASED_USER_COUNT").equalsIgnoreCase("Unlimited")) {
                    logger.log(Level.INFO,"Unlimited User License available.So,alert not required");
                } else if (Long.parseLong(remainingCount) <= Long.parseLong(licenseUsageLimit)) {
                    JSONObject mailProperties = new JSONObject();
                    JSONObject params = new JSONObject();

                    mailProperties.put("TO_ADDRESSES", adminAddresses);
                    mailProperties.put("SUBJECT", rb.getString("o365.manage_license_mail.banner.license_usage.subject"));

                    params.put("WARNING_LIMIT", licenseUsageLimit);
                    params.put("PURCHASED", licenseDetails.optString("PURCHASED_USER_COUNT"));
                    params.put("CONSUMED", licenseDetails.optString("MANAGED_USER_COUNT"));
                    params.put("REMAINING", remainingCount);
                    // The template receives the limit and the purchased, consumed and remaining
                    // counts as strings and returns the HTML body, which ENABLE_HTML_FORMAT marks
                    // as HTML.
                    mailProperties.put("MESSAGE", HtmlUtil.constructTemplate(params, HtmlUtil.getTemplateId("License_Usage_Alarm")));
                    mailProperties.put("ENABLE_HTML_FORMAT", true);


                    MailAction.sendMail(mailProperties);

                    logger.log(Level.FINE, "License Usage Mail Sent");

                } else {

                    logger.log(Level.FINE, "License Usage is within warning Limit. usage = {0} warning Limit = {1}", new Object[]{remainingCount, licenseUsageLimit});
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
}
