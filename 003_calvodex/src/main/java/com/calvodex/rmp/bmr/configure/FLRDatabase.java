package com.calvodex.rmp.bmr.configure;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File level restore from backup images: the images are mounted as drives through the mount
 * driver (RMPMountManager, native); this class cleans the mounts up and installs the driver files.
 */
public class FLRDatabase {

    /** Folder of the mount driver files shipped with the product. */
    private static final String DRIVER_SOURCE = RmpPaths.RMP_BIN_DIR + File.separator + "FLR";

    /**
     * Unmounts the drives left mounted by file level restores (restoreId -1: by any restore, as
     * after a restart). Drives that are not mounts of the driver are refused by the driver.
     */
    public static void unmountDrives(long restoreId) {
        int unmounted = 0;
        for (char letter = 'D'; letter <= 'Z'; letter++) {
            String drive = letter + ":";
            if (!new File(drive + File.separator).exists()) {
                continue;
            }
            try {
                if (RMPMountManager.unmountFileLevelBackup(drive) == 0) {
                    unmounted++;
                }
            } catch (UnsatisfiedLinkError e) {
                LogWriter.virtual.info("FLRDatabase.unmountDrives : mount driver library not available");
                return;
            } catch (Exception e) {
                LogWriter.virtual.warning("FLRDatabase.unmountDrives " + drive + " : " + e);
            }
        }
        LogWriter.virtual.info("FLRDatabase.unmountDrives restore " + restoreId + " unmounted " + unmounted);
    }

    /** Copies the mount driver files into the installation's bin folder and installs the driver from there. */
    public static void copyFilesToInstallationFolder() {
        File source = new File(DRIVER_SOURCE);
        File target = new File(RmpPaths.BIN_DIR);
        File[] files = source.listFiles();
        if (files == null) {
            LogWriter.virtual.severe("FLRDatabase.copyFilesToInstallationFolder : no driver files in " + source);
            return;
        }
        try {
            for (File file : files) {
                if (file.isFile()) {
                    Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            RMPMountManager.installRMPDriver(target.getAbsolutePath());
        } catch (IOException e) {
            LogWriter.virtual.severe("FLRDatabase.copyFilesToInstallationFolder " + e);
        } catch (UnsatisfiedLinkError e) {
            LogWriter.virtual.severe("FLRDatabase.copyFilesToInstallationFolder : mount driver library not available");
        }
    }
}
