/*
 * Helpers for TaskEngine schedules and schedule times. Three methods look up a schedule by name
 * and read or change the ADMIN_STATUS of its Scheduled_Task row. Failures in the lookup or update
 * are logged or printed and never thrown. getScheduleTimeByTimeZone shifts a weekly schedule's
 * hour, minute and weekday between the user's personalized time zone and the server's default
 * zone. safeSleep wraps a sleep and reports a failed sleep through its return value.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerUtil
{
    private static Logger out = Logger.getLogger("O365Logger");
    /**
     * Only the first Scheduled_Task row for the schedule is changed, and nothing happens when no
     * row exists. Exceptions, including a failed name lookup, are logged at INFO with just their
     * message.
     */
    public static void disableScheduler(String schedulerName) {
        try{
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);

            Criteria c = new Criteria(Column.getColumn("Scheduled_Task",
                    "SCHEDULE_ID"), scheduleId, 0);

            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", new Integer(4)); // DISABLED
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler Disabled for "+scheduleId);
            }
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage());
        }

    }
    /**
     * Mirrors disableScheduler, writing status 3 instead of 4.
     */
    public static void enableScheduler(String schedulerName){

        try{
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);

            Criteria c = new Criteria(Column.getColumn("Scheduled_Task",
                    "SCHEDULE_ID"), scheduleId, 0);

            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);

            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", new Integer(3)); // ACTIVE
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler enabled for "+scheduleId);
            }
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage());
        }
    }
    /**
     * Returns true only when the row exists and its ADMIN_STATUS is 3. A missing row or any
     * exception gives false.
     */
    public static Boolean isEnabled(String schedulerName) {
        Boolean isEnabled = false;
        try
        {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);

            Criteria c = new Criteria(Column.getColumn("Scheduled_Task",
                    "SCHEDULE_ID"), scheduleId, 0);

            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);

            if(!obj.isEmpty()){
                Row row = obj.getFirstRow("Scheduled_Task");
                if((Integer)row.get("ADMIN_STATUS") == 3)
                    isEnabled = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isEnabled;
    }
    /**
     * Rewrites TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK in scheduleProps in place. With isDisplay
     * true, a server-zone time becomes the user's zone time, and false does the reverse. The
     * calculation is anchored on today's date, so both offsets follow today's daylight-saving
     * state.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay) throws Exception
    {
        Long currentTime = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(currentTime));
        // Calendar field 7 is day of week, 11 hour of day, 12 minute, 13 second.
        int dateBeforeConvert = cal.get(7);
        // Both offsets are in milliseconds for the current instant, and the user's zone comes from
        // the TIME_ZONE personal setting.
        int userOffset = TimeZone.getTimeZone(PersonalizeHandler.getUserPersonalizedSettings(userId).getString("TIME_ZONE")).getOffset(currentTime);
        int currentOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);


        // Offset difference in minutes
        int timeDifference = isDisplay?userOffset-currentOffset:currentOffset-userOffset;
        timeDifference /= 60000;
        // Setting the hour keeps today's date, so dateBeforeConvert still matches the calendar's
        // day before the shift.
        cal.set(11, scheduleProps.optInt("TIME_OF_DAY"));
        cal.set(12, scheduleProps.optInt("MIN_OF_HOUR"));
        cal.set(13, 0);
        // Example: a user at UTC+5:30, a server at UTC and isDisplay true give 19800000 ms, which
        // is 330 minutes, added as 5 hours and 30 minutes. With isDisplay false the value is -330,
        // and Java's truncating division and remainder give -5 hours and -30 minutes.
        cal.add(11, timeDifference / 60);
        cal.add(12, timeDifference % 60);
        int dateAfterConvert = cal.get(7);
        scheduleProps.put("TIME_OF_DAY", cal.get(11));
        scheduleProps.put("MIN_OF_HOUR", cal.get(12));
        int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK");
        // A day change shifts the weekday; e.g. 23:00 plus 2 hours moves to the next day,
        // so the weekday is one more. The shift is taken in the -3 to 3 range.
        int dayShift = (dateAfterConvert - dateBeforeConvert + 7) % 7;
        dayOfWeek += dayShift > 3 ? dayShift - 7 : dayShift;
        // For an input of 1 to 7 the shifted weekday lies between -2 and 10, so one wrap is
        // enough. Saturday (7) plus one gives 8, which becomes 1, and Sunday (1) minus one gives
        // 0, which becomes 7.
        if(dayOfWeek > 7) dayOfWeek %= 7;
        else if (dayOfWeek < 1) dayOfWeek = 7+dayOfWeek;
        scheduleProps.put("DAY_OF_WEEK",dayOfWeek);

    }
    /**
     * Returns false instead of throwing when the sleep fails, such as on interruption, and the
     * result is the only sign of it.
     */
    public static boolean safeSleep(long mills){
        try {
            TimeUnit.MILLISECONDS.sleep(mills);
        }catch(Exception ex){
            return false;
        }
        return true;
    }
}
