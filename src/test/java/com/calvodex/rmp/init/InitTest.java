/*
 * Requests three paths under /application/ from the started program and checks the JSON each
 * returns for the admin session.
 */
package com.calvodex.rmp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The application servlet (/application/*): the logged-in user's info, and the answer to a path it does not know. */
class InitTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void userInfoNamesTheLoggedInUser() throws Exception {
        JSONObject userInfo = new JSONObject(ProgramRunning.get("/application/getUserInfo").body()).getJSONObject("userInfo");
        assertEquals("admin", userInfo.getString("LOGON_USER"));
        assertFalse(userInfo.getBoolean("IS_INTERNET_CONNECTED"));
    }

    @Test
    void theAdminsTabsComeFromItsRole() throws Exception {
        JSONObject actions = new JSONObject(ProgramRunning.get("/application/GetTabs").body()).getJSONObject("actions");
        // The third argument is the failure message, so a failure prints the whole actions object.
        // The first entry under key 3 must open /DomainSettings.
        assertEquals("/DomainSettings", actions.getJSONArray("3").getJSONObject(0).getString("ACTION_URL"), actions.toString());
    }

    @Test
    void anUnknownPathGetsAnEmptyObject() throws Exception {
        assertEquals("{}", ProgramRunning.get("/application/noSuchThing").body().trim());
    }
}
