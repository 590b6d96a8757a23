// Stand-in for the application framework's file utilities (com.zoho.framework.utils, not served by any registry):
// the file operations the product calls, done with java.nio.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    private FileUtils() {
    }

    /**
     * Deletes a file, or a directory with everything below it (symbolic links are removed, not followed).
     * Returns true when nothing is left at that path afterwards; false when something could not be deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        Path path = file.toPath();
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try {
            if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(path)) {
                    paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                }
                for (Path p : paths) {
                    Files.deleteIfExists(p);
                }
            } else {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Cannot delete " + file, e);
        }
        return !Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS);
    }
}
