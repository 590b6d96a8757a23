/*
 * Declares what a management task must offer: operations are added to it, executeOperation runs it
 * on a JSON input and returns a Hashtable, and stopTask halts it. Name, task type and object type
 * are plain properties behind getters and setters.
 */
package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface TaskInterface {
	
	public static final Logger LOGGER = Logger.getLogger("O365Logger");
	public static final int CREATE = 1;
	
	public Hashtable executeOperation(JSONObject inputObj);
	
	public void stopTask();
	
	public void addOperation(OperationInterface provOperation);

	public String getTaskName();

	public void setTaskName(String taskName);

	public Integer getTaskType();

	public void setTaskType(Integer taskType);

	public String getObjectType();

	public void setObjectType(String objectType);
}
