/*
 * Holds the config of a data source keyed by the id passed to the parent constructor.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.management.input.InputHandler;

import org.json.JSONObject;

public class TPDataBaseConfigImpl extends DataSourceConfigImpl {
    TPDataBaseConfigImpl(Long configId) {
        super(configId);
    }

    /**
     * Reads nothing: the JSON object and input handler are ignored.
     */
    @Override
    public void readObjects(JSONObject jObj, InputHandler inputHandler) throws Exception {
    }
}
