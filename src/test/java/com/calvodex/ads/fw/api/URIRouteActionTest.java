/*
 * Checks the routing action that fetches pages of an integrated product. Without a product id it
 * answers an empty 200. With product 2 pointed at this program's own HTTP port, the routed
 * Login.do page comes back.
 */
package com.calvodex.ads.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class URIRouteActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aRequestWithoutAProductIsAnsweredEmpty() throws Exception {
        HttpResponse<String> answer = ProgramRunning.get("/URIRouteAction.do?url=/x.png");
        assertEquals(200, answer.statusCode());
        assertEquals("", answer.body());
    }

    @Test
    void aPageOfAnIntegratedProductComesFromItsServer() throws Exception {
        // the integrated product's server is this one: its GET_URI_RESPONSE call carries the handshake key
        Object port = ProgramRunning.value("select \"port\" from \"adsproductdetails\" where \"product_id\" = 2");
        // The saved port was read first and is put back in finally. Other tests then see product 2
        // as before, even when the assertion fails.
        ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", Integer.parseInt(System.getProperty("http.port")));
        try {
            String page = ProgramRunning.get("/URIRouteAction.do?productId=2&isAction=true&url=/Login.do&userName=admin&isProductUser=true").body();
            // The routed answer counts as the Login.do page when it carries j_security_check. The
            // body is the failure message.
            assertTrue(page.contains("j_security_check"), page);
        } finally {
            ProgramRunning.sql("update \"adsproductdetails\" set \"port\" = ? where \"product_id\" = 2", port);
        }
    }
}
