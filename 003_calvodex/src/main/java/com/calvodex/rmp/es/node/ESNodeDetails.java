/*
 * Queries an Elasticsearch cluster over its REST API for node, shard and cluster-setting
 * information, and reads storage repository rows from the database. Live node details come back
 * keyed by node name, alongside a "localServerStatus" flag. removeUnknownNodes takes that map and
 * a list of known node names, and writes every unknown name into the allocation exclude setting
 * through UpdateDynamicSettings. reAddUnknownNode reads the current transient exclude list with
 * getClusterTransientSettings, strips one name and writes back the rest. registerAllNodeObjects
 * builds a NodeMapper for each non-deleted ES storage repository and hands them to the
 * NodeCollectionManager singleton. Most methods catch and log exceptions and return null, an empty
 * value or zero instead of throwing.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDetails {

    public static Logger logger = LogWriter.elasticsearch;

    public ESNodeDetails() {
    }

    /**
     * Delegates with "_all" so that every node in the cluster is listed.
     */
    public static JSONObject getLiveNodeDetails() {
        return getLiveNodeDetails("_all")  ;    
    }
    
    /**
     * The result holds boolean "localServerStatus", which is false when no client is available and
     * true otherwise, plus one entry per node keyed by node name. Each node costs a second request
     * to cluster stats. A failure on one node is logged, that node is left out, and the loop
     * continues. A failure in the initial /_nodes call returns whatever was put so far, which is
     * normally only localServerStatus true.
     */
    public static JSONObject getLiveNodeDetails(String nodesToSearch)
    {
        JSONObject nodeDetails = new JSONObject();
        try {
            if (ESUtil.getRestClientWithNoLock() != null) {
                nodeDetails.put("localServerStatus", true);
                Response clusterResponse = null;
                // nodesToSearch is appended to the path unescaped, so it must already be a valid
                // node selector such as "_all" or a comma-separated list of ids.
                Response nodesResponse = ESUtil.getRestClient().performRequest("GET", "/_nodes/" + nodesToSearch, new Header[0]);
                JSONObject noderespObj = new JSONObject(EntityUtils.toString(nodesResponse.getEntity()));
                JSONObject nodesList = noderespObj.getJSONObject("nodes");
                Iterator nodeIds = nodesList.keys();
                while (nodeIds.hasNext()) {
                    String nodeId = nodeIds.next().toString();
                    try {
                        JSONObject nodeStats = nodesList.getJSONObject(nodeId);
                        String nodeName = nodeStats.getString("name");
                        JSONObject details = new JSONObject();
                        details.put("NODE_ID", nodeId);
                        details.put("NODE_NAME", nodeName);
                        details.put("HOST_NAME", nodeStats.getString("host"));
                        details.put("IP", nodeStats.getString("ip"));

                        // The node id is sent as a query parameter on the cluster stats call. The
                        // store, fs and jvm values below are all read from this one response.
                        clusterResponse = ESUtil.getRestClient().performRequest("GET", "/_cluster/stats?nodeId=" + nodeId, new Header[0]);
                        JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
                        JSONObject storeInfo = (clusterRespObj.getJSONObject("indices")).getJSONObject("store");
                        // BACKUP_SIZE and the fs figures are stored as raw byte counts. The heap
                        // values below are stored as formatted strings.
                        details.put("BACKUP_SIZE", storeInfo.getLong("size_in_bytes"));

                        JSONObject nodeInfo = clusterRespObj.getJSONObject("nodes");
                        JSONObject fsInfo = nodeInfo.getJSONObject("fs");
                        details.put("REPOSITORY_CAPACITY", fsInfo.getLong("total_in_bytes"));
                        details.put("REPOSITORY_FREE_SPACE", fsInfo.getLong("available_in_bytes"));

                        JSONObject jvmStats = nodeInfo.getJSONObject("jvm");
                        // Dividing by 1000 means formatTimeUnit receives whole seconds: 90061500
                        // ms becomes 90061 s, and the half second is dropped by integer division.
                        details.put("UPTIME", GeneralUtil.formatTimeUnit((jvmStats.getLong("max_uptime_in_millis") / 1000)));

                        JSONObject memStats = jvmStats.getJSONObject("mem");
                        details.put("TOTALHEAP", GeneralUtil.formatSize(memStats.getLong("heap_max_in_bytes")));
                        details.put("USEDHEAP", GeneralUtil.formatSize(memStats.getLong("heap_used_in_bytes")));

                        // Entries are keyed by name rather than id, so a later node with the same
                        // name replaces an earlier one. removeUnknownNodes compares these keys
                        // against its list of names.
                        nodeDetails.put(nodeName, details);
                    } catch (Exception ex) {
                        logger.severe("Exception While getting node details for nodeId " + LogWriter.getStackTrace(ex));
                    }
                }
            } else //when local server is down
            {
                nodeDetails.put("localServerStatus", false);
            }
        } catch (Exception e) {
            logger.severe("Exception While getting node details " + LogWriter.getStackTrace(e));
        }
        return nodeDetails;
    }
    
    /**
     * Maps node name to node id for every node in the cluster, and a repeated name keeps the last
     * id seen. Callers must handle two outcomes: an empty map when no client is available, and
     * null when the request or the parsing fails.
     */
    public static HashMap<String, String> getNodeIdMap() {
        try {
            HashMap<String, String> map = new HashMap<>();
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client !=null){
                Response nodesResponse = client.performRequest("GET", "/_nodes/_all", new Header[0]);
                JSONObject noderespObj = new JSONObject(EntityUtils.toString(nodesResponse.getEntity()));
                JSONObject nodesList = noderespObj.getJSONObject("nodes");
                Iterator nodeIds = nodesList.keys();

                while (nodeIds.hasNext()) {
                    String nodeId = nodeIds.next().toString();
                    JSONObject nodeStats = nodesList.getJSONObject(nodeId);
                    String nodeName = nodeStats.getString("name");
                    map.put(nodeName, nodeId);
                }
            }
            return map;
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getNodeIdMap"+ LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns the raw comma-separated value of transient cluster.routing.allocation.exclude._name.
     * filter_path keeps only transient keys ending in "exclude", so when none are set the response
     * lacks "transient" and "" is returned. "" also comes back for a missing client or any error,
     * including an exclude block without _name, where getString throws. reAddUnknownNode reads ""
     * as nothing excluded.
     */
    public static String getClusterTransientSettings() {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client == null)
            {
                return "";
            }
            Response clusterResponse = client.performRequest("GET", "/_cluster/settings?filter_path=transient.**.exclude", new Header[0]);
            JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
            if(!clusterRespObj.has("transient")) {
                return "";      
            }
            return (((clusterRespObj.getJSONObject("transient")).getJSONObject("cluster")).getJSONObject("routing")).getJSONObject("allocation").getJSONObject("exclude").getString("_name");

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCount"+ LogWriter.getStackTrace(e));
        }
        return "";
    }

    /**
     * Reads indices.shards.total from cluster stats requested with the node id. null means no
     * client or an error. 0 means the response had no total.
     */
    public static Integer getShardCount(String nodeId) {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client == null)
            {
                return null;
            }
            Response clusterResponse = client.performRequest("GET", "/_cluster/stats?nodeId="+nodeId, new Header[0]);
            JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
            JSONObject shards = (clusterRespObj.getJSONObject("indices")).getJSONObject("shards");
            if(shards.has("total")) {
                return shards.getInt("total");
            }
            return 0;
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCount"+ LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Runs a _count over the indices matching pattern and returns the total from its _shards
     * block. A missing client, an error and a missing total all return 0, so 0 does not separate
     * failure from an empty match.
     */
    public static Integer getShardCountFromPattern(String pattern) {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client != null){
                Response response = client.performRequest("GET", "/"+pattern+"/_count", new Header[0]);
                JSONObject respObj = new JSONObject(EntityUtils.toString(response.getEntity()));
                JSONObject shards = respObj.getJSONObject("_shards");
                if(shards.has("total")) {
                    return shards.getInt("total");
                }
                return 0;
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCountFromPattern"+ LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Uses the cat shards API for pattern, asking only for the node and state columns in JSON, so
     * each array element carries just those two fields. Returns null when there is no client or
     * the call fails.
     */
    public static JSONArray getShardStatus(String pattern) {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client == null)
            {
                return null;
            }
            Response response = client.performRequest("GET", "/_cat/shards/"+pattern+"?h=node,state&format=json", new Header[0]);
            return new JSONArray(EntityUtils.toString(response.getEntity()));
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCountFromPattern"+ LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    /**
     * Fetches one repository inner-joined to its ES node row. The JSON is built only when exactly
     * one joined row returns. A repository with no node row, one with several node rows, an
     * unknown id and any error all give null.
     */
    public static JSONObject getRepositoryDetails(Long repositoryId) {
        JSONObject repoDetails = null;
        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join1 = new Join("RMPStorageRepository", "RMPESNodesDetails",
                                        new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join1);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NODE_NAME"));
            Criteria custObjCri = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            query.setCriteria(custObjCri);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() == 1) {
                repoDetails = new JSONObject();
                // The indexes 0 to 3 follow the order of the addSelectColumn calls above, so
                // reordering those calls shifts these reads.
                repoDetails.put("REPOSITORY_ID", (Long) model.getValueAt(0, 0));
                repoDetails.put("REPOSITORY_NAME", model.getValueAt(0, 1).toString());
                repoDetails.put("HOST_NAME", model.getValueAt(0, 2).toString());
                repoDetails.put("NODE_NAME", model.getValueAt(0, 3).toString());
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRepositoryDetails()  : " + LogWriter.getStackTrace(ex));
        }
        return repoDetails;
    }
    /**
     * Combines the shard total from cluster stats with the active, primary, percent, unassigned
     * and relocating counts from cluster health. TotalShards falls back to 0 when absent. The
     * health fields use getInt, so if any one is missing the method throws internally and returns
     * null.
     */
    public static JSONObject getShardsDetails() {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if(client == null)
            {
                return null;
            }
            JSONObject details = new JSONObject();
            Response clusterResponse = client.performRequest("GET", "/_cluster/stats", new Header[0]);
            JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
            JSONObject shards = (clusterRespObj.getJSONObject("indices")).getJSONObject("shards");
            Integer totalShards = 0;
            if(shards.has("total")) {
                totalShards = shards.getInt("total");
            }
            details.put("TotalShards", totalShards);

            Integer activeShards = 0, activePrimaryShards = 0, unassignedShards = 0, relocatingShards = 0;
            Response clusterHealthResponse = client.performRequest("GET", "/_cluster/health", new Header[0]);
            JSONObject clusterHealthRespObj = new JSONObject(EntityUtils.toString(clusterHealthResponse.getEntity()));
            activeShards = clusterHealthRespObj.getInt("active_shards");
            activePrimaryShards = clusterHealthRespObj.getInt("active_primary_shards");
            // getInt truncates this decimal value, so 99.5 is stored as 99.
            Integer activeShardsPercent = clusterHealthRespObj.getInt("active_shards_percent_as_number");
            unassignedShards = clusterHealthRespObj.getInt("unassigned_shards");
            relocatingShards = clusterHealthRespObj.getInt("relocating_shards");

            details.put("ActiveShards", activeShards);
            details.put("ActivePrimaryShards", activePrimaryShards);
            details.put("ActiveShardsPercent", activeShardsPercent);
            details.put("UnassignedShards", unassignedShards);
            details.put("RelocatingShards", relocatingShards);
            return details;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in getShardsDetails"+LogWriter.getStackTrace(ex), ex);
        }
        return null;
    }
    
    /**
     * Selects the repository rows where IS_DELETED is false and IS_ES_STORAGE is true, and maps
     * each REPOSITORY_ID to a new NodeMapper. The same map is passed to
     * NodeCollectionManager.registerAll and returned. registerAll overwrites mappers already held
     * for those ids and keeps the others. Any exception is logged and returns null.
     */
    public static HashMap registerAllNodeObjects()
    {
        logger.info("API called: ESNodeDetails.registerAllNodeObjects()");
        Criteria criteria;
        HashMap nodeHash = null;
        Iterator rowIterator;
        try
        {
           criteria = new Criteria(Column.getColumn("RMPStorageRepository","IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository","IS_ES_STORAGE"), true, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
            rowIterator = dataObject.getRows("RMPStorageRepository");
            // A non-null iterator with no rows still yields an empty map, which is registered and
            // returned. The "No ES nodes Registered" log fires only when the iterator itself is
            // null.
            if (rowIterator!= null)
            {
                nodeHash = new HashMap();
                while(rowIterator.hasNext())
                {
                    Row row = (Row)rowIterator.next();
                    Long repositoryId = (Long)row.get("REPOSITORY_ID");
                    nodeHash.put(repositoryId,new NodeMapper(repositoryId));
                }
                

            }
            if(nodeHash != null)
            {   
                NodeCollectionManager.getCollectionManager().registerAll(nodeHash);
            }
            else
            {
                logger.severe("No ES nodes Registered");
            }
            return nodeHash;
        }
        catch(Exception e)
        {
            logger.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return null;
        }        
    }
   /**
    *  Removes unknown nodes from cluster. For details: Refer methods using UpdateDynamicSettings.clusterRoutingAllocationExclude    
    * @param liveNodeDetails JSONObject containing details of all repository object which are live
    * @param nodeList ArrayList containing value of NODE_NAMES object of all repository
    */
    public static void removeUnknownNodes(JSONObject liveNodeDetails, ArrayList nodeList) {
        // Each unknown name is added with a trailing comma, which is trimmed below. For example,
        // keys node-a, node-b and node-c with nodeList [node-a] give "node-b,node-c", in the JSON
        // object's key order. When every live name is known, no update is sent, so names excluded
        // earlier stay excluded.
        String excludeNodes = "";
        Iterator liveNodeKeys = liveNodeDetails.keys();
        while(liveNodeKeys.hasNext()) {  
            String nodeName = liveNodeKeys.next().toString();
            // The flag key is matched ignoring case, but the nodeList lookup is case-sensitive.
            if(!nodeName.equalsIgnoreCase("localServerStatus") && !nodeList.contains(nodeName)) {  
                excludeNodes += nodeName+",";
            }
        }
        // removed the extra comma in last
        if(!excludeNodes.isEmpty()) {
            // The string is known to be non-empty here, so cutting the last character removes
            // exactly the trailing comma.
            excludeNodes = excludeNodes.substring(0, excludeNodes.length()-1);
            logger.info("Removing unknown node from cluster. NodeName : "+excludeNodes);
            // The joined string is written as the whole exclude value rather than appended to what
            // is already excluded.
            UpdateDynamicSettings.updateClusterSetting(UpdateDynamicSettings.clusterRoutingAllocationExclude, excludeNodes);
        }
    }

    /**
     * Adds node back to cluster by removing it from the excluded node list.
     * For details: Refer methods using UpdateDynamicSettings.clusterRoutingAllocationExclude    
     * @param nodeName name of node to be added
     */
    public static void reAddUnknownNode(String nodeName) {
        // The existing list comes from the transient settings only. When it is "" every replace
        // below leaves it "", and with forceUpdate false no update is sent.
        String excludeNodes = getClusterTransientSettings();
        // forceUpdate is taken before any removal. Whenever something was excluded, the resulting
        // list is written even if nodeName was absent and the list is unchanged.
        boolean forceUpdate = !excludeNodes.isEmpty();
        // cases: nodeName1, -> empty string     nodeName1,nodeName2 -> nodeName2
        if(excludeNodes.indexOf(nodeName+",") != -1) {
            // String.replace removes every occurrence of the pattern, not only the first.
            excludeNodes = excludeNodes.replace(nodeName+",", "");
        // case: nodeName2,nodeName1 -> nodeName2
        } else if(excludeNodes.indexOf(","+nodeName) != -1) {
            excludeNodes = excludeNodes.replace(","+nodeName, "");
        // case: nodeName1 -> empty string
        } else {
            excludeNodes = excludeNodes.replace(nodeName, "");
        }
        
        logger.info("Readding unknown node to cluster if present. NodeName : "+excludeNodes);
        // Removing if excludeNodes contain something, else updating with empty value to remove the final excluded node
        if(forceUpdate || !excludeNodes.isEmpty()) {
            UpdateDynamicSettings.updateClusterSetting(UpdateDynamicSettings.clusterRoutingAllocationExclude, excludeNodes); 
        }
    }
}
