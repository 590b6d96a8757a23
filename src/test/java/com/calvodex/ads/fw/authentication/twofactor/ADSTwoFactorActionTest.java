package com.calvodex.ads.fw.authentication.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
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
    void backupCodesFollowTheSavedCountAndLength() throws Exception {
        String config = "{\"ENABLED\":true,\"TFA_BVC_NO_OF_CODES\":\"3\",\"TFA_BVC_CODE_LENGTH\":\"6\"}";
        ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=saveTwoFactorModeConfig&TFA_MODE_NAME=TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR"
                + "&TFA_MODE_CONFIG=" + URLEncoder.encode(config, StandardCharsets.UTF_8));
        JSONArray codes = new JSONObject(ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=generateBackupVerificationCode").body())
                .getJSONObject("TFA_BACKUP_VERIFICATION_CODE").getJSONArray("VERIFICATION_CODE");
        assertEquals(3, codes.length(), codes.toString());
        assertEquals(6, codes.getString(0).replace(" ", "").length(), codes.toString());
    }

    @Test
    void integratedProductsAreReadBack() throws Exception {
        ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=setTwoFactorIntegratedProducts&ENABLED_PRODUCTS_LIST=%5B%22RMP%22%5D");
        String body = ProgramRunning.get("/ADSTwoFactorAction.do?methodToCall=getTwoFactorAuthConfig").body();
        assertEquals("[\"RMP\"]", new JSONObject(body).getJSONArray("TFA_INTEGRATED_PRODUCTS").toString());
    }
}
