package com.calvodex.ads.fw.api;

import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Module-level calls on the remote Creator cloud API: the identity of the module (see
 * CreatorAPI.getCreatorDetails) is read from the settings, and the answer body is returned as JSON.
 */
public class CreatorAPIHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    private static CreatorAPI client(String module) throws Exception {
        JSONObject details = CreatorAPI.getCreatorDetails(module);
        return new CreatorAPI(details.getString("AUTH_TOKEN"), details.getString("OWNER_NAME"), details.getString("APP_LINK_NAME"));
    }

    /** All records of the module's view that match the criteria, keyed by form name as the API answers. */
    public static JSONObject getAllData(String module, String viewName, String criteria) throws Exception {
        JSONObject response = client(module).viewRecords(viewName, criteria);
        return body(response, "getAllData");
    }

    /** Sets the given values on the records of the module's form that match the criteria. */
    public static JSONObject updateData(String module, String formName, JSONObject params, String criteria) throws Exception {
        JSONObject response = client(module).updateRecord(formName, params, criteria);
        return body(response, "updateData");
    }

    private static JSONObject body(JSONObject response, String call) throws Exception {
        int code = response.getInt("RESPONSE_CODE");
        if (code != HttpURLConnection.HTTP_OK) {
            out.log(Level.INFO, "CreatorAPIHandler." + call + "(): HTTP " + code + " " + response.opt("RESPONSE_STR"));
            throw new Exception("Creator API answered " + code);
        }
        return new JSONObject(response.getString("RESPONSE_STR"));
    }
}
