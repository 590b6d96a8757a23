package com.calvodex.rmp.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.time.Duration;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The node that es.sh starts (ES/config/elasticsearch.yml): the rmp client reaches it at start. */
class ESUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theClientReachesTheNodeAndTheMailboxTemplatesStand() {
        assertTimeoutPreemptively(Duration.ofMinutes(2), () -> {
            assertEquals("RMP-CLUSTER", ESUtil.getRestHighLevelClient().info(RequestOptions.DEFAULT).getClusterName().value());
            assertTrue(ESIndexer.waitForTemplateIndexing("o365mailbox"));
        });
    }

    @Test
    void aClientAskedForWhileTheIpIsUnchangedLeavesALaterIpChangeToBeNotified() {
        assertTimeoutPreemptively(Duration.ofMinutes(2), () -> ESUtil.getRestClient());
        assertFalse(ESUtil.notifiedForIPChange.get());
    }

    @Test
    void waitingForABatchStillInFlightEndsWhenItFinishes() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            ESIndexer.BulkProcessorListener listener = new ESIndexer.BulkProcessorListener("test");
            BulkRequest batch = new BulkRequest();
            listener.beforeBulk(1, batch);
            Thread waiter = new Thread(listener::waitForCompletion);
            waiter.setDaemon(true);
            waiter.start();
            Thread.sleep(200);
            listener.afterBulk(1, batch, new BulkResponse(new BulkItemResponse[0], 0));
            waiter.join();
        });
    }
}
