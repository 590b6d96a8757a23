/*
 * Tracks one report or dashboard-graph generation as a job entry and turns it into JSON for the
 * jobs view. The constructor starts the job as waiting in the "Reports" module. setGraph switches
 * the job to dashboard form, which changes the module, link target, id field and title keys that
 * toJson writes. downloadFile streams the file named by setFilePath to an HTTP response, so
 * setFilePath must be called first.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsJob extends Job implements JobInterface
{
	private static Logger logger = Logger.getLogger("O365Logger");
	private Long reportId = null;
	private Long graphId = null;
	private Long genId = null;
	private boolean isSchedule = false;
	private String filePath = null;
	private boolean isGraph = false;

	public ReportsJob(String name, Long reportId, Long userId, Long accountId, Boolean isUserGenerated)
	{
		super(userId, accountId);
		this.reportId = reportId;
		this.name = name;
		this.isUserGenerated = isUserGenerated;
		isWaiting = true;
		module = "Reports";
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf)
	{
		JSONObject job = new JSONObject();
		try
		{
			job.put("USER_ID", userId);
			job.put("REPORT_ID", reportId);
			job.put("O365_ACCOUNT_ID", accountId);
			// The account name is read from the accounts cache on every call. A missing
			// O365_ACCOUNT key throws JSONException, which is caught below, so the caller gets
			// back a partly filled object.
			job.put("ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT").toLowerCase());
			job.put("COUNT", count);
			job.put("IS_RUNNING", !isCompleted);
			job.put("IS_WAITING", isWaiting);
			job.put("HAS_ERROR", hasError);
			job.put("MODULE", isGraph ? "Dashboard" : module);
			job.put("MODULE_DISPLAY_NAME", isGraph ? "Dashboard" : module);
			job.put("IS_USER_GENERATED", isUserGenerated);
			// The greedy pattern strips everything from the first {{action to the last {{/action}}
			// in the localised message.
			job.put("ERROR_MESSAGE", (rb != null && message != null) ? rb.getString(message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]","") : message);
			if(isGraph)
			{
				job.put("DASHBOARD", true);
				job.put("LINK_TO", "home");
				job.put("GRAPH_ID", graphId);
			}
			else
			{
				job.put("LINK_TO", "reports.viewReport");
				job.put("MODEL_ID", reportId);
				job.put("REPORTS", true);
			}
			job.put("FILE_PATH", this.filePath);
			// An error gives -1 even when the job has completed. Otherwise a completed job gives
			// 1, and a running or waiting job gives 0.
			job.put("STATUS", hasError ? -1 : isCompleted ? 1 : 0);
			job.put("NAME", rb != null ? rb.getString(name) : name);
			job.put("JOB_ID", getJobId());
			job.put("SEEN", seenBy == SEEN_BY.USER || seenBy == SEEN_BY.ALL);
			job.put("START_TIME", sdf.format(new Date(startTime)));
			job.put("END_TIME", endTime != null ? sdf.format(new Date(endTime)) : "-");
			if(isGraph)
			{
				job.put("TITLE", rb == null ? name : rb.handleGetObject(hasError ? "o365.jobs.btm_graph_fail" : "o365.jobs.btm_graph_success", new String[] { rb.getString(name) }));
			}
			else
			{
				job.put("TITLE", rb == null ? name : rb.handleGetObject(hasError ? "o365.jobs.btm_report_fail" : "o365.jobs.btm_report_success", new String[] { rb.getString(name) }));
			}
			// The end time is shown only after a successful completion, or "-" if none was
			// recorded. A failed or unfinished job shows its start time instead.
			job.put("MESSAGE", (isCompleted && !hasError) ? (endTime == null ? "-" : sdf.format(new Date(endTime))) : sdf.format(new Date(startTime)));
			job.put("BTM_MESSAGE", rb == null ? "" : (isCompleted && !hasError) ? (endTime == null ? "" : rb.handleGetObject("o365.jobs.btm_end_msg", new String[] { sdf.format(new Date(endTime)) })) : rb.handleGetObject("o365.jobs.btm_start_msg", new String[] { sdf.format(new Date(startTime)) }));
		}
		catch(JSONException e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return job;
	}

	public Long getReportId()
	{
		return reportId;
	}

	@Override
	public JSONObject getFailureDetails()
	{
		return new JSONObject();
	}

	public Long getGenId()
	{
		return this.genId;
	}

	public void setGenId(Long genId)
	{
		this.genId = genId;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * Throws FileNotFoundException, with a resource key as its message, when the file is missing
	 * or unreadable. The content headers come from the file extension and are set before any bytes
	 * are copied, because headers cannot change once the body is written.
	 */
	public void downloadFile(HttpServletResponse response) throws Exception
	{
		File file = new File(filePath);
		if(!file.exists() || !file.canRead())
		{
			throw new FileNotFoundException("o365.exception.file_not_found");
		}
		ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath).setResponseHeader(response, filePath);
		Files.copy(Paths.get(filePath), response.getOutputStream());
	}

	/**
	 * A null id turns graph mode off again, so toJson goes back to report links and report title
	 * keys.
	 */
	public void setGraph(Long graphId)
	{
		this.graphId = graphId;
		this.isGraph = graphId == null ? false : true;
	}
	@Override
	public boolean isCompleted()
	{
		return isCompleted;
	}

}
