package com.calvodex.winhost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stands in for the Windows machines that the native libraries reach (this host, file shares, the
 * registry, remote PSExec): their files live under <home>/winhost. A UNC path \\host\share\x is the
 * folder winhost/shares/host/share/x, a drive path C:\x is winhost/drives/C/x, any other path is taken
 * as it is, "\" being a separator as "/" is. The registry is winhost/registry.properties (key
 * "path\valueName", case ignored), written with this host's values the first time it is read.
 */
public final class WindowsHost {

    private WindowsHost() {
    }

    public static File home() {
        return new File(System.getProperty("server.home", "."), "winhost");
    }

    public static File file(String path) {
        String p = path.replace('/', '\\');
        if (p.startsWith("\\\\")) {
            return new File(new File(home(), "shares"), p.substring(2).replace('\\', '/'));
        }
        if (p.length() >= 2 && p.charAt(1) == ':') {
            return new File(new File(home(), "drives/" + Character.toUpperCase(p.charAt(0))), p.substring(2).replace('\\', '/'));
        }
        return new File(p.replace('\\', '/'));
    }

    private static File registryFile() {
        return new File(home(), "registry.properties");
    }

    static synchronized Properties registry() {
        Properties reg = new Properties();
        File f = registryFile();
        try {
            if (!f.exists()) {
                reg.setProperty("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\\Release", "528040");
                reg.setProperty("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion", "5.1");
                reg.setProperty("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProductName", "Windows Server 2016 Standard");
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    reg.store(out, "registry of the Windows host stand-in");
                }
            }
            try (InputStream in = new FileInputStream(f)) {
                reg.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return reg;
    }

    /** A registry value, or null; a key of another host (\\host\HKLM\...) is read under "host\". */
    public static String readRegistry(String key, String valueName) {
        String wanted = (key.replaceFirst("^\\\\\\\\([^\\\\]+)\\\\HKLM\\\\", "$1\\\\").replaceFirst("^HKLM\\\\", "")
                + "\\" + valueName).replace("\\\\", "\\");
        for (String name : registry().stringPropertyNames()) {
            if (name.equalsIgnoreCase(wanted)) {
                return registry().getProperty(name);
            }
        }
        return null;
    }

    public static synchronized void writeRegistry(String key, String valueName, String value) {
        Properties reg = registry();
        reg.setProperty(key + "\\" + valueName, value);
        store(reg);
    }

    /** Removes a registry value (names compared ignoring case). */
    public static synchronized void removeRegistry(String key, String valueName) {
        Properties reg = registry();
        reg.stringPropertyNames().stream().filter(n -> n.equalsIgnoreCase(key + "\\" + valueName)).forEach(reg::remove);
        store(reg);
    }

    private static void store(Properties reg) {
        try (OutputStream out = new FileOutputStream(registryFile())) {
            reg.store(out, "registry of the Windows host stand-in");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
