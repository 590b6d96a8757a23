/*
 * Runs and schedules full database backups into a configured backup repository, and keeps a
 * history of them in the RMPDatabaseBackedupDetails table. executeDBBackupOperation holds the
 * shared static lock for a whole run and records a Running row first. It then reads its settings
 * from SystemParams, connects a remote repository when needed, hands the work to the database
 * adapter's backup handler and writes the final status back to that row. The schedule methods
 * store the repository id, schedule id and encrypted archive password in SystemParams, and the
 * backup run and getDBBackupDetails read them back. getdbServerName decides the per-database
 * differences: binary content for mssql, and retention of old files only for postgres.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtil {
/**
 * Shared by every backup run. executeDBBackupOperation holds it from start to finish, so a second
 * caller blocks in lock() until the first returns, and isBackupRunning reports its state.
 */
public static ReentrantLock lock = new ReentrantLock();
	
	public static boolean isBackupRunning()
	{
		// True while any thread holds the lock, including the running backup itself; it does not
		// tell whether other callers are waiting.
		return lock.isLocked();
	}
	
	public static void executeDBBackupOperation()
	{
		// Declared outside the try so that the finally block can disconnect a remote repository
		// and the catch block can tag the right history row. backupId stays 0 if the failure comes
		// before the row is inserted.
		Hashtable repositoryDetails = null;
		long backupId = 0;
		try
		{
			// Held until the finally block, which releases it whether the run succeeds or fails.
			lock.lock();
			
			// Stays 0 when no DB_BACKUP_REPOSITORY_IDENTIFIER parameter exists; the history row is
			// then written with 0, and the repository lookup below also uses 0.
			long repositoryId = 0;
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_REPOSITORY_IDENTIFIER",QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams",criteria);
		
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SystemParams");
				repositoryId = Long.valueOf(row.get("PARAM_VALUE").toString());
			}
			
			DataObject dataObject1 =  CommonUtil.getPersistence().constructDataObject();
			
			// Inserted before any check, with filename "-" and status Running, so a run that fails
			// early still leaves a row whose status the catch block overwrites with the error
			// text.
			Row row = new Row("RMPDatabaseBackedupDetails");
			row.set("BACKUP_FILENAME", "-");
			row.set("REPOSITORY_ID", repositoryId);
			row.set("STATUS", "Running");

			dataObject1.addRow(row);
			
			CommonUtil.getPersistence().add(dataObject1);
			
			// Read back from the row after add; the status and filename updates below find the row
			// by this id.
			backupId = (Long) row.get("BACKUP_ID");
			
			// Pauses ten seconds while the lock is held, so isBackupRunning stays true during this
			// time as well.
			Thread.sleep(10000);
			
			String pwd="";
			boolean toEncrypt = false;
			boolean isgdprEnabled =false;
			Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"IS_GDPR_ENABLED",QueryConstants.EQUAL);
			DataObject dObject = CommonUtil.getPersistenceLite().get("SystemParams",crit);
		
			// Without an IS_GDPR_ENABLED row the flag stays false, so no password is read, pwd
			// stays empty and the archive gets the .zip extension.
			if(!dObject.isEmpty())
			{
				Row row1 = dObject.getFirstRow("SystemParams");
				isgdprEnabled = Boolean.valueOf(row1.get("PARAM_VALUE").toString());
			}
			
			if(isgdprEnabled) {
			Criteria criteria1 = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_PASSWORD",QueryConstants.EQUAL);
			DataObject dataObject2 = CommonUtil.getPersistenceLite().get("SystemParams",criteria1);
		
			if(!dataObject2.isEmpty())
			{
				Row row1 = dataObject2.getFirstRow("SystemParams");
				// The schedule methods below store this value encrypted, and it is decrypted only
				// here, just before it goes to the backup handler.
				pwd = AuthUtil.decryptString(row1.get("PARAM_VALUE").toString());
				toEncrypt = true;
			}
			}
			
			repositoryDetails = RevertUtil.getRepositoryDetails(repositoryId);
			// Each check throws with a message that the catch block stores verbatim as STATUS, so
			// the history shows "Failed (Repository disabled)" rather than a generic failure.
			if ((Boolean) repositoryDetails.get("IS_DELETED")) 
			{
				throw new Exception("Failed (Repository deleted)");
			}
			if (!(Boolean) repositoryDetails.get("IS_ENABLED")) {
				throw new Exception("Failed (Repository disabled)");
			}
			String homeDirectory = (String) repositoryDetails.get("REPOSITORY_PATH");
			if (!(Boolean) repositoryDetails.get("IS_LOCAL")) {
				NativeException nativeException = new NativeException();
				// A remote repository counts as unreachable if the call returns false or reports
				// an exception through nativeException. Either case fails the run before any
				// directory is created.
				if (!VMNativeHandler.validateConnectRepository(repositoryDetails, "connect", nativeException) || nativeException.isExceptionOccured()) 
				{
					throw new Exception("Failed (Unable to connect to Repository)");
				}
			}
			// Same layout that doRetention rebuilds to find old files: the repository path, then
			// Backup, then DBBackupTask.
			String backupDir = homeDirectory + File.separator + "Backup" + File.separator + "DBBackupTask" + File.separator;
			LogWriter.virtual.info("DB Backup Directory :"+backupDir);
			File file = new File(backupDir);
			if (!file.exists() && !file.isDirectory()) {
				file.mkdirs();
			}
			
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
			// Minute-precision stamp: a run started at 14:05 gets a name ending in "-1405" plus
			// .zip or .ezip, so runs started within the same minute share a name.
			String backupFile = "RMP_"+sdf.format(calendar.getTime());
			
			if(toEncrypt) backupFile = backupFile + ".ezip";
				else backupFile = backupFile + ".zip";
			
			// Recorded before the backup starts, so a failed run still shows which file it was
			// writing.
			updateBackupFileName(backupFile,backupId);
			
			// Describes a full, online, non-incremental dump into backupDir, zipped under
			// backupFile with pwd as the archive password.
			BackupDBParams params = new BackupDBParams();
			params.incrementalBackupEnabled = false;
			params.backupStartTime = System.currentTimeMillis();
			params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
			params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
			params.backupFolder = new File(backupDir);
			params.backupLabelWaitDuration = 20;
			params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
			params.zipFileName = backupFile;
			params.archivePassword = pwd;
			
			
			// getdbServerName rereads the configuration file on each call. For mssql, the DUMP
			// content type set above is replaced by BINARY.
			if(getdbServerName().equalsIgnoreCase("mssql"))
			{
				params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
			}
			
			BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
			BackupResult backupResult = backupHandler.doBackup(params);
			// Files the handler lists as temporary are removed right after the backup. An
			// exception from either call skips retention and records the run as failed.
			backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
			
			// Retention is performed only for Postgres
			if(getdbServerName().equalsIgnoreCase("postgres"))
			{
				// Keeps five Success or Running entries; doRetention describes how older files and
				// rows are removed.
				doRetention(5);
			}
			
			updateStatus("Success",backupId);
		}
		catch(Exception ex)
		{
			LogWriter.virtual.severe(LogWriter.getStackTrace(ex));
			// Exceptions without a message are recorded as plain "Failed".
			updateStatus(ex.getMessage() != null ? ex.getMessage() : "Failed",backupId);
		}
		finally 
		{
			// Null when the run failed before the repository lookup, so no connection was opened.
			// Disconnect is attempted for every remote repository, even when the connect above
			// failed.
			if (repositoryDetails != null) {
				if (!(Boolean) repositoryDetails.get("IS_LOCAL")) {
					VMNativeHandler.validateConnectRepository(repositoryDetails, "disconnect", new NativeException());
				}
			}
			lock.unlock();
		}
	}
	
	/**
	 * Shared by updateStatus and updateBackupFileName. It reads the row with the given BACKUP_ID,
	 * sets one column and writes it back; every error is logged and swallowed, so a failed status
	 * write never aborts the caller.
	 */
	private static void updateOperationStatus(String columnName, String columnValue,long backupId) {
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("RMPDatabaseBackedupDetails","BACKUP_ID"), backupId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDatabaseBackedupDetails", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPDatabaseBackedupDetails");
			updateRow.set(columnName, columnValue);
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	private static void updateStatus(String status,long backupId)
	{
		updateOperationStatus("STATUS", status, backupId);
	}
	
	private static void updateBackupFileName(String backupFileName,long backupId) {
		updateOperationStatus("BACKUP_FILENAME", backupFileName, backupId);
	}
	
	/**
	 * Deletes old backup files and their history rows once the table holds more than limit rows.
	 * Rows are walked newest first (BACKUP_ID descending), and iVal counts only Success or Running
	 * rows. Once the count passes limit, every later row becomes a candidate whatever its status,
	 * because iVal never goes down.
	 */
	private static void doRetention(int limit) 
	{
		try
		{
			ArrayList<Row> rowsToBeDeleted = new ArrayList<Row>();
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDatabaseBackedupDetails", (Criteria) null);
			// With limit 5 and six or fewer rows in total, nothing is touched.
			if(!dataObject.isEmpty() && dataObject.size("RMPDatabaseBackedupDetails") > limit)
			{
				dataObject.sortRows("RMPDatabaseBackedupDetails", new SortColumn[] {new SortColumn("RMPDatabaseBackedupDetails", "BACKUP_ID", false)});
				Iterator iterator = dataObject.getRows("RMPDatabaseBackedupDetails");
				int iVal = 0;
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					String status = row.get("STATUS").toString();
					boolean successfulBackup = (status.equalsIgnoreCase("Success") || status.equalsIgnoreCase("Running")); // Running backups count toward the retention limit as successful ones
					if(successfulBackup)
					{
						iVal = iVal + 1;
					}
					
					// Example with limit 5, newest first: five Success rows bring iVal to 5, and a
					// following Failed row leaves it at 5 and is kept. The next Success row makes
					// it 6, so that row and all older ones are processed.
					if(iVal > limit)
					{
						String backupFileName = (String)row.get("BACKUP_FILENAME");
						Long repositoryIdentifier = Long.parseLong(row.get("REPOSITORY_ID").toString());
						Hashtable repositoryDetails  = RevertUtil.getRepositoryDetails(repositoryIdentifier);
						// Entries on a deleted or disabled repository keep both file and row and
						// are looked at again on the next run.
						if((Boolean)repositoryDetails.get("IS_DELETED") || !(Boolean)repositoryDetails.get("IS_ENABLED"))
						{
							continue;
						}
						
						String directoryPath = (String)repositoryDetails.get("REPOSITORY_PATH");
						if(!(Boolean)repositoryDetails.get("IS_LOCAL"))
						{
							NativeException nativeException = new NativeException();
							if(!VMNativeHandler.validateConnectRepository(repositoryDetails, "connect", nativeException) || nativeException.isExceptionOccured())
							{
								LogWriter.virtual.severe("Unable to validate Repository for DB_Dump retention");
								continue;
							}
						}
						File zipFile = new File(directoryPath + File.separator + "Backup" + File.separator + "DBBackupTask" + File.separator + backupFileName);	
						try
						{
							if(zipFile.exists())
							{
								boolean deleted = FileUtils.deleteFile(zipFile);
								// A row is dropped only when its file was deleted or is already
								// absent. If deleteFile returns false, the row stays and is tried
								// again next time.
								if(deleted)
								{
									LogWriter.virtual.severe("Deleted backup file "+backupFileName);
									rowsToBeDeleted.add(row);
								}
							}
							else
							{		// if backup file itself is not present, do not retain the entry, so delete it 
								rowsToBeDeleted.add(row);
							}
						}
						catch (Exception e)
						{
							LogWriter.virtual.severe("Could not delete db backup file "+backupFileName);
							e.printStackTrace();
						}
						finally
						{
							// Runs after each file attempt, so a remote repository is connected
							// and released once per candidate row.
							if(!(Boolean)repositoryDetails.get("IS_LOCAL"))
							{
								NativeException nException = new NativeException();
								VMNativeHandler.validateConnectRepository(repositoryDetails, "disconnect", nException);
							}
						}
					}
				}
				// Once any row was processed this holds, and all collected deletions are written
				// in one persistence call.
				if(iVal > limit)
				{
					for(Row row:rowsToBeDeleted)
					{
						dataObject.deleteRow(row);
					}
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		}
		catch(Exception e)
		{
			// Row deletions are written only at the end, so a failure here can leave rows whose
			// files were already removed. The next run then finds those files absent and drops the
			// rows.
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates or disables the existing schedule of the DBBackUpTask task, which ScheduleManager
	 * finds by task name and class. The schedule id comes from the task's input row, so this
	 * expects createDBBackupSchedule to have run first.
	 */
	public static void editDBBackupOperation(JSONObject backupDetails) throws Exception 
	{
		boolean isEnabled = backupDetails.getBoolean("isEnabled");
		ScheduleManager scheduleManager = new ScheduleManager("dbscheduledbackup","com.calvodex.rmp.util.backupdb.DBBackUpTask","dbscheduledbackup");
		Row taskEngineRow = scheduleManager.getTaskEngineRow("dbscheduledbackup","com.calvodex.rmp.util.backupdb.DBBackUpTask");
		Long taskId = Long.parseLong(taskEngineRow.get("TASK_ID").toString());
		Row taskInputRow = scheduleManager.getTaskInputRow(taskId);
		Long scheduleId = Long.parseLong(taskInputRow.get("SCHEDULE_ID").toString());
		if (isEnabled) 
		{
			String mask = backupDetails.get("frequency").toString();
			String date = backupDetails.get("date").toString();
			String hrs = backupDetails.get("hours").toString();
			String mins = backupDetails.get("mins").toString();
			String day = backupDetails.get("day").toString();
			String unit = "Minutes";
			// Whole hours use unit Hours and anything else uses Minutes: "09","00" gives Hours,
			// while "09","30" gives Minutes.
			if(mins.equals("00"))
			{
				unit = "Hours";
			}
			
			Long instanceId = Long.parseLong(taskInputRow.get("INSTANCE_ID").toString());
			VMBackupScheduler.updateCalendarTable(scheduleId, mask, hrs, mins, unit, day, date);
			VMBackupScheduler.updateDefaultTaskInputTable(instanceId, "dbscheduledbackup", backupDetails.get("selectedRepositoryIdentifier").toString());
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_REPOSITORY_IDENTIFIER",QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SystemParams",criteria);
			// The repository parameter is only overwritten here, never inserted, so this relies on
			// createDBBackupSchedule having added it.
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SystemParams");
				row.set("PARAM_VALUE", backupDetails.get("selectedRepositoryIdentifier").toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			// The password is optional in the request. When absent, the stored one stays; when
			// present, it is encrypted and either replaces the DB_BACKUP_PASSWORD row or creates
			// it.
			if(backupDetails.has("filePassword"))
			{
			Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_PASSWORD",QueryConstants.EQUAL);
			DataObject dObject = CommonUtil.getPersistence().get("SystemParams",crit);
			if(!dObject.isEmpty())
			{
				String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
				Row row1 = dObject.getFirstRow("SystemParams");
				row1.set("PARAM_VALUE", encPwd);
				dObject.updateRow(row1);
				CommonUtil.getPersistence().update(dObject);
			}
			else
			{
				DataObject dataObject1 =  CommonUtil.getPersistence().constructDataObject();
				String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
				Row row2 = new Row("SystemParams");
				row2.set("PARAM_NAME", "DB_BACKUP_PASSWORD");
				row2.set("PARAM_VALUE", encPwd);
				dataObject1.addRow(row2);
				CommonUtil.getPersistence().add(dataObject1);
			}	

		}
			VMBackupScheduler.updateTaskInputTable(scheduleId);
			// getDBBackupDetails reports status 3 as enabled. Disabling only sets 4 and leaves the
			// calendar, repository and password settings as they were.
			VMBackupScheduler.setStatus(scheduleId, 3);
		} 
		else 
		{
			VMBackupScheduler.setStatus(scheduleId, 4);
		}
	}
	
	/**
	 * Creates the recurring schedule and its SystemParams entries in one transaction and returns
	 * the new schedule id. It returns null when isEnabled is false, and also when any step fails,
	 * after rolling the transaction back.
	 */
	public static Long createDBBackupSchedule(JSONObject backupDetails) throws Exception {
		
		LogWriter.virtual.info("API called: DBUtil.createDBBackupSchedule()");
		boolean isEnabled = backupDetails.getBoolean("isEnabled");
		if (!isEnabled) {
			return null;
		}
		String mask = backupDetails.get("frequency").toString();
		String date = backupDetails.get("date").toString();
		String hrs = backupDetails.get("hours").toString();
		String mins = backupDetails.get("mins").toString();
		String day = backupDetails.get("day").toString();
		Integer repositoryId = Integer.parseInt(backupDetails.get("selectedRepositoryIdentifier").toString());
		TransactionManager txn = DataAccess.getTransactionManager();
		try
		{
			Long scheduleId = null;
			txn.begin();
			HashMap<String,String> dataInputTask = new HashMap<String,String>();
			dataInputTask.put("DB_BACKUP_REPOSITORY_IDENTIFIER", repositoryId.toString());
			ScheduleManager scheduleManager = new ScheduleManager("dbscheduledbackup","com.calvodex.rmp.util.backupdb.DBBackUpTask","dbscheduledbackup");
			// All four fields are parsed for every frequency, so each must be a numeric string
			// even when the chosen frequency ignores it; a Daily request still needs a parseable
			// date and day.
			int hhInt = Integer.parseInt(hrs);
			int mmInt = Integer.parseInt(mins);
			int ddInt = Integer.parseInt(date);
			int bbInt = Integer.parseInt(day);
			// Only Daily, Monthly and Weekly set scheduleId. Monthly uses the single date and
			// Weekly the single day, each wrapped into a one-element array.
			if(mask.equals("Daily"))
			{
				scheduleId = scheduleManager.setInfiniteDailySchedule(hhInt,mmInt);
			}
			else if(mask.equals("Monthly"))
			{
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(hhInt,mmInt,intToIntArray(ddInt));
			}
			else if(mask.equals("Weekly"))
			{
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(hhInt,mmInt,intToIntArray(bbInt));
			}
			scheduleManager.scheduleTask(dataInputTask);
			updateScheduledtaskTable(scheduleId,-1);
			if(scheduleId != 0)
			{
				DataObject dataObject =  CommonUtil.getPersistence().constructDataObject();
				
				Row row1 = new Row("SystemParams");
				row1.set("PARAM_NAME", "DB_BACKUP_REPOSITORY_IDENTIFIER");
				row1.set("PARAM_VALUE", repositoryId);
				
				Row row2 = new Row("SystemParams");
				row2.set("PARAM_NAME", "DB_BACKUP_SCHEDULE_ID");
				row2.set("PARAM_VALUE", scheduleId);
				
				dataObject.addRow(row1);
				dataObject.addRow(row2);
				
				// Stored encrypted; executeDBBackupOperation decrypts it only when GDPR mode is
				// on.
				if(backupDetails.has("filePassword"))
				{
				String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
				Row row3 = new Row("SystemParams");
				row3.set("PARAM_NAME", "DB_BACKUP_PASSWORD");
				row3.set("PARAM_VALUE", encPwd);
				dataObject.addRow(row3);
				}
				
				CommonUtil.getPersistence().add(dataObject);
			}
			
			txn.commit();
			return scheduleId;
		}
		catch(Exception e)
		{
			txn.rollback();
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Bulk update of TRANSACTION_TIME on the Scheduled_Task rows with this SCHEDULE_ID;
	 * createDBBackupSchedule passes -1. Nothing is read first, and errors are only printed.
	 */
	public static void updateScheduledtaskTable(long scheduleId, int value)
	{
		LogWriter.virtual.info("API called: VMBackupScheduler.updateScheduledtaskTable()");
		try
		{
			UpdateQuery upquery=new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME",value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(upquery);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills every key with a default first, so callers get the same keys even when no schedule
	 * exists or an exception cuts the lookup short.
	 */
	public static JSONObject getDBBackupDetails() 
	{
		JSONObject retval = new JSONObject();
		try
		{
			retval.put("dbname", getdbServerName());
			retval.put("isEnabled", false);
			retval.put("selectedRepositoryIdentifier", "");
			retval.put("selectedRepositoryName", "");
			retval.put("frequency", "");
			retval.put("day", "");
			retval.put("hours", "");
			retval.put("mins", "");
			retval.put("date", "");
			retval.put("nextScheduledTime", "");
			// All SystemParams rows are loaded once, and the two parameters are picked out in
			// memory with getRow.
			DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams",(Criteria) null);
			if(!dataObject.isEmpty())
			{
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_SCHEDULE_ID",QueryConstants.EQUAL);
				Row row  = dataObject.getRow("SystemParams",criteria);
				if(row != null)
				{
					Long scheduleId = Long.valueOf(row.get("PARAM_VALUE").toString());
					int scheduleStatus = VMBackupScheduler.getEnableDisableScheduleStatus(scheduleId);
					// Only status 3 counts as enabled; any other value, such as the 4 set when
					// disabling, reports false.
					retval.put("isEnabled", scheduleStatus == 3);
					criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_REPOSITORY_IDENTIFIER",QueryConstants.EQUAL);
					row = dataObject.getRow("SystemParams",criteria);
					Long repositoryId = Long.valueOf(row.get("PARAM_VALUE").toString());
					retval.put("selectedRepositoryIdentifier", repositoryId);
					Hashtable repodetails = RevertUtil.getRepositoryDetails(repositoryId);
					retval.put("selectedRepositoryName", repodetails.get("REPOSITORY_NAME"));
					DecimalFormat formatter = new DecimalFormat("00");
					Row ibCalendarRow = VirtualBackupServerUtil.getScheduleDetailsFromCalendar(scheduleId);
					retval.put("frequency", ibCalendarRow.get("REPEAT_FREQUENCY").toString());
					retval.put("day", ibCalendarRow.get("DAY_OF_WEEK"));
					retval.put("date", formatter.format(ibCalendarRow.get("DATE_OF_MONTH")));
					// TIME_OF_DAY holds hours for the Hours unit and minutes since midnight for
					// Minutes. So 9 with Hours gives "09" and "00", and 605 with Minutes gives
					// "10" and "05".
					if(((String)ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours"))
					{
						retval.put("hours", formatter.format((Long)ibCalendarRow.get("TIME_OF_DAY")));
						retval.put("mins", "00");
					}
					else if(((String)ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes"))
					{
						retval.put("hours", formatter.format((Long)ibCalendarRow.get("TIME_OF_DAY")/60));
						retval.put("mins", formatter.format((Long)ibCalendarRow.get("TIME_OF_DAY")%60));
					}
					else{
						retval.put("frequency", "");
						retval.put("isEnabled", false);
					}
					retval.put("nextScheduledTime", new Date(ScheduleManager.nextScheduledTime(scheduleId)));
				}
				else
				{
					retval.put("isEnabled", false);
				}
			}
			else
			{
				retval.put("isEnabled", false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Wraps one value into a one-element int array, so 15 becomes {15}, for the schedule setters
	 * that take an array of days.
	 */
	private static int[] intToIntArray(int param)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}

	/**
	 * Reads drivername from database_params.conf in the conf folder under the server.dir system
	 * property. The mysql and postgres drivers map to those names, and any other driver yields the
	 * default mssql. A failed read is only printed and leaves the properties empty.
	 */
	public static String getdbServerName() throws Exception
	{
		   String fileHome=System.getProperty("server.dir") + File.separator + "conf";
	       Properties dbProps=new Properties();
	       FileInputStream fis = null;
	       String dbfile=fileHome + File.separator + "database_params.conf";
	       try{
	    	   fis = new FileInputStream(new File(dbfile));
	           dbProps.load(fis);
	       }catch(Exception e){
	           e.printStackTrace();
	       }
	       finally{
	  		try{
	  		if(fis != null)
	  		{
	  			fis.close();
	  		}
	  		}catch(Exception e2){
	  			e2.printStackTrace();
	  		}
	       }

	       String dbName = "mssql";
	       String driverName=dbProps.getProperty("drivername");
	       if(driverName.equals("org.gjt.mm.mysql.Driver")){
	           dbName = "mysql";
	       }
	       else if(driverName.equals("org.postgresql.Driver")){
	    	   dbName = "postgres";
	       }
	       
	       return dbName;
	}
	
	/**
	 * Lists every history row newest first, with file name, status and the repository's current
	 * name. An exception stops the loop, and the entries collected so far are returned.
	 */
	public static JSONArray getDatabaseBackups()
	{
		JSONArray retArr = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDatabaseBackedupDetails"));
			query.addSelectColumn(new Column("RMPDatabaseBackedupDetails", "*"));
			query.addSortColumn(new SortColumn("RMPDatabaseBackedupDetails", "BACKUP_ID", false));
			DataObject obj = CommonUtil.getPersistence().get(query);
			
			Iterator iterator = obj.getRows("RMPDatabaseBackedupDetails"); 
			while(iterator.hasNext())
			{
				Row backupRow = (Row)iterator.next();
				JSONObject backupInfo = new JSONObject();
				backupInfo.put("BACKUP_FILENAME", backupRow.get("BACKUP_FILENAME").toString());
				backupInfo.put("STATUS", backupRow.get("STATUS").toString());
				backupInfo.put("REPOSITORY_NAME", RevertUtil.getRepositoryDetails((Long)backupRow.get("REPOSITORY_ID")).get("REPOSITORY_NAME"));
				retArr.put(backupInfo);
			}
			
		}catch(Exception ex){
			LogWriter.virtual.info(LogWriter.getStackTrace(ex));
		}
		
		return retArr;
	}
	
	/**
	 * Marks every row still in Running as Interrupted, the state of runs that never reached their
	 * final status update.
	 */
	public static void updateInterruptedBackups() {
		try {
			Criteria runningCrit = new Criteria(Column.getColumn("RMPDatabaseBackedupDetails", "STATUS"), "Running", QueryConstants.EQUAL);
			updateExistingBackupsStatus(runningCrit, "Interrupted");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void updateExistingBackupsStatus(Criteria criteria, String status) {
		
		try {
			// Nothing is updated when GeneralUtil.isRMPIntegratedToADMP() is true. A null criteria
			// sets the status on every row of the table.
			if (!GeneralUtil.isRMPIntegratedToADMP()) 
			{
				UpdateQuery upquery = new UpdateQueryImpl("RMPDatabaseBackedupDetails");
				if(criteria!=null)
				{
					upquery.setCriteria(criteria);
				}
				upquery.setUpdateColumn("STATUS", status);
				CommonUtil.getPersistence().update(upquery);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
