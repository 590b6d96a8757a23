/*
 * Runs and maintains the reports defined in O365Reports. executeReport reads a report row, picks
 * the listener class, writes a Started row to O365ReportGenerationDetails and queues the enriched
 * props on ReportsThreadPool, then reads back the ReportsJob placed under JOB. Each generation row
 * links a report, user and tenant to its rows in O365ObjectReportResult. Several removal methods
 * delete result rows older than the newest successful generation, following sibling and parent
 * links through O365ReportRelations. Other methods build paged JSON pick lists for the UI,
 * assemble chained RestAPIRequest objects for Graph reports, and run a one-time duplicate repair
 * over base tables, with baseTableList carrying the per-tenant table list from
 * handlingToRemoveDuplicates into handlingToRemoveDuplicatesForAccount.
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
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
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
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class gets Report details from database and use Report/ SaveResult Listeners to execute and store the result.
 */
public class ReportHandler extends Thread {

    /**
     * Maps each tenant id to the lowercased, de-duplicated base table names picked for duplicate
     * repair. handlingToRemoveDuplicates fills it before the per-account pass. Each finished table
     * is then removed from the list, and the tenant's key is dropped after its pass.
     */
    public static Map<Long, List<String>> baseTableList = new HashMap<>();

    /**
     * One row per report run. Its REPORT_GENERATION_ID keys the result rows, and its STATUS and
     * GENERATION_TIME decide which results the removal methods keep.
     */
    public static final String REPORT_GEN_TABLE = "O365ReportGenerationDetails";

    /**
     * Report definitions: listener class, object type pair, base and result tables, and identifier
     * columns.
     */
    public static final String REPORT_TABLE = "O365Reports";

    public static final String REPORT_UI_COMPONENT = "O365ReportUiComponents";

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Always reads the first report's row from the database instead of taking it from props.
     */
    public static ReportsJob executeReport(JSONObject props) {
        return executeReport(props, false);
    }

    /**
     * Queues a report and its dependent reports for background generation. Returns the ReportsJob
     * of the last one queued. Returns null when credentials are missing, a required module is
     * absent, or an exception occurs; exceptions are logged, not thrown. If a sibling report is
     * already running for any user, it returns that job instead, unless the report needs user
     * input. props must hold REPORT_ID, O365_ACCOUNT_ID and USER_ID and is changed in place. When
     * hasDBValues is true, props must also carry the report's own columns, since it stands in for
     * the first report's row.
     */
    public static ReportsJob executeReport(JSONObject props, Boolean hasDBValues) {
        Long reportId = null;
        ReportsJob reportsJob = null;
        try {
            // REPORT_ID may arrive as an Integer or a Long, so it is read through Number.
            reportId = ((Number) props.get("REPORT_ID")).longValue();
            logger.log(Level.FINE, "Report handler called.. Report ID:" + reportId);

            Long accountId = props.getLong("O365_ACCOUNT_ID");
            Long loginId = props.getLong("USER_ID");
            // The credential is fetched first but only tested after the running-job check. That
            // check can therefore return an existing job even when the credential is null.
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId, loginId);
            // Defaulting IS_GRAPH to false keeps the getBoolean below and the running-check suffix
            // from failing on a missing key.
            if (!props.has("IS_GRAPH")) {
                props.put("IS_GRAPH", false);
            }

            // The group checked for a live run is either the caller's list or the report together
            // with its siblings and the siblings of its parent and grandparent.
            List<Long> siblingReportIds = props.has("SIBLING_REPORTS_LIST") ? (List<Long>) props.get("SIBLING_REPORTS_LIST") : Arrays.asList(getParentAndSiblingReports(reportId));
            // Already running for another user: hand back the existing job
            if (AbstractListener.isReportsRunningForAnyUser(accountId, siblingReportIds, props.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT") && !ReportsActionHandler.hasUserDependentInput(reportId))
                return getReportJob(siblingReportIds, accountId, 30 * 60000L);
            // Only a non-null credential lets any report of the group be queued. Otherwise the
            // method logs and returns null.
            if (credentials != null) {
                ArrayList reportIds = null;
                // Index 0 is always reportId itself. Each DEPENDENT_REPORT_ID listed for it in
                // O365DependentReports follows.
                reportIds = (getMultiReportMap(reportId));
                // The loop runs once per entry from getMultiReportMap. Each later pass reads its
                // own report row and queues a copy of props. The JOB returned is the one set by
                // the last pass.
                for (int i = 0; i < reportIds.size(); i++) {
                    // Entries are read through Number because the primary id is a Long while
                    // dependent ids are added as Integer.
                    Long currentReportId = ((Number) reportIds.get(i)).longValue();
                    if (i > 0) {
                        // Each dependent report gets a copy of props without JOB, so the previous
                        // report's job is not read back for it. The copy still carries keys such
                        // as GENERATION_ID and CLASS_NAME from the earlier pass until the puts
                        // below replace them.
                        props = new JSONObject(props, JSONObject.getNames(props));
                        props.remove("JOB");
                        props.put("REPORT_ID", currentReportId);
                    }
                    JSONObject rowJSON;
                    // Only the first report may take its row from props. Dependent reports always
                    // read their own row.
                    if (hasDBValues && i == 0) {
                        rowJSON = props;
                    } else {
                        // The report row is read fresh from O365Reports and flattened into JSON
                        // with the table's column names as keys.
                        DataObject dataObject = getReportDetails(currentReportId);
                        Row reportRow = dataObject.getFirstRow(REPORT_TABLE);
                        rowJSON = DBUtil.rowToJson(reportRow);
                    }
                    // The stored listener class is only the default. The three checks below may
                    // replace it, and the last matching check wins.
                    String listenerClass = rowJSON.getString("CLASS_NAME");
                    JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
                    String azureAppStatus;
                    // A non-Graph report set up for RestAPIListener falls back to MSOnlineListener
                    // in one case. The tenant must have no REST API cache, or an Azure AD app
                    // status other than SUCCESS and UPDATE_PERMISSIONS. The report must also have
                    // rows in O365ReportCmdletProperties. Example: status PENDING plus one cmdlet
                    // row selects MSOnlineListener.
                    if (!((String)rowJSON.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT") && listenerClass.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.RestAPIListener") && (restAPIDetails == null ||
                            (!"SUCCESS".equalsIgnoreCase(azureAppStatus = restAPIDetails.optString("AZURE_AD_APP_STATUS", null )) && !"UPDATE_PERMISSIONS".equalsIgnoreCase(azureAppStatus) )) &&
                            !CommonUtil.getPersistenceLite().get("O365ReportCmdletProperties", new Criteria(Column.getColumn("O365ReportCmdletProperties", "REPORT_ID"), currentReportId, QueryConstants.EQUAL)).isEmpty()) {
                        listenerClass = "com.calvodex.o365.server.reports.listener.MSOnlineListener";
                        props.put("OBJECT_IDENTIFIER_ATTRIB_NAME", "ObjectId");
                    }
                    String reportName = rowJSON.getString("REPORT_NAME");
                    String objectTypeDetails = rowJSON.getString("OBJECT_TYPE_DETAILS");
                    // Mailbox statistics reports go through ExchangeObjectListener unless the
                    // object type is ARCHIVE_MAILBOX, whatever class is stored.
                    if(!rowJSON.getString("OBJECT_TYPE").equalsIgnoreCase("ARCHIVE_MAILBOX") &&  rowJSON.getString("OBJECT_TYPE_DETAILS").equalsIgnoreCase("MAILBOX_STATISTICS"))
                        listenerClass = "com.calvodex.o365.server.reports.listener.ExchangeObjectListener";
                    // When ES is enabled, the five mail-activity summary variants switch to
                    // LogsReportListener. This check runs after the others, so it overrides them.
                    if(ProductHandler.isESEnabled && (objectTypeDetails.equals("USER_MAIL_ACTIVITY_SUMMARY") || objectTypeDetails.equals("USER_TO_USER_EMAIL_ACTIVITY") || objectTypeDetails.equals("DISTRIBUTION_LIST_MAIL_ACTIVITY_SUMMARY") || objectTypeDetails.equals("SHARED_MAILBOX_MAIL_ACTIVITY_SUMMARY") || objectTypeDetails.equals("GROUP_MAIL_ACTIVITY_SUMMARY")))
                        listenerClass = "com.calvodex.o365.server.reports.listener.LogsReportListener";
                    // A missing module ends the whole call with null. Reports already queued by
                    // earlier passes of this loop stay queued.
                    if (!isModuleAvailable(listenerClass, reportId, reportName)) {
                        logger.log(Level.INFO, "Report Queue : Required Module is not available, hence preventing report from adding to queue. Report Id : " + reportId + " Report Name : " + reportName);
                        return null;
                    }
                    // The generation row is written before queuing, so the listener receives the
                    // GENERATION_ID its results must be stored under.
                    Long generationId = addReportGenerationDetails(props);

                    // These keys pass the chosen listener and the report's table and identifier
                    // settings to the pool. BASE_TABLE_NAME is lowercased, and optional columns
                    // are read with opt.
                    props.put("CREDENTIALS", credentials);
                    props.put("GENERATION_ID", generationId);
                    props.put("CLASS_NAME", listenerClass);
                    props.put("BASE_TABLE_NAME", rowJSON.getString("BASE_TABLE_NAME").toLowerCase());
                    props.put("RESULT_TABLE_NAME", rowJSON.get("RESULT_TABLE_NAME"));
                    props.put("REPORT_ID", rowJSON.get("REPORT_ID"));
                    props.put("DISPLAY_NAME", rowJSON.get("DISPLAY_NAME"));
                    props.put("REPORT_NAME", rowJSON.get("REPORT_NAME"));
                    props.put("RESULT_TABLE_INDEX_NAME", rowJSON.opt("RESULT_TABLE_INDEX_NAME"));
                    props.put("OBJECT_IDENTIFIER_COLUMN_NAME", rowJSON.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
                    props.put("OBJECT_IDENTIFIER_ATTRIB_NAME", rowJSON.get("OBJECT_IDENTIFIER_ATTRIB_NAME"));
                    props.put("OBJECT_TYPE", rowJSON.get("OBJECT_TYPE"));
                    props.put("POST_DB_UPDATION", rowJSON.opt("POST_DB_UPDATION_CLASS_NAME"));
                    logger.log(Level.INFO, "Executing report-" + reportName + "Report ID:" + reportId);
                    // JOB is read back from props after queuing. If nothing was placed there, opt
                    // yields null.
                    ReportsThreadPool.addReportToQueue(props);
                    reportsJob = (ReportsJob) props.opt("JOB");
                }
            } else
                logger.log(Level.INFO, "Invalid Credentials");
        } catch (Exception e) {
            // Any failure, including a missing key in props, is logged. The method then returns
            // the job set by an earlier pass, or null.
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return reportsJob;
    }

    /**
     * Removes this report for this tenant from the pool queue. Failures are only logged at INFO.
     */
    public static void stopReport(Long reportId,Long accountId) {
        try {
            ReportsThreadPool.removeReportFromQueue(reportId,accountId);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Blocks the calling thread, polling once a second, until the report is no longer marked
     * running for this user and tenant. It then always returns true, so it signals that the run
     * ended, not that it succeeded.
     */
    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID");
        Long accountId = reportDetails.getLong("O365_ACCOUNT_ID");
        Long reportId = reportDetails.getLong("REPORT_ID");
        // The suffix _REPORT selects the report-run flag rather than the graph-run flag.
        while (AbstractListener.isReportRunningForUser(userId, accountId, reportId, "_REPORT")) {
            Thread.sleep(1000);
        }
        return true;
    }

    /**
     * Returns reportId's siblings (reports with the same OBJECT_TYPE and OBJECT_TYPE_DETAILS),
     * plus the siblings of their parents and grandparents in O365ReportRelations. Example: report
     * 5 shares its type with 6, and 6 is a child of 10, which shares its type with 11; the result
     * is {5, 6, 10, 11}. The order is unspecified. An unknown id yields an empty array, and a
     * query error yields {reportId}.
     */
    public static Long[] getParentAndSiblingReports(Long reportId){
        Long[] parentAndSCR = null;
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        Connection connection = null;
        DataSet dataset = null;
        try{
            Table baseTable = Table.getTable(REPORT_TABLE);
            Table baseSCRTable = Table.getTable(REPORT_TABLE, "O365bSCR");
            Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
            Table L1ReportsTable = Table.getTable(REPORT_TABLE, "O365L1Reports");
            Table L1SCRTable = Table.getTable(REPORT_TABLE, "O365L1SCR");
            Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
            Table L2ReportsTable = Table.getTable(REPORT_TABLE, "O365L2Reports");
            Table L2SCRTable = Table.getTable(REPORT_TABLE, "O365L2SCR");

            SelectQuery query = new SelectQueryImpl(baseTable);
            // The inner join keeps only reports whose object type pair matches the requested
            // report's, including the requested report.
            query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
            // Left joins let a report without a parent, or a parent without a grandparent, still
            // yield a row, with null L1 or L2 ids.
            query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

            Criteria c = new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            query.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                // Column 1 always holds an id because of the inner join. Columns 2 and 3 are null
                // where a level is missing.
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
            // The HashSet collapses ids that appear on several joined rows.
            parentAndSCR = parentAndSiblingReports.toArray(new Long[parentAndSiblingReports.size()]);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
        return parentAndSCR != null ? parentAndSCR : new Long[]{reportId};
    }

    /**
     * Returns the first matching ReportsJob, or null. A non-null offsetInMillis also lets recently
     * completed jobs match. Example: with thirty minutes, a job that ended ten minutes ago is
     * returned and one that ended forty minutes ago is not.
     */
    public static ReportsJob getReportJob(List<Long> reportIds, Long accountId, Long offsetInMillis) {
        JobManager.getInstance();
        ConcurrentSkipListMap<Long, Job> jobs = JobManager.getAllJobs();
        // descendingMap walks the jobs from the highest key to the lowest, so the match returned
        // is the one with the highest key.
        for (Job job : jobs.descendingMap().values()) {
            // Newest job first. A job matches on report id and account id. It is returned while
            // running or waiting. When offsetInMillis is non-null, it is also returned if it completed no earlier than
            // now minus the offset.
            if (job instanceof ReportsJob && reportIds.contains(((ReportsJob) job).getReportId())
                    && accountId.equals(((ReportsJob) job).getAccountId()) &&
                    ((job.isRunning() || job.isWaiting()) || ((offsetInMillis != null) && job.isCompleted() && (job.getEndTime() >= System.currentTimeMillis() - offsetInMillis))))
                return ((ReportsJob) job);
        }
        return null;
    }

    /**
     * Returns a list whose first element is reportId, followed by each DEPENDENT_REPORT_ID whose
     * PRIMARY_REPORT_ID is reportId. If the lookup fails, the list holds only reportId, so the
     * caller still runs the primary report.
     */
    private static ArrayList getMultiReportMap(Long reportId) {
        ArrayList reportIds = new ArrayList();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports","PRIMARY_REPORT_ID"),reportId, QueryConstants.EQUAL);
        DataObject obj= null;
        try {
            obj = CommonUtil.getPersistence().get("O365DependentReports",crit);
            if(!obj.isEmpty()){
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    // The cast expects the dependent id column to come back as an Integer.
                    int repId = (Integer) (r.get("DEPENDENT_REPORT_ID"));
                    reportIds.add(repId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return reportIds;
    }

    /**
     * Inserts a Started row for a new run and returns its generated REPORT_GENERATION_ID, or null
     * if the insert fails. When IS_GRAPH is true, GRAPH_ID must be present. Otherwise getLong
     * throws, and the method logs and returns null.
     */
    public static Long addReportGenerationDetails(JSONObject reportProps) {
        Long ret = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(REPORT_GEN_TABLE);
            r.set("USER_ID", reportProps.get("USER_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            r.set("GENERATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", "Started");
            // IS_GRAPH is stored as false unless props holds it set to true.
            r.set("IS_GRAPH", reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH") ? true : false);
            if (reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"))
                r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
            r.set("O365_ACCOUNT_ID", reportProps.get("O365_ACCOUNT_ID"));

            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The generated key is read from the same Row after the add call.
            ret = (Long) r.get("REPORT_GENERATION_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportProps.opt("REPORT_ID") + " Exception Message=" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Looks up report rows by REPORT_NAME. Returns null only when the lookup throws; the error is
     * logged under a REPORT_ID label.
     */
    public static DataObject getReportDetails(String reportName) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_NAME");
            Criteria criteria = new Criteria(col, reportName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportName + " Exception Message=" + e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Same lookup by REPORT_ID. Callers call getFirstRow on the result, so a lookup error surfaces
     * there as a null DataObject.
     */
    public static DataObject getReportDetails(Long reportId) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Copies the report's columns into object, creating it when object is null. An unknown id or a
     * lookup error returns object unchanged, which can be null.
     */
    public static JSONObject getReportDetails(Long reportId, JSONObject object) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(REPORT_TABLE);
                if (object == null)
                    object = new JSONObject();
                DBUtil.rowToJson(r, object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return object;
    }

    /**
     * Resolves a report name to its id. Returns null if the name has no row or the lookup fails,
     * and logs the failure at INFO.
     */
    public static Long getReportId(String reportName) {
        DataObject dataObj = null;
        Long reportId = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_NAME");
            Criteria criteria = new Criteria(col, reportName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
            Row reportRow = dataObj.getFirstRow(REPORT_TABLE);
            reportId = (Long) reportRow.get("REPORT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportId;
    }

    /**
     * Inserts one result row per guid that is not yet stored for this generation, tagging it with
     * objectType. Calling it again with the same guids adds nothing the second time.
     */
    public static void addReportResultList(Long generationId, String resultTableName, Collection<String> guids, String tableKey, String objectType) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            criteria.and(new Criteria(Column.getColumn(resultTableName, tableKey), guids, QueryConstants.IN));
            // Existing rows for all the guids are fetched in a single IN query.
            DataObject checkObj = CommonUtil.getPersistenceLite().get(resultTableName, criteria);
            DataObject dataObject = new WritableDataObject();
            for (String guid : guids) {
                // Each guid is then checked in memory against the prefetched rows rather than by a
                // query per guid.
                if (checkObj.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, QueryConstants.EQUAL)) == null) {
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set(tableKey, guid);
                    row.set("OBJECT_TYPE",objectType);
                    dataObject.addRow(row);
                }
            }
            // The DataObject holds only new rows, so the update inserts them. With nothing new it
            // writes nothing.
            CommonUtil.getPersistenceLite().update(dataObject);
            logger.log(Level.FINE," Updating total count of :"+guids.size());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Gives the generation's object result rows the OBJECT_ID (a group's GROUP_ID) of their objects in the report's base
     * table of the generation's tenant (matched on the key column), which the licence lists and the
     * dashboard join on.
     */
    public static void setResultObjectIds(Long generationId, String resultTableName, String baseTableName, String tableKey, Collection<String> guids) {
        // Only O365ObjectReportResult rows get these ids. An empty guid collection returns at
        // once, before any query.
        if (!"O365ObjectReportResult".equalsIgnoreCase(resultTableName) || guids.isEmpty()) {
            return;
        }
        try {
            // The tenant comes from the generation row, so base-table rows of other tenants that
            // share a key value are never used.
            Object accountId = getGeneratedReportDetails(generationId).get("O365_ACCOUNT_ID");
            Criteria crit = new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // Base rows and result rows are each loaded with one IN query on the key column, then
            // matched in memory per result row.
            DataObject objects = CommonUtil.getPersistence().get(baseTableName, crit.and(new Criteria(Column.getColumn(baseTableName, tableKey), guids.toArray(), QueryConstants.IN)));
            crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            DataObject results = CommonUtil.getPersistence().get(resultTableName, crit.and(new Criteria(Column.getColumn(resultTableName, tableKey), guids.toArray(), QueryConstants.IN)));
            Iterator<Row> it = results.getRows(resultTableName);
            while (it.hasNext()) {
                Row result = it.next();
                Row object = objects.getRow(baseTableName, new Criteria(Column.getColumn(baseTableName, tableKey), result.get(tableKey), QueryConstants.EQUAL));
                // Each id column is copied only if the base row has it, so tables with only
                // OBJECT_ID or only GROUP_ID both work. A result without a base row keeps its
                // current values.
                for (String id : new String[] {"OBJECT_ID", "GROUP_ID"}) {
                    if (object != null && object.getColumns().contains(id)) {
                        result.set(id, object.get(id));
                        results.updateRow(result);
                    }
                }
            }
            CommonUtil.getPersistence().update(results);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Adds a row, without an object type, for each guid not yet stored for this generation. The
     * lookup uses the full persistence and the write uses the lite one. Any error is logged twice
     * at INFO and the call returns.
     */
    public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids) {
        try {
            String[] objectIds = guids.toArray(new String[guids.size()]);
            Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, QueryConstants.IN);
            Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            c = c.and(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, c);
            for (String guid : guids) {
                Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, QueryConstants.EQUAL));
                if (r == null) {
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set(tableKey, guid);
                    dataObject.addRow(row);
                }
            }
            // Rows fetched unchanged are written back together with the newly added ones.
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.INFO, " Error while updating the SID Report Result : "+ e.getMessage());
        }
    }

    /**
     * Returns the generation row for the id, or null when none exists or the lookup fails.
     */
    public static Row getGeneratedReportDetails(Long generationId) {
        Row desc = null;
        try {
            Column col = Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(REPORT_GEN_TABLE, criteria);
            // getRow returns the first row of the table, or null when the query matched nothing.
            desc = dataObj.getRow(REPORT_GEN_TABLE);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_GENERATION_ID=" + generationId + " Exception Message=" + e.getMessage(), e);
        }
        return desc;
    }

    /**
     * Checks the newest generation of this report for this user and tenant, as chosen by
     * getGenerationId.
     */
    public static Boolean isDataAvailable(Long reportId, Long userId, Long accountId) {
        return isDataAvailable(getGenerationId(reportId, userId, accountId));
    }

    /**
     * True only when at least one O365ObjectReportResult row carries this generation id. An error
     * gives false.
     */
    public static Boolean isDataAvailable(Long generationId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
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
     * Picks the newest generation for the report, user and tenant: the one with the largest
     * REPORT_GENERATION_ID. STATUS is not checked, so a run that is still starting or has failed
     * counts. Returns null when there is none.
     */
    public static Long getGenerationId(Long reportId, Long userId, Long accountId) {
        Long generationId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(REPORT_GEN_TABLE, crit);
            SortColumn sort = new SortColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"), false);
            // Sorting happens on the loaded rows, so getRow then returns the largest id first.
            dObj.sortRows(REPORT_GEN_TABLE, new SortColumn[]{sort});
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow(REPORT_GEN_TABLE);
                generationId = (Long) row.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return generationId;
    }

    /**
     * Generates the default set of reports for every configured Office 365 account.
     */
    public static void syncOffice365Accounts() throws Exception {
        // Null makes the overload load every configured account.
        syncOffice365Accounts(null);
    }

    /**
     * For each account, queues sixteen fixed reports as the default admin user, sleeping five
     * seconds before each submission. When the account's Azure AD app status is SUCCESS or
     * UPDATE_PERMISSIONS, it then starts the Graph REST reports. Example: three accounts sleep 3 ×
     * 16 × 5 = 240 seconds in total on the caller's thread.
     */
    public static void syncOffice365Accounts(JSONArray accounts) throws Exception {
        if(accounts == null) {
            accounts = Office365Handler.getAccounts();
        }
        // Nothing is queued when no accounts are found.
        if(accounts == null || accounts.length() == 0) return;
        Long adminUserId = RoleHandler.getDefaultAdminUserId();
        String[] reportNames = {"O365_MAILBOXES", "LICENSE_DETAILS", "MOBILE_DEVICES", "ALL_USERS", "ALL_GROUPS", "DISTRIBUTION_LIST_LAST_ACTIVITY", "EXCHANGE_USERS", "DISTRIBUTION_MAIL_STATISTICS", "DISTRIBUTION_GROUP", "O365_GROUPS", "DYNAMIC_DISTRIBUTION_GROUPS", "MAIL_TRAFFIC_SUMMARY", "GROUP_MEMBERS","MAILBOX_RETENTION_POLICY_DETAILS", "DELETED_USERS","CUSTOM_ALL_USERS"};
        for (int i = 0; i < accounts.length(); i++) {
            Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
            for (int j = 0; j < reportNames.length; j++) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountId);
                reportProps.put("USER_ID", adminUserId);
                reportProps.put("IS_GRAPH", false);
                // A name with no report row gives a null id. JSONObject.put with null removes the
                // key, so executeReport fails on the missing REPORT_ID and only logs it.
                reportProps.put("REPORT_ID", getReportId(reportNames[j]));
                logger.log(Level.FINE, "Sync Report Props: {0}", reportProps);
                // The sleep precedes every submission, including the first for each account.
                Thread.sleep(5000);
                executeReport(reportProps);
            }
            // optString yields an empty string when the status is missing, which matches neither
            // value, so no REST reports start.
            String azureAdAppStatus = accounts.getJSONObject(i).optString("AZURE_AD_APP_STATUS");
            if(azureAdAppStatus.equalsIgnoreCase("SUCCESS") || azureAdAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS")){
                generateRestAPIReports(accountId);
            }
        }
    }

    /**
     * Runs one report synchronously on the calling thread, bypassing the pool. It instantiates the
     * listener by reflection, executes it, then polls every 200 ms until the report is no longer
     * marked running. Missing credentials or any exception end the call with only a log entry.
     */
    public static void refreshImmutableIds(Long accountId, String objectClass) {
        try {
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", accountId);
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            reportProps.put("USER_ID", adminUserId);
            reportProps.put("IS_GRAPH", false);
            // objectClass equal to User in any case selects IMMUTABLE_IDS. Every other value
            // selects GROUPS_DIR_SYNC.
            Long reportId = objectClass.equalsIgnoreCase("User") ? getReportId("IMMUTABLE_IDS") : getReportId("GROUPS_DIR_SYNC");
            reportProps.put("REPORT_ID", reportId);

            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId, adminUserId);
            if (credentials != null) {
                reportProps.put("CREDENTIALS", credentials);
            } else {
                logger.log(Level.INFO,"Invalid Credentials to refresh immutable Ids");
                return;
            }
            DataObject dataObject = getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow(REPORT_TABLE);
            String listenerClass = (String) reportRow.get("CLASS_NAME");
            reportProps.put("CLASS_NAME", listenerClass);
            Long generationId = addReportGenerationDetails(reportProps);
            reportProps.put("GENERATION_ID", generationId);

            // The session is acquired here and passed in props because executeTask is called
            // directly instead of through ReportsThreadPool.
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials);
            reportProps.put("SESSION_INFO", sessionInfo);
            reportProps.put("SESSION_TYPE", O365SessionHandler.SessionType.RESTAPI);
            reportProps.put("OBJECT_CLASS", objectClass);

            // The class named in the report row must have a public no-arg constructor and
            // implement ReportTask. The setters and init must run before executeTask.
            Class classToInvoke = Class.forName(listenerClass);
            ReportTask listener = (ReportTask) classToInvoke.newInstance();
            listener.setGenerationId(generationId);
            listener.setAccountId(accountId);
            listener.setLoginId(adminUserId);
            JSONObject reportJSON = DBUtil.rowToJson(reportRow);
            listener.init(reportJSON);
            // The job object is created here and handed straight to the listener. This method does
            // not register it with JobManager.
            ReportsJob reportJob = new ReportsJob(reportJSON.getString("DISPLAY_NAME"), reportId, adminUserId, accountId, false);
            listener.setReportJob(reportJob);
            listener.executeTask(reportProps);

            boolean isCompleted = false;
            // The report is registered as running for the admin user before polling. The loop ends
            // only once it is no longer reported as running.
            AbstractListener.addRunningReportForUser(adminUserId, accountId, reportId, false);
            while (!isCompleted) {
                if (AbstractListener.isReportRunningForUser(adminUserId, accountId, reportId, "_REPORT")) {
                    Thread.sleep(200);
                } else {
                    isCompleted = true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
    }

    /**
     * Deletes the report's graph model if one exists, then the report row. It then writes a
     * success audit entry naming the report and removes report schedules that have become empty.
     * Exceptions reach the caller, and the audit entry is written only after both deletions
     * succeed.
     */
    public static void deleteReport(Long reportId) throws Exception {
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        if(graphModelForReport.has("model_id")){
            Long graphModelId = graphModelForReport.getLong("model_id");
            // The whole O365GraphModels table is loaded, the one model row is deleted in memory,
            // and the update persists the deletion.
            DataObject graphObj = CommonUtil.getPersistence().get("O365GraphModels", (Criteria) null);
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            graphObj.deleteRows("O365GraphModels", c);
            CommonUtil.getPersistence().update(graphObj);
        }
        // The whole report table is loaded in order to delete one row. The audit target below is
        // read from the same object before the deletion.
        DataObject repObj = CommonUtil.getPersistence().get(REPORT_TABLE, (Criteria) null);
        c = new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL);
        Row repRow = repObj.getRow(REPORT_TABLE, c);
        // An unknown report id gives a null audit target, but the delete and the audit entry still
        // run.
        Object deletedReportName = repRow != null ? repRow.get("REPORT_NAME") : null;
        repObj.deleteRows(REPORT_TABLE, c);
        CommonUtil.getPersistence().update(repObj);
        JSONObject activity = new JSONObject();
        activity.put("TARGET", deletedReportName);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("STATUS", "o365.common.text.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        // Runs after the report row is gone, so schedules that held only this report count as
        // empty.
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.REPORT);
    }

    /**
     * Counts the rows a query would return by wrapping a sort-free clone as the derived table
     * COUNT_TABLE and selecting COUNT(*). The caller's query is left as it was. Returns 0 on
     * error.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery derivedQuery = (SelectQuery) query.clone();
            // Sort columns are removed from the clone only, since ordering never changes the
            // count.
            for (Iterator<SortColumn> sortColumns = query.getSortColumns().iterator(); sortColumns.hasNext();) {
                derivedQuery.removeSortColumn(sortColumns.next());
            }
            // Example: a query selecting filtered users becomes SELECT COUNT(*) over that query
            // aliased COUNT_TABLE.
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());

            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                // The cast expects the count to arrive as an Integer. With one result row the loop
                // runs once.
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Takes each distinct OBJECT_TYPE/OBJECT_TYPE_DETAILS pair and finds three sets: the reports
     * of that pair (child), the siblings of their parents (parent1) and the siblings of their
     * grandparents (parent2). Per tenant, levels below the one with the newest successful
     * generation lose all results. Example: child 100, parent1 200, parent2 none (-1) gives max
     * 200: child results are cleared, parent1 keeps generations from 200 on, and parent2 is
     * skipped.
     */
    public static void cleanObjectReportBasedResults(){

        Connection connection = null;
        DataSet dataset = null;
        DataSet reportSet = null;
        try {
            logger.log(Level.FINE,"cleanObjectReportBasedResults");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(REPORT_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE_DETAILS"));
            selectQuery.addGroupByColumn(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE"));
            selectQuery.addGroupByColumn(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE_DETAILS"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            reportSet = relationalAPI.executeQuery(selectQuery, connection);

            while (reportSet.next()) {
                try {
                    Criteria criteria = null;
                    // A null type or detail is left out of the criteria. A pair with both null
                    // yields no criteria and is skipped.
                    if(reportSet.getValue(1) != null)
                        criteria = new Criteria(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE"), reportSet.getValue(1).toString(), QueryConstants.EQUAL);
                    if(reportSet.getValue(2) != null)
                        criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE_DETAILS"), reportSet.getValue(2).toString(), QueryConstants.EQUAL));


                    if (criteria != null) {

                        Table baseTable = Table.getTable(REPORT_TABLE);
                        Table baseSCRTable = Table.getTable(REPORT_TABLE, "O365bSCR");
                        Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
                        Table L1ReportsTable = Table.getTable(REPORT_TABLE, "O365L1Reports");
                        Table L1SCRTable = Table.getTable(REPORT_TABLE, "O365L1SCR");
                        Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
                        Table L2ReportsTable = Table.getTable(REPORT_TABLE, "O365L2Reports");
                        Table L2SCRTable = Table.getTable(REPORT_TABLE, "O365L2SCR");

                        // Same join shape as getParentAndSiblingReports, but filtered by the type
                        // pair instead of one id, and grouped so repeated id triples collapse.
                        SelectQuery query = new SelectQueryImpl(baseTable);
                        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
                        query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        query.addSortColumn(new SortColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"), false));

                        query.setCriteria(criteria);
                        logger.log(Level.FINE,"cleanObjectReportBasedResults Query : {0}",relationalAPI.getSelectSQL(query));
                        // dataset is replaced each pass and closed in the inner finally. The
                        // shared connection stays open for the outer loop and for
                        // getMaxGenTimeForReports.
                        dataset = relationalAPI.executeQuery(query, connection);

                        HashSet<Long> child = new HashSet<Long>();
                        HashSet<Long> parent1 = new HashSet<Long>();
                        HashSet<Long> parent2 = new HashSet<Long>();

                        while (dataset.next()) {
                            Long bR = (Long) dataset.getValue(1);
                            Long L1 = null, L2 = null;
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

                        // Each map goes from tenant id to the newest GENERATION_TIME among that
                        // set's successful generations.
                        HashMap<Long, Long> childGen = getMaxGenTimeForReports(child, connection);
                        HashMap<Long, Long> parent1Gen = getMaxGenTimeForReports(parent1, connection);
                        HashMap<Long, Long> parent2Gen = getMaxGenTimeForReports(parent2, connection);

                        // Only tenants with a successful child generation are visited. Tenants
                        // with only parent-level generations are left untouched.
                        Iterator childAcc = childGen.keySet().iterator();
                        while (childAcc.hasNext()) {
                            Long accId = (Long)childAcc.next();
                            Long val1 = childGen.get(accId);
                            // -1 marks a level with no successful generation for this tenant. It
                            // can never be the maximum, and keepLatestReportGeneration skips it.
                            Long val2 = -1l;
                            Long val3 = -1l;

                            if(parent1Gen.containsKey(accId))
                                val2 = parent1Gen.get(accId);
                            if(parent2Gen.containsKey(accId))
                                val3 = parent2Gen.get(accId);
                            // Example: child 300, parent1 200, parent2 -1 gives max 300. Each set
                            // then keeps generations from its own newest time on.
                            Long max = Math.max(Math.max(val1, val2), val3);
                            // Ties go to the lower level. If child and parent1 share the newest
                            // time, the child branch runs and nothing is cleared outright.
                            if(max.equals(val1)){
                                keepLatestReportGeneration(accId, child, val1);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            }
                            else if(max.equals(val2)){
                                clearAllReportGeneration(accId, child);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            }
                            else {
                                clearAllReportGeneration(accId, child);
                                clearAllReportGeneration(accId, parent1);
                                keepLatestReportGeneration(accId, parent2, val3);
                            }
                        }
                    }
                }catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                } finally {
                    DBUtil.safeClose(dataset);
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }finally {
            DBUtil.safeClose(connection, reportSet);
        }
    }

    /**
     * Deletes this tenant's object result rows whose generation belongs to one of the reports and
     * started strictly before gentTime. Does nothing for an empty set or the -1 marker. An error
     * is logged and ignored.
     */
    public static void keepLatestReportGeneration(Long accId, Set reports, Long gentTime){
        try {
            if(reports.size() > 0 && gentTime != -1l){
                Criteria c = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                // LESS_THAN spares the generation at gentTime and every later one, whatever their
                // status.
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "GENERATION_TIME"), gentTime, QueryConstants.LESS_THAN));

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
                // The generation ids stay in a subquery, so the delete runs as one statement
                // without loading ids into memory.
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);

                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),dc, QueryConstants.IN));

                CommonUtil.getPersistence().delete(deleteQuery);
            }
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes every object result row of this tenant for generations of the given reports,
     * regardless of time or status. An empty set does nothing.
     */
    public static void clearAllReportGeneration(Long accId, Set reports){
        try {
            if(reports.size() > 0){
                Criteria c = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),dc, QueryConstants.IN));

                CommonUtil.getPersistence().delete(deleteQuery);
            }
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes the object result rows of every generation, for all tenants, of reports whose
     * O365ReportTableDetails rows have JOIN_TYPE -1. Uses nested IN subqueries.
     */
    public static void cleanLogBasedReportGen(){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
            // The inner subquery yields report ids. The middle one turns them into generation ids.
            query.setCriteria(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), Long.valueOf(-1), QueryConstants.EQUAL));
            DerivedColumn derivedColumn = new DerivedColumn("REPORT_ID", query);

            SelectQuery reportGen = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
            reportGen.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
            reportGen.setCriteria(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), derivedColumn, QueryConstants.IN));
            derivedColumn = new DerivedColumn("REPORT_GENERATION_ID", reportGen);


            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), derivedColumn, QueryConstants.IN));

            CommonUtil.getPersistence().delete(deleteQuery);
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes every object result row of every generation of the tenant. The generation rows
     * themselves remain.
     */
    public static void removeAllObjectReportResult(Long accId){
        try {
            Criteria c = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
            subQuery.setCriteria(c);
            subQuery.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
            DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),dc, QueryConstants.IN));

            CommonUtil.getPersistence().delete(deleteQuery);
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns a map from tenant id to the newest GENERATION_TIME among generations of the given
     * reports whose STATUS contains SUCCESS. Uses the caller's connection and closes only its own
     * DataSet. An error yields an empty or partly filled map.
     */
    public static HashMap<Long, Long> getMaxGenTimeForReports(Set reports, Connection connection){

        HashMap<Long, Long> reportGen = new HashMap<Long, Long>();
        DataSet dataSet = null;
        try {

            SelectQuery childGen = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
            Column col = new Column(REPORT_GEN_TABLE, "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_GEN_TIME");

            childGen.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"));
            childGen.addSelectColumn(col);
            childGen.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE,"O365_ACCOUNT_ID"));
            // CONTAINS matches SUCCESS anywhere in the status text.
            childGen.setCriteria(new Criteria(Column.getColumn(REPORT_GEN_TABLE,"STATUS"), "SUCCESS", QueryConstants.CONTAINS).and(new Criteria(Column.getColumn(REPORT_GEN_TABLE,"REPORT_ID"), reports.toArray(), QueryConstants.IN)));

            RelationalAPI api = RelationalAPI.getInstance();
            dataSet = api.executeQuery(childGen, connection);
            while (dataSet.next()){
                // Groups missing either value are left out, so absent tenants later read as -1.
                if(dataSet.getValue("O365_ACCOUNT_ID") != null && dataSet.getValue("MAX_GEN_TIME") != null)
                    reportGen.put(dataSet.getAsLong("O365_ACCOUNT_ID"), dataSet.getAsLong("MAX_GEN_TIME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(dataSet);
        }
        return reportGen;
    }

    /**
     * Keeps only the newest successful generation's object results per report, user and tenant.
     * Results of any older generation, whatever its status, are deleted. Example: runs at 10
     * (SUCCESS), 20 (Failed) and 30 (SUCCESS) keep only the results of 30. With 10 (SUCCESS) and
     * 20 (Started), both are kept, since nothing precedes 10. Then the cross-report and log-based
     * removals run.
     */
    public static void cleanObjectReportResults() {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] columnList = { "REPORT_ID", "USER_ID", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
            Column col = new Column(REPORT_GEN_TABLE, "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_VAL");
            query.addSelectColumn(col);
            query.addSelectColumns(DBUtil.getSelectColumnList(REPORT_GEN_TABLE, columnList));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "USER_ID"));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"));
            // Only groups with at least one successful run are returned, so reports that never
            // succeeded lose nothing here.
            query.setCriteria(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "STATUS"), "SUCCESS", QueryConstants.CONTAINS));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Criteria c = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "USER_ID"), dataSet.getValue("USER_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), dataSet.getValue("REPORT_ID"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"), dataSet.getValue("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                // The cutoff is the group's MAX_VAL. Generations older than it are selected
                // regardless of status.
                c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "GENERATION_TIME"), dataSet.getValue("MAX_VAL"), QueryConstants.LESS_THAN));

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);

                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),dc, QueryConstants.IN));

                CommonUtil.getPersistence().delete(deleteQuery);
            }

            // These two run inside the same try, so an exception in the loop above skips them.
            cleanObjectReportBasedResults();
            cleanLogBasedReportGen();

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Uses the default resource bundle for the localised column names.
     */
    public static JSONObject getSelectUIAttributes(JSONObject params) {
        return getSelectUIAttributes(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds one page of the report's selectable columns, sorted by the stored display-name key
     * before translation. The list can be filtered by a case-insensitive SEARCH_VALUE, and the
     * method returns DATA plus NAVIGATION. On error it returns an empty JSON object.
     */
    public static JSONObject getSelectUIAttributes(JSONObject params, ADSResourceBundle rb) {

        JSONObject result = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Long reportId = params.getLong("REPORT_ID");
            JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
            DataObject dObj = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
            String tableName = "O365ReportColumnDetails";
            // Only columns stored for the report's base table and marked selectable are offered.
            String baseTable = dObj.getFirstRow(REPORT_TABLE).get("BASE_TABLE_NAME").toString();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "RESULT_TABLE_NAME"), baseTable, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_SELECTABLE"), true, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), true);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, new String[]{"COLUMN_ID", "COLUMN_DISPLAY_NAME"}));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray dataArray = new JSONArray();
            while (dataSet.next()) {
                // COLUMN_DISPLAY_NAME holds a resource key that rb turns into the label shown and
                // searched.
                String columnName = rb.getString((String) dataSet.getValue("COLUMN_DISPLAY_NAME"));
                Long columnId = dataSet.getAsLong("COLUMN_ID");
                JSONArray data = new JSONArray();
                data.put(columnName);
                JSONObject row = new JSONObject();
                row.put("PK", columnId);
                row.put("UNIQUE_DISPLAY_VALUE", columnName);
                row.put("DATA", data);
                dataArray.put(row);
            }

            String searchValue = null;
            if (params.has("ALL_COLUMNS")) {
                // ALL_COLUMNS arrives as JSON text. When several entries carry SEARCH_VALUE, the
                // last one wins.
                JSONArray tableColumns = new JSONArray(params.getString("ALL_COLUMNS"));
                for (int i = 0; i < tableColumns.length(); i++) {
                    if (tableColumns.getJSONObject(i).has("SEARCH_VALUE"))
                        searchValue = tableColumns.getJSONObject(i).getString("SEARCH_VALUE");
                }
            }

            // Filtering is done in memory after the full list is built, so TOTAL counts only the
            // matches.
            if (searchValue != null) {
                JSONArray searchedData = new JSONArray();
                for (int index = 0; index < dataArray.length(); index++) {
                    JSONObject obj = dataArray.getJSONObject(index);
                    if (obj.getString("UNIQUE_DISPLAY_VALUE").toLowerCase().contains(searchValue.toLowerCase())) {
                        searchedData.put(obj);
                    }
                }
                dataArray = searchedData;
            }

            // Paging values arrive as strings. Page 0 becomes 1, and a negative or past-the-end
            // page snaps to the last page. Example: 60 rows at 25 per page give maxPageNav 2. A
            // request for page 9 becomes 3, because 60 % 25 is 10, and page 3 shows rows 51 to 60.
            int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
            int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
            int totalCount = dataArray.length();
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == 0) {
                pageNav = 1;
            }
            if (pageNav < 0 || pageNav > maxPageNav) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // With no rows, pageNav becomes 0 and startCount is negative. The Math.max and
            // Math.min bounds leave the slice empty, and START and END stay at 0.
            int startCount = 1 + recPerPage * pageNav - recPerPage;
            JSONArray pageArray = new JSONArray();
            for (int k = Math.max(startCount - 1, 0); k < Math.min(startCount - 1 + recPerPage, totalCount); k++) {
                pageArray.put(dataArray.get(k));
            }
            dataArray = pageArray;
            navigation.put("START", totalCount < 1 ? 0 : startCount);
            // The array is sliced to the requested page. END is the page offset plus the number
            // of rows on this page.
            navigation.put("END", totalCount < 1 ? 0 : (recPerPage * pageNav) - recPerPage + dataArray.length());
            navigation.put("TOTAL", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE", pageNav);
            result.put("DATA", dataArray);
            result.put("NAVIGATION", navigation);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return result;
    }

    /**
     * Stores the columns a user picked for a report in O365ReportCustomColumns. Returns the
     * report's last selected ids and names as a JSON string, or null on failure. The first call
     * for a user seeds one row per selectable column with its default index and visibility. Later
     * calls switch on the listed columns and leave other flags unchanged.
     */
    public static String addOrUpdatedSelChoice(Long reportId, Long userId, String selListString, String type) {

        JSONObject dataModel = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {

            JSONArray selList = new JSONArray(selListString);
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportCustomColumns", crit);
            // For type DUPLICATE or EMPTY (any case), IS_ATTRIB_SELECTED is cleared and saved
            // before the list is applied. Any other type keeps the existing choices.
            if (type.equalsIgnoreCase("DUPLICATE") || type.equalsIgnoreCase("EMPTY")) {
                dObj.set("O365ReportCustomColumns", "IS_ATTRIB_SELECTED", false);
                CommonUtil.getPersistence().update(dObj);
            }
            if (dObj.isEmpty()) {
                // Seeding uses the report's base table as the result table, the same columns
                // getSelectUIAttributes offers.
                String defaultTableName = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow(REPORT_TABLE).get("BASE_TABLE_NAME").toString();

                Criteria repCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), defaultTableName, QueryConstants.EQUAL));
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SELECTABLE"), true, QueryConstants.EQUAL));

                String[] columnList = {"COLUMN_ID", "IS_VISIBLE", "COLUMN_INDEX"};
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
                    r.set("IS_ATTRIB_SELECTED", JSONUtil.hasObject(selList, dataSet.getAsString("COLUMN_ID")));
                    r.set("COLUMN_INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                    r.set("IS_VISIBLE", dataSet.getAsBoolean("IS_VISIBLE"));
                    dObj.addRow(r);
                }
            } else {
                // Each listed column id is looked up among the user's existing rows and marked
                // selected.
                for (int i = 0; i < selList.length(); i++) {
                    Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), selList.get(i), QueryConstants.EQUAL);
                    Row r1 = dObj.getRow("O365ReportCustomColumns", cnew);
                    r1.set("IS_ATTRIB_SELECTED", true);
                    dObj.updateRow(r1);
                }
            }
            CommonUtil.getPersistence().update(dObj);

            dataModel = new JSONObject();
            // The returned selection is read back through ReportsActionHandler after the update,
            // not built from the input list.
            JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);
            dataModel.put("SEL_COL_IDS", reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES", reportDetails.get("NAMES_SELECTED"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // dataModel is assigned only after a successful update. Otherwise null is returned.
        return dataModel != null ? dataModel.toString() : null;
    }

    /**
     * Delegates to the thread pool's status for this report and tenant.
     */
    public static int getreportStatus(long reportId, long accountId) {
        return ReportsThreadPool.getreportStatus(reportId, accountId);
    }

    public static JSONObject getSelectLicenses(JSONObject params) {
        return getSelectLicenses(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists one row per service in each licence with STATUS Enabled or Warning for a picker, for
     * one tenant or all tenants when O365_ACCOUNT_ID is absent. The keys of each licence's
     * SUBSCRIPTIONS JSON are its services. FETCH_ALL returns every row plus one parent entry per
     * licence. Otherwise SEARCH filters the rows and the result is paged. No licence rows gives an
     * empty object, and an error gives null.
     */
    public static JSONObject getSelectLicenses(JSONObject params, ADSResourceBundle rb) {
        DataSet dataSet = null;
        Connection connection = null;
        Long reportId = null;
        try {
            // optLong yields 0 when REPORT_ID is absent. The id is used only in the error log.
            reportId = params.optLong("REPORT_ID");
            Long userId = params.has("USER_ID") ? params.getLong("USER_ID") : null;
            Long accountId = params.has("O365_ACCOUNT_ID") ? params.getLong("O365_ACCOUNT_ID") : null;
            JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
            String tableName = "O365ServiceLicenseDetails";
            String[] columnList = {"OBJECT_ID", "SUBSCRIPTIONS", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // Only licences with a SUBSCRIPTIONS value are read, since its keys supply the service
            // rows.
            Criteria licCrit = new Criteria(Column.getColumn(tableName, "SUBSCRIPTIONS"), null, QueryConstants.NOT_EQUAL);
            licCrit = licCrit.and(new Criteria(Column.getColumn(tableName, "STATUS"), new String[]{"Enabled","Warning"}, QueryConstants.IN, false));
            if (accountId != null) {
                licCrit = licCrit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }

            query.setCriteria(licCrit);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject dataModel = new JSONObject();
            ArrayList<String> services = new ArrayList<>();

            // SORT_COLUMN 0 makes service names the sort keys; otherwise licence names are used.
            Boolean sortColumn = ((navigation.has("SORT_COLUMN")) && (navigation.getInt("SORT_COLUMN") == 0));
            JSONArray parentDataArray = new JSONArray();
            JSONArray dataArray = new JSONArray();
            if (dataSet.next()) {
                do {
                    String objectId = dataSet.getAsString("OBJECT_ID");
                    // The licence code is the text after the last colon of OBJECT_ID, upper-cased.
                    // Example: abc:pack1 gives PACK1, which is localised through its SKU display
                    // name.
                    String licenseName = objectId.substring(objectId.lastIndexOf(":") + 1).toUpperCase();
                    String formattedLicenseName = rb.getString(DataHandler.getDispNameForAccountSKU(licenseName));
                    JSONObject subscriptions = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));
                    Iterator<String> sampleItr = subscriptions.keys();
                    // One parent entry per licence row is added before that licence's service
                    // rows.
                    parentDataArray.put(new JSONObject().put("PK",licenseName).put("UNIQUE_DISPLAY_VALUE", formattedLicenseName));
                    while (sampleItr.hasNext()) {
                        String serviceName = sampleItr.next();
                        String formattedServiceName = rb.getString(DataHandler.getDispNameForAccountSKU(serviceName.toUpperCase()));
                        // Example: service svc_a in licence PACK1 gives the id svc_a;PACK1. It
                        // serves as PK, OBJECT_ID and CONDITION_VALUE.
                        String licenseId = serviceName + ";" + licenseName;
                        JSONArray data = new JSONArray();
                        data.put(formattedServiceName);
                        data.put(formattedLicenseName);
                        JSONObject row = new JSONObject();
                        row.put("PK", licenseId);
                        row.put("PARENT_PK", licenseName);
                        row.put("OBJECT_ID", licenseId);
                        row.put("SERVICE_NAME", formattedServiceName);
                        row.put("LICENSE_NAME", formattedLicenseName);
                        row.put("UNIQUE_DISPLAY_VALUE", formattedServiceName);
                        row.put("CONDITION_VALUE", licenseId);
                        row.put("TARGET_TYPE", params.optString("TARGET_TYPE", null));
                        row.put("DATA", data);
                        dataArray.put(row);
                        if (sortColumn) {
                            services.add(formattedServiceName);
                        } else {
                            services.add(formattedLicenseName);
                        }
                    }
                } while (dataSet.next());
                // FETCH_ALL skips search and paging and also returns PARENT_DATA.
                if (params.has("FETCH_ALL")) {
                    dataModel.put("DATA", dataArray);
                    dataModel.put("PARENT_DATA", parentDataArray);
                } else {
                    JSONArray searchedDataArray = new JSONArray();
                    JSONObject searchObject = null;
                    // SEARCH maps column ids to text. Each id is resolved to its COLUMN_NAME in
                    // ALL_COLUMNS so it can be compared with the row key of that name.
                    if (params.has("SEARCH")) {
                        searchObject = new JSONObject();
                        JSONArray allColumns = params.getJSONArray("ALL_COLUMNS");
                        JSONObject search = params.getJSONObject("SEARCH");
                        Iterator keys = search.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            JSONObject column = JSONUtil.getJSONObject(allColumns, "COLUMN_ID", key);
                            searchObject.put(column.getString("COLUMN_NAME"), search.getString(key));
                        }

                    }
                    if (searchObject == null) {
                        searchedDataArray = dataArray;
                    } else {
                        ArrayList<String> servicetemp = new ArrayList<>();
                        for (int j = 0; j < dataArray.length(); j++) {
                            JSONObject data = dataArray.getJSONObject(j);
                            Boolean add = true;
                            Iterator keys = searchObject.keys();
                            while (keys.hasNext()) {
                                String columnName = (String) keys.next();
                                // A row is kept only if every searched column contains its text,
                                // ignoring case.
                                add = add && data.getString(columnName).toLowerCase().contains(searchObject.getString(columnName).toLowerCase());
                            }
                            if (add) {
                                searchedDataArray.put(data);
                            }
                        }
                        services = servicetemp;
                    }
                    // Same page rules as getSelectUIAttributes. Example: 30 matches at 25 per page
                    // and page 5 gives page 2, START 26, END 30.
                    int totalCount = searchedDataArray.length();
                    int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
                    int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
                    int maxPageNav = totalCount / recPerPage;
                    if (pageNav == 0)
                        pageNav = 1;
                    if (pageNav < 0 || pageNav > maxPageNav) {
                        if (totalCount % recPerPage == 0)
                            pageNav = maxPageNav;
                        else
                            pageNav = maxPageNav + 1;
                    }
                    int startCount = 1 + recPerPage * pageNav - recPerPage;
                    dataArray = new JSONArray();
                    if (totalCount > 0) {
                        // The upper bound is the smaller of the page end and the total. Example:
                        // 30 rows at 25 per page, page 2, reads indices 25 to 29.
                        for (int k = startCount - 1; k < (startCount + recPerPage - 1 > totalCount ? totalCount : startCount + recPerPage - 1); k++) {
                            dataArray.put(searchedDataArray.getJSONObject(k));
                        }
                    }
                    navigation.put("START", totalCount == 0 ? 0 : startCount);
                    navigation.put("END", totalCount == 0 ? 0 : startCount - 1 + dataArray.length());
                    navigation.put("TOTAL", totalCount);
                    navigation.put("PAGE", pageNav);
                    navigation.put("RECORDS_PER_PAGE", recPerPage);

                    dataModel.put("NAVIGATION", navigation);

                    dataModel.put("DATA", dataArray);
                }
            }

            // When the query returns no rows, dataModel stays empty, with no DATA or NAVIGATION.
            return dataModel;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching license popup details for Report ID:" + reportId, e);
            return null;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }

    }

    /**
     * Table-shaped variant that uses the default resource bundle.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails) {
        return getSelectLicenses(reportId, accountId, navDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }


    /**
     * Builds the licence picker in row and cell form. ROWS holds [service, licence] cells, ID_INFO
     * the matching service;LICENSE ids, and HEADER_NAMES the two localised headers. Only licences
     * with STATUS Enabled are listed. Rows can be filtered by SEARCH_QUERY and are sorted by
     * service or licence name before paging by PAGE_NAVIGATION. eSTATUS true marks an empty
     * result, and an error returns null.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails, ADSResourceBundle rb) {
        DataSet dataSet=null;
        Connection connection=null;
        try {
            
            // The two headers are built from localised strings. Each SEARCH_QUERY entry later
            // writes its text into the header at the same position.
            JSONArray headerNames = new JSONArray("[{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.col_name.services")+"\",\"SERVER_VALUE\":\"COLUMN_DISPLAY_NAME\"},"
                    + "{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.col_name.licenses")+"\",\"SERVER_VALUE\":\"COLUMN_DISPLAY_NAME\"}]");
            // navDetails is JSON text. The parsed object is edited and returned as NAVIGATION.
            JSONObject navigation = new JSONObject(navDetails);
            int totalCount = 0;
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            //select OBJECT_ID, SUBSCRIPTIONS, O365_ACCOUNT_ID from O365ServiceLicenseDetails where SUBSCRIPTIONS IS NOT NULL AND STATUS = "Enabled" AND O365_ACCOUNT_ID = <accountId>;
            String tableName = "O365ServiceLicenseDetails";
            String[] columnList = {"OBJECT_ID", "SUBSCRIPTIONS", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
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
            
            Boolean sortColumn = navigation.has("SORT_COLUMN") && navigation.getInt("SORT_COLUMN") == 0;
            
            // The first next() decides between the filled branch and the empty branch, which sets
            // eSTATUS. The do-while then reads every remaining row.
            if (dataSet.next()) {
                do {
                    String licenseName = dataSet.getAsString("OBJECT_ID");
                    licenseName = licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase();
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
                        if(sortColumn){
                            services.add(serviceLicName);
                        } else {
                            services.add(colLicName);
                        }
                    }
                } while (dataSet.next());
                // FETCH_ALL returns only the id list under COLUMNS, with no rows and no paging.
                if (navigation.has("FETCH_ALL")) {
                    dataModel.put("COLUMNS", licenseIdInfo);
                } else {
                    //                Add filter
                    JSONArray searchColumn = new JSONArray();
                    JSONArray searchColArray = new JSONArray();
                    // Each SEARCH_QUERY entry picks a cell by SEARCH_INDEX (0 service, 1 licence)
                    // and a text. A row survives only if every entry with SEARCH_VALUE matches,
                    // ignoring case. Sort keys for survivors are rebuilt from the same cells so
                    // they stay aligned with searchColumn.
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
                            services = servicetemp;
                    } else {
                        searchColumn = license;
                        searchColArray = licenseIdInfo;
                    }

//            Sorting
                    JSONArray tempCol = new JSONArray();
                    JSONArray tempColIds = new JSONArray();
                    // A TreeMap from sort key to row positions gives ascending order, or
                    // descending when SORT_TYPE is false. Rows sharing a key keep their relative
                    // order.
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
                    // Example: keys [Mail, Chat, Mail] give Chat→[1] and Mail→[0, 2], so the
                    // sorted rows are 1, 0, 2.
                    for (String key : map.keySet()) {
                        for (int i = 0; i < map.get(key).size(); i++) {
                            tempCol.put(searchColumn.getJSONArray(map.get(key).get(i)));
                            tempColIds.put(searchColArray.getJSONObject(map.get(key).get(i)));
                        }
                    }
                    totalCount = searchColumn.length(); // Used for pagination
                    recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
                    // This variant reads the page number from PAGE_NAVIGATION rather than PAGE.
                    pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;

                    int maxPageNav = totalCount / recPerPage;
                    if (pageNav == 0) {
                        pageNav = 1;
                    }
                    // Only -1, not every negative page, snaps to the last page here.
                    if (pageNav == -1 || pageNav > maxPageNav) {
                        if (totalCount % recPerPage == 0) {
                            pageNav = maxPageNav;
                        } else {
                            pageNav = maxPageNav + 1;
                        }
                    }
                    // Example: 30 rows at 25 per page and page 2 give START_COUNT 26. Five rows
                    // are placed, so END_COUNT is 25 + 5 = 30.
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
                        // An empty filtered result keeps the request's navigation but zeroes the
                        // counts and resets to page 1.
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
            dataModel.put("HEADER_NAMES", headerNames);
            return dataModel;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception on fetching license popup details for Report ID:" + reportId, ex);
        } finally {
                DBUtil.safeClose(connection, dataSet);
            }
        
        
        // Reached only after an exception.
        return null;
    }

    public static JSONObject getServiceSelection(){
        return getServiceSelection(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns the six per-service last-activity filter columns with localised labels. It also
     * returns a map from each filter column to the HAS_*_LICENSE column of the same service. On
     * error it returns whatever was filled before the failure.
     */
    public static JSONObject getServiceSelection(ADSResourceBundle rb) {
        JSONObject selectServiceLicense = null;
        try {
            selectServiceLicense = new JSONObject();
            JSONArray selectServices = new JSONArray();
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.exchange")+"\",\"SERVER_VALUE\":\"" + "EXCHANGE_LAST_ACTIVITY_DATE" + "\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.onedrive")+"\",\"SERVER_VALUE\":\"" + "ONEDRIVE_LAST_ACTIVITY_DATE" + "\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.sharepoint")+"\",\"SERVER_VALUE\":\"" + "SHAREPOINT_LAST_ACTIVITY_DATE" + "\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.skype")+"\",\"SERVER_VALUE\":\"" + "SKYPE_LAST_ACTIVITY_DATE" + "\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.yammer")+"\",\"SERVER_VALUE\":\"" + "YAMMER_LAST_ACTIVITY_DATE" + "\"}"));
            selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.teams")+"\",\"SERVER_VALUE\":\"" + "TEAMS_LAST_ACTIVITY_DATE" + "\"}"));
            selectServiceLicense.put("FILTER_COLUMNS_SELECTION", selectServices);
            JSONObject filterColsVsHasCols = new JSONObject();
            // Keys are the SERVER_VALUE entries above, so each filter column can be paired with
            // its licence flag column.
            filterColsVsHasCols.put("EXCHANGE_LAST_ACTIVITY_DATE","HAS_EXCHANGE_LICENSE");
            filterColsVsHasCols.put("ONEDRIVE_LAST_ACTIVITY_DATE","HAS_ONE_DRIVE_LICENSE");
            filterColsVsHasCols.put("SHAREPOINT_LAST_ACTIVITY_DATE","HAS_SHARE_POINT_LICENSE");
            filterColsVsHasCols.put("SKYPE_LAST_ACTIVITY_DATE","HAS_SKYPE_LICENSE");
            filterColsVsHasCols.put("YAMMER_LAST_ACTIVITY_DATE","HAS_YAMMER_LICENSE");
            filterColsVsHasCols.put("TEAMS_LAST_ACTIVITY_DATE","HAS_TEAMS_LICENSE");
            selectServiceLicense.put("FILTER_COLUMN_VS_HAS_COLUMN",filterColsVsHasCols);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return selectServiceLicense;
    }

    /**
     * True when the user has an O365ReportLHSPanelMenus entry for this report. Lookup errors reach
     * the caller.
     */
    public static boolean ifUserSpecifiedReport(Long reportId, Long userId) throws Exception {
        Criteria criteria =new Criteria(Column.getColumn("O365ReportLHSPanelMenus","REPORT_ID"),reportId,QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus","USER_ID"),userId,QueryConstants.EQUAL));
        DataObject dO=	CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria);
        return dO.size("O365ReportLHSPanelMenus")>0?true:false;
    }

    /**
     * Collects the non-null report ids of the user's O365ReportLHSPanelMenus rows. Duplicate ids
     * collapse in the set.
     */
    public static HashSet<Long> userSavedReports(Long userId) throws DataAccessException {
        HashSet<Long> reports = new HashSet<Long>();
        Criteria criteria =new Criteria(Column.getColumn("O365ReportLHSPanelMenus","USER_ID"),userId,QueryConstants.EQUAL);
        DataObject dO=	CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria);
        if(dO.size("O365ReportLHSPanelMenus")>0) {
            Iterator<Row> rows=dO.getRows("O365ReportLHSPanelMenus");
            while(rows.hasNext()) {
                Row row=rows.next();
                if(row.get("REPORT_ID")!=null)
                    reports.add((Long) row.get("REPORT_ID"));
            }
        }
        return reports;
    }

    /**
     * Exchange, Exchange object, REST API and logs listeners need no module. MSOnline, Azure AD
     * and Skype listeners depend on the matching HAS_*_MODULE flag of the environment details. Any
     * other class is allowed and logged. When the environment details are null, every class
     * outside the first group is refused.
     */
    private static Boolean isModuleAvailable(String className, Long reportId, String reportName) {
        Boolean hasRequiredModule = false;
        if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeListener") ||
                className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectListener") ||
                className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.RestAPIListener") ||
                className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.LogsReportListener")) {
            hasRequiredModule = true;
        } else {
            // A missing flag reads as false through optBoolean.
            JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
            if (environmentalDetails != null) {
                if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")){
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_MSOL_MODULE");
                } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")){
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_AZUREAD_MODULE");
                } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")){
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_SKYPE_MODULE");
                } else{
                    logger.log(Level.INFO, "Report Queue : Unknown listener class, hence adding report to queue. Report Id : " + reportId + " Report Name : " + reportName);
                    hasRequiredModule = true;
                }
            }
        }
        return hasRequiredModule;
    }

    /**
     * Starts a new thread and returns at once. Errors inside the thread are only logged and never
     * reach the caller.
     */
    public static void generateRestAPIReports(Long accountId) throws Exception{

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long adminUserId = RoleHandler.getDefaultAdminUserId();
                    // Selects reports with RESTRICT_GENERATION true and OBJECT_TYPE
                    // MS_GRAPH_REPORT. Each is queued as the default admin with IS_GRAPH false.
                    Criteria c = new Criteria(Column.getColumn(REPORT_TABLE, "RESTRICT_GENERATION"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE"), "MS_GRAPH_REPORT", QueryConstants.EQUAL));
                    DataObject reports = CommonUtil.getPersistenceLite().get(REPORT_TABLE, c);
                    Iterator<Row> it = reports.getRows(REPORT_TABLE);
                    logger.log(Level.INFO,"Generating Rest API reports for account {0}",accountId);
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
     * Loads the report's REST API path rows with their path parameters, attributes, URL parameters
     * and rules in one joined query, then builds a chain of RestAPIRequest objects. parentChildMap
     * links each path to its leading path, and relationship types are keyed by the leading path
     * id. The chain starts at a path that no row names as its leading path.
     */
    public static RestAPIRequest getRestAPIRequestByReportId(Long reportId, Long accountId) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportRestAPIs"));
        // Left joins keep paths that have no parameters, attributes, URL parameters or rules.
        query.addJoin(new Join("O365ReportRestAPIs", "O365ReportRestAPIPathParamValues", new String[]{"UNIQUE_ID"}, new String[]{"REPORT_REST_API_PATH_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportRestAPIPathParamValues", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportRestAPIPathParamValues","O365RestAPIURLPathParams", new  String[]{"REST_API_URL_PATH_PARAM_ID"},new  String[]{"REST_API_URL_PATH_PARAM_ID"},Join.LEFT_JOIN));

        // Rules join on REPORT_ID and are matched to a path later by REST_API_URL_PATH_ID.
        query.addJoin(new Join("O365ReportRestAPIs", "O365ReportRestAPIRules", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

        query.setCriteria(new Criteria(Column.getColumn("O365ReportRestAPIs", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("O365ReportRestAPIs", "*"));
        query.addSelectColumn(Column.getColumn("O365ReportRestAPIPathParamValues", "*"));
        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));
        query.addSelectColumn(Column.getColumn("O365RestAPIURLPathParams", "*"));

        query.addSelectColumn(Column.getColumn("O365ReportRestAPIRules", "*"));

        // All joined rows come back in one DataObject, which the recursion then searches by table
        // and criteria.
        DataObject dObj = CommonUtil.getPersistenceLite().get(query);

        Iterator itr = dObj.getRows("O365ReportRestAPIs");

        HashMap<Long, Long> parentChildMap = new HashMap<>();
        HashMap<Long, Integer> pathRelationshipMap = new HashMap<>();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // A path with no leading path maps to null, which ends the chain.
            parentChildMap.put((Long)row.get("REST_API_URL_PATH_ID"), (Long)row.get("REST_API_LEADING_URL_PATH_ID"));
            // RELATIONSHIP_TYPE is stored against the leading path, so it ends up on the request
            // built for that path.
            if(row.get("RELATIONSHIP_TYPE")!= null)
                pathRelationshipMap.put((Long)row.get("REST_API_LEADING_URL_PATH_ID"), Integer.valueOf(row.get("RELATIONSHIP_TYPE").toString()));
        }

        // Removing every value from a copy of the key set leaves the paths that are not any row's
        // leading path.
        HashMap<Long, Long> clonedParentChildMap = (HashMap<Long, Long>) parentChildMap.clone();
        clonedParentChildMap.keySet().removeAll(clonedParentChildMap.values());

        // Example: rows A (leading B) and B (no leading) give keys {A, B} and values {B, null}.
        // Removal leaves {A}, so A becomes the outer request and B its child. If nothing remains,
        // next() throws NoSuchElementException.
        Long currentRestAPIPathId = clonedParentChildMap.keySet().iterator().next(); // Get First Key


        return getRestApiRequest(currentRestAPIPathId, dObj, reportId, parentChildMap, accountId, pathRelationshipMap);
    }

    /**
     * Removes a %select% placeholder from the URL and sets a select query parameter listing the
     * report's Graph attribute names, comma-joined. Example: attributes name and mail give
     * select=name,mail. A URL without the placeholder is left unchanged.
     */
    public static void addSelectColumns(RestAPIRequest restApiRequest, Long reportId){
      if(restApiRequest.getUrl().contains("%select%"))
      {
          restApiRequest.setUrl(restApiRequest.getUrl().replace("%select%", ""));
          restApiRequest.setQuery("select", StringUtils.join(getColumns(reportId),","));
      }
    }

    /**
     * Maps the report's attribute ids from CommandHandler.getAttributes to their
     * MS_GRAPH_ATTRIB_NAME values. Repeats are dropped, keeping first-seen order. An error yields
     * an empty or partial array.
     */
    public static String[] getColumns(Long reportId){
        List<String> list = new ArrayList<String>();
        List<String> attribList = CommandHandler.getAttributes(reportId, false);
        Long[] attribs = attribList.toArray(new Long[attribList.size()]);
        Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_ID"),attribs,QueryConstants.IN);
        // Attributes without a Graph name are left out of the select list.
        crit = crit.and(new Criteria(Column.getColumn("O365AttributeDetails","MS_GRAPH_ATTRIB_NAME"),null,QueryConstants.NOT_EQUAL));
        try{
            DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails",crit);
            if(!obj.isEmpty()){
                String columns= "";
                Iterator iterator = obj.getRows("O365AttributeDetails");
                while (iterator.hasNext()) {
                    Row r = (Row)iterator.next();
                    columns = (String)r.get("MS_GRAPH_ATTRIB_NAME");
                    if (!list.contains(columns))
                        list.add(columns);
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds the request for one path, then recurses into its leading path. The request's rule
     * comes from this path's rules row. Its URL parameters, JSON transformer and relationship type
     * come from the row that names this path as its leading path. Only the innermost request,
     * which has no leading path, gets the select columns.
     */
    public static RestAPIRequest getRestApiRequest(Long currentRestAPIPathId, DataObject dObj, Long reportId, HashMap<Long, Long> parentChildMap, Long accountId, HashMap<Long, Integer> pathRelationShipMap) throws Exception {

        RestAPIRequest request = RestAPIUtil.getRestAPIRequest(currentRestAPIPathId);
        // The rule is matched by this path's own id.
        Row ruleRow = dObj.getRow("O365ReportRestAPIRules", new Criteria(Column.getColumn("O365ReportRestAPIRules", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL));
        if(ruleRow!= null){
            request.setRule(RuleUtil.getRuleById((Long)ruleRow.get("RULE_ID")));
        }

        // The first request of the chain has no such row, so it gets no parameters or transformer.
        Row r = dObj.getRow("O365ReportRestAPIs", new Criteria(Column.getColumn("O365ReportRestAPIs", "REST_API_LEADING_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL));
        if (r != null) {
            Iterator params = dObj.getRows("O365ReportRestAPIPathParamValues", new Criteria(Column.getColumn("O365ReportRestAPIPathParamValues", "REPORT_REST_API_PATH_ID"), r.get("UNIQUE_ID"), QueryConstants.EQUAL));
            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();

            while (params.hasNext()) {
                Row param = (Row) params.next();
                Row attribRow = dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), param.get("ATTRIB_ID"), QueryConstants.EQUAL));
                // The Graph attribute name is preferred, falling back to ATTRIB_NAME.
                String attribName = (attribRow.get("MS_GRAPH_ATTRIB_NAME")!= null) ? (String) attribRow.get("MS_GRAPH_ATTRIB_NAME") : (String) attribRow.get("ATTRIB_NAME");

                // A parameter with a URL path parameter id maps that parameter's name to the
                // attribute. Parameters without one only feed the transformer.
                if(param.get("REST_API_URL_PATH_PARAM_ID")!=null) {
                    String paramName = (String)dObj.getRow("O365RestAPIURLPathParams", new Criteria(Column.getColumn("O365RestAPIURLPathParams", "REST_API_URL_PATH_PARAM_ID"), param.get("REST_API_URL_PATH_PARAM_ID"), QueryConstants.EQUAL)).get("PATH_PARAM_NAME");
                    request.setAttributesMap(paramName, attribName);
                }
                if(param.get("TRANSFORMER_MODEL")!=null){
                    String v = (String) param.get("TRANSFORMER_MODEL");
                    com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(attribName, v, model, keyOrder);
                }
            }
            // A transformer is attached only when at least one parameter added to the model or the
            // key order.
            if (model.length() > 0 || keyOrder.size() > 0) {
                request.setJsonTransformer(new JSONTransformer(model, keyOrder));
            }
        }
        // Null for the first request, since no row names it as a leading path.
        request.setRelationShipType(pathRelationShipMap.get(currentRestAPIPathId));
        // With a child, the %select% placeholder is stripped from the raw URL, so only the
        // innermost request asks for columns.
        if(parentChildMap.get(currentRestAPIPathId) != null){
           request.setChildRequest(getRestApiRequest(parentChildMap.get(currentRestAPIPathId), dObj, reportId, parentChildMap, accountId, pathRelationShipMap));
           request.setUrl(request.getRawUrl().replace("%select%", ""));
        }
        else{
            addSelectColumns(request, reportId);
        }
        return request;
    }




    /**
     * Builds one JSONTransformer from every report column that has a SERVER_TRANSFORMER_MODEL.
     * Each is keyed by the attribute's Graph name or, when that is absent, ATTRIB_NAME. Returns
     * null when no column has a model.
     */
    public static JSONTransformer getJSONTransformer(Long reportId) throws Exception{
        JSONTransformer jsonTransformer = null;
        List<String> tables = new ArrayList<String>();
        tables.add("O365ReportColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        // Both tables are fetched together, so each column's attribute row is found in the same
        // DataObject.
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), null, QueryConstants.NOT_EQUAL)));
        if(!dataObject.isEmpty()){
            Iterator<Row> rows = dataObject.getRows("O365ReportColumnDetails");
             JSONObject model = new JSONObject();
             ArrayList<String> keyOrder = new ArrayList<String>();
             while (rows.hasNext()){
                 Row r = rows.next();
                 Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL));
                 String attrib = (attribute.get("MS_GRAPH_ATTRIB_NAME")!= null) ? (String) attribute.get("MS_GRAPH_ATTRIB_NAME") : (String) attribute.get("ATTRIB_NAME");
                 String transformerModel = (String)r.get("SERVER_TRANSFORMER_MODEL");
                 com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(attrib, transformerModel, model, keyOrder);
             }
            jsonTransformer = new JSONTransformer(model, keyOrder);
        }
        return jsonTransformer;
    }

    /**
     * Names the integer RELATIONSHIP_TYPE codes stored for REST API paths. LOOKUP is filled once
     * in the static block from values().
     */
    public static enum RelationShipType{
        CHILD(0),
        OPTIONAL_SIBLING(1),
        UPDATE_AND_PROCEED(2);
        private static final Map<Integer, RelationShipType> LOOKUP = new HashMap<Integer, RelationShipType>();
        static {
            for(RelationShipType r : RelationShipType.values())
                LOOKUP.put(r.getRelationShipType(), r);
        }

        Integer type;

        RelationShipType(int m) {
            this.type = m;
        }

        /**
         * Returns the constant for a code from 0 to 2, or null for any other code, including null.
         */
        public static RelationShipType getRelationShipType(Integer module) {
            return LOOKUP.get(module);
        }

        /**
         * The integer code stored in the database for this constant.
         */
        public Integer getRelationShipType() {
            return this.type;
        }
    }

    /**
     * Returns one page of objects for a selection popup, read from the table named by the column
     * definitions. Except for O365_DOMAINS, the objects are limited by inner join to the result
     * rows of the report's chosen generation. The filters are combined with AND: tenant,
     * DEFAULT_CRITERIA_MAP, SEARCH text, generation, delegation scope, and MANAGED for USERS and
     * MAILBOXES. With GENERATE_REPORT the reports are first queued. Errors give an empty object.
     */
    public static JSONObject getPopupReport(String targetType, JSONObject params) {
        JSONObject result = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Long accountId = params.getLong("O365_ACCOUNT_ID");
            Long userId = params.getLong("USER_ID");
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
            Object[] dependantReportIds = null;
            // Column definitions come from the caller or from the user's saved settings for the
            // table named by targetType.
            JSONArray columns = params.has("ALL_COLUMNS") ? params.getJSONArray("ALL_COLUMNS") : TableSetterHandler.getUserColumnDetailsForTableId(Long.valueOf(TableSetterHandler.getTableIDFromName(targetType)), null, false, false, rb);
            Boolean getAlternateData = false;
            
            if (targetType.equals("USERS")) {
                // For USERS, a first column from a table other than the licence manager's switches
                // every key to its ALTERNATE_ variant.
                getAlternateData = !ManageLicenseHandler.getTableName().equalsIgnoreCase(columns.getJSONObject(0).getString("TABLE_NAME"));
            }
            String reportNameKey = getAlternateData ? "ALTERNATE_REPORT_NAME" : "REPORT_NAME";
            String columnNameKey = getAlternateData ? "ALTERNATE_COLUMN_NAME" : "COLUMN_NAME";
            String tableNameKey = getAlternateData ? "ALTERNATE_TABLE_NAME" : "TABLE_NAME";
            String reportName = params.optString(reportNameKey, null);
            Long reportId = reportName == null ? null : getReportId(params.getString(reportNameKey));
            if (params.has("DEPENDANT_REPORT_IDS")) {
                dependantReportIds = CollectionUtil.toArray(params.getJSONArray("DEPENDANT_REPORT_IDS"));
            } else {
                // Without DEPENDANT_REPORT_IDS, only the report itself is queued and checked for a
                // running state.
                dependantReportIds = new Object[]{reportId};
            }
            if (params.optBoolean("GENERATE_REPORT")) {
                // For O365_DOMAINS the domain list is refreshed directly instead of queuing
                // reports.
                if (reportName.equalsIgnoreCase("O365_DOMAINS")) {
                    Office365Handler.updateDomains(Office365Handler.getAccountsCache(accountId));
                } else {
                    for (Object dependantReportId : dependantReportIds) {
                        JSONObject reportProps = new JSONObject();
                        reportProps.put("O365_ACCOUNT_ID", accountId);
                        reportProps.put("USER_ID", userId);
                        reportProps.put("IS_GRAPH", false);
                        reportProps.put("REPORT_ID", Long.valueOf(dependantReportId.toString()));
                        ReportHandler.executeReport(reportProps);
                    }
                }
            }
            // Every column is read from the table named in the first column definition.
            String tableName = columns.getJSONObject(0).getString(tableNameKey);
            JSONObject previewColumn = null;
            JSONObject uniqueColumn = null;
            JSONObject defaultSortColumn = null;

            ArrayList<Column> selectColumns = new ArrayList<>();
            for (int index = 0; index < columns.length(); index++) {
                JSONObject column = columns.getJSONObject(index);

                if (column.optBoolean("IS_PREVIEW")) {
                    previewColumn = column;
                }
                if (column.optBoolean("IS_UNIQUE")) {
                    uniqueColumn = column;
                }
                if (column.optBoolean("IS_DEFAULT_SORT")) {
                    defaultSortColumn = column;
                }
                // A column is selected if it is visible (marked preview in preview mode) or is the
                // unique key. The unique column always supplies PK.
                if (column.optBoolean(params.optBoolean("IS_PREVIEW")?"IS_PREVIEW":"IS_VISIBLE") || column.optBoolean("IS_UNIQUE")) {
                    selectColumns.add(Column.getColumn(tableName, column.getString(columnNameKey)));
                }
            }
            DBUtil.getSelectColumnList(tableName, CollectionUtil.toArray(columns, columnNameKey));
            
            Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            Criteria defaultCriteria = null;
            if (params.has("DEFAULT_CRITERIA_MAP")) {
            	JSONArray defaultCriteriaMap = params.getJSONArray("DEFAULT_CRITERIA_MAP");
            	for (int i = 0; i < defaultCriteriaMap.length(); i++) {
            		JSONObject criteriaDetails = defaultCriteriaMap.getJSONObject(i);
            		int queryConstant = criteriaDetails.getInt("QUERY_CONSTANT");
            		// For IN and NOT_IN, VALUE arrives as one comma-separated string that is
            		// split. Example: "a,b" with IN matches a or b. Other operators use VALUE as
            		// given.
            		Criteria c = new Criteria(Column.getColumn(tableName, criteriaDetails.getString("COLUMN_NAME")), queryConstant != QueryConstants.IN && queryConstant != QueryConstants.NOT_IN ? criteriaDetails.get("VALUE") : criteriaDetails.getString("VALUE").split(","), queryConstant);
            		defaultCriteria = defaultCriteria == null ? c : defaultCriteria.and(c);
            	}
            }
            Criteria searchCriteria = null;
            if (params.has("SEARCH")) {
                JSONObject search = params.getJSONObject("SEARCH");
                for (Iterator keys = search.keys(); keys.hasNext();) {
                    String key = (String) keys.next();
                    JSONObject column = JSONUtil.getJSONObject(columns, "COLUMN_ID", key);
                    // Each SEARCH key is a column id. Its text must be contained in that column's
                    // value.
                    Criteria c = new Criteria(Column.getColumn(tableName, column.getString(columnNameKey)), search.get(key), QueryConstants.CONTAINS, false);
                    searchCriteria = searchCriteria == null ? c : searchCriteria.and(c);
                }
            }
            Criteria generationCriteria = null;
            Boolean isGenerating = false;
            if (!reportName.equalsIgnoreCase("O365_DOMAINS")) {

                for (Object runningReportId : dependantReportIds) {
                    // If any of these reports is running, isGenerating is passed negated to the
                    // generation lookup and returned as IS_REPORT_RUNNING.
                    if (AbstractListener.isReportRunningForUser(userId, accountId, Long.valueOf(runningReportId.toString()), "_REPORT")) {
                        isGenerating = true;
                        break;
                    }
                }
                // The generation used for the join is whichever ReportsActionHandler returns for
                // this report, user and tenant.
                Long reportGenerationId = ReportsActionHandler.getReportGenId(reportId, userId, accountId, false, null, !isGenerating);
                generationCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenerationId, QueryConstants.EQUAL);
            }
            Criteria delegatedCriteria = null;
            JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
            // SELECTED_VTENANT may be an array of objects with SERVER_VALUE or a single id. An
            // array of plain values adds nothing.
            HashSet<Long> delegatedVts =  new HashSet();
            if(params.opt("SELECTED_VTENANT") instanceof JSONArray)
            {
            	JSONArray selectedVtenants =  (JSONArray)params.get("SELECTED_VTENANT");
                if(selectedVtenants.length() > 0 && selectedVtenants.get(0) instanceof JSONObject)
                {
                	delegatedVts = CollectionUtil.toHashSet(selectedVtenants, "SERVER_VALUE");
                } 
            }
            else if(params.has("SELECTED_VTENANT"))
            {
            	delegatedVts.add(params.getLong("SELECTED_VTENANT"));
            }
            // Virtual-tenant scoping applies only when the selection excludes the default tenant,
            // checked both as Long and as Integer. UPN_FILTER scopes by domain and other targets
            // by group, both on the unique column.
            if (VirtualTenantsHandler.isVirtualTenantSupported() && delegatedVts.size() > 0 && 
            		!delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId()) &&
            		!delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId().intValue()))
             {
                if (targetType.equalsIgnoreCase("UPN_FILTER")) 
                {
                    delegatedCriteria = VirtualTenantsHandler.getVTDomainCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.getString(columnNameKey)));
                } 
                else 
                {
                    delegatedCriteria = VirtualTenantsHandler.getVTGroupCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.getString(columnNameKey)));
                }                
            } else if (!VirtualTenantsHandler.isVirtualTenantSupported() && delegatedDomains.length() > 0) {
                String columnForDomainDelegation = params.has("COLUMN_NAME_FOR_DOMAIN_DELEGATION") ? params.getString("COLUMN_NAME_FOR_DOMAIN_DELEGATION") : previewColumn.getString(columnNameKey);
                if (targetType.equalsIgnoreCase("UPN_FILTER")) {
                    delegatedCriteria = new Criteria(Column.getColumn(tableName, columnForDomainDelegation), JSONUtil.getStringArray(delegatedDomains), QueryConstants.IN, false);
                } else {
                    // The ENDS_WITH conditions are combined with OR onto an initial EQUAL-null
                    // condition on the same column.
                    delegatedCriteria = new Criteria(Column.getColumn(tableName, columnForDomainDelegation), null, QueryConstants.EQUAL);
                    for (int index = 0; index < delegatedDomains.length(); index++) {                    	
                    	delegatedCriteria = delegatedCriteria.or(new Criteria(Column.getColumn(tableName, columnForDomainDelegation), "@" + delegatedDomains.getString(index), QueryConstants.ENDS_WITH, false)); 
                    }
                }
            }

            Criteria managedCriteria = null;
            // Only USERS and MAILBOXES are limited to MANAGED rows.
            if(targetType.equalsIgnoreCase("USERS") || targetType.equalsIgnoreCase("MAILBOXES")) {
            	managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);            	
            }
            
            // Any part may be null here. Each is combined through DBUtil.andCriteria.
            Criteria criteria = DBUtil.andCriteria(accountCriteria, defaultCriteria);
            criteria = DBUtil.andCriteria(criteria, searchCriteria);
            criteria = DBUtil.andCriteria(criteria, generationCriteria);
            criteria = DBUtil.andCriteria(criteria, delegatedCriteria);
            criteria = DBUtil.andCriteria(criteria, managedCriteria);
                        
            
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if (!reportName.equalsIgnoreCase("O365_DOMAINS")) {
                // Joining on the unique column keeps only objects that appear in the result rows,
                // which generationCriteria narrows to one generation.
                query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{uniqueColumn.getString(columnNameKey)}, new String[]{uniqueColumn.getString(columnNameKey)}, Join.INNER_JOIN));
            }
            query.addSelectColumns(selectColumns);
            if (defaultSortColumn != null) {
                query.addSortColumn(new SortColumn(Column.getColumn(tableName, defaultSortColumn.getString(columnNameKey)), true));
            }
            query.setCriteria(criteria);

            // The count runs before the Range is set, so TOTAL covers all matches.
            int totalCount = DBUtil.getUnmodifiedQueryCount(query);
            int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
            int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == 0) {
                pageNav = 1;
            }
            if(pageNav < 0 || pageNav > maxPageNav) {
                if(totalCount % recPerPage == 0)
                    pageNav = maxPageNav;
                else
                    pageNav = maxPageNav + 1;
            }
            int startCount = 1 + recPerPage * pageNav - recPerPage;
            // The row count is capped at the total. Example: 60 rows at 25 per page and page 3
            // give Range(51, 25), and 10 rows come back.
            Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
            query.setRange(r);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray dataArray = new JSONArray();
            while (dataSet.next()) {
                JSONArray data = new JSONArray();
                JSONObject row = new JSONObject();
                for (Column column : selectColumns) {
                    String columnName = column.getColumnName();
                    Object columnValue = dataSet.getAsString(columnName);
                    // The unique column supplies PK and, with REFERENCE_OBJECT_NAME, a reference
                    // object holding its table, column and value. The preview column supplies
                    // UNIQUE_DISPLAY_VALUE and a cell. Other columns supply only cells, in select
                    // order.
                    if (uniqueColumn.getString(columnNameKey).equals(columnName)) {
                        row.put("PK", columnValue);
                        if(uniqueColumn.has("REFERENCE_OBJECT_NAME")) {
                            JSONObject refernceObject = new JSONObject();
                            refernceObject.put(tableNameKey,uniqueColumn.getString(tableNameKey));
                            refernceObject.put(columnNameKey,uniqueColumn.getString(columnNameKey));
                            refernceObject.put("COLUMN_VALUE",columnValue);
                            refernceObject.put("TARGET_TYPE",targetType);
                            row.put(uniqueColumn.getString("REFERENCE_OBJECT_NAME"),refernceObject);
                        }
                    } else if (previewColumn.getString(columnNameKey).equals(columnName)) {
                        row.put("UNIQUE_DISPLAY_VALUE", columnValue);
                        data.put(columnValue);
                    } else {
                        data.put(columnValue);
                    }
                }
                row.put("DATA", data);
                row.put("TARGET_TYPE",targetType);
                dataArray.put(row);
            }
            navigation.put("START", totalCount < 1 ? 0 : startCount);
            navigation.put("END", totalCount < 1 ? 0 : (recPerPage * pageNav) - recPerPage + dataArray.length());
            navigation.put("TOTAL", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE", pageNav);
            result.put("DATA", dataArray);
            result.put("NAVIGATION", navigation);
            // Stays false for O365_DOMAINS, where no running check is made.
            result.put("IS_REPORT_RUNNING", isGenerating);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return result;
    }

    /**
     * Builds a BASE_TABLE_NAME filter from the loaded product params of this tenant. Tables in
     * DUPLICATES_PROCESSED_TABLES are excluded, and when TABLES_SELECTED_FOR_DUPLICATES_PROCESSING
     * is set only those tables are kept. Returns null when paramObj is empty or neither value is
     * present.
     */
    private static Criteria getCriteriaExcludingProcessedTables(DataObject paramObj, Long accountId) throws Exception{
        Criteria criteria = null;
        if (!paramObj.isEmpty()) {
            Criteria paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "DUPLICATES_PROCESSED_TABLES", QueryConstants.EQUAL));
            Row row = paramObj.getRow("O365ProductParams", paramCrit);
            if (row != null) {
                String paramValue = (String) row.get("PARAM_VALUE");
                if (paramValue != null) {
                    // The stored value is parsed as a JSON array of table names.
                    List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
                    criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.NOT_IN, false), criteria);
                }
            }

            paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "TABLES_SELECTED_FOR_DUPLICATES_PROCESSING", QueryConstants.EQUAL));
            row = paramObj.getRow("O365ProductParams", paramCrit);
            if (row != null) {
                String paramValue = (String) row.get("PARAM_VALUE");
                if (paramValue != null) {
                    List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
                    criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.IN, false), criteria);
                }
            }
        }
        return criteria;
    }

    /**
     * Runs the duplicate repair only while one of the two numbered flag params in
     * O365ProductParams holds "true", and resets each true flag to "false" afterwards. The first
     * pass records each tenant's base tables in baseTableList and in
     * TABLES_SELECTED_FOR_DUPLICATES_PROCESSING. The second pass repairs each tenant. An exception
     * before the reset leaves the flags set.
     */
    public static void handlingToRemoveDuplicates() {
        try{
            Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), new String[]{"4328_HOTFIX", "4330_HOTFIX","TABLES_SELECTED_FOR_DUPLICATES_PROCESSING","DUPLICATES_PROCESSED_TABLES"}, QueryConstants.IN);
            DataObject paramObj = CommonUtil.getPersistenceLite().get("O365ProductParams", paramCriteria);
            String v = null, v1 = null;
            if (!paramObj.isEmpty()) {
                Row row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4328_HOTFIX", QueryConstants.EQUAL));
                if (row != null) { 
                    v = (String) row.get("PARAM_VALUE");
                }
                row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4330_HOTFIX", QueryConstants.EQUAL));
                if (row != null) {
                    v1 = (String) row.get("PARAM_VALUE");
                }
            }
            // The flags are stored as text, so only the exact string "true" starts the run.
            if ("true".equals(v) || "true".equals(v1)) {
                Map<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
                for (Long accountId : accounts.keySet()){
                    // Each tenant's candidate reports are fetched with its generation and
                    // processed-table filters.
                    SelectQuery selectQuery = getDuplicateTablesQuery(accountId, paramObj);
                    DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                    List<String> baseTables = new ArrayList<>();
                    Iterator<Row> reports = dataObject.getRows("O365Reports");
                    while (reports.hasNext()) {
                        // Names are lowercased and de-duplicated to match the lowercase removal in
                        // the per-account pass.
                        String baseTable = ((String) reports.next().get("BASE_TABLE_NAME")).toLowerCase();
                        if (!baseTables.contains(baseTable)) {
                            baseTables.add(baseTable);
                        }
                    }
                    // The list is stored even when empty, so the per-account pass always finds an
                    // entry.
                    baseTableList.put(accountId, baseTables);
                    if(baseTables.size() > 0){
                        ProductHandler.setParam("TABLES_SELECTED_FOR_DUPLICATES_PROCESSING",accountId, null, baseTables.toString());
                    }
                }
                for (Long accountId : accounts.keySet()){
                    logger.log(Level.INFO, "DB :: Duplicate handling for account -> "+accountId+" started.");
                    handlingToRemoveDuplicatesForAccount(accountId, getDuplicateTablesQuery(accountId, paramObj));
                    // The tenant's entry is dropped once its pass returns, whether or not every
                    // table finished.
                    baseTableList.remove(accountId);
                    logger.log(Level.INFO, "DB :: Duplicate handling for account -> "+accountId+" completed.");
                }
                // Each flag is reset only if it was the one set to true.
                if ("true".equals(v)) {
                    ProductHandler.setParam("4328_HOTFIX", null, null, "false");
                }
                if ("true".equals(v1)) {
                    ProductHandler.setParam("4330_HOTFIX", null, null, "false");
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling duplicates removal ->",e);
        }
    }

    /**
     * Selects visible reports whose identifier column is HASH_ID and whose unique-id columns, of
     * the listed data type codes, belong to the base table. Each report must have a generation for
     * this tenant at or after a fixed time, and the results are sorted by base table. Processed
     * tables are excluded. With ES enabled, only reports without a result index are kept.
     */
    private static SelectQuery getDuplicateTablesQuery(Long accountId, DataObject paramObj) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
        // Joining on REPORT_ID and the base table keeps only column details stored for the
        // report's own base table.
        selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID", "BASE_TABLE_NAME"}, new String[]{"REPORT_ID", "RESULT_TABLE_NAME"}, Join.INNER_JOIN));
        // Joining the generation table keeps only reports that have generations. The tenant and
        // time limits come from genCrit.
        selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportGenerationDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "*"));

        Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Object[]{4000, 4001, 4002, 2404}, QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_IDENTIFIER_COLUMN_NAME"),"HASH_ID", QueryConstants.EQUAL));
        // The cutoff is a fixed epoch-millisecond value.
        Criteria genCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails","GENERATION_TIME"), 1583778600000L,QueryConstants.GREATER_EQUAL);
        genCrit = genCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

        criteria = criteria.and(genCrit);

        selectQuery.addSortColumn(new SortColumn("O365Reports","BASE_TABLE_NAME", true));
        criteria = DBUtil.andCriteria(criteria, getCriteriaExcludingProcessedTables(paramObj, accountId));
        if(ProductHandler.isESEnabled){
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"),null,  QueryConstants.EQUAL));
        }
        // Reports that join O365ObjectReportResult with a JOIN_TYPE other than -1 are excluded
        // through this subquery.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
        Criteria subCrit = new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", QueryConstants.EQUAL);
        subCrit = subCrit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1, QueryConstants.NOT_EQUAL));
        subQuery.setCriteria(subCrit);
        subQuery.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
        DerivedColumn dc = new DerivedColumn("REPORT_ID", subQuery);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),dc, QueryConstants.NOT_IN));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * For each report whose base table is not yet processed, walks the table in batches of 500
     * ordered by HASH_ID and rebuilds each row's hash from its unique-id columns. A row whose
     * stored hash equals the new form is deleted when an equal row exists, and otherwise rehashed
     * to the old form. Each finished table is recorded in DUPLICATES_PROCESSED_TABLES. Mail trace
     * detail tables are recorded only after their last report.
     */
    private static void handlingToRemoveDuplicatesForAccount(Long accountId, SelectQuery selectQuery){
        Logger logger = Logger.getLogger("O365Logger");
        try{            
            List<String> processedTableList = new ArrayList<>();
            Criteria c = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "DUPLICATES_PROCESSED_TABLES", QueryConstants.EQUAL));
            DataObject paramObj = CommonUtil.getPersistenceLite().get("O365ProductParams", c);
            // The processed list comes from this tenant's DUPLICATES_PROCESSED_TABLES param, a
            // JSON array in text form. When absent or null, the list stays empty.
            if (!paramObj.isEmpty()) {
                Row row = paramObj.getRow("O365ProductParams");
                if(row != null) {
                    String paramValue = (String) row.get("PARAM_VALUE");
                    if (paramValue != null) {
                        processedTableList = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
                    }
                }
            }
            logger.info("Select query to select reports for duplicate handling for account :: "+accountId+" -> "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator<Row> rows = dO.getRows("O365Reports");
            List<String> baseTables = baseTableList.get(accountId);
            List<String> processedMailTraceDetailReports = new ArrayList();
            while (rows.hasNext()) {
                Row r = rows.next();
                String baseTable = ((String) r.get("BASE_TABLE_NAME"));
                String reportName = ((String) r.get("REPORT_NAME"));
                String objectType = ((String) r.get("OBJECT_TYPE"));
                Object reportId = r.get("REPORT_ID");
                // Tables already recorded as processed are skipped. The list is read once at the
                // start and grows as tables finish.
                if(processedTableList.contains(baseTable)){
                    continue;
                }
                // Mail trace detail report names are collected so that table is marked processed
                // only after the last of its reports in this query.
                if(baseTable.equalsIgnoreCase("O365MailTraceDetails")){
                    processedMailTraceDetailReports.add(reportName);
                }
                logger.log(Level.INFO,"handling -> "+baseTable+" for report -> "+reportId );
                Criteria hashColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                hashColCrit = hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL));
                DataObject columnsDo = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), baseTable, QueryConstants.EQUAL)));
                try {
                    // Sign-in logs, directory logs and mail trace take another path. Recent data
                    // is deleted and regenerated, duplicates are checked with GROUP BY first, and
                    // rows are only ever deleted, never rehashed.
                    boolean aadCondition = baseTable.equals("O365AADSigninLogs") || baseTable.equals("O365AADDirectoryLogs") || baseTable.equals("O365MailTrace");
                    Criteria accountCrit = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    // Ordering by UNIQUE_ID_ATTRIB_INDEX fixes the order in which column values
                    // are concatenated for the hash.
                    columnsDo.sortRows("O365ReportColumnDetails", new SortColumn[]{new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true)});
                    Iterator<Row> columnDetails = columnsDo.getRows("O365ReportColumnDetails");

                    SelectQuery baseTableQuery = new SelectQueryImpl(Table.getTable(baseTable));
                    List<DBColumn> uniqueColumns = new ArrayList<>();
                    Criteria criteria = accountCrit;
                    while(columnDetails.hasNext()){
                        Row column = columnDetails.next();
                        String columnName = (String)column.get("RESULT_COLUMN_NAME");
                        Long type = (Long)column.get("COLUMN_DATA_TYPE");
                        DBColumn dbColumn = new DBColumn(baseTable, columnName);
                        dbColumn.setDataType(ColumnDataType.getColumnDataType(type));
                        uniqueColumns.add(dbColumn);
                        baseTableQuery.addSelectColumn(dbColumn);
                        // Rows with a null in any unique column are left out of both the count and
                        // the batches, so toString below never sees null.
                        criteria = criteria.and(new Criteria(dbColumn, null, QueryConstants.NOT_EQUAL));
                    }
                    // The count is only logged.
                    logger.log(Level.INFO, "Total no. of rows in " + baseTable + " = " + DBUtil.getCount(baseTable, criteria));
                    baseTableQuery.addSelectColumn(Column.getColumn(baseTable, "HASH_ID"));
                    // Ordering by HASH_ID gives the offset-based batches a fixed order.
                    baseTableQuery.addSortColumn(new SortColumn(Column.getColumn(baseTable, "HASH_ID"), true));
                    baseTableQuery.setCriteria(criteria);

                    int startIndex = 0;
                    boolean flag = true;
                    // Batch size. A database error halves it for a retry of the same batch.
                    int rangeCount = 500;
                    boolean duplicatesFound = true;
                    if (aadCondition) {
                        SelectQuery sQ = new SelectQueryImpl(Table.getTable(baseTable));
                        Column countColumn = new Column(null, "*").count();
                        countColumn.setColumnAlias("COUNT");
                        // Groups rows by every unique column and keeps groups with more than one
                        // row. Any returned row means duplicates exist.
                        GroupByClause groupByClause = new GroupByClause(uniqueColumns, new Criteria(countColumn, 1, QueryConstants.GREATER_THAN));
                        sQ.setGroupByClause(groupByClause);
                        sQ.addSelectColumn(countColumn);
                        sQ.setCriteria(accountCrit);
                        DataSet ds = null;
                        Connection con = null;
                        // Rows inside the table's recent window are deleted first. The report is
                        // then queued to rebuild them.
                        deleteData(baseTable, accountId);
                        if(baseTable.equals("O365MailTrace")){
                            List<String> generatedReports = new ArrayList<>();
                            Criteria cri = new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), "O365MailTrace", QueryConstants.EQUAL);
                            Iterator<Row> mailTraceRows = dO.getRows("O365Reports", cri);
                            DataObject mailTraceReportsObj = CommonUtil.getPersistenceLite().get("O365Reports", cri);
                            while (mailTraceRows.hasNext()) {
                                Row mailTraceRow = mailTraceRows.next();
                                String mailTraceReportName = (String) mailTraceRow.get("REPORT_NAME");
                                // A child mail trace report is regenerated through its parent, and
                                // the five subject-based names collapse to MAIL_TRAFFIC_SUBJECT.
                                // generatedReports keeps the same report from being queued twice
                                // for this table.
                                if(mailTraceRow.get("PARENT_REPORT_NAME") != null){
                                    mailTraceReportName = (String) mailTraceRow.get("PARENT_REPORT_NAME");
                                }
                                String repName = getMailTraceReportToGenerate(mailTraceReportName);
                                if(generatedReports.contains(repName))
                                    continue;
                                // The target is looked up by name among every O365MailTrace
                                // report, since it may not be among the rows of the filtered
                                // query.
                                Long reportIdToGenerate = (Long)mailTraceReportsObj.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), repName, QueryConstants.EQUAL)).get("REPORT_ID");
                                JSONObject props = new JSONObject();
                                props.put("REPORT_ID", reportIdToGenerate);
                                props.put("O365_ACCOUNT_ID", accountId);
                                props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                                // These props carry no IS_GRAPH, so executeReport defaults it to
                                // false.
                                ReportsJob reportsJob = executeReport(props);
                                logger.info("Report generated via dupliate handling. Report id -> "+reportIdToGenerate+" :: Account id -> " +accountId);
                                logger.info("report job -> "+reportsJob);
                                generatedReports.add(repName);
                            }
                        }
                        else{
                            JSONObject props = new JSONObject();
                            props.put("REPORT_ID", reportId);
                            props.put("O365_ACCOUNT_ID", accountId);
                            props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                            ReportsJob reportsJob = executeReport(props);
                            logger.info("Report generated via dupliate handling. Report id -> "+reportId+" :: Account id -> " +accountId);
                            logger.info("report job -> "+reportsJob);
                        }

                        try {
                            RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            con = relationalAPI.getConnection();
                            logger.log(Level.INFO,"Group by query for " + baseTable +" -> "+ relationalAPI.getSelectSQL(sQ));
                            // The SQL text is generated from the query object and executed as a
                            // string.
                            ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
                            if(!ds.next()){
                                logger.log(Level.INFO,"No duplicates for table -> "+baseTable);
                                duplicatesFound = false;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while executing group by query for " + baseTable + " in duplicate handling.", e);
                        } finally {
                            DBUtil.safeClose(con, ds);
                        }
                    }
                    // Each pass fetches up to rangeCount rows from startIndex. An empty batch ends
                    // the loop.
                    while (flag && duplicatesFound) {
                        Range range = new Range(startIndex, rangeCount);
                        baseTableQuery.setRange(range);
                        DataObject baseTableObject = CommonUtil.getPersistenceLite().get(baseTableQuery);
                        int count = baseTableObject.size(baseTable);
                        if(count <= 0){
                            flag = false;
                            continue;
                        }
                        Iterator<Row> baseTableRows = baseTableObject.getRows(baseTable);
                        List hashToBeDeleted = new ArrayList<>();
                        int updatedCount = 0;
                        int deletedCount;
                        try {
                            while (baseTableRows.hasNext()) {
                                Row baseTableRow = baseTableRows.next();
                                Criteria findDupCrit = null;
                                // Per unique column, oldHasHString receives a converted value for
                                // date types (a UTC day for Graph reports, epoch milliseconds
                                // otherwise) or the raw value for other types. newHashString
                                // always receives the raw value. findDupCrit matches rows with the
                                // same raw values.
                                String oldHasHString = "";
                                String newHashString = "";
                                for (int t = 0; t < uniqueColumns.size(); t++) {
                                    DBColumn col = uniqueColumns.get(t);
                                    ColumnDataType type = col.getColumnDataType();
                                    boolean condition = type == ColumnDataType.DATETIME || type == ColumnDataType.GMT_DATE || type == ColumnDataType.DATETIME_UTC_STRING;
                                    if(condition){
                                        if ("MS_GRAPH_REPORT".equals(objectType)) {
                                            oldHasHString = oldHasHString + reverseDataCustomizer("ToDate", baseTableRow.get(col.getColumnName()).toString());
                                        } else {
                                            oldHasHString = oldHasHString + reverseDataCustomizer("ToMillis", baseTableRow.get(col.getColumnName()).toString());
                                        }
                                    }
                                    else {
                                        oldHasHString = oldHasHString + baseTableRow.get(col.getColumnName());
                                    }
                                    newHashString = newHashString + baseTableRow.get(col.getColumnName());
                                    findDupCrit = DBUtil.andCriteria(findDupCrit, new Criteria(col, baseTableRow.get(col.getColumnName()), QueryConstants.EQUAL));
                                }
                                // The SHA-256 of the raw concatenation is compared with the stored
                                // HASH_ID to decide whether the row is handled.
                                String newHash = DigestUtils.sha256Hex(newHashString);
                                // Adds 1 for a rehashed row. Marked duplicates go into
                                // hashToBeDeleted instead.
                                updatedCount += dbHandlingForDateDataType(aadCondition, hashToBeDeleted, baseTable, newHash, oldHasHString, accountCrit, findDupCrit, baseTableObject, baseTableRow);
                            }
                            deletedCount = hashToBeDeleted.size();
                            if (deletedCount > 0) {
                                // Marked rows are removed from the in-memory batch. The update
                                // then deletes them and saves the rehashed rows in one call.
                                baseTableObject.deleteRows(baseTable, new Criteria(Column.getColumn(baseTable, "HASH_ID"), hashToBeDeleted.toArray(), QueryConstants.IN));
                            }
                            CommonUtil.getPersistenceLite().update(baseTableObject);
                        } catch (DataAccessException e) {
                            // On a database error the same batch is retried with half the rows.
                            // When half is zero, the batch is skipped with nothing counted.
                            // Example: a failing batch of 500 retries at 250, then 125, and so on
                            // down to 1 row, after which startIndex moves past it.
                            rangeCount = count/2;
                            if(rangeCount>0) {
                                logger.log(Level.SEVERE, "Exception in batch : "+startIndex + " -> "+(startIndex + count)+". Hence retrying with low range count : "+startIndex + " -> "+(startIndex+rangeCount),e);
                                continue;
                            }
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : "+startIndex + " -> "+(startIndex + count),e);
                        } catch (Exception e) {
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : "+startIndex + " -> "+(startIndex + count),e);
                        }
                        // The batch size returns to 500 after any batch that is not retried.
                        rangeCount = 500;
                        // Deleted and rehashed rows no longer hold their old positions in the
                        // HASH_ID order, so the offset advances only by rows left unchanged.
                        // Example: 500 rows with 20 deleted and 30 rehashed move startIndex
                        // forward by 450.
                        startIndex += count - (deletedCount + updatedCount);
                        logger.log(Level.INFO, "No. of rows processed in " + baseTable + " = " + count);
                        logger.log(Level.INFO, "No. of duplicate rows removed in " + baseTable + " = " + deletedCount);
                        logger.log(Level.INFO, "No. of duplicate rows updated in " + baseTable + " = " + updatedCount);
                    }
                }catch (Exception e) {
                    // A failure for one report is logged without the stack trace, and the loop
                    // moves on. The table can still be marked processed below.
                    logger.log(Level.SEVERE, "Exception while handling duplicates for :: basetable -> "+baseTable+" :: report id -> "+reportId);
                }
                // The NOT IN list holds the mail trace detail reports seen so far. A remaining row
                // means more of them are still to come.
                Criteria cri = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), processedMailTraceDetailReports.toArray(), QueryConstants.NOT_IN);
                cri = cri.and(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), "O365MailTraceDetails", QueryConstants.EQUAL));
                if(!processedTableList.contains(baseTable) && (!baseTable.equalsIgnoreCase("O365MailTraceDetails") || dO.getRow("O365Reports", cri) == null)) {
                    processedTableList.add(baseTable);
                    if(processedTableList.size() > 0){
                        ProductHandler.setParam("DUPLICATES_PROCESSED_TABLES",accountId, null, processedTableList.toString());
                    }
                    baseTables.remove(baseTable.toLowerCase());
                }
                logger.log(Level.INFO, "handled -> "+baseTable+" for report -> "+reportId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling duplicates for account id -> "+accountId,e);
        }
    }

    /**
     * The five subject-based mail trace names all map to MAIL_TRAFFIC_SUBJECT. Any other name is
     * returned unchanged.
     */
    private static String getMailTraceReportToGenerate(String repName){
        String rName = null;
        switch (repName) {
            case "MAIL_TRAFFIC_SUBJECT":
            case "MAIL_SENT_BY_SHARED_MAILBOX":
            case "MAIL_RECEIVED_BY_SHARED_MAILBOX":
            case "UNDELIVERED":
            case "DISTRIBUTION_MAIL_SUBJECT":
                rName = "MAIL_TRAFFIC_SUBJECT";
                break;

            default:
                rName = repName;
                break;
        }
        return rName;
    }

    /**
     * Handles one row and returns 1 if it was rehashed, else 0. It acts when the stored HASH_ID
     * equals the new-form hash, or on sign-in and directory log tables always. If another row with
     * the same unique values, a different hash and not yet marked exists, this row is marked for
     * deletion. Otherwise, outside the log and mail trace tables, its HASH_ID becomes the SHA-256
     * of oldHasHString.
     */
    private static Long dbHandlingForDateDataType(boolean aadCondition, List hashToBeDeleted, String baseTable, String newHash, String oldHasHString, Criteria accountCrit, Criteria findDupCrit, DataObject baseTableObject, Row baseTableRow) throws Exception {
        if(!(newHash.equals(baseTableRow.get("HASH_ID")) || (aadCondition && !baseTable.equals("O365MailTrace")))){
            return 0l;
        }
        Long updatedCount = 0l;
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"), baseTableRow.get("HASH_ID"), QueryConstants.NOT_EQUAL));
        // Skipping already-marked hashes means that, of several equal rows met in one batch, the
        // last one checked is kept.
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"), hashToBeDeleted.toArray(), QueryConstants.NOT_IN));
        // A matching row anywhere in the tenant's table counts, not only one in the current batch.
        DataObject dupCheckDo = CommonUtil.getPersistenceLite().get(baseTable, findDupCrit.and(accountCrit));
        if (!dupCheckDo.isEmpty()) {
            hashToBeDeleted.add(baseTableRow.get("HASH_ID"));
        } else if (!aadCondition) {
            updatedCount++;
            baseTableRow.set("HASH_ID", DigestUtils.sha256Hex(oldHasHString));
            baseTableObject.updateRow(baseTableRow);
        }
        return updatedCount;
    }

    /**
     * Deletes the tenant's rows whose date column is later than now minus 31 days (sign-in and
     * directory logs) or 7 days (mail trace). Other tables are left alone. The matching count is
     * logged before the delete.
     */
    private static void deleteData(String baseTable, Long accountId) throws Exception{
        String critColumnName = null;
        Long days = null;
        switch (baseTable) {
            case "O365AADSigninLogs":
                critColumnName = "CREATED_DATETIME";
                days = 31L;
                break;
            case "O365AADDirectoryLogs":
                critColumnName = "ACTIVITY_DATETIME";
                days = 31L;
                break;
            case "O365MailTrace":
                critColumnName = "RECEIVED";
                days = 7L;
                break;
            default:
                return;
        }
        // The cutoff is a Timestamp built from the current time minus
        // CommandHandler.daysToMillisecs of the day span.
        Object value = new Timestamp(System.currentTimeMillis() - CommandHandler.daysToMillisecs(days));
        Criteria c = new Criteria(Column.getColumn(baseTable, critColumnName), value, QueryConstants.GREATER_THAN);
        c = c.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        logger.log(Level.INFO, days + " days data going to be deleted in " + baseTable + ". Count to be deleted = " + DBUtil.getCount(baseTable, c));
        // The delete targets the table named in the criteria's columns.
        CommonUtil.getPersistenceLite().delete(c);
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" value for the old-form hash. ToMillis returns epoch
     * milliseconds as a string, and ToDate returns only the yyyy-MM-dd day. Any other type returns
     * null, which appends as the text null.
     */
    private static Object reverseDataCustomizer(String type, String data) throws Exception {
        Object rawData = null;
        switch (type) {
            case "ToMillis":
                // Parsing uses the JVM's default time zone, with a new formatter per call.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = dateFormat.parse(data);
                rawData = String.valueOf(date.getTime());
                break;
            case "ToDate":
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = dateFormat.parse(data);
                // Formatting in UTC gives the day as seen in UTC, which can differ from the parsed
                // local day near midnight.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                rawData = formatter.format(date);
                break;
            default:
                break;
        }
        return rawData;
    } 

}
