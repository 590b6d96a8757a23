/*
 * Wraps one fixed-size executor and keeps the Future of each submitted task so that terminate can
 * cancel them. runTask and terminate are synchronized, so no task is added while the list is being
 * cancelled and cleared. After shutDown or terminate, submit throws RejectedExecutionException,
 * which is only logged.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fixed pool that runs the backup or restore threads of the mailboxes of one operation;
 * terminate drops the tasks not started yet.
 */
public class MailboxThreadPool {

    private final ExecutorService executorService;
    private final List<Future<?>> futures = new ArrayList<Future<?>>();

    public MailboxThreadPool(int threadCount) {
        this.executorService = Executors.newFixedThreadPool(threadCount);
    }

    public synchronized void runTask(Runnable task) {
        try {
            futures.add(executorService.submit(task));
        } catch (Exception e) {
            LogWriter.office365.severe("MailboxThreadPool.runTask " + LogWriter.getStackTrace(e));
        }
    }

    public void shutDown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        return executorService.isTerminated();
    }

    public synchronized ExecutorService terminate() {
        shutDown();
        for (Future<?> future : futures) {
            // cancel(false) drops queued tasks but lets running ones finish; the returned executor
            // can be awaited until they end.
            future.cancel(false);
        }
        futures.clear();
        return executorService;
    }
}
