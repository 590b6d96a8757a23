/*
 * Stores one domain's recovery settings and its name, then calls RecoverySettings/GET_PASS. The
 * answer's d object must carry the password and the domain name. For an id with no settings, d
 * must be empty.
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

class RecoverySettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Stored with force_replicate true, preserve_pass false and recreate_object true; only the
        // password is read back.
        ProgramRunning.sql("insert into \"rmprecoverysettings\" (\"domain_id\", \"force_replicate\", \"password\", \"preserve_pass\", \"recreate_object\") values (?, ?, ?, ?, ?)",
                9901L, true, "Secret@1", false, true);
        // This row carries only the id and the domain name; is_backup_configured is left to its
        // column default.
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\") values (?, ?)", 9901L, "recovery.test");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmprecoverysettings\" where \"domain_id\" = ?", 9901L);
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = ?", 9901L);
    }

    private static JSONObject defaultPassword(long domainId) throws Exception {
        String req = URLEncoder.encode("{\"domainId\":" + domainId + "}", StandardCharsets.UTF_8);
        // getJSONObject throws unless d is an object, so the empty case must still be answered as
        // an object.
        return new JSONObject(ProgramRunning.get("/RecoverySettings/GET_PASS?req=" + req).body()).getJSONObject("d");
    }

    @Test
    void getPassAnswersTheDomainsDefaultPasswordAndName() throws Exception {
        JSONObject answer = defaultPassword(9901L);
        assertEquals("Secret@1", answer.getString("pwd"));
        assertEquals("recovery.test", answer.getString("domainName"));
    }

    @Test
    void getPassForADomainWithoutSettingsAnswersNothing() throws Exception {
        // 9902 has no rows in either table, so d comes back with no keys.
        assertEquals(0, defaultPassword(9902L).length());
    }
}
