/*
 * Manages Hyper-V backup jobs from creation to deletion and records what happens during and after
 * each backup run. createBackupSchedule, editBackupSchedule and deleteBackupSchedule keep three
 * things in step: the job row in RMPVirtualBackupSchedule, the per-VM membership rows in
 * RMPVirtualBackupObjects, and the IB, FB and HealthCheck schedules that VMBackupScheduler
 * creates, updates or deletes. For each host of the chosen VMs they also call
 * doCBTrelatedOpertaionsforHyperV, except on hosts whose OS version string starts with "10". The
 * other static helpers are called around backup runs to write finish details, the full-backup
 * identifier, operation order, corruption marks and the health-check type, or to read them back.
 * No state is held in memory; everything is shared through database tables, and most failures are
 * logged and turned into errorCode/errorMsg keys or a default return value.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.Notification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.HVAgent;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.HVRestoreServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; get2016FilesAndSize is the one synchronized method, so
 * it locks on the class object and runs for one caller at a time.
 */
public class HVBackupServer {

    /**
     * Creates a backup job from request JSON and returns either status plus backupid, or errorCode
     * and errorMsg. The order matters: the job row is built first so that a BACKUP_ID exists, then
     * each host gets its CBT setup, then schedules are created, and only after that is the row
     * written. Any exception, including a key missing from the JSON, which org.json get() reports
     * by throwing, ends in DB_WRITE_FAILED.
     */
    public static JSONObject createBackupSchedule(JSONObject backupDetails) {
        LogWriter.virtual.info("API called: HVBackupServer.createBackupSchedule()");
        JSONObject returnObject = new JSONObject();
        try {
            /**
             * Insert row in RMPVirtualBackupSchedule table
             */
            Row insertrow = new Row("RMPVirtualBackupSchedule");
            // One DataObject carries the new schedule row until the single add() call further down
            // writes it.
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // The schedule name and, later, the secret key arrive URL-encoded and are decoded as
            // UTF-8, so "Daily%20Job" is stored as "Daily Job".
            String scheduleName = URLDecoder.decode(backupDetails.get("schedulename").toString(),"UTF-8"); //No I18N
            // Each element of vmids is later read as an object with a "vmid" member, as
            // editBackupSchedule shows; the array is passed on whole to the grouping, status and
            // backup-object helpers.
            JSONArray vmIds = (JSONArray) backupDetails.get("vmids"); //No I18N
            Long repositoryId = Long.parseLong(backupDetails.get("repositoryid").toString()); //No I18N
            Long retentionCount = Long.parseLong(backupDetails.get("retentioncount").toString()); //No I18N
            String ibMask = backupDetails.get("ibmask").toString(); //No I18N
            String ibDate = backupDetails.get("ibdate").toString(); //No I18N
            String ibDay = backupDetails.get("ibday").toString(); //No I18N
            String ibHrs = backupDetails.get("ibhrs").toString(); //No I18N
            String ibMins = backupDetails.get("ibmins").toString(); //No I18N
            Boolean fbOn = Boolean.parseBoolean(backupDetails.get("fbon").toString()); //No I18N
            Boolean healthCheckOn = Boolean.parseBoolean(backupDetails.get("healthCheckOn").toString()); //No I18N
            Boolean isEncrypted = Boolean.parseBoolean(backupDetails.get("isEncrypted").toString()); //No I18N
            // isquickbackup is optional and defaults to false, unlike the other flags, which get()
            // requires to be present.
            Boolean isQuickBackup = false;
            if (backupDetails.has("isquickbackup")) { //No I18N
                isQuickBackup = Boolean.parseBoolean(backupDetails.get("isquickbackup").toString()); //No I18N
            }
            // Fills the generated columns of the row, which gives it its BACKUP_ID before anything
            // is persisted; the CBT calls and schedule creation below need that id.
            DataAccess.generateValues(insertrow);
            insertrow.set("BACKUP_SCHEDULE_NAME", scheduleName); //No I18N
            insertrow.set("REPOSITORY_ID", repositoryId); //No I18N
            insertrow.set("RETENTION_COUNT", retentionCount); //No I18N
            insertrow.set("FORCE_PERIODIC_FB", fbOn); //No I18N
            insertrow.set("IS_DELETED", false); //No I18N
            insertrow.set("VIRTUAL_ENVIRONMENT", 2); //No I18N
            // Stored as 0 when there is no health check; editBackupSchedule treats only a value
            // greater than 0 as an existing health-check schedule.
            insertrow.set("HEALTH_CHECK_SCHEDULE_ID", (long) 0); //No I18N
            insertrow.set("IS_ENCRYPTED", isEncrypted); //No I18N
            // secretKey is read only when isEncrypted is true; otherwise SECRETKEY is stored as an
            // empty string.
            if (isEncrypted) {
                insertrow.set("SECRETKEY", URLDecoder.decode(backupDetails.get("secretKey").toString(),"UTF-8")); //No I18N
            } else {
                insertrow.set("SECRETKEY", ""); //No I18N
            }
            dataObject.addRow(insertrow);
            Long backupId = (Long) insertrow.get("BACKUP_ID");

            //check if vmids belong to different servers and do CBT related operations for all servers
            LogWriter.virtual.info("API called: HVBackupServer.createBackupSchedule(). Hyper-v setting up CBT operations");
            // Splits the chosen VMs by their Hyper-V host, so the CBT setup and registration run
            // once per host, each with that host's list of VM ids.
            Hashtable<String, ArrayList<String>> hvserverandVMDetails = VirtualMachineUtil.groupHVVMsbasedonhostServer(vmIds);
            Iterator hvserverandVMIterator = hvserverandVMDetails.keySet().iterator();
            while (hvserverandVMIterator.hasNext()) {
                String hostServer = hvserverandVMIterator.next().toString();
                String osVersion=VirtualMachineUtil.getosVersion(hostServer);
                // Hosts whose OS version starts with "10" skip the CBT call and are only
                // registered with the collection manager; every other host must pass CBT setup
                // before it is registered.
                if(osVersion.startsWith("10")){
                    LogWriter.virtual.info("This is 2016 server. Hence not doing CBT operations for creating backup..");
                    LogWriter.virtual.info("Registering HV host -> " + hostServer);
                    BackupCollectionManager.getCollectionManager().registerHVBackup(backupId, hostServer);
                    continue;
                }
                ArrayList<String> vmhvIds = hvserverandVMDetails.get(hostServer);
                boolean isCBTSuccess = doCBTrelatedOpertaionsforHyperV(backupId, hostServer, vmhvIds);
                // A CBT failure on any host stops the whole create with CBT_OPERATION_FAILED, and
                // nothing has been written to the database by this point.
                if (!isCBTSuccess) {
                    LogWriter.virtual.info("doCBTrelatedOpertaionsforHyperV Failure");
                    returnObject.put("errorCode", ErrorCode.CBT_OPERATION_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.CBT_OPERATION_FAILED.getMsg());
                    return returnObject;
                }
                LogWriter.virtual.info("Registering HV host -> " + hostServer);
                BackupCollectionManager.getCollectionManager().registerHVBackup(backupId, hostServer);
            }
            /**
             * For a quick backup, no schedule creation will be done
             */
            if (!isQuickBackup) {
                // The IB schedule is created first because the FB and HealthCheck failure paths
                // below delete it; if createSchedule returns null, IB_SCHEDULE_CREATION_FAILED is
                // returned before any other schedule exists.
                Long scheduleId = VMBackupScheduler.createSchedule(backupId, "IB", ibMask, ibHrs, ibMins, ibDay, ibDate);
                if (scheduleId == null) {
                    returnObject.put("errorCode", ErrorCode.IB_SCHEDULE_CREATION_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.IB_SCHEDULE_CREATION_FAILED.getMsg());
                    return returnObject;
                }
                insertrow.set("SCHEDULE_ID", scheduleId); //No I18N
                // The fb* keys are read only when fbon is true, so a request with fbon false can
                // leave them out.
                if (fbOn) {
                    String fbMask = backupDetails.get("fbmask").toString(); //No I18N
                    String fbDate = backupDetails.get("fbdate").toString(); //No I18N
                    String fbDay = backupDetails.get("fbday").toString(); //No I18N
                    String fbHrs = backupDetails.get("fbhrs").toString(); //No I18N
                    String fbMins = backupDetails.get("fbmins").toString(); //No I18N
                    Long fbScheduleId = VMBackupScheduler.createSchedule(backupId, "FB", fbMask, fbHrs, fbMins, fbDay, fbDate);
                    // Deletes the IB schedule created just above, so a failed FB schedule leaves
                    // no schedule behind.
                    if (fbScheduleId == null) {
                        VMBackupScheduler.deleteSchedule(scheduleId);
                        returnObject.put("errorCode", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    insertrow.set("FB_SCHEDULE_ID", fbScheduleId); //No I18N
                }
                if (healthCheckOn) {
                    String hcMask = backupDetails.get("hcmask").toString(); //No I18N
                    String hcDate = backupDetails.get("hcdate").toString(); //No I18N
                    String hcDay = backupDetails.get("hcday").toString(); //No I18N
                    String hcHrs = backupDetails.get("hchrs").toString(); //No I18N
                    String hcMins = backupDetails.get("hcmins").toString(); //No I18N
                    Long hcScheduleId = VMBackupScheduler.createSchedule(backupId, "HealthCheck", hcMask, hcHrs, hcMins, hcDay, hcDate);
                    // Deletes the IB schedule and, when fbon is true, the FB schedule whose id was
                    // just set on the row, so no partial set of schedules is left behind.
                    if (hcScheduleId == null) {
                        VMBackupScheduler.deleteSchedule(scheduleId);
                        if (fbOn) {
                            VMBackupScheduler.deleteSchedule((Long) insertrow.get("FB_SCHEDULE_ID"));
                        }
                        returnObject.put("errorCode", ErrorCode.HC_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.HC_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    insertrow.set("HEALTH_CHECK_SCHEDULE_ID", hcScheduleId); //No I18N
                }
            } else {
                // For a quick backup no schedule exists; SCHEDULE_ID is -1 when MigrBackup is
                // present and true, and 0 otherwise. deleteBackupSchedule uses a zero SCHEDULE_ID
                // to skip schedule deletion.
                if (backupDetails.has("MigrBackup") && Boolean.parseBoolean(backupDetails.get("MigrBackup").toString())) { //No I18N
                    LogWriter.virtual.info("API called: HVBackupServer.createBackupSchedule() has(\"MigrBackup\") " + Boolean.parseBoolean(backupDetails.get("MigrBackup").toString())); //No I18N
                    insertrow.set("SCHEDULE_ID", (long) (-1)); //No I18N
                } else {
                    insertrow.set("SCHEDULE_ID", (long) 0); //No I18N
                }
                // HEALTH_CHECK_SCHEDULE_ID keeps the 0 set earlier, so a quick backup ends up with
                // all its schedule ids at 0 or -1.
                insertrow.set("FB_SCHEDULE_ID", (long) 0); //No I18N
            }
            // The row was added to dataObject before the schedule ids were set on it, so updateRow
            // brings those later set() calls into the DataObject before it is written.
            dataObject.updateRow(insertrow);
            // The only write of the schedule row; every early return above happens before this
            // point.
            CommonUtil.getPersistence().add(dataObject);
            /**
             * Update the server status in RMPVirtualConfigurationServer
             */
            VirtualConfigurationServerUtil.updateServerStatus(vmIds);

            // Inserts the per-VM membership rows for the new BACKUP_ID; it runs after the schedule
            // row is stored and after the server status update.
            VirtualBackupServerUtil.insertRMPVirtualBackupObjects(backupId, vmIds);

            returnObject.put("status", true); //No I18N
            returnObject.put("backupid", backupId); //No I18N

            // VM registration happens after status and backupid are placed in the result; if it
            // throws, the catch adds DB_WRITE_FAILED keys beside them.
            BackupCollectionManager.getCollectionManager().registerHVvirtualmachines(backupId);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                returnObject.put("errorCode", ErrorCode.DB_WRITE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_WRITE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return returnObject;
    }

    /**
     * Applies an edited job definition to an existing backupid: CBT setup per host, then VM
     * membership, then the three schedules, encryption and basic fields. On success it returns
     * status true; early returns carry errorCode and errorMsg; an exception gives
     * DB_UPDATE_FAILED. Unlike create, every step that succeeds before a failure has already been
     * persisted.
     */
    public static JSONObject editBackupSchedule(JSONObject backupDetails) {
        LogWriter.virtual.info("API called: HVBackupServer.editBackupSchedule()");
        JSONObject returnObject = new JSONObject();
        try {
            // backupid must be present and numeric; a missing key or a parse failure goes to the
            // catch and returns DB_UPDATE_FAILED.
            long backupId = Long.parseLong(backupDetails.get("backupid").toString()); //No I18N
            String scheduleName = URLDecoder.decode(backupDetails.get("schedulename").toString(),"UTF-8"); //No I18N
            JSONArray vmIds = (JSONArray) backupDetails.get("vmids"); //No I18N
            //check if vmids belong to different servers and do CBT related operations for all servers
            LogWriter.virtual.info("API called: HVBackupServer.editBackupSchedule(). Hyper-v editing CBT operations");
            // Same per-host grouping as createBackupSchedule, but here hosts whose version starts
            // with "10" are only skipped, with no registration call in this loop.
            Hashtable<String, ArrayList<String>> hvserverandVMDetails = VirtualMachineUtil.groupHVVMsbasedonhostServer(vmIds);
            Iterator hvserverandVMIterator = hvserverandVMDetails.keySet().iterator();
            while (hvserverandVMIterator.hasNext()) {
                String hostServer = hvserverandVMIterator.next().toString();
                String osVersion=VirtualMachineUtil.getosVersion(hostServer);
                if(osVersion.startsWith("10")){
                    LogWriter.virtual.info("This is 2016 server. Hence not doing CBT operations for editing backup..");
                    continue;
                }
                ArrayList<String> vmhvIds = hvserverandVMDetails.get(hostServer);
                boolean isCBTSuccess = doCBTrelatedOpertaionsforHyperV(backupId, hostServer, vmhvIds);
                // A CBT failure aborts before any database change made by this method.
                if (!isCBTSuccess) {
                    LogWriter.virtual.info("API called: HVBackupServer.editBackupSchedule(). Hyper-v editing CBT operations FAILURE");
                    returnObject.put("errorCode", ErrorCode.CBT_OPERATION_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.CBT_OPERATION_FAILED.getMsg());
                    return returnObject;
                }
            }
            /**
             * Update the status of already backed up VM to deleted
             */
            ArrayList<Long> vmIdList = new ArrayList<>();
            Criteria criteria = null;
            // Loads every membership row of this backup, deleted or not, so each requested VM can
            // be matched in memory rather than queried one at a time.
            Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", crit); //No I18N
            // vmIdList grows by one entry per loop pass, so vmIdList.get(i) is always the vmid
            // just added for element i.
            for (int i = 0; i < vmIds.length(); i++) {
                vmIdList.add(Long.parseLong(vmIds.getJSONObject(i).get("vmid").toString())); //No I18N
                // This criteria filters only on VM_ID, but the DataObject holds just this backup's
                // rows, so a match is this backup's row for that VM.
                crit = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), Long.parseLong(vmIdList.get(i).toString()), 0); //No I18N
                Row checkRow = null;
                checkRow = dataObject.getRow("RMPVirtualBackupObjects", crit);//No I18N

                // A VM new to the job gets a fresh row with IS_DELETED false; a VM already known,
                // even one soft-deleted earlier, is revived by resetting IS_DELETED. No duplicate
                // row is created for the same VM.
                if (checkRow == null) {

                    Row insertrow = new Row("RMPVirtualBackupObjects"); //No I18N
                    insertrow.set("BACKUP_ID", backupId); //No I18N
                    insertrow.set("VM_ID", (Long.parseLong(vmIds.getJSONObject(i).get("vmid").toString()))); //No I18N
                    insertrow.set("IS_DELETED", false); //No I18N
                    dataObject.addRow(insertrow);
                } else {

                    checkRow.set("IS_DELETED", false); //No I18N
                    dataObject.updateRow(checkRow);

                }
            }
            // Mark VMs no longer in the selection as deleted
            criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmIdList.toArray(new Long[0]), 9); //No I18N
            // Rows flagged here also have OPERATION_ORDER cleared, so an order left over from an
            // earlier run does not carry over to the removed VM.
            Iterator rowIterator = dataObject.getRows("RMPVirtualBackupObjects", criteria); //No I18N
            while (rowIterator.hasNext()) {
                Row updateRow = (Row) rowIterator.next();
                updateRow.set("IS_DELETED", true); //No I18N
                updateRow.set("OPERATION_ORDER", null);
                dataObject.updateRow(updateRow);
            }
            // The membership changes are written here, before the schedule row is even read; a
            // later failure in this method does not undo them.
            CommonUtil.getPersistence().update(dataObject);

            Long repositoryId = Long.parseLong(backupDetails.get("repositoryid").toString()); //No I18N
            Long retentionCount = Long.parseLong(backupDetails.get("retentioncount").toString()); //No I18N
            String ibMask = backupDetails.get("ibmask").toString(); //No I18N
            String ibDate = backupDetails.get("ibdate").toString(); //No I18N
            String ibDay = backupDetails.get("ibday").toString(); //No I18N
            String ibHrs = backupDetails.get("ibhrs").toString(); //No I18N
            String ibMins = backupDetails.get("ibmins").toString(); //No I18N
            Boolean fbOn = Boolean.parseBoolean(backupDetails.get("fbon").toString()); //No I18N
            Boolean healthCheckOn = Boolean.parseBoolean(backupDetails.get("healthCheckOn").toString()); //No I18N
            /**
             * Update RMPVirtualBackupSchedule table
             */
            criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, 0); //No I18N
            // The job's single schedule row is read by BACKUP_ID; if none exists the method
            // returns DB_READ_FAILED after the membership write above.
            dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria); //No I18N
            Row updaterow = dataObject.getRow("RMPVirtualBackupSchedule"); //No I18N
            if (updaterow == null) {
                returnObject.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
                return returnObject;
            }
            // The IB schedule is always updated in place with the stored SCHEDULE_ID and is never
            // created or deleted here.
            Long scheduleId = (Long) updaterow.get("SCHEDULE_ID"); //No I18N
            Long fbScheduleId = null;
            // The stored FORCE_PERIODIC_FB is the previous state; together with the new fbon it
            // selects update, create, delete or no action for the FB schedule.
            boolean alreadyFullBackupActivated = (Boolean) updaterow.get("FORCE_PERIODIC_FB"); //No I18N
            String ibUnit;
            // The unit is derived from the minutes text: "00" gives "Hours" and any other value,
            // such as "30" or "0", gives "Minutes". The comparison is exact, so "0" does not count
            // as "00".
            if (ibMins.equals("00")) {
                ibUnit = "Hours";
            } else {
                ibUnit = "Minutes";
            }
            // The calendar is rewritten first and then updateTaskInputTable is called for the same
            // id; both run for each schedule that is updated.
            VMBackupScheduler.updateCalendarTable(scheduleId, ibMask, ibHrs, ibMins, ibUnit, ibDay, ibDate);
            VMBackupScheduler.updateTaskInputTable(scheduleId);
            //full backup
            if (fbOn) {
                String fbMask = backupDetails.get("fbmask").toString(); //No I18N
                String fbDate = backupDetails.get("fbdate").toString(); //No I18N
                String fbDay = backupDetails.get("fbday").toString(); //No I18N
                String fbHrs = backupDetails.get("fbhrs").toString(); //No I18N
                String fbMins = backupDetails.get("fbmins").toString(); //No I18N
                String fbUnit;
                if (fbMins.equals("00")) {
                    fbUnit = "Hours";
                } else {
                    fbUnit = "Minutes";
                }
                // FB was on and stays on, so its existing schedule is edited. If FB was off and is
                // now on, a new schedule is created and its id stored on the row.
                if (alreadyFullBackupActivated) {
                    fbScheduleId = (Long) updaterow.get("FB_SCHEDULE_ID"); //No I18N
                    VMBackupScheduler.updateCalendarTable(fbScheduleId, fbMask, fbHrs, fbMins, fbUnit, fbDay, fbDate);
                    VMBackupScheduler.updateTaskInputTable(fbScheduleId);
                } else {
                    fbScheduleId = VMBackupScheduler.createSchedule(backupId, "FB", fbMask, fbHrs, fbMins, fbDay, fbDate);
                    if (fbScheduleId == null) {
                        returnObject.put("errorCode", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    updaterow.set("FB_SCHEDULE_ID", fbScheduleId); //No I18N
                }
            } else {
                // FB is being turned off, so its schedule is deleted and FB_SCHEDULE_ID reset to
                // 0; if it was already off, nothing changes.
                if (alreadyFullBackupActivated) {
                    fbScheduleId = (Long) updaterow.get("FB_SCHEDULE_ID"); //No I18N
                    VMBackupScheduler.deleteSchedule(fbScheduleId);
                    updaterow.set("FB_SCHEDULE_ID", (long) 0); //No I18N
                }
            }
            Long hcScheduleId = null;
            boolean alreadyHealthCheckCofigured = false;
            // A stored HEALTH_CHECK_SCHEDULE_ID greater than 0 means a health-check schedule
            // exists; createBackupSchedule stores 0 when there is none.
            if (((Long) updaterow.get("HEALTH_CHECK_SCHEDULE_ID") > 0)) { //No I18N
                alreadyHealthCheckCofigured = true;
            }
            if (healthCheckOn) {
                String hcMask = backupDetails.get("hcmask").toString(); //No I18N
                String hcDate = backupDetails.get("hcdate").toString(); //No I18N
                String hcDay = backupDetails.get("hcday").toString(); //No I18N
                String hcHrs = backupDetails.get("hchrs").toString(); //No I18N
                String hcMins = backupDetails.get("hcmins").toString(); //No I18N
                String hcUnit;
                if (hcMins.equals("00")) {
                    hcUnit = "Hours";
                } else {
                    hcUnit = "Minutes";
                }
                // Same transitions as for FB: edit the schedule when it exists and stays on,
                // create it when newly on, delete it and store 0 when turned off.
                if (alreadyHealthCheckCofigured) {
                    hcScheduleId = (Long) updaterow.get("HEALTH_CHECK_SCHEDULE_ID"); //No I18N
                    VMBackupScheduler.updateCalendarTable(hcScheduleId, hcMask, hcHrs, hcMins, hcUnit, hcDay, hcDate);
                    VMBackupScheduler.updateTaskInputTable(hcScheduleId);
                } else {
                    hcScheduleId = VMBackupScheduler.createSchedule(backupId, "HealthCheck", hcMask, hcHrs, hcMins, hcDay, hcDate);
                    if (hcScheduleId == null) {
                        // Only an FB schedule created in this call is deleted again, so one that
                        // existed before stays untouched. The membership write and the IB and FB
                        // calendar updates made earlier remain in place.
                        if (fbOn && !alreadyFullBackupActivated) {
                            VMBackupScheduler.deleteSchedule(fbScheduleId);
                        }
                        returnObject.put("errorCode", ErrorCode.HC_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.HC_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    updaterow.set("HEALTH_CHECK_SCHEDULE_ID", hcScheduleId); //No I18N
                }

            } else {
                if (alreadyHealthCheckCofigured) {
                    hcScheduleId = (Long) updaterow.get("HEALTH_CHECK_SCHEDULE_ID"); //No I18N
                    VMBackupScheduler.deleteSchedule(hcScheduleId);
                    updaterow.set("HEALTH_CHECK_SCHEDULE_ID", (long) 0); //No I18N
                }

            }
            // IS_ENCRYPTED always follows the request, but SECRETKEY depends on useOldPassword as
            // well, which must be present in the JSON.
            Boolean isEncrypted = Boolean.parseBoolean(backupDetails.get("isEncrypted").toString()); //No I18N
            updaterow.set("IS_ENCRYPTED", isEncrypted); //No I18N
            Boolean useOldPassword = Boolean.parseBoolean(backupDetails.get("useOldPassword").toString());
            // Three outcomes: encrypted with useOldPassword false stores the new decoded
            // secretKey; not encrypted stores ""; encrypted with useOldPassword true leaves the
            // stored key as it is.
            if (!useOldPassword && isEncrypted) {
                updaterow.set("SECRETKEY", URLDecoder.decode(backupDetails.get("secretKey").toString(),"UTF-8")); //No I18N
            } else if (!isEncrypted) {
                updaterow.set("SECRETKEY", ""); //No I18N
            }

            updaterow.set("BACKUP_SCHEDULE_NAME", scheduleName); //No I18N
            updaterow.set("REPOSITORY_ID", repositoryId); //No I18N
            updaterow.set("RETENTION_COUNT", retentionCount); //No I18N
            // FORCE_PERIODIC_FB is written last so that the next edit reads this call's fbon as
            // its previous state.
            updaterow.set("FORCE_PERIODIC_FB", fbOn); //No I18N

            dataObject.updateRow(updaterow);
            // Writes the schedule row with all changes from this call in one update.
            CommonUtil.getPersistence().update(dataObject);

            /**
             * Update the server status in RMPVirtualConfigurationServer
             */
            VirtualConfigurationServerUtil.updateServerStatus(vmIds);

            // VMs are registered again for this backup only after the schedule row and the server
            // status are stored.
            VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(backupId, true);

            returnObject.put("status", true); //No I18N
        } catch (Exception e) {
            // Any exception, including a JSON key missing from the request or a null stored flag,
            // is reported as DB_UPDATE_FAILED.
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }

        return returnObject;
    }

    /**
     * Function to delete backup schedule By backupId
     *
     * @param backupId Long type contains backupId
     * @param deleteFiles boolean type contains whether to delete backup files
     * from repository
     * @return JSONObject containing details of backup deletion
     */
    public static JSONObject deleteBackupSchedule(Long backupId, boolean deleteFiles) {
        // Runs in this order: CBT teardown per host, schedule deletion, then either removal of
        // files and the row or a soft delete, and finally notification cleanup. CBT failures are
        // only logged and do not stop the deletion.
        LogWriter.virtual.info("API called: HVBackupServer.deleteBackupSchedule(" + backupId + "," + deleteFiles + ")");
        JSONObject returnObject = new JSONObject();
        Boolean isBackupfolderDeleteFailed = false;
        try {
            LogWriter.virtual.info("API called: HVBackupServer.deleteBackupSchedule()");
            // dataObject holds the schedule row that either branch at the end deletes or marks as
            // deleted.
            Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, 0); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", crit); //No I18N
            //do CBT related operations
            ArrayList<Long> vmList = VirtualMachineUtil.getvmListforbackupId(backupId);
            // The VM list is read from the database for this backup, and the VMs are grouped by
            // host just as in create and edit.
            Hashtable<String, ArrayList<String>> hvserverandVMDetails = VirtualMachineUtil.groupHVVMsbasedonhostServer(vmList);
            Iterator hvserverandVMIterator = hvserverandVMDetails.keySet().iterator();
            while (hvserverandVMIterator.hasNext()) {
                String hostServer = hvserverandVMIterator.next().toString();
                String osVersion=VirtualMachineUtil.getosVersion(hostServer);
                // Hosts whose OS version starts with "10" get no CBT call here either.
                if(osVersion.startsWith("10")){
                    LogWriter.virtual.info("This is 2016 server. Hence not doing CBT operations for deleting backup..");
                    continue;
                }
                ArrayList<String> vmhvIds = hvserverandVMDetails.get(hostServer);
                // null is passed for the VM list; doCBTrelatedOpertaionsforHyperV turns that into
                // "-" for the native call rather than a list of VM ids.
                boolean isCBTSuccess = doCBTrelatedOpertaionsforHyperV(backupId, hostServer, null);
                if (!isCBTSuccess) {
                    LogWriter.virtual.info("API called: HVBackupServer.deleteBackupSchedule(). Hyper-v deleting CBT operations FAILURE!!!");
                }
            }

            /**
             * Stop the three schedules corresponding to backup and delete them
             */
            JSONObject scheduleDetails = VirtualBackupServerUtil.getScheduleId(backupId);
            // getScheduleId supplies scheduleid, the fbOn and healthCheckOn flags, and the FB and
            // health-check ids; all of them must be present or parsing throws into the catch.
            Long scheduleId = Long.parseLong(scheduleDetails.get("scheduleid").toString());
            // A SCHEDULE_ID of 0, as stored for a quick backup without MigrBackup, skips all three
            // schedule deletions. Any other value deletes IB and then FB and health check
            // according to their flags.
            if (scheduleId.compareTo((long) 0) != 0) {
                VMBackupScheduler.deleteSchedule(scheduleId);
                if (Boolean.parseBoolean(scheduleDetails.get("fbOn").toString())) {
                    VMBackupScheduler.deleteSchedule(Long.parseLong(scheduleDetails.get("fbscheduleid").toString()));
                }
                if (Boolean.parseBoolean(scheduleDetails.get("healthCheckOn").toString())) {
                    VMBackupScheduler.deleteSchedule(Long.parseLong(scheduleDetails.get("hcscheduleid").toString()));
                }
            }
            // With deleteFiles true, the backup folders on disk are removed and the schedule row
            // is deleted outright; otherwise the row is only flagged IS_DELETED and the membership
            // rows are removed.
            if (deleteFiles) {
                LogWriter.virtual.info("Deleting backup files selected in Backup deletion. HVBackupServer.deleteBackupSchedule()");
                // Lists each backup operation of this job together with its repository path;
                // columns are read by position below, with 0 as BACKUP_IDENTIFIER, 1 as
                // REPOSITORY_ID and 2 as REPOSITORY_PATH.
                SelectQuery selectq = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation")); //No I18N
                selectq.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER")); //No I18N
                selectq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID")); //No I18N
                selectq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH")); //No I18N
                crit = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "REPOSITORY_ID"), Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), 0); //No I18N
                // Joins the operation to its repository on REPOSITORY_ID so that each operation
                // row has the path of the folder it was written to.
                Join join = new Join("RMPVirtualBackupOperation", "RMPStorageRepository", crit, 2); //No I18N
                selectq.addJoin(join);
                crit = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0); //No I18N
                selectq.setCriteria(crit);
                // Rows come back sorted by BACKUP_IDENTIFIER, so the folders of the operations are
                // deleted in identifier order.
                selectq.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), true)); //No I18N
                selectq.setRange(new Range(1, -1));
                CustomViewRequest cvRequest = new CustomViewRequest(selectq);
                // The query runs through the TableViewManager bean, and the result is read as a
                // table model indexed by row and column.
                CustomViewManager cvManager
                        = (CustomViewManager) BeanUtil.lookup("TableViewManager"); //No I18N
                ViewData viewData = cvManager.getData(cvRequest);
                CVTableModel model = (CVTableModel) viewData.getModel();
                int rowcount = model.getRowCount();
                ArrayList<String> backupDirectories = new ArrayList<>();
                for (int i = 0; i < rowcount; i++) {
                    try {
                        // Each operation folder is repositoryPath\backupId\backupIdentifier; for
                        // example repository D:\Repo, backup 7 and identifier 42 give
                        // D:\Repo\7\42, with parent D:\Repo\7.
                        Long backupIdentifier = Long.parseLong(model.getValueAt(i, 0).toString());
                        String repositoryPath = model.getValueAt(i, 2).toString();
                        String directoryPath=repositoryPath+"\\"+backupId.toString();
                        repositoryPath = repositoryPath+"\\"+backupId.toString()+"\\"+backupIdentifier.toString();
                        // Collects each distinct parent backup folder once, so operations that
                        // share a repository produce one parent deletion instead of one per
                        // operation.
                        if(!backupDirectories.contains(directoryPath)){
                            backupDirectories.add(directoryPath);
                        }
                        LogWriter.virtual.info("PATH TO DELETE -> " + repositoryPath);
                        File file = new File(repositoryPath);
                        // A missing folder is thrown as an exception on purpose, so it counts as a
                        // failed deletion just like an I/O error.
                        if (file.exists()) {
                            FileUtils.deleteDirectory(new File(repositoryPath));
                        } else {
                           throw new Exception("File does not exist");
                        }
                    } catch (Exception e) {
                        // A failure is recorded and the loop moves on to the next operation, so
                        // one bad folder does not stop the others from being deleted.
                        isBackupfolderDeleteFailed = true;
                        LogWriter.virtual.severe("Error in directory deletion.");
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
                // Parent folders are deleted only after every operation folder has been tried; a
                // parent removed at this step takes any remaining content with it.
                for(String dirpath : backupDirectories){
                    LogWriter.virtual.info("PATH TO DELETE -> " + dirpath);
                    try {
                        File file = new File(dirpath);
                        if (file.exists()) {
                            FileUtils.deleteDirectory(new File(dirpath));
                        } else {
                           throw new Exception("File does not exist");
                        }
                    }  catch (Exception e) {
                        isBackupfolderDeleteFailed = true;
                        LogWriter.virtual.severe("Error in directory deletion.");
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
                // The schedule row is deleted only after the file pass, whether or not any folder
                // deletion failed.
                Row deleterow = dataObject.getRow("RMPVirtualBackupSchedule"); //No I18N
                dataObject.deleteRow(deleterow);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                // The soft-delete branch keeps the schedule row and sets IS_DELETED true.
                Row updateRow = dataObject.getRow("RMPVirtualBackupSchedule"); //No I18N
                updateRow.set("IS_DELETED", (true)); //No I18N
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
                /**
                 * Remove the backup objects of this backup
                 */
                crit = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0); //No I18N
                // Only this branch removes the membership rows in RMPVirtualBackupObjects for the
                // backup.
                DataObject dobj = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", crit);
                dobj.deleteRows("RMPVirtualBackupObjects", crit);
                CommonUtil.getPersistence().update(dobj);
            }
            // Notification cleanup runs for both branches, after the database changes.
            Notification.deleteVMBackupID(backupId, 2);
            returnObject.put("status", true); //No I18N
            // A folder failure adds BACKUP_FILES_DELETE_ERROR next to status true, so callers see
            // the job deleted but its files only partly removed.
            if(isBackupfolderDeleteFailed){
                returnObject.put("errorCode", ErrorCode.BACKUP_FILES_DELETE_ERROR.getId());
                returnObject.put("errorMsg", ErrorCode.BACKUP_FILES_DELETE_ERROR.getMsg());
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return returnObject;
    }

    /**
     * Do the CBT related operations for the given VMs of a Hyper-V host
     * through the native handler.
     */
    public static boolean doCBTrelatedOpertaionsforHyperV(Long backupId, String hostServer, ArrayList<String> vmIds) {
        // Returns true only when the native CBT call reports status 0, on the first try or on the
        // single retry after restarting the service; every other path, including exceptions,
        // returns false.
        LogWriter.virtual.info("API called: HVBackupServer.doCBTrelatedOpertaionsforHyperV(" + backupId + "," + hostServer + ",..)");
        boolean isCBTSuccess = false;
        try {
            // Credentials are looked up per host; when no USERNAME is stored, all three values
            // become "-" and the native layer gets those in place of real credentials.
            Properties credentials = VirtualMachineUtil.getHVCredentials(hostServer);
            String userName = (String) credentials.get("USERNAME");
            String password = "";
            String domainName = "";
            if (userName != null) {
                password = (String) credentials.get("PASSWORD");
                domainName = (String) credentials.get("DOMAINNAME");
            } else {
                userName = "-";
                password = "-";
                domainName = "-";
            }
            // VM ids are joined with a trailing ";", so ["a","b"] becomes "a;b;", an empty list
            // becomes "", and a null list becomes "-".
            String selectedVMIds = "";
            if (vmIds == null) {
                selectedVMIds = "-";
            } else {
                for (int i = 0; i < vmIds.size(); i++) {
                    String hvvmId = vmIds.get(i);
                    selectedVMIds += hvvmId + ";";
                }
            }
            // The host's OS version is fetched again here, because callers can call this method
            // without having checked it first.
            String osVersion = VirtualMachineUtil.getosVersion(hostServer);
            boolean is2016 = false;
            if (osVersion.startsWith("10")) {
                is2016 = true;
            }
            // The native call is made only for hosts whose version starts with "10" or whose agent
            // passes HVAgent.checkLatestAgent; otherwise the method returns false without a call.
            if (is2016 || HVAgent.checkLatestAgent(hostServer)) {
                String dcName = hostServer;
                // The native call takes a UNC-style name, so "HOST1" becomes \\HOST1; dcName keeps
                // the bare name for the remote restart command.
                hostServer = "\\\\" + hostServer;
                LogWriter.virtual.info("Going to call native method -> jNIdoCBToperationsforschedule");
                // backupId goes to the native call as a decimal string.
                int status = HVNativeHandler.jNIdoCBToperationsforschedule(domainName, userName, password, hostServer, backupId.toString(), selectedVMIds);
                // Any status other than 0 counts as failure and triggers one restart and one
                // retry.
                if (status == 0) {
                    isCBTSuccess = true;
                } else {
                    /**
                     * If the native call fails, restart the service on the
                     * host and call the native method once more
                     */
                    if (!userName.equals("-")) {
                        LogWriter.virtual.info("Restore HyperVBackup.java -> RestartService.bat Going in with EXPLICIT CREDENTIALS!!!");
                        WindowsHandler.executeCommand(dcName, domainName + "\\" + userName + "###" + password, "*", "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);
                    } else {
                        LogWriter.virtual.info("Restore HyperVBackup.java -> RestartService.bat Going in with NULL CREDENTIALS!!!");
                        // Without stored credentials, the restart runs with null credential
                        // arguments.
                        WindowsHandler.executeCommand(dcName, null, null, "C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);
                    }
                    // The retry is the last attempt; a non-zero status here leaves the result
                    // false.
                    status = HVNativeHandler.jNIdoCBToperationsforschedule(domainName, userName, password, hostServer, backupId.toString(), selectedVMIds);
                    if (status == 0) {
                        isCBTSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the credential lookup, the version lookup, the agent check or the
            // native layer all end as false.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            isCBTSuccess = false;
        }
        return isCBTSuccess;
    }

    /**
     * Update full back up VM identifier done for a particular VM
     *
     * @param backupId containing backupId
     * @param vmId containing vmId
     * @param backupVMIdentifier containing BACKUP_VM_IDENTIFIER for
     * that VM
     */
    public static void updateFullBackupVMIdentifier(long backupId, long vmId, long backupVMIdentifier) {
        // Sets FULL_BACKUP_VM_IDENTIFIER on the membership row for one VM in one backup.
        LogWriter.virtual.info("API called: HVBackupServer.updateFullBackupVMIdentifier(" + backupId + "," + vmId + "," + backupVMIdentifier + ")");

        try {
            // The row is selected by both VM_ID and BACKUP_ID, because the same VM can belong to
            // several backups.
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0)); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria); //No I18N
            Row updateRow = dataObject.getFirstRow("RMPVirtualBackupObjects"); //No I18N
            // If no membership row exists, the method returns without any write or log entry;
            // errors are only logged, and the caller is never told.
            if (updateRow == null) {
                return;
            }
            updateRow.set("FULL_BACKUP_VM_IDENTIFIER", backupVMIdentifier); //No I18N
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Update the backup operation row with duration, size, status and message
     * once the backup has finished.
     */
    public static void finishPopulatingHVBackupOperation(String repositoryUser, String repositoryPassword, long backupIdentifier, String repositoryPath, String status, String message) {
        // Completes a backup operation row: duration when status is completed or failed, then
        // size, status and message. The size comes from measuring the folder on the repository
        // share, which is connected and then disconnected.
        LogWriter.virtual.info("API called: HVBackupServer.finishPopulatingHVBackupOperation(" + repositoryUser + "," + backupIdentifier + "," + repositoryPath + "," + status + "," + message + ")");
        try {
            // The operation row is selected by BACKUP_IDENTIFIER, and the first matching row is
            // the one updated.
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 0); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria); //No I18N
            Long duration = 0L;
            // The row must exist and have BACKUP_TIME set, since the duration is computed from it.
            Row updateRow = dataObject.getFirstRow("RMPVirtualBackupOperation"); //No I18N
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            Timestamp currentTime = new Timestamp(new Date().getTime());
            // Duration is in whole seconds, with integer division: a start at 10:00:00.000 and a
            // finish at 10:02:05.500 differ by 125500 ms, which gives 125.
            duration = (currentTime.getTime() - backupStartTime.getTime()) / 1000;

            /**
             * Update backup operation row
             */
            if (status.equalsIgnoreCase("completed")) { //No I18N
                // Duration is written only for "completed" or "failed", compared without case; any
                // other status leaves BACKUP_DURATION as stored.
                updateRow.set("BACKUP_DURATION", duration); //No I18N
            } else if (status.equalsIgnoreCase("failed")) { //No I18N
                updateRow.set("BACKUP_DURATION", duration); //No I18N
            }
            // size stays 0 if any step of the measurement below throws, and that 0 is still
            // written as BACKUP_SIZE.
            long size = 0;
            try {

                // The backup id used in the folder path is looked up from the operation
                // identifier.
                Long backupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(backupIdentifier);

                // calculate size of repository folder
                LogWriter.virtual.info("backupId -> " + backupId + "backupIdentifier -> " + backupIdentifier);
                // The folder measured is repositoryPath\backupId\backupIdentifier, the same layout
                // deleteBackupSchedule removes.
                String vmbackupPath=repositoryPath+"\\"+backupId+"\\"+backupIdentifier;
                LogWriter.virtual.info("Total vmbackupPath -> " + vmbackupPath);
                // The share is connected with the repository credentials before the measurement,
                // and the finally block disconnects it even when the measurement fails.
                RMPNativeManager.checkCredentials(vmbackupPath, repositoryUser, repositoryPassword, "connect");
                try {
                    Path dataPath = new File(vmbackupPath).toPath();
                    // directorySize walks the backup folder and returns its total size.
                    size = VMRepositoryServer.directorySize(dataPath);
                    LogWriter.virtual.info("size -> " + size);
                } finally {
                // disconnect from the repository path after measuring
                RMPNativeManager.checkCredentials(vmbackupPath, repositoryUser, repositoryPassword, "disconnect");
                }

            } catch (Exception ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            // Size, status and message are always written together, even when the measurement
            // failed.
            updateRow.set("BACKUP_SIZE", size); //No I18N
            updateRow.set("BACKUP_STATUS", status); //No I18N
            updateRow.set("BACKUP_MESSAGE", message); //No I18N
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);

        } catch (DataAccessException ex) {
            // Only DataAccessException is caught here; other runtime exceptions pass to the
            // caller.
            Logger.getLogger(HVBackupServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * sets Operation order of vm at start of backup
     *
     * @param backupId containing backupId
     * @param vmId containing vmId
     * @param backupType type of the backup
     * @param opValue operation order value
     */
    public static void updateOperationOrderforVm(long backupId, long vmId, String backupType, Long opValue) {
        // Sets or clears OPERATION_ORDER on the membership row for one VM in one backup;
        // editBackupSchedule also clears it for VMs removed from a job.
        LogWriter.virtual.info("API called: HVBackupServer.updateOperationOrderforVm(" + backupId + "," + vmId + "," + backupType + "," + opValue + ")");

        try {
            // The row is selected by VM_ID and BACKUP_ID; a missing row is logged and left alone.
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0)); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria); //No I18N
            Row updateRow = dataObject.getFirstRow("RMPVirtualBackupObjects"); //No I18N
            if (updateRow == null) {
                LogWriter.virtual.info("No Such Row with BACKUP_ID AND VM_ID");
                return;
            }
            // A null opValue clears the column; any other value is stored as given.
            if (opValue == null) {
                updateRow.set("OPERATION_ORDER", null);
            } else {
                updateRow.set("OPERATION_ORDER", opValue);
            }
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

    }
    
    /**
     * Lists the disk files in a repository folder and returns one JSON object per matching file
     * with DISK_FILENAME, CAPACITY in bytes and osVersion "10". Because the method is
     * synchronized, the connect, list and disconnect steps of two callers do not overlap.
     */
    public static synchronized JSONArray get2016FilesAndSize(String fullrepositoryPath, String repositoryUser, String repositoryPassword ){
        LogWriter.virtual.info("API called: HVBackupServer.get2016FilesAndSize");
        JSONArray updatedDiskDetails = new JSONArray();
        try
        {
        // These keys, with IS_LOCAL true, form the details object given to
        // HVRestoreServer.listAllVHDFiles to find the files.
        JSONObject backupDetails=new JSONObject();
        backupDetails.put("REPOSITORY_PATH", fullrepositoryPath);
        backupDetails.put("REPOSITORY_USERNAME", fullrepositoryPath);
        backupDetails.put("REPOSITORY_PASSWORD", fullrepositoryPath);
        backupDetails.put("BACKUP_FOLDER", fullrepositoryPath);
        backupDetails.put("IS_LOCAL", true);
        // Files are listed only when the connect result contains a "Success" entry; otherwise the
        // array stays empty.
        Properties props = RMPNativeManager.checkCredentials(fullrepositoryPath, repositoryUser, repositoryPassword, "connect");
        LogWriter.virtual.info("checkCredentials in get2016FilesAndSize(connect): " + props);
        List<File> names = new ArrayList<>();
        try {
        if (props.get("Success") != null) {
            // The second argument true is passed to listAllVHDFiles as given.
            names = HVRestoreServer.listAllVHDFiles(backupDetails, true);
            for (int fileIterator = 0; fileIterator < names.size(); fileIterator++) {
                File name = names.get(fileIterator);
                String partitionName = name.getName();
                LogWriter.virtual.info("Filename:" + partitionName);
                // The name is matched by suffix with no dot, so "disk.vhdx", "disk.vhd" and any
                // name ending in "_secure" are kept, and every other file is skipped.
                if (partitionName.endsWith("vhdx") || partitionName.endsWith("vhd") || partitionName.endsWith("_secure")) {
                    JSONObject diskDetails = new JSONObject();
                    diskDetails.put("DISK_FILENAME", partitionName);
                    // CAPACITY is File.length(), the file size in bytes, which is 0 for a file
                    // that does not exist.
                    diskDetails.put("CAPACITY", name.length());
                    diskDetails.put("osVersion", "10");
                    updatedDiskDetails.put(diskDetails);
                }
            }
        }
        } finally {
        // The disconnect runs in finally, so the share is released even if listing throws.
        props = RMPNativeManager.checkCredentials(fullrepositoryPath, repositoryUser, repositoryPassword, "disconnect");
        }
        LogWriter.virtual.info("checkCredentials in get2016FilesAndSize: " + props);
        } 
        catch(Exception e)
        {
            // Exceptions are logged at info level, and the entries gathered before the failure are
            // still returned.
            LogWriter.virtual.info("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // Callers get an empty array when connecting fails or nothing matches, so an empty result
        // can mean either.
        return updatedDiskDetails;
    }    
    
    /**
     * Marks one backup point of a VM as corrupted, then marks the related points of the same
     * backup chain. The strings are parsed as longs, so a non-numeric value is only logged.
     */
    public static void updateCorrutedBackupPoints(String backupIdentifierstr,String vmIdstr){
        LogWriter.virtual.info("updateCorrutedBackupPoints...."+backupIdentifierstr+":"+vmIdstr);
        try{
            // The starting point is the RMPVMBackedupDetails row for this BACKUP_IDENTIFIER and
            // VM_ID; when none exists, nothing is changed.
            Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), Long.parseLong(backupIdentifierstr), 0); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), Long.parseLong(vmIdstr), 0)); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMBackedupDetails", criteria); //No I18N
            if(!dataObject.isEmpty()){
                Row updateRow = dataObject.getFirstRow("RMPVMBackedupDetails"); //No I18N
                updateRow.set("IS_CORRUPTED", true); //No I18N
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
                /**Retrieve BACKUP_VM_IDENTIFIER and FULL_BACKUP_VM_IDENTIFIER*/
                Long backupVmIdentifier=Long.parseLong(updateRow.get("BACKUP_VM_IDENTIFIER").toString());
                // BACKUP_VM_IDENTIFIER, FULL_BACKUP_VM_IDENTIFIER and OPERATION_ORDER must all be
                // non-null, or toString throws into the catch after the first row has already been
                // saved as corrupted.
                Long fullbackupVmIdentifier=Long.parseLong(updateRow.get("FULL_BACKUP_VM_IDENTIFIER").toString());
                Long operationOrder=Long.parseLong(updateRow.get("OPERATION_ORDER").toString());
                // The second query starts from every row of this VM; the conditions below narrow
                // it to the chain.
                criteria=new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), Long.parseLong(vmIdstr), 0); //No I18N
                // When FULL_BACKUP_VM_IDENTIFIER is -1, the key becomes this row's own
                // BACKUP_VM_IDENTIFIER and no OPERATION_ORDER condition is added. For example a
                // row with identifiers 500 and -1 marks every row of the VM whose
                // FULL_BACKUP_VM_IDENTIFIER is 500.
                if(fullbackupVmIdentifier==-1){
                    fullbackupVmIdentifier=backupVmIdentifier;
                }else{
                    // Otherwise the stored full identifier stays the key, and an OPERATION_ORDER
                    // comparison against this row's order limits which rows of the chain are
                    // marked.
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"),operationOrder, 5)); //No I18N
                }
                // Every row of this VM with the chosen FULL_BACKUP_VM_IDENTIFIER that meets the
                // conditions is set IS_CORRUPTED true and saved in one update.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullbackupVmIdentifier, 0)); //No I18N
                DataObject dObj = CommonUtil.getPersistence().get("RMPVMBackedupDetails", criteria); //No I18N
                if(!dObj.isEmpty()){
                    Iterator rowIterator = dObj.getRows("RMPVMBackedupDetails"); //No I18N
                    while (rowIterator.hasNext()) {
                        updateRow = (Row) rowIterator.next();
                        updateRow.set("IS_CORRUPTED", true); //No I18N
                        dObj.updateRow(updateRow);
                    }
                    CommonUtil.getPersistence().update(dObj);
                }
            }
                
        }catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    /**
     * Updates HEALTH_CHECK_BACKUP_TYPE on one membership row according to the given status; the id
     * strings are parsed as longs and a missing row changes nothing.
     */
    public static void updateHcBackupTypeofVM(String backupIdstr,String vmIdstr,int status){
        try{
            LogWriter.virtual.info("updateHcBackupTypeofVM...."+backupIdstr+":"+vmIdstr);
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), Long.parseLong(backupIdstr), 0); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), Long.parseLong(vmIdstr), 0)); //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria); //No I18N
            if(!dataObject.isEmpty()){
                Row updateRow = dataObject.getFirstRow("RMPVirtualBackupObjects"); //No I18N
                // A status of -1 resets the type to 0.
                if(status==-1){
                    updateRow.set("HEALTH_CHECK_BACKUP_TYPE", 0);
                }else{
                    // Other statuses are applied only in two cases: a stored 0 takes any status,
                    // and a stored 2 is replaced by status 1. For example stored 0 with status 2
                    // gives 2; stored 2 with status 1 gives 1; stored 1 with status 2 stays 1.
                    if(Integer.parseInt(updateRow.get("HEALTH_CHECK_BACKUP_TYPE").toString())==0){
                        updateRow.set("HEALTH_CHECK_BACKUP_TYPE", status);
                    }else if(Integer.parseInt(updateRow.get("HEALTH_CHECK_BACKUP_TYPE").toString())==2&&status==1){
                        updateRow.set("HEALTH_CHECK_BACKUP_TYPE", status);
                    }
                }
                // The row is written back even when none of the branches changed it.
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Returns the stored HEALTH_CHECK_BACKUP_TYPE for one VM in one backup.
     */
    public static int getHcBackupTypeofVM(Long backupId,Long vmId){
        int retVal=0;
        try{
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0);  //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0));  //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria);  //No I18N
            // With no membership row, or on any error, the result is 0, the same value
            // updateHcBackupTypeofVM stores on reset, so a caller cannot tell these cases apart.
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("RMPVirtualBackupObjects");  //No I18N
                retVal=Integer.parseInt(row.get("HEALTH_CHECK_BACKUP_TYPE").toString());
            }
        }catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }
    
    /**
     * Finds the latest backup identifier for a VM that is not marked corrupted, within the chain
     * of the VM's current full backup; it returns 0 when there is no membership row, no matching
     * point, or an error.
     */
    public static Long getUncorruptedbackupIdentifier(Long backupId, Long vmId){
        Long retVal=0L;
        try{
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, 0);  //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0));  //No I18N
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria);  //No I18N
            // The chain key is the FULL_BACKUP_VM_IDENTIFIER on the membership row, which
            // updateFullBackupVMIdentifier sets.
            Long fullbackupVmIdentifier=0L;
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("RMPVirtualBackupObjects");  //No I18N
                fullbackupVmIdentifier=Long.parseLong(row.get("FULL_BACKUP_VM_IDENTIFIER").toString());
                /*get Uncorrupted Backup identifier from RMPVMBackedupDetails*/
                SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));  //No I18N
                selectquery.addSelectColumn(new Column("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));  //No I18N
                selectquery.addSelectColumn(new Column("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));  //No I18N
                selectquery.addSelectColumn(new Column("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));  //No I18N
                selectquery.addSelectColumn(new Column("RMPVMBackedupDetails", "IS_CORRUPTED"));  //No I18N
                selectquery.addSelectColumn(new Column("RMPVMBackedupDetails", "OPERATION_ORDER"));  //No I18N
                // A point belongs to the chain when its FULL_BACKUP_VM_IDENTIFIER equals the key,
                // or when its own BACKUP_VM_IDENTIFIER equals it, which matches the full-backup
                // point itself.
                criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"),  //No I18N
                   fullbackupVmIdentifier, 0); 
                // The assignment inside the or() argument is replaced at once by the combined
                // result, so the query uses both alternatives joined by or.
                criteria =criteria.or(criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"),  //No I18N
                   fullbackupVmIdentifier, 0)); 
                // The corruption filter is combined by and with the whole or-pair, so only points
                // with IS_CORRUPTED false are considered.
                criteria=criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "IS_CORRUPTED"),false, 0));//No I18N
                selectquery.setCriteria(criteria);
                // The rows are sorted on OPERATION_ORDER with the flag false, and the first row in
                // that order supplies the result.
                selectquery.addSortColumn(new SortColumn(new Column("RMPVMBackedupDetails", "OPERATION_ORDER"),
                      false));
                dataObject = CommonUtil.getPersistence().get(selectquery);
                // An empty result, for example when every point in the chain is corrupted, leaves
                // the return value at 0.
                if(!dataObject.isEmpty()){
                    row = dataObject.getFirstRow("RMPVMBackedupDetails");  //No I18N
                    retVal=Long.parseLong(row.get("BACKUP_IDENTIFIER").toString());
                }
            }
        }catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }
    
    /**
     * Tells whether hashes were generated for this VM's backup point in the given backup, as read
     * from the first row of a query sorted by operation time; it returns false when no row matches
     * or any step fails.
     */
    public static boolean getPrevBackupHashGenerationStatus(Long backupId, Long backupIdentifier, Long vmId){
        try
        {
            // Backed-up details are joined to their operation rows so that the query can filter on
            // BACKUP_ID and sort on BACKUP_TIME, both of which live only in
            // RMPVirtualBackupOperation.
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","BACKUP_VM_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","HASH_GENERATED"));
            squery.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation","BACKUP_IDENTIFIER"));
            Criteria cri = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"),Column.getColumn("RMPVirtualBackupOperation","BACKUP_IDENTIFIER"),0);
            // The join matches on BACKUP_IDENTIFIER, so only detail rows with a matching operation
            // row are returned.
            Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation", cri, 2);
            squery.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);
            crit = crit.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0)); //No I18N
            // A backupIdentifier greater than 0 adds a comparison against BACKUP_IDENTIFIER; 0 or
            // a negative value leaves that condition out, and a null value throws on unboxing and
            // ends in the catch.
            if(backupIdentifier>0){
               crit = crit.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 7)); 
            }            
            squery.setCriteria(crit);
            // The rows are sorted on BACKUP_TIME with the flag false, and HASH_GENERATED is read
            // from the first row in that order.
            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
            squery.addSortColumn(sortCol);
            DataObject dataObject = CommonUtil.getPersistence().get(squery);
            if (dataObject.isEmpty()) {
                return false;
            } 
            Row row = dataObject.getFirstRow("RMPVMBackedupDetails");            
            // HASH_GENERATED is parsed from its string form, so anything other than "true",
            // ignoring case, gives false.
            return Boolean.parseBoolean(row.get("HASH_GENERATED").toString());
        }
        catch(Exception e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // Reached only after an exception has been logged, so failures read the same as no hashes
        // generated.
        return false;
    }
}
