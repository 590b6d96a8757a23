/*
 * Drives the delayed-task retry through the real task engine: a delayed task row already at two
 * retries is run once via runThroughEngine. The test then checks that retry_count goes from 2 to 3
 * and that the schedule's admin_status becomes 4. The cleanup removes the schedule through the
 * Scheduler first, then deletes the engine's rows and the delayed task row for it.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine retries a delayed management task (task name O365DelayedTask). */
class O365DelayedTaskTest {

    private static final long SCHEDULE = 970704L;
    /**
     * The execution id shares the schedule's value; the delayed task row points at the execution
     * details row through it.
     */
    private static final long EXECUTION = 970704L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365taskexecutiondetails\" (\"task_execution_id\", \"task_id\", \"o365_account_id\") values (?, 970704, 970704)", EXECUTION);
        // two retries already made: this run is the one past the limit
        ProgramRunning.sql("insert into \"o365delayedtask\" (\"schedule_id\", \"task_execution_id\", \"retry_count\") values (?, ?, 2)", SCHEDULE, EXECUTION);
    }

    @AfterAll
    static void clean() throws Exception {
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "periodic", "schedule", "scheduled_task", "o365delayedtask"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"o365taskexecutiondetails\" where \"task_execution_id\" = ?", EXECUTION);
    }

    @Test
    void retryPastTheLimitCountsItAndDisablesTheSchedule() throws Exception {
        // runThroughEngine gets the schedule id, a name made unique by that id, and the task name
        // to run.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "O365DelayedTask"));
        assertEquals(3L, ((Number) ProgramRunning.value("select \"retry_count\" from \"o365delayedtask\" where \"schedule_id\" = ?", SCHEDULE)).longValue());
        // The test's name treats 4 as the disabled state of the scheduled task.
        assertEquals(4, ((Number) ProgramRunning.value("select \"admin_status\" from \"scheduled_task\" where \"schedule_id\" = ?", SCHEDULE)).intValue());
    }


}
