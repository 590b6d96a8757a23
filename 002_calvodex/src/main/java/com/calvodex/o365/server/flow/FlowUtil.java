/*
 * Loads, stores, converts and removes workflow definitions held in the ADSFlow* tables, and
 * schedules their timers through the task scheduler tables. getFlowDataObject fetches one flow's
 * details, objects, connections and per-object properties as a single DataObject. getFlowById
 * turns that into a runtime Flow graph, and getFlowDetails turns it into JSON for an editor.
 * createFlow and updateFlow turn editor JSON back into rows without persisting them, and
 * updateFlow takes connection endpoints as array positions, the same form getFlowDetails emits.
 * Object type metadata is cached once in a static map that several methods read.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowUtil {
    /**
     * Cache of ADSFlowObjectTypes rows keyed by FLOW_OBJECT_TYPE, each value holding class, type
     * name, component, node lists and style class. It stays null until the first lookup triggers
     * initFlowObjects.
     */
    public static HashMap<Integer, HashMap> flowObjectTypeMap = null;

    /**
     * Reads every object type row and replaces the cache with a freshly built map. When the table
     * is empty it throws a NullPointerException carrying a message key, and the previous cache
     * value is left in place.
     */
    public static void initFlowObjects() throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowObjectTypes", (Criteria) null);
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("ADSFlowObjectTypes");
            flowObjectTypeMap = new HashMap<>();
            while (rows.hasNext()) {
                Row o = rows.next();
                HashMap details = new HashMap<>();
                details.put("FLOW_OBJECT_CLASS", o.get("FLOW_OBJECT_CLASS"));
                details.put("FLOW_OBJECT_TYPE_NAME", o.get("FLOW_OBJECT_TYPE_NAME"));
                details.put("FLOW_OBJECT_COMPONENT", o.get("FLOW_OBJECT_COMPONENT"));
                details.put("SOURCE_NODES", o.get("SOURCE_NODES"));
                details.put("TARGET_NODES", o.get("TARGET_NODES"));
                details.put("FLOW_OBJECT_STYLE_CLASS", o.get("FLOW_OBJECT_STYLE_CLASS"));
                flowObjectTypeMap.put((Integer) o.get("FLOW_OBJECT_TYPE"), details);
            }
        } else throw new NullPointerException("ads.flow.no_objects_found");
    }

    public static HashMap<Integer, HashMap> getFlowObjectTypeMap() throws DataAccessException {
        // Lazy load on first use; later calls return the same map without touching the database.
        if (flowObjectTypeMap == null) initFlowObjects();
        return flowObjectTypeMap;
    }

    public static String getFlowObjectClass(Integer type) throws DataAccessException {
        // An unregistered type returns no details entry, so the chained lookup throws
        // NullPointerException instead of returning null.
        if (flowObjectTypeMap == null) initFlowObjects();
        return (String) flowObjectTypeMap.get(type).get("FLOW_OBJECT_CLASS");
    }

    /**
     * Builds the runtime graph for one flow, or returns null when no ADSFlowDetails row matches.
     * Objects are created first and registered by unique id, because the connection pass looks up
     * both endpoints and a parent by id.
     */
    public static Flow getFlowById(Long flowId) throws Exception {
        DataObject dObj = FlowUtil.getFlowDataObject(flowId);
        Flow flow = null;
        if (!dObj.isEmpty()) {
            // Objects are sorted by FLOW_OBJECT_ID, their position in the saved array, so they are
            // created and ordered the way they were laid out.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_ID"), true);
            dObj.sortRows("ADSFlowObjects", new SortColumn[]{sortColumn});
            Row r = dObj.getFirstRow("ADSFlowDetails");
            flow = new Flow((Long) r.get("FLOW_ID"), (String) r.get("FLOW_NAME"));

            Iterator<Row> objects = dObj.getRows("ADSFlowObjects");
            while (objects.hasNext()) {
                Row fO = objects.next();
                FlowObject flowObject = null;
                // Gathers this object's property rows into one JSON map; a property name repeated
                // in those rows keeps only the last value.
                Criteria tCrit = new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"), fO.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL);
                Iterator<Row> data = dObj.getRows("ADSFlowObjectData", tCrit);
                JSONObject fData = new JSONObject();
                while (data.hasNext()) {
                    Row dataR = data.next();
                    fData.put((String) dataR.get("PROPERTY_NAME"), dataR.get("PROPERTY_VALUE"));
                }
                // Conditions and timers are built directly; every other type is created by
                // reflection from the class name in the type cache.
                if (FlowObjectType.FLOW_CONDITION.getFlowObjectType() == (Integer) fO.get("FLOW_OBJECT_TYPE")) {
                    flowObject = new FlowCondition((Long) fO.get("UNIQUE_FLOW_OBJECT_ID"), (String) fO.get("FLOW_OBJECT_NAME"));
                } else if (FlowObjectType.FLOW_TIMER.getFlowObjectType() == (Integer) fO.get("FLOW_OBJECT_TYPE")) {
                    // Timer objects need both TIMER_VALUE and FREQUENCY properties; getLong and
                    // getString throw JSONException if either is missing.
                    Long timerValue = fData.getLong("TIMER_VALUE");
                    String unit = fData.getString("FREQUENCY");
                    flowObject = new FlowTimer((Long) fO.get("UNIQUE_FLOW_OBJECT_ID"), (String) fO.get("FLOW_OBJECT_NAME"));
                    ((FlowTimer) flowObject).setTimerUnit(unit);
                    ((FlowTimer) flowObject).setTimerValue(timerValue);
                } else {
                    String cl = getFlowObjectClass((Integer) fO.get("FLOW_OBJECT_TYPE"));
                    // The class must expose a public (Long, String) constructor, or getConstructor
                    // throws NoSuchMethodException, and its build method receives the property
                    // map.
                    Class objectClass = (Class) Class.forName(cl);
                    Constructor constructor = objectClass.getConstructor(Long.class, String.class);
                    flowObject = (FlowObject) constructor.newInstance(fO.get("UNIQUE_FLOW_OBJECT_ID"), fO.get("FLOW_OBJECT_NAME"));
                    flowObject.build(fData);
                }
                // FLOW_OBJECT_ID is the saved array position and becomes the object's order.
                flowObject.setOrder((Integer) fO.get("FLOW_OBJECT_ID"));
                flowObject.setType((Integer) fO.get("FLOW_OBJECT_TYPE"));
                flow.addFlowObjectInMap(flowObject);
            }
            Iterator<Row> connections = dObj.getRows("ADSFlowObjectConnections");
            while (connections.hasNext()) {
                Row connection = connections.next();
                Long sourceId = (Long) connection.get("SOURCE_UNIQUE_FLOW_OBJECT_ID");
                String sourceNode = (String) connection.get("SOURCE_NODE");
                FlowObject target = flow.getFlowObject((Long) connection.get("TARGET_UNIQUE_FLOW_OBJECT_ID"));
                // The parent is the source of the first connection whose target is this
                // connection's source. For A to B to C, binding the B to C link gives parent A; a
                // start object with nothing pointing at it gets a null parent.
                Row parentRow = dObj.getRow("ADSFlowObjectConnections", new Criteria(Column.getColumn("ADSFlowObjectConnections", "TARGET_UNIQUE_FLOW_OBJECT_ID"), sourceId, QueryConstants.EQUAL));
                Long parentId = parentRow == null ? null : (Long) parentRow.get("SOURCE_UNIQUE_FLOW_OBJECT_ID");
                FlowObject parent = flow.getFlowObject(parentId);
                flow.getFlowObject(sourceId).bindNode(target, parent, sourceNode);
            }
        }
        return flow;
    }

	/**
	 * Adds the rows for a new flow to the given DataObject, or to a new one when it is null, and
	 * returns it without persisting; the caller must add it. MODIFIED_BY starts equal to
	 * CREATED_BY.
	 */
	public static DataObject createFlow(JSONObject flowDetails, DataObject dO) throws JSONException, DataAccessException {
		if (dO == null) dO = new WritableDataObject();
		Row r = new Row("ADSFlowDetails");
		r.set("FLOW_NAME", flowDetails.getString("FLOW_NAME"));
		r.set("DESCRIPTION", flowDetails.optString("DESCRIPTION"));
		r.set("FLOW_TYPE", flowDetails.optInt("FLOW_TYPE"));
		r.set("CREATED_BY", flowDetails.getLong("CREATED_BY"));
		r.set("MODIFIED_BY", flowDetails.getLong("CREATED_BY"));
		Timestamp t = new Timestamp(System.currentTimeMillis());
		r.set("CREATED_ON", t);
		r.set("MODIFIED_ON", t);
		r.set("ENABLED", true);
		r.set("EXTENDED_PROPERTIES", flowDetails.opt("EXTENDED_PROPERTIES"));
		dO.addRow(r);
		// Before persistence FLOW_ID is only a generated-value holder, and child rows store that
		// holder so they receive the real id when the DataObject is added.
		UniqueValueHolder flowId = (UniqueValueHolder) r.get("FLOW_ID");
		JSONObject flow = flowDetails.getJSONObject("FLOW");
		JSONArray flowObjects = flow.getJSONArray("FLOW_OBJECTS");
		// Maps each client BLOCK_ID to the object's unique-id holder so connections, which name
		// blocks, can be turned into object references.
		HashMap flowObjectIds = new HashMap();
		for (int i = 0; i < flowObjects.length(); i++) {
			JSONObject flowObject = flowObjects.getJSONObject(i);
			Row fo = new Row("ADSFlowObjects");
			// FLOW_OBJECT_ID is the array index, so objects read back in the submitted order.
			fo.set("FLOW_OBJECT_ID", i);
			fo.set("FLOW_ID", flowId);
			fo.set("FLOW_OBJECT_TYPE", flowObject.getInt("FLOW_OBJECT_TYPE"));
			fo.set("FLOW_OBJECT_NAME", flowObject.get("FLOW_OBJECT_NAME"));
			fo.set("DESCRIPTION", flowObject.optString("DESCRIPTION"));
			fo.set("FLOW_OBJECT_CUSTOM_CLASS", flowObject.opt("FLOW_OBJECT_CUSTOM_CLASS"));
			fo.set("POSITION_X", flowObject.get("POSITION_X"));
			fo.set("POSITION_Y", flowObject.get("POSITION_Y"));
			fo.set("EXTENDED_PROPERTIES", flowObject.opt("EXTENDED_PROPERTIES"));
			dO.addRow(fo);
			// Read after addRow so the generated unique-id holder exists. A BLOCK_ID reused by a
			// later object overwrites the earlier mapping.
			flowObjectIds.put(flowObject.getString("BLOCK_ID"), fo.get("UNIQUE_FLOW_OBJECT_ID"));
			if (flowObject.has("OBJECT_PARAMS")) {
				JSONObject fObjData = flowObject.getJSONObject("OBJECT_PARAMS");
				Iterator<String> it = fObjData.keys();
				while (it.hasNext()) {
					String key = it.next();
					Row dRow = new Row("ADSFlowObjectData");
					dRow.set("PROPERTY_NAME", key);
					dRow.set("PROPERTY_VALUE", fObjData.get(key));
					dRow.set("UNIQUE_FLOW_OBJECT_ID", fo.get("UNIQUE_FLOW_OBJECT_ID"));
					dO.addRow(dRow);
				}
			}
		}
		JSONArray connections = flow.getJSONArray("CONNECTIONS");
		for (int i = 0; i < connections.length(); i++) {
			JSONObject connection = connections.getJSONObject(i);
			Row con = new Row("ADSFlowObjectConnections");
			con.set("FLOW_ID", flowId);
			con.set("FLOW_CONNECTION_ID", i);
			// A connection naming a BLOCK_ID absent from FLOW_OBJECTS gets a null endpoint here.
			con.set("SOURCE_UNIQUE_FLOW_OBJECT_ID", flowObjectIds.get(connection.getString("SOURCE_BLOCK_ID")));
			con.set("TARGET_UNIQUE_FLOW_OBJECT_ID", flowObjectIds.get(connection.getString("TARGET_BLOCK_ID")));
			con.set("SOURCE_NODE", connection.get("SOURCE_NODE"));
			con.set("TARGET_NODE", connection.get("TARGET_NODE"));
			dO.addRow(con);
			// Writes the created row back into the caller's connection JSON, so the caller can
			// reach each connection row after persisting.
			connection.put("CONNECTION_ROW", con);
		}
		return dO;
	}

    /**
     * Builds editor JSON for one flow, loading the DataObject when none is passed. The name and
     * description strings are used as resource bundle keys and sent out localised. Objects appear
     * in FLOW_OBJECT_ID order and connections point at objects by array index.
     */
    public static JSONObject getFlowDetails(Long flowId, DataObject dObj, ADSResourceBundle rb) throws DataAccessException, JSONException {
        JSONObject flow = new JSONObject();
        if (dObj == null) dObj = FlowUtil.getFlowDataObject(flowId);
        Row r = dObj.getFirstRow("ADSFlowDetails");
        flow.put("FLOW_ID", flowId);
        flow.put("FLOW_NAME", rb.getString((String) r.get("FLOW_NAME")));
        flow.put("DESCRIPTION", rb.getString((String) r.get("DESCRIPTION")));
        flow.put("FLOW_TYPE", r.get("FLOW_TYPE"));
        flow.put("CREATED_BY", r.get("CREATED_BY"));
        flow.put("MODIFIED_BY", r.get("MODIFIED_BY"));
        flow.put("CREATED_ON", r.get("CREATED_ON"));
        flow.put("MODIFIED_ON", r.get("MODIFIED_ON"));
        flow.put("EXTENDED_PROPERTIES", r.get("EXTENDED_PROPERTIES"));
        // Sorting fixes the array order that the index mapping below depends on.
        dObj.sortRows("ADSFlowObjects", new SortColumn[]{new SortColumn(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_ID"), true)});
        Iterator<Row> rowIterator = dObj.getRows("ADSFlowObjects");
        JSONArray flowObjects = new JSONArray();
        int index = 0;
        HashMap flowObjectIds = new HashMap();
        while (rowIterator.hasNext()) {
            Row f = rowIterator.next();
            JSONObject flowObject = new JSONObject();
            JSONObject d = new JSONObject();
            d.put("UNIQUE_FLOW_OBJECT_ID", f.get("UNIQUE_FLOW_OBJECT_ID"));
            d.put("FLOW_OBJECT_TYPE", f.get("FLOW_OBJECT_TYPE"));
            d.put("FLOW_OBJECT_NAME", rb.getString((String) f.get("FLOW_OBJECT_NAME")));
            d.put("POSITION_X", f.get("POSITION_X"));
            d.put("POSITION_Y", f.get("POSITION_Y"));
            flowObject.put("FLOW_OBJECT_ID", f.get("FLOW_OBJECT_ID"));
            flowObject.put("UNIQUE_FLOW_OBJECT_ID", f.get("UNIQUE_FLOW_OBJECT_ID"));
            flowObject.put("FLOW_ID", flowId);
            flowObject.put("FLOW_OBJECT_TYPE", f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("FLOW_OBJECT_NAME", rb.getString((String) f.get("FLOW_OBJECT_NAME")));
            // Needs the type cache; a type missing from it makes the following lookups throw
            // NullPointerException.
            HashMap type = FlowUtil.getFlowObjectTypeMap().get(f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("FLOW_OBJECT_TYPE_NAME", type.get("FLOW_OBJECT_TYPE_NAME"));
            flowObject.put("FLOW_OBJECT_COMPONENT", type.get("FLOW_OBJECT_COMPONENT"));
            flowObject.put("SOURCE_NODES", type.get("SOURCE_NODES"));
            flowObject.put("TARGET_NODES", type.get("TARGET_NODES"));
            flowObject.put("FLOW_OBJECT_STYLE_CLASS", type.get("FLOW_OBJECT_STYLE_CLASS"));
            flowObject.put("DESCRIPTION", rb.getString((String) f.get("DESCRIPTION")));
            flowObject.put("FLOW_OBJECT_CUSTOM_CLASS", f.get("FLOW_OBJECT_CUSTOM_CLASS"));
            flowObject.put("POSITION_X", f.get("POSITION_X"));
            flowObject.put("POSITION_Y", f.get("POSITION_Y"));
            flowObject.put("EXTENDED_PROPERTIES", f.get("EXTENDED_PROPERTIES"));
            // Maps unique id to position in the output array. For unique ids 501 and 502 sorted as
            // positions 0 and 1, a connection 501 to 502 is emitted as SOURCE_ID 0 and TARGET_ID
            // 1, the form updateFlow reads back.
            flowObjectIds.put(flowObject.get("UNIQUE_FLOW_OBJECT_ID"), index++);
            Iterator<Row> objectData = dObj.getRows("ADSFlowObjectData", new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"), f.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL));
            JSONObject data = new JSONObject();
            while (objectData.hasNext()) {
                Row dR = objectData.next();
                data.put((String) dR.get("PROPERTY_NAME"), dR.get("PROPERTY_VALUE"));
            }
            d.put("OBJECT_PARAMS", data);
            d.put("FLOW_OBJECT_TYPE", f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("DATA", d);
            flowObjects.put(flowObject);
        }
        flow.put("FLOW_OBJECTS", flowObjects);
        Iterator<Row> cRows = dObj.getRows("ADSFlowObjectConnections");
        JSONArray connections = new JSONArray();
        // Connection ids are renumbered from zero in iteration order instead of being copied from
        // the stored column.
        index = 0;
        while (cRows.hasNext()) {
            Row cRow = cRows.next();
            JSONObject connection = new JSONObject();
            connection.put("FLOW_ID", flowId);
            connection.put("FLOW_CONNECTION_ID", index++);
            connection.put("SOURCE_ID", flowObjectIds.get(cRow.get("SOURCE_UNIQUE_FLOW_OBJECT_ID")));
            connection.put("TARGET_ID", flowObjectIds.get(cRow.get("TARGET_UNIQUE_FLOW_OBJECT_ID")));
            connection.put("SOURCE_NODE", cRow.get("SOURCE_NODE"));
            connection.put("TARGET_NODE", cRow.get("TARGET_NODE"));
            connections.put(connection);
        }
        flow.put("CONNECTIONS", connections);
        return flow;
    }

    /**
     * Loads everything for one flow in a single query keyed on FLOW_ID. Connections and object
     * data are passed as optional tables, so a flow may come back with no rows in them.
     */
    public static DataObject getFlowDataObject(Long flowId) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        List<String> optionals = new ArrayList<>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        Criteria c = new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL);
        return CommonUtil.getPersistenceLite().get(tables, optionals, c);
    }

    /**
     * Schedules a one-shot scheduler run for a timer object and records it in ADSFlowTimers,
     * returning the generated schedule id. All five rows are added in one persistence call, linked
     * through the schedule row's generated SCHEDULE_ID.
     */
    public static Long createTimer(Long executionId, Flow flow, FlowTimer timer) throws Exception {
        WritableDataObject dObj = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        // The name combines execution id and timer id, so each timer within an execution gets its
        // own schedule name.
        scheduleRow.set("SCHEDULE_NAME", "Flow_Timer_" + executionId + "_" + timer.getId());
        scheduleRow.set("DESCRIPTION", "Flow timer for execution id:" + executionId + " of flow id:" + flow.getFlowId());
        dObj.addRow(scheduleRow);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        // Fire time is now plus the timer's wait; a 90000 ms wait requested at 10:00:00 fires at
        // 10:01:30 that day.
        Long timerWaitInMillis = System.currentTimeMillis() + timer.getWaitInMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timerWaitInMillis);
        // Calendar.MONTH is zero-based and is passed on unchanged.
        calRowConf.setStartDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        calRowConf.setExecutionTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        // A NONE schedule type makes the calendar run once at the start date and time instead of
        // repeating.
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.NONE);
        Row calendar = calRowConf.toCalendarRow();
        calendar.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        dObj.addRow(calendar);
        Long taskId = SchedulerUtil.getTaskId("ADSFlowTimerTask");
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(timerWaitInMillis));
        dObj.addRow(taskInputRow);
        Row taskRow = new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", true);
        dObj.addRow(taskRow);
        Row r = new Row("ADSFlowTimers");
        r.set("FLOW_EXECUTION_ID", executionId);
        r.set("UNIQUE_FLOW_OBJECT_ID", timer.getId());
        r.set("TIMER_TYPE", 1);
        r.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        r.set("WAIT_TIME_MILLIS", timer.getWaitInMillis());
        dObj.addRow(r);
        CommonUtil.getPersistenceLite().add(dObj);
        // After add the row holds the generated id, so this returns a Long instead of a
        // placeholder.
        return (Long) scheduleRow.get("SCHEDULE_ID");
    }

    /**
     * Inserts a new execution record on every call and returns its generated id; calling it twice
     * starts two executions.
     */
    public static Long getExecutionId(Flow flow) throws DataAccessException {
        Row r = new Row("ADSFlowExecutionDetails");
        r.set("FLOW_ID", flow.getFlowId());
        r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
        WritableDataObject dO = new WritableDataObject();
        dO.addRow(r);
        CommonUtil.getPersistenceLite().add(dO);
        return (Long) r.get("FLOW_EXECUTION_ID");
    }

	/**
	 * Applies edited editor JSON to the stored flow rows in the DataObject and returns it
	 * unpersisted; the caller must save it. Connections take SOURCE_ID and TARGET_ID as positions
	 * in the FLOW_OBJECTS array, matching the indices getFlowDetails emits.
	 */
	public static DataObject updateFlow(JSONObject flowDetails, DataObject dObj) throws JSONException, DataAccessException {
		Long flowId = flowDetails.getLong("FLOW_ID");
		if(dObj == null) dObj = FlowUtil.getFlowDataObject(flowId);
		// Takes the single details row of the loaded flow; FLOW_ID itself is left unchanged.
		Row r = dObj.getRow("ADSFlowDetails");
		r.set("FLOW_NAME", flowDetails.getString("FLOW_NAME"));
		r.set("DESCRIPTION", flowDetails.optString("DESCRIPTION"));
		r.set("FLOW_TYPE", flowDetails.optInt("FLOW_TYPE"));
		r.set("MODIFIED_BY", flowDetails.getLong("MODIFIED_BY"));
		Timestamp t = new Timestamp(System.currentTimeMillis());
		r.set("MODIFIED_ON", t);
		r.set("EXTENDED_PROPERTIES", flowDetails.opt("EXTENDED_PROPERTIES"));
		dObj.updateRow(r);
		JSONObject flow = flowDetails.getJSONObject("FLOW");
		JSONArray flowObjects = flow.getJSONArray("FLOW_OBJECTS");
		HashMap flowObjectIds = new HashMap();
		// Existing rows are reused in order; surplus rows are removed and missing ones added
		Iterator<Row> objects = dObj.getRows("ADSFlowObjects", (Criteria) null);
		int f = 0;
		while(objects.hasNext()){
			Row fo = objects.next();
			if(f < flowObjects.length()){
				JSONObject flowObject = flowObjects.getJSONObject(f);
				setFlowObjectRow(fo, flowId, f, flowObject);
				// Keyed by the Integer array position, which the connection passes below look up
				// with getInt.
				flowObjectIds.put(f, fo.get("UNIQUE_FLOW_OBJECT_ID"));
				setFlowObjectParams(flowObject, dObj, fo.get("UNIQUE_FLOW_OBJECT_ID"));
				dObj.updateRow(fo);
			}else objects.remove();
			f++;
		}
		for(;f<flowObjects.length();f++){
			Row fo = new Row("ADSFlowObjects");
			JSONObject flowObject = flowObjects.getJSONObject(f);
			setFlowObjectRow(fo, flowId, f, flowObject);
			flowObjectIds.put(f, fo.get("UNIQUE_FLOW_OBJECT_ID"));
			setFlowObjectParams(flowObject, dObj, fo.get("UNIQUE_FLOW_OBJECT_ID"));
			dObj.addRow(fo);
		}
		// Connections follow the same positional scheme: overwrite existing rows in order, drop
		// extras, append the rest.
		JSONArray connections = flow.getJSONArray("CONNECTIONS");
		Iterator<Row> rows = dObj.getRows("ADSFlowObjectConnections", (Criteria) null);
		int c = 0;
		while(rows.hasNext()){
			Row con = rows.next();
			if(c < connections.length()){
				JSONObject connection = connections.getJSONObject(c);
				// An index outside the submitted objects finds no entry and stores a null
				// endpoint.
				setConnectionRow(con, flowId, c, flowObjectIds.get(connection.getInt("SOURCE_ID")), flowObjectIds.get(connection.getInt("TARGET_ID")), connection);
				dObj.updateRow(con);
			}else rows.remove();
			c++;
		}
		for(;c<connections.length();c++){
			JSONObject connection = connections.getJSONObject(c);
			Row con = new Row("ADSFlowObjectConnections");
			setConnectionRow(con, flowId, c, flowObjectIds.get(connection.getInt("SOURCE_ID")), flowObjectIds.get(connection.getInt("TARGET_ID")), connection);
			dObj.addRow(con);
		}
		return dObj;
	}

	/**
	 * Fills a connection row from resolved unique ids plus the raw node names; c becomes
	 * FLOW_CONNECTION_ID.
	 */
	private static void setConnectionRow(Row con, Long flowId, int c, Object sourceId, Object targetId, JSONObject connection) throws JSONException {
		con.set("FLOW_ID", flowId);
		con.set("FLOW_CONNECTION_ID", c);
		con.set("SOURCE_UNIQUE_FLOW_OBJECT_ID", sourceId);
		con.set("TARGET_UNIQUE_FLOW_OBJECT_ID", targetId);
		con.set("SOURCE_NODE", connection.get("SOURCE_NODE"));
		con.set("TARGET_NODE", connection.get("TARGET_NODE"));
	}

	/**
	 * Rewrites one object's property rows positionally: existing rows get the new names and
	 * values, extra keys add rows, and leftover old rows are removed. With 2 stored properties and
	 * 3 keys, 2 rows are updated and 1 added. Without an OBJECT_PARAMS key the stored properties
	 * are left untouched.
	 */
	private static void setFlowObjectParams(JSONObject flowObject, DataObject dObj, Object o) throws JSONException, DataAccessException {
		if (flowObject.has("OBJECT_PARAMS")) {
			JSONObject fObjData = flowObject.getJSONObject("OBJECT_PARAMS");
			Iterator<String> it = fObjData.keys();
			Criteria u = new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"),o,QueryConstants.EQUAL);
			Iterator<Row> props = dObj.getRows("ADSFlowObjectData", u);
			while (it.hasNext()) {
				String key = it.next();
				Row dRow = null;
				if(props.hasNext()){
					dRow = props.next();
					dRow.set("PROPERTY_NAME", key);
					dRow.set("PROPERTY_VALUE", fObjData.get(key));
					dRow.set("UNIQUE_FLOW_OBJECT_ID", o);
					dObj.updateRow(dRow);
				}else{
					dRow = new Row("ADSFlowObjectData");
					dRow.set("PROPERTY_NAME", key);
					dRow.set("PROPERTY_VALUE", fObjData.get(key));
					dRow.set("UNIQUE_FLOW_OBJECT_ID", o);
					dObj.addRow(dRow);
				}
			}
			// Removes the stored rows beyond the new key count, so no stale properties remain.
			while (props.hasNext()) {
				props.next();
				props.remove();
			}
		}
	}

	/**
	 * Copies editor fields onto an object row, shared by the update and append paths of
	 * updateFlow; flowObjId is the array position.
	 */
	private static void setFlowObjectRow(Row fo, Long flowId, int flowObjId, JSONObject flowObject) throws JSONException {
		fo.set("FLOW_OBJECT_ID", flowObjId);
		fo.set("FLOW_ID", flowId);
		fo.set("FLOW_OBJECT_TYPE", flowObject.getInt("FLOW_OBJECT_TYPE"));
		fo.set("FLOW_OBJECT_NAME", flowObject.get("FLOW_OBJECT_NAME"));
		fo.set("DESCRIPTION", flowObject.optString("DESCRIPTION"));
		fo.set("FLOW_OBJECT_CUSTOM_CLASS", flowObject.opt("FLOW_OBJECT_CUSTOM_CLASS"));
		fo.set("POSITION_X", flowObject.get("POSITION_X"));
		fo.set("POSITION_Y", flowObject.get("POSITION_Y"));
		fo.set("EXTENDED_PROPERTIES", flowObject.opt("EXTENDED_PROPERTIES"));
	}

    /**
     * Loads the flow with its objects, timers and schedules, removes the schedule rows and then
     * the details row, and saves those changes in one update. The update call still runs when no
     * flow matched.
     */
    public static void deleteFlow(Long id) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowTimers");
        tables.add("Schedule");
        List<String> opts = new ArrayList<>();
        opts.add("ADSFlowObjects");
        opts.add("ADSFlowTimers");
        opts.add("Schedule");
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, opts, new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), id, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            // Schedule rows are removed explicitly so their scheduled runs are dropped together
            // with the flow.
            Iterator<Row> rows = dObj.getRows("Schedule");
            while (rows.hasNext()) {
                rows.next();
                rows.remove();
            }
            Row f = dObj.getFirstRow("ADSFlowDetails");
            dObj.deleteRow(f);
        }
        CommonUtil.getPersistenceLite().update(dObj);
    }

    /**
     * Resolves a fired schedule back to its timer object, execution and flow. FLOW_ID comes from
     * the joined execution row, not from the timer row.
     */
    public static JSONObject getTimerBySchedule(Long scheduleId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowTimers");
        tables.add("ADSFlowExecutionDetails");
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSFlowTimers", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row r = dObj.getFirstRow("ADSFlowTimers");
        JSONObject timer = new JSONObject();
        timer.put("UNIQUE_FLOW_OBJECT_ID", r.get("UNIQUE_FLOW_OBJECT_ID"));
        timer.put("FLOW_EXECUTION_ID", r.get("FLOW_EXECUTION_ID"));
        timer.put("WAIT_TIME_MILLIS", r.get("WAIT_TIME_MILLIS"));
        timer.put("TIMER_TYPE", r.get("TIMER_TYPE"));
        timer.put("SCHEDULE_ID", scheduleId);
        Row execR = dObj.getFirstRow("ADSFlowExecutionDetails");
        timer.put("FLOW_ID", execR.get("FLOW_ID"));
        return timer;
    }

    /**
     * Changes only the ENABLED column through an update query, without loading the flow rows
     * first.
     */
    public static void enableDisableFlow(Long id, Boolean isEnabled) throws DataAccessException {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSFlowDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), id, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("ENABLED", isEnabled);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * Returns the first flow row with this name, or null when no flow has it, which a caller can
     * use to detect duplicate names.
     */
    public static Row verifyName(String name) throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_NAME"), name, QueryConstants.EQUAL, false));
        return dObj.getRow("ADSFlowDetails");
    }

    /**
     * Returns only the details row as JSON, or an empty object when no flow has that id.
     */
    public static JSONObject getFlowDetails(Long flowId) throws DataAccessException, JSONException {
        JSONObject flow = new JSONObject();
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("ADSFlowDetails");
            flow = DBUtil.rowToJson(row);
        }
        return flow;
    }

    /**
     * Maps each timer object's unique id to its schedule id for one execution; the map is empty
     * when that execution has no timers.
     */
    public static HashMap getTimerSchedules(Long execId) throws DataAccessException {
        HashMap timer = new HashMap();
        DataObject timers = CommonUtil.getPersistenceLite().get("ADSFlowTimers", new Criteria(Column.getColumn("ADSFlowTimers", "FLOW_EXECUTION_ID"), execId, QueryConstants.EQUAL));
        if (!timers.isEmpty()) {
            Iterator<Row> it = timers.getRows("ADSFlowTimers");
            while (it.hasNext()) {
                Row r = it.next();
                timer.put(r.get("UNIQUE_FLOW_OBJECT_ID"), r.get("SCHEDULE_ID"));
            }
        }
        return timer;
    }
}
