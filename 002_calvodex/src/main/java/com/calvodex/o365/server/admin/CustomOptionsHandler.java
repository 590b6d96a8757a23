package com.calvodex.o365.server.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Support option to read and rewrite the product's configuration files, each named by a fixed id
 * (no other path can be reached).
 */
public class CustomOptionsHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** The files by id (index), relative to the server home. */
    private static final String[] FILES = {
        null,
        "conf/o365/reports/report-result-dd.xml",
        "conf/o365/profiles/profile-configuration-dd.xml"
    };

    private static File getFile(int fileId) {
        if (fileId <= 0 || fileId >= FILES.length) {
            throw new IllegalArgumentException("Unknown file id " + fileId);
        }
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home, FILES[fileId]);
    }

    /**
     * FILE_ID, FILE_NAME and FILE_CONTENT of the file, or eSTATUS.
     */
    public static JSONObject getFileContent(int fileId) {
        JSONObject result = new JSONObject();
        try {
            File file = getFile(fileId);
            result.put("FILE_ID", fileId);
            result.put("FILE_NAME", file.getName());
            if (!file.isFile()) {
                result.put("eSTATUS", "The file " + file.getName() + " is not present");
                return result;
            }
            result.put("FILE_CONTENT", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IOException e) {
            logger.log(Level.INFO, "Unable to read the file " + fileId, e);
            result.put("eSTATUS", e.getMessage());
        }
        return result;
    }

    /**
     * Writes the content to the file, keeping the former content in a ".bak" file beside it.
     * sSTATUS or eSTATUS.
     */
    public static JSONObject saveFileContent(int fileId, String content) {
        JSONObject result = new JSONObject();
        try {
            File file = getFile(fileId);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create the folder " + dir);
            }
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(dir, file.getName() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            File temp = new File(dir, file.getName() + ".tmp");
            Files.write(temp.toPath(), (content != null ? content : "").getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.log(Level.INFO, "The file {0} was saved from the custom options", file);
            result.put("sSTATUS", "The file " + file.getName() + " is saved");
        } catch (IllegalArgumentException | IOException e) {
            logger.log(Level.INFO, "Unable to save the file " + fileId, e);
            result.put("eSTATUS", e.getMessage());
        }
        return result;
    }
}
