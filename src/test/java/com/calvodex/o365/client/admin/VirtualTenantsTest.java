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
            assertNotEquals(9202502L, id);
            if (id == 9202501L) {
                offered = true;
                assertEquals("vt02.onmicrosoft.com", accounts.getJSONObject(i).getString("CLIENT_VALUE"));
            }
        }
        assertTrue(offered, accounts.toString());
        assertEquals(1, model.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT")); // the default virtual tenant
    }

    @Test
    void savingWithoutDetailsAnswersAnError() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/VirtualTenants", "operation=addUpdateVTenants").body());
        assertTrue(status.has("eSTATUS"), status.toString());
    }
}
