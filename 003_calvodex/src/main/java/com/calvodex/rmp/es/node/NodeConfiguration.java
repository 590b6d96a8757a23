/*
 * Holds the settings of one ES node and stores them in two tables joined on REPOSITORY_ID:
 * RMPStorageRepository for the repository and RMPESNodesDetails for the node. The settings are
 * host, credentials, install directory, transport port, heap size and repository id. addToDatabase
 * first creates a backup repository and then inserts the node row under the id that call returns;
 * getNodeProperties rebuilds an instance from those joined rows for a host name. Status changes
 * pass through a chain of updateDB overloads that end in a single-column update keyed by
 * NODE_NAME, so most instance methods rely on nodeName being set. Before installation,
 * checkTCPport, checkFreeSpace and checkRAM probe the remote Windows host, the last two through
 * PSExecHandler, and getChangedProperties reports which settings of an edited instance differ from
 * a stored one.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three constructors fill different subsets of fields; the rest keep their initial empty
 * strings, zeros or defaults. Methods that depend on nodeName, repositoryId, hostName or the
 * credentials therefore need the matching constructor or setter first.
 */
public class NodeConfiguration {

    private static Logger logger = LogWriter.elasticsearch;
    /**
     * Credentials used both for remote commands on the node and for the repository row;
     * getNodeProperties reloads them from RMPStorageRepository.
     */
    private String userName = "";
    private String password = "";
    private String domain = ""; // Domain name of the node
    private String directory = ""; // Directory to copy the es
    private String hostName = ""; // IP address of node (machine)
    private String operatingSystem = ""; // Operating system of the node
    private Boolean isMaster = false; // Node is master eligible or not
    private Boolean isData = true; // Node is data node or not
    private Boolean isIngest = false; // Node is ingest or not
    private Boolean requireJre = false; // Whether the node requires a JRE
    private String javaHome = ""; // Java Path where JAVA_HOME exists
    private String tcpport = ""; // Transport port
    private String nodeName = ""; // Name of the node (which displayed in cluster)
    private String repositoryName = ""; // Repository name (which contain details about esnode)
    private String component = "";
    private Float heapSize = 0f; // JVM heap size in GB
    /**
     * Set only by the four-argument constructor or its setters, alongside changeRepositoryId.
     */
    private String changeNode = "";
    private Long changeRepositoryId = 0L;

    private Long repositoryId = 0L; // unique ID of repository
    /**
     * Stored STATUS code; the update helpers below write 0 for failure, 1 for success, -1 while
     * work is running and 2 for a warning.
     */
    private int status; // Status of the node
    private String statusMsg = ""; // Success or Failure message
    /**
     * Stays -1 until setAuditId assigns an id.
     */
    private long auditId = -1;
    /**
     * Null until setAuditParams is called.
     */
    private JSONObject auditParams ;

    /**
     * Identifies a node by name, host and repository id only; credentials, directory and port stay
     * empty, which is enough for status updates and deletes keyed by name or id.
     */
    public NodeConfiguration(String nodeName, String hostName, Long repositoryId) {
        this.nodeName = nodeName;
        this.hostName = hostName;
        this.repositoryId = repositoryId;
    }

    /**
     * Pairs a node and repository with a second node and repository id; hostName and the other
     * settings stay at their empty defaults.
     */
    public NodeConfiguration(String nodeName, String changeNode, Long repositoryId, Long changeRepositoryId) {
        this.nodeName = nodeName;
        this.changeNode = changeNode;
        this.repositoryId = repositoryId;
        this.changeRepositoryId = changeRepositoryId;
    }

    public NodeConfiguration(String hostName, String repositoryName, String userName, String password, String operatingSystem, String domain, String directory, String tcpport, Float heapSize) {
        this.repositoryName = repositoryName;
        this.userName = userName;
        this.hostName = hostName;
        this.password = password;
        this.operatingSystem = operatingSystem;
        this.domain = domain;
        this.directory = directory;
        this.tcpport = tcpport;
        if (isLocalhost()) {
            this.nodeName = "RMP-NODE1";
        } else {
            this.nodeName = "RMP-" + hostName;
        }
        this.heapSize = heapSize;
    }

    /**
     * Resolves the node host and returns true if it equals this machine's local address or any
     * address returned for 127.0.0.1. If resolution fails the address stays null, neither
     * comparison can match, and false is returned; lookup errors are printed or logged, never
     * thrown.
     */
    public boolean isLocalhost() {
        InetAddress remoteInetAddress = null;
        try {
            remoteInetAddress = InetAddress.getByName(gethostName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            InetAddress localInetAddress = InetAddress.getLocalHost();
            if (remoteInetAddress.equals(localInetAddress)) {
                return true;
            }
        } catch (Exception ex) {
            logger.info("error getting ip of localhost " + ex.getLocalizedMessage());
        }
        try {
            // Second chance for names such as localhost, which resolve to the loopback address
            // rather than to the machine's own address.
            for (InetAddress addr : InetAddress.getAllByName("127.0.0.1")) {
                if (addr.equals(remoteInetAddress)) {
                    return true;
                }
            }
        } catch (Exception exp) {
            logger.info("error getting ip of localhost " + exp.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Runs the system ping for a single request and returns 0 if its output contains ttl, which a
     * reply line carries, and 1 otherwise, including on any exception. Output is read only after
     * the process ends and only what is already buffered, up to 65535 bytes.
     */
    public static int ping(String machine) {
        Runtime runtime = Runtime.getRuntime();
        // -n 1 is the Windows ping option for sending one echo request.
        String[] pingCmd = {"ping", "-n", "1", machine};
        try {
            Process process = runtime.exec(pingCmd);
            process.waitFor();
            InputStream input = process.getInputStream();
            byte[] byteVal = new byte[65535];
            if (input.available() > 0) {
                input.read(byteVal);
            }
            input.close();
            // Unfilled bytes of the buffer stay zero, and trim removes them before the lower-cased
            // search for ttl.
            String result = new String(byteVal).toLowerCase().trim();
            if (result.indexOf("ttl") == -1) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Loads the non-deleted repository joined to a node row whose HOST_NAME equals the given host,
     * sorted by REPOSITORY_ID ascending, so with several matches the lowest id wins. Returns null
     * when nothing matches or the query throws.
     */
    public static NodeConfiguration getNodeProperties(String hostName
    ) {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PASSWORD"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "OS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS_MSG"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            selectQuery.addSortColumn(new SortColumn("RMPStorageRepository", "REPOSITORY_ID", true));
            Criteria crit = new Criteria(Column.getColumn("RMPESNodesDetails", "HOST_NAME"), hostName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            selectQuery.setCriteria(crit);
            selectQuery.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() != 0) {
                // Values are read by select position: 0 id, 1 repository name, 2 username, 3
                // password, 4 directory, 5 host, 6 OS, 7 domain, 8 TCP port, 9 heap, 10 status, 11
                // status message; adding or reordering select columns above shifts these indexes.
                // The node name is not read but derived again by the constructor, and a null in
                // any string column throws in toString, which the catch turns into a null result.
                NodeConfiguration prop = new NodeConfiguration(model.getValueAt(0, 5).toString(), model.getValueAt(0, 1).toString(), model.getValueAt(0, 2).toString(), model.getValueAt(0, 3).toString(),
                        model.getValueAt(0, 6).toString(), model.getValueAt(0, 7).toString(), model.getValueAt(0, 4).toString(), model.getValueAt(0, 8).toString(), (Float) model.getValueAt(0, 9));
                // The casts expect REPOSITORY_ID as a Long, STATUS as an Integer and JVM_HEAP_SIZE
                // as a Float.
                prop.setRepositoryId((Long) model.getValueAt(0, 0));
                prop.setStatus((Integer) model.getValueAt(0, 10));
                prop.setStatusMsg(model.getValueAt(0, 11).toString());
                return prop;
            } else {
                logger.info("Exception while Getting values from database. No entry for  with Hostname=" + hostName + " which is not master eligible");
            }
        } catch (Exception e) {
            logger.severe("Exception while Getting values from database. No entry with Hostname=" + hostName + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Sets one column to the same value on node rows in a single update, filtering with a
     * NODE_NAME not-equal criteria instead of one node name; returns false and logs when the
     * update throws.
     */
    public static Boolean updateAllNodes(String column, String value) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPESNodesDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), "", QueryConstants.NOT_EQUAL));
            updateQuery.setUpdateColumn(column, value);
            Persistence persistence = CommonUtil.getPersistence();
            persistence.update(updateQuery);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the STATUS in database" + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Public entry of the updateDB chain for a named node: it forwards to the private overload
     * with NODE_NAME as the key column, which then fixes the table.
     */
    public static Boolean updateDB(String nodeName, String column, Object value) {
        return NodeConfiguration.updateDB("NODE_NAME", nodeName, column, value);
    }

    /**
     * Writes STATUS and then STATUS_MSG as two separate updates; && skips the message when the
     * STATUS write fails, leaving the old message and returning false.
     */
    public Boolean updateStatus(int status, String statusMsg) {
        return NodeConfiguration.updateDB(nodeName, "STATUS", status) && NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Code 0 marks failure.
     */
    public Boolean updateFailedStatus(String statusMsg) {
        return NodeConfiguration.updateDB(nodeName, "STATUS", 0) && NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Code 1 marks success.
     */
    public Boolean updateSuccessStatus(String statusMsg) {
        return NodeConfiguration.updateDB(nodeName, "STATUS", 1) && NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Code -1 marks work in progress, the same value addToDatabase stores for a newly added node.
     */
    public Boolean updateRunningStatus(String statusMsg) {
        return NodeConfiguration.updateDB(nodeName, "STATUS", -1) && NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Code 2 marks a warning.
     */
    public Boolean updateWarningStatus(String statusMsg) {
        return NodeConfiguration.updateDB(nodeName, "STATUS", 2) && NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Same as the static form but keyed by this instance's nodeName, so which row changes depends
     * on that field.
     */
    public Boolean updateDB(String coloumn, Object value) {
        return updateDB(nodeName, coloumn, value);
    }

    /**
     * Fixes the table to RMPESNodesDetails; its four-argument shape keeps it apart from the public
     * three-argument overload.
     */
    private static Boolean updateDB(String coloumnName, String coloumnValue, String coloumnToUpdate, Object valueToUpdate) {
        return updateDB("RMPESNodesDetails", coloumnName, coloumnValue, coloumnToUpdate, valueToUpdate);
    }

    /**
     * Last step of the chain: matches rows where coloumnName equals coloumnValue and sets one
     * column through DBUtil.executeUpdate. Any exception is logged and turned into false, so
     * callers learn of failure only through the return value.
     */
    public static Boolean updateDB(String tableName, String coloumnName, String coloumnValue, String coloumnToUpdate, Object valueToUpdate) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, coloumnName), coloumnValue, QueryConstants.EQUAL);
            DBUtil.executeUpdate(tableName, coloumnToUpdate, valueToUpdate, criteria);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the STATUS in database" + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Passes the status as the given String, whereas updateStatus passes an int.
     */
    public static Boolean updateStatusByNodename(String nodeName, String status) {
        return updateDB("NODE_NAME", nodeName, "STATUS", status);
    }

    /**
     * Wrapper for setting any single column of a node row keyed by node name.
     */
    public static Boolean updateColoumnByNodeName(String nodeName, String coloumnName, String value) {
        return updateDB("NODE_NAME", nodeName, coloumnName, value);
    }

    /**
     * Tries InetAddress.isReachable with a 10 second timeout and, if that fails, falls back to
     * ping; returns true if either succeeds. Resolution and I/O errors are logged and give false.
     */
    public Boolean isHostReachable() {
        try {
            int status;
            InetAddress inet = InetAddress.getByName(hostName);
            status = inet.isReachable(10000) ? 0 : 1;
            if (status == 1) {
                status = ping(hostName);
            }
            return status == 0;
        } catch (UnknownHostException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Adds this node in two steps: create a backup repository for its data directory, then insert
     * the node row under the repository id that call returns. The result always has Status, which
     * stays false until the row is stored and the node registered, and has isDuplicate true when
     * the node is refused.
     */
    public JSONObject addToDatabase() {
        JSONObject dbStatus = new JSONObject();
        try {
            logger.info("Adding Node in EsnodeDetailsTable");
            dbStatus.put("Status", false);
            JSONObject nodeDetails = ESNodeDetails.getLiveNodeDetails(getNodeName());
            // Refused when a live node already reports this node name, or when
            // checkForDuplicateInstallation finds a non-deleted row for the same host and domain,
            // since it returns true only when no such row exists.
            if (nodeDetails.has(getNodeName()) || !checkForDuplicateInstallation()) {
                dbStatus.put("isDuplicate", true);
            } else {
                // The data path is the directory plus esdata, adding File.separator unless the
                // directory already ends with a backslash: D:\ES\ gives D:\ES\esdata, while D:\ES
                // gives D:\ES, the separator and esdata. The sizes start at 0 GB.
                JSONObject status = VMRepositoryServer.createBackupRepository(getRepositoryName(), getDirectory() + (getDirectory().lastIndexOf("\\") == getDirectory().length() - 1 ? "esdata" : File.separator + "esdata"), getUserName(), getPassword(), "0 GB", "0 GB", 0L, false, true);
                // Without a repositoryid in the reply no node row is written and Status stays
                // false.
                if (status.has("repositoryid")) {
                    Long repositoryId = Long.parseLong(status.get("repositoryid").toString());
                    DataObject dObj = new WritableDataObject();
                    Row newRow = new Row("RMPESNodesDetails");
                    newRow.set("REPOSITORY_ID", repositoryId);
                    newRow.set("HOST_NAME", gethostName());
                    newRow.set("DOMAIN_NAME", getDomain());
                    newRow.set("DIRECTORY", getDirectory());
                    newRow.set("OS", getOS());
                    newRow.set("IP", gethostName());
                    // New rows start at status -1 with a loading message key; the host name fills
                    // both HOST_NAME and IP, and ISMASTER is false.
                    newRow.set("STATUS", -1);
                    newRow.set("STATUS_MSG", "rmp.admin.dm.loading_initiated");
                    newRow.set("TCP_PORT", getTcpPort());
                    newRow.set("JVM_HEAP_SIZE", getHeapSize());
                    newRow.set("NODE_NAME", getNodeName());
                    newRow.set("ISMASTER", false);
                    newRow.set("NOTIFIED_FOR_STATUS", Boolean.FALSE);
                    newRow.set("NOTIFIED_FOR_STORAGE", Boolean.FALSE);
                    dObj.addRow(newRow);
                    Persistence persistence = CommonUtil.getPersistence();
                    persistence.add(dObj);
                    // The id is kept on this instance and the node registered with the collection
                    // manager only after the insert has succeeded.
                    setRepositoryId(repositoryId);
                    NodeCollectionManager.getCollectionManager().registerNode(repositoryId);
                    dbStatus.put("Status", true);
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the JSON built up to that point is still returned.
            e.printStackTrace();
            logger.severe("Exception while updating the values in database" + LogWriter.getStackTrace(e));
        }
        return dbStatus;
    }

    /**
     * Returns true when no non-deleted repository carries this repository name, false when one
     * does. Query errors are logged and rethrown as a new Exception carrying only the message.
     */
    public boolean checkForDuplicateName() throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "*"));
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), getRepositoryName(), QueryConstants.EQUAL, false);
            crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            selectQuery.setCriteria(crit);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get(selectQuery);
            return dObj.isEmpty();
        } catch (Exception e) {
            logger.severe("Exception in checkForDuplicateName : " + LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns true when no non-deleted repository has a node row with this host name and domain
     * name, so false means the host is already installed. Errors are logged and rethrown the same
     * way as in checkForDuplicateName.
     */
    private boolean checkForDuplicateInstallation() throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Criteria joinCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), QueryConstants.EQUAL);
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", joinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));
            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
            Criteria hostNameCriteria = new Criteria(Column.getColumn("RMPESNodesDetails", "HOST_NAME"), gethostName(), QueryConstants.EQUAL, false);
            Criteria domainNameCriteria = new Criteria(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"), getDomain(), QueryConstants.EQUAL, false);
            selectQuery.setCriteria(isDeletedCriteria.and(hostNameCriteria.and(domainNameCriteria)));
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get(selectQuery);
            return dObj.isEmpty();
        } catch (Exception e) {
            logger.severe("Exception in checkForDuplicateInstallation : " + LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Refreshes capacity, free space and backup size of this node's repository, so repositoryId
     * must be set. It first validates the repository path directly; if that fails it uses the
     * values the live node reports under its name. If neither source works, the validation message
     * becomes the repository status.
     */
    public void updateRepositoryUsage() {
        logger.info("NodeConfiguration.updateFreeSpace(" + repositoryId + ")");
        JSONObject status = new JSONObject();
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
            query.setCriteria(criteria);
            JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repositoryId).getJSONObject("selectedValue");
            Boolean isLocal = repoDetails.getBoolean("IS_LOCAL");
            String repoPath = repoDetails.getString("REPOSITORY_PATH");
            // A remote repository path is rewritten as an administrative share on the node host:
            // on Windows D:\data\esdata has root D:\ cut off, the root rewritten as D$\, and
            // becomes \\host\D$\data\esdata.
            if (isLocal == false) {
                String root = Paths.get(repoPath).getRoot().toString();
                String filePath = repoPath.substring(root.length());
                root = root.replace(":\\", "$\\");
                repoPath = "\\\\" + gethostName() + "\\" + root + filePath;
            }
            JSONObject validationResult = VMRepositoryServer.validateBackupRepository(repoPath, repoDetails.get("REPOSITORY_USERNAME").toString(), repoDetails.get("REPOSITORY_PASSWORD").toString(), isLocal);
            if (validationResult.get("retVal").toString().equals("Success")) {
                // Byte counts are formatted as size strings before they are stored, while
                // BACKUP_SIZE is stored as a Long.
                String freeSpace = GeneralUtil.formatSize(validationResult.getLong("freespaceAvailableBytes"));
                String capacity = GeneralUtil.formatSize(validationResult.getLong("capacityBytes"));
                Long backupSize = Long.parseLong(validationResult.get("backupSize").toString());
                query.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
                query.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                query.setUpdateColumn("BACKUP_SIZE", backupSize);
                status.put("isSuccess", true);
                VMRepositoryServer.updateStatus(repositoryId, "Connected");
            } else {
                // Fallback source: the live node details keyed by this node's name.
                JSONObject nodeDetails = ESNodeDetails.getLiveNodeDetails(getNodeName());
                if (nodeDetails.has(getNodeName())) {
                    JSONObject nodeInfo = nodeDetails.getJSONObject(getNodeName());
                    String freeSpace = GeneralUtil.formatSize(nodeInfo.getLong("REPOSITORY_FREE_SPACE"));
                    String capacity = GeneralUtil.formatSize(nodeInfo.getLong("REPOSITORY_CAPACITY"));
                    Long backupSize = Long.parseLong(nodeInfo.get("BACKUP_SIZE").toString());
                    query.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
                    query.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                    query.setUpdateColumn("BACKUP_SIZE", backupSize);
                    status.put("isSuccess", true);
                    VMRepositoryServer.updateStatus(repositoryId, "Connected");
                } else {
                    status.put("isSuccess", false);
                    VMRepositoryServer.updateStatus(repositoryId, validationResult.get("retVal").toString());
                }
            }
            // The update runs in every branch that did not throw; which columns it sets depends on
            // the branch taken.
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the repositoryUsage " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Moves the stored location of this node: REPOSITORY_PATH gets the directory plus esdata,
     * built as in addToDatabase, and the node row's DIRECTORY gets the bare directory. The two
     * updates run separately, so an error in the second leaves the first in place; errors are
     * logged, not thrown.
     */
    public void updateRepositoryPath() {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
            query.setCriteria(criteria);
            query.setUpdateColumn("REPOSITORY_PATH", getDirectory() + (getDirectory().lastIndexOf("\\") == getDirectory().length() - 1 ? "esdata" : File.separator + "esdata"));
            CommonUtil.getPersistence().update(query);
            UpdateQuery query1 = new UpdateQueryImpl("RMPESNodesDetails");
            Criteria criteria1 = new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, 0);
            query1.setCriteria(criteria1);
            query1.setUpdateColumn("DIRECTORY", getDirectory());
            CommonUtil.getPersistence().update(query1);
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the repositoryPath " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Deletes the repository row with this repositoryId through DataAccess and, only if that
     * succeeds, removes the node object from the collection manager; logs and returns false on
     * error.
     */
    public Boolean deleteFromDatabase() {
        try {
            logger.info("Deleting host:" + hostName + " from RMP_STORAGE_REPOSITORY/RMP_ES_NODE_DETAILS ");
            DeleteQuery query = new DeleteQueryImpl("RMPStorageRepository");
            Criteria criteia = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), getRepositoryId(), QueryConstants.EQUAL);
            query.setCriteria(criteia);
            DataAccess.delete(query);
            NodeCollectionManager.getCollectionManager().deleteNodeObject(getRepositoryId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + hostName + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Marks the repository row deleted instead of removing it. getNodeProperties and both
     * duplicate checks filter on IS_DELETED false, so the node then no longer shows up there.
     */
    public Boolean updateIsDeleted() {
        try {
            logger.info("Updating IS_DELETED to true for host:" + hostName + " from RMP_STORAGE_REPOSITORY");
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), getRepositoryId(), QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("IS_DELETED", true);
            Persistence persistence = CommonUtil.getPersistence();
            persistence.update(query);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + hostName + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Compares this edited instance with the stored one and returns one boolean per setting group.
     */
    public JSONObject getChangedProperties(NodeConfiguration oldProp) throws JSONException {
        JSONObject changedProps = new JSONObject();
        changedProps.put("repoNamechanged", !this.getRepositoryName().equals(oldProp.getRepositoryName()));
        // Credentials count as changed only when a new value is non-empty and differs, so a blank
        // field keeps the old one; domain and username compare ignoring case, the password
        // exactly.
        changedProps.put("credentialsChanged", ((!this.getDomain().isEmpty() && !this.getDomain().equalsIgnoreCase(oldProp.getDomain())) || (!this.getUserName().isEmpty() && !this.getUserName().equalsIgnoreCase(oldProp.getUserName()))
                || (!this.getPassword().isEmpty() && !this.getPassword().equals(oldProp.getPassword()))));
        changedProps.put("tcpPortChanged", !this.getTcpPort().equalsIgnoreCase(oldProp.getTcpPort()));
        changedProps.put("destinationChanged", !this.getDirectory().equals(oldProp.getDirectory()));
        // Heap sizes compare by Float string form, so 2.0 against 2.5 counts as a change and 2.0
        // against 2.0 does not.
        changedProps.put("heapChanged", !this.getHeapSize().toString().equals(oldProp.getHeapSize().toString()));
        return changedProps;
    }

    /**
     * Renames rows whose REPOSITORY_NAME equals the old instance's name to this instance's name.
     * The criteria has no IS_DELETED filter, so rows already marked deleted with that name are
     * renamed as well; returns a Success or Failed response.
     */
    public JSONObject updateRepositoryNameInDB(NodeConfiguration oldProp) {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), oldProp.getRepositoryName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("REPOSITORY_NAME", this.getRepositoryName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + LogWriter.getStackTrace(e));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Writes this instance's username and password, as they stand, to rows matched by its current
     * repository name. When the name changes as well, updateRepositoryNameInDB must run first, or
     * the match finds no row.
     */
    public JSONObject updateCredentialsInDB() {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), this.getRepositoryName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("REPOSITORY_PASSWORD", this.getPassword());
            updateQuery.setUpdateColumn("REPOSITORY_USERNAME", this.getUserName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + LogWriter.getStackTrace(e));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Asks ESClusterUtil whether the configured transport port is free on the node; success
     * returns the port, failure the PORT_NOT_AVAILABLE message.
     */
    public JSONObject checkTCPport() throws JSONException {
        if (ESClusterUtil.isRemotePortAvailable(this)) {
            JSONObject obj = new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        } else {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.PORT_NOT_AVAILABLE));
        }
    }

    /**
     * Runs a remote wmic disk query for the drive that holds the install directory and fails the
     * check below 2147483648 bytes free.
     */
    public JSONObject checkFreeSpace() throws Exception {
        PSExecResponse response = null;
        String root = Paths.get(this.getDirectory()).getRoot().toString();
        // A root such as D:\ becomes D:, used both as the findstr filter and to find the value in
        // the output.
        root = root.replace("\\", "").toUpperCase();
        response = PSExecHandler.executeRemoteCommand(this.gethostName(), this.getDomain(), this.getUserName(), this.getPassword(), "cmd /c wmic logicaldisk get freespace,caption | findstr \"" + root + "\"");
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        Long freeSpace = 0L;
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        // A line such as D: 52428800000 is cut two characters after the drive, its whitespace
        // removed, and parsed. When the exit code is not zero the error stream is parsed the same
        // way, and text that does not parse throws NumberFormatException to the caller.
        result = result.substring(result.indexOf(root) + 2).trim().replaceAll("\\s+", "");
        freeSpace = Long.parseLong(result);
        // at least 2 GB of free disk space is required
        if (freeSpace < 2147483648L) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.MINIMUM_DISK_FREESPACE));
        } else {
            return ESClusterUtil.responseBuilder("Success", freeSpace.toString());
        }
    }

    /**
     * Reads Total Physical Memory from remote systeminfo and fails when the requested heap exceeds
     * half of it. Empty output or a value not ending in MB does not fail the check; the heap is
     * reset to 1 instead.
     */
    public JSONObject checkRAM() throws Exception {
        PSExecResponse response = null;
        response = PSExecHandler.executeRemoteCommand(this.gethostName(), this.getDomain(), this.getUserName(), this.getPassword(), "cmd /c systeminfo | findstr /C:\"Total Physical Memory\"");
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        Float machineRAM = 0f;
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        if (result.isEmpty()) {
            this.setHeapSize(1F);
        } else {
            // The label is 22 characters long, so the substring starts at the value; spaces and
            // commas are removed, e.g. 16,284 MB becomes 16284MB before formatSize converts it.
            result = result.substring(result.indexOf("Total Physical Memory:") + 22).trim().replaceAll("\\s+", "").replaceAll(",", "");
            machineRAM = GeneralUtil.formatSize(result);
            if (!result.endsWith("MB")) {
                this.setHeapSize(1F);
            } else {
                // Heap is held in GB and scaled by 1024 three times, e.g. 4 GB gives 4294967296,
                // which is compared with half of machineRAM.
                Float heapSize = this.getHeapSize() * 1024f * 1024f * 1024f;
                if (!(heapSize <= (machineRAM / 2))) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.HEAP_SIZE_GREATER_THAN_HALF));
                }
            }
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public Boolean getIsMaster() {
        return isMaster;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Sets the install directory returned by getDirectory.
     */
    public void setDestination(String value) {
        this.directory = value;
    }

    public Boolean getIsData() {
        return isData;
    }

    /**
     * Creates the per-node folder under CONFIGFILEPATH when it is missing, then returns the yml
     * config path inside it; the file itself is not created here.
     */
    public String getConfigFilePath() {
        if (!(new File(ESConstants.CONFIGFILEPATH + File.separator + getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.CONFIGFILEPATH + File.separator + getNodeName()));
        }
        return ESConstants.CONFIGFILEPATH + File.separator + getNodeName() + File.separator + "elasticsearch.yml";
    }

    /**
     * Same pattern as getConfigFilePath, under ESENVFILEPATH, for the node's .bat environment
     * file.
     */
    public String getESEnvFilePath() {
        if (!(new File(ESConstants.ESENVFILEPATH + File.separator + getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.ESENVFILEPATH + File.separator + getNodeName()));
        }
        return ESConstants.ESENVFILEPATH + File.separator + getNodeName() + File.separator + "elasticsearch-env.bat";
    }

    /**
     * Same pattern again under TEMPJVMOPTIONFILE, returning the node's jvm.options path.
     */
    public String getJVMOptionsFilePath() {
        if (!(new File(ESConstants.TEMPJVMOPTIONFILE + File.separator + getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.TEMPJVMOPTIONFILE + File.separator + getNodeName()));
        }
        return ESConstants.TEMPJVMOPTIONFILE + File.separator + getNodeName() + File.separator + "jvm.options";
    }

    public Boolean getIsIngest() {
        return isIngest;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getTcpPort() {
        return tcpport;
    }

    public void setTcpPort(String value) {
        this.tcpport = value;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return this.repositoryName;
    }

    public String gethostName() {
        return hostName;
    }

    public String getOS() {
        return operatingSystem;
    }

    /**
     * The copy source is RmpPaths.ES_PATH for every node, whatever its settings.
     */
    public String getWinCopySource() {
        return RmpPaths.ES_PATH;
    }

    public Boolean getRequireJre() {
        return requireJre;
    }

    public void setRequireJre(Boolean value) {
        this.requireJre = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getComponent() {
        return component;
    }

    public Float getHeapSize() {
        return heapSize;
    }

    public void setHeapSize(Float heapSize) {
        this.heapSize = heapSize;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setChangeNode(String changeNode) {
        this.changeNode = changeNode;
    }

    public String getChangeNode() {
        return this.changeNode;
    }

    public void setChangeRepositoryId(Long changeRepositoryId) {
        this.changeRepositoryId = changeRepositoryId;
    }

    public Long getChangeRepositoryId() {
        return this.changeRepositoryId;
    }

    /**
     * An empty value picks the jre folder under the install directory, appended as ES\jre without
     * adding a separator; either path goes through refineDirectoryPath.
     */
    public void setJavaHome(String javaHome) {
        if (javaHome.isEmpty()) {
            this.javaHome = ESClusterUtil.refineDirectoryPath(this.getDirectory() + "ES\\jre");
        } else {
            this.javaHome = ESClusterUtil.refineDirectoryPath(javaHome);
        }
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setAuditId(long auditId) {
        this.auditId = auditId;
    }

    public long getAuditId() {
        return this.auditId;
    }

    public void setAuditParams(JSONObject auditParams) {
        this.auditParams = auditParams;
    }

    public JSONObject getAuditParams() {
        return auditParams;
    }
}
