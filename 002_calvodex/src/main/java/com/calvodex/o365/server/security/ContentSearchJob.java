/*
 * Describes a security content-search job and turns its state into a JSON object for display in a
 * job list. It takes the shared fields from Job (user, account, count, completion, error, seen
 * state, times) and adds a report profile id. A temporary flag swaps the name and link for fixed
 * "Instant Search" values.
 */
package com.calvodex.o365.server.security;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;
import com.calvodex.o365.server.profiles.ReportProfileType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.json.JSONObject;

public class ContentSearchJob extends Job implements JobInterface{
    /**
     * Profile id passed to the constructor as reportId. It is also emitted as MODEL_ID unless the
     * job is temporary.
     */
    Long reportProfileId =null;
    ReportProfileType reportProfileType =null;
    Long generationId=null;
    boolean isTemporary = false;
    /**
     * Only the name, profile id and module are set here. The generation id and profile type stay
     * null until their setters are called, and the job starts as not temporary.
     */
    public ContentSearchJob(String name, Long reportId,Long userId,Long accountId){
        super(userId, accountId);
        this.name=name;
        this.reportProfileId=reportId;
        this.module="Security";

    }

    @Override
    public JSONObject toJson(ADSResourceBundle rb,SimpleDateFormat sdf) {
        JSONObject job = new JSONObject();
        try {
            job.put("USER_ID", userId);
            job.put("REPORT_PROFILE_ID", reportProfileId);
            job.put("O365_ACCOUNT_ID", accountId);
            job.put("ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT").toLowerCase());
            job.put("COUNT", this.count);
            job.put("IS_RUNNING", !this.isCompleted);
            job.put("IS_WAITING", this.isWaiting);
            job.put("HAS_ERROR", this.hasError);
            job.put("IS_USER_GENERATED", this.isUserGenerated);
            // When a bundle is present, the localized message has its action markup removed.
            // Because .* is greedy, everything from the first {{action to the last {{/action}} is
            // removed. Without a bundle, the raw message key is used.
            job.put("ERROR_MESSAGE", rb !=null && this.message!=null ? rb.getString(this.message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]",""):this.message);
            // Temporary jobs use a fixed name, the instant-search link and model id 1 instead of
            // the profile values.
            if(!isTemporary){
            job.put("NAME", rb!=null? rb.getString(name):this.name);
            job.put("LINK_TO", "security.viewProfile");
            job.put("MODEL_ID", reportProfileId);
            }
            else{
                job.put("NAME", "Instant Search");
                job.put("LINK_TO", "security.instantSearch");
                job.put("MODEL_ID", 1);
            }
            job.put("MODULE", module);
            job.put("MODULE_DISPLAY_NAME", "Search");
            // Error takes priority over completion. For example, hasError true with isCompleted
            // true gives -1, completed without error gives 1, and anything still running gives 0.
            job.put("STATUS", this.hasError ? -1 : (this.isCompleted ? 1 : 0));
            job.put("JOB_ID", this.getJobId());
            // The job counts as seen only for the USER or ALL values of seenBy.
            job.put("SEEN", this.seenBy == Job.SEEN_BY.USER || this.seenBy == Job.SEEN_BY.ALL);
            job.put("START_TIME", sdf.format(new Date(this.startTime)));
            job.put("END_TIME", this.endTime !=null ? sdf.format(new Date(this.endTime)): "-");
            // A job that completed without error shows its end time, or "-" if none is set. A
            // running or failed job shows its start time.
            job.put("MESSAGE", this.isCompleted && !this.hasError ? (this.endTime !=null ? sdf.format(new Date(this.endTime)) : "-") : sdf.format(new Date(this.startTime)));
            // Like the error message, this needs the bundle; without one the bottom message is empty.
            job.put("BTM_MESSAGE", rb == null ? "" : this.isCompleted && !this.hasError ? (this.endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[]{sdf.format(new Date(this.endTime))}) : "") : rb.handleGetObject("o365.jobs.btm_start_msg", new String[]{sdf.format(new Date(this.startTime))}));
        } catch (Exception e) {
            // On an exception, the object built so far is returned with only the keys added before
            // the failure.
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return job;    }

    @Override
    public JSONObject getFailureDetails() {
        // This job type has no failure details, so callers get null.
        return null;
    }

    public boolean isTemporary() {
        return isTemporary;
    }

    public void setTemporary(boolean temporary) {
        isTemporary = temporary;
    }

    public void setReportProfileType(ReportProfileType reportProfileType) {
        this.reportProfileType = reportProfileType;
    }

    public Long getGenerationId() {
        return generationId;
    }

    public void setGenerationId(Long generationId) {
        this.generationId = generationId;
    }
}
