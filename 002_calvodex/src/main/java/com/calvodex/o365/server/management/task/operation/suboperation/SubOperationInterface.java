package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Rule;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of a management operation as TaskUtils builds it (a cmdlet or a REST call): its
 * account, parameters, output parameters, rules and type, and the run against one input object.
 */
public interface SubOperationInterface {

    public Long getSubOperationId();

    public Long getAccountId();

    public void setAccountId(Long accountId);

    public boolean breakOnFailure();

    public void setBreakOnFailure(boolean breakOnFailure);

    public List<Parameter> getParameterList();

    public void setParameterList(List<Parameter> parameterList);

    public List<String> getOutputParams();

    public void setOutputParams(List<String> outputParams);

    public JSONTransformer getJsonTransformer();

    public void setJsonTransformer(JSONTransformer jsonTransformer);

    public Rule getValueRule();

    public void setValueRule(Rule valueRule);

    public Rule getAvailabilityRule();

    public void setAvailabilityRule(Rule availabilityRule);

    public int getSubOperationType();

    public void setSubOperationType(int subOperationType);

    /**
     * Throws when the input object does not satisfy the step's availability rule or a value
     * condition (the message is a JSON array of the i18n key and details).
     */
    public void validate(JSONObject inputObj) throws Exception;

    /**
     * The check behind validate: fails with the availability rule when the input does not meet
     * it, and with the list of [field, message] pairs whose value conditions fail.
     */
    public static void validateRules(JSONObject inputObj, Rule availabilityRule, Rule valueRule) throws Exception {
        if (availabilityRule != null && !availabilityRule.validate(inputObj)) {
            throw new Exception(new JSONArray().put("o365.mgmt.error_msg.error.mandatory_attib_missing").put(availabilityRule).toString());
        }
        JSONArray paramVsError = new JSONArray();
        if (valueRule != null) {
            for (Condition c : valueRule.getConditions()) {
                String field = c.getField();
                if (inputObj.has(field) && !c.validate(inputObj.get(field))) {
                    paramVsError.put(new JSONArray().put(field).put(c.getErrorMsg() == null ? "o365.mgmt.error_msg.error.incorrect_value" : c.getErrorMsg()));
                }
            }
        }
        if (paramVsError.length() > 0) {
            throw new Exception(paramVsError.toString());
        }
    }

    /**
     * The step's result object: IS_ERROR, ERROR_TYPE, STATUS (MESSAGE, DETAILS) and the outputs.
     */
    public JSONObject executeOperation(JSONObject inputObj) throws Exception;
}
