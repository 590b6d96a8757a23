/*
 * Builds JSON data for an Exchange backup dashboard. It does this by querying the persistence
 * layer through AdventNet SelectQuery objects, joined to RMPO365AccountConfiguration so results
 * can be filtered by EXCHANGE_TYPE. The restore and backup chart methods both pass the caller's
 * TIME_FILTER string to getTimeFilterCriteria, which turns it into a lower bound on a time column.
 * Both chart methods treat an O365_ACCOUNT_ID of -1 as every tenant and otherwise restrict rows to
 * one account. Each public method catches its own exceptions, logs them, and returns an empty or
 * partly filled result rather than throwing.
 */
package com.calvodex.rmp.office365.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeDashboardServer {
	/**
	 * Maps the filter name to a count of 7 or 15. Any other name, including an unrecognised or
	 * misspelt one, falls to 30. A null filter string throws a NullPointerException, because
	 * equalsIgnoreCase is called on it. The criteria keep only rows whose column is strictly
	 * greater than the computed date, so a row exactly on that date is excluded.
	 */
	public static Criteria getTimeFilterCriteria(String timeFilterStr,String tableName,String columnName) throws Exception{		
		int daysCount=0;
		
		if( timeFilterStr.equalsIgnoreCase("LAST_7_DAYS")){
			daysCount=7;
		}
		else if( timeFilterStr.equalsIgnoreCase("LAST_15_DAYS")){
			daysCount=15;
		}
		else{
			daysCount=30;
		}	
		
		JSONObject dateDetails = new JSONObject()
										.put("RETENTION_COUNT", daysCount)
										.put("RETENTION_TYPE", 1);
		
		// The cut-off date is computed by O365BackupUtil from the current time, with the count as
		// RETENTION_COUNT and a RETENTION_TYPE of 1.
		Date calculatedDate = O365BackupUtil.getRetentionDate(dateDetails, new Date());		
		return new Criteria(
									Column.getColumn(tableName, columnName),
									calculatedDate,
									QueryConstants.GREATER_THAN);	
	}
	
	/**
	 * Returns RESTORE_JOB_NAMES and SERIES_DATA with one entry per restore operation. The three
	 * count arrays line up by index with the job-name array, so entry i of each series belongs to
	 * job i. A missing input key throws a JSONException, which is caught, so the caller gets an
	 * empty object.
	 */
	public static JSONObject getRestoreChartData(JSONObject inputJsonObject) 
	{
		JSONObject retObj = new JSONObject();
		
		try
		{
			JSONArray restoreJobNames = new JSONArray();	
			JSONArray successSeries   = new JSONArray();
			JSONArray failedSeries    = new JSONArray();
			JSONArray skippedSeries   = new JSONArray();
			
			Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
			String organizationName ="";
			
			boolean getAllTenantsData = false;
					
			// -1 is the all-tenants marker. In that mode the organisation name is looked up per
			// row inside the loop instead of once here.
			if(o365AccountID.longValue() == -1)
			{
				getAllTenantsData = true;
			}
			
			if(!getAllTenantsData)
			{
				organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
			}
			
			Criteria joinCriteria = new Criteria(
					Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"),
					Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),
					QueryConstants.EQUAL
					);
			
			Criteria exchangeTypeCriteria = new Criteria(
					Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
					inputJsonObject.getInt("EXCHANGE_TYPE"),
					QueryConstants.EQUAL
					);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
			// The inner join exists so the EXCHANGE_TYPE filter on the account table can apply.
			// Restore rows whose account has no configuration row are dropped.
			query.addJoin(new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", joinCriteria, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
			// The ascending flag is false, so jobs are ordered by RESTORE_TIME in descending
			// order.
			query.addSortColumn(new SortColumn( 
					Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"),
					false 
					));		
			
			Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"),"RMPO365RestoreOperation","RESTORE_TIME");			
			// Operations with STATUS -1 are left out of the chart entirely.
			criteria = criteria.and(
					new Criteria(
							Column.getColumn("RMPO365RestoreOperation", "STATUS"),
							-1,
							QueryConstants.NOT_EQUAL
							)					
					);
			criteria = criteria.and(exchangeTypeCriteria);
			if(!getAllTenantsData)
				criteria = criteria.and(
						new Criteria(
								Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"),
								o365AccountID,
								QueryConstants.EQUAL
								)					
						);
			
			query.setCriteria(criteria);
			
			DataObject restoreOperationsDobj  = DataAccess.get(query);	
			Iterator restoreOpsIter = restoreOperationsDobj.getRows("RMPO365RestoreOperation");
			
			while(restoreOpsIter.hasNext())
			{
				Row scheduleRow = (Row)restoreOpsIter.next();
				
				// Each row in all-tenants mode costs one extra account lookup. A lookup that fails
				// or returns no O365_ACCOUNT aborts the whole method through the catch below.
				if(getAllTenantsData)
				{
					organizationName = TenantConfigurationServer.getO365AccountProps((Long)scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
				}
				
				restoreJobNames.put(
									new JSONObject()
										.put("x", scheduleRow.get("RESTORE_JOB_NAME").toString())
										.put("ORGANIZATION_NAME", organizationName)										
									);				
				// The casts assume the count columns come back as Long. A null count would throw a
				// NullPointerException on longValue and end the loop.
				successSeries.put(((Long)scheduleRow.get("SUCCESS_COUNT")).longValue());
				failedSeries.put(((Long)scheduleRow.get("FAILURE_COUNT")).longValue());
				skippedSeries.put(((Long)scheduleRow.get("SKIPPED_COUNT")).longValue());	
			}
			
			JSONArray seriesData = new JSONArray();
			
			// The series order is Skipped, Failed, Success. The chart consumer receives them in
			// this order.
			seriesData.put(
					new JSONObject()
						.put("name", "Skipped")
						.put("data", skippedSeries)
					);	
			seriesData.put(
					new JSONObject()
						.put("name", "Failed")
						.put("data", failedSeries)
					);	
			seriesData.put(
					new JSONObject()
						.put("name", "Success")
						.put("data", successSeries)
					);
			
			retObj.put("RESTORE_JOB_NAMES", restoreJobNames);
			retObj.put("SERIES_DATA", seriesData);		
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		
		return retObj;	
	}

	/**
	 * Returns whatever ESClusterDetails reports for repositories, with both flags passed as false.
	 * Only a log line is added here.
	 */
	public static JSONObject getTopRepositories()
	{
		LogWriter.office365.info("API called: ExchangeDashboardServer.getTopRepositories()");
		return ESClusterDetails.getESRepositories(false, false);
	}

	/**
	 * Returns true only if building the NodeConfiguration from NODE_NAME, HOST_NAME and
	 * REPOSITORY_ID and updating its usage both finish without throwing. Any exception, including
	 * a missing request key, is logged and gives false.
	 */
	public static boolean refreshRepositoryData(JSONObject reqParams)
	{
		try
		{
			NodeConfiguration prop = new NodeConfiguration(reqParams.getString("NODE_NAME"),reqParams.getString("HOST_NAME"),reqParams.getLong("REPOSITORY_ID"));
			prop.updateRepositoryUsage();
			return true;
		}
		catch(Exception e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
			return false;
		}
		
	}

	/**
	 * Builds one chart column per backup schedule whose LAST_RUN_TIME falls inside the time
	 * filter. Each column shows success, failed and running counts of that schedule's backup
	 * operations. Each schedule costs four further queries, so the run time grows with the number
	 * of schedules.
	 */
	public static JSONObject getBackupChartData(JSONObject inputJsonObject) 
	{
		JSONObject retObj = new JSONObject();
		
		try
		{
			JSONArray scheduleNames = new JSONArray();	
			JSONArray successSeries = new JSONArray();
			JSONArray failedSeries  = new JSONArray();
			JSONArray runningSeries = new JSONArray();
			
			Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
			String organizationName ="";
			boolean getAllTenantsData = false;
			
			if(o365AccountID.longValue() == -1)
			{
				getAllTenantsData = true;
			}
			
			
			if(!getAllTenantsData)
			{
				organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
			}
			
			Criteria joinCriteria = new Criteria(
					Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),
					Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),
					QueryConstants.EQUAL
					);
			
			Criteria exchangeTypeCriteria = new Criteria(
					Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
					inputJsonObject.getInt("EXCHANGE_TYPE"),
					QueryConstants.EQUAL
					);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			query.addJoin(new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", joinCriteria, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
			// The ascending flag is false, so schedules are ordered by SCHEDULE_ID in descending
			// order, not by run time.
			query.addSortColumn(new SortColumn( 
					"RMPO365BackupSchedule",
					"SCHEDULE_ID",
					false 
					));			
			Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"),"RMPO365BackupSchedule","LAST_RUN_TIME");		
			
			if(!getAllTenantsData)
				criteria = criteria.and(
						new Criteria(
								Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),
								o365AccountID,
								QueryConstants.EQUAL
								)					
						);
			
			// The exchange-type term is added last here, after the optional account filter. It is
			// ANDed in, so the order of the terms does not change the result.
			query.setCriteria(criteria.and(exchangeTypeCriteria));
			
			DataObject backupSchedulesDobj    = DataAccess.get(query);
			Iterator backupSchedulesIterator = backupSchedulesDobj.getRows("RMPO365BackupSchedule");
			
			while(backupSchedulesIterator.hasNext())
			{
				Row scheduleRow = (Row)backupSchedulesIterator.next();
				
				if(getAllTenantsData)
				{
					organizationName = TenantConfigurationServer.getO365AccountProps((Long)scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
				}
				
				scheduleNames.put(
									new JSONObject()
										.put("x", scheduleRow.get("BACKUP_SCHEDULE_NAME").toString())
										.put("ORGANIZATION_NAME", organizationName)										
									);
				
				// One query object is reused for the four counts below. Each setCriteria call
				// replaces the previous filter completely, so every count depends only on the
				// criteria set just before its DataAccess.get.
				SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
				operationsQuery.addSelectColumn(Column.getColumn("RMPO365BackupOperation","*"));			
				
				Criteria backupIDCriteria = new Criteria(
						Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"),
						scheduleRow.get("BACKUP_ID"),
						QueryConstants.EQUAL
						);
				operationsQuery.setCriteria(backupIDCriteria);						
				DataObject backupOperationsDobj  = DataAccess.get(operationsQuery);	
				// A size of -1 is treated as zero here and in the counts below, so a schedule with
				// no operations still adds a 0 to every series.
				int totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
						
				totalBackupOperationsCount = (totalBackupOperationsCount == -1)? 0:totalBackupOperationsCount;
				
				// BACKUP_STATUS 1 is what this method counts as success.
				Criteria successOpsCriteria = backupIDCriteria.and(
						new Criteria(
								Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
								1,
								QueryConstants.EQUAL
								)					
						);

				operationsQuery.setCriteria(successOpsCriteria);			
				backupOperationsDobj  = DataAccess.get(operationsQuery);	
				
				int successfulBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
						
				successfulBackupOperationsCount = (successfulBackupOperationsCount == -1)? 0:successfulBackupOperationsCount;			
				
				// Failed operations: status matches none of the excluded status codes
				Criteria failedOpsCriteria = backupIDCriteria.and(
						new Criteria(
								Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
								1,
								QueryConstants.NOT_EQUAL
								)					
						);
				
				// Each added term repeats backupIDCriteria, which matches the same rows again. The
				// net filter is the backup ID plus a status that is none of 1, -1, 8, 10, 11 or
				// 12. For example, status 3 counts as failed, status 8 counts in no series, and -1
				// counts only as running.
				failedOpsCriteria = failedOpsCriteria.and(
						backupIDCriteria.and(
								new Criteria(
										Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
										-1,
										QueryConstants.NOT_EQUAL
										)					
								)										
						);
				
				failedOpsCriteria = failedOpsCriteria.and(
						backupIDCriteria.and(
								new Criteria(
										Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
										8,
										QueryConstants.NOT_EQUAL
										)					
								)										
						);
				
				failedOpsCriteria = failedOpsCriteria.and(
						backupIDCriteria.and(
								new Criteria(
										Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
										10,
										QueryConstants.NOT_EQUAL
										)					
								)										
						);
				failedOpsCriteria = failedOpsCriteria.and(
						backupIDCriteria.and(
								new Criteria(
										Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
										11,
										QueryConstants.NOT_EQUAL
										)					
								)										
						);				
				
				failedOpsCriteria = failedOpsCriteria.and(
						backupIDCriteria.and(
								new Criteria(
										Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
										12,
										QueryConstants.NOT_EQUAL
										)					
								)										
						);
				operationsQuery.setCriteria(failedOpsCriteria);			
				backupOperationsDobj  = DataAccess.get(operationsQuery);
					
				int failedBackupOperationsCount =  backupOperationsDobj.size("RMPO365BackupOperation");
				failedBackupOperationsCount = (failedBackupOperationsCount == -1)? 0:failedBackupOperationsCount;			
				
				// Operations with status -1 form the running series. This is why -1 is excluded
				// from the failed filter above.
				Criteria runningOpsCriteria = backupIDCriteria.and(
						new Criteria(
								Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
								-1,
								QueryConstants.EQUAL
								)					
						);			
				operationsQuery.setCriteria(runningOpsCriteria);			
				backupOperationsDobj  = DataAccess.get(operationsQuery);	
			
				int runningBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
				// This normalisation uses "less than zero" rather than "equal to -1", so any
				// negative size becomes zero.
				runningBackupOperationsCount = (runningBackupOperationsCount <0)?
						0:runningBackupOperationsCount;			
				
				// The three series are appended once per schedule. Their indexes therefore stay
				// aligned with scheduleNames.
				successSeries.put(successfulBackupOperationsCount);
				failedSeries.put(failedBackupOperationsCount);
				runningSeries.put(runningBackupOperationsCount);			
			}
			
			JSONArray seriesData = new JSONArray();
			
			// The series order here is Running, Failed, Success.
			seriesData.put(
					new JSONObject()
							.put("name", "Running")
							.put("data", runningSeries)
					);	
			seriesData.put(
					new JSONObject()
							.put("name", "Failed")
							.put("data", failedSeries)
					);	
			seriesData.put(
					new JSONObject()
						.put("name", "Success")
						.put("data", successSeries)
					);				
		
			retObj.put("SCHEDULE_NAMES", scheduleNames);
			retObj.put("SERIES_DATA", seriesData);
		}
		catch(Exception e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
		return retObj;
	}

	/**
	 * Returns organisation, mailbox, licensed-mailbox and successfully-backed-up counts for one
	 * exchange type, counting only accounts with IS_DELETED false. A single query object is reused
	 * and changed step by step, so the order of the steps matters.
	 */
	public static JSONObject getMailboxesData(int exchangeType)
	{
		JSONObject retObj = new JSONObject();
		
		try
		{			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			
			Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			Join o365AccountIdJoin = new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration", o365AccountIDCrit, Join.INNER_JOIN);
			query.addJoin(o365AccountIdJoin);
			
			Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, QueryConstants.EQUAL);
			exchangeTypeCrit = exchangeTypeCrit.and(
					new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL));
			query.setCriteria(exchangeTypeCrit);
			DataObject dobj = DataAccess.get(query);	
			
			// The count is of account rows in the joined result. Because of the inner join with
			// mailboxes, an account that has no mailbox rows is not counted as an organisation.
			int totalOrgsCount = dobj.size("RMPO365AccountConfiguration");
			
			totalOrgsCount = (totalOrgsCount == -1)? 0:totalOrgsCount;
			
			// The mailbox IS_DELETED term is built on top of exchangeTypeCrit. This keeps the
			// exchange-type and account-deleted filters in place.
			Criteria isDeletedCriteria = exchangeTypeCrit.and(
					new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
			query.setCriteria(isDeletedCriteria);
			dobj = DataAccess.get(query);	
			
			int totalMailboxesCount = dobj.size("RMPO365Mailboxes");		
			
			totalMailboxesCount = (totalMailboxesCount == -1)? 0:totalMailboxesCount;
			
			Criteria licenseCrit = exchangeTypeCrit.and(
					new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), true, QueryConstants.EQUAL));
			// isDeletedCriteria already contains exchangeTypeCrit. Adding it to licenseCrit
			// therefore only brings in the mailbox IS_DELETED term.
			query.setCriteria(licenseCrit.and(isDeletedCriteria));
			dobj = DataAccess.get(query);
			
			int totalLicensedMailboxesCount = dobj.size("RMPO365Mailboxes");
			totalLicensedMailboxesCount = (totalLicensedMailboxesCount == -1)? 0:totalLicensedMailboxesCount;
			
			// The backup-steps join and its columns are added only after the three earlier counts
			// have been taken. If this block is moved earlier, mailboxes with no backup step rows
			// would drop out of those counts.
			query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
			
			Criteria mailboxIdCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), QueryConstants.EQUAL);
			Join mailboxIdJoin = new Join("RMPO365Mailboxes", "RMPO365BackupSteps", mailboxIdCrit, Join.INNER_JOIN);
			query.addJoin(mailboxIdJoin);
			
			// This criteria is built from exchangeTypeCrit, not from isDeletedCriteria. The
			// mailbox IS_DELETED term from the earlier counts is therefore not part of this count.
			Criteria successfulCrit = exchangeTypeCrit.and(
					new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), 1, QueryConstants.EQUAL));
			query.setCriteria(successfulCrit);
			dobj = DataAccess.get(query);
			
			int totalSuccessfullyBackedupMailboxes = dobj.size("RMPO365Mailboxes");		
					
			totalSuccessfullyBackedupMailboxes =  (totalSuccessfullyBackedupMailboxes == -1)?
						0:totalSuccessfullyBackedupMailboxes;
			
			retObj.put("NO_OF_ORGS", totalOrgsCount);
			// EXIST is true when at least one organisation was counted. After an exception before
			// this line, neither EXIST nor any count is present.
			retObj.put("EXIST", (totalOrgsCount >0));
			retObj.put("MAILBOXES_COUNT", totalMailboxesCount);
			retObj.put("LICENSED_MAILBOXES_COUNT",totalLicensedMailboxesCount );
			retObj.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes);
		
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		
		return retObj;	
	}
		
	/**
	 * Combines the results of getMailboxesData for exchange type 1 under TENANTS and type 2 under
	 * ORGANIZATIONS. getMailboxesData handles its own exceptions, so a failure for one type still
	 * leaves the other key filled.
	 */
	public static JSONObject getOrganizationsData()
	{
		JSONObject retObj = new JSONObject();
		
		try
		{
			retObj.put("TENANTS",getMailboxesData(1));
			retObj.put("ORGANIZATIONS",getMailboxesData(2));
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		
		return retObj;	
	}
}
