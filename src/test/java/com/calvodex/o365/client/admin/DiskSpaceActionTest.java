/*
 * Seeds a known disk-space alert configuration in adsproductparams, then reads and changes it
 * through the disk-space API. It also checks the per-folder storage report. The seeded row is
 * removed after the class. The partial update in the first test relies on the other seeded values
 * still being there.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiskSpaceActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Deleting first leaves exactly one configuration row, so reads return the seeded JSON,
        // with the limit at 4096 and alerts off.
        ProgramRunning.sql("delete from \"adsproductparams\" where \"param_name\" = 'DISK_SPACE_ALERT_CONFIG'");
        ProgramRunning.sql("insert into \"adsproductparams\" (\"param_name\", \"param_value\") values (?, ?)",
                "DISK_SPACE_ALERT_CONFIG", "{\"IS_ALERT_ENABLED\":false,\"FREE_SPACE_LIMIT\":4096,\"TO_ADDRESSES\":\"ops@internal.test\"}");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsproductparams\" where \"param_name\" = 'DISK_SPACE_ALERT_CONFIG'");
    }

    @Test
    void storedConfigIsAnsweredAndASavedChangeKeepsTheOtherValues() throws Exception {
        JSONObject config = new JSONObject(ProgramRunning.get("/RestAPI/WC/DiskSpace?operation=getConfig").body());
        assertEquals(4096L, config.getLong("FREE_SPACE_LIMIT"));
        assertEquals("ops@internal.test", config.getString("TO_ADDRESSES"));

        // The body carries {"FREE_SPACE_LIMIT":"8192"} URL-encoded, with the limit as a string and
        // no other keys.
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/DiskSpace",
                "operation=setAlertConfig&configuration=%7B%22FREE_SPACE_LIMIT%22%3A%228192%22%7D").body());
        assertEquals("Success", status.getString("sSTATUS"));
        config = new JSONObject(ProgramRunning.get("/RestAPI/WC/DiskSpace?operation=getConfig").body());
        // getLong accepts a number or a numeric string, so either stored form reads as 8192. The
        // keys that were not sent must keep their seeded values.
        assertEquals(8192L, config.getLong("FREE_SPACE_LIMIT"));
        assertEquals("ops@internal.test", config.getString("TO_ADDRESSES"));
        assertFalse(config.getBoolean("IS_ALERT_ENABLED"));
    }

    @Test
    void aMissingConfigurationIsRefused() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/DiskSpace", "operation=setAlertConfig").body());
        // The expected text is compared exactly as written here.
        assertEquals("Falied", status.getString("eSTATUS"));
    }

    @Test
    void theInstallFolderReportSplitsOffItsLogsFolder() throws Exception {
        JSONArray split = new JSONObject(ProgramRunning.get("/RestAPI/WC/DiskSpace?operation=getReports").body()).getJSONObject("RootDirectoryStorage").getJSONArray("CONTENT_SPLIT");
        String logs = null;
        for (int i = 0; i < split.length(); i++) {
            // Keeps the PATH of the last entry named Report logs, or null if there is none, so an
            // absent entry fails the assertion with the array as its message.
            logs = "Report logs".equals(split.getJSONObject(i).getString("NAME")) ? split.getJSONObject(i).getString("PATH") : logs;
        }
        // The expected path is canonical, so the report must give the logs folder in that resolved
        // form.
        assertEquals(new File(System.getProperty("home.dir"), "logs").getCanonicalPath(), logs, split.toString());
    }
}
