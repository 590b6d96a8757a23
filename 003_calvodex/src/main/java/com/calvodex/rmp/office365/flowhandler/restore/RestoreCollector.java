/*
 * Runs one Exchange mailbox restore job on its own thread and reports its progress as steps,
 * restore status, an audit record and a notification. The constructor works out the account the
 * restore writes into, registers the collector with that account, URL-decodes the advanced search
 * selection and finds the node for the backup's repository. run() takes the restore lock,
 * registers the operation on that node and calls restoreItems. restoreItems checks the license,
 * waits for the repository node to be free, connects to the repository and the organization,
 * builds the mailbox selection and hands each mailbox to a MailboxRestoreThread. Those threads
 * report back through the synchronized counters and removeFromAdvancedSearchItems, and terminate()
 * sets a flag that makes restoreItems return before its final reporting.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxDiscovery;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.explorer.SearchFilter;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.office365.restore.O365RestoreServer;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreCollector implements Runnable {
    /**
     * Holds the account the restore writes into: the source account when ORIGINAL_LOCATION is
     * true, otherwise O365_ACCOUNT_ID from the target options.
     */
    public Long o365AccountId = null;
    Restore restoreObject = null;
    public Long restoreId = null;
    /**
     * backupId selects the repository and keys the node registration; backupIdentifier is appended
     * to folder ids with "_" when select-all results are expanded.
     */
    Long backupId = null, backupIdentifier = null;
    String initiator = null;
    JSONObject restoreParams = null;
    /**
     * Keyed by mailbox, as restoreParams is; any entry that has "isFullyUnselected" removes that
     * mailbox from restoreParams before threads start.
     */
    JSONObject folderSelectionDetailsRpe = new JSONObject();
    /**
     * Maps a mailbox id string to an object with "mailboxUpn" and "folders", where each folder may
     * hold "selectedItems" and "unselectedItems"; mailbox threads read it through the getter and
     * shrink it through removeFromAdvancedSearchItems.
     */
    JSONObject advancedSearchItems = new JSONObject();
    JSONArray advancedSearchFilter = null;
    String advancedSearchFolderType = null;
    /**
     * Stays false unless the advanced search info carries "selectAll"; when true, restoreItems
     * runs the search and turns its hits into explicit selectedItems.
     */
    boolean advancedSearchSelectAll = false;
    JSONObject targetOptions = null;
    HashMap restoreOptions = null;
    /**
     * Running totals that mailbox threads add to; restoreItems reads them while polling and writes
     * them into the status, audit and notification.
     */
    public Long successItems = 0L, skippedItems = 0L, failedItems = 0L;
    /**
     * Built while all three counters are still 0, so each finishing path puts the current counts
     * in again before writing the audit.
     */
    public JSONObject normalAuditParams = new JSONObject().put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
    public JSONObject hiddenAuditParams = new JSONObject();
    /**
     * Holds the normal and hidden objects themselves, so later puts into either one show up when
     * auditParams is written.
     */
    public JSONObject auditParams = new JSONObject().put("NORMAL", normalAuditParams).put("HIDDEN", hiddenAuditParams);
    /**
     * Set to true only in run's finally block, which covers success, failure and the case where
     * the lock was not taken.
     */
    boolean isComplete;
    /**
     * Set by terminate(); restoreItems checks it after the pool finishes and at the start of its
     * catch block.
     */
    boolean forceTerminate = false;
    /**
     * Still 0 when the constructor builds OperationInfo; restoreItems replaces it with
     * EXCHANGE_TYPE from the account properties and passes it on through setExchangeType.
     */
    public Integer exchangeType = 0;
    /**
     * Set only when exchangeType is 1; for other types it stays null when passed to the native
     * connection and folder calls.
     */
    public String ewsUrl = null;
    OperationInfo operationInfo = null;
    Date restoreStartTime = new Date();
    public List<MailboxRestoreThread> mailboxRestoreThreads = new ArrayList<>();
    /**
     * URL-decoded target mailbox, set only when restoring to another location; it stays null if
     * decoding throws.
     */
    String mailboxUpn = null;
    /**
     * Used by the constructor to pick the node; restoreItems reads its own local copy of the
     * repository details.
     */
    JSONObject repoDetails = null;
    /**
     * Node of the backup's repository; restoreItems may swap it for another node after waiting in
     * the queue, and run() removes the operation from whichever node it holds then.
     */
    NodeMapper nodeMapper = null;
    /**
     * Key of the audit record that the success, failure and terminate paths update.
     */
    Long auditPK = null;

    /**
     * Throws JSONException if targetOptions lacks ORIGINAL_LOCATION, or lacks O365_ACCOUNT_ID when
     * restoring elsewhere; errors in the advanced search block are only logged.
     */
    public RestoreCollector(Long o365AccountId, Restore restoreObject, Long restoreId, Long backupId, Long backupIdentifier, JSONObject restoreParams, JSONObject targetOptions, JSONObject restoreOptions, JSONObject advancedSearchInfo, String initiator, JSONObject folderSelectionDetailsRpe, Long auditPK, String restoreJobName) throws JSONException {
        LogWriter.office365.info("API called: RestoreCollector.RestoreCollector(" + o365AccountId + ", Restore restoreObject," + restoreId + ", " + backupId + ", " + backupIdentifier + ", JSONArray restoreParams, String initiator)");
        boolean otherRestore = false;
        this.auditPK = auditPK;
        // otherRestore is true only when the target account differs from the source; a restore to
        // another mailbox of the same account, say account 10 to account 10, leaves it false.
        if (targetOptions.getBoolean("ORIGINAL_LOCATION")) {
            this.o365AccountId = o365AccountId;
        } else {
            this.o365AccountId = targetOptions.getLong("O365_ACCOUNT_ID");
            try {
                // The option value goes through GeneralUtil.replaceChar first and is then
                // URL-decoded as UTF-8.
                mailboxUpn = URLDecoder.decode(GeneralUtil.replaceChar(targetOptions, "MAILBOX_UPN"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                LogWriter.office365.info(LogWriter.getStackTrace(e));
            }
            if (!o365AccountId.equals(this.o365AccountId)) {
                otherRestore = true;
            }
        }
        // Registers with the account object of the target account, which is the source account
        // when restoring to the original location.
        O365AccountManager.getCollectionManager().getO365tAccountObject(this.o365AccountId).registerRestore(restoreId, this, otherRestore);
        this.restoreObject = restoreObject;
        this.restoreId = restoreId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.restoreParams = restoreParams;
        this.targetOptions = targetOptions;
        // Converted to a HashMap because MailboxRestoreThread receives the options in that form.
        this.restoreOptions = JSONObjectUtil.toHashMap(restoreOptions);
        this.folderSelectionDetailsRpe = folderSelectionDetailsRpe;
        try {
            // Without this key advancedSearchItems stays an empty object, the filter stays null
            // and select-all stays false.
            if (advancedSearchInfo.has("advancedSearchItems")) {
                this.advancedSearchItems = advancedSearchInfo.getJSONObject("advancedSearchItems");
                // Decodes each mailbox's mailboxUpn and writes the result back into that mailbox's
                // own entry.
                Iterator mailboxes = this.advancedSearchItems.keys();
                while (mailboxes.hasNext()) {
                    String key = mailboxes.next().toString();
                    this.advancedSearchItems.put(key, this.advancedSearchItems.getJSONObject(key).put("mailboxUpn", URLDecoder.decode(GeneralUtil.replaceChar(this.advancedSearchItems.getJSONObject(key), "mailboxUpn"), "UTF-8")));
                }
                this.advancedSearchFilter = advancedSearchInfo.getJSONArray("advancedSearchFilter");
                this.advancedSearchFolderType = advancedSearchInfo.getString("folderType");
                this.advancedSearchSelectAll = advancedSearchInfo.getBoolean("selectAll");
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stacktrace: " + LogWriter.getStackTrace(e));
        }
        isComplete = false;
        this.initiator = initiator;
        // Built with the source account id passed in, not the target account held in the field.
        operationInfo = new OperationInfo(o365AccountId, OperationType.Restore, restoreStartTime, exchangeType, initiator);
        repoDetails = O365BackupServer.getRepositoryDetails(this.backupId);
        this.nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(repoDetails.getLong("REPOSITORY_ID"));
        // Hidden audit fields tie the audit record to this restore, its backup and its job name.
        this.hiddenAuditParams.put("type", 31).put("RESTORE_IDENTIFIER", restoreId).put("BACKUP_ID", backupId).put("RESTORE_JOB_NAME", restoreJobName);
        LogWriter.office365.severe("RestoreCollector Object Created");
    }

    /**
     * These setters add to the running total rather than replace it. For example, calling it with
     * 3 and then 2 leaves the count at 5. They are synchronized, as mailbox threads call them concurrently.
     */
    public synchronized void setSuccessItemsCount(Long count) {
        successItems += count;
    }

    /**
     * Read without synchronization, so a read during a restore shows whatever total the threads
     * have reached so far.
     */
    public Long getSuccessItemsCount() {
        return successItems;
    }

    public synchronized void setSkippedItemsCount(Long count) {
        skippedItems += count;
    }

    public Long getSkippedItemsCount() {
        return skippedItems;
    }

    public synchronized void setFailedItemsCount(Long count) {
        failedItems += count;
    }

    public Long getFailedItemsCount() {
        return failedItems;
    }

    /**
     * Reports true once run() has left its finally block.
     */
    public boolean isCompleted() {
        return isComplete;
    }

    /**
     * If lockCheck fails, only a log line is written; the finally block still sets isComplete and
     * calls lockRelease.
     */
    public void run() {
        LogWriter.office365.info("API called: RestoreCollector.run()");
        try {
            if (restoreObject.lockCheck()) {
                LogWriter.office365.severe("RestoreCollector with restore id : [" + restoreId + "] started Running");
                // Registering EXCHANGE_RESTORE here keeps the node marked as busy for this backup
                // while restoreItems runs; the removal after it uses the current nodeMapper, which
                // restoreItems may have replaced.
                nodeMapper.registerOperation(backupId, NodeMapper.Modules.EXCHANGE_RESTORE);
                restoreItems();
                nodeMapper.removeOperation(backupId, NodeMapper.Modules.EXCHANGE_RESTORE);
            } else {
                LogWriter.office365.severe("Will automatically be queued");
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            // Runs on every path, including an exception from restoreItems, so callers polling
            // isCompleted always see the job end.
            isComplete = true;
            restoreObject.lockRelease();
            LogWriter.office365.info("Unlocked Restore thread");
        }

    }

    /**
     * Each failure path records a failed step, opens a "Post processing" step, marks operationInfo
     * as failed and throws a plain Exception so that the catch block at the end writes the failure
     * audit, status and notification.
     */
    public void restoreItems() throws JSONException {
        // stepId holds the id of the step currently open; connectionTime holds milliseconds that
        // are divided by 1000 when stored.
        Long stepId = null, connectionTime = null;
        Date tempDate = new Date();
        operationInfo.setStartTime(restoreStartTime);
        try {
            RmpResourceBundle resBundle;
            resBundle = ResourceBundleMgr.getInstance().getBundle();
            // A step is opened with -1 and a step id of 0, which returns its new id; later calls
            // pass that id with 1 beside success messages or 0 beside failure messages to close
            // it.
            stepId = O365RestoreUtil.updateSteps(restoreId, "Restore job started", 0L, -1, "Job Started", 0L, 0L, null);
            O365RestoreUtil.updateSteps(restoreId, "Restore job started", 0L, 1, "Job Started", 0L, stepId, null);
            tempDate = new Date();
            // A refresh runs only when the last one did not succeed; if it fails, the step is
            // closed with the error message and the restore still goes on.
            if (!MailboxManagerServer.isMailboxRefreshSuccessful()) {
                stepId = O365RestoreUtil.updateSteps(restoreId, "Performing Mailbox Refresh for organization", 0L, -1, "", 0L, 0L, null);
                JSONObject errorStatus = MailboxDiscovery.retryMailboxesMigration();
                if (errorStatus == null) {
                    O365RestoreUtil.updateSteps(restoreId, "Successfully refreshed mailboxes", 0L, 1, "Performing Mailbox Refresh for organization", 0L, stepId, null);
                } else {
                    O365RestoreUtil.updateSteps(restoreId, "Mailbox Refresh failed.", 0L, 0, errorStatus.getString("statusMsg"), 0L, stepId, null);
                }
            }
            // A negative number of days left means the license has expired, which ends the restore
            // through the thrown Exception.
            if (LicenseUtil.getDaysToExpire() < 0) {
                O365RestoreUtil.updateSteps(restoreId, "License Verification", (new Date().getTime() - tempDate.getTime()) / 1000, 0, "License has expired. Please upgrade your license.", 0L, 0L, null);
                stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                operationInfo.setFailureMessage("License has expired. Please upgrade your license.");
                operationInfo.setOperationStatus(OperationStatus.Failed);
                // Whole seconds are rounded down and then 1 is added, so 2500 ms gives 3 and a run
                // of under a second still reports 1.
                operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                throw new Exception();
            } else {
                // This local copy shadows the field and is reread after waiting in the queue.
                JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
                stepId = O365RestoreUtil.updateSteps(restoreId, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME"), 0L, -1, "Connecting to repository" + repoDetails.getString("REPOSITORY_NAME"), 0L, 0L, null);
                tempDate = new Date();
                boolean repositoryQueued = false;
                // The loop ends only through the break after the success path or through a thrown
                // Exception; while the node is busy it updates the step and sleeps for 10 seconds.
                while (true) {
                    // Proceeds only when the cluster node is not in use and this node is not
                    // running a repository change for this backup.
                    if (!ESClusterUtil.isNodeInUse(nodeMapper) && !nodeMapper.isNodeInUse(NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId)) {
                        // After waiting, the repository details are read again and the
                        // EXCHANGE_RESTORE registration moves to the node for the current
                        // REPOSITORY_ID, so run() later removes it from that node.
                        if (repositoryQueued) {
                            repoDetails = O365BackupServer.getRepositoryDetails(backupId);
                            nodeMapper.removeOperation(backupId, NodeMapper.Modules.EXCHANGE_RESTORE);
                            nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(repoDetails.getLong("REPOSITORY_ID"));
                            nodeMapper.registerOperation(backupId, NodeMapper.Modules.EXCHANGE_RESTORE);
                            O365RestoreUtil.updateSteps(restoreId, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME"), (new Date().getTime() - tempDate.getTime()) / 1000, -1, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME"), 0L, stepId, null);
                        }
                        // Only the first entry's STATUS_MSG is checked, and it must match the
                        // success key ignoring case.
                        JSONArray repoStats = ESClusterDetails.refreshNode(repoDetails, false);
                        LogWriter.office365.info("Repository status : " + repoStats.toString());
                        // Because of short-circuiting, updateRoutingAllocation runs only when the
                        // node refresh succeeded; any of the three failures ends the restore.
                        if (repoStats.length() == 0 || (repoStats.length() > 0 && !repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) || !updateRoutingAllocation(repoDetails)) {
                            O365RestoreUtil.updateSteps(restoreId, "Connecting to repository", (new Date().getTime() - tempDate.getTime()) / 1000, 0, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.", 0L, stepId, null);
                            stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                            operationInfo.setFailureMessage("Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.");
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                            throw new Exception();
                        }
                        O365RestoreUtil.updateSteps(restoreId, "Successfully connected to repository " + repoDetails.getString("REPOSITORY_NAME"), (new Date().getTime() - tempDate.getTime()) / 1000, 1, "Successfully connected to repository " + repoDetails.getString("REPOSITORY_NAME"), 0L, stepId, null);
                        Properties accountDetails = TenantConfigurationServer.getO365AccountProps(o365AccountId);
                        // A missing or non-numeric EXCHANGE_TYPE throws NumberFormatException,
                        // which the outer catch turns into a failed restore.
                        exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
                        String organizationName = accountDetails.getProperty("O365_ACCOUNT");
                        Date connectDate = new Date();
                        stepId = O365RestoreUtil.updateSteps(restoreId, "Connecting to organization " + organizationName, 0L, -1, "", 0L, 0L, null);
                        if (exchangeType == 1) {
                            // AZURE_ENVIRONMENT chooses which EWS endpoint the native calls use.
                            int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
                            this.ewsUrl = O365Constants.getEwsEndPoint(azureEnvironment);
                        }

                        if (!targetOptions.getBoolean("ORIGINAL_LOCATION")) {
                            // Putting the target UPN into the properties directs the connection,
                            // and every thread's copy of them, to the target mailbox.
                            accountDetails.put("MAILBOX_UPN", mailboxUpn);
                        }

                        // The returned map carries "status", and on failure an "errorMsg" that the
                        // else branch looks up in the resource bundle as a key.
                        HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails, ewsUrl, o365AccountId, exchangeType);
                        operationInfo.setTenantName(organizationName);
                        operationInfo.setOperationStatus(OperationStatus.Initiated);
                        operationInfo.setExchangeType(exchangeType);
                        connectionTime = new Date().getTime() - connectDate.getTime();
                        if (Boolean.parseBoolean(connectionStatus.get("status").toString())) {
                            O365RestoreUtil.updateSteps(restoreId, "Successfully connected to organization " + organizationName, (connectionTime) / 1000, 1, "Connecting to " + organizationName, 0L, stepId, null);
                            // Stays null when restoring to the original location, and is passed
                            // as-is to every mailbox thread.
                            HashMap targetFolderStatus = null;
                            if (!targetOptions.getBoolean("ORIGINAL_LOCATION")) {
                                tempDate = new Date();
                                stepId = O365RestoreUtil.updateSteps(restoreId, "Processing target mailbox : " + mailboxUpn, 0L, -1, "", 0L, 0L, null);
                                ArrayList targetFolder = new ArrayList();
                                JSONObject targetFolderInfo = targetOptions.getJSONObject("FOLDER_INFO");
                                // With an empty parentFolderId the given folderId is used directly
                                // and no native folder call is made.
                                if (targetFolderInfo.getString("parentFolderId").isEmpty()) {
                                    targetFolderStatus = new HashMap();
                                    targetFolderStatus.put("folderId", targetFolderInfo.getString("folderId"));
                                    connectionTime = new Date().getTime() - tempDate.getTime();
                                    O365RestoreUtil.updateSteps(restoreId, "Successfully connected to target mailbox : " + mailboxUpn, (connectionTime) / 1000, 1, "", 0L, stepId, null);
                                } else {
                                    // The folder info goes to the native call as a one-element
                                    // list, so only the first result's "folderStatus" decides
                                    // whether the restore continues.
                                    HashMap folderInfo = JSONObjectUtil.toHashMap(targetFolderInfo);
                                    targetFolder.add(folderInfo);
                                    ArrayList foldersStatus = ExchangeManagedNative.checkAndUpdateFolderStatus(accountDetails, ewsUrl, o365AccountId, exchangeType, targetFolder);
                                    connectionTime = new Date().getTime() - tempDate.getTime();
                                    targetFolderStatus = (HashMap) foldersStatus.get(0);
                                    if (!Boolean.parseBoolean(targetFolderStatus.get("folderStatus").toString())) {
                                        O365RestoreUtil.updateSteps(restoreId, "Connecting to target mailbox : " + mailboxUpn + " Failed.", (connectionTime) / 1000, 0, "Finding/Creating target folder failed.", 0L, stepId, null);
                                        stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                                        operationInfo.setOperationStatus(OperationStatus.Failed);
                                        operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                                        throw new Exception();
                                    } else
                                        O365RestoreUtil.updateSteps(restoreId, "Successfully connected to target mailbox : " + targetFolderInfo.getString("folderStructure"), (connectionTime) / 1000, 1, "", 0L, stepId, null);
                                }
                            }
                            tempDate = new Date();
                            stepId = O365RestoreUtil.updateSteps(restoreId, "Enumerating mailboxes configured for this restore", 0L, -1, "", 0L, 0L, null);
                            connectionTime = new Date().getTime() - tempDate.getTime();
                            // Select-all turns the saved search into explicit item ids per folder,
                            // so mailbox threads receive the same structure as a manual selection.
                            if (advancedSearchSelectAll) {
                                // Only FOLDER_UNIQUE_ID and originalId are requested, which is all
                                // the expansion below reads from each hit.
                                JSONObject reqParams = new JSONObject().put("backupId", backupId).put("backupIdentifier", backupIdentifier).put("folderType", advancedSearchFolderType).put("advancedSearch", true).put("filter", advancedSearchFilter).put("includeFields", new JSONArray().put("FOLDER_UNIQUE_ID").put("originalId"));
                                SearchFilter searchFilter = new SearchFilter(reqParams);
                                SearchObject searchObject = new SearchObject(searchFilter);
                                ArrayList<HashMap<String, Object>> searchResults = searchObject.getSearchHits();
                                // Gives the UPN for mailboxes that had hits but no entry in the
                                // manual selection.
                                HashMap<String, String> mailboxes = O365ExplorerServer.getMailboxesIdUpnMap(backupId, backupIdentifier);
                                for (HashMap mailboxResult : searchResults) {
                                    Long mailboxId = (Long) mailboxResult.get("mailboxId");
                                    ArrayList<SearchHit> searchHits = (ArrayList) mailboxResult.get("items");
                                    // A mailbox with no hits is skipped and keeps any manual
                                    // selection unchanged.
                                    if (searchHits.size() > 0) {
                                        // A mailbox new to the selection starts with its UPN and
                                        // no folders; an existing one keeps its folders.
                                        if (!advancedSearchItems.has(String.valueOf(mailboxId))) {
                                            advancedSearchItems.put(String.valueOf(mailboxId), new JSONObject().put("mailboxUpn", mailboxes.get(String.valueOf(mailboxId))).put("folders", new JSONObject()));
                                        } else {
                                            // unselected items are turned into lists so that they can be looked up with contains()
                                            JSONArray folderKeys = advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").names();
                                            for (int i = 0; i < folderKeys.length(); i++) {
                                                // Only folders that have unselectedItems are
                                                // converted; others are left as they are.
                                                if (advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).has("unselectedItems"))
                                                    advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).put("unselectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).getJSONArray("unselectedItems")));
                                            }
                                        }
                                        for (SearchHit hit : searchHits) {
                                            // Each hit's folder key is FOLDER_UNIQUE_ID joined to
                                            // backupIdentifier, so folder F1 in backup identifier
                                            // 7 gives "F1_7", matching the folder keys in the
                                            // selection.
                                            String itemId = (String) hit.getSourceAsMap().get("originalId");
                                            String parentId = hit.getSourceAsMap().get("FOLDER_UNIQUE_ID").toString() + "_" + backupIdentifier;
                                            // A hit is added unless its folder lists it in
                                            // unselectedItems; with "x" unselected in F1_7, hits
                                            // "x" and "y" leave only "y" in selectedItems.
                                            if (!(advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").has(parentId) && advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(parentId).has("unselectedItems") && ((ArrayList) advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(parentId).get("unselectedItems")).contains(itemId))) {
                                                // Creates the folder entry, or adds a selectedItems
                                                // array to an existing folder that lacks one, before
                                                // the item id is appended.
                                                if (!advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").has(parentId)) {
                                                    advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").put(parentId, new JSONObject().put("selectedItems", new JSONArray()));
                                                } else if (!advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(parentId).has("selectedItems")) {
                                                    advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(parentId).put("selectedItems", new JSONArray());
                                                }
                                                advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(parentId).getJSONArray("selectedItems").put(itemId);
                                            }
                                        }
                                        // Once every hit is placed, unselectedItems is removed
                                        // from all folders of this mailbox, so threads see only
                                        // selectedItems for it.
                                        JSONArray folderKeys = advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").names();
                                        for (int i = 0; i < folderKeys.length(); i++) {
                                            advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).remove("unselectedItems");
                                        }

                                    }

                                }
                            }
                            // Mailboxes marked fully unselected are dropped here, so their absence
                            // counts toward the empty check below.
                            Iterator rpeMailboxes = folderSelectionDetailsRpe.keys();
                            while (rpeMailboxes.hasNext()) {
                                String key = (String) rpeMailboxes.next();
                                if (((JSONObject) folderSelectionDetailsRpe.get(key)).has("isFullyUnselected")) {
                                    restoreParams.remove(key);
                                }
                            }
                            // An empty selection ends the restore as failed with "No mailboxes
                            // available for restore".
                            if (restoreParams.length() == 0) {
                                O365RestoreUtil.updateSteps(restoreId, "Enumerating mailboxes configured for this schedule", (connectionTime) / 1000, 0, "No mailboxes available for restore", 0L, stepId, null);
                                stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                                operationInfo.setFailureMessage("No mailboxes available for restore");
                                operationInfo.setOperationStatus(OperationStatus.Failed);
                                operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                                throw new Exception();
                            }
                            operationInfo.setMailboxCount(restoreParams.length());
                            O365RestoreUtil.updateSteps(restoreId, "Mailboxes enumerated : " + restoreParams.length(), (connectionTime) / 1000, 1, "", 0L, stepId, null);
                            Iterator mailboxes = restoreParams.keys();
                            // The pool is created with 1; every mailbox task is queued in it
                            // before the poll loop starts.
                            MailboxThreadPool mbxThreadPool = new MailboxThreadPool(1);
                            while (mailboxes.hasNext()) {
                                JSONObject mailboxInfo = restoreParams.getJSONObject(mailboxes.next().toString());
                                try {
                                    // Decodes the UPN in place, so the thread receives the decoded
                                    // value inside mailboxInfo.
                                    mailboxInfo.put("mailboxUpn", URLDecoder.decode(GeneralUtil.replaceChar(mailboxInfo, "mailboxUpn"), "UTF-8"));
                                    // Each thread gets its own clone of accountDetails while
                                    // sharing targetOptions, restoreOptions, targetFolderStatus
                                    // and this collector.
                                    MailboxRestoreThread mailboxBackupThread = new MailboxRestoreThread(restoreId, backupId, backupIdentifier, mailboxInfo, targetOptions, restoreOptions, targetFolderStatus, this, (Properties) accountDetails.clone());
                                    // The public list is changed only while holding its own lock.
                                    synchronized (mailboxRestoreThreads) {
                                        mailboxRestoreThreads.add(mailboxBackupThread);
                                    }
                                    mbxThreadPool.runTask(mailboxBackupThread);
                                } catch (Exception e) {
                                    LogWriter.office365.info("Mailbox restore not initiated for " + mailboxInfo.optString("mailboxUpn") + " exception:\n" + LogWriter.getStackTrace(e));
                                }
                            }
                            // After shutDown, the loop writes the running counts with status -1
                            // every 3 seconds until the pool has terminated.
                            mbxThreadPool.shutDown();
                            while (!mbxThreadPool.isTerminated()) {
                                try {
                                    O365RestoreServer.updateRestoreStatus(restoreId, -1, successItems, failedItems, skippedItems);
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                                }
                            }
                            // One more status update after the pool ends, so the final counts are
                            // stored even when the last poll ran before the threads finished.
                            O365RestoreServer.updateRestoreStatus(restoreId, -1, successItems, failedItems, skippedItems);
                            // A forced termination returns here, skipping the success audit,
                            // status and notification; terminate() has already written the
                            // interrupted audit.
                            if (isForceTerminated()) return;
                            JSONObject completedInfo = new JSONObject();
                            completedInfo.put("success", successItems);
                            completedInfo.put("skipped", skippedItems);
                            completedInfo.put("failed", failedItems);
                            operationInfo.setCompletedInfo(completedInfo);
                            // The total is the sum of the three counters, so 5 succeeded, 2
                            // skipped and 1 failed gives 8.
                            operationInfo.setTotalCount(skippedItems + successItems + failedItems);
                            stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                            tempDate = new Date();
                            // The final counts replace the zeros set when the field was built,
                            // then STATUS 1 goes into the hidden part before the audit is written.
                            normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
                            hiddenAuditParams.put("STATUS", 1);
                            RMPAuditHandler.updateAuditDetails(auditPK, "Success", auditParams);
                            // Status 1 with the final counts is written only on this path.
                            O365RestoreServer.updateRestoreStatus(restoreId, 1, successItems, failedItems, skippedItems);
                            O365RestoreUtil.updateSteps(restoreId, "Post Processing and Stats Updation", (new Date().getTime() - tempDate.getTime()) / 1000 + 1, 1, "Post Processing and Stats Updation.", 0L, stepId, null);
                            operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                            operationInfo.setOperationStatus(OperationStatus.Completed);
                            LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from RestoreCollector.doRestore()");
                            NotificationAPI.notifyOffice365(NotificationType.ExchangeRestore, operationInfo);
                        } else {
                            // The native error key is turned into a message through the resource
                            // bundle; the step gets that message and operationInfo keeps it as
                            // additional info.
                            String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
                            O365RestoreUtil.updateSteps(restoreId, "Connecting to organization " + organizationName + " Failed.", (connectionTime) / 1000, 0, errorMsg, 0L, stepId, null);
                            stepId = O365RestoreUtil.updateSteps(restoreId, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L, null);
                            operationInfo.setFailureMessage("Connection to organization Failed");
                            operationInfo.setAdditionalInfo(errorMsg);
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
                            throw new Exception();
                        }
                        // Leaves the waiting loop after the organization path has either finished
                        // or thrown.
                        break;
                    } else {
                        // Marks that the node was busy, so the next free pass rereads the
                        // repository details and moves the node registration.
                        repositoryQueued = true;
                        O365RestoreUtil.updateSteps(restoreId, "Connecting to repository has been queued", (new Date().getTime() - tempDate.getTime()) / 1000, -1, repoDetails.getString("REPOSITORY_NAME") + " is in use. Request has been queued.", 0L, stepId, null);
                        Thread.sleep(10000);
                    }
                }
            }
        } catch (Exception ex) {
            // A forced termination returns without touching the step, audit, status or
            // notification.
            if (isForceTerminated()) return;
            // The post-processing step opened by the failure path is closed with 1 here; the step
            // that actually failed was already closed with 0.
            O365RestoreUtil.updateSteps(restoreId, "Post Processing and Stats Updation", (new Date().getTime() - tempDate.getTime()) / 1000 + 1, 1, "Post Processing and Stats Updation.", 0L, stepId, null);
            normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
            hiddenAuditParams.put("STATUS", 0);
            RMPAuditHandler.updateAuditDetails(auditPK, "Failed", auditParams);
            // Writes status 0 with all counts set to 0, whatever items the threads had processed.
            O365RestoreServer.updateRestoreStatus(restoreId, 0, 0L, 0L, 0L);
            operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime()) / 1000 + 1);
            LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from RestoreCollector.doRestore()");
            NotificationAPI.notifyOffice365(NotificationType.ExchangeRestore, operationInfo);
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Sets index routing so the index "o365restoremailbox_<restoreId>_<backupId>", for example
     * "o365restoremailbox_12_4", is placed on NODE_NAME, under a template named after the restore;
     * returns false when NODE_NAME is absent or the reply is not "Success".
     */
    private boolean updateRoutingAllocation(JSONObject repoDetails) throws JSONException {
        if (repoDetails != null && repoDetails.has("NODE_NAME")) {
            String templateName = "routing_allocation_exchange_restore_" + restoreId;
            String nodeName = repoDetails.getString("NODE_NAME");
            JSONArray indexes = new JSONArray();
            indexes.put("o365restoremailbox_" + restoreId + "_" + backupId);
            JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
            return status.getString("Status").equalsIgnoreCase("Success");
        }
        return false;
    }

    /**
     * Called by mailbox threads as they finish a folder; removing the last folder drops the whole
     * mailbox entry. It shares this object's lock with the counter setters, and a missing mailbox
     * entry throws JSONException, which is logged.
     */
    public synchronized void removeFromAdvancedSearchItems(long mailboxId, String folderId) {
        try {
            advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").remove(folderId);

            if (advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").length() == 0) {
                advancedSearchItems.remove(String.valueOf(mailboxId));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the live object, so callers see the select-all expansion and any removals made so
     * far.
     */
    public JSONObject getAdvancedSearchItems() {
        return this.advancedSearchItems;
    }

    public JSONObject getFolderSelectionDetailsRpe() {
        return this.folderSelectionDetailsRpe;
    }

    public JSONArray getAdvancedSearchFilter() {
        return this.advancedSearchFilter;
    }

    public boolean isAdvancedSearchSelectAll() {
        return this.advancedSearchSelectAll;
    }

    /**
     * Sets the flag and writes the audit with the counts so far and STATUS 3; mailbox threads are
     * not stopped here, and restoreItems checks the flag when the pool finishes or an exception is
     * caught.
     */
    public void terminate() {
        try {
            forceTerminate = true;
            normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
            hiddenAuditParams.put("STATUS", 3);
            RMPAuditHandler.updateAuditDetails(auditPK, "Interrupted", auditParams);
        } catch (JSONException e) {
            LogWriter.office365.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Read by restoreItems, and it can also be read by other code holding this collector.
     */
    public boolean isForceTerminated() {
        return forceTerminate;
    }

}
