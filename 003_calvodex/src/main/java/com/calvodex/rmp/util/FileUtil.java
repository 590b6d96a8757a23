/*
 * Static helpers that check, copy, delete and create files and directories and load properties
 * files. The methods share no state and each stands alone. Failures come back as a false or empty
 * result rather than an exception, with the cause logged through LogWriter or a printed stack
 * trace where the method catches one.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class FileUtil {
    /**
     * check parameters of file
     *
     * @param file
     * @return
     */
    static public boolean isEveryThingOk(File file) {
        // Checks run in order and stop at the first failure, so only that one reason is logged, at
        // fine level. A directory passes too, as long as it is readable and writable.
        if (!file.exists()) {
            LogWriter.general.fine("The File: " + file + " " + "does not exist");
            return false;
        }

        if (!file.isFile() && !file.isDirectory()) {
            LogWriter.general.fine(file + " : " + "is not a file / directory");
            return false;
        }

        if (!file.canRead()) {
            LogWriter.general.fine("The File: " + file + " " + "does not have read permission");
            return false;
        }

        if (!file.canWrite()) {
            LogWriter.general.fine("The File: " + file + " " + "does not have write permission");
            return false;
        }

        return true;
    }

    /**
     * copies file to given location
     *
     * @param fromFileName
     * @param toFileName
     * @return
     */
    static public boolean copy(String fromFileName, String toFileName) {
        boolean ret = false;
        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);

        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        // The source must exist and be readable for the copy to proceed.
        if (!fromFile.exists() || !fromFile.canRead()) {
            return ret;
        }
        try {
            // When the target is an existing directory, the copy goes inside it under the source's
            // name, so copying a.txt to dir gives dir/a.txt.
            if (toFile.isDirectory()) {
                toFile = new File(toFile, fromFile.getName());
            }
            inputFileReader = new FileReader(fromFile);
            BufferedReader bfre = new BufferedReader(inputFileReader);
            String Inline = null;
            String wholefile = "";
            // Every line is rejoined with \r\n whatever ending the source used, and the text
            // passes through the platform default charset. The result is a text copy rather than a
            // byte-identical one, and a last line without a terminator gains one.
            while ((Inline = bfre.readLine()) != null)
                wholefile += Inline + "\r\n";
            outFileWriter = new FileWriter(toFile);
            outFileWriter.write(wholefile);
            // ret turns true only once write returns; any exception leaves it false, and both
            // streams are closed in the finally block either way.
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputFileReader != null) {
                    inputFileReader.close();
                }
                if (outFileWriter != null) {
                    outFileWriter.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    static public boolean exists(File file) {
        return file.exists();
    }

    static public boolean makeDirectory(File file) {
        // mkdir creates only the last path element, so it returns false if the parent is missing
        // or the directory already exists.
        return file.mkdir();
    }

    public static boolean deleteFile(String path) {
        try {
            // False comes back both when nothing exists at the path and when deletion throws, for
            // example on a non-empty directory, so false alone does not say which happened.
            return Files.deleteIfExists(Paths.get(path));
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static final Properties getProperties(final String filePath) {
        // This Properties object is returned even when the file is missing or unreadable, so
        // callers get an empty set, never null.
        final Properties prop = new Properties();
        InputStream input = null;
        try{
            input = new FileInputStream(filePath);
            prop.load(input);
        } catch (IOException ex) {
            LogWriter.general.severe("Exception while reading properties of filePath "+filePath+" ex : "+ex);
        } finally{
            if(input!=null){
                try {
                    input.close();
                } catch (IOException ex) {
                    LogWriter.general.severe("Exception while reading properties of filePath "+filePath+" ex : "+ex);
                }
            }
        }
        return prop;
    }
}
