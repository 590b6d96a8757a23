/*
 * Stores and maintains VM backup schedules. It creates, edits and deletes rows in
 * RMPVirtualBackupSchedule, along with their incremental (IB) and optional full-backup (FB)
 * scheduler entries in VMBackupScheduler. It also keeps the per-VM membership rows in
 * RMPVirtualBackupObjects and updates per-VM and per-run records: the full backup identifier,
 * per-disk change IDs, and the final size and duration of a backup operation. The methods that
 * return a JSONObject give "status" true on success, or "errorCode" and "errorMsg" taken from
 * ErrorCode. Each of them catches every exception and returns it as an error object rather than
 * throwing. The create path stores the schedule row with a generated BACKUP_ID, and the scheduler
 * entries, membership rows and later per-VM records all refer back to that id.
 */
package com.calvodex.rmp.virtual.backup;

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
import com.calvodex.rmp.admin.Notification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.beans.BackupOptions;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server class for Backup Operation
 *
 */
public class VMBackupServer {

    /**
     * Builds one schedule row from the request and creates its scheduler entries unless it is a
     * quick backup. It then stores the row, links the listed VMs and registers the backup with the
     * collection manager. On success it returns {"status":true,"backupid":id}. Any exception,
     * including a missing required key, gives DB_WRITE_FAILED.
     */
    public static JSONObject createBackupSchedule(JSONObject backupDetails) {
        LogWriter.virtual.info("API called: VMBackupServer.createBackupSchedule()");
        JSONObject returnObject = new JSONObject();
        try {
            Row insertrow = new Row("RMPVirtualBackupSchedule");
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // The schedule name arrives URL-encoded, so decoding it as UTF-8 turns "Daily%20VMs"
            // into "Daily VMs".
            String scheduleName = URLDecoder.decode(backupDetails.get("schedulename").toString(), "UTF-8");
            JSONArray vmIds = (JSONArray) backupDetails.get("vmids");
            // parseLong throws NumberFormatException on non-numeric text, which reaches the outer
            // catch and is reported as DB_WRITE_FAILED.
            Long repositoryId = Long.parseLong(backupDetails.get("repositoryid").toString());
            Long retentionCount = Long.parseLong(backupDetails.get("retentioncount").toString());
            Long scheduleId = null, fbScheduleId = null;
            String ibMask = backupDetails.get("ibmask").toString();
            String ibDate = backupDetails.get("ibdate").toString();
            String ibDay = backupDetails.get("ibday").toString();
            String ibHrs = backupDetails.get("ibhrs").toString();
            String ibMins = backupDetails.get("ibmins").toString();
            Boolean fbOn = Boolean.parseBoolean(backupDetails.get("fbon").toString());
            Boolean syntheticOn = Boolean.parseBoolean(backupDetails.get("syntheticon").toString());
            Boolean isEncrypted=Boolean.parseBoolean(backupDetails.get("isEncrypted").toString());
            // isquickbackup is optional, and when the key is absent the request is treated as a
            // regular scheduled backup.
            Boolean isQuickBackup = false;
            if (backupDetails.has("isquickbackup")) {
                isQuickBackup = Boolean.parseBoolean(backupDetails.get("isquickbackup").toString());
            }
            // Only the synthetic flag is set here, and getOptions() produces the value stored in
            // the OPTIONS column.
            BackupOptions backupOptions = new BackupOptions();
            backupOptions.setIsSynthetic(syntheticOn);

            // generateValues fills the generated key before anything is committed, so BACKUP_ID
            // can be read and handed to the scheduler before the row exists in the database.
            DataAccess.generateValues(insertrow);
            insertrow.set("BACKUP_SCHEDULE_NAME", scheduleName);
            insertrow.set("REPOSITORY_ID", repositoryId);
            insertrow.set("RETENTION_COUNT", retentionCount);
            insertrow.set("FORCE_PERIODIC_FB", fbOn);
            insertrow.set("IS_DELETED", false);
            insertrow.set("VIRTUAL_ENVIRONMENT",1);
            insertrow.set("HEALTH_CHECK_SCHEDULE_ID", 0L);
            insertrow.set("OPTIONS", backupOptions.getOptions());
             insertrow.set("IS_ENCRYPTED", isEncrypted);
            // The secretKey entry is read and URL-decoded only when encryption is requested, so
            // requests without encryption need not carry that key.
            if(isEncrypted){
                insertrow.set("SECRETKEY", URLDecoder.decode(backupDetails.get("secretKey").toString(), "UTF-8"));
            }else{
                insertrow.set("SECRETKEY", "");
            }
           insertrow.set("IS_ENCRYPTED", isEncrypted);
            if(isEncrypted){
                insertrow.set("SECRETKEY", URLDecoder.decode(backupDetails.get("secretKey").toString(), "UTF-8"));
            }else{
                insertrow.set("SECRETKEY", "");
            }
           
            

            // The row joins the DataObject before its schedule ids are known. updateRow later
            // refreshes it so that a single add stores the final values.
            dataObject.addRow(insertrow);

            Long backupId = (Long) insertrow.get("BACKUP_ID");

            // Quick backups get no scheduler entries, and both schedule ids are stored as 0.
            // deleteBackupSchedule skips scheduler deletion when the schedule id it reads is 0.
            if (!isQuickBackup) {
                // createSchedule signals failure with null. Nothing has been stored yet at this
                // point, so returning the error leaves no schedule row behind.
                scheduleId = VMBackupScheduler.createSchedule(backupId, "IB", ibMask, ibHrs, ibMins, ibDay, ibDate);
                if (scheduleId == null) {
                    returnObject.put("errorCode", ErrorCode.IB_SCHEDULE_CREATION_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.IB_SCHEDULE_CREATION_FAILED.getMsg());
                    return returnObject;
                }
                insertrow.set("SCHEDULE_ID", scheduleId);

                if (fbOn) {
                    // The FB timing keys are read only when fbon is true, so they may be absent
                    // otherwise.
                    String fbMask = backupDetails.get("fbmask").toString();
                    String fbDate = backupDetails.get("fbdate").toString();
                    String fbDay = backupDetails.get("fbday").toString();
                    String fbHrs = backupDetails.get("fbhrs").toString();
                    String fbMins = backupDetails.get("fbmins").toString();
                    fbScheduleId = VMBackupScheduler.createSchedule(backupId, "FB", fbMask, fbHrs, fbMins, fbDay, fbDate);
                    if (fbScheduleId == null) {
                        // The IB entry created just above is deleted before returning, so a failed
                        // FB setup leaves no IB scheduler entry behind either.
                        VMBackupScheduler.deleteSchedule(scheduleId);
                        returnObject.put("errorCode", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    insertrow.set("FB_SCHEDULE_ID", fbScheduleId);
                }
            } else {
                insertrow.set("SCHEDULE_ID", 0L);
                insertrow.set("FB_SCHEDULE_ID", 0L);
            }

            // Both schedule ids are now set on the row, and one add call stores the schedule.
            dataObject.updateRow(insertrow);
            CommonUtil.getPersistence().add(dataObject);

            // These steps run only after the schedule row is stored, because the membership rows
            // written next carry the BACKUP_ID generated above.
            VirtualConfigurationServerUtil.updateServerStatus(vmIds);
            VirtualBackupServerUtil.insertRMPVirtualBackupObjects(backupId, vmIds);

            returnObject.put("status", true);
            returnObject.put("backupid", backupId);

            // Registration with the collection manager is the last step, after the row and its
            // object links exist.
            BackupCollectionManager.getCollectionManager().registerBackup(backupId);
            return returnObject;
        } catch (Exception e) {
            // Failures of every kind land here, including a bad request value or a scheduler
            // exception, and all of them are reported as DB_WRITE_FAILED.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
           
            try {
                returnObject.put("errorCode", ErrorCode.DB_WRITE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_WRITE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            return returnObject;
        }
    }

    /**
     * Reconciles VM membership, edits the IB calendar in place, and creates, updates or deletes
     * the FB schedule depending on fbon and the stored FORCE_PERIODIC_FB. It then updates the
     * encryption and schedule fields and clears per-VM chain state when the repository changes. An
     * unknown backupid gives DB_READ_FAILED, and any exception gives DB_UPDATE_FAILED.
     */
    public static JSONObject editBackupSchedule(JSONObject backupDetails) {
        LogWriter.virtual.info("API called: VMBackupServer.editBackupSchedule()");
        JSONObject returnObject = new JSONObject();
        try {
            long backupId = Long.parseLong(backupDetails.get("backupid").toString());
            String scheduleName = URLDecoder.decode(backupDetails.get("schedulename").toString(), "UTF-8");
            JSONArray vmIds = (JSONArray) backupDetails.get("vmids");
            // vmIdList gathers the requested VM ids, which are used for the NOT_IN soft-delete
            // pass and later for the IN bulk update.
            ArrayList<Long> vmIdList = new ArrayList<>();

            //Update in RMPVirtualBackupObjects for newly added or removed VMs
            Criteria vmIdCriteria = null;
            Criteria backupObjCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            // All object rows of this backup are loaded, including soft-deleted ones, so a VM
            // removed earlier and added again is revived instead of being inserted twice.
            DataObject backupObjData = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", backupObjCriteria);
            for (int i = 0; i < vmIds.length(); i++) {
                // Each vmids entry is an object with a vmid key, so [{"vmid":5},{"vmid":9}] gives
                // vmIdList [5, 9].
                vmIdList.add(Long.parseLong(vmIds.getJSONObject(i).get("vmid").toString()));
                Criteria vmObjCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), Long.parseLong(vmIdList.get(i).toString()), QueryConstants.EQUAL);
                Row checkRow = null;
                checkRow = backupObjData.getRow("RMPVirtualBackupObjects", vmObjCriteria);
                // A VM with no row gets a new row with IS_DELETED false. A VM with an existing
                // row, even a soft-deleted one, has IS_DELETED cleared.
                if (checkRow == null) {
                    Row insertrow = new Row("RMPVirtualBackupObjects");
                    insertrow.set("BACKUP_ID", backupId);
                    insertrow.set("VM_ID", Long.parseLong(vmIds.getJSONObject(i).get("vmid").toString()));
                    insertrow.set("IS_DELETED", false);
                    backupObjData.addRow(insertrow);
                } else {
                    checkRow.set("IS_DELETED", false);
                    backupObjData.updateRow(checkRow);
                }
            }
            // Rows whose VM is not in the request are soft-deleted and lose OPERATION_ORDER. For
            // example, stored VMs {5, 7} with a request for {5, 9} keep 5, insert 9 and mark 7
            // deleted.
            vmIdCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmIdList.toArray(new Long[0]), QueryConstants.NOT_IN);
            Iterator rowIterator = backupObjData.getRows("RMPVirtualBackupObjects", vmIdCriteria);
            while (rowIterator.hasNext()) {
                Row updateRow = (Row) rowIterator.next();
                updateRow.set("IS_DELETED", true);
                updateRow.set("OPERATION_ORDER", null);
                backupObjData.updateRow(updateRow);
            }
            // Membership changes are committed here, before the schedule row is read, so they
            // remain even if a later step returns an error.
            CommonUtil.getPersistence().update(backupObjData);

            Long repositoryId = Long.parseLong(backupDetails.get("repositoryid").toString());
            Long retentionCount = Long.parseLong(backupDetails.get("retentioncount").toString());
            String ibMask = backupDetails.get("ibmask").toString();
            String ibDate = backupDetails.get("ibdate").toString();
            String ibDay = backupDetails.get("ibday").toString();
            String ibHrs = backupDetails.get("ibhrs").toString();
            String ibMins = backupDetails.get("ibmins").toString();
            Boolean fbOn = Boolean.parseBoolean(backupDetails.get("fbon").toString());
            Boolean syntheticOn = Boolean.parseBoolean(backupDetails.get("syntheticon").toString());
            BackupOptions backupOptions = new BackupOptions();
            backupOptions.setIsSynthetic(syntheticOn);

            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria);

            // An empty result means no schedule exists for backupid. The caller gets
            // DB_READ_FAILED, although the membership update above is already stored.
            Row updaterow = dataObject.getRow("RMPVirtualBackupSchedule");
            if (updaterow == null) {
                returnObject.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
                return returnObject;
            }
            Long scheduleId = (Long) updaterow.get("SCHEDULE_ID");
            Long fbScheduleId = null;
            // The stored FORCE_PERIODIC_FB shows whether an FB scheduler entry already exists,
            // which decides below whether to update it, create one or delete it.
            boolean alreadyFullBackupActivated = (boolean) updaterow.get("FORCE_PERIODIC_FB");
            String ibUnit;
            // The calendar unit follows the minutes field: "00" means Hours and any other value
            // means Minutes, so ibMins "30" gives "Minutes".
            if (ibMins.equals("00")) {
                ibUnit = "Hours";
            } else {
                ibUnit = "Minutes";
            }
            // The existing IB entry is edited in place through the stored SCHEDULE_ID rather than
            // recreated, and its task input is refreshed afterwards.
            VMBackupScheduler.updateCalendarTable(scheduleId, ibMask, ibHrs, ibMins, ibUnit, ibDay, ibDate);
            VMBackupScheduler.updateTaskInputTable(scheduleId);

            if (fbOn) {
                String fbMask = backupDetails.get("fbmask").toString();
                String fbDate = backupDetails.get("fbdate").toString();
                String fbDay = backupDetails.get("fbday").toString();
                String fbHrs = backupDetails.get("fbhrs").toString();
                String fbMins = backupDetails.get("fbmins").toString();
                String fbUnit;
                if (fbMins.equals("00")) {
                    fbUnit = "Hours";
                } else {
                    fbUnit = "Minutes";
                }
                // FB previously on and still on updates the entry in place. Off to on creates an
                // entry and stores its id. On to off, in the else branch, deletes the entry and
                // resets the id to 0. Off and still off does nothing.
                if (alreadyFullBackupActivated) {
                    fbScheduleId = (Long) updaterow.get("FB_SCHEDULE_ID");
                    VMBackupScheduler.updateCalendarTable(fbScheduleId, fbMask, fbHrs, fbMins, fbUnit, fbDay, fbDate);
                    VMBackupScheduler.updateTaskInputTable(fbScheduleId);
                } else {
                    fbScheduleId = VMBackupScheduler.createSchedule(backupId, "FB", fbMask, fbHrs, fbMins, fbDay, fbDate);
                    // When FB creation fails, the IB calendar changes made above are already
                    // applied and stay as they are.
                    if (fbScheduleId == null) {
                        returnObject.put("errorCode", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.FB_SCHEDULE_CREATION_FAILED.getMsg());
                        return returnObject;
                    }
                    updaterow.set("FB_SCHEDULE_ID", fbScheduleId);
                }
            } else if (alreadyFullBackupActivated) {
                fbScheduleId = (Long) updaterow.get("FB_SCHEDULE_ID");
                VMBackupScheduler.deleteSchedule(fbScheduleId);
                updaterow.set("FB_SCHEDULE_ID", 0L);
            }
            // useOldPassword is read on every edit, so a request missing it throws and gives
            // DB_UPDATE_FAILED. With encryption on and useOldPassword true, the stored SECRETKEY
            // is kept unchanged.
            Boolean isEncrypted = Boolean.parseBoolean(backupDetails.get("isEncrypted").toString());
            updaterow.set("IS_ENCRYPTED", isEncrypted);
                Boolean useOldPassword = Boolean.parseBoolean(backupDetails.get("useOldPassword").toString());
                if (!useOldPassword&&isEncrypted) {
                    updaterow.set("SECRETKEY", URLDecoder.decode(backupDetails.get("secretKey").toString(), "UTF-8"));
                } else if(!isEncrypted) {
                    updaterow.set("SECRETKEY", "");
                }
            // The old repository is captured before REPOSITORY_ID is overwritten, so a move to
            // another repository can be detected after the update.
            Long oldRepositoryId = (Long) updaterow.get("REPOSITORY_ID");
            updaterow.set("BACKUP_SCHEDULE_NAME", scheduleName);
            updaterow.set("REPOSITORY_ID", repositoryId);
            updaterow.set("RETENTION_COUNT", retentionCount);
            updaterow.set("FORCE_PERIODIC_FB", fbOn);
            updaterow.set("OPTIONS", backupOptions.getOptions());

            dataObject.updateRow(updaterow);
            CommonUtil.getPersistence().update(dataObject);
            VirtualConfigurationServerUtil.updateServerStatus(vmIds);

            // On a repository change, one bulk update clears OPERATION_ORDER and
            // FULL_BACKUP_VM_IDENTIFIER for the requested VMs of this backup. That is the
            // identifier which updateFullBackupVMIdentifierAndIsStarBackup records.
            if (oldRepositoryId.compareTo(repositoryId) != 0) {
                vmIdCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmIdList.toArray(new Long[0]), QueryConstants.IN);
                Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
                UpdateQuery squery = new UpdateQueryImpl("RMPVirtualBackupObjects");
                squery.setCriteria(vmIdCriteria.and(backupIdCriteria));
                squery.setUpdateColumn("OPERATION_ORDER", null);
                squery.setUpdateColumn("FULL_BACKUP_VM_IDENTIFIER", null);
                CommonUtil.getPersistence().update(squery);
            }
            // All VMs of this backup are registered again with the VM collection manager once the
            // edits are stored.
            VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(backupId, true);

            returnObject.put("status", true);
            return returnObject;

        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            return returnObject;
        }
    }

    /**
     * Removes the scheduler entries first. With deleteFiles it then deletes each backup folder and
     * hard-deletes the schedule row. Without it, the row is soft-deleted and the object rows are
     * removed. Folder failures are tolerated: status stays true and BACKUP_FILES_DELETE_ERROR is
     * added.
     */
    public static JSONObject deleteBackupSchedule(Long backupId, boolean deleteFiles) {
        LogWriter.virtual.info("API called: VMBackupServer.deleteBackupSchedule()" + "backupid:" + backupId + ", deleteFiles:" + deleteFiles);
        JSONObject returnObject = new JSONObject();
        Boolean isBackupfolderDeleteFailed = false;
        try {
            LogWriter.virtual.info("API called: VMBackupServer.deleteBackupSchedule()");
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), (Object) backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria);
            // getScheduleId supplies scheduleid, fbOn and fbscheduleid. A scheduleid of 0, as
            // stored for quick backups, skips both scheduler deletions.
            JSONObject scheduleDetails = VirtualBackupServerUtil.getScheduleId(backupId);
            Long scheduleId = Long.parseLong(scheduleDetails.get("scheduleid").toString());

            if (scheduleId.compareTo(0L) != 0) {
                VMBackupScheduler.deleteSchedule(scheduleId);
                if (Boolean.parseBoolean(scheduleDetails.get("fbOn").toString())) {
                    VMBackupScheduler.deleteSchedule(Long.parseLong(scheduleDetails.get("fbscheduleid").toString()));
                }
            }

            if (deleteFiles) {
                //Delete backup files permanently
                LogWriter.virtual.info("Deleting backup files selected in Backup deletion. VMBackupServer.deleteBackupSchedule()");
                // The query joins each backup operation of this backup to its repository to get
                // the path, sorted by identifier ascending. Model columns follow the select order:
                // 0 is the identifier, 1 the repository id and 2 the path.
                SelectQuery selectq = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
                selectq.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER", "BACKUP_IDENTIFIER"));
                selectq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID", "REPOSITORY_ID"));
                selectq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH", "REPOSITORY_PATH"));
                criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "REPOSITORY_ID"), Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), QueryConstants.EQUAL);
                Join join = new Join("RMPVirtualBackupOperation", "RMPStorageRepository", criteria, Join.INNER_JOIN);
                selectq.addJoin(join);
                criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), (Object) backupId, QueryConstants.EQUAL);
                selectq.setCriteria(criteria);
                selectq.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), true));
                selectq.setRange(new Range(1, -1));
                CustomViewRequest cvRequest = new CustomViewRequest(selectq);
                CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                ViewData viewData = cvManager.getData(cvRequest);
                CVTableModel model = (CVTableModel) viewData.getModel();
                int rowcount = model.getRowCount();
                for (int i = 0; i < rowcount; i++) {
                    try {
                        // The folder path is the repository path, a backslash, then the
                        // identifier, so "D:\repo" and 42 give "D:\repo\42". A failure is logged
                        // and flagged, and the loop moves on to the next folder.
                        Long backupIdentifier = Long.parseLong(model.getValueAt(i, 0).toString());
                        String repositoryPath = model.getValueAt(i, 2).toString();
                        repositoryPath += "\\" + backupIdentifier;
                        FileUtils.deleteDirectory(new File(repositoryPath));
                    } catch (Exception e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Error in directory deletion.");
                        isBackupfolderDeleteFailed = true;
                    }
                }
                // The schedule row is hard-deleted after every folder has been tried, whether or
                // not some deletions failed.
                Row deleterow = dataObject.getRow("RMPVirtualBackupSchedule");
                dataObject.deleteRow(deleterow);
                CommonUtil.getPersistence().update(dataObject);

            } else {
                // The soft delete keeps the schedule row with IS_DELETED true, while the object
                // rows for this backup are removed outright.
                Row updateRow = dataObject.getRow("RMPVirtualBackupSchedule");
                updateRow.set("IS_DELETED", true);
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);

                criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), (Object) backupId, QueryConstants.EQUAL);
                DataObject dobj = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria);
                dobj.deleteRows("RMPVirtualBackupObjects", criteria);
                CommonUtil.getPersistence().update(dobj);
            }
            // Runs on both paths after the database changes are stored.
            Notification.deleteVMBackupID(backupId, 1);
            returnObject.put("status", true);
            // A partial success reports status true together with an error code, so callers must
            // check for errorCode even when status is true.
            if (isBackupfolderDeleteFailed) {
                returnObject.put("errorCode", ErrorCode.BACKUP_FILES_DELETE_ERROR.getId());
                returnObject.put("errorMsg", ErrorCode.BACKUP_FILES_DELETE_ERROR.getMsg());
            }
            return returnObject;

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            return returnObject;
        }
    }

    /**
     * Records the full backup identifier and star flag on the VM's membership row. A missing row
     * is only logged. Exceptions are logged and not rethrown, so the caller never learns that the
     * update failed.
     */
    public static void updateFullBackupVMIdentifierAndIsStarBackup(long backupId, long vmId, long backupVMIdentifier, Boolean isStarBackup) {
        LogWriter.virtual.info("API called: VMBackupServer.updateFullBackupVMIdentifierAndIsStarBackup" + "(" + backupId + "," + vmId + "," + backupVMIdentifier + "," + isStarBackup + ")");
        try {
            Criteria vmCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, QueryConstants.EQUAL);
            Criteria backupCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", vmCriteria.and(backupCriteria));
            if (dataObject.isEmpty()) {
                LogWriter.virtual.info("VMBACKUPSERVER : 948 No Such Row with BACKUP_ID AND VM_ID");
            } else {
                // Only the first row matching the (BACKUP_ID, VM_ID) pair is updated.
                Row updateRow = dataObject.getFirstRow("RMPVirtualBackupObjects");
                updateRow.set("FULL_BACKUP_VM_IDENTIFIER", backupVMIdentifier);
                updateRow.set("IS_STAR_BACKUP", isStarBackup);
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Syncs RMPObjectChangeDetails for one VM object with newChangedDetails. Each disk key is
     * inserted or updated, and rows for disks missing from the map are deleted. It returns status
     * true, or DB_READ_FAILED when the VM is not in the backup.
     */
    public static JSONObject updateChangeId(long backupId, long vmId, java.util.Hashtable changedDetails,java.util.Hashtable newChangedDetails) {
        LogWriter.virtual.info("API called: VMBackupServer.updateChangeId" + "(" + backupId + "," + vmId + ",..,..)");
        JSONObject returnObject = new JSONObject();
        String changeId = null;
        try {
            Criteria vmCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, QueryConstants.EQUAL);
            Criteria backupCriteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", vmCriteria.and(backupCriteria));
            if (dataObject.isEmpty()) {
                returnObject.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
                LogWriter.virtual.severe("No Such Row with BACKUP_ID AND VM_ID");
                return returnObject;
            }
            Row checkRow = dataObject.getFirstRow("RMPVirtualBackupObjects");
            // VM_OBJ_ID from the membership row is the key that links this VM to its change-detail
            // rows.
            long vmObjId = (long) checkRow.get("VM_OBJ_ID");
            Criteria objChangeCriteria = new Criteria(Column.getColumn("RMPObjectChangeDetails", "VM_OBJ_ID"), vmObjId, QueryConstants.EQUAL);
            dataObject = CommonUtil.getPersistence().get("RMPObjectChangeDetails", objChangeCriteria);
            Iterator newChangedDetailsIterator = newChangedDetails.keySet().iterator();
            ArrayList diskIdList = new ArrayList();
            while (newChangedDetailsIterator.hasNext()) {
                // Keys are converted to strings, and diskIdList keeps these strings for the NOT_IN
                // delete below.
                String diskId = ((newChangedDetailsIterator.next()).toString());
                diskIdList.add(diskId);
                Criteria crit = new Criteria(Column.getColumn("RMPObjectChangeDetails", "DISK_ID"), diskId, QueryConstants.EQUAL);
                Row changeRow = dataObject.getRow("RMPObjectChangeDetails", crit);
                if (changeRow == null) {
                    // The change id is looked up with the disk id as an Integer key, while DISK_ID
                    // is stored as a Long, so a key of 2000 is written as 2000L.
                    changeId = (String) newChangedDetails.get(Integer.parseInt(diskId));
                    Row insertrow = new Row("RMPObjectChangeDetails");
                    insertrow.set("VM_OBJ_ID", vmObjId);
                    insertrow.set("DISK_ID", Long.parseLong(diskId));
                    insertrow.set("CHANGE_ID", changeId);
                    dataObject.addRow(insertrow);
                } else {
                    changeId = (String) newChangedDetails.get(Integer.parseInt(diskId));
                    changeRow.set("DISK_ID", Long.parseLong(diskId));
                    changeRow.set("CHANGE_ID", changeId);
                    dataObject.updateRow(changeRow);
                }
            }
            //Delete unwanted change Ids
            Criteria deleteCriteria1 = new Criteria(Column.getColumn("RMPObjectChangeDetails", "DISK_ID"), diskIdList.toArray(new String[0]), QueryConstants.NOT_IN);
            // Removes this VM object's rows whose disk is not among the map keys, so stored disks
            // 2000 and 2001 with keys {2000} lose 2001. The delete runs directly before the
            // DataObject update applies the inserts and updates.
            Criteria deleteCriteria2 = new Criteria(Column.getColumn("RMPObjectChangeDetails", "VM_OBJ_ID"), vmObjId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(deleteCriteria1.and(deleteCriteria2));
            CommonUtil.getPersistence().update(dataObject);
            returnObject.put("status", true);
            return returnObject;
        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            return returnObject;
        }
    }

    /**
     * Finalizes one backup operation row with its duration since BACKUP_TIME, the folder size, the
     * status and the message. Only DataAccessException is caught here, so other exceptions reach
     * the caller.
     */
    public static void finishPopulatingBackupOperation(long backupIdentifier, String repositoryPath, String status, String message) {
        LogWriter.virtual.info("API called: VMBackupServer.finishPopulatingBackupOperation(" + backupIdentifier + "," + repositoryPath + "," + status + "," + message + ")");
        try {
            Criteria operationCriteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), (Object) backupIdentifier, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", operationCriteria);
            Long duration = 0L;
            // BACKUP_IDENTIFIER is expected to match one operation row, whose BACKUP_TIME marks
            // the start of the run.
            Row updateRow = dataObject.getFirstRow("RMPVirtualBackupOperation");
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            Timestamp currentTime = new Timestamp((new Date()).getTime());
            // Duration is in whole seconds: a start at 10:00:00.000 and a current time of
            // 10:02:30.500 give 150500 ms / 1000 = 150.
            duration = ((currentTime.getTime()) - (backupStartTime.getTime())) / 1000;
            long size = 0L;
            try {
                // Every backslash in the path is doubled before the identifier folder is appended.
                // For example, "C:\r" becomes "C:\\r" and then "C:\\r\42" on Windows. If the size cannot be
                // read, 0 is recorded rather than failing the update.
                size = VMRepositoryServer.directorySize(new File(repositoryPath.replaceAll("\\\\", "\\\\\\\\") + File.separator + backupIdentifier).toPath());
            } catch (Exception ex) {
                size = 0L;
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
            //Statuses other than completed and failed get zero duration and add to the size already recorded.
            if (!status.equalsIgnoreCase("completed") && !status.equalsIgnoreCase("failed")) {
                // For example, a stored BACKUP_SIZE of 500 and a measured size of 200 store 700,
                // whereas "completed" would store 200 along with the real duration.
                duration = 0L;
                if (updateRow.get("BACKUP_SIZE") != null) {
                    size += Long.parseLong(updateRow.get("BACKUP_SIZE").toString());
                }
            }
            // All four columns are set on one row and written in a single update.
            updateRow.set("BACKUP_DURATION", duration);
            updateRow.set("BACKUP_SIZE", size);
            updateRow.set("BACKUP_STATUS", status);
            updateRow.set("BACKUP_MESSAGE", message);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException ex) {
            Logger.getLogger(VMBackupServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
