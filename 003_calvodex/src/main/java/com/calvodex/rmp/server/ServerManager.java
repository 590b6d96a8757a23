/*
 * Checks whether the host meets the PowerShell and .NET prerequisites and gathers the answers into
 * a JSON object. getEnvironmentDetails reads the PowerShell engine version from the registry and
 * calls getDotNetVersion for the framework level. It probes internet access only when PowerShell
 * is new enough. Failures are logged and whatever was collected so far is returned, rather than
 * thrown.
 */
package com.calvodex.rmp.server;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.jni.RMPNativeManager;

import java.util.Properties;

import org.json.JSONObject;

public class ServerManager {

    /**
     * Gives "4.5" when the is4.5Install value exists, otherwise "3.5" when is3.5Install exists,
     * otherwise an empty string; the same empty string comes back on any exception. Checking 4.5
     * first means a host with both reports "4.5".
     */
    public static String getDotNetVersion() {
        String retVal = "";
        try {
            Properties props = RMPNativeManager.GetDotNetFrameworkRegValue();
            if (props.get("is4.5Install") != null) {
                retVal = "4.5";
            }
            else if (props.get("is3.5Install") != null) {
                retVal = "3.5";
            }
            LogWriter.general.info("ServerManager.getDotNetVersion"+retVal);
        }
        catch (Exception ex) {
            LogWriter.general.severe(LogWriter.getStackTrace(ex));
        }
        return retVal;
    }

    public static JSONObject getEnvironmentDetails() {
        JSONObject envDetails = new JSONObject();
        try {
            Float powershellVersion = new Float("0");
            // Reads the engine key under "3" first and falls back to the "1" key only when that
            // value is null or blank.
            String psVersion = RMPNativeManager.getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion");
            if((psVersion == null) || (psVersion.trim().equals(""))){
                psVersion = RMPNativeManager.getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellEngine", "PowerShellVersion");
            }
            psVersion = (psVersion != null && !psVersion.trim().isEmpty() ? psVersion : "0" );
            // Only the major part is parsed, so "5.1" becomes 5.0 and a missing value becomes 0,
            // which fails the >= 2 test.
            powershellVersion = new Float((psVersion).split("\\.")[0]);
            LogWriter.general.info("ServerManager.PowershellVersion = "+powershellVersion);
            boolean hasReqPsVersion = (powershellVersion >= 2);
            envDetails.put("HAS_REQUIRED_PSVERSION", hasReqPsVersion);
            String dotNetVersion = getDotNetVersion();
            LogWriter.general.info("ServerManager.DotNetVersion = "+dotNetVersion);
            envDetails.put("HAS_REQUIRED_DOTNETVERSION", dotNetVersion.equals("4.5"));
            // When PowerShell is below 2, HAS_INTERNET_CONNECTION is left out of the object
            // entirely rather than set to false.
            if(hasReqPsVersion){
                envDetails.put("HAS_INTERNET_CONNECTION", isInternetConnected());
            }
        }
        catch (Exception ex) {
            LogWriter.general.severe(LogWriter.getStackTrace(ex));
        }
        return envDetails;
    }

    public static boolean isInternetConnected(){
        return ExchangeManagedNative.hasInternetConnection();
    }
}
