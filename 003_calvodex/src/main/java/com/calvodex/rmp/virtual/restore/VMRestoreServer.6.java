package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.ProgressManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

// This file is one section of the VMRestoreServer class. It holds static helpers that
// read migration and restore history, step progress, and the lists of restored VMs.
// Members used here but declared in other sections:
//   private static String getServerName(long id, boolean isSameHost)
public class VMRestoreServer {
	
	/**
	 * Returns rows newest first by MIGRATION_IDENTIFIER, each with duration, formatted start time
	 * and status. Returns null if the read or any row conversion fails.
	 */
	public static JSONArray getMigrationHistory(Criteria criteria) {
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			dataObject.sortRows("RMPVMMigrationDetails",new SortColumn[] { new SortColumn("RMPVMMigrationDetails","MIGRATION_IDENTIFIER",false)});
			Iterator rowIterator = dataObject.getRows("RMPVMMigrationDetails");
			JSONArray scheduleHistoryArray = new JSONArray();
			long migrationIdentifier = 0,migrationduration;
			Long status; 
			Row row;
			while(rowIterator.hasNext()){
				JSONObject jSONObject = new JSONObject();
				row = (Row) rowIterator.next();
				migrationIdentifier = (long) row.get("MIGRATION_IDENTIFIER");
				migrationduration = (long) row.get("MIGRATION_DURATION");
				status = (Long)Long.parseLong(row.get("MIGRATION_STATUS").toString());
				// A new formatter is made for each row. SimpleDateFormat is not thread-safe, so it
				// must not be shared across threads.
				SimpleDateFormat pDate  = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
				// Long.parseLong never yields null, so migrationTime is always set here. A missing
				// start time throws instead, which makes the whole history null.
				Long migrationStartTime = (Long)Long.parseLong(row.get("MIGRATION_START_TIME").toString());
				Object migrationTime = null;
				if(migrationStartTime != null){
					migrationTime = pDate.format(new Date(migrationStartTime));
				}
				jSONObject.put("migrationidentifier",migrationIdentifier);
				jSONObject.put("migrationduration",migrationduration);
				jSONObject.put("migrationstarttime",migrationTime);
				jSONObject.put("status",status);
				scheduleHistoryArray.put(jSONObject);
            }
			return scheduleHistoryArray;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public static Long getRecentMigrationStatus(Long restoreIdentifier) {
		Long migrationStatus = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"RMPVMMigrationDetails", criteria);
			// Rows are sorted by MIGRATION_IDENTIFIER descending, so the first row belongs to the
			// newest migration, on the assumption that identifiers grow over time.
			dataObject.sortRows("RMPVMMigrationDetails",
					new SortColumn[] { new SortColumn(
							"RMPVMMigrationDetails",
							"MIGRATION_IDENTIFIER", false) });
			// Returns -5 when the restore has no migration rows, so callers can tell "never
			// migrated" apart from null, which means the lookup threw.
			if(dataObject.isEmpty())
				return -5L;
			Row row = dataObject.getFirstRow("RMPVMMigrationDetails");
			return (Long) row.get("MIGRATION_STATUS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return migrationStatus;
	}
	
	public static Long getLastMigrationIdentifier(Long restoreIdentifier) {
		Long migrationIdentifier = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			dataObject.sortRows("RMPVMMigrationDetails",
					new SortColumn[] { new SortColumn("RMPVMMigrationDetails",
									"MIGRATION_IDENTIFIER", false) });
			// Returns -1 when the restore has no migration rows, and null when the lookup throws.
			if(dataObject.isEmpty())
				return -1L;
			Row row = dataObject.getFirstRow("RMPVMMigrationDetails");
			return (Long) row.get("MIGRATION_IDENTIFIER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return migrationIdentifier;
	}
	
	/**
	 * Builds the step list for one migration, ordered by TIME_STAMP ascending, with a PROGRESS
	 * value worked out for each step.
	 */
	public static JSONObject getMigrationHistorySteps(Long migrationIdentifier) {
		JSONObject selectedValue = new JSONObject();
		JSONArray historyList = new JSONArray();
        try {
		            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVirtualMigrationSteps"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "UNIQUE_ID"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_DURATION"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_STATUS"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "VM_ID"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_MESSAGE"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "TIME_STAMP"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "DETERMINATE"));
		            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualMigrationSteps", "TIME_STAMP"), true);
		            squery.addSortColumn(sortCol);
		            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_IDENTIFIER"), migrationIdentifier, 0);
		            squery.setCriteria(criteria);
		            // Range(1, 0) starts at the first row. It relies on the view layer treating a
		            // count of 0 as no limit, so that every step is returned.
		            Range range = new Range(1, 0);
		            squery.setRange(range);
		            CustomViewRequest cvRequest = new CustomViewRequest(squery);
		            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		            ViewData viewData = cvManager.getData(cvRequest);
		            CVTableModel model = (CVTableModel) viewData.getModel();
		            int rowcount = model.getRowCount();
		            int migrationStatus;
		            Timestamp timeStaMp;
		            SimpleDateFormat pDate = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		            for (int i = 0; i < rowcount; i++) {
		                migrationStatus = Integer.parseInt(model.getValueAt(i, 3).toString());
		                JSONObject historyDetails = new JSONObject();
		                long stepId = (Long.parseLong(model.getValueAt(i, 0).toString()));
		                // Live progress is asked for only when a step is still running (-1) and
		                // marked determinate. The process is looked up under "RESTORE" using the
		                // step's UNIQUE_ID. If that lookup fails, progress falls back to 0 and the
		                // row is still reported.
		                if(migrationStatus == -1 && Boolean.parseBoolean(model.getValueAt(i, 7).toString())){
		                	try{
		                		historyDetails.put("PROGRESS", ProgressManager.getProgressManager().getProcess("RESTORE",stepId).getProgress());
		                	}catch(Exception e){
		                		historyDetails.put("PROGRESS", 0);
		                	}
		                }else if(migrationStatus == 1){
		                	historyDetails.put("PROGRESS", 100);
		                }else{
		                	historyDetails.put("PROGRESS", 0);
		                }
		                historyDetails.put("MIGRATION_STEP", model.getValueAt(i, 1).toString());
		                historyDetails.put("MIGRATION_DURATION", model.getValueAt(i, 2).toString());
		                historyDetails.put("MIGRATION_STEP_STATUS", migrationStatus);
		                historyDetails.put("VM_ID", model.getValueAt(i, 4).toString());
		                historyDetails.put("MESSAGE", model.getValueAt(i, 5).toString());
		                // TIME_STAMP holds epoch milliseconds. It is parsed from its string form
		                // and then formatted as "MMM-dd-yyyy HH:mm:ss" in the JVM's default time
		                // zone.
		                timeStaMp = new Timestamp(Long.parseLong(model.getValueAt(i, 6).toString()));
		                historyDetails.put("DETERMINATE",Boolean.parseBoolean(model.getValueAt(i, 7).toString()));
		                historyDetails.put("TIME_STAMP",pDate.format(timeStaMp));
		                historyList.put(historyDetails);
		            }
		    // "isSuccess" is only added when the query and every row succeed. On any exception the
		    // caller gets an empty object with no keys.
		    selectedValue.put("isSuccess",true);
		    selectedValue.put("historyDetails", historyList);
		    selectedValue.put("historyCount", historyList.length());
        } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return selectedValue;
	}
	
	/**
	 * Builds the step list for one restore, across all of its VMs.
	 */
	public static JSONObject getRestoreHistorySteps(Long restoreIdentifier) {
		JSONObject selectedValue = new JSONObject();
		JSONArray historyList = new JSONArray();
		 try {
		            SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("RMPVirtualRestoreSteps"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "UNIQUE_ID"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_DURATION"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_STATUS"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_MESSAGE"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "TIME_STAMP"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "DETERMINATE"));
		            // Steps are sorted by VM_ID first and then by TIME_STAMP, so each VM's steps
		            // come out together in time order.
		            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), true);
		            selQuery.addSortColumn(sortCol);
		            sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps", "TIME_STAMP"), true);
		            selQuery.addSortColumn(sortCol);
		            Criteria crit1 = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
		            selQuery.setCriteria(crit1);
		            Range range = new Range(1, 0);
		            selQuery.setRange(range);
		            CustomViewRequest cvRequest = new CustomViewRequest(selQuery);
		            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		            ViewData viewData = cvManager.getData(cvRequest);
		            CVTableModel model = (CVTableModel) viewData.getModel();
		            int rowcount = model.getRowCount();
		            int restoreStatus;
		            Timestamp timeStaMp;
		            SimpleDateFormat pDate = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		            for (int i = 0; i < rowcount; i++) {
		                restoreStatus = Integer.parseInt(model.getValueAt(i, 3).toString());
		                JSONObject historyDetails = new JSONObject();
		                long stepId = (Long.parseLong(model.getValueAt(i, 0).toString()));
		                // The same progress rule applies as for migration steps: live progress
		                // only for running determinate steps, 100 for status 1, and 0 otherwise or
		                // when the process lookup fails.
		                if(restoreStatus == -1 && Boolean.parseBoolean(model.getValueAt(i, 7).toString())){
		                	try{
		                		historyDetails.put("PROGRESS", ProgressManager.getProgressManager().getProcess("RESTORE",stepId).getProgress());
		                	}catch(Exception e){
		                		historyDetails.put("PROGRESS", 0);
		                	}
		                }else if(restoreStatus == 1){
		                	historyDetails.put("PROGRESS", 100);
		                }else{
		                	historyDetails.put("PROGRESS", 0);
		                }
		                historyDetails.put("RESTORE_STEP", model.getValueAt(i, 1).toString());
		                historyDetails.put("RESTORE_DURATION", model.getValueAt(i, 2).toString());
		                historyDetails.put("RESTORE_STEP_STATUS", restoreStatus);
		                historyDetails.put("VM_ID", model.getValueAt(i, 4).toString());
		                historyDetails.put("MESSAGE", model.getValueAt(i, 5).toString());
		                timeStaMp = new Timestamp(Long.parseLong(model.getValueAt(i, 6).toString()));
		                historyDetails.put("DETERMINATE",Boolean.parseBoolean(model.getValueAt(i, 7).toString()));
		                historyDetails.put("TIME_STAMP",pDate.format(timeStaMp));
		                historyList.put(historyDetails);
		            }
		    selectedValue.put("isSuccess",true);
		    selectedValue.put("historyDetails", historyList);
		    selectedValue.put("historyCount", historyList.length());
        } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return selectedValue;
	}
	
	/**
	 * Lists the VMs restored by a restore. Type-4 restores are read from the live-migrate table,
	 * and all other types from RMPVMsRestoredList joined to the backup and restore tables.
	 */
	public static JSONObject getRestoredVmList(Long restoreId) {
	    LogWriter.virtual.info("API called: VMRestoreServer.getRestoredVmList(" + restoreId + ")");
	    JSONObject selectedValue = new JSONObject();
	    JSONArray vmList = new JSONArray();
	    try {
		try{
		    Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
		    DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
		    // This check is true whenever size() returns anything other than -1. An empty result
		    // may still pass it, in which case getFirstRow fails and the inner catch sends control
		    // to the joined query below.
		    if(dataObject.size("RMPVMRestore") != -1){
		    	Row row = dataObject.getFirstRow("RMPVMRestore");
		    	int resType = Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
			// Restore type 4 reads its VMs from rmplivemigratevmslist and returns early. Every VM
			// is given the same host name and "-" as its restore point, and "isFullRestore" is
			// always false on this path.
			if(resType == 4){
			    String serverName = getServerName(Long.parseLong(row.get("RESTORE_HOST_ID").toString()),false);
			    Criteria criteria1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, 0);
			    DataObject dataObject1 = CommonUtil.getPersistenceLite().get("rmplivemigratevmslist", criteria1);
			    Iterator iterator = dataObject1.getRows("rmplivemigratevmslist");
			    while(iterator.hasNext()){
				JSONObject vmDetails = new JSONObject();
				Row row1 = (Row)iterator.next();
				vmDetails.put("nameOfVm", row1.get("NEW_VM_NAME"));
				vmDetails.put("vmid", row1.get("VM_ID"));
				vmDetails.put("resPointofVM", "-");
				vmDetails.put("locationOfVM", serverName);
				vmList.put(vmDetails);
			    }
			    selectedValue.put("destHostId",row.get("RESTORE_HOST_ID"));
			    selectedValue.put("isFullRestore",false);
			    selectedValue.put("isSuccess",true);
			    selectedValue.put("vmDetails", vmList);
			    selectedValue.put("vmCount", vmList.length());
			    return selectedValue;
			}
		    }
		}catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMsRestoredList"));
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","NEW_VM_NAME"));
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","RESTORED_POINT"));
	        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","VM_ID"));
	        sq.addSelectColumn(Column.getColumn("RMPVMRestore","RESTORE_HOST_ID"));
	        sq.addSelectColumn(Column.getColumn("RMPVMRestore","RESTORE_TYPE_INT"));
	        // This is selected under the alias RESTORE_BACKUP_VM_IDENTIFIER and read back as
	        // column 5. The positions 0 to 5 used below follow the order in which columns are
	        // added here.
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","BACKUP_VM_IDENTIFIER","RESTORE_BACKUP_VM_IDENTIFIER"));
	        // criteria
	        Criteria c = new Criteria(Column.getColumn("RMPVMsRestoredList","RESTORE_IDENTIFIER"), restoreId, 0);
	        sq.setCriteria(c);
	        // Join type 2 is used for both joins, so each restored row must match
	        // RMPVMBackedupDetails and RMPVMRestore on the given keys.
	        Join join = new Join("RMPVMsRestoredList","RMPVMBackedupDetails",new String[]{"BACKUP_VM_IDENTIFIER"},new String[]{"BACKUP_VM_IDENTIFIER"},2);
	        sq.addJoin(join);
	        Join join1 = new Join("RMPVMsRestoredList","RMPVMRestore",new String[]{"RESTORE_IDENTIFIER"},new String[]{"RESTORE_IDENTIFIER"},2);
	        sq.addJoin(join1);
	        SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), true);
	        sq.addSortColumn(sortCol);
		Range range = new Range(1, 0);
		sq.setRange(range);
	        CustomViewRequest cvRequest = new CustomViewRequest(sq);
	        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
	        ViewData viewData = cvManager.getData(cvRequest);
	        CVTableModel model = (CVTableModel) viewData.getModel();
	        int rowcount = model.getRowCount();
	        long destHostId = (long)0;
	        Boolean isFullRestore = false;
	        // isFullRestore comes from RESTORE_TYPE_INT in the first row only, and every row
	        // carries the same value through the join on RESTORE_IDENTIFIER. With no rows it stays
	        // false.
	        if(rowcount != 0)
	        	isFullRestore = (Integer.parseInt(model.getValueAt(0, 4).toString()) == 1);
	        for (int i = 0; i < rowcount; i++) {
	            JSONObject vmDetails = new JSONObject();
	            vmDetails.put("nameOfVm", model.getValueAt(i,0).toString());
	            vmDetails.put("resPointofVM", model.getValueAt(i,1).toString());
	            // The cast to Long assumes the view model returns VM_ID as a Long. Any other type
	            // throws, and the outer catch then returns a result without "isSuccess".
	            Long vmId1 = (Long)model.getValueAt(i, 2);
	            vmDetails.put("vmid",vmId1);
		    // A RESTORE_HOST_ID of 0 means there is no separate destination host, so the name is
		    // looked up from the VM id with the same-host flag set. Otherwise the destination host
		    // id is used, and the last nonzero id seen becomes "destHostId".
		    if((Long)model.getValueAt(i, 3) != (long)0){
			destHostId = (Long)model.getValueAt(i, 3);
			vmDetails.put("locationOfVM", getServerName((Long)model.getValueAt(i, 3),false));
		    }else{
			vmDetails.put("locationOfVM", getServerName(vmId1,true));
		    }
		    vmDetails.put("backupvmidentifier", Long.parseLong(model.getValueAt(i, 5).toString()));
	            vmList.put(vmDetails);
	        }
		selectedValue.put("destHostId",destHostId);
		selectedValue.put("isFullRestore",isFullRestore);
	    selectedValue.put("isSuccess",true);
	    selectedValue.put("vmDetails", vmList);
	    selectedValue.put("vmCount", vmList.length());
	    } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
	    }
	    return selectedValue;
	}
	
	/**
	 * A null argument yields the other one, and both null yields null. When both are present,
	 * criteria1.and(criteria2) is returned.
	 */
	public static Criteria combineCriteria(Criteria criteria1, Criteria criteria2) {
		Criteria criteria;
		// The non-short-circuit & evaluates both null checks. Since they have no side effects,
		// this gives the same result as &&.
		if ((criteria1 != null) & (criteria2 != null)) {
			criteria = criteria1;
			criteria = criteria.and(criteria2);
		} else if (criteria1 == null) {
			criteria = criteria2;
		} else {
			criteria = criteria1;
		}
		return criteria;
	}
	
}
