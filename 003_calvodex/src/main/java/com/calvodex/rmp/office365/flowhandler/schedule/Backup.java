package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Microsoft 365 backup schedule while the product runs: its lock (one backup run, repository
 * move or deletion at a time) and the restores that read from it.
 */
public class Backup {

    public final ReentrantLock lock = new ReentrantLock(true);

    private final Long backupId;
    private final ConcurrentHashMap<Long, MailboxRestoreThread> restores = new ConcurrentHashMap<Long, MailboxRestoreThread>();

    public Backup(Long backupId) {
        this.backupId = backupId;
    }

    public Long getBackupId() {
        return backupId;
    }

    /** Waits for the lock; always true once held. Must be released by the same thread. */
    public boolean lockCheck() {
        LogWriter.office365.info("API called: Backup.lockCheck() " + backupId);
        this.lock.lock();
        return true;
    }

    public void lockRelease() {
        LogWriter.office365.info("API called: Backup.lockRelease() " + backupId);
        this.lock.unlock();
    }

    public void registerRestore(MailboxRestoreThread restore) {
        restores.put(restore.getIdentifier(), restore);
    }

    public void deleteRestore(Long restoreId) {
        restores.remove(restoreId);
    }
}
