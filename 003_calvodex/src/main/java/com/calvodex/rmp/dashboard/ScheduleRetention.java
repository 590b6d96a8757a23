package com.calvodex.rmp.dashboard;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class ScheduleRetention implements Task {
	
    private static final Object RETENTION_JOB_LOCK = new Object();
    private static boolean isRetentionOperationRunning = false;

    public ScheduleRetention() {

    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Reads the static flag shared by all instances, so callers need no task reference.
     */
    public static boolean isRetentionSchedulerRunning() {
        return isRetentionOperationRunning;
    }
}
