package com.calvodex.o365.client.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mail traffic report that the dashboard updater runs (Get-MailTrafficReport) stores the tenant's traffic, which the dashboard's graph sums by day. */
class MailTrafficGraphTest {

    private static final String TENANT = "{\"admins\":{\"admin@trfc.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"trfc.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"objects\":{\"MailTrafficReport\":[{\"Date\":\"1796774400000\",\"Domain\":\"trfc.onmicrosoft.com\",\"Direction\":\"Inbound\",\"EventType\":\"GoodMail\",\"MessageCount\":40},"
            + "{\"Date\":\"1796774400000\",\"Domain\":\"trfc.onmicrosoft.com\",\"Direction\":\"Outbound\",\"EventType\":\"GoodMail\",\"MessageCount\":25}]}}";

    private static long account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        account = ProgramRunning.addTenant("trfc.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.removeTenant("trfc.onmicrosoft.com", "o365mailtrafficsummary", "o365reportgenerationdetails");
    }

    @Test
    void theGraphShowsTheDaysMessages() throws Exception {
        ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=2781&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
        String count = "select sum(\"message_count\") from \"o365mailtrafficsummary\" where \"o365_account_id\" = ?";
        for (int i = 0; i < 60 && ProgramRunning.value(count, account) == null; i++) {
            Thread.sleep(500);
        }
        String params = URLEncoder.encode(new JSONObject().put("accId", account).put("gId", 2782).toString(), StandardCharsets.UTF_8);
        JSONObject graph = new JSONObject(ProgramRunning.post("/RestAPI/WC/Dashboard", "operation=getGraph&params=" + params).body());
        assertEquals("[[\"Count\",\"2026-12-09\"],[\"Count\",65]]", graph.getJSONObject("data").getJSONArray("columns").toString(), graph.toString());
    }
}
