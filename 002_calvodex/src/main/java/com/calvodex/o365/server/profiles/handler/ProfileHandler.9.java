package com.calvodex.o365.server.profiles.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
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

public class ProfileHandler
{
    private static Logger logger;

	/**
	 * Inserts a generation row stamped with the current time and returns the id the persistence
	 * layer gives it on insert; REPORT_PROFILE_ID must be present in props.
	 */
	public static Long getReportProfileGenerationId(JSONObject props) throws JSONException,DataAccessException
    {
    	Row r = new Row("O365ReportProfileGenerationDetails");
    	r.set("REPORT_PROFILE_ID",props.get("REPORT_PROFILE_ID"));
    	r.set("START_TIME",new Timestamp(System.currentTimeMillis()));
    	DataObject wDO = new WritableDataObject();
    	wDO.addRow(r);
    	CommonUtil.getPersistenceLite().update(wDO);
    	return (Long) r.get("REPORT_PROFILE_GENERATION_ID");
    }
    
    /**
     * Closes the generation row with an end time and status. Only generationId is used to match;
     * reportProfileId and lastModified are not read. Failures are logged and not thrown.
     */
    public static void updateProfileGenerationStatus(Long reportProfileId, Long generationId,String status, Long lastModified)
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfileGenerationDetails");
            Criteria c = new Criteria(
                    Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_GENERATION_ID"), generationId,
                    0);
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("END_TIME",new Timestamp(System.currentTimeMillis()));
            updateQuery.setUpdateColumn("STATUS",status);
            CommonUtil.getPersistenceLite().update(updateQuery);	
        }
        catch (Exception e)
        {
			logger.log(Level.INFO, "updateProfileGenerationStatus", e);
        }
    }
    
    public static void setConfiguredRules(JSONObject profileDetails,ADSResourceBundle rb) throws Exception
    {
        SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        ruleQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),profileDetails.getLong("REPORT_PROFILE_ID"),0));
        ruleQuery.addJoin(
                new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" },
                        new String[] { "PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] { "PROFILE_ID" },
                        new String[] { "PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[] { "COLUMN_ID" },
                        new String[] { "COLUMN_ID" }, 1));
        ruleQuery.addJoin(
            new Join("O365ReportProfiles", "O365ReportProfileRules", new String[] { "REPORT_PROFILE_ID" },
                new String[] { "REPORT_PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ReportProfileRules", "O365Rules", new String[] { "RULE_ID" },
                    new String[] { "RULE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365Rules", "O365RuleConditions", new String[] { "RULE_ID" },
                    new String[] { "RULE_ID" }, 1));
        ruleQuery.addJoin(
                    new Join("O365RuleConditions", "O365Conditions", new String[] { "CONDITION_ID" },
                        new String[] { "CONDITION_ID" }, 1));
        ruleQuery.addJoin(
            new Join("O365Conditions", "O365ConditionValues", new String[] { "CONDITION_ID" },
                new String[] { "CONDITION_ID" }, 1));
        ruleQuery.addSelectColumn(Column.getColumn(null,"*"));
        
        DataObject dObj = CommonUtil.getPersistenceLite().get(ruleQuery);
        // With no O365Rules rows the profile has no rules, and RULES and PROFILE_CRITERIA stay
        // unset in profileDetails.
        if(!dObj.isEmpty() && dObj.containsTable("O365Rules"))
        {
        	HashMap<String,String> filterDetails = new HashMap<String,String>();
        	filterDetails.put("TABLE_NAME","O365ProfileColumnDetails");
        	filterDetails.put("COLUMN_NAME","COLUMN_NAME");
        	filterDetails.put("COLUMN_TABLE_NAME","TABLE_NAME");
        	filterDetails.put("TYPE_COLUMN","COLUMN_TYPE");
        	JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, rb);
        	JSONArray filters = rule.getJSONArray("FILTERS");
        	
        	//set Target Callers
        	Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "TARGET", 0);
        	c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "CALLER", 0));
        	c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), 0));
        	DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
        	
        	if(!profileCriteriaObj.isEmpty())
    		{
        		Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap");
        		while(itr.hasNext())
        		{
        			Row r = (Row) itr.next();
        			Long columnId = (Long)r.get("COLUMN_ID");
        			// Every filter on a mapped column is relabelled as Targets or Callers and
        			// given the AUDIT_TARGETS type; a column mapped to no filter changes nothing.
        			for(int index=0; index < filters.length(); index++)
        			{
        				JSONObject filter = filters.getJSONObject(index);
        				if(columnId.equals(filter.getLong("COLUMN_ID")))
        				{
        					filter.put("COLUMN_DISPLAY_NAME", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
        					filter.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
        				}
        			}
        		}
    		}
        	
        	profileDetails.put("RULES",filters);
        	profileDetails.put("PROFILE_CRITERIA",rule.get("PATTERN"));
       }
        
    }
    
    /**
     * Columns come from the profile's column mapping joined with its column details, and
     * AuditReportHandler turns them into DBColumn objects.
     */
    public static List<DBColumn> getProfileColumns(JSONObject profileDetails) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
        sq.addJoin(columnjoin);
        
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0);
        
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
        sq.setCriteria(c);
        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        AuditReportHandler instance = new AuditReportHandler(profileDetails);
        List<DBColumn> columns = instance.getColumns(profileDetails, dObj);
        return columns;
    }
    
    public static JSONArray getFilterColumnDetails(JSONObject requestDetails, ADSResourceBundle rb) throws Exception
    {
    	// ALL_COLUMNS is stored on requestDetails as a List, not JSON, and read back straight
    	// away.
    	requestDetails.put("ALL_COLUMNS", ProfileHandler.getProfileColumns(requestDetails));
    	
    	JSONArray allColumnDetails = new JSONArray();
		List<DBColumn> allColumns = (List)requestDetails.get("ALL_COLUMNS");
		
		for (DBColumn column : allColumns)
		{
			JSONObject obj = column.toJSON(rb);
			// Only filterable columns are returned, so criteria mapped to other columns are
			// skipped by the null check below.
			if(obj.optBoolean("FILTERABLE"))
			{
			    // The mailbox owner column of exchange user activities is typed as audit targets
			    // even without a criteria mapping.
			    if(column.getTableAlias().equalsIgnoreCase("O365ExchangeUserActivities") && column.getColumnName().equalsIgnoreCase("MAILBOX_OWNER_UPN")) {
			        obj.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
                }
                allColumnDetails.put(obj);
            }

        }
        
        //set profile criteria names - Caller Target
		Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "TARGET", 0);
		c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "CALLER", 0));
		c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), requestDetails.getLong("PROFILE_ID"), 0));
		DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
		
		if(!profileCriteriaObj.isEmpty())
		{
    		Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap");
    		while(itr.hasNext())
    		{
    			Row r = (Row) itr.next();
    			Long columnId = (Long)r.get("COLUMN_ID");
    			// A column found here gets the Targets or Callers label as both its client value
    			// and its display name.
    			JSONObject column = JSONUtil.getJSONObject(allColumnDetails, "COLUMN_ID", columnId);
    			if(column != null) {
                    column.put("CLIENT_VALUE", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
                    column.put("COLUMN_DISPLAY_NAME", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
                    column.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
                }
			}
		}
		
		return allColumnDetails;
    }
    
    public static void createViewIfNotAvailable(Long reportProfileId, Long userId) throws Exception
    {
    	ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
    	
    	DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0));
        // Adds the default view only when the report profile has no view at all, so calling this
        // again leaves existing views untouched.
        if(dObj.isEmpty())
        {
            Row defaultView = new Row("O365ReportProfileCustomView");
            defaultView.set("VIEW_NAME",rb.getString("o365.admin.report_profile.default_view"));
            defaultView.set("REPORT_PROFILE_ID",reportProfileId);
            // VIEW_TYPE -1 marks the default view; getViewDetailsIfAvail looks for this value.
            defaultView.set("VIEW_TYPE",-1L);
            dObj.addRow(defaultView);
            CommonUtil.getPersistenceLite().add(dObj);
        }
    }
    
    public static void getViewDetailsIfAvail(JSONObject details) throws Exception
    {
        Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0));
        if(!dObj.isEmpty())
        {
            dObj.sortRows("O365ReportProfileCustomView", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomView","VIEW_TYPE"), true)});
            
            // The lookup matches only VIEW_TYPE -1, the default view made by
            // createViewIfNotAvailable. VIEW_ID and VIEW_TYPE are put into details only when no
            // such row exists, and then they come from the first row after sorting ascending by
            // VIEW_TYPE.
            Row row = dObj.getRow("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","VIEW_TYPE"),-1,0));
            if(row == null) {
                row = dObj.getFirstRow("O365ReportProfileCustomView");
                details.put("VIEW_ID", row.get("VIEW_ID"));
                details.put("VIEW_TYPE",row.get("VIEW_TYPE"));
            }

        }
    }
    
	/**
	 * Builds one O365Rules row, one O365Conditions row per entry in RULES, its O365ConditionValues
	 * rows, the O365RuleConditions link and the O365ReportProfileRules link, all in the caller's
	 * DataObject; nothing is persisted here. The generated ids are read from rows before any
	 * write, so this relies on the DataObject resolving them when the caller commits.
	 */
	@SuppressWarnings("static-access")
	private static void addRulesForReportProfile(JSONObject profileDetails, DataObject dObj) throws Exception
	{
		Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
		Row rule = new Row("O365Rules");
		rule.set("RULE_NAME",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_DISPLAY_NAME",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_DESCRIPTION",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_CONDITION_INDEX_PATTERN",profileDetails.optString("CRITERIA_PATTERN"));
		dObj.addRow(rule);
		
		JSONArray rules = profileDetails.getJSONArray("RULES");
		// RULES must be present and every entry needs QUERY_CONSTANT, COLUMN_NAME, TABLE_NAME,
		// COLUMN_TYPE and FILTER_CONDITION, or getJSONObject/get throws and the whole DataObject
		// is left half built.
		for(int i=0; i< rules.length(); i++)
		{
			JSONObject o = rules.getJSONObject(i);
			Row condition = new Row("O365Conditions");
			condition.set("CONDITION_OPERATOR",o.get("QUERY_CONSTANT"));
			condition.set("CONDITION_NAME",o.has("ATTRIBUTE")? o.get("ATTRIBUTE"): o.get("COLUMN_DISPLAY_NAME"));
			condition.set("COLUMN_NAME",o.get("COLUMN_NAME"));
			condition.set("TABLE_NAME",o.get("TABLE_NAME"));
			condition.set("DATA_TYPE",o.get("COLUMN_TYPE"));
			dObj.addRow(condition);
			// FILTER_VALUE decides the shape: an array gives one value row per element, an object
			// gives one row carrying the object as EXTENDED_PROPERTIES, anything else (or absent)
			// gives a single row.
			if(o.opt("FILTER_VALUE") instanceof JSONArray)
			{
				JSONArray vals = o.getJSONArray("FILTER_VALUE");
				for(int j=0; j< vals.length(); j++)
				{
					Row cValue = new Row("O365ConditionValues");
					cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
					// Array elements that are objects keep the full object in EXTENDED_PROPERTIES
					// and store only its CONDITION_VALUE; plain elements are stored as they are.
					if(vals.get(j) instanceof JSONObject) {
						cValue.set("CONDITION_VALUE",((JSONObject)vals.get(j)).get("CONDITION_VALUE"));
						cValue.set("EXTENDED_PROPERTIES",vals.get(j));
					} else {
						cValue.set("CONDITION_VALUE",vals.get(j));
					}
					cValue.set("CONDITION_VALUE_TYPE",1L);
					dObj.addRow(cValue);
				}
			}
			else if(o.opt("FILTER_VALUE") instanceof JSONObject)
			{
				Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
				cValue.set("EXTENDED_PROPERTIES",o.getJSONObject("FILTER_VALUE"));
				// For REGEX_MATCH the stored value comes from the condition looked up by
				// FILTER_VALUE.CONDITION_ID, not from the request, so that id must exist.
				if(o.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator())
				{
					Condition cond = RuleUtil.getConditionById(o.getJSONObject("FILTER_VALUE").getLong("CONDITION_ID"));
					cValue.set("CONDITION_VALUE",cond.getValue());
				}
				else
				{
					cValue.set("CONDITION_VALUE",o.getJSONObject("FILTER_VALUE").get("CONDITION_VALUE"));
				}
				cValue.set("CONDITION_VALUE_TYPE",1L);
				dObj.addRow(cValue);
				
			}
			else
			{
				Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
				 
				// Column types numbered at or above DATETIME take their value from DATE_TIME,
				// which must then be an object. GREATER_THAN stores END_DATE and LESS_THAN stores
				// START_DATE; other operators store the whole DATE_TIME object.
				if(o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) 
				{
					if(o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator())
					{
						cValue.set("CONDITION_VALUE",o.getJSONObject("DATE_TIME").get("END_DATE"));
					}
					else if(o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator())
					{
						cValue.set("CONDITION_VALUE",o.getJSONObject("DATE_TIME").get("START_DATE"));
					}
					else
					{
						cValue.set("CONDITION_VALUE",o.get("DATE_TIME"));
					}
					cValue.set("EXTENDED_PROPERTIES",o.get("DATE_TIME"));
				} 
				else 
				{
					// A missing FILTER_VALUE is stored as the text "null", not a database null.
					cValue.set("CONDITION_VALUE",o.has("FILTER_VALUE")? o.get("FILTER_VALUE"): "null");
				}
				
				
				cValue.set("CONDITION_VALUE_TYPE",1L);
				dObj.addRow(cValue);
			}
			
			Row rCon = new Row("O365RuleConditions");
			rCon.set("RULE_ID",rule.get("RULE_ID"));
			rCon.set("CONDITION_ID",condition.get("CONDITION_ID"));
			rCon.set("CONDITION_AND",o.get("FILTER_CONDITION"));
			// CONDITION_INDEX is 1-based (the first entry gets 1), so it lines up with indexes in
			// CRITERIA_PATTERN.
			rCon.set("CONDITION_INDEX",i+1);
			dObj.addRow(rCon);
		}
		
		Row profRule = new Row("O365ReportProfileRules");
		profRule.set("RULE_ID",rule.get("RULE_ID"));
		profRule.set("REPORT_PROFILE_ID",reportProfileId);
		profRule.set("CUSTOM_RULE_FIELDS_ID_MAP","t");
		
		dObj.addRow(profRule);
			
	}

    public static JSONTransformer getJSONTransformer(Long profileId) throws Exception {
		JSONTransformer jsonTransformer = null;
		List<String> tables = new ArrayList<String>();
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		tables.add("O365AttributeDetails");

		Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"), profileId, 0);
		// Only columns whose SERVER_TRANSFORMER_MODEL is not null are read; if none match, null is
		// returned instead of a transformer.
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables,c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","SERVER_TRANSFORMER_MODEL"), null, 1)));
		if(!dataObject.isEmpty()) {
		Iterator<Row> rows = dataObject.getRows("O365ProfileVsColumns");
		JSONObject model = new JSONObject();
		ArrayList<String> keyOrder = new ArrayList<>();
		while(rows.hasNext())
		{
		    Row r = rows.next();
			// Each profile column needs its O365AttributeDetails row among the fetched rows; a
			// missing one makes attribute null and fails here.
			Row attribute = dataObject.getRow("O365AttributeDetails",new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_ID"),r.get("ATTRIB_ID"),0));
			String attrib = (String)attribute.get("ATTRIB_NAME");
			String transformerModel = (String)r.get("SERVER_TRANSFORMER_MODEL");
			// keyOrder collects the attribute order as rows are visited, so key order follows the
			// row order of the DataObject.
			com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(attrib,transformerModel,model,keyOrder);
		}
		jsonTransformer = new JSONTransformer(model,keyOrder);
		}
		return jsonTransformer;
	}

    public static List getAlertProfileColumns() {

        List<String> columnNames = new ArrayList();
        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        // Reads the columns of the profile named ALL_ALERT. On an error an empty list is returned
        // after logging, never null.
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), "ALL_ALERT", 0);

        try {
            DataObject dObj = CommonUtil.getPersistence().get(tables, c);
            if(!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
                while(it.hasNext()) {
                    Row r = it.next();
                    columnNames.add((String) r.get("COLUMN_NAME"));
            }

            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return columnNames;
    }

}
