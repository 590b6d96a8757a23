package com.calvodex.o365.server.integration;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Keeps the Office 365 tenants of the backup part (RMPO365AccountConfiguration, matched by tenant
 * name) in step with the tenant settings changed here.
 */
public class RMPIntegrationHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    private static final String APP_SQL = "UPDATE \"rmpo365accountconfiguration\" r SET \"application_id\" = d.\"application_id\", "
            + "\"application_secret\" = d.\"application_secret\" FROM \"o365accountconfiguration\" a "
            + "JOIN \"o365restapidetails\" d ON d.\"o365_account_id\" = a.\"o365_account_id\" "
            + "WHERE a.\"o365_account_id\" = ? AND lower(r.\"o365_account\") = lower(a.\"o365_account\") AND r.\"is_deleted\" IS NOT TRUE";

    /**
     * Copies the Azure AD application id and secret of each tenant (O365 account ids) to the
     * backup part's account of the same tenant.
     */
    public static void addAppIdAndAppSecret(JSONArray accountIds) {
        if (accountIds == null) {
            return;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(APP_SQL)) {
            for (int i = 0; i < accountIds.length(); i++) {
                long accountId = accountIds.getLong(i);
                ps.setLong(1, accountId);
                int updated = ps.executeUpdate();
                logger.log(Level.INFO, "RMPIntegrationHandler: application of the account {0} copied to {1} backup accounts", new Object[] {accountId, updated});
            }
        } catch (SQLException e) {
            logger.log(Level.INFO, "RMPIntegrationHandler: unable to copy the application details", e);
        }
    }

    /**
     * Sets the service account and its password on the backup part's account of the tenant.
     */
    public static void updateServiceAccountForRMP(String tenant, String serviceAccount, String password) {
        String sql = "UPDATE \"rmpo365accountconfiguration\" SET \"account_name\" = ?, \"password\" = ? "
                + "WHERE lower(\"o365_account\") = lower(?) AND \"is_deleted\" IS NOT TRUE";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, serviceAccount);
            ps.setString(2, password);
            ps.setString(3, tenant);
            int updated = ps.executeUpdate();
            logger.log(Level.INFO, "RMPIntegrationHandler: service account of {0} updated on {1} backup accounts", new Object[] {tenant, updated});
        } catch (SQLException e) {
            logger.log(Level.INFO, "RMPIntegrationHandler: unable to update the service account of " + tenant, e);
        }
    }

    /**
     * Marks the backup part's account of the tenant deleted, as it has no service account left.
     */
    public static void deleteServiceAccountForRMP(String tenant) {
        String sql = "UPDATE \"rmpo365accountconfiguration\" SET \"is_deleted\" = TRUE "
                + "WHERE lower(\"o365_account\") = lower(?) AND \"is_deleted\" IS NOT TRUE";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, tenant);
            int updated = ps.executeUpdate();
            logger.log(Level.INFO, "RMPIntegrationHandler: {0} backup accounts of {1} marked deleted", new Object[] {updated, tenant});
        } catch (SQLException e) {
            logger.log(Level.INFO, "RMPIntegrationHandler: unable to remove the service account of " + tenant, e);
        }
    }
}
