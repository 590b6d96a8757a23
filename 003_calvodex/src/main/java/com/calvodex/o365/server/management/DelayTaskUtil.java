/*
 * Lists delayed management-task objects page by page, creates scheduler entries that fire a
 * delayed task every five minutes, and retries such a task a limited number of times.
 * getDelayedTask reads O365MgmtTaskInputVsObjs joined to Scheduled_Task and Task_Input, and hands
 * each row's EXTENDED_PROPERTIES JSON to getExtProperties for localized, user-time-zone output.
 * Both createDelayedTask overloads write scheduler rows plus an O365DelayedTask row that links a
 * schedule to a task execution. The two-argument overload also attaches paused objects of that
 * execution's task input to the schedule. retryDelayedTask reads that link back by schedule id,
 * counts the attempt, and then either disables the schedule or resets the objects and queues the
 * task again.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DelayTaskUtil {

    private static Logger logger = CommonConstants.logger;

    /**
     * Builds one page of delayed-task objects plus a NAVIGATION block. USER_ID is required, and
     * RECORDS_PER_PAGE and PAGE_NAVIGATION are read as strings, defaulting to 25 and 1. Any
     * exception, including a zero page size that makes the division below throw, is logged and
     * leaves the returned object empty, because both keys are only put at the very end.
     */
    public static JSONObject getDelayedTask(JSONObject requestDetails) {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Long userId = requestDetails.getLong("USER_ID");
            SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(userId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
            // Each object row is joined to its schedule and to that schedule's task input on
            // SCHEDULE_ID, which is where ADMIN_STATUS and SCHEDULE_TIME come from.
            selectQuery.addJoin(
                    new Join("O365MgmtTaskInputVsObjs", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
                            new String[] { "SCHEDULE_ID" }, 2));
            selectQuery.addJoin(
                    new Join("Scheduled_Task", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
            selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
            // The name filter is applied only when SEARCH_OBJECT carries OBJECT_NAME, and it is
            // set as the query's only criteria.
            if (requestDetails.has("SEARCH_OBJECT")) {
                JSONObject searchObj = requestDetails.getJSONObject("SEARCH_OBJECT");
                if (searchObj.has("OBJECT_NAME")) {
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"), searchObj.getString("OBJECT_NAME"), 12, false));
                }
            }
            int startCount = 0;

            int recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")): 25;
            int pageNav  = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;
            // The count runs before the range is set, so it covers every matching row and not just
            // the current page.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int maxPageNav = totalCount / recPerPage;

            // A page number of -1 selects the last page. For example, 53 rows at 25 per page give
            // maxPageNav 2 and remainder 3, so the result is page 3. With 50 rows the remainder is
            // 0 and the result is page 2.
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }else {
                    pageNav = maxPageNav + 1;
                }
            }
            // startCount is the 1-based offset of the page's first row. Page 3 at 25 per page
            // gives 1 + 75 - 25 = 51.
            startCount = (1 + (recPerPage * pageNav)) - recPerPage;
            selectQuery.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI =RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            JSONArray array = new JSONArray();
            while (dataSet.next()) {
                JSONObject object = new JSONObject();
                object.put("OBJECT_NAME",dataSet.getValue("OBJECT_NAME"));
                object.put("SCHEDULE_ID",dataSet.getValue("SCHEDULE_ID"));
                if(dataSet.getValue("EXTENDED_PROPERTIES") != null){
                    object.put("EXTENDED_PROPERTIES" , getExtProperties(new JSONArray(dataSet.getAsString("EXTENDED_PROPERTIES")), userSDF, rb));
                }
                object.put("OBJECT_GENERATION_ID",dataSet.getValue("OBJECT_GENERATION_ID"));
                object.put("TASK_INPUT_ID",dataSet.getValue("TASK_INPUT_ID"));
                // The row counts as enabled only when the schedule's ADMIN_STATUS equals 3, and
                // only enabled rows get a NEXT_SCHEDULE_TIME.
                object.put("IS_ENABLED",dataSet.getInt("ADMIN_STATUS") == 3);
                if (object.optBoolean("IS_ENABLED")) {
                    // SCHEDULE_TIME is parsed with the kk (1-24) hour pattern and then re-rendered
                    // in the requesting user's format from TimeZoneHandler.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    Date date = sdf.parse(dataSet.getAsString("SCHEDULE_TIME"));
                    object.put("NEXT_SCHEDULE_TIME", userSDF.format(date));
                }
                array.put(object);
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            // END_COUNT is the offset before the page plus the rows actually returned. For the
            // last page above, that is 50 + 3 = 53. Both counts are reported as 0 when nothing
            // matches.
            navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + array.length());
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            details.put("NAVIGATION", navigation);
            details.put("DELAYED_TASKS", array);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return details;
    }

    /**
     * Turns each entry of a stored EXTENDED_PROPERTIES array into display form: a reformatted
     * EXECUTED_TIME, a localized MESSAGE from STATUS_CODE, and DETAILS whose entries gain
     * OPERATION_OR_ATTRIBUTES and a constructed MESSAGE. An exception is logged and the entries
     * converted so far are returned, so the output can be shorter than the input.
     */
    private static JSONArray getExtProperties(JSONArray taskDetails, SimpleDateFormat userSDF, ADSResourceBundle adsrb) {
        JSONArray array = new JSONArray();
        try {
            for(int i = 0; i < taskDetails.length(); i++){
                JSONObject task = taskDetails.getJSONObject(i);
                JSONObject object = new JSONObject();
                if(task.has("EXECUTED_TIME")){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    Date date = sdf.parse(task.getString("EXECUTED_TIME"));
                    object.put("EXECUTED_TIME", userSDF.format(date));
                }
                if(task.has("STATUS_CODE")){
                    object.put("MESSAGE", adsrb.getString(TaskStatus.getMessage(task.getInt("STATUS_CODE"))));
                }
                if(task.has("DETAILS")){
                    // DETAILS holds a JSON array stored as a string. It is parsed here and changed
                    // in place before being put back on the output object.
                    JSONArray extProps = new JSONArray(task.getString("DETAILS"));
                    for (int itr=0; itr< extProps.length(); itr++) {
                        JSONObject extProp = extProps.getJSONObject(itr);
                        if (extProp.has("OPERATION_TITLE")) {
                            String operationTitle = adsrb.getString(extProp.getString("OPERATION_TITLE"));
                            if (extProp.has("ATTRIBUTES")) {
                                String attribString = extProp.optString("ATTRIBUTES");
                                // ATTRIBUTES is treated as a bracketed list. The first and last
                                // characters and all spaces are stripped, so "[displayName,
                                // usageLocation]" becomes "displayName,usageLocation".
                                attribString = attribString.substring(1,attribString.length()-1);
                                attribString = attribString.replaceAll(" ","");
                                if (StringUtils.isNotBlank(attribString)) {
                                    List<String> attributes = Arrays.asList(attribString.split(","));
                                    List<String> attribs = new ArrayList<>();
                                    for (String attrib: attributes) {
                                        // The regex puts an underscore before an uppercase letter
                                        // or digit that follows a character which is neither an
                                        // underscore nor an uppercase letter. After lowercasing,
                                        // "displayName" becomes "display_name", which is looked up
                                        // as o365.audit.param_name.display_name.
                                        String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2");
                                        attribs.add(adsrb.getString("o365.audit.param_name."+text.toLowerCase()));
                                    }
                                    if (!attribs.isEmpty()) {
                                        extProp.put("OPERATION_OR_ATTRIBUTES",attribs);
                                    }
                                }else{
                                    extProp.put("OPERATION_OR_ATTRIBUTES",operationTitle);
                                }
                            } else {
                                extProp.put("OPERATION_OR_ATTRIBUTES",operationTitle);
                            }
                            // ERROR_TYPE is read with getInt, so an entry that has OPERATION_TITLE
                            // but no ERROR_TYPE throws. That ends the whole conversion through the
                            // catch below.
                            extProp.put("MESSAGE",InputHandlerImpl.constructMessage(extProp.opt("MESSAGE"),extProp.getInt("ERROR_TYPE"),adsrb));
                        }
                    }
                    object.put("DETAILS" , extProps);
                }
                array.put(object);

            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return array;
    }
    public static void getDelayedTask(Long scheduleId) {
    }

    public static void doOperation(JSONObject requestDetails) {
    }

    /**
     * When scheduleId is null, adds three kinds of rows to one DataObject in a single persistence
     * add: an execution row credited to the default admin, the scheduler rows from
     * populateScheduleTables, and an O365DelayedTask row linking the two. A non-null scheduleId is
     * returned as is and nothing is written. Any failure is logged and null is returned.
     */
    public static Long createDelayedTask(Long executionId, Long taskId, Long valueMapId, Long taskInputId, Long templateId, Long accountId, Long scheduleId) {
        try {
            JSONObject schedule = new JSONObject();
            if(scheduleId != null) {
                schedule.put("SCHEDULE_ID", scheduleId);
            }
            // The current time in milliseconds is part of the name, so repeated calls for the same
            // execution get different schedule names.
            schedule.put("SCHEDULE_NAME","DELAYED_TASK_"+executionId+"_"+System.currentTimeMillis());
            schedule.put("DESCRIPTION", "Delayed task for automation");
            schedule.put("REPEAT_FREQUENCY", "MINUTES");
            schedule.put("REPEAT_VALUE",5);
            schedule.put("TASK_NAME", "O365DelayedTask");
            // The schedule repeats every 5 minutes under a CUSTOM frequency and runs the
            // O365DelayedTask task.
            schedule.put("FREQUENCY",new JSONObject().put("SERVER_VALUE","CUSTOM"));

            DataObject dataObject = new WritableDataObject();
            if(scheduleId == null) {
                //Execution Table
                Row execRow = new Row("O365TaskExecutionDetails");
                execRow.set("TASK_ID", taskId);
                execRow.set("VALUE_MAP_ID", valueMapId);
                execRow.set("TASK_INPUT_ID", taskInputId);
                execRow.set("TEMPLATE_ID", templateId);
                execRow.set("O365_ACCOUNT_ID", accountId);
                execRow.set("USER_ID", RoleHandler.getDefaultAdminUserId());
                execRow.set("TECHNICIAN_NAME", "admin");
                execRow.set("GENERATION_TIME", new Timestamp(System.currentTimeMillis()));
                execRow.set("STATUS_CODE", TaskStatusHandler.PROCESSED_INPUT);
                dataObject.addRow(execRow);
                Row scheduleRow = SchedulerUtil.populateScheduleTables(schedule, dataObject);
                //Create Delayed Task table
                Row row = new Row("O365DelayedTask");
                // The link row takes its ids from rows held in the same DataObject, so it is only
                // persisted together with them by the add below.
                row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                row.set("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID"));
                dataObject.addRow(row);
                CommonUtil.getPersistenceLite().add(dataObject);
                scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
            }
            return scheduleId;
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Links an existing execution to a schedule, creating the scheduler rows and the
     * O365DelayedTask row only when scheduleId is null. Unlike the other overload, it then updates
     * the task-input objects even when a schedule id is passed in. On failure it still returns
     * scheduleId, which is the new id if the add had already succeeded.
     */
    public static Long createDelayedTask(Long executionId, Long scheduleId) {
        try {
            JSONObject schedule = new JSONObject();
            if(scheduleId != null) {
                schedule.put("SCHEDULE_ID", scheduleId);
            }
            schedule.put("SCHEDULE_NAME","DELAYED_TASK_"+executionId+"_"+System.currentTimeMillis());
            schedule.put("DESCRIPTION", "Delayed task for execution id:"+executionId);
            schedule.put("REPEAT_FREQUENCY", "MINUTES");
            schedule.put("REPEAT_VALUE",5);
            schedule.put("TASK_NAME", "O365DelayedTask");
            schedule.put("FREQUENCY",new JSONObject().put("SERVER_VALUE","CUSTOM"));

            DataObject dataObject = new WritableDataObject();
            if(scheduleId == null) {
                Row scheduleRow = SchedulerUtil.populateScheduleTables(schedule, dataObject);
                //Create Delayed Task table
                Row row = new Row("O365DelayedTask");
                row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                row.set("TASK_EXECUTION_ID", executionId);
                dataObject.addRow(row);
                CommonUtil.getPersistenceLite().add(dataObject);
                scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
            }
            //Update task input
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365TaskExecutionDetails"));
            subQuery.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId, 0));
            subQuery.addSelectColumn(Column.getColumn("O365TaskExecutionDetails", "TASK_INPUT_ID"));
            Column dc = new DerivedColumn("TASK_INPUT_ID", subQuery);
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","STATUS_CODE"), TaskStatus.getStatusCode(TaskStatus.PAUSE), 0)
            .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), dc, 0))
            .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"), null, 0)));
            updateQuery.setUpdateColumn("SCHEDULE_ID", scheduleId);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);;
        }
        return scheduleId;
    }

    public static void enableDisableSchedule(Long scheduleId, Boolean isEnable) throws Exception {
        // An empty status string is passed to enable the schedule and "0" to disable it.
        com.calvodex.ads.fw.scheduler.util.SchedulerUtil.changeStatus(scheduleId, (isEnable ? "" : "0" ));
    }

    /**
     * Each call loads the O365DelayedTask row for the schedule and its execution row, and stores
     * the incremented RETRY_COUNT before deciding anything. Starting from 0, the first two calls
     * re-run the task. The third call reaches 3, disables the schedule and returns without running
     * it.
     */
    public static void retryDelayedTask(Long scheduleId) throws Exception{
        List<String> tables = new ArrayList<>();
        tables.add("O365DelayedTask");
        tables.add("O365TaskExecutionDetails");
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365DelayedTask","SCHEDULE_ID"),scheduleId,0));
        Row execRow = dObj.getFirstRow("O365TaskExecutionDetails");
        Row row = dObj.getFirstRow("O365DelayedTask");
        Long retryCount = (Long) row.get("RETRY_COUNT") + 1;
        row.set("RETRY_COUNT", retryCount);
        dObj.updateRow(row);
        CommonUtil.getPersistenceLite().update(dObj);
        // Stop retrying once the limit is passed by disabling the schedule
        if(retryCount > 2) {
            enableDisableSchedule(scheduleId, false);
            return;
        }
        Long taskId = (Long) execRow.get("TASK_ID");
        // The task definition is fetched first, and the values saved on the execution row then
        // overwrite its ids. IS_RESUME and SCHEDULE_ID mark the run as a resumption of this
        // delayed schedule.
        JSONObject taskProps = TaskUtils.getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(), true, true);
        taskProps.put("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID"));
        taskProps.put("TASK_INPUT_ID", execRow.get("TASK_INPUT_ID"));
        taskProps.put("VALUE_MAP_ID", execRow.get("VALUE_MAP_ID"));
        taskProps.put("O365_ACCOUNT_ID", execRow.get("O365_ACCOUNT_ID"));
        taskProps.put("TEMPLATE_ID", execRow.get("TEMPLATE_ID"));
        taskProps.put("TASK_ID", execRow.get("TASK_ID"));
        taskProps.put("USER_ID", execRow.get("USER_ID"));
        taskProps.put("IS_RESUME", true);
        taskProps.put("SCHEDULE_ID", scheduleId);

        // Only objects of this task input that are attached to this schedule and already marked
        // processed are reset to unprocessed. The reset runs before the task is queued, so those
        // rows are unprocessed by the time it is picked up.
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.setUpdateColumn("IS_PROCESSED", false);
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","IS_PROCESSED"), true, 0)
                .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","TASK_INPUT_ID"), execRow.get("TASK_INPUT_ID"),0)
                        .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","SCHEDULE_ID"), scheduleId, 0))));
        CommonUtil.getPersistenceLite().update(updateQuery);

        // The task is handed to the management thread pool rather than run here, so this method
        // returns before the retry runs.
        ManagementThreadPool.addTaskToQueue(taskProps);
    }
}
