/*
 * Tracks the reports submitted for execution in a shared static list and follows each one from
 * queueing to completion. addReportToQueue wraps the request in a Report and hands it to
 * NativeExecutionQueue. It also registers the report as running for its user. Once a session is
 * ready, onSessionPrepared loads the report's listener class by reflection and starts it. A report
 * leaves the list in one of three ways: removeFinishedReports sweeps reports whose thread has
 * terminated, removeReportFromQueue stops one at the user's request, and onFailed runs when
 * preparation fails. Blocks that iterate the list synchronize on it.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsThreadPool 
{
	/**
	 * Shared by every caller. Any iteration over it must happen inside synchronized (queue).
	 */
	private static List<Report> queue = Collections.synchronizedList(new ArrayList<Report>());
	private static Logger logger = Logger.getLogger("O365Logger");
	
	public ReportsThreadPool()
	{
		queue = new ArrayList<Report>(); 
	}
	
		
	/**
	 * The Report constructor throws for an unsupported CLASS_NAME before anything is registered.
	 * The report enters this list before the native queue so that status and stop lookups can find
	 * it.
	 */
	public static void addReportToQueue(JSONObject request) throws Exception
	{
		Report report = new Report(request);
		queue.add(report);
		NativeExecutionQueue.getInstance().addToQueue(report);
		// USER_ID and IS_GRAPH must be present, because getLong and getBoolean throw otherwise. At
		// this point the report is already queued.
		AbstractListener.addRunningReportForUser(request.getLong("USER_ID"), report.accountId, report.reportId, request.getBoolean("IS_GRAPH"));
	}
	
	public static void removeReportFromQueue(long reportId, long accountId) throws Exception
	{
		synchronized (queue) 
		{
			Iterator<Report> itr = queue.iterator();
			while (itr.hasNext()) 
			{
				Report report = itr.next();
				// Both ids must match, and only the first match is handled.
				if (report.reportId == reportId && report.accountId == accountId) 
				{
					AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
					// A report still waiting in the native queue is simply dropped from the list.
					// A running report instead has its listener and session operations stopped,
					// and it stays listed until removeFinishedReports sees its thread terminated.
					if (NativeExecutionQueue.getInstance().removeFromQueue(report)) 
					{
						itr.remove();
					} 
					else 
					{
						if (report.executingThread != null)
						{
							((AbstractListener) report.executingThread).stopReport();
						}
						if (report.sessionInfo != null)
						{
							PSNativeHandler.stopOperationsForSession(report.sessionInfo);
						}
					}
					// The job is closed with the stopped-by-user message in both cases.
					report.reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
					break;
				}
			}
		}
	}
	
	public static int getreportStatus(long reportId, long accountId)
	{
		synchronized (queue) 
		{
            // The search runs from newest to oldest, so the latest run of the same report decides
            // the result. It returns -1 when the report is not tracked.
            for (int i = queue.size() - 1; i >= 0; i--) {
                Report report = queue.get(i);
                if (report.reportId == reportId && report.accountId == accountId) {
                    return report.runningStatus;
                }
            }
            return -1;
		} 
	}

	public static void removeFinishedReports()
	{
		synchronized (queue) 
		{
			Iterator<Report> itr = queue.iterator();
			while (itr.hasNext()) 
			{
				Report report = itr.next();
				// Reports with no thread yet, meaning still waiting for a session, are left in
				// place.
				if (report.executingThread != null && report.executingThread.getState() == Thread.State.TERMINATED) 
				{
					try 
					{
						AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
					} 
					catch (JSONException e) 
					{
						// A JSON failure here is printed, and the job is still completed and
						// removed.
						e.printStackTrace();
					}
					report.reportJob.completeJob();
					itr.remove();
				}
			}
		}
	}

	/**
	 * One queued report request. It derives its required session type from the listener class name
	 * and creates the job that tracks its progress.
	 */
	public static class Report extends NativeExecutionQueue.QueueObject 
	{
		public JSONObject request;
	    public long reportId;
	    public long accountId;
	    public ReportsJob reportJob = null;
	    private AbstractListener.ReportLifeCycleListener lifeCycleListener = null;
	    
	    public Report(JSONObject request) throws Exception 
	    {
	        super(true, (O365CredentialProvider.O365Credential) request.get("CREDENTIALS"), getRequiredSessions(request));
	        this.request = request;
	        // The first required session type is written back into the request so the listener can
	        // read it.
	        request.put("SESSION_TYPE", this.requiredSessions[0]);
	        this.reportId = request.getLong("REPORT_ID");
	        this.accountId = request.getLong("O365_ACCOUNT_ID");
	        
	        if(request.has("REPORT_LIFE_CYCLE_LISTENER"))
	        {
	        	lifeCycleListener = (AbstractListener.ReportLifeCycleListener) request.get("REPORT_LIFE_CYCLE_LISTENER");
	        }
	        reportJob = new ReportsJob(request.getString("DISPLAY_NAME"), reportId, request.getLong("USER_ID"), accountId);
	        reportJob.setSchedule(request.optBoolean("IS_SCHEDULE"));
	        reportJob.setGraph(request.optBoolean("IS_GRAPH"));
	        // The job is stored in the request so the listener started later can reach it.
	        request.put("JOB", reportJob);
	    }
	    
	    /**
	     * The type is picked by substring checks made in order and always holds one element. For
	     * example, a name ending in ExchangeObjectListener gives EXCHANGE, and an unrecognised
	     * name throws.
	     */
	    private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception
	    {
	        String mClass = request.getString("CLASS_NAME");
	        if(mClass.contains("ExchangeListener") || mClass.contains("ExchangeObjectListener"))
	        {
	            return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
	        }
	        else if(mClass.contains("MSOnlineListener"))
	        {
	            return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
	        }
	        else if(mClass.contains("AzureADListener"))
	        {
	            return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
	        }
	        else if(mClass.contains("SkypeListener"))
	        {
	            return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
	        }
	        else
	        {
	            throw new Exception("Invalid session type");
	        }
	    }

	    @Override
	    public String toString()
	    {
	        return "Report{native =" + super.toString() + ", reportId=" + this.reportId + ", accountId=" +
	                this.accountId + '}';
	    }

	    @Override
	    public void onSessionPrepared() throws Exception
	    {
	        // Status 0 is what getreportStatus reports once a session has been prepared.
	        this.runningStatus = 0;
	        request.put("SESSION_INFO", sessionInfo);
	        // CLASS_NAME must name a ReportTask with a no-argument constructor that is also a
	        // Thread. removeReportFromQueue later casts it to AbstractListener.
	        Class classToInvoke = Class.forName(request.getString("CLASS_NAME").trim());
	        ReportTask listener = (ReportTask) classToInvoke.newInstance();
	        listener.setGenerationId(request.getLong("GENERATION_ID"));
	        listener.setAccountId(this.accountId);
	        listener.setLoginId(request.getLong("USER_ID"));
	        listener.init(request);
	        listener.setReportLifeCycleListener(lifeCycleListener);
	        // The thread is recorded before executeTask so that a stop request or
	        // removeFinishedReports can see it.
	        this.executingThread = (Thread) listener;
	        listener.executeTask(request);
	        listener.setReportJob(reportJob);
	        reportJob.setRunning(true);
	    }

	    @Override
	    public void onFailed(Exception ne) 
	    {
	        // The report is dropped at once because no listener thread will run for it.
	        ReportsThreadPool.queue.remove(this);
	        String message = "STOPPED";
	        try {
	            if (ne instanceof NativeException) {
	                // The text comes from the NativeException's error JSON when present. It is
	                // "STOPPED" otherwise, and also for any other exception type.
	                message = ((NativeException) ne).getErrorMessage() != null ? ((NativeException) ne).getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED";
	            }
	            if (lifeCycleListener != null)
	                lifeCycleListener.onFailed(reportId, request.getLong("GENERATION_ID"), accountId, request.getLong("USER_ID"));
	            AbstractListener.setGenerationStatus(request.getLong("GENERATION_ID"), message);
	            AbstractListener.removeRunningReportForUser(request.getLong("USER_ID"), accountId, reportId, request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
	            // The comparison is case-insensitive, and "STOPPED" maps to the stopped-by-user
	            // message key.
	            if(message.equalsIgnoreCase("STOPPED")) {
					reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
				} 
	            else {
	                reportJob.completeJobWithError(message, true);
	            }
	        }
	        catch(Exception e)
	        {
	        	// If any notification step throws, the job is completed without an error state.
	        	reportJob.completeJob();
	            e.printStackTrace();
	        }
	    }
	}

}
