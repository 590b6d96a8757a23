package com.calvodex.o365.client.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.scheduler.tasks.O365AutomationTask;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An automation of the enable mailbox audit task on a CSV file: its run reads the file's mailbox into the task's input. */
class AutomationFromFileTest {

    private static final String TENANT = "{\"admins\":{\"admin@atmf.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"atmf.onmicrosoft.com\",\"isInitial\":true}]}";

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
        ProgramRunning.removeTenant("atmf.onmicrosoft.com", "o365automations", "o365reportgenerationdetails");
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
}
