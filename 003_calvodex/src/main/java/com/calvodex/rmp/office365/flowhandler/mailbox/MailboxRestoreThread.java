/*
 * Restores one backed-up mailbox, or a selection of its folders and items, into either the same
 * mailbox or another one, and runs as a Runnable registered both with its backup and as an
 * operation on the source mailbox. run goes ahead once the target mailbox's lockCheck returns
 * true. performRestore then checks licensing and the target's state, connects through
 * ExchangeManagedNative, and walks the folder tree returned by the explorer. For each created
 * folder, initiateItemRestore pages items out of the backup index and sends them to the native
 * restore in batches limited by size, passing this object along. Results flow back through the
 * additive count setters and the success, failed and skipped handlers, which copy each item's
 * backup document into the restore index and refresh the restore step row. The terminate methods
 * set flags that the folder walk and paging loop poll, and updateInterruptedStatus later records
 * the outcome.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailboxRestoreThread implements Runnable, MailboxOperationThread {
    /**
     * The target mailbox object: the source mailbox when restoring to the original location,
     * otherwise the mailbox for targetOptions' MAILBOX_ID. run locks this one, while
     * performRestore registers the operation on the source mailboxId.
     */
    Mailbox mailbox = null;
    Long mailboxId = null;
    Long restoreId = null;
    Long backupId = null;
    Long backupIdentifier = null;
    /**
     * Selection sent for the source mailbox; it must hold mailboxId and mailboxUpn, and later
     * supplies totalItems, children and isAdvSearch.
     */
    JSONObject mailboxInfo = null;
    String mailboxUpn = null;

    Long targetMailboxId = null;
    String targetMailboxUpn = null;

    /**
     * Passed unchanged to the explorer whenever the folder lists are built.
     */
    HashMap targetFolderStatus = null;
    JSONObject targetOptions = null;
    HashMap restoreOptions = null;

    Properties accountDetails = null;
    String ewsEndPoint = null;

    /**
     * Keyed by item document id; dumpDataIntoElasticsearch removes each item it handles from here
     * while holding retryItemsLock.
     */
    HashMap retryFailedItems = null;
    /**
     * Id of the progress step row created by performRestore; later updateSteps calls and
     * updateInterruptedStatus refer to it. run declares a local of the same name for its queue
     * step, which leaves this field untouched.
     */
    Long stepId = null;
    Date restoreStartTime = null;
    RestoreCollector restoreObj = null;
    /**
     * Running totals for this mailbox, raised only through the synchronized add-style setters;
     * being boxed Longs, each update replaces the object.
     */
    Long successItems = 0l, skippedItems = 0l, failedItems = 0l;
    long totalItems = 0l;

    /**
     * isCompleted is set by run whether the restore ends normally or by exception;
     * isRetryInitiated is reset to false after each folder's items are sent.
     */
    boolean isRetryInitiated, isCompleted;

    /**
     * Per-folder selection for this mailbox taken from the restore collector, keyed by folder id,
     * with an optional totalItemsSelected; stays empty when the collector has no entry for
     * mailboxId.
     */
    JSONObject rpeSelectionDetails = new JSONObject();

    final Object retryItemsLock = new Object();
    /**
     * 47 MiB, that is 49,283,072 bytes: the most item bytes sent in one native restore call,
     * unless a single item is larger on its own.
     */
    private static final int RESTORE_BATCH_SIZE = 47 * 1024 * 1024;

    /**
     * Set by terminateDueToUnlicensing; it keeps performRestore from unregistering the operation
     * and selects the unlicensing wording of the dump failure message.
     */
    boolean terminateDueToUnlicensingFlag = false;
    /**
     * Writes the mailbox-level and folder documents of the restore.
     */
    ESIndexer indexer;

    /**
     * Writes the item documents copied by dumpDataIntoElasticsearch; its failure state and count
     * are read separately from indexer's.
     */
    ESIndexer indexer1;

    /**
     * Items whose backup document could not be found or copied; updateAndGetESFailureMessage also
     * adds both indexers' failure counts into it.
     */
    AtomicLong failedToDump = new AtomicLong(0);
    /**
     * One-shot guard so the dump failure message is built, and the indexer counts added, only once
     * per restore.
     */
    boolean updateESFailureMessageFlag = false;

    public Long getIdentifier() {
        return restoreId;
    }

    /**
     * Requires mailboxInfo to carry mailboxId and mailboxUpn, and targetOptions to carry
     * ORIGINAL_LOCATION, plus MAILBOX_UPN and MAILBOX_ID when that is false. accountDetails is
     * changed in place: MAILBOX_UPN becomes the target UPN and GRANT_IMPERSONATION false, and this
     * same Properties object is handed to every native call.
     */
    public MailboxRestoreThread(Long restoreId, Long backupId, Long backupIdentifier, JSONObject mailboxInfo, JSONObject targetOptions, HashMap restoreOptions, HashMap targetFolderStatus, RestoreCollector restoreObj, Properties accountDetails) throws JSONException, Exception {
        LogWriter.office365.info("API called: MailboxRestoreThread.MailboxRestoreThread(Long " + restoreId + ", Long backupId, Long backupIdentifier, Properties accountDetails, JSONObject mailboxInfo)");
        this.restoreObj = restoreObj;

        this.mailboxId = mailboxInfo.getLong("mailboxId");
        this.mailboxUpn = mailboxInfo.getString("mailboxUpn");

        this.restoreId = restoreId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.targetOptions = targetOptions;
        this.restoreOptions = restoreOptions;
        this.retryFailedItems = new HashMap();
        this.isRetryInitiated = false;
        // Original location: the source mailbox is also the target, so both ids and UPNs are the
        // same.
        if (this.targetOptions.getBoolean("ORIGINAL_LOCATION")) {
            accountDetails.put("MAILBOX_UPN", mailboxUpn);
            mailbox = MailboxManager.getCollectionManager().getMailbox(mailboxId);
            targetMailboxId = mailboxId;
            targetMailboxUpn = mailboxUpn;
        } else {
            try {
                // The target UPN arrives URL-encoded and is decoded as UTF-8, so for example a%40b
                // becomes a@b.
                this.targetMailboxUpn = URLDecoder.decode(GeneralUtil.replaceChar(this.targetOptions, "MAILBOX_UPN"), "utf-8");
            } catch (UnsupportedEncodingException ex) {
                // Every JVM supports UTF-8, so this branch is not expected to run; if it did,
                // targetMailboxUpn would remain null.
                LogWriter.office365.info(LogWriter.getStackTrace(ex));
            }
            accountDetails.put("MAILBOX_UPN", targetMailboxUpn);
            targetMailboxId = this.targetOptions.getLong("MAILBOX_ID");
            mailbox = MailboxManager.getCollectionManager().getMailbox(targetMailboxId);
            // A target not yet known to the mailbox manager is registered first and then fetched
            // again.
            if (mailbox == null) {
                MailboxManager.getCollectionManager().registerMailbox(targetMailboxId);
                mailbox = MailboxManager.getCollectionManager().getMailbox(targetMailboxId);
            }

        }
        accountDetails.put("GRANT_IMPERSONATION", false);
        this.accountDetails = accountDetails;
        this.targetFolderStatus = targetFolderStatus;
        
        // Only a per-mailbox entry in the collector's folder selection replaces the empty default.
        if(restoreObj.getFolderSelectionDetailsRpe().has(mailboxId.toString()))
        {
            rpeSelectionDetails = restoreObj.getFolderSelectionDetailsRpe().getJSONObject(mailboxId.toString());
        }
        
        this.mailboxInfo = mailboxInfo;
        restoreStartTime = new Date();
        // Both indexers are opened here and closed in run's finally block, or just below when the
        // backup no longer exists.
        indexer = new ESIndexer("restore_"+restoreId);
        indexer1 = new ESIndexer("restore_"+restoreId+"_items");
        // The restore is tied to its backup's lifetime: it registers with the backup object, and a
        // missing backup aborts construction with an exception after both indexers are closed.
        if(BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null) {
            BackupCollectionManager.getCollectionManager().getBackupObject(backupId).registerRestore(this);
            LogWriter.office365.info("MailboxRestoreThread Object Created for mailboxId [" + mailboxId + "], restoreId " + restoreId);
        }else{
            indexer.close();
            indexer1.close();
            throw new Exception("Backup deleted");
        }
    }

    /**
     * Used by updateRestoreFailedItems to count every unaccounted item as failed after a forced
     * stop.
     */
    public void setTotalItemsCount(long count) {
        this.totalItems = count;
    }

    /**
     * Adds to the running total rather than replacing it; synchronized so that two concurrent
     * additions to the boxed value cannot lose one another.
     */
    public synchronized void setSuccessItemsCount(Long count) {
        this.successItems = this.successItems + count;
    }

    public Long getSuccessItemsCount() {
        return this.successItems;
    }

    public synchronized void setSkippedItemsCount(Long count) {
        this.skippedItems = this.skippedItems + count;
    }

    public Long getSkippedItemsCount() {
        return this.skippedItems;
    }

    public synchronized void setFailedItemsCount(Long count) {
        this.failedItems = this.failedItems + count;
    }

    public Long getFailedItemsCount() {
        return this.failedItems;
    }

    /**
     * Runs one mailbox restore from start to finish. A mailbox that is already locked first gets a
     * queued step with status -1; once lockCheck returns true, a resumed step records the wait and
     * performRestore runs. The finally block releases the lock if this thread holds it,
     * unregisters from the backup, closes both indexers and, after a forced stop that carried a
     * message, rewrites the step as interrupted.
     */
    public void run() {
        LogWriter.office365.info("API called: MailboxRestoreThread.run() for mailboxId [" + mailboxId + "]");
        try {
            Long stepId = null;
            Boolean wasLocked = false;
            Date tempDate = new Date();
            if (mailbox.isLocked()) {
                wasLocked = true;
                stepId = O365RestoreUtil.updateSteps(restoreId, "Restore of " + mailboxUpn + " has been queued", 0l, -1, mailboxUpn + " is in use. Request has been queued.", 0l, 0l, null);
            }
            if (mailbox.lockCheck()) {
                if (wasLocked) {
                    // Wait time in milliseconds, reported in whole seconds: a wait of 90,500 ms
                    // gives 90.
                    Long queueTime = (new Date()).getTime() - tempDate.getTime();
                    O365RestoreUtil.updateSteps(restoreId, "Restore of " + mailboxUpn + " has resumed ", queueTime / 1000, 1, "Backup has resumed", 0l, stepId, null);
                }
                performRestore();
                isCompleted = true;
            }
        } catch (Exception ex) {
            // Marked completed on failure too, so isCompleted means finished, not succeeded.
            isCompleted = true;
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        } finally {
            // Released only when held by this thread, so an exception raised before lockCheck does
            // not release a lock held by another thread.
            if (mailbox.lock.isHeldByCurrentThread()) {
                mailbox.lockRelease();
            }
            if(BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null) {
                BackupCollectionManager.getCollectionManager().getBackupObject(backupId).deleteRestore(restoreId);
            }
            indexer.close();
            indexer1.close();
            LogWriter.office365.info("Restore of " + mailboxId + " has finished running and unlocked");
            // Only a forced stop that carried a message is written as interrupted; terminate with
            // a null message leaves the step as the restore left it.
            if(isForceTerminated() && failureMessage != null)
            {
                updateInterruptedStatus();
            }
        }
    }
    
    /**
     * Rewrites this restore's step row, found through the stepId field, as interrupted, adding the
     * failure message, the current counts and any dump failure message. Status is set to 0 unless
     * the stop came from account deletion, in which case the status is left as it was. Errors are
     * logged, not thrown.
     */
    public void updateInterruptedStatus()
    {
        try
        {
            Criteria crit = new Criteria(new Column("RMPO365RestoreSteps", "UNIQUE_ID"), stepId, 0);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365RestoreSteps", crit);
            if (!stepsDobj.isEmpty()) {
                Row row = stepsDobj.getFirstRow("RMPO365RestoreSteps");
                if(!forceTerminatedDueToAccountDeletion)
                {
                    row.set("RESTORE_STEP_STATUS",0);
                }
                row.set("RESTORE_STEP_MESSAGE", "Restore was interrupted. "+this.failureMessage);
                row.set("FAILURE_COUNT", getFailedItemsCount());
                row.set("SUCCESS_COUNT", getSuccessItemsCount());
                row.set("SKIPPED_COUNT", getSkippedItemsCount());
                // Returns null when checkAndUpdateFolderAvailability already built the message, so
                // the column is written at most once.
                String failureMessage = updateAndGetESFailureMessage();
                if(failureMessage != null)
                {
                    row.set("ES_FAILURE_MESSAGE", failureMessage);
                }
                stepsDobj.updateRow(row);                
            }
            CommonUtil.getPersistence().update(stepsDobj);  
        }catch(Exception ex){
            LogWriter.office365.severe(LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Builds the repository failure message once per restore; later calls return null. Indexer
     * failures take precedence and their counts are added to failedToDump. Otherwise a positive
     * failedToDump gives the unlicensing or unknown-error wording. Example: with no indexer
     * failure and failedToDump at 3, the result is "Failed to dump restored data for 3 items into
     * repository due to unknown error."
     */
    synchronized private String updateAndGetESFailureMessage()
    {
        if(updateESFailureMessageFlag)
        {
            return null;
        }
        
        updateESFailureMessageFlag = true;
        String failureMessage = null;
        // Either indexer failing counts. The text says "some" instead of a number whenever indexer
        // has failed, and prefers indexer1's failure message when it has one.
        if(indexer.isFailed() || indexer1.isFailed())
        {
            LogWriter.office365.severe("MailboxRestoreThread.checkAndUpdateFolderAvailability["+restoreId+"] ESIndexing failed for " + indexer.getFailedItemsCount() + "/" + indexer1.getFailedItemsCount() + " items");
            // Adding both counts here is why a second call must return early: it would add them
            // again.
            failedToDump.addAndGet(indexer.getFailedItemsCount());
            failedToDump.addAndGet(indexer1.getFailedItemsCount());
            failureMessage = "Failed to dump restored data for " + (indexer.isFailed()?"some":failedToDump.get())+" items into repository - "+(indexer1.getFailureMessage()!=null?indexer1.getFailureMessage():indexer.getFailureMessage());
        }

        if(failedToDump.get() > 0 && failureMessage == null)
        {
            if(terminateDueToUnlicensingFlag)
            {
                failureMessage = "Failed to dump restored data for " + (indexer.isFailed()?"some":failedToDump.get())+" items into repository as the mailbox has been unlicensed while restore was in progress.";
            }
            else
            {
                failureMessage = "Failed to dump restored data for " + (indexer.isFailed()?"some":failedToDump.get())+" items into repository due to unknown error.";
            }
        }
        return failureMessage;
    }

    /**
     * Validates, connects and restores. It registers as an operation on the source mailbox, checks
     * repository space, waits for the mailbox template, and opens a progress step holding the
     * selected item count. A live but unlicensed source, a deleted target, or a failed connection
     * each close the step with status 0 and count all selected items as failed on the collector.
     * Otherwise it indexes a mailbox document, then walks the folder tree and any advanced-search
     * folders.
     */
    private void performRestore() {
        LogWriter.office365.info("API called: MailboxRestoreThread.performRestore()");
        HashMap connectionStatus;
        ArrayList<HashMap> backupFolders;
        try {
            // registerOperation below needs the source mailbox to be registered, so it is
            // registered here if missing.
            if(MailboxManager.getCollectionManager().getMailbox(mailboxId) == null)
            {
                MailboxManager.getCollectionManager().registerMailbox(mailboxId);
            }
            MailboxManager.getCollectionManager().getMailbox(mailboxId).registerOperation(this);
            ESUtil.spaceCheck();
            ESIndexer.waitForTemplateIndexing("o365mailbox");

            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            JSONObject sourceMbxInfo = MailboxManagerServer.getMailboxInfoFromId(mailboxId);
            // The per-mailbox selected total wins over mailboxInfo: totalItemsSelected 250 with
            // totalItems 1000 gives 250.
            long totalCount = 
                    rpeSelectionDetails.has("totalItemsSelected")?
                            rpeSelectionDetails.getLong("totalItemsSelected") : this.mailboxInfo.getLong("totalItems");
            setTotalItemsCount(totalCount);
            JSONObject countInfo = new JSONObject();
            countInfo.put("RESTORE_ITEMS_COUNT", totalCount);
            stepId = O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, 0l, -1, "", 0l, 0l, countInfo);
            // A deleted source is still restored; only a source that still exists but has no
            // license stops here.
            if(!sourceMbxInfo.getBoolean("IS_DELETED") && !sourceMbxInfo.getBoolean("IS_LICENSED"))
            {
                    O365RestoreUtil.updateSteps(restoreId, "Restore of mailbox : " + mailboxUpn + " to " + targetMailboxUpn + " Failed.", ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, 0, "This mailbox is not licensed in RecoveryManager Plus.", 0l, stepId, null);
                    restoreObj.setFailedItemsCount(totalCount);
                    return;
            }
            
            JSONObject mbxInfo = MailboxManagerServer.getMailboxInfoFromId(targetMailboxId);
            if (mbxInfo.getBoolean("IS_DELETED")) {
                O365RestoreUtil.updateSteps(restoreId, "Restore of mailbox : " + mailboxUpn + " to " + targetMailboxUpn + " Failed.", ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, 0, "Target mailbox is not present in the organization.", 0l, stepId, null);
                restoreObj.setFailedItemsCount(totalCount);
                return;
            }

            // Returns a map whose status is parsed as a boolean; on failure, errorMsg is a
            // resource bundle key.
            connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType);

            HashMap mailboxInfo = new HashMap();
            mailboxInfo.put("TYPE", "mailbox");
            mailboxInfo.put("DISPLAY_NAME", mbxInfo.get("DISPLAY_NAME"));
            mailboxInfo.put("MAILBOX_UPN", mbxInfo.get("UPN"));
            mailboxInfo.put("FOLDER_ID", mbxInfo.get("MAILBOX_ID"));
            mailboxInfo.put("TOTAL_COUNT", totalCount);

            if (!Boolean.parseBoolean(connectionStatus.get("status").toString())) {
                // The native layer's error key is translated here for both the step message and
                // the mailbox document.
                String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
                O365RestoreUtil.updateSteps(restoreId, "Restore of mailbox : " + mailboxUpn + " to " + targetMailboxUpn + " Failed.", ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, 0, errorMsg, 0l, stepId, null);
                mailboxInfo.put("ERROR_MSG", errorMsg);                    
                // Even on failure the mailbox document is written with ERROR_MSG and flushed at
                // once, so the restore index shows why nothing was restored.
                indexer.indexDocument(new ESIndexer.Document("o365restoremailbox_" + restoreId + "_" + backupId, "_doc").setSource(mailboxInfo));
                indexer.flush();
                restoreObj.setFailedItemsCount(totalCount);
                return;
            }
            // Mailbox-level document with no explicit id in
            // o365restoremailbox_<restoreId>_<backupId>, the same index that folder and item
            // documents go to.
            indexer.indexDocument(new ESIndexer.Document("o365restoremailbox_" + restoreId + "_" + backupId, "_doc").setSource(mailboxInfo));
            indexer.flush();
            O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, 0l, -1, "", mailboxId, stepId, countInfo);

            // Stop before any folder work if the restore was terminated during setup.
            if (isForceTerminated()) {
                return;
            }

            // A mailbox marked isAdvSearch skips the normal folder tree. When mailboxInfo has
            // children it is passed to the explorer as a map; otherwise null is passed in its
            // place.
            if (!this.mailboxInfo.has("isAdvSearch")) {
                if (this.mailboxInfo.has("children")) {
                    backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, null, JSONObjectUtil.toHashMap(this.mailboxInfo), this.targetFolderStatus, null);
                } else {
                    backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, null, null, this.targetFolderStatus, null);
                }

                checkAndUpdateFolderAvailability(backupFolders);
            }
            // Advanced-search folders for this mailbox are built from the collector's folders
            // object and processed after the normal tree.
            if (restoreObj.getAdvancedSearchItems().has(mailboxId.toString())) {
                ArrayList<HashMap> backupFoldersAdvSearch = O365ExplorerServer.formFolderStructureForAdvancedSearch(mailboxId, mailboxUpn, backupId, backupIdentifier, null, restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders"), this.targetFolderStatus);
                checkAndUpdateFolderAvailability(backupFoldersAdvSearch);
            }

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            // An unexpected error closes the step with status 0 but adds nothing to the failed
            // counts.
            O365RestoreUtil.updateSteps(restoreId, "Restore of mailbox : " + mailboxUpn + " to " + targetMailboxUpn + " Failed.", ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, 0, "Unknown error occurred.", mailboxId, stepId, null);
        }
        finally
        {
            // The operation stays registered after an unlicensing stop; otherwise it is removed if
            // the mailbox is still known.
            if(!terminateDueToUnlicensingFlag && MailboxManager.getCollectionManager().getMailbox(mailboxId) != null)
            {
                MailboxManager.getCollectionManager().getMailbox(mailboxId).deleteOperation(this);
            }            
        }
    }

    /**
     * Asks the native layer to check or create each target folder, restores through
     * updateChildrenItemsStatus, and waits for both indexers to finish. After a forced stop that
     * was neither an account deletion nor given a message, the restore index is deleted. If there
     * was no stop, the step is marked completed with status 1, the counts, and any dump failure
     * message. Exceptions are logged only.
     */
    private void checkAndUpdateFolderAvailability(ArrayList<HashMap> backupFolders) {
        try {
            if (isForceTerminated()) {
                return;
            }
            ArrayList foldersStatus = ExchangeManagedNative.checkAndUpdateFolderStatus(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, backupFolders);
            updateChildrenItemsStatus(foldersStatus);
            indexer.waitForCompletion();
            indexer1.waitForCompletion();
            if(isForceTerminated() && !forceTerminatedDueToAccountDeletion && this.failureMessage == null)
            {
                ESIndexer.deleteIndex("o365restoremailbox_" + restoreId + "_" + backupId);
            }
            if (!isForceTerminated()) {
                JSONObject countInfo = new JSONObject();
                countInfo.put("SUCCESS_COUNT", successItems);
                countInfo.put("FAILURE_COUNT", failedItems);
                countInfo.put("SKIPPED_COUNT", skippedItems);
                String failureMessage = updateAndGetESFailureMessage();
                if(failureMessage != null)
                {
                    countInfo.put("ES_FAILURE_MESSAGE", failureMessage);
                }
                O365RestoreUtil.updateSteps(restoreId, "Restore of mailbox : " + mailboxUpn + " to " + targetMailboxUpn + " completed successfully", ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, 1, "", mailboxId, stepId, countInfo);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Walks the folder status list depth first. A folder whose folderStatus is true gets a folder
     * document, has its items restored when totalItems is above 0, and then has its children
     * visited. A folder that could not be created counts all its totalItems as failed, refreshes
     * the step, and gets a document with ERROR_MSG. Each folder document is then updated with the
     * counts it added, taken as the difference of the running totals before and after.
     */
    private void updateChildrenItemsStatus(ArrayList foldersStatus) throws Exception {
        String indexName = "o365restoremailbox_" + restoreId + "_" + backupId;
        for (int i = 0; i < foldersStatus.size(); i++) {
            // All stay 0 unless set below, so a created folder with no items records counts of 0.
            long successCountBefore = 0l;
            long skippedCountBefore = 0l;
            long failedCountBefore = 0l;
            long successCountAfter = 0l;
            long skippedCountAfter = 0l;
            long failedCountAfter = 0l;
            if (isForceTerminated()) {
                return;
            }
            HashMap folderStatus = (HashMap) foldersStatus.get(i);

            HashMap source = new HashMap();
            source.put("TOTAL_COUNT", folderStatus.get("totalItems"));
            source.put("PARENT_FOLDER_ID", folderStatus.get("originalParentFolderId"));
            source.put("FOLDER_CLASS", folderStatus.get("folderClass"));
            source.put("FOLDER_UNIQUE_ID", folderStatus.get("folderUniqueId"));
            source.put("FOLDER_TYPE", folderStatus.get("folderType"));
            source.put("FOLDER_ID", folderStatus.get("folderId"));
            source.put("DISPLAY_NAME", folderStatus.get("name"));
            source.put("FOLDER_NAME", folderStatus.get("folderName"));
            source.put("MAILBOX_ID", mailboxId);
            source.put("RESTORE_ID", restoreId);
            source.put("TYPE", "folder");
            if (Boolean.parseBoolean(folderStatus.get("folderStatus").toString())) {

                // Folder document id comes from the status entry's id, so the count update at the
                // end of the loop targets the same document.
                indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
                // The after values are read before recursing, so child folders' items are not
                // counted in the parent's document.
                if (Integer.parseInt(folderStatus.get("totalItems").toString()) > 0) {
                    successCountBefore = getSuccessItemsCount();
                    skippedCountBefore = getSkippedItemsCount();
                    failedCountBefore = getFailedItemsCount();
                    initiateItemRestore(folderStatus);
                    successCountAfter = getSuccessItemsCount();
                    skippedCountAfter = getSkippedItemsCount();
                    failedCountAfter = getFailedItemsCount();
                }

                if (folderStatus.containsKey("children")) {
                    updateChildrenItemsStatus((ArrayList) folderStatus.get("children"));
                }
            } else {
                successCountBefore = getSuccessItemsCount();
                skippedCountBefore = getSkippedItemsCount();
                failedCountBefore = getFailedItemsCount();

                // Example: a folder with totalItems 30 that failed raises the failed totals here
                // and on the collector by 30, and its document later shows FAILURE_COUNT 30.
                Long failedItemsCount = Long.valueOf(folderStatus.get("totalItems").toString());
                setFailedItemsCount(failedItemsCount);
                restoreObj.setFailedItemsCount(failedItemsCount);

                successCountAfter = getSuccessItemsCount();
                skippedCountAfter = getSkippedItemsCount();
                failedCountAfter = getFailedItemsCount();
                JSONObject countInfo = new JSONObject();
                countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
                countInfo.put("FAILURE_COUNT", getFailedItemsCount());
                countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
                O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, -1, "", mailboxId, stepId, countInfo);

                source.put("ERROR_MSG", "Failed to create folder");
                indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
            }

            // A fresh map, so the update carries only the three count fields for the document with
            // this folder's id.
            source = new HashMap();
            source.put("SUCCESS_COUNT", successCountAfter - successCountBefore);
            source.put("FAILURE_COUNT", failedCountAfter - failedCountBefore);
            source.put("SKIPPED_COUNT", skippedCountAfter - skippedCountBefore);
            indexer.updateDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
        }
    }

    /**
     * Restores the items of one folder. It first settles which items are wanted, from the folder's
     * selection flags, any advanced-search entry, and any entry for the folder in
     * rpeSelectionDetails. It then pages through the backup 100 items at a time and hands items to
     * ExchangeManagedNative.restoreItems in batches capped by RESTORE_BATCH_SIZE, passing this
     * object along. Exceptions are logged and end this folder's restore.
     */
    private void initiateItemRestore(HashMap folderDetails) {
        try {
            JSONObject params = new JSONObject();
            params.put("mailboxUpn", mailboxUpn);
            params.put("mailboxId", mailboxId);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            params.put("parentId", folderDetails.get("folderId").toString());
            params.put("folderType", folderDetails.get("folderType"));
            params.put("forRestore", true);
            params.put("advancedSearch", false);
            // Applies only when the collector has an advanced-search filter and an advanced-search
            // entry for this very folder id.
            if (restoreObj.getAdvancedSearchFilter() != null && restoreObj.getAdvancedSearchItems().has(mailboxId.toString()) && restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").has(folderDetails.get("id").toString())) {
                JSONObject advancedSearchItems = restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderDetails.get("id").toString());
                // Both lists: the selected items minus the unselected ones. For example, selected
                // [a,b,c] and unselected [b] give [a,c], restored as an include list with
                // isSelected false.
                if (advancedSearchItems.has("selectedItems") && advancedSearchItems.has("unselectedItems")) {
                    ArrayList<String> unselectedItems = JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems"));
                    ArrayList<String> finalSelectedItems = new ArrayList<>();
                    for (int i = 0; i < advancedSearchItems.getJSONArray("selectedItems").length(); i++) {
                        String itemId = advancedSearchItems.getJSONArray("selectedItems").getString(i);
                        if (!unselectedItems.contains(itemId)) {
                            finalSelectedItems.add(itemId);
                        }
                    }
                    folderDetails.put("selectedItems", finalSelectedItems);
                    folderDetails.put("isSelected", false);
                } else if (advancedSearchItems.has("selectedItems")) {
                    folderDetails.put("selectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("selectedItems")));
                    folderDetails.put("isSelected", false);
                } else if (advancedSearchItems.has("unselectedItems")) {
                    folderDetails.put("unselectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems")));
                    folderDetails.put("isSelected", true);
                }
                // isFullySelected is dropped so the selection just built is honoured, and the
                // folder's entry is removed from the collector's advanced-search items.
                folderDetails.remove("isFullySelected");
                restoreObj.removeFromAdvancedSearchItems(this.mailboxId, folderDetails.get("id").toString());
            }
            // Without isFullySelected the folder must have an isSelected flag. True with
            // unselectedItems restores all but those; false with selectedItems restores only
            // those; false with neither restores nothing. A fully selected folder sends no item
            // list.
            if (!folderDetails.containsKey("isFullySelected")) {
                boolean isSelected = (boolean) folderDetails.get("isSelected");
                if (isSelected && folderDetails.containsKey("unselectedItems")) {
                    params.put("unselectedItems", folderDetails.get("unselectedItems"));
                } else if (!isSelected && folderDetails.containsKey("selectedItems")) {
                    params.put("selectedItems", folderDetails.get("selectedItems"));
                } else if(!isSelected) {
                    return;
                }
            }

            // If the folder itself is selected, its unselected items are removed from an include
            // list or appended to an exclude list. For example, selectedItems [a,b,c] with
            // unselected [c] leave [a,b]. If the folder is not selected, its own selectedItems
            // replace whatever was set.
            if(this.rpeSelectionDetails.has(folderDetails.get("id").toString()))
            {
                JSONObject folder = rpeSelectionDetails.getJSONObject(folderDetails.get("id").toString());
                if (folder.getBoolean("isSelected")) {
                    if (params.has("selectedItems")) {
                        ArrayList originalItems = (ArrayList) params.get("selectedItems");
                        JSONArray itemsFromRPESelection = folder.getJSONArray("unselectedItems");
                        for (int i = 0; i < itemsFromRPESelection.length(); i++) {
                            originalItems.remove(itemsFromRPESelection.get(i));
                        }
                        params.put("selectedItems", originalItems);
                    } else {
                        ArrayList originalItems;
                        if (params.has("unselectedItems")) {
                            originalItems = (ArrayList) params.get("unselectedItems");
                        } else {
                            originalItems = new ArrayList();
                        }
                        JSONArray itemsFromRPESelection = folder.getJSONArray("unselectedItems");
                        for (int i = 0; i < itemsFromRPESelection.length(); i++) {
                            originalItems.add(itemsFromRPESelection.get(i));
                        }
                        params.put("unselectedItems", originalItems);
                    }
                } else {
                    params.put("selectedItems", folder.getJSONArray("selectedItems"));
                }
            }
            
            // remainingItems takes the hit total from the first non-empty page and drops by each
            // page fully taken into batches; retryDoWhile counts empty pages.
            int pageNo = 0;
            long remainingItems = 0, size = 0;
            ArrayList<HashMap> searchHits = new ArrayList();
            boolean remainingItemsSet = false;
            int retryDoWhile = 0;
            LogWriter.office365.info("MailboxRestoreThread.initiateItemRestore " + folderDetails.get("folderName") + " before do while");
            do {
                if(isForceTerminated())
                {
                    return;
                }
                // pageNo advances only after a page is fully consumed, so an empty page is
                // requested again.
                params.put("pageNo", pageNo);
                params.put("size", 100);
                HashMap<String, Object> mailboxItems = (HashMap<String, Object>) O365ExplorerServer.getMailboxItems(params);

                // searchHits carries leftovers across pages: items that did not fill a batch are
                // kept and joined with the next page's hits.
                int searchHitsSize = (int) mailboxItems.get("searchHitsSize");
                if (searchHitsSize != 0) {
                    searchHits.addAll((ArrayList<HashMap>) mailboxItems.get("searchHits"));

                    if (remainingItems == 0) {
                        remainingItems = (long) mailboxItems.get("total");
                        remainingItemsSet = true;
                        LogWriter.office365.info("Restore Initiated: " + mailboxUpn + ", " + folderDetails.get("folderName") + ", " + remainingItems + " items.");
                    }
                    // Restore in batches whose total size stays within RESTORE_BATCH_SIZE
                    do {
                        int index = 0;
                        size = 0;
                        for (; index < searchHits.size(); index++) {
                            size += Long.parseLong(searchHits.get(index).get("ITEM_SIZE").toString());
                            // Adding one more item to a non-empty batch would push it past RESTORE_BATCH_SIZE,
                            // so that item's size is taken back out and the loop stops before it.
                            // That item becomes the first item of the next batch. Example: for
                            // items of 20, 20 and 10 MB against the 47 MB limit, the running size
                            // reaches 40, then 50, which is too much. The batch is the first two
                            // items at 40 MB.
                            if (size > RESTORE_BATCH_SIZE && index > 0) {
                                size -= Long.parseLong(searchHits.get(index).get("ITEM_SIZE").toString());
                                break;
                            }
                        }
                        // Reaching the end means all held items fit in one batch. They stay in
                        // searchHits to be joined with the next page, and the page counts as
                        // consumed. For example, 100 hits of 100 KB each (about 10 MB) cause no
                        // call yet.
                        if (index == searchHits.size()) {
                            remainingItems -= searchHitsSize;
                            pageNo++;
                            break;
                        } else {
                            // Items before index form one batch. The rest are copied into a new
                            // list, because subList is only a view of the old one.
                            ArrayList<HashMap> searchHitsBatch = new ArrayList<>();
                            searchHitsBatch.addAll(searchHits.subList(0, index));
                            LogWriter.office365.info("Restoring " + mailboxUpn + ", " + folderDetails.get("folderName") + ", " + searchHitsBatch.size() + " items. Size: " + GeneralUtil.formatSize(size));

                            ExchangeManagedNative.restoreItems(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, searchHitsBatch, folderDetails, restoreOptions, this, this.restoreObj.restoreId);
                            List<HashMap> newSearchHits = searchHits.subList(index, searchHits.size());
                            searchHits = new ArrayList<>();
                            searchHits.addAll(newSearchHits);
                        }
                    } while (true);
                } else {
                    retryDoWhile++;
                }
            } while ((remainingItems > 0 || !remainingItemsSet) && retryDoWhile < 3);
            LogWriter.office365.info("MailboxRestoreThread.initiateItemRestore " + folderDetails.get("folderName") + " after do while");

            // Leftovers that never reached the limit go out as a final batch; size holds their
            // total from the last pass of the batching loop.
            if (searchHits.size() > 0) {
                LogWriter.office365.info("Restoring " + mailboxUpn + ", " + folderDetails.get("folderName") + ", " + searchHits.size() + " items. Size: " + GeneralUtil.formatSize(size));
                ExchangeManagedNative.restoreItems(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, searchHits, folderDetails, restoreOptions, this, this.restoreObj.restoreId);
            }
            // Cleared once this folder's items have all been sent.
            isRetryInitiated = false;

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Handles a list of restored items. It copies their backup documents into the restore index,
     * adds the count here and on the collector, then refreshes the step unless the restore was
     * stopped.
     */
    private void updateRestoreSuccessItems(ArrayList successItems) throws JSONException {
        dumpDataIntoElasticsearch(successItems, false);
        Long successItemCount = (long) successItems.size();
        setSuccessItemsCount(successItemCount);
        this.restoreObj.setSuccessItemsCount(successItemCount);
        if(isForceTerminated())
        {
            return;
        }
        JSONObject countInfo = new JSONObject();
        countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
        countInfo.put("FAILURE_COUNT", getFailedItemsCount());
        countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
        O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, -1, "", mailboxId, stepId, countInfo);
    }

    /**
     * Stamps each item map with errorMsg in place before the shared path, so the dumped documents
     * carry that message.
     */
    private void updateRestoreFailedItems(ArrayList<HashMap> failedItems, String errorMsg) throws Exception {
        for(HashMap hashMap : failedItems)
        {
            hashMap.put("ERROR_MSG", errorMsg);
        }
        updateRestoreFailedItems(failedItems);
    }

    /**
     * Handles failed items the same way as restored ones. After a forced stop, it instead counts
     * every item not yet accounted for as failed, so the four totals add up to totalItems.
     */
    private void updateRestoreFailedItems(ArrayList failedItems) throws JSONException {
        
        dumpDataIntoElasticsearch(failedItems, false);
        Long failedItemCount = (long) failedItems.size();
        setFailedItemsCount(failedItemCount);
        restoreObj.setFailedItemsCount(failedItemCount);
        if(isForceTerminated())
        {
            // Example: totalItems 100 with 40 successes, 10 failures and 5 skips adds 45 more
            // failures, making 55 failed out of 100.
            long finalFailedItemsCount = totalItems - getSuccessItemsCount() - getFailedItemsCount() - getSkippedItemsCount();
            setFailedItemsCount(finalFailedItemsCount);
            restoreObj.setFailedItemsCount(finalFailedItemsCount);
            return;
        }
        JSONObject countInfo = new JSONObject();
        countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
        countInfo.put("FAILURE_COUNT", getFailedItemsCount());
        countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
        O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, -1, "", mailboxId, stepId, countInfo);
    }

    /**
     * Skipped items are dumped with ERROR_MSG set to "Skipped" and counted on both this thread and
     * the collector.
     */
    private void updateSkippedItems(ArrayList skippedItems) throws JSONException {
        dumpDataIntoElasticsearch(skippedItems, true);
        Long skippedItemCount = (long) skippedItems.size();
        setSkippedItemsCount(skippedItemCount);
        restoreObj.setSkippedItemsCount(skippedItemCount);
        if(isForceTerminated())
        {
            return;
        }
        JSONObject countInfo = new JSONObject();
        countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
        countInfo.put("FAILURE_COUNT", getFailedItemsCount());
        countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
        O365RestoreUtil.updateSteps(restoreId, "Restoring mailbox : " + mailboxUpn + " to " + targetMailboxUpn, ((new Date()).getTime() - restoreStartTime.getTime()) / 1000, -1, "", mailboxId, stepId, countInfo);
    }

    /**
     * Copies each item's backed-up document into the restore index with its outcome. The document
     * is fetched by id, or searched for by ITEM_ID when the id is missing. Items whose document
     * cannot be found or copied add 1 to failedToDump and are skipped, so one bad item does not
     * stop the rest.
     */
    private void dumpDataIntoElasticsearch(ArrayList<HashMap> items, boolean skipped) {
        try {
            String documentId;
            // Source documents always come from the source mailbox's backup index,
            // o365mailbox_<mailboxId>_<backupId>.
            String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
            Map<String, Object> source;
            for (HashMap item : items) {
                documentId = (String) item.get("id");
                try {

                    // The same lock guards every access to retryFailedItems.
                    synchronized (retryItemsLock) {
                        if (this.retryFailedItems.containsKey(documentId)) {
                            this.retryFailedItems.remove(documentId);
                        }
                    }
                    String type = (String) item.get("ITEM_TYPE");
                    // Item types outside the known set use the Unknown field list.
                    if(!MailboxExplorerConstants.knownFolderTypes.contains(type))
                    {
                        type = "Unknown";
                    }
                    JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(type);
                    // Only the UI fields for the type, the common fields, Importance and
                    // PARENT_FOLDER_ID are fetched.
                    JSONArray includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"), MailboxExplorerConstants.commonUIFields).put("Importance").put("PARENT_FOLDER_ID");
                    GetResponse response;
                    // Without a document id, one hit is searched for by ITEM_ID, limited to
                    // BACKUP_IDENTIFIER values no greater than this backup's identifier.
                    if (item.get("id") == null) {
                        LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch: documentId is null. Retrying to get documentId");
                        String dataDocumentId = (String) item.get("ITEM_ID");
                        ESRetriever retriever = new ESRetriever(indexName);
                        BoolQueryBuilder query = new BoolQueryBuilder();
                        query.must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", dataDocumentId));
                        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));

                        retriever.setQuery(query);
                        retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeFields), new String[]{});
                        retriever.setSize(1);
                        ArrayList<SearchHit> itemDocumentList = retriever.executeAndRetrieveHits();

                        if (itemDocumentList.size() <= 0) {
                            LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch["+restoreId+"]: Unable to retrieve parsed item document. Hence giving up on dumping data to ES. dataDocumentItemId: " + item.get("ITEM_ID") + 
                                    " index name: "+indexName+" backupIdentifier: "+backupIdentifier+" "+(item.containsKey("ERROR_MSG")?item.get("ERROR_MSG").toString():skipped?"skipped":"success"));
                            failedToDump.addAndGet(1);
                            continue;                            
                        }
                        source = itemDocumentList.get(0).getSourceAsMap();
                    } else {
                        // Fetches by id with retry; a null response means the document could not
                        // be read.
                        response = ESIndexer.getResponseWithRetry(indexName, "_doc", documentId, JSONArrayUtil.toStringArray(includeFields), null);
                        if (response == null) {
                            LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch["+restoreId+"]: Unable to retrieve parsed item document. Hence giving up on dumping data to ES. documentID: " + documentId + " dataDocumentItemId: " + item.get("ITEM_ID") + " index name: "+indexName+" backupIdentifier: "+backupIdentifier+" "+(item.containsKey("ERROR_MSG")?item.get("ERROR_MSG").toString():skipped?"skipped":"success"));
                            failedToDump.addAndGet(1);
                            continue;
                        }
                        source = response.getSourceAsMap();
                    }

                    // Marks the copy as an item of the source mailbox and records its outcome.
                    // Skipped wins over any ERROR_MSG, and successful items get none.
                    source.put("MAILBOX_ID", this.mailboxId);
                    source.put("TYPE", "item");
                    if (skipped) {
                        source.put("ERROR_MSG", "Skipped");
                    } else if (item.containsKey("ERROR_MSG")) {
                        source.put("ERROR_MSG", item.get("ERROR_MSG"));
                    }
                    // Written with no explicit id into the restore index through indexer1.
                    indexer1.indexDocument(new ESIndexer.Document("o365restoremailbox_" + restoreId + "_" + backupId, "_doc").setSource((HashMap) source));

                } catch (Exception e) {
                    LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch["+restoreId+"]: Unable to dump item document - "+e + " - MAY BE due to unlicensing mailbox. documentID: " + documentId + " dataDocumentItemId: " + (item.containsKey("ITEM_ID")?item.get("ITEM_ID"):"-") +
                            " index name: "+indexName+" backupIdentifier: "+backupIdentifier+" "+(item.containsKey("ERROR_MSG")?item.get("ERROR_MSG").toString():skipped?"skipped":"success"));
                    // A failure on one item is counted and the loop moves on to the next.
                    failedToDump.addAndGet(1);
                }
            }
            // One flush after all items, not one per item.
            indexer1.flush();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    
    private boolean forceTerminate = false;
    private boolean forceTerminatedDueToAccountDeletion = false;
    private String failureMessage = null;    

    /**
     * Marks this mailbox's restore as stopped, with a message that run and updateInterruptedStatus
     * read later. With stopEntireRestore it also stops the whole restore collector. Loops notice
     * the flag at their next check.
     */
    public void terminate(boolean stopEntireRestore, String failureMessage) {
        this.forceTerminate = true;
        this.failureMessage = failureMessage;
        if(stopEntireRestore)
        {
            this.restoreObj.terminate();
        }
    }
    
    /**
     * Stops the whole restore. updateInterruptedStatus then leaves the step status unchanged, and
     * checkAndUpdateFolderAvailability keeps the restore index.
     */
    public void terminateFromAccountDeletion()
    {
        this.forceTerminatedDueToAccountDeletion = true;
        this.forceTerminate = true;
        this.restoreObj.terminate();
        this.failureMessage = "Target account has been deleted from RecoveryManager Plus.";
    }

    /**
     * Polled by the folder walk, the paging loop and the result handlers.
     */
    public boolean isForceTerminated() {
        return forceTerminate;
    }
    
    @Override
    public void terminateDueToUnlicensing()
    {
        terminate(false, "Mailbox has been unlicensed");
        terminateDueToUnlicensingFlag = true;
    }
}
