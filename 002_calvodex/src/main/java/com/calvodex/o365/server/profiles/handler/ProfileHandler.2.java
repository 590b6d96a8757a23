package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {
	
	static JSONObject tableColumns;
	private static Logger logger;
	
	
	

	/**
	 * Builds the table and column attribute details of a profile.
	 * @param profileId id of the profile
	 * @param props map to fill; a new one is created when null
	 * @return props with TABLE_DETAILS set
	 */
	public static JSONObject getColumnAttributeMap(Long profileId, JSONObject props)
	{
		try {
			
			if(props==null)
			{
				props= new JSONObject();
			}

			Criteria c= new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			c= c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), true, QueryConstants.EQUAL));
			DataObject tableObj= CommonUtil.getPersistence().get("O365ProfileVsTables", c);
			JSONObject tableMap = new JSONObject();
			// Tables are visited in ascending PRIORITY order; the JSON map itself keeps no order.
			tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
			if(!tableObj.isEmpty())
			{
				Iterator<Row> it =tableObj.getRows("O365ProfileVsTables");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					c= new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
					c= c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), QueryConstants.EQUAL));
					if(!ProductHandler.isESEnabled) {
						// When ES is disabled, columns of these types are left out of the
						// profile's column set.
						c=c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"),new Object[] {1300,1301,2601,2602}, QueryConstants.NOT_IN));
					}
					List<String> tableList = new ArrayList<String>();
					tableList.add("O365ProfileVsColumns");
					tableList.add("O365ProfileColumnDetails");
					tableList.add("O365AttributeDetails");		
					DataObject dObj= CommonUtil.getPersistence().get(tableList, c);
					if(!dObj.isEmpty())
					{
						JSONObject columnDetails= new JSONObject();
						JSONObject columnTypeDetails= new JSONObject();
						ArrayList<String>  uniqueAttribs= new ArrayList<String>();
						ArrayList<String>  tableColumns= new ArrayList<String>();
						JSONObject map= new JSONObject();
						// Rows are sorted by UNIQUE_COLUMN_INDEX so that UNIQUE_ATTRIBUTES comes
						// out in index order.
						dObj.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true)});
						Iterator<Row> columns= dObj.getRows("O365ProfileVsColumns");
						while (columns.hasNext()) {
							Row colR = (Row) columns.next();
							// Each column row is paired with its detail row and its attribute row
							// by id; if either lookup finds no row, the get call throws, and the
							// catch below drops the whole table map.
							Row r= dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), QueryConstants.EQUAL));
							String attribName= (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME");
							if(colR.get("UNIQUE_COLUMN")!=null &&  (boolean)colR.get("UNIQUE_COLUMN"))
							{
								uniqueAttribs.add(attribName);
							}
							if(colR.get("EVENT_DATE_COLUMN")!=null &&  (boolean)colR.get("EVENT_DATE_COLUMN"))
							{
								// If several columns are flagged as the event date column, the
								// last one read wins.
								props.put("EVENT_DATE_COLUMN",attribName);
							}
							columnDetails.put((String)r.get("COLUMN_NAME"), attribName);

							// The profile's key attribute is recorded only when a selected
							// column's name equals the table's KEY_COLUMN; if the key column is
							// not among the profile's columns, KEY_ATTRIBUTE is absent from the
							// map.
							if(r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN")))
							{
								map.put("KEY_ATTRIBUTE", attribName);
							}
							columnTypeDetails.put((String)r.get("COLUMN_NAME"), r.get("COLUMN_TYPE"));

						}

						// TABLE_COLUMNS lists every column defined for the table, matched
						// case-insensitively on name, not just the ones the profile selects, so it
						// can be longer than COLUMN_DETAILS.
						DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), (String) row.get("TABLE_NAME"),QueryConstants.EQUAL, false));
						Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
						while(columnsIt.hasNext()){
							Row columnRow = (Row) columnsIt.next();
							tableColumns.add((String) columnRow.get("COLUMN_NAME"));
						}

						map.put("TABLE_COLUMNS", tableColumns);
						map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
						map.put("COLUMN_DETAILS", columnDetails);
						map.put("UNIQUE_ATTRIBUTES", uniqueAttribs);
						map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
						map.put("TABLE_INDEX_NAME", row.get("TABLE_INDEX_NAME"));

						// A table with no matching columns gets no entry, so TABLE_DETAILS may
						// hold fewer tables than are being gathered.
						tableMap.put((String)row.get("TABLE_NAME"), map);
					}

				}
				
			}
			props.put("TABLE_DETAILS", tableMap);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"test",e);
		}
		return props ;

	}

	

	
	
	/**
	 * Records the end of one audit generation: the next start time, the status and the end time.
	 * Unless the run was triggered by a report, it also marks the account's audit configuration as
	 * successful.
	 */
	public static void updateNextStartDate(Long generationId,Long eventStartDate,Long lastEventDate,JSONObject auditProps,NativeException ne) throws Exception
	{
		DataObject auditGenRow =CommonUtil.getPersistence().get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
		Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
		genRow.set("NEXT_START_TIME",eventStartDate);
		
		// A native error message becomes the generation status and is copied into auditProps for
		// the caller.
		if(ne!=null && ne.getErrorMessage() != null) {
			String errorMessage = ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE");
			auditProps.put("NATIVE_ERROR_MESSAGE",errorMessage);
			genRow.set("AUDIT_STATUS", errorMessage);
		}
		else {
			genRow.set("AUDIT_STATUS", "SUCCESS");
		}
		genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
		auditGenRow.updateRow(genRow);
		CommonUtil.getPersistence().update(auditGenRow);
		
		// Report-triggered runs leave the account's last audit time unchanged. The configuration
		// is set to SUCCESS even when the generation row took an error status above.
		if(!auditProps.has("TRIGGERED_BY_REPORT"))
		{
			UpdateQuery update= new UpdateQueryImpl("O365AuditConfiguration");
			Criteria c=new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), genRow.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			update.setCriteria(c);
			update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
			update.setUpdateColumn("LAST_AUDIT_STATUS", "SUCCESS");
			
			CommonUtil.getPersistence().update(update);
		}
	}
	
	/**
	 * Method to add a report profile.
	 */
	public static JSONObject addReportProfile(JSONObject profileDetails)throws Exception 
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		return addReportProfile(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}
	

	/**
	 * Method to add a report profile.
	 */
	public static JSONObject addReportProfile(JSONObject profileDetails, ADSResourceBundle rb, Long userId)throws Exception 
	{
        JSONObject profile= new JSONObject();
        // The duplicate check compares names case-insensitively, and only within the same
        // PROFILE_TYPE.
        Criteria c= new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false);
        c=c.and(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", c);
        if(dObj.isEmpty())
        {
            Row r= new Row("O365ReportProfiles");
            List<String> columns=r.getColumns();
            profileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("ENABLED", true);
            // An explicit PROFILE_ID arrives as a string and is parsed; otherwise it is looked up
            // by PROFILE_NAME. A non-numeric value throws NumberFormatException.
            if(profileDetails.has("PROFILE_ID"))
            {
            	profileDetails.put("PROFILE_ID", Long.parseLong(profileDetails.getString("PROFILE_ID")));
            }
            else {
            	profileDetails.put("PROFILE_ID", ProfileHandler.getProfileId(profileDetails.getString("PROFILE_NAME")));
			}
            profileDetails.put("CREATED_BY", userId);
            profileDetails.put("MODIFIED_BY", userId);
            profileDetails.put("PROFILE_TYPE", profileDetails.get("PROFILE_TYPE"));
            
            // A profile with no TARGETS or CALLERS key applies to all of them; an empty array
            // still counts as restricted.
            if(profileDetails.has("TARGETS"))
            {
            	profileDetails.put("ALL_TARGET", false);
            }
            else {
            	profileDetails.put("ALL_TARGET", true);
			}
            if(profileDetails.has("CALLERS"))
            {
            	profileDetails.put("ALL_CALLER", false);
            }
            else {
            	profileDetails.put("ALL_CALLER", true);
			}
            for(String column:columns)
            {
            	// REPORT_PROFILE_ID is skipped so the generated value is used instead of any value
            	// passed in.
            	if(!column.equalsIgnoreCase("REPORT_PROFILE_ID") && profileDetails.has(column)) {
            		r.set(column,profileDetails.opt(column));
            	}
            }
            if(profileDetails.has("SCHEDULE_DETAILS"))
            {
                JSONObject scd =  profileDetails.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                String scheduleName="mailcontent_"+profileDetails.getString("REPORT_PROFILE_NAME")+"_"+System.currentTimeMillis(); 
                // Schedule names are cut to 250 characters. For example, a 260-character name
                // keeps only its first 250, which may drop the timestamp suffix.
                scd.put("SCHEDULE_NAME", scheduleName.length()>250?scheduleName.substring(0, 250):scheduleName);
                scd.put("DESCRIPTION", profileDetails.getString("REPORT_PROFILE_NAME"));
                SchedulerUtil.populateScheduleTables(scd, dObj);
                r.set("SCHEDULE_ID", dObj.getFirstRow("Schedule").get("SCHEDULE_ID"));
            }
            dObj.addRow(r);
        	// Generated values must be filled here, because REPORT_PROFILE_ID is read from r below
        	// and used for the child rows.
        	CommonUtil.getPersistence().fillGeneratedValues(dObj);
            // With SKIP_LHS set, neither the LHS row nor this first update is made; the profile
            // row is then written by the update after the rules.
            if(!profileDetails.optBoolean("SKIP_LHS",false)) {
	            Row lhsRow = createAuditLHSRow(r,profileDetails.optString("CATEGORY_GROUP"),null,false);
	            if(lhsRow!=null) {
	            	dObj.addRow(lhsRow);
	            }
	            CommonUtil.getPersistence().update(dObj);
            }
            Long reportProfileId =(Long) r.get("REPORT_PROFILE_ID");
            profileDetails.put("REPORT_PROFILE_ID",reportProfileId);
            profile.put("REPORT_PROFILE_ID",reportProfileId);
            // Alert settings, action links and the default view are added together in one add
            // after the profile row has been saved.
            DataObject actionObj = new WritableDataObject();
            if(profileDetails.optBoolean("IS_ALERT") || profileDetails.optBoolean("EMAIL_ALERT"))
            {
            	Row alertRow =  new Row("O365AlertProfileSettings");
            	for(String key : alertRow.getColumns()) {
					if(profileDetails.has(key)) {
						alertRow.set(key, profileDetails.get(key));
					}
				}
            	actionObj.addRow(alertRow);
            	// Without an alert, configured templates are managed with null, not the
            	// MAIL_TEMPLATES value.
            	NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, profileDetails.optJSONArray("MAIL_TEMPLATES"));
            }
            else
            {
            	NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, null);
            }
            if(profileDetails.has("O365_ACTIONS"))
            {
            	// O365_ACTIONS is read as a string that holds a JSON array of action ids; each id
            	// becomes one enabled parameter row.
            	JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
                for (int i = 0; i < actions.length(); i++) 
                {
                    Row row =  new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID",reportProfileId);
                    row.set("ACTION_ID", actions.getLong(i));
                    row.set("ENABLED", true);
                    actionObj.addRow(row);
                }
            }
            if(profileDetails.has("RULES")) {
            	addRulesForReportProfile(profileDetails, dObj);
            }
            CommonUtil.getPersistence().update(dObj);
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", -1l);
            actionObj.addRow(viewRow);
            CommonUtil.getPersistence().add(actionObj);
            
            DataObject target = new WritableDataObject();
            List<String> tablesList= new ArrayList<String>();
            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");
            for(String tableName : tablesList) {
                String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget")?"TARGETS":"CALLERS";
	            if(profileDetails.has(idType))
	            {
	            	// TARGETS and CALLERS are string-encoded JSON arrays. Each element must have
	            	// PK, UNIQUE_DISPLAY_VALUE and TARGET_TYPE, or getString throws part-way
	            	// through.
	            	JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
	            	
	    			for(int i=0 ; i<targetArray.length() ; i++) {
	    				Row targetRow = new Row(tableName);
	    				JSONObject targteObj = targetArray.getJSONObject(i);
	    				targetRow.set("REPORT_PROFILE_ID", reportProfileId);
	    				targetRow.set("OBJECT_ID", targteObj.getString("PK"));
	    				targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("UNIQUE_DISPLAY_VALUE"));
	    				targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));
	    				target.addRow(targetRow);
	    			}
	            }
            }
            CommonUtil.getPersistence().add(target);
        }
        else
        {
        	throw new Exception("Name already exists");
        }
        // The user's cached auth object is removed after the profile is saved.
        HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
        return profile;
	}
	
}
