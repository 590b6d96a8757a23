/*
 * Answers role and permission questions for technicians by querying the login, role, delegation,
 * action and account tables through the persistence layer. Most checks build a Criteria, add joins
 * across the role tables, and treat a non-empty result as a yes. Most methods print exceptions and
 * then return false, null or an empty result instead of rethrowing. The default admin's user id is
 * looked up once when the class loads and cached in a static field that isDefaultAdmin and
 * getDefaultAdminUserId both read. isDelegatedReport checks in order: default admin, then
 * account-scoped super admin, then a lookup of delegated actions.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleHandler {

	/**
	 * Role name matched against ADSRoles.ROLE_NAME to detect super admin delegations.
	 */
	public static final String SUPER_ADMIN = "Super Admin";

	// Cached user id of the built-in "admin" login; null if it could not be resolved at class load
	static Long DEFAULT_ADMIN = null;

	static {
		try {
			// DEFAULT_ADMIN is still null here, so this performs the lookup; if it throws, the
			// cache stays null and isDefaultAdmin falls back to a query on every call.
			DEFAULT_ADMIN = getDefaultAdminUserId();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With the cache set, this is a plain id comparison; a null userId then throws inside the try
	 * and yields false. Without the cache, it looks for an AaaLogin row with this id, the name
	 * "admin" and the O365 domain.
	 */
	public static Boolean isDefaultAdmin(Long userId) {
		try {
			if (DEFAULT_ADMIN != null) {
				return userId.equals(DEFAULT_ADMIN);
			}
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
			c=c.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0));
			c= c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0));
			DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
			return dO.isEmpty() == false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * The default admin always counts as super admin; otherwise any delegated role named "Super
	 * Admin" qualifies, whatever account it is scoped to.
	 */
	public static Boolean isSuperAdmin(Long userId) {
		try {
			if (isDefaultAdmin(userId)) {
				return true;
			}
			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			c=c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, 0));

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
			query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dO = CommonUtil.getPersistence().get(query);
			return dO.isEmpty() == false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike the one-argument form, this does not treat the default admin as super admin, so
	 * callers must check that separately, as isDelegatedReport does. The delegation's DOMAIN_NAME
	 * is joined to the account's O365_ACCOUNT, and the account id must match.
	 */
	public static Boolean isSuperAdmin(Long userId, Long accountId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			c=c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, 0));
			c=c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0));

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
			query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			query.addJoin(new Join("ADSTechnicianDelegatedRoles", "O365AccountConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"O365_ACCOUNT"}, 1));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dO = CommonUtil.getPersistence().get(query);

			return dO.isEmpty() == false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns the cached id when present; otherwise it queries on each call without storing the
	 * result.
	 */
	public static Long getDefaultAdminUserId() throws DataAccessException {
		if (DEFAULT_ADMIN == null) {
			return AuthUtil.getUserId("admin", AuthConstants.O365_AUTHENTICATION);
		}
		return DEFAULT_ADMIN;
	}

	/**
	 * Returns true only when the stored hash differs from the hash of "admin" computed with the
	 * stored salt and algorithm. Any failure, such as a missing password row, reports false.
	 */
	public static Boolean isAdminPwdChanged() {
		try {
			DataObject accountDO = AuthDBUtil.getAccountPasswordDO("admin", "System", AuthConstants.O365_AUTHENTICATION);
			Row passRow = accountDO.getFirstRow("currentPass");
			String salt = (String) passRow.get("SALT");
			String algorithm = (String) passRow.get("ALGORITHM");
			String password = (String) passRow.get("PASSWORD");

			// Compare the stored hash against the hash of the factory-default password
			String adminPassword = AuthUtil.getEncryptedPassword("admin", salt, algorithm);
			if (!password.equals(adminPassword)) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns null, not an empty array, when ADSRoles has no rows; each entry carries ROLE_ID and
	 * ROLE_NAME.
	 */
	public static JSONArray getRoles() {
		JSONArray roles = null;
		try {
			DataObject dbObj = CommonUtil.getPersistence().get("ADSRoles",(Criteria) null);
			if (!dbObj.isEmpty()) {
				roles = new JSONArray();
				for (Iterator iter = dbObj.getRows("ADSRoles"); iter.hasNext();) {
					Row row = (Row) iter.next();
					JSONObject roleDetails = new JSONObject();
					roleDetails.put("ROLE_ID", (Long) row.get("ROLE_ID"));
					roleDetails.put("ROLE_NAME", (String) row.get("ROLE_NAME"));
					roles.put(roleDetails);
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return roles;
	}

	/**
	 * Fetches ADSRoles together with the user's delegation rows and returns just the role names,
	 * or null when nothing matches.
	 */
	public static JSONArray getUserRoles(Long userId)
	{
		JSONArray roles = null;
		try
		{
			List tableList  = new ArrayList();
			tableList.add("ADSRoles");
			tableList.add("ADSTechnicianDelegatedRoles");
			Criteria crit =  new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			DataObject dbObj = CommonUtil.getPersistence().get(tableList,crit);
			if(!dbObj.isEmpty()){
				roles =  new JSONArray();
				for (Iterator iter = dbObj.getRows("ADSRoles"); iter.hasNext();) {
					Row row = (Row) iter.next();
					roles.put((String)row.get("ROLE_NAME"));
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return roles;
	}

	/**
	 * domainName must be non-null, since equalsIgnoreCase is called on it outside any try.
	 */
	public static boolean canChangePassword(String domainName)
	{
		if( domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
		{
			return true;
		}
		return false;
	}

	/**
	 * Same lookup with no name filter.
	 */
	public static String getAssociatedUsers(Long roleId)
	{
		return getAssociatedUsers(roleId, null);
	}

	/*
	 *  Search Using name option
	 */
	@SuppressWarnings ("unchecked")
	public static String getAssociatedUsers(Long roleId, String name) {

		DataSet dataSet = null;
		Connection connection = null;
		// The set drops duplicate first names, and the result is its toString, e.g. "[Ann, Bob]"
		// in no fixed order, or "[]" when nothing matches.
		HashSet userNames = new HashSet();

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AAAUser"));
			query.addSelectColumn(Column.getColumn("AAAUser", "FIRST_NAME"));

			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, 0);

			// The name filter is added only for a non-empty name.
			if (name != null && !name.equals("")) {

				criteria = criteria.and(new Criteria(Column.getColumn("AAAUser", "FIRST_NAME"), name, 12, false));

			}

			query.addJoin(new Join("AAAUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			query.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				userNames.add((String) dataSet.getValue("FIRST_NAME"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the connection and result set are released even when the query
			// fails.
			DBUtil.safeClose(connection, dataSet);
		}
		return (userNames.toString());
	}

	/**
	 * Starts as an empty array, so a failure returns [] rather than null.
	 */
	public static JSONArray getDelegatedActionIds(Long roleId) {

		JSONArray array = new JSONArray();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));

			query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0));

			SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

			DataObject dObj = CommonUtil.getPersistence().get(query);

			// Rows are sorted by PRIORITY in place before the hierarchy is built, so the hierarchy
			// follows that order.
			dObj.sortRows("ADSActions", new SortColumn[]{sortCol});

			array = HDTRoleHandler.getActionsHierarchy(dObj, "ADSActions", null, 0, -1);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return array;
	}

	public static boolean hasLhsProperty(ArrayList lhsmenus, String menu) {
		return lhsmenus.contains(menu);
	}

	/**
	 * Delegation is resolved through report → action → role → technician joins, filtered by user
	 * and report.
	 */
	public static boolean isDelegatedReport(Long userId, Long reportId, Long accountId)
	{
		if (isDefaultAdmin(userId) || isSuperAdmin(userId, accountId))
		{
			return true;
		}
		Boolean allowed = false;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ActionVsReports"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("O365ActionVsReports", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));

			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			c = c.and(new Criteria(Column.getColumn("O365ActionVsReports", "REPORT_ID"), reportId, 0));

			// With a null accountId there is no account filter, so a delegation scoped to any
			// account grants the report.
			if(accountId != null)
			{
				// Delegation applies if scoped to this account or to all accounts
				query.addJoin(new Join("ADSTechnicianDelegatedRoles", "O365AccountConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"O365_ACCOUNT"}, 1));
				Criteria accountCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
				// Rows whose DOMAIN_NAME is the all-accounts marker pass even when their
				// DOMAIN_NAME matches no account configuration.
				accountCrit = accountCrit.or(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), "o365.admin.technicians.delegated_object.all_accounts", 0));
				c = c.and(accountCrit);
			}
			query.setCriteria(c);
			DataObject dObj = CommonUtil.getPersistence().get(query);

			// Access is granted when at least one report row survives the joins and criteria.
			if( dObj.size("O365ActionVsReports")>0 )
			{
				allowed = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return allowed;
	}

	/**
	 * Collects USER_ID from every delegation row for the role, so a user delegated the role more
	 * than once appears more than once. Errors are printed and whatever was gathered so far is
	 * returned.
	 */
	public static ArrayList<Long> getAssociatedUserIds(Long roleId) throws Exception
	{
		ArrayList<Long> loginIds = new ArrayList<Long>();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles",c);
			if( !dObj.isEmpty() )
			{
				Iterator itr = dObj.getRows("ADSTechnicianDelegatedRoles");
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					loginIds.add((Long) row.get("USER_ID"));
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return loginIds;
	}
}
