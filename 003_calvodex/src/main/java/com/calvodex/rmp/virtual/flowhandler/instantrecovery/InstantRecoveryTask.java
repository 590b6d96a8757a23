/*
 * Runs one instant recovery session of a backed-up virtual machine from start to finish.
 * startInstantRecovery connects the backup repository and an NFS proxy and starts the file mounter
 * driver on that proxy. It then mounts the proxy as an NFS datastore on the target ESXi host,
 * fills it with VM files and sparse disks, and registers, snapshots and powers on the VM.
 * migrateVirtualMachine later moves the running VM off that datastore by vMotion, live migration
 * or a migration thread. stopInstantRecovery unregisters the VM, ends the proxy's client
 * processes, stops the driver and deletes the proxy folder. The constructor resolves the target
 * host and server once; the three methods share these fields and the vmop connection, and most
 * steps write a RUNNING history row that is later updated through its returned step id.
 */
package com.calvodex.rmp.virtual.flowhandler.instantrecovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.driver.RMPDriverManager;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.RMPMountManagerRemote;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachine;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineSummary;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is bound to one restore identifier and one source VM id. vmop is overwritten by the
 * connect step of each public method and closed in that method's finally block, so the fields
 * describe whichever call ran last.
 */
public class InstantRecoveryTask {
	
	// status codes of the restore / migration history steps
	private static final int RUNNING = -1;
	private static final int FAILURE = 0;
	private static final int SUCCESS = 1;
	/**
	 * NOTICE marks a step that failed without aborting the flow, such as a failed power-on, so the
	 * session can still end as Mounted or as migrated.
	 */
	private static final int NOTICE = 2;
	// RESTORE_TYPE_INT of an instant recovery
	private static final int IR = 6;
	/**
	 * Passed unchanged as the weight argument of every migration history step and of the live
	 * migration call; it is not used by restore history steps.
	 */
	private static final int INSTANT_RECOVERY_STEP_WEIGHTAGE = 10;
	
	/**
	 * Key used for the rmpinstantrecoveryvmlist and RMPVMRestore rows and for every restore
	 * history step written by this task.
	 */
	final private Long restoreIdentifier;
	/**
	 * Never left as 0 after construction: a 0 passed in is replaced by the vspherehostid of the
	 * VM's parent host.
	 */
	private Long destinationHostId;
	final private Long vmid;
	/**
	 * Server row of the destination host; its servername is used in history text, and its serverid
	 * is used for inventory refreshes and for the vMotion eligibility check.
	 */
	private JSONObject destinationServerDetails;
	/**
	 * Host row passed to connectToServer, mountNFS and registerVM; its hostid supplies the host
	 * UUID for registration and relocation.
	 */
	private JSONObject destinationHostDetails = null;
	/**
	 * Caller options read by name: NFS_IDENTIFIER, NEW_VM_NAME, DATASTORE, RESOURCE_POOL_OBJECT,
	 * MIGRATION_TYPE and POWERSTATUS. migrateVirtualMachine also writes NFS_IDENTIFIER and
	 * NFS_PATH into it.
	 */
	private JSONObject options;
	/**
	 * Details of the source VM as loaded in the constructor. startInstantRecovery adds
	 * NEW_INSTANCE_UUID and NEW_BIOS_UUID to it, and migrateVirtualMachine adds NEW_VM_NAME and
	 * merges in the backup details.
	 */
	private Hashtable vmDetails;
	/**
	 * Details of the backed-up VM, reloaded from the backup VM identifier by both
	 * startInstantRecovery and migrateVirtualMachine; REPOSITORY_ID selects the backup repository.
	 */
	private Hashtable backedupDetails;
	private VMOperations vmop ;
	
	/**
	 * Resolves the destination once for all three public methods. getParentHost receives the id
	 * exactly as passed, including 0, before that 0 is replaced.
	 */
	public InstantRecoveryTask(Long restoreIdentifier, Long destinationHostId, Long vmid, JSONObject options) throws Exception
	{
		LogWriter.virtual.info("API called: InstantRecoveryTask(" + restoreIdentifier +","+ vmid +"," + options.toString() +")");
		this.restoreIdentifier=restoreIdentifier;
		this.vmid=vmid;
		
		this.destinationHostDetails = VirtualConfigurationServerUtil.getParentHost(destinationHostId, this.vmid);
		// compareTo(0l)==0 means the caller passed 0. For example, 0 for a VM whose parent host
		// row has vspherehostid 17 gives destinationHostId 17, and the server lookup then uses 17.
		this.destinationHostId=(destinationHostId.compareTo(0l)==0?destinationHostDetails.getLong("vspherehostid"):destinationHostId);
		this.destinationServerDetails = VirtualConfigurationServerUtil.getParentServer(this.destinationHostId);

		// For servers whose type is "2", the host name used for connecting is overwritten with the
		// server name, so connectToServer reaches the server itself instead of the host entry.
		if(destinationServerDetails.getString("type").equalsIgnoreCase("2"))
		{
			destinationHostDetails.put("hostname", destinationServerDetails.getString("servername"));
		}
		
		this.options=options;
		// Loaded only here. The IS_DELETED flag read later by migrateVirtualMachine and
		// stopInstantRecovery reflects the VM row as it was when this object was built.
		this.vmDetails = RevertUtil.getVMDetails(this.vmid);
			LogWriter.virtual.info("InstantRecoveryTask vmDetails : ["+vmDetails.toString()+"] options : ["+options.toString()+"]");	
	}
	
	
	/*
	 * This function starts mounting the instant recovery
	 * 1. connect the backup repository and the NFS proxy
	 * 2. clean up stale client processes of an earlier recovery of the same VM
	 * 3. connect to VCenter or ESX server
	 * 4. delete an existing VM with the same name
	 * 5. start the file mounter driver on the NFS proxy
	 * 6. mount the NFS datastore on the target host
	 * 7. copy the required files to the NFS datastore
	 * 8. register the VM and enable CBT
	 * 9. create a snapshot and reload the changes
	 * 10. power on the VM
	 * 11. disconnect
	 * 
	 */
	public void startInstantRecovery(Long backupvmIdentifier, String restorePoint)
	{
		LogWriter.virtual.info("API called: InstantRecoveryTask.startInstantRecovery("+backupvmIdentifier +","+ restorePoint +")");
		// Creates the recovery-list entry for this restore. The returned identifier is what
		// locates the row that later receives CHANGE_DETAILS and PUBLISHED_VM_ID.
		Long restoreVmIdentifier = InstantRecoveryUtil.populateVMList(restoreIdentifier,vmid, backupvmIdentifier, restorePoint);
		// Each id is returned by the RUNNING call of its step and passed back to the closing
		// SUCCESS or FAILURE call, so that call updates the same history row instead of adding a
		// new one.
		long connectStepId =-1, powerOnStepId = 0,vmFilesMoverStepId = 0, registerStepId =0, snapShotStepId =0, mountStepId =0, driverStepId=0;
		Date tempDate = new Date();
		// Stays empty until createSparseFiles succeeds, so a failure before the file copy
		// terminates no proxy processes in the outer catch.
		JSONArray processIds = new JSONArray();
		// These two flags alone decide what the finally block disconnects. They are set only after
		// each connection test passes.
		boolean isNfsConnected = false;
		boolean isRepositoryConnected = false;
		Hashtable nfsRepositoryDetails = new Hashtable();
		backedupDetails = RevertUtil.getBackedUpDetails(backupvmIdentifier);
		Row nfsServerRow =new Row();
		Hashtable backuprepositoryDetails = new Hashtable();
		long cleanStepId =0;
		try{
			// This inner try catches only JSONException. Any other error here, such as a missing
			// row column, goes straight to the outer catch, which marks the restore Failed.
			try{
				backuprepositoryDetails = RevertUtil.getRepositoryDetails((Long)backedupDetails.get("REPOSITORY_ID"));
			
			nfsServerRow = InstantRecoveryUtil.getNfsServerRow(options.getLong("NFS_IDENTIFIER"));

			// MOUNT_FOLDER_PATH is joined to DATASTORE_NAME with a separator inserted when needed. For
			// example, "D:\NFS\" + "ds1" + "\" + uuid + ".rmp_IR\" gives
			// "D:\NFS\ds1\<uuid>.rmp_IR\".
			String nfsPath = (String)nfsServerRow.get("MOUNT_FOLDER_PATH")+InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH"))+nfsServerRow.get("DATASTORE_NAME")+File.separator+vmDetails.get("INSTANCE_UUID")+".rmp_IR"+File.separator;
			LogWriter.virtual.info("NFS mount folder path "+nfsPath);

			String repoIPAddress = nfsServerRow.get("NFS_SERVER_NAME").toString();
			String domain = "";
			String user = "";
			// The pattern "\\\\" matches one backslash. "dom\svc" gives domain "dom" and user
			// "svc"; "svc" alone gives an empty domain and user "svc".
			String[] userName = nfsServerRow.get("NFS_USER_NAME").toString().split("\\\\");
			if(userName.length>1){
				domain = userName[0];
				user = userName[1];
			}
			else{
				user = userName[0];
			}
			nfsRepositoryDetails.put("REPOSITORY_PATH", nfsPath);
			nfsRepositoryDetails.put("USERNAME", nfsServerRow.get("NFS_USER_NAME").toString());
			nfsRepositoryDetails.put("REPOSITORY_IP", repoIPAddress);
			nfsRepositoryDetails.put("REPOSITORY_DOMAIN", domain);
			// The map is logged before REPOSITORY_USER and PASSWORD are added, so neither value
			// appears in this log line; keep that order if the log moves.
			LogWriter.virtual.info("InstantRecoveryTask.startInstantRecovery nfsRepositoryDetails : ["+nfsRepositoryDetails + "]");
			nfsRepositoryDetails.put("REPOSITORY_USER", user);
			nfsRepositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
			}catch (JSONException e) {
				e.printStackTrace();
			}

			//connect to the backup repository
			if(!InstantRecoveryUtil.connectAndTestRepository(restoreIdentifier,vmid,backuprepositoryDetails))
			{
				isRepositoryConnected = false;
				throw new Exception("Could not connect to backup repository");
			}
			else
			{
				isRepositoryConnected=true;
			}
			//connect to the NFS proxy
			if(!InstantRecoveryUtil.connectNFS(restoreIdentifier,vmid, options.getLong("NFS_IDENTIFIER")))
			{
				isNfsConnected=false;
				throw new Exception("Could not connect to NFS proxy");
			}
			else
			{
				isNfsConnected = true;
			}
			// This step is always closed as SUCCESS by the finally below, even when the cleanup
			// throws; cleanup errors are only printed.
			cleanStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Pre-processing the NFS proxy", 0, RUNNING, "Pre-processing the NFS proxy ", vmid, 0, false);

			try
			{
			LogWriter.virtual.info("Cleaning stale client processes"); 
				// Looks for recovery sessions of the same VM under a different restore identifier,
				// and only the first entry of the returned list is examined.
				Criteria cr=new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID"),vmid,QueryConstants.EQUAL);
				Criteria cr2=new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"),restoreIdentifier,QueryConstants.NOT_EQUAL);
				Criteria mainCr=cr.and(cr2);
				JSONObject recoveryHistory = VirtualRestoreServerUtil.getAllInstantRecoveryDetails(0, 1, mainCr);
				if(recoveryHistory!=null && recoveryHistory.getJSONArray("recoveryList").length()!=0)
				{
					LogWriter.virtual.info("Cleaning stale client processes recoveryHistory "+recoveryHistory); 
					JSONArray recoveryList = recoveryHistory.getJSONArray("recoveryList");
					JSONObject recoveryObject = recoveryList.getJSONObject(0);	
					// Client processes of that earlier session are terminated only when its status
					// is not "Success". They are terminated with the credentials of the NFS proxy
					// that session used, which may differ from the current proxy.
					if(!recoveryObject.getString("RECOVERY_STATUS").equalsIgnoreCase("Success"))
					{
				        Long lastRestoreIdentifier = recoveryObject.getLong("RESTORE_ID");
				        Hashtable instantRecoveredVmDetails = InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(lastRestoreIdentifier);
				        
				        // This local options holds the earlier session's saved options and shadows
				        // the field inside this block; the field is untouched.
				        JSONObject options = recoveryObject.getJSONObject("OPTIONS");
				        Long lastNfsIdentifier = options.getLong("NFS_IDENTIFIER");
				        Row lastNfsRow = InstantRecoveryUtil.getNfsServerRow(lastNfsIdentifier);
				        
				        Hashtable lastnfsRepositoryDetails = new Hashtable();
				        try
				        {
				        JSONArray clientProcessIds = (JSONArray) instantRecoveredVmDetails.get("CLIENT_PROCESS_IDS");
				        String repoIPAddress = lastNfsRow.get("NFS_SERVER_NAME").toString();
						String domain = "";
						String user = "";
						String[] userName = lastNfsRow.get("NFS_USER_NAME").toString().split("\\\\");
						if(userName.length>1){
							domain = userName[0];
							user = userName[1];
						}
						else{
							user = userName[0];
						}
						lastnfsRepositoryDetails.put("REPOSITORY_IP", repoIPAddress);
						lastnfsRepositoryDetails.put("REPOSITORY_DOMAIN", domain);
						lastnfsRepositoryDetails.put("REPOSITORY_USER", user);
						lastnfsRepositoryDetails.put("PASSWORD", lastNfsRow.get("NFS_PASSWORD").toString());
						        //stop client processes
						for (int i=0; i<clientProcessIds.length(); i++) {
							RMPMountManagerRemote.terminateUserMode(lastnfsRepositoryDetails, clientProcessIds.getInt(i));
							}

				        }
				        catch(Exception e)
				        {
				        	LogWriter.virtual.info("Exception while stopping old stale client processes");
					        e.printStackTrace();
				        }
					}
				}
			}
			catch(Exception e)
		        {
					e.printStackTrace();
				}finally {
		         // The duration is measured from the method's start time, since tempDate has not
		         // been reset yet.
		         VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Pre-processing the NFS proxy", (new Date().getTime()) - tempDate.getTime(), SUCCESS, "Pre-processing the NFS proxy ", vmid, cleanStepId, false);

		         }

		
		try {
		
			connectStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to target server " + destinationServerDetails.getString("servername"), 0, RUNNING, "Connecting to the target host " + destinationServerDetails.getString("servername"), vmid, 0, false);
			vmop = InstantRecoveryUtil.connectToServer(destinationHostDetails, destinationServerDetails);
			// A null connection is treated like a thrown error. The catch sets vmop to null so
			// finally skips closeConnection, then rethrows to the outer catch, which marks the
			// restore Failed.
			if(vmop == null) {
				throw new Exception("Connecting to server failed");
			}

			long connectionTime = (new Date().getTime())-tempDate.getTime();
			VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to target server "+ destinationServerDetails.getString("servername"), connectionTime, SUCCESS, "Connection to target server has been established", vmid, connectStepId, false);
		}
		catch(Exception ex)
		{
			vmop = null;
			VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to target server "+destinationServerDetails.getString("servername"), 0, FAILURE, destinationServerDetails.getString("servername") + ": " + ex.getMessage(), vmid, connectStepId, false);
			throw ex;
		}
		
		tempDate = new Date();
		// An empty UUID makes the lookup go by NEW_VM_NAME alone. A true result means a VM with
		// that name already exists on the target, and it is powered off and deleted so the name is
		// free for registration.
		boolean vmObject = vmop.loadVMObject(this.options.getString("NEW_VM_NAME"), "", false);
		
			if(vmObject)
			{
				
				long deleteStepid  = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Deleting the existing virtual machine", 0, RUNNING, "Trying to delete existing virtual machine", vmid, 0, false);
				try
				{
					vmop.powerOffVM();
					vmop.deleteVM();		
					// Reconnect errors are only printed; the deletion itself has already succeeded
					// at this point.
					try { vmop.reconnect(false); } catch (Exception e1) { e1.printStackTrace(); }

					LogWriter.virtual.info("Delete vm successful");	
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Deleting existing virtual machine", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Existing virtual machine has been deleted", vmid, deleteStepid, false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LogWriter.virtual.info("Delete VM failed! - " + e.getMessage());
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Deleting existing virtual machine", (new Date().getTime())-tempDate.getTime(), FAILURE, "Existing virtual machine could not be deleted. Please check the ESXi console for errors.", vmid, deleteStepid, false);
					// A failed delete aborts the whole recovery, because registering under the
					// same name would clash with the VM still present.
					throw e;
				}
				
			}
			
			driverStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Preparing the NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), 0, RUNNING, "Preparing the NFS proxy", vmid, 0, false);
			tempDate=new Date();
			
			String nfsServerIp = (String) nfsRepositoryDetails.get("REPOSITORY_IP");
			try{
				if(InetAddressValidator.getInstance().isValid(nfsServerIp) && InetAddress.getByName(nfsServerIp).isAnyLocalAddress() || InstantRecoveryUtil.getRmpServerName().trim().equals(nfsServerIp.trim()))
				{
					LogWriter.virtual.info("RMPServer and NFS are the same machine");
					boolean startStatus = false;
					int driverStatus=0;
					// check the restore driver
					driverStatus = RMPMountManager.checkDriverStatus();
					if(driverStatus != 0){
							//copyFiles
							FLRDatabase.copyFilesToInstallationFolder();
							driverStatus = RMPMountManager.checkDriverStatus();
							if(driverStatus != 0)
							{
								LogWriter.virtual.severe("checkDriverStatus returned "+driverStatus);
								throw new Exception("Driver could not be installed/started");
							}
					}
					// attach volume
					startStatus = RMPDriverManager.getDriverManager().startAttachDriver("IR",((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+":");
					LogWriter.virtual.info("RMPDriver startStatus: "+startStatus);
					
					// A failed attach also gets exactly one retry after copying the files and
					// rechecking the status; a second failure aborts.
					if(!startStatus)
					{
						//copyFiles
						FLRDatabase.copyFilesToInstallationFolder();
						driverStatus = RMPMountManager.checkDriverStatus();
						if(driverStatus != 0)
						{
							LogWriter.virtual.severe("Retry : checkDriverStatus returned "+driverStatus);
							throw new Exception("Retry : Driver could not be installed/started");
						}
						startStatus = RMPDriverManager.getDriverManager().startAttachDriver(
								"IR",	((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+":");
						LogWriter.virtual.info("Retry : RMPDriver startStatus: "+startStatus);
						if(!startStatus)
							throw new Exception("Retry : Driver could not be installed/started");
					}
				}
				else
				{
					LogWriter.virtual.info("RMPserver and NFS are two different machines");
					//install the file mounter on the NFS proxy
					InstantRecoveryUtil.installRMPFileMounter(nfsRepositoryDetails);

					int status = RMPMountManagerRemote.startRMPDriver(nfsRepositoryDetails);
					//check whether RMPDriver already started 
					if(status == 0 || status == 4){
						LogWriter.virtual.info("RemoteRMPDriver startStatus: "+status);
					} else if(status < 0 && (status == -1722 || status == -1726)){
						LogWriter.virtual.info("startRMPDriver RPCException is "+status+".Hence restarting");
						LogWriter.virtual.info("nfsusername:"+nfsRepositoryDetails.get("REPOSITORY_USER"));
						LogWriter.virtual.info("nfsudomain:"+nfsRepositoryDetails.get("REPOSITORY_DOMAIN"));
						int res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*","C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat",true);
						if(res != 16)
						{
							LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: "+res);
							throw new Exception("Driver could not be started");
						}
						int rpcResultRetry = RMPMountManagerRemote.startRMPDriver(nfsRepositoryDetails);
						if(rpcResultRetry != 0 && rpcResultRetry != 4)
						{
							throw new Exception("Driver could not be started");
						}
					}
					else if(status >= 0){
						throw new Exception("Driver could not be started");
					} else {
						throw new Exception("Driver could not be started");
					}
					// attach volume and attachStatus
					int attachStatus = RMPMountManagerRemote.attachVolume(nfsRepositoryDetails,
							((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+":");
					if(attachStatus < 0 && (attachStatus == -1722 || attachStatus == -1726)){
						LogWriter.virtual.info("RPCException while attaching the driver");
						LogWriter.virtual.info("attachVolume RPCException is "+attachStatus+".Hence restarting");
						LogWriter.virtual.info("nfsusername:"+nfsRepositoryDetails.get("REPOSITORY_USER"));
						LogWriter.virtual.info("nfsudomain:"+nfsRepositoryDetails.get("REPOSITORY_DOMAIN"));
						int res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*","C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat",true);
						if(res != 16)
						{
							LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: "+res);
							throw new Exception("Driver could not be attached");
						}
						int rpcResultRetry = RMPMountManagerRemote.attachVolume(nfsRepositoryDetails,
								((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+":");
						if(rpcResultRetry != 0)
						{
							throw new Exception("Driver could not be attached");
						}
					}
					else if(attachStatus != 0)
					{
						throw new Exception("Driver could not be attached");
					}
				}
			    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "File mounter service running in NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), (new Date().getTime())-tempDate.getTime(), SUCCESS, "File mounter service running", vmid, driverStepId, false);
			
			}catch(Exception e) {
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "File mounter service failed", 0, FAILURE, "File mounter service could not be installed/started", vmid, driverStepId, false);
				e.printStackTrace();
				throw e;
			}

			
			mountStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Mounting the NFS datastore in the target ESXi host ", 0, RUNNING, "Mounting the NFS datastore in the target ESXi host", vmid, 0, false);
			tempDate = new Date();
			// The result object carries a status value and an errorMsg; the message is copied into
			// the FAILURE history text below.
			JSONObject mountResult = InstantRecoveryUtil.mountNFS(restoreIdentifier,vmop,options.getLong("NFS_IDENTIFIER"), destinationHostId, destinationHostDetails);
			
			if(mountResult.get("status") == VirtualConstants.MOUNT_UNSUCCESSFUL)
			{
				LogWriter.virtual.severe("mountNFS Failed");
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "NFS datastore could not be attached to the target ESXi host", 0, FAILURE, mountResult.getString("errorMsg") + " Please check the ESXi console for errors", vmid, mountStepId, false);
								throw new Exception ("Rethrown : mountNFS Failed");
			}
			else
			{
			    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "NFS datastore has been attached to the target ESXi host", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Successfully created NAS datastore on the target ESXi host.", vmid, mountStepId, false);
			}
			LogWriter.virtual.info("mountNFS successful");
			try
			{	
				 tempDate = new Date();
				 vmFilesMoverStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Copying required files to the NFS datastore", 0, RUNNING, "Cloning essential files to NFS datastore", vmid, 0, false);
				
				 try{
					 // On Windows, with proxy "nfs1", mount folder "D:\NFS" and datastore "ds1",
					 // this becomes "\\nfs1\D$\NFS\ds1\<uuid>.rmp_IR". A folder left by an earlier
					 // attempt is removed, and deletion errors are only printed.
					 File fInstantRecoveryFolder = new File(File.separator+File.separator+nfsServerRow.get("NFS_SERVER_NAME")+File.separator+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+"$"+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1]+InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH"))+nfsServerRow.get("DATASTORE_NAME")+File.separator+vmDetails.get("INSTANCE_UUID")+".rmp_IR");
					 if(fInstantRecoveryFolder.exists()){
						 FileUtils.deleteDirectory(fInstantRecoveryFolder);
					 }
				 }catch(Exception e){
					 e.printStackTrace();
				 }
				 
				// New instance and BIOS UUIDs are generated for the destination host and stored in
				// vmDetails. vmDetails is then passed to vmFilesMover and registerVM, so the
				// recovered VM gets identities distinct from the source VM.
				JSONObject uuids = vmop.generateUuids(destinationHostId);
				vmDetails.put("NEW_INSTANCE_UUID", VMRestoreServer.convertUuid(uuids.getString("INSTANCE_UUID")));
				vmDetails.put("NEW_BIOS_UUID", VMRestoreServer.convertUuid(uuids.getString("BIOS_UUID")));

				InstantRecoveryUtil.vmFilesMover(backupvmIdentifier, restoreVmIdentifier, options.getLong("NFS_IDENTIFIER"), vmDetails, this.options.getString("NEW_VM_NAME"));
				// The returned array lists the proxy client process ids started for the sparse
				// files. It is kept locally for the failure path and stored in the database below
				// for stopInstantRecovery and for the stale-process cleanup of later sessions.
				processIds = InstantRecoveryUtil.createSparseFiles(backedupDetails,restoreIdentifier,vmDetails,nfsRepositoryDetails,options.getLong("NFS_IDENTIFIER"));
				
				//updating the client processIds in the rmpinstantrecoveryvmlist table.
				Criteria c = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"),restoreIdentifier,QueryConstants.EQUAL);
				UpdateQuery squery = new UpdateQueryImpl("rmpinstantrecoveryvmlist");
				squery.setCriteria(c);
				squery.setUpdateColumn("CLIENT_PROCESS_IDS", processIds.toString());
				CommonUtil.getPersistence().update(squery);
				
				 VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Copying required files to the NFS datastore", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Successfully cloned the required files to the NFS datastore.", vmid, vmFilesMoverStepId, false);
				
			}
			catch(Exception e)
			{
				// An exception without a message is replaced by a network connectivity hint. The
				// exception is rethrown with a plain message, since the history row already holds
				// the detail.
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Copying required files to the NFS datastore", 0, FAILURE, e.getMessage() == null ? "Cloning required files to the NFS datastore failed. Please check the network connectivity between the NFS proxy and the backup repository." : e.getMessage(), vmid, vmFilesMoverStepId, false);
				LogWriter.virtual.severe("vmFilesMover failed");
				e.printStackTrace();
				throw new Exception ("Rethrown");
			}
				
			tempDate = new Date();
			registerStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Registering the virtual machine in the target ESXi host", 0, RUNNING, "Registering the virtual machine in the target ESXi host", vmid, 0, false);
			String hostUuid = destinationHostDetails.getString("hostid");
			Hashtable publishedVmDetails;
			try
			{
				// Reconnects before registering; a failed reconnect is only printed, and
				// registration is attempted anyway.
				try { vmop.reconnect(false); } catch (Exception e1) { e1.printStackTrace(); }
				ManagedObjectReference vmRef=vmop.registerVM(hostUuid,
						destinationHostDetails.getString("datacentername"),
						options.getString("DATASTORE"),
						options.getJSONObject("RESOURCE_POOL_OBJECT").getString("resPoolName"),
						vmDetails,
						this.options.getString("NEW_VM_NAME"));
			
				
				// The registered VM's summary gives its actual instance and BIOS UUIDs. The server
				// inventory is refreshed before the lookup by these UUIDs, which resolves the new
				// VM's own row and its VM_ID.
				final VirtualMachineSummary virtualMachineSummary = (VirtualMachineSummary) vmop.entityProps(vmRef, new String[] { "summary" }).get("summary");
				final VirtualMachineConfigSummary virtualMachineConfigSummary = virtualMachineSummary.getConfig();
				final String instanceUuid=virtualMachineConfigSummary.getInstanceUuid();
				final String biosUuid= virtualMachineConfigSummary.getUuid();
				
				VMConfigurationServer.refreshServerDetails(new JSONArray().put(destinationServerDetails.getLong("serverid")));

				publishedVmDetails= RevertUtil.getVMDetails(instanceUuid, biosUuid);
				LogWriter.virtual.info("publishedVmDetails : "+publishedVmDetails);
				// Sets the intermediate restore status Registered; Mounted is set only after the
				// snapshot step succeeds.
				VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Registered", "Virtual machine has been registered.");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier,"Registering the virtual machine in the target ESXi host failed", 0, FAILURE, "Registering the virtual machine in the target ESXi host failed. Please check the ESXi console for errors.", vmid, registerStepId, false);
				throw e;
			}

			
			// Enabling CBT for the registered virtual machine
			
			
			try
			{
				// CBT is configured for the new VM's VM_ID. A failure closes the registration step
				// as FAILURE and aborts the recovery.
				vmop.configureCBT((Long)publishedVmDetails.get("VM_ID"));

			}
			catch(Exception e)
			{
				e.printStackTrace();
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Registering the virtual machine in the target ESXi host failed", 0, FAILURE, "CBT could not be enabled for the registered virtual machine. Please check the ESXi console for errors.", vmid, registerStepId, false);
				throw e;
			}

		    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine : "+this.options.getString("NEW_VM_NAME")+" has been successfully registered", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Successfully registered the virtual machine in the target ESXi host.", vmid, registerStepId, false);
			
			try
			{
				tempDate = new Date();
				snapShotStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Creating and loading snapshot data for the registered virtual machine", 0, RUNNING, "Creating a snapshot for the registered virtual machine", vmid, 0, false);
				
				try 
				{
					// A false result writes its own FAILURE row and throws. The catch below then
					// writes a second FAILURE row on the same step id, carrying the exception
					// message.
					if(!vmop.createSnapshot(true, ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString("rmp.virtual.vmware.ir_snapshot_Description"))) {
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Snapshot creation failed for the registered virtual machine", 0, FAILURE, "Snapshot creation failed. Please check the ESXi console for errors.", vmid, snapShotStepId, false);
						throw new Exception("Snapshot creation failed");
					}
					try { vmop.reconnect(false); } catch (Exception e1) { e1.printStackTrace(); }
					if(!vmop.loadSnapShotData())
					{
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Loading snapshot data for the registered virtual machine failed", 0, FAILURE, "Snapshot was successfully created but could not be loaded. Please check for name or MAC conflict in the ESXi.", vmid, snapShotStepId, false);
						throw new Exception("Snapshot loading failed");
					}
				}
				catch(Exception excep)
				{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Snapshot creation/loading failed for the registered virtual machine", 0, FAILURE, excep.getMessage() + " Please check the ESXi console for more details.", vmid, snapShotStepId, false);
					excep.printStackTrace();
					throw excep;
				}
				// Each disk id maps to a change id. For example, disk 3 with change id "c1"
				// becomes [{"diskid":3,"changeid":"c1"}] in CHANGE_DETAILS.
				Hashtable changeInfo = vmop.getChangeId();
				JSONArray diskChangeArray = new JSONArray();
				Iterator it = changeInfo.keySet().iterator();

				while(it.hasNext())
				{
					// Keys are turned into Integer before the lookup, so the get below uses the
					// same Integer key type as changeInfo.
					Integer diskId = Integer.valueOf(it.next().toString());
					String changeId =changeInfo.get(diskId).toString();

				    JSONObject diskObject = new JSONObject();
				    diskObject.put("diskid", diskId);
				    diskObject.put("changeid", changeId);
				    
				    diskChangeArray.put(diskObject);
				}

				// Finds the row by the restoreVmIdentifier from populateVMList and updates only
				// the first matching row with the change ids and the published VM id.
				Criteria cr=new Criteria(Column.getColumn("rmpinstantrecoveryvmlist","RESTORE_VM_IDENTIFIER"),restoreVmIdentifier,QueryConstants.EQUAL);
				DataObject instadataObject = CommonUtil.getPersistence().get("rmpinstantrecoveryvmlist",cr);
				Row row = instadataObject.getFirstRow("rmpinstantrecoveryvmlist");
				row.set("CHANGE_DETAILS", diskChangeArray.toString());
				row.set("PUBLISHED_VM_ID", publishedVmDetails.get("VM_ID"));
				instadataObject.updateRow(row);
				CommonUtil.getPersistence().update(instadataObject);

				/**
				 * The following block is added to refresh the VM which has the snapshot created.
				 */
				VMConfigurationServer.refreshServerDetails(new JSONArray().put(destinationServerDetails.getLong("serverid")));
				
			    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Snapshot has been successfully created and loaded", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Snapshot has been successfully created and loaded.", vmid, snapShotStepId, false);

			}
			catch(Exception e)
			{
				// Any failure in the snapshot block is rethrown with a plain message; the outer
				// catch then marks the restore Failed.
				throw new Exception ("Rethrown");
			}
			
			try
			{
				tempDate = new Date();
				powerOnStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Powering the virtual machine on", 0, RUNNING, "Powering the virtual machine on", vmid, 0, false);

				// A failed power-on is only a NOTICE; the session still ends as Mounted and can be
				// powered on by hand.
				vmop.powerOnVM(false);
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine has been powered on", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Virtual machine has been powered on.", vmid, powerOnStepId, false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LogWriter.virtual.severe("Virtual Machine could not be powered On");
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine could not be powered on", (new Date().getTime())-tempDate.getTime(), NOTICE, "Power on failed. Please check the ESXi console for errors.", vmid, powerOnStepId, false);
			}
			LogWriter.virtual.info("startInstantRecovery completed without errors");
			// Mounted is the status migrateVirtualMachine requires before it will migrate this
			// session.
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Mounted", "Instant recovery has been successfully mounted.");
			
		}

		catch (Exception e) {
			// Only the process ids collected during this run are terminated. Termination errors
			// are printed separately so the original error is still printed after them.
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Failed", "Instant recovery could not be started.");
			try{
			//stop the client processes
			for (int i=0; i<processIds.length(); i++) {
				RMPMountManagerRemote.terminateUserMode(nfsRepositoryDetails, processIds.getInt(i));
					}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		finally {
			// Runs on success and failure alike. The ESXi connection is closed first, then the
			// repository and NFS shares are released according to the two connection flags.
			if (vmop!=null) {
				vmop.closeConnection();
			}
			LogWriter.virtual.info("In finally block of startInstantRecovery()");
			
			// IS_LOCAL is read only after the connect above succeeded. The repository is
			// disconnected only if the connect above succeeded.
			if(isRepositoryConnected && !((Boolean)backuprepositoryDetails.get("IS_LOCAL"))){
				NativeException nException = new NativeException();
				VMNativeHandler.validateConnectRepository(backuprepositoryDetails, "disconnect", nException);
				LogWriter.virtual.info("Backup repository disconnected");
			}
			if(isNfsConnected){
				NativeException nException = new NativeException();
				VMNativeHandler.validateConnectRepository(nfsRepositoryDetails, "disconnect", nException);
				LogWriter.virtual.info("NFS mount folder path disconnected");
			}
		}
	}
	
	
	/**
	 * Moves the running instant-recovery VM to its final host and datastore, and sets the
	 * migration status to -1 while running, 1 on success and 0 on failure. It refuses unless the
	 * restore is Mounted and the VM is not deleted. vMotion is tried only for MIGRATION_TYPE 0
	 * when the current and destination server ids match and HOST_TYPE is "1". Otherwise, or if
	 * vMotion fails, it checks whether the VM still sits on the NFS datastore: if not, it
	 * live-migrates under the VM lock; if so, it runs VirtualMachineMigrateThread. Errors raised
	 * inside the try only update the status and are not thrown.
	 */
	public void migrateVirtualMachine(Long migrationIdentifier) throws Exception
	{
		LogWriter.virtual.info("API Called : InstantRecovery.migrateVirtualMachine("+migrationIdentifier+")");
		Date tempDate = new Date();
		// The VM is registered with the collection manager before the try, so a failure here
		// propagates to the caller instead of setting the migration status to 0.
		VirtualMachineManager.getCollectionManager().registerVirtualMachine((Long)vmDetails.get("VM_ID"));
		VirtualMachine virtualMachine = null;
		VMOperations vmopSource = null;
		Hashtable originalVmDetails = new Hashtable();
		try
		{
			JSONObject restoreDetails;
			Criteria cr;
			Criteria cr2;
			int virtualEnvironment;
			// Both criteria select the restore row of this session and its virtual environment;
			// only the first entry of restoreList is used. Both variables are reused later for the
			// NFS datastore map query.
			cr=new Criteria(Column.getColumn("RMPVMRestore","RESTORE_IDENTIFIER"),restoreIdentifier,QueryConstants.EQUAL);
            virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreIdentifier);
            cr2 = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"),
                    virtualEnvironment, QueryConstants.EQUAL);
			JSONArray restoreArray = VirtualRestoreServerUtil.getAllRestoreDetails(1, 0, cr, cr2).getJSONArray("restoreList");
			restoreDetails = restoreArray.getJSONObject(0);
			InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, -1);
			
			// The NFS identifier comes from the options saved with the restore, not from the
			// caller's options, and is copied into options so it reaches the migration thread.
			JSONObject restoreOptionsFromDb = VMRestoreServer.getOptions("RMPVMRestore", "RESTORE_IDENTIFIER", restoreIdentifier);
			Long nfsserverIdentifier = restoreOptionsFromDb.getLong("NFS_IDENTIFIER");
			options.put("NFS_IDENTIFIER", nfsserverIdentifier);
			Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsserverIdentifier);
            
			// Passing 0 makes the lookup return the VM's current parent host; that host's server
			// details feed the vMotion eligibility check.
			JSONObject currentHostDetails=VirtualConfigurationServerUtil.getParentHost(0L, vmid);
			Hashtable currentServerDetails = RevertUtil.getServerDetails(currentHostDetails.getLong("vspherehostid"));
			
	        Hashtable instantRecoveredVmDetails = InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(restoreIdentifier);

	        // The VM recorded in the recovery row supplies the INSTANCE_UUID that names the
	        // .rmp_IR folder on the proxy.
	        originalVmDetails = RevertUtil.getVMDetails((Long)instantRecoveredVmDetails.get("VM_ID"));
	        Long backupvmIdentifier = (Long) instantRecoveredVmDetails.get("BACKUP_VM_IDENTIFIER");
	        backedupDetails = RevertUtil.getBackedUpDetails(backupvmIdentifier);

            long refreshStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Gathering required information for migrating virtual machine", 0, RUNNING, "Gathering required information for finalising instant recovery", vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);

			if(!restoreDetails.getString("RESTORE_STATUS").equalsIgnoreCase("Mounted"))
			{
				LogWriter.virtual.severe("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] : Instant recovery session is not active");
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Gathering required information for migrating virtual machine", 0, FAILURE, "Instant recovery session is not active", vmid, refreshStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
				throw new Exception("Instant recovery session is not active");
			}
			String nfsPath;
			// A local proxy path is turned into a share path on the backup server. A remote one is
			// built as a UNC path with an admin share, such as "\\nfs1\D$\NFS\ds1\<uuid>.rmp_IR\"
			// including the trailing separator.
			if(Boolean.valueOf(nfsServerRow.get("IS_LOCAL").toString()))
			{
				nfsPath = nfsServerRow.get("MOUNT_FOLDER_PATH").toString()+InstantRecoveryUtil.fileSeparatorInsert(nfsServerRow.get("MOUNT_FOLDER_PATH").toString())+nfsServerRow.get("DATASTORE_NAME")+File.separator+originalVmDetails.get("INSTANCE_UUID")+".rmp_IR"+File.separator;
				nfsPath=RevertUtil.convertLocalPathToSharePath(nfsPath, InstantRecoveryUtil.getRmpServerName());
			}
			else
			{
				nfsPath = File.separator+File.separator+nfsServerRow.get("NFS_SERVER_NAME")+File.separator+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+"$"+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1]+InstantRecoveryUtil.fileSeparatorInsert(nfsServerRow.get("MOUNT_FOLDER_PATH").toString())+nfsServerRow.get("DATASTORE_NAME")+File.separator+originalVmDetails.get("INSTANCE_UUID")+".rmp_IR"+File.separator;
			}
			options.put("NFS_PATH", nfsPath);
			// IS_DELETED comes from the VM row loaded when this object was built.
			if(Boolean.parseBoolean(vmDetails.get("IS_DELETED").toString()))
			{
				LogWriter.virtual.severe("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] has been deleted from the environment");
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Gathering required information for migrating virtual machine", 0, FAILURE, "The recovered machine virtual machine has been deleted", vmid, refreshStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
				throw new Exception("Virtual Machine could not be contacted.");
			}
			else
			{
				LogWriter.virtual.info("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] exists in the environment");
			    InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Gathering required information for migrating virtual machine", (new Date()).getTime()-tempDate.getTime(), SUCCESS, "Primary information processed", vmid, refreshStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);

			}

			long connectStepId = -1;
			try
			{
				tempDate = new Date();
				connectStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to target server " + destinationServerDetails.getString("servername"), 0, RUNNING, "Trying to contact target server " + destinationServerDetails.getString("servername"), vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
				vmop = InstantRecoveryUtil.connectToServer(destinationHostDetails, destinationServerDetails);
				// The connect steps record elapsed time divided by 1000, so 2500 ms is stored as
				// 2, while the other migration steps pass milliseconds.
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to target server " + destinationServerDetails.getString("servername"), ((new Date().getTime())-tempDate.getTime())/1000, SUCCESS, "Connection to target server has been established", vmid, connectStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
			}
			catch(Exception ex)
			{
				vmop = null;
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to target server " +destinationServerDetails.getString("servername"), ((new Date().getTime())-tempDate.getTime())/1000, FAILURE, destinationServerDetails.getString("servername") + ": " + ex.getMessage(), vmid, connectStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
				throw ex;
			}
			
			if(vmop != null)
			{
				LogWriter.virtual.info("Going to relocate the virtual machine");
				//Uuid must be of the destination esx host
				String destinationHostUuid = destinationHostDetails.getString("hostid");
				// Keeps only the last 36 characters, the length of a canonical UUID string, so any
				// prefix in hostid is dropped before relocation.
				destinationHostUuid=destinationHostUuid.substring(destinationHostUuid.length()-36);
				
				//publishing -> vMotion
				boolean migrationPossible = false;
				// NEW_VM_NAME is put into vmDetails because both relocateVM and the live-migration
				// branch read the new name from there.
				vmDetails.put("NEW_VM_NAME", options.getString("NEW_VM_NAME"));
				if(options.getInt("MIGRATION_TYPE")==0){
				Long currentServerId = Long.parseLong(currentServerDetails.get("SERVER_ID").toString());
				Long destinationServerId = Long.parseLong(destinationServerDetails.get("serverid").toString());
				// Both conditions must hold: the same server id on both sides and HOST_TYPE "1"
				// for the current server; otherwise migrationPossible stays false and the restore
				// path below runs.
				if(currentServerId.compareTo(destinationServerId)==0 && currentServerDetails.get("HOST_TYPE").toString().equals("1"))
				{
					migrationPossible = true;
					long vMotionStepId = 0;
					try
					{
						vMotionStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Relocating the virtual machine using vMotion", 0, RUNNING, "Relocating the virtual machine using vMotion", vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						vmop.relocateVM(destinationHostUuid,vmDetails,options.getString("DATASTORE"),options.getJSONObject("RESOURCE_POOL_OBJECT").getString("resPoolName"));							
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Relocating the virtual machine using vMotion", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Relocating the virtual machine using vMotion successful.", vmid, vMotionStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						// Powering on is optional and controlled by POWERSTATUS. A failed power-on
						// is only a NOTICE, and the migration is still marked successful.
						if(this.options.getBoolean("POWERSTATUS"))
						{
							tempDate= new Date();
							long powerOnStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME"), 0, RUNNING, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME"), vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);

							
							try
							{
								vmop.powerOnVM(false);
								InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME"), (new Date().getTime())-tempDate.getTime(), SUCCESS, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME") + " completed", vmid, powerOnStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
								LogWriter.virtual.info("powerOn successful");
							}
							catch(Exception ex)
							{
								LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
								InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME"), (new Date().getTime())-tempDate.getTime(), NOTICE, "Powering on target virtual machine " + this.options.getString("NEW_VM_NAME") + " failed. You may have to manually power on the virtual machine.", vmid, powerOnStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
								LogWriter.virtual.info("powerOn failed");
							}
							
						}
							InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, 1);

					}
					catch(Exception e)
					{
						// A failed vMotion is recorded as a NOTICE rather than a FAILURE. Clearing
						// migrationPossible lets the code fall through to the restore-based
						// migration below.
						try { vmop.reconnect(false); } catch (Exception em) { em.printStackTrace(); }
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Relocating the virtual machine using vMotion", 0, NOTICE, "Relocating the virtual machine using vMotion failed. Please check the ESXi console for errors.", vmid, vMotionStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						e.printStackTrace();
						LogWriter.virtual.severe("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] could not be migrated. Trying to restore it now");
						migrationPossible = false;
					}	
				}
				}
				if(!migrationPossible)
				{
					boolean virtualMachineMovedFromNfs = false;

				    // putAll overwrites keys that exist in both maps, so any field of the same
				    // name in the backup details replaces the live VM value for the rest of the
				    // migration.
				    vmDetails.putAll(backedupDetails);
					//``````````````````````````````````````````connect to  server`````````````````````````````````````````````````
					JSONObject sourceHostDetails = VirtualConfigurationServerUtil.getParentHost(restoreDetails.getLong("RESTORE_HOST_ID"),vmid);
					JSONObject sourceServerDetails;
					sourceServerDetails = VirtualConfigurationServerUtil.getParentServer(restoreDetails.getLong("RESTORE_HOST_ID"));

					// Same substitution as in the constructor: for servers of type "2", the server
					// name is used as the connect host name.
					if(sourceServerDetails.getString("type").equalsIgnoreCase("2"))
					{
						sourceServerDetails.put("hostname", sourceServerDetails.getString("servername"));
					}
					
					long sourceConnectStepId = -1;
					try
					{
						tempDate = new Date();
						sourceConnectStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to source server " + sourceServerDetails.getString("servername"), 0, RUNNING, "Trying to contact source server " + sourceServerDetails.getString("servername"), vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						vmopSource = InstantRecoveryUtil.connectToServer(sourceHostDetails, sourceServerDetails);
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to source server " + sourceServerDetails.getString("servername"), ((new Date().getTime())-tempDate.getTime())/1000, SUCCESS, "Connection to source server has been established", vmid, sourceConnectStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
					}
					catch(Exception ex)
					{
						vmopSource = null;
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to source server " + sourceServerDetails.getString("servername"), ((new Date().getTime())-tempDate.getTime())/1000, FAILURE, sourceServerDetails.getString("servername") + ": " + ex.getMessage(), vmid, sourceConnectStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						throw new Exception("Could not connect to source host");
					}
					
					//``````````````````````````````````````````connect to  server Complete````````````````````````````````````````````````````
					
					
					//``````````````````````````````````````````loading virtual machine````````````````````````````````````````````````````

					long loadStepId = -1;
						try
					{
						tempDate= new Date();
						loadStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Loading the source virtual machine from NFS Datastore", 0, RUNNING, "Loading the source virtual machine from NFS Datastore", vmid, 0, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						// The source VM is loaded by name and instance UUID; failing to load it,
						// or any error in the checks below, ends the migration with status 0.
						if(!vmopSource.loadVMObject(vmDetails.get("VM_NAME").toString(), vmDetails.get("INSTANCE_UUID").toString(), false))
						{
							throw new Exception("Unable to load source VM Object ");
						}
						LogWriter.virtual.info("Virtual machine loaded successfully");
						// The VM counts as moved off NFS when it reports no datastores, when no
						// datastore mapping row exists for this proxy and host, or when its
						// datastore URLs do not include the mapped URL. It stays on NFS only if
						// the list contains that URL.
						ArrayList<String> dsUrlList = vmopSource.getDatastoreUrlsOfVirtualMachine();
						if(dsUrlList == null || dsUrlList.size()==0)
						{
							virtualMachineMovedFromNfs=true;
						}
						else
						{
							cr = new Criteria(Column.getColumn("RMPNFSDSMAP", "NFS_SERVER_ID"), nfsserverIdentifier, QueryConstants.EQUAL);
							cr2 = new Criteria(Column.getColumn("RMPNFSDSMAP", "VSPHERE_HOST_ID"), restoreDetails.getLong("RESTORE_HOST_ID"), QueryConstants.EQUAL);
							SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPNFSDSMAP"));
							squery.addSelectColumn(Column.getColumn("RMPNFSDSMAP", "UNIQUE_ID"));
							squery.addSelectColumn(Column.getColumn("RMPNFSDSMAP", "DATASTORE_URL"));
							squery.setCriteria(cr.and(cr2));
							DataObject dataObject1 = CommonUtil.getPersistenceLite().get(squery);
                            if (dataObject1.isEmpty())
                            {
                                virtualMachineMovedFromNfs=true;
                            }
                            else
                            {

                                Row r = dataObject1.getFirstRow("RMPNFSDSMAP");
                            	// A null DATASTORE_URL becomes an empty string, which is normally
                            	// absent from the VM's list, so the VM is treated as moved.
                            	String nfsDataStoreUrl=r.get("DATASTORE_URL")==null?"":r.get("DATASTORE_URL").toString().trim();
                            	if (!dsUrlList.contains(nfsDataStoreUrl))
                            	{
                            		virtualMachineMovedFromNfs=true;
                            	}
                            }
						}
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Loading the source virtual machine from NFS Datastore", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Loading the source virtual machine from NFS Datastore successful.", vmid, loadStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
					}
					catch(Exception exception)
					{
						InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Loading the source virtual machine from NFS Datastore", 0, FAILURE, "Unable to load virtual machine data.", vmid, loadStepId, false, INSTANT_RECOVERY_STEP_WEIGHTAGE);
						throw new Exception("Unable to load source VM Object ");
					}
					
					if(virtualMachineMovedFromNfs){
					//try live migration
						virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine((Long)vmDetails.get("VM_ID"));
						// A locked VM means another backup or restore is running on it. These two
						// rows are written through the restore history call using the migration
						// identifier, and the migration then aborts.
						if(virtualMachine.isLocked())
						{
							String vmName = (String)vmDetails.get("VM_NAME");
							long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(migrationIdentifier, "Migration of VM - "+vmName+" stopped!", 0, RUNNING, "Backup/Restore process is already running on same VM! Please try after sometime.", virtualMachine.getVmId(), 0, false);
							VirtualRestoreServerUtil.addRestoreHistorySteps(migrationIdentifier, "Migration of VM - "+vmName+" stopped!", 0, FAILURE, "Backup/Restore process is already running on same VM! Please try after sometime.", virtualMachine.getVmId(), stepId, false);
							LogWriter.virtual.severe("Migration of VM - "+vmName+" stopped!");
							throw new Exception("Migration of VM - "+vmName+" stopped!");
						}
						
						// Live migration runs only when lockCheck returns true. The finally block
						// below releases virtualMachine.lock if this thread holds it, on success
						// as well as failure.
						if(virtualMachine.lockCheck())
						{
							LogWriter.virtual.severe("Started Running");
							
							// This local vmid shadows the field and is parsed from the VM_ID in
							// vmDetails, which may have been replaced by the backup details merged
							// above.
							Long vmid = Long.parseLong(vmDetails.get("VM_ID").toString());
							String newVMname = vmDetails.get("NEW_VM_NAME").toString();
							
							// A return value of 0 from the live migration is treated as failure
							// and sets the migration status to 0 through the outer catch.
							if (VMRestoreServer.liveMigrateNow(migrationIdentifier,vmid, destinationHostId, options.get("DATASTORE").toString(), new JSONObject(options.get("RESOURCE_POOL_OBJECT").toString()), newVMname, INSTANT_RECOVERY_STEP_WEIGHTAGE)==0)
							{
								throw new Exception("Migration failed");
							}

							InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, 1);

								LogWriter.virtual.severe("Migration of VM - "+vmDetails.get("VM_NAME")+" successful!");	
							
							if(vmopSource != null){
								vmopSource.closeConnection();
							}
						}
						
					}
					else
					{
						VirtualMachineMigrateThread virtualMachineMigrateThread = new VirtualMachineMigrateThread(vmDetails,vmop,vmopSource, destinationHostId,restoreDetails.getLong("RESTORE_HOST_ID"),restoreIdentifier,migrationIdentifier, INSTANT_RECOVERY_STEP_WEIGHTAGE, options);
					
						// run() is invoked directly, so the migration thread's work happens on the
						// calling thread before this method returns.
						virtualMachineMigrateThread.run();
					}
					
				}
			}
		}
		catch(Exception e)
		{
			// Failures are not rethrown. The caller sees only the status 0, and only the source
			// connection is closed here.
			InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, 0);
			if(vmopSource != null){
				vmopSource.closeConnection();
			}
			e.printStackTrace();
		}
		finally
		{
			if(virtualMachine!=null)
			{
			if(virtualMachine.lock.isHeldByCurrentThread())
				virtualMachine.lock.unlock();
			}
		}
	}

	/**
	 * Ends the instant recovery session. It first unregisters the VM on the target if it still
	 * exists, then terminates the proxy client processes stored for this session. It stops the
	 * file mounter driver only when no other active instant recovery uses the same NFS proxy, then
	 * deletes the VM folder from the proxy share. The final status is Unmounted, Unmounted with
	 * errors, or Unmounting failed when an exception escapes.
	 */
	public void stopInstantRecovery()
	{
		LogWriter.virtual.info("API Called : InstantRecovery.stopInstantRecovery()");
		Date tempDate = new Date();
		boolean errorOccured = false;
		NativeException nativeException = new NativeException();
		Hashtable nfsRepositoryDetails = new Hashtable();
		try 
		{
		    // The recovered VM and the NFS proxy are read from the database rows of this restore,
		    // not from the constructor options.
		    Hashtable instantRecoveredVmDetails = InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(restoreIdentifier);
		    Hashtable originalVmDetails = RevertUtil.getVMDetails((Long)instantRecoveredVmDetails.get("VM_ID"));
		    JSONObject restoreOptionsFromDb = VMRestoreServer.getOptions("RMPVMRestore", "RESTORE_IDENTIFIER", restoreIdentifier);
			Long nfsserverIdentifier = restoreOptionsFromDb.getLong("NFS_IDENTIFIER");
		    Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsserverIdentifier);
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Unmounting in progress", "Stopping " + "instant recovery");
			
			long refreshStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Gathering required information for finalising instant recovery", 0, RUNNING, "Gathering required information for finalising instant recovery", vmid, 0, false);
			
			VMConfigurationServer.refreshServerDetails(new JSONArray());
			// A deleted VM skips the unload. Process termination and folder cleanup still run, and
			// errorOccured makes the final status Unmounted with errors.
			if(Boolean.parseBoolean(vmDetails.get("IS_DELETED").toString()))
			{
				errorOccured = true;
				LogWriter.virtual.severe("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] has been deleted from the environment"); 
			    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Gathering required information for finalising instant recovery", (new Date()).getTime()-tempDate.getTime(), NOTICE, "The recovered machine virtual machine has been deleted or moved", vmid, refreshStepId, false);
			}
			else
			{
				LogWriter.virtual.info("Virtual machine ["+vmDetails.get("VM_NAME").toString()+"] exists in the environment");
			    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Gathering required information for finalising instant recovery", (new Date()).getTime()-tempDate.getTime(), SUCCESS, "Primary information processed", vmid, refreshStepId, false);

				long connectStepId = -1;
				try
				{
					tempDate = new Date();
					connectStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to server " + destinationServerDetails.getString("servername"), 0, RUNNING, "Trying to contact server " + destinationServerDetails.getString("servername"), vmid, 0, false);
					vmop = InstantRecoveryUtil.connectToServer(destinationHostDetails, destinationServerDetails);
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to server " + destinationServerDetails.getString("servername"), (new Date().getTime())-tempDate.getTime(), SUCCESS, "Connection to server has been established", vmid, connectStepId, false);
				}
				catch(Exception ex)
				{
					vmop = null;
					// A failed connect is recorded but not thrown; the unload below is skipped
					// without setting errorOccured.
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connecting to server " + destinationServerDetails.getString("servername"), (new Date().getTime())-tempDate.getTime(), FAILURE, destinationServerDetails.getString("servername") + ": " + ex.getMessage(), vmid, connectStepId, false);
				}
				
				if(vmop != null)
				{
					tempDate = new Date();
					long loadVmStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Preparing to unload the virtual machine.", 0, RUNNING, "Preparing to unload the virtual machine.", vmid, 0, false);
	
					LogWriter.virtual.info("Going to stop publishing the virtual machine");
					
					try
					{
						// Loads the VM by name and instance UUID with the third argument true,
						// unlike the false used in startInstantRecovery and migrateVirtualMachine.
						if(!vmop.loadVMObject(vmDetails.get("VM_NAME").toString(), vmDetails.get("INSTANCE_UUID").toString(), true))
						{
							VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Preparing to unload the virtual machine", (new Date().getTime())-tempDate.getTime(), FAILURE, "Error occurred while loading the virtual machine. The virtual machine might have been moved or unregistered.", vmid, loadVmStepId, false);
							throw new Exception("Unable to load vm object");
						}
						
						// These intermediate RUNNING rows reuse loadVmStepId, so the single
						// history row shows progress from loading to powering off to
						// unregistering.
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine has been loaded. Trying to power down the virtual machine.", 0, RUNNING, "Virtual machine has been loaded", vmid, loadVmStepId, false);
						if(!vmop.powerOffVM())
						{
							VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Preparing to unload the virtual machine", (new Date().getTime())-tempDate.getTime(), FAILURE, "Error occurred while powering down the virtual machine", vmid, loadVmStepId, false);
							throw new Exception("Unable to power off vm");
						}
											
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine has been powered off. Trying to unregister the virtual machine.", 0, RUNNING, "Virtual machine has been powered off", vmid, loadVmStepId, false);
						
						try
						{
							// Reconnects before unregistering; a failed reconnect is only printed.
							try { vmop.reconnect(false); } catch (Exception e1) { e1.printStackTrace(); }
							vmop.unregisterVM(vmDetails.get("INSTANCE_UUID").toString());
						}
						catch(Exception e)
						{
							VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Preparing to unload the virtual machine", (new Date().getTime())-tempDate.getTime(), FAILURE, "Error occurred while unregistering the virtual machine", vmid, loadVmStepId, false);
							throw new Exception("Unable to unregister the virtual machine");
						}

						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Virtual machine has been unregistered", (new Date().getTime())-tempDate.getTime(), SUCCESS, "Virtual machine has been unregistered", vmid, loadVmStepId, false);

					}
					catch(Exception e)
					{
						// Any unload failure is recorded through errorOccured, and cleanup of
						// processes, driver and folder still continues.
						errorOccured = true;
						e.printStackTrace();
					}
				}
			}
			try{
				//get stored client process IDs
				JSONArray clientProcessIds = (JSONArray) instantRecoveredVmDetails.get("CLIENT_PROCESS_IDS");
				String repoIPAddress = nfsServerRow.get("NFS_SERVER_NAME").toString();
				String domain = "";
				String user = "";
				// Same credential split as in startInstantRecovery: "dom\svc" gives domain "dom"
				// and user "svc".
				String[] userName = nfsServerRow.get("NFS_USER_NAME").toString().split("\\\\");
				if(userName.length>1){
					domain = userName[0];
					user = userName[1];
				}
				else{
					user = userName[0];
				}
				nfsRepositoryDetails.put("REPOSITORY_IP", repoIPAddress);
				nfsRepositoryDetails.put("REPOSITORY_DOMAIN", domain);
				nfsRepositoryDetails.put("REPOSITORY_USER", user);
				nfsRepositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
			        //stop client processes
				for (int i=0; i<clientProcessIds.length(); i++) {
					int result = RMPMountManagerRemote.terminateUserMode(nfsRepositoryDetails, clientProcessIds.getInt(i));
					// Only the two RPC error codes lead to a service restart and a single retry,
					// and that retry happens only if the restart returns 16. Other non-zero
					// results are not retried or logged.
					if(result<0 && (result == -1722 || result == -1726)){
						LogWriter.virtual.info("Going to retry termination of processId "+clientProcessIds.getInt(i)+"did not work");
						int res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*","C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat",true);
						if(res == 16)
						{
							int rpcResultRetry = RMPMountManagerRemote.terminateUserMode(nfsRepositoryDetails, clientProcessIds.getInt(i));
							if(rpcResultRetry!=0){
								LogWriter.virtual.info("Retry of processId "+clientProcessIds.getInt(i)+"did not work");
							}
						}
					}
				}
		    }catch(Exception e){
		    	LogWriter.virtual.info("Exception while stopping client processes");
		    	e.printStackTrace();
		    }
			
			// unmount nfs 
			String nfsServerIp = (String) nfsRepositoryDetails.get("REPOSITORY_IP");
			// Locking on the class makes concurrent stops within this process check for other
			// active sessions and stop the driver one at a time.
			synchronized(InstantRecoveryTask.class)
			{ 
			// Selects other instant recovery restores (RESTORE_TYPE_INT 6) whose status is Started
			// or Mounted, excluding this restore.
			Criteria cr=new Criteria(Column.getColumn("RMPVMRestore","RESTORE_TYPE_INT"),IR,QueryConstants.EQUAL);
			Criteria cr1=new Criteria(Column.getColumn("RMPVMRestore","RESTORE_STATUS"),"Started",QueryConstants.EQUAL);
			Criteria cr2=new Criteria(Column.getColumn("RMPVMRestore","RESTORE_STATUS"),"Mounted",QueryConstants.EQUAL);
			Criteria cr3=new Criteria(Column.getColumn("RMPVMRestore","RESTORE_IDENTIFIER"),restoreIdentifier,QueryConstants.NOT_EQUAL);
			Criteria cr4=cr1.or(cr2);
			Criteria mainCr=cr.and(cr4);
			mainCr=mainCr.and(cr3);
			SelectQuery squery =new SelectQueryImpl(Table.getTable("RMPVMRestore"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore","RESTORE_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore","OPTIONS"));
			squery.setCriteria(mainCr);
			DataObject dataObject1 = CommonUtil.getPersistenceLite().get(squery);
			if(!dataObject1.isEmpty()){
				Iterator iterator = dataObject1.getRows("RMPVMRestore");
				boolean isNfsInUse = false;
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					JSONObject options = new JSONObject(r.get("OPTIONS").toString());
					// The int from the options is widened and compared by value with the Long
					// identifier. Another Mounted session on proxy 3, while this one also uses
					// proxy 3, keeps the driver running.
					if(options.getInt("NFS_IDENTIFIER")==nfsserverIdentifier){
						isNfsInUse = true;
						break;
					}
				}
				// When no other active session uses this proxy, the driver is stopped through the
				// remote mount manager in both branches.
				if(!isNfsInUse){
					try {
						if((InetAddressValidator.getInstance().isValid(nfsServerIp) && InetAddress.getByName(nfsServerIp).isAnyLocalAddress()) || InstantRecoveryUtil.getRmpServerName().trim().equals(nfsServerIp.trim())){
							RMPMountManagerRemote.stopRMPDriver(nfsRepositoryDetails);
							LogWriter.virtual.info("RMPServer and NFS are the same machine");
						} else{
							LogWriter.virtual.info("RMPserver and NFS are two different machines");
							RMPMountManagerRemote.stopRMPDriver(nfsRepositoryDetails);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				try {
					if((InetAddressValidator.getInstance().isValid(nfsServerIp) && InetAddress.getByName(nfsServerIp).isAnyLocalAddress()) || InstantRecoveryUtil.getRmpServerName().trim().equals(nfsServerIp.trim())){
						RMPDriverManager.getDriverManager().stopDriver("IR");
						LogWriter.virtual.info("RMPServer and NFS are the same machine");
					} else{
						LogWriter.virtual.info("RMPserver and NFS are two different machines");
						RMPMountManagerRemote.stopRMPDriver(nfsRepositoryDetails);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
			//Delete files from nfs folder path
			tempDate = new Date();
			long cleanUpStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Cleaning up the NFS proxy", 0, RUNNING, "Cleaning up the NFS proxy.", vmid, 0, false);

			// The same UNC folder path as in startInstantRecovery. The share is connected at the
			// datastore level, one directory above the VM folder, before the folder is deleted.
			String vmfolderPath = File.separator+File.separator+nfsServerRow.get("NFS_SERVER_NAME")+File.separator+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+"$"+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1]+InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH"))+nfsServerRow.get("DATASTORE_NAME")+File.separator+originalVmDetails.get("INSTANCE_UUID")+".rmp_IR";
			String dataStorePath = File.separator+File.separator+nfsServerRow.get("NFS_SERVER_NAME")+File.separator+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0]+"$"+((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1]+InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH"))+nfsServerRow.get("DATASTORE_NAME");
			Hashtable repositoryDetails = new Hashtable();
			repositoryDetails.put("REPOSITORY_PATH", dataStorePath);
			repositoryDetails.put("USERNAME", nfsServerRow.get("NFS_USER_NAME").toString());
			repositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
			// Cleanup proceeds only if the connect call returns true and the native exception
			// holder reports no error.
			if(VMNativeHandler.validateConnectRepository(repositoryDetails, "connect", nativeException)&& !nativeException.isExceptionOccured())
			{
				LogWriter.virtual.info("NFS proxy share path connected");
			
				File vmFolder=new File(vmfolderPath);
				// A missing folder counts as successful cleanup. A failed deletion becomes a
				// NOTICE and sets errorOccured.
				if(vmFolder.exists())
				{
					try{
						FileUtils.deleteDirectory(vmFolder);
						LogWriter.virtual.info("Files cleaned up at "+vmfolderPath);
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Cleaning up the NFS proxy", (new Date().getTime()) - tempDate.getTime(), SUCCESS, "Files cleaned up.", vmid, cleanUpStepId, false);
					}catch(Exception e){
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Cleaning up the NFS proxy", (new Date().getTime()) - tempDate.getTime(), NOTICE, "Files could not be deleted.", vmid, cleanUpStepId, false);
						errorOccured = true;
						LogWriter.virtual.info("Files could not be cleaned up at "+vmfolderPath);
						e.printStackTrace();
					}
				}
				else
				{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Cleaning up the NFS proxy", (new Date().getTime()) - tempDate.getTime(), SUCCESS, "Files cleaned up. No files were found.", vmid, cleanUpStepId, false);
				}
				// The share is disconnected only for proxies whose IS_LOCAL is false; a local
				// proxy stays connected.
				if(nfsServerRow!=null && !Boolean.valueOf(nfsServerRow.get("IS_LOCAL").toString()))
				{
					VMNativeHandler.validateConnectRepository(repositoryDetails, "disconnect", nativeException);
					LogWriter.virtual.info("NFS proxy disconnected");
				}
			}
			else
			{
				// The folder path is included in the failure text so it can be deleted by hand.
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Cleaning up the NFS proxy", (new Date().getTime()) - tempDate.getTime(), FAILURE, "Could not establish a connection to the NFS server. You may have to manually delete the directory " + vmfolderPath, vmid, cleanUpStepId, false);
				LogWriter.virtual.severe("Unable to validate NFS proxy for cleaning up instant recovery");
				errorOccured = true;
			}

			if(errorOccured)
			{
				VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Unmounted with errors", "Instant recovery has been successfully finalized.");
			}
			else
			{
				VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Unmounted", "Instant recovery has been successfully finalized.");
			}
			
		}
		catch(Exception e)
		{
			// Reached only by exceptions that escape the inner handlers, for example while reading
			// the recovery or NFS rows at the start.
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, 0, "Unmounting failed", "Instant Recovery could not be safely stopped.");
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				// Closes the target connection and refreshes the server inventory on every exit
				// path; errors here are only printed.
				if (vmop!=null) {
					vmop.closeConnection();
				}
				VMConfigurationServer.refreshServerDetails(new JSONArray());
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
		}
	}
}
