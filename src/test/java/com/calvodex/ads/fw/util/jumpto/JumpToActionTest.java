package com.calvodex.ads.fw.util.jumpto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JumpToActionTest {

    private static HttpServer answering;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        answering = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        answering.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        answering.start();
    }

    @AfterAll
    static void stop() {
        answering.stop(0);
    }

    @Test
    void aProductServerThatAnswersIsReportedAsReachable() throws Exception {
        String url = "http://localhost:" + answering.getAddress().getPort() + "/";
        assertEquals("success", ProgramRunning.post("/JumpToAction.do", "methodToCall=testConnection&URL=" + java.net.URLEncoder.encode(url, "UTF-8")).body().trim());
    }

    @Test
    void aProductWithoutConnectionDetailsIsStillListed() throws Exception {
        ProgramRunning.sql("update \"adsproductdetails\" set \"product_id\" = -2 where \"product_id\" = 2");
        try {
            String products = ProgramRunning.get("/JumpToAction.do?methodToCall=getIntegratedProducts").body();
            assertTrue(products.contains("\"PRODUCT_NAME\":\"" + productName(2) + "\""), products);
        } finally {
            ProgramRunning.sql("update \"adsproductdetails\" set \"product_id\" = 2 where \"product_id\" = -2");
        }
    }

    @Test
    void testConnectionWithoutAnAddressAnswersError() throws Exception {
        assertEquals("error", ProgramRunning.get("/JumpToAction.do?methodToCall=testConnection").body().trim());
    }

    @Test
    void aProductThatWentDownIsReportedAsAChange() throws Exception {
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Object port = ProgramRunning.value("select \"port\" from \"adsproductdetails\" where \"product_id\" = 2");
        ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", closedPort);
        try {
            org.json.JSONObject answer = new org.json.JSONObject(ProgramRunning.get("/JumpToAction.do?methodToCall=pullConnectionResult&2=up").body());
            assertEquals(true, answer.getBoolean("STATUS_CHANGED"), answer.toString());
            assertEquals("down", answer.getString("2"));
        } finally {
            ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", port);
        }
    }

    @Test
    void theJumpToListHasBothProductsWithTheirAddresses() throws Exception {
        String products = ProgramRunning.get("/JumpToAction.do?methodToCall=getIntegratedProducts").body();
        assertTrue(products.contains("\"PRODUCT_NAME\":\"" + productName(1) + "\""), products);
        assertTrue(products.contains("\"PRODUCT_NAME\":\"" + productName(2) + "\""), products);
        assertTrue(products.contains("\"HOST\":\"localhost\""), products);
    }

    /** The product's name in its ADSProducts row. */
    private static Object productName(long productId) throws Exception {
        return ProgramRunning.value("select \"product_name\" from \"adsproducts\" where \"product_id\" = ?", productId);
    }
}
