/*
 * Sets up and manages the nodes of an Elasticsearch cluster. It writes each node's files: the
 * settings file, the JVM heap options and the Windows environment script. It also checks hosts,
 * ports and Java before a node is added. To move data between nodes, updateRoutingAllocation sets
 * a routing include on every index pattern and template tied to a storage repository and returns
 * the patterns and the total shard count. moveDataFromNode and reAddDataForNode pass that result
 * to waitforShardStatus, which polls shard placement until every shard has started on the target
 * node or progress stalls. Results go back as JSON objects with Status and Message keys, built by
 * responseBuilder.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterUtil {

    /**
     * One shared logger for every method; most failures are logged here and turned into false,
     * null or an empty result instead of being thrown.
     */
    private static Logger logger = LogWriter.elasticsearch;

    /**
     * Looks up one cluster setting by name in RMPESClusterSettings and returns its VALUE column,
     * or an empty string when no row matches.
     */
    public static String getSettingValue(String coloumnValuetoGet) throws JSONException {
        return getColoumnValueFromDB("RMPESClusterSettings", "SETTING_NAME", coloumnValuetoGet, "VALUE", 0);
    }

    /**
     * Reads only the first matching row, even if several rows match. It returns "" when nothing
     * matches or when any step fails, because every exception is caught and logged. A null column
     * value also ends as "" since its toString call fails inside the try. queryConstants is passed
     * straight to the Criteria as its comparison mode.
     */
    public static String getColoumnValueFromDB(String tableName, String coloumnName, String coloumnValue, String coloumnValuetoGet, int queryConstants) throws JSONException {
        String response = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // Selecting "*" loads every column, so any column name can be passed as
            // coloumnValuetoGet.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn(tableName, coloumnName), coloumnValue, queryConstants));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows(tableName);
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                response = row.get(coloumnValuetoGet).toString();
            }
        } catch (Exception e) {
            logger.severe("Exception in getColoumnValueFromDB : " + LogWriter.getStackTrace(e));
        }
        return response;
    }

    // Inactive nodes
    public static JSONObject inactiveNodesCount(boolean alertStatus) throws JSONException {
        JSONObject inactiveNodes = new JSONObject();
        int inactivenodes = 0;
        int nodesToBeNotified = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
            // The join pulls in the repository row so the IS_DELETED criterion can filter out
            // nodes of deleted repositories.
            Join join = new Join("RMPESNodesDetails", "RMPStorageRepository",
                            new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));
            Criteria criteria = new Criteria(new Column("RMPESNodesDetails", "STATUS_MSG"), "rmp.admin.dm.node_successful", 1);
            criteria = criteria.and(new Column("RMPESNodesDetails", "STATUS"), -1, 1);
            criteria = criteria.and(new Column("RMPStorageRepository", "IS_DELETED"), false, 0);
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dataObj.getRows("RMPESNodesDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                inactivenodes++;
                // A node is counted for notification only once; after it is flagged, later calls
                // still count it as inactive but not as to be notified.
                if (!Boolean.parseBoolean(row.get("NOTIFIED_FOR_STATUS").toString())) {
                    nodesToBeNotified++;
                    if (alertStatus) {
                        row.set("NOTIFIED_FOR_STATUS", "true");
                        // The whole DataObject is pushed to the database for each flagged row, not
                        // once after the loop.
                        dataObj.updateRow(row);
                        DataAccess.update(dataObj);
                    }
                }
            }
            inactiveNodes.put("InactiveNodes", inactivenodes);
            inactiveNodes.put("NodesToBeNotified", nodesToBeNotified);
            return inactiveNodes;
        } catch (final Exception e) {
            e.printStackTrace();
            return responseBuilder("Failed", "Failed");
        }
    }

    /**
     * Rebuilds the node settings file from scratch. It first copies every key of the shared node
     * settings properties as "key: value" lines, then appends the lines that belong to this node.
     * Properties iterates in hash order, so the copied lines do not follow the order of the source
     * file. The method is synchronized on the class, so only one settings file is written at a
     * time. It returns false if the shared properties cannot be read, leaving the new file holding
     * only the lines written so far.
     */
    public static synchronized Boolean createESConfigFile(NodeConfiguration prop) throws Exception {
        PrintWriter writer = null;
        try {
            // delete file if exist
            try {
                File esYmlFile = new File(prop.getConfigFilePath());
                if (esYmlFile.exists()) {
                    // Deleting first guarantees no old settings survive; a failed delete is only
                    // printed, and the PrintWriter below truncates the file anyway.
                    FileUtils.forceDelete(esYmlFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // create new file

            writer = new PrintWriter(prop.getConfigFilePath(), "UTF-8");

            try {
                String fileName = ESConstants.NODE_SETTINGS_FILE_PATH;
                Properties allSettings = FileUtil.getProperties(fileName);
                Set<Object> keys = allSettings.keySet();
                for (Object key : keys) {
                    String settingName = (String) key;
                    String value = allSettings.getProperty(settingName);
                    writer.println(settingName + ": " + value);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, " createESConfigFile Exception " + LogWriter.getStackTrace(e));
                return false;
            }
            // Discovery lists only the local product host, so the new node joins the cluster
            // through that host.
            writer.println("discovery.zen.ping.unicast.hosts: [" + getUnicastHosts(prop) + "]");
            writer.println("node.name: " + prop.getNodeName());
            writer.println("node.master: " + prop.getIsMaster());
            writer.println("node.data: " + prop.getIsData());
            writer.println("node.ingest: " + prop.getIsIngest());
            // On Windows the data and log folders are relative to the node's own directory and the
            // host name is written as given. Other systems resolve the host to an IP address
            // first, which throws if the name cannot be resolved; that IOException makes the
            // method return false.
            if (prop.getOS().equalsIgnoreCase("Windows")) {
                writer.println("path.data: \"./../esdata\"");
                writer.println("path.logs: \"./../eslogs\"");
                writer.println("network.host: " + prop.gethostName());
            } else {
                writer.println("network.host: " + InetAddress.getByName(prop.gethostName()).getHostAddress());
            }
            // With "default" no transport port line is written and the engine picks its own.
            if (!prop.getTcpPort().equalsIgnoreCase("default")) {
                writer.println("transport.tcp.port: " + prop.getTcpPort());
            }
            // These custom attributes record the node's directory and host in the cluster, so they
            // show up in node listings.
            writer.println("node.attr.location: " + prop.getDirectory());
            writer.println("node.attr.hostname: " + prop.gethostName());
            writer.println("discovery.zen.minimum_master_nodes: 1");
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception While creating config file" + LogWriter.getStackTrace(e));
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Moves all of a repository's indexes off the node by routing them to getChangeNode. With
     * action DELETENOW the indexes are deleted instead of waited on. Only when the data has moved
     * or been deleted are the repository ids in backups and backup settings switched from
     * getRepositoryId to getChangeRepositoryId. Returns false on any failure, leaving those ids
     * unchanged.
     */
    public static boolean moveDataFromNode(NodeConfiguration prop, String action) {
        try {
            prop.getNodeName();
            String changeNode = prop.getChangeNode();
            try {
                // The status message differs for delete and move, so the UI shows which one is
                // running; a failure here does not stop the move.
                prop.updateRunningStatus(action.equals("DELETENOW") ? "rmp.admin.dm.removingdata_from_selectednode" : "rmp.admin.dm.movingdata_from_selectednode");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            JSONObject response, settingsJson = new JSONObject();
            // The setting key comes from UpdateDynamicSettings, and its value is the target node
            // name, so shards may only be placed on that node.
            settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
            response = updateRoutingAllocation(prop.getRepositoryId(), settingsJson, action);

            JSONArray indexes = response.getJSONArray("indexes");
            if (indexes == null) {
                return false;
            }

            boolean shardStatus = false;

            // Deleting skips the shard wait entirely, because deleted indexes have no shards to
            // relocate.
            if (action.equals("DELETENOW")) {
                for (int i = 0; i < indexes.length(); i++) {
                    ESIndexer.deleteIndex(indexes.getString(i));
                }
                shardStatus = true;
            } else {
                shardStatus = waitforShardStatus(response.getInt("shardsToVerify"), response.getString("patternsToVerify"), changeNode);
            }

            if (shardStatus) {
                O365BackupUtil.updateAllRepositoryIds(prop.getRepositoryId(), prop.getChangeRepositoryId());
                BackupSettings.updateRepositoryId(prop.getRepositoryId(), prop.getChangeRepositoryId());
            }
            return shardStatus;
        } catch (Exception e) {
            logger.severe("Exception in removeDataFromNode" + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Routes a repository's indexes back to this node, the reverse of a move, and waits until
     * their shards have started here. Repository ids are not touched, so this only restores
     * placement.
     */
    public static boolean reAddDataForNode(NodeConfiguration prop) {
        try {
            String srcNode = prop.getNodeName();
            prop.getChangeNode();
            JSONObject response, settingsJson = new JSONObject();
            settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, srcNode);
            response = updateRoutingAllocation(prop.getRepositoryId(), settingsJson, null);
            JSONArray indexes = response.getJSONArray("indexes");
            if (indexes == null) {
                return false;
            }
            return waitforShardStatus(response.getInt("shardsToVerify"), response.getString("patternsToVerify"), srcNode);
        } catch (Exception ex) {
            logger.severe("Exception in reAddDataForNode" + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Polls shard placement every 10 seconds until exactly shardsToVerify shards are STARTED on
     * nodeToVerify. A poll with no change in that count adds to a stall counter; after 3 stalled
     * polls it returns false, unless shards are still RELOCATING, in which case the counter
     * resets. For example, with a target of 10 and polls reading 4, 4, 4, 4 with nothing
     * relocating, the first poll sets the baseline and the next three stall, so it fails after
     * about 40 seconds. A target of 0 returns true at once without sleeping.
     */
    public static boolean waitforShardStatus(int shardsToVerify, String patternsToVerify, String nodeToVerify) throws Exception {
        logger.log(Level.INFO, "Number of shards:" + nodeToVerify + ", shardsToVerify = " + shardsToVerify);
        boolean isFlushed = shardsToVerify == 0;
        int count = 0, prevShardsMoved = 0;
        while (!isFlushed) {
            Thread.sleep(10000);
            int shardsMoved = 0, relocatingShards = 0;
            JSONArray shardsStatus = ESNodeDetails.getShardStatus(patternsToVerify);
            // A null status list means the shard query failed, and that is reported as failure
            // rather than waited on.
            if (shardsStatus == null) {
                return false;
            }
            for (int i = 0; i < shardsStatus.length(); i++) {
                JSONObject shardStatus = shardsStatus.getJSONObject(i);
                String shardNode = shardStatus.getString("node");
                String shardState = shardStatus.getString("state");
                if (shardNode.equalsIgnoreCase(nodeToVerify) && shardState.equalsIgnoreCase("STARTED")) {
                    shardsMoved++;
                } else if (shardState.equalsIgnoreCase("RELOCATING")) {
                    relocatingShards++;
                }
            }
            logger.log(Level.INFO, "Number of shards:" + nodeToVerify + ", shardsToVerify:shardsMoved:relocatingShards = " + shardsToVerify + ":" + shardsMoved + ":" + relocatingShards);
            isFlushed = shardsToVerify == shardsMoved;
            if (!isFlushed) {
                if (shardsMoved == prevShardsMoved) {
                    count++;
                } else {
                    prevShardsMoved = shardsMoved;
                    count = 0;
                }
                // give up after three polls without progress unless shards are still relocating
                if (count == 3) {
                    if (relocatingShards == 0) {
                        return false;
                    }
                    count = 0;
                }
            }
        }
        return true;
    }

    /**
     * Collects every index pattern of a repository: three per backup schedule, one temp pattern
     * per backup identifier, and three per configured domain. Unless the action is DELETENOW it
     * applies routingSetting to each pattern. A pattern is added to indexes, patternsToVerify and
     * the shard total only when its Message is exactly "Success" (case-sensitive), while Status is
     * compared ignoring case. Any non-Success status, or any exception, aborts the whole call with
     * null.
     */
    public static JSONObject updateRoutingAllocation(Long repositoryId, JSONObject routingSetting, String action) {
        JSONObject response = new JSONObject();
        JSONArray indexes = new JSONArray();
        String patternsToVerify = "";
        JSONObject routingResponse = new JSONObject();
        // A null action counts as a move, not a delete, which is how reAddDataForNode calls this.
        boolean isDeleteNow = action != null && action.equals("DELETENOW");
        int shardsToVerify = 0;
        try {
            // Defaults are stored first so the result has all three keys even when the repository
            // has no backups or domains.
            response.put("indexes", indexes);
            response.put("patternsToVerify", patternsToVerify);
            response.put("shardsToVerify", shardsToVerify);
            JSONArray backupIds = O365BackupUtil.getSchedulesFromRepositoryId(repositoryId);
            if (backupIds == null) {
                return null;
            }
            for (int i = 0; i < backupIds.length(); i++) {
                Long backupId = backupIds.getLong(i);
                // For DELETENOW the setting calls are skipped and every pattern is listed for
                // deletion, whether or not it holds data.
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("o365mailbox_*_" + backupId, routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("o365mailbox_*_" + backupId);
                        patternsToVerify += "o365mailbox_*_" + backupId + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365mailbox_*_" + backupId).intValue();
                    }
                } else {
                    indexes.put("o365mailbox_*_" + backupId);
                }
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("o365mailboxdata_*_" + backupId, routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("o365mailboxdata_*_" + backupId);
                        patternsToVerify += "o365mailboxdata_*_" + backupId + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365mailboxdata_*_" + backupId).intValue();
                    }
                } else {
                    indexes.put("o365mailboxdata_*_" + backupId);
                }
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("o365restoremailbox_*_" + backupId, routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("o365restoremailbox_*_" + backupId);
                        patternsToVerify += "o365restoremailbox_*_" + backupId + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365restoremailbox_*_" + backupId).intValue();
                    }
                } else {
                    indexes.put("o365restoremailbox_*_" + backupId);
                }
                // Each backup identifier has its own temp index. On delete, its backup and restore
                // operations are first set to status 9 so running work is marked before the index
                // goes.
                ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
                for (int j = 0; j < backupIdentifiers.size(); j++) {
                    Long backupIdentifier = backupIdentifiers.get(j);
                    if (!isDeleteNow) {
                        routingResponse = UpdateDynamicSettings.updateSettings("temp_o365mailbox_" + backupIdentifier, routingSetting);
                        if (!isDeleteNow && !routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                            return null;
                        }
                        if (routingResponse.getString("Message").equals("Success")) {
                            indexes.put("temp_o365mailbox_" + backupIdentifier);
                            patternsToVerify += "temp_o365mailbox_" + backupIdentifier + ",";
                            shardsToVerify += ESNodeDetails.getShardCountFromPattern("temp_o365mailbox_" + backupIdentifier).intValue();
                        }
                    } else {
                        O365BackupUtil.updateBackupOperationStatus(backupIdentifier, 9);
                        O365BackupUtil.updateAllRestoreOperationStatus(backupIdentifier, 9);
                        indexes.put("temp_o365mailbox_" + backupIdentifier);
                    }
                    // The temp template is written only when the temp index exists with shards, so
                    // identifiers without a temp index get no template.
                    if (ESNodeDetails.getShardCountFromPattern("temp_o365mailbox_" + backupIdentifier).intValue() > 0) {
                        String templateName = "routing_allocation_exchange_temp_" + backupIdentifier;
                        JSONArray templateIndexes = new JSONArray();
                        templateIndexes.put("temp_o365mailbox_" + backupIdentifier);
                        if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes).getString("Status").equalsIgnoreCase("Success")) {
                            return null;
                        }
                    }
                }
                // Templates are written in both modes, so indexes created later follow the same
                // routing. This backup template covers the mailbox and mailboxdata patterns but
                // not the restoremailbox one.
                String templateName = "routing_allocation_exchange_backup_" + backupId;
                JSONArray templateIndexes = new JSONArray();
                templateIndexes.put("o365mailbox_*_" + backupId);
                templateIndexes.put("o365mailboxdata_*_" + backupId);
                if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes).getString("Status").equalsIgnoreCase("Success")) {
                    return null;
                }
            }
            JSONArray domainIds = BackupSettings.getConfiguredDomains(repositoryId);
            for (int i = 0; i < domainIds.length(); i++) {
                Long domainId = domainIds.getLong(i);
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("versioninfo_" + domainId + "_*", routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("versioninfo_" + domainId + "_*");
                        patternsToVerify += "versioninfo_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("versioninfo_" + domainId + "_*").intValue();
                    }
                } else {
                    indexes.put("versioninfo_" + domainId + "_*");
                }
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("rangedattr_" + domainId + "_*", routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("rangedattr_" + domainId + "_*");
                        patternsToVerify += "rangedattr_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("rangedattr_" + domainId + "_*").intValue();
                    }
                } else {
                    indexes.put("rangedattr_" + domainId + "_*");
                }
                if (!isDeleteNow) {
                    routingResponse = UpdateDynamicSettings.updateSettings("gplinkattr_" + domainId + "_*", routingSetting);
                    if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success")) {
                        indexes.put("gplinkattr_" + domainId + "_*");
                        patternsToVerify += "gplinkattr_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("gplinkattr_" + domainId + "_*").intValue();
                    }
                } else {
                    indexes.put("gplinkattr_" + domainId + "_*");
                }
                // The domain template covers all three domain patterns, so newly created domain
                // indexes are also routed to the target node.
                String templateName = "routing_allocation_ad_" + domainId;
                JSONArray templateIndexes = new JSONArray();
                templateIndexes.put("versioninfo_" + domainId + "_*");
                templateIndexes.put("rangedattr_" + domainId + "_*");
                templateIndexes.put("gplinkattr_" + domainId + "_*");
                if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes).getString("Status").equalsIgnoreCase("Success")) {
                    return null;
                }
            }
            response.put("indexes", indexes);
            // Removes the trailing comma. For backup 7 with identifier 42, all counted, the list
            // becomes
            // "o365mailbox_*_7,o365mailboxdata_*_7,o365restoremailbox_*_7,temp_o365mailbox_42".
            if (!patternsToVerify.isEmpty()) {
                patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
            }
            response.put("patternsToVerify", patternsToVerify);
            response.put("shardsToVerify", shardsToVerify);
            return response;
        } catch (Exception ex) {
            logger.severe("Exception in getIndexesFromRepositoryId" + LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds the quoted discovery host list, which holds only the local host. For host h1 and port
     * 9301 it yields "h1:9301" in quotes; a port of -1 leaves the port out.
     */
    private static String getUnicastHosts(NodeConfiguration prop) throws Exception {
        String unicastHosts = "";
        String localhostName = ESUtil.getlocalHostAddress();
        String localMachine = localhostName;
        int localhostTcpPort = ESUtil.getlocalhostTcpPort();
        if (localhostTcpPort != -1) {
            localMachine = localhostName + ":" + localhostTcpPort;
        }
        unicastHosts += "\"" + localMachine + "\"";
        return unicastHosts;
    }

    /**
     * Copies the JVM options template into the node's options file and sets both -Xms and -Xmx to
     * the heap size times 1024 in megabytes. For example, 2 becomes 2048m, and 0.3 becomes 307.2,
     * which is truncated to 307m. Blank lines and lines starting with -server are dropped. Returns
     * true only if at least one heap line was replaced. An IOException returns false; runtime
     * exceptions are rethrown to the caller.
     */
    public static synchronized boolean createJVMOptionFile(NodeConfiguration prop) {
        boolean isEdited = false;
        Float heapInMB = prop.getHeapSize() * 1024.0F;
        //delete file if exist
        try {
            try {
                // A missing file makes forceDelete throw; that is only printed, since FileWriter
                // creates the file anew anyway.
                FileUtils.forceDelete(new File(prop.getJVMOptionsFilePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                reader = new BufferedReader(new FileReader(ESConstants.jvmconfigfilepath));
                writer = new BufferedWriter(new FileWriter(prop.getJVMOptionsFilePath()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("-Xms")) {
                        line = "-Xms" + heapInMB.longValue() + "m";
                        isEdited = true;
                    }
                    if (line.startsWith("-Xmx")) {
                        line = "-Xmx" + heapInMB.longValue() + "m";
                        isEdited = true;
                    }
                    // The heap lines are written after being replaced, so the filter only removes
                    // blank lines and -server lines.
                    if (!line.equalsIgnoreCase("") && !line.startsWith("-server")) {
                        writer.write(line + "\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                }
            }
            return isEdited;
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " createJVMOptionFile failed Exception " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Runs the checks in order and stops at the first failure. The IP configuration check comes
     * first, and its response is returned unchanged if it is not Success. If the response lacks a
     * Status key, the exception is printed and the checks go on. If the node's own Java fails the
     * compatibility check, the product's bundled JRE is tried. Only when both fail is the node
     * status set to 3 with the JRE error, and Failed returned.
     */
    public static JSONObject validateProperties(NodeConfiguration prop, BaseESOSHandler esosHandler) throws Exception {
        JSONObject response = esosHandler.checkIPconfig(prop);
        try {
            if (!response.getString("Status").equalsIgnoreCase("Success")) {
                return response;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean isJRECompatible = esosHandler.javaCompatibilityCheck(prop);
        if (!isJRECompatible) {
            boolean productJreCompatible = esosHandler.checkProductJRECompatibility(prop);
            if (!productJreCompatible) {
                prop.updateStatus(3,
                        ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
                return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
            }
        }

        return responseBuilder("Success");
    }

    /**
     * Extracts java.home from text that lists java.home before java.io.tmpdir. The +12 skips the
     * key plus three following characters, such as " = ", and -4 drops the four characters before
     * the next key; trim removes the rest. If java.io.tmpdir is missing, its index is -1, the end
     * becomes -5, substring throws, and "" is returned. The short Windows folder names Progra~1
     * and Progra~2 are expanded to their long forms, and only the first kind found is replaced.
     */
    public static String getRemoteMachineJavaHome(String responseFromServer) {
        try {
            String javaHome = responseFromServer.substring(responseFromServer.indexOf("java.home") + 12, responseFromServer.indexOf("java.io.tmpdir") - 4).trim();
            if (javaHome.contains("Progra~1")) {
                javaHome = javaHome.replace("Progra~1", "Program Files");
            } else if (javaHome.contains("Progra~2")) {
                javaHome = javaHome.replace("Progra~2", "Program Files (x86)");
            }
            return javaHome;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true when nothing accepts a connection on the node's transport port. A non-numeric
     * port throws NumberFormatException to the caller.
     */
    public static boolean isRemotePortAvailable(NodeConfiguration prop) {
        // "default" writes no transport port, and the engine then tries its default port 9300 first.
        return isPortAvailable(prop.gethostName(), prop.getTcpPort().equalsIgnoreCase("default") ? 9300 : Integer.parseInt(prop.getTcpPort()));
    }

    /**
     * Free means a connection could not be made: a successful connect returns false. Any
     * exception, including an unknown host or a timeout, returns true.
     */
    public static boolean isPortAvailable(String hostName, Integer port) {
        try {
            Socket socket = new Socket(hostName, port);
            socket.close();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Reads cluster stats for one node. Free space and capacity are returned as formatted size
     * text, while backupSize is raw bytes of the index store. If the request or parsing fails, the
     * object holds only the keys set before the failure, possibly none.
     */
    public static JSONObject getRepositoryUsage(String nodeName) {
        JSONObject repositoryStats = new JSONObject();
        try {
            Response response = ESUtil.getRestClient().performRequest("GET", "/_cluster/stats?nodeId=" + nodeName, new Header[0]);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject nodeStats = new JSONObject(responseStr);
            JSONObject fileServerStats = nodeStats.getJSONObject("nodes").getJSONObject("fs");
            repositoryStats.put("freespace", GeneralUtil.formatSize(fileServerStats.getLong("free_in_bytes")));
            repositoryStats.put("capacity", GeneralUtil.formatSize(fileServerStats.getLong("total_in_bytes")));
            repositoryStats.put("backupSize", nodeStats.getJSONObject("indices").getJSONObject("store").getLong("size_in_bytes"));
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " getRepositoryUsage failed Exception " + LogWriter.getStackTrace(e));
        }
        return repositoryStats;
    }

    /**
     * Writes the node's environment script only on Windows, by copying the bundled
     * elasticsearch-env.bat with JAVA_HOME set; on any other system nothing is written and false
     * is returned.
     */
    public static synchronized boolean editElasticsearchScriptFile(String javaHome, String operatingSystem, NodeConfiguration prop) throws IOException {
        String srcFile, destFile;
        if (operatingSystem.contains("Windows")) {
            srcFile = RmpPaths.ES_BIN + File.separator + "elasticsearch-env.bat";
            destFile = prop.getESEnvFilePath();
            return editScriptFile(javaHome, srcFile, destFile, operatingSystem);
        }
        return false;
    }

    /**
     * Copies srcFile to destFile line by line and replaces only the first line containing the
     * JAVA_HOME assignment. An empty javaHome points at the jre folder next to the engine's home
     * instead. Windows matches "SET JAVA_HOME=", while other systems match any line containing
     * "JAVA_HOME=". Returns true if a line was replaced. Every line is written with \n endings,
     * whatever the source file used.
     */
    public static boolean editScriptFile(String javaHome, String srcFile, String destFile, String operatingSystem) throws IOException {
        boolean flag = false;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(srcFile));
            writer = new BufferedWriter(new FileWriter(destFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (operatingSystem.contains("Windows")) {
                    if (line.contains("SET JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            line = "SET JAVA_HOME=%~dp0..\\jre";
                        } else {
                            line = "SET JAVA_HOME=" + javaHome;
                        }
                        flag = true;
                    }
                } else {
                    if (line.contains("JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            line = "JAVA_HOME=$ES_HOME/../jre";
                        } else {
                            line = "JAVA_HOME=" + javaHome;
                        }
                        flag = true;
                    }
                }
                writer.write(line + "\n");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Asks the node mapper whether node operations currently use the node, so callers can avoid
     * running two node operations at once.
     */
    public static boolean isNodeInUse(NodeMapper nodeMapper) {
        return nodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS);
    }

    /**
     * Wraps a path containing a space in double quotes so it stays one argument, e.g. C:\Program
     * Files\es becomes "C:\Program Files\es"; paths without spaces are returned unchanged.
     */
    public static String refineDirectoryPath(String path) {
        return path.contains(" ") ? ("\"" + path + "\""): path;
    }

    /**
     * Uses the same text for Status and Message, as in responseBuilder("Success").
     */
    public static JSONObject responseBuilder(String message) {
        return responseBuilder(message, message);
    }

    /**
     * Every response in this class has this shape; callers check Status, and
     * updateRoutingAllocation also checks Message.
     */
    public static JSONObject responseBuilder(String status, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Status", status);
            obj.put("Message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
