package com.calvodex.rmp.office365.flowhandler.mailbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.flowhandler.restore.Restore;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A mailbox backup and restore run up to the licence checks (the product's, and the mailbox's, which no mailbox passes
 * without a licence; a restore started on the restore page stops at the product's). Behind them: the mailbox thread's
 * folder thread stores a folder's items of the tenant file in the mailbox's backup index, and the mailbox restore
 * thread writes them into a mailbox of the tenant file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailboxBackupAndRestoreTest {

    private static final HttpClient ES = HttpClient.newHttpClient();
    private static final String ORG = "mbx" + System.nanoTime();
    private static final String ANN = "ann@" + ORG + ".test";
    private static final String BOB = "bob@" + ORG + ".test";
    private static Path file;
    private static JSONObject tenant;
    private static long account;
    private static long annId;
    private static long backupId;
    private static long identifier;
    private static HashMap inbox;

    private static JSONObject call(String path, JSONObject req) throws Exception {
        return new JSONObject(ProgramRunning.get(path + "&req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body());
    }

    private static JSONObject mailbox(String upn, JSONArray folders) {
        return new JSONObject().put("guid", java.util.UUID.randomUUID().toString()).put("displayName", upn).put("primarySmtpAddress", upn).put("upn", upn)
                .put("type", 0).put("folders", folders);
    }

    private static String es(String method, String path, String body) throws Exception {
        return ES.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200/" + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long mailboxId(String upn, boolean deleted) throws Exception {
        Object id = null;
        for (long end = System.currentTimeMillis() + 20_000; id == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            id = ProgramRunning.value("select \"mailbox_id\" from \"rmpo365mailboxes\" where \"primary_smtp_address\" = ? and \"is_deleted\" = ?", upn, deleted);
        }
        return ((Number) id).longValue();
    }

    @BeforeAll
    static void tenantAccountAndSchedule() throws Exception {
        ProgramRunning.start();
        JSONArray items = new JSONArray().put(new JSONObject().put("ITEM_ID", ORG + "-1").put("Subject", "Invoice " + ORG).put("DateTimeReceived", "01-03-2026 09:30:00"))
                .put(new JSONObject().put("ITEM_ID", ORG + "-2").put("Subject", "Lunch").put("DateTimeReceived", "02-03-2026 12:00:00"));
        JSONObject folder = new JSONObject().put("FOLDER_ID", ORG + "-inbox").put("PARENT_FOLDER_ID", "msgfolderroot").put("DISPLAY_NAME", "Inbox")
                .put("FOLDER_CLASS", "IPF.Note").put("items", items);
        tenant = new JSONObject().put("organization", new JSONObject().put("name", ORG).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + ORG + ".test", "Secret1")).put("mailboxes", new JSONArray().put(mailbox(ANN, new JSONArray().put(folder))));
        file = ProgramRunning.writeTenant(tenant.toString());
        call("/TenantConfigurationClient.do?methodToCall=addAccount", new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + ORG + ".test")
                .put("PASSWORD", "Secret1").put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1));
        account = ((Number) ProgramRunning.value("select \"o365_account_id\" from \"rmpo365accountconfiguration\" where \"o365_account\" = ?", ORG)).longValue();
        annId = mailboxId(ANN, false);
        com.calvodex.rmp.es.node.ESNodeDetails.registerAllNodeObjects();
        Object repository = ProgramRunning.value("select min(\"repository_id\") from \"rmpesnodesdetails\"");
        JSONObject created = call("/O365BackupClient.do?methodToCall=createSchedule", new JSONObject().put("scheduleName", ORG).put("accountId", account)
                .put("retentionType", 0).put("retentionCount", 30).put("repositoryId", repository).put("excludedFolderIDs", new JSONArray())
                .put("mailboxIds", new JSONArray().put(annId)).put("nodeName", ProgramRunning.value("select \"node_name\" from \"rmpesnodesdetails\" where \"repository_id\" = ?", repository))
                .put("dwm", "Daily").put("dow", "0").put("day", "0").put("hrs", "2").put("mins", "30"));
        backupId = created.getLong("BACKUP_ID");
        // the node may keep the indices of an earlier run under the same ids
        es("DELETE", "o365mailbox_" + annId + "_" + backupId + ",o365mailboxdata_" + annId + "_" + backupId + "?ignore_unavailable=true", "");
    }

    @Test
    @Order(1)
    void theFolderThreadStoresTheItemsOfTheMailboxFolder() throws Exception {
        // what the backup run and the mailbox thread set up before they start the folder threads
        identifier = O365BackupUtil.populateBackupOperation(backupId, "admin", -1);
        BackupCollector collector = new BackupCollector(BackupCollectionManager.getCollectionManager().getBackupObject(backupId), 0L, "admin", 0L);
        collector.setBackupIdentifier(identifier);
        collector.exchangeType = 1;
        Properties props = TenantConfigurationServer.getO365AccountProps(account);
        props.put("MAILBOX_UPN", ANN);
        props.put("MAILBOX_ID", annId);
        MailboxManager.getCollectionManager().registerMailbox(annId);
        MailboxBackupThread mailboxThread = new MailboxBackupThread(props, identifier, backupId, "", collector);
        HashMap roots = ExchangeManagedNative.syncFolders(props, collector.ewsUrl, account, 1, true, 0);
        inbox = (HashMap) ((ArrayList) ((HashMap) roots.get("MsgFolderRoot")).get("FOLDERS_LIST")).get(0);
        new FolderBackupThread(props, backupId, identifier, inbox, 0L, mailboxThread).run();

        assertEquals(2L, mailboxThread.getItemsCount());
        String index = "o365mailbox_" + annId + "_" + backupId;
        es("POST", index + "/_refresh", "");
        JSONObject hits = new JSONObject(es("GET", index + "/_search?q=Subject:" + ORG, "")).getJSONObject("hits");
        assertEquals(ORG + "-1", hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getString("ITEM_ID"));
    }

    @Test
    @Order(2)
    void aRestoreWritesTheBackedUpItemsIntoAMailboxOfTheTenant() throws Exception {
        // the folder document that the mailbox thread indexes (behind the mailbox's licence check) before its folder threads
        inbox.put("TYPE", "folder");
        inbox.put("BACKUP_IDENTIFIER", identifier);
        es("PUT", "o365mailbox_" + annId + "_" + backupId + "/_doc/" + ORG + "-inbox_" + identifier + "?refresh=true", new JSONObject(inbox).toString());
        // Ann leaves: her mailbox is gone from the tenant, Bob's is new; the refresh marks hers deleted, and the backup
        // of a deleted mailbox is restored without its licence
        tenant.put("mailboxes", new JSONArray().put(mailbox(BOB, new JSONArray())));
        Files.writeString(file, tenant.toString());
        call("/MailboxManager.do?methodToCall=refreshMailboxes", new JSONObject().put("O365_ACCOUNT_ID", account));
        mailboxId(ANN, true);
        long bobId = mailboxId(BOB, false);

        JSONObject target = new JSONObject().put("ORIGINAL_LOCATION", false).put("O365_ACCOUNT_ID", account).put("MAILBOX_ID", bobId).put("MAILBOX_UPN", BOB)
                .put("FOLDER_INFO", new JSONObject().put("parentFolderId", "").put("folderId", "msgfolderroot"));
        JSONObject mailboxInfo = new JSONObject().put("mailboxId", annId).put("mailboxUpn", ANN).put("totalItems", 2);
        assertTrue(call("/O365RestoreClient.do?methodToCall=initiateRestore", new JSONObject().put("RESTORE_JOB_NAME", ORG).put("O365_ACCOUNT_ID", account)
                .put("BACKUP_IDENTIFIER", identifier).put("RESTORE_ITEMS_COUNT", 2).put("RESTORE_PARAMS", new JSONObject().put(String.valueOf(annId), mailboxInfo))
                .put("TARGET_OPTIONS", target)).getBoolean("status"));
        long restoreId = ((Number) ProgramRunning.value("select \"restore_identifier\" from \"rmpo365restoreoperation\" where \"restore_job_name\" = ?", ORG)).longValue();
        Object status = null;
        for (long end = System.currentTimeMillis() + 30_000; !Integer.valueOf(0).equals(status) && System.currentTimeMillis() < end; Thread.sleep(200)) {
            status = ProgramRunning.value("select \"status\" from \"rmpo365restoreoperation\" where \"restore_identifier\" = ?", restoreId);
        }
        assertEquals("License has expired. Please upgrade your license.", ProgramRunning.value("select \"restore_step_message\" from \"rmpo365restoresteps\" "
                + "where \"restore_identifier\" = ? and \"restore_step\" = 'License Verification'", restoreId));
        // what the restore run sets up behind its licence check before it starts the mailbox threads
        RestoreCollector collector = new RestoreCollector(account, new Restore(restoreId), restoreId, backupId, identifier, new JSONObject().put(String.valueOf(annId), mailboxInfo),
                target, new JSONObject(), new JSONObject(), "admin", new JSONObject(), 0L, ORG);
        collector.exchangeType = 1;
        collector.ewsUrl = "";
        new MailboxRestoreThread(restoreId, backupId, identifier, mailboxInfo, target, JSONObjectUtil.toHashMap(new JSONObject()), null, collector,
                TenantConfigurationServer.getO365AccountProps(account)).run();

        assertEquals(2L, collector.getSuccessItemsCount());
        JSONArray restored = new JSONObject(Files.readString(file)).getJSONArray("mailboxes").getJSONObject(0).getJSONArray("folders").getJSONObject(0).getJSONArray("items");
        assertEquals(2, restored.length());
        assertTrue(restored.toString().contains("Invoice " + ORG), restored.toString());
    }
}
