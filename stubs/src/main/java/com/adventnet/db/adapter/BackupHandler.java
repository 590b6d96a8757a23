// Stand-in for the application framework's BackupHandler (not served by any registry): a full backup of
// the PostgreSQL database with pg_dump (an SQL script for DUMP, pg_dump's custom archive for BINARY),
// packed into the zip the caller names, AES-256 encrypted when an archive password is given. The
// connection comes from the settings db.url, db.user and db.password.
package com.adventnet.db.adapter;

import com.adventnet.mfw.Starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class BackupHandler {

    private static final Logger LOGGER = Logger.getLogger(BackupHandler.class.getName());

    private final Jdbc20DBAdapter adapter;

    BackupHandler(Jdbc20DBAdapter adapter) {
        this.adapter = adapter;
    }

    public BackupResult doBackup(BackupDBParams params) throws IOException, InterruptedException {
        if (params.backupFolder == null || params.zipFileName == null || params.zipFileName.isEmpty()) {
            throw new IOException("The backup needs a folder and a zip file name");
        }
        if (params.incrementalBackupEnabled
                || params.backupType == BackupRestoreConfigurations.BACKUP_TYPE.INCREMENTAL_BACKUP) {
            throw new IOException("Incremental backups are not available: a PostgreSQL dump is always full");
        }
        if (!params.backupFolder.isDirectory() && !params.backupFolder.mkdirs()) {
            throw new IOException("Cannot create the backup folder " + params.backupFolder);
        }
        boolean binary = params.backupContentType == BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
        String baseName = params.zipFileName.replaceFirst("\\.[^.]*$", "");
        File dumpFile = new File(params.backupFolder, baseName + (binary ? ".dump" : ".sql"));
        File zipFile = new File(params.backupFolder, params.zipFileName);

        runPgDump(dumpFile, binary);
        try {
            zip(dumpFile, zipFile, params.archivePassword);
        } catch (IOException e) {
            doCleanup(Collections.singletonList(dumpFile));
            throw e;
        }
        LOGGER.log(Level.INFO, "Database backup written to {0} ({1} bytes)",
                new Object[] {zipFile, zipFile.length()});
        return new BackupResult(Collections.singletonList(dumpFile));
    }

    /** Deletes the working files that a backup left (not the archive). */
    public void doCleanup(List<File> filesToBeCleaned) {
        if (filesToBeCleaned == null) {
            return;
        }
        for (File file : filesToBeCleaned) {
            if (file.exists() && !file.delete()) {
                LOGGER.log(Level.WARNING, "Cannot delete {0}", file);
            }
        }
    }

    private void runPgDump(File dumpFile, boolean binary) throws IOException, InterruptedException {
        String url = Starter.getSetting("db.url");
        Map<String, Object> parts = adapter.splitConnectionURL(url);
        List<String> command = new ArrayList<>();
        command.add("pg_dump");
        command.add("--host=" + parts.get("Host"));
        if (parts.get("Port") != null) {
            command.add("--port=" + parts.get("Port"));
        }
        command.add("--username=" + Starter.getSetting("db.user"));
        command.add("--no-password");
        command.add("--no-owner");
        command.add("--format=" + (binary ? "custom" : "plain"));
        command.add("--file=" + dumpFile.getAbsolutePath());
        command.add("--dbname=" + parts.get("DBName"));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        String password = Starter.getSetting("db.password");
        if (password != null) {
            builder.environment().put("PGPASSWORD", password);
        }
        LOGGER.log(Level.INFO, "Running {0}", command);
        Process process = builder.start();
        String output;
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            output = buffer.toString(StandardCharsets.UTF_8);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            dumpFile.delete();
            throw new IOException("pg_dump failed with exit code " + exitCode + ": " + output.trim());
        }
    }

    private static void zip(File dumpFile, File zipFile, String password) throws IOException {
        if (zipFile.exists() && !zipFile.delete()) {
            throw new IOException("Cannot replace " + zipFile);
        }
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (password != null && !password.isEmpty()) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
            }
            new ZipFile(zipFile).addFile(dumpFile, parameters);
        } catch (ZipException e) {
            throw new IOException("Cannot write " + zipFile + ": " + e.getMessage(), e);
        }
    }
}
