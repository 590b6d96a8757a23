/*
 * Keeps each user's dashboard as a chain of rows (layout, tab, container, component, and a record
 * in O365DashboardGraphs) and turns that chain back into JSON for the client, with getLayout,
 * getTabs, getContainers and getContainer walking it downward while addGraph and removeGraph write
 * it. Graph data and side-panel data come from provider and generator classes loaded by name
 * through getDataModel and generateGraph. Embed records give a dashboard, a chart widget or a
 * recent-alerts widget a random 53-bit id that later lookups resolve back to an account and user.
 * getDashboardStats aggregates license, user, mail traffic and mailbox figures, and the
 * updateDashboard methods re-run the reports behind every dashboard graph for each login and
 * account. Apart from a logger and one SecureRandom, state lives in the database, and addGraph
 * creates a missing layout and tab before it adds a container.
 */
package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and no per-call state is kept in fields. Callers reach the database
 * through CommonUtil persistence for row-level work and through RelationalAPI connections for
 * joined or aggregate reads.
 */
public class DashboardHandler {

    /**
     * Used only for FINE-level messages: the generated SQL of the statistics queries and the
     * properties of dashboard sync reports.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * One generator shared by every caller of newEmbedId; SecureRandom instances can be used from
     * several threads at once.
     */
    private static final SecureRandom EMBED_ID_RANDOM = new SecureRandom();

    /**
     * random positive id that stays exact as a JavaScript number (53 bits)
     */
    private static long newEmbedId() {
        long id;
        do {
            // The mask keeps the low 53 bits and clears the sign bit, so a draw of -1 becomes
            // 9007199254740991 (2^53 - 1). Zero is drawn again, which leaves 1 to 2^53 - 1 as the
            // result range.
            id = EMBED_ID_RANDOM.nextLong() & 0x1FFFFFFFFFFFFFL;
        } while (id == 0L);
        return id;
    }

    /**
     * Codes written to the WIDGET_TYPE column of O365EmbedWidgetDetails, which holds both kinds of
     * embedded widget. exportGraph stores CHART, and embedRecentAlerts both stores and filters on
     * RECENT_ALERTS.
     */
    public static class O365WidgetType {
        public static final Long CHART = 0L;
        public static final Long RECENT_ALERTS = 1L;
    }

    /**
     * Copies the template graph rows into the current user's dashboard by calling addGraph once
     * per row, so each copy gets its own container, component and DASHBOARD_GRAPH_ID. addGraph
     * checks the model against the user's addable list again and returns -1 for models that are
     * not allowed, which this loop ignores. Any exception is printed and stops the loop, so rows
     * added before it stay in place.
     */
    public static void setupDefaultDashboard(Long accId) {
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            AuthUtil.getUserCredential().getUserId();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
            selectQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs", "*"));
            // Template rows are those whose USER_ID is compared EQUAL to null, unlike the per-user
            // rows that addGraph writes with the user's id.
            Criteria c =  new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL);
            // Users who are neither the default admin nor a super admin of this account only get
            // graph models linked through O365GraphmodelsVsReports to a report among the keys of
            // their reportsVsAccountIds map.
            if(!authObject.isDefaultAdmin && !authObject.isSuperAdmin(accId)) {
                selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                c = c.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports","REPORT_ID"), authObject.reportsVsAccountIds.keySet().toArray(), QueryConstants.IN));
            }
            selectQuery.setCriteria(c);
            DataObject cols = CommonUtil.getPersistence().get(selectQuery);
            if(!cols.isEmpty()){
                Iterator iterator = cols.getRows("O365DashboardGraphs");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    // PERIOD and WIDTH are cast directly, so those columns must hold Integer and
                    // Long values; a null GRAPH_DISPLAY_NAME throws on toString and ends the copy.
                    DashboardHandler.addGraph((Long)row.get("GRAPH_MODEL_ID"),(Integer)row.get("PERIOD"), row.get("GRAPH_DISPLAY_NAME").toString(),(Long)row.get("WIDTH"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the LAYOUT_ID of the first ADSLayout row owned by the user, or -1 when there is none
     * or the lookup fails. Callers pass the result straight to getTabs, so -1 leads to a query for
     * tabs of layout -1.
     */
    public static long getLayout(long userId) {
        long layoutId = -1;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject cols = CommonUtil.getPersistence().get("ADSLayout", c);
            if(!cols.isEmpty()){
                Iterator iterator = cols.getRows("ADSLayout");
                if(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    // The value goes through toString and parseLong, so any numeric column type is
                    // accepted.
                    layoutId = Long.parseLong(row.get("LAYOUT_ID").toString());
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Lists the tabs of one layout as objects with keys Id and Name, in the order the persistence
     * layer returns them; an empty array means no tabs or a failed read.
     */
    public static JSONArray getTabs(long layoutId) {
        JSONArray Tabs = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataObject cols = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
            if(!cols.isEmpty()){
                Iterator iterator = cols.getRows("ADSLayoutTabs");
                while(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    long tabId = Long.parseLong(row.get("TAB_ID").toString());
                    String tabName = (String)row.get("TAB_NAME");
                    JSONObject tab = new JSONObject();
                    tab.put("Id", tabId);
                    tab.put("Name", tabName);
                    Tabs.put(tab);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return Tabs;
    }

    /**
     * Resolves every container placed on a tab into the JSON built by getContainer, ordered by
     * PRIORITY_ID. Containers for which getContainer found no graph come back as empty objects and
     * are dropped, so the array can be shorter than the number of ADSTabVsContainer rows.
     */
    public static JSONArray getContainers(long tabId, long accId) {
        JSONArray Containers = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
            DataObject cols = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
            if(!cols.isEmpty()){
                // The sort is applied to the fetched rows in memory, not in the query; the third
                // argument is the ascending flag.
                SortColumn display_priority = new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true);
                cols.sortRows("ADSTabVsContainer",new SortColumn[] {display_priority});
                Iterator iterator = cols.getRows("ADSTabVsContainer");
                while(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
                    JSONObject Container = getContainer(cId, accId);
                    if(Container.length() != 0){
                        Containers.put(Container);
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return Containers;
    }

    public static JSONObject getContainer(long cId, long accId) {
    	// Uses the default resource bundle to translate the display name.
    	return getContainer(cId, accId, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Joins the container to its tab link, its components, their module mapping and the module
     * definition. For every joined row it then looks up the component's own record in the table
     * named by MODULE_TABLE_NAME, matching CRITERIA_COLUMN against COMPONENT_NAME and reading
     * REQUIRED_COLUMN as gId. For rows written by addGraph this is the O365DashboardGraphs row
     * whose GRAPH_NAME is the DASHBOARD_GRAPH_ID as text, so a component named 17 resolves to gId
     * 17. The result is empty when no row resolves; when several rows resolve, later rows
     * overwrite the keys of earlier ones.
     */
    public static JSONObject getContainer(long cId, long accId, ADSResourceBundle rb) {
        JSONObject container = new JSONObject();
        Connection connection =null;
        DataSet dataset = null;
        try {
            Table table = Table.getTable("ADSLayoutContainers");           
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSTabVsContainer"),new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSContainerVsComponent"),new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSModuleVsComponent"),new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSModuleVsComponent"), Table.getTable("ADSLayoutModules"),new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HEIGHT"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "REQUIRED_COLUMN"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "GENERATOR_CLASS"));
            RelationalAPI relationalAPI = (RelationalAPI) RelationalAPI.getInstance(); 
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query,connection);
            while (dataset.next()) {
                // The casts unbox values read as Object, so each column must arrive as a Long; a
                // null value throws, and the catch below returns whatever the container held at
                // that point.
                long ciid = (long) dataset.getValue("CONTAINER_ID");
                long piid = (long) dataset.getValue("PRIORITY_ID");
                long width = (long) dataset.getValue("WIDTH");
                long comId = (long) dataset.getValue("COMPONENT_ID");
                long modId = (long) dataset.getValue("MODULE_ID");
                String refTable = (String) dataset.getValue("MODULE_TABLE_NAME");
                String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                String qValue = (String) dataset.getValue("COMPONENT_NAME"); 
                String qCol = (String) dataset.getValue("CRITERIA_COLUMN");
                String resCol = (String) dataset.getValue("REQUIRED_COLUMN");
                String callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");
                long gId = -1;
                // Built per row because the table and column names come from the data itself.
                Criteria ct = new Criteria(Column.getColumn(refTable, qCol), qValue, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable(refTable));
                // Only dashboard graphs get this join and the IS_DEPRECATED = false test, so a
                // component whose graph model is deprecated resolves to no row and is left out of
                // the result.
                if(refTable.equalsIgnoreCase("o365dashboardgraphs")){
                	sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("o365graphmodels"),
                            new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
                	ct=ct.and(new Criteria(Column.getColumn("o365graphmodels", "IS_DEPRECATED"), false, QueryConstants.EQUAL));
                }

                // A null table name with * selects every column of the tables in the query,
                // including the joined graph model columns.
                sq.addSelectColumn(Column.getColumn(null, "*"));
                sq.setCriteria(ct);
                DataObject tmp = CommonUtil.getPersistence().get(sq);
                if(!tmp.isEmpty()){
                    Iterator iterator = tmp.getRows(refTable);
                    while(iterator.hasNext()) {
                        Row row = (Row)iterator.next();
                        // If several rows match, gId ends as the value from the last one iterated.
                        gId = Long.parseLong(row.get(resCol).toString());
                    }
                }
                // gId stays -1 when the lookup found nothing, and then this row adds no keys.
                if (gId != -1) {
                	container.put("gId", gId);
                	container.put("conId", ciid);
                	container.put("priId", piid);
                	container.put("width", width);
                	container.put("comId", comId);
                	container.put("modId", modId);
                	container.put("accId", accId);
                	container.put("refTable", refTable);
                	// The display name column holds a resource key; the bundle turns it into the
                	// text shown to the user.
                	container.put("dispName", rb.getString(dispName));
                	container.put("qValue", qValue);
                	container.put("qCol", qCol);
                	container.put("resCol", resCol);
                    container.put("callClass", callClass);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally
		{
			// Runs on success and failure alike, so the connection obtained above is released even
			// when a row fails to convert.
			DBUtil.safeClose(connection, dataset);
		}
        return container;
    }

    /**
     * Produces one graph from params by running the fixed client-side data provider and then the
     * fixed generator on its data model. When the generated data has more than one columns series
     * and the first series has at most one entry, the columns are replaced with an empty array.
     * For example, columns [["x"], ["a", 1]] becomes []. The result must contain a data object,
     * otherwise getJSONObject throws to the caller.
     */
    public static JSONObject getGraph(JSONObject params) throws Exception {
        JSONObject graph = new JSONObject();
        String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
        String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
        JSONObject dataModel = getDataModel(callClass, null, params);
        String eSTATUS = null;
        // eSTATUS is optional in the data model; when it is missing, no status key is added to the
        // result.
        if(dataModel.has("eSTATUS")) {
        	eSTATUS = dataModel.getString("eSTATUS");
        }
        graph = generateGraph(genClass,dataModel);
        if(graph.getJSONObject("data").has("columns")&&graph.getJSONObject("data").getJSONArray("columns").length()>1&&graph.getJSONObject("data").getJSONArray("columns").getJSONArray(0).length()<=1) {
        	graph.getJSONObject("data").put("columns",new JSONArray());
        }
        if(eSTATUS!=null){
            graph.put("status", new JSONObject().put("eSTATUS", eSTATUS));
        }
        return graph;
    }

    /**
     * creates the embed record for the dashboard if none exists, otherwise updates its refresh period
     */
    public static JSONObject exportDashboard(Long accId, Long refresh_period) throws Exception{
        JSONObject exportDetails = new JSONObject();
        Long uId = -1L;
        Criteria c = new Criteria(Column.getColumn("O365EmbedDashboardDetails", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", c);
        if(obj.isEmpty()){
            uId = newEmbedId();	//unique id
            Row r = new Row("O365EmbedDashboardDetails");
            r.set("UNIQUE_ID", uId);
            r.set("USER_ID", AuthUtil.getUserCredential().getUserId());
            r.set("O365_ACCOUNT_ID", accId);
            obj.addRow(r);
            // Every write in this class goes through getPersistenceLite().update, while
            // getPersistence() is used for reads.
            CommonUtil.getPersistenceLite().update(obj);
            exportDetails.put("refresh_period", 120);
        }else{
            Row r = obj.getFirstRow("O365EmbedDashboardDetails");
            // refresh_period is a Long here, so the comparison unboxes it.
            if(refresh_period != -1){
                r.set("REFRESH_INTERVAL", refresh_period);
                obj.updateRow(r);
                CommonUtil.getPersistenceLite().update(obj);
            }
            uId =(Long) r.get("UNIQUE_ID");
            // Read after the set above, so the returned value is the new interval when one was
            // given.
            exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL"));
        }
        exportDetails.put("unique_id", uId);
        return exportDetails;
    }

    /**
     * update refresh period
     */
    public static void updateEmdedDashboardRefreshPeriod(Long export_id, Long refresh_period) throws Exception {
        DataObject exportedDashboard = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", new Criteria(Column.getColumn("O365EmbedDashboardDetails","UNIQUE_ID"), export_id,QueryConstants.EQUAL));
        if(!exportedDashboard.isEmpty()) {
            Row r = exportedDashboard.getFirstRow("O365EmbedDashboardDetails");
            r.set("REFRESH_INTERVAL", refresh_period);
            exportedDashboard.updateRow(r);
            CommonUtil.getPersistenceLite().update(exportedDashboard);
        }
    }

    /**
     * get dashboard details from embed ID
     */
    public static JSONObject getExportedDashboard(Long export_id) throws Exception {
        JSONObject dashboard = new JSONObject();
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL));
        if(!obj.isEmpty()){
            Row row = obj.getFirstRow("O365EmbedDashboardDetails");
            // Values are parsed from their text form, so the row's numeric type does not matter.
            dashboard.put("O365_ACCOUNT_ID", Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
            Long userId = Long.parseLong(row.get("USER_ID").toString());
            dashboard.put("USER_ID", userId);
            Boolean showAlerts = RoleHandler.isDefaultAdmin(userId);
            dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));

            // Main tabs are those of the user who created the embed, not of the current
            // credential.
            JSONArray tabs = TabHandler.getMainTabs(userId);

            for(int i = 0; i<tabs.length() ; i++){
                if(tabs.getJSONObject(i).getString("TAB_NAME").equalsIgnoreCase("ALERT")){
                    showAlerts = true;
                }
            }
            dashboard.put("SHOW_ALERTS", showAlerts);
        }
        return dashboard;
    }

    /**
     * Creates or reuses the embed record for one dashboard graph on one account; a fresh id is
     * drawn only when some report linked to the graph's model already has a generation record for
     * the account. If there is no embed row and no generation, it returns unique_id -1 with no
     * refresh_period key and writes nothing. If there is no embed row but a generation exists, it
     * stores a CHART row and returns refresh_period 120. An existing row keeps its id, discards
     * any fresh one, and updates REFRESH_INTERVAL unless refresh_period is -1.
     */
    public static JSONObject exportGraph(Long gId, Long accId, Long refresh_period) throws Exception {
        JSONObject exportDetails = new JSONObject();
        Long uId = -1L;

        // The subquery yields the REPORT_IDs linked to the model behind this DASHBOARD_GRAPH_ID
        // and serves as the right side of an IN test.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365GraphModelsVsReports"));
        subQuery.addJoin(new Join(Table.getTable("O365GraphModelsVsReports"), Table.getTable("O365DashboardGraphs"),
                new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
        subQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL));
        subQuery.addSelectColumn(Column.getColumn("O365GraphModelsVsReports","REPORT_ID"));
        DerivedColumn dc = new DerivedColumn("REPORT_ID", subQuery);
        Criteria c1 = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),dc,QueryConstants.IN);
        Criteria c = c1.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL));

        SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
        // Sorted newest GENERATION_TIME first; below, only whether any row exists matters.
        mainQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails","GENERATION_TIME"),false));
        mainQuery.setCriteria(c);
        mainQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
        DataObject obj = CommonUtil.getPersistence().get(mainQuery);
        if(!obj.isEmpty()){
            Row row = obj.getFirstRow("O365ReportGenerationDetails");
            uId = newEmbedId();	//unique id
        }

        // Looked up by graph and account only, without the user, so any later export of this graph
        // on this account gets the existing record back.
        obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)));
        if(obj.isEmpty() && uId!=-1){
            Row r = new Row("O365EmbedWidgetDetails");
            r.set("UNIQUE_ID", uId);
            r.set("DASHBOARD_GRAPH_ID", gId);
            r.set("USER_ID", AuthUtil.getUserCredential().getUserId());
            r.set("O365_ACCOUNT_ID", accId);
            r.set("WIDGET_TYPE", O365WidgetType.CHART);
            obj.addRow(r);
            CommonUtil.getPersistenceLite().update(obj);
            exportDetails.put("refresh_period", 120);
        }else if(!obj.isEmpty()){
            Row r = obj.getFirstRow("O365EmbedWidgetDetails");
            uId =(Long) r.get("UNIQUE_ID");
            if(refresh_period != -1){
                r.set("REFRESH_INTERVAL", refresh_period);
                obj.updateRow(r);
                CommonUtil.getPersistenceLite().update(obj);
            }
            exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL"));
        }
        exportDetails.put("unique_id", uId);
        return exportDetails;
    }


    /**
     * Matches on UNIQUE_ID alone, so it updates chart and recent-alerts widgets alike; an unknown
     * id changes nothing.
     */
    public static void updateEmbedWidgetRefreshPeriod(Long export_id, Long refresh_period) throws Exception {
        DataObject exportedReport = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails","UNIQUE_ID"), export_id,QueryConstants.EQUAL));
        if(!exportedReport.isEmpty()) {
            Row r = exportedReport.getFirstRow("O365EmbedWidgetDetails");
            r.set("REFRESH_INTERVAL", refresh_period);
            exportedReport.updateRow(r);
            CommonUtil.getPersistenceLite().update(exportedReport);
        }
    }

    public static JSONObject getExportedGraph(Long export_id) throws Exception {
    	// Uses the default resource bundle for the title.
    	return getExportedGraph(export_id, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Follows the widget record to its dashboard graph, and then to the component whose
     * COMPONENT_NAME equals the graph's GRAPH_NAME (addGraph sets both to the same
     * DASHBOARD_GRAPH_ID text). For a known id the result holds accId, gId and userId, plus a
     * translated title only when both later lookups find a row. An unknown id gives an empty
     * object.
     */
    public static JSONObject getExportedGraph(Long export_id, ADSResourceBundle rb) throws Exception {
        JSONObject gcontainer = new JSONObject();
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL));
        if(!obj.isEmpty()) {
            Row row = obj.getFirstRow("O365EmbedWidgetDetails");
            gcontainer.put("accId", Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
            gcontainer.put("gId", Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString()));
            gcontainer.put("userId", Long.parseLong(row.get("USER_ID").toString()));
            // obj and row are reused for each step of the chain.
            obj = CommonUtil.getPersistence().get("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString()), QueryConstants.EQUAL));
            if(!obj.isEmpty()){
                row = obj.getFirstRow("O365DashboardGraphs");
                String graph_name = row.get("GRAPH_NAME").toString();
                obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), graph_name, QueryConstants.EQUAL));
                if(!obj.isEmpty()){
                    row = obj.getFirstRow("ADSModuleVsComponent");
                    gcontainer.put("title", rb.getString(row.get("COMPONENT_DISPLAY_NAME").toString()));
                }
            }
        }
        return gcontainer;
    }

    /**
     * Instantiates callClass through its public no-argument constructor on every call and invokes
     * its public getDataModel(HttpServletRequest, JSONObject). request may be null, as it is when
     * getGraph and the addGraph worker call this. Reflection failures propagate, and an exception
     * thrown inside the provider arrives wrapped in InvocationTargetException.
     */
    public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject q) throws Exception {
        Class<?> clazz = Class.forName(callClass);
        Constructor<?> ctor = clazz.getConstructor();
        Object object = ctor.newInstance();
        Method method = clazz.getMethod("getDataModel", new Class[] {HttpServletRequest.class, JSONObject.class});
        JSONObject dataModel = (JSONObject)method.invoke(object, request, q);
        return dataModel;
    }

    /**
     * Instantiates callClass afresh and invokes its public generate(JSONObject,
     * ADSResourceBundle[]) with a null bundle array, so the generator gets no bundle from here.
     * Failures propagate as in getDataModel.
     */
    public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception {
        Class<?> clazz = Class.forName(callClass);
        Constructor<?> ctor = clazz.getConstructor();
        Object object = ctor.newInstance();
        Class[] parmsType = {JSONObject.class, ADSResourceBundle[].class};
        ADSResourceBundle[] rb = null;
        // Passing this array as the whole argument list makes dataModel the first parameter and
        // the null array the second, instead of wrapping the array as a single argument.
        Object[] args = {dataModel, rb};
        Method method = clazz.getMethod("generate", parmsType);
        JSONObject graph = (JSONObject)method.invoke(object, args);
        return graph;
    }

    public static JSONArray getRHS(long layoutId, HttpServletRequest request) {
    	// Uses the default resource bundle for the display names.
    	return getRHS(layoutId, request, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Builds the right-hand panel for a layout, with one entry per joined ADSLayoutRHS row. Each
     * entry holds the data model returned by that module's DATA_PROVIDER_CLASS for the container,
     * its priority, module, translated display name, and the ICON_STYLE from ADSContainerVsType.
     * The inner joins drop RHS containers lacking a component, module or type row. Because the
     * catch sits outside the loop, a failing provider ends the loop and the entries built before
     * it are returned.
     */
    public static JSONArray getRHS(long layoutId, HttpServletRequest request, ADSResourceBundle rb) {
        JSONArray RHS = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table table = Table.getTable("ADSLayoutRHS");           
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSLayoutContainers"),new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSContainerVsComponent"),new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSLayoutModules"),new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSModuleVsComponent"),new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSContainerVsType"),new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsType", "ICON_STYLE"));
            RelationalAPI relationalAPI = (RelationalAPI) RelationalAPI.getInstance(); 
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query,connection);
            while (dataset.next()) {
                JSONObject container = new JSONObject();
                long piid = (long) dataset.getValue("PRIORITY_ID");
                long modId = (long) dataset.getValue("MODULE_ID");
                String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                String callClass = (String)dataset.getValue("DATA_PROVIDER_CLASS");
                String icon = (String)dataset.getValue("ICON_STYLE");
                long cId = (long) dataset.getValue("CONTAINER_ID");
                // Each provider receives only the container id plus the caller's request.
                JSONObject q = new JSONObject();
                q.put("containerId", cId);
                JSONObject dataModel = DashboardHandler.getDataModel(callClass, request, q);
                container.put("cId", cId);
                container.put("dataModel", dataModel);
                container.put("pId", piid);
                container.put("mId", modId);
                container.put("dispName", rb.getString(dispName));
                container.put("callClass", callClass);
                container.put("icon", icon);
                RHS.put(container);
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally
		{
			DBUtil.safeClose(connection, dataset);
		}
        return RHS;
    }

    /**
     * Adds one graph widget for the current user and returns its new DASHBOARD_GRAPH_ID, or -1
     * when gId is not in the user's addable list. It first ensures a layout and tab exist. It then
     * writes, in order, an ADSLayoutContainers row, an ADSTabVsContainer link, an
     * O365DashboardGraphs row, an ADSModuleVsComponent row and an ADSContainerVsComponent link.
     * Each new key is the largest existing key in its whole table plus one. synchronized makes
     * these read-then-insert steps run one at a time within this JVM. A failure part way leaves
     * the rows already written.
     */
    public static synchronized long addGraph(Long gId, Integer pd, String name, Long width) throws Exception {
        JSONArray addableGraphModels = getGraphWidgetDisplayList((Long) AuthUtil.getUserCredential().getUserId());
        Boolean addable = false;
        for(int i = 0; i < addableGraphModels.length(); i++){
            // gId is unboxed for the comparison, so a null gId throws instead of returning -1.
            if(gId==addableGraphModels.getJSONObject(i).getLong("SERVER_VALUE")){
                addable = true;
            }
        }
        if(!addable){
            return -1;
        }
        Long userId = (Long) AuthUtil.getUserCredential().getUserId();

        Long layoutId = -1L;
        // The user's first layout is reused when one exists.
        DataObject ini = CommonUtil.getPersistence().get("ADSLayout", new Criteria(Column.getColumn( "ADSLayout", "USER_ID" ), userId, QueryConstants.EQUAL ));
        if (!ini.isEmpty()) {
            Row row = ini.getFirstRow("ADSLayout");
            layoutId=(Long) row.get("LAYOUT_ID");
        } else {
            // With no layout yet, scan every layout for the highest LAYOUT_ID. Starting from -1,
            // an empty table gives id 0, and a highest id of 6 gives 7.
            ini = CommonUtil.getPersistence().get("ADSLayout",(Criteria) null);
            if (!ini.isEmpty()) {
                Iterator iterator = ini.getRows("ADSLayout");
                while(iterator.hasNext()) {
                    Row tmp = (Row)iterator.next();
                    if(layoutId < Long.parseLong(tmp.get("LAYOUT_ID").toString())) {
                        layoutId = Long.parseLong(tmp.get("LAYOUT_ID").toString());
                    }
                }
            }
            layoutId = layoutId+1;
            Row row = new Row("ADSLayout");
            row.set("LAYOUT_ID",layoutId);
            row.set("USER_ID",userId);
            // The name is derived from the id, for example layout7.
            row.set("LAYOUT_NAME",("layout"+layoutId));
            ini.addRow(row);
            // ini now holds every layout read above, and the update persists the row added to it.
            CommonUtil.getPersistenceLite().update(ini);
        }
        Long tabId = -1L;
        // The layout's first tab receives the new container.
        ini = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn( "ADSLayoutTabs", "LAYOUT_ID" ), layoutId, QueryConstants.EQUAL ));
        if (!ini.isEmpty()) {
            Row row = ini.getFirstRow("ADSLayoutTabs");
            tabId=(Long) row.get("TAB_ID");
        } else {
            // Same max-plus-one scan as for layouts, over every tab of every user.
            ini = CommonUtil.getPersistence().get("ADSLayoutTabs",(Criteria) null);
            if (!ini.isEmpty()) {
                Iterator iterator = ini.getRows("ADSLayoutTabs");
                while(iterator.hasNext()) {
                    Row tmp = (Row)iterator.next();
                    if(tabId < Long.parseLong(tmp.get("TAB_ID").toString())) {
                        tabId = Long.parseLong(tmp.get("TAB_ID").toString());
                    }
                }
            }
            tabId = tabId+1;
            Row row = new Row("ADSLayoutTabs");
            row.set("LAYOUT_ID",layoutId);
            row.set("TAB_ID",tabId);
            row.set("TAB_NAME","o365");
            ini.addRow(row);
            CommonUtil.getPersistenceLite().update(ini);
            // A new tab also gets an ADSLayoutLHS row at priority 1, added to the same DataObject
            // and written by a second update.
            row = new Row("ADSLayoutLHS");
            row.set("LAYOUT_ID",layoutId);
            row.set("TAB_ID",tabId);
            row.set("PRIORITY_ID",1L);
            ini.addRow(row);
            CommonUtil.getPersistenceLite().update(ini);
        }
        // CONTAINER_ID is global: with containers 3, 9 and 41 in the table the new one is 42, and
        // with none it is 0.
        DataObject obj = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria)null);
        Long cId = -1L;
        if(!obj.isEmpty()){
            Iterator iterator = obj.getRows("ADSLayoutContainers");
            while(iterator.hasNext()) {
                Row tmp=(Row)iterator.next();
                if(cId < Long.parseLong(tmp.get("CONTAINER_ID").toString())) {
                    cId = Long.parseLong(tmp.get("CONTAINER_ID").toString());
                }
            }
        }
        cId = cId + 1;
        Row r = new Row("ADSLayoutContainers");
        r.set("LAYOUT_ID", layoutId);
        r.set("CONTAINER_ID", cId);
        // Every container made here is named report and carries the caller's width.
        r.set("CONTAINER_NAME", "report");
        r.set("WIDTH", width);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);

        // PRIORITY_ID is also the global maximum plus one rather than a per-tab value, so a new
        // graph sorts after every existing container in getContainers.
        obj = CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria)null);
        Long pId = -1L;
        if(!obj.isEmpty()){
            Iterator iterator = obj.getRows("ADSTabVsContainer");
            while(iterator.hasNext()) {
                Row tmp=(Row)iterator.next();
                if(pId < Long.parseLong(tmp.get("PRIORITY_ID").toString())) {
                    pId = Long.parseLong(tmp.get("PRIORITY_ID").toString());
                }
            }
        }
        pId = pId + 1;
        r = new Row("ADSTabVsContainer");
        r.set("TAB_ID", tabId);
        r.set("CONTAINER_ID", cId);
        r.set("PRIORITY_ID", pId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);


        // DASHBOARD_GRAPH_ID comes from the same scan. Its text also becomes GRAPH_NAME and the
        // component's COMPONENT_NAME, which is how getContainer and getExportedGraph find the
        // graph again.
        obj = CommonUtil.getPersistence().get("O365DashboardGraphs", (Criteria)null);
        Long grId = -1L;
        if(!obj.isEmpty()) {
            Iterator iterator = obj.getRows("O365DashboardGraphs");
            while(iterator.hasNext()) {
                Row tmp = (Row)iterator.next();
                if(grId < Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString())) {
                    grId = Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString());
                }
            }
        }
        grId = grId + 1;
        r = new Row("O365DashboardGraphs");
        r.set("DASHBOARD_GRAPH_ID", grId);
        r.set("GRAPH_MODEL_ID", gId);
        r.set("GRAPH_NAME", grId.toString());
        r.set("GRAPH_DISPLAY_NAME", name);
        r.set("PERIOD", pd);
        r.set("USER_ID", userId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);

        // The component row points back to O365DashboardGraphs. getContainer will look up
        // MODULE_TABLE_NAME where CRITERIA_COLUMN equals COMPONENT_NAME and read REQUIRED_COLUMN,
        // which gives grId.
        obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", (Criteria)null);
        Long coId = -1L;
        if(!obj.isEmpty()){
            Iterator iterator = obj.getRows("ADSModuleVsComponent");
            while(iterator.hasNext()){
                Row tmp=(Row)iterator.next();
                if(coId < Long.parseLong(tmp.get("COMPONENT_ID").toString())) {
                    coId = Long.parseLong(tmp.get("COMPONENT_ID").toString());
                }
            }
        }
        coId = coId + 1;
        r = new Row("ADSModuleVsComponent");
        r.set("COMPONENT_ID", coId);
        r.set("COMPONENT_NAME", grId.toString());
        r.set("COMPONENT_DISPLAY_NAME", name);
        r.set("MODULE_ID", 1L);
        r.set("MODULE_TABLE_NAME", "O365DashboardGraphs");
        r.set("CRITERIA_COLUMN", "GRAPH_NAME");
        r.set("REQUIRED_COLUMN", "DASHBOARD_GRAPH_ID");
        r.set("MODULE_PLACEHOLDER", 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);

        // The container-to-component link is appended to the DataObject that already holds the
        // component row, then written.
        r = new Row("ADSContainerVsComponent");
        r.set("CONTAINER_ID", cId);
        r.set("COMPONENT_ID", coId);
        r.set("MODULE_ID", 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);


        // Data is fetched in a background thread right away when the model takes a time period
        // input or some linked report has no successful generation yet. The thread's result is
        // discarded and its errors are only printed, and this method returns without waiting for
        // it.
        if(hasTimePeriodInput(gId) || graphDataNeverGenerated(gId)) {
        	// grId is reassigned above, so the anonymous class cannot capture it directly; these
        	// final copies are captured instead.
        	final long fgrId=grId;
            final long fUserId=userId;
        	new Thread(new Runnable() {
                @Override
                public void run() {
					try {
						 String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
						 JSONObject params = new JSONObject();
		    	         params.put("gId", fgrId);
		    	         params.put("userId", fUserId);
		    	         params.put("isRealtime", true);
		
		    	        getDataModel(callClass, null, params);
		    	      }catch(Exception e) {e.printStackTrace();}
                }
            }).start();
        }
        return grId;
    }


    /**
     * Removes a graph given its container id. The container's first component link leads to the
     * component, whose COMPONENT_NAME selects the O365DashboardGraphs row by GRAPH_NAME. That
     * graph row, the component row and the container row are deleted, the last two through rows
     * carrying only their key column. When the container has no component link, only the container
     * row is deleted.
     */
    public static void removeGraph(Long cId) throws Exception {
        DataObject obj = null;
        obj = CommonUtil.getPersistence().get("ADSContainerVsComponent", new Criteria(Column.getColumn( "ADSContainerVsComponent", "CONTAINER_ID" ), cId, QueryConstants.EQUAL ));
        if(!obj.isEmpty()){
            Row row = obj.getFirstRow("ADSContainerVsComponent");
            Long coId = (Long) row.get("COMPONENT_ID");
            obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", new Criteria(Column.getColumn( "ADSModuleVsComponent", "COMPONENT_ID" ), coId, QueryConstants.EQUAL ));
            if(!obj.isEmpty()) {
                row = obj.getFirstRow("ADSModuleVsComponent");
                String cName = row.get("COMPONENT_NAME").toString();
                // The whole O365DashboardGraphs table is loaded, and the row is picked in memory
                // by GRAPH_NAME.
                obj = CommonUtil.getPersistence().get("O365DashboardGraphs", (Criteria)null);
                Criteria c = new Criteria(Column.getColumn( "O365DashboardGraphs", "GRAPH_NAME" ), cName, QueryConstants.EQUAL );
                Row delRow = obj.getRow("O365DashboardGraphs", c);
                obj.deleteRow(delRow);
                CommonUtil.getPersistenceLite().update(obj);
            }
            // Runs whenever a component link exists, whether or not the component row was found
            // above.
            Row delRow = new Row("ADSModuleVsComponent");
            delRow.set( "COMPONENT_ID", coId );
            obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", (Criteria)null );
            obj.deleteRow( delRow );
            CommonUtil.getPersistenceLite().update( obj );
        }
        Row r = new Row("ADSLayoutContainers");
        r.set("CONTAINER_ID", cId);
        obj = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria)null);
        obj.deleteRow(r);
        CommonUtil.getPersistenceLite().update(obj);
    }

    /**
     * ORs one CONTAINS test per entry, so {a.com, b.com} yields "column contains a.com OR column
     * contains b.com". HashSet order varies but does not change the result. An empty set returns
     * null, and the callers here use it only with a non-empty set.
     */
    private static Criteria getDominCriteria(Column column, HashSet domain)
    {
    	Criteria criteria=null;
    	for(Iterator iterator=domain.iterator();iterator.hasNext();)
    	{
    		Object next = iterator.next();
    		Criteria c=null;
    		c=new Criteria(column, next.toString(), QueryConstants.CONTAINS);
    		if(criteria==null)
    		{
    			criteria=c;
    		}
    		else
    		{
    			criteria= criteria.or(c);
    		}
    	}
    	return criteria;
    }
    /**
     * Collects the dashboard summary figures in five steps, each with its own query: license
     * units, user password and lock counts, mail traffic over seven days, mailbox size and
     * activity, and the alert summary. Each of the first four opens its own connection and closes
     * it before the next, and the finally block covers the last one. An exception in any of those
     * four is printed and the stats gathered so far are returned; the alert step has its own
     * catch.
     */
    public static JSONObject getDashboardStats(long accId, long userId) throws Exception{
        JSONObject stats = new JSONObject();
        Connection connection = null;
        DataSet dataset = null;
        SelectQuery query;
        RelationalAPI relationalAPI;
        try {
            // Delegated domains narrow the three user counts to principal names containing one of
            // them; with none, no domain filter is added.
            JSONArray domains = TechnicianUserHandler.getDelegatedDomains(userId,accId);
            HashSet<String> delegatedDomains = new HashSet<String>();
            for (int i=0; domains != null && i<domains.length(); i++) {
                delegatedDomains.add(domains.getString(i));
            }
            // True when a user license count is set (not -1) or the account's LICENSE_MANAGED
            // parameter is anything other than the text false. It adds MANAGED = true to the user
            // and mailbox queries but not to the license query.
            Boolean allowManageCrit = LicenseHandler.getUserLicenseCount() != -1 || !ProductHandler.getParam("LICENSE_MANAGED",accId,null,"false").equals("false");

            Table table = Table.getTable("O365ServiceLicenseDetails");
            query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("O365ServiceLicenseDetails"), Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365ReportGenerationDetails"),new String[]{"REPORT_GENERATION_ID"}, new String[]{"REPORT_GENERATION_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            // The latest successful LICENSE_DETAILS generation is preferred; when there is none at
            // all, 0 keeps the criteria valid.
            Long reportGenId = getLatestReportGenId(ReportHandler.getReportId("LICENSE_DETAILS"), accId, true);
            if(reportGenId == null) {
                reportGenId = 0L;
            }
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "NEXT_LIFECYCLE_DATE"), null, QueryConstants.NOT_EQUAL));
            // Rows whose OBJECT_ID contains this literal are excluded from the license totals,
            // along with rows lacking NEXT_LIFECYCLE_DATE.
            c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), "mcopstnc", QueryConstants.NOT_CONTAINS));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "ACTIVE_UNITS"));
            query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "CONSUMED_UNITS"));
            relationalAPI = (RelationalAPI) RelationalAPI.getInstance();
            logger.fine("licStats query:" + relationalAPI.getSelectSQL(query));
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query,connection);
            long actCount = 0;
            long consumedCount = 0;
            long unusedCount = 0;
            // Totals add every row, while unused adds only non-negative differences. Rows (25
            // active, 20 consumed) and (10 active, 12 consumed) give total 35 and unused 5, not 3.
            while(dataset.next()){
                actCount += (long) dataset.getValue("ACTIVE_UNITS");
                consumedCount += (long) dataset.getValue("CONSUMED_UNITS");
                if((long) dataset.getValue("ACTIVE_UNITS")-(long) dataset.getValue("CONSUMED_UNITS") >= 0) {
                    unusedCount += (long) dataset.getValue("ACTIVE_UNITS") - (long) dataset.getValue("CONSUMED_UNITS");
                }
            }
            stats.put("unused_licenses", unusedCount);
            stats.put("total_licenses", actCount);
            
            // Closed here because the connection and dataset variables are reused by the next
            // query.
            if (dataset != null) {
                dataset.close();
            }
            if (connection != null) {
                connection.close();
            }

            Table usersTable = Table.getTable("O365Users");
            // One COUNT(*) column aliased USER_COUNT is shared by all three union branches. Each
            // branch adds a DUMMY_COL constant aliased USER_TYPE that labels its count.
            Column countCol = Column.getColumn(null, "*").count();
            Column now = Column.createFunction("SYSDATE");
            now.setType(Types.TIMESTAMP);
            countCol.setColumnAlias("USER_COUNT");
            SelectQuery expiredQuery = new SelectQueryImpl(usersTable);
            expiredQuery.addSelectColumn(countCol);
            Function expiredDummyCol = Column.createFunction("DUMMY_COL", new Object[] {"EXPIRED_USER"});
            expiredDummyCol.setColumnAlias("USER_TYPE");
            expiredDummyCol.setType(Types.VARCHAR);
            expiredQuery.addSelectColumn(expiredDummyCol);
            // Expired means PASSWORD_EXPIRY_DATE is earlier than the database's SYSDATE.
            Criteria expiredCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, QueryConstants.LESS_THAN);
            expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            if(delegatedDomains != null && delegatedDomains.size() > 0){
                expiredCrit = expiredCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
            }
            if(allowManageCrit){
                expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "MANAGED"), true, QueryConstants.EQUAL));
            }
            expiredQuery.setCriteria(expiredCrit);

            SelectQuery lockedOutQuery = new SelectQueryImpl(usersTable);
            lockedOutQuery.addSelectColumn(countCol);
            Function lockedOutDummyCol = Column.createFunction("DUMMY_COL", new Object[] {"LOCKED_OUT_USER"});
            lockedOutDummyCol.setType(Types.VARCHAR);
            lockedOutDummyCol.setColumnAlias("USER_TYPE");
            lockedOutQuery.addSelectColumn(lockedOutDummyCol);
            Criteria lockedOutCrit = new Criteria(Column.getColumn("O365Users", "BLOCK_CREDENTIAL"), true, QueryConstants.EQUAL);
            lockedOutCrit = lockedOutCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            if(delegatedDomains != null && delegatedDomains.size() > 0){
                lockedOutCrit = lockedOutCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
            }
            if(allowManageCrit){
                lockedOutCrit = lockedOutCrit.and(new Criteria(Column.getColumn("O365Users", "MANAGED"), true, QueryConstants.EQUAL));
            }
            lockedOutQuery.setCriteria(lockedOutCrit);

            SelectQuery toExpireQuery = new SelectQueryImpl(usersTable);
            toExpireQuery.addSelectColumn(countCol);
            Function toExpireDummyCol = Column.createFunction("DUMMY_COL", new Object[] {"SOON_TO_EXPIRE_USER"});
            toExpireDummyCol.setType(Types.VARCHAR);
            toExpireDummyCol.setColumnAlias("USER_TYPE");
            toExpireQuery.addSelectColumn(toExpireDummyCol);
            // Soon to expire means strictly after now and at most seven days ahead, so a password
            // that expired a second ago counts as expired, not soon to expire.
            Criteria toExpireCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, QueryConstants.GREATER_THAN);
            Column pwExpiresInCol = Column.createFunction("DATEADD", new Object[]{now,new Function.ReservedParameter("7"), new Function.ReservedParameter("day")});
            pwExpiresInCol.setType(Types.TIMESTAMP);
            toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), pwExpiresInCol, QueryConstants.LESS_EQUAL));
            toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            if(delegatedDomains != null && delegatedDomains.size() > 0){
                toExpireCrit = toExpireCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
            }
            if(allowManageCrit){
                toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "MANAGED"), true, QueryConstants.EQUAL));
            }
            toExpireQuery.setCriteria(toExpireCrit);

            // Each branch returns one count row, so the loop below fills userStats with one entry
            // per label, for example EXPIRED_USER 3, LOCKED_OUT_USER 0, SOON_TO_EXPIRE_USER 5.
            UnionQuery userStatsQuery = new UnionQueryImpl(expiredQuery, lockedOutQuery, true);
            userStatsQuery = userStatsQuery.union(toExpireQuery, true);
            JSONObject userStats = new JSONObject();
            relationalAPI = (RelationalAPI) RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.fine("userStats query:" + relationalAPI.getSelectSQL(userStatsQuery));
            dataset = relationalAPI.executeQuery(userStatsQuery,connection);

            while(dataset.next()){
                String key = (String)dataset.getValue("USER_TYPE");
                // USER_COUNT must arrive as an Integer; it is widened to Long before being stored.
                Long value = new Long((Integer)dataset.getValue("USER_COUNT"));
                userStats.put(key, value);
            }
            stats.put("USER_STATS", userStats);

            if (dataset != null) {
                dataset.close();
            }
            if (connection != null) {
                connection.close();
            }


            query = new SelectQueryImpl(Table.getTable("O365MailTrafficSummary"));
            // Each category is the sum of in plus out over the matching rows, typed BIGINT before
            // and after the summation. The query has no grouping, so it yields a single row.
            Column goodMailTrafficCol = Column.createFunction("ADD", new Object[] { Column.getColumn("O365MailTrafficSummary", "GOOD_MAIL_IN"), Column.getColumn("O365MailTrafficSummary", "GOOD_MAIL_OUT")});
            goodMailTrafficCol.setType(Types.BIGINT);
            goodMailTrafficCol = goodMailTrafficCol.summation();
            goodMailTrafficCol.setType(Types.BIGINT);
            goodMailTrafficCol.setColumnAlias("GOOD_MAIL_TRAFFIC");

            Column spamMailTrafficCol = Column.createFunction("ADD", new Object[] { Column.getColumn("O365MailTrafficSummary", "SPAM_MAIL_IN"), Column.getColumn("O365MailTrafficSummary", "SPAM_MAIL_OUT")});
            spamMailTrafficCol.setType(Types.BIGINT);
            spamMailTrafficCol = spamMailTrafficCol.summation();
            spamMailTrafficCol.setColumnAlias("SPAM_MAIL_TRAFFIC");
            spamMailTrafficCol.setType(Types.BIGINT);
            Column malwareMailTrafficCol = Column.createFunction("ADD", new Object[] { Column.getColumn("O365MailTrafficSummary", "MALWARE_MAIL_IN"), Column.getColumn("O365MailTrafficSummary", "MALWARE_MAIL_OUT")});
            malwareMailTrafficCol.setType(Types.BIGINT);
            malwareMailTrafficCol = malwareMailTrafficCol.summation();
            malwareMailTrafficCol.setColumnAlias("MALWARE_MAIL_TRAFFIC");
            malwareMailTrafficCol.setType(Types.BIGINT);


            query.addSelectColumn(goodMailTrafficCol);
            query.addSelectColumn(spamMailTrafficCol);
            query.addSelectColumn(malwareMailTrafficCol);

            // DATEADD with -7 days sets the lower bound, so rows dated within the last seven days,
            // inclusive, are summed.
            Column mtLastXCol = Column.createFunction("DATEADD", new Object[]{now,new Function.ReservedParameter("-7"), new Function.ReservedParameter("day")});
            mtLastXCol.setType(Types.TIMESTAMP);
            Criteria mailTrafficCrit = new Criteria(Column.getColumn("O365MailTrafficSummary", "DATE"), mtLastXCol, QueryConstants.GREATER_EQUAL);
            mailTrafficCrit = mailTrafficCrit.and(new Criteria(Column.getColumn("O365MailTrafficSummary", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            query.setCriteria(mailTrafficCrit);

            relationalAPI = (RelationalAPI) RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.fine("mailTrafficStats query:" + relationalAPI.getSelectSQL(query));
            dataset = relationalAPI.executeQuery(query,connection);
            JSONObject mailTrafficStats = new JSONObject();
            while(dataset.next()){
                // SQL SUM over no rows yields null, and putting null into a JSONObject leaves the
                // key out.
                mailTrafficStats.put("GOOD_MAIL_TRAFFIC",dataset.getValue("GOOD_MAIL_TRAFFIC"));
                mailTrafficStats.put("SPAM_MAIL_TRAFFIC",dataset.getValue("SPAM_MAIL_TRAFFIC"));
                mailTrafficStats.put("MALWARE_MAIL_TRAFFIC",dataset.getValue("MALWARE_MAIL_TRAFFIC"));
            }
            stats.put("MAIL_TRAFFIC_STATS", mailTrafficStats);

            if (dataset != null) {
                dataset.close();
            }
            if (connection != null) {
                connection.close();
            }

            table = Table.getTable("O365ObjectReportResult");
            query = new SelectQueryImpl(table);
            join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365MailboxSize"),new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365Mailboxes"),new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365ReportGenerationDetails"),new String[]{"REPORT_GENERATION_ID"}, new String[]{"REPORT_GENERATION_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            // Mailbox stats use the latest successful O365_MAILBOXES generation, again falling
            // back to 0.
            reportGenId = getLatestReportGenId(ReportHandler.getReportId("O365_MAILBOXES"), accId, true);
            if(reportGenId == null) {
                reportGenId = 0L;
            }
            c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
            if(allowManageCrit) {
                c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL));
            }
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365MailboxSize", "TOTAL_ITEM_SIZE"));
            query.addSelectColumn(Column.getColumn("O365MailboxSize", "DAYS_SINCE_LAST_LOGON"));
            relationalAPI = (RelationalAPI) RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.fine("mailboxstats query:" + relationalAPI.getSelectSQL(query));
            dataset = relationalAPI.executeQuery(query,connection);
            double totMailboxSize = 0;
            double avgMailboxSize = 0;
            long totMailbox = 0;
            long actMailbox = 0;
            // Every joined row counts as one mailbox.
            while (dataset.next()) {
                totMailbox += 1;
                if (dataset.getValue("TOTAL_ITEM_SIZE") != null) {
                    // TOTAL_ITEM_SIZE must be a Long when present; a null adds nothing to the size
                    // but the mailbox is still counted.
                    totMailboxSize += (double)(long) dataset.getValue("TOTAL_ITEM_SIZE");
                }
                if (dataset.getValue("DAYS_SINCE_LAST_LOGON") != null) {
                    
                }
                // A mailbox is active when its last logon was at most seven days ago; null counts
                // as inactive.
                if (dataset.getValue("DAYS_SINCE_LAST_LOGON") != null && dataset.getLong("DAYS_SINCE_LAST_LOGON") <= 7) {
                    actMailbox += 1;
                }
            }
            // Three divisions by 1024 rescale the total, so 3221225472 becomes 3.0. The average
            // divides that rescaled total by the mailbox count and stays 0 when there are no
            // mailboxes.
            totMailboxSize /= 1024; totMailboxSize /= 1024; totMailboxSize /= 1024;
            if(totMailbox != 0) {
                avgMailboxSize = totMailboxSize/totMailbox;
            }
            stats.put("active_mailboxes", actMailbox);
            stats.put("total_mailboxes", totMailbox);

            // The pattern prints at most four fraction digits with no trailing zeros, for example
            // 1.5 as 1.5 and 0.123456 as 0.1235.
            DecimalFormat dd = new DecimalFormat("#.####");
            stats.put("avg_mailbox_size", dd.format(avgMailboxSize));
            stats.put("total_mailbox_size", dd.format(totMailboxSize));

            // The same alertProps object passed to getAlertSummary is stored under ALERT_SUMMARY,
            // so anything that call adds to it is returned. A failure here is printed and leaves
            // the other statistics intact.
            try {
                JSONObject alertProps = new JSONObject();
                alertProps.put("IS_DASHBOARD", true);
                alertProps.put("O365_ACCOUNT_ID", accId);
                alertProps.put("USER_ID", userId);
                AlertActionHandler.getAlertSummary(alertProps);
                stats.put("ALERT_SUMMARY", alertProps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
        	DBUtil.safeClose(connection, dataset);
        }
        return stats;
    }

    /**
     * Finds a REPORT_GENERATION_ID for the account. Candidates are successful runs of the report's
     * parent and sibling reports plus any run of the report itself, sorted newest id first. With
     * getPrevReport, the newest candidate whose STATUS matches SUCCESS wins; otherwise the newest
     * candidate wins. For example, own run 50 FAILED and sibling run 48 SUCCESS give 48 with
     * getPrevReport and 50 without. Returns null when nothing matches or a lookup fails.
     */
    private static Long getLatestReportGenId(Long reportId, Long accntId, boolean getPrevReport) {
        Long reportGenId = null;
        DataObject genDetailsObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
            Long[] sameClassReports = ReportsActionHandler.getParentAndSiblingReports(reportId);

            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"), sameClassReports, QueryConstants.IN);
            enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            // Grouping is (siblings AND success) OR own report, and the account test is ANDed
            // around the whole.
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"), reportId, QueryConstants.EQUAL));

            criteria = criteria.and(enhCrit);
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),false);
            genDetailsObj =  CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
        }catch(Exception e){
            e.printStackTrace();
        }

        // If the query in the first block threw before assigning genDetailsObj, the call below
        // throws and this catch leaves the result null.
        try{
            Row repGenRow = genDetailsObj.getFirstRow("O365ReportGenerationDetails");
            if(repGenRow != null) {
                if(getPrevReport){
                    Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"),"SUCCESS",QueryConstants.LIKE,false);
                    Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails",c);
                    reportGenId = successRow != null ? (Long) successRow.get("REPORT_GENERATION_ID") : (Long) repGenRow.get("REPORT_GENERATION_ID");
                }
                else {
                    reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return reportGenId;
    }

    /**
     * Lists the GRAPH_MODEL_ID of every graph shown on the user's dashboard for the account, in
     * tab and priority order. It walks layout, tabs and containers and matches each container's
     * gId against O365DashboardGraphs, loaded once in full. A model placed twice appears twice.
     * Errors are printed and the ids collected so far are returned.
     */
    public static JSONArray getDashboardGraphModels(Long userId,Long accountId){
        JSONArray graphModels = new JSONArray();
        try {

            Long layoutId = getLayout(userId);
            JSONArray tabs = getTabs(layoutId);
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", (Criteria)null);

            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId);

                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), containerObj.getLong("gId"), QueryConstants.EQUAL );
                    Row row = dashboardObj.getRow("O365DashboardGraphs", c);
                    graphModels.put(row.get("GRAPH_MODEL_ID"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return graphModels;
    }

    /**
     * Every AaaLogin row is taken as a user, and each of that user's accounts is refreshed in
     * turn; an error escaping a call stops the whole pass.
     */
    public static void updateDashboard(){
        try {
            // get all available users
            Long userId = null;
            DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            if (!dObj.isEmpty()){
                for (Iterator techRows = dObj.getRows("AaaLogin"); techRows.hasNext();){ // get individual user
                    Row techRow = (Row) techRows.next();
                    userId = (Long) techRow.get("USER_ID");
                    // get available accounts for individual user and execute active reports
                    JSONArray accounts = Office365Handler.getAccounts(userId);
                    for (int i = 0; i < accounts.length(); i++) { // get individual accounts
                        JSONObject account = accounts.getJSONObject(i);
                        Long accountId = account.getLong("O365_ACCOUNT_ID");
                        updateDashboard(userId,accountId);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-runs every report behind each dashboard graph of the user for the account, after storing
     * a date window that ends now and starts PERIOD days earlier. Each report id run is recorded.
     * For the default admin, updateDashboardStats then runs the summary reports not already
     * covered. The first error stops the pass and is printed.
     */
    public static void updateDashboard(Long userId,Long accountId) {
        try{
            Long layoutId = getLayout(userId);
            JSONArray tabs = getTabs(layoutId);
            ArrayList<Long> runReports = new ArrayList<>();
            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId);
                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    JSONObject graphInfo = GraphHandler.getDashboardGraphInfo(containerObj);
                    int nod = graphInfo.getInt("PERIOD");
                    Date endDate = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(endDate);
                    // With PERIOD 30, the start is 30 calendar days before now, at the same time
                    // of day.
                    cal.add(Calendar.DATE, -nod);
                    Date startDate = cal.getTime();
                    Long dashGraphId = containerObj.getLong("gId");
                    JSONArray reportList = getDashboardReports(dashGraphId);
                    for(int l = 0; l < reportList.length(); l++){
                        Long reportId = reportList.getLong(l);
                        // Both ends go in as epoch milliseconds written as strings inside
                        // datePicked. The window is computed once per graph, so all reports of one
                        // graph share it.
                        String js = "{\"datePicked\":{\"startDate\":\""+startDate.getTime()+"\",\"endDate\":\""+endDate.getTime()+"\"}}";
                        JSONObject json = new JSONObject(js);
                        GraphHandler.setGraphParams(reportId, dashGraphId, userId, json);
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("REPORT_ID", reportId);
                        reportObj.put("O365_ACCOUNT_ID", accountId);
                        reportObj.put("USER_ID", userId);
                        reportObj.put("IS_GRAPH", true);
                        reportObj.put("GRAPH_ID", dashGraphId);
                        reportObj.put("IS_REAL_TIME", true);
                        reportObj.put("IS_DASHBOARD_UPDATER", true);
                        ReportHandler.executeReport(reportObj);
                        runReports.add(reportId);
                    }
                }
            }

            if(RoleHandler.isDefaultAdmin(userId)){
                updateDashboardStats(userId,accountId,runReports);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs MAIL_TRAFFIC_SUMMARY, the one name in the list, unless its id is already in
     * alreayRunReports; a null list runs it. repId is boxed for contains, so the Long values
     * compare by equals.
     */
    public static void updateDashboardStats(Long userId,Long accountId, ArrayList<Long> alreayRunReports) throws JSONException {
        ArrayList<String> reportNames = new ArrayList<>();
        reportNames.add("MAIL_TRAFFIC_SUMMARY");
        for (int j = 0; j < reportNames.size(); j++) {
            long repId = ReportHandler.getReportId(reportNames.get(j));
            if(alreayRunReports == null || !alreayRunReports.contains(repId)) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountId);
                reportProps.put("USER_ID", userId);
                reportProps.put("IS_GRAPH", false);
                reportProps.put("REPORT_ID", repId);
                logger.log(Level.FINE, "DashboardSync Report Props:{0}", reportProps);
                ReportHandler.executeReport(reportProps);
            }
        }
    }

    /**
     * Returns the report_id values of the reports linked to the dashboard graph's model, or an
     * empty array when the graph is unknown or a lookup fails.
     */
    public static JSONArray getDashboardReports(Long dashBoardId){
        JSONArray graphReportsArray = new JSONArray();
        JSONArray reportIds = new JSONArray();
        try{
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), dashBoardId, QueryConstants.EQUAL );
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
            if (!dashboardObj.isEmpty()) {
                Row row = dashboardObj.getFirstRow("O365DashboardGraphs");
                graphReportsArray = GraphHandler.getReportsList((Long) row.get("GRAPH_MODEL_ID"));
                for(int i=0; i< graphReportsArray.length(); i++){
                    reportIds.put(graphReportsArray.getJSONObject(i).get("report_id"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return reportIds;
    }

    /**
     * Returns ids of graph models linked to saved reports whose LHS menu rows have a USER_ID other
     * than the current credential's user; these models are withheld from the add list. An empty
     * array is returned when nothing matches.
     */
    public static Long[] getExemptedGraphModels(Long userId) throws Exception {
        Long[] exemptedGraphModels = null;
        JSONArray graphModelExemptions = new JSONArray();

        List<String> tableList = new ArrayList<>();
        tableList.add("O365GraphModels");
        tableList.add("O365GraphModelsVsReports");
        tableList.add("O365Reports");
        tableList.add("O365ReportLHSPanelMenus");
        Criteria c = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.NOT_EQUAL));
        // The list-of-tables form loads related rows across all four tables for the criteria; the
        // ids are read from the O365GraphModels rows.
        DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
        if(!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("O365GraphModels");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                graphModelExemptions.put(row.get("GRAPH_MODEL_ID"));
            }
        }

        exemptedGraphModels = new Long[graphModelExemptions.length()];
        for(int i =0 ; i < graphModelExemptions.length(); i++){
            exemptedGraphModels[i] = graphModelExemptions.getLong(i);
        }
        return exemptedGraphModels;
    }

    public static JSONArray getGraphWidgetDisplayList(Long userId) {
    	// Translates names with the default resource bundle of the given user.
    	return getGraphWidgetDisplayList(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }
    
    /**
     * Builds the list of graph models the user may add. A model must not be deprecated, and for
     * restricted users it must be linked to a permitted report. Models already on the dashboard of
     * the user's first account are removed, as are exempted models. Each entry has SERVER_VALUE
     * (the model id that addGraph checks), CLIENT_VALUE (the translated NAME) and HAS_INPUT. A
     * user with no accounts gets an empty list, and so does any error.
     */
    public static JSONArray getGraphWidgetDisplayList(Long userId, ADSResourceBundle rb) {
        JSONArray graphList = new JSONArray();
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            HashSet<Long> reports = new HashSet<>();
            // The permission set comes from the session's auth object, while the accounts and
            // dashboard are looked up for userId.
            if(!authObject.isDefaultAdmin && !authObject.isSuperAdmin) {
                reports = new HashSet<>(authObject.reportsVsAccountIds.keySet());
            }else{
                // -1 marks unrestricted access to all graph models
                reports.add(-1L);
            }

            Criteria grphCrit = new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), false, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GraphModels"));
            selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
            if(!reports.contains(-1L)) {
                selectQuery.addJoin(new Join("O365GraphModels", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), reports.toArray(), QueryConstants.IN));
            }
            selectQuery.setCriteria(grphCrit);
            DataObject models = CommonUtil.getPersistence().get(selectQuery);
            JSONArray accounts = Office365Handler.getAccounts(userId);
            if (accounts != null && accounts.length() > 0) {
                JSONObject account = accounts.getJSONObject(0);
                Long accountId = account.getLong("O365_ACCOUNT_ID");
                JSONArray dashBoardGraphs = getDashboardGraphModels(userId,accountId);
                if (!models.isEmpty()) {
                    Long[] array=new Long[dashBoardGraphs.length()];
                    for(int i=0; i<dashBoardGraphs.length(); i++){
                        array[i] = dashBoardGraphs.getLong(i);
                    }
                    // Both NOT_IN tests are applied in memory to the rows already fetched.
                    Criteria c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), array, QueryConstants.NOT_IN );
                    Long[] graphModelExemptions = getExemptedGraphModels(userId);
                    c = c.and(new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelExemptions, QueryConstants.NOT_IN));
                    for (Iterator iterator = models.getRows("O365GraphModels", c); iterator.hasNext(); ) {
                        JSONObject graph = new JSONObject();
                        Row row = (Row) iterator.next();
                        graph.put("SERVER_VALUE", row.get("GRAPH_MODEL_ID"));
                        graph.put("CLIENT_VALUE", rb.getString((String) row.get("NAME")));
                        graph.put("HAS_INPUT", hasTimePeriodInput((long) row.get("GRAPH_MODEL_ID")));
                        graphList.put(graph);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return graphList;
    }

    /**
     * True as soon as one of the model's reports has TIME_PERIOD as the COMPONENT_TYPE of its
     * first O365ReportUIComponents row; further UI rows of a report are not read. Errors propagate
     * to the caller.
     */
    public static boolean hasTimePeriodInput(long modelId) throws Exception{
        boolean has = false;
        JSONArray reports = GraphHandler.getReportsList(modelId);
        for (int i = 0; i < reports.length(); i++) {
            long reportId = reports.getJSONObject(i).getLong("report_id");
            DataObject ui = CommonUtil.getPersistence().get("O365ReportUIComponents", new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            if(!ui.isEmpty()) {
                Row r = ui.getFirstRow("O365ReportUIComponents");
                if (r.get("COMPONENT_TYPE").toString().equalsIgnoreCase("TIME_PERIOD")) {
                    has = true;
                    return has;
                }
            }
        }
        return has;
    }
    
    /**
     * True when none of the model's reports has any generation record, or when at least one report
     * has no run whose STATUS matches SUCCESS. False when every report has a success. For reports
     * 5 and 6 where only 5 succeeded, it returns true. If an error occurs before the generation
     * lookup, it returns false.
     */
    private static boolean graphDataNeverGenerated(Long modelId) {
    	boolean alreadyGenerated=true;
        try {
        	JSONArray reportsList = GraphHandler.getReportsList(modelId);
        	Long reportsArray[]=new Long[reportsList.length()];
        	for(int i=0;i<reportsList.length();i++) {
        		reportsArray[i]=reportsList.getJSONObject(i).getLong("report_id");
        	}
            DataObject ui = CommonUtil.getPersistence().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportsArray, QueryConstants.IN));
            alreadyGenerated = !ui.isEmpty();
            if(!ui.isEmpty()) {
            	for(int i=0;i<reportsArray.length;i++) {
            		Criteria c=new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"), reportsArray[i], QueryConstants.EQUAL);
            		c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            		Row r = ui.getRow("O365ReportGenerationDetails",c);
                    if(r==null) {
                    	alreadyGenerated=false;
                    	break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !alreadyGenerated;
    }
    
    /**
     * Same create-or-reuse pattern as exportDashboard, keyed on the current user, the account and
     * the RECENT_ALERTS widget type, so chart widget rows are not matched. A new row returns
     * refresh_period 120. An existing row keeps its id and takes the new interval unless
     * refresh_period is -1.
     */
    public static JSONObject embedRecentAlerts(long accId , long refresh_period) throws Exception {
        JSONObject exportDetails = new JSONObject();
        Long uId = -1L;
        Criteria c = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "WIDGET_TYPE"), O365WidgetType.RECENT_ALERTS, QueryConstants.EQUAL));
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", c);
        if(obj.isEmpty()) {
            uId = newEmbedId();    //unique id
            Row r = new Row("O365EmbedWidgetDetails");
            r.set("UNIQUE_ID", uId);
            r.set("USER_ID", AuthUtil.getUserCredential().getUserId());
            r.set("O365_ACCOUNT_ID", accId);
            r.set("WIDGET_TYPE", O365WidgetType.RECENT_ALERTS);
            obj.addRow(r);
            CommonUtil.getPersistenceLite().update(obj);
            exportDetails.put("refresh_period", 120);
        }else {
            Row r = obj.getFirstRow("O365EmbedWidgetDetails");
            if(refresh_period != -1){
                r.set("REFRESH_INTERVAL", refresh_period);
                obj.updateRow(r);
                CommonUtil.getPersistenceLite().update(obj);
            }
            uId =(Long) r.get("UNIQUE_ID");
            exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL"));
        }
        exportDetails.put("unique_id", uId);
        return exportDetails;
    }
    
    /**
     * Resolves a widget embed id to its account, its user, and whether that user is the default
     * admin; an unknown id yields an empty object.
     */
    public static JSONObject getExportedRecentAlerts(Long export_id) throws Exception {
        JSONObject dashboard = new JSONObject();
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL));
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("O365EmbedWidgetDetails");
            dashboard.put("O365_ACCOUNT_ID", Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
            Long userId = Long.parseLong(row.get("USER_ID").toString());
            dashboard.put("USER_ID", userId);
            dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
        }
        return dashboard;
    }

}
