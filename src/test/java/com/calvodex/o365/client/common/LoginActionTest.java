/*
 * Checks that a client with no session gets the log-in page, with status 200 and a form that posts
 * to j_security_check.
 */
package com.calvodex.o365.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void beforeLogInTheLoginPageIsShown() throws Exception {
        HttpResponse<String> page = ProgramRunning.send(HttpClient.newHttpClient(), "/Login.do", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("j_security_check"), page.body());
    }
}
