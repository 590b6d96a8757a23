/*
 * Reads and writes the task-engine rows that make up a schedule (Schedule, Periodic, Calendar,
 * Task_Input, Scheduled_Task) and converts them to and from the JSON shape that schedule forms
 * exchange. populateScheduleTables turns a JSON schedule into either a Periodic row, for custom
 * run-once, minute or hour repeats, or a Calendar row, and then into Task_Input and Scheduled_Task
 * rows. toScheduleDetails and getCustomizedScheduleTime read the same rows back, as JSON or as a
 * localized sentence. Wall-clock times are shifted between the user's time zone and the server's
 * default zone on the way in and on the way out. Other helpers switch a schedule's ADMIN_STATUS,
 * gather report UI components, load column metadata for each module and parse stored task input
 * parameters.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

/**
 * Holds only static helpers. Its static state is the logger and two read-only arrays of
 * resource-bundle keys, which are shared by every caller.
 */
public class SchedulerUtil {

    /**
     * The enable, disable and isEnabled helpers log through this logger, while the later methods
     * log through CommonConstants.logger.
     */
    private static Logger out=Logger.getLogger("O365Logger");

    /**
     * Resource keys for week-of-month ordinals, indexed by a Calendar row's WEEK value minus one,
     * so WEEK 1 reads the first key and WEEK 5 reads the last.
     */
    private static String[] weekTypes={
            "o365.sch.text.first_week",
            "o365.sch.text.sec_week",
            "o365.sch.text.third_week",
            "o365.sch.text.forth_week",
            "o365.sch.text.last_week"
    };

    /**
     * Resource keys for month names, indexed directly by the zero-based month ids that
     * decodeMonthsMask returns, so id 0 reads the January key and id 11 the December key.
     */
    private static String[] months={
            "o365.sch_report.jan",
            "o365.sch_report.feb",
            "o365.sch_report.mar",
            "o365.sch_report.apr",
            "o365.sch_report.may",
            "o365.sch_report.jun",
            "o365.sch_report.jul",
            "o365.sch_report.aug",
            "o365.sch_report.sep",
            "o365.sch_report.oct",
            "o365.sch_report.nov",
            "o365.sch_report.dec"
    };

    /**
     * Resolves the schedule id from its name, loads the matching Scheduled_Task row and writes
     * ADMIN_STATUS 4, a value isEnabled does not count as enabled. When no row matches, nothing is
     * changed. Any exception, including one from the name lookup, is logged at INFO and swallowed,
     * so the caller cannot tell whether the status changed.
     */
    public static void disableScheduler(String schedulerName){
        try{
            long scheduleId= PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",c);
            if(!obj.isEmpty()){
                Row r= obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", 4);
                obj.updateRow(r);
                // Setting the value and calling updateRow change only the in-memory DataObject;
                // this update call is what writes the new status to the database.
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler Disabled for "+scheduleId);
            }
        }catch (Exception e){
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Works the same way as disableScheduler but writes ADMIN_STATUS 3, the value that isEnabled
     * checks for and that populateScheduleTables writes on every save.
     */
    public static void enableScheduler(String schedulerName){
        try{
            long scheduleId= PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",c);
            if(!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", 3);
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler enabled for "+scheduleId);
            }
        }catch (Exception e){
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Returns true only when a Scheduled_Task row exists for the named schedule and its
     * ADMIN_STATUS is exactly 3. A missing row and any exception both return false, so a lookup
     * error reads the same as a disabled schedule.
     */
    public static Boolean isEnabled(String schedulerName){
        try{
            long scheduleId= PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("Scheduled_Task");
                // The cast unboxes the stored Integer. A value of another type throws
                // ClassCastException, which the catch below turns into false.
                return (int) row.get("ADMIN_STATUS") == 3;
            }
        }catch (Exception e){
            out.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Rewrites TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK of scheduleProps in place, using the
     * offset difference between the user's zone and the server's default zone. With isDisplay true
     * the shift is user offset minus server offset, turning server time into user time; with false
     * it turns user input into server time. Example: server at UTC, user at UTC+5:30, isDisplay
     * true and 22:00 stored give a 330-minute shift, +5 hours and +30 minutes, which lands on
     * 03:30 of the next day.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps,Long userId,Boolean isDisplay) throws Exception {
        Long currentTime = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(currentTime));
        // The weekday of today is recorded before the shift, so the days crossed by the shift can
        // be counted by comparing it with the weekday afterwards.
        int dateBeforeConvert = cal.get(DAY_OF_WEEK);
        JSONObject userPer=PersonalizeHandler.getUserPersonalizedSettings(userId);
        TimeZone timeZone=TimeZone.getTimeZone(userPer.getString("TIME_ZONE"));
        // Both offsets are taken at the current instant, so the daylight-saving state used is
        // today's, not the one in force at the scheduled time.
        int userOffset=timeZone.getOffset(currentTime);
        int currentOffset=TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
        int timeDifference = isDisplay?userOffset-currentOffset:currentOffset-userOffset;
        // Milliseconds become minutes; the next lines split them into whole hours and leftover
        // minutes. A negative difference gives two negative parts, e.g. -90 gives -1 hour and -30
        // minutes.
        timeDifference=timeDifference/60000;
        // The hour and minute are placed on today's date, so Calendar itself handles the roll over
        // midnight into the previous or next day.
        cal.set(HOUR_OF_DAY,scheduleProps.optInt("TIME_OF_DAY"));
        cal.set(MINUTE,scheduleProps.optInt("MIN_OF_HOUR"));
        cal.set(SECOND,0);
        cal.add(HOUR_OF_DAY,timeDifference/60);
        cal.add(MINUTE,timeDifference%60);
        int dateAfterConvert = cal.get(DAY_OF_WEEK);
        scheduleProps.put("TIME_OF_DAY",cal.get(HOUR_OF_DAY));
        scheduleProps.put("MIN_OF_HOUR",cal.get(MINUTE));
        // The day of week is shifted by however many calendar days the hour conversion crossed.
        // Example: Tuesday (3) at 01:00 moved back by 2 hours lands on the previous date, giving
        // Monday (2). The shift is taken in the -3 to 3 range, so it also holds across week and
        // month ends.
        int dayShift=(dateAfterConvert-dateBeforeConvert+7)%7;
        int dayOfWeek=scheduleProps.optInt("DAY_OF_WEEK")+(dayShift>3?dayShift-7:dayShift);
        // Brings the day back into the range 1 to 7. Saturday 7 plus one day gives 8, and 8%7 is 1
        // (Sunday); Sunday 1 minus one day gives 0, and 7+0 is 7 (Saturday). When DAY_OF_WEEK is
        // absent, optInt gives 0, which this wrap turns into 7 if no day was crossed.
        if(dayOfWeek>7){
            dayOfWeek=dayOfWeek%7;
        }else if(dayOfWeek<1){
            dayOfWeek=7+(dayOfWeek);
        }
        scheduleProps.put("DAY_OF_WEEK",dayOfWeek);
    }

    /**
     * Sleeps for the given number of milliseconds. Returns true after a full sleep and false when
     * the sleep throws, for example on interruption, so a waiting loop can stop without handling a
     * checked exception.
     */
    public static boolean safeSleep(long mills)
    {
        try
        {
            TimeUnit.MILLISECONDS.sleep(mills);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Loads the existing schedule named by SCHEDULE_ID with its related rows, applies the JSON
     * through the two-argument overload and writes all changes back in one update. SCHEDULE_ID is
     * required, since getLong throws without it, and its presence also puts the overload on its
     * update path.
     */
    public static void populateScheduleTables(JSONObject scheduleProps) throws Exception {

        List<String> tables=new ArrayList<String>();
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        tables.add("Task_Input");
        tables.add("Scheduled_Task");

        // Every table except Schedule is optional, so a schedule still loads when it has, say, a
        // Calendar row but no Periodic row. The overload depends on getRow returning null for the
        // table that is absent.
        List<String> optionals=new ArrayList<String>();
        optionals.add("Calendar");
        optionals.add("Periodic");
        optionals.add("Task_Input");
        optionals.add("Scheduled_Task");

        Criteria criteria=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleProps.getLong("SCHEDULE_ID"),0);
        DataObject scheduleDO=CommonUtil.getPersistenceLite().get(tables,optionals,criteria);
        populateScheduleTables(scheduleProps,scheduleDO);
        CommonUtil.getPersistenceLite().update(scheduleDO);
    }

    /**
     * Fills scheduleDO with the rows of one schedule and returns its Schedule row; the caller
     * persists scheduleDO. A SCHEDULE_ID in scheduleProps selects update mode, where existing rows
     * are taken from scheduleDO; without it, new rows are added. Only one of Periodic or Calendar
     * is written, and the other is deleted if present. Task_Input and Scheduled_Task are then set
     * for TASK_NAME with ADMIN_STATUS 3.
     */
    public static Row populateScheduleTables(JSONObject scheduleProps,DataObject scheduleDO)throws Exception{
        boolean isOld = scheduleProps.has("SCHEDULE_ID");
        Row scheduleRow=isOld?scheduleDO.getFirstRow("Schedule"):new Row("Schedule");
        // The name is set only when the schedule is created, trimmed of surrounding spaces; on the
        // update path a SCHEDULE_NAME in the input is ignored.
        if(scheduleProps.has("SCHEDULE_NAME") && !isOld) {
            scheduleRow.set("SCHEDULE_NAME", scheduleProps.getString("SCHEDULE_NAME").trim());
        }
        if (scheduleProps.has("DESCRIPTION")) {
            scheduleRow.set("DESCRIPTION", scheduleProps.optString("DESCRIPTION"));
        }
        if (isOld) {
            // The Schedule row enters scheduleDO before any child row, and every child row below
            // copies its SCHEDULE_ID from this row.
            scheduleDO.updateRow(scheduleRow);
        }else {scheduleDO.addRow(scheduleRow);}



        // Millisecond offset added to every wall-clock time read from the input. It stays zero
        // without USER_ID, so the input is then taken as server time. toScheduleDetails passes the
        // two zones in the reverse order when it reads times back.
        Long offsetInMillis = 0l;
        if (scheduleProps.has("USER_ID")) {
            long offsetMin = TimeZoneHandler.getOffsetInMintes(TimeZoneHandler.getSimpleDateFormat(scheduleProps.getLong("USER_ID")).getTimeZone(), TimeZone.getDefault());
            offsetInMillis = offsetMin * 60 * 1000;
        }

        JSONObject frequency=scheduleProps.getJSONObject("FREQUENCY");
        String repeatType=scheduleProps.optString("REPEAT_TYPE");
        String repeatFrequency=scheduleProps.optString("REPEAT_FREQUENCY", null);
        // START_DATE defaults to now. Its date part is kept, and its hour and minute are replaced
        // by START_DATE_TIME_HR and START_DATE_TIME_MIN, each 0 when absent; seconds and
        // milliseconds of the original value remain.
        Long startDate=scheduleProps.optLong("START_DATE",System.currentTimeMillis());
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        cal.set(HOUR_OF_DAY,scheduleProps.optInt("START_DATE_TIME_HR"));
        cal.set(MINUTE,scheduleProps.optInt("START_DATE_TIME_MIN"));
        // Moves the start into server time. Example: an offset of 150 minutes adds 9,000,000 ms,
        // so 09:00 becomes 11:30, and a start at 23:00 moves to 01:30 on the next date.
        cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis );

        // Chooses the Periodic path for CUSTOM frequencies that run once or repeat by minutes or
        // hours. Because || short-circuits, a RUN_ONCE request needs no REPEAT_FREQUENCY; on any
        // other request getString throws when REPEAT_FREQUENCY is missing.
        if( ("CUSTOM").equalsIgnoreCase(frequency.optString("SERVER_VALUE")) && ( "RUN_ONCE".equalsIgnoreCase(repeatType) || "MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURLY".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURS".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) )) {
            Row periodicRow = new Row("Periodic");
            periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
            // TIME_PERIOD becomes 0 for a single run, which toScheduleDetails reads back as
            // RUN_ONCE. Otherwise it is REPEAT_VALUE in Minutes or Hours; HOURLY and HOURS both
            // reach the Hours branch.
            Long timeOfDay = 1l;
            String unitOfTime = "Minutes";

            if ("RUN_ONCE".equalsIgnoreCase(repeatType)) {
                // An END_DATE equal to START_DATE marks a single run. getCustomizedScheduleTime
                // uses a non-null END_DATE to choose the run-once wording.
                periodicRow.set("END_DATE", new Timestamp(cal.getTimeInMillis()));
                timeOfDay = 0l;
            } else if("MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY"))){
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            } else {
                unitOfTime = "Hours";
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timeOfDay);
            periodicRow.set("UNIT_OF_TIME", unitOfTime);

            Row perOld=scheduleDO.getRow("Periodic");
            if (perOld!=null){ scheduleDO.updateRow(periodicRow); }
            else{ scheduleDO.addRow(periodicRow);}

            // Switching a schedule to periodic timing removes any Calendar row, so only the
            // Periodic row describes when it runs.
            Row calOld=scheduleDO.getRow("Calendar");
            if (calOld != null) { scheduleDO.deleteRow(calOld); }
        } else {
            // The REPEAT path builds the row through CalendarRowConfig. Every other repeat type
            // gets a plain Daily, Weekly or Monthly row set field by field.
            Row calendarRow=new Row("Calendar");
            if("REPEAT".equalsIgnoreCase(repeatType)){
                CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
                // REPEAT_VALUE becomes the skip frequency, 0 when absent. toScheduleDetails and
                // getCustomizedScheduleTime treat a stored 0 as having no repeat interval.
                calRowConf.setSkipFrequency(scheduleProps.optInt("REPEAT_VALUE", 0));
                calRowConf.setScheduleType(scheduleProps.getString("REPEAT_FREQUENCY"));
                Calendar executionTimeCal= Calendar.getInstance();
                // The run time comes from HOUR_OF_DAY and MIN_OF_HOUR, falling back to the start
                // hour and minute. It is built on today's date and shifted by the zone offset; a
                // roll past midnight changes only the date, which is dropped when hour and minute
                // are read back.
                executionTimeCal.set(HOUR_OF_DAY,scheduleProps.optInt("HOUR_OF_DAY",scheduleProps.optInt("START_DATE_TIME_HR")));
                executionTimeCal.set(MINUTE,scheduleProps.optInt("MIN_OF_HOUR",scheduleProps.optInt("START_DATE_TIME_MIN")));
                executionTimeCal.setTimeInMillis( executionTimeCal.getTimeInMillis() +offsetInMillis);
                calRowConf.setExecutionTime(executionTimeCal.get(HOUR_OF_DAY), executionTimeCal.get(MINUTE), 0);
                if ("WEEKLY".equalsIgnoreCase(repeatFrequency) || "WEEKLY".equalsIgnoreCase(repeatFrequency)) {
                    // DAY_OF_WEEK arrives as a JSON array held in a string, such as "[2,4]". Each
                    // element is passed on as a day number, and the resulting mask is decoded
                    // again by decodeDaysOfWeekMask when the schedule is read.
                    JSONArray daysOfWeek = new JSONArray(scheduleProps.getString("DAY_OF_WEEK"));
                    int[] tempDayOfWeek = new int[daysOfWeek.length()];
                    for (int i = 0; i < daysOfWeek.length(); i++) {
                        tempDayOfWeek[i] = daysOfWeek.getInt(i);
                    }
                    calRowConf.setDaysOfWeek(tempDayOfWeek);
                    // The weekly start date is taken from cal, the start value already shifted
                    // into server time.
                    calRowConf.setStartDate(cal.get(DAY_OF_MONTH),cal.get(MONTH),cal.get(YEAR));
                    calRowConf.setExecutionTime(cal.get(HOUR),cal.get(MINUTE),cal.get(SECOND));
                }else if ("MONTHLY".equalsIgnoreCase(repeatFrequency) || "MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                    // A WEEK_OR_DATE of "DATE", in any case, picks a fixed day of the month. Any
                    // other value picks the nth weekday, using WEEK (default 1) and DAY_IN_WEEK;
                    // e.g. WEEK 2 with DAY_IN_WEEK 3 gives the second occurrence of that weekday.
                    if ("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))) {
                        calRowConf.setDates(new int[]{scheduleProps.getInt("DATE_OF_MONTH")});
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK",1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    // Monthly schedules take only the month and year of the shifted start; the day
                    // comes from the date or week settings above.
                    calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                } else if ("YEARLY".equalsIgnoreCase(repeatFrequency) || "YEARLY".equalsIgnoreCase(repeatFrequency)) {
                    // The client sends one-based months, so "[1,12]" is stored as {0,11};
                    // toScheduleDetails adds the 1 back when reading.
                    JSONArray monthofyr = new JSONArray(scheduleProps.getString("MONTH_OF_YEAR"));
                    int[] tempMonths = new int[monthofyr.length()];
                    for (int i = 0; i < monthofyr.length(); i++) {
                        tempMonths[i] = monthofyr.getInt(i) - 1; //Taskengine month starts with 0
                    }
                    calRowConf.setMonths(tempMonths);
                    if ("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))) {
                        calRowConf.setDates(new int[]{scheduleProps.getInt("DATE_OF_MONTH")});
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK",1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    calRowConf.setStartDateForYearlySchedule(cal.get(YEAR));
                } else {
                    // Other repeat frequencies, such as daily, need only the start day, month and
                    // year.
                    calRowConf.setStartDate(cal.get(DAY_OF_MONTH), cal.get(MONTH), cal.get(YEAR));
                }
                // toCalendarRow replaces calendarRow. TIME_OF_DAY and UNIT_OF_TIME are then
                // overwritten with minutes since midnight of the shifted start time; e.g. 14:45
                // after the shift is stored as 14*60+45 = 885 Minutes.
                calendarRow=calRowConf.toCalendarRow();
                Calendar timeOfDayCal = Calendar.getInstance();
                timeOfDayCal.set(HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
                timeOfDayCal.set(MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));
                timeOfDayCal.setTimeInMillis( timeOfDayCal.getTimeInMillis() +offsetInMillis);
                calendarRow.set("TIME_OF_DAY",timeOfDayCal.get(HOUR_OF_DAY) * 60 + Long.valueOf(timeOfDayCal.get(MINUTE)));
                calendarRow.set("UNIT_OF_TIME", "Minutes");
            }else{
                // The hour defaults to 1 and the minute to 0. A whole hour is stored in Hours,
                // e.g. 09:00 as 9; any other time is stored in Minutes, e.g. 09:15 as 555. Readers
                // check UNIT_OF_TIME to decode the value.
                Calendar timeOfDayCal=Calendar.getInstance();
                timeOfDayCal.set(HOUR_OF_DAY, scheduleProps.optInt("HOUR_OF_DAY",1));
               timeOfDayCal.set(MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
                timeOfDayCal.setTimeInMillis( timeOfDayCal.getTimeInMillis() +offsetInMillis);
                Long timeOfDay=(long)timeOfDayCal.get(HOUR_OF_DAY);
                Long minOfHour=(long)timeOfDayCal.get(MINUTE);
                String unitOfTime="Hours";
                if(minOfHour!=0){ timeOfDay=(timeOfDay*60)+minOfHour; unitOfTime="Minutes"; }
                calendarRow = new Row("Calendar");
                calendarRow.set("TIME_OF_DAY", timeOfDay);
                calendarRow.set("UNIT_OF_TIME", unitOfTime);
                // REPEAT_FREQUENCY is required here: optString returned null when it is absent,
                // and calling equalsIgnoreCase on null throws. A value other than Daily, Weekly or
                // Monthly leaves the row's REPEAT_FREQUENCY unset.
                if (repeatFrequency.equalsIgnoreCase("Daily")) {
                    calendarRow.set("REPEAT_FREQUENCY","Daily");
                } else if (repeatFrequency.equalsIgnoreCase("Weekly")) {
                    calendarRow.set("REPEAT_FREQUENCY","Weekly");
                    calendarRow.set("DAY_OF_WEEK", scheduleProps.getInt("DAY_IN_WEEK"));
                } else if (repeatFrequency.equalsIgnoreCase("Monthly")) {
                    calendarRow.set("REPEAT_FREQUENCY","Monthly");
                    calendarRow.set("DATE_OF_MONTH", scheduleProps.getInt("DATE_OF_MONTH"));
                }
            }

            // Whichever path built calendarRow, it is tied to the schedule and then added or used
            // to update the existing row.
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            Row calOld=scheduleDO.getRow("Calendar");
            if (calOld!=null){ scheduleDO.updateRow(calendarRow); }
            else{ scheduleDO.addRow(calendarRow); }
            // Switching a schedule to calendar timing removes any Periodic row, so only the
            // Calendar row describes when it runs.
            Row perOld=scheduleDO.getRow("Periodic");
            if (perOld != null) { scheduleDO.deleteRow(perOld); }
        }

        // TASK_NAME is required, since getString throws without it, and the task id is looked up
        // by that name.
        String taskName=scheduleProps.getString("TASK_NAME");
        Long taskId= com.calvodex.ads.fw.scheduler.util.SchedulerUtil.getTaskId(taskName);

        Row taskInputRow= isOld?scheduleDO.getFirstRow("Task_Input"):new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID",taskId);
        // The next run time is computed from the timing rows now in scheduleDO, starting at the
        // shifted start, so this step has to follow the Periodic or Calendar changes above.
        long time= ScheduleUtil.calculateNextScheduleTime(scheduleDO,cal.getTimeInMillis(),false);
        taskInputRow.set("SCHEDULE_TIME",new Timestamp(time));

        Row taskRow=isOld?scheduleDO.getFirstRow("Scheduled_Task"):new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
        // Every save sets the task to ADMIN_STATUS 3 and to skip missed runs, so saving a schedule
        // turned off by disableScheduler makes isEnabled true for it again.
        taskRow.set("AUDIT_FLAG",true);
        taskRow.set("ADMIN_STATUS",3);
        taskRow.set("TASK_ID",taskId);
        taskRow.set("TRANSACTION_TIME",-1);
        taskRow.set("SKIP_MISSED_SCHEDULE",true);

        if(isOld) {
            scheduleDO.updateRow(taskInputRow);
            scheduleDO.updateRow(taskRow);
        }else {
            scheduleDO.addRow(taskInputRow);
            scheduleDO.addRow(taskRow);
        }
        return scheduleRow;
    }

    /**
     * Builds a localized sentence describing the schedule from its Calendar or Periodic row. It
     * returns "-" when the schedule does not exist, when no key is chosen or when any exception
     * occurs. Calendar wording depends on REPEAT_FREQUENCY and on whether SKIP_FREQUENCY is 0;
     * Periodic wording depends on END_DATE and the unit. When both rows exist, the Periodic key
     * wins because it is chosen second. Stored times are formatted in the zones of the given
     * formats, with no other offset applied.
     */
    public static String getCustomizedScheduleTime(Long scheduleId, Long startFrom, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, ADSResourceBundle rb) {
        String configuredScheduleTime = "-";
        try{
            List<String> tables=new ArrayList<String>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");

            List<String> optionals=new ArrayList<String>();
            optionals.add("Calendar");
            optionals.add("Periodic");

            Criteria criteria=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,0);
            DataObject dObj= CommonUtil.getPersistenceLite().get(tables,optionals,criteria);
            if(!dObj.isEmpty()){
                String key=null;
                String[] values=null;
                Row calendarRow=dObj.getRow("Calendar");
                if(calendarRow!=null){
                    Calendar repeatTimeCal=Calendar.getInstance();
                    // TIME_OF_DAY is decoded by its unit, as populateScheduleTables wrote it: 885
                    // Minutes gives 14:45, and 9 Hours gives 09:00, both placed on today's date.
                    if("Minutes".equalsIgnoreCase( (String)calendarRow.get("UNIT_OF_TIME")) ){
                        int timeOfDay = ((Long)calendarRow.get("TIME_OF_DAY")).intValue();
                        repeatTimeCal.set(HOUR_OF_DAY, (int)timeOfDay/60);
                        repeatTimeCal.set(MINUTE, (int)timeOfDay%60);
                        repeatTimeCal.set(SECOND, 0);
                    }else{
                        int timeOfDay = ((Long)calendarRow.get("TIME_OF_DAY")).intValue();
                        repeatTimeCal.set(HOUR_OF_DAY, timeOfDay);
                        repeatTimeCal.set(MINUTE, 0);
                        repeatTimeCal.set(SECOND, 0);
                    }

                    String repeatTime=timeFormat.format(repeatTimeCal.getTimeInMillis());
                    String startDate=dateFormat.format(startFrom);
                    String repeatFrequency=((String)calendarRow.get("REPEAT_FREQUENCY")).toUpperCase();
                    int skipFrequency=(Integer)calendarRow.get("SKIP_FREQUENCY");
                    // The MONTH_OF_YEAR mask decodes to zero-based month ids that index months
                    // directly; e.g. {0,11} produces the localized January and December names
                    // joined by a comma.
                    int[] selectedMonthIds=CalendarRowConfig.decodeMonthsMask(Integer.parseInt(calendarRow.get("MONTH_OF_YEAR").toString()));
                    String selectedMonths="";
                    if(selectedMonthIds!=null){
                        for(int i=0;i<selectedMonthIds.length;i++){
                            if(i!=0){selectedMonths+=",";}
                            selectedMonths+=rb.getString(months[selectedMonthIds[i]]);
                        }
                    }
                    // The day mask decodes to day numbers starting at 1, so each one minus one
                    // indexes the framework's array of day keys.
                    int[] selectedWeekIds=CalendarRowConfig.decodeDaysOfWeekMask((Integer)calendarRow.get("DAY_OF_WEEK"));
                    String selectedWeeks="";
                    if(selectedWeekIds!=null){
                        for(int i=0;i<selectedWeekIds.length;i++){
                            if(i!=0){selectedWeeks+=",";}
                            selectedWeeks+=rb.getString(com.calvodex.ads.fw.scheduler.util.SchedulerUtil.days[selectedWeekIds[i]-1]);
                        }
                    }
                    if("DAILY".equalsIgnoreCase(repeatFrequency)){
                        // A skip frequency of 0 uses the plain wording with only the time; any
                        // other value adds the interval and the start date to the values.
                        if(skipFrequency==0) { key="o365.admin.sch.daily"; values = new String[]{repeatTime}; }
                        else{ key="o365.admin.sch.daily_repeat"; values=new String[]{String.valueOf(skipFrequency),startDate, repeatTime}; }
                    }else if("WEEKLY".equalsIgnoreCase(repeatFrequency)){
                        if(skipFrequency==0) { key="o365.admin.sch.weekly"; values=new String[]{selectedWeeks, repeatTime}; }
                        else{ key="o365.admin.sch.weekly_repeat"; values=new String[]{String.valueOf(skipFrequency),selectedWeeks, startDate,repeatTime}; }
                    }else if("MONTHLY".equalsIgnoreCase(repeatFrequency)){
                        // For a skip frequency other than 0, WEEK -1 selects the fixed-date
                        // wording with DATE_OF_MONTH. Any other WEEK selects its ordinal through
                        // weekTypes[WEEK-1] together with the chosen weekdays.
                        if(skipFrequency==0){ key="o365.admin.sch.monthly"; values=new String[]{String.valueOf(calendarRow.get("DATE_OF_MONTH")), repeatTime}; }
                        else if(((Long)calendarRow.get("WEEK")).intValue()==-1){ key="o365.admin.sch.monthly_repeat_type_1"; values=new String[]{String.valueOf(skipFrequency),String.valueOf(calendarRow.get("DATE_OF_MONTH")),startDate, repeatTime}; }
                        else{ key="o365.admin.sch.monthly_repeat_type_2"; values=new String[]{String.valueOf(skipFrequency),rb.getString(weekTypes[((Long)calendarRow.get("WEEK")).intValue()-1]),selectedWeeks,startDate,repeatTime}; }
                    }else if("YEARLY".equalsIgnoreCase(repeatFrequency)){
                        // Yearly schedules always use repeat wording: the months plus either a
                        // fixed date (WEEK -1) or a week ordinal and weekdays.
                        if(((Long)calendarRow.get("WEEK")).intValue()==-1) { key="o365.admin.sch.yearly_repeat_type_1"; values=new String[]{String.valueOf(skipFrequency),selectedMonths,String.valueOf(calendarRow.get("DATE_OF_MONTH")),startDate,repeatTime}; }
                        else{ key="o365.admin.sch.yearly_repeat_type_2"; values=new String[]{String.valueOf(skipFrequency),selectedMonths,rb.getString(weekTypes[((Long)calendarRow.get("WEEK")).intValue()-1]),selectedWeeks,startDate,repeatTime}; }
                    }
                }

                Row periodicRow=dObj.getRow("Periodic");
                if(periodicRow!=null){
                    String unitOfTime=(String)periodicRow.get("UNIT_OF_TIME");
                    Timestamp startTime=(Timestamp)periodicRow.get("START_DATE");
                    // Joins the two patterns into one date-time format in the time format's zone,
                    // so the periodic start shows as a single date and time.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern());
                    dateTimeFormat.setTimeZone(timeFormat.getTimeZone());
                    String fromTime = dateTimeFormat.format(startTime.getTime());
                    // A null END_DATE means the task repeats; populateScheduleTables sets END_DATE
                    // only for single runs.
                    if(periodicRow.get("END_DATE")==null){
                        if("Minutes".equalsIgnoreCase(unitOfTime)){ key="o365.admin.sch.every_min"; values=new String[]{String.valueOf(periodicRow.get("TIME_PERIOD")), fromTime};  }
                        else{ key="o365.admin.sch.every_hour"; values=new String[]{String.valueOf(periodicRow.get("TIME_PERIOD")), fromTime};  }
                    }else{ key="o365.admin.sch.run_once"; values=new String[]{fromTime}; }
                }
                if(key!=null) {
                    // The chosen key's message is filled with values in order, so each values
                    // array must match the placeholders of its key.
                    configuredScheduleTime = rb.handleGetObject(key, values);
                }
            }
        }catch(Exception e){ CommonConstants.logger.log(Level.INFO,e.getMessage(),e); }
        return configuredScheduleTime;
    }


    /**
     * Loads the Schedule row with its optional Periodic and Calendar rows and converts them with
     * times shifted into the user's zone. No startFrom is passed, so START_DATE comes only from a
     * Periodic row.
     */
    public static JSONObject toScheduleDetails(Long scheduleId, Long userId) throws Exception {
        List<String> tables=new ArrayList<String>();
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");

        List<String> optionals=new ArrayList<String>();
        optionals.add("Calendar");
        optionals.add("Periodic");

        Criteria criteria=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,0);
        DataObject dObj=CommonUtil.getPersistenceLite().get(tables,optionals,criteria);
        return toScheduleDetails(dObj,userId,null);
    }


    /**
     * Passes no user and no start, so the returned times stay in server time.
     */
    public static JSONObject toScheduleDetails(DataObject dObj) throws Exception {
        return toScheduleDetails(dObj,null,null);
    }

    /**
     * Rebuilds the JSON that populateScheduleTables accepts. The Periodic row is read first and
     * the Calendar row second, so when both exist the Calendar values overwrite the shared keys.
     * The offset runs from the server's default zone to the user's zone and is zero without
     * userId. A Schedule row must be present, since getFirstRow is read first.
     */
    public static JSONObject toScheduleDetails(DataObject dObj,Long userId, Long startFrom) throws Exception{
        JSONObject scheduler=new JSONObject();
        Long offsetInMillis=userId == null ?0L:TimeZoneHandler.getOffsetInMintes(TimeZone.getDefault(), TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone() ) * 60L*1000L;
        Row r=dObj.getFirstRow("Schedule");

        // Only the Periodic row whose SCHEDULE_ID matches the Schedule row is used.
        Row o365PeriodicRow=dObj.getRow("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),r.get("SCHEDULE_ID"),0));
        if (o365PeriodicRow!=null) {
            Date timestamp=(Date)o365PeriodicRow.get("START_DATE");
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(timestamp);
            // The stored start is shifted into user time before its hour, minute and instant are
            // copied out.
            calendar.setTimeInMillis( calendar.getTimeInMillis() +offsetInMillis);
            scheduler.put("START_DATE_TIME_HR",calendar.get(HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN",calendar.get(MINUTE));
            scheduler.put("START_DATE",calendar.getTimeInMillis());

            // A TIME_PERIOD of 0 reads back as RUN_ONCE, mirroring the 0 that
            // populateScheduleTables writes for single runs.
            if(((Long)o365PeriodicRow.get("TIME_PERIOD")).longValue()==0){
                scheduler.put("REPEAT_TYPE","RUN_ONCE");
            }else{
                scheduler.put("REPEAT_TYPE","REPEAT");
            }
            JSONObject freq = new JSONObject();
            freq.put("SERVER_VALUE", "CUSTOM");
            scheduler.put("SCHEDULE_FREQUENCY", "CUSTOM");
            freq.put("CLIENT_VALUE", "o365.common.text.custom");
            scheduler.put("FREQUENCY",freq);
            // SKIP_FREQUENCY and REPEAT_VALUE both carry TIME_PERIOD. REPEAT_FREQUENCY becomes
            // MINUTES or HOURS, values that the populate condition accepts again on the next save.
            scheduler.put("SKIP_FREQUENCY",o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_VALUE",o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_FREQUENCY",((String)o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());
        }

        Row o365CalendarRow=dObj.getRow("Calendar");
        if(o365CalendarRow!=null) {
            scheduler.put("REPEAT_FREQUENCY",((String)o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
            int[] daysOfWeek=CalendarRowConfig.decodeDaysOfWeekMask((Integer)o365CalendarRow.get("DAY_OF_WEEK"));
            // MONTH_OF_YEAR is read through toString and parseInt, so any numeric type the row
            // returns decodes the same way.
            int[] monthList=CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));

            if(((Integer)o365CalendarRow.get("SKIP_FREQUENCY")).intValue()==0){
                scheduler.put("REPEAT_TYPE","RUN_ONCE");
            }else{
                scheduler.put("REPEAT_TYPE","REPEAT");
            }

            // A repeating row (skip frequency other than 0) with a WEEK or DATE_OF_MONTH other
            // than -1 is shown as CUSTOM. Any other row keeps its own frequency, e.g. a Daily row
            // with skip 0 gets SERVER_VALUE DAILY.
            if (((Integer) o365CalendarRow.get("SKIP_FREQUENCY")).intValue() != 0 && (((Long) o365CalendarRow.get("WEEK")).longValue() != -1 || ((Integer) o365CalendarRow.get("DATE_OF_MONTH")).intValue() != -1)) {
                JSONObject freq = new JSONObject();
                freq.put("SERVER_VALUE", "CUSTOM");
                scheduler.put("SCHEDULE_FREQUENCY", "CUSTOM");
                freq.put("CLIENT_VALUE", "o365.common.text.custom");
                scheduler.put("FREQUENCY", freq);
                scheduler.put("REPEAT_TYPE", "REPEAT");
            }else{
                JSONObject freq = new JSONObject();
                freq.put("SERVER_VALUE", ((String)o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
                scheduler.put("FREQUENCY", freq);
                scheduler.put("SCHEDULE_FREQUENCY",((String)o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
            }
            // Decodes TIME_OF_DAY the same way getCustomizedScheduleTime does and then adds the
            // user offset; e.g. 885 Minutes is 14:45 before the shift.
            if("Minutes".equalsIgnoreCase((String)o365CalendarRow.get("UNIT_OF_TIME"))){
                Long mins=(Long)o365CalendarRow.get("TIME_OF_DAY");
                Calendar cal=Calendar.getInstance();
                cal.set(HOUR_OF_DAY,mins.intValue()/60);
                cal.set(MINUTE, mins.intValue()%60);
                cal.set(SECOND, 0);
                cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis);
                scheduler.put("MIN_OF_HOUR", cal.get(MINUTE));
                scheduler.put("HOUR_OF_DAY", cal.get(HOUR_OF_DAY));
            }else{
                scheduler.put("MIN_OF_HOUR", 0);
                Calendar cal=Calendar.getInstance();
                cal.set(HOUR_OF_DAY,((Long)o365CalendarRow.get("TIME_OF_DAY")).intValue());
                cal.set(MINUTE, 0);
                cal.set(SECOND, 0);
                cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis);
                scheduler.put("HOUR_OF_DAY",cal.get(HOUR_OF_DAY));
            }

            // Weekly rows put every decoded day into DAY_OF_WEEK and the first into DAY_IN_WEEK,
            // and fill the date fields with defaults so the form has values for them.
            if ("WEEKLY".equalsIgnoreCase(scheduler.getString("REPEAT_FREQUENCY"))){
                scheduler.put("WEEK_OR_DATE","date");
                scheduler.put("WEEK",1);
                JSONArray intList=new JSONArray();
                for(int i : daysOfWeek){
                    intList.put(i);
                }
                scheduler.put("DAY_OF_WEEK",intList);
                scheduler.put("DAY_IN_WEEK",daysOfWeek[0]);
                scheduler.put("DATE_OF_MONTH",1);
                scheduler.put("DATE_OF_MONTH",1);
            }else if(((Long)o365CalendarRow.get("WEEK")).longValue()==-1){
                scheduler.put("WEEK_OR_DATE","date");
                scheduler.put("WEEK",1);
                scheduler.put("DAY_IN_WEEK",(Integer)o365CalendarRow.get("DAY_OF_WEEK"));
                scheduler.put("DATE_OF_MONTH",o365CalendarRow.get("DATE_OF_MONTH"));
            }else{
                scheduler.put("WEEK_OR_DATE","week");
                scheduler.put("WEEK",o365CalendarRow.get("WEEK"));
                if(daysOfWeek!=null) {
                    scheduler.put("DAY_IN_WEEK", daysOfWeek[0]);
                }else{
                    scheduler.put("DAY_IN_WEEK", 1);
                }
                scheduler.put("DAY_OF_WEEK",new JSONArray());
                scheduler.put("DATE_OF_MONTH",1);
            }
            // Start hour and minute are taken from the row's execution time and shifted, replacing
            // any values set from a Periodic row.
            CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);
            CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();
            Calendar cal = Calendar.getInstance();
            cal.set(HOUR_OF_DAY,time.hours());
            cal.set(MINUTE, time.minutes());
            cal.set(SECOND, 0);
            cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis);
            scheduler.put("START_DATE_TIME_HR",cal.get(HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN",cal.get(MINUTE));
            // REPEAT_VALUE carries SKIP_FREQUENCY, the field that populateScheduleTables fills
            // from REPEAT_VALUE when saving.
            scheduler.put("REPEAT_VALUE",o365CalendarRow.get("SKIP_FREQUENCY"));
            JSONArray months=new JSONArray();
            if(monthList!=null && monthList.length>0){
                for (int i = 0; i < monthList.length; i++) {
                    // Zero-based months become one-based again, so {0,11} turns into [1,12].
                    months.put(monthList[i] + 1);//Taskengine months starts with 0
                }
            }
            scheduler.put("MONTH_OF_YEAR",months);
            // START_DATE is set for a Calendar schedule only when startFrom is given, shifted by
            // the same user offset.
            if(startFrom!=null) {
                Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis( startFrom +offsetInMillis);
                scheduler.put("START_DATE", calendar.getTimeInMillis());
            }
        }
        return scheduler;
    }

    /**
     * Puts the report's UI components into obj under UI_COMPONENTS. SHOW_BY_DEFAULT is set to true
     * when any component has one of the listed types and is not set otherwise. DISABLED_USER and
     * NEVER_LOGGED_ON entries are added when the report has the matching user column.
     */
    public static void setReportUIComponents(Long userId,Long reportId,JSONObject obj)throws Exception{
        JSONArray uiComponents =ReportConfiguration.getUIComponents(reportId, true, HDTAuthHandler.getDefaultADSResourceBundle(userId));
        for(int i=0;i<uiComponents.length();i++){
            JSONObject uiComponent=uiComponents.getJSONObject(i);
            String componentType=uiComponent.getString("COMPONENT_TYPE");
            if(componentType.equals("DUPLICATE") || componentType.equals("EMPTY") || componentType.equals("LICENSES") || componentType.equals("REPORT_PERIOD")
                    || componentType.equals("STALE_LICENSES") || componentType.equals("COUNT") || componentType.equals("DB_TIME_PERIOD") || componentType.equals("TIME_PERIOD")){
                obj.put("SHOW_BY_DEFAULT",true);
                break;
            }
        }
        // Counted before the added entries below, so the flag reflects only the components from
        // the report configuration.
        obj.put("HAS_ONLY_CUSTOM_COMPONENTS",uiComponents.length()==0);

        Criteria reportCriteria= new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"),reportId,0);
        Criteria disaledUserCriteria= new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"),"O365Users",0);
        disaledUserCriteria=disaledUserCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),"BLOCK_CREDENTIAL",0));
        Criteria neverLoggedOnCriteria=new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"),"O365MailboxSize",0);
        neverLoggedOnCriteria=neverLoggedOnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),"LAST_LOGON_TIME",0));
        // One query fetches rows of either kind for this report; the two criteria are then applied
        // again in memory to tell the kinds apart.
        DataObject dO = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", reportCriteria.and(disaledUserCriteria.or(neverLoggedOnCriteria)));

        if(!dO.isEmpty()){
            JSONObject customComponent = null;
            if(dO.getRow("O365ReportColumnDetails",disaledUserCriteria)!=null){
                customComponent=new JSONObject();
                customComponent.put("COMPONENT_TYPE","DISABLED_USER");
                customComponent.put("COMPONENT_NAME","DISABLED_USER");
                customComponent.put("DISABLED_USER",true);
                uiComponents.put(customComponent);
            }
            if(dO.getRow("O365ReportColumnDetails",neverLoggedOnCriteria)!=null){
                customComponent=new JSONObject();
                customComponent.put("COMPONENT_TYPE","NEVER_LOGGED_ON");
                customComponent.put("COMPONENT_NAME","NEVER_LOGGED_ON");
                customComponent.put("NEVER_LOGGED_ON",true);
                uiComponents.put(customComponent);
            }

        }
        obj.put("UI_COMPONENTS",uiComponents);
    }

    /**
     * Builds a select query for the module: REPORT reads its column table directly, while AUDIT,
     * ALERT and MONITOR join profile tables to their column details. Each result row becomes a
     * JSON object whose keys come from modifiedColumnsList. An exception is logged and whatever
     * was collected so far is returned, possibly an empty array.
     */
    public static JSONArray getColumnDetails(Long userId, ScheduleConstants.Module module, Long id) {
        JSONArray columnDetails = new JSONArray();
        DataSet dataset = null;
        Connection connection = null;
        try {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        String tableName = null;
        List<Column> selectColumnsList = new ArrayList<>();
        // Maps each output key to the dataset column it reads. One column can feed two keys; e.g.
        // COLUMN_DISPLAY_NAME feeds both CLIENT_VALUE and COLUMN_DISPLAY_NAME, and both receive
        // the localized text.
        JSONObject modifiedColumnsList = new JSONObject();
        Join[] joins = null;
        Criteria criteria = null;
        switch (module) {
            case REPORT:
                tableName = "O365ReportColumnDetails";
                selectColumnsList.add(Column.getColumn(tableName,"COLUMN_DISPLAY_NAME"));
                selectColumnsList.add(Column.getColumn(tableName,"COLUMN_ID"));
                selectColumnsList.add(Column.getColumn(tableName, "RESULT_TABLE_NAME"));
                selectColumnsList.add(Column.getColumn(tableName, "RESULT_COLUMN_NAME"));
                selectColumnsList.add(Column.getColumn(tableName,"COLUMN_DATA_TYPE"));
                selectColumnsList.add(Column.getColumn(tableName,"IS_MANDATORY"));
                selectColumnsList.add(Column.getColumn(tableName,"IS_VISIBLE"));
                selectColumnsList.add(Column.getColumn(tableName,"COLUMN_INDEX"));
                selectColumnsList.add(Column.getColumn(tableName,"IS_DEFAULT_SORT"));
                selectColumnsList.add(Column.getColumn(tableName,"IS_SEARCH_COLUMN"));
                selectColumnsList.add(Column.getColumn(tableName,"SORT_ENABLED"));
                modifiedColumnsList.put("CLIENT_VALUE","COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("SERVER_VALUE","COLUMN_ID");
                modifiedColumnsList.put("TABLE_NAME","RESULT_TABLE_NAME");
                modifiedColumnsList.put("COLUMN_NAME","RESULT_COLUMN_NAME");
                modifiedColumnsList.put("COLUMN_TYPE","COLUMN_DATA_TYPE");
                modifiedColumnsList.put("MANDATORY","IS_MANDATORY");
                modifiedColumnsList.put("IS_VISIBLE","IS_VISIBLE");
                modifiedColumnsList.put("COLUMN_DISPLAY_NAME","COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("COLUMN_ID","COLUMN_ID");
                modifiedColumnsList.put("IS_SORTED", "IS_DEFAULT_SORT");
                modifiedColumnsList.put("IS_SEARCH_COLUMN", "IS_SEARCH_COLUMN");
                modifiedColumnsList.put("SORT_ENABLED","SORT_ENABLED");
                modifiedColumnsList.put("INDEX","COLUMN_INDEX");
                criteria = new Criteria(Column.getColumn(tableName,"REPORT_ID"), id, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_HIDDEN"), false, QueryConstants.EQUAL));
                break;

            case AUDIT:
            case ALERT:
                // AUDIT starts from the report profile and filters on REPORT_PROFILE_ID = id.
                // ALERT starts from the profile details and filters on the fixed
                // allAlertProfileId, so id is not used for ALERT.
                if(module == ScheduleConstants.Module.AUDIT) {
                    tableName = "O365ReportProfiles";
                    joins = new Join[3];
                    joins[0] = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                    joins[1] = new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                    joins[2] = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                } else {
                    tableName = "O365ProfileDetails";
                    joins = new Join[2];
                    joins[0] = new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                    joins[1] = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                }
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails","COLUMN_DISPLAY_NAME"));
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails","COLUMN_ID"));
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"));
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails","COLUMN_TYPE"));
                selectColumnsList.add(Column.getColumn("O365ProfileVsColumns","IS_MANDATORY"));
                selectColumnsList.add(Column.getColumn("O365ProfileVsColumns","IS_VISIBLE"));
                selectColumnsList.add(Column.getColumn("O365ProfileVsColumns","COLUMN_INDEX"));
                // These profile tables name their sort and search columns DEFAULT_SORT and
                // FILTERABLE, so the mapping below points IS_SORTED and IS_SEARCH_COLUMN at those
                // names.
                selectColumnsList.add(Column.getColumn("O365ProfileVsColumns","DEFAULT_SORT"));
                selectColumnsList.add(Column.getColumn("O365ProfileVsColumns","FILTERABLE"));
                selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails","SORT_ENABLED"));
                modifiedColumnsList.put("CLIENT_VALUE","COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("SERVER_VALUE","COLUMN_ID");
                modifiedColumnsList.put("TABLE_NAME","TABLE_NAME");
                modifiedColumnsList.put("COLUMN_NAME","COLUMN_NAME");
                modifiedColumnsList.put("COLUMN_TYPE","COLUMN_TYPE");
                modifiedColumnsList.put("MANDATORY","IS_MANDATORY");
                modifiedColumnsList.put("IS_VISIBLE","IS_VISIBLE");
                modifiedColumnsList.put("COLUMN_DISPLAY_NAME","COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("COLUMN_ID","COLUMN_ID");
                modifiedColumnsList.put("IS_SORTED", "DEFAULT_SORT");
                modifiedColumnsList.put("IS_SEARCH_COLUMN", "FILTERABLE");
                modifiedColumnsList.put("SORT_ENABLED","SORT_ENABLED");
                modifiedColumnsList.put("INDEX","COLUMN_INDEX");
                criteria = module == ScheduleConstants.Module.AUDIT ? new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), id, QueryConstants.EQUAL) : new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"), ProfileHandler.allAlertProfileId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
                break;

            case MONITOR:
                tableName = "O365MonitorReportProfiles";
                joins = new Join[3];
                joins[0] = new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1);
                joins[1] = new Join("O365MonitorProfileDetails", "O365MonitorProfileVsColumns", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1);
                joins[2] = new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "TABLE_NAME"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_TYPE"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_MANDATORY"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_VISIBLE"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_DEFAULT_SORT"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_SEARCH_COLUMN"));
                selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "SORT_ENABLED"));
                modifiedColumnsList.put("CLIENT_VALUE", "COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("SERVER_VALUE", "COLUMN_ID");
                modifiedColumnsList.put("TABLE_NAME", "TABLE_NAME");
                modifiedColumnsList.put("COLUMN_NAME", "COLUMN_NAME");
                modifiedColumnsList.put("COLUMN_TYPE", "COLUMN_TYPE");
                modifiedColumnsList.put("MANDATORY", "IS_MANDATORY");
                modifiedColumnsList.put("IS_VISIBLE", "IS_VISIBLE");
                modifiedColumnsList.put("COLUMN_DISPLAY_NAME", "COLUMN_DISPLAY_NAME");
                modifiedColumnsList.put("COLUMN_ID", "COLUMN_ID");
                modifiedColumnsList.put("IS_SORTED", "IS_DEFAULT_SORT");
                modifiedColumnsList.put("IS_SEARCH_COLUMN", "IS_SEARCH_COLUMN");
                modifiedColumnsList.put("SORT_ENABLED", "SORT_ENABLED");
                modifiedColumnsList.put("INDEX", "COLUMN_INDEX");
                criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), id, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileVsColumns","IS_HIDDEN"), false, QueryConstants.EQUAL));
                break;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            // Joins are added in array order, each linking the previous table to the next, from
            // the base table out to the column details.
            if(joins != null) {
                for(int i=0; i<joins.length; i++) {
                    selectQuery.addJoin(joins[i]);
                }
            }
            selectQuery.addSelectColumns(selectColumnsList);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(selectQuery, connection);
            while (dataset.next()) {
                JSONObject columnDetail = new JSONObject();
                Iterator columns = modifiedColumnsList.keys();
                while(columns.hasNext()) {
                    String column = (String)columns.next();
                    // Values read from COLUMN_DISPLAY_NAME are resource keys and are replaced by
                    // localized text. FILTERABLE becomes a boolean that is true for any value not
                    // equal to the String "0".
                    if(modifiedColumnsList.getString(column).equals("COLUMN_DISPLAY_NAME")) {
                        columnDetail.put(column, rb.getString((String)dataset.getValue(modifiedColumnsList.getString(column))));
                    } else if(modifiedColumnsList.getString(column).equals("FILTERABLE")) {
                        columnDetail.put(column, !"0".equals(dataset.getValue(modifiedColumnsList.getString(column))));
                    } else {
                        columnDetail.put(column, dataset.getValue(modifiedColumnsList.getString(column)));
                    }
                }
                columnDetails.put(columnDetail);
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            // Runs on both the success and the failure path; connection and dataset are still null
            // when the failure came before the query ran.
            DBUtil.safeClose(connection, dataset);
        }
        return columnDetails;
    }

    /**
     * Reads every row of paramTable as a PARAM_NAME to PARAM_VALUE pair. Values starting with "{"
     * are parsed as a JSONObject and values starting with "[" as a JSONArray, e.g. "[1,2]" becomes
     * a two-element array; all others stay strings. For a repeated name, the last row read wins,
     * and malformed JSON throws JSONException.
     */
    public static JSONObject getScheduleInputParams(DataObject obj, String paramTable) throws JSONException, DataAccessException {
        JSONObject paramValues = new JSONObject();
        Iterator paramRows = obj.getRows(paramTable);
        while(paramRows.hasNext()) {
            Row paramRow = (Row)paramRows.next();
            String paramName = (String)paramRow.get("PARAM_NAME");
            Object paramValue = paramRow.get("PARAM_VALUE");
            if(((String)paramValue).startsWith("{")) {
                paramValue = new JSONObject((String)paramValue);
            } else if(((String)paramValue).startsWith("[")) {
                paramValue = new JSONArray((String)paramValue);
            }
            paramValues.put(paramName, paramValue);
        }
        return paramValues;
    }
}
