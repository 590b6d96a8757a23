/*
 * Tests the forwarding endpoint, which calls another URL of the program on behalf of a named user.
 * With isProductUser the forwarded dashboard call answers as that user; without it the body is
 * empty. Before log-in, the .do path accepts the call only when it carries this server's handshake
 * key.
 */
package com.calvodex.o365.client.common;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetURIResponseTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void forwardsTheCallAsTheNamedProductUser() throws Exception {
        String url = URLEncoder.encode("/o365/RestAPI/WC/Dashboard?operation=getDashboard", StandardCharsets.UTF_8);
        String body = ProgramRunning.get("/RestAPI/WC/GetURIResponse?userName=admin&isProductUser=true&url=" + url).body();
        // The forwarded dashboard reports the admin's user id, 1.
        assertEquals(1L, new JSONObject(body).getLong("UserId"));
    }

    @Test
    void withoutTheUserKindNothingIsForwarded() throws Exception {
        String url = URLEncoder.encode("/o365/RestAPI/WC/Dashboard?operation=getDashboard", StandardCharsets.UTF_8);
        String body = ProgramRunning.get("/RestAPI/WC/GetURIResponse?userName=admin&url=" + url).body();
        assertEquals("", body.trim());
    }

    @Test
    void beforeLogInOnlyACallWithThisServersHandshakeKeyGetsThrough() throws Exception {
        // A new client carries no session from earlier calls.
        var client = java.net.http.HttpClient.newHttpClient();
        String form = "url=/Login.do&userName=admin&isProductUser=true&HANDSHAKE_KEY=";
        for (String key : new String[] {"wrong", com.calvodex.ads.fw.api.RestAPIKey.getKey()}) {
            // The wrong key must give 401 and the server's own key 200.
            assertEquals(key.equals("wrong") ? 401 : 200, ProgramRunning.send(client, "/GetURIResponse.do", form + key).statusCode());
        }
    }
}
