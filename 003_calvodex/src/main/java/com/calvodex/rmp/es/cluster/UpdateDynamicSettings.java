/*
 * Sends Elasticsearch setting changes through the low-level REST client and turns the HTTP outcome
 * into Success or Failed JSON responses. The updateSettings overloads either write an index
 * template (PUT /_template/{name}) that carries settings for matching index patterns, or update
 * existing indexes (PUT /{index}/_settings). updateClusterSetting writes a transient cluster
 * setting. Each public method builds the JSON body, calls a private helper that returns a status
 * code, and maps 200 to Success. The index and cluster helpers also return 220 for a missing
 * index, which callers report as Success with the FAILED_APPLY_SETTINGS message; the template path
 * has no such case.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDynamicSettings {
    public static Logger logger = LogWriter.elasticsearch;

    /**
     * Elasticsearch setting keys for use as propertiesName or inside a settings object.
     */
    public static String minimumMasterNodes = "discovery.zen.minimum_master_nodes";
    public static String replica = "number_of_replicas";
    public static String unassignedNodeTimeout = "index.unassigned.node_left.delayed_timeout";
    public static String indexAllocationMaxRetries = "index.allocation.max_retries";
    public static String routingAllocationWatermarkLow = "cluster.routing.allocation.disk.watermark.low";
    public static String routingAllocationWatermarkHigh = "cluster.routing.allocation.disk.watermark.high";
    public static String routingAllocationIncludeRelocations = "cluster.routing.allocation.disk.include_relocations";
    public static String indexRoutingAllocationRequire = "index.routing.allocation.require._name";
    public static String clusterRoutingAllocationExclude = "cluster.routing.allocation.exclude._name";
    public static String indexRoutingAllocationExclude = "index.routing.allocation.exclude._name";
    public static String indexRoutingAllocationInclude = "index.routing.allocation.include._name";
    public static String clusterRoutingRebalanceEnable = "cluster.routing.rebalance.enable";

    /**
     * Writes a template holding one setting; for example, templateName tpl, propertiesName
     * number_of_replicas, value 1 and patterns [logs-*] send PUT /_template/tpl with
     * index_patterns [logs-*] and settings number_of_replicas set to the string 1. A PUT under an
     * existing template name replaces that template, so it keeps only what this body sends.
     */
    public static JSONObject updateSettings(String templateName, String propertiesName, String value, JSONArray patterns) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("index_patterns", patterns);
            requestBody.put("settings", new JSONObject().put(propertiesName, value));
            int responseCode = updateDynamicSettingTemplate(templateName, requestBody);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ESClusterUtil.responseBuilder("Success");
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        }

    }


    /**
     * Same as the one-setting form, but sends the caller's settings object as given, so several
     * settings reach the template in one request.
     */
    public static JSONObject updateSettings(String templateName, JSONObject settings, JSONArray patterns) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("index_patterns", patterns);
            requestBody.put("settings", settings);
            int responseCode = updateDynamicSettingTemplate(templateName, requestBody);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ESClusterUtil.responseBuilder("Success");
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        }

    }

    /**
     * Wraps one setting into a settings body and delegates to updateSettings(index, body); for
     * example, index logs-1 with number_of_replicas 0 sends PUT /logs-1/_settings with that key
     * set to the string 0.
     */
    public static JSONObject updateSettings(String index, String propertiesName, String value) {
        try {
            JSONObject body = new JSONObject();
            body.put("settings", new JSONObject().put(propertiesName, value));
            return updateSettings(index, body);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        }

    }

    /**
     * Maps the helper's code: 200 gives Success with no message, 220 gives Success carrying the
     * FAILED_APPLY_SETTINGS message, and any other code gives Failed.
     */
    public static JSONObject updateSettings(String index, JSONObject body) {
        try {
            int responseCode = updateDynamicSetting(index, body);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ESClusterUtil.responseBuilder("Success");
            } else if (responseCode == 220) {
                return ESClusterUtil.responseBuilder("Success", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        }
    }

    /**
     * Method to update a Dynamic Setting template of ElasticSearch
     *
     * @param templateName    - Template name to be updated
     * @param requestBody     - Request body of the template
     * @return responseCode of type integer
     */
    private static int updateDynamicSettingTemplate(String templateName, JSONObject requestBody) {
        try {
            Map<String, String> params = Collections.emptyMap();
            HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
            // The REST client raises error replies as exceptions, so any failure is logged and
            // reported as 400 rather than its real status.
            Response response = ESUtil.getRestClient().performRequest("PUT", "/_template/" + templateName, params, entity, new Header[0]);
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.severe("Exception in UpdateDynamicSettings.updateDynamicSettingTemplate(): " + e);
        }
        return HttpURLConnection.HTTP_BAD_REQUEST;
    }


    private static int updateDynamicSetting(String index, JSONObject requestBody) {
        try {
            Map<String, String> params = Collections.emptyMap();
            HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
            // The index text is placed into the path exactly as given.
            Response response = ESUtil.getRestClient().performRequest("PUT", "/" + index + "/_settings", params, entity, new Header[0]);
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.severe("Exception in UpdateDynamicSettings.updateDynamicSetting(): " + e);
            // 220 marks a missing index, which callers still treat as success
            if (e.getMessage().contains("index_not_found_exception") || e.getMessage().contains("index patterns are missing")) {
                return 220;
            }
        }
        return HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Writes one transient cluster setting, which Elasticsearch drops on a full cluster restart;
     * result codes map as in updateSettings(index, body).
     */
    public static JSONObject updateClusterSetting(String propertiesName, String value) {
        try {
            JSONObject body = new JSONObject();
            body.put("transient", new JSONObject().put(propertiesName, value));
            int responseCode = updateClusterSetting(body);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ESClusterUtil.responseBuilder("Success");
            } else if (responseCode == 220) {
                return ESClusterUtil.responseBuilder("Success", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        }
    }


    private static int updateClusterSetting(JSONObject body) {
        try {
            Map<String, String> params = Collections.emptyMap();
            HttpEntity entity = new NStringEntity(body.toString(), ContentType.APPLICATION_JSON);
            Response response = ESUtil.getRestClient().performRequest("PUT", "/_cluster/settings", params, entity, new Header[0]);
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.severe("Exception in UpdateDynamicSettings.updateDynamicSetting(): " + e);
            // Uses the same missing-index detection as updateDynamicSetting, so 220 here also
            // becomes Success with a warning message in updateClusterSetting.
            if (e.getMessage().contains("index_not_found_exception") || e.getMessage().contains("index patterns are missing")) {
                return 220;
            }
        }
        return HttpURLConnection.HTTP_BAD_REQUEST;
    }
}
