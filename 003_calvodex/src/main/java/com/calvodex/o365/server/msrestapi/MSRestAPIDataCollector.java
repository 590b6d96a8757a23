/*
 * Fetches OData JSON from a REST service, pages through it and hands each record to a listener; a
 * second entry point gathers the records into an array instead. The listener path loops by
 * following @odata.nextLink. It retries on an expired token (401), throttling (429) and gateway
 * timeout (504), and returns any delta link in its result. When the request has a child request,
 * each record starts a recursive fetch of that child, and the child's records are merged with the
 * parent or passed on beside it according to the relationship type. The loop changes the request
 * as it runs: its service, URL, query map and headers are all replaced, and on a normal return its
 * URL is null.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
import com.calvodex.o365.server.restapi.RestAPIDataCollector;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Singleton collector. collectData picks a path from the request's response type: JSONObject
 * requests use the paging loop, CSV requests use the inherited CSV parser, and JSONArray and IMAGE
 * requests get null.
 */
public class MSRestAPIDataCollector extends RestAPIAbstractCollector implements RestAPIDataCollector
{
    /**
     * Holds the single instance, created by the first getInstance call.
     */
    private static MSRestAPIDataCollector restApiDataCollector;
    /**
     * Floor for the 504 page-size halving: a halved size is only used if it is above this, so no
     * halving ever asks for fewer than 15 records.
     */
    private static final int MINIMUM_PAGE_SIZE = 14;
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MSRestAPIDataCollector getInstance() {
        if (MSRestAPIDataCollector.restApiDataCollector == null) {
            MSRestAPIDataCollector.restApiDataCollector = new MSRestAPIDataCollector();
        }
        return MSRestAPIDataCollector.restApiDataCollector;
    }

    
    public JSONObject getObjects(final RestAPIRequest request, final RestAPIDataListener restApiDataListener, final ApplicationTokenCredentials applicationTokenCredentials) throws Exception {
        final JSONObject result = new JSONObject();
        // The service is built from the base URL, the BEARER_TOKEN header value and the proxy, and
        // is then reused for every page and every retry below.
        final RestAPIService restApiService = this.getNewRestAPIService(request.getBaseUrl(), request.getHeadersMap().get("BEARER_TOKEN"), request.getProxy());
        request.setRestApiService(restApiService);
        String next = null;
        int c = 0;
        Boolean retry = false;
        // The 401 and 429 branches share retryCount, and it goes back to 0 after each good page,
        // so each page gets three such retries in total. For example, two 429s followed by one 401
        // use up the budget, and a further 401 or 429 falls through to the error branch.
        int retryCount = 0;
        do{
            retry = false;
            final Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
            Response<ResponseBody> execute=call.execute();
            // The 401 is retried only if its reason text mentions an expired access token; any
            // other 401 reaches the error branch and is thrown.
            if (execute.code() == 401 && execute.message().toLowerCase().contains("access token has expired") && retryCount < 3) {
            	retry = true;
            	retryCount++;
            	// Waits 2 seconds, then takes a new token for the base URL as resource and sets it
            	// as the Authorization header. The URL is left unchanged, so the same page is
            	// requested again.
            	Thread.sleep(2000);
        		request.setHeader("Authorization", "Bearer " + applicationTokenCredentials.getToken(request.getBaseUrl()));
                logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token successfully set and retry:: retryCount: "+retryCount);                 
            }
            else if(execute.code() == 504) {
            	// Gateway timeout: halve the page size and retry
        		String preference = request.getHeadersMap().get("Prefer");
        		// The header must start with odata.maxpagesize= for the parse to work. 504 retries
        		// are not counted: 100 goes to 50 and then 25, but the next halving gives 12,
        		// which is not above 14, so that 504 is thrown as an error.
        		if(preference != null && preference.contains("odata.maxpagesize=")) {
        			// For example, "odata.maxpagesize=40" halves to 20, which is above 14, so the
        			// page is retried at 20; a further 504 would give 10 and be thrown.
        			int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
        			if(maxPageSize/2 > MINIMUM_PAGE_SIZE) {
        				request.setHeader("Prefer", "odata.maxpagesize="+(maxPageSize/2));
        				logger.info("Gate Way Timeout Error Occured. Page Size Reduced : "+request.getHeadersMap().get("Prefer"));
                		retry = true;
        			}
        		}	
            	// Reached when there is no usable Prefer header or when halving would go to 14 or
            	// below.
            	if(!retry) {
            		throw new MSRestAPIException(execute.code(), execute.message(), new Exception(execute.message()));
            	}
            }
        	else if(execute.code() == 429 && retryCount < 3){
            	retry = true;
            	retryCount++;
            	Thread.sleep(10000);
            }
            else{
                // Retrofit sets errorBody only for a response that is not 2xx, so any failure the
                // earlier branches did not retry ends here. Its body, reason, code and headers are
                // logged before the throw.
                if (execute.errorBody() != null)
                {
                    final String errorBody = execute.errorBody().string();
                    String errMsg = "";
                    this.logger.info(errorBody);
                    this.logger.info(execute.message());
                    this.logger.info(String.valueOf(execute.code()));
                    final Map headers = execute.headers().toMultimap();
                    
                    for (Object o : headers.keySet()) {
                        logger.info(o + ":" + headers.get(o));
                    }
                    
                    // errMsg stays empty when the body is not JSON or has no error.message; the
                    // exception is thrown either way.
                    try {
                        final JSONObject errorObject = new JSONObject(errorBody);
                        errMsg = errorObject.getJSONObject("error").getString("message");
                    }
                    catch (JSONException e) {
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    }
                    
                    throw new MSRestAPIException(execute.code(), execute.message(), new Exception(errMsg));
                }
                // The page succeeded, so the next page starts with a full retry budget.
                retryCount = 0;
                final JSONObject ob = new JSONObject(execute.body().string());
                // A nextLink keeps the loop going. A deltaLink is saved in the result for the
                // caller and ends the loop, and a page with neither also ends it.
                if (ob.has("@odata.nextLink")) {
                	next = ob.getString("@odata.nextLink");
                }
                else if(ob.has("@odata.deltaLink")) {
                	result.put("DELTA_LINK", ob.getString("@odata.deltaLink"));
                    next = null;
                } 
                else {
                    next = null;
                }
                // a single object (a user's manager) is the one record of its answer
                final JSONArray values = ob.has("value") ? ob.getJSONArray("value") : new JSONArray().put(ob);
                for (int i = 0; i < values.length(); ++i) {
                    // For a request with a child request, this recursively fetches the child's
                    // pages before the listener receives anything for this record.
                    updateData(request, values.getJSONObject(i), restApiDataListener, applicationTokenCredentials);
                    // Stopping ends the current page and no further page is fetched.
                    if (restApiDataListener.isStopped()) {
                        next = null;
                        break;
                    }
                    ++c;
                }
                // The next request goes to the nextLink URL, and the query parameters of the first
                // call are dropped.
                request.setUrl(next);
                request.setQueryMap(new HashMap<>());
                request.removeQuery("$top");
            }
        }while(next != null || retry);
        return result;
    }
    
    /**
     * Hands a record of the request on to the listener. Where the request has a child request (run
     * once per record, its path values taken from the record's attributes), the child's records are
     * handed on as its relationship type says: CHILD the child's records with the values that the
     * child's transformer makes from the record (a member with its group), OPTIONAL_SIBLING the
     * record and the child's records, UPDATE_AND_PROCEED the record with the values that the child's
     * transformer makes from the child's records (a user with its manager). A child that is not
     * found (404) has no records.
     */
    private void updateData(final RestAPIRequest request, final JSONObject record, final RestAPIDataListener restApiDataListener, final ApplicationTokenCredentials applicationTokenCredentials) throws Exception {
        final RestAPIRequest child = request.getChildRequest();
        if (child == null) {
            restApiDataListener.updateData(record);
            return;
        }
        // Each child path value is set from the record attribute named in the child's attribute
        // map; optString gives "" when the record lacks that attribute. This changes the shared
        // child request, and the clone made next takes its state from it.
        for (Map.Entry<String, String> param : child.getAttributesMap().entrySet()) {
            child.setPathValue(param.getKey(), record.optString(param.getValue()));
        }
        // The clone switches to the parent's base URL. It gets a new header map holding the
        // child's headers overlaid by the parent's, so an Authorization header refreshed by a 401
        // retry also reaches the child's calls.
        final RestAPIRequest call = child.clone();
        call.setUrl(call.getUrl().replace(child.getBaseUrl(), request.getBaseUrl()));
        call.setBaseUrl(request.getBaseUrl());
        call.setHeadersMap(new HashMap<>(child.getHeadersMap()));
        call.getHeadersMap().putAll(request.getHeadersMap());
        final JSONArray children = new JSONArray();
        try {
            // The child's records are gathered into children, and its DELTA_LINK result is
            // discarded. Because isStopped is delegated, stopping the outer listener also stops
            // the child's paging.
            this.getObjects(call, new RestAPIDataListener() {
                public void updateData(JSONObject data) {
                    children.put(data);
                }

                public boolean isStopped() {
                    return restApiDataListener.isStopped();
                }
            }, applicationTokenCredentials);
        } catch (MSRestAPIException e) {
            // a 404 is known by its reason: the exception's code is set to retry native for it
            if (!"not found".equals(e.getErrorMessage())) {
                throw e;
            }
        }
        // The parent record is always passed on before any child record. Any type other than CHILD
        // or UPDATE_AND_PROCEED, including an unrecognised one, behaves like OPTIONAL_SIBLING: the
        // parent is passed on unchanged, followed by each child record.
        ReportHandler.RelationShipType type = ReportHandler.RelationShipType.getRelationShipType(child.getRelationShipType());
        if (type != ReportHandler.RelationShipType.CHILD) {
            for (int i = 0; type == ReportHandler.RelationShipType.UPDATE_AND_PROCEED && i < children.length(); i++) {
                carry(child, children.getJSONObject(i), record);
            }
            restApiDataListener.updateData(record);
        }
        for (int i = 0; type != ReportHandler.RelationShipType.UPDATE_AND_PROCEED && i < children.length(); i++) {
            if (type == ReportHandler.RelationShipType.CHILD) {
                carry(child, record, children.getJSONObject(i));
            }
            restApiDataListener.updateData(children.getJSONObject(i));
        }
    }

    /**
     * Puts into the target the values that the request's transformer makes from the source (the
     * keys that it adds to it).
     */
    private static void carry(final RestAPIRequest request, final JSONObject source, final JSONObject target) throws JSONException {
        // Keys that the transformer output shares with the source are skipped, so only newly made
        // keys are copied, overwriting any key of the same name in the target. Without a
        // transformer nothing is copied.
        if (request.getJsonTransformer() != null) {
            final JSONObject made = request.getJsonTransformer().transformToNew(source);
            for (String key : made.keySet()) {
                if (!source.has(key)) {
                    target.put(key, made.get(key));
                }
            }
        }
    }

    /**
     * Unlike the listener version, this does no retry: an error response is logged and thrown as
     * an MSRestAPIException.
     */
    public JSONArray getObjects(final RestAPIRequest request) throws Exception {
        final JSONArray objects = new JSONArray();
        final RestAPIService restApiService = this.getNewRestAPIService(request.getBaseUrl(), request.getHeadersMap().get("BEARER_TOKEN"), request.getProxy());
        request.setRestApiService(restApiService);
        String next = null;
        do {
            // Unlike the listener version, callRequest runs before each page is sent.
            request.callRequest();
            final Call<ResponseBody> call1 = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
            final Response<ResponseBody> execute = call1.execute();
            if (execute.errorBody() != null) {
                this.logger.info(execute.errorBody().string());
                throw new MSRestAPIException(execute.code(), execute.message(), new Exception(execute.message()));
            }
            final JSONObject ob = new JSONObject(execute.body().string());
            next = (ob.has("@odata.nextLink") ? ob.getString("@odata.nextLink") : null);
            // getJSONArray throws a JSONException when a page has no value array, so answers made
            // of a single object are not accepted here.
            final JSONArray values = ob.getJSONArray("value");
            for (int i = 0; i < values.length(); ++i) {
                objects.put((Object)values.getJSONObject(i));
            }
            request.setUrl(next);
            // Only $top is removed; the query map is kept for later pages.
            request.removeQuery("$top");
        } while (next != null);
        return objects;
    }
    
    /**
     * Sends one request and returns the whole response body parsed as one JSON object, with no
     * paging and no retry. An error response is logged and thrown as an MSRestAPIException.
     */
    public JSONObject getObject(final RestAPIRequest request) throws Exception {
        final RestAPIService restApiService = this.getNewRestAPIService(request.getBaseUrl(), request.getHeadersMap().get("BEARER_TOKEN"), request.getProxy());
        request.setRestApiService(restApiService);
        request.callRequest();
        final Call<ResponseBody> call1 = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
        final Response<ResponseBody> execute = call1.execute();
        if (execute.errorBody() != null) {
            this.logger.info(execute.errorBody().string());
            throw new MSRestAPIException(execute.code(), execute.message(), new Exception(execute.message()));
        }
        return new JSONObject(execute.body().string());
    }
    
    public void getObjects(final RestAPIRequest request, final RestAPIRequest leadingRequest, final RestAPIDataListener restApiDataListener) throws Exception {
        final RestAPIService restApiService = this.getNewRestAPIService(request.getBaseUrl(), request.getHeadersMap().get("BEARER_TOKEN"), request.getProxy());
        request.setRestApiService(restApiService);
        request.callRequest();
        this.getResponse(request);
        final Call<ResponseBody> call1 = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
        final Response<ResponseBody> execute = call1.execute();
        final JSONObject ob = new JSONObject(execute.body().string());
        final JSONArray values = ob.getJSONArray("value");
        for (int i = 0; i < values.length(); ++i) {
            restApiDataListener.updateData(values.getJSONObject(i));
            leadingRequest.setPathValue("", "");
            final Call<ResponseBody> call2 = restApiService.getRawjson(leadingRequest.getUrl(), leadingRequest.getQueryMap(), leadingRequest.getHeadersMap());
            final Response<ResponseBody> execute2 = call2.execute();
            final JSONObject ob2 = new JSONObject(execute2.body().string());
        }
    }
    
    /**
     * Fallback for response types that collectData does not name; here it fetches nothing and
     * returns null.
     */
    @Override
    protected JSONObject customCollectData(final RestAPIRequest request, final RestAPIDataListener restAPIDataListener) {
        return null;
    }
    
    @Override
    public JSONObject collectData(final RestAPIRequest request, final RestAPIDataListener restApiDataListener, final ApplicationTokenCredentials applicationTokenCredentials) throws Exception {
        switch (request.getResponseType()) {
            case JSONObject: {
                return this.getObjects(request, restApiDataListener, applicationTokenCredentials);
            }
            case JSONArray:
            case IMAGE: {
                return null;
            }
            case CSV: {
                // The true third argument is passed to the inherited parser as is.
                return this.parseCSVResponseToJSON(request,restApiDataListener, true);
            }
            default: {
                return this.customCollectData(request, restApiDataListener);
            }
        }
    }
    
    static {
        MSRestAPIDataCollector.restApiDataCollector = null;
    }
}
