/*
 * Queues attribute values for one Active Directory object during recovery, then writes them in one
 * native modify call chosen by object type. updateAllAttributeValues walks the stored change data
 * and sends each attribute mask to updateAttributeInfo. That method either settles the attribute
 * at once (value unchanged, special handler, linked attribute, DNS zone) or appends a Hashtable to
 * propList, and a RecoveredAttributeInfo is recorded for each handled attribute. recoverObject
 * hands the queued lists to the entry for the object type in the static modify table, and
 * checkADSADExecptions turns native errors into statusId and recoverObjErrorId. createNewObject
 * re-creates a missing object and rewrites its stored GUID across tables, and clearRequiredLists
 * empties the queue before the handler is reused.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.adsync.BaseDNPrepender;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.BackLinkAttrManager;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.DnsManager;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.ad.rangedattributes.FrontLinkAttrManager;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.dataobjects.RecoveredAttributeInfo;
import com.calvodex.rmp.recovery.dataobjects.RecoveredEntity;
import com.calvodex.rmp.recyclebin.RecycleBinManager;
import com.calvodex.rmp.settings.RecoverySettings;
import com.calvodex.rmp.settings.dataobjects.RecoverySettingsObject;
import com.calvodex.rmp.util.Attribute;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecoveryHandler {
    /**
     * Keys of the Hashtable entries this class builds for propList. addOwnerAttr spells the same
     * keys as string literals, so renaming a key means changing both places.
     */
    public static final String ATTR_NAME = "ATTRIB_LDAP_NAME";
    public static final String ATTR_VALUE = "ATTRIB_VALUE";
    public static final String ATTR_VALUE_COUNT = "ATTRIB_VALUE_COUNT";
    public static final String DATA_HANDLER_TYPE = "DATA_HANDLER_TYPE";
    public static final String DW_CONTROL_CODE = "DW_CONTROL_CODE";
    /**
     * Attribute entries queued by updateAttributeInfo. Every entry of the static modify table
     * passes this list to the native layer, and the GroupPolicy entry splits it by the type of its
     * ATTR_NAME key.
     */
    public ArrayList<Hashtable> propList = new ArrayList<>();
    public ArrayList<Hashtable> essenPropList = new ArrayList<>();
    public ArrayList<Hashtable> exchPropList = new ArrayList<>();
    /**
     * Only the User entry of the modify table hands modifyList, tsList and winNTAttributeList on.
     * recoverObject counts modifyList, together with propList and password, when deciding whether
     * anything needs writing.
     */
    public ArrayList<Hashtable> modifyList = new ArrayList<>();
    public ArrayList<Hashtable> tsList = new ArrayList<>();
    public ArrayList<Hashtable> winNTAttributeList = new ArrayList<>();
    /**
     * Passed on by the User, Contact, Computer, Group, DnsNode, DnsZone and
     * DynamicDistributionGroup entries, but not by the OU, Site or GroupPolicy entries.
     */
    public ArrayList<String> groupList = new ArrayList<>();
    /**
     * Null means no password is written. setDefaultAttributes and createNewObject set it through
     * setPassword, only the User entry passes it to the native layer, and clearRequiredLists
     * resets it to null.
     */
    private String password = null;
    /**
     * Error ids collected in the order they occur. getRecoveryStatus(false) reports only the first
     * one. createNewObject proceeds only when DELETED_OBJECT_CONTAINER__EMPTY is already in this
     * list, and it clears the list after a successful create.
     */
    public ArrayList<Long> recoverObjErrorId = new ArrayList<>();
    public String distinguishedName;
    public Properties domainDetails;
    public String objectGuid;
    /**
     * Set by createNewObject from the objectGUID that AD returns for the re-created object.
     * updateTables and updateOuTable write this value in place of the old GUID.
     */
    public String newObjGuid = null;
    public ObjectType objectType;
    /**
     * Written by checkADSADExecptions from the native error message and code, whether the apply
     * succeeded or not; a clean result leaves it unchanged.
     */
    public long statusId;
    /**
     * When true, updateAttributeInfo skips the GPO display-name check and the flag is passed on to
     * the link restore managers. For a GroupPolicy with a non-empty attribute list,
     * updateAllAttributeValues also adds nTSecurityDescriptor.
     */
    public boolean toReanimate = false;
    /**
     * Every mask that updateAttributeInfo was called with, added before any check.
     * setDefaultAttributes reads it so that a stored UserAccountControl is applied only when that
     * attribute was not already handled.
     */
    public HashSet<Integer> recoverAttrList = new HashSet<>();

    public ArrayList<String> deletedObjList = new ArrayList<>();

    /**
     * Current AD values keyed by LDAP attribute name, with ";range=1-1" and ";range=0-0" keys for
     * front-linked attributes. updateAttributeInfo compares against these values to skip writes,
     * and assignCurrentValue builds display values from them.
     */
    public Properties ADValues = new Properties();
    /**
     * Dispatch table from ObjectType id to the native modify call for that type. recoverObject
     * looks up objectType.id here; a type with no entry gives null, and the resulting
     * NullPointerException is caught in recoverObject and recorded as SETTITNG_ATTRIBUTES.
     */
    public static HashMap<Long, IModify> modify = new HashMap<>();

    static {
        // User writes pass the password and all five queued lists, with the default naming context
        // as search base and searchString (an objectGUID filter built by recoverObject) to find
        // the object.
        modify.put(ObjectType.User.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    // domainDetails must contain DEFAULT_NAMING_CONTEXT. A missing key throws a
                    // NullPointerException here, which the catch below turns into a null result.
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    errHandler = ADSNativeHandler.searchAndModifyUser(obj.domainDetails, defaultNamingContext, searchString, obj.password,
                            obj.propList, obj.modifyList, obj.tsList, obj.winNTAttributeList, obj.groupList);
                } catch (Exception e) {
                    // A failure is logged and null is returned. checkADSADExecptions then fails on
                    // the null handler, so recoverObject reports false without adding an error id.
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.User.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.OU.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    // OU writes take only propList; groupList and the other lists are ignored for
                    // this type.
                    errHandler = ADSNativeHandler.searchAndModifyOU(obj.domainDetails, defaultNamingContext, searchString, obj.propList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.OU.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.Contact.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    errHandler = ADSNativeHandler.searchAndModifyContact(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Contact.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.Computer.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    errHandler = ADSNativeHandler.searchAndModifyComputer(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Computer.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.Group.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    errHandler = ADSNativeHandler.searchAndModifyGroup(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Group.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        // GroupPolicy entries mix two kinds of items: GPO settings, queued by updateAttributeInfo
        // with the Integer mask as ATTR_NAME, and ordinary LDAP attributes queued under their
        // String name.
        modify.put(ObjectType.GroupPolicy.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    // Collects the LDAP attribute items, which are later written through the OU
                    // modify call, the same call the OU entry uses.
                    ArrayList<Hashtable> modPropList = new ArrayList<>();
                    GpoRestore gpoRestore = new GpoRestore(obj.domainDetails);
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    // The restore session is opened before any setting is applied. UUID.fromString
                    // throws on an objectGuid that is not in UUID form; the catch below records
                    // that failure as UNKNOWN_ERROR.
                    gpoRestore.initRestoreGpo(obj.distinguishedName, UUID.fromString(obj.objectGuid), false);
                    for (Hashtable props : obj.propList) {
                        // An Integer name marks a GPO setting, which goes to modifyPolicy. Every
                        // other item is kept for the LDAP write.
                        if (DataTypeUtil.isInteger(props.get(ATTR_NAME))) {
                            gpoRestore.modifyPolicy(props.get(ATTR_VALUE), (Integer) props.get(ATTR_NAME), "");
                        } else {
                            modPropList.add(props);
                        }
                    }
                    // The sizes differ only when at least one setting went through modifyPolicy.
                    // In that case the session is finalized and an empty ADSADErrorHandler is set,
                    // so an all-settings restore still gives checkADSADExecptions a handler to
                    // check.
                    if (!(modPropList.size() == obj.propList.size())) {
                        gpoRestore.finalizeRestoreGpo(false);
                        errHandler = new ADSADErrorHandler();
                    }
                    // When there are LDAP items, the handler from the native write replaces the
                    // empty one set above.
                    if (!modPropList.isEmpty()) {
                        errHandler = ADSNativeHandler.searchAndModifyOU(obj.domainDetails, defaultNamingContext, searchString, modPropList);
                    }

                    // A nonzero GPO exit code is recorded as UNKNOWN_ERROR in the handler's own
                    // error list, separately from whatever errHandler reports.
                    if (!(gpoRestore.exitCode == 0)) {
                        obj.recoverObjErrorId.add((long) RMPErrorId.UNKNOWN_ERROR.value);
                    }

                } catch (Exception e) {
                    // Unlike the other entries, a GroupPolicy failure also records UNKNOWN_ERROR,
                    // and it is logged to the gpo log.
                    obj.recoverObjErrorId.add((long) RMPErrorId.UNKNOWN_ERROR.value);
                    LogWriter.gpo.severe(String.format("RecoveryHandler.invoke ObjectType %d %s", ObjectType.GroupPolicy.id, LogWriter.getStackTrace(e)));
                }

                return errHandler;
            }
        });
        modify.put(ObjectType.DnsNode.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    // The search base is changed only when the naming context does not already
                    // contain "DnsZones,". A DN containing ",DC=DomainDnsZones," gets the domain
                    // DNS-zone prefix, a DN containing "DC=ForestDnsZone" gets the forest prefix,
                    // and any other DN keeps the plain naming context.
                    if (!defaultNamingContext.contains("DnsZones,")) {
                        if (obj.distinguishedName.contains(",DC=DomainDnsZones,")) {
                            defaultNamingContext = BaseDNPrepender.getBaseDNPrepender(SyncFilter.DnsZone_Domain.filterId.intValue()).baseDNString + obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                        } else if (obj.distinguishedName.contains("DC=ForestDnsZone")) {
                            defaultNamingContext = BaseDNPrepender.getBaseDNPrepender(SyncFilter.DnsZone_Forest.filterId.intValue()).baseDNString + obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                        }
                    }
                    errHandler = ADSNativeHandler.searchAndModifyDnsNode(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Group.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.DnsZone.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    // Same base selection as the DnsNode entry, followed by the zone modify call.
                    if (!defaultNamingContext.contains("DnsZones,")) {
                        if (obj.distinguishedName.contains(",DC=DomainDnsZones,")) {
                            defaultNamingContext = BaseDNPrepender.getBaseDNPrepender(SyncFilter.DnsZone_Domain.filterId.intValue()).baseDNString + obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                        } else if (obj.distinguishedName.contains("DC=ForestDnsZone")) {
                            defaultNamingContext = BaseDNPrepender.getBaseDNPrepender(SyncFilter.DnsZone_Forest.filterId.intValue()).baseDNString + obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                        }
                    }
                    errHandler = ADSNativeHandler.searchAndModifyDnsZone(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Group.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.Site.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    // Sites are searched under the site prefix joined to the naming context. They
                    // are written with the OU modify call, and updateAttributeInfo only lets
                    // gpLink and gpBackLinks through for them.
                    String defaultNamingContext = BaseDNPrepender.getBaseDNPrepender(SyncFilter.site.filterId.intValue()).baseDNString + obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    errHandler = ADSNativeHandler.searchAndModifyOU(obj.domainDetails, defaultNamingContext, searchString, obj.propList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.Site.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
        modify.put(ObjectType.DynamicDistributionGroup.id, new IModify() {
            public ADSADErrorHandler invoke(String searchString, RecoveryHandler obj) {
                ADSADErrorHandler errHandler = null;
                try {
                    String defaultNamingContext = obj.domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                    // Dynamic distribution groups use the default naming context and pass propList
                    // and groupList.
                    errHandler = ADSNativeHandler.searchAndModifyDynamicDLGroup(obj.domainDetails, defaultNamingContext, searchString, obj.propList, obj.groupList);
                } catch (Exception e) {
                    LogWriter.recovery.severe(String.format("RecoveryHandler.invoke ObjectType %d %s %s",
                            ObjectType.DynamicDistributionGroup.id, e, LogWriter.getStackTrace(e)));
                }
                return errHandler;
            }
        });
    }


    /**
     * Captures the target object only. All queued lists start empty, and ADValues must be filled
     * by the caller before updateAttributeInfo can compare values.
     */
    public RecoveryHandler(Properties domainDetails, ObjectType objectType, String objectGuid, String distinguishedName) {
        this.domainDetails = domainDetails;
        this.objectGuid = objectGuid;
        this.distinguishedName = distinguishedName;
        this.objectType = objectType;
    }

    /**
     * Reads the Boolean under "result", the key the link and BitLocker restorers return. A missing
     * key yields 0 through the Boolean overload.
     */
    public long getRecoveryStatus(Properties restoreResult) {
        return getRecoveryStatus((Boolean) restoreResult.get("result"));
    }

    /**
     * Maps a restore outcome to a status: null gives 0, true gives 1, and false gives the first
     * recorded error id. For example, after movingOusFix has recorded UNABLE_TO_MOVE_TO_THAT_OU,
     * false returns that id. With no recorded error, get(0) throws and -1 is returned.
     */
    public long getRecoveryStatus(Boolean status) {
        if (status == null) {
            return 0;
        } else if (status) {
            return 1;
        } else {
            try {
                return recoverObjErrorId.get(0);
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Moves the object under the parent it had in the backup. It finds the stored parent link,
     * resolves the parent GUID and DN, reanimates the parent from the recycle bin when it is
     * deleted, and then queues the changed DN through updateAttributeInfo. The returned Properties
     * carry updateAttributeInfo's status plus "newParentDn"; on failure the status is
     * UNABLE_TO_MOVE_TO_THAT_OU.
     */
    public Properties movingOusFix(Long domainId, OperationType operationType, GpoRestore gpoRestore, boolean isChild,
                                   String recreatedParentDn, ArrayList recycledParentObjects,
                                   RecoverySettingsObject recoverySettings, String backupId, String changeId,
                                   JSONObject changeData, Object recoveryValue, Object currentValue, String attributeId,
                                   boolean rangedAttr, ArrayList<String> deletedObjectList) {
        long linkData = 0L;
        Properties tempRestoreProp = new Properties();
        try {
            // Rollback and Revert read the link that preceded the backup, keyed by this object's
            // GUID. Other operations read the link recorded for the given changeId.
            if (operationType == OperationType.Rollback || operationType == OperationType.Revert) {
                linkData = BackupRetriever.getPreLinkData(domainId, backupId, this.objectGuid);
            } else {
                linkData = BackupRetriever.getLinkData(domainId, backupId, changeId);
            }
            // Zero or a negative value means no parent link was found. The code then falls through
            // to the UNABLE_TO_MOVE_TO_THAT_OU result below.
            if (linkData > 0L)
            {
                String parentGuid = BackupRetriever.getParentId(domainId, linkData);
                String parentDn = BackupRetriever.getDnInfo(domainId, parentGuid);
                String parentDn2 = "";
                // A parent that is still in the deleted-objects container is reanimated as an OU
                // first, so the new DN is built on the DN string that reanimation returns rather
                // than on the stale deleted DN.
                if (LdapUtil.isObjectDeleted(parentDn)) {
                    String recycledparent = RecycleBinManager.reanimateDeletedObject(parentGuid, domainId, ObjectType.OU,
                            domainDetails, parentDn, gpoRestore, this, recoverySettings.isRecreate, isChild, recreatedParentDn,
                            recycledParentObjects,null);

                    parentDn2 = LdapUtil.getChangedDistinguishedName(recoveryValue.toString(), recycledparent);
                    // attributeId and backupId must be numeric strings; a parse failure is caught
                    // and ends in UNABLE_TO_MOVE_TO_THAT_OU. The backup id is withheld for ranged
                    // attributes, which makes the link managers derive it from the restore value
                    // instead.
                    tempRestoreProp = updateAttributeInfo(Integer.parseInt(attributeId), currentValue, parentDn2,
                            rangedAttr ? null : Long.parseLong(backupId), changeData, deletedObjectList);
                    // The parent GUID is added once to the caller's list of reanimated parents, so
                    // later objects can see it was already restored.
                    if (!recycledParentObjects.contains(parentGuid)) {
                        recycledParentObjects.add(parentGuid);
                    }
                } else {
                    parentDn2 = LdapUtil.getChangedDistinguishedName(recoveryValue.toString(), parentDn);
                    tempRestoreProp = updateAttributeInfo(Integer.parseInt(attributeId), currentValue, parentDn2,
                            rangedAttr ? null : Long.parseLong(backupId), changeData, deletedObjectList);
                }
                 // The target parent DN is returned next to the status so the caller can use it.
                 tempRestoreProp.put("newParentDn", parentDn2);
                return tempRestoreProp;
            }
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.movingOusFix %s %s", e, LogWriter.getStackTrace(e)));
        }
        // Reached both when no link exists and after any exception, so either case is reported as
        // one move error, both in the list and in the returned status.
        recoverObjErrorId.add((long) RMPErrorId.UNABLE_TO_MOVE_TO_THAT_OU.value);
        tempRestoreProp.put("status", (long)RMPErrorId.UNABLE_TO_MOVE_TO_THAT_OU.value);
        return tempRestoreProp;
    }

    // Escapes the characters that are special in an LDAP search filter value.
    public static String escapeFilterValue(String value) {
        // Each special character becomes a backslash followed by two hex digits of its code, one
        // character at a time. For example, "a*(b)" becomes "a\2a\28b\29". Because the output is
        // never rescanned, the backslashes it inserts are not escaped again.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Decides how one attribute mask is restored and returns Properties whose "status" is a Long.
     * The value 0 means the attribute was queued in propList or already matches AD, a special or
     * linked restore gives its mapped status, and -1 means an exception. For linked attributes
     * "restoreValue" also holds the manager's counts. Nothing is written to AD here; recoverObject
     * does that later.
     */
    public Properties updateAttributeInfo(int attrMask, Object currentValue, Object restoreValue, Long restoreBackupId,
                                          JSONObject data, ArrayList<String> deletedObjectList) {
        Properties restoreStatus = new Properties();
        try {
            // Recorded before every check, so even a rejected or failed mask counts as handled
            // when setDefaultAttributes runs.
            recoverAttrList.add(attrMask);
            // Sites accept only gpLink and gpBackLinks. The status is the first recorded error,
            // which is this one only if the list was empty before.
            if(objectType == ObjectType.Site && (!(attrMask == LdapAttribute.gpBackLinks.ldapAttributeId || attrMask == LdapAttribute.gpLink.ldapAttributeId)))
            {
                recoverObjErrorId.add((long) RMPErrorId.CAN_MODIFY_ONLY_GPLINKS_FOR_SITE.value);
                restoreStatus.put("status",getRecoveryStatus(false));
                return restoreStatus;
            }
            if(objectType == ObjectType.GroupPolicy && attrMask == LdapAttribute.Name.ldapAttributeId && !toReanimate)
            {
                // A GPO rename is checked against existing display names in the object's domain.
                // If no GPO has the target name, the code falls through and the name is queued
                // normally.
                String searchString = "(&(objectClass=groupPolicyContainer)(displayName=" + escapeFilterValue(restoreValue.toString()) + "))";
                ArrayList keyList = ADSNativeHandler.executeADQuery(domainDetails, new String[] {"distinguishedName"}, searchString,LdapUtil.getDomainDN(distinguishedName));
                if(keyList.size() > 0)
                {
                    // The name exists, so the same search is repeated with this object's GUID
                    // added. A hit means this GPO already carries the name and the result is
                    // status 1 with nothing queued. A miss means another GPO holds the name, which
                    // is recorded as an error.
                    String guidString = LdapUtil.encodeObjectGUID(this.objectGuid);
                    searchString = "(&(objectClass=groupPolicyContainer)(displayName="+ escapeFilterValue(restoreValue.toString()) +")(objectguid="+guidString +"))";
                    keyList = ADSNativeHandler.executeADQuery(domainDetails, new String[] {"distinguishedName"}, searchString,LdapUtil.getDomainDN(distinguishedName));
                    if(keyList.size() > 0)
                    {
                        restoreStatus.put("status",getRecoveryStatus(true));
                        return restoreStatus;
                    }
                    else{
                        recoverObjErrorId.add(RMPErrorId.getErrorMsgFromNativeErrorCode(0L));
                        restoreStatus.put("status",getRecoveryStatus(false));
                        return restoreStatus;
                    }
                }
            }
            //added for DNS Zone ObjectType
            if(attrMask == 87)
            {
                // The restore value is a JSON array whose element 4 is passed to RestoreZone, the
                // element updateAllAttributeValues reads as the backup id. The restorer gets this
                // handler, and its Boolean result is mapped by getRecoveryStatus without queuing
                // anything.
                DnsManager dnsmanager = new DnsManager(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                JSONArray restval = new JSONArray(restoreValue.toString());
                long temp = 0;

                String currentInfoId = this.objectGuid;
                // A non-numeric objectGuid is translated through cidVsGuid into the id stored for
                // it; a numeric one is used as it is.
                if(!StringUtils.isNumeric(this.objectGuid)) {
                    ArrayList objGuid = new ArrayList<>();
                    objGuid.add(this.objectGuid);
                    currentInfoId = FrontLinkAttrManager.cidVsGuid(new ArrayList<>(), objGuid,domainDetails.getProperty("DOMAIN_ID")).getString(this.objectGuid);
                }
                restoreStatus.put("status",getRecoveryStatus(dnsmanager.RestoreZone(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")),restval.getLong(4), currentInfoId, temp, this)));
                return restoreStatus;
            }
            if(attrMask == 70)
            {
                // BitLockerManager restores this mask itself using both values and the DN, and its
                // outcome is mapped to a status.
                BitLockerManager bitlocker = new BitLockerManager(domainDetails);
                restoreStatus.put("status",getRecoveryStatus(bitlocker.restoreBitLockerObject(currentValue,restoreValue,this.distinguishedName,domainDetails, this)));
                return restoreStatus;
            }

            Hashtable<String, Object> attributeValue = new Hashtable<>();
            // GPO settings are queued with the Integer mask as ATTR_NAME instead of an LDAP name,
            // which is how the GroupPolicy modify entry tells them apart. A null restore value is
            // queued as "".
            if(GpoUtil.isGPOSetting(objectType.id.intValue(), attrMask)) {
                attributeValue.put(ATTR_NAME, attrMask);
                attributeValue.put(ATTR_VALUE, (restoreValue == null) ? "" : restoreValue.toString());
                propList.add(attributeValue);
                restoreStatus.put("status",0L);
                return restoreStatus;
            }
            // The per-type mask is resolved to an attribute id, and Attribute supplies the LDAP
            // name, AD data type and the link, multi-value and special-case flags that choose the
            // branch below.
            Integer attributeId = RmpAttributeUtil.getAttributeIdFromMask(
                    RmpAttributeUtil.getAttributeMaskFromObjectType(objectType.id.intValue(), attrMask));
            Attribute attrInfo = new Attribute(objectType.id.intValue(), attributeId);
            attributeValue.put(ATTR_NAME, attrInfo.attrName);
            attributeValue.put(DATA_HANDLER_TYPE, attrInfo.dataHandlerType);
            // Special-case masks are delegated to the RecoverySpecial handler registered for this
            // mask. A mask without a handler throws, which the catch below turns into status -1.
            if(attrInfo.specialCaseonRecovery)
            {
                restoreStatus.put("status",getRecoveryStatus(RecoverySpecial.handler.get(attrMask).invoke(currentValue, restoreValue, this, data)));
                return restoreStatus;
            }
            if(!attrInfo.isMultiValued){
                if(!(attrInfo.isFrontLinked)) {
                    if (!(attrInfo.isBacklinked)) {
                        // A null restore value queues 0 for long attributes and "" for the rest,
                        // with control code 1. The byte[] and multi-valued branches pair control
                        // code 1 with an empty value in the same way when they have nothing to
                        // restore.
                        if (restoreValue == null) {
                            if (attrInfo.adDatatye.equalsIgnoreCase("long")) {
                                attributeValue.put(ATTR_VALUE, Long.parseLong("0"));
                            } else {
                                attributeValue.put(ATTR_VALUE, "");
                            }
                            attributeValue.put(DW_CONTROL_CODE, 1L);
                        }

                        else if(attrInfo.adDatatye.equalsIgnoreCase("long")) {
                            // The stored AD value is parsed and unboxed before ==, so numbers
                            // compare by value. For example, AD "512" and restore "512" return
                            // status 0 without queuing anything.
                            Long currentadval = null;
                            if(ADValues.containsKey(attrInfo.attrName)) {
                                currentadval = Long.parseLong(BackupUtil.getSingleValue(ADValues, attrInfo.attrName).toString());
                            }
                            if(currentadval != null && currentadval == Long.parseLong(restoreValue.toString())) {
                                restoreStatus.put("status", 0L);
                                return restoreStatus;
                            }
                            attributeValue.put(ATTR_VALUE, Long.parseLong(restoreValue.toString()));
                        }

                        else if(attrInfo.adDatatye.equalsIgnoreCase("boolean")) {
                            // The restore value must be a Boolean here; any other type throws and
                            // gives -1. It is queued as the string "true" or "false", chosen
                            // case-insensitively from its text.
                            if(ADValues.containsKey(attrInfo.attrName) && ADValues.containsKey(attrInfo.attrName)) {
                                if(BackupUtil.getBoolean(ADValues, attrInfo.attrName).booleanValue() == ((Boolean) restoreValue).booleanValue()) {
                                    restoreStatus.put("status", 0L);
                                    return restoreStatus;
                                }
                            }
                            if(restoreValue.toString().equalsIgnoreCase("true")) {
                                attributeValue.put(ATTR_VALUE, "true");
                            } else {
                                attributeValue.put(ATTR_VALUE, "false");
                            }
                        } else if(attrInfo.adDatatye.equalsIgnoreCase("byte[]")) {
                            // The restore value is an array of byte arrays, and only the first one
                            // is used. It is turned into hex with two digits per byte, so
                            // [[10,255]] gives "0aff". An empty outer array leaves "" and sets
                            // control code 1.
                            JSONArray value = new JSONArray(restoreValue.toString());
                            String retval="";
                            if(value.length() != 0)
                            {
                                JSONArray jarr = (JSONArray) value.get(0);
                                for (int j = 0; j < jarr.length(); j++) {
                                    int val = jarr.getInt(j);
                                    String hex = Integer.toHexString(val);
                                    if(hex.length() == 1)
                                    {
                                        hex = "0"+hex;
                                    }
                                    retval = retval.concat(hex);
                                }
                            }
                            else{
                                attributeValue.put(DW_CONTROL_CODE, 1L);
                            }
                            // The hex comparison ignores case, so AD text "0AFF" equals "0aff" and
                            // nothing is queued.
                            if(retval.equalsIgnoreCase(BackupUtil.getString(ADValues, attrInfo.attrName))) {
                                restoreStatus.put("status", 0L);
                                return restoreStatus;
                            }
                            attributeValue.put(ATTR_VALUE, retval);
                            attributeValue.put(ATTR_VALUE_COUNT, Long.parseLong("1"));
                        } else {
                            // Any other type compares string forms. An AD value absent from
                            // ADValues never matches, so the value is queued.
                            Object currentVal = BackupUtil.getSingleValue(ADValues, attrInfo.attrName);
                            if(currentVal != null && currentVal.toString().equals(restoreValue.toString())) {
                                restoreStatus.put("status", 0L);
                                return restoreStatus;
                            }
                            attributeValue.put(ATTR_VALUE, restoreValue.toString());
                        }
                        attributeValue.put(ATTR_VALUE_COUNT, 1L);
                        propList.add(attributeValue);
                    }
                    else {	//isBacklinked
                        // For back links the backup id comes from the caller when it has one.
                        // Otherwise it is read from the restore value's JSON array: element 4 for
                        // gpBackLinks and element 3 for other masks, as Gson returns numbers as
                        // Double. For example, [1,2,3,40,77] gives 77 for gpBackLinks and 40
                        // otherwise. With no restore value, null is passed.
                        Properties temp;
                        if (restoreBackupId != null) {
                            temp = BackLinkAttrManager.restoreLinkedAttr(domainDetails, restoreBackupId, distinguishedName,
                                    objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate);
                        }
                        else{
                            ArrayList<Double> meta = new ArrayList<>();
                            if (restoreValue != null) {
                                meta = JSONObjectUtil.getObjectFromJsonString(restoreValue.toString(), meta.getClass());
                                Long toRestoreBackupId = (Objects.equals(attrInfo.attributeMaskIndex, LdapAttribute.gpBackLinks.ldapAttributeId)) ? meta.get(4).longValue() : meta.get(3).longValue();
                                temp = BackLinkAttrManager.restoreLinkedAttr(domainDetails, toRestoreBackupId, distinguishedName, objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate);
                            }
                            else{
                                temp = BackLinkAttrManager.restoreLinkedAttr(domainDetails, null, distinguishedName, objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate);
                            }
                        }
                        // The manager's Properties decide the status through its "result" entry
                        // and are returned whole, so appendRangedRestoreData can read the added,
                        // removed and skipped counts.
                        restoreStatus.put("status",getRecoveryStatus(temp));
                        restoreStatus.put("restoreValue",temp);
                        return restoreStatus;
                    }
                } else {	//isFrontLinked
                    // Forward links follow the same rules, with gpLink taking the id from element
                    // 4, and they also get deletedObjectList.
                    Properties temp;
                    if (restoreBackupId != null){
                        temp = FrontLinkAttrManager.restoreLinkedAttr(domainDetails, restoreBackupId, distinguishedName,
                                objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate, deletedObjectList);
                    }
                    else{
                        ArrayList<Double> meta = new ArrayList<>();
                        if (restoreValue != null) {
                            meta = JSONObjectUtil.getObjectFromJsonString(restoreValue.toString(), meta.getClass());
                            Long toRestoreBackupId = (Objects.equals(attrInfo.attributeMaskIndex, LdapAttribute.gpLink.ldapAttributeId)) ? meta.get(4).longValue() : meta.get(3).longValue();

                            temp = FrontLinkAttrManager.restoreLinkedAttr(domainDetails, toRestoreBackupId, distinguishedName, objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate, deletedObjectList);
                        }
                        else {
                            temp = FrontLinkAttrManager.restoreLinkedAttr(domainDetails, null, distinguishedName, objectGuid, attrMask, objectType, attrInfo, ADValues, toReanimate, deletedObjectList);
                        }
                    }
                    restoreStatus.put("status",getRecoveryStatus(temp));
                    restoreStatus.put("restoreValue",temp);
                    return restoreStatus;
                }
            } else {	//isMultiValued
                // Each JSON element becomes one string; byte[] elements become hex in the same way
                // as above. ATTR_VALUE_COUNT is the number of values, and a null restore value
                // leaves the list empty.
                ArrayList<String> valueList = new ArrayList<>();
                if (restoreValue != null) {
                    JSONArray jsonArray = new JSONArray(restoreValue.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if(attrInfo.adDatatye.equalsIgnoreCase("byte[]")) {
                            JSONArray jarr = (JSONArray) jsonArray.get(i);
                            String retval="";
                            for (int j = 0; j < jarr.length(); j++) {
                                int val = jarr.getInt(j);
                                String hex = Integer.toHexString(val);
                                if(hex.length() == 1) {
                                    hex = "0"+hex;
                                }
                                retval = retval.concat(hex);
                            }
                            valueList.add(retval);
                        } else {
                            valueList.add(jsonArray.get(i).toString());
                        }
                    }
                    attributeValue.put(ATTR_VALUE_COUNT, Long.parseLong(valueList.size()+""));
                }

                // One value is compared as a string with the AD value and queued as a single
                // string rather than a list.
                if(valueList.size() == 1) {
                    String currentadVal = BackupUtil.getString(ADValues, attrInfo.attrName);
                    if(currentadVal != null && valueList.get(0).equals(currentadVal))
                    {
                        restoreStatus.put("status", 0L);
                        return restoreStatus;
                    }
                    attributeValue.put(ATTR_VALUE, valueList.get(0));
                } else if (valueList.size() > 1) {
                    // Several byte[] values are joined with commas. AD's list is rendered the same
                    // way by stripping brackets and spaces, so ["0a","ff"] becomes "[0a, ff]" and
                    // then "0a,ff", which equals the restore text when the order matches.
                    if(attrInfo.adDatatye.compareToIgnoreCase("byte[]") == 0) {
                        String attrval = "";
                        for(int i=0; i<valueList.size(); i++)
                        {
                            attrval = attrval + valueList.get(i);
                            if(i != valueList.size()-1)
                            {
                                attrval= attrval+",";
                            }
                        }

                        if(ADValues.containsKey(attrInfo.attrName)) {
                            String currentadval = ((ArrayList)ADValues.get(attrInfo.attrName)).toString().replace("[", "").replace("]","").replace(" ","");
                            if (currentadval.equals(attrval))
                            {
                                restoreStatus.put("status", 0L);
                                return restoreStatus;
                            }
                        }
                        attributeValue.put(ATTR_VALUE, attrval);
                    }
                    else{
                        // Other multi-valued types match when the sizes are equal and every
                        // current value survives retainAll against the restore list. Current [a,b]
                        // with restore [b,a] therefore counts as unchanged, whatever the order.
                        ArrayList currentadVal = (ArrayList) ADValues.get(attrInfo.attrName);
                        if(currentadVal != null && currentadVal.size() == valueList.size())
                        {
                            ArrayList currentValList = new ArrayList<>(currentadVal);
                            currentValList.retainAll(valueList);
                            if(currentValList.size() == valueList.size())
                            {
                                restoreStatus.put("status", 0L);
                                return restoreStatus;
                            }
                        }
                        attributeValue.put(ATTR_VALUE, valueList);
                    }
                } else if (valueList.isEmpty()) {
                    attributeValue.put(ATTR_VALUE, "");
                    attributeValue.put(ATTR_VALUE_COUNT, Long.parseLong("1"));
                    attributeValue.put(DW_CONTROL_CODE, 1L);
                }
                propList.add(attributeValue);
            }
        } catch (Exception e) {
            // Any exception, including bad JSON or a type mismatch, gives status -1. The Hashtable
            // is added only at the end of each branch, so a failing call leaves propList
            // unchanged.
            e.printStackTrace();
            LogWriter.recovery.severe(String.format("RecoveryHandler.updateAttributeInfo attrMask: %d exception: %s",
                    attrMask, e));
            restoreStatus.put("status",-1L);
            return restoreStatus;
        }
        // Reached after a value was queued: status 0 means pending until recoverObject writes it.
        restoreStatus.put("status",0L);
        return restoreStatus;
    }

    /**
     * Restores every selected attribute from the change data and records the outcome in
     * recoveredEntity.attrs. Keys in data are an "o" or "b" prefix followed by the mask; isdeleted
     * picks "o" as the restore prefix and otherwise "b". Dependent attributes are handled together
     * after the loop, and setDefaultAttributes runs last.
     */
    public void updateAllAttributeValues(JSONObject data, RecoveredEntity recoveredEntity,
                                         RecoverySettingsObject recoverySettings, JSONArray attrList, ArrayList<String> deletedObjectList, boolean isdeleted) {
        try {
            boolean isPasswordPreserved = false;
            String keytype="o";
            String keyPrefix="o";
            if (!isdeleted) {
                keytype="b";
                keyPrefix="b";
            }
            if (data.has("isPwdPreserved")) {
                isPasswordPreserved = data.getBoolean("isPwdPreserved");
            }
            String attributeMask;

            // With no explicit list, all keys in data are scanned without a prefix, and the
            // startsWith check keeps only keys of the chosen kind. Otherwise each listed mask gets
            // the prefix added. The GroupPolicy branch adds nTSecurityDescriptor to the caller's
            // attrList array itself.
            if (attrList.length() == 0) {
                attrList = data.names();
                keyPrefix = "";
            }else if (this.toReanimate && this.objectType == ObjectType.GroupPolicy) {
                List<String> attribsList = RMPCommonUtil.getAttributeList(attrList);
                String ntSecurityDescriptor = LdapAttribute.nTSecurityDescriptor.ldapAttributeId.toString();
                if(null != attribsList && !attribsList.contains(ntSecurityDescriptor)) {
                    attrList.put(ntSecurityDescriptor);
                }
            }

            Object recoveryValueObject;
            String attPrefix;
            JSONObject attrData;
            HashMap dependentAttributes = new HashMap<Integer, JSONObject>();
            for (int i = 0; i < attrList.length(); i++) {
                String key = keyPrefix+attrList.get(i).toString();
                // For example, with isdeleted true and listed mask 12 the key is "o12", and
                // attributeMask becomes "12".
                if(key.startsWith(keytype)) {
                    attributeMask = key.substring(1);
                    // CountryCode is skipped here entirely and gets no RecoveredAttributeInfo.
                    if (attributeMask.equals(LdapAttribute.CountryCode.ldapAttributeId.toString())) {
                        continue;
                    }
                    recoveryValueObject = data.get(key);
                    int attributeMaskInt = Integer.parseInt(attributeMask);
                    // The current value is read from the "o" key for back-linked masks and from
                    // the "b" key otherwise, which is the reverse of the restore prefix for
                    // non-deleted data.
                    attPrefix = BackwardLink.isBackwardLink(attributeMaskInt) ? "o" : "b";
                    Object currentValueObject = data.has(attPrefix + attributeMask) ? data.get(attPrefix + attributeMask) : null;

                    // Computer servicePrincipalName is left out unless the data says the password
                    // was preserved.
                    if (attributeMaskInt == LdapAttribute.ServicePrincipalName.ldapAttributeId
                            && objectType == ObjectType.Computer && !isPasswordPreserved)
                        continue;

                    Properties temp = new Properties();
                    // DNS records take the backup id from element 4 of the keytype+"87" entry,
                    // always translate the GUID through cidVsGuid, and recycle the zone instead of
                    // queuing anything.
                    if(attributeMaskInt == LdapAttribute.Records.ldapAttributeId){
                        DnsManager dnsmanager = new DnsManager(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                        JSONArray jarr = new JSONArray(data.get(keytype+"87").toString());
                        long backupid = jarr.getLong(4);
                        ArrayList objGuid = new ArrayList<>();
                        objGuid.add(this.objectGuid);
                        String currentInfoId = FrontLinkAttrManager.cidVsGuid(new ArrayList<>(), objGuid, domainDetails.getProperty("DOMAIN_ID")).getString(this.objectGuid);
                        long status = getRecoveryStatus(dnsmanager.recycleZone(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")), currentInfoId, backupid));
                        temp.put("status", status);
                    }
                    else {
                        // Back links pass the current value as both current and restore value,
                        // with no backup id, so the link manager takes the backup id from that
                        // array.
                        if (BackwardLink.isBackwardLink(attributeMaskInt)) {
                            temp = updateAttributeInfo(attributeMaskInt, currentValueObject, currentValueObject,
                                    null, data, deletedObjectList);
                        } else {
                            // Dependent attributes are collected with both values and restored
                            // together by DependentAttributes after the loop; continue skips the
                            // per-attribute record here.
                            if (DependentAttributes.isDependentAttribute(attributeMaskInt)) {
                                attrData = new JSONObject();
                                attrData.put("recoveryvalue", recoveryValueObject);
                                attrData.put("currentvalue", currentValueObject);
                                dependentAttributes.put(attributeMaskInt, attrData);
                                continue;
                            }
                            temp = updateAttributeInfo(attributeMaskInt, currentValueObject, recoveryValueObject, null, data, deletedObjectList);
                        }
                    }

                    // Returns [status, display value]. For linked attributes the display value
                    // becomes the count array built by appendRangedRestoreData.
                    ArrayList retval = appendRangedRestoreData(temp, attributeMaskInt, recoveryValueObject);
                    // When managedBy is restored on a group and reportToOwner is not among the
                    // listed masks, addOwnerAttr gets the link result so it can clear
                    // reportToOwner on its own.
                    if(Integer.parseInt(attributeMask) == LdapAttribute.managedBy.ldapAttributeId
                            && (objectType == ObjectType.Group || objectType == ObjectType.DynamicDistributionGroup)){
                        ArrayList attrArray = new Gson().fromJson(attrList.toString(), new TypeToken<List>(){}.getType());
                        if (!attrArray.contains(LdapAttribute.reportToOwner.ldapAttributeId.toString())) {
                            addOwnerAttr((Properties) temp.get("restoreValue"));
                        }
                    }
                    long status = (long) retval.get(0);
                    recoveryValueObject = retval.get(1);

                    // The current value shown to the user is recomputed from ADValues rather than
                    // taken from the stored data.
                    currentValueObject = assignCurrentValue(attributeMaskInt, currentValueObject );

                    //PrimaryGroup
                    if(attributeMaskInt == LdapAttribute.primaryGroup.ldapAttributeId){
                        JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainDetails.getProperty("DOMAIN_ID"), recoveryValueObject.toString());
                        if(objectDetail != null && objectDetail.has("OBJECT_DN")) {
                            recoveryValueObject = LdapUtil.getCommonName(objectDetail.getString("OBJECT_DN"));
                        }
                        if (currentValueObject != null){
                            objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainDetails.getProperty("DOMAIN_ID"), currentValueObject.toString());
                            if(objectDetail != null && objectDetail.has("OBJECT_DN")) {
                                currentValueObject = LdapUtil.getCommonName(objectDetail.getString("OBJECT_DN"));
                            }
                        }
                    }
                    // The first two fields are left empty; the object type mask, attribute mask,
                    // both values and the status describe the attribute.
                    RecoveredAttributeInfo recoveredAttribInfo = new RecoveredAttributeInfo("", "",
                            objectType.maskValue.toString(), attributeMask, currentValueObject, recoveryValueObject, status);

                    recoveredEntity.attrs.add(recoveredAttribInfo);
                }
            }
            if(!dependentAttributes.isEmpty()) {
                DependentAttributes.setDependentAttributes(dependentAttributes,data,recoveredEntity,deletedObjectList,this,this.objectType);
            }
            // Runs after the loop so recoverAttrList holds every mask processed, which is what
            // decides whether the default UserAccountControl is applied.
            setDefaultAttributes(data, recoverySettings);
        } catch (Exception e) {
            // An exception ends the loop, so the remaining attributes, the dependent attributes
            // and the defaults are all skipped for this object.
            LogWriter.recovery.severe(String.format("RecoveryHandler.getAllAttributeValues objectGuid:%1$s exception:%2$s %3$s",
                    objectGuid, e, LogWriter.getStackTrace(e)));
        }
    }

    /**
     * Builds the current value shown for one mask from ADValues. Single values are returned as
     * read, byte[] values as integer lists, and linked attributes as a one-element count array.
     * When AD has no value, a few defaults apply; otherwise the passed value is returned
     * unchanged.
     */
    public Object assignCurrentValue(int attributeMaskInt, Object currentValueObject) {
        try {
            if(GpoUtil.isGPOSetting(objectType.id.intValue(), attributeMaskInt))
                return currentValueObject;

            Attribute attrinfo = Attribute.getAttributeObject(objectType.id.intValue(), attributeMaskInt);
            boolean contains = false;
            // Front-linked attributes may appear in ADValues only under their ranged keys, which
            // still counts as present.
            if (attrinfo.isFrontLinked) {
                contains = this.ADValues.containsKey(attrinfo.attrName + ";range=1-1")
                        || this.ADValues.containsKey(attrinfo.attrName + ";range=0-0");
            }
            if (ADValues.containsKey(attrinfo.attrName) || contains) {
                // Plain single-valued attributes return the AD value as it is: bytes through
                // hexToInt, booleans through BackupUtil.getBoolean, and anything else as its
                // single value.
                if (!attrinfo.isMultiValued && !ForwardLink.isForwardLink(attributeMaskInt)
                        && !BackwardLink.isBackwardLink(attributeMaskInt)) {
                    if (attrinfo.adDatatye.equalsIgnoreCase("byte[]"))
                        currentValueObject = GeneralUtil.hexToInt((ArrayList)this.ADValues.get(attrinfo.attrName));
                    else if (attrinfo.adDatatye.equalsIgnoreCase("boolean"))
                        currentValueObject =
                                BackupUtil.getBoolean(this.ADValues, attrinfo.attrName);
                    else
                        currentValueObject =
                                BackupUtil.getSingleValue(this.ADValues, attrinfo.attrName);
                } else if (attrinfo.adDatatye.equalsIgnoreCase("byte[]") &&
                        !attrinfo.attrName.equals("nTSecurityDescriptor")) {
                    // Multi-valued byte[] values are converted to integer lists;
                    // nTSecurityDescriptor is excluded and falls through to the later branches.
                    ArrayList tempList = GeneralUtil.hexToInt((ArrayList)this.ADValues.get(attrinfo.attrName));
                    currentValueObject = tempList;
                } else {
                    JSONArray currentVal = new JSONArray();
                    if (attrinfo.isBacklinked) {
                        // Back links report the number of AD values; memberOf on users and
                        // computers adds one to that number.
                        if (attributeMaskInt == LdapAttribute.memberOf.ldapAttributeId && (objectType == ObjectType.User || objectType == ObjectType.Computer)) {
                            currentVal.put(((ArrayList)this.ADValues.get(attrinfo.attrName)).size() + 1);
                        } else {
                            currentVal.put(((ArrayList)this.ADValues.get(attrinfo.attrName)).size());
                        }
                        currentValueObject = currentVal;
                    } else if (attrinfo.isFrontLinked) {
                        // The front-link count starts from element 0 of the passed value, adds the
                        // "range=1-1" entries and subtracts the "range=0-0" entries, and never
                        // goes below zero. For example, [5] with 2 added and 1 removed gives [6],
                        // and [0] with 3 removed gives [0].
                        int added = this.ADValues.containsKey(attrinfo.attrName + ";range=1-1") ? (
                                (ArrayList)
                                        this.ADValues.get(attrinfo.attrName + ";range=1-1")).size() : 0;

                        int removed = this.ADValues.containsKey(attrinfo.attrName + ";range=0-0") ? (
                                (ArrayList)
                                        this.ADValues.get(attrinfo.attrName + ";range=0-0")).size() : 0;

                        int total = (new JSONArray(currentValueObject.toString())).getInt(0);
                        total += added - removed;
                        if (total < 0) {
                            total = 0;
                        }
                        currentVal.put(total);
                        currentValueObject = currentVal;
                    } else {
                        currentValueObject = new JSONArray((ArrayList)this.ADValues.get(attrinfo.attrName));
                    }
                }
            } else {
                // When AD holds nothing, memberOf for users and computers shows [1], manager keeps
                // only element 0 of its array, and non-ranged dnsrecord or ranged back links show
                // "".
                if (attrinfo.isBacklinked && attributeMaskInt == LdapAttribute.memberOf.ldapAttributeId
                        && (objectType == ObjectType.User || objectType == ObjectType.Computer)) {
                    JSONArray currentVal = new JSONArray();
                    currentVal.put(1);
                    currentValueObject = currentVal;
                } else if (attrinfo.isFrontLinked && attributeMaskInt == LdapAttribute.manager.ldapAttributeId) {
                    JSONArray currentVal = new JSONArray();
                    currentVal.put(new JSONArray(currentValueObject.toString()).getInt(0));
                    currentValueObject = currentVal;
                } else if ((!attrinfo.isRanged && attrinfo.attrName.equalsIgnoreCase("dnsrecord"))
                        || (attrinfo.isBacklinked && attrinfo.isRanged)) {
                    currentValueObject = "";
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed. The value passed in is returned unless a branch had
            // already replaced it.
            e.printStackTrace();
        }
        return currentValueObject;
    }


    /**
     * Returns a two-item list of status and display value. For forward or back links with a
     * restore value, the value becomes an array: the first restore element, added and removed,
     * then modified for Records, modified and skipped for GPO links, or skipped for others, plus
     * addSkipped and rmvSkipped when given.
     */
    public ArrayList appendRangedRestoreData(Properties temp, Integer attributeMaskInt, Object recoveryValueObject) {
        ArrayList retval = new ArrayList();
        // Read outside the try, so temp must hold "status" as a Long; otherwise the exception
        // reaches updateAllAttributeValues.
        long status = (long) temp.get("status");
        try {
            if (temp.containsKey("restoreValue")) {
                if (recoveryValueObject != null) {
                    Properties restoreprop = (Properties) temp.get("restoreValue");
                    if (ForwardLink.isForwardLink(attributeMaskInt) || BackwardLink.isBackwardLink(attributeMaskInt)) {
                        long added, removed, skipped;
                        added = (long) restoreprop.get("added");
                        removed = (long) restoreprop.get("removed");
                        skipped = (long) restoreprop.get("skipped");
                        long addSkipped = 0, rmvSkipped = 0;
                        boolean hasSkippedInfo = false;
                        // When split skip counts exist, their sum replaces "skipped". For example,
                        // addSkipped 1 and rmvSkipped 2 give skipped 3.
                        if (restoreprop.containsKey("addSkipped")) {
                            addSkipped = (long) restoreprop.get("addSkipped");
                            rmvSkipped = (long) restoreprop.get("rmvSkipped");
                            skipped = addSkipped + rmvSkipped;
                            hasSkippedInfo = true;
                        }
                        JSONArray newRestoreVal = new JSONArray();
                        JSONArray restoreToVal = new JSONArray(recoveryValueObject.toString());
                        // For example, member with restore [4,...], 2 added, 1 removed and 0
                        // skipped gives [4,2,1,0].
                        newRestoreVal.put(restoreToVal.getLong(0));
                        newRestoreVal.put(added);
                        newRestoreVal.put(removed);
                        boolean unabletoModify = false;
                        if (Objects.equals(attributeMaskInt, LdapAttribute.Records.ldapAttributeId)) {
                            newRestoreVal.put(((long) restoreprop.get("modified")));
                        } else if (Objects.equals(attributeMaskInt, LdapAttribute.gpBackLinks.ldapAttributeId) || Objects.equals(attributeMaskInt, LdapAttribute.gpLink.ldapAttributeId)) {
                            long modified = (long) restoreprop.get("modified");
                            newRestoreVal.put(modified);
                            newRestoreVal.put(skipped);
                            // A GPO link with nothing added, removed or modified but something
                            // skipped, such as 0,0,0 and 3, is reported as UNABLE_TO_MODIFY.
                            unabletoModify = added + removed + modified == 0 && skipped > 0;
                        } else {
                            newRestoreVal.put(skipped);
                        }
                        if (hasSkippedInfo) {
                            newRestoreVal.put(addSkipped);
                            newRestoreVal.put(rmvSkipped);
                        }
                        if (unabletoModify)
                            status = (long) RMPErrorId.UNABLE_TO_MODIFY.value;
                        recoveryValueObject = newRestoreVal;
                    }
                } else if(attributeMaskInt == LdapAttribute.managedBy.ldapAttributeId){
                    // managedBy with no restore value fails with UNABLE_TO_MODIFY whenever the
                    // manager skipped any value.
                    Properties restoreprop = (Properties) temp.get("restoreValue");
                    long skipped = (long) restoreprop.get("skipped");
                    if(skipped > 0)
                        status = (long) RMPErrorId.UNABLE_TO_MODIFY.value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        retval.add(status);
        retval.add(recoveryValueObject);
        return retval;
    }

    /**
     * Adds defaults not covered by the attribute loop, so it must run after it. Users and
     * computers get their stored UserAccountControl through its special handler when that mask was
     * not processed. Users then get either the default password or, if the password was preserved,
     * the default pwdLastSet value.
     */
    public void setDefaultAttributes(JSONObject data, RecoverySettingsObject recoverySettings) {
        try {
            boolean isPasswordPreserved = false;
            if (data.has("isPwdPreserved")) {
                isPasswordPreserved = data.getBoolean("isPwdPreserved");
            }
            if (!recoverAttrList.contains(LdapAttribute.UserAccountControl.ldapAttributeId)
                    && (objectType == ObjectType.User || objectType ==ObjectType.Computer)) {
                String UACValue = null;
                // The "o" value is preferred over the "b" value; with neither present nothing is
                // applied.
                if (data.has("o" + LdapAttribute.UserAccountControl.ldapAttributeId)) {
                    UACValue = data.get("o" + LdapAttribute.UserAccountControl.ldapAttributeId).toString();
                } else if (data.has("b" + LdapAttribute.UserAccountControl.ldapAttributeId)) {
                    UACValue = data.get("b" + LdapAttribute.UserAccountControl.ldapAttributeId).toString();
                }
                if (UACValue != null) {
                    RecoverySpecial.handler.get(LdapAttribute.UserAccountControl.ldapAttributeId).invoke( "", UACValue, this, null);
                }
            }
            if (objectType == ObjectType.User) {
                if(!isPasswordPreserved) {
                    // The password is only stored here; it reaches AD when recoverObject runs the
                    // User modify entry.
                    setPassword(recoverySettings.defaultPassword);
                }
                else {
                    RecoverySpecial.handler.get(LdapAttribute.PwdLastSet.ldapAttributeId).invoke( "", RecoverySettingsObject.defaultPwdLastSetValue.toString(), this, null);
                }
            }
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.setDefaultAttributes objectGuid:%1$s exception:%2$s %3$s",
                    objectGuid, e, LogWriter.getStackTrace(e)));
        }
    }

    /**
     * Writes everything queued in one native call and returns whether it succeeded. With nothing
     * queued it returns true at once without contacting AD. The lists are kept afterwards;
     * clearRequiredLists empties them.
     */
    public boolean recoverObject() {
        try {
            if (propList.isEmpty() && modifyList.isEmpty() && password == null) {
                return true;
            }
            String searchString;

            // The object is found by its encoded objectGUID. For GroupPolicy the GUID is first
            // resolved through GpoUtil.getGpoGuid.
            if (objectType != ObjectType.GroupPolicy) {
                searchString = "(objectGUID=" + LdapUtil.encodeObjectGUID(objectGuid) + ")";
            } else {
                String guid = GpoUtil.getGpoGuid(objectGuid, domainDetails);
                searchString = "(objectGUID=" + LdapUtil.encodeObjectGUID(guid) + ")";
            }

            // Any exception, including a type missing from modify, records SETTITNG_ATTRIBUTES and
            // returns false.
            ADSADErrorHandler errHandler = modify.get(objectType.id).invoke(searchString, this);
            return (checkADSADExecptions(errHandler, searchString));

        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s %s", e, LogWriter.getStackTrace(e)));
            recoverObjErrorId.add((long) RMPErrorId.SETTITNG_ATTRIBUTES.value);
        }
        return false;
    }

    /**
     * Turns the native result into true or false. The domain-level check runs before the
     * search-level one, and each may throw ADSADException, which sets statusId and adds the mapped
     * id. A null handler fails in the generic catch without an error id.
     */
    public Boolean checkADSADExecptions(ADSADErrorHandler errHandler, String searchString) {
        try{
            errHandler.checkForException(domainDetails.get("DOMAIN_NAME"));
            errHandler.checkForException(searchString);
            Hashtable error = errHandler.getError(searchString);
            // Only an entry with ERROR_MESSAGE counts as a failure; otherwise the write succeeded.
            if (error != null && error.containsKey("ERROR_MESSAGE")) {
                statusId = StatusId.getStatusIdFromErrorMessage((String) error.get("ERROR_MESSAGE"));
                ArrayList<Hashtable> errorList = errHandler.getErrorList(searchString);
                String errorMsg = (String) errorList.get(0).get("ERROR_MESSAGE");
                // A single permission_withdrawn warning counts as success, and statusId keeps the
                // value mapped from the message.
                if(errorList.size() == 1 && errorMsg.equalsIgnoreCase("ads.user_mgmt.native.warning.permission_withdrawn")) {
                    return true;
                }
                // Otherwise statusId is taken from the first error's message and code, and every
                // error id in the list is appended to recoverObjErrorId.
                statusId = RMPErrorId.getStatusIdFromErrorMessage(errorMsg, (String) errorList.get(0).get("ERROR_CODE"));
                RMPErrorId.setErrorIds(errorList, recoverObjErrorId);
                return false;
            }
            return true;
        }
        catch(ADSADException ex)
        {
            statusId = RMPErrorId.getStatusIdFromErrorMessage(ex.getExceptionMsg(),ex.getExceptionCode());
            recoverObjErrorId.add(RMPErrorId.getStatusIdFromErrorMessage(ex.getExceptionMsg(),ex.getExceptionCode()));
        }
        catch(Exception ex)
        {
            LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s %s", ex, LogWriter.getStackTrace(ex)));
        }
        return false;
    }

    /**
     * Null clears the pending password; a non-null value makes recoverObject write even when no
     * attributes are queued.
     */
    public void setPassword(String defaultpassword) {
        this.password = defaultpassword;
    }

    /**
     * Re-creates a deleted object under its backed-up parent and takes on the new GUID. The result
     * is "" when nothing was attempted or creation failed, null after an exception, and the parent
     * DN result when parent reanimation gives nothing. On success it returns the restored DN, and
     * objectGuid and the tables then carry the new GUID.
     */
    public String createNewObject(long domainId, String objGuid, Properties domainSettings, String distinguishedName,
                           ObjectType objectType, GpoRestore gpoRestore, boolean isChild, String recreatedParentDn,
                           ArrayList recycledParentObjects) {
        String restoreDN = "";
        JSONObject object = BackupRetriever.getLatestInfoByObjectGuid(domainId, objGuid);
        try {
            // Creation happens only when the object has backup history and a
            // DELETED_OBJECT_CONTAINER__EMPTY error was already recorded; otherwise "" is
            // returned.
            if (object.getBoolean("HAS_HISTORY") && recoverObjErrorId.contains((long) RMPErrorId.DELETED_OBJECT_CONTAINER__EMPTY.value)) {
                String parentDN = null;
                String parentGuid = object.get("PARENT_GUID").toString();

                // A child of a parent re-created in the same run uses that DN; otherwise the
                // parent's latest backed-up "dn" is used.
                if(isChild && recreatedParentDn != null)
                {
                    parentDN = recreatedParentDn;
                }
                else {
                    JSONObject parentObject = BackupRetriever.getLatestInfoByObjectGuid(domainId, parentGuid );
                    if(parentObject == null) {
                        return restoreDN;
                    }
                    JSONObject parentData = (JSONObject) parentObject.get( "CHANGE_DATA");
                    if(parentData != null) {
                        parentDN = parentData.get("dn").toString();
                    }
                }

                if (parentDN != null) {

                    // A deleted parent is reanimated as an OU through a separate handler, so its
                    // queued values and errors stay out of this one.
                    if(LdapUtil.isObjectDeleted(parentDN)) {
                        RecoveryHandler recHandler = new RecoveryHandler( domainSettings, objectType, parentGuid,parentDN);
                        parentDN = RecycleBinManager.reanimateDeletedObject(parentGuid, domainId,
                                ObjectType.OU, domainSettings, parentDN, gpoRestore, recHandler ,true, false, null,
                                recycledParentObjects,null);
                        if (parentDN == null || parentDN.isEmpty()) {
                            return parentDN;
                        }
                        if(!recycledParentObjects.contains(parentGuid)) {
                            recycledParentObjects.add(parentGuid);
                        }
                    }

                    long err = -1;
                    // The name comes from the deleted DN. OU, User, Contact and Group names are
                    // escaped before creation; Computer passes the name unescaped for both of its
                    // name arguments.
                    String name = LdapUtil.getCommonNameFromDeletedObjectDN(distinguishedName);
                    JSONObject result = new JSONObject();
                    if (objectType == ObjectType.OU) {
                        name = RMPCommonUtil.escapeString(name,RmpConstants.USERNAME_ESCAPE_CHARECTERS);
                        err = ADSNativeHandler.addOU(domainSettings,ObjectType.values()[ObjectType.OU.id.intValue()].name(),name, parentDN);
                    } else if (objectType == ObjectType.User) {
                        JSONObject data = (JSONObject) object.get("CHANGE_DATA");
                        String samAccountName = null,userPrincipalName=null;
                        if (data.has("b" + LdapAttribute.samAccountName.ldapAttributeId)) {
                            samAccountName = data.get("b" + LdapAttribute.samAccountName.ldapAttributeId).toString();
                        }
                        else  if (data.has("o" + LdapAttribute.samAccountName.ldapAttributeId)) {
                            samAccountName = data.get("o" + LdapAttribute.samAccountName.ldapAttributeId).toString();
                        }
                        if (data.has("b" + LdapAttribute.userPrincipalName.ldapAttributeId)) {
                            userPrincipalName = data.get("b" + LdapAttribute.userPrincipalName.ldapAttributeId).toString();
                        }
                        else if (data.has("o" + LdapAttribute.userPrincipalName.ldapAttributeId)) {
                            userPrincipalName = data.get("o" + LdapAttribute.userPrincipalName.ldapAttributeId).toString();
                        }
                        result = RecoverySettings.getDefaultPassword(Long.toString(domainId));
                        name = RMPCommonUtil.escapeString(name,RmpConstants.USERNAME_ESCAPE_CHARECTERS);
                        // Users are created with the domain's default password, stored later for
                        // the follow-up write.
                        err = ADSNativeHandler.addUser(domainSettings,parentDN, name, samAccountName, result.get("pwd").toString(), new ArrayList<>(),userPrincipalName);
                    }
                    else if (objectType == ObjectType.Computer)
                    {
                        result = RecoverySettings.getDefaultPassword(Long.toString(domainId));
                        err = ADSNativeHandler.addComputer(domainSettings,parentDN,name,name, result.get("pwd").toString());
                    }
                    else if (objectType == ObjectType.Contact)
                    {
                        name = RMPCommonUtil.escapeString(name,RmpConstants.USERNAME_ESCAPE_CHARECTERS);
                        err = ADSNativeHandler.addContact(domainSettings,parentDN,name);
                    }
                    else if (objectType == ObjectType.Group)
                    {
                        name = RMPCommonUtil.escapeString(name,RmpConstants.USERNAME_ESCAPE_CHARECTERS);
                        err = ADSNativeHandler.addGroup(domainSettings,parentDN,name, new ArrayList<>());
                    }
                    else if (objectType == ObjectType.DynamicDistributionGroup)
                    {
                        name = RMPCommonUtil.escapeString(name,RmpConstants.USERNAME_ESCAPE_CHARECTERS);
                    }
                    // Zero from the add call means success: earlier errors are cleared so the
                    // restored object is not reported as failed.
                    if(err == 0)
                    {
                        recoverObjErrorId.clear();
                        if(objectType == ObjectType.User) {
                            this.setPassword(result.get("pwd").toString());
                        }
                        // A deleted DN is mapped onto the parent DN; an ordinary DN is kept as it
                        // is.
                        if(LdapUtil.isObjectDeleted(distinguishedName)) {
                            restoreDN = RecycleBinManager.getRestoreDistinguishedName(distinguishedName, parentDN);
                        }
                        else {
                            restoreDN = distinguishedName;
                        }

                        //Getting NewGUID if it is created
                        ArrayList prop = ADSNativeHandler.executeADQuery(domainSettings, new String[]{"objectGUID"},
                                "(distinguishedName=" + escapeFilterValue(restoreDN) + ")", parentDN);
                        // The new GUID is read back by DN under the parent. An empty result makes
                        // get(0) throw, which the catch turns into null.
                        Properties objectProp = (Properties) prop.get(0);
                        this.newObjGuid = BackupUtil.getGuid(objectProp, "objectGUID").toString();
                        // From here on this handler targets the new object, so recoverObject's
                        // GUID search finds it.
                        this.objectGuid = this.newObjGuid;
                        BackupUtil.updateDeleteObjectState(domainId, objGuid, false, restoreDN);
                        updateTables(domainId, objGuid);

                        // OUs are also stored in RMPOUInfo, both as objects and as parents of
                        // other rows.
                        if( objectType == ObjectType.OU)
                        {
                            updateOuTable(domainId, "OBJECT_GUID",objGuid);
                            updateOuTable(domainId, "PARENT_GUID",objGuid);
                        }
                    }
                }
                else {
                    LogWriter.recovery
                            .info(String.format("RecoveryHandler.createNewObject: parentDN is NULL for %1$s",
                                    distinguishedName));
                }
            }
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.createNewObject dn:%1$s exception:%2$s",
                    distinguishedName, e));
            return null;
        }
        return restoreDN;
    }

    /**
     * Replaces the old GUID with newObjGuid in the GUID columns of the per-domain tables, named
     * with a domain suffix such as "RMPObjCurrentInfo_3" for domain 3, and in the shared
     * RMPObjRecoveryInfo table.
     */
    public void updateTables(long domainId, String objGuid)
    {
        update(domainId,"OBJECT_GUID",objGuid,this.newObjGuid,"RMPObjCurrentInfo_"+domainId);
        update(domainId,"PARENT_GUID",objGuid,this.newObjGuid,"RMPObjCurrentInfo_"+domainId);
        update(domainId,"OBJECT_GUID",objGuid,this.newObjGuid,"RMPObjMetaVerInfo_"+domainId);
        update(domainId,"PARENT_GUID",objGuid,this.newObjGuid,"RMPObjMetaVerInfo_"+domainId);
        update(domainId,"OBJECT_GUID",objGuid,this.newObjGuid,"RMPObjVerInfo_"+domainId);
        update(domainId,"OBJECT_GUID",objGuid,this.newObjGuid,"RMPAttributesBackupInfo_"+domainId);
        update(domainId,"OBJECT_GUID",objGuid,this.newObjGuid,"RMPObjRecoveryInfo");
        update(domainId,"BACKLINK_OBJECT_GUID",objGuid,this.newObjGuid,"RMPRangedAttributesNew_"+domainId);
        update(domainId,"FRONTLINK_OBJECT_GUID",objGuid,this.newObjGuid,"RMPRangedAttributesNew_"+domainId);
    }

    /**
     * Sets updateCol to newObjGuid on rows whose updateCol holds oldGuid. Failures are logged and
     * not thrown, so one failed table does not stop the remaining updates.
     */
    public void update(long domainId, String updateCol, String oldGuid, String updateGuid, String updateTable)
    {

        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(updateTable);
            updateQuery.setUpdateColumn(updateCol, this.newObjGuid);
            Criteria updateCriteria = new Criteria(Column.getColumn(updateTable, updateCol), oldGuid, 0);
            // RMPObjRecoveryInfo has no domain suffix, so it is also filtered by DOMAIN_ID. The ==
            // test works because updateTables passes the same interned literal; a table name built
            // at runtime would not match.
            if (updateTable == "RMPObjRecoveryInfo") {
                updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("RMPObjRecoveryInfo", "DOMAIN_ID"), domainId, 0));
            }
            updateQuery.setCriteria(updateCriteria);
            CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
        }
        catch(Exception e){
            LogWriter.recovery.severe("RecycleBinManager.update "+e);
        }
    }

    /**
     * RMPOUInfo is shared across domains, so the old GUID is matched together with the domain id.
     */
    public void updateOuTable(long domainId, String updateCol, String oldGuid)
    {

        try{
            UpdateQuery updQuery = new UpdateQueryImpl("RMPOUInfo");
            updQuery.setUpdateColumn(updateCol, this.newObjGuid);
            Criteria updateCrit = new Criteria(Column.getColumn("RMPOUInfo", updateCol), oldGuid, 0);
            updateCrit = updateCrit.and(new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0));
            updQuery.setCriteria(updateCrit);
            CommonUtil.getPersistence(new boolean[0]).update(updQuery);
        }
        catch(Exception e)
        {
            LogWriter.recovery.severe("RecycleBinManager.updateOuTable "+e);
        }
    }

    /**
     * Empties everything recoverObject would write and clears the password. Error ids,
     * recoverAttrList, ADValues and statusId are kept.
     */
    public void clearRequiredLists() {
        propList.clear();
        modifyList.clear();
        tsList.clear();
        winNTAttributeList.clear();
        groupList.clear();
        this.password = null;
    }

    /**
     * Uses a managedBy link result to decide whether to clear reportToOwner. It does so when any
     * value was skipped or values were only removed: 0 added, 1 removed and 0 skipped clears it,
     * while 1 added and 1 removed does not. The write goes through a fresh handler, so this
     * handler's queue and errors stay untouched.
     */
    public void addOwnerAttr(Properties resultProp) {
        try{
            Long add = (Long)resultProp.get("added");
            Long rem = (Long)resultProp.get("removed");
            Long skip = (Long)resultProp.get("skipped");
            if(skip != 0 || (rem != 0 && add == 0))
            {
                Hashtable<String, Object> ownerhashtable = new Hashtable<>();
                ownerhashtable.put("ATTRIB_VALUE_COUNT", 1l);
                ownerhashtable.put("ATTRIB_LDAP_NAME", "reportToOwner");
                ownerhashtable.put("DATA_HANDLER_TYPE", new Long(6l));
                ownerhashtable.put(ATTR_VALUE,"");
                ownerhashtable.put(DW_CONTROL_CODE, 1L);
                // The fresh handler writes the change right away with its own recoverObject. Its
                // result and errors are not copied back.
                RecoveryHandler handlerObj = new RecoveryHandler( domainDetails,objectType, objectGuid,distinguishedName);
                handlerObj.propList.add(ownerhashtable);
                handlerObj.recoverObject();
            }
        }catch(Exception e)
        {
            e.printStackTrace();

        }
    }
}
