/*
 * Wraps a fixed-size executor that runs submitted tasks. Submission and the queue-size lookup are
 * synchronized, and shutDown and isTerminated pass through to the executor.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class HyperVVMThreadPool {

    /**
     * The casts to ThreadPoolExecutor rely on newFixedThreadPool returning that type.
     */
    private ExecutorService executorService = null;

    public HyperVVMThreadPool(int threadCount) {
        // newFixedThreadPool throws IllegalArgumentException when threadCount is zero or negative.
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * The handler is reinstalled on every submit. A fixed pool's queue is unbounded, so rejection
     * mainly happens after shutdown, where the task is rejected with an exception.
     */
    public synchronized void runTask(Runnable task) {

        try {
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Thread pool is shut down");
                    }
                    try {
                        // put blocks the submitting thread until the queue accepts the task.
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }

                }
            });
            // Rejections and other errors are only logged, so the caller is not told that a task
            // was dropped.
            executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {
        // Counts tasks waiting in the queue, not the ones already running.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue.size();
    }

    public void shutDown() {
        executorService.shutdown();
    }
    
    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        
        // Reports true when isTerminated itself throws.
        return true;
    }

}
