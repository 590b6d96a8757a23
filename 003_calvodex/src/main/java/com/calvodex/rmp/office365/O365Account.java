/*
 * Keeps the live state of one Office 365 account: a lock callers can hold to serialize work on it,
 * the backup collectors now running, and the restore collectors registered against it. Backups are
 * stopped in two phases: stopRunningBackups sets deleteFlag and terminates every listed collector,
 * then polls until the collectors have called removeBackup. A collector registered after the flag
 * is set is terminated on arrival. stopAllRestores stops each flagged restore, waits for it to
 * finish, writes the interrupted step and operation counts to the database, and copies those
 * counts into the collector.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class O365Account {
    private Long accountId = null;

    /**
     * Acquired by lockCheck and released by lockRelease, which must run on the thread that holds
     * the lock; being reentrant, a thread that calls lockCheck twice must call lockRelease twice
     * before others can enter.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Keyed by the collector object, not by restore id; the value is the otherRestore flag from
     * registerRestore, and registering the same collector again replaces its flag.
     */
    public Map<RestoreCollector, Boolean> restoreIdVsRestoreCollectorMap = new HashMap<RestoreCollector, Boolean>();

    /**
     * Guarded by its own monitor in every method here; it is a list, so one collector registered
     * twice stays until removed twice.
     */
    private List<BackupCollector> backupCollectors = new ArrayList<>();

    /**
     * Set by stopRunningBackups and not cleared by any code here, so every later registerBackup
     * call terminates its collector at once.
     */
    private boolean deleteFlag = false;

    public O365Account(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountId() {
        LogWriter.office365.info("API called: O365Account.getAccountId()");
        return accountId;
    }

    /**
     * Blocks until the lock is held and then returns true; it never returns false, so callers must
     * pair each call with lockRelease.
     */
    public boolean lockCheck() {
        LogWriter.office365.info("API called: O365Account.lockCheck()");
        LogWriter.office365.severe("Inside LockCheck");
        lock.lock();
        LogWriter.office365.severe("Outside LockCheck");
        return true;
    }

    public void lockRelease() {
        LogWriter.office365.info("API called: O365Account.lockRelease()");
        lock.unlock();
    }

    public void registerRestore(Long restoreId, RestoreCollector restoreCollector, boolean otherRestore) {
        LogWriter.office365.info("API called O365Account::registerRestore [" + restoreId + "]");
        synchronized (restoreIdVsRestoreCollectorMap) {
            restoreIdVsRestoreCollectorMap.put(restoreCollector, otherRestore);
        }
    }

    /**
     * The flag check sits inside the same synchronized block as the add, so a collector cannot
     * slip in between stopRunningBackups' terminate loop and its wait without being terminated.
     */
    public void registerBackup(BackupCollector backupCollector) {
        synchronized (backupCollectors) {
            backupCollectors.add(backupCollector);
            if (deleteFlag) {
                backupCollector.terminate();
            }
        }
    }

    public void removeBackup(BackupCollector backupCollector) {
        synchronized (backupCollectors) {
            backupCollectors.remove(backupCollector);
        }
    }

    /**
     * Used by the wait loop in stopRunningBackups; the monitor is taken only for the size read.
     */
    private int getRunningBackupsCount() {
        synchronized (backupCollectors) {
            return backupCollectors.size();
        }
    }

    /**
     * Waits until the collectors have removed themselves, so it returns only after every
     * registered backup has called removeBackup; an exception such as an interrupt during the
     * sleep is printed and the method returns early.
     */
    public void stopRunningBackups() {
        deleteFlag = true;
        LogWriter.office365.info("API called O365Account::stopRunningBackups, Account ID = " + accountId);
        try {
            synchronized (backupCollectors) {
                for (BackupCollector backupCollector : backupCollectors) {
                    backupCollector.terminate();
                }
            }
            // The list monitor is released before polling, so terminating collectors can enter
            // removeBackup while this thread sleeps.
            while (getRunningBackupsCount() > 0) {
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds this object's monitor and the map's monitor for the whole run, including every wait,
     * so registerRestore blocks until all flagged restores have finished.
     */
    public synchronized void stopAllRestores(long restoreIdToStop, String message, boolean stopOnlyOtherRestores) {
        LogWriter.office365.info("API called O365Account::stopAllRestores, Account ID = " + accountId);
        synchronized (restoreIdVsRestoreCollectorMap) {
            for (Map.Entry<RestoreCollector, Boolean> entry : restoreIdVsRestoreCollectorMap.entrySet()) {
                RestoreCollector restoreCollector = entry.getKey();
                Long restoreId = restoreCollector.restoreId;
                boolean otherRestore = entry.getValue();
                // Entries registered with otherRestore false are left running.
                if (!otherRestore) {
                    continue;
                }
                try {
                    LogWriter.office365.info("Attempting to terminate restore - [" + restoreId + "]");
                    synchronized (restoreCollector.mailboxRestoreThreads) {
                        for (MailboxRestoreThread restoreThread : restoreCollector.mailboxRestoreThreads) {
                            restoreThread.terminateFromAccountDeletion();
                        }
                    }
                    // The database updates below wait until the collector reports completion, so
                    // they do not race its own writes.
                    while (!restoreCollector.isCompleted()) {
                        Thread.sleep(2000);
                    }

                    Criteria criteria = new Criteria(new Column("RMPO365RestoreSteps", "RESTORE_STEP_STATUS"), O365Constants.RUNNING, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(new Column("RMPO365RestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL));
                    DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365RestoreSteps", criteria);
                    Iterator stepsIterator = stepsDobj.getRows("RMPO365RestoreSteps");
                    while (stepsIterator.hasNext()) {
                        Row row = (Row) stepsIterator.next();
                        row.set("RESTORE_STEP_STATUS", O365Constants.FAILED);
                        row.set("RESTORE_STEP_MESSAGE", "Restore was interrupted. " + message);
                        // Each running step's failures are the items it did not finish, e.g. 40
                        // items with 30 succeeded and 5 skipped gives 5.
                        row.set("FAILURE_COUNT", (Long) row.get("RESTORE_ITEMS_COUNT") - (Long) row.get("SUCCESS_COUNT") - (Long) row.get("SKIPPED_COUNT"));
                        stepsDobj.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(stepsDobj);

                    Criteria criteria1 = new Criteria(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("RMPO365RestoreOperation", criteria1);
                    Row row = dataObj.getFirstRow("RMPO365RestoreOperation");
                    row.set("STATUS", O365Constants.INTERRUPTED);
                    long successfulItemsCount = 0, skippedItemsCount = 0;

                    // Uses the operation row's identifier, which equals restoreId because
                    // criteria1 matched on it.
                    Criteria criteria2 = new Criteria(new Column("RMPO365RestoreSteps", "RESTORE_IDENTIFIER"), row.get("RESTORE_IDENTIFIER"), QueryConstants.EQUAL);
                    DataObject dataObj1 = CommonUtil.getPersistence().get("RMPO365RestoreSteps", criteria2);
                    // With no step rows both sums stay 0, so the whole item count below becomes
                    // failures.
                    if (!dataObj1.isEmpty()) {
                        Iterator rowIterator1 = dataObj1.getRows("RMPO365RestoreSteps");
                        while (rowIterator1.hasNext()) {
                            Row row1 = (Row) rowIterator1.next();
                            successfulItemsCount += (Long) row1.get("SUCCESS_COUNT");
                            skippedItemsCount += (Long) row1.get("SKIPPED_COUNT");
                        }
                    }

                    // For example, 100 items with step successes 60 and 10 and step skips 5 gives
                    // 100 - 70 - 5 = 25 failures.
                    long failureCount = ((Long) row.get("RESTORE_ITEMS_COUNT")) - successfulItemsCount - skippedItemsCount;
                    restoreCollector.failedItems = failureCount;
                    restoreCollector.successItems = successfulItemsCount;
                    restoreCollector.skippedItems = skippedItemsCount;
                    restoreCollector.terminate();
                    row.set("FAILURE_COUNT", failureCount);
                    row.set("SUCCESS_COUNT", successfulItemsCount);
                    dataObj.updateRow(row);
                    CommonUtil.getPersistence().update(dataObj);
                    LogWriter.office365.info("Attempting to terminate restore completed - [" + restoreId + "]");
                } catch (Exception ex) {
                    LogWriter.office365.info(LogWriter.getStackTrace(ex));
                }
                // Runs even when the update block above threw, so the loop never moves to the next
                // restore while this one is still running.
                try {
                    while (!restoreCollector.isCompleted()) {
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {
                    LogWriter.office365.info(LogWriter.getStackTrace(ex));
                }
            }
        }
    }
}
