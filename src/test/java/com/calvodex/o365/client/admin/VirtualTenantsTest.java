/*
 * Tests the virtual-tenants REST operation with a licensed and an unlicensed tenant seeded in
 * setup. The settings offer only the licensed tenant, and a save without details is an error. A
 * virtual tenant built with a filter on user principal name takes only the managed users the
 * filter matches. The filter test inserts its own users and, in finally, removes the tenant's user
 * links, the virtual tenant and those users, in that order.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VirtualTenantsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String sql = "insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, ?, ?)";
        // The two tenants differ only in license_status, so the settings test shows that the flag
        // keeps 9202502 out of the offered accounts.
        ProgramRunning.sql(sql, 9202501L, "vt02.onmicrosoft.com", true);
        ProgramRunning.sql(sql, 9202502L, "vt02-unlicensed.onmicrosoft.com", false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" in (?, ?)", 9202501L, 9202502L);
    }

    @Test
    void theSettingsOfferTheManagedTenants() throws Exception {
        JSONObject model = new JSONObject(ProgramRunning.get("/RestAPI/WC/VirtualTenants?operation=getSettings&REQUEST_DETAILS="
                + URLEncoder.encode("{}", StandardCharsets.UTF_8)).body());
        JSONArray accounts = model.getJSONArray("ACCOUNTS");
        boolean offered = false;
        for (int i = 0; i < accounts.length(); i++) {
            long id = accounts.getJSONObject(i).getLong("SERVER_VALUE");
            // Checked for every account, so the unlicensed tenant appearing anywhere fails the
            // test.
            assertNotEquals(9202502L, id);
            if (id == 9202501L) {
                offered = true;
                assertEquals("vt02.onmicrosoft.com", accounts.getJSONObject(i).getString("CLIENT_VALUE"));
            }
        }
        assertTrue(offered, accounts.toString());
        // The count of one holds only while no other virtual tenant is stored, so it depends on
        // the filter test's cleanup when that test runs first.
        assertEquals(1, model.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT")); // the default virtual tenant
    }

    @Test
    void savingWithoutDetailsAnswersAnError() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/VirtualTenants", "operation=addUpdateVTenants").body());
        assertTrue(status.has("eSTATUS"), status.toString());
    }

    @Test
    void aVirtualTenantTakesTheManagedUsersItsFilterMatches() throws Exception {
        // Both users belong to tenant 9202501 and are managed; only the first one's principal name
        // contains the filter value.
        String user = "insert into \"o365users\" (\"o365_account_id\", \"object_id\", \"user_principal_name\", \"guid\", \"managed\") values (?, ?, ?, ?, true)";
        ProgramRunning.sql(user, 9202501L, 9202511L, "alice@vt02.onmicrosoft.com", "vt02-alice");
        ProgramRunning.sql(user, 9202501L, 9202512L, "bob@vt02.onmicrosoft.com", "vt02-bob");
        // The filter needs the column id of USER_PRINCIPAL_NAME in the CUSTOM_ALL_USERS_VT report,
        // so it is looked up rather than fixed.
        Object column = ProgramRunning.value("select c.\"column_id\" from \"o365reportcolumndetails\" c join \"o365reports\" r on r.\"report_id\" = c.\"report_id\""
                + " where r.\"report_name\" = 'CUSTOM_ALL_USERS_VT' and c.\"result_column_name\" = 'USER_PRINCIPAL_NAME'");
        String details = "{\"VIRTUAL_TENANT_NAME\":\"vt02 sales\",\"O365_ACCOUNT_ID\":9202501,\"REPORT_NAME\":\"CUSTOM_ALL_USERS_VT\",\"FILTER_DETAILS\":[{\"COLUMN_ID\":"
                + column + ",\"COLUMN_NAME\":\"USER_PRINCIPAL_NAME\",\"TABLE_NAME\":\"O365Users\",\"COLUMN_TYPE\":\"1\",\"QUERY_CONSTANT\":2,\"FILTER_VALUE\":\"alice\"}]}";
        try {
            ProgramRunning.post("/RestAPI/WC/VirtualTenants", "operation=addUpdateVTenants&REQUEST_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8));
            Object tenant = ProgramRunning.value("select \"virtual_tenant_id\" from \"o365virtualtenantdetails\" where \"virtual_tenant_name\" = 'vt02 sales'");
            // string_agg joins every member's principal name with commas, so a single name means
            // exactly the first user was taken and the second left out.
            assertEquals("alice@vt02.onmicrosoft.com", ProgramRunning.value("select string_agg(\"user_principal_name\", ',') from \"o365vtenantsusers\" where \"virtual_tenant_id\" = ?", tenant));
        } finally {
            // Links to users go first, then the virtual tenant row, then the seeded users.
            ProgramRunning.sql("delete from \"o365vtenantsusers\" where \"virtual_tenant_id\" in (select \"virtual_tenant_id\" from \"o365virtualtenantdetails\" where \"virtual_tenant_name\" = 'vt02 sales')");
            ProgramRunning.sql("delete from \"o365virtualtenantdetails\" where \"virtual_tenant_name\" = 'vt02 sales'");
            ProgramRunning.sql("delete from \"o365users\" where \"o365_account_id\" = ?", 9202501L);
        }
    }
}
