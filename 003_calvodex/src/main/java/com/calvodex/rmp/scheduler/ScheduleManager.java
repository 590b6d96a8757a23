/*
 * Builds task-engine schedules as persistence rows and hands tasks to the Scheduler bean. The
 * schedule kinds are periodic (in hours), daily, weekly and monthly. Each schedule row is tied to
 * a TaskEngine_Task row, found or created by task name and class name, and written in one update
 * through a DataObject the instance keeps. Callers set the names (constructor or
 * updateScheduleNames), build a schedule with a setInfinite method, then call scheduleTask with
 * the input variables. Static helpers read Task_Input rows for schedule times and delete a
 * schedule together with its task row. Most methods catch exceptions and log them rather than
 * throw.
 */
package com.calvodex.rmp.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScheduleManager {

    /**
     * Looked up only by the first two constructors, so the no-argument constructor leaves it null
     * and the instance methods that use it end in a logged exception.
     */
    Persistence pers;

    /**
     * Created only by the three-argument constructor and never replaced, so every addToPersist
     * call on one instance merges and adds rows into this same object.
     */
    DataObject data;

    String taskName;

    String className;

    String scheduleName;


    /**
     * Only this constructor creates data, so the setInfinite methods need it. The names are set
     * after the lookup, so a failed lookup leaves them null as well.
     */
    public ScheduleManager(String taskName, String className, String scheduleName){

        try {
            pers = (Persistence) BeanUtil.lookup("Persistence");
            data = pers.constructDataObject();
            this.taskName = taskName;
            this.className = className;
            this.scheduleName = scheduleName;
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }


    /**
     * The schedule name is assigned before the lookup, so it survives a failed lookup. Task name
     * and class name stay null until updateScheduleNames is called.
     */
    public ScheduleManager(String scheduleName){

        try {
            this.scheduleName = scheduleName;
            pers = (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }

    }


    /**
     * Leaves every field null, which suits only the methods that use no instance state.
     */
    public ScheduleManager(){
    }


    /**
     * className is not touched, so a reused instance keeps its original class name.
     */
    public void updateScheduleNames(String taskName, String scheduleName){
        this.taskName = taskName;
        this.scheduleName = scheduleName;
    }

    /**
     * The interval is parsed as a whole number of hours; a non-numeric value throws inside the try
     * and the method returns 0.
     */
    public long setInfinitePeriodicSchedule(String interval){
        try
        {
                Row taskengineRow = getTaskEngineRow(taskName, className);

                Row scheduleRow = new Row("Schedule");
                scheduleRow.set(2, scheduleName);

                Row periodicRow = new Row("Periodic");
                // Copies the schedule row's first column into the periodic row, which links the
                // two rows before either is written.
                periodicRow.set(1, scheduleRow.get(1));
                // The start is the current moment as text to the second, e.g. a call at 09:15:42.7
                // starts at 09:15:42.
                String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(System.currentTimeMillis()));
                periodicRow.set(2, startTime);
                periodicRow.set(3, "2999-11-30 23:23:00");          //Provide End Time beyond 2300
                // For example, "6" becomes 6 and, with the unit below, the task repeats every 6
                // hours until the fixed end time.
                periodicRow.set(4, Integer.parseInt(interval));
                periodicRow.set(5, "Hours");

                addToPersist(taskengineRow, scheduleRow, periodicRow);

                // addToPersist logs its own failures, so this id is returned even when the write
                // failed; 0 comes only from exceptions raised in this method.
                return (Long) scheduleRow.get(1);
        }
        catch (Exception e)
        {
                LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }


    /**
     * hour and min become the daily run time with seconds fixed at 0; for example (2, 30) runs
     * each day at 02:30:00.
     */
    public long setInfiniteDailySchedule(int hour, int min){
        try
        {
                Row taskengineRow = getTaskEngineRow(taskName, className);

                Row scheduleRow = new Row("Schedule");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);

                CalendarRowConfig calRowConf = new CalendarRowConfig();
                calRowConf.setScheduleType("Daily");
                calRowConf.setExecutionTime(hour, min, 0);

                Row calendarRow = calRowConf.toCalendarRow();
                // Links the calendar row to the schedule row the same way the periodic builder
                // does, before addToPersist writes both.
                calendarRow.set("SCHEDULE_ID", scheduleRow.get(1));

                addToPersist(taskengineRow, scheduleRow, calendarRow);

                return (Long) scheduleRow.get(1);
        }
        catch (Exception e)
        {
                LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }


    /**
     * dateMask is handed unchanged to CalendarRowConfig, which decides how its entries map to days
     * of the month.
     */
    public long setInfiniteMonthlySchedule(int hour, int min, int[] dateMask){
        try
        {
                Row taskengineRow = getTaskEngineRow(taskName, className);

                Row scheduleRow = new Row("Schedule");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);

                CalendarRowConfig calRowConf = new CalendarRowConfig();
                calRowConf.setScheduleType("Monthly");
                calRowConf.setExecutionTime(hour, min, 0);
                calRowConf.setDates(dateMask);

                Row calendarRow = calRowConf.toCalendarRow();
                calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));

                addToPersist(taskengineRow, scheduleRow, calendarRow);

                return (Long) scheduleRow.get(1);
        }
        catch (Exception e)
        {
                LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }


    /**
     * weekMask is passed to setDaysOfWeek as is; the hour and minute work as in the daily builder.
     */
    public long setInfiniteWeeklySchedule(int hour, int min, int[] weekMask){
        try
        {
                Row taskengineRow = getTaskEngineRow(taskName, className);

                Row scheduleRow = new Row("Schedule");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);

                CalendarRowConfig calRowConf = new CalendarRowConfig();
                calRowConf.setScheduleType("Weekly");
                calRowConf.setExecutionTime(hour, min, 0);
                calRowConf.setDaysOfWeek(weekMask);

                Row calendarRow = calRowConf.toCalendarRow();
                calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));

                addToPersist(taskengineRow, scheduleRow, calendarRow);

                return (Long) scheduleRow.get(1);
        }
        catch (Exception e)
        {
                LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }


    /**
     * Returns an existing row that matches both the task name (column 2) and the class name
     * (column 3). If there is none, or the lookup throws DataAccessException, it returns a new
     * unsaved row holding the two values, which addToPersist then adds.
     */
    public Row getTaskEngineRow(String taskName, String className){

        Criteria criteria = new Criteria(new Column("TaskEngine_Task", 2), taskName, 0);
        try {
            DataObject dob = CommonUtil.getPersistenceLite().get("TaskEngine_Task", criteria.and(new Criteria(new Column("TaskEngine_Task", 3), className, 0)));
            if (!dob.isEmpty())
            {
                return dob.getFirstRow("TaskEngine_Task");
            }
        } catch (DataAccessException ex) {
            LogWriter.general.severe("ScheduleManager : " + ex + LogWriter.getStackTrace(ex));
        }
        Row taskengineRow = new Row("TaskEngine_Task");
        taskengineRow.set(2, taskName);
        taskengineRow.set(3, className);

        return taskengineRow;
    }

    /**
     * Gives the first Task_Input row for the task id, or null when none exists or the read fails.
     */
    public Row getTaskInputRow(Long taskId){

        Criteria criteria = new Criteria(new Column("Task_Input", "TASK_ID"), taskId, 0);
        Row exisingRow = null;
        try {
            DataObject dob = CommonUtil.getPersistenceLite().get("Task_Input", criteria);
            if (dob.isEmpty()) return exisingRow;
            exisingRow = dob.getFirstRow("Task_Input");
            return exisingRow;
        } catch (DataAccessException ex) {
            LogWriter.general.severe("ScheduleManager : " + ex + LogWriter.getStackTrace(ex));
        }
        return exisingRow;

    }



    /**
     * Schedules with no input variables: only the bare Task_Input row is sent.
     */
    public Scheduler scheduleTask(){
        return scheduleTask(new HashMap<String, String>());
    }

    /**
     * Each map entry becomes one Default_Task_Input row tied to the new Task_Input row. For
     * example {"mode":"full"} yields one row with VARIABLE_NAME mode and VARIABLE_VALUE full. A
     * null map or a null pers ends in a logged exception and a null return.
     */
    public Scheduler scheduleTask(HashMap<String, String> taskInputData){
        try {
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");

            DataObject taskInputDO = pers.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);

            for( Map.Entry<String,String> taskInputDatum : taskInputData.entrySet()){
                Row defaultTaskInput = new Row("Default_Task_Input");
                defaultTaskInput.set("INSTANCE_ID", taskInputRow.get(1));
                defaultTaskInput.set("VARIABLE_NAME", taskInputDatum.getKey());
                defaultTaskInput.set("VARIABLE_VALUE", taskInputDatum.getValue());
                taskInputDO.addRow(defaultTaskInput);
            }


            sch.scheduleTask(scheduleName, taskName, taskInputDO);
            return sch;
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * The schedule definition and the last actual run time from Task_Input go to ScheduleUtil.
     * When no Task_Input row exists, the actual time passed on is 0, and it is -1 when that read
     * failed. The method returns -1 when the calculation itself throws.
     */
    public static Long nextScheduledTime (Long scheduleID)
    {
        try
        {
            DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleID, true);
            Long actualScheduleTime = getActualScheduleTime(scheduleID);
            return ScheduleUtil.calculateNextScheduleTime(scheduleDO, actualScheduleTime, true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }

        return -1L;
    }


    /**
     * Starts from epoch 0, so a schedule with no Task_Input row yields 0. Any exception, including
     * a null SCHEDULE_TIME, yields -1.
     */
    public static Long getActualScheduleTime (Long scheduleID)
    {
        try {
            Timestamp actualBackup = new Timestamp(0);
            SelectQuery actual = new SelectQueryImpl(Table.getTable("Task_Input"));
            actual.addSelectColumn(Column.getColumn("Task_Input", "*"));
            actual.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0));
            DataObject objNext = (DataObject) CommonUtil.getPersistence().get(actual);
            if (!objNext.isEmpty()) {
                Row rowNext = objNext.getFirstRow("Task_Input");
                actualBackup = (Timestamp) rowNext.get("SCHEDULE_TIME");
            }
            return actualBackup.getTime();
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return -1L;
    }

    /**
     * Matches Task_Input rows against the whole id list and sorts them on SCHEDULE_TIME, so the
     * first row supplies the result. Timestamp(0) is returned when nothing matches or the query
     * fails.
     */
    public static Timestamp nextScheduledTime(ArrayList<Long> scheduleIDs){
        Timestamp nextBackup = new Timestamp(0);
        try{
            SelectQuery next = new SelectQueryImpl(Table.getTable("Task_Input"));
            next.addSelectColumn(Column.getColumn("Task_Input", "*"));
            next.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleIDs, 12));
            SortColumn sortNext = new SortColumn("Task_Input", "SCHEDULE_TIME", true);
            next.addSortColumn(sortNext);

            DataObject objNext = CommonUtil.getPersistence().get(next);

            if (!objNext.isEmpty())
            {
                Row rowNext = objNext.getFirstRow("Task_Input");
                nextBackup = ((Timestamp) rowNext.get("SCHEDULE_TIME"));
            }
            return nextBackup;

        }catch (Exception e){
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return nextBackup;
    }

    /**
     * Reloads the schedule by name through the Schedule_Pers personality and passes the result to
     * the Scheduler, so edits made to stored rows take effect there.
     */
    public void updateSchedule (){
        try {
            DataObject scheduleDO = pers.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
            sch.updateSchedule(scheduleDO);

        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The task id is read before removeSchedule runs, so the lookup sees the Task_Input row as it
     * stood before removal. When no row exists the id is 0, and the row deletion that follows
     * targets task id 0.
     */
    public static void deleteSchedule(long scheduleId){
        try {
            Long taskId = getTaskIdFromScheduleId(scheduleId, "TASK_ID");
            Scheduler sch = (Scheduler)BeanUtil.lookup("Scheduler");
            sch.removeSchedule(scheduleId);
            deleteTaskInput(taskId);
        }
        catch(Exception e)
        {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }

    }

    /**
     * columnName picks which column of the first matching row is cast to Long. The method returns
     * 0 when no row matches or an exception occurs.
     */
    private static Long getTaskIdFromScheduleId(Long scheduleId, String columnName){
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty())
            {
                Iterator iterator = dataObject.getRows("Task_Input");
                Row row = (Row) iterator.next();
               return (Long) row.get(columnName);

            }

        }catch (Exception e){
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0L;
    }

    /**
     * Deletes TaskEngine_Task rows, not Task_Input rows. It loads every task row, removes those
     * whose TASK_ID matches in memory, and writes the change with one update.
     */
    private static void deleteTaskInput(Long taskId){
        try
        {
            Persistence per = CommonUtil.getPersistence();
            DataObject delrow = per.get("TaskEngine_Task", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, 0);
            delrow.deleteRows("TaskEngine_Task", criteria);
            per.update(delrow);
        }
        catch(Exception e)
        {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Merging all stored task rows first lets findRow tell whether taskengineRow already exists,
     * so it is updated instead of added twice. The schedule row and the time row are then added
     * and all changes go out in one pers.update. Failures are only logged, never reported to the
     * caller.
     */
    public void addToPersist(Row taskengineRow, Row scheduleRow, Row timeRow){
        try {
            data.merge(CommonUtil.getPersistenceLite().get("TaskEngine_Task", (Criteria)null));
            if (data.findRow(taskengineRow) == null) {
                data.addRow(taskengineRow);
            } else {
                data.updateRow(taskengineRow);
            }

            data.addRow(scheduleRow);
            data.addRow(timeRow);

            pers.update(data);
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

}
