/*
 * Contract for one workflow step, which is started and then reports completion.
 */
package com.calvodex.rmp.workflow;

public interface TaskManager {

	void startTask(long OperationId, Object workflowData, String remoteHostId);

	void onTaskComplete(long OperationId, String remoteHostId);
}
