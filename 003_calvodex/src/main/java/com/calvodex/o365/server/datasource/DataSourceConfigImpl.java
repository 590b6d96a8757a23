/*
 * Builds the shared part of a data source's configuration JSON from the first O365DataSourceConfig
 * row and, when the DataObject holds it, the first O365DataSourceTypes row. Subclasses add their
 * own readObjects and reuse rb and configId.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Base of the data source handlers: the configuration columns that every kind shares.
 */
public abstract class DataSourceConfigImpl extends DataSourceConstants implements DataSourceConfig {

    protected ADSResourceBundle rb;

    /**
     * Set by the Long constructor, or else by the first getConfiguration call that finds a config
     * row; later calls keep that first value.
     */
    protected Long configId;

    public DataSourceConfigImpl() {
    }

    public DataSourceConfigImpl(ADSResourceBundle rb) {
        this.rb = rb;
    }

    public DataSourceConfigImpl(Long configId) {
        this.configId = configId;
    }

    /**
     * CONFIG_ID (also as DATA_SOURCE_CONFIG_ID), CONFIG_NAME, DATA_SOURCE_TYPE, CREATED_BY and
     * HANDLER_CLASS of the O365DataSourceConfig row, with DATA_SOURCE_NAME and
     * DATA_SOURCE_DISPLAY_NAME of its O365DataSourceTypes row when the rows hold one.
     */
    @Override
    public JSONObject getConfiguration(DataObject dataObject) throws Exception {
        JSONObject configuration = new JSONObject();
        Row config = dataObject.getFirstRow("O365DataSourceConfig");
        if (config != null) {
            // The id goes in under both keys, so callers may read either CONFIG_ID or
            // DATA_SOURCE_CONFIG_ID.
            configuration.put("CONFIG_ID", config.get("DATA_SOURCE_CONFIG_ID"));
            configuration.put("DATA_SOURCE_CONFIG_ID", config.get("DATA_SOURCE_CONFIG_ID"));
            configuration.put("CONFIG_NAME", config.get("CONFIG_NAME"));
            configuration.put("DATA_SOURCE_TYPE", config.get("DATA_SOURCE_TYPE"));
            // putOpt leaves the key out when the column is null, so absent creator or handler
            // values never appear as keys.
            configuration.putOpt("CREATED_BY", config.get("CREATED_BY"));
            configuration.putOpt("HANDLER_CLASS", config.get("HANDLER_CLASS"));
            if (configId == null) {
                // The cast expects the id column to hold a Long.
                configId = (Long) config.get("DATA_SOURCE_CONFIG_ID");
            }
        }
        // Checking the table first avoids asking for a table that the DataObject was fetched
        // without.
        if (dataObject.containsTable("O365DataSourceTypes")) {
            Row type = dataObject.getFirstRow("O365DataSourceTypes");
            if (type != null) {
                configuration.putOpt("DATA_SOURCE_NAME", type.get("NAME"));
                configuration.putOpt("DATA_SOURCE_DISPLAY_NAME", type.get("DISPLAY_NAME"));
            }
        }
        // With no config row and no types table, this is an empty object.
        return configuration;
    }
}
