package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Applies a change of the backup settings of a domain to what is already backed up
 * (the IS_BACKUP_SET flags of RMPObjCurrentInfo_<domain>).
 */
public class BackupSetter {

    /**
     * Tracking of disabled objects turned on: the disabled objects are taken again (newly
     * selected) at the next backup; turned off: they are no longer backed up.
     */
    public static void disabledObjectUpdate(Long domainId, Boolean trackDisabledObjects) {
        String table = BackupUtil.table("RMPObjCurrentInfo_" + domainId);
        String sql = Boolean.TRUE.equals(trackDisabledObjects)
                ? "update " + table + " set \"is_backup_set\" = coalesce(\"is_backup_set\", 0) | ? where (coalesce(\"sync_status\", 0) & ?) <> 0"
                : "update " + table + " set \"is_backup_set\" = coalesce(\"is_backup_set\", 0) & ~? where (coalesce(\"sync_status\", 0) & ?) <> 0";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, Boolean.TRUE.equals(trackDisabledObjects)
                    ? RMPCommonFlags.IsObjNewlySelected.maskValue | RMPCommonFlags.IsBackupSet.maskValue
                    : RMPCommonFlags.IsBackupSet.maskValue);
            ps.setInt(2, RMPCommonFlags.IsDisabled.maskValue);
            int count = ps.executeUpdate();
            LogWriter.backup.info("BackupSetter.disabledObjectUpdate domain " + domainId + " track " + trackDisabledObjects + " objects " + count);
        } catch (Exception e) {
            LogWriter.backup.severe("BackupSetter.disabledObjectUpdate " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * After the OU selection changed: objects in an OU selected for backup keep (or get) the
     * IsBackupSet flag, the others lose it.
     */
    public static void updatePreviousObjectSelection(Long domainId) {
        String table = BackupUtil.table("RMPObjCurrentInfo_" + domainId);
        String selected = "select lower(\"object_guid\") from " + BackupUtil.table("RMPOUInfo") + " where \"domain_id\" = ? and \"to_backup\" = true";
        String sql = "update " + table + " set \"is_backup_set\" = case when lower(\"parent_guid\") in (" + selected + ")"
                + " then coalesce(\"is_backup_set\", 0) | ? else coalesce(\"is_backup_set\", 0) & ~? end";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, domainId);
            ps.setInt(2, RMPCommonFlags.IsBackupSet.maskValue);
            ps.setInt(3, RMPCommonFlags.IsBackupSet.maskValue);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupSetter.updatePreviousObjectSelection " + LogWriter.getStackTrace(e));
        }
    }
}
