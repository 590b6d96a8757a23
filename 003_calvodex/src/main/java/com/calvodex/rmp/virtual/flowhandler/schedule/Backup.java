/*
 * Pairs a backup id with a ReentrantLock; callers take the lock through lockCheck and give it back
 * through lockRelease to serialize work on one backup.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

public class Backup {

	private Long backupId = null;
	public final ReentrantLock lock = new ReentrantLock();
	
	public Backup(Long backupID)  {
		LogWriter.virtual.info("API called: Backup.Object("+backupID+")");
		this.backupId = backupID;
	}
	
	public Long getBackupId() {
		LogWriter.virtual.info("API called: Backup.getBackupId()");
		return backupId;
	}
	
	/**
	 * Blocks until the lock is held and always returns true. The same thread must later call
	 * lockRelease once for each lockCheck, because the lock counts holds.
	 */
	public boolean lockCheck() {
		LogWriter.virtual.info("API called: Backup.lockCheck()");
		LogWriter.virtual.severe("Inside LockCheck");
		lock.lock();
		LogWriter.virtual.severe("Outside LockCheck");
		return true;
	}

	public void lockRelease() {
		LogWriter.virtual.info("API called: Backup.lockRelease()");
        lock.unlock();
	}
}
