/*
 * Entry points that start virtual machine restore and revert jobs after gating them on license
 * validity and server load. A job is refused when the license has expired or when five or more
 * backups and restores are active; each refusal is recorded as a pair of linked history steps.
 * revertTrigger hands a RevertCollector to the shared VirtualThreadPool and returns at once.
 * runTask registers the restore through RestoreCollectionManager, runs a RestoreCollector and
 * polls until it completes, then sets the static completed flag read by isCompleted. retryRunTask
 * clears the old steps for the failed VMs, refreshes their data, and re-runs either a revert or a
 * restore limited to those VMs.
 */
package com.calvodex.rmp.virtual.flowhandler.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The method to invoke for the thread of the user initiated job. This is the
 * entry class of the job
 *
 */
public class RestoreTask {

    /**
     * A single static flag for the whole process, not one per restore ID. runTask sets it to true
     * once its collector reports completion, and isCompleted returns it.
     */
    public static boolean completed = false;

    /**
     * Method to trigger the revert of the given VMs
     *
     * @param restoreIdentifier The RESTORE IDENTIFIER of the RMPVMRestore
     * details
     * @param vmlist The VM list to be reverted
     * @param poweronstatus The power on status of the VMs to be reverted
     * @throws java.lang.Exception throws exception
     */
    public static void revertTrigger(Long restoreIdentifier, JSONArray vmlist, Boolean poweronstatus) throws Exception {
		// Starts a revert of the given VMs without waiting for it to finish. vmlist must be
		// non-null, because it is logged before any check runs.
		LogWriter.virtual.info("API called: RestoreTask.revertTrigger("+restoreIdentifier+","+vmlist.toString()+","+poweronstatus+")");
        // Zero days left counts as expired. Unlike runTask, there is no easy-backup exemption
        // here, and no status update or mail is sent; only the two history steps are written.
        if (LicenseUtil.getDaysToExpire() <= 0) {  // Checking License status

            // Adds a top-level step (parent id 0). Its returned id is passed as the parent of the
            // next step, so the failure appears nested under it.
            long parentid = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Processing data for restoration", 0, -1, "License has expired. Please upgrade your license.", 0, 0, false);
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Processing data for restoration failed", 0, 0, "License has expired. Please upgrade your license.", 0, parentid, false);
            return;
        }
        VirtualThreadPool threadPool = VirtualThreadPool.getInstance();
        long parentId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Processing data for restoration", 0, -1, "Collecting data for restoration has been started", 0, 0, false);
        // startDate and refreshTime are taken back to back with no work between them. The duration
        // recorded at the next line is only the gap between the two Date calls.
        Date startDate = new Date();
        long refreshTime = new Date().getTime() - startDate.getTime();
        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Restoration data processed successfully", refreshTime, 1, "Collecting data for restoration completed", 0, parentId, false);


        try {
            // Sums active backups and active restores. For example, 3 + 2 = 5 reaches the limit
            // and the revert is refused, while 4 lets it proceed.
            int totalActiveBkpRstrTasks = VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active");
            LogWriter.virtual.info("Inside : RestoreTask.revertTrigger() getActiveBackups + getActiveRestores " + totalActiveBkpRstrTasks);
            if (totalActiveBkpRstrTasks >= 5) {
                // Writes the busy parent step and a child step linked to it, then marks the
                // restore as failed before sending the mail.
                long refreshStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Checking whether the Server is busy with tasks", 0, -1, "Checking whether the Server is busy with tasks", Long.MAX_VALUE, 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Server is busy with backup/restore/health check tasks", 0, 0, "Server is busy with backup/restore/health check tasks.Please retry after sometime.", Long.MAX_VALUE, refreshStepId, false);
                VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Failed", "Server is busy with backup/restore/health check tasks.");
                LogWriter.virtual.info("Server is busy with backup/restore/health check tasks. Revert failed!");
                //mail
                JSONObject notifydetails = MailInfoVM.setVMRestoreMailInfo(restoreIdentifier, OperationstatusMailnotification.Failure, VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreIdentifier));
                LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreTask.runTask()-vmware/hyperv failure");
                // An environment value of 2 selects the Hyper-V restore notification; any other
                // value sends the VMware one. The environment is looked up once for the mail
                // details and again here.
                NotificationAPI.notifyVM(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreIdentifier) == 2 ? NotificationType.HyperVRestore : NotificationType.VMWareRestore, notifydetails);
                return;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

        }
        // Carries the power-on choice to RevertCollector. retry is false here; retryRunTask sends
        // true.
        JSONObject reverInfo = new JSONObject();
        reverInfo.put("powerstatus", poweronstatus);
        reverInfo.put("retry", false);


        RevertCollector revertCollector = new RevertCollector(restoreIdentifier, vmlist, reverInfo);
        // Runs the revert on the pool; unlike runTask, this method does not wait for it.
        threadPool.runTask(revertCollector);
    }

    /**
     * Method to perform the task for given task object
     *
     * @param restoreId The restoreId
     */
    public static void runTask(Long restoreId) {
		// Runs a full restore for restoreId and blocks the calling thread until the collector
		// reports completion.
		LogWriter.virtual.info("API called: RestoreTask.runTask() restoreId "+ restoreId);

        // Restores made for easy backup skip the license check. On expiry, this path also marks
        // the restore as failed and sends the failure mail.
        if (LicenseUtil.getDaysToExpire() <= 0 && !VirtualRestoreServerUtil.isRestoreForEasyBackup(restoreId)){  // Checking License status

            long parentid = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Processing data for restoration", 0, -1, "License has expired. Please upgrade your license.", 0, 0, false);
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Processing data for restoration failed", 0, 0, "License has expired. Please upgrade your license.", 0, parentid, false);
            VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0, "Failed", "License has expired.");
            //mail
            JSONObject notifydetails = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure, VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId));
            LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreTask.runTask()-vmware/hyperv failure");
            NotificationAPI.notifyVM(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2 ? NotificationType.HyperVRestore : NotificationType.VMWareRestore, notifydetails);
            return;
        }
        try {
            int totalActiveBkpRstrTasks = VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active");
            LogWriter.virtual.info("Inside : RestoreTask.runTask() getActiveBackups + getActiveRestores " + totalActiveBkpRstrTasks);
            if (totalActiveBkpRstrTasks >= 5) {
                long refreshStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Checking whether the Server is busy with tasks", 0, -1, "Checking whether the Server is busy with tasks", Long.MAX_VALUE, 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Server is busy with backup/restore/health check tasks", 0, 0, "Server is busy with backup/restore/health check tasks.Please retry after sometime.", Long.MAX_VALUE, refreshStepId, false);
                VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0, "Failed", "Server is busy with backup/restore/health check tasks.");
                LogWriter.virtual.info("Server is busy with backup/restore/health check tasks. Restoration failed!");
                //mail
                JSONObject notifydetails = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure, VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId));
                LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreTask.runTask()-vmware/hyperv failure");
                NotificationAPI.notifyVM(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2 ? NotificationType.HyperVRestore : NotificationType.VMWareRestore, notifydetails);
                return;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

        }
        // registerRestore uses putIfAbsent. If the ID is already registered, it only logs, and the
        // lookup below returns the existing Restore, which a new collector then runs.
        Restore restore = null;

        VirtualThreadPool threadPool = VirtualThreadPool.getInstance();
        try {
            RestoreCollectionManager rcm = RestoreCollectionManager.getCollectionManager();
            rcm.registerRestore(restoreId);
            restore = rcm.getRestoreObject(restoreId);
            // Returns without starting a collector and leaves completed unchanged.
            if (restore == null) {
                LogWriter.virtual.info("RestoreTask : No Such Restore Object");
                return;
            }
            LogWriter.virtual.info("Thread Pool Queue Size " + threadPool.getQueueSize());
            RestoreCollector backupCollector = new RestoreCollector(restore);
            threadPool.runTask(backupCollector);
            LogWriter.virtual.info("New RestoreTask : Restore ID : " + restoreId);
            // Polls every 10 seconds. For example, a collector that finishes after 25 seconds is
            // seen at the third check, about 30 seconds in. A collector that never completes keeps
            // this thread looping.
            while (!backupCollector.isCompleted()) {
                try {
                    Thread.sleep(10000L); // wait for 10s
                } catch (InterruptedException e) {
                    // On interrupt the interrupt status is restored and the wait stops.
                    LogWriter.virtual.info("RestoreTask Thread sleep exception occurred");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Set only when the collector finishes normally. An interrupt or an exception returns
            // before this line.
            completed = true;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            LogWriter.virtual.info("New Restore Task Error");

        }
    }

    /**
     * Re-runs a restore or revert for only the VMs whose IDs are in failedVMs. If the license has
     * expired, only history steps are written; there is no status update or mail.
     */
    public static void retryRunTask(Long restoreId, ArrayList<Long> failedVMs) {
		LogWriter.virtual.info("API called: RestoreTask.retryRunTask() failedVMs " + failedVMs);

        if (LicenseUtil.getDaysToExpire() <= 0 && !VirtualRestoreServerUtil.isRestoreForEasyBackup(restoreId)) { // Checking License status

            long parentId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Processing data for restoration", 0, -1, "License has expired. Please upgrade your license.", 0, 0, false);
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Processing data for restoration failed", 0, 0, "License has expired. Please upgrade your license.", 0, parentId, false);
            return;
        }
        try {
            int totalActiveBkpRstrTasks = VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active");
            LogWriter.virtual.info("Inside : RestoreTask.retryRunTask() getActiveBackups + getActiveRestores " + totalActiveBkpRstrTasks);
            if (totalActiveBkpRstrTasks >= 5) {
                long parentId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Checking whether the Server is busy with tasks", 0, -1, "Checking whether the Server is busy with tasks", Long.MAX_VALUE, 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Server is busy with backup/restore/health check tasks", 0, 0, "Server is busy with backup/restore/health check tasks.Please retry after sometime.", Long.MAX_VALUE, parentId, false);
                VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0, "Failed", "Server is busy with backup/restore/health check tasks.Please wait till a backup/restore/health check operation completes");
                LogWriter.virtual.info("Server is busy with backup/restore tasks. Restoration failed!");
                //mail
                JSONObject notifydetails = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure, VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId));
                LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreTask.runTask()-vmware/hyperv failure");
                NotificationAPI.notifyVM(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2 ? NotificationType.HyperVRestore : NotificationType.VMWareRestore, notifydetails);
                return;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // Removes the earlier steps for the failed VMs before any new steps are added, so the
        // retry's history starts fresh for them.
        VirtualRestoreServerUtil.deleteOldRestoreSteps(restoreId, failedVMs);
        Restore restore = null;

        VirtualThreadPool threadPool = VirtualThreadPool.getInstance();
        // Stays 0 unless the environment-1 branch measures the refresh, so other environments
        // record a 0 duration.
        long refreshTime = 0;
        try {
            long refreshStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Processing data for restoration", 0, -1, "Collecting data for restoration has been started", 0, 0, false);
            Date startDate = new Date();
            // The full VM list from the stored restore. The revert path hands it to
            // RevertCollector together with failedVMs.
            JSONArray vmlist = VirtualRestoreServerUtil.getRestoredVmList(restoreId).getJSONArray("vmDetails");
            Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
            int virtualEnv = VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId);
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), virtualEnv, 0);
            // Fetches the restore row that matches both the identifier and the environment.
            // getJSONObject(0) throws if the list is empty, and the outer catch logs that.
            JSONArray jArray = VirtualRestoreServerUtil.getAllRestoreDetails(1, 0, criteria, criteria1).getJSONArray("restoreList");
            JSONObject object = jArray.getJSONObject(0);

            JSONObject vmObj = VirtualRestoreServerUtil.getRestoredVmList(restoreId);
            JSONArray vmList = vmObj.getJSONArray("vmDetails");
            Long desHostId = vmObj.getLong("destHostId");
            ArrayList<String> selVMs = new ArrayList<>();
            ArrayList<Long> selVMsIds = new ArrayList<>();
            // Picks the names and IDs of the VMs listed in failedVMs. For example, vmids 11, 12
            // and 13 with failedVMs [12] give selVMs holding VM 12's name and selVMsIds [12]. vmid
            // is parsed through toString, so both numeric and string JSON values match.
            if (vmList != null) {
                for (int temp = 0; temp < vmList.length(); temp++) {
                    if (failedVMs.contains(Long.parseLong(vmList.getJSONObject(temp).get("vmid").toString()))) {
                        selVMs.add(vmList.getJSONObject(temp).get("nameOfVm").toString());
                        selVMsIds.add(Long.parseLong(vmList.getJSONObject(temp).get("vmid").toString()));
                    }
                }
            }

            if (virtualEnv == 1) {
                // Here RESTORE_TYPE_INT is parsed from its string form. For type 4,
                // checkAndDeleteVM runs on the selected VM names before the refresh.
                if (Integer.parseInt(object.get("RESTORE_TYPE_INT").toString()) == 4) {
                    VMRestoreServer.checkAndDeleteVM(restoreId, selVMs);
                }
                //Refresh the details of the failed VMs on the destination host
                VMRestoreServer.refreshServerVMs(desHostId, selVMsIds);
                // The duration covers the optional delete check and the refresh of the failed VMs.
                refreshTime = new Date().getTime() - startDate.getTime();
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoration data processed successfully", refreshTime, 1, "Collecting data for restoration completed", 0, refreshStepId, false);

            } else {
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoration data processed successfully", refreshTime, 1, "Collecting data for restoration completed", 0, refreshStepId, false);

            }

            // Restore type 3 on VMware is retried as a revert, others are retried as a restore and waited on
            if (object.get("RESTORE_TYPE_INT").equals(3) && virtualEnv == 1) {
                JSONObject reverInfo = new JSONObject();
                /* Getting Power On Status */
                Hashtable restoreDetails = RestoreCollector.getRestoreVMDetails(restoreId);
                Hashtable operationInfo = (Hashtable) restoreDetails.get("RESTORE_INFO");
                reverInfo.put("powerstatus", operationInfo.get("POWER_ON_STATUS"));
                reverInfo.put("retry", true);
                RevertCollector revertCollector = new RevertCollector(restoreId, vmlist, reverInfo);
                // failedVMs is set before submission so the collector sees the narrowed list when
                // it starts. The revert is not waited on.
                revertCollector.failedVMs = failedVMs;
                threadPool.runTask(revertCollector);
            } else {
                RestoreCollectionManager rcm = RestoreCollectionManager.getCollectionManager();
                restore = rcm.getRestoreObject(restoreId);
                // If no Restore is held for this ID, registering it here also registers its VMs
                // through VirtualMachineManager.
                if (restore == null) {
                    LogWriter.virtual.info("RestoreTask : No Such Restore Object. So creating and registering it");
                    rcm.registerRestore(restoreId);
                    restore = rcm.getRestoreObject(restoreId);
                }
                LogWriter.virtual.info("Thread Pool Queue Size " + threadPool.getQueueSize());
                RestoreCollector restoreCollector = new RestoreCollector(restore);
                // Assigned before runTask so the collector limits itself to the failed VMs from
                // the moment it starts.
                restoreCollector.failedVMs = failedVMs;
                threadPool.runTask(restoreCollector);
                LogWriter.virtual.info("New RestoreTask : Restore ID : " + restoreId);
                // Polls every 10 seconds, like runTask, but does not set the completed flag when
                // it finishes.
                while (!restoreCollector.isCompleted()) {
                    try {
                        Thread.sleep(10000L); // wait for 10s
                    } catch (InterruptedException e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any lookup, parsing or submission failure is logged. Steps already written for this
            // retry remain in the history.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            LogWriter.virtual.info("New Restore Task Error");
        }
    }

    /**
     * Check whether given task is completed or not
     *
     * @return True/False
     */
    public static boolean isCompleted() {
        // Reflects only whether some runTask call has finished normally; it is not tied to a
        // restore ID.
        return completed;
    }
}
