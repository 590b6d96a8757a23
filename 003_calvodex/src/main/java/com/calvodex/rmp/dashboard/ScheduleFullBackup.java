/*
 * Runs as a task-engine job that reads its default task inputs and, unless they mark the schedule
 * as paused, starts a background backup of one domain. The backup thread first calls the
 * data-migration check and then runs a scheduler-initiated backup only when the subscription test
 * passes. executeTask returns as soon as the thread starts, and errors on either thread are
 * logged, not thrown.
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
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;

import java.util.Iterator;

public class ScheduleFullBackup implements Task {
	/**
	 * Stays -1 when the inputs carry no "domainId" row, and that -1 is what reaches doBackup.
	 */
	long domainId = -1;
	@Override
	public void executeTask(TaskContext taskctx) throws TaskExecutionException {
		try{
			Iterator iter = taskctx.getDefaultTaskInputs();
			taskctx.getTaskRow();
			// Defaults to true, so no backup starts unless an "isPaused" input reads "false".
			boolean isPaused= true;
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				String varName = (String)row.get("VARIABLE_NAME");
				switch (varName) {
				case "domainId": domainId  = Long.valueOf((String) row.get("VARIABLE_VALUE")); break;
				case "isPaused": isPaused = Boolean.valueOf((String) row.get("VARIABLE_VALUE")); break;
				}
			}
			if(!isPaused) {
				Thread th1 = new Thread(){
					@Override
					public void run() {
						try{
							BackupUtil.checkForDataMigration();
							LogWriter.backup.info("from schedulefullbackup");
							// Backup proceeds when any one holds: the edition is not Free, the
							// tracked object count is within the subscribed count, or the
							// subscribed count is -1.
							if(ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal() || ProductSubscriptionInfo.trackedObjectCt <= ProductSubscriptionInfo.subscribedObjectCt || ProductSubscriptionInfo.subscribedObjectCt==-1) {
									BackupInitiator.doBackup(domainId, OperationExecutor.getExecutor(OperationExecutor.Scheduler), true);
							}
						}catch (Exception e) {
							LogWriter.backup.severe(e+LogWriter.getStackTrace(e));
						}
					}
				};
				// Not joined, so the task engine sees this run as finished before the backup ends.
				th1.start();
			}
		}catch(Exception e){
			LogWriter.backup.severe(e+LogWriter.getStackTrace(e));
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
