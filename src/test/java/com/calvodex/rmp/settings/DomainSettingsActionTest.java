package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DomainSettingsActionTest {

    private static final long DOMAIN = 9870020L;
    private static final String NAME = "u06-delete.test";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_default_domain\", \"admin_status\") values (?, ?, 'false', 1)", DOMAIN, NAME);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" = ?", DOMAIN);
    }

    @Test
    void deleteDomainMarksTheDomainDeleted() throws Exception {
        JSONObject answer = deleteDomain(NAME);
        assertEquals(1, answer.getInt("d"));
        assertEquals(2, ((Number) ProgramRunning.value("select \"admin_status\" from \"adsdomainconfiguration\" where \"domain_id\" = ?", DOMAIN)).intValue());
    }

    @Test
    void deletingAnUnknownDomainAnswersFailure() throws Exception {
        assertEquals(0, deleteDomain("u06-missing.test").getInt("d"));
    }

    @Test
    void aDomainThatWasNeverAddedIsNotVerifiedOnTheClientsWord() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        ProgramRunning.send(client, "/j_security_check", "j_username=admin&j_password=admin");
        ProgramRunning.send(client, "/application/GetTabs", null);
        String req = new JSONObject().put("errorMsg", "success").put("domain", "u65-never-added.test").toString();
        JSONObject answer = new JSONObject(ProgramRunning.send(client, "/DomainSettingsAction/IsDomainAdded", "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        assertFalse(answer.getJSONObject("d").getBoolean("isVerified"));
    }

    private static JSONObject deleteDomain(String domain) throws Exception {
        String req = new JSONObject().put("domain", domain).toString();
        return new JSONObject(ProgramRunning.post("/DomainSettingsAction/DeleteDomain", "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

}
