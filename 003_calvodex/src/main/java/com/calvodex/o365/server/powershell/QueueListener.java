/*
 * Callbacks the queue calls when a job's sessions are ready or acquisition fails.
 */
package com.calvodex.o365.server.powershell;

public interface QueueListener {
	void onSessionPrepared() throws Exception;
	void onFailed(Exception e);
	int getType();
	Boolean getCompleted();
}
