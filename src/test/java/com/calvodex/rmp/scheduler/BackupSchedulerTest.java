package com.calvodex.rmp.scheduler;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupSchedulerTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aScheduleThatCannotBeSavedIsAFailureForTheCaller() {
        // a daily backup at a time that is no hour: the changes are rolled back, and the settings must not be saved as if it were set
        BackupScheduler scheduler = new BackupScheduler(9693L, "1", "[[\"2 am\",\"00\"]]", null, "Backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
        assertThrows(Exception.class, scheduler::updateSchedule);
    }
}
