/*
 * Manages automatic database backups for the current product and for integrated products that are
 * reached over a REST API. Settings live in the first ADSBackupDB row, the schedule lives in the
 * task engine's Schedule, Calendar, Task_Input and Default_Task_Input tables, and each run is
 * recorded in ADSBackupDBAudit with a numeric STATUS. Saving settings runs from
 * saveSchedulerSettings through getSelectedProducts and getSelectedProductDetails. From there each
 * remote product gets a REST call, and the local product goes through setBackupSchedulerSettings,
 * which writes the Default_Task_Input rows that doBackup later reads back before it calls
 * BackupAPI.backupDB. A run is audited by setAuditTable inserting a STATUS 3 row, which
 * updatePreviousBackup later finds by its start time. Nearly every method catches all exceptions,
 * logs them and returns a default or partly built value, so callers see null, empty or "false"
 * rather than exceptions.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and the only shared field is the logger, so
 * methods communicate solely through the database tables they read and write.
 */
public class AutoBackupHandler {
    /**
     * Every caught failure in this class is logged here at INFO level, often with an empty or
     * blank message, so the stack trace is the only clue to the cause.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Reads the first ADSBackupDB row into JSON, expands the installation placeholder in LOCATION
     * and adds the processor class from product parameters. On any failure the object built so far
     * is returned, which may be empty.
     */
    public static JSONObject getSchedulerSettings() {
        JSONObject schedulerSettings = new JSONObject();
        try {
            DataObject dobj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
            schedulerSettings = JSONUtil.getTableFirstRowInJSON(dobj, "ADSBackupDB", schedulerSettings);
            // If %installationDirectory% is available, replace with serverhome path
            if (schedulerSettings.has("LOCATION")) {
                String backupLocation = schedulerSettings.getString("LOCATION");
                // For example, a LOCATION of "%installationDirectory%/backup" with server.home set
                // to "/opt/app" becomes "/opt/app/backup". The canonical path resolves relative
                // segments first. If server.home is unset, new File(null) throws a
                // NullPointerException, which the catch below logs.
                if (backupLocation.contains("%installationDirectory%")) {
                    File backupDir = new File(System.getProperty("server.home"));
                    String serverHomePath = backupDir.getCanonicalPath();
                    backupLocation = backupLocation.replace("%installationDirectory%", serverHomePath);
                    schedulerSettings.put("LOCATION", backupLocation);
                }
            }
            // This is put after the DB row is read, so the product parameter replaces any stored
            // value. With org.json, putting null removes the key instead.
            schedulerSettings.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
        }
        return schedulerSettings;
    }
    
    /**
     * Returns true only when the configured DBName is "postgres" in any letter case. There is no
     * try/catch here, so any exception reaches the caller. backupDB and setBackupSchedulerSettings
     * call it inside their own try blocks.
     */
    public static boolean isDBSupported(){
        String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
        return bundledDBName.equalsIgnoreCase("postgres");
    }
    
    

    /** Get products that were added for the database backup from backup settings page in UI */
    public static List getSelectedProducts(JSONObject params) {
        // Collects the tag names whose request parameter is exactly the lowercase string "true".
        // Callers mostly use this list through its toString form, such as "[A, B]", and test tags
        // against it with contains.
        List<String> configuredProducts = new ArrayList<String>();
        List<String> tableList = new ArrayList<String>();
        try {
            Criteria c = null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // ADSProductDetails is fetched alongside ADSProducts, but only ADSProducts rows are
            // iterated.
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);

            /** Check all the product tag names present in ADSProducts table and check whether they were
             * present in the RequestParameters got from the UI. The products present in UI will be added to
             * String of Configured Products */
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            // Each row has its own try block. org.json's getString throws when a tag has no
            // parameter, and that only skips the row instead of ending the whole loop.
            while (i.hasNext()) {
                try {
                    Row r = (Row) i.next();
                    String products = params.getString(r.get("TAG_NAME").toString());
                    if (products != null && products.equals("true")) {
                        configuredProducts.add(r.get("TAG_NAME").toString());
                    }
                } catch (Exception exp) {
                    logger.log(Level.INFO, "");
                }
            }

            /** Identify the current product and add its tag name to configured products if it was selected */
            c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),
                    CommonUtil.getProductName(), QueryConstants.EQUAL);
            // The current product is looked up by name and its tag is added if its parameter is
            // "true". If this lookup or getString fails, the outer catch returns whatever list the
            // loop already built.
            dO = CommonUtil.getPersistence().get("ADSProducts", c);
            Row r = dO.getRow("ADSProducts");
            String products = params.getString(r.get("TAG_NAME").toString());
            if (products != null && products.equals("true")) {
                configuredProducts.add(r.get("TAG_NAME").toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }
        return configuredProducts;
    }

    /** Store Tag name of configured products, that were present in the UI to DB */
    private static void setConfiguredProducts(String tableName, String configuredProducts) {
        // Overwrites CONFIGURED_PRODUCTS on the first row of the given table with the list string.
        // It relies on the row already existing, because no row is inserted when the table is
        // empty. getConfiguredProductDetails later reads this value back.
        try {
            DataObject sharefolderDO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Row sfrow = sharefolderDO.getFirstRow(tableName);
            sfrow.set("CONFIGURED_PRODUCTS", configuredProducts);
            sharefolderDO.updateRow(sfrow);
            CommonUtil.getPersistence().update(sharefolderDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }
    }

    // To get Scheduler calender settings like Schedule time, Frequency, Products Integrated Details
    public static JSONObject getCalendarSettings() {
        // Returns null if reading the schedule ID or the scheduler rows fails before the object is
        // created. After that point a failure returns the partly filled object.
        Long scheduleID = null;
        JSONObject scheduleSettings = null;
        try {
            scheduleID = getBackupScheduleID();
            DataObject sdob = null;
            sdob = SchedulerUtil.getSchedulerSettings(scheduleID);
            scheduleSettings = new JSONObject();
            scheduleSettings.put("INTEGRATED_PRODUCTS", getConfiguredProductDetails());
            // Calendar rows exist only once setScheduleTime has created the schedule. Without them
            // the UI gets -1 placeholders and "Daily" as the frequency.
            if (sdob.containsTable("Calendar")) {
                Row calRow = sdob.getFirstRow("Calendar");
                long timeOfDay = 0;
                long hour = 0;
                long mins = 0;
                String scheduledHour;
                String scheduledMins;
                String scheduledDate;

                // TIME_OF_DAY is converted according to its unit. For example, "Minutes" with a
                // value of 570 gives hour 9 and minutes 30, while "Hours" with a value of 9 gives
                // hour 9 and minutes 0. Any other unit leaves both at 0, which shows as "00":"00".
                if (((String) calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
                    timeOfDay = (Long) calRow.get("TIME_OF_DAY");
                    hour = timeOfDay;
                    mins = 0;
                } else if (((String) calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
                    timeOfDay = (Long) calRow.get("TIME_OF_DAY");
                    hour = timeOfDay / 60;
                    mins = timeOfDay % 60;
                }
                
                scheduledHour = String.valueOf(hour);
                scheduledMins = String.valueOf(mins);
                scheduledDate = String.valueOf(calRow.get("DATE_OF_MONTH"));
                
                // Pads to two digits, so hour 9 becomes "09" and date 5 becomes "05". A null
                // DATE_OF_MONTH turns into the four-letter string "null" and is left unpadded.
                if(scheduledHour.length()==1)
                    scheduledHour = "0" + scheduledHour;
                if (scheduledMins.length()==1)
                    scheduledMins = "0" + scheduledMins;
                if (scheduledDate.length()==1)
                    scheduledDate = "0" + scheduledDate;

                // Capitalises only the first letter, so "DAILY" becomes "Daily", matching the
                // default above. An empty string makes substring throw, and the catch then returns
                // the partial object.
                String temp = (String) calRow.get("REPEAT_FREQUENCY");
                String repeatFrequency = temp.substring(0, 1).toUpperCase() + temp.substring(1).toLowerCase();
                scheduleSettings.put("HOURS", scheduledHour);
                scheduleSettings.put("MINUTES", scheduledMins);
                scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency);
                // DAY_OF_WEEK is passed through as a string without padding, unlike the other
                // fields.
                scheduleSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK")));
                scheduleSettings.put("DATE_OF_MONTH", scheduledDate);
            } else {
                scheduleSettings.put("HOURS", "-1");
                scheduleSettings.put("MINUTES", "-1");
                scheduleSettings.put("REPEAT_FREQUENCY", "Daily");
                scheduleSettings.put("DAY_OF_WEEK", "-1");
                scheduleSettings.put("DATE_OF_MONTH", "-1");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
        }
        return scheduleSettings;
    }

    // To get Configured Products Details like Display name, Product ID, Tag name from database for
    // Current products and Integrated products.
    public static JSONArray getConfiguredProductDetails() {
        // Reads the tag list stored by setConfiguredProducts and expands it into product details.
        // A missing CONFIGURED_PRODUCTS value makes getString throw, which returns an empty array.
        JSONArray productDetails = new JSONArray();
        JSONObject configuredProducts;
        String productTagName;

        try {
            configuredProducts = new JSONObject();
            DataObject dobj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
            configuredProducts = JSONUtil.getTableFirstRowInJSON(dobj, "ADSBackupDB", configuredProducts);
            productTagName = configuredProducts.getString("CONFIGURED_PRODUCTS");
            productDetails = getSelectedProductDetails(productTagName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return productDetails;
    }

    /** Get Selected Products Details to show in UI */
    public static JSONArray getSelectedProductDetails(String productTagName) {
        // Selection is a plain substring test of each tag against productTagName, which is usually
        // a list's toString. A null productTagName throws at the first contains check, returning
        // an empty array.
        JSONArray configuredproductDetails = new JSONArray();
        JSONObject productDetails = null;
        try {
            List<String> tableList = new ArrayList<String>();

            /** Getting details of Current product and set to configuredproductDetails */
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),
                    CommonUtil.getProductName(), QueryConstants.EQUAL);
            // The current product is always added first, whether selected or not. Its
            // productsConfigured flag records whether it was selected, and saveSchedulerSettings
            // relies on that flag to tell the two cases apart.
            DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
            Row r = dO.getRow("ADSProducts");
            productDetails = new JSONObject();
            productDetails.put("productID", r.get("PRODUCT_ID"));
            productDetails.put("productName", r.get("PRODUCT_NAME"));
            productDetails.put("displayName", r.get("DISPLAY_NAME"));
            productDetails.put("tagName", r.get("TAG_NAME"));
            productDetails.put("productsConfigured", productTagName.contains(r.get("TAG_NAME").toString()));
            configuredproductDetails.put(productDetails);

            /** Getting the details of products connected with Product ADS and adding it to configureproductDetails
             * list */
            c = null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);

            // This loop does not skip the current product's row, so a selected current product can
            // appear again here. Every entry added by the loop has productsConfigured true,
            // because unselected rows are skipped.
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while (i.hasNext()) {
                r = (Row) i.next();
                // Product not selected in UI, in that case, 
                // no details of the product will be added to configuredProductDetails
                if (!productTagName.contains(r.get("TAG_NAME").toString())) {
                    continue;
                }
                productDetails = new JSONObject();
                productDetails.put("productID", r.get("PRODUCT_ID"));
                productDetails.put("productName", r.get("PRODUCT_NAME"));
                productDetails.put("displayName", r.get("DISPLAY_NAME"));
                productDetails.put("tagName", r.get("TAG_NAME"));
                productDetails.put("productsConfigured", productTagName.contains(r.get("TAG_NAME").toString()));
                configuredproductDetails.put(productDetails);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting details from DB", e);
        }
        return configuredproductDetails;
    }

    // Updating database backup details to ADSBackupDBAudit Table
    public static void setAuditTable(JSONObject configuration) {
        // Inserts a new audit row for this product with the current time as start time and STATUS
        // 3, which getBackupList reports as running. updatePreviousBackup later finds the row by
        // that exact start time, and removeFailedBackup marks leftover STATUS 3 rows as 4.
        try {
            DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
            Row symParamRow = new Row("ADSBackupDBAudit");
            Properties productDetails = CommonUtil.getProductDetails();
            symParamRow.set("PRODUCT_ID", CommonUtil.getProductId());
            // The build number must parse as a long. If it is missing or not numeric, the
            // exception is caught and no audit row is written.
            symParamRow.set("BUILD_NO", Long.parseLong(productDetails.getProperty("product.build_number").toString()));
            symParamRow.set("VERSION", productDetails.getProperty("product.version"));
            symParamRow.set("BACKUP_LOCATION", configuration.get("LOCATION").toString());
            symParamRow.set("BACKUP_STARTTIME", System.currentTimeMillis());
            symParamRow.set("STATUS", 3);
            symParamDO.addRow(symParamRow);
            CommonUtil.getPersistence().update(symParamDO);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
    }

    /**
     * Finds the audit row whose BACKUP_STARTTIME equals the given value, then sets its final
     * STATUS and FILE_SIZE. If any of the three keys is missing, org.json throws and nothing is
     * updated.
     */
    public static void updatePreviousBackup(JSONObject backupResultDetails) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSBackupDBAudit", "BACKUP_STARTTIME"),
                    backupResultDetails.getLong("BACKUP_STARTTIME"), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            Row r = dObj.getRow("ADSBackupDBAudit");
            r.set("STATUS", backupResultDetails.getInt("STATUS"));
            r.set("FILE_SIZE", backupResultDetails.getLong("FILE_SIZE"));
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
    }

    /**
     * Returns the first entry of the sorted audit list, which getBackupHistory also treats as the
     * latest backup. The list is fetched a second time on the line below rather than taken from
     * the object already read.
     */
    public static JSONObject getRecentBackupDetails() {
        JSONObject recentBackupDetails = new JSONObject();
        try {
            JSONObject getBackupList = getBackupList();
            if (getBackupList.has("BACKUP_LIST")) {
                recentBackupDetails = getBackupList().getJSONArray("BACKUP_LIST").getJSONObject(0);
            } else {
                // With no audit rows there is no BACKUP_LIST key, so the caller gets only
                // BACKUP_RUNNING false.
                recentBackupDetails.put("BACKUP_RUNNING", false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting recent Backup Details", e);
        }
        return recentBackupDetails;
    }

    /**
     * Lists the audit rows for the current product ID, sorted by start time through JSONUtil. The
     * BACKUP_LIST key is added only when at least one row exists, and callers test
     * has("BACKUP_LIST") to detect an empty history.
     */
    public static JSONObject getBackupList() {
        JSONObject backupDetailsList = new JSONObject();
        JSONArray backupdetails = new JSONArray();
        Criteria c = null;
        try {
            c = new Criteria(Column.getColumn("ADSBackupDBAudit", "PRODUCT_ID"), CommonUtil.getProductId(),
                    QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            if (!dObj.isEmpty()) {
                JSONObject backupAuditDetails;
                Iterator i = dObj.getRows("ADSBackupDBAudit", c);
                while (i.hasNext()) {
                    backupAuditDetails = new JSONObject();
                    Row r = (Row) i.next();
                    backupAuditDetails.put("BACKUP_RUNNING", false);
                    backupAuditDetails.put("BACKUP_STARTTIME", (Long) r.get("BACKUP_STARTTIME"));
                    // STATUS goes through toString, so it parses whatever numeric type the row
                    // holds. A null BACKUP_LOCATION throws on toString, and the empty object is
                    // returned because BACKUP_LIST was never put.
                    backupAuditDetails.put("STATUS", Integer.valueOf(r.get("STATUS").toString()));
                    backupAuditDetails.put("BUILD_NO", (Long) r.get("BUILD_NO"));
                    backupAuditDetails.put("BACKUP_LOCATION", r.get("BACKUP_LOCATION").toString());
                    // Only STATUS 3 marks an entry as running. Every other code keeps the false
                    // set above.
                    if (backupAuditDetails.getInt("STATUS") == 3) {
                        backupAuditDetails.put("BACKUP_RUNNING", true);
                    }
                    backupdetails.put(backupAuditDetails);
                }
                backupdetails = JSONUtil.sortJSONArray(backupdetails, "BACKUP_STARTTIME");
                backupDetailsList.put("BACKUP_LIST", backupdetails);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
        return backupDetailsList;
    }

    /**
     * The criteria filter only on STATUS, so running rows of every product ID are set to 4, which
     * getBackupHistory shows as halted. The rows are changed in one committed update, and only the
     * location of the last row iterated is passed to deleteFailedBackupFile.
     */
    public static void removeFailedBackup() {
        Criteria c = null;
        Long productID = CommonUtil.getProductId();
        String latestBackupLocation = null;
        try {
            c = new Criteria(Column.getColumn("ADSBackupDBAudit", "STATUS"), 3, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            Iterator i = dObj.getRows("ADSBackupDBAudit", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                r.set("STATUS", 4);
                latestBackupLocation = (String) r.get("BACKUP_LOCATION");
                dObj.updateRow(r);
            }
            CommonUtil.getPersistence().update(dObj);
            if(latestBackupLocation!=null){
                BackupDBUtil.deleteFailedBackupFile(latestBackupLocation);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * A non-null product parameter replaces the configuration's value. If the configuration has no
     * BACKUP_PROCESSOR_CLASS, getString throws first and null is returned, even when the parameter
     * is set.
     */
    public static String getBackupProcessorClass(JSONObject configuration) {
        String backupProcessorClass = null;
        try{
            backupProcessorClass = configuration.getString("BACKUP_PROCESSOR_CLASS");
            if (CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS") != null){
                backupProcessorClass = CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS");
            }
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
       return backupProcessorClass;
    }

    /**
     * Builds one history object per product. The current product's comes from the local
     * getBackupHistory, and each integrated product's comes from a GET_BACKUP_DETAILS REST call,
     * in ascending PRODUCT_ID order. A TAG_NAME in productDetails limits the result to that
     * product, while null or no TAG_NAME returns all of them.
     */
    public static JSONArray getAllBackupHistory(JSONObject productDetails) {
        JSONArray backupHistory = new JSONArray();
        JSONObject history = null;
        String errorMessage = null;
        boolean isSupportedVersion = true;
        Long productID = 0L;
        try {
            // Local history is included when there is no filter or when the filter contains the
            // current tag. Remote products are matched by exact equality below.
            String productToRefresh = (productDetails!=null && productDetails.has("TAG_NAME"))?productDetails.getString("TAG_NAME"):null;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            history = new JSONObject();
            // With no filter, the current product's history is added here. Its ADSProducts row is
            // skipped in the loop below.
            if(productToRefresh==null || productToRefresh.contains(CommonUtil.getProductTagName())){
                history = getBackupHistory();
                backupHistory.put(history);
            }
           
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            
            dO.sortRows("ADSProducts", new SortColumn[]{new SortColumn("ADSProducts", "PRODUCT_ID", true)});
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while (i.hasNext()) {
                history = new JSONObject();
                Row r = (Row) i.next();
                productID = (Long) r.get("PRODUCT_ID");
                // Skips the current product's row, which was handled above, and, when a filter is
                // set, every product whose tag differs from it.
                if(CommonUtil.getProductName().equals(r.get("PRODUCT_NAME")) || (productToRefresh!=null && !CommonUtil.getProductTagName(productID).equals(productToRefresh))){
                    continue;
                }
                try {
                    // These are reset for each product so that one product's failure does not
                    // decide whether the next one is included.
                    isSupportedVersion = true;
                    errorMessage = null;
                    Properties params = new Properties();
                    RestAPI api = new RestAPI();
                    api.execute(productID, "GET_BACKUP_DETAILS", params);
                    history = api.getResponseJSON();
                    /** products whose API does not return backup details do not support database backup */
                    if (!history.has("SCHEDULER_SETTINGS") 
                            || history.has("STATUS_MESSAGE") && history.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found")) {
                        isSupportedVersion = false;
                    }
                } catch (Exception e) {
                    // A failed call still produces an entry, carrying the tag, display name and a
                    // message key from constructErrorMessage as STATUS. With a null exception
                    // message, constructErrorMessage returns null, and org.json's put then leaves
                    // STATUS unset.
                    errorMessage = e.getMessage();
                    history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
                    history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
                    history.put("STATUS", constructErrorMessage(errorMessage));
                }
                /* Add history details only if version is supported and the restapi call did not report an unsupported version */
                if(isSupportedVersion && (errorMessage==null || !errorMessage.contains("00000006"))){
                    backupHistory.put(history);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backupHistory;
    }
    
    /**
     * Maps raw error text to a message key only, unlike getErrorMessage, which returns localised
     * text. A null input throws on contains, is printed, and null is returned.
     */
    private static String constructErrorMessage(String errorMessage){
       try{
           if(errorMessage.contains("00000006")){
               errorMessage = "ads.admin.autobackup.error.unsupportedversion";
           }else if(errorMessage.contains("00000011")){
                errorMessage = "ads.admin.autobackup.error.connectionfailed";
            }else{
                errorMessage = "ads.admin.autobackup.error.unavailable";
            }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
       return errorMessage;
    }
    
    /**
     * Builds the local history object. It holds the audit list, tag, display name, scheduler and
     * calendar settings, and the next run time when backup is enabled. The audit list is then
     * reformatted so index 0 becomes LATEST_BACKUP and the rest replace BACKUP_LIST. With a single
     * entry, BACKUP_LIST ends up as an empty array.
     */
    public static JSONObject getBackupHistory(){
        JSONObject backupDetails = new JSONObject();
        try{
            backupDetails = getBackupList();
            backupDetails.put("TAG_NAME",CommonUtil.getProductTagName());
            backupDetails.put("PRODUCT_NAME",CommonUtil.getProductDisplayName());
            JSONObject schedulerSettings = getSchedulerSettings();
            backupDetails.put("SCHEDULER_SETTINGS", schedulerSettings);
            backupDetails.put("CALENDAR_SETTINGS", getCalendarSettings());
            
            /* To get scheduled time when enable auto backup is true */
            if (schedulerSettings.getBoolean("ENABLE_BACKUP")) {
                Object scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());
                // When the scheduler has no next run time, the schedule is rebuilt from the stored
                // calendar settings and the time is read again. The result may still be null, and
                // putting null leaves SCHEDULE_TIME absent.
                if(scheduleTime == null){
                    setScheduleTime(JSONUtil.getProperties(getCalendarSettings()));
                    scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());
                }
                backupDetails.put("SCHEDULE_TIME", scheduleTime);
            }
           
            if(!backupDetails.has("BACKUP_LIST")){
                return backupDetails;
            }
            
            JSONArray backupDetailsList = backupDetails.getJSONArray("BACKUP_LIST");
            JSONArray updatedBackupList = new JSONArray();
            JSONObject backup;
            /** Format each backup entry; the first one is kept separately as the latest backup */
            for (int i = 0; i< backupDetailsList.length(); i++){
                backup = backupDetailsList.getJSONObject(i);
                JSONObject backupHistory = new JSONObject();
                // Entries from getBackupList always carry BACKUP_LOCATION and STATUS, so the
                // nodata branch only applies to entries shaped otherwise.
                if(backup.has("BACKUP_LOCATION")){
                    backupHistory.put("BUILD_NO", backup.getLong("BUILD_NO"));
                    Date date = new Date(backup.getLong("BACKUP_STARTTIME"));
                    // The pattern gives an unpadded day, full English month name, four-digit year
                    // and 24-hour time. The date is formatted in the JVM's default time zone.
                    DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss",Locale.ENGLISH);
                    backupHistory.put("BACKUP_TIME",dateFormat.format(date));
                    backupHistory.put("BACKUP_LOCATION", backup.getString("BACKUP_LOCATION"));
                }
                if(backup.has("STATUS")){
                    // Maps the stored status codes 3, 1, 2, 4 and 5 to running, success, failed,
                    // halted and unsupported_db message keys. Any other code leaves STATUS unset
                    // for that entry.
                    if(backup.getInt("STATUS")==3){
                        backupHistory.put("STATUS", "ads.admin.autobackup.status.backup_running");
                    }else if(backup.getInt("STATUS")==1){
                        backupHistory.put("STATUS", "ads.admin.autobackup.status.success");
                    }else if(backup.getInt("STATUS")==2){
                        backupHistory.put("STATUS", "ads.admin.autobackup.status.failed");
                    }else if(backup.getInt("STATUS")==4){
                        backupHistory.put("STATUS", "ads.admin.autobackup.status.halted");
                    }else if(backup.getInt("STATUS")==5){
                        backupHistory.put("STATUS","ads.admin.autobackup.status.unsupported_db");
                    }                  
                }
                else{
                    backupHistory.put("STATUS","ads.admin.autobackup.status.nodata");
                }
                // The first entry in sort order is moved to LATEST_BACKUP and left out of the
                // list.
                if(i!=0){
                    updatedBackupList.put(backupHistory);
                }else{
                    backupDetails.put("LATEST_BACKUP", backupHistory);
                }
            }
            backupDetails.put("BACKUP_LIST",updatedBackupList);
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        return backupDetails;
    }

    /**
     * Runs a one-off backup from request parameters. It builds the same three configuration keys
     * as getBackupConfigurationDetails and resolves the selected products the same way
     * saveSchedulerSettings does. A missing LOCATION or DAYS_TO_OVERWRITE returns null without
     * starting any backup.
     */
    public static String backupNow(JSONObject params){
        String status = null;
        try{
           JSONObject configuration = new JSONObject();
            configuration.put("LOCATION",params.getString("LOCATION"));
            configuration.put("DAYS_TO_OVERWRITE",params.getString("DAYS_TO_OVERWRITE"));
            configuration.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
            List<String> configuredProducts = getSelectedProducts(params);
            JSONArray productDetails = getSelectedProductDetails(configuredProducts.toString());
            status = backupDB(productDetails, configuration);
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }
    
    /**
     * Integrated products are backed up over the REST API, one call per selected product. The
     * current product's local backup runs after them when it is selected.
     */
    public static String backupDB(JSONArray productDetails, JSONObject configuration) {
        // Return values are "success", the response text of the last remote product that did not
        // answer with an empty string, null after a REST exception or an outer failure, or the
        // dbnotsupported key. The local BackupAPI.backupDB result is not examined.
        try {
            boolean isSameProduct = false;
            String backupStatus = "success";
            String currentProduct = CommonUtil.getProductName();
            for (int i = 0; i < productDetails.length(); i++) {
                JSONObject integratedProductNames = productDetails.getJSONObject(i);
                String productName = integratedProductNames.getString("productName");

                /** If Current product in ADS is equal to this product then it will set the settings of ADS to
                 * database and not invoke restAPI */
                if (currentProduct.equals(productName) && (integratedProductNames.optString("productsConfigured").equals("true"))) {
                    isSameProduct = true;
                } else if (integratedProductNames.optString("productsConfigured").equals("true")) {
                    try {
                        Properties params = new Properties();
                        RestAPI api = new RestAPI();
                        // The whole configuration JSON travels as one URL-encoded parameter, using
                        // URLEncoder's platform-default-charset overload.
                        params.put("Configuration", URLEncoder.encode(configuration.toString()));
                        api.execute(integratedProductNames.getLong("productID"), "DOBACKUP", params);
                        /** An empty response means the backup restapi call succeeded */
                        String status = (api.getResponseText() != null && api.getResponseText().equals("")) ? "success" : api.getResponseText();
                        if (!"success".equals(status)) {
                            backupStatus = status;
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, " ", e);
                        // A REST exception sets the status to null, but a later product with a
                        // non-empty response overwrites it with that text.
                        backupStatus = null;
                    }
                }
            }
            if (isSameProduct) {
                // The dbnotsupported key is returned whatever the remote results were, and the
                // local backup is skipped.
                if (!isDBSupported()) {
                    return "ads.admin.autobackup.savesettings.dbnotsupported";
                }
                BackupAPI.backupDB(configuration);
            }
            return backupStatus;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error during pre&post backup process", e);
        }
        return null;
    }
    
    /**
     * Sets the admin status of the AutomaticDBBackupTask under AutomaticDBBackupSchedule.
     * setBackupSchedulerSettings passes 4 when the scheduler is disabled.
     */
    public static void setBackupAdminStatus(int status){
        try{
            SchedulerBean schedulerBean = new SchedulerBean();
            schedulerBean.setScheduledTaskAdminStatus("AutomaticDBBackupSchedule", "AutomaticDBBackupTask", status);
        }catch(Exception e){
             logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Writes one Default_Task_Input row per configuration key, except TABLE_PARAMS, under the
     * schedule's task instance. Each row is committed on its own. A value that is not a String
     * makes the cast throw, so the keys after it are not written.
     */
    public static void setDefaultTaskInput(JSONObject configuration) {
        try {
            Long instanceID = getBackupInstanceID();
            Iterator iterator = configuration.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if(key.equals("TABLE_PARAMS")){
                    continue;
                }
                DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
                Row symParamRow = new Row("Default_Task_Input");
                symParamRow.set("INSTANCE_ID", instanceID);
                symParamRow.set("VARIABLE_NAME", key);
                /** The below value is read back by doBackup as backup configuration */
                symParamRow.set("VARIABLE_VALUE", (String) configuration.get(key));
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Returns the INSTANCE_ID of the Task_Input row for the backup schedule. It returns null when
     * the schedule or its task input does not exist.
     */
    public static Long getBackupInstanceID() {
        Long scheduleID = getBackupScheduleID();
        Long instanceID = null;
        Row symParamRow = null;
        Criteria c = null;
        try {
            c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);
            if (!symParamDO.isEmpty()) {
                symParamRow = symParamDO.getRow("Task_Input");
                instanceID = (Long) symParamRow.get("INSTANCE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return instanceID;
    }

    /**
     * Works the same way as getBackupInstanceID but returns TASK_ID. setScheduleTime needs it to
     * create the retry row.
     */
    public static Long getBackupTaskID() {
        Long scheduleID = getBackupScheduleID();
        Long taskID = null;
        Row symParamRow = null;
        Criteria c = null;
        try {
            c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);
            if (!symParamDO.isEmpty()) {
                symParamRow = symParamDO.getRow("Task_Input");
                taskID = (Long) symParamRow.get("TASK_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return taskID;
    }
    
    /**
     * Every schedule lookup in this class starts from the fixed schedule name
     * AutomaticDBBackupSchedule. Null is returned until that schedule row exists.
     */
    public static Long getBackupScheduleID(){
        Long scheduleID = null;
        Criteria c = null;
        try{
            c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),
                    "AutomaticDBBackupSchedule", QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Schedule", c);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getRow("Schedule");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
            }
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        return scheduleID;
    }
       
    /**
     * A missing LOCATION or DAYS_TO_OVERWRITE stops the copy at that key and returns the partial
     * object. A null processor class parameter leaves its key absent.
     */
    public static JSONObject getBackupConfigurationDetails(JSONObject params){
        JSONObject configuration = new JSONObject();
        try {
            configuration.put("LOCATION", params.getString("LOCATION"));
            configuration.put("DAYS_TO_OVERWRITE", params.getString("DAYS_TO_OVERWRITE"));
            configuration.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return configuration;
    }
    
    /**
     * Copies the five calendar fields as strings. The first missing field ends the copy, and the
     * fields before it are kept.
     */
    public static JSONObject getBackupSchedulerDetails(JSONObject params){
        JSONObject schedulerDetails = new JSONObject();
        try{
            schedulerDetails.put("REPEAT_FREQUENCY", params.getString("REPEAT_FREQUENCY"));
            schedulerDetails.put("HOURS", params.getString("HOURS"));
            schedulerDetails.put("MINUTES", params.getString("MINUTES"));
            schedulerDetails.put("DAY_OF_WEEK", params.getString("DAY_OF_WEEK"));
            schedulerDetails.put("DATE_OF_MONTH", params.getString("DATE_OF_MONTH"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return schedulerDetails;
    }

    /**
     * Returns one status object per saved product, with PRODUCT_NAME and, when known, STATUS
     * (boolean) or EXCEPTION (localised text). Remote products are saved inside the loop. The
     * current product is saved after it and appended last, using the configuration and scheduler
     * objects left from the last matched iteration. Those match any other iteration except for
     * ENABLE_SCHEDULER, which is reset below.
     */
    public static JSONArray saveSchedulerSettings(JSONObject params) {
        boolean saveSchedulerStatus = false;
        JSONArray integratedProducts = new JSONArray();
        JSONObject configurationSettings = null;
        JSONObject schedulerSettings = null;
        String displayName = null;
        JSONObject productStatus = null;
        String saveUISettings = "false"; // specifies whether the settings to be set for current product
        try {
            // A missing ENABLE_BACKUP makes getString throw, and an empty result array is returned
            // without saving anything.
            String enableAutoBackup = params.getString("ENABLE_BACKUP").toString();
            JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);
            List<String> configuredProducts = getSelectedProducts(params);
            JSONArray productDetails = getSelectedProductDetails(configuredProducts.toString());
            String currentProduct = CommonUtil.getProductName();
            for (int i = 0; i < productDetails.length(); i++) {
                saveSchedulerStatus = false;
                JSONObject integratedProductNames = productDetails.getJSONObject(i);
                String tagname = integratedProductNames.getString("tagName");
                String productName = integratedProductNames.getString("productName");
                // Save settings only for configured and supported products(current & automatic integrated)
                if (configuredProducts.toString().contains(tagname)) {
                    
                    productStatus = new JSONObject();
                    productStatus.put("PRODUCT_NAME", integratedProductNames.getString("displayName"));
                    configurationSettings = new JSONObject();
                    schedulerSettings = new JSONObject();
                    configurationSettings = getBackupConfigurationDetails(params);
                    configurationSettings.put("TABLE_PARAMS", tableParams);
                    schedulerSettings = getBackupSchedulerDetails(params);                   
                    // The scheduler is enabled for a product only when auto backup is turned on
                    // and that product was selected.
                    if (enableAutoBackup.equalsIgnoreCase("true") && (integratedProductNames.optString("productsConfigured").equals("true"))) {
                        schedulerSettings.put("ENABLE_SCHEDULER", "true");
                    } else {
                        schedulerSettings.put("ENABLE_SCHEDULER", "false");
                    }
                    /** Apply settings to other than current product in ADS  */
                    if (!(currentProduct.equalsIgnoreCase(productName))) {
                        try {
                            Properties parameters = new Properties();
                            RestAPI api = new RestAPI();
                            String configurationDetails = URLEncoder.encode(configurationSettings.toString());
                            String schedulerDetails = URLEncoder.encode(schedulerSettings.toString());
                            parameters.put("configurationSettings", configurationDetails);
                            parameters.put("schedulerSettings", schedulerDetails);
                            api.execute(integratedProductNames.getLong("productID"), "SET_BACKUP_SCHEDULER", parameters);
                            String responseText = api.getResponseText();
                            // "true" marks success, and "false" leaves STATUS false with no
                            // EXCEPTION. Any other text is turned into a localised error, and a
                            // null response leaves STATUS false.
                            if (responseText != null) {
                                if (responseText.equalsIgnoreCase("true")) {
                                    saveSchedulerStatus = true;
                                } else if (!responseText.equalsIgnoreCase("false")) {
                                    productStatus.put("EXCEPTION", getErrorMessage(responseText));
                                }
                            }
                            productStatus.put("STATUS", saveSchedulerStatus);
                        } catch (Exception e) {
                            // When the REST call throws, EXCEPTION is set and STATUS is never put
                            // for this product.
                            productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
                            logger.log(Level.INFO, " ", e);
                        }
                        integratedProducts.put(productStatus);
                    } 
                    else {
                        if (configuredProducts.toString().contains(tagname)) {
                            // Marks the current product for the local save after the loop and
                            // keeps its display name for the status entry.
                            saveUISettings = "true";
                        }
                        displayName = integratedProductNames.getString("displayName");
                    }
                }
            }
            
            if(saveUISettings.equalsIgnoreCase("true")){
                saveSchedulerStatus = false;
                productStatus = new JSONObject();
                productStatus.put("PRODUCT_NAME", displayName);
                /** Storing the tag name of configured products to database and invoking the scheduler API */
                setConfiguredProducts("ADSBackupDB", configuredProducts.toString());
                // Takes the raw ENABLE_BACKUP text. setBackupSchedulerSettings only checks it for
                // "false", so any other value keeps the scheduler enabled.
                schedulerSettings.put("ENABLE_SCHEDULER", enableAutoBackup);
                Properties schedulerDetails = JSONUtil.getProperties(schedulerSettings);
                // A "false" result reaches getErrorMessage. It matches no code or key there, so it
                // becomes the localised "unavailable" message.
                String response = setBackupSchedulerSettings(configurationSettings, schedulerDetails);
                // Only "true" counts as a successful save. Any other value is a message key or
                // error text.
                if(response.equalsIgnoreCase("true")){
                    saveSchedulerStatus = true;
                    productStatus.put("STATUS", saveSchedulerStatus);
                }
                else{
                    productStatus.put("EXCEPTION", getErrorMessage(response));
                }
                integratedProducts.put(productStatus);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return integratedProducts;
    }
    
    /**
     * Converts raw error text into a localised bundle string. The dbnotsupported key is looked up
     * as itself, and anything unrecognised maps to the unavailable message. A null input, or a
     * failed bundle lookup, leaves the input unchanged as the return value.
     */
    public static String getErrorMessage(String errorMessage){
       try{
           ADSResourceBundle rb = I18N.getInstance().getBundle();
           if(errorMessage.contains("00000006")){
               errorMessage = rb.getString("ads.admin.autobackup.savesettings.unsupportedversion");
           }else if(errorMessage.contains("00000011")){
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.connectionfailed");
            }else if(errorMessage.contains("ads.admin.autobackup.savesettings.dbnotsupported")){
                errorMessage = rb.getString(errorMessage);
            }
            else{
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.unavailable");
            }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
       return errorMessage;
    }

    /**
     * Rebuilds the backup schedule. The schedule row is deleted and recreated, then the calendar
     * row is written from the given properties, then the scheduled task and retry rows are
     * created, and finally the schedule is updated. The ID is read once before deletion and passed
     * to each create call. The first failing step stops the rest, leaving the schedule partly
     * rebuilt.
     */
    public static void setScheduleTime(Properties schedulerDetails) {
        try {
            Long scheduleID = getBackupScheduleID();
            SchedulerUtil.deleteScheduleRow(scheduleID);
            SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDBBackupSchedule", "Schedule for Backup");
            SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);
            SchedulerUtil.createScheduledTaskRow("AutomaticDBBackupSchedule", "AutomaticDBBackupTask");
            Long taskID = AutoBackupHandler.getBackupTaskID();
            // The retry row needs the task ID, which is looked up from Task_Input after the
            // scheduled task row has been created above.
            SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
            SchedulerUtil.updateScheduledTask(scheduleID);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Returns "true" on success, "false" if a step throws, or the dbnotsupported key. On a
     * non-postgres database only enabling is refused, while a disabling save still goes through.
     * Afterwards the schedule is rebuilt, the ADSBackupDB row is updated from TABLE_PARAMS and the
     * task inputs are written.
     */
    public static String setBackupSchedulerSettings(JSONObject configurationSettings, Properties schedulerDetails) {
         String status = "false";
         try {    
             if(!isDBSupported() && !(schedulerDetails.get("ENABLE_SCHEDULER").equals("false"))){
                 return "ads.admin.autobackup.savesettings.dbnotsupported";
             }
             AutoBackupHandler.setScheduleTime(schedulerDetails);
             JSONObject tableParams = (JSONObject) configurationSettings.get("TABLE_PARAMS");
             AutoBackupHandler.setAutoBackup(tableParams);
             AutoBackupHandler.setDefaultTaskInput(configurationSettings);
             status = "true";
             // The disabled path always ends at "true", because setBackupAdminStatus catches its
             // own errors.
             if (schedulerDetails.get("ENABLE_SCHEDULER").equals("false")) {
                 status = "false";
                 AutoBackupHandler.setBackupAdminStatus(4);
                 status = "true";
             }
         } catch (Exception e) {
             logger.log(Level.INFO, e.getMessage(), e);
         }
         return status;
     }
    
    /**
     * Copies every ADSBackupDB column except BDB_ID and CONFIGURED_PRODUCTS from the JSON,
     * converting each string value to the column's type. CONFIGURED_PRODUCTS is left to
     * setConfiguredProducts. A missing key throws before updateRow, so the row is not updated at
     * all. An empty table is left untouched.
     */
    public static void setAutoBackup(JSONObject configurationSettings) {
        try {
            
            DataObject symParamDO = CommonUtil.getPersistence()
                    .get("ADSBackupDB", (Criteria) null);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSBackupDB");
                List<String> columns = symParamRow.getColumns();
                for (String col : columns) {
                    if ( !(col.equals("BDB_ID")) && !(col.equals("CONFIGURED_PRODUCTS"))) {
                        symParamRow.set(col, MetaDataUtil.convert(configurationSettings.get(col)
                                .toString(), symParamRow.getColumnType(col)));
                    }
                }
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Rebuilds the backup configuration from the Default_Task_Input rows that setDefaultTaskInput
     * wrote and passes it to BackupAPI.backupDB. Every value comes back as a String. When no rows
     * exist for the instance, no backup runs.
     */
    public static void doBackup(){
        try{
            JSONObject backupConfigurationDetails = new JSONObject();
            Long instanceID = AutoBackupHandler.getBackupInstanceID();
            Criteria c = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("Default_Task_Input", c);
            if (!dObj.isEmpty()) {
                Iterator i = dObj.getRows("Default_Task_Input", c);
                while (i.hasNext()) {
                    Row r = (Row) i.next();
                    backupConfigurationDetails.put((String)r.get("VARIABLE_NAME"), (String)r.get("VARIABLE_VALUE"));
                }
                BackupAPI.backupDB(backupConfigurationDetails);
            }
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
    }
}
