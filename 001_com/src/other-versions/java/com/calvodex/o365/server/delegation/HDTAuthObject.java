/*
 * Builds and caches, per login id, the set of screens, menus, reports, tasks, parameters and
 * profiles a technician is delegated, each tied to the tenant account ids it applies to.
 * getHDTAuthObject creates an object once per login; the constructor runs init, which sets role
 * flags, the allowed tenant, account details, the deprecated report and action lists, and finally
 * the action maps, in that order, because later steps read what earlier ones filled. Account id -1
 * stands for a role row with no matching account configuration, and the checks treat it as
 * matching any account. reinitHDTAuthObject drops a cached entry and notifies SessionListener so
 * the next lookup rebuilds it.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Callers read the public mutable fields directly, and the cache hands the same instance to every
 * caller for a login.
 */
public class HDTAuthObject {

	/**
	 * Table names used to build the delegation queries in setAccountDetails and setUserActions.
	 */
	public static final String USER_ROLE_MAP = "ADSTechnicianDelegatedRoles";
	public static final String ROLE_ACTION_MAP = "ADSRoleVsActions";
	public static final String ADS_ROLES = "ADSRoles";
	public static final String ADS_ACTIONS = "ADSActions";
	public static final String ACTION_TYPE = "ADSActionTypes";
	
	/**
	 * Tables linking an action id to the reports, tasks, parameters and report or monitor profiles
	 * it grants.
	 */
	public static final String ACTION_REPORTS = "O365ActionVsReports";
	public static final String ACTION_TASKS = "O365ActionVsTasks";
	public static final String ACTION_PARAMS = "O365ActionVsParams";
	public static final String REPORT_PROFILE = "O365ReportProfileVsParameters";
	public static final String REPORT_PROFILE_DETAILS = "O365ReportProfiles";
	public static final String AUDIT_VS_ACTIONS = "O365AuditVsActions";
	public static final String ACTION_MONITOR_PARAMS = "O365ActionVsMonitorParams";
	public static final String MONITOR_REPORT_PROFILE = "O365MonitorReportProfileVsParameters";
	public static final String MONITOR_PROFILE_PARAMS = "O365MonitorProfileVsParameters";

	/**
	 * Cache keyed by login id; each object is built once from the database and reused until
	 * removed or the map is cleared.
	 */
	private static HashMap<Long, HDTAuthObject> auth_object_cache = new HashMap<>();

	/**
	 * Both flags come from RoleHandler in init; isDefaultAdmin also makes init skip
	 * setUserActions.
	 */
	public boolean isSuperAdmin;
	public boolean isDefaultAdmin;

	public HashSet<String> tabs;
	public HashSet<String> lhsMenus;
	/**
	 * Account ids where the login holds a role named "Super Admin", matched ignoring case; -1 is
	 * added when that role's domain has no account configuration row.
	 */
	public HashSet<Long> superAdminAccounts;
	/**
	 * Filled only when cross-tenant delegation is not licensed; allowedAccounts adds at most one
	 * account id.
	 */
	public HashSet<String> allowedTenants;

	/**
	 * Each map goes from an item id to the account ids it is granted for, where -1 means the
	 * granting row had no matching account.
	 */
	public HashMap<Long, HashSet<Long>> reportsVsAccountIds;
	public HashMap<Long, HashSet<Long>> tasksVsAccountId;
	public HashMap<Long, HashSet<Long>> paramsVsAccountId;
	public HashMap<Long, HashSet<Long>> profilesVsAccountId;
	public HashMap<Long, HashSet<Long>> reportProfilesVsAccountId;
	/**
	 * Unlike the other maps, the values here are the report profile's own O365_ACCOUNT_ID, read
	 * through the TENANT_ID alias, not the role's account.
	 */
	public HashMap<Long, HashSet<Long>> reportProfilesVsTenant;
	public HashMap<Long, HashSet<Long>> monitorReportProfilesVsAccountId;
	/**
	 * Keyed by the DOMAIN_NAME string of each delegated role row; the values hold delegated
	 * domains only when domain-group delegation is licensed, and are empty sets otherwise.
	 */
	public HashMap<String, HashSet<String>> accountVsDomains;
	public HashMap<String, HashSet<String>> accountVsDomainIds;
	/**
	 * Tab action name to the account ids it was granted on, filled in setUserActions alongside
	 * tabs.
	 */
	public HashMap<String, HashSet<Long>> accountVsTabs;
	public Locale defaultLocale;

	/**
	 * Raw lists of ACTION_ID and REPORT_ID values, replaced in init once both deprecated queries
	 * succeed.
	 */
	public ArrayList deprecatedActionIds;
	public ArrayList deprecatedReports;
	public Long userId;

	/**
	 * These collections must exist before init runs, since init and its helpers add into them; the
	 * per-item maps are instead created inside setUserActions.
	 */
	private HDTAuthObject(Long loginId) {
		tabs = new HashSet();
		lhsMenus = new HashSet();
		accountVsDomains = new HashMap();
		accountVsDomainIds = new HashMap();
		accountVsTabs = new HashMap();
		deprecatedActionIds = new ArrayList();
		deprecatedReports = new ArrayList();
		superAdminAccounts = new HashSet();
		allowedTenants = new HashSet();
		userId = loginId;
		init(loginId);
	}

	/**
	 * The whole database load for a new login runs while holding the class lock, so concurrent
	 * lookups for any login wait until it finishes.
	 */
	public static synchronized HDTAuthObject getHDTAuthObject(Long loginId) {
		HDTAuthObject authObject = auth_object_cache.get(loginId);
		if (authObject == null) {
			auth_object_cache.put(loginId, authObject = new HDTAuthObject(loginId));
		}
		return authObject;
	}

	/**
	 * Instances already returned keep their contents; only later lookups rebuild from the
	 * database.
	 */
	public static synchronized void clearAuthObject() {
		// Clears the map in place under the class lock shared with getHDTAuthObject.
		auth_object_cache.clear();
	}

	/**
	 * The entry is removed under the same class lock as getHDTAuthObject, but SessionListener is
	 * called outside it, so the next lookup after removal loads fresh data.
	 */
	public static void reinitHDTAuthObject(Long loginId) {
		synchronized (HDTAuthObject.class) {
			auth_object_cache.remove(loginId);
		}
		SessionListener.updateAuthObject(Collections.singletonList(loginId));
	}

	/**
	 * Each id is handled separately, giving one SessionListener call per id with a one-element
	 * list.
	 */
	public static void reinitHDTAuthObject(List<Long> loginIds) {
		for (Long loginId : loginIds) {
			reinitHDTAuthObject(loginId);
		}
	}
	
	public Long getUserId() {
		return userId;
	}

	/**
	 * Creates the inner set on a key's first use. Example: starting empty, (5, -1) gives {5={-1}},
	 * then (5, 7) gives {5={-1, 7}}; adding (5, 7) again changes nothing.
	 */
	public void addToInnerHashMap(HashMap<Long, HashSet<Long>> collection, Long key, Long value) {
		if (collection.containsKey(key)) {
			collection.get(key).add(value);
		} else {
			collection.put(key, new HashSet<Long>() {{add(value);}});
		}
	}

	/**
	 * allowedTenants is set before setAccountDetails and setUserActions because both filter by it,
	 * and the deprecated lists are loaded before setUserActions because it skips deprecated
	 * reports.
	 */
	private void init(Long loginId) {
		isDefaultAdmin = RoleHandler.isDefaultAdmin(loginId);
		isSuperAdmin = RoleHandler.isSuperAdmin(loginId);
		Boolean isCrossTenantAllowed = LicenseManager.getInstance().isCrossTenantDelegation();
		Boolean isDomainGroupAllowed = LicenseManager.getInstance().isDomainGroupDelegation();
		// When cross-tenant delegation is licensed, allowedTenants stays the empty set from the
		// constructor, so both queries skip the tenant filter.
		if (!isCrossTenantAllowed) {
			allowedTenants = allowedAccounts(loginId);
		}
		setAccountDetails(loginId, isCrossTenantAllowed, isDomainGroupAllowed);
		try {

			// Deprecated lists are loaded before setUserActions, so the deprecatedReports check
			// there sees the loaded list.
			Criteria deprecatedCrit = new Criteria(Column.getColumn("o365reports", "IS_DEPRECATED"), true, QueryConstants.EQUAL);

			DataObject dobj = CommonUtil.getPersistence().get("o365reports", deprecatedCrit);
			ArrayList deprecatedReportIds = new ArrayList();
			Iterator itr = dobj.getRows("o365reports");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				deprecatedReportIds.add(row.get("REPORT_ID"));
			}
			// Actions are marked deprecated when linked in ACTION_REPORTS to any deprecated report
			// id found above.
			Criteria deprecatedActionCrit = new Criteria(Column.getColumn(ACTION_REPORTS, "REPORT_ID"), deprecatedReportIds.toArray(), QueryConstants.IN);
			DataObject dActionObj = CommonUtil.getPersistence().get(ACTION_REPORTS, deprecatedActionCrit);
			ArrayList deprecatedActions = new ArrayList();
			Iterator itr1 = dActionObj.getRows(ACTION_REPORTS);
			while (itr1.hasNext()) {
				Row row = (Row) itr1.next();
				deprecatedActions.add(row.get("ACTION_ID"));
			}
			deprecatedActionIds = deprecatedActions;
			deprecatedReports = deprecatedReportIds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For the default admin the per-item maps are never created and stay null.
		if (!isDefaultAdmin) {
			setUserActions(loginId, isCrossTenantAllowed, isDomainGroupAllowed);
		}

	}

	/**
	 * Needs a non-null id and at least one super admin account; an id of -1 matches any entry, and
	 * a -1 entry matches any id. Example: with {7}, ids 7 and -1 give true and 8 gives false; with
	 * {-1}, every non-null id gives true.
	 */
	public Boolean isSuperAdmin(Long accountId) {
		return (isDefaultAdmin || (accountId != null && superAdminAccounts.size() > 0 && (accountId == -1 || superAdminAccounts.contains(accountId)
				|| superAdminAccounts.contains(-1L))));
	}

	/**
	 * Reads the login's DOMAINNAME when it differs from AuthConstants.O365_AUTHENTICATION, then
	 * adds the O365Domains account id for that domain name. An absent login row or any exception
	 * leaves the returned set empty.
	 */
	public HashSet allowedAccounts(Long loginId) {
		HashSet tenants = new HashSet();
		try {
			Criteria criteria = new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL, false)
					.and(new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("AAALogin", criteria);
			if (dataObject.size("AAALogin") > 0) {
				String domain = (String) dataObject.getFirstRow("AAALogin").get("DOMAINNAME");
				DataObject domainObject = CommonUtil.getPersistence().get("O365Domains",
						new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain, QueryConstants.EQUAL, false));
				tenants.add(domainObject.getFirstRow("O365Domains").get("O365_ACCOUNT_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tenants;
	}

	/**
	 * Reads each delegated role row for the login, joining roles by ROLE_ID and, as a left join,
	 * account configuration where the role's DOMAIN_NAME equals O365_ACCOUNT.
	 */
	public void setAccountDetails(Long loginId, Boolean isCrossTenantAllowed, Boolean isDomainGroup) {
		DataSet dataSet = null;
		Connection connection = null;
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable(USER_ROLE_MAP));
			query.addSelectColumn(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn(ADS_ROLES, "ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"));
			query.addJoin(new Join(USER_ROLE_MAP, ADS_ROLES, new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(USER_ROLE_MAP, "O365AccountConfiguration", new String[] { "DOMAIN_NAME" }, new String[] { "O365_ACCOUNT" }, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), loginId, QueryConstants.EQUAL);
			// The filter applies only when a tenant was found, so an empty allowedTenants leaves
			// rows unrestricted by account.
			if (!isCrossTenantAllowed && allowedTenants.size() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), allowedTenants.toArray(), QueryConstants.IN));
			}
			query.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				// -1 marks rows whose domain matched no account configuration.
				Long accountId = -1L;
				if (dataSet.getValue("O365_ACCOUNT_ID") != null) {
					accountId = (Long) dataSet.getValue("O365_ACCOUNT_ID");
				}
				if (dataSet.getValue("ROLE_NAME") != null && dataSet.getValue("ROLE_NAME").toString().equalsIgnoreCase("Super Admin")) {
					superAdminAccounts.add(accountId);
				}
				if (dataSet.getValue("DOMAIN_NAME") != null) {
					String domain = dataSet.getValue("DOMAIN_NAME").toString();
					// The containsKey checks make each domain fetch its delegated domains only
					// once, even when several role rows share the domain.
					if (isDomainGroup) {
						if (!accountVsDomains.containsKey(domain)) {
							accountVsDomains.put(domain,
									new HashSet<String>(Arrays.asList(JSONUtil.getStringArray(TechnicianUserHandler.getDelegatedDomains(loginId, domain)))));
						}
						if (!accountVsDomainIds.containsKey(domain)) {
							accountVsDomainIds.put(domain,
									new HashSet<String>(Arrays.asList(JSONUtil.getStringArray(TechnicianUserHandler.getDelegatedDomainIds(loginId, domain)))));
						}
					} else {
						accountVsDomains.put(domain, new HashSet<String>());
						accountVsDomainIds.put(domain, new HashSet<String>());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the connection and result set are always
			// passed back for closing.
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * One query walks from the login's roles to their actions, then left-joins every kind of
	 * granted item; each result row is one combination, and every non-null id in it is recorded
	 * against the row's account.
	 */
	public void setUserActions(Long loginId, Boolean isCrossTenantAllowed, Boolean isDomainGroup) {

		DataSet dataSet = null;
		Connection connection = null;
		// The per-item maps are replaced on each call, while tabs, lhsMenus and accountVsTabs keep
		// adding to what they already hold.
		reportsVsAccountIds = new HashMap<>();
		tasksVsAccountId = new HashMap<>();
		paramsVsAccountId = new HashMap<>();
		profilesVsAccountId = new HashMap<>();
		reportProfilesVsAccountId = new HashMap<>();
		reportProfilesVsTenant = new HashMap<>();
		monitorReportProfilesVsAccountId = new HashMap<>();
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable(ADS_ACTIONS));
			query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_ID"));
			query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_NAME"));
			query.addSelectColumn(Column.getColumn(ACTION_TYPE, "TYPE_NAME"));
			query.addSelectColumn(Column.getColumn(ACTION_REPORTS, "REPORT_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_TASKS, "TASK_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PARAM_ID"));
			query.addSelectColumn(Column.getColumn(REPORT_PROFILE, "REPORT_PROFILE_ID"));
			Column column = new Column(REPORT_PROFILE_DETAILS, "O365_ACCOUNT_ID");
			column.setColumnAlias("TENANT_ID");
			query.addSelectColumn(column);
			query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(MONITOR_REPORT_PROFILE, "MONITOR_REPORT_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_MONITOR_PARAMS, "MONITOR_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_MONITOR_PARAMS, "MONITOR_PARAM_ID"));
			query.addSelectColumn(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));

			query.addJoin(new Join(ADS_ACTIONS, ROLE_ACTION_MAP, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(ADS_ACTIONS, ACTION_TYPE, new String[] { "ACTION_TYPE_ID" }, new String[] { "TYPE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ADS_ROLES, new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(ADS_ROLES, USER_ROLE_MAP, new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(USER_ROLE_MAP, "O365AccountConfiguration", new String[] { "DOMAIN_NAME" }, new String[] { "O365_ACCOUNT" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_REPORTS, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_TASKS, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_PARAMS, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			// Report profiles are reached from an action's PARAM_ID matched to PARAMETER_VALUE_ID
			// in the audit table, then from that audit row's ACTION_ID to the profile parameters.
			query.addJoin(new Join(ACTION_PARAMS, AUDIT_VS_ACTIONS, new String[] { "PARAM_ID" }, new String[] { "PARAMETER_VALUE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(AUDIT_VS_ACTIONS, REPORT_PROFILE, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(REPORT_PROFILE, REPORT_PROFILE_DETAILS, new String[] { "REPORT_PROFILE_ID" }, new String[] { "REPORT_PROFILE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_MONITOR_PARAMS, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(ACTION_MONITOR_PARAMS, MONITOR_PROFILE_PARAMS, new String[] { "MONITOR_PARAM_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(MONITOR_PROFILE_PARAMS, MONITOR_REPORT_PROFILE, new String[] { "MONITOR_PROFILE_PARAM_ID" }, new String[] { "MONITOR_PROFILE_PARAM_ID" },
					Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), loginId, QueryConstants.EQUAL);

			// A row passes when its account is licensed or its role domain equals the given
			// all-accounts literal.
			Criteria accCriteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
			accCriteria = accCriteria.or(new Criteria(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"),"o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL));
			criteria = criteria.and(accCriteria);
			if (!isCrossTenantAllowed && allowedTenants.size() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), allowedTenants.toArray(), QueryConstants.IN));
			}
			query.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Long accountId = -1L;
				if (dataSet.getValue("O365_ACCOUNT_ID") != null) {
					accountId = (Long) dataSet.getValue("O365_ACCOUNT_ID");
				}
				// Compared against the raw values loaded in init, so deprecated report ids are
				// never added.
				if (dataSet.getValue("REPORT_ID") != null && !deprecatedReports.contains(dataSet.getValue("REPORT_ID"))) {
					addToInnerHashMap(reportsVsAccountIds, dataSet.getAsLong("REPORT_ID"), accountId);
				}
				if (dataSet.getValue("TASK_ID") != null) {
					addToInnerHashMap(tasksVsAccountId, dataSet.getAsLong("TASK_ID"), accountId);
				}
				if (dataSet.getValue("REPORT_PROFILE_ID") != null) {
					addToInnerHashMap(reportProfilesVsAccountId, dataSet.getAsLong("REPORT_PROFILE_ID"), accountId);
					// A tenant is recorded only for rows that also carry a report profile id.
					if (dataSet.getValue("TENANT_ID") != null) {
						addToInnerHashMap(reportProfilesVsTenant, dataSet.getAsLong("REPORT_PROFILE_ID"), dataSet.getAsLong("TENANT_ID"));
					}
				}
				if (dataSet.getValue("PROFILE_ID") != null) {
					addToInnerHashMap(profilesVsAccountId, dataSet.getAsLong("PROFILE_ID"), accountId);
				}
				if (dataSet.getValue("PARAM_ID") != null) {
					addToInnerHashMap(paramsVsAccountId, dataSet.getAsLong("PARAM_ID"), accountId);
				}
				if (dataSet.getValue("MONITOR_REPORT_PROFILE_ID") != null) {
					addToInnerHashMap(monitorReportProfilesVsAccountId, dataSet.getAsLong("MONITOR_REPORT_PROFILE_ID"), accountId);
				}
				if (dataSet.getValue("TYPE_NAME") != null) {
					String actionType = dataSet.getValue("TYPE_NAME").toString();
					// Only TAB, LHS_MENU and SETTINGS types are kept, compared ignoring case;
					// other action types add nothing to these sets.
					if (actionType.equalsIgnoreCase("TAB")) {
						String tab = dataSet.getValue("ACTION_NAME").toString();
						if (accountVsTabs.containsKey(tab)) {
							accountVsTabs.get(tab).add(accountId);
						} else {
							accountVsTabs.put(tab, new HashSet(Arrays.asList(accountId)));
						}
						tabs.add(dataSet.getValue("ACTION_NAME").toString());
					} else if (actionType.equalsIgnoreCase("LHS_MENU") || actionType.equalsIgnoreCase("SETTINGS")) {
						lhsMenus.add(dataSet.getValue("ACTION_NAME").toString());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Returns a fresh list of the granted report profile ids, or null when setUserActions never
	 * ran, as for the default admin.
	 */
	public ArrayList<Long> getReportProfiles() {
		if (reportProfilesVsAccountId != null) {
			return new ArrayList<Long>(reportProfilesVsAccountId.keySet());
		}
		return null;
	}

	/**
	 * Passes when the login-wide isSuperAdmin flag is set or the task is granted on -1 or this
	 * account, and the license must also list a MANAGEMENT module. Example: with tasks {12={7}},
	 * (12, 7) gives true under that license and (12, 8) gives false.
	 */
	public boolean isTaskAllowed(Long taskId, Long accountId) {
		if (isSuperAdmin || (tasksVsAccountId.containsKey(taskId) && (tasksVsAccountId.get(taskId).contains(-1L) || tasksVsAccountId.get(taskId).contains(accountId)))) {
			if (LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")) {
				return true;
			}
		}
		return false;
	}
}
