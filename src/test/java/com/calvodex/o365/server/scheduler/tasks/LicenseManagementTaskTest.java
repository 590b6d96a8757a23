/*
 * Runs the same two license configs as the direct-run test, but through the task engine via
 * runThroughEngine with the schedule id, the schedule name "test-<id>" and the task name. The good
 * run must return SUCCESS and set LICENSE_MANAGED. The broken run must return FAILED and leave a
 * status_message in schedule_audit. clean takes both schedules off the engine and deletes their
 * engine and config rows.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine runs a license management schedule (task name LicenseManagementTask). */
class LicenseManagementTaskTest {

    /**
     * These ids differ from those of the direct-run test, which writes the same config and params
     * tables.
     */
    private static final long SCHEDULE = 970702L;
    private static final long BROKEN_SCHEDULE = 970703L;
    /**
     * The account shared by both configs. Its product params row is what the good run writes.
     */
    private static final long ACCOUNT = 970702L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\", \"filter_params\") values (?, ?, '{}')", SCHEDULE, ACCOUNT);
        // No filter_params value is given, which is the config the run is expected to fail on.
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", BROKEN_SCHEDULE, ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        for (long schedule : new long[] {SCHEDULE, BROKEN_SCHEDULE}) {
            // The schedule is removed from the engine before its rows are deleted. The deletes
            // then run audit first and the config last.
            new Scheduler().removeSchedule(schedule);
            for (String table : new String[] {"schedule_audit", "periodic", "schedule", "o365managelicenseconfig"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", schedule);
            }
        }
        // Removes the params the good run wrote for the account.
        ProgramRunning.sql("delete from \"o365productparams\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void engineRunMarksTheAccountLicenseManaged() throws Exception {
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "LicenseManagementTask"));
        assertEquals("true", ProgramRunning.value("select \"param_value\" from \"o365productparams\" where \"param_name\" = 'LICENSE_MANAGED' and \"o365_account_id\" = ?", ACCOUNT));
    }

    @Test
    void configWithoutFilterParamsFailsTheRun() throws Exception {
        assertEquals("FAILED", ProgramRunning.runThroughEngine(BROKEN_SCHEDULE, "test-" + BROKEN_SCHEDULE, "LicenseManagementTask"));
        // The failed run must leave an audit row with a message for its schedule.
        assertNotNull(ProgramRunning.value("select \"status_message\" from \"schedule_audit\" where \"schedule_id\" = ?", BROKEN_SCHEDULE));
    }


}
