/*
 * Registers DBBackUpTask as a task of the task engine under a fixed id. It then points the
 * DB_BACKUP_REPOSITORY_IDENTIFIER system parameter at a repository row marked as deleted, runs the
 * task once through the engine, and checks the backup-details row that the run records. The task
 * row and the repository row are written before the parameter that names the repository. Cleanup
 * first removes the schedule from the scheduler and from its three tables, then removes the task,
 * the parameter, the details and the repository.
 */
package com.calvodex.rmp.util.backupdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine runs DBBackUpTask (registered here as task u06-DBBackUpTask). */
class DBBackUpTaskTest {

    /**
     * The same number serves as task, schedule and repository id; each is a key in a different
     * table.
     */
    private static final long TASK = 9870001L;
    private static final long SCHEDULE = 9870001L;
    private static final long REPOSITORY = 9870001L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"taskengine_task\" (\"task_id\", \"task_name\", \"class_name\") values (?, 'u06-DBBackUpTask', ?)",
                TASK, DBBackUpTask.class.getName());
        // the backup repository is a deleted one: the run must record the failure, not write a dump
        ProgramRunning.sql("insert into \"rmpstoragerepository\" (\"repository_id\", \"repository_name\", \"repository_path\", \"is_deleted\", \"is_enabled\", \"is_local\","
                + " \"repository_username\", \"repository_password\") values (?, 'u06-repo', '/nonexistent-u06', true, true, true, '', '')", REPOSITORY);
        // Any existing parameter row is removed first, so the row inserted next is the only one
        // the task can read.
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'DB_BACKUP_REPOSITORY_IDENTIFIER'");
        ProgramRunning.sql("insert into \"systemparams\" (\"param_name\", \"param_value\") values ('DB_BACKUP_REPOSITORY_IDENTIFIER', ?)", String.valueOf(REPOSITORY));
    }

    @AfterAll
    static void clean() throws Exception {
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "periodic", "schedule"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"taskengine_task\" where \"task_id\" = ?", TASK);
        // Removes the parameter only while it still holds this test's repository id.
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'DB_BACKUP_REPOSITORY_IDENTIFIER' and \"param_value\" = ?", String.valueOf(REPOSITORY));
        ProgramRunning.sql("delete from \"rmpdatabasebackedupdetails\" where \"repository_id\" = ?", REPOSITORY);
        ProgramRunning.sql("delete from \"rmpstoragerepository\" where \"repository_id\" = ?", REPOSITORY);
    }

    @Test
    void aDeletedRepositoryIsRecordedAsAFailedBackup() throws Exception {
        // The engine reports SUCCESS for the run even though the backup fails; the failure is only
        // visible in the details row.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "u06-DBBackUpTask"));
        assertEquals("Failed (Repository deleted)",
                ProgramRunning.value("select \"status\" from \"rmpdatabasebackedupdetails\" where \"repository_id\" = ?", REPOSITORY));
        // Since no dump is written, the row records "-" as the file name.
        assertEquals("-", ProgramRunning.value("select \"backup_filename\" from \"rmpdatabasebackedupdetails\" where \"repository_id\" = ?", REPOSITORY));
    }


}
