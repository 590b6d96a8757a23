package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManageLicenseTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aScheduleWithoutItsDetailsIsRefusedNamingTheAccount() throws Exception {
        String details = "{\"ACCOUNT_NAME\":\"u03-tenant.test\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/ManageLicense",
                "operation=addScheduleDetails&SCHEDULE_DETAILS=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).body());
        assertEquals("Added failed: u03-tenant.test", status.getString("eSTATUS"));
        assertFalse(status.has("sSTATUS"));
    }
}
