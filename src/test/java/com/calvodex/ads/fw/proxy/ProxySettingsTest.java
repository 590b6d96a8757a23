/*
 * Stores proxy settings through ProxyHandler, then reads them back over the settings action. The
 * answer must omit the password while the handler still keeps it. Finally a post disables the
 * proxy and the flag must read false.
 */
package com.calvodex.ads.fw.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxySettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void storedProxyIsAnsweredWithoutItsPassword() throws Exception {
        ProxyHandler.setProxySettings(new JSONObject().put("SERVER_NAME", "proxy.internal.test").put("PORT", "3128")
                .put("USER_NAME", "svc").put("PASSWORD", "s3cret"));
        HttpResponse<String> response = ProgramRunning.get("/ProxySettings.do?methodToCall=getProxySettings");
        assertEquals(200, response.statusCode());
        JSONObject settings = new JSONObject(response.body());
        // ENABLE_PROXY is not in the stored object, yet the answer is expected to report it as
        // true.
        assertEquals(true, settings.getBoolean("ENABLE_PROXY"));
        assertEquals("proxy.internal.test", settings.getString("SERVER_NAME"));
        assertEquals("3128", settings.getString("PORT"));
        assertEquals("svc", settings.getString("USER_NAME"));
        assertFalse(settings.has("PASSWORD"));
        assertEquals("s3cret", ProxyHandler.getProxySettings().getString("PASSWORD"));

        // The proxy is left disabled after the test.
        ProgramRunning.post("/ProxySettings.do", "methodToCall=proxySettings&ENABLE_PROXY=false");
        assertEquals(false, new JSONObject(ProgramRunning.get("/ProxySettings.do?methodToCall=getProxySettings").body()).getBoolean("ENABLE_PROXY"));
    }
}
