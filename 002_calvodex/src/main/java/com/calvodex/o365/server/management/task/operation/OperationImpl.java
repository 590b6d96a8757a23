/*
 * Runs a list of sub-operations in the order they were added against one input object, and folds
 * their result objects into one. Each sub-operation is validated and then executed. Any exception
 * from either step becomes an error result instead of escaping, so one failing step does not end
 * the loop. Output parameters that a step returns are written both into the operation's result and
 * back into the caller's input object, which is how later steps read values that earlier ones
 * produced. DETAILS and ATTRIBUTES from all steps are joined in order, and the last failing step
 * decides the error type and message.
 */
package com.calvodex.o365.server.management.task.operation;

import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default operation: runs its sub-operations in order against the input object. The outputs
 * of a sub-operation are put into the input for the ones after it; a failing sub-operation marked
 * breakOnFailure stops the rest. The operation fails when one of its sub-operations fails.
 */
public class OperationImpl implements OperationInterface {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    protected final Long operationId;
    protected String operationTitle;
    protected boolean breakOnFailure;
    /**
     * Starts as FALSE, and the setter maps null to FALSE, so this class's own methods keep it
     * non-null.
     */
    protected Boolean delayOperation = Boolean.FALSE;
    protected List<SubOperationInterface> executors = new ArrayList<>();

    public OperationImpl(Long operationId) {
        this.operationId = operationId;
    }

    @Override
    public String getOperationTitle() {
        return operationTitle;
    }

    @Override
    public void setOperationTitle(String operationTitle) {
        this.operationTitle = operationTitle;
    }

    @Override
    public boolean breakOnFailure() {
        return breakOnFailure;
    }

    @Override
    public void setBreakOnFailure(boolean breakOnFailure) {
        this.breakOnFailure = breakOnFailure;
    }

    @Override
    public Boolean isDelayOperation() {
        return delayOperation;
    }

    @Override
    public void setDelayOperation(Boolean delayOperation) {
        this.delayOperation = delayOperation != null ? delayOperation : Boolean.FALSE;
    }

    /**
     * Adds a sub-operation; they run in the order added.
     */
    public void addExecutor(SubOperationInterface executor) {
        executors.add(executor);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray attributes = new JSONArray();
        JSONArray details = new JSONArray();
        boolean isError = false;
        int errorType = 0;
        String message = null;
        for (SubOperationInterface executor : executors) {
            JSONObject subResult;
            try {
                // Validation runs first, so a step whose rules reject the input never executes.
                // The rule failure's message, a JSON array string from validateRules, ends up as
                // STATUS.MESSAGE.
                executor.validate(inputObj);
                subResult = executor.executeOperation(inputObj);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Sub-operation " + executor.getSubOperationId() + " of " + operationTitle + " failed", e);
                // A step that throws is reported as ERROR_TYPE 1 with the exception message, or
                // with the generic failure key when that message is blank.
                subResult = new JSONObject();
                subResult.put("IS_ERROR", true);
                subResult.put("ERROR_TYPE", 1);
                subResult.put("STATUS", new JSONObject().put("MESSAGE", StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "o365.mgmt.common.failure"));
            }
            boolean subError = subResult.optBoolean("IS_ERROR");
            JSONObject status = subResult.optJSONObject("STATUS");
            if (subError) {
                isError = true;
                // Later failures overwrite earlier ones. If step A fails with ERROR_TYPE 2 and
                // message X, and step B then fails with no STATUS, the operation ends with type 1
                // and a null message, which falls back to the failure key below.
                errorType = subResult.optInt("ERROR_TYPE", 1);
                message = status != null ? status.optString("MESSAGE", null) : null;
            }
            // DETAILS is read with getJSONArray, so a step must store it as an array; this runs
            // outside the try, so any other type makes the whole operation throw.
            if (status != null && status.has("DETAILS")) {
                JSONArray subDetails = status.getJSONArray("DETAILS");
                for (int i = 0; i < subDetails.length(); i++) {
                    details.put(subDetails.get(i));
                }
            }
            JSONArray subAttributes = subResult.optJSONArray("ATTRIBUTES");
            if (subAttributes != null) {
                for (int i = 0; i < subAttributes.length(); i++) {
                    attributes.put(subAttributes.get(i));
                }
            }
            for (String output : executor.getOutputParams()) {
                if (subResult.has(output)) {
                    result.put(output, subResult.get(output));
                    // Writing into inputObj changes the caller's object, and only the names the
                    // step declares in getOutputParams are copied.
                    inputObj.put(output, subResult.get(output));
                }
            }
            // Only the failing step's own breakOnFailure stops the loop here; outputs and details
            // of the steps already run stay in the result.
            if (subError && executor.breakOnFailure()) {
                break;
            }
        }
        JSONObject status = new JSONObject();
        status.put("MESSAGE", isError ? (message != null ? message : "o365.mgmt.common.failure") : "o365.mgmt.common.success");
        if (details.length() > 0) {
            status.put("DETAILS", details);
        }
        result.put("IS_ERROR", isError);
        // Stays 0 when no step failed.
        result.put("ERROR_TYPE", errorType);
        result.put("STATUS", status);
        // ATTRIBUTES is always present, as an empty array when no step reported any.
        result.put("ATTRIBUTES", attributes);
        return result;
    }
}
