/*
 * Runs one Hyper-V backup job on a pool thread. The constructor resolves the HVHost for
 * hostDetails' SERVER_NAME and keeps the job parameters. run takes that host's lock through
 * lockCheck, then hands all parameters to HyperVBackup.performHyperVBackup. If the lock is not
 * granted, the backup is skipped and only logged. isCompleted becomes true after the backup
 * returns or throws.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.backup.HyperVBackup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class HyperVBackupThread implements Runnable {

	String operation = null;
	HVHost hvHost = null;
	ArrayList vmList = null;
	Hashtable hostDetails = null;
	Hashtable repoDetails = null;
	Long backupId = null;
	String backupType = null;
	Long repositoryId = null;
	Long backupIdentifier = null;
	/**
	 * Stays false when the lock was not granted, since neither branch that sets it runs then.
	 */
	boolean isCompleted;
	boolean isStarSupported = false;
	Long stepId = null;
	Date tempDate = null;
	boolean  isEncrypted=false;
	String encryptPassword;
        boolean isHealthcheckConfigred= false;
        

	public HyperVBackupThread(String op, ArrayList vmID, Hashtable hostDetails, Hashtable repoDetails, Long backupId, String backupType, Long bid, Long step, Date tempDate, boolean isEncryptedj, String encryptPassword,boolean isHealthcheckConfigred) {
		this.operation = op;
		// getHVHost may refresh the whole host registry, and it returns null for a name that is
		// still not registered.
		this.hvHost = HVHostManager.getCollectionManager().getHVHost((String)hostDetails.get("SERVER_NAME"));
		this.hostDetails = hostDetails;
		this.repoDetails = repoDetails;
		this.backupId = backupId;
		this.backupType = backupType;
		this.backupIdentifier = bid;
		this.vmList = vmID;
		this.isCompleted = false;
		this.stepId = step;
		this.tempDate = tempDate;
		this.isEncrypted=isEncryptedj;
		this.encryptPassword=encryptPassword;
                this.isHealthcheckConfigred=isHealthcheckConfigred;
		LogWriter.general.severe("HyperVBackupThread Object Created");
	}

	@Override
	public void run() {
		try {
			// With a null hvHost this call throws NullPointerException, which the catch below
			// handles like any backup failure.
			if(this.hvHost.lockCheck()) {
                                LogWriter.general.severe("Started RunningHyperVBackupThread ");
				HyperVBackup.performHyperVBackup(operation, hostDetails, vmList,repoDetails, backupId, backupType,backupIdentifier, stepId,tempDate,isEncrypted,encryptPassword, isHealthcheckConfigred);
		    		this.isCompleted = true;
	    		} else {
                                 LogWriter.general.severe("HyperVBackupThread Here is when we must add to queue");
	    		}
		}
		catch(Exception e) {
	    		// A thrown exception also counts as completed, so isCompleted tells only that the
	    		// run finished, not that the backup succeeded.
	    		this.isCompleted = true;
	    		LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		} finally {
        		// Unlocks even when the backup throws, so the host is not blocked forever; if
        		// hvHost was null, there is no lock to release.
        		if (this.hvHost != null) {
        			this.hvHost.lockRelease();
        		}
        		LogWriter.general.severe("HyperVBackupThread Unlocked");
		}

	}
}
