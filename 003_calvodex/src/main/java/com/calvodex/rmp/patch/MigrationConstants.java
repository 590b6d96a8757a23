/*
 * Enumerates migration steps, each carrying one number both as an int id and as a Long value, and
 * maps a Long back to its id by scanning the constants in declaration order.
 */
package com.calvodex.rmp.patch;

/**
 * Migration Constant list. 
 */
public enum MigrationConstants {
	DataMigration (0),
	RemoveDuplicates (1),
	UpdateDCs (2),
	UpdateAgentDetails (3),
	createGPLinkAttributesTable (4),
	UpdateGPLinkChanges (5),
	DeleteGPOSynResult (6),
	UpdateSyncObjects (7),
	updateCorrectSyncStatus (8),
	addADSyncObjAttributes (9),
	removeDcChangeDuplicates (10),
	deleteDNSCookieAndRefreshOU (11),
	addSyncObjects (12),
	addDefaultMailNotification (13),
	setLicenseTypeForDCs (14),
	updateServersAndRepoDetails (15),
	addnewSyncObjects (16),
	refreshOUs (17),
	defaultEnvironment (18),
	updateRepositoryId (19),
	updateIsoFlag (20),
	performFailedMigrations (21),
	updateUnconfiguredServers (22),
	updateGPOErrors (23),
	updateForestDnsZones (24),
	/**
	 * The numbering skips 25, so getIntValue(25L) finds no constant.
	 */
	fillFullBackupInfoTable(26),
	deleteSyncCookie(27),
	addobjectNameColumn(28),
	fillObjectName(29),
	initiateFullBackups(30),
	refreshMailboxes(31),
	setExcludedFolderIDsForExistingBackupSchedules(32),
	updateExistingMailNotificationData(33),
	elasticsearchSchemaChangesForExistingIndices(34),
	setMailboxRefreshStatusFlag(35),
	updateGuidsForExistingMailboxes(36),
	updateOffice365RepositoryDetails(37),
	discoveryExchangeOrganization(38),
	updateExistingDatabaseBackupsStatus(39),
	updateCustomAttributes(40),
	updateBackupAttributes(41),
	RemoveLinkIdRelation(42),
	updateDefaultESNodeDetails(43),
	updateRoutingAllocation(44),
	addPreferenceDataColumn(45),
	updateBackupSettings(46),
	updateFolderCountToNull(47),
	updateGPOName(48),
	UniversalGroupDetails(49),
	/**
	 * Start and Finish reuse 0 and 1, so a lookup of those numbers stops at DataMigration or
	 * RemoveDuplicates, which are declared earlier and give the same id.
	 */
	Start (00),
	Finish (1);
	
	public Long value;
	
	public int id;
	
	/**
	 * Both fields come from the same argument, so they always match.
	 */
	private MigrationConstants(int i) {
		id = i;
		value = (long) i;
	}
	
	public static int getIntValue (Long maskValue) {
		Integer i = 0;
		for ( i = 0; i < MigrationConstants.values().length; i++) {
			// Since id equals value, a found number comes back unchanged, e.g. 7L returns 7; a
			// null maskValue throws NullPointerException here.
			if (MigrationConstants.values()[i].value.longValue() == maskValue.longValue()) {
				return MigrationConstants.values()[i].id;
			}
		}
		// Returned when no constant carries maskValue.
		return -1;
	}
}
