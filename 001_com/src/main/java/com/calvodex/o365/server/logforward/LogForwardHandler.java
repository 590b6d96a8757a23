/*
 * Connects the audit module to a shared log forwarding framework. It reads and saves forwarder
 * profiles, which are syslog or an HTTP event collector, and it turns forwarding off when the
 * license does not allow it. It also filters each audit message before forwarding it. The static
 * init loads the saved per-key timestamps, the profile names, the on/off flag and the license
 * check, in that order. sendMessage keeps an in-memory high-water mark for each
 * workload-and-tenant key and forwards only events newer than the saved mark.
 * saveCategoryVsTimestamp writes those marks to the table and then resets the in-memory map. All
 * state here is static and shared by every caller.
 */
package com.calvodex.o365.server.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardHandler
{
    /**
     * Global forwarding flag. init sets it from the stored profiles, updateSettings sets it from
     * the request, and a failed license check forces it to false. getSettings reports it.
     */
    public static Boolean isEnabled = false;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Framework handler that stores, lists, validates and enables or disables the forwarder
     * profiles used throughout this class.
     */
    private static com.calvodex.ads.fw.logforward.LogForwardHandler adslogForwardHandler = com.calvodex.ads.fw.logforward.LogForwardHandler.getInstance();
    
    /**
     * In-memory marks since the last save, keyed by workload (or cmdlet name when the workload is
     * empty) plus "_" plus tenant name, for example "Exchange_contoso". Values are event times in
     * millis, stored as strings and read back with optLong.
     */
    private static JSONObject categoryVsTimestamp = new JSONObject();
    /**
     * Marks as last read from the table, using the same keys. sendMessage compares against this
     * snapshot, and saveCategoryVsTimestamp reloads it after every save attempt.
     */
    private static JSONObject categoryVsTimestampDB = null;
    /**
     * Names of the known forwarder profiles. The status check and disableAllLogForwardProfiles use
     * this set to decide which profiles to query or toggle.
     */
    private static HashSet<String> profiles = new HashSet<String>();
    /**
     * Turns event millis into "yyyy-MM-dd HH:mm:ss" text. init sets its zone to UTC.
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
    
    static
    {
        // Runs once, on first use of the class, so the flag, the profile set and the saved marks
        // are loaded before any message is handled.
        init();
    }
    
    /**
     * To get enabled Log Forward Type
     */
    public static String getLogForwrdConfigType()
    {
        // Stays empty when no enabled config row exists or the query throws.
        String type = "";
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig",new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
            if(!obj.isEmpty())
            {
                // If several rows are enabled, only the type of the first row returned is used.
                Row row = obj.getFirstRow("ADSLogForwardConfig");
                type = row.get("TYPE").toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return type;
    }
    
    public static void init()
    {
        try
        {
            // The UTC zone must be set before sendMessage formats any event time.
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            categoryVsTimestampDB = getCategoryVsTimestamp(); //Getting category vs Timestamp from DB
            // Profiles must be loaded before getLogForwardStatus, which asks whether any of them
            // is enabled. The license check runs after both so that it can force the flag back to
            // false.
            getAllProfiles();
            getLogForwardStatus();
            updateLicenseDetails();
            adslogForwardHandler.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }    
    
    /**
     * To get all available profiles
     */
    private static void getAllProfiles()
    {
        try
        {
            // In integrated product mode the profile set is left as it is, so the status check and
            // the bulk disable work on whatever names it already holds.
            if(ProductHandler.isIntegratedProduct)
            {
                return;
            }
            JSONArray allConfigs = adslogForwardHandler.getAllConfigs();
            int index = 0;
            // Stops at the first null entry. org.json's isNull also returns true for an index past
            // the end, so this loop ends after the last config.
            while(!allConfigs.isNull(index))
            {
                JSONObject config = allConfigs.getJSONObject(index);
                profiles.add(config.getString("FORWARDER_NAME"));
                index++;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Checks whether the license allows Log Forwarding
     * @return the license message if not allowed, otherwise null
     */
    public static String updateLicenseDetails()
    {
        // Stays null when the license allows forwarding, so callers treat a null result as
        // licensed.
        String licenseText = null;
        try
        {
            HashMap<String,HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
            HashMap<String,HashSet<String>> moduleVsService = LicenseManager.getInstance().moduleVsService;
            // Forwarding needs the AUDIT service plus an ADMIN menu that contains LOG_FORWARDER or
            // ALL. If any one of these is missing, this branch shows a message and turns
            // everything off.
            if (!moduleVsService.containsKey("AUDIT") || !moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("LOG_FORWARDER") && !moduleVsMenu.get("ADMIN").contains("ALL")))
            {
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                String licenseName = LicenseManager.getInstance().licenseName;
                String licenseType = LicenseManager.getInstance().licenseType;
                // Picks the message text. For the two license names tested here, the upgrade
                // message names the current license. For any other PROFESSIONAL license it names a
                // fixed edition. Every other case gets the not-supported message.
                if(licenseName.equalsIgnoreCase("Log360")||licenseName.equalsIgnoreCase("Office365 Manager Plus"))
                {
                    licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[]{licenseName});
                }
                else if(licenseType.equalsIgnoreCase("PROFESSIONAL"))
                {
                    licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[]{"Office365 Manager Plus"});
                }
                else
                {
                    licenseText = rb.handleGetObject("o365.license.supported_product.not_supported_standard", new String[]{licenseName});
                }
                isEnabled = false; //Disabling process if license not allowed for Log Forwarding
                // The flag was set to false just above, so this call turns off every known
                // profile. getSettings runs this check too, so reading the settings can also
                // disable profiles.
                disableAllLogForwardProfiles();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return licenseText;
    }
    
    /**
     * Fetch settings from DB
     */
    public static JSONObject getSettings()
    {
        // Builds one array per forwarder kind plus the flag and license fields. If anything
        // throws, the partly filled object is still returned.
        JSONObject settings = new JSONObject();
        JSONArray syslogSettings = new JSONArray();
        JSONArray splunkSettings = new JSONArray();
        try
        {            
            JSONArray allConfigs = adslogForwardHandler.getAllConfigs();
            int index = 0;
            while(!allConfigs.isNull(index))
            {
                JSONObject config = allConfigs.getJSONObject(index);
                // getJSONObject throws when a config has no PARAMS, which ends the loop and drops
                // the remaining configs.
                JSONObject params = config.getJSONObject("PARAMS");
                JSONObject json = new JSONObject();
                // Every config whose TYPE is not syslog, case-insensitively, goes to the HTTP
                // collector branch.
                if(config.getString("TYPE").equalsIgnoreCase("syslog"))
                {
                    json.put("HOST", config.optString("HOST",""));
                    // Defaults used when a stored value is missing: port 514, severity "110", an
                    // empty host name separator, key prefix "[", separator "=" and suffix "]".
                    json.put("PORT", config.optString("PORT","514"));
                    json.put("IS_ENABLED", String.valueOf(config.get("IS_ENABLED")));
                    json.put("CONFIG_ID", String.valueOf(config.get("CONFIG_ID")));                    
                    json.put("FORWARDER_NAME", config.getString("FORWARDER_NAME"));
                    
                    json.put("PROTOCOL", params.getString("protocol"));
                    // The stored "version" param, for example CEF, is shown as TYPE. The config's
                    // own TYPE is always "syslog" on this branch.
                    json.put("TYPE", params.getString("version"));
                    json.put("SEVERITY", params.optString("severity", "110"));
                    json.put("HOST_NAME_SEPERATOR", params.optString("hostNameSeparator", ""));
                    json.put("KEY_PREFIX", params.optString("keyPrefix", "["));
                    json.put("KEY_VALUE_SEPERATOR", params.optString("keyValueSeparator", "="));
                    json.put("VALUE_SUFFIX", params.optString("valueSuffix", "]"));
                    if(params.getString("version").equalsIgnoreCase("CEF"))
                    {
                        json.put("CEF_VERSION", params.getString("cefVersion"));
                        json.put("CEF_DEVICE_VENDOR", params.getString("cefDeviceVendor"));
                        json.put("CEF_EVENT_DESCRIPTION", params.getString("cefEventDescription"));
                        // For CEF profiles, SEVERITY is overwritten with cefSeverity. All CEF keys
                        // use getString, so a CEF profile missing any of them throws and stops the
                        // loop.
                        json.put("SEVERITY", params.getString("cefSeverity"));
                        json.put("CEF_DEVICE_EVENT_CLASS_ID", params.getString("cefDeviceEventClassId"));
                    }
                    syslogSettings.put(json);
                }
                else
                {
                    json.put("HOST", config.optString("HOST",""));
                    // The default port for the HTTP collector is 8080. SSLEnabled and postURL are
                    // required, and a missing one throws.
                    json.put("PORT", config.optString("PORT","8080"));
                    json.put("IS_ENABLED", String.valueOf(config.get("IS_ENABLED")));
                    json.put("CONFIG_ID", String.valueOf(config.get("CONFIG_ID")));                    
                    json.put("FORWARDER_NAME", config.getString("FORWARDER_NAME"));
                    
                    json.put("AUTH_TOKEN", params.optString("authenticationToken",""));
                    json.put("SSL_STATUS", params.getString("SSLEnabled"));
                    json.put("POST_URL", params.getString("postURL"));

                    splunkSettings.put(json);
                }
                index++;
            }
            settings.put("SYSLOG_SETTINGS", syslogSettings);
            settings.put("SPLUNK_SETTINGS", splunkSettings);
            settings.put("IS_ENABLED", isEnabled);
            // Runs the license check on every read. IS_LICENSED is true exactly when that check
            // returns no message.
            String licenseText = updateLicenseDetails();
            settings.put("IS_LICENSED", (licenseText==null));
            settings.put("LICENSED_PRODUCT_NAME", LicenseManager.licenseName);
            // putOpt skips null values, so lSTATUS appears only when the license does not allow
            // forwarding.
            settings.putOpt("lSTATUS", licenseText);
            // The CEF device version comes from the product version, not from the stored profile
            // params.
            settings.put("CEF_DEVICE_VERSION", CommonUtil.getProductVerion());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO,"LogForwardHandler :Error while fetching data from DB");
        }
        return settings;
    }
    
    public static JSONObject removeSettings(JSONObject params)
    {
        return removeSettings(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Puts sSTATUS when the framework reports the config removed. It puts eSTATUS when the
     * framework returns false or anything throws, including a missing or non-numeric CONFIG_ID.
     */
    public static JSONObject removeSettings(JSONObject params, ADSResourceBundle rb)
    {
        JSONObject status = new JSONObject();
        try
        {
            boolean isRemoved = adslogForwardHandler.removeSyslogConfig(params.getLong("CONFIG_ID"));
            if(isRemoved)
            {
                status.put("sSTATUS", rb.getString("o365.admin.log_forwarder.remove_success"));
            }
            else
            {
                status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
            }
        }
        catch(Exception e)
        {                    
            // Nested try, because the resource lookup or the put in the error path can itself
            // throw.
            try
            {
                status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
                e.printStackTrace();
                logger.log(Level.INFO,"LogForwardHandler :Error while updating data to DB");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return status;
    }
    
    public static JSONObject updateSettings(JSONObject settings)
    {
        return updateSettings(settings, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Both blocks are optional. They are handled in this order: syslog, HTTP collector, the
     * pending disable, then the global flag. sSTATUS is added only if every step finishes. Any
     * exception gives eSTATUS instead.
     */
    public static JSONObject updateSettings(JSONObject settings, ADSResourceBundle rb)
    {
        JSONObject status = new JSONObject();
        try
        {
            String profileToDisable = null;
            if(settings.has("SYSLOG_SETTINGS"))
            {
                JSONObject syslogSettings = settings.getJSONObject("SYSLOG_SETTINGS");
                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();
                // A non-null CONFIG_ID marks an existing profile. Without it, the save path
                // creates a new one.
                if(syslogSettings.has("CONFIG_ID") && !syslogSettings.isNull("CONFIG_ID"))
                {
                    config.put("CONFIG_ID", syslogSettings.getString("CONFIG_ID"));
                }
                // The disable-only path applies only to an existing profile. A new profile sent as
                // disabled still goes through the save path with IS_ENABLED false.
                if(!syslogSettings.getBoolean("IS_ENABLED") && config.has("CONFIG_ID"))
                {
                    adslogForwardHandler.enableDisableProfiles(new String[]{syslogSettings.getString("FORWARDER_NAME")}, false);
                }
                else
                {
                    config.put("FORWARDER_NAME", syslogSettings.getString("FORWARDER_NAME"));
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder");
                    config.put("TYPE", "syslog");
                    config.put("HOST", syslogSettings.getString("HOST"));
                    config.put("PORT", syslogSettings.getString("PORT"));
                    // Every profile saved by this method is marked as default.
                    config.put("IS_DEFAULT", true);
                    config.put("IS_ENABLED", syslogSettings.getBoolean("IS_ENABLED"));

                    params.put("version", syslogSettings.getString("TYPE"));
                    params.put("protocol", syslogSettings.getString("PROTOCOL"));
                    // "severity" ends up as SEVERITY, or "110" when absent, for both versions. CEF
                    // additionally stores cefSeverity, which getSettings shows in place of
                    // severity.
                    params.put("severity", syslogSettings.optString("SEVERITY", "110"));
                    params.put("hostNameSeparator", syslogSettings.optString("HOST_NAME_SEPERATOR", ""));
                    params.put("keyPrefix", syslogSettings.optString("KEY_PREFIX", "["));
                    params.put("keyValueSeparator", syslogSettings.optString("KEY_VALUE_SEPERATOR", "="));
                    params.put("valueSuffix", syslogSettings.optString("VALUE_SUFFIX", "]"));
                    // The CEF fields are read with getString, so a CEF request missing any of them
                    // throws before anything is saved for this block.
                    if(syslogSettings.getString("TYPE").equalsIgnoreCase("CEF"))
                    {
                        params.put("cefVersion", syslogSettings.getString("CEF_VERSION"));
                        params.put("cefDeviceVendor", syslogSettings.getString("CEF_DEVICE_VENDOR"));
                        params.put("cefDeviceVersion", syslogSettings.getString("CEF_DEVICE_VERSION"));
                        params.put("cefEventDescription", syslogSettings.getString("CEF_EVENT_DESCRIPTION"));
                        params.put("cefSeverity", syslogSettings.getString("SEVERITY"));
                        params.put("cefDeviceEventClassId", syslogSettings.getString("CEF_DEVICE_EVENT_CLASS_ID"));
                    }
                    else
                    {
                        params.put("severity", syslogSettings.optString("SEVERITY", "110"));
                    }

                    config.put("PARAMS", params);

                    // The framework validates and stores the profile. If it throws with the
                    // message "HostNotFoundException", the catch turns that into the
                    // host-not-found error text.
                    adslogForwardHandler.setValidLogForwarderProfile(config);
                }
            }
            if(settings.has("SPLUNK_SETTINGS"))
            {
                JSONObject splunkSettings = settings.getJSONObject("SPLUNK_SETTINGS");
                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();
                if(splunkSettings.has("CONFIG_ID") && !splunkSettings.isNull("CONFIG_ID"))
                {
                    config.put("CONFIG_ID", splunkSettings.getString("CONFIG_ID"));
                }
                if(!splunkSettings.getBoolean("IS_ENABLED") && config.has("CONFIG_ID"))
                {
                    // The disable is held until both blocks have run. It is applied below.
                    profileToDisable = splunkSettings.getString("FORWARDER_NAME");
                }
                else
                {
                    config.put("FORWARDER_NAME", splunkSettings.getString("FORWARDER_NAME"));
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SplunkForwarder");
                    config.put("TYPE", "splunk");
                    config.put("HOST", splunkSettings.getString("HOST"));
                    config.put("PORT", splunkSettings.getString("PORT"));
                    config.put("IS_DEFAULT", true);
                    config.put("IS_ENABLED", splunkSettings.getBoolean("IS_ENABLED"));

                    String postURL = "";
                    if(splunkSettings.getString("SSL_STATUS").equalsIgnoreCase("Enable"))
                    {
                        postURL += "https://";
                    }
                    else
                    {
                        postURL += "http://";
                    }
                    postURL += splunkSettings.getString("HOST") +":"+ splunkSettings.getString("PORT") +"/services/collector/event";
                    params.put("postURL", postURL);
                    
                    params.put("authenticationToken", splunkSettings.getString("AUTH_TOKEN"));
                    params.put("SSLEnabled", splunkSettings.getString("SSL_STATUS"));


                    config.put("PARAMS", params);

                    adslogForwardHandler.setValidLogForwarderProfile(config);
                }    
            
            }
            // The syslog profile is disabled above, so only a Splunk profile name can be held
            // here.
            if(profileToDisable!=null)
            {
                String[] profile = {profileToDisable};
                adslogForwardHandler.enableDisableProfiles(profile, false);
            }
            // Applied after the profile saves. A false flag turns off every known profile,
            // including one that was just saved as enabled.
            if(settings.has("IS_ENABLED"))
            {
                isEnabled = settings.getBoolean("IS_ENABLED");
                if(!isEnabled)
                {
                    disableAllLogForwardProfiles(); //Disabling all available profiles
                }
            }
            
            status.put("sSTATUS",rb.getString("o365.admin.log_forwarder.update_success"));
            // Reloads the names so that new profiles join the set used by the status check and the
            // bulk disable.
            getAllProfiles(); //Getting all available profiles
        }
        catch(Exception e)
        {                    
            try
            {
                // The whole exception message must equal this text, ignoring case. Otherwise the
                // generic update error is used.
                if("HostNotFoundException".equalsIgnoreCase(e.getMessage()))
                {
                    status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.HostNotFoundError"));
                }
                else
                {
                    status.put("eSTATUS",rb.getString("o365.admin.log_forwarder.update_error"));
                }
                e.printStackTrace();
                logger.log(Level.INFO,"LogForwardHandler :Error while updating data to DB");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return status;
    }
    
    /**
     * Get the status of log forward is it enabled or not from DB
     */
    private static void getLogForwardStatus()
    {
        try
        {
            // If the framework call throws, the flag is left unchanged.
            String[] profile = profiles.toArray(new String[0]);
            isEnabled = adslogForwardHandler.isAnyProfileEnabled(profile);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Disabling Log Forward Profiles
     */
    public static void disableAllLogForwardProfiles()
    {
        try
        {
            String[] profile = profiles.toArray(new String[0]);
            // Passes the current flag rather than false, so callers set isEnabled to false first.
            // Both callers here do that before calling this.
            adslogForwardHandler.enableDisableProfiles(profile, isEnabled);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     *  Sending message to Log Forwarding Module
     */
    public static void sendMessage(JSONObject message)
    {
        try
        {
            // Workload defaults to "Unified" when absent. An empty Workload makes the key use
            // CmdletName, which must then be present.
            String category = message.optString("Workload", "Unified");
            String tenantName = message.getString("TenantName");
            String eventDateColumn = message.optString("O365_EVENT_DATE_COLUMN");
            // The field holding the name of the date field is removed so that it is not forwarded.
            message.remove("O365_EVENT_DATE_COLUMN");
            // Without an event date field the time stays 1. That is not greater than the default
            // saved mark of 1, so such a message is forwarded only when a saved mark below 1
            // exists.
            Long currentEventTime = Long.valueOf("1");
            if(message.has(eventDateColumn))
            {
                currentEventTime = message.optLong(eventDateColumn);
                
                // Replaces the millis with UTC text in the same field and keeps the raw value
                // under the same name plus "InMillis". For example, 0 becomes "1970-01-01
                // 00:00:00".
                String formattedTime = sdfDate.format(currentEventTime);
                message.put(eventDateColumn, formattedTime);
                message.put(eventDateColumn + "InMillis", currentEventTime);
            }
            String key;
            if(category.equalsIgnoreCase(""))
            {
                key = message.getString("CmdletName") + "_" + tenantName;
            }
            else
            {
                key = category + "_" + tenantName;
            }
            Long lastEventTime;
            if(categoryVsTimestamp.has(key))
            {
                // The mark only moves forward. An older event leaves it unchanged but can still be
                // forwarded below.
                lastEventTime = categoryVsTimestamp.optLong(key);
                if(currentEventTime>lastEventTime)
                {
                    categoryVsTimestamp.put(key, currentEventTime.toString());
                    lastEventTime = currentEventTime;
                }
            }
            else
            {
                // The first event seen for a key starts its high-water mark, and is itself sent.
                lastEventTime = currentEventTime;
                categoryVsTimestamp.put(key, currentEventTime.toString());
            }
            Long lastSentTime;
            if(categoryVsTimestampDB.has(key))
            {
                lastSentTime = categoryVsTimestampDB.optLong(key);
            }
            else
            {
                // A key that has never been saved gets a saved mark of 1, so any event time above
                // 1 can be forwarded.
                lastSentTime = Long.valueOf("1");
            }
            // Example: seen 1000, saved 500. An event at 900 is sent. An event at 400 is skipped
            // as already sent, and an event at 1200 raises the mark to 1200 and is sent.
            if(currentEventTime<=lastEventTime && currentEventTime>lastSentTime)  //Forward only if not newer than the latest seen time and newer than the last saved time
            {
                LogForwarderAPI adsLogForwardAPI = LogForwarderAPI.getInstance();
                // Hands the message and its event time to the framework, which forwards it to the
                // enabled profiles.
                adsLogForwardAPI.sendMessage(message, currentEventTime);
                logger.log(Level.FINE,"Log Forwarding Triggered - Message : {0}",message);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    //To get CategoryVsTimestamp from o365 DB
    private static JSONObject getCategoryVsTimestamp()
    {
        // Maps each saved category to its time in millis. If reading throws, the rows read so far
        // are returned, and any keys not read are treated as never sent.
        JSONObject profileCategory = new JSONObject();
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp",(Criteria)null);
            Iterator iter = obj.getRows("O365LogForwarderCategoryvsTimestamp");
            while(iter.hasNext())
            {
                Row row = (Row) iter.next();
                Timestamp time = (Timestamp)row.get("LAST_LOG_TIMESTAMP");
                // A null timestamp in a row would throw here and end the read early.
                profileCategory.put(row.get("AUDIT_PROFILE_CATEGORY").toString(), time.getTime());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return profileCategory;
    }
    
    /**
     * To save category vs timestamp to DB
     */
    public static void saveCategoryVsTimestamp()
    {
        try
        {
            // Works on string copies of both maps, so puts made by sendMessage during the save do
            // not change this iteration.
            JSONObject localCategoryVsTimestamp = new JSONObject(categoryVsTimestamp.toString());
            JSONObject DBCategoryVsTimestamp = new JSONObject(categoryVsTimestampDB.toString());
            
            Iterator Jkeys = localCategoryVsTimestamp.keys();
            // Loads all existing rows so that changed keys are updated in place. Keys not yet in
            // the table go to a separate object and are added.
            DataObject updateObj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp", (Criteria) null);
            DataObject addObj = new WritableDataObject();
            while (Jkeys.hasNext())
            {
                String key = (String) Jkeys.next();
                if (DBCategoryVsTimestamp.has(key))
                {
                    Long DBEventTime = DBCategoryVsTimestamp.optLong(key);
                    Long NewEventTime = localCategoryVsTimestamp.optLong(key);
                    // A stored time is only ever raised, never lowered.
                    if (NewEventTime > DBEventTime)
                    {
                        Criteria c = new Criteria(Column.getColumn("O365LogForwarderCategoryvsTimestamp", "AUDIT_PROFILE_CATEGORY"), key, QueryConstants.EQUAL);
                        Row row = updateObj.getRow("O365LogForwarderCategoryvsTimestamp", c);
                        row.set("LAST_LOG_TIMESTAMP", new Timestamp(localCategoryVsTimestamp.optLong(key)));
                        updateObj.updateRow(row);
                    }
                }
                else
                {
                    Row row = new Row("O365LogForwarderCategoryvsTimestamp");
                    // Fills generated column values on the new row before it is added.
                    DataAccess.generateValues(row);
                    row.set("AUDIT_PROFILE_CATEGORY", key);
                    row.set("LAST_LOG_TIMESTAMP", new Timestamp(localCategoryVsTimestamp.optLong(key)));
                    addObj.addRow(row);
                }
            }
            // Update runs first, then add. If either throws, the catch logs it and the finally
            // block still runs.
            CommonUtil.getPersistence().update(updateObj);
            CommonUtil.getPersistence().add(addObj);
            logger.log(Level.INFO,"LogForwardHandler :LogsCategory vs Timestamp saved successfully.");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs even when saving fails. The snapshot is reloaded from the table and the
            // in-memory marks are cleared, so marks that were not saved are dropped.
            categoryVsTimestampDB = getCategoryVsTimestamp();
            categoryVsTimestamp = new JSONObject();
        }
    }
}
