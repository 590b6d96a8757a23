/*
 * Scheduled task that refreshes the dashboard by calling DashboardHandler.updateDashboard, with a
 * log line before and after.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.dashboard.DashboardHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardUpdater implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");


    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Any exception from the refresh is printed and not rethrown, so executeTask returns
        // normally and the ending line below is still logged.
        try {
            logger.log(Level.INFO, "Dashboard Updater Task - Starting.....");
            DashboardHandler.updateDashboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Dashboard Updater Task - Ending.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
