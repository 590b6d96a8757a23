// Stand-in for the application framework's Server (not served by any registry): the server object
// that the restore tool creates. restoreDB puts back a backup that BackUpRestoreHandler.fullBackupDB
// wrote (a zip holding one pg_dump custom-format archive) into the program's database with
// pg_restore; a failure throws, so the tool reports RESTORE FAILED.
package com.adventnet.mfw;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Server {

    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    public Server() {
    }

    /**
     * Replaces the objects of the database (settings db.url, db.user, db.password) with those of the
     * backup archive src: its .dump entry is restored with pg_restore --clean --if-exists.
     */
    public void restoreDB(String src) throws Exception {
        File dump = File.createTempFile("restore", ".dump");
        try {
            try (ZipFile zip = new ZipFile(src)) {
                ZipEntry entry = zip.stream().filter(e -> e.getName().endsWith(".dump")).findFirst()
                        .orElseThrow(() -> new IOException(src + " holds no database dump"));
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dump)) {
                    in.transferTo(out);
                }
            }
            Properties db = PersistenceInitializer.getDefaultDBProps();
            String url = db.getProperty("url");
            if (url == null || !url.startsWith("jdbc:postgresql:")) {
                throw new IOException("Only PostgreSQL databases can be restored, not " + url);
            }
            // the JDBC query (e.g. useUnicode, characterEncoding) holds no libpq parameters
            String uri = url.substring("jdbc:".length()).split("\\?")[0];
            if (!uri.startsWith("postgresql://")) {
                uri = "postgresql://localhost/" + uri.substring("postgresql:".length());
            }
            ProcessBuilder pb = new ProcessBuilder("pg_restore", "--clean", "--if-exists", "--no-owner", "--single-transaction",
                    "--dbname=" + uri, dump.getAbsolutePath());
            if (db.getProperty("username") != null) {
                pb.environment().put("PGUSER", db.getProperty("username"));
            }
            if (db.getProperty("password") != null) {
                pb.environment().put("PGPASSWORD", db.getProperty("password"));
            }
            pb.redirectErrorStream(true);
            LOGGER.log(Level.INFO, "Restoring {0} into {1}", new Object[] {src, url});
            Process process = pb.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("pg_restore failed (" + exitCode + "): " + output.trim());
            }
            LOGGER.log(Level.INFO, "Database restored from {0}", src);
        } finally {
            dump.delete();
        }
    }
}
