package com.calvodex.o365.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.o365.server.authentication.account.UserHandler;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reached through the host's REST API check, as an integrated product's page call (GetURIResponse) forwards it. */
class APIAuthorizationTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aReportNotDelegatedToATechnicianIsRefusedAndTheAdminGetsThrough() throws Exception {
        String domain = (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = 1");
        assertTrue(UserHandler.addUser("apitech34", "Pw-34-api", domain, null, null));
        String url = URLEncoder.encode("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=2", StandardCharsets.UTF_8);
        String form = "isProductUser=true&url=" + url + "&HANDSHAKE_KEY=" + RestAPIKey.getKey() + "&userName=";
        String refused = ProgramRunning.send(HttpClient.newHttpClient(), "/GetURIResponse.do", form + "apitech34").body();
        assertEquals("O0000002", new JSONObject(refused).getString("ERROR_CODE"), refused);
        String admin = ProgramRunning.send(HttpClient.newHttpClient(), "/GetURIResponse.do", form + "admin").body();
        assertFalse(admin.contains("O0000002"), admin);
    }
}
