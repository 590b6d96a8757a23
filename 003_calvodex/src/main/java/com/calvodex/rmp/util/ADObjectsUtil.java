/*
 * Keeps per-domain Active Directory bookkeeping tables in step with the directory and answers
 * counts from them. setObjectsCount asks the native handler for one object count per search string
 * and upserts RMPADObjectsInfo rows, which getObjectsCount reads back as JSON and
 * refreshObjectsCount wraps with status flags. getOUList pulls the OUs under a naming context,
 * marks stored OUs missing from the result as deleted, updates matched ones and inserts the rest
 * through insertOrUpdateOURecord, whose TO_BACKUP choice draws on getExcludeChild,
 * getDomainRootGuid and getToBackup. updateSelectedOUCount then condenses TO_BACKUP into one
 * number in RMPBackupSettings. Most methods catch every exception, log or print it and return a
 * default instead of throwing.
 */
package com.calvodex.rmp.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.backup.OuUpdater;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.settings.BackupSettings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * deals with methods which used operations related to ADObjecs
 *
 */
public class ADObjectsUtil {


    /**
     * Upserts one RMPADObjectsInfo row per object type for the domain, where the type id is the
     * index into RmpConstants.ADOBJECTS_SEARCH_STRING; a count of -1 from the native handler is
     * treated as no result. An exception stops the loop, so types already processed stay saved and
     * later ones keep their previous counts.
     */
    public static void setObjectsCount(Properties domainSettings, Properties dnsDetails, long domainId) {

        try {
            // Built once and combined with a per-type criterion on each pass of the loop.
            Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, 0);

            String domainName = domainSettings.getProperty("DOMAIN_NAME");
            // Starts at 1, so the search string at index 0 is never counted.
            for (int i = 1; i < RmpConstants.ADOBJECTS_SEARCH_STRING.length; i++) {

                int count = 0;
                String defaultNamingContext = domainSettings.getProperty("DEFAULT_NAMING_CONTEXT");
                // DNS node and zone counts are taken from the domain DNS zone partition instead of
                // the default naming context, plus the forest zone when it belongs to this domain.
                if (i == ObjectType.DnsNode.id || i == ObjectType.DnsZone.id) {
                    count = ADSNativeHandler.getObjectCount(domainSettings, dnsDetails.getProperty("DOMAIN_DNS_ZONES"), domainName, RmpConstants.ADOBJECTS_SEARCH_STRING[i]);
                    // The forest zone is added only when its DN ends with this domain's default
                    // naming context.
                    if (dnsDetails.containsKey("FOREST_DNS_ZONES") && dnsDetails.getProperty("FOREST_DNS_ZONES").endsWith(defaultNamingContext)) {
                        int forestObjectCount = ADSNativeHandler.getObjectCount(domainSettings, dnsDetails.getProperty("FOREST_DNS_ZONES"), domainName, RmpConstants.ADOBJECTS_SEARCH_STRING[i]);
                        // Merging keeps -1 out of valid totals: domain 10 and forest 4 give 14;
                        // domain -1 and forest 4 give 4; forest -1 leaves the domain count, which
                        // may itself be -1.
                        if (forestObjectCount != -1 && count != -1) {
                            count += forestObjectCount;
                        } else if (forestObjectCount != -1) {
                            count = forestObjectCount;
                        }
                    }

                } else if (i == ObjectType.GroupPolicy.id) {
                    // Group policy objects are searched under the Policies container inside the
                    // System container rather than across the whole naming context.
                    count = ADSNativeHandler.getObjectCount(domainSettings, "CN=Policies,CN=System," + defaultNamingContext, domainName, RmpConstants.ADOBJECTS_SEARCH_STRING[i]);
                } else {
                    count = ADSNativeHandler.getObjectCount(domainSettings, defaultNamingContext, domainName, RmpConstants.ADOBJECTS_SEARCH_STRING[i]);
                }

                Criteria criteria = domainIdCriteria.and(new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), i, 0));
                DataObject dataObject = CommonUtil.getPersistence().get("RMPADObjectsInfo", criteria);
                // A new row stores -1 as 0 and starts the tracked, deleted and disabled counters
                // at zero.
                if (dataObject.isEmpty()) {
                    Row row = new Row("RMPADObjectsInfo");
                    row.set("DOMAIN_ID", domainId);
                    row.set("OBJECT_TYPE", i);
                    row.set("COUNT_INITIAL", (count == -1 ? 0 : count));
                    row.set("COUNT_TRACKED", 0);
                    row.set("COUNT_DELETED", 0);
                    row.set("COUNT_DISABLED", 0);
                    dataObject.addRow(row);
                } else if (count != -1) {
                    // An existing row is changed only when the count is valid, so a failed count
                    // keeps the last stored COUNT_INITIAL.
                    Row row = dataObject.getFirstRow("RMPADObjectsInfo");
                    row.set("COUNT_INITIAL", count);
                    dataObject.updateRow(row);
                }
                // Persisted on every pass, so each object type is written separately.
                CommonUtil.getPersistence().update(dataObject);

            }

        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("ADObjectsUtil.SetObjectsCount %d %s", domainId, e));
        }
    }

    /**
     * Reads every RMPADObjectsInfo row of the domain, ordered by OBJECT_TYPE ascending, and turns
     * each into a JSON object keyed by column name. On failure it logs and returns what had been
     * collected, which may be empty or partial; the value returned is a JSONArray in both paths
     * despite the Object return type.
     */
    public static Object getObjectsCount(long domainId) {

        JSONArray objectCountList = new JSONArray();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
            query.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);
            SortColumn scol = new SortColumn(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), true);
            query.addSortColumn(scol);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            for (java.util.Iterator iterator = dataObject.getRows("RMPADObjectsInfo"); iterator.hasNext(); ) {

                JSONObject objectDetail = new JSONObject();

                Row row = (Row) iterator.next();
                List<String> columns = row.getColumns();

                // Copies all columns of the row, so a column added to the table appears in the
                // JSON without code changes.
                for (String col : columns) {
                    objectDetail.put(col, row.get(col));
                }
                objectCountList.put(objectDetail);
            }
            return objectCountList;

        } catch (Exception e) {
            LogWriter.general.severe(String.format("ADObjectsUtil.GetObjectsCount %s %s", domainId, e));
            return objectCountList;
        }

    }

    /**
     * Sets the InitialObjectCount flag to 0 before recounting and to 2 after. If anything throws,
     * the flag stays at 0 and the method returns false.
     */
    public static boolean refreshObjectsCount(Long domainId) {
        try {
            RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, 0);
            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
            // The DNS lookup uses the DOMAIN_ID held in the fetched details, not the argument; if
            // the details lack it, parsing throws and the false path is taken with the flag left
            // at 0.
            Properties dnsDetails = RMPDomainHandler.getDNSDetails(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
            setObjectsCount(domainDetails, dnsDetails, domainId);
            RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, 2);
        } catch (Exception e) {
            LogWriter.general.log(Level.SEVERE, "RMPDomainHandler.getInitialObjectInfo {0}", e);
            return false;
        }
        return true;
    }


    /**
     * Synchronises RMPOUInfo with the OUs Active Directory returns under namingContext, matching
     * rows by lowercase objectGUID. In the default naming context stored OUs absent from the
     * result are marked deleted; in every context matched OUs are refreshed and unmatched results
     * inserted. Writes go through RMPCommonUtil.batchCommit with a final forced commit, after
     * which parent GUIDs are revalidated and new OUs whose parent had no TO_BACKUP value are
     * resolved. Any exception is logged and ends the sync.
     */
    public static void getOUList(Properties domainDetails, String namingContext, long domainId) {

        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        try {
            ArrayList<String> tempObjectGuids = new ArrayList<>();
            // Read before any change, so child-exclusion decisions compare against the root stored
            // before this sync.
            String domainRootGuid = getDomainRootGuid(domainId);

            boolean isBackupConfigured = BackupSettings.isBackupConfigured(domainId);
            boolean excludeChildOU = ADObjectsUtil.getExcludeChild(domainId);
            String[] attrlist = new String[]{"distinguishedName", "name", "objectGUID", "parentguid", "isDeleted"};

            ArrayList oulist = ADSNativeHandler.executeADQuery(domainDetails, attrlist, RmpConstants.ADOBJECTS_SEARCH_STRING[ObjectType.OU.id.intValue()], namingContext);
            List<String> syncOUArray = new ArrayList<String>();

            // syncOUArray runs parallel to oulist: slot i holds the lowercase GUID of OU i, or an
            // empty string when it cannot be read, so indices stay aligned for the lookups below.
            for (int i = 0; i < oulist.size(); i++) {
                Properties prop = (Properties) oulist.get(i);

                try {
                    syncOUArray.add(i, BackupUtil.getGuid(prop, "objectGUID").toString().toLowerCase());

                } catch (Exception e) {
                    // An empty slot is never matched to a stored row nor inserted, so an OU whose
                    // GUID cannot be read is skipped.
                    syncOUArray.add(i, "");
                    e.printStackTrace();
                    LogWriter.backup.severe("exception in getting OUs");
                    if (i > 0) {
                        LogWriter.backup.severe("previous OU:" + ((Properties) oulist.get(i - 1)).toString());
                    }
                }
            }

            // The updater is used here only for its policiesContainer, passed to every refresh and
            // insert.
            OuUpdater ouUpdater = new OuUpdater(domainId, BackupType.OuSync, domainName);

            Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
            Criteria criteria;
            boolean dnsZone;
            // Comparing with the domain's default naming context tells an ordinary sync from a DNS
            // zone partition sync; only the ordinary one marks rows deleted.
            if (namingContext.equals(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {

                dnsZone = false;
                // exclude OUs stored under the DNS zone partitions
                criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dnsDetails.getProperty("DOMAIN_DNS_ZONES"), 13);
                criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dnsDetails.getProperty("FOREST_DNS_ZONES"), 13));
            } else {
                dnsZone = true;
                criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dnsDetails.getProperty("DOMAIN_DNS_ZONES"), 11);
                // The forest zone condition is or-ed in only when the DNS details hold it.
                if (dnsDetails.containsKey("FOREST_DNS_ZONES")) {
                    criteria = criteria.or(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dnsDetails.getProperty("FOREST_DNS_ZONES"), 11));
                }
            }
            // One DataObject holds the selected stored rows; all three passes edit it and
            // batch-commit through it.
            DataObject obj = CommonUtil.getPersistence().get("RMPOUInfo", domainIdCriteria.and(criteria));
            int batchCount = 0;


            if (!dnsZone) {
                // stored OUs missing from the sync result are marked deleted
                Criteria criteria1 = new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), syncOUArray.toArray(new String[0]), 9, false);
                for (Iterator itr = obj.getRows("RMPOUInfo", criteria1); itr.hasNext(); ) {
                    Row row = (Row) itr.next();

                    row = insertOrUpdateOURecord(row, false, true, null, null, domainId, isBackupConfigured, excludeChildOU, domainRootGuid, tempObjectGuids);
                    obj.updateRow(row);
                    batchCount += 1;
                    // The counter is replaced by what batchCommit returns, so batching is tracked
                    // there.
                    batchCount = RMPCommonUtil.batchCommit(batchCount, RMPCommonFlags.UpdateDataObject.value, obj, false);
                }

            }
            // Rows selected here have GUIDs present in syncOUArray, which is what lets the indexOf
            // lookup below find a slot.
            Criteria criteria1 = new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), syncOUArray.toArray(new String[0]), 8, false);
            for (Iterator itr = obj.getRows("RMPOUInfo", criteria1); itr.hasNext(); ) {
                Row row = (Row) itr.next();

                String objectGUID = ((String) row.get("OBJECT_GUID")).toLowerCase();
                // With duplicate GUIDs in the result, indexOf returns the first slot.
                int syncOUListIndex = syncOUArray.indexOf(objectGUID);
                Properties properties = (Properties) oulist.get(syncOUListIndex);

                // Clearing the slot marks the OU as handled so the insert loop below skips it.
                syncOUArray.set(syncOUListIndex, "");
                row = insertOrUpdateOURecord(row, false, false, properties, ouUpdater.policiesContainer, domainId, isBackupConfigured, excludeChildOU, domainRootGuid, tempObjectGuids);
                // A null row means the OU lies under the policies container; it is left unchanged
                // but still counted toward the batch.
                if (row != null) {
                    obj.updateRow(row);
                }
                batchCount += 1;
                batchCount = RMPCommonUtil.batchCommit(batchCount, RMPCommonFlags.UpdateDataObject.value, obj, false);

            }

            for (int i = 0; i < oulist.size(); i++) {

                // Slots still holding a GUID are results no stored row matched, so they become new
                // rows.
                if (!syncOUArray.get(i).isEmpty()) {

                    Row row = new Row("RMPOUInfo");
                    Properties properties = (Properties) oulist.get(i);

                    row = insertOrUpdateOURecord(row, true, false, properties, ouUpdater.policiesContainer, domainId, isBackupConfigured, excludeChildOU, domainRootGuid, tempObjectGuids);

                    if (row != null) {
                        // Set here because insertOrUpdateOURecord does not set DOMAIN_ID.
                        row.set("DOMAIN_ID", domainId);
                        obj.addRow(row);
                    }
                    batchCount += 1;
                    batchCount = RMPCommonUtil.batchCommit(batchCount, RMPCommonFlags.UpdateDataObject.value, obj, false);
                }
            }
            // Flushes whatever the last partial batch left, with the final flag set to true.
            if (batchCount != 0) {
                RMPCommonUtil.batchCommit(batchCount, RMPCommonFlags.UpdateDataObject.value, obj, true);
            }
            // Runs after the final commit so it sees every inserted and updated row.
            OuUpdater.revalidateParentGuids(domainId);
            // tempObjectGuids holds new OUs whose parent had no stored TO_BACKUP when they were
            // built, such as a parent that appears later in the same result.
            if (tempObjectGuids.size() > 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
                selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "PARENT_GUID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "TO_BACKUP"));

                // Ascending canonical name puts a parent before its children, since a parent's
                // canonical name is a prefix of theirs.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), true));
                Criteria tempCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0).and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), tempObjectGuids.toArray(), 8));
                selectQuery.setCriteria(tempCriteria);

                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Boolean parentToBackup;
                    for (java.util.Iterator rows = dataObject.getRows("RMPOUInfo"); rows.hasNext(); ) {
                        Row row = (Row) rows.next();

                        // Each row is persisted right after it changes and getToBackup reads the
                        // database, so a child handled later inherits the value just written for
                        // its parent.
                        parentToBackup = getToBackup(domainId, (String) row.get("PARENT_GUID"));
                        // A parent that still has no stored value makes the OU default to true.
                        row.set("TO_BACKUP", parentToBackup == null ? true : parentToBackup);
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("ADObjectsUtil.GetOUList %s %s", domainName, e));
        }


    }

    /**
     * Returns the stored TO_BACKUP of the OU with this GUID in the domain, or null when no row
     * exists or the query fails; callers treat null as unknown rather than false.
     */
    private static Boolean getToBackup(Long domainId, String objectGuid) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "TO_BACKUP"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0).and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), objectGuid, 0)));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = (Row) dataObject.getFirstRow("RMPOUInfo");
            return (Boolean) row.get("TO_BACKUP");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills an RMPOUInfo row from one directory result and returns it, or null when the OU lies
     * under policiesContainer so callers skip it. When notInSyncResult is true only IS_DELETED is
     * set and ouDetails and policiesContainer may be null; otherwise both must be non-null. New
     * rows also get OBJECT_GUID, TO_BACKUP and defaults, while existing rows get only name, path,
     * parent and deletion fields. tempObjectGuids collects new OUs whose TO_BACKUP could not be
     * taken from a parent.
     */
    public static Row insertOrUpdateOURecord(Row row, Boolean isnewOU, Boolean notInSyncResult, Properties ouDetails, String policiesContainer, long domainId, boolean isBackupConfigured, boolean excludeChildOU, String domainRootGuid, ArrayList<String> tempObjectGuids) {
        if (notInSyncResult) {
            row.set("IS_DELETED", true);
            return row;
        }

        String name = BackupUtil.getString(ouDetails, "name");
        String distinguishedName = BackupUtil.getString(ouDetails, "distinguishedName");


        String canonicalName = LdapUtil.getCanonicalName(distinguishedName);
        Integer OUDeleted = BackupUtil.getInteger(ouDetails, "isDeleted");
        UUID parentGUID = new UUID(0L, 0L);
        boolean isOUDeleted;


        // An OU counts as deleted only if isDeleted is 1 and LdapUtil.isDeletedObjectContainer
        // rejects its canonical name; a deleted OU keeps the UUID built from two zero longs as its
        // parent.
        if ((OUDeleted != null && OUDeleted == 1) && !LdapUtil.isDeletedObjectContainer(canonicalName)) {
            isOUDeleted = true;
        } else {
            isOUDeleted = false;


            parentGUID = BackupUtil.getGuid(ouDetails, "parentguid");

            // A missing parentguid falls back to the same UUID built from two zero longs, so
            // PARENT_GUID is never written as null.
            if (parentGUID == null) {
                parentGUID = new UUID(0L, 0L);
            }
        }
        // The prefix test ignores case on both sides.
        if (canonicalName.toLowerCase().startsWith(policiesContainer.toLowerCase())) {
            return null;
        }

        if (isnewOU) {

            String objectGuid = BackupUtil.getGuid(ouDetails, "objectGUID").toString().toLowerCase();
            row.set("OBJECT_GUID", objectGuid);

            // Without backup configured every new OU is selected.
            if (!isBackupConfigured) {
                row.set("TO_BACKUP", true);
            } else {
                if (excludeChildOU) {
                    // With child exclusion only direct children of the domain root are selected;
                    // the match ignores case, and a null domainRootGuid makes it false, so no new
                    // OU is selected then.
                    if (parentGUID.toString().equalsIgnoreCase(domainRootGuid)) {
                        row.set("TO_BACKUP", true);
                    } else {
                        row.set("TO_BACKUP", false);
                    }
                } else {
                    // Otherwise the OU inherits its parent's stored value; when the parent has
                    // none, it is stored false for now and queued so getOUList can resolve it
                    // after the sync.
                    Boolean parentToBackup = getToBackup(domainId, parentGUID.toString());
                    if (parentToBackup != null) {
                        row.set("TO_BACKUP", (boolean) parentToBackup);
                    } else {
                        row.set("TO_BACKUP", false);
                        tempObjectGuids.add(objectGuid);
                    }
                }
            }



            row.set("HAS_HISTORY", true);
            row.set("HAS_CHILDREN", false);
            // Storing the ordinal ties the saved value to the declaration order of
            // OuSelectionType.
            row.set("SELECTION_TYPE", (OuSelectionType.Child).ordinal());
        }

        row.set("PARENT_GUID", parentGUID.toString());
        row.set("CANONICAL_NAME", canonicalName);
        row.set("DISTINGUISHED_NAME", distinguishedName);
        row.set("OBJECT_NAME", name);
        row.set("IS_DELETED", isOUDeleted);
        return row;
    }

    /**
     * Looks up the domain by name and asks the native handler to keep or stop keeping the
     * Unicode-Pwd attribute when objects are deleted, returning its answer; a lookup or native
     * failure is logged and gives false.
     */
    public static boolean preservePassword(String domainName, boolean isPreserve) {
        try {

            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);

            return ADSNativeHandler.preservePropertyOnDelete(properties, domainName, "Unicode-Pwd", isPreserve);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("ADObjectsUtil.preservePassword %s %s", domainName, e));
        }
        return false;
    }

    /**
     * Asks the native handler to replicate the domain through the first entry of
     * DOMAIN_CONTROLLER_LIST; an empty or absent list throws and is only logged.
     */
    public static void forceReplicate(Properties properties) {
        try {
            LogWriter.backup.info(String.format("ADObjectsUtil.forceReplicate started for the domain %s", properties.getProperty("DOMAIN_NAME")));
            ArrayList<String> dcList = (ArrayList<String>) properties.get("DOMAIN_CONTROLLER_LIST");
            ADSNativeHandler.forceReplicate(properties, properties.getProperty("DOMAIN_NAME"), dcList.get(0));
        } catch (Exception e) {
            LogWriter.backup.severe(String.format("ADObjectsUtil.forceReplicate %s", e));
        }
    }

    /**
     * Counts ADSADSyncObjects rows for the domain with a COUNT(*) aliased COUNT_VALUE, run through
     * RelationalAPI on its own connection. It returns 0 when no row comes back or anything fails,
     * and the finally block closes the data set and connection in every case.
     */
    public static int getAdsyncObjectsCount(Long domainId) {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria domainIdCriteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);
            Column countColumn = Column.getColumn(null, "*").count();
            countColumn.setColumnName("COUNT_VALUE");
            countColumn.setColumnAlias("COUNT_VALUE");
            countColumn.setColumnIndex(0);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(countColumn);
            query.setCriteria(domainIdCriteria);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            if (dataSet != null && dataSet.next()) {
                count = (Integer) dataSet.getValue("COUNT_VALUE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("ADObjectsUtil.getAdsyncObjectsCount %s", e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Stores in RMPBackupSettings.SELECTED_OU_COUNT how many live OUs of the domain have TO_BACKUP
     * set, or -1 when that equals the total. Both counts take distinct OBJECT_GUID values, skip
     * deleted rows and keep only canonical names tied to the domain name. Both queries share one
     * connection, closed in finally together with the two data sets.
     */
    public static void updateSelectedOUCount(long domainId) {
        DataSet dataSet = null,
                dataSet1 = null;
        Connection connection = null;
        try {
            String domainName = "";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), (Object) domainId, 0));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                domainName = (String) dataObject.getFirstRow("ADSDomainConfiguration").get("DOMAIN_NAME");
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
            Persistence per = CommonUtil.getPersistence();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
            updateQuery.setCriteria(criteria);
            int selectedOuCount = 0,
                    totalOUCount = 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID").distinct().count());

            Criteria toBackupCriteria = new Criteria(Column.getColumn("RMPOUInfo", "TO_BACKUP"), true, 0);
            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, 0);
            Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            // Keeps the domain's own canonical name and names compared against the domain name
            // followed by a slash, the form the canonical names of its OUs take.
            Criteria canonicalNameCriteria = new Criteria(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), domainName, 0, false)
                    .or(new Criteria(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), domainName + "/", 10, false));
            query.setCriteria(toBackupCriteria.and(domainIdCriteria).and(isDeletedCriteria).and(canonicalNameCriteria));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            // The count query yields one row; the loop keeps the last value read.
            while (dataSet.next()) {
                selectedOuCount = dataSet.getAsLong(1).intValue();
            }
            // The same query object is reused with the TO_BACKUP condition dropped to get the
            // total.
            query.setCriteria(domainIdCriteria.and(isDeletedCriteria).and(canonicalNameCriteria));
            dataSet1 = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet1.next()) {
                totalOUCount = dataSet1.getAsLong(1).intValue();
            }
            // -1 marks that every OU is selected
            if (totalOUCount == selectedOuCount) {
                // Example: 5 selected of 5 gives -1, 3 of 5 stays 3, and 0 of 0 also gives -1.
                selectedOuCount = -1;
            }

            updateQuery.setUpdateColumn("SELECTED_OU_COUNT", selectedOuCount);
            per.update(updateQuery);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("ADObjectsUtil.updateSelectedOUCount %s", e));
        } finally {
            DBUtil.closeDataSet(dataSet);
            DBUtil.closeDataSet(dataSet1);
            DBUtil.closeConnection(connection);
        }
    }

    /**
     * Reads EXCLUDE_CHILD from the domain's RMPBackupSettings row; no row or any failure yields
     * false.
     */
    public static boolean getExcludeChild(long domainID) {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            selectQuery.addSelectColumn(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPBackupSettings", "EXCLUDE_CHILD"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainID, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return false;
            }

            Row row = (Row) dataObject.getFirstRow("RMPBackupSettings");
            return (Boolean) row.get("EXCLUDE_CHILD");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns the OBJECT_GUID of the domain's RMPOUInfo row whose PARENT_GUID equals
     * BackupUtil.emptyGuid, which getOUList uses as domainRootGuid; null when none is stored or
     * the query fails, and with several such rows the first one returned wins.
     */
    public static String getDomainRootGuid(long domainID) {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainID, 0).and(new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), BackupUtil.emptyGuid.toString(), 0)));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }

            Row row = (Row) dataObject.getFirstRow("RMPOUInfo");
            return (String) row.get("OBJECT_GUID");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
