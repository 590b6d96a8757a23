/*
 * Builds the data of a virtual machine backup or restore notification mail. Each public method
 * reads one row of run details into placeholder keys, and a failed or empty query simply leaves
 * them out. build then adds the operation name, a completed/interrupted/failed message and a
 * fallback status. Hyper-V is chosen when virtualEnvironment is 2, and VMware otherwise.
 */
package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.json.JSONObject;

/**
 * Data of the notification mail of a virtual machine backup (its last run, RMPVirtualBackupOperation)
 * or restore (RMPVMRestore): the placeholders under "commonData", the outcome under
 * "operation_status" (an OperationstatusMailnotification ordinal).
 */
public class MailInfoVM {

    public static JSONObject setVMBackupMailInfo(Long backupId, OperationstatusMailnotification status, int virtualEnvironment) {
        NotificationType type = virtualEnvironment == 2 ? NotificationType.HyperVBackup : NotificationType.VMWareBackup;
        JSONObject common = new JSONObject();
        // The left join with newest backup_identifier first and nulls last picks the schedule's
        // latest run. A schedule with no runs still yields a row: its text fields become "null",
        // numbers 0 and the time "-".
        String sql = "select s.\"backup_schedule_name\", o.\"backup_time\", o.\"backup_duration\", o.\"backup_status\", o.\"backup_message\", o.\"backup_size\", o.\"initiator\","
                + " (select count(*) from \"rmpvmbackedupdetails\" d where d.\"backup_identifier\" = o.\"backup_identifier\")"
                + " from \"rmpvirtualbackupschedule\" s left join \"rmpvirtualbackupoperation\" o on o.\"backup_id\" = s.\"backup_id\""
                + " where s.\"backup_id\" = ? order by o.\"backup_identifier\" desc nulls last limit 1";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, backupId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    common.put("%BACKUP_NAME%", String.valueOf(rs.getString(1)));
                    putTime(common, rs.getTimestamp(2));
                    // An interrupted run shows "-" instead of a duration.
                    common.put("%TIME_TAKEN%", status == OperationstatusMailnotification.Interrupted ? "-" : formatDuration(rs.getLong(3)));
                    common.put("%STATUS%", String.valueOf(rs.getString(4)));
                    common.put("%FAILURE_MESSAGE%", rs.getString(5) == null ? "" : rs.getString(5));
                    common.put("%BACKUP_SIZE%", rs.getLong(6));
                    common.put("%INITIATED_BY%", String.valueOf(rs.getString(7)));
                    common.put("%TOTAL_COUNT%", rs.getLong(8));
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("MailInfoVM.setVMBackupMailInfo " + LogWriter.getStackTrace(e));
        }
        // With no row or on an exception, common holds only what build adds, and %STATUS% becomes
        // the enum name.
        return build(type, status, common);
    }

    public static JSONObject setVMRestoreMailInfo(Long restoreId, OperationstatusMailnotification status, int virtualEnvironment) {
        NotificationType type = virtualEnvironment == 2 ? NotificationType.HyperVRestore : NotificationType.VMWareRestore;
        JSONObject common = new JSONObject();
        // A restore is found by its identifier, and its count comes from the restored-list rows;
        // unlike a backup it has no size and uses %RESTORE_NAME%.
        String sql = "select r.\"restore_label\", r.\"restore_time\", r.\"restore_duration\", r.\"restore_status\", r.\"restore_message\", r.\"initiator\","
                + " (select count(*) from \"rmpvmsrestoredlist\" l where l.\"restore_identifier\" = r.\"restore_identifier\")"
                + " from \"rmpvmrestore\" r where r.\"restore_identifier\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, restoreId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    common.put("%RESTORE_NAME%", String.valueOf(rs.getString(1)));
                    putTime(common, rs.getTimestamp(2));
                    common.put("%TIME_TAKEN%", status == OperationstatusMailnotification.Interrupted ? "-" : formatDuration(rs.getLong(3)));
                    common.put("%STATUS%", String.valueOf(rs.getString(4)));
                    common.put("%FAILURE_MESSAGE%", rs.getString(5) == null ? "" : rs.getString(5));
                    common.put("%INITIATED_BY%", String.valueOf(rs.getString(6)));
                    common.put("%TOTAL_COUNT%", rs.getLong(7));
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("MailInfoVM.setVMRestoreMailInfo " + LogWriter.getStackTrace(e));
        }
        return build(type, status, common);
    }

    private static void putTime(JSONObject common, Timestamp time) {
        common.put("%START_TIME%", time == null ? "-" : MailTemplate.getMailDateFormat().format(time));
    }

    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours are not wrapped at 24. Example: 3,725,000 ms is 3725 s, giving 01:02:05; 90,000 s
        // gives 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static JSONObject build(NotificationType type, OperationstatusMailnotification status, JSONObject common) {
        String operation = MailTemplate.getOperationNameFromNotificationType(type);
        // Only Success reads as completed and Interrupted as interrupted; every other status reads
        // as failed.
        String outcome = status == OperationstatusMailnotification.Success ? "completed" : status == OperationstatusMailnotification.Interrupted ? "interrupted" : "failed";
        common.put("%OPERATION%", operation);
        common.put("%MESSAGE%", operation + " " + outcome);
        // A status read from the run row is kept, and the enum name is only a fallback.
        if (!common.has("%STATUS%")) {
            common.put("%STATUS%", status.name());
        }
        JSONObject data = new JSONObject();
        data.put("operation_status", status.ordinal());
        data.put("commonData", common);
        return data;
    }
}
