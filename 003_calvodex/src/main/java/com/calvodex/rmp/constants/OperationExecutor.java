/*
 * Names who ran an operation; getExecutor turns each constant into a display label and returns
 * "Unknown" for null.
 */
package com.calvodex.rmp.constants;

public enum OperationExecutor
{
	Scheduler, DefaultAdmin,FullBackupScheduler;
	public static String getExecutor(OperationExecutor executor)
	{
		if(executor == OperationExecutor.Scheduler)
		{
			return "Scheduler";
		}
		else if(executor == OperationExecutor.DefaultAdmin)
		{
			return "Admin";
		}
		else if(executor == OperationExecutor.FullBackupScheduler)
		{
			return "FullBackup Scheduler";
		}
		else
		{
			return "Unknown";
		}
	}
}
