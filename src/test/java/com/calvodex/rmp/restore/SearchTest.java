package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The object search answers a GET with the request in "req", as it answers a POST. */
class SearchTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aSearchInADomainWithoutBackupsAnswersAnEmptyList() throws Exception {
        String req = URLEncoder.encode("{\"filter\":{\"domain\":9106,\"backups\":[0],\"objectMask\":1,\"page\":0,\"pageSize\":10}}", StandardCharsets.UTF_8);
        assertEquals("[]", ProgramRunning.get("/Search?req=" + req).body().trim());
    }
}
