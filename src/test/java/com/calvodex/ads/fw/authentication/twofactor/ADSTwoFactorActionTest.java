package com.calvodex.ads.fw.authentication.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import java.net.CookieManager;
import java.net.http.HttpClient;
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

    /** Logs in with a client of its own, so the shared session of the other tests is untouched. */
    @Test
    void theSecondFactorComesBetweenThePasswordAndTheSession() throws Exception {
        String mode = "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR";
        ProgramRunning.sql("insert into \"adstfaprovidermodes\" (\"mode_name\", \"enabled\", \"is_primary\") values (?, true, true)", mode);
        ProgramRunning.sql("insert into \"adstfabvcuserenrollement\" (\"enrollment_id\", \"login_name\", \"domain_name\") "
                + "select 9815001, \"name\", \"domainname\" from \"aaalogin\" where \"user_id\" = 1 and not exists "
                + "(select 1 from \"adstfabvcuserenrollement\" e join \"aaalogin\" l on e.\"login_name\" = l.\"name\" where l.\"user_id\" = 1)");
        ProgramRunning.sql("insert into \"adstfabackupverificationcode\" (\"enrollment_id\", \"verification_code\") select e.\"enrollment_id\", 'WEB15CODE' "
                + "from \"adstfabvcuserenrollement\" e join \"aaalogin\" l on e.\"login_name\" = l.\"name\" where l.\"user_id\" = 1");
        ProgramRunning.sql("insert into \"adscentralizedsettings\" (\"unique_id\") select 1 where not exists "
                + "(select 1 from \"adscentralizedsettings\" where \"unique_id\" is not null)");
        ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=enableDisableTwoFactorAuthConfig&IS_ENABLED=true");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String page = "/AppsPaneAction.do?methodToCall=securityTokenValidator";
        try {
            assertEquals("/ADSTwoFactorAction.do", ProgramRunning.send(client, "/j_security_check", "j_username=admin&j_password=admin").headers().firstValue("Location").orElse(""));
            assertEquals(401, ProgramRunning.send(client, page, null).statusCode());
            String code = "{\"AUTH_RULE\":\"" + mode + "\",\"SECRET_KEY\":\"WEB15CODE\",\"TRUSTED_BROWSER\":false}";
            String verified = ProgramRunning.send(client, "/ADSTwoFactorAction.do", "methodToCall=verifySecretCode&VERIFY_AUTH=" + URLEncoder.encode(code, StandardCharsets.UTF_8)).body();
            assertTrue(new JSONObject(verified).getBoolean("IS_VALID"), verified);
            assertEquals(302, ProgramRunning.send(client, "/j_security_check", "j_username=admin&j_password=admin&AUTH_RULE=" + mode).statusCode());
            assertEquals(200, ProgramRunning.send(client, page, null).statusCode());
        } finally {
            ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=enableDisableTwoFactorAuthConfig&IS_ENABLED=false");
            ProgramRunning.sql("delete from \"adstfaprovidermodes\" where \"mode_name\" = ?", mode);
            ProgramRunning.sql("delete from \"adstfabvcuserenrollement\" where \"enrollment_id\" = 9815001");
            ProgramRunning.sql("delete from \"adstfabackupverificationcode\" where \"verification_code\" = 'WEB15CODE'");
        }
    }

    /** Switched on from the page with the Google Authenticator mode; the first right code enrols and logs in. */
    @Test
    void twoFactorIsSwitchedOnWithGoogleAuthenticatorCodes() throws Exception {
        String mode = "TFA_GOOGLE_AUTHENTICATOR";
        ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=saveTwoFactorModeConfig&TFA_MODE_NAME=" + mode + "&TFA_MODE_CONFIG=%7B%22ENABLED%22%3Atrue%7D");
        String enabled = ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=enableDisableTwoFactorAuthConfig&IS_ENABLED=true").body();
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        try {
            assertEquals("ads.admin.logon_settings.tfa_settings.enable_success", new JSONObject(enabled).optString("sSTATUS"), enabled);
            assertEquals(302, ProgramRunning.send(client, "/j_security_check", "j_username=admin&j_password=admin").statusCode());
            String secret = new JSONObject(ProgramRunning.send(client, "/ADSTwoFactorAction.do", "methodToCall=getEnrollmentDetails&AUTH_RULE=" + mode).body())
                    .getJSONObject("MODE_DETAILS").getString("SECRET_KEY");
            assertFalse(verify(client, mode, "abcdef").getBoolean("IS_VALID"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
            int code = (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000;
            assertTrue(verify(client, mode, String.format("%06d", code)).getBoolean("IS_VALID"));
            assertEquals(302, ProgramRunning.send(client, "/j_security_check", "j_username=admin&j_password=admin&AUTH_RULE=" + mode).statusCode());
            assertEquals(200, ProgramRunning.send(client, "/AppsPaneAction.do?methodToCall=securityTokenValidator", null).statusCode());
        } finally {
            ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=enableDisableTwoFactorAuthConfig&IS_ENABLED=false");
            ProgramRunning.sql("delete from \"adstfaprovidermodes\" where \"mode_name\" = ?", mode);
            ProgramRunning.sql("delete from \"adstfauserenrollment\" where \"mode_name\" = ?", mode);
        }
    }

    private static JSONObject verify(HttpClient client, String mode, String code) throws Exception {
        String details = "{\"AUTH_RULE\":\"" + mode + "\",\"SECRET_KEY\":\"" + code + "\",\"TRUSTED_BROWSER\":false}";
        return new JSONObject(ProgramRunning.send(client, "/ADSTwoFactorAction.do", "methodToCall=verifySecretCode&VERIFY_AUTH="
                + URLEncoder.encode(details, StandardCharsets.UTF_8)).body());
    }

    @Test
    void deletingWithoutUserIdsFails() throws Exception {
        String body = ProgramRunning.post("/ADSTwoFactorAction.do", "methodToCall=deleteEnrolledUsers").body();
        assertEquals("ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details", new JSONObject(body).optString("eSTATUS"), body);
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
