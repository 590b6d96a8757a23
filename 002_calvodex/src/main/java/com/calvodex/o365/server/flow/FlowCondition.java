/*
 * Routes a flow by the outcome that the object run before it left in the shared FlowState. A
 * SUCCESS or FAILURE state picks the matching bound branch, while any other state, or a missing
 * branch, falls back to the default branch. Branches are bound by node name, and getNodeObjects
 * exposes them so Flow can initialize everything after the condition.
 */
package com.calvodex.o365.server.flow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowCondition extends AbstractFlowObject {

	FlowObject onSuccess = null;
	FlowObject onFailure = null;
	FlowObject defaultCondition = null;
	FlowObject sourceObject = null;

	FlowCondition(Long id, String name)  {
		this.id = id;
		this.name = name;
	}

	

	@Override
	public FlowObject getPreviousObject() {
		return sourceObject;
	}

	@Override
	public Object execute(JSONObject jsonObject, FlowState flowState)
	{
		// Example: a task reports FAILURE and onFailure is null, so the default branch is chosen;
		// if that is null too, Flow's loop ends here.
		if (flowState.getState().equals(FlowState.State.SUCCESS) && onSuccess != null) {
			flowState.setNextFlowObject(onSuccess);
		} else if (flowState.getState().equals(FlowState.State.FAILURE) && onFailure != null) {
			flowState.setNextFlowObject(onFailure);
		} else {
			flowState.setNextFlowObject(defaultCondition);
		}

		return null;
	}

	@Override
	public void build(Object flowObject) throws JSONException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{

	}

	@Override
	public void bindNode(FlowObject flowObject, FlowObject sourceFlowObject, String node) {

		// Node names match without regard to case; any other name binds no branch but still
		// records the source object.
		if ("success".equalsIgnoreCase(node)) {
			onSuccess = flowObject;
		} else if ("failure".equalsIgnoreCase(node)) {
			onFailure = flowObject;
		} else if ("bottomDefault".equalsIgnoreCase(node)) {
			defaultCondition = flowObject;
		}

		sourceObject = sourceFlowObject;
	}

	@Override
	public ArrayList<FlowObject> getNodeObjects() {

		ArrayList<FlowObject> nodes = new ArrayList<>();
		if (onSuccess != null) {
			nodes.add(onSuccess);
		}

		if (onFailure != null) {
			nodes.add(onFailure);
		}

		if (defaultCondition != null) {
			nodes.add(defaultCondition);
		}

		return nodes;
	}
	
	/**
	 * The condition keeps no per-run state, so there is nothing to prepare for an execution.
	 */
	@Override
	public void initialize(Flow flow, FlowObject nodeObject, Long executionId, JSONObject jsonObject) {

	}



	public FlowObject getOnSuccess() {
		return onSuccess;
	}



	public void setOnSuccess(FlowObject onSuccess) {
		this.onSuccess = onSuccess;
	}



	public FlowObject getOnFailure() {
		return onFailure;
	}



	public void setOnFailure(FlowObject onFailure) {
		this.onFailure = onFailure;
	}



	public FlowObject getDefaultCondition() {
		return defaultCondition;
	}



	public void setDefaultCondition(FlowObject defaultCondition) {
		this.defaultCondition = defaultCondition;
	}

	
}
