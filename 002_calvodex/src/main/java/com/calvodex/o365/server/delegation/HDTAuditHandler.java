/*
 * Writes and reads a help-desk technician audit log and activity log kept in two tables. A JSON
 * object whose keys match column names is copied into a new row, with audit parameters stored in
 * the same add call. Activity records first go through an optional hook method found at class
 * load. Reading builds a joined, sorted, filtered and paged select from request JSON, checks every
 * column the request names, and turns each row into localized JSON. An export provider calls the
 * reader page by page, and activity rows can be fetched or updated by correlation id.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditHandler {
	//Constants for Category
	public static final Long ACCOUNT_VS_ROLE = 1L;
	public static final Long ACCOUNT_VS_DOMAINS = 2L;
	public static final Long IMPERSONATE_ADMIN = 3L;
	/**
	 * These reuse the values 1 and 2 of the category constants above, so a value only has meaning
	 * in the place it is written to or compared with.
	 */
	public static final Long TECHNICIAN = 1L;
	public static final Long ROLE = 2L;

	//Constants for Modified category
	public static final Long MODIFIED = 1L;
	//Constants for Created category
	public static final Long CREATED = 2L;
	//Constants for deleted category
	public static final Long DELETED = 3L;
	//Constants for sessions
	public static final Long ACTIVE = 4L;
	public static final Long DISABLED = 5L;
	//Used for HDT Activitylog
	public static final Long ACTIVITY_REPORT = 1L;
	public static final Long ACTIVITY_TASK = 2L;
	public static final Long ACTIVITY_AUDIT = 3L;
	public static final Long ACTIVITY_ALERT = 4L;
	public static final Long ACTIVITY_TENANT = 5L;
	public static final Long ACTIVITY_LOGIN = 6L;
	public static final Long ACTIVITY_SCHEDULED = 7L;
	public static final Long ACTIVITY_SCHEDULE_MANAGE_LICENSE = 8L;
	public static final Long ACTIVITY_MONITORING = 9L;
	public static final Long ACTIVITY_ARCHIVE = 10L;
	public static final Long AUDIT_ACTIVITY_SCHEDULED = 11L;
	public static final Long ALERT_ACTIVITY_SCHEDULED = 12L;
	public static final Long MONITOR_ACTIVITY_SCHEDULED = 13L;
	public static final Long ACTIVITY_VIRTUAL_TENANT = 14L;
	public static final Long MAIL_CONTENT = 15L;
	public static final Long ACTIVITY_MAIL_TEMPLATES = 16L;
	public static final Long ACTIVITY_AUTOMATION = 17L;
	public static final Long ACTIVITY_AUTOMATION_POLICY = 18L;
	public static final Long ACTIVITY_MANAGEMENT_TEMPLATES = 19L;
	public static final Long ACTIVITY_AD_DOMAIN = 20L;
	public static final Long ACTIVITY_TROUBLESHOOTING = 21L;

    //Used for HDT Activity Types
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
    public static final Long COPIED = 15L;
    public static final Long SHARED = 16L;
	public static final Long INSTANT_SEARCH = 17L;
    //O365HDT names
    public static final String TECHNICIAN_ACTIVITY = "O365HDTActivityDetails";
    public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
    /**
     * Serializes building and adding the rows, so one audit row and its parameter rows go in
     * together.
     */
    private static final Object HDT_AUDIT_LOCK = new Object();

    /**
     * Set once by the static block, and stays null when no class is configured or loading fails.
     * It is invoked with a null target, so the configured method must be static and take one
     * JSONObject.
     */
    public static Method extHDTAuditHandlerMethod =null;

    private static Logger logger = java.util.logging.Logger.getLogger("O365Logger");

    static {
        String extHDTAuditHandlerClassname = null;
        try {
            // The class name comes from the integration parameter HDT_AUDIT_HANDLER, and a blank
            // value leaves the hook unset.
            extHDTAuditHandlerClassname = ProductHandler.getIntegrationParam("HDT_AUDIT_HANDLER", null);
            if (StringUtils.isNotBlank(extHDTAuditHandlerClassname)) {
                Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
                Class<?>[] argTypes = new Class[]{JSONObject.class};
                extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit", argTypes);
            }
        } catch (Exception e) {
            // Any failure, such as a missing class or method, is only logged, so class loading
            // still succeeds.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

	/**
	 * isAudit picks the table: true writes an audit row with a time stamp and optional parameter
	 * rows, and false writes an activity row after the hook has seen the object. The caller's JSON
	 * object is changed in place. All errors are logged and swallowed, so a failed write gives no
	 * sign to the caller.
	 */
	public static void updateHDDAudit(JSONObject object, Boolean isAudit)
	{
		try
		{
			//to log HelpDesk Audit
			Credential credential = AuthUtil.getUserCredential();
			if (credential != null) {
				// CLIENT_IP is always overwritten from the credential, while TECHNICIAN_NAME is
				// only filled when the caller gave none. Without a credential, neither is set.
				object.put("CLIENT_IP", credential.getHostName());
				if (!object.has("TECHNICIAN_NAME")) {
					object.put("TECHNICIAN_NAME", credential.getLoginName());
				}
			}
            String tableName;
            String pkColumn;
			// A null isAudit throws on unboxing, which the outer catch logs, and no row is
			// written.
			if(isAudit)
			{
				object.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
				tableName = TECHNICIAN_AUDIT;
				pkColumn = "AUDIT_ID";				
            }
			else
			{
			    tableName = TECHNICIAN_ACTIVITY;
			    pkColumn = "UNIQUE_ID";
				object.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                try {
                    if(extHDTAuditHandlerMethod !=null) {
                        // The hook runs before the row is built, so any keys it adds or changes on
                        // the object end up in the stored row. Its failures are logged and the
                        // write goes on.
                        extHDTAuditHandlerMethod.invoke(null, object);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
            synchronized (HDT_AUDIT_LOCK) {
                WritableDataObject dataObject = new WritableDataObject();
                Row newRow = new Row(tableName);
                List<String> columns = newRow.getColumns();
                // Only keys that match a column of the target table are copied, and other keys in
                // the object are ignored.
                for (String column : columns) {
                    if (object.has(column)) {
                        newRow.set(column, object.get(column));
                    }
                }
                dataObject.addRow(newRow);
                // Parameters are stored only for audit rows, so AUDIT_PARAMS on an activity record
                // is dropped. The key value the new row holds is copied into the object so
                // updateHDDParams can stamp it on each parameter row.
                if (object.has("AUDIT_PARAMS") && isAudit) {
                    object.put(pkColumn, newRow.get(pkColumn));
                    updateHDDParams(dataObject, object);
                } else {
                    CommonUtil.getPersistenceLite().add(dataObject);
                }
            }
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	/**
	 * writableDo must already hold the parent audit row, and the single add at the end stores it
	 * together with all parameter rows. If any element fails, the exception is logged and nothing
	 * is added, not even the parent row. An empty AUDIT_PARAMS array stores just the parent row.
	 */
	public static void updateHDDParams(DataObject writableDo, JSONObject audit)
	{
		try
		{

			JSONArray auditParams = audit.getJSONArray("AUDIT_PARAMS");    // get the audit param json array
			for(int i=0;i<auditParams.length();i++)
			{
				JSONObject auditObject = auditParams.getJSONObject(i); //get the particular audit object
				Row row = new Row("ADSHDDAuditParameters");
				List<String> columns = row.getColumns();
				for(String col : columns)
				{
					if(auditObject.has(col))
					{
						row.set(col, auditObject.get(col));
					}
				}row.set("AUDIT_ID",audit.get("AUDIT_ID"));
				writableDo.addRow(row);				
			}// end for
            CommonUtil.getPersistenceLite().add(writableDo);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

    /**
     * Shifts the stored time by the difference between the user's time zone and the server
     * default, so dates match the days the user sees. Only raw offsets are used, so daylight
     * saving is not taken into account. START_DATE is required, and END_DATE decides between a
     * range match and a match on one day.
     */
    public static Criteria getDateTimeCriteria(JSONObject date, Column dateColumn, int constant) throws Exception {
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
        TimeZone tt = TimeZone.getDefault();
        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        // Example: user zone UTC+5:30 and server UTC give 19800000 ms, so hour is 5, minute is 330
        // % 60 = 30, and 30 + 300 = 330 minutes. For UTC-3:30, Java's truncating division gives
        // hour -3, minute -30, total -210.
        rawOffset -= srawOffset;
        int hour = rawOffset / 3600000;
        int minute = (rawOffset / 60000) % 60;
        minute += (hour * 60);
        Function dateInTZ = Column.createFunction("DATEADD", new Object[]{dateColumn, new Function.ReservedParameter(minute + ""), new Function.ReservedParameter("minute")});
        dateInTZ.setType(Types.TIMESTAMP);
        // Both bounds are epoch milliseconds in the JSON and are turned into database time by
        // TimeZoneHandler.
        Date startDate = TimeZoneHandler.getDBTime(date.getLong("START_DATE"));
        Criteria dateCrit;
        if (date.has("END_DATE")) {
            Date endDate = TimeZoneHandler.getDBTime(date.getLong("END_DATE"));
            dateCrit = new Criteria(dateInTZ, new Date[]{startDate, endDate}, constant);
        } else {
            // range comparators make no sense without an end date, so compare the day for equality
            if (constant == 14 || constant == 15 || constant == 8 || constant == 9) {
                constant = 0;
            }
            // Without an end date, the shifted time stamp is cast to a date and compared with
            // startDate, which gives a match on the whole day.
            Function castAsDate = Column.createFunction("CAST", new Object[]{dateInTZ, new Function.ReservedParameter("DATE")});
            castAsDate.setType(Types.DATE);
            dateCrit = new Criteria(castAsDate, startDate, constant);
        }
        return dateCrit;
    }

	/**
	 * Elements are combined left to right in array order. The FILTER_CONDITION of each element
	 * after the first decides whether it joins the conditions so far with and (0 or missing) or
	 * with or (any other value). The first element's condition is never read. Example: [A, B with
	 * 1, C with 0] gives (A or B) and C. An empty array returns null.
	 */
	public static Criteria getCriteria(JSONArray filter) throws Exception {
        Criteria c = null;
        for (int i = 0; i < filter.length(); i++) {
            JSONObject obj = filter.getJSONObject(i);
            Criteria localCrit = null;
            //Check for date before,date after and checkboxes.
            int filterType = obj.optInt("QUERY_CONSTANT", 12);
            // Types 16 and 17 do not read FILTER_VALUE. They become types 8 and 9 against the
            // fixed values "", null and "-".
            if (filterType == 16) {
                Object filterValue = new String[]{"", null, "-"};
                filterType = 8;
                localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")), filterValue, filterType);
            } else if (filterType == 17) {
                Object filterValue = new String[]{"", null, "-"};
                filterType = 9;
                localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")), filterValue, filterType);
            } else if (obj.has("DATE_TIME")) {
                JSONObject dateObj = obj.getJSONObject("DATE_TIME");
                Column dateColumn = Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME"));
                localCrit = getDateTimeCriteria(dateObj, dateColumn, 14);
            } else if ((filterType == 2) || (filterType == 3)) {
                localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")),
                        "*" + obj.optString("FILTER_VALUE") + "*", obj.getInt("QUERY_CONSTANT"), false);
            } else {
                localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")),
                        obj.optString("FILTER_VALUE"), filterType, false);
            }
            if (c == null) {
                c = localCrit;
            } else {
                if (obj.optInt("FILTER_CONDITION", 0) == 0) {
                    c = c.and(localCrit);
                } else {
                    c = c.or(localCrit);
                }
            }
        }
        return c;
    }
	/**
	 * Uses the resource bundle of the user named by USER_ID, which the request must contain.
	 */
	public static JSONObject getHDDAudit(JSONObject requestDetails) throws Exception{
        return getHDDAudit(requestDetails,HDTAuthHandler.getDefaultADSResourceBundle(requestDetails.getLong("USER_ID")));
    }
	/**
	 * Nothing is returned until the very end, so if any step throws (bad column reference, missing
	 * START_DATE or END_DATE, zero RECORDS_PER_PAGE and so on), the error is logged and an empty
	 * JSON object comes back. The export provider relies on this empty result.
	 */
	public static JSONObject getHDDAudit(JSONObject requestDetails, ADSResourceBundle rb)
	{
		JSONObject dataModel = new JSONObject();
		RelationalAPI relationalAPI = null;
		DataSet dataset = null;
		Connection connection = null;
		try {
			String tableName = requestDetails.getString("TABLE_NAME");
			JSONObject sortColumn = null;
			if (requestDetails.has("SORT_FILTER")) {
				sortColumn = requestDetails.getJSONObject("SORT_FILTER");
			}
			Long tableId = TableSetterHandler.getTableIDFromName(tableName);
			Long userId = requestDetails.getLong("USER_ID");
			JSONArray columnDetails;
			if (requestDetails.has("COLUMN_DETAILS")) {
				// Column details given in the request are saved as the user's configuration only
				// when IS_CUSTOM_COLUMN is true, but they are used for this query either way.
				if (requestDetails.optBoolean("IS_CUSTOM_COLUMN")) {
					TableSetterHandler.saveColumnConfigurationForUser(userId, tableId, requestDetails.getJSONArray("COLUMN_DETAILS"));
				}
				columnDetails = requestDetails.getJSONArray("COLUMN_DETAILS");
			} else {
				columnDetails = TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId, false, true);
			}
			// With no SORT_FILTER in the request, the column details are scanned, and the last
			// column that has SORT_TYPE wins because the loop does not stop at a match.
			if (sortColumn == null) {
				for (int i = 0; i < columnDetails.length(); i++) {
					JSONObject column = columnDetails.getJSONObject(i);
					if (column.has("SORT_TYPE")) {
						sortColumn = new JSONObject();
						sortColumn.put("COLUMN_NAME", column.get("COLUMN_NAME"));
						sortColumn.put("TABLE_NAME", column.get("TABLE_NAME"));
						sortColumn.put("SORT_TYPE", column.get("SORT_TYPE"));
						sortColumn.put("COLUMN_ID", column.get("COLUMN_ID"));
					}
				}
			}
			JSONArray auditArray = new JSONArray();
			Boolean isAudit = requestDetails.optBoolean("IS_AUDIT", true);
			SelectQuery query;

			Column dateColumn;
			if (isAudit) {
				query = new SelectQueryImpl(Table.getTable(TECHNICIAN_AUDIT));
				query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDAuditActions", new String[]{"AUDIT_ACTION_ID"}, new String[]{"AUDIT_ACTION_ID"}, 1));
				query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
				dateColumn = Column.getColumn(TECHNICIAN_AUDIT, "AUDIT_TIME");
				query.addSelectColumn(Column.getColumn(TECHNICIAN_AUDIT, "*"));
				query.addSelectColumn(Column.getColumn("ADSHDDAuditActions", "AUDIT_ACTION_NAME"));
				query.addSelectColumn(Column.getColumn("ADSHDDCategory", "CATEGORY_NAME"));
				// The fallback sort is newest first on the time column.
				if (sortColumn == null) {
					sortColumn = new JSONObject();
					sortColumn.put("COLUMN_NAME", "AUDIT_TIME");
					sortColumn.put("TABLE_NAME", TECHNICIAN_AUDIT);
					sortColumn.put("SORT_TYPE", false);
				}
			} else {
				query = new SelectQueryImpl(Table.getTable(TECHNICIAN_ACTIVITY));
				query.addJoin(new Join(TECHNICIAN_ACTIVITY, "O365HDTActivityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
				query.addJoin(new Join(TECHNICIAN_ACTIVITY, "O365HDTActivityTypes", new String[]{"ACTIVITY_TYPE_ID"}, new String[]{"ACTIVITY_TYPE_ID"}, 1));
				dateColumn = Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME");
				query.addSelectColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "*"));
				query.addSelectColumn(Column.getColumn("O365HDTActivityTypes", "ACTIVITY_NAME"));
				query.addSelectColumn(Column.getColumn("O365HDTActivityCategories", "CATEGORY_NAME"));
				if (sortColumn == null) {
					sortColumn = new JSONObject();
					sortColumn.put("COLUMN_NAME", "ACTIVITY_TIME");
					sortColumn.put("TABLE_NAME", TECHNICIAN_ACTIVITY);
					sortColumn.put("SORT_TYPE", false);
				}
			}
			// Only these three tables may appear in the sort, search or filter entries of the
			// request. checkColumnReference also checks each column name against the table's own
			// columns.
			String[] queryTables = isAudit
					? new String[]{TECHNICIAN_AUDIT, "ADSHDDAuditActions", "ADSHDDCategory"}
					: new String[]{TECHNICIAN_ACTIVITY, "O365HDTActivityCategories", "O365HDTActivityTypes"};
			if (sortColumn != null) {
				checkColumnReference(sortColumn, queryTables);
				query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.getString("TABLE_NAME"), sortColumn.getString("COLUMN_NAME")), sortColumn.getBoolean("SORT_TYPE")));
			} else {
				query.addSortColumn(new SortColumn(dateColumn, false));
			}
			JSONObject dateObj = new JSONObject();
			dateObj.put("START_DATE", requestDetails.getLong("START_DATE"));
			dateObj.put("END_DATE", requestDetails.getLong("END_DATE"));
			// START_DATE and END_DATE are both read with getLong, so a request missing either
			// fails here and returns the empty model.
			Criteria criteria = getDateTimeCriteria(dateObj, dateColumn, 14);
			if (requestDetails.has("SEARCH_ARRAY")) {
				checkColumnReferences(requestDetails.getJSONArray("SEARCH_ARRAY"), queryTables);
				criteria = criteria.and(getCriteria(requestDetails.getJSONArray("SEARCH_ARRAY")));
			}
			if (requestDetails.has("FILTER_ARRAY")) {
				checkColumnReferences(requestDetails.getJSONArray("FILTER_ARRAY"), queryTables);
				criteria = criteria.and(getCriteria(requestDetails.getJSONArray("FILTER_ARRAY")));
			}
			// SELECTED_TECHNICIANS is a string that holds a JSON array. Names are joined with or
			// into one group, which is then joined with and to the other conditions. An empty
			// array adds no condition.
			if (requestDetails.has("SELECTED_TECHNICIANS") && requestDetails.getString("SELECTED_TECHNICIANS") != null) {
				JSONArray selectedTechnicians = new JSONArray(requestDetails.getString("SELECTED_TECHNICIANS"));
				Criteria technicianCriteria = null;
				for (int i = 0; i < selectedTechnicians.length(); i++) {
					String technician = selectedTechnicians.getString(i);
					Column criteriaColumn = Column.getColumn(isAudit ? TECHNICIAN_AUDIT : TECHNICIAN_ACTIVITY, "TECHNICIAN_NAME");
					if (technicianCriteria == null) {
						technicianCriteria = new Criteria(criteriaColumn, technician, 12);
					} else {
						technicianCriteria = technicianCriteria.or(criteriaColumn, technician, 12);
					}
				}
				if (technicianCriteria != null) {
					criteria = criteria.and(technicianCriteria);
				}
			}
			query.setCriteria(criteria);
			int startCount = 0;
			int endCount = 0;
			int recPerPage;
			// RECORDS_PER_PAGE is read as a string and parsed, so a numeric JSON value only works
			// if getString accepts it.
			recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25;
			int pageNav = requestDetails.has("PAGE_NAVIGATION") ? requestDetails.getInt("PAGE_NAVIGATION") : 1;
			int totalCount;
			// The total is counted before the range is set, so it covers all matching rows rather
			// than one page.
			totalCount = DBUtil.getQueryResultCount(query);
			int maxPageNav = totalCount / recPerPage;
			// Page -1 means the last page. Example: 53 rows at 25 per page gives maxPageNav 2 and
			// a remainder of 3, so pageNav is 3 and startCount is 1 + 75 - 25 = 51.
			if (pageNav == -1) {
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			// Export callers give the start row and the row count directly, and EXPORT_END_COUNT
			// takes the place of the page size in the range and in the returned navigation.
			if (requestDetails.has("EXPORT_START_COUNT")) {
				startCount = requestDetails.getInt("EXPORT_START_COUNT");
				recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
			}
			query.setRange(new Range(startCount, recPerPage));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataset = relationalAPI.executeQuery(query, connection);

			SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
			while (dataset.next()) {
				JSONObject rowObject = new JSONObject();
				// Only visible columns are put in each row object, and a null value becomes "-".
				for (int i = 0; i < columnDetails.length(); i++) {
					JSONObject column = columnDetails.getJSONObject(i);
					if (column.getBoolean("IS_VISIBLE")) {
						String columnName = column.getString("COLUMN_NAME");
						if (dataset.getValue(columnName) != null) {
							// Column data types of 4000 and above are treated as time stamps: the
							// value's text is parsed as yyyy-MM-dd kk:mm:ss and formatted in the
							// user's own date format.
							if (column.getLong("COLUMN_DATA_TYPE") >= 4000l) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
								Date date = sdf.parse(dataset.getValue(columnName).toString());
								rowObject.put(columnName, userSDF.format(date));
							} else if (columnName.equals("EXTENDED_PROPERTIES")) {
								if (!dataset.getAsString("EXTENDED_PROPERTIES").isEmpty()) {
									if ((ACTIVITY_TASK.equals(dataset.getAsLong("CATEGORY_ID"))) || (ACTIVITY_AUTOMATION.equals(dataset.getAsLong("CATEGORY_ID")))) {
										String extendedProps = dataset.getAsString("EXTENDED_PROPERTIES");
										JSONArray extendedPropsArray = new JSONArray(extendedProps);
										for (int q = 0; q < extendedPropsArray.length(); q++) {
											JSONObject extPropObj = extendedPropsArray.getJSONObject(q);
											// Turns a camel-case key into a resource key, for
											// example licenseCount becomes license_count and looks
											// up o365.audit.param_name.license_count. If that key
											// is missing, the raw key is looked up instead.
											String text = extPropObj.getString("KEY").replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
											String key = "o365.audit.param_name." + text;
											if (!rb.containsKey(key)) {
												key = extPropObj.getString("KEY");
											}
											extPropObj.put("KEY", rb.getString(key));
											// Each VALUE is also used as a resource key, so values
											// are localized as well.
											extPropObj.put("VALUE", rb.getString(extPropObj.getString("VALUE")));
										}
										rowObject.put(columnName, extendedPropsArray.toString());
									} else if (ACTIVITY_REPORT.equals(dataset.getAsLong("CATEGORY_ID")) && ADDED.equals(dataset.getAsLong("ACTIVITY_TYPE_ID"))) {
										rowObject.put(columnName, "-");
									} else {
										rowObject.put(columnName, dataset.getValue("EXTENDED_PROPERTIES"));
									}
								} else {
									rowObject.put(columnName, "-");
								}
							} else if (columnName.equals("TARGET") && dataset.getAsString("TARGET").equalsIgnoreCase("Office365 Manager Plus Authentication")) {
								rowObject.put(columnName, rb.getString("o365.product.name.o365managerplus_authentication"));
							} else {
								rowObject.put(columnName, rb.getString(dataset.getValue(columnName).toString()));
							}
						} else {
							rowObject.put(columnName, "-");
						}
					}
				}
				if(isAudit)
				{
					// Each audit row costs one more query for its parameters, and those are
					// localized with the default bundle rather than rb.
					rowObject.put("PARAMS", getParameterDetails((Long)dataset.getValue("AUDIT_ID")));
				}
				auditArray.put(rowObject);
				endCount++;
			}
			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
			// Example: page 3 at 25 per page with 3 rows read gives END_COUNT 50 + 3 = 53. With no
			// matching rows, both counts are reported as 0.
			navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("AUDIT_ARRAY", auditArray);
			dataModel.put("COLUMN_DETAILS", columnDetails);
			dataModel.put("VISIBLE_COLUMN_DETAILS", TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId, true, false));
			dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails(tableName));
			dataModel.put("SORT_FILTER", sortColumn);
		} catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// The connection and data set are closed whether the query succeeded or not.
			DBUtil.safeClose(connection,dataset);
		}
		return dataModel;
	}

    public static JSONArray getParameterDetails(Long auditId) throws Exception {
        // Localizes with the default bundle, without a user id.
        return getParameterDetails(auditId,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    private static void checkColumnReferences(JSONArray references, String[] tableNames) throws Exception {
        for (int i = 0; i < references.length(); i++) {
            checkColumnReference(references.getJSONObject(i), tableNames);
        }
    }

    /**
     * Throws for any table outside the allowed list, or any column not in the table's row
     * definition, so request text never names other tables or columns in the query.
     */
    private static void checkColumnReference(JSONObject reference, String[] tableNames) throws Exception {
        String table = reference.getString("TABLE_NAME");
        String column = reference.getString("COLUMN_NAME");
        if (!Arrays.asList(tableNames).contains(table) || !new Row(table).getColumns().contains(column)) {
            throw new IllegalArgumentException("Unknown column " + table + "." + column);
        }
    }

	/**
	 * Returns one object per parameter row of the given audit, with KEY localized, VALUE as
	 * stored, and SETTINGS holding the localized subcategory name. An audit without parameters
	 * gives an empty array.
	 */
	public static JSONArray getParameterDetails(Long auditId, ADSResourceBundle rb) throws Exception
	{
        JSONArray params = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSHDDAuditParameters"));
        // Join type 2 keeps parameters that have no subcategory, and then paramRow is null and
        // the settings show as "-".
        query.addJoin(new Join("ADSHDDAuditParameters", "ADSHDDSubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("ADSHDDAuditParameters", "AUDIT_ID"), auditId, 0));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dO = CommonUtil.getPersistenceLite().get(query);
        if(!dO.isEmpty()) {
            Iterator itr = dO.getRows("ADSHDDAuditParameters");
            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                JSONObject param;
                Long subCategory = (Long) row.get("SUB_CATEGORY_ID");
                param = new JSONObject();
                param.put("KEY", rb.getString((String) row.get("PARAMETER_NAME")));
                param.put("VALUE", row.get("PARAMETER_VALUE"));
                // Finds the fetched subcategory row that matches this parameter's SUB_CATEGORY_ID.
                Row paramRow = dO.getRow("ADSHDDSubCategory", new Criteria(Column.getColumn("ADSHDDSubCategory", "SUB_CATEGORY_ID"), subCategory, 0));
                param.put("SETTINGS", paramRow != null ? rb.getString((String) paramRow.get("DISPLAY_NAME")) : "-");
                params.put(param);
            }
        }
		return params;
	}

	/**
	 * The config object is shared and changed in place, since PAGE_NAVIGATION is advanced on it.
	 * It must also hold everything getHDDAudit needs, including USER_ID.
	 */
	public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                config.put("PAGE_NAVIGATION", 1);
                JSONObject details = null;
                JSONArray roles = null;
                // Requests pages one after another from page 1 and stops on the first empty page.
                // A failed page returns a model without AUDIT_ARRAY, and the export then fails.
                do {
                    details = getHDDAudit(config);
                    if (details.has("AUDIT_ARRAY")) {
                        roles = details.getJSONArray("AUDIT_ARRAY");
                        for (int i = 0; i < roles.length(); i++) {
                            JSONObject role = roles.getJSONObject(i);
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            // Each value goes to the array slot given by its columnIndex.
                            // JSONObject.get throws for a column the row object lacks, such as one
                            // that is not visible, and that ends the export.
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
                            }
                            reportExporter.onNext(vals);
                        }
                        // Pages are read until one comes back empty, so the last call always
                        // fetches an empty page before onComplete.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    } else {
                        throw new Exception("Report data could not be fetched");
                    }
                } while (roles.length() != 0);
                reportExporter.onComplete();
            }
            @Override
            public void onException(Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }
    /**
     * Returns null for a null id or when no activity row has that correlation id, and the first
     * row when several match.
     */
    public static Row getHDTActivityDetailRow(String correlationId) throws Exception {
        Row r = null;
        if (correlationId != null) {
            DataObject dO = CommonUtil.getPersistenceLite().get(TECHNICIAN_ACTIVITY, new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "CORRELATION_ID"), correlationId, 0));
            if (!dO.isEmpty()) {
                r = dO.getFirstRow(TECHNICIAN_ACTIVITY);
            }
        }
        return r;
    }

    /**
     * The hook sees the object before its values are copied. Unlike updateHDDAudit, hook and
     * persistence errors are not caught here and go to the caller.
     */
    public static void updateExistingHDTActivity(JSONObject object, String correlationId) throws Exception {
            DataObject dO = CommonUtil.getPersistenceLite().get(TECHNICIAN_ACTIVITY, new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "CORRELATION_ID"), correlationId, 0));
            Row r = dO.getFirstRow(TECHNICIAN_ACTIVITY);
            if(extHDTAuditHandlerMethod !=null) {
                extHDTAuditHandlerMethod.invoke(null, object);
            }

            // opt yields null when EXTENDED_PROPERTIES is absent, which clears the stored value.
            // STATUS is read with get, so it must be present or JSONObject throws.
            r.set("EXTENDED_PROPERTIES", object.opt("EXTENDED_PROPERTIES"));
            r.set("STATUS", object.get("STATUS"));
            // ACTIVITY_TIME is reset to now, so the row shows the time of its last update rather
            // than when it was first logged.
            r.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
            dO.updateRow(r);
            CommonUtil.getPersistence().update(dO);
    }
}
