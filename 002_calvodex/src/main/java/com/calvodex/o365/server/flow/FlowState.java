/*
 * Mutable record carried through one run of a flow: the current state, the next object to run, any
 * error message, results appended by objects, and running counts of SUCCESS, FUTURE and FAILURE
 * states.
 */
package com.calvodex.o365.server.flow;

import java.util.ArrayList;

public class FlowState {
    

	public static enum State{
		START, SUCCESS,FAILURE,ERROR, DEFAULT, FUTURE, TERMINATE, PAUSE, END ;
	}
	
	State state = null;
	String error = null;
	
	FlowObject nextFlowObject = null;

	private int errors = 0;
	private int success = 0;
	private int future = 0;

	FlowObject currentFlowObject = null;
	ArrayList result = new ArrayList();
	
	public void setResult(long id, Object result)
	{
		// The id is not stored; results are kept only in the order objects report them.
		this.result.add(result);
	}

	public ArrayList getResult()
	{
		return result;
	}

	public FlowObject getNextFlowObject() {
		return nextFlowObject;
	}

	public void setNextFlowObject(FlowObject nextFlowObject) {
		this.nextFlowObject = nextFlowObject;
	}

	public FlowObject getCurrentFlowObject() {
		return currentFlowObject;
	}

	public void setCurrentFlowObject(FlowObject currentFlowObject) {
		this.currentFlowObject = currentFlowObject;
	}
	
	public State getState()
	{
		return state;
	}
	
	public void setState(State state)
	{
		this.state = state;

		// Only these three states are counted, with FAILURE counting toward errors; START, ERROR
		// and the rest change the state alone.
		if (state == State.SUCCESS) {
			success++;
		} else if (state == State.FUTURE) {
			future++;
		} else if (state == State.FAILURE) {
			errors++;
		} 
		
	}

	public void setError(Exception e)
	{
		// Sets ERROR directly, so no counter changes; the message is null if the exception carries
		// none.
		state = State.ERROR;
		error = e.getMessage();
	}

	public String getError() {
		return error;
	}

	public int getErrors() {
		return errors;
	}
	
	public int getSuccess() {
		return success;
	}
	
	public int getFuture() {
		return future;
	}
}
