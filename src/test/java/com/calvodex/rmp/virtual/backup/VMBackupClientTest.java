package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMBackupClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"rmpvirtualbackupschedule\" (\"backup_id\", \"backup_schedule_name\", \"force_periodic_fb\", \"health_check_schedule_id\", \"is_deleted\","
                + " \"is_encrypted\", \"repository_id\", \"retention_count\", \"schedule_id\", \"status\", \"virtual_environment\") values (?, ?, false, 0, ?, false, 0, 3, -1, 1, ?)";
        ProgramRunning.sql(insert, 66001L, "Nightly VMware", false, 1);
        ProgramRunning.sql(insert, 66002L, "Nightly Hyper-V", false, 2);
        ProgramRunning.sql(insert, 66003L, "Deleted VMware", true, 1);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvirtualbackupschedule\" where \"backup_id\" in (66001, 66002, 66003)");
    }

    @Test
    void getSchedulesAnswersOnlyLiveVmwareSchedules() throws Exception {
        String req = URLEncoder.encode("{\"scheduleids\":[66001,66002,66003],\"limit\":10,\"rangestart\":1}", StandardCharsets.UTF_8);
        JSONObject details = new JSONObject(ProgramRunning.get("/VMBackupClient.do?methodToCall=getSchedules&req=" + req).body())
                .getJSONObject("scheduledetails");
        assertEquals(1, details.getInt("total"));
        JSONObject schedule = details.getJSONArray("schedules").getJSONObject(0);
        assertEquals(66001L, schedule.getLong("backupid"));
        assertEquals("Nightly VMware", schedule.getString("backupschedulename"));
        assertEquals(3L, schedule.getLong("retentioncount"));
        assertEquals("Backup has not yet been run", schedule.getString("lastruntime"));
    }
}
