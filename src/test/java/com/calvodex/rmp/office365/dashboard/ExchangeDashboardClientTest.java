package com.calvodex.rmp.office365.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard's backup operation list, filtered to one Office 365 account of the test. */
class ExchangeDashboardClientTest {

    private static final long ACCOUNT = 9860101L;
    private static final long BACKUP = 9860101L;
    private static final long OK_RUN = 9860101L;
    private static final long FAILED_RUN = 9860102L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpo365accountconfiguration\" (\"o365_account_id\", \"account_name\", \"exchange_type\", \"is_deleted\", \"o365_account\") values (?, 'u05', 1, false, 'u05.onmicrosoft.test')", ACCOUNT);
        ProgramRunning.sql("insert into \"rmpo365backupschedule\" (\"backup_id\", \"backup_schedule_name\", \"is_deleted\", \"o365_account_id\") values (?, 'u05 backup', false, ?)", BACKUP, ACCOUNT);
        Timestamp recent = new Timestamp(System.currentTimeMillis() - 3_600_000L);
        ProgramRunning.sql("insert into \"rmpo365backupoperation\" (\"backup_identifier\", \"backup_id\", \"backup_time\", \"backup_duration\", \"backup_status\", \"initiator\", \"backup_size\", \"backup_items_count\") values (?, ?, ?, 60000, 1, 'admin', 10, 2)", OK_RUN, BACKUP, recent);
        ProgramRunning.sql("insert into \"rmpo365backupoperation\" (\"backup_identifier\", \"backup_id\", \"backup_time\", \"backup_duration\", \"backup_status\", \"initiator\", \"backup_size\", \"backup_items_count\") values (?, ?, ?, 60000, 4, 'admin', 0, 0)", FAILED_RUN, BACKUP, recent);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpo365backupoperation\" where \"backup_identifier\" in (?, ?)", OK_RUN, FAILED_RUN);
        ProgramRunning.sql("delete from \"rmpo365backupschedule\" where \"backup_id\" = ?", BACKUP);
        ProgramRunning.sql("delete from \"rmpo365accountconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    private static JSONObject operations(JSONArray statuses) throws Exception {
        JSONObject req = new JSONObject().put("sortColumn", "BACKUP_IDENTIFIER").put("isAscending", true).put("TIME_FILTER", "LAST_7_DAYS")
                .put("BACKUP_STATUS_ARR", statuses).put("EXCHANGE_TYPE", 1).put("O365_ACCOUNT_ID", ACCOUNT).put("pageNo", 0);
        String body = ProgramRunning.get("/ExchangeDashboardClient.do?methodToCall=getBackupOperations&req="
                + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body();
        return new JSONObject(body.trim());
    }

    @Test
    void listsTheAccountsOperationsOfTheChosenStatusesWithTheirCount() throws Exception {
        JSONObject answer = operations(new JSONArray().put(1));
        assertEquals(1, answer.getInt("OPERATIONS_COUNT"));
        JSONArray rows = answer.getJSONArray("BACKUP_OPERATIONS");
        assertEquals(1, rows.length());
        assertEquals(OK_RUN, rows.getJSONObject(0).getLong("BACKUP_IDENTIFIER"));

        // status 0 stands for every unsuccessful outcome (3, 4, 5, 7)
        JSONObject failed = operations(new JSONArray().put(0));
        assertEquals(1, failed.getInt("OPERATIONS_COUNT"));
        assertEquals(FAILED_RUN, failed.getJSONArray("BACKUP_OPERATIONS").getJSONObject(0).getLong("BACKUP_IDENTIFIER"));
    }

    @Test
    void noChosenStatusGivesAnEmptyPage() throws Exception {
        JSONObject answer = operations(new JSONArray());
        assertEquals(0, answer.getInt("OPERATIONS_COUNT"));
        assertEquals(0, answer.getJSONArray("BACKUP_OPERATIONS").length());
    }
}
