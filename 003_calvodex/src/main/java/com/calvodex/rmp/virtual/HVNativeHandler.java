/*
 * Binds Java to a native Windows library for Hyper-V work. The class loads that library once, when
 * it is first used, and callers then call its static native methods. Every argument, flags
 * included, is passed as a String, and each call returns an int code, a Properties result or, for
 * VHD attach and detach, a status text.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

/**
 * Hyper-V operations of the native library HVNativeHandler (Windows): driver install, change
 * block tracking, backup, restore, health check, compression and VHD attach/detach.
 */
public class HVNativeHandler {

    /**
     * Load failures are logged; the class still initializes, and every native call then fails
     * with UnsatisfiedLinkError.
     */
    static {
        try {
            LogWriter.rmpJni.info("HVNativeHandler loadLibrary : HVNativeHandler.dll");
            // System.loadLibrary searches java.library.path and adds the platform's own suffix, so
            // on Windows HVNativeHandler.dll must sit in one of those folders.
            System.loadLibrary("HVNativeHandler");
            LogWriter.rmpJni.info("HVNativeHandler loaded");
        } catch (UnsatisfiedLinkError ule) {
            LogWriter.rmpJni.severe("Unsatisfied link error : " + LogWriter.getStackTrace(ule));
        } catch (Exception e) {
            // Any other exception raised while loading, such as a SecurityException, is logged the
            // same way and also leaves the class usable but with no native methods bound.
            LogWriter.rmpJni.severe("EX : " + LogWriter.getStackTrace(e));
        }
    }

    public static native int jNIinstallandstartHypervdriver(String domainName, String userName, String password, String hostServer, String isInstall);

    public static native int jNIdoCBToperationsforschedule(String domainName, String userName, String password, String hostServer, String backupId, String selectedVMIds);

    /**
     * Yes or no choices such as isEncrypted travel as strings, as do ids and key lists, and the
     * Properties returned are built by the native code.
     */
    public static native Properties jNIHyperVBackup(String domainName, String userName, String password, String hostServer, String fullBackupVmKeys,
            String incrementalBackupVmKeys, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isEncrypted);

    public static native Properties jNIHyperVRestore(String domainName, String userName, String password, String hostServer, String vmName,
            String fullBackupPaths, String incrementalBackupPaths, String isServerChanged, String restorePath, String newVmName, String vmId,
            String isPowerOn, String repositoryDetails, String isEncrypted, String secretKey, String restoreType, String previousRepositoryPaths, String restoreIdentifier);

    public static native Properties jNIHyperVHealthCheck(String domainName, String userName, String password, String hostServer, String vmIds, String backupIdentifier);

    public static native Properties jNIcopyVMfilesfromVSSSnapshot(String domainName, String userName, String password, String hostServer, String hypervVmId,
            String backupType, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isEncrypted,
            String encryptPassword, String vmId, String generateHash);

    public static native int zlibHandler(String vmName, String repositoryPath, String isEncrypted, String secretKey, String backupType,
            String generateHash, String operation, String previousRepositoryPaths);

    /** "0" on success, else the error text; operation is "ATTACH" or "DETACH". */
    public static native String attachOrDetachVHD(String vhdPath, String operation);
}
