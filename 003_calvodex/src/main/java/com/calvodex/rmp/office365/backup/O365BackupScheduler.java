/*
 * Creates, edits, enables or disables, and removes the recurring task-engine schedule that runs an
 * Office 365 backup, and writes directly to the Calendar, Task_Input and Scheduled_Task tables.
 * createSchedule builds a task named after the backup id and picks a daily, weekly or monthly
 * recurrence. In the same transaction it also sets Scheduled_Task.TRANSACTION_TIME.
 * updateTaskInputTable computes the next run time from the stored schedule, so it should run after
 * updateCalendarTable if it is to pick up new calendar values. Failures are mostly logged and
 * turned into null, false or a silent return. getEnableDisableScheduleStatus is the one that lets
 * exceptions through.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

public class O365BackupScheduler
{
	/**
	 * dwm selects the recurrence, but all four numeric strings are parsed first, so day and dow
	 * must be numeric even for a Daily schedule; otherwise NumberFormatException rolls back and
	 * null is returned. A dwm other than Daily, Weekly or Monthly leaves scheduleId null, and
	 * unboxing it for updaetScheduledtaskTable throws, which also rolls back and returns null.
	 */
	public static Long createSchedule(Long backupId, String dwm, String hrs, String mins, String day, String dow) throws Exception
	{
		TransactionManager txn = DataAccess.getTransactionManager();
		try
		{
			LogWriter.office365.info("API called: O365BackupScheduler.createBackupSchedule()");

			Long scheduleId = null;

			txn.begin();

			HashMap<String, String> dataInputTask = new HashMap<>();
			// The backup id reaches the task only as this string input under key backupIdO365.
			dataInputTask.put("backupIdO365", String.valueOf(backupId));

			// Task and schedule names get the backup id as a suffix, e.g. backupId 42 gives
			// "O365Backup_42", so each backup has its own names.
			String scheduleAppend = "_" + backupId;

			ScheduleManager scheduleManager = new ScheduleManager("O365Backup" + scheduleAppend, "com.calvodex.rmp.office365.flowhandler.schedule.BackupTask", "O365Backup" + scheduleAppend);

			int hhrs = Integer.parseInt(hrs);
			int mmins = Integer.parseInt(mins);
			int dday = Integer.parseInt(day);
			int ddow = Integer.parseInt(dow);

			if (dwm.equals("Daily"))
			{
				scheduleId = scheduleManager.setInfiniteDailySchedule(hhrs, mmins);
			}
			else if (dwm.equals("Monthly"))
			{
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(hhrs, mmins, intToIntArray(dday));
			}
			else if (dwm.equals("Weekly"))
			{
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(hhrs, mmins, intToIntArray(ddow));
			}

			scheduleManager.scheduleTask(dataInputTask);

			// Runs inside the open transaction, but updaetScheduledtaskTable catches its own
			// errors, so a failed update here does not roll back the new schedule.
			updaetScheduledtaskTable(scheduleId, -1);
			txn.commit();
			return scheduleId;
		}
		catch (Exception e)
		{
			txn.rollback();
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Wraps one value in a one-element array, e.g. 15 becomes {15}, because the monthly and weekly
	 * setters take arrays; only a single date or weekday is ever scheduled here.
	 */
	private static int[] intToIntArray(int param)
	{
		ArrayList<Integer> list = new ArrayList<>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}

	/**
	 * TIME_OF_DAY depends on unit: "Hours" stores hour unchanged, "Minutes" stores minutes since
	 * midnight (hour 2, min 30 gives 150), and any other unit stores 0. DAY_OF_WEEK and
	 * DATE_OF_MONTH get -1 unless frequency is weekly or monthly respectively (case-insensitive),
	 * so a value from an earlier frequency does not linger. A null unit or frequency throws, and
	 * the exception is only logged.
	 */
	public static void updateCalendarTable(long scheduleId, String frequency, String hour, String min, String unit, String day, String date)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.updateCalendarTable()");
		try
		{
			Long scheduleTime = (long) 0;

			UpdateQuery query = new UpdateQueryImpl("Calendar");

			query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			query.setUpdateColumn("UNIT_OF_TIME", unit);

			if (unit.equals("Hours"))
			{
				scheduleTime = Long.parseLong(hour);
			}
			else if (unit.equals("Minutes"))
			{
				scheduleTime = Long.parseLong(hour) * 60 + Long.parseLong(min);
			}

			query.setUpdateColumn("TIME_OF_DAY", scheduleTime);

			if (frequency.equalsIgnoreCase("weekly"))
			{
				query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(day));
			}
			else
			{
				query.setUpdateColumn("DAY_OF_WEEK", -1);
			}

			if (frequency.equalsIgnoreCase("monthly"))
			{
				query.setUpdateColumn("DATE_OF_MONTH", Integer.parseInt(date));
			}
			else
			{
				query.setUpdateColumn("DATE_OF_MONTH", -1);
			}

			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
			query.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(query);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	public static void updateTaskInputTable(long scheduleId)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.updateTaskInputTable()");
		try
		{
			// The schedule is loaded from the database after any calendar edit, and the computed
			// next time is written to SCHEDULE_TIME on every Task_Input row with this schedule id.
			DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);
			UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
			upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
			Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(upquery);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns true only after the commit succeeds, and false after a rollback. The rollback itself
	 * can throw SystemException, which is why the method declares it.
	 */
	public static boolean deleteSchedule(Long scheduleId) throws SystemException
	{
		LogWriter.office365.info("API called: O365BackupScheduler.deleteSchedule(" + scheduleId + ")");
		TransactionManager txn = DataAccess.getTransactionManager();
		try
		{
			txn.begin();

			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
			return true;
		}
		catch (Exception e)
		{
			txn.rollback();
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Sets TRANSACTION_TIME to value on every Scheduled_Task row with this schedule id. Errors are
	 * swallowed, so callers cannot tell whether the update happened.
	 */
	public static void updaetScheduledtaskTable(long scheduleId, int value)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.updateScheduledtaskTable()");
		try
		{
			UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME", value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(upquery);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	public static Row getScheduleDetailsFromCalendar(long scheduleId)
	{
		try
		{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
			query.addSelectColumn(Column.getColumn("Calendar", "*"));
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
			query.setCriteria(idCriteria);
			DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
			// Null is returned both when no Calendar row matches and on any error, so a null
			// result does not say which happened.
			if (dobj.isEmpty())
			{
				return null;
			}
			else
			{
				return dobj.getFirstRow("Calendar");
			}
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return null;
		}
	}

	/**
	 * To get Enable/Disable Schedule Status
	 * @param scheduleID - Schedule ID
	 * @return - Status Value
	 * @throws Exception
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception
	{
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject scheduledTaskDataObject;
		// This default of 3 is returned when no Scheduled_Task row matches the id. A matching row
		// whose ADMIN_STATUS is null would throw when unboxed.
		int enableDisableValue = 3;

		scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
		if (scheduledTaskDataObject.size("Scheduled_Task") > 0)
		{
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;
	}

	/**
	 * Set Enable/Disable Schedule Status Value
	 * @param scheduleID - Schedule ID Value
	 * @param status - Status Value
	 */
	public static void setStatus(Long scheduleID, Integer status)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.setStatus()");
		try
		{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject scheduledTaskDataObject;


			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
			// The task id comes from the first matching Scheduled_Task row. With no row, nothing
			// changes and no error is logged.
			if (scheduledTaskDataObject.size("Scheduled_Task") > 0)
			{
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
			}
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
