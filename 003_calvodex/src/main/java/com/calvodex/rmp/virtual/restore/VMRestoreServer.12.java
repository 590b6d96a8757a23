package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualMachineFilesDownloader;
import com.calvodex.rmp.virtual.exceptions.MigrationCompatibilityException;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer
{

/**
 * Moves a VM from source to destination host and carries its suspended state across. The steps
 * are: CPU check, copy the vmx with new UUIDs, register and reconfigure, full disk copy, suspend
 * the source, move the state files, drop the snapshot, incremental disk copy, drop the snapshot
 * again, power on, then mark the live migrate row. Returns 1 when the flow reaches the end and 0
 * when any step throws. MigrationCompatibilityException is the one exception rethrown, so the
 * caller can fall back to live migration without state.
 */
public static int stateSync(Long operationIdentifier,Long sourceHostId,Long destinationHostId,Hashtable sourceServerDetails,Hashtable destinationServerDetails,VMOperations vmOpSource,VMOperations vmOpDest, Hashtable vmDetails, VirtualMachineConfigSpec vmconfigSpec,JSONObject options) throws Exception
{
    String vmName 					= (String) vmDetails.get("VM_NAME");
	String newvmName				= (String) vmDetails.get("NEW_VM_NAME");
    Long vmid	 					= (Long) vmDetails.get("VM_ID");
	String uuid 					= (String)vmDetails.get("INSTANCE_UUID");
	 
    JSONArray newvmDiskDetails = new JSONArray();
    String datastoreName                 	= options.getString("DATASTORE");
    String repoPath 						= options.getString("REPOSITORY_VM_PATH");
   

    int migrationType = options.getInt("MIGRATION_TYPE");
    JSONObject resourcePoolObject = options.getJSONObject("RESOURCE_POOL_OBJECT");
   
    try
    {

        // The state file can only resume on a compatible CPU, so this check must come before any
        // files are copied or any VM is registered.
        if (!checkCpuCompatibilty(sourceHostId, destinationHostId, vmOpSource, vmOpDest))
        {
            LogWriter.virtual.info("CpuCompatibilty check failed! Going through Live Migration without state");
            throw new	MigrationCompatibilityException("CpuCompatibilty check failed! Going through Live Migration without state");
        }
LogWriter.virtual.info("checkCpuCompatibilty successful. Proceeding with State Migration");

        Hashtable repositoryDetails = new Hashtable();      
        String datacenterName = vmOpSource.getDatacenterName(sourceHostId);         
        String datacenterNameDestination = vmOpDest.getDatacenterName(destinationHostId);

  String directoryNameDestination = newvmName;

  // Picks a destination folder that does not exist yet by appending "_1" until the name is free.
  // For example, "web" becomes "web_1", then "web_1_1".
  while(vmOpDest.checkFolderExistence(datacenterNameDestination, datastoreName, directoryNameDestination))
  {
   directoryNameDestination = directoryNameDestination + "_1";
  }
  // Element 0 is read below, so this list must not be empty.
  ArrayList<Hashtable> originalDiskNames = vmOpSource.getOriginalDiskNames(directoryNameDestination);

  String diskFileName = originalDiskNames.get(0).get("DISK_FILENAME").toString();

  //diskFileName would be [DATASTORE_NAME] VM_NAME/VM_NAME.vmdk
  String datastoreNameSource = diskFileName.substring(diskFileName.indexOf("[")+1,diskFileName.indexOf("]"));

  repositoryDetails.put("REPOSITORY_VM_PATH", repoPath);

  // Change IDs are captured before the full disk copy. The incremental copy further down uses them
  // to send only the blocks written after this point.
  Hashtable changeDetails = vmOpSource.getChangeId();

  
  //copying vmx file alone from source to repository
  Long timeTaken = 0L; 
  Date tempDate = new Date();
  // Step status codes used in this method: -1 when a step starts, 1 on success, 0 on failure, and
  // 2 when the flow carries on but the user must act. The returned step id ties the closing update
  // to the opening row.
  Long stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", 0L, -1, "Downloading and Uploading files", vmid, 0L,false,migrationType); 
  VirtualMachineFilesDownloader vmFilesDownloader = null;
  JSONObject uuids = null;
  String vmxFileName = null;
  try          
  {
   vmFilesDownloader = new VirtualMachineFilesDownloader(vmOpSource, vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
   vmFilesDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
         String vmxPathName = vmOpSource.getVmxPathName(vmName);
         if(vmxPathName!=null)
         {
          // Keeps the base name between the last "/" and ".vmx". For example, "[ds1] my vm/my
          // vm.vmx" gives "my vm", stored as "my%20vm". If the path is null, vmxFileName stays
          // null and registration receives null.
          vmxFileName = vmxPathName.substring(vmxPathName.lastIndexOf("/")+1,vmxPathName.lastIndexOf(".vmx"));
          repositoryDetails.put("VMX_FILE_NAME", vmxFileName.replaceAll("\\ ","%20"));
         }
         
         uuids = vmOpDest.generateUuids(destinationHostId);
         JSONObject convertedUuids = new JSONObject();   
         convertedUuids.put("BIOS_UUID", convertUuid(uuids.getString("BIOS_UUID")));
         convertedUuids.put("INSTANCE_UUID",convertUuid(uuids.getString("INSTANCE_UUID")));         
         // Writes the new name and the destination-generated UUIDs into the downloaded vmx. This
         // way the registered copy does not share identity with the source VM.
         editConfiguration(repositoryDetails.get("REPOSITORY_VM_PATH").toString()+"\\vmfiles",false,null,newvmName,null,null,null,convertedUuids);
            
         //uploading vmx file alone to datastore of destination server.

                repositoryDetails.put("DIRECTORY_NAME", directoryNameDestination);
                VirtualMachineFilesDownloader vmFilesUploader = new VirtualMachineFilesDownloader(vmOpDest, directoryNameDestination, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
      vmFilesUploader.putVMFiles(datastoreName);
      // The session is reconnected after the upload, before the registration calls that follow.
      vmOpDest.reconnect(false);
      timeTaken = new Date().getTime() - tempDate.getTime();
      InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", timeTaken, 1, "Downloading and Uploading files successful", vmid, stepId,false,migrationType);
  }
  catch(Exception e){
     InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files failed ", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);
     LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
     throw e;
  }
 tempDate = new Date();
 stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName, 0L, -1, "Registering and Reconfiguring VM", vmid, 0L,false,migrationType);           
 try {
     ManagedObjectReference dsmor = vmOpDest.registerVirtualMachine(vmxFileName,newvmName, resourcePoolObject, destinationHostId, datastoreName, datacenterNameDestination, directoryNameDestination);
   
   
    vmOpDest.printUuid(operationIdentifier, newvmName,uuids);

 
 // VMXSPEC and SSL are put into destinationServerDetails here because the disk copy calls below
 // read the destination through that table. If the VM object does not load, they are never set.
 if(vmOpDest.loadVMObject(newvmName, null, false))
 {
  String vmxSpec = "moid="+vmOpDest.getVmxSpec();
  destinationServerDetails.put("VMXSPEC", vmxSpec);
  destinationServerDetails.put("SSL", vmOpDest.getSSLThumbPrint());
 }

            newvmDiskDetails = vmOpDest.reconfigVirtualMachine(datastoreName, newvmName, directoryNameDestination, vmconfigSpec, dsmor,originalDiskNames,vmxFileName, null);                

            timeTaken = new Date().getTime() - tempDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName, timeTaken, 1, "Connection to server has been established", vmid, stepId,false,migrationType);   
        } catch(Exception e){
     InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName+" failed", timeTaken, 0,e.getMessage(), vmid, stepId,false,migrationType);           
     LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
     throw e;
    }
 LogWriter.virtual.severe("destHostDetails "+vmOpDest.getVmxSpec()+" , "+vmOpDest.getSSLThumbPrint());
 LogWriter.virtual.severe(" "+vmOpDest.getSSLThumbPrint());
 
         // A disk copy failure is logged as its own step, then turned into a plain Exception. The
         // outer catch therefore returns 0 rather than rethrowing.
         boolean isDiskWriteFailed = false;        
        Date startDate = new Date(); 
        try {
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName, 0L, -1,"Disks Reading and Writing started.", vmid, 0L,false,migrationType);
            vmOpSource.copyDisksData(sourceServerDetails, destinationServerDetails, uuid, newvmDiskDetails, operationIdentifier, newvmName,vmid,options);
            timeTaken = new Date().getTime() - startDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName, timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId,false,migrationType);      
        } catch(Exception e) {
            timeTaken = new Date().getTime() - startDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName+" failed.", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);      
            isDiskWriteFailed = true;
        }

        if(isDiskWriteFailed)
        {          
            throw new Exception("Writing Disks failed");
        }

 tempDate = new Date();
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Suspending vm "+newvmName, 0L, -1, "Attempting to suspend vm "+vmName, vmid, 0L,false,migrationType);
        
        try{
            // The source must be suspended before the second download, so that its vmx holds the
            // checkpoint line and the suspend files exist.
            vmOpSource.suspendVM();
            timeTaken = new Date().getTime() - tempDate.getTime();        
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Suspending vm "+newvmName, timeTaken, 1, "Suspending VM - "+vmName+" success", vmid, stepId,false,migrationType);
        } catch(Exception e) {  
            timeTaken = new Date().getTime() - tempDate.getTime();
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to suspend VM - "+newvmName, 0L, 0, "Suspend VM failed!", vmid, stepId,false,migrationType); 
            throw new Exception("Unable to suspend VM");
        }
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", 0L, -1, "Downloading and Uploading files", vmid, 0L,false,migrationType);
        try{ 
        tempDate = new Date();
        //download vmx file from source
        VirtualMachineFilesDownloader vmxSourceDownloader= new VirtualMachineFilesDownloader(vmOpSource,vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
        
           	vmxSourceDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
           	//get the suspend state checkpoint line to fill in the changes
   			String vmstateLine = getCheckpointLine(repoPath+"\\vmfiles");
   			
   			String vmemFilename = null;
   			JSONObject tempOptions = null;
   			if(vmstateLine!=null && vmstateLine.indexOf(".vmss")!=-1)
   			{
   				// Keeps the text between the first quote and the last ".vmss". For example, a line
   				// ending in "my vm.vmss"" gives "my vm", stored as "my%20vm". With no ".vmss" on
   				// the line, tempOptions stays null and the download below runs without a state
   				// file name.
   				vmemFilename =  vmstateLine.substring(vmstateLine.indexOf("\"")+1,vmstateLine.lastIndexOf(".vmss"));
   				repositoryDetails.put("VMEM_FILENAME", vmemFilename.replaceAll("\\ ","%20"));
          tempOptions = new JSONObject().put("VMEM_FILENAME", vmemFilename.replaceAll("\\ ","%20"));
   			}
   			else
   			{
          LogWriter.virtual.severe("vmemFilename is null, Hence No state for this process");   				
   			}
   			//download all the files to repository
   			VirtualMachineFilesDownloader vmAllFilesDownloader= new VirtualMachineFilesDownloader(vmOpSource,vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",tempOptions);
   			// An empty type list is passed here, unlike the "vmx"-only calls. Its result may carry
   			// VMEM_FILENAME and ISVMEMINSIDEVMDIRECTORY, which are used further down.
   			org.json.JSONObject getFilesResult = vmAllFilesDownloader.getVMFiles(new ArrayList<String>());
   			
   			try
   			{
   				// A failed reconnect is only logged. The destination vmx download below then
   				// proceeds on the existing session.
   				vmOpDest.reconnect(false);
   			}
   			catch(Exception e)
   			{
   				LogWriter.virtual.info("Exception : "+LogWriter.getStackTrace(e));
   			}
   			//download the vmx file of the registered VM from destination server
   			VirtualMachineFilesDownloader vmxDestinationDownloader= new VirtualMachineFilesDownloader(vmOpDest,newvmName, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
            vmxDestinationDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
   			//generate dsurls
   			ArrayList<String> datastoreURLsSource =  vmOpSource.getDatastoreUrls(vmName);
   			ArrayList<String> datastoreURLsDestination = vmOpDest.getDatastoreUrls(newvmName);
            //rename .vmem to .vmemrenamed in vmfiles folder
   			if(renameVmemFile(repoPath+"\\vmfiles"))
   			{
   				LogWriter.virtual.severe(".vmem file successfully renamed to .vmemrenamed ");
   			}

   			//upload all the files including vmem file to destination server data store and move the vmem file 
   			//to the destination VM directory
   			
   			if(vmstateLine != null){
        // The checkpoint line and the datastore URL pairs are written into the destination vmx, so
        // the suspended state points at paths on the new host. This is skipped when no checkpoint
        // line was found.
        editConfiguration(repositoryDetails.get("REPOSITORY_VM_PATH").toString()+"\\vmfiles",true,
                originalDiskNames,newvmName,datastoreURLsSource, datastoreURLsDestination, vmstateLine,null);
      }

   			boolean issVmemPresent = printAllFilesDownloaded(repoPath+"\\vmfiles");
   		
   			VirtualMachineFilesDownloader vmAllFilesUploader= new VirtualMachineFilesDownloader(vmOpDest,directoryNameDestination, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
            vmAllFilesUploader.putVMFiles(datastoreName);
            
            vmOpDest.reconnect(false);
            
            // When the checkpoint line gave no name, the name reported by the full download is
            // used. It can still stay null, and then the move is skipped.
            if(vmemFilename == null)
   			{
   				if(getFilesResult.has("VMEM_FILENAME"))
   				{
   					vmemFilename = getFilesResult.getString("VMEM_FILENAME");
   				}
          LogWriter.virtual.severe("vmemFilename is null. Hence vmem file name is taken from vmAllFIlesDownloader  ");   				
   			}
   			
            if(issVmemPresent && (vmemFilename!=null))
            {boolean isVmemInsideDirectory = false;
            	if(getFilesResult.has("ISVMEMINSIDEVMDIRECTORY"))
            	{isVmemInsideDirectory = getFilesResult.getBoolean("ISVMEMINSIDEVMDIRECTORY");}
            	
            	// Moves the .vmem on the datastore side from the first downloader's directory into
            	// the destination VM folder. The inside-directory flag defaults to false when the
            	// download did not report it.
            	vmOpDest.moveDatastoreFileTask(directoryNameDestination,vmemFilename+".vmem",isVmemInsideDirectory,vmFilesDownloader.directoryName,destinationHostId,datastoreNameSource,datastoreName);
            }
            timeTaken = new Date().getTime() - tempDate.getTime();        
          InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", timeTaken, 1, "Downloading and Uploading files successful", vmid, stepId,false,migrationType);
        } 
        catch(Exception e) {                
            timeTaken = new Date().getTime() - tempDate.getTime();
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files failed ", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);
            throw new Exception("Manipulating files failed");                
        }

        // Snapshot removal failures do not stop the migration. They are recorded with status 2 so
        // the snapshot can be removed by hand.
        Long snapShotRemovalTime = 0L;

        try
        {
        	tempDate = new Date();
        	stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName, 0L, -1, "Attemting to remove snapshot of "+vmName, vmid, 0L,false,migrationType);                
         
         vmOpSource.deleteSnapShot();
            
         timeTaken = new Date().getTime() - tempDate.getTime();
   			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName, timeTaken, 1, "Snapshot was successfully removed",  vmid, stepId,false,migrationType);          
   		} catch(Exception e) {
   			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
   			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName, timeTaken, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId,false,migrationType);
   		}        
        
 		if(isDiskWriteFailed){
 			throw new Exception("Writing Disks failed");
 		}
 		
 		try
    	{
     // A failure here is reported as a rejected snapshot and aborts the incremental phase. The
     // outer catch then returns 0.
     vmOpSource.getVMConfigInfo(uuid,operationIdentifier,vmid,0,migrationType);
    	}
    	catch(Exception e)
    	{
    		LogWriter.virtual.severe("Snapshot creation rejection for Incremental disk writing.");
    		throw new Exception("Snapshot creation rejected");
    	}
 		
 		try{
            tempDate = new Date();
        	stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName, 0L, -1,"Disks Reading and Writing started.", vmid, 0L,false,migrationType);
            // Sends the blocks changed since changeDetails was taken, which covers writes made
            // during the full copy. A failure here only sets the flag, and the flow continues to
            // snapshot removal and power on.
            vmOpSource.copyIncrementalDisksData(sourceServerDetails, destinationServerDetails, uuid, newvmDiskDetails, operationIdentifier, newvmName,vmid,changeDetails,options);
            timeTaken = new Date().getTime() - tempDate.getTime();
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName, timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId,false,migrationType);      
        } catch(Exception e) {
        	timeTaken = new Date().getTime() - tempDate.getTime();
         InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName+" failed.", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);      
         isDiskWriteFailed = true;
        }
    	
    	try
    	{
        tempDate = new Date();
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName, 0L, -1, "Attemting to remove snapshot of "+vmName, vmid, 0L,false,migrationType);                
        
        vmOpSource.deleteSnapShot();
           
        snapShotRemovalTime = new Date().getTime() - tempDate.getTime();
  			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName, snapShotRemovalTime, 1, "Snapshot was successfully removed",  vmid, stepId,false,migrationType);          
  		} 
    	catch(Exception e)
    	{
  			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
  			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName, snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId,false,migrationType);
  		}    	
    	
  	
        	try{
            tempDate = new Date();        
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName, 0L, -1, "Attempting to power on vm "+vmName, vmid, 0L,false,migrationType);        
            // A power-on failure is recorded with status 2, and the method still returns 1.
            vmOpDest.powerOnVM(false);                    
            timeTaken = new Date().getTime() - tempDate.getTime();
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName, timeTaken, 1, "Power on VM - "+vmName+" success", vmid, stepId,false,migrationType);
        } catch(Exception e) {                        
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            timeTaken = new Date().getTime() - tempDate.getTime();
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to power on VM - "+newvmName, timeTaken, 2, "Power on VM failed!", vmid, stepId,false,migrationType);            
        }

        //update live migrate status
        try
        {
         // Condition operator 0 is used as equality on VM_ID and RESTORE_IDENTIFIER. Only the
         // first matching row is updated.
         Criteria crit1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "VM_ID"), vmid, 0); 
             Criteria crit2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), operationIdentifier, 0); 
             
             DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist", crit1.and(crit2));
             if (dataObject.size("rmplivemigratevmslist") != -1)
         {
             LogWriter.virtual.info("Inside VMRestoreServer updating live migrate status for vmid size ! = -1"+vmid+","+vmName+"");
             
                 Row row = dataObject.getFirstRow("rmplivemigratevmslist");
                 row.set("LIVE_MIGRATE_STATUS", 1);               
                 dataObject.updateRow(row);
                 
                 // The status update is best effort. Any exception is logged and does not change
                 // the return value.
                 CommonUtil.getPersistence().update(dataObject);
   
          }
        }
        catch(Exception e)
        {
         LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));          
        }

        

        return 1;      
    }catch (MigrationCompatibilityException e){      
        throw e;
    }catch (Exception e){
    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        return 0;
    } 
}


    /**
     * Looks up the RESTORE_ID stored for a migration identifier. Returns 0 when no row is read or
     * when the lookup or parse throws.
     */
    public static Long getRestoreIdentifier(Long migrationId)
    {
        Long returnresult=0l;
        try
        {
            Criteria migrationIdCri = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"), migrationId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMMigrationDetails", migrationIdCri);
            if (dataObject.size("RMPVMMigrationDetails") != -1)
            {
                Row MigrationRow = dataObject.getFirstRow("RMPVMMigrationDetails");
                // RESTORE_ID is read through toString, so a null column value throws here and the
                // method returns 0.
                returnresult = Long.parseLong(MigrationRow.get("RESTORE_ID").toString());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return returnresult;
    }


}
