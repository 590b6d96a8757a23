/*
 * Checks the smart card settings actions over the shared admin session. Reading without an id
 * answers an empty object. A configuration upload adds a CA certificate to the trust store only
 * when the file is one. The store size is compared before, during and after. The finally block
 * deletes the newest configuration and the uploaded files.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartCardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void withoutAnIdNothingIsAnswered() throws Exception {
        assertEquals("{}", ProgramRunning.get("/SmartCardAction.do?methodToCall=getSmartCardConfiguration").body().trim());
    }

    /** A CA certificate goes into the trust store (through keytool) and is recorded, anything else is refused. */
    @Test
    void aCertificateIsAddedAndAnythingElseRefused() throws Exception {
        // The configuration JSON is URL-encoded into the query, since the multipart body carries
        // only the file.
        String path = "/SmartCardAction.do?methodToCall=addSmartCardConfig&SMARTCARD_CONFIG=" + URLEncoder.encode(
                "{\"CRETIFICATE_MAPPING_ATTRIBUTE\":\"SUBJECT_CN\",\"AD_MAPPING_ATTRIBUTE\":\"userPrincipalName\",\"LINKED_DOMAINS\":{}}", StandardCharsets.UTF_8);
        // The DER certificate is wrapped as PEM; the MIME encoder breaks the Base64 into lines of
        // 76 characters.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Path.of("target/cloud/cloud.cer")))
                + "\n-----END CERTIFICATE-----\n";
        // The alias count taken here is the baseline for both the one-more check and the final
        // check.
        int aliases = TrustStoreUtil.getKeyStore().size();
        try {
            assertEquals("{\"sSTATUS\":\"ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard\"}",
                    ProgramRunning.upload(path, "CERTIFICATE_PATH", "ca.pem", pem).body().trim());
            assertEquals(aliases + 1, TrustStoreUtil.getKeyStore().size());
            assertEquals("{\"eSTATUS\":\"ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed\"}",
                    ProgramRunning.upload(path, "CERTIFICATE_PATH", "bad.pem", "not a certificate").body().trim());
        } finally {
            // deleting the configuration takes its alias out of the store again
            Object id = ProgramRunning.value("select max(SMARTCARD_ID) from ADSSmartCardDetails");
            // max over an empty table gives one row holding null, so nothing is deleted then.
            if (id != null) {
                ProgramRunning.post("/SmartCardAction.do?methodToCall=deleteSmartCardConfig", "SMARTCARD_ID=" + id);
            }
            // the upload is written under its own name to the working folder (FileUtil.getFileFromRequest)
            Files.deleteIfExists(Path.of("ca.pem"));
            Files.deleteIfExists(Path.of("bad.pem"));
        }
        // This sits outside finally, so it runs only when the asserts passed and after the
        // cleanup. The count must equal the one taken before.
        assertEquals(aliases, TrustStoreUtil.getKeyStore().size());
    }
}
