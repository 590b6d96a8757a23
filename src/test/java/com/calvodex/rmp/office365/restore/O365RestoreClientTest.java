package com.calvodex.rmp.office365.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class O365RestoreClientTest {

    private static final String STEP = "insert into \"rmpo365restoresteps\" (\"restore_identifier\", \"restore_step\", \"restore_step_duration\", \"restore_step_message\","
            + " \"restore_step_status\", \"mailbox_id\", \"time_stamp\") values (?, ?, ?, ?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql(STEP, 940801L, "Connecting", 5000L, "", 1, 0L, 1700000000000L);
        ProgramRunning.sql(STEP, 940801L, "Restoring items", 0L, "Repository unreachable", 2, 0L, 1700000060000L);
        ProgramRunning.sql(STEP, 940802L, "Other restore", 0L, "", 1, 0L, 1700000000000L);
        ProgramRunning.sql("insert into \"rmpo365backupoperation\" (\"backup_identifier\", \"backup_id\", \"backup_time\", \"backup_status\") values (?, ?, ?, 1)",
                940803L, 940804L, new java.sql.Timestamp(1700000000000L));
        ProgramRunning.sql("insert into \"rmpo365restoreoperation\" (\"restore_identifier\", \"backup_identifier\", \"o365_account_id\", \"restore_job_name\", \"restore_time\", \"restore_duration\","
                + " \"restore_items_count\", \"success_count\", \"failure_count\", \"skipped_count\", \"status\") values (?, ?, ?, ?, ?, 0, 3, 3, 0, 0, 1)",
                940803L, 940803L, 940805L, "s08-restore", new java.sql.Timestamp(1700000060000L));
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpo365restoresteps\" where \"restore_identifier\" in (940801, 940802)");
        ProgramRunning.sql("delete from \"rmpo365restoreoperation\" where \"restore_identifier\" = 940803");
        ProgramRunning.sql("delete from \"rmpo365backupoperation\" where \"backup_identifier\" = 940803");
    }

    private static String steps(String req) throws Exception {
        return ProgramRunning.get("/O365RestoreClient.do?methodToCall=getRestoreSteps&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body();
    }

    @Test
    void answersTheStepsOfTheRestoreInOrderWithTheReasonOfAFailedStep() throws Exception {
        JSONArray steps = new JSONObject(steps("{\"restoreId\":940801}")).getJSONArray("restoresteps");
        assertEquals(2, steps.length(), steps.toString());
        assertEquals("Connecting", steps.getJSONObject(0).getString("title"));
        assertEquals(1, steps.getJSONObject(0).getInt("status"));
        assertEquals("Restoring items", steps.getJSONObject(1).getString("title"));
        assertEquals(2, steps.getJSONObject(1).getInt("status"));
        assertEquals("Repository unreachable", steps.getJSONObject(1).getJSONArray("reportdata").getJSONObject(0).getString("data"));
    }

    @Test
    void listsTheRestoresOfTheAccount() throws Exception {
        String req = "{\"O365_ACCOUNT_ID\":940805,\"pageNo\":0}";
        JSONArray restores = new JSONObject(ProgramRunning.get("/O365RestoreClient.do?methodToCall=getRestoreOperations&req="
                + URLEncoder.encode(req, StandardCharsets.UTF_8)).body()).getJSONArray("RESTORE_OPERATIONS");
        assertEquals(1, restores.length());
        assertEquals("s08-restore", restores.getJSONObject(0).getString("RESTORE_JOB_NAME"));
    }

    @Test
    void answersNothingWithoutARestoreId() throws Exception {
        assertEquals("", steps("{}"));
    }
}
