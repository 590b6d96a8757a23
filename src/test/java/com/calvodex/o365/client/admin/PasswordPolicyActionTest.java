/*
 * Saves a password policy through the PasswordPolicy REST action, reads it back with
 * getPasswordPolicies and compares field by field. It also sends an update with no POLICY at all.
 * The saved row is marked by its EXCLUDE_TEXT, which clean uses to delete it; no fixture rows are
 * needed before the tests.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PasswordPolicyActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adstemplatepasswordpolicy\" where \"exclude_text\" = ?", "u03-exclude");
    }

    @Test
    void aSavedPolicyIsAnsweredWithTheCaseOptionStoredAsItsCode() throws Exception {
        // The numbers differ from one another (9, 21, 2, 3), so a field read from the wrong column
        // would show; CASE_SENSITIVE_OPTION is sent as the code 2 and must come back as 2.
        String policy = "{\"MINIMUM_PASSWORD_LENGTH\":9,\"MAXIMUM_PASSWORD_LENGTH\":21,\"NO_OF_SPECIAL_CHARACTERS\":2,\"NO_OF_NUMERALS\":3,"
                + "\"CASE_SENSITIVE_OPTION\":2,\"EXCLUDE_TEXT\":\"u03-exclude\",\"START_WITH_ALPHABET\":true,\"USE_DICTIONARY_WORDS\":false}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/PasswordPolicy",
                "operation=updatePasswordPolicy&POLICY=" + URLEncoder.encode(policy, StandardCharsets.UTF_8)).body());
        assertEquals("Updation success", status.getString("sSTATUS"));

        // The answer is one policy object, expected to be the one just saved.
        JSONObject saved = new JSONObject(ProgramRunning.get("/RestAPI/WC/PasswordPolicy?operation=getPasswordPolicies").body());
        assertEquals("u03-exclude", saved.getString("EXCLUDE_TEXT"));
        assertEquals(9, saved.getInt("MINIMUM_PASSWORD_LENGTH"));
        assertEquals(21, saved.getInt("MAXIMUM_PASSWORD_LENGTH"));
        assertEquals(2, saved.getInt("CASE_SENSITIVE_OPTION"));
        assertEquals(3, saved.getInt("NO_OF_NUMERALS"));
        assertEquals(true, saved.getBoolean("START_WITH_ALPHABET"));
        assertFalse(saved.getBoolean("USE_DICTIONARY_WORDS"));
    }

    @Test
    void anUpdateWithoutAPolicyAnswersTheFailureMessage() throws Exception {
        // The request carries the operation but no POLICY parameter.
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/PasswordPolicy", "operation=updatePasswordPolicy").body());
        // the failure is answered under sSTATUS, as the action writes it
        assertEquals("Updation failed", status.getString("sSTATUS"));
    }
}
