/*
 * Runs BackupAPI's main in a separate JVM with the BACKUP argument and judges the precheck only by
 * its exit code. An empty temporary folder as home must give PRODUCT_NOT_STARTED_ONCE. The running
 * program's own home, once it has the database parameters file, must give SUCCESS.
 */
package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/** The backup precheck on a machine without a display: a failed check ends with its own exit code. */
class BackupAPITest {

    private static int backupCheck(String home) throws Exception {
        // The child uses this JVM's executable (or "java" from the PATH when that is unknown) and
        // the same class path, with no display. Its output is discarded, and waitFor blocks until
        // it exits with its code.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Djava.awt.headless=true",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"),
                BackupAPI.class.getName(), BackupAPI.BACKUP).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor();
    }

    @Test
    void aHomeThatNeverStartedTheProductFailsTheBackupCheck() throws Exception {
        File home = Files.createTempDirectory("backupapi").toFile();
        assertEquals(BackupAPI.PRODUCT_NOT_STARTED_ONCE, backupCheck(home.getPath()));
    }

    @Test
    void theHomeOfTheRunningProgramPassesTheBackupCheck() throws Exception {
        ProgramRunning.start();
        Path home = Path.of(System.getProperty("server.home"));
        // The precheck reads conf/database_params.conf under the home, so the working copy is
        // placed there, replacing any file already present.
        Files.copy(Path.of("conf/database_params.conf"), home.resolve("conf/database_params.conf"), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(BackupAPI.SUCCESS, backupCheck(home.toString()));
    }
}
