/*
 * Reads and changes task-engine schedule records and converts them to and from the JSON property
 * maps the client exchanges. The enable, disable and status methods find a schedule by name and
 * read or write ADMIN_STATUS on its Scheduled_Task row. populateScheduleTables fills a DataObject
 * with Schedule, Periodic or Calendar, Task_Input and Scheduled_Task rows from the JSON, and the
 * two toScheduleDetails overloads turn those rows back into JSON. getScheduleTimeByTimeZone shifts
 * a schedule's hour, minute and weekday between user and server zones, and getUIComponents builds
 * a report's filter components and searchable columns. All methods are static and share only the
 * logger.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Timestamp;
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

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public class SchedulerUtil 
{
	/**
	 * Shared by every method here; the status methods report their failures through it at INFO
	 * level instead of throwing.
	 */
	private static Logger out = Logger.getLogger("O365Logger");
	
	 /**
	  * Resolves the schedule id from its name, loads the matching Scheduled_Task row and writes
	  * ADMIN_STATUS 4. If no row exists, nothing is written. Any exception, including an unknown
	  * name, is only logged, so the caller cannot tell a failed disable from a successful one.
	  */
	 public static void disableScheduler(String schedulerName)
	    {
	        try
	        {
	            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
	            // Matches the Scheduled_Task row that carries the resolved schedule id.
	            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
	            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
	            // An empty result means the schedule has no task row, so the method ends without
	            // writing.
	            if (!obj.isEmpty()) {
	                Row r = obj.getFirstRow("Scheduled_Task");
	                r.set("ADMIN_STATUS", 4);
	                // updateRow only marks the change inside the DataObject; the persistence
	                // update on the next line is what writes it to the database, so both calls are
	                // needed.
	                obj.updateRow(r);
	                CommonUtil.getPersistence().update(obj);
	                out.log(Level.INFO, "Scheduler Disabled for "+scheduleId);
	            }
	        }
	        catch (Exception e)
	        {
	        	// Only the message is logged, without the stack trace, unlike isEnabled.
	        	out.log(Level.INFO, e.getMessage());
	        }
	    }
	 
	 
	 /**
	  * Mirrors disableScheduler but writes ADMIN_STATUS 3, the value isEnabled treats as enabled
	  * and the value populateScheduleTables writes on every save. Failures are logged and
	  * swallowed in the same way.
	  */
	 public static void enableScheduler(String schedulerName)
	    {
	        try
	        {
	            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
	            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
	            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
	            if (!obj.isEmpty()) {
	                Row r = obj.getFirstRow("Scheduled_Task");
	                r.set("ADMIN_STATUS", 3);
	                obj.updateRow(r);
	                CommonUtil.getPersistence().update(obj);
	                out.log(Level.INFO, "Scheduler enabled for "+scheduleId);
	            }
	        }
	        catch (Exception e)
	        {
	        	out.log(Level.INFO, e.getMessage());
	        }
	    }
	 
	 /**
	  * Returns true only when the task row exists and its ADMIN_STATUS is 3. A missing row, any
	  * other status or any exception all give false, so an unknown schedule name looks the same as
	  * a disabled one. The result is never null.
	  */
	 public static Boolean isEnabled(String schedulerName) {
		  try {
		   long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
		   Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
		   DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
		   if (!obj.isEmpty()) {
		    Row row = obj.getFirstRow("Scheduled_Task");

		    // The cast unboxes the column value; a null or non-Integer value throws, and the catch
		    // below turns that into false.
		    return ((int) row.get("ADMIN_STATUS") == 3);
		   }
		  }
		  catch (Exception e) {
			  out.log(Level.INFO, e.getMessage(), e);
		  }
		  return false;
		 }

		/**
		 * Rewrites TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK in scheduleProps in place. Example
		 * with a user at GMT+05:30, a server at GMT and isDisplay false: the difference is -330
		 * minutes, so 02:00 becomes 21:00 after -5 hours, then 20:30 after -30 minutes. The day
		 * went back one, so DAY_OF_WEEK 1 becomes 0 and wraps to 7.
		 */
		public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay)
				throws Exception {

			/*
			 *  @SerialNo:1:
			 *  If the value of the 'isDisplay' param is true,it implies that the time of the day is converting form Server timeZone to User timeZone 
			 *  and followed by displaying in Client side.Otherwise, it is converting form User timezone to server timezone,
			 *  then proceed towards creating or updating a particular schedule.
			 */
			Long currentTime = System.currentTimeMillis();
			// Anchors the calendar to today in the JVM default zone, so that adding hours rolls
			// the date and a crossing of midnight shows up in the weekday.
			Calendar cal = new GregorianCalendar();
			cal.setTime(new Date(currentTime));

			// The day of week is captured before any time shift so that a crossing of midnight
			// can be detected after conversion.
			int dateBeforeConvert = cal.get(Calendar.DAY_OF_WEEK);

			/*
			 *  @SerialNo:2:
			 *  In this block,userOffset- It holds the offset value of user from GMT
			 *  currentOffset - It holds the TimeZone offset value for the specified time from GMT.
			 *  
			 *  @SerialNo:3:
			 *  TimeDifference - It holds the time difference between user and Server in minutes format.
			 *  If the value of the isDisplay param is true, it implies that 'get' operation is performed else,'update' or 'create' operation is performed.
			 *  PS:- TimeZone and ZoneId format which has following structure like tz database format i.e America/New_York. GMT time zone fomat starts with 'GMT' for ex:-GMT+05:30
			 */
			int userOffset = TimeZone.getTimeZone(PersonalizeHandler.getUserPersonalizedSettings(userId).getString("TIME_ZONE")).getOffset(currentTime);
			// Both offsets are taken at the same instant, so daylight saving in effect now applies
			// to the user zone and the server zone alike.
			int currentOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
			// The sign decides the direction: server to user when displaying, user to server when
			// saving.
			int timeDifference = isDisplay ? userOffset - currentOffset : currentOffset - userOffset;
			// Converts milliseconds to whole minutes, since the shift below is applied as hours
			// plus minutes.
			timeDifference = timeDifference / (1000 * 60);

			// optInt gives 0 for a missing key, so an absent time is treated as 00:00.
			cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("TIME_OF_DAY"));
			cal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
			cal.set(Calendar.SECOND, 0);

			/*
			 * @SerialNo:3:
			 * Update mechanism:
			 *  If the schedule r created or updated by the user from Client side, then the schedule time
			 *  will be converted from user time zone to server time zone and the schedule will be executed based on the server's time zone.
			 */
			cal.add(Calendar.HOUR_OF_DAY, timeDifference / 60);

			// Java's remainder keeps the sign of the dividend, so a negative difference subtracts
			// minutes too: -330 splits into -5 hours and -30 minutes.
			cal.add(Calendar.MINUTE, timeDifference % 60);

			int dateAfterConvert = cal.get(Calendar.DAY_OF_WEEK);

			scheduleProps.put("TIME_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
			scheduleProps.put("MIN_OF_HOUR", cal.get(Calendar.MINUTE));
			// Moving the time across midnight shifts the weekday the same way. For example, a
			// converted time of 23:00 to 01:00 next day moves weekday 3 to 4. The shift is taken
			// in the -3 to 3 range, so it also holds across week and month ends.
			int dayShift = (dateAfterConvert - dateBeforeConvert + 7) % 7;
			// A missing DAY_OF_WEEK reads as 0 here, so only the shift is added to it.
			int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK") + (dayShift > 3 ? dayShift - 7 : dayShift);
			// Brings the result back into 1 to 7: values above 7 are reduced modulo 7 (8 becomes
			// 1), and values below 1 have 7 added (0 becomes 7, -1 becomes 6).
			if (dayOfWeek > 7) {
				dayOfWeek = dayOfWeek % 7;
			} else if (dayOfWeek < 1) {
				dayOfWeek = 7 + dayOfWeek;
			}
			scheduleProps.put("DAY_OF_WEEK", dayOfWeek);
		}
		
		/**
		 * Returns true when the full sleep completes and false when it is interrupted or throws.
		 * Callers learn of an interruption only through the false result, because the exception is
		 * swallowed here.
		 */
		public static boolean safeSleep(long mills) {
			try {
				TimeUnit.MILLISECONDS.sleep(mills);
				return true;
			} catch(Exception e) {
				return false;
			}
		}
		
    /**
     * Only changes scheduleDO and never persists it, so the caller must write the DataObject
     * afterwards. A schedule counts as existing when scheduleProps has a SCHEDULE_ID key. Existing
     * rows are then taken from scheduleDO, which must already hold them, and new rows are added.
     * Either a Periodic row or a Calendar row is written, and the other kind is deleted if
     * present. The returned Schedule row lets the caller read the schedule's id.
     */
    public static Row populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO) throws Exception
    {
        //Schedule table
        boolean isOld = scheduleProps.has("SCHEDULE_ID");
        Row scheduleRow = isOld ? scheduleDO.getFirstRow("Schedule") : new Row("Schedule");
        // getString throws JSONException when SCHEDULE_NAME is absent; surrounding spaces are
        // trimmed before storing.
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
        // A missing START_DATE falls back to the current time.
        Long startDate = scheduleProps.optLong("START_DATE", System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        // Only the hour and minute are replaced, taken from START_DATE_TIME_HR and
        // START_DATE_TIME_MIN with 0 as default; the date, seconds and milliseconds of the start
        // date stay.
        cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
        cal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));

        //Check for Periodic
        if(("CUSTOM".equalsIgnoreCase(frequency.optString("SERVER_VALUE")) && ("RUN_ONCE".equalsIgnoreCase(repeatType) || "MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURLY".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")) || "HOURS".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY")))))
        {
            Row periodicRow = new Row("Periodic");
            periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
            // Defaults to 1 minute; each branch below sets its own period and unit.
            Long timeOfDay = 1L;
            String unitOfTime = "Minutes";
            // A run-once schedule ends at its start and has period 0, which toScheduleDetails
            // reads back as RUN_ONCE.
            if ("RUN_ONCE".equalsIgnoreCase(repeatType)) {
                periodicRow.set("END_DATE", new Timestamp(cal.getTimeInMillis()));
                timeOfDay=0L;
            }
            else if("MINUTES".equalsIgnoreCase(scheduleProps.getString("REPEAT_FREQUENCY"))){
                // getLong throws when REPEAT_VALUE is missing, so a repeating periodic schedule
                // must supply it.
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            else {
               // The remaining cases here are HOURLY and HOURS, both stored as a period in hours.
               unitOfTime = "Hours";
               timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            // Copies the schedule row's id so the Periodic row is linked to the same schedule; the
            // Calendar, Task_Input and Scheduled_Task rows below do the same.
            periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timeOfDay);
            periodicRow.set("UNIT_OF_TIME", unitOfTime);


            //Update the optional table Periodic
            Row perOld = scheduleDO.getRow("Periodic");
            // If the DataObject already holds a Periodic row, the new row goes through updateRow;
            // otherwise it is added.
            if (perOld != null) {
                scheduleDO.updateRow(periodicRow);
            } else {
                scheduleDO.addRow(periodicRow);
            }

            //Remove the old 'Calendar' value if any
            Row calOld = scheduleDO.getRow("Calendar");
            // Switching a schedule from calendar to periodic deletes the Calendar row, so only one
            // trigger row is left in the DataObject.
            if (calOld != null) {
                scheduleDO.deleteRow(calOld);
            }
        }
        else
        {
            Row calendarRow = new Row("Calendar");
            // Repeating calendar schedules are built through CalendarRowConfig; other types use a
            // plain Calendar row set by hand in the else branch.
            if ("REPEAT".equalsIgnoreCase(repeatType)) {
                CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
                // REPEAT_VALUE becomes the skip frequency, defaulting to 0, which
                // toScheduleDetails reads back as RUN_ONCE.
                calRowConf.setSkipFrequency(scheduleProps.optInt("REPEAT_VALUE", 0));
                calRowConf.setScheduleType(scheduleProps.getString("REPEAT_FREQUENCY"));
                // Prefers HOUR_OF_DAY and MIN_OF_HOUR and falls back to the start hour and minute
                // when they are absent.
                calRowConf.setExecutionTime(scheduleProps.optInt("HOUR_OF_DAY", scheduleProps.optInt("START_DATE_TIME_HR")), scheduleProps.optInt("MIN_OF_HOUR",
                                scheduleProps.optInt("START_DATE_TIME_MIN")), 0);
                // DAY_OF_WEEK arrives as a JSON array string; for example "[2,4]" becomes the int
                // array {2,4}. This branch then sets the start date and calls setExecutionTime
                // again with values read from cal.
                if("WEEKLY".equalsIgnoreCase(repeatFrequency) || "WEEKLY".equalsIgnoreCase(repeatFrequency)) {
                	JSONArray daysOfWeek = new JSONArray(scheduleProps.getString("DAY_OF_WEEK"));
                	int[] tempDayOfWeek = new int[daysOfWeek.length()];
                	for(int i = 0;i < daysOfWeek.length(); i++) {
                		tempDayOfWeek[i] = daysOfWeek.getInt(i);
                	}
                	calRowConf.setDaysOfWeek(tempDayOfWeek);
                	// Calendar.MONTH is zero-based and is passed on unchanged.
                	calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                	calRowConf.setExecutionTime(cal.get(Calendar.HOUR),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                }
                else if("MONTHLY".equalsIgnoreCase(repeatFrequency) || "MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                	// WEEK_OR_DATE "DATE" selects one day of the month. Any other value selects a
                	// week number (default 1) together with DAY_IN_WEEK.
                	if("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))){
                        calRowConf.setDates(new int[]
                                {
                                    scheduleProps.getInt("DATE_OF_MONTH")
                                });
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    // A monthly schedule's start is set from the month and year of cal only.
                    calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                }
                else if("YEARLY".equalsIgnoreCase(repeatFrequency) || "YEARLY".equalsIgnoreCase(repeatFrequency)) {
                	// MONTH_OF_YEAR holds one-based months as a JSON array string, and each is
                	// lowered by one: "[1,12]" becomes {0,11}. toScheduleDetails adds the one
                	// back.
                	JSONArray monthofyr = new JSONArray(scheduleProps.getString("MONTH_OF_YEAR"));
                        int[] tempMonths = new int[monthofyr.length()];
                        for(int i = 0;i < monthofyr.length(); i++) {
                	        tempMonths[i] = monthofyr.getInt(i) - 1;
                        }
                        calRowConf.setMonths(tempMonths);
                        if("DATE".equalsIgnoreCase(scheduleProps.getString("WEEK_OR_DATE"))) {
                	        calRowConf.setDates(new int[] {scheduleProps.getInt("DATE_OF_MONTH")});
                        } else {
                	        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                	        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                   }
                   // A yearly schedule's start is set from the year alone.
                   calRowConf.setStartDateForYearlySchedule(cal.get(Calendar.YEAR));
                }
                else {
                    // Any other repeat frequency starts on the day, month and year of cal.
                    calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                }
                
                // Builds the row from the config, then overwrites TIME_OF_DAY as minutes past
                // midnight from the start time: 09:30 is stored as 9*60+30 = 570.
                calendarRow = calRowConf.toCalendarRow();
                calendarRow.set("TIME_OF_DAY", scheduleProps.optLong("START_DATE_TIME_HR")*60 + scheduleProps.optLong("START_DATE_TIME_MIN"));
                calendarRow.set("UNIT_OF_TIME", "Minutes");//TIME_OF_DAY is stored in minutes
          
            } else {
                // HOUR_OF_DAY defaults to 1. When MIN_OF_HOUR is present, both are combined into
                // minutes: hour 2 and minute 15 become 135 Minutes. Otherwise the hour is stored
                // in Hours.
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
            // Same replace-or-add step as for Periodic, followed by deleting any Periodic row, so
            // only the Calendar row remains.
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
        // Uses the framework class of the same simple name, which is why the package is written
        // out in full.
        Long taskId = com.calvodex.ads.fw.scheduler.util.SchedulerUtil.getTaskId(taskName);

        Row taskInputRow = isOld ? scheduleDO.getFirstRow("Task_Input") : new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);
		// Computes the next run from the trigger rows just placed in scheduleDO, using the start
		// time in cal as the base, so it must come after the Periodic or Calendar row has been
		// set.
		long time = ScheduleUtil.calculateNextScheduleTime(scheduleDO, cal.getTimeInMillis(), false);
		taskInputRow.set("SCHEDULE_TIME", new Timestamp(time));
        
        //Enabled status
        Row taskRow = isOld ? scheduleDO.getFirstRow("Scheduled_Task") : new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        taskRow.set("ADMIN_STATUS", 3); //Enabled. 4=Disabled.
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", true);

        // Existing schedules update the rows taken from scheduleDO, and new ones add freshly built
        // rows.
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
	 * Loads the report together with its column details and UI components, sorted by ORDER_ID. For
	 * each COMPONENT_TYPE only the first component is kept, and a JSON model is built for it.
	 * Values in details keyed by COMPONENT_NAME replace the component's default. The searchable,
	 * non-hidden columns are also collected. Both lists are written into details, which is
	 * returned.
	 */
	public static JSONObject getUIComponents(Long userId, Long reportId, JSONObject details) throws DataAccessException,
			JSONException {
		
		List<String> tables = new ArrayList<>();
		tables.add("O365Reports");
		tables.add("O365ReportColumnDetails");
        tables.add("O365ReportUIComponents");

        // Marking the child tables optional lets a report with no column details or components
        // still load.
        List<String> optionals = new ArrayList<>();
        optionals.add("O365ReportColumnDetails");
        optionals.add("O365ReportUIComponents");

		DataObject dObjColAndUIComp= CommonUtil.getPersistenceLite().get(tables, optionals,
				new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0));
		dObjColAndUIComp.sortRows("O365ReportUIComponents",
				new SortColumn[] { new SortColumn(Column.getColumn("O365ReportUIComponents", "ORDER_ID"), true) });
		// Resolves stored resource keys for labels and column names into the user's localized
		// text.
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
    	ArrayList<String> compType = new ArrayList<String>();
    	JSONArray colDets = new JSONArray();
		JSONArray components = new JSONArray();

		// The only column fields copied for EMPTY and DUPLICATE components; the loop below renames
		// three of them.
		String[] colDetList = { "COLUMN_ID", "COLUMN_DISPLAY_NAME", "IS_VISIBLE", "COLUMN_INDEX" };

		Iterator iterator = dObjColAndUIComp.getRows("O365ReportUIComponents",
				new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0));
		while (iterator.hasNext()) {
			JSONObject componentDataModel = new JSONObject();

			Row comRow = (Row) iterator.next();

			// Later rows of a type already seen are skipped entirely, including their defaults and
			// overrides.
			if (!compType.contains(comRow.get("COMPONENT_TYPE").toString())) {

				// Copies every column of the component row as it is, and adds type-specific keys
				// when COMPONENT_TYPE is reached.
				List<String> columns = comRow.getColumns();
				for (String column : columns) {
					componentDataModel.put(column, comRow.get(column));
					if (column.equals("COMPONENT_TYPE")){
						compType.add(comRow.get(column).toString());

						// Time-period components get COUNT true and, unlike the other types, no
						// flag keyed by their type name.
						if(comRow.get(column).toString().equalsIgnoreCase("TIME_PERIOD") || comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD")) {
							componentDataModel.put("COUNT", true);
						}

						else if(comRow.get(column).toString().equalsIgnoreCase("EMPTY") || comRow.get(column).toString().equalsIgnoreCase("DUPLICATE")){

							// Lists the report's selectable columns as ID, localized COLUMN_NAME,
							// COLUMN_VISIBLE and COLUMN_INDEX, each marked VISIBLE false.
							Iterator it = dObjColAndUIComp.getRows("O365ReportColumnDetails",
									new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0)
									.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SELECTABLE"), true, 0)));
                            // Starts a fresh array so each component gets its own column list.
                            colDets = new JSONArray();
							while (it.hasNext()) {
								JSONObject colDataModel = new JSONObject();
								Row colRow = (Row) it.next();
								for (String col : colDetList) {
									if (col.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
										colDataModel.put("COLUMN_NAME",	rb.getString(colRow.get(col).toString()));
									} else if (col.equalsIgnoreCase("COLUMN_ID")) {
										colDataModel.put("ID", colRow.get(col));
									} else if (col.equalsIgnoreCase("IS_VISIBLE")) {
										colDataModel.put("COLUMN_VISIBLE", colRow.get(col));
									} else {
										colDataModel.put(col, colRow.get(col));

									}
								}

								colDataModel.put("VISIBLE", false);

								colDets.put(colDataModel);
							}
							componentDataModel.put("COLUMNS", colDets);
							// Adds a flag keyed by the type name, such as "EMPTY": true.
							componentDataModel.put((String) comRow.get(column), true);
						}
						else if(comRow.get(column).toString().equalsIgnoreCase("LICENSES")) {
							// Column choices for licenses come from ReportHandler with sorting on
							// and all rows fetched, and are copied only when present.
							JSONObject selectAttr = ReportHandler.getSelectLicenses(reportId, null, "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}");
                            if (selectAttr.has("COLUMNS")) {
                                componentDataModel.put("COLUMNS",selectAttr.get("COLUMNS"));
                            }
                            componentDataModel.put((String) comRow.get(column), true);
                        } 
                        else {
							componentDataModel.put((String) comRow.get(column), true);
						}
					}

					// Non-null label prefixes and suffixes replace the raw key copied earlier with
					// localized text.
					if ((column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX"))
							&& comRow.get(column) != null) {
						componentDataModel.put(column, rb.getString((String) comRow.get(column)));
					}
				}

				// Sets defaults by type. EMPTY starts with no columns chosen and the AND choice.
				if (comRow.get("COMPONENT_TYPE").toString().equalsIgnoreCase("EMPTY")) {
					componentDataModel.put("DEFAULT_VALUE", new JSONObject().put("COLUMN_ID", new JSONArray())
							.put("CHOICE_SELECTED", "AND"));
				}

				else if (comRow.get("COMPONENT_TYPE").toString().equalsIgnoreCase("DUPLICATE")) {
					// Defaults to the first selectable column's ID; getJSONObject(0) throws
					// JSONException when the report has no selectable column.
					componentDataModel.put("DEFAULT_VALUE",
							new JSONObject().put("COLUMN_ID", new JSONArray().put(componentDataModel.getJSONArray("COLUMNS").getJSONObject(0).get("ID"))));
				}

				else if (comRow.get("COMPONENT_TYPE").toString().equalsIgnoreCase("UPN_FILTERS") && !VirtualTenantsHandler.isVirtualTenantSupported()) {
				    componentDataModel.put("DEFAULT_VALUE", (Object) null);
				    if(comRow.get("COMPONENT_NAME").toString().startsWith("UPN_FILTERS")) {
				        componentDataModel.put("COMPONENT_NAME", "UPN_FILTERS");
				    }
			    }

                else if (comRow.get("COMPONENT_TYPE").toString().equalsIgnoreCase("VT_UPN_FILTER") && VirtualTenantsHandler.isVirtualTenantSupported()) {
				    if (comRow.get("COMPONENT_NAME").toString().startsWith("VT_UPN_FILTER")) {
                        componentDataModel.put("COMPONENT_NAME", "VT_UPN_FILTER");
                    }
                }
				else if (comRow.get("COMPONENT_TYPE").toString().equalsIgnoreCase("LICENSES")) {
					// Licenses start with no services chosen and the All choice.
					componentDataModel.put("DEFAULT_VALUE",
							new JSONObject().put("SERVICES", new JSONArray())
							.put("CHOICE_SELECTED", "All"));
				}

				if (componentDataModel.length() > 0) {
					
					// A caller-supplied value under the component's name replaces the default;
					// getString throws when COMPONENT_NAME is missing.
					if(details.has(componentDataModel.getString("COMPONENT_NAME")))
					{
						componentDataModel.put("DEFAULT_VALUE", details.get(componentDataModel.getString("COMPONENT_NAME")));
					}
					
					components.put(componentDataModel);
				}
			}
		}

		// Search columns are those flagged as searchable and not hidden.
		Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SEARCH_COLUMN"), true, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, 0));

		Iterator<Row> columnsIt = dObjColAndUIComp.getRows("O365ReportColumnDetails", criteria);
		JSONArray columns = new JSONArray();

		while (columnsIt.hasNext()) {
			Row column = columnsIt.next();
			JSONObject col = DBUtil.rowToJson(column);
			// CLIENT_VALUE must be looked up before the next line replaces COLUMN_DISPLAY_NAME
			// with localized text; in the other order, the lookup would use the translated text as
			// a key.
			col.put("CLIENT_VALUE", rb.getString(col.getString("COLUMN_DISPLAY_NAME")));
			col.put("COLUMN_DISPLAY_NAME", rb.getString(col.getString("COLUMN_DISPLAY_NAME")));
			// SERVER_VALUE is the column id as a string; the result-table name, column name and
			// data type are copied under the keys the client reads.
			col.put("SERVER_VALUE", String.valueOf(col.get("COLUMN_ID")));
			col.put("TABLE_NAME", col.getString("RESULT_TABLE_NAME"));
			col.put("COLUMN_NAME", col.getString("RESULT_COLUMN_NAME"));
			col.put("COLUMN_TYPE", col.getLong("COLUMN_DATA_TYPE"));
			columns.put(col);
		}

		// The caller's details object is changed in place and also returned.
		details.put("UI_COMP", components);
		details.put("SEARCH_COL_DETAILS", columns);
		return details;

	}
	
	/**
	 * Turns the rows written by populateScheduleTables back into client JSON, with times in the
	 * JVM default zone and no shift for the user's zone. The Periodic block runs first and the
	 * Calendar block second, so Calendar values win for any key both set.
	 */
	public static JSONObject toScheduleDetails(DataObject dObj) throws JSONException, DataAccessException {

		JSONObject scheduler = new JSONObject();

		Row r = dObj.getFirstRow("Schedule");


		// The Periodic row is matched by the schedule's id. The Calendar row below is simply the
		// first one in the DataObject.
		Row o365PeriodicRow = dObj.getRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), 0));
		
		if(o365PeriodicRow != null) {

			Date timestamp = (Date) o365PeriodicRow.get("START_DATE");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(timestamp);

			scheduler.put("START_DATE_TIME_HR", calendar.get(Calendar.HOUR_OF_DAY));
			scheduler.put("START_DATE_TIME_MIN", calendar.get(Calendar.MINUTE));
			scheduler.put("START_DATE",calendar.getTimeInMillis());

			// Period 0 is how populateScheduleTables stores a run-once schedule.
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
			// "Minutes" and "Hours" are uppercased to MINUTES and HOURS, values
			// populateScheduleTables again routes to a Periodic row.
			scheduler.put("REPEAT_FREQUENCY", ((String)o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());

		}

		Row o365CalendarRow = dObj.getRow("Calendar");

		if(o365CalendarRow != null) {
			scheduler.put("REPEAT_FREQUENCY",((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
			// The day-of-week column holds a mask that is decoded into an array of days; a null
			// month column leaves monthList null and gives an empty MONTH_OF_YEAR below.
			int daysOfWeek[] = CalendarRowConfig.decodeDaysOfWeekMask((Integer) o365CalendarRow.get("DAY_OF_WEEK"));
			int monthList[] = o365CalendarRow.get("MONTH_OF_YEAR") == null ? null : CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));
			if ((Integer) o365CalendarRow.get("SKIP_FREQUENCY") == 0) {
				scheduler.put("REPEAT_TYPE", "RUN_ONCE");
			} else {
				scheduler.put("REPEAT_TYPE", "REPEAT");
			}

			// Run-once rows, and rows whose WEEK and DATE_OF_MONTH are both -1, report their own
			// repeat frequency. All others report CUSTOM and REPEAT.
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
			// Minutes are split back into hour and minute: 570 gives HOUR_OF_DAY 9 and MIN_OF_HOUR
			// 30. An hours value is copied with minute 0.
			if ("Minutes".equalsIgnoreCase((String) o365CalendarRow.get("UNIT_OF_TIME"))) {
				Long mins = (Long) o365CalendarRow.get("TIME_OF_DAY");
				scheduler.put("MIN_OF_HOUR", mins % 60);
				scheduler.put("HOUR_OF_DAY", mins / 60);
			} else {
				scheduler.put("MIN_OF_HOUR", 0);
				scheduler.put("HOUR_OF_DAY", o365CalendarRow.get("TIME_OF_DAY"));
			}
            // Weekly schedules return every decoded day in DAY_OF_WEEK and the first one as
            // DAY_IN_WEEK, with fixed filler values for the week and date fields.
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
			// The start hour and minute are replaced by the execution time stored in the calendar
			// row.
			CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);
			CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();
			scheduler.put("START_DATE_TIME_HR", time.hours());
			scheduler.put("START_DATE_TIME_MIN", time.minutes());
			scheduler.put("REPEAT_VALUE", o365CalendarRow.get("SKIP_FREQUENCY"));
			JSONArray months = new JSONArray();
			if (monthList != null && monthList.length > 0) {
				for (int i = 0; i < monthList.length; i++) {
					// Adds one to each zero-based month, reversing the minus one done in
					// populateScheduleTables.
					months.put(monthList[i] + 1);
				}
			}
			scheduler.put("MONTH_OF_YEAR", months);
		}
		return scheduler;
	}

    /**
     * Same mapping as the single-argument overload, but every time read from the rows is shifted
     * into the user's zone first. A null userId gives a zero offset, so times stay in server time.
     * A non-null startFrom, shifted the same way, replaces START_DATE for calendar schedules.
     */
    public static JSONObject toScheduleDetails(DataObject dObj,Long userId, Long startFrom) throws Exception{
        JSONObject scheduler=new JSONObject();
        // Offset is user minus server in minutes, turned into milliseconds: a user at +330 minutes
        // and a server at 0 gives 330*60*1000 = 19,800,000 ms.
        Long offsetInMillis=userId == null ?0L:(TimeZoneHandler.getOffsetInMintes(userId) - TimeZoneHandler.getOffsetInMintes(TimeZone.getDefault().getID())) * 60L*1000L;
        Row r=dObj.getFirstRow("Schedule");

        Row o365PeriodicRow=dObj.getRow("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),r.get("SCHEDULE_ID"),0));
        if (o365PeriodicRow!=null) {
            Date timestamp=(Date)o365PeriodicRow.get("START_DATE");
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(timestamp);
            // Moving the instant by the offset and reading it in the default zone gives the user's
            // clock time: 03:30 server time plus 5:30 reads as 09:00.
            calendar.setTimeInMillis( calendar.getTimeInMillis() +offsetInMillis);
            scheduler.put("START_DATE_TIME_HR",calendar.get(HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN",calendar.get(MINUTE));
            scheduler.put("START_DATE",calendar.getTimeInMillis());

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
            scheduler.put("SKIP_FREQUENCY",o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_VALUE",o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_FREQUENCY",((String)o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());
        }

        Row o365CalendarRow=dObj.getRow("Calendar");
        if(o365CalendarRow!=null) {
            scheduler.put("REPEAT_FREQUENCY",((String)o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
            int[] daysOfWeek=CalendarRowConfig.decodeDaysOfWeekMask((Integer)o365CalendarRow.get("DAY_OF_WEEK"));
            int[] monthList=o365CalendarRow.get("MONTH_OF_YEAR") == null ? null : CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));

            if(((Integer)o365CalendarRow.get("SKIP_FREQUENCY")).intValue()==0){
                scheduler.put("REPEAT_TYPE","RUN_ONCE");
            }else{
                scheduler.put("REPEAT_TYPE","REPEAT");
            }

            // The same choice as the other overload written the other way round: CUSTOM unless the
            // row is run-once or both WEEK and DATE_OF_MONTH are -1.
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
            // Places the stored minutes on today's date, shifts them and reads back only the hour
            // and minute. 1410 minutes (23:30) plus 330 gives 05:00; the day that was crossed is
            // not kept.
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
                // An hours-only value is shifted the same way, so a half-hour offset can change
                // the reported hour.
                cal.set(HOUR_OF_DAY,((Long)o365CalendarRow.get("TIME_OF_DAY")).intValue());
                cal.set(MINUTE, 0);
                cal.set(SECOND, 0);
                cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis);
                scheduler.put("HOUR_OF_DAY",cal.get(HOUR_OF_DAY));
            }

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
            // The execution time is shifted with the same offset before it is written as the start
            // hour and minute.
            CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);
            CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();
            Calendar cal = Calendar.getInstance();
            cal.set(HOUR_OF_DAY,time.hours());
            cal.set(MINUTE, time.minutes());
            cal.set(SECOND, 0);
            cal.setTimeInMillis( cal.getTimeInMillis() +offsetInMillis);
            scheduler.put("START_DATE_TIME_HR",cal.get(HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN",cal.get(MINUTE));
            scheduler.put("REPEAT_VALUE",o365CalendarRow.get("SKIP_FREQUENCY"));
            JSONArray months=new JSONArray();
            if(monthList!=null && monthList.length>0){
                for (int i = 0; i < monthList.length; i++) {
                    months.put(monthList[i] + 1);//Taskengine months starts with 0
                }
            }
            scheduler.put("MONTH_OF_YEAR",months);
            // Only reached for calendar schedules; a periodic schedule keeps the shifted
            // START_DATE from its own row.
            if(startFrom!=null) {
                Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis( startFrom +offsetInMillis);
                scheduler.put("START_DATE", calendar.getTimeInMillis());
            }
        }
        return scheduler;
    }
}
