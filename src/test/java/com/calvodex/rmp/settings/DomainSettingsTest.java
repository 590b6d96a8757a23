/*
 * Writes the full set of rows a configured domain has: forest, credentials, domain configuration,
 * controller and backup configuration, all under one id. It then reads the settings page's domain
 * list and checks that the domain is listed with a true flag at index 7. Teardown deletes from the
 * tables keyed by domain_id first, then the credentials and forest rows that the domain row points
 * to.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The domain list of the settings page shows the admin who logs in the domains that the rows name. */
class DomainSettingsTest {

    /**
     * forest_id, credential_id and domain_id are all 9403, so the domain row's forest_id and
     * credential_id point at rows inserted here.
     */
    private static final long DOMAIN = 9403L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the domain's rows as the add path writes them behind the licence check, which refuses the free edition
        ProgramRunning.sql("insert into \"adsforestconfiguration\" (\"forest_id\", \"forest_name\", \"schema_naming_context\") values (?, 'south.test', 'CN=Schema,CN=Configuration,DC=south,DC=test')", DOMAIN);
        // The doubled backslash in the Java literal stores a single backslash in the user name.
        ProgramRunning.sql("insert into \"adscredentials\" (\"credential_id\", \"domain_name\", \"user_name\", \"password\") values (?, 'south.test', 'SOUTH\\Administrator', 'Secret1!')", DOMAIN);
        // The three placeholders are domain_id, forest_id and credential_id, all bound to DOMAIN.
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"domain_flat_name\", \"forest_id\", \"credential_id\","
                + " \"is_authentication_required\", \"is_default_domain\", \"admin_status\", \"default_naming_context\", \"configuration_naming_context\", \"domain_functional_level\", \"status_message\")"
                + " values (?, 'south.test', 'south.test', 'SOUTH', ?, ?, 'true', 'false', 1, 'DC=south,DC=test', 'CN=Configuration,DC=south,DC=test', '7', '')", DOMAIN, DOMAIN, DOMAIN);
        ProgramRunning.sql("insert into \"adsdcconfiguration\" (\"domain_id\", \"domain_controller_name\", \"priority_id\") values (?, 'dc1.south.test', 1)", DOMAIN);
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, 'south.test', true)", DOMAIN);
    }

    @AfterAll
    static void clean() throws Exception {
        // Rows keyed by domain_id go first, before the credentials and forest rows that the domain
        // row refers to, so no row is left pointing at a deleted one.
        for (String table : new String[] {"rmpdomainconfiguration", "adsdcconfiguration", "adsdomainconfiguration"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"domain_id\" = ?", DOMAIN);
        }
        ProgramRunning.sql("delete from \"adscredentials\" where \"credential_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsforestconfiguration\" where \"forest_id\" = ?", DOMAIN);
    }

    @Test
    void theAdminSeesTheDomain() throws Exception {
        // The answer is ignored; this call is made before the domain list is requested.
        ProgramRunning.get("/application/GetTabs");
        // Element 1 of the answer array is the domain list, and each domain is itself an array
        // with its name at index 1.
        JSONArray domains = new JSONArray(ProgramRunning.get("/DomainSettings").body()).getJSONArray(1);
        for (int i = 0; i < domains.length(); i++) {
            // opt returns null instead of throwing when index 1 is absent, and calling equals on
            // the literal handles that null.
            if ("south.test".equals(domains.getJSONArray(i).opt(1))) {
                assertTrue(domains.getJSONArray(i).getBoolean(7));
                return;
            }
        }
        // This is reached only when no entry matched, and the message prints the whole list.
        fail("south.test is not listed: " + domains);
    }
}
