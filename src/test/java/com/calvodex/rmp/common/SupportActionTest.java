/*
 * Starts the program and a local HTTP server that serves one fixed forum topic list at /topics. It
 * then calls the program's SupportAction endpoint with that server's URL and checks how the topics
 * become feeds. The server is stopped after all tests. A path with no context, such as /missing,
 * gets the server's not-found answer, which the second test uses as a forum that cannot be read.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SupportActionTest {

    private static HttpServer forum;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Port 0 lets the system pick a free port, so the tests read it back through
        // getAddress().getPort() when they build the URL.
        forum = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        forum.createContext("/topics", exchange -> {
            byte[] body = ("{\"topiclist\":[{\"topicpermalink\":\"backup-fails\",\"recentresponseid\":77,\"topictitle\":\"Backup fails\","
                    + "\"topiccreatedtime\":1700000000000,\"authorscreenname\":\"alice\"}]}").getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, and close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forum.start();
    }

    @AfterAll
    static void stop() {
        forum.stop(0);
    }

    private static JSONArray feeds(String url) throws Exception {
        // The JSON {"URL": url} is URL-encoded so that its quotes and colons survive as the req
        // query parameter.
        String req = URLEncoder.encode(new JSONObject().put("URL", url).toString(), StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/SupportAction?req=" + req).body()).getJSONArray("FEEDS");
    }

    @Test
    void turnsTheForumTopicsIntoFeeds() throws Exception {
        JSONArray feeds = feeds("http://localhost:" + forum.getAddress().getPort() + "/topics");
        assertEquals(1, feeds.length(), feeds.toString());
        assertEquals("Backup fails", feeds.getJSONObject(0).getString("title"));
        assertEquals("alice", feeds.getJSONObject(0).getString("author"));
        // The expected link joins the topic's permalink and its recentresponseid after '#':
        // backup-fails and 77 give ...topic/backup-fails#77.
        assertEquals("https://forums.example/portal/community/topic/backup-fails#77", feeds.getJSONObject(0).getString("link"));
    }

    @Test
    void answersNoFeedsWhenTheForumCannotBeRead() throws Exception {
        assertEquals(0, feeds("http://localhost:" + forum.getAddress().getPort() + "/missing").length());
    }
}
