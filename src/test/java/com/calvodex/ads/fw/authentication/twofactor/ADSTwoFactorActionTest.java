package com.calvodex.ads.fw.authentication.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ADSTwoFactorActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void configAnswersTheStoredStatus() throws Exception {
        String body = ProgramRunning.get("/ADSTwoFactorAction.do?methodToCall=getTwoFactorAuthConfig").body();
        JSONObject config = new JSONObject(body);
        assertEquals(ADSTwoFactorHandler.isTwoFactorAuthEnabled(), config.getBoolean("IS_ENABLED"));
        assertEquals(1, config.getJSONObject("USER_ENROLLMENT_NAVIGATION").getInt("START_INDEX"));
        assertEquals(25, config.getJSONObject("USER_ENROLLMENT_NAVIGATION").getInt("RANGE"));
    }

    @Test
    void deletingWithoutUserIdsFails() throws Exception {
        String body = ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=deleteEnrolledUsers").body();
        assertEquals("ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details", new JSONObject(body).getString("sSTATUS"));
    }

    @Test
    void theIntegratedProductsAreReadBack() throws Exception {
        try {
            ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=setTwoFactorIntegratedProducts&ENABLED_PRODUCTS_LIST=%5B%22RMP%22%5D");
            JSONObject config = new JSONObject(ProgramRunning.get("/ADSTwoFactorAction.do?methodToCall=getTwoFactorAuthConfig").body());
            assertEquals("[\"RMP\"]", config.getJSONArray("TFA_INTEGRATED_PRODUCTS").toString());
        } finally {
            ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=setTwoFactorIntegratedProducts&ENABLED_PRODUCTS_LIST=%5B%5D");
        }
    }
}
