/*
 * Loads the VMDataCollectorRemote native library once, at class initialisation, and exposes its
 * driver, volume and process functions as static native methods. Most calls take a Hashtable of
 * details for the target. The meaning of the returned ints and strings is set by the native code.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.Hashtable;

public class RMPMountManagerRemote {

    static {
        // The native methods below depend on this library having been loaded here.
        try {
            System.loadLibrary("VMDataCollectorRemote");
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
    
    public static native int installRMPDriver(Hashtable details,String path);
    
    public static native int startProcess(Hashtable details,String path,boolean filename);
    
    public static native int startRMPDriver(Hashtable details);

    public static native int checkDriverStatus(Hashtable details);

    public static native int attachVolume(Hashtable details,String machineName);
    
    public static native int detachVolume(Hashtable details,String vhdpath);
    
    public static native int startUserMode(Hashtable details,String vhdpath,String regkey,String domainName,String userName,String password,String port,String bkpPlan,String backupId);
    
    public static native int terminateUserMode(Hashtable details,int hostid);
    
    public static native int stopRMPDriver(Hashtable details);
    
    public static native String getOsVersion(Hashtable details);
    
    public static native int isProcessRunning(Hashtable details,int hostId);
    

}
