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

    private static final long ACCOUNT = 9840600L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365auditconfiguration\" (\"schedule_id\", \"o365_account_id\", \"alert_threshold\", \"delete_old_alerts\") values (9840601, ?, 30, false)", ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365auditconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void theAlertThresholdOfTheAccountIsStoredAndEchoed() throws Exception {
        String config = "{\"O365_ACCOUNT_ID\":" + ACCOUNT + ",\"ALERT_THRESHOLD\":90,\"DELETED_ENABLED\":true}";
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit",
                "operation=updateAlertThreshold&ALERT_THRESHOLD_CONFIG=" + URLEncoder.encode(config, StandardCharsets.UTF_8)).body());
        assertEquals(90, answer.getInt("ALERT_THRESHOLD"));
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select \"alert_threshold\", \"delete_old_alerts\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?")) {
            ps.setLong(1, ACCOUNT);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(90L, rs.getLong(1));
                assertTrue(rs.getBoolean(2));
            }
        }
    }

    @Test
    void aConfigurationThatIsNotJsonAnswersTheError() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit", "operation=updateAlertThreshold&ALERT_THRESHOLD_CONFIG=u03-not-json").body());
        assertTrue(answer.has("ERROR"), answer.toString());
    }
}
