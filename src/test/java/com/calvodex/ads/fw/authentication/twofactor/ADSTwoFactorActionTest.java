package com.calvodex.ads.fw.authentication.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void theBackupCodeModeCanBeConfigured() throws Exception {
        String body = ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=saveTwoFactorModeConfig&TFA_MODE_NAME=TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR"
                + "&TFA_MODE_CONFIG=%7B%22TFA_BVC_NO_OF_CODES%22%3A%225%22%7D").body();
        assertFalse(new JSONObject(body).has("eSTATUS"), body);
        String config = ProgramRunning.get("/ADSTwoFactorAction.do?methodToCall=getTwoFactorAuthConfig").body();
        assertTrue(config.contains("\"MODE_NAME\":\"TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR\""), config);
    }
}
