package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Product log-in users: their account rows (AaaUser, AaaLogin, AaaAccount and the tables around
 * them), their ids by name or by user property, and a cache of user id to login name.
 */
public class UserHandler {

    private static Logger out = Logger.getLogger("O365Logger");

    /** The log-in service of the product (AaaService.NAME). */
    public static final String SERVICE_NAME = "System";

    /** AaaUserProperty of AD technicians: "<sAMAccountName>_<domain flat name>". */
    public static final String SAM_ACCOUNT_NAME_MAPPING = "sAMAccountNameMapping";

    public static final String CREATED_BY = "CREATED_BY";

    private static final Map<Long, String> USER_CACHE = new ConcurrentHashMap<>();

    /**
     * Flat (NetBIOS) name of the configured AD domain named by its DNS, flat or display name;
     * a name that no configured domain has is returned as given.
     */
    public static String handleADDomainName(String domainName) {
        if (domainName == null) {
            return null;
        }
        String sql = "SELECT \"domain_flat_name\" FROM \"adsdomainconfiguration\" WHERE (lower(\"domain_dns_name\") = lower(?) "
                + "OR lower(\"domain_flat_name\") = lower(?) OR lower(\"domain_name\") = lower(?)) AND \"domain_flat_name\" IS NOT NULL";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, domainName);
            ps.setString(2, domainName);
            ps.setString(3, domainName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            out.log(Level.INFO, "Unable to find the flat name of the domain " + domainName, e);
        }
        return domainName;
    }

    /**
     * Login name of the user, cached; null when there is no such user.
     */
    public static String getUserCache(Long userId) {
        if (userId == null) {
            return null;
        }
        String name = USER_CACHE.get(userId);
        if (name != null) {
            return name;
        }
        String sql = "SELECT \"name\" FROM \"aaalogin\" WHERE \"user_id\" = ? ORDER BY \"login_id\" LIMIT 1";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    name = rs.getString(1);
                    USER_CACHE.put(userId, name);
                }
            }
        } catch (SQLException e) {
            out.log(Level.INFO, "Unable to read the name of the user " + userId, e);
        }
        return name;
    }

    /**
     * User id of the login name in the domain, null when there is none.
     */
    public static Long getUserId(String userName, String domainName) {
        try {
            return AuthUtil.getUserId(userName, domainName);
        } catch (DataAccessException e) {
            out.log(Level.INFO, "Unable to read the user id of " + userName + " in " + domainName, e);
        }
        return null;
    }

    /**
     * User id of the user whose property (AaaUserProperty) has the value (ignoring case), or null.
     */
    public static Long getUserIdByProperty(String propertyName, String propertyValue) {
        String sql = "SELECT \"user_id\" FROM \"aaauserproperty\" WHERE \"prop_name\" = ? AND lower(\"prop_value\") = lower(?) ORDER BY \"user_id\" LIMIT 1";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, propertyName);
            ps.setString(2, propertyValue);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            out.log(Level.INFO, "Unable to find the user of " + propertyName + " " + propertyValue, e);
        }
        return null;
    }

    /**
     * The account rows of the login for the service (empty when there is no such account).
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        return AuthDBUtil.getAccountDO(loginName, serviceName != null ? serviceName : SERVICE_NAME, domainName);
    }

    /**
     * Creates the log-in user with its account for the product's service, the role of its type
     * (AaaRole.NAME: PRODUCT_USER, O365_USER or AD_USER; PRODUCT_USER when not given) and its
     * password (a random one when none is given). False when the login already exists or the rows cannot be written.
     */
    public static boolean addUser(String userName, String password, String domainName, String userType, String createdBy) {
        String roleName = userType != null ? userType : "PRODUCT_USER";
        long now = System.currentTimeMillis();
        // The rows and the password (written by AuthUtil on the same transaction's connection)
        // go in together or not at all.
        TransactionManager tm = RelationalAPI.getInstance().getTransactionManager();
        boolean ownTransaction = false;
        try {
            ownTransaction = tm.getStatus() == Status.STATUS_NO_TRANSACTION;
            if (ownTransaction) {
                tm.begin();
            }
            if (AuthUtil.getUserId(userName, domainName) != null) {
                out.log(Level.INFO, "The user {0} of {1} exists already", new Object[] {userName, domainName});
                if (ownTransaction) {
                    tm.rollback();
                }
                return false;
            }
            Long userId;
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                userId = insertReturningId(c, "INSERT INTO \"aaauser\" (\"first_name\", \"display_name\", \"createdtime\") VALUES (?, ?, ?) RETURNING \"user_id\"",
                        userName, userName, now);
                update(c, "INSERT INTO \"aaauserstatus\" (\"user_id\", \"status\", \"updatedtime\") VALUES (?, 'ACTIVE', ?)", userId, now);
                Long loginId = insertReturningId(c, "INSERT INTO \"aaalogin\" (\"user_id\", \"name\", \"domainname\") VALUES (?, ?, ?) RETURNING \"login_id\"",
                        userId, userName, domainName);
                Long accountId = insertReturningId(c, "INSERT INTO \"aaaaccount\" (\"login_id\", \"service_id\", \"createdtime\") "
                        + "SELECT ?, \"service_id\", ? FROM \"aaaservice\" WHERE \"name\" = ? RETURNING \"account_id\"", loginId, now, SERVICE_NAME);
                if (accountId == null) {
                    throw new SQLException("The service " + SERVICE_NAME + " is missing");
                }
                update(c, "INSERT INTO \"aaaaccountstatus\" (\"account_id\", \"status\", \"updatedtime\") VALUES (?, 'ACTIVE', ?)", accountId, now);
                int roles = update(c, "INSERT INTO \"aaaauthorizedrole\" (\"account_id\", \"role_id\") SELECT ?, \"role_id\" FROM \"aaarole\" WHERE \"name\" = ?",
                        accountId, roleName);
                if (roles == 0) {
                    throw new SQLException("The role " + roleName + " is missing");
                }
                if (createdBy != null) {
                    update(c, "INSERT INTO \"aaauserproperty\" (\"user_id\", \"prop_name\", \"prop_value\") VALUES (?, ?, ?)", userId, CREATED_BY, createdBy);
                }
                if ("AD_USER".equals(roleName)) {
                    update(c, "INSERT INTO \"aaauserproperty\" (\"user_id\", \"prop_name\", \"prop_value\") VALUES (?, ?, ?)",
                            userId, SAM_ACCOUNT_NAME_MAPPING, userName + "_" + domainName);
                }
            }
            // Every account has a password row (the log-in reads its algorithm); a user given none (one that
            // signs in with Microsoft 365 or AD) gets one that nobody knows.
            AuthUtil.changePasswordForUser(userName, SERVICE_NAME, null, password != null && !password.isEmpty() ? password : UUID.randomUUID().toString(), domainName);
            if (ownTransaction) {
                tm.commit();
            }
            USER_CACHE.put(userId, userName);
            out.log(Level.INFO, "Added the user {0} of {1} with the role {2}", new Object[] {userName, domainName, roleName});
            return true;
        } catch (Exception e) {
            out.log(Level.INFO, "Unable to add the user " + userName + " of " + domainName, e);
            try {
                if (ownTransaction) {
                    tm.rollback();
                } else {
                    tm.setRollbackOnly();
                }
            } catch (Exception re) {
                out.log(Level.INFO, "Unable to roll back the user " + userName, re);
            }
        }
        return false;
    }

    private static void bind(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
    }

    private static Long insertReturningId(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static int update(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, values);
            return ps.executeUpdate();
        }
    }
}
