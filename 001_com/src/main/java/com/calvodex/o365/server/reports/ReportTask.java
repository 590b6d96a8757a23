/*
 * Declares what a report generation task must offer. It is set up from JSON properties and run
 * with executeTask. It is tied to a generation, account, login, lifecycle listener and ReportsJob.
 * It can record per-agent error messages, be stopped, and report its Thread.State.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.reports.listener.AbstractListener;

import org.json.JSONException;
import org.json.JSONObject;

public interface ReportTask {
	
	public void init(JSONObject props) throws JSONException;

	public void executeTask(JSONObject props);
	
	public Long getGenerationId();
	
	public void setGenerationId(Long generationId);

	public void setAccountId(Long accountId);

	public void setLoginId(Long loginId);

	public void setErrorMessage(Long agentId,JSONObject message);
	
	public void stopReport();
	
	public void setReportLifeCycleListener(AbstractListener.ReportLifeCycleListener listener);

	public Thread.State getReportStatus();
	
	public void setReportJob(ReportsJob job);
	
}
