/*
 * Runs as a scheduled task. It reads a backup id from the task inputs, finds the Backup registered
 * for it in BackupCollectionManager, and queues a BackupCollector with the schedule id on the
 * shared VirtualThreadPool. Errors are logged, not thrown.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VirtualThreadPool;

import java.util.Iterator;

public class BackupTask implements Task {

	
	@SuppressWarnings("unchecked")
	public void executeTask( TaskContext taskContext ) {
		LogWriter.virtual.info("API called: BackupTask.executeTask()");
		Iterator< Row > iter;
		// Stays -1 if no matching input exists, and the lookup then fails unless -1 was
		// registered.
		long backupId = -1;
		Backup backup = null;
		try {
			iter = taskContext.getDefaultTaskInputs();
			long scheduleId = taskContext.getScheduleID();
			
			// The three variable names are matched ignoring case and parsed alike; if more than
			// one is present, the last one read wins. A non-numeric value throws
			// NumberFormatException, which is logged.
			while(iter.hasNext()){
				
				Row row = iter.next();
				String varName = (String) row.get("VARIABLE_NAME");
				
				if(varName.equalsIgnoreCase("backupIdIB")){
					
					backupId 	= Long.valueOf( (String) row.get("VARIABLE_VALUE") );
				}
				else if(varName.equalsIgnoreCase("backupIdFB")){
					
					backupId 	= Long.valueOf( (String) row.get("VARIABLE_VALUE") );
				}
				else if(varName.equalsIgnoreCase("backupIdHC")){
					
					backupId 	= Long.valueOf( (String) row.get("VARIABLE_VALUE") );
				}
			}
			
			backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			if( backup == null ){
				
				LogWriter.virtual.severe("BackupTask : No Such Backup Object");
				return;
			}
			LogWriter.virtual.severe("backup Object backupId "+backup.getBackupId());
			
			VirtualThreadPool threadPool = VirtualThreadPool.getInstance();
            
            LogWriter.virtual.severe("Thread Pool Queue Size "+ threadPool.getQueueSize());
            
			BackupCollector backupCollector = new BackupCollector(backup,scheduleId);
			
			// Only queues the collector; the backup runs on a pool thread after this method
			// returns.
			threadPool.runTask(backupCollector);
			LogWriter.virtual.severe("New BackupTask : Schedule ID :" + scheduleId + "  Backup ID : " + backupId);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("New Backup Task Error");
		}		
	}

	/**
	 * Only logs; it does nothing to a collector already queued or running.
	 */
	public void stopTask() {
		LogWriter.virtual.info("API called: BackupTask.stopTask()");
	}
}
