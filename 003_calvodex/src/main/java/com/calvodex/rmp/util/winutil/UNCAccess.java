/*
 * Works with directories on a remote Windows host through its ADMIN$ administrative share,
 * addressed as UNC paths built by formUNCPath. String overloads turn a host name and a
 * share-relative path into a File through getRemoteFile and hand it to the File overloads, which
 * list, copy recursively in both directions, and empty or delete through DirectoryUtil.
 * openRemoteConnection and closeRemoteConnection pass the share root and credentials to the native
 * layer. Many methods log exceptions and report failure as false or null; the String findDirectory
 * and copyFilesFromRemote throw instead.
 */
package com.calvodex.rmp.util.winutil;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UNCAccess {

    /*
     *  The path which results from this method is the target path of a DC
     *
     *  \\TARGETNAME\\ADMIN$\\REMOTEDCPATH <- is output format
     */
    public static String formUNCPath(String dirPath, String dcName) {
        // Example: dirPath Temp\rmp on DC1 gives \\DC1\ADMIN$\Temp\rmp\ with a trailing separator,
        // while an empty dirPath gives the bare share root \\DC1\ADMIN$.
        String uncPath = "\\\\" + dcName + "\\ADMIN$";
        if (!dirPath.isEmpty()) {
            uncPath += "\\" + dirPath + "\\";
        }
        return uncPath;
    }

    /*
     *  dcPath is a unc path to a directory something like this:
     *  \\TARGETNAME\\ADMIN$\\REMOTEDCPATH
     *
     *  This methods strips the \\TARGETNAME\\ADMIN$ part so that the REMOTEDCPATH can
     *  be pre-pended to other local paths
     */
    public static File getLocalFilePath(File dcPath) {
        // Example: \\DC1\ADMIN$\Temp\rmp puts indexOf at the backslash before ADMIN$; adding 7
        // lands on the backslash after it, so the result is C:\Windows\Temp\rmp, the share root
        // being taken as C:\Windows.
        String dcPathStr = dcPath.getPath(); // really this is a UNC path

        // Look for the path prepend... 7 is the length to add to skip the bit before the dir we want
        String dcLocalPath = "C:\\Windows" + dcPathStr.substring(
                dcPathStr.indexOf("\\ADMIN$\\") + 7);

        return new File(dcLocalPath);
    }

    /**
     * Polls up to 100 times, roughly 10 ms apart, for an entry matching waitFile ignoring case,
     * then sleeps one more second on a match. It returns the same way when the polls run out, so
     * callers cannot tell the two outcomes apart; an interrupt ends the wait early and is only
     * logged.
     */
    public static void waitForFileCreation(File baseDir, String waitFile) {
        try {
            String name;
            String[] names;
            for (int i = 0; i < 100; i++) {
                names = baseDir.list();
                // list() returns null for a missing or unreadable directory; that counts as
                // not found yet and polling continues.
                if (names == null) {
                    Thread.sleep(10);
                    continue;
                }
                for (int j = 0; j < names.length; j++) {
                    name = names[j];
                    if (name.equalsIgnoreCase(waitFile)) {
                        Thread.sleep(1000);
                        return;
                    }
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            LogWriter.general.severe("UNC access waitForFileCreation: " + e);
        }
    }


    public File createRemoteFile(File file, String subPath){

        try{
            return new File(file,subPath);
        }
        catch(Exception ex){

        }
        return null;
    }

    /**
     * formUNCPath throws NullPointerException for a null dirPath; this is logged and null is
     * returned.
     */
    public static File getRemoteFile(String dirPath, String dcName) {
        File remoteFile = null;
        try {
            remoteFile = new File(formUNCPath(dirPath, dcName));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.getSmbFile ex: %s",ex));
        }
        return remoteFile;
    }

    /**
     * Returns the bare name of the first listed entry that is a directory, not a full path. Every
     * failure, including an unreadable share where list() gives null, ends as
     * FileNotFoundException.
     */
    public static String findDirectory(String baseDir, String dcName, int directoryIndex) throws FileNotFoundException {
        try {
            File baseFile = getRemoteFile(baseDir, dcName);
            String[] names = baseFile.list();
            if (names.length >= 1) {
                for (String name : names) {
                    if (new File(baseFile, name + "/").isDirectory()) {
                        return name;
                    }
                }
            }
            throw new FileNotFoundException();
        } catch (Exception e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Unlike the String overload, this returns the first subdirectory as a File and gives null
     * both on exceptions and when none is found.
     */
    public static File findDirectory(File baseDir, int directoryIndex) throws FileNotFoundException {
        String[] names;
        File returnDir = null;
        try {
            names = baseDir.list();
            if (names.length >= 1) {
                for (String name : names) {
                    File foundDir = new File(baseDir, name + "/");
                    if (foundDir.isDirectory()) {
                        returnDir = foundDir;
                        LogWriter.general.severe("Found Dir : " + returnDir.getCanonicalPath());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("UNC access findDirectory: " + e);
            return null;
        }
        names = null;
        return returnDir;
    }

    public static String[] directoryList(File baseDir) {
        try {
            // A path that is not a directory yields an empty array rather than null.
            if (baseDir.isDirectory()) {
                return baseDir.list();
            }
        } catch (Exception e) {
            LogWriter.general.severe("UNCAccess.directoryList() " + e);
        }

        return new String[0];
    }

    public static boolean emptyDirectory(String dirPath, String dcName) {
        boolean emptyDir = false; // do not exit out of method until dir is returned from get and create
        try {
            File dirToEmpty = getRemoteFile(dirPath, dcName);
            emptyDir = emptyDirectory(dirToEmpty);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s",e));
        }
        return emptyDir;
    }

    public static boolean emptyDirectory(File dirToEmpty) {
        boolean emptyDir = false; // do not exit out of method until dir is returned from get and create
        try {
            // The result is that of mkdirs after deletion, so it is false if deletion left the
            // directory in place.
            if(dirToEmpty.exists()) {
                DirectoryUtil.deleteDirectory(dirToEmpty);
            }
            emptyDir = dirToEmpty.mkdirs();
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s",e));
            // An exception here reports false, the same as failure.
            return false;
        }
        return emptyDir;
    }

    public static boolean createDirectory(File dir){
        try{
            // The mkdirs result is ignored and exists() decides, so an existing directory or a
            // regular file at that path also gives true.
            dir.mkdirs();
            return dir.exists();
        }
        catch(Exception e){
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s",e));
            return false;
        }
    }

    public static boolean deleteDirectory(String dirPath, String dcName) {
        boolean Dir = false;
        try {
            Dir = deleteDirectory(getRemoteFile(dirPath, dcName));
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.deleteDirectory ex: %s",e));
        }
        return Dir;
    }

    /**
     * A missing target counts as deleted and gives true; a null target fails on exists() and gives
     * false.
     */
    public static boolean deleteDirectory(File dirToEmpty) {
        boolean Dir = false;
        try {
            if (!dirToEmpty.exists()) {
                Dir = true;
            } else {
                Dir = DirectoryUtil.deleteDirectory(dirToEmpty);
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.deleteDirectory ex: %s",e));
        }
        return Dir;
    }

    public static boolean copyDirToRemote(String dirSrc, String dirDest, String dcName) {

        try {
            return copyDirToRemote(new File(dirSrc), getRemoteFile(dirDest, dcName));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirToRemote ex: %s",ex));
        }
        return false;
    }

    public static boolean copyDirToRemote(File dirSrc, File dirDest) {
        try {
            // Destination directories are made with mkdirs, creating missing parents on the share;
            // the walk returns false at the first failing entry and keeps whatever was already
            // copied.
            if (!dirDest.isDirectory()) {
                dirDest.mkdirs();
            }
            File[] dirList = dirSrc.listFiles();
            for (int x = 0; x < dirList.length; x++) {
                String dir = dirList[x].getName();
                File nextFile = new File(dirDest, dir + "\\");
                if (dirList[x].isDirectory()) {

                    if (!copyDirToRemote(dirList[x], nextFile)) {
                        return false;
                    }
                } else {
                    // Without REPLACE_EXISTING, a file already present at the destination makes
                    // Files.copy throw, so copying over an earlier copy ends in false.
                    Files.copy(dirList[x].toPath(), nextFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe("UNCAccess.copyFilesToRemote ex: " + e + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Streams file1 into file2 in 1024-byte chunks until read returns -1; errors are logged but
     * not passed on, so callers see no failure.
     */
    public static void copyFilesToRemote(File file1, File file2)  {
        try (InputStream inpStream = new FileInputStream(file1);
             FileOutputStream out = new FileOutputStream(file2)) {
            byte[] buf = new byte[1024];

            int len;
            while ((len = inpStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            LogWriter.general.severe(String.format("UNCAccess.copyFilesToRemote ex: %s %s",ioe, LogWriter.getStackTrace(ioe)));
        }
    }

    public static boolean copyDirFromRemote(String dirSrc, String dirDest, String dcName) {


        try {
            return copyDirFromRemote(getRemoteFile(dirSrc, dcName), new File(dirDest));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirFromRemote : %s",ex));
        }
        return false;
    }

    public static boolean copyDirFromRemote(File dirSrc, File dirDest) {
        try {
            // mkdir creates only the last level, so the parent of dirDest must exist; otherwise
            // the first file copy throws and the walk returns false.
            if (!dirDest.isDirectory()) {
                dirDest.mkdir();
            }
            File[] fileList = dirSrc.listFiles();
            for (int x = 0; x < fileList.length; x++) {
                String dir = fileList[x].getName();
                File nextFile = new File(dirDest, dir);

                if (fileList[x].isDirectory()) {

                    if (!copyDirFromRemote(fileList[x], nextFile)) {
                        return false;
                    }
                } else {
                    copyFilesFromRemote(fileList[x], nextFile);
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirFromRemote : %s",e));
            return false;
        }
    }

    /**
     * The IOException is rethrown after logging, so copyDirFromRemote turns one failed file into a
     * false result for the whole copy.
     */
    public static void copyFilesFromRemote(File file1, File file2) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(file1 );
             OutputStream out = new FileOutputStream(file2)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            LogWriter.general.severe(String.format("UNCAccess.copyFilesFromRemote ex: %s",ioe));
            throw ioe;
        }
    }


    public static int openRemoteConnection(String dcName, String adminName, String password, String domainName)
    {
        // An empty dirPath makes this the bare share root, and closeRemoteConnection builds the
        // identical string, so both calls address the same connection; the native return code is
        // passed back unchanged.
        int returnCode= RMPNativeManager.remoteFileAccessAdd(UNCAccess.formUNCPath("", dcName), adminName, password, domainName);
        LogWriter.rmpJni.info("RemoteFileAccessAdd return code : "+returnCode);
        return returnCode;
    }

    public static int closeRemoteConnection(String dcName)
    {
        int returnCode= RMPNativeManager.RemoteFileAccessClose(UNCAccess.formUNCPath("", dcName));
        LogWriter.rmpJni.info("RemoteFileAccessClose return code : "+returnCode);
        return returnCode;
    }
}
