package com.calvodex.rmp.virtual.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class to hold the restore details.
 *
 */
public class Restore {
    public Long restoreId = null;
    public final ReentrantLock lock = new ReentrantLock();

    public Restore(Long restoreId)  {
		LogWriter.virtual.info("API called: Restore.Restore("+restoreId+")");
        this.restoreId = restoreId;
    }

    public Long getRestoreId() {
		LogWriter.virtual.info("API called: Restore.getRestoreId()");
        return this.restoreId;
    }

    // Blocks until the lock of this restore is acquired
    public boolean lockCheck() {
		LogWriter.virtual.info("API called: Restore.lockCheck()");
        LogWriter.virtual.info("Inside LockCheck");
        // lock() waits with no timeout, so this never returns false; each call must be matched by
        // one lockRelease() on the same thread.
        lock.lock();
        LogWriter.virtual.info("Outside LockCheck");
        return true;
    }

    // Releases the lock of this restore
    public void lockRelease() {
		LogWriter.virtual.info("API called: Restore.lockRelease()");
        // ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold
        // the lock.
        lock.unlock();
    }
}
