/*
 * Holds shared helpers for notification mails: a date format, display names of the operations, and
 * the ids of the Microsoft 365 tenants still configured. The name lookup is pure, while the tenant
 * list reads the account configuration table on each call.
 */
package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.json.JSONArray;

/**
 * Shared pieces of the notification mails: the date format, the operation names and the
 * Microsoft 365 tenants a mail can report on.
 */
public class MailTemplate {

    public static SimpleDateFormat getMailDateFormat() {
        // A new instance is returned on every call because SimpleDateFormat is not thread-safe.
        // The pattern gives a month abbreviation, a two-digit day, the year and a 12-hour time
        // with an AM/PM marker, in the default locale and time zone.
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    }

    public static String getOperationNameFromNotificationType(NotificationType notificationType) {
        switch (notificationType) {
            case ADBackup:
                return "Active Directory Backup";
            case ADRestore:
                return "Active Directory Restore";
            case ADRecycle:
                return "Active Directory Recycle Bin Restore";
            case ADRollback:
                return "Active Directory Rollback";
            case BMRBackup:
                return "Domain Controller Backup";
            case BMRRestore:
                return "Domain Controller Restore";
            case BMRNewISOCreation:
                return "Bootable ISO Creation";
            case HyperVBackup:
                return "Hyper-V Backup";
            case HyperVRestore:
                return "Hyper-V Restore";
            case VMWareBackup:
                return "VMware Backup";
            case VMWareRestore:
                return "VMware Restore";
            case ExchangeBackup:
                return "Microsoft 365 Backup";
            case ExchangeRestore:
                return "Microsoft 365 Restore";
            default:
                // Types without a listed name fall back to the enum constant's name.
                return notificationType.name();
        }
    }

    /** Ids of the configured Microsoft 365 tenants that are not deleted. */
    public static JSONArray getAllTenantIDs() {
        JSONArray ids = new JSONArray();
        // coalesce treats a null is_deleted as not deleted; ids come in ascending order.
        String sql = "select \"o365_account_id\" from \"rmpo365accountconfiguration\" where coalesce(\"is_deleted\", false) = false order by \"o365_account_id\"";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.put(rs.getLong(1));
            }
        } catch (Exception e) {
            // On failure the ids read so far are returned, possibly none.
            LogWriter.general.severe("MailTemplate.getAllTenantIDs " + e);
        }
        return ids;
    }
}
