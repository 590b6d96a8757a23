package com.calvodex.ads.fw.authentication.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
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

    /** A certificate is read (with no mapping attributes given, nothing more is done), anything else refused. */
    @Test
    void aCertificateIsReadAndAnythingElseRefused() throws Exception {
        String path = "/SmartCardAction.do?methodToCall=addSmartCardConfig&SMARTCARD_CONFIG=%7B%7D";
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Path.of("target/cloud/cloud.cer")))
                + "\n-----END CERTIFICATE-----\n";
        try {
            assertEquals("{}", ProgramRunning.upload(path, "CERTIFICATE_PATH", "ca.pem", pem).body().trim());
            assertEquals("{\"eSTATUS\":\"ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed\"}",
                    ProgramRunning.upload(path, "CERTIFICATE_PATH", "ca.pem", "not a certificate").body().trim());
        } finally {
            // the upload is written under its own name to the working folder (FileUtil.getFileFromRequest)
            Files.deleteIfExists(Path.of("ca.pem"));
        }
    }
}
