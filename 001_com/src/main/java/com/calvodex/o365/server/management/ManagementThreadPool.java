/*
 * Keeps an in-memory registry of live management tasks next to the native execution queue.
 * addTaskToQueue builds a task, registers it here and hands it to the queue. removeTaskFromQueue
 * cancels a task that is still queued, or asks a running task's handler to stop.
 * removeFinishedTasks drops tasks whose worker thread has terminated.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.powershell.AbstractOperationHandler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagementThreadPool {
    /**
     * A synchronized list makes each single call atomic, but iterating over it needs the list's
     * own lock, which both removal methods take.
     */
    public static List<ManagementTask> tasks = Collections.synchronizedList(new ArrayList<>());
    public static Logger logger = Logger.getLogger("Thread Pool Logger");

    public static ManagementTask addTaskToQueue(JSONObject taskInfo) throws Exception{
        // When IS_AUTOMATION is absent, optBoolean gives false and a plain ManagementTask is
        // built.
        ManagementTask task = taskInfo.optBoolean("IS_AUTOMATION") ? new AutomationMgmtTask(taskInfo) : new ManagementTask(taskInfo);
        tasks.add(task);
        NativeExecutionQueue.getInstance().addToQueue(task);
        return task;
    }

    public static void removeTaskFromQueue(Long taskExecutionId) {
        synchronized (tasks) {
            Iterator<ManagementTask> itr = tasks.iterator();
            while (itr.hasNext()) {
                ManagementTask task = itr.next();
                if (task.taskExecutionId.equals(taskExecutionId)) {
                    // If the queue still held the task, it is dropped here and marked stopped.
                    // Otherwise its handler thread is told to stop, and the task stays listed
                    // until removeFinishedTasks sees the thread terminate.
                    if (NativeExecutionQueue.getInstance().removeFromQueue(task)) {
                        itr.remove();
                        TaskStatusHandler.stopTask(taskExecutionId);
                        return;
                    }
                    ((AbstractOperationHandler)task.executingThread).stopTask();
                }
            }
        }
    }

    public static void removeFinishedTasks() {
        synchronized (tasks) {
            Iterator<ManagementTask> itr = tasks.iterator();
            while (itr.hasNext()) {
                ManagementTask report = itr.next();
                // A task whose thread has not been created yet (still waiting in the queue) is
                // kept.
                if (report.executingThread != null && report.executingThread.getState() == Thread.State.TERMINATED) {
                    itr.remove();
                }
            }
        }
    }
}
