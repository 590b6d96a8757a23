/*
 * Starts the server and checks that the layout tabs operation on the dashboard path outside /WC
 * answers 200 with a JSON array body.
 */
package com.calvodex.o365.client.dashboard.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/Dashboard. */
class DashboardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void answersTheLayoutTabs() throws Exception {
        var response = ProgramRunning.get("/RestAPI/Dashboard?operation=getLayoutTabs");
        assertEquals(200, response.statusCode());
        // Parsing is the assertion: a body that is not a JSON array throws and fails the test.
        new JSONArray(response.body());
    }
}
