package com.calvodex.ads.fw.db.backup;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the schedule AutomaticDBBackupSchedule (AutoBackupHandler.setScheduleTime): each run
 * backs up the database with the configuration saved in the schedule's task inputs.
 */
public class AutomaticDBBackupTask implements Task {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Automatic database backup started");
        AutoBackupHandler.doBackup();
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
