/*
 * Wraps a fixed-size thread pool so callers can submit tasks, watch the backlog of waiting tasks,
 * and stop the pool either gently or by discarding queued work. shutDown lets queued tasks finish,
 * terminate drops them, and isTerminated reports when the workers are done.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class DataDumperThreadPool {

    private ExecutorService executorService = null;

    public DataDumperThreadPool(int threadCount) {
        LogWriter.office365.info("API called: DataDumperThreadPool.DataDumperThreadPool(" + threadCount + ")");
        // newFixedThreadPool returns a ThreadPoolExecutor, and the casts in the other methods
        // depend on that.
        this.executorService = Executors.newFixedThreadPool(threadCount);
    }

    public synchronized void runTask(Runnable task) {
        // The rejection handler is replaced on every call, and synchronized keeps handler swaps
        // and submissions from interleaving.
        LogWriter.office365.info("API called: DataDumperThreadPool.runTask()");
        try {
            // Rejected tasks are put back on the queue, blocking until there is room, unless the pool is shut down
            ((ThreadPoolExecutor) this.executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Pool is shut down");
                    }
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });
            // After shutDown or terminate the handler throws, so the catch below logs the
            // exception and the task is dropped instead of run.
            this.executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {
        LogWriter.office365.info("API called: DataDumperThreadPool.getQueueSize()");
        // Counts only tasks still waiting in the queue, not those a worker is already running.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) this.executorService).getQueue();
        return queue.size();
    }

    public void shutDown() {
        LogWriter.office365.info("API called: DataDumperThreadPool.shutDown()");
        this.executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            // True only once shutdown has been requested and all running tasks have finished. An
            // exception is treated as terminated.
            return this.executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return true;
        }
    }

    public void terminate() {
        LogWriter.office365.info("API called: DataDumperThreadPool.terminate()");
        this.executorService.shutdown();
        // Queued tasks are copied to a list before removal so the queue is not changed while its
        // iterator is in use. Removed tasks never run, and tasks already running carry on.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) this.executorService).getQueue();
        Iterator<Runnable> iterator = queue.iterator();
        ArrayList<Runnable> toRemove = new ArrayList<>();
        while (iterator.hasNext()) {
            Runnable task = iterator.next();
            toRemove.add(task);
        }
        for (Runnable task : toRemove) {
            ((ThreadPoolExecutor) this.executorService).remove(task);
            // Every queued task must be a DataDumperThread, because this log line casts it to read
            // the mailbox UPN and the folder name.
            LogWriter.office365.info("Removing " + ((DataDumperThread) task).folderObject.accountDetails.getProperty("MAILBOX_UPN") + " " + ((DataDumperThread) task).folderObject.folderInfo.get("DISPLAY_NAME"));
        }
    }
}
