package com.calvodex.rmp.office365.configuration;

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

/**
 * Whether an Office 365 account has an operation running (a backup of status -1), and the test of an account with a
 * password that the tenant refuses.
 */
class TenantConfigurationClientTest {

    private static final long BUSY_ACCOUNT = 9860901L;
    private static final long IDLE_ACCOUNT = 9860902L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"rmpo365backupschedule\" (\"backup_id\", \"backup_schedule_name\", \"is_deleted\", \"o365_account_id\", \"status\") values (?, 'u05 status', false, ?, ?)";
        ProgramRunning.sql(insert, 9860901L, BUSY_ACCOUNT, -1);
        ProgramRunning.sql(insert, 9860902L, IDLE_ACCOUNT, 1);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpo365backupschedule\" where \"backup_id\" in (?, ?)", 9860901L, 9860902L);
    }

    private static String status(String req) throws Exception {
        return ProgramRunning.get("/TenantConfigurationClient.do?methodToCall=getRunningOperationStatus"
                + (req == null ? "" : "&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8))).body().trim();
    }

    @Test
    void anAccountWithARunningBackupIsBusyAndAnotherIsNot() throws Exception {
        assertTrue(new JSONObject(status("{\"O365_ACCOUNT_ID\":" + BUSY_ACCOUNT + "}")).getBoolean("status"));
        assertFalse(new JSONObject(status("{\"O365_ACCOUNT_ID\":" + IDLE_ACCOUNT + "}")).getBoolean("status"));
    }

    @Test
    void aRequestWithoutReqGetsNoAnswer() throws Exception {
        assertEquals("", status(null));
    }

    @Test
    void aPasswordThatTheTenantRefusesGetsTheLogInError() throws Exception {
        String org = "pw" + System.nanoTime();
        ProgramRunning.writeTenant(new JSONObject().put("organization", new JSONObject().put("name", org).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + org + ".test", "Secret1")).toString());
        String req = new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + org + ".test").put("PASSWORD", "Wrong1")
                .put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1).toString();
        JSONObject answer = new JSONObject(ProgramRunning.get("/TenantConfigurationClient.do?methodToCall=testConnection&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        assertFalse(answer.getBoolean("isSuccessful"));
        assertEquals("Authentication failed", answer.getString("errorMsg"));
    }

    @Test
    void aPasswordThatComesEncodedInTheRequestIsDecodedForTheLogIn() throws Exception {
        String org = "pe" + System.nanoTime();
        ProgramRunning.writeTenant(new JSONObject().put("organization", new JSONObject().put("name", org).put("guid", java.util.UUID.randomUUID().toString()))
                .put("admins", new JSONObject().put("admin@" + org + ".test", "Secret&1")).toString());
        String password = URLEncoder.encode(URLEncoder.encode("Secret&1", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String req = new JSONObject().put("O365_ACCOUNT", "").put("ACCOUNT_NAME", "admin%40" + org + ".test").put("PASSWORD", password)
                .put("AZURE_ENVIRONMENT", 0).put("GRANT_IMPERSONATION", false).put("EXCHANGE_TYPE", 1).toString();
        JSONObject answer = new JSONObject(ProgramRunning.get("/TenantConfigurationClient.do?methodToCall=testConnection&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        assertTrue(answer.getBoolean("isSuccessful"), answer.toString());
    }
}
