/*
 * Tests the getLocalDirFolders action of VirtualRestoreClientUtil.do against the running program.
 * One temporary folder holding a subfolder and a file is built once, each test browses it with a
 * JSON request, and everything is removed after all tests. The tests fix the answer's fields:
 * isSuccess, plus filesInFolder entries with folderName and folderPath.
 */
package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VirtualRestoreClientUtilTest {

    /**
     * Set once in start and only read by the tests.
     */
    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        folder = Files.createTempDirectory("restore-browse");
        Files.createDirectory(folder.resolve("vm-a"));
        Files.writeString(folder.resolve("disk.vhdx"), "x");
    }

    @AfterAll
    static void clean() throws Exception {
        // The children go first, because Files.delete throws on a directory that is not empty.
        Files.delete(folder.resolve("vm-a"));
        Files.delete(folder.resolve("disk.vhdx"));
        Files.delete(folder);
    }

    private static JSONObject browse(String path, boolean needFile) throws Exception {
        // The path is URL-encoded inside the JSON, then the whole JSON is encoded again as the req
        // parameter, so the path is encoded twice.
        String req = new JSONObject().put("urlToSearch", URLEncoder.encode(path, StandardCharsets.UTF_8)).put("needFile", needFile).put("drivesList", new JSONArray()).toString();
        return new JSONObject(ProgramRunning.get("/VirtualRestoreClientUtil.do?methodToCall=getLocalDirFolders&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void getLocalDirFoldersListsTheFolderAndOnlyAsksFilesWhenWanted() throws Exception {
        JSONObject all = browse(folder.toString(), true);
        assertTrue(all.getBoolean("isSuccess"));
        JSONArray entries = all.getJSONArray("filesInFolder");
        assertEquals(2, entries.length());
        // The file is listed before the folder; only the folder's name ends in a slash, while its
        // folderPath is the bare full path.
        assertEquals("disk.vhdx", entries.getJSONObject(0).getString("folderName"));
        assertEquals("vm-a/", entries.getJSONObject(1).getString("folderName"));
        assertEquals(folder.resolve("vm-a").toString(), entries.getJSONObject(1).getString("folderPath"));

        JSONArray foldersOnly = browse(folder.toString(), false).getJSONArray("filesInFolder");
        assertEquals(1, foldersOnly.length());
        assertEquals("vm-a/", foldersOnly.getJSONObject(0).getString("folderName"));
    }

    @Test
    void aMissingFolderIsNotASuccess() throws Exception {
        // "gone" is never created, so the answer still carries filesInFolder, empty.
        JSONObject answer = browse(folder.resolve("gone").toString(), true);
        assertFalse(answer.getBoolean("isSuccess"));
        assertEquals(0, answer.getJSONArray("filesInFolder").length());
    }
}
