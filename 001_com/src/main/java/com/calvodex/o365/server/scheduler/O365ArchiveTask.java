/*
 * Scheduled task that starts archiving through ArchiveUtil.startArchive, with a log line before
 * and after.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.archive.ArchiveUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ArchiveTask implements Task{
    private static Logger logger = Logger.getLogger("O365Logger");

    public O365ArchiveTask()
    {
    }

    public void executeTask( TaskContext taskContext ) {
        // The end line is logged only when archiving returns normally; any exception is printed
        // and swallowed.
        try{
            logger.log(Level.INFO,"O365ArchiveTask begins");
            ArchiveUtil.startArchive();
            logger.log(Level.INFO,"O365ArchiveTask ends");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stopTask() {
    }

}
