package com.calvodex.o365.server.db;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns a collected attribute value into the form that its column stores.
 */
public interface DataHandlerInterface {

    Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * The value of the attribute in the data object, in the form of the column's data type.
     */
    Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject);

    /**
     * As above; for Elasticsearch the value takes the form that the index stores.
     */
    Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, Boolean isElasticSearch);
}
