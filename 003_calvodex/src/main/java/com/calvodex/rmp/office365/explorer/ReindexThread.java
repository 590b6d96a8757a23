/*
 * Carries one _reindex call from the thread that builds it to a pool thread. The constructor only
 * stores the target index name, the query parameters and the request body, and run sends them
 * once. The outcome goes only to the log: nothing is returned or rethrown, so the caller never
 * learns how the copy went.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;

/**
 * Sends one _reindex request built by ESReindexer and logs the outcome; the documents copied into
 * targetIndex become searchable after the request returns.
 */
public class ReindexThread implements Runnable {

	private final String targetIndex;
	private final Map<String, String> params;
	private final HttpEntity entity;

	public ReindexThread(String targetIndex, Map<String, String> params, HttpEntity entity) {
		this.targetIndex = targetIndex;
		this.params = params;
		this.entity = entity;
	}

	@Override
	public void run() {
		try {
			// params are sent as URL query parameters and entity as the request body, with no
			// extra headers.
			Response response = ESUtil.getRestClient().performRequest("POST", "/_reindex", params, entity, new Header[0]);
			LogWriter.elasticsearch.info("Office365: reindex into " + targetIndex + " returned " + response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			LogWriter.elasticsearch.severe("Office365: Exception in ReindexThread.run for " + targetIndex + ": " + LogWriter.getStackTrace(e));
		}
	}
}
