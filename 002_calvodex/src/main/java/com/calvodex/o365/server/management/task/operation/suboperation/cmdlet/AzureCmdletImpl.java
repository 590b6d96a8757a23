/*
 * Runs a step's cmdlet once in the task's Azure AD session, with the credentials and session id
 * from the step's SessionInfo, and fills the step's result from the returned table and error; no
 * retry is attempted.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A cmdlet run in the task's Azure AD session.
 */
public class AzureCmdletImpl extends CmdletImpl {

    public AzureCmdletImpl(Long subOperationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean hasDynamicData) {
        super(subOperationId, cmdlet, sessionInfo, hasDynamicData);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject result = super.executeOperation(inputObj);
        String cmdlet = constructCmdlet(inputObj, result);
        NativeException nativeException = new NativeException();
        // The output parameter names go along with the call. The table it returns is merged into
        // result by updateResult, and an error recorded in nativeException marks the step failed.
        Hashtable cmdletResult = PSNativeHandler.executeAzureADCommandSyncHashTable(cmdlet, getOutputParamsAsArray(), getSessionInfo().credential.getCreds(),
                getSessionInfo().getSessionId(O365SessionHandler.SessionType.AZURE).toString(), nativeException);
        updateResult(cmdletResult, nativeException, result);
        return result;
    }
}
