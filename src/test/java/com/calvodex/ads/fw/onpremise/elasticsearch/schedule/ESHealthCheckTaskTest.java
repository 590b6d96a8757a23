/*
 * Inserts an active node whose host cannot be reached and makes the Elasticsearch health schedule
 * due now. It then polls the node's status until the engine's run changes it, and expects the
 * inactive status.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ads framework's Elasticsearch health task, run by the engine from its shipped schedule, marks a node that is not live inactive. */
class ESHealthCheckTaskTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aNodeThatIsNotLiveBecomesInactive() throws Exception {
        // A host under .invalid never resolves, so the health check cannot find this node live.
        ProgramRunning.sql("insert into \"adsesnodedetails\" (\"node_name\", \"host_name\", \"status\", \"notified_for_status\", \"notified_for_storage\") "
                + "values ('TEST-GHOST-NODE', 'ghost.invalid', 'ads.elasticsearch.node.active', false, false)");
        // Setting schedule_time to now() makes the engine run the health task at its next poll
        // instead of at its shipped interval.
        ProgramRunning.sql("update \"task_input\" set \"schedule_time\" = now() where \"schedule_id\" = "
                + "(select \"schedule_id\" from \"schedule\" where \"schedule_name\" = 'ESHealthCheckSchedule')");
        String query = "select \"status\" from \"adsesnodedetails\" where \"node_name\" = 'TEST-GHOST-NODE'";
        long end = System.currentTimeMillis() + 60_000;
        // The status is polled every 500 ms while it is still active, for at most 60 seconds. Any
        // other value, including none, ends the wait and is then judged by the assertion.
        while ("ads.elasticsearch.node.active".equals(ProgramRunning.value(query)) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("ads.elasticsearch.node.inactive", ProgramRunning.value(query));
    }
}
