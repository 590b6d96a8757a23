/*
 * Wraps a fixed-size executor that runs submitted tasks and keeps their futures so that terminate
 * can cancel them. runTask and terminate are synchronized on the pool, so a submission cannot
 * interleave with cancelling. shutDown stops new work but lets queued tasks run; terminate also
 * cancels the recorded futures.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class FolderThreadPool
{

    private ExecutorService executorService = null;
    private List<Future> futures;

    public FolderThreadPool(int threadCount)
    {
        LogWriter.office365.info("API called: FolderThreadPool.FolderThreadPool(" + threadCount + ")");
        // Executors.newFixedThreadPool uses an unbounded queue, so submissions normally wait in
        // the queue instead of being rejected.
        executorService = Executors.newFixedThreadPool(threadCount);
        this.futures = new ArrayList();
    }

    public synchronized void runTask(Runnable task)
    {
        LogWriter.office365.info("API called: FolderThreadPool.runTask()");
        try
        {
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    if (executor.isShutdown())
                    {
                        throw new RejectedExecutionException("Pool is shut down");
                    }
                    try
                    {
                        // Puts the task straight into the queue, blocking until there is room,
                        // unless the pool is shut down.
                        executor.getQueue().put(r);
                    }
                    catch (InterruptedException e)
                    {
                        // On interrupt the task is dropped without being queued.
                        LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });
            // Futures are kept until terminate so they can be cancelled, and the list grows by one
            // per task until then.
            this.addFuture(executorService.submit(task));
        }
        catch (RejectedExecutionException rejEx)
        {
            // A rejection after shutdown is logged, and the task never runs.
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    private void addFuture(Future future)
    {
        this.futures.add(future);
    }

    public synchronized int getQueueSize()
    {
        LogWriter.office365.info("API called: FolderThreadPool.getQueueSize()");
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue.size();
    }

    public void shutDown()
    {
        LogWriter.office365.info("API called: FolderThreadPool.shutDown()");
        executorService.shutdown();
    }

    public boolean isTerminated()
    {
        try
        {
            return executorService.isTerminated();
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // An error is reported as terminated, so callers that poll this do not loop forever.
            return true;
        }
    }

    public synchronized ExecutorService terminate()
    {
        LogWriter.office365.info("API called: FolderThreadPool.terminate()");
        this.shutDown();
        for (Future future : futures)
        {
            // cancel(false) stops queued tasks from starting but does not interrupt tasks already
            // running.
            future.cancel(false);
        }
        futures.clear();
        return executorService;
    }
}
