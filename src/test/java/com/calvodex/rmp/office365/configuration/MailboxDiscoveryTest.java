/*
 * Writes a tenant with one admin and one mailbox, adds that account through addAccount, and waits
 * until the mailbox's guid appears in rmpo365mailboxes with its address. The organization name
 * takes System.nanoTime and the mailbox a random UUID, so each run looks only for rows it created.
 */
package com.calvodex.rmp.office365.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Adding a Microsoft 365 account for backup finds the tenant's mailboxes through the Exchange stand-in. */
class MailboxDiscoveryTest {

    @Test
    void addingTheAccountRecordsTheTenantsMailboxes() throws Exception {
        ProgramRunning.start();
        String org = "tenant" + System.nanoTime();
        String guid = java.util.UUID.randomUUID().toString();
        // The organization gets its own random UUID, separate from the mailbox guid that the poll
        // searches for.
        JSONObject tenant = new JSONObject().put("organization", new JSONObject().put("name", org).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + org + ".test", "Secret1"))
                .put("mailboxes", new JSONArray().put(new JSONObject().put("guid", guid).put("displayName", "Ann Lee")
                        .put("primarySmtpAddress", "ann@" + org + ".test").put("upn", "ann@" + org + ".test").put("type", 0)));
        ProgramRunning.writeTenant(tenant.toString());

        String req = new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + org + ".test").put("PASSWORD", "Secret1")
                .put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1).toString();
        JSONObject added = new JSONObject(ProgramRunning.get("/TenantConfigurationClient.do?methodToCall=addAccount&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        assertTrue(added.getBoolean("isSuccessful"));
        assertEquals(org, added.getString("o365Account"));
        Object address = null;
        // The mailbox row may appear only after addAccount answers, so this re-reads every 200 ms
        // for up to 20 seconds. If the row never appears, address stays null and the assertion
        // fails.
        for (long end = System.currentTimeMillis() + 20_000; address == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            address = ProgramRunning.value("select \"primary_smtp_address\" from \"rmpo365mailboxes\" where \"guid\" = ?", guid);
        }
        assertEquals("ann@" + org + ".test", address);
    }
}
