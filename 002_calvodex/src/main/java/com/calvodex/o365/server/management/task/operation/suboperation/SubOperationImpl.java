package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.common.JSONTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a management operation (a cmdlet or a REST call) with its parameters, its output
 * parameters and its type. executeOperation returns the step's result object: IS_ERROR,
 * ERROR_TYPE and STATUS (MESSAGE, DETAILS), plus the output parameters read.
 */
public abstract class SubOperationImpl {

    /**
     * Kind of the step, as the TYPE column of a sub-operation stores it.
     */
    public enum Type {
        CREATE(1),
        ADD(202);

        private final int value;
        private static final Map<Integer, Type> LOOKUP = new HashMap<>();

        static {
            for (Type type : values()) {
                LOOKUP.put(type.value, type);
            }
        }

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type stored as the value, null for any other value.
         */
        public static Type get(int value) {
            return LOOKUP.get(value);
        }
    }

    protected final Long subOperationId;
    protected String name;
    protected int subOperationType;
    protected List<Parameter> parameterList = new ArrayList<>();
    protected List<String> outputParams = new ArrayList<>();
    protected Long accountId;
    protected boolean breakOnFailure;
    protected JSONTransformer jsonTransformer;

    protected SubOperationImpl(Long subOperationId, String name) {
        this.subOperationId = subOperationId;
        this.name = name;
    }

    public Long getSubOperationId() {
        return subOperationId;
    }

    public String getName() {
        return name;
    }

    public int getSubOperationType() {
        return subOperationType;
    }

    public void setSubOperationType(int subOperationType) {
        this.subOperationType = subOperationType;
    }

    public List<Parameter> getParameterList() {
        return parameterList;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList != null ? parameterList : new ArrayList<>();
    }

    public List<String> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<String> outputParams) {
        this.outputParams = outputParams != null ? outputParams : new ArrayList<>();
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public boolean breakOnFailure() {
        return breakOnFailure;
    }

    public void setBreakOnFailure(boolean breakOnFailure) {
        this.breakOnFailure = breakOnFailure;
    }

    public JSONTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    public void setJsonTransformer(JSONTransformer jsonTransformer) {
        this.jsonTransformer = jsonTransformer;
    }

    public String[] getOutputParamsAsArray() {
        return outputParams.toArray(new String[0]);
    }

    /**
     * A fresh result object, not yet in error; subclasses run the step and fill it.
     */
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject result = new JSONObject();
        result.put("IS_ERROR", false);
        result.put("ERROR_TYPE", 0);
        result.put("STATUS", new JSONObject());
        return result;
    }

    /**
     * Sets the outcome of a step that ran several times (one entry of details per run, e.g.
     * [group, message]): IS_ERROR, ERROR_TYPE and STATUS.DETAILS.
     */
    public void updateResult(JSONObject result, JSONArray details, boolean isError, int errorType) throws JSONException {
        result.put("IS_ERROR", isError);
        result.put("ERROR_TYPE", errorType);
        JSONObject status = result.optJSONObject("STATUS") != null ? result.getJSONObject("STATUS") : new JSONObject();
        status.put("DETAILS", details);
        status.put("MESSAGE", isError ? "o365.mgmt.common.failure" : "o365.mgmt.common.success");
        result.put("STATUS", status);
    }
}
