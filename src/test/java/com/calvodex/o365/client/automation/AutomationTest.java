package com.calvodex.o365.client.automation;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutomationTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String sql = "insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\", \"password\") values (?, ?, ?, ?, ?)";
        ProgramRunning.sql(sql, 9202101L, "managed02.onmicrosoft.com", "managed02", true, "tenantsecret");
        ProgramRunning.sql(sql, 9202102L, "unmanaged02.onmicrosoft.com", "unmanaged02", false, "tenantsecret");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" in (?, ?)", 9202101L, 9202102L);
    }

    @Test
    void theAdminGetsEveryManagedTenantWithoutItsPassword() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Automation?operation=getAccounts&MODULE=AUTOMATION").body());
        JSONArray accounts = answer.getJSONArray("AUTOMATION_ACCOUNTS");
        JSONObject managed = null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            assertNotEquals(9202102L, account.optLong("O365_ACCOUNT_ID"), "a tenant without licence is not offered");
            if (account.optLong("O365_ACCOUNT_ID") == 9202101L) {
                managed = account;
            }
        }
        assertNotNull(managed, answer.toString());
        assertEquals("managed02.onmicrosoft.com", managed.getString("CLIENT_VALUE"));
        assertFalse(managed.has("PASSWORD"));
    }
}
