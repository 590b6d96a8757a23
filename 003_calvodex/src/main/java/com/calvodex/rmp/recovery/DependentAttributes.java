package com.calvodex.rmp.recovery;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.recovery.dataobjects.RecoveredAttributeInfo;
import com.calvodex.rmp.recovery.dataobjects.RecoveredEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Attributes that must be restored together and in order: the mailbox server (homeMTA) before
 * the mailbox database (homeMDB), then the addresses (proxyAddresses) that depend on them.
 */
public class DependentAttributes {

    private static final int[] ORDER = {
        LdapAttribute.homeMTA.ldapAttributeId,
        LdapAttribute.homeMDB.ldapAttributeId,
        LdapAttribute.proxyAddresses.ldapAttributeId
    };

    public static boolean isDependentAttribute(int attributeId) {
        for (int id : ORDER) {
            if (id == attributeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the collected attributes (id to {currentvalue, recoveryvalue}) in their order and
     * records each outcome in the recovered entity.
     */
    public static void setDependentAttributes(HashMap dependentAttributes, JSONObject data, RecoveredEntity recoveredEntity, ArrayList<String> deletedObjectList,
            RecoveryHandler recoveryHandler, ObjectType objectType) {
        for (int id : ORDER) {
            JSONObject values = (JSONObject) dependentAttributes.get(id);
            if (values == null) {
                continue;
            }
            Object current = values.opt("currentvalue");
            Object recovery = values.opt("recoveryvalue");
            long status;
            try {
                Properties result = recoveryHandler.updateAttributeInfo(id, current, recovery, null, data, deletedObjectList);
                Object value = result.get("status");
                status = value instanceof Number ? ((Number) value).longValue() : 0L;
            } catch (Exception e) {
                LogWriter.recovery.severe("DependentAttributes.setDependentAttributes " + id + " : " + e);
                status = -1L;
            }
            recoveredEntity.attrs.add(new RecoveredAttributeInfo("", "", objectType.maskValue.toString(), String.valueOf(id), current, recovery, status));
        }
    }
}
