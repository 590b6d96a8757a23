/*
 * Tests the redirect on the first clientSync request of a session. Each test signs in on a fresh
 * HTTP client with its own cookie store, so the clientSync call is the first of a new session, and
 * sends a chosen Referer. A referer on the same host must come back as a 302 to that page; one on
 * another host must get no redirect and no Location header.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductSettingsTest {

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The server port is read from the http.port system property.
        base = "http://localhost:" + System.getProperty("http.port");
    }

    /** The first request of a new session of its own, to /clientSync with the given referer. */
    private static HttpResponse<String> firstClientSync(String referer) throws Exception {
        // A new CookieManager per call keeps the session cookie from the login for the clientSync
        // request and apart from other calls.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        // A form login answered with 302 is taken as success before clientSync is sent.
        assertEquals(302, login.statusCode());
        return client.send(HttpRequest.newBuilder(URI.create(base + "/clientSync")).header("Referer", referer).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theFirstClientSyncOfASessionGoesBackToTheSameHostPage() throws Exception {
        HttpResponse<String> answer = firstClientSync(base + "/index.html#backup");
        assertEquals(302, answer.statusCode());
        // The fragment #backup is kept in the Location header.
        assertEquals(base + "/index.html#backup", answer.headers().firstValue("Location").orElse(""));
    }

    @Test
    void aRefererOfAnotherHostIsNotFollowed() throws Exception {
        HttpResponse<String> answer = firstClientSync("http://elsewhere.example/phish");
        assertNotEquals(302, answer.statusCode());
        // orElse gives an empty string when Location is absent, so this asserts there is no
        // Location header at all.
        assertEquals("", answer.headers().firstValue("Location").orElse(""));
    }
}
