package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Scheduled task of an Office 365 backup (named by O365BackupScheduler): reads the backup id from
 * the "backupIdO365" task input and queues a BackupCollector for it, as a manual "backup now"
 * does, with the scheduler as initiator.
 */
public class BackupTask implements Task {

	private static final String INITIATOR = "Scheduler";

	public void executeTask(TaskContext taskContext) {
		LogWriter.office365.info("API called: BackupTask.executeTask()");
		long backupId = -1;
		try {
			Iterator<Row> iter = taskContext.getDefaultTaskInputs();
			Long scheduleId = taskContext.getScheduleID();
			while (iter.hasNext()) {
				Row row = iter.next();
				if ("backupIdO365".equalsIgnoreCase((String) row.get("VARIABLE_NAME"))) {
					backupId = Long.valueOf((String) row.get("VARIABLE_VALUE"));
				}
			}

			Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			if (backup == null) {
				LogWriter.office365.severe("BackupTask : No Such Backup Object " + backupId);
				return;
			}
			JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
			String organizationName = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			String activityObject = backupJobDetails.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")";
			// A backup still running (or changing repository) is not queued a second time.
			if (backup.lock.isLocked()) {
				String errorMsg = O365BackupUtil.getLastRunStatus(backupId) == 8 ? "Change repository in progress" : "Backup already running";
				LogWriter.office365.severe("BackupTask : " + errorMsg + " for backup id " + backupId);
				O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, activityObject, 26, "Failed", new JSONObject().put("Reason", errorMsg));
				return;
			}
			long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, activityObject, 26, "In Queue");
			BackupCollector backupCollector = new BackupCollector(backup, scheduleId, INITIATOR, auditPK);
			// The operation is recorded before the status is set to queued, so a failed recording
			// leaves the status as it was.
			long backupIdentifier = O365BackupUtil.populateBackupOperation(backupId, INITIATOR, 6);
			if (backupIdentifier == -1) {
				LogWriter.office365.severe("BackupTask : Backup could not be queued for backup id " + backupId);
				RMPAuditHandler.updateAuditDetails(auditPK, "Failed", new JSONObject().put("NORMAL", new JSONObject().put("Reason", "Backup could not be queued")));
				return;
			}
			O365BackupUtil.updateLastRunStatus(backupId, 6);
			backupCollector.setBackupIdentifier(backupIdentifier);
			O365ThreadPool threadPool = O365ThreadPool.getInstance();
			LogWriter.office365.info("Thread Pool Queue Size " + threadPool.getQueueSize());
			threadPool.runTask(backupCollector);
			LogWriter.office365.info("New BackupTask : Schedule ID :" + scheduleId + "  Backup ID : " + backupId);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in BackupTask for backup id " + backupId + " : " + LogWriter.getStackTrace(e));
		}
	}

	public void stopTask() {
		LogWriter.office365.info("API called: BackupTask.stopTask()");
	}
}
