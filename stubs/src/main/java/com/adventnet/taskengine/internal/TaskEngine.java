// Part of the stand-in for the application framework's task engine (not served by any registry):
// runs the schedules kept in the task-engine tables. A timer thread looks at Task_Input for runs
// whose SCHEDULE_TIME has come (of enabled schedules), moves each on to its next time from its
// Calendar or Periodic row, and hands the run to a pool of worker threads that create the task
// class named in TaskEngine_Task and call its executeTask.
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs due schedules on daemon threads after start(); before it and after stop(), wakeUp() does
 * nothing. Each poll asks TaskEngineStore for due runs, skips those already in running or recorded
 * in done with the same time, and dispatches the rest. Dispatching writes the next SCHEDULE_TIME
 * (or null for a one-time run) before the task runs, so a failing task is not run again at the
 * same time. The next poll comes after the pollMillis default or sooner, when a stored run is due
 * earlier. stop() calls stopTask on each running task, then waits up to 30 seconds for the
 * workers.
 */
public final class TaskEngine {

    private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());

    private static final TaskEngine INSTANCE = new TaskEngine();

    /** Longest wait between two looks at the tables (system property taskengine.poll.seconds). */
    private final long pollMillis = Long.getLong("taskengine.poll.seconds", 15L) * 1000L;

    /** Worker threads (system property taskengine.threads). */
    private final int workerCount = Integer.getInteger("taskengine.threads", 8);

    /** A run later than this (server down) is skipped when its schedule skips missed runs. */
    private static final long MISSED_AFTER_MILLIS = 2 * 60_000L;

    private ScheduledExecutorService timer;
    private ExecutorService workers;
    private ScheduledFuture<?> nextPoll;

    /** Task_Input INSTANCE_ID of the runs in progress, with their task objects. */
    private final Map<Long, Task> running = new ConcurrentHashMap<>();

    /**
     * One-time runs that are done and whose row could not be cleared of its time: INSTANCE_ID to
     * that SCHEDULE_TIME, so they are not run again.
     */
    private final Map<Long, Long> done = new ConcurrentHashMap<>();

    private TaskEngine() {
    }

    public static TaskEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Starts looking for due runs; a second call does nothing.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(threads("TaskEngine-Timer"));
        workers = Executors.newFixedThreadPool(workerCount, threads("TaskEngine-Worker"));
        LOGGER.log(Level.INFO, "Task engine started: {0} workers, looking at the schedules at least every {1} s",
                new Object[] {workerCount, pollMillis / 1000});
        armPoll(0);
    }

    /**
     * Stops looking for runs, asks the running tasks to stop and waits a little for them.
     */
    public void stop() {
        ScheduledExecutorService t;
        ExecutorService w;
        synchronized (this) {
            t = timer;
            w = workers;
            timer = null;
            workers = null;
            nextPoll = null;
        }
        if (t == null) {
            return;
        }
        t.shutdownNow();
        for (Map.Entry<Long, Task> entry : running.entrySet()) {
            try {
                entry.getValue().stopTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Task of run " + entry.getKey() + " did not stop", e);
            }
        }
        w.shutdown();
        try {
            if (!w.awaitTermination(30, TimeUnit.SECONDS)) {
                w.shutdownNow();
            }
        } catch (InterruptedException e) {
            w.shutdownNow();
            Thread.currentThread().interrupt();
        }
        LOGGER.info("Task engine stopped");
    }

    /**
     * Looks at the schedules now (after a schedule was added, changed or enabled).
     */
    public synchronized void wakeUp() {
        if (timer != null) {
            armPoll(0);
        }
    }

    private synchronized void armPoll(long delayMillis) {
        if (timer == null) {
            return;
        }
        if (nextPoll != null) {
            nextPoll.cancel(false);
        }
        nextPoll = timer.schedule(this::poll, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
    }

    private void poll() {
        long delay = pollMillis;
        try {
            long now = System.currentTimeMillis();
            TaskEngineStore store = TaskEngineStore.getInstance();
            for (TaskEngineStore.DueRun run : store.findDueRuns(now)) {
                if (running.containsKey(run.instanceId) || Long.valueOf(run.scheduleTime).equals(done.get(run.instanceId))) {
                    continue;
                }
                dispatch(store, run, now);
            }
            Long earliest = store.findEarliestRunAfter(System.currentTimeMillis());
            if (earliest != null) {
                delay = Math.min(pollMillis, earliest - System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the schedules", e);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error while looking at the schedules", t);
        }
        armPoll(delay);
    }

    /**
     * Moves the schedule on to its next run, then runs this one (unless it was missed and is to be
     * skipped).
     */
    private void dispatch(TaskEngineStore store, TaskEngineStore.DueRun run, long now) throws Exception {
        Map<String, Object> calendar = store.findTimingRow("Calendar", run.scheduleId);
        Map<String, Object> periodic = store.findTimingRow("Periodic", run.scheduleId);
        if (run.skipMissed && now - run.scheduleTime > MISSED_AFTER_MILLIS) {
            long next = ScheduleUtil.calculateNextScheduleTime(calendar, periodic, now, true);
            if (next > 0) {
                store.setScheduleTime(run.instanceId, next);
                LOGGER.log(Level.INFO, "Schedule {0}: the run of {1} was missed and is skipped; next run {2}",
                        new Object[] {run.scheduleId, new java.util.Date(run.scheduleTime), new java.util.Date(next)});
                return;
            }
        }
        long next = ScheduleUtil.calculateNextScheduleTime(calendar, periodic, run.scheduleTime + 1, true);
        Long nextTime = next > 0 ? next : null;
        try {
            store.setScheduleTime(run.instanceId, nextTime);
        } catch (Exception e) {
            if (nextTime != null) {
                throw e;
            }
            LOGGER.log(Level.FINE, "Cannot clear the time of a finished one-time run", e);
            done.put(run.instanceId, run.scheduleTime);
        }
        if (run.className == null || run.className.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Schedule {0}: task {1} has no class (TaskEngine_Task.CLASS_NAME); run not made",
                    new Object[] {run.scheduleId, run.taskId});
            return;
        }
        Task task = createTask(run.className);
        if (task == null) {
            return;
        }
        running.put(run.instanceId, task);
        ExecutorService w;
        synchronized (this) {
            w = workers;
        }
        if (w == null) {
            running.remove(run.instanceId);
            return;
        }
        w.execute(() -> execute(run, task));
    }

    private static Task createTask(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className.trim(), true, loader != null ? loader : TaskEngine.class.getClassLoader());
            return (Task) c.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.SEVERE, "Cannot create the task " + className, e);
            return null;
        }
    }

    private void execute(TaskEngineStore.DueRun run, Task task) {
        TaskEngineStore store = TaskEngineStore.getInstance();
        long start = System.currentTimeMillis();
        Long auditId = run.audit ? store.startAudit(run.scheduleId, run.taskId, start) : null;
        String status = "SUCCESS";
        TaskContext context = null;
        try {
            context = new TaskContext(run.scheduleId, run.instanceId, taskRow(run.taskId), auditRow(auditId), defaultInputs(run.instanceId));
            LOGGER.log(Level.INFO, "Schedule {0}: running {1} ({2})", new Object[] {run.scheduleId, run.taskName, run.className});
            task.executeTask(context);
        } catch (TaskExecutionException e) {
            status = "FAILED";
            if (context != null && context.getAuditStatusMessage() == null) {
                context.setAuditStatusMessage(e.getMessage());
            }
            LOGGER.log(Level.WARNING, "Schedule " + run.scheduleId + ": task " + run.taskName + " failed", e);
        } catch (Throwable t) {
            status = "FAILED";
            if (context != null && context.getAuditStatusMessage() == null) {
                context.setAuditStatusMessage(String.valueOf(t));
            }
            LOGGER.log(Level.SEVERE, "Schedule " + run.scheduleId + ": task " + run.taskName + " failed", t);
        } finally {
            running.remove(run.instanceId);
            if (auditId != null) {
                store.finishAudit(auditId, System.currentTimeMillis(), status, context == null ? null : context.getAuditStatusMessage());
            }
        }
    }

    private static Row taskRow(Long taskId) throws Exception {
        if (taskId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
        return dobj.getFirstRow("TaskEngine_Task");
    }

    private static Row auditRow(Long auditId) throws Exception {
        if (auditId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
        return dobj.getFirstRow("Schedule_Audit");
    }

    private static List<Row> defaultInputs(long instanceId) throws Exception {
        DataObject dobj = DataAccess.get("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        List<Row> rows = new ArrayList<>();
        Iterator<Row> it = dobj.getRows("Default_Task_Input");
        while (it.hasNext()) {
            rows.add(it.next());
        }
        return rows;
    }

    private static ThreadFactory threads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
