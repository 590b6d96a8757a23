package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
                + "\"groups\":[{\"displayName\":\"C1 Sales\",\"groupTypes\":[\"Unified\"],\"members\":[\"dora@" + TENANT + "\"]},{\"displayName\":\"C1 Engineers\",\"members\":[\"fay@" + TENANT + "\"]}],"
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

    /** Changes the users of the tenant file and runs the users report again, as the user does; waits for the run. */
    private static void runTheUsersReportAfter(java.util.function.Consumer<org.json.JSONArray> change) throws Exception {
        Path file = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        JSONObject tenant = new JSONObject(Files.readString(file));
        change.accept(tenant.getJSONArray("users"));
        Files.writeString(file, tenant.toString());
        String runs = "select count(*) from \"o365reportgenerationdetails\" where \"report_id\" = ? and \"o365_account_id\" = ? and \"status\" = 'SUCCESS'";
        long before = ((Number) ProgramRunning.value(runs, reportId("ALL_USERS"), account)).longValue();
        for (int i = 0; i < 60 && ((Number) ProgramRunning.value(runs, reportId("ALL_USERS"), account)).longValue() == before; i++) {
            if (i % 10 == 0) {
                ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&IS_REAL_TIME=true&INIT_CALL=true&REPORT_ID=" + reportId("ALL_USERS") + "&O365_ACCOUNT_ID=" + account);
            }
            Thread.sleep(500);
        }
    }

    @Test
    void theO365GroupsReportListsOnlyTheMicrosoft365Groups() throws Exception {
        ran("O365_GROUPS");
        String data = ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=" + reportId("O365_GROUPS") + "&O365_ACCOUNT_ID=" + account).body();
        assertTrue(data.contains("C1 Sales") && !data.contains("C1 Engineers"), data);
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
    void aVirtualTenantGetsItsDepartmentsUsersAndFollowsTheDepartmentAtTheNextRun() throws Exception {
        ProgramRunning.sql("update \"o365users\" set \"managed\" = true where \"o365_account_id\" = ?", account);
        Object column = ProgramRunning.value("select c.\"column_id\" from \"o365reportcolumndetails\" c join \"o365reports\" r on r.\"report_id\" = c.\"report_id\""
                + " where r.\"report_name\" = 'CUSTOM_ALL_USERS_VT' and c.\"result_column_name\" = 'DEPARTMENT'");
        String details = "{\"VIRTUAL_TENANT_NAME\":\"c1 sales\",\"O365_ACCOUNT_ID\":" + account + ",\"REPORT_NAME\":\"CUSTOM_ALL_USERS_VT\",\"FILTER_DETAILS\":[{\"COLUMN_ID\":"
                + column + ",\"COLUMN_NAME\":\"DEPARTMENT\",\"TABLE_NAME\":\"O365Users\",\"COLUMN_TYPE\":\"1\",\"QUERY_CONSTANT\":0,\"FILTER_VALUE\":\"Sales\"}]}";
        ProgramRunning.post("/RestAPI/WC/VirtualTenants", "operation=addUpdateVTenants&REQUEST_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8));
        String members = "select string_agg(u.\"user_principal_name\", ',' order by u.\"user_principal_name\")"
                + " from \"o365vtenantsusers\" u join \"o365virtualtenantdetails\" v on v.\"virtual_tenant_id\" = u.\"virtual_tenant_id\" where v.\"virtual_tenant_name\" = 'c1 sales'";
        assertEquals("dora@" + TENANT + ",emil@" + TENANT, ProgramRunning.value(members));
        runTheUsersReportAfter(users -> users.getJSONObject(2).put("department", "Sales")); // fay
        assertEquals("dora@" + TENANT + ",emil@" + TENANT + ",fay@" + TENANT, ProgramRunning.value(members));
    }

    @Test
    void aPdfExportIsWritten() throws Exception {
        String body = ProgramRunning.post("/RestAPI/WC/Reports", "operation=exportData&FILE_FORMAT=pdf&REPORT_ID=" + reportId("ALL_USERS") + "&O365_ACCOUNT_ID=" + account).body();
        assertTrue(body.startsWith("%PDF"), body);
    }

    @Test
    void aScheduledReportWritesItsFileWithTheNewestRunsRowsForItsReportJobToDownload() throws Exception {
        Path tenantFile = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        String before = Files.readString(tenantFile);
        runTheUsersReportAfter(users -> users.put(new JSONObject().put("userPrincipalName", "gil@" + TENANT).put("displayName", "Gil Grau")));
        Path folder = Files.createTempDirectory("c1-schedule");
        String props = new JSONObject().put("MODULE", 0).put("SCHEDULE_NAME", "c1 scheduled users").put("FILE_FORMAT", "csv").put("FILE_STORAGE_PATH", folder.toString())
                .put("O365_ACCOUNT_ID", account).put("FREQUENCY", new JSONObject().put("SERVER_VALUE", "DAILY")).put("REPEAT_TYPE", "REPEAT").put("REPEAT_FREQUENCY", "DAILY")
                .put("REPEAT_VALUE", 1).put("START_DATE_TIME_HR", 3).put("REPORTS_DETAILS", new org.json.JSONArray().put(new JSONObject().put("REPORT_ID", reportId("ALL_USERS"))
                .put("FILE_NAME", "c1users"))).toString();
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=addScheduler&MODULE=0&SCHEDULE_PROPS=" + URLEncoder.encode(props, StandardCharsets.UTF_8));
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365schedulereports\" where \"schedule_name\" = 'c1 scheduled users'");
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=runNow&SCHEDULE_ID=" + schedule);
        Path written = null;
        Object job = null;
        for (int i = 0; i < 150 && (written == null || job == null); i++) {
            Thread.sleep(200);
            try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
                written = files.filter(f -> f.getFileName().toString().equals("c1users.csv")).findFirst().orElse(null);
            }
            // the jobs of this tenant alone: a job of a tenant that another test removed lists no more
            for (com.calvodex.o365.server.jobs.Job each : com.calvodex.o365.server.jobs.JobManager.getAllJobs().values()) {
                job = Long.valueOf(account).equals(each.getAccountId()) && each.toJson(com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(), new java.text.SimpleDateFormat())
                        .optString("FILE_PATH").startsWith(folder.toString()) ? each.getJobId() : job;
            }
        }
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        String body = ProgramRunning.get("/RestAPI/WC/Jobs?operation=downloadFile&JOB_ID=" + job).body();
        // the other tests count the tenant's stored users
        Files.writeString(tenantFile, before);
        ProgramRunning.sql("delete from \"o365users\" where \"user_principal_name\" = ?", "gil@" + TENANT);
        assertTrue(written != null && Files.readString(written).contains("gil@" + TENANT), written == null ? "no file" : Files.readString(written));
        assertTrue(body.contains("dora@" + TENANT), body);
    }

    @Test
    void aScheduledReportWhoseParametersCannotBeReadFailsInsteadOfExportingWithoutItsFilter() throws Exception {
        Object column = ProgramRunning.value("select \"column_id\" from \"o365reportcolumndetails\" where \"report_id\" = ? and \"result_column_name\" = 'DEPARTMENT'", reportId("ALL_USERS"));
        // the Sales users only, with the report period left empty
        JSONObject report = new JSONObject().put("REPORT_ID", reportId("ALL_USERS")).put("FILE_NAME", "c1sales").put("REPORT_PERIOD", "").put("FILTER_ARRAY", new org.json.JSONArray()
                .put(new JSONObject().put("COLUMN_ID", column).put("COLUMN_NAME", "DEPARTMENT").put("TABLE_NAME", "O365Users").put("COLUMN_TYPE", "1").put("QUERY_CONSTANT", 0).put("FILTER_VALUE", "Sales")));
        String props = new JSONObject().put("MODULE", 0).put("SCHEDULE_NAME", "c1 sales users").put("FILE_FORMAT", "csv").put("FILE_STORAGE_PATH", Files.createTempDirectory("c1-sales").toString())
                .put("O365_ACCOUNT_ID", account).put("FREQUENCY", new JSONObject().put("SERVER_VALUE", "DAILY")).put("REPEAT_TYPE", "REPEAT").put("REPEAT_FREQUENCY", "DAILY")
                .put("REPEAT_VALUE", 1).put("START_DATE_TIME_HR", 3).put("REPORTS_DETAILS", new org.json.JSONArray().put(report)).toString();
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=addScheduler&MODULE=0&SCHEDULE_PROPS=" + URLEncoder.encode(props, StandardCharsets.UTF_8));
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365schedulereports\" where \"schedule_name\" = 'c1 sales users'");
        ProgramRunning.post("/RestAPI/WC/ScheduleReports", "operation=runNow&SCHEDULE_ID=" + schedule);
        String status = "select a.\"status\" from \"o365schedulereportaudit\" a join \"o365scheduleauditstatus\" s on s.\"audit_id\" = a.\"audit_id\""
                + " join \"o365schedulereports\" r on r.\"schedule_report_id\" = s.\"schedule_report_id\" where r.\"schedule_id\" = ?";
        for (int i = 0; i < 150 && ProgramRunning.value(status, schedule) == null; i++) {
            Thread.sleep(200);
        }
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        assertEquals("FAILURE", ProgramRunning.value(status, schedule));
    }

    @Test
    void theLicenceExpiryTaskMailsTheUsageAlertOnceItIsSwitchedOn() throws Exception {
        StringBuffer mails = new StringBuffer();
        try (java.net.ServerSocket smtp = ProgramRunning.smtpSink(mails)) {
            // the rows that saving the licence alert settings writes (ManageLicenseHandler.setLicenseNotificationDetails)
            ProgramRunning.sql("delete from \"adsmailsettings\"");
            ProgramRunning.sql("insert into \"adsmailsettings\" (\"server_name\", \"port\", \"from_mail_id\") values ('127.0.0.1', ?, 'o365@c1rep.example')", String.valueOf(smtp.getLocalPort()));
            ProgramRunning.sql("insert into \"o365productparams\" (\"param_name\", \"param_value\") values ('LICENSE_USAGE_ALERT_ENABLED', 'true'), ('LICENSE_USAGE_LIMIT', '10')");
            ProgramRunning.sql("insert into \"adsproductparams\" (\"param_name\", \"param_value\", \"product_id\") values ('NOTIFICATION_MAIL_IDS_LicenseExpiryNotification', 'licences@c1rep.example', 1)");
            assertEquals("SUCCESS", ProgramRunning.runThroughEngine(970902L, "test-970902", "LicenseExpiryTask"));
        } finally {
            ProgramRunning.sql("delete from \"adsmailsettings\"");
            ProgramRunning.sql("delete from \"o365productparams\" where \"param_name\" in ('LICENSE_USAGE_ALERT_ENABLED', 'LICENSE_USAGE_LIMIT') and \"o365_account_id\" is null");
            ProgramRunning.sql("delete from \"adsproductparams\" where \"param_name\" = 'NOTIFICATION_MAIL_IDS_LicenseExpiryNotification'");
        }
        assertTrue(mails.toString().contains("RCPT TO:<licences@c1rep.example>") && mails.toString().contains("warning limit of 10"), mails.toString());
    }

    @Test
    void theTenantsDefaultProfileIsListed() throws Exception {
        String profiles = ProgramRunning.post("/RestAPI/WC/Profile", "operation=getProfiles&CRITERIA=" + URLEncoder.encode("{\"O365_ACCOUNT_ID\":" + account + "}", StandardCharsets.UTF_8)).body();
        assertTrue(new JSONObject(profiles).getJSONArray("PROFILES").length() > 0, profiles);
    }
}
