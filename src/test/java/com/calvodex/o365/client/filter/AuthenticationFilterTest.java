/*
 * Sends two unauthenticated requests to the sign-in paths under /webclient and checks how the
 * filter answers each.
 */
package com.calvodex.o365.client.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationFilterTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void verifyUserWithoutAStartedSignInIsAnsweredByTheLoginPage() throws Exception {
        // No sign-in was started in this session, so the body must be the login page with its form
        // fields.
        var response = ProgramRunning.get("/webclient/VerifyUser?userName=someone%40slice02.test");
        // the filter forwards to the login page
        assertTrue(response.body().contains("j_security_check") && response.body().contains("isVerifyUser"), response.body());
    }

    @Test
    void grantAccessWithAStateNotStartedInThisSessionIsNotHandled() throws Exception {
        // The state value was never issued in this session, so the answer must be 404, with no
        // Location redirect and no login page in the body.
        var response = ProgramRunning.get("/webclient/GrantAccess?state=forged02&tenant=t&admin_consent=True");
        assertEquals(404, response.statusCode());
        assertTrue(response.headers().firstValue("Location").isEmpty());
        assertFalse(response.body().contains("Login.jsp"), response.body());
    }
}
