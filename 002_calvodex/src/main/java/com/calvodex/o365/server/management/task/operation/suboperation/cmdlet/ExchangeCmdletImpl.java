/*
 * Runs a step's cmdlet in the task's Exchange Online session. The text is built once and the same
 * text is resent while the error carries a back-off hint.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A cmdlet run in the task's Exchange Online session. When Exchange throttles the call, it is
 * run again after the back-off time Exchange suggests, up to three times.
 */
public class ExchangeCmdletImpl extends CmdletImpl {

    private static final int MAX_RETRIES = 3;
    /**
     * Matches e.g. "Suggested backoff time 5000 ms." anywhere in the error's JSON text, capturing
     * 5000 as the wait in milliseconds.
     */
    private static final Pattern BACKOFF = Pattern.compile(Pattern.quote("Suggested backoff time ") + "(\\d+)" + Pattern.quote(" ms."));

    public ExchangeCmdletImpl(Long subOperationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean hasDynamicData) {
        super(subOperationId, cmdlet, sessionInfo, hasDynamicData);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject result = super.executeOperation(inputObj);
        String cmdlet = constructCmdlet(inputObj, result);
        NativeException nativeException;
        Hashtable cmdletResult;
        int retryCount = 0;
        boolean retry;
        do {
            retry = false;
            // Each attempt gets a fresh NativeException, so the error that is checked and later
            // passed to updateResult is the last attempt's.
            nativeException = new NativeException();
            cmdletResult = PSNativeHandler.executeExchangeCommandSyncHashTable(cmdlet, getOutputParamsAsArray(), getSessionInfo().credential.getCreds(),
                    getSessionInfo().getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), nativeException, PSNativeHandler.proxyConfigured);
            JSONObject error = nativeException.getErrorMessage();
            Matcher matcher = error != null ? BACKOFF.matcher(error.toString()) : null;
            // The check runs before retryCount grows, so a throttled call is resent up to
            // MAX_RETRIES times, four calls in all. A fourth throttled answer falls through and is
            // reported as the step's error.
            if (matcher != null && matcher.find() && retryCount < MAX_RETRIES) {
                long waitTime = Long.parseLong(matcher.group(1));
                LOGGER.log(Level.INFO, "Exchange throttled the cmdlet; retry {0} after {1} ms", new Object[]{retryCount + 1, waitTime});
                // An interrupt during the sleep throws out of executeOperation; OperationImpl then
                // records the step as failed with ERROR_TYPE 1.
                Thread.sleep(waitTime);
                retryCount++;
                retry = true;
            }
        } while (retry);
        updateResult(cmdletResult, nativeException, result);
        return result;
    }
}
