/*
 * Resolves an attribute in one of three ways: by id, by LDAP name within an object type, or by an
 * object type plus bit mask. Each lookup fetches a JSON object of AD details from ADAttributes and
 * a Properties set from RmpAttributeUtil, then passes both to assignValues to fill the fields.
 * Failures at any step are logged as warnings and are not rethrown. Callers can therefore receive
 * a partly filled object with a null id or default flags.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Holds the properties of an attribute, combined from its AD details and
 * its RMP attribute properties.
 */
public class Attribute {

    public Integer attrId;
    public Integer objectType;
    public String attrName;
    public String displayName;
    public String adDatatye;
    public boolean isCustom;
    public boolean isMultiValued;
    public boolean isRanged;
    public boolean isFrontLinked;
    public boolean isBacklinked;
    public boolean specialCaseonBackup;
    public boolean specialCaseonRecovery;
    public boolean toSync;
    public String backupDatatype;
    public Integer attributeMaskIndex;
    public long dataHandlerType;

    /**
     * The type and mask first give an attribute mask, that mask then maps to an id, and the id
     * constructor does the rest.
     */
    public static Attribute getAttributeObject(int type, int mask) {
        Integer attributeId = RmpAttributeUtil.getAttributeIdFromMask(RmpAttributeUtil.getAttributeMaskFromObjectType(type, mask));
        return new Attribute(type, attributeId);
    }

    public Attribute() {
    }

    /**
     * objectType is assigned first, so it survives even when the lookups fail. The final attrId is
     * taken from the AD details inside assignValues rather than from this argument.
     */
    public Attribute(Integer objectType, Integer attrId) {

        try {
            this.objectType = objectType;
            ADAttributes adUtil = new ADAttributes();
            JSONObject adProps = adUtil.getAttributeDetails(Long.valueOf(attrId.longValue()));
            Properties rmpProperties = RmpAttributeUtil.getAttributeProperties(attrId);
            this.assignValues(adProps, rmpProperties);
        } catch (Exception e) {
            LogWriter.general.warning(String.format("Attribute.Constrct1 objectType:%s attrId:%s exception:%s", objectType, attrId, e));
        }
    }

    /**
     * The AD lookup is scoped by the object type passed as a string. When no entry is found, only
     * objectType is set and attrId stays null.
     */
    public Attribute(Integer objectType, String ldapName) {

        try {
            this.objectType = objectType;
            ADAttributes adUtil = new ADAttributes();
            JSONObject adProps = adUtil.getAttributeDetails(ldapName, objectType.toString());
            if (adProps != null) {
                // The id is taken from the AD entry because the RMP properties are looked up by
                // id.
                attrId = adProps.getInt("ATTRIB_ID");
                Properties rmpProperties = RmpAttributeUtil.getAttributeProperties(attrId);
                this.assignValues(adProps, rmpProperties);
            } else {
                attributeMaskIndex = null;
            }
        } catch (Exception e) {
            LogWriter.general.warning(String.format("Attribute.Constrct2 objectType:%s ldapName:%s exception:%s", objectType, ldapName, e));
            e.printStackTrace();
        }
    }

    /**
     * Used when the object type is not known in advance. The type is read from the AD details
     * after assignValues and parsed from a string, so a missing or non-numeric OBJECT_TYPE leaves
     * objectType null.
     */
    public Attribute(Long attrId) {

        try {
            ADAttributes adUtil = new ADAttributes();
            JSONObject adProps = adUtil.getAttributeDetails(Long.valueOf(attrId.longValue()));
            // The RMP lookup takes an int, so the Long id is narrowed with intValue, and an id
            // beyond int range would wrap.
            Properties rmpProperties = RmpAttributeUtil.getAttributeProperties(attrId.intValue());
            this.assignValues(adProps, rmpProperties);
            this.objectType = Integer.parseInt((String) adProps.get("OBJECT_TYPE"));
        } catch (Exception e) {
            LogWriter.general.warning(String.format("Attribute.Constrct1 objectType:%s attrId:%s exception:%s", objectType, attrId, e));
        }
    }

    /**
     * Fields are copied in order. When one key is missing or has the wrong type, every field after
     * it keeps its earlier value.
     */
    public void assignValues(JSONObject adprop, Properties rmp) {
        try {
            attrId = adprop.getInt("ATTRIB_ID");
            attrName = adprop.get("ATTRIB_NAME").toString();
            displayName = adprop.get("DISPLAY_NAME").toString();
            adDatatye = adprop.get("DATA_TYPE").toString();
            isCustom = adprop.getBoolean("IS_CUSTOM");
            isRanged = adprop.getBoolean("IS_RANGED");
            isMultiValued = adprop.getBoolean("IS_MULTI_VALUED");
            isFrontLinked = adprop.getBoolean("IS_FORWARD_LINKED");
            isBacklinked = adprop.getBoolean("IS_BACK_LINKED");
            // Boolean.parseBoolean yields false for a missing property or any value other than
            // "true" (case-insensitive), so these flags never throw.
            specialCaseonBackup = Boolean.parseBoolean(rmp.getProperty("HAS_SPECIALCASE_ON_BACKUP"));
            specialCaseonRecovery = Boolean.parseBoolean(rmp.getProperty("HAS_SPECIALCASE_ON_RECOVERY"));
            toSync = Boolean.parseBoolean(rmp.getProperty("TO_SYNC"));
            backupDatatype = rmp.getProperty("BACKUP_DATATYPE");
            // The index is reduced modulo 2048, so a stored 2050 becomes 2. A missing property
            // makes parseInt throw, which ends the copy before dataHandlerType is set.
            attributeMaskIndex = Integer.parseInt(rmp.getProperty("ATTRIB_MASK_INDEX")) % 2048;
            dataHandlerType = adprop.getLong("DATA_HANDLER_TYPE");
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.warning(String.format("Attribute.assignValues ad:%s rmp:%s exception:%s", JSONObjectUtil.toJsonString(adprop), JSONObjectUtil.toJsonString(rmp), e));
        }
    }
}
