package com.calvodex.ads.fw.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.internal.TaskEngineStore;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads framework's schedule helpers on the task engine tables (Schedule, Calendar, Periodic,
 * Task_Input, Scheduled_Task, TaskEngine_Task). com.calvodex.ads.fw.util.SchedulerUtil is the same
 * class under the util package name.
 */
public class SchedulerUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /** ADMIN_STATUS of an enabled scheduled task. */
    public static final int ADMIN_STATUS_ENABLE = Scheduler.ENABLED;

    /** ADMIN_STATUS of a disabled scheduled task. */
    public static final int ADMIN_STATUS_DISABLE = Scheduler.DISABLED;

    private static final List<String> SCHEDULE_TABLES = Arrays.asList("Schedule", "Calendar", "Periodic", "Task_Input", "Scheduled_Task");

    /** The schedule id made by createScheduleRow when it was given none, for the next steps. */
    private static final ThreadLocal<Long> CREATED_SCHEDULE = new ThreadLocal<Long>();

    /**
     * The id of the task of that name in TaskEngine_Task, or null.
     */
    public static Long getTaskId(String taskName) throws Exception {
        DataObject dobj = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("TaskEngine_Task");
        return row == null ? null : ((Number) row.get("TASK_ID")).longValue();
    }

    private static Long getScheduleId(String scheduleName) throws Exception {
        DataObject dobj = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("Schedule");
        return row == null ? null : ((Number) row.get("SCHEDULE_ID")).longValue();
    }

    /**
     * This method fills the Schedule, Periodic or Calendar, Task_Input and Scheduled_Task rows in
     * scheduleDO. Exactly one of Periodic and Calendar is kept; the other is deleted. An existing
     * SCHEDULE_ID means the rows in the DataObject are updated rather than added. The Schedule row
     * is returned so the caller can read its id.
     */
    public static Row populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO) throws Exception
    {
        return com.calvodex.o365.server.scheduler.SchedulerUtil.populateScheduleTables(scheduleProps, scheduleDO);
    }

    /**
     * Removes the schedule with its timing, task inputs and scheduled tasks.
     */
    public static void deleteScheduler(Long scheduleId) throws Exception {
        if (scheduleId != null) {
            new Scheduler().removeSchedule(scheduleId);
        }
    }

    /**
     * Enables or disables every task of the schedule: "0" (or "4") disables, any other status
     * (e.g. "1", "3" or "") enables.
     */
    public static void changeStatus(Long scheduleId, String status) throws Exception {
        boolean disable = status != null && (status.trim().equals("0") || status.trim().equals(String.valueOf(ADMIN_STATUS_DISABLE)));
        setAdminStatus(scheduleId, disable ? ADMIN_STATUS_DISABLE : ADMIN_STATUS_ENABLE);
    }

    public static void changeStatus(long scheduleId, String status) throws Exception {
        changeStatus(Long.valueOf(scheduleId), status);
    }

    private static void setAdminStatus(Long scheduleId, int status) throws Exception {
        DataObject dobj = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Iterator<Row> rows = dobj.getRows("Scheduled_Task");
        Scheduler scheduler = new Scheduler();
        while (rows.hasNext()) {
            Row row = rows.next();
            scheduler.setScheduledTaskAdminStatus(scheduleId, ((Number) row.get("TASK_ID")).longValue(), status);
        }
    }

    /**
     * Sets the admin status (ADMIN_STATUS_ENABLE or ADMIN_STATUS_DISABLE) of the tasks of the
     * schedule of that name.
     */
    public static void setTaskInputAdminStatus(String scheduleName, int status) throws Exception {
        Long scheduleId = getScheduleId(scheduleName);
        if (scheduleId == null) {
            throw new IllegalArgumentException("No schedule named " + scheduleName);
        }
        setAdminStatus(scheduleId, status);
    }

    /**
     * The admin status of the first task of the schedule of that name, or -1 when there is none.
     */
    public static int getTaskInputAdminStatus(String scheduleName) throws Exception {
        Long scheduleId = getScheduleId(scheduleName);
        if (scheduleId == null) {
            return -1;
        }
        DataObject dobj = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("Scheduled_Task");
        return row == null || row.get("ADMIN_STATUS") == null ? -1 : ((Number) row.get("ADMIN_STATUS")).intValue();
    }

    /**
     * Puts into details the timing of the schedule whose rows stand in dObj (in the form
     * populateScheduleTables reads), with SCHEDULE_NAME, DESCRIPTION, ADMIN_STATUS and
     * NEXT_SCHEDULE_TIME (epoch milliseconds) when the rows hold them. Returns details.
     */
    public static JSONObject getScheduleTableDetails(Long scheduleId, DataObject dObj, JSONObject details) throws Exception {
        Criteria ofSchedule;
        DataObject single = new WritableDataObject();
        for (String table : SCHEDULE_TABLES) {
            if (!dObj.containsTable(table)) {
                continue;
            }
            ofSchedule = new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            Iterator<Row> rows = dObj.getRows(table, ofSchedule);
            while (rows.hasNext()) {
                single.addRow((Row) rows.next().clone());
            }
        }
        Row schedule = single.getFirstRow("Schedule");
        if (schedule == null) {
            return details;
        }
        details.put("SCHEDULE_ID", scheduleId);
        details.put("SCHEDULE_NAME", schedule.get("SCHEDULE_NAME"));
        details.put("DESCRIPTION", schedule.get("DESCRIPTION"));
        JSONObject timing = toScheduleDetails(single);
        for (String key : timing.keySet()) {
            details.put(key, timing.get(key));
        }
        Row task = single.getFirstRow("Scheduled_Task");
        if (task != null && task.get("ADMIN_STATUS") != null) {
            details.put("ADMIN_STATUS", task.get("ADMIN_STATUS"));
        }
        Row input = single.getFirstRow("Task_Input");
        if (input != null && input.get("SCHEDULE_TIME") != null) {
            details.put("NEXT_SCHEDULE_TIME", ((java.util.Date) input.get("SCHEDULE_TIME")).getTime());
        }
        return details;
    }

    /**
     * The choices of the schedule form, with names in the locale: HOURS (0..23), MINUTES
     * (0..59), DAYS_OF_WEEK (1 = Sunday .. 7), WEEKS (1..5, 5 the last), DATES (1..31) and
     * MONTHS (1 = January .. 12), each as CLIENT_VALUE (text shown) and SERVER_VALUE.
     */
    public static JSONObject getScheduleTimePeriods(Locale locale) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale);
        JSONObject periods = new JSONObject();
        periods.put("HOURS", numberChoices(0, 23));
        periods.put("MINUTES", numberChoices(0, 59));
        periods.put("DATES", numberChoices(1, 31));
        periods.put("WEEKS", numberChoices(1, 5));
        JSONArray days = new JSONArray();
        String[] weekdays = symbols.getWeekdays();
        for (int day = 1; day <= 7; day++) {
            days.put(new JSONObject().put("CLIENT_VALUE", weekdays[day]).put("SERVER_VALUE", day));
        }
        periods.put("DAYS_OF_WEEK", days);
        JSONArray months = new JSONArray();
        String[] monthNames = symbols.getMonths();
        for (int month = 0; month < 12; month++) {
            months.put(new JSONObject().put("CLIENT_VALUE", monthNames[month]).put("SERVER_VALUE", month + 1));
        }
        periods.put("MONTHS", months);
        return periods;
    }

    public static JSONObject getScheduleTimePeriods() {
        return getScheduleTimePeriods(Locale.getDefault());
    }

    private static JSONArray numberChoices(int from, int to) {
        JSONArray choices = new JSONArray();
        for (int i = from; i <= to; i++) {
            choices.put(new JSONObject().put("CLIENT_VALUE", (i < 10 ? "0" : "") + i).put("SERVER_VALUE", i));
        }
        return choices;
    }

    /**
     * The rows of the schedule in the task engine tables (Schedule, Calendar, Periodic,
     * Task_Input, Scheduled_Task); empty when scheduleId is null.
     */
    public static DataObject getSchedulerSettings(Long scheduleId) throws Exception {
        DataObject settings = new WritableDataObject();
        if (scheduleId == null) {
            return settings;
        }
        for (String table : SCHEDULE_TABLES) {
            DataObject rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            Iterator<Row> it = rows.getRows(table);
            while (it.hasNext()) {
                settings.addRow((Row) it.next().clone());
            }
        }
        return settings;
    }

    /**
     * The next run time (epoch milliseconds) of the schedule's task, or null when none is set.
     */
    public static Object getScheduleTime(Long scheduleId) throws Exception {
        if (scheduleId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("Task_Input");
        if (row == null || row.get("SCHEDULE_TIME") == null) {
            return null;
        }
        return ((java.util.Date) row.get("SCHEDULE_TIME")).getTime();
    }

    /**
     * Removes the schedule's timing, task inputs and scheduled tasks, keeping its Schedule row
     * (and so its id).
     */
    public static void deleteScheduleRow(Long scheduleId) throws Exception {
        if (scheduleId == null) {
            return;
        }
        for (String table : Arrays.asList("Scheduled_Task", "Task_Input", "Calendar", "Periodic")) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        }
    }

    /**
     * Writes the Schedule row: updates the name and description of the schedule of that id, or
     * adds the schedule (with that id, or a new one when scheduleId is null). The steps after it
     * (createCalenderRow, createScheduledTaskRetry, updateScheduledTask) take a null id as the
     * schedule made here.
     */
    public static void createScheduleRow(Long scheduleId, String scheduleName, String description) throws Exception {
        DataObject dobj = scheduleId == null ? new WritableDataObject()
                : DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("Schedule");
        if (row != null) {
            row.set("SCHEDULE_NAME", scheduleName);
            row.set("DESCRIPTION", description);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        } else {
            row = new Row("Schedule");
            if (scheduleId != null) {
                row.set("SCHEDULE_ID", scheduleId);
            }
            row.set("SCHEDULE_NAME", scheduleName);
            row.set("DESCRIPTION", description);
            dobj = new WritableDataObject();
            dobj.addRow(row);
            dobj = DataAccess.add(dobj);
            row = dobj.getFirstRow("Schedule");
        }
        CREATED_SCHEDULE.set(((Number) row.get("SCHEDULE_ID")).longValue());
    }

    private static Long resolve(Long scheduleId) {
        Long id = scheduleId != null ? scheduleId : CREATED_SCHEDULE.get();
        if (id == null) {
            throw new IllegalArgumentException("No schedule id");
        }
        return id;
    }

    /**
     * Writes the schedule's Calendar row from the settings HOURS, MINUTES, REPEAT_FREQUENCY
     * (Daily, Weekly or Monthly), DAY_OF_WEEK (1 = Sunday .. 7) and DATE_OF_MONTH (1..31).
     */
    public static void createCalenderRow(Long scheduleId, Properties settings) throws Exception {
        Long id = resolve(scheduleId);
        String frequency = settings.getProperty("REPEAT_FREQUENCY", "Daily").trim();
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType(frequency.toUpperCase(Locale.ENGLISH));
        config.setExecutionTime(number(settings, "HOURS", 0), number(settings, "MINUTES", 0), 0);
        if ("Weekly".equalsIgnoreCase(frequency)) {
            config.setDaysOfWeek(new int[] {number(settings, "DAY_OF_WEEK", 1)});
        } else if ("Monthly".equalsIgnoreCase(frequency)) {
            config.setDates(new int[] {number(settings, "DATE_OF_MONTH", 1)});
        }
        Row calendar = config.toCalendarRow();
        calendar.set("SCHEDULE_ID", id);
        DataAccess.delete(new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
        DataObject dobj = new WritableDataObject();
        dobj.addRow(calendar);
        DataAccess.add(dobj);
    }

    private static int number(Properties settings, String key, int fallback) {
        String value = settings.getProperty(key);
        try {
            int n = value == null ? fallback : Integer.parseInt(value.trim());
            return n < 0 ? fallback : n;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Puts the task of that name on the schedule of that name (its Task_Input row and its enabled
     * Scheduled_Task row).
     */
    public static void createScheduledTaskRow(String scheduleName, String taskName) throws Exception {
        new Scheduler().scheduleTask(scheduleName, taskName, null);
    }

    /**
     * The task engine here runs a failed task again at its next scheduled time only; it keeps no
     * retry settings, so there is nothing to write for the task beyond checking that it is on the
     * schedule.
     */
    public static void createScheduledTaskRetry(Long scheduleId, Long taskId) throws Exception {
        Long id = resolve(scheduleId);
        DataObject dobj = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), id, QueryConstants.EQUAL)
                .and(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("Task " + taskId + " is not on schedule " + id);
        }
        logger.log(Level.FINE, "Schedule {0}: failed runs of task {1} run again at the next time", new Object[] {id, taskId});
    }

    /**
     * Enables the schedule's tasks and moves their next run to the next time of its timing.
     */
    public static void updateScheduledTask(Long scheduleId) throws Exception {
        Long id = resolve(scheduleId);
        setAdminStatus(id, ADMIN_STATUS_ENABLE);
        long next = ScheduleUtil.calculateNextScheduleTime(getSchedulerSettings(id), System.currentTimeMillis(), true);
        TaskEngineStore store = TaskEngineStore.getInstance();
        for (Long instanceId : store.findTaskInputs(id).keySet()) {
            store.setScheduleTime(instanceId, next > 0 ? next : null);
        }
    }

	
	/**
	 * This builds the client-side schedule JSON from a loaded DataObject. Calendar values override
	 * Periodic values when both rows exist.
	 */
	private static JSONObject toScheduleDetails(DataObject dObj) throws JSONException, DataAccessException {
		return com.calvodex.o365.server.scheduler.SchedulerUtil.toScheduleDetails(dObj);
	}
}
