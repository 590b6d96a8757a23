package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.json.JSONObject;

/**
 * Cluster and index settings that node management changes: the nodes whose shards are to be moved
 * away (allocation exclude list), replicas, index placement, data sharing and the disk watermark.
 */
public class ClusterConfigHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    public static String replica = "index.number_of_replicas";
    public static String indexRoutingAllocationRequire = "index.routing.allocation.require._name";

    private static final String EXCLUDE_SETTING = "cluster.routing.allocation.exclude._name";
    private static final String REBALANCE_SETTING = "cluster.routing.rebalance.enable";
    private static final int DEFAULT_DISK_WATERMARK = 85;

    private static File getExcludeFile() {
        String path = ESClusterUtil.getExcludeListFile();
        if (path == null || path.trim().isEmpty()) {
            path = ESUtils.esConfigPath + File.separator + "ADSFExcludedNodes.txt";
        }
        return new File(path);
    }

    private static synchronized Set<String> readExcludedNodes() {
        Set<String> nodes = new LinkedHashSet<>();
        File file = getExcludeFile();
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        nodes.add(line.trim());
                    }
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "Error while reading the excluded nodes", e);
            }
        }
        return nodes;
    }

    private static synchronized void writeExcludedNodes(Set<String> nodes) {
        File file = getExcludeFile();
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), new ArrayList<>(nodes), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while saving the excluded nodes", e);
        }
    }

    /**
     * Adds the node to the list of nodes to move shards away from; applied at once when
     * applyNow is set, else at the next applyRoutingAllocationExcludeSetting.
     */
    public static void addNodeTobeExcluded(String nodeName, boolean applyNow) {
        Set<String> nodes = readExcludedNodes();
        nodes.add(nodeName);
        writeExcludedNodes(nodes);
        if (applyNow) {
            applyRoutingAllocationExcludeSetting();
        }
    }

    public static void removeNodeTobeExcluded(String nodeName) {
        Set<String> nodes = readExcludedNodes();
        nodes.remove(nodeName);
        writeExcludedNodes(nodes);
    }

    /**
     * Sends the exclude list to the cluster, which then moves the shards off those nodes.
     */
    public static JSONObject applyRoutingAllocationExcludeSetting() {
        String value = String.join(",", readExcludedNodes());
        return putClusterSetting(EXCLUDE_SETTING, value.isEmpty() ? null : value);
    }

    /**
     * Lets the cluster spread shards over all nodes (true) or keep them where they are (false).
     */
    public static JSONObject updateDataSharing(boolean enable) {
        JSONObject response = putClusterSetting(REBALANCE_SETTING, enable ? "all" : "none");
        ESClusterUtil.updateSettingInDB("dataSharing", String.valueOf(enable));
        return response;
    }

    /**
     * Highest disk use in percent a node may reach when shards are moved to it.
     */
    public static int getEsDiskWatermark() {
        String value = ESClusterUtil.getSettingValue("diskWatermark");
        try {
            if (value != null && !value.trim().isEmpty()) {
                return Integer.parseInt(value.trim().replace("%", ""));
            }
        } catch (NumberFormatException e) {
            logger.info("Invalid disk watermark " + value);
        }
        return DEFAULT_DISK_WATERMARK;
    }

    public static JSONObject updateSettings(String settingName, String value, String indexName) {
        return updateSettings(settingName, value, indexName, true);
    }

    /**
     * Sets an index setting on the index (or "_all"); with updateInDB the value is also saved as
     * the cluster setting of the product (replica, indexRoutingAllocationRequire).
     */
    public static JSONObject updateSettings(String settingName, String value, String indexName, boolean updateInDB) {
        try {
            JSONObject body = new JSONObject().put(settingName, value);
            Request request = new Request("PUT", "/" + indexName + "/_settings");
            request.setEntity(new NStringEntity(body.toString(), ContentType.APPLICATION_JSON));
            ESHandler.getClient().getLowLevelClient().performRequest(request);
            if (updateInDB) {
                ESClusterUtil.updateSettingInDB(settingName.equals(replica) ? "replica" : "indexRoutingAllocationRequire", value);
            }
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating " + settingName + " of " + indexName, e);
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    private static JSONObject putClusterSetting(String settingName, String value) {
        try {
            JSONObject body = new JSONObject().put("persistent", new JSONObject().put(settingName, value == null ? JSONObject.NULL : value));
            Request request = new Request("PUT", "/_cluster/settings");
            request.setEntity(new NStringEntity(body.toString(), ContentType.APPLICATION_JSON));
            ESHandler.getClient().getLowLevelClient().performRequest(request);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating the cluster setting " + settingName, e);
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }
}
