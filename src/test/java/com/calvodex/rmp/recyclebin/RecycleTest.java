/*
 * Registers one domain that has backup configured but admin_status 0 in both domain configuration
 * tables. It then posts a Recycle request for that domain and checks that the answer's status is
 * 0. clean removes both rows by the same id.
 */
package com.calvodex.rmp.recyclebin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Only the disabled-domain answer: recycling itself goes to Active Directory. */
class RecycleTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Both tables use domain id 9305, which is the d field of the request below.
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, ?, ?)", 9305L, "recycle.test", true);
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"admin_status\") values (?, ?, ?, ?)",
                9305L, "recycle.test", "recycle.test", 0);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = ?", 9305L);
        ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" = ?", 9305L);
    }

    @Test
    void aDisabledDomainIsAnsweredWithStatusZeroAndNothingIsRecycled() throws Exception {
        // data pairs each object's guid with a number, and parentGuid gives one parent guid; only
        // the status of the answer is checked.
        String req = "{\"d\":9305,\"data\":[[\"guid-1\",1]],\"parentGuid\":[\"parent-1\"]}";
        // The request goes as a form body, so the req value is URL-encoded just as it would be in
        // a query string.
        String body = ProgramRunning.post("/Recycle", "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body();
        assertEquals(0, new JSONObject(body.trim()).getInt("status"));
    }
}
