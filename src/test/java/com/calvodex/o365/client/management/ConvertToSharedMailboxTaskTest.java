package com.calvodex.o365.client.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The management task on a mailbox of the mailbox report (Set-Mailbox -Type Shared): the tenant's mailbox becomes shared and the report shows it so;
 * on a mailbox that the tenant does not have, the object fails, the tenant stays as it was and the run's result view says why.
 */
class ConvertToSharedMailboxTaskTest {

    private static final String GUID = "7d1e0c2a-3b4f-4c5d-8e6f-9a0b1c2d3e4f";

    private static final String TENANT = "{\"organization\":{\"name\":\"Mgmt Test\"},\"admins\":{\"admin@mgmtt.onmicrosoft.com\":\"Adm1n!pass\"},"
            + "\"domains\":[{\"id\":\"mgmtt.onmicrosoft.com\",\"isInitial\":true},{\"id\":\"mgmtt.example\",\"isDefault\":true}],"
            + "\"mailboxes\":[{\"guid\":\"" + GUID + "\",\"displayName\":\"Erin Eve\",\"upn\":\"erin@mgmtt.example\","
            + "\"primarySmtpAddress\":\"erin@mgmtt.example\",\"type\":\"UserMailbox\"}]}";

    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        tenant = ProgramRunning.writeTenant(TENANT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365mailboxes\" where \"guid\" = ?", GUID);
        ProgramRunning.removeTenant("mgmtt.onmicrosoft.com", "o365taskexecutiondetails", "o365reportgenerationdetails");
    }

    @Test
    void aMailboxOfTheMailboxReportIsConvertedToSharedAndTheReportShowsIt() throws Exception {
        JSONObject added = ProgramRunning.addTenant("mgmtt.onmicrosoft.com", "Adm1n!pass");
        long account = added.getLong("O365_ACCOUNT_ID");
        assertEquals("UserMailbox", generateMailboxReport(account, "UserMailbox"));
        assertEquals(TaskStatus.getStatusCode(TaskStatus.SUCCESS), runTask(account, "erin@mgmtt.example"));
        assertEquals("SharedMailbox", new JSONObject(Files.readString(tenant)).getJSONArray("mailboxes").getJSONObject(0).getString("type"));
        assertEquals("SharedMailbox", generateMailboxReport(account, "SharedMailbox"));
        String before = Files.readString(tenant);
        assertEquals(TaskStatus.getStatusCode(TaskStatus.FAILURE), runTask(account, "nobody@mgmtt.example"));
        assertEquals(before, Files.readString(tenant));
        // usage tracking counts this task's start from the mailbox report (once the task's own row is there)
        assertNotNull(ProgramRunning.value("select 1 from \"o365reportstomanagementtracking\" where \"executed_count\" > 0"
                + " and \"mgmt_name\" = (select \"task_name\" from \"o365mgmttasks\" where \"task_id\" = 3)"
                + " and \"report_name\" = (select \"report_name\" from \"o365reports\" where \"report_id\" = 1)"));
        // the run's result view lists its object with its status and its operation's message
        Object object = ProgramRunning.value("select max(\"object_generation_id\") from \"o365mgmttaskinputvsobjs\" where \"object_name\" = ?", "nobody@mgmtt.example");
        Object run = ProgramRunning.value("select 'TASK_EXECUTION_ID=' || e.\"task_execution_id\" || '&TASK_INPUT_ID=' || e.\"task_input_id\" from \"o365taskexecutiondetails\" e"
                + " join \"o365mgmttaskinputvsobjs\" o on o.\"task_input_id\" = e.\"task_input_id\" where o.\"object_generation_id\" = ?", object);
        JSONObject view = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getProcessedRows&TASK_ID=3&" + run).body());
        JSONArray rows = view.getJSONObject("DATA").getJSONArray("ROWS");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        assertEquals(1, rows.length(), view.toString());
        assertEquals(object, rows.getJSONObject(0).getLong("OBJECT_GENERATION_ID"));
        assertEquals(rb.getString(TaskStatus.getMessage(TaskStatus.getStatusCode(TaskStatus.FAILURE))), rows.getJSONObject(0).getJSONArray("COLUMNS").getJSONObject(0).get("DATA"));
        JSONObject operation = rows.getJSONObject(0).getJSONArray("COLUMNS").getJSONObject(1).getJSONObject("DATA").getJSONArray("ROWS").getJSONObject(0);
        assertEquals(rb.getString("o365.native.exception.user_object_not_found"), operation.get("MESSAGE"), view.toString());
        // and the attribute that the operation changes, by its label
        assertEquals(new JSONArray().put(rb.getString("o365.audit.param_name.type")).toString(), operation.get("ATTRIBUTES").toString());
    }

    /** Runs the task on the mailbox (as the page starts it) and gives the object's status code once it is processed (or after 30 s). */
    private static Object runTask(long account, String identity) throws Exception {
        // the report's rows reach the task only for the mailboxes that the licence covers (none without a licence):
        // the input is filled past that check, as the report data source fills it with a covered mailbox
        InputHandlerImpl input = new InputHandlerImpl(new JSONObject().put("TASK_ID", 3L).put("O365_ACCOUNT_ID", account).put("USER_ID", RoleHandler.getDefaultAdminUserId()));
        input.addObjectToDataTable(new HashMap<>(Map.of("Identity", identity)), true);
        input.releaseResources();
        String started = ProgramRunning.post("/RestAPI/WC/Mgmt/Task", "operation=startTask&TASK_ID=3&O365_ACCOUNT_ID=" + account
                + "&TASK_INPUT_ID=" + input.getTaskInputId() + "&RTM_REPORT_ID=1").body();
        assertEquals("SUCEESS", new JSONObject(started).getString("RESULT"), started);
        String processed = "select \"status_code\" from \"o365mgmttaskinputvsobjs\" where \"task_input_id\" = ? and \"is_processed\"";
        for (int i = 0; i < 60 && ProgramRunning.value(processed, input.getTaskInputId()) == null; i++) {
            Thread.sleep(500);
        }
        return ProgramRunning.value(processed, input.getTaskInputId());
    }

    /** The mailbox's recipient type that the mailbox report (Get-Mailbox) stores, once it is the one awaited (or after 30 s). */
    private static Object generateMailboxReport(long account, String awaited) throws Exception {
        ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=1&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
        Object type = null;
        for (int i = 0; i < 60 && !awaited.equals(type); i++) {
            Thread.sleep(500);
            type = ProgramRunning.value("select \"recipient_type_details\" from \"o365mailboxes\" where \"guid\" = ?", GUID);
        }
        return type;
    }
}
