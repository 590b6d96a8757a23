package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Password expiry notification schedules (O365PasswordExpScheduleDetails and the tables around
 * it, each schedule a task engine schedule of the same SCHEDULE_ID) and the notifications they
 * sent (O365PasswordExpNotifyDetails).
 */
public class PasswordExpiryHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** Task engine status of a schedule that does not run. */
    private static final int DISABLED_STATUS = 4;

    /** Days the sent notifications are kept. */
    public static final int NOTIFICATION_RETENTION_DAYS = 90;

    /**
     * Stops every password expiry schedule (when the licence no longer has the feature).
     */
    public static void disablePasswordExpiryNotification() {
        String sql = "UPDATE \"scheduled_task\" SET \"admin_status\" = ? WHERE \"schedule_id\" IN "
                + "(SELECT \"schedule_id\" FROM \"o365passwordexpscheduledetails\")";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, DISABLED_STATUS);
            int disabled = ps.executeUpdate();
            logger.log(Level.INFO, "Password expiry notification disabled: {0} schedules", disabled);
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to disable the password expiry schedules", e);
        }
    }

    /**
     * Records now as the last run of the schedule.
     */
    public static void updateLastRunTime(Long scheduleId) {
        String sql = "UPDATE \"o365passwordexpscheduledetails\" SET \"last_run_time\" = ? WHERE \"schedule_id\" = ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, scheduleId);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to record the run of the password expiry schedule " + scheduleId, e);
        }
    }

    /**
     * Removes the notifications sent more than NOTIFICATION_RETENTION_DAYS ago.
     */
    public static void deleteOldNotifications() {
        String sql = "DELETE FROM \"o365passwordexpnotifydetails\" WHERE \"notified_time\" < ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis() - NOTIFICATION_RETENTION_DAYS * 24L * 60 * 60 * 1000);
            int deleted = ps.executeUpdate();
            logger.log(Level.INFO, "Deleted {0} old password expiry notifications", deleted);
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to delete the old password expiry notifications", e);
        }
    }

    /**
     * Whether no other schedule has the name SCHEDULE_NAME (ignoring case); the schedule
     * SCHEDULE_ID, when given, may keep its own name.
     */
    public static Boolean checkScheduleName(JSONObject scheduleProps) throws SQLException {
        String sql = "SELECT \"schedule_id\" FROM \"schedule\" WHERE lower(\"schedule_name\") = lower(?)";
        String name = scheduleProps.getString("SCHEDULE_NAME").trim();
        Long ownId = scheduleProps.has("SCHEDULE_ID") ? scheduleProps.getLong("SCHEDULE_ID") : null;
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (ownId == null || rs.getLong(1) != ownId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
