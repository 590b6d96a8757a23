package com.calvodex.o365.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks of what a technician's delegated roles allow.
 */
public class DelegationUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * A role delegated to the user for the tenant (O365DelegatedVTenants, the tenant named by its
     * account) that holds the menu, as an action (ADSRoleVsActions to ADSActions.ACTION_NAME) or as
     * a menu (O365RoleVsLHSMenu to O365SupportedMenus.MENU_NAME).
     */
    private static final String MENU_SQL = "SELECT 1 FROM \"o365delegatedvtenants\" dv "
            + "JOIN \"o365accountconfiguration\" ac ON (lower(ac.\"o365_account\") = lower(dv.\"delegated_tenant\") "
            + "OR lower(ac.\"o365_account\") = lower(dv.\"domain_name\")) "
            + "WHERE dv.\"user_id\" = ? AND ac.\"o365_account_id\" = ? AND ("
            + "EXISTS (SELECT 1 FROM \"adsrolevsactions\" ra JOIN \"adsactions\" a ON a.\"action_id\" = ra.\"action_id\" "
            + "WHERE ra.\"role_id\" = dv.\"role_id\" AND a.\"action_name\" = ?) "
            + "OR EXISTS (SELECT 1 FROM \"o365rolevslhsmenu\" rm JOIN \"o365supportedmenus\" m ON m.\"menu_id\" = rm.\"menu_id\" "
            + "WHERE rm.\"role_id\" = dv.\"role_id\" AND m.\"menu_name\" = ?)) LIMIT 1";

    /**
     * Whether the menu is open to the user on the tenant: always for the default admin and for a
     * super admin of the tenant, otherwise when one of the user's roles on the tenant holds it.
     */
    public static boolean isMenuAllowedForUser(Long userId, Long accountId, String menuName) {
        if (userId == null) {
            return false;
        }
        if (RoleHandler.isDefaultAdmin(userId) || (accountId != null && RoleHandler.isSuperAdmin(userId, accountId))) {
            return true;
        }
        if (accountId == null || menuName == null) {
            return false;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(MENU_SQL)) {
            ps.setLong(1, userId);
            ps.setLong(2, accountId);
            ps.setString(3, menuName);
            ps.setString(4, menuName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to check the menu " + menuName + " of the user " + userId, e);
        }
        return false;
    }
}
