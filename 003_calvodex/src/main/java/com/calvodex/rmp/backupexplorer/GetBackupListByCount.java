/*
 * Pages through a domain's AD operations in rmpoperationinfo, newest operation id first, each
 * returned as a small array.
 */
package com.calvodex.rmp.backupexplorer;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;

/**
 * The AD operations of a domain, newest first, for the backup explorer and the dashboard.
 */
public class GetBackupListByCount {

    /**
     * Operations of the domain from start, count of them (-1: all): backups when isBackup, else
     * recoveries (restore, recycle, rollback, revert); only the completed (fully or partially)
     * ones when completedOnly. Each entry: [start time, object count, operation id, status, initiator].
     */
    public static JSONArray prepareBackupList(String domainId, Integer start, Integer count, Boolean completedOnly, Boolean isBackup) {
        JSONArray list = new JSONArray();
        // Types and statuses are matched by enum ordinal, so reordering OperationType or
        // OperationStatus changes which rows match.
        int[] types = Boolean.TRUE.equals(isBackup)
                ? new int[] {OperationType.Backup.ordinal(), OperationType.FullBackup.ordinal()}
                : new int[] {OperationType.Restore.ordinal(), OperationType.Recycle.ordinal(), OperationType.Rollback.ordinal(), OperationType.Revert.ordinal()};
        // Only the fixed status filter and the limit clause are spliced into the SQL. Parameter 4
        // exists only when count is 0 or more, so a null or negative count means no limit. For
        // example, start 10 with count 5 returns the 11th to the 15th newest operation.
        String sql = "select \"start_time\", coalesce(\"counts\", 0), \"operation_id\", \"status\", \"initiator\" from \"rmpoperationinfo\""
                + " where \"domain_id\" = ? and \"operation_type\" = any (?)"
                + (Boolean.TRUE.equals(completedOnly) ? " and \"status\" in (" + OperationStatus.Completed.ordinal() + ", " + OperationStatus.PartiallyCompleted.ordinal() + ")" : "")
                + " order by \"operation_id\" desc offset ?" + (count != null && count >= 0 ? " limit ?" : "");
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // createArrayOf takes objects, so the int ordinals are boxed into an Integer array
            // first.
            Integer[] typeIds = new Integer[types.length];
            for (int i = 0; i < types.length; i++) {
                typeIds[i] = types[i];
            }
            // A non-numeric domainId throws here; like any database error, it is logged and the
            // list built so far is returned.
            ps.setLong(1, Long.parseLong(domainId));
            ps.setArray(2, con.createArrayOf("integer", typeIds));
            // A null or negative start reads from the first row.
            ps.setInt(3, start == null ? 0 : Math.max(0, start));
            if (count != null && count >= 0) {
                ps.setInt(4, count);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONArray entry = new JSONArray();
                    // A null start time becomes an empty string; a null object count is already 0
                    // through coalesce in the query.
                    entry.put(rs.getTimestamp(1) == null ? "" : DateUtil.DateToTimestamp(rs.getTimestamp(1)));
                    entry.put(rs.getInt(2));
                    entry.put(rs.getLong(3));
                    entry.put(rs.getInt(4));
                    entry.put(rs.getString(5));
                    list.put(entry);
                }
            }
        } catch (Exception e) {
            LogWriter.dashboard.severe("GetBackupListByCount.prepareBackupList " + LogWriter.getStackTrace(e));
        }
        return list;
    }
}
