/*
 * Checks the jobs endpoint as the default admin. The module list must hold eight entries in a
 * fixed order, and an unknown job id must give an empty JOB object.
 */
package com.calvodex.o365.client.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobsActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theSuperAdminIsOfferedEveryJobModuleInOrder() throws Exception {
        JSONArray modules = new JSONObject(ProgramRunning.get("/RestAPI/WC/Jobs?operation=getUserModules").body()).getJSONArray("MODULES");
        // -99 comes first as the all-modules choice, and its label key is checked after the loop.
        String[] expected = {"-99", "Reports", "Management", "Automation", "Security", "Export", "Schedule", "Dashboard"};
        // The length is checked first, so an extra or missing module fails with the whole list as
        // the message.
        assertEquals(expected.length, modules.length(), modules.toString());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], modules.getJSONObject(i).getString("SERVER_VALUE"));
        }
        assertEquals("o365.jobs.module_all", modules.getJSONObject(0).getString("CLIENT_VALUE"));
    }

    @Test
    void anUnknownJobHasNoDetails() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Jobs?operation=getJobDetails&JOB_ID=987654321").body());
        // The answer still carries a JOB key, but the object has no fields.
        assertEquals(0, answer.getJSONObject("JOB").length(), answer.toString());
    }
}
