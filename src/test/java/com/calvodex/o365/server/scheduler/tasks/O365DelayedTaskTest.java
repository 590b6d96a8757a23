package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** The task engine retries a delayed management task (task name O365DelayedTask). */
class O365DelayedTaskTest {

    private static final long SCHEDULE = 970704L;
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
        assertEquals("SUCCESS", runThroughEngine(SCHEDULE, "O365DelayedTask"));
        assertEquals(3L, ((Number) value("select \"retry_count\" from \"o365delayedtask\" where \"schedule_id\" = ?", SCHEDULE)).longValue());
        assertEquals(4, ((Number) value("select \"admin_status\" from \"scheduled_task\" where \"schedule_id\" = ?", SCHEDULE)).intValue());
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
