/*
 * Checks that BackupNowServ, called with a domain id and a temp id, answers status -1 and leaves
 * out operationId when the running edition has no instant backup.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupNowServTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void refusesAnInstantBackupWithoutASubscriptionForIt() throws Exception {
        // the program runs as the free edition, which has no instant backup
        String req = URLEncoder.encode("{\"domainId\":9407,\"tempId\":\"t1\"}", StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(ProgramRunning.get("/BackupNowServ?req=" + req).body());
        assertEquals(-1, answer.getInt("status"));
        // The refused answer is expected to carry no operationId at all.
        assertFalse(answer.has("operationId"));
    }
}
