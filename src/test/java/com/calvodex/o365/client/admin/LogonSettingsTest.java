package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/LogonSettings. */
class LogonSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void answersTheLogonSettings() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/LogonSettings?operation=getLogonSettings").body());
        assertTrue(answer.getJSONObject("CAPTCHA_SETTINGS").has("CAPTCHA_LIMIT"), answer.toString());
    }

    /** With blocking on after 3 bad log-ins, the right password is refused after three wrong ones. */
    @Test
    void threeWrongPasswordsBlockTheAccount() throws Exception {
        String settings = "{\"CAPTCHA_SETTINGS\":{\"IS_COUNTER_ENABLED\":false,\"CAPTCHA_PARAMS\":{\"SHOW_LOGIN_CAPTCHA\":false},\"TIME_TO_RESET\":30},"
                + "\"BLOCKUSER_SETTINGS\":{\"IS_ENABLED\":%s,\"MAX_ATTEMPTS\":3,\"BLOCKING_DURATION\":5,\"RESET_TIME\":5},\"OTHER_SETTINGS\":{\"ENABLE_FORGOT_PWD\":true}}";
        assertTrue(com.calvodex.o365.server.authentication.account.UserHandler.addUser("block26", "Pw-26-blk", (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", 1L), null, null));
        Object userId = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'block26'");
        ProgramRunning.post("/RestAPI/LogonSettings", "operation=updateLogonSettings&LOGON_DETAILS=" + URLEncoder.encode(String.format(settings, true), StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        try {
            assertEquals(302, ProgramRunning.send(client, "/j_security_check", "j_username=block26&j_password=Pw-26-blk").statusCode());
            for (int i = 0; i < 3; i++) {
                assertEquals(401, ProgramRunning.send(client, "/j_security_check", "j_username=block26&j_password=wrong").statusCode());
            }
            assertEquals(401, ProgramRunning.send(client, "/j_security_check", "j_username=block26&j_password=Pw-26-blk").statusCode());
        } finally {
            ProgramRunning.post("/RestAPI/LogonSettings", "operation=updateLogonSettings&LOGON_DETAILS=" + URLEncoder.encode(String.format(settings, false), StandardCharsets.UTF_8));
            com.calvodex.o365.server.admin.TechnicianUserHandler.deleteTechnician(((Number) userId).longValue());
            ProgramRunning.sql("delete from \"adsusersbadloginstatus\" where \"login_name\" = 'block26'");
        }
    }
}
