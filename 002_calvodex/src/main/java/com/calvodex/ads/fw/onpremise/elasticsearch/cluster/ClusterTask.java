/*
 * Wraps a ClusterHandler.Action as a Runnable so it can run on an executor. run sends
 * START_CLUSTER and STOP_CLUSTER to the cluster-wide methods in ClusterActions and RESTARTES to
 * ESStartupHandler. Every other action goes to ClusterActions.executeAction with the stored node
 * configuration.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterTask implements Runnable {

    static Logger logger = Logger.getLogger("ESLogger");
    private ClusterHandler.Action action;

    private NodeConfiguration prop;

    private boolean overrideBundleCheck;

    private boolean deleteSearchguardIndex = false;

        public ClusterTask(ClusterHandler.Action action, NodeConfiguration prop) {
            this.action = action;
            this.prop = prop;
        }

    /**
     * Constructors without a NodeConfiguration leave prop null. Only cluster-level actions can use
     * such a task, because executeAction reads prop.getOS() first, and a null prop ends in a
     * logged NullPointerException.
     */
    public ClusterTask(ClusterHandler.Action action, boolean overrideBundleCheck) {
        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
    }

    public ClusterTask(ClusterHandler.Action action, boolean overrideBundleCheck, boolean deleteSearchguardIndex) {

        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
        this.deleteSearchguardIndex = deleteSearchguardIndex;
    }

    public ClusterTask (ClusterHandler.Action action){
        this.action = action;
    }

    public ClusterTask (String action){
        this.action = ClusterHandler.Action.getAction(action);
    }

    @Override
    public void run() {

        try {

            switch (action) {

                case START_CLUSTER:
                    ClusterActions.startCluster();
                    break;

                case STOP_CLUSTER:
                    ClusterActions.stopCluster();
                    break;

                case RESTART:
                    ClusterActions.executeAction(ClusterHandler.Action.RESTART, prop);
                    break;

                case RESTARTES:
                    ESStartupHandler.restartES();
                    break;

                default:
                    ClusterActions.executeAction(action, prop);
                    break;

            }
        }
        catch (Exception ex) {
            // Exceptions are logged at INFO and swallowed, so the executor thread survives and the
            // submitter gets no failure signal.
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
    }

}
