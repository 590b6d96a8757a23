/*
 * Runs one virtual machine restore job on its own thread and loads, from the persistence layer,
 * the data that the restore threads need. run takes the Restore object's lock and calls
 * finalRestore. finalRestore loads the job through getRestoreVMDetails and groups VMs by server.
 * It then queues restore threads on a pool: one per VM for VMware and live-migrate jobs, or one
 * per host for Hyper-V. After the pool drains, postProcessing refreshes host details, and
 * hasAllTheVMsCompleted reads the history steps to decide the final status and notification mail.
 * The static helpers turn database rows into Hashtables whose keys the restore threads and
 * finalRestore read.
 */
package com.calvodex.rmp.virtual.flowhandler.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.HVConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVRestoreThread;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVThreadPool;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineRestoreThread;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineThreadPool;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields hold the state of a run of finalRestore. vmSkipped is only ever set to true, so
 * a second run on the same instance still counts as failed.
 */
public class RestoreCollector implements Runnable{
	
	/**
	 * Supplies the lock taken and released in run, and the restoreId that hasAllTheVMsCompleted
	 * reads history steps for.
	 */
	Restore restoreObject=null;
	
	/**
	 * Set to false by the constructor and to true only in run's finally block, so it becomes true
	 * once run has returned, whether the restore finished, threw or never started.
	 */
	boolean isCompleted;
	
	/**
	 * Set by performRestore when queuing a VM throws; finalRestore then reports the restore as
	 * Failed even if every history step looks successful.
	 */
	boolean vmSkipped=false;
	
	/**
	 * When non-empty, finalRestore keeps only the VMs whose VM_ID is listed. For example, with VMs
	 * 7, 8 and 9 and failedVMs [8], only VM 8 is queued again. When empty, every VM is restored.
	 */
	public ArrayList<Long> failedVMs=new ArrayList();
	public static ArrayList<Integer> selectedDiskIds=new ArrayList<Integer>();
	/**
	 * Keyed by restore id: finalRestore stores the hosts collected during a Hyper-V restore here
	 * after its pool has drained, and postProcessing reads that entry and then removes it.
	 */
	public Hashtable<Long, HashMap<Long, String>> refreshRestoredServers=new Hashtable<Long, HashMap<Long, String>>();

	/**
	 * Only stores the Restore object; no data is loaded until run calls finalRestore.
	 */
	public RestoreCollector(Restore restoreObject){
		LogWriter.virtual.info("API called: RestoreCollector.RestoreCollector()");
		this.restoreObject=restoreObject;
		isCompleted=false;
		LogWriter.virtual.info("RestoreCollector Object Created");
		
	}
	
	@Override
	public void run() {
		LogWriter.virtual.info("API called: RestoreCollector.run()");
		try {
			// finalRestore runs only when lockCheck grants the lock; otherwise the job is just
			// logged and nothing is restored.
			if(restoreObject.lockCheck()){
				LogWriter.virtual.info("Started Running");
				finalRestore(restoreObject.restoreId);
				LogWriter.virtual.info("Next to finalRestore");
			}
			else{
				LogWriter.virtual.info("Here is when we must add to queue");
			}
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}finally{
			isCompleted=true;
			restoreObject.lockRelease();
			LogWriter.virtual.info("Unlocked Restore thread");
		}
	}
	
	public boolean isCompleted(){
		return isCompleted;
	}
	
	/**
	 * Drives one restore job end to end: mark it Running, load its details, queue the threads,
	 * wait for the pool to drain, post-process, then write the final status and send mail. With no
	 * RESTORE_INFO it marks the job Failed and throws.
	 */
	public void finalRestore(Long restoreId) throws Exception{
		LogWriter.virtual.info("API called: RestoreCollector.finalRestore("+restoreId+")");
		// Marks the job Running with zero duration before any lookups, so it shows as started even
		// if loading the details fails.
		VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0L, "Running", "Restoration has been started!");
		Hashtable restoreDetails=getRestoreVMDetails(restoreId);
		Date initiatedTime=new Date();
		Long backupIdofLiveMgr=0L;
		HashMap<Long, String> refreshServers=new HashMap<Long, String>();
		// Environment 2 takes the Hyper-V path with one thread per host; environment 1 takes the
		// VMware path with one thread per VM. Either pool is only waited on when its environment
		// matches.
		int virtualEnvironment=VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId);
		if(restoreDetails != null && restoreDetails.get("RESTORE_INFO") != null){
			VirtualMachineThreadPool virtualMachineThreadPool = new VirtualMachineThreadPool(5);
			HyperVThreadPool hvThreadPool = new HyperVThreadPool(5);
			Hashtable operationInfo=(Hashtable)restoreDetails.get("RESTORE_INFO");
			// Restore type 4 reads its VM list directly from RESTORE_INFO; the other types go
			// through the per-server map in RESTORE_SERVER_INFO.
			if(Integer.parseInt(operationInfo.get("RESTORE_TYPE_INT").toString())==4){
				ArrayList vmList=(ArrayList)operationInfo.get("VM_LIST");
				Long destHostId = (Long)operationInfo.get("RESTORE_HOST_ID");
				// OPTIONS is already a JSONObject in RESTORE_INFO; parsing its string form gives a
				// fresh copy, which is wrapped under the key OPTIONS for the restore threads.
				JSONObject obj=new JSONObject(operationInfo.get("OPTIONS").toString());
				Hashtable options=new Hashtable();
		        options.put("OPTIONS", obj);
		        boolean powerOn = (boolean)operationInfo.get("POWER_ON_STATUS");
                // Starts as a copy of every VM; it is rebuilt from only the listed VMs when
                // failedVMs holds ids from an earlier run.
                ArrayList finalVMList = new ArrayList(vmList);
                if(failedVMs.size()>0){
                	finalVMList=new ArrayList();
                	for(int k=0;k<vmList.size();k++){
                		Hashtable vmHash=(Hashtable)vmList.get(k);
                		Long tempVMId=(Long)vmHash.get("VM_ID");
                		if(failedVMs.contains(tempVMId)){
                			finalVMList.add(vmHash);
                		}
                	}
                }
                Iterator vmListIterator = finalVMList.iterator();
                while(vmListIterator.hasNext()){
                    // Each VM gets its own thread with null repository details, restore type 4,
                    // overwrite false and the shared destination host; power-on is passed as a
                    // small JSON object.
                    VirtualMachineRestoreThread virtualMachineRestoreThread = new VirtualMachineRestoreThread((Hashtable)vmListIterator.next(),options,null, restoreId,4,false,destHostId,new JSONObject().put("POWER_ON", powerOn));
                    virtualMachineThreadPool.runTask(virtualMachineRestoreThread);
                }
			}
			else{
				// The map is keyed by server id, and each value holds that server's connection
				// fields plus its VM_LIST, as built by getRestoreVMDetails.
				Hashtable serverBasedDetails=(Hashtable)restoreDetails.get("RESTORE_SERVER_INFO");
		        Iterator itr = serverBasedDetails.keySet().iterator();
		        while(itr.hasNext()){
		        	// The key is converted through its string form to a Long, matching the Long
		        	// keys that getRestoreVMDetails stores.
		        	Long serverId = (Long)Long.parseLong(itr.next().toString());
		        	Hashtable serverDetails=(Hashtable)serverBasedDetails.get(serverId);
		        	ArrayList vmList=(ArrayList)serverDetails.get("VM_LIST");
		        	ArrayList finalVMList = new ArrayList(vmList);
		        	if(failedVMs.size()>0){
	                	finalVMList=new ArrayList();
	                	for(int k=0;k<vmList.size();k++){
	                		Hashtable vmHash=(Hashtable)vmList.get(k);
	                		Long tempVMId=(Long)vmHash.get("VM_ID");
	                		if(failedVMs.contains(tempVMId)){
	                			finalVMList.add(vmHash);
	                		}
	                	}
	                }
		        	// A server can have no VMs left once the failedVMs filter is applied; it is
		        	// skipped so no empty thread or history step is created for it.
		        	if(finalVMList.size()==0){
		        		LogWriter.virtual.info("Restorecollector.java -> finalRestore() Failed VMs in the server "+serverId +" is empty...");
		        		continue;
		        	}
		        	if(virtualEnvironment==2){
		        		// Each host gets its own Running message, so the job status shows the host
		        		// being worked on.
		        		VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0L, "Running", "Hyper-V Restore started for host: "+serverDetails.get("SERVER_NAME"));
		        		Long destHostId=-1L;
		        		boolean isOverwrite = (boolean)operationInfo.get("IS_OVERWRITE");
		        		Integer restoreTypeInteger=(Integer)operationInfo.get("RESTORE_TYPE_INT");
		        		// Restore type 1 maps to FULL_RESTORE, 2 to DISK_RESTORE and 3 to
		        		// LIVE_MIGRATION; any other value keeps the FULL_RESTORE default.
		        		String restoreType="FULL_RESTORE";
		        		if(restoreTypeInteger==1){
		        			restoreType="FULL_RESTORE";
		        		}
		        		else if(restoreTypeInteger==2){
		        			restoreType="DISK_RESTORE";
		        		}
		        		else if(restoreTypeInteger==3){
		        			restoreType="LIVE_MIGRATION";
		        		}
		    			if(!isOverwrite){//New Host since isOverwrite is false 
		    				// The destination host is added to refreshServers before the host
		    				// checks below, so it is refreshed even if this host is later skipped.
		    				destHostId=(Long)operationInfo.get("RESTORE_HOST_ID");
		    				refreshServers.put(destHostId, "2"); //to refresh server and disk details
		    			}
		    			boolean powerOn = (boolean)operationInfo.get("POWER_ON_STATUS");
		    			// tempDate times the Initiating step. Durations are milliseconds divided
		    			// by 1000, so 2500 ms is recorded as 2.
		    			Date tempDate=new Date();
		    			// Opens a step with status -1 and keeps its id; the result written below
		    			// with this stepId completes it with status 0 or 1.
		    			Long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Initiating Restore for Host "+serverDetails.get("SERVER_NAME"),0L,-1,
				                 "Attempting to start restore for Host "+serverDetails.get("SERVER_NAME"),0L,0L,false);
		    			Long stepTime=0L;
		    			// The checks run in order (deleted, then disabled, then unlicensed), and
		    			// only the first that matches is recorded. The host is then skipped with
		    			// continue, and its VMs are never queued.
		    			if((boolean)serverDetails.get("IS_DELETED")){
		    				stepTime=new Date().getTime()-tempDate.getTime();
			                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Hyper-V Host "+serverDetails.get("SERVER_NAME")+" has been deleted.",stepTime/1000L,0,
			                											"Hyper-V Host "+serverDetails.get("SERVER_NAME")+" has been Deleted.",Long.MAX_VALUE,stepId,false);
			                continue;
		    			}
		    			else if((boolean)serverDetails.get("IS_DISABLED")){
		    				stepTime=new Date().getTime()-tempDate.getTime();
			                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Hyper-V Host "+serverDetails.get("SERVER_NAME")+" has been disabled.",stepTime/1000L,0,
			                											"Hyper-V Host "+serverDetails.get("SERVER_NAME")+" has been Disabled.",Long.MAX_VALUE,stepId,false);
			                continue;
		    			}
		    			else if(!(boolean)serverDetails.get("IS_LICENSED") && !VirtualRestoreServerUtil.isRestoreForEasyBackup(restoreId)){
		    				stepTime=new Date().getTime()-tempDate.getTime();
			                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Hyper-V Host "+(String)serverDetails.get("SERVER_NAME")+" has not been licensed.",stepTime/1000L,0,
			                											"Hyper-V Host "+(String) serverDetails.get("SERVER_NAME")+" has not been Licensed.",Long.MAX_VALUE,stepId,false);
			                continue;
		    			}
		    			else{
		    				// Passing every check closes the Initiating step with status 1.
		    				stepTime=new Date().getTime()-tempDate.getTime();
			                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Initiating Restore for Host "+serverDetails.get("SERVER_NAME"),stepTime/1000L,1,
								"Restore started for Host "+serverDetails.get("SERVER_NAME"),0L,stepId,false);
		    			}
		    			// Reset so the Waiting step opened next is timed from here; the step id
		    			// and this start time are handed to the Hyper-V thread.
		    			tempDate=new Date();
		    			stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Hyper-V Restore for Host "+serverDetails.get("SERVER_NAME")+": Waiting for other operations to complete...",0L,-1,
		    		              "Hyper-V Restore for Host "+serverDetails.get("SERVER_NAME")+": Waiting for other operations to complete...",0L,0L,false);
		    			Iterator vmlistItr = finalVMList.iterator();
		    			//backup identifier is taken from the first VM in the list
		        		Hashtable vmDetails = (Hashtable)vmlistItr.next();
		        		// Overwritten for each host, so after the loop it holds the backup
		        		// identifier of the first VM of the last host queued. Only the
		        		// live-migration duration below uses it.
		        		backupIdofLiveMgr = (Long)vmDetails.get("BACKUP_IDENTIFIER");
		    			// One thread covers every filtered VM on this host, unlike the VMware
		    			// path, which queues one thread per VM.
		    			HyperVRestoreThread hvRestoreThread = new HyperVRestoreThread(finalVMList, serverDetails,restoreId,restoreType,isOverwrite,destHostId,powerOn,stepId,tempDate);
		    			hvThreadPool.runTask(hvRestoreThread);
		        	}
		        	else if(virtualEnvironment == 1 ){
		        		// performRestore queues the VMware threads on the shared pool and sets
		        		// vmSkipped if a VM cannot be queued.
		        		performRestore(serverDetails,finalVMList,operationInfo,virtualMachineThreadPool);
		        	}
		        }
			}
			if(virtualEnvironment==2){
				// shutDown comes before polling isTerminated, which waits for the threads already
				// queued. Status is checked every 3 seconds, and an interrupt is only logged, so
				// the wait continues.
				hvThreadPool.shutDown();
	            while(! hvThreadPool.isTerminated()) {
	                  try {
	                      Thread.sleep(3000);
	                  } catch (InterruptedException e) {
	                      LogWriter.virtual.info("Hyper-V InterruptedException");
	                  }
	              }	
	            // Stored only after every Hyper-V thread has finished, and before postProcessing,
	            // which reads and removes this entry.
	            refreshRestoredServers.put(restoreId, refreshServers); //collect servers which needs to be refreshed.
			}
			else if(virtualEnvironment == 1){
				 virtualMachineThreadPool.shutDown();
		         while(! virtualMachineThreadPool.isTerminated()) {
		               try {
		                   Thread.sleep(3000);
		               } catch (InterruptedException e) {
		                   LogWriter.virtual.info("InterruptedException");
		               }
		           }
			}
			// Runs after the pools have drained, so the refreshed host details show the restored
			// VMs and the history steps that decide success are complete.
			postProcessing(restoreId);
			Long totalDuration = new Date().getTime() - initiatedTime.getTime();
		   // For Hyper-V live migration (type 3), the backup duration is scaled by 1000 and added
		   // to the elapsed time. For example, 40000 ms elapsed plus a backup duration of 25 gives
		   // 65000.
		   if(virtualEnvironment==2 && Integer.parseInt(operationInfo.get("RESTORE_TYPE_INT").toString())==3){
		    	Long backupDuration=VirtualBackupServerUtil.getBackupDuration(backupIdofLiveMgr);
		    	totalDuration=totalDuration+(backupDuration*1000L);
		    }
		    JSONObject mailData=null;
			// Success requires that no VM was skipped while queuing and that no history step has
			// failed, apart from the one failure message that hasAllTheVMsCompleted ignores.
			if(!vmSkipped && hasAllTheVMsCompleted()){
		    	VirtualRestoreServerUtil.updateRestoreStatus(restoreId, totalDuration, "Success", "Restoration has been completed successfully");
		    	// Mail is sent for VMware, and for Hyper-V unless the stored restore type is 3
		    	// (live migration).
		    	if((virtualEnvironment == 2 && VirtualRestoreServerUtil.getRestoreType(restoreId)!=3) || virtualEnvironment == 1)
		        {
		        	mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Success,virtualEnvironment);
		        	LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreCollector.finalRestore()-vmware/hyperv success");
		        	NotificationAPI.notifyVM((virtualEnvironment==1?NotificationType.VMWareRestore:NotificationType.HyperVRestore),mailData);
		        }
		    }
		    else{
		    	LogWriter.virtual.info("Restoration Unsuccessful");
		    	// Failure status records the same total duration as success, including any
		    	// live-migration backup time.
		    	VirtualRestoreServerUtil.updateRestoreStatus(restoreId, totalDuration, "Failed", "Restoration unsuccessful");
		    	if((virtualEnvironment == 2 && VirtualRestoreServerUtil.getRestoreType(restoreId)!=3) || virtualEnvironment == 1)
		    	{
		        	mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure,virtualEnvironment);
		        	LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RestoreCollector.finalRestore()-vmware/hyperv failure");
		        	NotificationAPI.notifyVM((virtualEnvironment==1?NotificationType.VMWareRestore:NotificationType.HyperVRestore),mailData);
		    	}
		    	}
		}else{
			LogWriter.virtual.info("Unable to get restore details");
			// A missing RESTORE_INFO marks the restore as Failed. The exception is logged by run.
			VirtualRestoreServerUtil.updateRestoreStatus(restoreId, 0L, "Failed", "Unable to get restore details");
			throw new Exception("Unable to get restore details");
		}
	}

	 /**
	  * Adds a "Post-processing" history step, refreshes host details for the environment, and
	  * closes the step with status 1, or with status 0 if the refresh throws.
	  */
	 private void postProcessing(long restoreId){
		 LogWriter.virtual.info("API called: RestoreCollector.postProcessing("+restoreId+")");
			// Opened with status -1; the stepId returned is passed to whichever closing entry is
			// written below.
			long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Post-processing operations  ",0L,-1,
					 "Post-processing operations   has been started",Long.MAX_VALUE,0L,false);
			Date startDate=new Date();
			try{
				if(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId)==2){
					// Hyper-V refreshes only the hosts that finalRestore stored for this restore.
					// Removing the entry afterwards keeps the shared table from growing across
					// restores.
					HVConfigurationServer.refreshHyperVdetailsHelper(refreshRestoredServers.get(restoreId));
					refreshRestoredServers.remove(restoreId);	
				}
				else{
					// All other environments refresh through VMConfigurationServer rather than
					// from a host list.
					VMConfigurationServer.refreshServerDetails(new JSONArray());
				}
			}catch(Exception e){
				// A refresh failure adds a failed step and returns, so no "completed successfully"
				// step is recorded against the same stepId.
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Post-processing operations  ",0L,0,
	                    "Post-processing operations   failed",Long.MAX_VALUE,stepId,false);
				return;
			}
			// Elapsed milliseconds from the start of the refresh to its end.
			long refreshTime = new Date().getTime() - startDate.getTime();
			VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,"Post-processing operations  ",refreshTime,1,
	                   "Post-processing operations   completed successfully",Long.MAX_VALUE,stepId,false);
		    		            
	    }


	
	/**
	 * Queues one VMware restore thread per VM on the given pool. Each VM gets its own copy of the
	 * host map and its own repository map, with that VM's encryption flag and secret key.
	 */
	private void performRestore(Hashtable hostDetails,ArrayList vmList,Hashtable operationInfo,VirtualMachineThreadPool virtualMachineThreadPool) {
		LogWriter.virtual.info("API called: RestoreCollector.performRestore()");
		// RESTORE_ID is read through its string form, so either a Long or a numeric string works.
		Long restoreId = Long.parseLong(operationInfo.get("RESTORE_ID").toString());
		Hashtable repoDetails=null;
		JSONArray serverIds=new JSONArray();
		try {
			boolean isOverwrite = (boolean)operationInfo.get("IS_OVERWRITE");
			Integer restoreType=(Integer)operationInfo.get("RESTORE_TYPE_INT");
			Long destHostId = (Long)operationInfo.get("RESTORE_HOST_ID");
			boolean powerOn = (boolean)operationInfo.get("POWER_ON_STATUS");
			Iterator vmListIterator = vmList.iterator();
	        while(vmListIterator.hasNext()){
	        	// A new shallow copy per VM, so each thread gets its own host map rather than a
	        	// table shared by every thread on the server.
	        	Hashtable vmHost=new Hashtable(hostDetails);
	            Hashtable vmDetails = (Hashtable)vmListIterator.next();
	            Long repoId = Long.parseLong(vmDetails.get("REPOSITORY_ID").toString());
	            // Looked up again for each VM because the encryption fields added below differ per
	            // VM; getRepositoryDetails returns a new table on every call.
	            repoDetails = getRepositoryDetails(repoId);
                // Boolean.parseBoolean accepts only "true", in any case; anything else, including
                // "1", gives 0.
                if(Boolean.parseBoolean(vmDetails.get("IS_ENCRYPTED").toString())){
                	repoDetails.put("IS_ENCRYPTED_INT", 1);
                }
                else{
                	repoDetails.put("IS_ENCRYPTED_INT", 0);
                }
                repoDetails.put("SECRETKEY", vmDetails.get("SECRETKEY"));
                serverIds.put(vmHost.get("SERVER_ID"));
	            VirtualMachineRestoreThread virtualMachineRestoreThread = new VirtualMachineRestoreThread(vmDetails,vmHost,repoDetails, restoreId,restoreType,isOverwrite,destHostId,new JSONObject().put("POWER_ON", powerOn));
	            virtualMachineThreadPool.runTask(virtualMachineRestoreThread);
	        }
		}
		catch (Exception e) {
			// An exception here stops queuing the remaining VMs on this host. The restore threads
			// already queued keep running, and the restore is then reported as failed.
			vmSkipped=true;
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));		
		}
		
	}
	
	/**
	 * Reads the restore's OPTIONS JSON and returns the DISK_ID of each entry in its SELECTED_DISKS
	 * array, in array order. The list is empty when no restore row exists.
	 */
	public static ArrayList getSelectedDiskIds(Long restoreId){
		LogWriter.virtual.info("inside getSelectedDiskIds"+restoreId);
		ArrayList<Integer> selectedDiskIds=new ArrayList<Integer>();
		 try{
			 Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
			 DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
			 Row row=dataObject.getFirstRow("RMPVMRestore");
			 if(row!=null){
				 JSONObject optionsColumn=new JSONObject(row.get("OPTIONS").toString());
				 // SELECTED_DISKS is parsed from its string form, so it may be stored as a nested
				 // array or as a string holding one.
				 JSONArray selectedDisks=new JSONArray(optionsColumn.get("SELECTED_DISKS").toString());
				 for(int i=0;i<selectedDisks.length();i++){
					 JSONObject individualDiskInfo = selectedDisks.getJSONObject(i);
					 selectedDiskIds.add(Integer.parseInt(individualDiskInfo.get("DISK_ID").toString()));
				 }
			 }
		 }catch(Exception e){
			 LogWriter.virtual.info("Exception in Getting Selected IDs");
		 }
		return selectedDiskIds;
	}
	/**
	 * Picks from a backup's CHANGE_INFO array the disk entries whose DISK_ID is in
	 * selectedDiskIds. Results follow the order of selectedDiskIds, not CHANGE_INFO.
	 */
	public static JSONArray getSelectedDisksInfo(ArrayList<Integer> selectedDiskIds,long backupVmIdentifier){
		LogWriter.virtual.info("API Called: getSelectedDisksInfo with ids: "+selectedDiskIds+" and backupvmidentifier: "+backupVmIdentifier);
		JSONArray selectedDisksInfo= new JSONArray();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupVmIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
			Row row=dataObject.getFirstRow("RMPVMBackedupDetails");
			if(row!=null){
				JSONArray totalDisksInfo=new JSONArray(row.get("CHANGE_INFO").toString());
				// The outer loop walks the selected ids and takes the first matching disk for
				// each. Selected [2,0] against disks 0,1,2 gives [disk 2, disk 0]; an id with no
				// match adds nothing, and a repeated id adds the disk twice.
				for(int i=0;i<selectedDiskIds.size();i++){
					int diskId=selectedDiskIds.get(i);
					for(int j=0;j<totalDisksInfo.length();j++){
						 JSONObject individualDiskInfo = totalDisksInfo.getJSONObject(j);
						 if(Integer.parseInt(individualDiskInfo.get("DISK_ID").toString())==diskId){
							 selectedDisksInfo.put(individualDiskInfo);
							 break;
						 }
					 }
				}
			}	
		}catch(Exception e){
			LogWriter.virtual.info("Exception caught in getSelectedDisksInfo");
		}
		return selectedDisksInfo;
	}
	/**
	 * Builds the chain of backups under one full backup, in operation order from 0 to orderId
	 * inclusive. The list holds one details table per order that has a row, so orderId 2 gives at
	 * most three entries.
	 */
	public static ArrayList getIncrementalDetails(Long fullbackId,Long orderId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getIncrementalDetails("+fullbackId+","+orderId+")");
		ArrayList retVal=new ArrayList();
		
		// A separate query runs for each order number; the rows come back sorted by
		// OPERATION_ORDER.
		for(long i=0;i<=orderId;i++)
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
		        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));
		        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"));
		        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
		       
		        SortColumn sc = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), true);
		          sq.addSortColumn(sc);
		        Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"),fullbackId, QueryConstants.EQUAL);

				sq.setCriteria(criteria);
				
				Range range = new Range(1,0);
		        sq.setRange(range);
		       
		        CustomViewRequest cvRequest = new CustomViewRequest(sq);
		        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		        ViewData viewData = cvManager.getData(cvRequest);
		        CVTableModel model = (CVTableModel) viewData.getModel();
		        int rowcount = model.getRowCount();
		       
		    	for (int j =0;j<rowcount;j++){
		    		
		    		// Column indexes follow the order of addSelectColumn: 0 is
		    		// FULL_BACKUP_VM_IDENTIFIER, 1 is OPERATION_ORDER and 2 is
		    		// BACKUP_VM_IDENTIFIER.
		    		Long fullId=Long.parseLong(model.getValueAt(j, 0).toString());//Full backup id
		    		Long operationId=Long.parseLong(model.getValueAt(j, 1).toString());//operation id
		    		Long backupVmId=Long.parseLong(model.getValueAt(j, 2).toString());//backup id
		    				    	
			    		
			    		// Only the first row whose order equals i is used. An order with no row is
			    		// skipped, which leaves a gap in the chain rather than an error.
			    		if(fullId!=null && fullId.compareTo(fullbackId)==0 && operationId!=null && operationId.compareTo(i)==0)
			    		{
				    		Hashtable backupDetails=getBackedUpDetails(backupVmId);
				    		// getBackedUpDetails is wrapped in a new Hashtable before it is added
				    		// to the list.
				    		retVal.add(new Hashtable(backupDetails));
							break;
				    		
			    		}
		    		
		    	}
		    	
		}
			
		return retVal;		
	}
	
	
	/**
	 * Loads one restore job. The result holds RESTORE_INFO, the job options, and for types other
	 * than 4 also RESTORE_SERVER_INFO: a map from server id to that server's connection fields and
	 * VM_LIST. When the restore row is missing the map is empty, which finalRestore treats as
	 * failure.
	 */
	public static Hashtable getRestoreVMDetails(Long restoreId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getRestoreVMDetails("+restoreId+")");
        Hashtable restoreBasedDetails = new Hashtable();
        
        Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
        
        Row row=dataObject.getFirstRow("RMPVMRestore");
        
        if(row!=null)
        {
        	Hashtable ht=new Hashtable();
        	Long restoreListId=(Long)row.get("RESTORE_IDENTIFIER");
        	Integer restoreType=(Integer)row.get("RESTORE_TYPE_INT");
    		// IS_SAME_HOST is exposed as IS_OVERWRITE; when it is false, every VM is grouped under
    		// the destination host read below.
    		boolean isOverwrite=(Boolean)row.get("IS_SAME_HOST");
    		boolean powerOn=(Boolean)row.get("POWER_ON_STATUS");
    		Long destHostId=(Long)row.get("RESTORE_HOST_ID");
    		ht.put("RESTORE_ID", restoreListId);
    		// Type 4 returns early with a flat VM_LIST of VM_ID, VM_NAME and NEW_VM_NAME, taken
    		// from the live-migrate rows. No per-server map is built.
    		if(restoreType==4){
    			JSONObject obj=new JSONObject(row.get("OPTIONS").toString());
    			ht.put("OPTIONS", obj);
    			ht.put("RESTORE_TYPE_INT", restoreType);
    			ht.put("IS_OVERWRITE", isOverwrite);
           		ht.put("RESTORE_HOST_ID", destHostId);
    			ht.put("POWER_ON_STATUS", powerOn);
    			ArrayList vmList=new ArrayList();
    			Criteria criteria2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
    			DataObject dataObject2 = CommonUtil.getPersistenceLite().get("rmplivemigratevmslist", criteria2);
    			Iterator it1 = dataObject2.getRows("rmplivemigratevmslist");
    			 while(it1.hasNext()){
   	    			 Row innerRow=(Row)it1.next();
   	    			 Hashtable vmDetails=new Hashtable();
   	    			 vmDetails.put("NEW_VM_NAME", innerRow.get("NEW_VM_NAME"));
   	    			 vmDetails.put("VM_ID", innerRow.get("VM_ID"));
   	    			 // getVMDetails returns null for a VM with no details row, so this lookup
   	    			 // throws on a missing VM.
   	    			 Hashtable tempvmDetails = getVMDetails(Long.parseLong(innerRow.get("VM_ID").toString()));
   	    			 vmDetails.put("VM_NAME",tempvmDetails.get("VM_NAME"));
   	    			 vmList.add(vmDetails);
   	    		 }
    			 ht.put("VM_LIST", vmList);
    			 restoreBasedDetails.put("RESTORE_INFO", ht);
    			 return restoreBasedDetails;
    		}
    		else{
    			Criteria c1 = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
    			DataObject dObj = CommonUtil.getPersistenceLite().get("RMPVMsRestoredList", c1);
    			Iterator it = dObj.getRows("RMPVMsRestoredList");
           	    // Two parallel lists filled in the same row order: index n of the names belongs to
           	    // index n of the backup ids, and the loop below reads them in step.
           	    ArrayList vmBackDetails=new ArrayList();
           	    ArrayList vmNameDetails=new ArrayList();
           	    while(it.hasNext()){
           	    	Row innerRow=(Row)it.next();		
           	    	vmBackDetails.add(innerRow.get("BACKUP_VM_IDENTIFIER"));
           	    	vmNameDetails.add(innerRow.get("NEW_VM_NAME"));
           	    }
           	    ht.put("RESTORE_TYPE_INT", restoreType);
    			ht.put("IS_OVERWRITE", isOverwrite);
    			ht.put("RESTORE_HOST_ID", destHostId); 
    			ht.put("POWER_ON_STATUS", powerOn); 
           	    // Stays 0 when overwrite is true or no destination host is set. In the second case
           	    // every VM is grouped under key 0, and the server fields are copied from the first
           	    // VM.
           	    Long hostServerId=0L;
           	    restoreBasedDetails.put("RESTORE_INFO", ht);
           	    Hashtable serverBasedDetails=new Hashtable();
    			if(!isOverwrite)//New Host since isOverwrite is false so host server details should be there
    			{
    				if(destHostId!=null)
    				{
	           	    	Hashtable hostServerDetails=null;
	    				Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), destHostId, QueryConstants.EQUAL);
	    				DataObject dataObject2 = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", criteria2);
	    				Row vsphereRow=dataObject2.getFirstRow("RMPVSPHEREDetails");
	    				// The destination host's environment decides whether its details come from
	    				// the Hyper-V or the VMware query, which fill the same keys.
	    				int virtualEnvironment = Integer.parseInt(vsphereRow.get("VIRTUAL_ENVIRONMENT").toString()); 
	    				if(virtualEnvironment==2){
	    					hostServerDetails=new Hashtable(getHypervServerDetails(destHostId));
	    				}
	    				else{
	    					hostServerDetails=new Hashtable(getServerDetails(destHostId));
	    				}
	           	    	// The destination server is added to the map before any VM, so its own
	           	    	// details, not a VM's source server, describe it.
	           	    	hostServerId=Long.parseLong(hostServerDetails.get("SERVER_ID").toString());
	           	    	serverBasedDetails.put(hostServerId,hostServerDetails);
    				}
    				else
    				{
    					LogWriter.virtual.info("Host detail is required");
    				}
    			}
        		Iterator backItr = vmBackDetails.iterator();
        	    Iterator nameItr = vmNameDetails.iterator();
        		while(backItr.hasNext()){
	        		Long backId=Long.parseLong(backItr.next().toString());
	        		String newVMName=(String)nameItr.next();
	        		Hashtable backedupDetail=getBackedUpDetails(backId);
	        		// VM_ID is converted through its string form because the value read from the
	        		// backup row need not be a Long.
	        		Long vmId=(Long)(Long.parseLong(backedupDetail.get("VM_ID").toString()));
	        		Hashtable vmDetails=getVMDetails(vmId); 
	        		if(vmDetails!=null)
	        		{
	        			vmDetails.put("NEW_VM_NAME", newVMName);
		        		// putAll runs after getVMDetails, so for keys in both maps, such as VM_ID,
		        		// the backup row's value wins.
		        		vmDetails.putAll(backedupDetail);
		        		// Connection fields are moved out of the VM map; they are kept once per
		        		// server in serverDetails, not copied into every VM.
		        		String serverName=(String)vmDetails.remove("SERVER_NAME");
						String userName=(String)vmDetails.remove("USER_NAME");
						String password=(String)vmDetails.remove("PASSWORD");
						String type=(String)vmDetails.remove("HOST_TYPE");
						Long serverId=(Long)(Long.parseLong(vmDetails.remove("SERVER_ID").toString()));
						Integer port=Integer.parseInt(vmDetails.remove("PORT").toString());
						Boolean isDisabled=(Boolean)(Boolean.parseBoolean(vmDetails.remove("IS_DISABLED").toString()));
				        Boolean isDeleted=(Boolean)(Boolean.parseBoolean(vmDetails.remove("IS_DELETED").toString()));
	           	    	Boolean isLicensed=(Boolean)(Boolean.parseBoolean(vmDetails.remove("IS_LICENSED").toString()));
						
						// For a new-host restore, every VM is grouped under the destination server
						// instead of its own source server.
						if(!isOverwrite)
							serverId=hostServerId;
						Hashtable serverDetails=(Hashtable)serverBasedDetails.get(serverId);
						// Only the first VM seen for a server creates its entry; the connection
						// fields of later VMs on the same server are dropped.
						if(serverDetails==null)	{
							serverDetails=new Hashtable();
							serverDetails.put("SERVER_NAME", serverName);
							serverDetails.put("SERVER_ID", serverId);
							serverDetails.put("USER_NAME", userName);
							serverDetails.put("PASSWORD", password);
							serverDetails.put("PORT", port);
							serverDetails.put("HOST_TYPE", type);
							serverDetails.put("IS_DISABLED", isDisabled);
							serverDetails.put("IS_DELETED", isDeleted);
							serverDetails.put("IS_LICENSED", isLicensed);
						}
						ArrayList vmList=(ArrayList)serverDetails.get("VM_LIST");
	            	  	if(vmList==null){
	            	  		vmList=new ArrayList();
	            	  	}
	            	  	vmList.add(vmDetails);
	            	  	serverDetails.put("VM_LIST",vmList);
	            	  	serverBasedDetails.put(serverId, serverDetails);
	        		}
	            	  else
	            	  {
	            		  LogWriter.virtual.info("Unable to get VM Details");
	            		  // A backup whose VM has no details row aborts the whole load;
	            		  // finalRestore then fails with this exception.
	            		  throw new Exception("Unable to get VM Details");
	            	  }
	        	}
        		 restoreBasedDetails.put("RESTORE_SERVER_INFO", serverBasedDetails);
        	}
        }
           
         return restoreBasedDetails;
    }
	
	/**
	 * Loads one backed-up VM with its repository, joined through its backup operation. It returns
	 * an empty table when no row matches, and with several rows the last one overwrites the
	 * earlier ones.
	 */
	public static Hashtable getBackedUpDetails(Long backupvmidentifier) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getBackedUpDetails("+backupvmidentifier+")");
		Hashtable retVal=new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
        // Indexes used below follow this order: 0 backup VM id, 1 VM_ID, 2 BACKUP_TYPE, 3 full
        // backup id, 4 OPERATION_ORDER, 5 REPOSITORY_ID, 6 REPOSITORY_PATH, 7 BACKUP_IDENTIFIER, 8
        // IS_STAR_BACKUP, 9 CHANGE_INFO, 10 IS_ENCRYPTED, 11 SECRETKEY. Adding a column shifts
        // them.
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"));
        
        sq.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "REPOSITORY_ID"));
        sq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"));
        
        
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_STAR_BACKUP"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "CHANGE_INFO"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_ENCRYPTED"));
        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "SECRETKEY"));
        
        Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation", new String [] {"BACKUP_IDENTIFIER"}, new String [] {"BACKUP_IDENTIFIER"}, 1);
        Join join2 = new Join("RMPVirtualBackupOperation", "RMPStorageRepository", new String [] {"REPOSITORY_ID"}, new String [] {"REPOSITORY_ID"}, 1);
        sq.addJoin(join);
        sq.addJoin(join2);
		
		Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupvmidentifier, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		
		SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), true);
        sq.addSortColumn(sortCol);
        
        Range range = new Range(1,0);
        sq.setRange(range);
        CustomViewRequest cvRequest = new CustomViewRequest(sq);
        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
       
        ViewData viewData = cvManager.getData(cvRequest);
        CVTableModel model = (CVTableModel) viewData.getModel();
        
        int rowcount = model.getRowCount();
        
 		for(int i=0;i<rowcount;i++)
 		{
 			
 				retVal.put("BACKUP_VM_IDENTIFIER", model.getValueAt(i, 0));
 				retVal.put("VM_ID", model.getValueAt(i, 1));
 				retVal.put("BACKUP_TYPE", model.getValueAt(i, 2));
 				retVal.put("FULL_BACKUP_VM_IDENTIFIER", model.getValueAt(i, 3));
 				retVal.put("OPERATION_ORDER", model.getValueAt(i, 4));
 				retVal.put("REPOSITORY_ID", model.getValueAt(i, 5));
 				// PATH is built from the repository path (column 6), the backup identifier (column
 				// 7) and the VM id (column 1), each followed by the platform separator, so the path always
 				// ends in a separator. For example, repository "D:\Repo", backup 12 and VM 34 give
 				// "D:\Repo\12\34\".
 				retVal.put("PATH", model.getValueAt(i, 6)+File.separator+model.getValueAt(i, 7)+File.separator+ model.getValueAt(i, 1)+File.separator );
 				retVal.put("IS_STAR_BACKUP", model.getValueAt(i, 8));
 				try {
					// If CHANGE_INFO does not parse, the error is logged and DISK_DETAILS is left
					// out, while the other keys are still filled.
					retVal.put("DISK_DETAILS", new JSONArray(model.getValueAt(i, 9).toString()));
				} catch (Exception ex) {
					LogWriter.virtual.info("Inside RestoreCollector.getBackedUpDetails() Exception while retrieving JSONArray CHANGE_INFO");
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
				}
 				// Stored as a string; performRestore parses it back with Boolean.parseBoolean.
 				retVal.put("IS_ENCRYPTED", model.getValueAt(i, 10).toString());
 				// A null secret key is stored as an empty string, because a Hashtable cannot hold
 				// a null value; the key is therefore always present.
 				if(model.getValueAt(i, 11)!=null){
 					retVal.put("SECRETKEY", model.getValueAt(i, 11).toString());
 				}else{
 					retVal.put("SECRETKEY", "");
 				}
 				retVal.put("BACKUP_IDENTIFIER",model.getValueAt(i, 7));
 				retVal.put("REPOSITORY_PATH",model.getValueAt(i, 6));
 			
 		}
        return retVal;
	}

	/**
	 * Reads one storage repository into a new table, renaming the username and password columns to
	 * USERNAME and PASSWORD. The table is empty when the repository id has no row.
	 */
	public static Hashtable getRepositoryDetails(Long repoId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getRepositoryDetails("+repoId+")");
		Hashtable repoDetails = new Hashtable();
		Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repoId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
		Row row=dataObject.getFirstRow("RMPStorageRepository");
		if(row!=null){
			repoDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
			repoDetails.put("REPOSITORY_NAME", row.get("REPOSITORY_NAME"));
			repoDetails.put("REPOSITORY_PATH", row.get("REPOSITORY_PATH"));
			repoDetails.put("USERNAME", row.get("REPOSITORY_USERNAME"));
			repoDetails.put("PASSWORD", row.get("REPOSITORY_PASSWORD"));
			repoDetails.put("IS_ENABLED", row.get("IS_ENABLED"));
			repoDetails.put("IS_DELETED", row.get("IS_DELETED"));
			repoDetails.put("IS_LOCAL", row.get("IS_LOCAL"));
			// A null AGENT_PUSHED is replaced by a fixed default string, because a Hashtable
			// cannot hold a null value.
			if(row.get("AGENT_PUSHED") ==null){
				repoDetails.put("AGENT_PUSHED", "false;-");
			}else{
				repoDetails.put("AGENT_PUSHED", row.get("AGENT_PUSHED"));
			}
		}
		return repoDetails;
	}

	/**
	 * Reads VMware connection details for a host id by joining server details to the host row on
	 * SERVER_ID. It fills the same keys as getHypervServerDetails, so callers can use either, and
	 * returns an empty table when nothing matches.
	 */
	public static Hashtable getServerDetails(long vsphereHostId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getServerDetails("+vsphereHostId+")");
		Hashtable serverDetails = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
		sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));
        sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DELETED"));
        sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
        
        // Both tables are filtered below by the host row's VSPHERE_HOST_ID, so the server is found
        // through the host rather than by its own id.
        Criteria cr = new Criteria(Column.getColumn("RMPVirtualServerDetails","SERVER_ID"),Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),QueryConstants.EQUAL);
	    Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails",cr, 2);
        sq.addJoin(join);
		
		Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		
		SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), true);
        sq.addSortColumn(sortCol);
        
        Range range = new Range(1,0);
        sq.setRange(range);
        CustomViewRequest cvRequest = new CustomViewRequest(sq);
        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
       
        ViewData viewData = cvManager.getData(cvRequest);
        CVTableModel model = (CVTableModel) viewData.getModel();
        
        int rowcount = model.getRowCount();
        if(rowcount!=0)//only the first row is used
 		{
        	serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0, 0).toString()));
        	serverDetails.put("USER_NAME", model.getValueAt(0, 1).toString());
        	serverDetails.put("PASSWORD", model.getValueAt(0, 2).toString());
        	serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0, 3).toString()));
        	serverDetails.put("HOST_TYPE", model.getValueAt(0, 4).toString());
        	serverDetails.put("SERVER_NAME", model.getValueAt(0, 5).toString());
        	serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0, 6).toString()));
        	serverDetails.put("IS_DELETED", Boolean.valueOf(model.getValueAt(0, 7).toString()));
        	serverDetails.put("IS_LICENSED", Boolean.valueOf(model.getValueAt(0, 8).toString()));
     	}
        return serverDetails;
    }
	
	/**
	 * The Hyper-V counterpart of getServerDetails. Username, password, deletion flag and host name
	 * come from the host row instead of the server row, and HOST_NAME is stored under SERVER_NAME.
	 */
	public static Hashtable getHypervServerDetails(long vsphereHostId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollector.getHypervServerDetails("+vsphereHostId+")");
		Hashtable serverDetails = new Hashtable();
		SelectQuery selectQry = new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
		selectQry.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
		selectQry.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "USERNAME"));
		selectQry.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "PASSWORD"));
		selectQry.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
		selectQry.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
		// The host name is exposed as SERVER_NAME, so the history messages and server maps in
		// finalRestore show the Hyper-V host.
		selectQry.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
		selectQry.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));
		selectQry.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"));
		selectQry.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
	
		Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualServerDetails","SERVER_ID"),Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),QueryConstants.EQUAL);
		Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails",criteria2, 2);
		selectQry.addJoin(join);
			
		Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, QueryConstants.EQUAL);
		selectQry.setCriteria(criteria);
			
		SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), true);
		selectQry.addSortColumn(sortCol);
	        
		Range range = new Range(1,0);
		selectQry.setRange(range);
		CustomViewRequest cvRequest = new CustomViewRequest(selectQry);
		CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
	       
	    ViewData viewData = cvManager.getData(cvRequest);
	    CVTableModel model = (CVTableModel) viewData.getModel();
		
	    int rowcount = model.getRowCount();
		if(rowcount!=0)//only the first row is used
		{
	        serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0, 0).toString()));
	        serverDetails.put("USER_NAME", model.getValueAt(0, 1).toString());
	        serverDetails.put("PASSWORD", model.getValueAt(0, 2).toString());
	        serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0, 3).toString()));
	        serverDetails.put("HOST_TYPE", model.getValueAt(0, 4).toString());
	        serverDetails.put("SERVER_NAME", model.getValueAt(0, 5).toString());
	        serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0, 6).toString()));
	        serverDetails.put("IS_DELETED", Boolean.valueOf(model.getValueAt(0, 7).toString()));
	        serverDetails.put("IS_LICENSED", Boolean.valueOf(model.getValueAt(0, 8).toString()));
	     }
	        return serverDetails;
    }
	
	/**
	 * Builds a VM's details on top of its host's connection details, so the map also holds
	 * SERVER_ID, SERVER_NAME and the credentials that getRestoreVMDetails later removes. Returns
	 * null when the VM has no row.
	 */
	public static Hashtable getVMDetails(Long vmId) throws Exception{
		LogWriter.virtual.info("API called: RestoreCollector.getVMDetails("+vmId+")");
		Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMDetails", criteria);
		
		Row vmRow=dataObject.getFirstRow("RMPVMDetails");
		if(vmRow!=null){
			long vsphereHostId=Long.parseLong(vmRow.get("VSPHERE_HOST_ID").toString());
			Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, QueryConstants.EQUAL);
			DataObject dataObject2 = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", criteria2);
			Row vsphereRow=dataObject2.getFirstRow("RMPVSPHEREDetails");
			// The VM's own host decides whether the Hyper-V or the VMware query supplies the
			// server fields.
			int virtualEnvironment = Integer.parseInt(vsphereRow.get("VIRTUAL_ENVIRONMENT").toString());  
			Hashtable vmDetails;
			if(virtualEnvironment==2){
				vmDetails=new Hashtable(getHypervServerDetails(vsphereHostId));
			}
			else{
				vmDetails=new Hashtable(getServerDetails(vsphereHostId));
			}
			vmDetails.put("VM_ID", vmRow.get("VM_ID"));
			vmDetails.put("HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
			vmDetails.put("VM_NAME",vmRow.get("VM_NAME"));
			// A missing or unparseable RESOURCEPOOL_INFO is ignored, and the key is simply left
			// out.
			try{
				vmDetails.put("RESOURCEPOOL_INFO", new JSONObject(vmRow.get("RESOURCEPOOL_INFO").toString()));
			}catch(Exception e){}
			// Added only when present, because putting a null value into a Hashtable throws.
			if(vmRow.get("HYPERV_VMID")!=null){
				vmDetails.put("HYPERV_VMID", vmRow.get("HYPERV_VMID"));
			}
			return vmDetails;
		}
		return null;
	}

	/**
	 * Returns false as soon as any history step of this restore has status 0, unless its message
	 * is exactly "VM has failed to start", ignoring case; a VM that failed only to power on still
	 * counts as restored.
	 */
	private boolean hasAllTheVMsCompleted() throws Exception{
		LogWriter.virtual.info("API called: RestoreCollector.hasAllTheVMsCompleted()");
		boolean hasNotFailed=true;
		JSONArray restoreSteps=VirtualRestoreServerUtil.getRestoreHistorySteps(restoreObject.restoreId).getJSONArray("historyDetails");
		for(int i=0;i<restoreSteps.length();i++){
			JSONObject restoreStep=restoreSteps.getJSONObject(i);
			if(Integer.parseInt(restoreStep.get("RESTORE_STEP_STATUS").toString())==0 && !restoreStep.get("MESSAGE").toString().equalsIgnoreCase("VM has failed to start")){//One of the VM has failed
				hasNotFailed=false;
				break;
			}
		}
		return hasNotFailed;
	}
	
	 /**
	  * Groups a JSON list of VMs by host name for migration. Each host maps to a JSONObject
	  * holding CREDENTIALS from getHVCredentials and VM_DETAILS, the list of VM maps. For example,
	  * two VMs on host A and one on B give two keys.
	  */
	 public static Hashtable getMigrationVMDetailsFromVMList(JSONArray vmList){
	    	
	    	LogWriter.virtual.info("API called: VirtualMachineUtil.getRestoreVMDetailsFromVMList()");
	    	Hashtable migrationBasedDetails = new Hashtable();
			try{
				for(int i=0;i<vmList.length();i++)
				{ 
					ArrayList vmIdList=new ArrayList();
			   		Hashtable hostBasedDetails=new Hashtable();
			   		Hashtable vmDetails= new Hashtable();
			   		JSONObject vmJson = (JSONObject) vmList.get(i); 
			   		Long vmId = vmJson.getLong("vmid");
			   		String hvvmId=VirtualMachineUtil.getHVVMIdfromVMId(vmId);
			   		// The URL-decoded vmname from the request is used when given; otherwise the
			   		// name is looked up by VM id.
			   		String vmName=vmJson.has("vmname")?URLDecoder.decode(GeneralUtil.replaceChar(vmJson, "vmname"),"UTF-8"):VirtualRestoreServerUtil.getVMName(vmId);
					String hostName;
					// A given servername is used as is; otherwise the host is found from the VM's
					// host id.
					if(vmJson.has("servername")){
			    		hostName = vmList.getJSONObject(i).getString("servername");
					}
					else{
						Long hostid = VirtualMachineUtil.getHostIdfromVMId(vmId);
						hostName=VirtualMachineUtil.getHostNamefromHostId(hostid);
					}
					// The new name is read from the "newvmname" key when it is present.
					String newVMName=vmJson.has("newvmname")?URLDecoder.decode(GeneralUtil.replaceChar(vmJson, "newvmname"),"UTF-8"):vmName;
					Properties credentials=VirtualMachineUtil.getHVCredentials(hostName);
					vmDetails.put("VM_ID", vmId);		
					vmDetails.put("HV_VM_ID",hvvmId);
					vmDetails.put("VM_NAME",vmName);
					vmDetails.put("NEW_VM_NAME", newVMName);	    	
					hostBasedDetails.put("SERVER_NAME", hostName);
					hostBasedDetails.put("DOMAIN_NAME",credentials.getProperty("DOMAINNAME"));
					hostBasedDetails.put("USERNAME", credentials.getProperty("USERNAME"));
					hostBasedDetails.put("PASSWORD", credentials.getProperty("PASSWORD"));
					
					// The credentials are stored once per host, from its first VM; later VMs on
					// the same host only append to VM_DETAILS.
					if(migrationBasedDetails.containsKey(hostName)){
				     	JSONObject details = (JSONObject) migrationBasedDetails.get(hostName);
				     	ArrayList vList= (ArrayList)details.get("VM_DETAILS");
				     	vList.add(vmDetails);
				     	details.put("VM_DETAILS", vList);
				     	migrationBasedDetails.put(hostName, details);
				    }else{
				    	JSONObject vmBasedDetails=new JSONObject();
				    	vmIdList.add(vmDetails);
				    	vmBasedDetails.put("CREDENTIALS", hostBasedDetails);
				    	vmBasedDetails.put("VM_DETAILS", vmIdList);
				    	migrationBasedDetails.put(hostName, vmBasedDetails);  	     	
				    }
				}
			}catch(Exception ex){
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			}
			LogWriter.virtual.info("API returning: VirtualMachineUtil.getRestoreVMDetailsFromVMList() migrationBasedDetails -> "+migrationBasedDetails);
			return migrationBasedDetails;
	    	
	}


	 
}
