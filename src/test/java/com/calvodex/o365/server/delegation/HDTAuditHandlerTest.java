/*
 * Passes a technician-created audit to HDTAuditHandler.updateHDDAudit and checks that exactly one
 * row with that technician, that managed-on value and a set audit_time lands in
 * adshddauditdetails; cleanup deletes every row of that technician name.
 */
package com.calvodex.o365.server.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HDTAuditHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adshddauditdetails\" where \"technician_name\" = 'u13 technician'");
    }

    @Test
    void aTechnicianAuditIsStoredWithItsTechnicianAndTime() throws Exception {
        JSONObject audit = new JSONObject().put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN).put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED)
                .put("TECHNICIAN_NAME", "u13 technician").put("MANAGED_ON", "u13 user");
        HDTAuditHandler.updateHDDAudit(audit, true);
        // The count has to come back as a Long for the boxed 1L to equal it.
        assertEquals(1L, ProgramRunning.value("select count(*) from \"adshddauditdetails\" where \"technician_name\" = 'u13 technician'"
                + " and \"managed_on\" = 'u13 user' and \"audit_time\" is not null"));
    }
}
