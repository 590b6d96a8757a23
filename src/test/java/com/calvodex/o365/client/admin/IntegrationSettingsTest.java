/*
 * Asks the integration-settings API for its promotional settings and checks that the answer holds
 * the MSP_OMP_INTEGRATION_SETTINGS key.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/IntegrationSettings. */
class IntegrationSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void answersThePromotionalSettings() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/IntegrationSettings?operation=getPromotionalSettings").body());
        // Only the key's presence is checked; its value is left open.
        assertTrue(answer.has("MSP_OMP_INTEGRATION_SETTINGS"), answer.toString());
    }
}
