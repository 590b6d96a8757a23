package com.calvodex.rmp.ad.gpo.manager;

import org.json.JSONObject;

/**
 * Renders a group policy preference whose properties need more than the generic display, into
 * the properties of returnObject.
 */
public interface SpecialPreferenceHandler {
    void handleSpecialPreference(JSONObject preference, JSONObject properties) throws Exception;
}
