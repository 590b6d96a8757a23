/*
 * Task-engine job that builds and sends the license expiry mail through LicenseExpiryAlarm and
 * logs the returned JSON status. Exceptions are logged and not rethrown to the engine, and
 * stopping the task does nothing.
 */
package com.calvodex.rmp.common;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;

import org.json.JSONObject;

public class LicenseExpiryHandler implements Task {

	public void executeTask(TaskContext taskcontext)
			throws TaskExecutionException {
		try {
			LogWriter.general.info("Begin LicenseExpiryHandler");
			JSONObject status = LicenseExpiryAlarm.constructMail();
			LogWriter.general.info("LicenseExpiryHandler:Mail send status : " + status.toString());
		} catch (Exception ex) {
			LogWriter.general.severe("Exception Stack Trace : "
					+ LogWriter.getStackTrace(ex));
		}
	}

	public void stopTask() throws TaskExecutionException {
	}
}
