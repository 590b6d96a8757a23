/*
 * Lists the kinds of operation the code distinguishes, from backup to retention.
 */
package com.calvodex.rmp.constants;

public enum OperationType
{
	Backup, Restore, Rollback, Recycle, Revert, FullBackup, Retention
}
