package com.calvodex.rmp.rollback;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.workflow.TaskManager;
import com.calvodex.rmp.workflow.WorkflowManager;

import org.json.JSONObject;

/**
 * <code>RollbackManager</code> is the workflow task of the rollback step; it completes right after
 *  checking that the task input is valid JSON.
 */
public class RollbackManager extends WorkflowManager  implements TaskManager {
	
	/**
	 * Passes no data on. Only a JSON parse failure stops completion, and that failure is logged
	 * rather than thrown.
	 */
	@Override
	public void startTask(long operationId, Object dataObj, String generateTaskID)
	{
		try {
			// Parsing fails for invalid task input.
			new JSONObject(dataObj.toString());
			
			// After Task Operation is Over Call
			onTaskComplete(operationId, generateTaskID);
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RollbackManager.StartTask %s",e));
		}
	}

	@Override
	public void onTaskComplete(long operationId, String generateTaskID)
	{
		try {
			// Errors from the base completion are only logged.
			super.onTaskComplete(operationId,generateTaskID);
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RollbackManager.OnTaskCompletion %s",e));
		}
	}

}
