package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** The backup precheck on a machine without a display: a failed check ends with its own exit code. */
class BackupAPITest {

    @Test
    void aHomeThatNeverStartedTheProductFailsTheBackupCheck() throws Exception {
        File home = Files.createTempDirectory("backupapi").toFile();
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Djava.awt.headless=true",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"),
                BackupAPI.class.getName(), BackupAPI.BACKUP).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(BackupAPI.PRODUCT_NOT_STARTED_ONCE, process.waitFor());
    }
}
