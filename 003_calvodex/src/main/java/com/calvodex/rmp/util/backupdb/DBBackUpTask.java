/*
 * Lets the task engine run DBUtil.executeDBBackupOperation, with start and completion logged to
 * the virtual log. Any exception is rethrown as a TaskExecutionException with the original
 * exception as its cause. stopTask is empty, so a running backup is never interrupted.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;

import java.util.Date;

/**
 * Scheduled task that runs a database backup; failures are printed and reported to the task
 * engine.
 */
public class DBBackUpTask implements Task 
{
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		LogWriter.virtual.info("API called: DBBackUpTask.executeTask() on "+ new Date().toString());
		try
		{
			DBUtil.executeDBBackupOperation();
			LogWriter.virtual.info("executeDBBackupOperation() completed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			TaskExecutionException tee = new TaskExecutionException(e.getMessage());
			tee.initCause(e);
			throw tee;
		}

	}
	@Override
	public void stopTask() throws TaskExecutionException 
	{

	}
}
