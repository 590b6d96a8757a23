package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonalizeTest {

    /** The system defaults' browser title before the test. */
    private static Object title;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        title = ProgramRunning.value("select \"browser_title\" from \"o365systemdefaults\"");
        ProgramRunning.sql("update \"o365systemdefaults\" set \"browser_title\" = ?, \"time_zone\" = ?", "slice02-defaults", "UTC");
        ProgramRunning.sql("insert into \"o365personalizesettings\" (\"user_id\", \"time_zone\", \"export_password\", \"browser_title\") values (?, ?, ?, ?)", 1L, "Asia/Tokyo", "secret02", "slice02-user");
        ProgramRunning.sql("insert into \"adsuservslocale\" (\"user_id\", \"locale_id\") values (?, ?)", 1L, 920203L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsuservslocale\" where \"locale_id\" = ?", 920203L);
        ProgramRunning.sql("delete from \"o365personalizesettings\" where \"export_password\" = ?", "secret02");
        ProgramRunning.sql("update \"o365systemdefaults\" set \"browser_title\" = ?, \"time_zone\" = null", title);
    }

    @Test
    void answersTheUsersSettingsOverTheDefaultsAndMasksTheExportPassword() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/Personalize?operation=getSettings").body());
        assertEquals("Asia/Tokyo", settings.getString("TIME_ZONE"));
        assertEquals("++++++++", settings.getString("EXPORT_PASSWORD"));
        assertTrue(settings.getBoolean("IS_PROTECTION_REQUIRED"));
        assertEquals(920203L, settings.getLong("USER_LOCALE"));
        // the browser title always comes from the system defaults
        assertEquals("slice02-defaults", settings.getString("BROWSER_TITLE"));
    }

    @Test
    void updateWithoutSettingsAnswersTheFailure() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Personalize", "operation=updateSettings").body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(status.has("sSTATUS"));
    }

    /** A browser sends the file field without a file when none is chosen: the settings are saved without a logo. */
    @Test
    void updateWithoutChoosingALogoSavesTheSettings() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.upload("/RestAPI/WC/Personalize?operation=updateSettings&PERSONALIZE_SETTINGS=%7B%22TIME_ZONE%22%3A%22Asia%2FTokyo%22%7D",
                "UPLOADED_FILE", "", "").body());
        assertTrue(status.has("sSTATUS"), status.toString());
    }
}
