/*
 * Runs RoboUpdateProcess as a separate JVM twice against a throwaway home. Set-up writes
 * conf/database_params.conf beside a fresh bin folder from the running server's db settings. The
 * checks read the log under logs and the zip under backup. The backup run gets an http.port
 * nothing listens on, and the restore run gets the server's own port.
 */
package com.calvodex.ads.fw.roboupdate.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.calvodex.ProgramRunning;
import com.calvodex.rmp.db.dbmanager.dbchange.ChangeDBServer;
import java.io.OutputStream;
import java.net.URI;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The auto-update tool as it is run, from the bin folder of a home on this machine whose database the
 * change-database tool saved (conf/database_params.conf, its URL with a JDBC query): BACKUPDB writes
 * <home>/backup/<name>.zip of that database; RESTOREDB finds that file and then refuses while the server runs.
 */
class RoboUpdateProcessTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    private static void run(Path bin, String port, String... args) throws Exception {
        // Uses the current JVM's launcher when it is known, else java on the path, with the test
        // class path so the tool's classes resolve.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Dhttp.port=" + port, "-DbackUpDir=/backup", "-cp",
                System.getProperty("java.class.path"),
                RoboUpdateProcess.class.getName()));
        command.addAll(List.of(args));
        // The run works in bin, and the test looks for conf, logs and backup beside it. Output is
        // discarded, so the log file is the only evidence. waitFor blocks until the run ends, and
        // its exit code is not used.
        new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    void backupThenRestoreOfTheBackupRefusedWhileTheServerRuns() throws Exception {
        Path bin = Files.createDirectories(Files.createTempDirectory("robohome").resolve("bin"));
        URI db = URI.create(Starter.getSetting("db.url").substring("jdbc:".length()));
        Properties saved = ChangeDBServer.getUpdatedDBParams("postgres", db.getHost(), String.valueOf(db.getPort()), db.getPath().substring(1), false,
                Starter.getSetting("db.user"), Starter.getSetting("db.password"), null);
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(bin.resolveSibling("conf")).resolve("database_params.conf"))) {
            saved.store(out, null);
        }
        String freePort;
        // Binding port 0 takes a free port, and closing the socket leaves it unused, so the backup
        // run sees no server on its http.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = String.valueOf(socket.getLocalPort());
        }
        run(bin, freePort, "BACKUPDB", "mybackup");
        // Takes the first file in logs; the restore check rereads this same file, so both runs
        // write to it.
        Path log = Files.list(bin.resolveSibling("logs")).findFirst().get();
        assertTrue(Files.readString(log).contains("BACKUP SUCCESS"), Files.readString(log));
        try (ZipFile zip = new ZipFile(bin.resolveSibling("backup/mybackup.zip").toFile())) {
            // the pg_dump archive's header names the database it was taken of
            String header = new String(zip.getInputStream(zip.getEntry("mybackup.dump")).readNBytes(200), StandardCharsets.ISO_8859_1);
            assertTrue(header.contains(db.getPath().substring(1)), header);
        }
        run(bin, Starter.getSetting("http.port"), "RESTOREDB", "mybackup");
        String restore = Files.readString(log);
        // The log must end with the failure line followed by the platform line separator.
        assertTrue(restore.contains("Server seems to be running") && restore.endsWith("RESTORE FAILED" + System.lineSeparator()), restore);
    }
}
