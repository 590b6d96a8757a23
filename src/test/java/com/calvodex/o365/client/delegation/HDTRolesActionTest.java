package com.calvodex.o365.client.delegation;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HDTRolesActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adsroles\" (\"role_id\", \"role_name\", \"role_description\", \"creation_time\") values (?, ?, ?, ?)",
                9202401L, "Slice02 Reviewer", "reviews slice two", 1L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", "Slice02 Reviewer");
        ProgramRunning.post("/RestAPI/WC/Technician", "operation=deleteTechnician&USER_ID=" + ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = ?", "hdtr"));
        ProgramRunning.sql("delete from \"adsrolevsactions\" where \"role_id\" in (select \"role_id\" from \"adsroles\" where \"role_name\" = ?)", "Hdtr One Each");
        ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", "Hdtr One Each");
        ProgramRunning.removeTenant("hdtr.onmicrosoft.com", "o365taskexecutiondetails");
    }

    private static JSONArray rolesNamed(String name) throws Exception {
        String details = "{\"ROLE_DETAILS\":{\"ROLE_NAME\":\"" + name + "\"}}";
        String body = ProgramRunning.get("/RestAPI/WC/HDTRoles?operation=getSettings&REQUEST_DETAILS="
                + URLEncoder.encode(details, StandardCharsets.UTF_8)).body();
        return new JSONObject(body).getJSONArray("ROLES");
    }

    @Test
    void theRoleSettingsListTheActions() throws Exception {
        String body = ProgramRunning.get("/RestAPI/WC/HDTRoles?operation=getRoleSettings").body();
        assertEquals("HOME", new JSONObject(body).getJSONArray("DATA_MODEL").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getString("ACTION_NAME"), body);
    }

    @Test
    void listsTheRolesMatchingTheName() throws Exception {
        JSONArray roles = rolesNamed("Slice02");
        assertEquals(1, roles.length(), roles.toString());
        assertEquals(9202401L, roles.getJSONObject(0).getLong("ROLE_ID"));
        assertEquals("reviews slice two", roles.getJSONObject(0).getString("ROLE_DESC"));
    }

    @Test
    void aRoleWithATakenNameIsNotCreated() throws Exception {
        String role = "{\"ROLE_NAME\":\"Slice02 Reviewer\",\"ROLE_DESCRIPTION\":\"again\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS="
                + URLEncoder.encode(role, StandardCharsets.UTF_8)).body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertEquals(1, rolesNamed("Slice02").length());
    }

    @Test
    void aNewRoleIsCreated() throws Exception {
        String role = "{\"ROLE_NAME\":\"Slice02 Creator\",\"ROLE_DESCRIPTION\":\"new\",\"ACTIONS\":[]}";
        try {
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS="
                    + URLEncoder.encode(role, StandardCharsets.UTF_8)).body());
            assertTrue(status.has("sSTATUS"), status.toString());
            assertEquals(1, rolesNamed("Slice02 Creator").length());
        } finally {
            ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", "Slice02 Creator");
        }
    }

    /** The role settings' actions under the tab action named (O365 > tab > action). */
    private static JSONArray actionsUnder(String tab) throws Exception {
        JSONArray tabs = new JSONObject(ProgramRunning.get("/RestAPI/WC/HDTRoles?operation=getRoleSettings").body())
                .getJSONArray("DATA_MODEL").getJSONObject(0).getJSONArray("SUB_MENU");
        for (int i = 0; i < tabs.length(); i++) {
            if (tab.equals(tabs.getJSONObject(i).getString("ACTION_NAME"))) {
                return tabs.getJSONObject(i).getJSONArray("SUB_MENU");
            }
        }
        throw new AssertionError(tabs.toString());
    }

    @Test
    void aTechnicianOfARoleOfOneTaskAndOneReportRunsThatTaskAndReadsThatReportAlone() throws Exception {
        Path tenant = ProgramRunning.writeTenant("{\"admins\":{\"admin@hdtr.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"hdtr.onmicrosoft.com\",\"isInitial\":true}],"
                + "\"users\":[{\"userPrincipalName\":\"ida@hdtr.onmicrosoft.com\",\"displayName\":\"Ida\",\"password\":\"1da!old\"}]}");
        long account = ProgramRunning.addTenant("hdtr.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
        JSONArray taskActions = actionsUnder("MANAGEMENT");
        JSONObject task = taskActions.getJSONObject(0);
        JSONArray reports = actionsUnder("REPORTS");
        Object taskId = ProgramRunning.value("select \"task_id\" from \"o365actionsvstasks\" where \"action_id\" = ?", task.getLong("ACTION_ID"));
        Object otherTask = ProgramRunning.value("select \"task_id\" from \"o365actionsvstasks\" where \"action_id\" = ?", taskActions.getJSONObject(1).getLong("ACTION_ID"));
        Object reportId = ProgramRunning.value("select \"report_id\" from \"o365actionvsreports\" where \"action_id\" = ?", reports.getJSONObject(0).getLong("ACTION_ID"));
        Object otherReport = ProgramRunning.value("select \"report_id\" from \"o365actionvsreports\" where \"action_id\" = ?", reports.getJSONObject(1).getLong("ACTION_ID"));
        String role = new JSONObject().put("ROLE_NAME", "Hdtr One Each").put("ROLE_DESCRIPTION", "one task, one report").put("ACTIONS", new JSONArray()
                .put(task.getLong("PARENT_ACTION_ID")).put(task.getLong("ACTION_ID")).put(reports.getJSONObject(0).getLong("PARENT_ACTION_ID"))
                .put(reports.getJSONObject(0).getLong("ACTION_ID"))).toString();
        ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS=" + URLEncoder.encode(role, StandardCharsets.UTF_8));
        Object roleId = ProgramRunning.value("select \"role_id\" from \"adsroles\" where \"role_name\" = ?", "Hdtr One Each");
        // the technician of that role on the tenant, its rows put in behind the licence's technician count (none is bought here)
        assertTrue(com.calvodex.o365.server.authentication.account.UserHandler.addUser("hdtr", "Hdtr-pw-1",
                (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", 1L), null, null));
        Object userId = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = ?", "hdtr");
        ProgramRunning.sql("insert into \"o365delegatedvtenants\" (\"user_id\", \"role_id\", \"delegated_tenant\", \"virtual_tenant_id\") values (?, ?, ?, ?)",
                userId, roleId, "hdtr.onmicrosoft.com", com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler.getDefaultVTenantId());
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(302, ProgramRunning.send(browser, "/j_security_check", "j_username=hdtr&j_password=Hdtr-pw-1").statusCode());

        JSONArray tasks = new JSONObject(ProgramRunning.send(browser, "/RestAPI/WC/Mgmt/Task?operation=getTasksAndCategories&O365_ACCOUNT_ID=" + account, null).body())
                .getJSONArray("ALL_TASKS");
        assertEquals(1, tasks.length(), tasks.toString());
        assertEquals(taskId, tasks.getJSONObject(0).getLong("SERVER_VALUE"));
        // the first task, reset password: its input filled past the licence check as a licensed CSV upload fills it
        InputHandlerImpl input = new InputHandlerImpl(new JSONObject().put("TASK_ID", taskId).put("O365_ACCOUNT_ID", account).put("USER_ID", userId));
        input.addObjectToDataTable(new HashMap<>(Map.of("UserPrincipalName", "ida@hdtr.onmicrosoft.com", "NewPassword", "1da!new")), true);
        input.releaseResources();
        String start = "/RestAPI/WC/Mgmt/Task";
        String started = ProgramRunning.send(browser, start, "operation=startTask&TASK_ID=" + taskId + "&O365_ACCOUNT_ID=" + account + "&TASK_INPUT_ID=" + input.getTaskInputId() + "&SELECT_ALL=SELECT").body();
        assertEquals("SUCEESS", new JSONObject(started).getString("RESULT"), started);
        for (int i = 0; i < 60 && !Files.readString(tenant).contains("1da!new"); i++) {
            Thread.sleep(500);
        }
        assertTrue(Files.readString(tenant).contains("1da!new"));
        assertFalse(Files.readString(Path.of(System.getProperty("server.home"), "logs", "serverout0.txt")).contains("InputStatusHandler.<init>"));
        String other = ProgramRunning.send(browser, start, "operation=startTask&TASK_ID=" + otherTask + "&O365_ACCOUNT_ID=" + account + "&TASK_INPUT_ID=1").body();
        assertEquals("O0000002", new JSONObject(other).getString("ERROR_CODE"), other);
        // nor by another spelling of the path, nor as a .do action
        for (String path : new String[] {"/RestAPI/WC//Mgmt/Task", "/RestAPI/WC/Mgmt/./Task", "/Mgmt/Task.do"}) {
            String again = ProgramRunning.send(browser, path, "operation=startTask&TASK_ID=" + otherTask + "&O365_ACCOUNT_ID=" + account + "&TASK_INPUT_ID=1").body();
            assertFalse(again.contains("SUCEESS"), path + " " + again);
        }

        String report = "/RestAPI/WC/Reports?operation=getReportData&O365_ACCOUNT_ID=" + account + "&REPORT_ID=";
        String read = ProgramRunning.send(browser, report + reportId, null).body();
        assertTrue(new JSONObject(read).has("TABLE_DATA"), read);
        String refused = ProgramRunning.send(browser, report + otherReport, null).body();
        assertEquals("O0000002", new JSONObject(refused).getString("ERROR_CODE"), refused);
    }
}
