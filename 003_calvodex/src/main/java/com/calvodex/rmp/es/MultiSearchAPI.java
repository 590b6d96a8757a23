/*
 * Runs a collected list of Elasticsearch searches as batched multi-search requests and returns one
 * result map per search, in the order the retrievers were added. Callers add ESRetriever objects
 * and then call executeAndRetrieveHits. execute sends the searches batch by batch; on an exception
 * it starts again from the first batch with a fresh client, up to three times over the object's
 * life.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;

public class MultiSearchAPI {
	
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * At most this many searches go into one multi-search call; for example, 250 searches run as
	 * batches of 100, 100 and 50.
	 */
	private static final int BATCH_SIZE = 100;
	
    private List<ESRetriever> requests = new ArrayList<>();
    /**
     * Never reset, so an instance gets three retries in total, not three per call.
     */
    private int retriedCount = 0;
    /**
     * When true, retries also follow exceptions that ESUtil does not class as retryable.
     */
    private boolean alwaysRetry;
    
    /**
     * Each entry holds searchHits (a list of hits), total (a long) and failed (a boolean); a
     * failed search still adds an entry with no hits and a total of 0, so positions line up with
     * requests.
     */
    ArrayList<HashMap<String, Object>> searchHitsArray = new ArrayList<> ();
    
    public MultiSearchAPI(boolean retry) {
		alwaysRetry = retry;
	}
    
    public void addRetriever(ESRetriever retriever) {
    	requests.add(retriever);
    }
    
    private void execute(RestHighLevelClient restHighLevelClient) {
    	
    	long inTime = System.currentTimeMillis();
    	int failureCount = 0;
    	
    	try {
    		
    		int from = 0;
    		// Cleared on each attempt, so a retry builds its results from the first batch again
    		// instead of appending to earlier ones.
    		searchHitsArray = new ArrayList<> ();

	        // Ends once one result per request is collected, which relies on each batch response
	        // holding one item per search; with no requests the loop never runs and the result is
	        // empty.
	        while(searchHitsArray.size() < requests.size()) {
	        	
	    		MultiSearchRequest request = new MultiSearchRequest();
	            
	            int toIndex = from+BATCH_SIZE;
	            if(toIndex > requests.size()) {
	            	toIndex = requests.size();
	            }
		        
		        List<ESRetriever> requestsSublist = requests.subList(from, toIndex);
		        for(ESRetriever searchRequest: requestsSublist) {
		        	request.add(searchRequest.getSearchRequest());
		        }
	  
	            MultiSearchResponse multiSearchResponse = restHighLevelClient.multiSearch(request, new Header[0]);
	            MultiSearchResponse.Item[] responses = multiSearchResponse.getResponses();
	            
	            for(int i=0; i< responses.length; i++) {
	            	
	            	ArrayList<SearchHit> searchHits = new ArrayList<> ();
	            	long total = 0;
	            	boolean failed = false;

				    MultiSearchResponse.Item response = responses[i];
        			if(!response.isFailure()) {
        				SearchResponse searchResponse = response.getResponse();
        				searchHits.addAll(Arrays.asList(searchResponse.getHits().getHits()));
            			total = searchResponse.getHits().getTotalHits();
        			} else {
        				logger.severe("MultiSearchAPI.executeWithRetry: Search failed: " + LogWriter.getStackTrace(response.getFailure()));
        				failureCount ++;
        				failed = true;
        			}
				    
				    HashMap<String, Object> searchResult = new HashMap<> ();
				    searchResult.put("searchHits", searchHits);
				    searchResult.put("total", total);
				    searchResult.put("failed", failed);
				    searchHitsArray.add(searchResult);
				}
	            
	            from = from + BATCH_SIZE;            
	        }

	        // Integer division, so the logged time is in whole seconds.
	        logger.info("MultiSearchAPI.execute() took " + ((System.currentTimeMillis() - inTime)/1000) + "s for " + requests.size() + " search requests. Failure: " + failureCount);

    	} catch(Exception e) {
    		boolean isRetryableException = ESUtil.isRetryableException(e);
    		boolean stopRetrying = false;
    		for(ESRetriever searchRequest : requests) {
    			// Any retriever whose indices make the health check return true stops all further
    			// retries.
    			if(ESUtil.checkHealthAndStopRetrying(alwaysRetry, searchRequest.getIndices())) {
    				stopRetrying = true;
    				break;
    			}
    		}
    		if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3) {
    			logger.severe("Retryable Exception in MultiSearchAPI.execute: " + e + " isRetryableException: " + isRetryableException);
	    		retriedCount += 1;
			    RestHighLevelClient newRestHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
			    logger.info("Retrying MultiSearchAPI.execute");
	    		// Retries by recursion and closes the retry client after the nested call returns.
	    		// If retries run out, searchHitsArray keeps whatever the last attempt collected,
	    		// which may be fewer entries than requests.
	    		execute(newRestHighLevelClient);
	    		ESUtil.closeClient(newRestHighLevelClient);
    		} else {
    			logger.severe("Exception in MultiSearchAPI.execute 1: stopRetrying: " + stopRetrying + " Stacktrace:" + LogWriter.getStackTrace(e));
    		}
    	}
    	
   }
    
   /**
    * Uses ESUtil's client for the first attempt; a later call builds a new list rather than
    * changing the one returned here.
    */
   public ArrayList<HashMap<String, Object>> executeAndRetrieveHits() {
	   	execute(ESUtil.getRestHighLevelClient());
	    return searchHitsArray;
   }
}
