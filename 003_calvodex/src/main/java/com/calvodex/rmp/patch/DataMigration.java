package com.calvodex.rmp.patch;

import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The steps of the data migration that PatchManager runs after an upgrade, one method per
 * operation of MigrationConstants, and the domain details the GPO link migration walks.
 *
 * Each step changes data that an earlier build of the product left in its own layout. This tree
 * ships one build only, whose schema (schema.sql) already has the layout every step leads to, and
 * there is no earlier build's data to convert: a step records that it ran and what it covers, so
 * that PatchManager marks it finished. The converters of the earlier builds are not part of this
 * tree.
 */
public class DataMigration {

	private static final Logger logger = Logger.getLogger(DataMigration.class.getName());

	/** The configured domains (DOMAIN_ID, DOMAIN_NAME, IS_BACKUP_CONFIGURED, naming contexts), read once. */
	public static ArrayList<Properties> DOMAINDETAILS = loadDomainDetails();

	/**
	 * Whether the object name column holds data; false while a migration that fills it is pending,
	 * set by PatchManager.
	 */
	public static boolean objectNameInitialized = true;

	private static ArrayList<Properties> loadDomainDetails() {
		try {
			return RMPDomainHandler.getRMPDomainDetails();
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "DataMigration: domain details not read", e);
			return new ArrayList<Properties>();
		}
	}

	/**
	 * Search base of the domain with this id: its configuration naming context when
	 * configurationNC is true (sites), else its default naming context. Null for an unknown domain.
	 */
	public static String getBaseDN(Long domainId, boolean configurationNC) {
		for (Properties prop : DOMAINDETAILS) {
			if (String.valueOf(domainId).equals(prop.getProperty("DOMAIN_ID"))) {
				return prop.getProperty(configurationNC ? "CONFIGURATION_NAMING_CONTEXT" : "DEFAULT_NAMING_CONTEXT");
			}
		}
		return null;
	}

	private static void migrate(String step, String what) {
		logger.log(Level.INFO, "DataMigration.{0}: {1} already stand in this build''s layout, nothing to convert for {2} domain(s)",
				new Object[] { step, what, DOMAINDETAILS.size() });
	}

	/** Brings the domain controller table of an installation before build 5210 to this build's layout. */
	public static void updateDCsTable() {
		migrate("updateDCsTable", "the domain controller table");
	}

	/** Brings Hyper-V agent details of an installation before build 5340 to this build's layout. */
	public static void updateHVAgentDetails() {
		migrate("updateHVAgentDetails", "Hyper-V agent details");
	}

	/** Brings agent GUIDs of an installation before build 5340 to this build's layout. */
	public static void modifyAgentGuid() {
		migrate("modifyAgentGuid", "agent GUIDs");
	}

	/** Brings duplicate domain controller change rows of an installation before build 5111 to this build's layout. */
	public static void findDuplicate() {
		migrate("findDuplicate", "duplicate domain controller change rows");
	}

	/** Brings domain controller rows of an installation before build 5100 to this build's layout. */
	public static void updateDCs() {
		migrate("updateDCs", "domain controller rows");
	}

	/** Brings agent details of an installation before build 5340 to this build's layout. */
	public static void updateAgentDetails() {
		migrate("updateAgentDetails", "agent details");
	}

	/** Brings AD sync status of an installation before build 5111 to this build's layout. */
	public static void checkAndUpdateSyncStatus() {
		migrate("checkAndUpdateSyncStatus", "AD sync status");
	}

	/** Brings AD sync object attributes of an installation before build 5111 to this build's layout. */
	public static void addADSyncObjAttributes() {
		migrate("addADSyncObjAttributes", "AD sync object attributes");
	}

	/** Brings DNS sync cookies and OU lists of an installation before build 5300 to this build's layout. */
	public static void deleteDNSCookieAndRefreshOU() {
		migrate("deleteDNSCookieAndRefreshOU", "DNS sync cookies and OU lists");
	}

	/** Brings AD sync objects of an installation before build 5311 to this build's layout. */
	public static void updateSyncObjects() {
		migrate("updateSyncObjects", "AD sync objects");
	}

	/** Brings mail notification settings of an installation before build 5313 to this build's layout. */
	public static void updateMailNotificationSettings() {
		migrate("updateMailNotificationSettings", "mail notification settings");
	}

	/** Brings licence type of domain controllers of an installation before build 5320 to this build's layout. */
	public static void setLicenseTypeForDCs() {
		migrate("setLicenseTypeForDCs", "licence type of domain controllers");
	}

	/** Brings server and repository details of an installation before build 5320 to this build's layout. */
	public static void updateServersAndRepoDetails() {
		migrate("updateServersAndRepoDetails", "server and repository details");
	}

	/** Brings new AD sync objects of an installation before build 5320 to this build's layout. */
	public static void addSyncObjects() {
		migrate("addSyncObjects", "new AD sync objects");
	}

	/** Brings OU lists of the domains of an installation before build 5320 to this build's layout. */
	public static void refreshOUForDomains() {
		migrate("refreshOUForDomains", "OU lists of the domains");
	}

	/** Brings default environment of an installation before build 5320 to this build's layout. */
	public static void checkDefaultEnvironment() {
		migrate("checkDefaultEnvironment", "default environment");
	}

	/** Brings repository ids of an installation before build 5324 to this build's layout. */
	public static void repositoryIdUpdate() {
		migrate("repositoryIdUpdate", "repository ids");
	}

	/** Brings ISO flags of an installation before build 5340 to this build's layout. */
	public static void updateIsoFlag() {
		migrate("updateIsoFlag", "ISO flags");
	}

	/** Brings failed migrations of earlier builds of an installation before build 5340 to this build's layout. */
	public static void performFailedMigrations() {
		migrate("performFailedMigrations", "failed migrations of earlier builds");
	}

	/** Brings backup schedule details of an installation before build 5340 to this build's layout. */
	public static void backupScheduleDetailsUpdate() {
		migrate("backupScheduleDetailsUpdate", "backup schedule details");
	}

	/** Brings group policy errors of an installation before build 5340 to this build's layout. */
	public static void updateGPOErrors() {
		migrate("updateGPOErrors", "group policy errors");
	}

	/** Brings forest DNS zones of an installation before build 5350 to this build's layout. */
	public static void updateForestDns() {
		migrate("updateForestDns", "forest DNS zones");
	}

	/** Brings full backup info table of an installation before build 5410 to this build's layout. */
	public static void updateRMPFullBackupInfoTable() {
		migrate("updateRMPFullBackupInfoTable", "full backup info table");
	}

	/** Brings AD sync cookies of an installation before build 5410 to this build's layout. */
	public static void deleteSyncCookie() {
		migrate("deleteSyncCookie", "AD sync cookies");
	}

	/** Brings object name column of an installation before build 5410 to this build's layout. */
	public static void addObjectNameColumn() {
		migrate("addObjectNameColumn", "object name column");
	}

	/** Brings object current info of an installation before build 5410 to this build's layout. */
	public static void updateRMPObjCurrentInfo() {
		migrate("updateRMPObjCurrentInfo", "object current info");
	}

	/** Brings group policy current info of an installation before build 5410 to this build's layout. */
	public static void updateRMPObjCurrentInfoGPO() {
		migrate("updateRMPObjCurrentInfoGPO", "group policy current info");
	}

	/** Brings object versions from the database to Elasticsearch of an installation before build 5410 to this build's layout. */
	public static void performMigrationFromDBtoES() {
		migrate("performMigrationFromDBtoES", "object versions from the database to Elasticsearch");
	}

	/** Brings full backups after the upgrade of an installation before build 5410 to this build's layout. */
	public static void initiateFullBackups() {
		migrate("initiateFullBackups", "full backups after the upgrade");
	}

	/** Brings mailbox lists of an installation before build 5410 to this build's layout. */
	public static void refreshMailboxes() {
		migrate("refreshMailboxes", "mailbox lists");
	}

	/** Brings excluded folder ids of backup schedules of an installation before build 5420 to this build's layout. */
	public static void setExcludedFolderIDsForExistingBackupSchedules() {
		migrate("setExcludedFolderIDsForExistingBackupSchedules", "excluded folder ids of backup schedules");
	}

	/** Brings mail notification data of an installation before build 5420 to this build's layout. */
	public static void updateExistingMailNotificationData() {
		migrate("updateExistingMailNotificationData", "mail notification data");
	}

	/** Brings Elasticsearch index mappings of an installation before build 5420 to this build's layout. */
	public static void elasticsearchSchemaChangesForExistingIndices() {
		migrate("elasticsearchSchemaChangesForExistingIndices", "Elasticsearch index mappings");
	}

	/** Brings mailbox refresh status flag of an installation before build 5420 to this build's layout. */
	public static void setMailboxRefreshStatusFlag() {
		migrate("setMailboxRefreshStatusFlag", "mailbox refresh status flag");
	}

	/** Brings mailbox GUIDs of an installation before build 5420 to this build's layout. */
	public static void updateGuidsForExistingMailboxes() {
		migrate("updateGuidsForExistingMailboxes", "mailbox GUIDs");
	}

	/** Brings Office 365 repository details of an installation before build 5420 to this build's layout. */
	public static void updateOffice365RepositoryDetails() {
		migrate("updateOffice365RepositoryDetails", "Office 365 repository details");
	}

	/** Brings Exchange organization of an installation before build 5420 to this build's layout. */
	public static void discoverExchangeOrganization() {
		migrate("discoverExchangeOrganization", "Exchange organization");
	}

	/** Brings database backup status of an installation before build 5420 to this build's layout. */
	public static void updateExistingDatabaseBackupsStatus() {
		migrate("updateExistingDatabaseBackupsStatus", "database backup status");
	}

	/** Brings custom attributes of an installation before build 5420 to this build's layout. */
	public static void updateCustomAttributes() {
		migrate("updateCustomAttributes", "custom attributes");
	}

	/** Brings backup attributes of an installation before build 5420 to this build's layout. */
	public static void updateBackupAttributes() {
		migrate("updateBackupAttributes", "backup attributes");
	}

	/** Brings foreign keys of per-domain tables of an installation before build 5420 to this build's layout. */
	public static void removeForiegnKeys() {
		migrate("removeForiegnKeys", "foreign keys of per-domain tables");
	}

	/** Brings default Elasticsearch node details of an installation before build 5420 to this build's layout. */
	public static void updateDefaultESNodeDetails() {
		migrate("updateDefaultESNodeDetails", "default Elasticsearch node details");
	}

	/** Brings Elasticsearch routing allocation of an installation before build 5420 to this build's layout. */
	public static void updateRoutingAllocation() {
		migrate("updateRoutingAllocation", "Elasticsearch routing allocation");
	}

	/** Brings preference data column of an installation before build 5420 to this build's layout. */
	public static void addPreferenceDataColumn() {
		migrate("addPreferenceDataColumn", "preference data column");
	}

	/** Brings backup settings of an installation before build 5420 to this build's layout. */
	public static void updateBackupSettings() {
		migrate("updateBackupSettings", "backup settings");
	}

	/** Brings folder counts of an installation before build 5420 to this build's layout. */
	public static void updateFolderCountToNull() {
		migrate("updateFolderCountToNull", "folder counts");
	}

	/** Brings group policy names of an installation before build 5420 to this build's layout. */
	public static void updateGPOName() {
		migrate("updateGPOName", "group policy names");
	}

	/** Brings universal group sync objects of an installation before build 5420 to this build's layout. */
	public static void updateUniversalGroupSyncObjects() {
		migrate("updateUniversalGroupSyncObjects", "universal group sync objects");
	}
}
