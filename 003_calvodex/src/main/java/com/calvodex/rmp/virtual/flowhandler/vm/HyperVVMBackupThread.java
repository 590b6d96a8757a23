/*
 * Runs one Hyper-V VM's backup, or a health check of its backup files, as a Runnable. It reports
 * progress as steps through VirtualBackupServerUtil.updateSteps, opening one step and closing it
 * with the same stepId. The "Health check" operation only calls HyperVHealthCheck when the
 * previous backup's hashes were generated. Every other operation copies the VM's files. Hosts
 * whose osVersion starts with "10" use the checkpoint native backup, then compression and optional
 * hashing into a per-VM repository folder, while other hosts use the VSS snapshot copy. A nonzero
 * return code or RPC code fails the step and throws; success goes on to record size, disks,
 * operation order and VHD paths.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.HVManagedNative;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.HVBackupServer;
import com.calvodex.rmp.virtual.backup.HyperVHealthCheck;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HyperVVMBackupThread implements Runnable{
    
    String operation;
    String domain;
    String user;
    String password;
    String hostServer;
    String hypervVMId;
    String newbackupType;
    JSONObject repositoryDetailsJson;
    Long backupIdentifier;
    Long backupId;
    /**
     * Set to true only in run's outer catch, so it is true only after an exception; a successful
     * run leaves it false.
     */
    boolean isCompleted;
    String vmDisplayName;
    VirtualMachine virtualMachine;
    boolean isForcedfullbackup;
    /**
     * Semicolon-separated VHD paths of the VM, or "-" when there are none; it is split and matched
     * against disk file names after the copy.
     */
    String vhdPathlatestString;
    /**
     * Compared with "nobackup" after a successful copy to detect the VM's first full backup.
     */
    String lastbackupvhdPathString;
    boolean isEncrypted = false;
    String encryptPassword;
    String osVersion;
    String serverName;
    boolean isHealthcheckConfigred;
    
    /**
     * Constructor used for copy operations. The VM is looked up by vmID once, here, and run uses
     * that object for every getVmId call; isEncryptedj is stored as isEncrypted.
     */
    public HyperVVMBackupThread(String operation, String domain, String user, String password, String hostServer, String hypervVMId , String newbackupType, JSONObject repositoryDetailsJson, Long backupIdentifier, Long backupId, String vmDisplayName, Long vmID, boolean isForcedfullbackup, String vhdPathlatestString, String lastbackupvhdPathString, boolean isEncryptedj, String encryptPassword,String osVersion,String serverName,boolean isHealthcheckConfigred) {
        this.operation = operation;
        this.domain = domain;
        this.user = user;
        this.password = password;
        this.hostServer = hostServer;
        this.hypervVMId = hypervVMId;
        this.newbackupType = newbackupType;
        this.repositoryDetailsJson = repositoryDetailsJson;
        this.backupIdentifier = backupIdentifier;
        this.backupId = backupId;
        this.vmDisplayName = vmDisplayName;
        this.virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(vmID);
        this.isForcedfullbackup = isForcedfullbackup;
        this.vhdPathlatestString = vhdPathlatestString;
        this.lastbackupvhdPathString = lastbackupvhdPathString;
        this.isEncrypted =isEncryptedj;
        this.encryptPassword = encryptPassword;
        this.osVersion = osVersion;
        this.serverName= serverName;
        this.isHealthcheckConfigred = isHealthcheckConfigred;
        
        LogWriter.virtual.severe("HyperVVMBackupThread Object Created");
    }
    
    /**
     * Sets only the fields the "Health check" branch of run reads; repositoryDetailsJson,
     * newbackupType and the path strings stay null and isEncrypted stays false.
     */
    public HyperVVMBackupThread(String operation, String domain, String user, String password, String hostServer, String hypervVMId , Long backupIdentifier, Long backupId, String vmDisplayName, Long vmID,String osVersion) {
        this.operation = operation;
        this.domain = domain;
        this.user = user;
        this.password = password;
        this.hostServer = hostServer;
        this.hypervVMId = hypervVMId;
        this.backupIdentifier = backupIdentifier;
        this.backupId = backupId;
        this.vmDisplayName = vmDisplayName;
        this.virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(vmID);
        this.osVersion=osVersion;
        LogWriter.virtual.severe("HyperVVMBackupThread Object Created");
    }

    @Override
    public void run() {
        try {			
            LogWriter.virtual.severe("Started RunningHyperVVMBackupThread ");
            Long stepId = 0L;    		    
            
            if(operation.equalsIgnoreCase("Health check")){

        			// updateSteps returns the step id that later calls close. This call passes
        			// status -1 to open the step; other calls pass 0 on failure, 1 on completion
        			// and 2 when no check is possible.
        			stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Starting health check for backup files of " + vmDisplayName + " VM.", 0L, -1, "Starting health check for backup files of " + vmDisplayName + " VM.", virtualMachine.getVmId(), 0l, false);
        			boolean prevBkupHashgenerateStatus =HVBackupServer.getPrevBackupHashGenerationStatus(backupId, backupIdentifier, virtualMachine.getVmId());
        			if(prevBkupHashgenerateStatus){
        			    // stepId is handed over so the health check closes the step that was
        			    // opened above.
        			    HyperVHealthCheck.performHyperVHealthCheck(domain, user, password, hostServer,osVersion, hypervVMId, virtualMachine.getVmId(), vmDisplayName, backupId, backupIdentifier, stepId);
        			}
        			else{
        			    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Health check could not be run for " + vmDisplayName + " VM.", 1l, 2, "There is no valid backup. A health check will be performed after the next full backup.", virtualMachine.getVmId(), stepId, false);
        			}
        			
        		
        	} else {
                
	            // Opens the copy step; its id is reused when the step is marked failed or
	            // completed.
	            stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier, "Copying Files for VM: "+vmDisplayName , 0L, -1, "Copying Files for VM: "+vmDisplayName , virtualMachine.getVmId(), 0l, false);
	            
	            
	            // Start time of the copy; the step duration is measured from here.
	            Date tempDate = new Date();
	            Long stepTime =0l;
	            String backupIdstring = String.valueOf(backupId);
	            String backupIdentifierstring = String.valueOf(backupIdentifier);
	            String isEncryptedString = "false";
	            JSONArray updatedDiskDetails = new JSONArray();
	            String repositoryPath = (String) repositoryDetailsJson.get("repoPath");
	            String repositoryUser = (String) repositoryDetailsJson.get("userName");
	            String repositoryPassword = (String) repositoryDetailsJson.get("password");
	            String repoDetailsJsonString = repositoryDetailsJson.toString();
	            // Only the VSS path receives this form. Each double quote becomes "###" and the
	            // whole is wrapped in brackets, so {"repoPath":"R"} becomes
	            // [{###repoPath###:###R###}].
	            repoDetailsJsonString = repoDetailsJsonString.replaceAll("\"", "###");
	            repoDetailsJsonString = "["+repoDetailsJsonString+"]";
	            
	            // When encryption is off, the field itself is overwritten with "-", and that value
	            // reaches the native calls and populateBackedupDetails.
	            if(isEncrypted){
	                LogWriter.virtual.severe("NEED TO ENCRYPT THE BACKUP FILES..!");
	                isEncryptedString = "true";
	            } else {
	                encryptPassword = "-";
	            }
	                                    
	            
	            String vmId = String.valueOf(virtualMachine.getVmId());
	            
	            Properties copyStatus;
	            Integer backupReturnValue = 0;
	            // -999 means no RPC exception was reported; only the VSS branch can change it.
	            Integer rpcExceptionCode = -999;
	            boolean generateHash = false;
	            
	            // Hashes are generated only when health checks are configured and either the
	            // previous backup's hashes exist or this is a FullBackup. Configured, with no
	            // previous hashes and an IncrBackup, gives false.
	            if(isHealthcheckConfigred && 
	                    (HVBackupServer.getPrevBackupHashGenerationStatus(backupId, backupIdentifier, virtualMachine.getVmId()) || newbackupType.equalsIgnoreCase("FullBackup"))) {
	                generateHash = true;
	            }
	           
	            // An osVersion such as "10.0" takes the checkpoint branch; any other prefix takes
	            // the VSS snapshot branch below.
	            if(osVersion.startsWith("10"))
                { 		
				
				        String fulluserName= "-";
				
		            	if(domain!=null && !domain.equalsIgnoreCase("-"))
		            	    fulluserName=domain+"\\"+user;
		            	// Repository layout repo/backupId/backupIdentifier/hypervVMId; repo "R",
		            	// backupId 5, identifier 12 and VM "abc" give R\5\12\abc on Windows.
		            	String fullrepositoryPath = repositoryPath+File.separator+backupIdstring+File.separator+backupIdentifierstring+File.separator+hypervVMId;
		            	LogWriter.virtual.info("HyperVVMBAckupThread.java Calling performhvcheckpointbackup. fullrepositoryPath -> "+fullrepositoryPath);
		            	
		            	// When mkdirs returns false, the code is 450 and the native backup,
		            	// compression and hashing are all skipped.
		            	boolean isrepoCreated = new File(fullrepositoryPath).mkdirs();
		            	if(!isrepoCreated){
		            	     LogWriter.virtual.info("HyperVVMBAckupThread.java Repository folder creation Failed. Returning..!");
		            	     backupReturnValue = 450;
		            	} else {		            	
		            	    Long previousbackupIdentifier =VirtualMachineUtil.getlastsuccessfulbackupIdentifier(backupId);	            	    
		                    // With no previous successful identifier (null or -1), the field
		                    // newbackupType becomes FullBackup. Every later step then uses that
		                    // value: failure handling, operation order and the full-backup
		                    // identifier.
		                    if(previousbackupIdentifier == null || previousbackupIdentifier ==-1){
		                        LogWriter.virtual.info("HyperVVMBAckupThread.java Previous backup has failed. Hence changing this backup to full backup..!");
		                        newbackupType = "FullBackup";
		                    }
		                    // For health-check backups that are incremental, the base identifier
		                    // is replaced by the one HVBackupServer reports as uncorrupted.
		                    if(operation.equalsIgnoreCase("HealthCheckBackup")&& newbackupType.equalsIgnoreCase("IncrBackup")) {
		                            previousbackupIdentifier =HVBackupServer.getUncorruptedbackupIdentifier(backupId, virtualMachine.getVmId());		                            
		                        }
		                    // The native call's return code decides success. A null
		                    // previousbackupIdentifier is sent as the string "null" by
		                    // String.valueOf.
		                    backupReturnValue =RMPManagedNative.performhvcheckpointbackup(serverName,fulluserName,password, hypervVMId, newbackupType, fullrepositoryPath, String.valueOf(backupId), String.valueOf(backupIdentifier),String.valueOf(previousbackupIdentifier), isEncryptedString, encryptPassword,repositoryUser, repositoryPassword);
		                    LogWriter.virtual.info("HyperVVMBAckupThread.java FINISHED Calling performhvcheckpointbackup returnValue -> " +backupReturnValue);
		                    	                                    
		                    // Read from the repository whatever the return code was; this list is
		                    // the disk details recorded for checkpoint hosts.
		                    updatedDiskDetails = HVBackupServer.get2016FilesAndSize(fullrepositoryPath,repositoryUser,repositoryPassword);
		                    LogWriter.virtual.info("the size obtained for the (a)vhdx files ->" + updatedDiskDetails.toString());
		                    
		                    LogWriter.virtual.info("HyperVVMBAckupThread.java Calling zlibHandler");
		                    // The compression status is only logged and does not affect
		                    // backupReturnValue; the hash result below is treated the same way.
		                    int compressionStatus = HVNativeHandler.zlibHandler(hypervVMId, fullrepositoryPath, isEncryptedString, encryptPassword, newbackupType, "","compress","");
		                    LogWriter.virtual.info("HyperVVMBAckupThread.java compressionStatus -> "+compressionStatus);
		                    
		                    if(generateHash) {
		                        LogWriter.virtual.info("HyperVVMBAckupThread.java generatehashResult calling... ");
		                        int generatehashResult = HVManagedNative.generateHashforBackupFiles(fullrepositoryPath, String.valueOf(backupIdentifier), newbackupType, isEncryptedString);
		                        LogWriter.virtual.info("HyperVVMBAckupThread.java generatehashResult result-> "+generatehashResult);
		                    }
		            	    }
                } else {
		            // The returned Properties carry BackupReturnValue and RPCExceptionCode. A
		            // missing key leaves the default of 0 or -999.
		            copyStatus = HVNativeHandler.jNIcopyVMfilesfromVSSSnapshot(domain, user, password, hostServer, hypervVMId, newbackupType, repositoryPath, String.valueOf(backupIdentifier), String.valueOf(backupId), repoDetailsJsonString, isEncryptedString, encryptPassword, vmId,String.valueOf(generateHash));
		            LogWriter.virtual.info("HYperVVMBackup thread backupReturn -> "+ hypervVMId+","+backupIdentifier+","+vmId);
		            
		            if(copyStatus.get("BackupReturnValue") != null ){
		                backupReturnValue = Integer.parseInt(copyStatus.get("BackupReturnValue").toString());
		            }
		            
		            if(copyStatus.get("RPCExceptionCode") != null ){
		                rpcExceptionCode = Integer.parseInt(copyStatus.get("RPCExceptionCode").toString());
		            }
	            }
	            
	            LogWriter.virtual.info("HYperVVMBackup thread backupReturnValue -> " + backupReturnValue + "RPCExceptionCode -> "+ rpcExceptionCode );
	            
	            // Runs before the outcome check, so the health-check backup type is reset to -1 on
	            // both success and failure.
	            if(operation.equalsIgnoreCase("HealthCheckBackup")) {
	                HVBackupServer.updateHcBackupTypeofVM(String.valueOf(backupId), String.valueOf(virtualMachine.getVmId()), -1);
	            }
	            // Either code alone fails the backup. For example, return value 0 with RPC code 5
	            // still fails, and the message then comes from getRPCErrorMessage.
	            if(rpcExceptionCode != -999 || backupReturnValue !=0 ) { 
	                /* BackupReturn values 
	                 * 0 - Successfull
	                 * 450 - REPOSITORY CREATION FAILED */
	                
	                //failure condition
	        			BackupCollectionManager.addorRemoveDiskDetails("","", virtualMachine.getVmId(), false);
	                
	                // A failed incremental updates the operation order with null; the log states
	                // the next backup is then full.
	                if(newbackupType.equalsIgnoreCase("IncrBackup")) {
	                    LogWriter.virtual.info("Incremental backup failed. Calling updateOperationOrderforVm so that next backup is full backup..!");
	                    HVBackupServer.updateOperationOrderforVm(backupId ,virtualMachine.getVmId(), newbackupType, null);
	                }
	                
	                String uiErrorMessage = "Failed";
	                if(rpcExceptionCode != -999) {
	        		
	             			uiErrorMessage = VirtualMachineUtil.getRPCErrorMessage(rpcExceptionCode);
	                } else {
	                    	uiErrorMessage = VirtualMachineUtil.getBackupErrorMessage(backupReturnValue);
	                }
	                
	                // Duration in milliseconds, sent as seconds. The throw below goes to the outer
	                // catch, skipping size, disk records and operation-order updates.
	                stepTime = (new Date()).getTime() - tempDate.getTime();
	                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Backup Failed for VM: "+vmDisplayName +  ". " + uiErrorMessage, stepTime / 1000, 0, "Backup Failed for VM: "+vmDisplayName +  ". " +uiErrorMessage , virtualMachine.getVmId(), stepId, false);
	    
	                throw new Exception("Backup Failed for VM: "+vmDisplayName +  ". " +uiErrorMessage);
	            } else {
	                stepTime = (new Date()).getTime() - tempDate.getTime();
	                // Seconds, at least 1: 400 ms gives 0 and then 1, and 2500 ms gives 2.
	                stepTime = (stepTime / 1000) > 0 ? stepTime / 1000 : 1;
	                VirtualBackupServerUtil.updateSteps(backupIdentifier, "Backup Completed for VM: "+vmDisplayName , stepTime , 1, "Backup Completed for VM: "+vmDisplayName , virtualMachine.getVmId(), stepId, false);
	            }
	            
	            // The size stays 0 if connecting or measuring fails; such errors are logged and do
	            // not stop the run.
	            long size = 0;
	            try{
	                // Same folder as the checkpoint path, joined with backslashes.
	                String vmbackupPath = repositoryPath+"\\"+backupIdstring+"\\"+backupIdentifierstring+"\\"+hypervVMId;
	                LogWriter.virtual.info("vmbackupPath -> "+vmbackupPath);
	                // Connects to the repository with its credentials before measuring; the
	                // finally disconnects even if directorySize throws.
	                RMPNativeManager.checkCredentials(vmbackupPath, repositoryUser, repositoryPassword, "connect");
	                try {
	                    size = VMRepositoryServer.directorySize((new File(vmbackupPath)).toPath());
	                    LogWriter.virtual.info("size -> "+size);
	                } finally {
	                    RMPNativeManager.checkCredentials(vmbackupPath, repositoryUser, repositoryPassword, "disconnect");
	                }
	            } catch(Exception ex){
	                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
	            }
	            LogWriter.virtual.info("vhdPathlatestString -> "+ vhdPathlatestString);
	            
	            long backupVMIdentifier;
	
	            try {               
	            		// VSS hosts take their disk list from BackupCollectionManager.diskDetails,
	            		// keyed by the vmId string. Checkpoint hosts keep the list read from the
	            		// repository.
	            		if(!osVersion.startsWith("10"))
	            		{
		            	     updatedDiskDetails = BackupCollectionManager.diskDetails.getJSONArray(vmId);
		            	     
	            		}
	            	
		                // Marks each disk whose DISK_FILENAME ends one of the latest paths as
		                // isConnected. "C:\vm\a.vhdx;C:\vm\b.vhdx" matches a disk named "a.vhdx";
		                // unmatched disks get no flag. Each entry is copied and put back at the
		                // same index.
		                if(vhdPathlatestString!=null && !vhdPathlatestString.equals("-")) {
		                    String[] latestVHDPaths = vhdPathlatestString.split(";");
		                    for(int vhdPathIterator =0;vhdPathIterator< updatedDiskDetails.length(); vhdPathIterator++){
		                        JSONObject vhdPathFromDiskDetails = new JSONObject( updatedDiskDetails.get(vhdPathIterator).toString());
		                        for(int latestVhdPathIterator =0;latestVhdPathIterator<latestVHDPaths.length;latestVhdPathIterator++) {
		                            if(latestVHDPaths[latestVhdPathIterator].endsWith("\\"+vhdPathFromDiskDetails.get("DISK_FILENAME"))) {
		                                    vhdPathFromDiskDetails.put("isConnected",true);
		                            }
		                        }
		                        updatedDiskDetails.put(vhdPathIterator,vhdPathFromDiskDetails);
		                    }
		                }
		               // The returned identifier is stored as the full-backup identifier when this
		               // is a FullBackup.
		               backupVMIdentifier = VirtualBackupServerUtil.populateBackedupDetails(operation, virtualMachine.getVmId(),backupIdentifier, backupId, updatedDiskDetails,size,newbackupType,false,isEncrypted,encryptPassword,generateHash);
		        } catch (Exception ex) {
		                // Any error while reading or marking disks still records the backup, with
		                // an empty disk list.
		                backupVMIdentifier = VirtualBackupServerUtil.populateBackedupDetails(operation, virtualMachine.getVmId(),backupIdentifier, backupId, new JSONArray() ,size,newbackupType,false,isEncrypted,encryptPassword,generateHash);
		               
		        }
	
	            // Clears the VM's disk-details entry on success; the failure path clears it before
	            // throwing.
	            BackupCollectionManager.addorRemoveDiskDetails("","", virtualMachine.getVmId(), false);
	
	            //Set operation order and populate last backup vhd path
	            if(isForcedfullbackup){
	                LogWriter.virtual.info("Forced full backup. Updating operation order for VM -> "+hypervVMId);
	                VirtualRestoreServerUtil.setOperationOrder(virtualMachine.getVmId());                
	                HVBackupServer.updateOperationOrderforVm(backupId, virtualMachine.getVmId(), newbackupType,0L);
	                if(vhdPathlatestString!=null && !vhdPathlatestString.equals("-")){
	                    VirtualMachineUtil.updateVHDPathforVM(hypervVMId,vhdPathlatestString);
	                    VirtualMachineUtil.updatelastbackupVHDPathforVM(hypervVMId,vhdPathlatestString);
	                }
	            }else{
	                LogWriter.virtual.info("Calling updateOperationOrder -> "+newbackupType);
	                VirtualBackupServerUtil.updateOperationOrder(backupId, virtualMachine.getVmId(), newbackupType);
	            }     
	            
	            // "nobackup" marks the VM's first full backup; both VHD paths are set from
	            // vhdPathlatestString as given.
	            if(lastbackupvhdPathString.equalsIgnoreCase("nobackup")){
	                LogWriter.virtual.info("First full backup. Updating last full backup VHD path..!");
	                //It will execute in first full backup of the VM
	                VirtualMachineUtil.updateVHDPathforVM(hypervVMId,vhdPathlatestString);
	                VirtualMachineUtil.updatelastbackupVHDPathforVM(hypervVMId,vhdPathlatestString);
	            }  
	            
	            if(newbackupType.equalsIgnoreCase("FullBackup")){
	                LogWriter.virtual.info("Calling updateFullBackupVMIdentifier.. ");
	                HVBackupServer.updateFullBackupVMIdentifier(backupId, virtualMachine.getVmId(), backupVMIdentifier);
	            }
        }
    	               
            
        } catch (Exception e) {
            // Reached by the failure throw and by any other exception. Nothing is rethrown, so the
            // executor sees a normal completion.
            isCompleted =true;
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            
        } finally {
            
            // Logged on every exit, whether the run succeeded or threw.
            LogWriter.virtual.severe("HyperVVMBackupThread Unlocked");
        }
    }
}
