/*
 * Queues Office 365 report runs and keeps their bookkeeping in the database. executeReport
 * resolves credentials and expands a report into itself plus its dependents from
 * O365DependentReports. For each one it checks that the listener's module is present, inserts a
 * 'Started' row into O365ReportGenerationDetails and hands an enriched JSONObject to
 * ReportsThreadPool. The generation ID from that insert links later O365ObjectReportResult rows to
 * a run; getGenerationId, isDataAvailable and the clean* methods read it back.
 * cleanObjectReportResults prunes results of superseded successful runs, then calls
 * cleanObjectReportBasedResults and cleanLogBasedReportGen in that order. The other methods read
 * report metadata, save per-user column choices and page column and license lists for the UI;
 * apart from the logger and the table-name constants, all state passes through the database.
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance; the only fields are
 * table-name constants and the logger.
 */
public class ReportHandler extends Thread {

    /**
     * Holds one row per run, written by addReportGenerationDetails with status 'Started'; its
     * REPORT_GENERATION_ID is the key every O365ObjectReportResult row points to.
     */
    public static final String REPORT_GEN_TABLE = "O365ReportGenerationDetails";
    /**
     * Report definitions; executeReport and refreshImmutableIds read CLASS_NAME, BASE_TABLE_NAME,
     * RESULT_TABLE_NAME and the object columns from the row with the requested REPORT_ID.
     */
    public static final String REPORT_TABLE = "O365Reports";
    public static final String REPORT_UI_COMPONENT = "O365ReportUiComponents";

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Expects props to hold REPORT_ID, O365_ACCOUNT_ID and USER_ID as Long values; with no
     * credential for that account and user it only logs and queues nothing. Each queued report
     * gets its own generation row before it reaches the pool, so the run shows in
     * O365ReportGenerationDetails while still waiting. Every failure, including a missing key or a
     * failed cast, is printed and swallowed, so the caller gets no signal; props can be checked
     * for GENERATION_ID afterwards to see whether the primary report was queued.
     */
    public static void executeReport(JSONObject props) {
        try {                   
            // The cast throws ClassCastException if the value was stored as an Integer; that ends
            // the method in the outer catch.
            Long reportId = (Long) props.get("REPORT_ID");
            logger.log(Level.FINE, "Report handler called.. Report ID:" + reportId);
            Long accountId = (Long) props.get("O365_ACCOUNT_ID");
            Long loginId = (Long) props.get("USER_ID");
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId, loginId);
            // Set before baseProps is copied, so the primary and every dependent copy carry
            // IS_GRAPH, which addReportGenerationDetails reads.
            if(!props.has("IS_GRAPH")) {
                props.put("IS_GRAPH",false);
            }
            if (credentials != null) {
                ArrayList reportIds = null;
                // The list starts with reportId itself, followed by any dependent IDs, so the
                // primary report is processed first, at index 0.
                reportIds = getMultiReportMap(reportId);
                // Snapshot of the caller's keys taken before the loop writes into props, so
                // dependents start from the original request and not from the primary's
                // CREDENTIALS, GENERATION_ID and other added keys.
                JSONObject baseProps = new JSONObject(props, JSONObject.getNames(props));
                for (int i = 0; i < reportIds.size(); i++) {
                    // Read through Number because getMultiReportMap mixes types: the primary ID is
                    // a Long while dependent IDs are added as Integer.
                    Long currentReportId = ((Number) reportIds.get(i)).longValue();
                    // Index 0 reuses the caller's object; every later index gets a new copy of
                    // baseProps, so each queued item is a distinct object and writing one run's
                    // keys cannot alter another that is already queued.
                    JSONObject reportProps = i == 0 ? props : new JSONObject(baseProps, JSONObject.getNames(baseProps));
                    reportProps.put("REPORT_ID", currentReportId);
                    DataObject dataObject = getReportDetails(currentReportId);
                    Row reportRow = dataObject.getFirstRow(REPORT_TABLE);
                    String listenerClass = (String) reportRow.get("CLASS_NAME");
                    String reportName = (String) reportRow.get("REPORT_NAME");
                    // Listener override: a report whose OBJECT_TYPE_DETAILS is MAILBOX_STATISTICS
                    // runs through ExchangeObjectListener whatever its CLASS_NAME says, unless its
                    // OBJECT_TYPE is ARCHIVE_MAILBOX. So MAILBOX_STATISTICS with any other
                    // OBJECT_TYPE switches class, while ARCHIVE_MAILBOX with MAILBOX_STATISTICS
                    // keeps the stored one. A null in either column throws and ends the method in
                    // the outer catch.
                    if(!((String)reportRow.get("OBJECT_TYPE")).equalsIgnoreCase("ARCHIVE_MAILBOX") && ((String)reportRow.get("OBJECT_TYPE_DETAILS")).equalsIgnoreCase("MAILBOX_STATISTICS")) {
                        listenerClass = "com.calvodex.o365.server.reports.listener.ExchangeObjectListener";
                    }

                    // Check pre-requisite Module condition
                    if(!isModuleAvailable(listenerClass, currentReportId, reportName)) {
                        logger.log(Level.INFO, "Report Queue : Required Module is not available, hence preventing report from adding to queue. Report Id : "+currentReportId+ " Report Name : "+reportName);
                        // This returns from the whole method, not just this iteration: later
                        // dependents in reportIds are not queued, while reports queued in earlier
                        // iterations stay queued. Because the check comes before
                        // addReportGenerationDetails, a skipped report leaves no generation row.
                        return;
                    }

                    // Uses the REPORT_ID just set to currentReportId, so each dependent gets its
                    // own generation row. If the insert fails this returns null and the report is
                    // still queued, with a null GENERATION_ID.
                    Long generationId = addReportGenerationDetails(reportProps);
                    // For the primary report these keys are written into the caller's props
                    // object, so the caller sees them after the call.
                    reportProps.put("CREDENTIALS", credentials);
                    reportProps.put("GENERATION_ID", generationId);
                    reportProps.put("CLASS_NAME", listenerClass);
                    // Lowercased here, so listeners see the base table name in lower case however
                    // it is stored; a null BASE_TABLE_NAME throws and stops the loop.
                    reportProps.put("BASE_TABLE_NAME", ((String) reportRow.get("BASE_TABLE_NAME")).toLowerCase());
                    reportProps.put("RESULT_TABLE_NAME", reportRow.get("RESULT_TABLE_NAME"));
                    reportProps.put("REPORT_ID", reportRow.get("REPORT_ID"));
                    reportProps.put("DISPLAY_NAME", reportRow.get("DISPLAY_NAME"));
                    reportProps.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
                    reportProps.put("OBJECT_IDENTIFIER_COLUMN_NAME",reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
                    reportProps.put("OBJECT_IDENTIFIER_ATTRIB_NAME",reportRow.get("OBJECT_IDENTIFIER_ATTRIB_NAME"));
                    reportProps.put("OBJECT_TYPE",reportRow.get("OBJECT_TYPE"));                    
                    logger.log(Level.INFO, "Executing report-"+reportName+"Report ID:" + currentReportId);
                    // Queuing only; the report runs later on the pool's threads and nothing here
                    // waits for it (isReportGenerated is the method that waits).
                    ReportsThreadPool.addReportToQueue(reportProps);
                }
            } else {
                logger.log(Level.INFO, "Invalid Credentials");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the pool with both IDs; any exception is printed and swallowed, so the caller
     * cannot tell whether anything was removed.
     */
    public static void stopReport(Long reportId, Long accountId) {
        try {
            ReportsThreadPool.removeReportFromQueue(reportId, accountId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread, polling once per second, until AbstractListener no longer reports
     * this user, account and report as running under the '_REPORT' key, then returns true. It
     * never returns false and has no timeout. A missing key makes getLong throw out of the method,
     * and an interrupt during sleep propagates as InterruptedException.
     */
    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID");
        Long accountId = reportDetails.getLong("O365_ACCOUNT_ID");
        Long reportId = reportDetails.getLong("REPORT_ID");
        while (AbstractListener.isReportRunningForUser(userId, accountId, reportId, "_REPORT")) {
            Thread.sleep(1000);
        }
        return true;
    }

    /**
     * Builds the report IDs one executeReport call runs: the requested ID first, then every
     * DEPENDENT_REPORT_ID whose PRIMARY_REPORT_ID matches it. Only one level is expanded, so
     * dependents of dependents are not added, and duplicate mapping rows give duplicate entries.
     * On a lookup failure the list still holds at least the primary ID.
     */
    private static ArrayList getMultiReportMap(Long reportId) {

        ArrayList reportIds = new ArrayList();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports", "PRIMARY_REPORT_ID"), reportId, QueryConstants.EQUAL);
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365DependentReports", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    {
                        // The int cast unboxes through Integer, so the stored value must be an
                        // Integer; it is boxed back to Integer in the list. Any other type throws,
                        // and the catch returns the IDs collected so far.
                        int repId = (int) r.get("DEPENDENT_REPORT_ID");
                        reportIds.add(repId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reportIds;

    }

    /**
     * Inserts one O365ReportGenerationDetails row for the run and returns its generated
     * REPORT_GENERATION_ID, or null if anything fails. reportProps must carry USER_ID, REPORT_ID
     * and O365_ACCOUNT_ID; when IS_GRAPH is true it must also carry GRAPH_ID, or getLong throws
     * and no row is added.
     */
    public static Long addReportGenerationDetails(JSONObject reportProps) {
        Long ret = null;

        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(REPORT_GEN_TABLE);
            r.set("USER_ID", reportProps.get("USER_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            // Start time in epoch milliseconds; the cleanup methods take the maximum of this
            // column and compare against it to decide which run is newest.
            r.set("GENERATION_TIME", new Long(System.currentTimeMillis()));
            // The cleanup in getMaxGenTimeForReports and cleanObjectReportResults only takes runs
            // selected by a STATUS condition on 'SUCCESS' into its maximum, so a run left at
            // 'Started' never sets that cut-off.
            r.set("STATUS", "Started");
            // False when IS_GRAPH is absent; executeReport always sets it, but direct callers may
            // not.
            r.set("IS_GRAPH", reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"));
            if(reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH")) {
                r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
            }
            r.set("O365_ACCOUNT_ID", reportProps.get("O365_ACCOUNT_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // Read back from the same Row after add, relying on the persistence layer to have
            // filled the generated key into it.
            ret = (Long) r.get("REPORT_GENERATION_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns every O365Reports row with this REPORT_ID, possibly none, or null if the fetch
     * throws; executeReport and refreshImmutableIds call getFirstRow on the result without a null
     * check.
     */
    public static DataObject getReportDetails(Long reportId) {

        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Copies the first matching report row into object via DBUtil.rowToJson, creating a JSONObject
     * only when a row is found and object is null. With no match, or on failure, object comes back
     * as passed, which may be null.
     */
    public static JSONObject getReportDetails(Long reportId, JSONObject object) {

        DataObject dataObj = null;
        try {
            Column col = Column.getColumn(REPORT_TABLE, "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(REPORT_TABLE);
                if (object == null) {
                    object = new JSONObject();
                }
                DBUtil.rowToJson(r, object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Looks up a report by exact REPORT_NAME and returns the REPORT_ID of the first matching row.
     * Any exception leaves the result null, and syncOffice365Accounts and refreshImmutableIds pass
     * that value on without checking.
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
            e.printStackTrace();
        }
        return reportId;
    }

    /**
     * Writes one result row per entry of guids for the given generation, storing the entry in the
     * column named by tableKey and objectType in OBJECT_TYPE. All rows go out in one update
     * through getPersistenceLite. Entries are not checked against existing rows, so a GUID passed
     * again is written again.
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
            e.printStackTrace();
        }
    }

    /**
     * Adds only the GUIDs not yet stored for this generation, so calling it again with overlapping
     * sets does not repeat rows. It fetches the existing rows whose REPORT_GENERATION_ID matches
     * and whose tableKey is among guids, appends a row for each GUID missing from that fetch, and
     * writes the whole object back. Unlike addReportResultList it sets no OBJECT_TYPE.
     */
    public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids) {
        try {
            String[] objectIds = guids.toArray(new String[guids.size()]);
            Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, QueryConstants.IN);
            Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            c = c.and(crit);
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(resultTableName, c);
            for (String guid : guids) {
                // This lookup runs against the fetched DataObject in memory, so there is one query
                // for the whole set rather than one per GUID.
                Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, QueryConstants.EQUAL));
                if (r == null) {
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set(tableKey, guid);
                    dataObject.addRow(row);
                }
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
        }
    }

    /**
     * Returns the O365ReportGenerationDetails row for this generation ID, or null when the fetch
     * throws.
     */
    public static Row getGeneratedReportDetails(Long generationId) {
        Row desc = null;
        try {
            Column col = Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
            desc = dataObj.getRow("O365ReportGenerationDetails");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desc;
    }

    /**
     * Checks the run with the highest generation ID for this report, user and account, whatever
     * that run's status.
     */
    public static Boolean isDataAvailable(Long reportId, Long userId, Long accountId) {
        return isDataAvailable(getGenerationId(reportId, userId, accountId));
    }

    /**
     * True when at least one O365ObjectReportResult row belongs to this generation; false when
     * none do or the fetch throws. It loads the matching rows to test emptiness rather than
     * counting them.
     */
    public static Boolean isDataAvailable(Long generationId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
                    generationId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365ObjectReportResult", crit);
            if (!dObj.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the REPORT_GENERATION_ID of the run with the highest ID for this account, report and
     * user, or null when there is none or the query fails. Status is not filtered, so a run still
     * marked 'Started' counts.
     */
    public static Long getGenerationId(Long reportId, Long userId, Long accountId) {
        Long generationId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"),
                    accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),
                    reportId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"),
                    userId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", crit);
            // The descending sort in memory puts the highest ID first, and getRow then returns
            // that first row. Example: IDs 41, 58 and 12 sort to 58, 41, 12, so 58 is returned.
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            dObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("O365ReportGenerationDetails");
                generationId = (Long) row.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generationId;
    }

    /**
     * For every configured account, queues a fixed set of 14 reports as the default admin user by
     * calling executeReport once per report. It sleeps 5 seconds before each call on the caller's
     * thread, so one account takes at least 70 seconds and three accounts at least 210 seconds.
     * Nothing happens when getAccounts returns null or an empty array.
     */
    public static void syncOffice365Accounts() throws Exception {
        JSONArray accounts = Office365Handler.getAccounts();
        if (accounts != null && accounts.length() != 0) {
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            String[] reportNames = {"O365_MAILBOXES", "LICENSE_DETAILS",
                "MOBILE_DEVICES", "ALL_USERS", "ALL_GROUPS",
                "DISTRIBUTION_LIST_LAST_ACTIVITY", "EXCHANGE_USERS",
                "DISTRIBUTION_MAIL_STATISTICS", "DISTRIBUTION_GROUP",
                "O365_GROUPS", "DYNAMIC_DISTRIBUTION_GROUPS",
                "MAIL_TRAFFIC_SUMMARY", "GROUP_MEMBERS", "MAILBOX_RETENTION_POLICY_DETAILS"};
            for (int i = 0; i < accounts.length(); i++) {
                Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
                for (int j = 0; j < reportNames.length; j++) {
                    JSONObject reportProps = new JSONObject();
                    reportProps.put("O365_ACCOUNT_ID", accountId);
                    reportProps.put("USER_ID", adminUserId);
                    reportProps.put("IS_GRAPH", false);
                    // A name missing from O365Reports gives a null REPORT_ID here, which
                    // executeReport then carries into its lookups.
                    reportProps.put("REPORT_ID", getReportId(reportNames[j]));
                    logger.log(Level.FINE,"Sync Report Props: {0}",reportProps);
                    // Spaces out the queue additions, and also makes this method block for the
                    // whole sync.
                    Thread.sleep(5000);
                    executeReport(reportProps);
                }
            }
        }
    }

    /**
     * Runs an immutable-ID refresh on the calling thread instead of through ReportsThreadPool. It
     * builds the props executeReport would, opens sessions, creates the listener by reflection,
     * calls executeTask directly, then waits until the run is no longer marked as running.
     * objectClass 'User', in any case, selects the IMMUTABLE_IDS report; any other value selects
     * GROUPS_DIR_SYNC, and null throws into the catch.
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
                // The generation row is added after CLASS_NAME is set but before the listener
                // exists, so the row is in place when setGenerationId passes its ID to the task.
                Long generationId = addReportGenerationDetails(reportProps);
                reportProps.put("GENERATION_ID", generationId);
                // Sessions are acquired from the credential before the listener is built, and
                // handed to it in props as SESSION_INFO together with the REST API session type.
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials);
                reportProps.put("SESSION_INFO", sessionInfo);
                reportProps.put("SESSION_TYPE", O365SessionHandler.SessionType.RESTAPI);
                reportProps.put("OBJECT_CLASS", objectClass);
                // CLASS_NAME must name a ReportTask with an accessible no-argument constructor;
                // otherwise forName, newInstance or the cast throws into the catch.
                Class classToInvoke = Class.forName(listenerClass);
                ReportTask listener = (ReportTask) classToInvoke.newInstance();
                listener.setGenerationId(generationId);
                listener.setAccountId(accountId);
                listener.setLoginId(adminUserId);
                // Order: the IDs are set first, then init receives the report row as JSON, then
                // executeTask receives the full props.
                listener.init(DBUtil.rowToJson(reportRow));
                listener.executeTask(reportProps);
                boolean isCompleted = false;
                // The running entry is registered only after executeTask has returned, with false
                // as its last argument. The loop below polls every 200 milliseconds and ends only
                // when isReportRunningForUser returns false for this admin, account and report;
                // there is no timeout.
                AbstractListener.addRunningReportForUser(adminUserId, accountId, reportId, false);
                while (!isCompleted) {
                    if (AbstractListener.isReportRunningForUser(adminUserId, accountId, reportId, "_REPORT")) {
                        Thread.sleep(200);
                    } else {
                        isCompleted = true;
                    }
                };
            } else {
                logger.log(Level.INFO, "Invalid Credentials to refresh immutable Ids");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes a report: first its schedule entries, then its graph model when ReportsActionHandler
     * returns one under model_id, then its O365Reports row. Each table is loaded whole with a null
     * criteria, the matching rows are removed in memory and the object is written back. Failures
     * propagate to the caller, and steps already done stay done.
     */
    public static void deleteReport(Long reportId) throws Exception {
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        ScheduleReportsHandler.deleteReportFromSchedule(reportId);
        if (graphModelForReport.has("model_id")) {
            Long graphModelId = graphModelForReport.getLong("model_id");
            DataObject graphObj = CommonUtil.getPersistence().get("O365GraphModels", (Criteria) null);
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            graphObj.deleteRows("O365GraphModels", c);
            CommonUtil.getPersistence().update(graphObj);
        }

        DataObject repObj = CommonUtil.getPersistence().get("O365Reports", (Criteria) null);
        c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        repObj.deleteRows("O365Reports", c);
        CommonUtil.getPersistence().update(repObj);
    }

    /**
     * Counts the rows query would return by running a COUNT over it as a derived table named
     * COUNT_TABLE, on a fresh connection closed in finally. The caller's query is cloned, so its
     * own sort columns stay in place. Returns 0 when anything fails; the loop keeps the last value
     * read.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            SelectQuery derivedQuery = (SelectQuery) query.clone();
            // Ordering does not change a count, so the clone's sort columns are dropped. Removal
            // runs from the last index down so that removing one entry cannot shift a column not
            // yet visited.
            for (int k = derivedQuery.getSortColumns().size() - 1; k >= 0; k--) {
                derivedQuery.removeSortColumn((SortColumn) derivedQuery.getSortColumns().get(k));
            }

            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);

            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Prunes O365ObjectReportResult for reports sharing an OBJECT_TYPE and OBJECT_TYPE_DETAILS
     * pair, taking parent reports up to two levels through O365ReportRelations into account. For
     * each distinct pair it collects the group's report IDs (child), the reports sharing a pair
     * with their direct parents (parent1) and those sharing a pair with the parents' parents
     * (parent2). Per account, the set holding the newest successful run wins: sets below it are
     * cleared, and each remaining set keeps only results at or after its own newest time.
     */
    public static void cleanObjectReportBasedResults() {
        Connection connection = null;
        DataSet dataset = null;
        DataSet reportSet = null;
        try {
            logger.log(Level.FINE, "cleanObjectReportBasedResults");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            Criteria criteria;
            reportSet = relationalAPI.executeQuery(selectQuery, connection);
            // One pass per distinct pair; an exception inside a pass is printed and the next pair
            // is still processed.
            while (reportSet.next()) {
                try {
                    criteria = null;
                    // A null column adds no condition, so a pair with both values null builds no
                    // criteria and is skipped.
                    if (reportSet.getValue(1) != null) {
                        criteria = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"), reportSet.getValue(1).toString(), QueryConstants.EQUAL);
                    }
                    if (reportSet.getValue(2) != null) {
                        criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"), reportSet.getValue(2).toString(), QueryConstants.EQUAL));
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
                        SelectQuery query = new SelectQueryImpl(baseTable);
                        // Self-join: O365bSCR is every report with the same pair as the filtered
                        // base report, so the row set expands to the whole group.
                        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
                        // Left joins keep a group report that has no parent; its L1 and L2 columns
                        // come back null and are not added to the parent sets.
                        query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        // Grouping on the three IDs collapses the repeated combinations the joins
                        // produce.
                        query.addGroupByColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));
                        query.addSortColumn(new SortColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"), false));
                        query.setCriteria(criteria);
                        logger.log(Level.FINE, "cleanObjectReportBasedResults Query : {0}", relationalAPI.getSelectSQL(query));
                        dataset = relationalAPI.executeQuery(query, connection);
                        HashSet<Long> child = new HashSet<>();
                        HashSet<Long> parent1 = new HashSet<>();
                        HashSet<Long> parent2 = new HashSet<>();
                        while (dataset.next()) {
                            Long bR = (Long) dataset.getValue(1);
                            Long L1 = null;
                            Long L2 = null;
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
                        // Each map goes from account ID to the newest GENERATION_TIME among
                        // successful runs of that set's reports.
                        HashMap childGen = getMaxGenTimeForReports(child, connection);
                        HashMap parent1Gen = getMaxGenTimeForReports(parent1, connection);
                        HashMap parent2Gen = getMaxGenTimeForReports(parent2, connection);
                        Long accId;
                        Iterator childAcc = childGen.keySet().iterator();
                        // Only accounts with a successful run of a group report are visited; an
                        // account with parent runs but no child run is left untouched.
                        while (childAcc.hasNext()) {
                            accId = (Long) childAcc.next();
                            Long val1 = (Long) childGen.get(accId);
                            // -1 stands for no successful run of this set for the account;
                            // keepLatestReportGeneration ignores it.
                            Long val2 = -1L;
                            Long val3 = -1L;
                            if (parent1Gen.containsKey(accId)) {
                                val2 = (Long) parent1Gen.get(accId);
                            }
                            if (parent2Gen.containsKey(accId)) {
                                val3 = (Long) parent2Gen.get(accId);
                            }
                            // Example for one account: child 500, parent1 800, parent2 600 give
                            // max 800, so all child results are cleared, parent1 keeps results of
                            // runs at 800 or later and parent2 of runs at 600 or later. On a tie
                            // between child and parent1, max equals val1 and the first branch
                            // keeps child results.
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
                    e.printStackTrace();
                } finally {
                    // Closed at the end of every pass so each pair releases its result set; the
                    // shared connection and reportSet are closed in the outer finally.
                    DBUtil.safeClose(dataset);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, reportSet);
        }
    }

    /**
     * Deletes result rows of every run, for this account, of any report in reports whose
     * GENERATION_TIME is earlier than gentTime, in one DELETE with a subquery. The cut-off is
     * shared by the whole set, so a report in it whose own newest run is older than gentTime loses
     * all its results. Does nothing for an empty set or the -1 marker.
     */
    public static void keepLatestReportGeneration(Long accId, Set reports, Long gentTime) {
        try {
            if (reports.size() > 0 && gentTime != -1) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), gentTime, QueryConstants.LESS_THAN));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                CommonUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes result rows of every run of the given reports for this account, whatever its status
     * or time; an empty set does nothing.
     */
    public static void clearAllReportGeneration(Long accId, Set reports) {
        try {
            if (reports.size() > 0) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                CommonUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes result rows of every run of every report that has an O365ReportTableDetails row with
     * JOIN_TYPE equal to -1, across all accounts and users. Both lookups are nested subqueries
     * inside a single DELETE, so no IDs are read into memory.
     */
    public static void cleanLogBasedReportGen() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1L, QueryConstants.EQUAL));
            DerivedColumn derivedColumn = new DerivedColumn("REPORT_ID", query);
            SelectQuery reportGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            reportGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            reportGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), derivedColumn, QueryConstants.IN));
            derivedColumn = new DerivedColumn("REPORT_GENERATION_ID", reportGen);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), derivedColumn, QueryConstants.IN));
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every O365ObjectReportResult row whose run belongs to this account, for any report,
     * user or status; the generation rows themselves are kept.
     */
    public static void removeAllObjectReportResult(Long accId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            subQuery.setCriteria(c);
            subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns, per account, the newest GENERATION_TIME among runs of the given reports selected by
     * the STATUS condition on 'SUCCESS'. Rows with a null account or time are skipped, so an
     * account absent from the map has no such run. It uses the caller's connection and closes only
     * its own DataSet, and on failure returns whatever it had gathered.
     */
    public static HashMap<Long, Long> getMaxGenTimeForReports(Set reports, Connection connection) {
        HashMap<Long, Long> reportGen = new HashMap<>();
        DataSet dataSet = null;
        try {
            SelectQuery childGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_GEN_TIME");
            childGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.addSelectColumn(col);
            childGen.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 12)
                    .and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN)));
            dataSet = RelationalAPI.getInstance().executeQuery(childGen, connection);
            while (dataSet.next()) {
                if (dataSet.getValue("O365_ACCOUNT_ID") != null && dataSet.getValue("MAX_GEN_TIME") != null) {
                    reportGen.put(dataSet.getAsLong("O365_ACCOUNT_ID"), dataSet.getAsLong("MAX_GEN_TIME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet);
        }
        return reportGen;
    }

    /**
     * Keeps only the newest successful run's results per report, user and account. The grouped
     * query yields the latest successful time for each triple, and a DELETE then removes result
     * rows of that triple's runs with an earlier GENERATION_TIME. The DELETE does not filter on
     * STATUS, so any earlier run loses its results. Example: runs at 100, 200 and 300, all with
     * STATUS 'SUCCESS', leave only the 300 results, and a run at 400 left out of the maximum keeps
     * its results. The two group-based cleanups run afterwards.
     */
    public static void cleanObjectReportResults() {
        DataSet dataSet = null;
        Connection connection = null;
        try {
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
            if (dataSet.next()) {
                do {
                    Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), dataSet.getValue("USER_ID"), QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dataSet.getValue("REPORT_ID"), QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), dataSet.getValue("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), dataSet.getValue("MAX_VAL"), QueryConstants.LESS_THAN));
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                    subQuery.setCriteria(c);
                    subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                    DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                    DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                    deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                    CommonUtil.getPersistence().delete(deleteQuery);
                } while (dataSet.next());
            }
            // These run only if the per-triple pass finished without an exception;
            // cleanObjectReportBasedResults opens its own connection while this one is still held.
            cleanObjectReportBasedResults();
            cleanLogBasedReportGen();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Same as the three-argument form, with the default resource bundle for column names.
     */
    public static String getSelectUIAttributes(Long reportId, String navDetails) {
        return getSelectUIAttributes(reportId, navDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Returns one page of the report's selectable columns as a JSON string:
     * O365ReportColumnDetails rows for its BASE_TABLE_NAME with IS_SELECTABLE true, names
     * localized through rb, sorted by display name and filtered by an optional search. navDetails
     * must be JSON with a boolean SORT_TYPE; RECORDS_PER_PAGE, PAGE_NAVIGATION and TOTAL_COUNT are
     * optional numeric strings. The navigation object comes back under MODAL_NAVIGATION with the
     * computed counts and page. Any failure returns null.
     */
    public static String getSelectUIAttributes(Long reportId, String navDetails, ADSResourceBundle rb) {
        JSONObject dataModel = null;
        JSONArray cols = null;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            JSONObject navigation = new JSONObject(navDetails);
            int totalCount = 0;
            Boolean nototalcount = true;
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            String tableName = "O365ReportColumnDetails";
            String DefaulttableName = dObj.getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // Only columns of the report's base result table are offered.
            crit = crit.and(new Criteria(Column.getColumn(tableName, "RESULT_TABLE_NAME"), DefaulttableName, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_SELECTABLE"), true, QueryConstants.EQUAL));
            recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
            pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;
            // A TOTAL_COUNT from the client is reused only when SEARCH_QUERY is absent, sparing
            // the count query; when the key is present, even empty, the count is recomputed.
            if (!navigation.has("SEARCH_QUERY") && navigation.has("TOTAL_COUNT")) {
                totalCount = Integer.parseInt(navigation.getString("TOTAL_COUNT"));
                nototalcount = false;
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            if (nototalcount) {
                SelectQuery query1 = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
                query1.addSelectColumn(new Column(tableName, "COLUMN_ID"));
                query1.setCriteria(crit);
                totalCount = getQueryResultCount(query1);
            }
            // Clamp example with 53 columns at 25 per page: maxPageNav is 2, and a page of -1
            // (last page) or anything above 2 becomes 3, since 53 % 25 is 3. With exactly 50
            // columns the same request becomes page 2. Page 0 is treated as page 1. A
            // RECORDS_PER_PAGE of 0 divides by zero, and the method returns null.
            int maxPageNav = (totalCount) / recPerPage;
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

            // Number of the first item on the page, counting from 1: page 3 at 25 per page gives
            // 51.
            startCount = ((pageNav * recPerPage) - recPerPage) + 1;

            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
            // Required: getBoolean throws when SORT_TYPE is missing, which makes the method return
            // null. The value is handed to the SortColumn on COLUMN_DISPLAY_NAME.
            Boolean sort = navigation.getBoolean("SORT_TYPE");
            String[] columnList = {"COLUMN_ID", "COLUMN_DISPLAY_NAME", "IS_VISIBLE", "COLUMN_INDEX"};
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), sort);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            dataModel = new JSONObject();
            dataSet = relationalAPI.executeQuery(query, connection);
            cols = new JSONArray();
            // Every matching column is read first; search and paging then work on that list in
            // memory.
            if (dataSet.next()) {
                do {
                    JSONObject colsDetails = new JSONObject();
                    colsDetails.put("COLUMN_ID", dataSet.getValue("COLUMN_ID"));
                    colsDetails.put("COLUMN_NAME", rb.getString((String) dataSet.getValue("COLUMN_DISPLAY_NAME")));
                    colsDetails.put("COLUMN_INDEX", dataSet.getValue("COLUMN_INDEX"));
                    colsDetails.put("COLUMN_VISIBLE", dataSet.getValue("IS_VISIBLE"));
                    // VISIBLE starts false on every entry, while COLUMN_VISIBLE carries the stored
                    // IS_VISIBLE flag.
                    colsDetails.put("VISIBLE", false);
                    cols.put(colsDetails);
                } while (dataSet.next());
                JSONObject tempObj;
                JSONArray searchColumn = new JSONArray();
                // Case-insensitive substring match on the column name, looked up through rb.
                if (navigation.has("SEARCH_QUERY") && navigation.getString("SEARCH_QUERY").length() > 0) {
                    String search = navigation.getString("SEARCH_QUERY").toLowerCase();
                    for (int k = 0; k < cols.length(); k++) {
                        tempObj = cols.getJSONObject(k);
                        if (rb.getString(tempObj.getString("COLUMN_NAME")).toLowerCase().contains(search)) {
                            searchColumn.put(tempObj);
                        }
                    }
                    // A search replaces totalCount with the number of matches, so paging and the
                    // clamp use the filtered list. The clamp is applied again here against the
                    // filtered count.
                    totalCount = searchColumn.length();
                    maxPageNav = (totalCount) / recPerPage;
                    if (pageNav == -1 || pageNav > maxPageNav) {
                        pageNav = (totalCount % recPerPage == 0) ? maxPageNav : maxPageNav + 1;
                    }
                    startCount = ((pageNav * recPerPage) - recPerPage) + 1;
                } else {                    
                    searchColumn = cols;
                }
                cols = new JSONArray();
                if (totalCount > 0) {
                    // Copies the page slice: indexes from startCount-1 up to, but not including,
                    // the smaller of startCount+recPerPage-1 and totalCount. For 53 items on page
                    // 3 that is indexes 50, 51 and 52, so endCount ends at 3.
                    for (int k = startCount - 1; k < ((startCount + recPerPage - 1) > totalCount ? totalCount : (startCount + recPerPage - 1)); k++) {
                        tempObj = searchColumn.getJSONObject(k);
                        cols.put(tempObj);
                        endCount++;
                    }
                    dataModel.put("COLUMNS", cols);
                } else {
                    // Nothing to show after search or count: eSTATUS is set in place of COLUMNS.
                    dataModel.put("eSTATUS", true);
                }
            } else {
                dataModel.put("eSTATUS", true);
            }
            if(navigation == null){
                navigation = new JSONObject();
            }
            navigation.put("START_COUNT", startCount);
            // Number of the last item shown: the page start minus one plus the items copied, so 50
            // + 3 = 53 for the last page in the example above.
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("MODAL_NAVIGATION", navigation);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel != null ? dataModel.toString() : null;
    }

    /**
     * Saves one user's column choices for a report in O365ReportCustomColumns and returns the
     * report's selected IDs and names as a JSON string, or null on failure. Each selList element
     * needs an Integer COLUMN_ID and a Boolean VISIBLE; new rows also take COLUMN_INDEX and
     * COLUMN_VISIBLE. An existing row for the column has only IS_ATTRIB_SELECTED changed,
     * otherwise a row is added. A type of DUPLICATE first clears IS_ATTRIB_SELECTED on all of this
     * user's rows for the report.
     */
    public static String addOrUpdatedSelChoice(Long reportId, Long userId, JSONArray selList, String type) {
        JSONObject dataModel = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            // Fetched once, before the DUPLICATE reset runs, so rows taken from dObj below hold
            // the values read before that reset.
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportCustomColumns", crit);
            if (type.equalsIgnoreCase("DUPLICATE")) {
                UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("O365ReportCustomColumns");
                updateQuery.setCriteria(crit);
                updateQuery.setUpdateColumn("IS_ATTRIB_SELECTED", false);
                DataAccess.update(updateQuery);
            }
            dataModel = new JSONObject();

            for (int i = 0; i < selList.length(); i++) {
                try {
                    JSONObject column = selList.getJSONObject(i);
                    // COLUMN_ID must be an Integer in the JSON, so a Long or a string throws; the
                    // per-item catch then logs it and the loop moves to the next element.
                    Long columnId = Long.parseLong(((Integer) column.get("COLUMN_ID")).toString());                    
                    Boolean visible = (Boolean) column.get("VISIBLE");                    
                    Row r1 = null;
                    if (!dObj.isEmpty()) {
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                        r1 = dObj.getRow("O365ReportCustomColumns", cnew);
                    }
                    if (r1 != null) {
                        r1.set("IS_ATTRIB_SELECTED", visible);
                        dObj.updateRow(r1);
                    } else {                        
                        Row r = new Row("O365ReportCustomColumns");
                        r.set("COLUMN_ID", columnId);
                        r.set("REPORT_ID", reportId);
                        r.set("USER_ID", userId);
                        r.set("IS_ATTRIB_SELECTED", visible);
                        r.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                        r.set("IS_VISIBLE", column.get("COLUMN_VISIBLE"));
                        dObj.addRow(r);
                    }
                    // Written after every element, so a failure on a later element leaves earlier
                    // choices saved.
                    CommonUtil.getPersistence().update(dObj);
                } catch (Exception e) {
                    logger.log(Level.INFO, "error attr:::" + e);
                    e.printStackTrace();
                }
            }
            // Looked up by reportId alone, without userId.
            JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);
            dataModel.put("SEL_COL_IDS", reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES", reportDetails.get("NAMES_SELECTED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel != null ? dataModel.toString() : null;
    }

    /**
     * Delegates to ReportsThreadPool, which defines the returned codes.
     */
    public static int getreportStatus(long reportId, long accountId) throws Exception {
        return ReportsThreadPool.getreportStatus(reportId, accountId);
    }

    /**
     * Same as the four-argument form, with the default resource bundle.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails) {
        return getSelectLicenses(reportId, accountId, navDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Returns one page of license service entries as a JSONObject, or null on failure. Each
     * o365servicelicensedetails row, limited to accountId unless that is null, adds one entry per
     * key of its SUBSCRIPTIONS JSON, with names localized through rb. Search and paging work as in
     * getSelectUIAttributes, except that the total is always counted from the built list and
     * FETCH_ALL puts every entry on page 1.
     */
    public static JSONObject getSelectLicenses(Long reportId, Long accountId, String navDetails, ADSResourceBundle rb) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            JSONObject navigation = new JSONObject(navDetails);
            int totalCount = 0;
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            String tableName = "o365servicelicensedetails";
            String[] columnList = {"OBJECT_ID", "SUBSCRIPTIONS", "O365_ACCOUNT_ID"};
            SelectQuery query;
            query = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
            if (accountId != null) {
                query.setCriteria(new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray license = new JSONArray();
            JSONObject dataModel = new JSONObject();
            if (dataSet.next()) {
                do {
                    String licenseName = dataSet.getAsString("OBJECT_ID");
                    // Keeps the text after the first colon, upper-cased: 'x:plana' becomes
                    // 'PLANA'. With no colon, indexOf returns -1 and the whole value is kept.
                    licenseName = licenseName.substring(licenseName.indexOf(":") + 1).toUpperCase();

                    // Creates a JSONObject with the JSON data
                    if (dataSet.getValue("SUBSCRIPTIONS") != null) {
                        JSONObject subscriptions = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));
                        // Gets an iterator for the keys of the JSONObject
                        Iterator<String> sampleItr = subscriptions.keys();

                        while (sampleItr.hasNext()) {
                            String serviceName = sampleItr.next();
                            JSONObject colsDetails = new JSONObject();
                            // Service and license together make the ID, so the same service under
                            // two licenses gives two entries; service S under license PLANA yields
                            // 'S;PLANA'.
                            colsDetails.put("COLUMN_ID", serviceName + ";" + licenseName);
                            colsDetails.put("COLUMN_NAME", rb.getString(serviceName));
                            colsDetails.put("COLUMN_LICENSE_NAME", rb.getString(licenseName));
                            colsDetails.put("VISIBLE", false);
                            colsDetails.put("O365_ACCOUNT_ID", dataSet.getAsString("O365_ACCOUNT_ID"));
                            license.put(colsDetails);
                        }
                    }
                } while (dataSet.next());
                JSONObject tempObj;
                JSONArray searchColumn = new JSONArray();
                if (navigation.has("SEARCH_QUERY") && navigation.getString("SEARCH_QUERY").length() > 0) {
                    String search = navigation.getString("SEARCH_QUERY").toLowerCase();
                    for (int k = 0; k < license.length(); k++) {
                        tempObj = license.getJSONObject(k);
                        // Matches on the localized service name only, not on the license name.
                        if (tempObj.getString("COLUMN_NAME").toLowerCase().contains(search)) {
                            searchColumn.put(tempObj);
                        }
                    }
                } else {
                    searchColumn = license;
                }
                totalCount = searchColumn.length();
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
                pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;
                // FETCH_ALL, whatever its value, sets the page size to the whole count so one page
                // holds everything; with zero entries the requested page size stays, keeping the
                // divisor below non-zero.
                if (navigation.has("FETCH_ALL")) {
                    recPerPage = totalCount > 0 ? totalCount : recPerPage;
                    pageNav = 1;
                }
                // Same clamp as getSelectUIAttributes: 30 entries at 25 per page give maxPageNav
                // 1, so page -1 or 2 becomes 2, and page 0 becomes 1.
                int maxPageNav = (totalCount) / recPerPage;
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
                startCount = ((pageNav * recPerPage) - recPerPage) + 1;
                license = new JSONArray();
                if (totalCount > 0) {
                    for (int k = startCount - 1; k < ((startCount + recPerPage - 1) > totalCount ? totalCount : (startCount + recPerPage - 1)); k++) {
                        tempObj = searchColumn.getJSONObject(k);
                        license.put(tempObj);
                        endCount++;
                    }
                    dataModel.put("COLUMNS", license);
                } else {
                    dataModel.put("eSTATUS", true);
                }
            } else {
                dataModel.put("eSTATUS", true);
            }
            navigation.put("START_COUNT", startCount);
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("MODAL_NAVIGATION", navigation);
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return null;
    }
    
    /**
     * True when the user has at least one O365ReportLHSPanelMenus row for this report; lookup
     * failures propagate to the caller.
     */
    public static boolean ifUserSpecifiedReport(Long reportId,Long userId) throws Exception
    {
        Criteria criteria= new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, QueryConstants.EQUAL));

        DataObject dO=CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
        return dO.size("O365ReportLHSPanelMenus")>0;
    }
    
    /**
     * Collects the REPORT_ID of each of the user's O365ReportLHSPanelMenus rows, skipping nulls;
     * being a set, repeated IDs appear once. Empty when the user has none.
     */
    public static HashSet<Long> userSavedReports(Long userId) throws DataAccessException {
        HashSet<Long> reports = new HashSet<>();
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, QueryConstants.EQUAL);

        DataObject dO = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
        if(dO.size("O365ReportLHSPanelMenus") > 0) {
            Iterator<Row> rows=dO.getRows("O365ReportLHSPanelMenus");
            while( rows.hasNext()) {
                Row row = (Row) rows.next();
                if(row.get("REPORT_ID") != null) {
                    reports.add((Long) row.get("REPORT_ID"));
                }
            }
        }
        return reports;
    }

    /**
     * Decides whether executeReport may queue a report for the given listener class, compared
     * case-insensitively. ExchangeListener and ExchangeObjectListener are always allowed. For
     * MSOnlineListener, AzureADListener and SkypeListener the matching HAS_*_MODULE flag in the
     * environment details decides, and a missing flag counts as false. When getEnvironmentDetails
     * returns null, every class other than the two Exchange ones is refused, unknown ones
     * included. A null className throws into executeReport's catch.
     */
    private static Boolean isModuleAvailable(String className, Long reportId, String reportName) {
        Boolean hasRequiredModule = false;
        if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectListener")) {
            hasRequiredModule = true;
        }
        else {
            JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
            if(environmentalDetails != null) {
                if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")) {
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_MSOL_MODULE");
                }
                else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")) {
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_AZUREAD_MODULE");
                }
                else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")) {
                    hasRequiredModule = environmentalDetails.optBoolean("HAS_SKYPE_MODULE");
                }
                else {
                    // Classes not listed above fall through to this branch, log as unknown, and
                    // are allowed.
                    logger.log(Level.INFO, "Report Queue : Unknown listener class, hence adding report to queue. Report Id : "+ reportId +" Report Name : "+ reportName);
                    hasRequiredModule = true; 
                }
            }
        }
        return hasRequiredModule;
    }
}
