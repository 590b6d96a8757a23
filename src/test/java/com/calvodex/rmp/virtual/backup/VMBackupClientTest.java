package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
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
        ProgramRunning.sql("insert into \"rmpvmdetails\" (\"vm_id\", \"vm_name\", \"virtual_environment\", \"is_deleted\") values (66101, 'web66', 1, false), (66102, 'db66', 1, false)");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvirtualbackupschedule\" where \"backup_id\" in (66001, 66002, 66003)");
        ProgramRunning.sql("delete from \"rmpvmdetails\" where \"vm_id\" in (66101, 66102)");
    }

    @Test
    void createScheduleLinksTheVmsAndBackupNowStartsIt() throws Exception {
        String req = URLEncoder.encode("{\"scheduledetails\":{\"schedulename\":\"Nightly66\",\"vmids\":[{\"vmid\":66101},{\"vmid\":66102}],\"repositoryid\":66,\"retentioncount\":3,"
                + "\"ibmask\":\"Daily\",\"ibdate\":\"1\",\"ibday\":\"1\",\"ibhrs\":\"01\",\"ibmins\":\"15\",\"fbon\":false,\"syntheticon\":false,\"isEncrypted\":false}}", StandardCharsets.UTF_8);
        long backupId = new JSONObject(ProgramRunning.post("/VMBackupClient.do", "methodToCall=createSchedule&req=" + req).body()).getLong("backupid");
        Object linked = ProgramRunning.value("select count(*) from \"rmpvirtualbackupobjects\" where \"backup_id\" = ? and \"vm_id\" in (66101, 66102)", backupId);
        // listed with its frequency before it has run, without a periodic full
        String list = URLEncoder.encode("{\"scheduleids\":[" + backupId + "],\"limit\":10,\"rangestart\":1}", StandardCharsets.UTF_8);
        JSONArray listed = new JSONObject(ProgramRunning.get("/VMBackupClient.do?methodToCall=getSchedules&req=" + list).body()).getJSONObject("scheduledetails").getJSONArray("schedules");
        String now = ProgramRunning.get("/VirtualBackupClientUtil.do?methodToCall=backupNow&req=" + URLEncoder.encode("{\"backupid\":" + backupId + "}", StandardCharsets.UTF_8)).body();
        // the run ends (here at the repository or licence check) and is recorded
        Object run = null;
        for (int i = 0; i < 150 && run == null; i++, Thread.sleep(200)) {
            run = ProgramRunning.value("select \"backup_status\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ? and \"backup_status\" in ('Failed', 'Completed')", backupId);
        }
        ProgramRunning.sql("delete from \"rmpvirtualbackupsteps\" where \"backup_identifier\" in (select \"backup_identifier\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?)", backupId);
        new Scheduler().removeSchedule((Long) ProgramRunning.value("select \"schedule_id\" from \"rmpvirtualbackupschedule\" where \"backup_id\" = ?", backupId));
        for (String table : new String[] {"rmpvirtualbackupoperation", "rmpvirtualbackupobjects", "rmpvirtualbackupschedule"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"backup_id\" = ?", backupId);
        }
        assertEquals(2L, linked);
        JSONObject frequency = listed.getJSONObject(0).getJSONObject("frequencymask");
        assertEquals("Nightly66 daily 01:15", listed.getJSONObject(0).getString("backupschedulename") + " " + frequency.getString("frequency") + " " + frequency.getString("hrs") + ":" + frequency.getString("mins"));
        assertEquals("{}", now);
        assertNotNull(run);
    }

    @Test
    void aDailyScheduleIsCreatedWithoutDayOrDate() throws Exception {
        JSONObject created = QuickVMwareBackup.call("/VMBackupClient.do", "createSchedule", "{\"scheduledetails\":{\"schedulename\":\"Daily66\",\"vmids\":[{\"vmid\":66101}],\"repositoryid\":66,\"retentioncount\":3,"
                + "\"ibmask\":\"Daily\",\"ibdate\":\"\",\"ibday\":\"\",\"ibhrs\":\"02\",\"ibmins\":\"30\",\"fbon\":false,\"syntheticon\":false,\"isEncrypted\":false}}");
        if (created.has("backupid")) {
            long backupId = created.getLong("backupid");
            new Scheduler().removeSchedule((Long) ProgramRunning.value("select \"schedule_id\" from \"rmpvirtualbackupschedule\" where \"backup_id\" = ?", backupId));
            for (String table : new String[] {"rmpvirtualbackupobjects", "rmpvirtualbackupschedule"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"backup_id\" = ?", backupId);
            }
        }
        assertEquals(true, created.optBoolean("status"), created.toString());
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
