/*
 * Manages delegation roles kept in ADSRoles and the actions each role grants in ADSRoleVsActions.
 * It reads the action tree, creates, updates, copies and deletes roles, and lists roles page by
 * page for the UI and for exports. Saving a role follows a fixed order: rewrite its action rows,
 * reinitialise auth objects for users holding the role, rebuild the tab and left-menu rows from
 * its TAB and LHS_MENU actions in updateRoleVsTabs, then write an audit entry. getActionsHierarchy
 * turns a flat DataObject of actions into nested JSON by following PARENT_ACTION_ID; both the
 * settings view and the metrack summary use it. The export provider calls getRoleDetails once per
 * page, advancing PAGE_NAVIGATION in the shared config object.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HDTRoleHandler
{
    /**
     * Name matched by isSuperAdminRole; a role with this name and the given id is treated as
     * holding every action.
     */
    public static final String SUPER_ADMIN = "Super Admin";

    /**
     * Builds the complete action tree for the role editor. It nests from the root rows (null
     * parent) with no depth limit (-1). On any exception the stack trace is printed and whatever
     * roles holds at that point is returned.
     */
    public static JSONArray getRoleSettings()
    {
        JSONArray roles = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The deprecated id list comes from the current auth object, and the two filters are
            // joined with and. Both comparators are passed as raw codes.
            query.setCriteria(new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), HDTAuthHandler.getAuthObject().deprecatedActionIds.toArray(), 9).and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "SKYPE_USER_ACTIVITIES", 1)));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // Sorting is done in memory on the loaded DataObject, not in the query. Because of
            // this, getRows in getActionsHierarchy returns siblings in ascending PRIORITY order.
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});

            roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return roles;
    }

    /**
     * Whether ROLE_ID is present decides update or create. The same roleDetails object is filled
     * in place with CATEGORY_ID, AUDIT_ACTION_ID, ROLE_ID and MANAGED_ON, and then handed to the
     * audit handler. The caller must supply ACTIONS as an array of action ids and ROLE_NAME as a
     * string.
     */
    public static void createOrUpdateRole(JSONObject roleDetails) throws Exception
    {
        roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);
        if (roleDetails.has("ROLE_ID"))
        {
            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
            roleDetails.put("MODIFIED_TIME", System.currentTimeMillis());
            Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), QueryConstants.EQUAL);
            // The whole JSON object, including the audit keys added above, is passed to updateRow
            // for the matching role.
            CommonUtil.updateRow("ADSRoles", crit, roleDetails);
        }
        else
        {
            // The value returned by addJSONToTable is stored as ROLE_ID. It is read back with
            // getLong below, so the rest of the method runs the same way for new and existing
            // roles.
            roleDetails.put("ROLE_ID", CommonUtil.addJSONToTable("ADSRoles", "ROLE_ID", roleDetails));
            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
        }
        WritableDataObject writableDo = new WritableDataObject();

        Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), QueryConstants.EQUAL);
        // All existing grants for the role are deleted first, so the ACTIONS list replaces the old
        // grants rather than merging with them. An empty ACTIONS array leaves the role with no
        // actions.
        CommonUtil.getPersistence().delete(crit);

        JSONArray actions = roleDetails.getJSONArray("ACTIONS");
        for (int i = 0; i < actions.length(); i++)
        {
            Row roleVsActions = new Row("ADSRoleVsActions");
            roleVsActions.set("ROLE_ID", roleDetails.getLong("ROLE_ID"));
            roleVsActions.set("ACTION_ID", actions.getLong(i));
            writableDo.addRow(roleVsActions);
        }
        // Every new grant row collected above is written in a single update call.
        CommonUtil.getPersistence().update(writableDo);

        // Re-putting through getLong normalises the id to a long. For example, a request carrying
        // ROLE_ID "5" as a string ends up holding the number 5 for the audit entry.
        roleDetails.put("ROLE_ID", roleDetails.getLong("ROLE_ID"));
        List<Long> userIds = RoleHandler.getAssociatedUserIds(roleDetails.getLong("ROLE_ID"));
        HDTAuthObject.reinitHDTAuthObject(userIds); // Reinitialize the Auth object for the IA's associated with this role
        // This runs after the grants are saved because updateRoleVsTabs reads them back from
        // ADSRoleVsActions.
        updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));

        // The audit entry records the role name as the managed object.
        roleDetails.put("MANAGED_ON", roleDetails.getString("ROLE_NAME"));
        HDTAuditHandler.updateHDDAudit(roleDetails, true);
    }

    /**
     * Deletes the role only when no users are assigned to it; otherwise it throws, and the message
     * is a resource key rather than display text. Only ADSRoles rows matching the id are deleted
     * here.
     */
    public static void deleteRole(Long roleId) throws Exception
    {
        JSONArray technicians = new JSONArray(RoleHandler.getAssociatedUsers(roleId));

        if (technicians.length() > 0)
        {
            throw new Exception("o365.delegation.hdt_role.cant_delete_role");
        }

        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
    }

    /**
     * Returns the raw role row under ROLE_DETAILS, the IS_SUPER_ADMIN flag, and the granted action
     * ids under ACTIONS.
     */
    public static JSONObject getRoleSettings(Long roleId) throws Exception
    {
        JSONObject roleDetails = new JSONObject();

        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
        Row row = dO.getFirstRow("ADSRoles");
        roleDetails.put("ROLE_DETAILS", row.getAsJSON());

        boolean isSuperAdmin = isSuperAdminRole(roleId);
        roleDetails.put("IS_SUPER_ADMIN", isSuperAdmin);

        if (isSuperAdmin)
        {
            // The super admin role reports every ACTION_ID in ADSActions, whatever grant rows are
            // stored for it.
            roleDetails.put("ACTIONS", new JSONArray(DBUtil.getColumnValuesAsArray("ADSActions", "ACTION_ID", (Criteria) null)));
        }
        else
        {
            JSONArray actions = new JSONArray();
            crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
            Iterator itr = dO.getRows("ADSRoleVsActions");
            while (itr.hasNext())
            {
                row = (Row) itr.next();
                actions.put(row.get("ACTION_ID"));
            }
            roleDetails.put("ACTIONS", actions);
        }
        return roleDetails;
    }

    /**
     * Rebuilds the derived O365RoleVsTab and O365RoleVsLHSMenu rows from the role's current
     * grants. Granted actions of type TAB are matched by ACTION_NAME to O365Tabs.TAB_NAME. Actions
     * of type LHS_MENU are matched to O365LHSPanelMenus.MENU_NAME. For example, if role 7 is
     * granted an action named Reports of type TAB and one named Audit of type LHS_MENU, it gets
     * the TAB_ID of the tab named Reports and the MENU_ID of the menu named Audit.
     */
    public static void updateRoleVsTabs(Long roleId) throws Exception
    {
        WritableDataObject writableDo = new WritableDataObject();

        Criteria crit = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The first join limits the result to actions granted to some role; the criteria below
        // narrow it to this role.
        query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        // The second join supplies TYPE_NAME, which separates tab actions from menu actions.
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));
        query.setCriteria(crit);
        ArrayList<Object> selectedTabs = new ArrayList<Object>();
        DataObject dO = CommonUtil.getPersistence().get(query);
        Iterator itr = dO.getRows("ADSActions");
        while (itr.hasNext())
        {
            Row row = (Row) itr.next();
            selectedTabs.add(row.get("ACTION_NAME"));
        }

        // Action names become the IN list used to look up tab ids by name.
        crit = new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), selectedTabs.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365Tabs", crit);

        Iterator itr1 = dO.getRows("O365Tabs");

        while (itr1.hasNext())
        {
            Row row = (Row) itr1.next();

            Row roleVsTab = new Row("O365RoleVsTab");
            roleVsTab.set("ROLE_ID", roleId);
            roleVsTab.set("TAB_ID", row.get("TAB_ID"));

            // Rows are only collected here and written together at the end, after both deletes
            // have run.
            writableDo.addRow(roleVsTab);
        }

        // Same query, now for the delegated LHS menus
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        // The same query object, with its select columns and joins, is reused; only the type
        // filter changes.
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "LHS_MENU", QueryConstants.EQUAL));
        query.setCriteria(crit);
        dO = CommonUtil.getPersistence().get(query);
        ArrayList<String> delegatedLHS = new ArrayList<String>();
        Iterator itr2 = dO.getRows("ADSActions");
        while (itr2.hasNext())
        {
            Row row = (Row) itr2.next();
            String tab = row.get("ACTION_NAME").toString();
            delegatedLHS.add(tab);
        }

        Criteria deleteCrit = new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        // Old menu rows are removed before the single update below, just as the old tab rows were
        // removed at the start. The inserts therefore replace the previous rows.
        CommonUtil.getPersistence().delete(deleteCrit);

        crit = new Criteria(Column.getColumn("O365LHSPanelMenus", "MENU_NAME"), delegatedLHS.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365LHSPanelMenus", crit);

        Iterator itr3 = dO.getRows("O365LHSPanelMenus");

        while (itr3.hasNext())
        {
            Row row = (Row) itr3.next();

            Row roleVsMenu = new Row("O365RoleVsLHSMenu");
            roleVsMenu.set("ROLE_ID", roleId);
            roleVsMenu.set("MENU_ID", row.get("MENU_ID"));

            writableDo.addRow(roleVsMenu);
        }
        // Tab and menu rows are inserted together in one update.
        CommonUtil.getPersistence().update(writableDo);
    }

    /**
     * Copies a role under the new ROLE_NAME. The copy takes the source's description, the current
     * time as CREATION_TIME, and the source's granted action ids. It then calls createOrUpdateRole
     * without a ROLE_ID, so the create branch runs and the copy gets its own grants, tab rows,
     * menu rows and audit entry.
     */
    public static void copyRole(JSONObject requestDetails) throws Exception
    {
        JSONObject roleDetails = new JSONObject();
        String roleName = requestDetails.getString("ROLE_NAME");
        Long roleId = requestDetails.getLong("ROLE_ID");

        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
        Row row = dO.getFirstRow("ADSRoles");

        roleDetails.put("ROLE_NAME", roleName);
        roleDetails.put("ROLE_DESCRIPTION", row.get("ROLE_DESCRIPTION"));
        roleDetails.put("CREATION_TIME", System.currentTimeMillis());

        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
        JSONArray actions = new JSONArray();

        Iterator itr = dO.getRows("ADSRoleVsActions");
        while (itr.hasNext())
        {
            row = (Row) itr.next();
            actions.put(row.get("ACTION_ID"));
        }

        roleDetails.put("ACTIONS", actions);

        createOrUpdateRole(roleDetails);
    }

    /**
     * Returns one page of roles with navigation data. Page size and page number arrive as strings
     * and are parsed; they default to 10 and 1. ROLE_DETAILS can filter by ROLE_NAME and by
     * USER_NAME, and the USER_NAME filter is matched against the FIRST_NAME of assigned users.
     * Exceptions are printed, and the dataModel built so far is returned.
     */
    public static JSONObject getRoleDetails(JSONObject requestDetails)
    {
        JSONArray roles = null;
        JSONObject dataModel = null;
        try
        {
            dataModel = new JSONObject();
            int recPerPage = 10;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;

            recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 10;
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;

            boolean sortType = requestDetails.optBoolean("SORT_TYPE");
            Criteria crit = null;
            JSONObject roleObject = requestDetails.has("ROLE_DETAILS") ? requestDetails.getJSONObject("ROLE_DETAILS") : null;
            if (roleObject != null && roleObject.has("ROLE_NAME") && !roleObject.getString("ROLE_NAME").equals(""))
            {
                crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleObject.getString("ROLE_NAME"), 12, false);
            }
            String userName = roleObject != null ? roleObject.optString("USER_NAME", "") : "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));

            if(!userName.equals(""))
            {
                // These joins run only for a user filter; they reach user names through the
                // delegated-roles link table.
                query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AAAUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                Criteria c = new Criteria(Column.getColumn("AAAUser", "FIRST_NAME"), userName, 12, false);
                if(crit != null)
                {
                    crit = crit.and(c);
                }
                else
                {
                    crit = c;
                }
            }

            // Distinct keeps a role from appearing once per matching user when the user joins are
            // present.
            query.setDistinct(true);
            query.setCriteria(crit);
            int totalCount = DBUtil.getQueryResultCount(query);
            // Integer division gives the number of full pages. With 23 roles and 10 per page this
            // is 2.
            int maxPageNav = totalCount / recPerPage;

            // A page of -1 means the last page. With 23 roles the remainder 3 makes it page 3;
            // with exactly 20 roles it stays page 2.
            if (pageNav == -1)
            {
                if (totalCount % recPerPage == 0)
                {
                    pageNav = maxPageNav;
                }
                else
                {
                    pageNav = maxPageNav + 1;
                }
            }
            // This is the 1-based first row of the page: (pageNav - 1) * recPerPage + 1. For page
            // 3 with 10 per page it is 21.
            startCount = (1 + (recPerPage * pageNav - recPerPage));

            // Exports override the computed window. EXPORT_START_COUNT becomes the first row and
            // EXPORT_END_COUNT becomes the range size.
            if (requestDetails.has("EXPORT_START_COUNT"))
            {
                startCount = requestDetails.getInt("EXPORT_START_COUNT");
                recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
            }

            // Range takes a start row and a row count, not an end row.
            query.setRange(new Range(startCount, recPerPage));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), sortType);
            query.addSortColumn(sortCol);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty())
            {
                roles = new JSONArray();
                Iterator techRows = dObj.getRows("ADSRoles");
                while (techRows.hasNext())
                {
                    JSONObject roleDetails = new JSONObject();
                    Row techRow = (Row) techRows.next();
                    Long roleId = (Long) techRow.get("ROLE_ID");
                    roleDetails.put("ROLE_ID", roleId);
                    roleDetails.put("ROLE_NAME", techRow.get("ROLE_NAME"));
                    roleDetails.put("ROLE_DESC", techRow.get("ROLE_DESCRIPTION"));

                    // Technicians are listed with the same user-name filter. When that filter is
                    // set, a role with no matching technicians is skipped and not counted.
                    JSONArray technicians = new JSONArray(RoleHandler.getAssociatedUsers(roleId, userName));
                    roleDetails.put("TECHNICIANS", technicians);

                    if(!userName.equals("") && technicians.length() <= 0)
                    {
                        continue;
                    }

                    roles.put(roleDetails);
                    // endCount counts only the roles actually added to this page.
                    endCount++;
                }
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            // END_COUNT is the page offset plus the rows added. Page 3 at 10 per page with 3 rows
            // gives 20 + 3 = 23, and an empty table gives 0.
            navigation.put("END_COUNT", (totalCount < 1 ? 0 : ((recPerPage * pageNav - recPerPage) + endCount)));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            navigation.put("SORT_TYPE", sortType);
            dataModel.put("NAVIGATION", navigation);
            // When the query returned no rows, roles is still null. org.json's put with a null
            // value leaves ROLES absent, which the export loop relies on to stop.
            dataModel.put("ROLES", roles);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_ROLES"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;
    }

    /**
     * Uses the default resource bundle for the error text.
     */
    public static boolean assertNotSuperAdminRole(Long roleId) throws DataAccessException {
        return assertNotSuperAdminRole(roleId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Throws IllegalStateException with a localised message for the super admin role. Otherwise it
     * returns true, so it can be used inside conditions.
     */
    public static boolean assertNotSuperAdminRole(Long roleId, ADSResourceBundle rb) throws DataAccessException {
        if(isSuperAdminRole(roleId)){
            throw new IllegalStateException(rb.getString("o365.delegation.roles.super_admin_cant_change"));
        }
        return true;
    }

	public static boolean assertNotReadOnlyRole(Long roleId) throws DataAccessException, JSONException {
		return assertNotReadOnlyRole(roleId, HDTAuthHandler.getDefaultADSResourceBundle());
	}
		
	/**
	 * Besides super admin, this also rejects the role named Operator Extended, compared ignoring
	 * case, with a separate localised message.
	 */
	public static boolean assertNotReadOnlyRole(Long roleId, ADSResourceBundle rb) throws DataAccessException, JSONException {
		
		if(isSuperAdminRole(roleId)) {
			throw new IllegalStateException(rb.getString("o365.delegation.roles.super_admin_cant_change"));
		}

		if(String.valueOf(CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL)).getFirstRow("ADSRoles").get("ROLE_NAME")).equalsIgnoreCase("Operator Extended")) {
			throw new IllegalStateException(rb.getString("o365.delegation.roles.custom_role_cant_change"));
		}
		return true;
	}

    /**
     * True only when the row with this id is also named Super Admin; a different role with the
     * same id criteria does not match.
     */
    public static boolean isSuperAdminRole(Long roleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL,false);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL,false));

        DataObject dO = CommonUtil.getPersistence().get("ADSRoles",criteria);

        return dO.size("ADSRoles") > 0;
    }

    /**
     * Never returns true. If the name already exists it throws with a resource key as the message,
     * and otherwise it returns false.
     */
    public static boolean isRoleNamePresent(String roleName) throws Exception
    {
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL,false));
        if(dO.size("ADSRoles")>0)
        	throw new Exception("o365.delegation.hdt_roles.role_name_present");
        else
            return false;
    }

    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth) throws JSONException, DataAccessException {
        return getActionsHierarchy(dObj,menuTable,menuId,currentDepth,toDepth,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Recursively nests the already loaded rows of menuTable under menuId, where null selects the
     * root rows. Each node copies its non-null columns, translating DISPLAY_NAME through rb. LEVEL
     * is the depth from the starting call. toDepth -1 means no limit; otherwise children are
     * expanded only while currentDepth < toDepth. Returns null, not an empty array, when no row
     * has this parent.
     */
    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, ADSResourceBundle rb) throws JSONException, DataAccessException
    {
        JSONArray fLMenus = null;

        // The criteria filter the rows already in dObj; no new database query runs.
        Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, QueryConstants.EQUAL);


        Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
        while (fLIt.hasNext())
        {

            boolean hasSubMenu = false;
            JSONObject fLMDetails = new JSONObject();

            if (fLMenus == null)
            {
                fLMenus = new JSONArray();
            }

            Row fLR = fLIt.next();
            List<String> fLCs = fLR.getColumns();

            Long newMenuId = (Long) fLR.get("ACTION_ID");

            for (String column : fLCs)
            {
                if (fLR.get(column) != null)
                {
                    if (column.equalsIgnoreCase("DISPLAY_NAME")){
                        fLMDetails.put(column, rb.getString((String) fLR.get(column)));
                    }else{
                        fLMDetails.put(column, fLR.get(column));
                    }

                }
            }
            // Recursion happens only when at least one row has this action as its parent and the
            // depth limit allows it. With toDepth 2, rows at level 2 become leaves even if they
            // have children.
            if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId,
                    QueryConstants.EQUAL)) != null && (toDepth == -1 || currentDepth < toDepth))
            {
                // Nested levels are built with the same resource bundle, rb.
                JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, rb);
                if (subMenu != null && subMenu.length() > 0)
                {
                    // DEPTH is the subtree height taken from the first child only. A node whose
                    // first child is a leaf gets 1, and its parent gets 2.
                    if (subMenu.getJSONObject(0).has("DEPTH"))
                    {
                        fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH") + 1);
                    }
                    else
                    {
                        // Falls back to 0 when the first child carries no DEPTH.
                        fLMDetails.put("DEPTH", 0);
                    }

                    fLMDetails.put("SUB_MENU", subMenu);
                }
            }
            else
            {
                // Leaves, and nodes cut off by the depth limit, get DEPTH 0.
                fLMDetails.put("DEPTH", 0);
            }

            fLMDetails.put("LEVEL", currentDepth);
            fLMenus.put(fLMDetails);
        }

        return fLMenus;
    }

    /**
     * Summarises granted actions per role for the metrack report. Roles are selected by
     * CREATION_TIME and MODIFIED_TIME, each against a fixed value with raw comparator code 1. The
     * result is an array of single-key objects mapping a role name to its summary. Roles whose
     * summary is empty are left out, and on an exception the roles gathered so far are returned.
     */
    public static JSONArray metrackRoleDetails()
	{
        JSONArray roles = new JSONArray();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "CREATION_TIME"), -1, 1);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "MODIFIED_TIME"), 1143644047281L, 1));
            DataObject roleDo = CommonUtil.getPersistence().get("ADSRoles", criteria);

            if(roleDo.size("ADSRoles") > 0)
            {
                Iterator<Row> rolesIterator = roleDo.getRows("ADSRoles");
                while(rolesIterator.hasNext())
                {
                    Row roleRow = rolesIterator.next();
                    Long roleId = (Long) roleRow.get("ROLE_ID");

                    JSONObject object = new JSONObject();
                    JSONArray roleDetails = getDelegatedActionsForMETrack(roleId);

                    if(roleDetails.length() > 0)
                    {
                        object.put((String)roleRow.get("ROLE_NAME"), roleDetails);
                        roles.put(object);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return roles;
	}

    /**
     * Builds a tree, at most three levels deep (levels 0 to 2), from the role's granted actions.
     * Only granted actions with a null parent start it. For each top-level action with children,
     * the second level is flattened into a list of names. A child with no children contributes its
     * own ACTION_NAME; otherwise its children's names are used in its place. For example,
     * top-level A with leaf B and with C having children D and E yields {"A":["B","D","E"]}.
     * Top-level actions without children are dropped.
     */
    private static JSONArray getDelegatedActionsForMETrack(Long roleId)
	{
        JSONArray array = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});

            JSONArray roleDetails = getActionsHierarchy(dObj, "ADSActions", null, 0, 2);

            for(int i = 0; i < roleDetails.length(); i++)
            {
                JSONObject roleDetail = roleDetails.getJSONObject(i);
                if(roleDetail.has("SUB_MENU"))
                {
                    JSONObject roleToAdd = new JSONObject();

                    JSONArray subMenu1 = roleDetail.getJSONArray("SUB_MENU");
                    JSONArray contents = new JSONArray();
                    for(int j = 0; j < subMenu1.length(); j++)
                    {
                        JSONObject subObject1 = subMenu1.getJSONObject(j);
                        if(subObject1.has("SUB_MENU"))
                        {
                            JSONArray childArray = subObject1.getJSONArray("SUB_MENU");
                            for(int k = 0; k < childArray.length(); k++)
                            {
                                contents.put(childArray.getJSONObject(k).getString("ACTION_NAME"));
                            }
                        }
                        else
                        {
                            contents.put(subObject1.getString("ACTION_NAME"));
                        }
                    }
                    roleToAdd.put(roleDetail.getString("ACTION_NAME"), contents);
                    array.put(roleToAdd);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		return array;
	}

    /**
     * The returned provider reads and mutates config across pages. Each pass through the loop
     * requests the page named by PAGE_NAVIGATION and streams every role on it to the exporter.
     */
    public static ExportInterface.DataProvider getExportDataProvider(final JSONObject config, ReportExporter.ExportConfig exportConfig)
	{
		return new ExportInterface.DataProvider()
        {
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
			{
				ReportExporter reportExporter = exportConfig.getReportExporter();

				// Export always restarts at the first page, whatever page the caller was viewing.
				config.put("PAGE_NAVIGATION", 1);
				JSONArray roles = null;
				JSONObject details = null;

				do
                {
                    details = HDTRoleHandler.getRoleDetails(config);
                    if (details.has("ROLES"))
                    {
                        roles = details.getJSONArray("ROLES");
                        for (int i = 0; i < roles.length(); i++)
                        {
                            JSONObject role = roles.getJSONObject(i);

                            // The values array is sized by the number of export columns, and each
                            // value is placed at its column's columnIndex.
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn: exportConfig.exportColumns){
                                // The USER_NAME column joins the technician names with ", ". For
                                // example, ["a","b"] becomes "a, b", and an empty list becomes
                                // "-".
                                if(exportColumn.columnName.equalsIgnoreCase("USER_NAME"))
                                {
                                    JSONArray technicians = role.getJSONArray("TECHNICIANS");
                                    String technician = "";

                                    if(technicians.length() > 0)
                                    {
                                        for(int k = 0; k < technicians.length() - 1; k++)
                                        {
                                            technician += technicians.getString(k) + ", ";
                                        }
                                        technician += technicians.getString(technicians.length() - 1);
                                    }
                                    else
                                    {
                                        technician = "-";
                                    }
                                    vals[exportColumn.columnIndex]= technician;
                                }
                                else
                                {
                                    // Other columns are read directly by name from the role
                                    // object, so only ROLE_ID, ROLE_NAME, ROLE_DESC and
                                    // TECHNICIANS can yield values.
                                    vals[exportColumn.columnIndex] = role.opt(exportColumn.columnName);
                                }
                            }

                            reportExporter.onNext(vals);
                        }
                        // The page number is advanced in the shared config, so the next
                        // getRoleDetails call fetches the following page.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    }
				    else{
                        details = null;
                    }
                }while(roles != null && roles.length()!=0 && details != null && details.has("ROLES"));

                // The exporter is finished only after every page has been streamed.
                reportExporter.onComplete();
			}
			@Override
			public void onException(Exception e)
			{
				// Exceptions reported by the exporter are only printed.
				e.printStackTrace();
			}
		};
	}
}
