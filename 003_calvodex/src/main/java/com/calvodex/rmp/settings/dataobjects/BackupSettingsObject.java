/*
 * Holds one domain's backup schedule and scope settings, which set fills column by column from a
 * database row. Callers read the public fields directly, and nothing here validates them or
 * relates them to each other.
 */
package com.calvodex.rmp.settings.dataobjects;

import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;

public class BackupSettingsObject {

    public long domainId;
    public int backupFrequency;
    public int fullbackupFrequency;
    public int ous;
    public String attributes;
    public int objectTypes;
    public String fullbackuptimes;
    public String fullbackupMask;
    public String times;
    public String weeklyMask;
    public boolean isPaused;
    public boolean isReplicate;
    public boolean isOUSelectionChanged;
    public boolean trackDisabled;
    public boolean excludeChild;
    public boolean isPaExecEnabled;
    public long repositoryId;
    public int retention;

    /**
     * Columns are read in the order shown. An exception stops the copy at the failing column, and
     * the remaining fields keep their previous values (0, false or null on a new object). The
     * error is logged without a stack trace.
     */
    public void set(RowHelper row) {
        try {
            domainId = row.getLong("DOMAIN_ID");
            backupFrequency = row.getInteger("BACKUP_FREQUENCY");
            fullbackupFrequency = row.getInteger("FULL_BACKUP_FREQUENCY");
            // ous holds the count of selected OUs taken from SELECTED_OU_COUNT, not the OUs
            // themselves.
            ous = row.getInteger("SELECTED_OU_COUNT");
            attributes = row.getString("ATTRIBUTES");
            objectTypes = row.getInteger("OBJECT_TYPES");
            // Incremental and full backups each keep their own times string and mask string.
            times = row.getString("TIMES");
            fullbackuptimes = row.getString("FULL_TIMES");
            weeklyMask = row.getString("WEEKLY_MASK");
            fullbackupMask = row.getString("FULL_MASK");
            isPaused = row.getBoolean("IS_PAUSED");
            isReplicate = row.getBoolean("REPLICATE");
            trackDisabled = row.getBoolean("TRACK_DISABLED");
            excludeChild = row.getBoolean("EXCLUDE_CHILD");
            isOUSelectionChanged = row.getBoolean("CHANGE_IN_OU_SELECTION");
            isPaExecEnabled = row.getBoolean("ENABLE_PAEXEC");
            repositoryId = row.getLong("REPOSITORY_ID");
            retention = row.getInteger("RETENTION");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("BackupSettings.set %s", e));
        }
    }
}
