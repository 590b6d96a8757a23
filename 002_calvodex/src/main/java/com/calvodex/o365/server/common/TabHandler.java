/*
 * Builds the navigation data for the UI: which main tabs a user sees and in what order, and the
 * left-hand and quick-link menu trees for each tab, filtered by the user's delegated roles,
 * delegated actions and the license's module restrictions. getLHSMenuDO and getQLMenuDO build and
 * run the queries that load menu rows into a DataObject. getLHSMenu and getQLMenu pick the menu
 * table that object holds, and getMenuHierarchy turns its PARENT_MENU_ID links into nested JSON
 * with DEPTH and LEVEL. The per-tab builders for reports, tasks, audit, security and monitoring
 * reshape those trees into the views a page needs. The remaining methods score product usage and
 * keep per-user search history with recent and frequent lists. Shared state is read from
 * LicenseManager and the current HDTAuthObject, and most errors are logged and turned into null or
 * partial results.
 */
package com.calvodex.o365.server.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabHandler {
    
    /**
     * Menu table names. getLHSMenu, getQLMenu, getParentMenus and getChildMenus test which of
     * these a DataObject contains to decide which table holds its menu rows, so a changed name
     * must match both the schema and those checks.
     */
    public static final String MGMT_MENU_TABLE = "O365MgmtLHSPanelMenus", MGMT_QL_MENU = "O365MgmtQLMenus";
    public static final String TABS_TABLE = "O365Tabs", USER_VS_TAB = "O365UserVsTab", AUDIT_MENU_TABLE = "O365ProfileLHSPanelMenus";
    public static final String MONITORING_MENU_TABLE="O365MonitorLHSPanelMenus";
    public static final String REPORTS_MENU_TABLE="O365ReportLHSPanelMenus";
    public static final String LHS_MENU_TABLE="O365LHSPanelMenus";
    public static final String REPORTS_QL_TABLE="O365ReportQLMenus";
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Resolves the user's default resource bundle and delegates; the bundle is used only to
     * translate TAB_DISPLAY_NAME.
     */
    public static JSONArray getMainTabs(Long userId) {
        return getMainTabs(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Returns the tabs the user reaches through delegated roles. Each tab is a JSON object of its
     * non-null O365Tabs columns plus the user's PRIORITY, and a PRIORITY row is added to the
     * update for every returned tab that had none. The inner join chain AaaUser,
     * O365DelegatedVTenants, O365RoleVsTab, O365Tabs limits tabs to roles delegated to the user.
     * The left join to O365UserVsTab brings in the stored order without dropping tabs that have
     * none. Failures are logged: the result is null if the failure came before tabList was
     * created, otherwise it holds the tabs added so far.
     */
    public static JSONArray getMainTabs(Long userId, ADSResourceBundle rb) {
        JSONArray tabList = null;
        try {
            // The query starts from AaaUser so that both the role path and the per-user order
            // table can hang off the same user row.
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser", "O365DelegatedVTenants", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("O365DelegatedVTenants", "O365RoleVsTab", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaUser", "O365UserVsTab", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object)userId, 0);

            // With a restricted license, only tabs whose TAB_NAME is tested against the keys of
            // LicenseManager's moduleVsMenu are kept.
            if(LicenseManager.getInstance().uiRestricted){
                c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), (Object)LicenseManager.getInstance().moduleVsMenu.keySet().toArray(), 8));
            }

            sq.addSelectColumn(Column.getColumn("O365Tabs", "*"));
            sq.addSelectColumn(Column.getColumn("O365UserVsTab", "*"));
            sq.setCriteria(c);
            tabList = new JSONArray();
            DataObject delegatedTabs = CommonUtil.getPersistenceLite().get(sq);
            // O365UserVsTab is sorted with the flag false so that its first row supplies the
            // starting number for new tabs. O365Tabs is sorted by its own PRIORITY so tabs are
            // visited, and returned, in the default tab order.
            delegatedTabs.sortRows("O365UserVsTab", new SortColumn[]{new SortColumn(Column.getColumn("O365UserVsTab", "PRIORITY"), false)});
            delegatedTabs.sortRows("O365Tabs", new SortColumn[]{new SortColumn(Column.getColumn("O365Tabs", "PRIORITY"), true)});
            // When the user has no stored order, numbering starts from 2, so the first new
            // non-HOME tab gets 3 and HOME is pinned to 1. Example: if the first sorted row holds
            // 4, two unordered tabs then receive 5 and 6, in O365Tabs order.
            Long leastPriority = delegatedTabs.containsTable("O365UserVsTab") ? (Long)delegatedTabs.getFirstRow("O365UserVsTab").get("PRIORITY") : 2;
            List<Long> delegatedTabIds = new ArrayList<>();
            Iterator it = delegatedTabs.getRows("O365Tabs");
            while(it.hasNext()) {
                Row tabsRow = (Row)it.next();
                // Looks up the user's order row for this tab among the left-joined rows; null
                // means the user was never given a position for it.
                Row userVsTabRow = delegatedTabs.getRow("O365UserVsTab", new Criteria(Column.getColumn("O365UserVsTab", "TAB_ID"), tabsRow.get("TAB_ID"), 0));
                JSONObject tabDetails = new JSONObject();
                List<String> columns = tabsRow.getColumns();
                for (String column : columns) {
                    if (tabsRow.get(column) != null) {
                        // Display names are stored as resource keys and translated here. Every
                        // other non-null column is copied as is, so null columns are absent from
                        // the JSON.
                        if (column.equals("TAB_DISPLAY_NAME")) {
                            tabDetails.put(column, rb.getString((String)tabsRow.get(column)));
                        } else {
                            tabDetails.put(column, tabsRow.get(column));
                        }
                    }
                }
                // Collects each returned tab id for the O365UserVsTab cleanup below.
                delegatedTabIds.add((Long)tabsRow.get("TAB_ID"));
                if (userVsTabRow != null) {
                    tabDetails.put("PRIORITY", userVsTabRow.get("PRIORITY"));
                }else {
                    // The new row goes into the same DataObject so that the single update at the
                    // end inserts it together with the deletions. The PRIORITY put into the JSON
                    // is the same value that is stored.
                    Row newUserVsTabRow = new Row("O365UserVsTab");
                    newUserVsTabRow.set("USER_ID", (Object)userId);
                    newUserVsTabRow.set("TAB_ID", tabsRow.get("TAB_ID"));
                    if (((String) tabsRow.get("TAB_NAME")).equalsIgnoreCase("HOME")) {
                        newUserVsTabRow.set("PRIORITY", (Object)1L);
                    } else {
                        leastPriority += 1L;
                        newUserVsTabRow.set("PRIORITY", (Object)leastPriority);
                    }
                    tabDetails.put("PRIORITY", newUserVsTabRow.get("PRIORITY"));
                    delegatedTabs.addRow(newUserVsTabRow);
                }
                tabList.put((Object)tabDetails);
            }
            // O365UserVsTab rows of the DataObject are deleted using the collected tab id list as
            // the filter. The step is skipped when no tab came back, so an empty array never
            // reaches the criterion.
            if(!delegatedTabIds.isEmpty()){
                delegatedTabs.deleteRows("O365UserVsTab", new Criteria(Column.getColumn("O365UserVsTab", "TAB_ID"), delegatedTabIds.toArray(), 9));
            }
            // One update writes the added order rows and the deletions together. A failure here is
            // logged after tabList is already filled, so callers can receive tabs whose new
            // priorities were not stored.
            CommonUtil.getPersistenceLite().update(delegatedTabs);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return tabList;
    }

    
    /**
     * Replaces the user's whole tab order with the given array of TAB_ID and PRIORITY objects and
     * reports the outcome in STATUS. Existing rows are marked deleted and new rows are added to
     * the same DataObject, so one update applies both. An empty array removes every stored order
     * row for the user, and getMainTabs renumbers the tabs on its next call. A missing or
     * non-numeric TAB_ID or PRIORITY throws inside the loop, before the update, so nothing is
     * changed and STATUS is false.
     */
    public static JSONObject customizeMainTabs(Long userId, JSONArray tabDetails) throws JSONException {
        JSONObject result = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365UserVsTab", new Criteria(Column.getColumn("O365UserVsTab", "USER_ID"), (Object)userId, 0));
            // Deletion is skipped on an empty DataObject; rows are only marked here and are
            // removed by the update below.
            if(!dO.isEmpty()) {
                dO.deleteRows("O365UserVsTab", new Criteria(Column.getColumn("O365UserVsTab", "USER_ID"), (Object)userId, 0));
            }
            // Entries are written in array order, and each PRIORITY is taken exactly as given, so
            // duplicates or gaps are stored unchanged.
            for (int itr=0;itr<tabDetails.length(); itr++) {
                JSONObject tab = tabDetails.getJSONObject(itr);
                Row userVsTabRow = new Row("O365UserVsTab");
                userVsTabRow.set("USER_ID", (Object)userId);
                userVsTabRow.set("TAB_ID", (Object)Long.valueOf(tab.getLong("TAB_ID")));
                userVsTabRow.set("PRIORITY", (Object)Long.valueOf(tab.getLong("PRIORITY")));
                dO.addRow(userVsTabRow);
            }
            CommonUtil.getPersistenceLite().update(dO);
            result.put("STATUS", true);
        }
        catch(Exception e) {
            result.put("STATUS", false);
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Loads a tab's menu rows with no extra criterion, no action filter and no extra joins.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName) {
        return getLHSMenuDO(userId,tabName,null,null);
    }

    /**
     * Same as above, but the delegated action ids narrow the model rows.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName, ArrayList actions) {
        return getLHSMenuDO(userId, tabName, null, actions);
    }

    public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {
        return getLHSMenuDO(userId, tabName, crit, actions, null);
    }

    /**
     * Builds and runs the menu query for one tab and returns the matching rows sorted by PRIORITY,
     * or null on any error. The tab decides the menu table and the model column that the action
     * list and license subquery test: REPORT_ID, TASK_ID, TEMPLATE_TYPE_ID, REPORT_PROFILE_ID or
     * MONITOR_REPORT_PROFILE_ID. ADMIN, DELEGATION and AUTOMATION use O365LHSPanelMenus with
     * per-menu roles instead. Every query is joined through ADSRoles, O365DelegatedVTenants and
     * AaaUser, so only menus of roles delegated to userId remain. It is also joined to O365Tabs so
     * the TAB_NAME condition applies. Because each and/or wraps everything built so far, the order
     * of the steps sets the grouping of the final condition.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit , ArrayList actions, Join[] customJoin) {
        try {
            DerivedColumn supportedMenus=null;
            HashMap<String,HashSet<String>> moduleVsMenu=LicenseManager.getInstance().moduleVsMenu;
            HashMap<String,HashSet<String>> moduleVsServices=LicenseManager.getInstance().moduleVsService;

            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object)userId, 0);
            // MANAGEMENT_TEMPLATES rows live under the MANAGEMENT tab, so the TAB_NAME condition
            // uses MANAGEMENT while tabName still selects template rows further down.
            if (tabName != null) {
                c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), (Object)(tabName.equalsIgnoreCase("MANAGEMENT_TEMPLATES") ? "MANAGEMENT" : tabName), 0));
            }
            SelectQuery query;
            String menuTable="O365LHSPanelMenus";
            query = new SelectQueryImpl(Table.getTable(menuTable));
            // Admin-type tabs read the generic menu table and join it to O365RoleVsLHSMenu, so a
            // menu is visible only through roles granted that specific menu, not merely the tab.
            if (tabName.equals("ADMIN") || tabName.equals("DELEGATION") || tabName.equals("AUTOMATION")) {
                if (actions != null) {
                    // The action condition is ORed onto the user and tab condition built so far,
                    // giving (user AND tab) OR the MENU_NAME condition on the actions. Conditions
                    // added after this apply to both branches.
                    c = c.or(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), (Object)actions.toArray(), 8));
                }
                query.addJoin(new Join(menuTable, "O365RoleVsLHSMenu", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsLHSMenu", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                // For ADMIN, a MENU_NAME condition on ARCHIVE_SETTINGS is added when ES is
                // enabled. A condition on PRODUCT_SCHEDULERS is added when userId is not the
                // default admin user.
                if(ProductHandler.isESEnabled && tabName.equals("ADMIN")) {
                    c = c.and(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), (Object)"ARCHIVE_SETTINGS", 1, false));
                }
                if (tabName.equals("ADMIN") && !RoleHandler.getDefaultAdminUserId().equals((Object)userId)) {
                    c = c.and(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), (Object)"PRODUCT_SCHEDULERS", 1, false));
                }
                if(tabName.equals("ADMIN")) {
                    // Under a restricted license, ADMIN menus are also tested against the names
                    // listed for ADMIN in moduleVsMenu. If ADMIN has no entry there, the menus are
                    // not narrowed.
                    if(LicenseManager.getInstance().uiRestricted && moduleVsMenu.containsKey("ADMIN")) {
                        c = c.and(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), (Object)moduleVsMenu.get("ADMIN").toArray(), 8));
                    }
                }
            }
            else {
                // column names the model id column of the chosen table. The action filter further
                // down compares this column with the delegated ids.
                String column="";
                if (tabName.equals("REPORTS")) {
                    column = "REPORT_ID";
                    menuTable = REPORTS_MENU_TABLE;
                    // For a restricted license, the subquery yields the REPORT_ID values of
                    // non-deprecated reports of the licensed services. Menu rows are tested
                    // against that subquery, and the OR lets rows with a null REPORT_ID through.
                    if (LicenseManager.getInstance().uiRestricted) {
                        if(moduleVsServices.containsKey("REPORTS")){
                            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365Reports"));
                            subQuery.addSelectColumn(Column.getColumn("o365Reports", "REPORT_ID"));
                            subQuery.setCriteria(new Criteria(Column.getColumn("o365Reports", "O365_SERVICE"),(Object)moduleVsServices.get("REPORTS").toArray(),8).and(new Criteria(Column.getColumn("o365Reports", "IS_DEPRECATED"),false,0)));
                            supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
                            c = c.and(new Criteria(Column.getColumn(menuTable, "REPORT_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), null, 0)));
                        }
                    }
                    // Deprecated report menus are excluded whether or not the license is
                    // restricted.
                    c = c.and(new Criteria(Column.getColumn(menuTable, "IS_DEPRECATED"),false,0));
                } else if (tabName.equals("MANAGEMENT")) {
                    // Task menus and template menus share one table. MANAGEMENT asks for rows with
                    // no TEMPLATE_TYPE_ID, and MANAGEMENT_TEMPLATES asks for rows with no TASK_ID.
                    menuTable = MGMT_MENU_TABLE;
                    column = "TASK_ID";
                    if(LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT")){
                            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365MgmtTasks"));
                            subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));
                            subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"),(Object)moduleVsServices.get("MANAGEMENT").toArray(),8));
                            supportedMenus = new DerivedColumn("TASK_ID", subQuery);
                            c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, 0)));
                    }
                    c = c.and(new Criteria(Column.getColumn(menuTable, "TEMPLATE_TYPE_ID"), null, 0));
                } else if (tabName.equals("MANAGEMENT_TEMPLATES")) {
                    menuTable = MGMT_MENU_TABLE;
                    column = "TEMPLATE_TYPE_ID";
                    c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, 0));
                }else if(tabName.equalsIgnoreCase("SECURITY") || tabName.equalsIgnoreCase("AUDIT")){
                    column = "REPORT_PROFILE_ID";
                    menuTable = AUDIT_MENU_TABLE;
                    if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("AUDIT")) {
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365ProfileDetails"));
                        subQuery.addSelectColumn(Column.getColumn("o365ProfileDetails", "PROFILE_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"),(Object)moduleVsServices.get("AUDIT").toArray(),8).or(new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"),"ALL_ALERT",0)));
                        supportedMenus = new DerivedColumn("PROFILE_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), null, 0)));
                    }
                    c = c.and(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"),(Object)HDTAuthHandler.getAuthObject().deprectedProfileIds.toArray(),9).or(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), null, 0)));
                }else if(tabName.equalsIgnoreCase("MONITORING")){
                    // Monitoring is narrowed by category only when the license lists MONITORING
                    // without ALL; with ALL, the monitor profiles are not narrowed by category.
                    column = "MONITOR_REPORT_PROFILE_ID";
                    menuTable = MONITORING_MENU_TABLE;
                    if(LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MONITORING") && (!moduleVsServices.get("MONITORING").contains("ALL"))){
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                        subQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"),(Object)moduleVsServices.get("MONITORING").toArray(),8));
                        supportedMenus = new DerivedColumn("MONITOR_PROFILE_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), null, 0)));
                    }
                }
                
                // The query is rebuilt here because the one created above was on the generic
                // table, and menuTable may have changed since.
                query = new SelectQueryImpl(Table.getTable(menuTable));
                // Super admins and the AUDIT and SECURITY tabs skip this filter; the audit and
                // security builders pass their delegated-profile conditions through crit instead.
                // Otherwise a row passes if its model column meets the actions condition, or its
                // model column is null. For REPORTS, a row also passes when it belongs to the
                // user.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin && !tabName.equalsIgnoreCase("AUDIT") && !tabName.equalsIgnoreCase("SECURITY")) {
                    Criteria c1 = new Criteria(Column.getColumn(menuTable, column), (Object)actions.toArray(), 8);
                    if(tabName.equalsIgnoreCase("REPORTS")){
                        c1 = c1.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), (Object)userId, 0));
                    }
                    c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, 0));
                    c = c.and(c1);
                }
                // Non-admin tabs reach roles through O365RoleVsTab, so any role granted the tab
                // sees every menu of the tab that passes the conditions.
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            }
            // The caller's criterion is ANDed last, so it narrows the result of all conditions
            // above, including the ORed branches.
            if (crit != null) {
                c = c.and(crit);
            }
            // All columns of all joined tables are selected, so the returned DataObject also holds
            // O365Tabs, ADSRoles and the other joined rows. getLHSMenu relies on containsTable to
            // tell which menu table it carries.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            // Caller joins are added after the fixed ones, so the caller's criterion can refer to
            // the extra tables.
            if(customJoin!=null){
                for (Join eachJoin : customJoin) {
                    query.addJoin(eachJoin);
                }
            }
            query.setCriteria(c);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            // For ADMIN, the tab's root menus are merged in without any role test. These are the
            // rows with a null PARENT_MENU_ID and the same TAB_ID. Without them, the tree built
            // from null parents would lack the headings whenever roles grant only child menus. The
            // TAB_ID comes from the first O365Tabs row, so an empty result makes this step throw
            // and the method return null.
            if(tabName.equalsIgnoreCase("ADMIN")){
                Object tabId=dObj.getFirstRow("O365Tabs").get("TAB_ID");
                DataObject mergeObj=CommonUtil.getPersistence(new boolean[0]).get("O365LHSPanelMenus",new Criteria(Column.getColumn("O365LHSPanelMenus", "PARENT_MENU_ID"), null, 0).and(Column.getColumn("O365LHSPanelMenus", "TAB_ID"), tabId, 0));
                dObj.merge(mergeObj);
            }
            // Sorting by PRIORITY lets every later walk over the DataObject yield siblings in
            // display order.
            SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[]{sortCol});
            return dObj;
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return null;
    }

    /**
     * Quick-link counterpart with no extra criterion.
     */
    public static DataObject getQLMenuDO(final Long userId, final String tabName, final ArrayList actions) {
        return getQLMenuDO(userId,tabName,null,actions);
    }

    /**
     * Builds the quick-link menu query for REPORTS, MANAGEMENT or MANAGEMENT_TEMPLATES and returns
     * the rows sorted by PRIORITY, or null on error. It mirrors the non-admin branch of
     * getLHSMenuDO on the quick-link tables, with two differences. The caller's criterion is ANDed
     * first, before the tab-specific conditions. The action filter applies to every supported tab
     * for users who are not super admins.
     */
    public static DataObject getQLMenuDO(final Long userId, final String tabName, Criteria crit, final ArrayList actions) {
        try {
            DerivedColumn supportedMenus=null;
            HashMap<String,HashSet<String>> moduleVsServices=LicenseManager.getInstance().moduleVsService;
            HashMap<String,HashSet<String>> moduleVsMenu=LicenseManager.getInstance().moduleVsMenu;
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object)userId, 0);
            c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), (Object)(tabName.equalsIgnoreCase("MANAGEMENT_TEMPLATES") ? "MANAGEMENT" : tabName), 0));
            if (crit != null) {
                c = c.and(crit);
            }
            String menuTable=null;
            String column="";
            if (tabName.equals("REPORTS")) {
                menuTable = REPORTS_QL_TABLE;
                column = "REPORT_ID";
                if (LicenseManager.getInstance().uiRestricted) {
                    if(moduleVsServices.containsKey("REPORTS")){
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365Reports"));
                        subQuery.addSelectColumn(Column.getColumn("o365Reports", "REPORT_ID"));
                        subQuery.setCriteria(new Criteria(Column.getColumn("o365Reports", "O365_SERVICE"),(Object)moduleVsServices.get("REPORTS").toArray(),8));
                        supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
                        c = c.and(new Criteria(Column.getColumn(menuTable, "REPORT_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "REPORT_ID"), null, 0)));
                    }
                }
                // Because each and/or wraps what came before, the condition here becomes ((earlier
                // conditions AND USER_ID is null) OR USER_ID is this user) AND IS_DEPRECATED
                // false.
                c = c.and(new Criteria(Column.getColumn(menuTable, "USER_ID"),null,0));
                c = c.or(new Criteria(Column.getColumn(menuTable, "USER_ID"),(Object)userId,0));
                c = c.and(new Criteria(Column.getColumn(menuTable, "IS_DEPRECATED"),false,0));
            }
            else if (tabName.equals("MANAGEMENT")) {
                menuTable = MGMT_QL_MENU;
                column = "TASK_ID";
                if(LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT")){
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365MgmtTasks"));
                    subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));
                    subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"),(Object)moduleVsServices.get("MANAGEMENT").toArray(),8));
                    supportedMenus = new DerivedColumn("TASK_ID", subQuery);
                    c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"),(Object)supportedMenus,8).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, 0)));
                }
                // As in the left-hand menus, tasks are the rows with no TEMPLATE_TYPE_ID.
                c = c.and(new Criteria(Column.getColumn(menuTable, "TEMPLATE_TYPE_ID"), null, 0));
            }
            else if (tabName.equals("MANAGEMENT_TEMPLATES")) {
                menuTable = MGMT_QL_MENU;
                column = "TEMPLATE_TYPE_ID";
                // Templates are the rows with no TASK_ID; no license subquery is applied to them
                // here.
                c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, 0));
            }
            SelectQuery query;
            query = new SelectQueryImpl(Table.getTable(menuTable));
            if (menuTable != null) {
                query = new SelectQueryImpl(Table.getTable(menuTable));
                // Users who are not super admins see only rows whose model column meets the
                // actions condition or is null.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin) {
                    Criteria c1 = new Criteria(Column.getColumn(menuTable, column), (Object)actions.toArray(), 8);
                    c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, 0));
                    c = c.and(c1);
                }
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            }
            // These are the same delegation joins as the left-hand query: they restrict rows to
            // roles delegated to userId and give the TAB_NAME condition its table.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            query.setCriteria(c);
            final DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[] { sortCol });
            return dObj;
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Loads a tab's rows and builds the full tree without a depth limit; any failure yields null.
     */
    public static JSONArray getLHSMenu(final Long userId, final String tabName) {
        try {
            final DataObject dObj = getLHSMenuDO(userId, tabName);
            return getLHSMenu(dObj,-1);
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Turns a menu DataObject into a nested JSON tree down to depth levels, where -1 means no
     * limit. It returns null on error or when there are no root rows. The menu table is found by
     * testing, in this order, which known table the DataObject holds. Report and management rows
     * are re-sorted, and report siblings are grouped by USER_ID before PRIORITY. Every table
     * except the generic one is model based, which makes getMenuHierarchy drop entries without a
     * submenu that lack a model id.
     */
    public static JSONArray getLHSMenu(final DataObject dObj, int depth) {
        JSONArray fLMenus = null;
        try {
            Boolean isModelBased=false;
            String menuTable;
            if(dObj.containsTable(REPORTS_MENU_TABLE)){
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_MENU_TABLE, new SortColumn[]{savedReportSortCol,sortCol});
                menuTable=REPORTS_MENU_TABLE;
                isModelBased=true;
            }
            else if(dObj.containsTable(MGMT_MENU_TABLE)){
                SortColumn sortCol = new SortColumn(Column.getColumn(MGMT_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(MGMT_MENU_TABLE, new SortColumn[]{sortCol});
                menuTable=MGMT_MENU_TABLE;
                isModelBased=true;
            }
            else if(dObj.containsTable(AUDIT_MENU_TABLE)){
                menuTable=AUDIT_MENU_TABLE;
                isModelBased=true;
            }
            else if(dObj.containsTable(MONITORING_MENU_TABLE)){
                menuTable=MONITORING_MENU_TABLE;
                isModelBased=true;
            }
            else{
                menuTable=LHS_MENU_TABLE;
            }
            fLMenus = getMenuHierarchy(dObj, menuTable, null,depth,isModelBased);
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return fLMenus;
    }
    
    /**
     * Quick-link version: it uses the report quick-link table when present, otherwise the
     * management quick-link table. Both are treated as model based, and report rows are grouped by
     * USER_ID before PRIORITY.
     */
    public static JSONArray getQLMenu(final DataObject dObj, int depth) {
        JSONArray fLMenus = null;
        try {
            Boolean isModelBased=false;
            String menuTable;
            if(dObj.containsTable(REPORTS_QL_TABLE)){
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_QL_TABLE, new SortColumn[]{savedReportSortCol,sortCol});
                menuTable=REPORTS_QL_TABLE;
                isModelBased=true;
            }
            else{
                menuTable=MGMT_QL_MENU;
                isModelBased=true;
            }
            fLMenus = getMenuHierarchy(dObj, menuTable, null,depth,isModelBased);
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return fLMenus;
    }
    
    /**
     * Starts the walk at level 0 from the rows whose parent equals menuId, which is null for the
     * roots.
     */
    private static JSONArray getMenuHierarchy(final DataObject dObj, final String menuTable, final Long menuId, final int toDepth, final Boolean isModelBased) throws JSONException, DataAccessException {
        return getMenuHierarchy(dObj,menuTable,menuId,0,toDepth,isModelBased);
    }

    /**
     * Supplies the default resource bundle for display names. The recursion below comes back
     * through this overload, so every level uses that bundle.
     */
    private static JSONArray getMenuHierarchy(final DataObject dObj, final String menuTable, final Long menuId, int currentDepth, final int toDepth, final Boolean isModelBased) throws JSONException, DataAccessException {
        return getMenuHierarchy(dObj,menuTable,menuId,currentDepth,toDepth,isModelBased,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Recursively builds the JSON for the children of menuId. Each row becomes an object of its
     * non-null columns, with MODEL_ID copied from its model column, QUERY_PARAMS parsed as JSON,
     * and MENU_DISPLAY_NAME escaped and looked up in rb. LEVEL is the distance from the roots.
     * DEPTH counts the levels below a node, taken from the first child only: a root over a group
     * over leaves gets 2, the group 1, the leaves 0. The result is null when menuId has no child
     * rows, and an empty array when it has some but none passes the keep rule.
     */
    private static JSONArray getMenuHierarchy(final DataObject dObj, final String menuTable, final Long menuId, int currentDepth, final int toDepth, final Boolean isModelBased, final ADSResourceBundle rb) throws JSONException, DataAccessException {
        JSONArray fLMenus = null;
        // Comparing PARENT_MENU_ID with a null menuId is how the top call selects the root rows.
        final Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object)menuId, 0);
        final Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
        while (fLIt.hasNext()) {
            final JSONObject fLMDetails = new JSONObject();
            if (fLMenus == null) {
                fLMenus = new JSONArray();
            }
            final Row fLR = fLIt.next();
            String column;
            final List<String> fLCs = (List<String>)fLR.getColumns();
            final Long newMenuId = (Long)fLR.get("MENU_ID");
            final Iterator<String> colsIt = fLCs.iterator();
            while (colsIt.hasNext()) {
                column = colsIt.next();
                if (fLR.get(column) != null) {
                    // Each non-null model column is copied to MODEL_ID, and a later one in column
                    // order would overwrite an earlier one. TEMPLATE_TYPE_ID counts only when
                    // TASK_ID is null, so a task row keeps its task id.
                    if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID") || (column.equalsIgnoreCase("TEMPLATE_TYPE_ID") && fLR.get("TASK_ID") == null)) {
                        fLMDetails.put("MODEL_ID", fLR.get(column));
                    }
                    // A QUERY_PARAMS value that is not valid JSON throws JSONException, which ends
                    // the whole tree build.
                    if (column.equalsIgnoreCase("QUERY_PARAMS")) {
                        JSONObject jobj = new JSONObject((String) fLR.get(column));
                        fLMDetails.put(column,jobj);
                    }else if(column.equalsIgnoreCase("MENU_DISPLAY_NAME")){
                        // The stored name is HTML-escaped before the lookup, so the resource key
                        // used is the escaped form of the column value.
                        fLMDetails.put(column, rb.getString(StringEscapeUtils.escapeHtml4((String) fLR.get(column))));
                    }else{
                            fLMDetails.put(column, fLR.get(column));
                        }
                }
                // Tables with a USER_ID column mark each entry with IS_SAVED_REPORT, true when the
                // row belongs to a user. This flag is set even when USER_ID is null, unlike the
                // copied columns.
                if(column.equals("USER_ID")){
                    fLMDetails.put("IS_SAVED_REPORT", fLR.get("USER_ID")!=null);
                }
            }
            // Recursion happens only when some row lists this one as its parent and the depth
            // limit allows it. With toDepth 1, the roots get children, but those children are not
            // expanded and get DEPTH 0 even if rows lie below them.
            if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object)newMenuId, 0)) != null && (toDepth == -1 || currentDepth < toDepth)){
                final JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId,currentDepth+1,toDepth,isModelBased);
                if(subMenu != null && subMenu.length()>0) {
                    // If the recursion returned nothing that passed the keep rule, this node gets
                    // neither DEPTH nor SUB_MENU.
                    if(subMenu.getJSONObject(0).has("DEPTH")){
                        fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH")+1);
                    }
                    else{
                        fLMDetails.put("DEPTH", 0);
                    }
                    fLMDetails.put("SUB_MENU", subMenu);
                }
            }
            else{
                fLMDetails.put("DEPTH", 0);
            }
            // LEVEL is 0 for roots and 1 for their children, matching currentDepth.
            fLMDetails.put("LEVEL",currentDepth); //No I18N
            
            // Keep rule: FILTERED_REPORTS is shown only when it has a submenu. Any other entry is
            // shown if it has a submenu, or if it has LINK_TO and, for model-based tables, a
            // MODEL_ID. Dropped children can leave a parent without SUB_MENU, so empty groups
            // vanish up the tree. MENU_NAME must be present, because getString throws otherwise.
            if ( (fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && fLMDetails.has("SUB_MENU")) || (!fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && (fLMDetails.has("SUB_MENU") || (fLMDetails.has("LINK_TO") && (fLMDetails.has("MODEL_ID") && isModelBased || !isModelBased))))) {
                fLMenus.put((Object)fLMDetails);
            }
        }
        return fLMenus;
    }
    
    /**
     * For each root row, lists the children that have rows of their own below them, or the root
     * itself when none of its children has any. For Root with children A (which has leaves) and B
     * (a leaf), the result is [A]; for Root with only leaves, it is [Root]. Entries are built by
     * fillJSON. The result is null when there are no roots or on error.
     */
    public static JSONArray getParentMenus(final DataObject dObj) {
        JSONArray parentNodes = null;
        try {
            String menuTable=null;
            if(dObj.containsTable(REPORTS_MENU_TABLE)){
                menuTable=REPORTS_MENU_TABLE;
            }else if(dObj.containsTable(MGMT_MENU_TABLE)){
                menuTable=MGMT_MENU_TABLE;
            }
            else if(dObj.containsTable(AUDIT_MENU_TABLE)){
                menuTable=AUDIT_MENU_TABLE;
            }
            else{
                menuTable=LHS_MENU_TABLE;
            }
            // Roots are the rows whose PARENT_MENU_ID equals null; the walk looks two levels down
            // from each.
            final Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object)null, 0);
            final Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
            while (fLIt.hasNext()) {
                final Row fLR = fLIt.next();
                if (parentNodes == null) {
                    parentNodes = new JSONArray();
                }
                boolean isMoreLevelAvail=false;
                final Criteria sLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), fLR.get("MENU_ID"), 0);
                for (Iterator sLIt = dObj.getRows(menuTable, sLCrit); sLIt.hasNext(); ) {
                    final Row sLR = (Row) sLIt.next();
                    final Criteria tLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object) sLR.get("MENU_ID"), 0);
                    // A child counts as a parent menu when at least one row names it as parent;
                    // each such child is added once for its root.
                    if (dObj.getRow(menuTable, tLCrit) != null) {
                        JSONObject menus = new JSONObject();
                        fillJSON(sLR, sLR.getColumns(), menus);
                        parentNodes.put((Object)menus);
                        isMoreLevelAvail = true;
                    }
                }
                if(!isMoreLevelAvail){
                    JSONObject menus = new JSONObject();
                    fillJSON(fLR, fLR.getColumns(), menus);
                    parentNodes.put((Object)menus);
                }
            }
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return parentNodes;
    }
    
    public static JSONArray getChildMenus(final DataObject dObj) {
        return getChildMenus(dObj,null);
    }
    
    /**
     * Selects rows from the detected menu table in two steps. First it gathers the PARENT_MENU_ID
     * values of the rows matching the PARENT_MENU_ID-against-null criterion. Then it picks rows
     * meeting that same criterion, a MENU_ID test against the gathered ids, and the optional crit.
     * Each picked row goes through fillJSON, and outside the generic table only rows that end up
     * with a MODEL_ID are returned. The result is null when no row matches.
     */
    public static JSONArray getChildMenus(final DataObject dObj, Criteria crit) {
        JSONArray childMenus = null;
        try {
            String menuTable=null;
            if(dObj.containsTable(REPORTS_MENU_TABLE)){
                menuTable=REPORTS_MENU_TABLE;
            }else if(dObj.containsTable(MGMT_MENU_TABLE)){
                menuTable=MGMT_MENU_TABLE;
            }
            else if(dObj.containsTable(AUDIT_MENU_TABLE)){
                menuTable=AUDIT_MENU_TABLE;
            }
            else if(dObj.containsTable(MONITORING_MENU_TABLE)){
                menuTable=MONITORING_MENU_TABLE;
            }
            else{
                menuTable=LHS_MENU_TABLE;
            }
            final List parentMenuIDs = new ArrayList();
            Iterator<Row> pIt = dObj.getRows(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object)null, 1));
            while (pIt.hasNext()) {
                final Row pR = pIt.next();
                parentMenuIDs.add(pR.get("PARENT_MENU_ID"));
            }
            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), (Object)null, 1);
            fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "MENU_ID"), parentMenuIDs.toArray(), 9));
            if(crit!=null){
                fLCrit = fLCrit.and(crit);
            }
            final Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
            while (fLIt.hasNext()) {
                final Row fLR = fLIt.next();
                final JSONObject menus = new JSONObject();
                fillJSON(fLR, fLR.getColumns(), menus);
                if (childMenus == null) {
                    childMenus = new JSONArray();
                }
                // fillJSON writes MODEL_ID even from a null model column, and JSONObject.put with
                // null removes the key. So this test drops model-table rows with no model id.
                if((menuTable.equalsIgnoreCase(LHS_MENU_TABLE) || menus.has("MODEL_ID"))){
                childMenus.put((Object)menus);
                }
            }
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return childMenus;
    }
    
    /**
     * Plain left-hand model for a tab with no action filtering.
     */
    public static JSONObject getLHS(final Long userId, final String tabName) {
        return getLHS(userId,tabName,null);
    }
    
    /**
     * Combines the full tree, the parent menus and the child menus from one query. A null part is
     * left out of the object by JSONObject.put, and any other failure returns null.
     */
    public static JSONObject getLHS(final Long userId, final String tabName, ArrayList actions) {
        try {
            final DataObject dObj = getLHSMenuDO(userId, tabName,actions);
            final JSONObject dataModel = new JSONObject();
            dataModel.put("MENUS", (Object)getLHSMenu(dObj,-1));
            dataModel.put("PARENT_MENUS", (Object)getParentMenus(dObj));
            dataModel.put("CHILD_MENUS", (Object)getChildMenus(dObj));
            return dataModel;
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Builds the report tab model: QL_MENU, QL_BLOCKED, QL_BLOCKED_T, TOP_MENU, DEFAULT_MODEL and
     * CHILD_MENUS. Users who are not super admins are limited to the report ids delegated through
     * accountsVTsReports, in both the left-hand and the quick-link query. The tree is rebuilt for
     * each view because the views change the JSON objects in place, and a shared tree would carry
     * one view's changes into the next. Any failure, including an empty TOP_MENU, returns null.
     */
    public static JSONObject getReportLHS(final Long userId) {
        try {
            ArrayList reportIds = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            if (!authObject.isSuperAdmin) {
                reportIds = new ArrayList(authObject.getDelegatedActions(authObject.accountsVTsReports));
            }
            final DataObject dObj = getLHSMenuDO(userId, "REPORTS", reportIds);
            DataObject qlDO = getQLMenuDO(userId, "REPORTS", reportIds);
            final JSONObject dataModel = new JSONObject();
            JSONArray qlmenus = new JSONArray();
            JSONArray menus = getLHSMenu(dObj,-1);
            // QL_MENU flattens the second level: every child of a root becomes an entry, marked
            // NO_LOWER_BRANCHES when it has at most one level below it (DEPTH 0 or 1).
            for (int i = 0; menus!=null && i < menus.length(); i++) {
                final JSONObject topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            final JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.optInt("DEPTH") < 2){
                                subMenuEl.put("NO_LOWER_BRANCHES", true);
                            }
                            qlmenus.put((Object)subMenuEl);
                    }
                }
            }
            dataModel.put("QL_MENU", (Object)qlmenus);
            
            JSONArray qlmenus_c = new JSONArray();
            JSONArray menus1 = getLHSMenu(dObj,-1);
            for (int i = 0; i < menus1.length(); i++) {
                final JSONObject topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            final JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.optInt("DEPTH") < 2){
                                subMenuEl.put("NO_LOWER_BRANCHES", true);
                            }
                            if(subMenuEl.has("SUB_MENU")){
                                JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                                // Each second-level node's children are grouped into blocks of up
                                // to five, and setUIParams then sizes the nodes from the number of
                                // blocks.
                                elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                                subMenuEl.put("SUB_MENU", elSubMenu);
                            }
                            qlmenus_c.put((Object)subMenuEl);
                    }
                }
            }
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", (Object)qlmenus_c);
            
            JSONArray qlmenus_cc = new JSONArray();
            // The quick-link tree feeds QL_BLOCKED_T. Its second-level nodes are flattened and the
            // list is chunked into blocks of five. If one of them has a submenu,
            // breakArrayIntoBlocks instead returns the list itself, with those submenus chunked.
            JSONArray menus2 = getQLMenu(qlDO,-1);
            for (int i = 0; i < menus2.length(); i++) {
                final JSONObject topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            final JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.optInt("DEPTH") < 2){
                                subMenuEl.put("NO_LOWER_BRANCHES", true);
                            }
                            qlmenus_cc.put((Object)subMenuEl);
                    }
                }
            }
            dataModel.put("QL_BLOCKED_T", (Object)breakArrayIntoBlocks(qlmenus_cc, 5));
            
            JSONArray topMenu = new JSONArray();
            JSONArray menus3 = getLHSMenu(dObj,-1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                // TOP_MENU keeps roots with at least two levels below them. Their children lose
                // any submenu of their own, so this view stops at two levels.
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    final JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1){
                                subMenuEl.remove("SUB_MENU");
                            }
                    }
                    topMenu.put((Object)classiObject);
                }
            }
            dataModel.put("TOP_MENU", (Object)topMenu);
            // The default model is the MENU_ID of the first child of the first top menu. Without a
            // root of DEPTH 2 or more, getJSONObject(0) throws and the whole model becomes null.
            dataModel.put("DEFAULT_MODEL", (Object)topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
            dataModel.put("CHILD_MENUS", (Object)getChildMenus(dObj));
            return dataModel;
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }

    /**
     * Splits a flat list of menu objects into arrays of at most i entries. With i = 5, twelve
     * leaves give blocks of 5, 5 and 2, because k counts positions in the current block and
     * restarts at 0 when an entry opens a new block. If any entry has SUB_MENU, that submenu is
     * chunked recursively and the original array is returned, with this level's leaves unchunked.
     * An empty list gives an empty array.
     */
    private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int i) throws JSONException {
        JSONArray blockedArray = new JSONArray();
        JSONArray block = null;
        boolean returnOrg=false;
        for (int j = 0,k=0; j < qlmenus.length(); j++,k++) {
            final JSONObject menuObj = qlmenus.getJSONObject(j);
            if(menuObj.has("SUB_MENU")){
                JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                subMenuArr = breakArrayIntoBlocks(subMenuArr,i);
                menuObj.put("SUB_MENU", (Object)subMenuArr);
                returnOrg = true;
            }else{
                if(k < i){
                    if(block==null){
                        block=new JSONArray();
                    }
                    block.put((Object)menuObj);
                }else{
                    k-=i;
                    blockedArray.put((Object)block);
                    block=new JSONArray();
                    block.put((Object)menuObj);
                }
            }
        }
        if(block!=null){
        blockedArray.put((Object)block);
        }
        if(returnOrg){
            return qlmenus;
        }
        return blockedArray;
    }

    /**
     * Adds layout numbers to nodes of DEPTH 1, whose SUB_MENU by now holds the blocks from
     * breakArrayIntoBlocks. BLOCK_COUNT is the number of blocks, MENU_WIDTH is three per block,
     * and SUB_MENU_WIDTH is twelve divided by the block count with integer division. Three blocks
     * give 3, 9 and 4; five blocks give 5, 15 and 2. Deeper nodes are walked recursively, and
     * DEPTH 0 nodes are left alone.
     */
    private static void setUIParams(JSONArray ql_blocked) throws JSONException {
        for (int i = 0; i < ql_blocked.length(); i++) {
                final JSONObject menuObj = ql_blocked.getJSONObject(i);
                if(menuObj.optInt("DEPTH")==1){
                    JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                    int block_count = subMenuArr.length();
                    menuObj.put("BLOCK_COUNT", (Object)block_count);
                    menuObj.put("MENU_WIDTH", (Object)(block_count*3));
                    menuObj.put("SUB_MENU_WIDTH", (Object)(12/block_count));
                }
                else if(menuObj.optInt("DEPTH") > 1){
                    setUIParams(menuObj.getJSONArray("SUB_MENU"));
                }
        }
    }
    
    /**
     * Row-to-JSON copy using the default resource bundle.
     */
    private static void fillJSON(final Row row, final List<String> columns, final JSONObject obj) {
        fillJSON(row,columns,obj,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Copies a row's non-null columns into obj, translating MENU_DISPLAY_NAME as getMenuHierarchy
     * does, but leaving QUERY_PARAMS as a string. MODEL_ID is written even from a null model
     * column, so a row whose model column is null ends up without MODEL_ID. getChildMenus relies
     * on that. Errors are logged and leave obj partly filled.
     */
    private static void fillJSON(final Row row, final List<String> columns, final JSONObject obj, final ADSResourceBundle rb) {
        try {
            for (final String column : columns) {
                if (row.get(column) != null) {
                    if(column.equalsIgnoreCase("MENU_DISPLAY_NAME")){
                        obj.put(column, rb.getString(StringEscapeUtils.escapeHtml4((String) row.get(column))));
                    }else{
                        obj.put(column, row.get(column));
                    }
                }
                if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID") || (column.equalsIgnoreCase("TEMPLATE_TYPE_ID") && row.get("TASK_ID") == null)) {
                    obj.put("MODEL_ID", row.get(column));
                }
                if(column.equals("USER_ID")){
                    obj.put("IS_SAVED_REPORT", row.get("USER_ID")!=null);
                }
            }
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
    }
    
    /**
     * Returns the MENU_ID of the first report menu row named menuName. If the lookup or the cast
     * throws, the error is logged and null is returned.
     */
    public static Object getReportLHSMenuId(final String menuName) {
        DataObject dataObj = null;
        Long menuId = null;
        try {
            final Column col = Column.getColumn(REPORTS_MENU_TABLE, "MENU_NAME");
            final Criteria criteria = new Criteria(col, (Object)menuName, 0);
            dataObj = CommonUtil.getPersistence(new boolean[0]).get(REPORTS_MENU_TABLE, criteria);
            final Row reportRow = dataObj.getFirstRow(REPORTS_MENU_TABLE);
            menuId = (Long)reportRow.get("MENU_ID");
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return menuId;
    }

    /**
     * Same lookup on the report quick-link table.
     */
    public static Object getReportQLMenuId(final String menuName) {
        DataObject dataObj = null;
        Long menuId = null;
        try {
            final Column col = Column.getColumn(REPORTS_QL_TABLE, "MENU_NAME");
            final Criteria criteria = new Criteria(col, (Object)menuName, 0);
            dataObj = CommonUtil.getPersistence(new boolean[0]).get(REPORTS_QL_TABLE, criteria);
            final Row reportRow = dataObj.getFirstRow(REPORTS_QL_TABLE);
            menuId = (Long)reportRow.get("MENU_ID");
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
        }
        return menuId;
    }
    
    /**
     * Builds the management tab model the same way as getReportLHS, but each query is run twice.
     * Task rows are filtered by delegated task ids and template rows by delegated template type
     * ids, then appended into one DataObject so both kinds share one tree. Users who are not super
     * admins get both filters; super admins pass null and see every row their roles allow. A null
     * from the first left-hand or quick-link query, or an empty TOP_MENU, ends in the catch with a
     * null return.
     */
    public static JSONObject getTasksLHS(final Long userId) {
        try {
            ArrayList<Long> actions = null;
            ArrayList<Long> templateTypeActions = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            if (!authObject.isSuperAdmin) {
                actions = new ArrayList<>(authObject.getDelegatedActions(authObject.accountsVTsTasks));
                templateTypeActions = new ArrayList<>(authObject.getDelegatedActions(authObject.accountsVTsTemplateTypes));
            }
            final DataObject dObj = getLHSMenuDO(userId, "MANAGEMENT", actions);
            dObj.append(getLHSMenuDO(userId, "MANAGEMENT_TEMPLATES", templateTypeActions));
            DataObject qlDO = getQLMenuDO(userId, "MANAGEMENT", actions);
            qlDO.append(getQLMenuDO(userId, "MANAGEMENT_TEMPLATES", templateTypeActions));
            
            final JSONObject dataModel = new JSONObject();
            final JSONArray qlmenus = new JSONArray();
            // As in getReportLHS, each child of a root becomes a QL_MENU entry, with
            // NO_LOWER_BRANCHES when its DEPTH is below 2.
            final JSONArray menus = getLHSMenu(dObj,-1);
            for (int i = 0; i < menus.length(); i++) {
                final JSONObject topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        final JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if(subMenuEl.optInt("DEPTH") < 2){
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus.put((Object)subMenuEl);
                    }
                }
            }
            dataModel.put("QL_MENU", (Object)qlmenus);
            
            JSONArray qlmenus_c = new JSONArray();
            // A fresh tree, so the block splitting below does not alter the objects already placed
            // in QL_MENU.
            JSONArray menus1 = getLHSMenu(dObj,-1);
            for (int i = 0; i < menus1.length(); i++) {
                final JSONObject topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            final JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.optInt("DEPTH") < 2){
                                subMenuEl.put("NO_LOWER_BRANCHES", true);
                            }
                            if(subMenuEl.has("SUB_MENU")){
                                JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                                elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                                subMenuEl.put("SUB_MENU", (Object)elSubMenu);
                            }
                            qlmenus_c.put((Object)subMenuEl);
                    }
                }
            }
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", (Object)qlmenus_c);

            JSONArray qlmenus_cc = new JSONArray();
            // Quick-link rows for tasks and templates, flattened and chunked into QL_BLOCKED_T.
            JSONArray menus2 = getQLMenu(qlDO,-1);
            for (int i = 0; i < menus2.length(); i++) {
                final JSONObject topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    final JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                            final JSONObject subMenuEl = subMenu.getJSONObject(j);
                            if(subMenuEl.optInt("DEPTH") < 2){
                                subMenuEl.put("NO_LOWER_BRANCHES", true);
                            }
                            qlmenus_cc.put((Object)subMenuEl);
                    }
                }
            }
            dataModel.put("QL_BLOCKED_T", (Object)breakArrayIntoBlocks(qlmenus_cc, 5));

            final JSONArray topMenu = new JSONArray();
            // A fresh tree again, because TOP_MENU removes SUB_MENU from second-level nodes.
            JSONArray menus3 = getLHSMenu(dObj,-1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    final JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if(subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1){
                            subMenuEl.remove("SUB_MENU");
                        }
                    }
                    topMenu.put((Object)classiObject);
                }
            }
            dataModel.put("TOP_MENU", (Object)topMenu);
            // As in getReportLHS, this needs at least one root with DEPTH 2 or more, otherwise the
            // whole model is null.
            dataModel.put("DEFAULT_MODEL", (Object)topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
            dataModel.put("CHILD_MENUS", (Object)getChildMenus(dObj));
            return dataModel;
        }
        catch (final Exception e) {
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Builds the audit tab model for one account. It resolves the account, builds crit from the
     * profile type, the account and the user's delegated profiles, then loads the AUDIT menu tree.
     * The result holds QL_MENU, DEFAULT_MODEL, CHILD_MENUS, the account id, and two flags telling
     * whether the user may create report or alert profiles for that account. When the account id
     * was not given, it is written back into params, so the caller's object is changed.
     */
    public static JSONObject getAuditLHS(final Long userId, final JSONObject params) {
        JSONObject dataModel=null;
        ArrayList actions=null;
        HDTAuthObject authObject;
        try {
            authObject = HDTAuthHandler.getAuthObject();
            // Default admins skip delegation; everyone else carries the delegated report profile
            // ids. These ids are used in crit below, since getLHSMenuDO ignores actions for the
            // AUDIT tab.
            if(!authObject.isDefaultAdmin){
                actions = new ArrayList(authObject.getDelegatedReportProfile());
            }
            Criteria crit=null;
            Long profileType=ProfileConstants.AUDIT_PROFILE;
            if(params!=null){
                Criteria c;
                Long accId=null;
                // Account resolution order: an explicit O365_ACCOUNT_ID; else the account of the
                // audit menu row whose REPORT_PROFILE_ID equals MODEL_ID; else the SERVER_VALUE of
                // the first configured audit account. Otherwise accId stays null. A MODEL_ID with
                // no matching row throws, and the method returns null.
                if (params.has("O365_ACCOUNT_ID")) {
                    accId=params.getLong("O365_ACCOUNT_ID");
                } else if(params.has("MODEL_ID")){
                    accId=  com.calvodex.ads.fw.util.JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence(new boolean[0]).get(AUDIT_MENU_TABLE,new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),(Object)params.getLong("MODEL_ID"),0)), AUDIT_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");
                    logger.info("accId"+accId);
                }else{
                    JSONObject auditCofn= AuditHandler.getAuditConfigurations(profileType);
                    if(auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length()>0){
                        accId=auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE");
                    }
                }
                if (!params.has("O365_ACCOUNT_ID")){
                    params.put("O365_ACCOUNT_ID", (Object)accId);
                }
                // The profile type filter accepts the type, its negative, or a null
                // REPORT_PROFILE_ID. For PROFILE_TYPE 2 in params, rows with 2 or -2 pass, and so
                // do rows with no profile.
                if(params.has("PROFILE_TYPE")){
                    profileType = params.getLong("PROFILE_TYPE");
                    c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), (Object)profileType, 0);
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"),(Object)Long.valueOf(-profileType),0));
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),null,0));
                    if(crit==null){
                        crit=c;
                    }else{
                        crit=crit.and(c);
                    }
                }
                // Rows of this account or of no account pass; when accId is null, both sides
                // compare with null.
                c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), (Object)accId, 0);
                c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, 0));
                if(crit==null){
                    crit=c;
                }else{
                    crit=crit.and(c);
                }
                Criteria userCriteria=null;
                // For delegated users, shared rows (USER_ID null) are tested against the delegated
                // profile ids, or must have a null REPORT_PROFILE_ID when nothing is delegated.
                // Rows the user owns pass. For profile type 2, the All Alerts menu name condition
                // is ORed in. The last OR admits rows with no profile and groups over everything
                // before it.
                if(!authObject.isDefaultAdmin){
                    userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, 0);
                    if(actions!=null && actions.size()>0){
                        userCriteria = (userCriteria).and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),(Object)actions.toArray(),8));
                    }else{
                        userCriteria = (userCriteria).and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),null,0));
                    }
                    userCriteria = (userCriteria).or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"),(Object)userId,0));
                    if(profileType==2){
                        userCriteria = (userCriteria).or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"),(Object)"All Alerts",0,false));
                    }
                    if(userCriteria==null){
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),(Object)null,0);
                    }else{
                        userCriteria = (userCriteria).or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),null,0));
                    }
                    crit = crit.and(userCriteria);
                }
                dataModel=new JSONObject();
                // Creation rights come from the REPORT_PROFILES and ALERT_PROFILES entries in
                // accountVsMenus for the resolved account. Default admins get both, and an account
                // missing from the map gives false.
                dataModel.put("AUDIT_PROFILE_CREATION", authObject.isDefaultAdmin?true:(authObject.accountVsMenus.containsKey(accId)?authObject.accountVsMenus.get(accId).contains("REPORT_PROFILES"):false));
                dataModel.put("ALERT_PROFILE_CREATION", authObject.isDefaultAdmin?true:(authObject.accountVsMenus.containsKey(accId)?authObject.accountVsMenus.get(accId).contains("ALERT_PROFILES"):false));
            }
            // getLHSMenuDO adds the AUDIT tab, license and deprecated-profile conditions and ANDs
            // crit at the end.
            final DataObject dObj = getLHSMenuDO(userId,"AUDIT", crit, actions);
            JSONArray qlmenus = getLHSMenu(dObj,-1);
            dataModel.put("QL_MENU", (Object)qlmenus);
            if(params!=null && params.has("O365_ACCOUNT_ID")){
                dataModel.put("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
            }
            Long defaultModel=null;
            try{
            // An error while picking the default is logged here and only leaves DEFAULT_MODEL
            // null; the rest of the model is still returned.
            if(qlmenus!=null){
            for(int i=0;i<qlmenus.length();i++){
                JSONObject qlmenu = qlmenus.getJSONObject(i);
                if(qlmenu.has("SUB_MENU")){
                    // The default model is taken from the first root that has children, going one
                    // level deeper when its first child has children itself.
                    if(qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).has("SUB_MENU")){
                        defaultModel=qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                    }
                    else{
                        defaultModel=qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                    }
                    break;
                }
                else if(qlmenu.has("MODEL_ID")){
                    defaultModel=qlmenu.getLong("MODEL_ID");
                    break;
                }
            }
            }
            }
            catch(Exception e){
                TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            }
            dataModel.put("DEFAULT_MODEL", (Object)defaultModel);
            // Only rows with no CATEGORY_GROUP are offered as child menus.
            dataModel.put("CHILD_MENUS", (Object)getChildMenus(dObj,new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "CATEGORY_GROUP"), (Object) null, 0)));
            return dataModel;
        }
        catch (final Exception e) {
            logger.info("Error while getting audit LHS.\n"+e.getMessage());
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Builds the security tab model. Account resolution, the account filter and the delegation
     * filter follow getAuditLHS, with PROFILE_TYPE defaulting to 3 for the audit configuration
     * lookup. The type filter here has no negative or null-profile alternatives. The tree is built
     * here from the PRIORITY-sorted profile rows in two passes rather than by getMenuHierarchy, so
     * a child is attached even if it comes before its parent. It returns QL_MENU, CHILD_MENUS, the
     * account id and EMPTY_MODEL, or null on any error.
     */
    public static JSONObject getSecurityLHS(final Long userId, final JSONObject params){
        JSONObject dataModel=new JSONObject();
        ArrayList actions=null;
        HashMap reportProfiles=null;
        HDTAuthObject authObject;
        try{
            authObject = HDTAuthHandler.getAuthObject();
            if(!authObject.isDefaultAdmin){
                actions = new ArrayList(authObject.getDelegatedReportProfile());
            }
            Criteria crit = null;
            Long profileType = 3L;
            Long accId = null;
            if (params != null) {
                if (params.has("O365_ACCOUNT_ID")) {
                    accId = params.getLong("O365_ACCOUNT_ID");
                } else if (params.has("MODEL_ID")) {
                    // Same MODEL_ID lookup as in getAuditLHS; a MODEL_ID with no audit menu row
                    // throws, and the method returns null.
                    accId = com.calvodex.ads.fw.util.JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence(new boolean[0]).get(AUDIT_MENU_TABLE, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), (Object) params.getLong("MODEL_ID"), 0)), AUDIT_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");
                    logger.info("accId" + accId);
                } else {
                    JSONObject auditCofn = AuditHandler.getAuditConfigurations(profileType);
                    if (auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length() > 0) {
                        accId = (auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE"));
                    }
                }
                if (!params.has("O365_ACCOUNT_ID")) {
                    params.put("O365_ACCOUNT_ID", (Object) accId);
                }
                if (reportProfiles != null) {
                    ArrayList reportProfilesAsList = new ArrayList(reportProfiles.keySet());
                    actions = new ArrayList();
                    for (Object aReportProfilesAsList : reportProfilesAsList) {
                        ArrayList<Long> accounts = new ArrayList((Set) reportProfiles.get(aReportProfilesAsList));
                        if (accounts.contains(accId) || accounts.contains(-1L)) {
                            actions.add((Long) aReportProfilesAsList);
                        }
                    }
                }
                if (params.has("PROFILE_TYPE")) {
                    profileType = params.getLong("PROFILE_TYPE");
                    Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), (Object) profileType, 0);
                    if (crit == null) {
                        crit = c;
                    } else {
                        crit = crit.and(c);
                    }
                }
                Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), (Object)accId, 0);
                c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, 0));
                if(crit==null){
                    crit=c;
                }else{
                    crit=crit.and(c);
                }
                Criteria userCriteria = null;
                // Users who are neither super admin for the account nor default admin only see
                // delegated or category shared rows, or their own rows. MAIL_INSTANT_SEARCH is
                // hidden unless it is granted for this account or for all accounts (-1).
                if(!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin){
                    userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, 0);
                    if(actions!=null && actions.size()>0){
                        // Unlike getAuditLHS, null-profile rows are ORed inside the shared-row
                        // branch, so shared rows with no profile pass even when profiles are
                        // delegated.
                        userCriteria = (userCriteria).and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),(Object)actions.toArray(),8).or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),null,0)));
                    }else{
                        userCriteria = (userCriteria).and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),null,0));
                    }
                    userCriteria = (userCriteria).or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), (Object)userId, 0));
                     if(!authObject.accountVsMenus.containsKey(accId) || !authObject.accountVsMenus.get(accId).contains("MAIL_INSTANT_SEARCH")){
                         if(!authObject.accountVsMenus.containsKey(-1L) || !authObject.accountVsMenus.get(-1L).contains("MAIL_INSTANT_SEARCH")){
                             userCriteria = (userCriteria).and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"), (Object)"MAIL_INSTANT_SEARCH", 1));
                         }
                     }
                    crit = crit.and(userCriteria);
                }
            }
            // getLHSMenuDO does not apply actions for SECURITY, so the delegation rules arrive
            // only through crit.
            final DataObject dObj = getLHSMenuDO(userId, "SECURITY", crit, actions);
            // Re-sorted by PRIORITY, so keys, and with them the order in which children join
            // parents and roots join QL_MENU, follow display order.
            dObj.sortRows("O365ProfileLHSPanelMenus",new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"),true)});
            Iterator it = dObj.getRows("O365ProfileLHSPanelMenus");
            Iterator it2 = dObj.getRows("O365ProfileLHSPanelMenus");
            JSONObject m = new JSONObject();
            List<String> keys = new ArrayList<String>();
            Row t;
            Row r;
            String id;
            JSONObject o;
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            while(it2.hasNext()){
                r = (Row) it2.next();
                // First pass: every row becomes a JSON object keyed by MENU_ID in m, and keys
                // keeps the sorted order.
                o = DBUtil.rowToJson(r);
                id = String.valueOf(o.getLong("MENU_ID"));
                // MODEL_ID for type 3 rows is the REPORT_ID of a report menu row with the same
                // MENU_NAME, if the DataObject holds one. Otherwise it is REPORT_PROFILE_ID,
                // falling back to 1 for rows with LINK_TO and 0 without. Other types use
                // REPORT_PROFILE_ID, or 0 when it is absent.
                if(Objects.equals(o.getLong("PROFILE_TYPE"), 3L)) {
                    t = dObj.getRow("O365ReportLHSPanelMenus", new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME"),o.get("MENU_NAME"),0));
                    if(t != null) {
                        o.put("MODEL_ID", t.get("REPORT_ID"));
                    }else{
                        o.put("MODEL_ID",o.optLong("REPORT_PROFILE_ID",o.has("LINK_TO")?1L:0L));
                    }
                }
                else{
                    o.put("MODEL_ID",o.optLong("REPORT_PROFILE_ID"));
                }
                // MENU_DISPLAY_NAME is used directly as the resource key here, without the HTML
                // escaping that getMenuHierarchy applies.
                o.put("MENU_DISPLAY_NAME",rb.getString(o.getString("MENU_DISPLAY_NAME")));
                o.put("O365_ACCOUNT_ID",accId);
                m.put(id,o);
                keys.add(id);
            }

            Iterator<String> k = keys.iterator();
            JSONArray menu = new JSONArray();
            JSONArray chilmenus = new JSONArray();

            // Second pass: objects are linked by reference, so adding a child to its parent's
            // SUB_MENU also updates a parent already placed in menu. A parent id missing from m,
            // such as a parent row not returned by the query, throws, and the method returns null.
            while(k.hasNext()){
                id = k.next();
                o = m.getJSONObject(id);
                if(o.opt("PARENT_MENU_ID")!=null){
                    JSONObject par = m.getJSONObject(o.get("PARENT_MENU_ID").toString());
                    if(!par.has("SUB_MENU")){
                        JSONArray sub = new JSONArray();
                        par.put("SUB_MENU",sub);
                    }
                    // Levels are assigned by position, not counted. Roots get LEVEL 0 and DEPTH 2,
                    // and children of roots get LEVEL 1 and DEPTH 1. Anything deeper gets LEVEL 2
                    // and DEPTH 0 and is also listed in CHILD_MENUS.
                    if(!par.has("PARENT_MENU_ID")) {
                        o.put("LEVEL",1);
                        o.put("DEPTH",1);
                    }
                    else{
                        o.put("LEVEL",2);
                        o.put("DEPTH",0);
                        chilmenus.put(o);
                    }
                    par.getJSONArray("SUB_MENU").put(o);
                }
                else{
                    o.put("LEVEL",0);
                    o.put("DEPTH",2);
                    menu.put(o);
                }
            }
            JSONObject menuMap = new JSONObject();

            while (it.hasNext()) {
                r=(Row)it.next();
                o=DBUtil.rowToJson(r);
                id = String.valueOf(o.getLong("MENU_ID"));
                String parent = String.valueOf(o.optLong("PARENT_MENU_ID",0L));
                if(!parent.equalsIgnoreCase("0")){
                    if(!menuMap.has(parent)) {
                        menuMap.put(parent,new JSONObject());
                        menuMap.getJSONObject(parent).put("SUB_MENU",new JSONArray());
                    }
                    JSONObject par = null;
                    menuMap.getJSONObject(parent).getJSONArray("SUB_MENU").put(o);
                    do{
                        par=menuMap.getJSONObject(parent);
                    }while(par.has("PARENT_MENU_ID"));
                }
                else{
                    if(menuMap.has(id)){
                        JSONArray c = menuMap.getJSONObject(id).getJSONArray("SUB_MENU");
                        o.put("SUB_MENU",c);
                        menuMap.put(id,o);
                    }
                    else
                        menuMap.put(id,o);
                }
            }
            // QL_MENU holds the roots, with their descendants reachable through the shared
            // SUB_MENU arrays filled above.
            dataModel.put("QL_MENU", (Object)menu);
            if(params!=null && params.has("O365_ACCOUNT_ID")){
                dataModel.put("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
            }
            String defaultModel=null;
            Long modelId=null;
            try{
                if(menu!=null)
                    for(int i=0;i<menu.length();i++){
                        JSONObject qlmenu = menu.getJSONObject(i);
                        if(qlmenu.has("SUB_MENU")){
                            JSONArray a = qlmenu.getJSONArray("SUB_MENU");
                            for(int j=0;j<a.length();j++){
                                JSONObject b = a.getJSONObject(j);
                                if(b.has("SUB_MENU")){
                                    JSONArray c = b.getJSONArray("SUB_MENU");
                                    JSONObject d = c.getJSONObject(0);
                                    defaultModel=d.getString("LINK_TO");
                                    modelId = d.getLong("MODEL_ID");
                                    break;
                                }
                            }
                            if(defaultModel!=null){
                                break;
                            }
                        }
                        else if(qlmenu.has("MODEL_ID")){
                            defaultModel=qlmenu.getString("LINK_TO");
                            modelId = qlmenu.getLong("MODEL_ID");
                            break;
                        }
                    }
            }
            catch(Exception e){
                TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            }
            dataModel.put("CHILD_MENUS",(Object)chilmenus);
            dataModel.put("EMPTY_MODEL",(Object)"security");
            return dataModel;
        }
        catch (final Exception e) {
            logger.info("Error while getting audit LHS.\n"+e.getMessage());
            TabHandler.logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Builds the monitoring tab model for one account. Unlike the other tab builders, it lets
     * errors propagate to the caller. The account is the explicit O365_ACCOUNT_ID, else that of
     * the monitor menu row whose MONITOR_REPORT_PROFILE_ID equals MODEL_ID, else the default
     * account. The base filter is (account equals accId AND USER_ID null) OR no account.
     */
    public static JSONObject getMonitoringLHS(final Long userId, final JSONObject params) throws Exception {
        final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        ArrayList actions = null;
        Criteria crit = null;
        Long accId = null;
        if(params != null) {
            if (params.has("O365_ACCOUNT_ID")) {
                accId=params.getLong("O365_ACCOUNT_ID");
            } else if(params.has("MODEL_ID")){
                accId= com.calvodex.ads.fw.util.JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence(new boolean[0]).get(MONITORING_MENU_TABLE,new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"),(Object)params.getLong("MODEL_ID"),0)), MONITORING_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");
            }else{
                accId=Office365Handler.getDefaultAccountId();
            }
            crit=(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), (Object)accId, 0));
            crit=crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), null, 0));
            crit=crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), null, 0));
        }else{
            accId=Office365Handler.getDefaultAccountId();
            crit=(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), (Object)accId, 0));
            crit=crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), null, 0));
            crit=crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), null, 0));
        }
        // Delegated monitors are fetched for the resolved account for everyone except the default
        // admin.
        if(!authObject.isDefaultAdmin){
            actions = new ArrayList(authObject.getDelegatedMonitors(accId));
        }
        // For restricted users, the condition becomes ((base AND monitor profile tested against
        // the delegated ids, or null when none) OR no monitor profile). It then ORs in the
        // all-service profile of this account and the user's own rows of this account. Super
        // admins of the account and the default admin instead get every row of the account added,
        // user-created ones included.
        if(!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin){
            if(actions!=null && actions.size()>0){
                crit=crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"),(Object)actions.toArray(),8)); 
            }
            else{
                crit=crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"),null, 0));
            }
            crit=(crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"),null, 0)));
            crit=(crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_PROFILE_ID"),MonitorHandler.allServiceProfileId, 0)
                    .and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"),(Object)accId,0)))
            );
            Criteria userCrit=(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), (Object)userId, 0))
                    .and(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"),(Object)accId,0);
            crit=crit.or(userCrit);
        }else{
            crit=(crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"),(Object)accId,0)));
        }
        
        // actions is null here, so getLHSMenuDO applies no model-column filter, and delegation is
        // carried only by crit.
        final DataObject dObj = getLHSMenuDO(userId,"MONITORING", crit, null);
        final JSONObject dataModel = new JSONObject();
        JSONArray qlmenus = getLHSMenu(dObj,-1);
        Long defaultModel=null;
            // Same default choice as getAuditLHS: the model of the first child of the first root
            // with children, one level deeper when that child has children of its own.
            for(int i=0;i<qlmenus.length();i++){
                JSONObject qlmenu = qlmenus.getJSONObject(i);
                if(qlmenu.has("SUB_MENU")){
                    if(qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).has("SUB_MENU")){
                        defaultModel=qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                    }
                    else{
                        defaultModel=qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                    }
                    break;
                }
                else if(qlmenu.has("MODEL_ID")){
                    defaultModel=qlmenu.getLong("MODEL_ID");
                    break;
                }
            }
        dataModel.put("QL_MENU", (Object)qlmenus);
        dataModel.put("O365_ACCOUNT_ID",(Object)accId);
        dataModel.put("CHILD_MENUS", (Object)getChildMenus(dObj,new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "CATEGORY_GROUP"),(Object)null,0)));
        dataModel.put("DEFAULT_MODEL", (Object)defaultModel);
        // DEFAULT_ACCOUNT_ID is sent alongside the resolved account, so the two can differ when
        // params name another account.
        dataModel.put("DEFAULT_ACCOUNT_ID", (Object)Office365Handler.getDefaultAccountId());
        return dataModel;
    }

    /**
     * Decides whether the product counts as in use by checking thresholds in order and stopping at
     * the first one met. The checks are, in turn: activity counts, AAALogin rows under a
     * DOMAINNAME condition on O365_AUTHENTICATION (at least 2), password expiry notification rows
     * (at least 10), and saved reports (at least 2).
     */
    public static Boolean isProductUsedEfficiently() {
        Boolean isUsed=false;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria reportCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), (Object) HDTAuditHandler.ACTIVITY_REPORT, 0);
            Criteria reportsActivityCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), (Object) HDTAuditHandler.GENERATE, 0);
            reportsActivityCount = reportsActivityCount.or(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), (Object) HDTAuditHandler.EXPORT, 0));
            reportCount = reportCount.and(reportsActivityCount);
            Criteria managementCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), (Object)HDTAuditHandler.ACTIVITY_TASK,0).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), (Object)HDTAuditHandler.EXCECUTE,0));
            Criteria auditCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), (Object)HDTAuditHandler.ACTIVITY_AUDIT,0).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), (Object)HDTAuditHandler.EXPORT,0));
            Criteria alertCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), (Object)HDTAuditHandler.ACTIVITY_ALERT,0).and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), (Object)HDTAuditHandler.EXPORT,0));
            // Groups the matching activity rows by CATEGORY_ID and ACTIVITY_TYPE_ID and counts
            // each pair, so each result row carries one pair and its COUNT.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365HDTActivityDetails"));
            List selectColumns = com.calvodex.ads.fw.db.util.DBUtil.getSelectColumnList("O365HDTActivityDetails", new String[]{"CATEGORY_ID", "ACTIVITY_TYPE_ID"});
            selectQuery.addGroupByColumns(selectColumns);
            Column countColumn = Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID").count();
            countColumn.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(countColumn);
            selectQuery.addSelectColumns(selectColumns);
            // Only report generate and export, task execute, and audit or alert export activity
            // enter the count.
            selectQuery.setCriteria(reportCount.or(managementCount).or(alertCount).or(auditCount));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"),false));
            RelationalAPI instance = RelationalAPI.getInstance();
            connection = instance.getConnection();
            dataSet = instance.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long categoryID = dataSet.getAsLong("CATEGORY_ID");
                Long activityType = dataSet.getAsLong("ACTIVITY_TYPE_ID");
                Long count = dataSet.getAsLong("COUNT");
                // Since && binds tighter than ||, this reads: report GENERATE with a count of 5 or
                // more, or EXPORT of alerts, audits or reports with a count of 2 or more. Example:
                // 4 generated and 2 exported reports pass through the export pair.
                if ((categoryID == HDTAuditHandler.ACTIVITY_REPORT && activityType == HDTAuditHandler.GENERATE && count >= 5)
                        || activityType == HDTAuditHandler.EXPORT && (categoryID == HDTAuditHandler.ACTIVITY_ALERT || categoryID == HDTAuditHandler.ACTIVITY_AUDIT || categoryID == HDTAuditHandler.ACTIVITY_REPORT)
                        && count >= 2 ) {
                    isUsed = true;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            // The connection and result set are closed even when the query fails. A failed query
            // leaves isUsed false, so the count checks still run.
            com.calvodex.o365.server.db.DBUtil.safeClose(connection, dataSet);
        }
        if(!isUsed) {
            Long techCount = DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), (Object) AuthConstants.O365_AUTHENTICATION, 1));
            isUsed = techCount >= 2L;
        }
        if(!isUsed){
            Long passwordExpCount = DBUtil.getCount("O365PasswordExpNotifyDetails",(Criteria) null);
            isUsed = passwordExpCount >= 10L;
        }
        if(!isUsed) {
            Long savedReportCount = DBUtil.getCount("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), (Object) true, 0));
            isUsed = savedReportCount >= 2L;
        }
        return isUsed;
    }

    /**
     * Records one access of a menu search for the user, keyed by USER_ID, MENU_NAME and TAB_NAME.
     * A first access inserts a row with both counts at 1, SEARCH_FREQUENCY 90 and the access time.
     * Later accesses update the running averages in the same row. Missing keys in params throw
     * JSONException, which is logged, and nothing is written.
     */
    public static void updateFavouriteSearches(JSONObject params, Long userId) {
        try {
            String O365SearchHistory="O365SearchHistory";
            Criteria crit = new Criteria(Column.getColumn(O365SearchHistory, "USER_ID"), (Object)userId, 0);
            crit = crit.and(Column.getColumn(O365SearchHistory,"MENU_NAME"), (Object)params.getString("MENU_NAME"),0);
            crit = crit.and(Column.getColumn(O365SearchHistory,"TAB_NAME"), (Object)params.getString("TAB_NAME"),0);
            DataObject dtObj = CommonUtil.getPersistence(new boolean[0]).get(O365SearchHistory, crit);
            // At most one row is expected per user, menu and tab; getRow picks the row used for
            // the update.
            Row row = dtObj.getRow(O365SearchHistory);
            Long accessedTimeMillis = params.getLong("ACCESSED_TIME_MILLIS");
            Timestamp accessedTime = new Timestamp(accessedTimeMillis);
            if(row == null) {
                row = new Row(O365SearchHistory);
                row.set("USER_ID", (Object) userId);
                row.set("MENU_NAME", (Object) params.getString("MENU_NAME"));
                row.set("TAB_NAME", (Object) params.getString("TAB_NAME"));
                row.set("SEARCH_COUNT", (Object) 1);
                row.set("SEARCH_COUNT_PER_DAY", (Object) 1);
                row.set("SEARCH_FREQUENCY", (Object) 90);
                row.set("LAST_ACCESSED_TIME", (Object) accessedTime);
                dtObj.addRow(row);
                CommonUtil.getPersistence(new boolean[0]).add(dtObj);
            }
            else{
                Long searchCount = (Long)row.get("SEARCH_COUNT");
                Double searchFrequency = (Double)row.get("SEARCH_FREQUENCY");
                Double searchCountPerDay = (Double)row.get("SEARCH_COUNT_PER_DAY");
                Long lastAccessedTimeMillis = ((Timestamp)row.get("LAST_ACCESSED_TIME")).getTime();
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(lastAccessedTimeMillis);
                // Both timestamps are moved to the start of their day by zeroing hours, minutes
                // and seconds. The gap is then divided by one day in milliseconds with long
                // division, so two searches on the same date give 0.
                cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE), 0, 0, 0);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(accessedTimeMillis);
                cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 0, 0, 0);
                Double timeDiff = new Double((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
                row.set("LAST_ACCESSED_TIME", (Object) accessedTime);
                // Only a search on a later day updates SEARCH_COUNT and the mean gap
                // SEARCH_FREQUENCY. With frequency 90 and count 1, a search 2 days later gives
                // (90*1+2)/2 = 46 and a count of 2.
                if(timeDiff > 0) {
                    searchFrequency = ((searchFrequency*(searchCount))+timeDiff)/(searchCount + 1);
                    searchCount = searchCount+1;
                    row.set("SEARCH_COUNT", (Object) searchCount);
                    row.set("SEARCH_FREQUENCY", (Object) searchFrequency);
                }
                // SEARCH_COUNT_PER_DAY is recomputed on every access from the possibly increased
                // count as (value*count+1)/count, so it grows by 1/count. A value of 1.0 with
                // count 2 becomes 1.5.
                searchCountPerDay = ((searchCountPerDay*(searchCount))+1)/searchCount;
                row.set("SEARCH_COUNT_PER_DAY", (Object) searchCountPerDay);
                dtObj.updateRow(row);
                CommonUtil.getPersistence(new boolean[0]).update(dtObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Deletes history rows by their LAST_ACCESSED_TIME compared against the time 90 days before
     * now. For the remaining rows, SEARCH_COUNT becomes the number of mean-gap intervals between
     * that cutoff and the last access, plus one, truncated. A row last used 30 days after the
     * cutoff with SEARCH_FREQUENCY 10 gets 30/10+1 = 4. Rows of all users are loaded and written
     * back in one update.
     */
    public static void deleteOldSearchData() {
        try {
            DataObject dtObj = CommonUtil.getPersistence(new boolean[0]).get("O365SearchHistory", (Criteria) null);
            Long timeMillisBefore3Months = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
            dtObj.deleteRows("O365SearchHistory", new Criteria(Column.getColumn("O365SearchHistory", "LAST_ACCESSED_TIME"), (Object)new Timestamp(timeMillisBefore3Months), 7));
            Iterator itr = dtObj.getRows("O365SearchHistory");
            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                Long lastAccessedTime = ((Timestamp)row.get("LAST_ACCESSED_TIME")).getTime();
                Double searchFrequency = (Double)row.get("SEARCH_FREQUENCY");
                Long searchCount = new Double(((lastAccessedTime-timeMillisBefore3Months) / (searchFrequency*TimeUnit.DAYS.toMillis(1)))+1).longValue();
                row.set("SEARCH_COUNT",(Object)searchCount);
                dtObj.updateRow(row);
            }
            CommonUtil.getPersistence(new boolean[0]).update(dtObj);
        }
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns RECENT_SEARCHES and FREQUENT_SEARCHES for the user, each a list of MENU_NAME and
     * TAB_NAME pairs covering all of the user's history rows. The DataObject is cloned so that the
     * two lists can be sorted independently. On error the returned object may lack one or both
     * lists.
     */
    public static JSONObject getFavouriteSearches(Long userId) {
        JSONObject favourites = new JSONObject();
        JSONArray recent = new JSONArray();
        JSONArray frequent = new JSONArray();
        try {
            String O365SearchHistory="O365SearchHistory";
            Criteria crit = new Criteria(Column.getColumn(O365SearchHistory, "USER_ID"), (Object)userId, 0);
            DataObject[] dtObj = new DataObject[2];
            dtObj[0] = CommonUtil.getPersistence(new boolean[0]).get(O365SearchHistory, crit);
            dtObj[1] = (DataObject) dtObj[0].clone();
            SortColumn sortCol1 = new SortColumn(O365SearchHistory, "SEARCH_FREQUENCY", true);
            SortColumn sortCol2 = new SortColumn(O365SearchHistory, "SEARCH_COUNT_PER_DAY", false);
            SortColumn sortCol3 = new SortColumn(O365SearchHistory, "SEARCH_COUNT", false);
            SortColumn sortCol4 = new SortColumn(O365SearchHistory, "LAST_ACCESSED_TIME", false);
            // The recent list is ordered by LAST_ACCESSED_TIME alone. The frequent list is ordered
            // by SEARCH_FREQUENCY, whose sort flag is opposite to those of the tie breakers
            // SEARCH_COUNT_PER_DAY, SEARCH_COUNT and LAST_ACCESSED_TIME.
            dtObj[0].sortRows(O365SearchHistory, new SortColumn[] { sortCol4 });
            dtObj[1].sortRows(O365SearchHistory, new SortColumn[] { sortCol1,sortCol2,sortCol3,sortCol4 });
            Iterator itr = dtObj[0].getRows("O365SearchHistory");
            Row row;
            while(itr.hasNext()){
                row = (Row)itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME",(String)row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME",(String)row.get("TAB_NAME"));
                recent.put(menuDetails);
            }
            itr = dtObj[1].getRows("O365SearchHistory");
            while(itr.hasNext()){
                row = (Row)itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME",(String)row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME",(String)row.get("TAB_NAME"));
                frequent.put(menuDetails);
            }
            favourites.put("RECENT_SEARCHES",recent);
            favourites.put("FREQUENT_SEARCHES",frequent);
        }
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return favourites;
    }
}
