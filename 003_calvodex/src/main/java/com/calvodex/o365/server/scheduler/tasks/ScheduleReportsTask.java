/*
 * Runs a report schedule in one of two ways: from the task engine, using the audit row the engine
 * supplies, or on demand through runNow, which first creates its own audit row. Both paths
 * delegate to the schedule executor, and the final flag is true only for on-demand runs.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.scheduler.ScheduleExecutorImpl;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleReportsTask implements Task {
	private static Logger logger = Logger.getLogger("O365Logger");

	public static void runNow(Long scheduleId) throws Exception {
		try {
			// The audit row is created before execution starts; any failure is replaced by an
			// exception carrying a resource key, with the cause only logged.
			ScheduleExecutorImpl.executeScheduler(scheduleId, ScheduleHandler.addScheduleAudit(scheduleId), true);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error schedule RunNow for ScheduleId :" + scheduleId, ex);
			throw new Exception("o365.admin.sch_rep.run_now.task.failed_to_complete");
		}
	}

	@Override
	public void stopTask() {

	}

	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Scheduler Task - Starting Time : {0}", System.currentTimeMillis());
		try {
			Long scheduleId = taskContext.getScheduleID();
			Row auditRow = taskContext.getAuditRow();
			ScheduleExecutorImpl.executeScheduler(scheduleId, auditRow, false);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error schedule Automatic for ScheduleId :" + taskContext.getScheduleID(), ex);
		}
		logger.log(Level.INFO, "Scheduler Task - Ending Time : {0}", System.currentTimeMillis());
	}
}
