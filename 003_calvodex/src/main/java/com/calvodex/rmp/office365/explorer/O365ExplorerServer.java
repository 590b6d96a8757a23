/*
 * Serves a backup explorer for mailboxes. It reads mailbox, folder and item documents from
 * Elasticsearch indices named per mailbox and backup (o365mailbox_<mailboxId>_<backupId>,
 * o365mailboxdata_… and o365restoremailbox_<restoreIdentifier>_*) and turns them into JSON trees
 * and tables for the UI, or into HashMap trees for restore. Item counts and size sums come from
 * getMailboxItems, which wraps SearchFilter and SearchObject. Counts missing from mailbox and
 * folder documents are computed on demand and queued back through the bulk indexer, which
 * getMailboxes flushes after its pass. Folder trees are built level by level, one query per level
 * keyed on PARENT_FOLDER_ID. Attachment calls resolve a metadata document to its data document and
 * hand its properties to the native layer.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.Gson;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.MultiSearchAPI;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so the only state its methods share is the external data
 * they touch: the Elasticsearch indices, the RMPO365BackupSteps table, the bulk indexer queue and
 * the tempAttachments folder.
 */
public class O365ExplorerServer {
    /**
     * Both terms are must clauses, so a hit has to carry this backup identifier and have TYPE
     * "mailbox". Folder and item documents stored in the same index are left out.
     * getMailboxesIdUpnMap and getMailboxes use this query.
     */
    public static BoolQueryBuilder getMailboxesQuery(long backupIdentifier){
        BoolQueryBuilder query = new BoolQueryBuilder();
        TermQueryBuilder backupIdentifierQuery = ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
        TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox");
        query.must(backupIdentifierQuery);
        query.must(typeQuery);

        return query;
    }

    /**
     * Returns the latest backup step of one mailbox in one backup run, with its message, formatted
     * duration and status. Both ids are read from params. A missing key, a failed query or a bad
     * row is logged inside the catch, and the caller then gets whatever was already put, possibly
     * an empty object.
     */
    public static JSONObject getMailBoxStatus(JSONObject params) {
        JSONObject mailboxStatus = new JSONObject();

        try {
            Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
            Long mailboxId = params.getLong("MAILBOX_ID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSteps"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            // The sort is descending on TIME_STAMP (false), so getFirstRow below yields the most
            // recent step rather than the first one recorded.
            query.addSortColumn(new SortColumn(new Column("RMPO365BackupSteps", "TIME_STAMP"), false));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSteps");
                mailboxStatus.put("BACKUP_STEP_MESSAGE", row.get("BACKUP_STEP_MESSAGE").toString());
                // This is an unboxing cast, so a null duration throws here. The object then keeps
                // only BACKUP_STEP_MESSAGE, and the exception is logged.
                long backupDuration = (Long) row.get("BACKUP_STEP_DURATION");
                // A duration of 0 or 1 is shown as "-". For example, 1 gives "-", while 90 is
                // passed to GeneralUtil.formatTimeUnit.
                String backupDurationStr = (backupDuration > 1) ? GeneralUtil.formatTimeUnit(backupDuration) : "-";
                mailboxStatus.put("BACKUP_STEP_DURATION", backupDurationStr);
                mailboxStatus.put("BACKUP_STEP_STATUS", row.get("BACKUP_STEP_STATUS"));
            }
        } catch(Exception ex){
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailBoxStatus: "+LogWriter.getStackTrace(ex));
        }

        return mailboxStatus;
    }

    /**
     * Maps each mailbox FOLDER_ID (as a string) to its MAILBOX_UPN across every mailbox index of
     * the backup, since the wildcard pattern spans all mailbox ids. A repeated id overwrites the
     * earlier entry. There is no catch here, so retrieval or null-field errors reach the caller.
     * getMailBoxFolders uses this map to fill mailboxUpn for mailboxes that select-all adds.
     */
    public static HashMap<String,String> getMailboxesIdUpnMap(long backupId, long backupIdentifier){
        HashMap<String,String> mailBoxes = new HashMap<String,String>();
        ESRetriever retriever = new ESRetriever("o365mailbox_*_"+backupId);
        retriever.addSortField("DISPLAY_NAME");
        retriever.setQuery(O365ExplorerServer.getMailboxesQuery(backupIdentifier));
        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        for (SearchHit hit : searchHits) {
            Map<String, Object> source = hit.getSourceAsMap();
            mailBoxes.put(source.get("FOLDER_ID").toString(), source.get("MAILBOX_UPN").toString());
        }
        return mailBoxes;
    }

    /**
     * Works in three modes. needOnlyIds returns bare long ids. Otherwise each entry is an object
     * with name, upn, id, totalItems and errorMessage. With updateInterrupted, each entry also
     * carries a size that is recomputed from items changed at this backup point. Entries follow
     * DISPLAY_NAME order. On any exception, the mailboxes gathered so far are returned.
     */
    private static JSONArray getMailboxes(long backupId, long backupIdentifier, boolean needOnlyIds, boolean updateInterrupted) {
        JSONArray mailBoxes = new JSONArray();
        try{
            ESRetriever retriever = new ESRetriever("o365mailbox_*_"+backupId);
            retriever.addSortField("DISPLAY_NAME");
            retriever.setQuery(O365ExplorerServer.getMailboxesQuery(backupIdentifier));
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            for(SearchHit hit:searchHits){
                long total = 0, size = 0;
                Map<String, Object> source = hit.getSourceAsMap();
                if(needOnlyIds){
                    mailBoxes.put(Long.parseLong(source.get("FOLDER_ID").toString()));
                } else {
                    // A stored TOTAL_COUNT is used unless it is absent or updateInterrupted is
                    // set. In those cases the count is recomputed through getItemsInfoInAMailbox.
                    // When updateInterrupted is false, that call also queues the new count onto
                    // the mailbox document. When it is true, nothing is written back and a size
                    // sum is returned as well.
                    if (source.get("TOTAL_COUNT") == null || updateInterrupted) {
                        JSONObject itemsInfo = getItemsInfoInAMailbox(Long.parseLong(source.get("FOLDER_ID").toString()), source.get("MAILBOX_UPN").toString(), backupId, backupIdentifier, updateInterrupted);
                        total = itemsInfo.getLong("count");
                        if (updateInterrupted) {
                            size = itemsInfo.getLong("size");
                        }
                    } else {
                        if (source.get("TOTAL_COUNT") != null) {
                            total = Long.valueOf(source.get("TOTAL_COUNT").toString());
                        }
                    }
                    // errorMessage receives the raw ERROR_MSG value. org.json's put with a null
                    // value stores no key, so mailboxes without an error have no errorMessage
                    // field at all.
                    JSONObject object = (new JSONObject()).put("name", source.get("DISPLAY_NAME").toString()).put("upn", source.get("MAILBOX_UPN").toString()).put("id", source.get("FOLDER_ID").toString()).put("totalItems", total).put("errorMessage", source.get("ERROR_MSG"));
                    if (updateInterrupted) object.put("size", size);
                    mailBoxes.put(object);
                }
            }

            // Sends the TOTAL_COUNT updates that getItemsCountInAFolder queued during the loop.
            // Later calls can then read stored counts instead of recounting every mailbox.
            ESIndexer.flushBulkProcessor();

        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxes: "+LogWriter.getStackTrace(e));
        }

        return mailBoxes;
    }

    /**
     * Default entry point that leaves updateInterrupted off, so stored counts are reused and size
     * is not computed.
     */
    public static JSONArray getMailboxes(long backupId, long backupIdentifier, boolean needOnlyIds) {
        return getMailboxes(backupId, backupIdentifier, needOnlyIds, false);
    }

    /**
     * Returns full mailbox objects, not ids, with stored or freshly computed counts.
     */
    public static JSONArray getMailboxes(long backupId, long backupIdentifier) {
        return getMailboxes(backupId, backupIdentifier, false, false);
    }

    /**
     * Totals items and bytes over all mailboxes of a backup point. It always calls getMailboxes
     * with updateInterrupted true, so the figures count only items changed at this point. For
     * example, mailboxes of 10 items/2048 bytes and 5 items/1024 bytes give count 15, size 3072
     * and mailboxesCount 2. The updateInterrupted argument here only controls whether interrupted
     * step messages are rewritten with these per-mailbox figures. On failure, the keys already put
     * are returned.
     */
    public static JSONObject getItemsCountAndSizeInABackupPoint(long backupId, long backupIdentifier, boolean updateInterrupted){
        JSONObject returnValue = new JSONObject();
        try{
            long count = 0, size = 0;
            JSONArray mailBoxes = getMailboxes(backupId, backupIdentifier, false, true);
            for (int i = 0; i < mailBoxes.length(); i++){
                // id, size and totalItems are the keys that getMailboxes writes in its
                // updateInterrupted mode; size exists only in that mode, which is why the true
                // flag is passed above.
                long mailboxId = mailBoxes.getJSONObject(i).getLong("id"), mailboxSize =  mailBoxes.getJSONObject(i).getLong("size"), mailboxItemsCount =  Long.parseLong(mailBoxes.getJSONObject(i).getString("totalItems"));
                count += mailboxItemsCount;
                size += mailboxSize;
                if(updateInterrupted) {
                    // Selects this mailbox's step rows for this backup identifier whose
                    // BACKUP_STEP_STATUS is 0.
                    Criteria criteria = new Criteria(new Column("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), 0, QueryConstants.EQUAL);
                    criteria = criteria.and(new Column("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
                    criteria = criteria.and(new Column("RMPO365BackupSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
                    DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
                    Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps");
                    while (stepsIterator.hasNext()) {
                        Row row =  (Row)stepsIterator.next();
                        String oldMessage = row.get("BACKUP_STEP_MESSAGE").toString();
                        // Only messages that start with "Transferred" and end with "Backup was
                        // interrupted." are rewritten. For example, an old count becomes
                        // "Transferred 15 items (<formatted size>). Backup was interrupted." using
                        // this mailbox's recomputed figures. Other rows are left as they are.
                        if(oldMessage.endsWith("Backup was interrupted.") && oldMessage.startsWith("Transferred")){
                            String newMessage = "Transferred "+mailboxItemsCount+" items ("+GeneralUtil.formatSize(mailboxSize)+"). Backup was interrupted.";
                            row.set("BACKUP_STEP_MESSAGE", newMessage);
                            stepsDobj.updateRow(row);
                        }
                    }
                    // Writes the DataObject back once per mailbox, after all of its matching rows
                    // have been changed in memory.
                    CommonUtil.getPersistence().update(stepsDobj);
                }
            }
            returnValue.put("count", count);
            returnValue.put("size", size);
            returnValue.put("mailboxesCount", mailBoxes.length());
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365ExplorerServer.getItemsCountAndSizeInABackupPoint: "+LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Passing null for both folder arguments counts the whole mailbox. Without updateInterrupted,
     * it also writes the count to the mailbox document rather than to a folder document.
     */
    public static JSONObject getItemsInfoInAMailbox(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, boolean updateInterrupted){
        return getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, null, null, updateInterrupted);
    }

    /**
     * Asks getMailboxItems for page 0 with size 0, so only totals come back, not item rows. A
     * folderId narrows the search to that parent. With updateInterrupted, only changes at the
     * backup point are counted, ITEM_SIZE is summed into "size", and nothing is written. Otherwise
     * the count is queued as a partial TOTAL_COUNT update. Returns count (and size), or an empty
     * object if anything throws.
     */
    public static JSONObject getItemsCountInAFolder(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String folderId, String folderUniqueId, boolean updateInterrupted){
        JSONObject returnValue = new JSONObject();
        try{
            JSONObject params = new JSONObject();
            params.put("mailboxUpn", mailboxUpn);
            params.put("mailboxId", mailboxId);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            if(folderId != null) {
                params.put("parentId", folderId);
            }
            // These keys make up the request that SearchFilter reads. The folder type is left
            // empty, no extra fields are requested, and advanced search, restore mode and
            // reindexing are turned off.
            params.put("folderType", "");
            params.put("forRestore", false);
            params.put("advancedSearch", false);
            params.put("includeFields", new JSONArray());
            params.put("pageNo", 0);
            params.put("size", 0);
            params.put("isReindexingRequired", false);
            if(updateInterrupted){
                params.put("includeOnlyChangesAtBackupPoint", true);
            }
            if(updateInterrupted){
                params.put("needSum", true);
                params.put("sumField", "ITEM_SIZE");
            }
            // In non-restore mode getMailboxItems returns its JSONObject form. On error it returns
            // null, and the next line's NullPointerException lands in this method's catch, giving
            // an empty result.
            JSONObject mailboxItems = (JSONObject) O365ExplorerServer.getMailboxItems(params);
            returnValue.put("count", mailboxItems.getLong("totalItems"));
            if(updateInterrupted) {
                // The sum is read from the first mailbox entry only, because the request names a
                // single mailbox.
                returnValue.put("size", mailboxItems.getJSONArray("mailboxes").getJSONObject(0).getLong("sumValue"));
            }
            if(!updateInterrupted) {
                if(folderId == null) {
                    // The mailbox document id is "mailbox_<mailboxId>_<backupIdentifier>". For
                    // example, mailbox 7 at backup identifier 42 updates "mailbox_7_42" in
                    // "o365mailbox_7_<backupId>".
                    String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
                    String documentId = "mailbox_" + mailboxId + "_" + backupIdentifier;
                    Map<String, Object> source = new HashMap<String, Object>();
                    source.put("TOTAL_COUNT", mailboxItems.getLong("totalItems"));
                    // Queued in the bulk processor, so the stored count becomes visible only after
                    // a flush, such as the one in getMailboxes.
                    ESIndexer.updateDocumentBulk(new ESIndexer.Document(indexName, "_doc", documentId).setSource((HashMap) source));
                } else {
                    String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
                    // Folder documents are keyed "<FOLDER_UNIQUE_ID>_<backupIdentifier>", the same
                    // id form that getMailBoxFolders(JSONObject) builds for parent folders of
                    // search hits.
                    String documentId = folderUniqueId + "_" + backupIdentifier;
                    Map<String, Object> source = new HashMap<String, Object>();
                    source.put("TOTAL_COUNT", mailboxItems.getLong("totalItems"));
                    ESIndexer.updateDocumentBulk(new ESIndexer.Document(indexName, "_doc", documentId).setSource((HashMap) source));
                }
            }
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365ExplorerServer.getItemsCountInAFolder: "+LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Turns a flat folder list into a nested tree. For each call it scans the whole list for
     * entries whose PARENT_FOLDER_ID equals parentId and recurses on each match, so work grows
     * with list size times tree depth. Leaves get no "children" key. The recursion relies on
     * parent links forming a tree. On an exception, the children found so far are returned.
     */
    private static JSONArray getChildrenFolders(ArrayList<HashMap> foldersList, String parentId) {
        JSONArray childrenFolders = new JSONArray();

        try {
            for (HashMap folder : foldersList) {
                // compareTo equal to 0 is plain string equality; a null parentId throws here and
                // ends in the catch with an empty array.
                if (parentId.compareTo(folder.get("PARENT_FOLDER_ID").toString()) == 0) {
                    JSONObject child = (new JSONObject())
                            .put("name", folder.get("DISPLAY_NAME"))
                            .put("folderType", folder.get("FOLDER_TYPE"))
                            .put("folderId", folder.get("FOLDER_ID"))
                            .put("parentFolderId", parentId);
                    JSONArray grandChildren = getChildrenFolders(foldersList, folder.get("FOLDER_ID").toString());
                    if (grandChildren.length() > 0)
                        child.put("children", grandChildren);
                    childrenFolders.put(child);
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getChildrenFolders: " + LogWriter.getStackTrace(e));
        }

        return childrenFolders;
    }

    /**
     * Reads the current folder hierarchy from the live mailbox rather than from a backup index. It
     * loads the tenant account properties, adds the mailbox's UPN, id, licence and deletion flags,
     * and calls the native folder sync. The result is FOLDERS_LIST holding one root node of
     * folderType "Mailbox", named after the mailbox. On failure it is ERROR_MSG set to the
     * exception message.
     */
    private static JSONObject getLiveFolders(long o365AccountId, long mailboxId) {
        JSONObject returnValue = new JSONObject();

        try {
            Properties acctDetails = TenantConfigurationServer.getO365AccountProps(o365AccountId);
            // A missing or non-numeric property throws here, and the caller then receives that
            // message under ERROR_MSG.
            int azureEnv = Integer.parseInt(acctDetails.getProperty("AZURE_ENVIRONMENT"));
            int exchangeType = Integer.parseInt(acctDetails.getProperty("EXCHANGE_TYPE"));
            String ewsUrl = O365Constants.getEwsEndPoint(azureEnv);
            JSONObject mbxInfo = MailboxManagerServer.getMailboxInfoFromId(mailboxId);

            // The account Properties object is also the request for syncFolders, so the mailbox
            // fields are added to it before the call.
            acctDetails.put("MAILBOX_UPN", mbxInfo.get("UPN").toString());
            acctDetails.put("MAILBOX_ID", (Long) mbxInfo.get("MAILBOX_ID"));
            acctDetails.put("IS_LICENSED", mbxInfo.get("IS_LICENSED"));
            acctDetails.put("IS_DELETED", mbxInfo.get("IS_DELETED"));

            HashMap folderRoots = ExchangeManagedNative.syncFolders(acctDetails, ewsUrl, o365AccountId, exchangeType, false, Integer.parseInt(mbxInfo.get("MAILBOX_TYPE").toString()));

            // Only the MsgFolderRoot branch of the sync result is used. An ERROR_MSG inside it is
            // turned into an exception so that it reaches the caller through the catch.
            HashMap msgFolderRoot = (HashMap) folderRoots.get("MsgFolderRoot");
            if (msgFolderRoot.containsKey("ERROR_MSG"))
                throw new Exception("Error occurred during folder sync: " + msgFolderRoot.get("ERROR_MSG").toString());
            ArrayList<HashMap> foldersList = (ArrayList<HashMap>) msgFolderRoot.get("FOLDERS_LIST");
            // Filters foldersList in place through O365BackupUtil, using the listed codes, before
            // ids are indexed and the tree is built. The folders it drops never appear in the
            // tree.
            O365BackupUtil.removeFoldersFromList(foldersList, Arrays.asList(1, 3, 5, 6, 7, 8, 10, 11, 12), true, 0);

            HashMap<String, String> idParentIdMap = new HashMap<String, String>();
            for (HashMap folder : foldersList) {
                idParentIdMap.put(folder.get("FOLDER_ID").toString(), folder.get("PARENT_FOLDER_ID").toString());
            }

            // The root is the first parent id that is not itself a folder id. For example, A with
            // parent R and B with parent A give R, because R is not a key. If several such parents
            // exist, HashMap order decides which one is used, and only that root's subtree is
            // returned.
            String rootFolder = null;
            for (String parent : idParentIdMap.values()) {
                if (idParentIdMap.get(parent) == null) {
                    rootFolder = parent;
                    break;
                }
            }

            returnValue.put("FOLDERS_LIST", new JSONArray()
                    .put((new JSONObject())
                            .put("name", mbxInfo.getString("DISPLAY_NAME"))
                            .put("folderType", "Mailbox")
                            .put("folderId", rootFolder)
                            .put("parentFolderId", (String) null)
                            .put("children", getChildrenFolders(foldersList, rootFolder))));
        } catch (Exception e) {
            try {
                LogWriter.office365.severe("Exception in O365ExplorerServer.getLiveFolders: " + LogWriter.getStackTrace(e));
                returnValue.put("ERROR_MSG", e.getMessage());
            } catch (JSONException e1) {
                LogWriter.office365.severe("Exception in O365ExplorerServer.getLiveFolders: " + LogWriter.getStackTrace(e1));
            }
        }

        return returnValue;
    }

    /**
     * Returns every distinct parent id that does not occur as a FOLDER_ID among the folder
     * documents, that is, the parent of each top-level folder stored for this mailbox. Restore
     * mode reads the restore indices filtered by RESTORE_ID and MAILBOX_ID; otherwise the
     * mailbox's backup index is read by BACKUP_IDENTIFIER. On error, the list built so far is
     * returned, usually empty.
     */
    public static ArrayList<String> getRootFolderId(long mailboxId, Long backupId, long backupIdentifier, boolean isRestoreIdentifier) {
        ArrayList<String> rootFolder = new ArrayList<String>();

        try {
            HashMap<String, String> idParentIdMap = new HashMap<String, String>();

            TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(typeQuery);
            String indexName;

            if (isRestoreIdentifier) {
                TermQueryBuilder restoreIdentifierQuery = ESQueryUtil.getTermQueryBuilder("RESTORE_ID", backupIdentifier);
                query.must(restoreIdentifierQuery);
                TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
                query.must(mailboxIdQuery);
                // This pattern covers every index of the restore identifier, so the MAILBOX_ID
                // term above is what keeps results to one mailbox. The backup index name already
                // contains the mailbox id.
                indexName = "o365restoremailbox_" + backupIdentifier + "_*";
            } else {
                TermQueryBuilder backupIdentifierQuery = ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
                query.must(backupIdentifierQuery);
                indexName = "o365mailbox_" + mailboxId + "_" + backupId;
            }

            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(query);
            // Only the two id fields are fetched, since nothing else is needed to find the roots.
            retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "PARENT_FOLDER_ID"}, new String[]{});
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                idParentIdMap.put(source.get("FOLDER_ID").toString(), source.get("PARENT_FOLDER_ID").toString());
            }

            for (String parent : idParentIdMap.values()) {
                // Many folders share a parent, so the contains check keeps each root once. For
                // example, folders under R and S, where neither R nor S is a folder, give [R, S].
                if (idParentIdMap.get(parent) == null && !rootFolder.contains(parent))
                    rootFolder.add(parent);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getRootFolderId: " + LogWriter.getStackTrace(e));
        }

        return rootFolder;
    }

    /**
     * Selects the folders of one tree level. With a parentId, these are its direct children. With
     * null, they are the children of any root from getRootFolderId, as should clauses gathered
     * into one must clause. Restore mode matches RESTORE_ID plus MAILBOX_ID; backup mode matches
     * BACKUP_IDENTIFIER, because backup indices are per mailbox.
     */
    public static BoolQueryBuilder getMailBoxFoldersQuery(long mailboxId, Long backupId, long backupIdentifier, String parentId, boolean isRestoreIdentifier) {
        BoolQueryBuilder query = new BoolQueryBuilder();

        TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
        query.must(typeQuery);

        if (isRestoreIdentifier) {
            TermQueryBuilder restoreIdentifierQuery = ESQueryUtil.getTermQueryBuilder("RESTORE_ID", backupIdentifier);
            query.must(restoreIdentifierQuery);
            TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
            query.must(mailboxIdQuery);
        } else {
            TermQueryBuilder backupIdentifierQuery = ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
            query.must(backupIdentifierQuery);
        }

        if (parentId != null) {
            TermQueryBuilder parentIdQuery = ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parentId);
            query.must(parentIdQuery);
        } else {
            // Costs an extra search each time a top level is requested, because the root ids are
            // looked up fresh from the index.
            ArrayList<String> rootIds = getRootFolderId(mailboxId, backupId, backupIdentifier, isRestoreIdentifier);
            BoolQueryBuilder parentIdsQuery = new BoolQueryBuilder();
            for (String parent : rootIds) {
                TermQueryBuilder parentIdQuery = ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parent);
                parentIdsQuery.should(parentIdQuery);
            }
            query.must(parentIdsQuery);
        }

        return query;
    }

    /**
     * Builds a restore folder tree as HashMaps, one query per level, recursing into subfolders. A
     * null folderDetails means everything is selected. Otherwise its "children" map, keyed by
     * folder document id, limits which folders are fetched and supplies the selection keys
     * (isFullySelected, selectedItems, unselectedItems) that end up in each node.
     * targetFolderDetails re-parents the top level, and countDetails carries known counts down the
     * recursion.
     */
    public static ArrayList<HashMap> getMailBoxFolders(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String parentId, HashMap<String, Object> folderDetails, HashMap targetFolderDetails, HashMap<String, Long> countDetails) {

        // Only the top-level call computes counts through CountUpdateObject, replacing any
        // countDetails passed in. Recursive calls reuse the map handed down, so the computation
        // runs once per tree.
        if(parentId == null){
            CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier);
            countDetails = countUpdateObject.updateAllFoldersWithNullValue();
        }

        String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
        ESRetriever retriever = new ESRetriever(indexName);
        BoolQueryBuilder query = O365ExplorerServer.getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false);

        //On restore override folder, only folders present in folderDetails.children need to be retrieved from ES
        if(folderDetails != null && folderDetails.containsKey("children")) {
            // The keys of the children map are Elasticsearch document ids, which is why an ids
            // query narrows the level to just those folders.
            String[] ids = ((HashMap<String, Object>) folderDetails.get("children")).keySet().toArray(new String[]{});
            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(ids);
            query.must(idsQuery);
        }
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{
                "FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID",
                "DISPLAY_NAME","FOLDER_NAME",
                "FOLDER_TYPE", "FOLDER_CLASS", "TOTAL_COUNT", "CHILD_FOLDER_COUNT", "CHANGE_KEY"
        }, new String[]{});
        retriever.addSortField("DISPLAY_NAME");

        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        ArrayList<HashMap> mailboxFolders = new ArrayList<HashMap>();
        for (SearchHit hit : searchHits) {
            Map<String, Object> source = hit.getSourceAsMap();
            String folderId = source.get("FOLDER_ID").toString();
            String childFolderCount = source.get("CHILD_FOLDER_COUNT") == null ? null : source.get("CHILD_FOLDER_COUNT").toString();
            HashMap<String, Object> folderData = new HashMap<String, Object>();

            if (folderDetails != null && folderDetails.containsKey("children")) {
                // The node is the caller's own map for this folder, so the selection keys carry
                // through and the caller's folderDetails is changed in place.
                folderData = ((HashMap<String, Object>) ((HashMap<String,Object>) folderDetails.get("children")).get(hit.getId()));
            }

            folderData.put("id", hit.getId());
            folderData.put("folderId", folderId);
            folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));

            // For restore override folder (on id based), Root folder parent is fetched from target folder details
            if(parentId == null && targetFolderDetails != null) {
                if(targetFolderDetails.containsKey("createdFolderId")) // To override the newly created duplicate folder
                    folderData.put("parentFolderId", targetFolderDetails.get("createdFolderId"));
                else
                    folderData.put("parentFolderId", targetFolderDetails.get("folderId"));
            } else
                folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());

            // Keeps the parent from backup time, even when parentFolderId was replaced for the
            // restore target.
            folderData.put("originalParentFolderId", source.get("PARENT_FOLDER_ID").toString());
            folderData.put("name", source.get("DISPLAY_NAME").toString());
            folderData.put("folderName", source.get("FOLDER_NAME").toString());
            folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
            folderData.put("folderType", source.get("FOLDER_TYPE").toString());
            // A missing TOTAL_COUNT is taken from countDetails when the folder is there. Otherwise
            // it is computed live, which also queues a write-back to the folder document. A
            // failure is logged inside this inner catch.
            if (source.get("TOTAL_COUNT") == null) {
                try {
                    if(countDetails != null && countDetails.containsKey(folderId)){
                        source.put("TOTAL_COUNT", countDetails.get(folderId));
                    } else{
                        source.put("TOTAL_COUNT", getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, source.get("FOLDER_UNIQUE_ID").toString(), false).getLong("count"));
                    }
                } catch (Exception e){
                    LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFolders: "+ LogWriter.getStackTrace(e));
                }
            }
            folderData.put("totalItems", source.get("TOTAL_COUNT").toString());
            folderData.put("changeKey", source.get("CHANGE_KEY").toString());

            // A null CHILD_FOLDER_COUNT means the number is unknown, so the method still recurses
            // to look; a stored 0 stops the recursion.
            if (childFolderCount == null || Long.parseLong(childFolderCount) > 0) {
                ArrayList<HashMap> children = new ArrayList<HashMap>();
                // There are three cases. If the node carries its own child selection, recurse with
                // that sub-map and drop the raw "children" map (the built list replaces it below).
                // If there are no details, or the folder is fully selected, recurse with null to
                // take every subfolder. Otherwise no subfolders are fetched.
                if (folderDetails != null && folderData.containsKey("children")) {
                    children = getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, ((HashMap<String, Object>) ((HashMap<String,Object>) folderDetails.get("children")).get(hit.getId())), targetFolderDetails, countDetails);
                    folderData.remove("children");
                } else if (folderDetails == null || (folderData.containsKey("isFullySelected") && (boolean) folderData.get("isFullySelected"))) {
                    children = getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, null, targetFolderDetails, countDetails);
                }
                if (children.size() > 0) {
                    folderData.put("children", children);
                }
            }

            // The key is looked up on this call's folderDetails, the entry for the level above,
            // not on the child's data. When present, whatever its value, every folder of this
            // level is marked selected and the child's own isFullySelected key is removed.
            if (folderDetails != null && folderDetails.containsKey("isFullySelected")) {
                folderData.put("isSelected", true);
                folderData.remove("isFullySelected");
            } else if (folderDetails == null) {
                folderData.put("isSelected", true);
            }

            // A selected folder counts everything except its unselected items. For example,
            // TOTAL_COUNT 50 with 3 unselectedItems gives 47.
            if(folderData.containsKey("isSelected") && (boolean) folderData.get("isSelected")) {
                int unselectedItems = folderData.containsKey("unselectedItems") ? ((ArrayList<String>) folderData.get("unselectedItems")).size() : 0;
                folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()) - unselectedItems);
            }

            // An unselected folder counts only its explicitly selected items; for example, 4
            // selectedItems give 4, and none gives 0.
            if(folderData.containsKey("isSelected") && !(boolean) folderData.get("isSelected")) {
                int selectedItems = folderData.containsKey("selectedItems") ? ((ArrayList<String>) folderData.get("selectedItems")).size() : 0;
                folderData.put("totalItems", selectedItems);
            }

            mailboxFolders.add(folderData);
        }
        return mailboxFolders;
    }

    /**
     * The JSON counterpart of getMailBoxFolders, used by the explorer UI and by restore history.
     * In restore mode it reads the restore indices, never computes missing counts, adds
     * errorMessage, and drops leaf folders whose restore counts don't match
     * successStateFilterForRestoreHistory. Selection handling mirrors the HashMap version. Any
     * exception gives an empty array.
     */
    public static JSONArray getMailBoxFoldersUI(long mailboxId,String mailboxUpn, Long backupId, long backupIdentifier, String parentId, JSONObject folderDetails, boolean isRestoreIdentifier, JSONArray successStateFilterForRestoreHistory, HashMap<String, Long> countDetails) {
        try {

            // Counts are precomputed only for the top level of a backup tree: parentId null and
            // not restore mode.
            if (!(parentId != null || isRestoreIdentifier)) {
                CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier);
                countDetails = countUpdateObject.updateAllFoldersWithNullValue();
            }

            String indexName;
            // backupId may be null in restore mode; it is only used to name the backup index.
            indexName = isRestoreIdentifier ? "o365restoremailbox_" + backupIdentifier + "_*" : "o365mailbox_" + mailboxId + "_" + backupId;
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = O365ExplorerServer.getMailBoxFoldersQuery(mailboxId,backupId,backupIdentifier,parentId,isRestoreIdentifier);

            //On restore override folder, only folders present in folderDetails.children need to be retrieved from ES
            if(folderDetails != null && folderDetails.has("children")) {
                // The children object's keys are folder document ids, so only those folders of
                // this level are requested.
                String[] ids = JSONArrayUtil.toStringArray(folderDetails.getJSONObject("children").names());
                IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(ids);
                query.must(idsQuery);
            }
            retriever.setQuery(query);
            if(isRestoreIdentifier) {
                retriever.setIncludeAndExcludeFields(new String[]{
                        "FOLDER_ID", "FOLDER_UNIQUE_ID",
                        "DISPLAY_NAME",
                        "FOLDER_TYPE", "TOTAL_COUNT", "CHILD_FOLDER_COUNT", "ERROR_MSG", "SUCCESS_COUNT", "FAILURE_COUNT", "SKIPPED_COUNT"
                }, new String[]{});
            } else {
                retriever.setIncludeAndExcludeFields(new String[]{
                        "FOLDER_ID", "FOLDER_UNIQUE_ID",
                        "DISPLAY_NAME",
                        "FOLDER_TYPE", "TOTAL_COUNT", "CHILD_FOLDER_COUNT"
                }, new String[] {});
            }
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            JSONArray mailboxFolders = new JSONArray();
            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = source.get("CHILD_FOLDER_COUNT") == null ? null : source.get("CHILD_FOLDER_COUNT").toString();
                JSONObject folderData = new JSONObject();
                if (folderDetails != null && folderDetails.has("children")) {
                    // getJSONObject returns the stored object, so the edits below change the
                    // caller's folderDetails in place.
                    folderData = folderDetails.getJSONObject("children").getJSONObject(hit.getId());
                }
                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());
                // Restore documents are expected to carry TOTAL_COUNT already. If one lacks it,
                // the parse below throws and the whole call ends in the catch with an empty array.
                if (source.get("TOTAL_COUNT") == null && !isRestoreIdentifier) {
                    if(countDetails != null && countDetails.containsKey(folderId)){
                        source.put("TOTAL_COUNT", countDetails.get(folderId));
                    } else {
                        source.put("TOTAL_COUNT", getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, source.get("FOLDER_UNIQUE_ID").toString(), false).getLong("count"));
                    }
                }
                // totalItems may be overwritten further down by the selection rules.
                folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()));

                if (childFolderCount == null || Long.parseLong(childFolderCount) > 0) {
                    JSONArray children = new JSONArray();
                    // The same three recursion cases as in getMailBoxFolders: a node's own child
                    // selection, no details or a fully selected folder, or no descent at all.
                    if (folderDetails != null && folderData.has("children")) {
                        children = getMailBoxFoldersUI(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, folderDetails.getJSONObject("children").getJSONObject(hit.getId()),isRestoreIdentifier,successStateFilterForRestoreHistory,countDetails);
                        folderData.remove("children");
                    } else if (folderDetails == null || (folderData.has("isFullySelected") && folderData.getBoolean("isFullySelected"))) {
                        children = getMailBoxFoldersUI(mailboxId,mailboxUpn, backupId, backupIdentifier, folderId, null,isRestoreIdentifier,successStateFilterForRestoreHistory,countDetails);
                    }
                    if (children.length() > 0) {
                        folderData.put("children", children);
                    }
                }

                // As in getMailBoxFolders, the isFullySelected key is read from the details of the
                // level above, and it marks every folder of this level as selected.
                if (folderDetails != null && folderDetails.has("isFullySelected")) {
                    folderData.put("isSelected", true);
                    folderData.remove("isFullySelected");
                } else if (folderDetails == null) {
                    folderData.put("isSelected", true);
                }

                // The selected count is TOTAL_COUNT minus the unselected ids. For example, 20 with
                // 2 unselected gives 18.
                if(folderData.has("isSelected") && folderData.getBoolean("isSelected")) {
                    int unselectedItems = folderData.has("unselectedItems") ? folderData.getJSONArray("unselectedItems").length() : 0;
                    folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()) - unselectedItems);
                }

                if(folderData.has("isSelected") && !folderData.getBoolean("isSelected")) {
                    int selectedItems = folderData.has("selectedItems") ? folderData.getJSONArray("selectedItems").length() : 0;
                    folderData.put("totalItems", selectedItems);
                }

                // Only restore-history mode can drop a folder. Folders that have built children,
                // and folders without a stored SUCCESS_COUNT, are always kept.
                boolean includeFolder = true;
                if (isRestoreIdentifier) {
                    if(source.get("ERROR_MSG") != null)
                        folderData.put("errorMessage", source.get("ERROR_MSG"));
                    if (folderData.has("children")) {
                        // Include the folder if it has children
                        includeFolder = true;
                    } else {
                        if(source.get("SUCCESS_COUNT") != null) {   //Folders without restore counts are always included
                            includeFolder = false;
                            // A leaf folder with restore counts is kept if any requested filter
                            // matches: 1 means SUCCESS_COUNT above 0, 2 means FAILURE_COUNT above
                            // 0, and 3 means SKIPPED_COUNT above 0. For example, filter [2] with
                            // success 5 and failure 0 drops the folder. An empty filter drops
                            // every such folder.
                            for (int i = 0; i < successStateFilterForRestoreHistory.length(); i++) {
                                switch (successStateFilterForRestoreHistory.getInt(i)) {
                                    case 1: {
                                        if(Integer.parseInt(source.get("SUCCESS_COUNT").toString()) > 0)
                                            includeFolder = true;
                                        break;
                                    }
                                    case 2: {
                                        if(Integer.parseInt(source.get("FAILURE_COUNT").toString()) > 0)
                                            includeFolder = true;
                                        break;
                                    }
                                    case 3: {
                                        if(Integer.parseInt(source.get("SKIPPED_COUNT").toString()) > 0)
                                            includeFolder = true;
                                        break;
                                    }
                                }
                                // Stops at the first matching filter, since one match is enough to
                                // keep the folder.
                                if(includeFolder)
                                    break;
                            }
                        }
                    }
                }
                if(includeFolder)
                    mailboxFolders.put(folderData);
            }
            return mailboxFolders;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFoldersUI: " + LogWriter.getStackTrace(e));
            return new JSONArray();
        }
    }

    /**
     * Builds the restore tree for advanced-search results. A folder is kept only if
     * advSearchFolders has an entry under its document id, or if a descendant is kept. totalItems
     * is the number of its selectedItems, and isSelected is false so that only the listed items
     * are restored. It recurses into every folder that may have subfolders, so the whole hierarchy
     * is queried. Partial results are returned on error.
     */
    public static ArrayList<HashMap> formFolderStructureForAdvancedSearch(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String parentId, JSONObject advSearchFolders, HashMap targetFolderDetails) {
        ArrayList<HashMap> mailboxFolders = new ArrayList<HashMap>();
        try {
            String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(O365ExplorerServer.getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false));
            retriever.setIncludeAndExcludeFields(new String[]{
                    "FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID",
                    "DISPLAY_NAME","FOLDER_NAME",
                    "FOLDER_TYPE", "FOLDER_CLASS", "CHILD_FOLDER_COUNT", "CHANGE_KEY"
            }, new String[]{});
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = source.get("CHILD_FOLDER_COUNT") == null ? null : source.get("CHILD_FOLDER_COUNT").toString();
                HashMap<String, Object> folderData = new HashMap<String, Object>();
                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));

                // On search override on existing folders, Root folder parent is fetched from target folder details
                if(parentId == null && targetFolderDetails != null) {
                    if(targetFolderDetails.containsKey("createdFolderId")) // To override the newly created duplicate folder
                        folderData.put("parentFolderId", targetFolderDetails.get("createdFolderId"));
                    else
                        folderData.put("parentFolderId", targetFolderDetails.get("folderId"));
                } else
                    folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());

                folderData.put("originalParentFolderId", source.get("PARENT_FOLDER_ID").toString());
                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderName", source.get("FOLDER_NAME").toString());
                folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());
                // Counts selectedItems for folders in the search selection; for example, 3 ids
                // give 3, and folders outside the selection get 0.
                int selectedItems = (advSearchFolders.has(hit.getId()) && advSearchFolders.getJSONObject(hit.getId()).has("selectedItems")) ? advSearchFolders.getJSONObject(hit.getId()).getJSONArray("selectedItems").length() : 0;
                folderData.put("totalItems", selectedItems);
                folderData.put("changeKey", source.get("CHANGE_KEY").toString());

                boolean isFolderInAdvSearch = advSearchFolders.has(hit.getId());

                if (childFolderCount == null || Long.parseLong(childFolderCount) > 0) {
                    // Recursion happens before the decision, so a folder with no selected items of
                    // its own is still kept when any descendant is kept.
                    ArrayList<HashMap> children = formFolderStructureForAdvancedSearch(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, advSearchFolders, targetFolderDetails);
                    if (children.size() > 0) {
                        folderData.put("children", children);
                        isFolderInAdvSearch = true;
                    }
                }
                folderData.put("isSelected", false);
                if(isFolderInAdvSearch) {
                    mailboxFolders.add(folderData);
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.formFolderStructureForAdvancedSearch: " + LogWriter.getStackTrace(e));
        }

        return mailboxFolders;
    }

    /**
     * The JSON counterpart of formFolderStructureForAdvancedSearch for the UI. It keeps the stored
     * parent on every folder, with no restore-target re-parenting, and applies the same rule: keep
     * a folder if it is in advSearchFolders or has a kept descendant. Returns the folders gathered
     * so far on error.
     */
    public static JSONArray formFolderStructureForAdvancedSearchUI(long mailboxId ,String mailboxUpn , long backupId, long backupIdentifier, String parentId, JSONObject advSearchFolders) {
        JSONArray mailboxFolders = new JSONArray();
        try {
            String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(O365ExplorerServer.getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false));
            retriever.setIncludeAndExcludeFields(new String[]{
                    "FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID",
                    "DISPLAY_NAME","FOLDER_NAME",
                    "FOLDER_TYPE", "FOLDER_CLASS", "CHILD_FOLDER_COUNT", "CHANGE_KEY"
            }, new String[]{});
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = source.get("CHILD_FOLDER_COUNT") == null ? null : source.get("CHILD_FOLDER_COUNT").toString();
                JSONObject folderData = new JSONObject();
                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
                folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());
                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderName", source.get("FOLDER_NAME").toString());
                folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());
                int selectedItems = (advSearchFolders.has(hit.getId()) && advSearchFolders.getJSONObject(hit.getId()).has("selectedItems")) ? advSearchFolders.getJSONObject(hit.getId()).getJSONArray("selectedItems").length() : 0;
                folderData.put("totalItems", selectedItems);
                folderData.put("changeKey", source.get("CHANGE_KEY").toString());

                // Presence of the document id in advSearchFolders is enough to keep the folder,
                // even with an empty selectedItems list.
                boolean isFolderInAdvSearch = advSearchFolders.has(hit.getId());

                if (childFolderCount == null || Long.parseLong(childFolderCount) > 0) {
                    JSONArray children = formFolderStructureForAdvancedSearchUI(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, advSearchFolders);
                    if (children.length() > 0) {
                        folderData.put("children", children);
                        isFolderInAdvSearch = true;
                    }
                }
                folderData.put("isSelected", false);
                if(isFolderInAdvSearch) {
                    mailboxFolders.put(folderData);
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.formFolderStructureForAdvancedSearchUI: " + LogWriter.getStackTrace(e));
        }
        return mailboxFolders;
    }

    /**
     * Routes one request to one of four builders. getLiveFolders (if the key is present, whatever
     * its value) reads the live mailbox. No mailboxId lists the backup's mailboxes.
     * advancedSearchFilter builds the search selection tree. Otherwise the stored folder tree is
     * built for browsing or restore history. The result sits under "mailBoxFolders"; on error the
     * object is empty.
     */
    public static JSONObject getMailBoxFolders(JSONObject params) {
        JSONObject returnValue = new JSONObject();
        try{
            if(params.has("getLiveFolders")){
                returnValue.put("mailBoxFolders", getLiveFolders(params.getLong("o365AccountId"), params.getLong("mailboxId")));
            } else {
                if (!params.has("mailboxId")) {
                    returnValue.put("mailBoxFolders", getMailboxes(params.getLong("backupId"), params.getLong("backupIdentifier")));
                } else {
                    // advancedSearchItems is laid out as mailboxId → {mailboxUpn, folders:
                    // {folderDocId → {selectedItems, unselectedItems}}}, and it is modified in
                    // place here.
                    if (params.has("advancedSearchFilter")) {
                        JSONArray advancedSearchFilter = params.getJSONArray("advancedSearchFilter");
                        Long backupId = params.getLong("backupId");
                        Long backupIdentifier = params.getLong("backupIdentifier");
                        Long mailbox = params.getLong("mailboxId");
                        JSONObject advancedSearchItems = params.getJSONObject("advancedSearchItems");
                        boolean advancedSearchSelectAll = params.getBoolean("advancedSearchSelectAll");
                        // Select-all re-runs the search across the backup and merges every hit
                        // into advancedSearchItems as a selected item, honouring items the user
                        // unselected. Without select-all, the stored selection is used as it is.
                        if (advancedSearchSelectAll) {
                            // Only FOLDER_UNIQUE_ID is fetched from each hit, because that field
                            // alone is needed to form the parent folder's document id below.
                            JSONObject reqParams = new JSONObject().put("backupId", backupId).put("backupIdentifier", backupIdentifier).put("folderType", params.getString("folderType")).put("advancedSearch", true).put("filter", advancedSearchFilter).put("includeFields", new JSONArray().put("FOLDER_UNIQUE_ID"));
                            SearchFilter searchFilter = new SearchFilter(reqParams);
                            SearchObject searchObject = new SearchObject(searchFilter);
                            ArrayList<HashMap<String, Object>> searchResults = searchObject.getSearchHits();
                            HashMap<String,String> mailboxes = getMailboxesIdUpnMap(backupId,backupIdentifier);
                            for (HashMap mailboxResult : searchResults) {
                                Long mailboxId = (Long) mailboxResult.get("mailboxId");
                                ArrayList<SearchHit> searchHits = (ArrayList<SearchHit>) mailboxResult.get("items");
                                if(searchHits.size() > 0) {
                                    if (!advancedSearchItems.has(mailboxId.toString())) {
                                        // A mailbox that was not yet in the selection gets an
                                        // empty folders map and its UPN from getMailboxesIdUpnMap.
                                        advancedSearchItems.put(mailboxId.toString(), new JSONObject().put("mailboxUpn",mailboxes.get(mailboxId.toString())).put("folders", new JSONObject()));
                                    } else {
                                        // For a mailbox already present, each folder's
                                        // unselectedItems is converted with
                                        // JSONArrayUtil.toArrayList so the membership test below
                                        // can read it as an ArrayList.
                                        JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
                                        for (int i = 0; i < folderKeys.length(); i++) {
                                            if (advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).has("unselectedItems")) {
                                                advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).put("unselectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).getJSONArray("unselectedItems")));
                                            }
                                        }
                                    }
                                    for (SearchHit hit : searchHits) {
                                        String itemId = hit.getId();
                                        // The parent document id is
                                        // "<FOLDER_UNIQUE_ID>_<backupIdentifier>". For example,
                                        // folder unique id "abc" at identifier 42 gives "abc_42",
                                        // matching the folder document ids.
                                        String parentId = hit.getSourceAsMap().get("FOLDER_UNIQUE_ID").toString() + "_" + backupIdentifier;
                                        if (advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId)) {
                                            if (advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("unselectedItems")) {
                                                // Items the user explicitly unselected in that
                                                // folder are not added back.
                                                if (((ArrayList<String>) advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).get("unselectedItems")).contains(itemId)) {
                                                    continue;
                                                }
                                            }
                                        }

                                        // Creates the folder entry or its selectedItems array only
                                        // when missing, then appends the item id. An id already
                                        // present in selectedItems is appended again.
                                        if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId)) {
                                            advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").put(parentId, new JSONObject().put("selectedItems", new JSONArray()));
                                        } else if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("selectedItems")) {
                                            advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).put("selectedItems", new JSONArray());
                                        }

                                        advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).getJSONArray("selectedItems").put(itemId);
                                    }
                                    // Once this mailbox's hits are merged, unselectedItems are
                                    // removed from all its folders, because the exclusions have
                                    // been applied to selectedItems.
                                    JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
                                    for (int i = 0; i < folderKeys.length(); i++) {
                                        advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).remove("unselectedItems");
                                    }
                                }
                            }
                        }
                        // The tree is built only for the mailbox named by mailboxId. If
                        // advancedSearchItems has no entry for it, getJSONObject throws and the
                        // result is empty.
                        String mailboxUpn = MailboxManagerServer.getMailboxInfoFromId(mailbox).get("UPN").toString();
                        returnValue.put("mailBoxFolders", formFolderStructureForAdvancedSearchUI(mailbox, mailboxUpn, backupId, backupIdentifier, null, advancedSearchItems.getJSONObject(mailbox.toString()).getJSONObject("folders")));
                    } else {
                        String mailboxUpn = MailboxManagerServer.getMailboxInfoFromId(params.getLong("mailboxId")).get("UPN").toString();
                        // In restore-history mode restoreIdentifier takes the place of
                        // backupIdentifier and itemsFilter supplies the outcome filter.
                        // folderDetails is passed only when it has children, and countDetails
                        // starts null so the top level computes counts.
                        returnValue.put("mailBoxFolders", getMailBoxFoldersUI(params.getLong("mailboxId"),mailboxUpn, params.has("backupId") ? params.getLong("backupId") : null, params.has("backupIdentifier") ? params.getLong("backupIdentifier") : params.getLong("restoreIdentifier"), params.has("parentId") ? params.getString("parentId") : null, params.has("folderDetails") && params.getJSONObject("folderDetails").has("children") ? params.getJSONObject("folderDetails") : null, params.has("restoreIdentifier"), params.has("restoreIdentifier") ? params.getJSONArray("itemsFilter") : null, null));
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFolders: "+ LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Turns item hits into table rows. Each row is an array: an id cell {id, parentId,
     * ERROR_MSG?}, a cell of common fields plus Importance, PARENT_FOLDER_NAME in advanced search,
     * and then one value per UIFields entry of the folder type, in that order. Any exception,
     * including a folder type missing from fieldDetails, returns null.
     */
    private static JSONArray prepareMailboxItemsDataForUI(ArrayList<SearchHit> searchHits, String folderType, boolean advancedSearch){
        try {
            JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
            JSONArray mailboxItems = new JSONArray();
            boolean hasImportance = MailboxExplorerConstants.foldersWithImportance.contains(folderType) ? true : false;
            String dateTimeFormat = "dd-MM-yyyy HH:mm:ss";
            SimpleDateFormat timestampFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                JSONArray mailboxItemValues = new JSONArray();
                JSONObject firstValue = new JSONObject();
                firstValue.put("id", hit.getId());
                // Hits that carry an "index" field report originalId as their id instead of the
                // document id, the same substitution getMailboxItems makes in restore mode.
                if(source.get("index") != null) {
                    firstValue.put("id", source.get("originalId"));
                }
                firstValue.put("parentId", source.get("FOLDER_UNIQUE_ID"));
                if (source.containsKey("ERROR_MSG"))
                    firstValue.put("ERROR_MSG", source.get("ERROR_MSG"));
                mailboxItemValues.put(firstValue);
                JSONObject secondValue = new JSONObject();
                JSONArray fields = MailboxExplorerConstants.commonUIFields;
                for(int i=0;i<fields.length();i++){
                    Object value = source.get(fields.getString(i));
                    // index and originalId are used only for the id cell and are kept out of the
                    // common-field cell.
                    if(!(fields.getString(i).equalsIgnoreCase("index") || fields.getString(i).equalsIgnoreCase("originalId"))) {
                        if (fields.getString(i).equalsIgnoreCase("AttachmentList") && value != null) {
                            // AttachmentList is serialized through Gson, so nested maps reach the
                            // UI as a JSON array of objects.
                            secondValue.put(fields.getString(i), new JSONArray (new Gson().toJson(value)));
                        } else {
                            secondValue.put(fields.getString(i), value);
                        }
                    }
                }
                // fields now switches to the folder type's column list, which is used after the
                // common cell is placed.
                fields = fieldDetails.getJSONArray("UIFields");
                // Importance is added only for folder types listed in foldersWithImportance; other
                // types leave it out.
                if (hasImportance)
                    secondValue.put("Importance", source.get("Importance"));

                mailboxItemValues.put(secondValue);

                if (advancedSearch) {
                    mailboxItemValues.put(source.get("PARENT_FOLDER_NAME"));
                }

                for(int i=0;i<fields.length();i++) {
                    String fieldName = fields.getString(i);
                    Object value = source.get(fieldName);
                    if (value instanceof ArrayList) {
                        value = new JSONArray((ArrayList<String>) value);
                    } else if (MailboxExplorerConstants.dateTimeFields.contains(fieldName) && value != null) {
                        Long dateTime = Long.parseLong(value.toString());
                        // Date fields hold epoch milliseconds and are formatted as "dd-MM-yyyy
                        // HH:mm:ss" in the JVM's default time zone. A value of 0 becomes an empty
                        // string, and null is passed through unchanged.
                        if (dateTime.compareTo(0l) == 0) {
                            value = "";
                        } else {
                            value = timestampFormat.format(new Date(dateTime));
                        }
                    } else if(fieldName.equalsIgnoreCase("Duration")){
                        // Duration gets " minutes" appended; a null value becomes "null minutes"
                        // by string concatenation.
                        value =  value + " minutes";
                    }
                    mailboxItemValues.put(value);
                }
                mailboxItems.put(mailboxItemValues);
            }
            return mailboxItems;
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365ExplorerServer.prepareMailboxItemsDataForUI: "+LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns each hit's source map with "id" copied from its ID field. For hits without ID, one
     * multi-search looks up, by ITEM_ID, a document in the mailbox index with BACKUP_IDENTIFIER at
     * or below the given one, and uses that document's id. Items that remain unresolved keep a
     * null id. Any exception returns null.
     */
    private static ArrayList<HashMap> prepareMailboxItemsDataForRestore(ArrayList<SearchHit> searchHits, long backupId, long backupIdentifier, long mailboxId){
        try {
            ArrayList<HashMap> mailboxItems = new ArrayList<HashMap>();
            JSONArray tempIdsArray = new JSONArray();
            for (int i = 0; i < searchHits.size(); i++) {
                SearchHit hit = searchHits.get(i);
                Map<String, Object> source = hit.getSourceAsMap();
                if(source.get("ID") == null) {
                    // The list position is recorded so that the j-th multi-search result can be
                    // written back to the right item.
                    tempIdsArray.put(new JSONObject().put("index", i).put("id", source.get("ITEM_ID")));
                }
                source.put("id", source.get("ID"));
                mailboxItems.add((HashMap)source);
            }

            if(tempIdsArray.length() > 0){
                MultiSearchAPI multiSearchRequest = new MultiSearchAPI(true);
                for(int j = 0; j < tempIdsArray.length(); j++){
                    JSONObject item = tempIdsArray.getJSONObject(j);
                    ESRetriever retriever1 = new ESRetriever("o365mailbox_"+mailboxId+"_"+backupId);
                    BoolQueryBuilder query1 = new BoolQueryBuilder();
                    query1.must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", item.getString("id")));
                    query1.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
                    retriever1.setQuery(query1);
                    // Size 1 keeps one matching document per item; that document's id is used for
                    // the restore.
                    retriever1.setSize(1);
                    multiSearchRequest.addRetriever(retriever1);
                }
                ArrayList<HashMap<String, Object>> searchResults = multiSearchRequest.executeAndRetrieveHits();
                for(int j = 0; j < searchResults.size(); j++){
                    HashMap<String, Object> searchResult = searchResults.get(j);
                    // A failed or empty sub-search leaves that item's id null.
                    if ((boolean)searchResult.get("failed") || (Long) searchResult.get("total") <= 0)
                        continue;
                    SearchHit searchHit = ((ArrayList<SearchHit>) searchResult.get("searchHits")).get(0);
                    String parsedItemsDocumentId = searchHit.getId();
                    mailboxItems.get(tempIdsArray.getJSONObject(j).getInt("index")).put("id", parsedItemsDocumentId);
                }
            }
            return mailboxItems;
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365ExplorerServer.prepareMailboxItemsDataForRestore: "+LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns one of two result shapes. Normally it is a JSONObject {folderType, mailboxes:[{id,
     * mailboxItems, total, sumValue?}], totalItems}. With forRestore, a first search collects the
     * ids on the requested page, and a second search with those ids as selectedItems, page 0 and
     * forRestore true gives a HashMap {searchHits, searchHitsSize, total}. params are changed
     * during the call and mostly restored. Any exception returns null.
     */
    public static Object getMailboxItems(JSONObject params){
        try {
            boolean forRestore = params.has("forRestore") && params.getBoolean("forRestore");
            if(forRestore) {
                // The first pass replaces includeFields with originalId and index, and runs with
                // forRestore off so that it pages like the UI does.
                params.put("includeFields", new JSONArray().put("originalId").put("index"));
                params.put("forRestore", false);
            }

            SearchFilter searchFilter = new SearchFilter(params);
            SearchObject searchObject = new SearchObject(searchFilter);
            ArrayList<HashMap<String, Object>> searchHits = searchObject.getSearchHits();

            if(forRestore){
                ArrayList<String> selectedItems = new ArrayList<String>();
                // Only the first mailbox entry is read, because a restore request targets one
                // mailbox.
                for(SearchHit searchHit: (ArrayList<SearchHit>)searchHits.get(0).get("items")){
                    String hitId = searchHit.getId();
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    if(source.get("index") != null) {
                        // Items that carry "index" are collected under their originalId, matching
                        // the ids the UI shows.
                        hitId = (String)source.get("originalId");
                    }
                    selectedItems.add(hitId);
                }

                Object selectedItemsOld = (params.has("selectedItems")) ? params.remove("selectedItems") : null;
                Object unselectedItemsOld = (params.has("unselectedItems")) ? params.remove("unselectedItems") : null;
                // The second pass asks for exactly the collected ids, so paging is reset to 0 and
                // the caller's page number is kept to restore it afterwards.
                Object pageNoOld = params.remove("pageNo");
                params.remove("includeFields");
                params.put("pageNo", 0);
                params.put("selectedItems", selectedItems);
                params.put("forRestore", true);

                SearchFilter searchFilter1 = new SearchFilter(params);
                SearchObject searchObject1 = new SearchObject(searchFilter1);
                ArrayList<HashMap<String, Object>> searchHits1 = searchObject1.getSearchHits();

                HashMap<String,Object> returnValue = new HashMap<String,Object>();
                returnValue.put("searchHits", O365ExplorerServer.prepareMailboxItemsDataForRestore((ArrayList<SearchHit>)searchHits1.get(0).get("items"), params.getLong("backupId"), params.getLong("backupIdentifier"), params.getLong("mailboxId")));
                // searchHitsSize is the number of ids on this page, while total comes from the
                // first search and counts the whole matching set.
                returnValue.put("searchHitsSize",selectedItems.size());
                returnValue.put("total", searchObject.getTotalHits());

                // Puts back pageNo, selectedItems and unselectedItems. forRestore stays true,
                // which matches the caller's input, and includeFields stays removed.
                params.put("pageNo", pageNoOld);
                if(selectedItemsOld != null)
                    params.put("selectedItems", selectedItemsOld);
                else
                    params.remove("selectedItems");

                if(unselectedItemsOld != null)
                    params.put("unselectedItems", unselectedItemsOld);
                else
                    params.remove("unselectedItems");

                return returnValue;
            }

            JSONObject returnValue = new JSONObject();
            returnValue.put("folderType", searchFilter.folderType);
            JSONArray searchResults = new JSONArray();
            for(HashMap mailbox: searchHits){
                JSONObject searchResultMailbox = new JSONObject();
                searchResultMailbox.put("id", mailbox.get("mailboxId"));
                searchResultMailbox.put("mailboxItems", O365ExplorerServer.prepareMailboxItemsDataForUI((ArrayList<SearchHit>)mailbox.get("items"), searchFilter.folderType, searchFilter.advancedSearch));
                searchResultMailbox.put("total", mailbox.get("total"));
                // sumValue is passed through only when the filter asked for a sum, as
                // getItemsCountInAFolder does with ITEM_SIZE.
                if(searchFilter.needSum)
                    searchResultMailbox.put("sumValue", mailbox.get("sumValue"));
                searchResults.put(searchResultMailbox);
            }
            returnValue.put("mailboxes", searchResults);
            returnValue.put("totalItems", searchObject.getTotalHits());
            return returnValue;
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailboxItems: "+ LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Pages through restored items of one folder in one mailbox from the restore indices, filtered
     * by outcome. Unknown folder types fall back to "Unknown". The sort comes from params, or from
     * the folder type's defaults. Rows are shaped by prepareMailboxItemsDataForUI, with the total
     * hit count alongside. Any exception returns null.
     */
    public static JSONObject getMailboxItemsRestoreHistory(JSONObject params){
        try {
            long restoreIdentifier = params.getLong("restoreIdentifier");
            long mailboxId = params.getLong("mailboxId");
            // parentId is processed by GeneralUtil.replaceChar and then URL-decoded as UTF-8
            // before it is matched against PARENT_FOLDER_ID.
            String parentId = URLDecoder.decode(GeneralUtil.replaceChar(params, "parentId"), "utf-8");
            String folderType = params.getString("folderType");
            if(!MailboxExplorerConstants.knownFolderTypes.contains(folderType)){
                folderType = "Unknown";
            }
            // from is pageNo × size; for example, page 2 with size 25 starts at item 50.
            int from = params.getInt("pageNo") * params.getInt("size");
            int size = params.getInt("size");
            String sortField;
            boolean isAscending;
            if(params.has("sortField")){
                sortField = params.getString("sortField");
                // isAscending is required whenever sortField is supplied.
                isAscending = params.getBoolean("isAscending");
            } else{
                JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
                sortField = fieldDetails.getString("sortField");
                isAscending = fieldDetails.getBoolean("isAscending");
            }

            String indexName = "o365restoremailbox_" + restoreIdentifier + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parentId));
            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
            query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "item"));

            BoolQueryBuilder successStateFilterQuery = new BoolQueryBuilder();

            // Each filter adds a should clause. 1 matches items with no ERROR_MSG, 2 matches items
            // with ERROR_MSG other than "Skipped", and 3 matches ERROR_MSG "Skipped". With no must
            // clause inside, an item needs to match at least one clause, so [1,3] returns
            // successes and skips.
            for(int i = 0; i < params.getJSONArray("itemsFilter").length(); i++) {
                switch (params.getJSONArray("itemsFilter").getInt(i)) {
                    case 1: {
                        successStateFilterQuery.should(new BoolQueryBuilder().mustNot(ESQueryUtil.getExistsQueryBuilder("ERROR_MSG")));
                        break;
                    }
                    case 2: {
                        successStateFilterQuery.should(new BoolQueryBuilder().must(ESQueryUtil.getExistsQueryBuilder("ERROR_MSG")).mustNot(ESQueryUtil.getTermQueryBuilder("ERROR_MSG", "Skipped")));
                        break;
                    }
                    case 3: {
                        successStateFilterQuery.should(ESQueryUtil.getTermQueryBuilder("ERROR_MSG", "Skipped"));
                        break;
                    }
                }
            }
            query.must(successStateFilterQuery);
            retriever.setQuery(query);
            retriever.setRange(from, size);
            retriever.addSortField(sortField, isAscending);
            JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
            // Fetches the fields that prepareMailboxItemsDataForUI reads: the folder type's
            // columns, the common fields, Importance and ERROR_MSG.
            JSONArray includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"), MailboxExplorerConstants.commonUIFields).put("Importance").put("ERROR_MSG");
            retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeFields), new String[]{});
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            JSONObject returnValue = new JSONObject();
            returnValue.put("folderType", folderType);
            returnValue.put("mailboxItems", prepareMailboxItemsDataForUI(searchHits, folderType, false));
            returnValue.put("total", retriever.getTotalHits());
            return returnValue;
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailboxItems: "+ LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns the source of the first hit under the given sort, or null when nothing matches or
     * the search throws.
     */
    public static Map<String, Object> getItemSource(String indexName, QueryBuilder queryBuilder, String[] includeFields, String[] excludeFields, String sortField, boolean isAscending) {
        try {
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(queryBuilder);
            retriever.setIncludeAndExcludeFields(includeFields, excludeFields);
            retriever.addSortField(sortField, isAscending);
            retriever.setSize(1);
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            if(searchHits.size() > 0){
                return searchHits.get(0).getSourceAsMap();
            }
        } catch(Exception ex){
            LogWriter.office365.severe("Exception - "+LogWriter.getStackTrace(ex));
        }

        return null;
    }

    /**
     * Reads one document from the metadata index, or from the data index when isDataDocument is
     * set, and returns only the properties named in propertyList. Lists become JSON arrays (maps
     * inside them go through Gson), date fields are formatted, and Duration gets " minutes".
     * Because org.json drops null values, absent properties have no key. With no hit, or on error,
     * the object is empty or partial.
     */
    public static JSONObject getItemProperties(JSONObject params, BoolQueryBuilder query, boolean isDataDocument){
        JSONObject returnValue = new JSONObject();
        try{
            long mailboxId = params.getLong("mailboxId");
            String backupId = params.getString("backupId");
            JSONArray propertyList = params.getJSONArray("propertyList");
            JSONArray includeList = params.has("includeList")?params.getJSONArray("includeList") : new JSONArray();
            JSONArray excludeList = params.has("excludeList")?params.getJSONArray("excludeList") : new JSONArray();
            // backupId is read as a string here, so it goes into the index name as given. For
            // example, mailbox 7 and backup "3" give "o365mailboxdata_7_3" for data documents.
            String indexName = (isDataDocument ? "o365mailboxdata_" : "o365mailbox_") + mailboxId + "_" + backupId;
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(query);
            retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeList), JSONArrayUtil.toStringArray(excludeList));
            retriever.setSize(1);
            if(params.has("sortField")){
                // sortOrder must be present whenever sortField is; "asc" in any case sorts
                // ascending, and any other value sorts descending.
                retriever.addSortField(params.getString("sortField"), params.getString("sortOrder").equalsIgnoreCase("asc") ? true : false);
            }
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            String dateTimeFormat = "dd-MM-yyyy HH:mm:ss";
            SimpleDateFormat timestampFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
            if(searchHits.size() > 0){
                SearchHit hit = searchHits.get(0);
                Map<String, Object> source = hit.getSourceAsMap();
                for(int i=0;i<propertyList.length(); i++) {
                    String propertyName = propertyList.getString(i);
                    Object value = source.get(propertyName);
                    if (value instanceof ArrayList) {
                        JSONArray jarr = new JSONArray((ArrayList<Object>) value);
                        JSONArray resultList = new JSONArray();
                        for (int j = 0; j < jarr.length(); j++) {
                            Object arrValue = jarr.get(j);
                            if (arrValue instanceof HashMap) {
                                resultList.put(new JSONObject(new Gson().toJson(arrValue)));
                            } else {
                                resultList.put(arrValue);
                            }
                        }
                        returnValue.put(propertyName, resultList);
                    } else if (MailboxExplorerConstants.dateTimeFields.contains(propertyName) && value != null) {
                        Long dateTime = Long.parseLong(value.toString());
                        if (dateTime.compareTo(0l) == 0) {
                            value = "";
                        } else {
                            value = timestampFormat.format(new Date(dateTime));
                        }
                        returnValue.put(propertyName, value);

                    } else if(propertyName.equalsIgnoreCase("Duration")){
                        value = value + " minutes";
                        returnValue.put(propertyName, value);
                    } else {
                        returnValue.put(propertyName, value);
                    }
                }
            }
        } catch (Exception e){
            LogWriter.office365.severe("Exception in O365RestoreServer.getItemProperties: "+ LogWriter.getStackTrace(e));
        }
        return returnValue;
    }
    /**
     * Resolves the document, collects its properties URL-decoded, adds EmbeddedLevels, and asks
     * the native layer for the RTF body of the embedded item. Returns an empty string when
     * anything fails.
     */
    public static String getEmbeddedRtfBody(JSONObject params) {
        String rtfBody = "";
        try {
            HashMap attachmentDetails = new HashMap();
            ArrayList<String> itemIds = new ArrayList<String>();
            String docId = params.getString("docId");
            BoolQueryBuilder query1 = new BoolQueryBuilder();
            GetResponse getResponse = ESIndexer.getResponseWithRetry("o365mailbox_" + params.getLong("mailboxId") + "_" + params.getLong("backupId"), "_doc", docId, null, null);
            // If docId names a metadata document, it is swapped for the data document with the
            // same ITEM_ID and BACKUP_IDENTIFIER. If not found, docId is used as the data document
            // id directly.
            if (getResponse != null && getResponse.isExists()) {
                Map<String, Object> source = getResponse.getSourceAsMap();
                ESRetriever retriever1 = new ESRetriever("o365mailboxdata_" + params.getLong("mailboxId") + "_" + params.getLong("backupId"));
                query1.must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", source.get("ITEM_ID")));
                query1.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", source.get("BACKUP_IDENTIFIER")));
                retriever1.setQuery(query1);
                retriever1.setSize(1);
                // get(0) throws when no data document matches, and the method then returns the
                // empty string.
                docId = retriever1.executeAndRetrieveHits().get(0).getId();
            }
            itemIds.add(docId);
            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[]{}));
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(idsQuery);
            JSONObject itemProperties = getItemProperties(params, query, true);
            Iterator keys = itemProperties.keys();

            while (keys.hasNext()) {
                String key = keys.next().toString();
                // Every property value is turned into a decoded string before it is passed to the
                // native layer.
                String value = URLDecoder.decode(GeneralUtil.replaceChar(itemProperties, key), "utf-8");
                attachmentDetails.put(key, value);

            }
            JSONObject embLevels = params.getJSONObject("embeddedLevels");
            Iterator embeddedKeys = embLevels.keys();
            ArrayList embeddedLevels = new ArrayList();
            while (embeddedKeys.hasNext()) {
                // Levels are collected in the iteration order of the embeddedLevels object's keys;
                // the keys themselves are dropped.
                embeddedLevels.add(embLevels.get(embeddedKeys.next().toString()));
            }
            attachmentDetails.put("EmbeddedLevels", embeddedLevels);
            rtfBody = ExchangeManagedNative.getEmbeddedRtfBody(attachmentDetails);
        } catch(Exception ex){
            LogWriter.office365.severe("Exception in O365RestoreServer.getEmbeddedRtfBody: "+LogWriter.getStackTrace(ex));
        }
        return rtfBody;
    }
    /**
     * Resolves the item the same way as getEmbeddedRtfBody. If no properties are found it returns
     * status false. Otherwise it makes sure the tempAttachments folder exists and then either
     * saves the attachment there (viewAttachment) with the native result as status, or returns its
     * content as attachmentContent. attachmentInfo is echoed back. On error, status holds whatever
     * was already put.
     */
    public static JSONObject checkAndSaveAttachment(JSONObject params) {
        JSONObject status = new JSONObject();
        try {
            boolean docFound = false;
            boolean isAttachmentCreated = false;
            String tempAttachPath="";
            HashMap attachmentDetails = new HashMap();
            ArrayList<String> itemIds = new ArrayList<String>();
            String docId = params.getString("docId");
            BoolQueryBuilder query1 = new BoolQueryBuilder();
            GetResponse getResponse = ESIndexer.getResponseWithRetry("o365mailbox_" + params.getLong("mailboxId") + "_" + params.getLong("backupId"), "_doc", docId, null, null);
            if (getResponse != null && getResponse.isExists()) {
                Map<String, Object> source = getResponse.getSourceAsMap();
                ESRetriever retriever1 = new ESRetriever("o365mailboxdata_" + params.getLong("mailboxId") + "_" + params.getLong("backupId"));
                query1.must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", source.get("ITEM_ID")));
                query1.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", source.get("BACKUP_IDENTIFIER")));
                retriever1.setQuery(query1);
                retriever1.setSize(1);
                docId = retriever1.executeAndRetrieveHits().get(0).getId();
            }
            itemIds.add(docId);
            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[]{}));
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(idsQuery);
            JSONObject itemProperties = getItemProperties(params, query, true);
            Iterator keys = itemProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = URLDecoder.decode(GeneralUtil.replaceChar(itemProperties, key), "utf-8");
                attachmentDetails.put(key, value);
                // docFound becomes true as soon as any property comes back, which is the signal
                // that the document exists.
                docFound = true;
            }
            if (!docFound) {
                status.put("status", isAttachmentCreated);
                return status;
            } else {
                String serverHome = System.getProperty("server.dir");
                // The folder is <server.dir>/webapps/admp_rmp/tempAttachments/, the same path that
                // deleteAttachments clears. If server.dir is unset, the path begins with "null".
                tempAttachPath = serverHome + File.separator + "webapps" + File.separator+"admp_rmp"+File.separator+"tempAttachments"+File.separator;
                File dir = new File(tempAttachPath);
                if(!FileUtil.exists(dir)){
                    boolean created = FileUtil.makeDirectory(dir);
                    LogWriter.office365.info("tempAttachments folder: "+created);
                }
            }
            JSONObject embLevels = params.getJSONObject("embeddedLevels");
            Iterator embeddedKeys = embLevels.keys();
            ArrayList embeddedLevels = new ArrayList();
            while (embeddedKeys.hasNext()) {
                embeddedLevels.add(embLevels.get(embeddedKeys.next().toString()));
            }

            attachmentDetails.put("AttachmentIndex", params.getString("attachmentIndex"));
            attachmentDetails.put("EmbeddedLevels", embeddedLevels);
            // The attachment name goes through GeneralUtil.replaceChar, as other request strings
            // do, and FilePath tells the native layer where to write.
            attachmentDetails.put("Name", GeneralUtil.replaceChar(params,"name"));
            attachmentDetails.put("FilePath", tempAttachPath);
            // viewAttachment and invokeAttachment are required booleans; invokeAttachment is
            // passed to the native save call as given.
            if(params.getBoolean("viewAttachment")){
                isAttachmentCreated = ExchangeManagedNative.checkAndSaveAttachment(attachmentDetails,params.getBoolean("invokeAttachment"));
                status.put("status", isAttachmentCreated);
            } else{
                status.put("attachmentContent", ExchangeManagedNative.getAttachmentContent(attachmentDetails));
            }
            if(params.has("attachmentInfo")){
                status.put("attachmentInfo", params.getJSONObject("attachmentInfo"));
            }
        } catch(Exception ex){
            LogWriter.office365.severe("Exception in O365RestoreServer.checkAndSaveAttachment: "+LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Deletes the named files from the tempAttachments folder, and does nothing if the folder is
     * missing. Each name is escaped first so that URLDecoder keeps literal signs: "a+b%.txt"
     * becomes "a%2Bb%25.txt" and decodes back to "a+b%.txt". Names that resolve outside the folder
     * are logged and skipped. The first exception stops the loop and is logged.
     */
    public static void deleteAttachments(JSONArray attachmentLists){
        try{
            String serverHome = System.getProperty("server.dir");
            String tempAttachPath = serverHome + File.separator + "webapps" + File.separator+"admp_rmp"+File.separator+"tempAttachments"+File.separator;
            File dir = new File(tempAttachPath);
            if(FileUtil.exists(dir)){
                String attachmentName;
                for(int i = 0; i < attachmentLists.length(); i++){
                    attachmentName = URLDecoder.decode(attachmentLists.getString(i).replaceAll("%", "%25").replaceAll("\\+", "%2B"), "utf-8");
                    if (!isInsideFolder(dir, attachmentName)) {
                        LogWriter.office365.warning("Skipped deleting attachment outside tempAttachments folder: " + attachmentName);
                        continue;
                    }
                    FileUtil.deleteFile(tempAttachPath + attachmentName);
                }
                LogWriter.office365.info("Successfully deleted attachments: "+attachmentLists);
            }
        } catch(Exception ex){
            LogWriter.office365.severe("Exception in O365RestoreServer.deleteAttachments: "+LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Resolves both paths canonically, so a name such as "../x" is judged by where it really
     * points. The separator added to basePath stops a sibling such as "tempAttachments2" from
     * passing the prefix test. An IOException from canonicalization goes to the caller.
     */
    private static boolean isInsideFolder(File dir, String name) throws IOException {
        String basePath = dir.getCanonicalPath() + File.separator;
        return new File(dir, name).getCanonicalPath().startsWith(basePath);
    }
}
