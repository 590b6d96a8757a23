package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.dashboard.GetDomainDetails;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Editing a domain reads its details from the directory through the Active Directory stand-in and checks the credentials. */
class DomainDetailsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, ?, ?)", 9402L, "woodgrove.test", false);
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"admin_status\") values (?, ?, ?, ?)",
                9402L, "woodgrove.test", "woodgrove.test", 0);
        Path file = Path.of(System.getProperty("server.home"), "winhost/directory.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new JSONObject().put("domains", new JSONArray().put(new JSONObject().put("dnsName", "woodgrove.test").put("netbiosName", "WOODGROVE")
                .put("domainControllers", new JSONArray().put("dc1.woodgrove.test")).put("accounts", new JSONObject().put("administrator", "Secret1")))).toString());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = ?", 9402L);
        ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" in (9402, 9691)");
        ProgramRunning.sql("delete from \"adsdcconfiguration\" where \"domain_id\" = ?", 9691L);
    }

    private static JSONObject edit(String password) throws Exception {
        return edit(editRequest(password).put("isAutoDCSwitch", false));
    }

    /** The edit request of the domain, without the isAutoDCSwitch flag. */
    private static JSONObject editRequest(String password) {
        return new JSONObject().put("domain", "woodgrove.test").put("admin", "administrator").put("pwd", password).put("dc", new JSONArray().put("dc1.woodgrove.test"))
                .put("actionType", 1).put("isDcChange", false);
    }

    private static JSONObject edit(JSONObject req) throws Exception {
        return new JSONObject(ProgramRunning.get("/AddDomainServ/Edit?req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body()).getJSONObject("d");
    }

    @Test
    void theDomainsNamingContextComesFromTheDirectory() throws Exception {
        assertEquals("success", edit("Secret1").getString("errorMsg"));
        assertEquals("DC=woodgrove,DC=test", ProgramRunning.value("select \"default_naming_context\" from \"adsdomainconfiguration\" where \"domain_id\" = ?", 9402L));
    }

    @Test
    void aWrongPasswordIsALogonFailure() throws Exception {
        assertEquals("Logon failure: unknown user name or bad password.", edit("wrong").getString("errorMsg"));
    }

    @Test
    void theDetailsOfADomainWithoutAFlatNameHoldItsDomainControllers() throws Exception {
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_authentication_required\") values (?, ?, 'false')", 9691L, "fabrikam.test");
        ProgramRunning.sql("insert into \"adsdcconfiguration\" (\"domain_id\", \"domain_controller_name\", \"priority_id\") values (?, ?, 1)", 9691L, "dc1.fabrikam.test");
        assertEquals(List.of("dc1.fabrikam.test"), GetDomainDetails.getConfiguredValues("9691").get("DOMAIN_CONTROLLER_LIST"));
    }

    @Test
    void anEditWithoutTheAutoSwitchFlagIsAnswered() throws Exception {
        JSONObject answer = edit(editRequest("Secret1"));
        assertEquals("success", answer.getString("errorMsg"));
    }
}
