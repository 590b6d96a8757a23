package com.calvodex.o365.client.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.AutomationMgmtTask;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.scheduler.tasks.O365AutomationTask;
import com.calvodex.o365.server.scheduler.tasks.O365FlowTimerTask;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An automation of the enable mailbox audit task on a CSV file: its run reads the file's mailbox into the task's input; a policy's flow runs its task on the input, and a timer in it holds the input until its schedule is due. */
class AutomationFromFileTest {

    private static final String TENANT = "{\"admins\":{\"admin@atmf.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"atmf.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"ivy@atmf.onmicrosoft.com\",\"displayName\":\"Ivy\",\"password\":\"Ivy!old1\"}],"
            + "\"mailboxes\":[{\"upn\":\"gus@atmf.onmicrosoft.com\",\"type\":\"UserMailbox\"},{\"upn\":\"kim@atmf.onmicrosoft.com\",\"type\":\"UserMailbox\"}]}";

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
        ProgramRunning.sql("delete from \"o365mgmttaskinputvsobjs\" where \"object_name\" like '%@atmf.onmicrosoft.com'");
        ProgramRunning.sql("delete from \"o365automationvstasks\" where \"automation_id\" in (select \"automation_id\" from \"o365automations\" where \"o365_account_id\" = ?)", account);
        for (Object flowId : new Object[] {ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'atmf flow'"),
                ProgramRunning.value("select \"flow_id\" from \"adsflowdetails\" where \"flow_name\" = 'atmf timer flow'")}) {
            ProgramRunning.sql("delete from \"task_input\" where \"schedule_id\" in (select \"schedule_id\" from \"adsflowtimers\" t join \"adsflowexecutiondetails\" e on e.\"flow_execution_id\" = t.\"flow_execution_id\" where e.\"flow_id\" = ?)", flowId);
            ProgramRunning.sql("delete from \"o365flowobjecttaskmap\" where \"unique_flow_object_id\" in (select \"unique_flow_object_id\" from \"adsflowobjects\" where \"flow_id\" = ?)", flowId);
            for (String table : new String[] {"adsflowexecutiondetails", "adsflowobjects", "o365automationpolicies", "adsflowdetails"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"flow_id\" = ?", flowId);
            }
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

    @Test
    void aPolicysTimerHoldsTheInputUntilItsScheduleIsDue() throws Exception {
        String policy = "{\"FLOW_NAME\":\"atmf timer flow\",\"O365_ACCOUNT_ID\":\"" + account + "\",\"FLOW\":{\"FLOW_OBJECTS\":["
                + "{\"BLOCK_ID\":\"b1\",\"FLOW_OBJECT_TYPE\":1,\"FLOW_OBJECT_NAME\":\"Audit\",\"TASK_ID\":2,\"POSITION_X\":10,\"POSITION_Y\":10},"
                + "{\"BLOCK_ID\":\"b2\",\"FLOW_OBJECT_TYPE\":3,\"FLOW_OBJECT_NAME\":\"Wait\",\"POSITION_X\":10,\"POSITION_Y\":20,\"OBJECT_PARAMS\":{\"TIMER_VALUE\":10,\"FREQUENCY\":\"MINUTES\"}},"
                + "{\"BLOCK_ID\":\"b3\",\"FLOW_OBJECT_TYPE\":3,\"FLOW_OBJECT_NAME\":\"Wait more\",\"POSITION_X\":10,\"POSITION_Y\":30,\"OBJECT_PARAMS\":{\"TIMER_VALUE\":20,\"FREQUENCY\":\"MINUTES\"}},"
                + "{\"BLOCK_ID\":\"b4\",\"FLOW_OBJECT_TYPE\":1,\"FLOW_OBJECT_NAME\":\"Shared\",\"TASK_ID\":3,\"POSITION_X\":10,\"POSITION_Y\":40},"
                + "{\"BLOCK_ID\":\"b5\",\"FLOW_OBJECT_TYPE\":3,\"FLOW_OBJECT_NAME\":\"Wait last\",\"POSITION_X\":10,\"POSITION_Y\":50,\"OBJECT_PARAMS\":{\"TIMER_VALUE\":1,\"FREQUENCY\":\"HOURLY\"}}],\"CONNECTIONS\":["
                + "{\"SOURCE_BLOCK_ID\":\"b1\",\"TARGET_BLOCK_ID\":\"b2\",\"SOURCE_NODE\":\"out\",\"TARGET_NODE\":\"in\"},"
                + "{\"SOURCE_BLOCK_ID\":\"b2\",\"TARGET_BLOCK_ID\":\"b3\",\"SOURCE_NODE\":\"out\",\"TARGET_NODE\":\"in\"},"
                + "{\"SOURCE_BLOCK_ID\":\"b3\",\"TARGET_BLOCK_ID\":\"b4\",\"SOURCE_NODE\":\"out\",\"TARGET_NODE\":\"in\"},"
                + "{\"SOURCE_BLOCK_ID\":\"b4\",\"TARGET_BLOCK_ID\":\"b5\",\"SOURCE_NODE\":\"out\",\"TARGET_NODE\":\"in\"}]}}";
        ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomationPolicy&POLICY=" + URLEncoder.encode(policy, StandardCharsets.UTF_8));
        String flow = "from \"o365automationpolicies\" p join \"adsflowdetails\" f on f.\"flow_id\" = p.\"flow_id\" where f.\"flow_name\" = 'atmf timer flow'";
        Path csv = Files.writeString(Files.createTempFile("atmf", ".csv"), "Identity\ngus@atmf.onmicrosoft.com\nkim@atmf.onmicrosoft.com\n");
        String automation = "{\"AUTOMATION_NAME\":\"atmf timer\",\"AUTOMATION_TYPE\":2,\"TASK_POLICY\":" + ProgramRunning.value("select p.\"automation_policy_id\" " + flow)
                + ",\"O365_ACCOUNT_ID\":" + account + ",\"DATA_SOURCE_TYPE\":1,\"FILE_URL\":\"" + csv + "\",\"SCHEDULE_DETAILS\":{\"REPEAT_FREQUENCY\":\"DAILY\",\"FREQUENCY\":{}}}";
        ProgramRunning.post("/RestAPI/WC/Automation", "operation=createAutomation&AUTOMATION=" + URLEncoder.encode(automation, StandardCharsets.UTF_8));
        // the file's mailboxes filled past the licence check, and the run's history row as AutomationExecutor leaves it when the run's objects wait
        JSONObject run = new JSONObject().put("TASK_ID", 2L).put("O365_ACCOUNT_ID", account).put("USER_ID", RoleHandler.getDefaultAdminUserId());
        InputHandlerImpl input = new InputHandlerImpl(run);
        for (String mailbox : new String[] {"gus@atmf.onmicrosoft.com", "kim@atmf.onmicrosoft.com"}) {
            input.addObjectToDataTable(new HashMap<>(Map.of("Identity", mailbox)), true);
        }
        input.releaseResources();
        Object history = ProgramRunning.value("insert into \"o365automationhistory\" (\"automation_id\", \"o365_account_id\", \"status\", \"task_input_id\", \"total_count\", \"waiting_count\", \"completed_count\") "
                + "select \"automation_id\", ?, 'FUTURE', ?, 2, 2, 0 from \"o365automations\" where \"automation_name\" = 'atmf timer' returning \"automation_execution_id\"", account, input.getTaskInputId());
        run.remove("TASK_ID");
        AutomationMgmtTask mgmt = ManagementTaskHandler.executePolicy(run.put("IS_AUTOMATION", true).put("IS_POLICY", true).put("FLOW_ID", ProgramRunning.value("select f.\"flow_id\" " + flow))
                .put("TASKS", (Object) new ArrayList<>(List.of(2L, 3L))).put("TASK_INPUT_ID", input.getTaskInputId()).put("TASK_TITLE", "atmf timer flow").put("AUTOMATION_EXECUTION_ID", history));
        for (int i = 0; i < 60 && !mgmt.job.isCompleted(); i++) {
            Thread.sleep(500);
        }
        // the first action ran on both, which now wait for the timer
        assertEquals(2L, mgmt.job.getFutureCount());
        Path tenant = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        assertEquals("[\"True\",\"True\",\"UserMailbox\",\"UserMailbox\"]", mailboxes(tenant, "auditenabled", "type"));
        // the history row holds the flow execution, by which each timer's schedule finds its automation when the task engine runs it
        Object execution = ProgramRunning.value("select \"flow_execution_id\" from \"o365automationhistory\" where \"automation_execution_id\" = ?", history);
        String waiting = "select count(*) from \"o365mgmttaskinputvsobjs\" o join \"adsflowobjects\" f on f.\"unique_flow_object_id\" = o.\"timer_id\" where o.\"task_input_id\" = ? and f.\"flow_object_name\" = coalesce(?::text, f.\"flow_object_name\")";
        String status = "select \"status\" || ' ' || \"completed_count\" || ' ' || \"waiting_count\" from \"o365automationhistory\" where \"automation_execution_id\" = ?";
        // the first wait's run starts at the second timer, which holds both again; the second's runs the action, and the last timer holds them
        // until its run, which has nothing more to run and completes them, held by no timer
        String[][] steps = {{"Wait", "Wait more", "FUTURE 0 2", "UserMailbox"}, {"Wait more", "Wait last", "FUTURE 0 2", "SharedMailbox"}, {"Wait last", null, "COMPLETED 2 0", "SharedMailbox"}};
        for (String[] step : steps) {
            new O365FlowTimerTask().executeTask(new TaskContext(((Number) ProgramRunning.value("select t.\"schedule_id\" from \"adsflowtimers\" t join \"adsflowobjects\" f on f.\"unique_flow_object_id\" = t.\"unique_flow_object_id\" "
                    + "where t.\"flow_execution_id\" = ? and f.\"flow_object_name\" = ?", execution, step[0])).longValue(), null, null, null, null));
            for (int i = 0; i < 60 && ((Number) ProgramRunning.value(waiting, input.getTaskInputId(), step[0])).longValue() > 0; i++) {
                Thread.sleep(500);
            }
            for (int i = 0; i < 20 && !step[2].equals(ProgramRunning.value(status, history)); i++) {
                Thread.sleep(500);
            }
            assertEquals(step[1] == null ? 0L : 2L, ((Number) ProgramRunning.value(waiting, input.getTaskInputId(), step[1])).longValue());
            assertEquals(step[2], ProgramRunning.value(status, history));
            assertEquals("[\"" + step[3] + "\",\"" + step[3] + "\"]", mailboxes(tenant, "type"));
        }
    }

    /** The values of the tenant file's mailboxes, key after key. */
    private static String mailboxes(Path tenant, String... keys) throws Exception {
        JSONArray mailboxes = new JSONObject(Files.readString(tenant)).getJSONArray("mailboxes");
        JSONArray values = new JSONArray();
        for (String key : keys) {
            for (int i = 0; i < mailboxes.length(); i++) {
                values.put(mailboxes.getJSONObject(i).opt(key));
            }
        }
        return values.toString();
    }
}
