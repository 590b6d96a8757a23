/*
 * Backs up one mailbox folder. run registers with the owning MailboxBackupThread and passes itself
 * to the native syncItems call. Each batch reported to updateSyncItems is recorded as an ordered
 * sync-state entry and, unless no more changes remain, is queued on a one-thread
 * DataDumperThreadPool. Dumpers report back through updateSuccessState, and a failure there calls
 * terminate. When run ends, it drains the dumper pool, saves the sync state of the last entry in
 * the unbroken successful run, and passes any failure message to the mailbox; syncStateLock guards
 * the entry list across these threads.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

public class FolderBackupThread implements Runnable
{
    Properties accountDetails = null;
    MailboxBackupThread mbxObject = null;

    DataDumperThreadPool dataDumperThreadPool = null;
    /**
     * Folder row data: the constructor requires a FOLDER_ID key, and DISPLAY_NAME is used in logs.
     */
    HashMap folderInfo = null;

    Long backupId = null;
    Long backupIdentifier = null;
    Long stepId = null;
    String folderId = null;
    Date startTime = null;
    /**
     * Set true only at the very end of run's finally block, after the dumper pool has terminated
     * and the sync state is saved.
     */
    boolean isCompleted = false;

    //multiple DataDumperThread can finish their execution at any order, hence used ArrayList to store syncstate
    ArrayList<HashMap<String, Object>> syncStatesAndItsSuccessState = new ArrayList<HashMap<String, Object>>();
    /**
     * Guards syncStatesAndItsSuccessState. Entries are only appended, so each entry's index stays
     * equal to the one handed to its DataDumperThread.
     */
    final Object syncStateLock = new Object();

    /**
     * Volatile because it is set from dumper callbacks and read by the syncing thread.
     */
    volatile boolean forceTerminate = false;
    String failureMessage = null;

    AtomicLong itemsCount = null;
    AtomicLong batchSize = null;

    public List<DataDumperThread> runningDataDumperThreads = new ArrayList<>();

    public FolderBackupThread(Properties accountDetails, Long backupId, Long backupIdentifier, HashMap folderInfo, Long stepId, MailboxBackupThread mbxObject)
    {
        LogWriter.office365.info("API called: FolderBackupThread.FolderBackupThread() - backupIdentifier: "+ backupIdentifier);
        this.mbxObject = mbxObject;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.accountDetails = accountDetails;
        this.stepId = stepId;
        this.folderInfo = folderInfo;
        this.folderId = folderInfo.get("FOLDER_ID").toString();
        this.startTime = new Date();
        // One worker thread dumps batches.
        this.dataDumperThreadPool = new DataDumperThreadPool(1);
        this.isCompleted = false;
        itemsCount = new AtomicLong(0L);
        batchSize = new AtomicLong(0L);
    }

    public void setBatchSize(Long size)
    {
        // Adds rather than replaces: the argument is a delta, which is also added to the
        // mailbox-wide total, so calls with 10 then 5 leave 15 here.
        this.batchSize.addAndGet(size);
        this.mbxObject.setBatchSize(size);
    }

    public Long getBatchSize()
    {
        return this.batchSize.get();
    }

    public void setItemsCount(Long count)
    {
        this.itemsCount.addAndGet(count);
        this.mbxObject.setItemsCount(count);
    }

    public Long getItemsCount()
    {
        return this.itemsCount.get();
    }

    @Override
    public void run()
    {
        try
        {
            // Registration lets the mailbox see this folder while it runs; the finally block
            // removes it on every exit path.
            synchronized (mbxObject.runningFolderBackupThreads)
            {
                mbxObject.runningFolderBackupThreads.add(this);
            }
            this.performFolderSync();
        }
        catch(Exception e)
        {
            LogWriter.office365.severe("FolderBackupThread.run(): Exception Stack Trace: " + LogWriter.getStackTrace(e));
        }
        finally
        {
            synchronized (mbxObject.runningFolderBackupThreads)
            {
                mbxObject.runningFolderBackupThreads.remove(this);
            }
            // Shutdown lets queued batches finish, and polling every 2 seconds until terminated
            // ensures no dumper can still change the entry list before it is scanned below. An
            // interrupt is only logged and the wait continues.
            if(!dataDumperThreadPool.isTerminated())
            {
                dataDumperThreadPool.shutDown();
                while (!dataDumperThreadPool.isTerminated()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        LogWriter.office365.severe("FolderBackupThread.run(): Exception Stack Trace 1: " + LogWriter.getStackTrace(e));
                    }
                }
            }

            //update last successful item's syncState to DB. fail-safe
            synchronized(syncStateLock)
            {
                int index;
                // Finds the first entry not marked successful. Example: successes [true, true,
                // false, true] stop at index 2, so entry 1's syncState is saved and entry 3 is
                // ignored, because entry 2's batch was not stored.
                for(index=0; index < syncStatesAndItsSuccessState.size(); index++)
                {
                    if(!(Boolean)syncStatesAndItsSuccessState.get(index).get("success"))
                        break;
                }
                // Index 0 means no batch succeeded, so the stored sync state is left unchanged.
                if(index != 0)
                {
                    updateSyncState(syncStatesAndItsSuccessState.get(index-1).get("syncState").toString());
                }

                // The failureMessage key exists only after updateSuccessState has run for that
                // entry; otherwise a forced termination's own message is reported. The mailbox
                // call runs on a new thread and is not awaited while syncStateLock is held.
                if(index != syncStatesAndItsSuccessState.size() && syncStatesAndItsSuccessState.get(index).containsKey("failureMessage"))
                {
                    final int finalIndex = index;
                    new Thread(() -> mbxObject.setFailureMessage(syncStatesAndItsSuccessState.get(finalIndex).get("failureMessage").toString())).start();
                }
                else if(forceTerminate)
                {
                    new Thread(() -> mbxObject.setFailureMessage(failureMessage)).start();
                }
            }

            this.isCompleted = true;
            LogWriter.office365.info("Backup (backupId-"+ backupId +", backupIdentifier: "+ backupIdentifier +") of "+
                    accountDetails.getProperty("MAILBOX_UPN") +" with folder: "+ folderInfo.get("DISPLAY_NAME") +"("+ getItemsCount() +" items) has finished running");
        }
    }

    private void performFolderSync()
    {
        // An interrupted thread skips the native sync entirely, so the entry list stays empty and
        // nothing is saved.
        if(Thread.currentThread().isInterrupted())
        {
            LogWriter.office365.info("FolderBackupThread.performFolderSync() interrupted. Returning..");
            return;
        }
        LogWriter.office365.info("API called: FolderBackupThread.performFolderSync() for folder ["+ folderInfo.get("DISPLAY_NAME") +"]");
        HashMap syncItemsInfo = ExchangeManagedNative.syncItems(accountDetails, mbxObject.backupCollector.ewsUrl, mbxObject.backupCollector.accountID, mbxObject.backupCollector.exchangeType, folderInfo, mbxObject.retentionDateToCheck, this);
        // An ERROR_MSG key in the native result marks a failure that terminates this folder.
        if(syncItemsInfo.containsKey("ERROR_MSG"))
        {
            terminate(syncItemsInfo.get("ERROR_MSG").toString());
        }
    }

    private void updateSyncItems(HashMap syncInfo) throws JSONException
    {
        // After termination, later batches are dropped and get no entry.
        if (isForceTerminated()) return;
        String syncState = syncInfo.get("SYNC_STATE").toString();
        HashMap<String, Object> syncStateHash = new HashMap<>();
        syncStateHash.put("syncState", syncState);
        // Starts unsuccessful; a dumped batch becomes successful only through updateSuccessState.
        syncStateHash.put("success", false);

        synchronized (syncStateLock)
        {
            // A batch flagged NO_MORE_CHANGES_AVAILABLE has nothing to dump, so it is marked
            // successful at once.
            if(syncInfo.containsKey("NO_MORE_CHANGES_AVAILABLE") && Boolean.parseBoolean(syncInfo.get("NO_MORE_CHANGES_AVAILABLE").toString()))
            {
                syncStateHash.put("success", true);
                syncStatesAndItsSuccessState.add(syncStateHash);
            }
            else
            {
                syncStatesAndItsSuccessState.add(syncStateHash);
                // The index of the entry just added lets the dumper mark it later.
                DataDumperThread esDumpThread = new DataDumperThread((HashMap)syncInfo.get("BATCH_INFO"), this, syncStatesAndItsSuccessState.size() - 1);
                dataDumperThreadPool.runTask(esDumpThread);
            }
        }
    }

    //called when ES injection is complete(failed or success)
    public void updateSuccessState(int syncStateIndex, boolean isFailed, String failureMessage)
    {
        synchronized (syncStateLock)
        {
            syncStatesAndItsSuccessState.get(syncStateIndex).put("success", !isFailed);
            syncStatesAndItsSuccessState.get(syncStateIndex).put("failureMessage", failureMessage);
            // A failure message also forces termination of the whole folder.
            if (failureMessage != null)
            {
                terminate(failureMessage);
            }
        }
    }

    private void updateSyncState(String nextSyncState)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365MailboxFolders", "*"));

            // The three ANDed criteria select this folder's row for this mailbox and this backup.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "FOLDER_ID"), folderId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"), (Long) accountDetails.get("MAILBOX_ID"), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "BACKUP_ID"), backupId, 0));
            query.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            // If no row matches, nothing is written.
            if(!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow("RMPO365MailboxFolders");
                row.set("SYNC_STATE", nextSyncState);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception ex)
        {
            // Failures are only logged; run continues to completion.
            LogWriter.office365.info("Exception in updating syncState for folder - "+ folderInfo.get("DISPLAY_NAME") +" Stack Trace : "+ LogWriter.getStackTrace(ex));
        }
    }

    public void terminate(String failureMessage)
    {
        this.failureMessage = failureMessage;
        terminate();
    }

    public void terminate()
    {
        forceTerminate = true;
        // The dumper pool is stopped only when the failure is classed as an ES failure; otherwise
        // queued batches still run.
        if(failureMessage != null && new ExceptionHandler(failureMessage).isESFailure())
        {
            dataDumperThreadPool.terminate();
        }
    }

    public boolean isForceTerminated()
    {
        // Also true when the calling thread is interrupted, checked on whichever thread calls
        // this.
        return forceTerminate || Thread.currentThread().isInterrupted();
    }
}
