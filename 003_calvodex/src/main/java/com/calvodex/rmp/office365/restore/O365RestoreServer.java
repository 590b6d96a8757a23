/*
 * Records Office 365 restore jobs in the RMPO365RestoreOperation table, from creating a job and
 * launching its task to counting, paging and finally closing it. createRestore inserts a row with
 * STATUS -1 and the current RESTORE_TIME, then passes the generated RESTORE_IDENTIFIER to
 * RestoreTask.runTask. updateRestoreStatus later loads that row by identifier, derives the
 * duration from RESTORE_TIME and stores the counts and the new status. Both query methods treat
 * STATUS -1 as active, so a job counts as active from its insert until updateRestoreStatus writes
 * another status. Failures are logged rather than thrown, except JSON errors while building
 * createRestore's reply.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365RestoreServer {

    /**
     * Builds one criteria by AND-ing up to three optional filters: the account (unless -1), the
     * dashboard exchange type plus time window, and STATUS -1 when showActive is set. It returns
     * {"count": n}, or null after any failure. With account -1, no dashboard flag and showActive
     * false, no criteria is set and every restore row is counted.
     */
    public static JSONObject getRestoreOperationsCount (JSONObject params, boolean showActive) {

        try {
            long accountId = params.getLong("O365_ACCOUNT_ID");
            // A missing REQUESTED_FROM_DASHBOARD key counts as false, so the account configuration
            // join is only added for dashboard calls.
            boolean requestedFromDashboard = params.has("REQUESTED_FROM_DASHBOARD") && params.getBoolean("REQUESTED_FROM_DASHBOARD");
            JSONObject returnObject = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
            Criteria criteria = null;

            // An account id of -1 means all accounts, so no account filter is added.
            if (accountId != -1) {
                criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }
            if (requestedFromDashboard) {
                Criteria timeFilterCriteria = ExchangeDashboardServer.getTimeFilterCriteria(params.getString("TIME_FILTER"),  "RMPO365RestoreOperation", "RESTORE_TIME");
                Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
                // The inner join leaves out restore rows that have no matching account
                // configuration row, so the exchange type filter can be applied.
                Join o365AccountIdJoin = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", o365AccountIDCrit, Join.INNER_JOIN);
                query.addJoin(o365AccountIdJoin);
                Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), params.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);
                if (criteria == null) {
                    criteria = exchangeTypeCrit.and(timeFilterCriteria);
                }
                else {
                    criteria = criteria.and(exchangeTypeCrit.and(timeFilterCriteria));
                }
            }
            if (showActive) {
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL);
                }
                else {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL));
                }
            }
            query.setCriteria(criteria);
            int activeRestoreCount = CommonUtil.getPersistence().get(query).size("RMPO365RestoreOperation");
            // size() yields -1 when the table has no rows
            activeRestoreCount = activeRestoreCount == -1 ? 0 : activeRestoreCount;
            returnObject.put("count", activeRestoreCount);
            return returnObject;
       } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
       }
       // Only reached after an exception, so callers must handle a null result.
       return null;
   }
    /**
     * Returns one sorted page of restore rows, each joined to the backup it restores from, as JSON
     * objects. The filters match getRestoreOperationsCount, but showActive is read from params
     * here. The array is created before the try, so a failure returns whatever rows were added
     * before it, possibly none.
     */
    public static JSONArray getRestoreOperations (JSONObject params, boolean requestedFromDashboard) {

        JSONArray restoreOperations = new JSONArray();

        try {
            Long accountId = params.getLong("O365_ACCOUNT_ID");
            int pageNo = params.getInt("pageNo");
            // Without paging or sort keys, the page holds 10 rows sorted by RESTORE_TIME in
            // descending order, newest first.
            int pageLimit = params.has("pageLimit") ? params.getInt("pageLimit") : 10;
            String sortColumn = params.has("sortColumn") ? params.getString("sortColumn") : "RESTORE_TIME";
            boolean isAscending = params.has("isAscending") ? params.getBoolean("isAscending") : false;

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));

            // Inner join on BACKUP_IDENTIFIER, so a restore whose backup row is absent does not
            // appear in the list.
            Join join = new Join("RMPO365RestoreOperation", "RMPO365BackupOperation",
                    new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, Join.INNER_JOIN);
            query.addJoin(join);

            // The order of these select columns fixes the indexes read with getValueAt below: 0
            // identifier, 1 job name, 3 status, 4 restore time, 5 duration, 6 to 8 counts, 10
            // backup time, 11 skipped, 12 backup id. Reordering or inserting a column means
            // updating every index.
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_JOB_NAME"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_DURATION"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_ITEMS_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "SUCCESS_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "FAILURE_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "SKIPPED_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"));

            Criteria criteria = null;

            if (accountId != -1L) {
                criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }

            if (requestedFromDashboard){
                // The dashboard list filters by RESTORE_TIME, the same column as the dashboard
                // count, so both agree for the same TIME_FILTER.
                Criteria timeFilterCriteria = ExchangeDashboardServer.getTimeFilterCriteria(params.getString("TIME_FILTER"),  "RMPO365RestoreOperation", "RESTORE_TIME");
                Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
                Join o365AccountIdJoin = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", o365AccountIDCrit, Join.INNER_JOIN);
                query.addJoin(o365AccountIdJoin);
                // Added after the thirteen base columns, so it lands at index 13, which the loop
                // reads only for dashboard calls.
                query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), params.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);
                if (criteria == null) {
                    criteria = exchangeTypeCrit.and(timeFilterCriteria);
                }
                else {
                    criteria = criteria.and(exchangeTypeCrit).and(timeFilterCriteria);
                }
            }

            if (params.has("showActive") && params.getBoolean("showActive")) {
                Criteria activeCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL);
                criteria = criteria == null ? activeCriteria : criteria.and(activeCriteria);
            }

            query.setCriteria(criteria);
            // sortColumn is used directly as a column name of RMPO365RestoreOperation, so it must
            // name one of that table's columns.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365RestoreOperation", sortColumn), isAscending));
            // pageNo is zero-based while the range start is one-based: pageNo 2 with pageLimit 10
            // starts at row 21 and returns rows 21 to 30.
            query.setRange(new Range(pageNo * pageLimit + 1, pageLimit));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            // The view manager is looked up by bean name and runs the query, returning a table
            // model whose column indexes follow the select order.
            CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount = model.getRowCount();

            // RESTORE_TIME and BACKUP_TIME are both rendered with this pattern: abbreviated month,
            // day and year separated by dashes, then a 24-hour time.
            SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");

            for (int i=0; i<rowcount; i++) {
                JSONObject restoreInfo = new JSONObject();
                // The casts assume STATUS comes back as an Integer and the counts and identifiers
                // as Long.
                int restoreStatus = ((Integer) model.getValueAt(i, 3)).intValue();
                Long restoreDuration = (Long) model.getValueAt(i, 5);
                restoreInfo.put("RESTORE_IDENTIFIER", (Long) model.getValueAt(i, 0));
                restoreInfo.put("RESTORE_JOB_NAME", model.getValueAt(i, 1).toString());
                restoreInfo.put("STATUS", restoreStatus);
                restoreInfo.put("RESTORE_TIME", timestampFormat.format((Timestamp) model.getValueAt(i, 4)));
                restoreInfo.put("RESTORE_DURATION", GeneralUtil.formatTimeUnit(restoreDuration));
                // The RESTORE_ITEMS_COUNT column is exposed to callers under the key TOTAL_COUNT.
                restoreInfo.put("TOTAL_COUNT", (Long) model.getValueAt(i, 6));
                restoreInfo.put("SUCCESS_COUNT", (Long) model.getValueAt(i, 7));
                restoreInfo.put("FAILURE_COUNT", (Long) model.getValueAt(i, 8));
                restoreInfo.put("BACKUP_TIME", timestampFormat.format((Timestamp) model.getValueAt(i, 10)));
                restoreInfo.put("SKIPPED_COUNT", (Long) model.getValueAt(i, 11));
                restoreInfo.put("BACKUP_ID", (Long) model.getValueAt(i, 12));
                if (requestedFromDashboard) {
                    restoreInfo.put("O365_ACCOUNT", model.getValueAt(i, 13));
                }

                restoreOperations.put(restoreInfo);
            }

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }

        return restoreOperations;
    }

    /**
     * Inserts a restore row, records an audit entry and starts the restore task, returning
     * {"status": true} on success. On failure status is false, and a duplicate-key error also adds
     * a statusmsg key naming the existing job name.
     */
    public static JSONObject createRestore (JSONObject params, String initiator) throws JSONException {

        JSONObject retVal = new JSONObject();
        boolean status = false;

        LogWriter.office365.info("API called: O365RestoreServer.createRestore()");

        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row insertRow = new Row("RMPO365RestoreOperation");
            // Fills the row's generated values; RESTORE_IDENTIFIER is read back from this same row
            // after the add.
            DataAccess.generateValues(insertRow);

            // The job name passes through GeneralUtil.replaceChar, then is URL-decoded as UTF-8,
            // so "%20" and "+" both become spaces before it is stored and audited.
            String restoreJobName = java.net.URLDecoder.decode(GeneralUtil.replaceChar(params, "RESTORE_JOB_NAME"), "utf-8");

            insertRow.set("RESTORE_JOB_NAME", restoreJobName);
            insertRow.set("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
            insertRow.set("BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"));
            insertRow.set("RESTORE_ITEMS_COUNT", params.getLong("RESTORE_ITEMS_COUNT"));

            // -1 marks the job as active for the showActive filters; the duration stays 0 until
            // updateRestoreStatus computes it.
            insertRow.set("STATUS", -1);
            insertRow.set("RESTORE_DURATION", 0L);
            insertRow.set("INITIATOR", initiator);
            // This start time is the base for the duration in updateRestoreStatus and the column
            // the dashboard time filter checks.
            insertRow.set("RESTORE_TIME", new Timestamp(new Date().getTime()));

            dObj.addRow(insertRow);
            // If the exception message contains "duplicate key", the catch below maps it to the
            // job-name-exists message.
            CommonUtil.getPersistence().add(dObj);
            long restoreIdentifier = (Long) insertRow.get("RESTORE_IDENTIFIER");

            String organizationName = TenantConfigurationServer.getAccountDetails(params.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
            // The audit label is the job name followed by the organization in parentheses, for
            // example "Job1 (Org1)", and the entry starts as "Running".
            long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY.longValue(), restoreJobName+" ("+organizationName+")", 31, "Running");

            // The task receives the new row's identifier, the request params, the initiator, the
            // audit key and the decoded job name.
            RestoreTask.runTask(restoreIdentifier, params, initiator, auditPK, restoreJobName);

            // Set only if every step up to and including runTask returned normally; if the account
            // lookup, the audit or runTask fails after the add, the inserted row remains with
            // STATUS -1 while the reply reports false.
            status = true;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            String errMsg = e.getMessage();
            if (StringUtils.containsIgnoreCase(errMsg, "duplicate key")){
                retVal.put("statusmsg", "rmp.o365.restore.job_name_exists");
            }
        }
        // status is always present in the reply; statusmsg is only added for the duplicate-key
        // case.
        retVal.put("status", status);

        return retVal;
    }

    /**
     * Closes a restore job. It loads the row by identifier, sets the duration in whole seconds
     * since RESTORE_TIME, writes the success, failure and skipped counts and the given status, and
     * persists the change. Errors are logged and not rethrown.
     */
    public static void updateRestoreStatus(long restoreId, int status, long successCount, long failedCount, long skippedCount) {

        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365RestoreOperation", criteria1);

            Long duration = 0L;
            Row updateRow = dataObject.getFirstRow("RMPO365RestoreOperation");

            Timestamp restoreStartTime = (Timestamp) updateRow.get("RESTORE_TIME");
            Timestamp currentTime = new Timestamp(new java.util.Date().getTime());

            // Integer division truncates to whole seconds: a job started 90,700 ms ago gets a
            // duration of 90.
            duration = (currentTime.getTime() - restoreStartTime.getTime())/1000;
            updateRow.set("RESTORE_DURATION", duration);
            updateRow.set("SUCCESS_COUNT", successCount);
            updateRow.set("FAILURE_COUNT", failedCount);
            updateRow.set("SKIPPED_COUNT", skippedCount);
            updateRow.set("STATUS", status);

            // The changed row is marked in the DataObject first; the persistence update then
            // writes it to the table.
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }
}
