/*
 * Starts the server and checks one error path of the technician API: a delete request that names
 * no technician.
 */
package com.calvodex.o365.client.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/CentralisedTechnicianAPI. */
class CentralisedTechnicianAPITest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void deletingWithoutATechnicianFails() throws Exception {
        // The form carries only the operation and no technician parameters, so the STATUS in the
        // answer must be FAILURE.
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/CentralisedTechnicianAPI", "operation=deleteTechnician").body());
        assertEquals("FAILURE", answer.getString("STATUS"));
    }
}
