/*
 * Records a rollback operation as unstarted in the preparing-data state, counts the data it
 * covers, stores the task input and then hands completion to the base workflow manager. A failure
 * at any step is only logged, and the task is then not completed.
 */
package com.calvodex.rmp.rollback;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.workflow.TaskManager;
import com.calvodex.rmp.workflow.WorkflowManager;

import org.json.JSONObject;

/**
 * <code>RollbackDataManager</code> is the workflow task that prepares the data of a rollback operation.
 */
public class RollbackDataManager extends WorkflowManager  implements TaskManager{

	@Override
	public void startTask(long operationId, Object dataObj, String generateTaskID)
	{
		try {
			JSONObject dataJSON = new JSONObject(dataObj.toString());
			
			// The task input must carry domain and operationId as longs; getLong throws otherwise
			// and the task stops before any status is written.
			OperationInfo rollbackInfo = new OperationInfo(dataJSON.getLong("domain"), OperationType.Rollback, generateTaskID, StatusId.PreparingData.value, dataJSON.getLong("operationId"));
			rollbackInfo.status = OperationStatus.UnStarted;
			RollbackUtil.updateOperationInfoStatus(rollbackInfo);
			
			// Update Total Data Count For Current Operation
			RollbackUtil.getDataCount(dataJSON.getLong("domain"), rollbackInfo, dataJSON);
			
			// Update Data.
			updateData(operationId,dataJSON.toString());
			
			// After Task Operation is Over Call
			onTaskComplete(operationId, generateTaskID);
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RollbackDataManager.StartTask %s",e));
		}
	}

	@Override
	public void onTaskComplete(long operationId, String generateTaskID)
	{
		try {
			// Exceptions from the base completion are logged and swallowed, so startTask never
			// sees them.
			super.onTaskComplete(operationId,generateTaskID);
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RollbackDataManager.OnTaskCompletion %s",e));
		}
	}
}
