/*
 * Wraps a fixed-size executor for ESRetrieverThread tasks. Callers submit tasks with runTask, then
 * call shutDown and poll isTerminated to learn when every submitted task has finished.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fixed pool of threads that run Elasticsearch searches in parallel.
 */
public class ESRetrieverThreadPool {

    private final ExecutorService executorService;

    public ESRetrieverThreadPool(int threads) {
        this.executorService = Executors.newFixedThreadPool(threads);
    }

    public void runTask(ESRetrieverThread task) {
        try {
            // Tasks beyond the thread count wait in the executor's queue. A task submitted after
            // shutDown is rejected, logged and not run.
            executorService.execute(task);
        } catch (RejectedExecutionException e) {
            LogWriter.elasticsearch.severe("ESRetrieverThreadPool.runTask " + LogWriter.getStackTrace(e));
        }
    }

    public void shutDown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        return executorService.isTerminated();
    }
}
