package com.calvodex.o365.client.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reports generated for a tenant added on the settings page: the PowerShell report of mailboxes (Get-Mailbox) stores its
 * mailboxes; the Graph report of users (GET /users) stores its users, which the report view answers, as the tenant changes.
 */
class PowerShellReportTest {

    private static final String TENANT = "{\"organization\":{\"name\":\"Ps Test\"},\"admins\":{\"admin@pstest.onmicrosoft.com\":\"Adm1n!pass\"},"
            + "\"domains\":[{\"id\":\"pstest.onmicrosoft.com\",\"isInitial\":true},{\"id\":\"pstest.example\",\"isDefault\":true}],"
            + "\"mailboxes\":[{\"guid\":\"0c5e2b7a-5a1d-4a51-9f0e-7b2d3c4e5f61\",\"displayName\":\"Dora Day\",\"upn\":\"dora@pstest.example\","
            + "\"primarySmtpAddress\":\"dora@pstest.example\",\"type\":\"UserMailbox\"}],"
            + "\"users\":[{\"id\":\"5d6e7f80-1a2b-4c3d-8e9f-a0b1c2d3e4f5\",\"userPrincipalName\":\"dora@pstest.example\",\"displayName\":\"Dora Day\"}]}";

    private static Path tenant;

    private static long account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        tenant = ProgramRunning.writeTenant(TENANT);
        JSONObject added = ProgramRunning.addTenant("pstest.onmicrosoft.com", "Adm1n!pass");
        assertEquals("o365.admin.office_365_stgs.success", added.getJSONObject("MSOL_SESSION").getString("sSTATUS"), added.toString());
        account = added.getLong("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365objectreportresult\" where \"report_generation_id\" in (select \"report_generation_id\" from \"o365reportgenerationdetails\" where \"o365_account_id\" = ?)", account);
        ProgramRunning.removeTenant("pstest.onmicrosoft.com", "o365mailboxes", "o365users", "o365reportgenerationdetails");
    }

    @Test
    void theMailboxReportOfAnAddedTenantStoresItsMailboxes() throws Exception {
        ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=1&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
        Object upn = null;
        for (int i = 0; i < 60 && upn == null; i++) {
            Thread.sleep(500);
            upn = ProgramRunning.value("select \"mailbox_upn\" from \"o365mailboxes\" where \"guid\" = ?", "0c5e2b7a-5a1d-4a51-9f0e-7b2d3c4e5f61");
        }
        assertEquals("dora@pstest.example", upn);
    }

    @Test
    void theUsersReportShowsTheTenantsUsersAndTheirChangesAtTheNextRun() throws Exception {
        assertEquals(List.of("Dora Day"), generatedNames("Dora Day"));
        JSONObject changed = new JSONObject(Files.readString(tenant));
        changed.getJSONArray("users").getJSONObject(0).put("displayName", "Dora Dean");
        Files.writeString(tenant, changed.toString());
        assertEquals(List.of("Dora Dean"), generatedNames("Dora Dean"));
    }

    /** Generates the Graph report of users as the user does; the names that the report view then shows for Dora (awaited up to 30 s). */
    private static List<String> generatedNames(String awaited) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 60 && !shown.contains(awaited); i++) {
            // generated again every 5 s: a run asked for while another run of the report goes on does not start
            String operation = i % 10 == 0 ? "generateReport&IS_REAL_TIME=true&INIT_CALL=true" : "getReportData";
            String view = ProgramRunning.get("/RestAPI/WC/Reports?operation=" + operation + "&REPORT_ID=2&O365_ACCOUNT_ID=" + account).body();
            shown.clear();
            for (Object row : new JSONObject(view).getJSONObject("TABLE_DATA").getJSONArray("ROWS")) {
                JSONObject values = ((JSONObject) row).getJSONObject("VALUES");
                if ("dora@pstest.example".equals(values.optString("USER_PRINCIPAL_NAME"))) {
                    shown.add(values.getString("DISPLAY_NAME"));
                }
            }
            Thread.sleep(500);
        }
        return shown;
    }
}
