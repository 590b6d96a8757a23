/*
 * Registers one enabled product whose http address is a localhost port with no listener, then
 * checks the product list and the status check of /RMPJumpToAction.do. getADSProductDetails must
 * list the row with its display name, host and link target. getIntegratedProductsStatus must
 * report that row down and product 2 up. Rows are found in the returned array by PRODUCT_ID, and
 * both inserted rows are deleted after the tests.
 */
package com.calvodex.rmp.jumpto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.ServerSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jump-to list of products, with one integrated product of the test on a closed localhost port. */
class RMPJumpToActionTest {

    private static final long PRODUCT = 9860201L;
    private static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Binding port 0 lets the system pick a free port. The socket closes on leaving the block,
        // which leaves that port with no listener for the status check.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProgramRunning.sql("insert into \"adsproducts\" (\"product_id\", \"product_name\", \"display_name\", \"is_enabled\", \"tag_name\", \"priority_id\") values (?, 'U05Product', 'U05 Display', true, 'u05', ?)", PRODUCT, PRODUCT);
        ProgramRunning.sql("insert into \"adsproductdetails\" (\"product_id\", \"protocol\", \"host\", \"port\") values (?, 'http', 'localhost', ?)", PRODUCT, closedPort);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsproductdetails\" where \"product_id\" = ?", PRODUCT);
        ProgramRunning.sql("delete from \"adsproducts\" where \"product_id\" = ?", PRODUCT);
    }

    private static JSONObject mine(JSONArray products) {
        return product(products, PRODUCT);
    }

    /**
     * optLong yields 0 for an entry without PRODUCT_ID, so such entries never match the ids asked
     * for here. Null means the id is absent.
     */
    private static JSONObject product(JSONArray products, long id) {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optLong("PRODUCT_ID") == id) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void theProductOfThisProgramAnswersOnThePortItRunsOn() throws Exception {
        // Id 2 is the entry the test expects to be the running program itself, which answers, so
        // its status is up.
        JSONObject product = product(new JSONArray(ProgramRunning.get("/RMPJumpToAction.do?methodToCall=getIntegratedProductsStatus").body()), 2L);
        assertNotNull(product);
        assertEquals("up", product.getString("SERVER_STATUS"), product.toString());
    }

    @Test
    void listsTheEnabledProductWithItsAddress() throws Exception {
        // %7B%7D is the URL-encoded empty object {}. The request still needs a req parameter, as
        // the next test shows.
        JSONObject product = mine(new JSONArray(ProgramRunning.get("/RMPJumpToAction.do?methodToCall=getADSProductDetails&req=%7B%7D").body()));
        assertNotNull(product);
        assertEquals("U05 Display", product.getString("DISPLAY_NAME"));
        assertEquals("localhost", product.getString("HOST"));
        assertTrue(product.getBoolean("IS_INTEGRATED"));
        assertEquals("_blank", product.getString("TARGET"));
    }

    @Test
    void withoutTheReqParameterNothingIsWritten() throws Exception {
        assertEquals("", ProgramRunning.get("/RMPJumpToAction.do?methodToCall=getADSProductDetails").body().trim());
    }

    @Test
    void anIntegratedProductThatDoesNotAnswerIsDown() throws Exception {
        JSONObject product = mine(new JSONArray(ProgramRunning.get("/RMPJumpToAction.do?methodToCall=getIntegratedProductsStatus").body()));
        assertNotNull(product);
        assertEquals("down", product.getString("SERVER_STATUS"));
    }
}
