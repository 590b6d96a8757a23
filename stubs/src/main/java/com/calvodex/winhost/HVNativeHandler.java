package com.calvodex.winhost;

import java.io.File;
import java.util.Properties;

/**
 * Stands in for the Windows library HVNativeHandler (com.calvodex.rmp.virtual.HVNativeHandler): the
 * backup agent on the Hyper-V hosts of HyperVHost; backup copies a VM's disk files into the repository,
 * restore copies them back. "RPCExceptionCode" -999 = the agent answered.
 */
public final class HVNativeHandler {

    private HVNativeHandler() {
    }

    private static String user(String domainName, String userName) {
        return domainName == null || domainName.equals("-") ? userName : domainName + "\\" + userName;
    }

    private static Properties result(String key, int value) {
        Properties p = new Properties();
        p.setProperty(key, String.valueOf(value));
        p.setProperty("RPCExceptionCode", "-999");
        return p;
    }

    /** 0 = the agent's driver is installed and started on a host that takes the credentials, 5 (access denied) otherwise. */
    public static int jNIinstallandstartHypervdriver(String domainName, String userName, String password, String hostServer, String isInstall) {
        return HyperVHost.connect(hostServer, user(domainName, userName), password) ? 0 : 5;
    }

    /** 0 = change tracking set up for the selected VMs (ids joined with ","). */
    public static int jNIdoCBToperationsforschedule(String domainName, String userName, String password, String hostServer, String backupId, String selectedVMIds) {
        return HyperVHost.connect(hostServer, user(domainName, userName), password) ? 0 : 1;
    }

    /** The snapshot of the VMs (ids joined with ";") before their files are copied: 0 when the host and every VM is there, 405 for no VM, 400 otherwise. */
    public static Properties jNIHyperVBackup(String domainName, String userName, String password, String hostServer, String fullBackupVmKeys, String incrementalBackupVmKeys, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isAnyVHDChanged) {
        if (!HyperVHost.connect(hostServer, user(domainName, userName), password)) {
            return result("BackupReturnValue", 400);
        }
        String keys = (fullBackupVmKeys.equals("-") ? "" : fullBackupVmKeys) + (incrementalBackupVmKeys.equals("-") ? "" : incrementalBackupVmKeys);
        if (keys.isEmpty()) {
            return result("BackupReturnValue", 405);
        }
        for (String vm : keys.split(";")) {
            if (!vm.isEmpty() && HyperVHost.vm(hostServer, vm) == null) {
                return result("BackupReturnValue", 400);
            }
        }
        return result("BackupReturnValue", 0);
    }

    /** Copies the VM's disk files from vmfullbackupPaths (the backed-up folder) into the VM (or a new VM named newVmName) on the host. */
    public static Properties jNIHyperVRestore(String domainName, String userName, String password, String hostServer, String hvVmId, String fullBackupPaths, String incrementalBackupPaths, String isServerChanged, String newVmName, String vhdPath, String repositoryDetails, String isPowerOn, String isEncrypted, String secretKey, String vmAgentId, String restoreId, String params, String restoreFormat) {
        if (!HyperVHost.connect(hostServer, user(domainName, userName), password)) {
            return result("RestoreReturnValue", 800);
        }
        File vm = newVmName != null && !newVmName.isEmpty() && !newVmName.equals("-") ? new File(HyperVHost.folder(hostServer), newVmName) : HyperVHost.vm(hostServer, hvVmId);
        File backup = WindowsHost.file(fullBackupPaths.split(";")[0]);
        return result("RestoreReturnValue", vm != null && HyperVHost.copyDisks(backup, vm) > 0 ? 0 : 800);
    }

    /** 0 when the backed-up disk files still have the hashes written at backup. */
    public static Properties jNIHyperVHealthCheck(String domainName, String userName, String password, String hostServer, String statusInfo, String repositoryDetails) {
        return result("HealthCheckReturnValue", HVManagedNative.jNIHyperVHealthCheck2016(statusInfo, repositoryDetails));
    }

    /** Copies the VM's disk files into repositoryPath\backupId\backupIdentifier\hvVmId, as the caller then reads it. */
    public static Properties jNIcopyVMfilesfromVSSSnapshot(String domainName, String userName, String password, String hostServer, String hvVmId, String backupType, String repositoryPath, String backupIdentifier, String backupId, String repositoryDetails, String isEncrypted, String encryptPassword, String vmId, String generateHash) {
        File vm = HyperVHost.connect(hostServer, user(domainName, userName), password) ? HyperVHost.vm(hostServer, hvVmId) : null;
        String target = repositoryPath + "\\" + backupId + "\\" + backupIdentifier + "\\" + hvVmId;
        return result("BackupReturnValue", vm != null && HyperVHost.copyDisks(vm, WindowsHost.file(target)) > 0 ? 0 : 400);
    }

    /** Files are kept uncompressed here: compress and decompress leave them, delete removes nothing; 0 when the folder is there. */
    public static int zlibHandler(String vmName, String repositoryPath, String isEncrypted, String secretKey, String backupType, String generateHash, String operation, String previousRepositoryPaths) {
        return WindowsHost.file(repositoryPath).isDirectory() ? 0 : 1;
    }

    /** A disk file "attached" is readable in place: "0" when it is there. */
    public static String attachOrDetachVHD(String vhdPath, String operation) {
        return WindowsHost.file(vhdPath).isFile() ? "0" : "The system cannot find the file specified.";
    }
}
