package com.calvodex.winhost;

import java.util.Hashtable;

/**
 * Stands in for the Windows library VMDataCollectorRemote's mount calls (com.calvodex.rmp.virtual.RMPMountManagerRemote):
 * the mount service on an NFS proxy host. No proxy runs here, so every call answers -1722 (RPC server
 * unavailable) and isProcessRunning 0, as a proxy that cannot be reached answers.
 */
public final class RMPMountManagerRemote {

    private static final int UNAVAILABLE = -1722;

    private RMPMountManagerRemote() {
    }

    public static int installRMPDriver(Hashtable details, String path) {
        return UNAVAILABLE;
    }

    public static int startRMPDriver(Hashtable details) {
        return UNAVAILABLE;
    }

    public static int checkDriverStatus(Hashtable details) {
        return UNAVAILABLE;
    }

    public static int attachVolume(Hashtable details, String machineName) {
        return UNAVAILABLE;
    }

    public static int startUserMode(Hashtable details, String vhdpath, String regkey, String domainName, String userName, String password, String port, String bkpPlan, String backupId) {
        return UNAVAILABLE;
    }

    public static int terminateUserMode(Hashtable details, int hostid) {
        return UNAVAILABLE;
    }

    public static int stopRMPDriver(Hashtable details) {
        return UNAVAILABLE;
    }

    public static int isProcessRunning(Hashtable details, int hostId) {
        return 0;
    }
}
