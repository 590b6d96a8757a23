/*
 * A task-engine job that makes two static calls in a fixed order, keeps no state of its own and
 * has an empty stopTask.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.calvodex.o365.server.common.TabHandler;

/**
 * Runs the disk space alert check and clears old search data.
 */
public class DiskSpaceAlertTask implements Task {

    /**
     * Nothing is caught here: if the disk space check throws, the search-data cleanup is skipped
     * and the exception reaches the task engine.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		DiskSpaceAlertHandler.executeDiskSpaceTask();
		TabHandler.deleteOldSearchData();
	}
    
    public void stopTask() throws TaskExecutionException {
	}
}
