/*
 * Database table names held as string constants, so code that reads or writes a table names it
 * through one shared field. The values are grouped by area: common backup data, AD sync and domain
 * setup, the backup workflow and notifications, the Aaa account, login and session tables, BMR,
 * virtual machines, delegation, O365, Exchange and ES, HDT activity and GPO preferences. Each
 * value must match the stored table name exactly. Several fields differ only by a prefix or suffix
 * and still name separate tables.
 */
package com.calvodex.rmp.constants;

public class TableName {

    //Common tablenames
    public static final String RMP_ES_DATA_MIGRATION_INFO = "RMPESDataMigrationInfo";
    /**
     * This table and RMP_DATA_MIGRATION_INFO further down are separate tables, and only the ES in
     * the value tells them apart.
     */
    public static final String RMP_OBJ_CURRENT_INFO = "RMPObjCurrentInfo";
    public static final String RMP_OBJ_META_VER_INFO = "RMPObjMetaVerInfo";
    public static final String RMP_OBJ_VER_INFO = "RMPObjVerInfo";
    public static final String RMP_BACKUP_SETTINGS="RMPBackupSettings";
    public static final String RMP_CUSTOM_ATTRIBUTES="RMPCustomAttributes";
    public static final String RMP_ATTRIBUTE_DETAILS="RMPAttributeDetails";
    public static final String RMP_BACKUP_DATA="RMPBackupData";
    public static final String RMP_BACKUP_INFO_DASHBOARD="RMPBackupInfoDashboard";
    public static final String RMP_RECOVERY_SETTINGS="RMPRecoverySettings";
    public static final String RMP_OU_INFO="RMPOUInfo";
    public static final String RMP_ATTRIBUTES_BACKUP_INFO="RMPAttributesBackupInfo";
    public static final String RMP_BACKUP_STAT="RMPBackupStat";
    /**
     * RMPProductConfig here and RMPProductConfigurations further down are different names, so
     * picking the wrong field reads a different table.
     */
    public static final String RMP_PRODUCT_CONFIG="RMPProductConfig";
    public static final String RMP_OBJ_RECOVERY_INFO = "RMPObjRecoveryInfo";
    /**
     * The value is the same as ADS_AD_ATTRIBUTES below, so both fields refer to one
     * ADSIAMADAttributes table.
     */
    public static final String ADS_IAM_AD_Attributes="ADSIAMADAttributes";
    /**
     * These ADS-prefixed sync tables and the RMP-prefixed RMP_AD_SYNC_OBJECTS and
     * RMP_AD_SYNC_OBJ_ATTRIBUTES further down are separate tables with parallel names.
     */
    public static final String ADS_AD_SYNC_OBJECTS="ADSADSyncObjects";
    public static final String ADS_AD_SYNC_OBJ_ATTRIBUTES="ADSADSyncObjAttributes";
    public static final String ADS_AD_SYNC_RESULTS="ADSADSyncResults";
    public static final String ADS_AD_SYNCHRONIZATION = "ADSADSynchronization";
    public static final String ADS_DOMAIN_CONFIGURATION = "ADSDomainConfiguration";
    public static final String ADS_DC_CONFIGURATION = "ADSDCConfiguration";
    public static final String ADS_FOREST_CONFIGURATION = "ADSForestConfiguration";
    public static final String ADS_CREDENTIALS = "ADSCredentials";

    //Backup Module tablenames
    public static final String RMP_AD_OBJECTS_INFO = "RMPADObjectsInfo";
    public static final String RMP_WORKFLOW_CONFIG = "RMPWorkflowConfiguration";
    public static final String RMP_TASK_DETAILS = "RMPTaskDetails";
    public static final String RMP_WORKFLOW_DETAILS = "RMPWorkflowDetails";
    /**
     * The value has no RMP prefix even though the field name does, so queries use "SystemParams"
     * exactly as written.
     */
    public static final String RMP_SYSTEM_PARAMS = "SystemParams";
    public static final String RMP_OPERATION_INFO = "RMPOperationInfo";
    public static final String RMP_FULLBACKUP_INFO = "RMPFullBackupInfo";
    /**
     * This is the same string as ADS_IAM_AD_Attributes. Changing one value without the other would
     * split references to this table across two names.
     */
    public static final String ADS_AD_ATTRIBUTES = "ADSIAMADAttributes";
    /**
     * Two tables exist side by side: the current one ends in New, and the _OLD field keeps the
     * name without that suffix, so code can still reach either one.
     */
    public static final String RMP_RANGED_ATTRIBUTES = "RMPRangedAttributesNew";
    public static final String RMP_RANGED_ATTRIBUTES_OLD = "RMPRangedAttributes";
    /**
     * The value drops the ADS prefix that its field carries, and RMP_GPO_SETTING_DETAILS on the
     * next line is a different, RMP-prefixed table.
     */
    public static final String ADS_GPO_SETTING_DETAILS="GPOSettingDetails";
    public static final String RMP_GPO_SETTING_DETAILS="RMPGPOSettingDetails";
    public static final String RMP_WORKFLOW_OPERATION_INFO="RMPWorkflowOperationInfo";
    public static final String RMP_DOMAIN_CONFIGURATION="RMPDomainConfiguration";
    public static final String RMP_AD_SYNC_OBJECTS = "RMPADSyncObjects";
    public static final String RMP_AD_SYNC_OBJ_ATTRIBUTES = "RMPADSyncObjAttributes";
    public static final String RMP_GPO_DETAILS = "RMPGpoDetails";
    /**
     * The same pairing as the ranged attributes: the current table ends in New and the _OLD field
     * holds the name without it.
     */
    public static final String RMP_GPO_LINK_ATTRIBUTES = "RMPGPOLinkAttributesNew";
    public static final String RMP_GPO_LINK_ATTRIBUTES_OLD = "RMPGPOLinkAttributes";
    public static final String RMP_NOTIFICAITON_SETTINGS = "RMPNotificationSettings";
    public static final String RMP_COMMON_INFO = "RMPCommonOperationInfo";
    /**
     * eventNameMap, and aaaAuthorizedRole a few lines down, start in lower case, unlike most
     * values here, and must be kept as written.
     */
    public static final String EVENT_NAME_MAP = "eventNameMap";
    public static final String RMP_NOTIFICATION_DATA = "RMPNotificationData";
    public static final String RMP_ROLE_NOTIFICATION_MAP = "RMPRoleNotificationMap";
    public static final String RMP_ACCOUNT_NOTIFICATION_MAP = "RMPAccountNotificationMap";
    public static final String AAAAUTHORIZEDROLE = "aaaAuthorizedRole";
    public static final String ADS_MAIL_SETTINGS = "ADSMailSettings";

    /**
     * The Aaa group covers the password, account, user status, account status and login tables,
     * with sessions split into account sessions and HTTP sessions.
     */
    public static final String AAAPASSWORD = "AaaPassword";
    public static final String AAAACCOUNT = "AaaAccount";
    public static final String AAAUSERSTATUS = "AaaUserStatus";
    public static final String AAAACCOUNTSTATUS = "AaaAccountStatus";
    public static final String AAALOGIN = "AaaLogin";
    public static final String AAAACCSESSION = "AaaAccSession";
    public static final String AAAACCHTTPSESSION = "AaaAccHttpSession";
    public static final String RMP_RECOVERY_TRACK_INFO = "RMPRecoveryTrackInfo";
    public static final String RMP_LOGIN_TRACK_INFO = "RMPLoginTrackInfo";
    public static final String RMP_PRODUCT_CONFIGURATIONS = "RMPProductConfigurations";
    public static final String RMP_DATA_MIGRATION_INFO = "RMPDataMigrationInfo";
    public static final String ADS_AGENT_CONFIGURATION = "ADSAgentConfiguration";
    public static final String BMR_BACKUP_STORAGE = "BMRBackupStorage";
    public static final String BMR_BACKUP_SCHEDULE = "BMRBackupSchedule";
    public static final String BMR_TOTAL_BACKUP_DETAILS = "BMRTotalBackupDetails";
    public static final String BMR_INDIVIDUAL_BACKUP_DETAILS = "BMRIndividualBackupDetails";
    public static final String BMR_INDIVIDUAL_RESTORE_DETAILS = "BMRIndividualRestoreDetails";
    public static final String BMR_INCREMENTAL_BACKUP_DETAILS = "BMRIncrementalBackupDetails";
    public static final String BMR_DOMAIN_DETAILS = "BMRDomainDetails";
    public static final String BMR_DOMAIN_CONTROLLERS = "BMRDomainControllers";
    public static final String GPO_ERROR_DETAILS = "GPOErrorDetails";
    public static final String RMP_GPO_SETTINGS_DATA = "RMPGPOSettingsData";

    //Virtualization tablenames
    public static final String RMP_VIRTUAL_SERVER_DETAILS = "RMPVirtualServerDetails";
    public static final String RMP_VSPHERE_DETAILS = "RMPVSPHEREDetails";
    public static final String RMP_VM_DETAILS = "RMPVMDetails";
    public static final String RMP_VIRTUAL_BACKUP_SCHEDULE = "RMPVirtualBackupSchedule";
    public static final String RMP_VIRTUAL_BACKUP_OBJECTS = "RMPVirtualBackupObjects";
    public static final String RMP_VIRTUAL_BACKUP_OPERATION = "RMPVirtualBackupOperation";
    public static final String RMP_VIRTUAL_BACKUP_STEPS = "RMPVirtualBackupSteps";
    public static final String RMP_VM_BACKEDUP_DETAILS = "RMPVMBackedupDetails";
    public static final String RMP_STORAGE_REPOSITORY = "RMPStorageRepository";
    public static final String RMP_OBJECT_CHANGE_DETAILS = "RMPObjectChangeDetails";
    public static final String RMP_VM_RESTORE = "RMPVMRestore";
    /**
     * rmplivemigratevmslist, adsactions and rmpinstantrecoveryvmlist are all lower case while the
     * names around them use mixed case. If the database compares names case-sensitively, they must
     * not be recased.
     */
    public static final String RMP_LIVE_MIGRATE_VMS_LIST = "rmplivemigratevmslist";
    public static final String RMP_VMS_RESTORED_LIST = "RMPVMsRestoredList";
    public static final String RMP_VIRTUAL_RESTORE_STEPS = "RMPVirtualRestoreSteps";
    public static final String RMP_VMWARE_HOST_EVC_LEVELS = "RMPVMwareHostEVCLevels";
    public static final String RMP_FILE_LEVEL_RESTORE_LIST = "RMPFileLevelRestoreList";
    public static final String RMP_VIRTUAL_ENVIRONMENT_DETAILS = "RMPVirtualEnvironmentDetails";
    public static final String RMP_DATABASEBACKEDUPDETAILS = "RMPDatabaseBackedupDetails";
    public static final String ADS_ACTIONS = "adsactions";
    public static final String RMP_NFS_SERVERS = "RMPNFSServers";
    public static final String RMP_INSTANT_RECOVERY_VM_LIST = "rmpinstantrecoveryvmlist";
    /**
     * RMPNFSDSMAP is written in capitals and is a separate table from RMP_NFS_SERVERS above.
     */
    public static final String RMP_NFS_DS_MAP = "RMPNFSDSMAP";
    public static final String RMP_VM_MIGRATION_DETAILS = "RMPVMMigrationDetails";
    public static final String RMP_VIRTUAL_MIGRATION_STEPS = "RMPVirtualMigrationSteps";

    public static final String RMP_GROUP_BASED_DELEGATION = "RMPGroupBasedDelegation";

    public static final String RMP_TECHNICIAN_DELEGATED_ROLES = "RMPTechnicianDelegatedRoles";
    /**
     * Unlike the RMP-prefixed delegation tables around them, LoginIdVsRMPgroupMapping and
     * ADMPUsersRoleMapping carry no RMP prefix in the field name.
     */
    public static final String LOGIN_ID_VS_RMP_GROUP_MAPPING = "LoginIdVsRMPgroupMapping";
    public static final String ADMP_USERS_ROLE_MAPPING = "ADMPUsersRoleMapping";

    /**
     * The O365 tables follow the same pattern as the virtual backup tables above (schedule,
     * objects, operation and steps), with restore operation and restore steps kept as their own
     * pair.
     */
    public static final String RMP_O365_ACCOUNT_CONFIGURATION = "RMPO365AccountConfiguration";
    public static final String RMP_O365_MAILBOXES = "RMPO365Mailboxes";
    public static final String RMP_O365_MAILBOX_FOLDERS = "RMPO365MailboxFolders";
    public static final String RMP_O365_BACKUP_SCHEDULE = "RMPO365BackupSchedule";
    public static final String RMP_O365_BACKUP_OBJECTS = "RMPO365BackupObjects";
    public static final String RMP_O365_BACKUP_OPERATION = "RMPO365BackupOperation";
    public static final String RMP_O365_BACKUP_STEPS = "RMPO365BackupSteps";
    public static final String RMP_O365_RESTORE_OPERATION = "RMPO365RestoreOperation";
    public static final String RMP_O365_RESTORE_STEPS = "RMPO365RestoreSteps";
    public static final String RMP_O365_MAILBOXES_TO_BE_DELETED = "RMPO365MailboxesToBeDeleted";

    public static final String RMP_EXCHANGE_SERVERS = "RMPExchangeServers";
    public static final String RMP_EXCHANGE_CONFIGURATION ="RMPExchangeConfiguration";
    public static final String RMP_ES_CLUSTER_SETTINGS = "RMPESClusterSettings";
    public static final String RMP_ES_NODES_DETAILS = "RMPESNodesDetails";
    public static final String RMP_ES_REPOSITORY_MIGRATION = "RMPESRepositoryMigration";

    public static final String ADS_HDD_AUDIT_DETAILS = "ADSHDDAuditDetails";
    public static final String ADS_HDD_AUDIT_PARAMETERS = "ADSHDDAuditParameters";
    public static final String RMP_HDT_ACTIVITY_DETAILS = "RMPHDTActivityDetails";
    public static final String RMP_MODULES = "RMPModules";
    public static final String RMP_HDT_ACTIVITY_CATEGORIES = "RMPHDTActivityCategories";
    public static final String RMP_HDT_ACTIVITY_TYPES = "RMPHDTActivityTypes";

    public static final String RMP_INTEGRATION_PARAMS="RMPIntegrationParams";
    /**
     * The field names say AD, but both values are GPO preference tables, so searches for usages
     * are more reliable by value than by field name.
     */
    public static final String RMP_AD_PREFERENCE_DETAILS="RMPGPOPreferenceDetails";
    public static final String RMP_AD_PREFERENCE_DATA="RMPGPOPreferenceData";
}
