/*
 * Manages help-desk technician roles stored in ADSRoles and their action grants in
 * ADSRoleVsActions, and turns the ADSActions table into nested JSON trees for role screens,
 * listings, exports and usage tracking. Writes go through createOrUpdateRole, which replaces the
 * role's grant rows and then, in order, rebuilds the auth objects of the role's users, recomputes
 * the role's tab and left-menu rows via updateRoleVsTabs, and writes an audit entry. copyRole
 * builds on createOrUpdateRole, and the export provider builds on getRoleDetails. Action trees
 * come from getActionsHierarchy, which walks PARENT_ACTION_ID links among rows already fetched
 * into a DataObject and relies on those rows having been sorted by PRIORITY first. The Super Admin
 * and Operator Extended role names get special handling: the former is reported with every action,
 * and assertNotReadOnlyRole throws for both.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HDTRoleHandler {
	
	/**
	 * Matched against ADSRoles.ROLE_NAME in isSuperAdminRole, so super-admin status depends on the
	 * stored role name matching this text.
	 */
	public static final String SUPER_ADMIN ="Super Admin";
	/**
	 * Every catch in this class logs to this shared named logger at INFO level and carries on, so
	 * failures show only in the log and in partial or empty return values.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Returns the whole action catalogue as a tree for the role editor. If the query or the tree
	 * walk throws, the exception is logged and the empty array comes back. If no top-level action
	 * is found, the null from getActionsHierarchy is returned instead.
	 */
	public static JSONArray getRoleSettings() {

		JSONArray roles = new JSONArray();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));

			// Criteria on ACTION_ID against the deprecated ids held by the auth object, and on
			// ACTION_NAME against the Skype activity action, are applied in the database before
			// sorting.
			query.setCriteria(
					new Criteria(Column.getColumn("ADSActions", "ACTION_ID"),
							HDTAuthHandler.getAuthObject().deprecatedActionIds.toArray(), 9)
					.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "SKYPE_USER_ACTIVITIES",
							1)));

			SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// Sorting in memory matters: getActionsHierarchy iterates rows in the DataObject's
			// order, so siblings come out in PRIORITY order only because of this step.
			dObj.sortRows("ADSActions", new SortColumn[] { sortCol });

			// Starts from actions whose PARENT_ACTION_ID is null, at depth 0, with -1 meaning no
			// depth limit.
			roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);

		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}

		return roles;
	}

	/**
	 * Creates a role when roleDetails has no ROLE_ID and updates it otherwise. The same JSON
	 * object is enriched in place with category, audit action, id and MANAGED_ON before going to
	 * the audit writer. ROLE_NAME and an ACTIONS array of action ids must be present, since both
	 * are read with throwing getters.
	 */
	public static void createOrUpdateRole(JSONObject roleDetails) throws Exception {
		
		roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);
		if(roleDetails.has("ROLE_ID")) {
			
			roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
			roleDetails.put("MODIFIED_TIME", System.currentTimeMillis());
			Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), 0);
			// Only the ADSRoles row is updated from the JSON here; grants are rewritten below for
			// both branches.
			CommonUtil.updateRow("ADSRoles", crit, roleDetails);
		}else {
			// addJSONToTable returns the generated key, which is stored back so every later step
			// can read ROLE_ID whichever branch ran.
			roleDetails.put("ROLE_ID", CommonUtil.addJSONToTable("ADSRoles", "ROLE_ID", roleDetails));
			roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
		}

		WritableDataObject writableDo = new WritableDataObject();
		Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), 0);
		// Grants are replaced, not merged: all existing rows for this role are deleted and one row
		// is inserted per entry in ACTIONS, so an empty ACTIONS array leaves the role with no
		// actions.
		CommonUtil.getPersistence().delete(crit);
		JSONArray actions = roleDetails.getJSONArray("ACTIONS");
		for(int i = 0; i < actions.length(); i++)
		{
			Row roleVsActions = new Row("ADSRoleVsActions");
			roleVsActions.set("ROLE_ID", roleDetails.getLong("ROLE_ID"));
			roleVsActions.set("ACTION_ID", actions.getLong(i));
			writableDo.addRow(roleVsActions);
		}
		// The new grants must be stored before updateRoleVsTabs runs, because that method derives
		// tabs and menus by reading ADSRoleVsActions.
		CommonUtil.getPersistence().update(writableDo);

		// getLong also parses a numeric string, so this rewrites ROLE_ID as a long value before
		// the audit entry is built.
		roleDetails.put("ROLE_ID", roleDetails.getLong("ROLE_ID"));
		// The user ids fetched here are reused for the cache flush below, so that flush targets
		// the same users whose auth objects are rebuilt.
		List<Long> userIds = RoleHandler.getAssociatedUserIds(roleDetails.getLong("ROLE_ID"));
		HDTAuthObject.reinitHDTAuthObject(userIds);
		updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));
		roleDetails.put("MANAGED_ON", roleDetails.getString("ROLE_NAME"));
		HDTAuditHandler.updateHDDAudit(roleDetails, true);
		if(roleDetails.get("AUDIT_ACTION_ID") == HDTAuditHandler.MODIFIED) {
			DashboardHandler.invalidateGraphCachesForUsers(userIds);			
		}
	}

	/**
	 * Refuses to delete a role that still has any associated user, throwing an Exception whose
	 * message is an i18n key rather than text. Otherwise it deletes the ADSRoles row for the id.
	 */
	public static void deleteRole(Long roleId) throws Exception{
			JSONArray technicians = RoleHandler.getAssociatedUsers(roleId);
			if(technicians.length() > 0) {
				throw new Exception("o365.delegation.hdt_role.cant_delete_role");
			}

			Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
			CommonUtil.getPersistence().delete(crit);
	}

	/**
	 * Delegates with the default resource bundle, so descriptions are localized in the default
	 * language.
	 */
	public static JSONObject getRoleSettings(Long roleId) throws Exception {
		return getRoleSettings(roleId, HDTAuthHandler.getDefaultADSResourceBundle());
	}
		
	/**
	 * Builds {ROLE_DETAILS, IS_SUPER_ADMIN, READ_ONLY, ACTIONS} for one role. The role row must
	 * exist, because the first row of the lookup is dereferenced directly.
	 */
	public static JSONObject getRoleSettings(Long roleId, ADSResourceBundle rb) throws Exception {
	
		JSONObject roleDetails = new JSONObject();
			Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
			Row row = dO.getFirstRow("ADSRoles");
			JSONObject role = row.getAsJSON();

			// The stored description is a resource key and is replaced by its localized text;
			// putOpt leaves the key out if the lookup yields null.
			role.putOpt("role_description", rb.getString(role.optString("role_description")) );
			
			roleDetails.put("ROLE_DETAILS", role);
			boolean isSuperAdmin = isSuperAdminRole(roleId);
			roleDetails.put("IS_SUPER_ADMIN", isSuperAdmin);
			// READ_ONLY is true when the role is named Operator Extended in any letter case, the
			// same name assertNotReadOnlyRole rejects.
			roleDetails.put("READ_ONLY", "Operator Extended".equalsIgnoreCase(row.get("ROLE_NAME").toString()));
			
			if(isSuperAdmin) {
				// A super admin role is reported with every action id in ADSActions, whatever
				// grant rows it has stored.
				roleDetails.put("ACTIONS", new JSONArray(DBUtil.getColumnValuesAsArray("ADSActions", "ACTION_ID", (Criteria) null)));
			} else {
			
				// Other roles report exactly their ADSRoleVsActions ids, in the order the rows
				// come back.
				JSONArray actions = new JSONArray();

				crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
				dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
				
				Iterator itr = dO.getRows("ADSRoleVsActions");
				while(itr.hasNext()) {
					row = (Row) itr.next();
					actions.put(row.get("ACTION_ID"));
				}
				roleDetails.put("ACTIONS", actions);
			}
		
		return roleDetails;
	}

	/**
	 * Recomputes the O365RoleVsTab and O365RoleVsLHSMenu rows for a role from its granted actions.
	 * Granted actions of type TAB are matched to O365Tabs by TAB_NAME, and those of type LHS_MENU
	 * to O365LHSPanelMenus by MENU_NAME. A link therefore forms only when ACTION_NAME equals the
	 * tab or menu name.
	 */
	public static void updateRoleVsTabs(Long roleId) throws Exception{
		WritableDataObject writableDo = new WritableDataObject();
		
		Criteria crit = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, 0);
		// Old tab rows are deleted up front, while new rows are collected in writableDo and
		// written only at the end together with the menu rows.
		CommonUtil.getPersistence().delete(crit);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The two joins connect each action to its grant rows and to its type name, so the
		// criteria below can filter on role and type in one query.
		query.addJoin(new Join("ADSActions", "ADSRoleVsActions",new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));  
		query.addJoin(new Join("ADSActions", "ADSActionTypes",new String[] {"ACTION_TYPE_ID"}, new String[] {"TYPE_ID"}, 2));  
		
		crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"),"TAB", 0));
		query.setCriteria(crit);
		ArrayList selectedTabs = new ArrayList();
		DataObject dO = CommonUtil.getPersistence().get(query);
		
		Iterator itr = dO.getRows("ADSActions");
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			selectedTabs.add(row.get("ACTION_NAME"));
		}
		
		// The ACTION_NAMEs collected above are matched against TAB_NAME to find the tab ids to
		// link to the role.
		crit = new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), selectedTabs.toArray(), 8);
		dO = CommonUtil.getPersistence().get("O365Tabs", crit);
		
		Iterator itr1 = dO.getRows("O365Tabs");
		while(itr1.hasNext()) {
			Row row = (Row) itr1.next();
			Row roleVsTab = new Row("O365RoleVsTab");
			roleVsTab.set("ROLE_ID",roleId);
			roleVsTab.set("TAB_ID",row.get("TAB_ID"));
			writableDo.addRow(roleVsTab);

		}
		
		//LHS Menu processing
		crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"),"LHS_MENU", 0));
		// The same query object is reused: setCriteria replaces the TAB filter while the joins
		// stay, so this run returns the role's LHS_MENU actions.
		query.setCriteria(crit);
		dO = CommonUtil.getPersistence().get(query);
		
		ArrayList delegatedLHS = new ArrayList();
		
		Iterator itr2 = dO.getRows("ADSActions");
		while(itr2.hasNext()) {
			Row row = (Row) itr2.next();
			String tab = row.get("ACTION_NAME").toString();
			delegatedLHS.add(tab);
		}
		
		Criteria deleteCrit = new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"), roleId, 0);
		
		// Menu rows are deleted here rather than at the start, but still before the single update
		// at the end, so the stored menus are the freshly derived set.
		CommonUtil.getPersistence().delete(deleteCrit);
		
		crit = new Criteria(Column.getColumn("O365LHSPanelMenus", "MENU_NAME"), delegatedLHS.toArray(), 8);
		dO = CommonUtil.getPersistence().get("O365LHSPanelMenus", crit);
		
		Iterator itr3 = dO.getRows("O365LHSPanelMenus");
		while(itr3.hasNext()) {
			Row row = (Row) itr3.next();
			Row roleVsMenu = new Row("O365RoleVsLHSMenu");
			roleVsMenu.set("ROLE_ID",roleId);
			roleVsMenu.set("MENU_ID",row.get("MENU_ID"));
			writableDo.addRow(roleVsMenu);

		}
		
		// One update inserts both the tab rows and the menu rows.
		CommonUtil.getPersistence().update(writableDo);
	
	}
	
	
	/**
	 * Clones a role under the ROLE_NAME from the request, copying the description and granted
	 * action ids of the source role given by ROLE_ID. No ROLE_ID is put into the new JSON, so
	 * createOrUpdateRole takes its create path and also rebuilds tabs, menus and the audit entry
	 * for the copy.
	 */
	public static void copyRole(JSONObject requestDetails) throws Exception {

		JSONObject roleDetails = new JSONObject();

		String roleName = requestDetails.getString("ROLE_NAME");
		Long roleId = requestDetails.getLong("ROLE_ID");

		//Get role details of the role to be cloned
		Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
		DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);

		Row row = dO.getFirstRow("ADSRoles");
		roleDetails.put("ROLE_NAME", roleName);
		roleDetails.put("ROLE_DESCRIPTION",row.get("ROLE_DESCRIPTION"));
		// CREATION_TIME is set to now; the source role's times are not copied.
		roleDetails.put("CREATION_TIME",System.currentTimeMillis());

		//Get delegated actions of the role to be cloned
		crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
		dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
		JSONArray actions = new JSONArray();
		Iterator itr = dO.getRows("ADSRoleVsActions");
		while(itr.hasNext()) {
			row = (Row) itr.next();
			actions.put(row.get("ACTION_ID"));
		}

		roleDetails.put("ACTIONS", actions);

		createOrUpdateRole(roleDetails);
	}
	
	public static JSONObject getRoleDetails(JSONObject requestDetails) {
		return getRoleDetails(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Returns one page of roles as {NAVIGATION, ROLES, EXPORT_DETAILS}, optionally filtered by
	 * role name and by the first name of an assigned user. Paging inputs arrive as strings, and a
	 * PAGE_NAVIGATION of -1 asks for the last page. Any exception is logged and the object built
	 * so far is returned, possibly empty.
	 */
	public static JSONObject getRoleDetails(JSONObject requestDetails, ADSResourceBundle rb) {

		JSONArray roles = null;
		JSONObject dataModel = null;

		try {

			dataModel = new JSONObject();
			int recPerPage = 25;
			int pageNav = 1;
			int startCount = 0;
			int endCount = 0;

			// A zero RECORDS_PER_PAGE makes the division below throw ArithmeticException, which
			// the catch logs, leaving an empty result object.
			recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(
					requestDetails.getString("RECORDS_PER_PAGE")
					) : 25;
					pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(
							requestDetails.getString("PAGE_NAVIGATION")
							) : 1;
					boolean sortType = requestDetails.optBoolean("SORT_TYPE");
					Criteria crit = null;
					JSONObject roleObject = requestDetails.has("ROLE_DETAILS")
							? requestDetails.getJSONObject("ROLE_DETAILS") : null;

							if (roleObject != null && roleObject.has("ROLE_NAME")
									&& !roleObject.getString("ROLE_NAME").equals("")) {

								crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"),
										roleObject.getString("ROLE_NAME"), 12, false);
							}
							String userName = roleObject != null ? roleObject.optString("USER_NAME", "") : "";

							SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));

							query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
							// A user-name filter adds joins from roles through
							// O365DelegatedVTenants to AAAUser and matches AAAUser.FIRST_NAME; it
							// is ANDed with any role-name filter.
							if (!userName.equals("")) {
								query.addJoin(
										new Join(
												"ADSRoles", "O365DelegatedVTenants",
												new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2
												)
										);
								query.addJoin(
										new Join(
												"O365DelegatedVTenants", "AAAUser", new String[] { "USER_ID" },
												new String[] { "USER_ID" }, 2
												)
										);
								Criteria c = new Criteria(Column.getColumn("AAAUser", "FIRST_NAME"), userName,
										12, false);
								if(crit != null) {
									crit = crit.and(c);
								}
								else {
									crit = c;
								}
							}
							
							// The joins can yield one row per matching user for the same role, so
							// distinct keeps each role once in both the count and the page.
							query.setDistinct(true);
							query.setCriteria(crit);
							// The count is taken before the range is set, so totalCount covers all
							// pages.
							int totalCount = DBUtil.getQueryResultCount(query);
							int maxPageNav = totalCount / recPerPage;
							// For the last page, 60 roles at 25 per page give maxPageNav 2 with
							// remainder 10, so page 3; 50 roles give exactly page 2.
							if (pageNav == -1) {
								if ((totalCount % recPerPage) == 0) {
									pageNav = maxPageNav;
								} else {
									pageNav = maxPageNav + 1;
								}
							}
							// Gives the 1-based first row of the page: page 3 at 25 per page
							// starts at 25*3 - 25 + 1 = 51.
							startCount = (1 + (recPerPage * pageNav)) - recPerPage;

							// Export requests override the page window: EXPORT_START_COUNT becomes
							// the start row and EXPORT_END_COUNT the row count passed to Range.
							if (requestDetails.has("EXPORT_START_COUNT")) {
								startCount = requestDetails.getInt("EXPORT_START_COUNT");
								recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
							}

							query.setRange(new Range(startCount, recPerPage));
							SortColumn sortCol = new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), sortType);
							query.addSortColumn(sortCol);
							DataObject dObj = CommonUtil.getPersistence().get(query);

							// When the page has no rows, roles stays null. Because org.json drops
							// a key put with a null value, ROLES is then absent from the result,
							// which the export loop uses to stop.
							if (!dObj.isEmpty()) {
								roles = new JSONArray();
								Iterator techRows = dObj.getRows("ADSRoles");

								while (techRows.hasNext()) {
									JSONObject roleDetails = new JSONObject();
									Row techRow = (Row) techRows.next();

									Long roleId = (Long) techRow.get("ROLE_ID");
									roleDetails.put("ROLE_ID", roleId);
									roleDetails.put("ROLE_NAME", techRow.get("ROLE_NAME"));
									// Null descriptions show as "-"; the others are treated as
									// resource keys and localized.
									roleDetails.put("ROLE_DESC", 
											techRow.get("ROLE_DESCRIPTION") != null ? rb.getString( techRow.get("ROLE_DESCRIPTION").toString()) : "-"
											);

									JSONArray technicians = RoleHandler.getAssociatedUsers(roleId,
											userName);
									roleDetails.put("TECHNICIANS", technicians);

									// With a user-name filter, roles with no technician matching
									// that name are dropped from the page, and endCount counts
									// only the roles kept.
									if (userName.equals("") || technicians.length() > 0) {
										roles.put(roleDetails);
										endCount++;
									}
								}
							}

							JSONObject navigation = new JSONObject();
							// END_COUNT is the page's base offset plus the roles actually kept:
							// page 3 with 10 kept roles at 25 per page gives 50 + 10 = 60. Both
							// counts are 0 when nothing matches.
							navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
							navigation.put("END_COUNT", totalCount < 1 ? 0
									: (recPerPage * pageNav) - recPerPage + endCount);
							navigation.put("TOTAL_COUNT", totalCount);
							navigation.put("RECORDS_PER_PAGE", recPerPage);
							navigation.put("PAGE_NAVIGATION", pageNav);
							navigation.put("SORT_TYPE", sortType);

							dataModel.put("NAVIGATION", navigation);
							dataModel.put("ROLES", roles);
							dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_ROLES"));
		}catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return dataModel;
	}

	public static boolean assertNotReadOnlyRole(Long roleId) throws DataAccessException, JSONException {
		return assertNotReadOnlyRole(roleId, HDTAuthHandler.getDefaultADSResourceBundle());
	}
		
	/**
	 * Returns true or throws IllegalStateException with a localized message, since super admin
	 * roles and the Operator Extended role may not be changed. The name check uses the framework
	 * RoleHandler's getRole, not the RoleHandler imported here.
	 */
	public static boolean assertNotReadOnlyRole(Long roleId, ADSResourceBundle rb) throws DataAccessException, JSONException {
		
		if(isSuperAdminRole(roleId)) {
			throw new IllegalStateException(rb.getString("o365.delegation.roles.super_admin_cant_change"));
		}

		if(com.calvodex.ads.fw.delegation.role.RoleHandler.getRole(roleId).getString("ROLE_NAME").equalsIgnoreCase("Operator Extended")) {
			throw new IllegalStateException(rb.getString("o365.delegation.roles.custom_role_cant_change"));
		}
		return true;
	}
	
	/**
	 * True when an ADSRoles row has both this ROLE_ID and the Super Admin name.
	 */
	public static boolean isSuperAdminRole(Long roleId) throws DataAccessException {
		
		Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, 0,false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0,false)); 

		DataObject dO = CommonUtil.getPersistence().get("ADSRoles",criteria);
		
		return dO.size("ADSRoles") > 0;
	}

	/**
	 * Throws an Exception whose message is an i18n key when an ADSRoles row already matches
	 * roleName, and otherwise returns false, so callers never receive true.
	 */
	public static boolean isRoleNamePresent(String roleName) throws Exception{
		DataObject dO = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0,false));
		if (dO.size("ADSRoles") > 0 ) {
			throw new Exception("o365.delegation.hdt_roles.role_name_present");
		}
		return false;
	}
	
	public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth,
			int toDepth) throws JSONException, DataAccessException {
		return getActionsHierarchy(dObj, menuTable, menuId, currentDepth, toDepth,
				HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Recursively builds a tree by filtering rows already held in dObj. Each node copies the row's
	 * non-null columns, with DISPLAY_NAME replaced by its localized text. It also gets LEVEL, its
	 * depth from the start, and DEPTH, the height of its subtree. Returns null, not an empty
	 * array, when no row has menuId as its parent.
	 */
	public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth,
			int toDepth, ADSResourceBundle rb) throws JSONException, DataAccessException {
		JSONArray fLMenus = null;

		// A null menuId selects top-level rows. Child order follows the order of rows in dObj,
		// which is why callers sort by PRIORITY first.
		Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, 0);
		
		// With ES enabled, a criterion on ACTION_NAME against ARCHIVE_SETTINGS is added at every
		// level of the walk.
		if(ProductHandler.isESEnabled) {
			fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "ACTION_NAME"), "ARCHIVE_SETTINGS", 1,false));
		}
		
		Iterator<Row> fLIt = (Iterator<Row>) dObj.getRows(menuTable, fLCrit);

		while (fLIt.hasNext()) {
			boolean hasSubMenu = false;
			JSONObject fLMDetails = new JSONObject();
			if (fLMenus == null) {
				fLMenus = new JSONArray();
			}
			Row fLR = fLIt.next();
			List<String> fLCs = fLR.getColumns();

			Long newMenuId = (Long) fLR.get("ACTION_ID");

			for (String column : fLCs) {
				if (fLR.get(column) != null)
				{
					if( column.equalsIgnoreCase("DISPLAY_NAME") )
					{
						fLMDetails.put( column, rb.getString((String)fLR.get(column)) );
					}
					else
					{
						fLMDetails.put(column, fLR.get(column));
					}
				}
			}

			// Recurses only when some row names this action as its parent and the depth limit
			// allows it. A toDepth of -1 means unlimited; with toDepth 2, calls at depth 0 and 1
			// recurse and depth 2 does not, so at most three levels result.
			if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId, 0)) != null
					&& (toDepth == -1 || currentDepth < toDepth)) {
				// The recursive call passes rb on, so every level uses the same resource bundle.
				JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, rb);
				if (subMenu != null && subMenu.length() > 0) {
					// DEPTH is the first child's DEPTH plus one, so a node whose children are
					// leaves gets 1 and its parent gets 2. If the recursion returns null or empty,
					// the node gets neither DEPTH nor SUB_MENU.
					if (subMenu.getJSONObject(0).has("DEPTH")) {
						fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH") + 1);
					} else {
						fLMDetails.put("DEPTH", 0);
					}
					fLMDetails.put("SUB_MENU", subMenu);
				}
			} else {
				fLMDetails.put("DEPTH", 0);
			}
			fLMDetails.put("LEVEL", currentDepth);
			fLMenus.put(fLMDetails);
		}
		return fLMenus;
	}
		
	/**
	 * Summarizes each role that passes the criteria on CREATION_TIME and MODIFIED_TIME as an
	 * object {roleName: [...]} built by getDelegatedActionsForMETrack. Roles whose summary is
	 * empty are left out, and on error the roles gathered so far are returned.
	 */
	public static JSONArray metrackRoleDetails(){
		JSONArray roles = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "CREATION_TIME"), Integer.valueOf(-1), 1);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "MODIFIED_TIME"), Long.valueOf(1143644047281L), 1));
			DataObject roleDo= CommonUtil.getPersistence().get("ADSRoles", criteria);
			if(roleDo.size("ADSRoles") > 0 ) {
				Iterator<Row> rolesIterator = roleDo.getRows("ADSRoles");
				while(rolesIterator.hasNext()){
					Row roleRow = rolesIterator.next();
					Long roleId =(Long) roleRow.get("ROLE_ID");
					JSONObject object = new JSONObject();
					JSONArray roleDetails = getDelegatedActionsForMETrack(roleId);
					if(roleDetails.length() > 0){
						object.put((String) roleRow.get("ROLE_NAME"),roleDetails);
						roles.put(object);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		
		return roles;
	}
	
	/**
	 * Flattens the role's granted actions to [{topAction: [names]}], with the tree cut at three
	 * levels. For each top-level action with children, the second-level names are listed, but a
	 * second-level action with its own children is replaced by those children's names. Top-level
	 * actions without children are skipped. For example, a top action T with a leaf child A and a
	 * child B that has children C and D yields {T: [A, C, D]}.
	 */
	private static JSONArray getDelegatedActionsForMETrack(Long roleId){
		JSONArray array = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			query.addJoin(new Join("ADSActions", "ADSRoleVsActions",new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
			query.addJoin(new Join("ADSRoleVsActions","ADSRoles" , new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
				
			query.setCriteria(new Criteria(Column.getColumn( "ADSRoles", "ROLE_ID"), roleId, 0));

			SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// When nothing is granted, the empty array is returned without building a tree.
			if(dObj.isEmpty()){
				return array;
			}
			dObj.sortRows("ADSActions", new SortColumn[]{sortCol});
			
			JSONArray roleDetails = getActionsHierarchy(dObj, "ADSActions", null, 0, 2);
			if(roleDetails == null) {
				return array;
			}
			for(int i=0; i<roleDetails.length(); i++){
				
				JSONObject roleDetail = roleDetails.getJSONObject(i);	
				
				if(roleDetail.has("SUB_MENU")) {
					JSONObject roleToAdd = new JSONObject();
					JSONArray subMenu1 = roleDetail.getJSONArray("SUB_MENU");
					JSONArray contents = new JSONArray();
					for(int j=0; j<subMenu1.length(); j++){
						JSONObject subObject1 = subMenu1.getJSONObject(j);
						if(subObject1.has("SUB_MENU")){
							JSONArray childArray = subObject1.getJSONArray("SUB_MENU");
							for(int k=0; k<childArray.length(); k++){
								contents.put(childArray.getJSONObject(k).getString("ACTION_NAME"));
							}
						}
						else {
							contents.put(subObject1.getString("ACTION_NAME"));
						}
					}
					roleToAdd.put(roleDetail.getString("ACTION_NAME"), contents);
					array.put(roleToAdd);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return array;
	}

	/**
	 * Supplies role-list rows to the exporter page by page, using the ExportConfig handed to
	 * onStart.
	 */
	public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig)
	{
		return new ExportInterface.DataProvider() {
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {

				ReportExporter reportExporter = exportConfig.getReportExporter();
				// Paging starts at page 1 and increments after each page. config is reused as the
				// getRoleDetails request, so its filters and sort apply to every page.
				config.put("PAGE_NAVIGATION",1);
				JSONArray roles = null;
				JSONObject details = null;
				do {
					details = HDTRoleHandler.getRoleDetails(config);
					// A missing ROLES key means the page was empty or the lookup failed. details
					// is set to null, and continue jumps to the loop condition, which then ends
					// the loop.
					if(!details.has("ROLES"))
					{
						details = null;
						continue;
					}
					roles = details.getJSONArray("ROLES");

					for(int i=0;i<roles.length();i++)
					{
						JSONObject role = roles.getJSONObject(i);

						Object vals[] = new Object[exportConfig.exportColumns.size()];
						for(ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns)
						{
							// USER_NAME is built from the role's technician list: ["a", "b"]
							// becomes "a, b", and an empty list becomes "-".
							if(exportColumn.columnName.equalsIgnoreCase("USER_NAME"))
							{
								JSONArray technicians = role.getJSONArray("TECHNICIANS");
								String technician = "";
								if(technicians.length() > 0)
								{
									for(int k=0; k < technicians.length()-1; k++)
									{
										technician = technician + technicians.getString(k) + ", ";
									}
									technician = technician + technicians.getString(technicians.length()-1);
								}
								else
								{
									technician = "-";
								}
								vals[exportColumn.columnIndex] = technician;
							}
							else
							{
								// Other export column names must match keys of the role JSON, such
								// as ROLE_ID, ROLE_NAME or ROLE_DESC, because get throws on a
								// missing key and aborts onStart. Each columnIndex must also be
								// below the number of export columns.
								vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
							}

						}
						reportExporter.onNext(vals);
					}
					config.put("PAGE_NAVIGATION",config.getInt("PAGE_NAVIGATION")+1);

				} while (roles != null && roles.length() != 0 &&  details != null && details.has("ROLES"));

				// onComplete runs only if the loop finishes without throwing.
				reportExporter.onComplete();
			}

			@Override
			public void onException(Exception e) {

				// Exceptions reported to the provider are only logged here.
				logger.log(Level.INFO,e.getMessage(),e);
			}
		};
	}
}
