package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.util.CommonUtil;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scheduled database backup: saved on its page, its task runs from the schedule and writes the archive into the chosen folder. */
class AutomaticDBBackupTaskTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aBackupScheduledFromItsPageRunsThroughTheEngine() throws Exception {
        File folder = Files.createTempDirectory("autobackup").toFile();
        JSONArray saved = new JSONArray(ProgramRunning.post("/AutoBackupAction.do", "methodToCall=saveSchedulerSettings&ENABLE_BACKUP=true&LOCATION="
                + URLEncoder.encode(folder.getPath(), StandardCharsets.UTF_8) + "&DAYS_TO_OVERWRITE=7&REPEAT_FREQUENCY=Daily&HOURS=3&MINUTES=15"
                + "&DAY_OF_WEEK=1&DATE_OF_MONTH=1&O365=true").body());
        assertTrue(saved.getJSONObject(0).getBoolean("STATUS"), saved.toString());
        ProgramRunning.sql("update \"task_input\" set \"schedule_time\" = now() where \"schedule_id\" = "
                + "(select \"schedule_id\" from \"schedule\" where \"schedule_name\" = 'AutomaticDBBackupSchedule')");
        long end = System.currentTimeMillis() + 60_000;
        File[] archives = new File[0];
        while (archives.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            archives = folder.listFiles((dir, name) -> name.startsWith("Backup_") && name.endsWith(".zip"));
        }
        assertTrue(archives.length == 1 && archives[0].length() > 0, "no backup archive in " + folder);
        assertEquals("SUCCESS", ProgramRunning.value("select a.\"status\" from \"schedule_audit\" a join \"schedule\" s on s.\"schedule_id\" = a.\"schedule_id\" "
                + "where s.\"schedule_name\" = 'AutomaticDBBackupSchedule'"));
    }

    /** With an integrated product selected too, the current product's backup still runs after the integrated product's call. */
    @Test
    void backupNowBacksUpTheCurrentProductBesideAnIntegratedOne() throws Exception {
        File folder = Files.createTempDirectory("backupnow").toFile();
        ProgramRunning.post("/AutoBackupAction.do", "methodToCall=backupNow&LOCATION=" + URLEncoder.encode(folder.getPath(), StandardCharsets.UTF_8)
                + "&DAYS_TO_OVERWRITE=7&O365=true&RMP=true");
        String running = "select count(*) from \"adsbackupdbaudit\" where \"backup_location\" = ? and \"status\" = 3";
        long end = System.currentTimeMillis() + 60_000;
        File[] archives = new File[0];
        while ((archives.length == 0 || ((Number) ProgramRunning.value(running, folder.getCanonicalPath())).longValue() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            archives = folder.listFiles((dir, name) -> name.startsWith("Backup_") && name.endsWith(".zip"));
        }
        assertTrue(archives.length == 1 && archives[0].length() > 0, "no backup archive in " + folder);
    }

    @Test
    void theHistoryShowsTheNewestBackupAsTheLatest() throws Exception {
        String audit = "insert into \"adsbackupdbaudit\" (\"backup_location\", \"backup_starttime\", \"build_no\", \"product_id\", \"status\") values (?, ?, 1000, ?, 1)";
        ProgramRunning.sql(audit, "/history/newer", 4102531200000L, CommonUtil.getProductId());
        ProgramRunning.sql(audit, "/history/older", 4102444800000L, CommonUtil.getProductId());
        try {
            JSONArray history = new JSONArray(ProgramRunning.post("/AutoBackupAction.do", "methodToCall=getBackupHistory").body());
            assertEquals("/history/newer", history.getJSONObject(0).getJSONObject("LATEST_BACKUP").getString("BACKUP_LOCATION"), history.toString());
        } finally {
            ProgramRunning.sql("delete from \"adsbackupdbaudit\" where \"backup_location\" like '/history/%'");
        }
    }
}
