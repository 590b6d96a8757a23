/*
 * Builds the JSON menu data the UI renders for each tab, and separately decides whether the
 * product has seen enough use. The *DO methods query a per-tab menu table joined through tab,
 * role, delegated-role and user tables, so a user sees only menus of tabs their roles grant. They
 * also narrow rows by the licensed services held in the LicenseManager singleton and by the
 * permitted ids in the current HDTAuthObject. getLHSMenu, getQLMenu, getParentMenus and
 * getChildMenus take such a DataObject, detect which menu table it holds, and turn its rows into
 * nested JSON trees carrying DEPTH and LEVEL values. The getXxxLHS methods call these in that
 * order and reshape the trees into quick-link, blocked, top-menu and default-model views.
 */
package com.calvodex.o365.server.common;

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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabHandler {
    /**
     * Each tab keeps its menus in its own table. Readers detect which one a DataObject holds with
     * containsTable, so these names must match what the *DO methods query.
     */
    private static final String REPORTS_MENU_TABLE = "O365ReportLHSPanelMenus";
    private static final String LHS_MENU_TABLE = "O365LHSPanelMenus";
    private static final String REPORTS_QL_TABLE = "O365ReportQLMenus";
    public static final String MGMT_MENU_TABLE = "O365MgmtLHSPanelMenus";
    public static final String MGMT_QL_MENU = "O365MgmtQLMenus";
    public static final String AUDIT_MENU_TABLE = "O365ProfileLHSPanelMenus";
    public static final String MONITORING_MENU_TABLE = "O365MonitorLHSPanelMenus";

    /**
     * Shared logger for the few info messages in the audit menu path; most failures here only
     * print a stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Resolves the user's default resource bundle and delegates, so tab display names come back
     * translated.
     */
    public static JSONArray getMainTabs(Long userId) {
        return getMainTabs(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Returns one JSON object per matching O365Tabs row with every non-null column copied.
     * TAB_DISPLAY_NAME is used as a bundle key and replaced by its translation. The result is null
     * when no tab row matches or when any step throws.
     */
    public static JSONArray getMainTabs(Long userId, ADSResourceBundle rb) {
        JSONArray tabList = null;
        try {
            // Everything fetched through the listed tables is narrowed to the one user id.
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            // Under UI restriction only tabs whose names are keys of the license module map
            // remain; for example, a map with keys REPORTS and AUDIT hides a MANAGEMENT tab.
            if (LicenseManager.getInstance().uiRestricted) {
                c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), LicenseManager.getInstance().moduleVsMenu.keySet().toArray(), QueryConstants.IN));
            }
            List<String> tableList = new ArrayList<String>();
            tableList.add("AaaUser");
            tableList.add("ADSRoles");
            tableList.add("ADSTechnicianDelegatedRoles");
            tableList.add("O365Tabs");
            tableList.add("O365RoleVsTab");

            // The persistence layer fetches rows from all five listed tables matching the
            // criteria, but only the O365Tabs rows are read back.
            DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);
            Iterator<Row> it = dataObject.getRows("O365Tabs");
            while (it.hasNext()) {
                // The array is created lazily, so a user with no visible tabs gets null rather
                // than an empty array.
                if (tabList == null) {
                    tabList = new JSONArray();
                }
                JSONObject tabDetails = new JSONObject();
                Row row = it.next();
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    // Null columns are left out instead of stored as JSON nulls, so readers must
                    // use has or opt for optional keys.
                    if (row.get(column) != null) {
                        if (column.equals("TAB_DISPLAY_NAME")) {
                            tabDetails.put(column, rb.getString((String) row.get(column)));
                        } else {
                            tabDetails.put(column, row.get(column));
                        }
                    }
                }
                tabList.put(tabDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also null when an exception was caught above.
        return tabList;
    }

    /**
     * No extra criteria and no action filter, so the rows are limited only by roles and licensing.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName) {
        return getLHSMenuDO(userId, tabName, null, null);
    }

    public static DataObject getLHSMenuDO(Long userId, String tabName, ArrayList actions) {
        return getLHSMenuDO(userId, tabName, null, actions);
    }

    /**
     * Builds and runs the menu query for one tab and returns the DataObject with its menu rows
     * sorted by PRIORITY, or null on any exception. ADMIN and DELEGATION use the shared LHS table
     * with per-menu role links. Every other tab uses its own table linked to roles through the
     * tab. crit is ANDed onto the finished criteria. actions lists the ids a non-super-admin may
     * see.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {
        try {
            DerivedColumn supportedMenus = null;
            // Both maps come from the license singleton and are only read here; moduleVsMenu
            // restricts ADMIN menu names and moduleVsService restricts model ids by service.
            HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
            // This user-id criterion is matched through the AaaUser join added below, tying menu
            // rows to the roles delegated to this user.
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            if (tabName != null) {
                c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));
            }
            // The query starts on the shared table; for model-based tabs it is rebuilt below on
            // the tab's own table once that is known.
            String menuTable = LHS_MENU_TABLE;
            SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));
            // Tabs other than ADMIN and DELEGATION store a model id per menu row. column records
            // which one (REPORT_ID, TASK_ID, REPORT_PROFILE_ID or MONITOR_REPORT_PROFILE_ID) so
            // the action filter below can match it.
            if (!tabName.equals("ADMIN") && !tabName.equals("DELEGATION")) {
                String column = "";
                if (tabName.equals("REPORTS")) {
                    column = "REPORT_ID";
                    menuTable = REPORTS_MENU_TABLE;
                    // The subquery yields the report ids whose O365_SERVICE is licensed for
                    // REPORTS and not deprecated. Menu rows pass if their id is in that set or is
                    // null. The null case keeps header and group rows that carry no report.
                    if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("REPORTS")) {
                        SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("o365Reports"));
                        subQuery.addSelectColumn(Column.getColumn("o365Reports", "REPORT_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("o365Reports", "O365_SERVICE"), moduleVsServices.get("REPORTS").toArray(), QueryConstants.IN)
                                .and(new Criteria(Column.getColumn("o365Reports", "IS_DEPRECATED"), false, QueryConstants.EQUAL)));
                        supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), null, QueryConstants.EQUAL)));
                    }
                    // Deprecated report menu rows are excluded whether or not the UI is
                    // license-restricted.
                    c = c.and(new Criteria(Column.getColumn(menuTable, "IS_DEPRECATED"), false, QueryConstants.EQUAL));
                } else if (tabName.equals("MANAGEMENT")) {
                    menuTable = MGMT_MENU_TABLE;
                    column = "TASK_ID";
                    // Same license filter as for reports, keyed on TASK_ID and the MANAGEMENT
                    // service set, without a deprecation check.
                    if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT")) {
                        SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("o365MgmtTasks"));
                        subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"), moduleVsServices.get("MANAGEMENT").toArray(), QueryConstants.IN));
                        supportedMenus = new DerivedColumn("TASK_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL)));
                    }
                } else if (tabName.equalsIgnoreCase("AUDIT")) {
                    column = "REPORT_PROFILE_ID";
                    menuTable = AUDIT_MENU_TABLE;

                    // For AUDIT the subquery selects profile ids whose service is licensed or
                    // whose service is ALL_ALERT, so that alert profile passes whichever services
                    // are licensed.
                    if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("AUDIT")) {
                        SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("o365ProfileDetails"));
                        subQuery.addSelectColumn(Column.getColumn("o365ProfileDetails", "PROFILE_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"), "ALL_ALERT", QueryConstants.EQUAL)));
                        supportedMenus = new DerivedColumn("PROFILE_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), null, QueryConstants.EQUAL)));
                    }
                } else if (tabName.equalsIgnoreCase("MONITORING")) {
                    column = "MONITOR_REPORT_PROFILE_ID";
                    menuTable = MONITORING_MENU_TABLE;

                    // MONITORING filters by profile CATEGORY, and a licensed set containing ALL
                    // skips the filter entirely.
                    if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MONITORING") && !moduleVsServices.get("MONITORING").contains("ALL")) {
                        SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                        subQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), moduleVsServices.get("MONITORING").toArray(), QueryConstants.IN));
                        supportedMenus = new DerivedColumn("MONITOR_PROFILE_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), null, QueryConstants.EQUAL)));
                    }
                }
                // Rebuilt on the tab's own table so that both the joins below and the PRIORITY
                // sort at the end use the same menuTable.
                query = new SelectQueryImpl(Table.getTable(menuTable));
                // Super admins and the AUDIT tab get no action filter; getAuditLHS builds its own
                // permission criteria and passes them in as crit.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin && !tabName.equalsIgnoreCase("AUDIT")) {
                    Criteria c1 = new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN);
                    // On the reports tab a user also keeps menu rows whose USER_ID is their own,
                    // even when the report id is not in actions.
                    if (tabName.equalsIgnoreCase("REPORTS")) {
                        c1 = c1.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), userId, QueryConstants.EQUAL));
                    }
                    // Rows with a null model id (headers and groups) always pass the action
                    // filter, so the tree keeps its parents.
                    c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL));
                    c = c.and(c1);
                }
                // Model-based menus reach roles only through their tab: menu to O365RoleVsTab to
                // ADSRoles.
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            } else {
                if (actions != null) {
                    c = c.or(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), actions.toArray(), QueryConstants.IN));
                }
                query.addJoin(new Join(menuTable, "O365RoleVsLHSMenu", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsLHSMenu", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));

                // Under UI restriction the admin tab shows only menu names listed for ADMIN in the
                // license module map.
                if (tabName.equals("ADMIN") && LicenseManager.getInstance().uiRestricted && moduleVsMenu.containsKey("ADMIN")) {
                    c = c.and(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), moduleVsMenu.get("ADMIN").toArray(), QueryConstants.IN));
                }
            }
            // Added last, so caller criteria are ANDed with everything built above.
            if (crit != null) {
                c = c.and(crit);
            }
            // Selecting all columns loads rows for every joined table into the DataObject, which
            // getLHSMenu later inspects with containsTable.
            query.addSelectColumn(Column.getColumn(null, "*"));
            // These joins complete the chain from roles to delegated technicians to AaaUser, on
            // which the user-id criterion depends.
            query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));

            query.setCriteria(c);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // Ascending PRIORITY ordering gives the sibling order that getMenuHierarchy keeps when
            // it iterates the rows.
            SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[]{sortCol});
            return dObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Quick-link variant with no extra criteria.
     */
    public static DataObject getQLMenuDO(Long userId, String tabName, ArrayList actions) {
        return getQLMenuDO(userId, tabName, null, actions);
    }

    /**
     * Builds the quick-link menu query for REPORTS or MANAGEMENT, mirroring getLHSMenuDO with its
     * own QL tables and the same role and user joins. It returns the DataObject sorted by
     * PRIORITY, or null on any exception. Unlike getLHSMenuDO, crit is ANDed near the start,
     * before the tab-specific terms.
     */
    public static DataObject getQLMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {
        try {
            DerivedColumn supportedMenus = null;
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
            HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            // tabName is required here; it is compared with equals below.
            c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));
            if (crit != null) {
                c = c.and(crit);
            }
            // Only REPORTS and MANAGEMENT assign a table; any other tab name leaves menuTable
            // null.
            String menuTable = null;
            String column = "";
            // The report subquery filters on licensed services only, without the IS_DEPRECATED
            // check used by getLHSMenuDO; deprecation is checked on the QL row itself below.
            if (tabName.equals("REPORTS")) {
                menuTable = REPORTS_QL_TABLE;
                column = "REPORT_ID";
                // Rows pass if their report id belongs to a licensed service or is null.
                if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("REPORTS")) {
                    SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("o365Reports"));
                    subQuery.addSelectColumn(Column.getColumn("o365Reports", "REPORT_ID"));
                    subQuery.setCriteria(new Criteria(Column.getColumn("o365Reports", "O365_SERVICE"), moduleVsServices.get("REPORTS").toArray(), QueryConstants.IN));
                    supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
                    c = c.and(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), null, QueryConstants.EQUAL)));
                }
                // These three calls build the criteria step by step as ((c AND USER_ID null) OR
                // USER_ID = userId) AND not deprecated. The result keeps shared quick links plus
                // the user's own, and excludes deprecated ones.
                c = c.and(new Criteria(Column.getColumn(menuTable, "USER_ID"), null, QueryConstants.EQUAL));
                c = c.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), userId, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn(menuTable, "IS_DEPRECATED"), false, QueryConstants.EQUAL));
            } else if (tabName.equals("MANAGEMENT")) {
                menuTable = MGMT_QL_MENU;
                column = "TASK_ID";
                if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT")) {
                    SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("o365MgmtTasks"));
                    subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));
                    subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"), moduleVsServices.get("MANAGEMENT").toArray(), QueryConstants.IN));
                    supportedMenus = new DerivedColumn("TASK_ID", subQuery);
                    c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL)));
                }
            }
            // The query is built on the chosen QL table; the joins below reach roles through the
            // tab.
            SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));
            if (menuTable != null) {
                query = new SelectQueryImpl(Table.getTable(menuTable));
                // The action filter is skipped for super admins; non-super-admins keep ids listed
                // in actions.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin) {
                    // The OR with null ids applies only to the action filter.
                    c = c.and(new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
                }
                // Same role path as model-based LHS menus: QL row to O365RoleVsTab to ADSRoles.
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            }
            // The remaining joins and the select-all match getLHSMenuDO, so the user criterion
            // resolves through delegated roles.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));

            query.setCriteria(c);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // QL rows are ordered by PRIORITY before getQLMenu reads them.
            SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[]{sortCol});
            return dObj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the tab's menus and builds the full tree with no depth limit (-1); returns null on
     * failure.
     */
    public static JSONArray getLHSMenu(Long userId, String tabName) {
        try {
            DataObject dObj = getLHSMenuDO(userId, tabName);
            return getLHSMenu(dObj, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a menu DataObject into a nested JSON tree. depth -1 means unlimited, and otherwise
     * it is the deepest LEVEL that may get children. The result is null if the table has no
     * top-level rows or an exception occurs.
     */
    public static JSONArray getLHSMenu(DataObject dObj, int depth) {
        JSONArray fLMenus = null;
        try {
            Boolean isModelBased = false;
            String menuTable;
            // Tables are tested in a fixed order, and the first one present decides how the tree
            // is built; any other DataObject is treated as the shared LHS table.
            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                // Report rows are re-sorted by owner USER_ID first and then PRIORITY, so saved
                // reports are grouped apart from shared ones among siblings.
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_MENU_TABLE, new SortColumn[]{savedReportSortCol, sortCol});
                menuTable = REPORTS_MENU_TABLE;
                isModelBased = true;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                SortColumn sortCol = new SortColumn(Column.getColumn(MGMT_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(MGMT_MENU_TABLE, new SortColumn[]{sortCol});
                menuTable = MGMT_MENU_TABLE;
                isModelBased = true;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
                isModelBased = true;
            } else if (dObj.containsTable(MONITORING_MENU_TABLE)) {
                menuTable = MONITORING_MENU_TABLE;
                isModelBased = true;
            } else {
                // The shared LHS table is not model based, so leaf entries there need only a
                // LINK_TO to be shown.
                menuTable = TabHandler.LHS_MENU_TABLE;
            }
            // A null parent id starts the walk at the top-level rows.
            fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, isModelBased);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fLMenus;
    }

    /**
     * Builds the quick-link tree the same way as getLHSMenu. Any DataObject without the report QL
     * table is read as the management QL table, and both are model based.
     */
    public static JSONArray getQLMenu(DataObject dObj, int depth) {
        JSONArray fLMenus = null;
        try {
            Boolean isModelBased = false;
            String menuTable;
            // Report quick links are grouped by owner USER_ID before PRIORITY, as in getLHSMenu.
            if (dObj.containsTable(REPORTS_QL_TABLE)) {
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_QL_TABLE, new SortColumn[]{savedReportSortCol, sortCol});
                menuTable = REPORTS_QL_TABLE;
                isModelBased = true;
            } else {
                menuTable = MGMT_QL_MENU;
                isModelBased = true;
            }
            // The walk starts from rows with a null parent id.
            fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, isModelBased);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fLMenus;
    }

    /**
     * Starts the recursion at LEVEL 0.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
        return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, isModelBased);
    }

    /**
     * Uses the default resource bundle to translate menu display names.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
        return getMenuHierarchy(dObj, menuTable, menuId, currentDepth, toDepth, isModelBased, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Recursively builds the JSON children of menuId: copies each row's columns, attaches
     * SUB_MENU, sets DEPTH and LEVEL, and drops entries that cannot be opened. Returns null when
     * menuId has no children.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, Boolean isModelBased, ADSResourceBundle rb) throws JSONException, DataAccessException {
        JSONArray fLMenus = null;
        // With a null menuId this matches top-level rows; otherwise it matches the direct children
        // of that menu.
        Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), menuId, QueryConstants.EQUAL);
        Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
        while (fLIt.hasNext()) {
            boolean hasSubMenu = false;
            JSONObject fLMDetails = new JSONObject();
            // The array is created on the first child only, so a childless parent yields null,
            // which the caller treats as having no submenu.
            if (fLMenus == null) {
                fLMenus = new JSONArray();
            }
            Row fLR = fLIt.next();
            List<String> fLCs = fLR.getColumns();
            // The id is read before the column loop because the child lookup below needs it.
            Long newMenuId = (Long) fLR.get("MENU_ID");
            for (String column : fLCs) {
                if (fLR.get(column) != null) {
                    // Whichever model id column the table has is copied again under the common key
                    // MODEL_ID, so readers need not know the table; e.g. a report row with
                    // REPORT_ID 12 gets MODEL_ID 12.
                    if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")) {
                        fLMDetails.put("MODEL_ID", fLR.get(column));
                    }
                    // QUERY_PARAMS is stored as a JSON string and parsed here into an object;
                    // malformed text throws JSONException to the caller.
                    if (column.equalsIgnoreCase("QUERY_PARAMS")) {
                        JSONObject jobj = new JSONObject((String) fLR.get(column));
                        fLMDetails.put(column, jobj);
                    } else if (column.equalsIgnoreCase("MENU_DISPLAY_NAME")) {
                        fLMDetails.put(column, rb.getString((String) fLR.get(column)));
                    } else {
                        fLMDetails.put(column, fLR.get(column));
                    }
                }
                // IS_SAVED_REPORT is set only for tables with a USER_ID column, and is true when
                // the row is owned by a user.
                if (column.equals("USER_ID")) {
                    fLMDetails.put("IS_SAVED_REPORT", fLR.get("USER_ID") != null);
                }
            }
            // The method recurses only if the row has a child and the depth limit allows it. With
            // toDepth 1, LEVEL 0 rows get children and LEVEL 1 rows do not.
            if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), newMenuId, QueryConstants.EQUAL)) != null && (toDepth == -1 || currentDepth < toDepth)) {
                JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, isModelBased);
                if (subMenu != null && subMenu.length() > 0) {
                    hasSubMenu = true;
                    // DEPTH is the height below this entry, measured through the first child only:
                    // a leaf has 0, its parent 1, its grandparent 2. An entry whose subtree
                    // produced nothing gets no DEPTH key at all.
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
            // LEVEL counts down from the top, with top-level rows at 0, and is the opposite
            // measure to DEPTH.
            fLMDetails.put("LEVEL", currentDepth);
            // FILTERED_REPORTS is kept only when it has children. Other entries are kept if they
            // have children or a LINK_TO. In model-based tables a linked leaf also needs a
            // MODEL_ID. Entries failing these tests are built but not added. A row without
            // MENU_NAME makes getString throw.
            if (fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && fLMDetails.has("SUB_MENU")) {
                fLMenus.put(fLMDetails);
            } else if (!fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && (fLMDetails.has("SUB_MENU") || (fLMDetails.has("LINK_TO") && (fLMDetails.has("MODEL_ID") && isModelBased || !isModelBased)))) {

                fLMenus.put(fLMDetails);
            }
        }
        return fLMenus;
    }

    /**
     * For each top-level menu, returns its second-level children that have children of their own.
     * If none exist, the top-level menu itself is returned. Example: A holds B and D, and B holds
     * C, so the result is [B]; a top-level E holding only leaves is returned as E. Null on no rows
     * or an error.
     */
    public static JSONArray getParentMenus(DataObject dObj) {
        JSONArray parentNodes = null;
        try {
            String menuTable = null;
            // Tables are detected in the same order as getLHSMenu, without a monitoring branch.
            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                menuTable = REPORTS_MENU_TABLE;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                menuTable = TabHandler.MGMT_MENU_TABLE;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
            } else {
                menuTable = LHS_MENU_TABLE;
            }
            // The outer loop walks the top-level rows.
            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.EQUAL);
            Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
            while (fLIt.hasNext()) {
                Row fLR = fLIt.next();
                if (parentNodes == null) {
                    parentNodes = new JSONArray();
                }
                // Records whether any child of this top-level row was emitted in its place.
                boolean isMoreLevelAvail = false;
                // A grandchild lookup decides whether each child counts as a parent node.
                Criteria sLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), fLR.get("MENU_ID"), QueryConstants.EQUAL);
                Iterator<Row> sLIt = dObj.getRows(menuTable, sLCrit);
                while (sLIt.hasNext()) {
                    Row sLR = sLIt.next();
                    Criteria tLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), sLR.get("MENU_ID"), QueryConstants.EQUAL);
                    // getRow returning non-null means the second-level row has at least one child.
                    if (dObj.getRow(menuTable, tLCrit) != null) {
                        JSONObject menus = new JSONObject();
                        fillJSON(sLR, sLR.getColumns(), menus);
                        parentNodes.put(menus);
                        isMoreLevelAvail = true;
                    }
                }
                // No second-level row had children, so the top-level row is emitted instead.
                if (isMoreLevelAvail == false) {
                    JSONObject menus = new JSONObject();
                    fillJSON(fLR, fLR.getColumns(), menus);
                    parentNodes.put(menus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentNodes;
    }

    /**
     * No extra filter on the leaves.
     */
    public static JSONArray getChildMenus(DataObject dObj) {
        return getChildMenus(dObj, null);
    }

    /**
     * Returns every leaf menu, a row with a parent that is not itself anyone's parent, flattened
     * into one array. crit can narrow the leaves further. Null if no leaf row exists or on error;
     * an empty array if leaves exist but all are filtered out.
     */
    public static JSONArray getChildMenus(DataObject dObj, Criteria crit) {
        JSONArray childMenus = null;
        try {
            String menuTable = null;
            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                menuTable = REPORTS_MENU_TABLE;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                menuTable = TabHandler.MGMT_MENU_TABLE;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
            } else if (dObj.containsTable(MONITORING_MENU_TABLE)) {
                menuTable = MONITORING_MENU_TABLE;
            } else {
                menuTable = LHS_MENU_TABLE;
            }
            // First pass: collect every id used as a parent, to exclude those rows in the second
            // pass. Example: parent ids {1, 4} leave rows 2, 3 and 5 as leaves if they have
            // parents.
            List parentMenuIDs = new ArrayList();
            Iterator<Row> pIt = dObj.getRows(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL));
            while (pIt.hasNext()) {
                Row pR = pIt.next();
                parentMenuIDs.add(pR.get("PARENT_MENU_ID"));
            }
            // Top-level rows are excluded by the not-null parent test, and parents by the NOT_IN
            // list.
            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL);
            // The NOT_IN uses the ids collected above.
            fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "MENU_ID"), parentMenuIDs.toArray(), QueryConstants.NOT_IN));
            if (crit != null) {
                fLCrit = fLCrit.and(crit);
            }
            Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
            while (fLIt.hasNext()) {
                Row fLR = fLIt.next();
                JSONObject menus = new JSONObject();
                fillJSON(fLR, fLR.getColumns(), menus);
                if (childMenus == null) {
                    childMenus = new JSONArray();
                }
                // In model-based tables a leaf is kept only when fillJSON found a model id; shared
                // LHS leaves are always kept.
                if (menuTable.equalsIgnoreCase(LHS_MENU_TABLE) || menus.has("MODEL_ID")) {
                    childMenus.put(menus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return childMenus;
    }

    /**
     * No action filter, so role and license rules alone decide the menus.
     */
    public static JSONObject getLHS(Long userId, String tabName) {
        return getLHS(userId, tabName, null);
    }

    /**
     * Packs the full tree, the parent nodes and the leaves of one tab into a single object, all
     * built from one query. Null on failure.
     */
    public static JSONObject getLHS(Long userId, String tabName, ArrayList actions) {
        try {
            DataObject dObj = getLHSMenuDO(userId, tabName, actions);
            JSONObject dataModel = new JSONObject();
            dataModel.put("MENUS", getLHSMenu(dObj, -1));
            dataModel.put("PARENT_MENUS", getParentMenus(dObj));
            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds every report-tab view from one LHS query and one quick-link query. Some getLHSMenu
     * results are modified in place, so it is called again for each view to avoid changes leaking
     * between keys. Returns null if any step throws, including when no top menu has DEPTH 2 or
     * more.
     */
    public static JSONObject getReportLHS(Long userId) {
        try {
            ArrayList reportIds = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // Non-super-admins are limited to the report ids keyed in their reportsVsAccountIds
            // map; super admins pass null and are not filtered.
            if (!authObject.isSuperAdmin) {
                reportIds = new ArrayList(authObject.reportsVsAccountIds.keySet());
            }
            // Both DataObjects share the same id list, so LHS and quick links agree.
            DataObject dObj = getLHSMenuDO(userId, "REPORTS", reportIds);
            DataObject qlDO = getQLMenuDO(userId, "REPORTS", reportIds);
            JSONObject dataModel = new JSONObject();
            JSONArray qlmenus = new JSONArray();
            // QL_MENU flattens the second level: each child of each top menu, flagged
            // NO_LOWER_BRANCHES when at most one level lies beneath it (DEPTH below 2).
            JSONArray menus = getLHSMenu(dObj, -1);
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        // An entry without a DEPTH key reads as 0 here and is flagged.
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus.put(subMenuEl);
                    }
                }
            }
            // QL_MENU keeps the entries unchanged apart from that flag.
            dataModel.put("QL_MENU", qlmenus);
            JSONArray qlmenus_c = new JSONArray();
            // A fresh tree, because this pass replaces SUB_MENU arrays with blocked versions.
            JSONArray menus1 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus1.length(); i++) {
                JSONObject topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        if (subMenuEl.has("SUB_MENU")) {
                            JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                            // Leaf children are grouped into rows of five for the grid layout.
                            elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                            subMenuEl.put("SUB_MENU", elSubMenu);
                        }
                        qlmenus_c.put(subMenuEl);
                    }
                }
            }
            // Adds width fields to each DEPTH 1 entry based on its block count.
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", qlmenus_c);
            JSONArray qlmenus_cc = new JSONArray();
            // QL_BLOCKED_T is built from the quick-link query rather than the LHS menus.
            JSONArray menus2 = getQLMenu(qlDO, -1);
            for (int i = 0; i < menus2.length(); i++) {
                JSONObject topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus_cc.put(subMenuEl);
                    }
                }
            }
            // The flattened quick links are blocked by five; e.g. 12 leaves become blocks of 5, 5
            // and 2.
            dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));
            JSONArray topMenu = new JSONArray();
            // TOP_MENU keeps top menus at least two levels deep and trims their children to one
            // level.
            JSONArray menus3 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                // A top menu with DEPTH 2 or more has children that themselves have children.
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        // Removing the grandchildren in place leaves two levels in TOP_MENU.
                        if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                            subMenuEl.remove("SUB_MENU");
                        }
                    }
                    topMenu.put(classiObject);
                }
            }
            dataModel.put("TOP_MENU", topMenu);
            // The first child of the first TOP_MENU entry gives the default model's menu id. With
            // no qualifying top menu, getJSONObject(0) throws and the method returns null.
            dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
            // Leaves are computed from the same DataObject as the menus.
            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Groups leaf menus into arrays of blockSize; if any entry has sub menus, those are blocked instead and the array itself is returned.
    private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int blockSize) throws JSONException {
        // blockedArray collects full blocks; block is the one being filled.
        JSONArray blockedArray = new JSONArray();
        JSONArray block = null;
        boolean returnOrg = false;
        // j indexes the input, while k counts items in the current block and is rewound by
        // blockSize on overflow. With blockSize 5, items 0–4 fill block 1. At item 5, k is 5,
        // becomes 0 and starts block 2, and increments continue from there.
        for (int j = 0, k = 0; j < qlmenus.length(); j++, k++) {
            JSONObject menuObj = qlmenus.getJSONObject(j);
            // Entries with children are blocked recursively, and the parent array is then returned
            // as is.
            if (menuObj.has("SUB_MENU")) {
                JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                subMenuArr = breakArrayIntoBlocks(subMenuArr, blockSize);
                menuObj.put("SUB_MENU", subMenuArr);
                // One parent entry is enough to make the method return the input array.
                returnOrg = true;
            } else {
                // While k is below blockSize the item joins the current block.
                if (k < blockSize) {
                    if (block == null) {
                        block = new JSONArray();
                    }
                    block.put(menuObj);
                } else {
                    // k drops back to 0 so the loop increment brings it to 1 for the next item.
                    k -= blockSize;
                    blockedArray.put(block);
                    block = new JSONArray();
                    block.put(menuObj);
                }
            }
        }
        // The last, possibly partial, block is added here; an empty input gives an empty array.
        if (block != null) {
            blockedArray.put(block);
        }
        // The returned array was changed in place, since each parent's SUB_MENU now holds blocks.
        if (returnOrg) {
            return qlmenus;
        }
        return blockedArray;
    }

    /**
     * Walks the blocked quick-link tree and records layout figures on each DEPTH 1 entry,
     * recursing through deeper entries.
     */
    private static void setUIParams(JSONArray ql_blocked) throws JSONException {
        for (int i = 0; i < ql_blocked.length(); i++) {
            JSONObject menuObj = ql_blocked.getJSONObject(i);
            // At DEPTH 1 the SUB_MENU has already been replaced by its blocks, so its length is
            // the number of blocks.
            if (menuObj.optInt("DEPTH") == 1) {
                JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                int block_count = subMenuArr.length();
                menuObj.put("BLOCK_COUNT", block_count);
                // Three width units per block; e.g. 3 blocks give MENU_WIDTH 9.
                menuObj.put("MENU_WIDTH", block_count * 3);
                // Integer division of 12 by the block count: 3 blocks give 4, and 5 blocks give 2.
                menuObj.put("SUB_MENU_WIDTH", 12 / block_count);
            } else if (menuObj.optInt("DEPTH") > 1) {
                setUIParams(menuObj.getJSONArray("SUB_MENU"));
            }
        }
    }

    /**
     * Uses the default resource bundle for display names.
     */
    private static void fillJSON(Row row, List<String> columns, JSONObject obj) {
        fillJSON(row, columns, obj, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Copies a row's non-null columns into obj, translates MENU_DISPLAY_NAME, and adds MODEL_ID
     * and IS_SAVED_REPORT the same way getMenuHierarchy does. Exceptions are printed and leave obj
     * partly filled.
     */
    private static void fillJSON(Row row, List<String> columns, JSONObject obj, ADSResourceBundle rb) {
        try {
            for (String column : columns) {
                if (row.get(column) != null) {
                    if (column.equalsIgnoreCase("MENU_DISPLAY_NAME")) {
                        obj.put(column, rb.getString((String) row.get(column)));
                    } else {
                        obj.put(column, row.get(column));
                    }
                }
                // MODEL_ID is written even when the id is null. put with null removes the key in
                // org.json, so getChildMenus sees no MODEL_ID for rows without a model.
                if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")) {
                    obj.put("MODEL_ID", row.get(column));
                }
                // Set only when the row has a USER_ID column.
                if (column.equals("USER_ID")) {
                    obj.put("IS_SAVED_REPORT", row.get("USER_ID") != null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the report LHS menu id by name, taking the first matching row; any failure gives
     * null.
     */
    public static Object getReportLHSMenuId(String menuName) {
        DataObject dataObj;
        Long menuId = null;
        try {
            Column col = Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME");
            Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
            // With several rows of the same name only the first is used.
            Row reportRow = dataObj.getFirstRow("O365ReportLHSPanelMenus");
            menuId = (Long) reportRow.get("MENU_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuId;
    }

    /**
     * Quick-link counterpart of getReportLHSMenuId; any failure gives null.
     */
    public static Object getReportQLMenuId(String menuName) {
        DataObject dataObj;
        Long menuId = null;
        try {
            Column col = Column.getColumn("O365ReportQLMenus", "MENU_NAME");
            Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365ReportQLMenus", criteria);
            Row reportRow = dataObj.getFirstRow("O365ReportQLMenus");
            menuId = (Long) reportRow.get("MENU_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuId;
    }

    /**
     * Builds the same views as getReportLHS for the MANAGEMENT tab, with non-super-admins limited
     * to the task ids keyed in tasksVsAccountId. Null when any step throws.
     */
    public static JSONObject getTasksLHS(Long userId) {
        try {
            ArrayList actions = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // Super admins keep actions null and see all licensed tasks.
            if (!authObject.isSuperAdmin) {
                actions = new ArrayList(authObject.tasksVsAccountId.keySet());
            }
            // LHS and quick-link queries share the same task list.
            DataObject dObj = getLHSMenuDO(userId, "MANAGEMENT", actions);
            DataObject qlDO = getQLMenuDO(userId, "MANAGEMENT", actions);
            JSONObject dataModel = new JSONObject();
            JSONArray qlmenus = new JSONArray();
            // QL_MENU, QL_BLOCKED, QL_BLOCKED_T and TOP_MENU follow the same steps and the same
            // DEPTH rules as in getReportLHS.
            JSONArray menus = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus.length(); i++) {
                JSONObject topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus.put(subMenuEl);
                    }
                }
            }
            dataModel.put("QL_MENU", qlmenus);
            JSONArray qlmenus_c = new JSONArray();
            // A fresh tree, since blocking replaces SUB_MENU arrays in place.
            JSONArray menus1 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus1.length(); i++) {
                JSONObject topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        if (subMenuEl.has("SUB_MENU")) {
                            JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                            elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                            subMenuEl.put("SUB_MENU", elSubMenu);
                        }
                        qlmenus_c.put(subMenuEl);
                    }
                }
            }
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", qlmenus_c);
            JSONArray qlmenus_cc = new JSONArray();
            // Quick links come from the management QL DataObject.
            JSONArray menus2 = getQLMenu(qlDO, -1);
            for (int i = 0; i < menus2.length(); i++) {
                JSONObject topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus_cc.put(subMenuEl);
                    }
                }
            }
            dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));
            JSONArray topMenu = new JSONArray();
            // Another fresh tree, because TOP_MENU strips grandchildren in place.
            JSONArray menus3 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                            subMenuEl.remove("SUB_MENU");
                        }
                    }
                    topMenu.put(classiObject);
                }
            }
            dataModel.put("TOP_MENU", topMenu);
            // Throws, and the method returns null, when no management top menu is at least two
            // levels deep.
            dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the audit-tab menu. It resolves which account applies, restricts profiles to those
     * the user may see for that account, then builds the tree, the default model and the leaves.
     * With null params no account, type or user criteria are added. Null on failure.
     */
    public static JSONObject getAuditLHS(Long userId, JSONObject params) {
        JSONObject dataModel = null;
        ArrayList actions = null;
        HashMap reportProfiles = null;
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // Maps profile id to the set of account ids it is granted for.
            reportProfiles = authObject.reportProfilesVsAccountId;
            Criteria crit = null;
            // Default profile type, replaced when params carries PROFILE_TYPE.
            Long profileType = ProfileHandler.AUDIT_PROFILE;
            if (params != null) {
                Long accId = null;
                // Account resolution order: an explicit account id, then the account of the menu
                // row holding MODEL_ID, then the first configured audit account. accId can stay
                // null when none applies.
                if (params.has("O365_ACCOUNT_ID")) {
                    accId = new Long(params.getLong("O365_ACCOUNT_ID"));
                } else if (params.has("MODEL_ID")) {
                    // Reads O365_ACCOUNT_ID from the first audit menu row whose REPORT_PROFILE_ID
                    // equals the given MODEL_ID; no such row throws and the method returns null.
                    accId = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get(AUDIT_MENU_TABLE, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), new Long(params.getLong("MODEL_ID")), QueryConstants.EQUAL)), AUDIT_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");
                    logger.info("accId" + accId);
                } else {
                    // Falls back to the SERVER_VALUE of the first configured audit account.
                    JSONObject auditCofn = AuditHandler.getAuditConfigurations();
                    if (auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length() > 0) {
                        accId = new Long(auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE"));
                    }
                }
                // Writes the resolved account back into the caller's params, so the same object
                // later carries O365_ACCOUNT_ID.
                if (!params.has("O365_ACCOUNT_ID")) {
                    params.put("O365_ACCOUNT_ID", accId);
                }
                // A profile is allowed when its account set holds the resolved account or -1; e.g.
                // {3, 7} allows account 7, and {-1} matches whatever account was resolved.
                if (reportProfiles != null) {
                    ArrayList reportProfilesAsList = new ArrayList(reportProfiles.keySet());
                    actions = new ArrayList();
                    Iterator reportListIT = reportProfilesAsList.iterator();
                    while (reportListIT.hasNext()) {
                        Object profileId = reportListIT.next();
                        ArrayList<Long> accounts = new ArrayList<Long>((Set) reportProfiles.get(profileId));
                        // Both tests use boxed Long equality through contains.
                        if (accounts.contains(accId) || accounts.contains(-1L)) {
                            actions.add((Long) profileId);
                        }
                    }
                }
                // Rows of the given type, of its negated value (1 also matches -1), and header
                // rows with no profile all pass.
                if (params.has("PROFILE_TYPE")) {
                    profileType = params.getLong("PROFILE_TYPE");
                    Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), profileType, QueryConstants.EQUAL);
                    // The negated type is matched in addition to the plain one.
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), -(profileType), QueryConstants.EQUAL));
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
                    if (crit == null) {
                        crit = c;
                    } else {
                        crit = crit.and(c);
                    }
                }
                // Rows of the resolved account, and rows not tied to any account, pass.
                Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
                c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
                if (crit == null) {
                    crit = c;
                } else {
                    crit = crit.and(c);
                }
                Criteria userCriteria = null;
                // The user filters below apply to users who are neither super admin for this
                // account nor default admin.
                if (!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin) {
                    // Type 2 shows the user's own profiles plus the menu named All Alerts.
                    if (profileType.longValue() == 2L) {
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"), "All Alerts", QueryConstants.EQUAL, false));
                    } else if (profileType.longValue() == 1L) {
                        // Type 1 shows shared profiles (USER_ID null) that are in actions, or only
                        // header rows when actions is empty, plus the user's own profiles.
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL);
                        if (actions != null && actions.size() > 0) {
                            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
                        } else {
                            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
                        }
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
                    }
                    // Any other type shows header rows only. Header rows with no profile id are
                    // ORed in for every type, so the tree keeps its groups.
                    if (userCriteria == null) {
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL);
                    } else {
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
                    }
                    crit = crit.and(userCriteria);

                }
            }
            // actions is passed, but getLHSMenuDO skips the action filter for AUDIT, so crit alone
            // applies the permissions.
            DataObject dObj = getLHSMenuDO(userId, "AUDIT", crit, actions);

            dataModel = new JSONObject();
            JSONArray qlmenus = getLHSMenu(dObj, -1);
            dataModel.put("QL_MENU", qlmenus);

            // The resolved account is echoed back so the UI knows which account the menu shows.
            if (params != null && params.has("O365_ACCOUNT_ID")) {
                dataModel.put("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
            }

            // Stays null if no entry yields a model id.
            Long defaultModel = null;
            try {
                for (int i = 0; i < qlmenus.length(); i++) {
                    JSONObject qlmenu = qlmenus.getJSONObject(i);
                    if (qlmenu.has("SUB_MENU")) {
                        // The default model is taken from the first entry with children, going one
                        // level deeper when that child has children itself. Any exception is
                        // caught here, and the default stays null.
                        if (qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).has("SUB_MENU")) {
                            defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                        } else {
                            defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                        }
                        break;
                    } else if (qlmenu.has("MODEL_ID")) {
                        defaultModel = qlmenu.getLong("MODEL_ID");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dataModel.put("DEFAULT_MODEL", defaultModel);

            // Only leaves with a null CATEGORY_GROUP are listed as child menus.
            dataModel.put("CHILD_MENUS", getChildMenus(dObj, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "CATEGORY_GROUP"), null, QueryConstants.EQUAL)));
            return dataModel;
        } catch (Exception e) {
            logger.info("Error while getting audit LHS.\n" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the monitoring-tab menu for the account resolved from params, or the default account.
     * Profiles are limited to those granted for that account, unless the user is super admin for
     * it or default admin. Unlike the other builders, exceptions propagate to the caller.
     */
    public static JSONObject getMonitoringLHS(Long userId, JSONObject params) throws Exception {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        HashMap<Long, HashSet<Long>> reportProfiles = authObject.monitorReportProfilesVsAccountId;
        ArrayList actions = null;
        Criteria crit = null;
        Long accId = null;
        // Account order: an explicit account id, then the account of the menu row holding
        // MODEL_ID, then the default account.
        if (params != null) {
            if (params.has("O365_ACCOUNT_ID")) {
                accId = new Long(params.getLong("O365_ACCOUNT_ID"));
            } else if (params.has("MODEL_ID")) {
                // The MODEL_ID is looked up as MONITOR_REPORT_PROFILE_ID; a missing row throws to
                // the caller.
                accId = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get(MONITORING_MENU_TABLE, new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), new Long(params.getLong("MODEL_ID")), QueryConstants.EQUAL)), MONITORING_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");
            } else {
                // No account hint in params, so the default account is used.
                accId = Office365Handler.getDefaultAccountId();
            }
            // Rows of the resolved account, or rows not tied to any account, pass.
            crit = new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));

            // A profile is allowed when its account set holds accId or -1, as in getAuditLHS.
            if (reportProfiles != null) {
                ArrayList<Long> reportProfilesAsList = new ArrayList<>(reportProfiles.keySet());
                actions = new ArrayList<>();
                Iterator<Long> reportListIT = reportProfilesAsList.iterator();
                while (reportListIT.hasNext()) {
                    Long profileId = reportListIT.next();
                    ArrayList<Long> accounts = new ArrayList<Long>(reportProfiles.get(profileId));
                    // The account test matches the one in getAuditLHS.
                    if (accounts.contains(accId) || accounts.contains(-1L)) {
                        actions.add(profileId);
                    }
                }
            }
        } else {
            // Without params, actions stays null and only the account criteria are built.
            accId = Office365Handler.getDefaultAccountId();
            crit = new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
        }

        // Restricted users see only allowed profiles when actions is non-empty. With params but no
        // allowed profiles they see header rows only, and header rows are ORed in every case.
        if (!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin) {
            if (actions != null && actions.size() > 0) {
                // Allowed profile ids come from the account check above.
                crit = crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
            } else if (params != null) {
                // No allowed profiles: only header rows pass.
                crit = crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
            }
            // This OR joins the whole criteria built so far, not just the profile terms.
            crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
        }

        // No actions list: monitoring permissions are carried wholly by crit.
        DataObject dObj = getLHSMenuDO(userId, "MONITORING", crit, null);

        JSONObject dataModel = new JSONObject();

        JSONArray qlmenus = getLHSMenu(dObj, -1);

        Long defaultModel = null;
        // Default model: the first top entry with children gives its first child's MODEL_ID, or
        // its grandchild's when that child has children. A top entry without children gives its
        // own MODEL_ID.
        for (int i = 0; i < qlmenus.length(); i++) {
            JSONObject qlmenu = qlmenus.getJSONObject(i);
            if (qlmenu.has("SUB_MENU")) {
                if (qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).has("SUB_MENU")) {
                    defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                } else {
                    defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                }
                break;
            } else if (qlmenu.has("MODEL_ID")) {
                defaultModel = qlmenu.getLong("MODEL_ID");
                break;
            }
        }

        dataModel.put("QL_MENU", qlmenus);
        dataModel.put("O365_ACCOUNT_ID", accId);
        // Only leaves with a null CATEGORY_GROUP are listed.
        dataModel.put("CHILD_MENUS", getChildMenus(dObj, new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "CATEGORY_GROUP"), null, QueryConstants.EQUAL)));
        dataModel.put("DEFAULT_MODEL", defaultModel);
        // The default account is reported separately, so the UI can tell it apart from the account
        // shown.
        dataModel.put("DEFAULT_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
        return dataModel;
    }

    /**
     * Returns true once any usage threshold is met, checked in order: activity counts, then
     * non-O365 logins, then password-expiry notifications, then saved reports. Later checks run
     * only while the result is still false.
     */
    public static Boolean isProductUsedEfficiently() {
        Boolean isUsed = false;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // Counted activities are report generate or export, task execute, audit export and
            // alert export.
            Criteria reportCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_REPORT, QueryConstants.EQUAL);
            Criteria reportsActivityCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.GENERATE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.EXPORT, QueryConstants.EQUAL));
            reportCount = reportCount.and(reportsActivityCount);

            Criteria managementCount = (new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_TASK, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.EXCECUTE, QueryConstants.EQUAL));
            Criteria auditCount = (new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_AUDIT, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.EXPORT, QueryConstants.EQUAL));
            Criteria alertCount = (new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_ALERT, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.EXPORT, QueryConstants.EQUAL));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365HDTActivityDetails"));
            // Grouping by category and activity type gives one row, with its COUNT, per pair.
            List selectColumns = DBUtil.getSelectColumnList("O365HDTActivityDetails", new String[]{"CATEGORY_ID", "ACTIVITY_TYPE_ID"});
            selectQuery.addGroupByColumns(selectColumns);
            Column countColumn = Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID").count();
            countColumn.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(countColumn);
            selectQuery.addSelectColumns(selectColumns);
            // The four category conditions are ORed, so one query returns all relevant groups.
            selectQuery.setCriteria(reportCount.or(managementCount).or(alertCount).or(auditCount));
            // Row order does not affect the result, because a match only sets the flag and nothing
            // clears it.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), false));
            RelationalAPI instance = RelationalAPI.getInstance();
            connection = instance.getConnection();
            dataSet = instance.executeQuery(selectQuery, connection);
            // Report generation counts from 5 times. Exports of alerts, audits or reports count
            // from 2 per category. For example, rows (REPORT, GENERATE, 3) and (AUDIT, EXPORT, 2)
            // give true through the second row.
            while (dataSet.next()) {
                Long categoryID = dataSet.getAsLong("CATEGORY_ID");
                Long activityType = dataSet.getAsLong("ACTIVITY_TYPE_ID");
                Long count = dataSet.getAsLong("COUNT");
                // The comparisons use ==.
                if (categoryID == HDTAuditHandler.ACTIVITY_REPORT && activityType == HDTAuditHandler.GENERATE && count >= 5L) {
                    isUsed = true;
                } else if (activityType == HDTAuditHandler.EXPORT && (categoryID == HDTAuditHandler.ACTIVITY_ALERT || categoryID == HDTAuditHandler.ACTIVITY_AUDIT || categoryID == HDTAuditHandler.ACTIVITY_REPORT) && count >= 2L) {
                    isUsed = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the connection and the data set even when the query fails.
            com.calvodex.o365.server.db.DBUtil.safeClose(connection, dataSet);
        }
        // At least two login rows whose DOMAINNAME is not the O365 authentication value also
        // count.
        if (!isUsed) {
            // A query failure above still leaves these fallbacks to run.
            Long techCount = com.calvodex.o365.server.db.DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));
            isUsed = techCount >= 2L;
        }

        if (!isUsed) {
            // Ten or more password-expiry notification rows count.
            Long passwordExpCount = com.calvodex.o365.server.db.DBUtil.getCount("O365PasswordExpNotifyDetails", (Criteria) null);
            isUsed = passwordExpCount >= 10L;
        }

        if (!isUsed) {
            // Two or more saved reports count.
            Long savedReportCount = com.calvodex.o365.server.db.DBUtil.getCount("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            isUsed = savedReportCount >= 2L;
        }

        // False only when no check met its threshold.
        return isUsed;
    }
}
