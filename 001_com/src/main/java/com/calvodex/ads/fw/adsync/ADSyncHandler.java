package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class triggers the directory synchronization process and also
 * maintains the sync details of a domain in the database.
 *
 */
public class ADSyncHandler {

    private static Logger logger = Logger.getLogger(ADSyncHandler.class.getName());

    static {
        try {
            checkCookieSupportable();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for triggering the sync of all default supported objects
     * for a single or multiple directory(s).
     *
     * @param prop
     */
    public static void synchronizeData(Properties prop) {
        synchronizeData(prop, null, false);
    }

    /**
     * This method is used for triggering the sync of specified objects
     * for a single or multiple directory(s).
     *
     * @param objectClass It can accept single or multiple object name(s).
     * @param prop
     */
    public static void synchronizeData(Properties prop, String[] objectClass) {
        synchronizeData(prop, objectClass, false, false, null);
    }

    /**
     * This method is used for triggering the sync mechanism and it will synchronize
     * all the supported objects for a domain.
     *
     * @param prop
     * @param isForcefully
     */
    public static void synchronizeData(Properties prop, String[] objectClass, boolean isForcefully) {
        synchronizeData(prop, objectClass, isForcefully, false, null);
    }

    /**
     * This method is used for triggering the sync of all default supported objects
     * for a single or multiple directory(s).
     *
     * @param prop
     * @param adsync
     */
    public static void synchronizeData(Properties prop, ADSyncInterface adsync) {
        synchronizeData(prop, null, false, false, adsync);
    }

    /**
     * This method is used for triggering the sync mechanism and it will synchronize
     * all the supported objects for a directory.
     * If isForcefully is true, it will synchronize all supported objects
     * irrespective of the isEnabled settings.
     *
     * @param prop
     * @param isForcefully
     * @param isFullSync
     */
    public static void synchronizeData(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync) {
        synchronizeData(prop, objectClass, isForcefully, isFullSync, null);
    }

    /**
     * This method is used for triggering the sync mechanism and it has to
     * synchronize all the objects for a domain. Below are the steps involved.
     * 1. Get the sync settings from the database.
     * 2. Get the sync status for a domain.
     * 3. Determines whether to perform the full synchronization or refresh the other objects.
     * 4. Check for the supported objects. If there are no supported objects then do
     * no sync for any of the objects.
     * 5. For each object, fetch the changes using the cookie and if it fails then
     * fetch the same using USN search.
     * 6. Refresh the other objects if needed, wait for completion and hand the
     * details to the implementation for the native updation.
     *
     * @param prop
     * @param objectClass
     * @param isForcefully
     * @param isFullSync
     * @param adsync
     */
    public static void synchronizeData(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync, ADSyncInterface adsync) {
        try {
            String domainName = (String)prop.get("DOMAIN_NAME");
            Long domainId = (prop.get("DOMAIN_ID") == null) ? null : Long.valueOf((String)prop.get("DOMAIN_ID")); //No I18N
            Hashtable hash = new Hashtable();

            boolean isOthersSync = false;
            boolean isFullSyncIntervalConfigured = true;
            boolean isOthersSyncIntervalConfigured = true;
            boolean isNewlyAddedDomain = false;
            boolean isSuccessful = true;
            boolean isAuditEnabled = false;
            String className = null;
            String syncRetrievalMethod = null;
            String method = "cookie";//No i18N
            Long adSyncId = 0L;
            Long fullSyncInterval = 0L;
            Long othersSyncInterval = 0L;
            Long currentTime = System.currentTimeMillis();
            Properties resultprop = null;

            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings", (Criteria)null);
            Row row = obj.getFirstRow("ADSADSyncSettings");
            syncRetrievalMethod = (String)row.get("SYNC_RETRIEVAL_METHOD");

            // an interval of 0 means not configured; the default is then used around one o'clock.
            fullSyncInterval = (Long)row.get("FULL_REFRESH_INTERVAL");
            if (fullSyncInterval == 0) {
                fullSyncInterval = 7L;
                isFullSyncIntervalConfigured = false;
            }
            // A zero interval becomes 7 units, and sync then waits for the one o'clock window or a
            // skipped window. Example with unit DAYS: 7 * 86,400,000 = 604,800,000 ms.
            fullSyncInterval = getTimeIntervalInMillis(fullSyncInterval, (String)row.get("FULL_REFRESH_UNIT_OF_TIME"));

            othersSyncInterval = (Long)row.get("OTHER_OBJ_REFRESH_INTERVAL");
            if (othersSyncInterval == 0) {
                othersSyncInterval = 1L;
                isOthersSyncIntervalConfigured = false;
            }
            othersSyncInterval = getTimeIntervalInMillis(othersSyncInterval, (String)row.get("OTHER_OBJ_UNIT_OF_TIME"));

            className = (String)row.get("LISTENER_IMPL_CLASS_NAME");
            hash.put("CLASS_NAME", className); 		//No i18N

            isAuditEnabled = (Boolean)row.get("ENABLE_AUDIT");
            // An object-limited run is never audited, whatever ENABLE_AUDIT says.
            if (objectClass != null) {
                isAuditEnabled = false;
            }

            // To form the sync details of this domain.
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization",
                    "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);

            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSADSynchronization");
                adSyncId = (Long)r.get("AD_SYNC_ID");
                Long lastRefreshTime = (Long)r.get("DEFAULT_OBJS_REFRESHED_TIME");
                hash.put("AD_SYNC_ID", adSyncId); 				//No i18N
                hash.put("LAST_REFRESH_TIME", lastRefreshTime); //No i18N

                // Interval checks run only for a whole-domain run. A run limited by object class
                // or domain id never switches to a full sync or an others sync here.
                if ((objectClass == null) && (domainId == null)) {
                    Long othersSyncTime = (Long)r.get("OTHER_OBJS_REFRESHED_TIME");
                    Long fullSyncTime = (Long)r.get("FULL_REFRESHED_TIME");

                    // With a configured interval, elapsed time alone decides. With the default,
                    // the full sync also has to fall within ten minutes of 01:00 or follow a
                    // skipped 01:00 window, so it tends to run at night.
                    if (((currentTime - fullSyncTime) > fullSyncInterval) && ((isFullSyncIntervalConfigured) || ((!isFullSyncIntervalConfigured) && ((isOneOClock(currentTime)) || (isOneOClockSkipped(fullSyncTime, fullSyncInterval, currentTime)))))) {
                        logger.log(Level.INFO, " Last updation time of deleted objects is more than a given interval");//No i18N
                        isFullSync = true;
                    }
                    if (((currentTime - othersSyncTime) > othersSyncInterval) && ((isOthersSyncIntervalConfigured) || ((!isOthersSyncIntervalConfigured) && ((isOneOClock(currentTime)) || (isOneOClockSkipped(othersSyncTime, othersSyncInterval, currentTime)))))) {
                        logger.log(Level.INFO, " Last updation time of other objects is more than a given interval");//No i18N
                        isOthersSync = true;
                    }
                }
            }
            else {
                // With no ADSADSynchronization row, adSyncId stays 0 and no AD_SYNC_ID or
                // LAST_REFRESH_TIME goes into the hash. fetchData then forces a full sync for
                // every object.
                logger.log(Level.INFO, " Full Sync of domain " + domainName + " objects for the first time");
                isFullSync = true;
                isNewlyAddedDomain = true;
            }

            // This value is read by every fetchData call. It must be set before the loop, and the
            // loop never changes it per object.
            hash.put("IS_FULL_SYNC", isFullSync); //No i18N
            ADSyncListener listener = new ADSyncListener();

            if (adsync == null) {
                className = (String)row.get("LISTENER_IMPL_CLASS_NAME");
                hash.put("CLASS_NAME", className); //No i18N

                Class classToInvoke = Class.forName(className.trim());
                adsync = (ADSyncInterface)classToInvoke.newInstance();
            }

            //To fetch the objects that are supported.
            ArrayList objectList = new ArrayList();
            ArrayList searchStrings = new ArrayList();
            ArrayList attributeList = new ArrayList();
            ArrayList baseDNList = new ArrayList();
            ArrayList searchPref = new ArrayList();
            ArrayList isFunctionalLevelBasedList = new ArrayList();

            // To form the query to fetch the supported objects ordered by priority.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));  //No i18N
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects", "PRIORITY_ID", true);
            query.addSortColumn(sortColumn);

            Criteria crit = null;
            // A scheduled full sync picks only the objects enabled for full refresh. A newly added
            // domain uses IS_ENABLED instead, and a forced run skips both filters.
            if ((isFullSync) && (!isForcefully) && (!isNewlyAddedDomain)) {
                // To select only those objects whose IS_FULL_REFRESEH_ENABLED are true.
                crit = new Criteria(Column.getColumn("ADSADSyncObjects",
                        "IS_FULL_REFRESEH_ENABLED"), true, QueryConstants.EQUAL);
            }
            else if (!isForcefully) {
                // To select only those objects whose IS_ENABLED are true.
                crit = new Criteria(Column.getColumn("ADSADSyncObjects",
                        "IS_ENABLED"), true, QueryConstants.EQUAL);
            }
            // The object type and domain id filters are ANDed onto the enabled filter. If no
            // enabled filter was set, the first of them stands alone.
            if (objectClass != null) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects",
                            "OBJECT_TYPE"), objectClass, QueryConstants.IN);
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects",
                            "OBJECT_TYPE"), objectClass, QueryConstants.IN));
                }
            }
            if (domainId != null) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects",
                            "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects",
                            "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                }
            }
            query.setCriteria(crit);
            obj = CommonUtil.getPersistence().get(query);

            // With no matching sync objects, the method returns before initialize,
            // updateADSyncDetails and the audit. No refresh times are changed.
            if (obj.isEmpty()) {
                logger.log(Level.INFO, " ADSADSyncObjects entries are missing");//No i18N
                return;
            }

            Iterator it = obj.getRows("ADSADSyncObjects");

            // store all the objects and its attributes information to be synchronized for a domain.
            while (it.hasNext()) {
                Row r = (Row)it.next();
                Long objectId = (Long)r.get("OBJECT_ID");
                Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes",
                        "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                // This reassigns obj, which held the query result. That is fine only because the
                // iterator over it was already taken.
                obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                ArrayList objectAttrib = new ArrayList();
                // store the attributes to be synchronized w.r.t an object.
                if (!obj.isEmpty()) {
                    Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
                    while (it1.hasNext()) {
                        Row r1 = (Row)it1.next();
                        objectAttrib.add((String)r1.get("ATTRIB_LDAP_NAME"));
                    }
                }
                String objType = (String)r.get("OBJECT_TYPE");
                objectList.add(objType);
                String searchString = (String)r.get("SEARCH_STRING");
                // Custom object types get their search string extended with a presence test for
                // each of their own attributes.
                if (objType.startsWith("custom_")) {
                    searchStrings.add(formCustomSearchString(searchString, objectId));
                }
                else {
                    searchStrings.add(searchString);
                }
                Object baseDN = (Object)r.get("BASE_DN");
                // The lists are filled in parallel, one entry per object in priority order. Index
                // i must line up across all six lists.
                if (baseDN != null) {
                    baseDNList.add((String)baseDN);
                }
                else {
                    baseDNList.add((String)prop.get("DEFAULT_NAMING_CONTEXT"));
                }

                searchPref.add((Long)r.get("SEARCH_PREFERENCE"));
                isFunctionalLevelBasedList.add((Boolean)r.get("IS_FUNCTIONAL_LEVEL_BASED"));
                attributeList.add(objectAttrib);
            }

            // Hook to clear the old entries if any or to prepare the list.
            adsync.initialize(domainName, objectList, isNewlyAddedDomain);

            // perform the sync for the supported objects.
            for (int i = 0; i < objectList.size(); i++) {
                // After the first failure that handleError does not absorb, the remaining objects
                // are skipped. isSuccessful then stays false for the refresh update and the audit.
                if (isSuccessful) {
                    // perform the sync for a particular object.
                    if (syncRetrievalMethod.equalsIgnoreCase("BOTH") && (Boolean)isFunctionalLevelBasedList.get(i) && isForestFuntionLevel2000(prop)) {  //No I18N
                        resultprop = fetchData(prop, hash, (String)objectList.get(i), (String)searchStrings.get(i), (ArrayList)attributeList.get(i), "USN", listener, adsync, (String)baseDNList.get(i), (Long)searchPref.get(i)); //No I18N
                    }
                    else {
                        resultprop = fetchData(prop, hash, (String)objectList.get(i), (String)searchStrings.get(i), (ArrayList)attributeList.get(i), syncRetrievalMethod, listener, adsync, (String)baseDNList.get(i), (Long)searchPref.get(i));
                    }

                    String isValid = (String)resultprop.get("ERR_MSG");   //No I18N
                    // ERR_MSG holds the string "true" or "false", or "dcChanges" from the
                    // listener, not a message text.
                    isSuccessful = isValid.equalsIgnoreCase("true");
                    if (!isSuccessful) {
                        isSuccessful = adsync.handleError(resultprop);
                    }
                    // Only the last processed object's method and full-sync flag reach the audit.
                    method = (String)resultprop.get("METHOD");
                    logger.log(Level.INFO, " Sync for object " + objectList.get(i) + " of domain " + domainName + " is successful(t or f) : " + isValid); //No I18N
                }
            }

            // to perform the sync for others objects.
            if ((objectClass == null) && (domainId == null)) {
                if (isOthersSync) {
                    // perform the sync for other objects.
                    logger.log(Level.INFO, " Sync for others object of domain " + domainName + " is started");
                    adsync.updateOtherObjects(prop);
                    logger.log(Level.INFO, " Sync for others object of domain " + domainName + " is finished");
                }
                // Refresh times are stored only when every object succeeded. Failed runs leave the
                // intervals due, so the next run retries the full and others syncs.
                if (isSuccessful) {
                    // update the refreshed details in the database.
                    updateADSyncDetails(domainName, isFullSync, isOthersSync);
                }
            }

            // The implementation's work has to finish before postNativeUpdation is handed the
            // object list.
            adsync.waitForCompletion();

            // hand the sync details to the implementation for the native updation.
            Hashtable updateDetails = new Hashtable();
            updateDetails.put("OBJECTS", objectList);                      //No i18N
            updateDetails.put("IS_OTHERS_SYNC", isOthersSync);             //No i18N
            adsync.postNativeUpdation(updateDetails);

            // resultprop is the last object's result and is non-null here, because the list was
            // not empty. Its IS_FULL_SYNC flag replaces the domain-level flag for the audit.
            String fullSync = (String)resultprop.get("IS_FULL_SYNC");
            isFullSync = fullSync.equalsIgnoreCase("true");

            if (isAuditEnabled) {
                // update the audit details in the database.
                updateAuditDetails(domainName, currentTime, isFullSync, isOthersSync, method, isSuccessful);
            }
        }
        catch (Exception e) {
            // Every failure, including an unknown listener class, is only printed. The caller gets
            // no signal.
            e.printStackTrace();
        }
    }

    public static String formCustomSearchString(String searchString, Long objectId) throws Exception {
        StringBuffer stringBuffer = new StringBuffer(searchString);
        ArrayList<String> list = new ArrayList<String>();
        // These attributes are left out of the extra presence tests.
        list.add("isRecycled");
        list.add("distinguishedName");
        list.add("objectGUID");
        list.add("isDeleted");
        list.add("countryCode");
        list.add("name");
        list.add("lDAPDisplayName");
        list.add("parentGUID");
        list.add("ou");
        list.add("objectSid");
        list.add("lastKnownParent");

        // fetch the attributes of this object other than the ones listed above.
        Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes",
                "OBJECT_ID"), objectId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjAttributes",
                "ATTRIB_LDAP_NAME"), list.toArray(), QueryConstants.NOT_IN));
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);

        // to build the custom class attributes search string. 
        if (!obj.isEmpty()) {
            Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
            while (it1.hasNext()) {
                Row r1 = (Row)it1.next();
                String ldapName = (String)r1.get("ATTRIB_LDAP_NAME");
                String attrQueryString = String.format("(%s=*)", ldapName);   //No I18N
                // Each clause is inserted two characters before the end of the original string,
                // inside its closing brackets. Example: "(&(a=b))" with attribute x becomes
                // "(&(a=b)(x=*))". Later attributes go at the same offset, so they come before
                // earlier ones.
                stringBuffer.insert((searchString.length() - 2), attrQueryString);
                searchString = stringBuffer.toString();
            }
        }

        return searchString;
    }

    /**
     * This method calls the listener class to fetch the object data.
     *
     * @param prop
     * @param syncDetails
     * @param objectClass
     * @param searchString
     * @param objectAttrib
     * @param syncRetrievalMethod
     * @param listener
     * @param adsync
     * @param baseDn
     * @param searchPref
     * @return
     */
    private static Properties fetchData(Properties prop, Hashtable syncDetails, String objectClass, String searchString, ArrayList objectAttrib, String syncRetrievalMethod, ADSyncListener listener, ADSyncInterface adsync, String baseDn, long searchPref) {
        // These are declared outside the try so that the catch blocks can still report the
        // full-sync flag and method reached before the failure.
        boolean isFullSync = false;
        String method = "cookie"; //No i18N
        try {
            String domainName = (String)prop.get("DOMAIN_NAME");
            Properties resultProp = null;
            Long adSyncId = 0L;
            Long highestUSN = 0L;
            Long lastRefreshTime = 0L;
            int[] cookie = null;
            String dcNameCookie = null;
            String dcNameUSN = null;
            String invocationId = null;
            String isValid = "false";

            if (syncDetails.get("AD_SYNC_ID") != null) {
                adSyncId = (Long)syncDetails.get("AD_SYNC_ID"); //No i18N
            }
            if (syncDetails.get("LAST_REFRESH_TIME") != null) {
                lastRefreshTime = (Long)syncDetails.get("LAST_REFRESH_TIME"); //No i18N
            }
            isFullSync = (Boolean)syncDetails.get("IS_FULL_SYNC"); //No i18N

            // if the sync is not a full sync then fetch the previous sync details.
            if (!isFullSync) {
                Hashtable dirSyncDetails = getADSyncResults(adSyncId, objectClass, baseDn);
                if (dirSyncDetails.get("COOKIE") != null) {
                    cookie = (int[])dirSyncDetails.get("COOKIE"); //No i18N
                }
                if (dirSyncDetails.get("INVOCATION_ID") != null) {
                    invocationId = (String)dirSyncDetails.get("INVOCATION_ID"); //No i18N
                }
                if (dirSyncDetails.get("USN_VALUE") != null) {
                    highestUSN = (Long)dirSyncDetails.get("USN_VALUE"); //No i18N
                }
                if (dirSyncDetails.get("LAST_METHOD_USED") != null) {
                    method = (String)dirSyncDetails.get("LAST_METHOD_USED"); //No i18N
                }
                if (dirSyncDetails.get("COOKIE_DC_NAME") != null) {
                    dcNameCookie = (String)dirSyncDetails.get("COOKIE_DC_NAME"); //No i18N
                }
                if (dirSyncDetails.get("USN_DC_NAME") != null) {
                    dcNameUSN = (String)dirSyncDetails.get("USN_DC_NAME"); //No i18N
                }
                isFullSync = (Boolean)dirSyncDetails.get("IS_FULL_SYNC"); //No i18N
            }

            // cookie based sync, unless the user prefers to do sync using USN only.
            if (!syncRetrievalMethod.equalsIgnoreCase("USN")) {
                // In COOKIE-only mode there is no USN fallback, so a missing cookie has to mean a
                // full sync.
                if ((syncRetrievalMethod.equalsIgnoreCase("COOKIE")) && (cookie == null)) {
                    isFullSync = true;
                }
                resultProp = listener.updateObjects(prop, objectClass, cookie, searchString, objectAttrib, null, dcNameCookie, invocationId, isFullSync, adsync, baseDn, searchPref);
                isValid = (String)resultProp.get("ERR_MSG");   //No i18N

                // to handle the changing of DCs for a domain.
                if ((!isFullSync) && (isValid.equalsIgnoreCase("dcChanges"))) {  //No i18N
                    logger.log(Level.INFO, "The last cookie sync DC is not available");//No i18N
                    isFullSync = true;
                    resultProp = listener.updateObjects(prop, objectClass, null, searchString, objectAttrib, null, null, null, isFullSync, adsync, baseDn, searchPref);
                    isValid = (String)resultProp.get("ERR_MSG");   //No i18N
                    if (isValid.equalsIgnoreCase("false")) {       //No i18N
                        isFullSync = false;
                    }
                }

                if (resultProp.containsKey("ERROR_MESSAGE")) {
                    resultProp.put("OBJECT_TYPE", objectClass);
                }
            }

            // perform a USN based sync if cookie based sync fails or the user has set sync_method to USN.
            if ((isValid.equalsIgnoreCase("false") && !syncRetrievalMethod.equalsIgnoreCase("COOKIE"))) {  //No i18N
                if (method.equalsIgnoreCase("cookie") && !isFullSync && syncRetrievalMethod.equalsIgnoreCase("BOTH")) {
                    logger.log(Level.INFO, " Changing the method from cookie to usn");  //No i18N
                }
                // A stored USN of 0 means no USN baseline exists, so a full sync is needed.
                if (highestUSN == 0) {
                    isFullSync = true;
                }
                resultProp = listener.updateObjects(prop, objectClass, null, searchString, objectAttrib, highestUSN, dcNameUSN, invocationId, isFullSync, adsync, baseDn, searchPref);
                isValid = (String)resultProp.get("ERR_MSG");   //No I18N

                // retry from USN 0 without the last DC and invocation id.
                if (isValid.equalsIgnoreCase("false")) {  //No i18N
                    logger.log(Level.INFO, "The last usn sync DC is not available");  //No i18N
                    // The last successful refresh time is given to the listener before it retries
                    // from USN 0 with no DC or invocation id.
                    listener.setLastRefreshTime(lastRefreshTime);

                    resultProp = listener.updateObjects(prop, objectClass, null, searchString, objectAttrib, 0L, null, null, isFullSync, adsync, baseDn, searchPref);
                    isValid = (String)resultProp.get("ERR_MSG");   //No I18N
                }
            }

            // IS_SYNC_SUCCESS has to be present in every listener result, or unboxing throws and
            // the generic catch below reports a failure.
            boolean isSyncSuccess = (Boolean)resultProp.get("IS_SYNC_SUCCESS");  //No I18N

            // update the sync details of a particular object in the database.
            if (isValid.equalsIgnoreCase("true") && (isSyncSuccess)) {  //No I18N
                // The stored state advances only when both ERR_MSG and IS_SYNC_SUCCESS signal
                // success. On failure the old cookie or USN is kept for the next attempt.
                updateADSyncResults(domainName, objectClass, baseDn, resultProp, isFullSync);
            }
            resultProp.put("IS_FULL_SYNC", (isFullSync) ? "true" : "false");

            // The listener's METHOD wins. The stored or default method is used only when the
            // listener did not set one.
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
            return resultProp;
        }
        catch (ADSADException e) {
            // A directory exception is passed back with its severity, code, message and key, so
            // that handleError can decide whether to go on.
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");  //No I18N
            resultProp.put("IS_FULL_SYNC", (isFullSync) ? "true" : "false");  //No I18N
            if (resultProp.get("METHOD") == null) {  //No I18N
                resultProp.put("METHOD", method);  //No I18N
            }

            resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());  //No I18N
            resultProp.put("ERROR_CODE",  e.getExceptionCode());         //No I18N
            resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());        //No I18N
            resultProp.put("ERROR_KEY", e.getExceptionKey());            //No I18N
            return resultProp;
        }
        catch (Exception e) {
            e.printStackTrace();
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");  //No I18N
            resultProp.put("IS_FULL_SYNC", (isFullSync) ? "true" : "false");  //No I18N
            if (resultProp.get("METHOD") == null) {  //No I18N
                resultProp.put("METHOD", method);  //No I18N
            }
            return resultProp;
        }
    }

    /**
     * This method checks whether the given time is within ten minutes of one o'clock today.
     *
     * @param currentTime
     * @return
     */
    public static boolean isOneOClock(Long currentTime) {
        boolean isOneOClock = false;

        // The window is built around 01:00 of today in the default time zone. Example: 00:55 and
        // 01:09 fall inside it, 01:10 does not.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long diff = (currentTime - c.getTimeInMillis());
        if (Math.abs(diff) < 10 * 60 * 1000) {
            isOneOClock = true;
        }
        return isOneOClock;
    }

    /**
     * This method is used for identifing whether the one'o clock is skipped during the sync.
     *
     * @param lastTime
     * @param interval
     * @param currentTime
     * @return
     */
    public static boolean isOneOClockSkipped(Long lastTime, Long interval, Long currentTime) {
        boolean isOneOClockSkipped = false;

        Calendar c = Calendar.getInstance();
        // The check point is 01:00 on the day after lastTime + interval. Example: last at day 1
        // 01:05 with a 7-day interval gives day 8 01:05, plus one day is day 9, so the check point
        // is day 9 01:00.
        c.setTimeInMillis(((lastTime + interval) + (24 * 60 * 60 * 1000)));
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (currentTime > c.getTimeInMillis()) {
            logger.log(Level.INFO, "One o\'clock sync is skipped");//No I18N
            isOneOClockSkipped = true;
        }
        return isOneOClockSkipped;
    }

    /**
     * This method returns the time interval in miliseconds.
     *
     * @param interval
     * @param unit
     * @return
     */
    public static Long getTimeIntervalInMillis(Long interval, String unit) {
        // Any other unit string returns the value unchanged, as milliseconds. A null unit throws.
        if (unit.equalsIgnoreCase("DAYS")) {
            interval = (interval * 24 * 60 * 60 * 1000);
        }
        else if (unit.equalsIgnoreCase("HOURS")) {
            interval = (interval * 60 * 60 * 1000);
        }
        else if (unit.equalsIgnoreCase("MINUTES")) {
            interval = (interval * 60 * 1000);
        }
        else if (unit.equalsIgnoreCase("SECONDS")) {
            interval = (interval * 1000);
        }
        return interval;
    }

    /**
     * This method is used for getting the previous sync details of an object.
     *
     * @param adSyncId
     * @param objectType
     * @param baseDN
     * @return
     */
    public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN) throws Exception {
        Hashtable hash = new Hashtable();
        boolean isFullSync = false;
        int[] tempCookie = null;

        Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults",
                "AD_SYNC_ID"), adSyncId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults",
                "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults",
                "BASE_DN"), baseDN, QueryConstants.EQUAL));
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);

        // initialize the details of an object.
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("ADSADSyncResults");
            if (row.get("COOKIE_VALUE") != null) {
                // the cookie is stored in the Arrays.toString format.
                String cookieStr = (String)row.get("COOKIE_VALUE");
                // This reverses Arrays.toString by removing the brackets and spaces before
                // splitting on commas. Example: "[1, -2, 3]" gives {1, -2, 3}.
                String[] cookieItems = cookieStr.replaceAll("\\[", "").replaceAll("\\ ","").replaceAll("\\]","").split(",");
                tempCookie = new int[cookieItems.length];
                for (int i = 0; i < cookieItems.length; i++) {
                    tempCookie[i] = Integer.parseInt(cookieItems[i]);
                }
                hash.put("COOKIE", tempCookie);
            }
            if (row.get("COOKIE_DC_NAME") != null) {
                hash.put("COOKIE_DC_NAME", row.get("COOKIE_DC_NAME"));
            }
            if (row.get("USN_DC_NAME") != null) {
                hash.put("USN_DC_NAME", row.get("USN_DC_NAME"));
            }
            // USN_VALUE and LAST_METHOD_USED only when stored (a cookie sync stores no USN)
            if (row.get("USN_VALUE") != null) {
                hash.put("USN_VALUE", row.get("USN_VALUE"));
            }
            if (row.get("LAST_METHOD_USED") != null) {
                hash.put("LAST_METHOD_USED", row.get("LAST_METHOD_USED"));
            }
            if (row.get("INVOCATION_ID") != null) {
                hash.put("INVOCATION_ID", row.get("INVOCATION_ID"));
            }
        }
        else {
            // IS_FULL_SYNC is true only when no results row exists for this sync id, object type
            // and base DN.
            isFullSync = true;
        }

        hash.put("IS_FULL_SYNC", isFullSync); //No i18N
        return hash;
    }

    /**
     * This method is used update the sync details of a domain.
     *
     * @param domainName
     * @param isFullSync
     * @param isOthersSync
     * @throws Exception
     */
    private static void updateADSyncDetails(String domainName, boolean isFullSync, boolean isOthersSync) throws Exception {
        Long currentTime = System.currentTimeMillis();

        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization",
                "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);

        // to initialize the details of the sync.
        if (dataObj.isEmpty()) {
            Row row = new Row("ADSADSynchronization");
            row.set("DOMAIN_NAME", domainName);
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        else {
            Row row = dataObj.getFirstRow("ADSADSynchronization");

            // To update the full sync details only during the full sync and other obj sync details if it is updated.
            Long lastFullRefreshTime = (Long)row.get("FULL_REFRESHED_TIME");
            // The default-object time moves on every successful whole-domain run. The full and
            // others times move only when those syncs ran.
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            if (isFullSync) {
                row.set("FULL_REFRESHED_TIME", currentTime);
            }
            if (isOthersSync) {
                row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            }
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }

    /**
     * This method will be called to update the sync details of an object after syncing.
     *
     * @param domainName
     * @param type
     * @param baseDn
     * @param prop
     * @param isFullSync
     * @throws Exception
     */
    private static void updateADSyncResults(String domainName, String type, String baseDn, Properties prop, boolean isFullSync) throws Exception {

        Long currentTime = System.currentTimeMillis();
        String method = (String)prop.get("METHOD"); //No I18N
        Long usnValue = 0L;
        Long adSyncId = 0L;

        boolean isUpdate = true;
        if (prop.get("HIGHTEST_USN") != null) {
            usnValue = Long.parseLong((String)prop.get("HIGHTEST_USN")); //No I18N
        }

        // to fetch the sync details of the domain left joined with the sync results of its objects.
        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization",
                "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        List<String> tableList = new ArrayList<String>();
        tableList.add("ADSADSynchronization");
        tableList.add("ADSADSyncResults");
        // The left join returns the domain row even when it has no results rows yet.
        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, true);
        DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
        Row row = null;

        // When the domain row is new, it is added in the same update as the results row. Its
        // AD_SYNC_ID is then taken from the new row.
        if (dataObj.isEmpty()) {
            row = new Row("ADSADSynchronization");
            row.set("DOMAIN_NAME", domainName);
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            dataObj.addRow(row);
        }
        else {
            row = dataObj.getFirstRow("ADSADSynchronization");
            adSyncId = (Long)row.get("AD_SYNC_ID");
        }

        Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults",
                "OBJECT_TYPE"), type, QueryConstants.EQUAL);
        // A null base DN leaves that filter out, so the first row for the type is matched.
        if (baseDn != null) {
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults",
                    "BASE_DN"), baseDn, QueryConstants.EQUAL));
        }

        // To update this object sync details if present; otherwise to add it.
        Iterator it = dataObj.getRows("ADSADSyncResults", crit);
        Row r = null;

        if (!it.hasNext()) {
            r = new Row("ADSADSyncResults");
            isUpdate = false;
        }
        else {
            r = (Row)it.next();
        }

        if (adSyncId == 0L) {
            r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
        }
        else {
            r.set("AD_SYNC_ID", adSyncId);
        }
        r.set("OBJECT_TYPE", type);
        r.set("LAST_METHOD_USED", method);

        // Each DC name column keeps the DC of the method that last succeeded. The other column
        // keeps its older value.
        if (method.equalsIgnoreCase("cookie")) {
            r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
        }
        else {
            r.set("USN_DC_NAME", prop.get("DC_NAME"));
        }
        // A zero USN leaves the stored value as it was.
        if (usnValue != 0L) {
            r.set("USN_VALUE", usnValue);
        }

        if (baseDn != null) {
            r.set("BASE_DN", baseDn);
        }

        if (prop.get("COOKIE") != null) {
            int[] temp = (int[])prop.get("COOKIE");
            // This is stored in Arrays.toString form, which getADSyncResults parses back.
            String resultCookie = Arrays.toString(temp);
            r.set("COOKIE_VALUE", resultCookie);
        }
        if (prop.get("INVOCATION_ID") != null) {
            r.set("INVOCATION_ID", (String)prop.get("INVOCATION_ID"));
        }

        if (isFullSync) {
            r.set("FULL_REFRESHED_TIME", currentTime);
        }

        if (isUpdate) {
            dataObj.updateRow(r);
        }
        else {
            dataObj.addRow(r);
        }
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * This method updates the audit details of a successful or failed sync.
     *
     * @param domainName
     * @param startTime
     * @param isFullSync
     * @param isOthersSync
     * @param method
     * @param isSuccessful
     * @throws Exception
     */
    private static void updateAuditDetails(String domainName, Long startTime, boolean isFullSync, boolean isOthersSync, String method, boolean isSuccessful) throws Exception {
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSADSyncAudit");
        r.set("DOMAIN_NAME", domainName);
        r.set("SYNC_START_TIME", new Timestamp(startTime));
        r.set("SYNC_END_TIME", new Timestamp(System.currentTimeMillis()));
        r.set("LAST_METHOD_USED", method);
        r.set("IS_FULL_SYNC", isFullSync);
        r.set("IS_OTHER_OBJS_SYNC", isOthersSync);
        if (isSuccessful) {
            r.set("STATUS_MESSAGE", "SUCCESS");
        }
        else {
            r.set("STATUS_MESSAGE", "FAILURE");
        }
        dataObj.addRow(r);

        // removes the audit rows whose end time is older than the limit of 30 days back.
        Timestamp limit = new Timestamp(System.currentTimeMillis() - (30L * 24L * 60L * 60L * 1000L));
        Criteria c = new Criteria(Column.getColumn("ADSADSyncAudit",
                "SYNC_END_TIME"), limit, QueryConstants.LESS_THAN);
        CommonUtil.getPersistence().delete(c);

        CommonUtil.getPersistence().update(dataObj);
    }

    public static void deleteDomainData(String domainName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization",
                    "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);

            c = new Criteria(Column.getColumn("ADSADSyncAudit",
                    "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkCookieSupportable() {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osServicePack = System.getProperty("sun.os.patch.level");

        // on Windows XP SP3 the retrieval method is forced to USN.
        if (osName.equalsIgnoreCase("Windows XP") && osVersion.equalsIgnoreCase("5.1") && osServicePack.equalsIgnoreCase("Service Pack 3")) {
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("ADSADSyncSettings");
                updateQuery.setUpdateColumn("SYNC_RETRIEVAL_METHOD", "USN");  //No I18N
                CommonUtil.getPersistence().update(updateQuery);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isForestFuntionLevel2000(Properties prop) {
        try {
            String forestFunctionalLevel = (String)prop.get("FOREST_FUNCTIONAL_LEVEL");
            // A missing level throws on the null value, and the catch below treats that as not
            // Windows 2000.
            if (!forestFunctionalLevel.equalsIgnoreCase("Windows 2000")) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            logger.log(Level.FINE,"while forest functional level exception occured" + e.getMessage()); //No I18N
            return  false;
        }
    }

}
