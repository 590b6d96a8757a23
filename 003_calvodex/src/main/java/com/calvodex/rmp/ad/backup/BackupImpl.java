package com.calvodex.rmp.ad.backup;

import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.BackupObject;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.settings.customattributes.CustomAttributesBackup;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One AD backup of a domain. The directory sync (ADSyncHandler) hands it every object that it
 * reads; each object is compared with what the previous backups keep of it
 * (backedupObjectsData, RMPObjCurrentInfo_<domain>) and a new or changed object gets a version
 * row (RMPObjVerInfo_<domain>) and its current-info row written.
 */
public class BackupImpl implements ADSyncInterface {

    /** Errors met while backing up group policies; a non-zero code leaves the backup partially completed. */
    public static class GpoBackup {
        public long gpoErrorCode = 0;
        public int gpoCount = 0;
    }

    public OperationInfo backupInfo;
    public GpoBackup gpoBackup = new GpoBackup();
    /** Object GUID (lower case) to the columns of its current-info row. */
    public HashMap<String, HashMap<String, Object>> backedupObjectsData;

    public Long domainId;
    public BackupType backupType;
    public String domainName;
    public CustomAttributesBackup customAttributesBackup;

    private String currentType;
    private ObjectType currentObjectType = ObjectType.Other;
    private int changeId = 0;
    private int changedCount = 0;
    private boolean completed = false;
    /** Set when the directory read or the saving of the sync state failed for an object other than group policies. */
    public boolean syncFailed = false;

    public BackupImpl(Long domainId, BackupType backupType, String initiator, long operationId, String domainName, CustomAttributesBackup customAttributesBackup) {
        this.domainId = domainId;
        this.backupType = backupType;
        this.domainName = domainName;
        this.customAttributesBackup = customAttributesBackup;
        this.backupInfo = new OperationInfo(domainId, OperationType.Backup, initiator, StatusId.InitiatingBackup.value, operationId);
        this.backupInfo.backupType = backupType.name();
        this.backedupObjectsData = BackedupObjectsCache.getInstance().get(domainId);
        this.changeId = BackupUtil.getMaxChangeID(domainId, 0L);
    }

    public long getBackupId() {
        return backupInfo.operationId;
    }

    // ---------------------------------------------------------------- ADSyncInterface

    public void initialize(String domainName, ArrayList filter, boolean deviationReduced) {
        LogWriter.backup.info("BackupImpl.initialize " + domainName + " objects " + filter);
        backupInfo.update(0, StatusId.SearchingObjectChanges.value);
    }

    public String initialize(String type, boolean isFullSync, String searchString, ArrayList attributes) {
        currentType = type;
        currentObjectType = ObjectType.parse(type);
        return searchString;
    }

    public boolean handleError(Properties errProperties) {
        LogWriter.backup.severe("BackupImpl.handleError " + domainName + " : " + errProperties);
        if (currentObjectType == ObjectType.GroupPolicy) {
            // a failed group policy search does not fail the rest of the backup
            gpoBackup.gpoErrorCode = StatusId.AccessDenied.value;
            return true;
        }
        syncFailed = true;
        return false;
    }

    public void postNativeUpdation(Hashtable domainDetails) {
    }

    public void addRow(Properties prop) {
        try {
            BackupObject object = new BackupObject(currentObjectType, currentType, domainId, backupInfo.operationId, backupType, changeId + 1, prop, false);
            if (object.objId == null) {
                return;
            }
            fillData(object, prop);
            object.data.put("dn", object.distinguishedName == null ? JSONObject.NULL : object.distinguishedName);
            commit(object);
        } catch (Exception e) {
            LogWriter.backup.severe("BackupImpl.addRow " + LogWriter.getStackTrace(e));
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void waitForCompletion() {
        completed = true;
    }

    public boolean waitForCompletion(String type) {
        return true;
    }

    public void handleDeletedObjects(String type) throws Exception {
    }

    public void updateOtherObjects(Properties domainDetails) throws Exception {
    }

    // ---------------------------------------------------------------- backup of one object

    /** The attributes read from the directory, as JSON (multi-valued ones as arrays). */
    static void fillData(BackupObject object, Properties prop) {
        for (Map.Entry<Object, Object> e : prop.entrySet()) {
            String name = e.getKey().toString();
            Object value = e.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]))) {
                JSONArray array = new JSONArray();
                Iterator<?> it = value instanceof Collection ? ((Collection<?>) value).iterator() : arrayIterator(value);
                while (it.hasNext()) {
                    array.put(toText(it.next()));
                }
                object.data.put(name, array);
            } else {
                object.data.put(name, toText(value));
            }
        }
    }

    private static Iterator<Object> arrayIterator(Object array) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list.iterator();
    }

    private static Object toText(Object value) {
        if (value instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value == null ? JSONObject.NULL : value.toString();
    }

    /**
     * Writes the object when it is new or has changed since the last backup: a meta version row
     * (the first time), a version row, and the current-info row.
     */
    public synchronized boolean commit(BackupObject object) throws Exception {
        String guid = object.objId.toString().toLowerCase();
        HashMap<String, Object> current = backedupObjectsData.get(guid);
        String newData = object.data.toString();
        if (current != null) {
            String oldData = readChangeData(current.get("CURRENTINFO_ID"));
            if (oldData != null && new JSONObject(oldData).similar(object.data)) {
                return false;
            }
        }
        object.changeId = ++changeId;
        object.changeMask.set(0);
        String domain = String.valueOf(domainId);
        try (Connection con = BackupUtil.getConnection()) {
            con.setAutoCommit(false);
            Long linkId = current == null ? null : (Long) toLong(current.get("LINK_ID"));
            if (linkId == null) {
                String sql = "insert into " + BackupUtil.table("RMPObjMetaVerInfo_" + domain)
                        + " (\"object_sid\", \"object_guid\", \"object_name\", \"parent_guid\", \"object_type\", \"change_type\", \"object_location\") values (?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, object.objectSid == null ? "" : object.objectSid);
                    ps.setString(2, guid);
                    ps.setString(3, object.objNam);
                    ps.setString(4, object.ouId == null ? BackupUtil.emptyGuid.toString() : object.ouId.toString());
                    ps.setString(5, String.valueOf(object.objTyp.maskValue));
                    ps.setInt(6, object.changeTyp);
                    ps.setString(7, object.ouNam);
                    ps.executeUpdate();
                    linkId = generatedKey(ps);
                }
            }
            object.linkId = linkId;
            Long currentInfoId = current == null ? null : toLong(current.get("CURRENTINFO_ID"));
            object.cnt = current == null ? 1 : (toLong(current.get("COUNT")) == null ? 1 : toLong(current.get("COUNT")).intValue() + 1);
            int isBackupSet = BackupUtil.getIsBackupSet(object) | RMPCommonFlags.IsBackupSet.maskValue;
            int syncStatus = object.isDeleted ? RMPCommonFlags.IsDeleted.maskValue : 0;
            if (currentInfoId == null) {
                String sql = "insert into " + BackupUtil.table("RMPObjCurrentInfo_" + domain)
                        + " (\"object_guid\", \"link_id\", \"count\", \"change_mask\", \"change_data\", \"links_data\", \"preference_data\", \"object_dn\", \"object_sid\", \"parent_guid\","
                        + " \"object_type\", \"change_type\", \"sync_status\", \"is_backup_set\", \"backup_id\", \"object_name\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    setCurrentInfo(ps, object, guid, newData, syncStatus, isBackupSet);
                    ps.executeUpdate();
                    currentInfoId = generatedKey(ps);
                }
            } else {
                String sql = "update " + BackupUtil.table("RMPObjCurrentInfo_" + domain)
                        + " set \"object_guid\" = ?, \"link_id\" = ?, \"count\" = ?, \"change_mask\" = ?, \"change_data\" = ?, \"links_data\" = ?, \"preference_data\" = ?, \"object_dn\" = ?, \"object_sid\" = ?,"
                        + " \"parent_guid\" = ?, \"object_type\" = ?, \"change_type\" = ?, \"sync_status\" = ?, \"is_backup_set\" = ?, \"backup_id\" = ?, \"object_name\" = ? where \"currentinfo_id\" = ?";
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    setCurrentInfo(ps, object, guid, newData, syncStatus, isBackupSet);
                    ps.setLong(17, currentInfoId);
                    ps.executeUpdate();
                }
            }
            String sql = "insert into " + BackupUtil.table("RMPObjVerInfo_" + domain)
                    + " (\"object_guid\", \"backup_id\", \"change_id\", \"link_id\", \"change_mask\", \"change_data\", \"links_data\") values (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, String.valueOf(currentInfoId));
                ps.setLong(2, object.backupId);
                ps.setInt(3, object.changeId);
                ps.setLong(4, linkId);
                ps.setBytes(5, object.changeMask.toByteArray());
                ps.setString(6, newData);
                ps.setString(7, object.linksData.toString());
                ps.executeUpdate();
            }
            con.commit();
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put("CURRENTINFO_ID", currentInfoId);
            row.put("OBJECT_GUID", guid);
            row.put("LINK_ID", linkId);
            row.put("COUNT", object.cnt);
            row.put("OBJECT_DN", object.distinguishedName);
            row.put("PARENT_GUID", object.ouId == null ? null : object.ouId.toString());
            row.put("OBJECT_TYPE", object.objTyp.maskValue);
            row.put("SYNC_STATUS", syncStatus);
            row.put("IS_BACKUP_SET", isBackupSet);
            row.put("BACKUP_ID", object.backupId);
            row.put("OBJECT_NAME", object.objNam);
            backedupObjectsData.put(guid, row);
        }
        changedCount++;
        if (currentObjectType == ObjectType.GroupPolicy) {
            gpoBackup.gpoCount++;
        }
        return true;
    }

    private void setCurrentInfo(PreparedStatement ps, BackupObject object, String guid, String data, int syncStatus, int isBackupSet) throws Exception {
        ps.setString(1, guid);
        ps.setLong(2, object.linkId);
        ps.setInt(3, object.cnt);
        ps.setBytes(4, object.changeMask.toByteArray());
        ps.setString(5, data);
        ps.setString(6, object.linksData.toString());
        ps.setString(7, object.preferenceData.toString());
        ps.setString(8, object.distinguishedName);
        ps.setString(9, object.objectSid == null ? "" : object.objectSid);
        ps.setString(10, object.ouId == null ? BackupUtil.emptyGuid.toString() : object.ouId.toString());
        ps.setLong(11, object.objTyp.maskValue);
        ps.setInt(12, object.changeTyp);
        ps.setInt(13, syncStatus);
        ps.setInt(14, isBackupSet);
        ps.setLong(15, object.backupId);
        ps.setString(16, object.objNam);
    }

    private String readChangeData(Object currentInfoId) {
        if (currentInfoId == null) {
            return null;
        }
        String sql = "select \"change_data\" from " + BackupUtil.table("RMPObjCurrentInfo_" + domainId) + " where \"currentinfo_id\" = ?";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, toLong(currentInfoId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LogWriter.backup.warning("BackupImpl.readChangeData " + e.getMessage());
            return null;
        }
    }

    private static Long generatedKey(PreparedStatement ps) throws Exception {
        try (ResultSet rs = ps.getGeneratedKeys()) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /** Number of objects written by this backup. */
    public int getChangedCount() {
        return changedCount;
    }
}
