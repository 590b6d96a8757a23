package com.calvodex.o365.client.logforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogForwardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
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

    @Test
    void aSavedForwarderIsListedAndSendsATenantsFirstAndNewerEvents() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(10000);
            String settings = "{\"SYSLOG_SETTINGS\":{\"FORWARDER_NAME\":\"sys-test\",\"HOST\":\"127.0.0.1\",\"PORT\":\"" + receiver.getLocalPort()
                    + "\",\"IS_ENABLED\":true,\"TYPE\":\"RFC5424\",\"PROTOCOL\":\"UDP\"}}";
            ProgramRunning.post("/RestAPI/WC/LogForward", "operation=updateSettings&SETTINGS=" + URLEncoder.encode(settings, StandardCharsets.UTF_8));
            String tenant = "tenant" + System.nanoTime();
            long time = System.currentTimeMillis();
            // the tenant's first event, then a newer one that raises its mark: both are sent
            for (String operation : new String[] {"FirstOp", "LaterOp"}) {
                LogForwardHandler.sendMessage(new JSONObject().put("TenantName", tenant).put("Workload", "Exchange")
                        .put("Operation", operation).put("O365_EVENT_DATE_COLUMN", "CreationTime").put("CreationTime", time += 1000));
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                receiver.receive(packet);
                assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains(operation));
            }

            JSONObject syslog = new JSONObject(ProgramRunning.get("/RestAPI/WC/LogForward?operation=getSettings").body())
                    .getJSONArray("SYSLOG_SETTINGS").getJSONObject(0);
            assertEquals("sys-test", syslog.getString("FORWARDER_NAME"));
        } finally {
            ProgramRunning.sql("delete from \"adslogforwardconfig\"");
        }
    }

    @Test
    void turningOffBothForwardersTurnsOffTheSyslogOneToo() throws Exception {
        try {
            String on = "{\"SYSLOG_SETTINGS\":{\"FORWARDER_NAME\":\"sys-off\",\"HOST\":\"127.0.0.1\",\"PORT\":\"5514\",\"IS_ENABLED\":true,\"TYPE\":\"RFC5424\",\"PROTOCOL\":\"UDP\"},"
                    + "\"SPLUNK_SETTINGS\":{\"FORWARDER_NAME\":\"splunk-off\",\"HOST\":\"127.0.0.1\",\"PORT\":\"8088\",\"IS_ENABLED\":true,\"SSL_STATUS\":\"Disable\",\"AUTH_TOKEN\":\"t\"}}";
            ProgramRunning.post("/RestAPI/WC/LogForward", "operation=updateSettings&SETTINGS=" + URLEncoder.encode(on, StandardCharsets.UTF_8));
            JSONObject saved = new JSONObject(ProgramRunning.get("/RestAPI/WC/LogForward?operation=getSettings").body());
            JSONObject off = new JSONObject()
                    .put("SYSLOG_SETTINGS", new JSONObject().put("FORWARDER_NAME", "sys-off").put("IS_ENABLED", false)
                            .put("CONFIG_ID", saved.getJSONArray("SYSLOG_SETTINGS").getJSONObject(0).getString("CONFIG_ID")))
                    .put("SPLUNK_SETTINGS", new JSONObject().put("FORWARDER_NAME", "splunk-off").put("IS_ENABLED", false)
                            .put("CONFIG_ID", saved.getJSONArray("SPLUNK_SETTINGS").getJSONObject(0).getString("CONFIG_ID")));
            ProgramRunning.post("/RestAPI/WC/LogForward", "operation=updateSettings&SETTINGS=" + URLEncoder.encode(off.toString(), StandardCharsets.UTF_8));

            JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/LogForward?operation=getSettings").body());
            assertEquals("false", settings.getJSONArray("SYSLOG_SETTINGS").getJSONObject(0).getString("IS_ENABLED"), settings.toString());
            assertEquals("false", settings.getJSONArray("SPLUNK_SETTINGS").getJSONObject(0).getString("IS_ENABLED"), settings.toString());
        } finally {
            ProgramRunning.sql("delete from \"adslogforwardconfig\"");
        }
    }
}
