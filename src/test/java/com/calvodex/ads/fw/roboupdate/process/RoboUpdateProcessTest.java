package com.calvodex.ads.fw.roboupdate.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.calvodex.ProgramRunning;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The auto-update tool as it is run, from the bin folder of a home on this machine: BACKUPDB writes
 * <home>/backup/<name>.zip; RESTOREDB finds that file and then refuses while the server runs.
 */
class RoboUpdateProcessTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    private static void run(Path bin, String port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Ddb.url=" + Starter.getSetting("db.url"), "-Ddb.user=" + Starter.getSetting("db.user"),
                "-Ddb.password=" + Starter.getSetting("db.password"), "-Dhttp.port=" + port, "-DbackUpDir=/backup", "-cp",
                System.getProperty("java.class.path"),
                RoboUpdateProcess.class.getName()));
        command.addAll(List.of(args));
        new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    void backupThenRestoreOfTheBackupRefusedWhileTheServerRuns() throws Exception {
        Path bin = Files.createDirectories(Files.createTempDirectory("robohome").resolve("bin"));
        String freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = String.valueOf(socket.getLocalPort());
        }
        run(bin, freePort, "BACKUPDB", "mybackup");
        Path log = Files.list(bin.resolveSibling("logs")).findFirst().get();
        assertTrue(Files.readString(log).contains("BACKUP SUCCESS") && Files.size(bin.resolveSibling("backup/mybackup.zip")) > 0, Files.readString(log));
        run(bin, Starter.getSetting("http.port"), "RESTOREDB", "mybackup");
        String restore = Files.readString(log);
        assertTrue(restore.contains("Server seems to be running") && restore.endsWith("RESTORE FAILED" + System.lineSeparator()), restore);
    }
}
