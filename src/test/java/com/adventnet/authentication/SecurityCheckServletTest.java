/*
 * Checks the form login at /j_security_check from outside the program. Each test tries the token
 * page, logs in and tries the page again, so the status codes show whether a session was opened.
 * The program is started once through ProgramRunning before any test runs.
 */
package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logs in with a client of its own, so the shared session of the other tests is untouched. */
class SecurityCheckServletTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty cookie store and no session.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    private HttpResponse<String> send(String path, String form) throws Exception {
        return ProgramRunning.send(client, path, form);
    }

    @Test
    void theRightPasswordOpensASessionThatLaterRequestsUse() throws Exception {
        String page = "/AppsPaneAction.do?methodToCall=securityTokenValidator";
        assertEquals(401, send(page, null).statusCode());
        // A correct login answers a redirect, and the session cookie it sets is kept in this
        // client's store for the next call.
        assertEquals(302, send("/j_security_check", "j_username=admin&j_password=admin").statusCode());
        assertEquals(200, send(page, null).statusCode());
    }

    @Test
    void aWrongPasswordIsRefusedAndOpensNoSession() throws Exception {
        assertEquals(401, send("/j_security_check", "j_username=admin&j_password=wrong").statusCode());
        // This 401 shows the refused login left no session in this client.
        assertEquals(401, send("/AppsPaneAction.do?methodToCall=securityTokenValidator", null).statusCode());
    }
}
