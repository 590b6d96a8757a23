package com.calvodex.o365.client.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PowerShell report of mailboxes (Get-Mailbox) generated for a tenant added on the settings page: its mailboxes are stored. */
class PowerShellReportTest {

    private static final String TENANT = "{\"organization\":{\"name\":\"Ps Test\"},\"admins\":{\"admin@pstest.onmicrosoft.com\":\"Adm1n!pass\"},"
            + "\"domains\":[{\"id\":\"pstest.onmicrosoft.com\",\"isInitial\":true},{\"id\":\"pstest.example\",\"isDefault\":true}],"
            + "\"mailboxes\":[{\"guid\":\"0c5e2b7a-5a1d-4a51-9f0e-7b2d3c4e5f61\",\"displayName\":\"Dora Day\",\"upn\":\"dora@pstest.example\","
            + "\"primarySmtpAddress\":\"dora@pstest.example\",\"type\":\"UserMailbox\"}]}";

    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        tenant = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        Files.createDirectories(tenant.getParent());
        Files.writeString(tenant, TENANT);
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(tenant);
        Object id = ProgramRunning.value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ?", "pstest.onmicrosoft.com");
        ProgramRunning.sql("delete from \"o365mailboxes\" where \"guid\" = ?", "0c5e2b7a-5a1d-4a51-9f0e-7b2d3c4e5f61");
        for (String table : new String[] {"o365reportgenerationdetails", "o365domains", "o365restapidetails", "o365accountconfiguration"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"o365_account_id\" = ?", id);
        }
    }

    @Test
    void theMailboxReportOfAnAddedTenantStoresItsMailboxes() throws Exception {
        JSONObject added = new JSONObject(ProgramRunning.post("/RestAPI/WC/Office365Settings", "operation=addAccount&O365_ACCOUNT=pstest.onmicrosoft.com"
                + "&AZURE_ENVIRONMENT=AzureCloud&ACCOUNT_NAME=admin%40pstest.onmicrosoft.com&PASSWORD=Adm1n%21pass").body());
        assertEquals("o365.admin.office_365_stgs.success", added.getJSONObject("MSOL_SESSION").getString("sSTATUS"), added.toString());
        long account = added.getLong("O365_ACCOUNT_ID");
        ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=1&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
        Object upn = null;
        for (int i = 0; i < 60 && upn == null; i++) {
            Thread.sleep(500);
            upn = ProgramRunning.value("select \"mailbox_upn\" from \"o365mailboxes\" where \"guid\" = ?", "0c5e2b7a-5a1d-4a51-9f0e-7b2d3c4e5f61");
        }
        assertEquals("dora@pstest.example", upn);
    }
}
