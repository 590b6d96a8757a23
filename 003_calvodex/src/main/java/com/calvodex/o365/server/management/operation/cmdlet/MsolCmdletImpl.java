/*
 * Runs an MSOnline cmdlet synchronously through the native PowerShell handler, using the MSOL
 * session id and the credentials held by the session info.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

import org.json.JSONObject;

public class MsolCmdletImpl extends AbstractCmdletImpl
{
    public MsolCmdletImpl(Long operationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo)
    {
        super(operationId, cmdlet, sessionInfo);
    }

    @Override
    public Hashtable executeOperation(JSONObject inputObj) throws Exception
    {
        // The parent builds the initial result table, which constructCmdlet reads and updateResult
        // then fills.
        Hashtable result = super.executeOperation(inputObj);

        // The same NativeException instance is passed to the native call and then to updateResult,
        // so whatever the call records in it is folded into the result.
        NativeException nativeException = new NativeException();

        updateResult(PSNativeHandler.executeMSOnlineCommandSyncHashTable(
                        constructCmdlet(inputObj, result),
                        getOutputParamsAsArray(),
                        getSessionInfo().credential.getCreds(),
                        getSessionInfo().getSessionId(O365SessionHandler.SessionType.MSOL).toString(),
                        nativeException),
                nativeException, result
        );

        return result;
    }
}
