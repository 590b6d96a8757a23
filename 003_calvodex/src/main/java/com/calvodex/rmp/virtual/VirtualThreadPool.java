/*
 * Runs virtual machine jobs on one lazily created executor with five fixed threads. Callers get it
 * through getInstance and hand it Runnables, and the queue size shows how many jobs are waiting
 * for a free thread.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The one pool that runs the virtual machine backups, restores and reverts; tasks beyond its
 * threads wait in its queue.
 */
public class VirtualThreadPool {

    private static final int THREADS = 5;
    private static VirtualThreadPool instance;

    private final ExecutorService executorService = Executors.newFixedThreadPool(THREADS);

    private VirtualThreadPool() {
    }

    public static synchronized VirtualThreadPool getInstance() {
        if (instance == null) {
            instance = new VirtualThreadPool();
        }
        return instance;
    }

    public synchronized void runTask(Runnable task) {
        try {
            this.executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        }
    }

    /**
     * The cast holds because Executors.newFixedThreadPool builds a ThreadPoolExecutor. Its queue
     * holds only the tasks that none of the five threads has taken yet.
     */
    public synchronized int getQueueSize() {
        return ((ThreadPoolExecutor) this.executorService).getQueue().size();
    }
}
