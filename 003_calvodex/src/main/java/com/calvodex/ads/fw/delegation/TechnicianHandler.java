/*
 * Manages technicians as product users holding one role per domain. createTechnician checks that
 * the login is new, creates the user through UserHandler, looks up its USER_ID, writes its roles
 * through delegateDomainRoles and, for a directory user, stores its password through
 * TechnicianCredential. modifyTechnician clears and rewrites the roles, and deleteTechnician
 * removes roles, then the credential, then the AaaUser row. The readers join
 * ADSTechnicianDelegatedRoles with AaaLogin and ADSRoles; they log errors and return what they
 * gathered instead of throwing.
 */
package com.calvodex.ads.fw.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technicians: product users (AaaUser with their AaaLogin) who hold a role in one or more domains
 * (ADSTechnicianDelegatedRoles: USER_ID, DOMAIN_NAME, ROLE_ID). A technician from a directory
 * also has a stored credential (TechnicianCredential).
 */
public class TechnicianHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String ROLES_TABLE = "ADSTechnicianDelegatedRoles";

    /**
     * Creates the log-in user LOGIN_NAME in DOMAIN_NAME (user, login, account, their statuses and
     * role; a product user's PASSWORD as its password) with ROLE_ID in that domain (or the roles
     * of DELEGATED_DOMAIN_ROLES); a directory user's PASSWORD, when given, is kept as its
     * credential. Returns the new USER_ID.
     */
    public static Long createTechnician(JSONObject details) throws Exception {
        String loginName = details.getString("LOGIN_NAME");
        String domainName = details.getString("DOMAIN_NAME");
        // Only an empty or blank name is rejected; the exception message is the key string itself.
        if (loginName.trim().isEmpty()) {
            throw new Exception("ads.fw.delegation.empty_login_name");
        }
        Criteria loginCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        // The duplicate check runs before any row is written, so a rejected request leaves nothing
        // behind.
        if (!DataAccess.get("AaaLogin", loginCriteria).isEmpty()) {
            throw new Exception("ads.fw.delegation.technician_already_exists");
        }
        boolean isDomainUser = details.optBoolean("IS_DOMAIN_USER", false);
        // A directory user gets a null password and the "AD_USER" argument; its PASSWORD is kept
        // as a credential below instead. A product user gets PASSWORD as its login password, or
        // null when the key is absent.
        if (!UserHandler.addUser(loginName, isDomainUser ? null : details.optString("PASSWORD", null), domainName,
                isDomainUser ? "AD_USER" : null, null)) {
            throw new Exception("ads.fw.delegation.technician_not_created");
        }
        // addUser only reports success, so the new USER_ID is looked up by login name and domain.
        Long userId = AuthUtil.getUserId(loginName, domainName);

        // Without DELEGATED_DOMAIN_ROLES, {DOMAIN_NAME:"corp", ROLE_ID:3} becomes
        // {DELEGATED_DOMAIN_ROLES:[{DOMAIN_NAME:"corp", ROLE_ID:3}]}; a missing ROLE_ID throws
        // here, after the user already exists.
        JSONObject roles = details.has("DELEGATED_DOMAIN_ROLES") ? details : new JSONObject().put("DELEGATED_DOMAIN_ROLES",
                new JSONArray().put(new JSONObject().put("DOMAIN_NAME", domainName).put("ROLE_ID", details.getLong("ROLE_ID"))));
        delegateDomainRoles(userId, roles);

        // Only a directory user given a PASSWORD key gets a credential row, and that row is what
        // isDomainUser tests later.
        if (isDomainUser && details.has("PASSWORD")) {
            JSONObject credential = new JSONObject();
            credential.put("USER_ID", userId);
            credential.put("USER_NAME", loginName);
            credential.put("DOMAIN_NAME", domainName);
            credential.put("PASSWORD", details.getString("PASSWORD"));
            TechnicianCredential.setTechnicianCredentials(credential);
        }
        logger.log(Level.INFO, "Technician {0} of {1} created with user id {2}", new Object[]{loginName, domainName, userId});
        return userId;
    }

    /** Replaces the technician's roles by DELEGATED_DOMAIN_ROLES. */
    public static boolean modifyTechnician(Long userId, JSONObject delegatedDomainRoles) throws Exception {
        // Clearing first makes domains left out of the new list lose their role;
        // delegateDomainRoles alone replaces only the listed domains.
        removeDelegatedRoles(userId);
        delegateDomainRoles(userId, delegatedDomainRoles);
        return true;
    }

    /**
     * Gives the technician each role of DELEGATED_DOMAIN_ROLES ({DOMAIN_NAME, ROLE_ID}); a role
     * already held in that domain is replaced.
     */
    public static void delegateDomainRoles(Long userId, JSONObject delegatedDomainRoles) throws Exception {
        JSONArray roles = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");
        // All of this user's rows are loaded once and edited in memory, and the single update
        // below stores the deletions and additions together.
        DataObject dataObject = DataAccess.get(ROLES_TABLE, byUser(userId));
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            // DOMAIN_NAME is read through toString, so a value of any JSON type is accepted; a
            // missing key throws.
            String domainName = role.get("DOMAIN_NAME").toString();
            // The loaded object holds only this user's rows, so matching on the domain alone
            // removes this user's earlier role there.
            dataObject.deleteRows(ROLES_TABLE, new Criteria(Column.getColumn(ROLES_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            Row row = new Row(ROLES_TABLE);
            row.set("USER_ID", userId);
            row.set("DOMAIN_NAME", domainName);
            row.set("ROLE_ID", role.getLong("ROLE_ID"));
            dataObject.addRow(row);
        }
        DataAccess.update(dataObject);
    }

    public static void removeDelegatedRoles(long userId) throws Exception {
        // Deletes the user's role rows in every domain at once.
        DataAccess.delete(byUser(userId));
    }

    /** Removes the technician: roles, credential and user (its logins and their accounts go with it). */
    public static boolean deleteTechnician(Long userId) throws Exception {
        // The roles and the credential are removed before the user row itself.
        removeDelegatedRoles(userId);
        TechnicianCredential.deleteTechnicianCredentials(userId);
        DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        logger.log(Level.INFO, "Technician with user id {0} deleted", userId);
        return true;
    }

    /** The technician's roles: DOMAIN_NAME, ROLE_ID and ROLE_NAME each; empty on failure. */
    public static JSONArray getDelegatedDomainRoles(Long userId) {
        JSONArray delegatedRoles = new JSONArray();
        try {
            DataObject dataObject = DataAccess.get(ROLES_TABLE, byUser(userId));
            // Role names are loaded once for all rows; a ROLE_ID with no ADSRoles row gets an
            // empty name.
            Map<Object, String> roleNames = getRoleNames();
            Iterator<Row> rows = dataObject.getRows(ROLES_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject role = new JSONObject();
                role.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                role.put("ROLE_ID", (Long) row.get("ROLE_ID"));
                role.put("ROLE_NAME", roleNames.containsKey(row.get("ROLE_ID")) ? roleNames.get(row.get("ROLE_ID")) : "");
                delegatedRoles.put(role);
            }
        } catch (Exception e) {
            // Roles collected before the exception are still returned.
            logger.log(Level.SEVERE, "TechnicianHandler.getDelegatedDomainRoles " + userId, e);
        }
        return delegatedRoles;
    }

    /**
     * Every technician (a user holding at least one role): USER_ID, LOGIN_ID, NAME, DOMAIN_NAME of
     * its login and DELEGATED_DOMAIN_ROLES.
     */
    public static JSONArray getTechnicians() {
        JSONArray technicians = new JSONArray();
        try {
            DataObject roles = DataAccess.get(ROLES_TABLE, (Criteria) null);
            // The linked set lists a user holding roles in several domains only once, in
            // first-seen row order.
            Set<Object> userIds = new LinkedHashSet<Object>();
            Iterator<Row> rows = roles.getRows(ROLES_TABLE);
            while (rows.hasNext()) {
                userIds.add(rows.next().get("USER_ID"));
            }
            // Returning here avoids an IN query with an empty list.
            if (userIds.isEmpty()) {
                return technicians;
            }
            DataObject logins = DataAccess.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(), QueryConstants.IN));
            Map<Object, Row> loginByUser = new HashMap<Object, Row>();
            rows = logins.getRows("AaaLogin");
            while (rows.hasNext()) {
                Row login = rows.next();
                // A user with several logins is reported with the first login row read.
                loginByUser.putIfAbsent(login.get("USER_ID"), login);
            }
            for (Object userId : userIds) {
                Row login = loginByUser.get(userId);
                // A role holder with no login row is left out.
                if (login == null) {
                    continue;
                }
                JSONObject technician = new JSONObject();
                technician.put("USER_ID", userId);
                technician.put("LOGIN_ID", login.get("LOGIN_ID"));
                technician.put("NAME", login.get("NAME"));
                technician.put("DOMAIN_NAME", login.get("DOMAINNAME"));
                // This helper swallows its own errors, so a technician can appear with an empty
                // role list.
                technician.put("DELEGATED_DOMAIN_ROLES", getDelegatedDomainRoles((Long) userId));
                technicians.put(technician);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TechnicianHandler.getTechnicians", e);
        }
        return technicians;
    }

    /** True when the user logs in through a directory, i.e. a directory credential is stored for it. */
    public static boolean isDomainUser(Long userId) {
        try {
            // Any failure to read or decrypt the credential counts as false.
            return TechnicianCredential.getTechnicianCredentials(userId) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TechnicianHandler.isDomainUser " + userId, e);
        }
        return false;
    }

    private static Map<Object, String> getRoleNames() throws Exception {
        Map<Object, String> names = new HashMap<Object, String>();
        DataObject dataObject = DataAccess.get("ADSRoles", (Criteria) null);
        Iterator<Row> rows = dataObject.getRows("ADSRoles");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Keys stay as stored ROLE_ID objects, so lookups with row.get("ROLE_ID") compare like
            // types.
            names.put(row.get("ROLE_ID"), (String) row.get("ROLE_NAME"));
        }
        return names;
    }

    private static Criteria byUser(Long userId) {
        return new Criteria(Column.getColumn(ROLES_TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
    }
}
