/*
 * Builds the PowerShell command string for one report profile, in four steps that each take the
 * string from the step before. First it loads the base cmdlet with its default parameter, filter
 * and where text. Next it fills a %parameters% placeholder from audit action parameter rows, then
 * fills a start-date placeholder from the profile's next start time. Last, it adds a select list
 * of the profile's attribute names. Two steps write into the auditProps object that is passed
 * along (AUDIT_END_TIME and ATTRIBUTES), so the caller gets results beyond the returned string.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCommandBuilder {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * getCommand must run first because the placeholders come from the stored cmdlet row. If a
	 * later step throws, the steps after it are skipped and the string built so far is returned;
	 * the result is null only if getCommand itself throws.
	 */
	public static String buildCommand(Long profileId, JSONObject auditProps) {
		String command = null;
		try {
			command = getCommand(profileId);

			command = updateAuditParameters(command, profileId, auditProps);

			command = updateAuditStartTime(profileId, command, auditProps);

			command = addSelectAttributes(profileId, command, auditProps);

			logger.log(Level.INFO, "Final Cmdlet for " + profileId + ": " + command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * The criteria group as (MANDATORY and PROFILE_ID match) OR (ACTION_ID is among the actions
	 * the subquery links to this profile's report profiles). Grouping on name, value and type
	 * removes duplicate rows that several actions would otherwise give.
	 */
	private static String updateAuditParameters(String command, Long profileId, JSONObject auditProps) throws Exception {
		if (command.indexOf("%parameters%") != -1) {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
			Join paramValueJoin = new Join("O365AuditVsActions", "O365Parameters", new String[] { "PARAMETER_ID" },
					new String[] { "PARAMETER_ID" }, 1);
			Join profileActions = new Join("O365AuditVsActions", "O365ParameterValues",
					new String[] { "PARAMETER_VALUE_ID" }, new String[] { "PARAMETER_VALUE_ID" }, 1);
			sq.addJoin(paramValueJoin);
			sq.addJoin(profileActions);
			SelectQuery subQ = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			Join j1 = new Join("O365ReportProfiles", "O365ReportProfileVsParameters",
					new String[] { "REPORT_PROFILE_ID" }, new String[] { "REPORT_PROFILE_ID" }, 1);
			subQ.addJoin(j1);
			subQ.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId,
					QueryConstants.EQUAL));
			subQ.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"));

			DerivedColumn dc = new DerivedColumn("ALL_ACTION_ID", subQ);

			Criteria c = new Criteria(Column.getColumn("O365AuditVsActions", "MANDATORY"), true, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			c = c.or(new Criteria(Column.getColumn("O365AuditVsActions", "ACTION_ID"), dc, QueryConstants.IN));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Connection connection = null;
			sq.setCriteria(c);
			List<Column> columns = new ArrayList<Column>();
			columns.add(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			columns.add(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE"));
			columns.add(Column.getColumn("O365ParameterValues", "VALUE_TYPE"));
			GroupByClause gr = new GroupByClause(columns);
			sq.setGroupByClause(gr);
			sq.addSelectColumns(columns);

			DataSet ds = null;
			JSONObject auditDetail = new JSONObject();
			try {
				connection = relationalAPI.getConnection();
				ds = relationalAPI.executeQuery(sq, connection);
				// Builds a map from parameter name to a JSONArray of its values. Rows with a null
				// value are skipped entirely. A VALUE_TYPE of "1" wraps the trimmed value in
				// single quotes; any other type adds it bare.
				while (ds.next()) {
					if (auditDetail.has(String.valueOf(ds.getValue("PARAMETER_NAME")))
							&& ds.getValue("PARAMETER_VALUE") != null) {
						if (ds.getString("VALUE_TYPE").equalsIgnoreCase("1")) {
							auditDetail.getJSONArray(String.valueOf(ds.getValue("PARAMETER_NAME")))
									.put("'" + ds.getValue("PARAMETER_VALUE").toString().trim() + "'");
						} else {
							auditDetail.getJSONArray(String.valueOf(ds.getValue("PARAMETER_NAME")))
									.put(ds.getValue("PARAMETER_VALUE").toString().trim());
						}
					} else if (ds.getValue("PARAMETER_VALUE") != null) {
						if (ds.getString("VALUE_TYPE").equalsIgnoreCase("1")) {
							auditDetail.put(String.valueOf(ds.getValue("PARAMETER_NAME")),
									new JSONArray().put("'" + ds.getValue("PARAMETER_VALUE").toString().trim() + "'"));
						} else {
							auditDetail.put(String.valueOf(ds.getValue("PARAMETER_NAME")),
									new JSONArray().put(ds.getValue("PARAMETER_VALUE").toString().trim()));
						}
					}
				}
			} catch (Exception e) {
				// A query failure is passed to the caller; no partial parameters are substituted.
				throw e;
			} finally {
				DBUtil.safeClose(connection, ds);
			}
			// For example, {RecordType:['A','B'], ResultSize:[5000]} gives " -RecordType 'A','B'
			// -ResultSize 5000". The order of the switches follows auditDetail.keys(). If no rows
			// match, the placeholder becomes an empty string.
			String parameters = "";
			Iterator<String> it = auditDetail.keys();
			while (it.hasNext()) {
				String attribute = it.next();
				JSONArray actions = auditDetail.getJSONArray(attribute);
				String action = "";
				for (int i = 0; i < actions.length(); i++) {
					action = action + actions.get(i);
					if (i + 1 < actions.length()) {
						action = action + ",";
					}
				}
				parameters = parameters + " -" + attribute + " " + action;
			}
			// replace substitutes the parameters as plain text, so a '$' or '\' in a parameter
			// value is kept as written.
			command = command.replace("%parameters%", parameters);
		}
		return command;
	}

	/**
	 * Handles only one placeholder: %startDate% is checked first, and %msgTraceStartDate% only
	 * when it is absent. AUDIT_END_TIME is set to the current time only when one of them was
	 * found.
	 */
	public static String updateAuditStartTime(Long profileId, String command, JSONObject auditProps) {
		try {

			if (command.indexOf("%startDate%") != -1) {
				if (auditProps.has("NEXT_START_TIME")) {
					// The window starts one hour before NEXT_START_TIME, so it overlaps the
					// previous run; for example, 1,700,000,000,000 ms becomes 1,699,996,400,000
					// ms. When there is no stored start time, the fallback is 90 days back.
					Date dt = new Date(auditProps.getLong("NEXT_START_TIME") - (3600 * 1000));
					// 12-hour time with its AM/PM marker, for example 01:05:00 PM, formatted in UTC.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
					sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
					command = command.replaceAll("%startDate%", " ([DateTime]'" + sdf.format(dt) + "')");
				} else {
					command = command.replaceAll("%startDate%", "(Get-Date).AddDays(-90)");
				}
				auditProps.put("AUDIT_END_TIME", System.currentTimeMillis());
			} else if (command.indexOf("%msgTraceStartDate%") != -1) {
				if (auditProps.has("NEXT_START_TIME")) {
					Date dt = new Date(auditProps.getLong("NEXT_START_TIME") - (3600 * 1000));
					// 3600*1000*24*7 is 604,800,000 ms, seven days, which still fits in an int.
					// Any start earlier than that is clamped to seven days back, because only that
					// range is requested for this placeholder.
					if (dt.before(new Date(System.currentTimeMillis() - (3600 * 1000 * 24 * 7)))) {
						command = command.replaceAll("%msgTraceStartDate%", "(Get-Date).AddDays(-7)");
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
						sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
						command = command.replaceAll("%msgTraceStartDate%", " ([DateTime]'" + sdf.format(dt) + "')");
					}
				} else {
					command = command.replaceAll("%msgTraceStartDate%", "(Get-Date).AddDays(-7)");
				}
				auditProps.put("AUDIT_END_TIME", System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * Reads the profile's details together with its cmdlet row and takes the first O365Cmdlets
	 * row. Non-empty defaults are added in the order parameter, filter, where. For example, cmdlet
	 * C with parameter P and filter F gives "C -P F". It returns "" when no row matches or the
	 * read fails.
	 */
	public static String getCommand(Long profileId) {
		String command = "";
		List<String> tables = new ArrayList();
		tables.add("O365ProfileDetails");
		tables.add("O365Cmdlets");

		Criteria crit = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try {
			DataObject obj = CommonUtil.getPersistence().get(tables, crit);
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("O365Cmdlets");
				command = (String) r.get("CMDLET");
				String defaultParameter = (String) r.get("DEFAULT_PARAMETER");
				String defaultFilter = (String) r.get("DEFAULT_FILTER");
				String defaultWhere = (String) r.get("DEFAULT_WHERE");
				if (defaultParameter != null && !defaultParameter.isEmpty()) {
					command = command + " -" + defaultParameter;
				}
				if (defaultFilter != null && !defaultFilter.isEmpty()) {
					command = command + " " + defaultFilter;
				}
				if (defaultWhere != null && !defaultWhere.isEmpty()) {
					command = command + " " + defaultWhere;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * Collects the ATTRIB_ID of each O365ProfileVsColumns row for the profile. A failed read is
	 * printed, and the list gathered so far is returned.
	 */
	public static ArrayList getAttributeIDs(Long profileId) {
		ArrayList attribs = new ArrayList();
		Criteria crit = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try {
			DataObject auditAttribsObj = CommonUtil.getPersistence().get("O365ProfileVsColumns", crit);
			Iterator iterator = auditAttribsObj.getRows("O365ProfileVsColumns");
			while(iterator.hasNext()) {
				Row r = (Row)iterator.next();
				Long attribId = (Long) r.get("ATTRIB_ID");
				attribs.add(attribId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attribs;
	}

	/**
	 * Resolves the IDs from getAttributeIDs to ATTRIB_NAME values with one IN query. The names
	 * come back in the order of the DataObject rows, not the order of the IDs.
	 */
	public static ArrayList<String> getAttributes(Long profileId) {
		ArrayList<String> attributeList = new ArrayList<String>();

		List<Long> attribList = getAttributeIDs(profileId);

		Long[] attribs = attribList.toArray(new Long[attribList.size()]);
		Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), (Object) attribs,
				QueryConstants.IN);
		try {
			DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);
			if (!obj.isEmpty()) {
				Iterator iterator = obj.getRows("O365AttributeDetails");
				while(iterator.hasNext()) {
					Row r = (Row)iterator.next();
					attributeList.add((String) r.get("ATTRIB_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Stores the attribute names as a String[] under ATTRIBUTES in auditProps, where the listener
	 * reads them when running the command. It then pipes the output through "| select a,b", put at
	 * %selectColumns% when that placeholder exists and otherwise appended.
	 */
	public static String addSelectAttributes(Long profileId, String command, JSONObject auditProps) {
		try {
			List<String> attributesList = getAttributes(profileId);

			auditProps.put("ATTRIBUTES", attributesList.toArray(new String[attributesList.size()]));

			String attributes = "";
			for (int i = 0; i < attributesList.size(); i++) {
				attributes = attributes + attributesList.get(i);
				if (i + 1 < attributesList.size()) {
					attributes = attributes + ",";
				}
			}
			// With no attributes the command is returned unchanged. ATTRIBUTES is still set, to an
			// empty array.
			if (!attributes.isEmpty() &&  attributes != "") {
				attributes = "| select " + attributes;
				if (command.indexOf("%selectColumns%") != -1) {
					command = command.replaceAll("%selectColumns%", attributes);
				} else {
					command = command + attributes;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}
}
