package com.calvodex.rmp.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.ProgramRunning;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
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

    @Test
    void aNodeStartedWithoutALogRunsOnHoweverMuchItWrites() throws Exception {
        assumeTrue(System.getenv("JAVA_HOME") != null, "the node is started with the JAVA_HOME of this process");
        Path bin = Files.createTempDirectory("esbin");
        Path script = Files.writeString(bin.resolve("node.sh"), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' a\nhead -c 200000 /dev/zero | tr '\\0' b >&2\nexit 3\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        Method execute = ESUtil.class.getDeclaredMethod("execute", String.class, String.class, ArrayList.class, boolean.class);
        execute.setAccessible(true);
        Process node = (Process) execute.invoke(null, bin.toString(), "node.sh", new ArrayList<String>(), false);
        assertTrue(node.waitFor(30, TimeUnit.SECONDS));
        assertEquals(3, node.exitValue());
    }
}
