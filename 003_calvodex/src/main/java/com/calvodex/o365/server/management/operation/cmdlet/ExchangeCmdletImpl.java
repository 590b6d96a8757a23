/*
 * Runs an operation through the Exchange session and retries when Exchange reports throttling. The
 * command is built once with constructCmdlet into the shared result table. It is then sent through
 * the native handler with the session's credentials, Exchange session id and proxy setting. A
 * throttling message that names a backoff time makes the method sleep that long and resend the
 * same command, and the last attempt's output and error go to updateResult.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExchangeCmdletImpl extends AbstractCmdletImpl {
    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    
    public ExchangeCmdletImpl(Long operationId,String cmdlet, O365SessionHandler.SessionInfo sessionInfo) {
        super(operationId,cmdlet, sessionInfo);        
    }
    
    @Override
    public Hashtable executeOperation(JSONObject inputObj) throws Exception {
        
        Hashtable result = super.executeOperation(inputObj);
        String cmdlet=constructCmdlet(inputObj,result);
        
        String[] outpuParams=getOutputParamsAsArray();
        NativeException nativeException=null;
        Hashtable cmdletResult=null;
        Boolean retry=false;
        int retryCount=0;
        // The command is sent at most four times: each throttled attempt raises retryCount, and
        // the loop stops once the count passes 3.
        do{
        retry=false;
        // A fresh exception holder for each attempt keeps errors from an earlier throttled try out
        // of the final result.
        nativeException=new NativeException();
        cmdletResult=PSNativeHandler.executeExchangeCommandSyncHashTable(cmdlet,outpuParams,getSessionInfo().credential.getCreds(),getSessionInfo().getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(),nativeException,PSNativeHandler.proxyConfigured);
            if (nativeException!=null) 
            {
                JSONObject error = nativeException.getErrorMessage();
                String errorMessage = error==null? null : error.toString();

                if(errorMessage!=null && errorMessage.contains("Suggested backoff time"))
                {
                    LOGGER.log(Level.INFO, "ExchangeCmdletImpl - Throttling error occurred ::: {0}", errorMessage);

                    // Captures the text between "Suggested backoff time " and " ms."; e.g.
                    // "Suggested backoff time 5000 ms." sleeps 5000 ms before resending, a message
                    // without that exact ending ends the loop with no retry, and a non-numeric
                    // capture makes Long.valueOf throw out of the method.
                    Pattern pattern = Pattern.compile(Pattern.quote("Suggested backoff time ") + "(.*?)" + Pattern.quote(" ms."));
                    Matcher matcher = pattern.matcher(errorMessage);
                    if (matcher.find()) {
                        Long waitTime = Long.valueOf(matcher.group(1));
                        LOGGER.log(Level.INFO, "ExchangeCmdletImpl - Going to retry ({0}) the operation after {1} ms.",new String[]{String.valueOf(retryCount),String.valueOf(waitTime)});
                        retry = true;
                        retryCount++;
                        Thread.sleep(waitTime);
                        LOGGER.log(Level.INFO, "ExchangeCmdletImpl - Retrying after {0} ms.",waitTime);                
                    }
                }
            }
            
        }while(retry && retryCount<=3);
        
        updateResult(cmdletResult, nativeException, result);
        
        return result;
    }    
}
