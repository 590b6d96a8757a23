package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * File-level restore to a local folder copies the chosen files out of the backup folder through the disk
 * library stand-in (the backup is not mounted here, so the run ends failing to unmount it).
 */
class HVFileLevelRestoreTest {

    @Test
    void theChosenFileIsCopiedIntoTheCopyToFolder() throws Exception {
        ProgramRunning.start();
        Path backup = Files.createTempDirectory("hv-flr-backup");
        Files.writeString(backup.resolve("report.txt"), "quarterly numbers");
        Path target = Files.createTempDirectory("hv-flr-target");
        String files = new JSONArray().put(new JSONObject().put("folderPath", backup.resolve("report.txt").toString()).put("folderUncPath", backup.resolve("report.txt").toString())).toString();
        String req = new JSONObject().put("resLabel", "flrtest").put("backupVMIdFlr", 1).put("type", 2).put("listOfFiles", files)
                .put("guestCredentials", new JSONObject().put("path", target.toString()).put("isLocal", true)).toString();
        ProgramRunning.get("/HVRestoreClient.do?methodToCall=initiateFlr&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8));
        assertEquals("quarterly numbers", Files.readString(target.resolve("report.txt")));
    }
}
