package com.calvodex.o365.client.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.scheduler.tasks.O365AutomationTask;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An automation of the enable mailbox audit task on a CSV file: its run reads the file's mailbox into the task's input; a policy's flow runs its task on the input. */
class AutomationFromFileTest {

    private static final String TENANT = "{\"admins\":{\"admin@atmf.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"atmf.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"ivy@atmf.onmicrosoft.com\",\"displayName\":\"Ivy\",\"password\":\"Ivy!old1\"}]}";

    private static long account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        account = ProgramRunning.addTenant("atmf.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365automationhistory\" where \"o365_account_id\" = ?", account);
        ProgramRunning.sql("delete from \"o365mgmttaskinputvsobjs\" where \"object_name\" = 'hal@atmf.onmicrosoft.com'");
        ProgramRunning.sql("delete from \"o365automationvstasks\" where \"automation_id\" in (select \"automation_id\" from \"o365automations\" where \"o365_account_id\" = ?)", account);
        Object flowId = ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'atmf flow'");
        ProgramRunning.sql("delete from \"o365flowobjecttaskmap\" where \"unique_flow_object_id\" in (select \"unique_flow_object_id\" from \"adsflowobjects\" where \"flow_id\" = ?)", flowId);
        for (String table : new String[] {"adsflowexecutiondetails", "adsflowobjects", "o365automationpolicies", "adsflowdetails"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"flow_id\" = ?", flowId);
        }
        ProgramRunning.removeTenant("atmf.onmicrosoft.com", "o365automations", "o365taskexecutiondetails", "o365reportgenerationdetails");
    }

    @Test
    void theRunReadsTheFilesMailbox() throws Exception {
        Path csv = Files.writeString(Files.createTempFile("atmf", ".csv"), "Identity\nhal@atmf.onmicrosoft.com\n");
        String automation = "{\"AUTOMATION_NAME\":\"atmf audit\",\"AUTOMATION_TYPE\":1,\"TASK_POLICY\":2,\"O365_ACCOUNT_ID\":" + account + ",\"HAS_CREATE_TASK\":true,"
                + "\"DATA_SOURCE_TYPE\":1,\"FILE_URL\":\"" + csv + "\",\"SCHEDULE_DETAILS\":{\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{}}}";
        ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION=" + URLEncoder.encode(automation, StandardCharsets.UTF_8));
        long schedule = ((Number) ProgramRunning.value("select \"schedule_id\" from \"o365automations\" where \"automation_name\" = 'atmf audit'")).longValue();
        new O365AutomationTask().executeTask(new TaskContext(schedule, null, null, null, null));
        String read = "select \"status\" from \"o365mgmttaskinputvsobjs\" where \"object_name\" = 'hal@atmf.onmicrosoft.com'";
        for (int i = 0; i < 100 && ProgramRunning.value(read) == null; i++) {
            Thread.sleep(200);
        }
        // the file's mailbox is read into the task's input, where the licence (none in this build) stops it
        assertEquals("o365.mgmt.input.common.cant_perform_op_license_exceeded", ProgramRunning.value(read));
    }

    @Test
    void aPolicysFlowRunsItsTaskOnTheInput() throws Exception {
        String policy = "{\"FLOW_NAME\":\"atmf flow\",\"O365_ACCOUNT_ID\":\"" + account + "\",\"FLOW\":{\"FLOW_OBJECTS\":[{\"BLOCK_ID\":\"b1\",\"FLOW_OBJECT_TYPE\":1,"
                + "\"FLOW_OBJECT_NAME\":\"Reset password\",\"TASK_ID\":1,\"POSITION_X\":10,\"POSITION_Y\":10}],\"CONNECTIONS\":[]}}";
        ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomationPolicy&POLICY=" + URLEncoder.encode(policy, StandardCharsets.UTF_8));
        long flowId = ((Number) ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'atmf flow'")).longValue();
        // the input filled past the licence check, as a licensed CSV upload fills it
        JSONObject run = new JSONObject().put("TASK_ID", 1L).put("O365_ACCOUNT_ID", account).put("USER_ID", RoleHandler.getDefaultAdminUserId());
        InputHandlerImpl input = new InputHandlerImpl(run);
        input.addObjectToDataTable(new HashMap<>(Map.of("UserPrincipalName", "ivy@atmf.onmicrosoft.com", "NewPassword", "Ivy!new2")), true);
        input.releaseResources();
        // the policy's run as AutomationExecutor hands it on
        run.remove("TASK_ID");
        ManagementTaskHandler.executePolicy(run.put("IS_AUTOMATION", true).put("IS_POLICY", true).put("FLOW_ID", flowId).put("TASKS", (Object) new ArrayList<>(List.of(1L)))
                .put("TASK_INPUT_ID", input.getTaskInputId()).put("TASK_TITLE", "atmf flow").put("SCHEDULE_ID", 9830099L));
        Path tenant = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        for (int i = 0; i < 60 && !Files.readString(tenant).contains("Ivy!new2"); i++) {
            Thread.sleep(500);
        }
        assertEquals("Ivy!new2", new JSONObject(Files.readString(tenant)).getJSONArray("users").getJSONObject(0).getString("password"));
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"adsflowexecutiondetails\" where \"flow_id\" = ?", flowId)).longValue());
    }
}
