/*
 * Connects the product's audit-log forwarding to the shared forwarder framework. It reads and
 * writes syslog and Splunk forwarder profiles through the framework handler, turns forwarding off
 * when the license lacks the needed modules, and filters each outgoing event by a time mark kept
 * per key. Loading the class runs init, which loads the saved last-sent times, collects profile
 * names, sets isEnabled and checks the license. sendMessage raises in-memory marks under the class
 * lock. saveCategoryVsTimestamp later swaps that map out under the same lock, writes it to the
 * O365LogForwarderCategoryvsTimestamp table and reloads the saved map that sendMessage compares
 * against.
 */
package com.calvodex.o365.server.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardHandler {

	/**
	 * Global switch. It is set true when the framework reports any known profile enabled, forced
	 * false by an unsupported license, and set directly from IS_ENABLED by updateSettings.
	 * getSettings reports it.
	 */
	public static Boolean isEnabled = false;

	private static Logger logger = Logger.getLogger("O365Logger");

	private static com.calvodex.ads.fw.logforward.LogForwardHandler adslogForwardHandler = com.calvodex.ads.fw.logforward.LogForwardHandler.getInstance();

	/**
	 * Highest event time seen per key (category or cmdlet, plus tenant) since the last save,
	 * stored as millisecond strings. It is read and replaced only under the class lock.
	 */
	private static JSONObject categoryVsTimestamp = new JSONObject();

	/**
	 * Saved last-sent time per key, in milliseconds. It is reloaded only by init and after each
	 * save attempt, and sendMessage sends only events newer than it.
	 */
	private static JSONObject categoryVsTimestampDB = null;

	/**
	 * Forwarder names gathered from the framework configs. Names are only added, never removed,
	 * and this set is what disableAllLogForwardProfiles switches off.
	 */
	private static HashSet<String> profiles = new HashSet<>();

	/**
	 * Shared formatter, set to UTC in init. SimpleDateFormat is not thread-safe, so sendMessage
	 * formats under a lock on this object.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
	
	static {
		// This block runs after the field initializers above it, so the framework handler, the
		// maps and the formatter already exist when init uses them. Placed above those fields,
		// they would still be null during init.
		init();
	}

	public static void updateLogForwardConfiguration() {
		// The name set is refreshed first because the enabled check asks only about the names the
		// set holds.
		getAllProfiles();
		String[] profile = profiles.toArray(new String[0]);
		isEnabled = adslogForwardHandler.isAnyProfileEnabled(profile);
	}

	public static String getLogForwrdConfigType() {
		String type = "";
		try {
			// Selects rows by IS_ENABLED true. When several rows match, only the first row's TYPE
			// is returned; an empty string means no row matched or the read failed.
			DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"), true, 0));

			if (!obj.isEmpty()) {
				Row row = obj.getFirstRow("ADSLogForwardConfig");
				type = row.get("TYPE").toString();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return type;
	}

	public static void init() {
		try {
			sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Saved times load first. The license check runs after updateLogForwardConfiguration,
			// so an unsupported license can set isEnabled back to false after the profiles set it
			// true.
			categoryVsTimestampDB = getCategoryVsTimestamp();

			updateLogForwardConfiguration();

			updateLicenseDetails();

			adslogForwardHandler.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	private static void getAllProfiles() {
		try {
			JSONArray allConfigs = adslogForwardHandler.getAllConfigs();
			// JSONArray.isNull is true past the end of the array, so the walk stops at the first
			// null entry or at the end.
			for (int index = 0; !allConfigs.isNull(index); index++) {
               JSONObject config = allConfigs.getJSONObject(index);
               profiles.add(config.getString("FORWARDER_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public static String updateLicenseDetails() {
		String licenseText = null;
		try {
			Boolean logForwardSupported = false;

			HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
			HashMap<String, HashSet<String>> moduleVsService = LicenseManager.getInstance().moduleVsService;
			// Forwarding is supported only when the license has the AUDIT service and the ADMIN
			// menu grants LOG_FORWARDER or ALL. In that case licenseText stays null, which
			// getSettings reads as licensed.
			if (moduleVsService.containsKey("AUDIT") && moduleVsMenu.containsKey("ADMIN") && ((moduleVsMenu.get("ADMIN").contains("LOG_FORWARDER")) || (moduleVsMenu.get("ADMIN").contains("ALL")))) {
			   logForwardSupported = true;
			}
			else {
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				String licenseName = LicenseManager.getInstance().licenseName;
				String licenseType = LicenseManager.getInstance().licenseType;
				// If the license is neither of the two named products, a PROFESSIONAL type gets an
				// upgrade hint naming Office365 Manager Plus, and any other type gets a
				// not-supported message naming the license. Either named product gets an upgrade
				// hint naming itself.
				if (!(licenseName.equalsIgnoreCase("Log360") || licenseName.equalsIgnoreCase("Office365 Manager Plus"))) {
					if (licenseType.equalsIgnoreCase("PROFESSIONAL")){
						licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[] { "Office365 Manager Plus" });
					}
					else {
					licenseText = rb.handleGetObject("o365.license.supported_product.not_supported_standard", new String[] { licenseName });
					}
				} else {
					licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[] { licenseName });
				}
				// An unsupported license turns forwarding off and disables every name in the set,
				// on every call.
				isEnabled = false;
				logForwardSupported = false;
				disableAllLogForwardProfiles();
			}
			// The allowed flag is written as the text true or false only for a standalone product.
			// disableAllLogForwardProfiles likewise does nothing when the product is integrated.
			if (!ProductHandler.isIntegratedProduct) {
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_LOGFORWARD_CONFIG_ALLOWED", logForwardSupported.toString());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return licenseText;
	}

	public static JSONObject getSettings() {
		JSONObject settings = new JSONObject();
		
       JSONArray syslogSettings = new JSONArray();

       JSONArray splunkSettings = new JSONArray();

		try {
			 // Re-runs init so the reported profiles, switch and license match current storage.
			 // This also reloads categoryVsTimestampDB.
			 init();
			 JSONArray allConfigs = adslogForwardHandler.getAllConfigs();		
			
			for (int index = 0; !allConfigs.isNull(index); index++) {
                JSONObject config = allConfigs.getJSONObject(index);
                JSONObject params =config.getJSONObject("PARAMS");
                
				JSONObject json = new JSONObject();
				
				// Any type other than syslog, compared case-insensitively, is listed under
				// SPLUNK_SETTINGS.
				if (config.getString("TYPE").equalsIgnoreCase("syslog")) {
					json.put("HOST", config.optString("HOST", ""));
					// Defaults cover values a config does not hold: port 514 for syslog and 8080
					// for the other type, severity 110, key prefix [, separator = and suffix ].
					json.put("PORT", config.optString("PORT", "514"));
					json.put("IS_ENABLED", config.getString("IS_ENABLED"));
					json.put("CONFIG_ID",config.getString("CONFIG_ID"));
					json.put("FORWARDER_NAME",config.getString("FORWARDER_NAME"));
					json.put("PROTOCOL", params.getString("protocol"));
					json.put("TYPE", params.getString("version"));
					json.put("SEVERITY", params.optString("severity", "110"));
					json.put("HOST_NAME_SEPERATOR", params.optString("hostNameSeparator", ""));
					json.put("KEY_PREFIX", params.optString("keyPrefix", "["));
					json.put("KEY_VALUE_SEPERATOR", params.optString("keyValueSeparator", "="));
					json.put("VALUE_SUFFIX", params.optString("valueSuffix", "]"));
					// For CEF, SEVERITY is overwritten with cefSeverity, so the client sees a
					// single severity field for either format. updateSettings maps it back into
					// cefSeverity.
					if (params.getString("version").equalsIgnoreCase("CEF")) {
						json.put("CEF_VERSION", params.getString("cefVersion"));
						json.put("CEF_DEVICE_VENDOR", params.getString("cefDeviceVendor"));
						json.put("CEF_EVENT_DESCRIPTION", params.getString("cefEventDescription"));
						json.put("SEVERITY", params.getString("cefSeverity"));
						json.put("CEF_DEVICE_EVENT_CLASS_ID", params.getString("cefDeviceEventClassId"));
					}
					syslogSettings.put(json);
				} else {
					json.put("HOST", config.optString("HOST", ""));
					json.put("PORT", config.optString("PORT", "8080"));
					json.put("IS_ENABLED", config.getString("IS_ENABLED"));
					json.put("CONFIG_ID",config.getString("CONFIG_ID"));
					json.put("FORWARDER_NAME",config.getString("FORWARDER_NAME"));
					json.put("AUTH_TOKEN", params.optString("authenticationToken", ""));
					json.put("SSL_STATUS", params.getString("SSLEnabled"));
					json.put("POST_URL", params.getString("postURL"));
					splunkSettings.put(json);
				}
			}
			settings.put("SYSLOG_SETTINGS", syslogSettings);
			settings.put("SPLUNK_SETTINGS", splunkSettings);
			settings.put("IS_ENABLED", LogForwardHandler.isEnabled);
			String licenseText = LogForwardHandler.updateLicenseDetails();
			// IS_LICENSED is true exactly when no license message came back. putOpt leaves lSTATUS
			// out when the text is null.
			settings.put("IS_LICENSED", licenseText == null);
			settings.put("LICENSED_PRODUCT_NAME", LicenseManager.licenseName);
			settings.putOpt("lSTATUS", licenseText);
			settings.put("CEF_DEVICE_VERSION", CommonUtil.getProductVerion());

		} catch (Exception e) {
			// A failure returns whatever had been put so far, which may be an empty object.
			logger.log(Level.INFO, e.getMessage(), e);
			logger.log(Level.INFO, "LogForwardHandler :Error while fetching data from DB");
		}
		return settings;
	}

	public static JSONObject removeSettings(JSONObject params) {
		return removeSettings(params, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	public static JSONObject removeSettings(JSONObject params, ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		try {
			// A missing or non-numeric CONFIG_ID throws and is reported as the remove error. The
			// name set is not changed here.
			boolean isRemoved = adslogForwardHandler.removeSyslogConfig(params.getLong("CONFIG_ID"));

			if (isRemoved) {
				status.put("sSTATUS", rb.getString("o365.admin.log_forwarder.remove_success"));
			} else {
				status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
			}
		} catch (Exception e) {
			try{
				status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
				logger.log(Level.INFO, e.getMessage(), e);
				logger.log(Level.INFO, "LogForwardHandler :Error while updating data to DB");
			}
			catch (Exception ex) {
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		return status;
	}

	public static JSONObject updateSettings(JSONObject settings) {
		return LogForwardHandler.updateSettings(settings, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	public static JSONObject updateSettings(JSONObject settings, ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		try {	
			ArrayList<String> profilesToDisable = new ArrayList<>();		
			if (settings.has("SYSLOG_SETTINGS")) {
				JSONObject syslogSettings = settings.getJSONObject("SYSLOG_SETTINGS");
				JSONObject config = new JSONObject();
				JSONObject params = new JSONObject();

				// CONFIG_ID is copied only when it is present and non-null. Its presence is what
				// lets the disable-only branch below apply.
				if(syslogSettings.has("CONFIG_ID")){
					if(!syslogSettings.isNull("CONFIG_ID")) {
						config.put("CONFIG_ID", syslogSettings.getString("CONFIG_ID"));
					}
				}

				// Switching off an existing profile only queues its name, and no other field from
				// the request is saved. A profile with no id that is sent disabled still takes the
				// else branch and is saved with IS_ENABLED false.
				if(!syslogSettings.getBoolean("IS_ENABLED") && config.has("CONFIG_ID")){
					profilesToDisable.add(syslogSettings.getString("FORWARDER_NAME"));
				}

				else {
					config.put("FORWARDER_NAME", syslogSettings.getString("FORWARDER_NAME"));
					config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder");
					config.put("TYPE", "syslog");
					config.put("HOST", syslogSettings.getString("HOST"));
					config.put("PORT", syslogSettings.getString("PORT"));
					config.put("IS_DEFAULT", true);
					config.put("IS_ENABLED", syslogSettings.getBoolean("IS_ENABLED"));

					params.put("version", syslogSettings.getString("TYPE"));
					params.put("protocol", syslogSettings.getString("PROTOCOL"));
					params.put("severity", syslogSettings.optString("SEVERITY", "110"));
					params.put("hostNameSeparator", syslogSettings.optString("HOST_NAME_SEPERATOR", ""));
					params.put("keyPrefix", syslogSettings.optString("KEY_PREFIX", "["));
					params.put("keyValueSeparator", syslogSettings.optString("KEY_VALUE_SEPERATOR", "="));
					params.put("valueSuffix", syslogSettings.optString("VALUE_SUFFIX", "]"));

					// For CEF, the client's SEVERITY fills both severity and cefSeverity. All CEF
					// fields are required, so a missing one throws and the whole request reports
					// the update error.
					if (syslogSettings.getString("TYPE").equalsIgnoreCase("CEF")) {
						params.put("cefVersion", syslogSettings.getString("CEF_VERSION"));
						params.put("cefDeviceVendor", syslogSettings.getString("CEF_DEVICE_VENDOR"));
						// The client must send CEF_DEVICE_VERSION back; getSettings supplies it at
						// the top level from the product version.
						params.put("cefDeviceVersion", syslogSettings.getString("CEF_DEVICE_VERSION"));
						params.put("cefEventDescription", syslogSettings.getString("CEF_EVENT_DESCRIPTION"));
						params.put("cefSeverity", syslogSettings.getString("SEVERITY"));
						params.put("cefDeviceEventClassId", syslogSettings.getString("CEF_DEVICE_EVENT_CLASS_ID"));
					}
					else{
						params.put("severity", syslogSettings.optString("SEVERITY", "110"));
					}

				    config.put("PARAMS", params);
					// UDP profiles go through setLogForwarderProfile and every other protocol
					// through setValidLogForwarderProfile. The Splunk section always uses the
					// latter.
					if(params.getString("protocol").equalsIgnoreCase("udp")){
					    adslogForwardHandler.setLogForwarderProfile(config);
					}
					else {
						adslogForwardHandler.setValidLogForwarderProfile(config);
					}
				}
			}
			if (settings.has("SPLUNK_SETTINGS")) {
				JSONObject splunkSettings = settings.getJSONObject("SPLUNK_SETTINGS");
				JSONObject config = new JSONObject();
				JSONObject params = new JSONObject();

				if(splunkSettings.has("CONFIG_ID")){
					if(!splunkSettings.isNull("CONFIG_ID")) {
						config.put("CONFIG_ID", splunkSettings.getString("CONFIG_ID"));
					}
				}

				if(!splunkSettings.getBoolean("IS_ENABLED") && config.has("CONFIG_ID")){
					profilesToDisable.add(splunkSettings.getString("FORWARDER_NAME"));
				}

				else {
					config.put("FORWARDER_NAME", splunkSettings.getString("FORWARDER_NAME"));
					config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SplunkForwarder");
					config.put("TYPE", "splunk");
					config.put("HOST", splunkSettings.getString("HOST"));
					config.put("PORT", splunkSettings.getString("PORT"));
					config.put("IS_DEFAULT", true);
					config.put("IS_ENABLED", splunkSettings.getBoolean("IS_ENABLED"));

					String postURL = "";
					if (splunkSettings.getBoolean("SSL_STATUS")) {
						postURL = postURL + "https://";
					} else {
						postURL = postURL + "http://";
					}
					postURL = postURL + splunkSettings.getString("HOST") + ":" + splunkSettings.getString("PORT") + "/services/collector/event";

					params.put("postURL", postURL);
					params.put("authenticationToken", splunkSettings.getString("AUTH_TOKEN"));
					params.put("SSLEnabled", splunkSettings.getString("SSL_STATUS"));

				    config.put("PARAMS", params);
					adslogForwardHandler.setValidLogForwarderProfile(config);
				}
			}
			
			// Every profile turned off in this call is disabled together.
			if(!profilesToDisable.isEmpty()){
				String[] profile = profilesToDisable.toArray(new String[0]);
				adslogForwardHandler.enableDisableProfiles(profile, false);
			}

			// The global switch is applied after the per-profile writes. False disables every name
			// already in the set; true only sets the flag and enables no profile.
			if (settings.has("IS_ENABLED")) {
				LogForwardHandler.isEnabled = settings.getBoolean("IS_ENABLED");
				if(!LogForwardHandler.isEnabled){
					disableAllLogForwardProfiles();
				}
			}

			status.put("sSTATUS", rb.getString("o365.admin.log_forwarder.update_success"));
			// Refreshes the name set so later disable calls include profiles created by this
			// request. It runs only if every step above succeeded.
			getAllProfiles();
		} catch (Exception e) {
			try{
				// The host error is recognised by exception message text; a null message falls
				// through to the generic error.
				if ("HostNotFoundException".equalsIgnoreCase(e.getMessage())) {
					status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.HostNotFoundError"));
				} 
				else {
					status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.update_error"));
				}
				logger.log(Level.INFO, e.getMessage(), e);
				logger.log(Level.INFO, "LogForwardHandler :Error while updating data to DB");
			}
			catch (Exception ex) {
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		return status;
	}

	public static void disableAllLogForwardProfiles() {
		try {
			if (!ProductHandler.isIntegratedProduct) {
				String[] profile = profiles.toArray(new String[0]);
				adslogForwardHandler.enableDisableProfiles(profile, false);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * To send the message through the forwarder API
	 * 
	 * @param message
	 */
	public static void sendMessage(JSONObject message) {
		try {
			// Workload falls back to Unified only when the key is missing. An empty Workload
			// switches the key to CmdletName plus tenant; for example, workload W and tenant T
			// give the key W_T.
			String category = message.optString("Workload", "Unified");
			String tenantName = message.getString("TenantName");
			
			// The message names its own date field in O365_EVENT_DATE_COLUMN. The marker is
			// removed so it is not forwarded.
			String eventDateColumn = message.optString("O365_EVENT_DATE_COLUMN");
			message.remove("O365_EVENT_DATE_COLUMN");

			// Time 1 stands when the date field is absent. Keys with no saved time also default to
			// 1, and 1 > 1 is false, so such a message is not sent for those keys.
			Long currentEventTime = 1L;
			if (message.has(eventDateColumn)) {
				currentEventTime = message.optLong(eventDateColumn);
				String formattedTime;
				synchronized (sdfDate) {
					// The time is formatted in UTC, so 0 becomes 1970-01-01 00:00:00. The raw
					// milliseconds are kept under the field name plus InMillis.
					formattedTime = sdfDate.format(currentEventTime);
				}
				message.put(eventDateColumn, formattedTime);
				message.put(eventDateColumn + "InMillis", currentEventTime);
			}

			String key;

			if (category.equalsIgnoreCase("")) {
				key = message.getString("CmdletName") + "_" + tenantName;
			} else {
				key = category + "_" + tenantName;
			}

			Long lastEventTime;

			// Same lock that saveCategoryVsTimestamp holds while swapping this map out. Without
			// it, a mark could be written into a map that had already been copied, and the mark
			// would be lost.
			synchronized (LogForwardHandler.class) {
				if (categoryVsTimestamp.has(key)) {
					lastEventTime = categoryVsTimestamp.optLong(key);
					if (currentEventTime > lastEventTime) {
						categoryVsTimestamp.put(key, currentEventTime.toString());
						lastEventTime = currentEventTime;
					}
				} else {
					lastEventTime = currentEventTime;
					categoryVsTimestamp.put(key, currentEventTime.toString());
				}
			}

			Long lastSentTime;

			// Read without the lock. The map is replaced whole after each save and is not changed
			// in place.
			if (categoryVsTimestampDB.has(key)) {
				lastSentTime = categoryVsTimestampDB.optLong(key);
			} else {
				lastSentTime = 1l;
			}

			// An event is sent only if it is not newer than the highest time already seen for its
			// key in this batch window and is newer than the persisted last-sent time. A first
			// event for a key starts the mark and is sent, and a newer event raises the mark and
			// is sent; e.g. with a saved time of 500, events at 1000, 900 and 1200 are all sent.
			if ((currentEventTime <= lastEventTime) && (currentEventTime > lastSentTime)) {
				LogForwarderAPI adsLogForwardAPI = LogForwarderAPI.getInstance();
				adsLogForwardAPI.sendMessage(message, currentEventTime);
			}

		} catch (Exception e) {
			// Any failure, such as a missing TenantName, drops only this message and is logged.
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	private static JSONObject getCategoryVsTimestamp() {
		JSONObject profileCategory = new JSONObject();
		try {
			DataObject obj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp", (Criteria) null);

			Iterator iter = obj.getRows("O365LogForwarderCategoryvsTimestamp");

			// Builds a map from key to milliseconds. A failure, such as a null LAST_LOG_TIMESTAMP,
			// stops the loop and returns the rows read so far, so keys not loaded count as never
			// sent.
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				java.sql.Timestamp time = (java.sql.Timestamp) row.get("LAST_LOG_TIMESTAMP");
				profileCategory.put(row.get("AUDIT_PROFILE_CATEGORY").toString(), time.getTime());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return profileCategory;
	}

	/**
	 * Persists the highest seen time per key: existing rows are raised only when the new time is
	 * larger, unseen keys are inserted. The in-memory map is cleared when it is copied, and the
	 * finally block always reloads the stored map, even when saving fails.
	 */
	public static void saveCategoryVsTimestamp() {
		try {
			JSONObject localCategoryVsTimestamp;
			synchronized (LogForwardHandler.class) {
				// Copies through text so the save works on a private snapshot while sendMessage
				// fills the new empty map. Times taken here are gone from memory even if the write
				// below fails.
				localCategoryVsTimestamp = new JSONObject(categoryVsTimestamp.toString());
				categoryVsTimestamp = new JSONObject();
			}
			JSONObject DBCategoryVsTimestamp = new JSONObject(categoryVsTimestampDB.toString());
			String key;
			Long DBEventTime;
			Long NewEventTime;
			Iterator Jkeys = localCategoryVsTimestamp.keys();

			DataObject updateObj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp",
					(Criteria) null);
			DataObject addObj = new WritableDataObject();
			while (Jkeys.hasNext()) {
				key = (String) Jkeys.next();

				if (DBCategoryVsTimestamp.has(key)) {
					DBEventTime = DBCategoryVsTimestamp.optLong(key);
					NewEventTime = localCategoryVsTimestamp.optLong(key);
					// For example, with stored A=500 and snapshot A=900, B=300, the A row is
					// raised to 900 and a B row with 300 is added. A snapshot value of A=400 would
					// leave A at 500.
					if (NewEventTime > DBEventTime) {
						Criteria c = new Criteria(
								Column.getColumn("O365LogForwarderCategoryvsTimestamp", "AUDIT_PROFILE_CATEGORY"), key,
								0);
						Row row = updateObj.getRow("O365LogForwarderCategoryvsTimestamp", c);
						row.set("LAST_LOG_TIMESTAMP", new java.sql.Timestamp(localCategoryVsTimestamp.optLong(key)));
						updateObj.updateRow(row);
					}
				} else {
					Row row = new Row("O365LogForwarderCategoryvsTimestamp");
					DataAccess.generateValues(row);
					row.set("AUDIT_PROFILE_CATEGORY", key);
					row.set("LAST_LOG_TIMESTAMP", new java.sql.Timestamp(localCategoryVsTimestamp.optLong(key)));
					addObj.addRow(row);
				}
			}
			// Updates are written before inserts, as two separate persistence calls; a failure in
			// either is only logged.
			CommonUtil.getPersistence().update(updateObj);
			CommonUtil.getPersistence().add(addObj);
			logger.log(Level.INFO, "LogForwardHandler :LogsCategory vs Timestamp saved successfully.");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			categoryVsTimestampDB = getCategoryVsTimestamp();
		}
	}
}
