package com.calvodex.ads.fw.util.jumpto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The product list answers (getIntegratedProducts, getIntegratedProductsStatus) are not tested: JumpToHandler reads
 * ADSProducts joined to ADSProductDetails and the schema has no foreign key between them, so the list is always empty.
 */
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
    void testConnectionWithoutAnAddressAnswersError() throws Exception {
        assertEquals("error", ProgramRunning.get("/JumpToAction.do?methodToCall=testConnection").body().trim());
    }

    @Test
    void theJumpToListHasBothProductsWithTheirAddresses() throws Exception {
        String products = ProgramRunning.get("/JumpToAction.do?methodToCall=getIntegratedProducts").body();
        assertTrue(products.contains("\"PRODUCT_NAME\":\"Office365 Manager Plus\""), products);
        assertTrue(products.contains("\"PRODUCT_NAME\":\"RecoveryManager Plus\""), products);
        assertTrue(products.contains("\"HOST\":\"localhost\""), products);
    }
}
