/*
 * Starts report runs, records each run as a generation row, and reads, pages and prunes report
 * data, all through static methods. executeReport is the entry point. It skips the run when a
 * related report is already running, then resolves the report and its dependent reports, writes a
 * Started generation row for each and hands the enriched props to ReportsThreadPool. Result rows
 * tied to a generation id are written by addReportResultList or checkAndAddReportResultList, and
 * the clean* methods delete result rows of generations older than the latest successful one. Other
 * methods serve pickers with paginated, searchable attribute and license lists, store a user's
 * column choices, and look up report rows, transformers and REST requests. Many methods catch and
 * log failures and fall back to null, false, zero or an empty result instead of throwing.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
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
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread {
    /**
     * Table names kept as constants. REPORT_GEN_TABLE gets one row for each call of
     * addReportGenerationDetails, and REPORT_TABLE holds the report definition rows read by id or
     * name.
     */
    public static final String REPORT_GEN_TABLE = "O365ReportGenerationDetails";
    public static final String REPORT_TABLE = "O365Reports";
    public static final String REPORT_UI_COMPONENT = "O365ReportUiComponents";
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Always reloads the report row from the database, because hasDBValues is false.
     */
    public static void executeReport(JSONObject props) {
        executeReport(props, false);
    }

    /**
     * Queues the report and its dependents for generation. With hasDBValues true, props must
     * already hold the report row's columns read below (CLASS_NAME, REPORT_NAME, OBJECT_TYPE,
     * OBJECT_TYPE_DETAILS, BASE_TABLE_NAME and so on); otherwise they are loaded by id. REPORT_ID,
     * O365_ACCOUNT_ID and USER_ID are required: a missing one throws, the exception is logged, and
     * nothing is queued. No exception escapes this method and no result is returned.
     */
    public static void executeReport(JSONObject props, Boolean hasDBValues) {
        Long reportId = null;
        try {
            // REPORT_ID may arrive as an Integer or a Long, so it is read through Number.
            reportId = ((Number) props.get("REPORT_ID")).longValue();
            logger.log(Level.FINE, "Report handler called.. Report ID:" + reportId);
            Long accountId = props.getLong("O365_ACCOUNT_ID");
            Long loginId = props.getLong("USER_ID");
            // Credentials are resolved once, for the caller's user and account, and are shared by
            // the primary report and every dependent report in the loop below.
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId, loginId);
            // IS_GRAPH defaults to false, so that getBoolean below and addReportGenerationDetails
            // both find a value.
            if (!props.has("IS_GRAPH")) {
                props.put("IS_GRAPH", false);
            }
            // Skips the run when any report in the family from getParentAndSiblingReports is
            // already running for any user under the _GRAPH or _REPORT key. The family means
            // same-type peers plus their parents' peers, up two levels. A report that takes
            // user-dependent input is still queued while a relative is running.
            if (AbstractListener.isReportsRunningForAnyUser(accountId, Arrays.asList(getParentAndSiblingReports(reportId)), props.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT") && !ReportsActionHandler.hasUserDependentInput(reportId)) {
                return;
            } else if (credentials != null) {
                ArrayList reportIds = null;
                // Element 0 is reportId itself and the rest are its DEPENDENT_REPORT_IDs, which
                // may be Integers; that is why elements are read through Number.
                reportIds = getMultiReportMap(reportId);
                for (int i = 0; i < reportIds.size(); i++) {
                    Long currentReportId = ((Number) reportIds.get(i)).longValue();
                    // Each dependent gets a copy of the current props built from all of its
                    // top-level keys. The keys put for the previous report are therefore carried
                    // over and then overwritten below. JOB is removed so the dependent does not
                    // carry the primary report's job entry.
                    if (i > 0) {
                        props = new JSONObject(props, JSONObject.getNames(props));
                        props.remove("JOB");
                        props.put("REPORT_ID", currentReportId);
                    }
                    JSONObject rowJSON;
                    // With hasDBValues the caller's props already carry the primary report's row;
                    // dependent reports read their own row into a copy of props.
                    if (hasDBValues && i == 0) {
                        rowJSON = props;
                    } else {
                        // The row is looked up by the current id. An exception here is caught at
                        // the method level, so this report and any dependent not yet queued are
                        // not queued.
                        DataObject dataObject = getReportDetails(currentReportId);
                        Row reportRow = dataObject.getFirstRow(REPORT_TABLE);
                        rowJSON = DBUtil.rowToJson(reportRow);
                    }
                    String listenerClass = rowJSON.getString("CLASS_NAME");
                    String reportName = rowJSON.getString("REPORT_NAME");

                    // Mailbox-statistics reports, except archive-mailbox ones, are always run by
                    // ExchangeObjectListener, whatever CLASS_NAME the row stores. Example:
                    // OBJECT_TYPE MAILBOX with details MAILBOX_STATISTICS switches listener, while
                    // OBJECT_TYPE ARCHIVE_MAILBOX keeps its own.
                    if (!rowJSON.getString("OBJECT_TYPE").equalsIgnoreCase("ARCHIVE_MAILBOX") && rowJSON.getString("OBJECT_TYPE_DETAILS").equalsIgnoreCase("MAILBOX_STATISTICS")) {
                        listenerClass = "com.calvodex.o365.server.reports.listener.ExchangeObjectListener";
                    }
                    // This returns from the method, not just the iteration, so neither this report
                    // nor any dependent after it is queued.
                    if (!isModuleAvailable(listenerClass, reportId, reportName)) {
                        logger.log(Level.INFO, "Report Queue : Required Module is not available, hence preventing report from adding to queue. Report Id : " + reportId + " Report Name : " + reportName);
                        return;
                    }

                    // The generation row is written before queuing so its id can travel in props.
                    // It reads USER_ID, REPORT_ID, IS_GRAPH, GRAPH_ID and O365_ACCOUNT_ID from
                    // props, which already hold the current report's id at this point.
                    Long generationId = addReportGenerationDetails(props);
                    // For the primary report these keys are written into the caller's props object.
                    props.put("CREDENTIALS", credentials);
                    props.put("GENERATION_ID", generationId);
                    props.put("CLASS_NAME", listenerClass);
                    // The base table name is lowercased before the listener receives it.
                    props.put("BASE_TABLE_NAME", rowJSON.getString("BASE_TABLE_NAME").toLowerCase());
                    props.put("RESULT_TABLE_NAME", rowJSON.get("RESULT_TABLE_NAME"));
                    // Values from the report row overwrite any caller-supplied keys of the same
                    // name, including REPORT_ID.
                    props.put("REPORT_ID", rowJSON.get("REPORT_ID"));
                    props.put("DISPLAY_NAME", rowJSON.get("DISPLAY_NAME"));
                    props.put("REPORT_NAME", rowJSON.get("REPORT_NAME"));
                    props.put("OBJECT_IDENTIFIER_COLUMN_NAME", rowJSON.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
                    props.put("OBJECT_IDENTIFIER_ATTRIB_NAME", rowJSON.get("OBJECT_IDENTIFIER_ATTRIB_NAME"));
                    props.put("OBJECT_TYPE", rowJSON.get("OBJECT_TYPE"));
                    logger.log(Level.INFO, "Executing report-" + reportName + "Report ID:" + reportId);
                    // Queuing is the last step; the pool receives props with credentials,
                    // generation id, listener class and the report metadata set above.
                    ReportsThreadPool.addReportToQueue(props);
                }
            } else {
                logger.log(Level.INFO, "Invalid Credentials");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
    }
    
    /**
     * Removes the report for the account from the pool's queue; any exception is only logged.
     */
    public static void stopReport(Long reportId, Long accountId) {
        try {
            ReportsThreadPool.removeReportFromQueue(reportId, accountId);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Blocks the caller, polling once a second until the report is no longer marked running for
     * this user and account under the _REPORT key. It only ever returns true. A missing key in
     * reportDetails or an interrupt during sleep is thrown to the caller.
     */
    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID"),accountId = reportDetails.getLong("O365_ACCOUNT_ID"),reportId = reportDetails.getLong("REPORT_ID");
        while(AbstractListener.isReportRunningForUser(userId, accountId, reportId, "_REPORT")) {
            Thread.sleep(1000);
        }
        return true;
    }
    
    // If Parent report id passed, its sblings will be retuned along with it
    public static Long[] getParentAndSiblingReports(Long reportId) {
        // Returns the ids of the report's family. These are every report with the same OBJECT_TYPE
        // and OBJECT_TYPE_DETAILS as reportId, the same-type peers of their parents found through
        // O365ReportRelations, and the same again one level higher. The HashSet removes the
        // duplicates produced by the joins. A query with no rows yields an empty array; only when
        // the query throws does the method fall back to an array holding reportId alone.
        Long[] parentAndSCR = null;
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        Connection connection = null;
        DataSet dataset = null;
        try {
            //join O365Reports, O365ReportRelations, O365Reports O365Reports
            Table baseTable = Table.getTable("O365Reports");
            Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
            Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
            Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
            Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");
            Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
            Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
            Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");
            // Alias chain: O365bSCR holds the peers of the base report, O365L1PR maps each peer to
            // a parent, O365L1Reports is that parent, and O365L1SCR holds the parent's same-type
            // peers. The L2 aliases repeat this one level up. Columns for the L1 and L2 peers may
            // be null and are added only when present.
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 2));
            query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, 1));
            query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
            query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 1));
            query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, 1));
            query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
            query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 1));
            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
            // Only the unaliased base table is filtered by reportId; every alias is constrained
            // solely through the joins.
            Criteria c = new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, 0);
            query.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                // Values are read by position in select order: 1 is the base peer, 2 the level-one
                // peer, 3 the level-two peer.
                Long bR = (Long) dataset.getValue(1);
                parentAndSiblingReports.add(bR);
                if (dataset.getValue(2) != null) {
                    Long l1scr = (Long) dataset.getValue(2);
                    parentAndSiblingReports.add(l1scr);
                }
                if (dataset.getValue(3) != null) {
                    Long l2scr = (Long) dataset.getValue(3);
                    parentAndSiblingReports.add(l2scr);
                }
            }
            parentAndSCR = parentAndSiblingReports.toArray(new Long[parentAndSiblingReports.size()]);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // The connection and the data set are closed on every path, including after an
            // exception.
            DBUtil.safeClose(connection, dataset);
        }
        // Example: a failing query returns {reportId}, while a query yielding peers 5 and 6 and a
        // parent peer 9 returns those three ids in set order.
        return (parentAndSCR != null ? parentAndSCR : new Long[]{reportId});
    }
    
    /**
     * Finds a job for this report and account that is running, or that completed within the last
     * 30 minutes (1000 * 60 * 30 = 1,800,000 ms before now). A job that ended 31 minutes ago does
     * not match. Jobs are scanned in the map's key order and the first match wins; null means no
     * match.
     */
    public static ReportsJob getRunningReportJob(Long repId, Long accountId) {
        JobManager jbManager = JobManager.getInstance();
        ConcurrentSkipListMap<Long, Job> jobs = jbManager.getAllJobs();
        for (Job job : jobs.values()) {
            if (job instanceof ReportsJob && repId.equals(((ReportsJob) job).getReportId()) && accountId.equals(((ReportsJob) job).getReportAccountId()) && (job.isRunning() || (job.isCompleted() && (job.getEndTime() >= System.currentTimeMillis() - (1000 * 60 * 30))) )) {
                return (ReportsJob) job;
            }
        }
        return null;
    }
    
    /**
     * Returns reportId followed by each DEPENDENT_REPORT_ID registered for it. Dependent ids are
     * added as Integer, so the list mixes Long and Integer and callers must read elements through
     * Number. If the lookup fails, the list still holds reportId.
     */
    private static ArrayList getMultiReportMap(Long reportId) {
        ArrayList reportIds = new ArrayList();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports", "PRIMARY_REPORT_ID"), reportId, 0);
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365DependentReports", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    // Unboxing to int makes a null DEPENDENT_REPORT_ID throw; that ends the scan
                    // but keeps the ids already added.
                    int repId = (Integer) r.get("DEPENDENT_REPORT_ID");
                    reportIds.add(repId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return reportIds;
    }

    /**
     * Inserts a Started generation row and returns its REPORT_GENERATION_ID, or null when the
     * insert fails.
     */
    public static Long addReportGenerationDetails(JSONObject reportProps) {
        Long ret = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(REPORT_GEN_TABLE);
            r.set("USER_ID", reportProps.get("USER_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            // GENERATION_TIME is the wall-clock time in milliseconds when the run is registered;
            // the cleanup methods compare generations by this value.
            r.set("GENERATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", "Started");
            // GRAPH_ID is needed only for graph runs. When IS_GRAPH is true and GRAPH_ID is
            // missing, getLong throws, no row is written and null is returned.
            r.set("IS_GRAPH", reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"));
            if (reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH")) {
                r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
            }
            r.set("O365_ACCOUNT_ID", reportProps.get("O365_ACCOUNT_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The id is read from the row after add, which relies on the add filling in the
            // generated key.
            ret = (Long) r.get("REPORT_GENERATION_ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportProps.opt("REPORT_ID") + " Exception Message=" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Fetches the O365Reports rows with this REPORT_NAME. Returns null only when the fetch throws;
     * otherwise it returns a DataObject that may be empty.
     */
    public static DataObject getReportDetails(String reportName) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_NAME");
            Criteria criteria = new Criteria(col, reportName, 0);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportName + " Exception Message=" + e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Same as the name lookup but keyed by REPORT_ID; null only when the fetch throws.
     */
    public static DataObject getReportDetails(Long reportId) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, 0);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return dataObj;
    }
    
    /**
     * Copies the report row's columns into object, creating it when null, and returns it. When no
     * row exists, object is returned untouched, which may be null.
     */
    public static JSONObject getReportDetails(Long reportId, JSONObject object) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, 0);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(REPORT_TABLE);
                if (object == null) {
                    object = new JSONObject();
                }
                DBUtil.rowToJson(r, object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return object;
    }

    /**
     * Returns the REPORT_ID for a name, or null when no row matches or the lookup fails.
     * syncOffice365Accounts and refreshImmutableIds put this value straight into report props.
     */
    public static Long getReportId(String reportName) {
        DataObject dataObj = null;
        Long reportId = null;
        try {
            Column col = Column.getColumn("O365Reports", "REPORT_NAME");
            Criteria criteria = new Criteria(col, reportName, 0);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
            Row reportRow = dataObj.getFirstRow(REPORT_TABLE);
            reportId = (Long) reportRow.get("REPORT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportId;
    }

    /**
     * Writes one result row per guid for the generation, each tagged with objectType. Unlike
     * checkAndAddReportResultList it does not look for rows already stored; an empty collection
     * adds no rows.
     */
    public static void addReportResultList(Long generationId, String resultTableName, Collection<String> guids, String tableKey, String objectType) {
        try {
            DataObject dataObject = new WritableDataObject();
            for (String guid : guids) {
                Row row = new Row(resultTableName);
                row.set("REPORT_GENERATION_ID", generationId);
                row.set(tableKey, guid);
                row.set("OBJECT_TYPE", objectType);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistenceLite().update(dataObject);
            logger.log(Level.FINE, " Updating total count of :" + guids.size());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Adds result rows only for guids not yet stored under this generation. It loads the
     * generation's rows whose key is in the guid set, then probes that in-memory result for each
     * guid. Example: stored {a, b} and guids {b, c} add one row, for c. OBJECT_TYPE is not set on
     * these rows.
     */
    public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids) {
        try {
            String[] objectIds = guids.toArray(new String[guids.size()]);
            Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, 8);
            Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            c = c.and(crit);

            DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, c);
            for (String guid : guids) {
                Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, 0));
                if (r == null) {
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set(tableKey, guid);
                    dataObject.addRow(row);
                }
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
        }
    }

    /**
     * Returns the generation's row, or null when the lookup throws.
     */
    public static Row getGeneratedReportDetails(Long generationId) {
        Row desc = null;
        try {
            Column col = Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col, generationId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(REPORT_GEN_TABLE, criteria);
            desc = dataObj.getRow(REPORT_GEN_TABLE);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_GENERATION_ID=" + generationId + " Exception Message=" + e.getMessage(), e);
        }
        return desc;
    }

    /**
     * Availability is judged on the newest generation of the report for this user and account, as
     * chosen by getGenerationId.
     */
    public static Boolean isDataAvailable(Long reportId, Long userId, Long accountId) {
        return isDataAvailable(getGenerationId(reportId, userId, accountId));
    }

    /**
     * True when at least one O365ObjectReportResult row exists for the generation; false when none
     * exist or the query fails.
     */
    public static Boolean isDataAvailable(Long generationId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365ObjectReportResult", crit);
            if (!dObj.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Returns the newest generation id for the report, user and account, or null when there is
     * none. Rows are sorted on REPORT_GENERATION_ID with the ascending flag off, so the first row
     * has the highest id. The choice is by id, not by GENERATION_TIME or status.
     */
    public static Long getGenerationId(Long reportId, Long userId, Long accountId) {
        Long generationId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, 0));
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", crit);
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            dObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("O365ReportGenerationDetails");
                generationId = (Long) row.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return generationId;
    }

    public static void syncOffice365Accounts() throws Exception {
        syncOffice365Accounts(null);
    }

    /**
     * Queues a fixed list of 16 reports for every account as the default admin user. It then
     * starts REST API report generation for accounts whose AZURE_AD_APP_STATUS is SUCCESS or
     * UPDATE_PERMISSIONS, compared without case. A null argument loads all accounts; an empty or
     * null list returns at once.
     */
    public static void syncOffice365Accounts(JSONArray accounts) throws Exception {
        if (accounts == null) {
            accounts = Office365Handler.getAccounts();
        }
        if (accounts == null || accounts.length() == 0) {
            return;
        }
        Long adminUserId = RoleHandler.getDefaultAdminUserId();
        String[] reportNames = {"O365_MAILBOXES", "LICENSE_DETAILS", "MOBILE_DEVICES", "ALL_USERS", "ALL_GROUPS",
            "DISTRIBUTION_LIST_LAST_ACTIVITY", "EXCHANGE_USERS", "DISTRIBUTION_MAIL_STATISTICS", "DISTRIBUTION_GROUP",
            "O365_GROUPS", "DYNAMIC_DISTRIBUTION_GROUPS", "MAIL_TRAFFIC_SUMMARY", "GROUP_MEMBERS", "MAILBOX_RETENTION_POLICY_DETAILS", "DELETED_USERS", "CUSTOM_ALL_USERS"};
        for (int i = 0; i < accounts.length(); i++) {
            Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
            for (int j = 0; j < reportNames.length; j++) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountId);
                reportProps.put("USER_ID", adminUserId);
                reportProps.put("IS_GRAPH", false);
                // A name without a report gives null, and org.json's put then drops REPORT_ID.
                // executeReport fails on that key and logs it, and the loop continues with the
                // next name.
                reportProps.put("REPORT_ID", getReportId(reportNames[j]));
                logger.log(Level.FINE, "Sync Report Props: {0}", reportProps);
                // A 5 second pause comes before every report, so each account keeps the calling
                // thread busy for at least 16 × 5 = 80 seconds before its REST reports start.
                Thread.sleep(5000);
                executeReport(reportProps);
            }
            String azureAdAppStatus = accounts.getJSONObject(i).optString("AZURE_AD_APP_STATUS");
            if (azureAdAppStatus.equalsIgnoreCase("SUCCESS") || azureAdAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS")) {
                // generateRestAPIReports runs on its own thread, so this loop moves to the next
                // account without waiting for those reports.
                generateRestAPIReports(accountId);
            }
        }
    }

    /**
     * Runs the IMMUTABLE_IDS report (objectClass User, any case) or GROUPS_DIR_SYNC (any other
     * value) on the calling thread instead of through the pool. It builds props much as
     * executeReport does, creates the listener by reflection from CLASS_NAME and runs it.
     * Afterwards it waits until the report is no longer marked running. Without credentials it
     * only logs; a null objectClass throws and is logged.
     */
    public static void refreshImmutableIds(Long accountId, String objectClass) {
        try {
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", accountId);
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            reportProps.put("USER_ID", adminUserId);
            reportProps.put("IS_GRAPH", false);
            Long reportId = objectClass.equalsIgnoreCase("User") ? getReportId("IMMUTABLE_IDS") : getReportId("GROUPS_DIR_SYNC");
            reportProps.put("REPORT_ID", reportId);
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId, adminUserId);
            if (credentials != null) {
                reportProps.put("CREDENTIALS", credentials);
                DataObject dataObject = getReportDetails(reportId);
                Row reportRow = dataObject.getFirstRow(REPORT_TABLE);
                String listenerClass = (String) reportRow.get("CLASS_NAME");
                reportProps.put("CLASS_NAME", listenerClass);
                // The generation row is written before the listener is built, so its id can be set
                // both on the listener and in props.
                Long generationId = addReportGenerationDetails(reportProps);
                reportProps.put("GENERATION_ID", generationId);
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials);
                reportProps.put("SESSION_INFO", sessionInfo);
                reportProps.put("SESSION_TYPE", O365SessionHandler.SessionType.RESTAPI);
                reportProps.put("OBJECT_CLASS", objectClass);
                Class classToInvoke = Class.forName(listenerClass);
                // The class named in CLASS_NAME must implement ReportTask and have an accessible
                // no-argument constructor; otherwise newInstance or the cast throws and the
                // exception is logged.
                ReportTask listener = (ReportTask) classToInvoke.newInstance();
                listener.setGenerationId(generationId);
                listener.setAccountId(accountId);
                listener.setLoginId(adminUserId);
                JSONObject reportJSON = DBUtil.rowToJson(reportRow);
                listener.init(reportJSON);
                listener.setReportJob(new ReportsJob(reportJSON.getString("DISPLAY_NAME"), reportId, adminUserId, accountId, false));
                listener.executeTask(reportProps);
                boolean isCompleted = false;
                // The running mark is added after executeTask returns. The loop then polls every
                // 200 ms and ends once the mark is gone under the _REPORT key.
                AbstractListener.addRunningReportForUser(adminUserId, accountId, reportId, false);
                while (!isCompleted) {
                    if (AbstractListener.isReportRunningForUser(adminUserId, accountId, reportId, "_REPORT")) {
                        Thread.sleep(200);
                    } else {
                        isCompleted = true;
                    }
                }
            } else {
                logger.log(Level.INFO, "Invalid Credentials to refresh immutable Ids");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
    
    /**
     * Removes a report in three steps: from schedules, then its graph model when one is linked,
     * then its O365Reports row. Each table step loads the whole table, removes the matching rows
     * in memory and writes the change with update. Exceptions reach the caller, and steps already
     * done stay done.
     */
    public static void deleteReport(Long reportId) throws Exception{
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        ScheduleHandler.deleteReportFromSchedule(reportId, 0);
        
        if (graphModelForReport.has("model_id")) {

            Long graphModelId = graphModelForReport.getLong("model_id");

            DataObject graphObj=CommonUtil.getPersistence().get("O365GraphModels",(Criteria)null);
            c=new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),graphModelId,0);
            graphObj.deleteRows("O365GraphModels",c);
            CommonUtil.getPersistence().update(graphObj);
        }

        DataObject repObj=CommonUtil.getPersistence().get("O365Reports",(Criteria)null);
        c=new Criteria(Column.getColumn("O365Reports","REPORT_ID"),reportId,0);
        repObj.deleteRows("O365Reports",c);
        CommonUtil.getPersistence().update(repObj);
    }
    
    /**
     * Counts rows by wrapping the query as derived table COUNT_TABLE and selecting COUNT(*) from
     * it, so the caller's joins and criteria still apply. Returns 0 when the query fails.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Sort columns are removed from a clone so the caller's query keeps its order; they
            // are removed from the last one backwards so none is skipped.
            SelectQuery derivedQuery = (SelectQuery) query.clone();
            for (int k = derivedQuery.getSortColumns().size() - 1; k >= 0; k--) {
                derivedQuery.removeSortColumn((SortColumn) derivedQuery.getSortColumns().get(k));
            }
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            // The count query yields a single row; the loop keeps the last value read.
            while (dataSet.next()) {
                count = (int) dataSet.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }
    
    /**
     * Prunes result rows across each report hierarchy, one distinct OBJECT_TYPE and
     * OBJECT_TYPE_DETAILS pair at a time. For a pair it gathers the same-type reports (child),
     * their parents' peers (parent1) and the next level (parent2). It then takes each level's
     * latest successful generation time per account and keeps results only at the newest level and
     * those above it. A pair that fails is logged and the next pair is still processed.
     */
    public static void cleanObjectReportBasedResults() {
        Connection connection = null;
        DataSet dataset = null,reportSet = null;
        try {
            logger.log(Level.FINE, "cleanObjectReportBasedResults");
            //Delete all objectresults that are not in latest BaseSCR,L1SCR,L2SCR
            // select all object_type,object_type_details from O365Reports;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            reportSet = relationalAPI.executeQuery(selectQuery, connection);
            //Traverse through each type
            while (reportSet.next()) {
                try {
                    Criteria criteria = null;
                    // A null type or details value is left out of the criteria; when both are null
                    // the pair is skipped.
                    if (reportSet.getValue(1) != null) {
                        criteria = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"), reportSet.getValue(1).toString(), 0);
                    }
                    if (reportSet.getValue(2) != null) {
                        criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"), reportSet.getValue(2).toString(), 0));
                    }
                    if (criteria != null) {

                        Table baseTable = Table.getTable("O365Reports");
                        Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
                        Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
                        Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
                        Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");
                        Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
                        Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
                        Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");
                        // Uses the same join chain as getParentAndSiblingReports, grouped on the
                        // three id columns so that each id combination comes back once.
                        SelectQuery query = new SelectQueryImpl(baseTable);
                        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 2));
                        query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, 1));
                        query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
                        query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 1));
                        query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, 1));
                        query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
                        query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 1));
                        query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        query.addSortColumn(new SortColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"), false));
                        query.setCriteria(criteria);

                        logger.log(Level.FINE, "cleanObjectReportBasedResults Query : {0}", relationalAPI.getSelectSQL(query));
                        dataset = relationalAPI.executeQuery(query, connection);
                        // child collects base peers, parent1 the level-one peers and parent2 the
                        // level-two peers. An id found at several levels stays in each of those
                        // sets.
                        HashSet<Long> child = new HashSet<>(),parent1 = new HashSet<>(),parent2 = new HashSet<>();
                        while (dataset.next()) {
                            Long bR = (Long) dataset.getValue(1);
                            Long L1=null,L2=null;
                            child.add(bR);
                            if (dataset.getValue(2) != null) {
                                L1 = (Long) dataset.getValue(2);
                                parent1.add(L1);
                            }
                            if (dataset.getValue(3) != null) {
                                L2 = (Long) dataset.getValue(3);
                                parent2.add(L2);
                            }
                        }
                        // Each map goes from account id to that level's latest SUCCESS generation
                        // time. A level with no successful run for an account has no entry for it.
                        HashMap childGen = getMaxGenTimeForReports(child, connection);
                        HashMap parent1Gen = getMaxGenTimeForReports(parent1, connection);
                        HashMap parent2Gen = getMaxGenTimeForReports(parent2, connection);

                        // Compare parent1Gen,parent2Gen,childGen for each account id and take the max of all 
                        // and clear everything else but that max
                        Iterator childAcc = childGen.keySet().iterator();
                        // Only accounts with a successful child generation are visited; accounts
                        // that appear only at parent levels are not pruned by this loop.
                        while (childAcc.hasNext()) {
                            Long accId = (Long) childAcc.next();
                            // A missing parent level counts as -1, and keepLatestReportGeneration
                            // does nothing for -1.
                            Long val1 = (Long) childGen.get(accId), val2 = -1L, val3 = -1L;
                            if (parent1Gen.containsKey(accId)) {
                                val2 = (Long) parent1Gen.get(accId);
                            }
                            if (parent2Gen.containsKey(accId)) {
                                val3 = (Long) parent2Gen.get(accId);
                            }
                            // Example: child 100, parent1 200 and no parent2 give max 200, equal
                            // to val2. All child results are cleared, parent1 keeps its latest
                            // generation, and parent2 is skipped because val3 is -1. When child
                            // ties with a parent, the first branch wins and every level keeps its
                            // latest.
                            Long max = Math.max(Math.max(val1, val2), val3);
                            if (max.equals(val1)) {

                                keepLatestReportGeneration(accId, child, val1);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            } else if (max.equals(val2)) {

                                clearAllReportGeneration(accId, child);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            } else {

                                clearAllReportGeneration(accId, child);
                                clearAllReportGeneration(accId, parent1);
                                keepLatestReportGeneration(accId, parent2, val3);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                } finally {
                    // Each pair's data set is closed inside the loop, while the shared connection
                    // stays open for the next pair.
                    DBUtil.safeClose(dataset);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, reportSet);
        }
    }

    /**
     * Deletes O365ObjectReportResult rows for this account's generations of the given reports
     * whose GENERATION_TIME compares to gentTime under operator 7. The SQL note in
     * cleanObjectReportResults writes that same comparison as GENERATION_TIME < max. Nothing
     * happens for an empty set or a gentTime of -1.
     */
    public static void keepLatestReportGeneration(Long accId, Set reports, Long gentTime) {
        try {
            if (reports.size() > 0 && gentTime != -1) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), 8);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, 0));
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), gentTime, 7));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                // Generation ids come from a subquery inside the delete, so the matching happens
                // in the database in one statement.
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);

                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, 8));
                CommonUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Works like keepLatestReportGeneration without the time condition: every result row of the
     * account's generations for these reports is deleted.
     */
    public static void clearAllReportGeneration(Long accId, Set reports) {
        try {
            if (reports.size() > 0) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), 8);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, 0));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);

                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, 8));
                CommonUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes result rows of every generation whose report has an O365ReportTableDetails row with
     * JOIN_TYPE -1, for all accounts. Two nested subqueries do this: first the report ids, then
     * their generation ids.
     */
    public static void cleanLogBasedReportGen() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), (long) -1, 0));

            DerivedColumn derivedColumn = new DerivedColumn("REPORT_ID", query);
            SelectQuery reportGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            reportGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            reportGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), derivedColumn, 8));

            derivedColumn = new DerivedColumn("REPORT_GENERATION_ID", reportGen);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), derivedColumn, 8));
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes the result rows of every generation of the account, whatever the report or status.
     */
    public static void removeAllObjectReportResult(Long accId) {
        try {

            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, 0);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            subQuery.setCriteria(c);
            subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);

            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, 8));
            CommonUtil.getPersistence().delete(deleteQuery);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns a map from account id to the latest GENERATION_TIME of SUCCESS generations among the
     * given reports. It uses the caller's connection and closes only its own data set. Rows with a
     * null account or time are skipped, and on failure the map is returned as filled so far,
     * possibly empty.
     */
    public static HashMap<Long, Long> getMaxGenTimeForReports(Set reports, Connection connection) {
        HashMap<Long, Long> reportGen = new HashMap<>();
        DataSet dataSet = null;
        try {
            //select O365_ACCOUNT_ID, max(GENERATION_TIME) MAX_GEN_TIME from O365ReportGenerationDetails where O365ReportGenerationDetails.STATUS = 'SUCCESS' group by O365_ACCOUNT_ID;

            //select all the reportgeneration ids of base scr and corresponding l1 and l2
            SelectQuery childGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_GEN_TIME");

            childGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.addSelectColumn(col);
            childGen.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));

            // Operator 12 with SUCCESS is what the note above writes as STATUS = 'SUCCESS'; the
            // second condition limits rows to the given report ids.
            childGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 12).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), 8)));

            dataSet = RelationalAPI.getInstance().executeQuery(childGen, connection);
            while (dataSet.next()) {
                if (dataSet.getValue("O365_ACCOUNT_ID") != null && dataSet.getValue("MAX_GEN_TIME") != null) {
                    reportGen.put(dataSet.getAsLong("O365_ACCOUNT_ID"), dataSet.getAsLong("MAX_GEN_TIME"));
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(dataSet);
        }
        return reportGen;
    }
    
      /**
       * For each report, user and account, keeps only the results of the latest successful
       * generation, then runs the hierarchy and log-based cleanups. Each grouped row triggers one
       * delete whose subquery selects the generations of that triple with times compared to
       * MAX_VAL, as in the SQL note below. The subquery does not filter on status.
       */
      public static void cleanObjectReportResults() {
        DataSet dataSet = null;
        Connection connection=null;
        try {
            // select REPORT_ID,USER_ID,O365_ACCOUNT_ID,max(GENERATION_TIME) MAX_VAL from O365ReportGenerationDetails where STATUS = 'SUCCESS' group by REPORT_ID,USER_ID,O365_ACCOUNT_ID;
            String[] columnList = {"REPORT_ID", "USER_ID", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_VAL");
            query.addSelectColumn(col);
            query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", columnList));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "USER_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 12));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // The do-while after a first next() handles the first row. An empty grouping deletes
            // nothing here, but the two cleanups below still run.
            if (dataSet.next()) {
                do {

                    // select REPORT_GENERATION_ID from O365ReportGenerationDetails where REPORT_ID=redportid and USER_ID=userid and O365_ACCOUNT_ID=orgid and GENERATION_TIME<mtnum;
                    Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), dataSet.getValue("USER_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dataSet.getValue("REPORT_ID"), 0));
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), dataSet.getValue("O365_ACCOUNT_ID"), 0));
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), dataSet.getValue("MAX_VAL"), 7));
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                    subQuery.setCriteria(c);
                    subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                    DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                    DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                    deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, 8));
                    CommonUtil.getPersistence().delete(deleteQuery);
                } while (dataSet.next());

            }
            // Both cleanups run after the per-triple deletes and do not use this method's
            // connection.
            ReportHandler.cleanObjectReportBasedResults();
            ReportHandler.cleanLogBasedReportGen();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally{
            DBUtil.safeClose(connection,dataSet);
        }
    }

    /**
     * Labels are localized with the default resource bundle.
     */
    public static String getSelectUIAttributes(Long reportId, String navDetails) {
        return getSelectUIAttributes(reportId, navDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one page, as a JSON string, of the selectable attributes of the report's base table.
     * navDetails supplies RECORDS_PER_PAGE, PAGE_NAVIGATION, TOTAL_COUNT, SORT_TYPE and an
     * optional SEARCH_QUERY. The navigation object is returned with START_COUNT, END_COUNT and
     * adjusted counts. eSTATUS true marks an empty result. Null is returned when any step throws,
     * including when SORT_TYPE is absent.
     */
    public static String getSelectUIAttributes(Long reportId, String navDetails, ADSResourceBundle rb) {
        JSONObject dataModel = null;
        JSONArray cols = null,colIds=null;
        DataSet dataSet=null;
        Connection connection=null;
        try {
            // The header has one column with a localized label, and search entries address it by
            // position.
            JSONArray headerNames = new JSONArray("[{\"CLIENT_VALUE\":\""+rb.getString("o365.common.text.attribute_name")+"\",\"SERVER_VALUE\":\"COLUMN_DISPLAY_NAME\"}]");
            JSONObject navigation = new JSONObject(navDetails);
            int totalCount = 0;
            Boolean nototalcount = true;
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0));
            String tableName = "O365ReportColumnDetails";
            String DefaulttableName = dObj.getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "RESULT_TABLE_NAME"), DefaulttableName, 0));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_SELECTABLE"), true, 0));
            // Page values arrive as strings and are parsed; a non-numeric value throws, and null
            // is returned.
            recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
            pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;
            // A TOTAL_COUNT sent by the client is reused only when no search is active; otherwise
            // the count is queried.
            if (!navigation.has("SEARCH_QUERY") && navigation.has("TOTAL_COUNT")) {
                totalCount = Integer.parseInt(navigation.getString("TOTAL_COUNT"));
                nototalcount = false;
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            if (nototalcount) {
                SelectQuery query1 = new SelectQueryImpl(Table.getTable(tableName));
                query1.addSelectColumn(new Column(tableName, "COLUMN_ID"));
                query1.setCriteria(crit);
                totalCount = getQueryResultCount(query1);
            }
            // Page clamping example: 53 columns at 25 per page give maxPageNav 2. Page -1 or 9
            // becomes 3, because 53 % 25 = 3 is not zero. Page 0 becomes 1. A RECORDS_PER_PAGE of
            // 0 throws on the division, and null is returned.
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == 0) {
                pageNav = 1;
            }
            if (pageNav == -1 || pageNav > maxPageNav) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // startCount is the 1-based index of the page's first row; page 3 at 25 per page gives
            // 1 + 75 - 25 = 51.
            startCount = 1 + (recPerPage * pageNav) - recPerPage;


            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // SORT_TYPE is the ascending flag for COLUMN_DISPLAY_NAME. The sort runs on the stored
            // name key, not on the localized label that is shown.
            Boolean sort = navigation.getBoolean("SORT_TYPE");
            String[] columnList = {"COLUMN_ID", "COLUMN_DISPLAY_NAME", "IS_VISIBLE","COLUMN_INDEX"};
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), sort);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            dataModel = new JSONObject();
            dataSet = relationalAPI.executeQuery(query, connection);
            cols = new JSONArray();
            colIds = new JSONArray();
            if (dataSet.next()) {
                do {
                    JSONObject colsDetails = new JSONObject(); 
                    JSONArray colDataArray = new JSONArray();
                    colsDetails.put("ID", dataSet.getValue("COLUMN_ID"));
                    // COLUMN_DISPLAY_NAME holds a resource key, localized once for the id info and
                    // once for the row cell; both lists line up by index.
                    colsDetails.put("COLUMN_NAME", rb.getString((String)dataSet.getValue("COLUMN_DISPLAY_NAME")));
                    colsDetails.put("COLUMN_INDEX", dataSet.getValue("COLUMN_INDEX"));
                    colsDetails.put("COLUMN_VISIBLE", dataSet.getValue("IS_VISIBLE"));
                    colsDetails.put("VISIBLE", false);
                    colIds.put(colsDetails);
                    colDataArray.put(new JSONObject("{\"COLUMN_DATA\":\"" +rb.getString((String)dataSet.getValue("COLUMN_DISPLAY_NAME")) + "\"}"));
                    cols.put(colDataArray);
                } while (dataSet.next());

                JSONArray searchColumn = new JSONArray();
                JSONArray searchColIds = new JSONArray();
                // Search runs over all columns before paging. For each search term, every row
                // whose cell at SEARCH_INDEX contains the value, ignoring case, is appended, and
                // totalCount counts the appended rows. The page is then computed again. Example:
                // the value mail keeps labels such as Mailbox Size and Primary Mail.
                if (navigation.has("SEARCH_QUERY") && navigation.getJSONArray("SEARCH_QUERY").length() > 0) {
                    totalCount = 0;
                    JSONArray searchArray = navigation.getJSONArray("SEARCH_QUERY");
                    for(int k=0;k<searchArray.length();k++){
                        String search = searchArray.getJSONObject(k).getString("SEARCH_VALUE").toLowerCase();
                        // The entered value is written back into the header so the client can show
                        // it again.
                        headerNames.getJSONObject(k).put("VALUE",searchArray.getJSONObject(k).getString("SEARCH_VALUE"));
                        for(int j=0;j<cols.length();j++){
                            JSONObject tempObj = cols.getJSONArray(j).getJSONObject(searchArray.getJSONObject(k).getInt("SEARCH_INDEX"));
                            if(tempObj.getString("COLUMN_DATA").toLowerCase().contains(search)){
                                totalCount++;
                                searchColumn.put(cols.getJSONArray(j));
                                searchColIds.put(colIds.getJSONObject(j));
                            }
                        }
                    }
                    // Page 0 needs no reset here, because the first clamp already turned it into
                    // 1.
                    maxPageNav = totalCount / recPerPage;
                    if (pageNav == -1 || pageNav > maxPageNav) {
                        pageNav = (totalCount % recPerPage == 0) ? maxPageNav : maxPageNav + 1;
                    }
                    startCount = 1 + (recPerPage * pageNav) - recPerPage;
                } else {
                    searchColumn = cols;
                    searchColIds = colIds;
                }
                cols = new JSONArray();
                colIds = new JSONArray();
                if (totalCount > 0) {
                    // Copies zero-based indices from startCount-1 up to min(startCount +
                    // recPerPage - 1, totalCount). With 53 rows on page 3 that is indices 50 to
                    // 52, three rows.
                    for (int k = startCount-1; k < (startCount + recPerPage - 1 > totalCount ? totalCount : (startCount + recPerPage - 1)); k++) {
                        JSONArray tempObj = searchColumn.getJSONArray(k);
                        cols.put(tempObj);
                        colIds.put(searchColIds.getJSONObject(k));
                        endCount++;
                    }

                    dataModel.put("HEADER_NAMES", headerNames);
                    dataModel.put("ID_INFO", colIds);
                    dataModel.put("ROWS", cols);
                    navigation.put("START_COUNT", startCount);
                    // END_COUNT is the number of rows on earlier pages plus the rows copied: 50 +
                    // 3 = 53 in the example above.
                    navigation.put("END_COUNT", ((recPerPage * pageNav) - recPerPage) + endCount);
                    navigation.put("TOTAL_COUNT", totalCount);
                    navigation.put("RECORDS_PER_PAGE", recPerPage);
                    navigation.put("PAGE_NAVIGATION", pageNav);
                    dataModel.put("NAVIGATION", navigation);
                } else {
                    dataModel.put("eSTATUS", true);
                }
            } else {
                dataModel.put("eSTATUS", true);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally{
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel != null ? dataModel.toString() : null;
    }
    
    /**
     * Saves the attribute columns a user selected for a report and returns the resulting
     * selection. selListString is a JSON array of COLUMN_IDs. A type of DUPLICATE or EMPTY first
     * clears every saved selection flag. With no saved rows, one row is created for each
     * selectable base-table column, selected when its id is in the list. Otherwise the listed ids
     * are switched on and the other saved flags are left as they are.
     */
    public static String addOrUpdatedSelChoice(Long reportId, Long userId, String selListString, String type ) {
        JSONObject dataModel=null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            JSONArray selList = new JSONArray(selListString);
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportCustomColumns", crit);
            
            if (type.equalsIgnoreCase("DUPLICATE") || type.equalsIgnoreCase("EMPTY")) {
                // The cleared flags are written at once, before the new selection is applied.
                dObj.set("O365ReportCustomColumns","IS_ATTRIB_SELECTED",false);
                CommonUtil.getPersistence().update(dObj);
            }
            if (dObj.isEmpty()) {
                // The report's BASE_TABLE_NAME limits the seeded columns to the same set that
                // getSelectUIAttributes lists.
                String defaultTableName = CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0)).getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
                Criteria repCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), defaultTableName, 0));
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SELECTABLE"), true, 0));

                String[] columnList = {"COLUMN_ID", "IS_VISIBLE","COLUMN_INDEX"};
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList));
                query.setCriteria(repCrit);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    Row r = new Row("O365ReportCustomColumns");
                    r.set("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                    r.set("REPORT_ID", reportId);
                    r.set("USER_ID", userId);
                    // An id counts as selected when it is an element of the requested list.
                    r.set("IS_ATTRIB_SELECTED", containsId(selList, dataSet.getAsString("COLUMN_ID")));
                    r.set("COLUMN_INDEX",dataSet.getAsLong("COLUMN_INDEX"));
                    r.set("IS_VISIBLE",dataSet.getAsBoolean("IS_VISIBLE"));
                    dObj.addRow(r);
                }
            } else {
                for (int i = 0; i < selList.length(); i++) {
                    Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), selList.get(i), 0);
                    // A selected id with no saved row makes r1 null and throws, which is logged,
                    // and null is returned.
                    Row r1 = dObj.getRow("O365ReportCustomColumns", cnew);
                    r1.set("IS_ATTRIB_SELECTED", true);
                    dObj.updateRow(r1);
                }
            }
            CommonUtil.getPersistence().update(dObj);
            dataModel = new JSONObject();
            // The response is read back through ReportsActionHandler.getLastSelectedAttributes,
            // which receives only reportId.
            JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);
            dataModel.put("SEL_COL_IDS", reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES", reportDetails.get("NAMES_SELECTED"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }  finally{
            DBUtil.safeClose(connection, dataSet);
        }
        // After a logged exception dataModel is null, and null is returned.
        return dataModel != null ? dataModel.toString() : null;
    }

    /**
     * True when some element's string form equals id; a null id gives false. Example: list [12,
     * "15"] with id "12" matches the first element, because optString turns 12 into "12".
     */
    private static boolean containsId(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            if (id != null && id.equals(list.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes through the thread pool's status for the report and account.
     */
    public static int getreportStatus(long reportId, long accountId) {
        return ReportsThreadPool.getreportStatus(reportId, accountId);
    }

    /**
     * Labels are localized with the default resource bundle.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails) {
        return getSelectLicenses(reportId, accountId, navDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }


    /**
     * Builds a license picker from the enabled license rows of an account, or of all accounts when
     * accountId is null. The SUBSCRIPTIONS JSON of each row is expanded into one row per service
     * key, with ID "service;LICENSE". With FETCH_ALL, all id infos are returned unpaged under
     * COLUMNS; otherwise rows are searched, sorted and paged. Exceptions are logged and null is
     * returned.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails, ADSResourceBundle rb) {
        DataSet dataSet=null;
        Connection connection=null;
        try {
            
            JSONArray headerNames = new JSONArray("[{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.col_name.services")+"\",\"SERVER_VALUE\":\"COLUMN_DISPLAY_NAME\"},"
                    + "{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.col_name.licenses")+"\",\"SERVER_VALUE\":\"COLUMN_DISPLAY_NAME\"}]");
            JSONObject navigation = new JSONObject(navDetails);
            int totalCount = 0;
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            //select OBJECT_ID, SUBSCRIPTIONS, O365_ACCOUNT_ID from O365ServiceLicenseDetails where SUBSCRIPTIONS IS NOT NULL AND STATUS = "Enabled" AND O365_ACCOUNT_ID = <accountId>;
            String tableName = "O365ServiceLicenseDetails";
            String[] columnList = {"OBJECT_ID", "SUBSCRIPTIONS", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // Per the SQL note above, SUBSCRIPTIONS must be non-null and STATUS must be Enabled.
            Criteria licCrit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "SUBSCRIPTIONS"), null, 1);
            licCrit = licCrit.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "STATUS"), "Enabled", 0));
            if (accountId != null) {
                licCrit = licCrit.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, 0));
            }
            
            query.setCriteria(licCrit);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            //        Executing query
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray license = new JSONArray();
            JSONArray licenseIdInfo = new JSONArray();
            JSONObject dataModel = new JSONObject();
            ArrayList<String> services = new ArrayList<>();
            
            // SORT_COLUMN 0 sorts by the service label; any other value, or none, sorts by the
            // license label.
            Boolean sortColumn = navigation.has("SORT_COLUMN") && navigation.getInt("SORT_COLUMN") == 0;
            
            if (dataSet.next()) {
                do {
                    String licenseName = dataSet.getAsString("OBJECT_ID");
                    // The license key is the text after the last colon, uppercased: tenant:sku_a
                    // becomes SKU_A, and a value with no colon is kept whole because lastIndexOf
                    // gives -1.
                    licenseName = licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase();
                    // Display names come from DataHandler's SKU mapping and are then localized
                    // through the bundle.
                    String colLicName=rb.getString(DataHandler.getDispNameForAccountSKU(licenseName));
                    JSONObject subscriptions = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));
                    Iterator<String> sampleItr = subscriptions.keys();
                    while (sampleItr.hasNext()) {
                        String serviceName = sampleItr.next();
                        String serviceLicName=rb.getString(DataHandler.getDispNameForAccountSKU(serviceName.toUpperCase()));
                        JSONObject colsDetails = new JSONObject();
                        JSONArray colDataArray = new JSONArray();
                        colsDetails.put("ID", serviceName + ";" +licenseName );
                        colsDetails.put("COLUMN_NAME", serviceLicName);
                        colsDetails.put("VISIBLE", false);
                        colDataArray.put(new JSONObject("{\"COLUMN_DATA\":\"" +serviceLicName+ "\"}"));
                        colDataArray.put(new JSONObject("{\"COLUMN_DATA\":\"" +colLicName+ "\"}"));
                        license.put(colDataArray);
                        licenseIdInfo.put(colsDetails);
                        // services stays parallel to license, so entry i is the sort key of row i.
                        if(sortColumn){
                            services.add(serviceLicName);
                        } else {
                            services.add(colLicName);
                        }
                    }
                } while (dataSet.next());
                // FETCH_ALL returns every id info under COLUMNS, with no ROWS and no paging;
                // HEADER_NAMES is still added below.
                if (navigation.has("FETCH_ALL")) {
                    dataModel.put("COLUMNS", licenseIdInfo);
                } else {
                    //                Add filter
                    JSONArray searchColumn = new JSONArray();
                    JSONArray searchColArray = new JSONArray();
                    // A row is kept only when every term that has a SEARCH_VALUE is contained,
                    // ignoring case, in the cell at its SEARCH_INDEX (0 is service, 1 is license).
                    // Terms without a value are ignored.
                    if (navigation.has("SEARCH_QUERY") && navigation.getJSONArray("SEARCH_QUERY").length() > 0) {
                        ArrayList<String> servicetemp = new ArrayList<>();
                        JSONArray searchArray = navigation.getJSONArray("SEARCH_QUERY");
                        if(searchArray.length()>0) {
                            for (int j = 0; j < license.length(); j++) {
                                Boolean add = true;
                                for (int k = 0; k < searchArray.length(); k++) {
                                    if(searchArray.getJSONObject(k).has("SEARCH_VALUE")) {
                                        headerNames.getJSONObject(k).put("VALUE",searchArray.getJSONObject(k).getString("SEARCH_VALUE"));
                                        add = add && (license.getJSONArray(j).getJSONObject(searchArray.getJSONObject(k).getInt("SEARCH_INDEX")).getString("COLUMN_DATA").toLowerCase().contains(searchArray.getJSONObject(k).getString("SEARCH_VALUE").toLowerCase()));
                                    }
                                }
                                if (add) {
                                    searchColumn.put(license.getJSONArray(j));
                                    searchColArray.put(licenseIdInfo.getJSONObject(j));
                                    if (sortColumn) {
                                        servicetemp.add(license.getJSONArray(j).getJSONObject(0).getString("COLUMN_DATA"));
                                    } else {
                                        servicetemp.add(license.getJSONArray(j).getJSONObject(1).getString("COLUMN_DATA"));
                                    }
                                }
                            }
                        }
                            // The sort keys are swapped for servicetemp so they stay parallel to
                            // the filtered rows.
                            services = servicetemp;
                    } else {
                        searchColumn = license;
                        searchColArray = licenseIdInfo;
                    }

//            Sorting
                    JSONArray tempCol = new JSONArray();
                    JSONArray tempColIds = new JSONArray();
                    // A TreeMap groups row indices by sort key. SORT_TYPE false reverses the key
                    // order, and rows with the same key keep their original order. Example: keys
                    // [B, A, B] give A→[1] and B→[0,2], so rows come out in the order 1, 0, 2.
                    Map<String, ArrayList<Integer>> map =(navigation.has("SORT_TYPE") && !navigation.getBoolean("SORT_TYPE"))?new TreeMap<>(Collections.reverseOrder()):new TreeMap<>();
                    for (int i = 0; i < services.size(); i++) {
                        if (map.containsKey(services.get(i))) {
                            ArrayList<Integer> l = map.get(services.get(i));
                            l.add(i);
                        } else {
                            ArrayList<Integer> l = new ArrayList<>();
                            l.add(i);
                            map.put(services.get(i), l);
                        }
                    }
                    for (String key : map.keySet()) {
                        for (int i = 0; i < map.get(key).size(); i++) {
                            tempCol.put(searchColumn.getJSONArray(map.get(key).get(i)));
                            tempColIds.put(searchColArray.getJSONObject(map.get(key).get(i)));
                        }
                    }
                    // totalCount is the filtered count, so paging happens after search and sort.
                    totalCount = searchColumn.length(); // Used for pagination
                    recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
                    pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;

                    // Paging works as in getSelectUIAttributes. Example: 30 rows at 25 per page
                    // with page -1 give page 2, startCount 26, five rows and END_COUNT 25 + 5 =
                    // 30.
                    int maxPageNav = totalCount / recPerPage;
                    if (pageNav == 0) {
                        pageNav = 1;
                    }
                    if (pageNav == -1 || pageNav > maxPageNav) {
                        if (totalCount % recPerPage == 0) {
                            pageNav = maxPageNav;
                        } else {
                            pageNav = maxPageNav + 1;
                        }
                    }
                    startCount = 1 + (recPerPage * pageNav) - recPerPage;
                    license = new JSONArray();
                    licenseIdInfo = new JSONArray();
                    if (totalCount > 0) {
                        for (int k = startCount - 1; k < (startCount + recPerPage - 1 > totalCount ? totalCount : (startCount + recPerPage - 1)); k++) {
                            JSONArray tempObj = tempCol.getJSONArray(k);
                            license.put(tempObj);
                            licenseIdInfo.put(tempColIds.getJSONObject(k));
                            endCount++;
                        }
                        dataModel.put("ID_INFO", licenseIdInfo);
                        dataModel.put("ROWS", license);
                        navigation.put("START_COUNT", startCount);
                        navigation.put("END_COUNT", ((recPerPage * pageNav) - recPerPage) + endCount);
                        navigation.put("TOTAL_COUNT", totalCount);
                        navigation.put("RECORDS_PER_PAGE", recPerPage);
                        navigation.put("PAGE_NAVIGATION", pageNav);
                        dataModel.put("NAVIGATION", navigation);
                    } else {
                        // An empty filtered result sets eSTATUS and resets navigation to zero
                        // counts on page 1.
                        dataModel.put("eSTATUS", true);
                        navigation.put("START_COUNT", 0);
                        navigation.put("END_COUNT", 0);
                        navigation.put("TOTAL_COUNT", 0);
                        navigation.put("PAGE_NAVIGATION", 1);
                        dataModel.put("NAVIGATION", navigation);
                    }
                }
            } else {
//                Empty JSONObject
                dataModel.put("eSTATUS", true);
                navigation.put("START_COUNT", 0);
                navigation.put("END_COUNT", 0);
                navigation.put("TOTAL_COUNT", 0);
                navigation.put("PAGE_NAVIGATION", 1);
                dataModel.put("NAVIGATION", navigation);
            }
            // Headers are added on every path that reaches here, including FETCH_ALL and empty
            // results.
            dataModel.put("HEADER_NAMES", headerNames);
            return dataModel;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception on fetching license popup details for Report ID:" + reportId, ex);
        } finally {
                DBUtil.safeClose(connection, dataSet);
            }
        
        
        return null;
    }

    public static JSONObject getServiceSelection() {
        return getServiceSelection(HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Returns the six service filter choices with localized labels, together with a map from each
     * service's last-activity column to its has-license column. If a later step throws, the partly
     * filled object is returned.
     */
    public static JSONObject getServiceSelection(ADSResourceBundle rb) {
        //   Add filter options for service selection
        JSONObject selectServiceLicense = null;
        try {
            selectServiceLicense = new JSONObject();
            JSONArray selectServices = new JSONArray();
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.exchange") + "\",\"SERVER_VALUE\":\"EXCHANGE_LAST_ACTIVITY_DATE\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.onedrive") + "\",\"SERVER_VALUE\":\"ONEDRIVE_LAST_ACTIVITY_DATE\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.sharepoint") + "\",\"SERVER_VALUE\":\"SHAREPOINT_LAST_ACTIVITY_DATE\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.skype") + "\",\"SERVER_VALUE\":\"SKYPE_LAST_ACTIVITY_DATE\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.yammer") + "\",\"SERVER_VALUE\":\"YAMMER_LAST_ACTIVITY_DATE\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\"" + rb.getString("o365.reports.ui_component.license.teams") + "\",\"SERVER_VALUE\":\"TEAMS_LAST_ACTIVITY_DATE\"}"));
            selectServiceLicense.put("FILTER_COLUMNS_SELECTION", selectServices);
            JSONObject filterColsVsHasCols = new JSONObject();
            filterColsVsHasCols.put("EXCHANGE_LAST_ACTIVITY_DATE", "HAS_EXCHANGE_LICENSE");
            filterColsVsHasCols.put("ONEDRIVE_LAST_ACTIVITY_DATE", "HAS_ONE_DRIVE_LICENSE");
            filterColsVsHasCols.put("SHAREPOINT_LAST_ACTIVITY_DATE", "HAS_SHARE_POINT_LICENSE");
            filterColsVsHasCols.put("SKYPE_LAST_ACTIVITY_DATE", "HAS_SKYPE_LICENSE");
            filterColsVsHasCols.put("YAMMER_LAST_ACTIVITY_DATE", "HAS_YAMMER_LICENSE");
            filterColsVsHasCols.put("TEAMS_LAST_ACTIVITY_DATE", "HAS_TEAMS_LICENSE");
            selectServiceLicense.put("FILTER_COLUMN_VS_HAS_COLUMN", filterColsVsHasCols);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return selectServiceLicense;
    }

    /**
     * True when the user has at least one O365ReportLHSPanelMenus row for the report; lookup
     * errors are thrown to the caller.
     */
    public static boolean ifUserSpecifiedReport(Long reportId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "REPORT_ID"), reportId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, 0));
        DataObject dO = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
        return dO.size("O365ReportLHSPanelMenus") > 0;
    }

    /**
     * Collects the distinct non-null REPORT_IDs from the user's panel menu rows; the set is empty
     * when there are none.
     */
    public static HashSet<Long> userSavedReports(Long userId) throws DataAccessException {
        HashSet<Long> reports = new HashSet();
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, 0);
        DataObject dO = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
        if (dO.size("O365ReportLHSPanelMenus") > 0) {
            Iterator<Row> rows = dO.getRows("O365ReportLHSPanelMenus");
            while (rows.hasNext()) {
                Row row = rows.next();
                if(row.get("REPORT_ID") != null){
                    reports.add((Long)row.get("REPORT_ID"));
                }
            }
        }
        return reports;
    }

    /**
     * Decides whether the listener's required module is present, comparing class names without
     * case. Three listener classes need no module and always pass. For the others, null
     * environment details give false. Three module-based listeners read their HAS_*_MODULE flag,
     * which is false when absent, and any other class passes with a log line.
     */
    private static Boolean isModuleAvailable(String className, Long reportId, String reportName) {
        Boolean hasRequiredModule = false;
        if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectListener")
            || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.RestAPIListener")) {
            hasRequiredModule = true;
        } else {
            JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
            if (environmentalDetails != null) {
                if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")) {
                        hasRequiredModule = environmentalDetails.optBoolean("HAS_MSOL_MODULE");
                } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")) {
                        hasRequiredModule = environmentalDetails.optBoolean("HAS_AZUREAD_MODULE");
                } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")) {
                        hasRequiredModule = environmentalDetails.optBoolean("HAS_SKYPE_MODULE");
                } else {
                    logger.log(Level.INFO, "Report Queue : Unknown listener class, hence adding report to queue. Report Id : " + reportId + " Report Name : " + reportName);
                    hasRequiredModule = true;
                }
            }
        }
        return hasRequiredModule;
    }
    
    /**
     * Starts a new thread and returns at once. That thread queues, through executeReport and as
     * the default admin user, every report whose RESTRICT_GENERATION is true. Failures inside the
     * thread are only logged.
     */
    public static void generateRestAPIReports(Long accountId) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long adminUserId = RoleHandler.getDefaultAdminUserId();
                    Criteria c = new Criteria(Column.getColumn(REPORT_TABLE, "RESTRICT_GENERATION"), true, 0);
                    DataObject reports = CommonUtil.getPersistenceLite().get(REPORT_TABLE, c);
                    Iterator<Row> it = reports.getRows(REPORT_TABLE);
                    logger.log(Level.INFO, "Generating Rest API reports for account {0}", accountId);
                    while (it.hasNext()) {
                        Row r = it.next();
                        JSONObject reportProps = new JSONObject();
                        reportProps.put("O365_ACCOUNT_ID", accountId);
                        reportProps.put("USER_ID", adminUserId);
                        reportProps.put("IS_GRAPH", false);
                        reportProps.put("REPORT_ID", r.get("REPORT_ID"));
                        executeReport(reportProps);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Returns the REST request linked to the report through REST_API_URL_PATH_ID, or null when the
     * report has no such row.
     */
    public static RestAPIRequest getRestAPIRequestByReportId(Long reportId) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365ReportRestAPIs", "REPORT_ID"), reportId, 0);
        Row r = CommonUtil.getPersistenceLite().get("O365ReportRestAPIs", c).getFirstRow("O365ReportRestAPIs");
        if (r == null) {
            return null;
        }
        return RestAPIUtil.getRestAPIRequest((Long)r.get("REST_API_URL_PATH_ID"));
    }
    
    /**
     * Builds a JSONTransformer from every report column that has a SERVER_TRANSFORMER_MODEL, keyed
     * by the column's attribute name, and returns null when no column has one. Both tables are
     * fetched in one call, and each column's attribute row is then found in memory by ATTRIB_ID.
     */
    public static JSONTransformer getJSONTransformer(Long reportId) throws Exception {
        JSONTransformer jsonTransformer = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365ReportColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), null, 1)));
        if (!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("O365ReportColumnDetails");
            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();
            while (rows.hasNext()) {
                Row r = rows.next();
                // A column whose ATTRIB_ID has no attribute row makes the name lookup below throw,
                // and the exception reaches the caller.
                Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0));
                String attrib = (String) attribute.get("ATTRIB_NAME");
                String transformerModel = (String) r.get("SERVER_TRANSFORMER_MODEL");
                // updateTransformerModel fills model and keyOrder in place, so keyOrder follows
                // the order in which the rows are returned.
                com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(attrib, transformerModel, model, keyOrder);
            }
            jsonTransformer = new JSONTransformer(model, keyOrder);
        }
        return jsonTransformer;
    }
}
