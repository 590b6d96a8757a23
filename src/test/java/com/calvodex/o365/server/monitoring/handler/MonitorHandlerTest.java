/*
 * Inserts a bare account row and calls MonitorHandler.enableMonitorByDefault(false). It then
 * checks that the account got a monitoring schedule repeating every hour at minute thirty, held
 * disabled in the task engine. Cleanup removes that schedule from the scheduler when one was made,
 * then deletes the monitoring configuration row and the account row.
 */
package com.calvodex.o365.server.monitoring.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The monitoring schedule that the start (O365Service, when not integrated) makes for each tenant that has none. */
class MonitorHandlerTest {

    /**
     * Account id that cleanup deletes by.
     */
    private static final long ACCOUNT = 9870701L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
        // Null when the test stopped before a schedule was written; the row deletes still run.
        if (schedule != null) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        }
        ProgramRunning.sql("delete from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void theTenantGetsADisabledHourlyScheduleAtMinuteThirty() throws Exception {
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\") values (?, 'o365-monitor.test', 'o365monitor', true)", ACCOUNT);
        MonitorHandler.enableMonitorByDefault(false);
        long schedule = ((Number) ProgramRunning.value("select \"schedule_id\" from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT)).longValue();
        // Joins period, unit and the start minute into one string, so one comparison checks all
        // three.
        assertEquals("1 Hours 30", ProgramRunning.value("select \"time_period\" || ' ' || \"unit_of_time\" || ' ' || extract(minute from \"start_date\") from \"periodic\" where \"schedule_id\" = ?", schedule));
        // admin_status is compared with the scheduler's DISABLED constant, so the schedule exists
        // but does not run.
        assertEquals(com.adventnet.taskengine.Scheduler.DISABLED, ((Number) ProgramRunning.value("select \"admin_status\" from \"scheduled_task\" where \"schedule_id\" = ?", schedule)).intValue());
    }
}
