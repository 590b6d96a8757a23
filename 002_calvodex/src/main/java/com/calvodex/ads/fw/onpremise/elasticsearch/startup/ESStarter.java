package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.logging.Logger;

/**
 * Reloads the Elasticsearch settings and the client built from them.
 */
public class ESStarter {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Reads the properties file again, so that values saved since (ports, host) are used.
     */
    public static void reloadESProperties() {
        ESUtils.esProperties = ESUtils.loadProperties(ESUtils.esPropertiesFilePath);
        logger.fine("Elasticsearch properties reloaded from " + ESUtils.esPropertiesFilePath);
    }

    /**
     * Replaces the client by a new one built from the current settings.
     */
    public static void refreshClientConnection() {
        ESHandler.init();
    }
}
