package com.calvodex.rmp.es.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.es.ESUtil;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shard and node figures of the node that es.sh starts. */
class ESNodeDetailsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theShardDetailsCarryThePrimaryCountAndThePercentageOfTheClusterHealth() throws Exception {
        JSONObject health = new JSONObject(EntityUtils.toString(ESUtil.getRestClient().performRequest("GET", "/_cluster/health", new Header[0]).getEntity()));
        JSONObject details = ESNodeDetails.getShardsDetails();
        assertEquals(health.getInt("active_primary_shards"), details.getInt("ActivePrimaryShards"));
        assertEquals(health.getInt("active_shards_percent_as_number"), details.getInt("ActiveShardsPercent"));
    }
}
