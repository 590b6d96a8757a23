/*
 * Tracks one run of a schedule for a user and Office 365 account and turns its state into JSON for
 * a jobs list. A new job starts waiting under the "Schedule" module. Callers raise the exported
 * count and mark errors from failure counts while the run goes on, then complete it. Failure
 * details are loaded by audit id through ScheduleHandler.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleJob extends Job implements JobInterface {

	private Long scheduleId = null;
	private Long auditId = null;
	private long exportedCount = 0;
	private boolean isHidden = false;

	/**
	 * isHidden is unboxed into a primitive field, so it must not be null.
	 */
	public ScheduleJob(String name, Long scheduleId, Long userId, Long accountId, Long auditId, Boolean isHidden) {
		super(userId, accountId);
		this.scheduleId = scheduleId;
		this.auditId = auditId;
		this.name = name;
		this.isWaiting = true;
		this.module = "Schedule";
		this.isHidden = isHidden;
	}

	@Override
	public org.json.JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat D_AND_T_FORMAT) {
		JSONObject job = new JSONObject();
		try {
			job.put("USER_ID", this.userId);
			job.put("SCHEDULE_ID", this.scheduleId);
			job.put("O365_ACCOUNT_ID", this.accountId);
			if (this.accountId != null) {
				job.put("ACCOUNT_NAME", Office365Handler.getAccountsCache(this.accountId).getString("O365_ACCOUNT").toLowerCase());
			}
			job.put("COUNT", this.count);
			job.put("IS_RUNNING", !this.isCompleted);
			job.put("IS_WAITING", this.isWaiting);
			job.put("HAS_ERROR", this.hasError);
			job.put("MODULE", this.module);
			job.put("MODULE_DISPLAY_NAME", this.module);
			// With a bundle, the message is used as a resource key; without one, the raw text is
			// sent.
			job.put("ERROR_MESSAGE", rb != null && this.message != null ? rb.getString(this.message) : this.message);
			job.put("UNIQUE_ID", this.getJobId());
			job.put("SCHEDULE", true);
			// An error outranks completion: a completed job with hasError gives -1, a completed
			// job without it gives 1, and a running job gives 0.
			job.put("STATUS", this.hasError ? -1 : this.isCompleted ? 1 : 0);
			job.put("NAME", rb != null ? rb.getString(this.name) : this.name);
			job.put("JOB_ID", this.getJobId());
			job.put("SEEN", this.seenBy == SEEN_BY.USER || this.seenBy == SEEN_BY.ALL);
			// startTime must already be set; END_TIME reads "-" until the run ends.
			job.put("START_TIME", D_AND_T_FORMAT.format(new Date(this.startTime.longValue())));
			job.put("END_TIME", this.endTime != null ? D_AND_T_FORMAT.format(new Date(this.endTime.longValue())) : "-");
			String btm_header = rb.handleGetObject(hasError ? "o365.jobs.btm_schedule_fail" : "o365.jobs.btm_schedule_success", new String[] { rb.getString(this.name) });
			job.put("TITLE", btm_header);
			// Completed runs with no error show their end time; failed or running jobs show their
			// start time.
			String btm_msg = this.isCompleted && !this.hasError ? (this.endTime != null ? D_AND_T_FORMAT.format(new Date(this.endTime.longValue())) : "-") : D_AND_T_FORMAT.format(new Date(this.startTime));
			job.put("MESSAGE", btm_msg);
			// A successful run with no end time gets an empty string rather than a message.
			String btm_status = this.isCompleted && !this.hasError ? (this.endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[] { D_AND_T_FORMAT.format(new Date(this.endTime)) }) :
					"") : rb.handleGetObject("o365.jobs.btm_start_msg", new String[] { D_AND_T_FORMAT.format(new Date(this.startTime)) });
			job.put("BTM_MESSAGE", btm_status);
			job.put("EXPORTED_COUNT", this.exportedCount);
			job.put("IS_HIDDEN", this.isHidden);
		} catch (JSONException ex) {
			// On a JSONException the object built so far is still returned.
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return job;
	}

	/**
	 * Only a positive count sets the flag; zero or less never clears an earlier error.
	 */
	public void updateErrorStatus(int failure) {
		if (failure > 0) {
			this.hasError = true;
		}
	}

	@Override
	public JSONObject getFailureDetails() {
		JSONObject details = new JSONObject();
		try {
			JSONObject result = ScheduleHandler.getScheduleJobDetails(auditId);
			details.put("DETAILS", result);
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return details;
	}

	@Override
	public void completeJob() {
		super.completeJob();
	}

	public void updateExportCount() {
		this.exportedCount++;
	}

	private static Logger logger = Logger.getLogger("O365Logger");
}
