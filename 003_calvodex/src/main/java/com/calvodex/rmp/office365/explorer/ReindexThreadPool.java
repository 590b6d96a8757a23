package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fixed pool of threads that send Elasticsearch _reindex requests, so that a search does not wait
 * for the copy into the temp index.
 */
public class ReindexThreadPool {

	private final ExecutorService executorService;

	public ReindexThreadPool(int threads) {
		this.executorService = Executors.newFixedThreadPool(threads);
	}

	public void runTask(ReindexThread task) {
		try {
			executorService.execute(task);
		} catch (RejectedExecutionException e) {
			LogWriter.elasticsearch.severe("Office365: ReindexThreadPool.runTask " + LogWriter.getStackTrace(e));
		}
	}
}
