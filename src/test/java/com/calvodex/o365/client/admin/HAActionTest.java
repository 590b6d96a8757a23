package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Only the error answer: a working fail-over cluster (a second node) is not available to the tests. */
class HAActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void restartingAProductWithoutHighAvailabilitySettingsAnswersTheError() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/HA", "operation=restartServer&HA_PRODUCT=u03-no-such-product").body());
        assertEquals("error", status.getString("status"));
    }
}
