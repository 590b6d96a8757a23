package com.calvodex.o365.server.management.task.operation;

import org.json.JSONObject;

/**
 * One operation of a management task (e.g. "set mailbox quota"): it runs its sub-operations
 * (cmdlets or REST calls) against one input object and returns the outcome. A failing operation
 * marked breakOnFailure stops the task for that object; a delayed operation runs at its
 * scheduled time instead of at once.
 */
public interface OperationInterface {

    public String getOperationTitle();

    public void setOperationTitle(String operationTitle);

    public boolean breakOnFailure();

    public void setBreakOnFailure(boolean breakOnFailure);

    public Boolean isDelayOperation();

    public void setDelayOperation(Boolean delayOperation);

    /**
     * The outcome for the input object: IS_ERROR, STATUS (MESSAGE) and the output parameters
     * the sub-operations returned.
     */
    public JSONObject executeOperation(JSONObject inputObj) throws Exception;
}
