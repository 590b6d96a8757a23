/*
 * Checks that the security filter lets a request of the shared, logged-in session through to the
 * action with its parameters. A token is fetched by GET and sent back by POST, and the action must
 * judge it valid.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityFilterTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aLoggedInRequestGoesOnToTheActionWithItsParameters() throws Exception {
        String token = new JSONObject(ProgramRunning.get("/AppsPaneAction.do?methodToCall=securityTokenValidator").body()).getString("TOKEN");
        HttpResponse<String> answer = ProgramRunning.post("/AppsPaneAction.do", "methodToCall=securityTokenValidator&securityToken=" + token);
        assertEquals(200, answer.statusCode());
        // The body is passed as the failure message, so a refused request shows what the program
        // answered.
        assertTrue(new JSONObject(answer.body()).getBoolean("IS_VALID"), answer.body());
    }
}
