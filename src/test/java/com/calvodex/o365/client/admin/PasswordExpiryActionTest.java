/*
 * Exercises the PasswordExpiry REST action. Before all tests a schedule row and two mail rows, 3
 * and 14 days before expiry, are inserted under a fixed schedule id. The read test expects the
 * flags back and the mails ordered by days, largest first. The create test posts SCHEDULE_PROPS
 * JSON, finds the new schedule by name, and removes it through the task engine's Scheduler along
 * with its details row before asserting. The delete test sends no id.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PasswordExpiryActionTest {

    /**
     * Fixed id shared by both fixture tables and by clean.
     */
    private static final long SCHEDULE = 9840301L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365passwordexpscheduledetails\" (\"schedule_id\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"exclude_disabled_users\", \"user_id\") values (?, true, false, true, 1)", SCHEDULE);
        // The nearer mail is inserted first, so the furthest-first order in the answer does not
        // come from insertion order.
        ProgramRunning.sql("insert into \"o365passwordexpmaildetails\" (\"schedule_id\", \"days_before_expiry\", \"subject\") values (?, 3, 'u03 soon'), (?, 14, 'u03 later')", SCHEDULE, SCHEDULE);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365passwordexpscheduledetails\" where \"schedule_id\" = ?", SCHEDULE);
        ProgramRunning.sql("delete from \"o365passwordexpmaildetails\" where \"schedule_id\" = ?", SCHEDULE);
    }

    @Test
    void answersTheStoredScheduleWithItsMailsFurthestFirst() throws Exception {
        JSONObject schedule = new JSONObject(ProgramRunning.get("/RestAPI/WC/PasswordExpiry?operation=getSchedulerDetails&SCHEDULE_ID=" + SCHEDULE).body());
        assertTrue(schedule.getBoolean("IS_MAIL_TO_ADMIN"));
        assertFalse(schedule.getBoolean("IS_MAIL_TO_MANAGER"));
        assertTrue(schedule.getBoolean("EXCLUDE_DISABLED_USERS"));
        JSONArray mails = schedule.getJSONArray("MAIL_DETAILS");
        assertEquals(2, mails.length());
        // Index 0 is the 14-day mail and index 1 the 3-day mail.
        assertEquals("u03 later", mails.getJSONObject(0).getString("SUBJECT"));
        assertEquals(3, mails.getJSONObject(1).getInt("DAYS_BEFORE_EXPIRY"));
    }

    @Test
    void aNewScheduleIsAnsweredAsAdded() throws Exception {
        // A daily schedule at 09:00 with no accounts; its name is unique to this test so the
        // lookup below finds only its row.
        String props = "{\"SCHEDULE_NAME\":\"u27 expiry\",\"DESCRIPTION\":\"u27\",\"REPEAT_TYPE\":\"REPEAT\",\"REPEAT_VALUE\":1,\"REPEAT_FREQUENCY\":\"DAILY\","
                + "\"FREQUENCY\":{\"SERVER_VALUE\":\"DAILY\"},\"HOUR_OF_DAY\":9,\"MIN_OF_HOUR\":0,\"O365_ACCOUNTS\":[]}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/PasswordExpiry", "operation=createPasswordSchedule&SCHEDULE_PROPS="
                + java.net.URLEncoder.encode(props, java.nio.charset.StandardCharsets.UTF_8)).body());
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"schedule\" where \"schedule_name\" = 'u27 expiry'");
        // The schedule and its details row are removed before the status is asserted, so cleanup
        // happens even when the assert fails.
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        ProgramRunning.sql("delete from \"o365passwordexpscheduledetails\" where \"schedule_id\" = ?", schedule);
        assertEquals("Sch added success", status.getString("sSTATUS"));
    }

    @Test
    void deletingWithoutAScheduleIdAnswersTheFailure() throws Exception {
        // No SCHEDULE_ID is sent, so the delete must fail with eSTATUS only.
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/PasswordExpiry", "operation=deleteSchedule").body());
        assertEquals("Failed del sch", status.getString("eSTATUS"));
        assertFalse(status.has("sSTATUS"));
    }
}
