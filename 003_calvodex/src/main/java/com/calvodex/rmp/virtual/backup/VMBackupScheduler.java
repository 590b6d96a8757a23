package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class VMBackupScheduler {

	/**
	 * This method calls the ScheduleManager API to create new schedule. All schedules are set to be infinitely repeated.
	 * Returns the new schedule id, or null if creating the schedule failed.
	 * **/
	public static Long createSchedule(Long backupId, String backupType, String wmd, String hrs, String mins,String day,String date) throws SecurityException, IllegalStateException, SystemException {
		
		LogWriter.virtual.info("API called: VMBackupScheduler.createSchedule()");
		
		TransactionManager txn = DataAccess.getTransactionManager();
		
		try
		{
			Long scheduleId = null;
			txn.begin();
			//start transaction.
			
			HashMap<String, String> dataInputTask = new HashMap<String, String>();
			
			if(backupType.equals("FB"))
			{
				dataInputTask.put("backupIdFB", String.valueOf(backupId));
			}
			else if(backupType.equals("HealthCheck"))
			{
				dataInputTask.put("backupIdHC", String.valueOf(backupId));
			}
			else if(backupType.equals("IB"))
			{
				dataInputTask.put("backupIdIB", String.valueOf(backupId));
			}
			
			// Task names embed the backup id between underscores, so backupId 42 of type FB gives
			// "VMFB_42_".
			String scheduleAppend="_"+backupId+"_";
			ScheduleManager scheduleManager;
			
			//create a task with unique name.
			if(backupType.equals("FB")){
				scheduleManager = new ScheduleManager("VMFB" + scheduleAppend, "com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask", "VMFB" + scheduleAppend);
			}else if(backupType.equals("HealthCheck")){
				scheduleManager = new ScheduleManager("VMHC" + scheduleAppend, "com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask", "VMHC" + scheduleAppend);
			}else{
				scheduleManager = new ScheduleManager("VMIB" + scheduleAppend, "com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask", "VMIB" + scheduleAppend);
			}
			
			// Hours and minutes are always parsed; date is parsed only for Monthly and day only for
			// Weekly. A NumberFormatException here rolls the transaction back and the
			// method returns null.
			int HH = Integer.parseInt(hrs);
			int MM = Integer.parseInt(mins);
			
			if(wmd.equals("Daily"))
			{
				scheduleId = scheduleManager.setInfiniteDailySchedule(HH, MM);
			}
			else if(wmd.equals("Monthly"))
			{
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(HH, MM,intToIntArray(Integer.parseInt(date)));
				
			}
			else if(wmd.equals("Weekly"))
			{
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(HH, MM,intToIntArray(Integer.parseInt(day)));
				
			}
			// The task is scheduled only after the schedule id has been set above, and both happen
			// inside the transaction begun earlier.
			scheduleManager.scheduleTask(dataInputTask);
			// If wmd is not Daily, Monthly or Weekly, scheduleId is still null here. Unboxing it
			// into the long parameter throws, so the transaction rolls back and null is returned.
			updaetScheduledtaskTable(scheduleId,-1);
			txn.commit();
			return scheduleId;
		}
		catch(Exception e)
		{
			txn.rollback();
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		// Reached only when the catch has run, after the rollback.
		return null;
	}

	
	/**
	 * Wraps one day or date as a one-element array, so 15 becomes {15}.
	 */
	private static int[] intToIntArray(int param) {
		ArrayList<Integer> list=new ArrayList<Integer>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}


	/**
	 * Updates the Calendar table entry of the given schedule with the frequency, unit, time of day,
	 * day of week and date of month given.
	 * @param scheduleId
	 * @param frequency
	 * @param hour
	 * @param min
	 * @param unit
	 */
	public static void updateCalendarTable(long scheduleId,String frequency,String hour,String min,String unit,String day,String date){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.updateCalendarTable()");
		
		try
		{
			Long scheduleTime = 0L;
			UpdateQuery query = new UpdateQueryImpl("Calendar");
			query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			query.setUpdateColumn("UNIT_OF_TIME", unit);
			// With Hours, TIME_OF_DAY is the hour alone. With Minutes it is minutes since
			// midnight, so hour 2 and min 30 give 150. With any other unit it stays 0.
			if(unit.equals("Hours"))
			{
				scheduleTime = Long.parseLong(hour);
			}
			else if(unit.equals("Minutes"))
			{
				scheduleTime = (Long.parseLong(hour)*60)+Long.parseLong(min);
			}
			query.setUpdateColumn("TIME_OF_DAY", scheduleTime);
			
			// day is parsed only for weekly and date only for monthly; the column that does not
			// apply is set to -1.
			if(frequency.equalsIgnoreCase("weekly"))
				query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(day));
			else
				query.setUpdateColumn("DAY_OF_WEEK", -1);
			
			if(frequency.equalsIgnoreCase("monthly"))
				query.setUpdateColumn("DATE_OF_MONTH", Integer.parseInt(date));
			else
				query.setUpdateColumn("DATE_OF_MONTH", -1);
			
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	
	/**
	 * The Task_Input table has an entry containing the next scheduled time of a particular scheduleId.
	 * This API sets that field to the next scheduled time calculated for the schedule.
	 * @param scheduleId
	 */
	public static void updateTaskInputTable(long scheduleId){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.updateTaskInputTable()");
		
		try
		{
			// The next time is computed from the schedule as stored, so calendar changes must be
			// written before this runs.
			DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);
			UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
			upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
			Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			
			CommonUtil.getPersistence().update(upquery);
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	
	/**
	 * Sets the TRANSACTION_TIME column of the Scheduled_Task entry of the given schedule to the given value.
	 * @param scheduleId
	 * @param value
	 */
	public static void updaetScheduledtaskTable(long scheduleId,int value){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.updateScheduledtaskTable()");
		
		try
		{
			UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
			// This update catches its own exceptions, so a failure here is only logged and does
			// not make createSchedule roll back.
			upquery.setUpdateColumn("TRANSACTION_TIME", value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			
			CommonUtil.getPersistence().update(upquery);
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Calling the deleteSchedule() method from the ScheduleManager API.
	 * @param scheduleId
	 */
	static boolean deleteSchedule(Long scheduleId) throws SystemException {

		LogWriter.virtual.info("API called: VMBackupScheduler.deleteSchedule("+scheduleId+")");
		
		TransactionManager txn = DataAccess.getTransactionManager();
		
		try
		{
			txn.begin();
			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
			return true;
		}
		catch(Exception e)
		{
			txn.rollback();
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			// A failure rolls back the delete and reports false instead of throwing.
			return false;
		}
	}
	
	/**
	 * Disable the schedule
	 * @param scheduleID
	 */
	public static void disableSchedule(Long scheduleID){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.disableSchedule()");
		
		try {
			// 4 is the disable admin status used by setStatus.
			setStatus(scheduleID, 4);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Set the Admin status for the schedules of the backup jobs
	 * 3 - Enable, 4 - Disable 
	 * @param scheduleID
	 * @param status
	 */
	public static void setStatus(Long scheduleID, Integer status){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.setStatus()");
		
		try {
			Persistence persistence =(Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			// Only the first Scheduled_Task row for the schedule is used. If there is none,
			// nothing changes and nothing is logged.
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0) {
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long)row.get("TASK_ID"), status);
			}
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Enable the schedule
	 * @param scheduleID
	 */
	public static void enableSchedule(Long scheduleID){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.enableSchedule()");
		
		try {
			// 3 is the enable admin status used by setStatus.
			setStatus(scheduleID, 3);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Get the Admin status for the schedules of the backup jobs
	 * @param scheduleID
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
		Persistence persistence =(Persistence) BeanUtil.lookup("Persistence");
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		// A schedule with no Scheduled_Task row is reported as enabled (3).
		int enableDisableValue=3;
		if(scheduledTaskDataObject.size("Scheduled_Task") > 0) {
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer)row.get("ADMIN_STATUS");
		}
		return  enableDisableValue ;
	}
	
	/**
	 * This API is used to update default task input table
	 * @param instanceId
	 * @param variableName
	 * @param variableValue
	 */
	public static void updateDefaultTaskInputTable(Long instanceId,String variableName,String variableValue){
		
		LogWriter.virtual.info("API called: VMBackupScheduler.updateDefaultTaskInputTable()");
		
		try
		{
			UpdateQuery upquery = new UpdateQueryImpl("Default_Task_Input");
			upquery.setUpdateColumn("VARIABLE_VALUE", variableValue);
			Criteria idCriteria = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
			Criteria nameCriteria = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), variableName, QueryConstants.EQUAL);
			// The update matches on both instance id and variable name. If no row matches, nothing
			// is inserted and the table stays as it was.
			upquery.setCriteria(idCriteria.and(nameCriteria));
			
			CommonUtil.getPersistence().update(upquery);
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
