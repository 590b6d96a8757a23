package com.calvodex.o365.client.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HDTAuditActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void anUnknownTableAnswersAnEmptyModel() throws Exception {
        String details = java.net.URLEncoder.encode("{\"TABLE_NAME\":\"u04-no-such-table\",\"START_DATE\":0,\"END_DATE\":1}", "UTF-8");
        assertEquals("{}", ProgramRunning.get("/RestAPI/WC/HDTAudit?operation=getHDDAudit&REQUEST_DETAILS=" + details).body().trim());
    }
}
