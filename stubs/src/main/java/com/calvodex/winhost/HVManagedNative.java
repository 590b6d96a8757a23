package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import com.calvodex.rmp.virtual.*;

/** Stands in for HVManagedNative's native library: TODO. */
public final class HVManagedNative {

    private HVManagedNative() {
    }

    public static ArrayList<HashMap<String, String>> getallHypervVMs(String hypervStandAloneName, String Username, String Domainname, String password) {
        return null; // TODO
    }

    public static String getVHDpathofVM(String vm, String hvServer, String userName, String domain) {
        return null; // TODO
    }

    public static ArrayList<Hashtable<String, String>> getRegistryDetails(String plugInName) {
        return null; // TODO
    }

    public static String getVMIPAddress(String vmname, String containerName, String username, String domain) {
        return null; // TODO
    }

    public static int jNIHyperVHealthCheck2016(String hostName, String username) {
        return 0; // TODO
    }

    public static void jNIHVInitializeClassIDs() {
        return; // TODO
    }

    public static int generateHashforBackupFiles(String filename, String buffer,String hostName , String domainName) {
        return 0; // TODO
    }
}
