/*
 * Callback pair a job can invoke when it succeeds or fails.
 */
package com.calvodex.o365.server.jobs;

public interface JobNotifier
{
    public void onSuccess();
    public void onFailed();
}
