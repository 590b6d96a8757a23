/*
 * Seeds a password expiry schedule across four tables keyed by its schedule id: details, mail
 * details, attributes and account. The test runs executeTask once with that schedule's context. It
 * then checks that last_run_time was written and that the static scheduleRunning flag for the
 * schedule reads false after the run.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The older (001_com) password expiry task, run as the task engine runs a task: executeTask with the schedule's context. */
class PasswordExpiryTaskTest {

    private static final long SCHEDULE = 9820011L;
    /**
     * Shares its number with SCHEDULE but is stored as the account id of the schedule.
     */
    private static final long ACCOUNT = 9820011L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Both mail flags are false, so the schedule mails neither admin nor manager. The user_id
        // is 1.
        ProgramRunning.sql("insert into \"o365passwordexpscheduledetails\" (\"schedule_id\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"user_id\") values (?, false, false, 1)", SCHEDULE);
        // Sets the mail for 7 days before expiry.
        ProgramRunning.sql("insert into \"o365passwordexpmaildetails\" (\"schedule_id\", \"days_before_expiry\", \"subject\") values (?, 7, 'expiry')", SCHEDULE);
        ProgramRunning.sql("insert into \"o365passwordexpschedattributes\" (\"schedule_id\", \"attribute_name\") values (?, 'mail')", SCHEDULE);
        // an account that is not a managed tenant: no reports, no mails (nothing reaches Microsoft 365)
        ProgramRunning.sql("insert into \"o365passwordexpschedaccount\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", SCHEDULE, ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        // Each of the four tables is keyed on schedule_id, so one delete per table clears the
        // seed.
        for (String table : new String[] {"o365passwordexpscheduledetails", "o365passwordexpmaildetails", "o365passwordexpschedattributes", "o365passwordexpschedaccount"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
    }

    @Test
    void aRunRecordsTheRunTimeAndClearsTheRunningFlag() throws Exception {
        new PasswordExpiryTask().executeTask(new TaskContext(SCHEDULE, null, null, null, null));
        // A non-null value means the run wrote its run time.
        assertNotNull(ProgramRunning.value("select \"last_run_time\" from \"o365passwordexpscheduledetails\" where \"schedule_id\" = ?", SCHEDULE));
        // scheduleRunning is keyed by the schedule id as text, so the key here is "9820011".
        assertFalse(PasswordExpiryTask.scheduleRunning.getBoolean(String.valueOf(SCHEDULE)));
    }

}
