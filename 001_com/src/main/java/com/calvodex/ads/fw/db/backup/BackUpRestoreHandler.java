package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the product database: pg_dump writes the whole database (custom format) and the dump
 * is packed into a zip archive (archiveExtension) in the backup folder. While it is written the
 * archive carries the suffix BackupDBUtil.IN_PROGRESS_SUFFIX, so an interrupted backup leaves no
 * file that looks complete. Status values: 1 success, 2 failure.
 */
public class BackUpRestoreHandler {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public static final String archiveExtension = ".zip";
    public static final int BACKUP_SUCCESS = 1;
    public static final int BACKUP_FAILED = 2;

    /** The archive of the latest successful backup of this run. */
    static volatile File lastBackupFile = null;

    /**
     * Backups of this build are plain zip archives (no backup password is configured).
     */
    public static boolean isPasswordProtected() {
        return false;
    }

    /**
     * Backs up the database into the folder under a dated name (Backup_yyyyMMdd_HHmmss). The
     * password must be null since backups carry none.
     */
    public static int backupDB(String backupDir, String password) {
        if (password != null) {
            logger.log(Level.INFO, "Password protected backups are not supported");
            return BACKUP_FAILED;
        }
        String name = "Backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return fullBackupDB(backupDir, name);
    }

    /** Backs up the whole database into folder/fileName + archiveExtension. */
    public static int fullBackupDB(String folder, String fileName) {
        File dir = new File(folder);
        File archive = new File(dir, fileName + archiveExtension);
        File partial = new File(dir, fileName + archiveExtension + BackupDBUtil.IN_PROGRESS_SUFFIX);
        File dump = new File(dir, fileName + ".dump" + BackupDBUtil.IN_PROGRESS_SUFFIX);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new Exception("Cannot create the backup folder " + dir);
            }
            if (archive.exists()) {
                throw new Exception("The backup file " + archive + " exists already");
            }
            runPgDump(dump);
            try (OutputStream out = new FileOutputStream(partial); ZipOutputStream zip = new ZipOutputStream(out);
                    InputStream in = new FileInputStream(dump)) {
                zip.putNextEntry(new ZipEntry(fileName + ".dump"));
                in.transferTo(zip);
                zip.closeEntry();
            }
            if (!partial.renameTo(archive)) {
                throw new Exception("Cannot rename " + partial + " to " + archive);
            }
            lastBackupFile = archive;
            logger.log(Level.INFO, "Database backed up to " + archive + " (" + archive.length() + " bytes)");
            return BACKUP_SUCCESS;
        } catch (Exception e) {
            logger.log(Level.INFO, "Database backup to " + archive + " failed", e);
            partial.delete();
            return BACKUP_FAILED;
        } finally {
            dump.delete();
        }
    }

    private static void runPgDump(File dump) throws Exception {
        Properties db = PersistenceInitializer.getDefaultDBProps();
        String url = db.getProperty("url");
        if (url == null || !url.startsWith("jdbc:postgresql:")) {
            throw new Exception("Only PostgreSQL databases can be backed up, not " + url);
        }
        // the JDBC query (e.g. useUnicode, characterEncoding) holds no libpq parameters
        String uri = url.substring("jdbc:".length()).split("\\?")[0];
        if (uri.startsWith("postgresql:") && !uri.startsWith("postgresql://")) {
            uri = "postgresql://localhost/" + uri.substring("postgresql:".length());
        }
        ProcessBuilder pb = new ProcessBuilder("pg_dump", "--format=custom", "--file=" + dump.getAbsolutePath(), "--dbname=" + uri);
        if (db.getProperty("username") != null) {
            pb.environment().put("PGUSER", db.getProperty("username"));
        }
        if (db.getProperty("password") != null) {
            pb.environment().put("PGPASSWORD", db.getProperty("password"));
        }
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("pg_dump failed (" + exitCode + "): " + output.trim());
        }
    }
}
