package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task class which implements the interface functions of Task.java to execute the task
 */

public class ScheduleReportsTask implements Task{

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Executes the schedule immediately.
     * @param scheduleId - id of the schedule
     * @throws Exception
     */
    public static void runNow(Long scheduleId) throws Exception{
        // Manual run omits the audit id, unlike the task-engine path, and lets exceptions reach
        // the caller.
        ScheduleHandler.executeSchedule(scheduleId);
    }

    @Override
    public void stopTask() {

    }


    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "Scheduler Task - Starting Time : {0}",System.currentTimeMillis());
        try {
            // The audit row from the task context ties this run to the engine's audit record.
            ScheduleHandler.executeSchedule(taskContext.getScheduleID(),(Long)taskContext.getAuditRow().get("AUDIT_ID"));
        } catch (Exception e) {
            // Errors are logged as severe but swallowed, so the engine always sees the task as
            // completed.
            logger.log(Level.SEVERE, "Error schedule Automatic for ScheduleId :" + taskContext.getScheduleID(), e);
        }
        logger.log(Level.INFO, "Scheduler Task - Ending Time : {0}",System.currentTimeMillis());
    }

}
