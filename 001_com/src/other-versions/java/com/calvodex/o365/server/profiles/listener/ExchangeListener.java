/*
 * Runs one Exchange command for an audit on its own thread. executeTask initialises the listener
 * from the properties and starts the thread. run registers the generation with the queue. It then
 * passes the command, attributes and session to PSNativeHandler, with this listener as the
 * callback.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

import org.json.JSONObject;

public class ExchangeListener extends AbstractListener {


	public void executeTask(JSONObject auditProps) {
        try {
        	
        	init(auditProps);
        	
        	this.start();
        	
        } catch (Exception e) {
        	
            e.printStackTrace();
        }
	}

	public Thread.State getThreadState() {
		
		return this.getState();
	}
	
    public void run() {
    	
		NativeException ne = new NativeException();
    	
    	try {
        	Hashtable tableProps=getQueueProps();
        	queue.registerForUpdation(generationId,tableProps);
        	String command=(String)auditProps.get("COMMAND");
        	String attribute[]=(String[])auditProps.get("ATTRIBUTES");
        	O365SessionHandler.SessionInfo sessionInfo= (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
    		PSNativeHandler.execExchangeCommandAsync(command,attribute,sessionInfo,ne,this);
    		  
            
         }
        catch(Exception e) {
        	e.printStackTrace();
        }
        finally {
        	// This finally block runs even when the setup above fails, so the queue is always
        	// updated and the audit completed with the shared NativeException.
        	updateQueue();
        	completeAudit(ne);
        }
        
    }

}
