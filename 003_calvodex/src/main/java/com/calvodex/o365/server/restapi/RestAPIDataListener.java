package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

/**
 * Receives the records a collector reads from a REST response, one JSONObject each; a collector
 * stops paging once isStopped returns true.
 */
public interface RestAPIDataListener {

    public void updateData(JSONObject data);

    public boolean isStopped();
}
