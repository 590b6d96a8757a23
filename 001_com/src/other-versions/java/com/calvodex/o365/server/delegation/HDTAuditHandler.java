/*
 * Records technician audit and activity entries and reads them back as paged JSON tables.
 * updateHDDAudit fills in the caller, client host and time, inserts the entry under a shared lock
 * and, for audits, stores its AUDIT_PARAMS rows through updateHDDParams using the new AUDIT_ID.
 * getHDDAudit builds a joined, sorted query bounded by a date range, adds search, filter and
 * technician criteria from getCriteria and getDateTimeCriteria, then pages it. It also turns
 * visible columns into display strings and attaches getParameterDetails output to audit rows.
 * getExportDataProvider drives an export by calling getHDDAudit one page at a time until a page
 * comes back empty.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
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
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HDTAuditHandler
{
	
	public static final Long ACCOUNT_VS_ROLE = 1L;
	public static final Long ACCOUNT_VS_DOMAINS = 2L;
	
	public static final Long IMPERSONATE_ADMIN = 3L;
	
	public static final Long TECHNICIAN=1L;
	public static final Long ROLE=2L;
	
	public static final Long MODIFIED = 1L;
	public static final Long CREATED = 2L;
	public static final Long DELETED = 3L;
	public static final Long ACTIVE = 4L;
	public static final Long DISABLED = 5L;
	
	public static final Long ACTIVITY_REPORT =1L;
	public static final Long ACTIVITY_TASK = 2L;
	public static final Long ACTIVITY_AUDIT = 3L;
	public static final Long ACTIVITY_ALERT = 4L;
	public static final Long ACTIVITY_TENANT = 5L;
	public static final Long ACTIVITY_LOGIN = 6L;
	public static final Long ACTIVITY_SCHEDULED = 7L;
	public static final Long ACTIVITY_SCHEDULE_MANAGE_LICENSE = 8L;
	public static final Long ACTIVITY_MONITORING = 9L;
	public static final Long ACTIVITY_ARCHIVE = 10L;
	
	public static final Long EXPORT = 1L;
	public static final Long SEND_MAIL = 2L;
	public static final Long GENERATE = 3L;
	public static final Long ACCESS = 4L;
	public static final Long EXCECUTE = 5L;
	public static final Long ADDED = 6L;
	public static final Long EDITED = 7L;
	public static final Long DELETE_ACTIVITY = 8L;
	public static final Long ENABLE = 9L;
	public static final Long DISABLE = 10L;
	public static final Long SCHEDULE = 11L;
	public static final Long LOGIN = 12L;
	public static final Long ARCHIVE = 13L;
	public static final Long RESTORE = 14L;
	
	/**
	 * Table written and read when an entry is not an audit.
	 */
	public static final String TECHNICIAN_ACTIVITY = "O365HDTActivityDetails";
	/**
	 * Table written and read for audits; its AUDIT_ID links to the ADSHDDAuditParameters rows.
	 */
	public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
	/**
	 * Held across the insert and the parameter write, so calls from different threads run those
	 * two steps one at a time.
	 */
	private static final Object HDT_AUDIT_LOCK = new Object();
	/**
	 * Static hook called for activity entries; stays null when no class is configured or when
	 * loading it fails.
	 */
	public static Method extHDTAuditHandlerMethod = null;
	static {
		try{
			// The class name comes from the HDT_AUDIT_HANDLER integration parameter; a blank value
			// leaves the hook unset.
			String extHDTAuditHandlerClassname = ProductHandler.getIntegrationParam("HDT_AUDIT_HANDLER",null);
			if(StringUtils.isNotBlank(extHDTAuditHandlerClassname)) {
				Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
				Class<?>[] argTypes = { JSONObject.class };
				// The target needs a public updateHDDAudit(JSONObject) method, and it must be
				// static because it is invoked with a null receiver.
				extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit", argTypes);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the passed object in place: it adds CLIENT_IP, a time column, the generated key and,
	 * if missing, TECHNICIAN_NAME. isAudit picks the audit or the activity table and must not be
	 * null, because it is unboxed. Without a credential, no client host or name is added.
	 */
	public static void updateHDDAudit(JSONObject object, Boolean isAudit) throws DataAccessException, JSONException, MetaDataException
	{
		Credential credential=AuthUtil.getUserCredential();
		if(credential != null) {
			object.put("CLIENT_IP",credential.getHostName());
			// A TECHNICIAN_NAME set by the caller is kept, while CLIENT_IP is always replaced from
			// the credential.
			if(!object.has("TECHNICIAN_NAME")) {
				object.put("TECHNICIAN_NAME",credential.getLoginName());
			}
		}
		String tableName;
		String pkColumn;
		if (isAudit) {
			object.put("AUDIT_TIME" , new Timestamp(System.currentTimeMillis()));
			tableName = TECHNICIAN_AUDIT;
			pkColumn = "AUDIT_ID";
		} else {
			tableName = TECHNICIAN_ACTIVITY;
			pkColumn = "UNIQUE_ID";
			object.put("ACTIVITY_TIME" , new Timestamp(System.currentTimeMillis()));
			try{
				// The hook runs only for activity entries and before the insert, so it sees
				// ACTIVITY_TIME but no UNIQUE_ID yet, and any change it makes to the object is
				// stored.
				if(extHDTAuditHandlerMethod!=null) {
					extHDTAuditHandlerMethod.invoke(null,new Object[]{object});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (HDT_AUDIT_LOCK) {
			// The key returned by the insert is written back under pkColumn; updateHDDParams reads
			// AUDIT_ID from the object, so this must come first.
			object.put(pkColumn, CommonUtil.addJSONToTable(tableName, pkColumn, object));
			// Parameters are stored only for audits; AUDIT_PARAMS on an activity entry is ignored.
			if(object.has("AUDIT_PARAMS") && isAudit) {
				updateHDDParams(object);
			}
		}
	}
	
	/**
	 * Turns each AUDIT_PARAMS element into one ADSHDDAuditParameters row and writes them all in
	 * one update. Only keys that match a column name are copied, each read as a string and
	 * converted to that column's type; other keys are dropped. The audit must already hold
	 * AUDIT_ID.
	 */
	public static void updateHDDParams(JSONObject audit) throws DataAccessException, JSONException, MetaDataException
	{
		JSONArray auditParams = audit.getJSONArray("AUDIT_PARAMS");
		WritableDataObject writableDo = new WritableDataObject();
		for(int i=0 ; i<auditParams.length() ; i++){
			JSONObject auditObject =  auditParams.getJSONObject(i);
			Row row = new Row("ADSHDDAuditParameters");
			List<String> columns = row.getColumns();
			for(String col : columns){
				if (auditObject.has(col)) {
					Object value = MetaDataUtil.convert(auditObject.getString(col), row.getColumnType(col));
					row.set(col, value);
				}
			}
			// Set after the copy loop, so the parent's AUDIT_ID overrides any AUDIT_ID inside an
			// element.
			row.set("AUDIT_ID", audit.get("AUDIT_ID"));
			writableDo.addRow(row);
		}
		CommonUtil.getPersistence().update(writableDo);		
	}
	
	/**
	 * Shifts the stored column by the gap between the user's zone and the server zone, then
	 * compares. Raw offsets only, so daylight saving is not counted. Example: user at +5:30,
	 * server at UTC gives 330 minutes.
	 */
	public static Criteria getDateTimeCriteria(JSONObject date, Column dateColumn, int constant) throws Exception
	{
		//convert utc date and convert it to user timezone for criteria
		TimeZone tz = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
		// The server's default zone; only the difference between the two raw offsets is used.
		TimeZone tt = TimeZone.getDefault();
		
		int rawOffset = tz.getRawOffset();
		int srawOffset = tt.getRawOffset();
	
		rawOffset -= srawOffset;
		// The gap in whole minutes keeps its sign, so a gap of -5:30 gives -330.
		int minute = rawOffset/(1000*60);
		// The shift runs in SQL on every stored value, so the bounds below stay in UTC and the
		// column is moved to the user's zone.
		Function dateInTZ = com.adventnet.ds.query.Column.createFunction("DATEADD", new Object[]{dateColumn,new Function.ReservedParameter(minute+""), new Function.ReservedParameter("minute")});
		dateInTZ.setType(93);
		// START_DATE is required; getLong throws if it is absent.
		Date startDate = TimeZoneHandler.getUTCDate(date.getLong("START_DATE"));
		Criteria dateCrit;
		if(date.has("END_DATE")) {
			Date endDate = TimeZoneHandler.getUTCDate(date.getLong("END_DATE"));
			// With both dates, the shifted timestamp is compared against the pair using the
			// caller's constant.
			dateCrit = new Criteria(dateInTZ,new Date[]{startDate, endDate},constant);
		} else {
			// range and list comparisons fall back to a single-date match
			if(constant == 14 || constant == 15 || constant == 8 || constant == 9) {
				constant = 0;
			}
			// Without END_DATE, the shifted value is cut to a date and compared with the start
			// date alone; the constant changes only inside this call.
			Function castAsDate = com.adventnet.ds.query.Column.createFunction("CAST", new Object[]{dateInTZ,new Function.ReservedParameter("DATE")});
			castAsDate.setType(91);
			dateCrit = new Criteria(castAsDate,startDate,constant);
		}
		return dateCrit;
	}
	
	/**
	 * Folds the filter array left to right into one Criteria and returns null for an empty array.
	 * Every element needs TABLE_NAME and COLUMN_NAME. There is no grouping, so elements A, B (or)
	 * and C (and) give ((A or B) and C).
	 */
	public static Criteria getCriteria(JSONArray filter) throws Exception {
		Criteria c = null;
		JSONObject obj;
		for(int i=0;i<filter.length();i++) {
			obj = (JSONObject) filter.getJSONObject(i);
			Criteria localCrit=null;
			// A missing QUERY_CONSTANT defaults to 12.
			int filterType = obj.optInt("QUERY_CONSTANT",12);
			// 16 and 17 match empty values ("", null or "-") and non-empty values
			if(filterType == 16) {
				Object filterValue = new String[]{"", null, "-"};
				filterType = 8;
				localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")),filterValue, filterType);
			} else if(filterType == 17) {
				Object filterValue = new String[]{"", null, "-"};
				filterType = 9;
				localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")),filterValue, filterType);
			} else if(obj.has("DATE_TIME")) {
				JSONObject dateObj = obj.getJSONObject("DATE_TIME");
				Column dateColumn = Column.getColumn(obj.getString("TABLE_NAME"),obj.getString("COLUMN_NAME"));
				localCrit = getDateTimeCriteria(dateObj,dateColumn,14);
			} else {
				// FILTER_VALUE is matched as a string; a missing value becomes the empty string.
				localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")),obj.optString("FILTER_VALUE"), filterType,false);
			}
			if(c == null) {
				c = localCrit;
			} else {
				// FILTER_CONDITION tells how an element joins those before it: 0 or absent means
				// and, any other value means or. The first element's condition is never read.
				if(obj.optInt("FILTER_CONDITION",0)==0) {
					c = c.and(localCrit);
				} else {
					c = c.or(localCrit);
				}
			}
		}
		return c;
	}
	
	public static JSONObject getHDDAudit(JSONObject requestDetails) throws Exception{
		// USER_ID must be present; it picks the user's default resource bundle.
		return getHDDAudit(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle(requestDetails.getLong("USER_ID")));
	}
	
	/**
	 * Builds the page model: NAVIGATION, AUDIT_ARRAY, column details, export details and the sort
	 * used. Every exception is printed and swallowed. If one is thrown before the model keys are
	 * written, the result is empty, and the export provider treats a missing AUDIT_ARRAY as
	 * failure.
	 */
	public static JSONObject getHDDAudit(JSONObject requestDetails, ADSResourceBundle rb){

		JSONObject dataModel = new JSONObject();
		RelationalAPI relationalAPI = null;
		DataSet dataset = null;
		Connection connection = null;
		try{
			String tableName = requestDetails.getString("TABLE_NAME");
			JSONObject sortColumn = null;
			if(requestDetails.has("SORT_FILTER")){
				sortColumn = requestDetails.getJSONObject("SORT_FILTER");
			}
			Long tableId = TableSetterHandler.getTableIDFromName(tableName);
			Long userId = requestDetails.getLong("USER_ID");
			JSONArray columnDetails;
			// Supplied COLUMN_DETAILS are used as given; with IS_CUSTOM_COLUMN true they are first
			// saved as the user's configuration for this table.
			if(requestDetails.has("COLUMN_DETAILS")){
				if(requestDetails.optBoolean("IS_CUSTOM_COLUMN"))
				{
					TableSetterHandler.saveColumnConfigurationForUser(userId, tableId, requestDetails.getJSONArray("COLUMN_DETAILS"));
				}
				columnDetails = requestDetails.getJSONArray("COLUMN_DETAILS");
			}else{
				columnDetails = TableSetterHandler.getUserColumnDetailsForTableId(tableId,userId,false,true);
			}
			
			//data order sorting default 
			String columnName ;
			// Without SORT_FILTER, the loop keeps overwriting sortColumn, so the last column
			// carrying SORT_TYPE decides the order.
			if(sortColumn == null){
				for(int i=0 ; i<columnDetails.length() ; i++){
					JSONObject column =  columnDetails.getJSONObject(i);
					if(column.has("SORT_TYPE")){
						sortColumn = new JSONObject();
						sortColumn.put("COLUMN_NAME", column.get("COLUMN_NAME"));
						sortColumn.put("TABLE_NAME", column.get("TABLE_NAME"));
						sortColumn.put("SORT_TYPE", column.get("SORT_TYPE"));
						sortColumn.put("COLUMN_ID", column.get("COLUMN_ID"));
					}
				}
			}

			JSONArray auditArray = new JSONArray();
			SelectQuery query;
			Column dateColumn;
			// IS_AUDIT defaults to true, which selects the audit table with its actions and
			// categories.
			Boolean isAudit = requestDetails.optBoolean("IS_AUDIT", Boolean.TRUE);
			if(isAudit) {
				query = new SelectQueryImpl(Table.getTable(TECHNICIAN_AUDIT));
				query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDAuditActions", new String[] { "AUDIT_ACTION_ID" }, new String[] { "AUDIT_ACTION_ID" }, 1));
				query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
				dateColumn = Column.getColumn(TECHNICIAN_AUDIT, "AUDIT_TIME");
				query.addSelectColumn(Column.getColumn(TECHNICIAN_AUDIT, "*"));
				query.addSelectColumn(Column.getColumn("ADSHDDAuditActions", "AUDIT_ACTION_NAME"));
				query.addSelectColumn(Column.getColumn("ADSHDDCategory", "CATEGORY_NAME"));
				// When no sort was found, the query falls back to the time column with SORT_TYPE
				// false.
				if(sortColumn == null){
					sortColumn =  new JSONObject();
					sortColumn.put("COLUMN_NAME", "AUDIT_TIME");
					sortColumn.put("TABLE_NAME", TECHNICIAN_AUDIT);
					sortColumn.put("SORT_TYPE", false);
				}
			} else {
				query = new SelectQueryImpl(Table.getTable(TECHNICIAN_ACTIVITY));
				query.addJoin(new Join(TECHNICIAN_ACTIVITY, "O365HDTActivityCategories", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
				query.addJoin(new Join(TECHNICIAN_ACTIVITY, "O365HDTActivityTypes", new String[] { "ACTIVITY_TYPE_ID" }, new String[] { "ACTIVITY_TYPE_ID" }, 1));
				dateColumn = Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME");
				query.addSelectColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "*"));
				query.addSelectColumn(Column.getColumn("O365HDTActivityTypes", "ACTIVITY_NAME"));
				query.addSelectColumn(Column.getColumn("O365HDTActivityCategories", "CATEGORY_NAME"));
				if(sortColumn == null){
					sortColumn =  new JSONObject();
					sortColumn.put("COLUMN_NAME", "ACTIVITY_TIME");
					sortColumn.put("TABLE_NAME", TECHNICIAN_ACTIVITY);
					sortColumn.put("SORT_TYPE", false);
				}
			}
			if(sortColumn!=null) {
				query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.getString("TABLE_NAME"), sortColumn.getString("COLUMN_NAME")), sortColumn.getBoolean("SORT_TYPE")));
			} else {
				query.addSortColumn(new SortColumn(dateColumn, false));
			}
			// START_DATE and END_DATE are both required, so every query is bounded by a range on
			// the time column.
			JSONObject dateObj = new JSONObject();
			dateObj.put("START_DATE", requestDetails.getLong("START_DATE"));
			dateObj.put("END_DATE", requestDetails.getLong("END_DATE"));
			Criteria criteria = getDateTimeCriteria(dateObj, dateColumn, 14);
			if(requestDetails.has("SEARCH_ARRAY")) {
				criteria = criteria.and(getCriteria(requestDetails.getJSONArray("SEARCH_ARRAY")));
			}
			if(requestDetails.has("FILTER_ARRAY")) {
				criteria = criteria.and(getCriteria(requestDetails.getJSONArray("FILTER_ARRAY")));
			}
			// SELECTED_TECHNICIANS is a JSON array held as a string; the names are or-ed on
			// TECHNICIAN_NAME and the result is and-ed in. An empty array adds nothing.
			if(requestDetails.has("SELECTED_TECHNICIANS") && requestDetails.getString("SELECTED_TECHNICIANS")!= null){
				JSONArray selectedTechnicians = new JSONArray(requestDetails.getString("SELECTED_TECHNICIANS"));
				Criteria technicianCriteria = null;
				for(int i=0;i<selectedTechnicians.length();i++)
				{
					String technician = selectedTechnicians.getString(i);
					Column criteriaColumn = Column.getColumn(isAudit?TECHNICIAN_AUDIT:TECHNICIAN_ACTIVITY, "TECHNICIAN_NAME");
					if(technicianCriteria==null)
					{
						technicianCriteria = new Criteria(criteriaColumn, technician, 12);
					}
					else
					{
						technicianCriteria=technicianCriteria.or(criteriaColumn, technician, 12);
					}
				}
				if(technicianCriteria!=null)
				{
					criteria=criteria.and(technicianCriteria);
				}
			}
			query.setCriteria(criteria);
				
			// RECORDS_PER_PAGE arrives as a string and defaults to 25; PAGE_NAVIGATION defaults to
			// 1. The page size must be positive, because totalCount is divided by it next.
			int startCount=0,endCount=0,recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25,pageNav = requestDetails.has("PAGE_NAVIGATION") ? requestDetails.getInt("PAGE_NAVIGATION"):1;
			int totalCount = DBUtil.getQueryResultCount(query) , maxPageNav = totalCount / recPerPage;
			// -1 asks for the last page. With 53 rows at 25 a page, maxPageNav is 2 and the
			// remainder 3 gives page 3; with 50 rows the result is page 2.
			if(pageNav == -1 )
			{
				if( totalCount % recPerPage == 0)
				{
					pageNav = maxPageNav;
				}
				else
				{
					pageNav = maxPageNav + 1;
				}
			}
			// The first row is 1-based: page 3 at 25 a page starts at 51.
			startCount=1 + (recPerPage * pageNav) - recPerPage;
			// An export overrides both values: EXPORT_START_COUNT becomes the start and
			// EXPORT_END_COUNT replaces recPerPage, which is also reported back as
			// RECORDS_PER_PAGE.
			if(requestDetails.has("EXPORT_START_COUNT")){
				startCount=requestDetails.getInt("EXPORT_START_COUNT");
				recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
			}
			query.setRange(new Range(startCount,recPerPage));
			relationalAPI=RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataset=relationalAPI.executeQuery(query, connection);
			// Dates are shown in the zone and pattern of the logged-in user's formatter.
			SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
			
			// Stored date values are parsed back from their string form with this pattern, in
			// which kk is the 1 to 24 hour field.
			String dateFormat = "yyyy-MM-dd kk:mm:ss";
			while(dataset.next()) {
				JSONObject rowObject = new JSONObject();
				for(int i=0 ; i<columnDetails.length() ; i++){
					JSONObject column = columnDetails.getJSONObject(i);
					// Only visible columns reach the row, and a null value shows as "-".
					if(column.getBoolean("IS_VISIBLE")){
						columnName = column.getString("COLUMN_NAME");
						if(dataset.getValue(columnName) != null) {
							// Columns of data type 3 are parsed and reformatted for the user;
							// other values, except EXTENDED_PROPERTIES, go through the bundle as
							// keys.
							if(column.getLong("COLUMN_DATA_TYPE") == 3L) {
								SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
								Date date = sdf.parse(dataset.getValue(columnName).toString());
								rowObject.put(columnName, userSDF.format(date));
							} else if(columnName.equals("EXTENDED_PROPERTIES")){
								rowObject.put(columnName, dataset.getAsString("EXTENDED_PROPERTIES"));
							} else {
								rowObject.put(columnName, rb.getString(dataset.getValue(columnName).toString()));
							}
						}else{
							rowObject.put(columnName, "-");
						}
					}
				}
				if(isAudit) {
					// Each audit row runs one more query for its parameters, using the default
					// bundle rather than rb.
					rowObject.put("PARAMS", getParameterDetails((Long) dataset.getValue("AUDIT_ID")));
				}
				auditArray.put(rowObject);
				endCount++;
			}
			
			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
			// END_COUNT is the number of the last row shown: page 3 at 25 a page with 3 rows
			// fetched gives 50 + 3 = 53.
			navigation.put("END_COUNT", (totalCount < 1 ? 0 : (recPerPage * pageNav)-recPerPage+endCount));
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("AUDIT_ARRAY", auditArray);
			dataModel.put("COLUMN_DETAILS",columnDetails);
			dataModel.put("VISIBLE_COLUMN_DETAILS",  TableSetterHandler.getUserColumnDetailsForTableId(tableId,userId,true,false));
			dataModel.put("EXPORT_DETAILS",TableSetterHandler.getExportDetails(tableName));
			//sort order filter details added
			dataModel.put("SORT_FILTER",sortColumn);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the connection and dataset are always released.
			DBUtil.safeClose(connection, dataset);
		}
		return dataModel;
	}
	/**
	 * Resolves parameter labels with the default resource bundle.
	 */
	public static JSONArray getParameterDetails(Long auditId) throws Exception {
		return getParameterDetails(auditId,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	/**
	 * A parameter without a matching sub-category row makes paramRow null; its settings then show
	 * as "-".
	 */
	public static JSONArray getParameterDetails(Long auditId,ADSResourceBundle rb) throws Exception {
		
		final JSONArray params = new JSONArray();
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSHDDAuditParameters"));
		query.addJoin(new Join("ADSHDDAuditParameters", "ADSHDDSubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" },2));
		query.setCriteria(new Criteria(Column.getColumn("ADSHDDAuditParameters", "AUDIT_ID"), auditId,Criteria.EQUAL));
		query.addSelectColumn(Column.getColumn(null, "*"));
		
		// Both tables come back in one DataObject, and sub-category rows are matched to parameters
		// in memory below. An audit without parameters gives an empty array.
		DataObject dO = CommonUtil.getPersistence().get(query);
		if(!dO.isEmpty())
		{
			final Iterator itr=dO.getRows("ADSHDDAuditParameters");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				Long subCategory = (Long)row.get("SUB_CATEGORY_ID");
				JSONObject param = new JSONObject();
				// PARAMETER_NAME is a bundle key, while PARAMETER_VALUE is copied without
				// translation.
				param.put("KEY", rb.getString((String) row.get("PARAMETER_NAME")));
				param.put("VALUE", row.get("PARAMETER_VALUE"));
				Row paramRow = dO.getRow("ADSHDDSubCategory",new Criteria(Column.getColumn("ADSHDDSubCategory", "SUB_CATEGORY_ID"),subCategory,Criteria.EQUAL));
				param.put("SETTINGS", paramRow != null ? rb.getString((String) paramRow.get("DISPLAY_NAME")) : "-");
				params.put(param);
			}
		}
		return params;
	}
	
	/**
	 * The returned provider reuses and changes config. It resets PAGE_NAVIGATION to 1, calls
	 * getHDDAudit once per page and advances the page until one comes back empty. config therefore
	 * needs everything getHDDAudit reads, including USER_ID, START_DATE and END_DATE.
	 */
	public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig){
		return new ExportInterface.DataProvider() {			
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
				final ReportExporter reportExporter = exportConfig.getReportExporter();							
				config.put("PAGE_NAVIGATION", 1);
				JSONObject details = null;
				JSONArray roles=null;
				do{
	    			details = getHDDAudit(config);
	    			if(details.has("AUDIT_ARRAY")) {    				
	    				roles = details.getJSONArray("AUDIT_ARRAY");
	    				for(int i=0;i<roles.length();i++) {
	    					JSONObject role = roles.getJSONObject(i);
	    					// Each value goes to its column's columnIndex, so the indexes must lie
	    					// below the number of export columns. role.get throws if a row lacks
	    					// an exported column, for example one that is not visible.
	    					final Object[] vals = new Object[exportConfig.exportColumns.size()];
	    					for(ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns){
	    						vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
	    					}
	    					reportExporter.onNext(vals);
	    				}
	    				config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION")+1);	    	    			
	    	    	} else {
	    	    		// A page without AUDIT_ARRAY means getHDDAudit failed; throwing here ends
	    	    		// the export before onComplete.
	    	    		throw new Exception("Report data could not be fetched");
	    	    	}
				} while(roles != null && roles.length() != 0);
				reportExporter.onComplete();
			}
			
			@Override
			public void onException(Exception e) {
				e.printStackTrace();				
			}
		};		
	}


}
