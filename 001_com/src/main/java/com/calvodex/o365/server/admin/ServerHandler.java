/*
 * Reads and writes server-level admin settings: outgoing mail, the downtime alarm flag, the
 * license-expiry scheduled task and instant-notification options. getSettings gathers these into
 * one JSON object, blanking any stored password and defaulting connection security to the entry
 * labelled "none". updateSettings goes the other way: it sends a test mail with the submitted mail
 * settings, which are stored only if sending returns normally. It then toggles the alarm, the
 * scheduled tasks and the per-type notification flags, and finally refreshes the alert mail
 * session. Scheduled task enablement is stored as admin status 3 or 4.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler {

	/**
	 * Values for the ADMIN_STATUS column and task input status; isLicenseExpiryEnabled treats any
	 * value other than 3 as disabled.
	 */
	public static final int ADMIN_STATUS_ENABLE  = 3;
	public static final int ADMIN_STATUS_DISABLE = 4;
	private static Logger logger = Logger.getLogger("O365Logger");
	public static final String LICENSE_EXPIRY_NOTIFY_TASK ="LicenseExpiryTask";   

	public static JSONObject getSettings(){

		JSONObject settings = new JSONObject();
		JSONObject mailSettings;

		try{
			mailSettings = MailHandler.getMailSettings();
			JSONArray connectionSecurity = new JSONArray();

			JSONObject connSecurities = MailHandler.getConnectionSecurity();

			Iterator secs = connSecurities.keys();

			// Stays -1 if no label equals "none"; with several matches the last key iterated wins,
			// and JSONObject key order is not fixed.
			int DEF_CONNECTION_SECURITY_ID = -1;  

			while( secs.hasNext() ){
				String sec = secs.next().toString();
				JSONObject secObject = new JSONObject();

				secObject.put("CLIENT_VALUE",  connSecurities.get(sec) );

				// getString throws if a value is not a string, and the outer catch then returns an
				// empty object, since nothing has been put into settings yet.
				if( connSecurities.getString(sec).equalsIgnoreCase("none") ){
					DEF_CONNECTION_SECURITY_ID = Integer.parseInt(sec); 
				}

				secObject.put("SERVER_VALUE", sec);
				connectionSecurity.put(secObject);
			}

			if( !mailSettings.has("CONNECTION_SECURITY_ID") ) {
				mailSettings.put("CONNECTION_SECURITY_ID", DEF_CONNECTION_SECURITY_ID);
			}

			// Keeps the key but with an empty value, so the stored secret is not sent back.
			if( mailSettings.has("PASSWORD") ){
				mailSettings.put("PASSWORD", "");
			}

			settings.put("MAIL_SETTINGS", mailSettings);

			settings.put("ENABLE_DOWNTIME_ALARM", isDowntimeAlarmEnabled() );
			settings.put("ENABLE_LICENSE_EXPIRY", isLicenseExpiryEnabled() );
			settings.put("INSTA_NOTIFICATION_DETAILS", getInstaNotificationDetails() );
			settings.put("CONNECTION_SECURITIES", connectionSecurity );

		}catch(Exception e){
			e.printStackTrace();
		}

		return settings;
	}

	public static void updateSettings(final JSONObject serverSettings) throws Exception{
		updateSettings(serverSettings, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	public static void updateSettings(final JSONObject serverSettings, final ADSResourceBundle rb) throws Exception{

		JSONObject mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");

		// Sending comes first: if it throws, no setting below is changed and the mail settings are
		// not saved.
		sendTestMail(mailSettings, rb);

		updateDowntimeAlarm(serverSettings.optBoolean("ENABLE_DOWNTIME_ALARM"));
		updateLicenseExpiry(serverSettings.optBoolean("ENABLE_LICENSE_EXPIRY"));
		// A missing flag reads as false through optBoolean, so the task is disabled (status 4).
		SchedulerUtil.setTaskInputAdminStatus("InstaNotification",
				serverSettings.optBoolean("ENABLE_INSTA_NOTIFICATION") ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);

		// The types status arrives as a JSON string, not an object; if it is absent, getString
		// throws after the alarm and task changes above are already applied.
		InstaNotificationHandler.updateNotificationTypeDetails(new JSONObject(serverSettings.getString("INSTA_NOTIFICATION_TYPES_STATUS")));

		// Runs last so the session is rebuilt from the mail settings saved by sendTestMail.
		AlertMailer.updateSession(); //updating Mail session
	}

	public static void sendTestMail(final JSONObject mailSettings, ADSResourceBundle rb) throws Exception
	{	
		JSONObject testMailProps = new JSONObject();
		testMailProps.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
		testMailProps.put("SUBJECT", rb.getString("o365.admin.server_settings.mail_settings.subject"));
		// Only the presence of IS_TEST_MAIL picks the test message; its value is ignored.
		testMailProps.put("MESSAGE", mailSettings.has("IS_TEST_MAIL")? rb.getString("o365.admin.server_settings.mail_settings.test_message"): rb.getString("o365.admin.server_settings.mail_settings.message"));
		testMailProps.put("ENABLE_HTML_FORMAT", true);

		MailAction.sendMail(testMailProps, mailSettings);

		// Reached only when sendMail returns without throwing.
		MailHandler.setMailSettings(mailSettings);
	}

	public static Boolean isDowntimeAlarmEnabled(){
		try {
			JSONObject downTimeSettings = DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName());
			// A missing IS_ENABLED key makes getBoolean throw, which is caught and yields false.
			return (downTimeSettings != null) && downTimeSettings.getBoolean("IS_ENABLED");
		}catch( Exception e ) {		
			e.printStackTrace();
		}

		return false;
	}

	public static Boolean isLicenseExpiryEnabled(){

		try{

			long taskId =PersistenceUtil.getIDByNameForTask("LicenseExpiryTask");
			Criteria c=new Criteria(Column.getColumn("Scheduled_Task","TASK_ID"),taskId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task",c);

			if (!dO.isEmpty()) {
				Row row =dO.getFirstRow("Scheduled_Task");
				// For example, a stored status of 3 gives true and 4 gives false.
				return ((Integer)row.get("ADMIN_STATUS")).intValue()==ADMIN_STATUS_ENABLE;
			}

		} catch( Exception e ) {
			e.printStackTrace();
		}

		return false;
	}


	private static JSONObject getInstaNotificationDetails(){

		JSONObject instaNotifyDetails = new JSONObject();

		try{

			instaNotifyDetails.put("ENABLE_INSTA_NOTIFICATION", (SchedulerUtil.getTaskInputAdminStatus("InstaNotification") == ADMIN_STATUS_ENABLE));
			// The parameter defaults to "false"; only a case-insensitive "true" turns the type
			// list on.
			instaNotifyDetails.put("SHOW_INSTA_NOTIFY_TYPES", "true".equalsIgnoreCase(ProductHandler.getParam("SHOW_INSTA_NOTIFY_TYPES", null, null, "false")));

			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();

			JSONObject notifyStatus = new JSONObject();
			JSONArray requiredNotifyTypes = new JSONArray();

			for( int i = 0; i < allNotifyTypes.length(); i++){
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);

				// Only types with a parent name are returned; the status map is keyed by each
				// type's ID.
				if( notifyObj.has("NOTIFICATION_PARENT_NAME") ){

					notifyStatus.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));

					requiredNotifyTypes.put(notifyObj);
				}
			}

			instaNotifyDetails.put("INSTA_NOTIFICATION_TYPES", requiredNotifyTypes);
			instaNotifyDetails.put("INSTA_NOTIFICATION_TYPES_STATUS", notifyStatus);

		} catch( Exception e ){
			e.printStackTrace();
		}

		return instaNotifyDetails;
	}

	public static void updateDowntimeAlarm(Boolean isDTAEnabled){

		try{

			JSONObject downTimeSettings= new JSONObject();

			downTimeSettings.put("IS_ENABLED",isDTAEnabled);
			downTimeSettings.put("PRODUCT_NAME",CommonUtil.getProductName());

			// A failed store becomes an exception that is rethrown as a RuntimeException, unlike
			// updateLicenseExpiry, which only logs failures.
			if (!DownTimeAlarm.updateDownTimeSettings(downTimeSettings)) {
				throw new Exception("Downtime alarm setting not stored");
			}

		}catch( Exception e ) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	public static void updateLicenseExpiry(Boolean isLENEnabled){

		try{

			int enable = new Integer(ADMIN_STATUS_ENABLE);

			long taskId =PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);

			// A null argument fails on unboxing here; the exception is caught and logged, and the
			// status is left unchanged.
			if(!isLENEnabled){
				enable = new Integer(ADMIN_STATUS_DISABLE);
			}

			Criteria c=new Criteria(Column.getColumn("Scheduled_Task","TASK_ID"),taskId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task",c);

			// If the task has no Scheduled_Task row, nothing is updated and no error is raised.
			if (!dO.isEmpty()) {

				Row r=dO.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", enable);
				dO.updateRow(r);
				// Setting and updating the row change only the data object in memory; this call
				// writes it back to the database.
				CommonUtil.getPersistence().update(dO);
			}

		}catch( Exception e ) {
			e.printStackTrace();
		}
	}

}
