package com.calvodex.ads.startup.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers used while the server starts, before the framework is up.
 */
public class FileUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Copies the file source to dest, replacing it; when dest is a directory the file keeps its
     * name inside it. Returns false, after logging, when the copy fails.
     */
    public static boolean copy(String source, String dest) {
        try {
            File sourceFile = new File(source);
            File destFile = new File(dest);
            if (destFile.isDirectory()) {
                destFile = new File(destFile, sourceFile.getName());
            }
            Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "FileUtil.copy " + source + " -> " + dest + " failed: " + e);
        }
        return false;
    }
}
