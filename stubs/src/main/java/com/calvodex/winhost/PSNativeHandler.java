package com.calvodex.winhost;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import com.calvodex.o365.server.powershell.*;

/** Stands in for PSNativeHandler's native library: TODO. */
public final class PSNativeHandler {

    private PSNativeHandler() {
    }

    public static void executePSCommand(String command,NativeException ne) {
        return; // TODO
    }

    public static List executePSObjectCommand(String command,String[] colNames,NativeException ne) {
        return null; // TODO
    }

    public static boolean hasInternetConnection(NativeException ne) {
        return false; // TODO
    }

    public static void executeMSOnlineCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener) {
        return; // TODO
    }

    public static List executeMSOnlineCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne) {
        return null; // TODO
    }

    public static Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] colNames, Properties prop,String sessionId, NativeException ne) {
        return null; // TODO
    }

    public static void rmvMSOnlineRunSpaceCache(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static void stopMsolOperation(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static boolean prepareMsolSession(Properties prop,String sessionId,NativeException ne) {
        return false; // TODO
    }

    public static void executeExchangeCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener,boolean requiresProxy) {
        return; // TODO
    }

    public static List executeExchangeCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne,boolean requiresProxy) {
        return null; // TODO
    }

    public static Hashtable executeExchangeCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId,NativeException ne,boolean requiresProxy) {
        return null; // TODO
    }

    public static void rmvExchangeRunSpaceCache(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static void stopExchangeOperation(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static boolean prepareExchangeSession(Properties prop,String sessionId,NativeException ne,boolean requirePRoxy) {
        return false; // TODO
    }

    public static List checkInstallRequirements(NativeException ne) {
        return null; // TODO
    }

    public static boolean authenticateO365User(Properties creds,String sessionId,NativeException ne,boolean requiresProxy,boolean isExchange) {
        return false; // TODO
    }

    public static void executeAzureADCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener) {
        return; // TODO
    }

    public static List executeAzureADCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne) {
        return null; // TODO
    }

    public static Hashtable executeAzureADCommandSyncHashTable(String command, String[] colNames, Properties prop,String sessionId, NativeException ne) {
        return null; // TODO
    }

    public static void rmvAzureADRunSpaceCache(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static void stopAzureADOperation(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static boolean prepareAzureADSession(Properties prop,String sessionId,NativeException ne) {
        return false; // TODO
    }

    public static void executeSkypeCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener,boolean requiresProxy) {
        return; // TODO
    }

    public static List executeSkypeCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne,boolean requiresProxy) {
        return null; // TODO
    }

    public static void rmvSkypeRunSpaceCache(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static void stopSkypeOperation(Properties prop,String sessionId,NativeException ne) {
        return; // TODO
    }

    public static boolean prepareSkypeSession(Properties prop,String sessionId,NativeException ne,boolean proxyConfigured) {
        return false; // TODO
    }
}
