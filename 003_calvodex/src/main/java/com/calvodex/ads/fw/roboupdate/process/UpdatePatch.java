/*
 * Copies each entry of a zip archive into the installation folder, keeping two undo lists as it
 * goes: files it overwrote, each first copied to a backup folder, and files it newly created. On
 * any exception the backups are copied back and the created files deleted. The status Properties
 * advance through step values as the work proceeds and are written to the status file whether or
 * not the update succeeded.
 */
package com.calvodex.ads.fw.roboupdate.process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies a service pack (a zip archive of files laid out as in the installation folder) to the
 * installation folder, in the separate update process (RoboUpdateProcess INSTALLPATCH). The files
 * it replaces are saved first and put back when the update fails. The outcome is written as
 * properties (UPDATE_STEP, UPDATE_MESSAGE, UPDATE_FAILURE_MESSAGE) to the status file, which the
 * server reads after its restart.
 */
public class UpdatePatch
{
    public static void doAction(String patchFile, String installDir, String statusFile)
    {
        Properties status = new Properties();
        status.setProperty(RoboUpdateConstants.UPDATE_STEP, String.valueOf(RoboUpdateConstants.UPDATE_STEP_PREINVOKE_ENTERED));
        File home = new File(installDir);
        // Backups sit inside the installation folder under Patch/backup/<archive file name>, so
        // for patch sp1.zip an overwritten lib/a.jar is saved as
        // <install>/Patch/backup/sp1.zip/lib/a.jar.
        File backupDir = new File(home, "Patch" + File.separator + "backup" + File.separator + new File(patchFile).getName());
        // Each element is {backup path, original path}, read back in that order by the restore
        // loop in the catch block.
        List<String[]> replaced = new ArrayList<String[]>();
        List<File> added = new ArrayList<File>();
        try (ZipFile zip = new ZipFile(patchFile))
        {
            RoboUpdateProcessUtil.printMessage("Applying " + patchFile + " to " + home.getAbsolutePath());
            status.setProperty(RoboUpdateConstants.UPDATE_STEP, String.valueOf(RoboUpdateConstants.UPDATE_STEP_PREINVOKE_SUCCESS));
            // The canonical form gives the startsWith check below a base path without '..' parts
            // or symbolic links.
            Path homePath = home.getCanonicalFile().toPath();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            status.setProperty(RoboUpdateConstants.UPDATE_STEP, String.valueOf(RoboUpdateConstants.UPDATE_STEP_PREPROCESSOR_ENTERED));
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                // normalize folds '..' steps, so an entry named ../x resolves outside homePath and
                // fails the check; throwing sends control to the catch block, which undoes the
                // files already written.
                Path target = homePath.resolve(entry.getName()).normalize();
                if (!target.startsWith(homePath))
                {
                    throw new IOException("Entry outside the installation folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                    continue;
                }
                File targetFile = target.toFile();
                // Only files that already exist are backed up; new files are just recorded so the
                // undo can delete them.
                if (targetFile.exists())
                {
                    File backup = new File(backupDir, entry.getName());
                    backup.getParentFile().mkdirs();
                    Files.copy(target, backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    replaced.add(new String[] {backup.getAbsolutePath(), targetFile.getAbsolutePath()});
                }
                else
                {
                    added.add(targetFile);
                }
                // Creates parent folders for files whose directory has no entry of its own in the
                // archive; folders made here or for directory entries are left in place after a
                // failure, since only files are undone.
                targetFile.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(targetFile))
                {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // Reached only after every entry was written; the count printed adds overwritten and
            // newly created files.
            status.setProperty(RoboUpdateConstants.UPDATE_STEP, String.valueOf(RoboUpdateConstants.UPDATE_STEP_POSTPROCESSOR_SUCCESS));
            status.setProperty(RoboUpdateConstants.UPDATE_MESSAGE, RoboUpdateConstants.MESSAGE_PATCH_APPLIED);
            RoboUpdateProcessUtil.printMessage(RoboUpdateConstants.MESSAGE_PATCH_APPLIED + ": " + (replaced.size() + added.size()) + " files");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            RoboUpdateProcessUtil.printMessage(RoboUpdateConstants.MESSAGE_PATCH_FAILED + ": " + e.getMessage());
            // A restore that fails is reported and skipped, so the remaining files are still
            // restored.
            for (String[] file : replaced)
            {
                try
                {
                    Files.copy(new File(file[0]).toPath(), new File(file[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException restoreError)
                {
                    RoboUpdateProcessUtil.printMessage("Could not restore " + file[1]);
                }
            }
            for (File file : added)
            {
                file.delete();
            }
            status.setProperty(RoboUpdateConstants.UPDATE_MESSAGE, RoboUpdateConstants.MESSAGE_PATCH_FAILED);
            // String.valueOf turns a null exception message into the text "null", since
            // setProperty on a Properties table rejects null values.
            status.setProperty(RoboUpdateConstants.UPDATE_FAILURE_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Runs on both success and failure, so the file records the last UPDATE_STEP reached, for
        // example PREPROCESSOR_ENTERED when an entry failed to copy.
        try (OutputStream out = new FileOutputStream(statusFile))
        {
            status.store(out, "Service pack update status");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
