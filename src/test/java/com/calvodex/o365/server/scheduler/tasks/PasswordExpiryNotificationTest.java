/*
 * Tests the password expiry schedule end to end: a fake tenant with a 90-day password validity
 * period holds one user whose password expires in about 5 days and one changed 10 days ago. Mail
 * settings point at a local SMTP sink whose traffic is collected in MAILS. The schedule is run
 * through the task engine, and the test checks the notify table and the captured mail. Cleanup
 * closes the sink, removes the schedule and its rows, the mail settings and the tenant.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The password expiry schedule notifies the tenant's user whose password expires within its notice, by its domain's validity period. */
class PasswordExpiryNotificationTest {

    private static final String TENANT = "pexp.onmicrosoft.com";
    private static final long SCHEDULE = 970751L;
    /**
     * Collects what the SMTP sink receives; the assertions search its text for the recipient and
     * the message body.
     */
    private static final StringBuffer MAILS = new StringBuffer();
    private static ServerSocket smtp;
    private static long account;

    /**
     * Builds one user JSON whose password was last changed daysAgo days plus one hour before now;
     * for 85 days under a 90-day period that leaves just under 5 days (4 days 23 hours).
     */
    private static String user(String name, long daysAgo) {
        return "{\"userPrincipalName\":\"" + name + "@" + TENANT + "\",\"displayName\":\"" + name + "\",\"lastPasswordChangeDateTime\":\""
                + Instant.now().minus(daysAgo, ChronoUnit.DAYS).minus(1, ChronoUnit.HOURS) + "\"}";
    }

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The sink's local port is written into the mail settings below, so mails go to it instead
        // of a real server.
        smtp = ProgramRunning.smtpSink(MAILS);
        // All mail settings rows are cleared first so the inserted row is the only one the run can
        // use.
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        ProgramRunning.sql("insert into \"adsmailsettings\" (\"server_name\", \"port\", \"from_mail_id\", \"admin_mail_id\") values ('127.0.0.1', ?, 'o365@pexp.example', 'admin@pexp.example')",
                String.valueOf(smtp.getLocalPort()));
        // The domain's passwordValidityPeriodInDays of 90 is what turns each user's last change
        // time into a days-to-expiry value.
        ProgramRunning.writeTenant("{\"admins\":{\"admin@" + TENANT + "\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"" + TENANT + "\",\"isInitial\":true,\"passwordValidityPeriodInDays\":90}],"
                + "\"users\":[" + user("near", 85) + "," + user("fresh", 10) + "]}");
        // addTenant returns the new account's row; its O365_ACCOUNT_ID ties the schedule to this
        // tenant.
        account = ProgramRunning.addTenant(TENANT, "Adm1n!pass").getLong("O365_ACCOUNT_ID");
        // The license flag is set on the tenant's configuration before the schedule runs.
        ProgramRunning.sql("update \"o365accountconfiguration\" set \"license_status\" = true where \"o365_account_id\" = ?", account);
        ProgramRunning.sql("insert into \"o365passwordexpscheduledetails\" (\"schedule_id\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"user_id\") values (?, false, false, 1)", SCHEDULE);
        // A notice of 5 days; the message's %DAYS_TO_EXPIRE% placeholder must come out as "expires
        // in 5 days" in the captured mail.
        ProgramRunning.sql("insert into \"o365passwordexpmaildetails\" (\"schedule_id\", \"days_before_expiry\", \"subject\", \"message\") values (?, 5, 'Password of %USER_PRINCIPAL_NAME%', 'expires in %DAYS_TO_EXPIRE% days')", SCHEDULE);
        ProgramRunning.sql("insert into \"o365passwordexpschedattributes\" (\"schedule_id\", \"attribute_name\") values (?, 'mail')", SCHEDULE);
        ProgramRunning.sql("insert into \"o365passwordexpschedaccount\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", SCHEDULE, account);
    }

    @AfterAll
    static void clean() throws Exception {
        // Closing the sink first stops it before the mail settings that point to it are deleted.
        smtp.close();
        new com.adventnet.taskengine.Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "periodic", "schedule", "o365passwordexpscheduledetails", "o365passwordexpmaildetails",
                "o365passwordexpschedattributes", "o365passwordexpschedaccount", "o365passwordexpnotifydetails"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        // The extra names are tables removeTenant also clears for this tenant.
        ProgramRunning.removeTenant(TENANT, "o365reportgenerationdetails", "o365users", "o365reportprofiles");
    }

    @Test
    void theUserWhosePasswordExpiresInFiveDaysIsMailedAndTheFreshOneIsNot() throws Exception {
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "PasswordExpiryTask"));
        // The near user gets 5 days to expire (85 days used of 90).
        assertEquals(5, ((Number) ProgramRunning.value("select \"days_to_expire\" from \"o365passwordexpnotifydetails\" where \"schedule_id\" = ? and \"user_principal_name\" = ?",
                SCHEDULE, "near@" + TENANT)).intValue());
        // Exactly one notify row: the fresh user, at 80 days to expire, is outside the 5-day
        // notice.
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"o365passwordexpnotifydetails\" where \"schedule_id\" = ?", SCHEDULE)).longValue());
        // RCPT TO is the SMTP recipient command, so this checks the mail went to the near user
        // with the substituted text; the captured traffic is the failure message.
        assertTrue(MAILS.toString().contains("RCPT TO:<near@" + TENANT + ">") && MAILS.toString().contains("expires in 5 days"), MAILS.toString());
    }
}
