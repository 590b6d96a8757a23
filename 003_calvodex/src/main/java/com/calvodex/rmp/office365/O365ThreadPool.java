/*
 * Wraps a fixed pool of worker threads, handed out as one lazily created shared instance of five
 * threads, to which callers submit Runnables through runTask. getInstance locks on the class,
 * while runTask and getQueueSize lock on the instance. The constructor is public, so separate
 * pools with other thread counts can also exist. shutDown stops new submissions while queued tasks
 * still run, and isTerminated reports when they have all finished.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class O365ThreadPool {

    /**
     * Read and written only inside the class-locked getInstance, which is what makes it visible
     * across threads.
     */
    private static O365ThreadPool backupThreadPool = null;

    public ExecutorService getExecutorService() {
        return executorService;
    }

    private ExecutorService executorService = null;

    public static synchronized O365ThreadPool getInstance() {
        if (backupThreadPool == null) {
            int threadCount = 5;
            /** Create a fixed thread Pool **/
            backupThreadPool = new O365ThreadPool(threadCount);
        }
        return backupThreadPool;
    }

    public O365ThreadPool(int threadCount) {
        // runTask and getQueueSize cast this to ThreadPoolExecutor, which is what
        // newFixedThreadPool returns.
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * The handler re-queues rejected tasks, blocking the caller while the queue is full. The queue
     * from newFixedThreadPool is unbounded, so rejection mainly occurs after shutDown, and
     * such tasks are then refused rather than re-queued.
     */
    public synchronized void runTask(Runnable task) {
        // A new handler replaces the old one on every call and is installed before execute, so it
        // covers this submission.
        try {
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {

                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // After shutdown the exception reaches the catch below, so the task is only
                    // logged and dropped, and the caller is not told.
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Thread pool is shut down");
                    }
                    try {
                        // Rejected tasks are put back on the queue instead of being dropped
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, the task is lost and only logged.
                        LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });

            // Returns at once, so exceptions thrown inside the task never reach this method.
            executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        // Counts only tasks waiting for a thread, not running ones, and may change right after it
        // is read.
        return queue.size();
    }

    public void shutDown() {
        // Does not wait; tasks already queued still run, and later runTask calls are refused.
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // Any failure is reported as terminated.
            return true;
        }
    }

}
