package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VMConfigStore;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.exceptions.MigrationCompatibilityException;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer {
	
	/**
	 * Migrates a VM to another host by creating a copy there and copying disks: a full copy, then
	 * an incremental copy from a second snapshot, then an optional power on. Returns 1 on success
	 * and 0 on any failure that reaches the outer catch. Each step is recorded with status -1
	 * (started), 1 (done), 0 (failed) or 2 (needs manual action).
	 */
	public static int liveMigrateNow(Long operationIdentifier , Long vmid, Long destinationHostId, String datastoreName, JSONObject resourcePoolObject, String newvmName, int migrationType)
	{
		LogWriter.virtual.info("API called: VMConfiyrationServer.migrateVM(  "+ vmid+","+destinationHostId + "," + datastoreName +","+resourcePoolObject+","+newvmName+")"); 
		int status = 0;
		Hashtable<Object, Object> destinationServerDetails = null;
		Integer port=0;
		Hashtable sourceServerDetails= new Hashtable<Object,Object>();
		Hashtable vmDetails = null;
		VMOperations vmOpSource = null;
		VMOperations vmOpDest = null;
		String uuid = null;
		String vmName = null;
		VirtualMachineConfigSpec vmconfigSpec = null;
		VirtualMachineConfigInfo vmconfigInfo = null;
		JSONArray newvmDiskDetails = null;
		long stepId  = 0;
		Long fullRestime = 0l;
		Long createVMtime = 0l;
		Long snapShotRemovalTime = 0l;
		Long sourceHostId = 0l;
		boolean isDeleted = true;
		boolean isDisabled = true;
		boolean isLicensed = true;
		Boolean isStateRequired = false;
		try 
		{
			try
			{
				String serverName = null;
				String userName = null;
				String password = null;
				vmDetails = RevertUtil.getVMDetails(vmid);
				vmDetails.put("NEW_VM_NAME", newvmName);
				sourceHostId = Long.parseLong(vmDetails.get("VSPHERE_HOST_ID").toString());
				uuid = vmDetails.get("INSTANCE_UUID").toString();  
				vmName = vmDetails.get("VM_NAME").toString();
		        sourceServerDetails = RevertUtil.getServerDetails(sourceHostId);
		        serverName = (String)sourceServerDetails.get("SERVER_NAME");
				userName = (String)sourceServerDetails.get("USER_NAME");
				password = (String)sourceServerDetails.get("PASSWORD");
				port = Integer.parseInt(sourceServerDetails.get("PORT").toString());
				isDeleted = Boolean.valueOf(sourceServerDetails.get("IS_DELETED").toString());
				isDisabled = Boolean.valueOf(sourceServerDetails.get("IS_DISABLED").toString());
				isLicensed = Boolean.valueOf(sourceServerDetails.get("IS_LICENSED").toString());
				// Both source and destination are connected before any work, so a bad destination
				// fails early; these errors are logged and rethrown to return 0.
				vmOpSource = connectToServer(serverName , userName, password, port,operationIdentifier,vmid , isDeleted , isDisabled , isLicensed,migrationType);
				
				String vmxSpec = null;
				if (vmOpSource.loadVMObject(vmName, uuid, true))
				{
					vmxSpec = "moid="+vmOpSource.getVmxSpec();
					sourceServerDetails.put("VMXSPEC", vmxSpec);
					sourceServerDetails.put("SSL", vmOpSource.getSSLThumbPrint());
				}
				LogWriter.virtual.severe("sourceServerDetails "+vmOpSource.getVmxSpec()+" , "+vmOpSource.getSSLThumbPrint());

				destinationServerDetails = RevertUtil.getServerDetails(destinationHostId);
				serverName = (String)destinationServerDetails.get("SERVER_NAME");
				userName = (String)destinationServerDetails.get("USER_NAME");
				password = (String)destinationServerDetails.get("PASSWORD");
				port = Integer.parseInt(destinationServerDetails.get("PORT").toString());
				isDeleted = Boolean.valueOf(destinationServerDetails.get("IS_DELETED").toString());
				isDisabled = Boolean.valueOf(destinationServerDetails.get("IS_DISABLED").toString());
				isLicensed = Boolean.valueOf(destinationServerDetails.get("IS_LICENSED").toString());
				vmOpDest = connectToServer(serverName , userName, password, port,operationIdentifier,vmid , isDeleted , isDisabled , isLicensed,migrationType);
				LogWriter.virtual.severe("destinationServerDetails "+vmOpDest.getVmxSpec()+" , "+vmOpDest.getSSLThumbPrint());
				
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				throw e;
			}
			String homeDir = System.getProperty("server.home");
			// Keeps homeDir up to and including its first backslash of a double-backslash pair,
			// then appends the vm id as a folder. If homeDir has no "\\\\", indexOf returns -1 and
			// the prefix is empty, so the path becomes "\\<vmid>\\". A null server.home throws
			// here and the outer catch returns status 0.
			String repoPath = homeDir.substring(0,homeDir.indexOf("\\\\")+1)+"\\"+vmid+"\\";
			File dir = new File(repoPath);
			if(dir.exists()==false)
				dir.mkdirs();
			// Stage 0 reads the source VM config; stage 2 is called again later to take the
			// snapshot for the incremental copy.
			vmconfigInfo = vmOpSource.getVMConfigInfo(uuid, operationIdentifier, vmid , 0,migrationType);
			// persist the full vm config information (vmx)
			VMConfigStore.backupVMConfigInfo(vmconfigInfo, repoPath);
			// read it back as the spec for creating the new vm
		    vmconfigSpec = VMConfigStore.restoreVMConfigInfo(repoPath, true);
		    
		    // The summary file written by the backup is removed so only the config stays in the
		    // per-vm folder until the folder is deleted.
		    File file = new File(repoPath +"VirtualMachine_Summary.xml");
            if (file.delete())
            	LogWriter.virtual.info("Deleting file : "+ file.getName() + " file.getAbsolutePath() "+file.getAbsolutePath());
            
            
        if(migrationType == VirtualConstants.LIVE_MIGRATION)
		{ 
			try 
			{
				Criteria crit = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),operationIdentifier,0);
	            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", crit);
	            // size() returns -1 when the table has no rows, so this skips the lookup for an
	            // unknown restore identifier.
	            if (dataObject.size("RMPVMRestore")!= -1) 
	            {
	                Row vRestoreRow = dataObject.getFirstRow("RMPVMRestore");
	                
	                // The loop runs at most once because of the break; it only guards against a
	                // null OPTIONS column. Failures here are logged and treated as no state
	                // requirement.
	                while (vRestoreRow.get("OPTIONS")!= null)
	                {
	                	JSONObject options = new JSONObject(vRestoreRow.get("OPTIONS").toString());
	                	if(options.has("IS_STATE_REQUIRED"))
	                	{
	                		
	                		isStateRequired = Boolean.parseBoolean(options.get("IS_STATE_REQUIRED").toString());
	                		
		                	LogWriter.virtual.info(" isStateRequired retrieved successfully : "+isStateRequired);
	                	}
	                	break;
	                }
	             }
			 }
			catch (Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			 }
		}
        
		// When state sync is requested, its result is returned directly and the rest of this
		// method is skipped. A MigrationCompatibilityException falls through to the normal copy
		// path below, while any other exception returns 0. The temporary folder is deleted in
		// every case.
		if(isStateRequired) {
			JSONObject options = new JSONObject(); 
			options.put("RESOURCE_POOL_OBJECT", resourcePoolObject);
			options.put("DATASTORE", datastoreName);
			options.put("MIGRATION_TYPE", migrationType);
			options.put("REPOSITORY_VM_PATH", repoPath);
			try {
				int result = stateSync(operationIdentifier, sourceHostId, destinationHostId,sourceServerDetails,destinationServerDetails, vmOpSource,vmOpDest, vmDetails, vmconfigSpec,options);
				return result;
			}
			catch(MigrationCompatibilityException m) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(m));
			}
			catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				return 0;
			}
			finally
			{
				FileUtils.deleteDirectory(dir);
			}
		}
		else {
			FileUtils.deleteDirectory(dir);
		}
			
			JSONObject resourcepoolInfo = new JSONObject();
			resourcepoolInfo.put("resourcepooltype",resourcePoolObject.get("resPoolType"));
			resourcepoolInfo.put("resourcepoolvalue",resourcePoolObject.get("resPoolValue"));
			resourcepoolInfo.put("resourcepoolname",resourcePoolObject.get("resPoolName"));
			// Change ids are captured before the full copy so the incremental pass can copy only
			// blocks changed since then.
			Hashtable changeDetails = vmOpSource.getChangeId();
			
			createVMtime = 0l;
			Date startDate = new Date();
			long stepid = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Creating VM - "+newvmName,createVMtime, -1, "Trying to create new VM", vmid, 0l, false, migrationType);
			try {
				newvmDiskDetails = vmOpDest.createDuplicateVM(newvmName, vmName, destinationHostId, resourcepoolInfo, true, vmconfigSpec, datastoreName, operationIdentifier);
				createVMtime = new Date().getTime() - startDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Created VM - "+newvmName,createVMtime, 1, "New VM's has been created", vmid, stepid, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Creating VM - "+newvmName+" failed!",createVMtime, 0, e.getMessage(), vmid, stepid, false, migrationType);
				throw new Exception("Creating VM - "+newvmName+" failed!");
			}
			
			// The new VM is looked up by name only (no uuid) to fill the destination moid and
			// thumbprint needed by the disk copy.
			if(vmOpDest.loadVMObject(newvmName, null, false)) {
					String vmxSpec = "moid="+vmOpDest.getVmxSpec();
					destinationServerDetails.put("VMXSPEC", vmxSpec);
					destinationServerDetails.put("SSL", vmOpDest.getSSLThumbPrint());
			}

			boolean isDiskWriteFailed = false;
			JSONObject options = new JSONObject();
			// copy the full disk data from source to the new vm
			try{
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName,fullRestime, -1, "Disks Reading and Writing started.", vmid, 0l, false, migrationType);
				options.put("MIGRATION_TYPE", migrationType);
				vmOpSource.copyDisksData(sourceServerDetails,destinationServerDetails,uuid,newvmDiskDetails,operationIdentifier, newvmName, vmid,options);
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName,0l, 1, "Disks Reading and Writing completed.", vmid, stepId, false, migrationType);
			} catch (Exception e) {
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName+ " failed.",0l, 0, e.getMessage(), vmid, stepId, false, migrationType);
				// A disk write failure is recorded but not thrown yet, so the snapshot below is
				// still removed first.
				isDiskWriteFailed = true;
			}		
			
			 snapShotRemovalTime = 0l;
			try {
				// The snapshot is removed even after a failed copy. A removal failure is logged as
				// status 2 (manual action) and does not stop the migration.
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName,0l, -1, "Attemting to remove snapshot of "+vmName, vmid, 0l, false, migrationType);
				vmOpSource.deleteSnapShot();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName,snapShotRemovalTime, 1, "Snapshot was successfully removed", vmid, stepId, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName,snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId, false, migrationType);
			}
			// Throwing after snapshot cleanup lands in the outer catch, which makes the method
			// return 0.
			if(isDiskWriteFailed) throw new Exception("Writing Disks failed");
			
			boolean isSnapshotCreationRejected = false;
			// take a new snapshot for the incremental copy
			try
			{
				// If the source rejects a new snapshot, the incremental pass is skipped and the
				// migration continues using the full copy alone.
				vmOpSource.getVMConfigInfo(uuid, operationIdentifier, vmid , 2,migrationType);
			}
			catch(Exception e)
			{
				isSnapshotCreationRejected = true;
				LogWriter.virtual.severe("Snapshot creation rejection for Incremental disk writing. Hence going to skip the incremental disk writing ");
			}
			// Incremental copy sends data written during the full copy, then removes its own
			// snapshot, again before failure is reported.
			if(!isSnapshotCreationRejected) {
				Date tempDate = null;
			try {	
				tempDate = new Date();
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName,0l, -1, "Disks Reading and Writing started.", vmid, 0l, false, migrationType);
				vmOpSource.copyIncrementalDisksData(sourceServerDetails,destinationServerDetails,uuid,newvmDiskDetails,operationIdentifier,newvmName, vmid,changeDetails,options);
				long timeTaken = new Date().getTime() - tempDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName,timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId, false, migrationType);
			} catch (Exception e) {
				// tempDate is always set before the try body can throw, so this subtraction cannot
				// see null.
				long timeTaken = new Date().getTime() - tempDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName+ " failed.",timeTaken, 0, e.getMessage(), vmid, stepId, false, migrationType);
				isDiskWriteFailed = true;
			}		
			try {
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName,0l, -1, "Attemting to remove snapshot of "+vmName, vmid, 0l, false, migrationType);
				vmOpSource.deleteSnapShot();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName,snapShotRemovalTime, 1, "Snapshot was successfully removed", vmid, stepId, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName,snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId, false, migrationType);
			}
		}
			if(isDiskWriteFailed) throw new Exception("Writing Buffered Data to Disks failed");
		// power on status is read from db
			try {
				boolean powerOnStatus = false;
				Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), operationIdentifier,0);
				DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
				// Without a restore row, powerOnStatus stays false and the VM is left off.
				if(dataObject.size("RMPVMRestore")!=-1) {
					Row row = dataObject.getFirstRow("RMPVMRestore");
					powerOnStatus =  Boolean.parseBoolean(row.get("POWER_ON_STATUS").toString());
				}
				if(powerOnStatus)
				{
					stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName,0l, -1, "Attempting to power on vm "+vmName, vmid, 0l, false, migrationType);
					vmOpDest.powerOnVM(false);
					stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName,0l, 1, "Power on VM - "+vmName+" success", vmid, stepId, false, migrationType);
				}
			}
			catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to power on VM - "+newvmName,0l, 2, "Power on VM failed!", vmid, stepId, false, migrationType);
			}
			if(migrationType == VirtualConstants.LIVE_MIGRATION) { 
				try {
					// Marks this vm as migrated in the live migrate list; update errors are only
					// logged.
					Criteria crit1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "VM_ID"), vmid,0);
					Criteria crit2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), operationIdentifier,0);
					DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist",crit1.and(crit2) );
					if(dataObject.size("rmplivemigratevmslist")!=-1){
						
						LogWriter.virtual.info("Inside VMRestoreServer updating live migrate status for vmid size ! = -1"+vmid+","+vmName+"");
						Row row = dataObject.getFirstRow("rmplivemigratevmslist");
						row.set("LIVE_MIGRATE_STATUS", 1); 
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
					}
					catch(Exception e) {
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					
				}}
 			// Reached only when no step above threw out to the outer catch.
 			status=1;
		}
		catch (Exception e) 
		{
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Logs every file in the folder and returns true if any ends with ".vmemrenamed". A missing
	 * folder makes list() return null, and the loop then throws.
	 */
	public static boolean printAllFilesDownloaded(String path) 
       {
		LogWriter.virtual.info("API called: VMRestoreServer.printAllFilesDownloaded("+path+")");
       	boolean isVmemPresent = false;
       	try {
       		
           File folder = new File(path);
           String[] filesList = folder.list();

           for(String fileName : filesList) {
               if(fileName.endsWith(".vmemrenamed")) {
               	isVmemPresent=true;
               }
               LogWriter.virtual.info("Inside VMRestoreServer.printAllFilesDownloaded File : "+fileName);
           }
       	}catch(Exception e) {
       		LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
       		throw e;
       	}
       	return isVmemPresent;
       }
	
	public static String convertUuid(String uuid)
	{
	  LogWriter.virtual.info("API called: VMRestoreServer.convertUuid("+uuid+")");
	  try
	  { 
		// Null input returns null before logging anything beyond the call line.
		if(uuid==null) 
			 return null;
		
		// Dashes are removed first so only the hex digits are grouped; a standard 36-character
		// UUID gives 32 digits.
		uuid = uuid.replaceAll("-","");
		char[] arr = uuid.toCharArray();
		 int ivalue = 0 , jvalue = 0;
		 char [] array = new char[48];
		 // put a space after every two hex digits and a dash in the middle
		 for(char c : arr)
		 {
		   array[jvalue++]=c;
		   // ivalue counts source characters, so a space follows every odd index, that is after
		   // each pair of hex digits.
		   if(ivalue++%2==1)
		    array[jvalue++]=' ';
		  }
		array[23]='-';
		// Joins the first 47 chars: 32 hex digits each with a following space make 48 slots, and
		// the trailing space is dropped. Example: "4203a1b2-..." becomes "42 03 a1 b2 ... -..."
		// with a dash replacing the space at index 23, in the middle. Input with more than 32 hex
		// digits overflows the array and the catch returns null.
		return new String(array,0,47);
     }
	 catch(Exception e)
	   {
		 LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	     return null;
	   }
	}
	
}
