/*
 * Runs one report collection on its own thread. executeTask reads the account, report and session
 * from the task properties and starts the thread. run builds a native command, executes it with
 * this object as the listener, then records the outcome and completes the job. Each record the
 * command returns arrives through updateData, gets an id from getId, is split into one Row per
 * result table using the maps that init loaded, and is queued in DBQueue under the generation id.
 * Static members keep a shared set of running reports per user and account, and a shared map from
 * domain names to domain ids.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.db.DBQueue;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractListener extends Thread implements NativeListener, ReportTask, RestAPIDataListener
{
	/**
	 * Suffixes appended to a report id to form the entries of the running-report sets, so a report
	 * and its graph are tracked apart; report 42 run as a graph is stored as "42_GRAPH".
	 */
	public static final String RUN_TYPE_REPORT = "_REPORT";
	public static final String RUN_TYPE_GRAPH = "_GRAPH";
	
	/**
	 * Maps lower-case domain names to O365_DOMAIN_ID. It is filled by init for the mailbox and
	 * all-users reports and shared by every instance; entries from any account are added and never
	 * removed here. updateData attaches it to each record to resolve address columns.
	 */
	public static JSONObject domains = new JSONObject();
	private static Logger logger = Logger.getLogger("O365Logger");
	protected static Logger reportLogger = Logger.getLogger("O365Logger");
	private static Logger nativeLogger = Logger.getLogger("NativeLogger");

	/**
	 * Row key is the user (login) id, column key the account id, and the value the set of
	 * report-id-plus-run-type strings currently running. Shared by all listeners; removing a
	 * report leaves its set in place even when it becomes empty.
	 */
	private static HashBasedTable<Long, Long, HashSet<String>> runningReportsMap =  HashBasedTable.create();
	/**
	 * Identifier column of the base table and the record attribute that supplies it; a tableKey of
	 * "HASH_ID" or "DATE" switches getId to hashing or timestamp ids.
	 */
	public String tableKey = null;
	public String dataKey = null;
	public String objectType = null;
	public ReportsJob reportJob = null;
	protected String baseTableName = null;
	protected String resultTableName = null;
	protected Long reportId = null;
	protected Long generationId = null;
	protected Long loginId = null;
	protected O365SessionHandler.SessionInfo sessionInfo;
	protected String title = null;
	protected String displayName = null;
	protected DBQueue queue = DBQueue.getInstance();
	protected boolean isCompleted = true;
	protected boolean isStopInvoked = false;
	/**
	 * When true, updateQueue and completedAction wait for DBQueue to finish writing the generation
	 * before going on.
	 */
	protected boolean updateDetails = true;
	protected ArrayList dataList = null;
	protected Long accountId = null;
	/**
	 * Maps lower-case result table names to the ordered attribute names whose values are hashed
	 * into a HASH_ID; filled only for tables keyed by HASH_ID.
	 */
	protected JSONObject uniqueKeys = new JSONObject();
	protected JSONObject reportProps = new JSONObject();
	protected Boolean isGraph =  false;
	protected Boolean decodeImmutableId = false;
	/**
	 * True when the user license count is -1 and the account's LICENSE_MANAGED parameter is
	 * "false". New O365Users and O365Mailboxes rows are then marked MANAGED, and the success path
	 * refreshes virtual tenant users instead of managing licenses.
	 */
	protected boolean isUnlimitedLicenseApplicable = false;
	protected O365SessionHandler.SessionType sessionType;
	/**
	 * Per-result-table descriptors from AttributeHandler; each has RESULT_TABLE_NAME and may
	 * override OBJECT_IDENTIFIER_COLUMN_NAME and OBJECT_IDENTIFIER_ATTRIB_NAME.
	 */
	private JSONArray tableDetails = new JSONArray();
	/**
	 * Both maps are keyed by lower-case result table name: attributesMap maps a column name to the
	 * record attribute that feeds it, and columnsMap holds the parallel COLUMN_NAMES and
	 * COLUMN_TYPES lists.
	 */
	private HashMap<String, Hashtable> attributesMap = new HashMap<String, Hashtable>();
	private HashMap<String, JSONObject> columnsMap = new HashMap<String, JSONObject>();

	public static void addRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
		String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
		addRunningReportForUser(userId, accountId, repId, type);
	}

	/**
	 * Besides clearing the running entry, this also tells the thread pool the report finished; run
	 * calls it from its finally block, so it happens on success, error or exception.
	 */
	public static void removeRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
		String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
		removeRunningReportForUser(userId, accountId, repId, type);
		ReportsThreadPool.removeFinishedReports(userId, accountId, repId);
	}

	public static void log(Level level, String message)
	{
		nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
	}

	/**
	 * Levels 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other value logs nothing.
	 */
	public static void log(int level, String message)
	{
		if (level == 1)
		{
			nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 2)
		{
			nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 3)
		{
			nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 4)
		{
			nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
	}
	/**
	 * Stamps the generation's row with the final status and the current time as its end time; a
	 * failure is only logged, so callers carry on regardless.
	 */
	public static void setGenerationStatus(Long generationId, String status)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS", status);
			updateQuery.setUpdateColumn("GENERATION_END_TIME", System.currentTimeMillis());
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * STATUS is set on the caller's activity object itself before it is passed on, so the caller
	 * sees the change.
	 */
	public static void updateAuditDetails(JSONObject activity ,String status){
		try {
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * True only when the user has a set for this account that contains the id with the run-type
	 * suffix; for example 42 with "_REPORT" matches "42_REPORT".
	 */
	public static boolean isReportRunningForUser(Long userId, Long accountId, Long reportId, String runningType) {
		return runningReportsMap.contains(userId, accountId) && runningReportsMap.get(userId, accountId).contains(reportId+runningType);
	}

	public static String getRunningReportString()
	{
		return runningReportsMap.toString();
	}

	/**
	 * Scans every user row for any of the given ids under this account; an empty list returns
	 * false.
	 */
	public static boolean isReportsRunningForAnyUser(Long accountId, List<Long> reportIds, String runningType){
		for(Long userItr : runningReportsMap.rowKeySet()){
			for(Long reportId:reportIds ){
				if(isReportRunningForUser(userItr, accountId, reportId, runningType)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the job of the first given id found running for any user, fetched from
	 * ReportHandler; a null or empty array, or no match, gives null.
	 */
	public static ReportsJob getRunningReportbyId(Long accountId, Long[] reportIds, String runningType){
		if(reportIds != null && reportIds.length > 0){
			for(Long userItr : runningReportsMap.rowKeySet()){
				for(Long repId : reportIds){
					if(isReportRunningForUser(userItr, accountId, repId, runningType)){
						return ReportHandler.getRunningReportJob(repId, accountId);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A user and account pair with no set is a no-op; the set itself is kept even after its last
	 * entry goes.
	 */
	public static void removeRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType) {
		if(!runningReportsMap.contains(userId, accountId)) {
			return;
		}
		runningReportsMap.get(userId, accountId).remove(reportId+runningType);
	}

	/**
	 * Creates the set on first use, then adds the suffixed id; adding an id already present
	 * changes nothing.
	 */
	public static void addRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType) {
		if(!runningReportsMap.contains(userId, accountId)) {
			runningReportsMap.put(userId, accountId, new HashSet<>());
		}
		runningReportsMap.get(userId, accountId).add(reportId+runningType);
	}

	/**
	 * Counts an account as busy only when some user has a non-empty set for it, so sets emptied by
	 * removal do not count.
	 */
	public static boolean isReportsRunningForAccount(Long accountId){
		boolean result = false;
		for(Long userItr : runningReportsMap.rowKeySet()){
			if(runningReportsMap.get(userItr, accountId) != null && !runningReportsMap.get(userItr, accountId).isEmpty()){
				result = true;
				break;
			}
		}
		return result;
	}

	public AbstractListener()
	{
		this.dataList = new ArrayList();
	}

	/**
	 * Reads the account, report, session and graph flag from the task properties, names the thread
	 * after them and starts run on a new thread. reportProps is the caller's object itself, so the
	 * DECODE_IMMUTABLE_ID value that init computed travels with it into CommandHandler and
	 * updateData. init therefore has to run before this method.
	 */
	@Override
	public void executeTask(JSONObject prop)
	{
		try
		{
			this.reportProps = prop;
			this.accountId = Long.valueOf(prop.getLong("O365_ACCOUNT_ID"));
			this.reportId = Long.valueOf(prop.getLong("REPORT_ID"));
			this.sessionInfo = (O365SessionHandler.SessionInfo)prop.get("SESSION_INFO");
			this.sessionType = (O365SessionHandler.SessionType)prop.get("SESSION_TYPE");
			this.reportProps.put("DECODE_IMMUTABLE_ID", this.decodeImmutableId);
			this.isGraph = prop.getBoolean("IS_GRAPH");
			setName("RId : "+reportId+ " :" + this.title + " SId :" + this.sessionInfo);
			reportLogger.log(Level.INFO, "Collecting data for report-" + this.title + "" +  "REPORT_ID:"+reportId);
			start();
			// Unlimited means a user license count of -1 while the account's LICENSE_MANAGED
			// parameter still holds its "false" default.
			this.isUnlimitedLicenseApplicable = LicenseHandler.getUserLicenseCount() == -1 && ProductHandler.getParam("LICENSE_MANAGED", this.accountId, null, "false").equals("false") ; 
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads everything updateData needs from the report definition. Failures are logged, not
	 * thrown. An exception while reading one table's details ends the mapping loop, so any later
	 * tables get no attribute or column maps.
	 */
	@Override
	public void init(JSONObject params)
	{
		try
		{
			this.baseTableName = params.getString("BASE_TABLE_NAME").toLowerCase();
			this.resultTableName = params.getString("RESULT_TABLE_NAME");
			this.reportId = Long.valueOf(params.getLong("REPORT_ID"));
			this.title = params.getString("REPORT_NAME");
			this.displayName = params.getString("DISPLAY_NAME");
			this.tableKey = params.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
			this.dataKey = params.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
			this.objectType = params.getString("OBJECT_TYPE");

			// Only these two reports load the domain map, reading O365Domains for accountId as
			// already set.
			if(this.title.equalsIgnoreCase("O365_MAILBOXES") || this.title.equalsIgnoreCase("ALL_USERS")){
				Criteria crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), this.accountId, 0);
				try
				{
					DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("O365Domains", crit);
					if (!obj.isEmpty())
					{
						Iterator iterator = obj.getRows("O365Domains");
						while (iterator.hasNext())
						{
							Row row = (Row)iterator.next();
							this.domains.put(((String)row.get("DOMAIN_NAME")).toLowerCase(),row.get("O365_DOMAIN_ID"));
						}
					}
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}

			this.tableDetails = AttributeHandler.getTableDetails(this.reportId, Boolean.valueOf(false));
			int i = 0;
			try
			{

				for (; i < this.tableDetails.length(); i++)
				{

					JSONObject tableDetail = this.tableDetails.getJSONObject(i);

					String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
					String keyCol = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
					
					reportLogger.log(Level.FINE, "Key column ::"+keyCol);
					// Tables keyed by HASH_ID need their ordered list of unique attributes. This
					// joins report columns to attribute details, keeps the ones flagged
					// IS_UNIQUE_ID_ATTRIB and sorts them by UNIQUE_ID_ATTRIB_INDEX, so the hash
					// input always concatenates in the same order.
					if(keyCol.equalsIgnoreCase("HASH_ID")){
						JSONArray tableUniqueKeys = new JSONArray();
						DataSet dataSet = null;
						Connection connection = null;
						try{
							SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
							query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, 2));
							Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), this.reportId, 0);
							crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, 0, false));
							crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, 0));
							query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
							query.addSortColumn(new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true));
							query.setCriteria(crit);
							RelationalAPI relationalAPI = RelationalAPI.getInstance();
							connection = relationalAPI.getConnection();
							reportLogger.fine("unique select query ::"+relationalAPI.getSelectSQL(query));
							dataSet = relationalAPI.executeQuery(query, connection);
							while (dataSet.next()) {
								String attribName = dataSet.getAsString("ATTRIB_NAME");
								tableUniqueKeys.put(attribName);
								reportLogger.log(Level.FINE, "Adding unique column ::"+attribName);
							}
						}catch(Exception e){
							logger.log(Level.INFO, e.getMessage(), e);
						}finally{
							// Closes the connection and result set whether or not the query
							// succeeded; on failure the list stored below is empty or partial.
							DBUtil.safeClose(connection, dataSet);
						}
						this.uniqueKeys.put(tableName.toLowerCase(), tableUniqueKeys);
					}
					this.attributesMap.put(tableName.toLowerCase(), AttributeHandler.getTableAttributes(this.reportId,tableName));
					JSONObject columnDetails = AttributeHandler.getTableColumns(tableName, this.reportId, Boolean.valueOf(false),null);
					List columnList = columnDetails.has("COLUMN_NAMES") ? (ArrayList)columnDetails.get("COLUMN_NAMES") : Collections.emptyList();
					for(int j = 0; j < columnList.size(); j++){
						String columnName = (String)columnList.get(j);
						// When the table has an IMMUTABLE_ID column and an integration class is
						// configured, that class's static isDecodeImmutableId(accountId,
						// objectType) decides whether immutable ids are decoded; the search stops
						// at the first such column.
						if(columnName.equalsIgnoreCase("IMMUTABLE_ID")){
								String extDBCustomValueHandlerClassname = ProductHandler.getIntegrationParam("DB_CUSTOMIZED_VALUE_HANDLER", null);
								if (StringUtils.isNotBlank(extDBCustomValueHandlerClassname))
								{
									Class<?> extHDTDBCustomValueHandlerClass = Class.forName(extDBCustomValueHandlerClassname);
									Class[] argTypes = { Long.class, String.class };
									Method extDBCustomValueHandlerMethod = extHDTDBCustomValueHandlerClass.getMethod("isDecodeImmutableId", argTypes);
									if (extDBCustomValueHandlerMethod != null) {
										this.decodeImmutableId = (Boolean)extDBCustomValueHandlerMethod.invoke(null, new Object[] { this.accountId, this.objectType });
									}
								}
								break;
						}
					}

					this.columnsMap.put(tableName.toLowerCase(), columnDetails);

				}

			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
			}

			// This is a separate loop, so every listed result table is created when missing even
			// if the mapping loop above stopped early.
			try
			{
				for (int i1 = 0; i1 < this.tableDetails.length(); i1++)
				{
					JSONObject tableDetail = this.tableDetails.getJSONObject(i1);
					String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
					DBUtil.createTableIfMissing(tableName);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * These properties are handed to DBQueue.registerForUpdation in run; resultHandling is fixed
	 * to "add".
	 */
	public Hashtable getQueueProps()
	{
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", this.baseTableName);
		tableProps.put("resultTableName", this.resultTableName);
		tableProps.put("generationId", this.generationId);
		tableProps.put("resultHandling", "add");
		tableProps.put("tableKey", this.tableKey);
		tableProps.put("dataKey", this.dataKey);
		tableProps.put("reportId", this.reportId);
		tableProps.put("tableDetails", this.tableDetails);
		return tableProps;
	}

	/**
	 * Polls every 100 ms until DBQueue reports the generation fully written. There is no timeout,
	 * and an interruption is logged while the wait continues.
	 */
	protected void updateQueue()
	{
		if (this.updateDetails) {
			while (!this.queue.isCompleted(this.generationId)) {
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Waits for the queue when updateDetails is set, then marks the listener completed.
	 */
	protected void completedAction()
	{
		if (this.updateDetails) {
			updateQueue();
		}
		this.isCompleted = true;
	}

	/**
	 * Native callback form: the record must be a Hashtable, which is wrapped as a JSONObject; any
	 * other type fails the cast and is only logged.
	 */
	@Override
	public void updateData(Object data)
	{
		try
		{
			updateData(new JSONObject((Hashtable)data));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Records with no id are dropped. The builders come back holding the table, key column and
	 * attribute that produced the id, and the rows are queued under that table name in lower case.
	 * setReportJob must have been called first, since each accepted record increases the job's
	 * count.
	 */
	@Override
	public void updateData(JSONObject data)
	{
		try
		{
			StringBuilder table = new StringBuilder();
			StringBuilder column = new StringBuilder();
			StringBuilder attrib = new StringBuilder();
			String id = getId(data, table, column, attrib);
			if (id != null)
			{
				Hashtable tableRowMap = new Hashtable();
				updateData(data, id, tableRowMap, table.toString(), column.toString(), attrib.toString());
				this.queue.add(this.generationId, id, tableRowMap, table.toString().toLowerCase());
				this.reportJob.increaseCount();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public boolean isStopped(){
		return this.reportJob.isStopped();
	}

	/**
	 * Builds one Row per result table from a single record and stores each table's row list in
	 * tableRowMap, keyed by lower-case table name; a table with no columns maps to an empty list.
	 * The record itself is changed: the account id, the domain map and the current DATA_TYPE are
	 * added to it.
	 */
	public void updateData(JSONObject dataObject, String guid, Hashtable tableRowMap, String table, String column, String attrib)
	{
		try
		{
			for (int i = 0; i < this.tableDetails.length(); i++)
			{
				JSONObject tableDetail = this.tableDetails.getJSONObject(i);
				String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
				String tableKey = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
				Hashtable attributeMap = (Hashtable)this.attributesMap.get(tableName);

				JSONObject columnDetails = (JSONObject)this.columnsMap.get(tableName);
				ArrayList columnList = columnDetails.has("COLUMN_NAMES") ? (ArrayList)columnDetails.get("COLUMN_NAMES") : new ArrayList();
				ArrayList columnTypesList = columnDetails.has("COLUMN_TYPES") ? (ArrayList)columnDetails.get("COLUMN_TYPES") : new ArrayList();
				ArrayList rowList = new ArrayList();
				Row row = null;
				// Added so custom value handling, and type 2402 columns below, can read the
				// account and domains from the record.
				dataObject.put("O365_ACCOUNT_ID", this.accountId);
				dataObject.put("O365_DOMAINS", this.domains);
				for(int j = 0; j < columnList.size(); j++){
					String columnName = (String)columnList.get(j);
					String attributeName = (String)attributeMap.get(columnName);
					
					// The row is created lazily at the first column; when the unlimited license
					// rule applies, user and mailbox rows start as MANAGED.
					if (row == null)
					{
						row = new Row(tableName);
						if(this.isUnlimitedLicenseApplicable && (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365Mailboxes"))) {
							row.set("MANAGED", true);
						}
					}
					dataObject.put("DATA_TYPE",(Long) columnTypesList.get(j));
					Long columnType = (Long) columnTypesList.get(j);
					// HASH_ID columns are never copied from the record. Other columns need their
					// attribute to be present, except type 2402, which is filled even when the
					// attribute is absent.
					if (!columnName.equalsIgnoreCase("HASH_ID") && (dataObject.has(attributeName) || columnType == 2402L))
					{
						// column type 2402 always takes the account id
						Object data = dataObject.has(attributeName) && columnType != 2402L ? dataObject.get(attributeName) : Long.valueOf(dataObject.getLong("O365_ACCOUNT_ID"));
						// Decoding happens only when DECODE_IMMUTABLE_ID reached reportProps
						// through executeTask.
						if (columnType == ColumnDataType.IMMUTABLE_ID.getColumnDataType() && reportProps.has("DECODE_IMMUTABLE_ID") && reportProps.getBoolean("DECODE_IMMUTABLE_ID")) {
							data = DataHandler.decodeImmutableId((String)data);
						}else if(columnType == 2406L || columnType == 2407L){
							String domain = ((String)data).substring(((String)data).indexOf("@")+1);
							domain = domain.toLowerCase();
							data = (dataObject.getJSONObject("O365_DOMAINS").has(domain)) ? Long.valueOf(dataObject.getJSONObject("O365_DOMAINS").getLong(domain)) : null;

						} 	
						Object dbValue = DataHandler.getDBCustomizedValues(data, ColumnDataType.getColumnDataType(columnType.intValue()));
						// Null values are written only when the type is not 2502, the table is not
						// O365MailboxSize and, for O365Groups, the column is not one of the three
						// last-activity times; otherwise those columns are left unset here.
						if (dbValue == null)
						{
							Long colType = (Long)columnTypesList.get(j);
							if ((colType != 2502L) && (!tableName.equalsIgnoreCase("O365MailboxSize")) && ((!tableName.equalsIgnoreCase("O365Groups")) || ((!columnName.equalsIgnoreCase("LAST_ACTIVITY_TIME")) && (!columnName.equalsIgnoreCase("LAST_SEND_TIME")) && (!columnName.equalsIgnoreCase("LAST_RECEIVED_TIME")))))
							{
								DBUtil.updateNewRowBlindly(row, columnName, dbValue);
							}
						}
						else if (tableName.equalsIgnoreCase("O365MailboxSize")){
							if((columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) ||
									(((!(dbValue instanceof String)) || (!dbValue.toString().isEmpty())) && ((!(dbValue instanceof Long)) || (!dbValue.equals(0L))) || (columnName.equalsIgnoreCase("PERCENTAGE_QUOTA_USED")))){
								DBUtil.updateNewRowBlindly(row, columnName, dbValue);
							}
						}
						else
						{
							DBUtil.updateNewRowBlindly(row, columnName, dbValue);
						}
					}
					else if (column.equalsIgnoreCase("HASH_ID"))
					{
						row.set(tableKey, guid);
					}
				}
				if (row != null)
				{
					rowList.add(row);
				}
				tableRowMap.put(tableName, rowList);

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Hashing or timestamp mode is chosen by the instance's tableKey, not the keyColumn argument,
	 * while the unique-key list is looked up by baseTable. In the plain and DATE cases a missing
	 * attribute throws JSONException, which reaches the caller.
	 */
	protected String getId(JSONObject data, String baseTable, String keyColumn, String keyAttrib) throws JSONException
	{
		String id = null;
		if (this.tableKey.equalsIgnoreCase("HASH_ID"))
			try
			{
				JSONArray tableUniqueKeys = this.uniqueKeys.getJSONArray(baseTable.toLowerCase());
				StringBuilder sb = new StringBuilder();
				// The account id is added to the record so it can itself be one of the unique
				// keys.
				data.put("o365accountid", this.accountId);
				for(int j = 0; j < tableUniqueKeys.length(); j++){
					String uniqueKey = tableUniqueKeys.getString(j);
					// A missing key adds the text "null" to the hash input. For example, keys
					// o365accountid and Name holding 7 and "Bob" hash "7Bob" with SHA-256 to a
					// 64-character lowercase hex id.
					String value = data.optString(uniqueKey, null);
					// A record without a DATE value gets no id and is dropped by updateData.
					if(uniqueKey.equalsIgnoreCase("DATE") && (value == null || value.equalsIgnoreCase(""))){
						return null;
					}
					// An empty Site Type is treated as OneDrive, and the record is updated so the
					// stored column matches the hash input.
					if(uniqueKey.equalsIgnoreCase("Site Type") && (value == null || value.equalsIgnoreCase(""))){
						value = "OneDrive";
						data.put(uniqueKey, value);
					}
					sb.append(value);
				}
				id = DigestUtils.sha256Hex(sb.toString());
				return id;
			}
			catch (Exception e)
			{
				// Any failure here, such as no unique-key list for baseTable, leaves id null, so
				// the method returns null.
				logger.log(Level.INFO, e.getMessage(), e);
			}
		else if (this.tableKey.equalsIgnoreCase("DATE")) {
			// DATE ids are epoch milliseconds rendered by Timestamp.toString in the JVM's time
			// zone, so "1700000000000" becomes a "yyyy-mm-dd hh:mm:ss.f" string; an empty value
			// gives null.
			String dateString = (String)data.get(keyAttrib);
			if (dateString != null && !dateString.isEmpty()) {
				Timestamp tstmp = new Timestamp(Long.parseLong(dateString));
				id = String.valueOf(tstmp);
			}
		} else {
			id = (String)data.get(keyAttrib);
		}
		if (id == null)
		{
			return null;
		}
		// Non-hash ids are lowercased, except for O365ExchangeAdminActivity; hash ids have already
		// returned unchanged.
		return baseTable.equalsIgnoreCase("O365ExchangeAdminActivity") ? id : id.toLowerCase();
	}

	/**
	 * Tries the base table's key first. Only a null or blank id falls back to each table detail
	 * that names both identifier fields, and the first non-blank id found wins and is recorded in
	 * the builders. A JSONException from the base attempt is not caught here, while failures in
	 * the fallback are logged and skipped. With no match the builders stay empty and the last id
	 * tried is returned.
	 */
	protected String getId(JSONObject data, StringBuilder table, StringBuilder column, StringBuilder attrib) throws JSONException
	{
		String id = null;
		id = getId(data, this.baseTableName, this.tableKey, this.dataKey);
		if ((id == null) || (id.trim().length() == 0))
		{
			for (int i = 0; i < this.tableDetails.length(); i++)
			{
				try
				{
					JSONObject tableDetail = this.tableDetails.getJSONObject(i);
					if ((tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME")) && (tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME")) && (tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null) && (tableDetail.get("OBJECT_IDENTIFIER_ATTRIB_NAME") != null))
					{
						String sTableName  = tableDetail.getString("RESULT_TABLE_NAME");
						String sTableKey = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
						String sDataKey = tableDetail.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
						
						id = getId(data, sTableName, sTableKey, sDataKey);

						if ((id != null) && (id.trim().length() > 0))
						{
							table.append(sTableName);
							column.append(sTableKey);
							attrib.append(sDataKey);
							return id;
						}
					}
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
		else
		{
			table.append(this.baseTableName);
			column.append(this.tableKey);
			attrib.append(this.dataKey);
		}
		return id;
	}

	@Override
	public Long getGenerationId()
	{
		return this.generationId;
	}

	@Override
	public void setGenerationId(Long id)
	{
		this.generationId = id;
	}

	public String getErrorMessage()
	{
		return null;
	}

	public Long getAccountId()
	{
		return this.accountId;
	}

	@Override
	public void setAccountId(Long id)
	{
		this.accountId = id;
	}

	public Long getLoginId()
	{
		return this.loginId;
	}

	@Override
	public void setLoginId(Long id)
	{
		this.loginId = id;
	}

	public String getResultTableName()
	{
		return this.resultTableName;
	}

	/**
	 * Records the audit outcome if the task carried ACTIVITY_DETAILS, clears cached dashboard
	 * graphs unless the job has an error, stores the generation id on the job and completes it. If
	 * any of that throws, the job is still completed. The report queue for the generation is
	 * stopped in every case, even when there is no job.
	 */
	public void completeReport()
	{
		if (this.reportJob != null)
		{
			try
			{
				reportLogger.log(Level.INFO, "Completing report-" + this.title + ":" +this.reportId+" , count : "+this.reportJob.getCount());

				if (this.reportProps.has("ACTIVITY_DETAILS")) {
					JSONObject activity = this.reportProps.getJSONObject("ACTIVITY_DETAILS");
					activity.put("TARGET", this.displayName);
					// The audit shows stopped rather than success when stopReport was called.
					updateAuditDetails(activity, this.isStopInvoked ? "o365.delegation.hdt_audit.stopped" : "o365.delegation.hdt_audit.success");
				}
				if (!reportJob.isHasError()){
					DashboardHandler.invalidateReportGraphCaches(reportJob.getReportAccountId(), reportJob.getReportId());
				}

				this.reportJob.setGenId(this.generationId);
				this.reportJob.completeJob();
			} 
			catch (Exception e)
			{
				this.reportJob.completeJob();
				log(Level.FINE, "Not managing all users due to ::"+e.getMessage());
			}
		}
		this.queue.stopReportQueue(this.generationId);
	}

	/**
	 * Only sets a flag; setErrorMessage and completeReport read it and turn the outcome into
	 * STOPPED.
	 */
	@Override
	public void stopReport(){
		this.isStopInvoked = true;
	}

	/**
	 * Sets the final generation status: a native error message marks the job as failed and becomes
	 * the status, otherwise the status is STOPPED or SUCCESS. On success of the all-users or
	 * mailbox report, licensing is applied. With unlimited licensing, virtual tenant users are
	 * refreshed. Otherwise, when LICENSE_MANAGED is not "false", a license code other than "F"
	 * refreshes them and "F" manages all users; when it is "false", all users are managed.
	 * Licensing errors are logged, and SUCCESS is still written.
	 */
	@Override
	public void setErrorMessage(Long generationId, JSONObject error)
	{
		try
		{
			String status;
			if (error != null)
			{
				String error_message = error.getString("NATIVE_ERROR_MESSAGE");
				this.reportJob.setError(error_message, true);
				status = error_message;
			}
			else
			{
				if (this.isStopInvoked)
				{
					status = "STOPPED";
				}
				else
				{ 				
					status = "SUCCESS";
					try
					{
						if(this.title.equalsIgnoreCase("ALL_USERS") || this.title.equalsIgnoreCase("O365_MAILBOXES"))
						{
							if(this.isUnlimitedLicenseApplicable || (!this.title.equalsIgnoreCase("ALL_USERS") && !this.title.equalsIgnoreCase("O365_MAILBOXES")))
							{
								VirtualTenantsHandler.updateVTenantUsers(this.accountId,"O365Users");
							}
							else
							{
								if((this.isStopInvoked) || !ProductHandler.getParam("LICENSE_MANAGED", this.accountId, null, "false").equals("false"))
								{
									LicenseManager.getInstance();
									if(!LicenseManager.licenseCode.equalsIgnoreCase("F"))
									{
										VirtualTenantsHandler.updateVTenantUsers(this.accountId,"O365Users");
									}
									else
									{
										ManageLicenseHandler.manageAllUsers(this.accountId);
									}
								}
								else
								{
									ManageLicenseHandler.manageAllUsers(this.accountId);
								}
							}
						}
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, e.getMessage(), e);
					}
					
				}
			}
			setGenerationStatus(this.generationId, status);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public Thread.State getReportStatus()
	{
		return getState();
	}

	@Override
	public void setReportJob(ReportsJob reportJob)
	{
		this.reportJob = reportJob;
	}

	/**
	 * Handles one report from start to end: builds the command, registers the generation with
	 * DBQueue, and runs the command with this listener receiving records and a NativeException
	 * collecting errors. It then sets the status, waits for the queue to drain and completes the
	 * report.
	 */
	@Override
	public void run()
	{
		try
		{
			String command = CommandHandler.buildCommand(this.reportId, this.loginId, this.reportProps);
			NativeException ne = new NativeException();
			Hashtable tableProps = getQueueProps();
			this.queue.registerForUpdation(this.baseTableName, this.generationId, tableProps);
			PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(this.reportId),sessionInfo, sessionType, ne, this);
			JSONObject errorMessage = ne.getErrorMessage();
			logger.log(Level.FINE, "calling exchange setErrorMessage called");
			setErrorMessage(this.generationId, errorMessage);
			updateQueue();
			completeReport();
		}
		catch (Exception e)
		{
			// An exception anywhere becomes an error status, using a message key when the
			// exception has no message, and the report is still completed.
			logger.log(Level.INFO, e.getMessage(), e);
			try
			{
				setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.native.exception.unknown_error"));
				completeReport();
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		finally
		{
			// The report is removed from the running set in every outcome, which also notifies the
			// thread pool.
			removeRunningReportForUser(this.loginId, this.accountId, this.reportId, this.isGraph);
		}
	}
}
