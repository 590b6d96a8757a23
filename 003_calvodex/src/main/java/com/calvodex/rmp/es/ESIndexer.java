/*
 * Wraps Elasticsearch index, template, settings, mapping, health and document operations in static
 * helpers, plus per-instance bulk writers that track their own success and failure counts. Most
 * operations have a public pair: a plain form and a WithRetry form. Both call one private
 * recursive worker that takes a client, an alwaysRetry flag and a retry count. Expanded index
 * lists from getIndicesStringFromArray feed the health and count queries. Document writes go
 * through a BulkProcessor: a static one built when the class loads, or one per ESIndexer instance
 * paired with a BulkProcessorListener that waitForCompletion polls.
 */
package com.calvodex.rmp.es;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESIndexer {
	/**
	 * Per-instance bulk processor built in the constructor. Every instance method that adds,
	 * flushes or closes uses this processor, never the static one.
	 */
	private BulkProcessor bulkProcessor = null;
	/**
	 * Counts the instance processor's bulk executions and item outcomes; the same object is passed
	 * to the BulkProcessor builder and exposed through getListener.
	 */
	private BulkProcessorListener listener = null;
	/**
	 * Built once by the static initializer through initBulkProcessor and shared by the static
	 * *Bulk methods; nothing here rebuilds it after closeBulkProcessor.
	 */
	private static BulkProcessor staticBulkProcessor =  null;
	
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * Health levels rise numerically from red (0) through yellow (1) to green (2), so callers can
	 * compare them with < or >=.
	 */
	public static final int HEALTH_STATUS_RED = 0;
	public static final int HEALTH_STATUS_YELLOW = 1;
	public static final int HEALTH_STATUS_GREEN = 2;
	
	/**
	 * Joins the names of existing indices into one comma-separated string; an empty string means
	 * none of them exist. A name containing "*" is expanded with getIndices, and each match is
	 * kept only if it still exists; a null expansion skips that pattern. Example: for ["logs-*",
	 * "users"] where logs-a and logs-b exist and users does not, the loop builds ",logs-a,logs-b"
	 * and returns "logs-a,logs-b". The retry flag picks the WithRetry variants of both lookups.
	 */
	private static String getIndicesStringFromArray(String[] indices, boolean retry) {
		String indicesString = "";
		for(String index : indices) {
			if(index.contains("*")) {
				ArrayList<String> subIndices = retry ? getIndicesWithRetry(index) : getIndices(index);
				if(subIndices != null) {
					for(String subIndex : subIndices) {
						if(retry ? indexExitsWithRetry(subIndex) : indexExits(subIndex)) {
							indicesString += "," + subIndex;
						}
					}
				}
			} else {
				if(retry ? indexExitsWithRetry(index) : indexExits(index)) {
					indicesString += "," + index;
				}
			}
		}
		// Every append adds a leading comma, so the first character is dropped; an empty result
		// stays "".
		if(indicesString.length() > 0) {
			indicesString = indicesString.substring(1, indicesString.length());
		}
		return indicesString;
	}
	
	
	public static void createIndex(final String indexName, JSONObject settingsJson) {
		createIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName, settingsJson);
	}
	
	public static void createIndexWithRetry(final String indexName, JSONObject settingsJson) {
		createIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName, settingsJson);
	}
	
	/**
	 * Recursive worker for both createIndex forms. settingsJson may be null (empty settings), and
	 * only its numberOfShards and numberOfReplicas keys are read. On failure it retries when the
	 * exception is retryable or alwaysRetry is set, for at most 3 retries (4 attempts), each on a
	 * fresh client from getRestHighLevelClientForRetry. Final failures are only logged, so callers
	 * get no error signal.
	 */
	private static void createIndex(final RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settingsJson) {
		try {
			logger.info("Creating index - " + indexName);
			CreateIndexRequest request = new CreateIndexRequest(indexName);
			Settings settings = Settings.EMPTY;
			
			if(settingsJson != null) {
				Settings.Builder builder = Settings.builder();

				if(settingsJson.has("numberOfShards")) {
					builder.put("index.number_of_shards", settingsJson.getInt("numberOfShards"));
				}
				if(settingsJson.has("numberOfReplicas")) {
					builder.put("index.number_of_replicas", settingsJson.getInt("numberOfReplicas"));
				}
				settings = builder.build();
			}
			
			request.settings(settings);
			
			restHighLevelClient.indices().create(request);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			// retriedCount is 0 on the first call, so retries happen at counts 0, 1 and 2; at 3
			// the failure is logged instead.
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.createIndex: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying createIndex " + indexName);
				createIndex(restHighLevelClient1, alwaysRetry, retriedCount, indexName, settingsJson);
				// The retry client is closed only after the nested call, and any deeper retries,
				// have returned.
				ESUtil.closeClient(restHighLevelClient1);
			} else {
				logger.severe("Exception in ESIndexer.createIndex: IndexName: " + indexName + " Stacktrace:\n" + LogWriter.getStackTrace(e));
			}
		}
	}
	
	public static void deleteIndex(final String indexName) {
		deleteIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName);
	}
	
	public static void deleteIndexWithRetry(final String indexName) {
		deleteIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName);
	}
	
	/**
	 * Unlike createIndex, no retry is made when ESUtil.checkHealthAndStopRetrying returns true,
	 * whatever the exception type or count. Otherwise the same 3-retry limit applies.
	 */
	private static void deleteIndex(final RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName) {
		try {
			logger.info("Deleting index - " + indexName);
			
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);
			
			restHighLevelClient.indices().delete(request);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			// Logs and gives up if told to stop, or if the error is not retryable and alwaysRetry
			// is off, or if 3 retries were already made.
			if(stopRetrying || ((!isRetryableException && !alwaysRetry) || retriedCount >= 3)) {
				logger.severe("Exception in ESIndexer.deleteIndex: stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
			} else {
				logger.severe("Retryable Exception in ESIndexer.deleteIndex: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying deleteIndex " + indexName);
				deleteIndex(restHighLevelClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restHighLevelClient1);
			}
		}
	}
	
	/**
	 * Returns as soon as the request is sent. The result arrives later on the client's callback,
	 * where success and failure are both only logged, so the index may still exist when this
	 * method returns.
	 */
	public static void deleteIndexAsync(final String indexName) {
		try {
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);
			
			ActionListener<AcknowledgedResponse> listener = new ActionListener<AcknowledgedResponse>() {
			    @Override
			    public void onResponse(AcknowledgedResponse deleteIndexResponse) {
			    	logger.info("Deleted index " + indexName);
			    }

			    @Override
			    public void onFailure(Exception e) {
			    	logger.info("Failed to delete index: " + indexName + " Exception: " + LogWriter.getStackTrace(e));
			    }
			};
			
			ESUtil.getRestHighLevelClient().indices().deleteAsync(request, RequestOptions.DEFAULT, listener);
		} catch(Exception e) {
			logger.severe("Exception in ESIndexer.deleteIndexAsync: " + LogWriter.getStackTrace(e));
		}
	}
	
	public static boolean indexExits(String indexName) {
		return indexExits(ESUtil.getRestClient(), false, 0, indexName);
	}
	
	public static boolean indexExitsWithRetry(String indexName) {
		return indexExits(ESUtil.getRestClient(), true, 0, indexName);
	}
	
	/**
	 * Sends HEAD on the index name; only status 200 counts as existing. After retries run out, a
	 * failure also returns false, so a caller cannot tell a missing index from an unreachable
	 * cluster.
	 */
	private static boolean indexExits(final RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName) {
		try {
			Response response = restClient.performRequest("HEAD", indexName);
			if(response.getStatusLine().getStatusCode() != 200) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.indexExits: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying indexExits " + indexName);
				boolean returnValue = indexExits(restClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.indexExits: " + LogWriter.getStackTrace(e));
				return false;
			}
		}
	}
	
	public static ArrayList<String> getIndices(String pattern) {
		return getIndices(ESUtil.getRestClient(),false,0,pattern);
	}
	
	public static ArrayList<String> getIndicesWithRetry(String pattern) {
		return getIndices(ESUtil.getRestClient(),true,0,pattern);
	}
	
	/**
	 * Lists index names matching a pattern via the _cat/indices API in JSON form, reading the
	 * "index" field of each array entry. Returns null, not an empty list, once retries are
	 * exhausted; getIndicesStringFromArray treats that null as no matches.
	 */
	private static ArrayList<String> getIndices(final RestClient restClient, boolean alwaysRetry, int retriedCount, String pattern) {
		try {
			ArrayList<String> returnValue = new ArrayList<String>();
			
			Response response = restClient.performRequest("GET", "_cat/indices/" + pattern + "?format=json");
			String responseString = EntityUtils.toString(response.getEntity());
			JSONArray responseArray = new JSONArray(responseString);
			
			for(int i=0 ; i<responseArray.length() ; i++) {
				returnValue.add(responseArray.getJSONObject(i).getString("index"));
			}
			
			return returnValue;
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.getIndices: pattern: " + pattern + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying getIndices " + pattern);
				ArrayList<String> returnValue = getIndices(restClient1, alwaysRetry, retriedCount, pattern);
				ESUtil.closeClient(restClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.getIndices: " + LogWriter.getStackTrace(e));
				return null;
			}
		}
	}
	
	public static int checkIndicesHealth(String[] indices){
		return checkIndicesHealth(ESUtil.getRestClient(), false, 0, indices);
	}
	
	public static int checkIndicesHealthWithRetry(String[] indices){
		return checkIndicesHealth(ESUtil.getRestClient(), true, 0, indices);
	}
	
	/**
	 * Resolves the indices to existing names, then asks _cluster/health for them and maps the
	 * status to a HEALTH_STATUS constant. No existing index, a timed-out response, an unknown
	 * status and a final failure all give RED. The same alwaysRetry flag is passed to the index
	 * lookups, so the WithRetry form also retries those.
	 */
	private static int checkIndicesHealth(final RestClient restClient, boolean alwaysRetry, int retriedCount, String[] indices){
		try {
			String indicesString = getIndicesStringFromArray(indices, alwaysRetry);
			if(indicesString.equalsIgnoreCase("")) {
				return HEALTH_STATUS_RED;
			}
			
			// Server-side wait grows with each retry
			Response response = restClient.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=red&timeout=" + (60*retriedCount + 60 - 10) + "s");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			
			if(responseObject.getBoolean("timed_out")) {
				return HEALTH_STATUS_RED;
			}
			
			if(responseObject.getString("status").equalsIgnoreCase("red")) {
				return HEALTH_STATUS_RED;
			} else if(responseObject.getString("status").equalsIgnoreCase("yellow")) {
				return HEALTH_STATUS_YELLOW;
			} else if(responseObject.getString("status").equalsIgnoreCase("green")) {
				return HEALTH_STATUS_GREEN;
			} else {
				return HEALTH_STATUS_RED;
			}
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.checkIndicesHealth: indices:  " + Arrays.toString(indices) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying checkIndicesHealth " + Arrays.toString(indices));
				int returnValue = checkIndicesHealth(restClient1, alwaysRetry, retriedCount, indices);
				ESUtil.closeClient(restClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.checkIndicesHealth indices: " + Arrays.toString(indices) + "Exception: " +  e);
				return HEALTH_STATUS_RED;
			}	
		}
		
	}
	
	/**
	 * Makes one blocking health call that waits server-side up to waitTimeInMinutes for green
	 * status; for example, 5 gives a timeout of 300s. The result is true only for a response that
	 * has not timed out and has status green. Any exception is logged and gives false with no
	 * retry. Index names are always resolved with the retrying lookups.
	 */
	public static boolean waitForHealthToBecomeGreen(String[] indices, Integer waitTimeInMinutes) {
		logger.info("ESIndexer.waitForHealthToBecomeGreen(" + Arrays.toString(indices) + ", " + waitTimeInMinutes + ") called");
		String indicesString = getIndicesStringFromArray(indices, true);
		
		boolean returnValue = false;
		
		RestClient restClient1 = null;

		try{
			// A dedicated client is built for this long wait and closed in the finally block
			// whether the call succeeds or throws.
			restClient1 = ESUtil.getRestClientForRetry(waitTimeInMinutes, true, 0, 3);
			Response response = restClient1.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=green&timeout=" + waitTimeInMinutes*60 + "s");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			
			if(responseObject.getBoolean("timed_out")) {
				returnValue = false;
			} else if(responseObject.getString("status").equalsIgnoreCase("green")) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		} catch(Exception e) {
			logger.severe("Exception in ESIndexer.waitForHealthToBecomeGreen: " + LogWriter.getStackTrace(e));
		} finally {
			if(restClient1 != null) {
				ESUtil.closeClient(restClient1);
			}
			logger.info("ESIndexer.waitForHealthToBecomeGreen() returning " + returnValue);
		}
		
		return returnValue;
	}
	
	public static Long getIndexedDocsCount(String ... indices) {
		return getIndexedDocsCount(ESUtil.getRestClient(), false, 0, indices);
	}
	
	public static Long getIndexedDocsCountWithRetry(String ... indices) {
		return getIndexedDocsCount(ESUtil.getRestClient(), true, 0, indices);
	}
	
	/**
	 * Returns 0 when none of the named indices exist. Returns null when the health pre-check times
	 * out, reports red, or throws; the pre-check itself is never retried. Otherwise it reads the
	 * count from the first entry of the _cat/count JSON array, which sums documents across all
	 * listed indices. Only failures outside the pre-check go through the usual 3-retry path, and
	 * exhausted retries also give null.
	 */
	private static Long getIndexedDocsCount(final RestClient restClient, boolean alwaysRetry, int retriedCount, String[] indices) {
		try {
			String indicesString = getIndicesStringFromArray(indices, alwaysRetry);
			if(indicesString.equalsIgnoreCase("")) {
				return 0L;
			}
			// A red or timed-out health check yields null instead of a count
			RestClient restClient1=null;
			try {
				// The health check runs on its own client, closed in the finally block even when
				// the early null return is taken. Its timeout is fixed at 60 seconds, unlike
				// checkIndicesHealth.
				restClient1 = ESUtil.getRestClientForRetry(10, true, 0, 3);
                Response healthResponse = restClient1.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=red&timeout=" + 60 + "s");
                JSONObject responseObject = new JSONObject(EntityUtils.toString(healthResponse.getEntity()));
                
                if(responseObject.getBoolean("timed_out") || responseObject.getString("status").equalsIgnoreCase("red")) {
                        return null;
                }
			} catch(Exception e){
				logger.severe("Exception in ESIndexer.getIndexedDocsCount1 indices: " + Arrays.toString(indices) + "Exception: " + LogWriter.getStackTrace(e));
				return null;
			} finally{
                if(restClient1!=null){
                        ESUtil.closeClient(restClient1);
                }
			}

			// The count query uses the client passed into this attempt, which is a retry client on
			// later attempts.
			Response response = restClient.performRequest("GET", "/_cat/count/" + indicesString + "?format=json");
			String responseString = EntityUtils.toString(response.getEntity());
			JSONArray responseArray = new JSONArray(responseString);
			return responseArray.getJSONObject(0).getLong("count");
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.getIndexedDocsCount: indices:  " + Arrays.toString(indices) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying getIndexedDocsCount " + Arrays.toString(indices));
				Long returnValue = getIndexedDocsCount(restClient1, alwaysRetry, retriedCount, indices);
				ESUtil.closeClient(restClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.getIndexedDocsCount indices: " + Arrays.toString(indices) + "Exception: " +  LogWriter.getStackTrace(e));
				return null;
			}	
		}
	}
	
	public static boolean waitForTemplateIndexing(String templateName) {
		return waitForTemplateIndexing(templateName, false);
	}
	
	/**
	 * First asks ESTemplateIndexer to index any missing template, passing the update flag, then
	 * polls templateExists once a second. It stops as soon as the template exists, or after 5
	 * minutes (elapsed ms / 1000 / 60 reaching 5.0, that is 300000 ms). Interrupts during sleep
	 * are swallowed and polling goes on. The polls use the non-retrying templateExists.
	 */
	public static boolean waitForTemplateIndexing(String templateName, boolean update) {
		ESTemplateIndexer.checkForUnindexedTemplates(templateName, update);
		
		long startTime = System.currentTimeMillis();
		
		// Poll for up to five minutes
		while((!templateExists(templateName)) && (((System.currentTimeMillis() - startTime) / 1000.0 / 60.0) < 5.0)) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) { }
		}
		
		// Checks once more after the loop, so a template that appears at the deadline still
		// counts.
		if(templateExists(templateName)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean templateExists(String templateName) {
		return templateExists(ESUtil.getRestClient(), false, 0, templateName);
	}
	
	public static boolean templateExistsWithRetry(String templateName) {
		return templateExists(ESUtil.getRestClient(), true, 0, templateName);
	}
	
	/**
	 * Sends HEAD on _template/name; any status but 200 means absent. After retries run out, a
	 * failure is also reported as absent.
	 */
	private static boolean templateExists(final RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName) {
		try {
			Response response = restClient.performRequest("HEAD", "_template/" + templateName);
			if(response.getStatusLine().getStatusCode() != 200) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.templateExists: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying templateExists " + templateName);
				boolean returnValue = templateExists(restClient1, alwaysRetry, retriedCount, templateName);
				ESUtil.closeClient(restClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.templateExists: " + LogWriter.getStackTrace(e));
				return false;
			}	
		}
	}
	
	public static void indexTemplate(String templateName, JSONObject template) {
		indexTemplate(ESUtil.getRestClient(), false, 0, templateName, template);
	}
	
	public static void indexTemplateWithRetry(String templateName, JSONObject template) {
		indexTemplate(ESUtil.getRestClient(), true, 0, templateName, template);
	}
	
	/**
	 * Public, unlike the other workers, so a caller can pass its own client and retry state. It
	 * PUTs the template JSON as the body. Final failures are logged with the exception text only,
	 * without a stack trace.
	 */
	public static void indexTemplate(final RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName, JSONObject template) {
		try {
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(template.toString(), ContentType.APPLICATION_JSON);
			restClient.performRequest("PUT", "/_template/" + templateName, params, entity);
			logger.info("Indexed template - " + templateName);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.indexTemplate: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying indexTemplate " + templateName);
				indexTemplate(restClient1, alwaysRetry, retriedCount, templateName, template);
				ESUtil.closeClient(restClient1);
			} else {
				logger.severe("Exception in ESIndexer.indexTemplate templateName: " + templateName + "Exception stacktrace: " + e);
			}	
		}
	}
	
	public static void deleteTemplate(String templateName) {
		deleteTemplate(ESUtil.getRestClient(), false, 0, templateName);
	}
	
	public static void deleteTemplateWithRetry(String templateName) {
		deleteTemplate(ESUtil.getRestClient(), true, 0, templateName);
	}
	
	/**
	 * DELETE on _template/name with the shared 3-retry rule; final failures are only logged.
	 */
	private static void deleteTemplate(final RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName) {
		try {
			restClient.performRequest("DELETE", "/_template/" + templateName);
			logger.info("Deleted template - " + templateName);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.deleteTemplate: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying deleteTemplate " + templateName);
				deleteTemplate(restClient1, alwaysRetry, retriedCount, templateName);
				ESUtil.closeClient(restClient1);
			} else {
				logger.severe("Exception in ESIndexer.indexTemplate deleteTemplate: " + templateName + "Exception stacktrace: " + e);
			}	
		}
	}
	
	/**
	 * Runs waitForTemplateIndexing with update set and drops its boolean result, so the caller
	 * cannot tell whether the template showed up within 5 minutes.
	 */
	public static void updateTemplate(String templateName) {
		waitForTemplateIndexing(templateName, true);
	}
	
	public static GetResponse getResponse(String indexName, String type, String documentId, String[] includes, String[] excludes) {
		return getResponse(ESUtil.getRestHighLevelClient(), false, 0, indexName, type, documentId, includes, excludes);
	}

	public static GetResponse getResponseWithRetry(String indexName, String type, String documentId, String[] includes, String[] excludes) {
		return getResponse(ESUtil.getRestHighLevelClient(), true, 0, indexName, type, documentId, includes, excludes);
	}
	
	/**
	 * Fetches one document by index, type and id. Source filtering is set only when includes or
	 * excludes is non-null, and source fetching stays on. As in deleteIndex, a true result from
	 * checkHealthAndStopRetrying blocks any retry. Returns null after a final failure, so callers
	 * must null-check.
	 */
	private static GetResponse getResponse(final RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, String type, String documentId, String[] includes, String[] excludes) {
		try {
			GetRequest request = new GetRequest(indexName, type, documentId);
			if(includes != null || excludes != null) {
				request.fetchSourceContext(new FetchSourceContext(true, includes, excludes));
			}
			return restHighLevelClient.get(request);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes));
				GetResponse returnValue = getResponse(restHighLevelClient1, alwaysRetry, retriedCount, indexName, type, documentId, includes, excludes);
				ESUtil.closeClient(restHighLevelClient1);
				return returnValue;
			} else {
				logger.severe("Exception in ESIndexer.getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes) + " stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
				return null;
			}
		}
	}
	
	public static void updateSettings(String indexName, JSONObject settings) {
		updateSettings(ESUtil.getRestClient(), false, 0, indexName, settings);
	}
	
	public static void updateSettingsWithRetry(String indexName, JSONObject settings) {
		updateSettings(ESUtil.getRestClient(), true, 0, indexName, settings);
	}
	
	/**
	 * PUTs the settings JSON to /index/_settings/ and retries under the shared rule; final
	 * failures are only logged.
	 */
	private static void updateSettings(final RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settings) {
		try {
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(settings.toString(), ContentType.APPLICATION_JSON);
			restClient.performRequest("PUT", "/" + indexName + "/_settings/", params, entity);
			logger.info("Updated settings for index - " + indexName);
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				logger.severe("Retryable Exception in ESIndexer.updateSettings: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				logger.severe("Retrying updateSettings: indexName: " + indexName);
				updateSettings(restClient1, alwaysRetry, retriedCount, indexName, settings);
				ESUtil.closeClient(restClient1);
			} else {
				logger.severe("Exception in ESIndexer.updateSettings: indexName: " + indexName + " Exception:\n" + LogWriter.getStackTrace(e));
			}	
		}
	}
	
	/**
	 * Builds a mapping body of the form {"properties": {...}} one field at a time. Fields added
	 * under the same name replace the earlier entry, since JSONObject.put overwrites the key.
	 */
	public static class Mapping {
		private JSONObject properties = new JSONObject();
		
		/**
		 * Each field starts as {"type": fieldType} and is merged with mappingParameters through
		 * JSONObjectUtil.merge. A nested Mapping adds its properties under "properties", and a
		 * multiFields Mapping adds its properties under "fields". Example: addField("name",
		 * "text", null, null, new Mapping().addField("raw", "keyword", null, null, null)) yields
		 * "name": {"type":"text","fields":{"raw":{"type":"keyword"}}}. Errors are logged and the
		 * field is skipped, but this is still returned so chained calls continue.
		 */
		public Mapping addField(String fieldName, String fieldType, JSONObject mappingParameters, Mapping nestedFieldMapping, Mapping multiFields) {
			try {
				JSONObject fieldObject = new JSONObject().put("type", fieldType);
				
				if(mappingParameters != null) {
					fieldObject = JSONObjectUtil.merge(fieldObject, mappingParameters);
				}
				
				if(nestedFieldMapping != null) {
					fieldObject.put("properties", nestedFieldMapping.properties);
				}
				
				if(multiFields != null) {
					fieldObject.put("fields", multiFields.properties);
				}
				
				properties.put(fieldName, fieldObject);
			} catch(Exception e) {
				logger.severe("Exception in ESIndexer.Mapping.addField: " + LogWriter.getStackTrace(e));
			}
			return this;
		}
		
		@Override
		public String toString() {
			try {
				// Wraps the collected fields in a top-level "properties" key; an error gives an
				// empty string.
				return new JSONObject().put("properties", properties).toString();
			} catch(Exception e) {
				logger.severe("Exception in ESIndexer.Mapping.toString: " + LogWriter.getStackTrace(e));
				return "";
			}
		}
	}
	
	/**
	 * PUTs the Mapping's JSON to /index/_mapping/type with no retry; any failure is only logged,
	 * without a stack trace.
	 */
	public static void updateMapping(String indexName, String type, Mapping mapping) {
		try {
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(mapping.toString(), ContentType.APPLICATION_JSON);
			ESUtil.getRestClient().performRequest("PUT", "/" + indexName + "/_mapping/" + type, params, entity);
		} catch(Exception e) {
			logger.severe("Exception in ESIndexer.updateMapping(): " + e);
		}
	}
	
	/**
	 * Carries one write target and payload for the bulk helpers. An empty documentId means the
	 * index request is sent without an id, so Elasticsearch assigns one. Update and delete
	 * requests always use documentId as given.
	 */
	public static class Document {
		private String indexName = "";
		private String type = "";
		private String documentId = "";
		/**
		 * Null until setSource is called; it is passed as-is to the index and update requests.
		 */
		private Map<String, Object> source = null;
		/**
		 * Only the "version" key is read, and only when building index requests.
		 */
		private JSONObject optionalArguments = null;
		
		public Document(String indexName, String type) {
			this.indexName = indexName;
			this.type = type;
		}
		
		public Document(String indexName, String type, String documentId) {
			this.indexName = indexName;
			this.type = type;
			this.documentId = documentId;
		}
		
		public Document setSource(HashMap<String, Object> source) {
			this.source = source;
			return this;
		}
		
		public Document setOptionalArguments(JSONObject optionalArguments) {
			this.optionalArguments = optionalArguments;
			return this;
		}
	}
	
	/**
	 * Creates the shared static processor with a listener that only logs. The processor flushes at
	 * 500 actions, at 64 MB, or every 30 seconds, whichever comes first. With 0 concurrent
	 * requests, each bulk runs on the thread that triggers the flush. Rejected bulks are retried
	 * with a constant backoff of 1 second, up to 3 times.
	 */
	private static void initBulkProcessor() {
		logger.info("Initializing static bulk processor...");
		
		BulkProcessor.Listener listener = new BulkProcessor.Listener() {
			public void beforeBulk(long executionId, BulkRequest bulkRequest) {
				logger.info("Executing bulk [" + executionId + "] with " + bulkRequest.numberOfActions() + " requests.");
			}
			
			public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
				if(bulkResponse.hasFailures()) {
					logger.severe("Bulk [" + executionId + "] executed with failures.");
				} else {
					logger.info("Bulk [" + executionId + "] completed in " + bulkResponse.getTook().getMillis() + " milliseconds");
				}
			}
			
			public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
				logger.severe("Failed to execute bulk [" + executionId + "]. Error: " + throwable.getMessage());
				// Whole-bulk failures are passed on to ESUtil after logging, as the instance
				// listener also does.
				ESUtil.handleIOReactorStoppedException(throwable);
			}
		};
		
		final RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClient();
		
		staticBulkProcessor = BulkProcessor.builder((bulkRequest, bulkListener) -> {
			    	restHighLevelClient.bulkAsync(bulkRequest, bulkListener);
			    }, listener)
			    .setBulkActions(500)
			    .setBulkSize(new ByteSizeValue(64, ByteSizeUnit.MB))
			    .setConcurrentRequests(0)
			    .setFlushInterval(TimeValue.timeValueSeconds(30L))
			    .setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), 3))
			    .build();
	}
	
	public static void closeBulkProcessor() {
		logger.info("Closing bulk processor...");
		// Shuts down the shared processor; no code here recreates it, so the static *Bulk methods
		// should not be used afterwards.
		staticBulkProcessor.close();
	}
	
	public static void flushBulkProcessor() {
		staticBulkProcessor.flush();
	}
	
	/**
	 * Builds the request with the document's id, or with no id when documentId is empty, and sets
	 * a version when optionalArguments has one. Returns null on any exception, for example a
	 * non-numeric version, and the bulk adders skip a null request without adding anything.
	 */
	private static IndexRequest getIndexRequest(Document document) {
		try {
			IndexRequest indexRequest = document.documentId.equals("") ? new IndexRequest(document.indexName, document.type) : new IndexRequest(document.indexName, document.type, document.documentId);
			indexRequest.source(document.source);
			if(document.optionalArguments != null) {
				JSONObject optionalArguments = document.optionalArguments;
				if(optionalArguments.has("version")) {
					indexRequest.version(optionalArguments.getLong("version"));
				}
			}
			return indexRequest;
		} catch(Exception e) {
			logger.severe("Exception in ESIndexer.getIndexRequest: " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * Adds to the shared static processor; the write is sent only when a size, count or interval
	 * threshold is hit, or on flushBulkProcessor.
	 */
	public static void indexDocumentBulk(Document document) {
		IndexRequest request = getIndexRequest(document);
		if(request != null) {
			staticBulkProcessor.add(request);
		}
	}
	
	private static UpdateRequest getUpdateRequest(Document document) {
		try {
			// Builds a partial-document update, so only the keys in source are changed on the
			// stored document.
			return new UpdateRequest(document.indexName, document.type, document.documentId).doc(document.source);
		} catch(Exception e) {
			logger.severe("Exception in ESIndexer.getUpdateRequest: " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	public static void updateDocumentBulk(Document document) {
		UpdateRequest request = getUpdateRequest(document);
		if(request != null) {
			staticBulkProcessor.add(request);
		}
	}
	
	private static DeleteRequest getDeleteRequest(Document document) {
		// No exception handling here, unlike the index and update builders, so delete adders
		// always add a request.
		return new DeleteRequest(document.indexName, document.type, document.documentId);
	}
	
	public static void deleteDocumentBulk(Document document) {
		DeleteRequest request = getDeleteRequest(document);
		staticBulkProcessor.add(request);
	}

	static {
		// Runs when the class is first loaded, so the static processor exists before any static
		// bulk method is called.
		initBulkProcessor();
	}
	
	/**
	 * Builds a private processor with the same thresholds and backoff as the static one, but
	 * reporting to a named BulkProcessorListener so this instance can read back its own outcome
	 * counts.
	 */
	public ESIndexer(String listenerName) {
		listener = new BulkProcessorListener(listenerName);
		final RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClient();
		bulkProcessor = BulkProcessor.builder((bulkRequest, bulkListener) -> {
			    	restHighLevelClient.bulkAsync(bulkRequest, bulkListener);
			    }, listener)
			    .setBulkActions(500)
			    .setBulkSize(new ByteSizeValue(64, ByteSizeUnit.MB))
			    .setConcurrentRequests(0)
			    .setFlushInterval(TimeValue.timeValueSeconds(30L))
			    .setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), 3))
			    .build();
	}
	
	public BulkProcessorListener getListener() {
		return listener;
	}
	
	public void indexDocument(Document document) {
		IndexRequest request = getIndexRequest(document);
		if(request != null) {
			bulkProcessor.add(request);
		}
	}
	
	public void deleteDocument(Document document) {
		DeleteRequest request = getDeleteRequest(document);
		bulkProcessor.add(request);
	}
	
	public void updateDocument(Document document) {
		UpdateRequest request = getUpdateRequest(document);
		if(request != null) {
			bulkProcessor.add(request);
		}
	}
	
	public void flush() {
		bulkProcessor.flush();
	}
	
	public void close() {
		bulkProcessor.close();
	}
	
	/**
	 * Flushes first so any buffered actions start a bulk execution, then blocks until the listener
	 * has seen an afterBulk for every beforeBulk. Results are then read through isFailed and the
	 * count getters.
	 */
	public void waitForCompletion() {
		flush();
		listener.waitForCompletion();
	}
	
	public boolean isFailed() {
		return listener.isFailed();
	}
	
	public String getFailureMessage() {
		return listener.getFailureMessage();
	}
	
	public long getSuccessfulItemsCount() {
		return listener.getSuccessfulItemsCount();
	}
	
	public long getFailedItemsCount() {
		return listener.getFailedItemsCount();
	}
	
	/**
	 * Tracks one processor's progress: executionIdsIn counts started bulks and executionIdsOut
	 * counts finished ones, both guarded by lock. waitForCompletion waits for the two to match.
	 * Failure state is volatile and item counts are atomic, so other threads can read them without
	 * the lock.
	 */
	public static class BulkProcessorListener implements BulkProcessor.Listener {
		private long executionIdsIn = 0;
		private long executionIdsOut = 0;
		private volatile boolean hasFailures = false;
		private volatile String failureMessage = null;
		private AtomicLong successfulItemsCount = new AtomicLong(0);
		private AtomicLong failedItemsCount = new AtomicLong(0);
		private final Object lock = new Object();
		private String name;
		
		public BulkProcessorListener(String name) {
			this.name = name;
		}
		
		public void beforeBulk(long executionId, BulkRequest bulkRequest) {
			synchronized(lock) {
				executionIdsIn++;	
			}
		}
		
		/**
		 * A response with failures is scanned item by item. Each failed item sets hasFailures and
		 * overwrites failureMessage, so only the last failure's message is kept. Without failures,
		 * every item counts as a success in one step. executionIdsOut is raised last, after the
		 * counts are updated.
		 */
		public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
			if(bulkResponse.hasFailures()) {
				BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
				for(BulkItemResponse bulkItemResponse : bulkItemResponses) {
					if(bulkItemResponse.isFailed()) {
						hasFailures = true;
						failureMessage = "ES Failure: " + bulkItemResponse.getFailureMessage();
						// Some item failures have no message; the cause's stack trace is logged
						// instead so the error is not lost.
						if(bulkItemResponse.getFailureMessage() == null) {
							try {
								logger.severe("ES bulk failure 1: " + LogWriter.getStackTrace(bulkItemResponse.getFailure().getCause()));
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						failedItemsCount.incrementAndGet();						
					} else {
						successfulItemsCount.incrementAndGet();
					}
				}
			} else {
				successfulItemsCount.addAndGet(bulkResponse.getItems().length);
			}
			synchronized(lock) {
				executionIdsOut++;
			}
		}
		
		/**
		 * The whole bulk failed to execute, so every action in it counts as failed. The execution
		 * still counts as finished, so waitForCompletion does not block on it.
		 */
		public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
			hasFailures = true;
			failureMessage = "ES Failure: " + throwable.getMessage();
			if(throwable.getMessage() == null) {
				try {
					logger.severe("ES bulk failure 2: " + LogWriter.getStackTrace(throwable));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			failedItemsCount.addAndGet(bulkRequest.numberOfActions());
			synchronized(lock) {
				executionIdsOut++;
			}
			ESUtil.handleIOReactorStoppedException(throwable);
		}
		
		/**
		 * Waits on lock for up to 1 second per pass and then checks the counters again, so it
		 * finishes within about a second of the last afterBulk. An interrupt ends the wait early
		 * and is logged. In every case a summary of successes, failures and the last failure
		 * message is logged.
		 */
		public void waitForCompletion() {
			try {
				synchronized(lock) {
					while(executionIdsIn > executionIdsOut) {
						lock.wait(1000);
					}	
				}
			} catch(Exception e) {
				logger.severe("Exception in ESIndexer.BulkProcessorListener.waitForCompletion - " + name + ": " + LogWriter.getStackTrace(e));
			} finally {
				logger.info("ESIndexer.BulkProcessorListener - " + name + ": waitForCompletion done. BulkSuccess: " + successfulItemsCount.get() + " BulkFailure: " + failedItemsCount.get() + (hasFailures ? " BulkFailureMessage: " + failureMessage : ""));
			}
		}
		
		public boolean isFailed() {		
			return hasFailures;
		}
		
		public String getFailureMessage() {
			return failureMessage;
		}
		
		public long getSuccessfulItemsCount() {
			return successfulItemsCount.get();
		}
		
		public long getFailedItemsCount() {
			return failedItemsCount.get();
		}
	}
}
