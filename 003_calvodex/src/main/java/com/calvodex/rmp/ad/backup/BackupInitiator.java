/*
 * Runs one Active Directory backup of a domain in a thread of its own and records what it did.
 * doBackup claims the domain's entry in the static backupStatus map, writes the operation row and
 * starts a thread whose run reads the directory into the BackupImpl. run then finishes the
 * operation, backs up custom attributes and writes the backup statistics. Its finally block
 * updates the operation row, frees the domain's entry and sends the notification. The map is the
 * only state shared between threads. The operation row must be inserted before the thread starts,
 * because run only ever updates it.
 */
package com.calvodex.rmp.ad.backup;

import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.settings.customattributes.CustomAttributesBackup;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts and runs the AD backup of a domain: one backup at a time per domain (backupStatus holds
 * the running one), the directory read through ADSyncHandler into a BackupImpl, then the
 * operation, backup statistics and full backup records written.
 */
public class BackupInitiator implements Runnable {

    /** Running backup of each domain. */
    public static ConcurrentHashMap<Long, OperationInfo> backupStatus = new ConcurrentHashMap<Long, OperationInfo>();

    private final BackupImpl backupImpl;
    private final Properties domainSettings;
    private final List<SyncFilter> syncFilters;
    /**
     * When true, run prefixes object class names with "custom_" and skips the custom-attribute
     * pass. Its finally block then neither frees the domain's backupStatus entry nor notifies.
     */
    private final boolean isCustomAttributesBackup;
    /**
     * Makes run read the whole directory whatever the backup type.
     */
    private final boolean isFullBackup;

    /**
     * Public callers always get isFullBackup false; only doBackup can set it.
     */
    public BackupInitiator(BackupImpl backupImpl, Properties domainSettings, List<SyncFilter> syncFilters, boolean isCustomAttributesBackup) {
        this(backupImpl, domainSettings, syncFilters, isCustomAttributesBackup, false);
    }

    private BackupInitiator(BackupImpl backupImpl, Properties domainSettings, List<SyncFilter> syncFilters, boolean isCustomAttributesBackup, boolean isFullBackup) {
        this.backupImpl = backupImpl;
        this.domainSettings = domainSettings;
        this.syncFilters = syncFilters;
        this.isCustomAttributesBackup = isCustomAttributesBackup;
        this.isFullBackup = isFullBackup;
    }

    /**
     * Starts a backup of the domain in its own thread. Returns its operation, or null when a
     * backup of the domain is already running or the domain cannot be read.
     */
    public static OperationInfo doBackup(Long domainId, String initiator, boolean isFullBackup) {
        // Cheap early exit only. Two callers can both pass this check, so the putIfAbsent below is
        // the real guard.
        if (backupStatus.containsKey(domainId)) {
            LogWriter.backup.info("BackupInitiator.doBackup : backup already running for domain " + domainId);
            return null;
        }
        try {
            Properties domainSettings = RMPDomainHandler.getDomainDetailsById(domainId);
            if (domainSettings == null) {
                return null;
            }
            domainSettings.put("DOMAIN_ID", String.valueOf(domainId));
            // Backup type choice: a full backup when asked. Otherwise InitBackup when the domain
            // has no RMPBackupStat row yet (its first backup), else Sync.
            BackupType backupType = isFullBackup ? BackupType.Fullbackup
                    : (BackupUtil.getBackupStat(domainId) == null ? BackupType.InitBackup : BackupType.Sync);
            BackupImpl backupImpl = new BackupImpl(domainId, backupType, initiator, -1L, domainSettings.getProperty("DOMAIN_NAME"), null);
            // Atomically claims the domain. If another thread claimed it since the check above,
            // nothing is inserted and null is returned.
            if (backupStatus.putIfAbsent(domainId, backupImpl.backupInfo) != null) {
                return null;
            }
            // An exception here or in starting the thread reaches the catch, which releases the
            // claim so later backups are not blocked.
            insertOperation(backupImpl.backupInfo);
            // syncFilters is null here, so run passes null object classes to synchronizeData.
            Thread thread = new Thread(new BackupInitiator(backupImpl, domainSettings, null, false, isFullBackup), "ADBackup-" + domainId);
            thread.start();
            return backupImpl.backupInfo;
        } catch (Exception e) {
            backupStatus.remove(domainId);
            LogWriter.backup.severe("BackupInitiator.doBackup " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    public static OperationInfo doBackup(long domainId, String initiator, boolean isFullBackup) {
        return doBackup(Long.valueOf(domainId), initiator, isFullBackup);
    }

    public void run() {
        OperationInfo info = backupImpl.backupInfo;
        Long domainId = backupImpl.domainId;
        try {
            // Waits, up to ten minutes, while a data migration row is still in the started state.
            BackupUtil.checkForDataMigration();
            info.update(0, StatusId.ConnectingDC.value);
            String[] objectClasses = null;
            if (syncFilters != null) {
                objectClasses = new String[syncFilters.size()];
                // Example: a filter named "user" becomes "custom_user" for a custom-attributes
                // backup and "user" otherwise.
                for (int i = 0; i < objectClasses.length; i++) {
                    objectClasses[i] = (isCustomAttributesBackup ? "custom_" : "") + syncFilters.get(i).name();
                }
            }
            // True for a forced full backup or a first backup, false for a Sync.
            boolean fullSync = isFullBackup || backupImpl.backupType == BackupType.InitBackup;
            // Set before synchronizeData, which receives backupImpl as its handler.
            backupImpl.domainSettings = domainSettings;
            ADSyncHandler.synchronizeData(domainSettings, objectClasses, true, fullSync, backupImpl);
            // Indexing is finished before the changed count is read and the operation finished.
            backupImpl.finishIndexing();

            int count = backupImpl.getChangedCount();
            info.finish(backupImpl, count);
            // The custom-attribute pass runs only for the main backup. It sits inside the try, so
            // a failure there marks the whole operation failed.
            if (!isCustomAttributesBackup) {
                CustomAttributesBackup custom = new CustomAttributesBackup(domainId, domainSettings, backupImpl.backupType, info.initiator);
                custom.backupCustomAttributes();
                if (custom.backupImpl != null) {
                    custom.finalSyncObjectsUpdate(custom.backupImpl);
                }
            }
            // Reached only on success, so a failed backup never raises total_backup or adds a
            // RMPFullBackupInfo row.
            updateBackupStat(domainId, info, backupImpl.backupType);
        } catch (Throwable e) {
            LogWriter.backup.severe("BackupInitiator.run " + LogWriter.getStackTrace(e));
            info.finish(backupImpl.getChangedCount(), StatusId.ServerNotOperational.value, OperationStatus.Failed);
        } finally {
            // Runs on success and failure alike. updateOperation logs its own errors, so the slot
            // below is still freed.
            updateOperation(info);
            if (!isCustomAttributesBackup) {
                backupStatus.remove(domainId);
                try {
                    // A failing notification is logged and kept from escaping the thread.
                    NotificationAPI.notifyAD(NotificationType.ADBackup, info);
                } catch (Throwable e) {
                    LogWriter.backup.warning("BackupInitiator notification " + e);
                }
            }
        }
    }

    /**
     * Enums are stored as ordinals, so reordering their constants changes the meaning of stored
     * rows. Null data is written as the text "null". Exceptions propagate so doBackup can abort.
     */
    private static void insertOperation(OperationInfo info) throws Exception {
        String sql = "insert into " + BackupUtil.table("RMPOperationInfo")
                + " (\"operation_id\", \"counts\", \"data\", \"domain_id\", \"initiator\", \"operation_type\", \"start_time\", \"status\", \"status_id\", \"time_taken\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, info.operationId);
            ps.setInt(2, info.count);
            ps.setString(3, String.valueOf(info.data));
            ps.setLong(4, info.domainId);
            ps.setString(5, info.initiator);
            ps.setInt(6, info.operationType.ordinal());
            ps.setTimestamp(7, new Timestamp(info.startTime.getTime()));
            ps.setInt(8, info.status.ordinal());
            ps.setLong(9, info.statusId);
            ps.setLong(10, info.timeTaken);
            ps.executeUpdate();
        }
    }

    /**
     * Null count or timeTaken is written as 0. Errors are logged rather than thrown because this
     * runs inside run's finally.
     */
    private static void updateOperation(OperationInfo info) {
        String sql = "update " + BackupUtil.table("RMPOperationInfo")
                + " set \"counts\" = ?, \"data\" = ?, \"status\" = ?, \"status_id\" = ?, \"time_taken\" = ? where \"operation_id\" = ?";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, info.count == null ? 0 : info.count);
            ps.setString(2, String.valueOf(info.data));
            ps.setInt(3, info.status.ordinal());
            ps.setLong(4, info.statusId);
            ps.setLong(5, info.timeTaken == null ? 0L : info.timeTaken);
            ps.setLong(6, info.operationId);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupInitiator.updateOperation " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Records the backup in RMPBackupStat (oldest/latest id, count, time) and RMPFullBackupInfo
     * (the full backup it belongs to and its type).
     */
    private static void updateBackupStat(Long domainId, OperationInfo info, BackupType backupType) throws Exception {
        long backupId = info.operationId;
        try (Connection con = BackupUtil.getConnection()) {
            boolean exists;
            // Whether the domain already has a statistics row decides between insert and update.
            try (PreparedStatement ps = con.prepareStatement("select 1 from " + BackupUtil.table("RMPBackupStat") + " where \"domain_id\" = ?")) {
                ps.setLong(1, domainId);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            String time = new Timestamp(info.startTime.getTime()).toString();
            if (!exists) {
                try (PreparedStatement ps = con.prepareStatement("insert into " + BackupUtil.table("RMPBackupStat")
                        + " (\"domain_id\", \"last_sync_time\", \"latest_backup_id\", \"oldest_backup_id\", \"total_backup\") values (?, ?, ?, ?, 1)")) {
                    ps.setLong(1, domainId);
                    ps.setString(2, time);
                    ps.setLong(3, backupId);
                    ps.setLong(4, backupId);
                    ps.executeUpdate();
                }
            } else {
                // The oldest backup id is left as it is; a null total counts as 0 before the
                // increment.
                try (PreparedStatement ps = con.prepareStatement("update " + BackupUtil.table("RMPBackupStat")
                        + " set \"last_sync_time\" = ?, \"latest_backup_id\" = ?, \"total_backup\" = coalesce(\"total_backup\", 0) + 1 where \"domain_id\" = ?")) {
                    ps.setString(1, time);
                    ps.setLong(2, backupId);
                    ps.setLong(3, domainId);
                    ps.executeUpdate();
                }
            }
            // Without an earlier statistics row, even a Sync counts as full.
            boolean isFull = !exists || backupType == BackupType.Fullbackup || backupType == BackupType.DCchangeFullBackup || backupType == BackupType.InitBackup;
            // The operation's own RMPFullBackupInfo row is written only below, so the lookup falls
            // back to the latest full backup at or before it. Example: full backups 10 and 25 and
            // Sync 30 give 25; none found gives 0.
            long fullBackupId = isFull ? backupId : BackupUtil.getFullBackupId(domainId, backupId);
            try (PreparedStatement ps = con.prepareStatement("insert into " + BackupUtil.table("RMPFullBackupInfo")
                    + " (\"backup_type\", \"domain_id\", \"fullbackup_id\", \"operation_id\") values (?, ?, ?, ?)")) {
                ps.setInt(1, backupType.ordinal());
                ps.setLong(2, domainId);
                ps.setLong(3, fullBackupId);
                ps.setLong(4, backupId);
                ps.executeUpdate();
            }
        }
    }
}
