package com.calvodex.o365.client.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.export.ExportJob;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobsActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theSuperAdminIsOfferedEveryJobModuleInOrder() throws Exception {
        JSONArray modules = new JSONObject(ProgramRunning.get("/RestAPI/WC/Jobs?operation=getUserModules").body()).getJSONArray("MODULES");
        String[] expected = {"-99", "Reports", "Management", "Automation", "Security", "Export", "Schedule", "Dashboard"};
        assertEquals(expected.length, modules.length(), modules.toString());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], modules.getJSONObject(i).getString("SERVER_VALUE"));
        }
        assertEquals("o365.jobs.module_all", modules.getJSONObject(0).getString("CLIENT_VALUE"));
    }

    @Test
    void anUnknownJobHasNoDetails() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Jobs?operation=getJobDetails&JOB_ID=987654321").body());
        assertEquals(0, answer.getJSONObject("JOB").length(), answer.toString());
    }

    @Test
    void aUserGetsNoFileNorDetailsOfAnotherUsersJob() throws Exception {
        Path file = Files.createTempFile("jobs-export", ".csv");
        Files.writeString(file, "S.No,DisplayName\n1,Ida\n");
        ExportJob adminsJob = new ExportJob("o365.jobs.module_export", 1L, null);
        adminsJob.setFilePath(file.toString());
        assertTrue(UserHandler.addUser("jobsx", "Jobsx-pw-1", (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", 1L), null, null));
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(302, ProgramRunning.send(browser, "/j_security_check", "j_username=jobsx&j_password=Jobsx-pw-1").statusCode());

        String body = ProgramRunning.send(browser, "/RestAPI/WC/Jobs?operation=downloadFile&JOB_ID=" + adminsJob.getJobId(), null).body();
        assertFalse(body.contains("Ida"), body);
        JSONObject details = new JSONObject(ProgramRunning.send(browser, "/RestAPI/WC/Jobs?operation=getJobDetails&JOB_ID=" + adminsJob.getJobId(), null).body());
        assertEquals(0, details.getJSONObject("JOB").length(), details.toString());
    }
}
