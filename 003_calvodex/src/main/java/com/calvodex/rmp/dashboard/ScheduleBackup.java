/*
 * Runs as a scheduled task-engine job: it reads the domain id and pause flag from the task's
 * default inputs and, unless paused, starts a backup for that domain on a new thread under the
 * scheduler's executor name, then returns without waiting for it.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationExecutor;

import java.util.Iterator;

public class ScheduleBackup implements Task {

    /**
     * Holds the domain id read from the task inputs; it stays -1 when no domainId input is
     * present, and the backup thread reads this field when it runs.
     */
    long domainId = -1;

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Iterator<Row> iter = taskContext.getDefaultTaskInputs();
            taskContext.getTaskRow();
            // Defaults to paused, so a task without an isPaused input starts no backup;
            // Boolean.valueOf treats any text other than true, ignoring case, as false, which
            // means not paused.
            boolean isPaused = true;
            while (iter.hasNext()) {
                Row row = iter.next();
                String varName = (String) row.get("VARIABLE_NAME");
                switch (varName) {
                    case "domainId":
                        domainId = Long.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                    case "isPaused":
                        isPaused = Boolean.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                    default:
                        //Using default value
                        break;
                }
            }
            if (!isPaused) {
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            // The data-migration check runs before the backup on the same thread,
                            // so the backup waits for it; an exception from either is logged and
                            // ends the thread.
                            BackupUtil.checkForDataMigration();
                            LogWriter.backup.info("from schedulebackup");
                            BackupInitiator.doBackup(domainId, OperationExecutor.getExecutor(OperationExecutor.Scheduler), false);
                        } catch (Exception e) {
                             LogWriter.backup.severe(e+LogWriter.getStackTrace(e));
                        }
                    }
                };
                thread.start();
            }

        } catch (Exception e) {
             LogWriter.backup.severe(e+LogWriter.getStackTrace(e));
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
