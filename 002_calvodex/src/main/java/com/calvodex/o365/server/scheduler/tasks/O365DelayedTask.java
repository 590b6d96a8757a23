/*
 * A task-engine job that retries the delayed operation tied to the firing schedule through
 * DelayTaskUtil.retryDelayedTask; runNow makes the same retry on demand for a given schedule id.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.management.DelayTaskUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365DelayedTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static void runNow(Long scheduleId) throws Exception {
        try {
            DelayTaskUtil.retryDelayedTask(scheduleId);
        } catch (Exception e) {
            // Only the schedule id is logged before the exception is rethrown as a plain Exception
            // holding just its message.
            logger.log(Level.INFO, "O365DelayedTask- Submitted Schedule ID: {0}", scheduleId);
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "O365DelayedTask- Starting Time : {0}", new Date());
        Long scheduleId = taskContext.getScheduleID();
        // Failures are printed to standard error and not rethrown, so the scheduler treats the run
        // as finished and the Submitted line is still logged.
        try {
            DelayTaskUtil.retryDelayedTask(scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "O365DelayedTask- Submitted Schedule ID: {0}", scheduleId);


    }

    public void stopTask() throws TaskExecutionException {

    }

}
