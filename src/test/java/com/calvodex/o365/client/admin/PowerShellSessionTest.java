package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Testing a tenant's connection opens PowerShell sessions through the library that the DLL_LOADER parameter loads. */
class PowerShellSessionTest {

    private static JSONObject test(String password) throws Exception {
        return new JSONObject(ProgramRunning.get("/RestAPI/WC/Office365Settings?operation=testConnection&O365_ACCOUNT=fabrikam&ACCOUNT_NAME=admin@fabrikam.test&PASSWORD="
                + password + "&AZURE_ENVIRONMENT=AzureCloud&IS_UPDATE=false").body());
    }

    @Test
    void theTenantsAdminOpensASessionAndAWrongPasswordIsRefused() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(new JSONObject().put("organization", new JSONObject().put("name", "fabrikam").put("guid", "7d1c2b3a-0000-4000-8000-000000000001"))
                .put("admins", new JSONObject().put("admin@fabrikam.test", "Secret1")).put("mailboxes", new JSONArray()).toString());
        assertEquals("o365.o365_settings.add_tenant.connection_established", test("Secret1").getString("sSTATUS"));
        assertTrue(test("wrong").toString().contains("o365.admin.office_365_stgs.exception.invalid_username_password"));
    }
}
