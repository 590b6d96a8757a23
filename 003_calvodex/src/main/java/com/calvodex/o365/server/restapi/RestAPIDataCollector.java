package com.calvodex.o365.server.restapi;

import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import org.json.JSONObject;

/**
 * Reads the data of a request and passes each record to the listener; the request's
 * ResponseType decides how the body is read.
 */
public interface RestAPIDataCollector {

    public JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, ApplicationTokenCredentials credentials) throws Exception;
}
