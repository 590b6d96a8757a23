/*
 * A task-engine job that resumes the automation timer tied to the firing schedule through
 * AutomationExecutor.resumeTimer; runNow does the same for a given schedule id.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.automation.AutomationExecutor;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365FlowTimerTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    	logger.log(Level.INFO, "ADSFlowTimerTask - Starting Time : {0}", new Date());
    	// Any failure, including one while reading the schedule id, is logged and swallowed, so
    	// the ending line is always written.
    	try {
    		Long scheduleId = taskContext.getScheduleID();
    		AutomationExecutor.resumeTimer(scheduleId);
    	} catch (Exception e) {
    		logger.log(Level.INFO, e.getMessage(), e);

    	}
    	logger.log(Level.INFO, "ADSFlowTimerTask - Ending Time : {0}", new Date());

    }

    public static void  runNow(Long scheduleId) throws Exception {
    	try{
    		AutomationExecutor.resumeTimer(scheduleId);
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,e.getMessage(),e);
            throw new Exception(e.getMessage());
    	}
    }

    public void stopTask() throws TaskExecutionException {
    
    }

}
