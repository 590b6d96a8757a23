// Stand-in for the application framework's task engine Scheduler (not served by any registry):
// puts a task on a schedule (its Task_Input and Scheduled_Task rows, with the first run time),
// moves a changed schedule to its new next run, enables and disables scheduled tasks, removes
// schedules, and starts and stops the engine that runs them (internal.TaskEngine).
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.TaskEngine;
import com.adventnet.taskengine.internal.TaskEngineStore;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    /** ADMIN_STATUS of an enabled scheduled task. */
    public static final int ENABLED = TaskEngineStore.ENABLED;

    /** ADMIN_STATUS of a disabled scheduled task. */
    public static final int DISABLED = 4;

    /**
     * Starts running the scheduled tasks: the host calls this once the database is up.
     */
    public static void startScheduler() {
        TaskEngine.getInstance().start();
    }

    /**
     * Stops running scheduled tasks; the running ones are asked to stop.
     */
    public static void stopScheduler() {
        TaskEngine.getInstance().stop();
    }

    /**
     * Puts the task on the schedule, both named. taskInputDO holds the run's Task_Input row (and its
     * Default_Task_Input rows); its schedule, task and first run time are filled in here, the
     * Scheduled_Task row (enabled) is added when the schedule has none for the task, and all is
     * written.
     */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception {
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        Long taskId = PersistenceUtil.getIDByNameForTask(taskName);
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        DataObject dobj = taskInputDO != null ? taskInputDO : persistence.constructDataObject();
        Row taskInput = dobj.getFirstRow("Task_Input");
        if (taskInput == null) {
            taskInput = new Row("Task_Input");
            dobj.addRow(taskInput);
        }
        taskInput.set("SCHEDULE_ID", scheduleId);
        taskInput.set("TASK_ID", taskId);
        long next = nextRun(scheduleId, -1L);
        taskInput.set("SCHEDULE_TIME", next > 0 ? new Timestamp(next) : null);

        Criteria onSchedule = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
                .and(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
        if (persistence.get("Scheduled_Task", onSchedule).isEmpty()) {
            Row scheduled = new Row("Scheduled_Task");
            scheduled.set("SCHEDULE_ID", scheduleId);
            scheduled.set("TASK_ID", taskId);
            scheduled.set("ADMIN_STATUS", ENABLED);
            setIfPresent(scheduled, "AUDIT_FLAG", Boolean.TRUE);
            setIfPresent(scheduled, "SKIP_MISSED_SCHEDULE", Boolean.TRUE);
            setIfPresent(scheduled, "TRANSACTION_TIME", -1);
            dobj.addRow(scheduled);
        }
        persistence.update(dobj);
        LOGGER.log(Level.INFO, "Task {0} scheduled on {1} (id {2}); first run {3}",
                new Object[] {taskName, scheduleName, scheduleId, next > 0 ? new Timestamp(next) : "none"});
        TaskEngine.getInstance().wakeUp();
    }

    /**
     * Writes the changes of the schedule's data object (Schedule row and its Calendar or Periodic
     * row) and moves the schedule's runs to the next time of the timing as it now stands.
     */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        Row schedule = scheduleDO.getFirstRow("Schedule");
        if (schedule == null) {
            throw new DataAccessException("The data object holds no Schedule row");
        }
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        persistence.update(scheduleDO);
        long scheduleId = ((Number) schedule.get("SCHEDULE_ID")).longValue();
        reschedule(scheduleId);
        TaskEngine.getInstance().wakeUp();
    }

    /**
     * Removes the schedule with its scheduled tasks, task inputs and timing; a run in progress
     * finishes.
     */
    public void removeSchedule(long scheduleId) throws Exception {
        int removed = TaskEngineStore.getInstance().deleteSchedule(scheduleId);
        LOGGER.log(Level.INFO, "Schedule {0} removed ({1} row)", new Object[] {scheduleId, removed});
    }

    /**
     * Sets the admin status (3 enabled, 4 disabled) of the task on the schedule. An enabled
     * schedule whose next run has passed meanwhile is moved to its next time from now.
     */
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, Integer status) throws Exception {
        int changed = TaskEngineStore.getInstance().setAdminStatus(scheduleId, taskId, status);
        if (changed == 0) {
            throw new DataAccessException("Task " + taskId + " is not on schedule " + scheduleId);
        }
        if (status == ENABLED) {
            long now = System.currentTimeMillis();
            for (Map.Entry<Long, Long> input : TaskEngineStore.getInstance().findTaskInputs(scheduleId).entrySet()) {
                if (input.getValue() == null || input.getValue() < now) {
                    long next = nextRun(scheduleId, now);
                    TaskEngineStore.getInstance().setScheduleTime(input.getKey(), next > 0 ? next : null);
                }
            }
            TaskEngine.getInstance().wakeUp();
        }
    }

    /** Moves every run of the schedule to its next time from now. */
    protected void reschedule(long scheduleId) throws Exception {
        long next = nextRun(scheduleId, -1L);
        for (Long instanceId : TaskEngineStore.getInstance().findTaskInputs(scheduleId).keySet()) {
            TaskEngineStore.getInstance().setScheduleTime(instanceId, next > 0 ? next : null);
        }
    }

    /** The schedule's first run at or after fromTime (now when negative) and not before now; -1 for none. */
    protected long nextRun(long scheduleId, long fromTime) throws Exception {
        TaskEngineStore store = TaskEngineStore.getInstance();
        return ScheduleUtil.calculateNextScheduleTime(store.findTimingRow("Calendar", scheduleId),
                store.findTimingRow("Periodic", scheduleId), fromTime, true);
    }

    private static void setIfPresent(Row row, String column, Object value) {
        if (row.findColumn(column) > 0) {
            row.set(column, value);
        }
    }
}
