/*
 * Keeps one shared REST client for the cluster and turns REST answers into the JSON shapes and
 * routing objects that node management reads, and also starts and stops the local node process.
 * The client is built lazily by getClient or rebuilt by init, and every read or swap of it happens
 * under CLIENT_LOCK. The query methods send requests through getJSON and copy the fields they need
 * under upper-case keys. Failures are logged and returned as null, empty or false rather than
 * thrown. startESNode polls ping until the node answers, and stopElasticsearch ends the process
 * named in the pid file that the start wrote.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.routing.RecoverySource;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.UnassignedInfo;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.index.shard.ShardId;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the client of the product's Elasticsearch cluster and answers the questions the node and
 * cluster management asks of it (nodes, shards, routing), and starts or stops the local node.
 * The client is built from the host and HTTP port of the Elasticsearch properties file
 * (node.local.ip, node.http.local.port), localhost when no host is set.
 */
public class ESHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Guards every read and write of client; init called from getClient takes the same monitor
     * again, which Java allows because monitors are reentrant.
     */
    private static final Object CLIENT_LOCK = new Object();
    /**
     * Null until the first getClient or init, and again after closeClient.
     */
    private static RestHighLevelClient client = null;

    /**
     * Builds a new client from the current settings; the previous client, if any, is closed.
     */
    public static void init() {
        // The new client is assigned before the old one is closed, so getClient under the lock
        // never hands out the closed client.
        synchronized (CLIENT_LOCK) {
            RestHighLevelClient old = client;
            ESConfiguration config = new ESConfiguration();
            // The seconds setting becomes milliseconds for both the connect and the socket
            // timeout, e.g. 30 gives 30000.
            final int timeout = ESUtils.timeoutInSeconds * 1000;
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(config.getHost(), config.getHttpPort(), "http"))
                    .setRequestConfigCallback(builder -> builder.setConnectTimeout(timeout).setSocketTimeout(timeout)));
            logger.info("Elasticsearch client initialized for " + config.getHost() + ":" + config.getHttpPort());
            closeClient(old);
        }
    }

    public static RestHighLevelClient getClient() {
        synchronized (CLIENT_LOCK) {
            // Lazy creation: the first caller builds the client from the current properties file.
            if (client == null) {
                init();
            }
            return client;
        }
    }

    public static void closeClient() {
        synchronized (CLIENT_LOCK) {
            // Setting the field to null makes the next getClient build a fresh client instead of
            // returning the closed one.
            closeClient(client);
            client = null;
        }
    }

    /**
     * A failure while closing is only logged, so init still finishes with the new client in place.
     */
    private static void closeClient(RestHighLevelClient toClose) {
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException e) {
                logger.log(Level.INFO, "Error while closing the Elasticsearch client", e);
            }
        }
    }

    /**
     * True when the cluster answers a ping.
     */
    public static boolean ping() {
        try {
            // Any exception, including an unreachable host, counts as no answer; startESNode
            // relies on this while the node is still coming up.
            return getClient().ping(RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.log(Level.FINE, "Elasticsearch ping failed", e);
            return false;
        }
    }

    /**
     * Reads the whole body as UTF-8 and parses a JSONArray when the trimmed text starts with "["
     * (as the _cat endpoints do with format=json), else a JSONObject. Callers cast to the type
     * they expect, so a different shape ends in their catch blocks.
     */
    private static Object getJSON(String method, String endpoint) throws IOException {
        Response response = getClient().getLowLevelClient().performRequest(new Request(method, endpoint));
        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
    }

    /**
     * Shard counts of the cluster health: ACTIVE_PRIMARY_SHARDS, ACTIVE_SHARDS, RELOCATING_SHARDS,
     * INITIALIZING_SHARDS, UNASSIGNED_SHARDS, DELAYED_UNASSIGNED_SHARDS and TOTAL_SHARDS (all
     * shards that should exist). Null when the cluster cannot be reached.
     */
    public static JSONObject getShardDetails() {
        try {
            JSONObject health = (JSONObject) getJSON("GET", "/_cluster/health");
            JSONObject details = new JSONObject();
            details.put("CLUSTER_STATUS", health.optString("status"));
            details.put("ACTIVE_PRIMARY_SHARDS", health.getInt("active_primary_shards"));
            details.put("ACTIVE_SHARDS", health.getInt("active_shards"));
            details.put("RELOCATING_SHARDS", health.getInt("relocating_shards"));
            details.put("INITIALIZING_SHARDS", health.getInt("initializing_shards"));
            details.put("UNASSIGNED_SHARDS", health.getInt("unassigned_shards"));
            details.put("DELAYED_UNASSIGNED_SHARDS", health.getInt("delayed_unassigned_shards"));
            // Relocating shards are not added. For example 10 active, 2 initializing and 3
            // unassigned give 15.
            details.put("TOTAL_SHARDS", health.getInt("active_shards") + health.getInt("initializing_shards") + health.getInt("unassigned_shards"));
            return details;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the shard details", e);
            // The exception is logged and passed to ESUtils.handleIOReactorStoppedException, and
            // the method then returns null.
            ESUtils.handleIOReactorStoppedException(e);
        }
        return null;
    }

    /**
     * Number of shard copies held by the node with this id, or of the index with this name. Null
     * when the cluster cannot be reached.
     */
    public static Integer getShardCount(String nodeIdOrIndex) {
        if (nodeIdOrIndex == null) {
            return null;
        }
        try {
            // Each row is one shard copy, primary or replica, and id is the node holding it. An
            // unassigned copy has no node id, so it can only match through its index name.
            JSONArray shards = (JSONArray) getJSON("GET", "/_cat/shards?format=json&h=index,shard,prirep,state,id");
            int count = 0;
            for (int i = 0; i < shards.length(); i++) {
                JSONObject shard = shards.getJSONObject(i);
                // A copy counts when either column matches. For example, an index with 2 primaries
                // and 1 replica each has 4 rows and gives 4.
                if (nodeIdOrIndex.equals(shard.optString("id")) || nodeIdOrIndex.equals(shard.optString("index"))) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while counting shards of " + nodeIdOrIndex, e);
        }
        return null;
    }

    /**
     * One entry per live node: NODE_ID, NODE_NAME (and NODENAME), HOSTNAME_ATTR, IP, IS_MASTER,
     * STATUS, DOCUMENTS_SIZE (in KB), TOTAL and AVAILABLE disk (in MB). Empty when the cluster
     * cannot be reached.
     */
    public static JSONArray getAllNodeDetails() {
        JSONArray nodeDetails = new JSONArray();
        try {
            String masterId = null;
            // The list holds the elected master. When it is empty masterId stays null and every
            // node gets IS_MASTER false.
            Object master = getJSON("GET", "/_cat/master?format=json&h=id");
            if (master instanceof JSONArray && ((JSONArray) master).length() > 0) {
                masterId = ((JSONArray) master).getJSONObject(0).optString("id", null);
            }
            // Only the fs and indices statistics are asked for, which hold the disk and store
            // sizes read below.
            JSONObject nodes = ((JSONObject) getJSON("GET", "/_nodes/stats/fs,indices")).getJSONObject("nodes");
            Iterator<String> ids = nodes.keys();
            while (ids.hasNext()) {
                String nodeId = ids.next();
                JSONObject stats = nodes.getJSONObject(nodeId);
                JSONObject node = new JSONObject();
                node.put("NODE_ID", nodeId);
                node.put("NODE_NAME", stats.getString("name"));
                node.put("NODENAME", stats.getString("name"));
                node.put("HOSTNAME_ATTR", stats.optString("host"));
                node.put("IP", stats.optString("ip"));
                node.put("IS_MASTER", nodeId.equals(masterId));
                // Only nodes present in the stats answer are listed, so every entry carries the
                // active status key.
                node.put("STATUS", "ads.elasticsearch.node.active");
                long storeBytes = stats.getJSONObject("indices").getJSONObject("store").getLong("size_in_bytes");
                JSONObject fsTotal = stats.getJSONObject("fs").getJSONObject("total");
                // Integer division truncates: 5242880 bytes give 5120 KB, and 1610612736 available
                // bytes give 1536 MB.
                node.put("DOCUMENTS_SIZE", storeBytes / 1024);
                node.put("TOTAL", fsTotal.getLong("total_in_bytes") / (1024 * 1024));
                node.put("AVAILABLE", fsTotal.getLong("available_in_bytes") / (1024 * 1024));
                nodeDetails.put(node);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the node details", e);
            // An exception partway through the loop leaves the nodes already added in the array,
            // so the result can be partial rather than empty.
            ESUtils.handleIOReactorStoppedException(e);
        }
        return nodeDetails;
    }

    /**
     * Node name to node id of every live node; empty when the cluster cannot be reached.
     */
    public static Map<String, String> getNodeIdMap() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject nodes = ((JSONObject) getJSON("GET", "/_nodes/_all")).getJSONObject("nodes");
            Iterator<String> ids = nodes.keys();
            while (ids.hasNext()) {
                String nodeId = ids.next();
                // If two nodes share a name, the one read later overwrites the earlier id.
                map.put(nodes.getJSONObject(nodeId).getString("name"), nodeId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the node ids", e);
        }
        return map;
    }

    /**
     * Writes every shard's data to disk (a synced flush where the cluster allows it), so a data
     * folder can be copied while the node is stopped.
     */
    public static boolean flushShards() {
        try {
            // Tries the synced flush first. Any exception falls through to a plain flush, and
            // false is returned only when both fail.
            getJSON("POST", "/_flush/synced");
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Synced flush failed, flushing", e);
        }
        try {
            getJSON("POST", "/_flush");
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while flushing shards", e);
        }
        return false;
    }

    public static boolean deleteIndex(String indexName) {
        try {
            // Returns false both when the cluster does not acknowledge the delete and when the
            // request throws, e.g. for a missing index.
            return getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting the index " + indexName, e);
        }
        return false;
    }

    /**
     * The shards that the cluster state routes to the node with this id. Null when the node is not
     * in the cluster or the cluster cannot be reached.
     */
    public static RoutingNode getRoutingNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        try {
            // Only the routing_nodes and nodes parts of the cluster state are fetched. A node id
            // absent from nodes gives null.
            JSONObject state = (JSONObject) getJSON("GET", "/_cluster/state/routing_nodes,nodes");
            JSONObject nodeInfo = state.getJSONObject("nodes").optJSONObject(nodeId);
            if (nodeInfo == null) {
                return null;
            }
            // The node is built with no attributes or roles and with the version of the client
            // library, not the node's own version.
            DiscoveryNode discoveryNode = new DiscoveryNode(nodeInfo.optString("name"), nodeId,
                    toTransportAddress(nodeInfo.optString("transport_address")), Collections.emptyMap(),
                    Collections.emptySet(), Version.CURRENT);
            List<ShardRouting> shards = new ArrayList<>();
            JSONArray routed = state.getJSONObject("routing_nodes").getJSONObject("nodes").optJSONArray(nodeId);
            for (int i = 0; routed != null && i < routed.length(); i++) {
                JSONObject shard = routed.getJSONObject(i);
                boolean primary = shard.getBoolean("primary");
                // Each routed copy is rebuilt by replaying state changes. It starts unassigned,
                // with an empty-store source for a primary and a peer source for a replica, and is
                // then initialized on this node.
                ShardRouting routing = ShardRouting.newUnassigned(
                        new ShardId(shard.getString("index"), "_na_", shard.getInt("shard")), primary,
                        primary ? RecoverySource.EmptyStoreRecoverySource.INSTANCE : RecoverySource.PeerRecoverySource.INSTANCE,
                        new UnassignedInfo(UnassignedInfo.Reason.INDEX_CREATED, "read from the cluster state"));
                JSONObject allocation = shard.optJSONObject("allocation_id");
                // Uses the allocation id when the state has one; -1 is passed as the expected
                // shard size.
                routing = routing.initialize(nodeId, allocation != null ? allocation.optString("id", null) : null, -1);
                // Any state other than INITIALIZING, such as STARTED or RELOCATING, is moved to
                // started.
                if (!"INITIALIZING".equals(shard.optString("state"))) {
                    routing = routing.moveToStarted();
                }
                shards.add(routing);
            }
            return new RoutingNode(nodeId, discoveryNode, shards.toArray(new ShardRouting[0]));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the routing of node " + nodeId, e);
        }
        return null;
    }

    private static TransportAddress toTransportAddress(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : "localhost";
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 9300;
        return new TransportAddress(InetAddress.getByName(host), port);
    }

    /**
     * Starts the local node from the Elasticsearch folder as a daemon writing its pid file, then
     * waits (up to the configured service start time) for the cluster to answer.
     */
    public static boolean startESNode() {
        // On Windows the script name gets .bat; elsewhere the path is used as it stands.
        String script = ESUtils.esActionFile + (ESUtils.isWindowsOS() ? ".bat" : "");
        File scriptFile = new File(script);
        if (!scriptFile.exists()) {
            logger.severe("Elasticsearch start script not found: " + script);
            return false;
        }
        try {
            // The -d and -p options run the node as a daemon and make it write its pid to
            // esPidFile, which stopElasticsearch reads later.
            ProcessBuilder builder = new ProcessBuilder(script, "-d", "-p", ESUtils.esPidFile);
            builder.directory(scriptFile.getParentFile());
            builder.redirectErrorStream(true);
            // Output is discarded so a full pipe cannot block the started process.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.start();
            // Pings about every 5 seconds until ES_SERVICE_WAITING milliseconds have passed, e.g.
            // 60000 gives about 12 tries.
            long waitUntil = System.currentTimeMillis() + ESUtils.ES_SERVICE_WAITING;
            while (System.currentTimeMillis() < waitUntil) {
                if (ping()) {
                    logger.info("Elasticsearch node started");
                    return true;
                }
                Thread.sleep(5000);
            }
            logger.severe("Elasticsearch node did not start within " + ESUtils.ES_SERVICE_WAITING + " ms");
        } catch (InterruptedException e) {
            // The interrupt flag is set again and the method returns false without waiting longer.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while starting the Elasticsearch node", e);
        }
        return false;
    }

    /**
     * Stops the local node through the pid it wrote at start; the client is closed too when
     * closeClient is set (at server shutdown).
     */
    public static boolean stopElasticsearch(boolean closeClient) {
        boolean stopped = false;
        try {
            File pidFile = new File(ESUtils.esPidFile);
            if (pidFile.exists()) {
                // The pid file holds the number as text; trim removes the trailing newline before
                // parsing.
                long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim());
                Optional<ProcessHandle> process = ProcessHandle.of(pid);
                if (process.isPresent()) {
                    // destroy asks for normal termination and reports whether the request was
                    // made. The wait that follows throws on timeout, which is only logged, so
                    // stopped can be true for a process still running.
                    stopped = process.get().destroy();
                    process.get().onExit().get(ESUtils.timeoutInSeconds, java.util.concurrent.TimeUnit.SECONDS);
                }
            } else {
                logger.info("No Elasticsearch pid file, node not started by this server");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while stopping Elasticsearch", e);
        } finally {
            // Runs in finally so the client is closed when asked even if reading the pid or
            // stopping the process failed.
            if (closeClient) {
                closeClient();
            }
        }
        return stopped;
    }
}
