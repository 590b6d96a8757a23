/*
 * Task-engine entry point that starts the archive run and logs its start and end; any exception is
 * logged at INFO and swallowed, so the engine never sees this task fail.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.archive.ArchiveUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ArchiveTask implements Task
{
    private static Logger logger = Logger.getLogger("O365Logger");
    public void executeTask(TaskContext taskContext) {
        try {
            logger.log(Level.INFO,"O365ArchiveTask begins");
            ArchiveUtil.startArchive();
            logger.log(Level.INFO,"O365ArchiveTask ends");
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    public void stopTask() {

    }
}
