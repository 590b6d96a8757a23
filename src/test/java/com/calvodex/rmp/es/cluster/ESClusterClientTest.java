package com.calvodex.rmp.es.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Only the answer without Elasticsearch: a request that is not JSON gets no answer. */
class ESClusterClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aRequestWithoutReqIsAnsweredWithAnEmptyBody() throws Exception {
        assertEquals("", ProgramRunning.get("/ESClusterClient.do?methodToCall=getConfiguredNodes").body().trim());
    }
}
