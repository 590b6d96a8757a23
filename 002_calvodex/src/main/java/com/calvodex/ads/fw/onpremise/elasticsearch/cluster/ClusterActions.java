/*
 * Routes node-level actions to an OS-specific handler and queues start or stop work for every
 * stored node or a filtered subset of them. executeAction picks a Windows or Linux handler from
 * the node configuration's OS value. It dispatches one action on that handler and returns the
 * handler's JSON result. The start, stop and restart helpers all funnel into startOrStopCluster.
 * That method reads every ADSESNodeDetails row, selects rows by a node-name substring, and submits
 * one ClusterTask per selected row to a shared single-thread executor, so queued tasks run one at
 * a time in submission order.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.BaseOSHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.LinuxHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.WindowsHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ClusterActions {

    public static Logger logger = Logger.getLogger("ESLogger");

    /**
     * One worker thread shared by all callers: tasks run one after another, never in parallel, and
     * the submitting thread does not wait for them.
     */
    public static ExecutorService esaction = Executors.newSingleThreadExecutor();

    /**
     * Returns the handler's JSON response; a DELETE whose data removal fails without force breaks
     * out of the switch and yields null.
     */
    public static JSONObject executeAction(ClusterHandler.Action action, NodeConfiguration prop) throws Exception
    {
        BaseOSHandler esHandler;
        // The match is case-sensitive, so any other value, including null, selects the Linux
        // handler.
        if ("WINDOWS".equals(prop.getOS())) {
            esHandler = new WindowsHandler();
        }
        else {
            esHandler = new LinuxHandler();
        }

        switch (action) {
            case EDIT_CONFIGURATION :
                return esHandler.editConfiguration(prop);

            case ADD_NODE :
                // On a validation failure the message is recorded as the node's running status,
                // and the validation response is returned without calling addNode.
                JSONObject validationResponse = ESClusterUtil.validateProperties(prop, esHandler);
                if(!validationResponse.getString("STATUS").equals("Success")) {
                    prop.updateRunningStatus(validationResponse.getString("MESSAGE"));
                    return validationResponse;
                } else {
                    return esHandler.addNode(prop);
                }

            case DELETE :
                // The || still calls removeDataFromNode first, so a forced delete attempts data
                // removal before deleting regardless of its outcome.
                if(ESClusterUtil.removeDataFromNode(prop.getHostName(),prop.getNodeName(),prop.getProductName()) || prop.isForceDelete())
                {
                    return esHandler.deleteNode(prop);
                }
                else
                {
                    // When removal failed, the node is taken off the to-be-excluded list, the
                    // routing allocation exclude setting is applied again, and the removal error
                    // becomes the node's status.
                    ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());
                    ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
                    prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                }
                break;

            case START :
                return esHandler.startServerFun(prop);

            case STOP :
                return esHandler.stopServerFun(prop);

            case UPDATE_STATIC_SETTING :
                return esHandler.updateStaticSettings(prop);

            case RETRY:
                return esHandler.retryInstallation(prop);

            case RESTART:
                // The stop response is discarded; only the start response is returned.
                esHandler.stopServerFun(prop);
                return esHandler.startServerFun(prop);

            case REVERT:
                return esHandler.revert(prop);

            // Unlike DELETE, this skips data removal and the force check entirely.
            case DELETE_NOW :
                return esHandler.deleteNode(prop);
        }
        return null;
    }

    public static Boolean startCluster () throws Exception
    {
        // An empty tag means no filter, so every stored node is selected.
        return  startOrStopCluster("",true);
    }
    public static Boolean startCluster (String productTagName) throws Exception
    {
        return  startOrStopCluster(productTagName,true);
    }


    public static Boolean stopCluster () throws Exception
    {
       return startOrStopCluster("",false) ;
    }

    public static Boolean stopCluster (String productTagName) throws Exception
    {
         return startOrStopCluster(productTagName,false);
    }

    /**
     * The Boolean results of stop and start are not checked, and both only queue tasks; the stop
     * tasks are queued first, so the single worker runs them before the start tasks.
     */
    public static Boolean restartCluster()
    {
        try {
            stopCluster("");
            startCluster("");
            return true;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return false;
    }
    public static Boolean restartCluster(String productTagName)
    {
        try {
            stopCluster(productTagName);
            startCluster(productTagName);
            return true;
        }
        catch(Exception e)
        {
           logger.log(Level.INFO, e.getMessage(),e);
        }
        return false;
    }

    /**
     * Returns false only if reading or iterating the node table throws; a failure submitting one
     * task is logged and the loop goes on. An empty table queues nothing and returns true. A true
     * result means tasks were queued, not that the nodes started or stopped.
     */
    public static Boolean startOrStopCluster(String productTagName, Boolean toStart) throws Exception
    {

        try
        {
            DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", (Criteria)null);
            Iterator itr = dataObj.getRows("ADSESNodeDetails");
            NodeConfiguration prop = null;

            while(itr.hasNext())
            {
                Row row = (Row) itr.next();


                boolean flag = false;

                // A null column value makes toString throw, which the outer catch turns into a
                // false return and skips the remaining rows.
                String nodeName = row.get("NODE_NAME").toString();
                String hostName = row.get("HOST_NAME").toString();


                if(productTagName.equals(""))
                {
                    //none is selected
                    //consider all nodes , but take the hostname

                    prop = NodeHandler.getNodeProperties(hostName);
                    flag = true;
                }
                else if (nodeName.contains(productTagName))
                {
                    // contains is a substring test, so tag "es" selects every node whose name
                    // includes "es"; properties are looked up by host name.
                    prop = NodeHandler.getNodeProperties(hostName);
                    flag = true;
                }


                if(flag)
                {
                    try
                    {

                        esaction.execute(new ClusterTask(toStart ? ClusterHandler.Action.START : ClusterHandler.Action.STOP, prop));

                    }
                    catch (Exception exp)
                    {
                        logger.log(Level.INFO, exp.getMessage(),exp);
                    }
                }

            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(),e);
            return false;
        }
        return true;
    }


}
