package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import java.util.Properties;
import com.calvodex.rmp.virtual.*;

/** Stands in for HVNativeHandler's native library: TODO. */
public final class HVNativeHandler {

    private HVNativeHandler() {
    }

    public static int jNIinstallandstartHypervdriver(String domainName, String userName, String password, String hostServer, String isInstall) {
        return 0; // TODO
    }

    public static int jNIdoCBToperationsforschedule(String domainName, String userName, String password, String hostServer, String backupId, String selectedVMIds) {
        return 0; // TODO
    }

    public static Properties jNIHyperVBackup(String domainName, String userName, String password, String hostServer, String fullBackupVmKeys, String incrementalBackupVmKeys, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isEncrypted) {
        return null; // TODO
    }

    public static Properties jNIHyperVRestore(String domainName, String userName, String password, String hostServer, String vmName, String fullBackupPaths, String incrementalBackupPaths, String isServerChanged, String restorePath, String newVmName, String vmId, String isPowerOn, String repositoryDetails, String isEncrypted, String secretKey, String restoreType, String previousRepositoryPaths, String restoreIdentifier) {
        return null; // TODO
    }

    public static Properties jNIHyperVHealthCheck(String domainName, String userName, String password, String hostServer, String vmIds, String backupIdentifier) {
        return null; // TODO
    }

    public static Properties jNIcopyVMfilesfromVSSSnapshot(String domainName, String userName, String password, String hostServer, String hypervVmId, String backupType, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isEncrypted, String encryptPassword, String vmId, String generateHash) {
        return null; // TODO
    }

    public static int zlibHandler(String vmName, String repositoryPath, String isEncrypted, String secretKey, String backupType, String generateHash, String operation, String previousRepositoryPaths) {
        return 0; // TODO
    }

    public static String attachOrDetachVHD(String vhdPath, String operation) {
        return null; // TODO
    }
}
