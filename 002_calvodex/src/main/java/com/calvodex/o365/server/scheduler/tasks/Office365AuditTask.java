/*
 * Runs an audit schedule through AuditHandler.executeSchedule in one of two ways. The task engine
 * calls executeTask, which takes the schedule id from its TaskContext, logs any failure and
 * returns normally. Callers can instead use runNow, which logs a failure and then throws it on.
 * Start and end times are logged around the engine run.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.audit.AuditHandler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365AuditTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}",new Date());
        try {
            Long scheduleId = taskContext.getScheduleID();
            AuditHandler.executeSchedule(scheduleId);
        }
        catch(Exception ex){
            // A failure is only logged, so the engine sees a normal return and the ending time is
            // still logged.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "Audit Scheduler Task - Ending Time : {0}",new Date());
    }

    public static void runNow(Long scheduleId) throws Exception{
        try {
            AuditHandler.executeSchedule(scheduleId);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // The new Exception carries only the original message, so callers get the text without
            // the original cause attached.
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
