/*
 * For each shipped schedule name, the test records its count of successful audits and sets its
 * task_input schedule_time to now so that it falls due. It then waits, under one shared 60 s
 * deadline, for each count to grow, and requires exactly one new successful run per schedule.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The maintenance tasks run from the schedules the program ships: each, when due, gets an audited successful run. */
class MaintenanceSchedulesTest {

    /**
     * Each name must match a schedule_name in the schedule table.
     */
    private static final String[] SCHEDULES = {"MemoryMgmtSchedule", "IPGeoInfoUpdateSchedule", "ESHealthCheckSchedule", "ESClusterHealthCheckSchedule", "MailboxDiscovery",
        "RefreshTask"};

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    private static long runs(String schedule) throws Exception {
        // Counts SUCCESS audit rows for one schedule name by joining audit rows to their schedule
        // on schedule_id.
        return ((Number) ProgramRunning.value("select count(*) from \"schedule_audit\" a join \"schedule\" s on s.\"schedule_id\" = a.\"schedule_id\" "
                + "where s.\"schedule_name\" = ? and a.\"status\" = 'SUCCESS'", schedule)).longValue();
    }

    @Test
    void eachShippedScheduleRunsItsTaskWhenDue() throws Exception {
        long[] before = new long[SCHEDULES.length];
        for (int i = 0; i < SCHEDULES.length; i++) {
            before[i] = runs(SCHEDULES[i]);
            // Every schedule is made due before any waiting, so all of them can run within the one
            // deadline.
            ProgramRunning.sql("update \"task_input\" set \"schedule_time\" = now() where \"schedule_id\" = "
                    + "(select \"schedule_id\" from \"schedule\" where \"schedule_name\" = ?)", SCHEDULES[i]);
        }
        // One deadline covers all schedules, so a slow one leaves less time for the ones checked
        // after it.
        long end = System.currentTimeMillis() + 60_000;
        for (int i = 0; i < SCHEDULES.length; i++) {
            while (runs(SCHEDULES[i]) == before[i] && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            // The count must grow by exactly one. With 3 successes before, only 4 passes, so a
            // second run inside the wait also fails.
            assertEquals(before[i] + 1, runs(SCHEDULES[i]), SCHEDULES[i]);
        }
    }
}
