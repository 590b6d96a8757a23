/*
 * Starts an HTTP server on loopback that serves a one-range CSV at /ip.csv. The test points the
 * system property named by IPInfoProvider.DATA_URL_PROPERTY at that server and runs the task
 * through the engine. It then looks up an address inside the range. clean clears the property and
 * stops the server.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IP geolocation task, run by the task engine under its task name, fetches the IP range file from the configured URL (here a server on localhost) and loads it. */
class IPGeoInfoUpdateTaskTest {

    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Port 0 takes a free port, read back later through getAddress, and backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ip.csv", exchange -> {
            byte[] body = "first,last,country\n\"10.98.30.0\",\"10.98.30.255\",\"zq\"\n".getBytes(StandardCharsets.UTF_8);
            // The fixed length sent is the exact body size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterAll
    static void clean() {
        System.clearProperty(IPInfoProvider.DATA_URL_PROPERTY);
        server.stop(0);
    }

    @Test
    void runFetchesAndLoadsTheRangeFile() throws Exception {
        // The property must point at the server before the run, because that is where the task
        // fetches from.
        System.setProperty(IPInfoProvider.DATA_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/ip.csv");
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(92102, "IPGeoTestSchedule", "IPGeoInfoUpdateTask"));
        assertEquals("ZQ", IPInfoProvider.getCountryCode("10.98.30.7"));
    }
}
