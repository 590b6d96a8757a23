package com.calvodex.ads.fw.logforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogForwardConfigActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void savingWithoutAHostAnswersAnError() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.post("/LogForwardConfigAction.do",
                "methodToCall=saveConfig&PORT=514&TYPE=syslog&FORWARDER_NAME=test&PARAMS=%7B%7D").body());
        assertTrue(answer.has("eStatus"), answer.toString());
    }

    @Test
    void theIntegratedProductsServerTakesTheSettingsAndTestsTheForwarder() throws Exception {
        // the integrated product's server is this one: the call carries the handshake key
        Object port = ProgramRunning.value("select \"port\" from \"adsproductdetails\" where \"product_id\" = 2");
        ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", Integer.parseInt(System.getProperty("http.port")));
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            JSONObject answer = new JSONObject(ProgramRunning.post("/LogForwardConfigAction.do", "methodToCall=saveConfig&HOST=localhost&PORT=" + closed
                    + "&TYPE=SYSLOG&PRODUCT_NAME=" + java.net.URLEncoder.encode((String) ProgramRunning.value("select \"product_name\" from \"adsproducts\" where \"product_id\" = ?", 2L), "UTF-8")
                    + "&IS_ENABLED=true&FORWARDER_NAME=web15&PARAMS=%7B%7D").body());
            assertEquals("HostNotFoundException", answer.optString("statusMsg"), answer.toString());
        } finally {
            ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", port);
        }
    }

    @Test
    void aSaveToAnUnreachableDestinationLeavesTheOtherForwardersOn() throws Exception {
        ProgramRunning.sql("insert into \"adslogforwardconfig\" (\"config_id\", \"forwarder_name\", \"type\", \"host\", \"port\", \"is_enabled\") values (9208801, 'other88', 'syslog', 'localhost', 514, true)");
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            JSONObject answer = new JSONObject(ProgramRunning.post("/LogForwardConfigAction.do", "methodToCall=saveProductConfig&HOST=localhost&PORT=" + closed
                    + "&TYPE=syslog&IS_ENABLED=true&FORWARDER_NAME=new88&isMultipleConfigEnabled=false&PARAMS=%7B%7D").body());
            assertEquals("HostNotFoundException", answer.optString("statusMsg"), answer.toString());
            assertEquals(Boolean.TRUE, ProgramRunning.value("select \"is_enabled\" from \"adslogforwardconfig\" where \"config_id\" = 9208801"));
        } finally {
            ProgramRunning.sql("delete from \"adslogforwardconfig\" where \"config_id\" = 9208801");
        }
    }

    @Test
    void theSIEMViewIsShown() throws Exception {
        assertEquals("true", new JSONObject(ProgramRunning.get("/LogForwardConfigAction.do?methodToCall=canShowSIEM").body()).getString("canShowSIEM"));
    }
}
