/*
 * Runs as a scheduled task-engine job that refreshes dashboard data through DashboardHandler and
 * logs a start line and an end line around the call; stopTask does nothing.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.dashboard.DashboardHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardUpdater implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");


	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Dashboard Updater Task - Starting.....");
            DashboardHandler.updateDashboard();
            
        }catch(Exception e)
        {
            // Any failure is only logged, so the task returns normally and the scheduler never
            // sees an error, and the end message is still written.
            logger.log(Level.INFO,e.getMessage(),e);
        }
        logger.log(Level.INFO, "Dashboard Updater Task - Ending.....");
	}
	public void stopTask() throws TaskExecutionException {

	}
}
