package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step run as a PowerShell cmdlet in a session of the task (subclasses pick the session:
 * Exchange Online, MSOnline). The cmdlet text names its parameters as %name% placeholders,
 * %identity% for the object and %params% for the parameters not named in it.
 */
public class CmdletImpl extends SubOperationImpl implements SubOperationInterface {

    protected static final Logger LOGGER = Logger.getLogger("O365Logger");

    protected final O365SessionHandler.SessionInfo sessionInfo;
    protected final boolean hasDynamicData;

    public CmdletImpl(Long subOperationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean hasDynamicData) {
        super(subOperationId, cmdlet);
        this.sessionInfo = sessionInfo;
        this.hasDynamicData = hasDynamicData != null && hasDynamicData;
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

    public O365SessionHandler.SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String getCmdlet() {
        return name;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty() || "null".equalsIgnoreCase(value);
    }

    private static String quote(String value) {
        return "\"" + value.replace("`", "``").replace("\"", "`\"").replace("$", "`$") + "\"";
    }

    private static String toPowerShell(Parameter parameter, String value) {
        ColumnDataType type = parameter.getDataType();
        if (parameter.isCloseWithQuotes()) {
            return quote(value);
        }
        if (type == ColumnDataType.BOOLEAN) {
            return Boolean.parseBoolean(value) || "1".equals(value) ? "$true" : "$false";
        }
        if (type == ColumnDataType.INVERTED_BOOLEAN) {
            return Boolean.parseBoolean(value) || "1".equals(value) ? "$false" : "$true";
        }
        return value;
    }

    /**
     * The cmdlet for the input object: each parameter's value (the input's, else its default)
     * goes into its %name% placeholder, or is appended to %params% as -name value; a parameter
     * without value becomes $null when nullable and is left out otherwise. With dynamic data,
     * %attribute% macros of the cmdlet take the input's values. The attributes set are put in
     * result as ATTRIBUTES, and the default values of output parameters as those outputs.
     */
    public String constructCmdlet(JSONObject inputObj, JSONObject result) throws Exception {
        String cmdlet = getCmdlet();
        if (inputObj.has("Identity")) {
            cmdlet = cmdlet.replace("%identity%", quote(inputObj.optString("Identity")));
        }
        StringBuilder params = new StringBuilder();
        List<String> attributesModified = new ArrayList<>();
        boolean identityAppended = false;
        for (Parameter parameter : getParameterList()) {
            String paramName = parameter.getName();
            String cmdletParamName = parameter.getCmdletParamName() != null ? parameter.getCmdletParamName().toLowerCase() : paramName.toLowerCase();
            if (parameter.isIgnored() || "-".equals(cmdletParamName) || (identityAppended && parameter.isIdentity())) {
                continue;
            }
            String value = inputObj.optString(paramName, null);
            if (isBlank(value)) {
                value = parameter.getDefaultValue();
            }
            String placeholder = "%" + cmdletParamName + "%";
            String psValue = null;
            if (!isBlank(value)) {
                psValue = toPowerShell(parameter, value);
                identityAppended |= parameter.isIdentity();
            } else if (parameter.isNullable()) {
                psValue = parameter.getDataType() == ColumnDataType.EMPTY_STRING_ALLOWED ? "\"\"" : "$null";
            }
            if (parameter.isMacroReplacementOnly()) {
                cmdlet = cmdlet.replace(placeholder, value != null ? value : "");
                continue;
            }
            if (cmdlet.contains(placeholder)) {
                if (psValue != null) {
                    cmdlet = cmdlet.replace(placeholder, " " + psValue + " ");
                } else {
                    cmdlet = cmdlet.replace("-" + cmdletParamName + " " + placeholder, "").replace(placeholder, "");
                }
            } else if (psValue != null) {
                params.append(" -").append(cmdletParamName).append(' ').append(psValue);
            }
            if (psValue != null && !parameter.isIdentity() && parameter.isIncludeInSummaryView()) {
                attributesModified.add(parameter.getNameWithCase());
            }
        }
        if (hasDynamicData) {
            for (String key : JSONObject.getNames(inputObj) != null ? JSONObject.getNames(inputObj) : new String[0]) {
                cmdlet = cmdlet.replace("%" + key.toLowerCase() + "%", inputObj.optString(key));
            }
        }
        cmdlet = cmdlet.replace("%params%", params.toString());
        // any placeholder still left has no value
        cmdlet = cmdlet.replaceAll("%([^\\s%]+)%", Matcher.quoteReplacement("$null"));
        result.put("ATTRIBUTES", new JSONArray(attributesModified));
        for (Parameter parameter : getParameterList()) {
            if (getOutputParams().contains(parameter.getName()) && StringUtils.isNotBlank(parameter.getDefaultValue())) {
                result.put(parameter.getName(), parameter.getDefaultValue());
            }
        }
        LOGGER.log(Level.INFO, "Cmdlet :: {0}", cmdlet.replaceAll("(?i)(-(new)?password\\s+)(\"(`.|[^\"`])*\"|\\S+)", "$1********"));
        return cmdlet;
    }

    /**
     * Puts the outputs the cmdlet returned into result and sets IS_ERROR and STATUS.MESSAGE from
     * the session's error, if any.
     */
    @SuppressWarnings("unchecked")
    public void updateResult(Hashtable partial, NativeException nativeException, JSONObject result) throws JSONException {
        if (partial != null) {
            for (Map.Entry<Object, Object> entry : ((Hashtable<Object, Object>) partial).entrySet()) {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        JSONObject error = nativeException != null ? nativeException.getErrorMessage() : null;
        JSONObject status = result.optJSONObject("STATUS") != null ? result.getJSONObject("STATUS") : new JSONObject();
        status.put("MESSAGE", error != null ? error.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure") : "o365.mgmt.common.success");
        result.put("STATUS", status);
        result.put("IS_ERROR", error != null);
        result.put("ERROR_TYPE", 0);
    }
}
