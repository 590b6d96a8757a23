package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection settings of the local node, read from the Elasticsearch properties file: the host and
 * the HTTP and transport ports, and whether this product shares its parent product's cluster.
 */
public class ESConfiguration {

    private static Logger logger = Logger.getLogger("ESLogger");

    private final String host;
    private final int httpPort;
    private final int tcpPort;

    public ESConfiguration() {
        String ip = ESUtils.getESProperty("node.local.ip");
        this.host = (ip == null || ip.trim().isEmpty()) ? "localhost" : ip.trim();
        this.httpPort = ESUtils.getHttpPort();
        String tcp = ESUtils.getESProperty("node.transport.local.port");
        this.tcpPort = tcp != null ? Integer.parseInt(tcp.trim()) : 9300;
    }

    public String getHost() {
        return host;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * Asked of the parent product each time, since integration can change while the server runs.
     */
    public boolean isIntegrated() {
        try {
            return ESClusterUtil.isIntegratedWithParentProduct();
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not read the integration state", e);
            return false;
        }
    }
}
