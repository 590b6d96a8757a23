/*
 * Runs one revert job for a list of virtual machines. It records a history step, writes rows to
 * rmpvmsrestoredlist (on retry it replaces the job's rows), and registers the job's machines with
 * VirtualMachineManager. It then gathers VM, host and repository details for each entry and queues
 * a VirtualMachineRestoreThread on a five-thread pool, waiting until the pool terminates. Last, it
 * scans the recorded history steps to set the final status and send a success or failure
 * notification. vmArray can be narrowed on retry to the entries whose vmid is in failedVMs.
 */
package com.calvodex.rmp.virtual.flowhandler.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineRestoreThread;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineThreadPool;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevertCollector implements Runnable{
	
	/**
	 * Keys the history steps, the restored-list rows and the final status update for this job.
	 */
	Long restoreIdentifier = null;
	JSONArray vmArray = null;
	/**
	 * Ids of VMs to revert again on retry; the retry branch narrows vmArray to them only when it
	 * holds some but not all entries.
	 */
	ArrayList<Long> failedVMs = new ArrayList<Long>();
	/**
	 * Read with getBoolean for "retry" and "powerstatus"; a missing key throws JSONException,
	 * which fails the whole job or skips the VM.
	 */
	JSONObject revertOptions = null;
	
	public RevertCollector (Long restoreIdentifier, JSONArray vmArray , JSONObject revertOptions) {
		this.restoreIdentifier = restoreIdentifier;
		this.vmArray = vmArray;
		this.revertOptions = revertOptions;
	}
	
	@Override
	public void run(){
		
		Date initiatedTime = new Date();
		boolean vmSkipped = false;
		
		try{
			// Status -1 opens the step, and the returned id is passed to the matching completion
			// or failure step written later.
			long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Creating list of virtual machines", 0l, -1, "Creating list of virtual machines", 0l, 0l, false);
			VirtualMachineThreadPool virtualMachineThreadPool = null;
			
			try{
				// Throwing here lands in the catch below, which writes a status 0 step, so the
				// final check reports the job as failed.
				if(vmArray.length()==0){
					// if empty array of VM are passed
					throw new Exception("List of virtual machines to be reverted is empty.");
				}
				
				if(!revertOptions.getBoolean("retry")){
					
					populateRestoredList(vmArray);
				}else{
					
					// Example: with five entries and two ids in failedVMs, only those two entries
					// are kept and their rows are rebuilt; with none or all failed, every entry is
					// rebuilt.
					if(failedVMs.size()>0 && failedVMs.size()!=vmArray.length()){
						
						vmArray = removeSuccessVMs(vmArray);
						refreshRestoredList(vmArray);
					}
					else{
						
						refreshRestoredList(vmArray);
					}
				}
				
				// Measured from job start, so it covers only building the list, in milliseconds.
				long refreshTime = new Date().getTime()-initiatedTime.getTime();
				VirtualMachineManager machineManager = VirtualMachineManager.getCollectionManager();
				// Registers the job's machines before the loop below calls getVirtualMachine for
				// each vmid.
				machineManager.registerAllVirtualMachines(restoreIdentifier, false);
				
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "List of virtual machines created", refreshTime, 1, "List of virtual machines created", 0l, stepId, false);
				virtualMachineThreadPool=null;
			}catch(Exception ex){

				LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
				// This status 0 step makes hasAllTheVMsCompleted return false; the rethrow skips
				// the restore stage, and the outer catch then falls through to failure reporting.
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Creating list of virtual machines", 0l, 0, "Creating list of virtual machines failed", Long.MAX_VALUE, stepId, false);
				LogWriter.virtual.info("RevertCollector : Problem in populating Restored List");
				throw new Exception("Problem in populating Restored List");
			}
			
			try{
				
				// Five is passed as the pool's thread count.
				int threadCount = 5;
				virtualMachineThreadPool = new VirtualMachineThreadPool(threadCount);
				LogWriter.virtual.info("vmArray:"+vmArray);
				for(int i =0; i<vmArray.length(); i++){
					
					// A failure on one VM is only logged, and the loop carries on with the rest.
					// That VM gets no restore task, and the job is then reported as failed.
					try{
						
						Long vmId = vmArray.getJSONObject(i).getLong("vmid");
						VirtualMachineManager.getCollectionManager().getVirtualMachine(vmId);
						Hashtable vmDetails = RevertUtil.getVMDetails(vmId);

						//******start code for restore all stuff******
						
						vmDetails.putAll(RestoreCollector.getBackedUpDetails(RevertUtil.getLatestBackupvmIdentifier(vmId)));
						vmDetails.put("NEW_VM_NAME",vmArray.getJSONObject(i).getString("nameOfVm") );
						// The host is found by the VSPHERE_HOST_ID from the merged details and
						// copied into a new Hashtable for this task.
						Hashtable hostDetails = new Hashtable<>(RevertUtil.getServerDetails(Long.parseLong(vmDetails.get("VSPHERE_HOST_ID").toString())));

						//******end code for restore all stuff******
						
						Long restoreId = restoreIdentifier;
						Integer restoreType = 3;	
						Boolean isOverwrite = true;
						Long destHostId = Long.parseLong(vmDetails.get("VSPHERE_HOST_ID").toString());
						Long repositoryId = Long.parseLong(vmDetails.get("REPOSITORY_ID").toString());

						Hashtable repoDetails = new Hashtable(RevertUtil.getRepositoryDetails(repositoryId));
						Boolean powerOn = revertOptions.getBoolean("powerstatus");
						// Any IS_ENCRYPTED value other than "true" (any case) gives 0; a missing
						// value throws on toString and the VM is skipped.
						if(Boolean.parseBoolean(vmDetails.get("IS_ENCRYPTED").toString())){
							repoDetails.put("IS_ENCRYPTED_INT",1);
						}else{
							repoDetails.put("IS_ENCRYPTED_INT",0);
						}
						// Hashtable rejects null values, so a VM with no SECRETKEY throws here and
						// is skipped.
						repoDetails.put("SECRETKEY", vmDetails.get("SECRETKEY"));
						VirtualMachineRestoreThread virtualMachineRestoreThread = new VirtualMachineRestoreThread(vmDetails , hostDetails , repoDetails ,restoreId, restoreType, isOverwrite,destHostId , new JSONObject().put("POWER_ON", powerOn));
						// Only queues the task; the restore runs on a pool thread and writes its
						// own history steps.
						virtualMachineThreadPool.runTask(virtualMachineRestoreThread);
					}
					catch(Exception ex){
						vmSkipped = true;
						LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
					}
				}
			}catch (Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				// Rethrown to the outer catch only after the finally block below has waited for
				// the pool.
				throw new Exception(e);
			}finally {
				// Waits for every queued restore to finish, polling every three seconds, so the
				// status check below sees all their history steps; an interrupt is logged and
				// polling goes on.
				virtualMachineThreadPool.shutDown();

				while (!virtualMachineThreadPool.isTerminated()) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						LogWriter.virtual.info("RevertCollector : InterruptedException");
					}
				}
			}
		} catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			LogWriter.virtual.info("RevertCollector : Exception Occurred in Revert");
		}
		
		// Success is decided from the recorded history steps and skipped VMs: any step with
		// status 0 or any skipped VM means failure.
		if( !vmSkipped && hasAllTheVMsCompleted() ){
			//mail for success
			LogWriter.virtual.info("RevertCollector : Revert Completed");
			// Elapsed milliseconds from job start to the end of all restores.
			Long totalDuration = new Date().getTime() - initiatedTime.getTime();	 //totaltime
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, totalDuration, "Success","Revert has been completed successfully");
			JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreIdentifier,OperationstatusMailnotification.Success,1);
			LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RevertCollector.run()-vmware success");
			NotificationAPI.notifyVM(NotificationType.VMWareRestore,mailData);
		}
		else{
			//mail for failure
			LogWriter.virtual.info("RevertCollector : Revert Unsuccessful");
			Long totalDuration = new Date().getTime() - initiatedTime.getTime();	 //totaltime
			VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier, totalDuration, "Failed","Revert unsuccessful");
			JSONObject mailData= MailInfoVM.setVMRestoreMailInfo(restoreIdentifier,OperationstatusMailnotification.Failure,1);
			LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from RevertCollector.run()-vmware failure");
			NotificationAPI.notifyVM(NotificationType.VMWareRestore,mailData);
		}
	}
	
	/**
	 * Builds one row per entry, each tying the restore id to that VM's latest backup VM
	 * identifier, new name and restore point. All rows are written in a single persistence add.
	 */
	private void populateRestoredList(JSONArray vmArray) throws Exception{
		
		LogWriter.virtual.info("API called: RevertCollector.populateRestoredList()");
		DataObject dataObjectin = CommonUtil.getPersistence().constructDataObject();

		for(int i =0; i<vmArray.length(); i++){
		 
			JSONObject vmObject = vmArray.getJSONObject(i);
			Long latestBackupvmIdentifier = RevertUtil.getLatestBackupvmIdentifier(vmObject.getLong("vmid"));
			Row row = new Row("rmpvmsrestoredlist");

			row.set("RESTORE_IDENTIFIER", restoreIdentifier);
			row.set("BACKUP_VM_IDENTIFIER", latestBackupvmIdentifier);
			row.set("NEW_VM_NAME",vmObject.getString("nameOfVm") );
			row.set("RESTORED_POINT", vmObject.get("resPointofVM"));
			dataObjectin.addRow(row);
		}
		
		CommonUtil.getPersistence().add(dataObjectin);
	}
	/**
	 * Deletes rows that match both this restore id and any of the entries' "backupvmidentifier"
	 * values, then inserts fresh rows through populateRestoredList. Entries need that key as well
	 * as vmid.
	 */
	private void refreshRestoredList(JSONArray vmArray) throws Exception{
		
		LogWriter.virtual.info("API called: RevertCollector.populateRestoredList()");
		ArrayList<Long> backupvmIdentifierList = new ArrayList<Long>();
		
		for(int i =0; i<vmArray.length(); i++){
			 JSONObject vmObject = vmArray.getJSONObject(i);
			 backupvmIdentifierList.add(vmObject.getLong("backupvmidentifier"));
		}
		
		Criteria criteria1 = new Criteria(Column.getColumn("RMPVMsRestoredList", "BACKUP_VM_IDENTIFIER"), backupvmIdentifierList.toArray(), QueryConstants.IN);
		Criteria criteria2 = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(criteria1.and(criteria2));
		
		populateRestoredList(vmArray);
	}
	
	/**
	 * Keeps, in their original order, the entries whose vmid is in failedVMs. For example, vmids
	 * 11, 12 and 13 with failedVMs [12] give only the entry for 12. On a parse error it returns
	 * the entries collected so far.
	 */
	private JSONArray removeSuccessVMs(JSONArray vmArray){
		
		JSONArray newVMArray = new JSONArray();
		
		try{
			for(int i =0; i<vmArray.length(); i++){
				JSONObject vmObject = vmArray.getJSONObject(i);
				if(failedVMs.contains(vmObject.getLong("vmid"))){
					newVMArray.put(vmObject);
				}
			 }
		
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return newVMArray;
	}
	
	/**
	 * Returns true if no history step has RESTORE_STEP_STATUS 0. If the steps cannot be read, it
	 * logs the error and returns false.
	 */
	private boolean hasAllTheVMsCompleted(){

		LogWriter.virtual.info("API called: RevertCollector.hasAllTheVMsCompleted()");
		
		boolean hasNotFailed = true;
		JSONArray restoreSteps;
		
		try{
			
			restoreSteps = VirtualRestoreServerUtil.getRestoreHistorySteps(restoreIdentifier).getJSONArray("historyDetails");
			
			for(int i =0; i<restoreSteps.length(); i++){
				 
				 JSONObject restoreStep = restoreSteps.getJSONObject(i);
				 
				 // a step status of 0 marks a failed step
				 if(restoreStep.getInt("RESTORE_STEP_STATUS") == 0){
					 hasNotFailed =false;
					 break;
				 }
				 
			}
		}catch(Exception e){
			hasNotFailed = false;
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return hasNotFailed;
	}	
	
}
