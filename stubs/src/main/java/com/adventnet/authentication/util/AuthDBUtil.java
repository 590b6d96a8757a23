// Stand-in for the application framework's log-in table reads (not served by any registry): the account rows
// of a login (AaaLogin, AaaUser, AaaUserStatus, AaaAccount, AaaService, AaaAccountStatus, AaaAccPassword,
// AaaPassword, AaaPasswordStatus, AaaPasswordProfile, AaaAuthorizedRole, AaaRole) as a DataObject, the role
// names of an account, and the credential of an open log-in session (AaaAccSession, found through AaaAccHttpSession.SSO_ID) by its
// single sign-on id.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AuthDBUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthDBUtil.class.getName());

    /** The account's current password row (the newest one), by AaaAccount.ACCOUNT_ID. */
    static final String CURRENT_PASSWORD_SQL = "SELECT p.\"password_id\", p.\"password\", p.\"salt\", p.\"algorithm\" "
            + "FROM \"aaapassword\" p JOIN \"aaaaccpassword\" ap ON ap.\"password_id\" = p.\"password_id\" "
            + "WHERE ap.\"account_id\" = ? ORDER BY p.\"createdtime\" DESC NULLS LAST, p.\"password_id\" DESC LIMIT 1";

    private static final String ACCOUNT_SQL = "SELECT a.\"account_id\" FROM \"aaaaccount\" a "
            + "JOIN \"aaalogin\" l ON l.\"login_id\" = a.\"login_id\" JOIN \"aaaservice\" s ON s.\"service_id\" = a.\"service_id\" "
            + "WHERE lower(l.\"name\") = lower(?) AND lower(l.\"domainname\") = lower(?) AND lower(s.\"name\") = lower(?)";

    private static final String SESSION_SQL = "SELECT s.\"account_id\", s.\"user_host\", l.\"login_id\", l.\"user_id\", l.\"name\", "
            + "l.\"domainname\", sv.\"name\" AS service_name FROM \"aaaacchttpsession\" h "
            + "JOIN \"aaaaccsession\" s ON s.\"session_id\" = h.\"session_id\" JOIN \"aaaaccount\" a ON a.\"account_id\" = s.\"account_id\" JOIN \"aaalogin\" l ON l.\"login_id\" = a.\"login_id\" "
            + "JOIN \"aaaservice\" sv ON sv.\"service_id\" = a.\"service_id\" "
            + "WHERE h.\"sso_id\" = ? AND s.\"status\" = 'ACTIVE'";

    private AuthDBUtil() {
    }

    /** AaaAccount.ACCOUNT_ID of the login name in the domain for the service (names ignoring case), or null. */
    static Long findAccountId(Connection c, String loginName, String serviceName, String domainName) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(ACCOUNT_SQL)) {
            ps.setString(1, loginName);
            ps.setString(2, domainName);
            ps.setString(3, serviceName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static Criteria loginCriteria(String loginName, String serviceName, String domainName) {
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        return c.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
    }

    /**
     * The rows of the login's account for the service: AaaLogin, AaaUser, AaaAccount and AaaService, with the
     * user and account status, the password with its status and profile, and the authorized roles where they
     * exist. Empty when there is no such account.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[] {"SERVICE_ID"}, new String[] {"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaPassword", "AaaPasswordStatus", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaPassword", "AaaPasswordProfile", new String[] {"PASSWDPROFILE_ID"}, new String[] {"PASSWDPROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(loginCriteria(loginName, serviceName, domainName));
        return DataAccess.get(query);
    }

    /**
     * The login's account for the service with its current password row under the table alias "currentPass"
     * (columns PASSWORD, SALT, ALGORITHM, CREATEDTIME, ...). Empty when there is no such account.
     */
    public static DataObject getAccountPasswordDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[] {"SERVICE_ID"}, new String[] {"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(Table.getTable("AaaAccPassword"), Table.getTable("AaaPassword", "currentPass"),
                new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.INNER_JOIN));
        query.setCriteria(loginCriteria(loginName, serviceName, domainName));
        return DataAccess.get(query);
    }

    /** Names of the roles (AaaRole.NAME) in the account rows, each once. */
    public static List<String> getAuthorizedRoles(DataObject accountDO) throws DataAccessException {
        List<String> roles = new ArrayList<String>();
        if (accountDO == null || !accountDO.containsTable("AaaRole")) {
            return roles;
        }
        Iterator<Row> it = accountDO.getRows("AaaRole");
        while (it.hasNext()) {
            String name = (String) it.next().get("NAME");
            if (name != null && !roles.contains(name)) {
                roles.add(name);
            }
        }
        return roles;
    }

    /**
     * The credential of the open log-in session with the single sign-on id (see PAM.login), or null when there
     * is none. The host is that of the current request (the host of the log-in when there is no request).
     */
    public static Credential constructCredential(String contextPath, String ssoId, HttpServletRequest request) {
        if (ssoId == null) {
            return null;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(SESSION_SQL)) {
            ps.setString(1, ssoId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    LOGGER.log(Level.FINE, "No open log-in session for the single sign-on id of context {0}", contextPath);
                    return null;
                }
                String host = request != null ? request.getRemoteHost() : rs.getString("user_host");
                return new Credential(rs.getLong("login_id"), rs.getLong("user_id"), rs.getLong("account_id"), rs.getString("name"),
                        rs.getString("service_name"), rs.getString("domainname"), host, ssoId);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the log-in session", e);
            return null;
        }
    }

    /** As constructCredential(contextPath, ssoId, request); the response is not needed. */
    public static Credential constructCredential(String contextPath, String ssoId, HttpServletRequest request, HttpServletResponse response) {
        return constructCredential(contextPath, ssoId, request);
    }
}
