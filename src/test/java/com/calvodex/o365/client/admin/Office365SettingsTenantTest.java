package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tenant added on the settings page with its admin's password: sign-in, PowerShell sessions and the app registered, all against the stand-in's tenant. */
class Office365SettingsTenantTest {

    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // a licence without AccountSkuId and a dynamic distribution group without ExternalDirectoryObjectId: records without a key
        tenant = ProgramRunning.writeTenant(new JSONObject(OMPTenantSignInTest.TENANT).put("subscribedSkus", new org.json.JSONArray("[{\"ActiveUnits\":3}]"))
                .put("objects", new JSONObject("{\"DynamicDistributionGroup\":[{\"DisplayName\":\"All\"}]}")).toString());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.removeTenant("ms365t.onmicrosoft.com", "o365reportgenerationdetails");
    }

    @Test
    void theAdminsPasswordAddsTheTenantWithARegisteredAppAndAWrongOneIsRefused() throws Exception {
        JSONObject refused = addAccount("Wrong!pass");
        assertEquals("Invalid username password", refused.getJSONObject("REST_API").getString("eSTATUS"), refused.toString());
        assertNull(ProgramRunning.value("select 1 from \"o365accountconfiguration\" where \"o365_account\" = ?", "ms365t.onmicrosoft.com"));

        JSONObject added = addAccount("Adm1n!pass");
        assertTrue(added.has("sSTATUS") && added.getBoolean("IS_GLOBAL_ADMIN"), added.toString());
        Object appId = ProgramRunning.value("select \"application_id\" from \"o365restapidetails\" d join \"o365accountconfiguration\" a on a.\"o365_account_id\" = d.\"o365_account_id\""
                + " where a.\"o365_account\" = ? and a.\"azure_ad_app_status\" = 'CREATED' and d.\"application_secret\" is not null", "ms365t.onmicrosoft.com");
        assertNotNull(appId);
        assertTrue(Files.readString(tenant).contains("\"appId\": \"" + appId + "\""));
        assertEquals("ms365t.example,ms365t.onmicrosoft.com", ProgramRunning.value("select string_agg(\"domain_name\", ',' order by \"domain_name\") from \"o365domains\" d"
                + " join \"o365accountconfiguration\" a on a.\"o365_account_id\" = d.\"o365_account_id\" where a.\"o365_account\" = ?", "ms365t.onmicrosoft.com"));
        // listed at once, without a restart, and its first reports run
        assertTrue(ProgramRunning.post("/RestAPI/WC/Office365Settings", "operation=getAccounts").body().contains("\"O365_ACCOUNT\":\"ms365t.onmicrosoft.com\""));
        String ran = "select 1 from \"o365reportgenerationdetails\" where \"o365_account_id\" = ? and \"status\" = 'SUCCESS'";
        for (int i = 0; i < 150 && ProgramRunning.value(ran, added.getLong("O365_ACCOUNT_ID")) == null; i++) {
            Thread.sleep(200);
        }
        assertNotNull(ProgramRunning.value(ran, added.getLong("O365_ACCOUNT_ID")));
        // the reports skip the records without a key and complete, so the tenant can be refreshed
        JSONObject refreshed = null;
        for (int i = 0; i < 60 && (refreshed == null || refreshed.has("eSTATUS")); i++) {
            Thread.sleep(500);
            refreshed = new JSONObject(ProgramRunning.post("/RestAPI/WC/Office365Settings", "operation=refreshAccount&O365_ACCOUNT_ID=" + added.getLong("O365_ACCOUNT_ID")).body());
        }
        assertTrue(refreshed.has("sSTATUS"), refreshed.toString());
    }

    private static JSONObject addAccount(String password) throws Exception {
        return ProgramRunning.addTenant("ms365t.onmicrosoft.com", password);
    }
}
