package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the operations of a management task in order against one input object and folds their
 * outcomes into one status: SUCCESS, PARTIAL_SUCCESS, FAILURE, or PAUSE when a delayed operation
 * did not find the object yet (it is run again later).
 */
public class TaskImpl implements TaskInterface {

    private final Long taskId;
    private final List<OperationInterface> operations = new ArrayList<>();
    private volatile boolean isStopping;
    private String taskName;
    private Integer taskType;
    private String objectType;

    public TaskImpl(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }

    @Override
    public Hashtable executeOperation(JSONObject inputObj) {
        Hashtable result = new Hashtable();
        JSONArray executionStatus = new JSONArray();
        Hashtable resultAttributes = new Hashtable();
        List<String> attributes = new ArrayList<>();
        int errorCount = 0;
        int runCount = 0;
        boolean pause = false;
        for (OperationInterface operation : operations) {
            if (isStopping) {
                break;
            }
            boolean error = true;
            JSONObject operationStatus = new JSONObject();
            try {
                operationStatus.put("OPERATION_TITLE", operation.getOperationTitle());
                JSONObject operationResult = operation.executeOperation(inputObj);
                error = operationResult.optBoolean("IS_ERROR");
                JSONObject status = operationResult.optJSONObject("STATUS");
                String message = status != null ? status.optString("MESSAGE", null) : null;
                if (error && Boolean.TRUE.equals(operation.isDelayOperation()) && "o365.native.exception.user_object_not_found".equalsIgnoreCase(message)) {
                    pause = true;
                }
                operationStatus.put("MESSAGE", message);
                operationStatus.put("ERROR_TYPE", operationResult.optInt("ERROR_TYPE"));
                JSONArray operationAttributes = operationResult.optJSONArray("ATTRIBUTES");
                // the result view and its export read the attributes as list text ([A, B])
                operationStatus.put("ATTRIBUTES", operationAttributes == null ? null : operationAttributes.toList().toString());
                if (operationAttributes != null) {
                    for (int i = 0; i < operationAttributes.length(); i++) {
                        attributes.add(operationAttributes.getString(i));
                    }
                }
                for (String key : JSONObject.getNames(operationResult) != null ? JSONObject.getNames(operationResult) : new String[0]) {
                    if (!"IS_ERROR".equals(key) && !"STATUS".equals(key) && !"ERROR_TYPE".equals(key) && !"ATTRIBUTES".equals(key)) {
                        resultAttributes.put(key, operationResult.get(key));
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Task " + taskId + ": operation " + operation.getOperationTitle() + " failed", e);
                try {
                    operationStatus.put("MESSAGE", StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : new JSONArray().put("o365.delegation.hdt_audit.stopped").toString());
                    operationStatus.put("ERROR_TYPE", 1);
                } catch (Exception ignored) {
                    LOGGER.log(Level.FINE, "", ignored);
                }
            }
            executionStatus.put(operationStatus);
            errorCount += error ? 1 : 0;
            runCount++;
            if (error && operation.breakOnFailure()) {
                break;
            }
        }
        int status;
        if (errorCount == 0) {
            status = TaskStatus.getStatusCode(TaskStatus.SUCCESS);
        } else {
            result.put("JOB_ERROR", true);
            status = errorCount == runCount ? TaskStatus.getStatusCode(TaskStatus.FAILURE) : TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS);
        }
        if (pause) {
            status = TaskStatus.getStatusCode(TaskStatus.PAUSE);
        }
        result.put("ATTRIBUTES", attributes);
        result.put("RESULT_ATTRIBUTES", resultAttributes);
        result.put("SUB_OPERATION_DETAILS", executionStatus);
        result.put("STATUS", status);
        return result;
    }

    @Override
    public void stopTask() {
        isStopping = true;
    }

    @Override
    public void addOperation(OperationInterface provOperation) {
        operations.add(provOperation);
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public Integer getTaskType() {
        return taskType;
    }

    @Override
    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    @Override
    public String getObjectType() {
        return objectType;
    }

    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }
}
