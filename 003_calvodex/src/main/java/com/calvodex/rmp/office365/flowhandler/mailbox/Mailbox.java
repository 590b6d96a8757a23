/*
 * Coordinates work on one mailbox: a fair ReentrantLock serializes exclusive work on it, and a map
 * of running backup and other operations lets all of them be stopped together through
 * terminateDueToUnlicensing.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Mailbox
{
    private Long mailboxId = null;
    /**
     * Fair, so waiting threads acquire it in arrival order.
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    private HashMap<String, MailboxOperationThread> ongoingOperations = new HashMap<>();
    private final Object ongoingOperationsLock = new Object();

    public Mailbox(Long mailboxId) throws Exception
    {
        LogWriter.office365.info("API called: Mailbox.Mailbox(" + mailboxId + ")");
        this.mailboxId = mailboxId;
    }

    public Long getMailboxId()
    {
        return this.mailboxId;
    }

    /**
     * Sleeps one second before reading the lock state; because the method is synchronized,
     * concurrent callers take turns and each pays that delay. The result is true whichever thread
     * holds the lock.
     */
    public synchronized boolean isLocked()
    {
        try
        {
            Thread.sleep(1000);
        } catch (InterruptedException ex)
        {
            LogWriter.office365.info("Interrupted Exception inside isLocked()");
        }
        return this.lock.isLocked();
    }

    /**
     * Blocks until the lock is held and always returns true; each call must be paired with
     * lockRelease from the same thread, because ReentrantLock counts holds per thread.
     */
    public boolean lockCheck()
    {
        LogWriter.office365.info("API called: Mailbox.lockCheck()");
        LogWriter.office365.severe("Inside LockCheck " + Thread.currentThread().getId());
        this.lock.lock();
        LogWriter.office365.severe("Outside LockCheck " + Thread.currentThread().getId());
        return true;
    }

    /**
     * Calling this from a thread that does not hold the lock makes ReentrantLock throw
     * IllegalMonitorStateException.
     */
    public void lockRelease()
    {
        LogWriter.office365.info("API called: Mailbox.lockRelease()");
        this.lock.unlock();
    }

    public void registerOperation(MailboxOperationThread thread)
    {
        synchronized (ongoingOperationsLock)
        {
            // The key prefix b_ for backups and r_ for other operations keeps equal identifiers in
            // separate slots; registering an existing key replaces the earlier thread.
            ongoingOperations.put((thread instanceof MailboxBackupThread ? "b_" : "r_") + thread.getIdentifier(), thread);
        }
    }

    public void deleteOperation(MailboxOperationThread thread)
    {
        synchronized (ongoingOperationsLock)
        {
            ongoingOperations.remove((thread instanceof MailboxBackupThread ? "b_" : "r_") + thread.getIdentifier());
        }
    }

    public void deleteOngoingOperations()
    {
        synchronized (ongoingOperationsLock)
        {
            // Each operation is told to terminate while the map lock is held, and then the map is
            // emptied; deleteOperation calls from those threads wait for this lock.
            for (MailboxOperationThread thread : ongoingOperations.values())
            {
                thread.terminateDueToUnlicensing();
            }
            ongoingOperations.clear();
        }
    }
}
