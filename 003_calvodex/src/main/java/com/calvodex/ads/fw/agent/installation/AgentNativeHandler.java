/*
 * Reads and writes registry values on a remote Windows workstation, and searches its uninstall
 * list, by building reg.exe command lines that CreateProcessHandler joins with spaces, runs
 * through the system shell and waits on; success is judged only by the exit status. Each public
 * method first qualifies the machine name with the domain, then builds the quoted path
 * \\machine\ROOT\path so that spaces survive the shell's parsing. Read and write also shorten the
 * root key name for reg.exe first. The class keeps no state besides its logger.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry access on Windows workstations, through the remote registry service with reg.exe
 * (\\machine\ROOT\path), under the account this server runs as.
 */
public class AgentNativeHandler {

    private static Logger logger = Logger.getLogger("ADSAgentInstall");

    private static final String UNINSTALL_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";

    /**
     * The domain is appended only when one is given and the name has no dot yet: ("ws01",
     * "corp.local") gives "ws01.corp.local", while "ws01.corp.local" comes back unchanged.
     */
    private static String getMachineName(String machine, String domain) {
        if (domain == null || domain.isEmpty() || machine.contains(".")) {
            return machine;
        }
        return machine + "." + domain;
    }

    /**
     * The full hive name is matched case-insensitively and shortened, so "hkey_local_machine"
     * becomes "HKLM"; any other text, such as an already short "hklm", passes through exactly as
     * given.
     */
    private static String getRootKey(String rootKey) {
        switch (rootKey.toUpperCase()) {
            case "HKEY_LOCAL_MACHINE":
                return "HKLM";
            case "HKEY_CURRENT_USER":
                return "HKCU";
            case "HKEY_CLASSES_ROOT":
                return "HKCR";
            case "HKEY_USERS":
                return "HKU";
            case "HKEY_CURRENT_CONFIG":
                return "HKCC";
            default:
                return rootKey;
        }
    }

    /**
     * Because the parts become one shell line, every argument that may hold spaces must carry its
     * own double quotes, as the callers add them.
     */
    private static ProcessResponse reg(String... parts) throws Exception {
        return new CreateProcessHandler(parts).execute();
    }

    /**
     * The entries of the workstation's uninstall list whose values match the display name (the
     * registry output, with the product code of each entry), or null when there is none.
     */
    public static String getUninstallString(Properties workstationProp, String domainName, String agentDisplayName) throws Exception {
        String machine = getMachineName(workstationProp.getProperty("WORKSTATION_NAME"), domainName);
        // /s searches all subkeys, /f gives the pattern and /d limits the match to value data, so
        // entries are found by what a value contains.
        ProcessResponse response = reg("reg", "query", "\"\\\\" + machine + "\\HKLM\\" + UNINSTALL_KEY + "\"",
                "/s", "/f", "\"" + agentDisplayName + "\"", "/d");
        // Any nonzero exit is reported as null after logging reg.exe's error output, whatever its
        // cause.
        if (response.getProcessStatus() != 0) {
            logger.log(Level.INFO, "No uninstall entry for " + agentDisplayName + " on " + machine + ": " + response.getErrorstream());
            return null;
        }
        return response.getOutputstream();
    }

    /**
     * The value's data, or "" when the value cannot be read.
     */
    public static String readRegistry(String machine, String domain, String rootKey, String registryPath, String registryKey) throws Exception {
        ProcessResponse response = reg("reg", "query", "\"\\\\" + getMachineName(machine, domain) + "\\" + getRootKey(rootKey) + "\\" + registryPath + "\"",
                "/v", "\"" + registryKey + "\"");
        if (response.getProcessStatus() != 0) {
            return "";
        }
        // The value line looks like "Version    REG_SZ    4.0  beta"; the split on tabs or runs of
        // two or more spaces, limited to 3 fields, gives the name, the type and the data "4.0
        // beta", with the data's inner spacing kept.
        for (String line : response.getOutputstream().split("\\r?\\n")) {
            String trimmed = line.trim();
            // Requiring a separator after the name keeps "Version" from matching a "VersionMajor"
            // line, and the key header line never matches.
            if (trimmed.startsWith(registryKey + " ") || trimmed.startsWith(registryKey + "\t")) {
                String[] fields = trimmed.split("\\s{2,}|\\t", 3);
                // A value with empty data yields only two fields, so "" is returned.
                return fields.length == 3 ? fields[2].trim() : "";
            }
        }
        return "";
    }

    /**
     * Writes the value as a string (REG_SZ); true when reg.exe succeeded.
     */
    public static boolean writeRegistry(String machine, String domain, String rootKey, String registryPath, String registryKey, String value) throws Exception {
        // /f overwrites an existing value without reg.exe's confirmation prompt.
        ProcessResponse response = reg("reg", "add", "\"\\\\" + getMachineName(machine, domain) + "\\" + getRootKey(rootKey) + "\\" + registryPath + "\"",
                "/v", "\"" + registryKey + "\"", "/t", "REG_SZ", "/d", "\"" + value + "\"", "/f");
        if (response.getProcessStatus() != 0) {
            logger.log(Level.INFO, "Registry write failed on " + machine + ": " + response.getErrorstream());
        }
        // Exceptions from starting the process are not caught here; they propagate to the caller.
        return response.getProcessStatus() == 0;
    }
}
