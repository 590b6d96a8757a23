package com.calvodex.ads.fw.db.backup;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The steps around an automatic backup (the product parameter BACKUP_PROCESSOR_CLASS may name a
 * subclass): before it, a running entry (status 3) is written to the backup audit; after it,
 * that entry gets the backup status (BackupStatus of the configuration) and the archive size.
 */
public class BackupProcessor {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public void preAutoBackup(JSONObject configuration) throws Exception {
        BackUpRestoreHandler.lastBackupFile = null;
        AutoBackupHandler.setAuditTable(configuration);
        JSONObject backupList = AutoBackupHandler.getBackupList();
        if (backupList.has("BACKUP_LIST")) {
            JSONArray backups = backupList.getJSONArray("BACKUP_LIST");
            long startTime = -1;
            for (int i = 0; i < backups.length(); i++) {
                JSONObject backup = backups.getJSONObject(i);
                if (backup.getBoolean("BACKUP_RUNNING")) {
                    startTime = Math.max(startTime, backup.getLong("BACKUP_STARTTIME"));
                }
            }
            if (startTime >= 0) {
                configuration.put("BACKUP_STARTTIME", startTime);
            }
        }
        logger.log(Level.INFO, "Backup starting in " + configuration.opt("LOCATION"));
    }

    public void postAutoBackup(JSONObject configuration) throws Exception {
        int status = configuration.optInt("BackupStatus", BackUpRestoreHandler.BACKUP_FAILED);
        File archive = BackUpRestoreHandler.lastBackupFile;
        logger.log(Level.INFO, "Backup finished with status " + status + (archive != null ? " : " + archive : ""));
        if (configuration.has("BACKUP_STARTTIME")) {
            JSONObject result = new JSONObject();
            result.put("BACKUP_STARTTIME", configuration.getLong("BACKUP_STARTTIME"));
            result.put("STATUS", status);
            result.put("FILE_SIZE", (status == BackUpRestoreHandler.BACKUP_SUCCESS && archive != null) ? archive.length() : 0L);
            AutoBackupHandler.updatePreviousBackup(result);
        }
    }
}
