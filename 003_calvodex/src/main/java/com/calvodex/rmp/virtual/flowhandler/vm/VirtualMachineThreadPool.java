/*
 * Wraps a fixed-size executor that runs submitted Runnables, reports how many are waiting and
 * supports an orderly shutdown. Callers create it with a thread count, submit work through
 * runTask, then call shutDown and poll isTerminated to learn when every accepted task has
 * finished. runTask logs submission failures instead of throwing them, so its caller cannot tell
 * whether a task was accepted.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class VirtualMachineThreadPool {

    private ExecutorService executorService = null;

    /**
     * VirtualMachineThreadPool constructor instantiate executorService with
     * fixed thread pool
     *
     * @param threadCount
     */
    public VirtualMachineThreadPool(int threadCount) {
        LogWriter.virtual.info("API called: VirtualMachineThreadPool.VirtualMachineThreadPool(" + threadCount + ")");
        // newFixedThreadPool builds a ThreadPoolExecutor with an unbounded queue, which makes the
        // casts in runTask and getQueueSize valid; a threadCount below one throws
        // IllegalArgumentException.
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Execute the task using threadpool
     *
     * @param task
     */
    public synchronized void runTask(final Runnable task) {
        LogWriter.virtual.info("API called: VirtualMachineThreadPool.runTask()");
        // The handler is reinstalled on every call. After shutdown, a rejected task is
        // refused rather than put onto the queue.
        try {
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Executor has been shut down");
                    }
                    // Before shutdown the rejected task is put on the queue, which can block the
                    // submitter; if that wait is interrupted the task is dropped and only logged.
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });
            executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            // Reached when the handler throws after shutdown, so runTask returns normally and the
            // task never runs.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Return pending job in thread
     *
     * @return queueSize
     */
    public synchronized int getQueueSize() {
        LogWriter.virtual.info("API called: VirtualMachineThreadPool.getQueueSize()");
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        // Counts only tasks still waiting, not running ones: with 4 threads busy and 3 more
        // submitted it returns 3.
        return queue.size();
    }

    /**
     * To shutdown executor service
     */
    public void shutDown() {
        LogWriter.virtual.info("API called: VirtualMachineThreadPool.shutDown()");
        // Tasks already queued or running still finish, and later runTask calls are refused and
        // logged.
        executorService.shutdown();
    }

    /**
     * To check whether shutdown completed
     *
     * @return
     */
    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // Reporting termination on a failed check lets a caller's polling loop end.
            return true;
        }
    }
}
