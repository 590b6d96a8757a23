/*
 * Shared base for tasks that install, uninstall or upgrade an agent on a remote workstation,
 * reached by name with stored credentials. The constructor reads the connection details from
 * workstation properties. Callers then set optional pre- and post-action commands, extra
 * parameters, a restart flag and a generation ID before a subclass's execute runs. During execute,
 * executePreActionTasks and executePostActionTasks send RemoteCommand steps through
 * processRemoteProcessExecutionTasks, which routes each step to SSHHandler when isMac holds and to
 * WindowsHandler otherwise. The helpers write status keys into one Hashtable, and
 * storeAgentExecutionStatus later reads its EXECUTION_STATUS key to record the outcome.
 */
package com.calvodex.ads.fw.agent.installation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The <code>{@link AgentTask}</code> class is a abstract class which
 * needs to be implemented by classes which needs to perform agent
 * installation, uninstallation, upgradation on Windows or Mac workstations.
 *
 */
public abstract class AgentTask {

	/**
	 * Value 0 is the abort signal: processRemoteProcessExecutionTasks returns it when a
	 * stop-on-failure step fails or custom code throws, and the pre/post helpers compare against
	 * it to stop.
	 */
	public static final int STOP_FURTHER_INSTALLATION = 0;
	public static final int PREACTION_FAILED = 1;
	/**
	 * Returned by processRemoteProcessExecutionTasks after every step has run without an abort,
	 * for post-actions as well as pre-actions.
	 */
	public static final int PREACTION_SUCCESS = 2;
	public static final int POSTACTION_FAILED = 3;
	public static final int INSTALLATION_SUCCESSFUL = 4;
	public static final int INSTALLATION_FAILED = 5;
	public static final int UNINSTALLATION_SUCCESSFUL = 6;
	public static final int UNINSTALLATION_FAILED = 7;
	public static final int UPGRADATION_SUCCESSFUL = 8;
	public static final int UPGRADATION_FAILED = 9;
	public static final int RESTART_FAILED = 10;
	public static final int RESTART_DOWN_FAILED = 11;
	public static final int RESTART_UP_FAILED = 12;
	public static final int RESTART_SUCCESSFUL = 13;
	public static final int EXECUTION_CANCELLED = 14;
	public static final int EXECUTION_NOT_STARTED = 15;
	public static final int EXECUTION_SUCCESSFUL = 16;
	public static final int NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS = 17;
	public static final int AGENT_ALREADY_INSTALLED = 18;
	public static final int EXECUTION_FAILED = 19;
	public static final int AGENT_NOT_INSTALLED_FOR_UNINSTALLATION = 20;
	public static final int TIME_EXCEEDED = 21;
	public static final int ERROR_SUCCESS_REBOOT_REQUIRED = 22;
	public static final int ERROR_INVALID_DATA  = 23;
	public static final int ERROR_INVALID_PARAMETER  = 24;
	public static final int ERROR_INSTALL_SERVICE_FAILURE  = 25;
	public static final int ERROR_INSTALL_USEREXIT  = 26;
	public static final int ERROR_INSTALL_FAILURE  = 27;
	public static final int ERROR_INSTALL_SUSPEND  = 28;
	public static final int ERROR_UNKNOWN_FEATURE  = 29;
	public static final int ERROR_UNKNOWN_COMPONENT  = 30;
	public static final int ERROR_UNKNOWN_PROPERTY  = 31;
	public static final int ERROR_INVALID_HANDLE_STATE  = 32;
	public static final int ERROR_BAD_CONFIGURATION  = 33;
	public static final int ERROR_INDEX_ABSENT  = 34;
	public static final int ERROR_INSTALL_SOURCE_ABSENT  = 35;
	public static final int ERROR_INSTALL_PACKAGE_VERSION  = 36;
	public static final int ERROR_PRODUCT_UNINSTALLED  = 37;
	public static final int ERROR_BAD_QUERY_SYNTAX  = 38;
	public static final int ERROR_INVALID_FIELD  = 39;
	public static final int ERROR_INSTALL_ALREADY_RUNNING  = 40;
	public static final int ERROR_INSTALL_PACKAGE_OPEN_FAILED  = 41;
	public static final int ERROR_INSTALL_PACKAGE_INVALID  = 42;
	public static final int ERROR_INSTALL_UI_FAILURE  = 43;
	public static final int ERROR_INSTALL_LOG_FAILURE  = 44;
	public static final int ERROR_INSTALL_LANGUAGE_UNSUPPORTED  = 45;
	public static final int ERROR_INSTALL_TRANSFORM_FAILURE  = 46;
	public static final int ERROR_INSTALL_PACKAGE_REJECTED  = 47;
	public static final int ERROR_FUNCTION_NOT_CALLED  = 48;
	public static final int ERROR_FUNCTION_FAILED  = 49;
	public static final int ERROR_INVALID_TABLE  = 50;
	public static final int ERROR_DATATYPE_MISMATCH  = 51;
	public static final int ERROR_UNSUPPORTED_TYPE  = 52;
	public static final int ERROR_CREATE_FAILED  = 53;
	public static final int ERROR_INSTALL_TEMP_UNWRITABLE  = 54;
	public static final int ERROR_INSTALL_PLATFORM_UNSUPPORTED  = 55;
	public static final int ERROR_INSTALL_NOTUSED  = 56;
	public static final int ERROR_PATCH_PACKAGE_OPEN_FAILED  = 57;
	public static final int ERROR_PATCH_PACKAGE_INVALID  = 58;
	public static final int ERROR_PATCH_PACKAGE_UNSUPPORTED  = 59;
	public static final int ERROR_INVALID_COMMAND_LINE  = 60;
	public static final int ERROR_INSTALL_REMOTE_DISALLOWED  = 61;
	public static final int ERROR_SUCCESS_REBOOT_INITIATED  = 62;
	public static final int ERROR_PATCH_TARGET_NOT_FOUND  = 63;
	
	public static final String INSTALL = "install";
	public static final String UNINSTALL = "uninstall";
	public static final String UPGRADE = "upgrade";
	public static final String WINDOWS_OS = "windows";
	public static final String MAC_OS = "mac";
	
	/**
	 * The constructor replaces these initial values with getProperty results, which are null for
	 * missing keys, so the "" defaults do not survive a missing OBJECT_GUID or WORKSTATION_IP.
	 */
	protected String machineName = null;
	protected String workstationGUID = "";
	protected String domainName = null;
	protected String userName = null;
	protected String password = null;
	protected String os = null;
	protected String workstationIP = "";
	/**
	 * Null means no steps: the matching execute*ActionTasks method then returns true without
	 * touching the status table.
	 */
	protected RemoteCommand preActions = null;
	protected RemoteCommand postActions = null;
	protected boolean restartNeeded = false;
	protected Properties agentProperties = null;
	protected ArrayList<String> additionalParameters = null;
	protected String executionStatus = "";
	protected int generationID;
	protected Properties workstationProp = null;
	
	/**
	 * workstationProp must be non-null. It is also kept whole because isAgentInstalled and
	 * storeAgentExecutionStatus pass it on to AgentNativeHandler and InstallationUtil.
	 */
	protected AgentTask(Properties workstationProp, Properties agentProperties) {
		this.machineName = workstationProp.getProperty("WORKSTATION_NAME");
		this.workstationGUID = workstationProp.getProperty("OBJECT_GUID");
		this.domainName = workstationProp.getProperty("DOMAIN_NAME");
		this.userName = workstationProp.getProperty("USERNAME");
		this.password = workstationProp.getProperty("PASSWORD");
		this.os = workstationProp.getProperty("OS");
		this.workstationIP = workstationProp.getProperty("WORKSTATION_IP");
		this.agentProperties = agentProperties;
		this.workstationProp = workstationProp;
	}
	
	/**
	 * Entry method to be called to perform the task.
	 * @return Hashtable - execution status details
	 */
	public abstract Hashtable execute();
	
	public void setPreActions(RemoteCommand preActions) {
		this.preActions = preActions;
	}

	public void setPostActions(RemoteCommand postActions) {
		this.postActions = postActions;
	}

	/**
	 * The list reference is stored as given, so changes the caller makes to it before execute are
	 * seen by the task.
	 */
	public void setAdditionalParameters(ArrayList<String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public void setIsRestartNeeded(boolean restartNeeded) {
		this.restartNeeded = restartNeeded;
	}

	public void setGenerationID(int generationID) {
		this.generationID = generationID;
	}

	public String getWorkstationGUID() {
		return workstationGUID;
	}

	public int getGenerationID() {
		return generationID;
	}

	/** 
	 * Execute pre-actions
	 * @param returnStatusProp
	 * @return boolean - true if pre-action is success, false otherwise
	 */
	protected boolean executePreActionTasks(Hashtable<String, Object> returnStatusProp) {
		// Writes PREACTION_STATUS with one message per step, and on abort also sets
		// EXECUTION_STATUS to PREACTION_FAILED, so the subclass can stop and hand the same table
		// to storeAgentExecutionStatus.
		Logger logger = Logger.getLogger("ADSAgentInstall");
		if(this.preActions != null)
		{
			logger.log(Level.INFO, "PreActions execution started in : "+this.machineName);
			ArrayList preActionExecutionStatus = new ArrayList();
			int returnedPreActionStatus = processRemoteProcessExecutionTasks(this.preActions, preActionExecutionStatus);
			returnStatusProp.put("PREACTION_STATUS", preActionExecutionStatus);
	
			// Only the abort value counts as failure; any other return, including whatever custom
			// code returns, is treated as success.
			if(returnedPreActionStatus == STOP_FURTHER_INSTALLATION)
			{
				returnStatusProp.put("EXECUTION_STATUS", PREACTION_FAILED);
				return false;
			}
		}
		return true;
	}
	
	/** 
	 * Execute post-actions
	 * @param returnStatusProp
	 * @return boolean - true if post-action is success, false otherwise
	 */
	protected boolean executePostActionTasks(Hashtable<String, Object> returnStatusProp){
		// Same flow as the pre-action helper, but a failure is recorded as POSTACTION_FAILED,
		// which storeAgentExecutionStatus still counts as a successful operation.
		Logger logger = Logger.getLogger("ADSAgentInstall");
		if(this.postActions != null)
		{
			logger.log(Level.INFO, "PostActions execution started in : "+this.machineName);
			ArrayList postActionExecutionStatus = new ArrayList();
			int returnedPostActionStatus = processRemoteProcessExecutionTasks(this.postActions, postActionExecutionStatus);
			returnStatusProp.put("POSTACTION_STATUS", postActionExecutionStatus);
	
			if(returnedPostActionStatus == STOP_FURTHER_INSTALLATION)
			{
				returnStatusProp.put("EXECUTION_STATUS", POSTACTION_FAILED);
				return false;
			}
		}
		return true;
	}

	/** 
	 * Query the workstation to get the uninstall string.If the uninstall string present means then the product is installed.
	 * @return boolean - true if agent is already installed, false otherwise
	 */
	protected boolean isAgentInstalled()
	{
		// The agent counts as installed only when the uninstall string found by display name
		// contains the configured AGENT_GUID; a lookup exception leaves the output null, so the
		// result is false.
		String agentGUID = agentProperties.getProperty("AGENT_GUID");
		String agentDisplayName = agentProperties.getProperty("AGENT_DISPLAY_NAME");
		String outputMessage = null;
		try {
			outputMessage = AgentNativeHandler.getUninstallString(workstationProp, domainName, agentDisplayName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(outputMessage != null && outputMessage.contains(agentGUID)){
			return true;
		}
		return false;
	}
	
	/** 
	 * Restarts the workstation.Currently uses "shutdown /t 0 /r /f" operation to restart the workstation.After restarting,it checks whether the workstation is accessible via its name, within 15 minutes.
	 * @return int - status
	 */
	protected int restartWorkstation(){
		// Stays RESTART_FAILED if issuing the restart command throws, since the catch returns it
		// unchanged.
		int applyRestartStatus = RESTART_FAILED;
		try{
			if(isMac()){
				applyRestartStatus = SSHHandler.executeCommand(this.machineName,this.userName,this.password,"");
			}
			else{
				applyRestartStatus = WindowsHandler.executeCommand(this.machineName,this.userName,this.password,"shutdown /t 0 /r /f", true);
			}
		}catch(Exception e){
			e.printStackTrace();
			return applyRestartStatus;
		}
		// Any handler status other than EXECUTION_SUCCESSFUL means the restart was not issued, so
		// polling is skipped.
		if(applyRestartStatus != EXECUTION_SUCCESSFUL){
			return RESTART_FAILED;
		}
		InetAddress dcInetAddr = null;
		// Both phases share one 900-second budget counted in 15-second steps. If the host never
		// stops answering, each pass sleeps 15 s and adds 15, so elapsed goes 15, 30 and on to 915
		// after 61 passes, which ends the first loop.
		int pingWaitTime = 15;
		int maxWaitTime = 900;
		int currentElapsedTime = 0;
		try {
			dcInetAddr = InetAddress.getByName(this.machineName);
			// wait for the workstation to go down
			while(currentElapsedTime <= maxWaitTime){
				// The first failed reachability check, with a 15000 ms timeout, is taken to mean
				// the host has gone down.
				if(!dcInetAddr.isReachable(pingWaitTime*1000)){
					break;
				}
				else{
					Thread.sleep(pingWaitTime*1000);
					currentElapsedTime = currentElapsedTime + pingWaitTime;
				}
			}
			// Only reachable without a break while running out of budget gets past 900 here; a
			// host that went down always leaves the loop with elapsed still within budget.
			if(currentElapsedTime > maxWaitTime){
				return RESTART_DOWN_FAILED;
			}
			// wait for the workstation to come back up
			while(currentElapsedTime <= maxWaitTime){
				// The up phase resumes from the elapsed time the down phase left. If the host went
				// down at 30, checks are counted at 30, 45 and on through 900, 59 in all. There is
				// no sleep here, so the only delay between checks is the time isReachable itself
				// takes to give up.
				if(dcInetAddr.isReachable(pingWaitTime*1000)){
					return RESTART_SUCCESSFUL;
				}
				else{
					currentElapsedTime = currentElapsedTime + pingWaitTime;
				}
			}
			return RESTART_UP_FAILED;
		}catch(UnknownHostException entryAbsent){
			return RESTART_FAILED;
		}catch (IOException e) {
			e.printStackTrace();
			return RESTART_UP_FAILED;
		}catch(Exception e){
			e.printStackTrace();
			return RESTART_FAILED;
		}
	}
	
	/** 
	 * Execute the PreActions and PostActions task .
	 * @param executionTaskObj
	 * @param executionStatusList
	 * @return int - status
	 */
	protected int processRemoteProcessExecutionTasks(RemoteCommand executionTaskObj, ArrayList executionStatusList)
	{
		Logger logger = Logger.getLogger("ADSAgentInstall");
		// When custom code is configured it replaces the step list entirely. Its return value goes
		// back unchanged, and an exception leaves the abort value in place while adding a failure
		// message.
		if(executionTaskObj.isToUseCustomizedCode())
		{
			int executionStatus = STOP_FURTHER_INSTALLATION;
			try
			{
				logger.log(Level.INFO, "Custom code going to be called for the Preactions in "+this.machineName);
				executionStatus = executionTaskObj.executeCustomizedCode();
				executionStatusList.add("Customized code called successfully. ");
			}
			catch(Exception e)
			{
				executionStatusList.add("Customized code execution failed. ");
				e.printStackTrace();
			}
			return executionStatus;
		}
		// Steps are picked for this workstation's OS string and run in list order. A failed step
		// without isStopExecutionOnFailure only adds a message, and the loop moves on.
		ArrayList<RemoteCommand.ExecutionTask> executionTasks = executionTaskObj.getExecutionTasks(this.os);
		logger.log(Level.INFO, "Pre/Post actions execution started in "+this.machineName);
		// This initial value is never returned, because each step overwrites it and the method
		// ends with PREACTION_SUCCESS.
		int returnStatus = RESTART_FAILED;
		for(int i=0;i<executionTasks.size();i++)
		{
			// copy file
			if(executionTasks.get(i).operation == 0)
			{
				String filename = executionTasks.get(i).value1;
				String locationInWorkstation = executionTasks.get(i).value2;
				// The copy calls are not inside a try, unlike the command and copy-then-execute
				// steps, so a runtime exception from either handler propagates out of this method.
				returnStatus = EXECUTION_FAILED;
				if(isMac())
					returnStatus = SSHHandler.copyFileToWorkstation(machineName, userName,password,filename,locationInWorkstation);
				else
					returnStatus = WindowsHandler.copyFileToWorkstation(machineName, userName,password, filename, locationInWorkstation, true);
				if(returnStatus == EXECUTION_SUCCESSFUL)
				{
					logger.log(Level.INFO, "Copied "+filename+" to the location "+locationInWorkstation+". ");
					executionStatusList.add("Copied "+filename+" to the location "+locationInWorkstation+". ");
				}
				else
				{
					executionStatusList.add("Copy task failed("+filename+" to the location "+locationInWorkstation+"). ");
					if(executionTasks.get(i).isStopExecutionOnFailure)
					{
						logger.log(Level.INFO, "Copy task failed ("+filename+" to the location "+locationInWorkstation+"). Going to stop further execution. ");
						return STOP_FURTHER_INSTALLATION;
					}
					logger.log(Level.INFO, "Copy task failed("+filename+" to the location "+locationInWorkstation+"). ");
				}
			}
			// execute command
			else if(executionTasks.get(i).operation == 1)
			{
				String commandToExecute = executionTasks.get(i).value1;
				// Preset to failure so that an exception caught below is reported as a failed
				// step.
				returnStatus = EXECUTION_FAILED;
				try {
					if(isMac())
						returnStatus = SSHHandler.executeCommand(this.machineName,this.userName,this.password,commandToExecute);
					else
						returnStatus = WindowsHandler.executeCommand(this.machineName,this.userName,this.password,commandToExecute,true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(returnStatus == EXECUTION_SUCCESSFUL)
				{
					logger.log(Level.INFO, "Executed the command ("+commandToExecute+") successfully. ");
					executionStatusList.add("Executed the command ("+commandToExecute+") successfully. ");
				}
				else
				{
					executionStatusList.add("Execution of the command ("+commandToExecute+") failed. ");
					if(executionTasks.get(i).isStopExecutionOnFailure)
					{		
						logger.log(Level.INFO, "Execution of the command ("+commandToExecute+") failed. Going to stop further execution.");
						return STOP_FURTHER_INSTALLATION;
					}
					logger.log(Level.INFO, "Execution of the command ("+commandToExecute+") failed.");
				}
			}
			// write registry
			else if(executionTasks.get(i).operation == 2)
			{
				String hKey = executionTasks.get(i).value1;
				String registryPath = executionTasks.get(i).value2;
				String key = executionTasks.get(i).value3;
				String value = executionTasks.get(i).value4;
				returnStatus = EXECUTION_FAILED;
				// Registry steps only run on Windows. On Mac the step is skipped silently: no
				// status message, and no abort even if it is marked stop-on-failure.
				if(!isMac()){
					returnStatus = WindowsHandler.writeRegistry(this.machineName,this.domainName,this.userName,this.password,hKey,registryPath,key,value);
					
					if(returnStatus == EXECUTION_SUCCESSFUL)
					{
						logger.log(Level.INFO, "write registry successful for "+hKey+"\\"+registryPath+"\\"+key+" and its value-"+value);
						executionStatusList.add("write registry successful. ");
					}
					else
					{
						executionStatusList.add("write registry failed. ");
						if(executionTasks.get(i).isStopExecutionOnFailure)
						{		
							logger.log(Level.INFO, "write registry failed for "+hKey+"\\"+registryPath+"\\"+key+" and its value-"+value+". Going to stop further execution.");
							return STOP_FURTHER_INSTALLATION;
						}
						logger.log(Level.INFO, "write registry failed for "+hKey+"\\"+registryPath+"\\"+key+" and its value-"+value+".");
					}
				}
			}
			// copy then execute
			else if(executionTasks.get(i).operation == 3)
			{
				String fileName = executionTasks.get(i).value1;
				returnStatus = EXECUTION_FAILED;
				// Exceptions are caught, so a throwing handler leaves the preset EXECUTION_FAILED
				// and follows the normal failure path.
				try {
					if(isMac())
						returnStatus = SSHHandler.copyThenExecute(this.machineName,this.userName,this.password,fileName);
					else
						returnStatus = WindowsHandler.copyThenExecute(this.machineName,this.userName,this.password,fileName,true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(returnStatus == EXECUTION_SUCCESSFUL)
				{
					logger.log(Level.INFO, "The file "+fileName+" copied and executed successfully.");
					executionStatusList.add("Remote file execution successful. ");
				}
				else
				{
					executionStatusList.add("Remote file execution failed. ");
					if(executionTasks.get(i).isStopExecutionOnFailure)
					{
						logger.log(Level.INFO, "CopyThenExecute task failed for "+fileName+". Going to stop further execution.");
						return STOP_FURTHER_INSTALLATION;
					}
					logger.log(Level.INFO, "CopyThenExecute task failed for "+fileName+".");		
				}
			}
		}
		// Also reached when the step list is empty.
		return PREACTION_SUCCESS;
	}
	
	/** 
	 * Prepares the command line parameter for the MSI execution .
	 * @param additionalParameters
	 * @return String - space separated parameters
	 */
	protected String getMsiParametersAsString(ArrayList<String> additionalParameters)
	{
		// Builds the string from the argument rather than the field. Each entry is followed by a
		// space, so ["A=1","B=2"] gives "A=1 B=2 " with a trailing space, and a null or empty list
		// gives "".
		String paramString = "";
		if(additionalParameters != null)
		{
			for(int i=0; i<additionalParameters.size(); i++)
				paramString = paramString+additionalParameters.get(i)+" ";
		}
		return paramString;
	}
	
	/** 
	 * Stores the execution status of the agent.
	 * @param returnStatusProp
	 * @param operation
	 */
	protected int storeAgentExecutionStatus(Hashtable<String, Object> returnStatusProp, String operation){
		// Turns the EXECUTION_STATUS code into a success flag and a message for InstallationUtil.
		// A status not listed below, such as UPGRADATION_SUCCESSFUL, is recorded as not successful
		// with an empty message.
		try{
			Integer executionStatus = (Integer)returnStatusProp.get("EXECUTION_STATUS");
			boolean isSuccessOperation = false;
			String statusMessage = "";
			// The Integer is unboxed for each comparison, so a missing EXECUTION_STATUS key throws
			// NullPointerException, which the catch below swallows, and nothing is recorded.
			if(executionStatus == INSTALLATION_SUCCESSFUL)
				isSuccessOperation = true;
			else if(executionStatus == INSTALLATION_FAILED)
			{
				isSuccessOperation = false;
				// String.valueOf turns a missing INSTALLATION_STATUS entry into the text "null"
				// rather than failing.
				statusMessage = String.valueOf(returnStatusProp.get("INSTALLATION_STATUS"));
			}
			else if(executionStatus == UNINSTALLATION_SUCCESSFUL)
				isSuccessOperation = true;
			else if(executionStatus == UNINSTALLATION_FAILED)
			{
				isSuccessOperation = false;
				statusMessage = String.valueOf(returnStatusProp.get("UNINSTALLATION_STATUS"));
			}
			else if(executionStatus == PREACTION_FAILED)
			{
				isSuccessOperation = false;
				statusMessage = String.valueOf(PREACTION_FAILED);
			}
			else if(executionStatus == POSTACTION_FAILED)
			{
				// Post-action and restart-up failures happen after the main operation, so the
				// operation is still recorded as a success, with the failure code carried as the
				// message.
				isSuccessOperation = true;
				statusMessage = String.valueOf(POSTACTION_FAILED);	
			}
			else if(executionStatus == RESTART_UP_FAILED)
			{
				isSuccessOperation = true;
				statusMessage = String.valueOf(RESTART_UP_FAILED);
			}
				
			// Needs agentProperties to hold AGENT_ID; the operation string is passed through as
			// given.
			InstallationUtil.addAgentExecutionStatus(workstationProp,agentProperties.getProperty("AGENT_ID"), operation, isSuccessOperation, statusMessage);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The same value is returned on every path, including after a caught exception.
		return STOP_FURTHER_INSTALLATION;
	}
	
	/**
	 * Every remote helper here uses this check to choose between SSHHandler and WindowsHandler.
	 */
	protected boolean isMac(){
		return InstallationUtil.isMac(this.os);
	}
	
	/** 
	 * Returns the agent display name
	 * 
	 */
	protected String getAgentDisplayName(){
		// Same AGENT_DISPLAY_NAME key that isAgentInstalled uses for the uninstall-string lookup.
		return agentProperties.getProperty("AGENT_DISPLAY_NAME");
	}
}
