/*
 * Uploads a made-up licence file to the upgrade operation and checks that it is refused. It also
 * checks that the uploaded file was written to the license folder in the working directory and
 * that the licence type afterwards is still F.
 */
package com.calvodex.o365.client.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void anUploadedLicenceFileReachesTheLicenceLibraryWhichRefusesIt() throws Exception {
        // The upload should land in user.dir/license, under the file name the form gives.
        Path stored = Path.of(System.getProperty("user.dir"), "license", "web15-o365.xml");
        String answer = ProgramRunning.upload("/RestAPI/WC/LicenseAction?operation=upgrade", "UPLOADED_FILE", "web15-o365.xml",
                "<License><UserInfo Name=\"web15\"/></License>").body();
        assertEquals("Invalid lic file", new JSONObject(answer).getString("eSTATUS"));
        // deleteIfExists returns true only if the file was there, so this both checks that it was
        // stored and removes it for later runs.
        assertTrue(Files.deleteIfExists(stored)); // the form's file was stored before the library refused it
        JSONObject details = new JSONObject(ProgramRunning.get("/RestAPI/WC/LicenseAction?operation=getLicenseDetails").body());
        // After the refusal, the licence type code must still be F.
        assertEquals("F", details.getString("LICENSE_TYPE_CODE"));
    }
}
