/*
 * Checks the session's security token: a GET without a token answers a token marked not valid. The
 * same session keeps that token, and only that token is accepted back. Both tests use
 * ProgramRunning's shared, logged-in session.
 */
package com.calvodex.ads.fw.appspane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppsPaneActionTest {

    private static final String PATH = "/AppsPaneAction.do?methodToCall=securityTokenValidator";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theSessionKeepsOneTokenAndAcceptsItBack() throws Exception {
        JSONObject first = new JSONObject(ProgramRunning.get(PATH).body());
        String token = first.getString("TOKEN");
        assertFalse(first.getBoolean("IS_VALID"));
        // This call uses the same session, so the token given before must come back unchanged and
        // now be judged valid.
        JSONObject second = new JSONObject(ProgramRunning.get(PATH + "&securityToken=" + token).body());
        assertEquals(token, second.getString("TOKEN"));
        assertTrue(second.getBoolean("IS_VALID"));
    }

    @Test
    void anotherTokenIsNotValid() throws Exception {
        // Any string other than the session's token is refused, whichever test runs first.
        JSONObject answer = new JSONObject(ProgramRunning.get(PATH + "&securityToken=forged").body());
        assertFalse(answer.getBoolean("IS_VALID"));
    }
}
