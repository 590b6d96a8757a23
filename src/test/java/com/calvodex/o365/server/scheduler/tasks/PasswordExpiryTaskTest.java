package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The task engine runs the password expiry schedule (task name PasswordExpiryTask). */
class PasswordExpiryTaskTest {

    private static final long SCHEDULE = 970701L;
    private static final long ACCOUNT = 970701L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365passwordexpscheduledetails\" (\"schedule_id\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"user_id\") values (?, false, false, 1)", SCHEDULE);
        ProgramRunning.sql("insert into \"o365passwordexpmaildetails\" (\"schedule_id\", \"days_before_expiry\", \"subject\") values (?, 7, 'expiry')", SCHEDULE);
        ProgramRunning.sql("insert into \"o365passwordexpschedattributes\" (\"schedule_id\", \"attribute_name\") values (?, 'mail')", SCHEDULE);
        // an account that is not a managed tenant: no reports, no mails
        ProgramRunning.sql("insert into \"o365passwordexpschedaccount\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", SCHEDULE, ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "periodic", "schedule", "o365passwordexpscheduledetails", "o365passwordexpmaildetails",
                "o365passwordexpschedattributes", "o365passwordexpschedaccount"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
    }

    @Test
    void engineRunRecordsTheRunTimeAndClearsTheRunningFlag() throws Exception {
        assertEquals("SUCCESS", runThroughEngine(SCHEDULE, "PasswordExpiryTask"));
        assertNotNull(value("select \"last_run_time\" from \"o365passwordexpscheduledetails\" where \"schedule_id\" = ?", SCHEDULE));
        assertFalse(PasswordExpiryTask.scheduleRunning.getBoolean(String.valueOf(SCHEDULE)));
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
