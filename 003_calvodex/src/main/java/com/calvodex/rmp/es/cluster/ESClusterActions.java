/*
 * Runs actions on ES nodes through a Windows node handler, releases each repository's operation in
 * NodeMapper and records the audit result. executeAction handles one action string for one node.
 * startOrStopCluster reads every node whose repository is not deleted and starts or stops each one
 * except RMP-NODE1, either inline or on the shared pool. updateDefaultNodeDetails creates the
 * repository and node row for the local default node. updateNotificationSettings writes setting
 * rows and resets the nodes' notified flags. The static esHandler is replaced at the start of
 * executeAction and startOrStopCluster, so concurrent calls share whichever instance was assigned
 * last.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This Class will be used to handle all the cluster actions
 *
 */
public class ESClusterActions {

    private static Logger logger = LogWriter.elasticsearch;
    /**
     * Static and overwritten with a new WindowsESHandler on each entry to executeAction and
     * startOrStopCluster, so one running call can pick up the instance another call assigned.
     */
    private static BaseESOSHandler esHandler;
    /**
     * A fixed pool of five threads used by startOrStopCluster when it does not wait. Tasks beyond
     * five queue until a thread is free, and the field is public, so other classes can also submit
     * to it.
     */
    public static ExecutorService esaction = Executors.newFixedThreadPool(5);

    /**
     * This Method will perform the appropriate action on nodes.
     *
     * @param action the action to be performed on nodes
     * @param prop the node configuration object
     * @param nodeMapper the Node Mapper Object
     * @param changeNodeMapper the Node Mapper Object
     * @param module the module from which the operation is called
     * @return success or failure status
     */
    public static JSONObject executeAction(String action, NodeConfiguration prop, NodeMapper nodeMapper, NodeMapper changeNodeMapper, NodeMapper.Modules module) throws Exception {

        esHandler = new WindowsESHandler();

        JSONObject response = null;
        // Stays null for DELETENOW, because only DELETE_NODE and MOVE create a migration record;
        // that null is then passed to the migration status updates.
        Long migrationId = null;

        switch (action) {
            case "ADD_NODE":

                // Properties are validated before any install. On failure the node gets status 3
                // with the validation message, and the validation response is returned without
                // adding the node.
                JSONObject validationResponse = ESClusterUtil.validateProperties(prop, esHandler);

                if (!validationResponse.getString("Status").equals("Success")) {
                    prop.updateStatus(3, validationResponse.getString("Message"));
                    response = validationResponse;
                } else {
                    response = esHandler.addNode(prop);
                }
                // reAddUnknownNode acts only when the response Status is Success, so a failed add
                // or validation leaves node names untouched.
                reAddUnknownNode(response, prop.getNodeName());
                break;

            case "START_SERVER":
                response = esHandler.startServerFun(prop);
                reAddUnknownNode(response, prop.getNodeName());
                break;

            case "RETRY":
                response = esHandler.retryInstallation(prop);
                reAddUnknownNode(response, prop.getNodeName());
                break;

            case "STOP_SERVER":
                response = esHandler.stopServerFun(prop);
                break;

            case "RESTART":
                // The stop result is discarded; only the start response decides the outcome and
                // the audit entry.
                esHandler.stopServerFun(prop);
                response = esHandler.startServerFun(prop);
                reAddUnknownNode(response, prop.getNodeName());
                break;

            case "DELETENOW":
            case "DELETE_NODE":
            case "MOVE":

                // DELETE_NODE and MOVE record a migration from the node's repository to the change
                // repository before any data moves.
                if (!action.equals("DELETENOW")) {
                    migrationId = ESRepositoryMigration.addRepositoryMigration(module.moduleId, prop.getRepositoryId(), prop.getRepositoryId(), prop.getChangeRepositoryId());

                }

                // The node is deleted only after its data has been moved off. The move result also
                // selects between the success and failure branches of the migration record.
                if (ESClusterUtil.moveDataFromNode(prop, action)) {
                    response = esHandler.deleteNode(prop, action);
                    ESRepositoryMigration.updateSuccessStatus(migrationId);
                } else {
                    // During shutdown this returns the still-null response at once. The data is
                    // not re-added, the migration is not marked failed, the nodeMapper operation
                    // is not released and no audit update is made.
                    if (ESUtil.isShutdownHookCalled()) {
                        return response;
                    }
                    // When the move fails, the node's data is re-added and the migration is marked
                    // failed. A Failed response is then built with the ERROR_REMOVING_DATA
                    // message.
                    boolean reAddStatus = ESClusterUtil.reAddDataForNode(prop);
                    ESRepositoryMigration.updateFailedStatus(migrationId);
                    logger.info("Readding node properties since removeDataFromNode failed. Readd status : " + reAddStatus);
                    response = ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
                }
                // update success to the original node
                prop.updateSuccessStatus("rmp.admin.dm.node_successful");

                // DELETENOW does not use the change repository, so only the other two actions
                // release the module's operation on it in changeNodeMapper.
                if (!action.equals("DELETENOW")) {
                    changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                }
                break;

            case "updateStaticSetting":
                response = esHandler.updateStaticSettings(prop);
                reAddUnknownNode(response, prop.getNodeName());
                break;

            default:
                break;

        }

        // The module's operation on the node's repository is released after every action that
        // returns normally. The shutdown return and any thrown exception skip this release.
        nodeMapper.removeOperation(prop.getRepositoryId(), module);

        // An audit id of -1 skips the audit update entirely.
        if (Long.compare(prop.getAuditId(), -1L) != 0) {
            if (response.getString("Status").equals("Success")) {
                RMPAuditHandler.updateAuditDetails(prop.getAuditId(), "Success", null);
            } else {
                // On failure, the response message is added as Reason to the node's audit params,
                // or to a new object when there are none. The params are stored under the NORMAL
                // key.
                JSONObject auditParams = prop.getAuditParams();
                if (auditParams == null) {
                    auditParams = new JSONObject();
                }
                auditParams.put("Reason", response.getString("Message"));
                RMPAuditHandler.updateAuditDetails(prop.getAuditId(), "Failed", new JSONObject().put("NORMAL", auditParams));
            }
        }
        return response;
    }

    /**
     * If the Node fails to configure but still might have undergone a
     * modification from UNKNOWN node to NODE_NAME, this code block is executed
     * to re-add the unknown node name.
     */
    private static void reAddUnknownNode(JSONObject response, String nodeName) {
        // Any exception, including a response with no Status key, is printed and swallowed, so the
        // calling action still finishes.
        try {
            if (response.getString("Status").equals("Success")) {
                ESNodeDetails.reAddUnknownNode(nodeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start all nodes
     *
     * @param updateESConf to update es.yml file for all nodes
     * @return true/false status
     * @throws Exception
     */
    public static Boolean startCluster(Boolean updateESConf) throws Exception {
        // Starting never waits, so the nodes are queued on esaction and this can return true
        // before any node has started.
        return startOrStopCluster(true, updateESConf, false);
    }

    /**
     * Stop all nodes
     *
     * @param waitForCompletion to stop the node manager operation before
     * finishing the thread
     * @return true/false status
     * @throws Exception
     */
    public static Boolean stopCluster(Boolean waitForCompletion) throws Exception {
        // Stopping never rewrites the config files. waitForCompletion decides whether nodes stop
        // inline or on the pool.
        return startOrStopCluster(false, false, waitForCompletion);
    }

    /**
     * Stop and start all nodes
     *
     * @param updateESConf to refresh es.yml file with new settings
     * @return true/false status value
     */
    public static Boolean restartCluster(Boolean updateESConf) {
        try {
            // The stop waits, so every node has been stopped inline before the start begins.
            boolean stopped = stopCluster(true);
            // Start is attempted even when the stop failed. The result is false if either step
            // returned false or either step threw.
            if (!startCluster(updateESConf) || !stopped) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * stop or start all nodes
     *
     * @param toStart to stop or start all the nodes
     * @param updateESConf to refresh es.yml file with new settings
     * @param waitForCompletion (optional) - if true, will wait for the node
     * manager operation to complete before exiting a thread
     * @return true/false status value
     * @throws Exception
     */
    public static Boolean startOrStopCluster(Boolean toStart, Boolean updateESConf, Boolean waitForCompletion) throws Exception {
        try {
            esHandler = new WindowsESHandler();

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));

            Join join = new Join("RMPESNodesDetails", "RMPStorageRepository", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            // Rows are filtered by the repository's IS_DELETED flag against false, so nodes of
            // deleted repositories are neither started nor stopped.
            query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, 0));

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dataObj.getRows("RMPESNodesDetails");
            NodeConfiguration prop = null;

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String nodeName = row.get("NODE_NAME").toString();
                // The default node RMP-NODE1, matched without regard to case, is skipped.
                // updateDefaultNodeDetails creates that node as localhost.
                if (!nodeName.equalsIgnoreCase("RMP-NODE1")) {
                    String hostName = row.get("HOST_NAME").toString();
                    // Each row is turned into a full NodeConfiguration by looking it up again by
                    // host name.
                    prop = NodeConfiguration.getNodeProperties(hostName);
                    // The config file is regenerated and copied only when updateESConf is set and
                    // the IP check succeeds. Otherwise the node is started or stopped with its
                    // existing config.
                    if (updateESConf && esHandler.checkIPconfig(prop).getString("Status").equalsIgnoreCase("Success")) {
                        ESClusterUtil.createESConfigFile(prop);
                        esHandler.copyConfigFile(prop);
                    }

                    NodeMapper nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(prop.getRepositoryId());
                    // The NODE_MANAGER operation must be released later. The inline path releases
                    // it itself, while the pooled path passes nodeMapper to ESClusterTask.
                    nodeMapper.registerOperation(prop.getRepositoryId(), NodeMapper.Modules.NODE_MANAGER);
                    try {
                        logger.info("ESClusterActions.startOrStopCluster() called for host : " + hostName + " , toStart : " + toStart);

                        if (waitForCompletion) {
                            if (toStart) {
                                esHandler.startServerFun(prop);
                            } else {
                                esHandler.stopServerFun(prop);
                            }
                            // The handler's response is ignored here, so a failed start or stop
                            // still counts as success for the cluster call.
                            nodeMapper.removeOperation(prop.getRepositoryId(), NodeMapper.Modules.NODE_MANAGER);
                        } else {
                            esaction.execute(new ESClusterTask(toStart ? "START_SERVER" :
                                    "STOP_SERVER",
                                    prop, nodeMapper, null, NodeMapper.Modules.NODE_MANAGER));
                        }
                    } catch (Exception exp) {
                        logger.severe("Exception in ESClusterActions.startOrStopCluster() inside catch ex : " + exp.getMessage());
                        // A failure on one node releases its operation and moves on to the next
                        // node. The method still returns true.
                        nodeMapper.removeOperation(prop.getRepositoryId(), NodeMapper.Modules.NODE_MANAGER);
                    }
                }
            }
        } catch (Exception e) {
            // Only failures outside the per-node block, such as the query itself, make the method
            // return false.
            logger.severe("Exception in ESClusterActions.startOrStopCluster() ex : " + LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Method to update the node details in RMPESNodesDetails and
     * RMPStorageRepository tables for the default node.
     */
    public static void updateDefaultNodeDetails() {

        logger.info("API called: ESClusterActions.updateDefaultNodeDetails()");
        try {
            //Update Storage Repository record for existing backup path as repository for the default node.         
            JSONObject repoStatus = VMRepositoryServer.validateBackupRepository(RmpPaths.ES_DATA_PATH, "", "", true);

            // Both values must parse as integers and become strings such as "120 GB". A
            // non-integer value throws, is logged below, and no repository or node row is created.
            String freeSpace = Integer.parseInt(repoStatus.get("freespace").toString()) + " GB";
            String capacity = Integer.parseInt(repoStatus.get("capacity").toString()) + " GB";
            Long backupSize = Long.parseLong(repoStatus.get("backupSize").toString());

            JSONObject status = VMRepositoryServer.createBackupRepository("RMP-NODE1", RmpPaths.ES_DATA_PATH, "", "", freeSpace, capacity, backupSize, true, true);

            // The node row is written only when the repository creation returned a repositoryid.
            if (status.has("repositoryid")) {
                Long repositoryId = Long.parseLong(status.get("repositoryid").toString());

                //Update RMPESNodesDetails for the above created repository.
                DataObject dObj = new WritableDataObject();
                Row newRow = new Row("RMPESNodesDetails");

                newRow.set("REPOSITORY_ID", repositoryId);
                newRow.set("HOST_NAME", "localhost");
                newRow.set("DOMAIN_NAME", "");
                newRow.set("DIRECTORY", RmpPaths.RMP_ROOT_DIR + File.separator);
                newRow.set("OS", "Windows");
                newRow.set("IP", "localhost");
                newRow.set("STATUS", 5);
                newRow.set("STATUS_MSG", "rmp.admin.dm.node_successful");
                newRow.set("TCP_PORT", "9300"); // default tcp port
                // The local heap value is divided by 1024F, so 2048 is stored as 2.0.
                newRow.set("JVM_HEAP_SIZE", ESUtil.getLocalESHeapSize() / 1024F); // heap of the local node, in GB as the other nodes' rows
                newRow.set("NODE_NAME", "RMP-NODE1");
                newRow.set("ISMASTER", true);
                newRow.set("NOTIFIED_FOR_STATUS", false);
                newRow.set("NOTIFIED_FOR_STORAGE", false);

                dObj.addRow(newRow);
                // One row is added for the default node, with fixed localhost, port and master
                // values.
                CommonUtil.getPersistence().add(dObj);

                // Register this as a node to node collection manager
                NodeCollectionManager.getCollectionManager().registerNode(repositoryId);

            }

        } catch (Exception ex) {
            // Failures are logged and not rethrown, so callers cannot tell whether the default
            // node was created.
            logger.severe("Exception in updateDefaultNodeDetails ex : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Used to update RMPESClusterSettings table
     */
    public static boolean updateNotificationSettings(JSONObject params) {
        try {
            String tableName = "RMPESClusterSettings";
            // Each key in params is taken as a SETTING_NAME and its string value is written to
            // VALUE.
            Iterator columnNames = params.keys();

            while (columnNames.hasNext()) {
                String columnName = columnNames.next().toString();
                Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_NAME"), columnName, 0);

                DBUtil.executeUpdate(tableName, "VALUE", params.getString(columnName), criteria);

                // Turning off a node alert, by the exact string "false", clears that alert's
                // notified flag on every node. Any other value changes no node rows.
                switch (columnName) {

                    case "alertForNodeStatus":
                        if (params.getString(columnName).equals("false")) {
                            NodeConfiguration.updateAllNodes("NOTIFIED_FOR_STATUS", "false");
                        }
                        break;

                    case "alertForNodeStorage":

                        if (params.getString(columnName).equals("false")) {
                            NodeConfiguration.updateAllNodes("NOTIFIED_FOR_STORAGE", "false");
                        }
                        break;
                }

            }
            // Notifications are refreshed once, after all setting rows have been written.
            ESClusterHealthCheck.setNotifications();
            return true;
        } catch (Exception ex) {
            logger.severe("Exception in updateNotificationSettings ex : " + LogWriter.getStackTrace(ex));
            // Any exception returns false, but settings written before the failure stay written.
            return false;
        }
    }
}
