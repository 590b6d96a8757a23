/*
 * Adds a test tenant with three users and two mail traffic rows, then checks two dashboard graphs
 * that the server builds from reports run for that tenant. The tenant is written before it is
 * added, and the account id that the add returns keys every later request and query. Report runs
 * are asynchronous, so each test polls the database or the graph answer up to 60 times, 500 ms
 * apart. Cleanup removes the tenant and its rows from the three tables named.
 */
package com.calvodex.o365.client.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mail traffic report that the dashboard updater runs (Get-MailTrafficReport) stores the tenant's traffic, which the dashboard's graph sums by day;
 * the managed users graph counts the tenant's managed users by department, from the Exchange users report run on the tenant's add.
 */
class MailTrafficGraphTest {

    /**
     * Both traffic rows share one Date and domain, so their counts of 40 inbound and 25 outbound
     * should add up to 65 under a single day; two users are in Audit and one is in Tax.
     */
    private static final String TENANT = "{\"admins\":{\"admin@trfc.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"trfc.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"ada@trfc.onmicrosoft.com\",\"displayName\":\"Ada\",\"department\":\"Audit\"},"
            + "{\"userPrincipalName\":\"bo@trfc.onmicrosoft.com\",\"displayName\":\"Bo\",\"department\":\"Audit\"},"
            + "{\"userPrincipalName\":\"cy@trfc.onmicrosoft.com\",\"displayName\":\"Cy\",\"department\":\"Tax\"}],"
            + "\"objects\":{\"MailTrafficReport\":[{\"Date\":\"1796774400000\",\"Domain\":\"trfc.onmicrosoft.com\",\"Direction\":\"Inbound\",\"EventType\":\"GoodMail\",\"MessageCount\":40},"
            + "{\"Date\":\"1796774400000\",\"Domain\":\"trfc.onmicrosoft.com\",\"Direction\":\"Outbound\",\"EventType\":\"GoodMail\",\"MessageCount\":25}]}}";

    /**
     * Set once in start and read by both tests, where it keys the SQL queries and the graph's
     * accId.
     */
    private static long account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        account = ProgramRunning.addTenant("trfc.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.removeTenant("trfc.onmicrosoft.com", "o365mailtrafficsummary", "o365users", "o365reportgenerationdetails");
    }

    @Test
    void theGraphShowsTheDaysMessages() throws Exception {
        // Runs report 2781 in real time for this account; the call can return before the rows are
        // stored, so the loop below waits for them.
        ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=2781&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
        String count = "select sum(\"message_count\") from \"o365mailtrafficsummary\" where \"o365_account_id\" = ?";
        // sum() yields null until the first row lands, so this waits up to 30 s (60 × 500 ms); if
        // no row arrives, the graph assertion fails instead.
        for (int i = 0; i < 60 && ProgramRunning.value(count, account) == null; i++) {
            Thread.sleep(500);
        }
        // The graph is chosen by gId 2782 and the tenant by accId, both sent as URL-encoded JSON
        // in the params form field.
        String params = URLEncoder.encode(new JSONObject().put("accId", account).put("gId", 2782).toString(), StandardCharsets.UTF_8);
        JSONObject graph = new JSONObject(ProgramRunning.post("/RestAPI/WC/Dashboard", "operation=getGraph&params=" + params).body());
        // The columns hold a label row and a count row: one day, and the total 65 from 40 + 25;
        // the full answer is the failure message.
        assertEquals("[[\"Count\",\"2026-12-09\"],[\"Count\",65]]", graph.getJSONObject("data").getJSONArray("columns").toString(), graph.toString());
    }

    @Test
    void theManagedUsersGraphCountsTheManagedUsersByDepartment() throws Exception {
        // the Exchange users report that the add runs
        String done = "select count(*) from \"o365reportgenerationdetails\" where \"o365_account_id\" = ? and \"report_id\" = 45 and \"status\" = 'SUCCESS'";
        // count(*) stays 0 until report 45 has a SUCCESS row for this account, so this waits up to
        // 30 s for the add's run to finish.
        for (int i = 0; i < 60 && ((Number) ProgramRunning.value(done, account)).intValue() == 0; i++) {
            Thread.sleep(500);
        }
        // the licence manages ada and bo, not cy
        ProgramRunning.sql("update \"o365users\" set \"managed\" = \"user_principal_name\" <> 'cy@trfc.onmicrosoft.com' where \"o365_account_id\" = ?", account);
        String params = URLEncoder.encode(new JSONObject().put("accId", account).put("gId", 4).toString(), StandardCharsets.UTF_8);
        JSONObject graph = new JSONObject(ProgramRunning.post("/RestAPI/WC/Dashboard", "operation=getGraph&params=" + params).body());
        // the graph's own run of the report, which the add starts, ends first
        for (int i = 0; i < 60 && graph.optBoolean("IS_REPORT_RUNNING"); i++) {
            Thread.sleep(500);
            // Each retry posts the same request again, so the flag is read from a fresh answer
            // every time.
            graph = new JSONObject(ProgramRunning.post("/RestAPI/WC/Dashboard", "operation=getGraph&params=" + params).body());
        }
        JSONArray columns = graph.getJSONObject("data").getJSONArray("columns");
        // Two columns are expected: department labels and their counts, each led by a header
        // element at index 0.
        assertEquals(2, columns.length(), graph.toString());
        Map<Object, Object> counts = new HashMap<>();
        // Starts at 1 to skip the header and maps each department label to its count.
        for (int i = 1; i < columns.getJSONArray(0).length(); i++) {
            counts.put(columns.getJSONArray(0).get(i), columns.getJSONArray(1).get(i));
        }
        // the admin, who has no department, stands under "-"
        assertEquals(2, counts.get("Audit"), graph.toString());
        // Tax has no entry because cy, its only user, was marked unmanaged.
        assertEquals(null, counts.get("Tax"));
    }
}
