package com.calvodex.rmp.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The license details of the running program (no license file: the free edition). register changes the
 * product's settings that other tests read, so it is not run here.
 */
class LicenseUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theFreeEditionIsReportedWithItsTypeCodeAndUsage() throws Exception {
        JSONObject details = new JSONObject(ProgramRunning.get("/License.do?methodToCall=getDetails").body()).getJSONObject("d");
        assertEquals("0", details.getString("LICENSE_TYPE_CODE"));
        assertEquals(ProgramRunning.value("select \"product_name\" from \"adsproducts\" where \"product_id\" = ?", 1L), details.getString("PRODUCT_NAME"));
        assertTrue(details.has("CURRENT_MAILBOXES"));
        assertTrue(details.has("CURRENT_HOSTS"));
    }

    @Test
    void anUploadedLicenceFileReachesTheLicenceLibraryWhichRefusesIt() throws Exception {
        String answer = ProgramRunning.upload("/License.do?methodToCall=upgradeLicense", "uploadedfile", "web15-rmp.xml",
                "<License><UserInfo Name=\"web15\"/></License>").body();
        assertEquals("Failed in uploading license", answer);
        // the form's file was stored before the library refused it
        assertTrue(Files.deleteIfExists(Path.of(System.getProperty("user.dir"), "license", "web15-rmp.xml")));
        JSONObject details = new JSONObject(ProgramRunning.get("/License.do?methodToCall=getDetails").body()).getJSONObject("d");
        assertEquals("0", details.getString("LICENSE_TYPE_CODE"));
    }
}
