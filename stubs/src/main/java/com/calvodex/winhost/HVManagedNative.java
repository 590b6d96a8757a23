package com.calvodex.winhost;

import com.calvodex.ads.startup.util.StartupUtil;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import org.json.JSONArray;

/**
 * Stands in for the Windows library HVManagedNativeWin8 (com.calvodex.rmp.virtual.HVManagedNative): the
 * Hyper-V hosts and virtual machines of HyperVHost.
 */
public final class HVManagedNative {

    private HVManagedNative() {
    }

    /** Called (server, user, password, isStandalone): [host data, host data, one map per VM]; empty when the host refuses. */
    public static ArrayList<HashMap<String, String>> getallHypervVMs(String serverName, String userName, String password, String isStandalone) {
        ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();
        if (!HyperVHost.connect(serverName, userName, password)) {
            return details;
        }
        HashMap<String, String> host = new HashMap<String, String>();
        host.put("osVersion", HyperVHost.osVersion(serverName));
        host.put("VHDdefaultLocation", HyperVHost.share(serverName));
        host.put("hostName", serverName);
        details.add(host);
        HashMap<String, String> count = new HashMap<String, String>();
        count.put("osVersion", HyperVHost.osVersion(serverName));
        count.put("vmCount", String.valueOf(HyperVHost.vms(serverName).size()));
        details.add(count);
        for (File vm : HyperVHost.vms(serverName)) {
            HashMap<String, String> v = new HashMap<String, String>();
            long size = 0;
            for (File disk : HyperVHost.disks(vm)) {
                size += disk.length();
            }
            v.put("vmID", HyperVHost.vmId(serverName, vm));
            v.put("vmName", vm.getName());
            v.put("provisionedSize", String.valueOf(size));
            v.put("usedSize", String.valueOf(size));
            v.put("VHDPaths", HyperVHost.diskPaths(serverName, vm));
            v.put("osVersion", HyperVHost.osVersion(serverName));
            details.add(v);
        }
        return details;
    }

    /** Called (server, user, password, Hyper-V VM id). */
    public static String getVHDpathofVM(String serverName, String userName, String password, String hvVmId) {
        File vm = HyperVHost.connect(serverName, userName, password) ? HyperVHost.vm(serverName, hvVmId) : null;
        return vm == null ? "-" : HyperVHost.diskPaths(serverName, vm);
    }

    /** Called with the offline SYSTEM hive file of a mounted backup: its drive map when a drives.properties lies beside it. */
    public static ArrayList<Hashtable<String, String>> getRegistryDetails(String systemHiveFile) {
        ArrayList<Hashtable<String, String>> details = new ArrayList<Hashtable<String, String>>();
        File drives = new File(new File(systemHiveFile).getParentFile(), "drives.properties");
        Hashtable<String, String> first = new Hashtable<String, String>();
        if (drives.exists()) {
            Properties p = StartupUtil.getProperties(drives.getPath());
            StringBuilder map = new StringBuilder();
            for (String name : p.stringPropertyNames()) {
                map.append(map.length() == 0 ? "" : ",").append(name).append('=').append(p.getProperty(name));
            }
            first.put("RMPFLRSysDetails", map.toString());
        }
        details.add(first);
        return details;
    }

    /** Called (Hyper-V VM id, server, user, password): the address in the VM folder's vm.properties (ipAddress). */
    public static String getVMIPAddress(String hvVmId, String serverName, String userName, String password) {
        File vm = HyperVHost.vm(serverName, hvVmId);
        return vm == null ? null : StartupUtil.getProperties(new File(vm, "vm.properties").getPath()).getProperty("ipAddress");
    }

    /**
     * Called (backup status info, repository details), JSON texts with quotes written "###": 0 when every
     * backup folder of the repository details (backupPath) holds its disk files, each with the hash written
     * at backup, 1 otherwise.
     */
    public static int jNIHyperVHealthCheck2016(String statusInfo, String repositoryDetails) {
        JSONArray backups = new JSONArray(repositoryDetails.replace("###", "\""));
        for (int i = 0; i < backups.length(); i++) {
            File folder = HyperVHost.checkpointDisks(WindowsHost.file(backups.getJSONObject(i).getString("backupPath")));
            if (HyperVHost.disks(folder).isEmpty()) {
                return 1;
            }
            for (File disk : HyperVHost.disks(folder)) {
                File hash = new File(folder, disk.getName() + ".sha256");
                try {
                    if (!hash.exists() || !new String(java.nio.file.Files.readAllBytes(hash.toPath())).equals(sha256(disk))) {
                        return 1;
                    }
                } catch (IOException e) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static void jNIHVInitializeClassIDs() {
    }

    /** Called (backup folder, backup identifier, backup type, is encrypted): writes disk.sha256 beside each backed-up disk file. */
    public static int generateHashforBackupFiles(String backupFolder, String backupIdentifier, String backupType, String isEncrypted) {
        try {
            File folder = HyperVHost.checkpointDisks(WindowsHost.file(backupFolder));
            for (File disk : HyperVHost.disks(folder)) {
                java.nio.file.Files.write(new File(folder, disk.getName() + ".sha256").toPath(), sha256(disk).getBytes());
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    private static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return new java.math.BigInteger(1, md.digest(java.nio.file.Files.readAllBytes(f.toPath()))).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
