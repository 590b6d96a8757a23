package com.calvodex.ads.fw.db.backup;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Scheduled task "AutomaticDBBackupTask" of the schedule AutomaticDBBackupSchedule that
 * AutoBackupHandler sets up: runs the backup with the configuration saved in the schedule's
 * task input.
 */
public class AutomaticDBBackupTask implements Task {

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        AutoBackupHandler.doBackup();
    }

    public void stopTask() throws TaskExecutionException {
    }
}
