/*
 * Builds lookups and query criteria for template components from persisted configuration. Data
 * source configs linked to a component are loaded in priority order, each turned into JSON by a
 * handler class created by reflection; stored report filters are ANDed into one criteria; JSON
 * filter and search columns become criteria; and a date-picker time is shifted to UTC. The methods
 * share no state beyond the logger and the persistence from CommonUtil. Most log failures and
 * return null, but getDataSourceForComp lets exceptions reach its caller.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUtils
{
	private static Logger logger=Logger.getLogger("Component Utils");
	
	
	/**
	 * Returns one JSON object per link row for the component, in PRIORITY order, or null when no
	 * rows match; any failure while loading or building a handler is thrown.
	 */
	public static JSONArray getDataSourceForComp(Long compId) throws Exception {
		JSONArray reports = new JSONArray();
		List<String> configTables = new ArrayList<>();
		List<String> optionalConfigTables = new ArrayList<>();
		configTables.add("O365TemplateCompsVsReport");
		configTables.add("O365DataSourceConfig");
		configTables.add("O365ReportDataSource");
		configTables.add("O365ReportDataSourceColumn");
		configTables.add("O365ReportDataSourceVsFilterRule");
		configTables.add("O365FileDataSource");
		configTables.add("O365ThirdPartyDataSource");
		configTables.add("O365DataSourceTypes");
		// These five tables are passed as optional, unlike the link, config and type tables.
		optionalConfigTables.add("O365ReportDataSource");
		optionalConfigTables.add("O365ReportDataSourceColumn");
		optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
		optionalConfigTables.add("O365FileDataSource");
		optionalConfigTables.add("O365ThirdPartyDataSource");

		Persistence persistence = CommonUtil.getPersistence();
		Criteria configCrit = new Criteria(Column.getColumn("O365TemplateCompsVsReport", "TEMPLATE_COMP_UNIQUE_ID"), compId, 0);
		SortColumn sortColumn = new SortColumn(Column.getColumn("O365TemplateCompsVsReport", "PRIORITY"), true);
		DataObject configDO = persistence.get(configTables, optionalConfigTables, configCrit);
		// Sorting happens in memory, so the order of the returned array follows PRIORITY rather
		// than the order the rows were fetched in.
		configDO.sortRows("O365TemplateCompsVsReport", new SortColumn[]{sortColumn});
		if(!configDO.isEmpty()) {
			Iterator<Row> itr = configDO.getRows("O365TemplateCompsVsReport");
			while (itr.hasNext()) {
				Row priorityRow = itr.next();
				Row configRow = configDO.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), priorityRow.get("DATA_SOURCE_CONFIG_ID"), 0));
				// A handler set on the config overrides the one from the data source type; the
				// type row is read from the rows related to this config.
				Row sourceType = configDO.getDataObject(configTables, configRow).getFirstRow("O365DataSourceTypes");
				String implClassName = (String) (configRow.get("HANDLER_CLASS") != null ? configRow.get("HANDLER_CLASS") : sourceType.get("HANDLER_CLASS"));
				// The handler class must have a constructor taking an ADSResourceBundle, which is
				// built for the current user's id; a missing class name or class makes this line
				// throw out of the method.
				DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(implClassName).getConstructor(new Class[]{ADSResourceBundle.class}).newInstance(new Object[]{HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId())});
				// The handler gets only the rows related to this config, and HANDLER_CLASS is
				// written into its result; putOpt leaves out a null TITLE or STYLE_CLASS.
				JSONObject config = dataSourceConfig.getConfiguration(configDO.getDataObject(configTables, configRow)).put("HANDLER_CLASS", implClassName);
				config.putOpt("CONFIG_NAME", priorityRow.get("TITLE"));
				config.putOpt("STYLE_CLASS", priorityRow.get("STYLE_CLASS"));
				reports.put(config);
			}
			return reports;
		}
		return null;
	}
	
	
	/**
	 * ANDs one criteria per filter row for the component, each on the result column found through
	 * COLUMN_ID and using that row's COLUMN_VALUE and QUERY_TYPE; two rows give c1.and(c2). It
	 * returns null when there are no rows or any step throws, and runs one extra query per row.
	 */
	public static Criteria getComponetCustomCriteria(Long componentId)
	{
		Criteria customCriteria=null;
		Criteria rowCriteria = new Criteria(Column.getColumn("O365ComponentVsReportFilters", "COMPONENT_ID"), componentId, 0);
		try
		{
			DataObject customFilterObj=CommonUtil.getPersistence().get("O365ComponentVsReportFilters", rowCriteria);
			if(customFilterObj.isEmpty())
			{
				return null;
			}
			Iterator rows=customFilterObj.getRows("O365ComponentVsReportFilters", (Criteria)null);
			while(rows.hasNext())
			{
				Row customColumn=(Row)rows.next();
				 DataObject reportColumns=CommonUtil.getPersistence().get("O365ReportColumnDetails",
						  new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), customColumn.get("COLUMN_ID"), 0));
				String value=(String)customColumn.get("COLUMN_VALUE");
				int queryType=(Integer)customColumn.get("QUERY_TYPE");
				Row column=reportColumns.getRow("O365ReportColumnDetails");
				if(customCriteria == null)
				{
					customCriteria=new Criteria(Column.getColumn((String)column.get("RESULT_TABLE_NAME"), (String)column.get("RESULT_COLUMN_NAME")), value, queryType);
				}
				else
				{
					customCriteria=customCriteria.and(new Criteria(Column.getColumn((String)column.get("RESULT_TABLE_NAME"), (String)column.get("RESULT_COLUMN_NAME")), value, queryType));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "In ComponentUtils, ComponentId="+componentId+" Exception Message="+e.getMessage(),e);
			return null;
		}
		return customCriteria;
		
	}
	
	
	
	
	/**
	 * FILTER_VALUE is split at commas, so "a,b" becomes the array [a, b] in one criteria on the
	 * result column. A missing or blank value gives null, and missing table or column names throw
	 * inside and are logged, also giving null.
	 */
	private static Criteria getFilterCriteria(JSONObject filterCol)
	{
		Criteria filterCriteria = null;
		try
		{
			if(filterCol.has("FILTER_VALUE") && StringUtils.isNotBlank(filterCol.getString("FILTER_VALUE")))
			{
				filterCriteria = new Criteria(Column.getColumn(filterCol.getString("RESULT_TABLE_NAME"), filterCol.getString("RESULT_COLUMN_NAME")), filterCol.getString("FILTER_VALUE").split(","), 8);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		logger.log(Level.INFO,"Filter criteria"+filterCriteria);
		return filterCriteria;
	}
	/**
	 * Only columns with a non-blank SEARCH_STRING add a criteria, ANDed in array order; with three
	 * columns where the middle one is blank, the result is the first AND the third. If a column
	 * throws, the criteria built from the columns before it is returned.
	 */
	private static Criteria getSearchCriteria(JSONArray searchColumns)
	{
		Criteria searchCriteria = null;
		try
		{
			for(int i=0; i<searchColumns.length(); i++)
			{
				JSONObject searchColumn = searchColumns.getJSONObject(i);
				if(searchColumn.has("SEARCH_STRING") && StringUtils.isNotBlank(searchColumn.getString("SEARCH_STRING")))
				{
					if(searchCriteria != null)
					{
						searchCriteria = searchCriteria.and(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), 12, false);
					}
					else
					{
						searchCriteria = new Criteria(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), 12, false);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		logger.log(Level.INFO,"Search criteria"+searchCriteria);
		return searchCriteria;
	}
	/**
	 * Returns the O365Reports rows for the id, or null if the fetch throws.
	 */
	public static DataObject getReportDetails(Long reportId)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col,reportId, 0);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return dataObj;
	}
	
	// Converting DatePicker Millis to UTC millis
	public static long getUTCMillisFromDatePicker(long userID, long datePickerMillis)
	{
		// The offset in effect at that time is removed, including daylight saving.
		return datePickerMillis - TimeZoneHandler.getSimpleDateFormat(userID).getTimeZone().getOffset(datePickerMillis);
	}
}
