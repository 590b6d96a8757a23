package com.calvodex.rmp.recovery;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.recovery.dataobjects.RecoveredEntity;
import com.calvodex.rmp.recyclebin.RecycleBinManager;
import com.calvodex.rmp.restore.Search;
import com.calvodex.rmp.settings.RecoverySettings;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restores deleted objects of a domain from the recycle bin in the background, as one recorded
 * operation (RMPOperationInfo) that is notified when done. Each entry of the data is
 * [object GUID, object type mask, deleted DN (optional), ..., recreate flag, parent GUID]; the
 * last two are present when a target parent was chosen. An entry [object GUID, object type mask,
 * DN, backup id, attribute ids] restores those attributes of a live object from that backup.
 */
public class RecoveryInitiator implements Runnable {

    private final long domainId;
    private final String name;
    private final JSONArray recycleData;
    private final OperationInfo operationInfo;

    public RecoveryInitiator(long domainId, String name, JSONArray recycleData, OperationInfo operationInfo) {
        this.domainId = domainId;
        this.name = name;
        this.recycleData = recycleData;
        this.operationInfo = operationInfo;
    }

    public void StartRecovery() {
        writeOperation(true);
        new Thread(this, "Recycle-" + domainId + "-" + name).start();
    }

    public void run() {
        int restored = 0;
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
            domainDetails.put("DOMAIN_ID", String.valueOf(domainId));
            ArrayList recycledParents = new ArrayList();
            for (int i = 0; i < recycleData.length(); i++) {
                JSONArray entry = recycleData.getJSONArray(i);
                String objectGuid = entry.getString(0);
                ObjectType objectType = ObjectType.parse(Long.valueOf(entry.getLong(1)));
                String deletedDN = entry.length() > 2 && !(entry.get(2) instanceof Boolean) ? entry.optString(2, null) : null;
                boolean hasParent = entry.length() >= 4 && entry.get(entry.length() - 2) instanceof Boolean;
                boolean isRecreate = hasParent && entry.getBoolean(entry.length() - 2);
                String parentGuid = hasParent ? entry.optString(entry.length() - 1, null) : null;
                RecoveryHandler handler = new RecoveryHandler(domainDetails, objectType, objectGuid, deletedDN);
                if (entry.length() > 4 && entry.get(4) instanceof JSONArray) {
                    // [object GUID, type, DN, backup id, attribute ids]: those attributes are written back as that backup holds them
                    restored += restoreAttributes(handler, objectGuid, entry.getLong(3), entry.getJSONArray(4)) ? 1 : 0;
                    operationInfo.update(restored, StatusId.RecoveredObjects.value);
                    continue;
                }
                String restoreDN = RecycleBinManager.reanimateDeletedObject(objectGuid, domainId, objectType, domainDetails, deletedDN, new GpoRestore(domainDetails), handler,
                        isRecreate, false, null, recycledParents, parentGuid);
                if (restoreDN != null && !restoreDN.isEmpty()) {
                    restored++;
                }
                operationInfo.update(restored, StatusId.RecoveredObjects.value);
            }
            OperationStatus status = restored == 0 ? OperationStatus.Failed
                    : restored == recycleData.length() ? OperationStatus.Completed : OperationStatus.PartiallyCompleted;
            operationInfo.finish(restored, StatusId.RecoveredObjects.value, status);
        } catch (Throwable e) {
            LogWriter.recovery.severe("RecoveryInitiator.run " + LogWriter.getStackTrace(e));
            operationInfo.finish(restored, StatusId.ServerNotOperational.value, OperationStatus.Failed);
        } finally {
            writeOperation(false);
            try {
                NotificationAPI.notifyAD(NotificationType.ADRecycle, operationInfo);
            } catch (Throwable e) {
                LogWriter.recovery.warning("RecoveryInitiator notification " + e);
            }
        }
    }

    /** Restores the attributes of a live object from the version that the backup holds of it. */
    private boolean restoreAttributes(RecoveryHandler handler, String objectGuid, long backupId, JSONArray attributes) {
        JSONObject current = BackupRetriever.getLatestInfoByObjectGuid(domainId, objectGuid);
        if (current == null) {
            return false;
        }
        JSONObject data = Search.getBackupEntity(domainId, String.valueOf(backupId), current.get("CURRENTINFO_ID").toString(), true).getJSONObject("backupData");
        data.put("isPwdPreserved", true);
        RecoveredEntity entity = new RecoveredEntity();
        handler.updateAllAttributeValues(data, entity, RecoverySettings.getRecoverySettings(domainId), attributes, new ArrayList<String>(), false);
        // no attribute taken (the backup holds no such version) is a failed restore, not one with nothing to write
        return !entity.attrs.isEmpty() && handler.recoverObject();
    }

    /** Inserts (at the start) or updates (at the end) the operation's row. */
    private void writeOperation(boolean insert) {
        String sql = insert
                ? "insert into \"rmpoperationinfo\" (\"counts\", \"data\", \"status\", \"status_id\", \"time_taken\", \"domain_id\", \"initiator\", \"operation_type\", \"start_time\", \"operation_id\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                : "update \"rmpoperationinfo\" set \"counts\" = ?, \"data\" = ?, \"status\" = ?, \"status_id\" = ?, \"time_taken\" = ? where \"operation_id\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, operationInfo.count == null ? 0 : operationInfo.count);
            ps.setString(2, String.valueOf(operationInfo.data));
            ps.setInt(3, operationInfo.status.ordinal());
            ps.setLong(4, operationInfo.statusId);
            ps.setLong(5, operationInfo.timeTaken == null ? 0L : operationInfo.timeTaken);
            if (insert) {
                ps.setLong(6, domainId);
                ps.setString(7, operationInfo.initiator);
                ps.setInt(8, operationInfo.operationType.ordinal());
                ps.setTimestamp(9, new Timestamp(operationInfo.startTime.getTime()));
                ps.setLong(10, operationInfo.operationId);
            } else {
                ps.setLong(6, operationInfo.operationId);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.recovery.severe("RecoveryInitiator.writeOperation " + e);
        }
    }
}
