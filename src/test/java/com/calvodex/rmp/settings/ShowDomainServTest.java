/*
 * Inserts credentials, a domain that points at them and one controller for that domain. It then
 * lists ShowDomainServ and checks that the entry with the domain's name shows the credential user
 * name and the controller name.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShowDomainServTest {

    private static final long DOMAIN = 9183L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Runs the teardown first so that rows left by an aborted earlier run do not clash with
        // the inserts below.
        clean();
        ProgramRunning.sql("insert into \"adscredentials\" (\"credential_id\", \"domain_name\", \"user_name\", \"password\") values (?, 'show.test', 'backupadmin', 'x')", DOMAIN);
        // credential_id is bound to DOMAIN, the same value used as the credentials row's id, which
        // links the two rows.
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"credential_id\") values (?, 'show.test', ?)", DOMAIN, DOMAIN);
        ProgramRunning.sql("insert into \"adsdcconfiguration\" (\"domain_id\", \"domain_controller_name\", \"priority_id\") values (?, 'dc1.show.test', 1)", DOMAIN);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsdcconfiguration\" where \"domain_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adscredentials\" where \"credential_id\" = ?", DOMAIN);
    }

    @Test
    void listsEachDomainWithItsControllerAndCredentials() throws Exception {
        JSONArray domains = new JSONArray(ProgramRunning.get("/ShowDomainServ").body());
        JSONObject domain = null;
        for (int i = 0; i < domains.length(); i++) {
            // The last matching entry is kept; if none matches, domain stays null and the asserts
            // below throw a NullPointerException.
            domain = "show.test".equals(domains.getJSONObject(i).getString("domainName")) ? domains.getJSONObject(i) : domain;
        }
        // credentials is expected to hold the user name from the credentials row.
        assertEquals("backupadmin", domain.getString("credentials"));
        assertEquals("dc1.show.test", domain.getString("dc"));
    }
}
