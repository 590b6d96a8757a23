/*
 * Checks the server-settings REST operation against one known mail-server row. Setup clears
 * adsmailsettings and inserts that server. The tests read it back without its password, try a save
 * with no settings, and check two notification switches. The failed-save test relies on the seeded
 * row staying in place, and cleanup deletes the row by its server name.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Deleting every row first makes the seeded server the only one, so getSettings can only
        // answer it.
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        ProgramRunning.sql("insert into \"adsmailsettings\" (\"server_name\", \"port\", \"user_name\", \"password\", \"admin_mail_id\") values (?, ?, ?, ?, ?)",
                "smtp.slice02.test", "2525", "slice02mailer", "mailsecret", "ops@slice02.test");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsmailsettings\" where \"server_name\" = ?", "smtp.slice02.test");
    }

    @Test
    void answersTheStoredMailServerWithoutItsPassword() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/ServerSettings?operation=getSettings").body());
        JSONObject mail = settings.getJSONObject("MAIL_SETTINGS");
        assertEquals("smtp.slice02.test", mail.getString("SERVER_NAME"));
        assertEquals("2525", mail.getString("PORT"));
        assertEquals("ops@slice02.test", mail.getString("ADMIN_MAIL_ID"));
        // The row stores the password as plain text, yet the answer must give it as empty.
        assertEquals("", mail.getString("PASSWORD"));
        // no security stored: the "None" option is given as the default
        JSONArray securities = settings.getJSONArray("CONNECTION_SECURITIES");
        String none = null;
        for (int i = 0; i < securities.length(); i++) {
            // The None option is matched case-insensitively, and its SERVER_VALUE is the id a row
            // with no stored security must be given.
            if ("None".equalsIgnoreCase(securities.getJSONObject(i).getString("CLIENT_VALUE"))) {
                none = securities.getJSONObject(i).getString("SERVER_VALUE");
            }
        }
        // CONNECTION_SECURITY_ID may arrive as a number or a string, so it is compared as text; if
        // no None option was offered, none stays null and the comparison fails.
        assertEquals(none, String.valueOf(mail.get("CONNECTION_SECURITY_ID")));
    }

    @Test
    void savingWithoutSettingsAnswersAnErrorAndKeepsTheStoredServer() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ServerSettings", "operation=updateSettings").body());
        assertTrue(status.has("eSTATUS"), status.toString());
        // An error answer must not also carry a success status.
        assertFalse(status.has("sSTATUS"));
        // Reading the settings again proves the failed save left the seeded server untouched.
        JSONObject mail = new JSONObject(ProgramRunning.get("/RestAPI/WC/ServerSettings?operation=getSettings").body()).getJSONObject("MAIL_SETTINGS");
        assertEquals("smtp.slice02.test", mail.getString("SERVER_NAME"));
    }

    @Test
    void theInstantNotificationAndLicenceExpirySwitchesAreOnAsShipped() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/ServerSettings?operation=getSettings").body());
        assertTrue(settings.getJSONObject("INSTA_NOTIFICATION_DETAILS").getBoolean("ENABLE_INSTA_NOTIFICATION"), settings.toString());
        assertTrue(settings.getBoolean("ENABLE_LICENSE_EXPIRY"));
    }
}
