/*
 * Overrides run with the same per-object loop as the shared handler. Each object's cmdlets run
 * through the Exchange, MSOL or Azure AD session that matches their type, and their outputs are
 * merged in list order. Input fields fill only the keys the cmdlets did not return. The merged
 * table then goes to updateResult. Any exception marks the object as an error and removes it, and
 * the loop continues. The loop ends when input runs out or isStopping is set, and resources are
 * then released once.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MsolOperationHandler
  extends AbstractOperationHandler
{
  public void run()
  {
    while (hasNext() && !this.isStopping.booleanValue()) {
      try
      {
        HashMap<String, String> inputObject = getNextInputObject();
        NativeException nativeException = new NativeException();
        Hashtable result = new Hashtable();
        for (CmdletHandler handler : this.cmdletHandler)
        {

          String cmdlet = handler.getCmdletForInput(inputObject);

          Hashtable partial = null;
          switch (handler.sessionType) {
          	case EXCHANGE:
          		partial = PSNativeHandler.executeExchangeCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), nativeException, PSNativeHandler.proxyConfigured);
          		break;
          	case MSOL:
          		partial = PSNativeHandler.executeMSOnlineCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), nativeException);
          		break;
          	case AZURE:
          		partial = PSNativeHandler.executeAzureADCommandSyncHashTable(cmdlet, handler.outputAttribsArray, this.sessionInfo.credential.getCreds(), this.sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), nativeException);
          		break;
          	}
          // Unlike the shared loop, there is no null check here, so the partial result is merged
          // directly.
          result.putAll(partial);
        }
        // For example, input {Id:1, Name:a} with output {Name:b} records {Name:b, Id:1}.
        for (Map.Entry<String, String> e : inputObject.entrySet()) {
          if (!result.containsKey(e.getKey())) {
            result.put(e.getKey(), e.getValue());
          }
        }
        updateResult(result, nativeException);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        updateErrorMessage(e);
      }
    }
    releaseResources();
  }
}
