package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the restore tree as JSON: VM, then backup schedule, then full backup point, then
 * incremental points. Every level is dropped when the level below it comes back empty.
 */
public class VMRestoreServer {
  
  /**
   * When type is 1, serverId is matched against RMPVSPHEREDetails.SERVER_ID. Any other type
   * matches it against VSPHERE_HOST_ID. On any exception the returned object has neither isSuccess
   * nor backedVMList, so callers must check for the key rather than read false.
   */
  public static JSONObject getBackedVMList(Long serverId, Criteria criteria, int type, int restoreType, boolean isEasyRestore) {
  	LogWriter.virtual.info("API called: VMRestoreServer.getBackedVMList("+serverId+", Criteria criteria ,"+type+" ,"+restoreType+")");
  	JSONObject status = new JSONObject();
    JSONArray backedVMList = new JSONArray();
    try {
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
      sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
      sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
      // The column is aliased VM_ID_BACK so it stays apart from RMPVMDetails.VM_ID in the result
      // model. Columns are read by position below (0 id, 1 name, 2 filter time, 5 licensed), so
      // reordering the select list breaks those reads.
      sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID", "VM_ID_BACK"));
      
      // The group-by list mirrors the select list exactly. Each column added to the select must
      // also be added here.
      List gbcList = new ArrayList();
      gbcList.add(Column.getColumn("RMPVMDetails", "VM_ID"));
      gbcList.add(Column.getColumn("RMPVMDetails", "VM_NAME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
      gbcList.add(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
      GroupByClause gbc = new GroupByClause(gbcList);
      sq.setGroupByClause(gbc);
      
      Criteria cri = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), 0);
      Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", cri, 2); 
      Join join1 = new Join("RMPVMDetails", "RMPVMBackedupDetails", new String[] {"VM_ID"}, new String[] {"VM_ID"}, 2);
      sq.addJoin(join);
      sq.addJoin(join1);
      Criteria crit;
      if (type == 1) {
        crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, 0);
        crit = crit.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), Boolean.valueOf(false), 0));
      } else {
        crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, 0);
        crit = crit.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), Boolean.valueOf(false), 0));
      }
      // combineCriteria is called on the caller's extra criteria so they narrow the server and
      // not-deleted filter built above.
      Criteria crix = combineCriteria(crit, criteria);
      sq.setCriteria(crix);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true);
      sq.addSortColumn(sortCol);
      // Range(1, 0) is the same range used by every query in this class.
      Range range = new Range(1, 0);
      sq.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(sq);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        // A null BACKUP_FILTER_TIME falls back to 0. With 0, every backup time that dateToLong
        // turns into a positive value passes the filter.
        Long backupFilterTime = Long.valueOf(0L);

        Long vmId = (Long)model.getValueAt(i, 0);
        // IS_LICENSED is unboxed directly, so a null value throws. That exception lands in the
        // outer catch and abandons the whole list.
        boolean isHostLicensed = ((Boolean)model.getValueAt(i, 5)).booleanValue();
        if (model.getValueAt(i, 2) != null) {
          backupFilterTime = (Long)model.getValueAt(i, 2);
        }
        JSONArray backupPoints = getBackedupSchedulePoints(vmId, backupFilterTime, isEasyRestore, isHostLicensed);
        if ((backupPoints.length() > 0) && (backupPoints.getJSONObject(0).get("id").toString() != null)) {
          JSONObject backedVM = new JSONObject();
          backedVM.put("vmId", vmId);
          backedVM.put("vmName", model.getValueAt(i, 1).toString());
          backedVM.put("backupPoints", backupPoints);
          // Only restoreType 3 gets a precomputed latestBackupPoint.
          if (restoreType == 3) {
            JSONObject latestBackupPoint = getLatestBackeupPoint(backupPoints);
            backedVM.put("latestBackupPoint", latestBackupPoint);
          }
          backedVMList.put(backedVM);
        }
      }
      status.put("isSuccess", true);
      status.put("backedVMList", backedVMList);
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return status;
  }

  /**
   * Scans each schedule's first resPoint. Because getBackupPoints sorts full backups by
   * BACKUP_TIME descending, that first entry is the newest full backup. When the entry has
   * incremental points, the last one is used instead, since those are sorted ascending and the
   * last is the newest. The pattern expects values such as "2024-01-31 10:15:00.0". A value in a
   * different shape throws, and the partly filled object is returned empty.
   */
  public static JSONObject getLatestBackeupPoint(JSONArray backupPoints)
  {
    SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    JSONObject latestBackupPoint = new JSONObject();
    Long backuppointid = null;
    Long respointid = null;
    String latestResPoint = null;
    String respoint = null;
    String backuppoint = null;
    try {
      // Starts at Long.MIN_VALUE milliseconds so the first parsed point always wins the
      // strictly-greater comparison. On equal times the earlier schedule is kept.
      Date latestDate = new Date(-9223372036854775808L);
      for (int j = 0; j < backupPoints.length(); j++) {
        JSONObject resPoint = (JSONObject)((JSONArray)backupPoints.getJSONObject(j).get("resPoints")).get(0);
        if (resPoint.has("incrResPoints")) {
          JSONArray incrResPoint = (JSONArray)resPoint.get("incrResPoints");
          respoint = (String)((JSONObject)incrResPoint.get(incrResPoint.length() - 1)).get("value");
          if (timeformat.parse(respoint).compareTo(latestDate) > 0) {
            latestDate = timeformat.parse(respoint);
            latestResPoint = respoint;
            respointid = Long.valueOf(Long.parseLong(((JSONObject)incrResPoint.get(incrResPoint.length() - 1)).get("id").toString()));
            backuppoint = (String)backupPoints.getJSONObject(j).get("value");
            backuppointid = Long.valueOf(Long.parseLong(backupPoints.getJSONObject(j).get("id").toString()));
          }
        } else {
          respoint = (String)resPoint.get("value");

          if (timeformat.parse(respoint).compareTo(latestDate) > 0) {
            latestDate = timeformat.parse(respoint);
            latestResPoint = respoint;
            respointid = Long.valueOf(Long.parseLong(resPoint.get("id").toString()));
            backuppoint = (String)backupPoints.getJSONObject(j).get("value");
            backuppointid = Long.valueOf(Long.parseLong(backupPoints.getJSONObject(j).get("id").toString()));
          }
        }
      }

      latestBackupPoint.put("backupPointId", backuppointid);
      latestBackupPoint.put("backupPoint", backuppoint);
      latestBackupPoint.put("resPointId", respointid);
      latestBackupPoint.put("resPoint", latestResPoint);
    }
    catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return latestBackupPoint;
  }

  /**
   * For each schedule that backed up this VM, returns {id, value, resPoints}. Schedules whose full
   * backups are all filtered out are left out.
   */
  public static JSONArray getBackedupSchedulePoints(Long vmId, Long backupFilterTime, boolean isEasyRestore, boolean isHostLicensed) {
  	LogWriter.virtual.info("\n\nAPI called: VMRestoreServer.getBackedupSchedulePoints("+vmId+","+backupFilterTime+","+isEasyRestore+","+isHostLicensed+")");
  	JSONArray backupPointList = new JSONArray();
    try {
      SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
      
      List gbcList = new ArrayList();
      gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
      gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
      GroupByClause gbc = new GroupByClause(gbcList);
      query.setGroupByClause(gbc);
      
      Join join1 = new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, 2);
      Criteria cri = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0);
      Join join = new Join("RMPVirtualBackupOperation", "RMPVMBackedupDetails", cri, 2);
      query.addJoin(join1);
      query.addJoin(join);
      Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), Boolean.valueOf(false), 0);
      crit = crit.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0));
      // For an easy restore on an unlicensed host, only SCHEDULE_ID 0 is listed.
      if ((isEasyRestore) && (isHostLicensed == false))
      {
        LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints isFreeLicense is true ");
        crit = crit.and(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), Long.valueOf(0L), 0));
      }
      query.setCriteria(crit);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), true);
      query.addSortColumn(sortCol);
      Range range = new Range(1, 0);
      query.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        Long backupId = (Long)model.getValueAt(i, 0);
        JSONArray resPoints = getBackupPoints(vmId, backupId, backupFilterTime);
        if ((resPoints.length() > 0) && (resPoints.getJSONObject(0).get("id").toString() != null)) {
          JSONObject backupPoint = new JSONObject();
          backupPoint.put("id", backupId);
          backupPoint.put("value", model.getValueAt(i, 1).toString());
          backupPoint.put("resPoints", resPoints);
          backupPointList.put(backupPoint);
          LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints backupId : " + backupId + "  resPoints " + resPoints + "  value " + model.getValueAt(i, 1).toString());
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return backupPointList;
  }

  /**
   * Lists full backups of the VM under one schedule, newest first. Each entry carries its disk
   * info and its incremental points.
   */
  private static JSONArray getBackupPoints(Long vmId, Long backupId, Long backupFilterTime)
  {
  	LogWriter.virtual.info("API called: VMRestoreServer.getBackupPoints("+vmId+","+backupId+","+backupFilterTime+")");
  	
  	JSONArray resPointsList = new JSONArray();
    try
    {
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, 0);

      // If no schedule row matches backupId, getRow returns nothing and the next line throws. An
      // empty list is returned in that case.
      DataObject dataObject2 = CommonUtil.getPersistence(new boolean[0]).get("RMPVirtualBackupSchedule", criteria2);
      
      Row row2 = dataObject2.getRow("RMPVirtualBackupSchedule");
      Long scheduleId = Long.valueOf(Long.parseLong(row2.get("SCHEDULE_ID").toString()));
      // "FullBackup" must match the stored BACKUP_TYPE text exactly.
      Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"), "FullBackup", 0);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
      // Columns by position: 1 BACKUP_VM_IDENTIFIER, 3 BACKUP_TIME, 4 CHANGE_INFO, following the
      // select order in executeQuery.
      CVTableModel model = executeQuery(vmId, backupId, crit, sortCol);
      int rowcount = model.getRowCount();
      SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
      for (int i = 0; i < rowcount; i++) {
        Long fullBackupId = (Long)model.getValueAt(i, 1);
        // Incremental points are fetched before the filter check, so they are queried even for
        // full backups that get skipped.
        JSONArray incrResPoints = getIncrRestorePoints(vmId, backupId, fullBackupId, backupFilterTime);
        long backupTime = dateToLong(model.getValueAt(i, 3).toString());
        // Schedule 0 bypasses the backup filter time for full backups only. Its incremental points
        // are still filtered in getIncrRestorePoints.
        if ((scheduleId.compareTo(Long.valueOf(0L)) == 0) || (backupTime > backupFilterTime.longValue())) {
          Date backuptime = timeformat.parse(model.getValueAt(i, 3).toString());
          Date currenttime = new Date();

          // The date is parsed with day precision, so this counts whole days from midnight of the
          // backup day. Example: a backup at 23:00 yesterday reads as 1 day once now is past
          // midnight.
          long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);
          JSONObject resPoint = new JSONObject();
          JSONArray diskInfo = new JSONArray();
          JSONObject diskInfoObj = new JSONObject();
          try
          {
            // CHANGE_INFO is split textually rather than parsed as one JSON array. The code drops
            // the first character and the last two, splits on "},", then re-appends "}" to each
            // piece. Nested objects holding "}," would split wrongly. A failure only logs and
            // leaves diskInfo partly filled; the point itself is still added.
            String str = model.getValueAt(i, 4).toString();
            String strmodi = str.substring(1, str.length() - 2);
            String[] arrstr = strmodi.split("},");
            for (int j = 0; j < arrstr.length; j++)
            {
              diskInfoObj = new JSONObject(arrstr[j] + "}");
              diskInfo.put(diskInfoObj);
            }
          }
          catch (Exception e)
          {
            LogWriter.virtual.info("exc:" + e);
          }
          resPoint.put("id", fullBackupId);
          resPoint.put("value", model.getValueAt(i, 3).toString());
          resPoint.put("daysSinceLastBackup", daysSinceLastBackup);
          resPoint.put("diskInfo", diskInfo);
          if ((incrResPoints.length() > 0) && (incrResPoints.getJSONObject(0).get("id").toString() != null)) {
            resPoint.put("incrResPoints", incrResPoints);
          }
          resPointsList.put(resPoint);
        }
      }
    }
    catch (Exception e)
    {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return resPointsList;
  }

  /**
   * Lists the incremental points hanging off one full backup, oldest first. Only those after
   * backupFilterTime are kept, with no exception for schedule 0.
   */
  private static JSONArray getIncrRestorePoints(Long vmId, Long backupId, Long fullBackupId, Long backupFilterTime) {
  	LogWriter.virtual.info("API called: VMRestoreServer.getIncrRestorePoints("+vmId+","+backupId+","+fullBackupId+","+backupFilterTime+")");
  	JSONArray incrResPointList = new JSONArray();
    try {
      Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullBackupId, 0);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), true);
      CVTableModel model = executeQuery(vmId, backupId, crit, sortCol);
      SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        long backupTime = dateToLong(model.getValueAt(i, 3).toString());
        if (backupTime > backupFilterTime.longValue())
        {
          Date backuptime = timeformat.parse(model.getValueAt(i, 3).toString());
          Date currenttime = new Date();

          long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);
          JSONObject incrResPoint = new JSONObject();
          // The id is stored as a string here, while full-backup ids stay Long.
          // getLatestBackeupPoint parses both through toString.
          incrResPoint.put("id", model.getValueAt(i, 1).toString());
          incrResPoint.put("value", model.getValueAt(i, 3).toString());
          incrResPoint.put("daysSinceLastBackup", daysSinceLastBackup);
          incrResPointList.put(incrResPoint);
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return incrResPointList;
  }

  /**
   * Shared query behind the full and incremental lookups. The caller supplies the extra criterion
   * and the sort order. Returns null if the query throws, and callers then fail on getRowCount
   * inside their own catch.
   */
  public static CVTableModel executeQuery(Long vmId, Long backupId, Criteria crit, SortColumn sortCol) {
  	LogWriter.virtual.info("API called: VMRestoreServer.executeQuery("+vmId+","+backupId+")");
  	CVTableModel model = null;
    try {
      SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "CHANGE_INFO"));

      // Join type 1 is used here, while the schedule join uses type 2, the same type as the other
      // joins in this class.
      Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation", new String[] {"BACKUP_IDENTIFIER" }, new String[] {"BACKUP_IDENTIFIER" }, 1);
      Criteria cri = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), 0);
      Join join1 = new Join("RMPVirtualBackupOperation", "RMPVirtualBackupSchedule", cri, 2);
      query.addJoin(join);
      query.addJoin(join1);
      Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);

      criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0));
      criteria = criteria.and(crit);
      query.setCriteria(criteria);
      query.addSortColumn(sortCol);
      Range range = new Range(1, 0);
      query.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      model = (CVTableModel)viewData.getModel();
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return model;
  }
  
}
