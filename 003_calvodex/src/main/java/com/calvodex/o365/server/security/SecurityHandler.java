/*
 * Loads, edits and launches content search report profiles whose data is spread over
 * O365ReportProfiles and the rule, target, alert and schedule tables joined to it. Running a
 * profile reads its joined rows into one flat JSON object and, when ENABLED is true, queues it on
 * ContentSearchQueue with a mail or file listener chosen by PROFILE_TYPE. The read methods build
 * JSON for the edit screen, turning stored rules back into filters through RuleUtil and schedules
 * through SchedulerUtil. The update methods change the profile, schedule, rule and alert rows,
 * rewrite the target and caller rows table by table, and delete the folder delta-sync and result
 * map rows for the profile. Every member is static, and the logger is the only shared state.
 */
package com.calvodex.o365.server.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.NotificationTemplatesConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.security.content.ContentSearchQueue;
import com.calvodex.o365.server.security.content.FileContentListener;
import com.calvodex.o365.server.security.content.MailContentListener;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityHandler {

	/**
	 * Shared logger. Failures while queuing a profile are logged here at SEVERE and are not passed
	 * back to the caller.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	//EXECUTION
	public static void runContentProfile(Long scheduleId) throws JSONException,SQLException,DataAccessException,QueryConstructionException {
		JSONObject details = getContentProfileByScheduleId(scheduleId);
		if(details == null){
			return;
		}
		runContentProfile(details);
	}

	/**
	 * Looks the profile up by REPORT_PROFILE_ID rather than by schedule.
	 * addTempSearchProfileAndRun calls it right after creating a temporary profile.
	 */
	public static void runContentProfileByReportProfileId(Long reportProfileId) throws JSONException,SQLException,DataAccessException,QueryConstructionException {
		JSONObject details = getContentProfileByReportProfileId(reportProfileId);
		runContentProfile(details);
	}

	/**
	 * Queues the profile only when ENABLED is true, and a missing ENABLED key counts as false. A
	 * PROFILE_TYPE equal to MAIL_CONTENT_PROFILE selects MailContentListener, and any other value
	 * selects FileContentListener. Queue errors are logged and swallowed. A missing PROFILE_TYPE
	 * raises a JSONException that is also only logged. Callers therefore never learn whether the
	 * profile was queued.
	 */
	public static void runContentProfile(JSONObject details){
		try{
			if(details.optBoolean("ENABLED", false)){
				RestAPILifeCycleListener restAPILifeCycleListener = null;
				if(details.get("PROFILE_TYPE").equals(ProfileConstants.MAIL_CONTENT_PROFILE)){
					restAPILifeCycleListener = new MailContentListener();
				}else{
					restAPILifeCycleListener = new FileContentListener();
				}
				try{
					ContentSearchQueue.getInstance().addToQueue(restAPILifeCycleListener, details);
				}catch(Exception e){
					logger.log(Level.SEVERE, "",e);
				}
			}
		}catch(JSONException e){
			logger.log(Level.SEVERE, "",e);
		}
	}

	public static void executeSchedule(Long scheduleId) {

	}

	/**
	 * Reads O365ContentSearchProfiles, not O365ReportProfiles. It returns REPORT_PROFILE_ID from
	 * the first row with a matching SCHEDULE_ID, or null when no row matches.
	 */
	public static Long getContentProfileIdByScheduleId(Long scheduleId) throws QueryConstructionException, SQLException, DataAccessException, JSONException{
		Long profileId = null;
		DataObject dO = CommonUtil.getPersistenceLite().get("O365ContentSearchProfiles",new Criteria(Column.getColumn("O365ContentSearchProfiles","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Row r = dO.getFirstRow("O365ContentSearchProfiles");
		if(r != null){
			profileId = (Long)r.get("REPORT_PROFILE_ID");
		}
		return profileId;
	}

	public static JSONObject getContentProfileByReportProfileId(Long reportProfileId) throws QueryConstructionException,SQLException,DataAccessException,JSONException{
		return getContentProfile(null,reportProfileId);
	}

	public static JSONObject getContentProfileByScheduleId(Long scheduleId) throws QueryConstructionException,SQLException,DataAccessException,JSONException{
		return getContentProfile(scheduleId,null);
	}

	/**
	 * Filters on one key only. A non-null scheduleId wins and reportProfileId is then ignored.
	 * When scheduleId is null, the report profile id is matched instead. Returns null, not an
	 * empty object, when no profile row matches.
	 */
	public static JSONObject getContentProfile(Long scheduleId,Long reportProfileId) throws QueryConstructionException,SQLException,DataAccessException,JSONException{
		JSONObject profile = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		// All joins here are left joins. A profile with no rule, target or alert rows therefore
		// still returns its O365ReportProfiles row.
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		// The wildcard column selects the columns of every joined table, so each table's rows can
		// be read from the result below.
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c;
		if(scheduleId!=null){
			c = new Criteria(Column.getColumn("O365ReportProfiles","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		}else{
			c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);

		}
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dObj.isEmpty()){
			profile = new JSONObject();
			// Merges three rows into one flat object in the order profile details, rule, report
			// profile. Keep this order if the tables share column names, because the merged value
			// for a shared name depends on it.
			DBUtil.rowToJson(dObj.getFirstRow("O365ProfileDetails"),profile);
			Row r = dObj.getFirstRow("O365ReportProfileRules");
			DBUtil.rowToJson(r,profile);
			DBUtil.rowToJson(dObj.getFirstRow("O365ReportProfiles"),profile);
			// Only USER_PRINCIPAL_NAME is kept for each target, so TARGETS here is a plain array
			// of strings. getProfileDetails returns whole target objects instead.
			Iterator<Row> t = dObj.getRows("O365ReportProfileVsTarget");
			JSONArray targets = new JSONArray();
			while(t.hasNext()){
				Row tRow = t.next();
				targets.put(tRow.get("USER_PRINCIPAL_NAME"));
			}
			profile.put("TARGETS",targets);
			// RULE_ID comes from the first rule row, so a profile with several rule rows exposes
			// only one id here.
			profile.put("RULE_ID",r.get("RULE_ID"));
			// Alert columns are merged only when an alert settings row exists. Otherwise no alert
			// keys are added to the result.
			if(dObj.size("O365AlertProfileSettings")>0){
				Row alert = dObj.getFirstRow("O365AlertProfileSettings");
				DBUtil.rowToJson(alert,profile);
			}
		}
		return profile;
	}

	/**
	 * Builds the JSON used to edit a profile. Unlike getContentProfile, it returns an empty
	 * object, not null, when the id matches nothing.
	 */
	public static JSONObject getProfileDetails(Long reportProfileId,ADSResourceBundle rb) throws Exception{

		JSONObject profileDetails = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		// O365Mailboxes is joined so that targets can be filtered by the mailbox MANAGED flag
		// below.
		sq.addJoin(new Join("O365ReportProfileVsTarget","O365Mailboxes",new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Rules","O365RuleConditions",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365RuleConditions","O365Conditions",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Conditions","O365ConditionValues",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles", "Schedule", new String[] {"SCHEDULE_ID"}, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
		Join periodicJoin=new Join("Schedule","Periodic",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
		Join calendarJoin=new Join("Schedule","Calendar",new String[] {"SCHEDULE_ID"}, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
		// This is the only inner join in the query. Only rows that have a Scheduled_Task row for
		// the profile's schedule are kept, so a profile lacking one yields an empty object.
		// updateProfile joins the same table with a left join.
		Join scheduleJoin=new Join("Schedule","Scheduled_Task",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.INNER_JOIN);
		sq.addJoin(periodicJoin);
		sq.addJoin(calendarJoin);
		sq.addJoin(scheduleJoin);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dObj.isEmpty()){
			Row r = dObj.getFirstRow("O365ReportProfiles");
			DBUtil.rowToJson(r,profileDetails);
			// Keeps only the target rows whose joined mailbox has MANAGED equal to true.
			profileDetails.put("TARGETS", DBUtil.rowsToArrayOfObjects(dObj.getRows("O365ReportProfileVsTarget",new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true,QueryConstants.EQUAL))));
			Row scheduleRow=dObj.getFirstRow("Schedule");
			profileDetails.put("SCHEDULE_DETAILS",SchedulerUtil.toScheduleDetails(dObj));
			// Names the metadata table O365ProfileColumnDetails and its COLUMN_NAME, TABLE_NAME
			// and COLUMN_TYPE columns, which RuleUtil reads when turning stored conditions into
			// filters.
			HashMap<String,String> filterDetails=new HashMap<String,String>();
			filterDetails.put("TABLE_NAME","O365ProfileColumnDetails");
			filterDetails.put("COLUMN_NAME","COLUMN_NAME");
			filterDetails.put("COLUMN_TABLE_NAME","TABLE_NAME");
			filterDetails.put("TYPE_COLUMN","COLUMN_TYPE");
			// convertRuleToFilter returns PATTERN and FILTERS. They are exposed to the client as
			// PATTERN and PROFILE_CRITERIA.
			JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails,rb);
			profileDetails.put("PATTERN",rule.get("PATTERN"));
			JSONArray filters = rule.getJSONArray("FILTERS");
			profileDetails.put("PROFILE_CRITERIA",filters);
			if(dObj.size("O365AlertProfileSettings")>0){
				Row alert = dObj.getFirstRow("O365AlertProfileSettings");
				DBUtil.rowToJson(alert, profileDetails);
				// NOTIFY_EVENTS is stored as text and parsed back into an array here, so the
				// stored value must be JSON array text.
				profileDetails.put("NOTIFY_EVENTS", new JSONArray(profileDetails.getString("NOTIFY_EVENTS")));
				// Mail templates are loaded only when an alert row exists.
				profileDetails.put("MAIL_TEMPLATES",NotificationTemplateHandler.getConfiguredTemplates(NotificationTemplatesConstants.Module.SEARCH, reportProfileId));
			}else{
				// The defaults give the client the same alert keys when no alert row exists:
				// alerts off, no address, no events and no templates.
				profileDetails.put("EMAIL_ALERT",false);
				// The cast selects the put(String, Object) overload. In org.json, putting null
				// removes the key, so ALERT_MAIL_ID ends up absent rather than null.
				profileDetails.put("ALERT_MAIL_ID",(Object) null);
				profileDetails.put("NOTIFY_EVENTS", new JSONArray());
				profileDetails.put("INCLUDE_EVENT_DETAILS",false);
				profileDetails.put("MAIL_TEMPLATES", new JSONArray());
			}
		}
		return profileDetails;
	}

	/**
	 * Saves an edited profile in a fixed order. It first rejects a duplicate name, then loads the
	 * stored rows and writes the schedule. Next it applies the name, rule and alert changes to one
	 * DataObject and persists it. After that it syncs the target and caller rows, and finally
	 * deletes the delta-sync and result map rows.
	 */
	public static void updateProfile(JSONObject profileDetails) throws Exception {
		// Any other profile with the same name, excluding this id, makes the update throw with the
		// message key o365.profile.name_exists before anything is written.
		Criteria dupCrit =  new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"),profileDetails.get("REPORT_PROFILE_NAME"),QueryConstants.EQUAL, false);
	  dupCrit = dupCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),profileDetails.get("REPORT_PROFILE_ID"),QueryConstants.NOT_EQUAL));
	  DataObject dupDo = CommonUtil.getPersistenceLite().get("O365ReportProfiles",dupCrit);
	  if(!dupDo.isEmpty()){
					Row dupProfile = dupDo.getFirstRow("O365ReportProfiles");
					if(!dupProfile.get("REPORT_PROFILE_ID").equals(profileDetails.get("REPORT_PROFILE_ID"))){
							throw new Exception("o365.profile.name_exists");
					}
	   }
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Rules","O365RuleConditions",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365RuleConditions","O365Conditions",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Conditions","O365ConditionValues",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles", "Schedule", new String[] {"SCHEDULE_ID"}, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
		Join periodicJoin=new Join("Schedule","Periodic",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
		Join calendarJoin=new Join("Schedule","Calendar",new String[] {"SCHEDULE_ID"}, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
		Join scheduleJoin=new Join("Schedule","Scheduled_Task",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN);
		Join taskInput=new Join("Scheduled_Task","Task_Input",new String[] {"TASK_ID"},new String[] {"TASK_ID"},Join.LEFT_JOIN);
		sq.addJoin(periodicJoin);
		sq.addJoin(calendarJoin);
		sq.addJoin(scheduleJoin);
		sq.addJoin(taskInput);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		Row reportProfile = dObj.getRow("O365ReportProfiles",new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		reportProfile.set("REPORT_PROFILE_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
		reportProfile.set("PROFILE_ID" , profileDetails.get("PROFILE_ID"));
		reportProfile.set("MODIFIED_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
		reportProfile.set("DESCRIPTION", profileDetails.opt("DESCRIPTION"));
		reportProfile.set("MODIFIED_BY", profileDetails.opt("USER_ID"));
		// The join used the PROFILE_ID stored on the row, which may differ from the requested one.
		// In that case the details row is read on its own, so that CATEGORY_GROUP is still
		// available for the audit row.
		Row profile = dObj.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL));
		if(profile == null){
			profile = CommonUtil.getPersistenceLite().get("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		}
		// RULE_NAME is kept equal to the profile name and must be set before updateFilterToRuleDO
		// receives profileDetails.
		profileDetails.put("RULE_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
		// SCHEDULE_DETAILS is required, because getJSONObject throws when it is missing. The
		// schedule name is the profile name with a MAIL_CONTENT_ prefix. For example, a profile
		// named Finance gets the schedule MAIL_CONTENT_Finance, whatever its PROFILE_TYPE.
		JSONObject scd=profileDetails.getJSONObject("SCHEDULE_DETAILS");
		scd.put("TASK_NAME","O365ContentSearchTask");
		scd.put("SCHEDULE_NAME","MAIL_CONTENT_"+profileDetails.getString("REPORT_PROFILE_NAME"));
		scd.put("DESCRIPTION",profileDetails.getString("REPORT_PROFILE_NAME"));
		DataObject schDo=null;
		// With an existing SCHEDULE_ID, the current schedule rows are loaded so they can be
		// refilled and diffed. Without one, a fresh DataObject receives new rows. Those rows are
		// written, and their SCHEDULE_ID is read back and stored on the profile row.
		if(profileDetails.has("SCHEDULE_ID")){
			scd.put("SCHEDULE_ID",profileDetails.get("SCHEDULE_ID"));
			List<String> tables=new ArrayList<String>();
			tables.add("Schedule");
			tables.add("Periodic");
			tables.add("Calendar");
			tables.add("Task_Input");
			tables.add("Scheduled_Task");
			// Only Schedule is required in this load, so a schedule without periodic, calendar,
			// task input or task rows still loads.
			List<String> optionals=new ArrayList<String>();
			optionals.add("Periodic");
			optionals.add("Calendar");
			optionals.add("Task_Input");
			optionals.add("Scheduled_Task");
			schDo=CommonUtil.getPersistenceLite().get(tables,optionals,new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),profileDetails.get("SCHEDULE_ID"),QueryConstants.EQUAL));
		}else{
			schDo=new WritableDataObject();
		}
		SchedulerUtil.populateScheduleTables(scd,schDo);
		if(profileDetails.has("SCHEDULE_ID")){
			// updateScheduler reads the schedule rows again and writes only the differences.
			updateScheduler(schDo,profileDetails.getLong("SCHEDULE_ID"));
		}else{
			CommonUtil.getPersistenceLite().update(schDo);
			reportProfile.set("SCHEDULE_ID",schDo.getRow("Schedule").get("SCHEDULE_ID"));
		}
		if(profileDetails.has("RULES")){
			JSONArray rules=profileDetails.getJSONArray("RULES");
			for(int index=0;index<rules.length();index++){
				JSONObject rule=rules.getJSONObject(index);
				// For regex-match rules, the condition value is taken from the stored condition
				// found by CONDITION_ID. It replaces whatever CONDITION_VALUE the request carried.
				if (rule.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator()) {
					Condition condition = RuleUtil.getConditionById(rule.getJSONObject("FILTER_VALUE").getLong("CONDITION_ID"));
					rule.getJSONObject("FILTER_VALUE").put("CONDITION_VALUE",condition.getValue());
				}
			}
			RuleUtil.updateFilterToRuleDO(profileDetails,rules,dObj);
		}

		// Adds an audit row built by ProfileHandler.createAuditLHSRow from the loaded rows, the
		// updated profile row and the category group of the profile details row.
		dObj.updateRow(ProfileHandler.createAuditLHSRow(dObj, reportProfile, (String)profile.get("CATEGORY_GROUP"), null, true) );
		dObj.updateRow(reportProfile);
		// Alert settings are written when IS_ALERT is true or when an EMAIL_ALERT key is present
		// at all, even if false. Each alert column is copied from the same-named key of
		// profileDetails. Columns without a key keep their stored value.
		if(profileDetails.optBoolean("IS_ALERT") || profileDetails.has("EMAIL_ALERT")){
			boolean isUpdate = false;
			Row alertRow;
			if(dObj.size("O365AlertProfileSettings")>0){
				alertRow = dObj.getFirstRow("O365AlertProfileSettings");
				isUpdate = true;
			}else{
			 // A new row gets REPORT_PROFILE_ID, like every other column, only through the copy
			 // loop below.
			 alertRow = new Row("O365AlertProfileSettings");
			}
			for(String key : alertRow.getColumns()){
				if(profileDetails.has(key)){
					alertRow.set(key,profileDetails.get(key));
				}
			}
			if(isUpdate){
				dObj.updateRow(alertRow);
			}else{
				dObj.addRow(alertRow);
			}
			// MAIL_TEMPLATES is read only when EMAIL_ALERT is true and must then be present.
			// Otherwise null is passed as the template list.
			if(profileDetails.optBoolean("EMAIL_ALERT")){
				NotificationTemplateHandler.manageConfiguredTemplates(NotificationTemplatesConstants.Module.SEARCH, profileDetails.getLong("REPORT_PROFILE_ID"),profileDetails.getJSONArray("MAIL_TEMPLATES"));
			}else{
				NotificationTemplateHandler.manageConfiguredTemplates(NotificationTemplatesConstants.Module.SEARCH, profileDetails.getLong("REPORT_PROFILE_ID"),null);
			}
		}
		// This one write persists the profile, audit, rule and alert rows. The schedule rows were
		// already written above, separately from it.
		CommonUtil.getPersistenceLite().update(dObj);
		List<String> tablesList = new ArrayList<>();
		tablesList.add("O365ReportProfileVsTarget");
		tablesList.add("O365ReportProfileVsCaller");
		// Targets and callers are synced the same way, keyed by TARGETS or CALLERS. When the key
		// is absent or ALL_TARGETS or ALL_CALLERS is true, the stored rows stay untouched.
		// Otherwise each entry is inserted or updated by OBJECT_ID, and the other rows for the
		// profile are deleted. Example: stored A and B, request B and C; B is updated, C is added
		// and A is deleted.
		for (String tableName : tablesList) {
			Criteria deltarget =  new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"),profileDetails.get("REPORT_PROFILE_ID"),QueryConstants.EQUAL);
			DataObject target = CommonUtil.getPersistence().get(tableName, deltarget);
			String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget")?"TARGETS":"CALLERS";
		  if(profileDetails.has(idType) && !profileDetails.optBoolean("ALL_"+idType)){
				// The array is parsed again from its string form, so profileDetails may hold
				// either a JSONArray or its text.
				JSONArray targetArray  = new JSONArray(profileDetails.optString(idType));
				ArrayList objectIds = new ArrayList();
				for(int i=0;i < targetArray.length();i++){
					JSONObject targteObj = targetArray.getJSONObject(i);
					Row targetRow = target.getRow(tableName,new Criteria(Column.getColumn(tableName, "OBJECT_ID"),targteObj.getString("OBJECT_ID"),QueryConstants.EQUAL));
				  boolean isUpdate = true;
					if(targetRow == null){
					 targetRow = new Row(tableName);
					 isUpdate = false;
					}
			targetRow.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
			targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
			targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
			// OBJECT_TYPE falls back to TARGET_TYPE, and to an empty string when neither key is
			// present.
			targetRow.set("OBJECT_TYPE",targteObj.optString("OBJECT_TYPE",targteObj.optString("TARGET_TYPE")));
			if(isUpdate){
			  target.updateRow(targetRow);
			}else{
			target.addRow(targetRow);
			}
			objectIds.add(targteObj.getString("OBJECT_ID"));
		}
		deltarget = deltarget.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"),objectIds.toArray(),QueryConstants.NOT_IN));
		target.deleteRows(tableName, deltarget);
		}
		CommonUtil.getPersistence().update(target);
		}
		// Runs after all other writes. It deletes the folder delta-sync and result map rows for
		// this profile.
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
	}

	/**
	 * Rewrites the rules and the target and caller rows of a profile, without touching its name,
	 * schedule or alerts. The delta-sync and result map rows are deleted first. Target and caller
	 * rows are replaced wholesale. Unlike updateProfile, an absent TARGETS key or ALL_TARGETS set
	 * to true leaves no target rows at all, and the same holds for callers.
	 */
	public static void updateTempProfile(JSONObject profileDetails) throws Exception{
		// Delete folders map
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		// Delete Result Map
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Rules","O365RuleConditions",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365RuleConditions","O365Conditions",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Conditions","O365ConditionValues",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		Row reportProfile = dObj.getRow("O365ReportProfiles",new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		reportProfile.set("MODIFIED_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
		// RULE_NAME is taken from the stored profile name, not from the request.
		profileDetails.put("RULE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
		if(profileDetails.has("RULES")){
			JSONArray rules=profileDetails.getJSONArray("RULES");
			for(int index=0;index<rules.length();index++){
				JSONObject rule=rules.getJSONObject(index);
				if (rule.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator()) {
					Condition condition = RuleUtil.getConditionById(rule.getJSONObject("FILTER_VALUE").getLong("CONDITION_ID"));
					rule.getJSONObject("FILTER_VALUE").put("CONDITION_VALUE",condition.getValue());
				}
			}
			RuleUtil.updateFilterToRuleDO(profileDetails,profileDetails.getJSONArray("RULES"),dObj);
		}
		dObj.updateRow(reportProfile);
		CommonUtil.getPersistenceLite().update(dObj);
		List<String> tablesList = new ArrayList<>();
		tablesList.add("O365ReportProfileVsTarget");
		tablesList.add("O365ReportProfileVsCaller");
		for (String tableName : tablesList) {
			Criteria deltarget =  new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"),profileDetails.get("REPORT_PROFILE_ID"),QueryConstants.EQUAL);
			DataObject target = CommonUtil.getPersistence().get(tableName, deltarget);
			// The delete is persisted before the new rows are added, so an OBJECT_ID that is kept
			// can be inserted again.
			target.deleteRows(tableName, deltarget);
			CommonUtil.getPersistenceLite().update(target);
			String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget")?"TARGETS":"CALLERS";
			if(profileDetails.has(idType) && !profileDetails.optBoolean("ALL_"+idType)){
				JSONArray targetArray  = new JSONArray(profileDetails.optString(idType));
				for(int i=0;i < targetArray.length();i++){
					Row targetRow = new Row(tableName);
					JSONObject targteObj = targetArray.getJSONObject(i);
					targetRow.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
					targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
					targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
					targetRow.set("OBJECT_TYPE",targteObj.optString("OBJECT_TYPE",targteObj.optString("TARGET_TYPE")));
					target.addRow(targetRow);
				}
			}
			CommonUtil.getPersistence().update(target);
		}
	}

	/**
	 * Loads the current schedule rows and writes only oldDO.diff(newDO). Here Scheduled_Task and
	 * Task_Input are required tables, while Periodic and Calendar are optional.
	 */
	public static void updateScheduler(DataObject newDO, Long scheduleId)throws Exception{
		Criteria crit=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		List<String> tableList=new ArrayList<String>();
		tableList.add("Schedule");
		tableList.add("Scheduled_Task");
		tableList.add("Periodic");
		tableList.add("Calendar");
		tableList.add("Task_Input");
		List<String> optionalTables=new ArrayList<String>();
		optionalTables.add("Periodic");
		optionalTables.add("Calendar");
		DataObject oldDO = CommonUtil.getPersistence().get(tableList,optionalTables,crit);
		DataObject diffDO = oldDO.diff(newDO);
		// When the task row changed, its stored ADMIN_STATUS is copied into the diff. A profile
		// edit therefore never changes that status.
		if(diffDO.size("Scheduled_Task")>0){
			Row schTaskO=oldDO.getFirstRow("Scheduled_Task");
			Row schTaskN=diffDO.getFirstRow("Scheduled_Task");
			schTaskN.set("ADMIN_STATUS",schTaskO.get("ADMIN_STATUS"));
			diffDO.updateRow(schTaskN);
		}
		CommonUtil.getPersistence().update(diffDO);
	}


	/**
	 * Creates a profile marked IS_TEMPORARY with SKIP_LHS set and queues it at once. It then
	 * writes the new REPORT_PROFILE_ID back into d, which the caller reads after the call. d is
	 * modified in place.
	 */
	public static void addTempSearchProfileAndRun(JSONObject d) throws Exception {
		// Add a temporary report profile
		d.put("IS_TEMPORARY", true);
		d.put("SKIP_LHS",true);
		JSONObject profile = ProfileHandler.addReportProfile(d);
		Long reportProfileId = profile.getLong("REPORT_PROFILE_ID");
		runContentProfileByReportProfileId(reportProfileId);
		d.put("REPORT_PROFILE_ID", reportProfileId);
	}


	/**
	 * Finds the newest temporary profile created by this user in this O365 account. Its details
	 * PROFILE_NAME must equal d.PROFILE_NAME, and its report profile name must contain that text.
	 * The profile is returned as edit JSON, or as an empty object when none matches.
	 */
	public static JSONObject getPreviousProfileDetails(JSONObject d,ADSResourceBundle rb) throws Exception{
		JSONObject profileDetails = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Rules","O365RuleConditions",new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365RuleConditions","O365Conditions",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("O365Conditions","O365ConditionValues",new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), d.get("PROFILE_NAME"), QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"), d.get("PROFILE_NAME"), QueryConstants.CONTAINS));
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","CREATED_BY"), d.get("USER_ID"), QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","O365_ACCOUNT_ID"),d.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","IS_TEMPORARY"),true,QueryConstants.EQUAL));
		sq.setCriteria(c);
		// CREATED_TIME descending puts the latest matching profile first.
		sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles","CREATED_TIME"),false));
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dObj.isEmpty()){
			Row r = dObj.getFirstRow("O365ReportProfiles");
			// The query is rerun for the chosen id alone, so the joined target, rule and alert
			// rows belong only to that profile.
			sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), r.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
			dObj = CommonUtil.getPersistenceLite().get(sq);
			DBUtil.rowToJson(r,profileDetails);
			JSONArray array = new JSONArray();
			Iterator<Row> rows = dObj.getRows("O365ReportProfileVsTarget");
			while(rows.hasNext()){
				Row target = rows.next();
				// Each target gets SERVER_VALUE set to OBJECT_ID and CLIENT_VALUE set to
				// USER_PRINCIPAL_NAME. Unlike getProfileDetails, there is no mailbox join, so
				// targets are not filtered by MANAGED.
				JSONObject o = DBUtil.rowToJson(target);
				o.put("SERVER_VALUE", o.get("OBJECT_ID"));
				o.put("CLIENT_VALUE", o.get("USER_PRINCIPAL_NAME"));
				array.put(o);
			}
			profileDetails.put("TARGETS",array);
			HashMap<String,String> filterDetails=new HashMap<String,String>();
			filterDetails.put("TABLE_NAME","O365ProfileColumnDetails");
			filterDetails.put("COLUMN_NAME","COLUMN_NAME");
			filterDetails.put("COLUMN_TABLE_NAME","TABLE_NAME");
			filterDetails.put("TYPE_COLUMN","COLUMN_TYPE");
			JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails,rb);
			profileDetails.put("PATTERN",rule.get("PATTERN"));
			JSONArray filters = rule.getJSONArray("FILTERS");
			profileDetails.put("PROFILE_CRITERIA",filters);
			// Same alert handling as getProfileDetails, except that no MAIL_TEMPLATES key is
			// added.
			if(dObj.size("O365AlertProfileSettings")>0){
				Row alert = dObj.getFirstRow("O365AlertProfileSettings");
				DBUtil.rowToJson(alert, profileDetails);
				profileDetails.put("NOTIFY_EVENTS", new JSONArray(profileDetails.getString("NOTIFY_EVENTS")));
			}else{
				profileDetails.put("EMAIL_ALERT",false);
				profileDetails.put("ALERT_MAIL_ID",(Object) null);
				profileDetails.put("NOTIFY_EVENTS", new JSONArray());
				profileDetails.put("INCLUDE_EVENT_DETAILS",false);
			}
		}

		return profileDetails;
	}

	/**
	 * Returns five fixed macro choices in a fixed order. Each has a label from the default
	 * resource bundle as CLIENT_VALUE and a constant key as SERVER_VALUE.
	 */
	public static JSONArray getSecurityProfileMacros() throws Exception {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONArray macros = new JSONArray();
		JSONObject macro = new JSONObject();
		macro.put("CLIENT_VALUE",rb.getString("o365.content.mail.summary_count"));
		macro.put("SERVER_VALUE","POLLING_SUMMARY_TABLE");
		macros.put(macro);
		macro = new JSONObject();
		macro.put("CLIENT_VALUE",rb.getString("o365.content.mail.new_count"));
		macro.put("SERVER_VALUE","NEW_MAIL_COUNT");
		macros.put(macro);
		macro = new JSONObject();
		macro.put("CLIENT_VALUE",rb.getString("o365.content.mail.moved_count"));
		macro.put("SERVER_VALUE","MOVED_MAIL_COUNT");
		macros.put(macro);
		macro = new JSONObject();
		macro.put("CLIENT_VALUE",rb.getString("o365.content.mail.deleted_count"));
		macro.put("SERVER_VALUE","DELETED_MAIL_COUNT");
		macros.put(macro);
		macro = new JSONObject();
		macro.put("CLIENT_VALUE",rb.getString("o365.content.mail.profile_name"));
		macro.put("SERVER_VALUE","REPORT_PROFILE_NAME");
		macros.put(macro);
		return macros;
	}
}
