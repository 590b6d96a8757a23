package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import java.util.Hashtable;
import com.calvodex.rmp.virtual.*;

/** Stands in for RMPMountManagerRemote's native library: TODO. */
public final class RMPMountManagerRemote {

    private RMPMountManagerRemote() {
    }

    public static int installRMPDriver(Hashtable details,String path) {
        return 0; // TODO
    }

    public static int startRMPDriver(Hashtable details) {
        return 0; // TODO
    }

    public static int checkDriverStatus(Hashtable details) {
        return 0; // TODO
    }

    public static int attachVolume(Hashtable details,String machineName) {
        return 0; // TODO
    }

    public static int startUserMode(Hashtable details,String vhdpath,String regkey,String domainName,String userName,String password,String port,String bkpPlan,String backupId) {
        return 0; // TODO
    }

    public static int terminateUserMode(Hashtable details,int hostid) {
        return 0; // TODO
    }

    public static int stopRMPDriver(Hashtable details) {
        return 0; // TODO
    }

    public static int isProcessRunning(Hashtable details,int hostId) {
        return 0; // TODO
    }
}
