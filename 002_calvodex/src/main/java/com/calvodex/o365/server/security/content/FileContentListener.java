/*
 * A RestAPILifeCycleListener whose updateData ignores its input and whose isStopped returns false
 * on every call.
 */
package com.calvodex.o365.server.security.content;

import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;

import org.json.JSONObject;

public class  FileContentListener
extends ContentAbstractListener implements RestAPILifeCycleListener {

    @Override
    public void updateData(JSONObject jsonObject) {

    }

    @Override
    public boolean isStopped() {
        return false;
    }




}
