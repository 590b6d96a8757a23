/*
 * Rebuilds the backup usage figures of a domain in RMPADObjectsInfo within one transaction. For
 * each object type except Other it counts that type's rows in the domain's current-info table. It
 * then replaces the type's usage row by a delete followed by an insert.
 */
package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Usage of a domain's backup: per object type, how many objects are tracked, disabled and
 * deleted (RMPADObjectsInfo), counted from RMPObjCurrentInfo_<domain>.
 */
public class BackupTracker {

    public void updateUsageDetails(Long domainId) {
        // One aggregate query per type gives four counts: rows with IsBackupSet in is_backup_set,
        // rows with IsDisabled in sync_status, rows with IsDeleted in sync_status, and all rows of
        // the type, which is stored as count_initial.
        String count = "select count(*) filter (where (coalesce(\"is_backup_set\", 0) & ?) <> 0),"
                + " count(*) filter (where (coalesce(\"sync_status\", 0) & ?) <> 0),"
                + " count(*) filter (where (coalesce(\"sync_status\", 0) & ?) <> 0), count(*)"
                + " from " + BackupUtil.table("RMPObjCurrentInfo_" + domainId) + " where \"object_type\" = ?";
        String delete = "delete from " + BackupUtil.table("RMPADObjectsInfo") + " where \"domain_id\" = ? and \"object_type\" = ?";
        String insert = "insert into " + BackupUtil.table("RMPADObjectsInfo")
                + " (\"count_tracked\", \"count_disabled\", \"count_deleted\", \"count_initial\", \"domain_id\", \"object_type\") values (?, ?, ?, ?, ?, ?)";
        try (Connection con = BackupUtil.getConnection()) {
            // Nothing is committed until every type has been rewritten, so readers never see a
            // partly replaced set.
            con.setAutoCommit(false);
            for (ObjectType type : ObjectType.values()) {
                // The stored row for Other, if any, is left untouched.
                if (type == ObjectType.Other) {
                    continue;
                }
                int tracked, disabled, deleted, total;
                try (PreparedStatement ps = con.prepareStatement(count)) {
                    ps.setInt(1, RMPCommonFlags.IsBackupSet.maskValue);
                    ps.setInt(2, RMPCommonFlags.IsDisabled.maskValue);
                    ps.setInt(3, RMPCommonFlags.IsDeleted.maskValue);
                    // Current-info rows are matched on the type's mask value, while
                    // RMPADObjectsInfo is keyed by the type's id.
                    ps.setLong(4, type.maskValue);
                    try (ResultSet rs = ps.executeQuery()) {
                        // An aggregate without GROUP BY always returns one row, so a type with no
                        // objects stores four zeros.
                        rs.next();
                        tracked = rs.getInt(1);
                        disabled = rs.getInt(2);
                        deleted = rs.getInt(3);
                        total = rs.getInt(4);
                    }
                }
                try (PreparedStatement ps = con.prepareStatement(delete)) {
                    ps.setLong(1, domainId);
                    ps.setInt(2, type.id.intValue());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = con.prepareStatement(insert)) {
                    ps.setInt(1, tracked);
                    ps.setInt(2, disabled);
                    ps.setInt(3, deleted);
                    ps.setInt(4, total);
                    ps.setLong(5, domainId);
                    ps.setInt(6, type.id.intValue());
                    ps.executeUpdate();
                }
            }
            con.commit();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupTracker.updateUsageDetails " + LogWriter.getStackTrace(e));
        }
    }
}
