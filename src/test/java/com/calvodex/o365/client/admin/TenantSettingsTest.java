/*
 * Checks that the getTenants operation of the tenant-settings endpoint answers JSON with an
 * ACCOUNTS key; only the key's presence is asserted, not its contents.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/TenantSettings. */
class TenantSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void listsTheTenants() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/TenantSettings?operation=getTenants").body());
        assertTrue(answer.has("ACCOUNTS"), answer.toString());
    }
}
