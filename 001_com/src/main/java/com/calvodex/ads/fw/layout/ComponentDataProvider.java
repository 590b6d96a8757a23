package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Builds the data model of a layout component. The class is named in
 * ADSLayoutModules.DATA_PROVIDER_CLASS and is created with its no-argument constructor.
 */
public interface ComponentDataProvider {

    JSONObject getDataModel(HttpServletRequest request, JSONObject params);

    /** Whether the last getDataModel call found data that a generator can turn into a component. */
    boolean isDataAvailable();
}
