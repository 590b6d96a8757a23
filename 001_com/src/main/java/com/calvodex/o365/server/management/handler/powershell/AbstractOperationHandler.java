/*
 * Runs one task execution on its own thread. initTask reads ids, the session and the job from the
 * request JSON, loads the task's title, identifier attribute, input provider and cmdlet handlers,
 * marks the execution running and sets the job total. run then takes input objects one at a time
 * and runs every cmdlet against the PowerShell session of its type. It merges the outputs with the
 * input fields and records a result or an error for each object. When input runs out or stopTask
 * sets the flag, releaseResources frees the session and completes the job. initTask must run
 * before start, since run and releaseResources read the fields it sets.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.server.management.ManagementJob;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.input.TaskInputProvider;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AbstractOperationHandler extends Thread
{
	public static Logger logger = Logger.getLogger("O365TaskLogger");

	public static Logger nativeLogger = Logger.getLogger("NativeLogger");
	/**
	 * Volatile so that a stopTask call from another thread is seen by the loop; it is checked only
	 * between objects, so the object in progress still finishes.
	 */
	public volatile Boolean isStopping = false;
	public Long o365AccountId;
	public Long userId;
	public Long taskExecutionId;
	public O365SessionHandler.SessionInfo sessionInfo;
	public Long taskId;
	public JSONObject operationDetails;
	public Long operationId;
	public List<CmdletHandler> cmdletHandler;
	public String taskName;
	public String objectIdentifier;
	public TaskInputProvider inputProvider;
	
	public ManagementJob managementJob;

	public static void log(Level level, String message)
	{
		nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
	}

	/**
	 * Maps 1 to FINE, 2 to INFO, 3 to WARNING and 4 to SEVERE; any other number logs nothing.
	 */
	public static void log(int level, String message)
	{
		if (level == 1)
		{
			nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 2)
		{
			nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 3)
		{
			nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 4)
		{
			nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
	}

	@Override
	public void run()
	{
		while (hasNext() && !isStopping)
		{
			try
			{
				HashMap<String, String> inputObject = getNextInputObject();
				// One NativeException collects native errors from every cmdlet run for this object
				// and is handed to updateResult with the merged output.
				NativeException nativeException = new NativeException();
				Hashtable result = new Hashtable();
				// Cmdlets run in list order, and putAll lets a later cmdlet's value replace an
				// earlier one under the same key.
				for (CmdletHandler handler : cmdletHandler)
				{
					String cmdlet = handler.getCmdletForInput(inputObject);

					Hashtable partial = null;
					switch (handler.sessionType)
					{
					case EXCHANGE:
						partial = PSNativeHandler.executeExchangeCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), nativeException, PSNativeHandler.proxyConfigured);
						break;
					case MSOL:
						partial = PSNativeHandler.executeMSOnlineCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), nativeException);
						break;
					case AZURE:
						partial = PSNativeHandler.executeAzureADCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), nativeException);
					}
					// A null partial result adds nothing, so the other cmdlets' outputs are still
					// merged.
					if (partial != null)
					{
						result.putAll(partial);
					}
				}
				// Input values only fill keys the cmdlets did not return; for example, input
				// {Name:a, Mail:x} with output {Mail:y} gives {Mail:y, Name:a}.
				for (Map.Entry<String, String> e : inputObject.entrySet())
				{
					if (!result.containsKey(e.getKey()))
					{
						result.put(e.getKey(), e.getValue());
					}
				}
				updateResult(result, nativeException);
			}
			catch (Exception e)
			{
				// Any failure marks the current object as an error and removes it, so the loop
				// moves on to the next object instead of ending.
				e.printStackTrace();
				updateErrorMessage(e);
			}
		}
		// Reached both when input runs out and after a stop request.
		releaseResources();
	}

	/**
	 * Every getLong and getString call throws if its key is absent, and SESSION_INFO and JOB must
	 * hold objects of the cast types. The job total is the number of object ids the input provider
	 * loaded.
	 */
	public void initTask(JSONObject requestProps)
			throws Exception
	{
		this.taskId = Long.valueOf(requestProps.getLong("TASK_ID"));
		this.o365AccountId = Long.valueOf(requestProps.getLong("O365_ACCOUNT_ID"));
		this.userId = Long.valueOf(requestProps.getLong("USER_ID"));
		this.taskExecutionId = Long.valueOf(requestProps.getLong("TASK_EXECUTION_ID"));
		this.sessionInfo = ((O365SessionHandler.SessionInfo) requestProps.get("SESSION_INFO"));
		this.operationDetails = requestProps.getJSONObject("OPERATION_DETAILS");
		this.operationId = Long.valueOf(this.operationDetails.getLong("OPERATION_ID"));
		JSONObject taskDetails = TaskUtils.getTask(this.taskId);
		this.taskName = taskDetails.getString("TASK_TITLE");
		this.objectIdentifier = taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
		this.inputProvider = new TaskInputProvider(this.taskExecutionId);
		this.cmdletHandler = TaskUtils.getCmdletConstructorForUser(this.operationId, this.userId, taskDetails.optString("OBJECT_TYPE"), this.sessionInfo, this.inputProvider.csvOptions);

		// The thread name embeds the session info's string form, which is also what
		// releaseResources logs.
		setName("TaskId:" + this.taskId + " Sid : " + this.sessionInfo);

		TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.RUNNING, "Task is running Running");
		this.managementJob = ((ManagementJob) requestProps.get("JOB"));
		this.managementJob.setTotal((long) this.inputProvider.objectIds.size());
	}

	public boolean hasNext()
	{
		return this.inputProvider.hasNext();
	}

	public HashMap<String, String> getNextInputObject()
	{
		return this.inputProvider.next();
	}

	/**
	 * Sets isStopping, releases the session, removes finished tasks from the pool, marks the
	 * execution finished and completes the job.
	 */
	public void releaseResources()
	{
		this.isStopping = true;
		this.sessionInfo.releaseSession();
		logger.log(Level.INFO, "Releasing session for user ::" + this.userId + ", session id: " + this.sessionInfo);
		ManagementThreadPool.removeFinishedTasks();
		TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.FINISHED, "Task is finished");
		this.managementJob.completeJob();
	}

	/**
	 * Only sets the flag; run notices it before taking the next object and then releases resources
	 * itself.
	 */
	public void stopTask()
	{
		this.isStopping = true;
	}

	public Thread.State getThreadState()
	{
		return super.getState();
	}

	/**
	 * Unlike updateResult, this also adds one to the job's error count.
	 */
	public void updateErrorMessage(Exception e)
	{
		this.inputProvider.updateCurrentObjectState(true, e.getMessage());
		this.inputProvider.remove();

		this.managementJob.increaseErrorCount();
	}

	public void updateResult(Hashtable result, NativeException exception)
	{
		this.inputProvider.updateCurrentObject(result, true, exception, this);
		this.inputProvider.remove();
	}
}
