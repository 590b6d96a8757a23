/*
 * Runs queued jobs one at a time on a single worker thread. Each job waits for sessions from
 * PSNativeHandler.acquireSessions, then gets onSessionPrepared or onFailed. getInstance hands out
 * the current worker and replaces it once the worker has drained its queue. addToQueue starts the
 * worker on first use. The worker first waits out any data archiving or migration, then polls
 * until the queue is empty and stops.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.Arrays;
import java.util.concurrent.PriorityBlockingQueue;

public class NativeExecutionQueue extends Thread {
    private static volatile NativeExecutionQueue nativeExecutionQueue = null;
    public static boolean isQueueRunning = false;
    /**
     * Orders items by QueueObject's natural ordering. Adding threads and the worker share it, and
     * it is thread-safe on its own.
     */
    private PriorityBlockingQueue<QueueObject> priorityQueue = new PriorityBlockingQueue<>();
    /**
     * Set by the worker, under this instance's lock, when it finds the queue empty; after that,
     * addToQueue forwards items to a new instance.
     */
    private volatile boolean finished = false;

    public static synchronized NativeExecutionQueue getInstance() {
        // A finished thread cannot be restarted, so a finished or terminated instance is replaced
        // with a fresh one.
        if (nativeExecutionQueue == null || nativeExecutionQueue.finished || nativeExecutionQueue.getState() == State.TERMINATED) {
            nativeExecutionQueue = new NativeExecutionQueue();
        }
        return nativeExecutionQueue;
    }

    public static String getQueueInfo() {
        return getInstance().priorityQueue.toString();
    }

    /**
     * Starts the thread only on its first add. Items added after the thread finishes its loop are
     * passed on to a fresh instance from getInstance.
     */
    public synchronized QueueObject addToQueue(QueueObject queueObject) {
        // The worker holds this same lock while polling. An item is therefore either added before
        // the final empty poll and executed, or seen after finished is set and forwarded; it is
        // never left in a stopped queue.
        if (finished) {
            return getInstance().addToQueue(queueObject);
        }
        priorityQueue.add(queueObject);
        if (getState() == State.NEW) {
            start();
        }
        return queueObject;
    }

    public boolean removeFromQueue(QueueObject queueObject) {
        boolean removed = priorityQueue.remove(queueObject);
        if(removed && queueObject.executingThread == null && queueObject.sessionInfo != null) {//null executingThread indicates not yet started, so safely return session
            queueObject.sessionInfo.releaseSession();
        }
        return removed;
    }

    @Override
    public void run() {
        // Checks every 5 seconds, and an interrupt is printed while the wait goes on, so no job
        // starts until archiving and migration are both done.
        while (DataArchiver.getInstance().isDataArchiveInProgress() || ArchiveUtil.isMigratingData) {
            try {
                sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isQueueRunning = true;
        while (true) {
            QueueObject queueObject;
            synchronized (this) {
                queueObject = priorityQueue.poll();
                if (queueObject == null) {
                    isQueueRunning = false;
                    finished = true;
                    break;
                }
            }
            try {
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, queueObject.requiredSessions);
                if (sessionInfo != null) {
                    queueObject.sessionInfo = sessionInfo;
                    try {
                        queueObject.onSessionPrepared();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The session is released before onFailed, so a job whose setup throws
                        // does not keep holding it.
                        sessionInfo.releaseSession();
                        queueObject.onFailed(e);
                    }
                } else {
                    // When no session is free, the job is not dropped. After a 200 ms pause it
                    // goes to addAgainIfPossible, and the loop polls again.
                    SchedulerUtil.safeSleep(200L);
                    queueObject.addAgainIfPossible();
                }
            } catch (NativeException e) {
                queueObject.onFailed(e);
            }
        }
    }

    public interface QueueListener {
        void onSessionPrepared() throws Exception;

        void onFailed(Exception exception);
    }
}
