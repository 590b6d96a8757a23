package com.calvodex.ads.fw.productsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionActionTest {

    private static String port;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        port = System.getProperty("http.port");
    }

    @Test
    void settingsAnswerThePortTheProgramListensOn() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/ConnectionAction.do?methodToCall=getSettings").body());
        assertEquals(port, settings.getString("HTTP"));
        assertEquals("FALSE", settings.getString("SSL"));
        assertFalse(settings.has("SESSION_EXPIRY_TIME"));
        assertEquals(Boolean.FALSE, settings.get("KEYSTORE_ENCRYPTION"));
    }

    @Test
    void turningSslOnWithTheHttpsPortEqualToTheHttpPortIsRefused() throws Exception {
        String form = "methodToCall=updateSettings&SSL=TRUE&OLD_HTTPS=8443&HTTPS=" + port + "&OLD_HTTP=" + port + "&HTTP=" + port
                + "&IS_KEYSTORE_ENCRYPT_ENABLED=false";
        JSONObject result = new JSONObject(ProgramRunning.post("/ConnectionAction.do", form).body());
        assertEquals("ads.admin.product_settings.connection.select_protocol.https_used", result.getString("eSTATUS"));
        assertEquals("FALSE", new JSONObject(ProgramRunning.get("/ConnectionAction.do?methodToCall=getSettings").body()).getString("SSL"));
    }
}
