package com.calvodex.winhost;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Stands in for the Windows library RMPNativeManager (com.calvodex.rmp.jni.RMPNativeManager): .NET and
 * registry values from the registry of WindowsHost, file shares as folders of WindowsHost, domain
 * controllers from the Directory.
 */
public final class RMPNativeManager {

    private RMPNativeManager() {
    }

    public static void JNIInitializeClassIDs() {
    }

    public static Properties GetDotNetFrameworkRegValue() {
        Properties props = new Properties();
        String release = WindowsHost.readRegistry("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Release");
        if (release != null && Long.parseLong(release.trim()) >= 378389) {
            props.setProperty("is4.5Install", "1");
        }
        if ("1".equals(WindowsHost.readRegistry("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v3.5", "Install"))) {
            props.setProperty("is3.5Install", "1");
        }
        return props;
    }

    public static String getRegistryValues(String regValString, String regVersionKey) {
        return WindowsHost.readRegistry(regValString, regVersionKey);
    }

    /** The share (Path: a whole UNC path, else one on HostName) is there: 0; 1326 when the host refuses the credentials. */
    public static int remoteFileAccessAdd(String HostName, String User, String Password, String Path) {
        String share = Path.startsWith("\\\\") ? Path : "\\\\" + HostName + "\\" + Path;
        return !WindowsHost.file(share).isDirectory() ? 53 : HyperVHost.accepts(HostName, User, Password) ? 0 : 1326;
    }

    public static int RemoteFileAccessClose(String HostName) {
        return 0;
    }

    public static ArrayList getAllDCs(String site, String domain, String userName, String password, String hostName) {
        ArrayList<Properties> dcs = new ArrayList<Properties>();
        for (String dc : Directory.domainControllers(domain)) {
            Properties p = new Properties();
            p.setProperty("DNSHOST_NAME", dc);
            p.setProperty("NETBIOS_NAME", dc.split("\\.")[0].toUpperCase());
            dcs.add(p);
        }
        return dcs;
    }

    /** Called as (network path, user, password, "connect" / "disconnect"): the share is there and its host takes the credentials. */
    public static Properties checkCredentials(String domain, String hostName, String userName, String encryptedPassword) {
        Properties props = new Properties();
        File share = WindowsHost.file(domain);
        String host = domain.startsWith("\\\\") ? domain.substring(2).split("\\\\")[0] : null;
        if ("disconnect".equals(encryptedPassword) || share.isDirectory() && (host == null || HyperVHost.accepts(host, hostName, userName))) {
            props.setProperty("Success", "0");
        } else {
            props.setProperty("Failure", share.isDirectory() ? "1326" : "53");
        }
        return props;
    }
}
