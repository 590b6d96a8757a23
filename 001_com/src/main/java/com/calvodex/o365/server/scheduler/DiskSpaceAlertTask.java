/*
 * Scheduled task that hands each run to DiskSpaceAlertHandler.executeDiskSpaceTask and keeps no
 * state of its own.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;

public class DiskSpaceAlertTask implements Task{
    public DiskSpaceAlertTask() {
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // There is no try block here, so unchecked exceptions from the handler leave executeTask.
        DiskSpaceAlertHandler.executeDiskSpaceTask();
    }

    public void stopTask() throws TaskExecutionException {
    }
}
