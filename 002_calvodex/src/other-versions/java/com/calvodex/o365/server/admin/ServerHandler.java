/*
 * Reads and writes the admin server settings: mail settings with their connection security
 * choices, the downtime alarm flag, instant and event notification state, and the license expiry
 * task status. getSettings gathers one JSON from the mail handler, the downtime alarm and the
 * notification types. updateSettings first sends a mail, which also stores the mail settings, then
 * sets the downtime alarm, pushes notification type changes only when some flag differs, and
 * toggles the "InstaNotification" scheduler task. Scheduler admin status is compared against and
 * written as 3 (enabled) or 4 (disabled).
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler {
	public static final String LICENSE_EXPIRY_NOTIFY_TASK="LicenseExpiryTask";
	public static final int ADMIN_STATUS_ENABLE=3;
	public static final int ADMIN_STATUS_DISABLE=4;
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Any exception is logged and the keys put so far are still returned, so a failure before the
	 * first put yields an empty object.
	 */
	public static JSONObject getSettings() {
		ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
		JSONObject settings=new JSONObject();
		try {
			JSONObject mailSettings=MailHandler.getMailSettings();
			JSONArray connectionSecurity = new JSONArray();
			JSONObject connSecurities=MailHandler.getConnectionSecurity();
			Iterator it=connSecurities.keys();
			// Stays -1 when no connection security value reads "none"; that -1 then becomes the
			// default id in the mail settings.
			int DEF_CONNECTION_SECURITY_ID=-1;
			while(it.hasNext()) {
				String sec=it.next().toString();
				JSONObject secObject=new JSONObject();
				secObject.put("CLIENT_VALUE", connSecurities.get(sec));
				// Example: entries {"0":"None","1":"SSL"} give client labels of the localized none
				// text and "SSL", and 0 becomes the default id.
				if(connSecurities.getString(sec).equalsIgnoreCase("none")) {
					secObject.put("CLIENT_VALUE", rb.getString("o365.common.text.none"));
					DEF_CONNECTION_SECURITY_ID=Integer.parseInt(sec);
				}
				secObject.put("SERVER_VALUE", sec);
				connectionSecurity.put(secObject);
			}
			if (!mailSettings.has("CONNECTION_SECURITY_ID")) {
				mailSettings.put("CONNECTION_SECURITY_ID",DEF_CONNECTION_SECURITY_ID);
			}
			
			// The stored password is replaced by an empty string in the returned settings, so its
			// value is not sent back.
			if(mailSettings.has("PASSWORD")) {
				mailSettings.put("PASSWORD", "");
			}
			
			settings.put("MAIL_SETTINGS", mailSettings);
			
			settings.put("ENABLE_DOWNTIME_ALARM",isDowntimeAlarmEnabled());

			settings.put("INSTA_NOTIFICATION_DETAILS",getInstaNotificationDetails());
			
			settings.put("CONNECTION_SECURITIES", connectionSecurity);
					
		}catch(Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return settings;
	}

	public static void updateSettings(JSONObject serverSettings) throws Exception{
		updateSettings(serverSettings, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * The mail is sent first, so a send failure throws before the mail settings are stored and
	 * before alarm or notification changes are made.
	 */
	public static void updateSettings(JSONObject serverSettings, ADSResourceBundle rb) throws Exception{		
		JSONObject mailSettings=serverSettings.getJSONObject("MAIL_SETTINGS");

		// Send Mail
		sendTestMail(mailSettings, rb);
		
		//Update / disable Downtime Alarm based on user input
		updateDowntimeAlarm(serverSettings.optBoolean("ENABLE_DOWNTIME_ALARM"));

		//Update Insta Notification Details
		JSONObject existingSettings = getInstaNotificationDetails();
		// The incoming status map arrives as a JSON string, and every id already known must be
		// present in it, because getBoolean throws on a missing key.
		JSONObject oldNotifyValues = existingSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
		JSONObject updatedNotifyValues = new JSONObject(serverSettings.getString("INSTA_NOTIFICATION_TYPES_STATUS"));
		
		Iterator<String> it = oldNotifyValues.keys();
		while(it.hasNext()) {
			String notifyId = it.next();
			boolean oldNotifyValue = oldNotifyValues.getBoolean(notifyId);
			boolean updatedNotifyValue = updatedNotifyValues.getBoolean(notifyId);
			// On the first differing id, the whole incoming map is written once and the loop
			// stops; if every flag matches, nothing is written. Example: old {a:true,b:false} and
			// new {a:true,b:true} lead to one update call with the full new map.
			if(oldNotifyValue != updatedNotifyValue) {
			  InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyValues);
			  break;
			}
		}

        String schedulerName = "InstaNotification";
        // The task should run when either status string is "true" in any letter case, since
        // Boolean.valueOf treats every other value as false; the status is written only when it
        // differs.
        boolean oldState = SchedulerUtil.getTaskInputAdminStatus(schedulerName) == ADMIN_STATUS_ENABLE;
        boolean currentState = Boolean.valueOf(serverSettings.getString("INSTANT_NOTIFICATION_STATUS")) || Boolean
                .valueOf(serverSettings.getString("EVENT_NOTIFICATION_STATUS"));

        
        if (oldState != currentState) {
            SchedulerUtil.setTaskInputAdminStatus(schedulerName, (currentState) ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
        }
        AlertMailer.updateSession();
	}


	/**
	 * IS_TEST_MAIL only has to be present to select the test message; its value is ignored. The
	 * settings are stored only after sendMail returns without throwing.
	 */
	public static void sendTestMail(JSONObject mailSettings, ADSResourceBundle rb) throws Exception{
		JSONObject testMailProps=new JSONObject();
		testMailProps.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
		testMailProps.put("SUBJECT", rb.getString("o365.admin.server_settings.mail_settings.subject"));
		testMailProps.put("MESSAGE", mailSettings.has("IS_TEST_MAIL")?rb.getString("o365.admin.server_settings.mail_settings.test_message"):rb.getString("o365.admin.server_settings.mail_settings.message"));
		testMailProps.put("ENABLE_HTML_FORMAT",true);

		MailAction.sendMail(testMailProps, mailSettings, rb);
		MailHandler.setMailSettings(mailSettings);
			
	}
	
	/**
	 * Returns false when there are no settings, when IS_ENABLED is false, or when any exception
	 * occurs, such as a missing IS_ENABLED key.
	 */
	public static Boolean isDowntimeAlarmEnabled(){
		try {
			JSONObject downTimeSettings=DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName());
			return (downTimeSettings!=null && downTimeSettings.getBoolean("IS_ENABLED"));
		}catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Looks up the task id by name and reads the first Scheduled_Task row; the result is true only
	 * if ADMIN_STATUS is 3, and false when no row is found or any exception occurs.
	 */
	public static Boolean isLicenseExpiryEnabled(){
		try {
			long taskId=PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task","TASK_ID"),taskId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task",c);
			if(!dO.isEmpty()){
				Row row=dO.getFirstRow("Scheduled_Task");
				return ((Integer)row.get("ADMIN_STATUS")==ADMIN_STATUS_ENABLE);
			}				
		}catch(Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return false;
	}
	
	/**
	 * Splits the types by parent name: "Event Notification" in any letter case goes to the event
	 * map, any other parent goes to the instant map, and types without a parent name are skipped.
	 */
	private static JSONObject getInstaNotificationDetails(){
		JSONObject instaNotifyDetails = new JSONObject();
		try {
			
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject instantNotifyTypes = new JSONObject();
			JSONObject eventNotifyTypes = new JSONObject();
			boolean isInstantNotifyEnabled = false;
			boolean isEventNotifyEnabled = false;
			for(int i = 0;i < allNotifyTypes.length();i++) {
			   JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
			   if(notifyObj.has("NOTIFICATION_PARENT_NAME")) {
				   if(notifyObj.getString("NOTIFICATION_PARENT_NAME").equalsIgnoreCase("Event Notification")) {
						if(notifyObj.getBoolean("IS_ENABLED")) {
							isEventNotifyEnabled = true;
						}
					   eventNotifyTypes.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));   
				   }else {
						if(notifyObj.getBoolean("IS_ENABLED")) {
							isInstantNotifyEnabled = true;
						}
					   instantNotifyTypes.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));
				   }
			   }
			}
	        
	        String schedulerName = "InstaNotification";
	        boolean isScheduleEnabled = SchedulerUtil.getTaskInputAdminStatus(schedulerName) == ADMIN_STATUS_ENABLE;

			instaNotifyDetails.put("EVENT_NOTIFICATION_TYPES", eventNotifyTypes);
			instaNotifyDetails.put("INSTANT_NOTIFICATION_TYPES", instantNotifyTypes);

			// A group reports enabled only when the scheduler task is enabled and at least one of
			// its types is enabled.
			instaNotifyDetails.put("EVENT_NOTIFICATION_STATUS", (isScheduleEnabled && isEventNotifyEnabled));
			instaNotifyDetails.put("INSTANT_NOTIFICATION_STATUS", (isScheduleEnabled && isInstantNotifyEnabled));
			
			// Holds the id to flag map of both groups; updateSettings compares this map against
			// the incoming values.
			instaNotifyDetails.put("INSTA_NOTIFICATION_TYPES_STATUS", JSONUtil.mergeJSON(eventNotifyTypes, new JSONObject(String.valueOf(instantNotifyTypes)) ,false));

		}catch(Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return instaNotifyDetails;
	}
	
	public static void updateDowntimeAlarm(Boolean isDTAEnabled){
		try {
			JSONObject downTimeSettings=new JSONObject();
			downTimeSettings.put("IS_ENABLED", isDTAEnabled);
			downTimeSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
			DownTimeAlarm.updateDownTimeSettings(downTimeSettings);
		}catch(Exception ex) {
			logger.log(Level.SEVERE,ex.getMessage(),ex);
			// Rethrown unchecked, so updateSettings stops before the notification and scheduler
			// steps.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Only the first matching task row is changed, and nothing happens if none exists; failures
	 * are only logged.
	 */
	public static void updateLicenseExpiry(Boolean isLENEnabled){
		try {
			Integer enable = ADMIN_STATUS_ENABLE;
			long taskId=PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
			if(isLENEnabled==false) {
				enable = ADMIN_STATUS_DISABLE;
			}
				
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task","TASK_ID"),taskId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task",c);
			if(!dO.isEmpty()){
				Row r=dO.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS",enable);
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
			}
		}catch(Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
	}

}
