/*
 * Wraps a fixed-size executor for running tasks, and exposes its queue size, shutdown and
 * termination state.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class DiskReadWriteThreadPool {

    private ExecutorService executorService = null;

    public DiskReadWriteThreadPool(int threadCount) {
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Each call installs a handler that blocks on put into the pool's queue instead of rejecting.
     * After shutdown the handler throws, and the catch below only logs it, so the task is dropped.
     * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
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
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });
            executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue.size();
    }

    /**
     * New tasks are refused, and queued ones still run until isTerminated turns true.
     */
    public void shutDown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
        	// A failure while reading the state is logged and reported as terminated.
        	LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return true;
        }
    }
}
