package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.logging.Logger;

/**
 * Connection and restart of the product's Elasticsearch node, used by the health check and the
 * cluster tasks.
 */
public class ESStartupHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * True when the node answers through the current client; the client is not rebuilt.
     */
    public static boolean testClientConnection() {
        return ESHandler.ping();
    }

    public static boolean isESRunning() {
        return ESHandler.ping();
    }

    /**
     * Rebuilds the client from the current settings and throws when the node still does not answer.
     */
    public static void connectClient() throws Exception {
        ESHandler.init();
        if (!ESHandler.ping()) {
            throw new Exception("Elasticsearch is not reachable");
        }
        logger.info("Elasticsearch client connected");
    }

    /**
     * Stops the local node, starts it again and reconnects the client.
     */
    public static boolean restartES() {
        logger.info("Restarting Elasticsearch");
        ESHandler.stopElasticsearch(false);
        boolean started = ESHandler.startESNode();
        ESHandler.init();
        return started;
    }
}
