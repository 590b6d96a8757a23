package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HVRestoreClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"host_name\", \"is_deleted\", \"username\", \"password\") values (?, ?, ?, ?)", "hv1.restore.test", false, "CORP\\hvadmin", "pw1");
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"host_name\", \"is_deleted\", \"username\", \"password\") values (?, ?, ?, ?)", "hv3.restore.test", false, "hvlocal", "pw3");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"host_name\" in (?, ?)", "hv1.restore.test", "hv3.restore.test");
    }

    private static JSONObject check(String host) throws Exception {
        String req = URLEncoder.encode("{\"desHostName\":\"" + host + "\"}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/HVRestoreClient.do?methodToCall=checkDBForUsername&req=" + req).body());
    }

    @Test
    void checkDBForUsernameAnswersTheStoredCredentialsSplitIntoDomainAndUser() throws Exception {
        JSONObject answer = check("hv1.restore.test");
        assertTrue(answer.getBoolean("isPresent"));
        assertEquals("CORP", answer.getJSONObject("credentials").getString("DOMAINNAME"));
        assertEquals("hvadmin", answer.getJSONObject("credentials").getString("USERNAME"));
        assertEquals("pw1", answer.getJSONObject("credentials").getString("PASSWORD"));
    }

    @Test
    void aLocalAccountWithoutDomainIsTheHostsOwnAccount() throws Exception {
        JSONObject answer = check("hv3.restore.test");
        assertTrue(answer.getBoolean("isPresent"));
        assertEquals("hv3.restore.test\\hvlocal", answer.getJSONObject("credentials").getString("DOMAINNAME") + "\\" + answer.getJSONObject("credentials").getString("USERNAME"));
    }

    @Test
    void anUnknownHostHasNoCredentials() throws Exception {
        assertFalse(check("hv2.restore.test").getBoolean("isPresent"));
    }
}
