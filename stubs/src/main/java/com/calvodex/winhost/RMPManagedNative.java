package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import java.util.ArrayList;
import java.util.HashMap;
import com.calvodex.rmp.jni.*;

/** Stands in for RMPManagedNative's native library: TODO. */
public final class RMPManagedNative {

    private RMPManagedNative() {
    }

    public static void JNIInitializeClassIDs() {
        return; // TODO
    }

    public static int GroupPolicy(String computerName, String remoteDir, String user, String password, String domain, String groupPolicyPath, int operation) {
        return 0; // TODO
    }

    public static int RunRemotePsCmdlet(String ipAddress, String userName, String password, String domain, String psCmdlet) {
        return 0; // TODO
    }

    public static String runRemotePsCmdletAndReturnResults(String ipAddress, String userName, String password, String domain, String runCmd) {
        return null; // TODO
    }

    public static int runRemotePsScriptAndReturnResults(String ip, String userName, String password, String[] commandArray, String storePath) {
        return 0; // TODO
    }

    public static ArrayList<HashMap<String,String>> getHypervScvmmDetails(String ip, String userName, String password) {
        return null; // TODO
    }

    public static int performhvcheckpointbackup(String ipAddress, String userName, String password, String domain, String vmId, String mountPoint, String checkpointName, String hyperVMode,String clientMachineName, String startTime, String calendarTableId, String snapshotType, String includeVmList) {
        return 0; // TODO
    }

    public static int performhvcheckpointrestore(String journalFileName,String hypervHost,String hypervUser,String hypervPassword,String domain,String computerName,String hostUserName, String hostPassword,String mountServerUrl,String vmId,String recoveryPoint,String mountPoint,String checkpointName,String isCivm, String destination_Mode,String diskformat) {
        return 0; // TODO
    }

    public static int performhvmovevm(String ipAddress, String userName, String password, String domain, String vmName, String psFileName, String userSelectedPath, String recoveryPoint) {
        return 0; // TODO
    }

    public static boolean updateProxySettings(String proxySettings) {
        return false; // TODO
    }

    public static boolean runRemotePSExecCommand(String host, String user, String domain, String password, String command, String arguments, boolean is64Bit, PSExecResponse response) {
        return false; // TODO
    }

    public static boolean runRemotePSExecCopyCommand(String host, boolean is64Bit, PSExecResponse response) {
        return false; // TODO
    }
}
