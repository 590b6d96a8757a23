/*
 * Builds one HTTP request per input object from a shared template request and sends it with an
 * application token for the step's account. The template's headers and query are copied into new
 * maps, so values set for one input object are not added to the template's maps. Each parameter
 * goes to one place, checked in this order: a URL placeholder, then the POST body, then the query
 * for other methods. A RestAPIException marks the step failed with its message, while other
 * exceptions leave executeOperation.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;
import com.calvodex.o365.server.rules.Rule;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonParser;
import org.json.JSONObject;

/**
 * A step run as a Microsoft REST API call with the account's application token. Each parameter
 * with a value goes into its {name} placeholder of the URL, else into the query (GET) or the body
 * (POST; shaped by the JSON transformer when the parameters have transformer models). The output
 * parameters are read from the response.
 */
public class RestImpl extends SubOperationImpl implements SubOperationInterface {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    private final RestAPIRequest request;
    private final String url;

    public RestImpl(Long subOperationId, RestAPIRequest request, String url) {
        // The step's name is the request's name, or the URL when the request has none.
        super(subOperationId, request.getName() != null ? request.getName() : url);
        this.request = request;
        this.url = url;
    }

    protected Rule valueRule;
    protected Rule availabilityRule;

    public Rule getValueRule() {
        return valueRule;
    }

    public void setValueRule(Rule valueRule) {
        this.valueRule = valueRule;
    }

    public Rule getAvailabilityRule() {
        return availabilityRule;
    }

    public void setAvailabilityRule(Rule availabilityRule) {
        this.availabilityRule = availabilityRule;
    }

    public void validate(JSONObject inputObj) throws Exception {
        SubOperationInterface.validateRules(inputObj, availabilityRule, valueRule);
    }

    /**
     * As in CmdletImpl, the text "null" in any case counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isEmpty() || "null".equalsIgnoreCase(value);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject result = super.executeOperation(inputObj);
        String fullUrl = url.startsWith("http") || request.getBaseUrl() == null ? url : request.getBaseUrl() + url;
        RestAPIRequest call = new RestAPIRequest(request.getBaseUrl(), fullUrl);
        call.setType(request.getType());
        call.setResponseType(request.getResponseType());
        call.setName(request.getName());
        call.setProxy(request.getProxy());
        call.setHeadersMap(new HashMap<>(request.getHeadersMap()));
        call.setQueryMap(new HashMap<>(request.getQueryMap()));
        // Path values start empty for each call, so none carry over between input objects.
        call.setPathValues(new HashMap<>());

        JSONObject body = new JSONObject();
        for (Parameter parameter : getParameterList()) {
            if (parameter.isIgnored()) {
                continue;
            }
            String value = inputObj.optString(parameter.getName(), null);
            if (isBlank(value)) {
                value = parameter.getDefaultValue();
            }
            // A parameter with no input or default value is dropped unless it is nullable;
            // nullable ones go on with a blank value.
            if (isBlank(value) && !parameter.isNullable()) {
                continue;
            }
            String restName = parameter.getRestApiParamName() != null ? parameter.getRestApiParamName() : parameter.getName();
            String placeholder = "{" + restName + "}";
            // The placeholder is looked for in fullUrl, and a blank nullable value fills it with
            // an empty string.
            if (fullUrl.contains(placeholder)) {
                call.setPathValue(placeholder, isBlank(value) ? "" : value);
            } else if (call.getType() == RestMethod.POST) {
                // In a POST body, a blank nullable value is sent as JSON null.
                body.put(restName, isBlank(value) ? JSONObject.NULL : value);
            } else if (!isBlank(value)) {
                // For non-POST methods, blank values are never added to the query, even when
                // nullable.
                call.setQuery(restName, value);
            }
        }
        if (call.getType() == RestMethod.POST) {
            // The transformer reshapes the flat body. The org.json result is then reparsed into a
            // Gson object, the type setPayload takes.
            JSONObject payload = getJsonTransformer() != null ? getJsonTransformer().transformToNew(body) : body;
            call.setPayload(JsonParser.parseString(payload.toString()).getAsJsonObject());
        }

        JSONObject response = new JSONObject();
        try {
            URL target = new URL(call.getUrl());
            String resource = target.getProtocol() + "://" + target.getHost() + "/";
            String token = MSRestAPIAuthentication.getAppToken(getAccountId(), null, false).getToken(resource);
            RestAPIUtil.makeRestCall(token, response, call, getAccountId());
            // Only declared output parameters found at the top level of the response are copied.
            for (String output : getOutputParams()) {
                if (response.has(output)) {
                    result.put(output, response.get(output));
                }
            }
            result.getJSONObject("STATUS").put("MESSAGE", "o365.mgmt.common.success");
        } catch (RestAPIException e) {
            LOGGER.log(Level.INFO, "REST sub-operation " + getSubOperationId() + " failed with status " + e.getStatusCode(), e);
            result.put("IS_ERROR", true);
            // Unlike a thrown step in OperationImpl, a REST failure reports ERROR_TYPE 0 with the
            // exception's message.
            result.put("ERROR_TYPE", 0);
            result.getJSONObject("STATUS").put("MESSAGE", e.getMessage());
        }
        return result;
    }
}
