// Stand-in for the application framework's TaskExecutionException (not served by any registry):
// the error a task reports when a run fails.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
