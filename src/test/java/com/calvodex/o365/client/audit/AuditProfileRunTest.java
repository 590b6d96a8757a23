package com.calvodex.o365.client.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit of a tenant added on the settings page: its User logons profile run stores the tenant's logon records, which the profile's view answers. */
class AuditProfileRunTest {

    private static final String TENANT = "{\"admins\":{\"admin@audt.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"audt.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"auditRecords\":[{\"Id\":\"logon-1\",\"RecordType\":\"AzureActiveDirectoryStsLogon\",\"CreationTime\":\"" + Instant.now().minusSeconds(7200) + "\","
            + "\"Operation\":\"UserLoggedIn\",\"UserId\":\"bob@audt.onmicrosoft.com\"},{\"Id\":\"send-1\",\"RecordType\":\"ExchangeItem\",\"CreationTime\":\""
            + Instant.now().minusSeconds(3600) + "\",\"Operation\":\"Send\",\"UserId\":\"bob@audt.onmicrosoft.com\"}]}";

    private static Object account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        ProgramRunning.addTenant("audt.onmicrosoft.com", "Adm1n!pass");
        account = ProgramRunning.value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ?", "audt.onmicrosoft.com");
    }

    @AfterAll
    static void clean() throws Exception {
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", account)).longValue());
        ProgramRunning.removeTenant("audt.onmicrosoft.com", "o365azureadauditlogs", "o365profilegenerationdetails", "o365reportprofiles", "o365auditconfiguration");
    }

    @Test
    void runNowStoresTheTenantsLogonRecordsAndTheProfileViewAnswersThem() throws Exception {
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", account);
        ProgramRunning.post("/RestAPI/WC/Audit", "operation=runNow&SCHEDULE_ID=" + schedule);
        String done = "select \"audit_status\" from \"o365profilegenerationdetails\" where \"o365_account_id\" = ? and \"profile_id\" = 5";
        for (int i = 0; i < 300 && (ProgramRunning.value(done, account) == null || "Started".equals(ProgramRunning.value(done, account))); i++) {
            Thread.sleep(200);
        }
        assertEquals("SUCCESS", ProgramRunning.value(done, account));

        Object profile = ProgramRunning.value("select \"report_profile_id\" from \"o365reportprofiles\" where \"o365_account_id\" = ? and \"profile_id\" = 5", account);
        String details = new JSONObject().put("REPORT_PROFILE_ID", profile).put("O365_ACCOUNT_ID", account).toString();
        JSONObject view = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit", "operation=getAuditData&PROFILE_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).body());
        JSONArray rows = view.getJSONArray("DATA_ARRAY");
        assertEquals(1, rows.length(), view.toString());
        assertEquals("[\"bob@audt.onmicrosoft.com\",\"UserLoggedIn\",\"AzureActiveDirectoryStsLogon\"]", new JSONArray(rows.getJSONArray(0).toList().subList(1, 4)).toString());

        // the view filtered by its operation column, as the view names a column: by its id
        Object operation = ProgramRunning.value("select c.\"column_id\" from \"o365profilecolumndetails\" c join \"o365profilevscolumns\" p on p.\"column_id\" = c.\"column_id\""
                + " where p.\"profile_id\" = 5 and c.\"column_name\" = 'OPERATION'");
        JSONArray filter = new JSONArray().put(new JSONObject().put("COLUMN_ID", operation).put("QUERY_CONSTANT", 0).put("FILTER_VALUE", "UserLoginFailed"));
        details = new JSONObject(details).put("FILTER_ARRAY", filter).toString();
        view = new JSONObject(ProgramRunning.post("/RestAPI/WC/Audit", "operation=getAuditData&PROFILE_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).body());
        assertEquals(0, view.getJSONArray("DATA_ARRAY").length(), view.toString());
    }

    @Test
    void aFilterThatCannotBeBuiltAnswersNoRowsInsteadOfTheRowsOfTheFiltersBeforeIt() throws Exception {
        Object profile = ProgramRunning.value("select \"report_profile_id\" from \"o365reportprofiles\" where \"o365_account_id\" = ? and \"profile_id\" = 5", account);
        // the second filter does not say whether it joins the first with AND or OR
        JSONArray filters = new JSONArray().put(new JSONObject().put("TABLE_NAME", "O365AzureADAuditLogs").put("COLUMN_NAME", "OPERATION").put("QUERY_CONSTANT", 0)
                .put("FILTER_VALUE", "UserLoggedIn")).put(new JSONObject().put("TABLE_NAME", "O365AzureADAuditLogs").put("COLUMN_NAME", "USER_ID").put("QUERY_CONSTANT", 0)
                .put("FILTER_VALUE", "alice@audt.onmicrosoft.com"));
        String details = new JSONObject().put("REPORT_PROFILE_ID", profile).put("O365_ACCOUNT_ID", account).put("FILTER_ARRAY", filters).toString();
        String view = ProgramRunning.post("/RestAPI/WC/Audit", "operation=getAuditData&PROFILE_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).body();
        assertFalse(view.contains("DATA_ARRAY"), view);
    }
}
