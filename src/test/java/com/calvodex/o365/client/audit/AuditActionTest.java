/*
 * Tests the audit REST operation. Enabling audit for account ENABLED creates an hourly schedule
 * and a menu entry, and updating the alert threshold of ACCOUNT stores and echoes the new value. A
 * configuration that is not JSON gives an error answer. Setup seeds an audit configuration for
 * ACCOUNT with threshold 30 and no deletion of old alerts. Cleanup removes ENABLED's schedule from
 * the task scheduler before deleting the configuration and account rows.
 */
package com.calvodex.o365.client.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditActionTest {

    /**
     * Account that has an audit configuration from setup, used by the threshold tests.
     */
    private static final long ACCOUNT = 9840600L;

    /**
     * Account with no configuration until enableAudit runs; the enabling test inserts its account
     * row, and cleanup deletes it.
     */
    private static final long ENABLED = 9870601L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365auditconfiguration\" (\"schedule_id\", \"o365_account_id\", \"alert_threshold\", \"delete_old_alerts\") values (9840601, ?, 30, false)", ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        // The schedule id must be read before its configuration row is deleted below.
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", ENABLED);
        if (schedule != null) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        }
        ProgramRunning.sql("delete from \"o365auditconfiguration\" where \"o365_account_id\" in (?, ?)", ACCOUNT, ENABLED);
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", ENABLED);
    }

    @Test
    void enablingAuditPutsTheAccountOnAnHourlyScheduleAndListsItInTheMenu() throws Exception {
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\") values (?, 'o365-audit.test', 'o365audit', true)", ENABLED);
        String config = "{\"O365_ACCOUNT_ID\":" + ENABLED + ",\"ACCOUNT_NAME\":\"o365audit\",\"IS_ADD\":false}";
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit",
                "operation=enableAudit&AUDIT_CONFIGURATION=" + URLEncoder.encode(config, StandardCharsets.UTF_8)).body());
        long schedule = answer.getLong("SCHEDULE_ID");
        // The SCHEDULE_ID in the answer must be the one stored in the new configuration row.
        assertEquals(schedule, ((Number) ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", ENABLED)).longValue());
        // The schedule's periodic row joins time_period and unit_of_time with a space, so an
        // hourly schedule reads "1 Hours".
        assertEquals("1 Hours", ProgramRunning.value("select \"time_period\" || ' ' || \"unit_of_time\" from \"periodic\" where \"schedule_id\" = ?", schedule));

        JSONObject menu = new JSONObject(ProgramRunning.get("/RestAPI/WC/Audit?operation=getAuditProfileMenu").body());
        // ACCOUNT_MENU is keyed by the account id as a string.
        assertTrue(menu.getJSONObject("ACCOUNT_MENU").has(String.valueOf(ENABLED)), menu.toString());
    }

    @Test
    void theAlertThresholdOfTheAccountIsStoredAndEchoed() throws Exception {
        // The threshold goes from the seeded 30 to 90, and DELETED_ENABLED turns delete_old_alerts
        // from false to true.
        String config = "{\"O365_ACCOUNT_ID\":" + ACCOUNT + ",\"ALERT_THRESHOLD\":90,\"DELETED_ENABLED\":true}";
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit",
                "operation=updateAlertThreshold&ALERT_THRESHOLD_CONFIG=" + URLEncoder.encode(config, StandardCharsets.UTF_8)).body());
        assertEquals(90, answer.getInt("ALERT_THRESHOLD"));
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select \"alert_threshold\", \"delete_old_alerts\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?")) {
            ps.setLong(1, ACCOUNT);
            try (ResultSet rs = ps.executeQuery()) {
                // Setup inserted one row for ACCOUNT, so next() lands on it.
                rs.next();
                assertEquals(90L, rs.getLong(1));
                assertTrue(rs.getBoolean(2));
            }
        }
    }

    @Test
    void aConfigurationThatIsNotJsonAnswersTheError() throws Exception {
        // A value that is not JSON gets an answer with an ERROR key.
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit", "operation=updateAlertThreshold&ALERT_THRESHOLD_CONFIG=u03-not-json").body());
        assertTrue(answer.has("ERROR"), answer.toString());
    }
}
