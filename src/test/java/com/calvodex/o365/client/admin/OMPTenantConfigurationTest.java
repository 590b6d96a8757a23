/*
 * Drives /AADAuthCode.do up to the points that need no answer from the cloud, reading redirect
 * Location headers and the pages they lead to. Before all tests a minimal azure-app.json is
 * written under the server home's conf/o365 folder, holding a client id for the China cloud and
 * two stages. If a file is already there it is kept, and config is set to null, which tells clean
 * not to delete it. Each test uses its own state value, so the tests do not depend on each other's
 * order.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Only the stages that answer without Microsoft's servers: the redirect to the sign-in page, a refused consent and the status page. */
class OMPTenantConfigurationTest {

    private static final String UUID = "u03-9840001";

    /**
     * Path of the settings file written by start, or null when an existing file was kept.
     */
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the Azure app settings the product ships in its home folder (the test run's home has none)
        config = Path.of(System.getProperty("server.home", System.getProperty("user.dir")), "conf", "o365", "azure-app.json");
        // An existing file is not overwritten; nulling config keeps clean from deleting it.
        if (Files.exists(config)) {
            config = null;
            return;
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"client_id\":{\"AzureChinaCloud\":\"u03-client\"},\"stages\":[{\"STAGE\":\"USER_LOGIN\"},{\"STAGE\":\"GRANT_ACCESS\"}]}");
    }

    @AfterAll
    static void clean() throws Exception {
        if (config != null) {
            Files.deleteIfExists(config);
        }
    }

    @Test
    void authorizeRedirectsToTheCloudsSignInAndARefusedConsentEndsOnTheSuccessPageWithTheError() throws Exception {
        // The uuid passed here comes back as the OAuth state parameter, which the later callback
        // uses to find this flow.
        HttpResponse<String> authorize = ProgramRunning.get("/AADAuthCode.do?environment=AzureChinaCloud&uuid=" + UUID);
        assertEquals(302, authorize.statusCode(), authorize.body());
        String location = authorize.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("https://login.chinacloudapi.cn/"), location);
        assertTrue(location.contains("state=" + UUID), location);
        // The client id written for AzureChinaCloud must appear in the sign-in URL.
        assertTrue(location.contains("u03-client"), location);

        // Calls back with the same state and a refused consent, as the cloud does when the admin
        // cancels.
        HttpResponse<String> cancelled = ProgramRunning.get("/AADAuthCode.do?state=" + UUID + "&error=access_denied&error_subcode=cancel");
        assertEquals(302, cancelled.statusCode(), cancelled.body());
        String next = cancelled.headers().firstValue("Location").orElse("");
        // The cancelled flow is redirected with stage=-1, its state and the error.
        assertTrue(next.endsWith("/AADConfigSuccess.do?stage=-1&state=" + UUID + "&error=access_denied"), next);
        // The Location may be absolute, so only the part from /AADConfigSuccess.do on is requested
        // from the program.
        HttpResponse<String> page = ProgramRunning.get(next.substring(next.indexOf("/AADConfigSuccess.do")));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<dd>access_denied</dd>"), page.body());
    }

    @Test
    void aRefusedConsentOnlyRequestEndsOnTheStatusPageAndTheStatusStepGivesTheRefusal() throws Exception {
        // getConsentURL=true starts a consent-only flow for an existing app, and its uuid becomes
        // the state matched below.
        HttpResponse<String> consent = ProgramRunning.get("/AADAuthCode.do?getConsentURL=true&uuid=o3652-consent&ENVIRONMENT=AzureCloud&TENANT_NAME=o3652.onmicrosoft.com&APP_ID=o3652-app&APP_VERSION=3");
        assertEquals(302, consent.statusCode(), consent.body());
        HttpResponse<String> refused = ProgramRunning.get("/AADAuthCode.do?state=o3652-consent&error=access_denied&error_subcode=cancel");
        // Unlike the full flow, the refusal here is answered with a 200 page linking to the status
        // step action=-1, not with a redirect.
        assertEquals(200, refused.statusCode(), refused.body());
        // The ampersand is HTML-escaped because the link sits in page markup.
        assertTrue(refused.body().contains("AADAuthCode.do?action=-1&amp;uuid=o3652-consent"), refused.body());
        HttpResponse<String> status = ProgramRunning.get("/AADAuthCode.do?action=-1&uuid=o3652-consent");
        // The status step answers JSON whose STATUS holds the message key for a cancelled consent.
        assertEquals("aad.config.error.user_cancelled", new org.json.JSONObject(status.body()).getString("STATUS"));
    }

    @Test
    void aFailedStepEndsOnTheStatusPage() throws Exception {
        // This state was never started, so the step fails and the page shows the state.
        HttpResponse<String> failed = ProgramRunning.get("/AADAuthCode.do?code=o365-code&state=o365-unknown-state");
        assertEquals(200, failed.statusCode(), failed.body());
        assertTrue(failed.body().contains("<dd>o365-unknown-state</dd>"), failed.body());
    }
}
