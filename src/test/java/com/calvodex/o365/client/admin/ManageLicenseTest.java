/*
 * Checks two license-management answers. A schedule posted with only an account name is refused
 * with an error naming that account. An inserted licensed tenant must show up in the account
 * details.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManageLicenseTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aScheduleWithoutItsDetailsIsRefusedNamingTheAccount() throws Exception {
        String details = "{\"ACCOUNT_NAME\":\"u03-tenant.test\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ManageLicense",
                "operation=addScheduleDetails&SCHEDULE_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).body());
        // The error text ends with the ACCOUNT_NAME from the posted details, and no success key
        // may be set alongside it.
        assertEquals("Added failed: u03-tenant.test", status.getString("eSTATUS"));
        assertFalse(status.has("sSTATUS"));
    }

    @Test
    void theAccountsDetailsListTheLicensedTenants() throws Exception {
        // A high fixed id keeps the inserted account apart from other rows; the finally block
        // deletes it even when the check fails.
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, 'u03-licensed.test', true)", 9203001L);
        try {
            String details = new JSONObject(ProgramRunning.get("/RestAPI/WC/ManageLicense?operation=getAccountsDetails").body()).getJSONArray("ACCOUNT_DETAILS").toString();
            // Matched on the serialized array, with the array as the failure message.
            assertTrue(details.contains("\"O365_ACCOUNT\":\"u03-licensed.test\""), details);
        } finally {
            ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", 9203001L);
        }
    }
}
