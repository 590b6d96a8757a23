/*
 * Runs the backup of one mailbox as a task. It waits for the mailbox lock, then checks that the
 * mailbox still exists and is licensed, syncs its folder tree, stores a folder row for each kept
 * folder, and indexes one mailbox document plus one document per folder. It then hands each kept
 * folder to a FolderBackupThread, and those threads report counts and failures back through the
 * public setters and setFailureMessage. When the folder pool has drained, finalUpdation writes the
 * closing step once, and updateFolderDetails waits for the index to catch up before recomputing
 * folder and mailbox counts. terminate and setFailureMessage can run on other threads, so the
 * counters are atomics and the closing-step logic is synchronized.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.CountUpdateObject;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * While performBackup runs, the instance is registered with its Mailbox and listed in the
 * collector's runningMailboxBackupThreads, so both can reach it to terminate or unlicense it.
 */
public class MailboxBackupThread implements Runnable, MailboxOperationThread {

    /**
     * Resolved once in the constructor from the MAILBOX_ID property, and used for locking,
     * operation registration and every step update.
     */
    Mailbox mailbox = null;
    BackupCollector backupCollector = null;
    Properties accountDetails = null;
    /**
     * backupIdentifier names this run and suffixes the document ids. backupId keys the folder rows
     * and forms part of the index name "o365mailbox_<MAILBOX_ID>_<backupId>".
     */
    Long backupIdentifier = null;
    Long backupId = null;
    /**
     * Set true when run finishes performBackup or throws. It stays false if lockCheck returns
     * false.
     */
    boolean isCompleted;
    /**
     * These are running totals fed by folder threads through setItemsCount and setBatchSize.
     * finalUpdation passes them on to the collector.
     */
    AtomicLong itemsCount = null;
    AtomicLong batchSize = null;
    String retentionDateToCheck = null;
    /**
     * Only the first failure is kept. Once it is set, folders that have not yet been submitted are
     * no longer given to the pool.
     */
    String failureMessage = null;
    FolderThreadPool folderThreadPool;
    Date backupStartTime;
    /**
     * Holds the id of the "Processing mailbox" step. Every later failure, success or closing
     * update in performBackup and finalUpdation rewrites this same step.
     */
    Long stepId;
    /**
     * Guards finalUpdation so that the closing step is written at most once, whether the writer is
     * setFailureMessage or the normal end of performBackup.
     */
    boolean finalUpdateDone=false;
    /**
     * A copy-on-write list, so terminate can iterate over it while other threads change it.
     */
    public List<FolderBackupThread> runningFolderBackupThreads = new CopyOnWriteArrayList<FolderBackupThread>();
    boolean terminatedDueToUnlicensing=false;
    /**
     * Set by terminate. It makes waitForIndexing give up instead of polling.
     */
    private boolean forceTerminate = false;
    /**
     * Index document count taken before any folder is backed up. updateFolderDetails adds
     * indexedDocsCount to it to get the total it waits for.
     */
    private Long itemsCountBeforeBackup = null;
    private AtomicLong indexedDocsCount = new AtomicLong(0);
    @Override
    public Long getIdentifier() {
        return backupIdentifier;
    }
    /**
     * Both counters start at zero because the setters add to them rather than overwrite them.
     */
    public MailboxBackupThread(Properties accountDetails, Long backupIdentifier, Long backupId, String retentionDateToCheck, BackupCollector backupCollector) {
        LogWriter.office365.info("API called: MailboxBackupThread.MailboxBackupThread() - backupIdentifier: " + backupIdentifier);
        this.mailbox= MailboxManager.getCollectionManager().getMailbox((Long) (accountDetails.get("MAILBOX_ID")));
        this.backupCollector = backupCollector;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.accountDetails = accountDetails;
        this.isCompleted = false;
        this.itemsCount = new AtomicLong(0);
        this.batchSize = new AtomicLong(0);
        this.retentionDateToCheck = retentionDateToCheck;
        LogWriter.office365.info("MailboxBackupThread Object Created for mailboxId ["+mailbox.getMailboxId()+"]");
    }
    /**
     * Entry point for the task. It records a queued step if the mailbox is already busy, takes the
     * lock, runs performBackup while listed in the collector, and always releases the lock if this
     * thread holds it.
     */
    public void run() {
        LogWriter.office365.info("API called: MailboxBackupThread.run() for mailboxId ["+mailbox.getMailboxId()+"]");
        String backupMailboxName = accountDetails.getProperty("MAILBOX_UPN");
        try {
            // This local shadows the field and only carries the id of the "queued" step, so the
            // "resumed" update can finish that same step.
            Long stepId=null;
            Boolean wasLocked=false;
            Date tempDate=new Date();
            // isLocked is checked before lockCheck so that the user sees a queued step while this
            // thread waits for the lock.
            if(mailbox.isLocked())
            {
                wasLocked=true;
                stepId= O365BackupUtil.updateSteps(backupIdentifier, "Backup of " + backupMailboxName + " has been queued", 0L, -1, backupMailboxName + " is in use. Request has been queued.",mailbox.getMailboxId(),0l);

            }
            if(mailbox.lockCheck()) {
                if (wasLocked) {
                    // The wait is measured in milliseconds and reported in seconds. For example,
                    // 125000 ms of queueing is reported as 125.
                    Long queueTime = (new Date().getTime() - tempDate.getTime());
                    O365BackupUtil.updateSteps(backupIdentifier, "Backup of " + backupMailboxName + " has resumed ", (queueTime / (1000)), 1, "Backup has resumed",mailbox.getMailboxId(), stepId);
                }
            LogWriter.office365.info("Backup of " + backupMailboxName + " has started Running");
            // The collector shares this list with other mailbox threads, so adding and removing
            // are done under its monitor.
            synchronized (this.backupCollector.runningMailboxBackupThreads) {
                this.backupCollector.runningMailboxBackupThreads.add(this);
            }
            performBackup();
            synchronized (this.backupCollector.runningMailboxBackupThreads) {
                this.backupCollector.runningMailboxBackupThreads.remove(this);
            }
            this.isCompleted = true;
            }
        } catch (Exception e) {
            isCompleted = true;
            LogWriter.office365.severe("API called: MailboxBackupThread.run() mailboxId ["+mailbox.getMailboxId()+"] Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return;
        } finally {
            // The lock is released only if this thread took it. If lockCheck failed or threw
            // before acquiring it, there is nothing to release.
            if(mailbox.lock.isHeldByCurrentThread())
                mailbox.lockRelease();
            LogWriter.office365.info("Backup of " + backupMailboxName + " has finished running and unlocked");
        }
    }

    /**
     * Registers as the mailbox's operation, writes per-folder metadata to the database and the
     * index, runs the folder threads, and then reconciles counts. The finally block runs on every
     * path, including the early interrupt return.
     */
    private void performBackup() {
        try {
            mailbox.registerOperation(this);
            // An interrupted thread skips the backup entirely, but the finally block still runs
            // updateFolderDetails and deleteOperation.
            if (Thread.currentThread().isInterrupted()) {
                LogWriter.office365.info("MailboxBackupThread.performBackup() interrupted. Returning..");
                return;
            }
            // The count is read before anything is indexed, so that waitForIndexing has a fixed
            // baseline. For example, if 500 documents were present before the run, that is the
            // baseline.
            setItemsCountBeforeBackup();
            LogWriter.office365.info("API called: MailboxBackupThread.performBackup()");
            this.backupStartTime = new Date();
            // Status -1 marks the step as in progress. Later calls finish it with 0 for failed or
            // 1 for success.
            this.stepId = O365BackupUtil.updateSteps(backupIdentifier, "Processing mailbox : " + accountDetails.getProperty("MAILBOX_UPN"), 0L, -1, "", mailbox.getMailboxId(), 0L);
            // For example, MAILBOX_ID 42 with backupId 7 gives the index "o365mailbox_42_7".
            // setItemsCountBeforeBackup and waitForIndexing build the same name.
            String indexName = "o365mailbox_" + accountDetails.get("MAILBOX_ID") + "_" + backupId;
            HashMap<String, Object> mailboxInfo = new HashMap<>();
            mailboxInfo.put("TOTAL_COUNT", null);
            mailboxInfo.put("TYPE", "mailbox");
            mailboxInfo.put("BACKUP_IDENTIFIER", backupIdentifier);
            mailboxInfo.put("DISPLAY_NAME", accountDetails.get("DISPLAY_NAME"));
            mailboxInfo.put("MAILBOX_UPN", accountDetails.get("MAILBOX_UPN"));
            mailboxInfo.put("FOLDER_ID", accountDetails.get("MAILBOX_ID"));
            Long mailboxId = mailbox.getMailboxId();
            // For example, mailbox 42 in run 9001 gives the document id "mailbox_42_9001". Error
            // paths reuse this id, so an ERROR_MSG replaces the plain mailbox document.
            String mailboxDocumentId = "mailbox_" + mailboxId + "_" + backupIdentifier;
            ESIndexer indexer = new ESIndexer("[" + backupIdentifier + "] " + accountDetails.get("MAILBOX_UPN") + "/folderDetailsDumper");
            try {
                // Deleted mailboxes are checked before licensing. Each failure branch writes an
                // error document and finishes the step with status 0 and the elapsed seconds.
                if (Boolean.parseBoolean(accountDetails.getProperty("IS_DELETED"))) {
                    mailboxInfo.put("ERROR_MSG","This mailbox is not present in the organization.");
                    indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", mailboxDocumentId).setSource(mailboxInfo));
                    O365BackupUtil.updateSteps(backupIdentifier, "Backup of mailbox : " + accountDetails.getProperty("MAILBOX_UPN") + " Failed.", (new Date().getTime() - backupStartTime.getTime()) / 1000, 0, "This mailbox is not present in the organization.",mailbox.getMailboxId(),stepId);
                } else {
                    // Both the stored IS_LICENSED flag and the server's current licence check must
                    // pass.
                    if (!Boolean.parseBoolean(accountDetails.getProperty("IS_LICENSED")) || !MailboxManagerServer.isMailboxLicensed(mailboxId)) {
                        mailboxInfo.put("ERROR_MSG","This mailbox is not licensed in RecoveryManager Plus. Kindly apply license for this mailbox and trigger backup.");
                        indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", mailboxDocumentId).setSource(mailboxInfo));
                        O365BackupUtil.updateSteps(backupIdentifier, "Backup of mailbox : " +  accountDetails.getProperty("MAILBOX_UPN") + " Failed.", (new Date().getTime() - backupStartTime.getTime()) / 1000, 0, "This mailbox is not licensed in RecoveryManager Plus. Kindly apply license for this mailbox and trigger backup.",mailbox.getMailboxId(),stepId);
                    } else {
                        // Returns the main folder root and the recoverable-items root as separate
                        // maps. A non-numeric MAILBOX_TYPE throws here and is handled by the catch
                        // below as an unknown error.
                        HashMap folderRoots = ExchangeManagedNative.syncFolders(accountDetails, backupCollector.ewsUrl, backupCollector.accountID, backupCollector.exchangeType, true, Integer.parseInt(accountDetails.getProperty("MAILBOX_TYPE")));
                        HashMap msgFolderRoot = (HashMap) folderRoots.get("MsgFolderRoot");
                        HashMap recoverableItemsRoot = (HashMap) folderRoots.get("RecoverableItemsRoot");
                        // An error in the main root fails the whole mailbox. An error in the
                        // recoverable-items root only leaves those folders out (see below).
                        if (msgFolderRoot.containsKey("ERROR_MSG")) {
                            mailboxInfo.put("ERROR_MSG", msgFolderRoot.get("ERROR_MSG").toString());
                            indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", mailboxDocumentId).setSource(mailboxInfo));
                            O365BackupUtil.updateSteps(backupIdentifier, "Backup of mailbox : " + accountDetails.getProperty("MAILBOX_UPN") + " Failed.", (new Date().getTime() - backupStartTime.getTime()) / 1000, 0, msgFolderRoot.get("ERROR_MSG").toString(), mailbox.getMailboxId(), stepId);
                        } else {
                            indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", mailboxDocumentId).setSource(mailboxInfo));
                            ArrayList foldersList = (ArrayList) msgFolderRoot.get("FOLDERS_LIST");
                            // Excluded folders stay in the list. Both loops below skip any entry
                            // that contains the key "toRemove". The last argument is 0 for the
                            // main root and 1 for the recoverable-items root.
                            O365BackupUtil.removeFoldersFromList(foldersList, backupCollector.excludedFolderIds, false, 0);
                            if (!recoverableItemsRoot.containsKey("ERROR_MSG")) {
                                ArrayList recoverableItemsRootFoldersList = (ArrayList) recoverableItemsRoot.get("FOLDERS_LIST");
                                O365BackupUtil.removeFoldersFromList(recoverableItemsRootFoldersList, backupCollector.excludedFolderIds, false, 1);
                                foldersList.addAll(recoverableItemsRootFoldersList);
                            }
                            JSONArray folderIds = new JSONArray();
                            JSONArray parentFolderIds = new JSONArray();
                            // First pass: it stores or looks up each folder's row, then enriches
                            // the folder map. The same map becomes both the indexed folder
                            // document and the input to that folder's FolderBackupThread.
                            for (int i = 0; i < foldersList.size(); i++) {
                                HashMap folderInfo = (HashMap) foldersList.get(i);
                                if (folderInfo.containsKey("toRemove")) {
                                } else {
                                    String folderId = folderInfo.get("FOLDER_ID").toString();
                                    String parentFolderId = folderInfo.get("PARENT_FOLDER_ID").toString();
                                    String folderName = folderInfo.get("DISPLAY_NAME").toString();
                                    String syncState=null;
                                    folderIds.put(folderId);
                                    parentFolderIds.put(parentFolderId);
                                    DataObject folderDobj = getFolderDO(folderId, backupId, mailboxId);
                                    Row row=null;
                                    // An empty result means this folder has no row yet for this
                                    // backupId, so a new row is inserted with no SYNC_STATE.
                                    if(folderDobj != null && folderDobj.isEmpty()) {
                                        row = new Row("RMPO365MailboxFolders");
                                        row.set("BACKUP_ID", backupId);
                                        row.set("MAILBOX_ID", mailboxId);
                                        row.set("FOLDER_ID", folderId);
                                        row.set("PARENT_FOLDER_ID", parentFolderId);
                                        row.set("FOLDER_CLASS",folderInfo.get("FOLDER_CLASS").toString());
                                        row.set("DISPLAY_NAME", folderName);
                                        folderDobj.addRow(row);
                                        CommonUtil.getPersistence().add(folderDobj);
                                    }else{
                                        // An existing row supplies the SYNC_STATE saved by an
                                        // earlier run, which is passed on to the folder thread.
                                        row=folderDobj.getFirstRow("RMPO365MailboxFolders");
                                        syncState=row.get("SYNC_STATE")==null ? null : row.get("SYNC_STATE").toString();
                                    }
                                    folderInfo.put("SYNC_STATE", syncState);
                                    folderInfo.put("BACKUP_IDENTIFIER", backupIdentifier);
                                    folderInfo.put("TYPE", "folder");
                                    folderInfo.put("FOLDER_UNIQUE_ID", row.get("UNIQUE_ID"));
                                    folderInfo.put("TOTAL_COUNT", null);
                                    // For example, UNIQUE_ID 15 in run 9001 gives the document id
                                    // "15_9001". The same id is registered with the collector for
                                    // the later count update.
                                    String documentId=row.get("UNIQUE_ID")+"_"+backupIdentifier;
                                    indexer.indexDocument(new ESIndexer.Document(indexName, "_doc",documentId).setSource(folderInfo));
                                    backupCollector.setFoldersToBeUpdated(mailboxId, folderId, documentId, backupIdentifier);
                                }
                            }
                            // Folder documents must be fully indexed before any folder thread
                            // starts. A failed batch throws, and the catch below records it as an
                            // unknown error.
                            indexer.waitForCompletion();
                            if (indexer.isFailed()) {
                                String failureMessage = indexer.getFailureMessage();
                                throw new Exception("[" + backupIdentifier + "] Indexing folder / mailbox info failed for mailbox: " + accountDetails.get("MAILBOX_UPN") + " failure message: " + failureMessage);
                            }

                            this.folderThreadPool = new FolderThreadPool(1);
                            long foldersExcluded = 0L;
                            for (int i = 0; i < foldersList.size(); i++) {
                                HashMap folderInfo = (HashMap) foldersList.get(i);
                                if (folderInfo.containsKey("toRemove")) {
                                    foldersExcluded++;
                                } else {
                                    // A thread object is built for every kept folder, but once
                                    // failureMessage is set it is not submitted. This is how one
                                    // failure stops the remaining folders.
                                    FolderBackupThread folderBackupThread = new FolderBackupThread(accountDetails, backupId, backupIdentifier, (HashMap) foldersList.get(i), stepId, this);
                                    if (this.failureMessage == null) {
                                        folderThreadPool.runTask(folderBackupThread);
                                    }
                                }
                            }
                            LogWriter.office365.info("Total Folders=" + foldersList.size() + ", Folders Excluded=" + foldersExcluded);
                            folderThreadPool.shutDown();
                            // The pool is polled every 10 seconds. An interrupt during sleep is
                            // only logged, and polling continues until the pool terminates.
                            while (!folderThreadPool.isTerminated()) {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                                }
                            }
                            this.runningFolderBackupThreads.clear();
                            // Writes the closing step with running=false. It does nothing if
                            // setFailureMessage already wrote it or if this thread is interrupted.
                            finalUpdation(false);
                        }
                    }
                }
            }catch(Exception ex){
                // On interruption no error document or failed step is written. The termination
                // path handles those.
                if(!Thread.currentThread().isInterrupted()) {
                    mailboxInfo.put("ERROR_MSG","Unknown error occurred.");
                    indexer.indexDocument(new ESIndexer.Document(indexName, "_doc",mailboxDocumentId).setSource(mailboxInfo));
                    O365BackupUtil.updateSteps(backupIdentifier, "Backup of mailbox : " + accountDetails.getProperty("MAILBOX_UPN") + " failed.", (new Date().getTime() - backupStartTime.getTime()) / 1000, 0, "Unknown error occurred.",mailbox.getMailboxId(), stepId);
                    LogWriter.office365.info("Exception in perFormBackup - " + LogWriter.getStackTrace(ex));
                }
            }
            // Waits for every document this indexer queued, including error documents, so that its
            // success count can be added to indexedDocsCount.
            indexer.waitForCompletion();
            setIndexedDocsCount(indexer.getSuccessfulItemsCount());
            indexer.close();
        } catch (Exception e) {
            LogWriter.office365.info("Exception in perFormBackup 1 - " + LogWriter.getStackTrace(e));
            return;
        } finally {
            // updateFolderDetails runs on every exit. deleteOperation is skipped after
            // unlicensing, leaving the registration in place.
            updateFolderDetails();
            if(!terminatedDueToUnlicensing){
                mailbox.deleteOperation(this);
            }
        }
    }

    /**
     * Builds the step text from the totals and the failure. Status is 1 with no failure, -1 for a
     * failure while still running, and 0 for a failure at the end. For example, 120 items with a
     * failure gives "Transferred 120 items (<size>). <message>". With zero items, the text is the
     * failure message alone or "No changes found". It is synchronized with setFailureMessage.
     */
    private synchronized void finalUpdation(boolean running){
        if(finalUpdateDone || Thread.currentThread().isInterrupted()){
            return;
        }
        String backupDataText = "No changes found";
        // When running is true (called from setFailureMessage), the step keeps its "Processing
        // mailbox" name.
        String StepName = running ? "Processing mailbox : " + accountDetails.getProperty("MAILBOX_UPN") : "Backup of mailbox : " + accountDetails.getProperty("MAILBOX_UPN") + " completed successfully";
        if (itemsCount.get() > 0) {
            backupDataText = "Transferred " + itemsCount.get() + " items (" + GeneralUtil.formatSize(batchSize.get()) + ").";
            if(failureMessage !=null){
                backupDataText += " "+failureMessage;
            }
            // Totals are forwarded to the collector only when at least one item was transferred.
            backupCollector.setItemsCount(itemsCount.get());
            backupCollector.setBackupSize(batchSize.get());
        } else if(failureMessage!=null){
            backupDataText = failureMessage;
        }
        O365BackupUtil.updateSteps(backupIdentifier, StepName, (new Date().getTime() - backupStartTime.getTime()) / 1000, failureMessage == null ? 1 : (running ? -1 : 0), backupDataText, mailbox.getMailboxId(),this.stepId);
        finalUpdateDone=true;
    }
    /**
     * Looks up the row matching folder, backup and mailbox together. It returns an empty
     * DataObject when there is no row and null if the query throws.
     */
    private DataObject getFolderDO(String folderId, Long backupId, Long mailboxId){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365MailboxFolders", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "FOLDER_ID"), folderId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            return CommonUtil.getPersistence().get(query);
        }catch(Exception ex){
            LogWriter.office365.info("Exception in getting folderDO for folder id - "+folderId+" Stack Trace : "+LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Despite the set name, this adds the count to the running total, so concurrent folder threads
     * accumulate their counts.
     */
    public void setItemsCount(Long count) {
        itemsCount.addAndGet(count);
    }

    public Long getItemsCount() {
        return itemsCount.get();
    }

    /**
     * This also accumulates: each call adds its size to the total.
     */
    public void setBatchSize(Long size) {
        batchSize.addAndGet(size);
    }

    public Long getBatchSize() {
        return batchSize.get();
    }

    /**
     * Keeps only the first failure, replaced by the message ExceptionHandler derives from it.
     * Types 0, 1 and 3 stop this mailbox, write a running-failure step, and also terminate the
     * whole collector. Type -1 stops only this mailbox. Any other type records the message and
     * lets the remaining work continue.
     */
    public synchronized void setFailureMessage(String failureMessage) {
        if(this.failureMessage !=null) {
            return;
        }
            this.failureMessage = failureMessage;
           ExceptionHandler exHandler =new ExceptionHandler(failureMessage,itemsCount.get());
           int exceptionType= exHandler.getException();
           this.failureMessage=exHandler.getErrorMessage();
           if(exceptionType == 0 || exceptionType == 1 || exceptionType == 3 ) {
               terminate();
               finalUpdation(true);
                // The collector is terminated on a new thread, so this call returns without
                // waiting for it.
                new Thread(() -> backupCollector.terminate()).start();
           }else if(exceptionType== -1){
               terminate();
               finalUpdation(true);
           }
    }
    /**
     * Sets forceTerminate, stops the folder pool, asks each listed folder thread to terminate,
     * then waits without a time limit for the executor to finish. Before the pool exists, it only
     * sets the flag.
     */
    public void terminate() {
        LogWriter.office365.info("MailboxBackupThread : terminate() called..");
        this.forceTerminate = true;
        if(folderThreadPool != null && !this.folderThreadPool.isTerminated()) {
            ExecutorService executorService = this.folderThreadPool.terminate();
            for (FolderBackupThread folderBackupThread : runningFolderBackupThreads) {
                try {
                    folderBackupThread.terminate();
                } catch (Exception ex) {
                    LogWriter.office365.info("Exception in MailboxBackupThread : terminate(), StackTrace = " + LogWriter.getStackTrace(ex));
                }
            }
            try {
                LogWriter.office365.info("Awaiting FolderThreadpool Termination..");
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                LogWriter.office365.info("FolderThreadpool Termination completed..");
            } catch (Exception ex) {
                LogWriter.office365.info("Exception in MailboxBackupThread : terminate(), StackTrace = " + LogWriter.getStackTrace(ex));
            }
        }
        LogWriter.office365.info("MailboxBackupThread : terminate()  returning..");
    }
    @Override
    public void terminateDueToUnlicensing(){
        setFailureMessage("Mailbox has been unlicensed");
        this.terminatedDueToUnlicensing=true;
    }
    private void setItemsCountBeforeBackup(){
        // Reads the same index name that performBackup writes to, taking the retrying count.
        this.itemsCountBeforeBackup = ESIndexer.getIndexedDocsCountWithRetry("o365mailbox_" + mailbox.getMailboxId() + "_" + backupId);
        LogWriter.office365.info("[" + backupIdentifier + "][" + mailbox.getMailboxId() + "] itemsCountBeforeBackup: " + this.itemsCountBeforeBackup);
    }
    private Long getItemsCountBeforeBackup(){
        return itemsCountBeforeBackup;
    }
    /**
     * The same delta goes to this mailbox's counter and to the collector's total.
     */
    public synchronized void setIndexedDocsCount(Long count) {
        indexedDocsCount.addAndGet(count);
        backupCollector.setIndexedDocsCount(count);
    }
    private long getIndexedDocsCount() {
        return indexedDocsCount.get();
    }

    /**
     * Polls the index count once per second until it equals the expected count. It returns true on
     * a match, or if the count cannot be read (null). It returns false on forceTerminate, after
     * 120000 ms (two minutes), or on any exception. For example, a baseline of 500 plus 130
     * indexed documents waits for 630.
     */
    private boolean waitForIndexing(Long count) {
        Long newItemsCount = null;
        try {
            long startTime = System.currentTimeMillis();
            newItemsCount = ESRetriever.getItemsCountInAnIndex("o365mailbox_" + mailbox.getMailboxId() + "_" + backupId);

            while (newItemsCount != null && count.compareTo(newItemsCount) != 0) {
                if (forceTerminate) {
                    return false;
                }
                if (System.currentTimeMillis() - startTime > (1000 * 60 * 2)) {
                    throw new Exception("Waited for more than 2 minutes");
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }

                newItemsCount = ESRetriever.getItemsCountInAnIndex("o365mailbox_" + mailbox.getMailboxId() + "_" + backupId);
            }
            return true;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in MailboxBackupThread.waitForIndexing (" + count + "/" + newItemsCount + "): " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Recomputes the per-folder and mailbox counts for the folders registered with the collector
     * under this backupIdentifier and mailbox. It skips the update when indexing does not catch
     * up, and always closes its own indexer.
     */
    private void updateFolderDetails() {
        Long mailboxId = mailbox.getMailboxId();
        LogWriter.office365.info("updateFolderDetails[" + mailboxId + "][" + this.backupIdentifier + "]");
        ESIndexer indexer = null;
        try {
            indexer = new ESIndexer("updateFolderDetails[" + mailboxId + "][" + this.backupIdentifier + "]");

            if (!waitForIndexing(getItemsCountBeforeBackup() + getIndexedDocsCount())) {
                return;
            }
            CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier, indexer);
            // The collector's map is keyed first by backupIdentifier, then by mailboxId, and gives
            // the list filled by setFoldersToBeUpdated in performBackup.
            countUpdateObject.setFoldersToBeUpdated((ArrayList) ((HashMap) (backupCollector.getFoldersToBeUpdated().get(backupIdentifier))).get(mailboxId));
            countUpdateObject.updateFoldersCount();
            countUpdateObject.updateMailboxCount();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in MailboxBackupThread.updateFolderDetails" + LogWriter.getStackTrace(e));
        } finally {
            if (indexer != null) {
                indexer.close();
            }
            LogWriter.office365.info("updateFolderDetails[" + mailboxId + "][" + this.backupIdentifier + "] done");
        }
    }

}
