package com.calvodex.o365.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class O365FilterTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aFreshSessionIsLetThroughToTheO365Actions() throws Exception {
        String base = "http://localhost:" + System.getProperty("http.port");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(302, client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // first request of the session (no LAST_ACCESS_TIME yet), then a job poll, then a normal request again
        for (String path : new String[] {"/RestAPI/WC/Reports?operation=getIsDemo", "/RestAPI/WC/Jobs?operation=getCurrentJobs&INIT=true",
                "/RestAPI/WC/Reports?operation=getIsDemo"}) {
            HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, answer.statusCode(), path);
            assertFalse(answer.body().isEmpty(), path);
            new JSONObject(answer.body());
        }
    }

    @Test
    void aRequestWhoseActionFailsAnswersAServerErrorInsteadOfAnEmptyPage() throws Exception {
        // the audit action asked for without its operation
        assertEquals(500, ProgramRunning.get("/RestAPI/WC/Audit").statusCode());
    }
}
