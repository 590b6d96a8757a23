/*
 * Records and reads Office 365 exchange backups: schedules live in RMPO365BackupSchedule, each run
 * in RMPO365BackupOperation, and each run's progress steps in RMPO365BackupSteps. A run starts
 * with populateBackupOperation, whose generated BACKUP_IDENTIFIER is then the key for updateSteps,
 * updateBackupOperationStatus and finishPopulatingBackupOperation. getBackupInfo turns an
 * operation row into display JSON and can recount a stopped run from the search index and write
 * the counts back; getBackupDetails, getBackupOperations, populateOperationInfo and
 * updateAuditOperationStatus all build on it. Other helpers mark runs left running as interrupted,
 * move schedules between repositories, set shard routing for a schedule's indices, and flag
 * folders from an XML template for removal. Many methods log failures through LogWriter and return
 * null, -1, an empty container or nothing, so callers must check those results.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so calls share no state except the database rows they
 * read and write.
 */
public class O365BackupUtil {
    
	/**
	 * Builds one Backup object per schedule row, keyed by BACKUP_ID, and registers the whole map
	 * with BackupCollectionManager. Returns that map. Returns null when the row iterator is null
	 * or when any step throws, and logs the failure.
	 */
	public static HashMap registerAllBackupObjects(){
		LogWriter.office365.info("API called: O365BackupServer.registerAllBackupObjects()");
		HashMap backupHash = null;
		try {
			Criteria criteria = null;
			// The criteria is null, so the read places no filter on the schedule table.
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365BackupSchedule",criteria);
			Iterator rowIterator = dataObject.getRows("RMPO365BackupSchedule");
			if(rowIterator != null) {
				backupHash = new HashMap();
				while(rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					Long backupId =(Long) row.get("BACKUP_ID");
					backupHash.put(backupId,new Backup(backupId));
				}
			}
			// The map is null only when getRows gave no iterator. A table with no rows still
			// yields an empty, non-null map, and that map is still registered.
			if(backupHash != null) {
				BackupCollectionManager.getCollectionManager().registerAll(backupHash);
			}
			else {
				LogWriter.office365.severe("No office 365 backups Registered");
			}
			return backupHash;
	    } catch(Exception e) {
	    	LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
	    }
		return null;
	}
	
	/**
	 * Convenience overload that opens a run with the default message "Backup has started".
	 */
	public static long populateBackupOperation(long backupId, String initiator, int backupStatus) {
		return populateBackupOperation(backupId, initiator, backupStatus, "Backup has started");
	}
	
	/**
	 * Inserts one operation row for a new run and returns its BACKUP_IDENTIFIER, or -1 if the
	 * insert fails. Duration and size start at 0 and are filled in later by
	 * finishPopulatingBackupOperation. BACKUP_TIME records the start instant, and that method
	 * measures the duration from it.
	 */
	public static long populateBackupOperation(long backupId, String initiator, int backupStatus, String backupMessage) {
		LogWriter.office365.info("API called: O365BackupUtil.populateBackupOperation()");
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row insertRow = new Row("RMPO365BackupOperation");
			
			// Fills the row's generated values before the insert. The identifier returned below is
			// read from this same row object.
			DataAccess.generateValues(insertRow);
			insertRow.set("BACKUP_ID", backupId);
			insertRow.set("BACKUP_STATUS", backupStatus);
			insertRow.set("BACKUP_MESSAGE", backupMessage);
			insertRow.set("BACKUP_DURATION", 0L);
			insertRow.set("BACKUP_SIZE", 0L);
			insertRow.set("INITIATOR", initiator);
			// This start timestamp is the base for the duration computed when the run finishes.
			Timestamp backupTime = new Timestamp((new Date()).getTime());
			insertRow.set("BACKUP_TIME", backupTime);
			
			dataObject.addRow(insertRow);
			
			CommonUtil.getPersistence().add(dataObject);
			
			// The value is unboxed to the long return type.
			return (Long) insertRow.get("BACKUP_IDENTIFIER");	
		} catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return -1;
	}
	
	/**
	 * Loads the run by identifier and rewrites only BACKUP_STATUS; the other columns are left as
	 * they are. Any failure is logged at info level and swallowed, so the caller cannot tell that
	 * the update did not happen.
	 */
	public static void updateBackupOperationStatus(long backupIdentifier, int status) {
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPO365BackupOperation");
			
			updateRow.set("BACKUP_STATUS", status);
			dataObject.updateRow(updateRow);
			
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex){
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
	}					
	
	/**
	 * Closes a run: it writes size, item count, status and message, and optionally the elapsed
	 * seconds. Only DataAccessException is caught here. Any other exception thrown inside reaches
	 * the caller.
	 */
	public static void finishPopulatingBackupOperation(long backupIdentifier, int status, String message, Long backupItemsCount, Long backupSize,boolean updateDuration) {
		LogWriter.office365.info("API called: O365BackupUtil.finishPopulatingBackupOperation(" + backupIdentifier + "," + status + "," + message + ")");
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria1);
			Long duration = 0L;
			Row updateRow = dataObject.getFirstRow("RMPO365BackupOperation");
			
			Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
			Timestamp currentTime = new Timestamp((new Date()).getTime());
			
			// Whole seconds between the stored start and now, truncated by integer division.
			// Example: a start of 10:00:00.000 and a current time of 10:02:05.900 give 125900 ms /
			// 1000 = 125.
			duration = (currentTime.getTime() - backupStartTime.getTime())/1000;
			// getBackupInfo passes false when it stores recounted totals, which keeps the original
			// run duration instead of the time since the run began.
			if(updateDuration){
					updateRow.set("BACKUP_DURATION", duration);
			}
			updateRow.set("BACKUP_SIZE", backupSize);
			updateRow.set("BACKUP_ITEMS_COUNT", backupItemsCount);
			updateRow.set("BACKUP_STATUS", status);
			updateRow.set("BACKUP_MESSAGE", message);

			
			dataObject.updateRow(updateRow);
			
			CommonUtil.getPersistence().update(dataObject);
		} catch(DataAccessException ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Stamps the schedule row's LAST_RUN_TIME with the current time. The schedule is looked up by
	 * BACKUP_ID. Failures are logged, not thrown.
	 */
	public static void updateLastRunTime(long backupId) {
		LogWriter.office365.info("API called: O365BackupUtil.updateLastRunTime()");
		try{
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPO365BackupSchedule");
			
			updateRow.set("LAST_RUN_TIME", new Timestamp((new Date()).getTime()));
			dataObject.updateRow(updateRow);
			
			CommonUtil.getPersistence().update(dataObject);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Writes the schedule-level STATUS. getLastRunStatus reads this column, and
	 * getActiveBackupsCount filters on it.
	 */
	public static void updateLastRunStatus(long backupId, int status) {
		LogWriter.office365.info("API called: O365BackupUtil.updateLastRunStatus()");
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPO365BackupSchedule");
			
			updateRow.set("STATUS", status);
			dataObject.updateRow(updateRow);
			
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Pushes a run's final state into an existing audit entry. An auditPK of 0 means there is no
	 * audit entry, and the method returns at once. The status label comes from
	 * getBackupStatusString. Missing keys, such as when getBackupDetails found no row, throw
	 * inside the try and are only logged.
	 */
	public static void updateAuditOperationStatus(long auditPK, long backupIdentifier,JSONObject completedInfo) {
		if(auditPK == 0) {
			return;
		}
		LogWriter.office365.info("API called: O365BackupUtil.updateAuditOperationStatus()");
		try {
			// getBackupDetails runs getBackupInfo with recounting enabled, so this read may also
			// write recounted totals back to the operation row.
			JSONObject backupOperationDetails = getBackupDetails(backupIdentifier);
			
			// BACKUP_DURATION here is the formatted text made by getBackupInfo, not the raw
			// seconds.
			JSONObject backupParams = new JSONObject().put("Duration", backupOperationDetails.getString("BACKUP_DURATION")).put("Backup Details", backupOperationDetails.getString("BACKUP_DETAILS"));
			if(completedInfo != null){
				backupParams.put("Successful Mailboxes", completedInfo.getInt("success"));
				// Every mailbox not counted as a success is reported as failed. Example: success
				// 40, failed 2, running 1 and warning 3 give "Successful Mailboxes" 40 and "Failed
				// Mailboxes" 6.
				backupParams.put("Failed Mailboxes", completedInfo.getInt("failed")+completedInfo.getInt("running")+completedInfo.getInt("warning"));
			}
			JSONObject hiddenParams = new JSONObject();
            hiddenParams.put("BACKUP_IDENTIFIER", backupOperationDetails.getLong("BACKUP_IDENTIFIER"));
            hiddenParams.put("BACKUP_SCHEDULE_NAME", backupOperationDetails.getString("BACKUP_SCHEDULE_NAME"));
            hiddenParams.put("type", 26);
            
            JSONObject auditParams = new JSONObject().put("NORMAL",backupParams).put("HIDDEN", hiddenParams);
            
            int backupStatus = backupOperationDetails.getInt("BACKUP_STATUS");
            RMPAuditHandler.updateAuditDetails(auditPK, getBackupStatusString(backupStatus), (backupStatus != -1 ? auditParams : null)); // no audit params while the backup is still running
		} catch(Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
	}
	
	/**
	 * Maps a stored BACKUP_STATUS code to the label shown in the audit. Several codes share a
	 * label; for example, 0 and 4 both give "Failed". Codes not listed, such as 2 or 8, give "-".
	 */
	private static String getBackupStatusString(int backupStatus) {
		switch(backupStatus) {
			case -1:
			case 6:
				return "Running";
			case 0:
			case 4:
				return "Failed";
			case 1:
				return "Success";
			case 3:
			case 5:
			case 7:
				return "Interrupted";
			case 9:
				return "Repository deleted";
			case 10:
				return "Change repository success";
			case 11:
				return "Change repository failed";
			case 12:
				return "Change repository interrupted";
			default:
				return "-";
		}
	}
	
	/**
	 * Returns the schedule's STATUS column, or 0 when no schedule has this BACKUP_ID. Unlike most
	 * methods here, it lets persistence exceptions reach the caller.
	 */
	public static int getLastRunStatus(Long backupId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule",new Criteria(Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"),backupId,QueryConstants.EQUAL));
		if(!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("RMPO365BackupSchedule");
			return (Integer) row.get("STATUS");
		}
		return 0;
	}
	
	/**
	 * Counts non-deleted schedules whose STATUS is RUNNING, IN_QUEUE or
	 * CHANGE_REPOSITORY_IN_QUEUE. An accountId of -1 counts across all accounts. Any other value
	 * limits the count to that O365_ACCOUNT_ID. Returns {"count": n}, or null on failure.
	 */
	public static JSONObject getActiveBackupsCount(Long accountId) {
		try {
			JSONObject returnObject = new JSONObject();
			int activeBackupsCount = 0;
		    SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
		    query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"));
		    query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule","O365_ACCOUNT_ID"));
		    query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule","STATUS"));
		    query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule","IS_DELETED"));
		    Criteria runningCrit = new Criteria(Column.getColumn("RMPO365BackupSchedule","STATUS"),O365Constants.RUNNING,QueryConstants.EQUAL);
			Criteria inQueueCrit = new Criteria(Column.getColumn("RMPO365BackupSchedule","STATUS"),O365Constants.IN_QUEUE,QueryConstants.EQUAL);
			Criteria changeRepoQueueCrit = new Criteria(Column.getColumn("RMPO365BackupSchedule","STATUS"),O365Constants.CHANGE_REPOSITORY_IN_QUEUE,QueryConstants.EQUAL);
		    // The combined filter is RUNNING or (IN_QUEUE or CHANGE_REPOSITORY_IN_QUEUE). The AND
		    // clauses below are then applied to that whole group.
		    runningCrit = runningCrit.or(inQueueCrit.or(changeRepoQueueCrit));
		    runningCrit = runningCrit.and(new Criteria(Column.getColumn("RMPO365BackupSchedule","IS_DELETED"),false,QueryConstants.EQUAL));
		    if(accountId != -1){
		    	runningCrit = runningCrit.and(new Criteria(Column.getColumn("RMPO365BackupSchedule","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
		    }
		    query.setCriteria(runningCrit);
		    
		    DataObject dObj = CommonUtil.getPersistence().get(query);
		    
		    Iterator rowCounter = dObj.getRows("RMPO365BackupSchedule");
		    
		    // The count is taken by walking the fetched rows, because the query returns rows
		    // rather than an aggregate.
		    while(rowCounter.hasNext()){
		    	rowCounter.next();
		    	activeBackupsCount++;
		    }
		    returnObject.put("count", activeBackupsCount);
		    return returnObject;
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Sorts this schedule's runs by BACKUP_IDENTIFIER in descending order and takes the first one,
	 * which is the highest identifier. Returns null when the schedule has no runs or the query
	 * fails.
	 */
	public static Long getLatestBackupIdentifier(Long backupId) {
		
		Long backupIdentifier = null;
		try 
		{
			Criteria crit = new Criteria (Column.getColumn("RMPO365BackupOperation","BACKUP_ID"), backupId, QueryConstants.EQUAL);
		    SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
		    squery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
		    squery.setCriteria(crit);
		    squery.addSortColumn(new SortColumn(Column.getColumn("RMPO365BackupOperation","BACKUP_IDENTIFIER"),false));
		    DataObject dObj = CommonUtil.getPersistence().get(squery);
			if(!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupOperation");
				backupIdentifier = Long.parseLong(row.get("BACKUP_IDENTIFIER").toString());
			}
			
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	    
	    return backupIdentifier;
	}
	
	/**
	 * Collects the identifiers of this schedule's runs whose status is not in
	 * O365Constants.NON_BACKUP_STATUS_IDS. They come back in no requested order. An empty list
	 * means either no such runs or a logged failure; the two cases look the same to the caller.
	 */
	public static ArrayList<Long> getAllBackupIdentifiers(Long backupId) {
		
		ArrayList<Long> backupIdentifiers = new ArrayList<Long>();
		try 
		{
			Criteria crit = new Criteria (Column.getColumn("RMPO365BackupOperation","BACKUP_ID"), backupId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria (Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), O365Constants.NON_BACKUP_STATUS_IDS,QueryConstants.NOT_IN));
		    SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
		    squery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
		    squery.setCriteria(crit);
		    DataObject dObj = CommonUtil.getPersistence().get(squery);
			if(!dObj.isEmpty()) {
		    	Iterator rows = dObj.getRows("RMPO365BackupOperation");
		    	while(rows.hasNext()){
		    		Row row = (Row)rows.next();
		    		backupIdentifiers.add(Long.parseLong(row.get("BACKUP_IDENTIFIER").toString()));
		    	}
			}
			
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	    
	    return backupIdentifiers;
	}
	
	/**
	 * Sets STATUS on every restore operation row tied to this backup identifier. It does this with
	 * one UPDATE statement and reads no rows first.
	 */
	public static void updateAllRestoreOperationStatus(Long backupIdentifier, int status) {
		
		try 
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365RestoreOperation");
			updateQuery.setUpdateColumn("STATUS",status);
			
			Criteria criteria = new Criteria(
			 		Column.getColumn("RMPO365RestoreOperation","BACKUP_IDENTIFIER"),
			 		backupIdentifier, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Inserts or updates one progress step, depending on stepId. On insert it returns the new
	 * UNIQUE_ID, or -1 on failure. On update it returns 0 on success, or -1 on failure. stepId is
	 * unboxed before any try block, so a null stepId throws to the caller.
	 */
	public static long updateSteps(Long backupIdentifier, String stepName, Long stepDuration, int stepStatus, String stepMessage, Long mailboxId, Long stepId) {
		if(Long.compare(stepId,0) == 0) {
			// A step id of 0 means a new step entry.
			try {
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("RMPO365BackupSteps");
				DataAccess.generateValues(row);
				row.set("BACKUP_IDENTIFIER", backupIdentifier);
				row.set("BACKUP_STEP", stepName);
				row.set("BACKUP_STEP_DURATION", stepDuration);
				row.set("BACKUP_STEP_STATUS", stepStatus);
				row.set("BACKUP_STEP_MESSAGE", stepMessage);
				row.set("MAILBOX_ID", mailboxId);
				// Stored as epoch milliseconds rather than as a Timestamp. getBackupScheduleSteps
				// parses this number back.
				row.set("TIME_STAMP", (new Date()).getTime());
				dataObject.addRow(row);
				
				CommonUtil.getPersistence().add(dataObject);
				return (Long) row.get("UNIQUE_ID");
			} catch(Exception ex) {
				LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			}
			
			return -1;
		}
		else {
			try {
				// The update path finds the step by the UNIQUE_ID that an earlier insert returned.
				Criteria crit = new Criteria(new Column("RMPO365BackupSteps", "UNIQUE_ID"), stepId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSteps", crit);
				
				Row row = dataObject.getFirstRow("RMPO365BackupSteps");
				row.set("BACKUP_STEP", stepName);
				// Keeps a recorded duration of at least one second. Example: a step that finished
				// within the same second, with duration 0, is stored as 1.
				if(stepDuration<1) {
					stepDuration = (long) 1;
				}
				row.set("BACKUP_STEP_DURATION", stepDuration);
				row.set("BACKUP_STEP_STATUS", stepStatus);
				// A step with mailboxId 0 is not tied to a mailbox. If such a step is closed with
				// no message, it gets a default interruption text. A per-mailbox step, or a step
				// with a message, keeps the message it was given.
				if((stepMessage==null || stepMessage.length()==0) && Long.compare(mailboxId,0) == 0) {
					stepMessage = "Backup was Interrupted";
				}
				row.set("BACKUP_STEP_MESSAGE", stepMessage);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				return 0;
			} catch(Exception ex) {
				LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			}
			return -1;
		}
	}
	
	/**
	 * Reshapes a run's steps into timeline entries with title, subtitle timestamp, status,
	 * progress text, report data and a closed flag. Returns {"backupsteps": [...]}. If an
	 * exception occurs, it returns an empty object without that key.
	 */
	public static JSONObject formBackupStepsData(Long backupIdentifier) {
		JSONObject retval = new JSONObject();
		try {
			JSONArray backupSteps = getBackupScheduleSteps(backupIdentifier);
			JSONArray newStepsArray = new JSONArray();
			

			for(int i = 0; i < backupSteps.length(); i++) {
				JSONObject temp = backupSteps.getJSONObject(i);
				JSONObject real = new JSONObject();
				real.put("title", temp.getString("backupstep"));
				real.put("subtitle", temp.get("timestamp"));
				real.put("status", temp.get("status"));
				real.put("hasExpansion", false);
				
				JSONArray reportArray = new JSONArray();
				boolean closed = true;
				
				// Status -1 shows blank progress, and status 1 shows the formatted duration. For
				// these two, only steps tied to a mailbox (mailboxId > 0) expose their message and
				// open the entry. Any other status is treated as a problem and always shows its
				// message as the reason.
				if((temp.getInt("status")==-1) || (temp.getInt("status")==1)) {
					if (temp.getInt("status")==-1) {
						real.put("progresstext", "");
					}
					else {
							real.put("progresstext", GeneralUtil.formatTimeUnit(temp.getLong("backupstepduration")));
					}
					
					if(Long.compare(temp.getLong("mailboxId"),0)>0) {
						JSONObject tempObject = new JSONObject();
						tempObject.put("data", temp.get("message").toString());
						reportArray.put(tempObject);
						closed=false;
					}
					
				}
				
				else {
					// Example: a step with status 0 and message "Login failed" produces reportdata
					// [{"title":"Reason","data":"Login failed"}] and closed = false.
					JSONObject tempObject = new JSONObject();
					tempObject.put("title", "Reason");
					tempObject.put("data", temp.get("message").toString());
					reportArray.put(tempObject);
					closed = false;
				}
				
				real.put("closed", closed);
				real.put("reportdata", reportArray);
				newStepsArray.put(real);
			}
			retval.put("backupsteps", newStepsArray);
		} catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return retval;
	}
	
	/**
	 * Lists a run's steps ordered by UNIQUE_ID ascending, one JSON object per step. Each object
	 * has the keys stepid, backupstep, backupstepduration, status, message, mailboxId and
	 * timestamp. The array is filled row by row. If a row fails partway through, the steps already
	 * collected are returned.
	 */
	public static JSONArray getBackupScheduleSteps(Long backupIdentifier) {
		JSONArray backupSteps = new JSONArray();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
			Criteria criteria = new Criteria(
			 		Column.getColumn("RMPO365BackupSteps","BACKUP_IDENTIFIER"),
			 		 backupIdentifier, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			SortColumn sortclmn = new SortColumn("RMPO365BackupSteps", "UNIQUE_ID", true);
			query.addSortColumn(sortclmn);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rowIterator = dataObject.getRows("RMPO365BackupSteps");
			// The formatter is created per call, so this static method never shares a
			// SimpleDateFormat, which is not thread-safe. The output is in the JVM's default time
			// zone.
			SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			
			while(rowIterator.hasNext()) {
				JSONObject jSONObject = new JSONObject();
				Row row = (Row)rowIterator.next();
				Long stepId = (Long) row.get("UNIQUE_ID");
				
				String backupStep = row.get("BACKUP_STEP").toString();
				Long backupStepDuration = (Long) row.get("BACKUP_STEP_DURATION");
				// Parsed through toString, so the column's numeric type does not have to be
				// Integer.
				int backupStatus = Integer.parseInt(row.get("BACKUP_STEP_STATUS").toString());
				String backupMessage = row.get("BACKUP_STEP_MESSAGE").toString();
				long mailboxId = (Long) row.get("MAILBOX_ID");
				
				jSONObject.put("stepid", stepId);
				jSONObject.put("backupstep", backupStep);
				jSONObject.put("backupstepduration", backupStepDuration);
				jSONObject.put("status", backupStatus);
				jSONObject.put("message", backupMessage);
				jSONObject.put("mailboxId", mailboxId);
				
				// TIME_STAMP holds epoch milliseconds, as written by updateSteps.
				Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString())); 
				jSONObject.put("timestamp", timestampFormat.format(timestamp));

				backupSteps.put(jSONObject);
			}
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		
		return backupSteps;
	}
	
	/**
	 * With the given exchange backup identifier,
	 * 		creates and populates the operation related information in an OperationInfo object and sends the backup notification.
	 * */
	public static void populateOperationInfo(long backupIdentifer) {
		// Failed mailboxes are counted from the steps. The success count is derived from
		// totalMailboxCount, which getBackupInfo sets only when it recounts. Status 4 or 5 is
		// reported as Failed with a connection message. Every other status, including 1, is
		// reported as Interrupted.
		try {
			// Calls getBackupDetails, which may recount the run and write the new totals back.
			JSONObject backupDetails = O365BackupUtil.getBackupDetails(backupIdentifer);
			Integer exchangeType = null;
			Properties accountDetails = TenantConfigurationServer.getO365AccountProps(backupDetails.getLong("O365_ACCOUNT_ID"));
			exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
			String organizationName = accountDetails.getProperty("O365_ACCOUNT");

			JSONArray backupStepsInfo = O365BackupUtil.getBackupScheduleSteps(backupIdentifer);
			int failedMailBoxCount = 0;

			for(int i = 0; i< backupStepsInfo.length(); i++) {
				JSONObject stepInfo = backupStepsInfo.getJSONObject(i);
				// Counts steps, not distinct mailboxes. A mailbox with two failed steps adds 2.
				if (stepInfo.getLong("mailboxId") > 0 && stepInfo.getInt("status") == 0) {
					failedMailBoxCount++;
				}
			}
			
			JSONObject completedInfo = new JSONObject();
			completedInfo.put("failed", failedMailBoxCount);
			// Example: 3 failed steps and totalMailboxCount 20 give success 17. Without that key,
			// the default equals the failed count, so success is 0 and the mailbox count is 3.
			completedInfo.put("success", backupDetails.optLong("totalMailboxCount", failedMailBoxCount) - failedMailBoxCount);
			completedInfo.put("running", 0);
			completedInfo.put("warning", 0);
			
			// BACKUP_START_TIME is the raw Timestamp that getBackupInfo stores next to its
			// formatted BACKUP_TIME.
			OperationInfo operationInfo = new OperationInfo(backupDetails.getLong("O365_ACCOUNT_ID"), OperationType.Backup, (Timestamp)backupDetails.get("BACKUP_START_TIME"), exchangeType, (String) backupDetails.get("INITIATOR"));
			operationInfo.setTenantName(organizationName);
			operationInfo.setTimeTaken(backupDetails.getLong("BACKUP_DURATION_LONG"));
			if(backupDetails.getInt("BACKUP_STATUS") == 4 || backupDetails.getInt("BACKUP_STATUS") == 5) {
				operationInfo.setOperationStatus(OperationStatus.Failed);
				operationInfo.setFailureMessage("Connection to Organization failed unexpectedly");
			}
			else {
				operationInfo.setOperationStatus(OperationStatus.Interrupted);
			}
			operationInfo.setMailboxCount(backupDetails.optInt("totalMailboxCount", failedMailBoxCount));
			operationInfo.setTotalCount(backupDetails.getLong("backupItemsCount"));
			operationInfo.setBackupSize(backupDetails.getLong("backupItemsSize"));
			operationInfo.setCompletedInfo(completedInfo);
			
			LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from O365BackupUtil.populateOperationInfo()");
			NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * 
	 * @param operationRow A row of the RMPO365BackupOperation table.
	 * @param updateInterruptedBackup true to recount and update interrupted backups
	 * 
	 * @return
	 * 		JSONObject having details related to an exchange operation
	 */
	public static JSONObject getBackupInfo(Row operationRow, boolean updateInterruptedBackup) {
		// Builds display JSON from one operation row. When updateInterruptedBackup is true and the
		// run stopped with nothing recorded, it recounts items from the search index first. The
		// schedule name, account id and account name are added only if the schedule row still
		// exists. If anything throws, the object is returned with whatever keys were already
		// filled.
		JSONObject operationDetails = new JSONObject();
		try {
			
			SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			
			operationDetails.put("BACKUP_IDENTIFIER", (Long)operationRow.get("BACKUP_IDENTIFIER"));
			operationDetails.put("BACKUP_TIME", timestampFormat.format((Timestamp) operationRow.get("BACKUP_TIME")));
			// The same instant is stored twice: BACKUP_TIME as formatted text for display, and
			// BACKUP_START_TIME as a Timestamp for OperationInfo.
			operationDetails.put("BACKUP_START_TIME", (Timestamp) operationRow.get("BACKUP_TIME"));
			operationDetails.put("BACKUP_DURATION", GeneralUtil.formatTimeUnit((Long) operationRow.get("BACKUP_DURATION")));
			operationDetails.put("INITIATOR", (String) operationRow.get("INITIATOR"));
			// Raw seconds, which populateOperationInfo passes to setTimeTaken; BACKUP_DURATION
			// holds the formatted form.
			operationDetails.put("BACKUP_DURATION_LONG",operationRow.get("BACKUP_DURATION"));
			
			String backedupDataText = "No changes found";
			Long backupItemsCount = (Long) operationRow.get("BACKUP_ITEMS_COUNT");
			Long backupItemsSizeLong = (Long) operationRow .get("BACKUP_SIZE");
			String backupItemsSize = GeneralUtil.formatSize(backupItemsSizeLong);
			String backupMessage = operationRow.get("BACKUP_MESSAGE").toString();
			int status = (Integer)operationRow.get("BACKUP_STATUS");
			operationDetails.put("BACKUP_STATUS", status);
			
			// A recount happens only when the flag is set and the status is 5, or the status is 3
			// with a zero item count or a zero size. Example: status 3, 120 items and size 0
			// trigger a recount. Status 3 with 120 items and a nonzero size does not.
			if((((status==3) && (Long.compare(backupItemsCount,0)==0 || Long.compare((Long) operationRow.get("BACKUP_SIZE"),0)==0)) 
					|| status==5) && updateInterruptedBackup){
				//Check the repository node and index health before recounting the backed up items
				JSONObject repoDetails  = O365BackupServer.getRepositoryDetails((Long) operationRow.get("BACKUP_ID"));
				// The repository counts as reachable only if the first refresh result has
				// STATUS_MSG equal, ignoring case, to "rmp.admin.dm.node_successful". An empty
				// result means unreachable.
				JSONArray repoStats = ESClusterDetails.refreshNode(repoDetails,false);
				boolean repositoryStatus = repoStats.length() == 0 ? false : (repoStats.length() > 0 && repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"));
				// The health wait on this schedule's o365mailbox indices is skipped and treated as
				// false when the repository is unreachable.
				boolean indicesHealthStatus = (repositoryStatus ? ESIndexer.waitForHealthToBecomeGreen(new String[]{"o365mailbox_*_" + operationRow.get("BACKUP_ID").toString()},1) : false);
				// The recount is taken whatever the health result. Only the write-back below
				// depends on the indices being healthy.
				JSONObject itemDetails = O365ExplorerServer.getItemsCountAndSizeInABackupPoint((Long) operationRow.get("BACKUP_ID"), (Long) operationRow.get("BACKUP_IDENTIFIER"), true);
				backupItemsCount = itemDetails.getLong("count");
				backupItemsSizeLong = itemDetails.getLong("size");
				backupItemsSize = GeneralUtil.formatSize(backupItemsSizeLong);
				long mailboxesCount = itemDetails.getLong("mailboxesCount");
				operationDetails.put("totalMailboxCount", mailboxesCount);

				// When the indices are not healthy, the recounted numbers are still returned to
				// the caller but are not saved. The stored duration is kept because updateDuration
				// is false.
				if(indicesHealthStatus) {
					//Indices are healthy, so store the recounted values; with no mailboxes the status becomes 5.
					
					finishPopulatingBackupOperation((Long) operationRow.get("BACKUP_IDENTIFIER"), (Long.compare(mailboxesCount,0)==0) ? 5 : status, (String)operationRow.get("BACKUP_MESSAGE"),
							backupItemsCount, itemDetails.getLong("size"), false);
				}
				// Zero mailboxes found turns the returned status into 5, even when nothing was
				// saved.
				if(Long.compare(mailboxesCount,0)==0) {
					status = 5;
				}
			}
			
			// Chooses the details text. Any items give "<count> items(<formatted size>)". With no
			// items, status 3, 5 or 7 gives "-". Status 10, 11 or 12 shows the stored message. Any
			// other status keeps "No changes found".
			if(Long.compare(backupItemsCount,0)>0) {
				backedupDataText = backupItemsCount + " items("+ backupItemsSize +")";
			}
			else if(status==3 || status==7 || status==5){
				backedupDataText = "-";
			}
			
			else if(status==10 || status==11 || status==12) {
				backedupDataText = backupMessage;
			}
			
			operationDetails.put("BACKUP_DETAILS", backedupDataText);
			// Overwrites the status put earlier, so a recount that changed it to 5 is what callers
			// see.
			operationDetails.put("BACKUP_STATUS", status);
			operationDetails.put("backupItemsSize", backupItemsSizeLong);
			operationDetails.put("backupItemsCount", backupItemsCount);
			// Stored as a String, unlike the numeric BACKUP_IDENTIFIER.
			operationDetails.put("BACKUP_ID", operationRow.get("BACKUP_ID").toString());

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), (Long) operationRow.get("BACKUP_ID"), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// When the schedule row is missing, BACKUP_SCHEDULE_NAME and O365_ACCOUNT_ID are
			// absent. Callers that read them with getString or getLong then throw.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupSchedule");
				operationDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
				operationDetails.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
				String organizationName = TenantConfigurationServer.getAccountDetails((Long) row.get("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
				operationDetails.put("O365_ACCOUNT", organizationName);
			}
		}
			
		catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return operationDetails;
	}
	
	/**
	 * Reads one named column of a run. Returns null if the run is missing or the query fails,
	 * including when columnName is not a column of RMPO365BackupOperation.
	 */
	public static Object getBackupInfo(long backupIdentifier, String columnName) {
		Object backupId = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation",columnName));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupOperation");
				backupId = row.get(columnName);
			}
		} catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return backupId;
	}
	
	/**
	 * Returns one page of runs plus the total count. The page size is fixed at 10, and the sort
	 * column and direction come from params. Without the dashboard flag, it lists one schedule's
	 * runs and leaves out statuses -1, 6 and 8. With the flag, it filters by time window, status
	 * set, exchange type, non-deleted account and an optional account id. Rows are formatted
	 * without recounting.
	 */
	public static JSONObject getBackupOperations(JSONObject params, boolean requestedFromDashboard){
		
		JSONObject operationsInfo = new JSONObject();
		JSONArray backupOperations = new JSONArray();

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_MESSAGE"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "INITIATOR"));
			
			// params.sortColumn must name a column of RMPO365BackupOperation. Otherwise the query
			// fails, and the method returns an object with neither key set.
			SortColumn sortclmn = new SortColumn("RMPO365BackupOperation", params.getString("sortColumn"), params.getBoolean("isAscending"));
			query.addSortColumn(sortclmn);
			
			if(!requestedFromDashboard){
				Criteria criteria = new Criteria(
												Column.getColumn("RMPO365BackupOperation","BACKUP_ID"),
												params.getLong("backupId"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"),
						-1, QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(
						Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"),
						6, QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(
						Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"),
						8, QueryConstants.NOT_EQUAL));
				query.setCriteria(criteria);
				query.setRange(new Range(1, -1));
			}
			if(requestedFromDashboard){
				Criteria criteria = ExchangeDashboardServer.getTimeFilterCriteria(params.getString("TIME_FILTER"), "RMPO365BackupOperation", "BACKUP_TIME");
				JSONArray backupStatusArr = params.getJSONArray("BACKUP_STATUS_ARR");
				// An empty status selection returns an empty page and a count of 0 without
				// querying.
				if(backupStatusArr.length() == 0){
					operationsInfo.put("BACKUP_OPERATIONS", new JSONArray());
					operationsInfo.put("OPERATIONS_COUNT", 0);
					return operationsInfo;
				}
				if(JSONArrayUtil.toArrayList(backupStatusArr).contains(0)){// Status 0 also covers the other unsuccessful statuses.
					// Selecting 0 widens the selection to the other unsuccessful codes. Example:
					// [0, 1] becomes [0, 1, 3, 4, 5, 7]. Codes the caller already listed are
					// simply repeated in the OR chain.
					backupStatusArr.put(3);
					backupStatusArr.put(4);
					backupStatusArr.put(5);
					backupStatusArr.put(7);
				}
				Criteria backupStatusCumulativeCrit = null;
				// Each selected status becomes an EQUAL test, and the tests are joined with OR
				// into one group that is ANDed onto the time criteria.
				for(int index=0; index < backupStatusArr.length(); index++) {
					Criteria backupStatusCrit = new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), backupStatusArr.getInt(index), QueryConstants.EQUAL);
					if(backupStatusCumulativeCrit == null) {
						backupStatusCumulativeCrit = backupStatusCrit;
					} 
					else {
						backupStatusCumulativeCrit = backupStatusCumulativeCrit.or(backupStatusCrit);
					}
				}
				if (backupStatusCumulativeCrit != null) {
					criteria = criteria.and(backupStatusCumulativeCrit);
				}
				query.setRange(new Range(1, -1));
				
				// These joins reach the account configuration through the schedule, so the
				// exchange type, account id and deletion filters can be applied to each run.
				Criteria backupScheduleIdCrit = new Criteria(
						Column.getColumn("RMPO365BackupOperation","BACKUP_ID"),
						Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"),
						QueryConstants.EQUAL);
				Join backupScheduleIdJoin=null;
				backupScheduleIdJoin=new Join("RMPO365BackupOperation","RMPO365BackupSchedule",backupScheduleIdCrit,2);
				query.addJoin(backupScheduleIdJoin);
				
				Criteria o365AccountIDCrit = new Criteria(
						Column.getColumn("RMPO365BackupSchedule","O365_ACCOUNT_ID"),
						Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT_ID"),
						QueryConstants.EQUAL);
				Join o365AccountIdJoin=null;
				o365AccountIdJoin=new Join("RMPO365BackupSchedule","RMPO365AccountConfiguration",o365AccountIDCrit,2);
				query.addJoin(o365AccountIdJoin);
				
				Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration","IS_DELETED"),false,QueryConstants.EQUAL);
				Criteria exchangeTypeCrit = new Criteria(
						Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
						params.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);
				if(criteria != null){
					criteria = criteria.and(exchangeTypeCrit).and(isDeletedCriteria);
				} else{
					criteria = exchangeTypeCrit.and(isDeletedCriteria);
				}
				// An O365_ACCOUNT_ID of -1 means all accounts of the selected exchange type.
				if(params.getLong("O365_ACCOUNT_ID") != -1){
					criteria = criteria.and(new Criteria(
							Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT_ID"),
							params.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
				}
				query.setCriteria(criteria);
			}
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			// The total is taken through the table view manager before the page range is set, so
			// it counts every matching run rather than just one page.
			int totalOperationsCount = model.getRowCount();
			operationsInfo.put("OPERATIONS_COUNT", totalOperationsCount);
						
			// pageNo is zero-based. Example: pageNo 0 reads rows 1 to 10, and pageNo 2 starts at
			// row 21.
			query.setRange(new Range((params.getInt("pageNo") * 10) + 1, 10));
		    DataObject dObj = DataAccess.get(query);
		    if(!dObj.isEmpty()){
		    	Iterator operationsitr = dObj.getRows("RMPO365BackupOperation");
		    	while(operationsitr.hasNext()){
		    		Row operationRow = (Row)operationsitr.next();
		    		// false keeps paging free of the index recount and the write-back that
		    		// getBackupDetails can trigger.
		    		backupOperations.put(getBackupInfo(operationRow, false));
		    	}
		    }
		    operationsInfo.put("BACKUP_OPERATIONS", backupOperations);
		    
		} catch(Exception ex){
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return operationsInfo;
	}
	
	/**
	 * Loads a run by identifier and formats it with recounting enabled, so calling it can update
	 * the stored totals. Returns an empty object if the run does not exist.
	 */
	public static JSONObject getBackupDetails(long backupIdentifier) {
		
		JSONObject returnValue = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupOperation");
				returnValue = getBackupInfo(row, true);
			}
		} catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return returnValue;
	}
	
	/**
	 * Marks everything left running as stopped. First, RUNNING steps become FAILED and get an
	 * interruption note. Then runs that are RUNNING, IN_QUEUE or CHANGE_REPOSITORY_IN_QUEUE move
	 * to their interrupted status, and the schedule's last status is updated to match. Returns the
	 * identifiers of the runs it touched. If an exception occurs, it returns those gathered so
	 * far, which may not have been saved.
	 */
	public static List checkAndUpdateInterruptedBackups() {
		List backupIdentifiers= new ArrayList();
		
		try {
			
			Criteria criteria = new Criteria(new Column("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), O365Constants.RUNNING, QueryConstants.EQUAL);
			DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
			Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps");
			while(stepsIterator.hasNext()) {
				
				Row row = (Row)stepsIterator.next();
				String oldMessage = row.get("BACKUP_STEP_MESSAGE").toString();
				// Adds a sentence to the step message. "Fetched 20 items" becomes "Fetched 20
				// items. Backup was interrupted.". "Done." becomes "Done.Backup was interrupted."
				// with no space. An empty message becomes "Backup was interrupted.".
				String updateMessage = oldMessage + ((!oldMessage.isEmpty() && oldMessage.charAt(oldMessage.length()-1) != '.') ? ". Backup was interrupted." : "Backup was interrupted.");
				row.set("BACKUP_STEP_STATUS", O365Constants.FAILED);
				row.set("BACKUP_STEP_MESSAGE", updateMessage);
				
				stepsDobj.updateRow(row);
			}
			// All step rows are saved in one update before any run is touched. If this update
			// fails, the runs keep their old status.
			CommonUtil.getPersistence().update(stepsDobj);
			
			Criteria criteria1 = new Criteria(new Column("RMPO365BackupOperation", "BACKUP_STATUS"), O365Constants.RUNNING, QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(new Column("RMPO365BackupOperation", "BACKUP_STATUS"), O365Constants.IN_QUEUE, QueryConstants.EQUAL));
			criteria1 = criteria1.or(new Criteria(new Column("RMPO365BackupOperation", "BACKUP_STATUS"), O365Constants.CHANGE_REPOSITORY_IN_QUEUE, QueryConstants.EQUAL));
			
			DataObject dataObj = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria1);
			Iterator rowIterator = dataObj.getRows("RMPO365BackupOperation");
			while(rowIterator.hasNext()) {
				Row row = (Row)rowIterator.next();
				long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
				backupIdentifiers.add(backupIdentifier);
				Long backupId =Long.parseLong(row.get("BACKUP_ID").toString());
				int prevBackupStatus = (Integer) row.get("BACKUP_STATUS");
				int newStatus = 0;
				if(prevBackupStatus == O365Constants.RUNNING){
					newStatus = O365Constants.INTERRUPTED;
				} else if(prevBackupStatus == O365Constants.IN_QUEUE){
					newStatus = O365Constants.INTERRUPTED_IN_QUEUE;
				} else{
					newStatus = O365Constants.CHANGE_REPOSITORY_INTERRUPTED;
				}
				// Each schedule update is saved by its own call, before the batched run update
				// below. If that later update fails, schedules can show the new status while their
				// runs keep the old one.
				updateLastRunStatus(backupId, newStatus);
				row.set("BACKUP_STATUS", newStatus);
				dataObj.updateRow(row);
			}
			
			CommonUtil.getPersistence().update(dataObj);
			
		} catch(Exception e) {
			LogWriter.office365.severe("Error in O365BackupUtil.checkAndUpdateInterruptedBackups()");
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return backupIdentifiers;
	}
	
	/**
	 * Lists the BACKUP_ID of every schedule stored in the repository, deleted schedules included,
	 * since there is no IS_DELETED filter. Returns an empty array when there are none, and null on
	 * a DataAccessException.
	 */
	public static JSONArray getSchedulesFromRepositoryId(Long repositoryId) {
		JSONArray backupIds = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
		query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));
		query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
		try {
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("RMPO365BackupSchedule");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					backupIds.put((Long)row.get("BACKUP_ID"));
				}
			}
			return backupIds;
		} catch (DataAccessException ex) {
			LogWriter.office365.severe("Exception in getting SchedulesFromRepositoryId - "+repositoryId+" : "+LogWriter.getStackTrace(ex));
			return null;
		}
	}
	
	/**
	 * Points one schedule at a new repository with a single UPDATE, found by BACKUP_ID.
	 */
	public static void updateRepositoryId(Long backupId, Long repositoryId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupSchedule");
			updateQuery.setUpdateColumn("REPOSITORY_ID", repositoryId);
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"), backupId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.office365.info("Successfully updated respoitoryId for backupId - "+backupId+" with repositoryId - "+repositoryId);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in updating respoitoryId for backupId - "+backupId+" with repositoryId - "+repositoryId+": "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Moves every schedule that uses oldRepositoryId to changeRepositoryId in one UPDATE
	 * statement.
	 */
	public static void updateAllRepositoryIds(Long oldRepositoryId, Long changeRepositoryId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupSchedule");
			updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule","REPOSITORY_ID"), oldRepositoryId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.office365.info("Successfully updated respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in updating respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId+": "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Assigns the repository to schedules whose REPOSITORY_ID matches null in the EQUAL criteria,
	 * leaving schedules with a repository unchanged.
	 */
	public static void updateAllRepositoryIds(Long changeRepositoryId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupSchedule");
			updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule","REPOSITORY_ID"), null, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.office365.info("Successfully updated respoitoryId for all backup schedules with repositoryId - "+changeRepositoryId);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in updating respoitoryId for all backup schedules with repositoryId - "+changeRepositoryId+": "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Looks up ITEM_ID in the given table and returns that row's ITEM_ID_UVH as decimal text.
	 * Returns "" when no row matches or the lookup fails. The table must have both columns.
	 */
	public static String getUvhFromItemId(String itemId, String tableName) {
		String uvh = "";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.setCriteria(new Criteria(new Column(tableName, "ITEM_ID"), itemId, QueryConstants.EQUAL, true));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(tableName);
				uvh = ((Long)row.get("ITEM_ID_UVH")).toString();
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Error in O365BackupUtil.getUvhFromItemId()");
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return uvh;
	}
	
	/**
	 * Matches the given string against ITEM_ID_UVH and keeps the row with the highest
	 * BACKUP_IDENTIFIER. Returns its UNIQUE_ID and LAST_MODIFICATION_TIME, formatted as dd-MM-yyyy
	 * HH:mm:ss, which differs from the MMM-dd-yyyy format used elsewhere in this class. Returns an
	 * empty object when nothing matches.
	 */
	public static JSONObject getRecentItemData(String itemId, String tableName) {
		JSONObject recentItemData = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName,"BACKUP_IDENTIFIER"),false));
			query.setCriteria(new Criteria(new Column(tableName, "ITEM_ID_UVH"), itemId, QueryConstants.EQUAL, true));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			SimpleDateFormat timestampFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			if(!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(tableName);
				recentItemData.put("UNIQUE_ID", (Long)row.get("UNIQUE_ID"));
				recentItemData.put("LAST_MODIFICATION_TIME", timestampFormat.format((Timestamp)row.get("LAST_MODIFICATION_TIME")));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Error in O365BackupUtil.getRecentItemData()");
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return recentItemData;
	}
	
	/**
	 * Subtracts RETENTION_COUNT units from currentTime: days for type 1, months for 2, years for
	 * 3. The result goes through DateUtil.convertToUTC. Any other type returns null. Example: type
	 * 2, count 3 and currentTime 31 May give the last day of February, because Calendar clamps the
	 * day of month.
	 */
	public static Date getRetentionDate(JSONObject backupDetails, Date currentTime){
		java.util.Calendar dateToCheck = java.util.Calendar.getInstance();
		
		try {
			int retentionCount = backupDetails.getInt("RETENTION_COUNT");
			int retentionType = backupDetails.getInt("RETENTION_TYPE");
			
			dateToCheck.setTime(currentTime);
			switch(retentionType) {
			case 1:
				dateToCheck.add(java.util.Calendar.DATE, -retentionCount);
				break;
			case 2:
				dateToCheck.add(java.util.Calendar.MONTH, -retentionCount);
				break;
			case 3:
				dateToCheck.add(java.util.Calendar.YEAR, -retentionCount);
				break;
			default:
				return null;
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Error in O365BackupUtil.getRetentionDate()");
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
		return DateUtil.convertToUTC(dateToCheck.getTime());
	}
	
	/**
	 * The path's first entry holds only the root folder id. Each later entry names one folder
	 * level, and a level may carry a toRemove flag. At each level the first folder in foldersList
	 * whose parent is the current id and whose DISPLAY_NAME matches becomes the new current
	 * folder. A flagged level marks that folder and all its descendants. If a level has no match,
	 * the next name is searched under the same parent.
	 */
	private static void updateFoldersToBeRemoved(ArrayList<HashMap> foldersList,ArrayList<HashMap<String, String>> folderStructureToBeRemoved){
		String folderId = folderStructureToBeRemoved.get(0).get("id");
		for(int i=1;i<folderStructureToBeRemoved.size();i++){
			for(HashMap folder:foldersList){
				String parentFolderId = folder.get("PARENT_FOLDER_ID").toString();
				if(parentFolderId.compareTo(folderId)==0 && folder.get("DISPLAY_NAME").toString().compareTo(folderStructureToBeRemoved.get(i).get("name"))==0){
					folderId = folder.get("FOLDER_ID").toString();
					if(folderStructureToBeRemoved.get(i).containsKey("toRemove")){
						folder.put("toRemove", true);
						removeSubFolders(folderId, foldersList);
					}
					// Only the first match per level is followed, so sibling folders with the same
					// name are not descended.
					break;
				}
			}
		}
	}
	
	/**
	 * Depth-first: marks every folder whose PARENT_FOLDER_ID equals the given id, then recurses
	 * from each one. The whole list is scanned for every folder visited.
	 */
	private static void removeSubFolders(String parentFolderId, ArrayList<HashMap> foldersList){
		
		for(HashMap folder:foldersList){
			if(folder.get("PARENT_FOLDER_ID").toString().compareTo(parentFolderId)==0){
				folder.put("toRemove", true);
				removeSubFolders(folder.get("FOLDER_ID").toString(), foldersList);
			}
		}
	}
	
	/**
	 * Walks the XML folder template and returns a path of {name, toRemove?} maps for each template
	 * folder at which a flagged path ends. A folder is flagged when its id is in ids or when an
	 * ancestor is flagged (isChildren). Example: Inbox(id 1) containing Sub(id 2), with ids [1],
	 * gives one path [Inbox flagged, Sub flagged].
	 */
	private static ArrayList<ArrayList<HashMap<String, String>>> getFolderStructuresToBeRemoved(ArrayList<Element> folders,List<Integer> ids, boolean isChildren){
		ArrayList<ArrayList<HashMap<String, String>>> folderStructures = new ArrayList<ArrayList<HashMap<String, String>>>();
		for(Element folder:folders){
			ArrayList<Element> childrenFolders = getChildrenNodes(folder,"folder");
			HashMap<String, String> folderDetails = new HashMap<String, String>();
			// The id attribute must parse as an int. Otherwise the NumberFormatException reaches
			// removeFoldersFromList's catch.
			int folderId = Integer.parseInt(folder.getAttribute("id"));
			boolean toRemove = false;
			folderDetails.put("name", folder.getAttribute("name"));
			if(isChildren || ids.contains(folderId)){
				toRemove = true;
				folderDetails.put("toRemove","true");
			}
			if(childrenFolders!=null && childrenFolders.size()>0){
				ArrayList<ArrayList<HashMap<String, String>>> childrenFoldersStructure = getFolderStructuresToBeRemoved(childrenFolders, ids, toRemove);
				for(ArrayList<HashMap<String, String>> childFolderStructure:childrenFoldersStructure){
					// The parent's map object is shared by every child path, not copied. It is
					// placed first so each path reads from the top down.
					childFolderStructure.add(0,folderDetails);
					folderStructures.add(childFolderStructure);
				}
			} else if(toRemove==true){
				ArrayList<HashMap<String, String>> childFolderStructure = new ArrayList<HashMap<String, String>>();
				childFolderStructure.add(folderDetails);
				folderStructures.add(childFolderStructure);
			}
		}
		return folderStructures;
	}
	/**
	 * Flags folders in foldersList that match the template folders selected by ids under one
	 * top-level template folder, together with their subfolders. If deleteFromArray is true,
	 * flagged entries are removed. Otherwise they keep a "toRemove" key for the caller. Failures
	 * are logged at info level and leave the list partly flagged or unchanged.
	 */
	public static void removeFoldersFromList(ArrayList<HashMap> foldersList,List<Integer> ids,boolean deleteFromArray,int rootFolderId){
		
		try{
			HashMap<String, String> idParentIdMap = new HashMap<String, String>();
			
			for(HashMap folder:foldersList){
				// FOLDER_ID and PARENT_FOLDER_ID values must be Strings, or the cast throws and
				// the whole call ends in the catch.
				idParentIdMap.put((String)folder.get("FOLDER_ID"), (String)folder.get("PARENT_FOLDER_ID"));
			}
			
			String rootFolder = null;
			// The root is a parent id that is not itself a folder id. HashMap order decides which
			// one is taken when more than one exists, and rootFolder stays null when none does.
			for(String parent:idParentIdMap.values()){
				if(idParentIdMap.get(parent) == null){
					rootFolder = parent;
					break;
				}
			}
			
			HashMap<String, String> root = new HashMap<String, String>();
			root.put("id", rootFolder);
			
			String xmlFile=RmpPaths.RMP_ROOT_DIR+File.separator+"conf"+File.separator+"O365"+File.separator+"folderDetails.xml";
			File file=new File(xmlFile);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// Turns off external entity resolution and entity expansion while parsing the template
			// file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document document=builder.parse(file);
			// rootFolderId is a zero-based position among the document element's direct folder
			// children, not a value of their id attribute. A position out of range throws and is
			// only logged.
			Element rootElement = getChildrenNodes(document.getDocumentElement(), "folder").get(rootFolderId);
			ArrayList<ArrayList<HashMap<String, String>>> folderStructuresToBeRemoved = getFolderStructuresToBeRemoved(getChildrenNodes(rootElement, "folder"), ids, false);
			for(ArrayList<HashMap<String, String>> folderStructureToBeRemoved:folderStructuresToBeRemoved){
				// The same root map is put first in every path, so each walk starts from the
				// folder list's root id.
				folderStructureToBeRemoved.add(0,root);
				updateFoldersToBeRemoved(foldersList,folderStructureToBeRemoved);
			}
			if(deleteFromArray){
				// Flagged entries are collected first and removed afterwards, which avoids
				// changing the list while iterating over it.
				ArrayList<HashMap> toRemove = new ArrayList<HashMap>();
				for (HashMap folder:foldersList){
					if(folder.containsKey("toRemove")){
						toRemove.add(folder);
					}
				}
				foldersList.removeAll(toRemove);
			}
		}
		catch(Exception e){
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * getElementsByTagName returns all descendants in document order. This keeps only those whose
	 * parent is the given element. The result is never null and may be empty.
	 */
	private static ArrayList<Element> getChildrenNodes(Element parent,String tagname){
		ArrayList<Element> firstLevelChildren = new ArrayList<Element>();
    	NodeList children = parent.getElementsByTagName(tagname);
    	
    	for(int i=0;i<children.getLength();i++){
    		if(children.item(i).getParentNode().isSameNode(parent)){
    			firstLevelChildren.add((Element)children.item(i));
    		}
    	}
    	return firstLevelChildren;
	}
	
	/**
	 * Blocks the calling thread, polling once a second, for as long as PatchManager reports a data
	 * migration. An interrupt is logged and waiting continues, because the loop does not exit and
	 * the interrupt flag is not restored.
	 */
	public static void waitForDataMigration(){
        LogWriter.office365.info("API called : O365BackupUtil.waitForDataMigration");
    	try{
        	while(PatchManager.getDataMigrationStatus()){
        			try {
        				Thread.sleep(1000);
        			} catch (InterruptedException e) {
        				LogWriter.office365.severe("Thread interrupted: Waiting for data migration to complete"+e.toString());
        			}
        	}
    	}
    	catch(Exception e){
    		LogWriter.office365.info(LogWriter.getStackTrace(e));
    	}
    }
	/**
	 * Update shard routing settings for the indices of the given backup id.
	 * @param backupId long value of backup id
	 * @param routingSetting json object of routing setting
	 * @param waitForShardStatus boolean true if it needs to be waited until shard stat is stable
	 * @return true if the shard settings are updated and nodes are reassigned successfully
	 */
	public static boolean updateRoutingAllocationSetting(Long backupId,JSONObject routingSetting, boolean waitForShardStatus){
		// Applies routingSetting to the temp index of each backup point, then to the mailbox and
		// mailboxdata indices, then to the restore indices when backup points exist, and finally
		// to a template. Any response whose Status is not "Success" returns false at once, and
		// indices already changed keep the new setting. Shards are counted only where Message is
		// exactly "Success". Example: two temp indices with 2 shards each and mailbox indices with
		// 5 shards give 9 shards to wait for.
		try{
			JSONArray indexes = new JSONArray();
			JSONObject routingResponse = new JSONObject();
			// The node to wait on is read from routingSetting under the include key. If that key
			// is missing, the call ends in the catch and returns false.
			String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
			ArrayList<Long> backupIdentifiers = getAllBackupIdentifiers(backupId);
			int shardsToVerify = 0,backupPointsCount=backupIdentifiers.size();
			String patternsToVerify = "";
			for(int i=0;i<backupPointsCount;i++){
				Long backupIdentifier = backupIdentifiers.get(i);
				routingResponse = UpdateDynamicSettings.updateSettings("temp_o365mailbox_"+backupIdentifier, routingSetting);
				// Status is compared ignoring case, but Message below must equal "Success" exactly
				// to add shards and patterns.
				if(!routingResponse.getString("Status").equalsIgnoreCase("Success")) return false;
				if(routingResponse.getString("Message").equals("Success")){
					shardsToVerify +=ESNodeDetails.getShardCountFromPattern("temp_o365mailbox_"+backupIdentifier);
					patternsToVerify += "temp_o365mailbox_"+backupIdentifier+",";
				}
			}
					
			routingResponse = UpdateDynamicSettings.updateSettings("o365mailbox_*_"+backupId, routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")) return false;
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify +=ESNodeDetails.getShardCountFromPattern("o365mailbox_*_"+backupId);
				patternsToVerify += "o365mailbox_*_"+backupId+",";
			}
			
	        routingResponse = UpdateDynamicSettings.updateSettings("o365mailboxdata_*_"+backupId, routingSetting);
	        if(!routingResponse.getString("Status").equalsIgnoreCase("Success")) return false;
	        if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify +=ESNodeDetails.getShardCountFromPattern("o365mailboxdata_*_"+backupId);
				patternsToVerify += "o365mailboxdata_*_"+backupId+",";
			}
	        
	        // Restore indices are updated only when the schedule has at least one backup point
	        // from getAllBackupIdentifiers.
	        if(backupPointsCount>0) {
	        	routingResponse = UpdateDynamicSettings.updateSettings("o365restoremailbox_*_"+backupId, routingSetting);
	        	if(!routingResponse.getString("Status").equalsIgnoreCase("Success")) return false;
	        	if(routingResponse.getString("Message").equals("Success")){
	        		shardsToVerify +=ESNodeDetails.getShardCountFromPattern("o365restoremailbox_*_"+backupId);
	        		patternsToVerify += "o365restoremailbox_*_"+backupId+",";
    			}
	        }
			/* Also set the routing allocation setting for the template */
	        String templateName = "routing_allocation_exchange_backup_"+backupId;
			// The template covers only the mailbox and mailboxdata patterns. Temp and restore
			// indices are not included in it.
			indexes.put("o365mailbox_*_"+backupId);
			indexes.put("o365mailboxdata_*_"+backupId);
	        JSONObject response = UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes);
	        if(!response.getString("Status").equalsIgnoreCase("Success")) return false;
	        
			if(waitForShardStatus){
				LogWriter.elasticsearch.log(Level.INFO,"Shards to verify :"+nodeToVerify+" = "+shardsToVerify);
				// Nothing was counted, so the method returns true without waiting.
				if(patternsToVerify.isEmpty()) return true;
				// Drops the trailing comma. Example: "temp_o365mailbox_11,o365mailbox_*_4,"
				// becomes "temp_o365mailbox_11,o365mailbox_*_4".
				patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length()-1);
				return ESClusterUtil.waitforShardStatus(shardsToVerify,patternsToVerify,nodeToVerify);
			}
			return true;
		}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in O365BackupUtil.updateRoutingAllocationSetting() : "+LogWriter.getStackTrace(ex));
		}
		return false;
	}
	
	/**
	 * Returns the schedule name and O365_ACCOUNT_ID for a BACKUP_ID. Returns an empty object when
	 * the schedule does not exist or the read fails.
	 */
	public static JSONObject getBackupJobDetails(long backupId){
		JSONObject retObj = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule","*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupSchedule");
				retObj.put("BACKUP_SCHEDULE_NAME",row.get("BACKUP_SCHEDULE_NAME").toString());
				retObj.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
			}
		} catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
		
		return retObj;
	}
}
