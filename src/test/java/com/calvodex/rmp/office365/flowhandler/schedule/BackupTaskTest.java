/*
 * Runs the backup task through the task engine for a backup id that the collection manager does
 * not hold, and checks that the engine reports success while no backup operation row is written
 * and nothing is registered. Setup adds a task row pointing at BackupTask. Cleanup removes the
 * schedule and its rows from the engine's tables, then the task and any operation row for the id.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task engine runs an Office 365 backup schedule whose backup is not known to the program: nothing
 * is queued. (A queued backup goes to Microsoft 365, so that path is not run here.)
 */
class BackupTaskTest {

    /**
     * Task, schedule and backup use one fixed id, which cleanup deletes by.
     */
    private static final long TASK = 9860501L;
    private static final long SCHEDULE = 9860501L;
    private static final long BACKUP = 9860501L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"taskengine_task\" (\"task_id\", \"task_name\", \"class_name\") values (?, 'U05O365BackupTask', ?)", TASK, BackupTask.class.getName());
    }

    @AfterAll
    static void clean() throws Exception {
        // Default inputs are found through task_input, so they go before the loop below deletes
        // task_input rows.
        ProgramRunning.sql("delete from \"default_task_input\" where \"instance_id\" in (select \"instance_id\" from \"task_input\" where \"schedule_id\" = ?)", SCHEDULE);
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"taskengine_task\" where \"task_id\" = ?", TASK);
        ProgramRunning.sql("delete from \"rmpo365backupoperation\" where \"backup_id\" = ?", BACKUP);
    }

    @Test
    void aBackupThatIsNotRegisteredIsNotQueued() throws Exception {
        assertNull(BackupCollectionManager.getCollectionManager().getBackupObject(BACKUP));
        // The backup id is passed as the backupIdO365 input; the engine answers SUCCESS even
        // though nothing is queued.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "u05-" + SCHEDULE, "U05O365BackupTask", "backupIdO365", String.valueOf(BACKUP)));
        // No backup operation row means the task never opened a run for the id.
        assertNull(ProgramRunning.value("select \"backup_identifier\" from \"rmpo365backupoperation\" where \"backup_id\" = ?", BACKUP));
        assertNull(BackupCollectionManager.getCollectionManager().getBackupObject(BACKUP));
    }


}
