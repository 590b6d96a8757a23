/*
 * Runs one report's data collection on its own thread. executeTask copies the account, report,
 * session and graph flag from a property object and starts the thread, and run builds a command,
 * registers the generation with the DBQueue and executes the command with this object as listener.
 * Each result record comes back through updateData, which derives a row id, turns the record into
 * one Row per result table and enqueues them under the generation id. init fills tableDetails,
 * uniqueKeys, attributesMap and columnsMap, which getId and updateData read, so it has to be
 * called before records are fed. A static table of running reports, shared by all instances and
 * guarded by class-level synchronization, is cleared for this report in run's finally block.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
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
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * <b >PUBLIC</b> class to impl {@link NativeListener} and {@link ReportTask}
 */
public class AbstractListener extends Thread implements NativeListener, ReportTask {

	/**
	 * Suffixes appended to a report id to form the strings kept in runningReportsMap, so the same
	 * id running as a report and as a graph gives two distinct entries, such as "12_REPORT" and
	 * "12_GRAPH".
	 */
	public static final String RUN_TYPE_REPORT = "_REPORT";
	public static final String RUN_TYPE_GRAPH = "_GRAPH";
	/**
	 * Domain Map
	 */
	public static JSONObject domains = new JSONObject();
	/**
	 * Three loggers: logger for a single fine message in run, reportLogger for report progress,
	 * and nativeLogger, which is written only through the static log methods.
	 */
	private static Logger logger = Logger.getLogger("NativeListener");
	protected static Logger reportLogger = Logger.getLogger("O365Logger");
	private static Logger nativeLogger = Logger.getLogger("NativeLogger");
	/**
	 * Tracks running reports per login id and account id, as strings of the form report id plus
	 * RUN_TYPE suffix. For example, report 12 as a graph is stored as "12_GRAPH". It is a plain
	 * static Guava table, shared across listener threads through the static methods below,
	 * which are synchronized on this class.
	 */
	private static HashBasedTable<Long, Long, HashSet<String>> runningReportsMap  = HashBasedTable.create();
	/**
	 * Primary Key column of a table
	 */
	public String tableKey = null;

	/**
	 * Native command result key column name of a table
	 */
	public String dataKey = null;

	/**
	 * object type of the resp report
	 */
	public String objectType = null;

	/**
	 * same instance of Report Job to notify completion
	 */
	public ReportsJob reportJob = null;

	/**
	 * Base table name of the resp report
	 */
	protected String baseTableName = null;

	/**
	 * Result table name of the resp report
	 */
	protected String resultTableName = null;

	/**
	 * REPORT_ID of the resp report
	 */
	protected Long reportId = null;

	/**
	 * Report generation ID
	 */
	protected Long generationId = null;

	/**
	 * LOGIN_ID of the loged user
	 */
	protected Long loginId = null;
	
	/**
	 * SessioProperties of the loged user
	 */
	protected O365SessionHandler.SessionInfo sessionInfo;

	/**
	 * Title of the resp Report
	 */
	protected String title = null;

	/**
	 * Display name of the resp report
	 */
	protected String displayName = null;

	/**
	 * {@link DBQueue} instace to enqueue data
	 */
	protected DBQueue queue = DBQueue.getInstance();

	/**
	 * Completion flag of the report
	 */
	protected boolean isCompleted = true;

	/**
	 * boolean to find whether the report is stopped by user
	 */
	protected boolean isStopInvoked = false;

	/**
	 * to update details in db
	 */
	protected boolean updateDetails = true;

	/**
	 * Data List
	 */
	protected ArrayList dataList = null;

	/**
	 * O365_ACCOUNT_DETAILS AccountId
	 */
	protected Long accountId = null;

	/**
	 * To maintain unique keys
	 */
	protected JSONObject uniqueKeys = new JSONObject();
	/**
	 * To maintain report properties
	 */
	protected JSONObject reportProps = new JSONObject();
	/**
	 * To maintain isGraph
	 */
	protected Boolean isGraph = false;
	/**
	 * To maintain decodeImmutableId
	 */
	protected Boolean decodeImmutableId = false;
	
	/**
	 * Assigned in executeTask: true when the user license count is -1 and the account's
	 * LICENSE_MANAGED param is "false". It makes updateData set MANAGED on O365Users and
	 * O365Mailboxes rows, and it makes setErrorMessage skip manageAllUsers.
	 */
	protected boolean isUnlimitedLicenseApplicable = false;

	/**
	 * Passed with sessionInfo to PSNativeHandler.executeCommandAsync in run.
	 */
	protected O365SessionHandler.SessionType sessionType;

	/**
	 * One JSON object per result table of the report, from AttributeHandler.getTableDetails. Each
	 * has RESULT_TABLE_NAME and may carry its own OBJECT_IDENTIFIER_COLUMN_NAME and
	 * OBJECT_IDENTIFIER_ATTRIB_NAME, which override the report-level key. The same array instance
	 * goes to the queue through getQueueProps.
	 */
	private JSONArray tableDetails = new JSONArray();
	/**
	 * Keyed by lowercase result table name; each value maps a column name to the record attribute
	 * that feeds it, and is filled by init.
	 */
	private HashMap<String, Hashtable> attributesMap = new HashMap<String, Hashtable>();
	/**
	 * Keyed by lowercase result table name; each value holds COLUMN_NAMES and COLUMN_TYPES lists
	 * in matching order, so updateData reads a column's type at the same index as its name.
	 */
	private HashMap<String, JSONObject> columnsMap = new HashMap<String, JSONObject>();

	/**
	 * <br>
	 * Constructor to initiate Thread of Native Handler
	 * <br>
	 */
	public AbstractListener() {
		// Only dataList is allocated here; report, table and session state come from init and
		// executeTask.
		this.dataList = new ArrayList();
	}

	public static void addRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
		// isGraph is unboxed, so it must not be null.
		String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
		addRunningReportForUser(userId, accountId, repId,  type);
	}

	public static void removeRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
		String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
		// After the entry is removed, ReportsThreadPool.removeFinishedReports is called for the
		// same user, account and report. run calls this form from its finally block.
		removeRunningReportForUser(userId, accountId, repId, type);
		ReportsThreadPool.removeFinishedReports(userId, accountId, repId);	
	}

	/**
	 * Log to native handler logs
	 * @param level
	 * @param message
	 */
	public static void log(Level level, String message) {
		// The thread id prefix lets lines from concurrent listener threads be told apart in one
		// log.
		nativeLogger.log(level , "Thread ID: " + Thread.currentThread().getId()  + " : " + message);
	}
	
	/**
	 * Log to native handler logs
	 * @param level
	 * @param message
	 */
	public static void log(int level, String message) {
		// Levels 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other value logs nothing.
		if(level == 1){
			nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId()  + " : " + message);
		}else if(level == 2){
			nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId()  + " : " + message);
		}else if(level == 3){
			nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId()  + " : " + message);
		}else if(level == 4){
			nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId()  + " : " + message);
		}
	}

	/**
	 * Update the status of a report generation
	 * @param generationId
	 * @param status
	 */
	public static void setGenerationStatus(Long generationId, String status) {
		try {
			// Only the row for this generation id is updated, and the end time is stamped when the
			// status is written, so a later call replaces both.
			Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
			updateQuery.setCriteria(c);
			updateQuery.setUpdateColumn("STATUS", status);
			updateQuery.setUpdateColumn("GENERATION_END_TIME", System.currentTimeMillis());

			// Failures are printed and not rethrown, so callers such as setErrorMessage go on to
			// the audit update.
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
	}

	/**
	 * Update the audit details of a HDT report
	 * @param activity
	 * @param status audit_status
	 */
	public static void updateAuditDetails(JSONObject activity, String status) {
		try {
			// STATUS is written into the caller's object itself, so the ACTIVITY_DETAILS object
			// held in reportProps keeps the last status set by completeReport or setErrorMessage.
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	/**
	 * Every login row of the running table is checked for each given id under this account. The
	 * first hit returns ReportHandler's job for that single id, with 1000*60*30 = 1,800,000 ms
	 * passed as the third argument. Null or empty ids, or no hit, give null.
	 */
	public static synchronized ReportsJob getRunningReportbyId(Long accountId, Long[] reportIds, String runningType){
		if(reportIds != null && reportIds.length > 0){
			for(Long userItr : runningReportsMap.rowKeySet()){
				for(Long repId : reportIds){
					// This call takes the same class lock again, which Java monitors allow for the
					// owning thread.
					if(isReportRunningForUser(userItr, accountId, repId, runningType)){
						return ReportHandler.getReportJob(Arrays.asList(repId), accountId, 1000L * 60 * 30);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks whether the report is in the running reports list of the user
	 * @param ownerLoginId -user
	 * @param accountId
	 * @param repId
	 * @param runtype
	 * @return
	 **/
	public static synchronized boolean isReportRunningForUser(Long ownerLoginId, Long accountId, Long repId, String runtype){
		// contains is false when either key is missing, so get is only reached for an existing
		// cell. The looked-up string joins id and suffix, as in 7 with "_REPORT" giving
		// "7_REPORT".
		if (runningReportsMap.contains(ownerLoginId,accountId) && runningReportsMap.get(ownerLoginId,accountId).contains(repId+runtype)){
			return true;
		}
		return false;
	}
	
	/**
	 * For logging/debugging purposes
	 * @return
	 */
	public static synchronized String getRunningReportString() {
		// Guava's table string lists each login, account and set of running entries.
		return runningReportsMap.toString();
	}

	/**
	 * Check whether any of the given reports is running for any user in the account
	 * @param accountId
	 * @param sharedReportIdList
	 * @param runtype
	 * @return
	 **/
	public static synchronized boolean isReportsRunningForAnyUser(Long accountId, List<Long> sharedReportIdList, String runtype){
		Iterator<Long> userItr = runningReportsMap.rowKeySet().iterator();
		while (userItr.hasNext()) {
			long ownerLoginId = userItr.next();

			// Returns on the first match; an empty id list gives false for every login.
			for (Long sharedReportId : sharedReportIdList) {
				if (isReportRunningForUser(ownerLoginId, accountId, sharedReportId, runtype)) {
					return true;				
				}
				
			}
		}
		return false;
	}

	/**
	 * Removes the completed report from the running people-reports list
	 * @param ownerLoginId -user
	 * @param accountId
	 * @param repId
	 * @param runtype
	 **/
	public static synchronized void removeRunningReportForUser(Long ownerLoginId, Long accountId, Long repId, String runtype) {
		// A missing cell is ignored. Removing the last entry leaves an empty set in the table,
		// which is why isReportsRunningForAccount tests for emptiness and not only presence.
		if (!runningReportsMap.contains(ownerLoginId, accountId)){
			return;
		}
		HashSet<String> reportSet = runningReportsMap.get(ownerLoginId,accountId);
		reportSet.remove(repId+runtype);
	}
	/**
	 * Updates the running report list with the user id
	 * @param ownerLoginId -user
	 * @param accountId
	 * @param repId
	 * @param runtype
	 **/
	public static synchronized void addRunningReportForUser(Long ownerLoginId, Long accountId, Long repId, String runtype) {
		// The set for a login and account is created on first use; adding an entry that is already
		// present leaves the set unchanged.
		if (!runningReportsMap.contains(ownerLoginId,accountId)) {
			runningReportsMap.put(ownerLoginId,accountId, new HashSet<String>());	
		}
		HashSet<String> reportSet = runningReportsMap.get(ownerLoginId,accountId);
		reportSet.add(repId+runtype);
	}
	
	/**
	 * Check whether any people-reports is running for the account
	 * @param accountId
	 * @return
	 **/
	public static synchronized boolean isReportsRunningForAccount(Long accountId){
		boolean resultSet = false;
		Iterator<Long> userItr = runningReportsMap.rowKeySet().iterator();
		while(userItr.hasNext()){
			Long ownerLoginId = userItr.next();
			// get returns null for a missing cell, and a cell emptied by earlier removals counts
			// as not running.
			if(runningReportsMap.get(ownerLoginId,accountId)!=null && !runningReportsMap.get(ownerLoginId,accountId).isEmpty()){
				resultSet = true;
				break;
			}
		}
		return resultSet;
	}

	/**
	 * Start the ReportExecutor process
	 * @param prop
	 */
	public void executeTask(JSONObject prop) {
		try {
			// reportProps becomes the caller's object, so DECODE_IMMUTABLE_ID, taken from the
			// value init set, is written into that object and read later by CommandHandler and
			// DataHandler.
			this.reportProps = prop;
			this.accountId = (Long) prop.get("O365_ACCOUNT_ID");
			this.reportId = (Long) prop.get("REPORT_ID");
			this.sessionInfo = (O365SessionHandler.SessionInfo) prop.get("SESSION_INFO");
			this.sessionType = (O365SessionHandler.SessionType) prop.get("SESSION_TYPE");
			this.reportProps.put("DECODE_IMMUTABLE_ID", this.decodeImmutableId);
			// A missing IS_GRAPH key, or a property of another type in the casts above, throws
			// before start, so the thread never runs and the exception is only printed.
			this.isGraph = (Boolean) prop.getBoolean("IS_GRAPH");
			// The name uses the title from init and the session object's string form, which
			// identifies the thread in logs and thread dumps.
			this.setName("RId : " + this.reportId + " :" + this.title + " SId :" + this.sessionInfo);
			reportLogger.log(Level.INFO,
					"Collecting data for report-" + this.title + "REPORT_ID:" + this.reportId);
			// start runs run on the new thread, so executeTask returns without waiting for
			// collection to finish.
			this.start();
			
			isUnlimitedLicenseApplicable = LicenseHandler.getUserLicenseCount() == -1 && ProductHandler.getParam("LICENSE_MANAGED", this.accountId, null, "false").equals("false"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Optional callback, null by default; triggerLifeCycleEvents calls its onFinish only when run
	 * reaches the end of its try block.
	 */
	private ReportLifeCycleListener reportLifeCycleListener = null;

	public void setReportLifeCycleListener(ReportLifeCycleListener listeners) {
		reportLifeCycleListener = listeners;
	}


	/**
	 * Initialize with report details
	 * @param r
	 */
	public void init(JSONObject r) {

		try {
			// The base table name is lowercased and the result table name is kept as given. A
			// missing key throws, is caught at the outer catch, and leaves the later fields unset.
			this.baseTableName = r.getString("BASE_TABLE_NAME").toLowerCase();
			this.resultTableName = r.getString("RESULT_TABLE_NAME");
			this.reportId = r.getLong("REPORT_ID");
			this.title = r.getString("REPORT_NAME");
			this.displayName = r.getString("DISPLAY_NAME");

			this.tableKey = r.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
			this.dataKey = r.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
			this.objectType = r.getString("OBJECT_TYPE");
			
			// For the mailbox report, every row of O365Domains is read with a null criteria and
			// added to the static domains map as domain name to domain id. Entries are added or
			// overwritten, never removed, and updateData attaches the map to each record as
			// O365_DOMAINS.
			if(this.title.equalsIgnoreCase("O365_MAILBOXES") ) {
				Criteria crit = null;
				try {
					DataObject obj = CommonUtil.getPersistence().get("O365Domains",crit);
					if(!obj.isEmpty()) {
						Iterator itr =  obj.getRows("O365Domains");
						while(itr.hasNext()) {
							Row row = (Row) itr.next();
							this.domains.put((String)row.get("DOMAIN_NAME"),row.get("O365_DOMAIN_ID"));
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			tableDetails = AttributeHandler.getTableDetails(this.reportId, false);

			{ //getting unique ids and decoded status
				int i = 0;
				try {
					while (i < tableDetails.length()) {
						JSONObject tableDetail = tableDetails.getJSONObject(i);
						String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
						// A table without its own identifier column uses the report's tableKey.
						String keyCol = (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME")) ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
						reportLogger.log(Level.FINE,"Key column ::" + keyCol);
						// Only tables keyed by HASH_ID need a unique-attribute list. The query
						// picks the attribute names of this report's columns for this table that
						// are flagged IS_UNIQUE_ID_ATTRIB, sorted by UNIQUE_ID_ATTRIB_INDEX
						// ascending, which fixes the order in which getId joins their values.
						if (keyCol.equalsIgnoreCase("HASH_ID")) {
							JSONArray tableUniqueKeys = new JSONArray();
							DataSet dataSet = null;
							Connection connection = null;
							try {
								SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
								query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"),
										Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"},
										2));

								Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"),
										reportId, 0);
								crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
										tableName, 0, false));
								crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"),
										true, 0));
								query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
								query.addSortColumn(
										new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true));
								query.setCriteria(crit);
								RelationalAPI relationalAPI = RelationalAPI.getInstance();
								connection = relationalAPI.getConnection();
								reportLogger.fine("unique select query ::" + relationalAPI.getSelectSQL(query));
								dataSet = relationalAPI.executeQuery(query, connection);
								while (dataSet.next()) {
									String attribName = (String) dataSet.getAsString("ATTRIB_NAME");
									tableUniqueKeys.put(attribName);
									reportLogger.log(Level.FINE,"Adding unique column ::" + attribName);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// The connection and result set are closed even when the query
								// fails, and in that case the array stored below may be empty or
								// partial.
								DBUtil.safeClose(connection, dataSet);
							}
							// Stored under the lowercase name because getId looks it up with
							// baseTable.toLowerCase().
							uniqueKeys.put(tableName.toLowerCase(), tableUniqueKeys);
						}
						// fetching table attributes
						attributesMap.put(tableName.toLowerCase(), AttributeHandler.getTableAttributes(reportId, tableName));
						JSONObject columnDetails = AttributeHandler.getTableColumns(tableName, reportId, false, null);
						List columnList = columnDetails.has("COLUMN_NAMES") ? (ArrayList) columnDetails.get("COLUMN_NAMES") : Collections.emptyList();
						// HDT DB CUSTOM VALUE HANDLER
						for(int j=0;j < columnList.size();) {
							// get the column name
							String columnName = (String) columnList.get(j);
							// At the first IMMUTABLE_ID column, if the DB_CUSTOMIZED_VALUE_HANDLER
							// integration param names a class, its static
							// isDecodeImmutableId(Long, String) is invoked with the account id and
							// object type, and the result sets decodeImmutableId. The break ends
							// the column scan after the first match.
							if(columnName.equalsIgnoreCase("IMMUTABLE_ID")) {
								// get ext dbcustomizedvaluehandler fqcn
								String extDBCustomValueHandlerClassname = ProductHandler.getIntegrationParam("DB_CUSTOMIZED_VALUE_HANDLER", null);
								if(StringUtils.isNotBlank(extDBCustomValueHandlerClassname)) {
									Class<?> extHDTDBCustomValueHandlerClass = Class.forName(extDBCustomValueHandlerClassname);
									Class<?>[] argTypes = new Class<?>[] { Long.class, String.class };
									Method extDBCustomValueHandlerMethod = extHDTDBCustomValueHandlerClass.getMethod("isDecodeImmutableId", argTypes);
									if(extDBCustomValueHandlerMethod != null) {
										this.decodeImmutableId = (Boolean) extDBCustomValueHandlerMethod.invoke(null, this.accountId, this.objectType);
									}
								}
								break;
							}
							// increment the loop
							j++;
						}
						columnsMap.put(tableName.toLowerCase(),columnDetails);
						i++;
					}
				} catch (Exception e3) {
					// An exception here ends the loop, so the failing table and any later table
					// get no entries in attributesMap or columnsMap.
					e3.printStackTrace();
				}
				try{
					// Table creation has its own loop and catch, so it runs for every result table
					// even when the attribute pass above stopped early.
					for (int i1 = 0; i1 < tableDetails.length(); i1++) {
						JSONObject tableDetail = tableDetails.getJSONObject(i1);
						String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
						DBUtil.createTableIfMissing(tableName);
					}
				}catch (Exception e3){
					e3.printStackTrace();
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}


	/**
	 * Handed to DBQueue.registerForUpdation in run. resultHandling is always "add", and the
	 * Hashtable holds the same tableDetails array, not a copy.
	 */
	public Hashtable getQueueProps() {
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

	protected void updateQueue() {
		if (this.updateDetails) {
			// Polls every 100 ms until the queue reports this generation done. There is no
			// timeout, and an interruption is printed and the wait goes on.
			while (!this.queue.isCompleted(this.generationId)) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void completedAction() {
		if (this.updateDetails) {
			this.updateQueue();
		}
		// Set only after the queue has drained, when updateDetails is true.
		this.isCompleted = true;
	}

	public void updateData(Object data) {
		try {
			StringBuilder table = new StringBuilder();
			StringBuilder column = new StringBuilder();
			StringBuilder attrib = new StringBuilder();
			// getId fills the three builders with the table, column and attribute that produced
			// the id. For HASH_ID tables it also adds o365accountid to the record, so that value
			// is present in the JSONObject built below.
			String id = this.getId((Hashtable) data, table, column, attrib);
			// A record with no usable id is dropped and is not counted on the job.
			if (id == null || id.trim().length() == 0) {
				// do nothing and skip the update process
			} else {
				Hashtable hash = (Hashtable) data;
				JSONObject dataObject = new JSONObject(hash);
				Hashtable tableRowMap = new Hashtable();
				this.updateData(dataObject, id, tableRowMap, table.toString(), column.toString(), attrib.toString());
				// Rows are queued under the lowercase name of the table that produced the id, even
				// though tableRowMap holds rows for every result table. A non-Hashtable argument
				// throws ClassCastException, which is caught, so that record is dropped.
				this.queue.add(this.generationId, id, tableRowMap, table.toString().toLowerCase());
				this.reportJob.increaseCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for each record of the REST API (Graph): its properties go the way of a native
	 * result record (null values are left out, as a Hashtable holds none).
	 */
	public void updateData(JSONObject data) {
		Hashtable hash = new Hashtable();
		for (String key : data.keySet()) {
			if (!data.isNull(key)) {
				hash.put(key, data.get(key));
			}
		}
		this.updateData((Object) hash);
	}

	/**
	 * For each result table, at most one Row is built: it is created at the first column, so a
	 * table with no columns gets an empty row list. If an exception stops the loop, the caller
	 * still enqueues the rows already placed in tableRowMap.
	 */
	public void updateData(JSONObject dataObject, String guid, Hashtable tableRowMap, String table, String column,
						   String attrib) {
		try {
			reportLogger.log(Level.FINE,"dataObject :: {0}", dataObject);
			for (int i = 0; i < this.tableDetails.length(); i++) {
				JSONObject tableDetail = this.tableDetails.getJSONObject(i);
				String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
				// taking uniquekey as primary key column
				String tableKey = (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME"))
						? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
				Hashtable attributeMap = this.attributesMap.get(tableName);
				JSONObject columnDetails = this.columnsMap.get(tableName);
				ArrayList columnList = (columnDetails.has("COLUMN_NAMES")) ? (ArrayList) columnDetails.get("COLUMN_NAMES")
						: new ArrayList();
				ArrayList columnTypesList = (columnDetails.has("COLUMN_TYPES"))
						? (ArrayList) columnDetails.get("COLUMN_TYPES") : new ArrayList();
				ArrayList rowList = new ArrayList();

				Row r = null;
				// The account id and domain map are added to the record itself so
				// DataHandler.getDBCustomizedValues can read them like any attribute.
				dataObject.put("O365_ACCOUNT_ID", this.accountId);
				dataObject.put("O365_DOMAINS", this.domains);
				for (int j = 0; j < columnList.size(); j++) {
					String columnName = (String) columnList.get(j);
					String attributeName = (String) attributeMap.get(columnName);
					if (r == null) {
						r = new Row(tableName);
						if(isUnlimitedLicenseApplicable && (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365Mailboxes"))) {
							r.set("MANAGED", true);
						}
					}
					// DATA_TYPE is overwritten for each column, so the value handler sees the type
					// of the column being filled.
					dataObject.put("DATA_TYPE", r.getColumnType(columnName));
					// HASH_ID is never taken from the record. It is set from guid in the branch
					// below. O365_ACCOUNT_ID is mapped even when the record lacks that attribute.
					if (!columnName.equalsIgnoreCase("HASH_ID") &&
							(dataObject.has(attributeName) || columnName.equalsIgnoreCase("O365_ACCOUNT_ID"))) {
						Object dbValue = DataHandler.getDBCustomizedValues(columnName, attributeName, dataObject, this.reportProps);
						if (dbValue == null) {
							// null values are not set for column type 5 or for the mailbox size table
							Long colType = (Long) columnTypesList.get(j);
							if (!(colType == 5L || tableName.equalsIgnoreCase("O365MailboxSize"))) {
								DBUtil.updateNewRowBlindly(r, columnName, dbValue);
							}
						} else {
							// For O365MailboxSize, empty strings and 0L are left out except in the
							// two day-count columns. For example, 0L for DAYS_SINCE_LAST_LOGON is
							// written, while 0L for any other column is not.
							if (tableName.equalsIgnoreCase("O365MailboxSize")) {
								if (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED")
										|| columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")
										|| !(((dbValue instanceof String) && dbValue.toString().isEmpty())
										|| ((dbValue instanceof Long) && dbValue.equals(0L)))) {
									DBUtil.updateNewRowBlindly(r, columnName, dbValue);
								}
							} else {
								DBUtil.updateNewRowBlindly(r, columnName, dbValue);
							}
						}
					} else if (columnName.equalsIgnoreCase("HASH_ID")) {
						// The key column here is the table's own identifier column, or the
						// report's tableKey when none is set, and it gets the id computed by
						// getId.
						r.set(tableKey, guid);
					}
				}
				// r stays null only when the table has no columns.
				if (r != null) {
					rowList.add(r);
				}
				tableRowMap.put(tableName, rowList);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * How the id is built depends on the report's tableKey field. With HASH_ID, the values of the
	 * table's unique attributes are joined in index order and hashed. With DATE, the attribute is
	 * read as epoch milliseconds. Otherwise the attribute value is used as is. Every result except
	 * the hash is lowercased.
	 */
	protected String getId(Hashtable data, String baseTable, String keyColumn, String keyAttrib) {
		String id = null;

		if (this.tableKey.equalsIgnoreCase("HASH_ID")) {// generating hashed uniqueID
			try {
				JSONArray tableUniqueKeys = this.uniqueKeys.getJSONArray(baseTable.toLowerCase());
				StringBuilder sb = new StringBuilder();
				data.put("o365accountid",accountId);
				for (int j = 0; j < tableUniqueKeys.length(); j++) {
					String uniqueKey = tableUniqueKeys.getString(j);
					// A missing attribute, or a table with no uniqueKeys entry, throws. The
					// exception is caught below and leads to a null id, so the record is dropped.
					String value = data.get(uniqueKey).toString();
					// If date is null, skip HASH_ID creation
					if (tableUniqueKeys.get(j).toString().equalsIgnoreCase("DATE") && (value == null || value.equalsIgnoreCase(""))) {
						return null;
					}
					sb.append(value);
				}
				// For unique values "7" and "x", the id is sha256Hex("7x"), 64 lowercase hex
				// characters, returned directly.
				id = DigestUtils.sha256Hex(sb.toString());
				return id;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this.tableKey.equalsIgnoreCase("DATE")) {
			String dateString = (String) data.get(keyAttrib);
			//  getting date as ID
			if (dateString != null && !dateString.isEmpty()) {
				// A non-numeric string throws NumberFormatException, which is not caught here and
				// ends in updateData's catch. Timestamp prints in the JVM time zone, so 1000 gives
				// "1970-01-01 00:00:01.0" when that zone is UTC.
				Timestamp tstmp = new Timestamp(Long.parseLong(dateString));
				id = String.valueOf(tstmp);
			}
		} else {
			// The attribute value must be a String. For example, "AbC" becomes "abc" below.
			id = (String) data.get(keyAttrib);
		}
		if (id == null) {
			return null;
		}
		return id.toLowerCase();
	}

	protected String getId(Hashtable data, StringBuilder table, StringBuilder column, StringBuilder attrib) {
		String id = null;

		// The report's base table and keys are tried first. If they give no id, the first table in
		// tableDetails that declares both identifier names and yields a non-blank id is used. If
		// nothing matches, the builders stay empty and the result is null or blank.
		id = this.getId(data, this.baseTableName, this.tableKey, this.dataKey);
		if (id == null || id.trim().length() == 0) {
			for (int i = 0; i < this.tableDetails.length(); i++) {
				try {
					JSONObject tableDetail = this.tableDetails.getJSONObject(i);
					if (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME")
							&& tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME")
							&& tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null
							&& tableDetail.get("OBJECT_IDENTIFIER_ATTRIB_NAME") != null) {
						String sTableName = tableDetail.getString("RESULT_TABLE_NAME");
						String sTableKey = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
						String sDataKey = tableDetail.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
						id = this.getId(data, sTableName, sTableKey, sDataKey);
						if (id != null && id.trim().length() > 0) {
							table.append(sTableName);
							column.append(sTableKey);
							attrib.append(sDataKey);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			table.append(this.baseTableName);
			column.append(this.tableKey);
			attrib.append(this.dataKey);
		}

		return id;
	}

	public Long getGenerationId() {
		return this.generationId;
	}

	public void setGenerationId(Long id) {
		this.generationId = id;
	}

	public String getErrorMessage() {
		// Always null in this class; errors reach the job and the audit through setErrorMessage.
		return null;
	}

	public Long getAccountId() {
		return this.accountId;
	}

	public void setAccountId(Long id) {
		this.accountId = id;
	}

	public Long getLoginId() {
		return this.loginId;
	}

	public void setLoginId(Long id) {
		this.loginId = id;
	}

	public String getResultTableName() {
		return this.resultTableName;
	}

	/**
	 * Complete the report with the resp audit status
	 */
	public void completeReport() {
		// Records audit success for HDT activity, completes the job and stops this generation's
		// queue.
		reportLogger.log(Level.INFO,"Completing report-" + this.title + ":" + reportId);
		try{
			if(reportProps.has("ACTIVITY_DETAILS")){
				JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS");
				activity.put("TARGET", this.displayName);
				updateAuditDetails(activity,"o365.delegation.hdt_audit.success");
			}
			// completeJob is called on both paths, so whoever waits on the job is released even
			// when the audit update throws.
			reportJob.completeJob();
		}catch(Exception e){
			reportJob.completeJob();
			AbstractListener.log(Level.FINE,"Not managing all users due to ::" + e.getMessage());
		}
		// Runs on every path, after the job is completed.
		queue.stopReportQueue(generationId);
	}

	public void stopReport(){
		// Only sets a flag, which setErrorMessage reads to record STOPPED. The thread is not
		// interrupted.
		isStopInvoked = true;
	}

	/**
	 * Update the audit details with the status
	 * @param generationId
	 * @param error resp error if any to check the result
	 */
	public void setErrorMessage(Long generationId, JSONObject error) {
		// A native error puts its NATIVE_ERROR_MESSAGE on the job and uses it as the status.
		// Otherwise the status is STOPPED after stopReport, or SUCCESS. An error object without
		// that key throws JSONException, which is caught, so no generation status or audit is
		// written.
		try {
			String status;
			if (error != null) {
				status= error.getString("NATIVE_ERROR_MESSAGE");
				this.reportJob.setError(status, true);
			}else{
				if(isStopInvoked){
					status = "STOPPED";
				}else{
					status = "SUCCESS";
					// manage all users when no unlimited license applies
					if (!isUnlimitedLicenseApplicable) {
						if (title.equalsIgnoreCase("ALL_USERS") || title.equalsIgnoreCase("O365_MAILBOXES") ) {
							// When LICENSE_MANAGED is anything but "false", users are managed only
							// if the static licenseCode read after getInstance equals "F". When it
							// is "false", manageAllUsers runs directly.
							if (isStopInvoked || !ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false")) {
								LicenseManager.getInstance();
								if (LicenseManager.licenseCode.equalsIgnoreCase("F")) {
									ManageLicenseHandler.manageAllUsers(this.accountId);
								}
							}else{
								ManageLicenseHandler.manageAllUsers(this.accountId);
							}
						}
					}
				}
			}
			setGenerationStatus(this.generationId, status);
			if(reportProps.has("ACTIVITY_DETAILS")){
				JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS");
				activity.put("TARGET", this.displayName);
				updateAuditDetails(activity,status);
			}
		} catch (DataAccessException | JSONException | ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Report status info for internal ReportJob monitor for all reports task purpose
	 */
	public Thread.State getReportStatus(){
		// For example, NEW before executeTask starts the thread, RUNNABLE or a waiting state while
		// collecting, and TERMINATED once run returns.
		return this.getState();
	}

	/**
	 * Instance current running report for sending reportjob instance of current report to update the error message at runtime
	 */
	public void setReportJob(ReportsJob reportJob){
		this.reportJob = reportJob;
	}

	public boolean isStopped(){
		// setReportJob must have been called first, as must be true for updateData and
		// completeReport, which also use reportJob.
		return this.reportJob.isStopped();
	}
	
	/**
	 * ReportExecutor process thread
	 */
	public void run() {
		// Registration comes before the command runs, so the generation's table properties are in
		// place before the first record reaches queue.add through updateData. ne collects the
		// native error and is read after the call returns.
		try {
			String command = CommandHandler.buildCommand(this.reportId, this.loginId, this.reportProps);
			NativeException ne = new NativeException();
			Hashtable tableProps = this.getQueueProps();
			this.queue.registerForUpdation(this.baseTableName, this.generationId, tableProps);

			PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(this.reportId), sessionInfo,
					this.sessionType, ne, this);

			JSONObject errorMessage = ne.getErrorMessage();
			logger.log(Level.FINE,"calling exchange setErrorMessage called");
			this.setErrorMessage(this.generationId, errorMessage);

			// Waits for every queued record to be processed before completeReport stops this
			// generation's queue.
			this.updateQueue();

			this.completeReport();
			// The lifecycle callback fires only on this path, not after an exception.
			triggerLifeCycleEvents();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The exception message, or the key "o365.native.exception.unknown_error" when the
				// message is null, is recorded as the error and the report is completed. A failure
				// here is only printed.
				setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", StringUtils.defaultString(e.getMessage(), "o365.native.exception.unknown_error")));
				completeReport();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// Runs on every path, so the running-report entry and the thread pool's finished entry
			// are removed. isGraph must be non-null here.
			removeRunningReportForUser(this.loginId, this.accountId, this.reportId, this.isGraph);
		}
	}

	protected void triggerLifeCycleEvents() {
		// Without a listener, finishing the report has no further effect.
		if (reportLifeCycleListener != null) {
			reportLifeCycleListener.onFinish(reportId,generationId,accountId,loginId);
		}
	}

	/**
	 * Callback set through setReportLifeCycleListener and given the report, generation, account
	 * and login ids.
	 */
	public static interface ReportLifeCycleListener {
		void onFinish(Long reportId, Long generationId, Long accountId, Long loginId);

		void onFailed(Long reportId, Long generationId, Long accountId, Long loginId);
	}

}
