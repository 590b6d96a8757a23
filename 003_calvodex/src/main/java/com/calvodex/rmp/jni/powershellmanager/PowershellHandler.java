/*
 * Static facade that hands PowerShell and group policy work to native methods on RMPManagedNative,
 * passing domain, domain controller, credentials and command text through unchanged. The three
 * fixed group policy methods and groupPolicyChange all reach one native GroupPolicy entry point,
 * told apart only by a PsOperations operId. The other methods log a line and forward to a remote
 * cmdlet, script or proxy call. No state is kept between calls, and results are returned exactly
 * as the native side gives them.
 */
package com.calvodex.rmp.jni.powershellmanager;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.PsOperations;
import com.calvodex.rmp.jni.RMPManagedNative;

public class PowershellHandler {

    /**
     * Backup, restore and delete differ only in the operId passed last; the int is the native
     * call's result, unchanged.
     */
    public static int groupPolicyBackup(String domainName, String dcName, String userName,
                                        String password, String gpoId, String backupPath ) {
        return (RMPManagedNative.GroupPolicy(domainName, dcName, userName,
                password, gpoId, backupPath, PsOperations.GpoBackup.operId));
    }

    public static int groupPolicyRestore(String domainName, String dcName, String userName,
                                         String password, String gpoId, String backupPath ) {
        return (RMPManagedNative.GroupPolicy(domainName, dcName, userName,
                password, gpoId, backupPath, PsOperations.GpoRestore.operId));
    }

    public static int groupPolicyDelete(String domainName, String dcName, String userName,
                                        String password, String gpoId, String backupPath ) {
        return (RMPManagedNative.GroupPolicy(domainName, dcName, userName,
                password, gpoId, backupPath, PsOperations.GpoDelete.operId));
    }

    /**
     * The caller picks the operation here, and gpoGuidList is sent in the position the fixed
     * wrappers use for backupPath.
     */
    public static int groupPolicyChange(String domainName, String dcName, String userName,
                                        String password, String gpoId, String gpoGuidList, PsOperations gpoOperation) {
        return RMPManagedNative.GroupPolicy(domainName, dcName, userName, password, gpoId,
                gpoGuidList, gpoOperation.operId);
                
    }

    public static int forceReplicate(String domainName, String dcName, String userName,
                                     String password, String cmdlet ) {
        LogWriter.general.info("Replicte from DCs");
        return (RMPManagedNative.RunRemotePsCmdlet(domainName, dcName, userName,
                password, "Your Cmdlet Here" ) );
    }

    public static int netDomCmdlet(String domainName, String dcName, String userName,
                                   String password, String cmdlet) {
        LogWriter.general.info("netdom command execution");
        return (RMPManagedNative.RunRemotePsCmdlet(domainName, dcName, userName,
                password, cmdlet ) );
    }

    /**
     * Takes no domain name and, unlike netDomCmdlet, returns the native call's String output
     * rather than an int code.
     */
    public static String netDomHVCmdlet(String dcName, String userName,
                                        String password, String cmdlet, String moduleName) {
        LogWriter.general.info("netDomHVCmdlet command execution");
        return RMPManagedNative.runRemotePsCmdletAndReturnResults( dcName, userName,
                password, cmdlet, moduleName);
    }
    /**
     * Sends a whole array of commands as one script; handleRegItemProperty makes the identical
     * call and differs only in logging the module name.
     */
    public static int createNFSShare(String dcName, String userName,
                                        String password, String[] commands, String moduleName) {
        LogWriter.general.info("AddWindowsNFSFeatureCmdlet command execution");
        return RMPManagedNative.runRemotePsScriptAndReturnResults( dcName, userName,
                password, commands, moduleName);
    }

    public static int handleRegItemProperty(String dcName, String userName,
                                            String password, String[] commands, String moduleName) {
        LogWriter.general.info("Handling Registry Property command execution in module:"+moduleName);
        return RMPManagedNative.runRemotePsScriptAndReturnResults( dcName, userName,
                password, commands, moduleName);
    }

    /**
     * Runs locally: no host or credentials are passed, and the native boolean is returned as is.
     */
    public static boolean updateProxySettings(String command){
        LogWriter.general.info("updateProxySettings command execution");
        return RMPManagedNative.updateProxySettings(command);
    }
}
