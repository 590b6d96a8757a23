package com.calvodex.o365.client.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TasksActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365mgmttasks\" (\"task_id\", \"task_name\") values (?, ?)", 9850031L, "u04ResolveMe");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365mgmttasks\" where \"task_id\" between 9850000 and 9859999");
    }

    @Test
    void resolvesATaskNameToItsId() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=resolveTaskName&TASK_NAME=u04ResolveMe").body());
        assertEquals(9850031L, answer.getLong("TASK_ID"));
    }

    @Test
    void anUnknownTaskNameAnswersNoId() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=resolveTaskName&TASK_NAME=u04NoSuchTask").body());
        assertFalse(answer.has("TASK_ID"), answer.toString());
    }

    @Test
    void theStatusOfATaskWithoutAnAccountAnswersNotRunning() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getTaskStatusForUser&TASK_ID=9850031&O365_ACCOUNT_ID=").body());
        assertFalse(answer.getBoolean("IS_RUNNING"), answer.toString());
    }

    @Test
    void theTaskListGroupsTheShippedTasksByObjectType() throws Exception {
        JSONObject tasks = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Task?operation=getTasksAndCategories&O365_ACCOUNT_ID=1").body()).getJSONObject("TASKS");
        assertEquals("Reset password", tasks.getJSONObject("USER").getJSONArray("TASKS").getJSONObject(0).getString("CLIENT_VALUE"), tasks.toString());
        assertEquals("Mailboxes", tasks.getJSONObject("MAILBOX").getString("OBJECT_TYPE_DISPLAY_NAME"));
    }
}
