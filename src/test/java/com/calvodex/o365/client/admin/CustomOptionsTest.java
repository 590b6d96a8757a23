/*
 * Queries the custom-options API for the demo flag and for the content of a stored file picked by
 * id.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/CustomOptions. */
class CustomOptionsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void tellsWhetherThisIsADemo() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/CustomOptions?operation=getIsDemo").body());
        assertFalse(answer.getBoolean("IS_DEMO"));
    }

    /** The shipped report-result data dictionary, read from the server home. */
    @Test
    void theDataDictionaryIsShown() throws Exception {
        // The working-folder copy is placed under server.home because the test expects FILE_ID=1
        // to be read from there. REPLACE_EXISTING keeps a rerun from failing on the file that is
        // already there.
        Path file = Path.of(System.getProperty("server.home"), "conf/o365/reports/report-result-dd.xml");
        Files.createDirectories(file.getParent());
        Files.copy(Path.of("conf/o365/reports/report-result-dd.xml"), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/CustomOptions?operation=getFileContent&FILE_ID=1").body());
        // The whole text is compared, so the answer must carry the file content unchanged.
        assertEquals(Files.readString(file), answer.getString("FILE_CONTENT"));
    }
}
