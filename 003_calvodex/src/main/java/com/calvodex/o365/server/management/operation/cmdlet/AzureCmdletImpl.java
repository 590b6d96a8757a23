/*
 * Runs an operation through the Azure AD session: it starts from the empty base table, builds the
 * command with constructCmdlet, which also adds ATTRIBUTES and default outputs to that table, runs
 * it synchronously with the session's credentials and Azure session id, and lets updateResult
 * merge output and status into that same table.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

import org.json.JSONObject;

public class AzureCmdletImpl extends AbstractCmdletImpl {
    public AzureCmdletImpl(Long operationId,String cmdlet, O365SessionHandler.SessionInfo sessionInfo) {
        super(operationId,cmdlet, sessionInfo);        
    }    
    
    @Override
    public Hashtable executeOperation(JSONObject inputObj) throws Exception {
        Hashtable result = super.executeOperation(inputObj);
        NativeException nativeException=new NativeException();
        Hashtable cmdletResult=PSNativeHandler.executeAzureADCommandSyncHashTable(constructCmdlet(inputObj,result),getOutputParamsAsArray(),getSessionInfo().credential.getCreds(),getSessionInfo().getSessionId(O365SessionHandler.SessionType.AZURE).toString(),nativeException);
        updateResult(cmdletResult, nativeException, result);                
        
        return result;
    }
}
