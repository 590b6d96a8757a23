/*
 * Static entry points that queue, restart, stop and summarise management task executions on
 * ManagementThreadPool. A new run first registers an execution through
 * TaskStatusHandler.addTaskToList. It then merges the stored task definition with fields from the
 * request, which gives the taskProps that ManagementTask reads. A restart instead rebuilds the
 * same props from a stored O365TaskExecutionDetails row. getExecutionSummaryByStatus groups the
 * input objects of one task input by status for display.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementTaskHandler {

    public static Logger logger = Logger.getLogger("O365Logger");

    public static ManagementTask executeTask(JSONObject requetobj) throws Exception {
        // addTaskToList runs first because it supplies TASK_EXECUTION_ID and TECHNICIAN_NAME.
        // TASK_ID, USER_ID, O365_ACCOUNT_ID and TASK_INPUT_ID are required, since getLong throws
        // when any of them is missing.
        JSONObject taskDetail = TaskStatusHandler.addTaskToList(requetobj);
        JSONObject taskDetails = TaskUtils.getTask(requetobj.getLong("TASK_ID"), requetobj.getLong("USER_ID"), true);
        taskDetails.put("O365_ACCOUNT_ID", requetobj.getLong("O365_ACCOUNT_ID"));
        taskDetails.put("USER_ID", requetobj.getLong("USER_ID"));
        taskDetails.put("TECHNICIAN_NAME", taskDetail.getString("TECHNICIAN_NAME"));
        taskDetails.put("TASK_EXECUTION_ID", taskDetail.getLong("TASK_EXECUTION_ID"));
        // opt returns null for an absent key, and org.json's put with a null value removes the
        // key. ManagementTask's has() checks therefore see the value as absent.
        taskDetails.put("VALUE_MAP_ID",requetobj.opt("VALUE_MAP_ID"));
        taskDetails.put("TASK_INPUT_ID",requetobj.getLong("TASK_INPUT_ID"));
        taskDetails.put("TEMPLATE_ID", requetobj.opt("TEMPLATE_ID"));
        taskDetails.put("CLIENT_IP",TaskStatusHandler.getClientIP(taskDetail.optLong("TASK_EXECUTION_ID")));
        taskDetails.put("IS_AUTOMATION", requetobj.optBoolean("IS_AUTOMATION"));
        return ManagementThreadPool.addTaskToQueue(taskDetails);
    }

    public static AutomationMgmtTask executePolicy(JSONObject details) throws Exception {
        // The details are queued unchanged; the cast throws ClassCastException if the pool returns
        // another kind of task.
        return (AutomationMgmtTask) ManagementThreadPool.addTaskToQueue(details);
    }

    /**
     * Re-queues an existing execution from its stored row; if that lookup fails, the task is not
     * queued.
     */
    public static void executeTask(Long taskExecutionId) throws Exception {
        JSONObject taskDetails = getTaskExecutionDetails(taskExecutionId);
        if (taskDetails == null) {
            throw new Exception("Task execution details could not be read for task execution id " + taskExecutionId);
        }
        ManagementThreadPool.addTaskToQueue(taskDetails);
    }

    public static JSONObject getTaskExecutionDetails(Long taskExecutionId) {
        Criteria taskExecutionIdCrit = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, 0);
        try {
            DataObject taskDetails = CommonUtil.getPersistenceLite().get("O365TaskExecutionDetails", taskExecutionIdCrit);
            Row taskRow = taskDetails.getFirstRow("O365TaskExecutionDetails");
            // The props are rebuilt from the stored row. TECHNICIAN_NAME, CLIENT_IP and
            // IS_AUTOMATION are not set here, so a task built from them takes the non-automation
            // branch. Null columns drop their keys for the same org.json reason.
            JSONObject task = TaskUtils.getTask((Long) taskRow.get("TASK_ID"), (Long) taskRow.get("USER_ID"), true);
            task.put("O365_ACCOUNT_ID", taskRow.get("O365_ACCOUNT_ID"));
            task.put("USER_ID", taskRow.get("USER_ID"));
            task.put("TASK_EXECUTION_ID", taskExecutionId);
            task.put("VALUE_MAP_ID", taskRow.get("VALUE_MAP_ID"));
            task.put("TASK_INPUT_ID",taskRow.get("TASK_INPUT_ID"));
            task.put("TEMPLATE_ID",taskRow.get("TEMPLATE_ID"));
            return task;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TASK_EXECUTION_ID=" + taskExecutionId + " Exception Message=" + e.getMessage(), e);
            // Any failure, including a failed task lookup, yields null, which the restart path
            // turns into an exception.
            return null;
        }
    }

    public static void stopTask(long taskExecutionId) {
        ManagementThreadPool.removeTaskFromQueue(taskExecutionId);
    }

    public static JSONObject getExecutionSummaryByStatus(JSONObject executionDetails, Long userId, Long accountId) {
        DataSet ds = null;
        Connection con = null;
        JSONObject result = new JSONObject();
        JSONArray details = new JSONArray();
        try {
            Long taskInputId = executionDetails.getLong("TASK_INPUT_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
            sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
            sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
            // Rows are grouped by status and object name with a count per group. COUNT_COLUMN is
            // never read, though: each grouped row adds one object below.
            Column countColumn = new Column(null, "*").count();
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn);
            sq.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
            List<Column> columns = new ArrayList<>();
            columns.add(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
            columns.add(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
            GroupByClause gr = new GroupByClause(columns);
            sq.setGroupByClause(gr);
            RelationalAPI relApi = RelationalAPI.getInstance();
            con = relApi.getConnection();
            ds = relApi.executeQuery(sq, con);
            JSONObject status = new JSONObject();
            JSONObject indx = new JSONObject();
            int i = 0;
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            while (ds.next()) {
                int statusCode = (Integer) ds.getValue("STATUS_CODE");
                String o = rb.getString(TaskStatus.getMessage(statusCode));
                o = rb.getString(o);
                // indx maps a status label to its position in details, so each label keeps one
                // bucket in first-seen order. For example, rows (success, obj1), (success, obj2)
                // and (failure, obj3) give two entries, with COUNT values of 2 and 1. Codes whose
                // labels resolve to the same text share a bucket.
                if (indx.has(o)) {
                    int in = indx.getInt(o);
                    JSONObject s = (JSONObject) details.get(in);
                    JSONArray objects = s.getJSONArray("OBJECTS");
                    objects.put(ds.getValue("OBJECT_NAME"));
                    Long c = s.getLong("COUNT") + 1;
                    s.put("COUNT", c);
                } else {
                    JSONObject s = new JSONObject();
                    JSONArray objects = new JSONArray();
                    objects.put(ds.getValue("OBJECT_NAME"));
                    s.put("OBJECTS", objects);
                    s.put("COUNT", 1);
                    s.put("STATUS", o);
                    details.put(i, s);
                    indx.put(o, i);
                    i++;
                }
            }
            // With no rows at all, a single entry holding only a "no objects" STATUS is returned,
            // with no OBJECTS or COUNT.
            if (details.length() == 0) {
                JSONObject notProcessed = new JSONObject();
                notProcessed.put("STATUS", rb.getString("o365.mgmt.message.no_objects_available_to_process"));
                details.put(notProcessed);
            }

            result.put("ERRORS", details);
            result.put("STATUS", status);
            // A task summary is added only when an execution id is given and the export returns at
            // least one entry.
            if (executionDetails.has("TASK_EXECUTION_ID")) {
                ArrayList<JSONObject> taskSummary = ManagementExportHandler.getUIInputsForExport(executionDetails.getLong("TASK_EXECUTION_ID"), null, userId);
                if (taskSummary.size() > 0) {
                    result.put("TASK_SUMMARY", CollectionUtil.listToJsonArray(taskSummary));
                }
            }

        } catch (Exception e) {
            // Errors are only logged, so callers may get a partly filled result; the finally block
            // still closes the connection and dataset.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return result;
    }
}
