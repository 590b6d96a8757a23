/*
 * Holds per-domain recovery options that set loads from a row. It also carries fixed default
 * values that the row never supplies. The static defaults are shared by every instance.
 */
package com.calvodex.rmp.settings.dataobjects;

import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;

public class RecoverySettingsObject {

    public Long domainId;
    
    public boolean isPreservePassword;
    
    public String defaultPassword;
    
    public boolean isForceReplicate;
    
    public boolean isRecreate;

    /**
     * Not read from the row, so it keeps this initial value unless a caller assigns it.
     */
    public Integer defaultUserAccEnable = 0x00200;
    
    /**
     * Static and mutable, so a change made by any caller is seen by every later reader.
     */
    public static Integer defaultUACAndValue = 0xFFFFFFFD;
    
    public static Integer defaultComputerAccEnable = 0x01000;
    
    public static Long defaultPwdLastSetValue = -1L;
    
    /**
     * Same pattern as the other settings loaders: a failing column ends the copy, and the error is
     * only logged.
     */
    public void set(RowHelper row) {
        try {
            domainId = row.getLong("DOMAIN_ID");
            isPreservePassword = row.getBoolean("PRESERVE_PASS");
            defaultPassword = row.getString("PASSWORD");
            isForceReplicate = row.getBoolean("FORCE_REPLICATE");
            isRecreate = row.getBoolean("RECREATE_OBJECT");           
        } catch (Exception e) {
            LogWriter.general.severe(String.format("RecoverySettings.set %s", e));
        }
    }
}
