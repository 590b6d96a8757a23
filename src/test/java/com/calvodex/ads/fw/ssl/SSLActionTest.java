/*
 * Calls the SSL action over HTTP. The tool settings must list this product first with its display
 * name. Three bad requests must each answer a specific eSTATUS error key: an upload holding no
 * certificate, an unknown upload type and an apply with no parameters.
 */
package com.calvodex.ads.fw.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSLActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void sslToolSettingsListThisProductFirst() throws Exception {
        JSONArray products = new JSONObject(ProgramRunning.get("/SSLAction.do?methodToCall=getSSLToolSettings").body()).getJSONArray("products");
        // getLong returns a primitive, so the expected id is unboxed to match the long overload of
        // assertEquals.
        assertEquals(CommonUtil.getProductId().longValue(), products.getJSONObject(0).getLong("PRODUCT_ID"));
        assertEquals(CommonUtil.getProductDisplayName(), products.getJSONObject(0).getString("DISPLAY_NAME"));
    }

    @Test
    void anUploadedFileThatHoldsNoCertificateIsRefused() throws Exception {
        // Multipart upload with form field CERT_FILE, file name web15.cer and plain text in place
        // of a certificate.
        String answer = ProgramRunning.upload("/SSLAction.do?methodToCall=addNewCertificate&UPLOAD_TYPE=CERT_FILE", "CERT_FILE", "web15.cer", "no certificate").body();
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("web15.cer")); // FileUtil copies the upload to the working folder
        assertEquals("ads.ssl_tool.error.invalid_certificate", new JSONObject(answer).getString("eSTATUS"));
    }

    @Test
    void anUnknownUploadTypeIsInvalidInputAndMissingSanNamesAnError() throws Exception {
        JSONObject upload = new JSONObject(ProgramRunning.post("/SSLAction.do", "methodToCall=addNewCertificate&UPLOAD_TYPE=NOPE").body());
        assertEquals("ads.ssl_tool.error.invalid_input", upload.getString("eSTATUS"));
        JSONObject apply = new JSONObject(ProgramRunning.post("/SSLAction.do", "methodToCall=applyCertificate").body());
        // optString with a default turns an absent key into a failed comparison rather than a
        // JSONException.
        assertEquals("ads.ssl_tool.error.apply_failed", apply.optString("eSTATUS", "missing"));
    }
}
