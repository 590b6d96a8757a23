package com.calvodex.o365.client.automation;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutomationTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String sql = "insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\", \"password\") values (?, ?, ?, ?, ?)";
        ProgramRunning.sql(sql, 9202101L, "managed02.onmicrosoft.com", "managed02", true, "tenantsecret");
        ProgramRunning.sql(sql, 9202102L, "unmanaged02.onmicrosoft.com", "unmanaged02", false, "tenantsecret");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" in (?, ?)", 9202101L, 9202102L);
    }

    @Test
    void theAdminGetsEveryManagedTenantWithoutItsPassword() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAccounts&MODULE=AUTOMATION").body());
        JSONArray accounts = answer.getJSONArray("AUTOMATION_ACCOUNTS");
        JSONObject managed = null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            assertNotEquals(9202102L, account.optLong("O365_ACCOUNT_ID"), "a tenant without licence is not offered");
            if (account.optLong("O365_ACCOUNT_ID") == 9202101L) {
                managed = account;
            }
        }
        assertNotNull(managed, answer.toString());
        assertEquals("managed02.onmicrosoft.com", managed.getString("CLIENT_VALUE"));
        assertFalse(managed.has("PASSWORD"));
    }

    @Test
    void theReportsOfATaskAreCountedInItsNavigation() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getReportsForTask&REQUEST_DETAILS="
                + java.net.URLEncoder.encode("{\"TASK_ID\":1}", "UTF-8")).body());
        assertEquals(answer.getJSONArray("VALUES").length(), answer.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"), answer.toString());
    }

    @Test
    void automationsOfOneTaskOrPolicyAreCreatedEditedListedAndDeleted() throws Exception {
        java.nio.file.Path csv = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("u13", ".csv"), "a,b\n");
        String automation = "{\"AUTOMATION_NAME\":\"%s\",\"AUTOMATION_TYPE\":%d,\"TASK_POLICY\":%d,\"O365_ACCOUNT_ID\":9202101,%s"
                + "\"HAS_CREATE_TASK\":true,\"DATA_SOURCE_TYPE\":1,\"FILE_URL\":\"" + csv + "\",\"SCHEDULE_DETAILS\":{\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{}}}";
        try {
            // two automations of task 1 and two of policy 9202170, each linked by its own AUTOMATION_ID
            for (String name : new String[] {"u13 automation", "u13 automation 2", "u13 policy", "u13 policy 2"}) {
                boolean task = name.contains("automation");
                JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION="
                        + java.net.URLEncoder.encode(String.format(automation, name, task ? 1 : 2, task ? 1 : 9202170, ""), "UTF-8")).body());
                assertEquals("o365.automation.task_created", status.optString("sSTATUS"), name + " " + status);
            }
            assertNotNull(ProgramRunning.value("select \"created_on\" from \"o365automations\" where \"automation_name\" = ?", "u13 automation"));
            // an edit of the second automation of the task leaves the first's link as it was
            Object ids = ProgramRunning.value("select '\"AUTOMATION_ID\":' || \"automation_id\" || ',\"SCHEDULE_ID\":' || \"schedule_id\" || ',' from \"o365automations\" where \"automation_name\" = ?", "u13 automation 2");
            assertEquals("o365.automation.task_updated", new JSONObject(ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION="
                    + java.net.URLEncoder.encode(String.format(automation, "u13 automation 2b", 1, 1, ids), "UTF-8")).body()).getString("sSTATUS"));
            assertEquals("u13 automation 1, u13 automation 2b 1, u13 policy 9202170, u13 policy 2 9202170", ProgramRunning.value("select string_agg(a.\"automation_name\" || ' ' || "
                    + "coalesce(t.\"task_id\", p.\"automation_policy_id\"), ', ' order by a.\"automation_id\") from \"o365automations\" a left join \"o365automationvstasks\" t on t.\"automation_id\" = a.\"automation_id\" "
                    + "left join \"o365automationvspolicy\" p on p.\"automation_id\" = a.\"automation_id\" where a.\"automation_name\" like ?", "u13 %"));
            JSONObject tasks = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getTasksAndPolicies&REQUEST_DETAILS="
                    + java.net.URLEncoder.encode("{\"O365_ACCOUNT_ID\":9202101}", "UTF-8")).body());
            assertTrue(tasks.has("NAVIGATION"), tasks.toString());
            // a deleted automation goes with its links and its schedule's runs; the policy is refused until neither uses it
            Object schedules = ProgramRunning.value("select string_agg(\"schedule_id\" || '', ',') from \"o365automations\" where \"automation_name\" like ?", "u13 policy%");
            String policy = "operation=deletePolicy&AUTOMATION_POLICY_ID=9202170&FLOW_ID=9202170";
            for (String name : new String[] {"u13 policy", "u13 policy 2"}) {
                assertTrue(ProgramRunning.post("/RestAPI/WC/Automation", policy).body().contains("eSTATUS"), name);
                Object id = ProgramRunning.value("select \"automation_id\" from \"o365automations\" where \"automation_name\" = ?", name);
                assertEquals("o365.automation.task.deleted", new JSONObject(ProgramRunning.post("/RestAPI/WC/Automation", "operation=deleteAutomation&AUTOMATION_ID=" + id).body()).getString("sSTATUS"));
                assertEquals(0L, ProgramRunning.value("select count(*) from (select \"automation_id\" from \"o365automations\" union all select \"automation_id\" from \"o365automationvspolicy\" "
                        + "union all select \"automation_id\" from \"o365automationvsdatasource\") r where \"automation_id\" = ?", id));
            }
            assertEquals("Deleted", new JSONObject(ProgramRunning.post("/RestAPI/WC/Automation", policy).body()).getString("sSTATUS"));
            String list = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getReportData").body()).getJSONArray("DATA").toString();
            assertTrue(!list.contains("u13 policy") && list.contains("u13 automation 2b"), list);
            assertEquals(0L, ProgramRunning.value("select count(*) from \"task_input\" where \"schedule_id\" = any(string_to_array(?, ',')::bigint[])", schedules));
        } finally {
            ProgramRunning.sql("delete from \"schedule\" where \"schedule_id\" in (select \"schedule_id\" from \"o365automations\" where \"automation_name\" like ?)", "u13 %");
        }
    }

    @Test
    void theAutomationListShowsEachAutomationWithItsTask() throws Exception {
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"enabled\", \"automation_type\", \"created_by\") values (?, 'a02 nightly', true, 1, 1)", 9202150L);
        ProgramRunning.sql("insert into \"o365automationvstasks\" (\"task_id\", \"automation_id\") values (2, ?)", 9202150L);
        try {
            JSONArray rows = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getReportData").body()).getJSONArray("DATA");
            String row = null;
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getLong("PK") == 9202150L) {
                    row = rows.getJSONObject(i).getJSONArray("DATA").toString();
                }
            }
            assertNotNull(row, rows.toString());
            assertTrue(row.contains("\"a02 nightly\",\"Enable mailbox audit\""), row);
        } finally {
            ProgramRunning.sql("delete from \"o365automationvstasks\" where \"automation_id\" = ?", 9202150L);
            ProgramRunning.sql("delete from \"o365automations\" where \"automation_id\" = ?", 9202150L);
        }
    }

    @Test
    void theHistoryPagesShowARunsColumnsAndValues() throws Exception {
        ProgramRunning.sql("insert into \"o365automationhistory\" (\"automation_execution_id\", \"automation_id\", \"task_input_id\", \"task_performed\", \"status\", \"total_count\","
                + " \"success_count\", \"failure_count\", \"start_time\") values (?, ?, ?, 'a02 run', 'COMPLETED', 1, 1, 0, now())", 9202160L, 9202160L, 9202160L);
        ProgramRunning.sql("insert into \"o365mgmttaskinputvsobjs\" (\"object_generation_id\", \"task_input_id\", \"object_name\", \"status\", \"status_code\", \"is_processed\")"
                + " values (?, ?, 'kim@a02.test', 'done', 2, true)", 9202160L, 9202160L);
        try {
            JSONObject history = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAutomationHistory&DETAILS="
                    + java.net.URLEncoder.encode("{\"AUTOMATION_ID\":9202160}", "UTF-8")).body());
            assertEquals("Task,Started,Ended,Status,Total,Succeeded,Failed,Completed,Waiting", names(history), history.toString());
            JSONObject run = history.getJSONArray("DATA").getJSONObject(0);
            assertEquals(9202160L, run.getLong("PK"));
            assertTrue(run.getJSONArray("DATA").toString().matches("\\[\"a02 run\",\"[^\"]+\",\"-\",\"Automation completed\",1,1,0,\"-\",\"-\"]"), run.toString());
            JSONObject objects = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAutomationHistoryDetails&DETAILS="
                    + java.net.URLEncoder.encode("{\"AUTOMATION_EXECUTION_ID\":9202160}", "UTF-8")).body());
            assertEquals("Object,Status,Result,Processed", names(objects), objects.toString());
            assertEquals("[\"kim@a02.test\",\"Success\",\"done\",\"True\"]", objects.getJSONArray("DATA").getJSONObject(0).getJSONArray("DATA").toString());
        } finally {
            ProgramRunning.sql("delete from \"o365mgmttaskinputvsobjs\" where \"object_generation_id\" = ?", 9202160L);
            ProgramRunning.sql("delete from \"o365automationhistory\" where \"automation_execution_id\" = ?", 9202160L);
        }
    }

    @Test
    void aPolicyAutomationOnAFileIsCheckedAgainstThePolicysTasks() throws Exception {
        String policy = "{\"FLOW_NAME\":\"a09 flow\",\"O365_ACCOUNT_ID\":\"9202101\",\"FLOW\":{\"FLOW_OBJECTS\":[{\"BLOCK_ID\":\"b1\",\"FLOW_OBJECT_TYPE\":1,"
                + "\"FLOW_OBJECT_NAME\":\"Audit\",\"TASK_ID\":2,\"POSITION_X\":10,\"POSITION_Y\":10}],\"CONNECTIONS\":[]}}";
        java.nio.file.Path csv = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("a09", ".csv"), "Identity\nkim@a09.test\n");
        try {
            ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomationPolicy&POLICY=" + java.net.URLEncoder.encode(policy, "UTF-8"));
            // the policy's id is not its flow's id
            ProgramRunning.sql("update \"o365automationpolicies\" set \"automation_policy_id\" = 9202181 where \"flow_id\" = (select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'a09 flow')");
            String automation = "{\"AUTOMATION_NAME\":\"a09 policy on file\",\"AUTOMATION_TYPE\":2,\"TASK_POLICY\":9202181,\"O365_ACCOUNT_ID\":9202101,\"DATA_SOURCE_TYPE\":1,"
                    + "\"FILE_URL\":\"" + csv + "\",\"SCHEDULE_DETAILS\":{\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{}}}";
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION=" + java.net.URLEncoder.encode(automation, "UTF-8")).body());
            assertEquals("o365.automation.task_created", status.optString("sSTATUS"), status.toString());
        } finally {
            ProgramRunning.sql("delete from \"schedule\" where \"schedule_id\" in (select \"schedule_id\" from \"o365automations\" where \"automation_name\" = 'a09 policy on file')");
            Object flowId = ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'a09 flow'");
            ProgramRunning.sql("delete from \"o365flowobjecttaskmap\" where \"unique_flow_object_id\" in (select \"unique_flow_object_id\" from \"adsflowobjects\" where \"flow_id\" = ?)", flowId);
            for (String table : new String[] {"adsflowobjects", "o365automationpolicies", "adsflowdetails"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"flow_id\" = ?", flowId);
            }
        }
    }

    @Test
    void anAutomationsFormCarriesItsAdminNotifications() throws Exception {
        java.nio.file.Path csv = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("a09", ".csv"), "Identity\n");
        String automation = "{\"AUTOMATION_NAME\":\"a09 notified\",\"AUTOMATION_TYPE\":1,\"TASK_POLICY\":2,\"O365_ACCOUNT_ID\":9202101,\"HAS_CREATE_TASK\":true,\"DATA_SOURCE_TYPE\":1,"
                + "\"FILE_URL\":\"" + csv + "\",\"ADMIN_NOTIFICATION\":true,\"ADMIN_MAIL_TEMPLATES\":[{\"TEMPLATE_ID\":9202191}],"
                + "\"SCHEDULE_DETAILS\":{\"REPEAT_TYPE\":\"REPEAT\",\"REPEAT_VALUE\":1,\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{\"SERVER_VALUE\":\"DAILY\"}}}";
        try {
            ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION=" + java.net.URLEncoder.encode(automation, "UTF-8"));
            Object id = ProgramRunning.value("select \"automation_id\" from \"o365automations\" where \"automation_name\" = 'a09 notified'");
            // the form as the edit screen loads it: an edit saves these back
            JSONObject form = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAutomationDetail&AUTOMATION_ID=" + id).body());
            assertTrue(form.optBoolean("ADMIN_NOTIFICATION"), form.toString());
            assertEquals(9202191L, form.getJSONArray("ADMIN_MAIL_TEMPLATES").getJSONObject(0).getLong("TEMPLATE_ID"));
        } finally {
            ProgramRunning.sql("delete from \"schedule\" where \"schedule_id\" in (select \"schedule_id\" from \"o365automations\" where \"automation_name\" = 'a09 notified')");
        }
    }

    private static String names(JSONObject table) {
        return table.getJSONArray("COLUMNS").toList().stream().map(c -> String.valueOf(((java.util.Map<?, ?>) c).get("CLIENT_VALUE"))).collect(java.util.stream.Collectors.joining(","));
    }

    @Test
    void aPolicysFlowIsBuiltAndReadBack() throws Exception {
        String policy = "{\"FLOW_NAME\":\"a02 flow\",\"O365_ACCOUNT_ID\":\"9202101\",\"FLOW\":{\"FLOW_OBJECTS\":[{\"BLOCK_ID\":\"b1\",\"FLOW_OBJECT_TYPE\":1,"
                + "\"FLOW_OBJECT_NAME\":\"Reset password\",\"TASK_ID\":1,\"POSITION_X\":10,\"POSITION_Y\":10}],\"CONNECTIONS\":[]}}";
        try {
            ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomationPolicy&POLICY=" + java.net.URLEncoder.encode(policy, "UTF-8"));
            Object id = ProgramRunning.value("select p.\"automation_policy_id\" from \"o365automationpolicies\" p join \"adsflowdetails\" f on f.\"flow_id\" = p.\"flow_id\" where f.\"flow_name\" = 'a02 flow'");
            JSONObject flow = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAutomationPolicy&AUTOMATION_POLICY_ID=" + id).body()).getJSONObject("FLOW");
            JSONObject action = flow.getJSONArray("FLOW_OBJECTS").getJSONObject(0);
            assertEquals("ACTION", action.getString("FLOW_OBJECT_TYPE_NAME"), flow.toString());
            assertEquals(1L, action.getLong("TASK_ID"));
        } finally {
            Object flowId = ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'a02 flow'");
            ProgramRunning.sql("delete from \"o365flowobjecttaskmap\" where \"unique_flow_object_id\" in (select \"unique_flow_object_id\" from \"adsflowobjects\" where \"flow_id\" = ?)", flowId);
            for (String table : new String[] {"adsflowobjects", "o365automationpolicies", "adsflowdetails"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"flow_id\" = ?", flowId);
            }
        }
    }
}
