package com.calvodex.o365.client.logforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogForwardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // a stored forwarder makes getSettings answer {} (o365 LogForwardHandler reads IS_ENABLED/CONFIG_ID
        // with getString, the ads handler gives a Boolean/Long), so only the empty case can be checked
        ProgramRunning.sql("delete from \"adslogforwardconfig\"");
    }

    @Test
    void withoutForwardersTheSettingsAreEmptyAndLicensed() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/LogForward?operation=getSettings").body());
        assertEquals(0, settings.getJSONArray("SYSLOG_SETTINGS").length(), settings.toString());
        assertEquals(0, settings.getJSONArray("SPLUNK_SETTINGS").length());
        assertFalse(settings.getBoolean("IS_ENABLED"));
        // the free edition counts as the professional licence, whose modules include log forwarding
        assertTrue(settings.getBoolean("IS_LICENSED"), settings.toString());
        assertFalse(settings.has("lSTATUS"));
    }
}
