package com.calvodex.o365.client.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class AlertActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365alertmessages\" (\"alert_unique_id\", \"o365_account_id\", \"creation_time\", \"severity\") values (9840501, 9840500, 1, 1), (9840502, 9840500, 2, 1), (9840503, 9840500, 3, 2)");
        // a tenant's all-alerts profile, and two of its alerts, one without a time
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (9840520, 'alerts20.onmicrosoft.com', true)");
        ProgramRunning.sql("insert into \"o365reportprofiles\" (\"report_profile_id\", \"o365_account_id\", \"profile_id\", \"profile_type\", \"enabled\", \"report_profile_name\", \"created_by\")"
                + " values (9840521, 9840520, 1, -2, true, 'o365.audit.profile.all_alert', 1)");
        ProgramRunning.sql("insert into \"o365alertmessages\" (\"alert_unique_id\", \"o365_account_id\", \"report_profile_id\", \"creation_time\", \"severity\", \"alert_message\")"
                + " values (9840522, 9840520, 9840521, ?, 1, 'timed'), (9840523, 9840520, 9840521, null, 1, 'untimed')", System.currentTimeMillis());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365alertmessages\" where \"o365_account_id\" in (9840500, 9840520)");
        ProgramRunning.sql("delete from \"o365reportprofiles\" where \"report_profile_id\" = 9840521");
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = 9840520");
    }

    @Test
    void theAlertListShowsAnAlertWithoutATime() throws Exception {
        JSONObject list = new JSONObject(ProgramRunning.post("/RestAPI/WC/Alert", "operation=getAlertData&PROFILE_DETAILS="
                + URLEncoder.encode(new JSONObject().put("REPORT_PROFILE_ID", 9840521).put("O365_ACCOUNT_ID", 9840520).toString(), StandardCharsets.UTF_8)).body());
        assertEquals(2, list.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"), list.toString());
        assertEquals(2, list.getJSONArray("DATA_ARRAY").length(), list.toString());
    }

    @Test
    void deletesOnlyTheSelectedAlerts() throws Exception {
        String body = ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages&ALERT_IDS=%5B9840501%2C9840503%5D").body();
        assertEquals("{}", body.trim());
        assertEquals(1L, count());
        ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages&ALERT_IDS=%5B9840502%5D");
        assertEquals(0L, count());
    }

    @Test
    void aDeletionThatFailsAnswersAnErrorStatus() throws Exception {
        assertEquals(500, ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages").statusCode());
    }

    private static long count() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select count(*) from \"o365alertmessages\" where \"o365_account_id\" = 9840500");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
