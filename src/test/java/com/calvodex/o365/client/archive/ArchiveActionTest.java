package com.calvodex.o365.client.archive;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArchiveActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, ?, ?)",
                9202201L, "archive02.onmicrosoft.com", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", 9202201L);
    }

    @Test
    void aTenantWithoutArchiveConfigurationGetsTheDefaults() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/Archive?operation=getArchiveSettings").body())
                .getJSONObject("9202201");
        assertEquals("archive02.onmicrosoft.com", settings.getString("O365_ACCOUNT"));
        assertFalse(settings.getBoolean("ARCHIVE_ENABLED"));
        assertEquals(180, settings.getInt("ARCHIVE_DAYS_THRESHOLD"));
        assertEquals("archive02_onmicrosoft_com", settings.getString("ARCHIVE_ZIP_FILE_NAME"));
        assertEquals("", settings.getString("ARCHIVE_PASSWORD"));
    }

    @Test
    void savingWithoutSettingsAnswersAnError() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Archive", "operation=setArchiveSettings").body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(status.has("sSTATUS"));
    }

    @Test
    void disablingArchiveForATenantWithoutConfigurationSucceeds() throws Exception {
        String settings = new JSONObject().put("ARCHIVE_ENABLED", false).put("O365_ACCOUNT_ID", 9202201L)
                .put("O365_ACCOUNT", "archive02.onmicrosoft.com").toString();
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Archive",
                "operation=setArchiveSettings&ARCHIVE_SETTINGS=" + URLEncoder.encode(settings, StandardCharsets.UTF_8)).body());
        assertEquals("o365.archive.settings_success", status.optString("sSTATUS"), status.toString());
        assertFalse(status.has("eSTATUS"), status.toString());
    }

    @Test
    void archiveNowStartsTheRun() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Archive", "operation=archiveNow&ARCHIVE_SETTINGS=%7B%7D").body());
        assertEquals("o365.archive.archive_running", status.getString("sSTATUS"));
        assertFalse(status.has("eSTATUS"), status.toString());
    }

    @Test
    void archivingOnByDefaultDoesNotTakeTheTenantNameAsPassword() throws Exception {
        Object last = ProgramRunning.value("select coalesce(max(\"archive_config_id\"), 0) from \"o365archiveconfiguration\"");
        File folder = new File(ProductHandler.INSTALL_LOCATION, "archive");
        boolean hadFolder = folder.exists();
        try {
            ArchiveUtil.enableArchiveByDefault();
            Object password = ProgramRunning.value("select \"archive_password\" from \"o365archiveconfiguration\" where \"o365_account_id\" = ?", 9202201L);
            assertNotNull(password);
            assertNotEquals("archive02.onmicrosoft.com", password);
        } finally {
            ProgramRunning.sql("delete from \"o365profilearchivesettings\" where \"archive_config_id\" > ?", last);
            ProgramRunning.sql("delete from \"o365archiveconfiguration\" where \"archive_config_id\" > ?", last);
            if (!hadFolder) {
                folder.delete();
            }
        }
    }
}
