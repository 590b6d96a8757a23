/*
 * Wraps a fixed-size executor for Hyper-V job runnables. Before each submit, runTask installs a
 * handler: when the executor rejects a task, the handler puts the task straight into the work
 * queue and blocks until that succeeds. Executors.newFixedThreadPool uses an unbounded queue, so
 * rejection mostly comes after shutdown. The handler turns that case back into
 * RejectedExecutionException, which runTask logs. getQueueSize reports tasks waiting for a thread.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class HyperVThreadPool {
	private ExecutorService executorService = null;

	/**
	 * newFixedThreadPool throws IllegalArgumentException when threads is zero or negative.
	 */
	public HyperVThreadPool(int threads) {
		this.executorService = Executors.newFixedThreadPool(threads);
	}

	/**
	 * synchronized so installing the handler and submitting do not interleave between callers.
	 */
	public synchronized void runTask(Runnable command) {

		try {
			// The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
			ThreadPoolExecutor tpe = (ThreadPoolExecutor) this.executorService;

			// A rejected task is put back into the queue, waiting for space
			tpe.setRejectedExecutionHandler(new RejectedExecutionHandler() {

				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					if (executor.isShutdown()) {
						throw new RejectedExecutionException("Thread pool is shut down");
					}
					try {
						// put blocks the submitting thread until the queue accepts the task; if
						// interrupted, the task is dropped after logging.
						executor.getQueue().put(r);

					} catch (InterruptedException e) {
						LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

					}
				}
            		});

			this.executorService.execute(command);

		} catch (RejectedExecutionException rejEx) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));

		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));

		}
	}

	public synchronized int getQueueSize() {

		ThreadPoolExecutor tpe = (ThreadPoolExecutor) this.executorService;
		BlockingQueue<Runnable> queue = tpe.getQueue();

                return queue.size();

	}

	/**
	 * Stops new submissions, while already queued tasks still run to the end.
	 */
	public void shutDown() {
		this.executorService.shutdown();
	}

	public boolean isTerminated() {
		try {
			return this.executorService.isTerminated();
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}
		// Reached only when isTerminated throws, in which case the pool is reported as terminated.
		return true;
	}
}
