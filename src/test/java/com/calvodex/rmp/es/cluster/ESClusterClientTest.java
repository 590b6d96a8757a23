package com.calvodex.rmp.es.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.es.node.NodeConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The answers without Elasticsearch: a request that is not JSON gets no answer; settings and the local node come from the database. */
class ESClusterClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aRequestWithoutReqIsAnsweredWithAnEmptyBody() throws Exception {
        assertEquals("", ProgramRunning.get("/ESClusterClient.do?methodToCall=getConfiguredNodes").body().trim());
    }

    @Test
    void notificationSettingsAreSavedAndReadBack() throws Exception {
        String req = URLEncoder.encode("{\"storageValueForAlert\":\"91\"}", StandardCharsets.UTF_8);
        assertEquals("{\"status\":true}", ProgramRunning.get("/ESClusterClient.do?methodToCall=updateNotificationSettings&req=" + req).body().trim());
        JSONObject settings = new JSONObject(ProgramRunning.get("/ESClusterClient.do?methodToCall=getClusterSettings").body());
        assertEquals("91", settings.getString("storageValueForAlert"));
        assertEquals(3, settings.length());
    }

    @Test
    void aNodeWithTheDefaultTransportPortIsCheckedOnPort9300() {
        // 9300 is the transport port of the node that es.sh starts
        NodeConfiguration node = new NodeConfiguration("127.0.0.1", "RMP-NODE2", "", "", "Windows", "", "C:\\elasticsearch\\", "default", 2F);
        assertFalse(ESClusterUtil.isRemotePortAvailable(node));
    }

    @Test
    void theLocalNodeIsListedWithItsHeap() throws Exception {
        String req = URLEncoder.encode("{\"includeDeleted\":false}", StandardCharsets.UTF_8);
        JSONObject nodes = new JSONObject(ProgramRunning.get("/ESClusterClient.do?methodToCall=getESRepositories&req=" + req).body());
        JSONObject local = nodes.getJSONObject(nodes.keys().next());
        assertEquals("RMP-NODE1", local.getString("NODE_NAME"));
        assertEquals("1.0", local.getString("JVM_HEAP_SIZE"));
    }
}
