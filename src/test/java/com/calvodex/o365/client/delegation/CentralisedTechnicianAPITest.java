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
        JSONObject answer = new JSONObject(ProgramRunning.post("/RestAPI/CentralisedTechnicianAPI", "operation=deleteTechnician").body());
        assertEquals("FAILURE", answer.getString("STATUS"));
    }

    @Test
    void aModifyNamingAUserNotYetKnownAnswersOneReply() throws Exception {
        String users = java.net.URLEncoder.encode("[{\"domainName\":\"u57.test\",\"userList\":[\"u57new\"]}]", "UTF-8");
        String body = ProgramRunning.post("/RestAPI/CentralisedTechnicianAPI", "operation=modifyTechnician&userName=admin&isProductUser=true&userDetails=" + users
                + "&delegations=" + java.net.URLEncoder.encode("{\"Tenant\":[]}", "UTF-8")).body();
        org.json.JSONTokener reply = new org.json.JSONTokener(body);
        reply.nextValue();
        assertEquals(0, reply.nextClean(), body);
    }
}
