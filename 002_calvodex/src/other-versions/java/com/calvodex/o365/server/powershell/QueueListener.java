/*
 * Callback contract for a queued job of MANAGEMENT, REPORT or AUDIT type, told when its session is
 * prepared or has failed.
 */
package com.calvodex.o365.server.powershell;

public interface
QueueListener {
    public int MANAGEMENT = 1;
    public int REPORT = 2;
    public int AUDIT = 3;

    public void onSessionPrepared() throws Exception;
    public void onFailed(Exception e);

    public int getType();

    public Boolean getCompleted();
}
