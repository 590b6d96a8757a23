/*
 * Backs up a domain's custom attributes, then merges any later backup into the first one. The
 * constructor checks whether the domain has custom sync filters and, if so, prepares a BackupImpl.
 * backupCustomAttributes runs that backup on a separate thread and waits for it to finish.
 * finalSyncObjectsUpdate is called with a finished backup. On the first call it records that
 * backup's operation ID and count, and on later calls it merges the new backup into the recorded
 * one. A static set shared by all instances lets only one custom-attribute backup per domain start
 * at a time.
 */
package com.calvodex.rmp.settings.customattributes;

import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.DataStoreType;

import java.util.HashSet;
import java.util.Properties;

public class CustomAttributesBackup {
	Long domainId;
	Properties domainSettings;
	public boolean hasBackup;
	public boolean hasPreviousBackup;
	public boolean hasCount;
	public Long customAttrBackupId;
	private boolean hasBackupOnMerge;
	public BackupImpl backupImpl;
	/**
	 * Holds the IDs of domains whose custom-attribute backup has started. Access is guarded by
	 * synchronizing on the set itself.
	 */
	public static HashSet<Long> isCustomAttrBackingUp = new HashSet<Long>();

	public CustomAttributesBackup() {
		hasBackup = false;
		hasPreviousBackup = false;
	}
	
	/**
	 * 1. check whether custom attributes are configured for sync
	 * 2. prepare the backup if they are
	 */
	public CustomAttributesBackup(Long domainId, Properties domainSettings, BackupType backupType, String initiator) {
		this.domainId = domainId;
		this.hasPreviousBackup = false;
		this.domainSettings = domainSettings;
		preBackupCustomAttributes(backupType, initiator);
	}
	private boolean preBackupCustomAttributes(BackupType backupType, String initiator) {
		//pre updates for Backup initiation
		try {
			// When no sync filter with this prefix exists, hasBackup stays false, no BackupImpl is
			// built, and backupCustomAttributes later returns false.
			hasBackup = ADSyncObjectsConfig.hasSyncFilter("custom_", domainId);
			if(!hasBackup) {
				return false;
			}
			this.backupImpl = new BackupImpl(domainId, backupType, initiator, -1L, domainSettings.getProperty("DOMAIN_NAME"), this);
			return true;
		} catch (Exception e) {
			LogWriter.backup.severe("Start CustomAttr Backup Full sync Fail : " + LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	public boolean backupCustomAttributes() {
		try {
			synchronized (isCustomAttrBackingUp) {
				// The check and the add sit in one synchronized block, so two concurrent calls for
				// the same domain cannot both pass.
				if(!hasBackup || isCustomAttrBackingUp.contains(domainId)) {
					return false;
				}
				isCustomAttrBackingUp.add(domainId);
			}
			BackupInitiator backupInitiator = new BackupInitiator(backupImpl, domainSettings, SyncFilter.getCustomSyncObjects(), true);
			Thread backupThread = new Thread(backupInitiator);
			backupThread.start();
			// The operation info is published while the thread is running. The join makes this
			// method block until the backup completes.
			ClientSyncManager.update("0", DataStoreType.RecentOperationInfo.id, backupImpl.backupInfo.operationId, backupImpl.backupInfo);
			backupThread.join();
			return true;
		} catch (Exception e) {
			LogWriter.backup.severe("Start CustomAttr Backup Full sync Fail : " + LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * 1. merge two backups if previous backup exists
	 * 2. update custom attr row, latest count so far as merged
	 * 
	 */
	public int finalSyncObjectsUpdate(BackupImpl backupImplCurrent) {
		int errorCode = 0;
		try {
			//merge and update count info
			mergeBackups(backupImplCurrent);
			
			//remove task from queue
			if (hasBackup && !hasPreviousBackup) {
				synchronized (isCustomAttrBackingUp) {
					isCustomAttrBackingUp.remove(domainId);
				}
				errorCode = ADSyncAttributesConfig.updateCustomAttrRow(domainId);
	
				//delete custom attr source rows
				ADSyncObjectsConfig.deleteCustomAttrRows(domainId, domainSettings);

				// Both flags become true only when this first backup counted at least one object.
				hasBackupOnMerge = hasCount = backupImplCurrent.backupInfo.count > 0;
				
				hasPreviousBackup = true;
				hasBackup = false;
				
				customAttrBackupId = backupImplCurrent.backupInfo.operationId;
			}
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager finalSyncObjectsUpdate : " + e + LogWriter.getStackTrace(e));
		}
		return errorCode;
	}
	
	public boolean mergeBackups(BackupImpl backupImplCurrent) {
		if(hasPreviousBackup) {
			// Merges the current operation into the ID saved from the first backup.
			BackupMerger merger = new BackupMerger(domainId, backupImplCurrent.backupInfo.operationId, customAttrBackupId);

			hasCount |= (backupImplCurrent.backupInfo.count > 0);
			// hasBackupOnMerge stays true only while every backup had a positive count. For
			// example, counts 5 then 0 leave it false, while hasCount stays true.
			if (hasBackupOnMerge && backupImplCurrent.backupInfo.count > 0) {
				hasBackupOnMerge = true;
			} else {
				hasBackupOnMerge = false;
			}

			merger.startMerge();
			return true;
		}
		return false;
	}
}
