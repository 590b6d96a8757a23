/*
 * A task-engine job that runs the content search profile bound to the firing schedule through
 * SecurityHandler.runContentProfile; runNow makes the same call directly for a given schedule id.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.security.SecurityHandler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ContentSearchTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Logs the failure, then rethrows it as a plain Exception with only the message, so callers
     * lose the original exception type and cause.
     */
    public static void runNow(Long scheduleId) throws Exception {
        try {
            SecurityHandler.runContentProfile(scheduleId);
        } catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "O365ContentSearchTask- Starting Time : {0}", new Date());
        Long scheduleId = taskContext.getScheduleID();
        // Errors are logged and swallowed, so the task engine records a normal finish and the
        // Submitted line is written even after a failure.
        try {
            SecurityHandler.runContentProfile(scheduleId);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        logger.log(Level.INFO, "O365ContentSearchTask- Submitted Schedule ID: {0}", scheduleId);
    }

    public void stopTask() throws TaskExecutionException {

    }

}
