/*
 * Holds one directory object as captured in a backup, in public mutable fields. The main
 * constructor fills identity, name, parent and deletion state from an LDAP property set and
 * removes objectGUID and objectSid from the caller's Properties after reading them. BitLocker
 * objects of type Other get their parent resolved one level higher. Any exception there is logged
 * and swallowed, so the instance can come back only partly filled. The other constructors give an
 * empty object. The change mask starts at 700 bits for GroupPolicy and 32 for every other type.
 */
package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.BitSet;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class BackupObject implements Cloneable {

	public Long domainId;
    public UUID objId;
    public String objectSid;
    public Long linkId;
    public UUID ouId;
    public ObjectType objTyp;
    public Integer changeTyp;
    public String ouNam;
    public String objNam;
    public Integer cnt;
    public JSONObject data;
    public JSONObject linksData;
    public JSONObject preferenceData;
    public BitSet changeMask;
    public long backupId;
    public BackupType backupType;
    public int changeId;
    public int schemaVersion;
    public String distinguishedName;
    public String oldDn;
    public String parentDN;
    public boolean isDeleted;
    public boolean isBackupSet;
    public boolean isObjNewlySelected;
    public String lastKnownParent;
    public int trackingData;
    public int nontrackingData;
    public UUID parentId;
    public boolean hasHistory;
    public boolean hasChange;
    public boolean isDisabled;
    public boolean isDcChanged;
    public boolean isNotPresentInDC;
    public Integer propertyChangeCount;

    /**
     * backupId and changeId are unboxed, so a null in either throws, gets caught below, and leaves
     * every later field unset.
     */
    public BackupObject(ObjectType objectType, String orgObjectType, Long domainId, Long backupId, BackupType backupType, Integer changeId, Properties prop, boolean isDcChanged) {    // No I18N
        try {
            // Runs first so the JSON containers and defaults exist even if a later step fails.
            init();
            this.objTyp = objectType;
            // Must follow the objTyp assignment because initChangeMask reads that field.
            initChangeMask();
            this.domainId = domainId;
            this.backupId = backupId;
            this.backupType = backupType;
            this.changeId = changeId;
            this.isDcChanged = isDcChanged;

            objNam = BackupUtil.getString(prop, "name");
            distinguishedName = BackupUtil.getString(prop, "distinguishedName");
            // Reads objectGUID before it is removed from prop a few lines down.
            this.objId = getObjectGuid(objectType, distinguishedName, prop);
            this.objectSid = BackupUtil.getString(prop, "objectSid");

            if (prop.containsKey("parentGUID")) {
                ouId = BackupUtil.getGuid(prop, "parentGUID");
            }

            if (prop.containsKey("lastKnownParent")) {
                lastKnownParent = BackupUtil.getString(prop, "lastKnownParent");    // No I18N
            }

            // The caller's Properties loses these two keys; both values were already read above.
            prop.remove("objectGUID");
            prop.remove("objectSid");
            // A missing SID is stored as an empty string rather than null.
            if (objectSid == null) {
                objectSid = "";                                                                            // No I18N
            }

            // Replaced again below for BitLocker objects.
            ouNam = LdapUtil.getParentCanonical(distinguishedName);

            // When the property exists, parentDN is the last-known parent rather than one derived
            // from the object's own DN.
            if (prop.containsKey("lastKnownParent")) {
                parentDN = BackupUtil.getString(prop, "lastKnownParent");
                lastKnownParent = BackupUtil.getString(prop, "lastKnownParent");       // No I18N
            }

            // BitLocker objects under Other resolve ouId from the last-known parent when present,
            // otherwise from the parent of their own DN, which also becomes lastKnownParent.
            if (objectType == ObjectType.Other && "bitlocker".equalsIgnoreCase(orgObjectType)) {
            	if (lastKnownParent != null) {
            		ouId = LinkedAttributesUtil.getGuidForDN(lastKnownParent, domainId);
            	} else {
            		parentDN = LdapUtil.getParentDNFromDN(distinguishedName);
                    ouId = GeneralUtil.getParentGuid(prop, parentDN, domainId);
                    lastKnownParent = parentDN;
            	}
                // ouNam names the last-known parent, while parentDN moves on to that parent's own
                // parent.
                ouNam = LdapUtil.getParentCanonical(parentDN);
                //parentDN is the last known parent now
                parentDN = LdapUtil.getParentDNFromDN(parentDN);
            } 
            else if (!prop.containsKey("lastKnownParent")) {
                parentDN = LdapUtil.getParentDNFromDN(distinguishedName);
            }
            hasHistory = true;
            hasChange = true;
            
            // Stays false unless the key exists and its value is a non-null true.
            if ((prop.containsKey("isDeleted")) && (BackupUtil.getBoolean(prop,"isDeleted") != null) && (BackupUtil.getBoolean(prop, "isDeleted"))) {
            	isDeleted = true;
            }
        } catch (Exception e) {
            // Construction still returns an object; fields set after the failing step keep their
            // defaults.
            LogWriter.backup.severe(String.format("BackupObject.1 %s %s", distinguishedName, e)); // No I18N
            e.printStackTrace();
        }
    }

    /**
     * objTyp stays null here and the mask is always 32 bits.
     */
    public BackupObject() {
        this.init();
        this.changeMask = new BitSet(32);
        this.objId = null;
    }
    public BackupObject(ObjectType objectType) {
        this.init();
        this.initChangeMask(objectType);
        this.objId = null;
    }

    private void init() {
        this.data = new JSONObject();
        this.linksData = new JSONObject();
        this.preferenceData = new JSONObject();
        this.changeTyp = 0;
        this.schemaVersion = 1;
        this.trackingData = 0;
    }

    public void initChangeMask() {
        try {
            this.initChangeMask(this.objTyp);
        } catch (Exception e){
            this.changeMask = new BitSet(32);
        }
    }
    /**
     * BitSet grows on demand, so these sizes are starting capacities only; any type other than
     * GroupPolicy, including null, gets 32 bits.
     */
    public void initChangeMask(ObjectType objectType) {
        if (objectType != ObjectType.GroupPolicy) {
            this.changeMask = new BitSet(32);
        }
        else {
            this.changeMask = new BitSet(700);
        }
    }

    /**
     * Static so it can be called without an instance; any failure, including a malformed GPO id
     * string, is logged and returns null.
     */
    public static UUID getObjectGuid(ObjectType objectType, String distinguishedName, Properties prop) {
        // for GPO, the id is taken from the distinguished name
        UUID objectGUID;
        try {
            if (objectType != ObjectType.GroupPolicy) {
                objectGUID = BackupUtil.getGuid(prop, "objectGUID");
            }
            else {
                objectGUID = UUID.fromString(GpoUtil.getGpoId(distinguishedName));
            }
        }
        catch (Exception e) {
            LogWriter.backup.severe(String.format("BackupObject.getObjectGuid not available %s ", distinguishedName)); // No I18N
            objectGUID = null;
        }
        return objectGUID;
    }
}
