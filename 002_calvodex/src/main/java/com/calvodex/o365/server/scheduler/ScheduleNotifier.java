/*
 * Routes job completion callbacks to the schedule executor. Each notifier is bound to one job and
 * one report id. On success or failure it calls the executor's report callback if the job is a
 * ReportsJob, or its export callback if the job is an ExportJob; any other job type is ignored.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobNotifier;
import com.calvodex.o365.server.reports.ReportsJob;

class ScheduleNotifier implements JobNotifier
{
	private ScheduleExecutor executor;
	private Job job;
	private Long id;
	
	ScheduleNotifier(ScheduleExecutor executor, Job job, Long id) 
	{
		this.executor = executor;
		this.job = job;
		this.id = id;
	}
	
	@Override
	public void onSuccess() 
	{
		if(this.job instanceof ReportsJob)
			executor.onReportSuccess(this.job, this.id);
		else if(this.job instanceof ExportJob)
			executor.onExportSuccess(this.job, this.id);
	}

	@Override
	public void onFailed() 
	{
		if(this.job instanceof ReportsJob)
			executor.onReportFailed(this.job, this.id);
		else if(this.job instanceof ExportJob)
			executor.onExportFailed(this.job, this.id);
	}
}
