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

/** Only the stages that answer without Microsoft's servers: the redirect to the sign-in page and a refused consent. */
class OMPTenantConfigurationTest {

    private static final String UUID = "u03-9840001";

    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the Azure app settings the product ships in its home folder (the test run's home has none)
        config = Path.of(System.getProperty("server.home", System.getProperty("user.dir")), "conf", "o365", "azure-app.json");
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
        HttpResponse<String> authorize = ProgramRunning.get("/AADAuthCode.do?environment=AzureChinaCloud&uuid=" + UUID);
        assertEquals(302, authorize.statusCode(), authorize.body());
        String location = authorize.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("https://login.chinacloudapi.cn/"), location);
        assertTrue(location.contains("state=" + UUID), location);
        assertTrue(location.contains("u03-client"), location);

        HttpResponse<String> cancelled = ProgramRunning.get("/AADAuthCode.do?state=" + UUID + "&error=access_denied&error_subcode=cancel");
        assertEquals(302, cancelled.statusCode(), cancelled.body());
        String next = cancelled.headers().firstValue("Location").orElse("");
        assertTrue(next.endsWith("/AADConfigSuccess.do?stage=-1&state=" + UUID + "&error=access_denied"), next);
    }

    @Test
    void aFailedStepEndsOnTheStatusAnswerInsteadOfForwardingToItself() throws Exception {
        HttpResponse<String> failed = ProgramRunning.get("/AADAuthCode.do?code=o365-code&state=o365-unknown-state");
        assertEquals(302, failed.statusCode(), failed.body());
        String next = failed.headers().firstValue("Location").orElse("");
        assertTrue(next.endsWith("/AADAuthCode.do?action=-1&uuid=o365-unknown-state"), next);
        HttpResponse<String> status = ProgramRunning.get(next.substring(next.indexOf("/AADAuthCode.do")));
        assertEquals("aad.config.error.no_actions_performed", new org.json.JSONObject(status.body()).getString("STATUS"));
    }
}
