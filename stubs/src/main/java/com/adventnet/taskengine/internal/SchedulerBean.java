// Stand-in for the application framework's task engine SchedulerBean (not served by any registry):
// the scheduler object that BeanUtil hands out as "Scheduler", which also takes the schedule and
// the task by name.
package com.adventnet.taskengine.internal;

import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;

public class SchedulerBean extends Scheduler {

    public SchedulerBean() {
    }

    /**
     * Sets the admin status (3 enabled, 4 disabled) of the named task on the named schedule.
     */
    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int status) throws Exception {
        setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule(scheduleName),
                PersistenceUtil.getIDByNameForTask(taskName), Integer.valueOf(status));
    }
}
