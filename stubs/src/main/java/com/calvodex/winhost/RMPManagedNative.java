package com.calvodex.winhost;

import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stands in for the Windows library RMPManagedNativeWin8 (com.calvodex.rmp.jni.RMPManagedNative): remote
 * PowerShell and PSExec on the machines of WindowsHost (PSExec answers from winhost/psexec.properties:
 * "command" = output, "command.exitCode" = exit code), Hyper-V 2016 checkpoint backup and restore on the
 * hosts of HyperVHost, group policies of the domains of Directory (their settings files in the SYSVOL share).
 */
public final class RMPManagedNative {

    private RMPManagedNative() {
    }

    public static void JNIInitializeClassIDs() {
    }

    private static boolean known(String host) {
        return host != null && (Directory.domain(host) != null || HyperVHost.folder(host).isDirectory());
    }

    /**
     * Called (domain, DC, user, password, GPO id, folder, operation) as PowershellHandler passes them: the
     * GPO's settings files are its folder of the domain's SYSVOL share (the gPCFileSysPath of its
     * groupPolicyContainer, a file of WindowsHost). Backup (1) copies them into the folder, restore (2)
     * copies the folder's files back, delete (3) removes them; 53 (network path not found) for an
     * unknown domain, 2 when there is nothing to copy from.
     */
    public static int GroupPolicy(String computerName, String remoteDir, String user, String password, String domain, String groupPolicyPath, int operation) {
        if (!known(computerName)) {
            return 53;
        }
        if (operation < 1 || operation > 3) {
            return 0;
        }
        String id = "{" + domain.replace("{", "").replace("}", "") + "}";
        java.util.List<Properties> gpo = Directory.search(computerName, null, "(cn=" + id + ")", java.util.Arrays.asList("gPCFileSysPath"), false);
        Object path = gpo.isEmpty() ? null : gpo.get(0).get("gPCFileSysPath");
        File sysvol = WindowsHost.file(path instanceof java.util.List && !((java.util.List<?>) path).isEmpty() ? ((java.util.List<?>) path).get(0).toString()
                : "\\\\" + computerName + "\\SysVol\\" + computerName + "\\Policies\\" + id);
        // a GPO's folder is named by its id in any case, as on Windows
        File[] named = sysvol.getParentFile().listFiles(f -> f.getName().equalsIgnoreCase(id));
        sysvol = named != null && named.length > 0 ? named[0] : sysvol;
        File folder = new File(groupPolicyPath);
        try {
            if (operation == 3) {
                org.apache.commons.io.FileUtils.deleteDirectory(sysvol);
                return 0;
            }
            File from = operation == 1 ? sysvol : folder;
            if (!from.isDirectory()) {
                return 2;
            }
            org.apache.commons.io.FileUtils.copyDirectory(from, operation == 1 ? folder : sysvol, f -> !f.getName().equals("settings.json"));
            return 0;
        } catch (java.io.IOException e) {
            return 5;
        }
    }

    public static int RunRemotePsCmdlet(String ipAddress, String userName, String password, String domain, String psCmdlet) {
        return known(ipAddress) ? 0 : 53;
    }

    /** The Hyper-V hosts whose host.properties names this server as scvmm, joined with ";", or the error "servers count zero". */
    public static String runRemotePsCmdletAndReturnResults(String ipAddress, String userName, String password, String domain, String runCmd) {
        ArrayList<String> hosts = new ArrayList<String>();
        for (HashMap<String, String> h : getHypervScvmmDetails(ipAddress, userName, password)) {
            hosts.add(h.get("ComputerName"));
        }
        return hosts.isEmpty() ? "[{\"error\":\"servers count zero\"}]" : String.join(";", hosts);
    }

    public static int runRemotePsScriptAndReturnResults(String ip, String userName, String password, String[] commandArray, String storePath) {
        return known(ip) ? 0 : 53;
    }

    public static ArrayList<HashMap<String, String>> getHypervScvmmDetails(String ip, String userName, String password) {
        ArrayList<HashMap<String, String>> hosts = new ArrayList<HashMap<String, String>>();
        File[] all = new File(WindowsHost.home(), "shares").listFiles(File::isDirectory);
        for (int i = 0; all != null && i < all.length; i++) {
            if (ip != null && ip.equalsIgnoreCase(HyperVHost.settings(all[i].getName()).getProperty("scvmm"))) {
                HashMap<String, String> h = new HashMap<String, String>();
                h.put("ComputerName", all[i].getName());
                h.put("VirtualizationPlatform", "HyperV");
                hosts.add(h);
            }
        }
        return hosts;
    }

    /** Called (server, user, password, Hyper-V VM id, backup type, backup folder, ...): copies the VM's disk files into the backup folder. */
    public static int performhvcheckpointbackup(String serverName, String userName, String password, String hvVmId, String backupType, String backupFolder, String backupId, String backupIdentifier, String previousBackupIdentifier, String isEncrypted, String encryptPassword, String repositoryUser, String repositoryPassword) {
        File vm = HyperVHost.connect(serverName, userName, password) ? HyperVHost.vm(serverName, hvVmId) : null;
        if (vm == null) {
            return 400;
        }
        return HyperVHost.copyDisks(vm, HyperVHost.checkpointDisks(WindowsHost.file(backupFolder))) > 0 ? 0 : 403;
    }

    /**
     * Called (server, user, password, Hyper-V VM id, restore format, backup folder, VHD location, default
     * VHD location, previous folders, server changed, new VM name, ...): copies the backed-up disk files
     * (backup folder\VM id\Virtual Hard Disks) into the VM, or into a new VM of that name.
     */
    public static int performhvcheckpointrestore(String serverName, String userName, String password, String hvVmId, String restoreFormat, String backupFolder, String vhdLocation, String defaultVhdLocation, String previousBackupFolders, String isServerChanged, String newVmName, String isPowerOn, String isEncrypted, String secretKey, String repositoryUser, String repositoryPassword) {
        if (!HyperVHost.connect(serverName, userName, password)) {
            return 800;
        }
        File vm = newVmName != null && !newVmName.isEmpty() && !newVmName.equals("-") ? new File(HyperVHost.folder(serverName), newVmName) : HyperVHost.vm(serverName, hvVmId);
        return vm != null && HyperVHost.copyDisks(HyperVHost.checkpointDisks(WindowsHost.file(backupFolder + "\\" + hvVmId)), vm) > 0 ? 0 : 800;
    }

    /** Called (host, user, password, Hyper-V VM id, new VM name, destination host, VHD location, power on): moves the VM folder. */
    public static int performhvmovevm(String hostName, String userName, String password, String hvVmId, String newVmName, String destinationHost, String vhdLocation, String isPowerOn) {
        File vm = HyperVHost.connect(hostName, userName, password) ? HyperVHost.vm(hostName, hvVmId) : null;
        if (vm == null) {
            return 861;
        }
        File target = new File(HyperVHost.folder(destinationHost), newVmName == null || newVmName.isEmpty() ? vm.getName() : newVmName);
        return !target.exists() && HyperVHost.folder(destinationHost).isDirectory() && vm.renameTo(target) ? 0 : 862;
    }

    /** Keeps the proxy command as the Internet Settings ProxyServer value of the registry. */
    public static boolean updateProxySettings(String proxySettings) {
        WindowsHost.writeRegistry("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer", proxySettings);
        return true;
    }

    private static boolean psexec(String host, String command, PSExecResponse response) {
        Properties answers = StartupUtil.getProperties(new File(WindowsHost.home(), "psexec.properties").getPath());
        HashMap<String, String> result = new HashMap<String, String>();
        if (host != null && !known(host) && !host.equalsIgnoreCase("localhost")) {
            result.put("ErrorStream", "The network path was not found.");
            result.put("ExitCode", "53");
        } else if (answers.containsKey(command)) {
            result.put("OutputStream", answers.getProperty(command));
            result.put("ErrorStream", "");
            result.put("ExitCode", answers.getProperty(command + ".exitCode", "0"));
        } else {
            result.put("ErrorStream", "'" + command + "' is not recognized as an internal or external command.");
            result.put("ExitCode", "1");
        }
        response.setResponse(result);
        return "0".equals(result.get("ExitCode"));
    }

    /** Called (host, domain, user, password, command, bin folder, exit on time-out, response). */
    public static boolean runRemotePSExecCommand(String host, String domain, String user, String password, String command, String binFolder, boolean exitOnTimeout, PSExecResponse response) {
        return psexec(host, command, response);
    }

    /** Called (command, exit on time-out, response). */
    public static boolean runRemotePSExecCopyCommand(String command, boolean exitOnTimeout, PSExecResponse response) {
        return psexec(null, command, response);
    }
}
