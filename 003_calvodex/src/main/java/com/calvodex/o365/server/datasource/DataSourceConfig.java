package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.management.input.InputHandler;

import org.json.JSONObject;

/**
 * A data source handler (O365DataSourceTypes.HANDLER_CLASS or O365DataSourceConfig.HANDLER_CLASS);
 * implementations have a public constructor taking an ADSResourceBundle.
 */
public interface DataSourceConfig {

    /**
     * The configuration of the data source from its rows (O365DataSourceConfig and the rows of
     * its kind).
     */
    JSONObject getConfiguration(DataObject dataObject) throws Exception;

    /**
     * Reads the objects that the configuration names and gives each to the input handler.
     */
    void readObjects(JSONObject configuration, InputHandler inputHandler) throws Exception;
}
