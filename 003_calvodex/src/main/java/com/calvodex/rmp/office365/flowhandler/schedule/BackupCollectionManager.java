/*
 * Process-wide registry of Backup objects keyed by backup id, reached through the single instance.
 * Both register paths use putIfAbsent, so each id keeps the first Backup registered for it, and
 * every thread that looks the id up shares that object's lock.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Microsoft 365 backup schedules of the product, by backup id.
 */
public class BackupCollectionManager {

    private static final BackupCollectionManager INSTANCE = new BackupCollectionManager();

    private final ConcurrentHashMap<Long, Backup> backups = new ConcurrentHashMap<Long, Backup>();

    private BackupCollectionManager() {
    }

    public static BackupCollectionManager getCollectionManager() {
        return INSTANCE;
    }

    public Backup getBackupObject(Long backupId) {
        return backupId == null ? null : backups.get(backupId);
    }

    public void registerBackup(Long backupId) {
        // A new Backup is built on every call and thrown away when the id is already present; a
        // null id throws.
        backups.putIfAbsent(backupId, new Backup(backupId));
    }

    public void registerAll(HashMap<Long, Backup> backupHash) {
        for (java.util.Map.Entry<Long, Backup> entry : backupHash.entrySet()) {
            backups.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    public void deleteBackupObject(Long backupId) {
        backups.remove(backupId);
    }
}
