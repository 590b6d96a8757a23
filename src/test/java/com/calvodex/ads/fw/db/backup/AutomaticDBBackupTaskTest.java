package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scheduled database backup: its task runs from the schedule and writes the archive into the configured folder. */
class AutomaticDBBackupTaskTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aScheduledRunWritesTheBackupArchive() throws Exception {
        File folder = Files.createTempDirectory("autobackup").toFile();
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(92101, "AutomaticDBBackupSchedule", "AutomaticDBBackupTask",
                "LOCATION", folder.getPath(), "DAYS_TO_OVERWRITE", "7", "BACKUP_PROCESSOR_CLASS", BackupProcessor.class.getName()));
        long end = System.currentTimeMillis() + 60_000;
        File[] archives = new File[0];
        while (archives.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            archives = folder.listFiles((dir, name) -> name.startsWith("Backup_") && name.endsWith(".zip"));
        }
        assertTrue(archives.length == 1 && archives[0].length() > 0, "no backup archive in " + folder);
    }
}
