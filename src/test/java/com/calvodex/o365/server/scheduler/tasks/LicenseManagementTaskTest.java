package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine runs a license management schedule (task name LicenseManagementTask). */
class LicenseManagementTaskTest {

    private static final long SCHEDULE = 970702L;
    private static final long BROKEN_SCHEDULE = 970703L;
    private static final long ACCOUNT = 970702L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\", \"filter_params\") values (?, ?, '{}')", SCHEDULE, ACCOUNT);
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", BROKEN_SCHEDULE, ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        for (long schedule : new long[] {SCHEDULE, BROKEN_SCHEDULE}) {
            new Scheduler().removeSchedule(schedule);
            for (String table : new String[] {"schedule_audit", "periodic", "schedule", "o365managelicenseconfig"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", schedule);
            }
        }
        ProgramRunning.sql("delete from \"o365productparams\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void engineRunMarksTheAccountLicenseManaged() throws Exception {
        assertEquals("SUCCESS", runThroughEngine(SCHEDULE, "LicenseManagementTask"));
        assertEquals("true", value("select \"param_value\" from \"o365productparams\" where \"param_name\" = 'LICENSE_MANAGED' and \"o365_account_id\" = ?", ACCOUNT));
    }

    @Test
    void configWithoutFilterParamsFailsTheRun() throws Exception {
        assertEquals("FAILED", runThroughEngine(BROKEN_SCHEDULE, "LicenseManagementTask"));
        assertNotNull(value("select \"status_message\" from \"schedule_audit\" where \"schedule_id\" = ?", BROKEN_SCHEDULE));
    }

    /** Puts the task on a daily schedule that starts in a second and waits (bounded) for its audited run; gives the run's status. */
    static String runThroughEngine(long scheduleId, String taskName) throws Exception {
        ProgramRunning.sql("insert into \"schedule\" (\"schedule_id\", \"schedule_name\") values (?, ?)", scheduleId, "test-" + scheduleId);
        ProgramRunning.sql("insert into \"periodic\" (\"schedule_id\", \"start_date\", \"time_period\", \"unit_of_time\") values (?, ?, 1, 'days')",
                scheduleId, new Timestamp(System.currentTimeMillis() + 1000));
        new Scheduler().scheduleTask("test-" + scheduleId, taskName, null);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Object status = value("select \"status\" from \"schedule_audit\" where \"schedule_id\" = ? and \"status\" is not null", scheduleId);
            if (status != null) {
                return status.toString();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The task engine did not run " + taskName + " within 30 s");
    }

    static Object value(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
