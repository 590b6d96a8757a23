/*
 * Runs an ordered list of operations against a single input object and folds their outcomes into
 * one result Hashtable. The result holds STATUS, ATTRIBUTES, RESULT_ATTRIBUTES and
 * EXECUTION_DETAILS, plus JOB_ERROR when errors decide the status. These are the same keys
 * ManagementTask's execution loop reads. Operations are appended with addOperation, and the run
 * stops early on stopTask or on a failing operation that requests a break.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.management.operation.OperationInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskImpl implements TaskInterface {

    public List<OperationInterface> list = new ArrayList<>();
    private Long taskId;
    public boolean isStopping;

    public TaskImpl(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Hashtable executeOperation(JSONObject inputObj) {
        Hashtable result = new Hashtable();
        JSONArray executionStatus = new JSONArray();
        JSONArray validationStatus = new JSONArray();
        Hashtable resultAttributes = new Hashtable();
        List<String> attributes = new ArrayList();
        int errorCount = 0;
        int nativeErrorCount = 0;
        int opearationRunCount = 0;
        Boolean scheduleTask = Boolean.FALSE;
        for (OperationInterface operationHandler : list) {
            if (isStopping)
                break;
            String msg = null;
            // error starts true, so an operation that throws counts as failed and still triggers
            // breakOnFailure.
            boolean error = true;
            Hashtable operationResult = null;
            try {
                operationHandler.validate(inputObj);

                operationResult = operationHandler.executeOperation(inputObj);

                error = (Boolean) operationResult.remove("IS_ERROR");

                // A delay-capable operation that fails because the user object was not found makes
                // the whole object PAUSE, so it can be retried later.
                if (error && operationHandler.isDelayOperation() && operationResult.containsKey("STATUS_MSG") && operationResult.get("STATUS_MSG").toString().equalsIgnoreCase("o365.native.exception.user_object_not_found"))
                    scheduleTask = Boolean.TRUE;

                errorCount += error ? 1 : 0;
                // This runs before ATTRIBUTES is removed, so the per-operation status still
                // carries it. The call also removes STATUS_MSG and ERROR_TYPE, which keeps them
                // out of resultAttributes.
                executionStatus.put(updateOperationStatus(operationResult, operationHandler));
                ArrayList<String> array1 = (ArrayList) operationResult.remove("ATTRIBUTES");
                if (array1 != null) {
                    attributes.addAll(array1);
                }
                resultAttributes.putAll(operationResult);
                // Only errors reported through IS_ERROR count here; thrown exceptions raise
                // errorCount alone.
                nativeErrorCount += error ? 1 : 0;

            } catch (NullPointerException nullEx) {
                errorCount++;
                LOGGER.log(Level.INFO, "",nullEx);
            } catch (Exception e) {
                errorCount++;
                LOGGER.log(Level.INFO, "Can be ignored for sucessfully executed Tasks", e);
                msg = StringUtils.isNotBlank(e.getMessage())?e.getMessage():new JSONArray().put("o365.delegation.hdt_audit.stopped").toString();
            }
            // Every operation that runs adds a validation entry, and msg stays null when nothing
            // was thrown.
            validationStatus.put(updateOperationStatus(msg, operationHandler));
            opearationRunCount++;
            if (error && operationHandler.breakOnFailure()) {
                break;
            }
        }
        int status;
        JSONArray taskStatus = executionStatus.length() > 0 ? executionStatus : validationStatus;
        // Consider three operations where one reports IS_ERROR: errorCount and nativeErrorCount
        // are both 1, so the object gets PARTIAL_SUCCESS with JOB_ERROR. If one throws and another
        // succeeds, nativeErrorCount is 0 and execution entries exist, so the object is a SUCCESS.
        // If all of them throw, the result is FAILURE.
        if (errorCount == 0 || (nativeErrorCount == 0 && executionStatus.length() > 0)) {
            status = TaskStatus.getStatusCode(TaskStatus.SUCCESS);
        } else {
            result.put("JOB_ERROR", true);
            if (errorCount == opearationRunCount) {
                status = TaskStatus.getStatusCode(TaskStatus.FAILURE);
            } else {
                status = TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS);
            }
        }
        // PAUSE overrides the computed status, but any JOB_ERROR flag already set remains.
        if (scheduleTask) {
            status = TaskStatus.getStatusCode(TaskStatus.PAUSE);
        }
        result.put("ATTRIBUTES", attributes);
        result.put("RESULT_ATTRIBUTES", resultAttributes);
        result.put("EXECUTION_DETAILS", taskStatus);
        result.put("STATUS", status);
        return result;
    }

    private JSONObject updateOperationStatus(Hashtable result, OperationInterface executingOperation) {
        JSONObject operationStatus = new JSONObject();
        try {
            operationStatus.put("OPERATION_TITLE", executingOperation.getOperationTitle());
            operationStatus.put("ATTRIBUTES", result.get("ATTRIBUTES"));
            operationStatus.put("MESSAGE", result.remove("STATUS_MSG"));
            operationStatus.put("ERROR_TYPE", result.remove("ERROR_TYPE"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "TaskImpl - > updateOperationStatus", e);
        }
        return operationStatus;
    }

    private JSONObject updateOperationStatus(Object msg, OperationInterface executingOperation) {
        JSONObject operationStatus = new JSONObject();
        try {
            operationStatus.put("OPERATION_TITLE", executingOperation.getOperationTitle());
            operationStatus.put("MESSAGE", msg);
            // Used for the validation entries, so ERROR_TYPE is always 1 there, even when msg is
            // null.
            operationStatus.put("ERROR_TYPE", 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "TaskImpl - > updateOperationStatus", e);
        }
        return operationStatus;
    }


    @Override
    public void stopTask() {
        // Checked before each operation; the operation already running is not interrupted.
        isStopping = true;
    }

    @Override
    public void addOperation(OperationInterface operation) {
        list.add(operation);
    }

}
