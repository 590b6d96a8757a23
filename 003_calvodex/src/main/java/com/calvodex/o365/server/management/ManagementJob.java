/*
 * Tracks the progress of one management task run as a job reported through JobManager. Callers set
 * the total and then report each processed object through increaseSuccessCount or
 * increaseErrorCount, which both raise the shared count, while increaseWaitingCount raises
 * futureCount alone. completeJob sets hasError once at least one error was counted. toJson turns
 * this state into the job's display JSON, and getFailureDetails loads the status summary of
 * execution execId.
 */
package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;
import com.calvodex.o365.server.jobs.JobManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * job instances for the management operations.
 */
public class ManagementJob extends Job implements JobInterface {

    protected static Logger logger = Logger.getLogger("O365Logger");

    private Long taskId = null;
    /**
     * total is the expected number of objects; errors counts failed ones only, each of which is
     * also included in count.
     */
    private Long total = 0L;
    private Long errors = 0L;
    protected Long execId = null;
    /**
     * futureCount counts objects reported as waiting and is kept out of count.
     */
    protected Long futureCount = 0L;
    protected Long successCount = 0L;
    protected Long futureCountWithErrors = 0L;

    /**
     * module is fixed to Management, and name holds a bundle key that toJson localizes.
     */
    public ManagementJob(String taskTitle, Long userId, Long accountId, Long taskId, Long taskExecutionId, Boolean isUserGenerated){
        super(userId, accountId);
        this.name = taskTitle;
        this.taskId = taskId;
        this.isUserGenerated = isUserGenerated;
        this.execId = taskExecutionId;
        this.module = "Management";
    }

    @Override
    public JSONObject toJson(final ADSResourceBundle rb, final SimpleDateFormat sdf) {
        JSONObject job = new JSONObject();
        try {
            job.put("USER_ID", this.userId);
            job.put("TASK_ID",this.taskId);
            job.put("JOB_ID", this.getJobId());
            job.put("COUNT", this.count);
            job.put("TOTAL",this.total);
            job.put("MODULE_DISPLAY_NAME", this.module);
            job.put("MODULE", this.module);
            job.put("MANAGEMENT", true);

            job.put("O365_ACCOUNT_ID", this.accountId);
            // ACCOUNT_NAME comes from the account cache, lowercased.
            job.put("ACCOUNT_NAME", Office365Handler.getAccountsCache(this.accountId).getString("O365_ACCOUNT").toLowerCase());
            job.put("IS_RUNNING", !this.isCompleted);
            job.put("EXPORT", true);
            job.put("IS_WAITING", this.isWaiting);
            job.put("IS_USER_GENERATED", this.isUserGenerated);
            job.put("HAS_ERROR", this.hasError);
            job.put("ERRORS",this.errors);
            // An error gives -1; otherwise the value is 1 when completed and 0 while running, so
            // the error takes precedence.
            job.put("STATUS", this.hasError ? -1 : this.isCompleted ? 1 : 0);
            job.put("NAME", rb.getString(this.name));
            job.put("SEEN", this.seenBy == Job.SEEN_BY.USER || this.seenBy == Job.SEEN_BY.ALL);
            job.put("START_TIME", sdf.format(new Date(this.startTime)));
            job.put("END_TIME", this.endTime != null ? sdf.format(new Date(this.endTime)) : "-");
            job.put("TITLE", rb.handleGetObject(this.hasError ? "o365.jobs.btm_task_fail" : "o365.jobs.btm_task_success", new String[]{rb.getString(this.name)}));
            // MESSAGE shows the end time for a job completed without error, or "-" if it has no
            // end time, and the start time in every other case. BTM_MESSAGE follows the same split
            // using localized templates, and is empty when the end time is missing.
            job.put("MESSAGE", this.isCompleted && !this.hasError ? this.endTime != null ? sdf.format(new Date(this.endTime)) : "-" : sdf.format(new Date(this.startTime)));
            job.put("BTM_MESSAGE", this.isCompleted && !this.hasError ? this.endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[]{sdf.format(new Date(this.endTime))}) : "" : rb.handleGetObject("o365.jobs.btm_start_msg", new String[]{sdf.format(new Date(this.startTime))}));
        }catch (JSONException e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return job;
    }

    @Override
    public JSONObject getFailureDetails() {
        JSONObject details = new JSONObject();
        try {
            // Summarizes execution execId by status for this user and account; on any failure it
            // logs the error and returns an empty object.
            details.put("DETAILS", ManagementTaskHandler.getExecutionSummaryByStatus(ManagementTaskHandler.getTaskExecutionDetails(this.execId), this.userId, this.accountId));
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return details;
    }

    /**
     * An error is counted in both count and errors, so count covers every processed object.
     */
    public void increaseErrorCount(){
        this.increaseCount();
        this.errors++;
    }

    public void setTotal(Long total){
        this.total = total;
        // Updates JobManager's last-modified time so the new total registers as a change.
        JobManager.getInstance().updateLastModifiedTime();
    }

    @Override
    public void completeJob() {
        super.completeJob();
        // hasError is derived from errors only here, after super.completeJob, so errors alone do
        // not mark a running job as failed.
        if(this.errors > 0L) {
            this.hasError = true;
        }
    }
    @Override
    public void increaseCount() {
        this.count++;
        // Updates the modified time only on every tenth increment, at counts 10, 20, 30 and so on,
        // which limits JobManager updates during large runs.
        if (this.count % 10 == 0) {
            JobManager.getInstance().updateLastModifiedTime();
        }
    }

    public Long getTotal() {
        return total;
    }

    public Long getErrors() {
        return errors;
    }

    public void increaseWaitingCount(){
        this.futureCount++;
    }

    public Long getFutureCount(){
        return this.futureCount;
    }

    public void increaseSuccessCount(){
        this.increaseCount();
        this.successCount++;
    }
    public Long getSuccessCount() {
        return successCount;
    }
}
