/*
 * Builds per-user notification lists for an Office 365 management server and keeps them in memory
 * between checks. isNotificationAvailable picks or creates the caller's set and points a shared
 * static field at it. It then runs four checks: environment components reported as missing, tenant
 * and user passwords near or past expiry, the age of the product login password, and low disk
 * space. Each check adds an entry to that set when its condition holds, or sets IS_ENABLED to
 * false on an entry it stored before. getNotification returns what is stored for the user, and
 * setNotification writes into whichever set the latest availability check selected, so both depend
 * on that check having run. The three public instance methods lock on the class object, and the
 * private checks run only inside that lock.
 */
package com.calvodex.o365.server.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.NotificationInterface;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCenter implements NotificationInterface, NotificationConstants {

    /**
     * Each requirement array holds six strings, read through the index constants below:
     * notification name (also used as its id), environment-details key, message bundle key,
     * action, 32-bit message key and 32-bit action. In the sign-in array both message keys and
     * both actions are equal, so build architecture makes no difference there.
     */
    private static final String MSOL_MODULE_NOTIFICATION_CONSTANTS[] = new String[]{"MSOL_MODULE_NOTIFICATION", "HAS_MSOL_MODULE", "o365.notification_center.no_msol_module", "msolTroubleshoot", "o365.notification_center.no_32bit_msol_module", "msolTroubleshoot"};
    private static final String AZUREAD_MODULE_NOTIFICATION_CONSTANTS[] = new String[]{"AZUREAD_MODULE_NOTIFIACTION", "HAS_AZUREAD_MODULE", "o365.notification_center.no_azuread_module", "azureTroubleshoot", "o365.notification_center.no_32bit_azuread_module", "azure32Troubleshoot"};
    private static final String SKYPE_MODULE_NOTIFICATION_CONSTANTS[] = new String[]{"SKYPE_MODULE_NOTIFICATION", "HAS_SKYPE_MODULE", "o365.notification_center.no_skype_module", "skypeTroubleshoot", "o365.notification_center.no_32bit_skype_module", "skype32Troubleshoot"};
    private static final String SIGN_IN_ASSISTANT_NOTIFICATION_CONSTANTS[] = new String[]{"SIGN_IN_ASSISTANT_NOTIFICATION", "HAS_SIGNIN_ASSISTANT", "o365.notification_center.no_sign_in_assistant", "msolTroubleshoot", "o365.notification_center.no_sign_in_assistant", "msolTroubleshoot"};

    /**
     * Positions inside the requirement arrays above; they must match the order in which those
     * arrays list their six strings.
     */
    private static final int NAME = 0;
    private static final int KEY = 1;
    private static final int MESSAGE = 2;
    private static final int ACTION = 3;
    private static final int MESSAGE_32BIT = 4;
    private static final int ACTION_32BIT = 5;

    /**
     * Days since the last change of the product login password; only a count strictly above this
     * raises a reset notice.
     */
    private static final int MICKEY_USER_PASSWORD_RESET_NOTIFICATION_THRESHOLD = 50;
    /**
     * Days before expiry; only counts from 1 to 9 raise the dismissable warning, 0 and negatives
     * are handled separately.
     */
    private static final int OFFICE365_USER_PASSWORD_EXPIRY_NOTIFICATION_THRESHOLD = 10;

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Set currently being filled; it is the same object stored in userNotificationsMap for the
     * user last checked, so writes through this field land in that user's stored set.
     */
    private static JSONObject notifications=new JSONObject();

    /**
     * Checked in the order added in the constructor.
     */
    private static ArrayList<String[]> productRequirements=null;

    /**
     * Keyed by user id; each value maps a notification key to its notification object and lives
     * until the map is replaced.
     */
    private static HashMap<Long,JSONObject> userNotificationsMap=null;

    /**
     * Assigns static fields, so constructing a second instance replaces the requirement list and
     * the map and drops the sets stored for every user.
     */
    public NotificationCenter() {
        try {
            productRequirements = new ArrayList<String[]>();
            productRequirements.add(MSOL_MODULE_NOTIFICATION_CONSTANTS);
            productRequirements.add(AZUREAD_MODULE_NOTIFICATION_CONSTANTS);
            productRequirements.add(SKYPE_MODULE_NOTIFICATION_CONSTANTS);
            productRequirements.add(SIGN_IN_ASSISTANT_NOTIFICATION_CONSTANTS);
            userNotificationsMap = new HashMap<>();
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in initializing class: NotificationCenter "+e.toString());
        }
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        // Returns an empty array, without storing anything, for a user with no stored set;
        // disabled entries (IS_ENABLED false) are returned as well.
        JSONArray arr=new JSONArray();
        synchronized (NotificationCenter.class) {
            // The set stored under this user by the availability check is read. The next check
            // then reuses it and can switch off stale entries instead of starting empty.
            JSONObject userNotifications=userNotificationsMap.containsKey(userId)?userNotificationsMap.get(userId):new JSONObject();
            Iterator it=userNotifications.keys();
            while (it.hasNext()){
                JSONObject obj=userNotifications.getJSONObject((String)it.next());
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        synchronized (NotificationCenter.class) {
            // All checks below write into the object chosen here: the user's stored set, or a new
            // empty one, which is stored under this user.
            notifications=null;
            if(userNotificationsMap.containsKey(userId)){
                notifications=userNotificationsMap.get(userId);
            }else{
                notifications=new JSONObject();
            }
            // Storing a new set here is what lets a later getNotification find it; for an existing
            // set the put only re-stores the same object.
            userNotificationsMap.put(userId,notifications);
            // All four checks are called before their results are combined, so each one updates or
            // disables its entries even when an earlier check has already found something; an
            // inline || would skip the later calls.
            Boolean isProductRequirementsNotificationAvaliable=isProductRequirementsNotificationAvaliable(userId);
            Boolean isAdminPasswordExpiryNotificationAvailable=isAdminPasswordExpiryNotificationAvailable(userId);
            Boolean isUserRequiresPasswordReset = isUserRequiresPasswordReset(userId);
            Boolean isDiskSpaceNotificationAvailable=isDiskSpaceNotificationAvailable(userId);
            return isProductRequirementsNotificationAvaliable || isAdminPasswordExpiryNotificationAvailable || isUserRequiresPasswordReset || isDiskSpaceNotificationAvailable;
        }
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) {
        return null;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        synchronized (NotificationCenter.class) {
            // Stores under the object's NOTIFICATION_ID, replacing any entry with that key; before
            // any availability check this writes into the empty object created at class load.
            // getString throws when NOTIFICATION_ID is absent.
            notifications.put(obj.getString("NOTIFICATION_ID"),obj);
        }
        return true;
    }

    /**
     * Builds the record every check stores. With org.json, putting a null value removes the key,
     * so a null actionText or action leaves that field out; if a put throws, the partly filled
     * object is still returned.
     */
    private static JSONObject constructNotificationObject(Icon icon, String message, String actionText, String action, String name, String id, Boolean status, Boolean isDismissable){
        JSONObject obj=new JSONObject();
        try{
            obj.put("ICON",icon);
            obj.put("MESSAGE",message);
            obj.put("ACTION_TEXT",actionText);
            obj.put("ACTION",action);
            obj.put("NOTIFICATION_NAME",name);
            obj.put("NOTIFICATION_ID",id);
            obj.put("IS_ENABLED",status);
            obj.put("IS_DISMISSABLE",isDismissable);
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in Method : constructNotificationObject "+", Class : NotificationCenter "+", Message : "+e.toString());
        }
        return obj;
    }

    /**
     * Returns true if at least one requirement is reported as false. A key missing from the
     * environment details counts as met, and any earlier entry for it is disabled. An exception in
     * one requirement is logged and the loop continues with the next.
     */
    private static Boolean isProductRequirementsNotificationAvaliable(long userId){
        Boolean isNotificationAvailable=false;
        ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
        Iterator<String[]> iterator=productRequirements.iterator();
        while (iterator.hasNext()) {
            String[] productRequirement = iterator.next();
            try {
                // Environment details are fetched again for each requirement, not once per check.
                JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
                if (environmentalDetails.has(productRequirement[KEY]) && !environmentalDetails.getBoolean(productRequirement[KEY])) {
                    // Case-insensitive match on "32". For example, on a 32-bit build the AzureAD
                    // array yields no_32bit_azuread_module with azure32Troubleshoot; any other
                    // value yields no_azuread_module with azureTroubleshoot.
                    String message=CommonUtil.getBuildArchitecture().equalsIgnoreCase("32")?productRequirement[MESSAGE_32BIT]:productRequirement[MESSAGE];
                    String action=CommonUtil.getBuildArchitecture().equalsIgnoreCase("32")?productRequirement[ACTION_32BIT]:productRequirement[ACTION];
                    // The name serves as both name and id; these entries are always enabled and
                    // not dismissable.
                    JSONObject obj = constructNotificationObject(Icon.WARNING,rb.getString(message),rb.getString("o365.notification_center.learn_more"),action,productRequirement[NAME],productRequirement[NAME],true,false);
                    notifications.put(productRequirement[NAME], obj);
                    isNotificationAvailable=true;
                }
                else {
                    if (notifications.has(productRequirement[NAME])) {
                        notifications.getJSONObject(productRequirement[NAME]).put("IS_ENABLED", false);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in Method : isProductRequirementsNotificationAvaliable"+", Class : NotificationCenter "+", Message : " + e.toString());
            }
        }
        return isNotificationAvailable;
    }

    /**
     * For each password row from getAdminPasswordExpiryDetails, it computes the days left and
     * picks a message, or disables the stored entry for that UPN. An exception stops the remaining
     * rows, but rows already handled keep their updates.
     */
    private static Boolean isAdminPasswordExpiryNotificationAvailable(Long userId){
        Boolean isNotificationAvailable=false;
        ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
        try{
            JSONArray adminPasswordExpiryDetails=getAdminPasswordExpiryDetails(userId);
            for(int i=0;i<adminPasswordExpiryDetails.length();i++) {
                String notificationMessage = null;
                Boolean isDismissible=true;
                Icon icon=Icon.WARNING;
                JSONObject adminPasswordExpiryDetail = adminPasswordExpiryDetails.getJSONObject(i);
                String upn = adminPasswordExpiryDetail.getString("USER_PRINCIPAL_NAME");
                String tenantName = upn.substring(upn.indexOf("@") + 1, upn.length());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The parsed date is midnight at the start of that day in the server's default
                // time zone.
                Date passwordExpiryDate = sdf.parse(adminPasswordExpiryDetail.getString("PASSWORD_EXPIRY_DATE"));
                Date todaysDate = new Date();
                long diff = passwordExpiryDate.getTime() - todaysDate.getTime();
                // Long division truncates toward zero. With expiry at midnight and the time now
                // 15:00 the same day, diff is -15 h and gives 0 ("today"); 15:00 the day before
                // gives 9 h, also 0. 15:00 the day after expiry gives -39 h, so -1 (expired).
                // 15:00 nine days before gives 9 days 9 h, so 9.
                long daysToExpire = diff / (24 * 60 * 60 * 1000);
                Boolean isTenantCredential=false;

                // Account details are fetched again for each password row.
                JSONArray accountDetails=Office365Handler.getAccountDetails();
                for(int j=0;j<accountDetails.length();j++){
                    // A UPN equal to a configured account name selects the tenant message keys;
                    // any other UPN selects the user_ keys.
                    if(accountDetails.getJSONObject(j).getString("ACCOUNT_NAME").equalsIgnoreCase(upn)){
                        isTenantCredential=true;
                        break;
                    }
                }
                // Expired and expiring-today entries are critical and not dismissable; 1 to 9 days
                // give a dismissable warning; 10 or more give no message.
                if (daysToExpire < 0) {
                    notificationMessage = rb.handleGetObject(isTenantCredential?"o365.notification_center.password_expired":"o365.notification_center.user_password_expired", new String[]{tenantName});
                    isDismissible=false;
                    icon=Icon.CRITICAL;
                } else if (daysToExpire == 0) {
                    notificationMessage = rb.handleGetObject(isTenantCredential?"o365.notification_center.password_expire_today":"o365.notification_center.user_password_expire_today", new String[]{tenantName});
                    isDismissible=false;
                    icon=Icon.CRITICAL;
                } else if (daysToExpire < OFFICE365_USER_PASSWORD_EXPIRY_NOTIFICATION_THRESHOLD) {
                    notificationMessage = rb.handleGetObject(isTenantCredential?"o365.notification_center.password_expires_in":"o365.notification_center.user_password_expires_in", new String[]{tenantName, Long.toString(daysToExpire)});
                }
                if(notificationMessage!=null) {
                    // The UPN serves as both name and key, and the status argument is always true
                    // inside this branch.
                    JSONObject obj = constructNotificationObject(icon, notificationMessage, rb.getString("o365.notification_center.change"), "redirectToOffice365Portal", upn, upn, (notificationMessage != null), isDismissible);
                    notifications.put(upn, obj);
                }
                else{
                    if(notifications.has(upn)){
                        notifications.getJSONObject(upn).put("IS_ENABLED",false);
                    }
                }
                    isNotificationAvailable = isNotificationAvailable || notificationMessage!=null;
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : isAdminPasswordExpiryNotificationAvailable "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return isNotificationAvailable;
    }

    /**
     * Builds the list of account names to check: accounts whose O365_ACCOUNT_ID is in the user's
     * delegatedAccounts, or every account when that list contains -1. It adds the user's own UPN
     * when one resolves, then loads the matching O365Users rows. Any failure returns an empty
     * array.
     */
    private static JSONArray getAdminPasswordExpiryDetails(Long userId){
        JSONArray adminPasswordExpiryDetails = new JSONArray();
        try {
        	
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            JSONArray accountDetails=Office365Handler.getAccountDetails();
            ArrayList<String> tenants=new ArrayList<>();
            for(int i=0;i<accountDetails.length();i++) {
                String upn=accountDetails.getJSONObject(i).getString("ACCOUNT_NAME");
                String o365Domain=accountDetails.getJSONObject(i).getString("O365_ACCOUNT");
                // optLong yields 0 when O365_ACCOUNT_ID is absent, so such an account matches only
                // if delegatedAccounts contains 0 or -1.
                if(authObject.delegatedAccounts.contains(accountDetails.getJSONObject(i).optLong("O365_ACCOUNT_ID")) || authObject.delegatedAccounts.contains(-1L)) {
                	tenants.add(upn);
                }
            }
            String userPrincipalName = resolveUserIdToUPN(userId);
            if(userPrincipalName!=null){
                tenants.add(userPrincipalName);
            }
            // Rows are limited to the collected names, PWD_NEVER_EXPIRES false, and a null-based
            // criteria on PASSWORD_EXPIRY_DATE.
            Criteria c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), tenants.toArray(), 8, false);
            c = c.and(new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"), false, 0, false));
            c = c.and(new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), null, 1, false));
            DataObject dOj = CommonUtil.getPersistence().get("O365Users", c);
            adminPasswordExpiryDetails = convertDataObjectToArray(dOj, "O365Users");
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : getAdminPasswordExpiryDetails "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return adminPasswordExpiryDetails;
    }

    /**
     * Turns every row of one table into a JSON object keyed by column name. Columns holding null
     * are left out, because org.json put removes a key given null. An empty DataObject or a
     * failure gives an empty or partial array.
     */
    private static JSONArray convertDataObjectToArray(DataObject dObj, String table){
        JSONArray jsonArray=new JSONArray();
        try {
            if (!dObj.isEmpty()) {
                Iterator<Row> it = dObj.getRows(table);
                while (it.hasNext()) {
                    Row row = it.next();
                    List<String> columns=row.getColumns();
                    JSONObject jsonObject=new JSONObject();
                    for (String column:columns){
                        jsonObject.put(column,row.get(column));
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : convertDataObjectToArray "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return jsonArray;
    }

    /**
     * Checks the product login password for the user in the O365 authentication domain. The
     * four-table join links the password to the login, and only the first AaaPassword and AaaLogin
     * rows are read. With no matching rows, nothing changes and false is returned.
     */
    private static Boolean isUserRequiresPasswordReset(Long userId){
        Boolean isNotificationAvailable=false;
        try {
            ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();

            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 1));
            query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0, false));
            query.setCriteria(c);
            DataObject dObj=CommonUtil.getPersistence().get(query);
            if(!dObj.isEmpty()) {
                Long createdTime=(Long)dObj.getFirstRow("AaaPassword").get("CREATEDTIME");
                String loginName=dObj.getFirstRow("AaaLogin").get("NAME").toString();
                Date lastPasswordChangedtDate=new Date(createdTime);
                Date todaysDate=new Date();
                long diff = todaysDate.getTime() - lastPasswordChangedtDate.getTime();
                // Whole days, rounded down: a password set 50 days and 23 hours ago counts as 50,
                // which is not above the threshold, while 51 full days raises the notice.
                long daysSinceLastPasswordChange = diff / (24 * 60 * 60 * 1000);
                String salt= (String)dObj.getFirstRow("AaaPassword").get("SALT");
                String pwdFrmDB= (String)dObj.getFirstRow("AaaPassword").get("PASSWORD");
                // Hashes the literal "admin" with the stored salt and compares it
                // case-insensitively with the stored hash; the login name must also be "admin".
                Boolean hasDefaultPassword=AuthUtil.getEncryptedPassword("admin",salt).equalsIgnoreCase(pwdFrmDB) && loginName.equalsIgnoreCase("admin");
                // In demo mode no notice is raised and an existing entry is disabled.
                if ((daysSinceLastPasswordChange > MICKEY_USER_PASSWORD_RESET_NOTIFICATION_THRESHOLD || hasDefaultPassword) && !CommonUtil.isDemo()) {
                    // Without the PERSONALIZE menu and without super admin rights, actionText and
                    // action are null and drop out of the stored object, so the notice has no
                    // button.
                    Boolean canResetPassword=isActionDelegatedForUser(userId,"PERSONALIZE");
                    String actionText=canResetPassword?rb.getString("o365.notification_center.change"):null;
                    String action=canResetPassword?"redirectToPasswordReset":null;
                    String message=hasDefaultPassword?"o365.notification_center.change_default_password":"o365.notification_center.reset_password";
                    Boolean isDismissable=hasDefaultPassword?false:true;
                    // The day count is passed as an argument for both message keys; the
                    // default-password notice cannot be dismissed.
                    JSONObject obj = constructNotificationObject(Icon.WARNING,rb.handleGetObject(message,new String[]{Long.toString(daysSinceLastPasswordChange)}),actionText,action,loginName,loginName,true,isDismissable);
                    notifications.put(loginName, obj);
                    isNotificationAvailable=true;
                }else{
                    if(notifications.has(loginName)){
                        notifications.getJSONObject(loginName).put("IS_ENABLED",false);
                    }
                }
            }

        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : isUserRequiresPasswordReset "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return isNotificationAvailable;
    }

    /**
     * Reads the ADSNotificationCenter rows chosen by a criteria over the two names below and adds
     * one enabled ADSUserVsNotification row per fetched row for this user. generateValues fills
     * the new row's generated columns. Errors are logged and swallowed.
     */
    public static void updateUserVsNotifications(Long userId){
        try {
            String[] excludedNotifications = new String[]{"MAIL_SERVER_NOTIFIER","SERVICE_NOTIFIER"};
            DataObject fetchObj = CommonUtil.getPersistence().get("ADSNotificationCenter", new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), excludedNotifications, 9));
            DataObject addObj = new WritableDataObject();
            Iterator rows = fetchObj.getRows("ADSNotificationCenter");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Row userMapRow = new Row("ADSUserVsNotification");
                DataAccess.generateValues(userMapRow);
                userMapRow.set("NOTIFICATION_ID", row.get("NOTIFICATION_ID"));
                userMapRow.set("USER_ID", userId);
                userMapRow.set("IS_ENABLED", true);
                addObj.addRow(userMapRow);
            }
            // With no fetched rows, an empty object is added.
            CommonUtil.getPersistence().add(addObj);
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : updateUserVsNotifications "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
    }

    /**
     * Returns NAME@DOMAINNAME built from the first matching AaaLogin row, or null when no row
     * matches or the query fails; the DOMAINNAME criteria compares against the O365 authentication
     * constant.
     */
    private static String resolveUserIdToUPN(Long userId){
        String userPrincipalName = null;
        try {
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 1, false));
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow("AaaLogin");
                userPrincipalName = row.get("NAME") + "@" + row.get("DOMAINNAME");
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : resolveUserIdToUPN "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return userPrincipalName;
    }

    /**
     * True when the action is one of the user's menu entries or the user is a super admin; any
     * exception, including a failed auth lookup, yields false.
     */
    private static Boolean isActionDelegatedForUser(Long userId,String action){
        Boolean isActionDelegated=false;
        try {
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            if(authObject.lhsMenus.contains(action) || authObject.isSuperAdmin == true){
                isActionDelegated=true;
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : isActionDelegatedForUser "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return isActionDelegated;
    }

    /**
     * Low space is reported only for users with the DISK_SPACE_ALERTS menu or super admin rights,
     * and only when alerts are enabled. getFreeSpace returns bytes, so the limit is compared as
     * bytes: a limit of 5,000,000,000 with 4,000,000,000 free returns true, and equal values count
     * as low too.
     */
    private static Boolean isDiskSpaceNotificationAvailable(Long userId){
        Boolean isNotificationAvailable=false;
        ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
        try{

            if(isActionDelegatedForUser(userId,"DISK_SPACE_ALERTS")) {
                JSONObject config = DiskSpaceHandler.getDiskSpaceAlertConfig();
                if (config.getBoolean("IS_ALERT_ENABLED")) {
                    isNotificationAvailable = new File(DiskSpaceHandler.INSTALL_LOCATION).getFreeSpace() <= config.getLong("FREE_SPACE_LIMIT");
                }
            }
            // An existing entry is switched on or off by the current result; a new entry is
            // created only when space is low. It is stored under DISK_SPACE_ALERT_NOTIFICATION
            // while its NOTIFICATION_ID field is diskSpaceAlert.
            if(notifications.has("DISK_SPACE_ALERT_NOTIFICATION")){
                notifications.getJSONObject("DISK_SPACE_ALERT_NOTIFICATION").put("IS_ENABLED",isNotificationAvailable);
            }else if(isNotificationAvailable){
                JSONObject notifObj = constructNotificationObject(Icon.WARNING,rb.getString("o365.notification_center.disk_space_alert"),rb.getString("o365.notification_center.view_disk_space"),"redirectToDiskSpaceUsageReport","diskSpaceAlert","diskSpaceAlert",true,true);
                notifications.put("DISK_SPACE_ALERT_NOTIFICATION", notifObj);
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in Method : isDiskSpaceNotificationAvailable "+", Class : NotificationCenter "+", Message : " + e.toString());
        }
        return isNotificationAvailable;
    }
}
