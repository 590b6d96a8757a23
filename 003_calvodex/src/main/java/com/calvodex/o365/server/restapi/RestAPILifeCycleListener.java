package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

/**
 * A listener run by a queue (RestAPIQueue, ContentSearchQueue): the queue hands it its properties
 * with setProps, runs it, then calls onComplete, or onError when the run threw.
 */
public interface RestAPILifeCycleListener extends RestAPIDataListener, Runnable {

    public void setProps(JSONObject props) throws Exception;

    public void onError();

    public void onComplete();
}
