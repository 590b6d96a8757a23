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

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
        //Schedule table
        boolean isOld = scheduleProps.has("SCHEDULE_ID");
        // Existing schedules reuse the loaded row so that its SCHEDULE_ID is preserved.
        Row scheduleRow = isOld ? scheduleDO.getFirstRow("Schedule") : new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleProps.getString("SCHEDULE_NAME").trim());
        scheduleRow.set("DESCRIPTION", scheduleProps.optString("DESCRIPTION"));
        if (isOld) {
            scheduleDO.updateRow(scheduleRow);
        } else {
            scheduleDO.addRow(scheduleRow);
        }

        JSONObject frequency = scheduleProps.getJSONObject("FREQUENCY");
        String repeatType = scheduleProps.optString("REPEAT_TYPE");
        String repeatFrequency = scheduleProps.optString("REPEAT_FREQUENCY",null);
        Long startDate = scheduleProps.optLong("START_DATE", System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
        cal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));

        //Check for Periodic
        if(("CUSTOM".equalsIgnoreCase(frequency.optString("SERVER_VALUE")) && ("RUN_ONCE".equalsIgnoreCase(repeatType) || "MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURLY".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURS".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")))))
        {
            Row periodicRow = new Row("Periodic");
            periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
            Long timeOfDay = 1L;
            String unitOfTime = "Minutes";
            if ("RUN_ONCE".equalsIgnoreCase(repeatType)) {
                periodicRow.set("END_DATE", new Timestamp(cal.getTimeInMillis()));
                // A TIME_PERIOD of 0 with END_DATE equal to START_DATE marks a run-once schedule.
                // toScheduleDetails reads 0 back as RUN_ONCE.
                timeOfDay=0L;
            }
            else if("MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY"))){
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            else {
               unitOfTime = "Hours";
               // Both HOURLY and HOURS land here with REPEAT_VALUE treated as a count of hours.
               timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timeOfDay);
            periodicRow.set("UNIT_OF_TIME", unitOfTime);


            //Update the optional table Periodic
            Row perOld = scheduleDO.getRow("Periodic");
            if (perOld != null) {
                scheduleDO.updateRow(periodicRow);
            } else {
                scheduleDO.addRow(periodicRow);
            }

            //Remove the old 'Calendar' value if any
            Row calOld = scheduleDO.getRow("Calendar");
            if (calOld != null) {
                scheduleDO.deleteRow(calOld);
            }
        }
        else
        {
            Row calendarRow = new Row("Calendar");
            if ("REPEAT".equalsIgnoreCase(repeatType)) {
                CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
                calRowConf.setSkipFrequency(scheduleProps.optInt("REPEAT_VALUE", 0));
                calRowConf.setScheduleType(scheduleProps.getString("REPEAT_FREQUENCY"));
                calRowConf.setExecutionTime(scheduleProps.optInt("HOUR_OF_DAY", scheduleProps.optInt("START_DATE_TIME_HR")), scheduleProps.optInt("MIN_OF_HOUR",
                                scheduleProps.optInt("START_DATE_TIME_MIN")), 0);
                if("WEEKLY".equalsIgnoreCase(repeatFrequency) || "WEEKLY".equalsIgnoreCase(repeatFrequency)) {
                	JSONArray daysOfWeek = new JSONArray(scheduleProps.getString("DAY_OF_WEEK"));
                	int[] tempDayOfWeek = new int[daysOfWeek.length()];
                	for(int i = 0;i < daysOfWeek.length(); i++) {
                		tempDayOfWeek[i] = daysOfWeek.getInt(i);
                	}
                	calRowConf.setDaysOfWeek(tempDayOfWeek);
                	// Weekly schedules take their start date and execution time from the computed
                	// start Calendar. Calendar.HOUR is the 12-hour field, so afternoon hours come
                	// through as 0..11.
                	calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                	calRowConf.setExecutionTime(cal.get(Calendar.HOUR),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                }
                else if("MONTHLY".equalsIgnoreCase(repeatFrequency) || "MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                	if("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))){
                        calRowConf.setDates(new int[]
                                {
                                    scheduleProps.getInt("DATE_OF_MONTH")
                                });
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                }
                else if("YEARLY".equalsIgnoreCase(repeatFrequency) || "YEARLY".equalsIgnoreCase(repeatFrequency)) {
                	JSONArray monthofyr = new JSONArray(scheduleProps.getString("MONTH_OF_YEAR"));
                        int[] tempMonths = new int[monthofyr.length()];
                        for(int i = 0;i < monthofyr.length(); i++) {
                	        // Incoming months are 1-based, and they are shifted to the 0-based
                	        // Calendar months used here. toScheduleDetails adds 1 back.
                	        tempMonths[i] = monthofyr.getInt(i) - 1;
                        }
                        calRowConf.setMonths(tempMonths);
                        if("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))) {
                	        calRowConf.setDates(new int[] {scheduleProps.getInt("DATE_OF_MONTH")});
                        } else {
                	        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                	        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                   }
                   calRowConf.setStartDateForYearlySchedule(cal.get(Calendar.YEAR));
                }
                else {
                    calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                }
                
                calendarRow = calRowConf.toCalendarRow();
                // TIME_OF_DAY is stored as total minutes, for example 14:30 becomes 14*60+30 =
                // 870.
                calendarRow.set("TIME_OF_DAY", scheduleProps.optLong("START_DATE_TIME_HR")*60 + scheduleProps.optLong("START_DATE_TIME_MIN"));
                calendarRow.set("UNIT_OF_TIME", "Minutes");//TIME_OF_DAY is stored in minutes
          
            } else {
                // Without a REPEAT type, TIME_OF_DAY is in hours, or in minutes when MIN_OF_HOUR
                // is present. For example, 9 and 15 become 555 minutes.
                Long timeOfDay = scheduleProps.optLong("HOUR_OF_DAY",1);
                Long minOfHour = scheduleProps.has("MIN_OF_HOUR") ? scheduleProps.getLong("MIN_OF_HOUR") : null;

                String unitOfTime = "Hours";
                if (minOfHour != null) {
                    timeOfDay = (timeOfDay * 60) + minOfHour;
                    unitOfTime = "Minutes";
                }
                calendarRow = new Row("Calendar");
                calendarRow.set("TIME_OF_DAY", timeOfDay);
                calendarRow.set("UNIT_OF_TIME", unitOfTime);
                
              //Set the repeat frequency on calendarRow
                if(repeatFrequency.equalsIgnoreCase("Daily")){
                	calendarRow.set("REPEAT_FREQUENCY","Daily");
                }
                else if(repeatFrequency.equalsIgnoreCase("Weekly")){  
                	calendarRow.set("REPEAT_FREQUENCY","Weekly"); //No I18N
                	calendarRow.set("DAY_OF_WEEK", scheduleProps.getInt("DAY_IN_WEEK"));//No I18N
                }
                else if(repeatFrequency.equalsIgnoreCase("Monthly")){
                	calendarRow.set("REPEAT_FREQUENCY","Monthly");
                	calendarRow.set("DATE_OF_MONTH",scheduleProps.getInt("DATE_OF_MONTH"));//No I18N
                }
            }
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));

            //Update the optional table Calendar
            Row calOld = scheduleDO.getRow("Calendar");
            if (calOld != null) {
                scheduleDO.updateRow(calendarRow);
            } else {
                scheduleDO.addRow(calendarRow);
            }

            //Remove the old 'Periodic' value if any
            Row perOld = scheduleDO.getRow("Periodic");
            if (perOld != null) {
                scheduleDO.deleteRow(perOld);
            }
        }

        String taskName = scheduleProps.getString("TASK_NAME");
        Long taskId = com.calvodex.ads.fw.scheduler.util.SchedulerUtil.getTaskId(taskName);

        Row taskInputRow = isOld ? scheduleDO.getFirstRow("Task_Input") : new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);
		// The next run time is computed from the rows already placed in scheduleDO. This means the
		// Periodic or Calendar row must be set before this line.
		long time = ScheduleUtil.calculateNextScheduleTime(scheduleDO, cal.getTimeInMillis(), false);
		taskInputRow.set("SCHEDULE_TIME", new Timestamp(time));
        
        //Enabled status
        Row taskRow = isOld ? scheduleDO.getFirstRow("Scheduled_Task") : new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        // A status of 3 means enabled. Saving a schedule always re-enables it.
        taskRow.set("ADMIN_STATUS", 3); //Enabled. 4=Disabled.
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        // Runs missed while the server was down are skipped rather than replayed.
        taskRow.set("SKIP_MISSED_SCHEDULE", true);

        if (isOld) {
            scheduleDO.updateRow(taskInputRow);
            scheduleDO.updateRow(taskRow);
        } else {
            scheduleDO.addRow(taskInputRow);
            scheduleDO.addRow(taskRow);
        }
        return scheduleRow;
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

		JSONObject scheduler = new JSONObject();

		Row r = dObj.getFirstRow("Schedule");


		Row o365PeriodicRow = dObj.getRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), 0));
		
		if(o365PeriodicRow != null) {

			Date timestamp = (Date) o365PeriodicRow.get("START_DATE");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(timestamp);

			scheduler.put("START_DATE_TIME_HR", calendar.get(Calendar.HOUR_OF_DAY));
			scheduler.put("START_DATE_TIME_MIN", calendar.get(Calendar.MINUTE));
			scheduler.put("START_DATE",calendar.getTimeInMillis());

			// A TIME_PERIOD of 0 is what populateScheduleTables writes for run-once.
			if ((Long) o365PeriodicRow.get("TIME_PERIOD") == 0) {
				scheduler.put("REPEAT_TYPE", "RUN_ONCE");
			} else {
				scheduler.put("REPEAT_TYPE", "REPEAT");
			}

			JSONObject freq = new JSONObject();
			freq.put("SERVER_VALUE", "CUSTOM");
			scheduler.put("SCHEDULE_FREQUENCY","CUSTOM");
			freq.put("CLIENT_VALUE", "o365.common.text.custom");
			scheduler.put("FREQUENCY", freq);
			scheduler.put("SKIP_FREQUENCY", o365PeriodicRow.get("TIME_PERIOD"));
			scheduler.put("REPEAT_VALUE", o365PeriodicRow.get("TIME_PERIOD"));
			scheduler.put("REPEAT_FREQUENCY", ((String)o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());

		}

		Row o365CalendarRow = dObj.getRow("Calendar");

		if(o365CalendarRow != null) {
			scheduler.put("REPEAT_FREQUENCY",((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
			int daysOfWeek[] = CalendarRowConfig.decodeDaysOfWeekMask((Integer) o365CalendarRow.get("DAY_OF_WEEK"));
			int monthList[] = CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));
			if ((Integer) o365CalendarRow.get("SKIP_FREQUENCY") == 0) {
				scheduler.put("REPEAT_TYPE", "RUN_ONCE");
			} else {
				scheduler.put("REPEAT_TYPE", "REPEAT");
			}

			// Run-once schedules, and those with neither WEEK nor DATE_OF_MONTH set, show their
			// plain frequency. All others are shown as CUSTOM.
			if ((Integer) o365CalendarRow.get("SKIP_FREQUENCY") == 0 || (((Long) o365CalendarRow.get("WEEK") == -1L && (Integer) o365CalendarRow.get("DATE_OF_MONTH") == -1))) {
				JSONObject freq = new JSONObject();
				freq.put("SERVER_VALUE", ((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
				scheduler.put("FREQUENCY", freq);
				scheduler.put("SCHEDULE_FREQUENCY",((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
	 		} else {
				JSONObject freq = new JSONObject();
				freq.put("SERVER_VALUE", "CUSTOM");
				scheduler.put("SCHEDULE_FREQUENCY","CUSTOM");
				freq.put("CLIENT_VALUE", "o365.common.text.custom");
				scheduler.put("FREQUENCY", freq);
				scheduler.put("REPEAT_TYPE", "REPEAT");
			}
			// TIME_OF_DAY in minutes is split back apart; for example, 870 becomes hour 14 and
			// minute 30.
			if ("Minutes".equalsIgnoreCase((String) o365CalendarRow.get("UNIT_OF_TIME"))) {
				Long mins = (Long) o365CalendarRow.get("TIME_OF_DAY");
				scheduler.put("MIN_OF_HOUR", mins % 60);
				scheduler.put("HOUR_OF_DAY", mins / 60);
			} else {
				scheduler.put("MIN_OF_HOUR", 0);
				scheduler.put("HOUR_OF_DAY", o365CalendarRow.get("TIME_OF_DAY"));
			}
            if("WEEKLY".equalsIgnoreCase(scheduler.getString("REPEAT_FREQUENCY"))) {
                scheduler.put("WEEK_OR_DATE","date");
                scheduler.put("WEEK", 1);
				JSONArray intList = new JSONArray();
		        for (int i : daysOfWeek) {
			        intList.put(i);
		        }
                scheduler.put("DAY_OF_WEEK", intList);
                scheduler.put("DAY_IN_WEEK",daysOfWeek[0]);
                scheduler.put("DATE_OF_MONTH", 1);
                scheduler.put("DATE_OF_MONTH", 1);
            } else if (((Long) o365CalendarRow.get("WEEK")) == -1) {
                scheduler.put("WEEK_OR_DATE","date");
                scheduler.put("WEEK", 1);
                scheduler.put("DAY_IN_WEEK",((Integer) o365CalendarRow.get("DAY_OF_WEEK")));
                scheduler.put("DATE_OF_MONTH", o365CalendarRow.get("DATE_OF_MONTH"));
            } else {
                scheduler.put("WEEK_OR_DATE","week");
                scheduler.put("WEEK", o365CalendarRow.get("WEEK"));
                if(daysOfWeek != null) {
                    scheduler.put("DAY_IN_WEEK",daysOfWeek[0]);
                } else {
                    scheduler.put("DAY_IN_WEEK", 1);
                }
                scheduler.put("DAY_OF_WEEK", new JSONArray());
                scheduler.put("DATE_OF_MONTH", 1);
		}
			CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);
			CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();
			scheduler.put("START_DATE_TIME_HR", time.hours());
			scheduler.put("START_DATE_TIME_MIN", time.minutes());
			scheduler.put("REPEAT_VALUE", o365CalendarRow.get("SKIP_FREQUENCY"));
			JSONArray months = new JSONArray();
			if (monthList != null && monthList.length > 0) {
				for (int i = 0; i < monthList.length; i++) {
					// This converts the 0-based stored months back to the 1-based months the
					// client sends.
					months.put(monthList[i] + 1);
				}
			}
			scheduler.put("MONTH_OF_YEAR", months);
		}
		return scheduler;
	}
}
