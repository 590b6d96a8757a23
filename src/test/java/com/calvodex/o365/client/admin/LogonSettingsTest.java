package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/LogonSettings. */
class LogonSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void answersTheLogonSettings() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/LogonSettings?operation=getLogonSettings").body());
        assertTrue(answer.getJSONObject("CAPTCHA_SETTINGS").has("CAPTCHA_LIMIT"), answer.toString());
    }
}
