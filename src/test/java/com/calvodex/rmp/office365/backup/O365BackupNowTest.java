/*
 * Runs one backup end to end over HTTP. It writes a tenant with one admin and no mailboxes, adds
 * the account, creates a daily schedule on the lowest-numbered registered repository, and triggers
 * backupNow. It then polls the operation table until the run's status is 4 or 30 seconds pass, and
 * checks the message of the step with status 0. The organization name carries System.nanoTime, so
 * each run finds only its own rows.
 */
package com.calvodex.rmp.office365.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A mailbox backup scheduled on the tenant's account and run now goes from the action to the backup run, which
 * stops at the licence verification (the product has no licence).
 */
class O365BackupNowTest {

    private static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramRunning.get("/O365BackupClient.do?methodToCall=" + method + "&req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body());
    }

    @Test
    void backupNowRunsTheScheduledBackupUpToTheLicenceCheck() throws Exception {
        ProgramRunning.start();
        String org = "bkp" + System.nanoTime();
        ProgramRunning.writeTenant(new JSONObject().put("organization", new JSONObject().put("name", org).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + org + ".test", "Secret1")).put("mailboxes", new JSONArray()).toString());
        // The @ of the account name is sent already encoded as %40, and the whole req is
        // URL-encoded again when sent.
        String add = new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + org + ".test").put("PASSWORD", "Secret1")
                .put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1).toString();
        ProgramRunning.get("/TenantConfigurationClient.do?methodToCall=addAccount&req=" + URLEncoder.encode(add, StandardCharsets.UTF_8));
        // The added account is found by its o365_account value, which is the organization name.
        Object account = ProgramRunning.value("select \"o365_account_id\" from \"rmpo365accountconfiguration\" where \"o365_account\" = ?", org);
        // the start registers the ES nodes where it finds ES/bin; the test home has none
        com.calvodex.rmp.es.node.ESNodeDetails.registerAllNodeObjects();
        // min picks the lowest repository id, so the choice is the same whenever several nodes are
        // registered.
        Object repository = ProgramRunning.value("select min(\"repository_id\") from \"rmpesnodesdetails\"");
        Object node = ProgramRunning.value("select \"node_name\" from \"rmpesnodesdetails\" where \"repository_id\" = ?", repository);

        JSONObject created = call("createSchedule", new JSONObject().put("scheduleName", org).put("accountId", account).put("retentionType", 0)
                .put("retentionCount", 30).put("repositoryId", repository).put("excludedFolderIDs", new JSONArray()).put("mailboxIds", new JSONArray())
                .put("nodeName", node).put("dwm", "Daily").put("dow", "0").put("day", "0").put("hrs", "2").put("mins", "30"));
        long backup = created.getLong("BACKUP_ID");
        // Both ids come from the createSchedule answer. Only status true is checked here, and the
        // run's outcome is read from the database afterwards.
        assertEquals(true, call("backupNow", new JSONObject().put("backupId", backup).put("scheduleId", created.getLong("SCHEDULE_ID"))).getBoolean("status"));
        Object status = null;
        // Reads every 200 ms until status equals Integer 4 or the 30-second deadline passes.
        // Integer.valueOf(4).equals fails for a Long, so the column must come back as an Integer.
        for (long end = System.currentTimeMillis() + 30_000; !Integer.valueOf(4).equals(status) && System.currentTimeMillis() < end; Thread.sleep(200)) {
            status = ProgramRunning.value("select \"backup_status\" from \"rmpo365backupoperation\" where \"backup_id\" = ?", backup);
        }
        assertEquals(4, status);
        assertEquals("License has expired. Please upgrade your license.", ProgramRunning.value("select \"backup_step_message\" from \"rmpo365backupsteps\" s join "
                + "\"rmpo365backupoperation\" o on o.\"backup_identifier\" = s.\"backup_identifier\" where o.\"backup_id\" = ? and s.\"backup_step_status\" = 0", backup));
    }
}
