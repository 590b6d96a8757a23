/*
 * Registers ScheduleFullBackup as a task-engine task and runs one schedule of it through the
 * engine for a single domain. After a pause it checks that no operation row appeared for that
 * domain. The task row is inserted once before the tests, and every row keyed by the schedule,
 * task or domain id is deleted after them.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task engine runs the full backup schedule of a domain. Only the paused schedule is run: an
 * unpaused one backs the domain up from Active Directory.
 */
class ScheduleFullBackupTest {

    /**
     * The three ids share one value, and each clean-up delete matches on one of them.
     */
    private static final long TASK = 9860401L;
    private static final long SCHEDULE = 9860401L;
    private static final long DOMAIN = 9860401L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"taskengine_task\" (\"task_id\", \"task_name\", \"class_name\") values (?, 'U05ScheduleFullBackup', ?)", TASK, ScheduleFullBackup.class.getName());
    }

    @AfterAll
    static void clean() throws Exception {
        // These rows are found through task_input, so they must be deleted before the loop below
        // empties task_input, or the subquery would match nothing.
        ProgramRunning.sql("delete from \"default_task_input\" where \"instance_id\" in (select \"instance_id\" from \"task_input\" where \"schedule_id\" = ?)", SCHEDULE);
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"taskengine_task\" where \"task_id\" = ?", TASK);
        ProgramRunning.sql("delete from \"rmpoperationinfo\" where \"domain_id\" = ?", DOMAIN);
    }

    @Test
    void aScheduleWithoutThePausedInputStaysPausedAndStartsNoBackup() throws Exception {
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "u05-" + SCHEDULE, "U05ScheduleFullBackup", "domainId", String.valueOf(DOMAIN)));
        // The one-second wait gives any backup the task started time to record an operation before
        // the absence check.
        Thread.sleep(1000);
        assertNull(ProgramRunning.value("select \"operation_id\" from \"rmpoperationinfo\" where \"domain_id\" = ?", DOMAIN));
    }


}
