/*
 * Runs queued session requests in priority order on a single worker thread. addToQueue enqueues a
 * request and starts the thread on first use. run waits while a data archive is in progress, then
 * polls requests, acquires sessions for each through PSNativeHandler and calls onSessionPrepared;
 * when no sessions come back it pauses briefly and calls addAgainIfPossible. Polling and the
 * exiting check share the instance lock, so a request is never added to a thread that has already
 * decided to stop.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single worker thread draining a priority queue of session requests. A finished thread cannot be
 * restarted, so getInstance builds a new one once the old one has left its loop or terminated.
 */
public class NativeExecutionQueue extends Thread {
    /**
     * No comparator is given, so the ordering comes from QueueObject's natural ordering.
     */
    private PriorityBlockingQueue<QueueObject> priorityQueue = new PriorityBlockingQueue<>();
    private static volatile NativeExecutionQueue nativeExecutionQueue;
    private volatile boolean exiting = false;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Static, set when a worker starts draining and cleared when it finds the queue empty.
     */
    public static boolean isQueueRunning = false;

    public static synchronized NativeExecutionQueue getInstance() {
        // A terminated or exiting thread is replaced, because Thread.start may only be called once per
        // object.
        if (nativeExecutionQueue == null || nativeExecutionQueue.exiting || nativeExecutionQueue.getState() == State.TERMINATED) {
            nativeExecutionQueue = new NativeExecutionQueue();
        }
        return nativeExecutionQueue;
    }

    public static String getQueueInfo() {
        return getInstance().priorityQueue.toString();
    }

    /**
     * Synchronized with the poll in run, so an add cannot slip in between an empty poll and
     * exiting being set; a stopped instance forwards the request to its replacement.
     */
    public synchronized QueueObject addToQueue(QueueObject queueObject) {
        if (exiting || this.getState() == State.TERMINATED) {
            return getInstance().addToQueue(queueObject);
        }
        priorityQueue.add(queueObject);
        // A thread starts only once; later adds while it runs just enqueue.
        if (this.getState() == State.NEW) {
            this.start();
        }
        return queueObject;
    }

    public boolean removeFromQueue(QueueObject queueObject) {
        // A request with sessions attached but no executing thread still holds slots, so they are
        // released before the request is removed.
        if(queueObject.executingThread == null && queueObject.sessionInfo != null) {
            queueObject.sessionInfo.releaseSession();
        }
        return priorityQueue.remove(queueObject);
    }

    @Override
    public void run() {
        while (DataArchiver.getInstance().isDataArchiveInProgress()) {
            try {
                sleep(5000L);
            } catch (InterruptedException e) {
                logger.log(Level.INFO, "Exception while waiting for archiving progress checking in NativeExecutionQueue -> ", e);
            }
        }
        isQueueRunning = true;
        // The loop ends as soon as the queue is empty; items added afterwards are handed to the
        // new instance from getInstance.
        while (true) {
            QueueObject queueObject;
            synchronized (this) {
                queueObject = priorityQueue.poll();
                if (queueObject == null) {
                    isQueueRunning = false;
                    exiting = true;
                    break;
                }
            }
            try {
                O365SessionHandler.SessionInfo sessionInfo = null;
                if (!queueObject.holdReportGeneration()) {
                    sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, queueObject.requiredSessions);
                } else {
                    logger.log(Level.INFO, "Waiting for duplicate data created in 4328/4329 build versions to be removed.");
                }
                if (sessionInfo != null) {
                    queueObject.sessionInfo = sessionInfo;
                    try {
                        queueObject.onSessionPrepared();
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                        // Released before onFailed so that the slots are returned even if onFailed
                        // throws.
                        sessionInfo.releaseSession();
                        queueObject.onFailed(e);
                    }
                } else {
                    // A short pause before the request is offered back, so retries against a full
                    // pool do not spin.
                    SchedulerUtil.safeSleep(200L);
                    queueObject.addAgainIfPossible();
                }
            } catch (NativeException e) {
                queueObject.onFailed(e);
            }
        }
    }
}
