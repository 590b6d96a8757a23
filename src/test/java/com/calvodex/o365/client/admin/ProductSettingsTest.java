/*
 * Exercises the product-settings REST operation against the started program. Proxy settings are
 * read back from a properties file under server.home/conf. A proxy whose port is closed is
 * refused, while one that a local stub answers is written to the Windows registry and cleared
 * again by a reset. A port in use and the log level are checked as well. The proxy file is shared
 * static state: it is deleted before all tests, after all tests and by the test that writes it, so
 * each proxy test starts with no stored proxy.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.winhost.WindowsHost;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

class ProductSettingsTest {

    /**
     * Location of conf/proxy.properties under the server.home system property, resolved once in
     * start and used by every test and by cleanup.
     */
    private static Path proxyFile;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        proxyFile = Path.of(System.getProperty("server.home"), "conf", "proxy.properties");
        // Starting with no file means no stored proxy, which the unreachable-proxy test relies on
        // when it expects an empty object back.
        Files.deleteIfExists(proxyFile);
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(proxyFile);
    }

    @Test
    void answersTheStoredProxyWithoutItsPassword() throws Exception {
        Files.createDirectories(proxyFile.getParent());
        // Only the password is stored encrypted through AuthUtil.encryptString; the last assertion
        // requires the answer to give PASSWORD as empty rather than echo or decrypt it.
        Files.writeString(proxyFile, "SERVER_NAME=proxy.internal.test\nPORT=3128\nUSER_NAME=proxyuser\nPASSWORD="
                + com.adventnet.authentication.util.AuthUtil.encryptString("proxysecret") + "\n");
        try {
            JSONObject proxy = new JSONObject(ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getProxySettings").body());
            assertEquals("proxy.internal.test", proxy.getString("SERVER_NAME"));
            assertEquals("3128", proxy.getString("PORT"));
            assertEquals("proxyuser", proxy.getString("USER_NAME"));
            assertEquals("", proxy.getString("PASSWORD"));
        } finally {
            // Deleting in finally keeps this stored proxy from reaching the other tests even when
            // an assertion fails.
            Files.deleteIfExists(proxyFile);
        }
    }

    @Test
    void aProxyThatCannotBeReachedIsRefusedAndNotStored() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket right away leaves a port
        // nothing listens on, so the proxy check cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String proxy = "{\"SERVER_NAME\":\"localhost\",\"PORT\":\"" + closedPort + "\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings",
                "operation=updateProxySettings&PROXY_SETTINGS=" + URLEncoder.encode(proxy, StandardCharsets.UTF_8)).body());
        // Error answers carry eSTATUS, and the whole answer is passed as the failure message so a
        // failing run shows what came back.
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(Files.exists(proxyFile));
        // Because the refused proxy was not stored, getProxySettings answers an empty JSON object.
        assertEquals("{}", ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getProxySettings").body().trim());
    }

    @Test
    void aPortInUseIsRefusedAsSuch() throws Exception {
        // The socket stays open for the whole block, so the port sent as HTTP_PORT is occupied
        // while updateSettings checks it.
        try (ServerSocket inUse = new ServerSocket(0)) {
            String settings = "{\"IS_SSL_ENABLED\":false,\"HTTP_PORT\":\"" + inUse.getLocalPort() + "\",\"HTTPS_PORT\":\"8443\"}";
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings",
                    "operation=updateSettings&PRODUCT_SETTINGS=" + URLEncoder.encode(settings, StandardCharsets.UTF_8)).body());
            // The expected error is the exact localized text for an HTTP port in use, taken from
            // the same resource bundle the handler uses.
            assertEquals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.admin.product_settings.connection.select_protocol.http_used"),
                    status.getString("eSTATUS"));
        }
    }

    @Test
    void settingsAnswerTheStoredProductSettings() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getSettings").body());
        assertEquals("INFO", settings.getString("LOG_LEVEL"));
    }

    /** Through a proxy on this machine (it answers every request itself): the registry gets the proxy, the reset takes it out. */
    @Test
    void theProxyIsWrittenToTheRegistryAndResetRemovesIt() throws Exception {
        // Stub proxy on loopback with a free port; every request gets status 200 with no body
        // (length -1), so any check through it succeeds.
        HttpServer proxyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxyServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        proxyServer.start();
        // Per-user Internet Settings key, where ProxyServer holds host:port and ProxyEnable the
        // on/off flag.
        String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
        try {
            String proxy = "{\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"" + proxyServer.getAddress().getPort() + "\",\"USER_NAME\":\"pu\",\"PASSWORD\":\"pw\"}";
            JSONObject updated = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings",
                    "operation=updateProxySettings&PROXY_SETTINGS=" + URLEncoder.encode(proxy, StandardCharsets.UTF_8)).body());
            // Success answers carry sSTATUS.
            assertTrue(updated.has("sSTATUS"), updated.toString());
            assertEquals("127.0.0.1:" + proxyServer.getAddress().getPort(), WindowsHost.readRegistry(key, "ProxyServer"));
            JSONObject reset = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings", "operation=resetProxySettings").body());
            assertTrue(reset.has("sSTATUS"), reset.toString());
            // After the reset the ProxyServer value is gone, so readRegistry yields null, and
            // ProxyEnable reads "0".
            assertNull(WindowsHost.readRegistry(key, "ProxyServer"));
            assertEquals("0", WindowsHost.readRegistry(key, "ProxyEnable"));
        } finally {
            // stop(0) shuts the stub at once, and doing it in finally frees the port even when an
            // assertion fails.
            proxyServer.stop(0);
        }
    }
}
