/*
 * Collects one report per instance on its own thread and turns each record received from a
 * PowerShell command into database rows, one per configured result table. The order is: init loads
 * the report's table metadata, unique-key columns and attribute maps; executeTask stores the run
 * properties and starts the thread; run builds the cmdlet and registers the generation with
 * DBQueue. run then executes the cmdlet with this object as listener, so every record passes
 * through updateData, getId and into the queue. When the command ends, setErrorMessage writes the
 * generation status, updateQueue waits for queued writes, and completeReport closes the job. A
 * class-wide table tracks running reports per user and account, and its static methods all
 * synchronize on the class.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DataHandlerInterface;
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
import com.calvodex.o365.server.reports.postdbupdation.PostDBUpdation;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread, so executeTask can start each report as a separate thread, and run holds the
 * whole collection sequence. The same object is passed as the listener to
 * PSNativeHandler.executeCommandAsync, so updateData, isStopped and setErrorMessage are called on
 * it while the command runs. Instance fields are filled by init, executeTask and the setters, and
 * they are read later on the report thread.
 */
public class AbstractListener extends Thread implements NativeListener, ReportTask, RestAPIDataListener {

    /**
     * Suffix added to a report id in runningReportsMap for normal report runs, for example 12
     * becomes "12_REPORT".
     */
    public static final String RUN_TYPE_REPORT = "_REPORT";
    /**
     * Suffix for graph runs, stored the same way as "12_GRAPH", so a report and its graph can be
     * tracked as running at the same time.
     */
    public static final String RUN_TYPE_GRAPH = "_GRAPH";

    /**
     * Static, so lowercased domain name to O365_DOMAIN_ID entries put by any instance's init are
     * seen by all instances; updateData adds this object to every record as O365_DOMAINS.
     */
    public static JSONObject domains = new JSONObject();
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("O365Logger");
    protected static java.util.logging.Logger reportLogger = java.util.logging.Logger.getLogger("O365Logger");
    /**
     * Separate logger used only by the static log helpers; each message is prefixed with the
     * current thread id.
     */
    private static java.util.logging.Logger nativeLogger = java.util.logging.Logger.getLogger("NativeLogger");
    /**
     * Running reports, keyed by user and account; each cell holds report id + run-type suffix
     * strings, e.g. "12_GRAPH". All access goes through static methods synchronized on this class.
     */
    private static HashBasedTable<Long, Long, HashSet<String>> runningReportsMap = HashBasedTable.create();
    public String tableKey = null; //It is the id of key column in base table
    public String dataKey = null; //It is the id of the key attribute in base attributes
    /**
     * Set in init when a selected attribute name equals dataKey; getId(data, StringBuilder...)
     * passes it along with the base table key.
     */
    public ColumnDataType dataKeyType = null;
    public String objectType = null; //Stores the object type of the report.
    /**
     * Job this report reports to; isStopped, updateData, completeReport and stopReport all
     * dereference it, so setReportJob must run before the thread starts.
     */
    public ReportsJob reportJob = null;
    protected String baseTableName = null;
    protected String resultTableName = null;
    protected String resultTableIndexName = null;
    protected Long reportId = null;
    /**
     * Key of this run: it is sent to DBQueue, used to update O365ReportGenerationDetails, and used
     * to select this run's group-member rows for nested group processing.
     */
    protected Long generationId = null;
    protected Long loginId = null;
    protected O365SessionHandler.SessionInfo sessionInfo;
    protected String title = null;

    protected String displayName = null;
    protected DBQueue queue = DBQueue.getInstance();
    /**
     * Set to true by completedAction once the queue for this generation has drained.
     */
    protected boolean isCompleted = true;
    /**
     * Set by stopReport; setErrorMessage then records STOPPED instead of SUCCESS, and
     * completeReport audits the run as stopped.
     */
    protected boolean isStopInvoked = false;
    /**
     * When false, updateQueue and completedAction return without waiting for DBQueue.
     */
    protected boolean updateDetails = true;
    protected ArrayList dataList = null;

    protected Long accountId = null;
    protected JSONObject uniqueKeys = new JSONObject();  //contains  keys as table names and values as list of unique keys
    protected JSONObject uniqueKeysDataType = new JSONObject(); //contains  keys as table names and values as list of data type of unique keys
    protected JSONObject reportProps = new JSONObject();
    protected Boolean isGraph = false;
    protected Boolean decodeImmutableId = false; // indicates if the immutable id should be decoded and stored. This value is specific to this report.
    /**
     * Computed in executeTask; when true, rows for O365Users and O365Mailboxes get MANAGED set to
     * true, and setErrorMessage skips the license-managing branch.
     */
    protected boolean isUnlimitedLicenseApplicable = false;
    protected O365SessionHandler.SessionType sessionType;
    /**
     * Result-table descriptors from AttributeHandler.getTableDetails; each entry has
     * RESULT_TABLE_NAME and may override the identifier column and attribute. init may add
     * OBJECT_IDENTIFIER_ATTRIB_TYPE to an entry.
     */
    private JSONArray tableDetails = new JSONArray();
    /**
     * Per lowercased result table, a map from column name to the record attribute that feeds it;
     * updateData looks up each column's attribute here.
     */
    private HashMap<String, Hashtable> attributesMap = new HashMap<>();
    /**
     * Per lowercased result table, the column descriptors (COLUMN_NAME, COLUMN_TYPE,
     * IS_UNIQUE_ID_ATTRIB) that updateData walks in order to build one row.
     */
    private HashMap<String, JSONArray> columnsMap = new HashMap<>();
    /**
     * When set, each incoming record is rewritten by transformInOld before it is mapped; a
     * transform failure is logged and the record is still processed.
     */
    JSONTransformer jsonTransformer = null;
    /**
     * Optional hook built by setPostDBUpdation from the POST_DB_UPDATION property; completeReport
     * runs it before the job is completed.
     */
    PostDBUpdation postDBUpdation=null;
    /**
     * Created in executeTask; converts each attribute value into the form stored for its column
     * type.
     */
    public DataHandlerInterface dataHandler;
    /**
     * Name of the account's domain flagged IS_INITIAL, kept in its original case; init sets it
     * only for the report titles that load domains.
     */
    public String initialDomainName=null;

    public AbstractListener() {

        // Initialized here; nothing else in this class reads or writes dataList.
        dataList = new ArrayList();
    }

    /**
     * Maps the flag to a suffix, for example repId 12 with isGraph true is stored as "12_GRAPH"; a
     * null isGraph throws NullPointerException on unboxing.
     */
    public static void addRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
        String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
        addRunningReportForUser(userId, accountId, repId, type);
    }

    /**
     * Besides clearing the entry from the running table, tells ReportsThreadPool that this report
     * finished for the user and account. run calls this from its finally block.
     */
    public static void removeRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph) {
        String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
        removeRunningReportForUser(userId, accountId, repId, type);
        ReportsThreadPool.removeFinishedReports(userId, accountId, repId);
    }

    public static void log(java.util.logging.Level level, String message) {
        nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
    }

    /**
     * Numeric levels 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other value logs nothing.
     */
    public static void log(int level, String message) {
        if (level == 1) {
            nativeLogger.log(java.util.logging.Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 2) {
            nativeLogger.log(java.util.logging.Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 3) {
            nativeLogger.log(java.util.logging.Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 4) {
            nativeLogger.log(java.util.logging.Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }
    }

    /**
     * Updates STATUS and GENERATION_END_TIME (the current time in milliseconds) for the row with
     * this generation id. Any failure is logged at INFO and not rethrown, so callers carry on even
     * when the status was not written.
     */
    public static void setGenerationStatus(Long generationId, String status) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
            final UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("STATUS", status);
            updateQuery.setUpdateColumn("GENERATION_END_TIME", System.currentTimeMillis());
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Changes the caller's activity object by setting STATUS before passing it to HDTAuditHandler;
     * failures are only logged.
     */
    public static void updateAuditDetails(final JSONObject activity, final String status) {
        try {
            activity.put("STATUS", status);
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (final Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Both checks are needed because the cell may be absent. The key is the id concatenated with
     * the suffix, for example 7 and "_REPORT" give "7_REPORT".
     */
    public static synchronized boolean isReportRunningForUser(Long userId, Long accountId, Long reportId, String runningType) {
        return runningReportsMap.contains(userId, accountId) && runningReportsMap.get(userId, accountId).contains(reportId + runningType);
    }

    public static synchronized String getRunningReportString() {
        return runningReportsMap.toString();
    }

    /**
     * Checks every user row for the account and returns on the first id that matches; an empty
     * reportIds list gives false. The nested synchronized call re-enters the class monitor that
     * this thread already holds.
     */
    public static synchronized boolean isReportsRunningForAnyUser(Long accountId, List<Long> reportIds, String runningType) {
        for (Long userItr : runningReportsMap.rowKeySet()) {
            for (Long reportId : reportIds) {
                if (isReportRunningForUser(userItr, accountId, reportId, runningType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the id string; the possibly empty set stays in the table, which is why
     * isReportsRunningForAccount tests for emptiness and not only for presence.
     */
    public static synchronized void removeRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType) {
        if (!runningReportsMap.contains(userId, accountId)) {
            return; //cannot manipulate on an empty list anyway
        }
        runningReportsMap.get(userId, accountId).remove(reportId + runningType);
    }

    /**
     * Creates the set for a new user and account pair on first use; adding the same id and suffix
     * twice leaves a single entry.
     */
    public static synchronized void addRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType) {
        if (!runningReportsMap.contains(userId, accountId)) {
            runningReportsMap.put(userId, accountId, new HashSet<>());
        }
        runningReportsMap.get(userId, accountId).add(reportId + runningType);
    }

    /**
     * True when at least one user has a non-empty set for the account. Sets emptied by
     * removeRunningReportForUser count as not running.
     */
    public static synchronized boolean isReportsRunningForAccount(Long accountId) {
        Long userItr;
        boolean result = false;
        for (Iterator<Long> iterator = runningReportsMap.rowKeySet().iterator(); iterator.hasNext();) {
            userItr = iterator.next();

            if (runningReportsMap.get(userItr, accountId) != null && !runningReportsMap.get(userItr, accountId).isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void executeTask(JSONObject prop) {
        try {
            this.reportProps = prop;
            this.accountId = prop.getLong("O365_ACCOUNT_ID");
            this.reportId = prop.getLong("REPORT_ID");
            this.sessionInfo = (O365SessionHandler.SessionInfo) prop.get("SESSION_INFO");
            if (prop.has("SESSION_TYPE")) {
                this.sessionType = (O365SessionHandler.SessionType) prop.get("SESSION_TYPE");
            }
            // Copies the decodeImmutableId value set by init into the properties object;
            // updateData later reads it from there with optBoolean, so init has to run before this
            // call for a decoded immutable id to take effect.
            reportProps.put("DECODE_IMMUTABLE_ID", this.decodeImmutableId);
            this.isGraph = prop.getBoolean("IS_GRAPH");
            // Thread name built from report id, title and session info, so entries in the
            // thread-tagged native log can be traced back to a report.
            this.setName("RId : " + this.reportId + " :" + this.title + " SId :" + this.sessionInfo);
            this.reportLogger.log(java.util.logging.Level.INFO, "Collecting data for report-" + this.title + "REPORT_ID:" + this.reportId);
            dataHandler = new DataHandler();
            this.start();
            // Unlimited applies only when the user license count is -1 and LICENSE_MANAGED for the
            // account equals "false"; a missing parameter defaults to "false".
            this.isUnlimitedLicenseApplicable = ((LicenseHandler.getUserLicenseCount() == -1) && ProductHandler.getParam("LICENSE_MANAGED", this.accountId, null, "false").equals("false"));
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void init(JSONObject r) {
        try {
            // The base table name is lowercased here, but resultTableName keeps the case it was
            // given.
            this.baseTableName = r.getString("BASE_TABLE_NAME").toLowerCase();
            this.resultTableName = r.getString("RESULT_TABLE_NAME");
            this.resultTableIndexName = r.has("RESULT_TABLE_INDEX_NAME") ? r.getString("RESULT_TABLE_INDEX_NAME") : null;
            this.reportId = r.getLong("REPORT_ID");
            this.title = r.getString("REPORT_NAME");
            this.displayName = r.getString("DISPLAY_NAME");
            this.tableKey = r.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
            this.dataKey = r.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
            this.objectType = r.getString("OBJECT_TYPE");

            // Only these five report titles load the account's domains. Each domain name is stored
            // lowercased, and if several rows are flagged initial the last one read sets
            // initialDomainName.
            if (this.title.equalsIgnoreCase("O365_MAILBOXES")
                    || this.title.equalsIgnoreCase("ALL_USERS")
                    || this.title.equalsIgnoreCase("LICENSE_DETAILS")
                    || this.title.equalsIgnoreCase("SOON_TO_EXPIRE_LICENSES")
                    || this.title.equalsIgnoreCase("LICENSES_VS_USERS")) {
                Criteria crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), this.accountId, 0);
                try {
                    DataObject obj = CommonUtil.getPersistence().get("O365Domains", crit);
                    if (!obj.isEmpty()) {
                        Iterator iterator = obj.getRows("O365Domains");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            this.domains.put(((String) row.get("DOMAIN_NAME")).toLowerCase(), row.get("O365_DOMAIN_ID"));
                            if (row.get("IS_INITIAL") != null && (Boolean) row.get("IS_INITIAL")) {
                                initialDomainName = (String) row.get("DOMAIN_NAME");
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                }
            }

            this.tableDetails = AttributeHandler.getTableDetails(reportId, false);

            try {
                // Chooses which attribute-name column maps metadata to record keys; it defaults to
                // ATTRIB_NAME when the definition does not name one.
                final String attribColumnName = r.optString("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
                for (int i = 0; i < tableDetails.length(); i++) {
                    JSONObject tableDetail = tableDetails.getJSONObject(i);
                    String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
                    // A table's own identifier column overrides the report-level tableKey; the
                    // value found here is only logged.
                    String keyCol = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : tableKey;
                    reportLogger.log(java.util.logging.Level.FINE, "Key column ::" + keyCol);
                    JSONArray tableUniqueKeys = new JSONArray();
                    JSONArray tableUniqueKeysDataType = new JSONArray();

                    DataSet dataSet = null;
                    Connection connection = null;
                    try {
                        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
                        query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
                        // The filter is report id AND ((result table name matches AND column is a
                        // unique-id attribute) OR attribute equals dataKey). The dataKey row can
                        // therefore come back for any table and is used only to set dataKeyType.
                        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), this.reportId, 0);
                        Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, 0, false);
                        crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), Boolean.valueOf(true), 0));
                        crit1 = crit1.or(new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName), this.dataKey, 0));
                        crit = crit.and(crit1);

                        Criteria attribCrit = new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName), null, 1);
                        attribCrit = attribCrit.or(new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"), null, 1));
                        crit = crit.and(attribCrit);

                        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
                        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"));
                        query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
                        query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"));
                        // The ascending UNIQUE_ID_ATTRIB_INDEX order fixes the order in which
                        // getId concatenates unique values. Changing it changes every HASH_ID
                        // produced for this table.
                        query.addSortColumn(new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true));
                        query.setCriteria(crit);
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        reportLogger.fine("unique select query ::" + relationalAPI.getSelectSQL(query));
                        dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()) {
                            // Takes the name from the chosen attribute column and falls back to
                            // ATTRIB_NAME when that value is null.
                            String attribName = dataSet.getValue(attribColumnName) != null ? dataSet.getAsString(attribColumnName) : dataSet.getAsString("ATTRIB_NAME");
                            final Long type = dataSet.getAsLong("COLUMN_DATA_TYPE");
                            // Only rows flagged unique become hash inputs; the key list and the
                            // type list stay index-aligned.
                            if (dataSet.getAsBoolean("IS_UNIQUE_ID_ATTRIB")) {
                                tableUniqueKeys.put(attribName);
                                tableUniqueKeysDataType.put(type);
                            }
                            if (attribName.equals(this.dataKey)) {
                                this.dataKeyType = ColumnDataType.getColumnDataType(type);
                            }
                            // Records the identifier attribute's column type on the table
                            // descriptor; getId(data, StringBuilder...) reads it back when it
                            // falls back to per-table identifiers.
                            if (tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME") && attribName.equals(tableDetail.getString("OBJECT_IDENTIFIER_ATTRIB_NAME"))) {
                                tableDetail.put("OBJECT_IDENTIFIER_ATTRIB_TYPE", ColumnDataType.getColumnDataType(type));
                            }
                            reportLogger.log(java.util.logging.Level.FINE, "Adding unique column ::" + attribName);
                        }
                    } catch (Exception e) {
                        logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                    } finally {
                        // Closes the connection and result set even when the query fails; the key
                        // arrays stored just below may then be empty, and getId then hashes only
                        // an empty string.
                        DBUtil.safeClose(connection, dataSet);
                    }
                    this.uniqueKeys.put(tableName.toLowerCase(), tableUniqueKeys);
                    this.uniqueKeysDataType.put(tableName.toLowerCase(), tableUniqueKeysDataType);
                    this.attributesMap.put(tableName.toLowerCase(), AttributeHandler.getTableAttributes(reportId, tableName, attribColumnName));
                    JSONArray columnDetails = AttributeHandler.getTableColumns(tableName, reportId, false, null);
                    int j = 0;
                    while (j < columnDetails.length()) {
                        JSONObject column = columnDetails.getJSONObject(j);
                        String columnName = column.getString("COLUMN_NAME");

                        // Scans for an IMMUTABLE_ID column and stops at the first one. If an
                        // integration handler class is configured, its static
                        // isDecodeImmutableId(Long, String) is called by reflection with the
                        // account id and object type, and the result sets decodeImmutableId.
                        if (columnName.equalsIgnoreCase("IMMUTABLE_ID")) {
                            String extDBCustomValueHandlerClassname = ProductHandler.getIntegrationParam("DB_CUSTOMIZED_VALUE_HANDLER", null);
                            if (StringUtils.isNotBlank(extDBCustomValueHandlerClassname)) {
                                Class<?> extHDTDBCustomValueHandlerClass = Class.forName(extDBCustomValueHandlerClassname);
                                Class<?>[] argTypes = {Long.class, String.class};
                                Method extDBCustomValueHandlerMethod = extHDTDBCustomValueHandlerClass.getMethod("isDecodeImmutableId", argTypes);
                                if (extDBCustomValueHandlerMethod != null) {
                                    this.decodeImmutableId = (Boolean) extDBCustomValueHandlerMethod.invoke(null, this.accountId, this.objectType);
                                }
                            }
                            break;
                        }
                        j++;
                    }

                    // Stored whether or not an IMMUTABLE_ID column was found.
                    this.columnsMap.put(tableName.toLowerCase(), columnDetails);
                }
            } catch (Exception e) {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            }

            try {
                // Runs in its own try, so a failure while loading metadata does not stop the
                // result tables from being created.
                for (int i = 0; i < tableDetails.length(); i++) {
                    JSONObject tableDetail = tableDetails.getJSONObject(i);
                    String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
                    DBUtil.createTableIfMissing(tableName);
                }
            } catch (Exception e) {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Snapshot of table settings that run passes to DBQueue.registerForUpdation. resultHandling is
     * always "add", the index name is included only when set, and tableDetails is the same
     * JSONArray object this listener uses.
     */
    public Hashtable getQueueProps() {
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", this.baseTableName);
        tableProps.put("resultTableName", this.resultTableName);
        if (this.resultTableIndexName != null) {
            tableProps.put("resultTableIndexName", this.resultTableIndexName);
        }
        tableProps.put("generationId", this.generationId);
        tableProps.put("resultHandling", "add");
        tableProps.put("tableKey", this.tableKey);
        tableProps.put("dataKey", this.dataKey);
        tableProps.put("reportId", this.reportId);
        tableProps.put("tableDetails", this.tableDetails);
        return tableProps;
    }

    /**
     * Blocks the calling thread, polling every 100 ms until DBQueue reports that the generation is
     * complete. An interruption is logged and polling continues.
     */
    protected void updateQueue() {
        if (updateDetails) {
            while (!queue.isCompleted(this.generationId)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.INFO, "Exception in updateQueue() in AbstractListener. Report id -> " + this.reportId, e);
                }
            }
        }
    }

    protected void completedAction() {
        if (updateDetails) {
            updateQueue();
        }
        this.isCompleted = true;
    }

    @Override
    public void updateData(Object data) {
        try {
            updateData(new JSONObject((Hashtable) data));
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void updateData(JSONObject data) {
        try {
            try {
                if (jsonTransformer != null) {
                    jsonTransformer.transformInOld(data);
                }
            } catch (final Exception e) {
                logger.log(java.util.logging.Level.SEVERE, "", e);
            }
            StringBuilder table = new StringBuilder();
            StringBuilder column = new StringBuilder();
            StringBuilder attrib = new StringBuilder();
            // These keys are added into the record itself so DataHandler.getDBCustomizedValues can
            // read them alongside the record's attributes.
            data.put("O365_ACCOUNT_ID", this.accountId);
            data.put("O365_DOMAINS", this.domains);
            data.put("INITIAL_DOMAIN_NAME", initialDomainName);
            data.put("DECODE_IMMUTABLE_ID", reportProps.optBoolean("DECODE_IMMUTABLE_ID"));
            Hashtable tableRowMap = new Hashtable();
            Hashtable tableGuidMap = new Hashtable();
            updateData(data, tableGuidMap, tableRowMap);
            // Passes both maps keyed by lowercased table name; a table appears only when
            // updateData found a guid for it.
            this.queue.add(this.generationId, tableGuidMap, tableRowMap, table.toString().toLowerCase());
            this.reportJob.increaseCount();
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }

    }

    @Override
    public boolean isStopped() {
        return this.reportJob.isStopped();
    }

    /**
     * For each result table, builds one Row from columnsMap and attributesMap and adds it to the
     * maps only when a guid is found. Both maps are filled in place. An exception aborts the
     * remaining tables, but tables finished before it stay in the maps and are still queued by the
     * caller.
     */
    public void updateData(JSONObject dataObject, Hashtable tableGuidMap, Hashtable tableRowMap) {
        try {
            for (int i = 0; i < tableDetails.length(); i++) {
                JSONObject tableDetail = tableDetails.getJSONObject(i);
                String tableName = tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
                String tableKey = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
                Hashtable attributeMap = attributesMap.get(tableName);
                JSONArray columnDetails = columnsMap.get(tableName);
                ArrayList rowList = new ArrayList();
                Row r = null;
                String guid = null;
                for (int j = 0; j < columnDetails.length(); j++) {
                    JSONObject column = columnDetails.getJSONObject(j);
                    String columnName = column.getString("COLUMN_NAME");
                    String attributeName = (String) attributeMap.get(columnName);
                    Boolean isUniqueIdAttrib = column.getBoolean("IS_UNIQUE_ID_ATTRIB");
                    // The row is created on the first column, so a table with no columns yields no
                    // row and is skipped.
                    if (r == null) {
                        r = new Row(tableName);
                        if (isUnlimitedLicenseApplicable && (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365Mailboxes"))) {
                            r.set("MANAGED", true);
                        }
                    }
                    Long columnType = column.getLong("COLUMN_TYPE");
                    // HASH_ID columns get a hash of the table's unique-key values from getId;
                    // getId returns null when a DATE unique key is empty, and the row is then
                    // dropped.
                    if ((columnName.equalsIgnoreCase("HASH_ID"))) {
                        guid = getId(dataObject, tableName, columnName, attributeName, ColumnDataType.getColumnDataType(columnType.intValue()));
                        r.set(columnName, guid);
                    } else {
                        // A column is written only if the record has its attribute or its column
                        // type code is 2402, which is processed even when the attribute is absent.
                        if (dataObject.has(attributeName) || columnType.longValue() == 2402L) {
                            // The last argument is true only when the table has a
                            // RESULT_TABLE_INDEX_NAME and Elasticsearch is enabled.
                            final Object dbValue = dataHandler.getDBCustomizedValues(attributeName, ColumnDataType.getColumnDataType(columnType.intValue()), dataObject, (tableDetail.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled));
                            if (dbValue == null || dbValue.toString().length() == 0) {
                                // A null or empty value is written as an explicit null except for
                                // column type 2502, every O365MailboxSize column, and the three
                                // O365Groups activity-time columns; those are left unset on the
                                // row.
                                if (columnType.longValue() != 2502L && !(tableName.equalsIgnoreCase("O365MailboxSize")) && !(tableName.equalsIgnoreCase("O365Groups") && (columnName.equalsIgnoreCase("LAST_ACTIVITY_TIME") || columnName.equalsIgnoreCase("LAST_SEND_TIME") || columnName.equalsIgnoreCase("LAST_RECEIVED_TIME")))) {
                                    DBUtil.updateNewRowBlindly(r, columnName, null);
                                }
                            } else {
                                if (tableName.equalsIgnoreCase("O365MailboxSize")) {
                                    // For O365MailboxSize a value is written if the column is
                                    // DAYS_SINCE_DISCONNECTED, DAYS_SINCE_LAST_LOGON or
                                    // PERCENTAGE_QUOTA_USED, or if the value is neither an empty
                                    // String nor Long 0. A Long 0 for DAYS_SINCE_LAST_LOGON is
                                    // written, while a Long 0 for any other column is not.
                                    if (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || ((!(dbValue instanceof String) || !dbValue.toString().isEmpty()) && (!(dbValue instanceof Long) || !dbValue.equals(0L))) || columnName.equalsIgnoreCase("PERCENTAGE_QUOTA_USED")) {
                                        DBUtil.updateNewRowBlindly(r, columnName, dbValue);
                                    }
                                } else {
                                    DBUtil.updateNewRowBlindly(r, columnName, dbValue);
                                }
                            }
                            // The row's guid is taken from the table's key column; a null dbValue
                            // leaves no guid, and only this table's row is skipped for this
                            // record.
                            if (columnName.equalsIgnoreCase(tableKey)) {
                                guid = dbValue == null ? null : dbValue.toString();
                            }
                        }
                    }
                }
                // A table whose key column gave no value is left out of both maps, so only that
                // table's row is skipped for this record.
                if (r != null && guid != null) {
                    rowList.add(r);
                    tableGuidMap.put(tableName, guid);
                    tableRowMap.put(tableName, rowList);
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Report id -> " + this.reportId + ":", e);
        }
    }

    /**
     * Builds a row identifier in one of three ways: a SHA-256 hex over the ordered unique-key
     * values (HASH_ID), the key attribute read as epoch milliseconds (DATE), or the key attribute
     * itself. Outside the HASH_ID branch, a missing attribute makes data.get throw JSONException
     * to the caller instead of returning null.
     */
    protected String getId(JSONObject data, String baseTable, String keyColumn, String keyAttrib, ColumnDataType type) throws JSONException {
        String id = null;

        if (keyColumn.equalsIgnoreCase("HASH_ID")) {
            try {
                JSONArray tableUniqueKeys = uniqueKeys.getJSONArray(baseTable.toLowerCase());
                StringBuilder sb = new StringBuilder();
                // Written into the record so that a unique key named o365accountid takes the
                // account id and separates identical objects in different accounts.
                data.put("o365accountid", this.accountId);

                for (int j = 0; j < tableUniqueKeys.length(); j++) {
                    String uniqueKey = tableUniqueKeys.getString(j);
                    // A missing value is appended as the text "null", so keys [a, b] with a = "x"
                    // and b absent hash the string "xnull".
                    String value = data.optString(uniqueKey, null);
                    if (uniqueKey.equalsIgnoreCase("DATE")) {
                        if (value == null || value.equalsIgnoreCase("")) {
                            return null;
                        }
                    }
                    // An empty Site Type defaults to "OneDrive" and is written back into the
                    // record, so the hash input and the stored column agree.
                    if (uniqueKey.equalsIgnoreCase("Site Type")) {
                        if (value == null || value.equalsIgnoreCase("")) {
                            value = "OneDrive";
                            data.put(uniqueKey, value);
                        }
                    }
                    sb.append(value);
                }
                // Returned as is, without the lowercasing applied to the other identifier kinds;
                // an exception in this branch is logged, and the method returns null.
                id = DigestUtils.sha256Hex(sb.toString());
                return id;
            } catch (Exception e) {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            }
        } else if (keyColumn.equalsIgnoreCase("DATE")) {
            String dateString = (String) data.get(keyAttrib);
            if (dateString != null && !dateString.isEmpty()) {
                // The string must be a decimal epoch-millisecond count; the id is
                // Timestamp.toString() in the JVM's default time zone, for example in the form
                // "yyyy-mm-dd hh:mm:ss.f".
                Timestamp tstmp = new Timestamp(Long.parseLong(dateString));
                id = String.valueOf(tstmp);
            }
        } else {
            id = (String) data.get(keyAttrib);
        }
        if (id == null) {
            return null; // a missing key invalidates the row
        }
        // Identifiers are lowercased so matching ignores case, except for
        // O365ExchangeAdminActivity, whose ids keep their original case.
        return baseTable.equalsIgnoreCase("O365ExchangeAdminActivity") == true ? id : id.toLowerCase();
    }

    /**
     * Tries the report's base key first. If that id is null or blank, it tries each table
     * descriptor that defines both identifier fields, in order, and the first non-blank id wins.
     * The StringBuilders get the table, column and attribute that produced the id and are appended
     * to, so callers should pass empty builders. When nothing matches, the builders are left as
     * they were and the null or blank id is returned.
     */
    protected String getId(JSONObject data, StringBuilder table, StringBuilder column, StringBuilder attrib) throws JSONException {
        String id = null;
        id = getId(data, this.baseTableName, this.tableKey, this.dataKey, this.dataKeyType);
        if (id == null || id.trim().length() == 0) {
            for (int i = 0; i < this.tableDetails.length(); i++) {
                try {
                    JSONObject tableDetail = this.tableDetails.getJSONObject(i);
                    if (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME") && tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null && tableDetail.get("OBJECT_IDENTIFIER_ATTRIB_NAME") != null) {
                        String sTableName = tableDetail.getString("RESULT_TABLE_NAME");
                        String sTableKey = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
                        String sDataKey = tableDetail.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
                        // The type cast reads the value set in init; a descriptor without it
                        // throws here, and the exception is logged before the next descriptor is
                        // tried.
                        id = getId(data, sTableName, sTableKey, sDataKey, ((ColumnDataType) tableDetail.get("OBJECT_IDENTIFIER_ATTRIB_TYPE")));

                        if (id != null && id.trim().length() > 0) {
                            table.append(sTableName);
                            column.append(sTableKey);
                            attrib.append(sDataKey);
                            return id;
                        }
                    }
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                }
            }
        } else {
            table.append(this.baseTableName);
            column.append(this.tableKey);
            attrib.append(this.dataKey);
        }

        return id;
    }

    @Override
    public Long getGenerationId() {
        return this.generationId;
    }

    @Override
    public void setGenerationId(Long id) {
        this.generationId = id;
    }

    /**
     * Always null in this class.
     */
    public String getErrorMessage() {
        return null;
    }

    @Override
    public Long getAccountId() {
        return this.accountId;
    }

    @Override
    public void setAccountId(Long id) {
        this.accountId = id;
    }

    public Long getLoginId() {
        return this.loginId;
    }

    @Override
    public void setLoginId(Long id) {
        this.loginId = id;
    }

    public String getResultTableName() {
        return this.resultTableName;
    }

    public void completeReport() {
        // Runs the post-update hook first; if it fails, the generation status and the job error
        // are both set to the hook's error key. The audit entry then records stopped, that error,
        // or success, in that order of priority. Graph caches are invalidated only when the job
        // has no error. The report queue for the generation is stopped last, whether or not
        // completing the job failed.
        String postDBupdationError=null;
        if(postDBUpdation!=null){
            try {
                postDBUpdation .update(this);
            } catch (Exception e) {
                postDBupdationError = "o365.reports.error.exception_during_post_db_updation";
                setGenerationStatus(generationId, postDBupdationError);
                reportJob.setError(postDBupdationError, true);
            }
        }
        if (this.reportJob != null) {
            try {
                this.reportLogger.log(java.util.logging.Level.INFO, "Completing report-" + this.title + ":" + this.reportId + " , count : " + this.reportJob.getCount());
                if (this.reportProps.has("ACTIVITY_DETAILS")) {
                    JSONObject activity = this.reportProps.getJSONObject("ACTIVITY_DETAILS");
                    activity.put("TARGET", this.displayName);
                    updateAuditDetails(activity, (this.isStopInvoked) ? "o365.delegation.hdt_audit.stopped" : (postDBupdationError==null)?"o365.delegation.hdt_audit.success":postDBupdationError);
                }
                if (!this.reportJob.isHasError()) {
                    DashboardHandler.invalidateReportGraphCaches(this.reportJob.getAccountId(), this.reportJob.getReportId());
                }
                this.reportJob.setGenId(this.generationId);
                if (ProductHandler.isESEnabled) {
                    ESHandler.flushDefaultIndexer();
                }
                this.reportJob.completeJob();

            } catch (Exception e) {
                // The job is completed even when an earlier step fails, so callers waiting on it
                // are not left hanging.
                reportJob.completeJob();
                log(java.util.logging.Level.FINE, "Not managing all users due to ::" + e.getMessage());
            }
        }
        this.queue.stopReportQueue(this.generationId);
    }

    /**
     * Rebuilds O365NestedGroupMembers for the account from this generation's group-member rows:
     * the account's old rows are deleted, then each distinct group is expanded level by level.
     * hashIdList is kept per top-level group and collects every row hash already written. Members
     * that repeat a seen hash are skipped and not queued again, so cycles end. For example, A
     * contains B, B contains C, and C contains B: the level for B under A sees the hash of "BCA"
     * again and adds no new group.
     */
    private static void processNestedGroupMember(Long accountId, Long generationId) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            reportLogger.fine("Nested Group Members started");
            Criteria deleteCondition = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), accountId, 0, false);

            DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
            deleteQuery.setCriteria(deleteCondition);
            CommonUtil.getPersistence().delete(deleteQuery);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ObjectReportResult"));
            selectQuery.addJoin(new Join("O365ObjectReportResult", "O365GroupMembers", new String[]{"HASH_ID"}, new String[]{"HASH_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID").distinct());
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, 0));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                String parentGroupId = dataSet.getAsString(1);

                HashSet<String> childGroupList = new HashSet<>();
                HashSet<String> hashIdList = new HashSet<>();

                do {
                    if (childGroupList.isEmpty()) {
                        DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
                        // First level: direct members of the top group, with a null parent; any
                        // member groups collected become the next level.
                        updateNestedRow(parentGroupId, null, accountId, newDObj, childGroupList, hashIdList, generationId, relationalAPI, connection);
                    } else {
                        HashSet<String> multiLevelChildGroupList = new HashSet<>();
                        for (String groupId : childGroupList) {
                            if (!groupId.equals(parentGroupId)) {
                                DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
                                // Deeper levels record the top-level group as PARENT_GROUP_ID, not
                                // the immediate parent; members equal to the top group are skipped
                                // in updateNestedRow.
                                updateNestedRow(groupId, parentGroupId, accountId, newDObj, multiLevelChildGroupList, hashIdList, generationId, relationalAPI, connection);
                            }
                        }
                        childGroupList = multiLevelChildGroupList;
                    }
                } while (!childGroupList.isEmpty());

            }
            reportLogger.fine("Nested Group Members ended");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Automatic GroupMember addition error", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Writes one nested row per member of groupId in this generation and adds member groups to
     * childGroupList for the caller's next level. The connection belongs to the caller, so only
     * this method's result set is closed. Reassigning newDObj after a batch does not change the
     * caller's object.
     */
    private static void updateNestedRow(String groupId, String parentGroupId, Long accountId, DataObject newDObj, HashSet<String> childGroupList, HashSet<String> hashIdList, Long generationId, RelationalAPI relationalAPI, Connection connection) {

        DataSet dataSet = null;
        try {
            long count = 0L;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ObjectReportResult"));
            selectQuery.addJoin(new Join("O365ObjectReportResult", "O365GroupMembers", new String[]{"HASH_ID"}, new String[]{"HASH_ID"}, 2));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("O365GroupMembers", new String[]{"HASH_ID", "OBJECT_ID", "EMAIL_ADDRESS", "MEMBER_TYPE"}));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupId, 0)));

            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                Row reportRow = new Row("O365NestedGroupMembers");
                if (dataSet.getAsString("OBJECT_ID").equals(parentGroupId)) {
                    continue;
                }
                String objectId = dataSet.getAsString("OBJECT_ID");
                // The hash input is groupId + objectId, plus the parent when there is one, so the
                // same member under different top groups gets different rows.
                String hashGrpId = groupId.concat(objectId);
                if (parentGroupId != null) {
                    hashGrpId = hashGrpId.concat(parentGroupId);
                }
                String hashId = DigestUtils.sha256Hex(hashGrpId);
                if (hashIdList.contains(hashId)) {
                    continue;
                }
                hashIdList.add(hashId);
                count++;
                reportRow.set("HASH_ID", hashId);
                reportRow.set("GROUP_ID", groupId);
                reportRow.set("PARENT_GROUP_ID", parentGroupId);
                reportRow.set("EMAIL_ADDRESS", dataSet.getAsString("EMAIL_ADDRESS"));
                reportRow.set("MEMBER_TYPE", dataSet.getAsString("MEMBER_TYPE"));

                if (dataSet.getAsString("MEMBER_TYPE").equalsIgnoreCase("Group")) {
                    childGroupList.add(objectId);
                }
                reportRow.set("OBJECT_ID", objectId);
                reportRow.set("O365_ACCOUNT_ID", accountId);

                newDObj.addRow(reportRow);

                // count counts only rows actually added, so every 5000th new row flushes a batch;
                // the remainder is written after the loop.
                if ((count % 5000) == 0) {
                    CommonUtil.getPersistence().update(newDObj);
                    newDObj = CommonUtil.getPersistence().constructDataObject();
                }
            }

            if (!newDObj.isEmpty()) {
                CommonUtil.getPersistence().update(newDObj);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "NestedGroupMember row addition error", e);
        } finally {
            DBUtil.safeClose(dataSet);
        }
    }

    @Override
    public void stopReport() {
        this.isStopInvoked = true;
        this.reportJob.stopJob();
    }

    @Override
    public void setErrorMessage(Long generationId, JSONObject error) {
        try {
            String status;
            if (error != null) {
                status = error.getString("NATIVE_ERROR_MESSAGE");
                this.reportJob.setError(status, true);
            } else {
                if (this.isStopInvoked) {
                    status = "STOPPED";
                } else {
                    status = "SUCCESS";
                    try {
                        if (this.title.equalsIgnoreCase("ALL_USERS") || this.title.equalsIgnoreCase("O365_MAILBOXES")) {
                            if (!this.isUnlimitedLicenseApplicable && (this.title.equalsIgnoreCase("ALL_USERS") || this.title.equalsIgnoreCase("O365_MAILBOXES"))) {

                                // isStopInvoked is false in this branch, so the choice depends on
                                // LICENSE_MANAGED. When it is not "false", license code F
                                // (ignoring case) calls manageAllUsers and other codes update
                                // virtual tenant users; when it is "false", manageAllUsers is
                                // called.
                                if (this.isStopInvoked || !ProductHandler.getParam("LICENSE_MANAGED", this.accountId, null, "false").equals("false")) {
                                    LicenseManager.getInstance();
                                    if (!LicenseManager.licenseCode.equalsIgnoreCase("F")) {
                                        VirtualTenantsHandler.updateVTenantUsers(this.accountId, "O365Users");
                                    } else {
                                        ManageLicenseHandler.manageAllUsers(this.accountId);
                                    }
                                } else {
                                    ManageLicenseHandler.manageAllUsers(this.accountId);
                                }
                            } else {
                                // With an unlimited license, only the virtual tenant user update
                                // runs.
                                VirtualTenantsHandler.updateVTenantUsers(this.accountId, "O365Users");
                            }
                        }
                    } catch (Exception e) {
                        logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                    }
                }
            }
            this.setGenerationStatus(this.generationId, status);
            if (status.equalsIgnoreCase("SUCCESS") && this.title.equalsIgnoreCase("GROUP_MEMBERS")) {
                processNestedGroupMember(this.accountId, this.generationId);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }

    }

    @Override
    public Thread.State getReportStatus() {
        return this.getState();
    }

    @Override
    public void setReportJob(ReportsJob reportJob) {
        this.reportJob = reportJob;
    }

    @Override
    public void run() {
        try {
            this.reportLogger.log(java.util.logging.Level.INFO, "Using Cmdlet");
            String command = CommandHandler.buildCommand(this.reportId, this.loginId, this.reportProps);
            this.reportLogger.log(java.util.logging.Level.INFO, "Cmdlet -> " + command);
            NativeException ne = new NativeException();
            Hashtable tableProps = this.getQueueProps();
            this.queue.registerForUpdation(this.baseTableName, this.generationId, tableProps);
            PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(this.reportId), this.sessionInfo, this.sessionType, ne, this);
            JSONObject errorMessage = ne.getErrorMessage();
            logger.log(java.util.logging.Level.FINE, "calling exchange setErrorMessage called");
            this.setErrorMessage(this.generationId, errorMessage);
            this.updateQueue();
            this.completeReport();
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            try {
                setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.native.exception.unknown_error"));
                completeReport();
            } catch (Exception ex) {
                logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
            }
        } finally {
            removeRunningReportForUser(this.loginId, this.accountId, this.reportId, this.isGraph);
        }
    }

    protected void setPostDBUpdation() throws Exception{
        // The named class must have an accessible no-argument constructor and implement
        // PostDBUpdation; any failure is thrown to the caller.
        if(reportProps.has("POST_DB_UPDATION")){
            postDBUpdation = (PostDBUpdation) Class.forName(reportProps.getString("POST_DB_UPDATION")).newInstance();
        }
    }
    @Override
    public Long getReportId() {
        return this.reportId;
    }
}
