/*
 * Reads and changes the connection settings through their action. getSettings must report the port
 * the program listens on, SSL off, no session expiry, and keystore encryption false. Turning SSL
 * on with the HTTPS port equal to the HTTP port must be refused and leave SSL off. A new HTTP port
 * on a free socket must be saved and then returned by Starter.getHttpPort. That test puts the
 * http.port property back and deletes the written server.xml afterwards.
 */
package com.calvodex.ads.fw.productsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.mfw.Starter;
import com.calvodex.ProgramRunning;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionActionTest {

    /**
     * The HTTP port as a string, taken from the system property once the program has started. It
     * is compared with answers and restored after the port change.
     */
    private static String port;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        port = System.getProperty("http.port");
    }

    @Test
    void settingsAnswerThePortTheProgramListensOn() throws Exception {
        JSONObject settings = new JSONObject(ProgramRunning.get("/ConnectionAction.do?methodToCall=getSettings").body());
        assertEquals(port, settings.getString("HTTP"));
        assertEquals("FALSE", settings.getString("SSL"));
        assertFalse(settings.has("SESSION_EXPIRY_TIME"));
        // KEYSTORE_ENCRYPTION is a JSON boolean, not the "FALSE" string the SSL field uses.
        assertEquals(Boolean.FALSE, settings.get("KEYSTORE_ENCRYPTION"));
    }

    @Test
    void turningSslOnWithTheHttpsPortEqualToTheHttpPortIsRefused() throws Exception {
        // HTTPS is set to the same value as HTTP, which is the conflict the action must refuse.
        String form = "methodToCall=updateSettings&SSL=TRUE&OLD_HTTPS=8443&HTTPS=" + port + "&OLD_HTTP=" + port + "&HTTP=" + port
                + "&IS_KEYSTORE_ENCRYPT_ENABLED=false";
        JSONObject result = new JSONObject(ProgramRunning.post("/ConnectionAction.do", form).body());
        assertEquals("ads.admin.product_settings.connection.select_protocol.https_used", result.getString("eSTATUS"));
        // A fresh read confirms that the refused request did not turn SSL on.
        assertEquals("FALSE", new JSONObject(ProgramRunning.get("/ConnectionAction.do?methodToCall=getSettings").body()).getString("SSL"));
    }

    @Test
    void aNewHttpPortIsWrittenToServerXmlWhereTheNextStartTakesIt() throws Exception {
        int newPort;
        // Binding port 0 and closing the socket gives a port that was free a moment ago, to use as
        // the new HTTP port.
        try (ServerSocket socket = new ServerSocket(0)) {
            newPort = socket.getLocalPort();
        }
        String form = "methodToCall=updateSettings&SSL=FALSE&OLD_HTTPS=8443&HTTPS=8443&OLD_HTTP=" + port + "&HTTP=" + newPort
                + "&IS_KEYSTORE_ENCRYPT_ENABLED=false";
        try {
            JSONObject result = new JSONObject(ProgramRunning.post("/ConnectionAction.do", form).body());
            assertEquals("ads.admin.product_settings.successful_updated", result.getString("sSTATUS"));
            // Clearing the property means getHttpPort cannot answer the old value from it and must
            // take the port from the written configuration.
            System.clearProperty("http.port");
            assertEquals(newPort, Starter.getHttpPort());
        } finally {
            // The property is restored and the written server.xml under home.dir is deleted, so
            // later tests and starts use the original port.
            System.setProperty("http.port", port);
            Files.deleteIfExists(Path.of(System.getProperty("home.dir"), "conf", "server.xml"));
        }
    }
}
