// Stand-in for the application framework's task engine SchedulerBean (not served by any registry):
// the scheduler object that BeanUtil hands out as "Scheduler", which also takes the schedule and
// the task by name.
package com.adventnet.taskengine.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.taskengine.Scheduler;

public class SchedulerBean extends Scheduler {

    public SchedulerBean() {
    }

    /**
     * Sets the admin status (3 enabled, 4 disabled) of the named task on the named schedule.
     */
    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int status) throws Exception {
        TaskEngineStore store = TaskEngineStore.getInstance();
        Long scheduleId = store.findIdByName("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", scheduleName);
        if (scheduleId == null) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        Long taskId = store.findIdByName("TaskEngine_Task", "TASK_ID", "TASK_NAME", taskName);
        if (taskId == null) {
            throw new DataAccessException("No task named " + taskName);
        }
        setScheduledTaskAdminStatus(scheduleId, taskId, Integer.valueOf(status));
    }
}
