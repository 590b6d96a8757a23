/*
 * Runs Hyper-V backup, restore and VM migration for one host. It turns host details and database
 * rows into calls on native Hyper-V handlers, worker threads and progress steps.
 * performHyperVBackup checks the agent, can run health checks first, picks full or incremental for
 * each VM from its operation order and VHD changes, and takes a VSS snapshot on hosts whose
 * version does not start with "10". It then hands each VM to a HyperVVMBackupThread.
 * performHyperVRestore gathers each VM's repository chain through getallRestoreDetails, picks a
 * restore format and calls the native restore, or on "10" hosts mounts shares, decompresses and
 * runs a checkpoint restore. Progress and failures are recorded as history steps, and errors are
 * mostly caught and logged.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.HVAgent;
import com.calvodex.rmp.virtual.HVManagedNative;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVVMBackupThread;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVVMThreadPool;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachine;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, and every method is static, so each call works only from its arguments and the
 * database and no state carries over between calls.
 */
public class HyperVBackup {
    /**
     * Each element of vmnames is a Hashtable read for VM_ID, HYPERV_VMID and VM_NAME, and this
     * method also writes LAST_BACKUP_VHD_PATH, NEW_VHD_PATH, OPERATION_OF_VM and NEW_BACKUP_TYPE
     * into those same maps. The caller's maps therefore come back changed. Every exception,
     * including the ones thrown on purpose for a missing agent or a failed snapshot, ends in the
     * outer catch, which only logs. The caller always sees a normal return.
     */
    public static void performHyperVBackup(String backupType, Hashtable serverDetails, ArrayList vmnames, Hashtable repositoryDetails, Long backupId, String operationType, Long backupIdentifier, Long stepId, Date stepStartingTime, boolean isEncrypted, String secretKey,boolean isHealthcheckConfigred) {
        try {
            LogWriter.virtual.info("HYPER-V performHyperVBackup started");
            Long time = 0L;
            // Measures how long the caller waited since stepStartingTime, in milliseconds, then
            // divides by 1000 so the waiting step passed in as stepId is closed with status 1 and
            // a duration in whole seconds.
            time = new Date().getTime() - stepStartingTime.getTime();
            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Hyper-V " + backupType + " for Host " + ((String)serverDetails.get("SERVER_NAME")) + ": Wait Completed. Proceeding to " + backupType + ".", (time / 1000L), 1, "Hyper-V " + backupType + " for Host " + ((String)serverDetails.get("SERVER_NAME")) + ": Wait Completed. Proceeding to " + backupType + ".", 0L, stepId, false);

            // Every branch that depends on the host version tests only whether this string starts
            // with "10". That one check decides the agent check, threading versus inline runs, and
            // whether a VSS snapshot is taken.
            String osVersion = VirtualMachineUtil.getosVersion((String)serverDetails.get("SERVER_NAME"));

            // Builds the UNC host prefix handed to the native calls, for example SERVER_NAME
            // "hv01" gives \\hv01.
            String machine = "\\\\" + serverDetails.get("SERVER_NAME");
            String serverName = (String)serverDetails.get("SERVER_NAME");
            String realUsername = (String)serverDetails.get("USER_NAME");
            String password = (String)serverDetails.get("PASSWORD");
            String isanyVHDchanged = "false";

            if (!osVersion.startsWith("10")) {

                  Date totalTime = new Date();
                  LogWriter.virtual.info("HyperVBackup.java -> performHyperVBackup() Before going to start backup, checking for presence of latest agent. ");
                  // Follows the step pattern used throughout this class: a call with status -1 and
                  // step id 0 opens a step and returns its id, and a later call with that id and
                  // status 1 or 0 closes it as passed or failed.
                  long logId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Latest Agent check in Host " + serverName, 0L, -1, "Checking whether the latest Agent is installed in Host " + serverName, 0L, 0L, false);

                  // Check for agent status
                  if (!HVAgent.checkLatestAgent(serverName)){
                    LogWriter.virtual.info("HyperVBackup.java -> performHyperVBackup() Latest Agent failed to install in the host " + serverName);
                    // The elapsed time gets one extra second added, so a check that takes 400 ms
                    // is reported as 1 second and one that takes 2500 ms as 3.
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Latest Agent failed to install in Host " + serverName, (new Date().getTime() - totalTime.getTime()) / 1000L + 1L, 0, "Host " + serverName + " does not have the latest Agent.", 0L, logId, false);

                    // Adds a separate host-level failure step carrying Long.MAX_VALUE, the same
                    // value the snapshot failure step uses, instead of updating the agent-check
                    // step.
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, backupType + " Failed for Host " + (String)serverDetails.get("SERVER_NAME") + ". Latest Agent failed to install", time / 1000L, 0, backupType + " failed for Host " + (String)serverDetails.get("SERVER_NAME") + ". Latest Agent failed to install", Long.MAX_VALUE, 0L, false);
                    // SERVER_ID is read through toString and parsed, so a Long, an Integer or a
                    // numeric String value all work here.
                    HVAgent.updateHVAgentStatus(Long.parseLong(serverDetails.get("SERVER_ID").toString()), false, "Upgrade");
                // Latest agent missing: reset the VM backup objects of this backup and fail the flow
                      Criteria c = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0);
                      UpdateQuery squery = new UpdateQueryImpl("RMPVirtualBackupObjects");
                      squery.setCriteria(c);
                      squery.setUpdateColumn("OPERATION_ORDER", null);
                      squery.setUpdateColumn("FULL_BACKUP_VM_IDENTIFIER", null);
                      // The update covers every RMPVirtualBackupObjects row with this BACKUP_ID.
                      // It runs before the throw so the cleared OPERATION_ORDER and
                      // FULL_BACKUP_VM_IDENTIFIER values are stored even though the backup stops
                      // here.
                      CommonUtil.getPersistence(new boolean[0]).update(squery);
                      // No VM is backed up after this. The exception is caught at the end of the
                      // method and only logged, so the failure shows only in the steps written
                      // above.
                      throw new Exception(backupType + " Failed for Host " + serverName + " : " + "latest agent installation failed");
                  }
                      LogWriter.virtual.info("HyperVBackup.java -> performHyperVBackup() Latest Agent is installed in the host " + serverName);
                      VirtualBackupServerUtil.updateSteps(backupIdentifier, "Latest Agent is installed in Host " + serverName, (new Date().getTime() - totalTime.getTime()) / 1000L + 1L, 1, "Host " + serverName + " has the latest Agent.", 0L, logId, false);
           }

            String domainName1;
            String userName1;
            // Splits a Windows-style account on the backslash. For example "CORP\admin" gives
            // domain CORP and user admin, while a bare "admin" uses the server name as domain. A
            // null or "-" user name sets both parts to "-", which later selects the
            // null-credential service restart.
            if ((realUsername != null) && (!realUsername.equalsIgnoreCase("-"))) {
                String usernameSplit[] = realUsername.split("\\\\");
                domainName1 = (usernameSplit.length > 1) ? usernameSplit[0] : serverName;
                userName1 = (usernameSplit.length > 1) ? usernameSplit[1] : usernameSplit[0];
            } else {
                domainName1 = "-";
                userName1 = "-";
            }
            // Stays empty unless a health check runs. It is only consulted when backupType is
            // "Health check", to limit the backup list to VMs the check flagged.
            ArrayList<Long> corruptedVms = new ArrayList<Long>();
            // A health check runs first over all listed VMs and decides whether any backup
            // follows. If no VM is flagged, the method returns without building a list or taking a
            // snapshot.
            if (backupType.equalsIgnoreCase("Health check")) {
              ArrayList<Long> vmIds = new ArrayList<Long>();
              // Hosts that do not start with "10" submit each health-check task to the pool with a
              // 3-second pause between submissions. "10" hosts run each task inline on this
              // thread, one after the other.
              HyperVVMThreadPool pool = new HyperVVMThreadPool(5);
              Iterator iterator = vmnames.iterator();
              while (iterator.hasNext()) {
                Hashtable vmDetails = (Hashtable)iterator.next();
                Long vmId = (Long)vmDetails.get("VM_ID");
                vmIds.add(vmId);
                String vmName = (String)vmDetails.get("HYPERV_VMID");
                String vmDisplayName = (String)vmDetails.get("VM_NAME");
                // Uses the eleven-argument HyperVVMBackupThread constructor with the health-check
                // type. The backup phase below uses a different constructor that also takes backup
                // type, repository and encryption details.
                HyperVVMBackupThread runnable = new HyperVVMBackupThread(backupType, domainName1, userName1, password, machine, vmName, backupIdentifier, backupId, vmDisplayName, vmId, osVersion);

                if (!osVersion.startsWith("10")) {
                    pool.runTask(runnable);
                    Thread.sleep(3000L);
                } else {
                    runnable.run();
                }
              }
              // shutDown is followed by polling isTerminated every 3 seconds. An
              // InterruptedException is only logged and polling goes on, so this wait cannot be
              // cut short by interrupting the thread.
              pool.shutDown();
              while (!pool.isTerminated()) {
                try {
                  Thread.sleep(3000L);
                } catch (InterruptedException e) {
                  LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }
              }
              // The result holds the VMs of this backup whose HEALTH_CHECK_BACKUP_TYPE is 1 or 2.
              // A query error also yields an empty list, which ends the method here just as a
              // clean check would.
              corruptedVms = getcorruptedVmList(backupId, vmIds);
              if (corruptedVms.size() <= 0) {
                return;
              }
              // Opens the "Initiating Backup" step and closes it right away with a 1-second
              // duration, so the step history shows the backup starting after the health check.
              stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Initiating Backup for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, -1, "Attempting to start backup for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, 0L, false);

              VirtualBackupServerUtil.updateSteps(backupIdentifier, "Initiating Backup for Host " + (String)serverDetails.get("SERVER_NAME"), 1L, 1, "Backup started for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, stepId, false);
            }

            // The step opened here is closed after the loop with the time the loop took, measured
            // from startTime.
            stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Building VM List for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, -1, "Building VM List for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, 0L, false);

            Date startTime = new Date();
            time = 0L;

            VirtualMachine vmdetails = null;
            String fullBackupVmkeys = "-";
	        String incrementalbackupvmkeys = "-";
            Iterator iterator = null;

            // newvmnames collects the annotated VM maps in input order for the thread phase.
            // vhdchangedvms records VMs whose disk set changed, so they can be forced to a full
            // backup later.
            ArrayList newvmnames = new ArrayList();
            iterator = vmnames.iterator();
            ArrayList<String> vhdchangedvms = new ArrayList();
            while (iterator.hasNext()) {
                Hashtable vmDetails = (Hashtable)iterator.next();

                Long vmId = (Long)vmDetails.get("VM_ID");
                // After a health check, only VMs returned by getcorruptedVmList go on to backup.
                // Without a health check, corruptedVms is empty and this test never skips a VM.
                if ((backupType.equalsIgnoreCase("Health check")) && (!corruptedVms.contains(vmId))) continue;

                vmdetails = VirtualMachineManager.getCollectionManager().getVirtualMachine((Long)vmDetails.get("VM_ID"));

                // The stored operation order drives the full-or-incremental choice below. A null
                // value, or one above 2, sends the VM to a full backup.
                Long vmOperationOrder = VirtualBackupServerUtil.getOperationOrder(backupId, vmdetails.getVmId());
                String vmName = (String)vmDetails.get("HYPERV_VMID");
                // The current VHD paths come back as one ";"-separated string. A null or "-"
                // result gives an empty list, which only matches a previous backup that also had
                // no paths.
                String latestvhdpaths = HVManagedNative.getVHDpathofVM((String)serverDetails.get("SERVER_NAME"), realUsername, password, vmName);
                ArrayList<String> latestvhdpathsarray = new ArrayList();

                if ((latestvhdpaths != null) && (!latestvhdpaths.equals("-"))) {
                  String[] splitVHD = latestvhdpaths.split(";");
                  for (int i = 0; i < splitVHD.length; i++) {
                      latestvhdpathsarray.add(splitVHD[i]);
                  }
                }
                LogWriter.virtual.info("vhdPathlatest -> " + latestvhdpaths);
                // "nobackup" means no earlier backup exists for this VM. In that case no
                // comparison is made and the VM is counted as changed.
                String lastbackupvhdPaths = VirtualMachineUtil.getlastbackupVHDPathsforthisVM(vmName);
                ArrayList<String> lastbackupvhdPathsarray = new ArrayList();
                if ((lastbackupvhdPaths != null) && (!lastbackupvhdPaths.equalsIgnoreCase("nobackup"))) {
                  String[] splitVHD = lastbackupvhdPaths.split(";");
                  for (int i = 0; i < splitVHD.length; i++) {
                    lastbackupvhdPathsarray.add(splitVHD[i]);
                  }
                }
                // Both path strings are stored on the VM map so the backup thread receives the
                // previous and the current disk list.
                vmDetails.put("LAST_BACKUP_VHD_PATH", lastbackupvhdPaths);

                if (!lastbackupvhdPaths.equalsIgnoreCase("nobackup")) {
                      // Two-way containsAll compares the path lists as sets, ignoring order and
                      // repeats. For example "a;b" against "b;a" counts as unchanged, while "a;b"
                      // against "a" counts as changed.
                      if ((lastbackupvhdPathsarray.containsAll(latestvhdpathsarray)) && (latestvhdpathsarray.containsAll(lastbackupvhdPathsarray))) {
                       LogWriter.virtual.info("No change in VHDs for VM " + vmName);
                      } else {
                       // Clearing the operation order sends this VM to a full backup at the test
                       // below. Adding it to vhdchangedvms also sets forcedfullbackup for its
                       // thread.
                       vmOperationOrder = null;
                       vhdchangedvms.add(vmName);
                       isanyVHDchanged = "true";
                       LogWriter.virtual.info("Change in VHDs for VM " + vmName);
                      }
                } else {
                	// A VM with no earlier backup marks isanyVHDchanged, which the VSS call
                	// receives, but its operation order is left as stored.
                	isanyVHDchanged = "true";
                }
                vmDetails.put("NEW_VHD_PATH", latestvhdpaths);
                // A health-check backup type of 1 or 2 switches the VM's operation to
                // HealthCheckBackup.
                int backupTypeofthisvm = HVBackupServer.getHcBackupTypeofVM(backupId, vmId);
                if ((backupTypeofthisvm == 1) || (backupTypeofthisvm == 2)) {
                    vmDetails.put("OPERATION_OF_VM", "HealthCheckBackup");
                    // A non-null order is pinned to 0 so the "order above 2" rule cannot force a
                    // full backup. Type 1 still goes full through its own test below, while type 2
                    // stays incremental unless another full-backup rule matches.
                    if (vmOperationOrder != null) vmOperationOrder=0L;
                } else {
                    vmDetails.put("OPERATION_OF_VM", "Backup");
                }
                String newBackuptype;
                // Any one rule forces a full backup. For example, with operationType "IncrBackup"
                // and type 0, an order of 2 stays incremental, while an order of 3 or null goes
                // full. With "MigrBackup", every VM is labelled MigrBackup instead of FullBackup.
                if ((operationType.equalsIgnoreCase("FullBackup")) || (operationType.equalsIgnoreCase("MigrBackup")) || (vmOperationOrder == null) || (vmOperationOrder > 2L) || (backupTypeofthisvm==1)) {
                if (operationType.equalsIgnoreCase("MigrBackup")) {
                	newBackuptype = "MigrBackup";
                }else {
               	 newBackuptype = "FullBackup";
                }
                    // "-" is the marker for an empty list. The first VM replaces it with "", so
                    // two full VMs give "vm1;vm2;", and a list with no VMs reaches the native call
                    // as "-".
                    if (fullBackupVmkeys.equalsIgnoreCase("-")) {
                        fullBackupVmkeys = "";
                    }
                    LogWriter.virtual.info("HypervBackup.java backup type : " + newBackuptype);
                    fullBackupVmkeys = fullBackupVmkeys + vmName + ";";
                } else {
                    newBackuptype = "IncrBackup";
                    if (incrementalbackupvmkeys.equalsIgnoreCase("-")) {
                        incrementalbackupvmkeys = "";
                    }
                    incrementalbackupvmkeys = incrementalbackupvmkeys + vmName + ";";
                }

                // NEW_BACKUP_TYPE is read back in the thread phase as the per-VM backup type.
                vmDetails.put("NEW_BACKUP_TYPE", newBackuptype);
                newvmnames.add(vmDetails);
            }

            time = new Date().getTime() - startTime.getTime();
            VirtualBackupServerUtil.updateSteps(backupIdentifier, "Building VM List for Host " + (String)serverDetails.get("SERVER_NAME"), (time / 1000L), 1, "VM List built for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, stepId, false);

            String backupidentifierstring = String.valueOf(backupId);
            String backupIdentifierStr = String.valueOf(backupIdentifier);

            // When the repository has no user name, both user name and password become "-",
            // whatever password is stored.
            String repositoryPath = (String)repositoryDetails.get("REPOSITORY_PATH");
            String userName = (String)repositoryDetails.get("USERNAME");
            String password1 = (String)repositoryDetails.get("PASSWORD");

            if (userName == null) {
                userName = "-";
                password1 = "-";
            }

            // The same JSONObject is passed whole to each backup thread. Its string form is
            // rewritten below for the native VSS call.
            JSONObject repo_details = new JSONObject();

            repo_details.put("repoPath", repositoryPath);
            repo_details.put("userName", userName);
            repo_details.put("password", password1);
            String repoDetailsString = repo_details.toString();
            // Every double quote is replaced by ### and the result is wrapped in brackets. For
            // example {"repoPath":"x"} becomes [{###repoPath###:###x###}].
            repoDetailsString = repoDetailsString.replaceAll("\"", "###");
            repoDetailsString = "[" + repoDetailsString + "]";

            // On hosts starting with "10", no snapshot is taken and the flow goes straight to the
            // per-VM threads.
            if (!osVersion.startsWith("10")) {
                stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Creating VSS Snapshot for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, -1, "Creating VSS Snapshot for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, 0L, false);

                startTime = new Date();
                time = 0L;

                LogWriter.virtual.info("domain: " + domainName1 + "user: " + userName1 + "hostServer: " + machine + "fullbackupVMs: " + fullBackupVmkeys + "incrementalbackupVMs: " + incrementalbackupvmkeys + "repositoryPath: " + repositoryPath + "backupIdentifierstring: " + backupIdentifierStr + "backupIdstring: " + backupidentifierstring);
                // The native call reports through Properties. The -999 values set next act as "not
                // reported" markers for keys that are absent.
                Properties backupValues = HVNativeHandler.jNIHyperVBackup(domainName1, userName1, password, machine, fullBackupVmkeys, incrementalbackupvmkeys, repositoryPath, backupIdentifierStr, backupidentifierstring, repoDetailsString,isanyVHDchanged);
                Integer backupReturnValue = -999;
                Integer rpcExceptionCode = -999;

                if (backupValues.get("BackupReturnValue") != null) {
                  backupReturnValue = Integer.parseInt(backupValues.get("BackupReturnValue").toString());
                }

                if (backupValues.get("RPCExceptionCode") != null) {
                  rpcExceptionCode = Integer.parseInt(backupValues.get("RPCExceptionCode").toString());
                }

                LogWriter.virtual.info("backupReturnValue -> " + backupReturnValue + "RPCExceptionCode -> " + rpcExceptionCode);

                // Any RPC error code triggers one remote run of RestartService.bat on the host.
                // Both values are reset to -999 first, so if the restart does not return 16 they
                // stay at -999, and the check below fails with backupReturnValue -999.
                if (rpcExceptionCode != -999) {
                  backupReturnValue = -999;
                  rpcExceptionCode = -999;

                  int resval;
                  if (!userName1.equals("-")) {
                    LogWriter.virtual.info("HyperVBackup.java -> RestartService.bat Going in with EXPLICIT CREDENTIALS!!!");
                    resval = WindowsHandler.executeCommand(serverName, domainName1 + "\\" + userName1 + "###" + password, "*", "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);

                  } else {
                    LogWriter.virtual.info("HyperVBackup.java -> RestartService.bat Going in with NULL CREDENTIALS!!!");
                    resval = WindowsHandler.executeCommand(serverName, null, null, "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);
                  }

                  // The snapshot call is repeated only when executeCommand returns 16, and only
                  // once. Its outcome replaces the reset values.
                  if (resval == 16) {
                    backupValues = HVNativeHandler.jNIHyperVBackup(domainName1, userName1, password, machine, fullBackupVmkeys, incrementalbackupvmkeys, repositoryPath, backupIdentifierStr, backupidentifierstring, repoDetailsString,isanyVHDchanged);

                    if (backupValues.get("BackupReturnValue") != null) {
                      backupReturnValue = Integer.parseInt(backupValues.get("BackupReturnValue").toString());
                    }

                    if (backupValues.get("RPCExceptionCode") != null) {
                      rpcExceptionCode = Integer.parseInt(backupValues.get("RPCExceptionCode").toString());
                    }

                    LogWriter.virtual.info("after executing restartservice,backupReturnValue -> " + backupReturnValue + "RPCExceptionCode -> " + rpcExceptionCode);
                  } else {
                    LogWriter.virtual.info("after executing restartservice,Calling RestartService.bat: Remcom failed with error code: " + resval);
                  }

                }

                // The snapshot counts as failed on any RPC error or any return value other than 0.
                // When an RPC code is present, its message is used instead of the backup return
                // message.
                if ((rpcExceptionCode != -999) || (backupReturnValue != 0)) {
                  String errorMessage = "Failed";
                  if (rpcExceptionCode != -999) {
                    errorMessage = VirtualMachineUtil.getRPCErrorMessage(rpcExceptionCode);
                  } else {
                    errorMessage = VirtualMachineUtil.getBackupErrorMessage(backupReturnValue);
                  }
                  time = new Date().getTime() - startTime.getTime();
                  VirtualBackupServerUtil.updateSteps(backupIdentifier, "VSS Snapshot Creation Failed for Host " + (String)serverDetails.get("SERVER_NAME") + ". " + errorMessage, (time / 1000L), 0, "Snapshot failed for Host " + (String)serverDetails.get("SERVER_NAME") + ". " + errorMessage, Long.MAX_VALUE, stepId, false);

                  // Ends the backup before any VM thread starts. The outer catch only logs this,
                  // and the failed step written above is the visible record.
                  throw new Exception("Snapshot Failed for Host " + (String)serverDetails.get("SERVER_NAME") + " " + errorMessage);
                }
                time = new Date().getTime() - startTime.getTime();
                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Successfully Created VSS Snapshot for Host " + (String)serverDetails.get("SERVER_NAME"), (time / 1000L), 1, "Snapshot completed for Host " + (String)serverDetails.get("SERVER_NAME"), 0L, stepId, false);
            } else {
                LogWriter.virtual.info("VSS Snapshot not required for Hyper-V 2016");
            }

            // Each VM from newvmnames becomes one HyperVVMBackupThread, carrying the type and
            // operation chosen while building the list.
            HyperVVMThreadPool threadPool = new HyperVVMThreadPool(5);
            iterator = newvmnames.iterator();
            while (iterator.hasNext()) {
                Hashtable vmDetails = (Hashtable)iterator.next();
                String vmName = (String)vmDetails.get("HYPERV_VMID");

                String newvhdPath = (String)vmDetails.get("NEW_VHD_PATH");
                String lastbkpvhdPath = (String)vmDetails.get("LAST_BACKUP_VHD_PATH");

                boolean forcedfullbackup = false;
                // forcedfullbackup is true only for VMs whose VHD set changed since their last
                // backup, not for VMs that go full for other reasons.
                if ((vhdchangedvms != null) && (vhdchangedvms.contains(vmName))) {
                  forcedfullbackup = true;
                }

                String backupType_temp = (String)vmDetails.get("NEW_BACKUP_TYPE");
                String hvBackupOperationType = (String)vmDetails.get("OPERATION_OF_VM");

                HyperVVMBackupThread runnable = new HyperVVMBackupThread(hvBackupOperationType, domainName1, userName1, password, machine, vmName, backupType_temp, repo_details, backupIdentifier, backupId, (String)vmDetails.get("VM_NAME"), (Long)vmDetails.get("VM_ID"), forcedfullbackup, newvhdPath, lastbkpvhdPath, isEncrypted, secretKey, osVersion, (String)serverDetails.get("SERVER_NAME"),isHealthcheckConfigred);
                // As in the health check, hosts that do not start with "10" use the pool with a
                // 3-second pause between submissions, while "10" hosts run each VM's backup inline
                // and in sequence.
                if (!osVersion.startsWith("10")) {
                    threadPool.runTask(runnable);
                    Thread.sleep(3000L);
                } else {
                   LogWriter.virtual.info("We are not supporting threading for Hyper-V 2016");
                   runnable.run();
                }
            }
            // Only the pooled case needs the shutdown-and-poll wait. When this loop ends, the
            // method has waited for every submitted VM task before returning.
            if (!osVersion.startsWith("10")) {
                threadPool.shutDown();
                while (!threadPool.isTerminated()) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            }
        } catch (Exception e) {
          LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Restores the VMs in vmnames one at a time. Each map is read for VM_ID, VM_NAME, HYPERV_VMID,
     * IS_ENCRYPTED, BACKUP_VM_IDENTIFIER, FULL_BACKUP_VM_IDENTIFIER and, for another host,
     * NEW_VM_NAME. A failure inside one VM's restore is caught per VM, so the remaining VMs still
     * run. A failure before the VM loop, such as a missing agent, stops the whole restore.
     */
    public static void performHyperVRestore(Hashtable serverDetails, ArrayList vmnames, Long restoreId, String operationType, boolean restorevmwithsamename,Long hostid, boolean poweronvmafterrestore, Long stepId, Date stepStartingTime) {
        try {
            LogWriter.virtual.info("HYPER-V performHyperVRestore started..!");
            Long time = 0L;
            time = new Date().getTime() - stepStartingTime.getTime();
            // Closes the waiting step passed in as stepId with status 1 and the wait time in whole
            // seconds.
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Hyper-V Restore for Host " + serverDetails.get("SERVER_NAME") + ": Wait Completed. Proceeding to Restore.", time / 1000L, 1, "Hyper-V Restore for Host " + serverDetails.get("SERVER_NAME") + ": Wait Completed. Proceeding to Restore.", 0L, stepId, false);

            String machine = "\\\\" + serverDetails.get("SERVER_NAME");
            String serverName = (String)serverDetails.get("SERVER_NAME");


            String realUsername = (String) serverDetails.get("USER_NAME");
            String password = (String) serverDetails.get("PASSWORD");

            String domainName;
            String userName;
            // Uses the same account split as the backup. For example "CORP\admin" gives domain
            // CORP and user admin, a bare name uses the server name as domain, and null or "-"
            // gives "-" for both.
            if ((realUsername != null) && (!realUsername.equalsIgnoreCase("-"))) {
            	String[] userarr = realUsername.split("\\\\");
            	domainName = (userarr.length > 1) ? userarr[0] : (String) serverDetails.get("SERVER_NAME");
            	userName = (userarr.length > 1) ? userarr[1] : userarr[0];
            } else {
                domainName = "-";
                userName = "-";
            }

            // The version is read once from the original host. It stays in force for every VM,
            // even after serverDetails is switched to another host below.
            String osVersion = VirtualMachineUtil.getosVersion(serverName);

            if (!osVersion.startsWith("10")) {
              Date totalTime = new Date();
              LogWriter.virtual.info("Restorecollector.java -> finalRestore() Before going to start restore, checking for presence of latest agent. ");
              long logId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Latest Agent check in Host " + serverName, 0L, -1, "Checking whether the latest Agent is installed in Host " + serverName, 0L, 0L, false);

              // If the agent check fails, the exception is thrown before the per-VM waiting steps
              // exist. The only records are the two failure steps written here, and no VM is
              // restored.
              if (!HVAgent.checkLatestAgent(serverName)) {
                LogWriter.virtual.info("Restorecollector.java -> finalRestore() Latest Agent is not installed in Host. ");
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Latest Agent failed to install in Host " + serverName, (new Date().getTime() - totalTime.getTime()) / 1000L, 0, "Host " + serverName + " does not have the latest Agent.", 0L, logId, false);

                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restore to host " + serverName + " Failed. Latest agent installation failed", (new Date().getTime() - totalTime.getTime()) / 1000L, 0, "Restore to host " + serverName + " Failed. Latest agent installation failed", Long.MAX_VALUE, 0L, false);

                throw new Exception("Restore to host " + serverName + " Failed. " + "Latest agent installation failed");
              }

              LogWriter.virtual.info("Restorecollector.java -> finalRestore() Latest Agent is installed in Host. ");
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Latest Agent is installed in Host " + serverName, (new Date().getTime() - totalTime.getTime()) / 1000L, 1, "Host " + serverName + " has the latest Agent.", 0L, logId, false);
            }

            Iterator iterator = null;
            // Maps each VM_ID to the id of its waiting step, so the restore, failure and catch
            // steps later update that same entry. If a VM_ID repeats, the later step id wins.
            Hashtable stepIdforvms = new Hashtable();

            iterator = vmnames.iterator();

            while (iterator.hasNext()) {
                Hashtable vmDetails = (Hashtable)iterator.next();

                String vmdisplayname = (String)vmDetails.get("VM_NAME");
                Long vmAgentId = (Long)vmDetails.get("VM_ID");

                // Creates every VM's waiting step before any restore begins, so all queued VMs
                // show as waiting while earlier ones are processed.
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restore for VM " + vmdisplayname + ":Waiting for other restore(s) to complete...", 0L, -1, "Waiting for other restore(s) to complete", vmAgentId, 0L, false);

                stepIdforvms.put(vmAgentId, stepId);
            }
            iterator = vmnames.iterator();


            while (iterator.hasNext())
            {               
                Long time1 = 0L;
            	Hashtable vmDetails = (Hashtable)iterator.next();
            	// Everything for one VM runs inside this try. Any exception, such as a missing
            	// IS_ENCRYPTED or VHD_PATH_LOCATION, marks only this VM's step as failed.
            	try {
            	String vmName = "";
            	
            	// IS_ENCRYPTED must be present in the VM map, or the toString call throws and the
            	// restore of this VM fails.
            	Boolean is_encrypted = Boolean.parseBoolean(vmDetails.get("IS_ENCRYPTED").toString());
            	String secretkey = "-";
            	String isencryptedString = "false";
            	String paramsjsonString = "{}";
            	Long backupvmidentifier = (Long)vmDetails.get("BACKUP_VM_IDENTIFIER");            	

            	vmName = (String)vmDetails.get("HYPERV_VMID");

                VirtualMachine vmdetails = VirtualMachineManager.getCollectionManager().getVirtualMachine((Long)vmDetails.get("VM_ID"));
                String vmdisplayname = (String)vmDetails.get("VM_NAME");
                Long vmAgentId = (Long)vmDetails.get("VM_ID");

                Date stepStartingTime1 = new Date();
                // Reuses the step created in the first pass, so the waiting entry turns into the
                // "Restoring VM" entry instead of a new one.
                stepId = (Long)stepIdforvms.get(vmAgentId);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring VM: " + vmdisplayname, time1, -1, "Trying to restore VM", vmAgentId, stepId, false);

                // A value of -1 marks the selected backup as a full backup. Any other value points
                // to the full backup at the head of an incremental chain, and the branches below
                // rely on that.
                Long fullbackupvmidentifier = (Long)vmDetails.get("FULL_BACKUP_VM_IDENTIFIER");
                
                // Returns repository paths, encryption data and the JSON strings for this backup.
                // Keys it could not fill are simply missing from the map.
                Hashtable allRestoreDetails = getallRestoreDetails(restoreId, vmName, backupvmidentifier);
                String vmfullbackupPaths = "-";
                String incremtalbackupPaths = "-";
                String isserverchanged = "false";
                String destination = "-";
                String vhdpath = "-";//user provides vhd path during restore
                String vhdNewLocationWithoutEscape = "-";//user provides vhd path during restore                
                
                isencryptedString = (String)allRestoreDetails.get("IS_ENCRYPTED_STRING");

                secretkey = (String)allRestoreDetails.get("ENCRYPT_PASSWORD");
                paramsjsonString = (String)allRestoreDetails.get("PARAMS_JSON");
                // Double quotes become ### before the parameter and repository JSON reach the
                // native restore, the same rewrite the backup uses.
                paramsjsonString = paramsjsonString.replaceAll("\"", "###");
                vmfullbackupPaths = (String)allRestoreDetails.get("FULL_REPOSITORY_PATH");
                String repoDetailsString = (String)allRestoreDetails.get("REPO_DETAILS_JSON");
                repoDetailsString = repoDetailsString.replaceAll("\"", "###");

                Integer vmRestoreFormat = -1;

                if (fullbackupvmidentifier == -1L) {
                    LogWriter.virtual.info("RESTORE -> Full restore vmfullbackupPath -> " + vmfullbackupPaths + "vmName -> " + vmName);

                    // Restoring under the same name overwrites the VM: operationType
                    // "FULL_RESTORE" restores the whole VM, and any other value restores disks
                    // only.
                    if (restorevmwithsamename)
                    {
                        if (operationType.equalsIgnoreCase("FULL_RESTORE"))
                        {
                            vmRestoreFormat = VirtualConstants.FULL_RESTORE_OVERWRITE;
                        } else {
                            vmRestoreFormat = VirtualConstants.FULL_DISK_RESTORE_OVERWRITE;
                        }
                    } else {
                        // Any restore not under the same name marks the server as changed.
                        // "LIVE_MIGRATION" gets its own format, and everything else becomes a full
                        // restore to a different host.
                        isserverchanged = "true";
                        if (operationType.equalsIgnoreCase("LIVE_MIGRATION")) {
                          vmRestoreFormat = VirtualConstants.LIVE_MIGRATION;
                        }else {
                        	vmRestoreFormat = VirtualConstants.FULL_RESTORE_DIFFERENT_HOST;                        	
                        }

                        // The new-host details replace serverDetails and are read right after
                        // this call.
                        serverDetails = VirtualMachineUtil.getServerDetails(hostid);
                        // These reassignments outlive this iteration, so later VMs in the same
                        // call also use the new host's machine and credentials. serverName and
                        // osVersion still name the original host, and they still decide the
                        // service restart target and the "10" branch.
                        machine = "\\\\" + serverDetails.get("SERVER_NAME");
                        realUsername = (String) serverDetails.get("USER_NAME");
                        password = (String) serverDetails.get("PASSWORD");    
                        if ((realUsername != null) && (!realUsername.equalsIgnoreCase("-"))) {
                        	String[] userarr = realUsername.split("\\\\");
                        	domainName = (userarr.length > 1) ? userarr[0] : (String) serverDetails.get("SERVER_NAME");
                        	userName = (userarr.length > 1) ? userarr[1] : userarr[0];
                        } else {
                            domainName = "-";
                            userName = "-";
                        }                      
                        // The new VM name is set only for restores to another host. Same-name
                        // restores pass "-" as destination.
                        destination = (String)vmDetails.get("NEW_VM_NAME");

                        LogWriter.virtual.info("NEW HOST -> " + machine);
                    }
                } else {

                    // Incremental restores also need the ";"-separated path list of every backup
                    // in the chain, which getallRestoreDetails builds.
                    incremtalbackupPaths = (String)allRestoreDetails.get("INCREMENTAL_BACKUP_PATHS");

                    LogWriter.virtual.info("RESTORE -> Incremental restore vmfullbackupPath -> " + vmfullbackupPaths + "vmName -> " + vmName + "vmincrementalbackupPaths->" + incremtalbackupPaths);

                    if (restorevmwithsamename)
                    {
                        if (operationType.equalsIgnoreCase("FULL_RESTORE")) {
                            vmRestoreFormat = VirtualConstants.INCREMENTAL_RESTORE_OVERWRITE;
                        }
                        else {
                            vmRestoreFormat = VirtualConstants.INCREMENTAL_DISK_RESTORE_OVERWRITE;
                        }

                    }
                    else
                    {
                    // Incremental restores have no live-migration format: every restore not under
                    // the same name uses INCREMENTAL_RESTORE_DIFFERENT_HOST with the same host
                    // switch as the full branch.
                    vmRestoreFormat = VirtualConstants.INCREMENTAL_RESTORE_DIFFERENT_HOST;

                    serverDetails = VirtualMachineUtil.getServerDetails(hostid);
                    machine = "\\\\" + serverDetails.get("SERVER_NAME");
                    realUsername = (String) serverDetails.get("USER_NAME");
                    password = (String) serverDetails.get("PASSWORD");
                    if ((realUsername != null) && (!realUsername.equalsIgnoreCase("-"))) {
                    	String[] userarr = realUsername.split("\\\\");
                    	domainName = (userarr.length > 1) ? userarr[0] : (String) serverDetails.get("SERVER_NAME");
                    	userName = (userarr.length > 1) ? userarr[1] : userarr[0];
                    } else {
                        domainName = "-";
                        userName = "-";
                    }
                    isserverchanged = "true";
                    destination = (String)vmDetails.get("NEW_VM_NAME");

                    LogWriter.virtual.info("NEW HOST -> " + machine);
                    }
                }
                
                LogWriter.virtual.info("HYPER-V RestoreFormat for 2016 backuyp -> "+vmRestoreFormat.toString());
                
                // The native interfaces expect text flags, so the power-on choice is passed as
                // "true" or "false".
                String isPowerOn = "";
                if (poweronvmafterrestore) {
                    isPowerOn = "true";
                }else {
                	isPowerOn = "false";
                }

                LogWriter.virtual.info("HYPER-V obtained user vmname->>>" + restoreId);

                // Reads the restore options. When several rows match, the last one's VHD path
                // wins, and a row whose OPTIONS is null leaves the path at "-".
                Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
                DataObject dObj = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
                Iterator iterator11 = dObj.getRows("RMPVMRestore");

                while (iterator11.hasNext()) {
                  Row row11 = (Row)iterator11.next();

                  String optionsString = (String)row11.get("OPTIONS");
                  if (optionsString != null) {

                    JSONObject options_json = new JSONObject(optionsString);
                    vhdpath = options_json.get("VHD_PATH_LOCATION").toString();//user provides vhd path during restore
                    vhdNewLocationWithoutEscape = vhdpath;
                    // Two copies are kept: the escaped one goes to the native restore, and the
                    // unescaped one goes to the "10" checkpoint restore and share mapping.
                    vhdpath = scriptEscape(vhdpath);
                  }
                  LogWriter.virtual.info("HYPER-V obtained user specified vhd path...." + vhdpath);
                }

                Integer restoreReturnValue = -999;

                Integer rpcExceptionCode = -999;
                Properties restoreValues = new Properties();

                // For live migration, the last two segments of the full backup path are appended
                // to the VHD path, which getallRestoreDetails builds as
                // repository\backupId\backupIdentifier. For example, for ...\5\77 a path D:\VMs
                // becomes D:\VMs\5\77, with a backslash added first when missing.
                if(vmRestoreFormat == VirtualConstants.LIVE_MIGRATION){
               	 String vhdPathArray[] = null;
               	 vhdPathArray = (vmfullbackupPaths.replace("\\\\", "\\")).split("\\\\");
               	 int pathlength = vhdPathArray.length;
               	 if (!vhdpath.endsWith("\\")){
               		 vhdpath += "\\";
               	 }
               	 vhdpath+= vhdPathArray[pathlength - 2] + "\\" + vhdPathArray[pathlength - 1];
                }

                // On hosts that do not start with "10", a single native call carries every detail,
                // and its result Properties are read by the shared checks below.
                if (!osVersion.startsWith("10")) {
                    restoreValues = HVNativeHandler.jNIHyperVRestore(domainName, userName, password, machine, vmName, vmfullbackupPaths, incremtalbackupPaths, isserverchanged, destination, vhdpath, repoDetailsString, isPowerOn, isencryptedString, secretkey, String.valueOf(vmAgentId), String.valueOf(restoreId), paramsjsonString, vmRestoreFormat.toString());
                } else {
                    LogWriter.virtual.info("HYPER-V THIS IS HYPER-V 2016 RESTORE..");

                    // The "10" path works from the repository chain: the previous paths and their
                    // credentials JSON, plus the repository of the selected backup with its own
                    // login.
                    String previousrepositoryPaths = (String)allRestoreDetails.get("PREVIOUS_REPOSITORY_PATHS");
                    String previousrepoDetailsjson = (String)allRestoreDetails.get("PREVIOUS_REPOSITORY_PATHS_JSON");
                    String currentrestorerepositoryPath = (String)allRestoreDetails.get("CURRENT_RESTORE_REPOSITORY_PATH");
                    String currentrestorerepositoryPathUsername = (String)allRestoreDetails.get("CURRENT_RESTORE_REPOSITORY_PATH_USER");
                    String currentrestorerepositoryPathpassword = (String)allRestoreDetails.get("CURRENT_RESTORE_REPOSITORY_PATH_PASSWORD");

                    LogWriter.virtual.info("currentrestorerepositoryPath -> " + currentrestorerepositoryPath);

                    LogWriter.virtual.info("previousbackuprepositoryPaths -> " + previousrepositoryPaths);//previous locations for this vm

                    // Looks up the default VHD location of whichever host serverDetails names at
                    // this point, which is the new host after a different-host switch.
                    String defaultvhdlocationinsourcehv = VirtualMachineUtil.getdefaultVHDLocationforHVServer((String)serverDetails.get("SERVER_NAME"));
                    // Runs in a fixed order: connect shares, decompress, checkpoint restore,
                    // delete, disconnect. Connect comes first and disconnect last, so every step
                    // given repository paths runs while the connections are open.
                    if ((vmRestoreFormat != VirtualConstants.FULL_DISK_RESTORE_OVERWRITE) && (vmRestoreFormat != VirtualConstants.INCREMENTAL_DISK_RESTORE_OVERWRITE)) {
                    LogWriter.virtual.info("HYPER-V THIS IS HYPER-V 2016 RESTORE Going to call connecttonetworkpathsforincrementalcheckpointrestore with CONNECT");
                    connecttonetworkpathsforincrementalcheckpointrestore((String)serverDetails.get("SERVER_NAME"), realUsername, password, vhdNewLocationWithoutEscape, defaultvhdlocationinsourcehv, previousrepoDetailsjson, "connect");
                    LogWriter.virtual.info("HYPER-V THIS IS HYPER-V 2016 RESTORE Finished calling connecttonetworkpathsforincrementalcheckpointrestore with CONNECT");
                    LogWriter.virtual.info("HyperVBackup.java Calling zlibHandler Decompress");
                    // The zlibHandler results for decompress and delete are only logged. The VM's
                    // outcome rests solely on the checkpoint restore's return value.
                    int retVal = HVNativeHandler.zlibHandler(vmName, currentrestorerepositoryPath, isencryptedString, secretkey,"","false","decompress", previousrepositoryPaths);
                    LogWriter.virtual.info("HyperVBackup.java decompressionStatus -> " + retVal);
                    Integer restoreReturnValue2 = RMPManagedNative.performhvcheckpointrestore((String)serverDetails.get("SERVER_NAME"), realUsername, password, vmName, vmRestoreFormat.toString(), currentrestorerepositoryPath, vhdNewLocationWithoutEscape, defaultvhdlocationinsourcehv, previousrepositoryPaths, isserverchanged, destination, isPowerOn, isencryptedString, secretkey, currentrestorerepositoryPathUsername ,currentrestorerepositoryPathpassword);
                    // The result is packed into the same Properties keys the native restore uses,
                    // so one set of checks covers both paths. An RPC code of "-999" means the
                    // retry below never runs for this branch.
                    restoreValues.put("RestoreReturnValue", restoreReturnValue2.toString());
                    restoreValues.put("RPCExceptionCode", "-999");
                    LogWriter.virtual.info("HyperVBackup.java Calling zlibHandler Delete");
                    int retVal2 = HVNativeHandler.zlibHandler(vmName, currentrestorerepositoryPath, isencryptedString, secretkey,"","false", "delete",previousrepositoryPaths);
                    LogWriter.virtual.info("HyperVBackup.java deleteStatus -> " + retVal2);
                    LogWriter.virtual.info("HYPER-V THIS IS HYPER-V 2016 RESTORE Going to call connecttonetworkpathsforincrementalcheckpointrestore with DISCONNECT");
                    connecttonetworkpathsforincrementalcheckpointrestore((String)serverDetails.get("SERVER_NAME"), realUsername, password, vhdNewLocationWithoutEscape, defaultvhdlocationinsourcehv, previousrepoDetailsjson, "disconnect");
                    LogWriter.virtual.info("HYPER-V THIS IS HYPER-V 2016 RESTORE Finished calling connecttonetworkpathsforincrementalcheckpointrestore with DISCONNECT");
                      } else {
                      // Disk restore is not supported here
                      restoreValues.put("RestoreReturnValue", "857");
                      restoreValues.put("RPCExceptionCode", "-999");
                      }

                }

                // Keys that are absent leave the -999 markers in place. A missing
                // RestoreReturnValue therefore reads as a failure below.
                if (restoreValues.get("RestoreReturnValue") != null) {
                  restoreReturnValue = Integer.parseInt(restoreValues.get("RestoreReturnValue").toString());
                }
                if (restoreValues.get("RPCExceptionCode") != null) {
                  rpcExceptionCode = Integer.parseInt(restoreValues.get("RPCExceptionCode").toString());
                }

                LogWriter.virtual.info("restoreReturnValue -> " + restoreReturnValue + "RPCExceptionCode -> " + rpcExceptionCode);

                // Only hosts that do not start with "10" get the service restart and single retry.
                // As in the backup, any restart result other than 16 leaves both values at -999,
                // which counts as failure.
                if ((rpcExceptionCode != -999) && (!osVersion.startsWith("10"))) {
                  restoreReturnValue = -999;
                  rpcExceptionCode = -999;

                  int resval;
                  if (!userName.equals("-")) {
                    LogWriter.virtual.info("Restore HyperVBackup.java -> RestartService.bat Going in with EXPLICIT CREDENTIALS!!!");
                    // The restart targets serverName, the original host, even when the credentials
                    // come from a host switched in by an earlier branch.
                    resval = WindowsHandler.executeCommand(serverName, domainName + "\\" + userName +"###" + password, "*", "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);

                  } else {
                    LogWriter.virtual.info("Restore HyperVBackup.java -> RestartService.bat Going in with NULL CREDENTIALS!!!");
                    resval = WindowsHandler.executeCommand(serverName, null, null, "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);
                  }

                  if (resval == 16) {
                    restoreValues = HVNativeHandler.jNIHyperVRestore(domainName, userName, password, machine, vmName, vmfullbackupPaths, incremtalbackupPaths, isserverchanged, destination, vhdpath, repoDetailsString, isPowerOn, isencryptedString, secretkey, String.valueOf(vmAgentId), String.valueOf(restoreId), paramsjsonString, vmRestoreFormat.toString());

                    if (restoreValues.get("RestoreReturnValue") != null) {
                      restoreReturnValue = Integer.parseInt(restoreValues.get("RestoreReturnValue").toString());
                    }

                    if (restoreValues.get("RPCExceptionCode") != null) {
                      rpcExceptionCode = Integer.parseInt(restoreValues.get("RPCExceptionCode").toString());
                    }

                    LogWriter.virtual.info("after executing restartservice,restoreReturnValue -> " + restoreReturnValue + "RPCExceptionCode -> " + rpcExceptionCode);
                  } else {
                    LogWriter.virtual.info("after executing restartservice,Calling RestartService.bat: Remcom failed with error code: " + resval);
                  }

                }

                // Java's && binds tighter than ||, so this reads as "RPC error, or a return value
                // that is neither 0 nor 828". For example: 0 or 828 with no RPC code succeed, 857
                // fails, and any RPC code fails whatever the return value.
                if ((rpcExceptionCode != -999) || (restoreReturnValue != 0) && (restoreReturnValue != 828)) {
                  String errorMessage = "Failed";
                  if (rpcExceptionCode != -999) {
                    errorMessage = VirtualMachineUtil.getRPCErrorMessage(rpcExceptionCode);
                  } else {
                    errorMessage = VirtualMachineUtil.getRestoreErrorMessage(restoreReturnValue);
                  }
                  time1 = (new Date().getTime() - stepStartingTime1.getTime()) / 1000L;
                  VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restore Failed for VM: " + vmdisplayname + ". " + errorMessage, time1, 0, "Restore Failed for VM: " + vmdisplayname + ". " + errorMessage, vmAgentId, stepId, false);
                } else {
                  time1 = (new Date().getTime() - stepStartingTime1.getTime()) / 1000L;
                  VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Successfully restored VM: " + vmdisplayname, time1, 1, "VM restored successfully", vmAgentId, stepId, false);
                  // After a successful same-name restore, the VM's operation order is reset
                  // through setOperationOrder.
                  if (restorevmwithsamename) {
                    VirtualRestoreServerUtil.setOperationOrder(vmdetails.getVmId());
                  }
                }

                // Power-on steps are written only after a successful restore. A 828 result counts
                // as a successful restore, but its power-on is then recorded as failed.
                if ((poweronvmafterrestore) && (rpcExceptionCode == -999) && ((restoreReturnValue == 0) || (restoreReturnValue == 828)))
                {
                  // Long.MAX_VALUE fills the VM-id argument of these start steps instead of the
                  // VM's own id. The step reuses time1, the restore duration, as its reported
                  // time.
                  stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Starting VM: " + vmdisplayname, time1, -1, "Trying to start VM", 9223372036854775807L, 0L, false);
                  if (restoreReturnValue == 828)
                  {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Failed to start VM: " + vmdisplayname, 0L, 0, "VM has failed to start", 9223372036854775807L, stepId, false);
                  }
                  else
                  {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Successfully started VM: " + vmdisplayname, 0L, 1, "VM has started successfully", 9223372036854775807L, stepId, false);
                  }
                }
                } catch (Exception e) {
                  LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                  // Marks the VM's waiting step, found again through stepIdforvms, as failed with
                  // zero duration. The loop then moves to the next VM.
                  VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restore Failed for VM: " + vmDetails.get("VM_NAME"), 0L, 0, "Restore Failed for VM: " + vmDetails.get("VM_NAME"), (Long)vmDetails.get("VM_ID"), (Long)stepIdforvms.get(vmDetails.get("VM_ID")), false);
                }
            }
        }
        catch (Exception e) {
            // Reached only by failures outside the per-VM try, such as the agent check or the
            // step-creation pass.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    
    

    /**
     * Collects everything a restore needs for one backed-up VM. It reads the selected backup row
     * and the repository of its backup operation, and for incremental backups the full backup and
     * every link up to the stored operation order. On any exception the map is returned with only
     * the keys filled so far.
     */
    public static Hashtable getallRestoreDetails(Long restoreId, String vmName,Long backupvmidentifier) {
    	LogWriter.virtual.info("restoreId->"+restoreId+"vmName->"+vmName+"backupVMIdentifier->"+backupvmidentifier);
        Hashtable allRestoreDetailsHash = new Hashtable();
        try{
            Long fullbackuprepositoryid = -1L;
            String previousrepositoryPaths = "";
            // Both JSON strings start as "[{" so addtojson can tell the first entry from later
            // ones. They are closed with "}]" at the end.
            String previousrepoDetailsjson = "[{";
            String repoDetailsjson = "[{";
	        Long fullbackupvmidentifier = null;
	        Long operationOrder = null;
	        Long backupId = -1L;
	        Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupvmidentifier, 0);
            DataObject dataObj = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
            Iterator iterator = dataObj.getRows("RMPVMBackedupDetails");
	        String secretKey = "-";
	        String isEncrypted = "false";
	        JSONObject paramsjson = new JSONObject();
	        Long vmDisksSize = 0L;
	         // Disk capacities from CHANGE_INFO add up across all matching rows. For example,
	         // [{"CAPACITY":10},{"CAPACITY":20}] gives vmDisksSize 30. An empty CHANGE_INFO adds
	         // nothing.
	         while (iterator.hasNext()) {
	         	  Row row = (Row)iterator.next();	
		          fullbackupvmidentifier = (Long)row.get("FULL_BACKUP_VM_IDENTIFIER");
                  operationOrder = (Long)row.get("OPERATION_ORDER");
                  backupId = (Long)row.get("BACKUP_IDENTIFIER");
	         	  // Encryption found here sets the secret key. For incremental backups it can be
	         	  // replaced below by the full backup row's values.
	         	  boolean isisEncrypted = (Boolean)row.get("IS_ENCRYPTED");
	         	  if(isisEncrypted){
	         		  LogWriter.virtual.info("NEED TO DECRYPT THE FILES BEFORE RESTORE..!");
	         		  secretKey = (String)row.get("SECRETKEY");
	         		  isEncrypted = "true";
	         	  }
	         	  if(!row.get("CHANGE_INFO").equals("")){
		         	  JSONArray diskArray = new JSONArray((String)row.get("CHANGE_INFO"));
		         	  for(int j=0; j<diskArray.length(); j++){
		         		  vmDisksSize += diskArray.getJSONObject(j).getLong("CAPACITY");
		         	  }
		         	  paramsjson.put("vmDisksSize", vmDisksSize);
	         	  }
	         }
	         LogWriter.virtual.info("fullbackupvmIdentifier->"+fullbackupvmidentifier+"backupIdentifier->"+backupId);
             // The repository of the selected backup's own operation. If several rows match, the
             // last one wins, and -1 stays if none match.
             Long currentrestorerepository = -1L;
             criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupId, 0);
             dataObj = CommonUtil.getPersistenceLite().get("RMPVirtualBackupOperation", criteria);
             iterator = dataObj.getRows("RMPVirtualBackupOperation");							
             while (iterator.hasNext()) {
             	Row row = (Row)iterator.next();	
             	currentrestorerepository = (Long)row.get("REPOSITORY_ID");						
             }	
             
             criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), currentrestorerepository, 0);
             dataObj = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
             iterator = dataObj.getRows("RMPStorageRepository");
 	         while (iterator.hasNext()) {
 	        	    Row row = (Row)iterator.next();
 					String currrepositorypath = (String)row.get("REPOSITORY_PATH");
 		        	String currrepositoryuserName = (String)row.get("REPOSITORY_USERNAME");
 		        	String currrepositorypassword = (String)row.get("REPOSITORY_PASSWORD");
 		        	Long currbackupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(backupId);
 					// Builds repository\backupId\backupIdentifier. For example, repository
 					// \\nas\bk with backup id 5 and identifier 77 gives \\nas\bk\5\77.
 					String currrepositoryvmPaths = currrepositorypath+"\\"+currbackupId+"\\"+backupId;
 					allRestoreDetailsHash.put("CURRENT_RESTORE_REPOSITORY_PATH", currrepositoryvmPaths);
 					allRestoreDetailsHash.put("CURRENT_RESTORE_REPOSITORY_PATH_USER", currrepositoryuserName);
 					allRestoreDetailsHash.put("CURRENT_RESTORE_REPOSITORY_PATH_PASSWORD", currrepositorypassword);
 				}
	         
	         // For a full backup, the full repository is the same operation's repository. Its VM
	         // folder becomes the only entry in both the previous-path list and the
	         // previous-repository JSON.
	         if (fullbackupvmidentifier == -1L) {	        	 	
	        	    criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupId, 0);
	                dataObj = CommonUtil.getPersistenceLite().get("RMPVirtualBackupOperation", criteria);
	                iterator = dataObj.getRows("RMPVirtualBackupOperation");							
	                while (iterator.hasNext()) {
		            	Row row = (Row)iterator.next();	
		            	fullbackuprepositoryid = (Long)row.get("REPOSITORY_ID");						
	                }	
	        	    criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), fullbackuprepositoryid, 0);
			        dataObj = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
			        iterator = dataObj.getRows("RMPStorageRepository");
			        while (iterator.hasNext()) {
			        	Row row = (Row)iterator.next();
			        	String fullbackuprepositorypath = (String)row.get("REPOSITORY_PATH");
			        	String fullbackuprepositoryuserName = (String)row.get("REPOSITORY_USERNAME");
			        	String fullbackuprepositorypassword = (String)row.get("REPOSITORY_PASSWORD");			        	
			        	if (fullbackuprepositoryuserName == null) {
			        		fullbackuprepositoryuserName = "-";
			        		fullbackuprepositorypassword = "-";
			        	}
		        		repoDetailsjson = addtojson(repoDetailsjson,fullbackuprepositorypath,fullbackuprepositoryuserName,fullbackuprepositorypassword);
			        	Long fullbackupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(backupId);
						String fullrepositoryvmpath = fullbackuprepositorypath+"\\"+fullbackupId+"\\"+backupId;
						allRestoreDetailsHash.put("FULL_REPOSITORY_PATH", fullrepositoryvmpath);
						// Each previous path points at the VM's "Virtual Hard Disks" folder and
						// ends with ";". For example \\nas\bk\5\77\vm1\Virtual Hard Disks;.
						previousrepositoryPaths = previousrepositoryPaths+fullrepositoryvmpath+"\\"+vmName+"\\Virtual Hard Disks;";	
						previousrepoDetailsjson = addtojson(previousrepoDetailsjson,fullrepositoryvmpath,fullbackuprepositoryuserName,fullbackuprepositorypassword);
						
					}
	         }else{
	        	// For an incremental backup, fullbackupvmidentifier leads to the chain's full
	        	// backup. Its identifier then locates the full repository.
	        	String incrementalvmpaths = "";
	        	Long fullBackupIdentifier = -1L;
	 	        criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), fullbackupvmidentifier, 0);
	            dataObj = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
	            iterator = dataObj.getRows("RMPVMBackedupDetails");							
	            while (iterator.hasNext()) {
	            	Row row = (Row)iterator.next();	
	            	fullBackupIdentifier = (Long)row.get("BACKUP_IDENTIFIER");
	            	// If the full backup was encrypted, its secret key replaces any key read from
	            	// the selected row.
	            	boolean isisEncrypted = (Boolean)row.get("IS_ENCRYPTED");
	         	  if(isisEncrypted){
	         		  LogWriter.virtual.info("NEED TO DECRYPT THE FILES BEFORE RESTORE..!");
	         		  secretKey = (String)row.get("SECRETKEY");
	         		  isEncrypted = "true";
	         	  }
	            }
	         	criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), fullBackupIdentifier, 0);
		        dataObj = CommonUtil.getPersistenceLite().get("RMPVirtualBackupOperation", criteria);
		        iterator = dataObj.getRows("RMPVirtualBackupOperation");							
		        while (iterator.hasNext()) {
			    	Row row = (Row)iterator.next();	
			    	fullbackuprepositoryid = (Long)row.get("REPOSITORY_ID");						
			    }	
		    criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), fullbackuprepositoryid, 0);
	        dataObj = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
	        iterator = dataObj.getRows("RMPStorageRepository");
	        while (iterator.hasNext()) {
	        	Row row = (Row)iterator.next();
	        	String fullbackuprepositorypath = (String)row.get("REPOSITORY_PATH");
	        	String fullbackuprepositoryuserName = (String)row.get("REPOSITORY_USERNAME");
	        	String fullbackuprepositorypassword = (String)row.get("REPOSITORY_PASSWORD");			        	
	        	if (fullbackuprepositoryuserName == null) {
	        		fullbackuprepositoryuserName = "-";
	        		fullbackuprepositorypassword = "-";
	        	}
        		repoDetailsjson = addtojson(repoDetailsjson,fullbackuprepositorypath,fullbackuprepositoryuserName,fullbackuprepositorypassword);
	        	Long fullbackupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(fullBackupIdentifier);
				String fullrepositoryvmpath = fullbackuprepositorypath+"\\"+fullbackupId+"\\"+fullBackupIdentifier;
				allRestoreDetailsHash.put("FULL_REPOSITORY_PATH", fullrepositoryvmpath);
				previousrepositoryPaths = previousrepositoryPaths+fullrepositoryvmpath+"\\"+vmName+"\\Virtual Hard Disks;";	
				previousrepoDetailsjson = addtojson(previousrepoDetailsjson,fullrepositoryvmpath,fullbackuprepositoryuserName,fullbackuprepositorypassword);
				 
			}
	         // The bound is inclusive, so an operation order of 2 queries orders 0, 1 and 2.
	         // Because iterator is reassigned to the inner queries, the outer while stops after
	         // its first row, so only one row per order is handled.
	         for(long i=0;i<=operationOrder;i++){
					 criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullbackupvmidentifier, 0);
					 criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), i, 0));
					 dataObj = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
					 iterator = dataObj.getRows("RMPVMBackedupDetails");							
					 while (iterator.hasNext()) {
					    Row row = (Row)iterator.next();
					    Long incrbackupIdentifier = (Long)row.get("BACKUP_IDENTIFIER");
					    criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), incrbackupIdentifier, 0);
		                dataObj = CommonUtil.getPersistenceLite().get("RMPVirtualBackupOperation", criteria);
		                iterator = dataObj.getRows("RMPVirtualBackupOperation");
		                Long incrementalrepositoryid = -1L;
		                while (iterator.hasNext()) {
					    	Row row1 = (Row)iterator.next();	
					    	incrementalrepositoryid = (Long)row1.get("REPOSITORY_ID");						
					    }	
					    criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), incrementalrepositoryid, 0);
				        dataObj = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
				        iterator = dataObj.getRows("RMPStorageRepository");
				        while (iterator.hasNext()) {
				        	Row row2 = (Row)iterator.next();
				        	String incremtalrepositorypath = (String)row2.get("REPOSITORY_PATH");
				        	String incremtalrepositoryuserName = (String)row2.get("REPOSITORY_USERNAME");
				        	String incremtalrepositorypassword = (String)row2.get("REPOSITORY_PASSWORD");
				        	// Every chain link adds its repository login to the repository JSON,
				        	// whether or not its path later joins the previous-path list.
				        	repoDetailsjson = addtojson(repoDetailsjson,incremtalrepositorypath,incremtalrepositoryuserName,incremtalrepositorypassword);
				        	Long incremtalbackupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(incrbackupIdentifier);
							String incremtalrepositoryvmpath = incremtalrepositorypath+"\\"+incremtalbackupId+"\\"+incrbackupIdentifier;
							// A link joins the previous-path list only if it is not the selected
							// backup's own path and is not marked corrupted.
							if(!incremtalrepositoryvmpath.equalsIgnoreCase((String)allRestoreDetailsHash.get("CURRENT_RESTORE_REPOSITORY_PATH"))){
							    boolean isCorrupted = (Boolean)row.get("IS_CORRUPTED");
								if(!isCorrupted){
									previousrepositoryPaths = previousrepositoryPaths+incremtalrepositoryvmpath+"\\"+vmName+"\\Virtual Hard Disks;";	
									previousrepoDetailsjson = addtojson(previousrepoDetailsjson,incremtalrepositoryvmpath,incremtalrepositoryuserName,incremtalrepositorypassword);
								}
							}
							// Unlike the previous-path list, the incremental path list includes
							// every link, the selected backup's path among them.
							incrementalvmpaths = incrementalvmpaths+incremtalrepositoryvmpath+";";
						}
			        }
			     }
			     allRestoreDetailsHash.put("INCREMENTAL_BACKUP_PATHS", incrementalvmpaths);
	         }    

        // If no entry was added, both JSON strings close as "[{}]", an array holding one empty
        // object.
        repoDetailsjson = repoDetailsjson+"}]";
        // Escaping doubles the backslashes in Windows paths, so when this text is later parsed as
        // JSON each one reads back as a single backslash.
        repoDetailsjson = scriptEscape(repoDetailsjson);
        allRestoreDetailsHash.put("REPO_DETAILS_JSON", repoDetailsjson);
        previousrepoDetailsjson = previousrepoDetailsjson+"}]";
        previousrepoDetailsjson = scriptEscape(previousrepoDetailsjson);
        allRestoreDetailsHash.put("IS_ENCRYPTED_STRING", isEncrypted);
        allRestoreDetailsHash.put("ENCRYPT_PASSWORD", secretKey);
        allRestoreDetailsHash.put("PARAMS_JSON", paramsjson.toString());
        allRestoreDetailsHash.put("PREVIOUS_REPOSITORY_PATHS", previousrepositoryPaths);
        allRestoreDetailsHash.put("PREVIOUS_REPOSITORY_PATHS_JSON", previousrepoDetailsjson);
	  	}catch(Exception e){
		  	LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
	  	}
	  	return allRestoreDetailsHash;
    }
    
    /**
     * Appends one repository object as text without JSON escaping, so values containing quotes
     * pass through unchanged. A null user name turns both user name and password into "-". For
     * example, "[{" plus (\\nas, u, p) gives [{"userName":"u","password":"p","repoPath":"\\nas",
     * and a second call adds },{… before the next object.
     */
    public static String addtojson(String repoDetailsjson, String incremtalrepositorypath, String incremtalrepositoryuserName, String incremtalrepositorypassword){
	    if (incremtalrepositoryuserName == null) {
	    	incremtalrepositoryuserName = "-";
	    	incremtalrepositorypassword = "-";
		}
	    if(repoDetailsjson.equalsIgnoreCase("[{"))
		repoDetailsjson = repoDetailsjson+"\"userName\":\""+incremtalrepositoryuserName+"\",\"password\":\""+incremtalrepositorypassword+"\",\"repoPath\":\""+incremtalrepositorypath+"\"";
		else
		repoDetailsjson = repoDetailsjson+"},{\"userName\":\""+incremtalrepositoryuserName+"\",\"password\":\""+incremtalrepositorypassword+"\",\"repoPath\":\""+incremtalrepositorypath+"\"";
	    return repoDetailsjson;
    }
    
    /**
     * Returns null for null input. Otherwise it doubles each backslash and puts a backslash before
     * each single quote. For example, C:\a'b becomes C:\\a\'b.
     */
    public static String scriptEscape(String str) {
        if (str == null) {
          return null;
        }
        String[] chars = { "\\", "'" };
        String ret = str;
        for (String s : chars)
        {
          if (ret.contains(s))
          {
            // Backslashes are handled before quotes, so the backslash added in front of a quote is
            // not doubled again.
            if (s.equalsIgnoreCase("\\")) {
              ret = ret.replaceAll("\\\\", "\\\\\\\\");
            }
            else
            {
              ret = ret.replaceAll(s, "\\\\" + s);
            }
          }
        }
        return ret;
    }
    
    public static void connecttonetworkpathsforincrementalcheckpointrestore(String destinationHostServerName,String realUsername, String password,String vhdNewLocationWithoutEscape,String defaultvhdlocationinsourcehv,String previousrepoDetailsjson, String connectordisconnect) {
        // Connects to or disconnects from the destination admin share and every previous repository path
        try {
            String destinationPathtmp = "-";
            // A user-chosen VHD location other than "-" takes priority. Otherwise the destination
            // host's default VHD location is used.
            if ((vhdNewLocationWithoutEscape != null) && (!vhdNewLocationWithoutEscape.equalsIgnoreCase("-"))) {
                destinationPathtmp = vhdNewLocationWithoutEscape;
            } else {
                destinationPathtmp = defaultvhdlocationinsourcehv;
            }            
            
            LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore vhdNewLocationwithoutescape -> " + vhdNewLocationWithoutEscape);
            LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore defaultVHDlocationindestinationHVserver -> " + defaultvhdlocationinsourcehv);
            
            LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore hvdestinationPath -> " + destinationPathtmp);
            LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore connectdisconnect -> " + connectordisconnect);

            // When the path has no drive part, the admin-share form comes back as "-", and
            // checkCredentials is then called with "-".
            String destinationPath = convertlocaltoadminsharePath(destinationPathtmp, destinationHostServerName);

            LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore hvdestinationPathadminsharePath -> " + destinationPath);
            RMPNativeManager.checkCredentials(destinationPath, realUsername, password, connectordisconnect);
            // The escaped backslashes decode to single ones here. If an entry lacks userName,
            // password or repoPath, the exception stops the remaining entries and is only logged.
            JSONArray previousrepoDetailsjsonarray = new JSONArray(previousrepoDetailsjson);
            for (int i=0; i<previousrepoDetailsjsonarray.length(); i++){
            	String lastbackuprepository_username = previousrepoDetailsjsonarray.getJSONObject(i).getString("userName");
    			String lastbackuprepository_password = previousrepoDetailsjsonarray.getJSONObject(i).getString("password");
    			String lastbackuprepository_path = previousrepoDetailsjsonarray.getJSONObject(i).getString("repoPath");				
            	LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore prevPathuser -> " + lastbackuprepository_username);
                LogWriter.virtual.info("connecttonetworkpathsforincrementalcheckpointrestore prevPath -> " + lastbackuprepository_path);
	            RMPNativeManager.checkCredentials(lastbackuprepository_path, lastbackuprepository_username, lastbackuprepository_password, connectordisconnect);
            }
        } catch (Exception e) {
          LogWriter.virtual.severe("connecttonetworkpathsforincrementalcheckpointrestore Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Turns a local drive path into the host's admin share. The text before the first backslash,
     * minus its last character, gets "$". For example, D:\Hyper-V\Disks on hv01 gives
     * \\hv01\D$\Hyper-V\Disks. A path with no backslash makes substring throw, and "-" is
     * returned.
     */
    public static String convertlocaltoadminsharePath(String destinationPath, String destinationHostServerName) {
        LogWriter.virtual.info("convertlocaltoadminsharePath started. destinationPath -> " + destinationPath);
        LogWriter.virtual.info("convertlocaltoadminsharePath started. serverName -> " + destinationHostServerName);
        String adminsharePath = "-";
        try {
            adminsharePath = "\\\\" + destinationHostServerName + "\\";
            int n = destinationPath.indexOf("\\");
            
            adminsharePath += destinationPath.substring(0, n - 1) + "$\\" + destinationPath.substring(n+1);
            
            LogWriter.virtual.info("convertlocaltoadminsharePath  adminsharePath -> " + adminsharePath);
            
        } catch (Exception ex) {
            LogWriter.virtual.info("convertlocaltoadminsharePath Ex : " + LogWriter.getStackTrace(ex));
            return "-";
        }
        LogWriter.virtual.info("convertlocaltoadminsharePath Returning adminsharePath -> " + adminsharePath);
        return adminsharePath;
    }
    
    /**
     * Returns the VM ids of this backup, limited to vmIds, whose HEALTH_CHECK_BACKUP_TYPE is 1 or
     * 2. On any exception the list returned is empty.
     */
    private static ArrayList<Long> getcorruptedVmList(Long backupId, ArrayList vmIds){
    	ArrayList<Long> corruptedVmsList = new ArrayList<Long>();
        try{
	        Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0);
	        criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmIds.toArray(), 8));
	        Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "HEALTH_CHECK_BACKUP_TYPE"), 1, 0);
	        criteria2 = criteria2.or(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "HEALTH_CHECK_BACKUP_TYPE"), 2, 0));
	        DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupObjects", criteria1.and(criteria2));
	        if (!dataObject.isEmpty()) {
		        Iterator itr = dataObject.getRows("RMPVirtualBackupObjects");
		        while (itr.hasNext()) {
		            Row rMPBackupVMObjectGroups = (Row) itr.next();
		            corruptedVmsList.add(Long.valueOf(Long.parseLong(rMPBackupVMObjectGroups.get("VM_ID").toString())));
		        }
	        }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return corruptedVmsList;
    }
    
    /**
     * Migrates each VM in vmIdentifiers with one native move call and returns false if any VM
     * fails or an exception is caught. A failure does not stop the loop, so later VMs are still
     * attempted.
     */
    public static boolean performMoveVM(Hashtable hostDetails, ArrayList vmIdentifiers, Long restoreId, String operationType, Long hostId, boolean isPowerOn, Long stepId, Date stepStartingTime) {
        boolean status = true;
        // These reads sit outside the try, so a missing SERVER_NAME, DOMAIN_NAME, USERNAME or
        // PASSWORD throws to the caller instead of returning false. The keys differ from the
        // USER_NAME key that the restore reads.
        String hostName = hostDetails.get("SERVER_NAME").toString();
        String domainName = hostDetails.get("DOMAIN_NAME").toString();
        String userName = hostDetails.get("USERNAME").toString();
        String password = hostDetails.get("PASSWORD").toString();
        // Always joins the two parts, so domain CORP and user admin give CORP\admin even if the
        // domain is empty.
        userName = domainName + "\\" + userName;
        String destinationHostName = VirtualMachineUtil.getHostNamefromHostId(hostId);
   	 String vhdpath = "-";//user provides vhd path during restore
     String vhdNewLocationWithoutEscape = "-";//user provides vhd path during restore              
        
        LogWriter.virtual.info("performMoveVM started. host -> " + hostName + "\n"
          + "userName -> " + userName + "\n"
          + "vmList -> " + vmIdentifiers + "\n"
          + "restoreId -> " + restoreId + "\n"
          + "restoreType -> " + operationType + "\n"
          + "destinationHostId -> " + hostId + "\n"
          + "powerOn -> " + isPowerOn);
        try
        {
          Long time = 0L;
          // stepStartingTime is also the base of every later step duration in this method, so
          // those durations include the wait and all VMs handled before.
          time = Long.valueOf(new Date().getTime() - stepStartingTime.getTime());
          VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Hyper-V Live Migration for Host " + hostName + ": Wait Completed. Proceeding to Live Migrate.", time.longValue() / 1000L, 1, "Hyper-V Live Migration for Host " + hostName + ": Wait Completed. Proceeding to Live Migrate.", 0L, stepId.longValue(), false);

          String vmdisplayname = "";
          Long vmAgentId = 0L;

          Hashtable vmDetails = null;
          stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Initiating Migration....", 0L, -1, "Attempting to start Migration ", 0L, 0L, false);

          VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration started from Host " + hostName, 0L, 1, "Migration started from Host " + hostName, 0L, stepId.longValue(), false);


          // The VHD location is kept unescaped here because it goes straight to performhvmovevm. A
          // missing VHD_PATH_LOCATION throws into the catch and sets status to false.
          Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
          DataObject dObj = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
          Iterator iterator11 = dObj.getRows("RMPVMRestore");

          while (iterator11.hasNext()) {
            Row row11 = (Row)iterator11.next();

            String optionsString = (String)row11.get("OPTIONS");
            if (optionsString != null) {

              JSONObject options_json = new JSONObject(optionsString);
              vhdpath = options_json.get("VHD_PATH_LOCATION").toString();//user provides vhd path during restore
              vhdNewLocationWithoutEscape = vhdpath;
            }
            LogWriter.virtual.info("HYPER-V obtained user specified vhd path...." + vhdNewLocationWithoutEscape);
          }

          for (int i = 0; i < vmIdentifiers.size(); i++)
          {
            vmDetails = null;
            vmDetails = (Hashtable)vmIdentifiers.get(i);
            vmdisplayname = vmDetails.get("VM_NAME").toString();
            vmAgentId = Long.parseLong(vmDetails.get("VM_ID").toString());
            // NEW_VM_NAME and HV_VM_ID are read through toString, so a VM map without them throws
            // into the catch and stops the remaining VMs.
            String newVMName = vmDetails.get("NEW_VM_NAME").toString();

            stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration for VM " + vmdisplayname + " started", 0L, -1, "Migration for VM " + vmdisplayname + " started", vmAgentId.longValue(), 0L, false);

            // The move call gets the flag in upper case, "TRUE" or "FALSE", unlike the lower-case
            // flag used by the restore.
            String isPowerOnString = "FALSE";
            if (isPowerOn) {
              isPowerOnString = "TRUE";
            }

            String vmName = vmDetails.get("HV_VM_ID").toString();

            LogWriter.virtual.info("calling RMPManagedNative.performhvmovevm(domainName->" + domainName + "\n" + "serverName->" + hostName + "\n" + "userName->" + userName + "\n" + "hvVMId->" + vmName + "\n" + "newVMName->" + newVMName + "\n" + "destinationHost->" + destinationHostName + "\n" + "vhdNewLocationwithoutescape->" + vhdNewLocationWithoutEscape + "\n" + "isPowerOn->" + isPowerOnString);

            int result = RMPManagedNative.performhvmovevm(hostName, userName, password, vmName, newVMName, destinationHostName, vhdNewLocationWithoutEscape, isPowerOnString);

            LogWriter.virtual.info("Move VM  result...." + result);
            String errorMessage = "-";
            // Codes 861, 862 and 864 are handled exactly like the final else. Any result other
            // than 0 or 828 writes a failed step with the restore error message and sets status to
            // false.
            if (result == 861)
            {
              errorMessage = VirtualMachineUtil.getRestoreErrorMessage(result);
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration of VM " + vmdisplayname + " failed. " + errorMessage, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 0, "Migration for VM " + vmdisplayname + " failed. " + errorMessage, vmAgentId.longValue(), stepId.longValue(), false);
              status = false;
            } else if (result == 862)
            {
              errorMessage = VirtualMachineUtil.getRestoreErrorMessage(result);
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration of VM " + vmdisplayname + " failed. " + errorMessage, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 0, "Migration for VM " + vmdisplayname + " failed. " + errorMessage, vmAgentId.longValue(), stepId.longValue(), false);
              status = false;
            } else if (result == 864)
            {
              errorMessage = VirtualMachineUtil.getRestoreErrorMessage(result);
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration of VM " + vmdisplayname + " failed. " + errorMessage, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 0, "Migration for VM " + vmdisplayname + " failed. " + errorMessage, vmAgentId.longValue(), stepId.longValue(), false);
              status = false;
            }
            else if ((result == 0) || (result == 828))
            {
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration of VM " + vmdisplayname + " completed successfully", (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 1, "Migration for VM " + vmdisplayname + " completed successfully", vmAgentId.longValue(), stepId.longValue(), false);
              
              if (isPowerOn){
                // Start steps carry Long.MAX_VALUE in the VM-id argument, as in the restore.
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Starting VM " + vmdisplayname, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, -1, "Starting VM " + vmdisplayname, 9223372036854775807L, 0L, false);
                if (result == 828) {
                  errorMessage = VirtualMachineUtil.getRestoreErrorMessage(result);
                  VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Failed to start VM: " + vmdisplayname, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 0, "VM has failed to start", 9223372036854775807L, stepId.longValue(), false);
                }
                else
                {
                  VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Successfully started VM: " + vmdisplayname, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 1, "VM has started successfully", 9223372036854775807L, stepId.longValue(), false);
                }

              }

            }
            else
            {
              errorMessage = VirtualMachineUtil.getRestoreErrorMessage(result);
              VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Migration of VM " + vmdisplayname + " failed. " + errorMessage, (new Date().getTime() - stepStartingTime.getTime()) / 1000L, 0, "Migration for VM " + vmdisplayname + "failed. " + errorMessage, vmAgentId.longValue(), stepId.longValue(), false);
              status = false;
            }
          }
        }
        catch (Exception e) {
          // Any exception inside the loop skips all remaining VMs, and the method returns false.
          status = false;
          LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return status;
    }
}
