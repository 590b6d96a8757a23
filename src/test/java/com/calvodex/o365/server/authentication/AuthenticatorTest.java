package com.calvodex.o365.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.UserHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician of the tenant's second domain logs in on the log-in page with the tenant's password for the user. */
class AuthenticatorTest {

    private static final String TENANT = "{\"admins\":{\"admin@ms365l.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"ms365l.onmicrosoft.com\",\"isInitial\":true},"
            + "{\"id\":\"ms365l.example\"}],\"users\":[{\"userPrincipalName\":\"bob@ms365l.example\",\"password\":\"B0b!pass\"}]}";

    private static final HttpClient BROWSER = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        ProgramRunning.addTenant("ms365l.onmicrosoft.com", "Adm1n!pass");
        // the technician's rows as the add path writes them behind the licence check, which refuses the free edition
        assertTrue(UserHandler.addUser("bob", "", "ms365l.example", AuthConstants.O365_USER, "admin"));
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.removeTenant("ms365l.onmicrosoft.com");
        ProgramRunning.sql("update \"aaauserstatus\" set \"status\" = 'DISABLED' where \"user_id\" = ?", UserHandler.getUserId("bob", "ms365l.example"));
    }

    @Test
    void aUserOfTheSecondDomainLogsInWithTheTenantsPasswordAndAWrongOneIsRefused() throws Exception {
        HttpResponse<String> refused = logIn("Wrong!pass");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body().contains("o365.admin.office_365_stgs.exception.invalid_username_password"), refused.body());
        assertEquals(401, accounts().statusCode());

        HttpResponse<String> in = logIn("B0b!pass");
        assertEquals("/", in.headers().firstValue("Location").orElse(in.statusCode() + " " + in.body()));
        assertEquals(200, accounts().statusCode());
    }

    @Test
    void theSecondProductsAdminLogsInWithItsOwnPasswordAndAWrongOneIsRefused() throws Exception {
        // the rmp admin, enabled past the licence's technician count that the start applies
        ProgramRunning.sql("update \"aaauserstatus\" set \"status\" = 'ACTIVE' where \"user_id\" = 2");
        try {
            String form = "j_username=admin&domainName=" + URLEncoder.encode((String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", 2L), StandardCharsets.UTF_8) + "&j_password=";
            assertEquals(401, ProgramRunning.send(HttpClient.newHttpClient(), "/j_security_check", form + "wrong").statusCode());
            HttpResponse<String> in = ProgramRunning.send(HttpClient.newHttpClient(), "/j_security_check", form + "admin");
            assertEquals("/", in.headers().firstValue("Location").orElse(in.statusCode() + " " + in.body()));
        } finally {
            ProgramRunning.sql("update \"aaauserstatus\" set \"status\" = 'DISABLED' where \"user_id\" = 2");
        }
    }

    private static HttpResponse<String> logIn(String password) throws Exception {
        return ProgramRunning.send(BROWSER, "/j_security_check", "j_username=bob&j_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&domainName=ms365l.example");
    }

    private static HttpResponse<String> accounts() throws Exception {
        return ProgramRunning.send(BROWSER, "/RestAPI/WC/Office365Settings?operation=getAccounts", null);
    }
}
