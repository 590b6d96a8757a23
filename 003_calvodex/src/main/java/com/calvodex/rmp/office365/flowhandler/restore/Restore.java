package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one mailbox restore and the lock its RestoreCollector runs under.
 */
public class Restore {
    public Long restoreId = null;
    public final ReentrantLock lock = new ReentrantLock(true);

    public Restore(Long restoreId) {
        LogWriter.office365.info("API called: Restore.Restore(" + restoreId + ")");
        this.restoreId = restoreId;
    }

    public Long getRestoreId() {
        return this.restoreId;
    }

    // Blocks until the lock of this restore is acquired
    public boolean lockCheck() {
        lock.lock();
        return true;
    }

    // Releases the lock of this restore, when the calling thread holds it
    public void lockRelease() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
