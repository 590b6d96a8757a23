/*
 * Enumerates thirteen operation kinds covering backup, restore, recycle, rollback and ISO creation
 * on several platforms; ordinals follow declaration order.
 */
package com.calvodex.rmp.admin.constants;

public enum NotificationType
{
    ADBackup,
    ADRestore,
    ADRecycle,
    ADRollback,
    BMRBackup,
    BMRRestore,
    BMRNewISOCreation,
    HyperVBackup,
    HyperVRestore,
    VMWareBackup,
    VMWareRestore,
    ExchangeBackup,
    ExchangeRestore,
}
