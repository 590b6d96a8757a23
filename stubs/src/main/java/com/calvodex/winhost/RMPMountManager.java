package com.calvodex.winhost;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * Stands in for the Windows library RMPMountManager (com.calvodex.rmp.jni.RMPMountManager): the mount
 * driver of this machine, whose state (installed, running, drive letters in use) is kept in the registry
 * of WindowsHost; a drive letter X is the folder WindowsHost.file("X:\").
 */
public final class RMPMountManager {

    private static final String KEY = "SYSTEM\\CurrentControlSet\\Services\\RMPMountDriver";

    private RMPMountManager() {
    }

    private static boolean is(String value) {
        return "1".equals(WindowsHost.readRegistry(KEY, value));
    }

    public static void jniInitializeClassIDs() {
    }

    /** 0 = a sparse file of maxSize bytes made. */
    public static int createSparseFile(String imagePath, long maxSize) {
        File f = WindowsHost.file(imagePath);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(maxSize);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public static void installRMPDriver(String driverPath) {
        WindowsHost.writeRegistry(KEY, "Installed", "1");
    }

    /** 0 = started, 4 = already running, 1060 = not installed. */
    public static int startRMPDriver() {
        if (!is("Installed")) {
            return 1060;
        }
        if (is("Running")) {
            return 4;
        }
        WindowsHost.writeRegistry(KEY, "Running", "1");
        return 0;
    }

    public static int deleteRMPDriver() {
        WindowsHost.writeRegistry(KEY, "Running", "0");
        WindowsHost.writeRegistry(KEY, "Installed", "0");
        return 0;
    }

    /** The disk library's driver comes with this machine: 4 = running. */
    public static int startVDDKDriver() {
        return 4;
    }

    /** 0 = installed (the callers start it afterwards with startRMPDriver). */
    public static int checkDriverStatus() {
        return is("Installed") ? 0 : 1;
    }

    public static int checkVDDKDriverStatus() {
        return 0;
    }

    /** 0 = the volume is attached (its drive folder is there). */
    public static int attachVolume(String drive) {
        return is("Running") && WindowsHost.file(drive.substring(0, 1) + ":\\").isDirectory() ? 0 : 1;
    }

    public static int uninstallVdk(String path) {
        return 0;
    }

    /** The first letter from D whose drive folder is not there (4 = D ... 26 = Z), 0 when none is free. */
    public static int chooseDriveLetter() {
        for (char c = 'D'; c <= 'Z'; c++) {
            if (!WindowsHost.file(c + ":\\").exists()) {
                return c - 'A' + 1;
            }
        }
        return 0;
    }

    /** Mounts the backup file (a folder of backed-up disks) as a drive: the drive folder of the next free letter shows its files. */
    public static int startUserMode(String backupFile, String hostName, String userName, String password) {
        int letter = chooseDriveLetter();
        File source = WindowsHost.file(backupFile);
        if (letter == 0 || !source.exists() || !is("Running")) {
            return -1;
        }
        File drive = WindowsHost.file((char) ('A' + letter - 1) + ":\\");
        try {
            drive.getParentFile().mkdirs();
            java.nio.file.Files.createSymbolicLink(drive.toPath(), source.getAbsoluteFile().toPath());
            new File(source.getParentFile(), source.getName() + ".tmp").createNewFile();
            return letter;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 0 = the drive (letter or "X:") is unmounted. */
    public static int unmountFileLevelBackup(String driveLetter) {
        File drive = WindowsHost.file(driveLetter.substring(0, 1) + ":\\");
        return drive.delete() ? 0 : 1;
    }

    public static int stopRMPDriver() {
        WindowsHost.writeRegistry(KEY, "Running", "0");
        return 0;
    }

    /** The Windows version of the registry's CurrentVersion (10.0 when absent). */
    public static Properties getOsVersion() {
        Properties p = new Properties();
        String v = WindowsHost.readRegistry("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion");
        String[] parts = (v == null ? "10.0" : v).split("\\.");
        p.put("majorVersion", Integer.valueOf(parts[0]));
        p.put("minorVersion", Integer.valueOf(parts.length > 1 ? parts[1] : "0"));
        return p;
    }
}
