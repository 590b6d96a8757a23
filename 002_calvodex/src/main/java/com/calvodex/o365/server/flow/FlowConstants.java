/*
 * Numeric type codes, database table and column names, and JSON keys shared by the flow package;
 * FlowObjectType takes its codes from here, and Flow.toJSON writes a flow's name under
 * FLOW_OBJECT_NAME.
 */
package com.calvodex.o365.server.flow;

public final class FlowConstants {

	/**
	 * Kinds of flow object; FlowTimer finds earlier timers by comparing getType() with the code of
	 * FLOW_TIMER, which is 3.
	 */
	public static final int FLOW_ACTION = 1;
	public static final int FLOW_CONDITION = 2;
	public static final int FLOW_TIMER = 3;
	public static final int FLOW_CUSTOM = 4;

	public static final String FLOW = "FLOW";
	
	/**
	 * Tables for flow definitions, object types, objects, timers, per-object data, connections
	 * between objects and execution details.
	 */
	public static final String FLOW_TABLE = "ADSFlowDetails";
	public static final String FLOW_OBJECT_TYPES_TABLE = "ADSFlowObjectTypes";
	public static final String FLOW_OBJECTS_TABLE = "ADSFlowObjects";
	public static final String FLOW_TIMERS_TABLE = "ADSFlowTimers";
	public static final String FLOW_OBJECT_DATA_TABLE = "ADSFlowObjectData";
	public static final String FLOW_CONNECTIONS_TABLE = "ADSFlowObjectConnections";
	public static final String FLOW_EXECUTION_DETAILS_TABLE = "ADSFlowExecutionDetails";

	/**
	 * Id keys for a flow, a connection and an execution.
	 */
	public static final String FLOW_ID = "FLOW_ID";
	public static final String FLOW_CONNECTION_ID = "FLOW_CONNECTION_ID";
	public static final String FLOW_EXECUTION_ID = "FLOW_EXECUTION_ID";
	
	public static final String FLOW_NAME = "FLOW_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String FLOW_TYPE = "FLOW_TYPE";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String MODIFIED_BY = "MODIFIED_BY";
	public static final String CREATED_ON = "CREATED_ON";
	public static final String MODIFIED_ON = "MODIFIED_ON";
	public static final String ENABLED = "ENABLED";
	public static final String START_TIME = "START_TIME";
	public static final String EXTENDED_PROPERTIES = "EXTENDED_PROPERTIES";

	/**
	 * Singular and plural names for the ends of a connection, plus the row that holds a
	 * connection.
	 */
	public static final String TARGET_NODE = "TARGET_NODE";
	public static final String SOURCE_NODE = "SOURCE_NODE";

	public static final String TARGET_NODES = "TARGET_NODES";
	public static final String SOURCE_NODES = "SOURCE_NODES";
	public static final String CONNECTION_ROW = "CONNECTION_ROW";

	public static final String UNIQUE_FLOW_OBJECT_ID = "UNIQUE_FLOW_OBJECT_ID";
	public static final String UNIQUE_FLOW_CONNECTION_ID = "UNIQUE_FLOW_CONNECTION_ID";
	public static final String FLOW_OBJECT_ID = "FLOW_OBJECT_ID";
	public static final String FLOW_OBJECT_TYPE = "FLOW_OBJECT_TYPE";
	public static final String FLOW_OBJECT_CLASS = "FLOW_OBJECT_CLASS";
	public static final String FLOW_OBJECT_NAME = "FLOW_OBJECT_NAME";
	public static final String FLOW_OBJECT_TYPE_NAME = "FLOW_OBJECT_TYPE_NAME";
	public static final String FLOW_OBJECT_COMPONENT = "FLOW_OBJECT_COMPONENT";
	public static final String FLOW_OBJECT_CUSTOM_CLASS = "FLOW_OBJECT_CUSTOM_CLASS";
	public static final String FLOW_OBJECT_STYLE_CLASS = "FLOW_OBJECT_STYLE_CLASS";

	/**
	 * The two ends of a connection, named both by unique object id and by plain id.
	 */
	public static final String SOURCE_UNIQUE_FLOW_OBJECT_ID = "SOURCE_UNIQUE_FLOW_OBJECT_ID";
	public static final String TARGET_UNIQUE_FLOW_OBJECT_ID = "TARGET_UNIQUE_FLOW_OBJECT_ID";
	public static final String SOURCE_ID = "SOURCE_ID";
	public static final String TARGET_ID = "TARGET_ID";

	public static final String POSITION_X = "POSITION_X";
	public static final String POSITION_Y = "POSITION_Y";

	public static final String PROPERTY_NAME = "PROPERTY_NAME";
	public static final String PROPERTY_VALUE = "PROPERTY_VALUE";

	/**
	 * Timer settings as stored values; FlowTimer itself receives its value and unit through
	 * setters rather than reading these keys.
	 */
	public static final String TIMER_VALUE = "TIMER_VALUE";
	public static final String TIMER_TYPE = "TIMER_TYPE";

	public static final String WAIT_TIME_MILLIS = "WAIT_TIME_MILLIS";
	public static final String FREQUENCY = "FREQUENCY";

	/**
	 * Keys for a flow's object list, its connection list and per-object parameters.
	 */
	public static final String FLOW_OBJECTS = "FLOW_OBJECTS";
	public static final String CONNECTIONS = "CONNECTIONS";
	public static final String OBJECT_PARAMS = "OBJECT_PARAMS";

	public static final String MODIFIED = "MODIFIED";
	/**
	 * FLOW_SCHEDULE_TASK names a timer task rather than a table or column.
	 */
	public static final String FLOW_SCHEDULE_TASK = "ADSFlowTimerTask";

}
