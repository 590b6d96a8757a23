/*
 * Builds one in-memory permission object per login id from the delegation tables and keeps it in a
 * static cache until it is dropped. The private constructor runs init. init first gathers
 * deprecated report, action and audit profile ids. Then, for logins that are not the default
 * admin, it runs one joined query whose rows fill Guava tables keyed by O365 account id and
 * virtual tenant id, and adds delegated objects and saved reports. An id of -1 is used when a row
 * has no account or tenant, and the per-account getters merge that -1 row into every account's
 * answer. Database changes show up only after the cached instance is removed by
 * removeOldAuthObject, reinitHDTAuthObject or clearAuthObject and then rebuilt.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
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
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only through getHDTAuthObject. Callers read the public fields and getters
 * directly, so everything filled during construction is shared by every holder of the same
 * instance.
 */
public class HDTAuthObject {
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Table names used in the queries and DataObject lookups below.
	 */
	public static final String ROLE_ACTION_MAP = "ADSRoleVsActions";
	public static final String ADS_ROLES = "ADSRoles";
	public static final String ADS_ACTIONS = "ADSActions";
	public static final String ACTION_TYPE = "ADSActionTypes";
	public static final String ACTION_REPORTS = "O365ActionVsReports";
	public static final String ACTION_TASKS = "O365ActionsVsTasks";
	public static final String ACTION_TEMPLATE_TYPES = "O365ActionVsTemplateTypes";
	public static final String ACTION_PARAMS = "O365ActionVsParams";
	public static final String REPORT_PROFILE = "O365ReportProfileVsParameters";
	public static final String REPORT_PROFILE_DETAILS = "O365ReportProfiles";
	public static final String MONITOR_REPORT_PROFILE_DETAILS = "O365MonitorReportProfiles";
	public static final String AUDIT_VS_ACTIONS = "O365AuditVsActions";
	public static final String ACTION_MONITOR_PARAMS = "O365ActionVsMonitorParams";
	public static final String MONITOR_REPORT_PROFILE =  "O365MonitorReportProfileVsParameters";
	public static final String MONITOR_PROFILE_PARAMS =  "O365MonitorProfileVsParameters";
	public static final String ACCOUNT_CONFIG =  "O365AccountConfiguration";
	public static final String O365_VTENANT_DETAILS = "O365VirtualTenantDetails";
	/**
	 * Keyed by login id. It is read and written only by the three static synchronized methods, so
	 * all access goes through the class lock.
	 */
	private  static HashMap<Long, HDTAuthObject> auth_object_cache = new HashMap<>();
	/**
	 * Both flags are set from RoleHandler at the start of init. isDefaultAdmin decides whether the
	 * delegation tables are filled at all.
	 */
	public  boolean isSuperAdmin=false;
	public  boolean isDefaultAdmin = false;
	public static final String USER_ROLE_VTS_MAP = "O365DelegatedVTenants";
	/**
	 * Account id mapped to action names. These are the LHS_MENU and SETTINGS actions plus
	 * MAIL_INSTANT_SEARCH of any type. getMenuVsAccounts returns the inverse.
	 */
	public HashMap<Long,HashSet<String>>accountVsMenus=new HashMap<>();
	/**
	 * Keyed the other way round from accountVsMenus: the key is the tab action name and the value
	 * holds the account ids that have the tab.
	 */
	public HashMap<String,HashSet<Long>>accountVsTabs=new HashMap<>();
	/**
	 * Tab and menu names gathered across all accounts, without the account link.
	 */
	public  HashSet<String>tabs=new HashSet<>();
	/**
	 * Holds -1 when a query row had no account configuration row to join to.
	 */
	public  HashSet<Long>delegatedAccounts=new HashSet<>();
	public  HashSet<String>lhsMenus=new HashSet<>();
	/**
	 * Replaced during init by the list of actions on deprecated reports, and then extended with
	 * deprecated parameter actions and their parents. Duplicates are kept.
	 */
	public  ArrayList deprecatedActionIds = new ArrayList();
	/**
	 * In each of these tables the row key is the account id, the column key is the virtual tenant
	 * id, and the value is the set of permitted ids of one kind. Because the values are sets, the
	 * many duplicate rows that the joins produce collapse to single entries.
	 */
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsReports = HashBasedTable.create();
	/**
	 * OBJECT_TYPE and DOMAIN_NAME mapped to the delegated OBJECT_VALUE strings, from
	 * setDelegatedObjects.
	 */
	public HashBasedTable<String,String,HashSet<String>> accountObjects = HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsTasks = HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsTemplateTypes = HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsReportProfiles = HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsProfile= HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsParam= HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsMonitors= HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>>  accountsVTsMonitorProfiles= HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<Long>> accountsVTsMonitorParams= HashBasedTable.create();
	public HashBasedTable<Long,Long,HashSet<String>>accountsVTsTabs= HashBasedTable.create();
	/**
	 * Report ids flagged deprecated. setUserAction uses this list to skip reports, so it must be
	 * filled before that method runs.
	 */
	public ArrayList deprecatedReports = new ArrayList();
	public ArrayList deprectedProfileIds = new ArrayList();
	/**
	 * Filled only when cross-tenant delegation is off. An empty set means setUserAction adds no
	 * account filter.
	 */
	public HashSet<String> allowedTenants= new HashSet<>();
	public Locale defaultLocale = I18NUtil.getLocale("en_US");
	public Long userId;

	/**
	 * Runs all the database loading inside the constructor. Because getHDTAuthObject calls it
	 * while holding the class lock, other cache calls wait until the loading finishes.
	 */
	private HDTAuthObject(Long loginId) {
		userId = loginId;
		init(loginId);
	}

	/**
	 * Returns one shared instance per login id, built on first request and reused until removed.
	 * The lock keeps two threads that both missed from each building and storing their own
	 * instance.
	 */
	public static synchronized HDTAuthObject getHDTAuthObject(Long loginId) {
		HDTAuthObject authObject = auth_object_cache.get(loginId);
		if (authObject == null) {
			auth_object_cache.put(loginId, authObject = new HDTAuthObject(loginId));
		}
		return authObject;
	}
	
	/**
	 * Swaps in a new empty map instead of clearing the old one. Instances already handed out stay
	 * usable by their holders, but the next lookup for any login rebuilds.
	 */
	public static synchronized void clearAuthObject()
	{
		auth_object_cache = new HashMap<Long, HDTAuthObject>();
	}

	
	/**
	 * Drops the cached instance first, so that any getHDTAuthObject call made afterwards builds a
	 * fresh one. The id is then passed to SessionListener as a one-element list.
	 */
	public static void reinitHDTAuthObject(Long loginId) {
		removeOldAuthObject(loginId);
		SessionListener.updateAuthObject(Collections.singletonList(loginId));
	}

	/**
	 * Handles each id separately, so SessionListener is called once per id rather than once with
	 * the whole list.
	 */
	public static void reinitHDTAuthObject(List<Long> loginIds) {
		for(Long loginId : loginIds){
			reinitHDTAuthObject(loginId);
		}
	}


	public static synchronized void removeOldAuthObject(Long loginId) {
		auth_object_cache.remove(loginId);
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Text dump of the flags and permission collections for log output.
	 */
	@Override
	public String toString() {
		return "HDTAuthObject{" +
				"isSuperAdmin=" + isSuperAdmin +
				", isDefaultAdmin=" + isDefaultAdmin +
				", accountVsTabs=" + accountVsTabs +
				", tabs=" + tabs +
				", delegatedAccounts=" + delegatedAccounts +
				", lhsMenus=" + lhsMenus +
				", deprecatedActionIds=" + deprecatedActionIds +
				", accountsVTsReports=" + accountsVTsReports +
				", accountObjects=" + accountObjects +
				", accountsVTsTasks=" + accountsVTsTasks +
				", accountsVTsTemplateTypes=" + accountsVTsTemplateTypes +
				", accountsVTsReportProfiles=" + accountsVTsReportProfiles +
				", accountsVTsProfile=" + accountsVTsProfile +
				", accountsVTsParam=" + accountsVTsParam +
				", accountsVTsMonitors=" + accountsVTsMonitors +
				", accountsVTsTabs=" + accountsVTsTabs +
				", deprecatedReports=" + deprecatedReports +
				", deprectedProfileIds=" + deprectedProfileIds +
				", allowedTenants=" + allowedTenants +
				", defaultLocale=" + defaultLocale +
				", userId=" + userId +
				'}';
	}

	/**
	 * Builds all permissions for one login. The order matters: allowedTenants must be set before
	 * setUserAction, which filters on it, and the delegation tables are filled only for users who
	 * are not the default admin. The deprecated lists are computed before the delegation tables,
	 * and any failure there is only logged, which leaves them partly filled.
	 */
	private void init(Long loginId){
		// Roles are read first because isDefaultAdmin, set here, decides below whether
		// setUserAction, setDelegatedObjects and updateSavedReports run.
		isDefaultAdmin = RoleHandler.isDefaultAdmin(loginId);
		isSuperAdmin=RoleHandler.isSuperAdmin(loginId);
		Boolean isCrossTenantAllowed = LicenseManager.getInstance().isCrossTenantDelegation();
		Boolean isDomainGroupAllowed = LicenseManager.getInstance().isDomainGroupDelegation();
		Boolean isVTDelegationAllowd = LicenseManager.getInstance().isVTenantDelegation();
		// With cross-tenant delegation allowed, allowedTenants stays empty and setUserAction adds
		// no account restriction.
		if(!isCrossTenantAllowed){
			allowedTenants = allowedAccounts(loginId);
		}
		try{

			// Deprecated reports and the actions mapped to them
			Criteria deprecatedCrit = new Criteria(Column.getColumn("o365reports", "IS_DEPRECATED"), true, 0);
			DataObject dobj = CommonUtil.getPersistence().get("o365reports", deprecatedCrit);
			ArrayList deprecatedReportIds = new ArrayList();
			for(Iterator itr = dobj.getRows("o365reports");itr.hasNext();)
			{
				Row row = (Row) itr.next();
				deprecatedReportIds.add(row.get("REPORT_ID"));
			}
			
			// Collects the action ids mapped in O365ActionVsReports to the report ids gathered
			// above.
			Criteria deprecatedActionCrit = new Criteria(Column.getColumn(ACTION_REPORTS, "REPORT_ID"), deprecatedReportIds.toArray(), 8);
			DataObject dActionObj = CommonUtil.getPersistence().get(ACTION_REPORTS, deprecatedActionCrit);
			ArrayList deprecatedActions = new ArrayList();
			for(Iterator itr = dActionObj.getRows(ACTION_REPORTS);itr.hasNext();)
			{
				Row row = (Row) itr.next();
				deprecatedActions.add(row.get("ACTION_ID"));
			}
			
			// deprecatedActionIds now refers to the same list as deprecatedActions, so the addAll
			// calls at the end of this block extend it in place.
			deprecatedActionIds = deprecatedActions;
			deprecatedReports = deprecatedReportIds;
			
			// Audit profiles that only use deprecated parameter values

			DataObject auditVsActionsMap=CommonUtil.getPersistence().get(AUDIT_VS_ACTIONS,(Criteria) null);
			Criteria deprecatedParameterValuesCrit=new Criteria(Column.getColumn(AUDIT_VS_ACTIONS,"IS_DEPRECATED"),true,0);
			Iterator iterator=auditVsActionsMap.getRows(AUDIT_VS_ACTIONS,deprecatedParameterValuesCrit);

			// One entry per matching row, so a profile or parameter id may appear more than once.
			ArrayList suspectedDeprecatedProfileIds=new ArrayList();
			ArrayList deprecatedParameterIds=new ArrayList();

			while (iterator.hasNext()){
				Row row=(Row) iterator.next();
				suspectedDeprecatedProfileIds.add(row.get("PROFILE_ID"));
				deprecatedParameterIds.add(row.get("PARAMETER_VALUE_ID"));
			}

			// Selects rows of the suspected profiles whose IS_DEPRECATED is not true or is null,
			// that is, rows showing that the profile still uses at least one live value.
			Criteria nonDeprecatedParameterValuesCrit=new Criteria(Column.getColumn(AUDIT_VS_ACTIONS,"PROFILE_ID"),suspectedDeprecatedProfileIds.toArray(),8).and(new Criteria(Column.getColumn(AUDIT_VS_ACTIONS,"IS_DEPRECATED"),true,QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn(AUDIT_VS_ACTIONS,"IS_DEPRECATED"),null,QueryConstants.EQUAL)));
			iterator=auditVsActionsMap.getRows(AUDIT_VS_ACTIONS,nonDeprecatedParameterValuesCrit);

			ArrayList nonSuspectedDeprecatedProfileIds=new ArrayList();
			while (iterator.hasNext()){
				Row row=(Row) iterator.next();
				nonSuspectedDeprecatedProfileIds.add(row.get("PROFILE_ID"));
			}


			// Drops every suspected profile that has such a live row. For example, with profile 5
			// having one deprecated and one live value and profile 7 having only a deprecated
			// value, suspected is [5, 7], live is [5], and the result is [7].
			Iterator itr=suspectedDeprecatedProfileIds.iterator();
			while (itr.hasNext()){
				Object profileId=itr.next();
				if (nonSuspectedDeprecatedProfileIds.contains(profileId)){
					itr.remove();
				}
			}

			// Actions of deprecated parameters and their parent actions
			dobj = CommonUtil.getPersistence().get(ACTION_PARAMS, new Criteria(Column.getColumn(ACTION_PARAMS, "PARAM_ID"), deprecatedParameterIds.toArray(), 8));
			ArrayList deprecatedProfileActions = new ArrayList();
			for(Iterator itr1 = dobj.getRows(ACTION_PARAMS);itr1.hasNext();)
			{
				Row row = (Row) itr1.next();
				deprecatedProfileActions.add(row.get("ACTION_ID"));
			}


			// As with the audit table, ADSActions is loaded once and filtered twice in memory,
			// using the same action list with comparator 8 and then 9.
			DataObject adsActionsObj=CommonUtil.getPersistence().get(ADS_ACTIONS,(Criteria) null);
			Criteria deprecatedParentActionIdsCrit =new Criteria(Column.getColumn(ADS_ACTIONS,"ACTION_ID"),deprecatedProfileActions.toArray(),8);
			iterator = adsActionsObj.getRows(ADS_ACTIONS,deprecatedParentActionIdsCrit);

			ArrayList suspectedDeprecatedParentActionIds = new ArrayList();
			while (iterator.hasNext()){
				Row row=(Row) iterator.next();
				suspectedDeprecatedParentActionIds.add(row.get("PARENT_ACTION_ID"));
			}


			// Collects PARENT_ACTION_ID values from the rows selected by the second comparator
			// over the same action list.
			Criteria nonDeprecatedParentActionIdsCrit=new Criteria(Column.getColumn(ADS_ACTIONS,"ACTION_ID"),deprecatedProfileActions.toArray(),9);
			iterator=adsActionsObj.getRows(ADS_ACTIONS,nonDeprecatedParentActionIdsCrit);

			ArrayList nonSuspectedDeprecatedParentActionIds = new ArrayList();
			while (iterator.hasNext()){
				Row row=(Row) iterator.next();
				nonSuspectedDeprecatedParentActionIds.add(row.get("PARENT_ACTION_ID"));
			}


			// A parent stays only if it is absent from the second list. For example, suppose
			// parent 40 has children 41 and 42 and only 41 is in the first list. Parent 40 then
			// shows up in both lists and is removed.
			Iterator itr2=suspectedDeprecatedParentActionIds.iterator();
			while (itr2.hasNext()){
				Object parentActionId=itr2.next();
				if (nonSuspectedDeprecatedParentActionIds.contains(parentActionId)){
					itr2.remove();
				}
			}

			// Fills deprectedProfileIds and extends deprecatedActionIds only once every query
			// above has succeeded. An exception earlier in the block leaves deprectedProfileIds at
			// its initial empty list.
			deprectedProfileIds = suspectedDeprecatedProfileIds;
			deprecatedActionIds.addAll(deprecatedProfileActions);
			deprecatedActionIds.addAll(suspectedDeprecatedParentActionIds);
		}catch (Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
		// The default admin skips all three steps, so its tables stay empty, and the getters use
		// isDefaultAdmin to answer with -1 instead. setUserAction must run before
		// updateSavedReports, which reads accountsVTsReports to decide where saved reports may
		// appear.
		if (!isDefaultAdmin) {
			setUserAction(loginId,isCrossTenantAllowed,isDomainGroupAllowed,isVTDelegationAllowd);
			setDelegatedObjects(loginId);
			updateSavedReports();
		}
	}

	
	/**
	 * The argument is ignored, and the login-wide flag is returned for every account.
	 */
	public Boolean isSuperAdmin(Long accountId) {
		return isSuperAdmin;
	}

	/**
	 * Returns at most one account id. An empty result means that no tenant restriction will be
	 * applied. Every add is the last step of its branch, so any exception is logged and yields an
	 * empty set.
	 */
	public HashSet allowedAccounts(Long loginId) {
		HashSet tenants=new HashSet();
		try {
			// All joins are outer, so the login row comes back even without delegated tenants,
			// domains or account configuration.
			SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
			query.addJoin(new Join("AAALogin", "O365DelegatedVTenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			Criteria joinCriteria;
			// Joins a domain when it matches either the login's own domain or one of its delegated
			// tenants.
			joinCriteria = new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), Column.getColumn("O365Domains", "DOMAIN_NAME"), 0, false);
			joinCriteria = joinCriteria.or(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), Column.getColumn("O365Domains", "DOMAIN_NAME"), 0, false));
			query.addJoin(new Join("AAALogin","O365Domains",joinCriteria,1));
			query.addJoin(new Join("O365Domains","O365AccountConfiguration",new String[]{"DOMAIN_NAME"},new String[]{"O365_ACCOUNT"},1));
			query.setCriteria(new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginId, 0));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject  = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				// For a login whose domain is not the O365 authentication domain, the allowed
				// account is the one configured for that domain.
				String userDomain=(String) dataObject.getFirstRow("AAALogin").get("DOMAINNAME");
				if (!userDomain.equals(AuthConstants.O365_AUTHENTICATION)){
					Row domainRow = dataObject.getRow("O365Domains",new Criteria(Column.getColumn("O365Domains","DOMAIN_NAME"), userDomain, 0,false));
					if (domainRow != null) {
						tenants.add(domainRow.get("O365_ACCOUNT_ID"));
					}
				}else{
					// For an O365-authenticated login, looks for a delegated tenant row holding
					// this fixed key. When such a row exists, the set stays empty, so no
					// restriction is applied.
					Row delegatedVtRow=dataObject.getRow("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants","DELEGATED_TENANT"),"o365.admin.technicians.delegated_object.all_accounts",0,false));
					if (delegatedVtRow==null) {
						// Sorts on IS_DEFAULT_ACCOUNT with the flag false and then takes the first
						// row. If no account configuration row exists, the get below throws and
						// the empty set is returned.
						dataObject.sortRows("O365AccountConfiguration", new SortColumn[] {
								new SortColumn(Column.getColumn(ACCOUNT_CONFIG, "IS_DEFAULT_ACCOUNT"), false) });
						Row tenantRow = dataObject.getFirstRow(ACCOUNT_CONFIG);
						tenants.add(tenantRow.get("O365_ACCOUNT_ID"));
					}
				}
			}
		}catch (Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
		return tenants;
	}
	
	
	/**
	 * Reads every delegated object row for the user. Because Guava tables reject null keys, a row
	 * with a null type or domain makes put throw. That exception is logged and ends the loop, but
	 * the rows added before it are kept.
	 */
	private void setDelegatedObjects(Long userId) {
		try{

				DataObject dObj= CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL));
				if(!dObj.isEmpty()){
					Iterator<Row> iterator =dObj.getRows("ADSTechnicianDelegatedObjects");
					while(iterator.hasNext())
					{
						Row row=iterator.next();
						String objectType=(String)row.get("OBJECT_TYPE");
						String objectValue = (String)row.get("OBJECT_VALUE");
						String tenant=(String)row.get("DOMAIN_NAME");
						// Creates the set for the first value of an (OBJECT_TYPE, DOMAIN_NAME)
						// pair, and later rows of the same pair add to it.
						if(!accountObjects.contains(objectType,tenant)){
							accountObjects.put(objectType,tenant,new HashSet<>());
						}
						accountObjects.get(objectType,tenant).add(objectValue);
					}
				}
		}catch (Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}
	
	/**
	 * One query joins actions, roles, the user's delegated tenants and every action mapping table.
	 * Each result row is one combination, and the loop spreads its non-null columns into the
	 * per-account, per-tenant tables. Errors are logged, and the tables keep whatever rows were
	 * processed before the failure.
	 */
	private void setUserAction(Long loginId,Boolean isCrossTenantAllowed,Boolean isDomainGroupAllowed,Boolean isVTDelegationAllowd) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADS_ACTIONS));
			query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_ID"));
			query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_NAME"));
			query.addSelectColumn(Column.getColumn(ACTION_TYPE, "TYPE_NAME"));
			query.addSelectColumn(Column.getColumn(ACTION_REPORTS, "REPORT_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_TASKS, "TASK_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_TEMPLATE_TYPES,"TEMPLATE_TYPE_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PARAM_ID"));
			query.addSelectColumn(Column.getColumn(REPORT_PROFILE, "REPORT_PROFILE_ID"));
			// Aliased because both profile tables also have O365_ACCOUNT_ID. The plain
			// O365_ACCOUNT_ID read in the loop must be the account configuration column, and the
			// two profile accounts are read back as TENANT_ID and MONITOR_ACCOUNT_ID.
			Column column = new Column(REPORT_PROFILE_DETAILS, "O365_ACCOUNT_ID", "TENANT_ID");
			Column monitorReportAccountId = new Column(MONITOR_REPORT_PROFILE_DETAILS, "O365_ACCOUNT_ID", "MONITOR_ACCOUNT_ID");
			query.addSelectColumn(column);
			query.addSelectColumn(monitorReportAccountId);
			query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(MONITOR_REPORT_PROFILE, "MONITOR_REPORT_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_MONITOR_PARAMS, "MONITOR_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(ACTION_MONITOR_PARAMS, "MONITOR_PARAM_ID"));
			query.addSelectColumn(Column.getColumn(USER_ROLE_VTS_MAP,"VIRTUAL_TENANT_ID"));
			query.addSelectColumn(Column.getColumn(ACCOUNT_CONFIG, "O365_ACCOUNT_ID"));
			query.addJoin(new Join(ADS_ACTIONS, ROLE_ACTION_MAP, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(ADS_ACTIONS, ACTION_TYPE, new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ADS_ROLES, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(ADS_ROLES, USER_ROLE_VTS_MAP, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(USER_ROLE_VTS_MAP, ACCOUNT_CONFIG, new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
			query.addJoin(new Join(USER_ROLE_VTS_MAP, O365_VTENANT_DETAILS, new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_REPORTS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_TASKS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_TEMPLATE_TYPES, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_PARAMS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ACTION_PARAMS, AUDIT_VS_ACTIONS, new String[]{"PARAM_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(AUDIT_VS_ACTIONS, REPORT_PROFILE, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(REPORT_PROFILE, REPORT_PROFILE_DETAILS, new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_MONITOR_PARAMS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ACTION_MONITOR_PARAMS, MONITOR_PROFILE_PARAMS, new String[]{"MONITOR_PARAM_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(MONITOR_PROFILE_PARAMS, MONITOR_REPORT_PROFILE, new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(MONITOR_REPORT_PROFILE,MONITOR_REPORT_PROFILE_DETAILS, new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
			// Limits the rows to this user's delegated tenant rows.
			query.setCriteria(new Criteria(Column.getColumn(USER_ROLE_VTS_MAP, "USER_ID"),loginId, QueryConstants.EQUAL));
			// Keeps rows whose account is licensed and whose virtual tenant is enabled, plus every
			// row of the virtual tenant with the default name whatever its license or enabled
			// state.
			Criteria accCriteria=new Criteria(Column.getColumn(ACCOUNT_CONFIG,"LICENSE_STATUS"),true,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS,"IS_ENABLED"),true,QueryConstants.EQUAL));
			accCriteria=accCriteria.or(new Criteria(Column.getColumn(O365_VTENANT_DETAILS,"VIRTUAL_TENANT_NAME"),"o365.delegation.vtenant.default_name",QueryConstants.EQUAL));
			query.setCriteria(query.getCriteria().and(accCriteria));
			// Uses the set computed in init. An empty allowedTenants adds no filter here.
			if (!isCrossTenantAllowed && allowedTenants.size()>0){
				query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(ACCOUNT_CONFIG,"O365_ACCOUNT_ID"),allowedTenants.toArray(),8)));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// The connection and data set are closed by DBUtil.safeClose in the finally block, on
			// both the success path and the failure path.
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				// A null account means the left join to the account configuration found no match.
				// Such rows are stored under -1, and the per-account getters treat that row as
				// granting to every account.
				Long accountId = (long) -1;
				if(dataSet.getValue("O365_ACCOUNT_ID") != null) {
					accountId = (Long) dataSet.getValue("O365_ACCOUNT_ID");
				}
				delegatedAccounts.add(accountId);
				// A row without a virtual tenant is stored in column -1.
				Long vTenantId=-1L;
				if (dataSet.getValue("VIRTUAL_TENANT_ID")!=null){
					vTenantId =dataSet.getAsLong("VIRTUAL_TENANT_ID");
				}
				// Reports flagged deprecated in init are never granted, even when a role maps
				// them.
				if (dataSet.getValue("REPORT_ID") != null && !deprecatedReports.contains(dataSet.getValue("REPORT_ID"))) {
					updateTable(accountsVTsReports, accountId, vTenantId, dataSet.getAsLong("REPORT_ID"));
				}
				if (dataSet.getValue("TASK_ID") != null)
				{
					updateTable(accountsVTsTasks,accountId,vTenantId,dataSet.getAsLong("TASK_ID"));
				}
				if(dataSet.getValue("TEMPLATE_TYPE_ID")!=null){
					updateTable(accountsVTsTemplateTypes,accountId,vTenantId,dataSet.getAsLong("TEMPLATE_TYPE_ID"));
				}
				// A report profile is granted only for its own tenant. For example, on a row for
				// account 10, a profile whose TENANT_ID is 12 is skipped, while on a -1 row every
				// profile is kept.
				if(dataSet.getValue("REPORT_PROFILE_ID") != null) {
					Long tenantId = dataSet.getAsLong("TENANT_ID");
					if(accountId == (long) -1 || tenantId.equals(accountId)) {
						updateTable(accountsVTsReportProfiles, accountId, vTenantId, dataSet.getAsLong("REPORT_PROFILE_ID"));
					}
				}
				if(dataSet.getValue("PROFILE_ID") != null) {
					updateTable(accountsVTsProfile, accountId, vTenantId, dataSet.getAsLong("PROFILE_ID"));
				}
				if(dataSet.getValue("PARAM_ID")!= null)
				{
					updateTable(accountsVTsParam,accountId,vTenantId,dataSet.getAsLong(("PARAM_ID")));
				}
				if(dataSet.getValue("MONITOR_REPORT_PROFILE_ID")!=null){
					// The same own-account check applies to monitor report profiles, using the
					// aliased MONITOR_ACCOUNT_ID.
					Long accId = (Long)dataSet.getAsLong("MONITOR_ACCOUNT_ID");
					if(accountId == (long) -1 || accId.equals(accountId)) {
						updateTable(accountsVTsMonitors,accountId,vTenantId,dataSet.getAsLong(("MONITOR_REPORT_PROFILE_ID")));
					}
				}
				if(dataSet.getValue("MONITOR_PROFILE_ID")!=null){
					updateTable(accountsVTsMonitorProfiles,accountId,vTenantId,dataSet.getAsLong("MONITOR_PROFILE_ID"));
				}
				if (dataSet.getValue("MONITOR_PARAM_ID")!=null){
					updateTable(accountsVTsMonitorParams,accountId,vTenantId,dataSet.getAsLong("MONITOR_PARAM_ID"));
				}
				// MAIL_INSTANT_SEARCH is added to the account's menus whatever its action type.
				if(dataSet.getValue("ACTION_NAME")!=null && "MAIL_INSTANT_SEARCH".equalsIgnoreCase(dataSet.getAsString("ACTION_NAME"))){
					if(accountVsMenus.containsKey(accountId)){
						accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
					}
					else{
						accountVsMenus.put(accountId,new HashSet<>());
						accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
					}
				}
				// TAB actions go into tabs, accountVsTabs and accountsVTsTabs. LHS_MENU and
				// SETTINGS actions go into lhsMenus and accountVsMenus. Other types add nothing
				// beyond the id tables filled above.
				if(dataSet.getValue("TYPE_NAME")!=null){
					String actionType=dataSet.getValue("TYPE_NAME").toString();
					if(actionType.equalsIgnoreCase("TAB")){
						String tab=dataSet.getValue("ACTION_NAME").toString();
						if(accountVsTabs.containsKey(tab)){
							accountVsTabs.get(tab).add(accountId);
						}else{
							accountVsTabs.put(tab,new HashSet<>(Arrays.asList(accountId)));
						}
						tabs.add(dataSet.getValue("ACTION_NAME").toString());
						updateTable(accountsVTsTabs,accountId,vTenantId,dataSet.getAsString("ACTION_NAME"));
					}else if (actionType.equalsIgnoreCase("LHS_MENU")||actionType.equalsIgnoreCase("SETTINGS")){
						lhsMenus.add(dataSet.getValue("ACTION_NAME").toString());
						if(accountVsMenus.containsKey(accountId)){
							accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
						}
						else{
							accountVsMenus.put(accountId,new HashSet<>());
							accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
						}
				}
			}
		}
		}catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		}finally{
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Adds the value to the set for the (row, column) cell, creating the set on first use. The
	 * callers pass -1 rather than null keys, because Guava tables reject null keys.
	 */
	private void updateTable(HashBasedTable<Long, Long, HashSet<Long>> table, Long row, Long column, Long value) {
		if (table.contains(row,column)){
			table.get(row,column).add(value);
		}else{
			HashSet<Long> local = new HashSet<>();
			local.add(value);
			table.put(row,column,local);
		}
	}


	/**
	 * String-valued version of the same add for the tabs table.
	 */
	private void updateTable(HashBasedTable<Long, Long, HashSet<String>> table, Long row, Long column, String value) {
		if (table.contains(row,column)){
			table.get(row,column).add(value);
		}else{
			HashSet<String> local = new HashSet<>();
			local.add(value);
			table.put(row,column,local);
		}
	}

	/**
	 * True only when the MANAGEMENT module is licensed and the login is the default admin, or the
	 * task is delegated for the account or under -1.
	 */
	public boolean isTaskAllowed(Long taskId, Long accountId) {
		if(isDefaultAdmin || getDelegatedTasks(accountId).contains(taskId)) {
			if(LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Scans every cell and gathers, for each account, the virtual tenants whose set contains the
	 * id. For example, with cells (10,3)={7}, (10,4)={7,8} and (-1,-1)={8}, id 7 gives {10=[3,4]}.
	 * When nothing matches, the map is empty.
	 */
	public Map<Long,Set<Long>> getAccountsVTsActions(Long actionId,HashBasedTable<Long,Long,HashSet<Long>> accountsVTsActions)
	{
		HashMap<Long, Set<Long>> map = new HashMap<>();
		// The default admin's tables are empty, so it gets the fixed answer {-1=[-1]}, meaning
		// every account and every tenant.
		if(isDefaultAdmin){
			HashSet<Long> local = new HashSet<>();
			local.add((long) -1);
			map.put((long) -1, local);
			return map;
		}
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> obj : accountsVTsActions.cellSet())
		{
			Long accountId = obj.getRowKey();
			Long vTenantId = obj.getColumnKey();
			if(obj.getValue().contains(actionId))
			{
				if(map.containsKey(accountId))
				{
					map.get(accountId).add(vTenantId);
				}
				else
				{
					HashSet<Long> local = new HashSet<>();
					local.add(vTenantId);
					map.put(accountId, local);
				}
			}
		}
		return map;
	}
	
	/**
	 * Same scan over a table of action names, used for tabs.
	 */
	public Map<Long,Set<Long>> getAccountsVTsActions(String actionName,HashBasedTable<Long,Long,HashSet<String>> accountsVTsActions)
	{
		HashMap<Long, Set<Long>> map = new HashMap<Long, Set<Long>>();
		if(isDefaultAdmin){
			HashSet<Long> local = new HashSet<Long>();
			local.add((long) -1);
			map.put((long) -1, local);
			return map;
		}	
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<String>> obj : accountsVTsActions.cellSet())
		{
			Long accountId = obj.getRowKey();
			Long vTenantId = obj.getColumnKey();
			if(obj.getValue().contains(actionName))
			{
				if(map.containsKey(accountId))
				{
					map.get(accountId).add(vTenantId);
				}
				else
				{
					HashSet<Long> local = new HashSet<Long>();
					local.add(vTenantId);
					map.put(accountId,local);
				}
			}
		}
		return map;
	}

	/**
	 * Lets saved reports appear wherever their parent report is delegated. It runs only for logins
	 * that are not the default admin, so the -1 key from getAccountsVTsActions below can come only
	 * from -1 rows in accountsVTsReports.
	 */
	private void updateSavedReports() {
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(ACCOUNT_CONFIG));
			query.addJoin(new Join(ACCOUNT_CONFIG, USER_ROLE_VTS_MAP , new String[] {"O365_ACCOUNT"}, new String[] {"DELEGATED_TENANT"}, Join.LEFT_JOIN));
			query.addJoin(new Join(USER_ROLE_VTS_MAP, ADS_ROLES, new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			Criteria c = new Criteria(Column.getColumn(USER_ROLE_VTS_MAP, "USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(ADS_ROLES, "ROLE_NAME"), "Super Admin", QueryConstants.EQUAL));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(ACCOUNT_CONFIG, "O365_ACCOUNT_ID"));
			// This subquery yields the account ids where the user holds a role named "Super Admin"
			// through a delegated tenant.
			DerivedColumn superAdminAccountIds = new DerivedColumn("O365_ACCOUNT_IDS", query);

			// Selects saved reports the user created, or saved reports on those accounts, narrowed
			// further by the DB_FILTER_VALUE criterion.
			Criteria savedReportsCriteria = new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, QueryConstants.EQUAL);
			savedReportsCriteria = savedReportsCriteria.or(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), superAdminAccountIds, 8));
			savedReportsCriteria = savedReportsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1));
			DataObject savedReports = CommonUtil.getPersistence().get("O365ReportCustomParams", savedReportsCriteria);
			DataObject reports = CommonUtil.getPersistence().get("O365Reports", (Criteria) null);

			inverseTable(accountsVTsReports);
			if(!savedReports.isEmpty()) {
				for(Iterator<Row> rows = savedReports.getRows("O365ReportCustomParams"); rows.hasNext();) {
					Row row = rows.next();
					Long reportId = (Long) row.get("REPORT_ID");
					// If no O365Reports row has the saved report's id, the get below throws, and
					// the remaining saved reports are not processed.
					Row parentRow = reports.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL, false));
					String parentReport = null;
					Long parentReportId = null;
					// A saved report that has a parent is granted to the same account and tenant
					// pairs as the parent. If the parent is not delegated, nothing is added and
					// the saved report stays hidden.
					if(parentRow.get("PARENT_REPORT_NAME") != null) {
						parentReport = (String) parentRow.get("PARENT_REPORT_NAME");
						parentReportId = (Long) reports.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), parentReport, QueryConstants.EQUAL, false)).get("REPORT_ID");
						Map<Long, Set<Long>> accountVTIds = getAccountsVTsActions(parentReportId,accountsVTsReports);
						// If the parent is granted under -1, the saved report goes only into the
						// (-1,-1) cell, which already covers every account.
						if(accountVTIds.containsKey(-1L)) {
							updateTable(accountsVTsReports, -1L, -1L, reportId);
							continue;
						}
						for(Long accId : accountVTIds.keySet()) {
							Set<Long> vTS = accountVTIds.get(accId);
							for(Long vtId : vTS) {
								updateTable(accountsVTsReports, accId, vtId, reportId);
							}
						}
					} else {
						// A saved report without a parent is stored at (-1,-1) and so appears for
						// every account.
						updateTable(accountsVTsReports, -1L, -1L, reportId);
					}
				}
			}
		}catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}

	}
	

	/**
	 * Union of every cell's set across all accounts and tenants.
	 */
	public HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long,HashSet<Long>> accountsVTsReports){
		HashSet<Long> set = new HashSet<Long>();
		for(HashSet<Long> obj : accountsVTsReports.values())
		{
			set.addAll(obj);
		}
		return set;
	}
	
	/**
	 * Union of the cells for the given account and for -1. For example, with (10,3)={7},
	 * (-1,-1)={8} and (12,5)={9}, account 10 gives {7,8}. The virtual tenant key plays no part.
	 */
	public HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long,HashSet<Long>> accountsVTsActions,Long accountId){
		HashSet<Long> set = new HashSet<Long>();		
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> obj : accountsVTsActions.cellSet())
		{
			Long accId = obj.getRowKey();
			Long vTenantId = obj.getColumnKey();
			if(accId.equals((long)-1) || accId.equals(accountId))
			{
				set.addAll(obj.getValue());
			}
		}
		return set;
	}
	
	/**
	 * Each getter below pairs one table with the two getDelegatedActions forms. The form without
	 * arguments covers every account, and the account form adds the -1 row.
	 */
	public HashSet<Long> getDelegatedReports() {
		return getDelegatedActions(accountsVTsReports);
	}

	public HashSet<Long> getDelegatedReports(Long accountId)
	{
		return getDelegatedActions(accountsVTsReports,accountId);
	}

	public HashSet<Long> getDelegatedTasks() {
		return getDelegatedActions(accountsVTsTasks);
	}

	public HashSet<Long> getDelegatedTasks(Long accountId)
	{
		return getDelegatedActions(accountsVTsTasks,accountId);
	}

	public HashSet<Long> getDelegatedReportProfile(){
		return getDelegatedActions(accountsVTsReportProfiles);
	}
	
	public HashSet<Long> getDelegatedReportProfile(Long accountId){
		return getDelegatedActions(accountsVTsReportProfiles,accountId);
	}
	
	public HashSet<Long> getDelegatedProfiles() {
		return getDelegatedActions(accountsVTsProfile);
	}

	public HashSet<Long> getDelegatedProfiles(Long accountId)
	{
		return getDelegatedActions(accountsVTsProfile,accountId);
	}
	public HashSet<Long> getDelegatedParams(){
		return getDelegatedActions(accountsVTsParam);
	}

	public HashSet<Long> getDelegatedParams(Long accountId)
	{
		return getDelegatedActions(accountsVTsParam,accountId);
	}

	/**
	 * Returns the table's own set, not a copy, or null when the account and tenant pair has no
	 * cell.
	 */
	public HashSet<Long> getDelegatedParams(Long accountId,Long vTenantId){
		return accountsVTsParam.get(accountId,vTenantId);
	}

	public HashSet<Long> getDelegatedMonitors(){
		return getDelegatedActions(accountsVTsMonitors);
	}

	public HashSet<Long> getDelegatedMonitors(Long accountId){
		return getDelegatedActions(accountsVTsMonitors,accountId);
	}

	public HashSet<Long> getDelegatedMonitorProfiles(){
		return getDelegatedActions(accountsVTsMonitorProfiles);
	}

	public HashSet<Long> getDelegatedMonitorProfiles(Long accountId){
		return  getDelegatedActions(accountsVTsMonitorProfiles,accountId);
	}

	public HashSet<Long> getDelegatedMonitorParams(){
		return getDelegatedActions(accountsVTsMonitorParams);
	}

	public HashSet<Long> getDelegatedMonitorParams(Long accountId){
		return getDelegatedActions(accountsVTsMonitorParams,accountId);
	}

	/**
	 * These map an id to account id and virtual tenant ids through getAccountsVTsActions, so for
	 * the default admin they return {-1=[-1]}.
	 */
	public Map<Long,Set<Long>> getAccountsVTsReports(Long actionId)
	{
		return getAccountsVTsActions(actionId,accountsVTsReports);
	}
	
	public Map<Long,Set<Long>> getAccountsVTsTasks(Long actionId)
	{
		return getAccountsVTsActions(actionId,accountsVTsTasks);
	}
	
	public Map<Long,Set<Long>> getAccountsVTsTemplateTypes(Long actionId)
	{
		return getAccountsVTsActions(actionId,accountsVTsTemplateTypes);
	}

	public Map<Long, Set<Long>> getAccountsVTsTabs(String actionName) {
		return getAccountsVTsActions(actionName,accountsVTsTabs);
	}

	public Map<Long,Set<Long>> getAccountsVTsReportProfiles(Long actionId){return getAccountsVTsActions(actionId,accountsVTsReportProfiles); }

	/**
	 * Merges the tenants granted under -1 with those of the given account, and returns an empty
	 * set when neither has the id.
	 */
	public HashSet<Long> getAccountsVTsReportProfiles(Long accountId,Long actionId) {
		HashSet<Long> actions = new HashSet<>();
		Map<Long,Set<Long>> map = getAccountsVTsReportProfiles(actionId);
		if(map.containsKey(-1L)){
			actions.addAll(map.get(-1L));
		}
		if(map.containsKey(accountId)){
			actions.addAll(map.get(accountId));
		}
		return actions;
	}

	public Map<Long,Set<Long>> getAccountsVTsMonitors(Long actionId)
	{
		return getAccountsVTsActions(actionId,accountsVTsMonitors);
	}

	/**
	 * Same merge as above for reports. An empty result means that no tenant grants the report on
	 * this account.
	 */
	public HashSet<Long> getAccountsVTsReports(Long accId,Long reportId)
	{
		HashSet<Long>  actions=new HashSet<Long>();
		Map<Long,Set<Long>> map = getAccountsVTsReports(reportId);
		if (map.containsKey((long) -1)){
			actions.addAll(map.get((long)-1));
		}
		if (map.containsKey(accId)){
			actions.addAll(map.get(accId));
		}
		return actions;
	}

	
	public HashSet<Long> getAccountsVTsTasks(Long accountId,Long actionId)
	{
		HashSet<Long> actions = new HashSet<>();
		Map<Long,Set<Long>> map = getAccountsVTsTasks(actionId);
		if(map.containsKey(-1L)){
			actions.addAll(map.get(-1L));
		}
		if(map.containsKey(accountId)){
			actions.addAll(map.get(accountId));
		}
		return actions;
	}

	/**
	 * For each account, a copy of the first cell's set is stored, and the sets from the account's
	 * other cells are then added into it. The returned sets do not share storage with
	 * accountsVTsReports. The two methods below work the same way.
	 */
	public HashMap<Long,HashSet<Long>> getAllAccountsReports() {
		/*
		 * 	Returns all accounts and their mapped reports
		 */
		HashMap<Long,HashSet<Long>> allAccountReports=new HashMap<Long,HashSet<Long>>();
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> cell : accountsVTsReports.cellSet()){
			if(allAccountReports.containsKey(cell.getRowKey())){
				allAccountReports.get(cell.getRowKey()).addAll(cell.getValue());
			}else{
				allAccountReports.put(cell.getRowKey(),new HashSet<Long>(cell.getValue()));
			}
		}
		return allAccountReports;
	}
	
	public HashMap<Long,HashSet<Long>> getAllAccountsAuditProfile(){
		HashMap<Long,HashSet<Long>> allAccountReports=new HashMap<Long,HashSet<Long>>();
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> cell : accountsVTsReportProfiles.cellSet()){
			if(allAccountReports.containsKey(cell.getRowKey())){
				allAccountReports.get(cell.getRowKey()).addAll(cell.getValue());
			}else{
				allAccountReports.put(cell.getRowKey(),new HashSet<Long>(cell.getValue()));
			}
		}
		return allAccountReports;
	}
	
	/**
	 * Reads accountsVTsMonitors, the monitor report profile table, and not
	 * accountsVTsMonitorProfiles.
	 */
	public HashMap<Long,HashSet<Long>> getAllAccountsMonitorProfile(){
		HashMap<Long,HashSet<Long>> allAccountReports=new HashMap<Long,HashSet<Long>>();
		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> cell : accountsVTsMonitors.cellSet()){
			if(allAccountReports.containsKey(cell.getRowKey())){
				allAccountReports.get(cell.getRowKey()).addAll(cell.getValue());
			}else{
				allAccountReports.put(cell.getRowKey(),new HashSet<Long>(cell.getValue()));
			}
		}
		return allAccountReports;
	}

	/**
	 * These three give each table as JSON, with one object per account and id pair that lists its
	 * virtual tenants.
	 */
	public JSONArray getReportsVTs(){
		return convertToJSON(accountsVTsReports);
	}

	public JSONArray getAuditVTs(){
		return convertToJSON(accountsVTsReportProfiles);
	}

	public JSONArray getMonitorVTs(){
		return convertToJSON(accountsVTsMonitors);
	}
	/**
	 * A new JSON array is built on every call. Exceptions are logged, and the objects added before
	 * the failure are returned.
	 */
	private JSONArray convertToJSON(HashBasedTable<Long,Long,HashSet<Long>> actionVTS){
		JSONArray array = new JSONArray();
		try {
			// The default admin always gets one wildcard object with -1 for the account, the id
			// and the tenant list. Because its tables stay empty, that object is normally the only
			// entry.
			if(isDefaultAdmin){
				JSONObject object = new JSONObject();
				object.put("O365_ACCOUNT_ID",(long)-1);
				object.put("ACTION_ID",(long)-1);
				object.put("vTENANTS",new JSONArray().put((long)-1));
				array.put(object);
			}
			if(actionVTS==null || actionVTS.size()==0){
				return array;
			}
			// The table is reshaped so that each JSON object carries one id with all its tenants.
			// The field itself is not changed, because inverseTable returns a new table.
			actionVTS = inverseTable(actionVTS);
			for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> cell : actionVTS.cellSet()) {
				JSONObject object = new JSONObject();
				object.put("O365_ACCOUNT_ID", cell.getRowKey());
				object.put("ACTION_ID", cell.getColumnKey());
				object.put("vTENANTS", new JSONArray(cell.getValue()));
				array.put(object);
			}
		}catch (Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
		return array;
	}

	/**
	 * Turns (account, tenant) to ids into (account, id) to tenants. For example, (10,3)={7,8} and
	 * (10,4)={7} become (10,7)={3,4} and (10,8)={3}. The input table is left unchanged.
	 */
	private HashBasedTable<Long,Long,HashSet<Long>> inverseTable(HashBasedTable<Long,Long,HashSet<Long>> actionVTS){

		HashBasedTable<Long,Long,HashSet<Long>> newTable = HashBasedTable.create();

		for(com.google.common.collect.Table.Cell<Long,Long,HashSet<Long>> cell : actionVTS.cellSet()){
			Long accId = cell.getRowKey();
			Long vTenantId = cell.getColumnKey();
			HashSet<Long> values = cell.getValue();
			for(Long value : values){
				if(newTable.contains(accId,value)){
					newTable.get(accId,value).add(vTenantId);
				}
				else{
					HashSet<Long> vts  = new HashSet<>();
					vts.add(vTenantId);
					newTable.put(accId,value,vts);
				}
			}
		}
		return newTable;
	}

	/**
	 * Builds a new name-to-accounts map from an account-to-names map. Each name collects every
	 * account listing it.
	 */
	private HashMap<String,HashSet<Long>> inverseMap(HashMap<Long,HashSet<String>> map){
		HashMap<String,HashSet<Long>> newMap = new HashMap<>();
		for (Long key :map.keySet()){
			HashSet<String> values = map.get(key);
			for(String val:values){
				if (newMap.containsKey(val)){
					newMap.get(val).add(key);
				}else{
					HashSet<Long> newSet = new HashSet<>();
					newSet.add(key);
					newMap.put(val,newSet);
				}
			}
		}
		return newMap;
	}

	/**
	 * A new map is built on every call, so changes to the result do not reach accountVsMenus.
	 */
	public HashMap<String,HashSet<Long>> getMenuVsAccounts(){
		return inverseMap(accountVsMenus);
	}

}
