/*
 * Keeps a static list of active report requests and sends each one to the executor that its
 * listener class needs. addReportToQueue builds a Report, which works out the session type from
 * CLASS_NAME and creates its ReportsJob. REST API reports go to RestAPIQueue with a
 * RestAPIListener; all other reports go to NativeExecutionQueue, which calls back
 * onSessionPrepared or onFailed. A report ends through a user stop, finish cleanup or a failure.
 * Each of these paths unregisters the running report from AbstractListener and completes its job.
 * Every loop over the shared list holds the list's lock.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.reports.listener.RestAPIListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsThreadPool {

    /**
     * The synchronized wrapper makes single add and remove calls atomic. Iterating still needs an
     * explicit lock on this object.
     */
    private static List<Report> queue = Collections.synchronizedList(new ArrayList<ReportsThreadPool.Report>());
    private static Logger logger = Logger.getLogger("O365Logger");
    
    public ReportsThreadPool() {
        queue = new ArrayList<>();
    }
    /**
     * The report is put in the list before it is handed to an executor, so status and stop lookups
     * can find it at once. For the REST path, the listener is stored as the executing thread. The
     * cast relies on RestAPIListener being a Thread.
     */
    public static void addReportToQueue(JSONObject request) throws Exception{
        Report report = new Report(request);
        queue.add(report);
        if (report.requiredSessions.length > 0
                && report.requiredSessions[0].equals(O365SessionHandler.SessionType.RESTAPI)) {
            RestAPILifeCycleListener listener = new RestAPIListener();
            request.put("JOB", report.reportJob);
            RestAPIQueue.getInstance().addToQueue(listener, request);
            report.executingThread = (Thread) listener;
        }
        else {
                NativeExecutionQueue.getInstance().addToQueue(report);
        }
        // Registers the report as running for its user, with IS_GRAPH choosing between the graph
        // and report entries.
        AbstractListener.addRunningReportForUser(request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
    }
    /**
     * Only the first report that matches both ids is handled. If the native queue still holds the
     * report, it is taken out and dropped from the list. Otherwise the report is already
     * executing: its listener is stopped, its session operations are halted and its generation is
     * marked STOPPED. The entry then stays in the list until removeFinishedReports clears it. Both
     * branches end the job with the stopped-by-user key.
     */
    public static void removeReportFromQueue(long reportId, long accountId) throws Exception {
        synchronized (queue) {
            Iterator<Report> itr = queue.iterator();
            while (itr.hasNext()) {
                Report report = itr.next();
                if (report.reportId == reportId && report.accountId == accountId) {
                    AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, (report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT"));
                    if (NativeExecutionQueue.getInstance().removeFromQueue(report)) // removed if the report not executed
                    {
                        itr.remove();
                    } else {
                        // No listener exists yet while the session is being prepared, and no
                        // session while it is still being acquired.
                        if (report.executingThread != null) {
                            ((AbstractListener) report.executingThread).stopReport();
                        }
                        if (report.sessionInfo != null) {
                            PSNativeHandler.stopOperationsForSession(report.sessionInfo);
                        }
                        if (report.executingThread != null) {
                            AbstractListener.setGenerationStatus(((AbstractListener) report.executingThread).getGenerationId(), "STOPPED");
                        }
                    }
                    report.reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
                    break;
                }
            }
        }
    }
    /**
     * The scan starts at the newest end, so the latest request for the same report and account
     * wins. Returns -1 when no entry matches.
     */
    public static int getreportStatus(long reportId, long accountId) {
        synchronized (queue) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                Report report = queue.get(i);
                if (report.reportId == reportId && report.accountId == accountId) {
                    return report.runningStatus;
                }
            }
        }
        return -1;
    }
    /**
     * Removes every entry whose thread has terminated, whatever its ids, plus any entry matching
     * all three ids. Before completing each job, it copies GENERATION_ID onto the job when
     * present.
     */
    public static void removeFinishedReports(Long userId,Long accountId,Long reportId)
    {
        synchronized (queue) {
            Iterator<Report> itr = queue.iterator();
            while (itr.hasNext()) {
                Report report = itr.next();
                if ((report.executingThread != null && report.executingThread.getState() == Thread.State.TERMINATED) 
                        || (report.request.optLong("USER_ID") == userId && report.accountId == accountId && report.reportId == reportId)) {
                    try {
                        AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, (report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT"));
                    } catch (JSONException e) {
                        logger.log(Level.INFO,e.getMessage(),e);
                    }
                    if(report.request.has("GENERATION_ID")) {
                        report.reportJob.setGenId(report.request.optLong("GENERATION_ID"));
                    }
                    report.reportJob.completeJob();
                    itr.remove();
                }
            }
        }
    }

    /**
     * A queued request that carries credentials and the session types it needs. The native queue
     * uses it to prepare sessions and reports back through the callbacks below.
     */
    public static class Report extends QueueObject {

        public JSONObject request;
        public long reportId;
        public long accountId;
        public ReportsJob reportJob = null;
        public String baseTableName;

        /**
         * True when this report's base table, lowercased by the constructor, appears in the
         * per-account list in ReportHandler.baseTableList. The list check is case-sensitive, so
         * only lowercase entries can match.
         */
        public boolean holdReportGeneration() {
            List<String> duplicateBaseTables = ReportHandler.baseTableList.get(accountId);
            return (duplicateBaseTables != null && duplicateBaseTables.contains(baseTableName));
        }

        /**
         * getRequiredSessions runs inside the super call, so an unrecognised CLASS_NAME throws
         * before any job is created. GRAPH_ID is read only when IS_GRAPH is true. The job is
         * hidden when HIDE_JOB is set, or when the user is neither delegated this report nor a
         * default admin.
         */
        public Report(JSONObject request) throws Exception {
            super(true, (O365CredentialProvider.O365Credential) request.get("CREDENTIALS"), Report.getRequiredSessions(request));
            boolean hideJob = request.optBoolean("HIDE_JOB", false);
            this.request = request;
            this.baseTableName = request.getString("BASE_TABLE_NAME").toLowerCase();
            if (requiredSessions.length > 0) {
                request.put("SESSION_TYPE", requiredSessions[0]);
            }
            this.reportId = request.getLong("REPORT_ID");
            this.accountId = request.getLong("O365_ACCOUNT_ID");
            reportJob = new ReportsJob(request.getString("DISPLAY_NAME"), reportId, request.getLong("USER_ID"), accountId, request.optBoolean("IS_USER_GENERATED"));
            reportJob.setGraph(request.optBoolean("IS_GRAPH") ? Long.valueOf(request.getLong("GRAPH_ID")) : null);
            request.put("JOB", reportJob);
            HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(request.getLong("USER_ID"));
            if (hideJob || (!authObj.getDelegatedReports(accountId).contains(reportId) && !authObj.isDefaultAdmin)) {
                reportJob.hideJob();
            }
        }

        /**
         * Matching is by substring of the class name and is checked in order. For example, a name
         * containing "LogsReportListener" yields an empty array. addReportToQueue then sends that
         * report to the native queue with no session.
         */
        private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception {
            String mClass = request.getString("CLASS_NAME");
            if (mClass.contains("ExchangeListener") || mClass.contains("ExchangeObjectListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
            }
            if (mClass.contains("MSOnlineListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
            }
            if (mClass.contains("AzureADListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
            }
            if (mClass.contains("SkypeListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
            }
            if (mClass.contains("LogsReportListener")) {
                return new O365SessionHandler.SessionType[0];
            }
             if (mClass.contains("RestAPIListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.RESTAPI};
            }
            throw new Exception("Invalid session type");
        }

        @Override
        public String toString() {
            return "Report{" + "native =" + super.toString() + ", reportId=" + reportId + ", accountId=" + accountId + '}';
        }

        /**
         * Sets runningStatus to 0, which getreportStatus then returns. SESSION_INFO is stored
         * before the listener is built and initialised, so init can read it. The listener class is
         * created by reflection and needs a public no-argument constructor. executingThread is set
         * before executeTask, so a stop request that arrives during execution can reach the
         * listener.
         */
        @Override
        public void onSessionPrepared() throws Exception {
            runningStatus = 0;
            request.put("SESSION_INFO", sessionInfo);
            Class<?> classToInvoke = Class.forName(request.getString("CLASS_NAME").trim());
            ReportTask listener = (ReportTask) classToInvoke.newInstance();
            listener.setGenerationId(request.getLong("GENERATION_ID"));
            listener.setAccountId(accountId);
            listener.setLoginId(request.getLong("USER_ID"));
            listener.init(request);
            this.executingThread = (Thread) listener;
            listener.executeTask(request);
            listener.setReportJob(reportJob);
            reportJob.setRunning(true);
        }

        /**
         * The report leaves the list at once. A NativeException that carries an error object
         * supplies NATIVE_ERROR_MESSAGE; any other failure counts as "STOPPED". For example, a
         * native message "Access denied" becomes the generation status and the job's error, while
         * "STOPPED" maps to the stopped-by-user key. If any step here throws, such as a missing
         * GENERATION_ID, the job is completed without an error.
         */
        @Override
        public void onFailed(Exception ne) {
            Report report = this;
            queue.remove(report);
            String message = "STOPPED";
            try {
                if (ne instanceof NativeException) {
                    message = ((NativeException) ne).getErrorMessage() != null ? ((NativeException) ne).getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED";
                }
                AbstractListener.setGenerationStatus(report.request.getLong("GENERATION_ID"), message);
                AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, (report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT"));
                if (message.equalsIgnoreCase("STOPPED")) {
                    reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
                } else {
                    reportJob.completeJobWithError(message, true);
                }
            } catch (Exception e) {
                reportJob.completeJob();
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }

    }
}
