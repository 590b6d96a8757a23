/*
 * Starts the shared running program once, asks the troubleshoot endpoint to execute, and checks
 * that the JSON answer carries a positive JOB_ID.
 */
package com.calvodex.o365.client.troubleshooting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/Troubleshoot. */
class TroubleshootTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void startsAJobAndAnswersItsId() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/Troubleshoot?operation=execute").body());
        // A missing JOB_ID key makes getLong throw rather than fail the assertion.
        assertTrue(answer.getLong("JOB_ID") > 0, answer.toString());
    }
}
