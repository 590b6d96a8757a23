package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Office365SettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\", \"azure_ad_app_status\") values (?, ?, true, 'SUCCESS')",
                9840101L, "u03-tenant.test");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", 9840101L);
    }

    @Test
    void listsTheManagedTenantWithItsAppStatus() throws Exception {
        // the license check at program start (O365Service, in its own thread) may change LICENSE_STATUS; set it again
        ProgramRunning.sql("update \"o365accountconfiguration\" set \"license_status\" = true where \"o365_account_id\" = ?", 9840101L);
        JSONArray accounts = new JSONArray(ProgramRunning.get("/RestAPI/WC/Office365Settings?operation=getAccounts").body());
        JSONObject mine = null;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID") == 9840101L) {
                mine = accounts.getJSONObject(i);
            }
        }
        assertNotNull(mine, accounts.toString());
        assertEquals("u03-tenant.test", mine.getString("CLIENT_VALUE"));
        assertEquals(9840101L, mine.getLong("SERVER_VALUE"));
        assertTrue(mine.getBoolean("AZURE_AD_APP_ENABLED"));
    }

    @Test
    void deletingWithoutAnAccountIdAnswersAnErrorAndDeletesNothing() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Office365Settings", "operation=deleteAccount").body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(status.has("sSTATUS"));
    }

    @Test
    void updatingTheUriWithoutAnAccountIdAnswersAnError() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Office365Settings", "operation=updateURISettings").body());
        assertTrue(status.has("eSTATUS"), status.toString());
        assertFalse(status.has("sSTATUS"));
    }

    @Test
    void theUriSettingsListOneEntryPerManagedTenantAlsoWhenThereIsNone() throws Exception {
        ProgramRunning.sql("update \"o365accountconfiguration\" set \"license_status\" = false where \"o365_account_id\" = ?", 9840101L);
        JSONObject uris = new JSONObject(ProgramRunning.get("/RestAPI/WC/Office365Settings?operation=getURISettings").body());
        long managed = ((Number) ProgramRunning.value("select count(*) from \"o365accountconfiguration\" where \"license_status\"")).longValue();
        assertEquals(managed, uris.getJSONArray("O365_ACCOUNTS").length(), uris.toString());
    }

    @Test
    void theInternetCheckReadsTheConnectTestPage() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.get("/RestAPI/WC/Office365Settings?operation=getInternetStatus").body());
        assertTrue(status.getBoolean("HAS_INTERNET_CONNECTION"), status.toString());
    }
}
