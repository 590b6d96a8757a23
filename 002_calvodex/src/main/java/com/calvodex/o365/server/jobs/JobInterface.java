/*
 * Contracts for jobs and the callbacks fired when a job finishes.
 */
package com.calvodex.o365.server.jobs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public interface JobInterface
{
	boolean isCompleted();
	
	float getProgressPercent();
	
	void setJobId(Long jobId);

    JSONObject toJson(ADSResourceBundle bundle, SimpleDateFormat simpleDateFormat);

    JSONObject getFailureDetails();
}
