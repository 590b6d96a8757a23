/*
 * Checks that the monitoring configuration answer covers only licensed accounts. Two accounts are
 * inserted: one licensed and flagged default, one neither. Each has its own polling period. The
 * answer is keyed by account id as text and also carries an ACCOUNTS array. The licensed account
 * must appear in both with its period, and the unlicensed one in neither. Rows are removed by id
 * range afterwards.
 */
package com.calvodex.o365.client.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Fault seen: MonitorHandler.getProfileConfiguation reads DEFAULT_ACCOUNT with getString on the Long
 * SERVER_VALUE when no listed account is flagged default, so the whole answer is {} then.
 */
class MonitoringActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The five placeholders are the id, the domain, the account name, the licence status and
        // the default flag, in that order.
        String account = "insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\", \"is_default_account\") values (?, ?, ?, ?, ?)";
        // the licensed one is flagged default: without a default account the answer fails (see below)
        ProgramRunning.sql(account, 9850051L, "u04licensed.onmicrosoft.com", "u04licensed", true, true);
        ProgramRunning.sql(account, 9850052L, "u04unlicensed.onmicrosoft.com", "u04unlicensed", false, false);
        String config = "insert into \"o365monitortenantconfiguration\" (\"o365_account_id\", \"enabled\", \"polling_period\") values (?, true, ?)";
        // The periods differ, 15 and 30, so a returned 15 can only come from the licensed
        // account's row.
        ProgramRunning.sql(config, 9850051L, 15);
        ProgramRunning.sql(config, 9850052L, 30);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365monitortenantconfiguration\" where \"o365_account_id\" between 9850000 and 9859999");
        // Configuration rows are deleted before the account rows they point to by id.
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" between 9850000 and 9859999");
    }

    @Test
    void answersTheMonitoringConfigurationOfLicensedTenantsOnly() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Monitoring?operation=getProfileConfiguration").body());
        // The keys are account ids as strings, so the id is looked up in its text form.
        JSONObject licensed = answer.getJSONObject("9850051");
        assertEquals(15, licensed.getInt("POLLING_PERIOD"));
        assertTrue(licensed.getBoolean("ENABLED"));
        assertFalse(answer.has("9850052"), answer.toString());
        assertTrue(answer.getJSONArray("ACCOUNTS").toString().contains("u04licensed.onmicrosoft.com"), answer.toString());
        assertFalse(answer.getJSONArray("ACCOUNTS").toString().contains("u04unlicensed"), answer.toString());
    }
}
