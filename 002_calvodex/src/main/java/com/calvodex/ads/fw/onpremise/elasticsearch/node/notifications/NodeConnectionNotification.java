package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESHealthCheckTask;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raises the notice that the server cannot reach Elasticsearch, or that the machine's IP differs
 * from the one Elasticsearch was set up with. The IP-change notice is raised once until the IP is
 * found unchanged again.
 */
public class NodeConnectionNotification {

    private static Logger logger = Logger.getLogger("ESLogger");

    private static boolean notifiedForIPChange = false;

    public static synchronized void setNotifiedForIPChange(boolean notified) {
        notifiedForIPChange = notified;
    }

    /**
     * notConnected true: the "not connected" notice; false: the "IP changed" notice, unless it was
     * already raised.
     */
    public static synchronized boolean sendNotification(boolean notConnected) {
        try {
            if (notConnected) {
                return ESHealthCheckTask.setESNotification("ES_NOT_CONNECTED", null);
            }
            if (notifiedForIPChange) {
                return false;
            }
            boolean sent = ESHealthCheckTask.setESNotification("ES_IP_CHANGED", null);
            notifiedForIPChange = sent;
            return sent;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while raising the Elasticsearch connection notice", e);
        }
        return false;
    }
}
