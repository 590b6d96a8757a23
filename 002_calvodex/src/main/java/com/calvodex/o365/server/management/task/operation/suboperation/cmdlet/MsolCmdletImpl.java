/*
 * Runs a sub-operation as an MSOnline PowerShell command. The parent's executeOperation builds the
 * result object, and constructCmdlet turns the input into command text. PSNativeHandler runs that
 * text synchronously with the session's credentials and MSOL session id, and updateResult then
 * merges the returned table into the result.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import org.json.JSONObject;

public class MsolCmdletImpl extends CmdletImpl {

    public MsolCmdletImpl(Long eSubOperationsId, String sName, O365SessionHandler.SessionInfo sessionInfo, Boolean hasDynamicData) {
        super(eSubOperationsId, sName, sessionInfo, hasDynamicData);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception
    {
        JSONObject opDetailObj = super.executeOperation(inputObj);
        String sCmdlet = constructCmdlet(inputObj, opDetailObj);
        // The same NativeException goes to the native call and to updateResult, so any error the
        // call records reaches the result.
        NativeException nativeException = new NativeException();
        updateResult(PSNativeHandler.executeMSOnlineCommandSyncHashTable(sCmdlet, getOutputParamsAsArray(),  getSessionInfo().credential.getCreds(), getSessionInfo().getSessionId(O365SessionHandler.SessionType.MSOL).toString(), nativeException), nativeException, opDetailObj);
        return opDetailObj;
    }
}
