/*
 * Actions that SubscriptionModel.checkSubscription rules on; constants without a case get that
 * branch's default.
 */
package com.calvodex.rmp.licensing;

public enum  FunctionalityModel {
    InstantBackup,
    Restore,
    Rollback,
    EditDomain,
    AddDomain,
    EnableDomain,
    DisableDomain,
    ManageDomain,
    EditBackupSettings,
    EditRecoverySettings,
    isFreeEdition
}
