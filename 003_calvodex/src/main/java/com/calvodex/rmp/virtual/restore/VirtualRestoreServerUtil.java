/*
 * Reads and writes virtual-machine restore records through the persistence layer and table-view
 * queries, and turns the result rows into JSON for callers. Restore points are built bottom-up:
 * getBackedVMList finds VMs that have copies, getBackedupSchedulePoints lists each VM's schedules,
 * getBackupPoints lists full backups per schedule, and getIncrRestorePoints lists incrementals per
 * full backup; the last two share executeQuery's joined query. Restore progress is kept as step
 * rows. addRestoreHistorySteps inserts a step and later updates it by the id it returned, and
 * getRestoreHistorySteps, getFailedVMs and getCommonRestoreFailureErrorMessage read those rows
 * back. Most methods catch every exception, log it and return a default or partly filled result
 * instead of throwing.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.beans.RestoreOptions;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.virtual.progressbar.ProgressManager;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so calls share no in-memory state; whatever they share lives
 * in the restore, backup and step tables they query and update.
 */
public class VirtualRestoreServerUtil {

	/**
	 * Method to check whether a backup was done from Easy Backup menu or not
	 * @param restoreIdentifier
	 */
	public static boolean isRestoreForEasyBackup(Long restoreIdentifier) {
		// Both ids start at 0, so when the join finds no row the schedule id stays 0 and the
		// method answers true.
		Long backupId						= 0L;
		Long sheduleId						= 0L;
		SelectQuery squery 					= null;
		Criteria criteria					= null;
		Join join1 							= null;
		Join join2 							= null;
		Join join3 							= null;
		Join join4 							= null;
		CVTableModel model 					= null;
		try {
			LogWriter.virtual.info("In isRestoreForEasyBackup() restoreIdentifier "+restoreIdentifier);
			squery 					= new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
			// The four joins walk from schedule to backup operation, to backed-up VM copy, to
			// restored-VM list, to the restore row, so a restore identifier leads back to the
			// schedule whose backup it restored.
			join1					= new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation",
					new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), 0), 2);

			squery.addJoin(join1);

			join2					= new Join("RMPVirtualBackupOperation", "RMPVMBackedupDetails",
					new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0), 2);

			squery.addJoin(join2);

			join3					= new Join("RMPVMBackedupDetails", "RMPVMsRestoredList",
					new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), Column.getColumn("RMPVMsRestoredList", "BACKUP_VM_IDENTIFIER"), 0), 2);

			squery.addJoin(join3);

			join4					= new Join("RMPVMsRestoredList", "RMPVMRestore",
					new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), 0), 2);

			squery.addJoin(join4);

			criteria 				= new Criteria(Column.getColumn("RMPVMRestore","RESTORE_IDENTIFIER"), restoreIdentifier, 0);
			squery.setCriteria(criteria);

			// The sort is ascending on SCHEDULE_ID and only the first row is read, so when one
			// restore covers copies from several schedules the lowest schedule id decides the
			// answer.
			SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupSchedule","SCHEDULE_ID"), true);

			squery.addSortColumn(sortCol);

			Range range = new Range(1,-1);
			squery.setRange(range);

			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData 	= cvManager.getData(cvRequest);
			model 				= (CVTableModel)viewData.getModel();
			int rowcount 		= model.getRowCount();

			// Values go through toString and parseLong so the method works whatever numeric type
			// the model hands back for these columns.
			if(rowcount!=0){
				sheduleId 	= Long.parseLong(model.getValueAt(0,0).toString());
				backupId 	= Long.parseLong(model.getValueAt(0,1).toString());
			}
			LogWriter.virtual.info("in isRestoreForEasyBackup()  sheduleId , backupId from JOIN : "+sheduleId+" , "+backupId);

			// A nonzero schedule id is read as a scheduled backup and gives false; 0 gives true,
			// and so does finding no row. Example: a first row of (SCHEDULE_ID 7, BACKUP_ID 3)
			// returns false, and no joined row returns true.
			if(sheduleId.compareTo(0L) != 0){
				return false;
			}
			else{
				return true;
			}
		} catch (Exception e) {
			// On any exception the method logs and falls through to false, so a failed query reads
			// as "not easy backup", unlike the no-row case, which reads as true.
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return false;
	}


	/**
	 * Method to get a list of VMs along with their backup points
	 * @param serverId, criteria, type, restoreType, isEasyRestore
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getBackedVMList(Long serverId, Criteria criteria,int type, int restoreType, boolean isEasyRestore) {
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getBackedVMList("+serverId+", Criteria criteria ,"+type+" ,"+restoreType+")");
		JSONObject 		status 					= new JSONObject();
		SelectQueryImpl squery					= null;
		int 			rowcount				= 0;
		Long 			vmId         			= null;
		Join 			join 					= null;
		Join 			join1 					= null;
		JSONArray		backedVMList			= new JSONArray();
		Range 			range					= null;
		Criteria 		crit 					= null;
		Criteria 		cri 					= null;
		GroupByClause 	gbc						= null;
		SortColumn 		sortCol					= null;
		Criteria 		crix 					= null;
		CustomViewRequest cvRequest				= null;
		CustomViewManager cvManager				= null;
		ViewData viewData 						= null;
		CVTableModel model 						= null;
		try {
			// One row per VM is selected with its host's filter time, host id, host name and
			// license flag. Grouping on every selected column collapses the repeated rows that the
			// join to RMPVMBackedupDetails makes (one per backed-up copy) into a single row per
			// VM.
			squery					= new SelectQueryImpl(Table.getTable("RMPVMDetails"));
			squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
			squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID","VM_ID_BACK"));


			List gbcList 			= new ArrayList();
			gbcList.add(Column.getColumn("RMPVMDetails", "VM_ID"));
			gbcList.add(Column.getColumn("RMPVMDetails", "VM_NAME"));
			gbcList.add(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
			gbcList.add(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
			gbcList.add(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
			gbcList.add(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
			gbcList.add(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));

			gbc 					= new GroupByClause(gbcList);
			squery.setGroupByClause(gbc);

			cri						=new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), 0);
			join 					= new Join("RMPVMDetails","RMPVSPHEREDetails",cri,2);
			join1 					= new Join("RMPVMDetails","RMPVMBackedupDetails",
					new String[]{"VM_ID"}, new String[]{"VM_ID"}, 2);

			squery.addJoin(join);
			squery.addJoin(join1);

			crit 					= null;
			// A non-null serverId filters on SERVER_ID when type is 1 and on VSPHERE_HOST_ID for
			// any other type. A null serverId adds no host filter at all.
			if(serverId != null)
			{
				if(type == 1)
				{
					crit 			= new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, 0);
				}
				else
				{
					crit 			= new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, 0);
				}

			}

			// combineCriteria accepts a null first argument, so the deleted-host filter is applied
			// even when no serverId filter was built. The caller's criteria is ANDed in afterwards
			// and may itself be null.
			crit					= combineCriteria(crit, new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0));

			crix 					= combineCriteria(crit, criteria);

			squery.setCriteria(crix);

			sortCol 				= new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true);
			squery.addSortColumn(sortCol);

			range 					= new Range(1,0);
			squery.setRange(range);

			cvRequest 				= new CustomViewRequest(squery);
			cvManager 				= (CustomViewManager) BeanUtil.lookup("TableViewManager");
			viewData 				= cvManager.getData(cvRequest);
			model 					= (CVTableModel)viewData.getModel();
			rowcount 				= model.getRowCount();

			for(int i=0;i<rowcount;i++)
			{
				// The filter time defaults to 0 for each VM and is replaced only when the host row
				// carries one. With 0, any point whose parsed time is after the epoch passes the
				// later time filters.
				Long backupFilterTime = 0L;
				vmId 					= (Long) model.getValueAt(i, 0);
				// Column indexes follow the select order above: 0 VM_ID, 1 VM_NAME, 2
				// BACKUP_FILTER_TIME, 3 host id, 4 host name, 5 IS_LICENSED, 6 the backed-up
				// VM_ID.
				boolean isHostLicensed = (boolean) model.getValueAt(i, 5);
				if(model.getValueAt(i, 2) != null)
				{
					backupFilterTime = (Long) model.getValueAt(i, 2);
				}

				// All schedule and point lookups for this VM run here, one query per schedule and
				// more per full backup, so the cost grows with the number of VMs and backups
				// listed.
				JSONArray backupPoints 	= getBackedupSchedulePoints(vmId, backupFilterTime, isEasyRestore, isHostLicensed);

				// VMs whose schedules yield no restore points at all are left out of backedVMList.
				if(backupPoints.length() > 0)				// checking whether there are atleast one backup points for a VM
				{
					if(backupPoints.getJSONObject(0).get("id").toString() != null)  // checking if the VM has atleast one backup point
					{
						JSONObject backedVM 	= new JSONObject();
						backedVM.put("vmId", vmId);
						backedVM.put("vmName", model.getValueAt(i, 1).toString());
						backedVM.put("backupPoints", backupPoints);
						// Only when restoreType is 3 is the single most recent point across all
						// schedules worked out and attached as latestBackupPoint.
						if(restoreType == 3){
							JSONObject latestBackupPoint = getLatestBackeupPoint(backupPoints);
							backedVM.put("latestBackupPoint", latestBackupPoint);
						}
						backedVMList.put(backedVM);
					}
				}
			}
			// isSuccess and backedVMList are set only after the whole loop finishes, so an
			// exception on any VM returns an object with neither key.
			status.put("isSuccess", true);
			status.put("backedVMList", backedVMList);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return status;
	}


	/**
	 * Picks the newest restore point across all schedules. Each schedule contributes one
	 * candidate, taken from its first resPoints entry: the last incremental if that entry has any,
	 * otherwise the entry's own time.
	 */
	private static JSONObject getLatestBackeupPoint(JSONArray backupPoints) {

		// The pattern with a fractional-seconds field matches the Timestamp-style strings that
		// getBackupPoints and getIncrRestorePoints store under "value".
		SimpleDateFormat timeformat 		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

		JSONObject latestBackupPoint		= new JSONObject();

		Long backuppointid 					= null;
		Long respointid						= null;
		String latestResPoint				= null;
		String respoint						= null;
		String backuppoint					= null;

		try {

			// Starting from the earliest representable date means the first parsed candidate
			// always wins its comparison, so any non-empty input fills all four result fields.
			Date latestDate										= new Date(Long.MIN_VALUE);

			for(int j=0; j<backupPoints.length(); j++){

				// Only index 0 of each schedule's resPoints is examined. getBackupPoints orders
				// full backups by BACKUP_TIME descending, so index 0 is that schedule's newest
				// full backup.
				JSONObject resPoint 									= ((JSONArray) backupPoints.getJSONObject(j).get("resPoints")).getJSONObject(0);

				if(resPoint.has("incrResPoints"))
				{
					JSONArray incrResPoint 									= (JSONArray) resPoint.get("incrResPoints");

					// getIncrRestorePoints orders incrementals by BACKUP_TIME ascending, so the
					// last element is the newest incremental under that full backup.
					respoint												= (String) incrResPoint.getJSONObject(incrResPoint.length()-1).get("value");

					// The comparison is strictly greater, so on equal times the earlier schedule
					// in the array is kept. Example: if schedule A's candidate is 10:00 and
					// schedule B's is 11:00, B's backup id, schedule name, point id and time are
					// returned.
					if(timeformat.parse(respoint).compareTo(latestDate)>0){

						latestDate 				= timeformat.parse(respoint);
						latestResPoint 			= respoint;
						respointid 				= Long.parseLong(incrResPoint.getJSONObject(incrResPoint.length()-1).get("id").toString());
						backuppoint  			= (String) backupPoints.getJSONObject(j).get("value");
						backuppointid 			= Long.parseLong(backupPoints.getJSONObject(j).get("id").toString());
					}
				}
				else
				{
					respoint							= (String) resPoint.get("value");

					if(timeformat.parse(respoint).compareTo(latestDate)>0){

						latestDate 				= timeformat.parse(respoint);
						latestResPoint 			= respoint;
						respointid 				= Long.parseLong(resPoint.get("id").toString());
						backuppoint  			= (String) backupPoints.getJSONObject(j).get("value");
						backuppointid 			= Long.parseLong(backupPoints.getJSONObject(j).get("id").toString());
					}
				}
			}

			// With an empty backupPoints array every field is still null here. org.json's put with
			// a null value stores nothing, so the returned object stays empty.
			latestBackupPoint.put("backupPointId",backuppointid);
			latestBackupPoint.put("backupPoint",backuppoint);
			latestBackupPoint.put("resPointId",respointid);
			latestBackupPoint.put("resPoint",latestResPoint);

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return latestBackupPoint;
	}

	/**
	 * Method to return the backup points for a VM
	 * @param vmId, backupFilterTime, isEasyRestore, isHostLicensed
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray getBackedupSchedulePoints(Long vmId, Long backupFilterTime, boolean isEasyRestore, boolean isHostLicensed) {
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getBackedupSchedulePoints("+vmId+","+backupFilterTime+","+isEasyRestore+","+isHostLicensed+")");
		SelectQueryImpl query					= null;
		int 			rowcount				= 0;
		Long 			backupId         		= null;
		Join 			join 					= null;
		Join 			join1 					= null;
		JSONArray		backupPointList			= new JSONArray();
		Range 			range					= null;
		Criteria 		crit 					= null;
		Criteria 		cri 					= null;
		GroupByClause 	gbc						= null;
		SortColumn 		sortCol					= null;
		CustomViewRequest cvRequest				= null;
		CustomViewManager cvManager				= null;
		ViewData 	viewData 					= null;
		CVTableModel model 						= null;

		try {
			// Grouping on BACKUP_ID and the schedule name returns each schedule once, even though
			// the join to RMPVMBackedupDetails gives one row per backed-up copy.
			query					= new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
			query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
			query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));

			List gbcList 			= new ArrayList();
			gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
			gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
			gbc 					= new GroupByClause(gbcList);
			query.setGroupByClause(gbc);

			join 					= new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation",
					new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, 2);

			cri 					= new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"),
					Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0);

			join1 					= new Join("RMPVirtualBackupOperation",
					"RMPVMBackedupDetails", cri, 2);

			query.addJoin(join);
			query.addJoin(join1);

			// Only schedules that are not deleted and hold at least one copy of this VM are
			// returned.
			crit 					= new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), false , 0);
			crit 					= crit.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0));

			// For an easy restore on an unlicensed host, only schedule id 0 is kept.
			// isRestoreForEasyBackup likewise treats schedule id 0 as the easy-backup case.
			if(isEasyRestore && !isHostLicensed){
				LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints isFreeLicense is true ");
				crit 				= crit.and(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), 0L, 0));
			}

			query.setCriteria(crit);
			sortCol 				= new SortColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), true);
			query.addSortColumn(sortCol);

			range 					= new Range(1,0);
			query.setRange(range);

			cvRequest 				= new CustomViewRequest(query);
			cvManager 				= (CustomViewManager) BeanUtil.lookup("TableViewManager");
			viewData 				= cvManager.getData(cvRequest);
			model 					= (CVTableModel)viewData.getModel();
			rowcount 				= model.getRowCount();

			// Each schedule's points come from getBackupPoints, and schedules with none are
			// dropped. Each kept element is {id: BACKUP_ID, value: schedule name, resPoints:
			// [...]}, the shape getLatestBackeupPoint reads.
			for(int i=0;i<rowcount;i++)
			{
				backupId					=  (Long) model.getValueAt(i, 0);
				JSONArray resPoints = getBackupPoints(vmId, backupId, backupFilterTime);
				if(resPoints.length() > 0)
				{
					if(resPoints.getJSONObject(0).get("id").toString() != null)
					{
						JSONObject backupPoint = new JSONObject();
						backupPoint.put("id",backupId);
						backupPoint.put("value", model.getValueAt(i, 1).toString());
						backupPoint.put("resPoints", resPoints);
						backupPointList.put(backupPoint);
						LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints backupId : "+backupId +"  resPoints "+resPoints+"  value "+model.getValueAt(i, 1).toString());
					}
				}
			}
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return backupPointList;
	}


	/**
	 * Method to return a list of backup points
	 * @param vmId, backupId, backupFilterTime
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray getBackupPoints(Long vmId, Long backupId, Long backupFilterTime){

		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getBackupPoints("+vmId+","+backupId+","+backupFilterTime+")");


		DataObject 		dataObject			= null;
		Row 			row2				= null;
		Long 			scheduleId 			= null;
		Criteria criteria2					= null;
		Criteria 		crit 				= null;
		SortColumn 		sortCol				= null;
		JSONArray		resPointsList		= new JSONArray();
		CVTableModel model 					= null;
		try {

			// The schedule's SCHEDULE_ID is read first because it decides below whether the host
			// filter time applies to this schedule's full backups.
			criteria2					= new Criteria(Column.getColumn("RMPVirtualBackupSchedule", 
					"BACKUP_ID"), backupId, 0);

			dataObject                  = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria2);
			row2                        = dataObject.getRow("RMPVirtualBackupSchedule");
			scheduleId					= Long.parseLong(row2.get("SCHEDULE_ID").toString());

			// Only full backups, plain or health-check, become base restore points; incrementals
			// are attached beneath them.
			crit				= new Criteria(Column.getColumn("RMPVMBackedupDetails", 
					"BACKUP_TYPE"), "FullBackup", 0);
			crit 				= crit.or(new Criteria(Column.getColumn("RMPVMBackedupDetails",
					"BACKUP_TYPE"), "HealthCheckFullBackup", 0));

			// Descending BACKUP_TIME puts the newest full backup first, which is the order
			// getLatestBackeupPoint relies on when it reads index 0.
			sortCol 			= new SortColumn(Column.getColumn("RMPVirtualBackupOperation", 
					"BACKUP_TIME"), false);

			model				= executeQuery(vmId, backupId, crit, sortCol);
			int rowcount 		= model.getRowCount();

			// The "yyyy-MM-dd" pattern parses only the date part of the stored time, so the day
			// count runs from midnight of the backup day. Example: a backup made late yesterday,
			// read shortly after midnight today, counts as 1 day.
			SimpleDateFormat timeformat 		= new SimpleDateFormat("yyyy-MM-dd");   

			for (int i = 0; i < rowcount; i++)
			{
				// Column 1 is BACKUP_VM_IDENTIFIER in executeQuery's select order and identifies
				// this full copy; its incrementals are found through FULL_BACKUP_VM_IDENTIFIER.
				Long fullBackupId 				= (Long) model.getValueAt(i, 1);
				JSONArray incrResPoints 		= getIncrRestorePoints(vmId, backupId, fullBackupId, backupFilterTime);

				// dateToLong parses the full date and time, so the filter below compares to the
				// second, while the day count uses only the date.
				long backupTime = 	dateToLong(model.getValueAt(i, 4).toString()); 				

				// For schedule id 0 every full backup is listed. For other schedules a full backup
				// is listed only if its time is strictly later than the host's BACKUP_FILTER_TIME;
				// a backup at exactly the filter time is hidden.
				if((scheduleId.compareTo(0L) == 0) || (backupTime > backupFilterTime)){

					Date backuptime					= timeformat.parse(model.getValueAt(i, 4).toString());  
					Date currenttime				= new Date();

					// The age is truncated to whole days by TimeUnit.convert, so 47 hours since
					// the backup date counts as 1 day.
					long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);

					JSONObject resPoint				= new JSONObject();

					boolean isFullCorrupted			= (boolean) model.getValueAt(i, 3);

					// A corrupted full copy is not offered. Its oldest incremental takes its
					// place, with that incremental's id, time and age, and the incrementals from
					// index 1 onward become its incrResPoints. Example: incrementals [i1, i2, i3]
					// give point i1 with incrResPoints [i2, i3]; [i1] alone gives i1 with no
					// incrResPoints; none lists nothing for this full backup.
					if(isFullCorrupted)
					{
						if(incrResPoints.length()>0)		// incr points are always in ascending order of backup time
						{
							if(incrResPoints.getJSONObject(0).get("id").toString() != null)//checking whether the backup point has atleast one incr point
							{
								resPoint.put("id", incrResPoints.getJSONObject(0).get("id").toString());
								resPoint.put("value", incrResPoints.getJSONObject(0).get("value").toString());
								resPoint.put("daysSinceLastBackup", incrResPoints.getJSONObject(0).get("daysSinceLastBackup").toString());
								if(incrResPoints.length()>1)//checking if the res point has atleast 2 incr points
								{
									if(incrResPoints.getJSONObject(1).get("id").toString() != null) //checking if the first and second points are valid
									{
										// The copy skips index 0 because that incremental has
										// already been promoted into resPoint itself.
										JSONArray newIncrResPoints	= new JSONArray();
										for(int j=1 ; j<incrResPoints.length(); j++){
											newIncrResPoints.put(incrResPoints.getJSONObject(j));
										}
										resPoint.put("incrResPoints", newIncrResPoints);
									}
								}
								resPointsList.put(resPoint);
							}
						}
					}
					else
					{
						// A healthy full copy is listed under its own Long id, while promoted and
						// incremental ids are stored as strings. Readers such as
						// getLatestBackeupPoint go through toString and parseLong, so both forms
						// work.
						resPoint.put("id", fullBackupId);
						resPoint.put("value", model.getValueAt(i, 4).toString());
						resPoint.put("daysSinceLastBackup", daysSinceLastBackup);
						if(incrResPoints.length()>0)
						{
							if(incrResPoints.getJSONObject(0).get("id").toString() != null)
							{
								resPoint.put("incrResPoints", incrResPoints);
							}
						}
						resPointsList.put(resPoint);
					}
				}
			}
		}
		catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return resPointsList;
	}

	/**
	 * Method to get incremental points for a full backup
	 * @param vmId, backupId, fullBackupId, backupFilterTime
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray getIncrRestorePoints(Long vmId, Long backupId, Long fullBackupId, Long backupFilterTime) {

		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getIncrRestorePoints("+vmId+","+backupId+","+fullBackupId+","+backupFilterTime+")");

		JSONArray		incrResPointList		= new JSONArray();
		Criteria 		crit 					= null;
		SortColumn 		sortCol					= null;
		CVTableModel    model                   = null;
		try {
			// Only non-corrupted incrementals belonging to the given full copy are returned, so a
			// corrupted incremental never appears as a restore point.
			crit 			= new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"),
					fullBackupId, 0);
			crit 			= crit.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "IS_CORRUPTED"), false,
					0));

			// Ascending order puts the oldest incremental first. getBackupPoints promotes index 0
			// when the full copy is corrupted, and getLatestBackeupPoint takes the last element as
			// the newest.
			sortCol 		= new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), true);

			model			= executeQuery(vmId, backupId, crit, sortCol);
			SimpleDateFormat timeformat 		= new SimpleDateFormat("yyyy-MM-dd");   
			int rowcount 	= model.getRowCount();

			for (int i = 0; i < rowcount; i++)
			{
				long backupTime = 	dateToLong(model.getValueAt(i, 4).toString()); 
				// The filter time is applied here whatever the schedule id. getBackupPoints skips
				// its filter for schedule id 0, but each incremental still has to be later than
				// backupFilterTime.
				if(backupTime > backupFilterTime){
					Date backuptime					= timeformat.parse(model.getValueAt(i, 4).toString());  
					Date currenttime				= new Date();

					long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);

					JSONObject incrResPoint		= new JSONObject();
					incrResPoint.put("id", model.getValueAt(i, 1).toString());
					incrResPoint.put("value", model.getValueAt(i, 4).toString());
					incrResPoint.put("daysSinceLastBackup", daysSinceLastBackup);
					incrResPointList.put(incrResPoint);
				}
			}
		}
		catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return incrResPointList;
	}

	/**
	 * Method to execute the query
	 * @param vmId, backupId, crit, sortCol
	 */
	private static CVTableModel executeQuery(Long vmId, Long backupId, Criteria crit, SortColumn sortCol) {
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.executeQuery("+vmId+","+backupId+")");
		CVTableModel model = null;
		try {
			SelectQueryImpl query		= new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
			query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
			query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_CORRUPTED"));
			query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"));			 

			Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation",
					new String[] { "BACKUP_IDENTIFIER" }, new String[] { "BACKUP_IDENTIFIER" }, 1);

			// The join to RMPVirtualBackupSchedule adds no columns. It keeps only operations whose
			// schedule row exists.
			Criteria cri 				= new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), 
					Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), 0);
			Join join1 = new Join("RMPVirtualBackupOperation","RMPVirtualBackupSchedule", cri, 2);

			query.addJoin(join);
			query.addJoin(join1);

			// The VM and schedule filters are combined with the caller's crit, so each caller adds
			// only its backup-type or full-copy condition.
			Criteria criteria 			= new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);
			criteria 					= criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0));                               

			criteria 					= criteria.and(crit);

			query.setCriteria(criteria);
			query.addSortColumn(sortCol);

			Range range 				= new Range(1,0);
			query.setRange(range);

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData 		viewData 	= cvManager.getData(cvRequest);
			model 						= (CVTableModel)viewData.getModel();
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		// On a failure the model stays null. The callers then fail on getRowCount inside their own
		// try and return empty lists.
		return model;
	}


	/*
	 * Method to get Instant Recovery Details
	 */
	public static JSONObject getAllInstantRecoveryDetails(int rangeStart,int limit, Criteria criteria) {

		SelectQueryImpl squery    			= null;
		Join join1         					= null;
		Join join2         					= null;
		CVTableModel model    				= null;
		CustomViewRequest cvRequest     	= null;
		CustomViewManager cvManager     	= null;
		ViewData viewData      				= null;
		Range range       					= null;
		JSONObject recoveryDetail   		= new JSONObject();
		JSONObject recoveryDetails  		= null;
		JSONArray recoveryList      		= new JSONArray();
		Criteria crit						= null;
		SortColumn sortcol 					= null;
		Hashtable allNfsServerDetails 		= new Hashtable();
		try {
			// Lists one page of restores of type 6 with their recovered VM, newest first. The
			// result is {total, recoveryList}, and unlike the other listing methods the whole
			// result is null on any exception.
			squery          = new SelectQueryImpl(Table.getTable("RMPVMRestore"));

			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER", "RESTORE_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_LABEL", "RESTORE_LABEL"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT", "RESTORE_TYPE_INT"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID", "RESTORE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_STATUS", "RESTORE_STATUS"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME", "HOST_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID", "VSPHERE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "INITIATOR", "INITIATOR"));
			squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID", "VM_ID"));
			squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORED_POINT", "RESTORED_POINT"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "OPTIONS", "OPTIONS"));


			join1          = new Join("RMPVMRestore", "RMPVSPHEREDetails",
					new String[] { "RESTORE_HOST_ID" }, new String[] { "VSPHERE_HOST_ID" }, 1);

			squery.addJoin(join1);

			// This join adds one row per entry in rmpinstantrecoveryvmlist, so a restore with
			// several VMs appears on several rows and counts several times in total.
			join2          = new Join("RMPVMRestore", "rmpinstantrecoveryvmlist",
					new String[] { "RESTORE_IDENTIFIER" }, new String[] { "RESTORE_IDENTIFIER" }, 2);

			squery.addJoin(join2);

			// The type-6 filter is ANDed with the caller's criteria through combineCriteria, so a
			// null caller criteria leaves only the type filter.
			crit=new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"), 6, 0);				

			sortcol = new SortColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"),false);
			squery.addSortColumn(sortcol);

			range           = new Range(rangeStart,limit);
			squery.setRange(range);

			squery.setCriteria(combineCriteria(criteria,crit));
			cvRequest       = new CustomViewRequest(squery);
			cvManager       = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			viewData        = cvManager.getData(cvRequest);
			model           = (CVTableModel)viewData.getModel();

			// total is the count of all matching records, not the page size, so a caller can page
			// with rangeStart and limit.
			long totalcount = model.getTotalRecordsCount();
			recoveryDetail.put("total",totalcount);
			SimpleDateFormat timeformat     = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			int rowcount    = model.getRowCount();

			// The NFS server table is loaded once per call, and only when the page has rows; each
			// row then looks up its server in it.
			if(rowcount!=0){
				allNfsServerDetails = InstantRecoveryUtil.getAllNfsServers();
			}

			for(int i=0;i<rowcount;i++){
				recoveryDetails = new JSONObject();
				long recentmigrationstatus = 0;
				long restoreIdentifier = 0;
				restoreIdentifier = (long)model.getValueAt(i, 0);

				// The migration status is fetched from VMRestoreServer once per row, so building a
				// page runs one extra lookup for each row.
				recentmigrationstatus = VMRestoreServer.getRecentMigrationStatus(restoreIdentifier);				
				recoveryDetails.put("RESTORE_ID",restoreIdentifier);

				Object date = model.getValueAt(i, 3);
				date = timeformat.format((Timestamp)date);
				recoveryDetails.put("RESTORE_DURATION", date);
				recoveryDetails.put("HOST_NAME", model.getValueAt(i, 6).toString());
				recoveryDetails.put("VM_ID", (long) model.getValueAt(i,9));
				recoveryDetails.put("VM_NAME", getVMName((long) model.getValueAt(i,9)));

				recoveryDetails.put("RESTORE_POINT", model.getValueAt(i,10).toString());
				recoveryDetails.put("RECOVERY_STATUS", model.getValueAt(i, 5).toString());
				recoveryDetails.put("MIGRATION_STATUS", recentmigrationstatus);
				// OPTIONS holds a JSON object, and its NFS_IDENTIFIER selects the server entry. If
				// the map has no entry for that id, the next line throws and the whole call
				// returns null.
				JSONObject optionsJSONObject = new JSONObject(  model.getValueAt(i, 11).toString());
				JSONObject nfsServerDetails = (JSONObject) allNfsServerDetails.get(optionsJSONObject.getLong("NFS_IDENTIFIER"));
				optionsJSONObject.put("NFS_SERVER_NAME" , nfsServerDetails.getString("NFS_SERVER_NAME"));
				recoveryDetails.put("OPTIONS",optionsJSONObject );

				recoveryList.put(recoveryDetails);

			}
			recoveryDetail.put("recoveryList", recoveryList);
			return recoveryDetail;

		} catch (Exception e) {
			// The stack trace goes to standard error rather than LogWriter, and the caller
			// receives null instead of a partial page.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Method to get Restore details
	 * @param rangeStart, limit, crit, virtualCriteria
	 */
	public static JSONObject getAllRestoreDetails(int rangeStart,int limit, Criteria crit ,Criteria virtualCriteria) {

		SelectQueryImpl squery    	= null;
		Join join1         			= null;
		CVTableModel model    		= null;
		CustomViewRequest cvRequest     = null;
		CustomViewManager cvManager     = null;
		ViewData viewData      		= null;
		Range range       			= null;
		JSONObject restoreDetail   	= new JSONObject();
		JSONObject restoreDetails  	= null;
		JSONArray restoreList      	= new JSONArray();
		SortColumn sortcol 			= null;
		try {
			// Lists one page of every restore matching the two criteria, newest first, with a
			// display destination and VM or file count for each. restoreCount gives the total for
			// paging.
			squery          = new SelectQueryImpl(Table.getTable("RMPVMRestore"));

			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER", "RESTORE_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_LABEL", "RESTORE_LABEL"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT", "RESTORE_TYPE_INT"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID", "RESTORE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_STATUS", "RESTORE_STATUS"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME", "HOST_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID", "VSPHERE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "INITIATOR", "INITIATOR"));

			// The host columns come from a joined table and can be null. The null check on column
			// 7 below relies on that for restores without a matching host row.
			join1          = new Join("RMPVMRestore", "RMPVSPHEREDetails",
					new String[] { "RESTORE_HOST_ID" }, new String[] { "VSPHERE_HOST_ID" }, 1);

			squery.addJoin(join1);

			sortcol = new SortColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"),false);
			squery.addSortColumn(sortcol);

			range           = new Range(rangeStart,limit);
			squery.setRange(range);

			// Either criteria may be null; combineCriteria ANDs them when both are present and
			// otherwise uses whichever exists.
			crit			=  combineCriteria(crit,virtualCriteria);
			squery.setCriteria(crit);

			cvRequest       = new CustomViewRequest(squery);
			cvManager       = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			viewData        = cvManager.getData(cvRequest);
			model           = (CVTableModel)viewData.getModel();

			SimpleDateFormat timeformat     = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			int rowcount    = model.getRowCount();

			for(int i=0;i<rowcount;i++){
				restoreDetails = new JSONObject();

				long restoreIdentifier = 0;
				restoreIdentifier = (long)model.getValueAt(i, 0);                
				restoreDetails.put("RESTORE_ID",restoreIdentifier);
				restoreDetails.put("RESTORE_LABEL",model.getValueAt(i, 1));

				int restoreType = Integer.parseInt(model.getValueAt(i, 2).toString());
				restoreDetails.put("RESTORE_TYPE_INT", restoreType);

				// RESTORE_TIME comes back as a Timestamp and is formatted as text. The key name
				// RESTORE_DURATION is kept as the callers read it.
				Object date = model.getValueAt(i, 3);
				date = timeformat.format((Timestamp)date);
				restoreDetails.put("RESTORE_DURATION", date);

				// Every type except 5 reports a VM count and a destination host, or the original
				// location when no host row joined. Type 5 rows take their destination from
				// RESTORE_HOST_ID and report a file count, not a VM count, under NO_OF_VMS.
				if(restoreType != 5){

					restoreDetails.put("NO_OF_VMS", getVMCount((long)model.getValueAt(i, 0)));

					if(model.getValueAt(i, 7) != null)
					{
						restoreDetails.put("DESTINATION", getServerName(Long.parseLong(model.getValueAt(i, 7).toString()),false));
					}
					else
					{
						restoreDetails.put("DESTINATION", "Original Location of VM's");
					}

				}
				else{
					// For type 5, RESTORE_HOST_ID holds the value createFLR stores from flrType. 2
					// shows the stored destination path, 1 shows overwrite, and any other value or
					// null shows keep.
					if(model.getValueAt(i, 4) != null)
					{
						int flrType = Integer.parseInt(model.getValueAt(i, 4).toString());
						if(flrType == 2)
						{
							restoreDetails.put("DESTINATION", getFLRDestination(restoreIdentifier));
						}
						else if (flrType == 1)
						{
							restoreDetails.put("DESTINATION", "Restored to VM (OverWrite)");
						}
						else
						{
							restoreDetails.put("DESTINATION", "Restored to VM (Keep)");
						}
					}
					else{
						restoreDetails.put("DESTINATION", "Restored to VM (Keep)");
					}
					// getFlrFilesCount returns 0 when the FLR row is missing or unreadable, so a
					// type-5 restore whose file list is still empty shows 0.
					restoreDetails.put("NO_OF_VMS", getFlrFilesCount((long)model.getValueAt(i, 0)));

				}
				// RESTORE_HOST_ID is passed back raw for every type, so for type 5 it carries the
				// file-level restore kind rather than a host id.
				restoreDetails.put("RESTORE_HOST_ID", model.getValueAt(i, 4));
				restoreDetails.put("RESTORE_STATUS", model.getValueAt(i, 5).toString());
				restoreDetails.put("INITIATOR", model.getValueAt(i, 8).toString());
				restoreList.put(restoreDetails);
			}

			// These keys are set only after every row is built, so an exception part way through
			// returns an empty object.
			restoreDetail.put("isSuccess", true);
			restoreDetail.put("restoreList", restoreList);
			restoreDetail.put("restoreCount", model.getTotalRecordsCount());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return restoreDetail;
	}

	/**
	 * Returns the number of entries in the FILES_LIST JSON array of the first file-level restore
	 * row. An empty result is turned into an exception so the catch returns 0.
	 */
	private static long getFlrFilesCount(long restoreIdentifier) {

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("RMPFileLevelRestoreList"));
			selectQuery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "FLR_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "FILES_LIST"));

			selectQuery.setCriteria(new Criteria(
					Column.getColumn("RMPFileLevelRestoreList",
							"RESTORE_IDENTIFIER"),
							restoreIdentifier, 0));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			// Throwing here sends the no-row case through the same catch as a failed query, and
			// that catch always answers 0.
			if (dataObject.isEmpty()) {
				throw new Exception(
						"VirtualRestoreServerUtil.getFlrFilesCount("
								+ restoreIdentifier
								+ "): Error querying database");
			}

			Row row = dataObject.getFirstRow("RMPFileLevelRestoreList");

			// createFLR first stores "[]" and fills in the list once file sizes are known, so a
			// restore still measuring its files counts 0.
			JSONArray filesList = new JSONArray((String)row.get("FILES_LIST"));

			return filesList.length();
		} catch (Exception e) {
			LogWriter.virtual
			.severe("Exception Stack Trace : getFLrFilesCount is null(backup has been deleted)");
			return 0;
		}
	}

	/**
	 * Returns the DESTINATION_PATH of the restore's first file-level restore row. When no such row
	 * exists or the lookup fails, the text "Adding files..." is returned instead.
	 */
	public static String getFLRDestination(long restoreIdentifier) {
		String destination = "";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("RMPFileLevelRestoreList"));
			selectQuery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "FLR_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "DESTINATION_PATH"));

			selectQuery.setCriteria(new Criteria(
					Column.getColumn("RMPFileLevelRestoreList",
							"RESTORE_IDENTIFIER"),
							restoreIdentifier, 0));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if (dataObject.isEmpty()) {
				throw new Exception(
						"VirtualRestoreServerUtil.getFLRDestination("
								+ restoreIdentifier
								+ "): Error querying database");
			}

			Row row = dataObject.getFirstRow("RMPFileLevelRestoreList");
			destination = (String)row.get("DESTINATION_PATH");
		} catch (Exception e) {
			destination = "Adding files...";
		}
		return destination;
	}



	/**
	 * Method to get restore history steps
	 * @param restoreIdentifier
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getRestoreHistorySteps( Long restoreIdentifier) {
		SelectQueryImpl squery    	= null;
		CVTableModel model    		= null;
		CustomViewRequest cvRequest = null;
		CustomViewManager cvManager = null;
		ViewData viewData       		= null;
		Range range                		= null;
		Criteria crit               = null;
		JSONObject selectedValue = new JSONObject();
		JSONArray historyList    = new JSONArray();
		try {

			// Returns every step row of one restore, with a progress value for each. The status
			// numbers read here are the ones addRestoreHistorySteps writes.
			squery          = new SelectQueryImpl(Table.getTable("RMPVirtualRestoreSteps"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "UNIQUE_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_DURATION"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_STATUS"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_MESSAGE"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "TIME_STAMP"));	
			squery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "DETERMINATE"));	

			// Sorting by VM_ID and then TIME_STAMP keeps each VM's steps together in time order.
			// Steps with VM_ID Long.MAX_VALUE sort last, which getFailedVMs relies on when it
			// inspects the final element.
			SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps","VM_ID"), true);
			squery.addSortColumn(sortCol);

			sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps","TIME_STAMP"), true);
			squery.addSortColumn(sortCol);

			crit            = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"),
					restoreIdentifier, 0);
			squery.setCriteria(crit);

			range           = new Range(1,-1);
			squery.setRange(range);
			cvRequest       = new CustomViewRequest(squery);
			cvManager       = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			viewData        = cvManager.getData(cvRequest);
			model           = (CVTableModel)viewData.getModel();
			int rowcount    = model.getRowCount();

			
			SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			for(int i=0; i<rowcount; i++)
			{
				// -1 is the status addRestoreHistorySteps writes for a running step. Only a
				// running step marked DETERMINATE asks ProgressManager for a live percentage, and
				// it falls back to 0 if that lookup throws. Status 1 reports 100, and every other
				// status reports 0.
				int restoreStatus = Integer.parseInt(model.getValueAt(i, 3).toString());
				JSONObject historyDetails = new JSONObject();
				// The step's UNIQUE_ID is also the key under which its "RESTORE" progress process
				// is looked up.
				long stepId = Long.parseLong(model.getValueAt(i, 0).toString());
				if(restoreStatus == -1)
				{
					if(Boolean.parseBoolean(model.getValueAt(i, 7).toString())){
						try{
							historyDetails.put("PROGRESS", ProgressManager.getProgressManager().getProcess("RESTORE", stepId).getProgress());
						}
						catch(Exception e){
							historyDetails.put("PROGRESS", 0);              	                    		
						}
					}
					else{                    	
						historyDetails.put("PROGRESS", 0);
					}
				}
				else if(restoreStatus == 1)
				{
					historyDetails.put("PROGRESS", 100);
				}
				else
				{
					historyDetails.put("PROGRESS", 0);
				}
				historyDetails.put("RESTORE_STEP", model.getValueAt(i, 1).toString());
				historyDetails.put("RESTORE_DURATION", model.getValueAt(i, 2).toString());
				historyDetails.put("RESTORE_STEP_STATUS", restoreStatus);
				historyDetails.put("VM_ID", model.getValueAt(i, 4).toString());
				historyDetails.put("MESSAGE", model.getValueAt(i, 5).toString());

				// TIME_STAMP is stored as epoch milliseconds, which addRestoreHistorySteps writes
				// from Date.getTime, and is formatted here for display.
				Timestamp timestamp = new Timestamp(Long.parseLong(model.getValueAt(i, 6).toString()));
				historyDetails.put("DETERMINATE", Boolean.parseBoolean(model.getValueAt(i, 7).toString()));
				historyDetails.put("TIME_STAMP", timestampFormat.format(timestamp));

				historyList.put(historyDetails);
			}
			// These keys exist only when every row was read. getFailedVMs and
			// getCommonRestoreFailureErrorMessage call getJSONArray on historyDetails, which
			// throws when the key is missing, and they then fall back to their defaults.
			selectedValue.put("isSuccess", true);
			selectedValue.put("historyDetails", historyList);
			selectedValue.put("historyCount", historyList.length());

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return selectedValue;
	}

	/**
	 * Method to get a list of backed up disk
	 * @param vmId, backupVmId
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getBackedupDiskList(Long vmId, Long backupVmId) {
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getBackedupDiskList("+backupVmId+")");
		JSONObject 	retval						= new JSONObject();
		JSONArray 	fileList					= new JSONArray();
		try {
			Row  row								= null;
			JSONObject fileDetail					= null;

			Criteria criteria                   = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupVmId, 0);            

			DataObject dObj = CommonUtil.getPersistence().get("RMPVMBackedupDetails", criteria);

			// Only the first RMPVMBackedupDetails row for backupVmId is read. When there is none,
			// the result has no status key.
			Iterator iterator                   = dObj.getRows("RMPVMBackedupDetails");            
			if(iterator.hasNext())
			{
				row                             = (Row) iterator.next();
				// An empty CHANGE_INFO gives status false. A null one throws on this equals call,
				// and the method then returns an empty object.
				if(((String)row.get("CHANGE_INFO")).equals(""))
				{
					retval.put("status",false);
				}
				else{
					JSONArray changeInfo 	= new JSONArray((String)row.get("CHANGE_INFO"));
					for(int j=0; j<changeInfo.length(); j++){
						fileDetail 			= new JSONObject();
						String fileName = changeInfo.getJSONObject(j).getString("DISK_FILENAME");
						fileDetail.put("DISK_FILENAME", fileName);
						fileDetail.put("CAPACITY", changeInfo.getJSONObject(j).getLong("CAPACITY"));
						// DISK_ID and INCREMENTAL_SUPPORTED are copied only when DISK_ID is
						// present. Entries without it carry just the file name and capacity.
						if(changeInfo.getJSONObject(j).has("DISK_ID"))
						{
							fileDetail.put("DISK_ID", changeInfo.getJSONObject(j).getLong("DISK_ID"));
							fileDetail.put("INCREMENTAL_SUPPORTED", changeInfo.getJSONObject(j).getBoolean("INCREMENTAL_SUPPORTED"));
						}
						fileList.put(fileDetail);
					}
					retval.put("status",true);
					retval.put("disklistdata", fileList);
				}
			}
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return retval;
	}

	/**
	 * Method to add Restore History Steps
	 * @param operationIdentifier, stepName, stepDuration, stepStatus, stepMessage, vmId, stepId, determinate
	 */
	public static long addRestoreHistorySteps(Long operationIdentifier, String stepName, long stepDuration, int stepStatus, String stepMessage, long vmId, long stepId, boolean determinate) {
		// File steps keep only the text after the last backslash, put back behind the fixed label,
		// and that text also becomes the message. Example: "Restoring file :C:\data\a.txt" becomes
		// "Restoring file :a.txt".
		if(stepName.contains("Restoring file :")){
			stepName  = "Restoring file :"+stepName.substring(stepName.lastIndexOf("\\")+1, stepName.length());
			stepMessage = stepName;
		}
		else if(stepName.contains("Restoring completed for file:")){
			stepName  = "Restoring completed for file:"+stepName.substring(stepName.lastIndexOf("\\")+1, stepName.length());
			stepMessage = stepName;
			// For completed-file steps the passed duration is multiplied by 1000, turning seconds
			// into the milliseconds the update path's one-second floor assumes.
			stepDuration = (stepDuration)*1000;
		}
		
		// A new row is inserted only for a running step (status -1) with stepId 0. The generated
		// UNIQUE_ID is returned, and the caller must pass it back as stepId to update that step.
		// Every other combination updates the existing row with that UNIQUE_ID.
		if (stepStatus == -1 && stepId == 0)   // making new entry in the database for a newly started step
		{
			try {
				DataObject dataObject               = CommonUtil.getPersistence().constructDataObject();
				Row row                             = new Row("RMPVirtualRestoreSteps");
				row.set("RESTORE_IDENTIFIER", operationIdentifier);
				row.set("RESTORE_STEP", stepName);
				row.set("RESTORE_STEP_DURATION", stepDuration);
				row.set("RESTORE_STEP_STATUS", stepStatus);
				row.set("RESTORE_STEP_MESSAGE", stepMessage);
				row.set("VM_ID", vmId);
				row.set("TIME_STAMP", new java.util.Date().getTime());
				row.set("DETERMINATE", determinate);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// UNIQUE_ID is filled in on the row by the persistence add, which is why it is
				// read only after the add.
				return (Long) row.get("UNIQUE_ID");

			} catch (Exception ex) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			}
		}

		else					// updating the existing entry in the DB
		{
			try {
				// An update changes name, duration, status and message only. VM_ID, TIME_STAMP and
				// DETERMINATE keep their inserted values, so the step's sort position does not
				// move.
				Criteria criteria = new Criteria(new Column("RMPVirtualRestoreSteps", "UNIQUE_ID"), stepId, 0);
				DataObject dataObject   = CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
				Row row                 = dataObject.getFirstRow("RMPVirtualRestoreSteps");
				row.set("RESTORE_STEP", stepName);
				// Finished steps are shown as lasting at least one second. Example: a 250 ms step
				// is stored as 1000, while a still-running step keeps its real duration.
				if(stepDuration<1000 && stepStatus!=-1)	// display atleast 1 sec in the front end
				{
					stepDuration=1000L;
				}
				row.set("RESTORE_STEP_DURATION", stepDuration);
				row.set("RESTORE_STEP_STATUS", stepStatus);
				// On this path a null message is stored as an empty string; the insert path stores
				// it as given.
				if(stepMessage == null)
				{
					stepMessage="";
				}
				row.set("RESTORE_STEP_MESSAGE", stepMessage);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				// Results: the new step id on insert, 0 on a successful update, and -1 when either
				// path throws.
				return 0;
			} catch (Exception ex) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			}
		}
		return -1;
	}

	/**
	 * Method to update restore status
	 * @param restoreId, resDuration, resStatus, resMessage
	 */
	public static void updateRestoreStatus(Long restoreId, long resDuration, String resStatus, String resMessage) {
		LogWriter.virtual.info("API Called: updateRestoreStatus("+restoreId+","+resDuration+","+resStatus+","+resMessage+")");
		UpdateQuery             uquery  = null;
		Criteria               crit             = null;
		try {
			// One update statement sets duration, status and message together. An unknown
			// restoreId matches no row and changes nothing.
			crit                    = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
			uquery                  = new UpdateQueryImpl("RMPVMRestore");
			uquery.setCriteria(crit);
			uquery.setUpdateColumn("RESTORE_DURATION", resDuration);
			uquery.setUpdateColumn("RESTORE_STATUS", resStatus);
			uquery.setUpdateColumn("RESTORE_MESSAGE", resMessage);
			CommonUtil.getPersistence().update(uquery);

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Method to get restore type
	 * @param restoreId
	 */
	public static int getRestoreType(Long restoreId) {
		int restoreType = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			Row row = null;
			// An unknown restore, or any failure, leaves the result at 0.
			if (!dataObject.isEmpty()) {
				row                         = dataObject.getRow("RMPVMRestore");
				restoreType                   =  Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
			}
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return restoreType;
	}

	/**
	 * Method to get curresponding VM List
	 * @param restoreId
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getRestoredVmList(Long restoreId) {

		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getRestoredVmList("+restoreId+")");

		SelectQueryImpl squery    		= null;
		JSONObject selectedValue 		= new JSONObject();
		JSONArray vmList         		= new JSONArray();
		CVTableModel model 				= null;

		try {
			/*
			 * If the restore type is live migration/Individual livemigration
			 * we are fetching values from rmplivemigratevmslist table
			 */
			try {
				// Types 4, and 3 when the restore's environment is 2, are read from
				// rmplivemigratevmslist. Any exception in this inner block is logged, and the
				// method falls through to the general query below.
				Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
				DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
				if(dataObject.size("RMPVMRestore") != -1){
					Row row = dataObject.getFirstRow("RMPVMRestore");
					int resType = Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
					if(resType == 4 || 
							(resType == 3 && VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2 )){

						// Each VM's location defaults to the restore host's name. For environment
						// 2 it is replaced per VM by the name of the host that VM is found on.
						String serverName = getServerName(Long.parseLong(row.get("RESTORE_HOST_ID").toString()),false);
						{
							Criteria criteria1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, 0);
							DataObject dataObject1 = CommonUtil.getPersistenceLite().get("rmplivemigratevmslist", criteria1);
							Iterator iterator = dataObject1.getRows("rmplivemigratevmslist");
							while (iterator.hasNext()) {
								JSONObject vmDetails = new JSONObject();
								Row row1 = (Row) iterator.next();
								vmDetails.put("nameOfVm", row1.get("NEW_VM_NAME"));
								vmDetails.put("vmid",row1.get("VM_ID"));
								// These rows carry no restore point, so "-" is shown in its place.
								vmDetails.put("resPointofVM","-");
								if(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2){
									Long hostId = VirtualMachineUtil.getHostIdfromVMId(Long.parseLong(row1.get("VM_ID").toString()));
									serverName = VirtualMachineUtil.getHostNamefromHostId(hostId);
								}

								vmDetails.put("locationOfVM", serverName);
								vmList.put(vmDetails);
							}
							// This branch returns without a restoreType key and always reports
							// isFullRestore false, unlike the general path.
							selectedValue.put("destHostId", row.get("RESTORE_HOST_ID"));
							selectedValue.put("isFullRestore", false);
							selectedValue.put("isSuccess", true);
							selectedValue.put("vmDetails", vmList);
							selectedValue.put("vmCount", vmList.length());

							return selectedValue;
						}
					}
				}
			} catch (Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			}

			// General path: one row per restored VM copy, joined to the backup details for the
			// original VM_ID and to the restore row for host and type. Column order: 0 new name, 1
			// restored point, 2 VM_ID, 3 RESTORE_HOST_ID, 4 RESTORE_TYPE_INT, 5 backup copy id.
			squery = new SelectQueryImpl(Table.getTable("RMPVMsRestoredList"));
			squery.addSelectColumn(Column.getColumn("RMPVMsRestoredList", "NEW_VM_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVMsRestoredList", "RESTORED_POINT"));
			squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"));
			squery.addSelectColumn(Column.getColumn("RMPVMsRestoredList", "BACKUP_VM_IDENTIFIER","RESTORE_BACKUP_VM_IDENTIFIER"));
			Criteria crit = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreId,0);
			squery.setCriteria(crit);
			Join join = new Join("RMPVMsRestoredList", "RMPVMBackedupDetails", 
					new String[]{"BACKUP_VM_IDENTIFIER"}, new String[]{"BACKUP_VM_IDENTIFIER"}, 2);
			squery.addJoin(join);

			Join join1 = new Join("RMPVMsRestoredList", "RMPVMRestore", 
					new String[]{"RESTORE_IDENTIFIER"}, new String[]{"RESTORE_IDENTIFIER"}, 2);

			squery.addJoin(join1);

			SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), true);
			squery.addSortColumn(sortCol);
			Range range = new Range(1,0);
			squery.setRange(range);
			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData           = cvManager.getData(cvRequest);
			JSONObject vmDetails ;
			model = (CVTableModel)viewData.getModel();
			int rowcount = model.getRowCount();
			long destHostId = 0;
			Boolean isFullRestore = false;
			int restoreType = 0;
			// The type is taken from the first row; every row belongs to the same restore, so all
			// rows share it. isFullRestore is true only for type 1.
			if(rowcount != 0)
			{
				restoreType = Integer.parseInt(model.getValueAt(0, 4).toString());
				isFullRestore = restoreType == 1;
			}

			for(int i=0; i<rowcount; i++){
				vmDetails = new JSONObject();
				vmDetails.put("nameOfVm",model.getValueAt(i, 0).toString());
				vmDetails.put("resPointofVM",model.getValueAt(i, 1).toString());
				Long vmId = (Long)model.getValueAt(i, 2);
				vmDetails.put("vmid",vmId);

				// A nonzero RESTORE_HOST_ID names the destination host. destHostId ends up holding
				// the last nonzero value seen.
				if(((Long)model.getValueAt(i, 3)) != 0)
				{
					destHostId = (Long)model.getValueAt(i, 3);
					String vmLocation = getServerName((Long)model.getValueAt(i, 3),false);
					if(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2){
						vmLocation = VirtualMachineUtil.getSourceHostfromVMIdForFullRestore(vmId);    
					}
					vmDetails.put("locationOfVM",vmLocation);
				}
				else{
					// With RESTORE_HOST_ID 0, the location is the host the VM itself belongs to,
					// found by VM id. Environment 2 overrides both branches with the VM's source
					// host.
					String vmLocation = getServerName(vmId,true);
					if(VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2){
						vmLocation = VirtualMachineUtil.getSourceHostfromVMIdForFullRestore(vmId);    
					}
					vmDetails.put("locationOfVM",vmLocation);
				}
				vmDetails.put("backupvmidentifier",Long.parseLong(model.getValueAt(i, 5).toString()));
				// For type 5, getFLRDetails runs again for every row and attaches the same
				// restore's file list. If it returns null, the get call throws and the method
				// returns without isSuccess.
				if(restoreType == 5)
				{
					vmDetails.put("flrDetails",getFLRDetails(restoreId).get("flrDetails"));
				}
				vmList.put(vmDetails);
			}
			selectedValue.put("destHostId", destHostId);
			selectedValue.put("isFullRestore", isFullRestore);
			selectedValue.put("restoreType", restoreType);
			selectedValue.put("isSuccess", true);
			selectedValue.put("vmDetails", vmList);
			selectedValue.put("vmCount", vmList.length());

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return selectedValue;
	}

	public static JSONObject getFLRDetails(long restoreIdentifier) {
		try {

			JSONObject flrDetails = new JSONObject();
			// Joins the restore's file-level list row to the backed-up copy it came from, to get
			// the VM_ID and BACKUP_IDENTIFIER. Columns are read by index: 0 id, 1 files, 2 copy
			// id, 3 VM_ID, 4 BACKUP_IDENTIFIER.
			SelectQueryImpl squery = new SelectQueryImpl(Table
					.getTable("RMPFileLevelRestoreList"));
			squery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "FLR_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "FILES_LIST"));
			squery.addSelectColumn(Column.getColumn(
					"RMPFileLevelRestoreList", "BACKUP_VM_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn(
					"RMPVMBackedupDetails", "VM_ID"));
			squery.addSelectColumn(Column.getColumn(
					"RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));

			squery.setCriteria(new Criteria(
					Column.getColumn("RMPFileLevelRestoreList",
							"RESTORE_IDENTIFIER"),
							restoreIdentifier, 0));

			Join join = new Join("RMPFileLevelRestoreList",
					"RMPVMBackedupDetails",
					new String[] { "BACKUP_VM_IDENTIFIER" }, new String[] { "BACKUP_VM_IDENTIFIER" },
					2);

			squery.addJoin(join);

			SortColumn sortCol = new SortColumn(Column.getColumn(
					"RMPVMBackedupDetails", "VM_ID"), true);
			squery.addSortColumn(sortCol);

			Range range = new Range(1, 0);

			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil
					.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			// No matching row is turned into an exception, so the method logs and returns null.
			if (rowcount == 0) {
				throw new Exception("VirtualRestoreServerUtil.getFLRDetails("
						+ restoreIdentifier
						+ "): Error querying database");
			}
			// Only the first row is used. The restore point is the BACKUP_TIME of that copy's
			// backup operation, and the VM name and host are looked up from the VM id.
			flrDetails.put("flrDetails",
					new JSONArray(model.getValueAt(0, 1).toString()));
			flrDetails.put("backupVMId",
					Long.parseLong(model.getValueAt(0, 2).toString()));
			flrDetails
			.put("restorePoint",
					getRestorePoint(Long.parseLong(model.getValueAt(
							0, 4).toString())));
			flrDetails.put("vmName",
					getVMName(Long.parseLong(model.getValueAt(0, 3)
							.toString())));
			flrDetails.put("HOST_NAME",getServerName(Long.parseLong(model.getValueAt(0, 3)
					.toString()),true));
			return flrDetails;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "
					+ LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static String getVMName(Long vmId) {
		String vmName = null;

		try {
			Criteria criteria= new Criteria(
					Column.getColumn("RMPVMDetails", "VM_ID"),
					vmId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
			Row row   = dataObj.getFirstRow("RMPVMDetails");
			// Returns null when the VM row is missing or the lookup fails.
			if(row != null)
			{
				vmName = (String) row.get("VM_NAME");
			}
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return vmName;
	}

	public static String  getRestorePoint(final Long backupId) {

		String restorePoint = null;
		Criteria criteria = null;
		try {

			// Returns the operation's BACKUP_TIME as text, in the same Timestamp form that appears
			// in restore points, or null when no row matches.
			criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupId, 0);
			final DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
			Row row = null;
			if (!dataObject.isEmpty()) {

				row                     = dataObject.getRow("RMPVirtualBackupOperation");
				restorePoint               = row.get("BACKUP_TIME").toString();

			}
		} catch (final Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}

		return restorePoint;
	}

	public static Criteria combineCriteria(final Criteria criteria1, final Criteria criteria2)
	{
		Criteria criteria= null;

		// Both operands are plain null checks, so the non-short-circuit & gives the same answer as
		// &&. Results: both present gives criteria1 AND criteria2; (null, b) gives b; (a, null)
		// gives a; (null, null) gives null.
		if(criteria1 !=null & criteria2 !=null)
		{
			criteria = criteria1;
			criteria = criteria.and(criteria2);
		}
		else if(criteria1 == null)
			criteria = criteria2;
		else
			criteria = criteria1;

		return criteria;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject retryRestore(final Long restoreId, String initiator) {
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.retryRestore("+restoreId+")");
		final JSONObject        status                  = new JSONObject();
		Criteria crit				= null;
		UpdateQuery             uquery                  = null;
		try {    
			// The restore row is set back to "Started" with the current time and the new initiator
			// before the task reruns.
			crit                   = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
			uquery                  = new UpdateQueryImpl("RMPVMRestore");
			uquery.setCriteria(crit);
			Timestamp resTime = new Timestamp(new Date().getTime());
			uquery.setUpdateColumn("RESTORE_TIME", resTime);
			uquery.setUpdateColumn("RESTORE_STATUS", "Started");
			uquery.setUpdateColumn("INITIATOR", initiator);
			CommonUtil.getPersistence().update(uquery);    
			// The VMs to rerun come from getFailedVMs, which reads the existing step rows. If no
			// VM step failed, that list holds every VM of the restore.
			ArrayList<Long> failedVMs = (ArrayList<Long>) VirtualRestoreServerUtil.getFailedVMs(restoreId).get("failedVMs");
			RestoreTask.retryRunTask(restoreId, failedVMs);
			
			// The answer depends on the restore's status as read once retryRunTask returns:
			// "Failed" gives the error code and message, and any other status gives isSuccess. On
			// an exception, status is returned empty.
			if(isRestoreFailed(restoreId)){
				status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
				status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());
			}else{
				status.put("isSuccess", true);
			}
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return status;
	}
	/**
	 * Method to delete the old restore steps
	 * @param restoreId, failedVMs
	 */
	public static void deleteOldRestoreSteps(final Long restoreId, ArrayList<Long> failedVMs) 
	{
		try 
		{
			// VM_ID 0 and Long.MAX_VALUE mark steps not tied to one VM, the same values
			// getFailedVMs skips. With a non-empty failedVMs, those general steps and the failed
			// VMs' steps are deleted, and steps of VMs that succeeded are kept.
			ArrayList<Long> otherSteps=new ArrayList<Long>();
			otherSteps.add(0L);
			otherSteps.add(Long.MAX_VALUE);
			Criteria criteria			=null; 
			criteria=new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreId,0);
			// An empty failedVMs adds no VM filter, so every step of the restore is deleted.
			if(failedVMs.size()>0)
			{
				criteria				=criteria.and(new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), otherSteps.toArray(),8)
						.or(new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), failedVMs.toArray(),8)));
			}
			DataObject dataObject       		= CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
			// Rows are removed from the fetched object first, and the update call then writes
			// those deletions to the database.
			dataObject.deleteRows("RMPVirtualRestoreSteps", criteria);
			CommonUtil.getPersistence().update(dataObject);
		} 
		catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	public static Boolean isRestoreFailed(long restoreIdentifier) {
		Boolean restoreFailed = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			if(dataObject.isEmpty()){
				return restoreFailed;
			}
			Row row = dataObject.getRow("RMPVMRestore");
	
			// The status match ignores case, so "failed" and "FAILED" also count. A missing row or
			// a lookup error returns false.
			if(!(row.get("RESTORE_STATUS").toString().equalsIgnoreCase("Failed"))){
				return restoreFailed;
			} else {
				restoreFailed = true;
				return restoreFailed;
			}
		} 
		catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));		
		}
		return restoreFailed;
	}
	
	/**
	 * Method to get Active (running) Restores
	 */
	public static synchronized JSONObject getActiveRestores(){
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getActiveRestores()");    
		try
		{    
			JSONObject returnObject = new JSONObject();
			long activeResCount = 0;
			
			// Counts restores whose status equals "Running", including ones createFLR creates with
			// that status. synchronized locks the class object, and no other method here takes
			// that lock.
			Criteria cr1 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Running", 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", cr1);
			Iterator rowCounter = dataObject.getRows("RMPVMRestore");
			// The rows are counted by iterating through them, since only the total is returned. On
			// an exception the method returns null rather than a zero count.
			while(rowCounter.hasNext()){
				rowCounter.next();
				activeResCount ++;
			}
			returnObject.put("active",activeResCount);    
	
			return returnObject;
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	private static long dateToLong(String str) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long milliseconds = 0;
		try {
			Calendar cal = Calendar.getInstance();
			// The parse uses the calendar's current time zone, so the result is epoch milliseconds
			// for a local wall-clock time. A trailing fraction such as ".0" after the seconds is
			// left unread and does not cause an error.
			format.setTimeZone(cal.getTimeZone());
			Date date = format.parse(str);
			milliseconds = date.getTime();
		} catch (ParseException e) {
			// On a parse failure the result stays 0. That is never later than a non-negative
			// filter time, so the incremental or non-zero-schedule full backup is not listed.
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return milliseconds;
	}


	/**
	 * Method to get Server name
	 * @param iden, isSameHost
	 */
	public static String getServerName(long iden , boolean isSameHost){
		// When isSameHost is false, iden is a host id (VSPHERE_HOST_ID). When it is true, iden is
		// a VM id resolved through the VM's host. Both paths join the host to its server and
		// return null when no server row is found or the query fails.
		if(!isSameHost){
			try {
				Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), iden, 0);
				SelectQuery squery    			= new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));

				Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 
						Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), 0);
				Join join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", criteria1,2);
				squery.addJoin(join);

				squery.setCriteria(criteria);
				DataObject dobj = CommonUtil.getPersistence().get(squery);
				Row row = dobj.getFirstRow("RMPVirtualServerDetails");
				if(row == null) 
				{
					return null;
				}
				String locationOfVM = null;
				// A HOST_TYPE of 2 answers with the server's SERVER_NAME. Any other type answers
				// with the host row's HOST_NAME, or null if no host row is present.
				if(Integer.parseInt(row.get("HOST_TYPE").toString()) == 2)
				{
					locationOfVM = row.get("SERVER_NAME").toString();
				}
				else
				{
					row = dobj.getFirstRow("RMPVSPHEREDetails");
					if(row != null)
					{
						locationOfVM = row.get("HOST_NAME").toString();
					}
				}
				return locationOfVM;
			} catch (Exception ex) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
				return null;
			}
		}else{

			try {
				// The VM id narrows the query to that VM's host through the RMPVMDetails join, and
				// the name is then chosen by HOST_TYPE in the same way as the host-id path.
				Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), iden, 0);
				SelectQuery squery   = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
				squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
				squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));

				Criteria crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), 0);
				Join join = new Join("RMPVSPHEREDetails", "RMPVMDetails", crit,2);
				squery.addJoin(join);

				crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 
						Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), 0);
				join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", crit,2);
				squery.addJoin(join);

				squery.setCriteria(criteria);
				DataObject dobj = CommonUtil.getPersistence().get(squery);
				Row row = dobj.getFirstRow("RMPVirtualServerDetails");
				if(row == null) 
				{
					return null;
				}
				String locationOfVM = null;
				if(Integer.parseInt(row.get("HOST_TYPE").toString()) == 2)
				{
					locationOfVM = row.get("SERVER_NAME").toString();
				}
				else
				{
					row = dobj.getFirstRow("RMPVSPHEREDetails");	
					if(row != null)
					{
						locationOfVM = row.get("HOST_NAME").toString();
					}
				}
				return locationOfVM;
			}
			catch (Exception ex) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
				return null;
			}
		}
	}
	
	/**
	 * Method to get failed VMs
	 * @param  restoreId
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, ArrayList> getFailedVMs(Long restoreId)
	{
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.getFailedVMs() restoreId "+restoreId);
		Hashtable<String, ArrayList> returnValue	= new Hashtable<String, ArrayList>();
		ArrayList<Long> failedVMs					= new ArrayList<Long>();
		ArrayList<String> failureReason				= new ArrayList<String>();
		boolean commonfailure						= false;
		try
		{
			JSONArray restoreSteps					= getRestoreHistorySteps(restoreId).getJSONArray("historyDetails");
			// Steps come back sorted by VM_ID, so the last entry has the highest VM_ID. If that
			// entry's VM_ID is Long.MAX_VALUE and its message mentions a busy server, the whole
			// restore is treated as a common failure.
			if(restoreSteps.length()>0 && Long.parseLong(restoreSteps.getJSONObject(restoreSteps.length()-1).get("VM_ID").toString())==Long.MAX_VALUE && restoreSteps.getJSONObject(restoreSteps.length()-1).getString("MESSAGE").contains("Server is busy with backup/restore tasks"))
			{
				commonfailure=true;
			}
			for(int i=0;i<restoreSteps.length();i++)
			{
				JSONObject restoreStep =restoreSteps.getJSONObject(i);
				// A VM counts as failed when it has a status-0 step with a real VM id, meaning
				// neither 0 nor Long.MAX_VALUE, and each VM is added once. failedVMs and
				// failureReason grow together, so their indexes stay aligned.
				if(Integer.parseInt(restoreStep.get("RESTORE_STEP_STATUS").toString())==0 && Long.parseLong(restoreStep.get("VM_ID").toString())!=0 && Long.parseLong(restoreStep.get("VM_ID").toString())!=Long.MAX_VALUE && !failedVMs.contains(Long.parseLong(restoreStep.get("VM_ID").toString())))
				{
					failedVMs.add(Long.parseLong(restoreStep.get("VM_ID").toString()));
					if(!commonfailure)
					{
						failureReason.add("Restoration not started for this vm");
					}
					else
					{
						failureReason.add(restoreStep.getString("MESSAGE"));
					}
				}
			}
			// When no VM step failed, every VM listed by getRestoredVmList is returned as failed,
			// with a reason chosen by restore type. Example: a restore of VMs 11 and 12 with no
			// failing VM step gives [11, 12].
			if(failedVMs.size()==0)
			{
				JSONArray vmDetailsArray = getRestoredVmList(restoreId).getJSONArray("vmDetails");
			for(int i=0; i<vmDetailsArray.length(); i++)
			{
				failedVMs.add(Long.parseLong(vmDetailsArray.getJSONObject(i).get("vmid").toString()));
				// This compares the restore type with 3.
				if(getRestoreType(restoreId)==3)
				{
					failureReason.add("Migration has for this vm");
				}
				else
				{
					failureReason.add("Restoration not started for this vm");
				}
			}
			}
		}
		catch(Exception ex)
		{
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		// After an exception, whatever had been collected is still returned, so the two lists may
		// be partial but stay the same length.
		LogWriter.virtual.info("returning  failedVMs "+failedVMs+")");

		returnValue.put("failedVMs", failedVMs);
		returnValue.put("failureReason", failureReason);
		return returnValue;
	}
	
	/**
	 * Method to obtain common restore failure error message
	 * @param restoreId
	 */
	public static String getCommonRestoreFailureErrorMessage(Long restoreId){
		// The fixed text is returned when no general step has failed or the steps cannot be read.
		String errorMessage="Restore failed due to an unexpected error.";
		try{
			JSONArray restoreSteps=getRestoreHistorySteps(restoreId).getJSONArray("historyDetails");
			for(int i=0;i<restoreSteps.length();i++)
			{
				JSONObject restoreStep =restoreSteps.getJSONObject(i);
				// The first status-0 step with VM_ID 0 or Long.MAX_VALUE supplies the message.
				// Because steps are sorted by VM_ID, a VM-0 step is found before a Long.MAX_VALUE
				// one.
				if((Long.parseLong(restoreStep.get("VM_ID").toString())==0 || Long.parseLong(restoreStep.get("VM_ID").toString())==Long.MAX_VALUE) && Integer.parseInt(restoreStep.get("RESTORE_STEP_STATUS").toString())==0)
				{
					errorMessage= restoreStep.getString("MESSAGE");
					return errorMessage;
				}
			}
		}catch(Exception e)
		{
			LogWriter.virtual.severe("VirtualRestoreServerUtil.getCommonRestoreFailureErrorMessage: "+LogWriter.getStackTrace(e));
		}
		return errorMessage ;
	}
	
	private static long getVMCount(long restoreId) {
		try{

			Criteria crit = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
			DataObject dataObj  = CommonUtil.getPersistence().get("RMPVMRestore", crit);
			Row restoreRow = dataObj.getRow("RMPVMRestore");
			int resType = Integer.parseInt(restoreRow.get("RESTORE_TYPE_INT").toString());
			// The branch mirrors getRestoredVmList. Types 4, and 3 in environment 2, count rows of
			// rmplivemigratevmslist, and every other type counts rows of RMPVMsRestoredList.
			if(resType == 4 || 
					(resType == 3 && VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreId) == 2 )){

				{    
					{
						Criteria criteria = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, 0);
						DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria);
						Iterator rowCounter = dataObject.getRows("rmplivemigratevmslist");
						long vmCount = 0;
						while(rowCounter.hasNext()){
							rowCounter.next();
							vmCount ++;
						}

						return vmCount;
					}    
				}        
			}else{  
				Criteria criteria = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("RMPVMsRestoredList", criteria);
				Iterator rowCounter = dataObject.getRows("RMPVMsRestoredList");
				long vmCount = 0;
				while(rowCounter.hasNext()){
					rowCounter.next();
					vmCount ++;
				}

				return vmCount;
			}

		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		// A missing restore row or any failure gives a count of 0.
		return 0;
	}
	
	/**
	 * Method to send info for RMPME tracker data for virtual environment 
	 * @param virtualEnvironment
	 */
	public static JSONObject updataMEtrackerData(int virtualEnvironment){
		LogWriter.virtual.info("API called: VirtualRestoreServerUtil.updataMEtrackerData("+virtualEnvironment+")");    
		JSONObject trackedData = new JSONObject();
		try{
			// Aggregates every restore of one virtual environment into counts and a success
			// percentage.
			SelectQueryImpl squery          = new SelectQueryImpl(Table.getTable("RMPVMRestore"));

			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER", "RESTORE_IDENTIFIER"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_LABEL", "RESTORE_LABEL"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT", "RESTORE_TYPE_INT"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID", "RESTORE_HOST_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_STATUS", "RESTORE_STATUS"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME", "SERVER_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID", "SERVER_ID"));

			// Both joins may leave the server columns null. A null SERVER_ID in column 7 is
			// counted below as a same-host restoration.
			Join join1          = new Join("RMPVMRestore", "RMPVSPHEREDetails",
					new String[] { "RESTORE_HOST_ID" }, new String[] { "VSPHERE_HOST_ID" }, 1);

			squery.addJoin(join1);
			squery.addJoin(new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails",
					new String[] { "SERVER_ID" }, new String[] { "SERVER_ID" }, 1));

			SortColumn sortcol = new SortColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"),false);
			squery.addSortColumn(sortcol);

			Range range       = new Range(1,-1);
			squery.setRange(range);
			
			// The range and criteria cover every restore of the given environment, not just one
			// page.
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), virtualEnvironment, 0);
			squery.setCriteria(criteria);

			CustomViewRequest cvRequest     = new CustomViewRequest(squery);
			CustomViewManager cvManager     = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData               = cvManager.getData(cvRequest);
			CVTableModel model              = (CVTableModel)viewData.getModel();
			int rowcount                    = model.getRowCount();

			int restoreSuccess              = 0;
			int restoreFailed               = 0;
			int diskRestore                 = 0;
			int fullRestore                 = 0;
			int vmsRestored					= 0;
			int sameHostRestoration         = 0;
			int revert                 		= 0;

			for(int i=0;i<rowcount;i++){
				// Only types 1, 2 and 3 feed the success percentage, so restoreSuccess counts
				// only rows of those types whose status is Success.
				if(model.getValueAt(i, 2).equals(1))
				{
					fullRestore++;
				}
				else if(model.getValueAt(i, 2).equals(2))
				{
					diskRestore ++;
				}
				else if(model.getValueAt(i, 2).equals(3)){
					revert++;
				}
				// getVMCount runs once per restore row, so the total number of VMs restored costs
				// one extra query for each row.
				vmsRestored =  (int) (vmsRestored + (getVMCount( (Long) model.getValueAt(i,0) )));
				// A restore with no server row joined is counted as a same-host restoration.
				if(model.getValueAt(i, 7) == null){
					sameHostRestoration++;
				}
				String restoreStatus    = (model.getValueAt(i, 5).toString());
				if(restoreStatus.equalsIgnoreCase("Success"))
				{
					if(model.getValueAt(i, 2).equals(1) || model.getValueAt(i, 2).equals(2) || model.getValueAt(i, 2).equals(3))
					{
						restoreSuccess++;
					}
				}
				else
				{ 
					restoreFailed++;
				}
			}
			// Example: 3 full, 1 disk and 0 revert restores, 3 of which succeeded, give 300 / 4 =
			// 75.
			float restoreSuccessPercent=0;
			// The guard keeps the percentage at 0 when there are no type 1–3 restores. Without it,
			// float 0/0 would give NaN rather than throw.
			if(diskRestore+revert+fullRestore>0){
			restoreSuccessPercent = ((float) (restoreSuccess *100))/(diskRestore+revert+fullRestore);
			}
			// The percentage is formatted with at most two decimals; for instance 2 successes out
			// of 3 prints "66.67".
			DecimalFormat deciFormat    = new DecimalFormat("##.##");
			
			trackedData.put("restore_success_percentage", deciFormat.format(restoreSuccessPercent));
			trackedData.put("full_restore", fullRestore);
			trackedData.put("disk_restore", diskRestore);
			trackedData.put("vms_restored", vmsRestored);
			trackedData.put("same_host_restoration", sameHostRestoration);
		}
		catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return trackedData;
	}
	
	public static void setOperationOrder(Long vmId)
	{
		LogWriter.virtual.info("API called: HVRestoreServer.setOperationOrder("+vmId+")");
		try
		{
			// Every backup-object row of the VM has OPERATION_ORDER and FULL_BACKUP_VM_IDENTIFIER
			// set to null. A single update writes all of those changes together.
			Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0);
			DataObject dataObject    = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria1);
			Row updateRow;
			Iterator rowIterator       = dataObject.getRows("RMPVirtualBackupObjects", criteria1);
			while (rowIterator.hasNext()) {
				updateRow = (Row) rowIterator.next();                     
				updateRow.set("OPERATION_ORDER", null);                   
				updateRow.set("FULL_BACKUP_VM_IDENTIFIER", null);                   
				dataObject.updateRow(updateRow);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (final Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Creates a file level restore entry and records the details (mounted path, name, size)
	 * of the selected files in the transaction table.
	 * @param backupVMIdFlr
	 * @param resLabel
	 * @param resType
	 * @param isSameHost
	 * @param flrType
	 * @param listOfFiles
	 * @param powerstatus
	 * @param initiator
	 * @param destinationPath
	 * @param vEnvironment
	 * @return JSONObject
	 *
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createFLR(final Long backupVMIdFlr, final String resLabel, final Integer resType,
			final Boolean isSameHost, final Long flrType,
			final JSONArray listOfFiles, final Boolean powerstatus,
			final String initiator , final String destinationPath, final int vEnvironment) {
		LogWriter.virtual
		.info("API called: VMRestoreServer.createFLR("
				+ resLabel + "," + resType + "," + isSameHost + ","
				+ flrType + "," + listOfFiles.toString() + ","
				+ powerstatus + "," + initiator + "," + destinationPath +")");
		final JSONObject status = new JSONObject();
		final Date date = new Date();
		final Timestamp resTime = new Timestamp(date.getTime());
		try {


			// The flrType is stored in the options and also in RESTORE_HOST_ID.
			// getAllRestoreDetails reads it back from there to describe the destination of type-5
			// restores.
			final RestoreOptions restoreOptions = new RestoreOptions();
			restoreOptions.setFlrType(flrType);


			final DataObject dataObject         = CommonUtil.getPersistence().constructDataObject();
			final DataObject dataObjectin       = CommonUtil.getPersistence().constructDataObject();
			final Row row                       = new Row("RMPVMRestore");
			row.set("RESTORE_LABEL", resLabel);
			row.set("RESTORE_TIME", resTime);
			row.set("RESTORE_DURATION", 0L);
			row.set("VIRTUAL_ENVIRONMENT", vEnvironment);
			row.set("RESTORE_TYPE_INT", resType);
			row.set("RESTORE_TYPE", false);
			row.set("IS_SAME_HOST", isSameHost);
			row.set("RESTORE_HOST_ID", flrType);
			// The restore is created directly as "Running", so getActiveRestores counts it right
			// away.
			row.set("RESTORE_STATUS", "Running");
			row.set("OPTIONS", restoreOptions.getOptions());
			row.set("RESTORE_MESSAGE", "The restoration has been started.");
			row.set("POWER_ON_STATUS", powerstatus);
			row.set("INITIATOR", initiator);

			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// The value read by column index 1 after the add is used as the new restore's id for
			// the file list and the steps.
			final Long resId = (Long) row.get(1);
			
			JSONArray finalFileList = new JSONArray();
			
			// The file-level row is first stored with an empty list, "[]". While file sizes are
			// being measured, getFlrFilesCount reports 0 and getFLRDestination already returns the
			// path.
			Row innerrow = new Row("RMPFileLevelRestoreList");
			innerrow.set("RESTORE_IDENTIFIER",resId);
			innerrow.set("FILES_LIST", finalFileList.toString());
			innerrow.set("DESTINATION_PATH", destinationPath);
			innerrow.set("BACKUP_VM_IDENTIFIER", backupVMIdFlr);

			dataObjectin.addRow(innerrow);
			CommonUtil.getPersistence().add(dataObjectin);
			
			
			Date tempDate = new Date();

			// Opens a running step under FLR_VM_ID and keeps its id so the step can be closed
			// below with the measured duration.
			long stepId = addRestoreHistorySteps(resId, "Obtaining file properties of the selected files", 0L, -1,
					"Obtaining file properties of the selected files", VirtualConstants.FLR_VM_ID, 0L,false);

			for (int i = 0; i < listOfFiles.length(); i++) {
				final JSONObject fileDetails = listOfFiles.getJSONObject(i);
				fileDetails.get("folderPath");
				String localFilePath = fileDetails.get("folderPath").toString();
				String actualFilePath = fileDetails.get("folderUncPath").toString();

				// The size is measured on the local mounted path, while the name recorded is the
				// UNC path. A directory's size is computed over its contents.
				final Long sizeOfFile = VMRepositoryServer.directorySize(new File(localFilePath).toPath());

				final JSONObject fileDetail = new JSONObject();

				fileDetail.put("mountedPath", localFilePath);
				fileDetail.put("name", actualFilePath);
				fileDetail.put("size", sizeOfFile);

				finalFileList.put(fileDetail);
			}

			// The same row object is updated with the full list, so the stored FILES_LIST changes
			// from "[]" to the measured entries.
			innerrow.set("RESTORE_IDENTIFIER",resId);
			innerrow.set("FILES_LIST", finalFileList.toString());
			innerrow.set("DESTINATION_PATH", destinationPath);
			innerrow.set("BACKUP_VM_IDENTIFIER", backupVMIdFlr);
			
			dataObjectin.updateRow(innerrow);
			CommonUtil.getPersistence().update(dataObjectin);

			// The duration is the wall-clock milliseconds since tempDate. A value under 1000 is
			// raised to 1000 by the update path.
			addRestoreHistorySteps(resId, "Querying files finished", new Date().getTime() - tempDate.getTime(), 1,
					"Querying files finished", VirtualConstants.FLR_VM_ID, stepId,false);
			
			// restoreId is returned only when the restore's status is not "Failed". An exception
			// leaves status empty, but rows already added stay in the database.
			if(VirtualRestoreServerUtil.isRestoreFailed(resId)){
				status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
				status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());
			} else {
				status.put("isSuccess", true);
				status.put("restoreId", resId);
			}

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "
					+ LogWriter.getStackTrace(e));
		}

		return status;
	}

	
	public static boolean isReparsePoint(String folderPath) {
		try
		{
			// Returns true only when the path's DOS attributes report a reparse point. Any other
			// outcome, including a non-DOS file system or an error, returns false.
			final Path path = Paths.get(folderPath);

			BasicFileAttributes attr = null;
			// NOFOLLOW_LINKS reads the attributes of the link or junction itself rather than of
			// its target.
			attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

			boolean isReparsePoint = false;
			
			// On file systems whose attributes are not DosFileAttributes there is no reparse flag
			// to read, so the answer is false.
			if(!(DosFileAttributes.class.isInstance(attr)))
			{
				return isReparsePoint;
			}
			else
			{
				try {
					// The public DosFileAttributes interface has no isReparsePoint, so the method
					// is looked up reflectively on the concrete attribute class and made
					// accessible. Any reflection failure answers false.
					Method meth = attr.getClass().getDeclaredMethod("isReparsePoint");
					meth.setAccessible(true);
			        isReparsePoint = (Boolean) meth.invoke(attr);
			        if(isReparsePoint)
			        {
			        	LogWriter.virtual.info("("+folderPath+") is a reparse point. ");
					}
					return isReparsePoint;
				} catch (Exception e) {
					LogWriter.virtual.severe("Exception in isReparsePoint() "+e.toString());
					return false;
				}
			}
			
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception in isReparsePoint() "+ex.toString());
			return false;
		}
	}
}
