/*
 * Runs one backup job over VMware or Hyper-V virtual machines and records its progress as step
 * rows. The job may be a scheduled, full, migration or health-check run. run() takes the job's
 * lock and calls doBackup, which loads the job, repository and schedule type, and first cleans up
 * after VMs that failed in the previous run. It then groups the job's VMs by host, connects to the
 * repository and checks its space, hands the work to a thread pool, and waits for the pool to
 * drain. Counting the run's step statuses then picks the success or failure path; each path
 * applies retention, closes the operation record and sends mail. The VM lookups must run before
 * the repository check, because they accumulate requiredSpace and spaceCheckRequired in fields,
 * and backupIdentifier must exist before any step row is written.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.HVBackupServer;
import com.calvodex.rmp.virtual.backup.VMBackupServer;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.LicenseHandler;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVBackupThread;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVThreadPool;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineBackupThread;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineThreadPool;
import com.calvodex.rmp.virtual.repository.RepositoryHandler;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so a thread can execute one run. isBackupCompleted, isBackupSuccessful and
 * getBackupIdentifier expose the result afterwards. The fields hold per-run state that
 * getVMDetails, connectAndTestRepository and doBackup share. requiredSpace only ever grows, so an
 * instance carries the state of a single run.
 */
public class BackupCollector implements Runnable {

    /**
     * Supplies the job id and the lock that run acquires with lockCheck and always gives back with
     * lockRelease.
     */
    Backup backupObject = null;
    /**
     * getScheduletype gives 0 and -1 fixed meanings, FullBackup and MigrBackup; any other value is
     * looked up in the schedule table. A value of 0 also bypasses both license checks in doBackup.
     */
    Long scheduleId = null;
    /**
     * Set only in run's finally block, so it turns true once run returns, whatever the outcome.
     */
    boolean isCompleted;
    /**
     * Set to true only on one of the two success branches of doBackup; every other outcome leaves
     * it false.
     */
    boolean isSuccessful;
    /**
     * Identifies this run's operation row, created by populateBackupOperation; backupId instead
     * names the job. It stays null until that call, and the failure path tests it to decide
     * whether there is a row to close and steps to write.
     */
    Long backupIdentifier = null;
    Long backupId = null;
    /**
     * Sum of VM_USED_SIZE for the VMs that getVMDetails counts. doBackup multiplies it by 0.75,
     * and connectAndTestRepository truncates it to int for the space check.
     */
    float requiredSpace = 0;
    /**
     * Set by hasAllTheVMsCompleted to the sum of each step's duration divided by 1000.
     */
    long totalTime = 0;
    /**
     * Repository path handed to the finishPopulating calls. It stays an empty string until
     * connectAndTestRepository or the Hyper-V host loop sets it.
     */
    private String vmStorage;
    /**
     * Milliseconds from the start of the repository check to its success; it is written into the
     * "Connected" step as whole seconds.
     */
    long repoConnectionTime = 0;
    Hashtable backupDetails = null;
    /**
     * Becomes true when getVMDetails counts any VM toward the space total, or when doBackup sees a
     * FullBackup; connectAndTestRepository checks free space only when it is true.
     */
    boolean spaceCheckRequired = false;
    /**
     * Recorded as the initiator of the operation row; when left null, doBackup records "Scheduler"
     * instead.
     */
    public String initiator = null;

    /*
     * this constructor takes in 2 arguments:  the backup and also the schedule id
     */
    public BackupCollector(Backup backupObject, Long scheduleId) {
        // Only stores the inputs and copies the job id out of backupObject; all database and
        // repository work waits until run is called.
        LogWriter.virtual.info("API called: BackupCollector.BackupCollector(Backup backupObject," + scheduleId + ")");
        this.backupObject = backupObject;
        this.scheduleId = scheduleId;
        isCompleted = false;
        isSuccessful = false;
        vmStorage = "";
        this.backupId = backupObject.getBackupId();
        LogWriter.virtual.severe("BackupCollector Object Created");
    }
    /*
     * Runs the backup if the backup lock could be acquired.
     */

    public void run() {
        // When lockCheck returns false, nothing runs and the log states the job will be queued.
        // Exceptions from doBackup are only logged. The finally block marks completion and calls
        // lockRelease in every case, including a skipped or failed run. So isBackupCompleted
        // becomes true even when no backup happened, and isBackupSuccessful then stays false.
        LogWriter.virtual.info("API called: BackupCollector.run()");
        try {
            if (backupObject.lockCheck()) {
                LogWriter.virtual.severe("BackupCollector with backup id : [" + this.backupId + "] started Running");
                this.doBackup();
            } else {
                LogWriter.virtual.severe("Will automatically be queued");
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            isCompleted = true;
            backupObject.lockRelease();
            LogWriter.virtual.severe("BackupCollector with backup id : [" + this.backupId + "] unlocked");
        }
    }

    /*
     * this method tells if the backup is completed or not.
     */
    public boolean isBackupCompleted() {
        // Says only that run has finished; callers must read isBackupSuccessful to learn the
        // outcome.
        return isCompleted;
    }

    /*
    Deletes the partial backup files of the VMs that failed in the recent backup so that a full sync will be performed,
    and returns the VMs whose temporary snapshots were created but not removed
    */
    public ArrayList<Long> deletePartialBackupFilesOfFailedVMs(Set<Long> failedVMs, Long recentBackupIdentifier) {
        // Every VM in the set uses the repository found for the earlier operation. Any exception
        // stops the loop, and the list gathered so far is returned, so later VMs are neither
        // cleaned nor checked. An empty set yields an empty list.
        Long vmid = null;
        Long repositoryId = null;
        ArrayList<Long> vmsContainingTemporarySnapshots = new ArrayList<Long>();
        try {
            // Resolves the repository the earlier run wrote to from its operation row. If no row
            // is read, repositoryId stays null and is passed on as it is.
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), recentBackupIdentifier, 0);
            DataObject dObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
            if (dObject.size("RMPVirtualBackupOperation") != -1) {
                Row vmBackedupRow = (Row) dObject.getFirstRow("RMPVirtualBackupOperation");
                repositoryId = Long.parseLong(vmBackedupRow.get("REPOSITORY_ID").toString());
            }
            Iterator vmIdIterator = failedVMs.iterator();
            boolean isSnapshotCreated = false;
            boolean isSnapshotRemoved = false;
            while (vmIdIterator.hasNext()) {
                // Both flags are reset per VM so that one VM's snapshot steps cannot mark another.
                isSnapshotCreated = false;
                isSnapshotRemoved = false;
                vmid = (Long) vmIdIterator.next();

                // All repository rows are read and the matching one is picked out in memory with
                // crt. A null row skips connecting and restarting, but the per-VM delete below
                // still runs.
                Criteria crt = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
                DataObject DO = CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria) null);
                Row repositoryRow = DO.getRow("RMPStorageRepository", crt);

                if (repositoryRow != null) {
                    Hashtable repoDetails = new Hashtable();
                    repoDetails.put("REPOSITORY_PATH", repositoryRow.get("REPOSITORY_PATH"));
                    repoDetails.put("USERNAME", repositoryRow.get("REPOSITORY_USERNAME"));
                    repoDetails.put("PASSWORD", repositoryRow.get("REPOSITORY_PASSWORD"));
                    boolean isLocal = (Boolean) repositoryRow.get("IS_LOCAL");

                    NativeException nException = new NativeException();
                    // For a local repository the short-circuit skips connecting to the share. For
                    // a remote one, a native error reported through nException throws into the
                    // outer catch, which ends cleanup for every remaining VM.
                    if (isLocal || VMNativeHandler.validateConnectRepository(repoDetails, "connect", nException)) { //Connecting to repository over HCPC share      
                        if (nException.isExceptionOccured()) {
                            LogWriter.virtual.severe(nException.toString());
                            throw new Exception("A native error has been detected");
                        }

                        // The agent restart is tried only for remote repositories whose stored
                        // AGENT_PUSHED value is not exactly "false".
                        if (!(Boolean) repositoryRow.get("IS_LOCAL")) {
                            if (!repositoryRow.get("AGENT_PUSHED").equals("false")) {
                                String repoIPAddress = null;

                                // Extracts the host from the UNC repository path. For example,
                                // "\\repohost\backups" loses its first two characters and becomes
                                // "repohost\backups"; splitting on the regex for one backslash
                                // then leaves "repohost".
                                repoIPAddress = repositoryRow.get("REPOSITORY_PATH").toString();
                                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());
                                repoIPAddress = repoIPAddress.split("\\\\")[0];

                                LogWriter.virtual.info("Restarting agent for deleting previous backups. Executing RestartService.bat to attempt restart");
                                LogWriter.virtual.info("remote host username:" + repositoryRow.get("REPOSITORY_USERNAME"));

                                // Runs RestartService.bat on the repository host, passing the
                                // quoted username joined to the password with "###". Only a result
                                // of 16 is logged as success. Any other result is logged as an
                                // error code, and the delete below runs either way.
                                int res = WindowsHandler.executeCommand(repoIPAddress, "\"" + repositoryRow.get("REPOSITORY_USERNAME").toString() + "\"" + "###" + repositoryRow.get("REPOSITORY_PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat",true);
                                if (res == 16) {
                                    LogWriter.virtual.severe("Calling RestartService.bat while deleting previous backup: Remcom success: " + res);

                                } else {
                                    LogWriter.virtual.severe("Calling RestartService.bat while deleting previous backup: Remcom failed with error code: " + res);
                                }
                            }
                        }
                    }
                }

                // Deletion of this VM's files for the earlier run is delegated with a fresh read
                // of all repository rows. It happens whether or not the connect or restart above
                // took place.
                LicenseHandler.deleteLocation(vmid, recentBackupIdentifier, repositoryId, CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria) null));

                // Identifies whether a snapshot of the VM was created but not removed
                Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_IDENTIFIER"), recentBackupIdentifier, 0);
                Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "VM_ID"), vmid, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSteps", criteria1.and(criteria2));
                Iterator rowCounter = dataObject.getRows("RMPVirtualBackupSteps");
                // Step names are matched by substring, and a step counts only with status 1. For
                // example, "Created snapshot" with status 1 plus "Removed snapshot" with status 0
                // reports the VM. A creation step with status 0 does not.
                while (rowCounter.hasNext()) {
                    Row row = (Row) rowCounter.next();
                    String backupStep = (String) row.get("BACKUP_STEP");
                    if (backupStep.contains("Created snapshot")) {
                        int backupStepStatus = (Integer) row.get("BACKUP_STEP_STATUS");
                        if (backupStepStatus == 1) {
                            isSnapshotCreated = true;
                        }
                        continue;
                    } else if (backupStep.contains("Removed snapshot")) {
                        int backupStepStatus = (Integer) row.get("BACKUP_STEP_STATUS");
                        if (backupStepStatus == 1) {
                            isSnapshotRemoved = true;
                        }
                    }
                }
                if (isSnapshotCreated && !isSnapshotRemoved) {
                    vmsContainingTemporarySnapshots.add(vmid);
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.info("Exception in BackupCollector.deleteFilesOfVMs() ");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return vmsContainingTemporarySnapshots;
    }

    /*
     * Runs the backup (or health check) of the scheduled VMware or Hyper-V virtual machines.
     */
    public void doBackup() throws JSONException {
        // Inside the main try below, exceptions are thrown on purpose to abandon the run. They all
        // land in one catch that still applies retention, closes the operation as Failed and sends
        // mail, so a new early exit only needs to throw.
        LogWriter.virtual.info("API called: BackupCollector.doBackup() for scheduleId " + scheduleId + " and backupId " + this.backupId);
        Long stepId = null;

        // The job row supplies the repository, encryption and health-check settings, and these
        // values are unboxed straight away. The row must therefore exist and have these columns
        // set.
        backupDetails = getBackupDetails(this.backupId);
        
        long repositoryId = (Long) backupDetails.get("REPOSITORY_ID");
        Hashtable repoDetails = getRepositoryDetails(repositoryId);
        
        // The value 1 selects the VMware branch below and 2 the Hyper-V branch, as the branch
        // comments mark.
        int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfrombackupId(this.backupId);
        
        String repositoryUser = (String) repoDetails.get("USERNAME");
        String repositoryPassword = (String) repoDetails.get("PASSWORD");        
        // The schedule type is FullBackup, MigrBackup, IncrBackup or "Health check", as
        // getScheduletype produces it, and it picks between the operation, mail and space-check
        // variants below.
        String backupType = getScheduletype(scheduleId).get("TYPE").toString();

        //Security Encryption Details
        boolean isEncrypted = (Boolean) backupDetails.get("IS_ENCRYPTED");
        boolean isHealthcheckConfigred = (Boolean) backupDetails.get("IS_HEALTHCHECK_CONFIGURED");
        // The same encryption flag as 0 or 1; it reaches the VMware threads through repoDetails as
        // IS_ENCRYPTED_INT.
        int isEncryptedInt = 0;
        if (isEncrypted) {
            isEncryptedInt = 1;
        }
        String password= backupDetails.get("SECRETKEY").toString();

        //For getting the identifier and status of the last run
        Long recentBackupIdentifier = null;
        String status = null;
        ArrayList<Long> vmsContainingTemporarySnapshots = null;
        // Reads this job's newest operation row, sorted on BACKUP_TIME with the flag false, and
        // takes row 0. This must run before populateBackupOperation adds this run's own row. With
        // no earlier run, or when the query fails, both values stay null and the cleanup below is
        // skipped.
        try {
            Long backupIdfromDB = null;
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), this.backupId, 0);
            sq1.setCriteria(criteria);
            SortColumn scol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
            sq1.addSortColumn(scol);
            CustomViewRequest cvRequest = new CustomViewRequest(sq1);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
            if (rowcount != 0) {
                recentBackupIdentifier = Long.parseLong(model.getValueAt(0, 0).toString());
                backupIdfromDB = Long.parseLong(model.getValueAt(0, 1).toString());
                LogWriter.virtual.info("Inside BackupCollector.doBackup() TimeStamp : " + timestampFormat.format((Timestamp) model.getValueAt(0, 2)));
                status = model.getValueAt(0, 3).toString();
                LogWriter.virtual.info("Inside BackupCollector.doBackup() recentBackupIdentifier : " + recentBackupIdentifier);
                LogWriter.virtual.info("Inside BackupCollector.doBackup() backupIdfromDB : " + backupIdfromDB);
                LogWriter.virtual.info("Inside BackupCollector.doBackup() status : " + status);
                LogWriter.virtual.info("\n\n");
            }
        } catch (Exception e) {
            LogWriter.virtual.info("Inside BackupCollector.doBackup() Exception while getting the recentBackupIdentifier");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        //Gets the failed VMs from the previous backup 
        try {
            // Cleanup runs only when the previous run ended with any status other than Completed,
            // ignoring case. Steps with status 0 count as failures, the same meaning
            // hasAllTheVMsCompleted gives them.
            if (status != null && !status.equalsIgnoreCase("Completed")) {
                Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_IDENTIFIER"), recentBackupIdentifier, 0);
                Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_STEP_STATUS"), 0, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSteps", criteria1.and(criteria2));
                Iterator rowCounter = dataObject.getRows("RMPVirtualBackupSteps");
                // A set, so a VM with several failed steps is cleaned only once.
                Set<Long> failedVMs = new HashSet<Long>();
                while (rowCounter.hasNext()) {
                    Row row = (Row) rowCounter.next();
                    Long vmid = (Long) row.get("VM_ID");
                    String backupStep = (String) row.get("BACKUP_STEP");
                    // A VM_ID of 0 marks steps that belong to no VM. Failed post-processing and
                    // "Connecting to server" steps are also excluded. The post-processing name,
                    // with its two trailing spaces, must match exactly the name doBackup writes.
                    if ((vmid != 0) && !backupStep.equalsIgnoreCase("Post-processing operations  ") && !backupStep.contains("Connecting to server")) {
                        failedVMs.add(vmid);
                    }
                }
                LogWriter.virtual.info("Inside BackupCollector.doBackup() Failed VMs " + failedVMs);
                vmsContainingTemporarySnapshots = deletePartialBackupFilesOfFailedVMs(failedVMs, recentBackupIdentifier);
            }
        } catch (Exception e) {
            LogWriter.virtual.info("Inside BackupCollector.doBackup() Exception while getting the failed VMs");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        //Backup Details
        if (backupDetails != null) {
            try {
                String initiatedBy;
                if (this.initiator == null)
                    initiatedBy = "Scheduler";
                else
                    initiatedBy = this.initiator;
                // Creates this run's operation row. From here on backupIdentifier is non-null, so
                // every step row and the failure path can refer to it.
                this.backupIdentifier = VirtualBackupServerUtil.populateBackupOperation(backupId, repositoryId, initiatedBy);

                // Must come before the 0.75 scaling and the repository check, since getVMDetails
                // adds to requiredSpace and may set spaceCheckRequired while building this table.
                Hashtable serverBasedDetails = getBackupVMDetails(backupId);

                // Read before updateLastRunTime overwrites it. An empty string makes a Hyper-V
                // health check stop below.
                String lastRunTime = VirtualMachineUtil.getLastBackupRuntime(backupId);

                // The value -1 is written at the start; the end of the run replaces it with 1 on
                // success or 2 on failure.
                VirtualBackupServerUtil.updateLastRunStatus(backupId, -1);
                VirtualBackupServerUtil.updateLastRunTime(backupId);

                JSONArray vmArray = VirtualBackupServerUtil.getScheduledVMs(backupId);
                if (vmArray.length() == 0 && virtualEnvironment == 1) {

                    // Steps follow a pairing: a call with step id 0 and status -1 opens a step and
                    // returns its id, and a second call with that id writes the closing status.
                    // Here an empty VMware list closes at once with status 0 before throwing.
                    // Hyper-V checks its own list further down.
                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Fetching the list of virtual machines", 0L, -1, "Fetching the list of virtual machines", 0L, 0L, false);
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Fetching the list of virtual machines", 0L, 0, "List of virtual machines to be backed up is empty", 0L, stepId, false);
                    throw new Exception();
                }

                // Scales the space estimate: VMs counted at 40 and 60 sum to 100, so 75 is checked
                // against the repository.
                this.requiredSpace *= 0.75F;

                // The |= keeps a true set by getVMDetails, and a FullBackup forces the check even
                // when no VM was counted.
                this.spaceCheckRequired |= backupType.equalsIgnoreCase("FullBackup");
                LogWriter.virtual.info("Before going to connect and test repository Required Space : " + this.requiredSpace + " SpaceCheckRequired : " + this.spaceCheckRequired);

                // An expired license stops every run except one with scheduleId 0. The step is
                // opened and closed with status 0 before the throw.
                if (LicenseUtil.getDaysToExpire() <= 0 && !(this.scheduleId.compareTo(0L) == 0)) {
                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Processing data for backup", 0L, -1, "License has expired. Please upgrade your license.", 0L, 0L, false);
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Processing data for backup", 0L, 0, "License has expired. Please upgrade your license.", 0L, stepId, false);
                    throw new Exception("License has expired. Please upgrade your license.");
                }
                // connectAndTestRepository has already written the failing step. The throw sends
                // the run to the failure path, and the finally block still disconnects a remote
                // VMware share.
                if (!connectAndTestRepository(repoDetails, this.spaceCheckRequired, virtualEnvironment)) {
                    throw new Exception("Could not connect to repository");
                }

                // Both pools are built with 5 workers, but only the pool for the current
                // environment receives tasks and is waited on.
                VirtualMachineThreadPool virtualMachineThreadPool = new VirtualMachineThreadPool(5);
                HyperVThreadPool hvThreadPool = new HyperVThreadPool(5);

                String operation = "Backup";
                //Start HyperV Operations
                if (virtualEnvironment == 2) {
                    if (backupType.equalsIgnoreCase("Health check")) {
                        operation = "Health check";
                    }
                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Attempting to start Hyper-V " + operation, 0L, -1, "Attempting to start " + operation, 0L, 0L, false);
                    vmArray = VirtualBackupServerUtil.getScheduledVMs(backupId);
                    if (vmArray.length() == 0) {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "No VMs available for " + operation, 1L, 0, "VM List Empty", Long.MAX_VALUE, stepId, false);
                        stepId = null;
                        throw new Exception("Hyper-V VM List is Empty!");
                    }

                    if (backupType.equalsIgnoreCase("Health check") && lastRunTime.equalsIgnoreCase("")) {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Health check could not be run ", 1L, 2, "No valid backup files available to check.", Long.MAX_VALUE, stepId, false);
                        throw new Exception("HyperV Backup has not yet be run!");
                    }
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V " + operation + " started", 1L, 1, "Hyper-V " + operation + "started", 0L, stepId, false);

                }
                //End HyperV Operations if started successfully
                Iterator itr = serverBasedDetails.keySet().iterator();
                while (itr.hasNext()) {
                    Long serverId = Long.parseLong(itr.next().toString());
                    Hashtable serverDetails = (Hashtable) serverBasedDetails.get(serverId);
                    ArrayList vmList = (ArrayList) serverDetails.get("VM_LIST");                        

                    if (virtualEnvironment == 2) {
                        //HyperV
                        this.vmStorage = (String) repoDetails.get("REPOSITORY_PATH");
                        // Each host's thread gets its own copy of the repository table rather than
                        // the shared repoDetails.
                        Hashtable repo = new Hashtable(repoDetails);

                        stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Initiating " + operation + " for Host " + (String) serverDetails.get("SERVER_NAME"), 0L, -1, "Attempting to start " + operation + " for Host " + (String) serverDetails.get("SERVER_NAME"), 0L, 0L, false);
                        // tempDate is taken just before the checks, so a skipped host's step lasts
                        // about zero seconds. Deleted, disabled and unlicensed hosts are closed
                        // with status 0. hasAllTheVMsCompleted then counts that as a failure,
                        // which sends the whole run down the failure path.
                        Date tempDate = new Date();
                        Long stepTime = 0L;

                        if ((Boolean) serverDetails.get("IS_DELETED")) {
                            stepTime = (new Date().getTime()) - tempDate.getTime();
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has been deleted.", (stepTime) / 1000, 0, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has been Deleted.", Long.MAX_VALUE, stepId, false);
                            continue;
                        } else if ((Boolean) serverDetails.get("IS_DISABLED")) {
                            stepTime = (new Date().getTime()) - tempDate.getTime();
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has been disabled.", (stepTime) / 1000, 0, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has been Disabled.", Long.MAX_VALUE, stepId, false);
                            continue;
                        } else if (!(Boolean) serverDetails.get("IS_LICENSED") && !(this.scheduleId.compareTo(0L) == 0)) {
                            stepTime = (new Date().getTime()) - tempDate.getTime();
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has not been licensed.", (stepTime) / 1000, 0, "Hyper-V Host " + serverDetails.get("SERVER_NAME") + " has not been Licensed.", Long.MAX_VALUE, stepId, false);
                            continue;
                        } else {
                            stepTime = (new Date().getTime()) - tempDate.getTime();
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Initiating " + operation + " for Host " + (String) serverDetails.get("SERVER_NAME"), (stepTime) / 1000, 1, operation + " started for Host " + (String) serverDetails.get("SERVER_NAME"), 0L, stepId, false);
                            // The clock is restarted so that the time handed to the thread starts
                            // from the "Waiting" step opened next.
                            tempDate = new Date();

                            // A "Waiting for other operations" step is opened here. Its id and
                            // tempDate go to HyperVBackupThread with the host's VM list, and the
                            // pool runs one task per host.
                            stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V " + operation + " for Host " + (String) serverDetails.get("SERVER_NAME") + ": Waiting for other operations to complete...", 0L, -1, "Hyper-V " + operation + " for Host " + (String) serverDetails.get("SERVER_NAME") + ": Waiting for other operations to complete...", 0L, 0L, false);
                            HyperVBackupThread hvBackupThread = new HyperVBackupThread(operation, vmList, serverDetails, repo, this.backupId, backupType, this.backupIdentifier, stepId, tempDate, isEncrypted, password, isHealthcheckConfigred);
                            hvThreadPool.runTask(hvBackupThread);
                        }
                    } else if (virtualEnvironment == 1) {
                        //VMware
                        Iterator vmListIterator = vmList.iterator();
                        while (vmListIterator.hasNext()) {
                            boolean isSnapshotNotRemoved = false;
                            //Adding job encryption details
                            repoDetails.put("IS_ENCRYPTED", isEncrypted);
                            repoDetails.put("SECRETKEY", password);
                            repoDetails.put("IS_ENCRYPTED_INT", isEncryptedInt);


                            Hashtable vmDetails = (Hashtable) vmListIterator.next();
                            // A separate copy of the server entry that getBackupVMDetails attached
                            // to this VM is made for each task.
                            Hashtable serverInfo = new Hashtable((Map) vmDetails.get("SERVER_DETAILS"));
                            // VMs that the earlier cleanup reported as holding an unremoved
                            // snapshot are flagged for their backup thread.
                            if (vmsContainingTemporarySnapshots != null && vmsContainingTemporarySnapshots.contains(vmDetails.get("VM_ID"))) {
                                isSnapshotNotRemoved = true;
                                LogWriter.virtual.info("isSnapshotNotRemoved not removed true for vmid : " + vmDetails.get("VM_ID"));
                            }

                            VirtualMachineBackupThread virtualMachineBackupThread = new VirtualMachineBackupThread(vmDetails, serverInfo, new Hashtable(repoDetails), this.backupId, backupType, this.backupIdentifier, isSnapshotNotRemoved);
                            virtualMachineThreadPool.runTask(virtualMachineBackupThread);
                        }
                    }
                }

                // shutDown stops new tasks, and the loop polls every 3 seconds for Hyper-V or
                // every 20 seconds for VMware. An interrupt is logged and waiting goes on, so
                // doBackup continues only after every task has ended.
                if (virtualEnvironment == 2) { //wait for HyperV
                    hvThreadPool.shutDown();
                    while (!hvThreadPool.isTerminated()) {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        }
                    }
                }
                else if (virtualEnvironment == 1) { //wait for VMware
                    virtualMachineThreadPool.shutDown();
                    while (!virtualMachineThreadPool.isTerminated()) {
                        try {
                            Thread.sleep(20 * 1000);
                        } catch (InterruptedException e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        }
                    }
                }

                //adding completion code
                JSONObject completedInformation = hasAllTheVMsCompleted();

                // Success needs zero failed and zero running steps; warnings (status 2) do not
                // block it. This branch serves VMware only.
                if (completedInformation.getInt("failed") <= 0 && completedInformation.getInt("running") <= 0 && virtualEnvironment == 1) {

                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", 0L, -1, "Post-processing operations  ", Long.MAX_VALUE, 0L, false);
                    Boolean errorRetention = false;
                    Date tempDate = new Date();
                    // Retention is skipped for a job id of -1. A retention error does not fail the
                    // run; it only turns the post-processing step into status 2.
                    if (backupId != -1) {
                        LogWriter.virtual.severe("Retention handling for backupId" + backupId);
                        try {
                            VirtualBackupServerUtil.deleteOldBackups(backupId);
                        } catch (Exception exc) {
                            errorRetention = true;
                            LogWriter.virtual.severe("Error Occurred during Retention handling for backupId" + backupId);
                            exc.printStackTrace();
                        }
                    }
                    // Set before the operation row is closed as Completed.
                    this.isSuccessful = true;
                    VMBackupServer.finishPopulatingBackupOperation(this.backupIdentifier, this.vmStorage, "Completed", "Backup has been completed");

                    if (errorRetention) {
                        // The elapsed seconds are rounded down and increased by one, so the step
                        // never shows zero: 400 ms gives 0 + 1 = 1.
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 2, "Some error occurred while handling retention. Please check the repository.", Long.MAX_VALUE, stepId, false);
                    } else {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 1, "Post-processing operations  .", Long.MAX_VALUE, stepId, false);
                    }
                    VirtualBackupServerUtil.updateLastRunStatus(backupId, 1);

                    // Migration runs send no mail on either path.
                    if (!backupType.equalsIgnoreCase("MigrBackup")) {
                        JSONObject mailData = MailInfoVM.setVMBackupMailInfo(backupId, OperationstatusMailnotification.Success, virtualEnvironment);
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from BackupCollector.doBackup()-vmware success");
                        NotificationAPI.notifyVM(NotificationType.VMWareBackup, mailData);
                    }

                } else if (completedInformation.getInt("failed") > 0 || completedInformation.getInt("running") > 0 || virtualEnvironment != 2) {
                    throw new Exception("[" + (completedInformation.getInt("failed") + completedInformation.getInt("running")) + "] Virtual Machines could not be backed up");
                } else if (virtualEnvironment == 2) {//Finish Populating HyperV details
                    // Mirrors the VMware success path, except that closing the Hyper-V operation
                    // also takes the repository credentials.
                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", 0L, -1, "Post-processing operations  ", Long.MAX_VALUE, 0L, false);
                    Boolean errorRetention = false;
                    Date tempDate = new Date();
                    if (backupId != -1) {
                        LogWriter.virtual.severe("Retention handling for backupId Hyper-V" + backupId);
                        try {
                            VirtualBackupServerUtil.deleteOldBackups(backupId);
                        } catch (Exception exc) {
                            errorRetention = true;
                            LogWriter.virtual.severe("Error Occurred during Retention handling for backupId" + backupId);
                            exc.printStackTrace();
                        }
                    }
                    this.isSuccessful = true;
                    HVBackupServer.finishPopulatingHVBackupOperation(repositoryUser, repositoryPassword, this.backupIdentifier, this.vmStorage, "Completed", "Backup has been Completed");

                    if (errorRetention) {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 2, "Some error occurred while handling retention. Please check the repository.", Long.MAX_VALUE, stepId, false);
                    } else {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 1, "Post-processing operations  .", Long.MAX_VALUE, stepId, false);
                    }
                    VirtualBackupServerUtil.updateLastRunStatus(backupId, 1);

                    // The condition reduces to: not MigrBackup, and either not a health check or
                    // backupRunStatus finding an "Initiating Backup for Host" step in this run.
                    if (!backupType.equalsIgnoreCase("MigrBackup") && (!backupType.equalsIgnoreCase("Health check") || (backupType.equalsIgnoreCase("Health check") && backupRunStatus(backupIdentifier)))) {
                        JSONObject mailData = MailInfoVM.setVMBackupMailInfo(backupId, OperationstatusMailnotification.Success, virtualEnvironment);
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from BackupCollector.doBackup()-hyperV success");
                        NotificationAPI.notifyVM(NotificationType.HyperVBackup, mailData);
                    }
                }
            } catch (Exception e) {
                // Post-processing, retention, closing the operation and mail all need the
                // operation row, so they run only when backupIdentifier was created. An earlier
                // failure records just the last run status.
                if (backupIdentifier != null) {
                    stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", 0L, -1, "Post-processing operations  ", Long.MAX_VALUE, 0L, false);
                    Boolean errorRetention = false;
                    Date tempDate = new Date();
                    if (backupId != -1) {
                        LogWriter.virtual.severe("Retention handling for backupId" + backupId);
                        try {
                            VirtualBackupServerUtil.deleteOldBackups(backupId);
                        } catch (Exception ex) {
                            errorRetention = true;
                            LogWriter.virtual.severe("Error Occurred during Retention handling for backupId" + backupId);
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                        }
                    }
                    // The operation is closed as Failed with the closer for its environment; any
                    // other environment value leaves it unclosed.
                    if (virtualEnvironment == 1) {
                        VMBackupServer.finishPopulatingBackupOperation(this.backupIdentifier, this.vmStorage, "Failed", "Backup has Failed");
                    } else if (virtualEnvironment == 2) {
                        HVBackupServer.finishPopulatingHVBackupOperation(repositoryUser, repositoryPassword, this.backupIdentifier, this.vmStorage, "Failed", "Backup has Failed");
                    }

                    if (errorRetention) {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 2, "Some error occurred while handling retention. Please check the repository.", Long.MAX_VALUE, stepId, false);
                    } else {
                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Post-processing operations  ", ((new Date().getTime()) - tempDate.getTime()) / 1000 + 1, 1, "Post-processing operations  .", Long.MAX_VALUE, stepId, false);
                    }

                    if (!backupType.equalsIgnoreCase("MigrBackup")) {
                        LogWriter.virtual.info("Going to send failure mail!");
                        JSONObject mailData = MailInfoVM.setVMBackupMailInfo(backupId, OperationstatusMailnotification.Failure, virtualEnvironment);

                        if (virtualEnvironment == 1) {
                            LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from BackupCollector.doBackup()-vmware failure");
                            NotificationAPI.notifyVM(NotificationType.VMWareBackup, mailData);
                        } else if (virtualEnvironment == 2 && (!backupType.equalsIgnoreCase("Health check") || (backupType.equalsIgnoreCase("Health check") && backupRunStatus(backupIdentifier)))) {
                            LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from BackupCollector.doBackup()-hyperv failure");
                            NotificationAPI.notifyVM(NotificationType.HyperVBackup, mailData);
                        }
                    }
                }
                // Written whether or not an operation row exists, replacing the -1 written at the
                // start.
                VirtualBackupServerUtil.updateLastRunStatus(backupId, 2);
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

            } finally {
                // Only remote VMware repositories are disconnected here. A native error during the
                // disconnect is thrown and caught at once, so it is logged and never leaves
                // finally. The repository is updated after every run.
                if (!(Boolean) repoDetails.get("IS_LOCAL") && virtualEnvironment == 1) {
                    NativeException ne = new NativeException();
                    boolean flag = VMNativeHandler.validateConnectRepository(repoDetails, "disconnect", ne);
                    if (ne.isExceptionOccured()) {
                        try {
                            throw new Exception("A native error has been detected");
                        } catch (Exception ex) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                            LogWriter.virtual.severe(ne.toString());
                        }
                    }
                    LogWriter.virtual.severe("Disconnecting from share status : " + flag);
                } else { //LocalPath no need to disconnect
                    LogWriter.virtual.severe("Disconnecting from share status : Local Path");
                }
                RepositoryHandler.getInstance().updateRepository(repositoryId);
            }
        } else {
            LogWriter.virtual.severe("Unable to get VM Details for given Backup ID");
        }
    }

    /**
     * Returns an empty table when no row matches or the read fails, so every get by a caller
     * yields null. USERNAME and PASSWORD come from the REPOSITORY_ columns. A null AGENT_PUSHED
     * becomes "false;-", the flag;guid form that connectAndTestRepository splits.
     */
    private Hashtable getRepositoryDetails(Long repoId) {
        LogWriter.virtual.info("API called: BackupCollector.getRepositoryDetails(" + repoId + ")");
        Hashtable repoDetails = new Hashtable();

        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repoId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPStorageRepository");

                repoDetails = new Hashtable();
                repoDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
                repoDetails.put("REPOSITORY_NAME", row.get("REPOSITORY_NAME"));
                repoDetails.put("REPOSITORY_PATH", row.get("REPOSITORY_PATH"));
                repoDetails.put("USERNAME", row.get("REPOSITORY_USERNAME"));
                repoDetails.put("PASSWORD", row.get("REPOSITORY_PASSWORD"));
                repoDetails.put("IS_ENABLED", row.get("IS_ENABLED"));
                repoDetails.put("IS_DELETED", row.get("IS_DELETED"));
                repoDetails.put("IS_LOCAL", row.get("IS_LOCAL"));
                if (row.get("AGENT_PUSHED") == null)
                    repoDetails.put("AGENT_PUSHED", "false;-");
                else
                    repoDetails.put("AGENT_PUSHED", row.get("AGENT_PUSHED"));
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return repoDetails;

    }

    /**
     * Groups the job's non-deleted VMs by SERVER_ID into server entries, each holding connection
     * details and a VM_LIST. Any exception stops the loop, and the hosts grouped so far are
     * returned.
     */
    private Hashtable getBackupVMDetails(long backupId) {
        LogWriter.virtual.info("API called: BackupCollector.getBackupVMDetails(" + backupId + ")");

        Hashtable serverBasedDetails = new Hashtable();

        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "IS_DELETED"), false, 0);
            Iterator rowIterator = CommonUtil.getPersistenceLite().get("RMPVirtualBackupObjects", criteria1.and(criteria2)).getRows("RMPVirtualBackupObjects");

            while (rowIterator.hasNext()) {
                Row backupObjectsRow = (Row) rowIterator.next();

                Long vmId = (Long) backupObjectsRow.get("VM_ID");
                
                // getVMDetails returns null when the VM row or its host details cannot be read;
                // such VMs are logged and left out.
                Hashtable vmDetails = getVMDetails(vmId);
                if (vmDetails != null) {
                    vmDetails.put("CHANGE_DETAILS", getChangedDetails(vmId, backupId)); //Changed disk details
                    // Credentials, port, config status and host UUID are taken out of the VM table
                    // into the server entry. SERVER_ID, HOST_TYPE, DATACENTER and the three flags
                    // stay in the VM table too.
                    String serverName = (String)vmDetails.remove("SERVER_NAME");
                    String userName = (String)vmDetails.remove("USER_NAME");
                    String password = (String)vmDetails.remove("PASSWORD");
                    Integer port = Integer.parseInt(vmDetails.remove("PORT").toString());
                    Long serverId = (Long)vmDetails.get("SERVER_ID");
                    String serverType = vmDetails.get("HOST_TYPE").toString();
                    String datacenter = vmDetails.get("DATACENTER").toString();
                    Boolean isDisabled = (Boolean)vmDetails.get("IS_DISABLED");
                    Boolean isLicensed = (Boolean)vmDetails.get("IS_LICENSED");
                    Boolean isDeleted = (Boolean)vmDetails.get("IS_DELETED");
                    String configStatus = vmDetails.remove("CONFIG_STATUS").toString();
                    // Hyper-V host details carry no HOST_UUID, so the fixed string "test" is
                    // stored for them.
                    String hostUuid = vmDetails.containsKey("HOST_UUID") ? vmDetails.remove("HOST_UUID").toString() : "test";

                    // The first VM read for a server creates its entry from that VM's values;
                    // later VMs on the same server reuse the entry unchanged.
                    Hashtable serverDetails = (Hashtable) serverBasedDetails.get(serverId);
                    if (serverDetails == null) {
                        serverDetails = new Hashtable();
                        serverDetails.put("SERVER_NAME", serverName);
                        serverDetails.put("SERVER_ID", serverId);
                        serverDetails.put("USER_NAME", userName);
                        serverDetails.put("PORT", port);
                        serverDetails.put("PASSWORD", password);
                        serverDetails.put("HOST_TYPE", serverType);
                        serverDetails.put("IS_DISABLED", isDisabled);
                        serverDetails.put("IS_LICENSED", isLicensed);
                        serverDetails.put("IS_DELETED", isDeleted);
                        serverDetails.put("CONFIG_STATUS", configStatus);
                        serverDetails.put("DATACENTER", datacenter);
                        serverDetails.put("HOST_UUID", hostUuid);
                    }
                    
                    // Each VM receives a copy without VM_LIST, so a VM's SERVER_DETAILS never
                    // contains the list that holds the VM itself.
                    Hashtable tempServerDetails = new Hashtable(serverDetails);
                    tempServerDetails.remove("VM_LIST");
                    vmDetails.put("SERVER_DETAILS", tempServerDetails);
                    
                    ArrayList vmList = (ArrayList) serverDetails.get("VM_LIST");
                    if (vmList == null) {
                        vmList = new ArrayList();
                    }
                    vmList.add(vmDetails);
                    serverDetails.put("VM_LIST", vmList);

                    serverBasedDetails.put(serverId, serverDetails);
                } else {
                    LogWriter.virtual.severe("Unable to get VM Details");
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return serverBasedDetails;
    }

    /**
     * Hyper-V version of getServerDetails: it joins server and host tables for one host id and
     * maps columns by their position in the select list. Column 0 is VSPHERE_HOST_ID, so the host
     * id becomes the SERVER_ID used for grouping. It returns an empty table when nothing matches.
     * On error it returns null, which makes getVMDetails fail while copying and skip the VM.
     */
    private Hashtable getHypervServerDetails(long vsphereHostId) {
        LogWriter.virtual.info("API called: BackupCollector.getHypervServerDetails(" + vsphereHostId + ")");

        Hashtable serverDetails = new Hashtable();
        try {
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "USERNAME"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "PASSWORD"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
            sq1.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"));
            sq1.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "CONFIGURATIONSTATUS"));
            Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 0);
            Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails", cr1, 2);
            sq1.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, 0);
            sq1.setCriteria(criteria);
            SortColumn scol = new SortColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), false);
            sq1.addSortColumn(scol);

            Boolean isLicensed = false;
            CustomViewRequest cvRequest = new CustomViewRequest(sq1);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            if (rowcount != 0) {
                serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0, 0).toString()));
                serverDetails.put("USER_NAME", model.getValueAt(0, 1).toString());
                serverDetails.put("PASSWORD", model.getValueAt(0, 2).toString());
                // HOST_TYPE and CONFIG_STATUS are stored as Integer here; getBackupVMDetails reads
                // them through toString, so either type works there.
                serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0, 3).toString()));
                serverDetails.put("HOST_TYPE", Integer.parseInt(model.getValueAt(0, 4).toString()));
                serverDetails.put("SERVER_NAME", model.getValueAt(0, 5).toString());
                serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0, 6).toString()));
                serverDetails.put("IS_DELETED", Boolean.valueOf(model.getValueAt(0, 8).toString()));
                serverDetails.put("CONFIG_STATUS", Integer.parseInt(model.getValueAt(0, 9).toString()));
                // Hyper-V hosts get an empty DATACENTER, and IS_LICENSED comes from column 7 of
                // the same row.
                serverDetails.put("DATACENTER", "");

                if (!isLicensed) {
                    isLicensed = Boolean.valueOf(model.getValueAt(0, 7).toString());
                }

                serverDetails.put("IS_LICENSED", isLicensed);
            }
            return serverDetails;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * VMware lookup of one host's server record joined to its host details; the columns are read
     * by their position in the select list. When nothing matches, the table stays empty. An
     * exception part way through returns the keys put so far.
     */
    private Hashtable getServerDetails(long vsphereHostId) {
        LogWriter.virtual.info("API called: BackupCollector.getServerDetails(" + vsphereHostId + ")");
        Hashtable serverDetails = new Hashtable();
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));
            sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DELETED"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "CONFIG_STATUS"));
            sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "DATACENTER"));
            sq.addSelectColumn(new Column("RMPVSPHEREDetails", "HOST_ID", "UNIQUE_HOST_ID"));
            Criteria cr = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 0);
            Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails", cr, 2);
            sq.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, 0);
            sq.setCriteria(criteria);
            SortColumn scol = new SortColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), false);
            sq.addSortColumn(scol);

            Boolean isLicensed = false;
            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            if (rowcount != 0) {
                serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0, 0).toString()));
                serverDetails.put("USER_NAME", model.getValueAt(0, 1).toString());
                serverDetails.put("PASSWORD", model.getValueAt(0, 2).toString());
                serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0, 3).toString()));
                serverDetails.put("HOST_TYPE", Integer.parseInt(model.getValueAt(0, 4).toString()));
                serverDetails.put("SERVER_NAME", model.getValueAt(0, 5).toString());
                serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0, 6).toString()));
                serverDetails.put("IS_DELETED", Boolean.valueOf(model.getValueAt(0, 8).toString()));
                serverDetails.put("CONFIG_STATUS", model.getValueAt(0, 9).toString());
                serverDetails.put("IS_LICENSED", Boolean.valueOf(model.getValueAt(0, 7).toString()));
                // A null DATACENTER is stored as an empty string, so later toString calls on it
                // succeed.
                serverDetails.put("DATACENTER", ((model.getValueAt(0, 10) == null) ? "" : model.getValueAt(0, 10).toString()));
                // Keeps the last 36 characters of UNIQUE_HOST_ID, the length of a canonical UUID
                // string.
                serverDetails.put("HOST_UUID", model.getValueAt(0, 11).toString().substring(model.getValueAt(0, 11).toString().length() - 36));
            }
            return serverDetails;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return serverDetails;
    }

    /**
     * Builds one VM's table by copying its host's server details and adding VM fields. It also
     * updates the space estimate through the shared fields, reading the job id from the backupId
     * field. Any failure returns null.
     */
    private Hashtable getVMDetails(Long vmId) {
        LogWriter.virtual.info("API called: BackupCollector.getVMDetails(" + vmId + ")");
        
        try {
            String hvVmId = "";
            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMDetails", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            
            Row vmRow = dataObject.getFirstRow("RMPVMDetails");
            long vsphereHostId = (Long) vmRow.get("VSPHERE_HOST_ID");
        
            //Get host details 
            Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),vsphereHostId, 0);
            DataObject dataObject2 = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", criteria2);
        
            Row vsphereRow = dataObject2.getFirstRow("RMPVSPHEREDetails");
            int virtualEnvironment = Integer.parseInt(vsphereRow.get("VIRTUAL_ENVIRONMENT").toString());
            
            Hashtable vmDetails;
            // The host row's VIRTUAL_ENVIRONMENT, 2 or any other value, picks which server lookup
            // is used.
            if (virtualEnvironment == 2) {
                vmDetails = new Hashtable(getHypervServerDetails(vsphereHostId));
            } else {
                vmDetails = new Hashtable(getServerDetails(vsphereHostId));
            }
            vmDetails.put("VM_ID", vmRow.get("VM_ID"));
            vmDetails.put("HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
            vmDetails.put("VM_NAME", vmRow.get("VM_NAME"));
            vmDetails.put("VM_PROVISIONED_SIZE", vmRow.get("VM_PROVISIONED_SIZE"));
            vmDetails.put("VM_USED_SIZE", vmRow.get("VM_USED_SIZE"));

            // A null HYPERV_VMID is stored as an empty string.
            if (vmRow.get("HYPERV_VMID") != null) {
                hvVmId = vmRow.get("HYPERV_VMID").toString();
            }
             
             vmDetails.put("HYPERV_VMID", hvVmId);

            Long operationOrder = VirtualBackupServerUtil.getOperationOrder(backupId, vmId);
            // A VM counts toward required space when its operation order is null or above 4; both
            // environments use the same limit. For example, order 3 is skipped, while order 5 or
            // none adds VM_USED_SIZE and sets spaceCheckRequired.
            if (operationOrder != null && !((virtualEnvironment == 2) && (operationOrder > 4))  && !((virtualEnvironment == 1) && (operationOrder > 4))) {
                LogWriter.virtual.info("Not included to total space progress : vmid : " + vmRow.get("VM_ID").toString() + " used size : " + Float.parseFloat(vmRow.get("VM_USED_SIZE").toString()));
            } else {
                this.spaceCheckRequired = true;
                this.requiredSpace += Float.parseFloat(vmRow.get("VM_USED_SIZE").toString());
                LogWriter.virtual.info("Total Space progess : " + this.requiredSpace);
            }

            return vmDetails;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * FullBackup is the default, kept when the lookup fails or no column matches. An id appearing
     * in several columns is typed by the first match, checked in the order incremental, full, then
     * health check. A null id column throws before a type is set, which also leaves the default.
     */
    private Hashtable getScheduletype(Long scheduleId) {
        LogWriter.virtual.info("API called: BackupCollector.getScheduletype(" + scheduleId + ")");

        Hashtable scheduletype = new Hashtable();
        scheduletype.put("TYPE", "FullBackup"); //Set default as Full Backup
        try {
            if (scheduleId.compareTo(0L) == 0) {    //Full Backup
                scheduletype.put("TYPE", "FullBackup");
            } else if (scheduleId.compareTo(-1L) == 0) {
                scheduletype.put("TYPE", "MigrBackup");
            } else {    //Schedule Backup
                // One schedule row can hold the incremental, full and health-check schedule ids,
                // so the row is found by any of the three, and the column that holds the id
                // decides the type.
                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), scheduleId, 0);
                criteria = criteria.or(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "FB_SCHEDULE_ID"), scheduleId, 0));
                criteria = criteria.or(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "HEALTH_CHECK_SCHEDULE_ID"), scheduleId, 0));

                DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupSchedule", criteria);
                if (!dataObject.isEmpty()) {
                    Row backupScheduleRow = dataObject.getFirstRow("RMPVirtualBackupSchedule");
                    Long retrievedIBScheduleId = ((Long) backupScheduleRow.get("SCHEDULE_ID"));
                    Long retrievedFBScheduleId = ((Long) backupScheduleRow.get("FB_SCHEDULE_ID"));
                    Long retrievedHCScheduleId = ((Long) backupScheduleRow.get("HEALTH_CHECK_SCHEDULE_ID"));

                    if (retrievedIBScheduleId.compareTo(scheduleId) == 0) {
                        scheduletype.put("TYPE", "IncrBackup");
                    } else if (retrievedFBScheduleId.compareTo(scheduleId) == 0) {
                        scheduletype.put("TYPE", "FullBackup");
                    } else if (retrievedHCScheduleId.compareTo(scheduleId) == 0) {
                        scheduletype.put("TYPE", "Health check");
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return scheduletype;
    }

    /**
     * Returns an empty table when the job row is absent or the read fails. SECRETKEY defaults to
     * an empty string. A health check counts as configured only when HEALTH_CHECK_SCHEDULE_ID is
     * above 0.
     */
    private Hashtable getBackupDetails(Long backupId) {
        LogWriter.virtual.info("API called: BackupCollector.getBackupDetails(" + backupId + ")");
        
        Hashtable backupDetails = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupSchedule", criteria);
            if (!dataObject.isEmpty()) {
                Row backupScheduleRow = dataObject.getFirstRow("RMPVirtualBackupSchedule");
                backupDetails.put("BACKUP_ID", backupScheduleRow.get("BACKUP_ID"));
                backupDetails.put("SCHEDULE_NAME", backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
                backupDetails.put("REPOSITORY_ID", backupScheduleRow.get("REPOSITORY_ID"));
                backupDetails.put("RETENTION_COUNT", backupScheduleRow.get("RETENTION_COUNT"));
                backupDetails.put("IS_DELETED", backupScheduleRow.get("IS_DELETED"));
                backupDetails.put("IS_ENCRYPTED", backupScheduleRow.get("IS_ENCRYPTED"));

                if (backupScheduleRow.get("SECRETKEY") != null){
                    backupDetails.put("SECRETKEY", backupScheduleRow.get("SECRETKEY"));
                }else {
                    backupDetails.put("SECRETKEY", "");
                }

                if (Long.parseLong(backupScheduleRow.get("HEALTH_CHECK_SCHEDULE_ID").toString())>0L) {
                    backupDetails.put("IS_HEALTHCHECK_CONFIGURED", true);
                } else {
                    backupDetails.put("IS_HEALTHCHECK_CONFIGURED", false);
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return backupDetails;
    }

    /**
     * Maps DISK_ID to CHANGE_ID for one VM in one job by joining backup objects to their change
     * rows. Rows are sorted on VM_OBJ_ID with the flag false; when a disk id repeats, the later
     * row overwrites the earlier. Errors leave the map empty or partly filled.
     */
    private Hashtable getChangedDetails(long vmId, long backupId) {
        LogWriter.virtual.info("API called: BackupCollector.getChangedDetails(" + vmId + "," + backupId + ")");

        Hashtable diskChangeDetails = new Hashtable();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVirtualBackupObjects"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"));
            sq.addSelectColumn(Column.getColumn("RMPObjectChangeDetails", "DISK_ID"));
            sq.addSelectColumn(Column.getColumn("RMPObjectChangeDetails", "CHANGE_ID"));
            Criteria cr = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"), Column.getColumn("RMPObjectChangeDetails", "VM_OBJ_ID"), 0);
            Join join = new Join("RMPVirtualBackupObjects", "RMPObjectChangeDetails", cr, 2);
            sq.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0);
            sq.setCriteria(criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0)));
            sq.setRange(new Range(1, -1));
            SortColumn scol = new SortColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"), false);
            sq.addSortColumn(scol);

            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                diskChangeDetails.put(model.getValueAt(i, 2), model.getValueAt(i, 3));
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return diskChangeDetails;
    }

    /**
     * Opens a repository step, then closes it with status 0 on every failure before returning
     * false, or with status 1 on success. Callers therefore only need to throw. A remote
     * repository is validated, may get its agent installed or updated, and is connected as a
     * share. A local one only needs its folder to exist. Free space is checked last.
     */
    private boolean connectAndTestRepository(Hashtable repoDetails, boolean spaceCheckRequired, int virtualEnvironment) {
        LogWriter.virtual.info("API called: BackupCollector.connectAndTestRepository() repository path : [" + repoDetails.get("REPOSITORY_PATH").toString() + "]");

        Long stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connecting to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server.", 0L, -1, "Attempting to connect to repository" + repoDetails.get("REPOSITORY_NAME"), 0L, 0L, false);
        Date tempDate = new Date();
        // vmStorage is set before any check, so even a failed run closes its operation with this
        // path.
        this.vmStorage = (String) repoDetails.get("REPOSITORY_PATH");

        if (repoDetails != null) {
            if (!(Boolean) repoDetails.get("IS_ENABLED") || (Boolean) repoDetails.get("IS_DELETED")) {
                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server " + "Failed. ", 0L, 0, "Repository is either Disabled or Deleted", 0L, stepId, false);
                LogWriter.virtual.severe("Repository is either Disabled or Deleted");
                return false;
            } else {

                NativeException ne = new NativeException();
                if (!(Boolean) repoDetails.get("IS_LOCAL")) {
                    try {
                        // A JSONException in this branch is only logged, and execution falls
                        // through to the space check.
                        JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(), repoDetails.get("USERNAME").toString(), repoDetails.get("PASSWORD").toString(), false);
                        if (status.get("retVal").toString().equals("Success")) {
                            String agentPushed = repoDetails.get("AGENT_PUSHED").toString();
                            String agentGuid = null;
                            boolean isLatestAgent = false;

                            /*If Agent is not pushed to the repository or is outdated then install Agent to the repository*/
                            String purpose = "NoChange";
                            Long repositoryId = Long.parseLong(repoDetails.get("REPOSITORY_ID").toString());
                            // AGENT_PUSHED holds "flag;guid". "false;-" or "false;<guid>" gives
                            // FreshFromRepo. "true;-" gives NoChange. "true;<guid>" gives
                            // UpdateFromRepo only when that agent is not the latest. A value
                            // without ";" stays NoChange.
                            if (agentPushed.contains(";")) {
                                String[] agentDetails = agentPushed.split(";");
                                agentPushed = agentDetails[0];
                                agentGuid = agentDetails[1];
                                if (agentGuid.equals("-") || !agentPushed.equals("true")) {
                                    if (agentPushed.equals("false")) {
                                        purpose = "FreshFromRepo";
                                    } else {
                                        purpose = "NoChange";
                                    }
                                } else {
                                    isLatestAgent = VMRepositoryServer.isLatestAgentInstalled(agentGuid);
                                    if (!isLatestAgent) {
                                        purpose = "UpdateFromRepo";
                                    }
                                }
                            }

                            // Hyper-V never installs the agent. A failed install closes the step
                            // with status 0 but does not return; connecting continues.
                            if (virtualEnvironment != 2 && !purpose.equals("NoChange")) {
                                JSONObject installStatus = VMRepositoryServer.installAgent(repositoryId, purpose);
                                try {
                                    if (!installStatus.getBoolean("isSuccess")) {
                                        VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, 0, "Error : Unable to push Agent to the Repository!", 0L, stepId, false);
                                        LogWriter.virtual.severe("Error : Unable to push Agent to the Repository!");
                                        LogWriter.virtual.severe("Continue Backup using local Method");
                                    }
                                } catch (JSONException ex) {
                                    LogWriter.virtual.severe(ex.getMessage());
                                }
                            }
                            // The connect fails either by its return value or by a native error
                            // set on ne; both end with status 0 and false.
                            if (!VMNativeHandler.validateConnectRepository(repoDetails, "connect", ne) || ne.isExceptionOccured()) { //Connecting to repository over HCPC share
                                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server " + "Failed. ", 0L, 0, "Unable to validate repository", 0L, stepId, false);
                                LogWriter.virtual.severe("Unable to validate Repository");
                                return false;
                            }
                        } else {
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server " + "Failed. ", 0L, 0, "Unable to validate repository." + status.get("retVal").toString(), 0L, stepId, false);
                            LogWriter.virtual.severe("Unable to validate Repository");
                            return false;
                        }
                    } catch (JSONException ex) {
                        LogWriter.virtual.severe(ex.getMessage());
                    }
                } else {

                    // A local path is validated with empty credentials and the local flag set to
                    // true.
                    JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(), "", "", true);
                    try {
                        if (status.get("retVal").toString().equals("Success")) {
                            LogWriter.virtual.severe("Connecting to LocalPath");
                        } else {
                            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, 0, "Error : The specified folder is not present!", 0L, stepId, false);
                            LogWriter.virtual.severe("Error : The specified folder is not present!");
                            return false;
                        }
                    } catch (JSONException ex) {
                        LogWriter.virtual.severe(ex.getMessage());
                    }
                }
                // The scaled estimate is truncated here, so 75.9 is checked as 75.
                if (spaceCheckRequired && !RepositoryHandler.getInstance().checkRepository(Long.parseLong(repoDetails.get("REPOSITORY_ID").toString()), (int) requiredSpace)) {
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server " + "Failed. ", 0L, 0, "No space available in the repository", 0L, stepId, false);
                    LogWriter.virtual.severe("Not Enough Space available in the repository");
                    return false;
                }
                // Elapsed milliseconds since the step opened; the step records them as whole
                // seconds.
                repoConnectionTime = (new Date().getTime()) - tempDate.getTime();
                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connected to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server.", repoConnectionTime / 1000, 1, "Connection to repository has been established from RMP server.", 0L, stepId, false);
                return true;
            }
        } else {
            LogWriter.virtual.severe("Unable to get Repository Details");
            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME") + " from RMP server " + "Failed. ", 0L, 0, "Unable to get repository details", 0L, stepId, false);
            LogWriter.virtual.severe("Unable to get Repository Details");
            return false;
        }
    }

    /**
     * True as soon as any step of the given run has a name containing "Initiating Backup for
     * Host". It returns false when none does or the read fails.
     */
    private boolean backupRunStatus(Long backupIdentifier) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSteps", criteria);
            Iterator rowCounter = dataObject.getRows("RMPVirtualBackupSteps");

            while (rowCounter.hasNext()) {
                Row row = (Row) rowCounter.next();
                String backupStep = (String) row.get("BACKUP_STEP");
                if (backupStep.contains("Initiating Backup for Host")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Classifies every step of the current run by status: 0 failed, 2 warning, 1 success, and any
     * other value running. Statuses [1, 1, 2, 0] give failed 1, success 2, warning 1 and running
     * 0. A malformed entry is logged and skipped. An outer failure returns an object without the
     * four keys.
     */
    private JSONObject hasAllTheVMsCompleted() {

        JSONObject result = new JSONObject();
        LogWriter.virtual.info("API called: BackupCollector.hasAllTheVMsCompleted()");
        int failed = 0;
        int success = 0;
        int warning = 0;
        int running = 0;
        try {
            JSONArray backupSteps = VirtualBackupServerUtil.getBackupScheduleSteps(this.backupIdentifier);
            Long time = (long) 0;

            for (int i = 0; i < backupSteps.length(); i++) {
                try {
                    JSONObject backupstep = backupSteps.getJSONObject(i);
                    if (backupstep.getInt("status") == 0) {
                        failed++;
                    } else if (backupstep.getInt("status") == 2) {
                        warning++;
                    } else if (backupstep.getInt("status") == 1) {
                        success++;
                    } else {
                        running++;
                    }
                    // Each duration is divided before adding, so two steps of 1500 ms sum to 1 + 1
                    // = 2, not 3.
                    time = time + backupstep.getLong("backupstepduration") / 1000;
                } catch (JSONException ex) {
                    Logger.getLogger(BackupCollector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            this.totalTime = time;
            result.put("failed", failed);
            result.put("success", success);
            result.put("warning", warning);
            result.put("running", running);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Meaningful only once isBackupCompleted is true; a skipped, failed or still-running run
     * reports false.
     */
    public boolean isBackupSuccessful() {
        return (this.isSuccessful);
    }

    /**
     * Null until doBackup has created the operation row, and it stays null when the run stopped
     * before that.
     */
    public Long getBackupIdentifier() {
        return backupIdentifier;
    }
}
