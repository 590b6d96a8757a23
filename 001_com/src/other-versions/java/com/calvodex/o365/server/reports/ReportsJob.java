/*
 * Tracks one report run as a job and turns its state into the JSON the job list shows. Flags set
 * after construction pick one of three kinds: dashboard graph, schedule or plain report. The kind
 * decides MODULE, LINK_TO, the extra keys and the TITLE message key, and graph wins over schedule.
 * A scheduled export can also stream its saved file to an HTTP response.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsJob extends Job implements JobInterface {
    
	private Long reportId = null;
	private Long genId = null;
	private boolean isSchedule = false;
	private String filePath = null;
	private boolean isGraph = false;
	
	public ReportsJob(String jobName, Long reportId, Long loginId, Long o365AccountId){
		super(loginId,o365AccountId);
		this.reportId = reportId;
		this.name = jobName;
		// New jobs start out waiting. module stays "Reports" unless toJson replaces it for graph
		// or schedule jobs.
		this.isWaiting = true;
		this.module = "Reports";
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf){
		JSONObject job = new JSONObject();
		try{
			job.put("USER_ID",this.userId);
			job.put("REPORT_ID", this.reportId);
			job.put("O365_ACCOUNT_ID", this.accountId);
			job.put("ACCOUNT_NAME",Office365Handler.getAccountsCache(this.accountId).getString("O365_ACCOUNT").toLowerCase());
			job.put("COUNT",this.count);
			job.put("IS_RUNNING", !this.isCompleted);
			job.put("IS_WAITING", this.isWaiting);
			job.put("HAS_ERROR", this.hasError);
			job.put("MODULE", isGraph ? "Dashboard" : isSchedule ? "Schedule" : module);
			// The regex greedily removes everything from the first {{action to the last
			// {{/action}} in the localised message. Without a bundle, the raw message key is sent.
			job.put("ERROR_MESSAGE", rb != null && message != null ? rb.getString(message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]", "") : message);
			if(isGraph){
				job.put("DASHBOARD", true);
				job.put("LINK_TO", "home");
			}
			else if(isSchedule){
				job.put("LINK_TO", "reports.viewReport");
				job.put("MODEL_ID", this.reportId);
				job.put("SCHEDULE", true);
				// isSchedule is already true in this branch, so this is true exactly when an
				// export file path was set.
				job.put("SCHEDULE_EXPORT", (isSchedule && this.filePath != null));
			}else{
				job.put("LINK_TO", "reports.viewReport");
				job.put("MODEL_ID", this.reportId);
				job.put("REPORTS", true);
			}
			job.put("FILE_PATH", this.filePath);
			// STATUS is -1 on error, otherwise 1 when completed and 0 while running.
			job.put("STATUS", hasError ? -1 : isCompleted ? 1 : 0);
			job.put("NAME", rb != null ? rb.getString(this.name) : this.name);
			job.put("JOB_ID", getJobId());
			job.put("SEEN", this.seenBy == Job.SEEN_BY.USER || this.seenBy == Job.SEEN_BY.ALL);
			job.put("START_TIME", sdf.format(new Date(this.startTime)));
			job.put("END_TIME", this.endTime != null ? sdf.format( new Date(this.endTime)) : "-");
			if(isGraph)
				job.put("TITLE", rb.handleGetObject( hasError ? "o365.jobs.btm_graph_fail" : "o365.jobs.btm_graph_success", new String[]{rb.getString(name)}));
			else if(isSchedule)
				job.put("TITLE", rb.handleGetObject( hasError ? "o365.jobs.btm_schedule_fail" : "o365.jobs.btm_schedule_success", new String[]{rb.getString(name)}));
			else
				job.put("TITLE", rb.handleGetObject( hasError ? "o365.jobs.btm_report_fail" : "o365.jobs.btm_report_success", new String[]{rb.getString(name)}));
			// A finished job without error shows its end time, or "-" if none was recorded. A
			// running or failed job shows its start time.
			job.put("MESSAGE",this.isCompleted && !this.hasError ? this.endTime != null ? sdf.format(new Date(this.endTime)) : "-" : sdf.format( new Date(this.startTime) ));
			job.put("BTM_MESSAGE",this.isCompleted && !this.hasError ? this.endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg",new String[]{sdf.format(new Date(this.endTime))}) : "" : rb.handleGetObject("o365.jobs.btm_start_msg",new String[]{sdf.format(new Date(this.startTime))}));
		}catch (JSONException e){
			e.printStackTrace();
		}
		return job;
	}

	@Override
	public JSONObject getFailureDetails() {
		// No failure details are collected; callers always get an empty object.
		return new JSONObject();
	}

	public Long getGenId(){
		return genId;
	}

	public void setGenId(Long genId) {
		this.genId = genId;
	}

	public void setSchedule(boolean isSchedule){
		this.isSchedule = isSchedule;
	}

	public void setScheduleExportFile(String path){
		this.filePath = path;
	}

	public void downloadFile(HttpServletResponse response) throws Exception {
		File f = new File(this.filePath);
		// The response header comes from the export type matched to the file extension and is set
		// before the bytes are copied. A missing or unreadable file throws with a message key
		// rather than the path.
		if(f.exists() && f.canRead()) {
			ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath).setResponseHeader(response, this.filePath);
			Files.copy(Paths.get(this.filePath), response.getOutputStream());
		}
		else throw new FileNotFoundException("o365.exception.file_not_found");
	}

	public void setGraph(boolean isGraph){
		this.isGraph = isGraph;
	}

}
