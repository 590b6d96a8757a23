/*
 * Empties the mail settings table before and after the tests and saves settings through the mail
 * action. The first test saves with a password and reads the settings back without the password.
 * It then saves again with only the port changed and no password, and checks through MailHandler
 * that the port changed and the stored password is still "first". The second test saves into an
 * empty table without any password and checks that the server name was stored.
 */
package com.calvodex.ads.fw.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailSettingsActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Emptying the table makes the first save create the settings rather than update whatever
        // was there before.
        ProgramRunning.sql("delete from \"adsmailsettings\"");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsmailsettings\"");
    }

    @Test
    void savedSettingsAreAnsweredAndThePasswordIsKeptForTheSameUserAndServer() throws Exception {
        String form = "methodToCall=saveMailSettings&SERVER_NAME=localhost&PORT=25&USER_NAME=mailer"
                + "&CONNECTION_SECURITY_ID=0&FROM_MAIL_ID=from@internal.test&ADMIN_MAIL_ID=admin@internal.test&ENABLE_HTML_FORMAT=true";
        JSONObject saved = new JSONObject(ProgramRunning.post("/MailSettingsAction.do", form + "&PASSWORD=first").body());
        // An error answer carries eSTATUS, so its absence means the save went through.
        assertFalse(saved.has("eSTATUS"), saved.toString());

        JSONObject answered = new JSONObject(ProgramRunning.get("/MailSettingsAction.do?methodToCall=getMailSettings").body())
                .getJSONObject("MAIL_SETTINGS");
        assertEquals("localhost", answered.getString("SERVER_NAME"));
        assertEquals("admin@internal.test", answered.getString("ADMIN_MAIL_ID"));
        // The read answer must leave the password out, even though it is stored.
        assertFalse(answered.has("PASSWORD"));

        // saved again without a password: same user on the same server keeps the stored one
        ProgramRunning.post("/MailSettingsAction.do", form.replace("PORT=25", "PORT=587"));
        assertEquals("587", String.valueOf(MailHandler.getMailSettings().get("PORT")));
        assertEquals("first", MailHandler.getMailSettings().getString("PASSWORD"));
    }

    @Test
    void theFirstSaveWithoutAPasswordIsStored() throws Exception {
        // Clearing again gives this save an empty table whichever test ran before it.
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        JSONObject saved = new JSONObject(ProgramRunning.post("/MailSettingsAction.do", "methodToCall=saveMailSettings&SERVER_NAME=mail.internal.test"
                + "&PORT=25&USER_NAME=mailer&CONNECTION_SECURITY_ID=0&FROM_MAIL_ID=from@internal.test&ADMIN_MAIL_ID=admin@internal.test").body());
        assertFalse(saved.has("eSTATUS"), saved.toString());
        assertEquals("mail.internal.test", MailHandler.getMailSettings().getString("SERVER_NAME"));
    }
}
