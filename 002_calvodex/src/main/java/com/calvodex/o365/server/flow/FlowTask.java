/*
 * Runs one stored task as a step of a flow. build reads the task id and the optional value map and
 * template ids for this object's unique id. initialize combines them with the account, task input
 * and session from the flow input to create the task object and its input handler. execute
 * preprocesses the input, runs the operation and maps its STATUS to SUCCESS or FAILURE, so the
 * calls must come in that order.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * FlowTask class holds the O365 task as a flow object. The task details are
 * loaded when the flow is initialized and the TaskInterface executes them.
 */

public class FlowTask extends AbstractFlowObject {

	
	/**
	 * Single successor and source, both set by bindNode whatever the node name.
	 */
	FlowObject nextObject = null;
	FlowObject previousObject = null;
	
	public TaskInterface getTask() {
		return task;
	}

	public void setTask(TaskInterface task) {
		this.task = task;
	}

	public TaskInterface task = null;
	JSONObject data = new JSONObject();
	Long taskId = null;
	private Long valueMapId = null;
	private Long templateId = null;
	private Long scheduleId = null;
	private UIInputHandler uiInputHandler;

	public FlowTask(Long id, String name) throws Exception {
		this.id = id;
		this.name = name;
	}

	@Override
	public FlowState execute(JSONObject jsonObject, FlowState flowState) {
		try {
			// The flow input must carry a TaskInputProvider under INPUT_PROVIDER; a missing key or
			// another type throws and ends in ERROR.
			TaskInputProvider inputProvider = (TaskInputProvider) jsonObject.get("INPUT_PROVIDER");
			jsonObject = TaskInputPreprocessor.processData(uiInputHandler, inputProvider,jsonObject);
			// The successor is set before the operation runs, but Flow's loop still stops if this
			// step ends in ERROR.
			flowState.setNextFlowObject(nextObject);

			Hashtable res = task.executeOperation(jsonObject);
			res.put("TASK_ID", taskId);
			if(uiInputHandler.valueMapId!=null) {
				res.put("VALUE_MAP_ID", uiInputHandler.valueMapId);	
			}
			flowState.setResult(this.id, res);
			// STATUS must be an int equal to the success status code to give SUCCESS; any other
			// code gives FAILURE, and a missing or non-integer STATUS throws and ends in ERROR.
			Boolean result = Boolean.valueOf(((int)res.get("STATUS")) == TaskStatus.getStatusCode(TaskStatus.SUCCESS));
			if (result == Boolean.TRUE) {
				flowState.setState(FlowState.State.SUCCESS);
			} else if (result == Boolean.FALSE) {
				flowState.setState(FlowState.State.FAILURE);
			} else if (result == null) {
				flowState.setState(FlowState.State.DEFAULT);
			}

		} catch (Exception e) {
			// Any exception, including one from a task that was never created, records its message
			// and sets ERROR.
			flowState.setError(e);
			flowState.setState(FlowState.State.ERROR);
			e.printStackTrace();
		}

		return flowState;
	}

	@Override
	public void build(Object flowObject) throws Exception {
			Criteria c = new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), this.getId(), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365FlowObjectTaskMap", c);
			// TASK_ID is required; TASK_VALUE_ID and TEMPLATE_ID leave their fields null when
			// absent.
			Row r = dataObject.getFirstRow("O365FlowObjectTaskMap");
			this.taskId = (Long)r.get("TASK_ID");
			if(r.get("TASK_VALUE_ID")!=null) {
				this.valueMapId = (Long)r.get("TASK_VALUE_ID");	
			}
			if(r.get("TEMPLATE_ID")!=null) {
				this.templateId = (Long)r.get("TEMPLATE_ID");	
			}
	}

	@Override
	public void bindNode(FlowObject flowObject, FlowObject sourceFlowObject, String node) {
		this.nextObject = flowObject;
		this.previousObject = sourceFlowObject;
	}

	@Override
	public FlowObject getPreviousObject() {
		return this.previousObject;
	}

	@Override
	public ArrayList<FlowObject> getNodeObjects()
	{
		ArrayList<FlowObject> nodes = new ArrayList<>();

		if (nextObject != null) {
			nodes.add(nextObject);
		}

		return nodes;
	}
	
	@Override
	public void initialize(Flow flow, FlowObject nodeObject, Long executionId, JSONObject jsonObject) {
		try {

			// Needs taskId from build, and O365_ACCOUNT_ID, TASK_INPUT_ID and SESSION_INFO in the
			// flow input.
			JSONObject taskProps = TaskUtils.getTask(taskId);
			taskProps.put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(taskId, jsonObject.getLong("O365_ACCOUNT_ID")));
			taskProps.put("O365_ACCOUNT_ID", jsonObject.getLong("O365_ACCOUNT_ID"));
			taskProps.put("TASK_INPUT_ID", jsonObject.getLong("TASK_INPUT_ID"));
			UIInputHandler uiInputHandler=new UIInputHandler(valueMapId,templateId,null);
			this.uiInputHandler=uiInputHandler;
			((FlowTask)nodeObject).setTask(TaskUtils.getTaskObject(taskProps, uiInputHandler.getUIInputs(), (O365SessionHandler.SessionInfo) jsonObject.get("SESSION_INFO")));
				
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so a failure here leaves the task unset and
			// only shows when execute runs.
			e.printStackTrace();
		}
	}

}
