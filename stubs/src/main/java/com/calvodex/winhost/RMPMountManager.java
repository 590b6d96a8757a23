package com.calvodex.winhost;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * Stands in for the Windows library RMPMountManager (com.calvodex.rmp.jni.RMPMountManager): the mount
 * driver of this machine, whose state (installed, running) is kept in the registry of WindowsHost; a drive
 * letter X is the folder WindowsHost.file("X:\"), in use while that folder is there. The disk library's
 * (VDDK) driver comes with this machine: always installed and running.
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

    /**
     * 0 = the volume is attached. The callers name the volume by the first three characters of the product's folder
     * ("C:\\" of "C:\\Product"): a drive is its folder of WindowsHost; a folder of this machine that is on no drive
     * letter ("/ho" of "/home/...") lies on its root volume, which is always there.
     */
    public static int attachVolume(String drive) {
        boolean there = drive.length() > 1 && drive.charAt(1) == ':' ? WindowsHost.file(drive.substring(0, 1) + ":\\").isDirectory() : drive.startsWith("/");
        return is("Running") && there ? 0 : 1;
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

    /**
     * Called (user-mode mounter program, module, the backed-up files of a disk as records
     * "index<??>encrypted<??>key<??>path<??><**>" after the count of merged areas, the file to create once the
     * disk's index is loaded [+ "\" \"" + merge file]): the mounter serves the disk from its backed-up files, which
     * must be there; its load is signalled by creating the file. -1 = not started.
     */
    public static int startUserMode(String program, String module, String records, String loadedFile) {
        for (String record : records.split("<\\*\\*>")) {
            String[] fields = record.split("<\\?\\?>");
            if (fields.length > 0 && !fields[fields.length - 1].isEmpty() && !WindowsHost.file(fields[fields.length - 1]).isFile()) {
                return -1;
            }
        }
        try {
            WindowsHost.file(loadedFile.split("\" \"")[0]).createNewFile();
            return 0;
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
