/*
 * Provides a report-backed data source. getConfiguration adds the report id, the column roles and
 * an optional filter rule to the base configuration. readObjects builds the report's base query
 * and narrows it with report criteria, search text, and either the user's selection or automation
 * criteria. It then selects the mapped result columns and hands each row to the InputHandler keyed
 * by parameter name. The column-to-parameter mappings come from joining data-source columns,
 * report column details and parameters. When a configuration has no mappings, the task's default
 * report data source is used instead.
 */
package com.calvodex.o365.server.datasource.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.management.input.InputHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.RuleUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfigImpl extends DataSourceConfigImpl 
{
	public static Logger logger = Logger.getLogger("O365Logger");
	
	public ReportConfigImpl() {
		
	}

	public ReportConfigImpl(ADSResourceBundle rb) {
		super(rb);
	}

	ReportConfigImpl(Long configId) {
		super(configId);
	}

	@Override
	public JSONObject getConfiguration(DataObject dObj) throws Exception 
	{
		JSONObject reportConfig = super.getConfiguration(dObj);
		
		Row r = dObj.getRow("O365ReportDataSource");
		
		reportConfig.put("REPORT_ID", r.get("REPORT_ID"));
		
		getColumnConfig(dObj,reportConfig);
		
		getFilterConfig(dObj,reportConfig);
		
		return reportConfig;
	}

	/**
	 * Every configured column goes into COLUMNS. For the identity, sort and display roles, the
	 * last flagged row wins. Sort and display fall back to the identity column when no row is
	 * flagged for them.
	 */
	private void getColumnConfig(DataObject dObj, JSONObject reportConfig) throws Exception
	{
		Iterator<Row> itr = dObj.getRows("O365ReportDataSourceColumn", ((Row)null));
		List<Long> columns = new ArrayList<Long>();
		List<Long> previewColumns = new ArrayList<Long>();
		Long identityCol = null;
		Long sortCol = null;
		Long displayCol = null;
		
		while(itr.hasNext())
		{
			Row r = itr.next();
			columns.add((Long)r.get("COLUMN_ID"));
			if((Boolean)r.get("IS_FOR_PREVIEW"))
			{
				previewColumns.add((Long)r.get("COLUMN_ID"));
			}
			
			if((Boolean)r.get("IS_IDENTITY"))
			{
				identityCol = (Long)r.get("COLUMN_ID");
			}
			
			if((Boolean)r.get("IS_SORT_ENABLED"))
			{
				sortCol = (Long)r.get("COLUMN_ID");
			}
			if((Boolean)r.get("IS_DISPLAY"))
			{
				displayCol = (Long)r.get("COLUMN_ID");
			}
		}
		
		if(sortCol == null)
			sortCol = identityCol;
	
		if(displayCol == null)
			displayCol = identityCol;
		
		reportConfig.put("COLUMNS", columns);
		reportConfig.put("PREVIEW_COLUMNS", previewColumns);
		reportConfig.put("IDENTITY_COLUMN", identityCol);
		reportConfig.put("SORT_COLUMN", sortCol);
		reportConfig.put("DISPLAY_COLUMN", displayCol);
	}

	private void getFilterConfig(DataObject dObj, JSONObject reportConfig) throws Exception 
	{
		// Only one filter rule row is read. Its conditions are converted to the FILTERS array
		// stored as FILTER_ARRAY.
		Row r = dObj.getRow("O365ReportDataSourceVsFilterRule", ((Row)null));
		
		if(r != null)
		{
			reportConfig.put("FILTER_ARRAY", convertRuleToFilter((Long)r.get("RULE_ID"), rb).getJSONArray("FILTERS") );
		}
	}
    
    	/**
    	 * Maps each result column name to its parameter name, in COLUMN_INDEX order because a
    	 * LinkedHashMap keeps the query order. An empty mapping retries with the task's default
    	 * configuration and a null task id. Errors, including a failed default lookup, are logged
    	 * at INFO, and the map built so far is returned.
    	 */
    	private HashMap<String,String> getColVsParamName(Long configId, Long taskId)
	{
        HashMap<String, String> colVsParam = new LinkedHashMap<String,String>();
        DataSet ds = null;
        Connection con = null;
		try
		{
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId),con);
            while(ds.next())
            {
            	colVsParam.put(ds.getAsString("RESULT_COLUMN_NAME"), ds.getAsString("PARAMETER_NAME"));
            }
            // fall back to the task's default report data source
            if (colVsParam.size() == 0){
                colVsParam =  getColVsParamName(getdefaultConfigId(taskId),null);
            }
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO , "getColVsParamName()" , e);
		}
		finally
		{
			DBUtil.safeClose(con, ds);
		}
		return colVsParam;
		
	}
    /**
     * Finds the task's data source configs whose DATA_SOURCE_TYPE is 2 and returns the
     * configuration id from the first matching task mapping row.
     */
    public Long getdefaultConfigId(Long taskId) throws Exception{
        List<String> tables = new ArrayList<String>();
		tables.add("O365MgmtTaskVsDataSourceConfig");
		tables.add("O365DataSourceConfig");
		Criteria crit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), 2, QueryConstants.EQUAL));
		DataObject dO = CommonUtil.getPersistence().get(tables, crit);
        Row r = dO.getFirstRow("O365MgmtTaskVsDataSourceConfig");
        return (Long)r.get("DATA_SOURCE_CONFIG_ID");
    }
    
    
    /**
     * Both getSelectColumns and getColVsParamName use this query. The ascending COLUMN_INDEX sort
     * keeps the selected columns and the parameter mapping in the same order. The inner joins drop
     * columns that lack details or a parameter.
     */
    private SelectQuery getSelectQuery(Long configId)
    {
        Criteria criteria = new Criteria(Column.getColumn("O365ReportDataSourceColumn", "REPORT_CONFIG_ID"), configId, QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportDataSourceColumn"));

            sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365ReportColumnDetails") , new String[] {
                                    "COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365Parameters") , new String[] {
                                    "PARAMETER_ID"}, new String[] {"PARAMETER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true));
            sq.setCriteria(criteria);
            return sq;
    }
	/**
	 * Builds table-qualified columns for the report query, with the same fallback to the default
	 * configuration and the same logging as getColVsParamName.
	 */
	private ArrayList<Column> getSelectColumns(Long configId, Long taskId)
	{
        ArrayList<Column> selectColumns = new ArrayList<Column>();
        DataSet ds = null;
        Connection con = null;

		try
		{
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId),con);
            while(ds.next())
            {
            	selectColumns.add(Column.getColumn(ds.getAsString("RESULT_TABLE_NAME") , ds.getAsString("RESULT_COLUMN_NAME")));
            }
            // fall back to the task's default report data source
            if (selectColumns.size() == 0){
                selectColumns = getSelectColumns(getdefaultConfigId(taskId),null);
            }

		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO , "getSelectColumns()" , e);
		}
		finally
		{
			DBUtil.safeClose(con, ds);
		}

		return selectColumns;
		
	}
	

	@Override
	public void readObjects(JSONObject jObj, InputHandler inputHandler)throws Exception 
	{
		Long accountId = jObj.getLong("O365_ACCOUNT_ID");
		Long userId = jObj.getLong("USER_ID");
		Long reportId = jObj.getLong("REPORT_ID");
		String reportName = ReportHandler.getReportDetails(reportId, null).getString("REPORT_NAME");
		Long configId = jObj.getLong("CONFIG_ID");
		Long taskId = jObj.optLong("TASK_ID");
		// IS_FILTER and IS_SAVED_REPORT are written into jObj before it reaches getReportCriteria,
		// which receives the whole object.
		jObj.put("IS_FILTER",	jObj.has("FILTER_ARRAY")); 	
		jObj.put("IS_SAVED_REPORT",isSavedReport(reportId));
		JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, userId, accountId, false,null,false);
		// With no report generation record, reportGenId stays null for the base query.
		Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID"):null;
		DataSet dataSet = null;
		Connection connection=null;
		List<String> distinctTables = new ArrayList<String>();
		distinctTables.add("O365GroupMembers");
		// Managed criteria apply only when both the report allows them for MANAGEMENT and the
		// account has them enabled.
		Pair<SelectQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId,accountId,reportGenId,ReportsActionHandler.isManagedCriteriaApplicableForReport(reportName,"MANAGEMENT")&& ReportsActionHandler.isManagedCriteriaApplicable(accountId),distinctTables, true);
		SelectQuery query = baseQuery.getLeft();
		Criteria queryCriteria = query.getCriteria();
        DataObject columnObj = null;
		ArrayList<Column> columnParms = getSelectColumns(configId, taskId);
		// Automation searches across all of the report's columns. Otherwise, the search covers
		// only the COLUMNS list chosen in the configuration.
		if(jObj.optBoolean("IS_AUTOMATION")){
			columnObj = ReportsActionHandler.getReportColumnsDO(reportId);
		}else{
			columnObj = ReportsActionHandler.getReportColumnsDO(CollectionUtil.jsonArrayToList(new JSONArray(jObj.get("COLUMNS").toString())));
		}
		query.addSelectColumns(columnParms);

		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
	
			// Report criteria are always built from the full report column set, whatever columns
			// were chosen for search.
			queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getReportCriteria(reportId, jObj, ReportsActionHandler.getReportColumnsDO(reportId)));
            if (jObj.has("SEARCH_STRING")) {
               queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getSearchQueryForColumns(reportId, columnObj,jObj.getString("SEARCH_STRING")));
            }
			if (!jObj.optBoolean("IS_AUTOMATION", false)){
				JSONObject selectedObjectsInfo = jObj.getJSONObject("SELECT_CRITERIA_INFO");
                // An empty selection returns before any query runs, so the handler gets no summary
                // columns and no rows. Because the connection is already open, the finally block
                // still closes it.
                if (selectedObjectsInfo.getJSONArray("SELECT_CRITERIA").length() == 0){
                    return;
                }
                JSONObject processedSelectCritInfo = ReportsActionHandler.processSelectCriteria(reportId, jObj.getLong("IDENTITY_COLUMN"), selectedObjectsInfo.getJSONArray("SELECT_CRITERIA"));
                if (processedSelectCritInfo.optBoolean("SELECT_ALL") || processedSelectCritInfo.optBoolean("DESELECT_ALL"))  
                {
                    // Deselect-all reads no rows, like an empty selection; select-all adds no
                    // criteria, so every row of the base query is read.
                    if (processedSelectCritInfo.optBoolean("DESELECT_ALL")) return;
                }
                else                       
                {
                    // A partial selection is ANDed onto the query as the criteria object built by
                    // processSelectCriteria.
                    queryCriteria = queryCriteria.and((Criteria)processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));
                }
			}else if (jObj.has("AUTO_CRITERIA")){
                   queryCriteria = queryCriteria.and((Criteria)jObj.get("AUTO_CRITERIA"));
			}
            query.setCriteria(queryCriteria);
            // The mapping's values become the summary columns. Each of its keys is read from every
            // result row under the matching parameter name.
            HashMap<String,String> colVsParamNameMap = getColVsParamName(configId, taskId);
			logger.info("Mgmt select query:" + relationalAPI.getSelectSQL(query));
            
			dataSet = relationalAPI.executeQuery(query, connection);
			inputHandler.addSummaryViewParams(colVsParamNameMap.values());
			inputHandler.updateDataColumn();
			while(dataSet.next())
			{
                Map<String,Object> inputObj = new HashMap<>();
				
				for(Map.Entry<String, String> colVsParam : colVsParamNameMap.entrySet())
				{
					// Recipient type values pass through DataHandler.getModifiedGroupType. Every
					// other column is copied as a string.
					if(colVsParam.getKey().equalsIgnoreCase("RECIPIENT_TYPE_DETAILS"))
					{
						inputObj.put(colVsParam.getValue(), DataHandler.getModifiedGroupType(dataSet.getAsString(colVsParam.getKey())));
					}
					else
					{
						inputObj.put(colVsParam.getValue(), dataSet.getAsString(colVsParam.getKey()));
					}	
				}
				inputHandler.addObjectToDataTable(inputObj,true);
							
			}
		}
		catch (Exception e)
		{
			// Query errors are logged and rethrown to the caller.
			logger.log(Level.SEVERE , "ReportConfig -> readObjects" , e);
			throw e;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Loads the rule with its conditions, report and column details. Condition values are
	 * optional, so conditions without values still load. The map tells RuleUtil which table and
	 * columns hold each condition's column name, owning table and data type.
	 */
	public static JSONObject convertRuleToFilter(Long ruleId,ADSResourceBundle rb) throws JSONException, DataAccessException {
		
		List<String> tables = new ArrayList<String>();
		tables.add("O365Rules");
		tables.add("O365RuleConditions");
		tables.add("O365Conditions");
		tables.add("O365ConditionValues");
		tables.add("O365ReportDataSourceVsFilterRule");
		tables.add("O365ReportDataSource");
		tables.add("O365Reports");
		tables.add("O365ReportColumnDetails");
		
		List<String> optional = new ArrayList<String>();
		optional.add("O365ConditionValues");
		
		
		Criteria c = new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistenceLite().get(tables,optional, c);
		HashMap<String,String> filterDetails = new HashMap<String,String>();
		filterDetails.put("TABLE_NAME", "O365ReportColumnDetails");
		filterDetails.put("COLUMN_NAME", "RESULT_COLUMN_NAME");
		filterDetails.put("COLUMN_TABLE_NAME", "RESULT_TABLE_NAME");
		filterDetails.put("TYPE_COLUMN", "COLUMN_DATA_TYPE");
		return RuleUtil.convertRuleToFilter(dO,filterDetails,rb); 
	}

    /**
     * Counts report rows with this id that are flagged as saved. Any query error is logged at INFO
     * and treated as not saved.
     */
    public static boolean isSavedReport(Long reportId){
        try
        {
            Criteria criteria =  new Criteria(Column.getColumn("O365Reports","IS_SAVED_REPORT"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports","REPORT_ID"), reportId, QueryConstants.EQUAL));
            return DBUtil.getCount("O365Reports", criteria) > 0;
            
        }
        catch(Exception e)
        {
           logger.log(Level.INFO,"ReportConfigImpl -> getSavedReports() : ", e);
           return false;
        }
    }
}
