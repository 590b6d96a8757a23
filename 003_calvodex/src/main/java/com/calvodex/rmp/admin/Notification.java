package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Notification settings: the virtual machine backups chosen for notification
 * (RMPNotificationSettings rows of a virtual environment and backup schedule).
 */
public class Notification {

    /** A deleted backup schedule is no longer chosen for notification. */
    public static void deleteVMBackupID(Long backupId, int virtualEnvironment) {
        String sql = "delete from \"rmpnotificationsettings\" where \"backup_id\" = ? and \"virtual_environment\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, backupId);
            ps.setInt(2, virtualEnvironment);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.general.severe("Notification.deleteVMBackupID " + backupId + " : " + e.getMessage());
        }
    }
}
