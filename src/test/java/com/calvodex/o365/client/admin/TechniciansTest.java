package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TechniciansTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\", \"password\") values (?, ?, ?, ?)",
                9202601L, "tech02.onmicrosoft.com", true, "tenantsecret");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", 9202601L);
    }

    @Test
    void theSettingsOfferTheRolesAndTheTenantsWithoutPasswords() throws Exception {
        JSONObject model = new JSONObject(ProgramRunning.get("/RestAPI/WC/Technician?operation=getTechnicianSettings").body());
        JSONArray roles = model.getJSONArray("ROLE_DETAILS");
        boolean superAdmin = false;
        for (int i = 0; i < roles.length(); i++) {
            superAdmin |= "Super Admin".equals(roles.getJSONObject(i).getString("ROLE_NAME"));
        }
        assertTrue(superAdmin, roles.toString());
        JSONArray accounts = model.getJSONArray("ACCOUNT_DETAILS");
        JSONObject tenant = null;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("SERVER_VALUE") == 9202601L) {
                tenant = accounts.getJSONObject(i);
            }
        }
        assertNotNull(tenant, accounts.toString());
        assertEquals("tech02.onmicrosoft.com", tenant.getString("CLIENT_VALUE"));
        assertFalse(tenant.has("PASSWORD"));
    }

    @Test
    void aDeletedTechnicianLeavesNoRows() throws Exception {
        String domain = (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = 1");
        assertTrue(com.calvodex.o365.server.authentication.account.UserHandler.addUser("deltech26", "Pw-26-del", domain, null, null));
        Object userId = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'deltech26'");
        Object accountId = ProgramRunning.value("select a.\"account_id\" from \"aaaaccount\" a join \"aaalogin\" l on l.\"login_id\" = a.\"login_id\" where l.\"user_id\" = ?", userId);
        Object passwordId = ProgramRunning.value("select \"password_id\" from \"aaaaccpassword\" where \"account_id\" = ?", accountId);
        ProgramRunning.sql("insert into \"o365delegatedvtenants\" (\"user_id\", \"role_id\", \"delegated_tenant\") values (?, 2, 'deltech26.test')", userId);
        ProgramRunning.sql("insert into \"o365uservstab\" (\"user_id\", \"tab_id\", \"priority\") values (?, 1, 1)", userId);
        ProgramRunning.sql("insert into \"adslayout\" (\"layout_id\", \"layout_name\", \"user_id\") values (9202601, 'layout9202601', ?)", userId);
        ProgramRunning.sql("insert into \"adslayouttabs\" (\"tab_id\", \"layout_id\", \"tab_name\") values (9202601, 9202601, 'o365')");
        ProgramRunning.post("/RestAPI/WC/Technician", "operation=deleteTechnician&USER_ID=" + userId);
        assertEquals(0L, ProgramRunning.value("select (select count(*) from \"aaalogin\" where \"user_id\" = ?) + (select count(*) from \"aaauserstatus\" where \"user_id\" = ?)"
                + " + (select count(*) from \"o365delegatedvtenants\" where \"user_id\" = ?) + (select count(*) from \"aaaaccount\" where \"account_id\" = ?)"
                + " + (select count(*) from \"aaaaccountstatus\" where \"account_id\" = ?) + (select count(*) from \"aaaauthorizedrole\" where \"account_id\" = ?)"
                + " + (select count(*) from \"aaaaccpassword\" where \"account_id\" = ?) + (select count(*) from \"aaapassword\" where \"password_id\" = ?)"
                + " + (select count(*) from \"o365uservstab\" where \"user_id\" = ?) + (select count(*) from \"adslayouttabs\" where \"layout_id\" = 9202601)",
                userId, userId, userId, accountId, accountId, accountId, accountId, passwordId, userId));
    }

    @Test
    void aRoleChangeWithoutTheImpersonationFlagKeepsTheStoredCredentials() throws Exception {
        assertTrue(com.calvodex.o365.server.authentication.account.UserHandler.addUser("imptech55", "Pw-55-imp", "tech02.onmicrosoft.com", null, null));
        Object userId = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'imptech55'");
        ProgramRunning.sql("insert into \"adstechniciancredentials\" (\"user_id\", \"impersonate_admin\") values (?, true)", userId);
        String details = "{\"USER_ID\":" + userId + ",\"USER_NAME\":\"imptech55@tech02.onmicrosoft.com\",\"DELEGATED_TENANTS\":[{\"ROLE_ID\":3,\"ACCOUNT_NAME\":\"tech02.onmicrosoft.com\",\"vTENANT_ID\":[1]}]}";
        ProgramRunning.post("/RestAPI/WC/Technician", "operation=changeRole&TECHNICIAN_DETAILS=" + java.net.URLEncoder.encode(details, "UTF-8"));
        Object stored = ProgramRunning.value("select c.\"impersonate_admin\" || ' ' || coalesce(c.\"password\", 'none') || ' ' || (select count(*) from \"o365delegatedvtenants\" v"
                + " where v.\"user_id\" = c.\"user_id\" and v.\"role_id\" = 3) from \"adstechniciancredentials\" c where c.\"user_id\" = ?", userId);
        com.calvodex.o365.server.admin.TechnicianUserHandler.deleteTechnician(((Number) userId).longValue());
        ProgramRunning.sql("delete from \"adstechniciancredentials\" where \"user_id\" = ?", userId);
        assertEquals("true none 1", stored);
    }

    @Test
    void aSearchByUserAndRoleKeepsBothFilters() throws Exception {
        Object[] ids = new Object[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(com.calvodex.o365.server.authentication.account.UserHandler.addUser("srch72" + i, "Pw-72-srch", "tech02.onmicrosoft.com", null, null));
            ids[i] = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = ?", "srch72" + i);
            ProgramRunning.sql("insert into \"o365delegatedvtenants\" (\"user_id\", \"role_id\", \"delegated_tenant\", \"virtual_tenant_id\") values (?, 2, 'tech02.onmicrosoft.com', 1)", ids[i]);
        }
        String search = "{\"SEARCH_OBJECT\":{\"USER_NAME\":\"srch720\",\"ROLE_NAME\":\"Operator\"}}";
        JSONObject model = new JSONObject(ProgramRunning.post("/RestAPI/WC/Technician", "operation=getTechnicianSettings&TECHNICIAN_DETAILS=" + java.net.URLEncoder.encode(search, "UTF-8")).body());
        for (Object id : ids) {
            com.calvodex.o365.server.admin.TechnicianUserHandler.deleteTechnician(((Number) id).longValue());
        }
        JSONArray found = model.getJSONArray("TECHNICIAN_DETAILS");
        assertEquals("1 srch720", found.length() + " " + found.getJSONObject(0).getString("NAME"), found.toString());
    }

    @Test
    void theDefaultAdminCannotBeDeleted() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Technician", "operation=deleteTechnician&USER_ID=1").body());
        assertEquals("No permission modify default user", status.getString("eSTATUS"));
    }

    @Test
    void theDetailedViewListsTheAdminWithItsRole() throws Exception {
        JSONObject view = new JSONObject(ProgramRunning.post("/RestAPI/WC/Technician", "operation=getDetailedView&TECHNICIAN_DETAILS=%7B%7D").body());
        assertEquals("HDT_DETAILS", view.getJSONObject("EXPORT_DETAILS").getString("TABLE_SETTER_NAME"));
        JSONObject admin = view.getJSONArray("DETAILED_VIEW").getJSONObject(0);
        assertEquals("admin", admin.getString("TECHNICIAN"));
        assertEquals("Super Admin", admin.getJSONArray("ROLES").getJSONObject(0).getString("ROLE_NAME"), view.toString());
    }
}
