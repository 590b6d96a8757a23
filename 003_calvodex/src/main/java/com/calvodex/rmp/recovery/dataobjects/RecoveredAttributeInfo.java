/*
 * Carries one attribute's change for a recovery result. Both values become strings at
 * construction, and for GPO preference attributes the value is replaced by a settings count from
 * GpoPreferenceHandler.
 */
package com.calvodex.rmp.recovery.dataobjects;

import com.calvodex.rmp.ad.gpo.manager.GpoPreferenceHandler;

import org.apache.commons.lang3.math.NumberUtils;

public class RecoveredAttributeInfo {

    public RecoveredAttributeInfo(String bkpId, String changeId, String typeId, String attrId, Object currVal, Object changedVal, long status) {
        // Only an all-digit id is parsed, so "abc" or "-3" becomes -1, which is outside the
        // preference range. A digit string beyond int range throws NumberFormatException here.
        int attrIdInt = NumberUtils.isDigits(attrId) ? Integer.parseInt(attrId) : -1;
        // attribute ids of GPO preference settings
        boolean isPreference = attrIdInt >= 5107 && attrIdInt <= 5141;
        this.backupId = bkpId;
        this.changeId = changeId;
        this.objType = typeId;
        this.attrId = attrId;
        // Null becomes an empty string; for attrId "5110" the stored text is the count from
        // getPreferenceSettingsCount rather than the raw value.
        this.currentVal = currVal == null ? "" : isPreference ? String.valueOf(GpoPreferenceHandler.getPreferenceSettingsCount(currVal.toString(), attrId)) : currVal.toString();
        this.restoreVal = changedVal == null ? "" : isPreference ? String.valueOf(GpoPreferenceHandler.getPreferenceSettingsCount(changedVal.toString(), attrId)) : changedVal.toString();
        this.state = status;
    }

    public String backupId;
    public String changeId;
    public String objType;
    public String attrId;
    public String currentVal;
    public String restoreVal;
    public long state;
}
