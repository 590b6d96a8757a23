/*
 * Runs the whole tenant-configuration flow. The program's /AADAuthCode.do redirects to a sign-in
 * URL, and the test posts the admin's credentials there with its own HttpClient. It then follows
 * the returned code back to the program, steps through stages 0 to 3 and follows the grant
 * redirect. Last it checks the final status and the stored rows. Before all tests the repository's
 * conf/o365/azure-app.json is copied into the server home and TENANT is written through
 * ProgramRunning.writeTenant; clean deletes the copy and removes the tenant. The helpers location
 * and local turn each redirect into the next request made against the program.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tenant-configuration job against the Microsoft 365 stand-in: the admin signs in, the stages run, the consent is given, the tenant is added. */
class OMPTenantSignInTest {

    /**
     * One admin, two domains (the onmicrosoft.com one marked initial) and one user;
     * Office365SettingsTenantTest reuses this tenant.
     */
    static final String TENANT = "{\"organization\":{\"name\":\"Ms365 Test\"},\"admins\":{\"admin@ms365t.onmicrosoft.com\":\"Adm1n!pass\"},"
            + "\"domains\":[{\"id\":\"ms365t.onmicrosoft.com\",\"isInitial\":true},{\"id\":\"ms365t.example\",\"isDefault\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"bob@ms365t.example\",\"displayName\":\"Bob\",\"password\":\"B0b!pass\"}]}";

    /**
     * Used for the sign-in and consent URLs, which are outside the program; a default HttpClient
     * does not follow redirects, so their Location headers stay readable.
     */
    private static final HttpClient CLOUD = HttpClient.newHttpClient();

    private static Path config;

    /**
     * Tenant file from writeTenant, read at the end to find the app id registered in it.
     */
    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        Path home = Path.of(System.getProperty("server.home"));
        config = home.resolve("conf/o365/azure-app.json");
        Files.createDirectories(config.getParent());
        // REPLACE_EXISTING lets a copy left in the home folder by an earlier run be overwritten.
        Files.copy(Path.of("conf/o365/azure-app.json"), config, StandardCopyOption.REPLACE_EXISTING);
        tenant = ProgramRunning.writeTenant(TENANT);
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(config);
        ProgramRunning.removeTenant("ms365t.onmicrosoft.com");
    }

    @Test
    void theTenantsAdminSignsInAndTheTenantIsAddedWithItsAppAndBothDomains() throws Exception {
        // nanoTime makes the state unique per run, so nothing left from earlier runs is matched.
        String uuid = "ms365-" + System.nanoTime();
        String signIn = location(ProgramRunning.get("/AADAuthCode.do?environment=AzureCloud&setRedirectMode=true&referer=http://localhost/&uuid=" + uuid));
        assertTrue(signIn.startsWith("https://login.microsoftonline.com/common/oauth2/authorize?"), signIn);
        // A wrong password must come back as a sign-in page with the error code AADSTS50126, not
        // as a redirect.
        assertTrue(signIn(signIn, "wrong").body().contains("AADSTS50126"));
        // The right password answers a redirect to the program's callback carrying an
        // authorization code.
        String code = location(signIn(signIn, "Adm1n!pass"));
        // The callback page must link to stage 0 under the same state.
        assertTrue(ProgramRunning.get(local(code)).body().contains("AADAuthCode.do?stage=0&amp;state=" + uuid));
        JSONObject stage = null;
        // Each of the four stage requests answers which stage it completed in STAGE_COMPLETED and
        // that stage's result under that name; for example, STAGE_COMPLETED "USER_LOGIN" requires
        // the key "USER_LOGIN" to hold "SUCCESS".
        for (int i = 0; i < 4; i++) {
            stage = new JSONObject(ProgramRunning.get("/AADAuthCode.do?state=" + uuid + "&stage=" + i).body());
            assertEquals("SUCCESS", stage.optString(stage.optString("STAGE_COMPLETED")), stage.toString());
        }
        // The last stage's answer carries GRANT_REDIRECT_URL; requesting it gives the consent and
        // a redirect back to the program.
        String consented = location(CLOUD.send(HttpRequest.newBuilder(URI.create(stage.getString("GRANT_REDIRECT_URL"))).build(), HttpResponse.BodyHandlers.ofString()));
        String end = location(ProgramRunning.get(local(consented)));
        // Two more redirects follow, the callback and then the end page, whose Location must end
        // with the success status key.
        assertTrue(location(ProgramRunning.get(local(end))).endsWith("configStatus=aad.config.success_status_with_data_gather_note"), end);
        Object id = ProgramRunning.value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ? and \"azure_ad_app_status\" = 'SUCCESS'", "ms365t.onmicrosoft.com");
        assertNotNull(id);
        // Both domains listed in TENANT must be stored for the account.
        assertEquals(2L, ((Number) ProgramRunning.value("select count(*) from \"o365domains\" where \"o365_account_id\" = ?", id)).longValue());
        Object appId = ProgramRunning.value("select \"application_id\" from \"o365restapidetails\" where \"o365_account_id\" = ? and \"application_secret\" is not null", id);
        // The application id saved with a secret must be the one registered in the tenant file.
        assertTrue(Files.readString(tenant).contains("\"appId\": \"" + appId + "\""));
    }

    /**
     * Posts the authorize URL's own query plus login and passwd as a form to the same URL; only
     * the password is encoded here because the login is written already encoded.
     */
    private static HttpResponse<String> signIn(String authorizeUrl, String password) throws Exception {
        String form = URI.create(authorizeUrl).getRawQuery() + "&login=admin%40ms365t.onmicrosoft.com&passwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return CLOUD.send(HttpRequest.newBuilder(URI.create(authorizeUrl)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        // A response without Location fails the test with its status and body, which shows where
        // the flow stopped.
        return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError(response.statusCode() + " " + response.body()));
    }

    /**
     * Keeps only path and query so the program's get helper can request the URL.
     */
    private static String local(String url) {
        URI uri = URI.create(url);
        return uri.getRawPath() + "?" + uri.getRawQuery();
    }
}
