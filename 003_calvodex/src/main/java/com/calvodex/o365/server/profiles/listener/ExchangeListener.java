/*
 * Runs an Exchange audit profile through the same flow as its parent listener. Only run differs:
 * it sends the command through PSNativeHandler's Exchange path, without a session type.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeListener extends AbstractListener {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("O365Logger");

    @Override
    public void executeTask(JSONObject auditProps) {
        try {
            this.init(auditProps);
            start();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public Thread.State getThreadState() {
        return this.getState();
    }

    @Override
    public void run() {
        // Created outside the try so that completeAudit in the finally block still gets it when
        // the command setup throws.
        NativeException ne = new NativeException();
        try {
            Hashtable tableProps = getQueueProps();
            this.queue.registerForUpdation(generationId, tableProps);
            String command = (String) auditProps.get("COMMAND");
            String[] attribute = (String[]) auditProps.get("ATTRIBUTES");
            O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
            // Records come back through the inherited updateData. The finally block then waits for
            // the queue and completes the audit as the parent does.
            PSNativeHandler.execExchangeCommandAsync(command, attribute, sessionInfo, ne, this);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            updateQueue();
            completeAudit(ne);
        }
    }
}
