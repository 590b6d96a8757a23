/*
 * Both public entry points start from the default status built by newStatus and fill it in place.
 * An empty path gets a root listing built directly: drive shares A$ to Z$ found by probing UNC
 * paths, the given drive names, or File.listRoots. Any other path is resolved to a File and handed
 * to list. When a user name is given, getFolders first runs net use against the machine's IPC$
 * share, so the later UNC probes use that session. An Exception becomes errorMessage and the
 * status is still returned, so isSuccess is the caller's signal.
 */
package com.calvodex.ads.fw.filebrowser;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the folders (and files when asked) of a folder, for the folder pickers: on a remote
 * Windows machine through its administrative shares (\\machine\C$\...), or on this server.
 * Result: isSuccess, accessDenied, filesInFolder ([{folderName, folderPath, isFolder}]) and
 * errorMessage on failure. At the root of a machine the entries are its drive shares ("C$/").
 */
public class FileBrowserHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * isSuccess and accessDenied start false and filesInFolder starts empty, so every early return
     * and every caught exception still yields all three keys.
     */
    private static JSONObject newStatus() {
        JSONObject status = new JSONObject();
        status.put("isSuccess", false);
        status.put("accessDenied", false);
        status.put("filesInFolder", new JSONArray());
        return status;
    }

    /**
     * Fills the caller's status. isSuccess turns true only after the entries are written, and the
     * two failure branches leave filesInFolder as the empty array from newStatus.
     */
    private static void list(File folder, String displayPrefix, Boolean needFile, JSONObject status) {
        if (!folder.exists()) {
            status.put("errorMessage", "Folder not found: " + folder.getPath());
            return;
        }
        // listFiles gives null for a folder it cannot read (and for a plain file), and that is
        // reported as access denied.
        File[] children = folder.listFiles();
        if (children == null) {
            status.put("accessDenied", true);
            status.put("errorMessage", "Access denied: " + folder.getPath());
            return;
        }
        // Case-insensitive order: names b, A, c list as A, b, c.
        Arrays.sort(children, Comparator.comparing(file -> file.getName().toLowerCase()));
        JSONArray entries = new JSONArray();
        for (File child : children) {
            // Files pass only when needFile is Boolean.TRUE; a null needFile is treated as false.
            if (child.isDirectory() || Boolean.TRUE.equals(needFile)) {
                JSONObject entry = new JSONObject();
                entry.put("folderName", child.getName() + (child.isDirectory() ? "/" : ""));
                // folderPath is the caller's prefix plus the name. For example, C$/Data/ + Logs
                // gives C$/Data/Logs, which can be sent back as the next urlToSearch.
                entry.put("folderPath", displayPrefix + child.getName());
                entry.put("isFolder", child.isDirectory());
                entries.put(entry);
            }
        }
        status.put("filesInFolder", entries);
        status.put("isSuccess", true);
    }

    /**
     * Folders of the remote machine, path relative to the machine ("C$/Data" or "" for the drive
     * shares). The credentials open the machine's IPC$ share for this server first.
     */
    public static JSONObject getFolders(String deviceName, String urlToSearch, Boolean needFile, String userName, String password) {
        JSONObject status = newStatus();
        try {
            if (userName != null && !userName.isEmpty()) {
                ProcessResponse login = new CreateProcessHandler(new String[] {"net", "use", "\"\\\\" + deviceName + "\\IPC$\"",
                        "\"" + password + "\"", "/user:\"" + userName + "\""}).execute();
                // Only a failed net use whose output mentions Access is denied stops here. Other
                // failures carry on, and the share access below decides the result.
                if (login.getProcessStatus() != 0 && (login.getErrorstream() + login.getOutputstream()).contains("Access is denied")) {
                    status.put("accessDenied", true);
                    status.put("errorMessage", login.getErrorstream());
                    return status;
                }
            }
            if (urlToSearch == null || urlToSearch.isEmpty()) {
                JSONArray drives = new JSONArray();
                // Probes all 26 letters. A share that is missing or unreachable is simply left
                // out, so an empty array still counts as success.
                for (char drive = 'A'; drive <= 'Z'; drive++) {
                    if (new File("\\\\" + deviceName + "\\" + drive + "$").isDirectory()) {
                        JSONObject entry = new JSONObject();
                        entry.put("folderName", drive + "$/");
                        entry.put("folderPath", drive + "$");
                        entry.put("isFolder", true);
                        drives.put(entry);
                    }
                }
                status.put("filesInFolder", drives);
                status.put("isSuccess", true);
                return status;
            }
            // C$/Data becomes C$\Data to form \\machine\C$\Data, while prefix keeps the
            // forward-slash form the caller sent.
            String path = urlToSearch.replace('/', '\\');
            String prefix = urlToSearch.endsWith("/") ? urlToSearch : urlToSearch + "/";
            list(new File("\\\\" + deviceName + "\\" + path), prefix, needFile, status);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to browse " + deviceName, e);
            // String.valueOf turns a null message into the text null, so this branch still sets
            // errorMessage.
            status.put("errorMessage", String.valueOf(e.getMessage()));
        }
        return status;
    }

    /**
     * Folders of this server; at the root (empty path) the given drives (or all roots when none
     * are given).
     */
    public static JSONObject getLocalFolders(String urlToSearch, Boolean needFile, JSONArray drivesList) {
        JSONObject status = newStatus();
        try {
            if (urlToSearch == null || urlToSearch.isEmpty()) {
                JSONArray roots = new JSONArray();
                if (drivesList != null && drivesList.length() > 0) {
                    for (int i = 0; i < drivesList.length(); i++) {
                        String drive = drivesList.getString(i);
                        JSONObject entry = new JSONObject();
                        // Given drives are listed without checking that they exist. D: shows as
                        // D:/, while D:\ is kept as it is.
                        entry.put("folderName", drive.endsWith("/") || drive.endsWith("\\") ? drive : drive + "/");
                        entry.put("folderPath", drive);
                        entry.put("isFolder", true);
                        roots.put(entry);
                    }
                } else {
                    for (File root : File.listRoots()) {
                        JSONObject entry = new JSONObject();
                        entry.put("folderName", root.getPath());
                        entry.put("folderPath", root.getPath());
                        entry.put("isFolder", true);
                        roots.put(entry);
                    }
                }
                status.put("filesInFolder", roots);
                status.put("isSuccess", true);
                return status;
            }
            // The local prefix uses File.separator. On Windows, C:\Data becomes C:\Data\, so child
            // paths read C:\Data\Logs.
            String prefix = urlToSearch.endsWith("/") || urlToSearch.endsWith(File.separator) ? urlToSearch : urlToSearch + File.separator;
            list(new File(urlToSearch), prefix, needFile, status);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to browse " + urlToSearch, e);
            status.put("errorMessage", String.valueOf(e.getMessage()));
        }
        return status;
    }
}
