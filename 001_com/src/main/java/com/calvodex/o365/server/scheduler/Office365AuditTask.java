/*
 * Runs audit processing for a schedule, either when the task engine fires it or on demand through
 * runNow. Both paths pass the schedule ID to AuditHandler.executeSchedule. The scheduled path logs
 * start and end times and swallows errors, while runNow rethrows any failure.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.audit.AuditHandler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365AuditTask implements Task
{
    private static Logger logger = Logger.getLogger("O365Logger");
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
      {
        logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}", new Date());
        try {
            Long scheduleId = taskContext.getScheduleID();

            AuditHandler.executeSchedule(scheduleId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Audit Scheduler Task - Ending Time : {0}", new Date());
    }

    public static void runNow(Long scheduleId) throws Exception {

        try {
            AuditHandler.executeSchedule(scheduleId);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The rewrapped exception keeps only the original message, so callers of runNow lose
            // the exception type and stack trace.
            throw new Exception(e.getMessage());
        }
    }


    public void stopTask() throws TaskExecutionException
    {
    }

}
