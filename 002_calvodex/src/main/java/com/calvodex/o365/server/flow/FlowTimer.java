/*
 * Pauses a flow for a set time. initialize turns the value and unit into milliseconds, and a wait
 * above the five-minute threshold makes this a future timer with a schedule id. That id is either
 * created or, when SKIP_TIMER_CREATION is set, looked up, and execute then reports FUTURE so Flow
 * stops here. A shorter wait is slept in place during execute and reports SUCCESS.
 */
package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowTimer extends AbstractFlowObject {

	private Long waitInMillis = null;
	// 5 minutes
	private Long waitThreshold = 1000L * 60 * 5;

	FlowObject nextObject = null;
	FlowObject previousObject = null;
	String timerUnit;
	private Long timerValue;
	boolean isFutureTimer = false;
	private Long scheduleId = null;

	FlowTimer(Long id, String name)  {
		this.id = id;
		this.name = name;
	}

	@Override
	public Object execute(JSONObject jsonObject, FlowState flowState) 
	{
		try {
			if (isFutureTimer) {
				flowState.setState(FlowState.State.FUTURE);
				Hashtable result = new Hashtable();
				result.put("RESULT", "FUTURE");
				flowState.setResult(this.id, result);
			} else {
				// Blocks the calling thread for the whole wait; an interrupt is printed, the state
				// is left as it was, and the successor is still set below.
				Thread.sleep(waitInMillis);
				flowState.setState(FlowState.State.SUCCESS);
				Hashtable result = new Hashtable();
				result.put("RESULT", "SUCCESS");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		flowState.setNextFlowObject(nextObject);
		return null;
	}

	@Override
	public void build(Object flowObject) throws JSONException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		
	}

	@Override
	public void bindNode(FlowObject flowObject, FlowObject sourceFlowObject, String node)
	{
		this.nextObject = flowObject;
		this.previousObject = sourceFlowObject;
	}
	
	@Override
	public ArrayList<FlowObject> getNodeObjects() {
		ArrayList<FlowObject> nodes = new ArrayList<>();
		if (nextObject != null) {
			nodes.add(nextObject);
		}

		return nodes;
	}
	
	@Override
	public FlowObject getPreviousObject() {
		return previousObject;
	}


	@Override
	public void initialize(Flow flow, FlowObject nodeObject, Long flowExecutionId, JSONObject jsonObject) throws Exception {
		if(this.waitInMillis==null) {
			this.updateWaitTime();
		}
		// Example: value 2 with unit MINUTES gives 120000 ms, under the 300000 threshold, so the
		// timer sleeps; value 10 gives 600000 and becomes a future timer.
		if (waitInMillis != null && waitInMillis > waitThreshold)
		{

			// if this is the last timeStamp in the consecutive timestamps, then we have to
			// consider the time of previous flow object time too

			if(!jsonObject.optBoolean("SKIP_TIMER_CREATION") ) {
				// Walks back through every earlier object and adds each earlier timer's wait to
				// this one, whatever its length; for example an earlier 10-minute timer and this
				// 10-minute timer give 1200000 ms.
				FlowObject sourceObject = this.getPreviousObject();
				while (sourceObject != null) {
					if (sourceObject.getType() == FlowObjectType.FLOW_TIMER.getFlowObjectType()) {
						if(((FlowTimer) sourceObject).getWaitInMillis()==null) {
							((FlowTimer) sourceObject).updateWaitTime();
						}
						this.waitInMillis += ((FlowTimer) sourceObject).getWaitInMillis();						
					}
					sourceObject = sourceObject.getPreviousObject();
				}
				scheduleId = FlowUtil.createTimer(flowExecutionId, flow, this);
			}
			else {
				// On this path the schedule id comes from the TIMER_SCHEDULES map in the input,
				// keyed by this timer's id, and earlier waits are not added.
				HashMap timerScheuleMap=(HashMap) jsonObject.get("TIMER_SCHEDULES");
				this.scheduleId=(Long) timerScheuleMap.get(this.id);
			}
			isFutureTimer = true;
		}
	}

	public void updateWaitTime() {
		// An unknown unit keeps the raw value as milliseconds; MONTHLY counts 30 days and YEARLY
		// 365. Example: 3 HOURLY gives 3 * 3600000 = 10800000.
		this.waitInMillis = timerValue;

		if ("MINUTES".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 60 * 1000;
		} else if ("HOURLY".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 60 * 60 * 1000;
		} else if ("DAILY".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 24 * 60 * 60 * 1000;
		} else if ("WEEKLY".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 7 * 24 * 60 * 60 * 1000;
		} else if ("MONTHLY".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 30 * 24 * 60 * 60 * 1000;
		} else if ("YEARLY".equalsIgnoreCase(timerUnit)) {
			this.waitInMillis = this.waitInMillis * 365 * 24 * 60 * 60 * 1000;
		}
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getWaitThreshold() {
		return waitThreshold;
	}

	public void setWaitThreshold(Long waitThreshold) {
		this.waitThreshold = waitThreshold;
	}

	public void setTimerUnit(String timerUnit) {
		this.timerUnit = timerUnit;
	}

	public void setTimerValue(Long timerValue) {
		this.timerValue = timerValue;
	}

	public Long getWaitInMillis() {
		return waitInMillis;
	}

	public String getTimerUnit() {
		return timerUnit;
	}

	public Long getTimerValue() {
		return timerValue;
	}

	
}
