/*
 * Job record for one management task execution. It counts processed and failed objects and renders
 * its state as JSON for the jobs view. Every setTotal call, and every tenth increment, bumps the
 * JobManager's last-modified time. completeJob marks the job as failed when at least one error was
 * counted. getFailureDetails fetches the per-status summary for this execution from the audit log.
 */
package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.management.handler.AuditLogHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementJob extends Job implements JobInterface{
    private Long taskId;
    private Long total = 0L;
    private Long errors = 0L;
    /**
     * Execution ID, used by getFailureDetails to look up the audit summary.
     */
    private Long execId = null;

    public ManagementJob(String taskTitle , Long userId , Long accountId , Long taskId , Long taskExecutionId){
        super(userId, accountId);
        this.name = taskTitle;
        this.taskId  = taskId;
        this.execId = taskExecutionId;
        this.module = "Management";
    }

    @Override
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf){
        JSONObject job = new JSONObject();
        try{
            job.put("USER_ID",userId);
            job.put("TASK_ID",taskId);
            job.put("JOB_ID",getJobId());
            job.put("COUNT",count);
            job.put("TOTAL",total);
            job.put("MODULE",module);
            job.put("MANAGEMENT",true);
            job.put("O365_ACCOUNT_ID",accountId);
            // The account name comes from the accounts cache for accountId, lower-cased.
            job.put("ACCOUNT_NAME",Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT").toLowerCase());
            job.put("IS_RUNNING",!isCompleted);
            job.put("EXPORT",true);
            job.put("IS_WAITING",isWaiting);
            job.put("HAS_ERROR",hasError);
            job.put("ERRORS",errors);
            // The error check is made first, so a completed job with errors reports -1 rather than
            // 1.
            job.put("STATUS", hasError ? -1 : isCompleted ? 1 : 0);
            job.put("NAME",rb.getString(name));
            job.put("SEEN",seenBy == Job.SEEN_BY.USER || seenBy == Job.SEEN_BY.ALL);
            job.put("START_TIME" , sdf.format(new Date(startTime)));
            job.put("END_TIME" , endTime != null ? sdf.format(new Date(endTime)) : "-");
            job.put("TITLE",rb.handleGetObject(hasError ? "o365.jobs.btm_task_fail" :  "o365.jobs.btm_task_success",new String[]{rb.getString(name)}));
            // For a job that finished without errors this shows the end time, or "-" if none is
            // set. In every other case it shows the start time.
            job.put("MESSAGE",isCompleted && !hasError ? (endTime != null ? sdf.format(new Date(endTime)) : "-") : sdf.format(new Date(startTime)));
            job.put("BTM_MESSAGE" , isCompleted && !hasError ? (endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg",new String[]{sdf.format(new Date(endTime))}) : "") : rb.handleGetObject("o365.jobs.btm_start_msg",new String[]{sdf.format(new Date(startTime))}));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return job;
    }

    @Override
    public JSONObject getFailureDetails(){
        JSONObject details = new JSONObject();
        try{
            details.put("DETAILS", AuditLogHandler.getExecutionSummaryByStatus(execId));
        }catch (Exception e){
            e.printStackTrace();
        }
        return details;
    }

    public void increaseErrorCount() {
        // Errors are counted in COUNT too. For example, 8 successes and 2 errors give COUNT 10 and
        // ERRORS 2.
        increaseCount();
        errors++;
    }

    public void setTotal(Long total){
        this.total = total;
        JobManager.getInstance().updateLastModifiedTime();
    }

    @Override
    public void completeJob(){
        super.completeJob();
        // hasError is set after super.completeJob, so the parent's completion logic sees hasError
        // as it was before this check.
        if(errors > 0){
            hasError = true;
        }
    }

    @Override
    public void increaseCount(){
        count++;
        // This limits update notices to every tenth object. A count moving from 9 to 10 triggers
        // one, but 11 does not.
        if(count % 10 == 0){
            JobManager.getInstance().updateLastModifiedTime();
        }
    }

}
