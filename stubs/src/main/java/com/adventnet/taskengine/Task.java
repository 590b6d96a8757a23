// Stand-in for the application framework's task engine Task (not served by any registry): the
// interface of the classes that the scheduler runs when their schedule is due.
package com.adventnet.taskengine;

public interface Task {

    /**
     * Does the task's work for one run of its schedule.
     */
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    /**
     * Asks a running task to stop; called when the scheduler shuts down.
     */
    void stopTask() throws TaskExecutionException;
}
