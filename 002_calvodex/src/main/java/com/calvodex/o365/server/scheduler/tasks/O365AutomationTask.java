/*
 * A task-engine job that runs the automation bound to the firing schedule through
 * AutomationExecutor.runTaskByScheduleId; runNow makes the same call on demand for a given
 * schedule id.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.automation.AutomationExecutor;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365AutomationTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Unlike executeTask, this rethrows failures, as a new Exception carrying only the message, so
     * the original type and stack are not attached as a cause.
     */
    public static void runNow(Long scheduleId) throws Exception {
        try {
            AutomationExecutor.runTaskByScheduleId(scheduleId);
        }catch
        (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "O365AutomationTask- Starting Time : {0}", new Date());
        Long scheduleId = taskContext.getScheduleID();

        // Failures are printed and swallowed, so the scheduler sees a normal finish and the
        // Submitted line is logged either way.
        try {
            AutomationExecutor.runTaskByScheduleId(scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "O365AutomationTask- Submitted Schedule ID: {0}", scheduleId);


    }

    public void stopTask() throws TaskExecutionException {

    }
}
