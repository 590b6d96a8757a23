/*
 * Stores a domain and its recovery settings, then asks the GET_PASS endpoint of
 * ConfigureRecoverySettings for the default password. The answer's d object must carry the stored
 * password and the domain name. A domain id with no settings must get an empty d object.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigureRecoverySettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The domain name in the answer comes from this row and the password from the recovery
        // settings row; both share id 9405.
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, ?, ?)", 9405L, "recovery.test", true);
        ProgramRunning.sql("insert into \"rmprecoverysettings\" (\"domain_id\", \"force_replicate\", \"password\", \"preserve_pass\", \"recreate_object\") values (?, ?, ?, ?, ?)",
                9405L, false, "Default#Pass1", true, false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = ?", 9405L);
        ProgramRunning.sql("delete from \"rmprecoverysettings\" where \"domain_id\" = ?", 9405L);
    }

    private static JSONObject defaultPassword(long domainId) throws Exception {
        String req = URLEncoder.encode("{\"domainId\":" + domainId + "}", StandardCharsets.UTF_8);
        // getJSONObject throws if d is missing or is not an object, so even the empty case must
        // answer d as an object.
        return new JSONObject(ProgramRunning.get("/ConfigureRecoverySettings/GET_PASS?req=" + req).body()).getJSONObject("d");
    }

    @Test
    void theDefaultPasswordOfADomainIsAnsweredWithItsName() throws Exception {
        JSONObject answer = defaultPassword(9405L);
        assertEquals("Default#Pass1", answer.getString("pwd"));
        assertEquals("recovery.test", answer.getString("domainName"));
    }

    @Test
    void aDomainWithoutRecoverySettingsGetsAnEmptyAnswer() throws Exception {
        // 9406 has no rows in either table; length 0 means d has no keys at all, not keys with
        // empty values.
        assertEquals(0, defaultPassword(9406L).length());
    }
}
