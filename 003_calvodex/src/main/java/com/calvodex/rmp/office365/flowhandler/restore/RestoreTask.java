package com.calvodex.rmp.office365.flowhandler.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365ThreadPool;

import org.json.JSONObject;

/**
 * Entry of a user initiated mailbox restore: builds the RestoreCollector of the restore from the
 * request parameters and queues it on the Office 365 thread pool.
 */
public class RestoreTask {

    /**
     * params holds O365_ACCOUNT_ID and BACKUP_IDENTIFIER (and BACKUP_ID, else it is read from the
     * backup operation), RESTORE_PARAMS (the selected mailboxes and folders keyed by mailbox id),
     * TARGET_OPTIONS, RESTORE_OPTIONS, and optionally ADVANCED_SEARCH_INFO and
     * FOLDER_SELECTION_DETAILS_RPE. Returns once the collector is queued.
     */
    public static void runTask(long restoreIdentifier, JSONObject params, String initiator, long auditPK, String restoreJobName) throws Exception {
        LogWriter.office365.info("API called: RestoreTask.runTask() restoreIdentifier " + restoreIdentifier);
        Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
        Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
        Long backupId = params.has("BACKUP_ID") ? params.getLong("BACKUP_ID") : getBackupId(backupIdentifier);
        JSONObject restoreParams = params.getJSONObject("RESTORE_PARAMS");
        JSONObject targetOptions = params.optJSONObject("TARGET_OPTIONS");
        if (targetOptions == null) {
            targetOptions = new JSONObject().put("ORIGINAL_LOCATION", true);
        }
        JSONObject restoreOptions = params.optJSONObject("RESTORE_OPTIONS");
        if (restoreOptions == null) {
            restoreOptions = new JSONObject();
        }
        JSONObject advancedSearchInfo = params.optJSONObject("ADVANCED_SEARCH_INFO");
        if (advancedSearchInfo == null) {
            advancedSearchInfo = new JSONObject();
        }
        JSONObject folderSelectionDetailsRpe = params.optJSONObject("FOLDER_SELECTION_DETAILS_RPE");
        if (folderSelectionDetailsRpe == null) {
            folderSelectionDetailsRpe = new JSONObject();
        }

        Restore restore = new Restore(restoreIdentifier);
        RestoreCollector restoreCollector = new RestoreCollector(o365AccountId, restore, restoreIdentifier, backupId, backupIdentifier, restoreParams, targetOptions, restoreOptions, advancedSearchInfo, initiator, folderSelectionDetailsRpe, auditPK, restoreJobName);
        O365ThreadPool threadPool = O365ThreadPool.getInstance();
        LogWriter.office365.info("Thread Pool Queue Size " + threadPool.getQueueSize());
        threadPool.runTask(restoreCollector);
    }

    private static Long getBackupId(Long backupIdentifier) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
        DataObject dobj = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria);
        if (dobj.isEmpty()) {
            throw new Exception("No backup operation with identifier " + backupIdentifier);
        }
        return (Long) dobj.getFirstRow("RMPO365BackupOperation").get("BACKUP_ID");
    }
}
