/*
 * Manages this module's per-domain records on top of the inherited domain handler. Adding a domain
 * does several things in order: it writes the inherited domain row, adds a matching
 * RMPDomainConfiguration row under the same DOMAIN_ID, creates a sync store and operation flags,
 * starts a background thread for the initial OU list and object counts, and inserts default backup
 * settings. The static helpers read and update domain, DC, forest DNS zone, auto DC switching,
 * time zone offset and default-domain data through the persistence layer. Most of them log errors
 * and return null, empty or partial results instead of throwing. When
 * GeneralUtil.isRMPIntegratedToADMP() is true, several paths change: no background sync thread, no
 * BMR DC details, ADMIN_STATUS is written back, and listings are filtered to the domains delegated
 * to a session login.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dashboard.GetDomainDetails;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides only addDetails, so adding a domain also builds this module's records; every other
 * member is static and needs no instance.
 */
public class RMPDomainHandler extends ADSDomainHandler {

    @Override
    public void addDetails(final Properties prop) throws Exception {
        try {
            // Outside integrated mode, DOMAIN_NAME is replaced by the lowercased DNS name, e.g.
            // "Corp.Local" becomes "corp.local". A missing DOMAIN_DNS_NAME throws here, and the
            // exception is logged and rethrown.
            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                prop.setProperty("DOMAIN_NAME", prop.getProperty("DOMAIN_DNS_NAME").toLowerCase());
            } else {
                // The flag is stored as the string "true". addDomainDetailstoRMP copies it into
                // the new row only when this property is present.
                prop.setProperty("IS_AUTO_DC_SWITCHING", "true");
            }
            // Inherited call that writes the ADSDomainConfiguration row. addDomainDetailstoRMP
            // reads it back by DOMAIN_NAME right after, so this call must come first.
            addDomainDetails(prop);

            final Long domainId = addDomainDetailstoRMP(prop);

            // Each domain gets its own store, offset from the store type's base id by its domain
            // id; with domain id 5 the id is RecentOperationInfo.id + 5. intValue() keeps only the
            // low 32 bits of the long id.
            Integer storeId = DataStoreType.RecentOperationInfo.id + domainId.intValue();
            ClientSyncManager.createStore(storeId, DataStoreType.RecentOperationInfo.defaultSize);

            // Both flags are registered here before the thread below marks them
            // OperationCompleted. In integrated mode no thread starts, so they stay in whatever
            // state this call gives them.
            RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value);
            RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value);
            // Reread from the stored rows, so it holds the configured values plus DOMAIN_ID,
            // IS_BACKUP_CONFIGURED and TIME_ZONE_OFFSET. It is null when the lookup fails, which
            // breaks the steps that use it.
            Properties domainDetails = getDomainDetailsById(domainId);
            if (DomainSettings.isDomainDiscovered()) {
                // The first element of the domain info array serves as the record key in the
                // DomainInfo store.
                JSONArray data = getDiffDomainInfo(domainDetails);
                ClientSyncManager.update("0", DataStoreType.DomainInfo.id, data.getLong(0), data);
            }

            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                final Properties domainDetailsAsConst = domainDetails;
                // The thread reads the DNS partitions, lists OUs and then counts objects, marking
                // each flag only after its own step. addDetails does not wait for it, so backup
                // settings and BMR details are added while it runs.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Properties dnsDetails = getDNSDetails(domainId);
                        getInitialOUList(domainId, domainDetailsAsConst, dnsDetails);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
                        ADObjectsUtil.setObjectsCount(domainDetailsAsConst, dnsDetails, domainId);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationCompleted.value);
                    }
                };
                thread.start();
            }

            // Throws on failure, and the catch below logs and rethrows it, so addDetails reports
            // the failure even though the domain rows are already written.
            addDefaultBackupSettings(domainId);
            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                BMRDatabase.addDCDetailstoBMR(domainDetails,domainId);
            }
        } catch (Exception ex) {
            // Any failure is logged and then passed on, so the caller is told about a partly
            // completed add.
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Replaces the passed properties with details fetched by the native implementation, persists
     * them through the inherited updateDomainDetails, then fills the forest DNS zone if needed.
     * The returned status reflects only the persist step, because forest zone errors are logged
     * inside and never surface here.
     */
    public static boolean updateDomain(Properties domainDetails) throws Exception {
        boolean status = true;
        RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
        domainDetails = domainImpl.getDomainDetails(domainDetails);
        status = ADSDomainHandler.updateDomainDetails(domainDetails);
        checkAndUpdateForestDnsZone(domainDetails);
        return status;
    }
    
    /**
     * Fills the forest DNS zone only while the domain's stored IS_BACKUP_CONFIGURED is "false". If
     * the domain is not found, the null details throw, and the catch logs it so nothing is
     * updated.
     */
    public static void checkAndUpdateForestDnsZone(Properties domainDetails){
        try {
            String domainName = (String) domainDetails.get("DOMAIN_NAME");
            Properties configuredDetails = getDomainDetailsByName(domainName);
            if(configuredDetails.getProperty("IS_BACKUP_CONFIGURED").equals("false")){
                updateForestDnsZone(domainDetails);
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Finds the domain row by DOMAIN_NAME. It fills the forest's FOREST_DNS_ZONES only when that
     * column is still empty, then sets BASE_DN on the domain's dnsZone and dnsNode sync objects
     * whose BASE_DN is empty. Both writes take the value from the FOREST_DNS_ZONES property of
     * domainDetails. Nothing is written when the domain row is missing, and errors are only
     * logged.
     */
    public static void updateForestDnsZone(Properties domainDetails) {
        try {
            String domainName = (String) domainDetails.get("DOMAIN_NAME");
                SelectQueryImpl domainQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
                domainQuery.addSelectColumn(Column.getColumn(null, "*"));

                Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                domainQuery.setCriteria(domainCriteria);

                DataObject domainObject = CommonUtil.getPersistence().get(domainQuery);
                if (!domainObject.isEmpty()) {
                    Row domain = domainObject.getFirstRow("ADSDomainConfiguration");
                    Long forestId = (Long) domain.get("FOREST_ID");
                    Long domainId = (Long) domain.get("DOMAIN_ID");

                    //Forest of this domain, only if its DNS zones are not set yet
                    SelectQueryImpl forestQuery = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
                    forestQuery.addSelectColumn(Column.getColumn(null, "*"));

                    Criteria forestCriteria = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
                    forestCriteria = forestCriteria.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"), "", QueryConstants.EQUAL));
                    forestQuery.setCriteria(forestCriteria);

                    DataObject forestObject = CommonUtil.getPersistence().get(forestQuery);
                    // An empty result means the forest already has zones set, or has no row; in
                    // both cases it is left unchanged.
                    if (!forestObject.isEmpty()) {

                        Row forest = forestObject.getFirstRow("ADSForestConfiguration");
                        forest.set("FOREST_DNS_ZONES", (String) domainDetails.get("FOREST_DNS_ZONES"));
                        forestObject.updateRow(forest);
                        CommonUtil.getPersistence().update(forestObject);
                    }

                    // Only sync objects of these two DNS object types take the forest zone as
                    // their base.
                    ArrayList<String> dnsNames = new ArrayList<>();
                    dnsNames.add("dnsZone");
                    dnsNames.add("dnsNode");

                    SelectQueryImpl syncQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
                    syncQuery.addSelectColumn(Column.getColumn(null, "*"));

                    Criteria syncCriteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                    syncCriteria = syncCriteria.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                    syncCriteria = syncCriteria.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), dnsNames.toArray(), QueryConstants.IN));
                    // Rows that already have a BASE_DN are left as they are, so running this again
                    // does not overwrite a set base.
                    syncCriteria = syncCriteria.and(new Criteria(Column.getColumn("ADSADSyncObjects", "BASE_DN"), "", QueryConstants.EQUAL));
                    syncQuery.setCriteria(syncCriteria);

                    DataObject syncObject = CommonUtil.getPersistence().get(syncQuery);
                    Iterator iterator = syncObject.getRows("ADSADSyncObjects");
                    while (iterator.hasNext()) {
                        Row syncRow = (Row) iterator.next();
                        syncRow.set("BASE_DN", (String) domainDetails.get("FOREST_DNS_ZONES"));
                        syncObject.updateRow(syncRow);
                    }
                    // The update is issued even when no sync rows matched; in that case the data
                    // object carries no changes.
                    CommonUtil.getPersistence().update(syncObject);
                }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Lists OUs under the default naming context and the domain DNS zones. The forest DNS zones
     * are added only when their DN ends with this domain's naming context:
     * "DC=ForestDnsZones,DC=corp,DC=local" qualifies for context "DC=corp,DC=local", but a child
     * context "DC=child,DC=corp,DC=local" does not. The endsWith test is case-sensitive. A failure
     * in any step skips the rest, including the selected OU count update, and is only logged.
     */
    public static void getInitialOUList(Long domainId, Properties domainDetails, Properties dnsDetails) {
        try {
            ADObjectsUtil.getOUList(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainId);
            ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("DOMAIN_DNS_ZONES"), domainId);
            if (dnsDetails.containsKey("FOREST_DNS_ZONES") && dnsDetails.getProperty("FOREST_DNS_ZONES").endsWith(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("FOREST_DNS_ZONES"), domainId);
            }
            ADObjectsUtil.updateSelectedOUCount(domainId);
        } catch (Exception ex) {
            LogWriter.dashboard.log(Level.SEVERE, "getouList for DNS Partitions failed due to {0}", ex);
        }
    }

    /**
     * Inserts the RMPDomainConfiguration row under the DOMAIN_ID that the ADS row already holds,
     * looked up by the DOMAIN_NAME property. The ADS row must exist before this is called.
     * Failures are thrown, not logged.
     */
    public static long addDomainDetailstoRMP(Properties prop) throws Exception {
        DataObject rmpObject = CommonUtil.getPersistence().constructDataObject();

        SelectQueryImpl adsQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        // Only DOMAIN_ID is selected, which is all this method reads from the ADS row.
        adsQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));

        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), prop.get("DOMAIN_NAME"), QueryConstants.EQUAL);
        adsQuery.setCriteria(criteria);

        DataObject adsObject = CommonUtil.getPersistence().get(adsQuery);
        Row domainRow = adsObject.getFirstRow("ADSDomainConfiguration");
        
        Row row = new Row("RMPDomainConfiguration");
        row.set("DOMAIN_ID", (Long) domainRow.get("DOMAIN_ID"));
        row.set("DOMAIN_NAME", prop.get("DOMAIN_NAME"));
        if (prop.getProperty("IS_AUTO_DC_SWITCHING") != null) {
            row.set("IS_AUTO_DC_SWITCHING", prop.get("IS_AUTO_DC_SWITCHING"));
        }

        // ADMIN_STATUS is changed on the in-memory ADS row in both modes, but it is written to
        // storage only in integrated mode below.
        domainRow.set("ADMIN_STATUS", 0);

        rmpObject.addRow(row);
        if (!rmpObject.isEmpty()) {
            CommonUtil.getPersistence().add(rmpObject);
        }
        
        if (GeneralUtil.isRMPIntegratedToADMP()) {
            adsObject.updateRow(domainRow);
            CommonUtil.getPersistence().update(adsObject);
        }
        
        // Returns the same id that was stored in the new row, so both configuration tables share
        // the key.
        return (Long) domainRow.get("DOMAIN_ID");
    }

    public static JSONArray getDiffDomainInfo(Properties domainDetails) {
        return DomainSettings.getDomainDetailsFromProperties(domainDetails);
    }

    /**
     * Merges the configured values for the domain with three columns of its RMPDomainConfiguration
     * row. A null TIME_ZONE_OFFSET becomes an empty string. The method returns null when no row
     * matches or any step fails, e.g. a null IS_BACKUP_CONFIGURED throws on toString and is
     * logged. It reads through non-cached persistence, unlike getDomainDetailsByName.
     */
    public static Properties getDomainDetailsById(Long domainId) {
        Properties domainDetails = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainDetails;
    }
    
    /**
     * Reads the IS_AUTO_DC_SWITCHING column through cached persistence. It returns false when no
     * row matches or the query fails. A null column fails to unbox, is logged, and also gives
     * false.
     */
    public static boolean isAutoSwitchEnabled(Long domainId) {
        boolean isAutoSwitchEnabled = false;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
               isAutoSwitchEnabled = (Boolean) domain.get("IS_AUTO_DC_SWITCHING");
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isAutoSwitchEnabled;
    }
    
    /**
     * Writes the flag with a direct update query by DOMAIN_ID, without reading the row first. If
     * no row matches, nothing changes and no error is raised.
     */
    public static void updateAutoSwitchDC(Long domainId,boolean isAutoSwitchEnabled) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            query.setUpdateColumn("IS_AUTO_DC_SWITCHING", isAutoSwitchEnabled);
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Passes a null login, so no delegation filter is applied even in integrated mode.
     */
    public static JSONArray getDcStatus() {
        return getDcStatus(null);
    }
    
    /**
     * Returns one [domainId, dcName, isActive] array per DC row, sorted by domain id and then
     * priority. A DC counts as active unless MESSAGE is non-null and not "success": null and
     * "success" give true, and any other text gives false. On error, the rows gathered before the
     * failure are still returned.
     */
    public static JSONArray getDcStatus(Long sessionLoginId) {
        JSONArray jsonArr = new JSONArray();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDCConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSDCConfiguration", "DOMAIN_ID", true));
            query.addSortColumn(new SortColumn("ADSDCConfiguration", "PRIORITY_ID", true));
            // Filtering applies only in integrated mode with a login. It takes the domains
            // delegated to that login and maps them to ids, because the DC table is matched on
            // DOMAIN_ID.
            if (GeneralUtil.isRMPIntegratedToADMP() && sessionLoginId != null) {
                ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
                ArrayList domainIds = getDomainIDList(domainList);
                Criteria crit = new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), domainIds.toArray(), QueryConstants.IN);
                query.setCriteria(crit);
            }
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDCConfiguration");
            int count = 0;
            while (iterator.hasNext()) {
                RowHelper domain = new RowHelper((Row) iterator.next());
                Long domainId = domain.getLong("DOMAIN_ID");
                String dcName = domain.getString("DOMAIN_CONTROLLER_NAME");
                String message = domain.getString("MESSAGE");
                boolean isActive = true;
                if(message != null && !message.equals("success")) {
                    isActive = false;
                } else {
                    isActive = true;
                }
                JSONArray data = new JSONArray();
                data.put(0, domainId);
                data.put(1, dcName);
                data.put(2, isActive);
                
                jsonArr.put(count, data);
                count += 1;
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return jsonArr;
        
    }
    
    /**
     * Returns the DC name stored with the sync result for this base DN and object type, from the
     * first matching row. It returns an empty string when no row matches, the column is null, or
     * the query fails.
     */
    public static String getADSyncDc(String baseDn, String objType) {
        String dcName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objType, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("ADSADSyncResults");
                if (row.get("COOKIE_DC_NAME") != null) {
                    dcName = (String) row.get("COOKIE_DC_NAME");
                }
            }
            
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, ex);
        }
        return dcName;
    }
    
    /**
     * Moves the DC that last synced OUs under the default naming context to the front, keeping the
     * other DCs in their stored order. Duplicates are dropped ignoring case: stored [dc1, dc2,
     * dc3] with sync DC "DC2" gives [DC2, dc1, dc3]. Nothing changes when no sync DC is recorded.
     * The new list is saved through updateDomain.
     */
    public static void prioritizeLastSyncDc(Long domainId) {
        try {
            String dcName = "";
            Properties domainSettings = getDomainDetailsById(domainId);
            dcName = getADSyncDc((String) domainSettings.get("DEFAULT_NAMING_CONTEXT"), "organizationalunit");
            if (dcName.length() > 0) {
                List newDcList = new ArrayList();
                newDcList.add(dcName);
                List<String> dcList = ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
                for (int i = 0; i < dcList.size(); i++) {
                    if (!dcList.get(i).equalsIgnoreCase(dcName)) {
                        newDcList.add(dcList.get(i));
                    }
                }
                domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
                updateDomain(domainSettings);
            }
            
        } catch (Exception ex) {
             // When the failure message contains this marker, every DC of the domain is stored
             // with that message, so getDcStatus then reports them all as inactive. Other failures
             // are only logged.
             if(ex.getMessage() != null && ex.getMessage().contains("servers_not_opertional")) {
                updateFailedDcStatus(domainId, ex.getMessage());
            }
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, ex);
           
        }
    }
    
    /**
     * Rebuilds the domain's DC list in stored order, with priorities numbered from 1 and the same
     * MESSAGE on each entry: [dc1, dc2] becomes priority 1 and 2. Unlike prioritizeLastSyncDc, the
     * entries are Properties rather than names, and they are saved through the inherited
     * updateDomainDetails without the native refresh.
     */
    public static void updateFailedDcStatus(Long domainId, String errMsg) {
        try {
            Properties domainSettings = getDomainDetailsById(domainId);
            List newDcList = new ArrayList();
            String domainName = (String)domainSettings.get("DOMAIN_NAME");
            List<String> dcList = ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
            int priorityId = 1;
            for (int i = 0; i < dcList.size(); i++) {
                String domainControllerName = dcList.get(i);
                Properties props = new Properties();
                props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
                props.put("DOMAIN_NAME", domainName);
                props.put("PRIORITY_ID", new Long(priorityId));
                props.put("MESSAGE", errMsg);
                priorityId++;
                newDcList.add(props);
            }
            domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
            updateDomainDetails(domainSettings);
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    
    /**
     * Same result shape as getDomainDetailsById, but matched by DOMAIN_NAME and read through
     * cached persistence. The false flag makes the match ignore case, as in
     * getDomainNameFromFlatName. It returns null when no row matches or any step fails.
     */
    public static Properties getDomainDetailsByName(String domainName) {
        Properties domainDetails = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainDetails;
    }
    
    /**
     * Passes a null login, so every configured domain is listed.
     */
    public static ArrayList<Properties> getRMPDomainDetails() {
        return getRMPDomainDetails(null);
    }

    /**
     * Builds one Properties per configured domain in DOMAIN_ID order, moving the default domain to
     * the front: ids 1, 2, 3 with 2 as default give [2, 1, 3]. If several rows are marked default,
     * the last one read ends up first. In integrated mode, with a delegation filter applied by
     * domain name, the rows are limited to the delegated domains. On error, the list built so far
     * is returned.
     */
    public static ArrayList<Properties> getRMPDomainDetails(Long sessionLoginId) {
        ArrayList<Properties> domainDetails = new ArrayList<Properties>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("RMPDomainConfiguration", "DOMAIN_ID", true));
            if (GeneralUtil.isRMPIntegratedToADMP() && sessionLoginId != null) {
                ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
                Criteria crit = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN);
                query.setCriteria(crit);
            }
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            Iterator domains = obj.getRows("RMPDomainConfiguration");
            while (domains.hasNext()) {
                Row domain = (Row) domains.next();
                Properties prop = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                prop.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                prop.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                prop.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
                if (Boolean.parseBoolean(prop.get("IS_DEFAULT_DOMAIN").toString())) {
                    domainDetails.add(0, prop);
                } else {
                    domainDetails.add(prop);
                }
            }
            // In integrated mode, with a free edition that has one day left or a subscription
            // count of exactly 1, only the first entry is returned, which is the default domain
            // when one is marked.
            if (GeneralUtil.isRMPIntegratedToADMP() && ((LicenseUtil.getSubscriptionType() == EditionType.Free.ordinal() && LicenseUtil.getDaysToExpire() == 1) || (LicenseUtil.licenseSubscriptionCount(Environment.admp_rmp)) == 1)) {
                ArrayList<Properties> defaultDomainDetails = new ArrayList<Properties>();
                defaultDomainDetails.add(domainDetails.get(0));
                return defaultDomainDetails;
            }
            return domainDetails;

        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainDetails;
    }

    /**
     * Inserts one RMPBackupSettings row for the domain. The defaults are: both frequencies 3,
     * empty time and attribute strings, zero masks and counts, not paused, disabled objects
     * tracked, and the repository of node "RMP-NODE1". Outside integrated mode, it also updates
     * the routing allocation template for that repository. Failures are thrown, not logged.
     */
    public static void addDefaultBackupSettings(Long domainId) throws Exception {
        DataObject object = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("RMPBackupSettings");

        row.set("DOMAIN_ID", domainId);
        row.set("BACKUP_FREQUENCY", 3);
        row.set("FULL_BACKUP_FREQUENCY", 3);
        row.set("SELECTED_OU_COUNT", 0);
        row.set("ATTRIBUTES", "");
        row.set("OBJECT_TYPES", 0);
        row.set("TIMES", "");
        row.set("WEEKLY_MASK", 0);
        row.set("FULL_TIMES", "");
        row.set("FULL_MASK", 0);
        row.set("IS_PAUSED", false);
        row.set("REPLICATE", false);
        row.set("TRACK_DISABLED", true);
        row.set("EXCLUDE_CHILD", false);
        row.set("CHANGE_IN_OU_SELECTION",false);
        // The repository is looked up here and again for the template with the same arguments, so
        // both see the same repository as long as the lookup result does not change between calls.
        row.set("REPOSITORY_ID", ESClusterDetails.getESRepositories("RMP-NODE1", false).getLong("REPOSITORY_ID"));
        if (!GeneralUtil.isRMPIntegratedToADMP()) {
            ConfigureBackupSettings.updateRoutingAllocationTemplate(domainId, ESClusterDetails.getESRepositories("RMP-NODE1", false).getLong("REPOSITORY_ID"));
        }
        object.addRow(row);
        if (!object.isEmpty()) {
            CommonUtil.getPersistence().add(object);
        }

    }
    
    /**
     * Reads the offset from the DC through WindowsUtil when IS_AUTHENTICATION_REQUIRED is "true",
     * and otherwise from the native time zone call. It stores the result as text in
     * TIME_ZONE_OFFSET. If the domain is not found, the null details throw and nothing is written.
     */
    public static void setDCTimeZoneOffset(Long domainId) {
        try {
            Properties domainDetails = getDomainDetailsById(domainId);
            String currentTimeZone = null;
            if (domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true")) {
                currentTimeZone = WindowsUtil.getDCTimeZoneOffset(domainDetails);

            } else {
                // Concatenating with "" stores the native value in its string form.
                currentTimeZone = ADSNativeHandler.getTimezone() + "";
            }
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            query.setUpdateColumn("TIME_ZONE_OFFSET", currentTimeZone);
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns the stored offset text through cached persistence. It returns an empty string when
     * no row matches, when the column is null (caught just below), or when the query fails.
     */
    public static String getDCTimeZoneOffset(Long domainId) {
        String result = "";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                try {
                    result = domain.get("TIME_ZONE_OFFSET").toString();
                } catch (NullPointerException ex) {
                    //Do Nothing
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }
    
    /**
     * Maps a flat domain name to its DOMAIN_NAME. It returns an empty string when nothing matches
     * or the query fails.
     */
    public static String getDomainNameFromFlatName(String flatName) {
        String domainName = "";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName, QueryConstants.EQUAL, false);
            // The name is matched ignoring case; the first matching row wins.
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                domainName = domain.get("DOMAIN_NAME").toString();
            }
        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainName;
    }
    
    /**
     * Always sets DOMAIN_DNS_ZONES unless lookup fails, but sets FOREST_DNS_ZONES only when the
     * forest record holds a non-empty value. getInitialOUList relies on this to decide whether to
     * read the forest partition. On error, the properties put so far are returned, possibly none.
     */
    public static Properties getDNSDetails(long domainId) {
        Properties dnsDetails = new Properties();
        try {
            JSONObject adsDomainDetails = getDomainDetailsFromID(domainId);
            Long forestId = adsDomainDetails.getLong("FOREST_ID");
            JSONObject adsForestDetails = getForestDetailsFromID(forestId.toString());
            String domainDnsZonesContext = adsDomainDetails.get("DOMAIN_DNS_ZONES").toString();
            // When the stored context holds no "dc=" component, the zone is rebuilt from the
            // default naming context, e.g. "DC=DomainDnsZones,DC=corp,DC=local".
            if (!domainDnsZonesContext.toLowerCase().contains("dc=")) {
                domainDnsZonesContext = "DC=DomainDnsZones," + adsDomainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
            }
            dnsDetails.put("DOMAIN_DNS_ZONES", domainDnsZonesContext);
            if (adsForestDetails.has("FOREST_DNS_ZONES")) {
                String forestNamingContext = adsForestDetails.get("FOREST_DNS_ZONES").toString();
                if (!forestNamingContext.isEmpty()) {
                    dnsDetails.put("FOREST_DNS_ZONES", forestNamingContext);
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return dnsDetails;
    }
    
    /**
     * Matches the name against the DNS name, the flat name or the domain name, ignoring case.
     * These three alternatives are grouped before the MESSAGE condition is ANDed on. It joins the
     * DC rows by DOMAIN_ID and returns their names in ascending PRIORITY_ID order. It returns an
     * empty list when nothing matches or the query fails.
     */
    public static List<String> getDCList(String domainName) {        
        List<String> dcList = new ArrayList<String>();
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSDCConfiguration", "MESSAGE"), "server_not_opertional", 13, false));
       
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            Column domainCols = Column.getColumn("ADSDomainConfiguration", "*");
            Column dcCols = Column.getColumn("ADSDCConfiguration", "*");
            ArrayList colList = new ArrayList();
            colList.add(domainCols);
            colList.add(dcCols);
            query.addSelectColumns(colList);
       
            query.setCriteria(criteria);
            query.addJoin(new Join(tableName, tableDCName, new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true);
            query.addSortColumn(sortCol);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows(tableDCName);
            Row row;
            
            while(iterator.hasNext()) {
                row = (Row)iterator.next();
                dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
            }
        } catch(Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return dcList;
    }
    
    /**
     * Lists every domain name through non-cached persistence, so it sees writes that the cached
     * read in getDomainNames may not yet reflect.
     */
    public static List<String> getDomains() {
        List<String> domainList = new ArrayList<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDomainConfiguration");
            while(iterator.hasNext()) {
                Row domain = (Row)iterator.next();
                domainList.add((String)domain.get("DOMAIN_NAME"));
            }

        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainList;
    }
    
    /**
     * Same list as getDomains, but read through cached persistence.
     */
    public static List<String> getDomainNames() {
        List<String> domainList = new ArrayList<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
              DataObject obj = CommonUtil.getCachedPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDomainConfiguration");
            while(iterator.hasNext()) {
                Row domain = (Row)iterator.next();
                domainList.add((String)domain.get("DOMAIN_NAME"));
            }

        } catch (Exception ex) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return domainList;
    }
    
    
    /**
     * Marks the named domain's row with the string "true", then clears every other row still
     * marked "true". The flags are passed to both writes. It returns false when the first step
     * throws. Errors while clearing the other rows are printed inside
     * updateOtherDomainDefaultStatus and leave the result true.
     */
    public static boolean setDefaultDomain(String domainName, boolean... flags) throws Exception {
        try {
            String tableName = "ADSDomainConfiguration";
            Column col = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            Row row = dataObj.getRow(tableName);
            row.set("IS_DEFAULT_DOMAIN", "true");
            dataObj.updateRow(row);
            CommonUtil.getPersistence(flags).update(dataObj);
            updateOtherDomainDefaultStatus(domainName, "false", flags);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the given status to each row from getDefaultDomainDO, that is, every other domain
     * currently marked "true". Passing "false" leaves the named domain as the only default. Errors
     * are printed, not thrown.
     */
    public static void updateOtherDomainDefaultStatus(String domainName, String status, boolean... flags) {
        try {
            DataObject dataObj = getDefaultDomainDO(domainName);
            Iterator iterator = dataObj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_DEFAULT_DOMAIN", status);
                dataObj.updateRow(row);
            }
            CommonUtil.getPersistence(flags).update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Selects the rows marked "true" whose name differs from the given one: with A and B marked
     * true and C false, passing A returns only B's row. It returns null when the query fails.
     */
    public static DataObject getDefaultDomainDO(String domainName) {
        DataObject dataObj = null;
        try {
            String tableName = "ADSDomainConfiguration";
            Table table = Table.getTable(tableName);
            Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");

            Criteria criteria = new Criteria(col1, "true", QueryConstants.EQUAL);
            Column domainCol = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria domainCriteria = new Criteria(domainCol, domainName, QueryConstants.NOT_EQUAL);
            Criteria res = criteria.and(domainCriteria);

            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(res);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
}
