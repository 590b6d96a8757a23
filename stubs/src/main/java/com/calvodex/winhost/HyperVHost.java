package com.calvodex.winhost;

import com.calvodex.ads.startup.util.StartupUtil;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Stands in for the Hyper-V hosts: host H is the folder of the share \\H\Hyper-V (WindowsHost.file), with
 * an optional host.properties (osVersion, default 10.0.14393; user and password that the host and its
 * shares \\H\x accept, any when absent), and one sub-folder per virtual machine whose *.vhd / *.vhdx /
 * *.avhdx files are its disks (vmID: the VM folder's vm.properties, else a UUID made from host and VM
 * name). Backup copies disk files into a repository folder (a checkpoint backup into its "Virtual Hard
 * Disks" folder), restore copies them back. A host answers on the WinRM port at the address that its
 * name resolves to (conf/hosts).
 */
public final class HyperVHost {

    private static final Logger LOGGER = Logger.getLogger(HyperVHost.class.getName());

    private static final int WINRM_PORT = 5985;

    /** The hosts (lower case) whose WinRM port has been opened. */
    private static final Set<String> LISTENING = new HashSet<String>();

    private HyperVHost() {
    }

    public static String share(String host) {
        return "\\\\" + host + "\\Hyper-V";
    }

    public static File folder(String host) {
        return WindowsHost.file(share(host));
    }

    public static Properties settings(String host) {
        return StartupUtil.getProperties(new File(folder(host), "host.properties").getPath());
    }

    /** The host is there and takes these credentials (user with or without its domain); it answers on the WinRM port from then on. */
    public static boolean connect(String host, String user, String password) {
        if (host == null || !folder(host).isDirectory()) {
            return false;
        }
        listen(host);
        return accepts(host, user, password);
    }

    /** Every host of the shares folder that has a Hyper-V share answers on the WinRM port. */
    public static void listenAll() {
        File[] hosts = new File(WindowsHost.home(), "shares").listFiles(f -> new File(f, "Hyper-V").isDirectory());
        for (File host : hosts == null ? new File[0] : hosts) {
            listen(host.getName());
        }
    }

    /**
     * Accepts TCP connections on the WinRM port (5985, which the program's status check probes) at the
     * address that the host's name resolves to through the JVM's hosts file, once per host; a name that
     * does not resolve stays unreachable, and hosts of one address share the first one's listener.
     */
    static synchronized void listen(String host) {
        if (!LISTENING.add(host.toLowerCase())) {
            return;
        }
        try {
            ServerSocket server = new ServerSocket(WINRM_PORT, 50, InetAddress.getByName(host));
            Thread accept = new Thread(() -> {
                while (true) {
                    try (Socket probe = server.accept()) {
                        // the status check only connects
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "Hyper-V host " + host);
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            LOGGER.info("Hyper-V host " + host + " does not answer on port " + WINRM_PORT + ": " + e);
        }
    }

    /** The host takes these credentials: the user and password of its settings, any when they name no user (shares too). */
    public static boolean accepts(String host, String user, String password) {
        Properties s = settings(host);
        String u = user == null ? "" : user.substring(user.indexOf('\\') + 1);
        return s.getProperty("user") == null || s.getProperty("user").equalsIgnoreCase(u) && s.getProperty("password", "").equals(password);
    }

    public static String osVersion(String host) {
        return settings(host).getProperty("osVersion", "10.0.14393");
    }

    public static List<File> vms(String host) {
        File[] dirs = folder(host).listFiles(File::isDirectory);
        List<File> vms = dirs == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(dirs));
        vms.sort(null);
        return vms;
    }

    public static String vmId(String host, File vm) {
        return StartupUtil.getProperties(new File(vm, "vm.properties").getPath()).getProperty("vmID", UUID.nameUUIDFromBytes((host.toLowerCase() + "/" + vm.getName()).getBytes()).toString().toUpperCase());
    }

    /** The VM folder of that vmID (or VM name), or null. */
    public static File vm(String host, String vmIdOrName) {
        for (File vm : vms(host)) {
            if (vm.getName().equalsIgnoreCase(vmIdOrName) || vmId(host, vm).equalsIgnoreCase(vmIdOrName)) {
                return vm;
            }
        }
        return null;
    }

    public static List<File> disks(File folder) {
        File[] files = folder == null ? null : folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(vhd|vhdx|avhdx)"));
        List<File> disks = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        disks.sort(null);
        return disks;
    }

    /** The disks folder of a checkpoint backup (its "Virtual Hard Disks" folder, as the callers list it). */
    public static File checkpointDisks(File backupFolder) {
        return new File(backupFolder, "Virtual Hard Disks");
    }

    /** The disks as the host names them: \\host\Hyper-V\vm\disk.vhdx joined with ";", or "-". */
    public static String diskPaths(String host, File vm) {
        List<String> paths = new ArrayList<String>();
        for (File disk : disks(vm)) {
            paths.add(share(host) + "\\" + vm.getName() + "\\" + disk.getName());
        }
        return paths.isEmpty() ? "-" : String.join(";", paths);
    }

    /** Copies the disk files of one folder into another (made when missing); the number copied, -1 on failure. */
    public static int copyDisks(File from, File to) {
        try {
            to.mkdirs();
            int n = 0;
            for (File disk : disks(from)) {
                Files.copy(disk.toPath(), new File(to, disk.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
            return n;
        } catch (IOException e) {
            return -1;
        }
    }
}
