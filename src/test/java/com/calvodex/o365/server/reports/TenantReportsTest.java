package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reports and licence jobs on a tenant added on the settings page: users in two departments, two groups, two mailboxes. */
class TenantReportsTest {

    private static final String TENANT = "c1rep.onmicrosoft.com";
    private static long account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant("{\"organization\":{\"name\":\"C1 Reports\"},\"admins\":{\"admin@" + TENANT + "\":\"Adm1n!pass\"},"
                + "\"domains\":[{\"id\":\"" + TENANT + "\",\"isInitial\":true,\"isDefault\":true}],\"users\":["
                + "{\"userPrincipalName\":\"dora@" + TENANT + "\",\"displayName\":\"Dora Diaz\",\"department\":\"Sales\"},"
                + "{\"userPrincipalName\":\"emil@" + TENANT + "\",\"displayName\":\"Emil Engel\",\"department\":\"Sales\",\"manager\":\"dora@" + TENANT + "\"},"
                + "{\"userPrincipalName\":\"fay@" + TENANT + "\",\"displayName\":\"Fay Fox\",\"department\":\"Engineering\"}],"
                + "\"groups\":[{\"displayName\":\"C1 Sales\",\"members\":[\"dora@" + TENANT + "\"]},{\"displayName\":\"C1 Engineers\",\"members\":[\"fay@" + TENANT + "\"]}],"
                + "\"mailboxes\":[{\"guid\":\"c1000000-0000-4000-8000-000000000001\",\"displayName\":\"Dora Diaz\",\"primarySmtpAddress\":\"dora@" + TENANT
                + "\",\"upn\":\"dora@" + TENANT + "\",\"type\":\"UserMailbox\"}]}");
        account = ProgramRunning.addTenant(TENANT, "Adm1n!pass").getLong("O365_ACCOUNT_ID");
        String groupsRan = "select 1 from \"o365reportgenerationdetails\" g join \"o365reports\" r on r.\"report_id\" = g.\"report_id\""
                + " where r.\"report_name\" = 'ALL_GROUPS' and g.\"o365_account_id\" = ? and g.\"status\" = 'SUCCESS'";
        for (int i = 0; i < 300 && ProgramRunning.value(groupsRan, account) == null; i++) {
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void clean() throws Exception {
        for (long schedule : new long[] {970901L, 970902L}) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(schedule);
            for (String table : new String[] {"schedule_audit", "periodic", "schedule"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", schedule);
            }
        }
        ProgramRunning.sql("delete from \"o365vtenantsusers\" where \"virtual_tenant_id\" in (select \"virtual_tenant_id\" from \"o365virtualtenantdetails\" where \"o365_account_id\" = ?)", account);
        ProgramRunning.removeTenant(TENANT, "o365virtualtenantdetails", "o365managelicenseconfig", "o365reportgenerationdetails", "o365users", "o365mailboxes",
                "o365groups", "o365groupmembers", "o365reportprofiles", "o365schedulereports");
    }

    private static long reportId(String name) throws Exception {
        return ((Number) ProgramRunning.value("select \"report_id\" from \"o365reports\" where \"report_name\" = ?", name)).longValue();
    }

    @Test
    void theGroupReportShowsTheTenantsGroups() throws Exception {
        String data = ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=" + reportId("ALL_GROUPS") + "&O365_ACCOUNT_ID=" + account).body();
        assertTrue(data.contains("C1 Sales") && data.contains("C1 Engineers"), data);
    }

    /** Waits for the tenant add's run of the report (its follow-up requests per object take a while). */
    private static void ran(String report) throws Exception {
        String ran = "select 1 from \"o365reportgenerationdetails\" g join \"o365reports\" r on r.\"report_id\" = g.\"report_id\""
                + " where r.\"report_name\" = ? and g.\"o365_account_id\" = ? and g.\"status\" = 'SUCCESS'";
        for (int i = 0; i < 300 && ProgramRunning.value(ran, report, account) == null; i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void theGroupMembersReportShowsEachGroupsMembers() throws Exception {
        ran("GROUP_MEMBERS");
        org.json.JSONArray rows = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=" + reportId("GROUP_MEMBERS") + "&O365_ACCOUNT_ID="
                + account).body()).getJSONObject("TABLE_DATA").getJSONArray("ROWS");
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            org.json.JSONArray columns = rows.getJSONObject(i).getJSONArray("COLUMNS");
            shown.add(columns.getJSONObject(0).get("COLUMN_DATA") + "/" + columns.getJSONObject(1).get("COLUMN_DATA") + "/" + columns.getJSONObject(2).get("COLUMN_DATA"));
        }
        assertEquals(java.util.List.of("C1 Engineers/Fay Fox/fay@" + TENANT, "C1 Sales/Dora Diaz/dora@" + TENANT), shown);
    }

    @Test
    void theUsersWithManagerReportGivesEachUserItsManager() throws Exception {
        ran("USERS_WITH_MANAGER");
        String managers = "select string_agg(\"user_principal_name\" || '>' || coalesce(\"manager\", '-'), ',' order by \"user_principal_name\") from \"o365users\" where \"o365_account_id\" = ?";
        assertEquals("admin@" + TENANT + ">-,dora@" + TENANT + ">-,emil@" + TENANT + ">dora@" + TENANT + ",fay@" + TENANT + ">-", ProgramRunning.value(managers, account));
    }

    @Test
    void theUserLicenceListHasTheStoredUsers() throws Exception {
        String details = URLEncoder.encode("{\"O365_ACCOUNT_ID\":" + account + "}", StandardCharsets.UTF_8);
        JSONObject users = new JSONObject(ProgramRunning.post("/RestAPI/WC/ManageLicense", "operation=getAccountUsers&REQUEST_DETAILS=" + details).body());
        assertEquals(4, users.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"), users.toString());
    }

    @Test
    void theLicenceManagementTaskManagesTheUsers() throws Exception {
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\", \"filter_params\") values (?, ?, '{\"ML_CONTAINER\":[]}')", 970901L, account);
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(970901L, "test-970901", "LicenseManagementTask"));
        assertEquals(4L, ((Number) ProgramRunning.value("select count(*) from \"o365users\" where \"o365_account_id\" = ? and \"managed\"", account)).longValue());
    }

    @Test
    void aVirtualTenantGetsItsDepartmentsUsers() throws Exception {
        ProgramRunning.sql("update \"o365users\" set \"managed\" = true where \"o365_account_id\" = ?", account);
        Object column = ProgramRunning.value("select c.\"column_id\" from \"o365reportcolumndetails\" c join \"o365reports\" r on r.\"report_id\" = c.\"report_id\""
                + " where r.\"report_name\" = 'CUSTOM_ALL_USERS_VT' and c.\"result_column_name\" = 'DEPARTMENT'");
        String details = "{\"VIRTUAL_TENANT_NAME\":\"c1 sales\",\"O365_ACCOUNT_ID\":" + account + ",\"REPORT_NAME\":\"CUSTOM_ALL_USERS_VT\",\"FILTER_DETAILS\":[{\"COLUMN_ID\":"
                + column + ",\"COLUMN_NAME\":\"DEPARTMENT\",\"TABLE_NAME\":\"O365Users\",\"COLUMN_TYPE\":\"1\",\"QUERY_CONSTANT\":0,\"FILTER_VALUE\":\"Sales\"}]}";
        ProgramRunning.post("/RestAPI/WC/VirtualTenants", "operation=addUpdateVTenants&REQUEST_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8));
        assertEquals("dora@" + TENANT + ",emil@" + TENANT, ProgramRunning.value("select string_agg(u.\"user_principal_name\", ',' order by u.\"user_principal_name\")"
                + " from \"o365vtenantsusers\" u join \"o365virtualtenantdetails\" v on v.\"virtual_tenant_id\" = u.\"virtual_tenant_id\" where v.\"virtual_tenant_name\" = 'c1 sales'"));
    }

    @Test
    void aPdfExportIsWritten() throws Exception {
        String body = ProgramRunning.post("/RestAPI/WC/Reports", "operation=exportData&FILE_FORMAT=pdf&REPORT_ID=" + reportId("ALL_USERS") + "&O365_ACCOUNT_ID=" + account).body();
        assertTrue(body.startsWith("%PDF"), body);
    }

    @Test
    void aScheduledReportWritesItsFile() throws Exception {
        Path folder = Files.createTempDirectory("c1-schedule");
        String props = new JSONObject().put("MODULE", 0).put("SCHEDULE_NAME", "c1 scheduled users").put("FILE_FORMAT", "csv").put("FILE_STORAGE_PATH", folder.toString())
                .put("O365_ACCOUNT_ID", account).put("FREQUENCY", new JSONObject().put("SERVER_VALUE", "DAILY")).put("REPEAT_TYPE", "REPEAT").put("REPEAT_FREQUENCY", "DAILY")
                .put("REPEAT_VALUE", 1).put("START_DATE_TIME_HR", 3).put("REPORTS_DETAILS", new org.json.JSONArray().put(new JSONObject().put("REPORT_ID", reportId("ALL_USERS"))
                .put("FILE_NAME", "c1users"))).toString();
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=addScheduler&MODULE=0&SCHEDULE_PROPS=" + URLEncoder.encode(props, StandardCharsets.UTF_8));
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365schedulereports\" where \"schedule_name\" = 'c1 scheduled users'");
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=runNow&SCHEDULE_ID=" + schedule);
        boolean written = false;
        for (int i = 0; i < 150 && !written; i++) {
            Thread.sleep(200);
            try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
                written = files.anyMatch(f -> f.getFileName().toString().equals("c1users.csv"));
            }
        }
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        assertTrue(written);
    }

    @Test
    void theLicenceExpiryTaskChecksTheTenant() throws Exception {
        StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.append(record.getMessage()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger("O365Logger").addHandler(handler);
        try {
            assertEquals("SUCCESS", ProgramRunning.runThroughEngine(970902L, "test-970902", "LicenseExpiryTask"));
        } finally {
            Logger.getLogger("O365Logger").removeHandler(handler);
        }
        assertTrue(logged.toString().contains("License Alert Task - Starting"), logged.toString());
    }

    @Test
    void theTenantsDefaultProfileIsListed() throws Exception {
        String profiles = ProgramRunning.post("/RestAPI/WC/Profile", "operation=getProfiles&CRITERIA=" + URLEncoder.encode("{\"O365_ACCOUNT_ID\":" + account + "}", StandardCharsets.UTF_8)).body();
        assertTrue(new JSONObject(profiles).getJSONArray("PROFILES").length() > 0, profiles);
    }
}
