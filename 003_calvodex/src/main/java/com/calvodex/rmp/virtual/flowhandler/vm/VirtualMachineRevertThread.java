/*
 * Reverts a virtual machine in place from its backup chain, running as one unit of work that
 * writes each stage as a restore-history step. The constructor looks up the VM, its host, the
 * latest full backup and the list of backups built on it. run() then checks in order: that no
 * VM-name conflict exists, that the per-VM lock is free, that the host connects, that the VM loads
 * and that it has no snapshots. It then powers the VM off and hands the disks, backup list and
 * augmented options to an efficient restore. hostDetails, revertOptions and changeDetails are
 * shared instance state that run() fills in before later calls read them. Throughout, a history
 * call with status -1 and parent 0 returns a step id, and a later call passing that id records the
 * outcome, with status 1 beside success messages and 0 beside failure messages.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.soap.SOAPFaultException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor does its database lookups on the caller's thread and throws from there. All
 * remote work, locking and cleanup happen in run() on whichever thread executes this Runnable.
 */
public class VirtualMachineRevertThread implements Runnable {

    VirtualMachine virtualMachine;
    Long restoreIdentifier;
    /**
     * Caller-supplied options; run() adds FULL_BACKUP_VM_IDENTIFIER, OPERATION_ORDER and
     * RESTORE_TYPE to this same object before passing it on.
     */
    JSONObject revertOptions;
    /**
     * Identifier of the most recent full backup of this VM; it selects both the backup list and
     * the disk info used in run().
     */
    Long fullbackupvmIdentifier;
    Long backupid;
    /**
     * Hashtables with BACKUP_IDENTIFIER, PATH, REPOSITORY_ID and encryption keys. The code treats
     * index 0 as the full backup, later indices as incrementals, and the last index as the most
     * recent backup.
     */
    ArrayList backedupDetailsList;
    Hashtable vmDetails;
    /**
     * Host connection fields read by connectToServer(); run() later adds VMXSPEC and SSL to it, so
     * the restore calls receive them.
     */
    Hashtable hostDetails;
    VMOperations vmOp;
    /**
     * Set to false here and never changed in the shown code; it is passed as is to
     * setFullDiskDiff.
     */
    Boolean isStarSupported;
    /**
     * Overwritten by whichever method runs last: run() loads it for the most recent backup,
     * revertFullBackup() for the backup of the first list entry.
     */
    Hashtable changeDetails;

    /**
     * Disk ids chosen for this restore, loaded in run() before any method that filters disk info
     * by them.
     */
    ArrayList<Integer> selectedDiskIds;

    /**
     * Throws if the VM has no backed-up entries, because element 0 of the list is read without a
     * size check. A missing VSPHERE_HOST_ID or BACKUP_IDENTIFIER likewise fails here, before any
     * thread is started.
     */
    public VirtualMachineRevertThread(Long restoreIdentifier, Long vmId, JSONObject revertOptions) throws Exception {
        this.virtualMachine = null;
        this.restoreIdentifier = null;
        this.revertOptions = null;
        fullbackupvmIdentifier = null;
        backupid = null;
        backedupDetailsList = null;
        vmDetails = null;
        hostDetails = null;
        vmOp = null;
        isStarSupported = false;
        changeDetails = null;
        // revertOptions must be non-null, since toString() is called on it at once.
        LogWriter.virtual.info("API called: VirtualMachineRevertThread(" + vmId + "," + revertOptions.toString() + ")");
        this.virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(vmId);
        this.restoreIdentifier = restoreIdentifier;
        this.revertOptions = revertOptions;
        this.vmDetails = RevertUtil.getVMDetails(vmId);
        // VSPHERE_HOST_ID may be stored as any type; it is parsed through its string form, so a
        // non-numeric value throws NumberFormatException.
        this.hostDetails = RevertUtil.getServerDetails(Long.parseLong(vmDetails.get("VSPHERE_HOST_ID").toString()));
        this.fullbackupvmIdentifier = RevertUtil.getLatestFullBackupvmIdentifier(virtualMachine.getVmId());
        // Integer.MAX_VALUE is passed as the limit argument, so the list is requested without a
        // practical cap.
        this.backedupDetailsList = RevertUtil.getBackedUpDetailsList(fullbackupvmIdentifier, (long) Integer.MAX_VALUE);
        // backupid comes from the first, full-backup entry; only revertFullBackup() reads it.
        this.backupid = RevertUtil.getBackupId(Long.parseLong(((Hashtable) backedupDetailsList.get(0)).get("BACKUP_IDENTIFIER").toString()));
        LogWriter.virtual.severe("VirtualMachineRevertThread Object Created");
    }

    /**
     * Every failure inside is caught and ends in the finally block, so the thread never throws.
     * The finally block records the operation order, releases the lock if this thread holds it,
     * and closes any server connection.
     */
    @Override
    public void run() {

        try {
            LogWriter.virtual.info("API called: VirtualMachineRevertThread.run()");
            LogWriter.virtual.info("Inside : VirtualMachineRevertThread.run() vmDetails.get(\"NEW_VM_NAME\") " + vmDetails.get("VM_NAME") + " vmDetails.get(\"VM_ID\") " + vmDetails.get("VM_ID"));
            // Checks the VM's current name against its own id. A true status is treated as a
            // conflict with another VM of the same name.
            JSONObject retval = VMRestoreServer.checkVMName(0L, new ArrayList(Arrays.asList(vmDetails.get("VM_NAME").toString())), new ArrayList(Arrays.asList(vmDetails.get("VM_ID").toString())), false);
            if (retval.getBoolean("status")) {

                long tempStepId;
                // isvCenter chooses the message only. Both branches open a failed step and close
                // it at once with status 0, under the first returned step id.
                if (retval.has("isvCenter")) {
                    // Names in vmNames are URL-encoded and decoded as UTF-8 for display. For
                    // example, "web%20server" or "web+server" becomes "web server".
                    tempStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Restoration failed due to conflict in VM name - " + URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(), "UTF-8"), 0, -1, "The vCenter managing the selected host already contains VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.", Long.parseLong(vmDetails.get("VM_ID").toString()), 0, false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Restoration failed due to conflict in VM name " + URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(), "UTF-8"), 0, 0, "The vCenter managing the selected host already contains VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.", Long.parseLong(vmDetails.get("VM_ID").toString()), tempStepId, false);
                } else {
                    tempStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Restoration failed due to conflict in VM name - " + URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(), "UTF-8"), 0, -1, "The Destination Host already contains the VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.", Long.parseLong(vmDetails.get("VM_ID").toString()), 0, false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Restoration failed due to conflict in VM name(s) " + URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(), "UTF-8"), 0, 0, "The Destination Host already contains the VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.", Long.parseLong(vmDetails.get("VM_ID").toString()), tempStepId, false);
                }
                LogWriter.virtual.info("Name conflict on retry restore for VM " + vmDetails.get("NEW_VM_NAME").toString());
                // Thrown before lockCheck(), so the finally block finds no lock held by this
                // thread and releases nothing.
                throw new Exception("Restoration of VM - " + vmDetails.get("NEW_VM_NAME").toString() + " stopped!");
            }
            // Aborts rather than waiting when another backup or restore holds the VM. The history
            // records an opened step and its failure in one pass.
            if (virtualMachine.isLocked()) {
                LogWriter.virtual.info("VirtualMachineRevertThread has been aborted");
                Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Revert of " + vmDetails.get("VM_NAME").toString() + " aborted.", 0, -1, "Backup/Restore process is already running for the same virtual machine. Please try after sometime.", virtualMachine.getVmId(), 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Revert of " + vmDetails.get("VM_NAME").toString() + " aborted.", 0, 0, "Backup/Restore process is already running for the same virtual machine. Please try after sometime.", virtualMachine.getVmId(), stepId, false);
                LogWriter.virtual.severe("VirtualMachineRevertThread : Revert of " + vmDetails.get("VM_NAME").toString() + " aborted");
                throw new Exception("Revert of " + vmDetails.get("VM_NAME").toString() + " aborted");
            }
            LogWriter.virtual.info("VirtualMachineRevertThread : Lock seems to be available; Hence VirtualMachineRevertThread is going for the lock.");
            // The lock must be taken before the connection and power-off steps. From here on, the
            // finally block is responsible for releasing it.
            virtualMachine.lockCheck();
            // connectToServer() reports its own failures to the history and returns null instead
            // of throwing. The null check below turns that into an exception.
            vmOp = connectToServer();
            if (vmOp == null) {
                throw new Exception("Server Connection Could not be Created");
            }
            try {
                String vmName = (String) vmDetails.get("VM_NAME");
                // The first lookup passes false; only if it fails is a second lookup tried with
                // true. The VM counts as missing only when both fail.
                if (!vmOp.loadVMObject(vmName, virtualMachine.getUuid(), false) && !vmOp.loadVMObject(vmName, virtualMachine.getUuid(), true)) {
                    LogWriter.virtual.severe("VirtualMachineRevertThread :  Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded");
                    Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Loading virtual machine " + vmDetails.get("VM_NAME").toString(), 0, -1, "Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded", virtualMachine.getVmId(), 0, false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Loading virtual machine " + vmDetails.get("VM_NAME").toString() + " failed.", 0, 0, "Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded", virtualMachine.getVmId(), stepId, false);
                    throw new Exception("Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded");
                }
                // The "moid=" prefix is added here, and the spec and SSL thumbprint go into
                // hostDetails. That lets performEfficientRestore receive them through the same
                // table.
                String vmxSpec = "moid=" + vmOp.getVmxSpec();
                String sslThumbPrint = vmOp.getSSLThumbPrint();
                hostDetails.put("VMXSPEC", vmxSpec);
                hostDetails.put("SSL", sslThumbPrint);
            } catch (Exception e) {
                LogWriter.virtual.severe("VirtualMachineRevertThread : Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded");
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                throw new Exception("Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be loaded");
            }
            // A VM with snapshots stops the revert before power-off, so the VM stays running in
            // that case.
            if (vmOp.hasSnapshot()) {
                LogWriter.virtual.severe("VirtualMachineRevertThread : Virtual machine " + vmDetails.get("VM_NAME").toString() + " has snapshots");
                Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Snapshot(s) were found for " + vmDetails.get("VM_NAME").toString(), 0, -1, "Please remove the snapshots for " + vmDetails.get("VM_NAME").toString(), virtualMachine.getVmId(), 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Snapshot(s) were found for " + vmDetails.get("VM_NAME").toString(), 0, 0, "Please remove the snapshots for " + vmDetails.get("VM_NAME").toString(), virtualMachine.getVmId(), stepId, false);
                throw new Exception("Revert cannot proceed with snapshots. Please remove snapshots");
            }
            // Declared outside the try so the catch can close the power-off step. If the first
            // history call itself throws, the catch closes against a null parent.
            Long stepId = null;
            try {
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Powering off virtual machine " + vmDetails.get("VM_NAME").toString(), 0, -1, "Virtual machine " + vmDetails.get("VM_NAME").toString() + " is being powered down", virtualMachine.getVmId(), 0, false);
                vmOp.powerOffVM();
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Powering off virtual machine " + vmDetails.get("VM_NAME").toString() + " successful.", 1, 1, "Virtual machine " + vmDetails.get("VM_NAME").toString() + " has been powered down", virtualMachine.getVmId(), stepId, false);
            } catch (Exception ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Powering off virtual machine " + vmDetails.get("VM_NAME").toString() + " unsuccessful.", 0, 0, "Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be powered down", virtualMachine.getVmId(), stepId, false);
                throw new Exception("Virtual machine " + vmDetails.get("VM_NAME").toString() + " could not be powered down");
            }
            selectedDiskIds = new ArrayList();
            // The selection is loaded by restore id and replaces the empty list created just
            // above.
            selectedDiskIds = RestoreCollector.getSelectedDiskIds(restoreIdentifier);
            LogWriter.virtual.info("selectedDiskIds:" + selectedDiskIds);
            try {
                JSONArray backedupDiskDetails = RestoreCollector.getSelectedDisksInfo(selectedDiskIds, fullbackupvmIdentifier);
                // FULL_BACKUP_VM_IDENTIFIER, OPERATION_ORDER and RESTORE_TYPE 3 are written into
                // the caller's options, so the restore call receives them together with its other
                // arguments.
                revertOptions.put("FULL_BACKUP_VM_IDENTIFIER", fullbackupvmIdentifier);
                // With one full backup and three incrementals, the size is 4 and OPERATION_ORDER
                // is 2. A list holding only the full backup gives -1.
                revertOptions.put("OPERATION_ORDER", backedupDetailsList.size() - 2);
                revertOptions.put("RESTORE_TYPE", 3);
                // The last list entry is taken as the most recent backup. Its BACKUP_IDENTIFIER is
                // mapped to a backup id, which selects the change details loaded next.
                long backupIdForRecentBackup = RevertUtil.getBackupId(Long.parseLong(((Hashtable) backedupDetailsList.get(backedupDetailsList.size() - 1)).get("BACKUP_IDENTIFIER").toString()));
                changeDetails = RevertUtil.getChangedDetails(virtualMachine.getVmId().longValue(), backupIdForRecentBackup);
                // The backed-up disk info, full backup list and host details, now carrying VMXSPEC
                // and SSL, go to one call. The fourth argument is null and the fifth false.
                vmOp.performEfficientRestore(backedupDiskDetails, backedupDetailsList, hostDetails, null, false, virtualMachine.getVmId(), revertOptions);
                LogWriter.virtual.info("VirtualMachineRevertThread : Revert successful.");
            } catch (Exception e) {
                e.printStackTrace();
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                Long revertStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting virtual machine " + vmDetails.get("VM_NAME").toString(), 0, -1, "Reverting virtual machine " + vmDetails.get("VM_NAME").toString() + " started.", virtualMachine.getVmId(), 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting virtual machine " + vmDetails.get("VM_NAME").toString() + " failed.", 0, 0, e.getMessage(), virtualMachine.getVmId(), revertStepId, false);
                LogWriter.virtual.severe("VirtualMachineRevertThread : Revert failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including name conflicts and lock aborts, with the VM id
            // only.
            VirtualRestoreServerUtil.setOperationOrder(virtualMachine.getVmId());
            // The check keeps exits that happen before lockCheck() from releasing a lock this
            // thread never took.
            if (virtualMachine.lock.isHeldByCurrentThread()) {
                virtualMachine.lockRelease();
            }
            if (vmOp != null) {
                vmOp.closeConnection();
            }

        }

    }

    /**
     * Restores the first list entry through setFullDiskDiff and returns true on success. On any
     * failure it writes a failed history step with the exception message and returns false instead
     * of throwing. It requires vmOp, hostDetails and selectedDiskIds to be set, as run() does
     * before its restore step.
     */
    private boolean revertFullBackup() {
        Date startDate = new Date();
        Long fullRestime = 0L;
        Long stepId = 0L;
        try {
            boolean successStatus = true;
            // Index 0 of the backup list is used as the full backup; its PATH, REPOSITORY_ID,
            // encryption flag and secret key build the store details.
            Hashtable FullbackupHashtable = (Hashtable) backedupDetailsList.get(0);
            changeDetails = RevertUtil.getChangedDetails(virtualMachine.getVmId().longValue(), backupid.longValue());
            // Copies the repository details into a new Hashtable, so the puts below stay local to
            // this call.
            Hashtable storeDetails = new Hashtable(RevertUtil.getRepositoryDetails(Long.valueOf(Long.parseLong(FullbackupHashtable.get("REPOSITORY_ID").toString()))));
            storeDetails.put("REPOSITORY_VM_PATH", FullbackupHashtable.get("PATH"));
            storeDetails.put("PATH", FullbackupHashtable.get("PATH"));
            // IS_ENCRYPTED is parsed through its string form, so both a Boolean and a
            // "true"/"false" string give 1 or 0.
            if (Boolean.parseBoolean(FullbackupHashtable.get("IS_ENCRYPTED").toString())) {
                storeDetails.put("IS_ENCRYPTED_INT", 1);
            } else {
                storeDetails.put("IS_ENCRYPTED_INT", 0);
            }
            storeDetails.put("SECRETKEY", FullbackupHashtable.get("SECRETKEY"));
            // On failure connectAndTestRepository() has already written its own step. The
            // exception thrown in the else branch then adds this method's failure step.
            if (connectAndTestRepository(storeDetails)) {

                JSONArray selectedDisks = null;
                // Disk info is taken for the full backup's own BACKUP_VM_IDENTIFIER, so only the
                // selected disks as they were in that backup are passed on.
                selectedDisks = RestoreCollector.getSelectedDisksInfo(selectedDiskIds, (Long) FullbackupHashtable.get("BACKUP_VM_IDENTIFIER"));
                LogWriter.virtual.info("VirtualMachineRevertThread : " + "selectedDisksInfo: " + selectedDisks);
                // stepId stays 0 until this call returns, so failures before this point close
                // their step with parent 0.
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting full backup for " + vmDetails.get("VM_NAME").toString(), fullRestime, -1, "Reverting full backup started.", virtualMachine.getVmId(), 0, false);
                // Only VMs whose IS_STAR_SUPPORTED parses as false get this path; the others throw
                // an exception that asks for a disk or full restore instead.
                if (!Boolean.parseBoolean(vmDetails.get("IS_STAR_SUPPORTED").toString())) {
                    vmOp.setFullDiskDiff(hostDetails, storeDetails, changeDetails, selectedDisks, isStarSupported,
                            virtualMachine.getVmId(), restoreIdentifier, Integer.valueOf(5), null);
                    // Network repositories are disconnected after the restore. A failed disconnect
                    // is only logged and does not change the returned status.
                    if (!(Boolean) storeDetails.get("IS_LOCAL")) {
                        // Disconnect from the network share; failures are only logged
                        NativeException nativeException = new NativeException();
                        boolean flag = VMNativeHandler.validateConnectRepository(storeDetails, "disconnect", nativeException);
                        if (nativeException.isExceptionOccured()) {
                            try {
                                throw new Exception(nativeException);
                            } catch (Exception ex) {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                                LogWriter.virtual.severe("VirtualMachineRevertThread : " + nativeException.toString());
                            }
                        }
                        LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Disconnecting from share status : " + flag);
                    } else {
                        LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Disconnecting from share status : " + "Local Path");
                    }
                    // Elapsed milliseconds since the method started, taken after the disconnect.
                    fullRestime = new Date().getTime() - startDate.getTime();
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting full backup for " + vmDetails.get("VM_NAME").toString(), 0, 1, "Reverting full backup completed.", virtualMachine.getVmId(), stepId, false);
                    return successStatus;
                } else {
                    throw new Exception("Could not perform revert on this backup. Please perform disk or full restore.");
                }
            } else {
                throw new Exception("Repository is either disabled or deleted");
            }

        } catch (Exception e) {
            // The catch covers repository, disk-info, restore and history failures alike, and the
            // exception message becomes the step's detail text.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            fullRestime = new Date().getTime() - startDate.getTime();
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting full backup for " + vmDetails.get("VM_NAME").toString() + " failed.", 0, 0, e.getMessage(), virtualMachine.getVmId(), stepId, false);
            LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Reverting full backup for " + vmDetails.get("VM_NAME").toString() + " failed.");
            return false;
        }
    }

    /**
     * Applies entries 1 to size-1 of the backup list in order through performIncRestore. It stops
     * at the first failure and returns false, so later incrementals are never applied on top of a
     * missing one. A list with only the full backup returns true at once.
     */
    private boolean revertIncrementalBackups() {
        int i = 1;
        // i advances only after an entry succeeds. In a four-entry list the steps are numbered 1,
        // 2 and 3, matching the list indices.
        while (i < backedupDetailsList.size()) {
            Date startDate = new Date();
            Long incResTime = 0L;
            Long stepId = 0L;
            try {
                // Each iteration copies its entry and loads fresh repository details, so
                // incrementals stored in different repositories each get their own connection.
                Hashtable backedupDetailsHashtable = new Hashtable((Hashtable) backedupDetailsList.get(i));
                Hashtable incrementalStoreDetails = new Hashtable(RevertUtil.getRepositoryDetails(Long.valueOf(Long.parseLong(backedupDetailsHashtable.get("REPOSITORY_ID").toString()))));
                incrementalStoreDetails.put("REPOSITORY_VM_PATH", backedupDetailsHashtable.get("PATH"));
                // REPOSITORY_VM_PATH comes from this incremental, while PATH always comes from the
                // full backup at index 0.
                incrementalStoreDetails.put("PATH", (((Hashtable) this.backedupDetailsList.get(0)).get("PATH")));
                // The value set here is replaced by the string-based check just after it.
                incrementalStoreDetails.put("IS_ENCRYPTED_INT", ((Boolean) backedupDetailsHashtable.get("IS_ENCRYPTED")).booleanValue() ? 1 : 0);
                if (Boolean.parseBoolean(backedupDetailsHashtable.get("IS_ENCRYPTED").toString())) {
                    incrementalStoreDetails.put("IS_ENCRYPTED_INT", 1);
                } else {
                    incrementalStoreDetails.put("IS_ENCRYPTED_INT", 0);
                }
                incrementalStoreDetails.put("SECRETKEY", backedupDetailsHashtable.get("SECRETKEY"));
                // Each incremental connects and validates its own repository before its disks are
                // read. A failed check throws to the catch, which ends the loop.
                if (connectAndTestRepository(incrementalStoreDetails)) {
                    JSONArray selectedDisks = null;
                    selectedDisks = RestoreCollector.getSelectedDisksInfo(selectedDiskIds, (Long) backedupDetailsHashtable.get("BACKUP_VM_IDENTIFIER"));
                    LogWriter.virtual.info("VirtualMachineRevertThread : " + "selectedDisksInfo: " + selectedDisks);
                    stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting incremental backup " + i + " for " + vmDetails.get("VM_NAME").toString(), incResTime, -1, "Reverting incremental backup " + i + " started.", virtualMachine.getVmId(), 0, false);
                    // Uses the shared vmOp connection and hostDetails from run(), with this
                    // entry's store details and the disks selected for its BACKUP_VM_IDENTIFIER.
                    vmOp.performIncRestore(hostDetails, incrementalStoreDetails, selectedDisks, virtualMachine.getVmId(), restoreIdentifier);
                    if (!(Boolean) incrementalStoreDetails.get("IS_LOCAL")) {
                        // Disconnect from the network share; failures are only logged
                        NativeException nativeException = new NativeException();
                        boolean flag = VMNativeHandler.validateConnectRepository(incrementalStoreDetails, "disconnect", nativeException);
                        if (nativeException.isExceptionOccured()) {
                            try {
                                throw new Exception(nativeException);
                            } catch (Exception ex) {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                                LogWriter.virtual.severe("VirtualMachineRevertThread : " + nativeException.toString());
                            }
                        }
                        LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Disconnecting from share status : " + flag);
                    } else {
                        LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Disconnecting from share status : " + "Local Path");
                    }
                    incResTime = new Date().getTime() - startDate.getTime();
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting incremental backup " + i + " for " + vmDetails.get("VM_NAME").toString(), 0, 1, "Reverting incremental backup " + i + " completed.", virtualMachine.getVmId(), stepId, false);

                } else {
                    throw new Exception("Repository is either disabled or deleted");
                }

                // Reached only when every step above succeeded; the catch below returns before the
                // increment.
                i++;
            } catch (Exception e) {
                // Records the failure against the step opened for this index, or against parent 0
                // if the failure came before it.
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                incResTime = new Date().getTime() - startDate.getTime();
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Reverting incremental backup " + i + " for " + vmDetails.get("VM_NAME").toString() + " failed.", 0, 0, e.getMessage(), virtualMachine.getVmId(), stepId, false);
                LogWriter.virtual.severe("VirtualMachineRevertThread : " + "Reverting incremental backup " + i + " for " + vmDetails.get("VM_NAME").toString() + " failed.");
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                return false;
            }
        }

        return true;
    }

    /**
     * Opens a "Connecting" step, checks the host's state flags in order, then builds a
     * VMOperations session. Any failure closes the step with its message and returns null, never
     * throwing. run() treats that null as a fatal error.
     */
    private VMOperations connectToServer() throws Exception {
        LogWriter.virtual.info("API called: VirtualMachineRevertThread.connectToServer()");

        VMOperations vmOp = null;
        String hostServer = null;
        Long connectionTime;
        // The step is opened before any check, so every failure path below has a parent id to
        // close.
        Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to server " + hostDetails.get("SERVER_NAME"), 0, -1, "Connection to server has been established", virtualMachine.getVmId(), 0, false);
        try {
            Date tempDate = new Date();

            hostServer = (String) hostDetails.get("SERVER_NAME");
            String userName = (String) hostDetails.get("USER_NAME");
            String password = (String) hostDetails.get("PASSWORD");
            // PORT is parsed from its string form, so both numeric and string values work; a
            // non-numeric value falls to the outer catch.
            Integer port = Integer.parseInt(hostDetails.get("PORT").toString());
            URL hostURL = null;
            try {
                hostURL = new URL("https://" + hostServer + ":" + port + "/sdk");
            } catch (MalformedURLException ex) {
                Logger.getLogger(BackupCollector.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A CONFIG_STATUS of "0" stops the connection and asks for a configuration refresh.
            // The checks then go in order: deleted, disabled, licensed, each with its own message.
            if (!hostDetails.get("CONFIG_STATUS").toString().equals("0")) {

                if (!((Boolean) hostDetails.get("IS_DELETED"))) {

                    if (!((Boolean) hostDetails.get("IS_DISABLED"))) {

                        if ((Boolean) hostDetails.get("IS_LICENSED")) {

                            try {
                                // A SOAP fault gets a lock-down hint, and any other error a
                                // generic message. Both close the step and rethrow to the outer
                                // catch, which closes it a second time with the new message.
                                vmOp = new VMOperations(hostURL, userName, password);
                            } catch (SOAPFaultException e) {
                                connectionTime = 0L;
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Server :" + hostServer + " could not be contacted.", connectionTime, 0, e.getMessage(), virtualMachine.getVmId(), stepId, false);
                                throw new Exception("Could not connect to Server. Lock-Down mode may be enabled on the server.");
                            } catch (Exception e) {
                                connectionTime = 0L;
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Server :" + hostServer + " could not be contacted.", connectionTime, 0, e.getMessage(), virtualMachine.getVmId(), stepId, false);
                                throw new Exception("Server could not be contacted");
                            }
                            // Elapsed milliseconds from just before the checks until the session
                            // exists, recorded on the successful close.
                            connectionTime = new Date().getTime() - tempDate.getTime();
                            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connected to server " + hostServer, connectionTime, 1, "Connection to server has been established", virtualMachine.getVmId(), stepId, false);
                        } else {
                            throw new Exception("Server has not been licensed");
                        }
                    } else {
                        throw new Exception("Server has been disabled");
                    }
                } else {
                    throw new Exception("Server has been deleted");
                }
            } else {
                throw new Exception("Server configuration needs to be updated. Please refresh the server configuration.");
            }
        } catch (Exception ex) {
            // hostServer is still null if the failure happened before SERVER_NAME was read.
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to server " + hostServer, 0, 0, ex.getMessage(), virtualMachine.getVmId(), stepId, false);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            // Null is the only failure signal this method gives the caller.
            vmOp = null;
        }
        return vmOp;
    }

    /**
     * Returns true only for a repository that is enabled and not deleted and then passes
     * validation. A local repository needs a successful folder check; a network repository needs a
     * successful connect with no native exception. Every path writes the outcome as a history step
     * under the one opened here.
     */
    private boolean connectAndTestRepository(Hashtable repoDetails) {

        // The logged copy leaves out PASSWORD and SECRETKEY, while the full table is still used
        // for the connect calls.
        Hashtable tempDetails = new Hashtable(repoDetails);
        tempDetails.remove("PASSWORD");
        tempDetails.remove("SECRETKEY");
        LogWriter.virtual.info("API called: VirtualMachineRevertThread.connectAndTestRepository(" + tempDetails + ")");
        Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to repository " + repoDetails.get("REPOSITORY_NAME"), 0, -1, "Trying to connect to repository " + repoDetails.get("REPOSITORY_NAME"), virtualMachine.getVmId(), 0, false);
        Long repoConnectionTime;
        Date tempDate = new Date();
        // IS_ENABLED and IS_DELETED are cast to Boolean, so both must be present as Boolean
        // values.
        if ((Boolean) (repoDetails.get("IS_ENABLED")) && !((Boolean) (repoDetails.get("IS_DELETED")))) {
            NativeException nativeEx = new NativeException();

            if ((Boolean) repoDetails.get("IS_LOCAL")) {
                // Local repositories are checked by path alone, with empty strings in the two
                // middle arguments and true as the last.
                JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(), "", "", true);
                try {
                    // Only a retVal of "Success" passes; any other value closes the step as failed
                    // and returns false.
                    if (status.get("retVal").toString().equals("Success")) {
                        LogWriter.virtual.severe("VirtualMachineRevertThread : Connecting to LocalPath");
                    } else {
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to Repository " + repoDetails.get("REPOSITORY_NAME"), 0, 0, "Error : The specified folder is not present!", virtualMachine.getVmId(), stepId, false);
                        LogWriter.virtual.severe("VirtualMachineRevertThread : Error : The specified folder is not present!");
                        return false;
                    }
                } catch (JSONException ex) {
                    LogWriter.virtual.severe("VirtualMachineRevertThread : " + ex.getMessage());
                }
            } else {
                // AGENT_PUSHED may carry "<pushed>;<agent guid>"
                String agentPushed = repoDetails.get("AGENT_PUSHED").toString();
                String agentGuid = null;
                boolean isLatestAgent = false;
                boolean isAgentDeleted = true;
                Long repositoryId = Long.parseLong(repoDetails.get("REPOSITORY_ID").toString());
                // For "true;abc-123" the flag becomes "true" and the guid "abc-123". If that
                // guid's agent is not the latest installed, the agent is deleted for this
                // repository.
                if (agentPushed.contains(";")) {
                    String[] agentDetails = agentPushed.split(";");
                    agentPushed = agentDetails[0];
                    agentGuid = agentDetails[1];
                    // A guid of "-" skips the agent checks. Because agentGuid is then non-null,
                    // the deletion below is skipped too.
                    if (!agentGuid.equals("-")) {
                        if (agentPushed.equals("true")) {
                            isLatestAgent = VMRepositoryServer.isLatestAgentInstalled(agentGuid);
                            if (!isLatestAgent) {
                                isAgentDeleted = VMRepositoryServer.deleteAgent(repositoryId);
                            }
                        }
                    }
                }
                // A plain "true" with no guid part leaves agentGuid null, so the agent is deleted
                // for this repository.
                if (agentPushed.equals("true") && agentGuid == null) {
                    isAgentDeleted = VMRepositoryServer.deleteAgent(repositoryId);
                }
                if (agentPushed.equals("false") && isAgentDeleted == true) {
                }

                // The connect attempt can fail in two ways: a false return or a flag set on
                // nativeEx. Each one closes the step with "Unable to validate Repository" and
                // returns false.
                if (!VMNativeHandler.validateConnectRepository(repoDetails, "connect", nativeEx)) {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to Repository " + repoDetails.get("REPOSITORY_NAME"), 0, 0, "Unable to validate Repository", virtualMachine.getVmId(), stepId, false);
                    LogWriter.virtual.severe("VirtualMachineRevertThread : Unable to validate Repository");
                    return false;
                }

                if (nativeEx.isExceptionOccured()) {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to Repository " + repoDetails.get("REPOSITORY_NAME"), 0, 0, "Unable to validate Repository", virtualMachine.getVmId(), stepId, false);
                    LogWriter.virtual.severe("VirtualMachineRevertThread : Unable to validate Repository");
                    return false;
                }

            }
            // Measured from just after the opening step, so it covers the local folder check or
            // the agent handling plus the connect.
            repoConnectionTime = new Date().getTime() - tempDate.getTime();
            // This duration is stored in milliseconds, like the other steps.
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connected to repository " + repoDetails.get("REPOSITORY_NAME"), repoConnectionTime, 1, "Connection to repository has been established", virtualMachine.getVmId(), stepId, false);
            return true;
        } else {
            // A disabled or deleted repository fails before any connect is tried, and the step is
            // closed as failed.
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0, 0, "Repository is either Disabled or Deleted", virtualMachine.getVmId(), stepId, false);
            LogWriter.virtual.severe("VirtualMachineRevertThread : Repository is either Disabled or Deleted");
            return false;
        }
    }
}
