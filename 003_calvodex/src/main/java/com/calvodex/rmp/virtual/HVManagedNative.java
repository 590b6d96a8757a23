/*
 * Loads the native library behind the Hyper-V calls once, when the class is first initialised, and
 * exposes its functions as static native methods. The library file is chosen from the .NET version
 * that ServerManager reports. jNIHVInitializeClassIDs runs right after loading, before any other
 * native method here is used.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class HVManagedNative {

    static {
        try {
            LogWriter.rmpJni.info("HVManagedNative Static Begin");

            String dotNetVersion = ServerManager.getDotNetVersion();
            LogWriter.rmpJni.info("Dot Net Version "+dotNetVersion);
            // Only the exact string "4.5" (in any case) selects the Win8 library; every other
            // version string loads the default one.
            if (dotNetVersion.equalsIgnoreCase("4.5")) {
                LogWriter.rmpJni.info("Loading Win8 HVManagedNative dll");
                System.loadLibrary("HVManagedNativeWin8");
            } else {
                LogWriter.rmpJni.info("Loading HVManagedNative dll");
                System.loadLibrary("HVManagedNative");
            }

            LogWriter.rmpJni.info("DLL Loaded..");

            jNIHVInitializeClassIDs();

            LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
        } catch (Exception e) {
            LogWriter.rmpJni.severe("EX : " + LogWriter.getStackTrace(e));
        }
    }

    public static native ArrayList<HashMap<String, String>> getallHypervVMs(String hypervStandAloneName, String Username, String Domainname,
            String password);

    public static native String getVHDpathofVM(String vm, String hvServer, String userName, String domain);

    public static native ArrayList<Hashtable<String, String>> getRegistryDetails(String plugInName);

    public static native String getVMIPAddress(String vmname, String containerName, String username, String domain);

    public native static int jNIHyperVHealthCheck2016(String hostName, String username);

    /**
     * Private, so it runs only from the static block, after the library has been loaded.
     */
    private static native void jNIHVInitializeClassIDs();
    
    public static native int generateHashforBackupFiles(String filename, String buffer,String hostName , String domainName);
}
