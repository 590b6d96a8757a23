/*
 * Handles backup-settings requests for Active Directory domains: the servlet entry point decodes a
 * JSON payload from the request body and, based on the path, saves a backup schedule, refreshes a
 * domain's OU list or changes OU selections. Saving a schedule writes the schedule columns,
 * rebuilds the domain's sync object and attribute configuration inside a transaction, and updates
 * both the backup and full-backup schedulers. On a domain's first configuration it also marks the
 * domain configured and cross-registers group sync entries with other configured domains in the
 * same forest. A repository change goes to updateRepository, which marks both nodes busy and moves
 * the domain's indices on a background thread, writing the new repository id only after routing
 * succeeds. Static helpers for default schedules, free-edition downgrades and clearing the OU
 * change flag use the same tables and schedulers.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.backup.BackupSetter;
import com.calvodex.rmp.ad.backup.BackupTracker;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.TransactionManager;

import org.json.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most responses carry a numeric status under key d. The values produced here are -1 and -4 for
 * subscription failures, -2 and -3 for missing essential object types, 0 for a skipped save in
 * integrated mode, and -5, -6 or 2 passed through from updateRepository.
 */
public class ConfigureBackupSettings extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Common entry for GET and POST. It checks the subscription, decodes the payload, adds session
     * and client details to it, and then dispatches on the path info. Any exception is logged and,
     * if nothing has been committed yet, turned into a 500.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            LogWriter.general.info("Configure backup settings called");
            response.setContentType("application/json;charset=utf-8");
            // The subscription gate runs before the body is read. A paid edition without the
            // functionality gets -4 and the Free edition gets -1, so the client can tell an
            // upgrade case from a licence case.
            if (!SubscriptionModel.checkSubscription(FunctionalityModel.EditBackupSettings)) {
                JSONObject retval = new JSONObject();
                if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()) {
                    retval.put("d", -4);
                } else {
                    retval.put("d", -1);
                }
                response.getWriter().print(retval.toString());
                return;
            }

            // Lines are joined with no separator, so line breaks in the body disappear before
            // parsing.
            StringBuffer jbuffer = new StringBuffer();
            String line = null;
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null)
                jbuffer.append(line);

            // org.json's HTTP.toJSONObject treats the text as an HTTP header block, so its first
            // whitespace-separated token ends up under the key Method; that token carries the
            // URL-encoded payload.
            JSONObject reqObject = HTTP.toJSONObject(jbuffer.toString());
            // After URL-decoding, the first four characters of the token are dropped and the rest
            // must parse as a JSON object; otherwise a JSONException reaches the catch block
            // below.
            JSONObject temp = new JSONObject(URLDecoder.decode(reqObject.getString("Method"), "UTF-8").substring(4));

            HttpSession session = req.getSession();
            // If the session has no LOGIN_ID, the put with a null value leaves sessionLoginId
            // absent from the payload rather than storing null.
            Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
            temp.put("sessionLoginId", sessionLoginId);
            temp.put("clientId", req.getRemoteHost());
            // A request with no path info makes equals throw a NullPointerException, which ends in
            // a 500. A path that matches none of the three branches writes no body at all.
            if (req.getPathInfo().equals("/saveSchedule")) {
                // In integrated mode the client can ask to skip the save; it then gets d = 0 and
                // nothing is written.
                if(GeneralUtil.isRMPIntegratedToADMP()) {
                    boolean skip = checkToSkip(temp);
                    if(skip) {
                        JSONObject retval = new JSONObject();
                        retval.put("d", 0);
                        response.getWriter().print(retval);
                        return;
                    }
                }                
                saveSchedule(temp, response);
                return;
            } else if (req.getPathInfo().equals("/requestRefresh")) {
                requestRefresh(temp, response);
                return;
            } else if (req.getPathInfo().equals("/updateOUInfo")) {
                // Unlike the other branches, updateOUInfo answers with a success flag instead of a
                // d code.
                updateOUInfo(temp, response);
            }
        } catch (Exception e) {
            LogWriter.general.severe("Error in ConfigureBackupSettings" + e);
            e.printStackTrace();
            // A handler may already have written part of the response, and sendError on a
            // committed response would throw.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Runs when a domain is first configured. For every other backup-configured domain that shares
     * its configuration naming context, which means the same forest, it adds a sync object entry
     * to each domain that targets the other domain's default naming context. Entries go in both
     * directions, and each is added only if it is not already present.
     */
    public static void fillsyncobjects(Long domainId) {
        try {
            String forestRoot = RMPDomainHandler.getDomainDetailsById(domainId).get("CONFIGURATION_NAMING_CONTEXT").toString();
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (Properties props : domainDetails) {
                Long newDomainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
                boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
                // Skips the domain itself; compareTo is used so that two distinct Long objects
                // with equal values are treated as the same domain.
                if (isBackupConfigured && domainId.compareTo(newDomainId) != 0) {
                    String newForestRoot = RMPDomainHandler.getDomainDetailsById(newDomainId).get("CONFIGURATION_NAMING_CONTEXT").toString();
                    // Domains whose configuration naming contexts differ only in letter case still
                    // count as the same forest.
                    if (forestRoot.equalsIgnoreCase(newForestRoot)) {
                        // Ids for both sides are reserved up front, even though either add below
                        // may be skipped because its entry already exists.
                        Long objectID = getNextUniversalGroupObjectGuid(domainId);
                        Long objectIDNew = getNextUniversalGroupObjectGuid(newDomainId);
                        // This attribute set is shared by both directions. The ranged member,
                        // managedBy, manager and moderation links are requested with both range
                        // suffixes, and parentGUID is included as well.
                        HashSet<String> syncAttrRows = new HashSet<String>();
                        syncAttrRows.add("objectGUID");
                        syncAttrRows.add("distinguishedName");
                        syncAttrRows.add("isDeleted");
                        syncAttrRows.add("isRecycled");

                        syncAttrRows.add("member;range=1-1");
                        syncAttrRows.add("member;range=0-0");
                        syncAttrRows.add("managedBy;range=1-1");
                        syncAttrRows.add("managedBy;range=0-0");
                        syncAttrRows.add("manager;range=1-1");
                        syncAttrRows.add("manager;range=0-0");
                        syncAttrRows.add("msExchModeratedByLink;range=1-1");
                        syncAttrRows.add("msExchModeratedByLink;range=0-0");
                        syncAttrRows.add("parentGUID");

                        LogWriter.general.info("---Adding univ group entry :universalRanged_" + newDomainId + "in domainId: " + domainId);
                        // isValidObjectType is true only when no row with this type exists for the
                        // domain, so running this again does not duplicate the universalRanged_
                        // entry.
                        if (isValidObjectType("universalRanged_" + newDomainId, domainId)) {
                            LogWriter.general.info("Added univ group entry :universalRanged_" + newDomainId + "in domainId: " + domainId);
                            // The LDAP filter uses the bitwise-AND matching rule to select group
                            // objects whose groupType has either of two bits set. The search base
                            // is the partner domain's default naming context, not this domain's.
                            ADSyncObjectsConfig.addSyncConfigRow(objectID, domainId, "universalRanged_" + newDomainId, "(&(objectClass=group)(|(groupType:1.2.840.113556.1.4.803:=8)(groupType:1.2.840.113556.1.4.803:=4)))", RMPDomainHandler.getDomainDetailsById(newDomainId).get("DEFAULT_NAMING_CONTEXT").toString(), true, objectID, 2147483648L);
                            ADSyncAttributesConfig.addSyncConfigRows(objectID, syncAttrRows);
                        } else {
                            LogWriter.general.info("already exist univ group entry :universalRanged_" + newDomainId + "in domainId: " + domainId);
                        }

                        LogWriter.general.info("Adding univ group entry :universalRanged_" + domainId + "in domainId: " + newDomainId);
                        // Mirror step: registers this domain's groups as a sync target inside the
                        // partner domain.
                        if (isValidObjectType("universalRanged_" + domainId, newDomainId)) {
                            LogWriter.general.info("Added univ group entry :universalRanged_" + domainId + "in domainId: " + newDomainId);
                            ADSyncObjectsConfig.addSyncConfigRow(objectIDNew, newDomainId, "universalRanged_" + domainId, "(&(objectClass=group)(|(groupType:1.2.840.113556.1.4.803:=8)(groupType:1.2.840.113556.1.4.803:=4)))", RMPDomainHandler.getDomainDetailsById(domainId).get("DEFAULT_NAMING_CONTEXT").toString(), true, objectIDNew, 2147483648L);
                            ADSyncAttributesConfig.addSyncConfigRows(objectIDNew, syncAttrRows);
                        } else {
                            LogWriter.general.info("already exist univ group entry :universalRanged_" + domainId + "in domainId: " + newDomainId);
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Failures are only printed, so pairs handled before the error stay configured and the
            // rest are skipped.
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when the lookup succeeds and finds no ADSADSyncObjects row with this
     * object type for the domain. A lookup error returns false, which callers treat as "already
     * exists" and skip the add.
     */
    public static boolean isValidObjectType(String objectType, Long domainId) {
        boolean flag = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectType, 0, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0));
            DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
            Iterator syncItr = dobj.getRows("ADSADSyncObjects");
            if (!syncItr.hasNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Finds an object id not yet used in ADSADSyncObjects by deriving ids from object type 50
     * upward. The retry call runs before the increment, so the first retry still passes 50 and 51
     * is used only on the third call. Returns null if the lookup throws.
     */
    public static Long getNextUniversalGroupObjectGuid(Long domainId) {
        try {
            Long objectType = 50L;
            Long objectID = ADSyncConfigForBackup.getObjectID(domainId, objectType);
            while (!isValidObjectID(objectID)) {
                objectID = ADSyncConfigForBackup.getObjectID(domainId, objectType);
                objectType++;
            }
            return objectID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when no ADSADSyncObjects row has this OBJECT_ID and the query succeeds; on error
     * it returns false, so getNextUniversalGroupObjectGuid keeps looking.
     */
    public static boolean isValidObjectID(Long objectID) {
        boolean flag = false;
        try {

            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectID, 0);
            DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
            Iterator syncItr = dobj.getRows("ADSADSyncObjects");
            if (!syncItr.hasNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    
    /**
     * Reads the optional isSkip flag. A missing key or a non-boolean value yields false, so the
     * save goes ahead.
     */
    public static boolean checkToSkip(JSONObject temp) {
        boolean isSkip = false;
        try {
            if(temp.has("isSkip")) {
                isSkip = temp.getBoolean("isSkip");
            }
        } catch (Exception e) {
            
        }
        return isSkip;
    }
    
    
    /**
     * POST uses exactly the same dispatch as GET.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Overload for interactive saves; an audit entry is written whenever a response is supplied.
     */
    public static void saveSchedule(JSONObject data, HttpServletResponse response) throws Exception {
        saveSchedule(data, response, false);
    }

    /**
     * Persists one domain's backup settings, in this order: collect the audit text and compare
     * values with the stored settings, reject selections missing OU or User, update both
     * schedulers, rebuild the sync configuration in a transaction, then write the settings row.
     * Counters, first-time configuration, the audit entry and a repository change follow. A null
     * response suppresses both the audit entry and the repository change. Errors are logged and
     * rethrown.
     */
    public static void saveSchedule(JSONObject data, HttpServletResponse response, boolean isQuickBackup) throws Exception {
        try {
            // Round-tripping through toString accepts schedule either as a nested object or as a
            // JSON string.
            JSONObject schedule = new JSONObject(data.get("schedule").toString());
            JSONObject normalParams = new JSONObject();
            String auditStatus = "Modified";

            String backupFreq = schedule.get("backupFrequency").toString();
            JSONObject repoObject = new JSONObject();
            // Only codes 0, 1 and 2 add audit text; any other code is still stored in
            // BACKUP_FREQUENCY without a description.
            switch (Integer.parseInt(backupFreq)) {
                case 0:
                    normalParams.put("Backup Frequency", "Hourly");
                    break;
                case 1:
                    normalParams.put("Backup Frequency", "Daily");
                    break;
                case 2:
                    normalParams.put("Backup Frequency", "Weekly");
                    break;
            }
            String fullbackupFrequency = schedule.get("fullbackupFrequency").toString();
            switch (Integer.parseInt(fullbackupFrequency)) {
                case 0:
                    normalParams.put("Full Backup Frequency", "Weekly");
                    break;
                case 1:
                    normalParams.put("Full Backup Frequency", "Monthly");
                    break;
            }

            String times = (String) schedule.get("times");
            String fullbackuptime = (String) schedule.get("fullbackuptime");
            // objectTypes is a bit mask of selected object types. The selected and deselected
            // values are used further down to adjust backup counts and usage.
            Integer objectTypes = schedule.getInt("objectTypes");
            Integer objectTypesDeselected = schedule.getInt("objectTypesDeselected");
            Integer objectTypesSelected = schedule.getInt("objectTypesSelected");
            Long domainId = schedule.getLong("domainId");
            // The stored settings are read before anything is written, so every old-versus-new
            // comparison below sees the values from before this save.
            BackupSettingsObject oldBackupSetings = BackupSettings.getBackupSettings(domainId);

            Long repositoryId;
            // In integrated mode the repository is pinned to the RMP-NODE1 repository. Otherwise
            // the request may name one, and if it does not, the current repository is kept, so no
            // move is triggered.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                repositoryId = ESClusterDetails.getESRepositories("RMP-NODE1", false).getLong("REPOSITORY_ID");
            } else if (schedule.has("repositoryId")) {
                repositoryId = schedule.getLong("repositoryId");
            } else {
                repositoryId = oldBackupSetings.repositoryId;
            }

            Boolean trackDisabledObjects = null;
            boolean isObjectCountChanged = false;

            // Required key; if it is absent getBoolean throws and nothing is saved. A true value
            // forces a usage recount later on.
            boolean changeInOUSelection = schedule.getBoolean("CHANGE_IN_OU_SELECTION");
            if (changeInOUSelection) {
                isObjectCountChanged = true;
            }
            JSONObject userInfo = new JSONObject();
            int noOfAdmxUploaded = 0;
            // When a custom GPO path is supplied, ADML/ADMX files are read from it. If any are
            // loaded, group-policy sync results are cleared for all domains and fresh GPO and
            // attribute data is returned to the client as userInfo.
            if (data.has("customGpoPath")) {
                String customGpoPath = "";
                customGpoPath = URLDecoder.decode(GeneralUtil.replaceChar(data, "customGpoPath"), "utf-8");
                noOfAdmxUploaded = PolicySettingUtil.readAdmlFile(customGpoPath);
                if (noOfAdmxUploaded > 0) {
                    ADSyncObjectsConfig.deleteSyncResultOfAllDomains(ObjectType.GroupPolicy.id.intValue());
                    userInfo = updatedCustomGpo();
                }
                if (!customGpoPath.equalsIgnoreCase("")) {
                    normalParams.put("Custom GPO Path", customGpoPath);
                }
            }

            if (schedule.has("trackDisabled")) {
                trackDisabledObjects = schedule.getBoolean("trackDisabled");
                normalParams.put("Backup Disabled Objects", (trackDisabledObjects) ? "Enabled" : "Disabled");
            }

            // Changes are only recorded here for the audit; the repository id itself is not part
            // of the update query below and is written by updateRepository's background thread
            // once the move succeeds.
            if (repositoryId.compareTo(oldBackupSetings.repositoryId) != 0) {
                JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
                JSONObject oldRepositoryDetails = esRepositories.getJSONObject(Long.toString(oldBackupSetings.repositoryId));
                JSONObject changeRepositoryDetails = esRepositories.getJSONObject(repositoryId.toString());
                repoObject.put("OLD_REPO_NAME", oldRepositoryDetails.getString("REPOSITORY_NAME"));
                repoObject.put("NEW_REPO_NAME", changeRepositoryDetails.getString("REPOSITORY_NAME"));
                normalParams.put("Repository", oldRepositoryDetails.getString("REPOSITORY_NAME") + " to " + changeRepositoryDetails.getString("REPOSITORY_NAME") + "[" + "Initiated" + "]");
            }

            Integer retention = schedule.getInt("retention");
            // Any non-positive retention is stored as -1. For example, old 12 and new 0 becomes -1
            // and is audited as "12 to Disabled"; old -1 and new 6 is audited as just "6".
            retention = retention > 0 ? retention : -1;
            if (retention.compareTo(oldBackupSetings.retention) != 0) {
                if (oldBackupSetings.retention == -1) {
                    normalParams.put("Retention", "" + retention);
                } else if (retention == -1) {
                    normalParams.put("Retention", oldBackupSetings.retention + " to Disabled");
                } else {
                    normalParams.put("Retention", oldBackupSetings.retention + " to " + retention);
                }
            }

            Properties domainSettings = RMPDomainHandler.getDomainDetailsById(domainId);
            String mask = null;
            String fullbackupMask = null;
            // Both masks are optional; when a mask is absent its column is left out of the update
            // so the stored mask is kept, but the scheduler still receives null.
            if (schedule.has("weeklyMask")) {
                mask = schedule.get("weeklyMask").toString();
            }
            if (schedule.has("fullbackupMask")) {
                fullbackupMask = schedule.get("fullbackupMask").toString();
            }

            boolean enablePaExec = schedule.getBoolean("enablePaExec");
            normalParams.put("PAExec for GPO Backup", (enablePaExec) ? "Enabled" : "Disabled");
            boolean replicate = schedule.getBoolean("forceReplication");
            normalParams.put("Force Replication", (replicate) ? "Enabled" : "Disabled");
            String Attribute = schedule.get("attributes").toString();
            boolean excludeChild = false;
            if (schedule.has("excludeChild")) {
                excludeChild = schedule.getBoolean("excludeChild");
            }
            // This check runs before any write, so a rejected selection leaves settings,
            // schedulers and sync config untouched; the helper has already written the -3 or -2
            // response.
            if (!checkEssentialObjectTypes(objectTypes, response)) {
                LogWriter.general.info("Essential objects not selected");
                return;
            }
            LogWriter.general.info("Updating RMP_BACKUP_SETTINGS");
            // The update query is built here but executed only after the sync-config transaction
            // and the optional TRACK_DISABLED column, so a failure in between leaves
            // RMPBackupSettings unchanged.
            Criteria c = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
            Persistence per = CommonUtil.getPersistence();
            UpdateQuery uq = new UpdateQueryImpl("RMPBackupSettings");
            uq.setCriteria(c);
            uq.setUpdateColumn("BACKUP_FREQUENCY", backupFreq);
            uq.setUpdateColumn("TIMES", times);
            uq.setUpdateColumn("FULL_BACKUP_FREQUENCY", fullbackupFrequency);
            uq.setUpdateColumn("FULL_TIMES", fullbackuptime);
            uq.setUpdateColumn("OBJECT_TYPES", objectTypes);
            if (schedule.has("weeklyMask")) {
                uq.setUpdateColumn("WEEKLY_MASK", mask);
            }
            if (schedule.has("fullbackupMask")) {
                uq.setUpdateColumn("FULL_MASK", fullbackupMask);
            }
            uq.setUpdateColumn("ENABLE_PAEXEC", enablePaExec);
            uq.setUpdateColumn("REPLICATE", replicate);
            uq.setUpdateColumn("ATTRIBUTES", Attribute);
            uq.setUpdateColumn("RETENTION", retention);
            if (schedule.has("excludeChild")) {
                uq.setUpdateColumn("EXCLUDE_CHILD", excludeChild);
            }
            uq.setUpdateColumn("CHANGE_IN_OU_SELECTION", changeInOUSelection);

            LogWriter.general.info("Updating scheduler");
                // Both schedulers are updated before the settings row is persisted. An exception
                // after this point leaves the new schedule active even though the stored settings
                // still hold the old one.
                BackupScheduler backupScheduler = new BackupScheduler(domainId, backupFreq, times, mask, "backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
                backupScheduler.updateSchedule();

                BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, fullbackupFrequency, fullbackuptime, fullbackupMask, "Fullbackup", "com.calvodex.rmp.dashboard.ScheduleFullBackup");
                fullbackupScheduler.updateSchedule();

            // isBackupConfigured still reflects the state before this save, so on a first
            // configuration updateScheduleStat is passed true.
            BackupScheduler.updateScheduleStat(domainId, !BackupSettings.isBackupConfigured(domainId));

            LogWriter.general.info("Updating ADSADSyncObjAttributes");
            // The attributes JSON array of ints is packed into bytes and then into a BitSet of
            // selected attribute indexes, the same layout that getAttrList produces.
            JSONArray attarray = new JSONArray(schedule.get("attributes").toString());
            byte[] attributes = JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray(attarray));
            BitSet selectedAtt = BitSetUtil.fromByteArray(attributes);

            // The delete and the re-add share one transaction, so a failure while adding restores
            // the previous sync configuration instead of leaving the domain with none.
            TransactionManager txn = DataAccess.getTransactionManager();
            try {
                txn.begin();

                ADSyncConfigForBackup.deleteSyncConfigForDomain(domainId, objectTypes);
                ADSyncConfigForBackup.addSyncConfigForDomain(domainId, objectTypes, selectedAtt);

                txn.commit();
            } catch (Exception e) {
                e.printStackTrace();
                LogWriter.general.severe("Error in attributes - save schedule");
                txn.rollback();
                throw e;
            }

            // Only when the request carried trackDisabled: the disabled-object tracking is
            // updated, the previous selection is recorded, and TRACK_DISABLED is added to the
            // pending update.
            if (trackDisabledObjects != null) {
                LogWriter.general.info("Updating disabled objects tracking status");
                BackupSetter.disabledObjectUpdate(domainId, trackDisabledObjects);
                LogWriter.general.info("Updating previous selection");
                BackupSetter.updatePreviousObjectSelection(domainId);
                uq.setUpdateColumn("TRACK_DISABLED", trackDisabledObjects);
                isObjectCountChanged = true;
            }
            
            per.update(uq);
            
            // Runs after the settings row is written, so the OU count is taken with the new
            // settings stored.
            ADObjectsUtil.updateSelectedOUCount(domainId);

            // A non-zero sum means object types were added or removed. For example, selected 2 and
            // deselected 0 adjusts backup settings and forces a usage recount.
            if (objectTypesSelected + objectTypesDeselected != 0) {
                BackupUtil.updateBackupSettings(domainId, objectTypesSelected, objectTypesDeselected);
                isObjectCountChanged = true;
            }
            
            if (isObjectCountChanged) {
                BackupTracker bt = new BackupTracker();
                bt.updateUsageDetails(domainId);
            }

            // First-time setup: the audit status becomes Configured, the domain is flagged,
            // universal group sync entries are added for sibling domains in the same forest, and
            // recovery settings are created.
            if (!BackupSettings.isBackupConfigured(domainId)) {
                auditStatus = "Configured";
                setBackUpConfigured(domainId);
                fillsyncobjects(domainId);
                RecoverySettings.configureRecoverySettings(domainId, domainSettings.getProperty("DOMAIN_NAME"));
            }

            // saveDefaultSchedule passes a null response, so no audit is written, no repository
            // change starts and nothing is printed.
            if (response != null) {
                Long auditId = -1L;
                // Quick backups skip the audit and keep auditId at -1, which later tells
                // updateRepository not to update any audit entry.
                if (!isQuickBackup) {
                    JSONObject auditObject = new JSONObject();
                    auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
                    auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_BACKUP_MODIFIED);
                    auditObject.put("ACTIVITY_OBJECT", domainSettings.getProperty("DOMAIN_NAME"));
                    auditObject.put("STATUS", auditStatus);

                    if (normalParams.length() != 0) {
                        JSONObject auditParams = new JSONObject();
                        auditParams.put("NORMAL", normalParams);
                        auditObject.put("AUDIT_PARAMS", auditParams);
                    }
                    auditId = RMPAuditHandler.fillAuditDetails(auditObject, false);
                }

                // AUDIT_ID is set only on a repository change, which is the only path where
                // updateRepository reads it.
                if (repositoryId.compareTo(oldBackupSetings.repositoryId) != 0) {
                    repoObject.put("AUDIT_ID", auditId);
                }

                // With an unchanged repository this returns errorCode 2 at once; otherwise it
                // checks both nodes and may start the background move.
                JSONObject repositoryUpdate = updateRepository(domainId, oldBackupSetings.repositoryId, repositoryId, false, repoObject);
                JSONObject retval = new JSONObject();
                // If updateRepository caught an internal error its result has no errorCode, getInt
                // throws, and the exception is rethrown to the servlet, which answers with a 500.
                retval.put("d", repositoryUpdate.getInt("errorCode"));
                retval.put("userInfo", userInfo);
                retval.put("noOfAdmxUploaded", noOfAdmxUploaded);
                response.getWriter().print(retval.toString());

            }
            LogWriter.general.info("Save schedule finished");
        } catch (Exception exp) {
            exp.printStackTrace();
            LogWriter.general.severe("Error Save schedule " + exp);
            throw exp;
        }
    }

    /**
     * Applies the defaults as a quick backup with no response, so nothing is audited and the
     * repository is not changed. Any failure, including a rejected object-type mask, is reported
     * only as false.
     */
    public static boolean saveDefaultSchedule(Long domainId) {

        try {
            JSONObject data = getDefaultSettings(domainId);
            saveSchedule(data, null, true);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds a payload in the same shape the client sends. Daily backups and weekly full backups
     * are the base, and integrated mode switches to weekly and monthly with its own masks. The
     * default attribute list comes from getAttrList. Errors are swallowed, which can leave the
     * result without a schedule key, so saveSchedule then fails.
     */
    private static JSONObject getDefaultSettings(Long domainId) {
        JSONObject requestData = new JSONObject();
        try {
            JSONObject schedule = new JSONObject();
            String defaultAttr = ConfigureBackupSettings.getAttrList();
            schedule.put("domainId", domainId);
            schedule.put("backupFrequency", 1);
            schedule.put("fullbackupFrequency", 0);
            schedule.put("attributes", defaultAttr);
            schedule.put("objectTypes", 927);
            schedule.put("times", "[[\"02\",\"00\"]]");
            schedule.put("weeklyMask", 0);
            schedule.put("fullbackuptime", "[[\"12\",\"00\"]]");
            schedule.put("fullbackupMask", 1);
            schedule.put("objectTypesDeselected", 0);
            schedule.put("objectTypesSelected", 0);
            schedule.put("forceReplication", false);
            schedule.put("enablePaExec", true);
            schedule.put("trackDisabled", true);
            schedule.put("excludeChild", false);
            schedule.put("retention", 12);
            schedule.put("CHANGE_IN_OU_SELECTION", false);
            
            // In integrated mode fullbackupMask is the string "01", while the base default is the
            // number 1; both are stored through toString.
            if(GeneralUtil.isRMPIntegratedToADMP()) {
                schedule.put("backupFrequency", 2);
                schedule.put("fullbackupFrequency", 1);
                schedule.put("weeklyMask", 1);
                schedule.put("fullbackupMask", "01");
            }

            requestData.put("schedule", schedule);
        } catch (Exception e) {
        }
        return requestData;
    }

    /**
     * Builds the default attribute selection as a list of byte values. Each non-custom attribute
     * sets bit ATTRIB_MASK_INDEX % 8 in slot ATTRIB_MASK_INDEX / 8. Object types Other, DnsNode
     * and DnsZone are skipped.
     */
    private static String getAttrList() {
        // len is 2559, and the pre-decrement loop below adds exactly 2559 zero slots, covering
        // mask indexes 0 to 20471.
        int len = (int) Math.ceil(2560.0) - 1;
        ArrayList attrList = new ArrayList(len);
        try {
            while (--len >= 0) {
                attrList.add(0);
            }
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            // The join links each RMP attribute to its directory attribute definition so that
            // IS_CUSTOM and OBJECT_TYPE can be filtered on.
            Join join1 = new Join("RMPAttributeDetails", "ADSIAMADAttributes", new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), 0), 2);
            sQuery.addJoin(join1);
            sQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria notCustom = new Criteria(Column.getColumn("ADSIAMADAttributes", "IS_CUSTOM"), Boolean.valueOf(false), 0);
            sQuery.setCriteria(notCustom);
            DataObject dataobj = CommonUtil.getCachedPersistence().get(sQuery);
            if (!dataobj.isEmpty()) {
                for (ObjectType objectType : ObjectType.values()) {
                    if (objectType != ObjectType.Other && objectType != ObjectType.DnsNode && objectType != ObjectType.DnsZone) {
                        Criteria objcrit = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType.id.toString(), 0);
                        Iterator iterator = dataobj.getRows("RMPAttributeDetails", objcrit);
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            // For example, mask index 19 gives slot 2 and bit 3, so slot 2 is ORed
                            // with 8. A mask index past the last slot throws and is caught below,
                            // and the list is returned as filled so far.
                            Integer mask = Integer.parseInt(row.get("ATTRIB_MASK_INDEX").toString());
                            int bitMask = mask % 8;
                            int index = mask / 8;
                            int newvalue = ((Integer) attrList.get(index)) | (1 << bitMask);
                            attrList.set(index, newvalue);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogWriter.general.severe("Error in getAttrList" + e);
            e.printStackTrace();
        }
        // The ArrayList text form, such as "[0, 0, 8, ...]", is valid JSON, which saveSchedule
        // parses back with JSONArray.
        return attrList.toString();
    }

    /**
     * Moves a domain's backup indices from one repository node to another. If the ids are equal it
     * only returns errorCode 2. Otherwise it returns -5 when either node is busy or -6 when either
     * node cannot be reached, updating a known audit entry as failed. If both checks pass it
     * starts a background move and returns 2 straight away. It is synchronized so that two callers
     * cannot both pass the busy check before either registers its operation.
     */
    public static synchronized JSONObject updateRepository(final Long domainId, final Long oldRepositoryId, final Long newRepositoryId, final boolean isInterrupted, JSONObject repoObject) {
        JSONObject response = new JSONObject();
        try {
            if (oldRepositoryId.compareTo(newRepositoryId) != 0) {
                final NodeMapper srcNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(oldRepositoryId);
                final NodeMapper targetNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(newRepositoryId);
                // The source node is busy if it has a backup, restore or repository change running
                // for this domain, or any node operation. The target node is busy while its node
                // manager is in use.
                if (srcNodeMapper.isNodeInUse(NodeMapper.Modules.AD_BACKUP, domainId) || srcNodeMapper.isNodeInUse(NodeMapper.Modules.AD_RESTORE, domainId) || srcNodeMapper.isNodeInUse(NodeMapper.Modules.AD_REPOSITORY_CHANGE, domainId)  || srcNodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS)  || targetNodeMapper.isNodeInUse(NodeMapper.Modules.NODE_MANAGER)) {
                    LogWriter.general.log(Level.INFO, "Already backup or restore operation running in the domain");
                    // An AUDIT_ID of -1 means no audit entry was written, so there is nothing to
                    // mark as failed.
                    if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(-1l) != 0) {
                        RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                    }
                    response.put("errorCode", -5);
                    return response;
                }

                JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
                JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
                JSONObject changeRepositoryDetails = esRepositories.getJSONObject(newRepositoryId.toString());
                JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
                JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);

                // Both repositories must return at least one status entry, and the first entry's
                // STATUS_MSG must be the successful-node key; any other outcome aborts before an
                // operation is registered.
                if (oldRepoStats.length() == 0 || (oldRepoStats.length() > 0 && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) || changeRepoStats.length() == 0 || (changeRepoStats.length() > 0 && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
                    LogWriter.general.log(Level.INFO, "Connecting to repository failed");
                    if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(-1l) != 0) {
                        RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                    }
                    response.put("errorCode", -6);
                    return response;
                }
                // When the old repository is already deleted, the thread does not wait for shards
                // to relocate after routing changes.
                final boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
                final String oldNode = oldRepositoryDetails.getString("NODE_NAME");
                final String changeNode = changeRepositoryDetails.getString("NODE_NAME");
                // Both nodes are registered before the thread starts, so any later call sees them
                // as busy until the thread removes the registrations.
                srcNodeMapper.registerOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                targetNodeMapper.registerOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A migration record is created first so the outcome can be marked as
                            // failed or successful.
                            Long migrationId = ESRepositoryMigration.addRepositoryMigration(NodeMapper.Modules.AD_REPOSITORY_CHANGE.moduleId, domainId, oldRepositoryId, newRepositoryId);
                            JSONObject routingSetting = new JSONObject();
                            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
                            // Routes the domain's indices to the new node and, unless the wait was
                            // disabled above, waits for their shards to arrive there.
                            boolean allocationStatus = updateRoutingAllocationSetting(domainId, routingSetting, waitForShardStatus);
                            // If the application is shutting down, the thread marks the audit
                            // entry as failed and returns at this point.
                            if (ESUtil.isShutdownHookCalled()) {
                                if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(-1l) != 0) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                                }
                                return;
                            }
                            // On failure the routing is pointed back at the old node, except when
                            // called with isInterrupted, in which case the failure is still
                            // recorded.
                            if ((allocationStatus == false) && !isInterrupted) {
                                routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, oldNode);
                                LogWriter.elasticsearch.info("Reverting repository change status : " + updateRoutingAllocationSetting(domainId, routingSetting, waitForShardStatus));
                                if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(-1l) != 0) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                                }
                                ESRepositoryMigration.updateFailedStatus(migrationId);
                            } else {
                                // Only after successful routing is the domain's REPOSITORY_ID
                                // switched, so the stored setting does not point at a node that
                                // lacks the indices.
                                Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
                                Persistence per = CommonUtil.getPersistence();
                                UpdateQuery query = new UpdateQueryImpl("RMPBackupSettings");
                                query.setCriteria(criteria);
                                query.setUpdateColumn("REPOSITORY_ID", newRepositoryId);
                                per.update(query);
                                if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(-1l) != 0) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, true);
                                }
                                ESRepositoryMigration.updateSuccessStatus(migrationId);
                            }
                            // Clearing both registrations lets later backups, restores and
                            // repository changes proceed on these nodes.
                            srcNodeMapper.removeOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                            targetNodeMapper.removeOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            srcNodeMapper.removeOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                            targetNodeMapper.removeOperation(domainId, NodeMapper.Modules.AD_REPOSITORY_CHANGE);
                        }
                    }
                };
                thread.start();
            }
            // Code 2 means the request was accepted, either because nothing needed to move or
            // because the move was started; the move's result is recorded later by the thread.
            response.put("errorCode", 2);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Error updateRepository " + e);
        }
        return response;
    }

    /**
     * Points the per-domain index template at the repository's node so that indices created later
     * for the three patterns are placed there. Returns true only if the update's Status is
     * Success, case ignored.
     */
    public static boolean updateRoutingAllocationTemplate(Long domainId, Long repositoryId) throws JSONException {
        String templateName = "routing_allocation_ad_" + domainId;
        String nodeName = ESNodeDetails.getRepositoryDetails(repositoryId).getString("NODE_NAME");
        JSONArray indexes = new JSONArray();
        indexes.put("versioninfo_" + domainId + "_*");
        indexes.put("rangedattr_" + domainId + "_*");
        indexes.put("gplinkattr_" + domainId + "_*");
        JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
        return (status.getString("Status").equalsIgnoreCase("Success"));
    }

    /**
     * Applies the routing setting to the versioninfo, rangedattr and gplinkattr indices of the
     * domain in that order, then to the template. It stops with false at the first update whose
     * Status is not Success. Any exception also returns false.
     */
    public static boolean updateRoutingAllocationSetting(Long domainId, JSONObject routingSetting, boolean waitForShardStatus) {
        try {
            JSONArray indexes = new JSONArray();
            JSONObject routingResponse = new JSONObject();
            String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
            int shardsToVerify = 0;
            String patternsToVerify = "";
            routingResponse = UpdateDynamicSettings.updateSettings("versioninfo_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            }
            // Shards are counted only when Message is exactly Success. For example, 5 versioninfo
            // shards plus 1 gplinkattr shard, with rangedattr giving another message, yields 6
            // shards to verify over two patterns.
            if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("versioninfo_" + domainId + "_*");
                patternsToVerify = patternsToVerify + "versioninfo_" + domainId + "_*" + ",";
            }

            routingResponse = UpdateDynamicSettings.updateSettings("rangedattr_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            }

            if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("rangedattr_" + domainId + "_*");
                patternsToVerify = patternsToVerify + "rangedattr_" + domainId + "_*" + ",";
            }

            routingResponse = UpdateDynamicSettings.updateSettings("gplinkattr_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            }
            if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("gplinkattr_" + domainId + "_*");
                patternsToVerify = patternsToVerify + "gplinkattr_" + domainId + "_*" + ",";
            }
            String templateName = "routing_allocation_ad_" + domainId;
            indexes.put("versioninfo_" + domainId + "_*");
            indexes.put("rangedattr_" + domainId + "_*");
            indexes.put("gplinkattr_" + domainId + "_*");

            // The template is updated as well, so that indices created after the move are also
            // placed on the new node.
            if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status").equalsIgnoreCase("Success")) {
                return false;
            }
            // Without shard waiting, success means only that the settings were accepted.
            if (!waitForShardStatus) {
                return true;
            }
            LogWriter.elasticsearch.log(Level.INFO, "Shards to verify :" + nodeToVerify + " = " + shardsToVerify);
            // If no pattern reported a changed setting there is nothing to wait for.
            if (patternsToVerify.isEmpty()) {
                return true;
            }
            // Drops the trailing comma left by the appends above, giving a comma-separated pattern
            // list such as versioninfo_7_*,gplinkattr_7_*.
            patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
            return ESClusterUtil.waitforShardStatus(shardsToVerify, patternsToVerify, nodeToVerify);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies OU selection changes for one domain from five optional arrays of OU identifiers and
     * answers with a success flag instead of a d code. Each missing or empty array is skipped.
     */
    public static void updateOUInfo(JSONObject schedule, HttpServletResponse response) {
        JSONObject returnValue = new JSONObject();
        try {
            LogWriter.general.info("ConfigureBackupSettings: Updating RMP_OU_INFO");
            Long domainId = schedule.getLong("domainId");
            OUManager ouManager = new OUManager();
            String[] toAdd = (schedule.has("toAdd")) ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toAdd")) : null;
            String[] toRemove = (schedule.has("toRemove")) ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemove")) : null;
            String[] toAddAndCascade = (schedule.has("toAddAndCascade")) ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toAddAndCascade")) : null;
            String[] toRemoveAndCascade = (schedule.has("toRemoveAndCascade")) ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemoveAndCascade")) : null;
            String[] toRemoveOnlyChildren = (schedule.has("toRemoveOnlyChildren")) ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemoveOnlyChildren")) : null;

            // The order is fixed: additions first, then removals. An OU listed both in toAdd and
            // in toRemove therefore ends up deselected.
            if (toAdd != null && toAdd.length > 0) {
                ouManager.setOuChildren(toAdd, domainId, true, OuSelectionType.Root, true, true, false);
            }
            if (toAddAndCascade != null && toAddAndCascade.length > 0) {
                ouManager.setOuChildren(toAddAndCascade, domainId, true, OuSelectionType.Root, true, false, false);
            }
            if (toRemove != null && toRemove.length > 0) {
                ouManager.setOuChildren(toRemove, domainId, false, OuSelectionType.None, true, true, false);
            }
            if (toRemoveAndCascade != null && toRemoveAndCascade.length > 0) {
                ouManager.setOuChildren(toRemoveAndCascade, domainId, false, OuSelectionType.None, true, false, false);
            }
            if (toRemoveOnlyChildren != null && toRemoveOnlyChildren.length > 0) {
                ouManager.setOuChildren(toRemoveOnlyChildren, domainId, false, OuSelectionType.None, true, false, true);
            }
            returnValue.put("success", true);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(returnValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("ConfigureBackupSettings: Error in updating OU info" + e);
            try {
                returnValue.put("success", false);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print(returnValue.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Re-reads the domain's OU list from the directory using its domain and DNS details and
     * answers with data 0.
     */
    public static void requestRefresh(JSONObject temp, HttpServletResponse response) throws Exception {

        JSONObject retval = new JSONObject();
        JSONObject request = new JSONObject(temp.get("schedule").toString());
        // domainId is read as an int and widened to long, so ids beyond the int range fail here.
        long domainId = request.getInt("domainId");
        Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
        Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
        RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
        retval.put("data", 0);
        response.getWriter().print(retval);

    }

    /**
     * Sets IS_BACKUP_CONFIGURED for the domain; saveSchedule calls it only on first configuration,
     * before the forest-wide sync entries are added.
     */
    public static void setBackUpConfigured(Long domainId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
        Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
        query.setCriteria(criteria);
        query.setUpdateColumn("IS_BACKUP_CONFIGURED", true);
        CommonUtil.getPersistence().update(query);
    }

    /**
     * Requires the OU and User bits in the object-type mask. OU is checked first, so a mask
     * missing both gets -3, and -2 means only User is missing. The error is written to the
     * response here.
     */
    private static boolean checkEssentialObjectTypes(Integer objectTypes, HttpServletResponse response) {
        try {
            if (!GeneralUtil.isMasked(objectTypes.longValue(), ObjectType.OU.maskValue)) {
                JSONObject retval = new JSONObject();
                retval.put("d", -3);
                response.getWriter().print(retval.toString());
                return false;
            } else if (!GeneralUtil.isMasked(objectTypes.longValue(), ObjectType.User.maskValue)) {
                JSONObject retval = new JSONObject();
                retval.put("d", -2);
                response.getWriter().print(retval.toString());
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception here lets the save continue.
            return true;
        }
    }

    /**
     * Gathers GPO, custom GPO, attribute and multi-value data for the client. An error leaves the
     * result with only the keys filled before it.
     */
    private static JSONObject updatedCustomGpo() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("GPO_DETAILS", GetAttributeData.getGpoData());
            userInfo.put("CUSTOM_GPO", GetAttributeData.getCustomGpo());
            userInfo.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
            userInfo.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
        } catch (Exception e) {
            LogWriter.general.warning("updateOuChange : " + e + LogWriter.getStackTrace(e));
        }
        return userInfo;
    }
    
    /**
     * For every backup-configured domain, rewrites the incremental schedule to frequency code 2 at
     * 02:00 with weekly mask 1 and resets the full-backup scheduler. Only the incremental columns
     * are written to RMPBackupSettings; the full-backup change goes to the scheduler only. An
     * error stops the loop for the remaining domains.
     */
    public static void configureSettingsforFreeEdition() {
        try {
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (Properties prop : domainDetails) {
                Long domainId = Long.parseLong(prop.getProperty("DOMAIN_ID"));
                if(BackupSettings.isBackupConfigured(domainId)) {
                    Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
                    UpdateQuery query = new UpdateQueryImpl("RMPBackupSettings");
                    query.setCriteria(criteria);
                    query.setUpdateColumn("BACKUP_FREQUENCY", 2);
                    query.setUpdateColumn("TIMES", "[[\"02\",\"00\"]]");
                    query.setUpdateColumn("WEEKLY_MASK", "1");
                    CommonUtil.getPersistence().update(query);

                    BackupScheduler backupScheduler = new BackupScheduler(domainId, "2", "[[\"02\",\"00\"]]", "1", "backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
                    backupScheduler.updateSchedule();
                    // In this branch the domain is already configured, so updateScheduleStat
                    // receives false.
                    BackupScheduler.updateScheduleStat(domainId, !BackupSettings.isBackupConfigured(domainId));

                    BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, "0", "[[\"12\",\"00\"]]", "2", "Fullbackup", "com.calvodex.rmp.dashboard.ScheduleFullBackup");
                    fullbackupScheduler.updateSchedule();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears CHANGE_IN_OU_SELECTION for the domain only when called with true; with false it does
     * nothing. Errors are only logged.
     */
    public static void updateOuSelectionChange(Long domainId, boolean isOUSelectionChanged) {
        try {

            if (isOUSelectionChanged) {
                Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
                UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("CHANGE_IN_OU_SELECTION", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            LogWriter.general.severe("updateOuChange : " + e + LogWriter.getStackTrace(e));
        }
    }
}
