/*
 * Contract for operations that run a PowerShell cmdlet: each holds a command template and a
 * session, builds the command string from JSON input while filling a shared result table, and
 * merges native output and errors into that table.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.Hashtable;

import org.json.JSONObject;

public interface CmdletInterface {
    public String[] getOutputParamsAsArray();
    public String getCmdlet();
    public void setCmdlet(String cmdlet);
    public O365SessionHandler.SessionInfo getSessionInfo();
    public void setSessionInfo(O365SessionHandler.SessionInfo sessionInfo);
    public String constructCmdlet(JSONObject inputObj,Hashtable hashTable) throws Exception ;
    public void updateResult(Hashtable partial,NativeException nativeException, Hashtable result);
}
