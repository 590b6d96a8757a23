package com.calvodex.o365.server.management.components;

import org.json.JSONObject;

/**
 * Contract to provide data to components.
 */
public interface ComponentDataProvider {

    /**
     * Returns the data for a component, built from the given report parameters.
     */
    JSONObject getReportData(JSONObject reportParams);
}
