/*
 * Runs one Hyper-V restore or VM move on a worker thread, one job at a time per host through the
 * HVHost lock. The constructor resolves the host by SERVER_NAME. run takes the lock, then chooses
 * the job by restoreType. For LIVE_MIGRATION_MOVE_VM it calls HyperVBackup.performMoveVM and
 * publishes the boolean result into HVRestoreServer.liveVMResult under restoreId. For any other
 * type it calls performHyperVRestore. The lock is released only when this run acquired it.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.backup.HyperVBackup;
import com.calvodex.rmp.virtual.restore.HVRestoreServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class HyperVRestoreThread implements Runnable {

	HVHost hvHost = null;
	ArrayList vmList = null;
	Hashtable hostDetails = null;
	Long restoreId = null;
	String restoreType = null;
	boolean isOverwrite;
	/**
	 * Set true after either job branch returns or after an exception; it stays false when the lock
	 * was not granted.
	 */
	boolean isCompleted;
	Long destHostId;
	boolean powerOn;
	Long stepId = null;
	Date tempDate = null;
	boolean  isEncrypted=false;
	String encryptPassword;

	public HyperVRestoreThread(ArrayList vmID, Hashtable hostDetails, Long restoreId, String restoreType, boolean override, Long destHostId, boolean powerOn, Long step, Date tempDate) {
		this.hvHost = HVHostManager.getCollectionManager().getHVHost((String)hostDetails.get("SERVER_NAME"));
		this.hostDetails = hostDetails;
		this.restoreId = restoreId;
		this.restoreType = restoreType;
		this.isOverwrite = override;
		this.vmList = vmID;
		this.isCompleted = false;
		this.destHostId = destHostId;
		this.powerOn = powerOn;
		this.stepId = step;
		this.tempDate = tempDate;
		LogWriter.general.severe("HyperVRestoreThread Object Created");
	}

	@Override
	public void run() {
		// Declared outside the try so the finally block knows whether this run holds the lock; if
		// lockCheck throws, it stays false and nothing is released.
		boolean locked = false;
		try {
			locked = this.hvHost.lockCheck();
			if(locked) {
				LogWriter.general.severe("Hyper-V Restore Started Running");
				// The match ignores case; a null restoreType throws here and goes to the catch
				// below.
				if(this.restoreType.equalsIgnoreCase("LIVE_MIGRATION_MOVE_VM")){
					boolean success=HyperVBackup.performMoveVM(hostDetails, vmList, restoreId, "LIVE_MIGRATION_MOVE_VM", destHostId, powerOn, stepId, tempDate);
					// Maps the source host name to the move result, for example {"hostA"=true}, so
					// readers of liveVMResult can look up each restore's outcome by restoreId.
					Hashtable<String,Boolean> liveHash = new Hashtable<String, Boolean>();
					liveHash.put(hostDetails.get("SERVER_NAME").toString(), success);
					HVRestoreServer.liveVMResult.put(restoreId, liveHash);
				}
				else
		    			HyperVBackup.performHyperVRestore(hostDetails, vmList, restoreId, restoreType, isOverwrite, destHostId, powerOn, stepId, tempDate);
		    		// The else above has no braces, so this line runs after both the move and the
		    		// restore branch.
		    		this.isCompleted = true;
	    		} else {
	    			LogWriter.general.severe("Hyper-V Restore Here is when we must add to queue");
	    		}
		}
		catch(Exception e) {
	    		this.isCompleted = true;
	    		LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		} finally {
        		// Runs on both success and exception, so a host lock taken by this run is always released here.
        		if(locked) {
        			this.hvHost.lockRelease();
        			LogWriter.general.severe("Hyper-V Restore Unlocked");
        		}
		}

	}
}
