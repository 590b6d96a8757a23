/*
 * Starts and stops management task executions through ManagementThreadPool. executeTask builds the
 * task JSON from the execution row, adding its account id, user id, execution id and the
 * operation's required modules, and then queues it. getTaskExecutionDetails turns every failure
 * into null, and executeTask raises that as an exception. stopTask passes the id to
 * removeTaskFromQueue.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagementTaskHandler implements DBConstants {
    public static Logger logger = Logger.getLogger("O365TaskLogger");

    public static void executeTask(Long taskExecutionId) throws Exception{
        // Returns null when the row is not found or reading it fails, and then the task is not queued.
        JSONObject taskDetails = getTaskExecutionDetails(taskExecutionId);
        if (taskDetails == null) {
            throw new Exception("Task execution details could not be read for task execution id " + taskExecutionId);
        }

        ManagementThreadPool.addTaskToQueue(taskDetails);
    }

    public static JSONObject getTaskExecutionDetails(Long taskExecutionId){
        Criteria taskExecutionIdCrit = new Criteria(Column.getColumn(O365_TASK_EXECUTION_DETAILS, TASK_EXECUTION_ID), taskExecutionId, QueryConstants.EQUAL);
        try {
            DataObject taskDetails = DataAccess.get(O365_TASK_EXECUTION_DETAILS, taskExecutionIdCrit);
            // If no row matches, either getFirstRow or the get below fails, and the catch then
            // returns null.
            Row taskRow = taskDetails.getFirstRow(O365_TASK_EXECUTION_DETAILS);
            // The task definition comes from the task id stored on the execution row, and
            // execution-specific values are then added to it.
            JSONObject task = TaskUtils.getTask((Long)taskRow.get(TASK_ID));
            task.put(O365_ACCOUNT_ID, taskRow.get(O365_ACCOUNT_ID));
            task.put(USER_ID, taskRow.get(USER_ID));
            task.put(TASK_EXECUTION_ID, taskExecutionId);
            JSONObject operationDetail = task.getJSONObject("OPERATION_DETAILS");
            // Copied to the top level of the task JSON. A missing OPERATION_DETAILS or
            // REQUIRED_MODULES makes org.json throw, which also ends in null.
            task.put("REQUIRED_MODULES", operationDetail.get("REQUIRED_MODULES"));
            return task;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return null;
    }

    public static void stopTask(long taskExecutionId) {
        ManagementThreadPool.removeTaskFromQueue(taskExecutionId);
    }
}
