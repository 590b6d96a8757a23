package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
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

    private static Path proxyFile;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        proxyFile = Path.of(System.getProperty("server.home"), "conf", "proxy.properties");
        Files.deleteIfExists(proxyFile);
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(proxyFile);
    }

    @Test
    void answersTheStoredProxyWithoutItsPassword() throws Exception {
        Files.createDirectories(proxyFile.getParent());
        Files.writeString(proxyFile, "SERVER_NAME=proxy.internal.test\nPORT=3128\nUSER_NAME=proxyuser\nPASSWORD="
                + com.adventnet.authentication.util.AuthUtil.encryptString("proxysecret") + "\n");
        try {
            JSONObject proxy = new JSONObject(ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getProxySettings").body());
            assertEquals("proxy.internal.test", proxy.getString("SERVER_NAME"));
            assertEquals("3128", proxy.getString("PORT"));
            assertEquals("proxyuser", proxy.getString("USER_NAME"));
            assertEquals("", proxy.getString("PASSWORD"));
        } finally {
            Files.deleteIfExists(proxyFile);
        }
    }

    @Test
    void aProxyThatCannotBeReachedIsRefusedAndNotStored() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String proxy = "{\"SERVER_NAME\":\"localhost\",\"PORT\":\"" + closedPort + "\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings",
                "operation=updateProxySettings&PROXY_SETTINGS=" + URLEncoder.encode(proxy, StandardCharsets.UTF_8)).body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(Files.exists(proxyFile));
        assertEquals("{}", ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getProxySettings").body().trim());
    }

    @Test
    void aPortInUseIsRefusedAsSuch() throws Exception {
        try (ServerSocket inUse = new ServerSocket(0)) {
            String settings = "{\"IS_SSL_ENABLED\":false,\"HTTP_PORT\":\"" + inUse.getLocalPort() + "\",\"HTTPS_PORT\":\"8443\"}";
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ProductSettings",
                    "operation=updateSettings&PRODUCT_SETTINGS=" + URLEncoder.encode(settings, StandardCharsets.UTF_8)).body());
            assertEquals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.admin.product_settings.connection.select_protocol.http_used"),
                    status.getString("eSTATUS"));
        }
    }

    @Test
    void settingsAnswerTheStoredProductSettings() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/RestAPI/WC/ProductSettings?operation=getSettings").body());
        assertEquals("INFO", settings.getString("LOG_LEVEL"));
    }
}
