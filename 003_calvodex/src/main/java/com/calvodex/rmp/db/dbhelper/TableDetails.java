/*
 * Holds the recovery settings table name and column names as shared static values.
 */
package com.calvodex.rmp.db.dbhelper;

public class TableDetails {

    public static String recoverySettingsTN="RMPRecoverySettings";
    public static String[] recoverySettingsCN={"DOMAIN_ID","PRESERVE_PASS","PASSWORD","FORCE_REPLICATE"};
}
