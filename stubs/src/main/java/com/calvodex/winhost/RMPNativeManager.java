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

    public static int remoteFileAccessAdd(String HostName, String User, String Password, String Path) {
        return WindowsHost.file("\\\\" + HostName + "\\" + Path).isDirectory() ? 0 : 53;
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

    /** Called as (network path, user, password, "connect" / "disconnect"): the share is there or it is not. */
    public static Properties checkCredentials(String domain, String hostName, String userName, String encryptedPassword) {
        Properties props = new Properties();
        File share = WindowsHost.file(domain);
        if ("disconnect".equals(encryptedPassword) || share.isDirectory()) {
            props.setProperty("Success", "0");
        } else {
            props.setProperty("Failure", "53");
        }
        return props;
    }
}
