// Stand-in for the application framework's BackupRestoreConfigurations (not served by any registry): the
// kinds of database backup a BackupDBParams asks for.
package com.adventnet.db.adapter;

public final class BackupRestoreConfigurations {

    private BackupRestoreConfigurations() {
    }

    /** DUMP: an SQL script (pg_dump plain format); BINARY: pg_dump's custom archive format. */
    public enum BACKUP_CONTENT_TYPE {
        DUMP, BINARY
    }

    public enum BACKUP_TYPE {
        FULL_BACKUP, INCREMENTAL_BACKUP
    }

    /** ONLINE_BACKUP runs while the program uses the database; OFFLINE_BACKUP expects it idle. */
    public enum BACKUP_MODE {
        ONLINE_BACKUP, OFFLINE_BACKUP
    }
}
