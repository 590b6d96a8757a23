/*
 * Pairs each kind of flow object with its numeric code from FlowConstants; the static block fills
 * a map from code to constant once, when the enum class loads.
 */
package com.calvodex.o365.server.flow;

import java.util.HashMap;
import java.util.Map;

public enum FlowObjectType {

	FLOW_ACTION(FlowConstants.FLOW_ACTION),
	FLOW_CONDITION(FlowConstants.FLOW_CONDITION),
	FLOW_TIMER(FlowConstants.FLOW_TIMER),
	CUSTOM(FlowConstants.FLOW_CUSTOM);

	int type;

	FlowObjectType(int type) {
		this.type = type;
	}

	public int getFlowObjectType() {
		return type;
	}

	private static final Map<Integer, FlowObjectType> LOOKUP = new HashMap<Integer, FlowObjectType>();

	static {
		for (FlowObjectType r : FlowObjectType.values()) {
			LOOKUP.put(r.getFlowObjectType(), r);
		}
	}

}
