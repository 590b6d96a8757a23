/*
 * Builds and keeps per-user dashboards stored as rows that chain a layout to tabs, tabs to
 * containers, containers to components, and components to O365DashboardGraphs rows, and serves
 * them to the client as JSON. Graphs are placed through addGraph, which walks that whole chain,
 * while tiles are plain O365DashboardGraphs rows of the tile model type that getDashboardStats
 * computes, caching each result through updateCache and getDashboardCache. Chart data is produced
 * by loading a data-provider class and a generator class by reflection (getDataModel, then
 * generateGraph). Embed rows give a dashboard, a chart or the recent-alerts widget a random
 * UNIQUE_ID that later calls resolve back to the owner's account, user and locale. Most public
 * methods catch every exception, log it at INFO and return whatever they had built so far.
 */
package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.CacheInterface;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.DatabaseCache;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// primary purpose is to hold methods related to layout, tabs, containers, etc. The dashboard establishes their relation between themselves. 
public class DashboardHandler 
{
	/**
	 * Shared by every method; nearly all catch blocks log here at INFO and go on, so failures show
	 * up as empty or partial JSON rather than as thrown exceptions.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Values stored in O365GraphModels.MODEL_TYPE: tiles are 3, charts 1 and summaries 2. Tile
	 * rows are not placed in layout containers; getDashboardStats reads them straight from
	 * O365DashboardGraphs.
	 */
	private static final Long TILE_MODEL_TYPE = 3l ;
	private static final Long GRAPH_MODEL_TYPE = 1l;
	public static final Long SUMMARY_MODEL_TYPE = 2l;
	/**
	 * TILE_TYPE values sent with each tile from getDashboardStats: how many values the tile shows
	 * (one number, a pair, or three entries).
	 */
	private static final Long SINGLE_DATA_TILE = 1l;
	private static final Long DOUBLE_DATA_TILE = 2l;
	private static final Long TRIPLE_DATA_TILE = 3l;
	/**
	 * Maps a graph model type to the tab name that addGraph looks up or creates. Only chart and
	 * summary types are mapped, so a tile type yields null here.
	 */
	private static HashMap<Long, String>modelTypeVsTab = new HashMap<>();
	/**
	 * One generator shared by all calls of generateUniqueId.
	 */
	private static final SecureRandom UNIQUE_ID_RANDOM = new SecureRandom();
	
	/**
	 * Draws random longs until one is non-zero. The mask clears the sign bit and the ten bits
	 * above bit 52, so every id lies between 1 and 2^53 - 1. Ids go into UNIQUE_ID of the embed
	 * tables and are not checked against rows that already exist.
	 */
	private static long generateUniqueId()
	{
		long id;
		do
		{
			id = UNIQUE_ID_RANDOM.nextLong() & 0x1FFFFFFFFFFFFFL;
		}
		while (id == 0);
		return id;
	}
	
	/**
	 * Fills modelTypeVsTab once when the class loads, before any addGraph call can read it.
	 */
	static
	{
		modelTypeVsTab.put(DashboardHandler.GRAPH_MODEL_TYPE, "o365");
		modelTypeVsTab.put(DashboardHandler.SUMMARY_MODEL_TYPE, "o365Summary");
	}
	
	/**
	 * WIDGET_TYPE values written to O365EmbedWidgetDetails: exportGraph stores CHART and
	 * embedRecentAlerts stores RECENT_ALERTS.
	 */
	public static class O365WidgetType 
	{
		public static final Long CHART = 0l;
		public static final Long RECENT_ALERTS = 1l;
	} 
	
	/**
	 * Copies the template dashboard rows, those whose USER_ID is null, onto the current user's
	 * dashboard by calling addGraph once per template chart, and then copies the template tiles.
	 * Any failure is logged and the method returns normally, so a partly built dashboard can
	 * remain.
	 */
	public static void setupDefaultDashboard(Long accId)
	{
		try
		{
			
			// Both the auth object and the user id come from the current session, so this has to
			// run on a thread that carries a logged-in credential.
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			Long userId = AuthUtil.getUserCredential().getUserId();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
			
			selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs","*"));
			
			// Rows with a null USER_ID act as templates; tile models are left out here because
			// addDefaultTiles copies them separately.
			Criteria c=new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.NOT_EQUAL);
			
			// Technicians who are neither the default admin nor super admin for this account only
			// get template charts whose model is linked to at least one report delegated to them,
			// by inner-joining the model-to-report table.
			if (!authObject.isDefaultAdmin && !authObject.isSuperAdmin(accId))
			{
				selectQuery.addJoin(new Join("O365DashboardGraphs","O365GraphmodelsVsReports",new String[] {"GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.INNER_JOIN));
				c = c.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), authObject.getDelegatedReports().toArray(), QueryConstants.IN));
			}

			selectQuery.setCriteria(c);
			
			DataObject cols =  (CommonUtil.getPersistence()).get(selectQuery);
			if (!cols.isEmpty())
			{
				Iterator iterator = cols.getRows("O365DashboardGraphs");
				while (iterator.hasNext()) 
				{
			    	Row row = (Row) iterator.next();
					// addGraph checks once more that the model is addable for the user and returns
					// -1 without writing anything if not; PERIOD and WIDTH are taken from the
					// template row.
					addGraph((Long)row.get("GRAPH_MODEL_ID"),(Integer) row.get("PERIOD"),row.get("GRAPH_DISPLAY_NAME").toString(),(Long)row.get("WIDTH"));
			    }	
			}
			
			// Runs even when no template chart was copied, so a user always gets the template
			// tiles if there are any.
			addDefaultTiles(userId);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}
	
	/**
	 * Copies template tiles (USER_ID null, tile model type) to the given user, but only when
	 * templates exist and the user has no tile yet, so a second call adds nothing. Exceptions
	 * inside are logged, not rethrown.
	 */
	public static void addDefaultTiles(Long userId) throws Exception
	{
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet ds=null;
		try
		{
			relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        SelectQuery tileQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
	        tileQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
	        tileQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs","*"));
	        tileQuery.addSelectColumn(Column.getColumn("O365GraphModels","MODEL_NAME"));
	        tileQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL)
	        		.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL));
	        // The clone keeps the join and select columns and only swaps the criteria to the
	        // user's own tiles.
	        SelectQuery userQuery = (SelectQuery) tileQuery.clone();
	        userQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL)
	        		.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL));
	        DataObject tiles = CommonUtil.getPersistence().get(tileQuery);
	        DataObject userObj = CommonUtil.getPersistence().get(userQuery);
	        HDTAuthObject authObj = HDTAuthHandler.getAuthObject();
			// New rows are added to the DataObject that holds the templates, so the update call
			// below writes the added rows while the loaded template rows stay unchanged.
			if (!tiles.isEmpty() && userObj.isEmpty()) 
			{	
				// The same template query is run again as a DataSet so each row exposes the joined
				// MODEL_NAME column along with the dashboard graph columns.
				ds = relationalAPI.executeQuery(tileQuery, connection);
				while (ds.next()) 
				{
					Row r = new Row("O365DashboardGraphs");
					r.set("USER_ID",userId);
					r.set("PRIORITY",ds.getValue("PRIORITY") );
					// A user who is neither default admin nor super admin gets the
					// BLOCKED_USERS_TILE model in place of the service-health tile; the
					// replacement model row is looked up by name on every such template row.
					if(!authObj.isDefaultAdmin && !authObj.isSuperAdmin && ds.getValue("MODEL_NAME")!=null &&
							"MONITOR_SERVICE_HEALTH_TILE".equalsIgnoreCase(ds.getValue("MODEL_NAME").toString())){
						
						/* For non super admin show blocked users tile instead of monitor service tile */
						
						Row blockedUsersTile = (CommonUtil.getPersistence().get("O365GraphModels", 
								new Criteria(Column.getColumn("O365GraphModels","MODEL_NAME"),"BLOCKED_USERS_TILE", QueryConstants.EQUAL))).getFirstRow("O365GraphModels");
						r.set("GRAPH_MODEL_ID",blockedUsersTile.get("GRAPH_MODEL_ID") );
						r.set("GRAPH_NAME",blockedUsersTile.get("MODEL_NAME") );
					} else {
						r.set("GRAPH_MODEL_ID",ds.getValue("GRAPH_MODEL_ID") );
						r.set("GRAPH_NAME",ds.getValue("GRAPH_NAME") );
					}
					// Each template yields exactly one new row for the user, keeping the
					// template's PRIORITY so tile order is preserved.
					tiles.addRow(r);
				}
				CommonUtil.getPersistence().update(tiles);
			}
		}	
		catch(Exception e)
		{
			logger.info("Exception while adding Tiles ::::    "+e.getMessage());
		}
		finally
		{
			// Closes the connection and the dataset whether the copy succeeded or not; ds stays
			// null when no copy was needed.
			DBUtil.safeClose(connection,ds);
		}
	}
	
	/**
	 * Returns the LAYOUT_ID of the user's first ADSLayout row whose name starts with "layout"
	 * (addGraph names them "layout" plus the id, such as "layout8"), or -1 when there is none. As
	 * a side effect it copies the template tiles when the user has no tile row yet.
	 */
	public static long getLayout(long userId)
	{
		long layoutId=-1;
		
		try
		{
			Criteria c =new Criteria(Column.getColumn("ADSLayout", "USER_ID"),userId,QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSLayout", "LAYOUT_NAME"),"layout",QueryConstants.STARTS_WITH);
			DataObject cols =  (CommonUtil.getPersistence()).get("ADSLayout", c);
			if (!cols.isEmpty())
			{
				Iterator iterator = cols.getRows("ADSLayout");
				if (iterator.hasNext())
				{
		    	Row row = (Row) iterator.next();
				// Only the first matching row is used; the id is parsed from its string form.
				layoutId = Long.parseLong(row.get("LAYOUT_ID").toString());
				}
			}
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
			Join join = new Join("O365DashboardGraphs","O365GraphModels",new String[] {"GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL));
			// The tile check runs even when no layout was found, so calling getLayout is enough to
			// seed tiles for a new user.
			if(DBUtil.getQueryResultCount(sq)<=0)
			{
				addDefaultTiles(userId);
			}
		}
		
    	catch(Exception e)
    	{
    		logger.log(Level.INFO,e.getMessage(),e);	
    	}
    	
		return layoutId;
	}
	
	/**
	 * Lists the tabs of one layout as objects with Id and Name, in the order the DataObject
	 * returns them. A layout id of -1 or an unknown one gives an empty array, and any error
	 * returns the tabs read so far.
	 */
	public static JSONArray getTabs(long layoutId)
	{
		JSONArray Tabs = new JSONArray();
		
		try
		{
			Criteria c =new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			DataObject cols =  (CommonUtil.getPersistence()).get("ADSLayoutTabs", c);
			if (!cols.isEmpty())
			{
				Iterator iterator = cols.getRows("ADSLayoutTabs");
				while (iterator.hasNext())
				{
			    	Row row = (Row) iterator.next();
					long tabId = Long.parseLong(row.get("TAB_ID").toString());
					String tabName = (String)row.get("TAB_NAME");
					
					JSONObject tab = new JSONObject();
					tab.put("Id",tabId);
					tab.put("Name",tabName);
					Tabs.put(tab);
				}
			}
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		
		return Tabs;
	}

	/**
	 * Same as the full overload with no user and no request, so the session's default resource
	 * bundle is used.
	 */
	public static JSONArray getContainers(long tabId, long accId) 
	{
		return getContainers(tabId,accId,null);
	}
	
	/**
	 * Same as the full overload with no request, so no locale parameter is read.
	 */
	public static JSONArray getContainers(long tabId, long accId, Long userId) 
	{
		return getContainers(tabId,accId,userId,null);
	}
	
	/**
	 * Returns the containers of one tab, each described by getContainer, sorted by PRIORITY_ID
	 * ascending. Containers for which getContainer finds no dashboard graph come back empty and
	 * are skipped.
	 */
	public static JSONArray getContainers(long tabId, long accId, Long userId, HttpServletRequest request) 
	{
		JSONArray Containers = new JSONArray();
		
		try
		{
			String locale=null;
			if(request != null){
				// The request carries its options as a JSON string in the "params" parameter;
				// malformed JSON throws, and the catch block then returns an empty array.
				JSONObject params = request.getParameter("params") == null ? null : new JSONObject(request.getParameter("params"));
				locale = params == null ? null : params.has("locale") ? params.getString("locale"): null;
			}
			// Bundle choice: an explicit locale in params wins; otherwise, with no session
			// credential, as for embedded views, the saved locale of userId is used; otherwise the
			// session's default bundle.
			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) :
					AuthUtil.getUserCredential() == null ? 
					I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId,request)) : HDTAuthHandler.getDefaultADSResourceBundle();
			
			Criteria c =new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),tabId,QueryConstants.EQUAL);
			DataObject cols =  (CommonUtil.getPersistence()).get("ADSTabVsContainer", c);
			if (!cols.isEmpty())
			{	
				// The flag true gives ascending order, so lower PRIORITY_ID values are listed
				// first; addGraph gives each new container the highest value, so it lands last.
				SortColumn display_priority = new SortColumn("ADSTabVsContainer","PRIORITY_ID",true);
				cols.sortRows("ADSTabVsContainer", new SortColumn[]{display_priority});
				
				Iterator iterator = cols.getRows("ADSTabVsContainer");
				while (iterator.hasNext())
				{
			    	Row row = (Row) iterator.next();
			    	long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
					JSONObject Container = getContainer(cId , accId, rb);
					// An empty object means no non-deprecated dashboard graph matched the
					// container's component.
					if (Container.length() != 0)
						Containers.put(Container);
					else
						continue;
				}	
			}
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		
		return Containers;
	}
	
	/**
	 * Uses the session's default resource bundle to translate the display name.
	 */
	public static JSONObject getContainer(long cId, long accId) 
	{
		return getContainer(cId,accId,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Describes one container as flat JSON for the client. One query joins the container to its
	 * tab link, component and module; for each row whose module table is O365DashboardGraphs, the
	 * matching dashboard graph is looked up and its ids, type and cache id are written. Later rows
	 * overwrite the keys of earlier ones, and the object stays empty when nothing matches or an
	 * error occurs.
	 */
	public static JSONObject getContainer(long cId, long accId, ADSResourceBundle rb)
	{
		JSONObject container = new JSONObject();
		Connection connection = null;
		DataSet dataset = null;
		
		try
		{
			Table table = Table.getTable("ADSLayoutContainers");
			SelectQuery query = new SelectQueryImpl(table);
			
			// The inner joins drop any container lacking a tab link, a component, or a module row.
			Join join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSTabVsContainer"),new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSContainerVsComponent"),new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSContainerVsComponent"),Table.getTable("ADSModuleVsComponent"),new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSModuleVsComponent"),Table.getTable("ADSLayoutModules"),new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),cId,QueryConstants.EQUAL);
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

			// All graph models are loaded once up front so MODEL_TYPE can be found in memory for
			// each matched row.
			DataObject graphModel =  (CommonUtil.getPersistence()).get("O365GraphModels", (Criteria) null);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        dataset = relationalAPI.executeQuery(query, connection);
	        
			while (dataset.next())
			{
				// The unboxing casts need these columns to be non-null; a null throws, ends the
				// loop and goes through the catch block with any keys already written kept.
				long ciid = (long)dataset.getValue("CONTAINER_ID");
				long piid = (long)dataset.getValue("PRIORITY_ID");
				long width = (long)dataset.getValue("WIDTH");
				long comId = (long)dataset.getValue("COMPONENT_ID");
				long modId = (long)dataset.getValue("MODULE_ID");
				String refTable = (String)dataset.getValue("MODULE_TABLE_NAME");
				String dispName = (String)dataset.getValue("COMPONENT_DISPLAY_NAME");
				String qValue = (String)dataset.getValue("COMPONENT_NAME"); 
				String qCol = (String)dataset.getValue("CRITERIA_COLUMN");
				String resCol= (String)dataset.getValue("REQUIRED_COLUMN");					
				String callClass = (String)dataset.getValue("DATA_PROVIDER_CLASS");				
				
				long gId=-1;
				Long gType = null;
				// Only dashboard-graph modules are handled; rows that point at any other module
				// table add nothing to the result.
				if(refTable.equalsIgnoreCase("o365dashboardgraphs"))
				{
					// Matches the component to its graph by naming convention: addGraph sets
					// CRITERIA_COLUMN to GRAPH_NAME and COMPONENT_NAME to the graph id as text, so
					// for graph 17 this selects GRAPH_NAME = "17", and REQUIRED_COLUMN
					// DASHBOARD_GRAPH_ID then yields gId 17.
					Criteria ct=new Criteria(Column.getColumn(refTable, qCol), qValue, QueryConstants.EQUAL);
					
					SelectQuery sq = new SelectQueryImpl(Table.getTable(refTable));
					
					if(refTable.equalsIgnoreCase("o365dashboardgraphs"))
					{
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("o365graphmodels"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
						// The left join to the cache link table loads the cache rows into the same
						// DataObject, so cacheId can be read below without a further query.
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("O365DashboardGraphsVsCache"), new String[]{"DASHBOARD_GRAPH_ID"}, new String[]{"DASHBOARD_GRAPH_ID"}, Join.LEFT_JOIN));
						// Deprecated graph models are filtered out here, which leaves the
						// container empty and makes getContainers skip it.
						ct=ct.and(new Criteria(Column.getColumn("o365graphmodels", "IS_DEPRECATED"), false, QueryConstants.EQUAL));
					}
					
					// A null table name with "*" selects the columns of every joined table, which
					// the later getRow calls on the model and cache tables rely on.
					sq.addSelectColumn(Column.getColumn(null, "*"));
					sq.setCriteria(ct);
					
					DataObject tmp =  (CommonUtil.getPersistence()).get(sq);

					if (!tmp.isEmpty())
					{
						Iterator iterator = tmp.getRows(refTable);
						while (iterator.hasNext())
						{
					    	Row row = (Row) iterator.next();
					    	// If several rows match, the last one wins for both gId and gType.
					    	gId = Long.parseLong(row.get(resCol).toString());
					    	Row graphModelRow = graphModel.getRow("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),row.get("GRAPH_MODEL_ID"), QueryConstants.EQUAL));
					    	gType = Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
					    }
					}
					Long cacheId = null;
					// The cache link table holds one row per account and graph, so the row is
					// chosen by both accId and gId.
					if(gId != -1){
						Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL));
						Row cacheRow = tmp.getRow("O365DashboardGraphsVsCache", criteria);
						if(cacheRow != null){
							cacheId = (Long) cacheRow.get("CACHE_ID");
						}
					}
					// Keys are written only when a graph was found, which keeps the object empty
					// otherwise so getContainers can detect the empty case.
					if(gId != -1)
					{
						container.put("gId",gId);
						container.put("conId",ciid);
						container.put("priId",piid);
						container.put("width",width);
						container.put("comId",comId);
						container.put("modId",modId);
						container.put("accId",accId);
						container.put("refTable",refTable);
						// COMPONENT_DISPLAY_NAME holds a resource-bundle key; for graphs built by
						// addGraph it holds the display name passed in, which is used as the key.
						container.put("dispName",rb.getString(dispName));
						container.put("qValue",qValue);
						container.put("qCol",qCol);
						container.put("resCol",resCol);
						container.put("callClass",callClass);
						container.put("gType",gType);
						if(cacheId != null) {
							container.put("cacheId", cacheId);
						}
					}
				}
			}
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		finally
		{
			DBUtil.safeClose(connection,dataset);
		}
		
		return container;
	}
	
	/**
	 * Builds the graph as getGraph(params) does and, when params has gId, adds reportData: the
	 * reports behind that dashboard graph, filtered by the reports delegated to userId on accId
	 * and translated with that user's bundle. If anything in that branch throws, including graph
	 * generation, the exception is logged and the graph is built again without reportData.
	 */
	public static JSONObject getGraph(JSONObject params,  Long userId) throws Exception{
		try
		{
			if(params.has("gId"))
			{
				Long graphId = params.getLong("gId");
				Long accId = params.getLong("accId");
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
				HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
				HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
				// A null model id makes getGraphModelReportDetail find the reports through the
				// dashboard graph id instead of a model id.
				return getGraph(params).put("reportData", getGraphModelReportDetail (null, authObj, delegatedReports, rb, graphId));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return getGraph(params);

	}

	/**
	 * Produces chart JSON in two reflective steps: the data-provider class turns params into a
	 * data model, and the generator class turns that model into the chart. A status string the
	 * provider places under eSTATUS is passed on under "status". Exceptions from either step
	 * propagate to the caller.
	 */
	public static JSONObject getGraph(JSONObject params)  throws Exception
	{
		JSONObject graph = new JSONObject();
		
		String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
		String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			
		// No servlet request is passed, so the provider works from params alone.
		JSONObject dataModel = getDataModel(callClass,null,params);
		String eSTATUS = null;
		
		if(dataModel.has("eSTATUS"))
		{
			eSTATUS = dataModel.getString("eSTATUS");
		}
		
		graph = generateGraph(genClass,dataModel);
		// When data.columns holds more than one entry but the first entry has at most one element,
		// columns is replaced with an empty array. For example [["x"],["a",1]] becomes [].
		if(graph.getJSONObject("data").has("columns") && graph.getJSONObject("data").getJSONArray("columns").length() > 1 && graph.getJSONObject("data").getJSONArray("columns").getJSONArray(0).length() <=1)
		{
			graph.getJSONObject("data").put("columns", new JSONArray());
		}
		
		if(eSTATUS != null)
		{
			graph.put("status", new JSONObject().put("eSTATUS", eSTATUS));
		}

		return graph;
	}
	
	

	/**
	 * Finds or creates the current user's embed row for this account's dashboard and returns its
	 * unique_id and refresh_period. A new row gets a random id and the reply carries 120 without
	 * storing it; for an existing row a refresh_period of -1 keeps the stored interval and any
	 * other value replaces it.
	 */
	public static JSONObject exportDashboard(Long accId, Long refresh_period) throws Exception{
		JSONObject exportDetails = new JSONObject();
		Long uId  = -1l;
		Criteria c = new Criteria(Column.getColumn("O365EmbedDashboardDetails", "USER_ID"),AuthUtil.getUserCredential().getUserId(),QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", c);

		if(obj.isEmpty()){ 
			uId = generateUniqueId();
			Row r = new Row("O365EmbedDashboardDetails");
			r.set("UNIQUE_ID", uId);
			r.set("USER_ID",AuthUtil.getUserCredential().getUserId());
			r.set("O365_ACCOUNT_ID",accId);
			obj.addRow(r);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", 120);
		}
		else{
			Row r = obj.getFirstRow("O365EmbedDashboardDetails");
			// refresh_period is unboxed in this comparison, so it must not be null.
			if (refresh_period != -1){
				r.set("REFRESH_INTERVAL", refresh_period);
				obj.updateRow(r);
				CommonUtil.getPersistenceLite().update(obj);
			}
			uId = (Long) r.get("UNIQUE_ID");
			// Reports the stored REFRESH_INTERVAL, which is the value just written when one was
			// supplied.
			exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL"));
		}
		exportDetails.put("unique_id", uId);
		return exportDetails;
	}




	/**
	 * Sets the refresh interval of the dashboard embed with this UNIQUE_ID; an unknown id changes
	 * nothing.
	 */
	public static void updateEmdedDashboardRefreshPeriod(Long export_id, Long refresh_period) throws Exception{
		DataObject exportedDashboard = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"),export_id,QueryConstants.EQUAL));
		if(!exportedDashboard.isEmpty()){
			Row r = exportedDashboard.getFirstRow("O365EmbedDashboardDetails");
			r.set("REFRESH_INTERVAL",refresh_period);
			exportedDashboard.updateRow(r);
			CommonUtil.getPersistenceLite().update(exportedDashboard);
		}
	}




	/**
	 * Resolves a dashboard embed id to what the embedded page needs: account, owner, owner's
	 * locale, the script bundle name, whether the owner is the default admin, and SHOW_ALERTS. An
	 * unknown id returns an empty object.
	 */
	public static JSONObject getExportedDashboard(Long export_id) throws Exception{
		JSONObject dashboard = new JSONObject();
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedDashboardDetails", new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"),export_id,QueryConstants.EQUAL));
		if (!obj.isEmpty()){
			Row row = obj.getFirstRow("O365EmbedDashboardDetails");
			dashboard.put("O365_ACCOUNT_ID",Long.parseLong(row.get("O365_ACCOUNT_ID").toString()) );
			Long userId = Long.parseLong(row.get("USER_ID").toString());
			dashboard.put("USER_ID",userId );

			LicenseManager.getInstance();
			JSONObject errorObject = LicenseManager.getErrorObject("ALERT", "PROFESSIONAL");
			// SHOW_ALERTS starts true only for the default admin when the ALERT license check
			// reports no error message.
			Boolean showAlerts = RoleHandler.isDefaultAdmin(userId) && errorObject.optString("ERROR_MESSAGE",null) == null;
			dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
			dashboard.put("LOCALE", PersonalizeHandler.getLocaleForUser(userId, null));
			dashboard.put("BASE_NAME", CommonUtil.getProductParamValue(CommonUtil.getProductId()).getString("JS_RESOURCE_BUNDLE_NAME"));
			JSONArray tabs = TabHandler.getMainTabs(userId);
			// SHOW_ALERTS also becomes true when the owner's main tabs include one named ALERT,
			// under the same license condition.
			for(int i=0;i<tabs.length();i++){
				if(tabs.getJSONObject(i).getString("TAB_NAME").equalsIgnoreCase("ALERT") && errorObject.optString("ERROR_MESSAGE",null) == null){
					showAlerts = true;
				}
			}
			dashboard.put("SHOW_ALERTS",showAlerts);
		}
		return dashboard;
	}




	/**
	 * Like exportDashboard, but keyed by dashboard graph, account and the given user, and new rows
	 * are stamped with the CHART widget type. The lookup does not filter on WIDGET_TYPE.
	 */
	public static JSONObject exportGraph(Long gId, Long  accId, Long refresh_period, Long userId) throws Exception{
		JSONObject exportDetails = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "DASHBOARD_GRAPH_ID"),gId,QueryConstants.EQUAL).and(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL).and(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"),userId,QueryConstants.EQUAL);
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", criteria);
		Long uId;
		if(obj.isEmpty()){
			uId = generateUniqueId();
			Row r = new Row("O365EmbedWidgetDetails");
			r.set("UNIQUE_ID", uId);
			r.set("DASHBOARD_GRAPH_ID", gId);
			r.set("USER_ID",userId);
			r.set("O365_ACCOUNT_ID",accId);
			r.set("WIDGET_TYPE",O365WidgetType.CHART);
			obj.addRow(r);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", 120);
		}
		else{
			Row r = obj.getFirstRow("O365EmbedWidgetDetails");
			uId = (Long) r.get("UNIQUE_ID");
			// refresh_period is unboxed here; -1 leaves the stored interval as it is.
			if (refresh_period != -1){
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
	 * Sets the refresh interval of the widget embed with this UNIQUE_ID; an unknown id changes
	 * nothing.
	 */
	public static void updateEmbedWidgetRefreshPeriod(Long export_id, Long refresh_period) throws Exception{
		DataObject exportedReport = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"),export_id,QueryConstants.EQUAL));
		if(!exportedReport.isEmpty()){
			Row r = exportedReport.getFirstRow("O365EmbedWidgetDetails");
			r.set("REFRESH_INTERVAL",refresh_period);
			exportedReport.updateRow(r);
			CommonUtil.getPersistenceLite().update(exportedReport);
		}
	}	

	/**
	 * No request, so the owner's locale is looked up without request data and the session's
	 * default bundle is kept.
	 */
	public static JSONObject getExportedGraph(Long export_id) throws Exception{
		return getExportedGraph(export_id,HDTAuthHandler.getDefaultADSResourceBundle(),null);
	}

	/**
	 * With a request and no session credential, the owner's locale bundle is used in place of the
	 * default one.
	 */
	public static JSONObject getExportedGraph(Long export_id, HttpServletRequest request) throws Exception{
		return getExportedGraph(export_id,HDTAuthHandler.getDefaultADSResourceBundle(),request);
	}

	/**
	 * Resolves a chart embed id to accId, gId, userId, LOCALE, BASE_NAME and a translated title.
	 * The title comes from a chain: embed row, then the dashboard graph's GRAPH_NAME, then the
	 * component whose COMPONENT_NAME equals it. Any step that finds nothing leaves the later keys
	 * out; an unknown id returns an empty object.
	 */
	public static JSONObject getExportedGraph(Long export_id, ADSResourceBundle rb,HttpServletRequest request) throws Exception{
		JSONObject gcontainer = new JSONObject();
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"),export_id,QueryConstants.EQUAL));
		if (!obj.isEmpty()){
			Row row = obj.getFirstRow("O365EmbedWidgetDetails");
			gcontainer.put("accId",Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
			gcontainer.put("gId",Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString()));
			gcontainer.put("userId",Long.parseLong(row.get("USER_ID").toString()));
			Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()), request);
			gcontainer.put("LOCALE", locale );
			gcontainer.put("BASE_NAME", CommonUtil.getProductParamValue(CommonUtil.getProductId()).getString("JS_RESOURCE_BUNDLE_NAME"));
			// The owner's locale is used only for anonymous requests; a logged-in viewer keeps the
			// bundle that was passed in.
			rb = (AuthUtil.getUserCredential()==null && request!=null) ? I18N.getInstance().getBundle(locale) : rb;
			// obj and row are reused for each lookup in the chain, so each block reads the row
			// fetched just before it.
			obj = CommonUtil.getPersistence().get("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"),Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString()),QueryConstants.EQUAL));
			if (!obj.isEmpty()){
				row = obj.getFirstRow("O365DashboardGraphs");
				String graph_name = row.get("GRAPH_NAME").toString();
				obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"),graph_name,QueryConstants.EQUAL));
				if (!obj.isEmpty()){
					row = obj.getFirstRow("ADSModuleVsComponent");
					gcontainer.put("title",rb.getString(row.get("COMPONENT_DISPLAY_NAME").toString()));
				}
			}
		}
		return gcontainer;

	}




	/**
	 * Loads callClass by name and calls getDataModel(HttpServletRequest, JSONObject) on a fresh
	 * instance. The class needs a public no-argument constructor and that public method; a failure
	 * inside it arrives wrapped in an InvocationTargetException and propagates.
	 */
	public static JSONObject getDataModel(String callClass, HttpServletRequest request,JSONObject q) throws Exception
	{
		Class<?> clazz = Class.forName(callClass);
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();
		Method method = clazz.getMethod("getDataModel",HttpServletRequest.class,JSONObject.class);					
		return (JSONObject)method.invoke(object, request, q);
	}
	
	/**
	 * Loads the generator class by name and calls its public generate(JSONObject,
	 * ADSResourceBundle[]) on a fresh instance, passing null for the bundle array.
	 */
	public static JSONObject generateGraph(String callClass,JSONObject dataModel) throws Exception
	{
		Class<?> clazz = Class.forName(callClass);
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();
		
		Class[] parmsType = new Class[] {JSONObject.class,ADSResourceBundle[].class};
		ADSResourceBundle[] rb = null;
		// The argument array is built explicitly so the data model and the null bundle array reach
		// invoke as two separate parameters.
		Object[] args = new Object[] {dataModel,rb};
		Method method = clazz.getMethod("generate",parmsType);					
		return (JSONObject)method.invoke(object, args);
	}	
	
	/**
	 * Uses the session's default bundle for display names.
	 */
	public static JSONArray getRHS(long layoutId, HttpServletRequest request)
	{
		return getRHS(layoutId, request, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Builds the right-hand panel of a layout: one entry per joined row, each holding its
	 * container id, priority, module, translated display name, icon style and a data model
	 * produced by the module's provider class. An error stops the loop and returns the entries
	 * built so far.
	 */
	public static JSONArray getRHS(long layoutId, HttpServletRequest request, ADSResourceBundle rb)
	{
		JSONArray RHS = new JSONArray();
		Connection connection = null;
		DataSet dataset = null;
		
		try
		{
			Table table = Table.getTable("ADSLayoutRHS");
			SelectQuery query = new SelectQueryImpl(table);
			
			// Every join is inner, so a container missing a component, module, module-component or
			// type row is left out.
			Join join=new Join(Table.getTable("ADSLayoutRHS"),Table.getTable("ADSLayoutContainers"),new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSContainerVsComponent"),new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSContainerVsComponent"),Table.getTable("ADSLayoutModules"),new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSContainerVsComponent"),Table.getTable("ADSModuleVsComponent"),new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			join=new Join(Table.getTable("ADSLayoutRHS"),Table.getTable("ADSContainerVsType"),new String[]{"CONTAINER_ID"},new String[]{"CONTAINER_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			
			Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			query.setCriteria(c);
			
			query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"));
			query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"));
			query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
						
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADSContainerVsType", "ICON_STYLE"));

	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        dataset = relationalAPI.executeQuery(query, connection);
	        
			while (dataset.next())
			{
		    	JSONObject container = new JSONObject();
		    	
		    	long piid = (long)dataset.getValue("PRIORITY_ID");
				long modId = (long)dataset.getValue("MODULE_ID");
				
				String dispName = (String)dataset.getValue("COMPONENT_DISPLAY_NAME");
				String callClass = (String)dataset.getValue("DATA_PROVIDER_CLASS");
				String icon = (String)dataset.getValue("ICON_STYLE");

				long cId = (long)dataset.getValue("CONTAINER_ID");
				
				JSONObject q = new JSONObject();
				q.put("containerId", cId);
				// The request object itself is stored in the JSON under REQUEST, next to
				// containerId, so the provider can reach it through q as well as through its first
				// argument.
				q.put("REQUEST", request);
				JSONObject dataModel = getDataModel(callClass,request,q);
				container.put("cId", cId);
				container.put("dataModel",dataModel);
				container.put("pId",piid);
				container.put("mId",modId);
				container.put("dispName",rb.getString(dispName));
				container.put("callClass",callClass);
				container.put("icon",icon);
				RHS.put(container);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		finally
		{
			DBUtil.safeClose(connection, dataset);
		}
		return RHS;
	}
	
	/**
	 * Adds a chart of model gId to the current user's dashboard and returns the new
	 * DASHBOARD_GRAPH_ID, or -1 when the model is not addable. It finds or creates the layout and
	 * the tab for the model's type, then creates a container, its tab link, the dashboard graph, a
	 * component and the container-component link, each id being one more than the largest id in
	 * its table. The method is synchronized on the class, so two threads here cannot take the same
	 * max+1 ids.
	 */
	public static synchronized long addGraph(Long gId,Integer pd,String name, Long width) throws Exception
	{
		// The addable list leaves out models already on the user's dashboard and exempted ones, so
		// adding the same model twice returns -1 the second time; it is also empty when the user
		// has no account.
		JSONArray addableGraphModels = getGraphWidgetDisplayList(AuthUtil.getUserCredential().getUserId(), new JSONObject());
		boolean addable = false;
		for(int i = 0;i<addableGraphModels.length();i++)
		{
			// SERVER_VALUE is read with getLong and compared with the unboxed gId, so the
			// comparison is numeric.
			if(gId == addableGraphModels.getJSONObject(i).getLong("SERVER_VALUE"))
			{
				addable = true;
			}
		}
		if(!addable)
		{
			return -1;
		}
				
		long tabId=-1;
		long cId=-1;
		long grId=-1;
		long coId=-1;
		long pId=-1;
		long layoutId=-1;
		
		DataObject ini;
		
		Long userId = AuthUtil.getUserCredential().getUserId();
		Criteria crit =new Criteria(Column.getColumn("ADSLayout", "USER_ID"),userId,QueryConstants.EQUAL);
		crit = crit.and(Column.getColumn("ADSLayout", "LAYOUT_NAME"),"layout",QueryConstants.STARTS_WITH);
		ini =  (CommonUtil.getPersistence()).get("ADSLayout", crit);
		
		if (!ini.isEmpty())
		{
			 Row row=ini.getFirstRow("ADSLayout");
			 layoutId =(Long) row.get("LAYOUT_ID");
		}
		else
		{
			// A new layout id is one more than the largest across all users: layouts 3 and 7 give
			// 8, named "layout8"; with no layouts at all, -1 + 1 gives 0.
			ini =  (CommonUtil.getPersistence()).get("ADSLayout", (Criteria) null );
			if (!ini.isEmpty())
			{
				Iterator iterator = ini.getRows("ADSLayout");
				while (iterator.hasNext())
				{
			    	Row tmp = (Row) iterator.next();
			    	if (layoutId<Long.parseLong(tmp.get("LAYOUT_ID").toString()))
				    	layoutId = Long.parseLong(tmp.get("LAYOUT_ID").toString());
				}	
			}
			layoutId++;
			Row row = new Row("ADSLayout");
			row.set("LAYOUT_ID",layoutId);
			row.set("USER_ID",userId);
			row.set("LAYOUT_NAME","layout"+layoutId);
			ini.addRow(row);
			(CommonUtil.getPersistenceLite()).update(ini);
		}
		
		// getRow returns the first model row; the model must exist, since its MODEL_TYPE is read
		// right away.
		Row graphModelRow = (CommonUtil.getPersistence().get("O365GraphModels", 
				new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),gId, QueryConstants.EQUAL))).getRow("O365GraphModels");
		Long graphModelType = Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
		
		// The tab is looked up by the name mapped from the model's type, such as "o365" for charts
		// or "o365Summary" for summaries.
		ini = (CommonUtil.getPersistence()).get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL).and(Column.getColumn("ADSLayoutTabs", "TAB_NAME"),DashboardHandler.modelTypeVsTab.get(graphModelType),QueryConstants.EQUAL));
		if (!ini.isEmpty())
		{
			 Row row=ini.getFirstRow("ADSLayoutTabs");
			 tabId =(Long) row.get("TAB_ID");
		}
		else
		{
			// A new tab id is one more than the largest TAB_ID in the whole table, not just in
			// this layout.
			ini =  (CommonUtil.getPersistence()).get("ADSLayoutTabs", (Criteria) null);
			if (!ini.isEmpty())
			{
				Iterator iterator = ini.getRows("ADSLayoutTabs");
				while (iterator.hasNext())
				{
			    	Row tmp = (Row) iterator.next();
			    	if (tabId<Long.parseLong(tmp.get("TAB_ID").toString()))
						tabId = Long.parseLong(tmp.get("TAB_ID").toString());
				}	
			}
			tabId++;
			Row row = new Row("ADSLayoutTabs");
			row.set("LAYOUT_ID",layoutId);
			row.set("TAB_ID",tabId);
			row.set("TAB_NAME",DashboardHandler.modelTypeVsTab.get(graphModelType)); 
			ini.addRow(row);
			(CommonUtil.getPersistenceLite()).update(ini);
			
			// The new tab is also registered in the layout's left-hand side list with priority 1.
			row = new Row("ADSLayoutLHS");
			row.set("LAYOUT_ID",layoutId);
			row.set("TAB_ID",tabId);
			long priorityId = 1;
			row.set("PRIORITY_ID", priorityId);
			ini.addRow(row);
			(CommonUtil.getPersistenceLite()).update(ini);
		}

		// Container ids are allocated as max+1 over all layouts; the container is named "report"
		// and takes the width passed in.
		ini=  (CommonUtil.getPersistence()).get("ADSLayoutContainers", (Criteria) null);
		cId=-1;
		if (!ini.isEmpty())
		{
			Iterator iterator = ini.getRows("ADSLayoutContainers");
			while (iterator.hasNext())
			{
		    	Row tmp = (Row) iterator.next();
		    	if (cId<Long.parseLong(tmp.get("CONTAINER_ID").toString()))
					cId = Long.parseLong(tmp.get("CONTAINER_ID").toString());
			}	
		}
		
		cId++;
		Row r = new Row("ADSLayoutContainers");
		r.set("LAYOUT_ID",layoutId);
		r.set("CONTAINER_ID",cId);
		r.set("CONTAINER_NAME","report");
		r.set("WIDTH", width);
		ini.addRow(r);
		(CommonUtil.getPersistenceLite()).update(ini);		
		
		// PRIORITY_ID is max+1 over every tab-container row, so the new container sorts after all
		// others when getContainers orders by it.
		ini= (CommonUtil.getPersistence()).get("ADSTabVsContainer", (Criteria) null );
		pId=-1;
		if (!ini.isEmpty())
		{
			Iterator iterator = ini.getRows("ADSTabVsContainer");
			while (iterator.hasNext())
			{
		    	Row tmp = (Row) iterator.next();
		    	if (pId<Long.parseLong(tmp.get("PRIORITY_ID").toString()))
					pId = Long.parseLong(tmp.get("PRIORITY_ID").toString());
			}	
		}
		pId++;
		r = new Row("ADSTabVsContainer");
		r.set("TAB_ID",tabId);
		r.set("CONTAINER_ID",cId);
		r.set("PRIORITY_ID",pId);
		ini.addRow(r);
		(CommonUtil.getPersistenceLite()).update(ini);		
		
		// GRAPH_NAME is set to the new id as text; getContainer and removeGraph find the graph by
		// matching this against the component name set below.
		ini =  (CommonUtil.getPersistence()).get("O365DashboardGraphs", (Criteria) null);
		grId=-1;
		if (!ini.isEmpty())
		{
			Iterator iterator = ini.getRows("O365DashboardGraphs");
			while (iterator.hasNext())
			{
		    	Row tmp = (Row) iterator.next();
		    	if (grId<Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString()))
					grId = Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString());
			}	
		}
		grId++;
			
		r=new Row("O365DashboardGraphs");
		r.set("DASHBOARD_GRAPH_ID",grId);
		r.set("GRAPH_MODEL_ID",gId);
		r.set("GRAPH_NAME",String.valueOf(grId));
		r.set("GRAPH_DISPLAY_NAME",name);
		r.set("PERIOD",pd);
		r.set("USER_ID",userId);
		ini.addRow(r);
		(CommonUtil.getPersistenceLite()).update(ini);
		
		// The component copies the same name and points at O365DashboardGraphs through GRAPH_NAME
		// and DASHBOARD_GRAPH_ID, which is the lookup getContainer performs; module 1 is used for
		// every graph added here.
		ini =  (CommonUtil.getPersistence()).get("ADSModuleVsComponent", (Criteria) null);
		coId=-1;
		if (!ini.isEmpty())
		{
			Iterator iterator = ini.getRows("ADSModuleVsComponent");
			while (iterator.hasNext())
			{
		    	Row tmp = (Row) iterator.next();
		    	if (coId<Long.parseLong(tmp.get("COMPONENT_ID").toString()))
					coId = Long.parseLong(tmp.get("COMPONENT_ID").toString());
			}	
		}
		
		coId++;
		r = new Row("ADSModuleVsComponent");
		r.set("COMPONENT_ID",coId);
		r.set("COMPONENT_NAME",String.valueOf(grId));
		r.set("COMPONENT_DISPLAY_NAME",name);
		r.set("MODULE_ID",(long)1);
		r.set("MODULE_TABLE_NAME","O365DashboardGraphs");
		r.set("CRITERIA_COLUMN","GRAPH_NAME");
		r.set("REQUIRED_COLUMN","DASHBOARD_GRAPH_ID");
		r.set("MODULE_PLACEHOLDER",(long)1);
		ini.addRow(r);
		(CommonUtil.getPersistenceLite()).update(ini);
		
		// The link row is added to the DataObject that already holds the component rows and is
		// written with the same update call.
		r = new Row("ADSContainerVsComponent");
		r.set("CONTAINER_ID",cId);
		r.set("COMPONENT_ID",coId);
		r.set("MODULE_ID", (long)1);
		ini.addRow(r);
		(CommonUtil.getPersistenceLite()).update(ini);
		
		// Data is generated in the background when the model takes a time-period input or any of
		// its reports has never run successfully. The thread is not awaited and its failures are
		// only logged, so the id is returned before any data exists.
		if(DashboardHandler.hasTimePeriodInput(gId) || graphDataNeverGenerated(gId))
		{
			final long fgrId = grId;
			final long fUserId = userId;
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
						JSONObject params  = new JSONObject();
						// gId here is the new dashboard graph id, not the model id, with
						// isRealtime set for the provider.
						params.put("gId", fgrId);
						params.put("userId",fUserId);
						params.put("isRealtime", true);
						DashboardHandler.getDataModel(callClass, null, params);
					}
					catch(Exception e)
					{
						DashboardHandler.logger.log(Level.INFO, e.getMessage(),e);
					}
				}
			}).start();
		}
	        
		return grId;
	}
	
	/**
	 * Removes a dashboard chart given its container id: the dashboard graph whose GRAPH_NAME
	 * equals the container's component name, that graph's caches, the component row and the
	 * container row. If the container has no component, only the container row is deleted.
	 */
	public static void removeGraph(Long cId) throws Exception
	{
		long coId=-1;
		/* Removal of Component starts */
		DataObject obj = null;

		obj = (CommonUtil.getPersistence()).get("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"),cId,QueryConstants.EQUAL));
		if (!obj.isEmpty())
		{
			Row row = obj.getFirstRow("ADSContainerVsComponent");
			coId =(Long) row.get("COMPONENT_ID");
			
			obj = (CommonUtil.getPersistence()).get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),coId,QueryConstants.EQUAL));
			
			if (!obj.isEmpty())
			{
				row = obj.getFirstRow("ADSModuleVsComponent");
				String cName = row.get("COMPONENT_NAME").toString();
				obj =  (CommonUtil.getPersistence()).get("O365DashboardGraphs", (Criteria)null);
				
				Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_NAME"),cName,QueryConstants.EQUAL);
				// The graph is found through the naming convention set up in addGraph, where
				// COMPONENT_NAME equals GRAPH_NAME.
				Row delRow = obj.getRow("O365DashboardGraphs", c);
				
				// Caches are deleted before the graph row, while the link from cache to graph
				// still exists for the delete query's join.
				deleteCachesForGraph((Long) delRow.get("DASHBOARD_GRAPH_ID"));
				
				
				obj.deleteRow(delRow);
				(CommonUtil.getPersistenceLite()).update(obj);
			}
			
			// A row carrying only COMPONENT_ID serves as the key for removing the matching
			// component from the loaded table.
			Row delRow = new Row("ADSModuleVsComponent");
			delRow.set("COMPONENT_ID", coId);
			obj =  (CommonUtil.getPersistence()).get("ADSModuleVsComponent", (Criteria)null);	
			obj.deleteRow(delRow);
			(CommonUtil.getPersistenceLite()).update(obj);
		}
		/* Removal of Component ends */

		//remove the container
		Row r = new Row("ADSLayoutContainers");
		// As above, a row with only CONTAINER_ID identifies the container to delete from the full
		// table.
		r.set("CONTAINER_ID",cId);
		obj= (CommonUtil.getPersistence()).get("ADSLayoutContainers",(Criteria) null);
		obj.deleteRow(r);
		(CommonUtil.getPersistenceLite()).update(obj);
	}
	
	/**
	 * Builds one JSON entry per tile. With graphModelId null it covers the user's dashboard tiles
	 * ordered by PRIORITY, reusing valid cached values and caching fresh ones; with a model id it
	 * computes that one model without touching the cache. Each entry gets its values, type, style
	 * class, report links, quick actions and names.
	 */
	public static JSONArray getDashboardStats(long accId, long userId, Long graphModelId, HttpServletRequest request) throws Exception
	{			
		JSONArray stats = new JSONArray();
		Connection connection = null;
		DataSet dataset = null;
		DataSet ds = null;
		boolean tileReportStatus = true;
		JSONObject tileCache = new JSONObject();

		try
		{
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			// Without a session credential, as for embedded views, the owner's saved locale
			// replaces the default bundle.
			if(AuthUtil.getUserCredential() == null)
			{
				 rb = I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId,request));
			}
			HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
			JSONArray domains  =  null;
			HashSet<String> delegatedDomains = new HashSet<>();
			Boolean isVTSupported = true;
			// Domain delegation is used only when virtual tenants are not supported; otherwise
			// each tile limits its rows by the virtual tenants delegated for its report.
			if(!VirtualTenantsHandler.isVirtualTenantSupported()){
				isVTSupported = false;
				domains = TechnicianUserHandler.getDelegatedDomains(userId, accId);
				for(int i = 0; domains!=null && i<domains.length();i++){
					delegatedDomains.add(domains.getString(i));
				}
			}
			// True when a user license count is set (not -1) or the account's LICENSE_MANAGED
			// parameter is anything other than "false"; it then adds the manage-recipient criteria
			// to the user-based tile queries.
			Boolean allowManageCrit = LicenseHandler.getUserLicenseCount() != -1l || !ProductHandler.getParam("LICENSE_MANAGED", accId, null, "false").equals("false") ? true : false;
			
			DataObject quickActions = CommonUtil.getPersistence().get("O365GraphModelsVsQuickActions", (Criteria)null);
			HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
			// Report links are attached when the user has at least one delegated report, or
			// otherwise only for the default admin.
			tileReportStatus = !delegatedReports.isEmpty() ? true : authObj.isDefaultAdmin;

			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365GraphModels"));
			
			Criteria crit = new Criteria(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL);

			// In single-model mode there is no join to dashboard graphs, so
			// currentdashboardGraphId stays -1 and tileCache stays empty, which forces every value
			// to be computed.
			if(graphModelId != null){
				crit = crit.and(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
			} else {
				crit = crit.and(Column.getColumn("O365DashboardGraphs","USER_ID"), userId, QueryConstants.EQUAL);
				sq.addJoin(new Join("O365GraphModels", "O365DashboardGraphs", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
				sq.addSelectColumn(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"));
				// getDashboardCache runs its query at once, while sq still holds only the join and
				// the DASHBOARD_GRAPH_ID column, which is what the IN subquery needs; the sort,
				// criteria and model columns are added afterwards.
				tileCache = getDashboardCache(accId, new DerivedColumn("DASHBOARD_GRAPH_ID",sq));
				sq.addSortColumn(new SortColumn(Column.getColumn("O365DashboardGraphs", "PRIORITY"), true));
			}

			sq.setCriteria(crit);

			sq.addSelectColumn(Column.getColumn("O365GraphModels", "*"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        ds = relationalAPI.executeQuery(sq, connection);

			while(ds.next())
			{
				Long currentdashboardGraphId = -1L;
				JSONObject tileData = new JSONObject();
				String modelName = ds.getAsString("MODEL_NAME");
				Long currentGraphModelId = ds.getAsLong("GRAPH_MODEL_ID");
				if(graphModelId == null)
				{
					currentdashboardGraphId = ds.getAsLong("DASHBOARD_GRAPH_ID");
				}
				
				// License tile: a pair of unused and total license units from the latest
				// successful LICENSE_DETAILS generation.
				if( modelName.equalsIgnoreCase("MANAGE_LICENSE_TILE"))
				{
					JSONObject data;
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else
					{
						Table table = Table.getTable("O365ServiceLicenseDetails");
						SelectQuery query = new SelectQueryImpl(table);

						Join join=new Join(Table.getTable("O365ServiceLicenseDetails"),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
						query.addJoin(join);
						join=new Join(Table.getTable("O365ObjectReportResult"),Table.getTable("O365ReportGenerationDetails"),new String[]{"REPORT_GENERATION_ID"},new String[]{"REPORT_GENERATION_ID"},Join.INNER_JOIN);
						query.addJoin(join);

						Long reportGenId = DashboardHandler.getLatestReportGenId( ReportHandler.getReportId("LICENSE_DETAILS"),accId, true);
						if(reportGenId == null)
						{
							// 0 stands for no successful generation; the query then matches
							// nothing, and both values become "-" below.
							reportGenId = 0L;
						}
						Criteria c =new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId,QueryConstants.EQUAL);
						c =c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "NEXT_LIFECYCLE_DATE"),null,QueryConstants.NOT_EQUAL) );
						// Rows with no next lifecycle date, and rows whose OBJECT_ID contains the
						// literal "mcopstnc", are left out.
						c =c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"),"mcopstnc",QueryConstants.NOT_CONTAINS) );	
						query.setCriteria(c);

						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "ACTIVE_UNITS"));
						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "CONSUMED_UNITS"));

						logger.fine("licStats query:"+relationalAPI.getSelectSQL(query));

						dataset = relationalAPI.executeQuery(query, connection);
						long actCount=0,consumedCount=0,unusedCount=0;
						while(dataset.next())
						{
							actCount+=(long)dataset.getValue("ACTIVE_UNITS");
							consumedCount += (long)dataset.getValue("CONSUMED_UNITS");
							// Unused units count only rows where active is at least consumed. For
							// example rows (10, 4) and (5, 8) give active 15, consumed 12 and
							// unused 6, not 3.
							if((long)dataset.getValue("ACTIVE_UNITS") - (long)dataset.getValue("CONSUMED_UNITS")>=0) 
								unusedCount = unusedCount+ (long)dataset.getValue("ACTIVE_UNITS") - (long)dataset.getValue("CONSUMED_UNITS") ;
						}

						JSONArray val = new JSONArray();
						val.put((reportGenId != 0 ? unusedCount : "-"));
						val.put((reportGenId != 0 ? actCount : "-"));
						data = new JSONObject();
						data.put("KEY", rb.getString("o365.dashboard.unused_total_licenses"));
						data.put("VALUE",val);
						tileData.put("VALUES", data);
						// The cache is written only in dashboard mode and only with real data, so
						// "-" placeholders are never cached.
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						// dataset is reused by each tile branch, so it is closed after each use;
						// the finally block closes it once more together with the connection.
						DBUtil.safeClose(dataset);
					}
					tileData.put("TILE_TYPE", DashboardHandler.DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-1");
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb));
					}
				}
				else if(modelName.equalsIgnoreCase("PASSWORD_EXPIRATION_TILE") || modelName.equalsIgnoreCase("BLOCKED_USERS_TILE"))
				{
					JSONObject data;
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else 
					{
						// Password and blocked-user tiles: three counts from the latest successful
						// ALL_USERS generation, merged into one union query.
						Table usersTable = Table.getTable("O365Users");
						// The same counting column, aliased USER_COUNT, is shared by all three
						// branches of the union, which keeps their column lists alike.
						Column countCol=Column.getColumn(null, "*").count();
						// SYSDATE is evaluated by the database, so expiry is compared with the
						// database clock.
						Column now=Column.createFunction("SYSDATE");
				        now.setType(Types.TIMESTAMP);
						countCol.setColumnAlias("USER_COUNT");
						
						SelectQuery expiredQuery = new SelectQueryImpl(usersTable);

						Join reportResultJoin=new Join(Table.getTable("O365Users"),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
						expiredQuery.addJoin(reportResultJoin);
						
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);

						Long reportGenId = DashboardHandler.getLatestReportGenId(reportId ,accId, true);
						Criteria reportResultCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						if(reportGenId == null){
							reportGenId = 0L;
						}

						expiredQuery.addSelectColumn(countCol);
						// DUMMY_COL puts a constant label into USER_TYPE for each union branch, so
						// each returned row says which count it carries.
						Function expiredDummyCol = Column.createFunction("DUMMY_COL","EXPIRED_USER");
						expiredDummyCol.setColumnAlias("USER_TYPE");
						expiredDummyCol.setType(Types.VARCHAR);
						expiredQuery.addSelectColumn(expiredDummyCol);

						Criteria expiredCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, QueryConstants.LESS_THAN);
						expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
						expiredCrit = expiredCrit.and(reportResultCrit);
						if(isVTSupported){
							// Tenant filtering is skipped when the delegated set holds -1 or the
							// default virtual tenant; otherwise only users of the delegated
							// tenants are counted.
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								expiredCrit = expiredCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							expiredCrit = expiredCrit.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if(allowManageCrit){
							expiredCrit = expiredCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}

						expiredQuery.setCriteria(expiredCrit);

						SelectQuery lockedOutQuery = new SelectQueryImpl(usersTable);
						lockedOutQuery.addJoin(reportResultJoin);
						lockedOutQuery.addSelectColumn(countCol);
						Function lockedOutDummyCol = Column.createFunction("DUMMY_COL","LOCKED_OUT_USER");
						lockedOutDummyCol.setType(Types.VARCHAR);
						lockedOutDummyCol.setColumnAlias("USER_TYPE");
						lockedOutQuery.addSelectColumn(lockedOutDummyCol);
						Criteria lockedOutCrit = new Criteria(Column.getColumn("O365Users", "BLOCK_CREDENTIAL"), true, QueryConstants.EQUAL);
						lockedOutCrit = lockedOutCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
						lockedOutCrit = lockedOutCrit.and(reportResultCrit);
						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								lockedOutCrit = lockedOutCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							lockedOutCrit = lockedOutCrit.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if(allowManageCrit){
							lockedOutCrit = lockedOutCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						lockedOutQuery.setCriteria(lockedOutCrit);

						SelectQuery toExpireQuery = new SelectQueryImpl(usersTable);
						toExpireQuery.addJoin(reportResultJoin);
						toExpireQuery.addSelectColumn(countCol);
						Function toExpireDummyCol = Column.createFunction("DUMMY_COL","SOON_TO_EXPIRE_USER");
						toExpireDummyCol.setType(Types.VARCHAR);
						toExpireDummyCol.setColumnAlias("USER_TYPE");
						toExpireQuery.addSelectColumn(toExpireDummyCol);

						Criteria toExpireCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, QueryConstants.GREATER_THAN);
						// Soon to expire means the expiry date is still in the future and
						// DAYS_TO_EXPIRE is at most 7.
						toExpireCrit =toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "DAYS_TO_EXPIRE"), 7, QueryConstants.LESS_EQUAL));
						toExpireCrit =toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
						toExpireCrit = toExpireCrit.and(reportResultCrit);
						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								toExpireCrit = toExpireCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							toExpireCrit = toExpireCrit.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if(allowManageCrit){
							toExpireCrit = toExpireCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						toExpireQuery.setCriteria(toExpireCrit);

						UnionQuery userStatsQuery = new UnionQueryImpl(expiredQuery, lockedOutQuery, true);
						userStatsQuery = userStatsQuery.union(toExpireQuery,true);
						JSONObject userStats = new JSONObject();  

						logger.fine("userStats query:"+relationalAPI.getSelectSQL(userStatsQuery));
						dataset = relationalAPI.executeQuery(userStatsQuery, connection);
						while(dataset.next())
						{
							String key = (String) dataset.getValue("USER_TYPE");
							// USER_COUNT comes back as an int and is widened to a Long.
							Long value = new Long((int)dataset.getValue("USER_COUNT"));
							// The blocked-users tile keeps only the LOCKED_OUT_USER count; the
							// password tile keeps all three labels.
							if(modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")){
								if(key.equalsIgnoreCase("LOCKED_OUT_USER")){
									userStats.put(key, value);
								}
							}
							else
							{
								userStats.put(key, value);
							}
						}
						data = new JSONObject();
						if(modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")){
							data.put("KEY", rb.getString("o365.dashboard.title.blocked_users"));
							// The blocked tile shows one value; the password tile shows the pair
							// [expired, soon to expire], each "-" when there is no successful
							// generation.
							data.put("VALUE", reportGenId != 0 ? userStats.get("LOCKED_OUT_USER") : "-");
						}else{
							data.put("KEY",rb.getString("o365.dashboard.title.password_exp_soon_to_expire"));
							JSONArray val = new JSONArray();;
							val.put((reportGenId != 0 ? userStats.get("EXPIRED_USER") : "-"));
							val.put((reportGenId != 0 ?userStats.get("SOON_TO_EXPIRE_USER") : "-"));
							data.put("VALUE",val);
						}
						tileData.put("VALUES", data);
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if(modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")){
						tileData.put("TILE_TYPE", DashboardHandler.SINGLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-3");
					}
					else{
						tileData.put("TILE_TYPE", DashboardHandler.DOUBLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-2");
						tileData.put("PARENT_QUICK_ACTION_NAME",rb.getString("o365.dashboard.action.reset_password"));
					}
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb));
					}
				}
				else if(modelName.equalsIgnoreCase("MONITOR_SERVICE_HEALTH_TILE"))
				{
					// Service-health tile: three labelled counts. Its cache value is a JSON array,
					// unlike the object values of the other tiles.
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONArray(currentdashboardGraphId.toString()));
					}
					else
					{
						LicenseManager.getInstance();
						JSONObject errorObject = LicenseManager.getErrorObject("MONITORING", "PROFESSIONAL");
						Row confRow = (CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", 
								new Criteria(Column.getColumn("O365MonitorTenantConfiguration","O365_ACCOUNT_ID"),accId, QueryConstants.EQUAL))).getFirstRow("O365MonitorTenantConfiguration");
						Boolean restrictMon =false;
						// Values are hidden when the MONITORING license check reports an error or
						// monitoring is disabled for the account; the account's configuration row
						// must exist for ENABLED to be read.
						if(errorObject.optString("ERROR_MESSAGE",null) != null || !(Boolean)confRow.get("ENABLED")){
							restrictMon = true;
						}

						JSONObject allServiceHealth = MonitorHandler.getAllServiceHealth(accId,null,userId);
						JSONObject obj = null;
						JSONArray data = new JSONArray();

						obj = new JSONObject();
						obj.put("KEY",rb.getString("o365.dashboard.title.healthy"));
						// A count is shown only when the health data carries LAST_UPDATED_TIME;
						// INCIDENT_FILTER -1, 0 and 1 go to the client with the healthy, advisory
						// and incident counts.
						obj.put("VALUE", ( !restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? Long.valueOf(allServiceHealth.optLong("HEALTHY")) : "-");
						obj.put("INCIDENT_FILTER", "-1");
						data.put(obj);

						obj = new JSONObject();
						obj.put("KEY",rb.getString("o365.dashboard.title.advisory"));
						obj.put("VALUE", ( !restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? Long.valueOf(allServiceHealth.optLong("ADVISORY")) : "-");
						obj.put("INCIDENT_FILTER", "0");
						data.put(obj);

						obj = new JSONObject();
						obj.put("KEY",rb.getString("o365.dashboard.title.incident"));
						obj.put("VALUE", ( !restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? Long.valueOf(allServiceHealth.optLong("INCIDENT")) : "-");
						obj.put("INCIDENT_FILTER", "1");
						data.put(obj);

						tileData.put("VALUES",data);	
						// This tile is cached whenever in dashboard mode, including "-" values,
						// unlike the tiles above.
						if(graphModelId == null){
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
					}
					tileData.put("TILE_TYPE", DashboardHandler.TRIPLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-4");
				}
				else if(modelName.equalsIgnoreCase("EXCHAGE_AUDIT_SETTINGS_TILE"))
				{					
					// Two filter entries, audit enabled then disabled; getGraphModelReportDetail
					// pairs entry i with the i-th report of the model, so their order follows the
					// model's report order.
					JSONArray filterArray = new JSONArray();
					JSONObject auditEnableFilter = new JSONObject();
					auditEnableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditEnableFilter.put("FILTER_VALUE", "true");
					auditEnableFilter.put("FILTER_CONDITION",0);
					auditEnableFilter.put("FILTER_CRITERIA",0);
					auditEnableFilter.put("QUERY_CONSTANT",0);
					auditEnableFilter.put("HAS_ERROR",false);
					auditEnableFilter.put("TITLE", (Object) null);
					filterArray.put(auditEnableFilter);
					
					JSONObject auditDisableFilter = new JSONObject();
					auditDisableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditDisableFilter.put("FILTER_VALUE", "false");
					auditDisableFilter.put("FILTER_CONDITION",0);
					auditDisableFilter.put("FILTER_CRITERIA",0);
					auditDisableFilter.put("QUERY_CONSTANT",0);
					auditDisableFilter.put("HAS_ERROR",false);
					auditDisableFilter.put("TITLE", (Object) null);
					filterArray.put(auditDisableFilter);
					
					JSONObject data;
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailboxSecurityDetails"));
						Join reportResultJoin=new Join(Table.getTable("O365MailboxSecurityDetails"),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
						selectQuery.addJoin(reportResultJoin);
						Long reportId = ReportHandler.getReportId("O365_MAILBOXES");
						Long reportGenId = DashboardHandler.getLatestReportGenId(reportId,accId,true);
						reportGenId = (reportGenId == null) ? 0l : reportGenId;
						// The manage-recipient criteria are always applied here, not only when
						// allowManageCrit is set.
						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes");
						criteria = criteria.and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);

						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Criteria delegatedCrit = null;

						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								delegatedCrit = VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
								criteria = criteria.and(delegatedCrit);
							}
						}
						else if(delegatedDomains.size()>0)
						{
							delegatedCrit = DashboardHandler.getDominCriteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), delegatedDomains);
							criteria = criteria.and(delegatedCrit);
						}
						
						selectQuery.addJoin(new Join("O365MailboxSecurityDetails","O365Mailboxes",new String[] {"OBJECT_ID"},new String[] {"OBJECT_ID"},Join.LEFT_JOIN));
						Column countcol = Column.getColumn("O365MailboxSecurityDetails", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);
						// Cloned before the criteria are set so the second count shares the joins
						// and the counting column but gets its own criteria.
						SelectQuery auditSelectQuery =(SelectQuery)selectQuery.clone();

						selectQuery.setCriteria(criteria);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long auditEnabled=0L;
						while (dataset.next())
						{
							auditEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						
						if(delegatedCrit != null){
							// The disabled count uses AUDIT_ENABLED not equal to true, with the
							// same report generation and, when present, the same delegation
							// criteria.
							delegatedCrit = delegatedCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.NOT_EQUAL).and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
						}
						else {
							delegatedCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.NOT_EQUAL).and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						}
						auditSelectQuery.setCriteria(delegatedCrit);

						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long auditDisabled=0L;
						while (dataset.next())
						{
							auditDisabled = dataset.getAsLong("COUNT_COLUMN");
						}
						
						data = new JSONObject();
						data.put("KEY", rb.getString("o365.dashboard.title.mailbox_audit"));
						JSONArray val = new JSONArray();
						val.put((reportGenId == 0 ? "-" : auditEnabled));
						val.put((reportGenId == 0 ? "-" : auditDisabled));
						data.put("VALUE", val);
						
						tileData.put("VALUES", data);
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId,data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					
					tileData.put("TILE_TYPE", DashboardHandler.DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-5");
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb, filterArray));
					}
				}
				else if(modelName.equalsIgnoreCase("EMPTY_GROUPS_TILE"))
				{
					// Empty-groups tile: groups with zero members in the latest successful
					// ALL_GROUPS generation.
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
						Join reportResultJoin=new Join(Table.getTable("O365Groups"),Table.getTable("O365ObjectReportResult"),new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},Join.INNER_JOIN);
						selectQuery.addJoin(reportResultJoin);
						Long reportId = ReportHandler.getReportId("ALL_GROUPS");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Long reportGenId = DashboardHandler.getLatestReportGenId(reportId,accId,true);
						reportGenId = (reportGenId == null) ? 0l : reportGenId;

						Criteria criteria = new Criteria(Column.getColumn("O365Groups", "MEMBERS_COUNT"), 0,QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						// Tenant filtering is applied to groups whether or not virtual tenants are
						// supported, and domain delegation is not used here.
						if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
							criteria = criteria.and(VirtualTenantsHandler.getVTGroupCriteria(delegatedVTS, Column.getColumn("O365Groups", "GROUP_ID")));
						}

						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Groups", "GROUP_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						// Stays null if the query returns no row; with no successful generation
						// "-" is shown instead.
						Long emptyGroups = null;
						while (dataset.next())
						{
							emptyGroups = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", rb.getString("o365.dashboard.title.empty_groups"));
						data.put("VALUE", (reportGenId == 0 ? "-" : emptyGroups));
						tileData.put("VALUES", data);
						
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId,data.toString());
						}
						
						DBUtil.safeClose(dataset);
					}
					
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", DashboardHandler.SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-6");
					tileData.put("PARENT_QUICK_ACTION_NAME",rb.getString("o365.dashboard.action.add_member"));
				}
				else if(modelName.equalsIgnoreCase("DISABLE_EXCHANGE_USERS_TILE"))
				{
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
						// Defined from the mailbox table, but added only after the user-to-mailbox
						// join below so that O365Mailboxes is already part of the query.
						Join reportResultJoin=new Join(Table.getTable("O365Mailboxes"),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
						Long reportId = ReportHandler.getReportId("O365_MAILBOXES");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Long reportGenId = DashboardHandler.getLatestReportGenId(reportId,accId,true);
						reportGenId = (reportGenId == null) ? 0l : reportGenId;

						Criteria criteria = new Criteria(Column.getColumn("O365Users", "ACCOUNT_DISABLED"), true,QueryConstants.EQUAL);
						criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
						criteria = criteria.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);

						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							criteria = criteria.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}



						// A user matches a mailbox when the user's OBJECT_ID equals the mailbox's
						// EXT_OBJECT_ID; only users with a mailbox are counted.
						selectQuery.addJoin(new Join("O365Users","O365Mailboxes",new String[] {"OBJECT_ID"},new String[] {"EXT_OBJECT_ID"},Join.INNER_JOIN));
						selectQuery.addJoin(reportResultJoin);
						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Mailboxes", "OBJECT_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long disabledExUsers = null;
						while (dataset.next())
						{
							disabledExUsers = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", rb.getString("o365.dashboard.title.disabled_ex_user"));
						data.put("VALUE", (reportGenId == 0 ? "-" : disabledExUsers));
						tileData.put("VALUES", data);
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId,data.toString());
						}
						
						DBUtil.safeClose(dataset);
					}
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", DashboardHandler.SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-7");
				}
				else if(modelName.equalsIgnoreCase("MFA_SETTINGS_TILE"))
				{
					if(tileCache.has(currentdashboardGraphId.toString()))
					{
						tileData.put("VALUES", tileCache.getJSONObject(currentdashboardGraphId.toString()));
					}
					else
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UserAuthenticationSettings"));
						selectQuery.addJoin(new Join("O365UserAuthenticationSettings","O365Users",new String[] {"OBJECT_ID"},new String[] {"OBJECT_ID"},Join.LEFT_JOIN));
						Join reportResultJoin=new Join(Table.getTable("O365Users"),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
						selectQuery.addJoin(reportResultJoin);
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						Long reportGenId = DashboardHandler.getLatestReportGenId(reportId,accId,true);
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						reportGenId = (reportGenId == null) ? 0l : reportGenId;

						Column countcol = Column.getColumn("O365UserAuthenticationSettings", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);	
						// Cloned after the counting column is added and before the criteria, so
						// both MFA counts share the joins and the column.
						SelectQuery auditSelectQuery =(SelectQuery)selectQuery.clone();

						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Users");
						// Enabled means STATUS is Enforced or Enabled; the second count uses
						// NOT_IN over the same two values.
						criteria = criteria.and(Column.getColumn("O365UserAuthenticationSettings","STATUS"),new String[]{"Enforced","Enabled"},QueryConstants.IN);
						criteria = criteria.and(Column.getColumn("O365UserAuthenticationSettings","O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);

						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							criteria = criteria.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						
						selectQuery.setCriteria(criteria);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long mfaEnabled =0L;
						while (dataset.next())
						{
							mfaEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						
						Criteria mfaCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Users");
						mfaCrit = mfaCrit.and(Column.getColumn("O365UserAuthenticationSettings","STATUS"),new String[]{"Enforced","Enabled"},QueryConstants.NOT_IN);
						mfaCrit = mfaCrit.and(Column.getColumn("O365UserAuthenticationSettings","O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL);
						mfaCrit = mfaCrit.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);

						if(isVTSupported){
							if(!delegatedVTS.contains(-1l) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())){
								mfaCrit = mfaCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} 
						else if(delegatedDomains.size()>0)
						{
							mfaCrit = mfaCrit.and(DashboardHandler.getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						
						auditSelectQuery.setCriteria(mfaCrit);

						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long mfaDisabled=0l;
						while (dataset.next())
						{
							mfaDisabled = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", rb.getString("o365.dashboard.title.mfa_status"));
						JSONArray val = new JSONArray();
						val.put((reportGenId == 0 ? "-" : mfaEnabled));
						val.put((reportGenId == 0 ? "-" :mfaDisabled));
						data.put("VALUE",val);
						tileData.put("VALUES", data);
						
						if(graphModelId == null && reportGenId != 0l){
							updateCache(accId, currentdashboardGraphId,data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					
					if(tileReportStatus){
						tileData.put("TILE_REPORTS",getGraphModelReportDetail (currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", DashboardHandler.DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-8");
				}
				
				// Quick actions were loaded once for all models and are filtered here in memory by
				// the current model.
				Iterator actions = quickActions.getRows("O365GraphModelsVsQuickActions",new Criteria(Column.getColumn("O365GraphModelsVsQuickActions", "GRAPH_MODEL_ID"), currentGraphModelId, QueryConstants.EQUAL));
				JSONArray actionArray = new JSONArray();
				while(actions.hasNext())
				{
					JSONObject obj= new JSONObject();
					Row action =(Row) actions.next();
					obj.put("LINK_TO", action.get("LINK_TO"));
					obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
					
					// Task actions are dropped when the user may not run the task on this account;
					// allowed ones carry the task id as MODEL_ID.
					if(action.get("LINK_TO").toString().equalsIgnoreCase("management.task")){
						Long taskId = TaskUtils.getTaskId(action.get("MODEL_NAME").toString());
						if(!authObj.isTaskAllowed(taskId, accId)){
							continue;
						}
						obj.put("MODEL_ID", taskId);
					}
					
					if(action.get("LINK_TO").toString().equalsIgnoreCase("monitoring.viewMonitoring")){
						LicenseManager.getInstance();
						JSONObject errorObject = LicenseManager.getErrorObject("MONITORING", "PROFESSIONAL");
						Long profileId = MonitorHandler.getProfileIdByName(action.get("MODEL_NAME").toString(), accId);
						Row confRow = (CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", 
								new Criteria(Column.getColumn("O365MonitorTenantConfiguration","O365_ACCOUNT_ID"),accId, QueryConstants.EQUAL))).getFirstRow("O365MonitorTenantConfiguration");

						// Monitoring actions: a license error shows a no-permission label;
						// monitoring disabled and the MONITOR_PROFILES menu available turns the
						// action into a link to the profile settings; otherwise the profile id
						// goes out as MODEL_ID.
						if(errorObject.optString("ERROR_MESSAGE",null) != null)
						{
							tileData.put("PARENT_QUICK_ACTION_NAME",rb.getString("o365.dashboard.action.no_monitoring_permission"));
							tileData.put("NO_ACTION_REQUIRED", true);
						}
						else if(!(Boolean)confRow.get("ENABLED") && authObj.lhsMenus.contains("MONITOR_PROFILES"))
						{
							tileData.put("PARENT_QUICK_ACTION_NAME",rb.getString("o365.dashboard.action.enable_monitoring"));
							obj.put("LINK_TO", "admin.monitorProfiles");
						}		
						else
						{
							obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
							obj.put("MODEL_ID", profileId);
						}
					}
					// Password-expiry actions reach users who are neither default admin nor super
					// admin only when they have the PASSWORD_EXPIRY_NOTIFICATION menu.
					if(action.get("LINK_TO").toString().equalsIgnoreCase("admin.passwordExpiry") && !authObj.isDefaultAdmin && !authObj.isSuperAdmin )
					{
						if(!authObj.lhsMenus.contains("PASSWORD_EXPIRY_NOTIFICATION")){
							continue;
						}
					}
					actionArray.put(obj);
				}

				tileData.put("MODEL_NAME", modelName);
				tileData.put("QUICK_ACTIONS", actionArray);
				tileData.put("GRAPH_MODEL_ID", currentGraphModelId);
				// NAME holds a resource-bundle key, translated here.
				tileData.put("TILE_DISPLAY_NAME", rb.getString(ds.getAsString("NAME")));
				if(graphModelId == null){
					tileData.put("DASHBOARD_GRAPH_ID", currentdashboardGraphId);
				}
				stats.put(tileData);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		finally
		{
			// Both datasets are closed, including the outer tile query that was still open during
			// the loop.
			DBUtil.safeClose(connection,dataset);
			DBUtil.safeClose(ds);
		}
		return stats;		
	}
	
	/**
	 * Returns a REPORT_GENERATION_ID for the account, or null. Candidates are successful runs of
	 * the report's parent and sibling reports plus every run of the report itself, newest first;
	 * getPrevReport picks the newest successful one, otherwise the newest of all. For example the
	 * report's run 40 FAILED and a sibling's run 38 SUCCESS give 38 with true and 40 with false.
	 */
	private static Long getLatestReportGenId(Long reportId, Long accntId, boolean getPrevReport)
	{
		Long reportGenId = null;
		DataObject genDetailsObj = null;

		try
		{
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);

			Long[] sameClassReports = ReportHandler.getParentAndSiblingReports(reportId);
			Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), sameClassReports, QueryConstants.IN);
			enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
			enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			criteria = criteria.and(enhCrit);

			SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"),false);
			// If this lookup fails, genDetailsObj stays null and the next block's call throws into
			// its catch, so null is returned.
			genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);// get the data object
			genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[] {sort});
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
	
		try 
		{
			Row repGenRow = genDetailsObj.getFirstRow("O365ReportGenerationDetails");
			if (repGenRow != null)
			{
				if(getPrevReport)
				{
					Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
					Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", c);
					reportGenId = successRow != null ? (Long)successRow.get("REPORT_GENERATION_ID") : null;
				}
				else
				{
					reportGenId	= (Long) repGenRow.get("REPORT_GENERATION_ID");
				}
			}
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		return reportGenId;
		
	}

	/**
	 * 
	 * @param userId
	 * @param accountId
	 * return List of GraphModelId on a Dashboard
	 */
	public static JSONArray getDashboardGraphModels(Long userId,Long accountId)
	{
		// Collects one graph model id per container across every tab of the user's layout, keeping
		// duplicates. Calling getLayout may also seed the user's tiles.
		JSONArray graphModels = new JSONArray();
		try
		{
			Long layoutId = DashboardHandler.getLayout(userId);
			JSONArray tabs = DashboardHandler.getTabs(layoutId);
			
			JSONObject containerObj = null;
			Row row = null;
			Criteria c;
			// All dashboard graphs are loaded once and matched in memory by each container's gId.
			DataObject dashboardObj = (CommonUtil.getPersistence()).get("O365DashboardGraphs", (Criteria) null);
			
			for(int j=0;j<tabs.length();j++)
			{
				JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()),accountId,userId);
				for(int k=0;k<LHSContainers.length();k++)
				{					
					containerObj = LHSContainers.getJSONObject(k);
					c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), (Long)containerObj.getLong("gId"), QueryConstants.EQUAL);					
					row = dashboardObj.getRow("O365DashboardGraphs",c);
					graphModels.put( (Long) row.get("GRAPH_MODEL_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		return graphModels;
	}
	
	/**
	 * Refreshes dashboards for every user that has an AaaLogin row and for each of that user's
	 * accounts; one failure stops the remaining users.
	 */
	public static void updateDashboard(){

		try{
			JSONArray accounts;
			Long userId=null;
			DataObject dObj = (CommonUtil.getPersistence()).get("AaaLogin", (Criteria)null);
			if(!dObj.isEmpty()){
				Iterator techRows = dObj.getRows("AaaLogin");
				while(techRows.hasNext()){
					Row techRow = (Row)techRows.next();
					userId = (Long)techRow.get("USER_ID");
					accounts = Office365Handler.getAccounts(userId);
					if(accounts!=null){
						for(int i=0;i<accounts.length();i++){
							JSONObject account = accounts.getJSONObject(i);
							Long accountId = account.getLong("O365_ACCOUNT_ID");
							updateDashboard(userId,accountId);
						}
					}
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}

	}


	/**
	 * Reruns the reports behind each chart on the user's dashboard for one account, each over the
	 * chart's PERIOD days ending now, then queues the extra summary reports when the user is the
	 * default admin.
	 */
	public static void updateDashboard(Long userId,Long accountId){
		try{

			Long layoutId = DashboardHandler.getLayout(userId);
        	JSONArray tabs = DashboardHandler.getTabs(layoutId);
			JSONArray LHSContainers;
			JSONObject containerObj;
			JSONObject graphInfo ;
			int nod;
			Date endDate;
			Calendar cal;
			Date startDate;
			Long dashGraphId;
			Long dashGraphType;
			JSONArray reportList;
			Long reportId;
			ArrayList<Long> runReports = new ArrayList();
			
			JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
			
			for(int j=0;j<tabs.length();j++){
            	LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()),accountId,userId);
            	for(int k=0;k<LHSContainers.length();k++){
					
					containerObj = LHSContainers.getJSONObject(k);
					graphInfo = GraphHandler.getDashboardGraphInfo(containerObj);
					nod = graphInfo.getInt("PERIOD");
					endDate = new Date();
			        cal = new GregorianCalendar();
			        cal.setTime(endDate);
			        // The window starts PERIOD days before now; a PERIOD of 30 gives a start
			        // exactly 30 days back in calendar time.
			        cal.add(Calendar.DAY_OF_MONTH, - nod);
			        startDate = cal.getTime();
				
					dashGraphId = containerObj.getLong("gId");
					dashGraphType = containerObj.getLong("gType");

					String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
					// Summary charts are refreshed only when the account's app status is SUCCESS
					// or UPDATE_PERMISSIONS; other chart types always are.
					if(!dashGraphType.equals(SUMMARY_MODEL_TYPE) || azureADAppStatus.equalsIgnoreCase("SUCCESS") || azureADAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS")){
						reportList = DashboardHandler.getDashboardReports(dashGraphId);
						for(int l=0;l<reportList.length();l++){
							reportId = reportList.getLong(l);
							// The date range is written as epoch milliseconds in quoted strings
							// under datePicked and saved as the graph's parameters before the
							// report runs.
							String js = "{"+ "\"datePicked\":"+ "{"+ "\"startDate\":" + "\"" + startDate.getTime() + "\"" + "," + "\"endDate\":" + "\"" + endDate.getTime() + "\"" + "}" + "}";
							JSONObject json = new JSONObject(js);
							GraphHandler.setGraphParams(reportId, dashGraphId, userId, json);
							JSONObject reportObj = new JSONObject();
							reportObj.put("REPORT_ID",reportId);
							reportObj.put("O365_ACCOUNT_ID",accountId);
							reportObj.put("USER_ID",userId);
							reportObj.put("IS_GRAPH",true);
							reportObj.put("GRAPH_ID",dashGraphId);
							reportObj.put("IS_REAL_TIME",true);
							reportObj.put("IS_DASHBOARD_UPDATER",true);
							ReportHandler.executeReport(reportObj);
							// Collected so updateDashboardStats can skip reports already run in
							// this pass.
							runReports.add(reportId);
						}
					}
				}
			}

			if(RoleHandler.isDefaultAdmin(userId)){
				updateDashboardStats(userId,accountId,runReports);
			}

		}
		catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);	
		}
	}

	/**
	 * Runs each report in the fixed list, currently only MAIL_TRAFFIC_SUMMARY, unless it is in the
	 * already-run list; a null list runs them all. Runs are non-graph executions for the given
	 * user and account.
	 */
	public static void updateDashboardStats(Long userId,Long accountId,ArrayList<Long>alreayRunReports) throws JSONException{

		ArrayList<String> reportNames = new ArrayList<>();
		reportNames.add("MAIL_TRAFFIC_SUMMARY");
		Long repId;
		JSONObject reportProps;
		for(int j=0;j<reportNames.size();j++){
			repId = ReportHandler.getReportId(reportNames.get(j));
			if(alreayRunReports == null || !alreayRunReports.contains(repId)){
				reportProps= new JSONObject();
				reportProps.put("O365_ACCOUNT_ID",accountId);
				reportProps.put("USER_ID",userId);
				reportProps.put("IS_GRAPH",false);
				reportProps.put("REPORT_ID",repId);
				logger.log(Level.FINE,"DashboardSync Report Props:{0}",reportProps);
				ReportHandler.executeReport(reportProps);
			}
		}
	}
	
	

	/**
	 * Returns the report ids behind one dashboard graph, found through its graph model; an unknown
	 * id or any error gives an empty array.
	 */
	public static JSONArray getDashboardReports(Long dashBoardId)
	{
		JSONArray graphReportsArray = new JSONArray();
		JSONArray reportIds = new JSONArray();
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), dashBoardId, QueryConstants.EQUAL);
			DataObject dashboardObj = (CommonUtil.getPersistence()).get("O365DashboardGraphs", c);
			if(!dashboardObj.isEmpty())
			{
				Row row = dashboardObj.getFirstRow("O365DashboardGraphs");
				graphReportsArray = GraphHandler.getReportsList((Long) row.get("GRAPH_MODEL_ID"));
				for(int i=0;i<graphReportsArray.length();i++){
					reportIds.put(graphReportsArray.getJSONObject(i).get("report_id"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}

		return reportIds;
	}
	
	/**
	 * Returns models tied to saved reports whose menu entries belong to users other than the one
	 * in the session credential, which must therefore be present.
	 */
	public static Long[] getExemptedGraphModels(Long userId) throws Exception
	{
		Long[] exemptedGraphModels = null;
		JSONArray graphModelExemptions = new JSONArray();
		List<String> tableList = new ArrayList<String>();
		tableList.add("O365GraphModels");
		tableList.add("O365GraphModelsVsReports");
		tableList.add("O365Reports");
		tableList.add("O365ReportLHSPanelMenus");
		Criteria c = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"),AuthUtil.getUserCredential().getUserId(),QueryConstants.NOT_EQUAL));
		// Graph models of saved reports belonging to other users are exempted
		DataObject dObj = CommonUtil.getPersistence().get(tableList,c);
		if(!dObj.isEmpty())
		{
			Iterator iterator = dObj.getRows("O365GraphModels");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				graphModelExemptions.put((Long)row.get("GRAPH_MODEL_ID"));
			}
		}
		exemptedGraphModels = new Long[graphModelExemptions.length()];
		for(int i = 0;i<graphModelExemptions.length();i++)
		{
			exemptedGraphModels[i] =graphModelExemptions.getLong(i); 
		}
		return exemptedGraphModels;
	}
	
	/**
	 * 
	 * @param userId
	 * @param params
	 * @return List of GraphModels and their display names
	 */

	public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params)
	{
		// Uses the given user's default bundle for the model names.
		return getGraphWidgetDisplayList(userId, params, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
	
	/**
	 * Lists the graph models the user may still add: not deprecated, optionally of one type,
	 * limited to delegated reports for non-admins, and leaving out models already on the dashboard
	 * and exempted models. An empty list comes back when the user has no account or on error.
	 */
	public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params, ADSResourceBundle rb)
	{	
		JSONArray graphList = new JSONArray();

		try
		{
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			HashSet<Long> reports = new HashSet<>();
			
			if(!authObject.isDefaultAdmin && !authObject.isSuperAdmin)
			{
				reports = authObject.getDelegatedReports();
			}
			else 
			{
				// -1 stands for all reports and turns off the delegation join below.
				reports.add(-1l);
			}
			Criteria grphCrit = new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), false,QueryConstants.EQUAL);
			// With IS_DISPLAY, IS_SUMMARY chooses summary models and otherwise chart models;
			// without IS_DISPLAY no type filter is applied.
			if(params.optBoolean("IS_DISPLAY"))
			{
				grphCrit = grphCrit.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), (params.optBoolean("IS_SUMMARY") ? DashboardHandler.SUMMARY_MODEL_TYPE : DashboardHandler.GRAPH_MODEL_TYPE),QueryConstants.EQUAL);
			}
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GraphModels"));
	        selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));  
	        if(!reports.contains(-1l))
	        {
	        	selectQuery.addJoin(new Join("O365GraphModels","O365GraphmodelsVsReports",new String[] {"GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.INNER_JOIN));
	        	grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), reports.toArray(), QueryConstants.IN));
	        }
	        selectQuery.setCriteria(grphCrit);
	        DataObject models = (CommonUtil.getPersistence()).get(selectQuery);

	        JSONObject graph = null;
	
			
			JSONArray accounts = Office365Handler.getAccounts(userId);
			if(accounts != null && accounts.length() > 0 )
			{			
				JSONObject account = accounts.getJSONObject(0);
				Long accountId = account.getLong("O365_ACCOUNT_ID");
				// Only the first account is used to find the models already on the dashboard.
				JSONArray dashBoardGraphs = DashboardHandler.getDashboardGraphModels(userId,accountId);
				
				if(!models.isEmpty())
				{
					Long[] array = new Long[dashBoardGraphs.length()];
					for(int i = 0;i<dashBoardGraphs.length();i++)
					{
						array[i] = dashBoardGraphs.getLong(i);
					}
					
					Criteria c=new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),array,QueryConstants.NOT_IN);
					Long[] graphModelExemptions = getExemptedGraphModels(userId);
					c = c.and(new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),graphModelExemptions,QueryConstants.NOT_IN));
					Iterator it =  models.getRows("O365GraphModels",c);
					
					while (it.hasNext())
					{
						graph = new JSONObject();
						Row row = (Row)it.next();
						graph.put("SERVER_VALUE", row.get("GRAPH_MODEL_ID"));
						graph.put("CLIENT_VALUE", rb.getString((String) row.get("NAME")));
						// HAS_INPUT tells the client whether the model takes a time period, using
						// the same test as addGraph's background generation.
						graph.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput((Long)row.get("GRAPH_MODEL_ID")));
						graphList.put(graph);
					}
				
				}
			}
			
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);	
		}
		
		return graphList;
	}
	
	/**
	 * True as soon as one of the model's reports has a first UI component of type TIME_PERIOD;
	 * only the first component row per report is checked.
	 */
	public static boolean hasTimePeriodInput(long modelId) throws Exception
	{
		boolean has = false;
		
		JSONArray reports = GraphHandler.getReportsList(modelId);
		
		for(int i = 0;i<reports.length();i++)
		{			
			long reportId = reports.getJSONObject(i).getLong("report_id");
			DataObject ui = (CommonUtil.getPersistence()).get("O365ReportUIComponents",new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"),(Long)reportId,QueryConstants.EQUAL));
			if(!ui.isEmpty())
			{
				Row r = ui.getFirstRow("O365ReportUIComponents");
				if(r.get("COMPONENT_TYPE").toString().equalsIgnoreCase("TIME_PERIOD"))
				{
					has = true;
					return has;
				}
			}
		}
		
		return has;
	}
	
	/**
	 * Returns true when none of the model's reports has a generation row, or when at least one
	 * report has no SUCCESS row. For reports 5 and 6 where only 5 succeeded, it returns true. Any
	 * error leaves the flag as already generated, so false is returned.
	 */
	private static boolean graphDataNeverGenerated(Long modelId)
	{
		boolean alreadyGenerated = true;
		
		try
		{
			JSONArray reportsList = GraphHandler.getReportsList(modelId);
			Long[] reportsArray = new Long[reportsList.length()];
			for(int i = 0;i<reportsList.length();i++)
			{
				reportsArray[i] = reportsList.getJSONObject(i).getLong("report_id");
			}
			DataObject ui = (CommonUtil.getPersistence()).get("O365ReportGenerationDetails",new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),reportsArray,QueryConstants.IN));
			alreadyGenerated = !ui.isEmpty();
			if(!ui.isEmpty())
			{
				for(int i = 0;i<reportsArray.length;i++)
				{
					Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),reportsArray[i],QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
					Row r = ui.getRow("O365ReportGenerationDetails",c);
					if(r == null)
					{
						alreadyGenerated = false;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		}
		
		return !alreadyGenerated;
	}
	

	/**
	 * Like exportDashboard, but for the current user's recent-alerts widget on this account,
	 * matched and created with the RECENT_ALERTS type; a refresh_period of -1 keeps the stored
	 * interval.
	 */
	public static JSONObject embedRecentAlerts(long accId, long refresh_period) throws Exception{
		JSONObject exportDetails = new JSONObject();
		Long uId  = -1l;
		Criteria c = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"),AuthUtil.getUserCredential().getUserId(),QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "WIDGET_TYPE"),O365WidgetType.RECENT_ALERTS,QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", c);
		if(obj.isEmpty()){ 
			uId = generateUniqueId();
			Row r = new Row("O365EmbedWidgetDetails");
			r.set("UNIQUE_ID", uId);
			r.set("USER_ID",AuthUtil.getUserCredential().getUserId());
			r.set("O365_ACCOUNT_ID",accId);
			r.set("WIDGET_TYPE",O365WidgetType.RECENT_ALERTS);
			obj.addRow(r);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", 120);
		}
		else{
			Row r = obj.getFirstRow("O365EmbedWidgetDetails");
			if (refresh_period != -1){
				r.set("REFRESH_INTERVAL", refresh_period);
				obj.updateRow(r);
				CommonUtil.getPersistenceLite().update(obj);
			}
			uId = (Long) r.get("UNIQUE_ID");
			exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL"));
		}
		exportDetails.put("unique_id", uId);
		return exportDetails;
	}
	

	public static JSONObject getExportedRecentAlerts(Long export_Id) throws Exception 
	{
		// Looks up the owner's locale without request data.
		return getExportedRecentAlerts(export_Id,null);
	}

	/**
	 * Resolves an alerts embed id to account, owner, owner's locale, the script bundle name and
	 * whether the owner is the default admin; an unknown id returns an empty object.
	 */
	public static JSONObject getExportedRecentAlerts(Long export_id, HttpServletRequest request) throws Exception{
		JSONObject dashboard = new JSONObject();
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"),export_id,QueryConstants.EQUAL));
		if (!obj.isEmpty()){
			Row row = obj.getFirstRow("O365EmbedWidgetDetails");
			dashboard.put("O365_ACCOUNT_ID",Long.parseLong(row.get("O365_ACCOUNT_ID").toString()) );
			Long userId = Long.parseLong(row.get("USER_ID").toString());
			dashboard.put("USER_ID",userId );
			Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()),request);
			dashboard.put("LOCALE",locale );
			dashboard.put("BASE_NAME", CommonUtil.getProductParamValue("JS_RESOURCE_BUNDLE_NAME"));
			dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
		}
		return dashboard;
	}

	/**
	 * Lists tile models not yet on the user's dashboard as CLIENT_VALUE and SERVER_VALUE pairs.
	 * For users who are neither default admin nor super admin for the account, the service-health
	 * tile is left out of the subquery, so it is not removed from the list by it.
	 */
	public static JSONArray getTilesDisplayList(Long userId, Long accId) throws Exception
	{
		SelectQuery displayTiles = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
		displayTiles.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL);
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
		if(!authObject.isDefaultAdmin && !authObject.isSuperAdmin(accId)){
			crit = crit.and(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", QueryConstants.NOT_EQUAL);
		}
		displayTiles.setCriteria(crit);
		displayTiles.addSelectColumn(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"));
		DerivedColumn dc = new DerivedColumn("GRAPH_MODEL_ID",displayTiles);
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		DataObject dObj = CommonUtil.getPersistence().get("O365GraphModels", 
				new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), dc, QueryConstants.NOT_IN)
				.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), DashboardHandler.TILE_MODEL_TYPE, QueryConstants.EQUAL));
		Iterator it = dObj.getRows("O365GraphModels");
		JSONArray tiles = new JSONArray();
		while(it.hasNext())
		{
			JSONObject tile = new JSONObject();
			Row row = (Row) it.next();
			tile.put("CLIENT_VALUE", rb.getString(row.get("NAME").toString()));
			tile.put("SERVER_VALUE", row.get("GRAPH_MODEL_ID"));
			tiles.put(tile);
		}

		return tiles;
	}

	/**
	 * Swaps the model of existing dashboard tiles: each entry names a DASHBOARD_GRAPH_ID and the
	 * new GRAPH_MODEL_ID, and GRAPH_NAME takes the model's NAME. The caches of all changed graphs
	 * are invalidated afterwards so the next stats call recomputes them.
	 */
	public static void addTile(JSONObject tileDetail) throws Exception
	{
		JSONArray tiles = tileDetail.getJSONArray("TILES_TO_ADD");
		JSONObject tile;
		List<Long> graphCaches = new ArrayList<>();
		for(int i = 0;i<tiles.length();i++)
		{
			tile = tiles.getJSONObject(i);
			graphCaches.add(tile.getLong("DASHBOARD_GRAPH_ID"));
			Row graphModel = (CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), tile.getLong("GRAPH_MODEL_ID"), QueryConstants.EQUAL))).getRow("O365GraphModels");
			UpdateQuery updateQuery = new UpdateQueryImpl("O365DashboardGraphs");
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), tile.getLong("DASHBOARD_GRAPH_ID"), QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("GRAPH_MODEL_ID", graphModel.get("GRAPH_MODEL_ID"));
			updateQuery.setUpdateColumn("GRAPH_NAME", graphModel.get("NAME"));
			CommonUtil.getPersistence().update(updateQuery);
		}
		invalidateGraphCaches(graphCaches);
	}
	
	/**
	 * ORs one CONTAINS test per domain, so {"a.com", "b.com"} matches a value containing either;
	 * an empty set gives null, which is why callers check its size first.
	 */
	private static Criteria getDominCriteria(Column column, HashSet domain)
	{
		Criteria criteria = null;
		Iterator iterator = domain.iterator();
		while(iterator.hasNext())
		{
			Object next = iterator.next();
			Criteria c = new Criteria(column, next.toString(), QueryConstants.CONTAINS);
			if(criteria == null){
				criteria = c;
			}
			else{
				criteria = criteria.or(c);
			}
		}
		return criteria;
	}
	
	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj, HashSet<Long> delegatedReports, ADSResourceBundle rb) throws JSONException
	{
		// No filters and no dashboard graph id, so reports are found by model id.
		return getGraphModelReportDetail(graphModelId, authObj, delegatedReports, rb, null, null);
	}
	
	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj, HashSet<Long> delegatedReports, ADSResourceBundle rb, JSONArray filterArray) throws JSONException
	{
		// Reports are found by model id, with filter entries matched to reports by position.
		return getGraphModelReportDetail(graphModelId, authObj, delegatedReports, rb, filterArray, null);
	}

	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj, HashSet<Long> delegatedReports, ADSResourceBundle rb, Long graphId) throws JSONException
	{
		// Meant for a null model id, so reports are found through the dashboard graph id.
		return getGraphModelReportDetail(graphModelId, authObj, delegatedReports, rb, null, graphId);
	}
	
	/**
	 * Lists the reports of a graph model, or of a dashboard graph when graphModelId is null.
	 * Reports the user may see get DISPLAY_NAME, REPORT_ID and, when filters are given, FILTER;
	 * others keep their slot with REPORT_ID null, so positions stay aligned. Errors are logged and
	 * the rows built so far returned.
	 */
	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj, HashSet<Long> delegatedReports, ADSResourceBundle rb, JSONArray filterArray, Long graphId) throws JSONException
	{
		Connection connection = null;
		JSONArray reportsData = null;
		DataSet dataset= null; 
		try
		{
		reportsData = new JSONArray();
		RelationalAPI relationalApi = RelationalAPI.getInstance();
		connection = relationalApi.getConnection(); 

		// A null auth object counts as not admin, so only the delegated set grants access.
		boolean isAdmin = authObj!=null ? authObj.isDefaultAdmin : false;

		SelectQuery query = new SelectQueryImpl(new Table("O365GraphModelsVsReports"));
		query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN));
		if(graphModelId == null)
		{
			query.addJoin(new Join("O365GraphModelsVsReports", "O365DashboardGraphs", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(new Column("O365DashboardGraphs","DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
		}
		else
			query.setCriteria(new Criteria(new Column("O365GraphModelsVsReports","GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL));
		
		query.addSelectColumn(new Column("O365GraphModelsVsReports", "REPORT_ID"));
		query.addSelectColumn(new Column("O365Reports", "DISPLAY_NAME"));

		dataset = relationalApi.executeQuery(query, connection);
		int index = 0;
		while(dataset.next())
		{		
			JSONObject reportData = new JSONObject();
			long reportId = dataset.getAsLong("REPORT_ID");
			// delegatedReports is consulted before the admin flag, so it must be non-null even for
			// admins.
			if (delegatedReports.contains(dataset.getAsLong("REPORT_ID")) || isAdmin)
			{
				reportData.put("DISPLAY_NAME", rb.getString(dataset.getAsString("DISPLAY_NAME")));
				reportData.put("REPORT_ID", reportId);
				if(filterArray!=null){
					reportData.put("FILTER", getTileFilter(filterArray, index, reportId, relationalApi, connection, rb));
				}
			}
			else
			{
				reportData.put("REPORT_ID", (Object) null);
			}
			// The index advances for every report, visible or not, so filter i always pairs with
			// the i-th report row.
			index++;
			reportsData.put(reportData);
		}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
	     		{
			DBUtil.safeClose(connection, dataset);
	     		}
		return reportsData;
	}
	
	/**
	 * Fills in the filter entry at index with the report column's id, type, translated display
	 * name and table, matched by COLUMN_NAME and report id. The entry in filterArray is changed in
	 * place and returned; an index out of range is logged and null is returned. The caller's
	 * connection is used and left open.
	 */
	public static JSONObject getTileFilter(JSONArray filterArray, int index, Long reportID, RelationalAPI relationalApi, Connection connection, ADSResourceBundle rb ) throws JSONException
	{
		DataSet dataset = null;
		JSONObject filterObject = null;
		try
		{	
			filterObject = filterArray.getJSONObject(index);
			String columnName = filterObject.getString("COLUMN_NAME");
			SelectQuery filterColumndetail = new SelectQueryImpl(new Table("O365ReportColumnDetails"));
			filterColumndetail.setCriteria( new Criteria(new Column("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnName, QueryConstants.EQUAL)
					.and( new Criteria(new Column("O365ReportColumnDetails", "REPORT_ID"), reportID, QueryConstants.EQUAL) ) );
			filterColumndetail.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*") );
			dataset = relationalApi.executeQuery(filterColumndetail, connection);
				
			while(dataset.next())
			{	
				filterObject.put("COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
				filterObject.put("FILTER_COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
				filterObject.put("COLUMN_TYPE", dataset.getAsLong("COLUMN_DATA_TYPE"));
				filterObject.put("COLUMN_DISPLAY_NAME", rb.getString(dataset.getAsString("COLUMN_DISPLAY_NAME")));
				filterObject.put("TABLE_NAME", dataset.getAsString("RESULT_TABLE_NAME"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		finally
		{
			DBUtil.safeClose(dataset);
		}
		return filterObject;
	}
	
	
	/**
	 * Looks up cached values for an explicit list of dashboard graph ids.
	 */
	public static JSONObject getDashboardCache(Long accountId, List graphIds){
		Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphIds.toArray(), QueryConstants.IN);
		return getDashboardCache(accountId, criteria);
	}
	
	/**
	 * Looks up cached values for the graph ids produced by a subquery.
	 */
	public static JSONObject getDashboardCache(Long accountId, DerivedColumn column){
		Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), column, QueryConstants.IN);
		return getDashboardCache(accountId, criteria);
	}
	
	/**
	 * Returns the account's cached values that pass DatabaseCache's validity criteria, keyed by
	 * dashboard graph id as text. A value starting with "{" becomes a JSONObject, one starting
	 * with "[" a JSONArray, and anything else stays a string; errors are logged and the entries
	 * read so far returned.
	 */
	public static JSONObject getDashboardCache(Long accountId , Criteria getGraphsCriteria){
		JSONObject cacheData = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			criteria = DBUtil.andCriteria(criteria,getGraphsCriteria);
			criteria = DBUtil.andCriteria(criteria,DatabaseCache.getValidCriteria());
			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365DashboardGraphsVsCache"));
			
			Join join = new Join("O365DashboardGraphsVsCache", "O365DatabaseCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN);
			sql.addJoin(join);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("O365DashboardGraphsVsCache","DASHBOARD_GRAPH_ID"));
			sql.addSelectColumn(Column.getColumn("O365DatabaseCache","VALUE"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
			dataSet =  relationalAPI.executeQuery(sql, connection);
			
			while(dataSet.next()){
				String value = dataSet.getAsString("VALUE");
				Long graphId = dataSet.getAsLong("DASHBOARD_GRAPH_ID");
				if(value.startsWith("{"))
				{
					cacheData.put(graphId.toString(), new JSONObject(value));
				}
				else if(value.startsWith("["))
				{
					cacheData.put(graphId.toString(), new JSONArray(value));
				}
				else
				{
					cacheData.put(graphId.toString(), value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"DashboardHandler::getDashboardCache() ",e);
		}
		
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return cacheData;
	}
	
	/**
	 * Stores value as the cache of one graph on one account and returns the cache id. With no link
	 * row, a new cache entry is created and linked; otherwise the linked entry is overwritten in
	 * place.
	 */
	public static Long updateCache(Long accountId, Long graphId, String value) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
		criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphId,QueryConstants.EQUAL));
		
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DashboardGraphsVsCache", criteria);
		CacheInterface cache = CacheUtil.getCacheProvider(CacheUtil.CacheType.DATABASE_CACHE);
		
		if(dataObject.isEmpty()){
			Long newCacheId = (Long) cache.put(value);
			dataObject = new WritableDataObject();
			Row row = new Row("O365DashboardGraphsVsCache");
			
			row.set("O365_ACCOUNT_ID", accountId);
			row.set("DASHBOARD_GRAPH_ID",graphId);
			row.set("CACHE_ID",newCacheId);
			dataObject.addRow(row);
			CommonUtil.getPersistenceLite().add(dataObject);
			return newCacheId;
		}
		else{
			Row row = dataObject.getRow("O365DashboardGraphsVsCache");
			Long cacheId = (Long) row.get("CACHE_ID");
			cache.set(cacheId,value);
			return cacheId;
		}

	}
	
	/**
	 * Sets IS_VALID false on the cache entries of the given graphs for every account, without
	 * deleting them.
	 */
	public static void invalidateGraphCaches(List<Long> graphIds){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
			updateQuery.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"},new String[]{"CACHE_ID"},Join.INNER_JOIN));
			updateQuery.setUpdateColumn("IS_VALID", false);
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache","DASHBOARD_GRAPH_ID"),graphIds.toArray(),QueryConstants.IN));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (DataAccessException e) {
			logger.log(Level.INFO,"invalidateGraphCaches() "+e.getMessage(),e);
		}
	}
	
	/**
	 * Sets IS_VALID false on the cache entries, for one account, of every dashboard graph whose
	 * model uses the given report.
	 */
	public static void invalidateReportGraphCaches(Long accountId, Long reportId){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
			updateQuery.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"},new String[]{"CACHE_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[]{"DASHBOARD_GRAPH_ID"},new String[]{"DASHBOARD_GRAPH_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (DataAccessException e) {
			logger.log(Level.INFO,"invalidateReportGraphCache: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Wraps one user id in a list for the list overload.
	 */
	public static void invalidateGraphCachesForUsers(Long userId){
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		invalidateGraphCachesForUsers(userIds);
	}
	
	/**
	 * Sets IS_VALID false on the cache entries of every dashboard graph owned by the given users.
	 */
	public static void invalidateGraphCachesForUsers(List<Long> userIds){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
			updateQuery.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"},new String[]{"CACHE_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[]{"DASHBOARD_GRAPH_ID"},new String[]{"DASHBOARD_GRAPH_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphs", "AaaUser", new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"),userIds.toArray(),QueryConstants.IN);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (DataAccessException e) {
			logger.log(Level.INFO,"invalidateGraphCachesForUsers: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Deletes the cache entries linked to one graph through the link table; failures are logged so
	 * removeGraph carries on.
	 */
	private static void deleteCachesForGraph(Long graphId){
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
			deleteQuery.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"},new String[]{"CACHE_ID"},Join.INNER_JOIN));
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		}
		catch(Exception e){
			logger.log(Level.INFO,"error while removing graph caches:: removeGraph",e);
		}
	}
	
	/**
	 * Sets IS_VALID false on the account's cached values for every service-health tile, so the
	 * next stats call recomputes them.
	 */
	public static void invalidateMonitorServiceTileCache(Long accountId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
			updateQuery.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"},new String[]{"CACHE_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[]{"DASHBOARD_GRAPH_ID"},new String[]{"DASHBOARD_GRAPH_ID"},Join.INNER_JOIN));
			updateQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"},Join.INNER_JOIN));
			Criteria monitorTileCriteria = new Criteria(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", QueryConstants.EQUAL,false);
			updateQuery.setCriteria(monitorTileCriteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)));
			updateQuery.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch (Exception e){
			logger.log(Level.INFO,"invalidateMonitorServiceTileCache): ",e);
		}
	}
}
