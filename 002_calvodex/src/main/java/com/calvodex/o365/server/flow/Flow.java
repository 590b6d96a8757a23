package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Flow {

	ArrayList<FlowObject> flowObjects = new ArrayList<FlowObject>();
	HashMap<Long, FlowObject> flowMap = new HashMap<Long, FlowObject>();
	FlowObject previousObject = null;
	FlowObject start = null;
	String name = null;
	int success = 0;
	int future = 0;
	int error = 0;
	int executed = 0;
	private Long executionId;
	private Long flowId;

	Flow(Long id, String name)  {
		this.flowId = id;
		this.name = name;
	}

	public void addFlowObject(FlowObject flowObject) {
		flowObjects.add(flowObject);
	}

	public FlowObject getPreviousObject() {
		return previousObject;
	}

	public void addFlowObjectInMap(FlowObject flowObject) {
		flowMap.put(flowObject.getId(), flowObject);
		// The object with order 0 becomes the start; a later order-0 object replaces an earlier
		// one.
		if (flowObject.getOrder() == 0) {
			this.start = flowObject;
		}
	}

	public FlowObject getFlowObject(Long id) {
		return flowMap.get(id);
	}

	public FlowState execute(JSONObject o) {

		FlowState flowState = new FlowState();
		
		// A flow with no order-0 object and no start set returns END at once and does not count as
		// executed.
		if(start == null)
		{
			flowState.setState(FlowState.State.END);
			return flowState;
		}
		
		flowState.setState(FlowState.State.START);
		flowState.setCurrentFlowObject(start);
		start.execute(o, flowState);
		FlowObject next = flowState.getNextFlowObject();

		// Each step runs the node named by the previous step; a node that leaves the next object
		// null ends the loop.
		while (next != null) {
			FlowState.State state = flowState.getState();
			// FUTURE hands the rest of the run to a scheduled timer and ERROR stops it, so neither
			// continues in this call.
			if (state.equals(FlowState.State.FUTURE) || state.equals(FlowState.State.ERROR)) {
				break;
			}
			flowState.setCurrentFlowObject(next);
			next.execute(o, flowState);
			next = flowState.getNextFlowObject();
		}

		executed++;
		return flowState;
	}

	JSONObject toJSON() throws JSONException {
		JSONObject flow = new JSONObject();
		flow.put(FlowConstants.FLOW_OBJECT_NAME, name);
		return flow;
	}

	public void initialize(JSONObject jsonObject) throws Exception {

		// Creating execution
		this.executionId = FlowUtil.getExecutionId(this);
		initNodes(this, this.start, executionId, jsonObject);
	}

	public void resume(Long executionId, JSONObject jsonObject) throws Exception {
		this.executionId = executionId;
		initNodes(this, this.start, executionId, jsonObject);
	}

	/**
	 * Children are initialized before their parent, so every downstream node is ready before the
	 * node that leads to it.
	 */
	private void initNodes(Flow flow, FlowObject nodeObject, Long executionId, JSONObject jsonObject) throws Exception {

		ArrayList<FlowObject> nodes = nodeObject.getNodeObjects();

		if (!nodes.isEmpty()) {
			for (FlowObject node : nodes) {
				initNodes(this, node, executionId, jsonObject);
			}
		}

		nodeObject.initialize(this, nodeObject, executionId, jsonObject);
	}

	public Long getFlowId() {
		return flowId;
	}

	public Long getExecutionId() {
		return executionId;
	}

	/**
	 * If the id is not in the map, start becomes null and execute returns END.
	 */
	public void setStartObject(long timerId) {
		this.start = getFlowObject(timerId);
	}

	public void setStartObject(FlowObject flowObject) {
		this.start = flowObject;
	}
}
