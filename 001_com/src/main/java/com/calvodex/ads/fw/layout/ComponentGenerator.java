package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Turns the data model of a component into the model the client renders. The class is named in
 * ADSLayoutModules.GENERATOR_CLASS and is created with its no-argument constructor.
 */
public interface ComponentGenerator {

    JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception;
}
