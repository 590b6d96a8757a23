package com.calvodex.rmp.office365.flowhandler.mailbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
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
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A mailbox backup and restore run up to the licence checks (the product's, and the mailbox's, which no mailbox passes
 * without a licence; a restore started on the restore page stops at the product's). Behind them, with the mailboxes
 * licensed by SQL: the mailbox threads store each folder and its items of the tenant file in the mailbox's backup index,
 * a second run only what changed since, and the mailbox restore threads write every item back into the tenant file.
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
    private static long bobId;
    private static long backupId;
    private static long identifier;
    private static BackupCollector collector;

    private static JSONObject call(String path, JSONObject req) throws Exception {
        return new JSONObject(ProgramRunning.get(path + "&req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body());
    }

    private static JSONObject folder(String id, String name, String... subjects) {
        JSONArray items = new JSONArray();
        for (String subject : subjects) {
            items.put(new JSONObject().put("ITEM_ID", ORG + subject).put("Subject", subject).put("DateTimeReceived", "01-03-2026 09:30:00"));
        }
        return new JSONObject().put("FOLDER_ID", ORG + id).put("PARENT_FOLDER_ID", "msgfolderroot").put("DISPLAY_NAME", name).put("FOLDER_CLASS", "IPF.Note").put("items", items);
    }

    private static JSONObject mailbox(String upn, JSONObject... folders) {
        return new JSONObject().put("guid", java.util.UUID.randomUUID().toString()).put("displayName", upn).put("primarySmtpAddress", upn).put("upn", upn)
                .put("type", 0).put("folders", new JSONArray(folders));
    }

    private static String es(String method, String path, String body) throws Exception {
        return ES.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200/" + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long mailboxId(String upn) throws Exception {
        Object id = null;
        for (long end = System.currentTimeMillis() + 20_000; id == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            id = ProgramRunning.value("select \"mailbox_id\" from \"rmpo365mailboxes\" where \"primary_smtp_address\" = ?", upn);
        }
        return ((Number) id).longValue();
    }

    /** The documents of this run of the backup in the mailbox's index (the mailbox's own document left out). */
    private static JSONArray stored(long mailboxId) throws Exception {
        es("POST", "o365mailbox_" + mailboxId + "_" + backupId + "/_refresh", "");
        return new JSONObject(es("GET", "o365mailbox_" + mailboxId + "_" + backupId + "/_search?size=50&q=BACKUP_IDENTIFIER:" + identifier + "%20AND%20NOT%20TYPE:mailbox", ""))
                .getJSONObject("hits").getJSONArray("hits");
    }

    /** A run of the backup: the mailbox threads that the backup run starts (behind its licence check), one per mailbox, as it sets them up. */
    private static void backup() throws Exception {
        identifier = O365BackupUtil.populateBackupOperation(backupId, "admin", -1);
        collector = new BackupCollector(BackupCollectionManager.getCollectionManager().getBackupObject(backupId), 0L, "admin", 0L);
        collector.setBackupIdentifier(identifier);
        collector.exchangeType = 1;
        ArrayList<Thread> threads = new ArrayList<>();
        for (Object o : O365BackupServer.getConfiguredMailboxes(backupId)) {
            JSONObject mbxInfo = (JSONObject) o;
            Properties props = TenantConfigurationServer.getO365AccountProps(account);
            props.put("MAILBOX_UPN", mbxInfo.getString("UPN"));
            props.put("MAILBOX_ID", mbxInfo.getLong("MAILBOX_ID"));
            props.put("IS_LICENSED", mbxInfo.get("IS_LICENSED"));
            props.put("IS_DELETED", mbxInfo.get("IS_DELETED"));
            props.put("DISPLAY_NAME", mbxInfo.getString("DISPLAY_NAME"));
            props.put("MAILBOX_TYPE", mbxInfo.get("MAILBOX_TYPE").toString());
            MailboxManager.getCollectionManager().registerMailbox(mbxInfo.getLong("MAILBOX_ID"));
            threads.add(new Thread(new MailboxBackupThread(props, identifier, backupId, "", collector)));
            threads.get(threads.size() - 1).start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }

    @BeforeAll
    static void tenantAccountAndSchedule() throws Exception {
        ProgramRunning.start();
        // ids of their own, so that the indices named after them meet none of another run on the shared node
        ProgramRunning.value("select setval(pg_get_serial_sequence('rmpo365mailboxes', 'mailbox_id'), 9271000), setval(pg_get_serial_sequence('rmpo365backupschedule', 'backup_id'), 9271000)");
        tenant = new JSONObject().put("organization", new JSONObject().put("name", ORG).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + ORG + ".test", "Secret1"))
                .put("mailboxes", new JSONArray().put(mailbox(ANN, folder("-inbox", "Inbox", "Invoice", "Lunch"), folder("-projects", "Projects", "Tender")))
                        .put(mailbox(BOB, folder("-inbox-bob", "Inbox", "Holiday"))));
        file = ProgramRunning.writeTenant(tenant.toString());
        call("/TenantConfigurationClient.do?methodToCall=addAccount", new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + ORG + ".test")
                .put("PASSWORD", "Secret1").put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1));
        account = ((Number) ProgramRunning.value("select \"o365_account_id\" from \"rmpo365accountconfiguration\" where \"o365_account\" = ?", ORG)).longValue();
        annId = mailboxId(ANN);
        bobId = mailboxId(BOB);
        // as a licensed updateMailboxLicense writes
        ProgramRunning.sql("update \"rmpo365mailboxes\" set \"is_licensed\" = true where \"mailbox_id\" in (?, ?)", annId, bobId);
        com.calvodex.rmp.es.node.ESNodeDetails.registerAllNodeObjects();
        Object repository = ProgramRunning.value("select min(\"repository_id\") from \"rmpesnodesdetails\"");
        JSONObject created = call("/O365BackupClient.do?methodToCall=createSchedule", new JSONObject().put("scheduleName", ORG).put("accountId", account)
                .put("retentionType", 0).put("retentionCount", 30).put("repositoryId", repository).put("excludedFolderIDs", new JSONArray())
                .put("mailboxIds", new JSONArray().put(annId).put(bobId)).put("nodeName", ProgramRunning.value("select \"node_name\" from \"rmpesnodesdetails\" where \"repository_id\" = ?", repository))
                .put("dwm", "Daily").put("dow", "0").put("day", "0").put("hrs", "2").put("mins", "30"));
        backupId = created.getLong("BACKUP_ID");
        // the node may keep the indices of an earlier run under the same ids
        for (long id : new long[] {annId, bobId}) {
            es("DELETE", "o365mailbox_" + id + "_" + backupId + ",o365mailboxdata_" + id + "_" + backupId + "?ignore_unavailable=true", "");
        }
    }

    @Test
    @Order(1)
    void theFirstBackupStoresEveryFolderAndItemOfBothMailboxes() throws Exception {
        backup();
        JSONArray ann = stored(annId);
        assertEquals(5, ann.length(), ann.toString());
        assertEquals(2, stored(bobId).length());
        assertTrue(ann.toString().contains("\"DISPLAY_NAME\":\"Projects\"") && ann.toString().contains("\"DISPLAY_NAME\":\"Inbox\""), ann.toString());
    }

    @Test
    @Order(2)
    void theSecondBackupStoresOnlyTheItemAddedAndTheItemDeleted() throws Exception {
        JSONArray inbox = tenant.getJSONArray("mailboxes").getJSONObject(0).getJSONArray("folders").getJSONObject(0).getJSONArray("items");
        inbox.remove(1);
        inbox.put(new JSONObject().put("ITEM_ID", ORG + "Offer").put("Subject", "Offer").put("DateTimeReceived", "02-03-2026 12:00:00"));
        Files.writeString(file, tenant.toString());
        backup();
        JSONArray items = new JSONArray();
        for (Object hit : stored(annId)) {
            JSONObject source = ((JSONObject) hit).getJSONObject("_source");
            if (!"folder".equals(source.optString("TYPE"))) {
                items.put(source.getString("ITEM_ID") + " " + source.optBoolean("IS_DELETED"));
            }
        }
        assertEquals(Set.of(ORG + "Offer false", ORG + "Lunch true"), new HashSet<>(items.toList()));
        // Bob's folder alone, unchanged
        assertEquals(1, stored(bobId).length());
    }

    @Test
    @Order(3)
    void aRestoreOfTheSecondBackupWritesEveryItemOfBothMailboxesBack() throws Exception {
        // the items are lost from the tenant
        for (Object m : tenant.getJSONArray("mailboxes")) {
            for (Object f : ((JSONObject) m).getJSONArray("folders")) {
                ((JSONObject) f).put("items", new JSONArray());
            }
        }
        Files.writeString(file, tenant.toString());
        JSONObject target = new JSONObject().put("ORIGINAL_LOCATION", true);
        JSONObject params = new JSONObject().put(String.valueOf(annId), new JSONObject().put("mailboxId", annId).put("mailboxUpn", ANN).put("totalItems", 3))
                .put(String.valueOf(bobId), new JSONObject().put("mailboxId", bobId).put("mailboxUpn", BOB).put("totalItems", 1));
        assertTrue(call("/O365RestoreClient.do?methodToCall=initiateRestore", new JSONObject().put("RESTORE_JOB_NAME", ORG).put("O365_ACCOUNT_ID", account)
                .put("BACKUP_IDENTIFIER", identifier).put("RESTORE_ITEMS_COUNT", 4).put("RESTORE_PARAMS", params).put("TARGET_OPTIONS", target)).getBoolean("status"));
        long restoreId = ((Number) ProgramRunning.value("select \"restore_identifier\" from \"rmpo365restoreoperation\" where \"restore_job_name\" = ?", ORG)).longValue();
        Object status = null;
        for (long end = System.currentTimeMillis() + 30_000; !Integer.valueOf(0).equals(status) && System.currentTimeMillis() < end; Thread.sleep(200)) {
            status = ProgramRunning.value("select \"status\" from \"rmpo365restoreoperation\" where \"restore_identifier\" = ?", restoreId);
        }
        assertEquals("License has expired. Please upgrade your license.", ProgramRunning.value("select \"restore_step_message\" from \"rmpo365restoresteps\" "
                + "where \"restore_identifier\" = ? and \"restore_step\" = 'License Verification'", restoreId));
        // what the restore run sets up behind its licence check before it starts the mailbox threads
        RestoreCollector collector = new RestoreCollector(account, new Restore(restoreId), restoreId, backupId, identifier, params, target, new JSONObject(), new JSONObject(),
                "admin", new JSONObject(), 0L, ORG);
        collector.exchangeType = 1;
        collector.ewsUrl = "";
        for (String id : params.keySet()) {
            new MailboxRestoreThread(restoreId, backupId, identifier, params.getJSONObject(id), target, JSONObjectUtil.toHashMap(new JSONObject()), null, collector,
                    TenantConfigurationServer.getO365AccountProps(account)).run();
        }

        assertEquals(4L, collector.getSuccessItemsCount());
        String restored = Files.readString(file);
        for (String subject : new String[] {"Invoice", "Offer", "Tender", "Holiday"}) {
            assertTrue(restored.contains("\"Subject\": \"" + subject + "\""), restored);
        }
    }

    @Test
    @Order(4)
    void theFoldersThatTheMailboxThreadsRecordedAreKeptWhenTheCountBeforeRetentionCannotRun() throws Exception {
        // the helper reads no index count before the backup, so the wait before retention fails
        java.lang.reflect.Method update = BackupCollector.class.getDeclaredMethod("updateFolderDetails", boolean.class);
        update.setAccessible(true);
        update.invoke(collector, true);
        assertEquals(Set.of(annId, bobId), collector.getFoldersToBeUpdated().getOrDefault(identifier, new java.util.HashMap<>()).keySet());
    }
}
