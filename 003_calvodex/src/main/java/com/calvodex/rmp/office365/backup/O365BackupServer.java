/*
 * Manages backup schedules for O365 mailboxes. It lists, creates, updates and deletes the rows in
 * RMPO365BackupSchedule and their mailbox links in RMPO365BackupObjects. Each change is kept in
 * step with the scheduler calendar in O365BackupScheduler, the index routing settings, and the
 * in-memory registries held by BackupCollectionManager, NodeCollectionManager and MailboxManager.
 * Creating a schedule generates the backup id first, because the routing template and the
 * scheduler entry both need it before the row is stored. An update whose repository id differs
 * starts a background thread that moves the backup's indexes to the new node, while the schedule
 * fields are saved at once. Most public methods catch and log exceptions and report failure
 * through a status flag or an empty result instead of throwing.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.BackupPointManager;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields; any shared state lives in the collection
 * managers and the persistence layer it calls.
 */
public class O365BackupServer {

    /**
     * Builds one page of schedules for an account, plus the total number of matches. The request
     * must carry O365_ACCOUNT_ID, backupName and a zero-based pageNo. limit, IS_DELETED and
     * FOR_RESTORE are optional filters or settings. On any exception the partly filled object is
     * returned, so SCHEDULES_COUNT can be present without SCHEDULES.
     */
    public static JSONObject getSchedules(JSONObject request) {
        JSONObject schedulesInfo = new JSONObject();
        JSONArray schedules = new JSONArray();
        try {
            Long accountId = request.getLong("O365_ACCOUNT_ID");
            // The name is passed through GeneralUtil.replaceChar and then URL-decoded as UTF-8; an
            // empty result adds no name filter.
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(request, "backupName"), "UTF-8");
            // The page size defaults to 10 when the request has no limit.
            int pageLimit = (request.has("limit")) ? request.getInt("limit") : 10;
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPO365BackupSchedule"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
            // Rows are ordered by BACKUP_ID from highest to lowest, so paging is stable as long as
            // no schedule is added between calls.
            query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "BACKUP_ID", false));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            if (request.has("IS_DELETED")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), request.getBoolean("IS_DELETED"), QueryConstants.EQUAL));
            }
            if (!backupName.isEmpty()) {
                // The name filter is a contains match on the escaped text, so a search for part of
                // a name still finds the schedule.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(backupName), QueryConstants.CONTAINS, false));
            }
            // The FOR_RESTORE filter is added before SCHEDULES_COUNT is taken, so the count
            // leaves out the same STATUS -2 schedules that the pages leave out.
            if (request.has("FOR_RESTORE")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), Integer.valueOf(-2), QueryConstants.NOT_EQUAL));
            }
            query.setCriteria(criteria);

            // A range starting at 1 with length -1 reads every matching row, so the row count of
            // the custom view model equals the total before paging.
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int totalSchedulesCount = model.getRowCount();
            schedulesInfo.put("SCHEDULES_COUNT", totalSchedulesCount);

            // The same query is reused with a page window: start = pageNo * limit + 1. For
            // example, pageNo 2 with limit 10 starts at row 21 and reads 10 rows. pageNo is read
            // with getInt, so a request without it throws after SCHEDULES_COUNT has been set.
            query.setRange(new Range((request.getInt("pageNo") * pageLimit) + 1, pageLimit));
            DataObject dObj = DataAccess.get(query);
            // The pattern gives an abbreviated month name, day, year and a 24-hour time, for
            // display only.
            SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
            if (!dObj.isEmpty()) {
                for (Iterator schedulesitr = dObj.getRows("RMPO365BackupSchedule"); schedulesitr.hasNext();) {
                    Row schedulesrow = (Row) schedulesitr.next();
                    JSONObject scheduleInfo = new JSONObject();
                    Long scheduleId = (Long) schedulesrow.get("SCHEDULE_ID");
                    Long backupId = (Long) schedulesrow.get("BACKUP_ID");
                    // ENABLE_STATUS below is true only when the scheduler reports the value 3; any
                    // other value is shown as disabled.
                    int enableDisableStatus = O365BackupScheduler.getEnableDisableScheduleStatus(scheduleId);
                    Object lastRunTime = schedulesrow.get("LAST_RUN_TIME");
                    if (lastRunTime != null) {
                        lastRunTime = timestampFormat.format((Timestamp) lastRunTime);
                    } else {
                        // A null LAST_RUN_TIME means the backup has never run, so a readable text
                        // replaces the timestamp.
                        lastRunTime = "Backup has not yet run";
                    }

                    scheduleInfo.put("SCHEDULE_ID", scheduleId);
                    scheduleInfo.put("BACKUP_ID", backupId);
                    scheduleInfo.put("ENABLE_STATUS", enableDisableStatus == 3);
                    scheduleInfo.put("BACKUP_SCHEDULE_NAME", schedulesrow.get("BACKUP_SCHEDULE_NAME"));
                    // The frequency object is empty when SCHEDULE_ID is 0 or has no calendar row,
                    // and null when reading it failed.
                    scheduleInfo.put("BACKUP_FREQUENCY", getScheduleFrequency(scheduleId));
                    scheduleInfo.put("REPOSITORY_ID", (Long) schedulesrow.get("REPOSITORY_ID"));
                    scheduleInfo.put("RETENTION_TYPE", schedulesrow.get("RETENTION_TYPE"));
                    scheduleInfo.put("RETENTION_COUNT", schedulesrow.get("RETENTION_COUNT"));
                    scheduleInfo.put("LAST_RUN_TIME", lastRunTime);
                    scheduleInfo.put("STATUS", schedulesrow.get("STATUS"));
                    // The column is expected to hold JSON array text, as createBackupSchedule and
                    // updateBackupSchedule write it; it is parsed back into an array here.
                    scheduleInfo.put("EXCLUDED_FOLDER_IDS", new JSONArray(schedulesrow.get("EXCLUDED_FOLDER_IDS").toString()));
                    // Runs one extra query per schedule; only links not marked deleted are
                    // counted.
                    JSONArray mailboxesConfigured = getConfiguredMailboxes(backupId);
                    scheduleInfo.put("MAILBOXES_COUNT", mailboxesConfigured.length());
                    scheduleInfo.put("MAILBOXES_CONFIGURED", mailboxesConfigured);
                    schedules.put(scheduleInfo);
                }
            }
            schedulesInfo.put("SCHEDULES", schedules);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting schedules" + LogWriter.getStackTrace(ex));
        }
        return schedulesInfo;
    }

    /**
     * Creates a backup schedule from scheduleparams, which needs retentionType, retentionCount,
     * repositoryId, excludedFolderIDs, mailboxIds, accountId, nodeName and dwm/dow/day/hrs/mins.
     * Returns status plus BACKUP_ID and SCHEDULE_ID on success; on failure the exception is logged
     * and only status false is returned.
     */
    public static JSONObject createBackupSchedule(String backupName, JSONObject scheduleparams) throws Exception {
        Long scheduleId = null;
        JSONObject returnObject = new JSONObject();
        boolean status = false;
        try {
            LogWriter.office365.info("API called: O365BackupServer.createBackupSchedule()");
            DataObject dObj = new WritableDataObject();
            int retentionType = scheduleparams.getInt("retentionType");
            int retentionCount = scheduleparams.getInt("retentionCount");
            Long repositoryId = scheduleparams.getLong("repositoryId");
            JSONArray excludedFolderIds = scheduleparams.getJSONArray("excludedFolderIDs");
            JSONArray mailboxIds = scheduleparams.getJSONArray("mailboxIds");
            Row row = new Row("RMPO365BackupSchedule");
            // Fills the generated key columns now, so BACKUP_ID is known before anything is stored
            // and can name the routing template and the scheduler entry.
            DataAccess.generateValues(row);
            row.set("O365_ACCOUNT_ID", scheduleparams.getLong("accountId"));
            row.set("BACKUP_SCHEDULE_NAME", backupName);
            row.set("REPOSITORY_ID", repositoryId);
            row.set("RETENTION_TYPE", retentionType);
            row.set("RETENTION_COUNT", retentionCount);
            // Excluded folder ids are stored as JSON array text, which getSchedules parses back.
            row.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());

            dObj.addRow(row);
            Long backupId = (Long) row.get("BACKUP_ID");
            // Routing for this backup's indexes must point at the chosen node before a scheduler
            // entry exists. A failure throws, the catch returns status false, and no schedule row
            // is added.
            if(!updateRoutingAllocationTemplate(backupId, scheduleparams.getString("nodeName"))){
                throw new Exception("Updating Routing Allocation failed");
            }
            String dwm = scheduleparams.get("dwm").toString();
            String dow = scheduleparams.get("dow").toString();
            String day = scheduleparams.get("day").toString();
            String hrs = scheduleparams.get("hrs").toString();
            String mins = scheduleparams.get("mins").toString();
            // The scheduler entry is created from the raw dwm, hrs, mins, day and dow values. Its
            // id is written to the row before the single add below, so the stored row always
            // carries SCHEDULE_ID.
            scheduleId = O365BackupScheduler.createSchedule(backupId, dwm, hrs, mins, day, dow);
            row.set("SCHEDULE_ID", scheduleId);

            dObj.updateRow(row);
            // The row is added to the store only here, after routing and scheduling both
            // succeeded; mailbox links and registration follow.
            CommonUtil.getPersistence().add(dObj);

            //Add this backup and its associated mailboxes into RMPO365BackupObjects
            insertRMPO365BackupObjects(backupId, mailboxIds);

            //Add this new backup in BackupCollectionManager
            BackupCollectionManager.getCollectionManager().registerBackup(backupId);

            // status becomes true only when every step above finished without throwing.
            status = true;
            returnObject.put("BACKUP_ID", backupId);
            returnObject.put("SCHEDULE_ID", scheduleId);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        returnObject.put("status", status);
        return returnObject;
    }

    /**
     * Saves edited schedule settings and, when repositoryId differs from the stored one, starts an
     * asynchronous move of the backup's indexes. The returned status true reflects only the
     * schedule and mailbox updates, not the outcome of the move. The keys repositoryInUse and
     * repositoryConnectionFailed are set on early refusal.
     */
    public static JSONObject updateBackupSchedule(String backupName, JSONObject scheduleparams, String initiator) {
        JSONObject status = new JSONObject();
        try {
            LogWriter.office365.info("API called: O365BackupServer.updateBackupSchedule()");
            Long backupId = scheduleparams.getLong("BACKUP_ID");
            Long scheduleId = scheduleparams.getLong("SCHEDULE_ID");
            int retentionType = scheduleparams.getInt("retentionType");
            int retentionCount = scheduleparams.getInt("retentionCount");
            // The account id is read with getLong, so the full long range is kept.
            long o365AccountId = scheduleparams.getLong("accountId");
            JSONArray excludedFolderIds = scheduleparams.getJSONArray("excludedFolderIDs");
            Criteria crit = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            // Loads the schedule row for this backup; the code works on the first such row only.
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", crit);
            Row scheduleUpdateRow = dObj.getRow("RMPO365BackupSchedule");
            // The organization name is used only in the audit label built below.
            String organizationName = TenantConfigurationServer.getAccountDetails(o365AccountId, false).getString("O365_ACCOUNT");
            Long oldRepositoryId = (Long) scheduleUpdateRow.get("REPOSITORY_ID");
            Long changeRepositoryId = scheduleparams.getLong("repositoryId");
            // Long values are compared with compareTo, since == on boxed Long objects compares
            // references. For example, stored 5 and requested 7 start a move, while equal ids skip
            // the whole block.
            if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
                //Changing repository
                NodeMapper srcNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(oldRepositoryId);
                NodeMapper targetNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(changeRepositoryId);
                // Refuses the move if the source node is busy restoring or backing up this backup,
                // or running node operations, or if the target node's NODE_MANAGER module is busy.
                // The method returns before any row change is persisted.
                if (srcNodeMapper.isNodeInUse(NodeMapper.Modules.EXCHANGE_RESTORE, backupId) || srcNodeMapper.isNodeInUse(NodeMapper.Modules.EXCHANGE_BACKUP, backupId) 
                    || srcNodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS) || targetNodeMapper.isNodeInUse(NodeMapper.Modules.NODE_MANAGER)) {
                    status.put("repositoryInUse", true);
                    status.put("status", false);
                    return status;
                }
                // Both repositories must be reachable. refreshNode must return at least one entry,
                // and its first entry must report the node-successful message; otherwise the
                // method returns repositoryConnectionFailed and saves nothing.
                JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
                JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString()) ;
                JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString()) ;
                JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
                JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);
                if (oldRepoStats.length() == 0 || (oldRepoStats.length() > 0 && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) || changeRepoStats.length() == 0 || (changeRepoStats.length() > 0 && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
                    status.put("repositoryConnectionFailed", true);
                    status.put("status", false);
                    return status;
                }
                boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED"); // If old repository is deleted, do not wait for shard status.
                // An audit entry opens as Running; the thread below closes it as Success or
                // Failed.
                long auditPk = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 27, "Running");
                // The queue status is only set on the row here and is saved with the other
                // schedule fields further down.
                scheduleUpdateRow.set("STATUS", O365Constants.CHANGE_REPOSITORY_IN_QUEUE);
                final String oldNode = oldRepositoryDetails.getString("NODE_NAME");
                final String changeNode = changeRepositoryDetails.getString("NODE_NAME");
                final String oldRepositoryName = oldRepositoryDetails.getString("REPOSITORY_NAME");
                final String changeRepositoryName = changeRepositoryDetails.getString("REPOSITORY_NAME");
                // Opens a backup operation record with code 8; the thread closes it with 10 on
                // success or 11 on failure.
                final Long backupIdentifier = O365BackupUtil.populateBackupOperation(backupId, initiator, 8, "Changing repository from " + oldRepositoryName + " to " + changeRepositoryName);
                final Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
                // Without a registered Backup object there is no lock to take, so the method
                // returns false before the thread starts and before any row is saved.
                if (backup == null) {
                    LogWriter.office365.severe("O365BackupServer.updateBackupSchedule : No Such Backup Object for backupId=" + backupId);
                    status.put("status", false);
                    return status;
                }
                // The move runs on its own thread and the method does not wait for it. Schedule
                // fields, calendar and mailbox links are updated right after start() while the
                // move may still be running.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // If the backup lock cannot be taken, the move is dropped and the
                            // operation, status and audit are closed as failed.
                            if (!backup.lockCheck()) {
                                O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, 11, "Repository change from " + oldRepositoryName + " to " + changeRepositoryName + " failed", 0L, 0L, true);
                                O365BackupUtil.updateLastRunStatus(backupId, 11);
                                RMPAuditHandler.updateAuditDetails(auditPk, "Failed", new JSONObject().put("NORMAL",
                                        new JSONObject().put("Old Repository", oldRepositoryName)
                                        .put("New Repository", changeRepositoryName)));
                                return;
                            }
                            // Both nodes register the move, so isNodeInUse checks elsewhere see
                            // them as busy until the removals at the end of the success, revert or
                            // failure handling.
                            srcNodeMapper.registerOperation(backupId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
                            targetNodeMapper.registerOperation(backupId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
                            // A migration record is opened and later marked as success or failure,
                            // matching the outcome below.
                            Long migrationId = ESRepositoryMigration.addRepositoryMigration(NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE.moduleId, backupId, oldRepositoryId, changeRepositoryId);
                            JSONObject routingSetting = new JSONObject();
                            // The routing include setting is pointed at the target node's name,
                            // which makes the index shards relocate there.
                            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
                            JSONObject auditParams = new JSONObject().put("NORMAL",
                                    new JSONObject().put("Old Repository", oldRepositoryName)
                                    .put("New Repository", changeRepositoryName));

                            // Waits for shard status only when the old repository is not deleted,
                            // as decided before the thread started.
                            boolean routingResponse = O365BackupUtil.updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus);
                            // When the shutdown hook has been called, none of the result handling
                            // runs. The operation, audit, migration and node registrations keep
                            // their current state, and only the lock release in finally happens.
                            if (!ESUtil.isShutdownHookCalled()) {
                                String auditStatus ;
                                // There are three outcomes. If routing failed and the old
                                // repository still exists, routing is pointed back to the old node
                                // and the move is recorded as failed. If routing succeeded, the
                                // new repository id is stored. If routing failed on a deleted old
                                // repository, there is nothing to revert to, so the move is only
                                // recorded as failed.
                                if (!routingResponse && !oldRepositoryDetails.getBoolean("IS_DELETED")) {
                                    routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, oldNode);
                                    LogWriter.elasticsearch.info("Reverting repository change status : " + O365BackupUtil.updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus));
                                    auditStatus = "Failed";
                                    O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, 11, "Repository change from " + oldRepositoryName + " to " + changeRepositoryName + " failed", 0L, 0L, true);
                                    O365BackupUtil.updateLastRunStatus(backupId, 11);
                                    ESRepositoryMigration.updateFailedStatus(migrationId);
                                } else if(routingResponse) {
                                    O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, 10, "Repository successfully changed from " + oldRepositoryName + " to " + changeRepositoryName, 0L, 0L, true);
                                    // The backup's repository id in the store changes only on this
                                    // success path, after the routing update confirmed the move.
                                    O365BackupUtil.updateRepositoryId(backupId, changeRepositoryId);
                                    O365BackupUtil.updateLastRunStatus(backupId, 10);
                                    auditStatus = "Success";
                                    ESRepositoryMigration.updateSuccessStatus(migrationId);
                                } else {
                                    // In this branch the failure message names the nodes rather
                                    // than the repositories.
                                    O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, 11, "Repository change from " + oldNode + " to " + changeNode + " failed", 0L, 0L, true);
                                    O365BackupUtil.updateLastRunStatus(backupId, 11);
                                    auditStatus = "Failed";
                                    ESRepositoryMigration.updateFailedStatus(migrationId);
                                }
                                RMPAuditHandler.updateAuditDetails(auditPk, auditStatus, auditParams);
                                srcNodeMapper.removeOperation(backupId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
                                targetNodeMapper.removeOperation(backupId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
                            }
                        } catch (Exception ex) {
                            LogWriter.office365.severe("Exception in change repository inside updateSchedule : " + LogWriter.getStackTrace(ex));
                            } finally {
                            // The lock is released only if this thread holds it, which covers both
                            // the lockCheck failure path and exceptions thrown before or after the
                            // lock was taken.
                            if (backup != null && backup.lock.isHeldByCurrentThread()) {
                                backup.lockRelease();
                            }
                        }
                    }
                };
                thread.start();
            }
            // These fields are saved whether or not a move was started. When one was, the same
            // update also stores the queue status set earlier.
            scheduleUpdateRow.set("BACKUP_SCHEDULE_NAME", backupName);
            scheduleUpdateRow.set("RETENTION_TYPE", retentionType);
            scheduleUpdateRow.set("RETENTION_COUNT", retentionCount);
            scheduleUpdateRow.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());
            dObj.updateRow(scheduleUpdateRow);
            CommonUtil.getPersistence().update(dObj);

            String dwm = scheduleparams.get("dwm").toString();
            String dow = scheduleparams.get("dow").toString();
            String day = scheduleparams.get("day").toString();
            String hrs = scheduleparams.get("hrs").toString();
            String mins = scheduleparams.get("mins").toString();
            String unit;
            // The time unit follows the minutes text. Exactly "00" means Hours; anything else, for
            // example "30" or "0", means Minutes. getScheduleFrequency reads the unit back to
            // split TIME_OF_DAY.
            if (mins.equals("00")) {
                unit = "Hours";
            } else {
                unit = "Minutes";
            }
            // The calendar entry is rewritten first, and then the task input for the same schedule
            // is refreshed.
            O365BackupScheduler.updateCalendarTable(scheduleId, dwm, hrs, mins, unit, dow, day);
            O365BackupScheduler.updateTaskInputTable(scheduleId);

            //For updating mailboxes configured for particular backup
            JSONArray mailboxIds = scheduleparams.getJSONArray("mailboxIds");
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            // Loads every link row for the backup, including ones marked deleted, so a re-added
            // mailbox reuses its old row.
            DataObject mbxDO = CommonUtil.getPersistence().get("RMPO365BackupObjects", bidCriteria);
            for (int i = 0; i < mailboxIds.length(); i++) {
                Long mailboxId = mailboxIds.getLong(i);
                Criteria mbxCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
                Row mbxRow = null;
                // Each requested mailbox is upserted: a missing link is inserted as not deleted,
                // and an existing one, even a soft-deleted one, has IS_DELETED cleared.
                mbxRow = mbxDO.getRow("RMPO365BackupObjects", mbxCriteria);
                if (mbxRow == null) {
                    Row insertrow = new Row("RMPO365BackupObjects");
                    insertrow.set("BACKUP_ID", backupId);
                    insertrow.set("MAILBOX_ID", mailboxId);
                    insertrow.set("IS_DELETED", false);

                    mbxDO.addRow(insertrow);
                } else {
                    mbxRow.set("IS_DELETED", false);
                    mbxDO.updateRow(mbxRow);
                }
            }

            // Links whose mailbox is not in the new list are marked deleted, not removed. For
            // example, old links {1,2,3} and a new list {2,4} keep 2, insert 4, and mark 1 and 3
            // deleted.
            Criteria oldmbxsCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), QueryConstants.NOT_IN);
            Iterator rowIterator = mbxDO.getRows("RMPO365BackupObjects", oldmbxsCriteria);
            while (rowIterator.hasNext()) {
                Row updateRow = (Row) rowIterator.next();
                updateRow.set("IS_DELETED", true);
                mbxDO.updateRow(updateRow);
            }
            // All inserts and flag changes are written in one update of the loaded object.
            CommonUtil.getPersistence().update(mbxDO);
            // The mailbox registry for this backup is rebuilt after the links are saved, so it
            // sees the new set.
            MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
            status.put("status", true);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
            // put throws the checked JSONException, so it needs its own try inside the catch.
            try {
                status.put("status", false);
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in updating schedule ex1 : " + LogWriter.getStackTrace(ex1));
            }
        }
        return status;
    }

    /**
     * Deletes a backup schedule, given deleteBackupFiles, backupId and scheduleId. With
     * deleteBackupFiles true, it removes the row, the backup's indexes and its backup points.
     * Otherwise it only marks the row deleted. STATUS is preset to false so that early returns and
     * exceptions report failure.
     */
    public static JSONObject deleteSchedule(JSONObject deleteParams) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("STATUS", false);
            boolean deleteBackupFiles = deleteParams.getBoolean("deleteBackupFiles");
            Long backupId = deleteParams.getLong("backupId");
            Long scheduleId = deleteParams.getLong("scheduleId");
            LogWriter.office365.info("API called: O365BackupServer.deleteSchedule() backupId - " + backupId);
            // The scheduler entry is removed only after the checks, so it stays when the method
            // returns early because the repository is busy or unreachable.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
            // When no row exists for the backup, the row steps are skipped, but the scheduler
            // entry is still removed and STATUS becomes true.
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSchedule");
                retObj.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME").toString());
                retObj.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID").toString());
                if (deleteBackupFiles) {
                    Long repositoryId = (Long) row.get("REPOSITORY_ID");
                    NodeMapper nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(repositoryId);
                    // Only running node operations on the repository block deletion of backup
                    // files. The soft-delete branch makes no node check.
                    if (nodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS)) {
                        retObj.put("STATUS", false);
                        retObj.put("STATUS_MSG", "rmp.admin.dm.repository_in_use");
                        return retObj;
                    }
                    JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
                    JSONObject repositoryDetails = esRepositories.getJSONObject(repositoryId.toString());
                    JSONArray repoStats = ESClusterDetails.refreshNode(repositoryDetails, false);
                    // As in updateBackupSchedule, refreshNode must return at least one entry and
                    // the first must report the node-successful message before anything is
                    // deleted.
                    if (repoStats.length() == 0 || (repoStats.length() > 0 && !repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
                        retObj.put("STATUS", false);
                        retObj.put("STATUS_MSG", "rmp.o365.backup.repository_connection_failed");
                        return retObj;
                    }

                    // The in-memory backup object is dropped, and then the row is marked for
                    // deletion in the loaded object; the store changes only at the update below.
                    BackupCollectionManager.getCollectionManager().deleteBackupObject(backupId);
                    dObj.deleteRow(row);
                    // Index deletions are started asynchronously with wildcard patterns covering
                    // every index for this backup id; the method does not wait for them to finish.
                    ESIndexer.deleteIndexAsync("o365mailbox_*_" + backupId);
                    ESIndexer.deleteIndexAsync("o365mailboxdata_*_" + backupId);
                    ESIndexer.deleteIndexAsync("o365restoremailbox_*_" + backupId);
                    // Every backup identifier recorded for this backup has its backup point
                    // deleted, one by one.
                    ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
                    for (Long backupIdentifier : backupIdentifiers) {
                        BackupPointManager.getInstance().deleteBackupPoint(backupIdentifier);
                    }
                } else {
                    // A soft delete keeps the row and its indexes; getSchedules with IS_DELETED
                    // false then leaves it out.
                    row.set("IS_DELETED", true);
                    dObj.updateRow(row);
                }
                CommonUtil.getPersistence().update(dObj);
            }
            O365BackupScheduler.deleteSchedule(scheduleId);
            retObj.put("STATUS", true);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Returns repository id, name, host, node name and heap size for a backup, or null. It returns
     * null unless the inner joins produce exactly one row; a repository with no node details gives
     * 0 rows, and one with several node rows gives more than 1. Values are read by position in the
     * order the select columns were added, with BACKUP_ID at index 1 left unused.
     */
    public static JSONObject getRepositoryDetails(Long backupId) {
        JSONObject repoDetails = null;
        try {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPO365BackupSchedule", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            Join join1 = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join1);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NODE_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() == 1) {
                repoDetails = new JSONObject();
                repoDetails.put("REPOSITORY_ID", (Long) model.getValueAt(0, 0));
                repoDetails.put("REPOSITORY_NAME", model.getValueAt(0, 2).toString());
                repoDetails.put("HOST_NAME", model.getValueAt(0, 3).toString());
                repoDetails.put("NODE_NAME", model.getValueAt(0, 4).toString());
                repoDetails.put("JVM_HEAP_SIZE", (Float) model.getValueAt(0, 5));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
        }
        return repoDetails;
    }

    /**
     * Points a per-backup routing template, named from the backup id, at nodeName for the backup's
     * mailbox and mailbox-data index patterns. It succeeds only when the returned Status equals
     * "Success" without regard to case, and it throws JSONException if the response has no Status.
     */
    private static boolean updateRoutingAllocationTemplate(Long backupId, String nodeName) throws JSONException{
        String templateName = "routing_allocation_exchange_backup_" + backupId;
        JSONArray indexes = new JSONArray();
        indexes.put("o365mailbox_*_" + backupId);
        indexes.put("o365mailboxdata_*_" + backupId);
        JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
        return status.getString("Status").equalsIgnoreCase("Success");
    }
    /**
     * Adds one link row per mailbox id, all marked not deleted, in a single add. Any failure is
     * rethrown as a plain Exception that carries only the message.
     */
    public static void insertRMPO365BackupObjects(Long backupId, JSONArray mailboxIds) throws Exception {
        LogWriter.office365.info("API called: O365BackupServer.insertRMPO365BackupObjects()");
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < mailboxIds.length(); i++) {
                Row insertrow = new Row("RMPO365BackupObjects");
                insertrow.set("BACKUP_ID", backupId);
                insertrow.set("MAILBOX_ID", mailboxIds.getLong(i));
                insertrow.set("IS_DELETED", false);
                dataObject.addRow(insertrow);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Turns a schedule's calendar row into frequency, days, dates, hrs and mins for display. It
     * returns an empty object for schedule id 0 or when no calendar row exists, and null after an
     * exception. Dates use two digits, so 5 becomes "05".
     */
    private static JSONObject getScheduleFrequency(Long scheduleId) {
        try {
            DecimalFormat formatter = new DecimalFormat("00");
            JSONObject data = new JSONObject();
            if (scheduleId.compareTo(0L) != 0) {
                Row calendarRow = O365BackupScheduler.getScheduleDetailsFromCalendar(scheduleId);
                if (calendarRow != null) {
                    data.put("frequency", calendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
                    data.put("days", (Integer) calendarRow.get("DAY_OF_WEEK"));
                    data.put("dates", formatter.format((Integer) calendarRow.get("DATE_OF_MONTH")));
                    // With the Hours unit, TIME_OF_DAY is the hour and the minutes are always
                    // "00". With Minutes, it is total minutes, so 570 gives hrs "09" and mins
                    // "30". Any other unit sets frequency to "-" but keeps the days and dates
                    // already added.
                    if ((((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours"))) {
                        data.put("hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY")));
                        data.put("mins", "00");
                    } else if ((((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes"))) {
                        data.put("hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY") / 60));
                        data.put("mins", formatter.format((Long) calendarRow.get("TIME_OF_DAY") % 60));
                    } else {
                        data.put("frequency", "-");
                    }
                }
            }
            return data;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Lists the mailboxes linked to a backup whose link row is not marked deleted, sorted by
     * mailbox id from lowest to highest. The IS_DELETED in each entry is the mailbox's own flag,
     * not the link's. PRIMARY_SMTP_ADDRESS is returned under the key UPN. On an exception, the
     * entries collected so far are returned.
     */
    public static JSONArray getConfiguredMailboxes(long backupId) {
        JSONArray mailboxes = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPO365Mailboxes"));
            Join join = new Join("RMPO365Mailboxes", "RMPO365BackupObjects", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            Criteria notDeletedCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL);
            query.setCriteria(bidCriteria.and(notDeletedCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), true));
            // A range starting at 1 with length -1 reads all rows, so no mailboxes are cut off.
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                JSONObject mailboxInfo = new JSONObject();
                // Columns are read by position in the order they were added above, so index 0,
                // which holds BACKUP_ID, is skipped.
                mailboxInfo.put("MAILBOX_ID", (Long) model.getValueAt(i, 1));
                mailboxInfo.put("DISPLAY_NAME", model.getValueAt(i, 2).toString());
                mailboxInfo.put("UPN", model.getValueAt(i, 3).toString());
                mailboxInfo.put("IS_LICENSED", model.getValueAt(i, 4).toString());
                mailboxInfo.put("IS_DELETED", model.getValueAt(i, 5).toString());
                mailboxInfo.put("MAILBOX_TYPE", Integer.parseInt(model.getValueAt(i, 6).toString()));
                mailboxes.put(mailboxInfo);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
        }
        return mailboxes;
    }
}
