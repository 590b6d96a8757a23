/*
 * Starts a small local HTTP server that answers a fixed RSS document at /feed and asks the
 * SupportAction endpoint to read that URL. It checks the one item's title, link and description
 * under FEEDS. A file URL must get an empty body.
 */
package com.calvodex.rmp.support;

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

    /**
     * The feed server is shared by start, by the test that builds its URL from the bound port, and
     * by stop.
     */
    private static HttpServer feed;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort(); backlog 0 uses the system default.
        feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        feed.createContext("/feed", exchange -> {
            byte[] body = ("<rss version=\"2.0\"><channel><title>News</title><item><title>Release 7</title><link>http://localhost/r7</link>"
                    + "<description>What is new</description></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count of the UTF-8 body, which the header needs, not a
            // character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // close ends the exchange, so the client sees the end of the body.
            exchange.close();
        });
        feed.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        feed.stop(0);
    }

    private static String ask(String url) throws Exception {
        // The URL goes into a JSON object under the key URL, and the whole JSON text is then
        // URL-encoded as req.
        return ProgramRunning.get("/support/SupportAction?req=" + URLEncoder.encode(new JSONObject().put("URL", url).toString(), StandardCharsets.UTF_8)).body();
    }

    @Test
    void answersTheItemsOfTheFeed() throws Exception {
        JSONArray feeds = new JSONObject(ask("http://localhost:" + feed.getAddress().getPort() + "/feed")).getJSONArray("FEEDS");
        assertEquals(1, feeds.length());
        assertEquals("Release 7", feeds.getJSONObject(0).getString("title"));
        assertEquals("http://localhost/r7", feeds.getJSONObject(0).getString("link"));
        assertEquals("What is new", feeds.getJSONObject(0).getString("description"));
    }

    @Test
    void aNonWebAddressIsNotRead() throws Exception {
        // A file-scheme URL gives an empty body, not an error document.
        assertEquals("", ask("file:///etc/hostname"));
    }
}
