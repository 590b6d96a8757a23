package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import java.util.Properties;
import com.calvodex.rmp.jni.*;

/** Stands in for RMPMountManager's native library: TODO. */
public final class RMPMountManager {

    private RMPMountManager() {
    }

    public static void jniInitializeClassIDs() {
        return; // TODO
    }

    public static int createSparseFile(String imagePath, long maxSize) {
        return 0; // TODO
    }

    public static void installRMPDriver(String driverPath) {
        return; // TODO
    }

    public static int startRMPDriver() {
        return 0; // TODO
    }

    public static int deleteRMPDriver() {
        return 0; // TODO
    }

    public static int startVDDKDriver() {
        return 0; // TODO
    }

    public static int checkDriverStatus() {
        return 0; // TODO
    }

    public static int checkVDDKDriverStatus() {
        return 0; // TODO
    }

    public static int attachVolume(String executable) {
        return 0; // TODO
    }

    public static int uninstallVdk(String path) {
        return 0; // TODO
    }

    public static int chooseDriveLetter() {
        return 0; // TODO
    }

    public static int startUserMode(String a_sfilename ,String a_hostName,String a_userName,String a_password) {
        return 0; // TODO
    }

    public static int unmountFileLevelBackup(String driveLetter) {
        return 0; // TODO
    }

    public static int stopRMPDriver() {
        return 0; // TODO
    }

    public static Properties getOsVersion() {
        return null; // TODO
    }
}
