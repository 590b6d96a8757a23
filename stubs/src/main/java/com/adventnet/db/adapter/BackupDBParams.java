// Stand-in for the application framework's BackupDBParams (not served by any registry): what a database
// backup is to produce and where; the caller fills the fields.
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {

    public boolean incrementalBackupEnabled;
    /** Epoch milliseconds at which the caller started the backup. */
    public long backupStartTime;
    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType =
            BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
    public BackupRestoreConfigurations.BACKUP_TYPE backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
    public BackupRestoreConfigurations.BACKUP_MODE backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
    /** The folder that receives the archive. */
    public File backupFolder;
    /** Seconds to wait for the start mark of a binary online backup; pg_dump takes a consistent snapshot
     *  by itself and needs none. */
    public int backupLabelWaitDuration;
    /** File name of the archive in backupFolder, e.g. RMP_20240131-0930.zip. */
    public String zipFileName;
    /** Password of the archive (AES-256 zip), or null/empty for a plain zip. */
    public String archivePassword;
}
