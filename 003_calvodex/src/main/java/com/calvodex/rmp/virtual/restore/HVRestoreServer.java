/*
 * Runs Hyper-V restores, live migrations and file level restores of stored VM backups, and checks
 * version conflicts before a restore. createRestore stores a restore row and, for a migration,
 * backs the chosen VMs up into a temporary repository, restores them through RestoreTask and hands
 * the rest to per-server move-VM threads, recording history steps and mail as it goes. For file
 * level restore, mountDrive picks the disks of a backup and builds a sparse file for each one from
 * the full backup and its incrementals, whose block lists readMetaDataDetails, sortINCRMetadata
 * and processIncFilesForUserMode merge. It then starts a user-mode reader, attaches the disks and
 * maps drive letters. performFLR copies the selected files using that map and then calls
 * disMountBackup, which detaches the disks, stops the driver and deletes the marker file that
 * mountDrive writes to block a second mount.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.driver.RMPDriverManager;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.HVManagedNative;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.backup.HVBackupServer;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import com.calvodex.rmp.virtual.beans.RestoreOptions;
import com.calvodex.rmp.virtual.configuration.HVConfigurationServer;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.virtual.flowhandler.schedule.Backup;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVRestoreThread;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVThreadPool;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so all callers and threads share the three fields below. Nothing resets
 * them between restores, except where a method removes its own entry or overwrites the drive map.
 */
public class HVRestoreServer {

    
    /**
     * Holds the drive map that mountDrive builds, as pairs "S--V<?>". S is the first character of
     * the current system's drive value and V is the first character of the backed-up VM's drive
     * name, for example "F--C<?>G--D<?>". mountBackup sets hasDriveMap from whether the map is
     * empty, and performFLR passes it unchanged to the native copy call. A later mount replaces
     * the map that any later FLR call will use.
     */
    static String driveMapStatic = "";
    /**
     * Per-restore results keyed by restore id, where each inner table maps a server to a Boolean.
     * createRestore reads the entry for its own restore after the move-VM threads finish, treats
     * any value that parses as false as a failed migration, and removes the entry at the end of
     * that branch.
     */
    public static HashMap<Long, Hashtable<String, Boolean>> liveVMResult = new HashMap();
    /**
     * Hosts to refresh after a migration, keyed by restore id; each inner map takes a host id to
     * "2". createRestore fills it once the move-VM threads have terminated. After the main try
     * block, it passes the entry to HVConfigurationServer.refreshHyperVdetailsHelper and then
     * removes it.
     */
    public static Hashtable<Long, HashMap<Long,String>> refreshMigratedServers = new Hashtable();
    
    /**
     * Creates and runs a restore. For resType 3 (live migration) it may first back up the selected
     * VMs into a temporary repository, restore them on the destination, and send whatever remains
     * to the move-VM path. The result is returned as JSON holding either "isSuccess" or
     * "errorCode"/"errorMsg". An exception is logged, the restore is marked failed and an error
     * code is returned.
     */
    public static JSONObject createRestore(String resLabel, Integer resType, Boolean isSameHost, Long resHostId, JSONArray selVMList, Boolean powerstatus, String vhdPathLocation, String initiator, boolean isDeleteVMForMigration){
        LogWriter.virtual.info("API called: HVRestoreServer.createRestore("+resLabel+","+resType+","+isSameHost+","+resHostId+","+selVMList.toString()+")");
        boolean isLiveMigrationSuccessfull = true;
        JSONObject status = new JSONObject();
        
        // date supplies RESTORE_TIME for the new row. initiatedTime is the start point for every
        // total duration that later updateRestoreStatus calls write, including the one in the
        // catch block.
        Date date = new java.util.Date();
        Date initiatedTime = new java.util.Date();
        Timestamp resTime = new Timestamp(date.getTime());
        
        JSONObject retval = new JSONObject();
        JSONObject scheduledetails = new JSONObject();
        String hostName = VirtualMachineUtil.getHostNamefromHostId(resHostId);
        // A value of -1 means "not created yet". The catch block updates the restore row only when
        // resId was set. The cleanup after the try deletes the temporary repository only when
        // createBackupRepository has set repositoryId.
        Long repositoryId = -1L,resId = -1L;
        // Starts as an empty array rather than null, so the move-VM test and the final cleanup can
        // read its length even when no split happened. VMs that cannot be backed up or restored
        // are appended to it as {"vmid": id}.
        JSONArray selVMListMoveVM = new JSONArray();
        try {
            RestoreOptions restoreOptions = new RestoreOptions();
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObjectin = CommonUtil.getPersistence().constructDataObject();
            
            // The restore row is stored before any work starts, with status Started and duration
            // 0. Later steps only update it by resId through VirtualRestoreServerUtil, so every
            // failure path after the add leaves a persisted record with a final status.
            Row row = new Row("RMPVMRestore");
            
            row.set("RESTORE_LABEL",resLabel);
            row.set("RESTORE_TIME",resTime);
            row.set("RESTORE_DURATION",Long.valueOf(0));
            row.set("VIRTUAL_ENVIRONMENT", 2);
            row.set("RESTORE_TYPE_INT", resType);
            row.set("RESTORE_TYPE",false);
            row.set("IS_SAME_HOST",isSameHost);

            row.set("RESTORE_HOST_ID",resHostId);

            row.set("RESTORE_STATUS","Started");
            // For a migration, a path of "-" means no destination folder was chosen, so the stored
            // default VHD location of the destination host is used. When that is null or "-", a
            // fresh lookup is made and stored. If the value is still "-", the backup branch below
            // fails with REPOSITORY_CREATION_FAILED before any repository is created.
            if(resType == 3 && vhdPathLocation.equals("-")){
                vhdPathLocation = VirtualMachineUtil.getdefaultVHDLocationforHVServer(hostName);
                if (vhdPathLocation == null || vhdPathLocation.equals("-"))
                {
                    vhdPathLocation = VirtualMachineUtil.getAndUpdateDefaultVHDLocationforHVServer(hostName);
                }
            }
            LogWriter.virtual.info("vhdPathLocation-> "+vhdPathLocation);
            restoreOptions.setVhdPathLocation(vhdPathLocation);
            // The serialised options carry the resolved VHD location, so the stored row holds the
            // path actually used rather than "-" whenever the default lookup found one.
            row.set("OPTIONS",restoreOptions.getOptions());
            row.set("RESTORE_MESSAGE","The restoration has been started.");
            row.set("POWER_ON_STATUS",powerstatus);
            row.set("INITIATOR",initiator);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // The persistence add fills the generated key into the row, and reading column 1
            // afterwards gives the new restore id. Every history step, status update and child row
            // below is keyed by this id.
            resId = (Long) row.get(1);

            // failedVMs collects VMs whose migration backup failed or whose repository could not
            // be reached, and restoreFailedVMs collects those the restore stage reports. When no
            // move-VM step runs, the final migration status needs both lists empty. failureReason
            // holds the matching reasons from the backup result.
            ArrayList<Long> failedVMs = new ArrayList(), restoreFailedVMs = new ArrayList();
            ArrayList<String> failureReason = new ArrayList();
            Date tempDate = new Date();
            // History steps come in pairs. A call with status -1 and parent 0 returns a step id,
            // and a later call passes that id as parent with 1 or 0, which the messages show as
            // the started or failed outcome. stepId and backStepId keep these parents for the
            // migration and backup phases.
            Long stepId = 0L, backStepId = 0L;

           
            if(resType == 3){
                // Every selected VM is written to rmplivemigratevmslist with the restore id and
                // its decoded new name before the list is split. The table therefore holds all VMs
                // of the migration, whichever path each one takes later.
                DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
                for(int i=0; i<selVMList.length();i++){
                    Row row1 = new Row("rmplivemigratevmslist");

                    row1.set("RESTORE_IDENTIFIER",resId);
                    row1.set("VM_ID",selVMList.getJSONObject(i).get("vmid"));             
                    // The new name is URL-decoded as UTF-8 after GeneralUtil.replaceChar reads
                    // nameOfVm, so a value such as "Web%20Server" is stored as "Web Server".
                    row1.set("NEW_VM_NAME",URLDecoder.decode(GeneralUtil.replaceChar(selVMList.getJSONObject(i), "nameOfVm"),"UTF-8"));
                    dataObject1.addRow(row1);
                }
                CommonUtil.getPersistence().add(dataObject1);

                //backup of the VMs here

                Long stepTime = 0L;
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Initiating VM migration to Host "+hostName, 0L, -1, "Attempting to start VM migration to Host "+hostName, 0, 0, false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Initiating VM migration to Host "+hostName, 0L, 1, "VM migration started to Host "+hostName, 0, stepId, false);
                
                LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION");
                // The selection is split only when the destination host version starts with "10".
                // For example, "10.0.14393" splits it, while a destination reporting "6.3.9600"
                // sends every VM down the backup-and-restore path and leaves the move-VM list
                // empty.
                if (VirtualMachineUtil.getosVersion(hostName).startsWith("10")) {
                    // migrating to a 2016 host: split selVMList into move-VM and backup-and-restore lists
                    Hashtable<String, JSONArray> seperateVMList  = splitVMListForMigrationMethod(selVMList);
                    // From here on, selVMList holds only the backup-and-restore VMs. If the split
                    // threw, the returned table is empty and get gives null, so the null checks
                    // below skip both the backup and the restore stages.
                    selVMList = new JSONArray();
                    selVMList = seperateVMList.get("backupandrestore");
                    selVMListMoveVM = seperateVMList.get("movevm");
                }
                
                // The backup stage runs only when at least one VM needs backup-and-restore. When
                // every VM went to move VM, control falls through to the move-VM branch with
                // failedVMs still empty.
                if (selVMList != null && selVMList.length() > 0) {                
                    stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Initiating Backup ", 0L, -1, "Attempting to start backup ", 0, 0, false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Initiating Backup ", 0L, 1, "Backup started ", 0, stepId, false);

                    VirtualRestoreServerUtil.updateRestoreStatus(resId, 0L, "Running", "Backup has been started!");
                    backStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Backup is running ", 0L, -1, "Backup is running ", 0, 0, false);

                    LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION");

                    // A location that is still "-" after the default lookups means the destination
                    // could not be queried. The restore is failed, a failure mail is sent and
                    // REPOSITORY_CREATION_FAILED is returned at once. No temporary repository
                    // exists yet, and this return skips the cleanup after the try block.
                    if(vhdPathLocation.equals("-")){
                        VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Unable to perform WMI query on the Destinaiton Host", 0L, 0, "Unable to perform WMI query on the Destinaiton Host", 0, stepId, false);
                        LogWriter.virtual.info("VM Migration Unsuccessful");
                        stepTime = (new java.util.Date()).getTime() - tempDate.getTime();
                        VirtualRestoreServerUtil.updateRestoreStatus(resId, stepTime, "Failed", "live migration unsuccessful");
                        JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Failure, 2);
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                        NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);
                        status.put("errorCode", ErrorCode.REPOSITORY_CREATION_FAILED.getId());
                        status.put("errorMsg", ErrorCode.REPOSITORY_CREATION_FAILED.getMsg());
                        return status;
                    }

                    Properties credentials = VirtualMachineUtil.getHVCredentials(hostName);
                    String user = credentials.get("USERNAME").toString();                    
                    String domainAndUserName = credentials.get("DOMAINNAME").toString();
                    domainAndUserName += "\\"+user;
                    String password = credentials.get("PASSWORD").toString(); 
                    // A trailing backslash is dropped first so that the share path built below
                    // does not end in one: "D:\VMs\" becomes "D:\VMs".
                    if (vhdPathLocation.endsWith("\\")) {
                        vhdPathLocation = vhdPathLocation.substring(0,vhdPathLocation.lastIndexOf("\\"));
                    }
                    String repoPath = ""; 
                    // A path that already starts with "\\" is used unchanged as a share path. A
                    // local path becomes the host's administrative share: the colon is removed and
                    // "$" follows the drive letter, so "D:\VMs" on host HV01 becomes "D\VMs" and
                    // then "\\HV01\D$\VMs".
                    if (vhdPathLocation.charAt(0) == '\\' && vhdPathLocation.charAt(1) == '\\') { //incase someone gives shared server path
                       repoPath = vhdPathLocation;
                    } else {
                        vhdPathLocation = vhdPathLocation.replace(":", "");            
                        repoPath = "\\\\" + hostName + "\\" + vhdPathLocation.charAt(0) + "$" + vhdPathLocation.substring(1);               
                    }
                    // The validation result must contain retVal. On "Success" it must also contain
                    // freespace, capacity and backupSize, which are parsed below to create the
                    // repository. Any other retVal goes to the repository-failure branch further
                    // down.
                    JSONObject validationResult = VMRepositoryServer.validateBackupRepository(repoPath,domainAndUserName, password,false);
                    LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION isSuccess "+validationResult);

                    if(validationResult.get("retVal").toString().equals("Success")){                 
                        JSONObject repoStatus = new JSONObject();              
                        // Free space and capacity are passed as integers with " GB" appended, for
                        // example "120 GB". A value that is not an integer throws, and the outer
                        // catch turns that into a failed migration.
                        String freeSpace = Integer.parseInt(validationResult.get("freespace").toString())+" GB";
                        String capacity = Integer.parseInt(validationResult.get("capacity").toString())+" GB";
                        Long backupSize = Long.parseLong(validationResult.get("backupSize").toString());
                        // The repository name embeds the restore id, so restore 42 gets
                        // "HV_LIVE_MIGR_42". Its id is kept in repositoryId so that the cleanup
                        // after the try can delete it.
                        repoStatus = VMRepositoryServer.createBackupRepository("HV_LIVE_MIGR_"+resId,repoPath,domainAndUserName,password,freeSpace,capacity,backupSize,false);
                        repositoryId = Long.parseLong(repoStatus.get("repositoryid").toString());
                        //scheduledetails for the migration selected vms to backup
                        scheduledetails.put("schedulename",resLabel);
                        // The schedule is a one-off quick backup of the backup-and-restore VMs
                        // into the temporary repository, with retention 1, no full backup, health
                        // check or encryption, and the MigrBackup flag. The daily timing fields
                        // are fixed values.
                        scheduledetails.put("vmids",selVMList);
                        scheduledetails.put("repositoryid",repositoryId);
                        scheduledetails.put("retentioncount",1);
                        scheduledetails.put("ibmask","Daily");
                        scheduledetails.put("ibdate","01");
                        scheduledetails.put("ibday","01");
                        scheduledetails.put("ibhrs","00");
                        scheduledetails.put("ibmins","00");
                        scheduledetails.put("fbon",false);
                        scheduledetails.put("healthCheckOn",false);
                        scheduledetails.put("isEncrypted",false);
                        scheduledetails.put("isquickbackup",true);
                        scheduledetails.put("MigrBackup",true);
                
                        retval = HVBackupServer.createBackupSchedule(scheduledetails);
                        // If the schedule cannot be created, the repository made just before is
                        // deleted here, because this early return skips the cleanup after the try
                        // block.
                        if(retval.has("errorCode")){
                            stepTime = (new java.util.Date()).getTime() - tempDate.getTime();
                            LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup schedule creation failed ");
                            VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Live VM Migration Failed ", stepTime, 0, "Live VM Migration Failed", 0, stepId, false);
                            VirtualRestoreServerUtil.updateRestoreStatus(resId, stepTime, "Failed", "live migration unsuccessful");
                            JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Failure, 2);
                            LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                            NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);
                            status.put("errorCode",retval.get("errorCode"));
                            status.put("errorMsg",retval.get("errorMsg"));
                            VMRepositoryServer.deleteBackupRepository(repositoryId);
                            return status;
                        }

                        Long backupId = Long.parseLong(retval.get("backupid").toString());
                        LogWriter.virtual.info("API called: HVRestoreClient.createRestore() VM MIGRATION got backupId "+backupId);
                        // The backup runs at once on the shared VirtualThreadPool instead of
                        // waiting for its schedule. The collector is built from the backup object
                        // and the schedule id looked up from the new backup id.
                        Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
                        VirtualThreadPool threadPool = VirtualThreadPool.getInstance();
                        LogWriter.virtual.severe("Thread Pool Queue Size " + threadPool.getQueueSize());
                        BackupCollector backupCollector = new BackupCollector(backup, Long.parseLong(VirtualBackupServerUtil.getScheduleId(Long.parseLong(retval.get("backupid").toString())).get("scheduleid").toString()));
                        threadPool.runTask(backupCollector);
                        // The caller blocks here, polling every 10 seconds until the collector
                        // reports completion, so createRestore does not return before the
                        // migration backup ends. An interrupt raises an exception, which the outer
                        // catch records as a failed migration.
                        while (!backupCollector.isBackupCompleted()) {
                            Thread.sleep(10000L);
                        }

                        if(backupCollector.isBackupSuccessful()!= true){

                            // The returned table holds parallel lists under "failedVMs" and
                            // "failureReason" for this run's backup identifier. Both lists are
                            // filled in below when the backup failed without naming any VM.
                            Hashtable<String, ArrayList> backupFailureErrMsg = VirtualBackupServerUtil.getFailedVMs(backupCollector.getBackupIdentifier());
                            LogWriter.virtual.info("API called: Live Migration Backup Failed, VMCount->" + selVMList.length() +"<-failed vms->" + backupFailureErrMsg.toString());

                            // if no failed VMs were reported although the backup failed, mark every selected VM as failed
                            if (backupFailureErrMsg.get("failedVMs").size() == 0) {
                                for (int eachVM = 0; eachVM < selVMList.length(); eachVM++) {
                                    backupFailureErrMsg.get("failedVMs").add(Long.parseLong(selVMList.getJSONObject(eachVM).get("vmid").toString()));
                                    backupFailureErrMsg.get("failureReason").add("Snapshot creation failed");

                                }
                            }

                            // When every selected VM has failed, each one gets a failed backup
                            // step pair. The closing step keeps the VM id only for VMs whose host
                            // version starts with 6.0 or 6.1 and uses 0 for the others.
                            // vmsForMoveVM counts those 6.0/6.1 VMs, and the check below reads the
                            // count.
                            if (backupFailureErrMsg.get("failedVMs").size() == 0 || backupFailureErrMsg.get("failedVMs").size() == selVMList.length()) {
                                //backup has failed for all VMs. failures are added to step history here. 
                                stepTime = (new java.util.Date()).getTime() - tempDate.getTime();
                                int vmsForMoveVM = 0;
                                for (int backupVM = 0; backupVM < selVMList.length(); backupVM++) {
                                    long vmId = Long.parseLong(selVMList.getJSONObject(backupVM).get("vmid").toString());
                                    long backStepId1 = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Backup for " + selVMList.getJSONObject(backupVM).get("vmname").toString() + " failed", stepTime, -1, "Backup for " + selVMList.getJSONObject(backupVM).get("vmname").toString() + " failed", vmId, 0, false);
                                    if (getOsVersionFromVMID(vmId).startsWith("6.0") || getOsVersionFromVMID(vmId).startsWith("6.1")) {
                                        vmsForMoveVM += 1;
                                    } else {
                                        vmId = 0;
                                    }
                                    VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Backup for " + selVMList.getJSONObject(backupVM).get("vmname").toString() + " failed", stepTime, 0, "Backup for " + selVMList.getJSONObject(backupVM).get("vmname").toString() + " failed", vmId, backStepId1, false);
                                }
                                // This error code is returned only when nothing is left for move
                                // VM. Otherwise, either the move-VM branch replaces status with a
                                // new object or the final else branch overwrites the code. The
                                // repository is deleted now because no restore will read from it.
                                status.put("errorCode", ErrorCode.MIGRATION_BACKUP_FAILED.getId());
                                status.put("errorMsg", ErrorCode.MIGRATION_BACKUP_FAILED.getMsg());
                                VMRepositoryServer.deleteBackupRepository(repositoryId);
                                failedVMs = backupFailureErrMsg.get("failedVMs");
                                LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup done\n if case failedVMs ->" + failedVMs);
                                if ((selVMListMoveVM != null && selVMListMoveVM.length() > 0) || vmsForMoveVM > 0) {
                                    // do nothing, will come to movevm after this
                                } else {
                                    // nothing left to migrate: mark the restore as failed
                                    VirtualRestoreServerUtil.updateRestoreStatus(resId, stepTime, "Failed", "live migration unsuccessful");
                                    JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Failure, 2);
                                    LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                                    NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);
                                    return status;
                                }
                            } else {
                                failedVMs = backupFailureErrMsg.get("failedVMs");
                                failureReason = backupFailureErrMsg.get("failureReason");
                                LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup done\n else case failedVMs ->" + failedVMs);
                            }
                            for (int i = 0; i < failedVMs.size(); i++) {
                                // Ids come back as objects and are parsed into Long through
                                // toString. This lets them match the Long values that
                                // failedVMs.contains compares against further down.
                                Long vmID = Long.parseLong(failedVMs.get(i).toString());
                                // VMs on 6.0/6.1 hosts cannot be moved; the others are queued for move VM
                                if ((getOsVersionFromVMID(vmID).startsWith("6.0") || getOsVersionFromVMID(vmID).startsWith("6.1"))) {
                                    isLiveMigrationSuccessfull = false;
                                } else {
                                    JSONObject failedjson = new JSONObject();
                                    failedjson.put("vmid",vmID);
                                    selVMListMoveVM.put(failedjson);
                                }
                                
                            }
                            LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup done\n selVMListMoveVM ->" + selVMListMoveVM);
                        }
                        // Entered when at least one VM was backed up. For example, 3 selected VMs
                        // with 1 failure gives 1 < 3. With all 3 failed, the else branch only
                        // records a failed step, and the restore stage below is skipped because
                        // the two counts are equal.
                        if(failedVMs.size() < selVMList.length()){
                            stepTime = (new java.util.Date()).getTime() - tempDate.getTime();
                            VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Backup completed for host : "+hostName, stepTime, 1, "Backup completed ", 0, backStepId, false);
                            LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup done ");
                            // The restore point is the last backup run time cut at its first ".",
                            // so a value such as "T.0" becomes "T". The same backup identifier is
                            // then used to find each VM's backup VM identifier.
                            String backupTime = VirtualMachineUtil.getLastBackupRuntime(backupId);
                            String resPointofVM = backupTime.split("\\.")[0];
                            Long backupIdentifier = VirtualMachineUtil.getBackupIdentifier(backupId);

                            // Each successfully backed-up entry receives backupVmId, resPointofVM,
                            // backupName, backupPointofVM and backupId. The restore stage below
                            // reads backupVmId and resPointofVM from these entries.
                            for (int i = 0; i < selVMList.length(); i++) {
                                long vmId = Long.parseLong(selVMList.getJSONObject(i).get("vmid").toString());
                                // failedVMs holds Long values, and the primitive vmId is boxed to
                                // Long for contains, so the comparison is by value.
                                if (!failedVMs.contains(vmId)) {
                                    String vmName = VirtualRestoreServerUtil.getVMName(vmId);
                                    Long backupVMIdentifier = VirtualMachineUtil.getbackupVMIdentifier(vmId, backupIdentifier);
                                    selVMList.getJSONObject(i).put("backupVmId", backupVMIdentifier);
                                    selVMList.getJSONObject(i).put("resPointofVM", resPointofVM);
                                    selVMList.getJSONObject(i).put("backupName", vmName);
                                    selVMList.getJSONObject(i).put("backupPointofVM", resLabel);
                                    selVMList.getJSONObject(i).put("backupId", backupId);
                                }                            
                            }
                            LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup ends ");
                        }
                        else{
                            stepTime = (new java.util.Date()).getTime() - tempDate.getTime();
                            VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Migration has failed for all selectd vms", stepTime, 0, "Backup has failed for all selected vms", 0, backStepId, false);
                            LogWriter.virtual.info("API called: HVRestoreServer.createRestore() VM MIGRATION backup failed for all VMs ");
                        }
                    }
                    else{
                        // When the repository cannot be validated, no backup runs. Every selected
                        // VM is added to failedVMs, which also makes the restore stage below skip
                        // all of them. VMs not on 6.0/6.1 hosts are also queued for move VM.
                        VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Could not connect to repository", 0L, 0, "Could not connect to repository", 0, stepId, false);
                        VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Backup has failed ", 0L, -1, "Backup has failed ", 0, backStepId, false);
                        for (int i = 0; i < selVMList.length(); i++) {
                            Long liveVMId = Long.parseLong(selVMList.getJSONObject(i).get("vmid").toString());
                            //add to selVM movevm
                            if ((getOsVersionFromVMID(liveVMId).startsWith("6.0") || getOsVersionFromVMID(liveVMId).startsWith("6.1"))) {
                                // stepTime is still 0 on this path, because no timed step has run
                                // yet.
                                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Migration for " + VirtualRestoreServerUtil.getVMName(liveVMId) + " has failed", stepTime, -1, "Migration for " + VirtualRestoreServerUtil.getVMName(liveVMId) + " has failed", liveVMId, 0, false);
                                // No backup ran, so the repository failure is the recorded reason.
                                VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Migration for " + VirtualRestoreServerUtil.getVMName(liveVMId) + " has failed", stepTime, 0, "Could not connect to repository", liveVMId, stepId, false);
                                failedVMs.add(liveVMId);
                            } else {
                                JSONObject failedjson = new JSONObject();
                                failedjson.put("vmid",liveVMId);
                                selVMListMoveVM.put(failedjson);
                                failedVMs.add(liveVMId);
                            }
                        }
                    }                
                }
            }

            // A non-migration restore always reaches the restore stage. A migration reaches it
            // only when selVMList still has entries and not all of them failed backup; for
            // example, 4 VMs with 4 failures skip it.
            if(resType != 3 || (resType == 3 && selVMList != null && selVMList.length() > 0 && failedVMs.size() != selVMList.length())){
                Date migrRest = new Date();
                for (int i = 0; i < selVMList.length(); i++) {
                    // The labelled block works as a continue: breaking out of it skips the row for
                    // a VM whose migration backup failed.
                    _virtualrestoration:{
                        if(resType == 3 && failedVMs.size() != 0 && failedVMs.contains(Long.parseLong(selVMList.getJSONObject(i).get("vmid").toString())))
                            break _virtualrestoration;
                        
                        Row row1 = new Row("rmpvmsrestoredlist");

                        row1.set("RESTORE_IDENTIFIER",resId);
                        // Each entry must carry backupVmId and resPointofVM; for a migration they
                        // were filled in above. A missing key throws a JSONException, which the
                        // outer catch turns into a failed restore or migration.
                        row1.set("BACKUP_VM_IDENTIFIER",Long.parseLong(selVMList.getJSONObject(i).get("backupVmId").toString()));    
                        row1.set("NEW_VM_NAME",URLDecoder.decode(GeneralUtil.replaceChar(selVMList.getJSONObject(i), "nameOfVm"),"UTF-8"));
                        row1.set("RESTORED_POINT", selVMList.getJSONObject(i).get("resPointofVM").toString());
                        dataObjectin.addRow(row1);
                    }
                }
                // All restore rows are stored in one add, so they exist in storage before
                // RestoreTask.runTask is called for resId.
                CommonUtil.getPersistence().add(dataObjectin);
                RestoreTask.runTask(resId);          //restore starts
                // The outcome is read from the stored restore state right after runTask returns.
                // For a plain restore, a failure becomes RESTORE_FAILED and success sets
                // isSuccess. For a migration, failed VMs are split by host version into final
                // failures and move-VM retries.
                if(VirtualRestoreServerUtil.isRestoreFailed(resId)){
                    if(resType == 3){
                        Hashtable<String, ArrayList> restoreFailure = VirtualRestoreServerUtil.getFailedVMs(resId);
                        // restoreFailedVMs stays filled even when its VMs are queued for move VM.
                        // If the move-VM branch does not run, any entry here makes the final else
                        // branch report a failed migration.
                        restoreFailedVMs = restoreFailure.get("failedVMs");
                        for (int i = 0; i < restoreFailedVMs.size(); i++) {
                            Long restorefailedVMId = Long.parseLong(restoreFailedVMs.get(i).toString());
                            if ((getOsVersionFromVMID(restorefailedVMId).startsWith("6.0") || getOsVersionFromVMID(restorefailedVMId).startsWith("6.1"))) {
                                // The history message uses the name of the failed VM itself.
                                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Migration for " + VirtualRestoreServerUtil.getVMName(restorefailedVMId) + " has failed", new Date().getTime() - migrRest.getTime(), -1, "Migration for " + VirtualRestoreServerUtil.getVMName(restorefailedVMId) + " has failed", restorefailedVMId, 0, false);
                                VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Migration for " + VirtualRestoreServerUtil.getVMName(restorefailedVMId) + " has failed", new Date().getTime() - migrRest.getTime(), 0, restoreFailure.get("failureReason").toString(), restorefailedVMId, stepId, false);
                                isLiveMigrationSuccessfull = false;
                            } else {
                                JSONObject failedjson = new JSONObject();
                                failedjson.put("vmid",restorefailedVMId);
                                selVMListMoveVM.put(failedjson);
                            }
                        }
                    }             
                    else{
                        status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
                        status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());                      
                    }
                }
                else{
                    status.put("isSuccess", true);
                 }

            }

            // The move-VM path only runs when the caller allows the source VM to be deleted.
            // Without that permission, queued VMs fall to the final else branch, where the failed
            // counts and the queued VMs decide the result.
            if(resType == 3 && (selVMListMoveVM != null && selVMListMoveVM.length() > 0) && isDeleteVMForMigration){  //for live vms migration starts here  
                                // above if condition should happen even if all vms failed in backupandrestore method.
                VirtualRestoreServerUtil.updateRestoreStatus(resId, 0L, "Running", "Migration is running");
                // A new HyperVThreadPool is created for this restore. One HyperVRestoreThread is
                // queued for each source server, and the pool is shut down after all of them are
                // queued.
                HyperVThreadPool hvThreadPool = new HyperVThreadPool(5);
                // The move-VM list is grouped by source server. Each value is a JSONObject holding
                // VM_DETAILS, a list of that server's VMs, and CREDENTIALS, a table of host
                // details; both are handed to that server's thread.
                Hashtable serverBasedDetails = RestoreCollector.getMigrationVMDetailsFromVMList(selVMListMoveVM);
                
                Set<String> servers = serverBasedDetails.keySet();
                LogWriter.virtual.info("HVRestoreServer.java servers -> "+servers.toString());
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Starting Live Migration", 0L, -1, "Starting Live Migration", 0, 0, false);

                // With no servers in the grouping, each queued VM gets a failed step pair and the
                // restore is marked failed with MIGRATION_FAILED, without starting any thread.
                if(servers.isEmpty()){
                    for(int moveVM=0;moveVM<selVMListMoveVM.length();moveVM++){
                        long stepId1 = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Starting Live Migration for VM "+VirtualRestoreServerUtil.getVMName(selVMListMoveVM.getJSONObject(moveVM).getLong("vmid")), 0L, -1, "Starting Live Migration for VM "+VirtualRestoreServerUtil.getVMName(selVMListMoveVM.getJSONObject(moveVM).getLong("vmid")), selVMListMoveVM.getJSONObject(moveVM).getLong("vmid"), 0, false);
                        VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Live Migration failed for VM "+VirtualRestoreServerUtil.getVMName(selVMListMoveVM.getJSONObject(moveVM).getLong("vmid")), 0L, 0, "Live Migration failed for VM "+VirtualRestoreServerUtil.getVMName(selVMListMoveVM.getJSONObject(moveVM).getLong("vmid")), selVMListMoveVM.getJSONObject(moveVM).getLong("vmid"), stepId1, false);

                    }
                    VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Failed", "Migration failed");
                    VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Live Migration Failed", 0L, 0, "Live Migration Failed", 0, stepId, false);
                    status.put("errorCode", ErrorCode.MIGRATION_FAILED.getId());
                    status.put("errorMsg", ErrorCode.MIGRATION_FAILED.getMsg());
                }
                else{
                    VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Live Migration started", 0L, 1, "Live Migration started", 0, stepId, false);
                    HyperVRestoreThread hvRestoreThread = null;
                    HashMap<Long, String> refreshServers = new HashMap();

                    // The destination host and every source server's host are marked "2" in the
                    // refresh map, which is stored below and used after the try block.
                    refreshServers.put(resHostId, "2");

                    for (String server : servers) {

                        refreshServers.put(Long.parseLong(VirtualMachineUtil.getVSphereHostId(server)), "2");
                        LogWriter.virtual.info("HVRestoreServer.java server -> "+server);
                        JSONObject vmbaseddetails = (JSONObject) serverBasedDetails.get(server);
                        ArrayList vmarraylist = (ArrayList) vmbaseddetails.get("VM_DETAILS");
                        Hashtable hostdetailstable = (Hashtable) vmbaseddetails.get("CREDENTIALS");                   
                        // tempDate is reset for each server, so each thread's timing starts when
                        // its task is queued. stepId becomes a new parent step for each server and
                        // is handed to that thread to close.
                        tempDate = new Date();
                        stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(resId, "Hyper-V Live Migration for Host "+server+": Waiting for other operations to complete...", 0L, -1, "Hyper-V Live Migration for Host "+server+": Waiting for other operations to complete...", 0, 0, false);
                        hvRestoreThread = new HyperVRestoreThread(vmarraylist, hostdetailstable, resId, "LIVE_MIGRATION_MOVE_VM", false,resHostId, powerstatus, stepId,tempDate);
                        hvThreadPool.runTask(hvRestoreThread);
                    }
                    // shutDown stops the pool from taking new tasks, and the loop polls
                    // isTerminated every 3 seconds. createRestore therefore returns only after
                    // every server's migration task has finished. An interrupt is logged and the
                    // wait continues.
                    hvThreadPool.shutDown();
                    while (!hvThreadPool.isTerminated()) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            LogWriter.virtual.severe("Hyper-V InterruptedException");
                        }
                    }
                    
                    // Stored under resId for the refresh after the try block, which reads the
                    // entry and removes it.
                    refreshMigratedServers.put(resId, refreshServers);

                    // status is replaced here, so any isSuccess or error from the restore stage is
                    // discarded and only the move-VM outcome is returned.
                    status = new JSONObject();
                    // Per-server results are consulted only while no earlier VM has failed. The
                    // migration counts as failed if any server's value parses as false; for
                    // example, {HV01=true, HV02=false} fails it.
                    if(isLiveMigrationSuccessfull == true && !liveVMResult.isEmpty()){
                        Hashtable tempLive = liveVMResult.get(resId);
                        Set<String> serversresult = tempLive.keySet();

                        for (String server : serversresult) {
                            if(!Boolean.parseBoolean(tempLive.get(server).toString())){
                                isLiveMigrationSuccessfull = false;
                            }
                        }

                    }

                    // Success needs isLiveMigrationSuccessfull to still be true. A 6.0/6.1 VM that
                    // failed backup or restore earlier therefore fails the whole migration, even
                    // if every move succeeded.
                    if (isLiveMigrationSuccessfull == true) {

                        JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Success, 2);
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                        NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);

                        LogWriter.virtual.info("API called: live migration success    update");
                        VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Success", "Migration has been completed successfully");
                        status.put("isSuccess", true);
                    } else {

                        JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Failure, 2);
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                        NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);

                        LogWriter.virtual.info("API called: live migration failed   update ");
                        VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Failed", "Migration failed");
                        status.put("errorCode", ErrorCode.MIGRATION_FAILED.getId());
                        status.put("errorMsg", ErrorCode.MIGRATION_FAILED.getMsg());
                    }
                    // The entry is removed so that the map does not keep results of finished
                    // restores.
                    liveVMResult.remove(resId);
                }
            }else if(resType == 3){ // no move VM step: update the final status at least.
                // Success needs both failed lists empty and no VM left unmoved in the move-VM
                // list, which happens when deleting the VM was not allowed.
                if(failedVMs.size() <= 0 && restoreFailedVMs.size() <= 0 && (selVMListMoveVM == null || selVMListMoveVM.length() == 0)){ // VMs left in the move-VM list were not migrated
                    JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Success, 2);
                    LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                    NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);

                    VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Success", "Migration has been completed successfully");
                    status.put("isSuccess", true);
                }else{

                    // For example, two VMs restored with no failures and nothing queued give
                    // success. One VM queued for move VM while deletion was not allowed, or one
                    // restore failure, gives MIGRATION_FAILED.
                    JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(resId, OperationstatusMailnotification.Failure, 2);
                    LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HVRestoreServer.createRestore()-hyperv failure");
                    NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);

                    VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Failed", "Migration failed");
                    status.put("errorCode", ErrorCode.MIGRATION_FAILED.getId());
                    status.put("errorMsg", ErrorCode.MIGRATION_FAILED.getMsg());
                }  
            }          
        }catch (Exception e) {
            // Any exception from the steps above lands here. The restore row is marked failed when
            // it exists, any isSuccess from an earlier stage is removed, and the error code
            // depends on whether this was a migration.
            LogWriter.virtual.severe("Exceptfion Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                if (resId != -1L) {
                    VirtualRestoreServerUtil.updateRestoreStatus(resId, (new java.util.Date()).getTime() - initiatedTime.getTime(), "Failed", resType == 3 ? "Migration failed" : "Restore failed");
                }
                status.remove("isSuccess");
                status.put("errorCode", resType == 3 ? ErrorCode.MIGRATION_FAILED.getId() : ErrorCode.RESTORE_FAILED.getId());
                status.put("errorMsg", resType == 3 ? ErrorCode.MIGRATION_FAILED.getMsg() : ErrorCode.RESTORE_FAILED.getMsg());
            } catch (Exception ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        
        // This migration cleanup runs after normal completion and after the catch, but not after
        // the early returns inside the try. Refresh failures are only logged, and the temporary
        // repository is deleted whenever one was created.
        if(resType == 3 && (selVMList.length() > 0 || selVMListMoveVM.length() > 0)){
            try{                
                if (!refreshMigratedServers.isEmpty())
                {
                    HVConfigurationServer.refreshHyperVdetailsHelper(refreshMigratedServers.get(resId));
                    refreshMigratedServers.remove(resId);
                }
            }catch(Exception e){
                LogWriter.virtual.severe("Failed to refresh servers after migration Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
            if(repositoryId != -1){
                VMRepositoryServer.deleteBackupRepository(repositoryId);
            }
            
        }
        
        return status;
    }

    /**
     * Returns status true with vmNames and one conflict flag when any selected VM cannot go to the
     * destination, and status false when none conflict. On a SOAPFaultException it returns
     * errorCode/errorMsg instead. Host versions are compared as floats parsed from their first
     * three characters.
     */
    public static JSONObject checkConflict(Long desHostId, ArrayList selVMsIds, int resType, boolean deleteVMForMigration) {
        LogWriter.virtual.info("API called: HVRestoreServer.checkConflict("+desHostId+","+selVMsIds+")");
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        JSONArray deletevmList = new JSONArray();

        try {
            // A destination id of 0 returns status false at once, without any lookup.
            if (desHostId == 0) {
                selectedValue.put("status", false);
                return selectedValue;
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), desHostId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
            Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
            Float currentVersion = 0f,desHostVersion = 0f;
            // Only the first three characters are parsed, so "6.3.9600" gives 6.3 and "10.0.14393"
            // gives "10.", which parses as 10.0. A version shorter than three characters throws,
            // and the catch leaves the result empty.
            desHostVersion = Float.parseFloat(serverRow.get("VERSION").toString().substring(0, 3));
           
            // Columns are read back by position: 1 is the VM name, 2 the host id and 3 the version
            // of the VM's current host. Column 0, VM_ID, only orders the rows.
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
            squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VERSION"));

            // Only the VMs listed in selVMsIds are fetched, joined to their host's details through
            // VSPHERE_HOST_ID.
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), selVMsIds.toArray(), 8);
            squery.setCriteria(criteria1);
            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[]{"VSPHERE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, 2);
            squery.addJoin(join);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            Range range = new Range(1, 0);
            squery.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();

            // For source version S and destination D: S 6.0 conflicts when D is newer. Any other S
            // below 10 conflicts when S > D or D > 6.3, except that a migration drops the conflict
            // when S is not 6.1 and S < D. S of 10 or more conflicts only when D < S.
            for (int i = 0; i < rowcount; i++) {
                currentVersion = Float.parseFloat(model.getValueAt(i, 3).toString().substring(0, 3));
                if (currentVersion == 6.0f) {
                    // A 6.0 source conflicts with any newer destination, and a migration also gets
                    // the nosupportfor2008 flag.
                    if (desHostVersion > 6.0f) {
                        vmList.put(model.getValueAt(i, 1).toString());
                        if(resType == 3){
                            selectedValue.put("nosupportfor2008", true);
                        }
                    }
                } else if (currentVersion < 10.0f) {
                    // Worked cases: restoring from 6.3 to 10.0 conflicts because D > 6.3.
                    // Migrating 6.2 to 10.0 does not, because S is not 6.1 and 6.2 < 10.0.
                    // Migrating 6.1 to 10.0 conflicts and sets nosupportfor2008r2. Restoring 6.3
                    // to 6.2 conflicts because S > D.
                    if ((currentVersion > desHostVersion || desHostVersion > 6.3f)) {
                        if (!(resType == 3) || ((currentVersion == 6.1f) || !(currentVersion < desHostVersion))) {                            
                            vmList.put(model.getValueAt(i, 1).toString());
                            if (resType == 3 && desHostVersion == 10.0f) {
                                selectedValue.put("nosupportfor2008r2", true);
                            }
                        }
                    }
                } else if (desHostVersion < currentVersion) {
                    vmList.put(model.getValueAt(i, 1).toString());
                }
            }
            // Version conflicts take priority. Once any are found, the destination-host and
            // delete-permission checks below are not made.
            if (vmList.length() > 0) {
                if (!(resType == 3)) {
                    selectedValue.put("versionConflict", true);
                } else {
                    selectedValue.put("liveVmConflict", true);
                }
                selectedValue.put("status", true);
                selectedValue.put("vmNames", vmList);
            } else {
                
                if (resType == 3 && desHostVersion == 10.0f) { // migration to a 10.0 host: look for VMs already on the destination host and for move-VM conflicts
                    Long currentHostId;
                    for (int i = 0; i < rowcount; i++) {
                        currentVersion = Float.parseFloat(model.getValueAt(i, 3).toString().substring(0, 3));
                        currentHostId = Long.parseLong(model.getValueAt(i, 2).toString());
                        // A VM already on the destination host is a conflict. Otherwise, when
                        // deleting the source VM is not allowed, any VM whose host version is 6.2
                        // or later is listed under deleteVmConflict.
                        if (desHostId.equals(currentHostId)) {
                            vmList.put(model.getValueAt(i, 1).toString());

                        } else { // check for movevm conflict   
                            if (!deleteVMForMigration) {
                                if (currentVersion.compareTo(6.2f) >= 0) {
                                    deletevmList.put(model.getValueAt(i, 1).toString());
                                }
                            } 
                        }
                    }
                }

                // Destination-host conflicts outrank delete conflicts, and only one vmNames list
                // is returned.
                if (vmList.length() > 0) {
                    selectedValue.put("liveVmConflict", true);
                    selectedValue.put("destinationnot2016", true);
                    selectedValue.put("status", true);
                    selectedValue.put("vmNames", vmList);
                } else if (deletevmList.length() > 0) {
                    selectedValue.put("deleteVmConflict", true);
                    selectedValue.put("status", true);
                    selectedValue.put("vmNames", deletevmList);
                } else {
                    selectedValue.put("status", false);
                }
            }
        }catch (SOAPFaultException e){
          // A SOAPFaultException yields the LOCKDOWN_MODE code. Any other exception is logged and
          // the partly filled object is returned, which may lack a status key.
          LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
          try {
                selectedValue.put("errorCode", ErrorCode.LOCKDOWN_MODE.getId());
                selectedValue.put("errorMsg", ErrorCode.LOCKDOWN_MODE.getMsg());
            } catch (JSONException ex) {
                Logger.getLogger(HVRestoreServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return selectedValue;
    }

    /**
     * Lists the selected VMs whose current host version parses to 10, returning status true with
     * their names, or status false when none match. The version is read from column 2 here because
     * the host id is not selected.
     */
    public static JSONObject checkDiskRestoreSupport(ArrayList selVMsIds) {
        LogWriter.virtual.info("API called: HVRestoreServer.checkDiskRestoreSupport("+selVMsIds+")");
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        try {
            
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));            

            squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VERSION"));

            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), selVMsIds.toArray(), 8);
            squery.setCriteria(criteria1);
            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[]{"VSPHERE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, 2);
            squery.addJoin(join);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            Range range = new Range(1, 0);
            squery.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Float currentVersion;
            for (int i = 0; i < rowcount; i++) {
                // "10.0.17763" gives "10.", which parses as 10.0 and matches, while "6.3.9600"
                // gives 6.3 and does not.
                currentVersion = Float.parseFloat(model.getValueAt(i, 2).toString().substring(0, 3));             
                if (currentVersion == 10f) {                    
                    vmList.put(model.getValueAt(i, 1).toString());
                }
            }

            if (vmList.length() > 0) {
                selectedValue.put("status", true);
                selectedValue.put("vmNames", vmList);
            }
            else {                 
                selectedValue.put("status", false);
            }
        } catch (SOAPFaultException e){
            // A SOAPFaultException yields the LOCKDOWN_MODE code. Any other exception is printed
            // and the object is returned without a status key.
            e.printStackTrace();
            try {
                selectedValue.put("errorCode", ErrorCode.LOCKDOWN_MODE.getId());
                selectedValue.put("errorMsg", ErrorCode.LOCKDOWN_MODE.getMsg());
            } catch (JSONException ex) {
                Logger.getLogger(HVRestoreServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedValue;
    }
    
    /**
     * Looks up the capacity recorded for one disk file of one backup of a VM. It returns -1 when
     * no row matches, the change info is empty, no entry has that file name, or the lookup throws.
     */
    public static long getFileCapacity(Long vmId, String stepMessage) {
        LogWriter.virtual.info("getFileCapacity : vmId : "+vmId+" stepMessage : "+stepMessage);
        long capacity = -1L;
        // stepMessage is read as a backslash path whose last segment is the disk file name and
        // whose third segment from the end is the backup identifier. For example,
        // "R\7\31\abc\disk.vhdx" gives "disk.vhdx" and 31.
        String[] splits = stepMessage.split("\\\\"); 
        String fileName = null;
        Long backupIdentifier = 0L;
        if(splits.length>0){         
            fileName = splits[splits.length-1];
            backupIdentifier = Long.parseLong(splits[splits.length-3]);
            LogWriter.virtual.info("fileName : "+fileName);
            LogWriter.virtual.info("backupIdentifier : "+backupIdentifier);
        }

        try{
             Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails","VM_ID"),vmId,0);
             criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails","BACKUP_IDENTIFIER"),backupIdentifier,0));

             DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails",criteria);
                if (!dataObject.isEmpty()) {
                     
                    Row row = dataObject.getFirstRow("RMPVMBackedupDetails");
                    // CHANGE_INFO holds a JSON array of disk entries with DISK_FILENAME and
                    // CAPACITY. A null or "[]" value returns -1 at once.
                    if(row.get("CHANGE_INFO") == null || row.get("CHANGE_INFO").equals("[]")){
                        return -1L;
                    }
                    JSONArray diskDetails = new JSONArray(row.get("CHANGE_INFO").toString());
                    LogWriter.virtual.info("Disk Details : "+diskDetails.toString());
                    // Every entry is scanned, so if two entries share the file name, the later
                    // capacity is returned.
                    for(int i=0;i<diskDetails.length();i++){
                        JSONObject diskDetail = diskDetails.getJSONObject(i);
                        if(diskDetail.get("DISK_FILENAME").equals(fileName)){                     
                            capacity = Long.parseLong(diskDetail.get("CAPACITY").toString());
                        }
                    }
                }
            }
            catch(Exception ex){
                LogWriter.virtual.severe("Exception in getFileCapacity");
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }    
        LogWriter.virtual.info("Capacity : "+capacity);
        return capacity;
    }
     
    /**
     * Wraps mountDrive for callers that want an object. drivesList is the array mountDrive
     * returned, which may hold a single error entry, and success is false only when an exception
     * escapes this method.
     */
    public static JSONObject mountBackup(Long backupVMId) {
        /*
         Mounts the disks of the given backup and returns the mounted drives.
         Use disMountBackup() to unmount them.
         */

        LogWriter.virtual.info("Called HVRestoreServer : backupVMID-> "+backupVMId);
        JSONObject result = new JSONObject();

        try {
            JSONArray mountedDrives = new JSONArray();
            mountedDrives = mountDrive(backupVMId);
            LogWriter.virtual.info("mountDrive : "+mountedDrives.toString());
            
            // mountDrive resets and rebuilds driveMapStatic only once it reaches the attach step.
            // An earlier error return leaves the previous value in place.
            if(driveMapStatic.equals("")){
                result.put("hasDriveMap",false);
            }
            else{
                result.put("hasDriveMap",true);
            }
            
            result.put("drivesList",mountedDrives);
            result.put("success",true);
        }
        catch(Exception ex){
            ex.printStackTrace();
            try{
                result.put("success",false);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the full backup's row by its backup VM identifier. It returns either its
     * BACKUP_IDENTIFIER as text or its encryption fields as "IS_ENCRYPTED<??>SECRETKEY<??>", the
     * same layout mountDrive appends for a full backup. With no matching row it returns "0"; with
     * several, the last one read wins.
     */
    public static String getFullBackupDetails(Long fullBackupVmIdentifier, Boolean isSecurityKeyReq){

        String fullBackupDetails = "0";
        try{
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), fullBackupVmIdentifier, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMBackedupDetails", idCriteria);
            
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("RMPVMBackedupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if(!isSecurityKeyReq){
                        fullBackupDetails = row.get("BACKUP_IDENTIFIER").toString();
                    }
                    else{
                        fullBackupDetails = row.get("IS_ENCRYPTED").toString()+"<??>"+row.get("SECRETKEY").toString()+"<??>";
                    }
                }
            }
            }catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        
        return fullBackupDetails;
    }
    
    /**
     * Lists every file of any extension, recursively, under the backup folder, extended for
     * version-10 hosts as noted below. A remote repository is connected with its stored
     * credentials first and is listed only when checkCredentials returns a Success entry. Any
     * failure, including a missing key, yields an empty or partial list.
     */
    public static List<File> listAllVHDFiles(JSONObject backupDetails,Boolean os10orAbove) {
        List<File> names = new ArrayList<File>();
        try{
            String loc = backupDetails.get("REPOSITORY_PATH").toString();
            String name = backupDetails.get("REPOSITORY_USERNAME").toString();
            String pwd = backupDetails.get("REPOSITORY_PASSWORD").toString();
            String buFolder = backupDetails.get("BACKUP_FOLDER").toString();
            buFolder = buFolder+(os10orAbove?File.separator+"Virtual Hard Disks":""); // disks sit in "Virtual Hard Disks" only for os 10
            if (backupDetails.getBoolean("IS_LOCAL")) {
               LogWriter.virtual.info("inside local of listallvhdfiles");
                File file = new File(buFolder);
                // FileUtils.listFiles with null extensions and recursion on returns every file
                // below buFolder; mountDrive filters the names by suffix later.
                names = (List<File>) FileUtils.listFiles(file,null, true);
            } else {
                Properties props = RMPNativeManager.checkCredentials(loc,name,pwd,"connect");
                LogWriter.virtual.info("checkCredentials in listAllVHDFiles: "+props);
                if(props.get("Success")!=null){
                    File file = new File(buFolder);
                    names = (List<File>) FileUtils.listFiles(file,null, true);
                }else{
                    LogWriter.virtual.info("Failed could not access location");
                }
            }
        }catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return names;

    }

    /**
     * Collects the file names of virtual disks named in a VM configuration XML, looking only at
     * pathname elements under drive0 inside controller0. The parser has external entities and
     * external DTD loading switched off. A parse error is logged, and whatever was collected so
     * far is returned, possibly an empty list.
     */
    public static ArrayList<String> getVHDListFromXML(String xmlPath){

        LogWriter.virtual.info("getVHDListFromXML called with =>"+xmlPath);

        ArrayList<String> vhdPathsToMountFromXML = new ArrayList<String>();
                  
        try{
            File vmXMLFile = new File(xmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(vmXMLFile);
            doc.getDocumentElement().normalize();
            LogWriter.virtual.info("Root element :" + doc.getDocumentElement().getNodeName());
            NodeList controllerZeroList = doc.getElementsByTagName("controller0");
            LogWriter.virtual.info("controllerZeroList "+controllerZeroList.toString());

            for(int controllerZeroIterator=0;controllerZeroIterator<controllerZeroList.getLength();controllerZeroIterator++)
            {
                Node controllerZero = controllerZeroList.item(controllerZeroIterator);
                Element eControllerZero = (Element) controllerZero;
                NodeList driveZeroList = eControllerZero.getElementsByTagName("drive0");
                for(int i=0;i<driveZeroList.getLength();i++)
                {
                    Node driveZero = driveZeroList.item(i); 
                    if(driveZero.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eDriveZero = (Element) driveZero;
                        NodeList nldz = eDriveZero.getElementsByTagName("pathname");
                        // Only the first pathname of each drive0 is read. A path containing "vhd"
                        // anywhere, which includes ".vhdx", is kept as its last backslash segment,
                        // so "C:\Hyper-V\disk1.vhdx" becomes "disk1.vhdx". A drive0 without a
                        // pathname throws and ends the scan.
                        String driveZeroPathName = nldz.item(0).getTextContent().toString();
                        if(driveZeroPathName != null && driveZeroPathName.contains("vhd"))
                        {
                            driveZeroPathName = driveZeroPathName.substring(driveZeroPathName.lastIndexOf("\\")+1,driveZeroPathName.length());
                            vhdPathsToMountFromXML.add(driveZeroPathName);
                        }
                    }
                }
            }           
            LogWriter.virtual.info(vhdPathsToMountFromXML.toString());
            
        }catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
       
        return vhdPathsToMountFromXML;
    }
    
    /**
     * Builds a map from disk file name to capacity over the full backup and its incrementals,
     * which mountDrive uses to size each sparse file. Rows match either as the full backup itself
     * or through FULL_BACKUP_VM_IDENTIFIER. Rows whose BACKUP_IDENTIFIER is larger than
     * backupIdentifier are skipped.
     */
    public static Map<String, Long> getSizesFor2016(Long fullBackupVMIdentifier, Long backupIdentifier){
        
        Map<String, Long> sizeMap = new HashMap<String, Long>();

        try{
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullBackupVMIdentifier, 0);
            idCriteria = idCriteria.or(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), fullBackupVMIdentifier, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMBackedupDetails", idCriteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("RMPVMBackedupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if (Long.parseLong(row.get("BACKUP_IDENTIFIER").toString()) <= backupIdentifier) {
                        JSONArray diskList = new JSONArray(row.get("CHANGE_INFO").toString());
                        if (diskList != null) {
                            for (int diskNumber = 0; diskNumber < diskList.length(); diskNumber++) {
                                JSONObject diskDetails = (JSONObject) diskList.get(diskNumber);
                                LogWriter.virtual.info(diskDetails.toString());
                                // "/" becomes "_" so that keys match the sparse file names used in
                                // mountDrive; for example, "Virtual Hard Disks/disk.vhdx" becomes
                                // "Virtual Hard Disks_disk.vhdx".
                                String diskFileName = diskDetails.get("DISK_FILENAME").toString().replace("/","_");
                                sizeMap.put(diskFileName, Long.parseLong(diskDetails.get("CAPACITY").toString()));
                            }
                        }
                    }
                } //after this loop, sizeMap holds every disk of the backups, later sizes replacing earlier ones.
            }

        }catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return sizeMap;
    }
    
    /**
     * Reads one incremental's metadata file and returns one entry per block. OFFSET and LENGTH are
     * kept as read, and SEEKLENGTH is the running total of all earlier lengths. A missing file or
     * an empty file gives an empty list, and only the first line is read.
     */
    public static ArrayList<Hashtable> readMetaDataDetails(String path) throws Exception {

        ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();
        LogWriter.virtual.info("API called: readMetaDataDetails("+path+")");
        Scanner fileIn = null;
        File back = new File(path);
        try {
            incBackupDetails = new ArrayList();
            if (!back.exists()) {
                LogWriter.virtual.severe("The backupdetails file is not present!");
                return incBackupDetails;
            }
            fileIn = new Scanner(back);

            // the first line holds tab separated entries of four fields: length, offset and two more
            int counter = 0;
            if (fileIn.hasNextLine()) {
                
                Long tempOffset = 0L;
                Boolean sortRequired = false;
                String finalList = fileIn.nextLine();

                String arr[] = finalList.split("\t");
                
                Long seekLengthCount = 0L;
                
                if(arr.length>1)
                    tempOffset = Long.parseLong(arr[1]);
                
                // Entries are taken four fields at a time. For example,
                // "100\t0\tx\ty\t50\t200\tx\ty" gives {OFFSET 0, LENGTH 100, SEEKLENGTH 0} and
                // {OFFSET 200, LENGTH 50, SEEKLENGTH 100}; fields three and four are not kept.
                for (int i = 0; i < arr.length ; i = i+4)
                {
                    Long currOffset =Long.parseLong(arr[i+1]);
                    // sortRequired turns on when any offset is smaller than the one before it. An
                    // ascending list is therefore returned in file order, without the sort and
                    // overlap pass of sortINCRMetadata.
                    if(tempOffset > currOffset)
                        sortRequired = true;
                    tempOffset = currOffset;
                    Hashtable backupDetails = new Hashtable();
                    backupDetails.put("OFFSET", arr[i+1]);
                    backupDetails.put("LENGTH", arr[i]);
                    backupDetails.put("SEEKLENGTH", seekLengthCount);
                    seekLengthCount = seekLengthCount + Long.parseLong(arr[i]);
                    incBackupDetails.add(backupDetails);
                    counter++;
                       
                }
                LogWriter.virtual.info("count -> "+counter);
                if(sortRequired){
                    LogWriter.virtual.info("The ArrayList isnt sorted, sending to sortINCRMetadata()");
                    incBackupDetails = sortINCRMetadata(incBackupDetails);
                }
            }
        } catch (Exception e) {
            // A parse error is logged and the list built so far is returned, unsorted.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }
        return incBackupDetails;
    }
    
    /**
     * Sorts entries by OFFSET and then resolves overlaps between neighbours in place, so the
     * returned blocks do not overlap. A shortened entry keeps its original SEEKLENGTH. An
     * exception returns the list as processed so far.
     */
    public static ArrayList<Hashtable> sortINCRMetadata(ArrayList<Hashtable> incBackupDetails) {
        LogWriter.virtual.info("HVRestoreServer.sortINCRMetadata()");
        try {
            Collections.sort(incBackupDetails, new Comparator<Hashtable>() {
                public int compare(Hashtable h1, Hashtable h2) {
                    Long s1 = Long.parseLong(h1.get("OFFSET").toString());
                    Long s2 = Long.parseLong(h2.get("OFFSET").toString());
                    return s1.compareTo(s2);
                }
            });

            // the index only moves on once the current entry no longer overlaps the next one
            
            int metaDataItr = 0;
            while(metaDataItr < incBackupDetails.size()-1){

                Long currOffset = Long.parseLong(incBackupDetails.get(metaDataItr).get("OFFSET").toString());

                Long currLength = Long.parseLong(incBackupDetails.get(metaDataItr).get("LENGTH").toString());

                Long currSeekLength = Long.parseLong(incBackupDetails.get(metaDataItr).get("SEEKLENGTH").toString());

                Long nextOffset = Long.parseLong(incBackupDetails.get(metaDataItr+1).get("OFFSET").toString());

                Long nextLength = Long.parseLong(incBackupDetails.get(metaDataItr+1).get("LENGTH").toString());

                // With entries as (offset, length): (0,10) then (5,10) overlap partly, offSetDiff
                // = 15 - 10 = 5, so the first becomes (0,5) and the index moves on. (0,10) then
                // (2,3) ends inside, offSetDiff = 5 - 10 = -5, so (2,3) is removed. (0,10) then
                // (10,4) only touch and are both kept.
                if (!currOffset.equals(nextOffset)) {
                    if (currOffset + currLength > nextOffset) {
                        Long offSetDiff = ((nextOffset + nextLength) - (currOffset + currLength));

                        if (offSetDiff <= 0) {
                            incBackupDetails.remove(metaDataItr + 1);
                        } else {

                            Hashtable<String, String> currHashtable = new Hashtable<String, String>();
                            currHashtable.put("OFFSET", currOffset.toString());
                            currHashtable.put("LENGTH", String.valueOf(nextOffset - currOffset));
                            currHashtable.put("SEEKLENGTH", currSeekLength.toString());

                            incBackupDetails.set(metaDataItr, currHashtable);
                            metaDataItr++;
                        }
                    } else {
                        metaDataItr++;
                    }
                } else {
                    // For equal offsets the longer entry survives, and with equal lengths the
                    // later one is removed. The index stays put, so the survivor is compared with
                    // the new neighbour.
                    if (currLength < nextLength) {
                        incBackupDetails.remove(metaDataItr);
                    } else {
                        incBackupDetails.remove(metaDataItr + 1);
                    }
                }
            } 
        }catch (Exception e) {
               LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return incBackupDetails;
    }

    /**
     * Merges the metadata of the incremental backups (paths joined by "<??>") into
     * "<vhdFile>MERGEDLIST.txt" in the sparse folder. Returns the number of merged blocks, 0 for
     * no incrementals, or -1 on error.
     */
    public static long processIncFilesForUserMode(String incrBackupPathString, String vhdFile, String sparseFolder){

        LogWriter.virtual.info("processIncFilesForUserMode called with "+incrBackupPathString+" "+vhdFile+" "+sparseFolder);
        long metaDataCount = -1;
        try{
            if(incrBackupPathString.equals("")){
                return 0;
            }

            // Paths are split on "<??>", and String.split drops the trailing empty piece left by
            // the final separator. "A\<??>B\<??>" therefore gives ["A\", "B\"], and the files
            // "A\<vhd>metadata.txt" and "B\<vhd>metadata.txt" are read.
            String[] incrBackupPathSplit = incrBackupPathString.split("\\<\\?\\?\\>");
            ArrayList<Hashtable>[] metaDataValues = new ArrayList[incrBackupPathSplit.length];

            int incrementalCount = -1;

            for (int incrBackupPathIterator = 0; incrBackupPathIterator < incrBackupPathSplit.length; incrBackupPathIterator++) {
                incrementalCount++;
                metaDataValues[incrementalCount] = readMetaDataDetails(incrBackupPathSplit[incrBackupPathIterator] + vhdFile + "metadata.txt");
            }

            ArrayList<Hashtable> latestMetaData = new ArrayList();
            // Merging starts from the last incremental and folds each earlier one in. With three
            // files, latest = m[2], then merge(m[1], latest, 2, 3), then merge(m[0], latest, 1,
            // 2).
            latestMetaData = metaDataValues[incrementalCount];

            for (; incrementalCount > 0; incrementalCount--) {
                latestMetaData = MergeUtils.merge(metaDataValues[incrementalCount - 1], latestMetaData, incrementalCount, incrementalCount + 1);
            }

            LogWriter.virtual.info("Going to create the mergedlist file");
            // Each block is written as "OFFSET\tLENGTH\tSEEKLENGTH\tFILEINDEX\t" on a single line,
            // with FILEINDEX defaulting to "1" when the merge did not set it. The file is "<sparse
            // folder><disk>MERGEDLIST.txt", which mountDrive passes to the user-mode process.
            PrintWriter metaWriter = new PrintWriter(sparseFolder + vhdFile + "MERGEDLIST.txt", "UTF-8");         
            for (int latestMetaDataItr = 0; latestMetaDataItr < latestMetaData.size(); latestMetaDataItr++) {
                String fileIndex = "1";
                if (latestMetaData.get(latestMetaDataItr).containsKey("FILEINDEX")) {
                    fileIndex = latestMetaData.get(latestMetaDataItr).get("FILEINDEX").toString();
                }
                metaWriter.print(latestMetaData.get(latestMetaDataItr).get("OFFSET").toString() + "\t" + latestMetaData.get(latestMetaDataItr).get("LENGTH").toString() + "\t" + latestMetaData.get(latestMetaDataItr).get("SEEKLENGTH").toString() + "\t" + fileIndex + "\t");
            }
            metaWriter.close();
            metaDataCount = latestMetaData.size();
        }
        catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return metaDataCount;
    }
    
    /**
     * Returns the VERSION text of a host, or null when the lookup throws.
     */
    public static String getHostVersion(Long destHostId) {
        String retVal = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), destHostId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
            if (dataObject.size("RMPVSPHEREDetails") != -1) {
                Row vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                retVal = (String) vSphereRow.get("VERSION");
            }
        } catch (Exception e) {
            LogWriter.virtual.info("Unable to get the host name for the host Id : " + destHostId);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }
    /**
     * Returns the version of the host currently holding a VM, or "0" when the host lookup throws.
     * Callers test it with startsWith("6.0") or startsWith("6.1") to decide whether a VM may be
     * queued for move VM.
     */
    public static String getOsVersionFromVMID(Long vmID) {
        String osVersion = "0";
        try {
            Long hostID = VirtualMachineUtil.getHostIdfromVMId(vmID);
            osVersion = getHostVersion(hostID);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return osVersion;
    }
    
    /**
     * Prepares and attaches the disks of one backed-up VM for file level restore. It returns drive
     * entries with value and displayName, or a single object with an "error" key. The steps run in
     * a fixed order: check other FLRs and the marker file, make folders, ensure the driver is
     * installed and started, choose the disks and their sizes, build a sparse file and start the
     * user-mode reader for each disk, then attach the disks and map drive letters.
     */
    public static JSONArray mountDrive(Long backupVMId){
        LogWriter.virtual.info("Called HVRestoreServer.mountDrive()");
        Long offset = 0L;
        JSONArray mountedBackups = new JSONArray();
        try
        {
            // A positive active count from VMRestoreServer.getActiveRestores(5) returns an
            // alreadyRunning error before any file or driver is touched.
            int activeFLR = VMRestoreServer.getActiveRestores(5).getInt("active");
            LogWriter.virtual.info("activeFLR : " + activeFLR);

            if(activeFLR > 0) {
                LogWriter.virtual.info("Another File Level Restore is in progress.");
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unmount previously mounted backup.");
                errorMessage.put("alreadyRunning", " Another file restoration is in progress. Please try again later.");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            
            boolean isFullBackup = true;
            
            // All working paths derive from the server.dir system property: driver binaries under
            // bin\driver, the marker file under bin\driver\HYPERV, and sparse files under
            // temp\wsm_rmp_hv.
            String serverHome = System.getProperty("server.dir");
            String productBin = serverHome + File.separator + "bin" + File.separator + "driver" + File.separator;
            String sparseFolder = serverHome + File.separator + "temp" + File.separator;
            LogWriter.virtual.info("productBin: " + productBin);
            LogWriter.virtual.info("sparseFolder: " + sparseFolder);

            //Create hypervdir HYPERV directory
            File dir = new File(productBin + "HYPERV" + File.separator);
            if (!dir.exists()) 
            {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created HYPERV folder: "+created);
            }
            
            // The temp folder is created only after the marker check, so a refused mount creates
            // nothing there.
            dir = new File(sparseFolder);
            //Check for flr has already been initiated
            File flrStartedFile = new File(productBin + "HYPERV" + File.separator +"flrStartedFile.txt");
            // The marker file holds the backup VM id of a mount still in place, and disMountBackup
            // reads and deletes it. If it has a first line, the mount is refused with notProceed
            // and that id, or null when the line is not a number. An empty marker lets the mount
            // continue without rewriting it.
            if(flrStartedFile.exists())
            {
                LogWriter.virtual.severe("An FLR mount has already been initiated...");
                try(BufferedReader bufReader = new BufferedReader(new FileReader(flrStartedFile))){
                    Long backupVMIdFromFile = 0L;
                    String line;
                    boolean isRead = false;
                    if((line = bufReader.readLine()) != null)
                    {
                        isRead = true;
                        try {
                            backupVMIdFromFile = Long.valueOf(line.trim());
                        } catch (NumberFormatException nfe) {
                            backupVMIdFromFile = null;
                        }
                    }
                    LogWriter.virtual.severe("backupVMIdFromFile ->"+backupVMIdFromFile);
                    
                    if(isRead)
                    {
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("error", "Unmount previously mounted backup.");
                        errorMessage.put("notProceed", true);
                        errorMessage.put("backupVMIdFromFile", backupVMIdFromFile);
                        mountedBackups.put(errorMessage);
                        return mountedBackups;
                    }
                }
                catch (Exception ex) {
                    LogWriter.virtual.info("Exception in reading driveList file : " + ex.getMessage());
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", " Error while unmounting backup.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
                
            }
            else //If previous flr not found, create a new flrStartedFIle
            {
                // The marker is written before the driver and disks are prepared. Error returns
                // below leave it in place, except the one that calls disMountBackup, so a later
                // mountDrive call is refused until disMountBackup runs.
                PrintWriter metaWriter = new PrintWriter(productBin + "HYPERV" + File.separator +"flrStartedFile.txt" , "UTF-8");
                metaWriter.print(backupVMId);
                metaWriter.close();
                LogWriter.virtual.info("flrStartedFile created");
            }
            
            //Create sparsefolder directory
            if (!dir.exists()) {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created: " + created);
            }
            /*  sparseFile directory  */
            sparseFolder = sparseFolder + "wsm_rmp_hv" + File.separator;

            // Sparse files, merged lists, signal files and diskpart scripts all live in
            // temp\wsm_rmp_hv, which disMountBackup deletes as a whole.
            dir = new File(sparseFolder);
            if (!dir.exists()) {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created: " + created);
            }
            
            //check for driver status
            int driverStatus = RMPMountManager.checkDriverStatus();
            if (driverStatus != 0) 
            {
                FLRDatabase.copyFilesToInstallationFolder();
                driverStatus = RMPMountManager.checkDriverStatus();
                if (driverStatus != 0) 
                {
                    LogWriter.virtual.severe("checkDriverStatus returned " + driverStatus);
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Driver could not be installed. Please restart and run the product as an administrator to install the driver.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
            }
            
            //start driver
            boolean startStatus = RMPDriverManager.getDriverManager().startAttachDriver("HYPERV", serverHome.substring(0, 3));
            LogWriter.virtual.info("RMPDriver startStatus: " + startStatus);
            if (!startStatus) 
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unable to start RecoveryManager Plus file level restoration driver");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            
            ArrayList<String> latestVHDPathsToMount = new ArrayList<String>();
            Map<String, Long> sizeMap = new HashMap<String,Long>();  // this should have all vhds and their latest sizes.
            
            //Query to retrieve the vmBackupHierarchy
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupVMId, 0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            
            // A full backup keeps operationOrder at -1 and fullBackupVmIdentifier at 0, while an
            // incremental reads both from its row. userModeSecondParam starts as "<??>0<??>" and
            // gains the encryption fields of the full backup in either branch.
            Long backupIdentifier = 0L,fullBackupVmIdentifier = 0L,operationOrder = -1L,vmId = 0L;
            String userModeSecondParam = "<??>0<??>";
            Boolean os10orAbove = false;
            int majorVersion = 0,minorVersion = 0;
            if(!dobj.isEmpty())
            {
                 //Retrieve backup identifier
                Row row = dobj.getFirstRow("RMPVMBackedupDetails");
                JSONArray diskList = new JSONArray(row.get("CHANGE_INFO").toString());
                backupIdentifier = Long.parseLong(row.get("BACKUP_IDENTIFIER").toString());
                vmId = Long.parseLong(row.get("VM_ID").toString());
                // The local OS version decides later whether vhdx disks may be attached and
                // whether the diskpart fallback is used. When the keys are missing, both values
                // stay 0, so vhdx disks are refused and the fallback is allowed.
                Properties rmpOSProp = RMPMountManager.getOsVersion();
                if(rmpOSProp.containsKey("majorVersion")){
                    majorVersion = (Integer)rmpOSProp.get("majorVersion");
                    minorVersion = (Integer)rmpOSProp.get("minorVersion");
                }                
                
                //Retrieve Incremental/Differential
                if(row.get("BACKUP_TYPE").toString().equalsIgnoreCase("FullBackup") || row.get("BACKUP_TYPE").toString().equalsIgnoreCase("HealthCheckFullBackup"))
                {
                    // A full or health-check full backup supplies its own encryption fields.
                    userModeSecondParam += row.get("IS_ENCRYPTED").toString()+"<??>"+row.get("SECRETKEY").toString()+"<??>";
                }
                else
                {
                    // Any other backup type is treated as an incremental: its operation order is
                    // kept to collect the chain later, and the encryption fields come from its
                    // full backup.
                    fullBackupVmIdentifier = Long.parseLong(row.get("FULL_BACKUP_VM_IDENTIFIER").toString());
                    operationOrder = Long.parseLong(row.get("OPERATION_ORDER").toString());
                    isFullBackup = false;
                    LogWriter.virtual.info("fullBackupVmIdentifier"+fullBackupVmIdentifier);
                    
                    userModeSecondParam += getFullBackupDetails(fullBackupVmIdentifier,true); // encryption details of the full backup
                }
                
                if(diskList == null)
                {
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "No support for old backups");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
                // Each disk entry adds its capacity to sizeMap. Entries with osVersion "10" are
                // mounted: all of them for incrementals, but only .vhd and .vhdx files for full
                // backups. Entries without osVersion but with isConnected are mounted whatever
                // their name, and any other entry is only sized.
                for(int diskNumber =0; diskNumber < diskList.length();diskNumber++)
                {
                    JSONObject diskDetails = (JSONObject) diskList.get(diskNumber);
                    LogWriter.virtual.info(diskDetails.toString());
                    
                    String diskFileName = diskDetails.get("DISK_FILENAME").toString().replace("/","_");
                    sizeMap.put(diskFileName,Long.parseLong(diskDetails.get("CAPACITY").toString()));
                    if( diskDetails.has("osVersion") && diskDetails.get("osVersion") != null ){
                        if(diskDetails.get("osVersion").equals("10")){
                            os10orAbove = true;				
                            if(!isFullBackup){			
                                latestVHDPathsToMount.add(diskFileName);
                            }else{
                                if(diskFileName.endsWith(".vhd") || diskFileName.endsWith(".vhdx")){
                                    latestVHDPathsToMount.add(diskFileName);
                                } 
                            }
                        }
                    } else if (diskDetails.has("isConnected") && diskDetails.get("isConnected") != null) {
                        latestVHDPathsToMount.add(diskDetails.get("DISK_FILENAME").toString().replace("/", "_")); // not for 2016, previous backups.
                    }
                }
            }
            
            // For incrementals from version-10 hosts, the sizes from the whole chain up to this
            // backup are merged in. For every incremental, backupIdentifier then switches to the
            // full backup's, so buFolder below is the full backup's folder.
            if(!isFullBackup){
                if(os10orAbove)
                    sizeMap.putAll(getSizesFor2016(fullBackupVmIdentifier,backupIdentifier)); // this should have all vhds and their latest sizes.           
                backupIdentifier = Long.parseLong(getFullBackupDetails(fullBackupVmIdentifier,false));
            }
            LogWriter.virtual.info("backupIdentifier"+backupIdentifier);
            LogWriter.virtual.info("sizeMap : "+sizeMap.toString());
            LogWriter.virtual.info("latestVHDPathsToMount : "+latestVHDPathsToMount.toString());
            String hvVMID = VirtualMachineUtil.getHVVMIdfromVMId(vmId);
            LogWriter.virtual.info("HVMID for the vm : "+hvVMID);
            // getBackupRepoDetails gives the repository fields plus BACKUP_FOLDER, built as
            // repository path\backup id\backup identifier\hvVMID, and names starts as every file
            // under that folder.
            JSONObject backupDetails = getBackupRepoDetails(backupIdentifier,hvVMID);
            String buFolder = backupDetails.get("BACKUP_FOLDER").toString();
                       
            /* MOUNT Virtual Disk(s) */
            LogWriter.virtual.info("calling listAllVHDFiles...");
            List<File> names = listAllVHDFiles(backupDetails,os10orAbove);            
            LogWriter.virtual.info("list of files : "+names.toString());

            // When CHANGE_INFO chose no disks, version-10 backups fail here. Older backups take
            // the connected disks from the full backup's "<hvVMID>.xml" in buFolder instead.
            if(latestVHDPathsToMount == null || latestVHDPathsToMount.size()==0)
            {
                if(os10orAbove){
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Could not find the disk(s) to mount.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                } 
                else{     // in case of previous, non 2016 both incremental and full backups have their own xml:so latest is sufficient here.                  
                    LogWriter.virtual.info("latestVHDPathsToMount was null going to retrieve the connected (a)vhd(x) from full backup vm configuration file");
                    latestVHDPathsToMount = getVHDListFromXML(buFolder + File.separator + hvVMID + ".xml");

                    if(latestVHDPathsToMount == null|| latestVHDPathsToMount.size()==0)
                    {
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("error", "Could not find the disk(s) to mount.");
                        mountedBackups.put(errorMessage);
                        return mountedBackups;
                    }
               }
            }

            // vhdx disks cannot be mounted on os versions up to 6.1
            for(int mountDiskIterator=0; mountDiskIterator < latestVHDPathsToMount.size();mountDiskIterator++){
                // OS 6.0 or 6.1 refuses any vhdx in the list. 6.2 passes because its minor version
                // is above 1, and 10.0 passes because its major version is above 6.
                if(latestVHDPathsToMount.get(mountDiskIterator).endsWith("vhdx") && (majorVersion <= 6 && minorVersion <= 1)){
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Restore point contains incompatible disk(s).");
                    mountedBackups.put(errorMessage);
                    return mountedBackups; 
                }
            }
            
            // incrBackupPathString stays "" for full backups and version-10 chains, which makes
            // processIncFilesForUserMode return 0 at once for those disks.
            ArrayList<JSONObject> incrBackupDetials = new ArrayList<JSONObject>();
            String incrBackupPathString = "";
            
            // Version-10 chains add each incremental's files to names, so one disk name may appear
            // once per backup. Older chains collect each reachable incremental folder into
            // incrBackupPathString as "folder\<??>". An unreachable remote folder is only logged,
            // so the chain passed on is shorter.
            if (!isFullBackup) {
                
                // operationOrder is the mounted backup's own order, and getIncrBackupDetails walks
                // orders 0 through it, so the list includes the mounted backup itself.
                incrBackupDetials = getIncrBackupDetails(fullBackupVmIdentifier, hvVMID, operationOrder);
                LogWriter.virtual.info("IncrBackupdetails obtained ");
                for (int incrListIterator = 0; incrListIterator < incrBackupDetials.size(); incrListIterator++) {
                    
                    JSONObject incrRepoJson = incrBackupDetials.get(incrListIterator); 
                                       
                    if (os10orAbove) {
                        List<File> namesFromInc = listAllVHDFiles(incrRepoJson,true);
                        names.addAll(namesFromInc); //added to replace filename when found in other backups
                        LogWriter.virtual.info("namesFromInc-> "+namesFromInc.toString());
                    }
                    else if (incrRepoJson.getBoolean("IS_LOCAL")) {
                        LogWriter.virtual.info("inside local..");
                        incrBackupPathString += (incrRepoJson.getString("BACKUP_FOLDER") + File.separator + "<??>");
                    } else {
                        Properties props = RMPNativeManager.checkCredentials(incrRepoJson.getString("REPOSITORY_PATH"), incrRepoJson.getString("REPOSITORY_USERNAME"), incrRepoJson.getString("REPOSITORY_PASSWORD"), "connect");
                        LogWriter.virtual.info("checkCredentials in mountBackup: " + props);
                        if (props.get("Success") != null) {
                            incrBackupPathString += (incrRepoJson.getString("BACKUP_FOLDER") + File.separator + "<??>");
                        } else {
                            LogWriter.virtual.info("Failed could not access location");
                        }
                    }
                }
                LogWriter.virtual.info("incrBackupPathString-> "+incrBackupPathString);
            }
            
            // With no files listed, the mount fails with "Backup Files could not be retrieved".
            if (names.size() > 0) {
                if (!names.isEmpty()) {
                    for (int loopForNames = 0; loopForNames < names.size(); loopForNames++) {
                        String partitionName = names.get(loopForNames).getName();
                        LogWriter.virtual.info("Filename:" + partitionName);

                        //In case a file has been compressed/encrypted
                        if (partitionName.endsWith("vhdx") || partitionName.endsWith("vhd") || partitionName.endsWith("_secure") || partitionName.endsWith("_compress")) {
                            // Only names ending in vhdx, vhd, _secure or _compress are processed
                            // here; any other file is logged and skipped.
                            String vhdFile = partitionName;
                            String partitionNameWithoutExtn = FilenameUtils.removeExtension(partitionName);
                            String indexFile;
                            //This will remove the name of the compressed file.
                            String sparseFileName = (vhdFile.endsWith("_secure")) ? vhdFile.substring(0, vhdFile.indexOf("_secure")) : vhdFile;
                            // Suffixes are removed to get the disk's plain name:
                            // "disk.vhdx_compress_secure" becomes "disk.vhdx_compress" and then
                            // "disk.vhdx". The second cut uses vhdFile.indexOf, which finds the
                            // same index because sparseFileName is a prefix of vhdFile.
                            sparseFileName = (sparseFileName.endsWith("_compress")) ? sparseFileName.substring(0, vhdFile.indexOf("_compress")) : sparseFileName;
                            String sparseFile = sparseFolder + sparseFileName;
                            LogWriter.virtual.info("SparseFileName:" + sparseFile);
                            // partitionNameWithoutExtn drops the last extension, so
                            // "disk.vhdx_secure" gives "disk", which names the ".idx" index file
                            // and the ".tmp" signal file.
                            indexFile = partitionNameWithoutExtn + ".idx";

                            if (sizeMap != null) {
                                // The recorded capacity becomes the sparse file's size. A missing
                                // capacity fails the mount only for names ending in .vhd or .vhdx;
                                // other files are skipped without a sparse file.
                                offset = sizeMap.get(sparseFileName);
                            }

                            LogWriter.virtual.info("SparseFile Offset:" + offset);
                            if (offset == null) {
                                if( sparseFileName.endsWith(".vhdx") || sparseFileName.endsWith(".vhd")){
                                    LogWriter.virtual.severe("offset for a vhd should not be null, quiting...");
                                    JSONObject errorMessage = new JSONObject();
                                    errorMessage.put("error", "Could not find disk details.");
                                    mountedBackups.put(errorMessage);
                                    return mountedBackups;
                                } else{
                                    LogWriter.virtual.info("Null offset was found, continuing either ways");
                                }     
                            } 
                            else{
                                // createSparseFile returning 0 is the only success. Any other
                                // value ends the mount with "Required Files Could not be created".
                                int sparse = RMPMountManager.createSparseFile(sparseFile, offset);

                                LogWriter.virtual.info("RMPMountManager.createSparseFile() returned with ->" + sparse);

                                if (sparse == 0) {		
                                        String tempName = sparseFolder + partitionNameWithoutExtn + ".tmp";
                                        File loadTempFile = new File(tempName);
                                        LogWriter.virtual.info("sparseFileVHD:" + buFolder + File.separator + sparseFileName); // vhddetails
                                        LogWriter.virtual.info("indexFile:" + buFolder + File.separator + indexFile);

                                        // call a process for a vhd
                                        String userModeSecondParamPerVhd = "";
                                        // The per-disk parameter is a chain of segments, each
                                        // ending in "<**>". For version-10 disks, the first
                                        // segment is "-1" followed by the encryption prefix and
                                        // this file's full path.
                                        if(os10orAbove){
                                            userModeSecondParamPerVhd = "-1"+userModeSecondParam + names.get(loopForNames).getPath()+"<??><**>";
                                        }
                                        else{
                                            // Older disks first write their merged incremental
                                            // list, and its block count leads the first segment: 0
                                            // without incrementals, -1 on error. A "_secure" file
                                            // carries the real encryption fields, and any other
                                            // file gets the fixed "<??>0<??>false<??>-<??>".
                                            long metaDataCount = processIncFilesForUserMode(incrBackupPathString, sparseFileName, sparseFolder);
                                            if(vhdFile.endsWith("_secure")){
                                                userModeSecondParamPerVhd = String.valueOf(metaDataCount)+userModeSecondParam + buFolder + File.separator + vhdFile+"<??><**>";
                                            }
                                            else{
                                                userModeSecondParamPerVhd = String.valueOf(metaDataCount)+"<??>0<??>false<??>-<??>" + buFolder + File.separator + vhdFile+"<??><**>";
                                            }
                                            // For each incremental folder a segment
                                            // "n<??>false<??>-<??><folder><disk>backup.bin<??><**>"
                                            // is appended, numbered from 1, and a missing
                                            // backup.bin is first created empty. With folders A\
                                            // and B\ for disk.vhd, the segments end in
                                            // "A\disk.vhdbackup.bin" and "B\disk.vhdbackup.bin".
                                            if(metaDataCount != 0){
                                                String[] incrBackupPathSplit = incrBackupPathString.split("\\<\\?\\?\\>");
                                                int incrementalCount = -1;    
                                                for(int incrBackupPathIterator=0; incrBackupPathIterator<incrBackupPathSplit.length;incrBackupPathIterator++){
                                                    
                                                    incrementalCount++;
                                                    File backupBinFile = new File(incrBackupPathSplit[incrBackupPathIterator] +sparseFileName+ "backup.bin"); 

                                                    if(!backupBinFile.exists()){
                                                        backupBinFile.createNewFile();
                                                    }
                                                    userModeSecondParamPerVhd += ( String.valueOf(incrBackupPathIterator+1) + "<??>false<??>-<??>" + incrBackupPathSplit[incrBackupPathIterator] +sparseFileName+ "backup.bin"+"<??><**>");
                                                    LogWriter.virtual.info(String.valueOf(incrementalCount));
                                                }
                                            }
                                        }
                                        LogWriter.virtual.info("userModeSecondParam sending");
                                        // The helper gets the executable, "HYPERV", the parameter
                                        // chain and one argument with embedded quotes holding the
                                        // .tmp signal file and the merged list path. Only -1
                                        // counts as a start failure.
                                        int userModeStatus = RMPMountManager.startUserMode(productBin + "RMPFileMounterClient.exe", "HYPERV", userModeSecondParamPerVhd, tempName + "\" \"" + sparseFolder+sparseFileName+ "MERGEDLIST.txt");
                                        LogWriter.virtual.info("userModeStatus: " + userModeStatus);
                                        if (userModeStatus == -1) {
                                            LogWriter.virtual.info("Failed to start UserMode process");
                                            JSONObject errorMessage = new JSONObject();
                                            errorMessage.put("error", "  Unable to start the UserMode process.");
                                            mountedBackups.put(errorMessage);
                                            return mountedBackups;
                                        }
                                        //Wait for Index Load to complete
                                        LogWriter.virtual.info("Waiting for index load...");
                                        boolean isLoadTempFileCreated = true;
                                        // The wait for the index load ends when the .tmp file
                                        // appears. This loop polls every 3 seconds with no time
                                        // limit, then deletes the file so the next disk can use
                                        // the same check.
                                        while(!loadTempFile.exists())
                                        {
                                          Thread.sleep(3000);
                                          isLoadTempFileCreated = false;
                                        }
                                        isLoadTempFileCreated=true;
                                        LogWriter.virtual.info("wait completed load temp file found : "+isLoadTempFileCreated);
                                        boolean deleteLoadTempFile = loadTempFile.delete();
                                        LogWriter.virtual.info("deleteLoadTempFile : "+deleteLoadTempFile);
                                    } else {
                                        JSONObject errorMessage = new JSONObject();
                                        errorMessage.put("error", "Required Files Could not be created");
                                        mountedBackups.put(errorMessage);
                                        return mountedBackups;

                                    }
                            }
                        } else {
                            LogWriter.virtual.info("Not a(n) (a)vhd(x) file.");
                        }
                    }
                } else {
                    LogWriter.virtual.info("file list was empty");
                }
                LogWriter.virtual.info("going to call mount for these->" + latestVHDPathsToMount.toString());
                // driveCount numbers the generic drive names from 1 when no drive map can be
                // built.
                int driveCount = 1;
                int mountedDisks = 0;
                String driveLetters = "";
                for (int mountDiskIterator = 0; mountDiskIterator < latestVHDPathsToMount.size(); mountDiskIterator++) {
                    String attachResult = "";
                    LogWriter.virtual.info("going to call attachOrDetachVHD to mount ->" + latestVHDPathsToMount.get(mountDiskIterator));
                    // Each disk is attached from the sparse folder through HVNativeHandler. When
                    // the local OS is not 10.0 and the native call returns "" or "0", diskpart is
                    // tried: first in one script, then with a separate wait-and-query run.
                    attachResult = HVNativeHandler.attachOrDetachVHD(sparseFolder + latestVHDPathsToMount.get(mountDiskIterator), "ATTACH");
                    
                    if(majorVersion != 10 ||minorVersion != 0){  // not for 10.0
                        if(attachResult.equals("") || attachResult.equals("0")){ // fall back to diskpart
                            LogWriter.virtual.info("going to call attach with diskpart");
                            attachResult = attachUsingCmd(latestVHDPathsToMount.get(mountDiskIterator),sparseFolder,false);
                            if(attachResult.equals("")){
                                LogWriter.virtual.info("going to call attach with diskpart again...");
                                attachResult = attachUsingCmd(latestVHDPathsToMount.get(mountDiskIterator),sparseFolder,true);
                            }
                        }
                    }

                    LogWriter.virtual.info("attachResult->" + attachResult);
                    // Only a result made of letters counts as mounted, for example "EF" for two
                    // volumes; "0", "" or error text adds nothing. driveLetters joins the accepted
                    // results in disk order.
                    if (attachResult.matches("[a-zA-Z]+")) {
                        driveLetters += attachResult;
                        mountedDisks++;
                    } 
                }
                
                // Reset before the mapping below, so every mount that reaches this point starts a
                // new map even if no mapping is found.
                driveMapStatic = "";
                LogWriter.virtual.info(" driveLetters ->" + driveLetters);
                
                HashMap<String,String> sysDriveMap = new HashMap<String,String>(); // drive map of the current system
                HashMap<String,String> vmDriveMap = new HashMap<String,String>();  // drive map of the backed up VM
                // For each letter the method looks for a Windows SYSTEM hive on that volume, uses
                // the first hive whose details include RMPFLRSysDetails, and stops after it. The
                // two comma-separated lists of "key=value" pairs are joined by key: value comes
                // from the current system and displayName from the VM.
                if(mountedDisks != 0){
                    mountedDisks = 0;
                    for(int driveLetterIndex=0; driveLetterIndex< driveLetters.length();driveLetterIndex++){
                      
                    File sysFile = new File(driveLetters.charAt(driveLetterIndex)+":\\Windows\\System32\\config\\SYSTEM"); 
                    if(sysFile.exists()){
                        LogWriter.virtual.info("Going to call getRegistryDetails...");
                        ArrayList<Hashtable<String,String>> registryDriveDetails =  HVManagedNative.getRegistryDetails(sysFile.getPath());
                        LogWriter.virtual.info("resgistryDriveDetails->"+registryDriveDetails.toString());
                        if(registryDriveDetails.get(0).containsKey("RMPFLRSysDetails")){
                            String[] registryDetails = registryDriveDetails.get(0).get("RMPFLRSysDetails").split(",");  // get the backup drivemap
                            //display name comes from the vm
                            //value comes from the current system
                            for(String driveHash : registryDetails){
                                String sMap[] = driveHash.split("=");
                                if(sMap.length > 1){
                                    vmDriveMap.put(sMap[0],sMap[1]);
                                }
                            }
                            LogWriter.virtual.info("vmDriveMap->"+vmDriveMap.toString());
                            registryDetails = registryDriveDetails.get(0).get("SYSTEMDetails").split(","); //current system's drivemap
                            
                            for(String driveHash : registryDetails){
                                String sMap[] = driveHash.split("=");
                                if(sMap.length > 1){
                                    sysDriveMap.put(sMap[0],sMap[1]);
                                }
                            }
                            LogWriter.virtual.info("sysDriveMap->"+sysDriveMap.toString());
                            
                            try{
                                for(Map.Entry<String, String> entry : sysDriveMap.entrySet()){
                                    // For example, key K with system value "F:" and VM value "C:"
                                    // gives {value "F:", displayName "C:"} and appends "F--C<?>"
                                    // to driveMapStatic.
                                    if(vmDriveMap.get(entry.getKey())!=null){
                                        LogWriter.virtual.info("Key = " + sysDriveMap.get(entry.getKey())+" vmKey = "+vmDriveMap.get(entry.getKey()));
                                        JSONObject mountObj= new JSONObject();
                                        mountObj.put("value", sysDriveMap.get(entry.getKey()));
                                        mountObj.put("displayName", vmDriveMap.get(entry.getKey()));
                                        mountedBackups.put(mountObj);
                                        mountedDisks++;
                                        driveMapStatic += ( sysDriveMap.get(entry.getKey()).charAt(0)+"--"+vmDriveMap.get(entry.getKey()).charAt(0)+"<?>");  // system drive to VM drive mapping used by performFLR
                                    }
                                }
                                break;
                            }catch(Exception e){
                                // An exception while pairing resets the count to 0 and moves on to
                                // the next letter. Entries already added to mountedBackups and
                                // driveMapStatic stay.
                                LogWriter.virtual.info("Drive letters couldn't be assigned");
                                mountedDisks=0;
                            }
                        }                        
                    }
                }
                 
                    // Without a usable hive mapping, each letter is listed as itself with a
                    // generic name, so "EF" gives {"E:", "Drive1:"} and {"F:", "Drive2:"}.
                    if(mountedDisks==0){
                        for(int driveLetterIndex=0; driveLetterIndex< driveLetters.length();driveLetterIndex++){
                            JSONObject mountObj= new JSONObject();
                            mountObj.put("value", driveLetters.charAt(driveLetterIndex) + ":");              
                            mountObj.put("displayName", "Drive"+driveCount+":");
                            driveCount++;
                            mountedBackups.put(mountObj);
                            mountedDisks++;
                        }  
                    }
                    return mountedBackups;
                }
                else{
                    // When no volume yields a drive letter, disMountBackup detaches the disks,
                    // stops the driver and removes the marker before the error is returned.
                    disMountBackup(backupVMId);
                    LogWriter.virtual.info(" no drive letters found");
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", " File level restoration is only supported for Windows guest OS. The selected restore point contains an incompatible file system.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
            }
            else
            {
                LogWriter.virtual.info("Could not access location");
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Backup Files could not be retrieved.");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
        }
        catch(Exception ex)
        {
            // An unexpected exception returns a generic error. The marker file, driver and sparse
            // files stay as they were at the point of failure.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unexpected Error : Unable to mount backup");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            catch(Exception e)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                return mountedBackups;
            }
        }
    }
    
    /**
     * Attaches one disk file with diskpart and returns the drive letters found for it, or "" when
     * there are none. Without shouldWait, one script selects the disk, attaches it and prints its
     * details. With shouldWait, the attach runs alone, the method sleeps 5 seconds, and a second
     * script prints the details. When no letters are found, a detach script is run.
     */
    public static String attachUsingCmd(String vhdPathToMount,String sparseFolder,Boolean shouldWait){        

        String driveLtrs = "";
        LogWriter.virtual.info("diskpart process mount called");
        try{
            int drivesFound = 0;
            // The same script file in the sparse folder is rewritten before each diskpart run.
            PrintWriter metaWriter = new PrintWriter(sparseFolder+"diskPartCmd.txt" , "UTF-8");
            metaWriter.println("sel vdisk file=\""+sparseFolder+vhdPathToMount+"\" "); 
            metaWriter.println("attach vdisk "); 
            if(!shouldWait){              
                metaWriter.println("detail disk"); 
            }
            metaWriter.close();           
 

            LogWriter.virtual.info("going to call diskpart(mount) /s "+sparseFolder+"diskPartCmd.txt");
            Process diskPartProcess = Runtime.getRuntime().exec("diskpart /s \""+sparseFolder+"diskPartCmd.txt\"");
            // A non-zero exit value is only logged; the output lines are parsed either way.
            diskPartProcess.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(diskPartProcess.getInputStream()));
               String line = null; 
               List<String> data = new ArrayList<String>();    
               while ((line = reader.readLine()) != null){
                   data.add(line);
               }
               LogWriter.virtual.info("diskpartAttach Process returned with no error ->"+data.toString());
               if(diskPartProcess.exitValue()!= 0){
                   LogWriter.virtual.info("diskpart process exited with error->"+diskPartProcess.exitValue());
               }
               diskPartProcess.destroy(); 
            
            // Only the details output of the second run is parsed, because data is replaced with
            // that run's lines.
            if(shouldWait){
               Thread.sleep(5000);
               
               metaWriter = new PrintWriter(sparseFolder+"diskPartCmd.txt" , "UTF-8");
               metaWriter.println("sel vdisk file=\""+sparseFolder+vhdPathToMount+"\" "); 
               metaWriter.println("detail disk"); 
               metaWriter.close();
               
               LogWriter.virtual.info("going to call diskpart(finding drive letters) /s "+sparseFolder+"diskPartCmd.txt");
               diskPartProcess = Runtime.getRuntime().exec("diskpart /s \""+sparseFolder+"diskPartCmd.txt\"");
               diskPartProcess.waitFor();
               reader = new BufferedReader(new InputStreamReader(diskPartProcess.getInputStream()));
               line = null; 
               data = new ArrayList<String>();    
               while ((line = reader.readLine()) != null){
                   data.add(line);
               }

               LogWriter.virtual.info("diskpartAttach Process returned with no error ->"+data.toString());
               if(diskPartProcess.exitValue()!= 0){
                   LogWriter.virtual.info("diskpart process exited with error->"+diskPartProcess.exitValue());
               }
               diskPartProcess.destroy();   
           }
               
           if(data.toString().contains("-----")){
               for(int diskListIterator=data.size()-1;diskListIterator>11;diskListIterator--){
                   String diskDetails = data.get(diskListIterator);
                   LogWriter.virtual.info("diskDetails ->"+diskDetails.toString());
                   if(diskDetails.contains("-----")){ 
                       LogWriter.virtual.info("diskIteration done");
                       break;
                   }
                   else if(diskDetails.contains("System") || diskDetails.contains("Recovery"))
                   {
                       continue;
                   }
                   else{
                       String[] partDetailsSplit = diskDetails.split("\\s+");
                       if(partDetailsSplit[3].length()==1 && !partDetailsSplit[3].equals(" ")) // a one-letter partition label is also taken as a drive letter
                       {
                           driveLtrs = driveLtrs+(partDetailsSplit[3]);
                           drivesFound++;
                       }
                   }                   
               }
           } 
           // With no letters found, the disk is detached through a third script, and the method
           // still returns "".
           if(drivesFound == 0){
               metaWriter = new PrintWriter(sparseFolder+"diskPartCmd.txt" , "UTF-8");
               metaWriter.println("sel vdisk file=\""+sparseFolder+vhdPathToMount+"\" ");                    
               metaWriter.println("detach vdisk");                            
               metaWriter.close(); 
           
               LogWriter.virtual.info("going to call diskpart(detach) /s "+sparseFolder+"diskPartCmd.txt");
               diskPartProcess = Runtime.getRuntime().exec("diskpart /s \""+sparseFolder+"diskPartCmd.txt\"");
               diskPartProcess.waitFor();
               reader = new BufferedReader(new InputStreamReader(diskPartProcess.getInputStream()));
               line = null; 
               data = new ArrayList<String>();    
               while ((line = reader.readLine()) != null){
                   data.add(line);
               }
               LogWriter.virtual.info("diskpartAttach Process returned with no error ->"+data.toString());
               if(diskPartProcess.exitValue()!= 0){
                   LogWriter.virtual.info("diskpart process exited with error->"+diskPartProcess.exitValue());
               }
               diskPartProcess.destroy(); 
           }
           
           LogWriter.virtual.info("diskpart process mount returning->"+driveLtrs);
        }
        catch(Exception e){
              LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return driveLtrs;
    }
     
    /**
     * Undoes mountDrive: it detaches the chosen disks, stops the driver and deletes the marker
     * file and the sparse folder. It returns [{"isSuccess": true}] or [{"error": ...}].
     */
    public static JSONArray disMountBackup(Long backupVMId){
        LogWriter.virtual.info("Called hvRestoreServer.disMountBackup()");
        JSONArray disMountReply = new JSONArray();
        try
        {
            String serverHome  = System.getProperty("server.dir");
            String productBin = serverHome + File.separator + "bin" + File.separator + "driver" + File.separator ;
            String sparseFolder = serverHome +File.separator+"temp"+File.separator; 
            
            LogWriter.virtual.info("productBin: "+productBin);
            LogWriter.virtual.info("sparseFolder: "+sparseFolder);
            
            File dir = new File(sparseFolder);
            if (!dir.exists()) {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created: "+created);
            }
            sparseFolder = sparseFolder + "wsm_rmp_hv" + File.separator;

            dir = new File(sparseFolder);
            if (!dir.exists()) {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created: "+created);
            }
            
            /*
                Reading the mounted backupVMId from flrStartedFile.txt
            */
            File flrStartedFile = new File(productBin + "HYPERV" + File.separator +"flrStartedFile.txt");
            // The backup VM id in the marker file overrides the argument, so the disks of the
            // mounted backup are detached even when the caller passes another id. With several
            // lines, the last one wins.
            if(flrStartedFile.exists())
            {
                FileReader fileReader = new FileReader(productBin + "HYPERV" + File.separator +"flrStartedFile.txt");
 
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    LogWriter.virtual.info("backupVMId obtained from file->"+line);
                    backupVMId = Long.parseLong(line);
                }
                
                bufferedReader.close();               
            }
            
            ArrayList<String> latestVHDPathsToMount = new ArrayList<String>();
            
            //Query to retrieve the vmBackupHierarchy
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupVMId, 0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            
            Long backupIdentifier = 0L,fullBackupVmIdentifier = 0L,vmId = 0L;
            boolean isFullBackup = true;
            Boolean os10orAbove = false;
            // Disks are chosen from CHANGE_INFO by the same osVersion and isConnected rules that
            // mountDrive uses.
            if(!dobj.isEmpty())
            {
                 //Retrieve backup identifier
                Row row = dobj.getFirstRow("RMPVMBackedupDetails");
                
                //Retrieve Incremental/Differential
                if(!row.get("BACKUP_TYPE").toString().equalsIgnoreCase("FullBackup") && !row.get("BACKUP_TYPE").toString().equalsIgnoreCase("HealthCheckFullBackup"))
                {
                    fullBackupVmIdentifier = Long.parseLong(row.get("FULL_BACKUP_VM_IDENTIFIER").toString());
                    isFullBackup = false;
                    LogWriter.virtual.info("fullBackupVmIdentifier"+fullBackupVmIdentifier);
                }                
                
                JSONArray diskList = new JSONArray(row.get("CHANGE_INFO").toString());
                backupIdentifier = Long.parseLong(row.get("BACKUP_IDENTIFIER").toString());
                vmId = Long.parseLong(row.get("VM_ID").toString());
                
                if(diskList == null)
                {
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "OLD File AHHHHHH...");
                    disMountReply.put(errorMessage);
                    return disMountReply;
                }
                for(int diskNumber =0; diskNumber < diskList.length();diskNumber++)
                {
                    JSONObject diskDetails = (JSONObject) diskList.get(diskNumber);
                    LogWriter.virtual.info(diskDetails.toString());
                    String diskFileName = diskDetails.get("DISK_FILENAME").toString().replace("/","_");                    
                    if( diskDetails.has("osVersion") && diskDetails.get("osVersion") != null ){
                        if(diskDetails.get("osVersion").equals("10")){
                            os10orAbove = true;			
                            if(!isFullBackup){			
                                latestVHDPathsToMount.add(diskFileName);
                            }else{
                                if(diskFileName.endsWith(".vhd") || diskFileName.endsWith(".vhdx")){
                                    latestVHDPathsToMount.add(diskFileName);
                                } 
                            }
                        }
                    } else if (diskDetails.has("isConnected") && diskDetails.get("isConnected") != null) {
                        latestVHDPathsToMount.add(diskDetails.get("DISK_FILENAME").toString().replace("/", "_")); // by default not for 2016, previous backups.
                    }
                }
            }
            
            LogWriter.virtual.info("latestVHDPathsToMount : "+latestVHDPathsToMount.toString());
            // For older backups with no chosen disks, the list again comes from the full backup's
            // configuration XML, read after switching to the full backup's identifier.
            if(latestVHDPathsToMount == null|| latestVHDPathsToMount.size()==0)
            {
                if(os10orAbove){
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Disk(s) to unmount could not be found");
                    disMountReply.put(errorMessage);
                    return disMountReply;
                }
                else{
                    String hvVMID = VirtualMachineUtil.getHVVMIdfromVMId(vmId);
                    LogWriter.virtual.info("HVMID for the vm : "+hvVMID);
                    if(!isFullBackup){
                        backupIdentifier = Long.parseLong(getFullBackupDetails(fullBackupVmIdentifier,false));
                    }
                    LogWriter.virtual.info("backupIdentifier"+backupIdentifier);
                    JSONObject backupDetails = getBackupRepoDetails(backupIdentifier,hvVMID);
                    String buFolder = backupDetails.get("BACKUP_FOLDER").toString();
                    LogWriter.virtual.info("latestVHDPathsToMount was null going to retrieve the connected (a)vhd(x) from full backup vm configuration file");            
                    latestVHDPathsToMount = getVHDListFromXML(buFolder+File.separator+hvVMID+".xml");
                    if(latestVHDPathsToMount == null|| latestVHDPathsToMount.size()==0)
                    {
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("error", "Disk(s) to unmount could not be found");
                        disMountReply.put(errorMessage);
                        return disMountReply;
                    }
                }
            }
           
            String detachError="";
            LogWriter.virtual.info("going to call dismount for these->"+latestVHDPathsToMount.toString());
            for(int mountDiskIterator=0; mountDiskIterator < latestVHDPathsToMount.size();mountDiskIterator++)
            {
                LogWriter.virtual.info("going to call detachVHD->"+latestVHDPathsToMount.get(mountDiskIterator));
                // Each disk gets up to five detach attempts, stopping when the native call returns
                // "0". The last result is only logged and does not change the reply.
                for(int i=0;i<5;i++){
                   detachError = HVNativeHandler.attachOrDetachVHD(sparseFolder+latestVHDPathsToMount.get(mountDiskIterator),"DETACH");
                   LogWriter.virtual.info("detach return string->"+detachError);
                   if(detachError.equals("0")){
                       break;
                   }
                } 
            }
            
            // The reply depends on stopping the driver. If it cannot be stopped, an error is
            // returned and the marker file and sparse folder are kept.
            boolean startStatus = RMPDriverManager.getDriverManager().stopDriver("HYPERV");
            LogWriter.virtual.info("RMPDriver stopStatus: "+startStatus);
            if(!startStatus)
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unable to start RMPDriver");
                disMountReply.put(errorMessage);
                return disMountReply;
            }
            try 
            {
                // Deleting the marker lets the next mountDrive proceed. A failure to delete the
                // sparse folder is only logged, and the reply is still success.
                dir = new File(productBin + "HYPERV" + File.separator +"flrStartedFile.txt");
                dir.delete();
                dir = new File(sparseFolder);
                FileUtils.deleteDirectory(dir);                
            }catch (Exception e) 
            {
                LogWriter.virtual.severe("Unable to delete the sparse file");
            }
            
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("isSuccess", true);
            disMountReply.put(errorMessage);
            return disMountReply;
        }
        catch(Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unknown Error : Unable to disMount");
                disMountReply.put(errorMessage);
                return disMountReply;
            }
            catch(Exception e)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                return disMountReply;
            }
            
        }
    }
    
    /**
     * Copies the selected files from the mounted backup to the guest or to a share, writing
     * history steps for each phase. It always attempts to unmount afterwards. It returns true only
     * when connecting, copying and unmounting all succeed.
     */
    public static boolean performFLR(Long backupVMID,Long restoreId,int flrRestoreType,String ipAddress,String guestUserName,String guestPassword,JSONArray listOfFiles,String copyToPath)
    {
        boolean isSuccess = true;
        
       try
       {
            Date startDate = new Date();
            LogWriter.virtual.severe("performFlr called with->"+backupVMID+" "+restoreId+" "+flrRestoreType+" "+ipAddress+" "+guestUserName+" (String)password "+listOfFiles+" "+copyToPath);
           
            try
            {
                LogWriter.virtual.severe("Going to start FLR...");
                String vmIpAddress = "\\\\" + ipAddress;

                startDate = new Date();
                long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connecting to VM using IP address/destination path",0, -1,"Trying to connect", VirtualConstants.FLR_VM_ID, 0, false);

                boolean isConnected = false;
                String errorMessage = "";
                if(flrRestoreType == 2){ // for cifs 
                    // For example, "D:\Restore" gives "D:" and then "D:\", while "\\nas\share\out"
                    // gives "\\nas\share".
                    String tempPath = copyToPath.substring(0,copyToPath.lastIndexOf("\\"));  // check the parent of the destination directory
                    if(tempPath.length()==2){ // a bare drive such as "C:" needs the trailing backslash
                        tempPath += "\\";
                    }
                    JSONObject connectStatus = VMRepositoryServer.validateBackupRepositoryWithSize(tempPath, guestUserName, guestPassword, true, false);
                    if(connectStatus.get("retVal").toString().equalsIgnoreCase("Success")){
                        isConnected = true;
                    }
                    else{
                        errorMessage = connectStatus.getString("retVal");
                    }
                }
                else{
                    // Other restore types check the guest's c$ share at "\\<ip>\c$" with the guest
                    // credentials.
                    JSONObject connectStatus = VMRepositoryServer.validateBackupRepositoryWithSize(vmIpAddress + "\\c$", guestUserName, guestPassword, false, false);
                    if(connectStatus.get("retVal").toString().equalsIgnoreCase("Success")){
                        isConnected = true;
                    }
                    else{
                        errorMessage = connectStatus.getString("retVal");
                    }
                }
                
                // A failed connection records the reason, sets failure and throws. The inner catch
                // handles it, so the unmount below still runs.
                if(!isConnected)
                {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connecting to VM using IP address/destination path failed",new Date().getTime() - startDate.getTime(), 0,errorMessage, VirtualConstants.FLR_VM_ID, stepId, false);
                    isSuccess = false;
                    throw new Exception("Unable to connect to IP address/destination path reason : "+errorMessage);                   
                }else{
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connected to VM using IP address/destination path",new Date().getTime() - startDate.getTime(), 1,"Connected successfully", VirtualConstants.FLR_VM_ID, stepId, false);
                }
                           
               String filesList = "";
                LogWriter.virtual.info("copytopath : "+copyToPath);
               // Every folderPath is joined with a trailing "<?>", for example
               // "C:\a.txt<?>C:\b<?>"; folderUncPath is only logged.
               for(int i=0;i<listOfFiles.length();i++)
               {
                    JSONObject fileDetails = listOfFiles.getJSONObject(i);
                    String filePath = fileDetails.get("folderPath").toString();
                    String filePathActual = fileDetails.get("folderUncPath").toString();
                    filesList += filePath;
                    LogWriter.virtual.severe("filename : "+filePath);
                    LogWriter.virtual.severe("filePathActual : "+filePathActual);
                    filesList += "<?>";
               }
               LogWriter.virtual.severe("filesList: "+filesList);
               NativeException nativeException = new NativeException();

               //Handle Copy to Location
               startDate = new Date();
               stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Performing File Level Restore",0, -1,"FLR initiated", VirtualConstants.FLR_VM_ID, 0, false);
               // driveMapStatic from the last mount tells the native copy which mounted drive
               // stands for which guest drive, so this must run after mountDrive and before the
               // unmount below.
               String result = VMNativeHandler.performFLR(flrRestoreType,vmIpAddress,guestUserName,guestPassword,filesList,driveMapStatic,copyToPath,nativeException);

               // Only the text "FLR completed", in any case, counts as success. A result
               // mentioning insufficient space gets a specific history message.
               if(result.equalsIgnoreCase("FLR completed")){
                   VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"File Level Restore completed successfully",new Date().getTime() - startDate.getTime(), 1,"FLR completed", VirtualConstants.FLR_VM_ID, stepId, false);
               }
               else{
                   String errorMsg = "File Level Restore failed";
                   if(result.contains("Stopping restore due to insufficient space")){
                       errorMsg = "File Level Restore failed due to insufficient storage space";
                   }
                   VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"File Level Restore failed",new Date().getTime() - startDate.getTime(), 0,errorMsg, VirtualConstants.FLR_VM_ID, stepId, false);
                   isSuccess = false;
                }

               LogWriter.virtual.severe("result :"+result);
            }
            catch(Exception e)
            {
                LogWriter.virtual.severe("Exception during performFLR...");
                isSuccess = false;
           }
            
           //UnMount Backup
           startDate = new Date();
           // Unmounting runs even after a failed copy, which releases the marker file and the
           // driver. Success is read with optBoolean from the first reply object.
           long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Unmounting Virtual Disk(s)",0, -1,"Trying to unmount", VirtualConstants.FLR_VM_ID, 0, false);
           JSONArray disMountReply = disMountBackup(backupVMID);
           LogWriter.virtual.severe("disMount returned ->"+disMountReply.toString());
           if(disMountReply.getJSONObject(0).optBoolean("isSuccess"))
           {
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Virtual Disk(s) unmounted successfully",new Date().getTime() - startDate.getTime(), 1,"Unmount successful", VirtualConstants.FLR_VM_ID, stepId, false);
           }
           else{
               VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Virtual Disk(s) unmount failed",new Date().getTime() - startDate.getTime(), 0,"Unmount failed", VirtualConstants.FLR_VM_ID, stepId, false);
               isSuccess = false;
            } 

            startDate = new Date();
            // The post-processing step pair is recorded with Long.MAX_VALUE as its VM id and is
            // closed at once as successful.
            stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Post-processing operations  ",0, -1,"Post-processing operations   has been started", Long.MAX_VALUE, 0, false);
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Post-processing operations  ", new Date().getTime() - startDate.getTime(), 1, "Post-processing operations   completed successfully", Long.MAX_VALUE, stepId, false);
        }
        catch(Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            isSuccess = false;
        }
        
        return isSuccess;
    }
     
    /**
     * Asks Hyper-V through HVManagedNative for the VM's IP address, using the stored credentials
     * of the VM's host. It returns "-" when any lookup or the native call throws.
     */
    public static String getVMIPAddress(Long vmIdentifier)
    {
        LogWriter.virtual.info("called getVMIPAddress() : "+vmIdentifier);
        String ipAddress = "-";
        try
        {
            Hashtable<String, String> hostCreds = VirtualMachineUtil.getServerDetails(VirtualMachineUtil.getHostIdfromVMId(vmIdentifier));
            LogWriter.virtual.info("JNI call: for querying IP...");
            ipAddress = HVManagedNative.getVMIPAddress(VirtualMachineUtil.getHVVMIdfromVMId(vmIdentifier), hostCreds.get("SERVER_NAME"), hostCreds.get("USER_NAME"), hostCreds.get("PASSWORD"));
            LogWriter.virtual.info("Result:" + ipAddress);
            } 
        catch (Exception e) 
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return ipAddress;
    }
    
    /**
     * Finds the latest full or health-check full backup of vmId under backupId and returns
     * FULL_BACKUP_DETAIL with its repository info, identifier, encryption and corruption flags. It
     * also returns INCR_BACKUP_DETAIL with that full backup's incrementals. The object stays empty
     * when nothing matches or a step throws.
     */
    public static JSONObject getVmPreviousBackupDetails(Long backupId, Long backupIdentifier, String hvVMID, Long vmId)
    {
        LogWriter.virtual.info("getPreviousBackupDetails(): backupId->"+backupId+"backupIdentifier->"+backupIdentifier+"vmId->"+vmId);
        JSONObject backupDetails = new JSONObject();
        try 
         {
             SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));

             squery.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"));
             squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
             squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_ENCRYPTED"));
             squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "SECRETKEY"));
             Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0);
             Join join = new Join("RMPVirtualBackupOperation", "RMPVMBackedupDetails", crit, 2);
             squery.addJoin(join);
             Criteria crit1 = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);
             Criteria crit2 = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"), "FullBackup", 0);
             crit2 = crit2.or(new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"), "HealthCheckFullBackup", 0));
             crit1 = crit1.and(crit2);
             crit1 = crit1.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0));
             // Comparator 7 restricts the search to full backups before the given identifier.
             // Results are sorted newest first, and only the first row is used.
             if (backupIdentifier > 0l) {
                 crit1 = crit1.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 7));
             }
             squery.setCriteria(crit1);
             SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
             squery.addSortColumn(sortCol);
             DataObject dataObject = CommonUtil.getPersistence().get(squery);
             if (!dataObject.isEmpty()) {
                 Row row = dataObject.getFirstRow("RMPVirtualBackupOperation");
                 Row row1 = dataObject.getFirstRow("RMPVMBackedupDetails");
                 Long fullBackupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
                 Long fullbackupVmIdentifier = (Long) row1.get("BACKUP_VM_IDENTIFIER");
                 Boolean isEncrypted = (Boolean) row1.get("IS_ENCRYPTED");
                 String encryptPassword = "";
                 // The secret key is read only for an encrypted backup; otherwise ENCRYPT_PASSWORD
                 // is "".
                 if (isEncrypted) {
                     encryptPassword = (String) row1.get("SECRETKEY");
                 }
                 JSONObject fullRepoDetails = getBackupRepoDetails(fullBackupIdentifier, hvVMID);
                 JSONObject fullBackupDetail = new JSONObject();
                 fullBackupDetail.put("REPOSITORY_INFO", fullRepoDetails);
                 fullBackupDetail.put("BACKUP_IDENTIFIER", fullBackupIdentifier);
                 fullBackupDetail.put("IS_ENCRYPTED", isEncrypted);
                 fullBackupDetail.put("ENCRYPT_PASSWORD", encryptPassword);
                 fullBackupDetail.put("IS_CORRUPTED", row1.get("IS_CORRUPTED"));
                 backupDetails.put("FULL_BACKUP_DETAIL", fullBackupDetail);

                 //incremental backups
                 Long operationOrder = VirtualBackupServerUtil.getOperationOrder(backupId, vmId);
                 // An operation order of 3 fetches the incrementals with orders 0 to 2, while null
                 // or 0 gives an empty list.
                 if (operationOrder != null && operationOrder > 0) {
                     ArrayList<JSONObject> incrBackupDetails = getIncrBackupDetails(fullbackupVmIdentifier, hvVMID, operationOrder - 1);
                     backupDetails.put("INCR_BACKUP_DETAIL", incrBackupDetails);
                 } else {
                     backupDetails.put("INCR_BACKUP_DETAIL", new ArrayList());
                 }
             }
         } 
         catch (Exception ex) 
         {
             LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
         }
        return backupDetails;
    }

    /**
     * Collects repository details for each backup in a full backup's chain, in operation order,
     * each with IS_CORRUPTED added as text. An exception returns the list built so far.
     */
    public static ArrayList<JSONObject> getIncrBackupDetails(Long fullBackupVMIdentifier, String hvVMID, Long operationOrder)
    {
        ArrayList<JSONObject> incrBackupDetials = new ArrayList<JSONObject>();
        JSONObject backupDetails;
        try {
            // One query runs per order from 0 through operationOrder inclusive, so operationOrder
            // 2 runs three queries and a negative value runs none.
            for (long i = 0; i <= operationOrder; i++) {
                Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullBackupVMIdentifier, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), i, 0));
                DataObject dObj = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
                Iterator iterator = dObj.getRows("RMPVMBackedupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    backupDetails = getBackupRepoDetails(Long.parseLong(row.get("BACKUP_IDENTIFIER").toString()), hvVMID);
                    backupDetails.put("IS_CORRUPTED", row.get("IS_CORRUPTED").toString());
                    incrBackupDetials.add(backupDetails);
                }
            }
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
               
        return incrBackupDetials;
    }

    /**
     * Takes the repository record for the operation's REPOSITORY_ID and adds BACKUP_FOLDER and
     * BACKUP_IDENTIFIER. For repository path R, backup id 7, identifier 31 and hvVMID "abc", the
     * folder is R\7\31\abc on Windows; an empty hvVMID stops at R\7\31. Without a matching
     * operation the object is returned empty.
     */
    public static JSONObject getBackupRepoDetails(Long backupIdentifier, String hvVMID){

        JSONObject backupFolder = new JSONObject();
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation","*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if(!dobj.isEmpty())
            {
                Row row = dobj.getFirstRow("RMPVirtualBackupOperation");
                backupFolder = VMRepositoryServer.getBackupRepository(Long.parseLong(row.get("REPOSITORY_ID").toString())).getJSONObject("selectedValue");
                Long vmBackupID = Long.parseLong(row.get("BACKUP_ID").toString());
                String backupFolderString = "";
                if(hvVMID.equalsIgnoreCase("")){
                    backupFolderString = backupFolder.get("REPOSITORY_PATH").toString() + File.separator + vmBackupID + File.separator + backupIdentifier;
                }
                else{
                    backupFolderString = backupFolder.get("REPOSITORY_PATH").toString() + File.separator + vmBackupID + File.separator + backupIdentifier + File.separator + hvVMID;
                }

                LogWriter.virtual.info("BACKUP_FOLDER : "+backupFolderString);
                backupFolder.put("BACKUP_FOLDER",backupFolderString);
                backupFolder.put("BACKUP_IDENTIFIER",backupIdentifier);
            }
        }catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return backupFolder;
    }

    /**
     * Sorts VMs by the version of their current server: 6.2, 6.3 and 10 go to movevm, and every
     * other version, such as 6.0 or 6.1, goes to backupandrestore. For example, "6.3.9600" goes to
     * movevm and "6.1.7601" to backupandrestore.
     */
    public static Hashtable<String, JSONArray> splitVMListForMigrationMethod( JSONArray selVMList) {
        JSONArray movevm = new JSONArray();
        JSONArray backupandrestore = new JSONArray();
        LogWriter.virtual.info("API called: HVRestoreServer.splitVMListForMigrationMethod(" + selVMList.toString() + ")");
        Hashtable<String, JSONArray> seperateVMList = new Hashtable();
        try {
            for (int i = 0; i < selVMList.length(); i++) {
                String osVersion = VirtualMachineUtil.getosVersion(selVMList.getJSONObject(i).get("servername").toString());
                if ((osVersion.startsWith("6.2") || osVersion.startsWith("6.3")) || osVersion.startsWith("10")) {
                    movevm.put(selVMList.getJSONObject(i));
                } else {
                    backupandrestore.put(selVMList.getJSONObject(i));
                }
            }
            // Both keys are put only after the loop, so an exception leaves the table empty and
            // createRestore gets null for each list.
            seperateVMList.put("movevm", movevm);
            seperateVMList.put("backupandrestore", backupandrestore);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return seperateVMList;
    }
}
