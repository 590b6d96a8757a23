package com.calvodex.ads.fw.logforward;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * getAllProductEnabledConfig and canShowSIEM are not tested: they answer {} because the schema has no
 * foreign key from ADSFeatures to ADSProducts (LogForwardConfigHandler.getSupportedProducts fails).
 */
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
    void theMultipleConfigFlagIsOptional() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.post("/LogForwardConfigAction.do",
                "methodToCall=saveConfig&HOST=127.0.0.1&PORT=514&TYPE=syslog&IS_ENABLED=true&FORWARDER_NAME=test&PARAMS=%7B%7D").body());
        assertNotEquals("ads.admin.logforwarderconfig.error.error_occured", answer.optString("eStatus"), answer.toString());
    }
}
