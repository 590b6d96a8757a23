/*
 * Helpers for local directories built on java.io.File, NIO Files.move and Commons IO: recursive
 * deletion, emptying by delete-and-recreate, copying, creating, renaming, and picking the n-th
 * subdirectory. emptyDirectory relies on deleteDirectory, which hands existing paths to the
 * private recursive deleteDir. Most failures are logged with their stack trace and reported as
 * false or null. The copyDir overloads let IOException from FileUtils propagate instead.
 */
package com.calvodex.rmp.util.winutil;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class DirectoryUtil {

    /**
     * Empties the directory at the given path in the same way as the File overload.
     */
    public static boolean emptyDirectory(String folderName) {
        return emptyDirectory(new File(folderName));
    }

    /**
     * Deletion only runs when the path is a directory, and the result is that of mkdirs, so this
     * is false whenever something still occupies the path, for example a regular file or a
     * directory that deletion could not fully clear.
     */
    public static boolean emptyDirectory(File folder) {
        if (folder.isDirectory()) {
            deleteDirectory(folder);

        }
        return folder.mkdirs();
    }

    public static boolean deleteDirectory(String folderName) {
        return deleteDirectory(new File(folderName));
    }

    /**
     * A null argument gives false; a path that does not exist already counts as deleted and gives
     * true.
     */
    public static boolean deleteDirectory(File file) {
        if (file != null) {
            if (!file.exists()) {
                return true;
            } else {
                return deleteDir(file);
            }
        }
        return false;
    }

    /**
     * Depth-first: children go before their parent, and the parent is removed only once list()
     * shows it empty. The delete() results are not checked, so true means no exception was raised,
     * not that everything is gone. A null from list() on an unreadable directory raises
     * NullPointerException, which is logged and turns into false.
     */
    private static boolean deleteDir(File file) {
        try {
            if (file.isDirectory()) {
                if (file.list().length == 0) {
                    file.delete();
                } else {
                    String files[] = file.list();
                    for (String temp : files) {
                        File fileDelete = new File(file, temp);
                        deleteDir(fileDelete);
                    }

                    if (file.list().length == 0) {
                        file.delete();
                    }
                }
            } else {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
            e.printStackTrace();
            return false;
        }
    }

    public static void copyDir(File sourceDir, File targetDir) throws IOException {
        FileUtils.copyDirectory(sourceDir, targetDir);
    }

    public static void copyDir(String sourceDir, String targetDir) throws IOException {
        FileUtils.copyDirectory(new File(sourceDir), new File(targetDir));
    }

    public static File createFile(File file, String subDir) {
        try {
            // File(File, String) throws NullPointerException for a null subDir; that is logged and
            // null is returned instead.
            return new File(file, subDir);
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public static boolean createDirectoryIfNotExists(String dir) {
        try {
            return createDirectoryIfNotExists(new File(dir));
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * An existing directory gives true untouched; a regular file at the path makes mkdirs fail and
     * gives false.
     */
    public static boolean createDirectoryIfNotExists(File newDir) {
        try {
            if (newDir.isDirectory()) {
                return true;
            } else {
                return newDir.mkdirs();
            }
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
        }
        return false;
    }

    public static boolean renameDirectory(File sourceDir, File destDir) {
        try {
            // REPLACE_EXISTING only replaces a file or an empty directory, so a non-empty target
            // directory makes the move throw, which is logged and reported as false.
            Files.move(sourceDir.toPath(), destDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Returns the subdirectory at the given zero-based index in list order, or null if there is
     * none.
     */
    public static File findDirectory(File baseDir, int directoryIndex) {
        try {
            String[] names = baseDir.list();
            if (names != null && names.length >= 1) {
                int dirCount = 0;
                for (String name : names) {
                    File foundDir = new File(baseDir, name);
                    // Because && short-circuits, dirCount only advances on entries that are
                    // directories, so plain files are not counted. Example: entries a.txt, x, y
                    // with x and y directories and index 1 give y; index 2 gives null.
                    if (foundDir.isDirectory() && dirCount++ == directoryIndex) {
                        return foundDir;
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Directory Util : " + e + LogWriter.getStackTrace(e));
        }
        return null;
    }
}
