package com.calvodex.winhost;

import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.flowhandler.mailbox.FolderBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Windows library ExchangeManagedNative (com.calvodex.rmp.jni.ExchangeManagedNative):
 * Exchange Web Services and remote PowerShell of the tenant of Tenant; mailboxes, their folders and
 * items are read from and written back to it, backup through the FolderBackupThread callbacks and
 * restore through the MailboxRestoreThread callbacks (the restored item's content read from the
 * backup's data index, as the backup stored it).
 */
public final class ExchangeManagedNative {

    private ExchangeManagedNative() {
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static NativeException error(String message, int code) {
        try {
            Constructor<NativeException> c = NativeException.class.getDeclaredConstructor(String.class, int.class);
            c.setAccessible(true);
            return c.newInstance(message, code);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean loggedIn(Properties properties) {
        return Tenant.authenticate(properties.getProperty("ACCOUNT_NAME", properties.getProperty("USER_NAME")), properties.getProperty("PASSWORD"));
    }

    public static void initializeJNIIDs() {
    }

    /** Called (account properties, EWS url, start time, time-out): "status" true when the account logs in. */
    public static HashMap connectToOrganization(Properties properties, String ewsUrl, long startTime, int connectionTimeout) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        boolean loggedIn = loggedIn(properties);
        result.put("status", loggedIn);
        if (!loggedIn) {
            result.put("errorMsg", "The request failed. The remote server returned an error: (401) Unauthorized.");
        }
        return result;
    }

    private static HashMap<String, Object> folderList(ArrayList<HashMap<String, Object>> folders) {
        HashMap<String, Object> root = new HashMap<String, Object>();
        root.put("FOLDERS_LIST", folders);
        return root;
    }

    /** The item type of a folder class, as the mailbox explorer names the folder types. */
    private static String folderType(String folderClass) {
        String[][] types = {{"IPF.Note", "Mail"}, {"IPF.Appointment", "Calendar"}, {"IPF.Contact", "Contacts"}, {"IPF.Task", "Tasks"}, {"IPF.StickyNote", "Notes"}, {"IPF.Journal", "Journal"}};
        for (String[] type : types) {
            if (folderClass.startsWith(type[0])) {
                return type[1];
            }
        }
        return "Unknown";
    }

    /** Called (account properties with MAILBOX_UPN, EWS url, account id, exchange type, tracking, mailbox type). */
    public static HashMap syncFolders(Properties properties, String ewsUrl, long accountId, int exchangeType, boolean tracking, int mailboxType) {
        HashMap<String, Object> roots = new HashMap<String, Object>();
        JSONObject mailbox = Tenant.mailbox(Tenant.load(), properties.getProperty("MAILBOX_UPN"));
        if (mailbox == null) {
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("ERROR_MSG", "The SMTP address has no mailbox associated with it.");
            roots.put("MsgFolderRoot", error);
            roots.put("RecoverableItemsRoot", error);
            return roots;
        }
        ArrayList<HashMap<String, Object>> folders = new ArrayList<HashMap<String, Object>>();
        JSONArray all = mailbox.optJSONArray("folders");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            HashMap<String, Object> folder = new HashMap<String, Object>();
            for (String key : f.keySet()) {
                if (!key.equals("items")) {
                    folder.put(key, f.get(key));
                }
            }
            folder.put("TOTAL_COUNT", f.optJSONArray("items") == null ? 0 : f.getJSONArray("items").length());
            // what EWS answers for every folder, where the tenant file leaves it out
            int children = 0;
            for (int j = 0; j < all.length(); j++) {
                children += all.getJSONObject(j).optString("PARENT_FOLDER_ID").equals(f.optString("FOLDER_ID")) ? 1 : 0;
            }
            folder.putIfAbsent("CHILD_FOLDER_COUNT", children);
            folder.putIfAbsent("FOLDER_NAME", f.optString("DISPLAY_NAME"));
            folder.putIfAbsent("FOLDER_TYPE", folderType(f.optString("FOLDER_CLASS")));
            folder.putIfAbsent("CHANGE_KEY", Integer.toHexString(f.toString().hashCode()));
            folders.add(folder);
        }
        roots.put("MsgFolderRoot", folderList(folders));
        roots.put("RecoverableItemsRoot", folderList(new ArrayList<HashMap<String, Object>>()));
        return roots;
    }

    /**
     * Sends the folder's changes since the sync state of the folder map (SYNC_STATE: each item's id and change key at the
     * last sync; none gives every item) as one batch, items gone as deleted ones, then the end of changes with the new state.
     */
    public static HashMap syncItems(Properties properties, String ewsUrl, long accountId, int exchangeType, HashMap folderInfo, String retentionDate, FolderBackupThread thread) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        JSONObject mailbox = Tenant.mailbox(Tenant.load(), properties.getProperty("MAILBOX_UPN"));
        JSONArray folders = mailbox == null ? null : mailbox.optJSONArray("folders");
        String last = folderInfo.get("SYNC_STATE") == null ? "" : folderInfo.get("SYNC_STATE").toString();
        JSONObject known = last.startsWith("{") ? new JSONObject(last) : new JSONObject();
        JSONObject state = new JSONObject();
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        long size = 0;
        for (int i = 0; folders != null && i < folders.length(); i++) {
            JSONObject f = folders.getJSONObject(i);
            JSONArray list = f.optJSONArray("items");
            if (f.optString("FOLDER_ID").equals(String.valueOf(folderInfo.get("FOLDER_ID"))) && list != null) {
                for (int j = 0; j < list.length(); j++) {
                    String id = list.getJSONObject(j).optString("ITEM_ID");
                    String changeKey = Integer.toHexString(list.getJSONObject(j).toString().hashCode());
                    state.put(id, changeKey);
                    if (changeKey.equals(known.optString(id, null))) {
                        continue;
                    }
                    HashMap<String, Object> item = new HashMap<String, Object>(list.getJSONObject(j).toMap());
                    item.putIfAbsent("CHANGE_TYPE", known.has(id) ? "Update" : "Create");
                    item.putIfAbsent("ITEM_TYPE", folderType(f.optString("FOLDER_CLASS")));
                    item.putIfAbsent("ITEM_SIZE", list.getJSONObject(j).toString().length());
                    size += list.getJSONObject(j).toString().length();
                    items.add(item);
                }
            }
        }
        if (mailbox == null) {
            result.put("ERROR_MSG", "The SMTP address has no mailbox associated with it.");
            return result;
        }
        ArrayList<HashMap<String, Object>> deleted = new ArrayList<HashMap<String, Object>>();
        for (String id : known.keySet()) {
            if (!state.has(id)) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("ITEM_ID", id);
                item.put("CHANGE_TYPE", "Delete");
                item.put("IS_DELETED", true);
                deleted.add(item);
            }
        }
        HashMap<String, Object> batch = new HashMap<String, Object>();
        batch.put("ITEM_LIST", items);
        batch.put("DELETED_ITEM_LIST", deleted);
        batch.put("BATCH_SIZE", size);
        HashMap<String, Object> sync = new HashMap<String, Object>();
        sync.put("SYNC_STATE", state.toString());
        sync.put("NO_MORE_CHANGES_AVAILABLE", false);
        sync.put("BATCH_INFO", batch);
        if ((!items.isEmpty() || !deleted.isEmpty()) && !thread.isForceTerminated()) {
            call(thread, "updateSyncItems", new Class<?>[] {HashMap.class}, sync);
        }
        HashMap<String, Object> end = new HashMap<String, Object>();
        end.put("SYNC_STATE", state.toString());
        end.put("NO_MORE_CHANGES_AVAILABLE", true);
        call(thread, "updateSyncItems", new Class<?>[] {HashMap.class}, end);
        return result;
    }

    /** Items come as the maps that syncItems gave: each is its parsed form, with the item's dates as the mailbox gives them. */
    public static ArrayList parseDataStream(ArrayList data) {
        ArrayList<HashMap> parsed = new ArrayList<HashMap>();
        for (Object item : data) {
            parsed.add(mailboxDates(new HashMap((Map) item)));
        }
        return parsed;
    }

    /**
     * Each folder asked (the restore's folder maps: folderId, name, folderClass, children) is found in the mailbox by
     * its id, else by its name, or is made: "folderStatus" and the mailbox's folder as "targetFolderId".
     */
    public static ArrayList checkAndUpdateFolderStatus(Properties properties, String ewsUrl, long accountId, int exchangeType, ArrayList foldersToCheck) {
        JSONObject tenant = Tenant.load();
        ArrayList status = folderStatus(Tenant.mailbox(tenant, properties.getProperty("MAILBOX_UPN")), foldersToCheck);
        Tenant.save(tenant);
        return status;
    }

    private static ArrayList<HashMap<String, Object>> folderStatus(JSONObject mailbox, ArrayList foldersToCheck) {
        ArrayList<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
        for (Object o : foldersToCheck) {
            HashMap<String, Object> asked = new HashMap<String, Object>((Map) o);
            asked.put("folderStatus", String.valueOf(mailbox != null));
            if (mailbox != null) {
                if (!mailbox.has("folders")) {
                    mailbox.put("folders", new JSONArray());
                }
                JSONObject found = null;
                for (int i = 0; i < mailbox.getJSONArray("folders").length() && found == null; i++) {
                    JSONObject f = mailbox.getJSONArray("folders").getJSONObject(i);
                    if (f.optString("FOLDER_ID").equals(String.valueOf(asked.get("folderId")))) {
                        found = f;
                    }
                }
                for (int i = 0; i < mailbox.getJSONArray("folders").length() && found == null; i++) {
                    JSONObject f = mailbox.getJSONArray("folders").getJSONObject(i);
                    if (f.optString("DISPLAY_NAME").equals(String.valueOf(asked.get("name")))) {
                        found = f;
                    }
                }
                if (found == null) {
                    found = new JSONObject().put("FOLDER_ID", UUID.randomUUID().toString()).put("PARENT_FOLDER_ID", String.valueOf(asked.getOrDefault("parentFolderId", "msgfolderroot")))
                            .put("DISPLAY_NAME", String.valueOf(asked.get("name"))).put("FOLDER_CLASS", String.valueOf(asked.getOrDefault("folderClass", "IPF.Note")))
                            .put("items", new JSONArray());
                    mailbox.getJSONArray("folders").put(found);
                }
                asked.put("targetFolderId", found.getString("FOLDER_ID"));
                if (asked.get("children") instanceof ArrayList) {
                    asked.put("children", folderStatus(mailbox, (ArrayList) asked.get("children")));
                }
            }
            status.add(asked);
        }
        return status;
    }

    /**
     * The item as the backup stored it (its document of the mailbox data index, by ITEM_ID and BACKUP_IDENTIFIER),
     * without the backup's own fields and with its dates in the form the mailbox gave them; null when not found.
     */
    private static Map<String, Object> backedUp(HashMap item) {
        ESRetriever retriever = new ESRetriever("o365mailboxdata_*");
        retriever.setQuery(new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", item.get("ITEM_ID")))
                .must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", item.get("BACKUP_IDENTIFIER"))));
        retriever.setSize(1);
        ArrayList<SearchHit> hits = retriever.executeAndRetrieveHits();
        if (hits == null || hits.isEmpty()) {
            return null;
        }
        Map<String, Object> content = hits.get(0).getSourceAsMap();
        for (String key : new String[] {"BACKUP_IDENTIFIER", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "PARENT_FOLDER_NAME", "CHANGE_TYPE", "ID"}) {
            content.remove(key);
        }
        return mailboxDates(content);
    }

    /** The item's dates as the mailbox gives them (dd-MM-yyyy HH:mm:ss), where the backup made them numbers. */
    private static <M extends Map> M mailboxDates(M item) {
        for (String field : MailboxExplorerConstants.dateTimeFields) {
            if (item.get(field) instanceof Number) {
                item.put(field, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(((Number) item.get(field)).longValue())));
            }
        }
        return item;
    }

    /** Writes the items into the mailbox's folder that checkAndUpdateFolderStatus gave (targetFolderId of folderDetails) and reports them to the restore thread. */
    public static void restoreItems(Properties properties, String ewsUrl, long accountId, int exchangeType, ArrayList items, HashMap folderDetails, HashMap attachmentDetails, MailboxRestoreThread thread, long availableMemory) {
        JSONObject tenant = Tenant.load();
        JSONObject mailbox = Tenant.mailbox(tenant, properties.getProperty("MAILBOX_UPN"));
        ArrayList<HashMap> restored = new ArrayList<HashMap>();
        ArrayList<HashMap> failed = new ArrayList<HashMap>();
        JSONObject folder = null;
        JSONArray folders = mailbox == null ? null : mailbox.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            if (folders.getJSONObject(i).optString("FOLDER_ID").equals(String.valueOf(folderDetails.get("targetFolderId")))) {
                folder = folders.getJSONObject(i);
            }
        }
        for (Object o : items) {
            if (thread.isForceTerminated()) {
                break;
            }
            HashMap item = (HashMap) o;
            Map<String, Object> content = backedUp(item);
            if (folder == null || content == null) {
                failed.add(item);
                continue;
            }
            if (!folder.has("items")) {
                folder.put("items", new JSONArray());
            }
            folder.getJSONArray("items").put(new JSONObject(content).put("ITEM_ID", UUID.randomUUID().toString()));
            restored.add(item);
        }
        Tenant.save(tenant);
        call(thread, "updateRestoreSuccessItems", new Class<?>[] {ArrayList.class}, restored);
        if (!failed.isEmpty()) {
            call(thread, "updateRestoreFailedItems", new Class<?>[] {ArrayList.class, String.class}, failed,
                    folder == null ? "The specified folder could not be found in the store." : "The item could not be read from the backup.");
        }
    }

    /** Writes the attachment's CONTENT to its FilePath; false when the disk is full or there is nothing to write. */
    public static boolean checkAndSaveAttachment(HashMap attDetails, boolean discSizeExceeded) {
        if (discSizeExceeded || attDetails.get("FilePath") == null || attDetails.get("CONTENT") == null) {
            return false;
        }
        try {
            File f = WindowsHost.file(attDetails.get("FilePath").toString());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), attDetails.get("CONTENT").toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAttachmentContent(HashMap attDetails) {
        Object content = attDetails.get("CONTENT");
        return content == null ? null : content.toString();
    }

    public static String getEmbeddedRtfBody(HashMap itemDetails) {
        Object body = itemDetails.get("RTF_BODY") != null ? itemDetails.get("RTF_BODY") : itemDetails.get("BODY");
        return body == null ? null : body.toString();
    }

    /** The organization's name and guid when the admin logs in (empty without an organization); a refused log-in fails as remote PowerShell does. */
    public static JSONObject testConnection(String url, String user, String password, int authType) throws NativeException {
        if (!Tenant.authenticate(user, password)) {
            throw error("Connecting to remote server " + url + " failed with the following error message : Access is denied.", 5);
        }
        JSONObject org = Tenant.organization();
        JSONObject details = new JSONObject();
        if (org != null) {
            details.put("ORGANIZATION_NAME", org.getString("name"));
            details.put("ORGANIZATION_GUID", org.getString("guid"));
        }
        return details;
    }

    /** True when the admin logs in and holds ApplicationImpersonation (the tenant's "impersonation" list, everyone when absent). */
    public static boolean checkImpersonation(String url, String user, String password, int authType, boolean ignoreSSLErrors) throws NativeException {
        if (!Tenant.authenticate(user, password)) {
            throw error("The remote server returned an error: (401) Unauthorized.", 401);
        }
        JSONArray allowed = Tenant.load().optJSONArray("impersonation");
        return allowed == null || allowed.toList().stream().anyMatch(u -> u.toString().equalsIgnoreCase(user));
    }

    /** Each mailbox of the tenant to the enumerator when the admin logs in. */
    public static boolean getMailboxes(String url, String user, String password, int authType, MailboxEnumerator mailboxEnumerator) {
        if (!Tenant.authenticate(user, password)) {
            return false;
        }
        for (JSONObject m : Tenant.mailboxes()) {
            mailboxEnumerator.updateMailboxes(m.getString("guid"), m.optString("displayName"), m.optString("primarySmtpAddress"), m.optInt("type", 0), m.optString("upn"));
        }
        return true;
    }

    public static boolean hasInternetConnection() {
        return Tenant.available();
    }

    public static void closeExchangePowerShellRunspaces() {
    }
}
