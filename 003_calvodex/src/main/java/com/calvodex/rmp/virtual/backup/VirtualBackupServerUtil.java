/*
 * Reads and writes the virtual-machine backup records: schedules, the VMs attached to each
 * schedule, one operation row per backup run, one detail row per VM backed up in a run, and per-VM
 * progress steps. Most results go back to callers as JSON. A run moves through the write methods
 * in order. populateBackupOperation creates the operation row and returns its generated
 * BACKUP_IDENTIFIER. That identifier is then passed to updateOperationOrder,
 * populateBackedupDetails and updateSteps. updateSteps first inserts a running step and later
 * updates that same step through the id the insert returned. deleteOldBackups applies the
 * retention count to the detail rows and operations that accumulate, while the read methods page,
 * summarise and classify the same tables for display and statistics.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.configuration.LicenseHandler;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.Backup;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.progressbar.ProgressManager;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields, so each call sees only what it reads from
 * the database at that moment. Most methods catch their own exceptions, log them and return null,
 * -1 or a partly filled or empty result instead of throwing, so callers must check for those
 * values.
 */
public class VirtualBackupServerUtil {

  /**
   * Returns one page of non-deleted backup schedules as {"total": n, "schedules": [...]}, newest
   * BACKUP_ID first. An empty backupIds array means no id filter. virtualCriteria is merged into
   * the filter as an extra restriction. Each returned row costs further queries for its VM count,
   * repository name and schedule frequency. Any failure, such as an unparsable cell or an OPTIONS
   * value without IS_SYNTHETIC, is logged and makes the whole call return null instead of a
   * partial page.
   */
  public static JSONObject getBackupDetails(JSONArray backupIds, int limit, int range, Criteria virtualCriteria) {
    JSONObject returnObject = new JSONObject();
    try {
      JSONObject ibscheduledetails = null;
      SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "BACKUP_ID", "BACKUP_ID"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "RETENTION_COUNT", "RETENTION_COUNT"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "REPOSITORY_ID", "REPOSITORY_ID"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME", "BACKUP_SCHEDULE_NAME"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "FORCE_PERIODIC_FB", "FORCE_PERIODIC_FB"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "STATUS", "STATUS"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "LAST_RUN_TIME", "LAST_RUN_TIME"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "SCHEDULE_ID", "SCHEDULE_ID"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "IS_ENCRYPTED", "IS_ENCRYPTED"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "OPTIONS", "OPTIONS"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "HEALTH_CHECK_SCHEDULE_ID", "HEALTH_CHECK_SCHEDULE_ID"));
      // Ids are collected as strings whatever their JSON type, so the IN filter below receives a
      // String array.
      ArrayList backupIdList = new ArrayList();
      Criteria criteria1 = null;
      // This deleted-flag filter is always applied, even when explicit ids are passed, so asking
      // for a deleted schedule's id returns nothing for it.
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
      if (backupIds.length() > 0) {
        for (int i = 0; i < backupIds.length(); i++) {
          backupIdList.add(backupIds.get(i).toString());
        }
        criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupIdList.toArray(new String[0]), QueryConstants.IN);
      }
      // combineCriteria runs even when criteria1 is still null, which happens when no ids were
      // given. The final filter is the id list, virtualCriteria and the deleted flag, whichever of
      // them exist.
      criteria1 = VirtualConfigurationServerUtil.combineCriteria(criteria1, virtualCriteria);
      squery.setCriteria(VirtualConfigurationServerUtil.combineCriteria(criteria1, criteria2));
      squery.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), false));
      // range is passed as the first Range argument and limit as the second. getScheduledVMs
      // passes (1, -1) to the same constructor to fetch its whole result.
      squery.setRange(new Range(range, limit));

      CustomViewRequest cvRequest = new CustomViewRequest(squery);
      // Running the query through the TableViewManager bean yields a CVTableModel. Its cells are
      // read below by position, in the order the select columns were added: 0 BACKUP_ID, 1
      // RETENTION_COUNT, 2 REPOSITORY_ID, 3 name, 4 FORCE_PERIODIC_FB, 5 STATUS, 6 LAST_RUN_TIME,
      // 7 SCHEDULE_ID, 8 IS_ENCRYPTED, 9 OPTIONS, 10 HEALTH_CHECK_SCHEDULE_ID. Adding or
      // reordering a select column shifts every index used in the loop.
      CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel) viewData.getModel();
      // "total" comes from the model's total record count, while the loop walks only getRowCount
      // rows.
      long totalcount = model.getTotalRecordsCount();
      int rowcount = model.getRowCount();
      returnObject.put("total", totalcount);
      JSONArray backupList = new JSONArray();
      for (int i = 0; i < rowcount; i++) {
        JSONObject backupInfo = new JSONObject();
        // Values are parsed from their string form, so the id, retention and repository columns
        // must be non-null. A null cell throws, and the method returns null.
        Long backupId = Long.parseLong(model.getValueAt(i, 0).toString());
        Long retentionCount = Long.parseLong(model.getValueAt(i, 1).toString());
        Long repositoryId = Long.parseLong(model.getValueAt(i, 2).toString());
        String backupScheduleName = model.getValueAt(i, 3).toString();
        boolean fbOn = Boolean.parseBoolean(model.getValueAt(i, 4).toString());
        boolean healthCheckOn = false;
        // Health check counts as on only for a positive HEALTH_CHECK_SCHEDULE_ID. For example, 0
        // or -1 gives false, and 12 gives true.
        if (Long.parseLong(model.getValueAt(i, 10).toString()) > 0) {
          healthCheckOn = true;
        }
        // getvmCount returns -1 if its own query fails, so vmcount can be -1 rather than a real
        // count.
        Long vmCount = VirtualBackupServerUtil.getvmCount(backupId);
        Long scheduleId = Long.parseLong(model.getValueAt(i, 7).toString());
        int enableDisableStatus = 0;
        // getStorageName yields a fixed explanatory text when the repository is disabled or
        // deleted, and null if its query fails. In the null case org.json drops the storagepath
        // key.
        String storagePath = getStorageName(repositoryId);
        SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
        // SCHEDULE_ID values 0 and -1 both mean the schedule has no calendar entry. In that case
        // frequencymask is left out and enabledisablestatus stays 0.
        if ((scheduleId.compareTo(0L) != 0) && (scheduleId.compareTo(-1L) != 0)) {
          // getScheduleFrequency returns null on failure. Putting null into a JSONObject removes
          // the key, so frequencymask can be absent even for a scheduled backup.
          ibscheduledetails = getScheduleFrequency(backupId);
          backupInfo.put("frequencymask", ibscheduledetails);
          enableDisableStatus = VMBackupScheduler.getEnableDisableScheduleStatus(scheduleId.longValue());
        }
        String status = model.getValueAt(i, 5).toString();
        Object lastRunTime = model.getValueAt(i, 6);
        // The cell is cast to Boolean and unboxed, so IS_ENCRYPTED must hold a non-null boolean.
        boolean isEncrypted = (Boolean) model.getValueAt(i, 8);

        // OPTIONS holds a JSON text. Only its IS_SYNTHETIC entry is read, and it is compared as a
        // string, so "true" in any letter case turns syntheticon on. A schedule with no OPTIONS
        // reports false.
        if (model.getValueAt(i, 9) != null) {
          JSONObject options = new JSONObject(model.getValueAt(i, 9).toString());
          backupInfo.put("syntheticon", Boolean.parseBoolean(options.get("IS_SYNTHETIC").toString()));
        } else {
          backupInfo.put("syntheticon", false);
        }
        // LAST_RUN_TIME is replaced in place by its "MMM-dd-yyyy HH:mm:ss" text, or by a readable
        // placeholder when the backup has never run. This way the JSON value is always a string.
        if (lastRunTime != null) {
          lastRunTime = timestampFormat.format((Timestamp) lastRunTime);
        } else {
          lastRunTime = "Backup has not yet been run";
        }
        backupInfo.put("backupid", backupId);
        backupInfo.put("enabledisablestatus", enableDisableStatus);
        backupInfo.put("backupschedulename", backupScheduleName);
        backupInfo.put("retentioncount", retentionCount);
        backupInfo.put("lastruntime", lastRunTime);
        backupInfo.put("storagepath", storagePath);
        backupInfo.put("storageid", repositoryId);
        backupInfo.put("activatefullbackup", fbOn);
        backupInfo.put("activatehealthcheck", healthCheckOn);
        backupInfo.put("status", status);
        backupInfo.put("scheduleid", scheduleId);
        backupInfo.put("vmcount", vmCount);
        backupInfo.put("isEncrypted", isEncrypted);
        backupList.put(backupInfo);
      }
      // "schedules" holds at most limit entries, in the descending BACKUP_ID order set on the
      // query.
      returnObject.put("schedules", backupList);
      return returnObject;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Counts the VM rows attached to a schedule that are not flagged deleted by walking the iterator
   * one row at a time. For example, three matching rows give 3. If the query fails, the method
   * returns -1 instead of a count.
   */
  private static long getvmCount(long backupId) {
    try {
      Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      Criteria cr2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", cr1.and(cr2));
      Iterator rowCounter = dataObject.getRows("RMPVirtualBackupObjects");
      long vmCount = 0;
      while (rowCounter.hasNext()) {
        vmCount++;
        rowCounter.next();
      }
      return vmCount;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return -1;
  }

  /**
   * Lists the VMs attached to a schedule with their host, size and server. It first collects
   * VM_IDs from the non-deleted RMPVirtualBackupObjects rows, then queries the vSphere host table
   * joined to VM details and to server details. Both joins are inner, so a VM whose host or server
   * row is missing is left out. On failure it returns whatever entries were built before the
   * error, possibly an empty array.
   */
  public static JSONArray getScheduledVMs(long backupId) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getScheduledVMs(" + backupId + ")");
    JSONArray retArray = new JSONArray();
    try {
      Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      Criteria cr2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", cr1.and(cr2));
      Iterator rowCounter = dataObject.getRows("RMPVirtualBackupObjects");
      ArrayList vmIds = new ArrayList();
      while (rowCounter.hasNext()) {
        Row row = (Row) rowCounter.next();
        // VM_ID is cast and unboxed, so every attached row must carry a VM id.
        long vmid = (Long) row.get("VM_ID");
        vmIds.add(vmid);
      }
      // The filter is on RMPVMDetails.VM_ID, the joined table, not on the base vSphere table.
      Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmIds.toArray(new Long[0]), QueryConstants.IN);
      SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
      squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID", "VHOSTID"));
      squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME", "HOST_NAME"));
      squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID", "VM_ID"));
      squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME", "VM_NAME"));
      squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_PROVISIONED_SIZE", "VM_PROVISIONED_SIZE"));
      squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_USED_SIZE", "VM_USED_SIZE"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID", "SERVER_ID"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME", "SERVER_NAME"));
      // The first join links each vSphere host to the VMs that reference it through
      // VSPHERE_HOST_ID. The second join links the host to its server through SERVER_ID.
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID", "VHOSTID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID", "VMHOSTID"), QueryConstants.EQUAL);
      Join join = new Join("RMPVSPHEREDetails", "RMPVMDetails", criteria1, Join.INNER_JOIN);
      squery.addJoin(join);
      criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID", "SID"), Column.getColumn("RMPVirtualServerDetails", "SERVER_ID", "VSID"), QueryConstants.EQUAL);
      join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", criteria1, Join.INNER_JOIN);
      squery.addJoin(join);

      squery.setCriteria(criteria);
      // Results are ordered by VM_ID ascending, so the array order is stable between calls.
      squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
      // Range(1, -1) requests the full result instead of a page.
      squery.setRange(new Range(1, -1));
      CustomViewRequest cvRequest = new CustomViewRequest(squery);
      CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel) viewData.getModel();

      // Cell indexes follow the select order: 0 host id, 1 host name, 2 VM id, 3 VM name, 4
      // provisioned size, 5 used size, 6 server id, 7 server name. The host name at index 1 is
      // selected but not copied into the JSON.
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        JSONObject vmInfo = new JSONObject();
        vmInfo.put("vmid", (long) model.getValueAt(i, 2));
        vmInfo.put("vspherehostid", Long.parseLong(model.getValueAt(i, 0).toString()));
        vmInfo.put("vmname", model.getValueAt(i, 3).toString());
        // Sizes are parsed with Float.parseFloat, so a non-numeric or null size cell ends the
        // loop, and only the earlier VMs are returned.
        vmInfo.put("provisionedsize", Float.parseFloat(model.getValueAt(i, 4).toString()));
        vmInfo.put("usedsize", Float.parseFloat(model.getValueAt(i, 5).toString()));
        vmInfo.put("servername", model.getValueAt(i, 7).toString());
        vmInfo.put("serverid", Long.parseLong(model.getValueAt(i, 6).toString()));
        retArray.put(vmInfo);
      }
    } catch (Exception ex) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
    }
    return retArray;
  }

  /**
   * Resolves a repository id to its name, but only when the repository is enabled and not deleted.
   * Otherwise it returns the fixed message set first. A query failure returns null rather than
   * that message.
   */
  private static String getStorageName(long repositoryId) {
    try {
      String repositoryName = "Repository has been deleted or disabled";
      Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
      criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ENABLED"), (Object) true, QueryConstants.EQUAL));
      criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), (Object) false, QueryConstants.EQUAL));
      DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", criteria);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("RMPStorageRepository");
        repositoryName = row.get("REPOSITORY_NAME").toString();
      }
      return repositoryName;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Attaches VMs to a schedule as new, non-deleted object rows. Each element of vmIds must be a
   * JSONObject with a "vmid" entry. All rows are built first and written by a single add call. A
   * malformed element therefore aborts the loop before the add, and no VM is attached. The failure
   * is only logged, not reported to the caller.
   */
  public static void insertRMPVirtualBackupObjects(Long backupId, JSONArray vmIds) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.insertRMPVirtualBackupObjects()");
    try {
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
      for (int i = 0; i < vmIds.length(); i++) {
        JSONObject vmId = (JSONObject) vmIds.get(i);
        Row insertrow = new Row("RMPVirtualBackupObjects");
        insertrow.set("BACKUP_ID", backupId);
        insertrow.set("VM_ID", Long.parseLong(vmId.get("vmid").toString()));
        insertrow.set("IS_DELETED", (Object) false);
        dataObject.addRow(insertrow);
      }
      // One persistence add for the whole batch rather than one per VM.
      CommonUtil.getPersistence().add(dataObject);
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
  }

  /**
   * Removes a schedule's link to any VM whose RMPVMDetails row is flagged deleted. The join
   * fetches both tables into one DataObject. Only the RMPVirtualBackupObjects rows are then marked
   * for deletion, and update writes that change back. The VM detail rows themselves are untouched.
   * On failure it logs and throws a new Exception that does not carry the original cause.
   */
  public static void updateRMPVirtualBackupObjects() throws Exception {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.updateRMPVirtualBackupObjects()");
    try {
      SelectQuery selectq = new SelectQueryImpl(Table.getTable("RMPVirtualBackupObjects"));
      selectq.addSelectColumn(new Column("RMPVirtualBackupObjects", "*"));
      selectq.addSelectColumn(new Column("RMPVMDetails", "*"));
      Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), Column.getColumn("RMPVMDetails", "VM_ID"), QueryConstants.EQUAL);
      Join join = new Join("RMPVirtualBackupObjects", "RMPVMDetails", cr1, Join.INNER_JOIN);
      selectq.addJoin(join);
      Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), true, QueryConstants.EQUAL);
      selectq.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistence().get(selectq);
      // A null criteria marks every fetched row of this table. The fetch was already limited to
      // links pointing at deleted VMs.
      dataObject.deleteRows("RMPVirtualBackupObjects", (Criteria) null);
      CommonUtil.getPersistence().update(dataObject);
    } catch (Exception ex) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
      throw new Exception();
    }
  }

  /**
   * Builds run history for the operation rows matched by the caller's criteria, newest
   * BACKUP_IDENTIFIER first. Each entry carries per-type VM counts taken from the detail rows of
   * that run. Returns null if any row fails, for example when BACKUP_DURATION or BACKUP_SIZE is
   * null, because both are unboxed.
   */
  public static JSONArray getBackupScheduleHistory(Criteria criteria) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getBackupScheduleHistory()");
    try {

      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
      // The sort is done in memory on the fetched DataObject, not in SQL, so the whole matched set
      // is loaded before ordering.
      dataObject.sortRows("RMPVirtualBackupOperation", new SortColumn[]{new SortColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER", false)});
      Iterator rowIterator = dataObject.getRows("RMPVirtualBackupOperation");
      JSONArray scheduleHistoryArray = new JSONArray();
      while (rowIterator.hasNext()) {
        JSONObject jSONObject = new JSONObject();
        Row row = (Row) rowIterator.next();
        long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
        long backupDuration = (Long) row.get("BACKUP_DURATION");
        long backupSize = (Long) row.get("BACKUP_SIZE");
        String status = row.get("BACKUP_STATUS").toString();
        SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
        // A null BACKUP_TIME stays null. Putting it into the JSON drops the "backuptime" key for
        // that run.
        Object backupTime = row.get("BACKUP_TIME");
        if (backupTime != null) {
          backupTime = timestampFormat.format((Timestamp) backupTime);
        }
        int fbCount = 0;
        int ibCount = 0;
        int hcbCount = 0;
        String backupType;
        // One extra query per run. A null result, returned when that lookup hits a
        // DataAccessException, just leaves all three counts at 0.
        JSONArray backedupdetails = VirtualBackupServerUtil.getBackedupDetails(backupIdentifier);
        if (backedupdetails != null) {
          for (int i = 0; i < backedupdetails.length(); i++) {
            backupType = backedupdetails.getJSONObject(i).get("backuptype").toString();
            // Classification of the VM backup types: FullBackup and MigrBackup count as full,
            // IncrBackup as incremental, and the two HealthCheck variants as health check. Any
            // other type is ignored. For example, [FullBackup, IncrBackup, HealthCheckIncrBackup]
            // gives fbcount 1, ibcount 1 and hcbcount 1.
            if (backupType.equalsIgnoreCase("FullBackup") || backupType.equalsIgnoreCase("MigrBackup")) {
              fbCount++;
            } else if (backupType.equalsIgnoreCase("IncrBackup")) {
              ibCount++;
            } else if (backupType.equalsIgnoreCase("HealthCheckFullBackup") || backupType.equalsIgnoreCase("HealthCheckIncrBackup")) {
              hcbCount++;
            }	//Count Health Check Backups
          }
        }
        jSONObject.put("backupidentifier", backupIdentifier);
        jSONObject.put("fbcount", fbCount);
        jSONObject.put("ibcount", ibCount);
        jSONObject.put("hcbcount", hcbCount);
        jSONObject.put("backuptime", backupTime);
        jSONObject.put("backupduration", backupDuration);
        jSONObject.put("backupsize", backupSize);
        jSONObject.put("status", status);
        scheduleHistoryArray.put(jSONObject);
      }
      return scheduleHistoryArray;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Returns every step row of one run, ordered by VM_ID, then TIME_STAMP, then UNIQUE_ID, so each
   * VM's steps are grouped in the order they were recorded. Each entry adds a progress percentage.
   * On failure the steps read so far are returned, which may be none.
   */
  public static JSONArray getBackupScheduleSteps(Long backupIdentifier) {
    JSONArray scheduleBackupStepsArray = new JSONArray();
    try {
      SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSteps"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSteps", "*"));
      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
      squery.setCriteria(criteria);
      List sortList = new ArrayList();
      SortColumn sortclmn = new SortColumn("RMPVirtualBackupSteps", "VM_ID", true);
      sortList.add(sortclmn);
      sortclmn = new SortColumn("RMPVirtualBackupSteps", "TIME_STAMP", true);
      sortList.add(sortclmn);
      sortclmn = new SortColumn("RMPVirtualBackupSteps", "UNIQUE_ID", true);
      sortList.add(sortclmn);
      squery.addSortColumns(sortList);
      DataObject dataObject = CommonUtil.getPersistence().get(squery);
      Iterator rowIterator = dataObject.getRows("RMPVirtualBackupSteps");
      // One formatter is created for the whole loop. SimpleDateFormat is not thread-safe, but this
      // instance is local to the call.
      SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");

      while (rowIterator.hasNext()) {
        JSONObject jSONObject = new JSONObject();
        Row row = (Row) rowIterator.next();
        Long stepId = (Long) row.get("UNIQUE_ID");
        String backupStep = row.get("BACKUP_STEP").toString();
        Long backupStepDuration = (Long) row.get("BACKUP_STEP_DURATION");
        // Status codes as used here and in updateSteps: -1 running, 1 finished, and 0 failed,
        // which getFailedMessages and getFailedVMs check for.
        int backupStatus = Integer.parseInt(row.get("BACKUP_STEP_STATUS").toString());
        String backupMessage = row.get("BACKUP_STEP_MESSAGE").toString();
        long vmId = (Long) row.get("VM_ID");
        boolean determinate = Boolean.parseBoolean(row.get("DETERMINATE").toString());
        jSONObject.put("determinate", determinate);
        jSONObject.put("stepid", stepId);
        // Live progress comes from the ProgressManager only for a running step marked determinate.
        // The lookup uses the "BACKUP" process type and the step's UNIQUE_ID, the same id
        // updateSteps returns on insert. If no process is registered or the lookup throws,
        // progress falls back to 0.
        if (backupStatus == -1 && determinate) {
          try {
            jSONObject.put("progress", ProgressManager.getProgressManager().getProcess("BACKUP", stepId).getProgress());
          } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            jSONObject.put("progress", 0);
          }
        } else if (backupStatus == 1) {
          jSONObject.put("progress", 100);
        } else {
          jSONObject.put("progress", 0);
        }
        jSONObject.put("backupstep", backupStep);
        jSONObject.put("backupstepduration", backupStepDuration);
        jSONObject.put("status", backupStatus);
        jSONObject.put("message", backupMessage);
        jSONObject.put("vmId", vmId);
        // TIME_STAMP holds epoch milliseconds, as written by updateSteps, so it is parsed as a
        // long and wrapped in a Timestamp for formatting.
        Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
        jSONObject.put("timestamp", timestampFormat.format(timestamp));
        scheduleBackupStepsArray.put(jSONObject);
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return scheduleBackupStepsArray;
  }

  /**
   * Fetches the Calendar row behind a scheduler SCHEDULE_ID. Returns null both when there is no
   * such row and when the query fails, so callers cannot tell the two apart.
   */
  public static Row getScheduleDetailsFromCalendar(long scheduleId) {
    try {
      SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
      query.addSelectColumn(Column.getColumn("Calendar", "*"));
      Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
      query.setCriteria(idCriteria);
      DataObject dobj = CommonUtil.getPersistence().get(query);
      if (dobj.isEmpty()) {
        return null;
      }
      return dobj.getFirstRow("Calendar");

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Describes up to three schedules of one backup in a single JSON object: incremental (plain
   * keys), full (fullbackup prefix) and health check (healthcheck prefix). A schedule id of 0
   * means that schedule is absent, and its keys are left out. Any other id must have a Calendar
   * row. If that row is missing or a schedule id column is null, an exception is thrown inside the
   * method and it returns null.
   */
  public static JSONObject getScheduleFrequency(long backupId) {
    try {
      // The "00" pattern pads to two digits. For example, 5 becomes "05" and 14 stays "14".
      DecimalFormat formatter = new DecimalFormat("00");
      SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "FB_SCHEDULE_ID"));
      squery.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "HEALTH_CHECK_SCHEDULE_ID"));
      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      squery.setCriteria(criteria);

      DataObject dataObject = CommonUtil.getPersistence().get(squery);
      // BACKUP_ID is assumed to match a row. The three ids are read as Long objects and compared
      // with compareTo below, so none of them may be null.
      Row row = dataObject.getFirstRow("RMPVirtualBackupSchedule");
      Long scheduleId = (Long) row.get("SCHEDULE_ID");
      Long fbScheduleId = (Long) row.get("FB_SCHEDULE_ID");
      Long hcScheduleId = (Long) row.get("HEALTH_CHECK_SCHEDULE_ID");
      JSONObject data = new JSONObject();
      if (scheduleId.compareTo(0L) != 0) {
        Row ibCalendarRow = VirtualBackupServerUtil.getScheduleDetailsFromCalendar(scheduleId);
        data.put("frequency", ibCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
        data.put("days", ibCalendarRow.get("DAY_OF_WEEK"));
        data.put("dates", formatter.format(ibCalendarRow.get("DATE_OF_MONTH")));
        // UNIT_OF_TIME decides how TIME_OF_DAY is read. Under "Hours" it is an hour of the day and
        // the minutes are fixed at "00". Under "Minutes" it counts minutes since midnight and is
        // split into two parts. For example, 570 gives hrs "09" and mins "30". Any other unit
        // replaces the frequency with "-" and adds no time keys.
        if (((String) ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
          data.put("hrs", formatter.format((Long) ibCalendarRow.get("TIME_OF_DAY")));
          data.put("mins", "00");
        } else if (((String) ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
          data.put("hrs", formatter.format((Long) ibCalendarRow.get("TIME_OF_DAY") / 60));
          data.put("mins", formatter.format((Long) ibCalendarRow.get("TIME_OF_DAY") % 60));
        } else {
          data.put("frequency", "-");
        }
      }
      if (fbScheduleId.compareTo(0L) != 0) {
        Row fbCalendarRow = VirtualBackupServerUtil.getScheduleDetailsFromCalendar(fbScheduleId);
        data.put("fullbackupfrequency", fbCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
        data.put("fullbackupdays", fbCalendarRow.get("DAY_OF_WEEK"));
        data.put("fullbackupdates", formatter.format(fbCalendarRow.get("DATE_OF_MONTH")));
        if (((String) fbCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
          data.put("fullbackuphrs", formatter.format((Long) fbCalendarRow.get("TIME_OF_DAY")));
          data.put("fullbackupmins", "00");
        } else if (((String) fbCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
          data.put("fullbackuphrs", formatter.format((Long) fbCalendarRow.get("TIME_OF_DAY") / 60));
          data.put("fullbackupmins", formatter.format((Long) fbCalendarRow.get("TIME_OF_DAY") % 60));
        } else {
          data.put("fullbackupfrequency", "-");
        }
      }
      if (hcScheduleId.compareTo(0L) != 0) {
        Row hcCalendarRow = VirtualBackupServerUtil.getScheduleDetailsFromCalendar(hcScheduleId);
        data.put("healthcheckfrequency", hcCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
        // For the health check schedule the day and date are cast to Integer before use, while the
        // other two branches pass the raw values.
        data.put("healthcheckdays", (Integer) hcCalendarRow.get("DAY_OF_WEEK"));
        data.put("healthcheckdates", formatter.format((Integer) hcCalendarRow.get("DATE_OF_MONTH")));
        if (((String) hcCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
          data.put("healthcheckhrs", formatter.format((Long) hcCalendarRow.get("TIME_OF_DAY")));
          data.put("healthcheckmins", "00");
        } else if (((String) hcCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
          data.put("healthcheckhrs", formatter.format((Long) hcCalendarRow.get("TIME_OF_DAY") / 60));
          data.put("healthcheckmins", formatter.format((Long) hcCalendarRow.get("TIME_OF_DAY") % 60));
        } else {
          data.put("healthcheckfrequency", "-");
        }
      }
      return data;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Reads one schedule's calendar ids and flags. "scheduleid" and the two booleans are always
   * present. "fbscheduleid" is added only when FORCE_PERIODIC_FB is true. "hcscheduleid" is added
   * only when the health check id is positive. Missing or unparsable columns make it return null.
   */
  public static JSONObject getScheduleId(long backupId) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getScheduleId()");
    try {
      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria);
      // getRow returns a row of the table from the DataObject, so a backup id without a schedule
      // row fails on the next line and yields null.
      Row row = dataObject.getRow("RMPVirtualBackupSchedule");
      JSONObject returnObject = new JSONObject();
      Long scheduleId = Long.parseLong(row.get("SCHEDULE_ID").toString());
      boolean fbOn = (Boolean) row.get("FORCE_PERIODIC_FB");
      Long hcscheduleId = Long.parseLong(row.get("HEALTH_CHECK_SCHEDULE_ID").toString());
      returnObject.put("scheduleid", scheduleId);
      returnObject.put("fbOn", fbOn);
      boolean healthCheckOn = false;
      if (hcscheduleId > 0) {
        healthCheckOn = true;
      }
      returnObject.put("healthCheckOn", healthCheckOn);
      if (fbOn) {
        Long fbScheduleId = Long.parseLong(row.get("FB_SCHEDULE_ID").toString());
        returnObject.put("fbscheduleid", fbScheduleId);
      }
      if (healthCheckOn) {
        returnObject.put("hcscheduleid", hcscheduleId);
      }
      return returnObject;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Maps a scheduler id back to its backup by matching either the incremental SCHEDULE_ID or the
   * full-backup FB_SCHEDULE_ID, so both kinds of schedule trigger resolve to the same backup.
   * HEALTH_CHECK_SCHEDULE_ID is not matched. Returns null when nothing matches or the query fails.
   */
  public static Long getBackupId(Long scheduleId) {
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "FB_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupSchedule", criteria1.or(criteria2));
      if (dataObject.isEmpty()) {
        return null;
      }
      Row backupScheduleRow = dataObject.getFirstRow("RMPVirtualBackupSchedule");
      return (Long) backupScheduleRow.get("BACKUP_ID");
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Lists the usable storage repositories as {"id": "Storage<id>", "value": name} pairs. For
   * example, repository 7 named Main becomes {"id": "Storage7", "value": "Main"}. An empty
   * repositoryIds array means no id filter. Rows whose IS_ES_STORAGE is true are always excluded.
   * Returns null on failure.
   */
  public static JSONArray getRepository(JSONArray repositoryIds, Criteria virtualCriteria) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getRepository()");
    try {
      Criteria criteria = null;
      ArrayList repositoryList = new ArrayList();
      if (repositoryIds.length() > 0) {
        for (int i = 0; i < repositoryIds.length(); i++) {
          repositoryList.add(repositoryIds.get(i).toString());
        }
        criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryList.toArray(new String[0]), QueryConstants.IN);
      }
      criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, virtualCriteria);

      // The IS_ES_STORAGE exclusion is appended to whatever filter exists, or used alone when
      // there is none, so it applies on every path.
      Criteria esStorageCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"),false, QueryConstants.EQUAL);
      if(criteria != null)
          criteria=criteria.and(esStorageCriteria);
      else
          criteria=esStorageCriteria;
      DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", criteria);
      Iterator repositoryIterator = dataObject.getRows("RMPStorageRepository");
      JSONArray repList = new JSONArray();

      while (repositoryIterator.hasNext()) {
        JSONObject repInfo = new JSONObject();
        Row repositoryRow = (Row) repositoryIterator.next();
        String repName = repositoryRow.get("REPOSITORY_NAME").toString();
        String repId = repositoryRow.get("REPOSITORY_ID").toString();
        Boolean isEnabled = (Boolean) repositoryRow.get("IS_ENABLED");
        Boolean isDeleted = (Boolean) repositoryRow.get("IS_DELETED");
        // The enabled and not-deleted checks run in Java after the fetch rather than in the query,
        // so disabled rows are still loaded but never returned.
        if (isEnabled && !isDeleted) {
          repInfo.put("id", "Storage" + repId);
          repInfo.put("value", repName);
          repList.put(repInfo);
        }
      }
      return repList;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Same selection and filtering as getRepository, but each entry also carries the repository
   * path, whether it is local, and the stored user name and password. It logs under the
   * getRepository name.
   */
  public static JSONArray getRepositoryForProxy(JSONArray repositoryIds, Criteria virtualCriteria) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getRepository()");
    try {
      Criteria criteria = null;
      ArrayList repositoryList = new ArrayList();
      if (repositoryIds.length() > 0) {
        for (int i = 0; i < repositoryIds.length(); i++) {
          repositoryList.add(repositoryIds.get(i).toString());
        }
        criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryList.toArray(new String[0]), QueryConstants.IN);
      }
      criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, virtualCriteria);

      Criteria esStorageCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"),false, QueryConstants.EQUAL);
      if(criteria != null)
          criteria=criteria.and(esStorageCriteria);
      else
          criteria=esStorageCriteria;
      DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", criteria);
      Iterator repositoryIterator = dataObject.getRows("RMPStorageRepository");
      JSONArray repList = new JSONArray();

      while (repositoryIterator.hasNext()) {
        JSONObject repInfo = new JSONObject();
        Row repositoryRow = (Row) repositoryIterator.next();
        String repName = repositoryRow.get("REPOSITORY_NAME").toString();
        String repId = repositoryRow.get("REPOSITORY_ID").toString();
        // These columns are read with toString before the enabled check. A null path, user name or
        // password on any fetched row, even a disabled one, throws, and the whole call returns
        // null.
        String repPath = repositoryRow.get("REPOSITORY_PATH").toString();
        Boolean isEnabled = (Boolean) repositoryRow.get("IS_ENABLED");
        Boolean isDeleted = (Boolean) repositoryRow.get("IS_DELETED");
        Boolean isLocal = (Boolean) repositoryRow.get("IS_LOCAL");
        String repUserName = repositoryRow.get("REPOSITORY_USERNAME").toString();
        String repPassword = repositoryRow.get("REPOSITORY_PASSWORD").toString();
        if (isEnabled && !isDeleted) {
          repInfo.put("id", "Storage" + repId);
          repInfo.put("value", repName);
          repInfo.put("isLocal", isLocal);
          repInfo.put("userName", repUserName);
          repInfo.put("passWord", repPassword);
          repInfo.put("repoPath", repPath);
          repList.put(repInfo);
        }
      }
      return repList;
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Moves a VM's position in its incremental chain for one schedule and returns the new value. An
   * IncrBackup adds one to OPERATION_ORDER. For example, 3 is stored and returned as 4. Any other
   * type resets it to 0 and returns 0. Returns -1 when the object row does not exist or the update
   * fails.
   */
  public static Long updateOperationOrder(long backupId, long vmId, String backupType) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.updateOperationOrder(" + backupId + "," + vmId + "," + backupType + ")");
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, QueryConstants.EQUAL);
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria1.and(criteria2));
      if (!dataObject.isEmpty()) {
        Row updateRow = dataObject.getFirstRow("RMPVirtualBackupObjects");
        long currentOperationOrder;
        if (backupType.equalsIgnoreCase("IncrBackup")) {
          // The stored value is parsed as an int and widened to long before being incremented and
          // written back as a long.
          currentOperationOrder = Integer.parseInt(updateRow.get("OPERATION_ORDER").toString());
          updateRow.set("OPERATION_ORDER", ++currentOperationOrder);
        } else {
          updateRow.set("OPERATION_ORDER", 0L);
          currentOperationOrder = 0L;
        }
        dataObject.updateRow(updateRow);
        // The change is persisted before the new order is returned, so a caller reading
        // getOperationOrder afterwards sees the same number.
        CommonUtil.getPersistence().update(dataObject);
        return currentOperationOrder;

      } else {
        LogWriter.virtual.info("No Such Row with BACKUP_ID AND VM_ID");

      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return -1l;
  }

  /**
   * Returns one {"backuptype": ...} object per detail row of a run. A row whose put fails is still
   * appended as an empty object, so the array length always equals the row count. Only
   * DataAccessException is caught here. It yields null, which getBackupScheduleHistory tolerates.
   */
  public static JSONArray getBackedupDetails(Long backupIdentifier) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getBackedupDetails(" + backupIdentifier + ")");
    try {
      JSONArray returnArray = new JSONArray();
      Criteria criteria = new Criteria(new Column("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
      Iterator rowIterator = dataObject.getRows("RMPVMBackedupDetails");

      while (rowIterator.hasNext()) {
        JSONObject returnObject = new JSONObject();
        Row row = (Row) rowIterator.next();
        try {
          returnObject.put("backuptype", row.get("BACKUP_TYPE"));
        } catch (JSONException ex) {
          LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        returnArray.put(returnObject);
      }
      return (returnArray);
    } catch (DataAccessException ex) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
    }
    return null;
  }

  /**
   * Records one VM's backup within a run as a detail row and returns its generated
   * BACKUP_VM_IDENTIFIER, or -1 on failure. For an IncrBackup, the chain link, order and star flag
   * are copied from the VM's RMPVirtualBackupObjects row, overriding the isStarBackup argument.
   * Other types store -1 for both FULL_BACKUP_VM_IDENTIFIER and OPERATION_ORDER.
   */
  public static long populateBackedupDetails(String operation, long vmId, long backupIdentifier, long backupId, JSONArray changedDetails, Long size, String backupType, Boolean isStarBackup, Boolean isEncrypted,
      String secretKey, boolean generateHash) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.populateBackedupDetails()");
    try {
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
      Row insertRow = new Row("RMPVMBackedupDetails");
      // Key generation is requested on the row before it is added. BACKUP_VM_IDENTIFIER is read
      // back from the same row after the add.
      DataAccess.generateValues(insertRow);
      insertRow.set("VM_ID", vmId);
      insertRow.set("BACKUP_IDENTIFIER", backupIdentifier);
      insertRow.set("BACKUP_SIZE", size);
      String changeInfoString = "";
      // A null changedDetails throws on toString, and CHANGE_INFO is stored as an empty string
      // instead.
      try {
        changeInfoString = changedDetails.toString();
      } catch (Exception e) {
        LogWriter.virtual.info("VIRTUALBACKUPSERVERUTIL : populateBackedupDetails changedDetails is NULL. Most probably since Hyper-V does not have changed details..!");
      }
      insertRow.set("CHANGE_INFO", changeInfoString);
      long fullbackupVMIdentifier = -1;
      Long operationOrder = -1L;
      // The IncrBackup test runs before the health check prefix is applied. A health-check
      // incremental therefore still takes its chain data from the object row. The row must exist,
      // because getFirstRow's result is used directly.
      if (backupType.equalsIgnoreCase("IncrBackup")) {
        Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), Long.valueOf(vmId), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), Long.valueOf(backupId), QueryConstants.EQUAL);
        DataObject dataObject2 = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria1.and(criteria2));
        Row row = dataObject2.getFirstRow("RMPVirtualBackupObjects");
        fullbackupVMIdentifier = Long.parseLong(row.get("FULL_BACKUP_VM_IDENTIFIER").toString());
        // OPERATION_ORDER is stored exactly as the object row holds it at this moment. Whether the
        // value is before or after the increment depends on whether updateOperationOrder ran first
        // for this VM and schedule.
        operationOrder = Long.parseLong(row.get("OPERATION_ORDER").toString());
        isStarBackup = (Boolean) row.get("IS_STAR_BACKUP");
      }

      //for add on healthcheck
      if (operation.equalsIgnoreCase("HealthCheckBackup")) {
        // Produces the combined types that the history and retention code compare against. For
        // example, "FullBackup" becomes "HealthCheckFullBackup".
        backupType = "HealthCheck" + backupType;
      }

      insertRow.set("BACKUP_TYPE", backupType);
      insertRow.set("IS_STAR_BACKUP", isStarBackup);// Set the status correspondingly
      insertRow.set("FULL_BACKUP_VM_IDENTIFIER", fullbackupVMIdentifier);	//Set the full backup identifier
      insertRow.set("OPERATION_ORDER", operationOrder);	//Set the order
      insertRow.set("IS_ENCRYPTED", isEncrypted);
      insertRow.set("SECRETKEY", secretKey);
      insertRow.set("HASH_GENERATED", generateHash);
      dataObject.addRow(insertRow);
      CommonUtil.getPersistence().add(dataObject);
      return ((Long) insertRow.get("BACKUP_VM_IDENTIFIER")).longValue();
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return -1;
  }

  /**
   * Stamps the schedule's LAST_RUN_TIME with the current time. Only DataAccessException is caught,
   * and it is logged through java.util.logging instead of LogWriter.
   */
  public static void updateLastRunTime(long backupId) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.updateLastRunTime()");
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria1);
      Row updateRow = dataObject.getFirstRow("RMPVirtualBackupSchedule");
      updateRow.set("LAST_RUN_TIME", new Timestamp(new Date().getTime()));
      dataObject.updateRow(updateRow);
      CommonUtil.getPersistence().update(dataObject);

    } catch (DataAccessException ex) {
      Logger.getLogger(VirtualBackupServerUtil.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Stores the schedule's run STATUS. getActiveBackups reads -1 as running and 2 as failed.
   */
  public static void updateLastRunStatus(long backupId, int status) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.updateLastRunStatus()");
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria1);
      Row updateRow = dataObject.getFirstRow("RMPVirtualBackupSchedule");
      updateRow.set("STATUS", status);
      dataObject.updateRow(updateRow);
      CommonUtil.getPersistence().update(dataObject);
    } catch (DataAccessException ex) {
      Logger.getLogger(VirtualBackupServerUtil.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Opens a run by inserting an operation row with status "Started", zero duration and size, and
   * the current time. It returns the generated BACKUP_IDENTIFIER that ties the run's detail rows
   * and steps together, or -1 on failure. Until another update changes its status,
   * getLast24HoursStats keeps listing the row whatever its age.
   */
  public static long populateBackupOperation(long backupId, long repositoryId, String initiator) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.populateBackupOperation()");
    try {
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
      Row insertRow = new Row("RMPVirtualBackupOperation");
      DataAccess.generateValues(insertRow);
      insertRow.set("BACKUP_ID", backupId);
      insertRow.set("REPOSITORY_ID", repositoryId);
      insertRow.set("BACKUP_STATUS", "Started");
      insertRow.set("BACKUP_MESSAGE", "Backup has started");
      insertRow.set("BACKUP_DURATION", 0L);
      insertRow.set("BACKUP_SIZE", 0L);
      insertRow.set("INITIATOR", initiator);
      Timestamp backupTime = new Timestamp(new Date().getTime());
      insertRow.set("BACKUP_TIME", backupTime);

      dataObject.addRow(insertRow);
      CommonUtil.getPersistence().add(dataObject);
      return ((Long) insertRow.get("BACKUP_IDENTIFIER")).longValue();
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return -1;
  }

  /**
   * Reads OPERATION_ORDER for one VM in one schedule. Returns null when the link row is missing or
   * the read fails.
   */
  public static Long getOperationOrder(long backupId, long vmId) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getOperationOrder()");
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupObjects", criteria1.and(criteria2));
      Row row = dataObject.getFirstRow("RMPVirtualBackupObjects");
      return (Long) row.get("OPERATION_ORDER");
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Builds a map from every BACKUP_ID to a new Backup object. The null criteria reads the whole
   * schedule table, deleted schedules included. Returns null on failure.
   */
  public static HashMap registerAllBackupObjects() {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.registerAllBackupObjects()");

    HashMap backupHash = null;
    try {
      Criteria criteria = null;
      DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupSchedule", criteria);
      Iterator rowIterator = dataObject.getRows("RMPVirtualBackupSchedule");
      if (rowIterator != null) {
        backupHash = new HashMap();
        while (rowIterator.hasNext()) {
          Row row = (Row) rowIterator.next();
          Long backupId = (Long) row.get("BACKUP_ID");
          backupHash.put(backupId, new Backup(backupId));
        }
      }
      return backupHash;

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Records a VM step of a run. A status of -1 inserts a new step row stamped with the current
   * epoch milliseconds and returns its generated UNIQUE_ID. The caller must keep that id, because
   * any other status updates the row with UNIQUE_ID equal to stepId and returns 0. Either path
   * returns -1 on failure.
   */
  public static long updateSteps(Long backupIdentifier, String stepName, long stepDuration, int stepStatus, String stepMessage, long vmid, long stepId, boolean determinate) {

//    Keep only the file name in copy step names
    if (stepName.contains("Copying file :")) {
      // Copy step names keep only the text after the last backslash, and the message is replaced
      // by the shortened name. For example, "Copying file :C:\vm\disk1.vmdk" becomes "Copying file
      // :disk1.vmdk".
      stepName = "Copying file :" + stepName.substring(stepName.lastIndexOf("\\") + 1, stepName.length());

      stepMessage = stepName;
    } else if (stepName.contains("Copying completed for file:")) {
      stepName = "Copying completed for file:" + stepName.substring(stepName.lastIndexOf("\\") + 1, stepName.length());
      stepMessage = stepName;
    }

    if (stepStatus == -1) {
      try {
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("RMPVirtualBackupSteps");
        DataAccess.generateValues(row);
        row.set("BACKUP_IDENTIFIER", backupIdentifier);
        row.set("BACKUP_STEP", stepName);
        row.set("BACKUP_STEP_DURATION", stepDuration);
        row.set("BACKUP_STEP_STATUS", stepStatus);
        row.set("BACKUP_STEP_MESSAGE", stepMessage);
        row.set("VM_ID", vmid);
        row.set("TIME_STAMP", new Date().getTime());
        row.set("DETERMINATE", determinate);
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return ((Long) row.get("UNIQUE_ID")).longValue();
      } catch (Exception ex) {
        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
      }
    } else {
      try {
        // The update path changes the name, duration, status and message only. VM_ID, TIME_STAMP
        // and DETERMINATE keep the values written at insert.
        Criteria crit = new Criteria(new Column("RMPVirtualBackupSteps", "UNIQUE_ID"), stepId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSteps", crit);
        Row row = dataObject.getFirstRow("RMPVirtualBackupSteps");
        row.set("BACKUP_STEP", stepName);
        // The duration is raised to at least 1. For example, 0 is stored as 1.
        if (stepDuration < 1) {
          stepDuration = 1L;
        }
        row.set("BACKUP_STEP_DURATION", stepDuration);
        row.set("BACKUP_STEP_STATUS", stepStatus);
        // A null or empty closing message is stored as "Backup was Interrupted". getFailedMessages
        // uses the same text as its fallback.
        if (stepMessage == null || stepMessage.length() == 0) {
          stepMessage = "Backup was Interrupted";
        }
        row.set("BACKUP_STEP_MESSAGE", stepMessage);
        dataObject.updateRow(row);
        CommonUtil.getPersistence().update(dataObject);
        return 0;
      } catch (Exception ex) {
        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
      }
    }
    return -1;
  }

  /**
   * Counts non-deleted schedules whose STATUS is -1 (active) or 2 (failed). Because the query
   * admits only those two values, every row that is not -1 is counted as failed. The method is
   * synchronized on the class, so concurrent callers run it one at a time. Returns null on
   * failure.
   */
  public static synchronized JSONObject getActiveBackups() {
    try {
      JSONObject returnObject = new JSONObject();
      Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "STATUS"), -1, QueryConstants.EQUAL);
      Criteria cr2 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "STATUS"), 2, QueryConstants.EQUAL);
      Criteria cr3 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", cr3.and(cr2.or(cr1)));
      Iterator rowCounter = dataObject.getRows("RMPVirtualBackupSchedule");
      long activeBackupCount = 0;
      long failedBackupCount = 0;
      while (rowCounter.hasNext()) {
        Row row = (Row) rowCounter.next();
        int status = Integer.parseInt(row.get("STATUS").toString());
        if (status == -1) {
          activeBackupCount++;
        } else {
          failedBackupCount++;
        }
      }
      returnObject.put("active", activeBackupCount);
      returnObject.put("failed", failedBackupCount);
      return returnObject;

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Returns the highest BACKUP_IDENTIFIER recorded for a schedule, found by sorting its operation
   * rows in memory in descending order and taking the first. Returns -1 when the schedule has no
   * runs or the query fails.
   */
  public static Long getLastBackupIdentifier(long backupId) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
      dataObject.sortRows("RMPVirtualBackupOperation", new SortColumn[]{new SortColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER", false)});
      if (dataObject.isEmpty()) {
        return -1L;
      }
      Row row = dataObject.getFirstRow("RMPVirtualBackupOperation");
      return (Long) row.get("BACKUP_IDENTIFIER");

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return -1L;
  }

  /**
   * Applies the schedule's RETENTION_COUNT per VM. Runs are walked newest BACKUP_TIME first, and
   * each VM's FullBackup and HealthCheckFullBackup rows are counted as they are met. Once a VM has
   * reached the count, every older detail row of that VM, of any type, has its steps and files
   * removed, and its size is subtracted from its run. Rows in use by a restore are skipped. A
   * missing schedule returns quietly. Any failure is rethrown as a generic Exception at the end,
   * after whatever deletions succeeded have been written.
   */
  public static void deleteOldBackups(Long backupId) throws Exception {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.deleteOldBackups()");
    Boolean errorRetention = Boolean.FALSE;
    // Holds the identifiers of the chains found to be in use by a restore. Later rows of the same
    // chain are skipped without querying the restore tables again.
    ArrayList<Long> activeBackupVmIdentifiers = new ArrayList<Long>();
    try {

      Criteria cri = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      DataObject dob = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", cri);
      if (dob.isEmpty()) {
        LogWriter.virtual.info("Retention Handling::Unable to get the backup details.");
        return;
      }

      Row bRow = dob.getFirstRow("RMPVirtualBackupSchedule");
      Long retentionCount = Long.parseLong(bRow.get("RETENTION_COUNT").toString());
      LogWriter.virtual.info("Retention Handling:: The Backup Id : " + backupId + " The retention is : " + retentionCount);
      Long vmId;
      // Maps VM_ID to the number of full backups seen so far in newest-first order. This count
      // decides when a VM's older rows become deletable.
      Hashtable vmIdFbCount = new Hashtable();
      // All detail rows and all repositories are loaded once, with null criteria. Detail rows are
      // then filtered in memory per run.
      DataObject dobj = CommonUtil.getPersistence().get("RMPVMBackedupDetails", (Criteria) null);
      DataObject repoDobj = CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria) null);
      SelectQuery query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "*"));
      SortColumn sortcolumn = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
      query.addSortColumn(sortcolumn);
      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      query.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistence().get(query);
      Iterator itr = dataObject.getRows("RMPVirtualBackupOperation");
      ArrayList delRows = new ArrayList();
      ArrayList deleteOperation = new ArrayList();
      while (itr.hasNext()) {
        Row backRow = (Row) itr.next();
        Long backupIdentifier = (Long) backRow.get("BACKUP_IDENTIFIER");

        Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
        Iterator iterator = dobj.getRows("RMPVMBackedupDetails", crit);
        while (iterator.hasNext()) {
          Row backedUpRow = (Row) iterator.next();
          vmId = (Long) backedUpRow.get("VM_ID");
          Long vmCount = (Long) vmIdFbCount.get(vmId);
          // This restore check runs before the retention test, so a chain in use is protected even
          // when it lies beyond the retention limit.
          if (!activeBackupVmIdentifiers.contains(Long.parseLong(backedUpRow.get("BACKUP_VM_IDENTIFIER").toString()))) {

            ArrayList<Long> activeSibblingBackupVmIdentifiers = isRestoreRunning(Long.parseLong(backedUpRow.get("BACKUP_VM_IDENTIFIER").toString()));
            if (activeSibblingBackupVmIdentifiers.size() != 0) {
              activeBackupVmIdentifiers.addAll(activeSibblingBackupVmIdentifiers);
              LogWriter.virtual.info("Retention Handling: Unable to delete the file for (backupId , backupIdentifier) : (" + backupId + "," + backupIdentifier + ") because restore is using it.");
              continue;
            }
            // Worked case with retention 2 and rows for one VM, newest first: Incr, Full (count
            // 1), Incr, Full (count 2), then Incr and Full. The last two reach the count and are
            // deleted. A row that is deleted does not raise the count.
            if (vmCount != null && vmCount >= retentionCount.longValue()) {
              Long vmBackupSize = Long.parseLong(backedUpRow.get("BACKUP_SIZE").toString());
              Long repoId = Long.parseLong(backRow.get("REPOSITORY_ID").toString());
              try {
                // Step rows are removed before the files. A false return from deleteLocation
                // leaves the detail row and the run size as they were, but those steps are already
                // gone.
                deleteOldBackupSteps(backupIdentifier, vmId);
                if (LicenseHandler.deleteLocation(vmId, backupIdentifier, repoId, repoDobj)) {
                  Long backupSize = Long.parseLong(backRow.get("BACKUP_SIZE").toString());
                  backupSize = backupSize - vmBackupSize;
                  // The run's BACKUP_SIZE shrinks by this VM's size. When it reaches zero or less,
                  // the whole operation row is queued for deletion instead of being updated.
                  if (backupSize > 0) {
                    backRow.set("BACKUP_SIZE", backupSize);
                    dataObject.updateRow(backRow);
                  } else {
                    deleteOperation.add(backupIdentifier);
                  }

                } else {
                  LogWriter.virtual.info("Retention Handling::Unable to delete the file in physical location.");
                  continue;
                }
              } catch (Exception e) {
                // The exception only sets the error flag. The loop moves on so that other VMs are
                // still processed, and the failure surfaces when the method finishes.
                errorRetention = Boolean.TRUE;
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                continue;
              }
              // The detail row is queued for removal only when the files were removed.
              delRows.add(backedUpRow.get("BACKUP_VM_IDENTIFIER"));

            } else {
              String backupType = (String) backedUpRow.get("BACKUP_TYPE");
              if (backupType.equalsIgnoreCase("FullBackup") || backupType.equalsIgnoreCase("HealthCheckFullBackup")) {
                // Only full backups advance the count. Incremental rows are kept silently until
                // their VM's count reaches the limit.
                if (vmCount == null) {
                  vmCount = 0L;
                }
                vmIdFbCount.put(vmId, ++vmCount);
              }
            }
          }

        }
      }
      // Detail rows are deleted first, then the shrunken run sizes are written. Emptied runs are
      // deleted last, so a run that was updated and then queued ends up removed.
      if (delRows.size() > 0) {
        Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), delRows.toArray(), QueryConstants.IN);
        CommonUtil.getPersistence().delete(crit);
      }
      CommonUtil.getPersistence().update(dataObject);
      if (deleteOperation.size() > 0) {
        Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), deleteOperation.toArray(), QueryConstants.IN);
        CommonUtil.getPersistence().delete(crit);
      }

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
      errorRetention = Boolean.TRUE;
    }
    if (errorRetention) {
      throw new Exception("Exception in Retention handling");
    }
  }

  /**
   * Deletes the step rows one VM produced in one run. Failures are logged and not passed on, so
   * retention continues even if the steps remain.
   */
  private static void deleteOldBackupSteps(Long backupIdentifier, Long vmId) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.deleteOldBackupSteps(" + backupIdentifier + ", " + vmId + ")");
    try {
      Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
      Criteria crit2 = new Criteria(Column.getColumn("RMPVirtualBackupSteps", "VM_ID"), vmId, QueryConstants.EQUAL);
      crit = VirtualConfigurationServerUtil.combineCriteria(crit, crit2);
      CommonUtil.getPersistence().delete(crit);
    } catch (Exception ex) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
    }

  }

  /**
   * Reports whether a backup chain is in use. It returns the identifiers of every backup
   * RevertUtil lists for backupvmIdentifier when one of them feeds a restore in Started, Running
   * or Mounted status. Instant recovery is checked too, where Registered also counts as in use.
   * Otherwise it returns an empty list. If any query fails, the sibling list is returned as if a
   * restore were running, which makes retention skip the chain.
   */
  private static ArrayList<Long> isRestoreRunning(Long backupvmIdentifier) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.isRestoreRunning()");
    boolean isRestoreRunning = false;
    ArrayList<Long> sibblingBackupVmIdentifiers = new ArrayList<Long>();
    try {

      ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList(backupvmIdentifier);
      for (Object backedUpDetails : backedupDetailsList) {
        sibblingBackupVmIdentifiers.add((Long) ((Hashtable) backedUpDetails).get("BACKUP_VM_IDENTIFIER"));
      }

      DataObject dob;
      Iterator iterator;
      Row row;
      SelectQuery squery;
      Criteria criteria;

      ArrayList<Long> restoreIdentifierList = new ArrayList<Long>();
      squery = new SelectQueryImpl(Table.getTable("RMPVMsRestoredList"));
      squery.addSelectColumn(new Column("RMPVMsRestoredList", "*"));
      criteria = new Criteria(Column.getColumn("RMPVMsRestoredList", "BACKUP_VM_IDENTIFIER"), sibblingBackupVmIdentifiers.toArray(), QueryConstants.IN);
      squery.setCriteria(criteria);
      dob = CommonUtil.getPersistence().get(squery);
      // Restore identifiers are looked up only when some sibling appears in the restored list. The
      // status query then runs with just those identifiers.
      if (!dob.isEmpty()) {
        iterator = dob.getRows("RMPVMsRestoredList");
        while (iterator.hasNext()) {
          row = (Row) iterator.next();
          restoreIdentifierList.add((Long) row.get("RESTORE_IDENTIFIER"));
        }
        squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
        squery.addSelectColumn(new Column("RMPVMRestore", "*"));
        criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifierList.toArray(), QueryConstants.IN);
        Criteria criteria2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), new String[]{"Started", "Running", "Mounted"}, QueryConstants.IN);
        squery.setCriteria(criteria.and(criteria2));
        dob = CommonUtil.getPersistence().get(squery);
        if (!dob.isEmpty()) {
          isRestoreRunning = true;
        }
      }
      // Instant recovery is checked only when no ordinary restore is active.
      if (!isRestoreRunning) {
        restoreIdentifierList = new ArrayList<Long>();
        squery = new SelectQueryImpl(Table.getTable("rmpinstantrecoveryvmlist"));
        squery.addSelectColumn(new Column("rmpinstantrecoveryvmlist", "*"));
        criteria = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "BACKUP_VM_IDENTIFIER"), sibblingBackupVmIdentifiers.toArray(), QueryConstants.IN);
        squery.setCriteria(criteria);
        dob = CommonUtil.getPersistence().get(squery);
        if (!dob.isEmpty()) {
          iterator = dob.getRows("rmpinstantrecoveryvmlist");
          while (iterator.hasNext()) {
            row = (Row) iterator.next();
            restoreIdentifierList.add((Long) row.get("RESTORE_IDENTIFIER"));
          }
          squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
          squery.addSelectColumn(new Column("RMPVMRestore", "*"));
          criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifierList.toArray(), QueryConstants.IN);
          Criteria criteria2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), new String[]{"Started", "Running", "Registered", "Mounted"}, QueryConstants.IN);
          squery.setCriteria(criteria.and(criteria2));
          dob = CommonUtil.getPersistence().get(squery);
          if (!dob.isEmpty()) {
            isRestoreRunning = true;
          }
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
      LogWriter.virtual.info("Error occurred while checking if restoring is uding the backup files. Hence not proceeding with retention.");
      return sibblingBackupVmIdentifiers;
    }
    if (isRestoreRunning) {
      return sibblingBackupVmIdentifiers;
    }
    return new ArrayList<Long>();
  }

  /**
   * Sorts schedule runs from the last day into finished, failed and running arrays for display. It
   * includes non-deleted schedules' runs newer than one calendar day before now, plus any run
   * still marked "Started" regardless of age. Failed runs also get a list of reasons. Returns null
   * on failure.
   */
  public static JSONObject getLast24HoursStats() {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getLast24HoursStats()");
    try {
      SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "BACKUP_ID"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "REPOSITORY_ID"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "BACKUP_TIME"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "BACKUP_STATUS"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "BACKUP_SIZE"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "BACKUP_MESSAGE"));
      squery.addSelectColumn(new Column("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"));
      squery.addSelectColumn(new Column("RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT"));

      Criteria criteria0 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), QueryConstants.EQUAL);
      // The join is a left join. The filter on operation time or status still drops schedules that
      // have no matching run, so every row read below has operation values.
      Join join = new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation", criteria0, Join.LEFT_JOIN);
      squery.addJoin(join);

      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
      Calendar cal = Calendar.getInstance();
      // Calendar.DATE minus one is the same clock time on the previous calendar day.
      cal.add(Calendar.DATE, -1);
      Timestamp timestamp = new Timestamp(cal.getTime().getTime());
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), timestamp, QueryConstants.GREATER_THAN);
      Criteria criteria3 = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_STATUS"), "Started", QueryConstants.EQUAL);
      squery.setCriteria(VirtualConfigurationServerUtil.combineCriteria(criteria1, criteria2).or(VirtualConfigurationServerUtil.combineCriteria(criteria1, criteria3)));
      squery.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), false));
      squery.setRange(new Range(1, -1));
      CustomViewRequest cvRequest = new CustomViewRequest(squery);
      CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel) viewData.getModel();

      // Cell indexes follow the select order: 0 BACKUP_ID, 1 schedule name, 2 REPOSITORY_ID, 3
      // BACKUP_TIME, 4 BACKUP_STATUS, 5 BACKUP_SIZE, 6 BACKUP_MESSAGE, 7 BACKUP_IDENTIFIER, 8
      // VIRTUAL_ENVIRONMENT.
      int rowcount = model.getRowCount();

      JSONArray finishedArray = new JSONArray();
      JSONArray failedArray = new JSONArray();
      JSONArray runningArray = new JSONArray();
      SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
      for (int i = 0; i < rowcount; i++) {
        JSONObject temp = new JSONObject();
        temp.put("schedulename", model.getValueAt(i, 1).toString());
        temp.put("repository", VMRepositoryServer.getBackupRepository(Long.parseLong(model.getValueAt(i, 2).toString())));
        temp.put("backuptime", timestampFormat.format((Timestamp) model.getValueAt(i, 3)));
        temp.put("backupsize", model.getValueAt(i, 5).toString());
        // This is the schedule's current attached VM count, not the number of VMs in this
        // particular run.
        temp.put("vmcount", VirtualBackupServerUtil.getvmCount((Long) model.getValueAt(i, 0)));
        temp.put("message", model.getValueAt(i, 6).toString());
        temp.put("virtualEnvironment", VirtualMachineUtil.convertVirtualConstantToName(Integer.parseInt(model.getValueAt(i, 8).toString())));
        // Status matching ignores case. "completed" goes to finished, "failed" or "Interrupted"
        // goes to failed with reasons, and anything else, including "Started", is reported as
        // running.
        if (model.getValueAt(i, 4).toString().equalsIgnoreCase("completed")) {
          finishedArray.put(temp);
        } else if (model.getValueAt(i, 4).toString().equalsIgnoreCase("failed") || model.getValueAt(i, 4).toString().equalsIgnoreCase("Interrupted")) {
          temp.put("reasons", getFailedMessages(Long.parseLong(model.getValueAt(i, 7).toString())));
          failedArray.put(temp);
        } else {
          runningArray.put(temp);
        }
      }
      JSONObject retObject = new JSONObject();
      retObject.put("finished", finishedArray);
      retObject.put("failed", failedArray);
      retObject.put("running", runningArray);
      return retObject;

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Collects the message of the first failed step (status 0) for each VM of a run. Steps arrive
   * grouped by VM_ID, so the order follows VM ids. Steps with VM id 0 are included here. If
   * nothing failed, or reading fails before any message is found, the single reason "Backup was
   * Interrupted" is returned.
   */
  private static JSONArray getFailedMessages(Long backupIdentifier) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.getFailedMessages(" + backupIdentifier + ")");
    JSONArray retArray = new JSONArray();
    try {
      ArrayList<Long> failedVMs = new ArrayList<Long>();
      JSONArray backupSteps = VirtualBackupServerUtil.getBackupScheduleSteps(backupIdentifier);
      for (int i = 0; i < backupSteps.length(); i++) {
        JSONObject backupStep = backupSteps.getJSONObject(i);
        if (Integer.parseInt(backupStep.get("status").toString()) == 0) {
          if (!failedVMs.contains(Long.parseLong(backupStep.get("vmId").toString()))) {
            failedVMs.add(Long.parseLong(backupStep.get("vmId").toString()));
            retArray.put(backupStep.get("message").toString());
          }
        }
      }
    } catch (Exception ex) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
    }
    if (retArray.length() == 0) {
      retArray.put("Backup was Interrupted");
    }

    return retArray;
  }

  /**
   * Returns two parallel lists under "failedVMs" and "failureReason". Entry i of each list belongs
   * to the same VM, and the reason is that VM's first failed step message. Unlike
   * getFailedMessages, steps with VM id 0 are skipped. On error both lists hold what was gathered
   * so far, and the error goes to the general log.
   */
  public static Hashtable<String, ArrayList> getFailedVMs(Long backupIdentifier) {
    Hashtable<String, ArrayList> failedVMDetails = new Hashtable<String, ArrayList>();
    ArrayList<Long> failedVMs = new ArrayList<Long>();
    ArrayList<String> failureReason = new ArrayList<String>();
    try {
      JSONArray backupSteps = VirtualBackupServerUtil.getBackupScheduleSteps(backupIdentifier);
      for (int i = 0; i < backupSteps.length(); i++) {
        JSONObject backupStep = backupSteps.getJSONObject(i);
        if (Integer.parseInt(backupStep.get("status").toString()) == 0 && Long.parseLong(backupStep.get("vmId").toString()) != 0) {

          if (!failedVMs.contains(Long.parseLong(backupStep.get("vmId").toString()))) {
            failedVMs.add(Long.parseLong(backupStep.get("vmId").toString()));
            failureReason.add(backupStep.getString("message"));

          }
        }
      }
    } catch (Exception ex) {
      LogWriter.general.severe("MailInfoVM.getRestoreFailedVMs " + LogWriter.getStackTrace(ex));
    }
    failedVMDetails.put("failedVMs", failedVMs);
    failedVMDetails.put("failureReason", failureReason);

    return failedVMDetails;
  }

  /**
   * Gathers usage figures for one virtual environment: run count, success percentage, periodic
   * full schedules, star full backups, VMs with any backup, and VMs with none. Schedules, their
   * runs and those runs' detail rows are merged into one DataObject so that the later counts can
   * be taken in memory. Fields computed before a failure are still returned.
   */
  public static JSONObject updataMEtrackerData(int virtualEnvironment) {
    LogWriter.virtual.info("API called: VirtualBackupServerUtil.updataMEtrackerData("+virtualEnvironment+")");
    JSONObject trackedData = new JSONObject();
    try {
      int backupSuccess = 0;
      int backupOperation = 0;
      int periodicFb = 0;
      int starFb = 0;

      int safeVMs = 0;

      // This schedule filter checks only the environment, so deleted schedules and their runs are
      // counted too.
      Criteria filterCriteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT"),virtualEnvironment , QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", filterCriteria);
      Iterator itr = dataObject.getRows("RMPVirtualBackupSchedule");
      ArrayList backupIdArrayList = new ArrayList();
      while(itr.hasNext()) {
        Row backupRow = (Row) itr.next();
        backupIdArrayList.add(backupRow.get("BACKUP_ID").toString());
      }
      
      filterCriteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupIdArrayList.toArray(new String[0]), QueryConstants.IN);
      dataObject.merge(CommonUtil.getPersistence().get("RMPVirtualBackupOperation", filterCriteria));
      itr = dataObject.getRows("RMPVirtualBackupOperation");
      ArrayList backupIdentifierArrayList = new ArrayList();
      while(itr.hasNext()) {
        Row backupOperationRow = (Row) itr.next();
        backupIdentifierArrayList.add(backupOperationRow.get("BACKUP_IDENTIFIER").toString());
      }
      
      filterCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), backupIdentifierArrayList.toArray(new String[0]), QueryConstants.IN);
      dataObject.merge(CommonUtil.getPersistence().get("RMPVMBackedupDetails", filterCriteria));      
      
      // backupoperation is the number of operation rows merged in. It is forced to 0 if the
      // combined DataObject holds no rows at all.
      backupOperation = dataObject.size("RMPVirtualBackupOperation");
      if (dataObject.isEmpty()) {
        backupOperation = 0;
      }
      trackedData.put("backupoperation", backupOperation);
      Iterator iterator = dataObject.getRows("RMPVirtualBackupOperation", new Criteria(new Column("RMPVirtualBackupOperation", "BACKUP_STATUS"), "Completed", QueryConstants.EQUAL));
      while (iterator.hasNext()) {
        iterator.next();
        backupSuccess++;
      }
      DecimalFormat deciFormat = new DecimalFormat("##.##");
      // The "##.##" pattern keeps up to two decimals. For example, 2 completed runs out of 3 gives
      // 66.67, and 3 out of 3 gives 100. With no runs, a numeric 0 is stored instead of a
      // formatted string.
      if (backupOperation > 0) {
        trackedData.put("backup_success_percentage", deciFormat.format(((float) backupSuccess * 100.0) / (float) backupOperation));
      } else {
        trackedData.put("backup_success_percentage", 0.000);
      }
      iterator = dataObject.getRows("RMPVirtualBackupSchedule", new Criteria(new Column("RMPVirtualBackupSchedule", "FORCE_PERIODIC_FB"), true, QueryConstants.EQUAL));
      while (iterator.hasNext()) {
        iterator.next();
        periodicFb++;
      }
      trackedData.put("periodic_fb", periodicFb);
      Criteria criteria = new Criteria(new Column("RMPVMBackedupDetails", "BACKUP_TYPE"), "FullBackup", QueryConstants.EQUAL);
      criteria = criteria.or(new Criteria(new Column("RMPVMBackedupDetails", "BACKUP_TYPE"), "HealthCheckFullBackup", QueryConstants.EQUAL));
      // The two type tests are joined by or first, then and-ed with the star flag. The count is
      // therefore full or health-check full rows that are also star backups.
      criteria = criteria.and(new Criteria(new Column("RMPVMBackedupDetails", "IS_STAR_BACKUP"), true, QueryConstants.EQUAL));
      iterator = dataObject.getRows("RMPVMBackedupDetails", criteria);
      while (iterator.hasNext()) {
        iterator.next();
        starFb++;
      }
      trackedData.put("no_of_star_fb", starFb);
      //get safe VMs

      SelectQuery squery = new SelectQueryImpl(new Table("RMPVMBackedupDetails"));
      
      filterCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails","BACKUP_IDENTIFIER"), backupIdentifierArrayList.toArray(new String[0]), QueryConstants.IN);
      squery.setCriteria(filterCriteria);

      // The count of distinct VM_ID values over all detail rows of the environment's runs is the
      // safe VM figure. It runs as a raw query so the database does the counting.
      Column safeCount = new Column("RMPVMBackedupDetails", "VM_ID").distinct().count();
      safeCount.setColumnAlias("SAFE_VM_COUNT");
      squery.addSelectColumn(safeCount);
      Connection connection = null;
      DataSet dataSet = null;
      try {
        connection = RelationalAPI.getInstance().getConnection();
        dataSet = RelationalAPI.getInstance().executeQuery(squery, connection);
        while (dataSet.next()) {
          safeVMs = Integer.parseInt(dataSet.getValue("SAFE_VM_COUNT").toString());
        }
      } catch (Exception e) {
        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
      } finally {
        // The data set and connection are released in finally, even when the count query throws.
        DBUtil.closeDataSetAndConnection(dataSet, connection);
      }
      
      //Get all the currently backedup VMs
      criteria = null;

      // The VM ids returned by getTopVMIDList for these runs are excluded. The remaining
      // non-deleted hosts' VMs in this environment make up the unsafeVMs count.
      JSONArray vmArray = VirtualConfigurationServerUtil.getTopVMIDList(backupIdentifierArrayList);
      ArrayList vmIdList = new ArrayList();
      if (vmArray.length() > 0) {
        for (int i = 0; i < vmArray.length(); i++) {
          vmIdList.add(Long.parseLong(vmArray.getJSONObject(i).get("vmid").toString()));
        }
      }
      criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmIdList.toArray(new Long[0]), QueryConstants.NOT_IN);
      criteria = criteria.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"),false, QueryConstants.EQUAL));
      criteria = criteria.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "VIRTUAL_ENVIRONMENT"),virtualEnvironment, QueryConstants.EQUAL));

      JSONObject jsonObject = VirtualConfigurationServerUtil.getAllVMs(criteria);
      trackedData.put("safeVMs", safeVMs);
      trackedData.put("unsafeVMs", jsonObject.getJSONArray("rowArray").length());
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return trackedData;
  }

  /**
   * Reads the chain's FULL_BACKUP_VM_IDENTIFIER for one VM in one schedule, or null when the row
   * is missing or the read fails.
   */
  public static Long getFullBackupVmIdentifier(Long vmId, Long backupId) {
    try {
      Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupObjects", criteria1.and(criteria2));
      Row row = dataObject.getFirstRow("RMPVirtualBackupObjects");
      return (Long) row.get("FULL_BACKUP_VM_IDENTIFIER");

    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Returns the run's BACKUP_DURATION, or 0 when the run is unknown or the read fails, so 0 cannot
   * be told apart from a missing run.
   */
  public static Long getBackupDuration(Long backupIdentifier) {
    Long duration = 0L;
    try {

      Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("RMPVirtualBackupOperation");
        duration = Long.parseLong(row.get("BACKUP_DURATION").toString());
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return duration;
  }

  /**
   * Parses the first line of a backup details file written in list-of-maps text form into
   * Hashtables of string keys and values. "[]" yields an empty list. A missing file or any parse
   * error is rethrown as "Unable to load incremental details".
   */
  public static ArrayList<Hashtable> loadIncBackupDetails(String path) throws Exception {
    ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();

    LogWriter.virtual.info("API called: VMOperations.loadIncBackupDetails(" + path + ")");
    File back = new File(path);
    Scanner fileIn = null;
    try {
      incBackupDetails = new ArrayList<Hashtable>();
      if (!back.exists()) {
        LogWriter.virtual.severe("The backupdetails file is not present!");
        throw new Exception("The backupdetails file is not present!");
      }

      fileIn = new Scanner(back);
      if (fileIn.hasNextLine()) {
        // Only the first line is read. Any further lines in the file are ignored.
        String finalList = fileIn.nextLine();
        if (!finalList.equals("[]")) {
          // Worked example: "[{x=1, y=2}, {x=3, y=4}]" splits on "}," into two pieces. After the
          // braces and brackets are blanked and the text is trimmed, each becomes "x=1, y=2".
          // Splitting on "," then gives the key/value pairs x→"1" and y→"2".
          String[] arr = finalList.split("},");
          for (int i = 0; i < arr.length; i++) {
            String remStr = arr[i].replace('{', ' ');
            remStr = remStr.replace('}', ' ');
            remStr = remStr.replace('[', ' ');
            remStr = remStr.replace(']', ' ');
            String hashEntry[] = remStr.trim().split(",");
            Hashtable backupDetails = new Hashtable();
            // Only the first two pairs of each entry are kept. Fewer than two pairs, or a pair
            // without "=", throws and fails the whole load. A value containing a comma or "=" is
            // cut at that character.
            backupDetails.put(hashEntry[0].split("=")[0].trim(), hashEntry[0].split("=")[1].trim());
            backupDetails.put(hashEntry[1].split("=")[0].trim(), hashEntry[1].split("=")[1].trim());
            incBackupDetails.add(backupDetails);
          }
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
      throw new Exception("Unable to load incremental details");
    } finally {
      // The Scanner is closed whether parsing succeeded or not.
      if (fileIn != null) {
        fileIn.close();

      }
    }
    return incBackupDetails;
  }
}
