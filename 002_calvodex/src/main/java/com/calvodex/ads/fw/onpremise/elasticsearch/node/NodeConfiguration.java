/*
 * Holds the connection, placement and role settings of one Elasticsearch node and stores them as
 * rows of the ADSESNodeDetails table. The constructor derives the node name and component from the
 * product name and, on Linux, roots the install directory under the user's home. The node name
 * then becomes the key that the instance update methods use to find their row. Insert, update and
 * delete go through the persistence layer, and their failures are logged and returned as false
 * instead of thrown. Other helpers compare two configurations, probe whether the host is reachable
 * and check whether the TCP port is free.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeConfiguration
{
    public static Logger logger = Logger.getLogger("ESLogger");

    private String userName;
    private String password;
    private String domain;
    private String directory;
    private String hostName;
    private String os;
    private String productName;
    private String nodeName;
    private String component;
    /**
     * Role, heap and port defaults apply to every new instance, because the constructor sets none
     * of these fields.
     */
    private Float heapSize = 2f;
    private String remoteProductIP = "";
    private int tcpPort = -1;
    private int remoteProductTcpPort = -1;
    private Boolean isMaster = false;
    private Boolean isData = true;
    private Boolean isIngest = false;
    private Boolean requireJre = false;
    /**
     * These three flags are only read and written through their accessors here; the table's
     * IS_SUCCESSFUL column is what feeds successfulStart back on a lookup.
     */
    private boolean updateStatus = true;
    private boolean successfulStart = false;
    private boolean forceDelete = false;

    public NodeConfiguration(String hostName, String userName, String password, String os, String domain, String directory, int tcpPort, String productName)
    {
        this.userName = userName;
        this.hostName = hostName;
        this.password = password;
        this.os = os;
        this.domain = domain;
        this.directory = directory;
        this.tcpPort = tcpPort;
        // os and directory must be non-null here. The test is a plain substring check anywhere in
        // the path. For example, user "es" with "/data" becomes "/home/es/data", while
        // "/opt/homework" stays unchanged.
        if (os.equalsIgnoreCase("Linux") && !this.directory.contains("home"))
        {
            this.directory = "/home/" + userName + this.directory;
        }
        this.productName = productName;
        // Commas in the tag become hyphens only in nodeName, and component keeps them. For
        // example, tag "a,b" on host "srv1" gives nodeName "a-b-srv1" and component "a,b".
        nodeName = ESClusterUtil.getTagName(productName).replace(",", "-") + "-" + hostName;
        component = ESClusterUtil.getTagName(productName);
    }

    public boolean updateDB(String columnName, Object columnValue)
    {
        return updateDB("NODE_NAME", nodeName, columnName, columnValue);
    }

    /**
     * The update touches every ADSESNodeDetails row that matches the criteria. It returns true
     * whenever no exception is thrown, so it also returns true when no row matched.
     */
    public static boolean updateDB(String criteriaColumnName, Object criteriaColumnValue, String columnName, Object columnValue)
    {
        try
        {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSESNodeDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSESNodeDetails", criteriaColumnName),
                    criteriaColumnValue, 0));
            updateQuery.setUpdateColumn(columnName, columnValue);
            CommonUtil.getPersistenceLite().update(updateQuery);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * First tries InetAddress.isReachable with a 10-second timeout, then falls back to
     * ESUtils.ping, where only a result of 0 counts as reachable. Unresolvable hosts raise an
     * IOException subtype and give false.
     */
    public boolean isNodeReachable()
    {
        try
        {
            InetAddress inet = InetAddress.getByName(hostName);
            boolean status = inet.isReachable(10000);
            if (!status)
            {
                status = (ESUtils.ping(hostName) == 0);
            }
            return status;
        }
        catch (IOException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The IP column receives the host name, IS_MASTER is written as false whatever isMaster holds,
     * and STATUS starts as a message key string.
     */
    public boolean addToDatabase()
    {
        try
        {
            logger.info("Adding ESStarter in ESNodeDetails Table");

            DataObject dObj = new WritableDataObject();
            Row newRow = new Row("ADSESNodeDetails");
            newRow.set("HOST_NAME", getHostName());
            newRow.set("DOMAIN_NAME", getDomain());
            newRow.set("USER_NAME", getUserName());
            newRow.set("PASSWORD", getPassword());
            newRow.set("OS", getOS());
            newRow.set("IP", getHostName());
            newRow.set("DIRECTORY", getDirectory());
            newRow.set("STATUS", "ads.elasticsearch.node.loading_initiated");
            newRow.set("TCP_PORT", getTcpPort());
            newRow.set("NODE_NAME", getNodeName());
            newRow.set("PRODUCT_NAME", getProductName());
            newRow.set("IS_MASTER", false);
            newRow.set("NOTIFIED_FOR_STATUS", false);
            newRow.set("NOTIFIED_FOR_STORAGE", false);
            newRow.set("JVM_HEAP_SIZE", getHeapSize());
            newRow.set("IS_SUCCESSFUL", false);
            dObj.addRow(newRow);
            CommonUtil.getPersistenceLite().add(dObj);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Deletion matches on host name and IS_MASTER false, not on node name. Every non-master row
     * for the host is removed, not just this node's row.
     */
    public boolean deleteFromDatabase()
    {
        try
        {
            logger.log(Level.INFO, "Deleting ESStarter initiated : Host - {0} ESStarter - {1}", new Object[]{getHostName(), getNodeName()});
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSESNodeDetails");
            Criteria criteria = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"),
                    hostName, 0, false)
                    .and(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), false, 0);
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while Deleting host from database", e.getMessage());
            return false;
        }
    }

    /**
     * User names are compared ignoring case, while passwords and directories must match exactly.
     * For example, "Admin" against "admin" with the same password reports no credential change.
     * Any null user name, password or directory on this instance throws.
     */
    public JSONObject getChangedProperties(NodeConfiguration oldNode) throws JSONException
    {
        JSONObject changedProps = new JSONObject();
        changedProps.put("IS_CREDENTIAL_CHANGED",!getUserName().equalsIgnoreCase(oldNode.getUserName()) || !getPassword().equals(oldNode.getPassword()));
        changedProps.put("IS_TCP_PORT_CHANGED", (getTcpPort() != oldNode.getTcpPort()));
        changedProps.put("IS_DESTINATION_CHANGED", !getDirectory().equals(oldNode.getDirectory()));
        return changedProps;
    }

    /**
     * On success the port is echoed back under "PORT"; otherwise the response carries the
     * PORT_NOT_AVAILABLE error.
     */
    public JSONObject checkTCPPort() throws JSONException
    {
        if (PersistenceUtil.isPortFree(getTcpPort(), getHostName()))
        {
            JSONObject obj = new JSONObject();
            obj.put("STATUS", "Success");
            obj.put("PORT", getTcpPort());
            return obj;
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.PORT_NOT_AVAILABLE.getError());
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getDirectory()
    {
        return directory;
    }

    public String getHostName()
    {
        return hostName;
    }
    
    /**
     * Joins with a single backslash; domain "CORP" and host "srv1" give "CORP\srv1".
     */
    public String getHostNameWithDomain()
    {
        return domain + "\\" + hostName;
    }

    public String getOS()
    {
        return os;
    }

    public Boolean getIsMaster()
    {
        return isMaster;
    }

    public Boolean getIsData()
    {
        return isData;
    }

    public Boolean getIsIngest()
    {
        return isIngest;
    }

    public Boolean getRequireJre()
    {
        return requireJre;
    }

    public int getTcpPort()
    {
        return tcpPort;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getRemoteProductIP()
    {
        return remoteProductIP;
    }

    public int getRemoteProductTcpPort()
    {
        return remoteProductTcpPort;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getComponent()
    {
        return component;
    }

    public Float getHeapSize()
    {
        return heapSize;
    }

    public boolean isUpdateStatus()
    {
        return updateStatus;
    }

    public boolean isSuccessfulStart()
    {
        return successfulStart;
    }

    public boolean isForceDelete()
    {
        return forceDelete;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void setOS(String os)
    {
        this.os = os;
    }

    public void setMaster(Boolean master)
    {
        isMaster = master;
    }

    public void setData(Boolean data)
    {
        isData = data;
    }

    public void setIngest(Boolean ingest)
    {
        isIngest = ingest;
    }

    public void setRequireJre(Boolean requireJre)
    {
        this.requireJre = requireJre;
    }

    public void setTcpPort(int tcpPort)
    {
        this.tcpPort = tcpPort;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public void setRemoteProductIP(String remoteProductIP)
    {
        this.remoteProductIP = remoteProductIP;
    }

    public void setRemoteProductTcpPort(int remoteProductTcpPort)
    {
        this.remoteProductTcpPort = remoteProductTcpPort;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    public void setHeapSize(Float heapSize)
    {
        this.heapSize = heapSize;
    }

    public void setUpdateStatus(boolean updateStatus)
    {
        this.updateStatus = updateStatus;
    }

    public void setSuccessfulStart(boolean successfulStart)
    {
        this.successfulStart = successfulStart;
    }

    public void setForceDelete(boolean forceDelete)
    {
        this.forceDelete = forceDelete;
    }

    /**
     * The && short-circuits: when the STATUS write fails, STATUS_MSG is left untouched and the
     * method returns false. Here the status is stored as an int.
     */
    public boolean updateStatus(int status, String statusMessage)
    {
        return updateDB("NODE_NAME",nodeName, "STATUS", status) && updateDB("NODE_NAME",nodeName, "STATUS_MSG", statusMessage);
    }

    public boolean updateRunningStatus(String statusMessage)
    {
        return updateDB("NODE_NAME", nodeName, "STATUS_MSG", statusMessage);
    }

    public static boolean updateStatusByNodename(String nodeName, String status)
    {
        return updateDB("NODE_NAME", nodeName, "STATUS", status);
    }

    public static boolean updateColumnByNodeName(String nodeName, String columnName, String value)
    {
        return updateDB("NODE_NAME", nodeName, columnName, value);
    }
    
    /**
     * Looks up the host's non-master row, but writes IS_SUCCESSFUL by the given node name. The
     * write happens only when a row exists and its flag is not already set. The flag is stored as
     * the string "true".
     */
    public static void updateSuccessfulStartStatus(String hostName, String nodeName)
    {
        NodeConfiguration prop = NodeHandler.getNodeProperties(hostName);
        if (prop != null && !prop.isSuccessfulStart())
        {
            updateColumnByNodeName(nodeName, "IS_SUCCESSFUL", "true");
        }
    }
}
