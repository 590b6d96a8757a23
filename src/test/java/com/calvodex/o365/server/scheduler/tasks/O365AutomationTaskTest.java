package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The automation schedule task (TaskEngine_Task O365AutomationTask) runs the automation bound to its schedule. */
class O365AutomationTaskTest {

    private static final long POLICY_AUTOMATION = 9830001L;
    private static final long DISABLED_AUTOMATION = 9830002L;
    private static final long ACCOUNT = 9830001L;

    private static final String TENANT = "{\"admins\":{\"admin@atmr.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"atmr.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"uma@atmr.onmicrosoft.com\"},{\"userPrincipalName\":\"vic@atmr.onmicrosoft.com\"}],\"mailboxes\":["
            + "{\"guid\":\"5a0c6e2d-0001-4f1a-9b2c-3d4e5f6a7b01\",\"upn\":\"uma@atmr.onmicrosoft.com\",\"type\":\"UserMailbox\"},"
            + "{\"guid\":\"5a0c6e2d-0002-4f1a-9b2c-3d4e5f6a7b02\",\"upn\":\"vic@atmr.onmicrosoft.com\",\"type\":\"UserMailbox\"}]}";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // a policy automation whose flow (policy) is switched off: the run logs a history row and stops there
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"automation_type\", \"created_by\", \"enabled\", \"o365_account_id\", \"schedule_id\")"
                + " values (?, 'u02-policy', 2, 1, true, ?, ?)", POLICY_AUTOMATION, ACCOUNT, POLICY_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvspolicy\" (\"automation_policy_id\", \"automation_id\") values (?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationpolicies\" (\"flow_id\", \"automation_policy_id\", \"o365_account_id\") values (?, ?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION, ACCOUNT);
        ProgramRunning.sql("insert into \"adsflowdetails\" (\"flow_id\", \"enabled\", \"flow_name\", \"flow_type\") values (?, false, 'u02-flow', 1)", POLICY_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvsdatasource\" (\"automation_id\", \"data_source_config_id\") values (?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION);
        // a switched-off automation: nothing runs
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"automation_type\", \"created_by\", \"enabled\", \"o365_account_id\", \"schedule_id\")"
                + " values (?, 'u02-off', 2, 1, false, ?, ?)", DISABLED_AUTOMATION, ACCOUNT, DISABLED_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvsdatasource\" (\"automation_id\", \"data_source_config_id\") values (?, ?)", DISABLED_AUTOMATION, DISABLED_AUTOMATION);
    }

    @AfterAll
    static void clean() throws Exception {
        for (long id : new long[] {POLICY_AUTOMATION, DISABLED_AUTOMATION}) {
            for (String table : new String[] {"o365automationhistory", "o365automationvsdatasource", "o365automationvspolicy", "o365automations"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"automation_id\" = ?", id);
            }
            ProgramRunning.sql("delete from \"o365automationpolicies\" where \"flow_id\" = ?", id);
            ProgramRunning.sql("delete from \"adsflowdetails\" where \"flow_id\" = ?", id);
        }
        for (String name : new String[] {"atmr shared", "atmr audit", "atmr reset"}) {
            Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365automations\" where \"automation_name\" = ?", name);
            if (schedule != null) {
                new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
            }
        }
        Object account = ProgramRunning.value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ?", "atmr.onmicrosoft.com");
        Object template = ProgramRunning.value("select \"template_id\" from \"adsuitemplates\" where \"template_name\" = ?", "atmr reset");
        if (template != null) {
            ProgramRunning.post("/RestAPI/WC/Mgmt/Task", "operation=doOperations&REQUEST_DETAILS=" + URLEncoder.encode("{\"OPERATION\":\"DELETE\",\"TEMPLATE_ID\":" + template
                    + ",\"TEMPLATE_NAME\":\"atmr reset\",\"O365_ACCOUNT_ID\":" + account + "}", StandardCharsets.UTF_8));
        }
        ProgramRunning.sql("delete from \"o365mgmttaskinputvsobjs\" where \"object_name\" like ?", "%@atmr.onmicrosoft.com");
        ProgramRunning.sql("delete from \"o365automationvstasks\" where \"automation_id\" in (select \"automation_id\" from \"o365automations\" where \"o365_account_id\" = ?)", account);
        ProgramRunning.removeTenant("atmr.onmicrosoft.com", "o365automationhistory", "o365automations", "o365mailboxes", "o365users", "o365taskexecutiondetails", "o365reportgenerationdetails", "o365mgmttemplates");
    }

    @Test
    void automationsOfTheMailboxAndExchangeUsersReportsChangeTheReportsObjectsAndTheirHistoryNamesEach() throws Exception {
        Path tenant = ProgramRunning.writeTenant(TENANT);
        long account = ProgramRunning.addTenant("atmr.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
        // adding the tenant generates its mailbox and Exchange users reports; a mailbox or user that comes after them is not among the automations' objects
        for (int i = 0; i < 60 && ((Number) ProgramRunning.value("select count(distinct \"report_id\") from \"o365reportgenerationdetails\" where \"o365_account_id\" = ? "
                + "and \"report_id\" in (?, ?) and \"status\" = ?", account, 1L, 45L, "SUCCESS")).longValue() < 2; i++) {
            Thread.sleep(500);
        }
        JSONObject file = new JSONObject(Files.readString(tenant));
        file.getJSONArray("users").put(new JSONObject().put("userPrincipalName", "wes@atmr.onmicrosoft.com"));
        Files.writeString(tenant, file.put("mailboxes", file.getJSONArray("mailboxes").put(new JSONObject().put("upn", "wes@atmr.onmicrosoft.com").put("type", "UserMailbox"))).toString());
        // convert to shared mailbox (task 3) and enable mailbox audit (task 2) on the Mailboxes report, reset password (task 1) on the Exchange users report
        String shared = run(account, "atmr shared", 3, 1, "");
        String audit = run(account, "atmr audit", 2, 1, "");
        String reset = run(account, "atmr reset", 1, 45, resetTemplate(account, "Uv!reset9"));
        JSONArray mailboxes = new JSONObject(Files.readString(tenant)).getJSONArray("mailboxes");
        StringBuilder changed = new StringBuilder();
        for (int i = 0; i < mailboxes.length(); i++) {
            changed.append(mailboxes.getJSONObject(i).get("type")).append(' ').append(mailboxes.getJSONObject(i).opt("auditenabled")).append(';');
        }
        assertEquals("SharedMailbox True;SharedMailbox True;UserMailbox null;", changed.toString());
        assertEquals("uma@atmr.onmicrosoft.com Success;vic@atmr.onmicrosoft.com Success;", shared);
        assertEquals(shared, audit);
        // the reset gives the report's users the new password of the template picked on the automation page
        assertEquals("uma@atmr.onmicrosoft.com Success;vic@atmr.onmicrosoft.com Success;admin@atmr.onmicrosoft.com Success;", reset);
        JSONArray users = new JSONObject(Files.readString(tenant)).getJSONArray("users");
        StringBuilder passwords = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            passwords.append(users.getJSONObject(i).get("userPrincipalName")).append(' ').append(users.getJSONObject(i).opt("password")).append(';');
        }
        assertEquals("uma@atmr.onmicrosoft.com Uv!reset9;vic@atmr.onmicrosoft.com Uv!reset9;admin@atmr.onmicrosoft.com Uv!reset9;wes@atmr.onmicrosoft.com null;", passwords.toString());
    }

    /**
     * Saves a template of the reset password task with the password on the management page (its layout sent back with the values entered) and
     * picks it on the automation page: its id and field values as createAutomation takes them.
     */
    private static String resetTemplate(long account, String password) throws Exception {
        JSONObject layout = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getUIComponents&TASK_ID=1&O365_ACCOUNT_ID=" + account).body()).getJSONObject("LAYOUT_DETAILS");
        JSONArray components = layout.getJSONArray("UI_ITEMS").getJSONObject(0).getJSONArray("CHILD_TABS").getJSONObject(0).getJSONArray("GROUPS").getJSONObject(0)
                .getJSONArray("COLUMN_LIST").getJSONObject(0).getJSONArray("COMPONENTS_LIST");
        for (int i = 0; i < components.length(); i++) {
            JSONObject field = components.getJSONObject(i).getJSONArray("LAYOUT_DETAILS").getJSONObject(0);
            field.put("FIELD_ID", field.get("UNIQUE_ID")).put("IS_ENABLED", true).put("IS_VISIBLE", true).put("VALUE", "NewPassword".equals(field.get("PARAM_NAME")) ? password : "true");
        }
        ProgramRunning.post("/RestAPI/WC/Mgmt/Task", "operation=saveTemplate&LAYOUT_DETAILS=" + URLEncoder.encode(layout.put("IS_NEW", true).put("TEMPLATE_NAME", "atmr reset")
                .put("O365_ACCOUNT_ID", account).toString(), StandardCharsets.UTF_8));
        JSONArray templates = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getAllTemplates&TASK_ID=1&O365_ACCOUNT_ID=" + account).body()).getJSONArray("TEMPLATES_ARRAY");
        Object id = null;
        for (int i = 0; i < templates.length(); i++) {
            id = "atmr reset".equals(templates.getJSONObject(i).get("CLIENT_VALUE")) ? templates.getJSONObject(i).get("SERVER_VALUE") : id;
        }
        return ",\"TEMPLATE_ID\":" + id + ",\"FIELD_VALUES\":" + ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getFieldValues&TEMPLATE_ID=" + id).body();
    }

    /**
     * Creates the automation of the task on the report as the automation page does (the report's search columns shown first), with the template's
     * values given, runs it by its schedule and gives its history's objects with their status.
     */
    private static String run(long account, String name, int task, int report, String template) throws Exception {
        JSONObject components = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getReportComponents&TASK_POLICY_ID=" + task + "&IS_POLICY=false&O365_ACCOUNT_ID="
                + account + "&REPORT_ID=" + report).body());
        assertTrue(components.getJSONArray("SEARCH_COL_DETAILS").length() > 0, components.toString());
        String automation = "{\"AUTOMATION_NAME\":\"" + name + "\",\"AUTOMATION_TYPE\":1,\"TASK_POLICY\":" + task + ",\"O365_ACCOUNT_ID\":" + account + ",\"DATA_SOURCE_TYPE\":2,"
                + "\"DATA_SOURCE_DETAILS\":{\"SERVER_VALUE\":" + report + "}" + template + ",\"SCHEDULE_DETAILS\":{\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{}}}";
        ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION=" + URLEncoder.encode(automation, StandardCharsets.UTF_8));
        new O365AutomationTask().executeTask(new TaskContext(((Number) ProgramRunning.value("select \"schedule_id\" from \"o365automations\" where \"automation_name\" = ?", name)).longValue(), null, null, null, null));
        String run = "select h.\"automation_execution_id\" from \"o365automationhistory\" h join \"o365automations\" a on a.\"automation_id\" = h.\"automation_id\" where a.\"automation_name\" = ? and h.\"status\" = ?";
        for (int i = 0; i < 60 && ProgramRunning.value(run, name, "COMPLETED") == null; i++) {
            Thread.sleep(500);
        }
        JSONArray objects = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAutomationHistoryDetails&DETAILS="
                + URLEncoder.encode("{\"AUTOMATION_EXECUTION_ID\":" + ProgramRunning.value(run, name, "COMPLETED") + "}", StandardCharsets.UTF_8)).body()).getJSONArray("DATA");
        StringBuilder named = new StringBuilder();
        for (int i = 0; i < objects.length(); i++) {
            named.append(objects.getJSONObject(i).getJSONArray("DATA").get(0)).append(' ').append(objects.getJSONObject(i).getJSONArray("DATA").get(1)).append(';');
        }
        return named.toString();
    }

    @Test
    void runOfAutomationWithDisabledPolicyLogsItAsPolicyDisabled() throws Exception {
        new O365AutomationTask().executeTask(new TaskContext(POLICY_AUTOMATION, null, null, null, null));
        assertEquals("POLICY_DISABLED", ProgramRunning.value("select \"status\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION));
        assertEquals("u02-flow", ProgramRunning.value("select \"task_performed\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION));
        assertEquals(ACCOUNT, ((Number) ProgramRunning.value("select \"o365_account_id\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION)).longValue());
        // each run's history row has an id of its own
        new O365AutomationTask().executeTask(new TaskContext(POLICY_AUTOMATION, null, null, null, null));
        assertEquals(2L, ((Number) ProgramRunning.value("select count(distinct \"automation_execution_id\") from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION)).longValue());
    }

    @Test
    void disabledAutomationDoesNotRun() throws Exception {
        new O365AutomationTask().executeTask(new TaskContext(DISABLED_AUTOMATION, null, null, null, null));
        assertNull(ProgramRunning.value("select \"status\" from \"o365automationhistory\" where \"automation_id\" = ?", DISABLED_AUTOMATION));
    }

}
