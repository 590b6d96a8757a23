/*
 * Tests the support endpoint: storing a product rating, loading feeds through a proxy configured
 * in conf/proxy.properties, and building a log bundle. The rating values are product parameters
 * that outlast a test, so cleanup removes both of them.
 */
package com.calvodex.o365.client.common;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ProgramRunning;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.io.File;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.util.CommonUtil;

class SupportActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING");
        CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING_LATER_TIME");
    }

    @Test
    void aRatingIsStoredAndEndsTheAskLaterDelay() throws Exception {
        // The ask-later time is set first, so the last assertion shows that storing a rating
        // clears it.
        ProgramRunning.post("/RestAPI/WC/Support", "operation=askMeLater");
        assertNotNull(CommonUtil.getProductParamValue("PRODUCT_RATING_LATER_TIME"));
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Support", "operation=updateRating&PRODUCT_RATING=4").body());
        assertTrue(status.has("sSTATUS"), status.toString());
        assertEquals("4", CommonUtil.getProductParamValue("PRODUCT_RATING"));
        assertNull(CommonUtil.getProductParamValue("PRODUCT_RATING_LATER_TIME"));
    }

    @Test
    void feedsGoThroughTheProxyWithBase64Credentials() throws Exception {
        java.util.List<String> seen = new java.util.ArrayList<>();
        // Port 0 binds any free port. For every path, the server records the Proxy-Authorization
        // header and answers with an empty ITEMS feed.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            byte[] feed = "{\"ITEMS\":[]}\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        proxy.start();
        Path proxyFile = Path.of(System.getProperty("server.home"), "conf", "proxy.properties");
        Files.createDirectories(proxyFile.getParent());
        // The password is stored encrypted. The expected header holds it in clear, so the program
        // decrypts it before encoding "puser:ppw" in Base64.
        Files.writeString(proxyFile, "SERVER_NAME=localhost\nPORT=" + proxy.getAddress().getPort() + "\nUSER_NAME=puser\nPASSWORD="
                + AuthUtil.encryptString("ppw") + "\n");
        try {
            // The header recorded by the local server shows that the feed request went through it.
            JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Support?operation=loadFeeds&URL=http://feeds.internal.test/feed.json").body());
            assertTrue(answer.has("FEEDS"), answer.toString());
            assertEquals("Basic " + Base64.getEncoder().encodeToString("puser:ppw".getBytes(StandardCharsets.UTF_8)), seen.get(0));
        } finally {
            // The proxy file is removed even on failure, so later calls in the same program do not
            // use the proxy.
            Files.deleteIfExists(proxyFile);
            proxy.stop(0);
        }
    }

    @Test
    void theSupportBundleHoldsTheProgramLog() throws Exception {
        ProgramRunning.post("/RestAPI/WC/Support", "operation=compressLogs&FROM_ADDRESS=a@example.test&MAIL_CONTENT=help");
        // Precondition: logs/archive under home.dir holds no other zip, since exactly one is
        // expected.
        File[] zips = new File(System.getProperty("home.dir"), "logs/archive").listFiles();
        assertNotNull(zips);
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // The bundle's server output log must not be empty.
            assertTrue(zip.getEntry("serverout0.txt").getSize() > 0);
        }
    }
}
