/*
 * Reads Elasticsearch storage nodes from the RMPStorageRepository table joined to
 * RMPESNodesDetails, merges in live node stats from ESNodeDetails, and returns them as JSON.
 * getConfiguredNodes recomputes each node's status from whether it is live and can write the new
 * STATUS and STATUS_MSG back through NodeConfiguration. getESRepositories instead reports the
 * stored values, keyed by a chosen column. After their loops, both read paths pass the node names
 * they saw, with the live details, to ESNodeDetails.removeUnknownNodes. refreshNode updates
 * repository usage before rereading, and the remaining methods count nodes and read cluster
 * settings.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterDetails {

	/**
	 * Shared by every method here except getClusterSettings, which prints its failures to standard
	 * error instead.
	 */
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * Reads all non-deleted nodes with no filter, and writes each recomputed status to the DB
	 * because updateDB is true.
	 */
	public static JSONArray getConfiguredNodes() {
		return getConfiguredNodes(new JSONObject(), true);
	}
	
	
	/**
	 * Returns one JSON object per non-deleted repository row joined to its node, in REPOSITORY_ID
	 * order. On an exception the array holds only the rows built before it, and stale-node removal
	 * is skipped.
	 */
	public static JSONArray getConfiguredNodes(JSONObject reqParams, boolean updateDB) {
			
		JSONArray nodes = new JSONArray();
		JSONObject liveNodeDetails = new JSONObject();
		
		try {
			
			if(reqParams.has("NODE_NAME")) {
				liveNodeDetails = ESNodeDetails.getLiveNodeDetails(reqParams.getString("NODE_NAME"));
			} else {
				liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
			}
			
			//If the local server is not running, break the flow and return empty json array 
			if(liveNodeDetails.has("localServerStatus") && liveNodeDetails.getBoolean("localServerStatus") != true) {
				
				// Only an explicit false stops the read; a missing localServerStatus key lets it
				// continue.
				return nodes;
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",new String[] {"REPOSITORY_ID"},
					new String[] {"REPOSITORY_ID"},2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_USERNAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_CAPACITY"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_FREE_SPACE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","IS_LOCAL"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","OS"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","STATUS"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","STATUS_MSG"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","TCP_PORT"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","JVM_HEAP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","NODE_NAME"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","HOST_NAME"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","DIRECTORY"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","NOTIFIED_FOR_STATUS"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_ID"),true));
			

			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, 0);
			// REPOSITORY_ID is checked first, so a request carrying both keys filters by
			// repository alone, while live details above were still fetched for NODE_NAME only.
			if(reqParams.has("REPOSITORY_ID")) {
				crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), reqParams.getLong("REPOSITORY_ID"), 0));
			} else if(reqParams.has("NODE_NAME")) {
				crit = crit.and(new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), reqParams.get("NODE_NAME"), 0));
			}
	        query.setCriteria(crit);
	        query.setRange(new Range(1, -1));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager  = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			
			int rowcount = model.getRowCount();
			
			ArrayList nodeList = new ArrayList();
			for (int i = 0; i < rowcount; i++) {
				
				JSONObject nodeDetails = new JSONObject();
				// Column indexes follow the addSelectColumn order above, from 0 REPOSITORY_ID to
				// 16 NOTIFIED_FOR_STATUS, so 8 is STATUS, 9 STATUS_MSG and 12 NODE_NAME; adding or
				// reordering a select column shifts them all.
				String nodeName = model.getValueAt(i, 12).toString();
				int status = (int) model.getValueAt(i, 8);
				int updateStatus = status;
				// With updateDB true every row is written back; with it false, rows whose stored
				// STATUS is -1 keep their stored status and message and are not written. Example:
				// updateDB false, STATUS -1 and the node live gives flag false, so the output
				// still shows STATUS -1 although nodeStats is attached.
				boolean flag = updateDB || (!updateDB && (status != -1)) ? true : false;
				String statusMsg = model.getValueAt(i, 9).toString();
				String updateStatusMsg = statusMsg;
				
				// A live node becomes 5 with node_successful unless its message shows data being
				// moved off it or a move just started, in which case the stored values are kept.
				// This match is case-sensitive, while the stopped check below ignores case.
				if(liveNodeDetails.has(nodeName) && !(statusMsg.equals("rmp.admin.dm.movingdata_from_selectednode") || 
						statusMsg.equals("rmp.admin.dm.move_initiated"))) {
					
					updateStatus = 5;
					updateStatusMsg = "rmp.admin.dm.node_successful";
					
					//Send node stats along with the node details
					nodeDetails.put("nodeStats", liveNodeDetails.getJSONObject(nodeName));
				
				} else if(statusMsg.equalsIgnoreCase("rmp.admin.dm.node_successful") || 
						statusMsg.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tostop")) {
					
					// Not live: only a node last seen as successful or waiting to stop is marked 4
					// with node_stopped; any other message keeps its stored values.
					updateStatus = 4;
					updateStatusMsg = "rmp.admin.dm.node_stopped";
				}
				
				// When flag is true both columns are written even if nothing changed, so each row
				// costs two DB updates.
				if(flag) {
					status = updateStatus;
					statusMsg = updateStatusMsg;
					NodeConfiguration.updateDB(nodeName, "STATUS", status);
					NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
				}
				
				
				nodeDetails.put("REPOSITORY_ID", (Long) model.getValueAt(i, 0));
				nodeDetails.put("REPOSITORY_NAME", model.getValueAt(i, 1).toString());
				nodeDetails.put("REPOSITORY_USERNAME", model.getValueAt(i, 2).toString());
				nodeDetails.put("REPOSITORY_CAPACITY", model.getValueAt(i, 3).toString());
				nodeDetails.put("REPOSITORY_FREE_SPACE", model.getValueAt(i, 4).toString());
				nodeDetails.put("BACKUP_SIZE", (Long) model.getValueAt(i, 5));
				nodeDetails.put("BACKUP_SIZE_STRING", GeneralUtil.formatSize((Long) model.getValueAt(i, 5)));
				nodeDetails.put("IS_LOCAL", (boolean) model.getValueAt(i, 6));
				nodeDetails.put("OS", model.getValueAt(i, 7).toString());
				nodeDetails.put("STATUS", status);
				nodeDetails.put("STATUS_MSG", statusMsg);
				nodeDetails.put("TCP_PORT", model.getValueAt(i, 10).toString());
				nodeDetails.put("JVM_HEAP_SIZE", model.getValueAt(i, 11).toString());
				nodeDetails.put("NODE_NAME", nodeName);
				nodeDetails.put("HOST_NAME", model.getValueAt(i, 13).toString());
				nodeDetails.put("DOMAIN_NAME", model.getValueAt(i, 14).toString());
				nodeDetails.put("DIRECTORY", model.getValueAt(i, 15).toString());
				
				// nodeList holds every name read, so removeUnknownNodes can compare them with the
				// live details.
				nodeList.add(nodeName);
				nodes.put(nodeDetails);
			}

			ESNodeDetails.removeUnknownNodes(liveNodeDetails, nodeList);
		}
		catch(Exception ex) {
			
			logger.severe("Exception in getting configured nodes ex : "+LogWriter.getStackTrace(ex));
		}
	
		
		return nodes;
	}
	


	/**
	 * Passing includeDeleted true leaves crit null, which the three-argument overload replaces
	 * with only the IS_ES_STORAGE filter; results are keyed by REPOSITORY_ID as text.
	 */
	public static JSONObject getESRepositories(boolean includeDeleted, boolean getLiveStats) {
		
		Criteria crit = null;
		if(!includeDeleted){
			crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, 0);
		}
		return getESRepositories(crit, "REPOSITORY_ID", getLiveStats);
	}
	
	/**
	 * Keys every non-deleted ES repository by NODE_NAME and returns the one for nodeName. If that
	 * name is absent, getJSONObject throws, the exception is logged and null is returned, so
	 * callers must check for null.
	 */
	public static JSONObject getESRepositories(String nodeName, boolean getLiveStats) {
		
		try {
			
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, 0);
			return getESRepositories(crit, "NODE_NAME", getLiveStats).getJSONObject(nodeName);
			
		} catch (Exception ex) {
			
			logger.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	
	/*
	 *  Returns all the ES nodes from DB along with current status.
	 *  @param : crit for Where condition.
	 *  @return : JSONObject contains the value of keyToUpdate as key and the corresponding node details as value.
	 * */
	public static JSONObject getESRepositories(Criteria crit, String keyToUpdate, boolean getLiveStats) {
		
		JSONObject nodes = new JSONObject();
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",
					new String[] {"REPOSITORY_ID"},new String[] {"REPOSITORY_ID"},2);
			query.addJoin(join);
			query.addSelectColumn(new Column("RMPStorageRepository","REPOSITORY_ID"));
			query.addSelectColumn(new Column("RMPStorageRepository","REPOSITORY_NAME"));
			query.addSelectColumn(new Column("RMPStorageRepository","REPOSITORY_PATH"));
			query.addSelectColumn(new Column("RMPStorageRepository","REPOSITORY_CAPACITY"));
			query.addSelectColumn(new Column("RMPStorageRepository","REPOSITORY_FREE_SPACE"));
			query.addSelectColumn(new Column("RMPStorageRepository","BACKUP_SIZE"));
			query.addSelectColumn(new Column("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(new Column("RMPESNodesDetails","HOST_NAME"));
			query.addSelectColumn(new Column("RMPESNodesDetails","NODE_NAME"));
			query.addSelectColumn(new Column("RMPESNodesDetails","STATUS_MSG"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_LOCAL"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","TCP_PORT"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","JVM_HEAP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","DIRECTORY"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","NOTIFIED_FOR_STATUS"));
			query.addSortColumn(new SortColumn("RMPStorageRepository","REPOSITORY_ID",true));
			
			
			// IS_ES_STORAGE true is required whether or not the caller gave a criteria.
			if(crit == null){
				crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, 0);
			}else{
				crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, 0));
			}
			
	        query.setCriteria(crit);
			query.setRange(new Range(1,-1));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager  = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			
			int rowcount = model.getRowCount();
			
			// Without getLiveStats this stays empty, so no node gets nodeStats, no notification
			// flag is reset, and removeUnknownNodes below receives an empty live set.
			JSONObject liveNodeDetails = new JSONObject();
			if(getLiveStats) {
				liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
			}
			
			ArrayList nodeList = new ArrayList();
			for (int i = 0; i < rowcount; i++) {
				
				JSONObject node = new JSONObject();
				// Indexes follow this query's own select order, which differs from
				// getConfiguredNodes: 8 is NODE_NAME, 12 STATUS and 17 NOTIFIED_FOR_STATUS.
				String nodeName = model.getValueAt(i, 8).toString();
				Long repositoryId = (Long) model.getValueAt(i, 0);
				node.put("REPOSITORY_ID", repositoryId);
				node.put("REPOSITORY_NAME", model.getValueAt(i, 1).toString());
				node.put("REPOSITORY_PATH", model.getValueAt(i, 2).toString());
				node.put("REPOSITORY_CAPACITY", model.getValueAt(i, 3).toString());
				node.put("REPOSITORY_FREE_SPACE", model.getValueAt(i, 4).toString());
				node.put("BACKUP_SIZE", (Long) model.getValueAt(i, 5));
				node.put("BACKUP_SIZE_STRING", GeneralUtil.formatSize((Long) model.getValueAt(i, 5)));
				node.put("IS_DELETED", (boolean) model.getValueAt(i, 6));
				node.put("HOST_NAME", model.getValueAt(i, 7).toString());
				node.put("NODE_NAME",nodeName);
				// STATUS and STATUS_MSG are reported as stored; unlike getConfiguredNodes, no
				// status is recomputed or written here.
				node.put("STATUS_MSG", model.getValueAt(i, 9).toString());
				node.put("REPOSITORY_USERNAME", model.getValueAt(i, 10).toString());
				node.put("IS_LOCAL", (boolean) model.getValueAt(i, 11));
				node.put("STATUS", (int) model.getValueAt(i, 12));
				node.put("TCP_PORT", model.getValueAt(i, 13).toString());
				node.put("JVM_HEAP_SIZE", model.getValueAt(i, 14).toString());
				node.put("DIRECTORY", model.getValueAt(i, 15).toString());
				node.put("DOMAIN_NAME", model.getValueAt(i, 16).toString());
				boolean notifiedForStatus = (boolean) model.getValueAt(i, 17);
				
				if(liveNodeDetails.has(nodeName)) {
					
					node.put("nodeStats", liveNodeDetails.getJSONObject(model.getValueAt(i, 8).toString()));
					// A node that is live again has NOTIFIED_FOR_STATUS reset, passed as the
					// string "false"; rows already false cause no write.
					if(notifiedForStatus) {
						NodeConfiguration.updateDB(nodeName, "NOTIFIED_FOR_STATUS", "false");
					}
				}
				

				// Rows sharing the same keyToUpdate value overwrite each other, and the last one
				// in REPOSITORY_ID order wins. keyToUpdate must be a key set on node above (a name,
				// or the numeric REPOSITORY_ID, which becomes its text), or the remaining rows are skipped.
				nodes.put(node.get(keyToUpdate).toString(), node);
				
				nodeList.add(nodeName);
			}
			
			//Deleting stale nodes
			ESNodeDetails.removeUnknownNodes(liveNodeDetails, nodeList);
		}
		catch(Exception ex) {

			logger.severe("Exception in getESRepositories ex : "+LogWriter.getStackTrace(ex));
		}
		
		
		// On an exception the object holds only the rows keyed before it.
		return nodes;
	}
	
	/*
	 * Update Usage info of the node
	 * @return : returns the configured nodes array
	 * */
	public static JSONArray refreshNode(JSONObject reqParams, boolean updateUsage) {
		
		JSONArray nodeDetails = new JSONArray();
		
		try{
			
			// updateUsage drives both steps: the usage update runs before the reread so the
			// returned nodes reflect it, and the same flag is passed on as updateDB. NODE_NAME,
			// HOST_NAME and REPOSITORY_ID must all be present here; a missing one throws, is
			// logged, and the empty array is returned without reading any nodes.
			if(updateUsage){
				
				NodeConfiguration prop = new NodeConfiguration(reqParams.getString("NODE_NAME"), reqParams.getString("HOST_NAME"), reqParams.getLong("REPOSITORY_ID"));
				prop.updateRepositoryUsage();
			}
			
			nodeDetails = getConfiguredNodes(reqParams, updateUsage);
			
		}
		catch(Exception ex){
			
			logger.severe("Exception in refreshNode ex : "+LogWriter.getStackTrace(ex));
		}
		
		return nodeDetails;
	}
	
	/*
	 *  Returns the count of running, non-deleted nodes in DB, or 1 if no rest client is available
	 */
	public static JSONObject getRunningNodesCount() {
		
		try{
			
			JSONObject returnObject = new JSONObject();
			if(ESUtil.getRestClientWithNoLock() == null){
				returnObject.put("count",1);
				return returnObject;
			}
			int runningNodesCount = 0;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",
					new String[] {"REPOSITORY_ID"},new String[] {"REPOSITORY_ID"},2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
			Criteria criteria = new Criteria(Column.getColumn("RMPESNodesDetails", "STATUS")
					, -1 , 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, 0));
			query.setCriteria(criteria);
			DataObject dObj =CommonUtil.getPersistence().get(query);
			// The rows are walked only to be counted, one per matching RMPStorageRepository row in
			// the DataObject.
			Iterator rowCounter=dObj.getRows("RMPStorageRepository");
			while(rowCounter.hasNext())
			{
				rowCounter.next();
				runningNodesCount++;
			}
			
			returnObject.put("count",runningNodesCount);
			return returnObject;
		} catch (Exception e) {
			
			logger.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		// Reached only after an exception, so callers get null rather than a count.
		return null;
	}
	
	public static JSONObject getClusterSettings() throws JSONException {
		
		JSONObject settings = new JSONObject();
		
		try {
			
			// Reads every row of RMPESClusterSettings, with no criteria.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESClusterSettings"));
			query.addSelectColumn(Column.getColumn("RMPESClusterSettings", "*"));
			
			DataObject dObj =CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("RMPESClusterSettings");
			
			while(itr.hasNext()) {
				
				Row row =(Row)itr.next();
				// Each row becomes a SETTING_NAME to VALUE string pair, and a repeated name keeps
				// the last row read. A null name or value throws inside the loop, ending it with
				// the settings read so far.
				settings.put(row.get("SETTING_NAME").toString(), row.get("VALUE").toString());
			} 
			
		} catch (Exception e) {

			// Any exception from the try ends up here, so the settings gathered so far are still
			// returned.
			e.printStackTrace();
		}
		
		return settings;
	}
	
}
