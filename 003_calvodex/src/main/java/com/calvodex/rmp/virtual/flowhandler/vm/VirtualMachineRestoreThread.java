/*
 * Runs one virtual machine restore, or one live migration, as a Runnable job. The constructor
 * captures the VM, host, repository and option data. run() first rejects a name clash on the
 * destination host. For restore type 4 it hands off to a live migration; for every other type it
 * connects the repository and calls performRestore. performRestore connects to the host and
 * creates, deletes or loads the VM, then powers it off and writes the disks back. The disks come
 * from a single backup, an efficient chained restore, or a full-plus-incrementals replay through
 * performPreviousRestore and performFullRestore. Every stage writes restore-history steps: a step
 * opened with status -1 is closed under its id with 0 (failed), 1 (done) or 2 (restore continues).
 * hostDetails, repoDetails and selectedDiskIds are filled in along the way and read by later
 * calls.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.VirtualMachineFilesDownloader;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.soap.SOAPFaultException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one VM in one restore. isCompleted becomes true once run() finishes a
 * restore or migration, or catches an exception. It stays false when lockCheck() returns false,
 * because then no work is done.
 */
public class VirtualMachineRestoreThread implements Runnable{
    
    /**
     * Looked up by the VM_ID in vmDetails at construction. Its vmId and uuid tag every history
     * step and VM lookup, and its lock guards overwrite and live-migration runs.
     */
    VirtualMachine virtualMachine = null;
    /**
     * Per-VM restore data read by key: VM_ID, VM_NAME, NEW_VM_NAME, PATH, HOST_ID,
     * BACKUP_VM_IDENTIFIER, FULL_BACKUP_VM_IDENTIFIER, BACKUP_TYPE, IS_STAR_BACKUP,
     * OPERATION_ORDER, DISK_DETAILS and RESOURCEPOOL_INFO.
     */
    Hashtable vmDetails = null;
    /**
     * Connection data for the destination host (SERVER_NAME, PORT, USER_NAME, PASSWORD,
     * IS_DISABLED, IS_DELETED, IS_LICENSED, OPTIONS). performRestore adds VMXSPEC and SSL to it
     * before any disk restore call receives it.
     */
    Hashtable hostDetails = null;
    /**
     * Repository of the selected backup, which is written to as the restore runs:
     * REPOSITORY_VM_PATH is set to the backed-up VM path, and backupType is set for star full
     * restores. IS_LOCAL decides whether run() disconnects a share at the end.
     */
    Hashtable repoDetails = null;
    /**
     * Key for every history step and for the RMPVMRestore row whose OPTIONS feed VM creation.
     */
    Long restoreId = null;
    /**
     * In this code 4 selects live migration, 2 and 3 restore only the selected disks, and 1 is the
     * case that deletes an overwritten VM and resets the operation order at the end.
     */
    Integer restoreType = null;
    /**
     * A value of 0 means "the VM's parent host". performRestore replaces it with the resolved id,
     * so all later uses in this instance see the real host.
     */
    Long destHostId = null;
	/**
	 * True restores onto the existing VM under VM_NAME and needs the VM lock. False creates a new
	 * VM under NEW_VM_NAME without taking the lock.
	 */
	boolean isOverwrite;
	/**
	 * Starts from the POWER_ON option. performRestore clears it on any failure so that its finally
	 * block skips the power-on attempt.
	 */
	boolean powerOn;
	/**
	 * Kept from the constructor, but the code below uses same-named locals instead: run() parses
	 * one from hostDetails OPTIONS, and performRestore reads one from the RMPVMRestore row.
	 */
	private final JSONObject options;
    boolean isCompleted;
    /**
     * Filled only for types 2 and 3 from RestoreCollector. The replay helpers read it when
     * building disk lists, so performRestore must set it first.
     */
    ArrayList<Integer> selectedDiskIds;	
    
    
    /**
     * Throws JSONException if options lacks a boolean POWER_ON. A non-numeric VM_ID makes
     * Long.parseLong throw. No restore work or history step happens here; the work starts only
     * when a thread calls run().
     */
    public VirtualMachineRestoreThread(Hashtable vmDetails,Hashtable hostDetails,Hashtable repoDetails,Long restoreId,Integer restoreType,boolean isOverwrite,Long destHostId, JSONObject options)throws JSONException{
        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.VirtualMachineRestoreThread(Hashtable vmDetails, Hashtable serverDetails, Hashtable repoDetails,"+restoreId+","+restoreType+","+isOverwrite+")");
        virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(Long.parseLong(vmDetails.get("VM_ID").toString()));
        this.hostDetails = hostDetails;
        this.repoDetails = repoDetails;
        this.restoreId = restoreId;
        this.restoreType = restoreType;
        this.isOverwrite = isOverwrite;
		this.options = options;
		this.powerOn = options.getBoolean("POWER_ON");
        this.destHostId = destHostId;
        this.vmDetails = vmDetails;
        this.isCompleted = false;
        LogWriter.virtual.severe("VirtualMachineRestoreThread Object Created");
    }
    
    @Override
    public void run(){
        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.run()");
        try{
            LogWriter.virtual.info("Inside : VirtualMachineRestoreThread.run() before calling checkVMName");
            JSONObject restoredVMList = VirtualRestoreServerUtil.getRestoredVmList(restoreId);
            restoredVMList.getJSONArray("vmDetails");
            // The name check targets the destination host id stored with the restore record, not
            // the destHostId field. The field can still be 0 at this point.
            Long desHostIdFromDB = restoredVMList.getLong("destHostId");
            // Passes one-element lists holding the new name and the VM id. The last argument is
            // true only for type 1. A true "status" in the reply means a clash, and "vmNames"
            // lists the clashing names.
            JSONObject retval = VMRestoreServer.checkVMName(desHostIdFromDB,new ArrayList<>(Arrays.asList(this.vmDetails.get("NEW_VM_NAME").toString())),new ArrayList<>(Arrays.asList(this.vmDetails.get("VM_ID").toString())),restoreType==1);
            if(retval.getBoolean("status")){
                long tempStepId;
                // The presence of "isvCenter" only picks the wording that names the managing
                // vCenter instead of the host. Both branches write the same open (-1) and fail (0)
                // step pair.
                if(retval.has("isvCenter")){
                    // The clashing name is URL-decoded as UTF-8 before it goes into the step text.
                    // The returned id becomes the parent of the failure step written next.
                    tempStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration failed due to conflict in VM name - "+URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(),"UTF-8"),0l,-1,"The vCenter managing the selected host already contains VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.",Long.parseLong(this.vmDetails.get("VM_ID").toString()),0l,false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration failed due to conflict in VM name "+URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(),"UTF-8"),0l,0,"The vCenter managing the selected host already contains VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.",Long.parseLong(this.vmDetails.get("VM_ID").toString()),tempStepId,false);
                }
                else{
                    tempStepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration failed due to conflict in VM name - "+URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(),"UTF-8"),0l,-1,"The Destination Host already contains the VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.",Long.parseLong(this.vmDetails.get("VM_ID").toString()),0l,false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration failed due to conflict in VM name(s) "+URLDecoder.decode(retval.getJSONArray("vmNames").get(0).toString(),"UTF-8"),0l,0,"The Destination Host already contains the VMs with specified name(s) in restore operation. Please change VM Names in host and retry (or) initiate new restore.",Long.parseLong(this.vmDetails.get("VM_ID").toString()),tempStepId,false);
                }
                LogWriter.virtual.info("Name conflict on retry restore for VM "+this.vmDetails.get("NEW_VM_NAME").toString());
                // Thrown only to reach the catch, so a name clash ends the run before any lock is
                // taken or repository connected.
                throw new Exception("Restoration of VM - "+this.vmDetails.get("NEW_VM_NAME").toString()+" stopped!");
            }
            // Live migration uses no repository, which is also why the finally block skips the
            // disconnect for type 4.
            if(restoreType == 4){
                // A VM already locked by another backup or restore is rejected with a stopped step
                // pair, and the run ends through the catch.
                if(virtualMachine.isLocked()){
                    String vmName = (String)vmDetails.get("VM_NAME");
                    long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Live Migration of VM - "+vmName+" stopped!",0L, -1,"Backup/Restore process is already running on same VM! Please try after sometime.",virtualMachine.getVmId(),0L,false);
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Live Migration of VM - "+vmName+" stopped!",0L, 0,"Backup/Restore process is already running on same VM! Please try after sometime.",virtualMachine.getVmId(),stepId,false);
                    LogWriter.virtual.severe("Live Migration of VM - "+vmName+" stopped!");
                    throw new Exception("Live Migration of VM - "+vmName+" stopped!");
                }
                else{
                    // When lockCheck() returns false, nothing further happens and isCompleted
                    // stays false.
                    if(virtualMachine.lockCheck()){
                        LogWriter.virtual.severe("Started Running");
                        Long vmid = Long.parseLong(vmDetails.get("VM_ID").toString());
                        String newVMname = vmDetails.get("NEW_VM_NAME").toString();
                        // A copy with PASSWORD removed is made only so the credentials stay out of
                        // the log; hostDetails itself is left intact.
                        Hashtable loggedHostDetails = new Hashtable(hostDetails);
                        loggedHostDetails.remove("PASSWORD");
                        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.run() serverDetails " + loggedHostDetails);
						// Migration target settings come from the host's OPTIONS string: DATASTORE
						// as text and RESOURCE_POOL_OBJECT as a nested JSON string.
						JSONObject options = new JSONObject(hostDetails.get("OPTIONS").toString());
                        VMRestoreServer.liveMigrateNow(restoreId,vmid,destHostId,options.get("DATASTORE").toString(),new JSONObject(options.get("RESOURCE_POOL_OBJECT").toString()),newVMname,VirtualConstants.LIVE_MIGRATION);	
                        isCompleted = true;	
                    }
                }
            }
            else{
                // The repository must be reachable before any VM is touched.
                // connectAndTestRepository has already written its own failed step when it returns
                // false.
                if(!connectAndTestRepository(repoDetails)){
                    throw new Exception("Repository is either disabled or deleted");
                }
                // Only overwrite changes an existing VM, so only this branch checks and takes the
                // VM lock. The create-new branch below runs without it.
                if(isOverwrite){
                    if(virtualMachine.isLocked()){
                        String vmName = (String)this.vmDetails.get("VM_NAME");
                        long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration of VM - "+vmName+" stopped!",0L, -1,"Backup/Restore process is already running on same VM! Please try after sometime.",virtualMachine.getVmId(),0L,false);
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration of VM - "+vmName+" stopped!",0L, 0,"Backup/Restore process is already running on same VM! Please try after sometime.",virtualMachine.getVmId(),stepId,false);
                        LogWriter.virtual.severe("Restoration of VM - "+vmName+" stopped!");
                        throw new Exception("Restoration of VM - "+vmName+" stopped!");
                    }
                    else{
                        if(virtualMachine.lockCheck()){
                            LogWriter.virtual.severe("Started Running");
                            performRestore();
                            isCompleted = true;
                        }
                    }
                }
                else{
                    LogWriter.virtual.severe("Started Running to Create Virtual Machine");
                    performRestore();
                    isCompleted = true;
                }
            }
        }catch(Exception e){
            // Failures are logged and the job counts as completed; no exception leaves the thread.
            isCompleted = true;
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        finally{
            // Remote repositories are disconnected even when the run failed before connecting. The
            // NativeException is wrapped and caught only to log its stack trace, so a failed
            // disconnect never stops the unlock below.
            if(restoreType != 4){
                if(! Boolean.parseBoolean(this.repoDetails.get("IS_LOCAL").toString())){
                    NativeException nativeException = new NativeException();
                    boolean flag = VMNativeHandler.validateConnectRepository(this.repoDetails, "disconnect", nativeException);
                    if(nativeException.isExceptionOccured()){
                        try {
                            throw new Exception(nativeException);
                        } catch (Exception ex) {
                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                            LogWriter.virtual.severe(nativeException.toString());
                        }
                    }
                    LogWriter.virtual.severe("Disconnecting from share status : " + flag);
                }
                else{
                    LogWriter.virtual.severe("Disconnecting from share status : Local Path");
                }
            }
            // The check on isHeldByCurrentThread makes paths that never took the lock leave it
            // alone. These are non-overwrite restores, rejected runs, and a lockCheck that
            // returned false.
            if(virtualMachine.lock.isHeldByCurrentThread())
                virtualMachine.lockRelease();
            LogWriter.virtual.severe("Unlocked");
        }
    }
    
    /**
     * Exceptions thrown before the main try propagate to run(): parent-host lookup failures and
     * errors escaping connectToServer. Failures inside the main try are written as steps, and the
     * method then returns normally. The finally block tries the power-on, resets the operation
     * order for type 1 and closes the host connection.
     */
    private void performRestore()throws Exception{
        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.performRestore()");
        /* Flag variables for handling exceptions*/
        Boolean removesnapShotstatus = true;
        Long backupvmIdentifier = null;
        // Start of the whole method. The replay-failure branch measures its duration from here,
        // not from the disk step.
        Date initiatedTime = new Date();
        Long createVMtime = 0L;
        Long diskResTime = 0L;
        /*Server: If destHostId is 0, the parent host of the VM is used as destination */
        if(destHostId.compareTo(0L) == 0){
        	// Example: with destHostId 0, the VM's parent host record is read and its
        	// "vspherehostid" becomes the destination for creation, licensing and the rest of this
        	// run.
        	destHostId = VirtualConfigurationServerUtil.getParentHost(destHostId, virtualMachine.getVmId()).getLong("vspherehostid");
        }
        VMOperations vmOp = null;
        boolean isServerExists = true;
        boolean isConnected = false;
        boolean isVMCreated = true;
        boolean isVMDeleted = true;
        // A missing host does not throw here. The flag defers the failure to the try below, so the
        // catch can write the "Destination host does not exist" steps.
        if(! VirtualConfigurationServerUtil.isServerExists(destHostId))
        {
            isServerExists = false;
        }
        else{
            try{
            	/*Server: Connecting to server*/
                vmOp = connectToServer();
                // connectToServer returns null after writing its own failed step. isConnected then
                // stays false, and the try below throws "Could not connect to server."
                if(vmOp !=null)
                    isConnected = true;
            }catch(Exception e){
                 LogWriter.virtual.severe(e.getMessage());
                 LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                 throw new Exception(e.getMessage());
             
            }
        }
        /*VirtualMachine: vmDetails - HASH object containing VM details*/
        String vmName = (String)this.vmDetails.get("VM_NAME");
        String vmPath =(String)this.vmDetails.get("PATH");
        try{
            // The value is cast straight to Long. If it is held as another type, the cast fails,
            // the error is only logged, and null is passed to createVM.
            backupvmIdentifier = (Long)this.vmDetails.get("BACKUP_VM_IDENTIFIER");
            LogWriter.virtual.info("Inside VirtualMachineRestoreThread.performRestore() Got backupvmIdentifier from vmDetails : "+backupvmIdentifier);
            
        }
        catch(Exception e){
            LogWriter.virtual.info("Inside VirtualMachineRestoreThread.performRestore() unable to get backupvmIdentifier from vmDetails");
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        try{
            long stepId=0L;
            if(isServerExists == false)
                throw new Exception("Could not find the destination Host.");
            if(isConnected == false)
                throw new Exception("Could not connect to server.");
            // Types other than 2 and 3 keep an empty list. That is what the replay helpers see if
            // they are reached for those types.
            selectedDiskIds=new ArrayList<Integer>();
            if(restoreType.equals(2)||restoreType.equals(3))
		  	selectedDiskIds=RestoreCollector.getSelectedDiskIds(restoreId);
            LogWriter.virtual.info("selectedDiskIds:"+selectedDiskIds);
            // Not overwriting means building a new VM named NEW_VM_NAME on the destination host.
            // The old name is also passed to createVM alongside the backed-up path.
            if(isOverwrite == false){
            	/*Server: A. If you are restoring the VM to a different path */
                vmName = (String)this.vmDetails.get("NEW_VM_NAME");
               
                String oldVmName = (String)this.vmDetails.get("VM_NAME");
                stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Creating VM - "+vmName,createVMtime,-1,"Trying to create new VM",virtualMachine.getVmId(),0L,false);
                Date startDate = new Date();
                /*VirtualMachine: Create VM*/
                try{
    				JSONObject options = null;
    				try {
						// Reads the restore record for this restoreId. If the lookup fails, or the
						// row has no OPTIONS, options stays null and createVM is still called.
						Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), this.restoreId, 0);
						DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
						if(dataObject.size("RMPVMRestore") != -1) {
							Row vRestoreRow = dataObject.getFirstRow("RMPVMRestore");
							if((vRestoreRow.get("OPTIONS")!=null) && !isOverwrite ){
								options = new JSONObject(vRestoreRow.get("OPTIONS").toString());				 
								LogWriter.virtual.info(" options  retrieved successfully : "+options);  
							}
						}
					} catch (Exception e2) {
						LogWriter.virtual.info("Unable to get the datastorename for the restoreId : "+restoreId);
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e2));
					}
					/*A. If you are restoring the VM to the different path 
					 * 1.connect to dest host server
					 * 2.Create VM and get the vm path

					 * B. If you are restoring with overwrite
					 * 1.load the vm object
					 * 2.otherwise just continue with next steps*/
	                vmOp.createVM(vmPath, vmName, oldVmName, destHostId,new JSONObject(this.vmDetails.get("RESOURCEPOOL_INFO").toString()),isOverwrite,this.restoreId,backupvmIdentifier,options);
	                Long endTime = new Date().getTime();
	                // Elapsed creation time in milliseconds. For example, a start at t and an end
	                // at t+4200 gives 4200, which goes into the "Created VM" step.
	                createVMtime=(endTime-startDate.getTime());
	                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Created VM - "+vmName,createVMtime,1,"New VM's has been created",virtualMachine.getVmId(),stepId,false);
	                // The data center is looked up from the HOST_ID in vmDetails on the connected
	                // session.
	                String dataCenterName = vmOp.getDatacenterName(Long.parseLong(this.vmDetails.get("HOST_ID").toString()));
			        String dataStoreName = VMRestoreServer.getDataStoreName(restoreId);
			        // The backed-up VM path is put into repoDetails and read straight back for the
			        // uploader. Later disk restore calls find the same path under this key.
			        this.repoDetails.put("REPOSITORY_VM_PATH", vmPath);
			        VirtualMachineFilesDownloader vmFilesUploader = new VirtualMachineFilesDownloader(vmOp,vmName,dataCenterName,(String)this.repoDetails.get("REPOSITORY_VM_PATH"), "vmRestore",new JSONObject());
					try{
						/*Upload the backed-up VM files to the datastore*/
	                    vmFilesUploader.putVMFiles(dataStoreName);
						vmOp.reconnect(false);
					}catch(Exception e){
						LogWriter.virtual.info("Exception : "+LogWriter.getStackTrace(e));		
						VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Created VM - "+vmName,createVMtime,2,"A few virtual machine files could not be uploaded. Missing files will be automatically created when the machine powers on.",virtualMachine.getVmId(),stepId,false);					
					}
                }catch(Exception e){
                    // Marks that the failure step is already written, so the outer catch only logs
                    // and returns.
                    isVMCreated=false;
                    LogWriter.virtual.info("Create VM failed! - "+e.getMessage());
                    Long endTime = new Date().getTime();
                    createVMtime=(endTime-startDate.getTime());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Creating VM - "+vmName+" failed!",createVMtime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
                    throw new Exception("Creating VM - "+vmName+" failed!");
                }
            }
            else if(restoreType.equals(1)){
        	/*restoring the VM to same path: load the existing VM and delete it*/
                if(vmOp.loadVMObject(vmName, virtualMachine.getUuid(), true)){
                    stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Deleting VM - "+vmName,createVMtime,-1,"Trying to delete VM",virtualMachine.getVmId(),0L,false);
                    Date startDate = new Date();
                    /*VirtualMachine: To delete a particular virtual machine*/
                    try{
                        vmOp.powerOffVM();
                        vmOp.deleteVM();
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Deleting VM - "+vmName,createVMtime,1,"VM was deleted",virtualMachine.getVmId(),stepId,false);
                    }
                    catch(Exception e){
                        // Marks that the deletion failure is already written, so the outer catch
                        // adds no generic "stopped" step.
                        isVMDeleted=false;
                        LogWriter.virtual.info("Delete VM failed! - "+e.getMessage());
                        Long endTime = new Date().getTime();
                        createVMtime=(endTime-startDate.getTime());
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Deleting VM - "+vmName+" failed!",createVMtime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
                        throw new Exception("Deleting VM - "+vmName+" failed!");
                    }
                }else{
                       LogWriter.virtual.info("Unable to load VM so need to create VM !");
                }
            }
            // When no VM can be loaded under this name and UUID, one is created from the trimmed
            // NEW_VM_NAME and loaded again. A load failure after creation counts as a creation
            // failure.
            if(vmOp.loadVMObject(vmName, virtualMachine.getUuid(), isOverwrite) == false){
                LogWriter.virtual.severe("Load VM object Exception caught trying to create and restore VM!");
                vmName = ((String)this.vmDetails.get("NEW_VM_NAME")).trim();
                String oldVmName = (String)this.vmDetails.get("VM_NAME");
                stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Creating VM - "+vmName,0L,-1,"Trying to create VM",virtualMachine.getVmId(),0L,false);
                Date startDate = new Date();
                try{
    				JSONObject options = null;
    				try {
						// Same lookup of stored restore OPTIONS as in the create-new branch. A
						// failed lookup leaves options null.
						Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), this.restoreId, 0);
						DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
						if(dataObject.size("RMPVMRestore") != -1) {
							Row vRestoreRow = dataObject.getFirstRow("RMPVMRestore");
							if((vRestoreRow.get("OPTIONS")!=null) && !isOverwrite ){
								options = new JSONObject(vRestoreRow.get("OPTIONS").toString());				 
								LogWriter.virtual.info(" options  retrieved successfully : "+options);  
							}
						}
					} catch (Exception e2) {
						LogWriter.virtual.info("Unable to get the datastorename for the restoreId : "+restoreId);
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e2));
					}
                    vmOp.createVM(vmPath, vmName,oldVmName, destHostId,new JSONObject(this.vmDetails.get("RESOURCEPOOL_INFO").toString()),isOverwrite,this.restoreId,backupvmIdentifier,options);		
                    Long endTime = new Date().getTime();
                    createVMtime=(endTime-startDate.getTime());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Created VM - "+vmName,createVMtime,1,"New VM's has been created",virtualMachine.getVmId(),stepId,false);
                    if(vmOp.loadVMObject(vmName, virtualMachine.getUuid(),false)){
                    }
                    else{
                        throw new Exception("Unable to load VM Object after create");
                    }
                }catch(Exception ex){
                    isVMCreated=false;
                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                    Long endTime=new Date().getTime();
                    createVMtime=(endTime-startDate.getTime());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Creating VM - "+vmName+" failed!",createVMtime,0,ex.getMessage(),virtualMachine.getVmId(),stepId,false);
                    throw ex;
                }
            }
        
            /*Have to handle machine has snapshot. Need to check whether the machine is in snapshot or No*/
            if(restoreType.equals(2) || restoreType.equals(3))
            {
                if(vmOp.hasSnapshot()){
                    removesnapShotstatus = false;
                    throw new Exception("Manually remove snapshots");
                }
            }
            
           /* Keep the VMX spec and SSL thumbprint of the VM in the host details for the disk restore*/ 
            String vmxSpec = "moid="+vmOp.getVmxSpec();
            LogWriter.virtual.severe("VMXSPEC "+vmxSpec);
            String sslThumbPrint = vmOp.getSSLThumbPrint();
            LogWriter.virtual.severe("SSL: "+sslThumbPrint);
            this.hostDetails.put("VMXSPEC", vmxSpec);
            this.hostDetails.put("SSL", sslThumbPrint);
            /*Power off vm*/
            try{
                // The VM is powered off before its disks are written. A failure writes its own
                // step pair and is rethrown; the outer catch then also writes a generic "stopped"
                // pair.
                vmOp.powerOffVM();
            }
            catch(Exception ex){
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Unable to power off VM - "+vmName,0L,-1,"Power off VM failed!",virtualMachine.getVmId(),0L,false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Unable to power off VM - "+vmName,0L,0,"Power off VM failed!",virtualMachine.getVmId(),stepId,false);
                throw ex;
            }
            // BACKUP_TYPE must be present. A null value makes the equalsIgnoreCase calls below
            // throw, and that ends in the generic "stopped" steps.
            String backupType = (String)vmDetails.get("BACKUP_TYPE");
            boolean isStarSupported = Boolean.parseBoolean(vmDetails.get("IS_STAR_BACKUP").toString());
            /*Server: Check whether the restore type is to same path and star backup is enabled, if so then delete all the vm files and recreate with matching file names*/
            if(isStarSupported && isOverwrite && (restoreType.equals(2) || restoreType.equals(3))){
            	Long startTime= new Date().getTime();
            	stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk add or remove of VM - "+vmName,0L,-1,"VM's disks add/remove started",virtualMachine.getVmId(),0L,false);
            	try{			
					vmOp.removeAndAddDisk(vmPath,selectedDiskIds);
            		Long diskTime=(new Date().getTime()-startTime);
            		VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk add or remove of VM - "+vmName+" completed",diskTime,1,"VM's disks add/remove completed",virtualMachine.getVmId(),stepId,false);
				}
            	catch(Exception e){
            		LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	               	Long diskTime= (new Date().getTime()-startTime);
	               	VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk add or remove of VM - "+vmName+" failed!",diskTime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
	               	throw e;
            	}
            }
            /*Server: If it is a full backup, perform a simple restore*/
            if(restoreType.equals(1) && backupType.equalsIgnoreCase("FullBackup")){
                this.repoDetails.put("REPOSITORY_VM_PATH", vmPath);
                stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoring disk for VM - "+vmName,0L,-1,"VM's disks restoration started",virtualMachine.getVmId(),0L,false);
                Date startDate = new Date();
              	try{
            		JSONArray diskDetails = new JSONArray();
					if(restoreType.equals(2) || restoreType.equals(3))
						diskDetails=RestoreCollector.getSelectedDisksInfo(selectedDiskIds,Long.parseLong(this.vmDetails.get("BACKUP_VM_IDENTIFIER").toString()));
	            	else
						diskDetails =(JSONArray) this.vmDetails.get("DISK_DETAILS");
	            	LogWriter.virtual.info("selectedDiskDetails:"+diskDetails);
					/*VirtualMachine: Efficient restore - Restore performed*/
					if (isStarSupported) {
						this.repoDetails.put("backupType","FullBackup");
						vmOp.performIncRestore(this.hostDetails, this.repoDetails, diskDetails,virtualMachine.getVmId(),this.restoreId); 
					}else{        	  	
						vmOp.performDiskRestore(this.hostDetails, this.repoDetails, diskDetails,virtualMachine.getVmId(),this.restoreId);
					}
                  	Long endTime = new Date().getTime();
                  	diskResTime = (endTime-startDate.getTime());
                  	VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restoration success for VM - "+vmName,diskResTime,1,"VM's disks restored",virtualMachine.getVmId(),stepId,false);
				}catch(Exception e){
                  	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e)); 
                  	Long endTime = new Date().getTime();
                  	diskResTime = (endTime-startDate.getTime());
                  	VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restore for  VM - "+vmName+" failed!",diskResTime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
                  	throw e;
				}
            }else{
            	/*Server: Efficient restore*/
            	stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoring disk for VM - "+vmName,0L,-1,"VM's disks restoration started",virtualMachine.getVmId(),0L,false);
            	Date startDate = new Date();
                Long fullbackupId = 0l;
                // The chain root is the backup itself when it is a full backup, otherwise its
                // recorded full backup. For example, an incremental whose
                // FULL_BACKUP_VM_IDENTIFIER is 100 with OPERATION_ORDER 3 gives fullbackupId 100
                // and order 3.
                if(backupType.equalsIgnoreCase("FullBackup"))
                {
                    fullbackupId = Long.parseLong(vmDetails.get("BACKUP_VM_IDENTIFIER").toString());
                }
                else
                {
                    fullbackupId = Long.parseLong(vmDetails.get("FULL_BACKUP_VM_IDENTIFIER").toString());
                }

                Long order = Long.parseLong(this.vmDetails.get("OPERATION_ORDER").toString());

                /*VirtualMachine: To send a JSONObject Instead of Hashtable for this function*/
                JSONObject restoreDetails = new JSONObject();
                restoreDetails.put("FULL_BACKUP_VM_IDENTIFIER", fullbackupId);
                restoreDetails.put("OPERATION_ORDER", order);
                restoreDetails.put("PATH", this.vmDetails.get("PATH"));
                restoreDetails.put("RESTORE_TYPE", restoreType);
                restoreDetails.put("BACKUP_TYPE", backupType);
                restoreDetails.put("RESTORE_IDENTIFIER",this.restoreId);
                JSONArray backedupDiskDetails=new JSONArray();
                try{
                	if(restoreType.equals(2) || restoreType.equals(3))
                        backedupDiskDetails=RestoreCollector.getSelectedDisksInfo(selectedDiskIds,fullbackupId);
                	else
                	backedupDiskDetails = (JSONArray) this.vmDetails.get("DISK_DETAILS");
                	/*Backed-up details of the full backup up to this operation order*/
                	ArrayList backedupDetailsList=RevertUtil.getBackedUpDetailsList(fullbackupId,order);
                	vmOp.performEfficientRestore(backedupDiskDetails, backedupDetailsList, this.hostDetails,this.repoDetails, isStarSupported, virtualMachine.getVmId(),restoreDetails);
                	Long endTime = new Date().getTime();
                	diskResTime = (endTime-startDate.getTime());
                	VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restoration success for VM - "+vmName,diskResTime,1,"VM's disks restored",virtualMachine.getVmId(),stepId,false);
                }
                catch(Exception e){
                	 // The stack trace goes to standard error through printStackTrace, not to the
                	 // virtual log.
                	 LogWriter.virtual.info("Exception in Efficient Restore");
                	 e.printStackTrace();
                	 // Types 1, 2 and 3 fall back to a full-plus-incrementals replay. If the
                	 // fallback fails, the step is recorded as failed and the restore aborts.
                	 if((restoreType.equals(2) || restoreType.equals(1) || restoreType.equals(3))){
                		/*
                		 * If the restore fails, then find the previous backup and perform restore for the vm
                		 */
                		 if(!performPreviousRestore(vmOp,fullbackupId,order,this.repoDetails)){
                			 Long endTime = new Date().getTime();
                			 // This duration runs from the start of performRestore, not from the
                			 // start of the disk step.
                			 diskResTime=(endTime-initiatedTime.getTime());
                			 LogWriter.virtual.info("Unable to restore previous backups for this restore!");
                			 VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restore for  VM - "+vmName+" failed!",diskResTime,0,"Unable to restore previous backups for this restore!",virtualMachine.getVmId(),stepId,false);
                			 throw new Exception("Disk restore for  VM - "+vmName+" failed!");
                		 }
                         // The replay succeeded, so the disk step started before the efficient
                         // attempt is closed as a success.
                         Long endTime = new Date().getTime();
                         diskResTime = (endTime-startDate.getTime());
                         VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restoration success for VM - "+vmName,diskResTime,1,"VM's disks restored",virtualMachine.getVmId(),stepId,false);
                	 }
                	 else{
                         Long endTime = new Date().getTime();
                         diskResTime = (endTime-startDate.getTime());
                         VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Disk restoration success for VM - "+vmName,diskResTime,1,"VM's disks restored",virtualMachine.getVmId(),stepId,false);
                	 }
                }
            }
        }
        catch(Exception e){
            // Any failure in the try lands here. Clearing powerOn stops the finally block from
            // powering on a half-restored VM. Each branch returns, so the exception is not
            // rethrown.
            LogWriter.virtual.info("Aborting power on");
            this.powerOn = false;
            // Checked first because nothing was attempted. The open step states the cause and the
            // close step carries the exception text.
            if(isServerExists==false)
            {
            	long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Destination host does not exist.",0L,-1,"Check the existence of the server.",virtualMachine.getVmId(),0L,false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Destination host does not exist.",0L,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
                return;
            }
            // The creation failure step was already written where it happened, so the exception is
            // only logged.
            if(isVMCreated == false)
            {
                LogWriter.virtual.info("Create VM failed! - "+e.getMessage());
                return;
            }
            if(isVMDeleted == false)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                LogWriter.virtual.info("Delete VM failed! - "+e.getMessage());
                return;
            }
            // Snapshot block: the open step names the VM and asks for manual removal, and the
            // close step carries "Manually remove snapshots".
            if(removesnapShotstatus == false)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                LogWriter.virtual.info("Need to delete Snapshots ! - "+e.getMessage());
                long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"The Virtual Machine "+vmName+" has snapshots.",0L,-1,"Manual removal of snapshots required",virtualMachine.getVmId(),0L,false);
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"The Virtual Machine "+vmName+" has snapshots.",0L,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
                return;
            }
            // Fallback for any other failure, such as power-off, disk reshaping or disk restore
            // errors, as a generic "stopped" pair.
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration of VM - "+vmName+" stopped!",0L,-1,"Restoration of VM failed!",virtualMachine.getVmId(),0L,false);
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Restoration of VM - "+vmName+" stopped!",0L,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
            return;
        }
        finally{
			// The catch above clears powerOn whenever the try fails, including the null-vmOp
			// cases, so this short-circuit keeps vmOp from being used then. The VM is powered on
			// only when a VMX spec is known.
			if (this.powerOn && vmOp.getVmxSpec() != null) {
				// -1 is the parent id used if the opening step itself throws. A power-on failure
				// is written with status 2 and does not fail the restore.
				long stepId = -1L;
				try {

					stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
							"Attempting to power on vm " + vmName, 0L, -1, "Attempting to power on vm " + vmName,
							virtualMachine.getVmId(), 0L, false);
					vmOp.powerOnVM(isOverwrite);
					stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
							"Attempting to power on vm " + vmName, 0L, 1, "Power on VM - " + vmName + " success",
							virtualMachine.getVmId(), stepId, false);
				} catch (Exception ex) {
					LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
							"Unable to power on VM - " + vmName, 0L, 2, "Power on VM failed!",
							virtualMachine.getVmId(), stepId, false);
				}
			}
			// Runs for type 1 whether the restore succeeded or failed.
			if(restoreType.equals(1))
			{
				VirtualRestoreServerUtil.setOperationOrder(this.virtualMachine.getVmId());
			}
			// vmOp is null when the host was missing or the connection failed, so the close call
			// is guarded.
			if (vmOp != null){
				vmOp.closeConnection();
			}
        }
    }
    
    /**
     * Writes a "Connecting" step, builds the SDK URL, rejects disabled, deleted or unlicensed
     * hosts, then logs in through VMOperations. It returns the open session, or null after writing
     * a failed step. It does not throw for failures raised inside its try.
     */
    private VMOperations connectToServer(){
        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.connectToServer()");
        Long connectionTime = 0l;
        String hostServer=null;
        long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connecting to server "+this.hostDetails.get("SERVER_NAME"),0L,-1,"Connection to server has been established",virtualMachine.getVmId(),0L,false);
        try{
            Date tempDate = new Date();
            hostServer = (String)hostDetails.get("SERVER_NAME");
            String userName=(String)hostDetails.get("USER_NAME");
            String password=(String)hostDetails.get("PASSWORD");
            String port=hostDetails.get("PORT").toString();
            URL hostURL = null;
            try {
				hostURL = new URL("https://"+hostServer+":"+port+"/sdk");
			} catch (MalformedURLException ex) {
				java.util.logging.Logger.getLogger(BackupCollector.class.getName()).log(Level.SEVERE, null, ex);
			}
	  	    if(Boolean.parseBoolean(this.hostDetails.get("IS_DISABLED").toString()))
                throw new Exception("Server is Disabled");
            if(Boolean.parseBoolean(this.hostDetails.get("IS_DELETED").toString()))
                throw new Exception("Server is Deleted");
	  	    // An unlicensed host is allowed only when the backup behind BACKUP_VM_IDENTIFIER
	  	    // resolves to schedule id 0. If no row comes back, sheduleId stays -1 and "Server is
	  	    // not Licensed" is thrown. If the first row has SCHEDULE_ID 0, the restore proceeds.
	  	    if(!Boolean.parseBoolean(this.hostDetails.get("IS_LICENSED").toString()))
            {
                Long backupId = 0l;
                Long sheduleId= -1L;
                Long backupvmId= Long.parseLong(this.vmDetails.get("BACKUP_VM_IDENTIFIER").toString());
                try
                {
                    LogWriter.virtual.info("In VirtualMachineRestoreThread.connectToServer() backupvmId "+backupvmId);
                    SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
                    squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"));
                    squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
                    // The joins go from schedule to backup operation on BACKUP_ID, then to
                    // backed-up details on BACKUP_IDENTIFIER. This ties the schedule to the single
                    // backed-up VM selected by the criteria.
                    Join join1 = new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation", new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), 0), 2);
                    squery.addJoin(join1);
                    Join join2 = new Join("RMPVirtualBackupOperation", "RMPVMBackedupDetails", new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0), 2);
                    squery.addJoin(join2);
                    Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupvmId, 0);
                    squery.setCriteria(criteria);
                    squery.setRange(new Range(1, -1));
                    SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"),true);
                    squery.addSortColumn(sortCol);
                    CustomViewRequest cvRequest = new CustomViewRequest(squery);
                    CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                    ViewData viewData = cvManager.getData(cvRequest);
                    CVTableModel model = (CVTableModel) viewData.getModel();
                    int rowcount = model.getRowCount();
                    if(rowcount != 0){
                        // Only the first row after sorting on SCHEDULE_ID is used. Column 0 is
                        // SCHEDULE_ID and column 1 is BACKUP_ID, in the order the select columns
                        // were added.
                        sheduleId = Long.parseLong(model.getValueAt(0, 0).toString());
                        backupId = Long.parseLong(model.getValueAt(0, 1).toString());
                    }
                    LogWriter.virtual.info("in connectToServer  sheduleId , backupId from JOIN : "+sheduleId+" , "+backupId);
                }
                catch(Exception e)
                {
                    // A failed lookup is only logged. sheduleId keeps -1, so the licence check
                    // below still throws.
                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                }
                if(sheduleId.compareTo(0l) != 0){
                    throw new Exception("Server is not Licensed");
                }
            }
            VMOperations vmOp;
            try{
            	vmOp = new VMOperations(hostURL, userName, password);
            }catch(SOAPFaultException e){
            	connectionTime = 0l;
	            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Server could not be contacted - "+hostServer,connectionTime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
	            LogWriter.virtual.severe("Unable to contact server "+hostServer);
	            throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
            }catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
	            invalidLoginFaultMsg.printStackTrace();
	    	    LogWriter.virtual.info("Server could not be contacted");
	    	    throw invalidLoginFaultMsg;
    	    } catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
		        invalidLocaleFaultMsg.printStackTrace();
		        LogWriter.virtual.info("Server could not be contacted");
		        throw invalidLocaleFaultMsg;
    	    } catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
			    runtimeFaultFaultMsg.printStackTrace();
			    LogWriter.virtual.info("Server could not be contacted");
			    throw runtimeFaultFaultMsg;
			}catch(Exception e){
	            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Server could not be contacted - "+hostServer,connectionTime,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
	            LogWriter.virtual.severe("Unable to contact server "+hostServer);
	            throw new Exception("Server could not be contacted");
	        }
            // Login time in milliseconds. It is measured from before the licence check, so a slow
            // licence query is counted too.
            connectionTime = (new Date().getTime() - tempDate.getTime());
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connected to server "+hostServer,connectionTime,1,"Connection to server has been established",virtualMachine.getVmId(),stepId,false);
            return vmOp;
        }
        catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connecting to server "+hostServer,0L,0,ex.getMessage(),virtualMachine.getVmId(),stepId,false);
            LogWriter.virtual.severe("Unable to contact server "+hostServer);
            // Callers treat null as "not connected"; performRestore turns it into "Could not
            // connect to server."
            return null;
        }
    }
    
    /**
     * Fallback replay: restores the full backup with performFullRestore, then applies each
     * incremental RestoreCollector returns for this full backup and operation order, in list
     * order. It returns true only when all of them succeed. Any failure writes a failed
     * incremental step and returns false instead of throwing.
     */
    private boolean performPreviousRestore(VMOperations vmOp,Long fullbackupId,Long operationOrder,Hashtable repoDetails){
        LogWriter.virtual.info("API called: VirtualMachineRestoreThread.performPreviousRestore()");
        boolean retVal=false;
        Long incResTime=0L;
    	String vmName = (String)this.vmDetails.get("VM_NAME");
		if(isOverwrite == false){
			vmName = (String)this.vmDetails.get("NEW_VM_NAME");
		}
		// It stays 0 if the failure happens before the incremental step opens, so the failure step
		// then has parent 0.
		long stepId=0;
		try{
			// A failed full restore writes no step here; it only logs. The caller writes the
			// failed disk step.
			if(performFullRestore(vmOp, fullbackupId, repoDetails)){	
				stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Incremental restore for VM - "+vmName,incResTime,-1,"Incremental restore started",virtualMachine.getVmId(),0L,false);
		        ArrayList incDetails = RestoreCollector.getIncrementalDetails(fullbackupId, operationOrder);
                Iterator itr = incDetails.iterator();
                Hashtable vmDetail;
                while(itr.hasNext()){
                	vmDetail = (Hashtable)itr.next();
                	LogWriter.virtual.info("The vm going to restore : "+vmName);
                	String vmPath =(String)vmDetail.get("PATH");
                	// Each incremental may live in a different repository, so each one is
                	// connected, tested and disconnected on its own.
                	Hashtable newRepoDetails = RestoreCollector.getRepositoryDetails(Long.parseLong(vmDetail.get("REPOSITORY_ID").toString()));
	  	    		if(!connectAndTestRepository(newRepoDetails))
	    				throw new Exception("Repository is either disabled or deleted");
	    			newRepoDetails.put("REPOSITORY_VM_PATH", vmPath);
					// The restore calls read encryption as IS_ENCRYPTED_INT 1 or 0 plus the
					// SECRETKEY of that backup, both copied from the backed-up record.
					if(Boolean.parseBoolean(vmDetail.get("IS_ENCRYPTED").toString())){
						newRepoDetails.put("IS_ENCRYPTED_INT", 1);
					}else{
						newRepoDetails.put("IS_ENCRYPTED_INT", 0);
					}
					newRepoDetails.put("SECRETKEY",vmDetail.get("SECRETKEY"));
                	JSONArray diskDetails=new JSONArray();
                	// Types 2 and 3 restore only the selected disks as recorded for this
                	// incremental backup; other types use its full DISK_DETAILS.
                	if(restoreType.equals(2) || restoreType.equals(3))
						diskDetails=RestoreCollector.getSelectedDisksInfo(selectedDiskIds,(Long) vmDetail.get("BACKUP_VM_IDENTIFIER"));
					else
						diskDetails = (JSONArray) vmDetail.get("DISK_DETAILS");
                	LogWriter.virtual.info("selectedDiskDetails:"+diskDetails);
		        	try{
		        	vmOp.performIncRestore(this.hostDetails, newRepoDetails, diskDetails,virtualMachine.getVmId(),this.restoreId);  
		        	}finally{
	        	  	if(! Boolean.parseBoolean(newRepoDetails.get("IS_LOCAL").toString())){
		        	  	NativeException nativeException = new NativeException();
	                    boolean flag = VMNativeHandler.validateConnectRepository(newRepoDetails, "disconnect", nativeException);
	                    if(nativeException.isExceptionOccured()){
	                        try {
	                            throw new Exception(nativeException);
	                        } catch (Exception ex) {
	                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
	                            LogWriter.virtual.severe(nativeException.toString());
	                        }
	                    }
	                    LogWriter.virtual.severe("Disconnecting from share status : " + flag);
	        	  	}
	        	  	else{
	        	      	  LogWriter.virtual.severe("Disconnecting from share status : Local Path");
	        	  	}
		        	}
				}
	       		VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Incremental restore for VM : "+vmName,0L,1,"Incremental restore completed",virtualMachine.getVmId(),stepId,false);
	       		retVal = true;
		   }
		   else{
		   		LogWriter.virtual.info("Unable to restore full backup");
		   }   
		}catch(Exception e){
	    	VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Incremental restore for VM : "+vmName+" failed!",0L,0,e.getMessage(),virtualMachine.getVmId(),stepId,false);
	    	LogWriter.virtual.severe("Incremental restore failed for  VM - "+vmName);
	    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	    }
		return retVal;
    }
    /**
     * Restores the full backup's disks from the repository recorded with that backup, not from the
     * repoDetails argument. It writes no history step of its own, returns true on success and
     * false on any exception.
     */
    private boolean performFullRestore(VMOperations vmOp,Long fullbackupId,Hashtable repoDetails)          
    {
        LogWriter.virtual.info("API called: VMConfigurationServer.performFullRestore()");
        boolean retVal=false;
        String vmName = (String)this.vmDetails.get("VM_NAME");
        if(isOverwrite == false){
                vmName = (String)this.vmDetails.get("NEW_VM_NAME");
        }
        try{
        	LogWriter.virtual.info("FullbackupId: "+fullbackupId);
			Hashtable backedupDetail = RestoreCollector.getBackedUpDetails(fullbackupId);
			String vmPath =(String)backedupDetail.get("PATH");
			Hashtable newRepoDetails = RestoreCollector.getRepositoryDetails(Long.parseLong(backedupDetail.get("REPOSITORY_ID").toString()));
			if(!connectAndTestRepository(newRepoDetails))
				throw new Exception("Repository is either disabled or deleted");
			newRepoDetails.put("REPOSITORY_VM_PATH", vmPath);
			if(Boolean.parseBoolean(backedupDetail.get("IS_ENCRYPTED").toString())){
				newRepoDetails.put("IS_ENCRYPTED_INT", 1);
			}else{
				newRepoDetails.put("IS_ENCRYPTED_INT", 0);
			}
			newRepoDetails.put("SECRETKEY", backedupDetail.get("SECRETKEY"));
        	JSONArray diskDetails = new JSONArray();
        	if(restoreType.equals(2) || restoreType.equals(3))
				diskDetails=RestoreCollector.getSelectedDisksInfo(selectedDiskIds,fullbackupId);
			else
				diskDetails=(JSONArray) backedupDetail.get("DISK_DETAILS");
        	LogWriter.virtual.info("selectedDiskDetails:"+diskDetails);

        	// The star flag is read from the full backup's own record rather than from vmDetails.
        	// A star full backup goes through performIncRestore with backupType "FullBackup";
        	// other backups use performDiskRestore.
        	boolean isStarSupported = Boolean.parseBoolean(backedupDetail.get("IS_STAR_BACKUP").toString());
	        try{
	        if(isStarSupported){
		        newRepoDetails.put("backupType","FullBackup");
		        vmOp.performIncRestore(this.hostDetails, newRepoDetails, diskDetails,virtualMachine.getVmId(),this.restoreId);  
	        }
	        else{
				vmOp.performDiskRestore(this.hostDetails, newRepoDetails, diskDetails,virtualMachine.getVmId(),this.restoreId);
	        }
	        }finally{
			
			// The repository is disconnected in the finally even on failure. A disconnect error is
			// only logged and does not change the result.
			if(! Boolean.parseBoolean(newRepoDetails.get("IS_LOCAL").toString())){
				NativeException nativeException = new NativeException();
	            boolean flag = VMNativeHandler.validateConnectRepository(newRepoDetails, "disconnect", nativeException);
	            if(nativeException.isExceptionOccured()){
	                try {
	                    throw new Exception(nativeException);
	                } catch (Exception ex) {
	                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
	                    LogWriter.virtual.severe(nativeException.toString());
	                }
	            }
	            LogWriter.virtual.severe("Disconnecting from share status : " + flag);
			}else{
			      LogWriter.virtual.severe("Disconnecting from share status : Local Path");
			}
	        }
	        retVal = true;
		}
		catch(Exception e){
	        LogWriter.virtual.severe("Disk Restore Failed for VM - "+vmName);
	        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
        return retVal;
    }
    
    /**
     * Returns true when the repository is usable, after writing open and success steps. Otherwise
     * it writes a failed step under the same parent and returns false. IS_ENABLED and IS_DELETED
     * must be Boolean objects; IS_LOCAL and AGENT_PUSHED are read through toString().
     */
    private boolean connectAndTestRepository(Hashtable repoDetails){
    	// The logged copy drops PASSWORD and SECRETKEY; the real map keeps them for the connect
    	// call.
    	Hashtable tempDetails = new Hashtable(repoDetails);
    	tempDetails.remove("PASSWORD");
    	tempDetails.remove("SECRETKEY");
    	LogWriter.virtual.info("API called: VirtualMachineRestoreThread.connectAndTestRepository("+tempDetails+")");
    	Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connecting to repository "+repoDetails.get("REPOSITORY_NAME"),0l,-1,"Attempting to connect to repository "+repoDetails.get("REPOSITORY_NAME"),virtualMachine.getVmId(),0l,false);
    	Date tempDate = new Date();
    	if(repoDetails != null){
	    	if((Boolean) repoDetails.get("IS_ENABLED") && !((Boolean)repoDetails.get("IS_DELETED"))){
            	NativeException nativeEx = new NativeException();
	    		if(Boolean.parseBoolean(repoDetails.get("IS_LOCAL").toString())){
	            	// A local repository only has to pass the folder check: "retVal" must equal
	            	// "Success". A JSONException while reading the status is logged and treated as
	            	// success.
	            	JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(), "", "", true);
	    		    try {
	    		    	if(!status.get("retVal").toString().equals("Success")){
	    		    		VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connect to Repository "+repoDetails.get("REPOSITORY_NAME"),0l,0,"Error : The specified folder is not present!",virtualMachine.getVmId(),stepId,false);
	    		    		LogWriter.virtual.severe("Error : The specified folder is not present!");
	    		    		return false;
	    		    	}
                        LogWriter.virtual.severe("Connecting to LocalPath");
	    		    } catch (JSONException ex) {
	    		    	LogWriter.virtual.severe(ex.getMessage());
	    		    }
	    		}
	    		else{
	    			// AGENT_PUSHED has the form "flag;guid". "true;g" with an outdated agent gives
	    			// UpdateFromRepo, "false;g" gives FreshFromRepo, and "true;-" or a value
	    			// without ';' keeps NoChange, which skips installation.
	    			String agentPushed = repoDetails.get("AGENT_PUSHED").toString();
	    			String agentGuid = null;
	    			boolean isLatestAgent = false;
	    			String purpose = "NoChange";
	    			Long repositoryId = Long.parseLong(repoDetails.get("REPOSITORY_ID").toString());
	    			if(agentPushed.contains(";")){
	    				String[] agentDetails = agentPushed.split(";");
	    				agentPushed = agentDetails[0];
	    				agentGuid = agentDetails[1];
	    				if(!agentGuid.equals("-") && agentPushed.equals("true")){
	        				isLatestAgent = VMRepositoryServer.isLatestAgentInstalled(agentGuid);
	        				if(!isLatestAgent){
	        					purpose = "UpdateFromRepo";
	        				}
	        			}else if(agentPushed.equals("false")){
	        				purpose = "FreshFromRepo";
	        			}
	    			}
	    			if(!purpose.equals("NoChange")){
	    				JSONObject installStatus = VMRepositoryServer.installAgent(repositoryId, purpose);
	    				try {
							// A failed agent install writes a failed step, but the method goes on
							// to the connect attempt below.
							if(!installStatus.getBoolean("isSuccess")){
								VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connect to Repository "+repoDetails.get("REPOSITORY_NAME")+"Failed. Unable to validate Repository",0l,0,"Error : Unable to push Agent to the Repository!",virtualMachine.getVmId(),stepId,false);
								LogWriter.virtual.severe("Error : Unable to push Agent to the Repository!");
								LogWriter.virtual.severe("Continue Restore using local Method");
	    		    		}
						} catch (JSONException ex) {
							LogWriter.virtual.severe(ex.getMessage());
						}
	    			}
	    			// A false result or a recorded native exception both count as failure. The
	    			// caller then stops with "Repository is either disabled or deleted".
	    			if(!VMNativeHandler.validateConnectRepository(repoDetails, "connect", nativeEx) || nativeEx.isExceptionOccured()){
	        				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connect to Repository "+repoDetails.get("REPOSITORY_NAME")+"Failed. Unable to validate Repository",0l,0,"Unable to validate Repository",virtualMachine.getVmId(),stepId,false);
							LogWriter.virtual.severe("Unable to validate Repository");
	        			return false;
	        		}
	    		}
	    		Long repoConnectionTime = (new Date().getTime() - tempDate.getTime());
    			// This duration is stored in milliseconds, like the other steps.
    			VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connected to repository "+repoDetails.get("REPOSITORY_NAME"),repoConnectionTime,1,"Connection to repository has been established",virtualMachine.getVmId(),stepId,false);
	        	return true;
	    	}
	    	else{
    			// The repository is disabled or deleted, so no connection is tried.
    			VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connect to repository "+repoDetails.get("REPOSITORY_NAME")+"Failed. Repository is either Disabled or Deleted",0l,0,"Repository is either Disabled or Deleted",virtualMachine.getVmId(),stepId,false);
	    		LogWriter.virtual.severe("Repository is either Disabled or Deleted");
	    		return false;
	        }
    	}
    	else{
    		LogWriter.virtual.severe("Unable to get Repository Details");
    		VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Connect to repository "+repoDetails.get("REPOSITORY_NAME")+"Failed. Unable to get repository details",0l,0,"Unable to get repository details",virtualMachine.getVmId(),stepId,false);
    		LogWriter.virtual.severe("Unable to get Repository Details");
    		return false;
    	}
    }
}
