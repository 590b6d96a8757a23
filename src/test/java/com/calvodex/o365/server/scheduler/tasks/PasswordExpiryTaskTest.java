/*
 * Runs the password expiry schedule through the task engine for an account id that is not a
 * managed tenant, so the run has no users to report or mail. The test checks only the bookkeeping
 * of the run: last_run_time gets set and the schedule's running flag is false afterwards. Cleanup
 * removes the schedule from the engine, then its rows.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine runs the password expiry schedule (task name PasswordExpiryTask). */
class PasswordExpiryTaskTest {

    private static final long SCHEDULE = 970701L;
    /**
     * An account id with no tenant behind it, shared in value with the schedule id.
     */
    private static final long ACCOUNT = 970701L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365passwordexpscheduledetails\" (\"schedule_id\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"user_id\") values (?, false, false, 1)", SCHEDULE);
        // A 7-day notice with only a subject; no message body is needed because no user is
        // reached.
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
        // The engine run must report SUCCESS even though the account yields nothing.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "PasswordExpiryTask"));
        assertNotNull(ProgramRunning.value("select \"last_run_time\" from \"o365passwordexpscheduledetails\" where \"schedule_id\" = ?", SCHEDULE));
        // scheduleRunning is keyed by the schedule id as a string; false means the run released it
        // when it ended.
        assertFalse(PasswordExpiryTask.scheduleRunning.getBoolean(String.valueOf(SCHEDULE)));
    }


}
