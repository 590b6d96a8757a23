/*
 * Lists the kinds of backup run, from sync to full backup.
 */
package com.calvodex.rmp.constants;

public enum BackupType {
	Sync, OuSync, InitBackup, FilterChange, OuRename, Fullbackup,DeletedGpoBackup, DCchangeFullBackup
}
