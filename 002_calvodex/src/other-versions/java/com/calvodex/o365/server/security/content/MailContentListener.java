/*
 * Syncs the mail of each target mailbox in a mail-content report profile and records which
 * messages match the profile's rule. run pulls each mailbox's folder tree, then walks every folder
 * through a delta request, resuming from the delta link saved for that folder. The collector hands
 * each message back to updateData, which validates it against the rule, tags it with mailbox,
 * folder, profile and account, and passes it on to the parent listener. Rows the queue writes are
 * then tracked per profile as new, moved or deleted. Without Elasticsearch this goes through a
 * result-map table, row change callbacks and add; with it, the index updater inside getUpdater
 * does the tracking. The shared fields are set by run and read by these callbacks, so run must set
 * them before each collection.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.DBChangeNotifier;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.TokenCredentials;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.security.ContentSearchJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailContentListener extends ContentAbstractListener implements RestAPILifeCycleListener, RestAPIDataListener
{
    /**
     * Set by run before any collection starts and read by updateData, which the delta collector
     * calls back for every message.
     */
    Rule rule = null;
    JSONTransformer jsonTransformer = null;
    ContentSearchJob job = null;
    /**
     * Single request reused for every full-message fetch; updateData overwrites its path values
     * for each item.
     */
    RestAPIRequest messageApi = null;
    /**
     * Reassigned by run for each target and each folder before collectData is called, so the
     * records updateData emits carry the mailbox and folder being walked.
     */
    private String mailboxUpn = null;
    private String parentFolderName = null;
    private Long reportProfileId;
    /**
     * Fixed when the listener is created, so every row and index document written in one run
     * shares this timestamp and the final status update reports it.
     */
    private Long lastModified = System.currentTimeMillis();

    /**
     * Action codes appended after the profile id in MAIL_ACTIONS entries. For example, profile 7
     * with a moved mail gives "7_1".
     */
    public static final int NEW_MAIL = 0;
    public static final int MOVED_MAIL = 1;
    public static final int DELETED_MAIL = 2;

    /**
     * Writes one batch of result-map rows, merging them with stored rows for the same messages. A
     * row with no internet message id can only update a stored row found by hash id; if none
     * exists it is dropped. A row with an internet message id is inserted, merged into a row
     * already queued in this batch, or merged into the stored row, which is marked moved when its
     * folder differs. New rows are added before stored rows are updated.
     */
    public static void add(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap)
    {
        try
        {
            Set<Object> pks = rowsMap.keySet();
            // The schema maps each column name to its index in every row's value array.
            int mId = (Integer) table.getSchema().get("HASH_ID");
            int imId = (Integer) table.getSchema().get("INTERNET_MESSAGE_ID");
            int pfId = (Integer) table.getSchema().get("PARENT_FOLDER_ID");
            Hashtable<String,Integer> schema = table.getSchema();
            HashSet internetIds = new HashSet();
            HashSet messageIds = new HashSet();
            // Splits the batch by key. Rows whose internet message id is EMPTY can only be matched
            // by hash id; the rest are matched by internet message id.
            for(Object o : pks){
                DBTable.DBTableRow dbTableRow = rowsMap.get(o);
                Object[] row = dbTableRow.getValues();
                    if (row[imId].equals(DBTable.EMPTY)) {
                        messageIds.add(row[mId]);
                    } else {
                        internetIds.add(row[imId]);
                    }
            }
            // One criterion over both id sets, so a single read below fetches every stored row the
            // batch could touch.
            Criteria c = new Criteria(Column.getColumn(table.getTableName(), "HASH_ID"), messageIds.toArray(), 8);
            c = c.or(new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetIds.toArray(), 8));
            // For the result-map table, run sets this to the REPORT_PROFILE_ID criterion, so rows
            // belonging to other profiles are never read or changed here.
            Criteria defaultCriteria = table.getDefaultCriteria();
            if (defaultCriteria != null) {
                c = c.and(defaultCriteria);
            }
            // All later lookups are in-memory searches of oldDo and newDo rather than further
            // reads.
            DataObject oldDo = CommonUtil.getPersistenceLite().get(table.getTableName(), c);
            DataObject newDo = new WritableDataObject();
            boolean IIDOnly = false, multipleIID = false, inCurrentSet = false;
            for(DBTable.DBTableRow dbTableRow : rowsMap.values()){
                    Object[] values = dbTableRow.getValues();
                    Object messageId = values[mId];
                    Object internetMessageId = values[imId];
                    if (internetMessageId.equals(DBTable.EMPTY)) {
                        // Rows without an internet message id only update an existing row found by hash id
                        Row oldDoRow = oldDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "HASH_ID"), messageId, 0));
                        try {
                            if (oldDoRow != null) {
                                // Only non-EMPTY values are copied, so columns the listener left
                                // EMPTY keep their stored values.
                                for (String s : schema.keySet()) {
                                    int i = schema.get(s);
                                    if (DBTable.EMPTY != values[i]) {
                                        oldDoRow.set(s, values[i]);
                                    }
                                }
                                oldDo.updateRow(oldDoRow);
                            }
                        } catch(Exception e){
                            logger.log(Level.SEVERE, "", e);
                        }
                    } else {
                        Row oldDoRow =   oldDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetMessageId, 0));
                        boolean newRow = false;
                        // The first sighting of an internet message id inserts a row. A later row
                        // in the same batch with that id updates the row already queued for insert.
                        if (oldDoRow == null) {
                            oldDoRow = newDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetMessageId, 0));
                            newRow = oldDoRow == null;
                            if (newRow) {
                                oldDoRow = new Row(table.getTableName());
                            }
                            for (String s : schema.keySet()) {
                                int i = schema.get(s);
                                if (!DBTable.EMPTY.equals(values[i])) {
                                    oldDoRow.set(s, values[i]);
                                }
                            }
                            if (newRow) {
                                newDo.addRow(oldDoRow);
                            }
                        } else {
                            // The stored folder is compared with the incoming one. A match is a
                            // plain update; any difference takes the branch that marks the row
                            // moved.
                            if (oldDoRow.get("PARENT_FOLDER_ID").equals(values[pfId])) {
                                for (String s : schema.keySet()) {
                                    int i = schema.get(s);
                                    if (!DBTable.EMPTY.equals(values[i])) {
                                        oldDoRow.set(s, values[i]);
                                    }
                                }
                                oldDo.updateRow(oldDoRow);
                            } else {
                                // Same message in a different folder: flag it as moved
                                for (String s : schema.keySet()) {
                                    int i = schema.get(s);
                                    if (!DBTable.EMPTY.equals(values[i])) {
                                        oldDoRow.set(s, values[i]);
                                    }
                                }
                                oldDoRow.set("REMOVED", "moved");
                                oldDo.updateRow(oldDoRow);
                            }
                        }
                    }
                }
            // Skipping the add when nothing new was queued avoids an empty insert. The stored-row
            // update always runs, even when oldDo is empty.
            if(!newDo.isEmpty()) {
                CommonUtil.getPersistenceLite().add(newDo);
            }
            CommonUtil.getPersistenceLite().update(oldDo);
        }
        catch(Exception e)
        {
            // An exception anywhere in the batch lands here and skips whichever of the add and
            // update had not yet run, so the batch can be only partly written.
            logger.log(Level.INFO, table.getTableName()+":"+e.getMessage(), e);
        }
    }

    @Override
    public void updateData(JSONObject data)
    {
        try {
            try{
                jsonTransformer.transformInOld(data);
            }catch (Exception e){
               logger.log(Level.SEVERE, "", e);
            }
            data.put("parentFolderName", parentFolderName);
            // Items carrying createdDateTime are validated as they are. Others are first checked
            // with partial validation and are fetched in full only when that passes, which saves a
            // request for every item that cannot match.
            if (data.has("createdDateTime")) {
                if (rule.validate(data)) {
                    job.increaseCount();
                    data.put("mailBoxUpn", mailboxUpn);
                    // Both o365accountid and O365_ACCOUNT_ID get the same account id.
                    data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
                    data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
                    data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
                    super.updateData(data);
                }
            } else {
                if(rule.validatePartially(data)){
                    // The mailbox here is the one run set before starting this folder's
                    // collection.
                    messageApi.setPathValue("{user_id}",  mailboxUpn);
                    messageApi.setPathValue("{message_id}", data.getString("id"));
                    // data is replaced by the fetched full message, so the transform and
                    // parentFolderName are applied to it again.
                    data = MSRestAPIDataCollector.getObject(messageApi);
                    try{
                        jsonTransformer.transformInOld(data);
                    }catch (Exception e){
                       logger.log(Level.SEVERE, "", e);
                    }
                    data.put("parentFolderName", parentFolderName);
                    // The full message must pass the complete rule as well; passing partial
                    // validation alone adds nothing.
                    if(rule.validate(data)){
                        job.increaseCount();
                        data.put("mailBoxUpn", mailboxUpn);
                        data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
                        data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
                        data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
                        super.updateData(data);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void run(){
            String status = null;
            try {
                reportProfileId = auditProps.getLong("REPORT_PROFILE_ID");
                job = ContentSearchQueue.jobReference.get(reportProfileId);
                job.setReportProfileType(ReportProfileType.getReportProfileType(ProfileConstants.MAIL_CONTENT_PROFILE.intValue()));
                getQueueProps();
                // Only the first key of TABLE_DETAILS is used; the finally block reads the same
                // first key to flush that table.
                String tableName = auditProps.getJSONObject("TABLE_DETAILS").keys().next().toString();
                JSONObject tableDetails = (JSONObject) auditProps.getJSONObject("TABLE_DETAILS").get(tableName);
                // Column list is passed only in Elasticsearch mode; otherwise null is passed.
                DBTable dbTable = queue.registerTable(tableName, ProductHandler.isESEnabled ? (List) tableDetails.get("TABLE_COLUMNS") : null);
                dbTable.setDbTableUpdater(getUpdater());
                if(!ProductHandler.isESEnabled){
                    // Without Elasticsearch, row adds and row updates on the content table are
                    // turned into result-map rows by newMailsListener and oldMailsListener. A
                    // column update only logs a folder change.
                    dbChangeNotifier = new DBChangeNotifier() {
                        @Override
                        public boolean rowAdd(String table, Object row) {
                            newMailsListener(table, row);
                            return false;
                        }
                        @Override
                        public boolean rowUpdate(DBTable table, Object oldRow, Object newRow, Object[] values) {
                            // Argument order matters: the new row goes to the second parameter and
                            // the old row to the third, which oldMailsListener reads hash id and
                            // folder from.
                            oldMailsListener(table, (Row) newRow, (Row) oldRow, values);
                            return false;
                        }
                        @Override
                        public boolean columnUpdate(String table, String column, Object oldRow, Object oldValue, Object newValue) {
                            if(column.equalsIgnoreCase("PARENT_FOLDER_ID")){
                                logger.info("Mail Moved");
                            }
                            return false;
                        }
                        @Override
                        public boolean notifyUpdateColumn() {
                            return false;
                        }
                        @Override
                        public boolean notifyAddRow() {
                            return true;
                        }
                        @Override
                        public boolean notifyUpdateRow() {
                            return true;
                        }
                    };
                }
                Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
                // A result-map table instance is registered for this profile id; the two listeners
                // fetch it back by the same name and id.
                DBTable dbTableResultMap = queue.registerTableWithInstance("O365ReportProfileResultMap", reportProfileId);
                dbTableResultMap.setColumnAttribute("HASH_ID", "uniqueId");
                dbTableResultMap.setColumnAttribute("REPORT_PROFILE_ID", "reportProfileId");
                dbTableResultMap.setColumnAttribute("PARENT_FOLDER_ID", "reportProfileId");
                dbTableResultMap.setColumnAttribute("INTERNET_MESSAGE_ID", "internetMessageId");
                dbTableResultMap.setColumnAttribute("LAST_UPDATED_TIME_FLAG", "LAST_UPDATED_TIME_FLAG");
                dbTableResultMap.setColumnAttribute("REMOVED", "@removed");
                dbTableResultMap.setPkColumn("MESSAGE_ID");
                Criteria defaultCriteria = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"),
                        reportProfileId,
                        0);
                // This criterion is what add applies, so reads and updates are scoped to this
                // profile's rows.
                dbTableResultMap.setDefaultCriteria(defaultCriteria);
                // Batches queued for this table are written by add, via getMailsTableUpdater.
                dbTableResultMap.setDbTableUpdater(getMailsTableUpdater(reportProfileId));
                RestAPIRequest mailDelta = RestAPIUtil.getRestAPIRequest("MAIL_DELTA", accountId);
                RestAPIRequest folderReq = RestAPIUtil.getRestAPIRequest("MAILBOX_FOLDERS", accountId);
                RestAPIRequest childFolderReq = RestAPIUtil.getRestAPIRequest("MAILBOX_CHILD_FOLDERS", accountId);
                RestAPIRequest recoverableFolderReq = RestAPIUtil.getRestAPIRequest("GET_MAILBOX_FOLDER", accountId);
                messageApi = RestAPIUtil.getRestAPIRequest("GET_MESSAGE", accountId);
                TokenCredentials tokenCredentials = messageApi.getTokenClass();
                String env = Office365Handler.getAccountsCache(accountId).getString("AZURE_ENVIRONMENT");
                if (mailDelta.getName().equalsIgnoreCase("GRAPH_API")) {
                    mailDelta.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
                    mailDelta.setUrl(mailDelta.getUrl().replace("https://graph.microsoft.com", mailDelta.getBaseUrl()));
                }
                // The child-folder request is rewritten under the folder request's check, not its
                // own.
                if (folderReq.getName().equalsIgnoreCase("GRAPH_API")) {
                    folderReq.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
                    folderReq.setUrl(folderReq.getUrl().replace("https://graph.microsoft.com", folderReq.getBaseUrl()));
                    childFolderReq.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
                    childFolderReq.setUrl(childFolderReq.getUrl().replace("https://graph.microsoft.com", childFolderReq.getBaseUrl()));
                }
                if (recoverableFolderReq.getName().equalsIgnoreCase("GRAPH_API")) {
                    recoverableFolderReq.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
                    recoverableFolderReq.setUrl(recoverableFolderReq.getUrl().replace("https://graph.microsoft.com", recoverableFolderReq.getBaseUrl()));
                }
                // One token, obtained for the delta request's base URL, is set on all five
                // requests and reused for every target in this run.
                String token = tokenCredentials.getToken(mailDelta.getBaseUrl());
                mailDelta.setHeader("BEARER_TOKEN", token);
                mailDelta.setHeader("Prefer", "odata.maxpagesize=250");
                folderReq.setHeader("BEARER_TOKEN", token);
                childFolderReq.setHeader("BEARER_TOKEN", token);
                messageApi.setHeader("BEARER_TOKEN", token);
                recoverableFolderReq.setHeader("BEARER_TOKEN", token);
                // Page size is capped at 250 both through $top and through the Prefer header.
                mailDelta.setQuery("$top", "250");
                // Kept because saved delta links overwrite the shared request's URL; folders
                // without a saved link are reset to this initial URL.
                String mailDeltaUrl = mailDelta.getUrl();
                ArrayList<JSONObject> targets = ProfileHandler.getProfileTargets(auditProps.getLong("REPORT_PROFILE_ID"));
                rule = RuleUtil.getRuleById(auditProps.getLong("RULE_ID"));
                jsonTransformer = ProfileHandler.getJSONTransformer((Long)auditProps.get("PROFILE_ID"));
                // Each target is handled on its own. A failure is logged and the loop moves on,
                // and that target's delta links are not saved.
                for(JSONObject target: targets) {
                    try {
                        // Loads this target's saved delta links for this profile, keyed by mailbox
                        // folder id.
                        Criteria c = new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), reportProfileId, 0);
                        c = c.and(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "OBJECT_ID"), target.get("OBJECT_ID"), 0));
                        DataObject deltaDo = CommonUtil.getPersistenceLite().get("O365MbxFoldersDeltaSync", c);
                        JSONObject folderDeltaMap = new JSONObject();
                        if (!deltaDo.isEmpty()) {
                            Iterator<Row> deltas = deltaDo.getRows("O365MbxFoldersDeltaSync");
                            while(deltas.hasNext()){
                                Row r = deltas.next();
                                folderDeltaMap.put((String) r.get("MAILBOX_FOLDER_ID"), DBUtil.rowToJson(r));
                            }
                        }
                        folderReq.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
                        mailDelta.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
                        childFolderReq.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
                        recoverableFolderReq.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
                        recoverableFolderReq.setPathValue("{folder_id}", "recoverableitemsdeletions");
                        // Set before any collection for this target, so updateData tags every
                        // message with this mailbox.
                        mailboxUpn = target.getString("USER_PRINCIPAL_NAME");
                        // Folder list order: top-level folders, then their descendants from
                        // getChildFolders, then the recoverable-items deletions folder appended
                        // last.
                        JSONArray folders = MSRestAPIDataCollector.getObjects(folderReq.clone());
                        folders = getChildFolders(folders, childFolderReq);
                        folders.put(MSRestAPIDataCollector.getObject(recoverableFolderReq.clone()));
                        // Stopping is checked once per folder. Folders not reached keep their old
                        // links, but links gathered so far are still saved below.
                        for (int i = 0; i < folders.length() && !job.isStopped(); i++) {
                            try {
                                JSONObject folder = folders.getJSONObject(i);
                                logger.info(folder.toString());
                                mailDelta.setPathValue("{folder_id}", folder.getString("id"));
                                // Set before collectData so every message from this folder is
                                // tagged with its display name.
                                parentFolderName = folder.getString("displayName");
                                if (folderDeltaMap.has(folder.getString("id"))) {
                                    // The saved delta link replaces the URL of the shared request.
                                    // Folders without a saved link reset it to the initial delta
                                    // URL.
                                    mailDelta.setUrl(folderDeltaMap.getJSONObject(folder.getString("id")).getString("DELTA_URL"));
                                    // collectData feeds each item to updateData on this listener
                                    // and returns details whose DELTA_LINK becomes the saved URL
                                    // for the next run.
                                    JSONObject deltaDetails = MSRestAPIDataCollector.collectData(mailDelta.clone(), this);
                                    folderDeltaMap.getJSONObject(folder.getString("id")).put("DELTA_URL", deltaDetails.getString("DELTA_LINK"));
                                } else {
                                    mailDelta.setUrl(mailDeltaUrl);
                                    JSONObject deltaDetails = MSRestAPIDataCollector.collectData(mailDelta.clone(), this);
                                    folderDeltaMap.put(folder.getString("id"), new JSONObject().put("DELTA_URL", deltaDetails.getString("DELTA_LINK")));
                                }
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Exception getting mails:::", e);
                            }
                        }
                        // Writes every link back: known folders update their row, new folders get
                        // one. MAILBOX_FOLDER_NAME is filled with the folder id, not the display
                        // name.
                        Iterator<String> keys = folderDeltaMap.keys();
                        while (keys.hasNext()) {
                            String id = keys.next();
                            Row r = deltaDo.getRow("O365MbxFoldersDeltaSync", new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "MAILBOX_FOLDER_ID"), id, 0));
                            if (r != null) {
                                r.set("DELTA_URL", folderDeltaMap.getJSONObject(id).get("DELTA_URL"));
                                deltaDo.updateRow(r);
                            } else {
                                r = new Row("O365MbxFoldersDeltaSync");
                                r.set("DELTA_URL", folderDeltaMap.getJSONObject(id).get("DELTA_URL"));
                                r.set("MAILBOX_FOLDER_ID", id);
                                r.set("OBJECT_ID", target.get("OBJECT_ID"));
                                r.set("REPORT_PROFILE_ID", reportProfileId);
                                r.set("MAILBOX_FOLDER_NAME", id);
                                r.set("O365_ACCOUNT_ID", accountId);
                                deltaDo.addRow(r);
                            }
                        }
                        // One persistence update per target saves all of that target's links
                        // together.
                        CommonUtil.getPersistenceLite().update(deltaDo);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception getting folders:::", e);
                    }
                }
                countIds = 0;
                if(job.isStopped()) status = "STOPPED";
                else status = "SUCCESS";
            } catch(Exception e) {
                // Logs the error and closes the job with the API's custom message when an
                // MSRestAPIException reached here, otherwise with a generic key.
                logger.log(Level.INFO, "Report Profile Id:"+ reportProfileId + " Profile Name:"+ auditProps.optString("REPORT_PROFILE_NAME"), e);
                job.completeJobWithError((e instanceof MSRestAPIException? ((MSRestAPIException)e).getCustomMessage(): "o365.job.unexpected_exception"), true);
                status = "ERROR";
            } finally {
                try {
                    // Runs even after an error, so rows already queued for the content table and
                    // the result-map instance still get written.
                    queue.updateTable(queue.getRegisteredTable(auditProps.getJSONObject("TABLE_DETAILS").keys().next().toString()));
                } catch (JSONException e) {
                    logger.log(Level.INFO,"Update Table",e);
                }
                queue.updateTableInstance(reportProfileId);
                // In Elasticsearch mode the indexer is flushed, awaited and destroyed, then the
                // thread sleeps 5000 ms before the notification and status steps.
                if(ProductHandler.isESEnabled) {
                    esIndexer.flush();
                    esIndexer.waitForCompletion();
                    esIndexer.destroy();
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        logger.log(Level.INFO, "Thread interrupted while update content search data : ", e);
                    }
                }
                try {
                    // Admins are notified only when at least one message passed the rule in this
                    // run.
                    if (job.getCount() > 0) {
                        new EmailNotificationHandler().notifyAdmin(reportProfileId, lastModified, auditProps);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO,"Exception in notification",e );
                }
                job.completeJob();
                // The run timestamp is recorded only when something matched; otherwise null is
                // passed.
                ProfileHandler.updateProfileGenerationStatus(reportProfileId, job.getGenerationId(), status, job.getCount()>0?lastModified:null);
            }
    }

    /**
     * Walks the folder tree depth first and appends each folder's descendants to the array. Only
     * the folders passed in are visited here; the recursive call adds the deeper levels.
     */
    private JSONArray getChildFolders(JSONArray folders, RestAPIRequest childFolderReq) throws Exception {
        // The length is taken before the loop, so descendants concatenated during the loop are not
        // visited here; the recursive call already walked them. Example: [A(2 children), B(0)]
        // becomes [A, B, A1, A2] plus any deeper folders under A1 or A2.
        int count = folders.length();
        for(int i=0;i<count;i++){
            JSONObject folder = folders.getJSONObject(i);
            if(folder.getInt("childFolderCount")>0){
                logger.info("Child folder found for - "+folder.getString("id"));
                // The request is shared across recursion levels, so its folder id is set again
                // right before each fetch.
                childFolderReq.setPathValue("{folder_id}", folder.getString("id"));
                JSONArray data = getChildFolders(MSRestAPIDataCollector.getObjects(childFolderReq.clone()), childFolderReq);
                folders = JSONUtil.concatJSONArray(folders, data);
            }
        }
        return folders;
    }

    /**
     * Only the Hashtable variant writes anything; it forwards each batch for the result-map table
     * to add. The Collection variant does nothing and the single-row variant returns null.
     */
    private DBTableUpdater getMailsTableUpdater(Long reportProfileId) {
        return new DBTableUpdater() {
            private Long id = reportProfileId;
            @Override
            public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
                MailContentListener.add(table, rowsMap);
            }

            @Override
            public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows) {

            }

            @Override
            public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
                return null;
            }
        };
    }

    @Override
    public boolean isStopped() {
        return job.isStopped();
    }

    /**
     * Builds a result-map row for a newly added content row and queues it for this profile's
     * result-map instance. Hash id, internet message id and folder come from the row; REMOVED is
     * "new"; the timestamp is this run's. Every other column is EMPTY, which add leaves untouched.
     */
    private   void newMailsListener(String table, Object data) {
        Row row = (Row) data;
        DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", reportProfileId);
        Object[] objects = new Object[dbTable.getSchema().size()];
        Hashtable<String, Integer> hashtable = dbTable.getSchema();
        for(String s : hashtable.keySet()){
            switch(s){
                case "HASH_ID":
                    objects[hashtable.get(s)] = row.get("HASH_ID");
                    break;
                case "REPORT_PROFILE_ID":
                    objects[hashtable.get(s)] = reportProfileId;
                    break;
                case "INTERNET_MESSAGE_ID":
                    objects[hashtable.get(s)] = row.get("INTERNET_MESSAGE_ID");
                    break;
                case "REMOVED":
                    objects[hashtable.get(s)] = "new";
                    break;
                case "PARENT_FOLDER_ID":
                    objects[hashtable.get(s)] = row.get("PARENT_FOLDER_ID");
                    break;
                case "LAST_UPDATED_TIME_FLAG":
                    objects[hashtable.get(s)] = lastModified;
                    break;
                default:
                    objects[hashtable.get(s)] = DBTable.EMPTY;
            }
        }
        // The hash id is both the queue key and the row's pk, so a later row queued for the same
        // message under this key is keyed the same.
        Object pk = objects[hashtable.get("HASH_ID")];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
        queue.addTableRow(dbTable, dbTableRow, pk);
    }
    /**
     * Builds a result-map row for an updated content row. Hash id and folder come from the old
     * row, while internet message id and REMOVED come from the incoming values. REMOVED becomes
     * "new" when EMPTY; otherwise it is parsed as JSON and its reason is stored, so {"reason":"r"}
     * stores r.
     */
    private  void oldMailsListener(DBTable table, Row newRow, Row row, Object[] values) {
        DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", reportProfileId);
        Object[] objects = new Object[dbTable.getSchema().size()];
        Hashtable<String, Integer> hashtable = dbTable.getSchema();
        Hashtable<String, Integer> schema = table.getSchema();
        for(String s : hashtable.keySet()){
            switch(s){
                case "HASH_ID":
                    objects[hashtable.get(s)] = row.get("HASH_ID");
                    break;
                case "REPORT_PROFILE_ID":
                    objects[hashtable.get(s)] = reportProfileId;
                    break;
                case "INTERNET_MESSAGE_ID":
                    objects[hashtable.get(s)] = values[schema.get("INTERNET_MESSAGE_ID")];
                    break;
                case "REMOVED":
                    Object v = values[schema.get("REMOVED")];
                    if (DBTable.EMPTY.equals(v)) {
                        objects[hashtable.get(s)] = "new";
                    } else {
                        try {
                            JSONObject rem = new JSONObject(v.toString());
                            objects[hashtable.get(s)] = rem.get("reason");
                        } catch (JSONException e) {
                            logger.log(Level.SEVERE, "", e);
                        }
                    }
                    break;
                case "PARENT_FOLDER_ID":
                    objects[hashtable.get(s)] =  row.get("PARENT_FOLDER_ID");
                    break;
                case "LAST_UPDATED_TIME_FLAG":
                    objects[hashtable.get(s)] = lastModified;
                    break;
                default:
                    objects[hashtable.get(s)] = DBTable.EMPTY;
            }
        }
            Object pk = objects[hashtable.get("HASH_ID")];
            DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
            queue.addTableRow(dbTable, dbTableRow, pk);
    }

    /**
     * Elasticsearch mode gets an updater that writes content documents directly to the index;
     * otherwise DefaultDBUpdater is returned.
     */
    private DBTableUpdater getUpdater(){
        if(ProductHandler.isESEnabled){
            return new DBTableUpdater() {
                @Override
                public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
                        ReportQuery query = QueryUtil.getReportQuery(true);
                        query.setBaseTable(table.getTableIndexName());
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "HASH_ID"));
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "INTERNET_MESSAGE_ID"));
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "PARENT_FOLDER_ID"));
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "REPORT_PROFILE_ID"));
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "MAIL_ACTIONS"));
                        query.addSelectColumn(new DBColumn(table.getTableIndexName(), "LAST_UPDATED_TIME_FLAG"));
                        int imId = (Integer) table.getSchema().get("INTERNET_MESSAGE_ID");
                        ArrayList<Object> messageIds = new ArrayList<>();
                        for (DBTable.DBTableRow dbTableRow : rowsMap.values()) {
                            {
                                Object[] row = dbTableRow.getValues();
                                messageIds.add(row[imId]);
                            }
                        }
                        Criteria criteria = new Criteria(Column.getColumn(table.getTableIndexName(), "INTERNET_MESSAGE_ID"), messageIds.toArray(), 8);
                        query.setCriteria(criteria);
                        // Results are sorted by last-modified time, ascending. If two share a
                        // HASH_ID, the later one overwrites the earlier in the map below.
                        DBColumn sortCol = new DBColumn(table.getTableIndexName(), "LAST_MODIFIED_DATE_TIME");
                        sortCol.setSortAsc(true);
                        query.addSortColumn(sortCol);
                        QueryResult result = query.execute();
                        Map<String, Map<String, Object>> hashIdVsSource = new HashMap<>();
                        while (result.next()) {
                            hashIdVsSource.put(result.getAsString("HASH_ID"), result.getAsMap());
                        }
                        String tableName = table.getTableName().toLowerCase();
                        Enumeration enu = rowsMap.keys();
                        Hashtable<String, Integer> schema = table.getSchema();
                        while (enu.hasMoreElements()) {
                            boolean isUpdate = false;
                            Object key = enu.nextElement();
                            DBTable.DBTableRow dbTableRow = rowsMap.get(key);
                            ESDocument document = new ESDocument(tableName, "_doc", (String) dbTableRow.getPk());
                            Object[] row = dbTableRow.getValues();
                            Map<String, Object> source = new HashMap<>();
                            // Only non-EMPTY columns enter the document source, so an update
                            // leaves the other indexed fields alone.
                            for (String column : schema.keySet()) {
                                int index = schema.get(column);
                                if (DBTable.EMPTY != row[index]) {
                                    source.put(column, row[index]);
                                }
                            }
                            String pkValue = (String) source.get("HASH_ID");
                            Map<String, ArrayList> idsToUpdate = new HashMap<String, ArrayList>();
                            // A message counts as deleted whenever REMOVED is present and not
                            // null, whatever its value.
                            boolean isDeleted = source.containsKey("REMOVED") && source.get("REMOVED") != null;
                            // No document with this hash id is indexed yet, so a new one is
                            // created and owned by this profile alone.
                            if (!hashIdVsSource.containsKey(pkValue)) {
                                source.put("REPORT_PROFILE_ID", new Object[]{reportProfileId});
                                Map<String, Object> finalSource = null;
                                // Detach this profile from other documents holding the same message
                                for (String hashId : hashIdVsSource.keySet()) {
                                    Map<String, Object> oldSource = hashIdVsSource.get(hashId);
                                    ArrayList reportProfileIds = (ArrayList) oldSource.get("REPORT_PROFILE_ID");
                                    // Example: an older document with the same internet message id
                                    // lists profiles [7, 12]; for profile 7 it is queued to become
                                    // [12], and its source is kept to compare folders.
                                    if (oldSource.get("INTERNET_MESSAGE_ID").equals(source.get("INTERNET_MESSAGE_ID")) && reportProfileIds.contains(reportProfileId.intValue())) {
                                        reportProfileIds.remove(Integer.valueOf(reportProfileId.intValue()));
                                        idsToUpdate.put(hashId, reportProfileIds);
                                        finalSource = oldSource;
                                    }
                                }
                                // If the message was held by another document in a different
                                // folder, the action is moved or deleted; otherwise it is new or
                                // deleted.
                                if (finalSource != null && !finalSource.get("PARENT_FOLDER_ID").equals(source.get("PARENT_FOLDER_ID"))) {

                                    ArrayList<String> actions = new ArrayList<>();
                                    actions.add(reportProfileId + "_" + ((isDeleted) ? DELETED_MAIL : MOVED_MAIL));
                                    source.put("MAIL_ACTIONS", actions);
                                } else {
                                    source.put("REPORT_PROFILE_ID", new Object[]{reportProfileId});
                                    ArrayList<String> actions = new ArrayList<>();
                                    actions.add(reportProfileId + "_" + ((isDeleted) ? DELETED_MAIL : NEW_MAIL));
                                    source.put("MAIL_ACTIONS", actions);
                                }
                                // Time flags are stored as profile id and timestamp; profile 7
                                // with a run time of 1000 gives "7_1000".
                                source.put("LAST_UPDATED_TIME_FLAG", new Object[]{reportProfileId + "_" + lastModified});
                            } else {
                                // The document already exists, so its lists are merged rather than
                                // replaced.
                                isUpdate = true;
                                Map<String, Object> oldSource = hashIdVsSource.get(pkValue);
                                ArrayList reportProfileIds = (ArrayList) oldSource.get("REPORT_PROFILE_ID");
                                // Existing document: this profile is appended to its list unless
                                // it is already listed.
                                if (!reportProfileIds.contains(reportProfileId.intValue())) {
                                    reportProfileIds.add(reportProfileId);
                                }
                                source.put("REPORT_PROFILE_ID", reportProfileIds);
                                // Example: old actions ["7_0", "12_1"] for profile 7 with a
                                // deleted mail become ["12_1", "7_2"]. The underscore keeps "17_0"
                                // from matching the prefix "7_".
                                ArrayList<String> mailActions = new ArrayList<>();
                                for (String reportProfileAction : (ArrayList<String>) oldSource.get("MAIL_ACTIONS")) {
                                    // Entries are prefixed with the profile id, so only this
                                    // profile's own entries are dropped.
                                    if (!reportProfileAction.startsWith(reportProfileId + "_")) {
                                        mailActions.add(reportProfileAction);
                                    }
                                }
                                mailActions.add(reportProfileId + "_" + ((isDeleted) ? DELETED_MAIL : NEW_MAIL));
                                source.put("MAIL_ACTIONS", mailActions);
                                // Time flags are rebuilt the same way, keeping other profiles'
                                // flags and replacing this profile's with the current run time.
                                ArrayList<String> updatedTimeFlag = new ArrayList<>();
                                for (String reportProfileFlag : (ArrayList<String>) oldSource.get("LAST_UPDATED_TIME_FLAG")) {
                                    if (!reportProfileFlag.startsWith(reportProfileId + "_")) {
                                        updatedTimeFlag.add(reportProfileFlag);
                                    }
                                }
                                updatedTimeFlag.add(reportProfileId + "_" + lastModified);
                                source.put("LAST_UPDATED_TIME_FLAG", updatedTimeFlag);
                            }
                            document.setDocSource(source);
                            // Existing documents are updated in place; new ones are indexed as
                            // full records.
                            if (isUpdate) {
                                esIndexer.updateRecord(document);
                            } else {
                                esIndexer.indexRecord(document);
                            }
                            // Each detached document gets a partial update carrying only its
                            // reduced REPORT_PROFILE_ID list.
                            for (String keyValue : idsToUpdate.keySet()) {
                                ESDocument doc = new ESDocument(table.getTableIndexName(), "_doc", keyValue);
                                Map<String, Object> updateDoc = new HashMap<>();
                                ArrayList updatedFor = idsToUpdate.get(keyValue);
                                updateDoc.put("REPORT_PROFILE_ID", updatedFor);
                                doc.setDocSource(updateDoc);
                                esIndexer.updateRecord(doc);
                            }
                        }
                }

                @Override
                public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows) {

                }

                @Override
                public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
                    return null;
                }
            };
        }
        return new DefaultDBUpdater();
    }
}
