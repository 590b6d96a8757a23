package com.calvodex.ads.fw.db.backup;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backup folder checks and the clean-up after a halted backup.
 */
public class BackupDBUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /** Suffix of the files of a backup that is being written. */
    public static final String IN_PROGRESS_SUFFIX = ".inprogress";

    /**
     * The absolute backup folder for the configured location: a relative location is taken
     * from the server home (system property server.home, else the working folder). The folder
     * is created when missing and must be writable.
     */
    public static String getValidBackupLocation(String location) throws Exception {
        if (location == null || location.trim().equals("")) {
            throw new Exception("No backup location given");
        }
        File dir = new File(location.trim());
        if (!dir.isAbsolute()) {
            dir = new File(System.getProperty("server.home", System.getProperty("user.dir")), location.trim());
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("Cannot create the backup folder " + dir);
        }
        if (!dir.canWrite()) {
            throw new Exception("The backup folder " + dir + " is not writable");
        }
        return dir.getCanonicalPath();
    }

    /** Deletes the unfinished files that a halted backup left in the backup folder. */
    public static void deleteFailedBackupFile(String location) {
        File[] files = new File(location).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(IN_PROGRESS_SUFFIX)) {
                logger.log(Level.INFO, "Deleting the unfinished backup file " + file + " : " + file.delete());
            }
        }
    }
}
