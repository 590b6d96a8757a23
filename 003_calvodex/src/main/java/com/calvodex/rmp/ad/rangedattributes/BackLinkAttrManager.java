/*
 * Restores a back linked attribute of one object by rewriting the forward link on each object at
 * the other end. restoreLinkedAttr resolves the object's current info id, reads the DNs linked to
 * it at the backup and compares them with its current values, then calls setLink to add or remove
 * the object on each front object that differs. fillRestoreObjects does the same for a given list
 * of GUIDs. setLink reads the front object from the directory and writes the new list only when it
 * differs.
 */
package com.calvodex.rmp.ad.rangedattributes;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Restore of a back linked attribute (memberOf, directReports, ...) of an object. The directory
 * derives back links, so the restore changes the forward link of each object at the other end:
 * e.g. memberOf is restored by adding the object to, or removing it from, the groups' member.
 */
public class BackLinkAttrManager {

    public static Properties restoreLinkedAttr(Properties domainDetails, Long backupId, String distinguishedName, String objectGuid, int attrMask,
            ObjectType objectType, Attribute attrInfo, Properties ADValues, boolean toReanimate) {
        // The counters are put only after both loops finish, so an exception midway leaves just
        // result=false, with no partial counts.
        Properties result = FrontLinkAttrManager.newResult();
        try {
            long domainId = Long.parseLong(domainDetails.getProperty("DOMAIN_ID"));
            // attrMask is an attribute id, and either side of a pair resolves to the forward link:
            // memberOf (12) and member (74) both give member. A non linked id gives null.
            ForwardLink link = ForwardLink.getForwardLink(attrMask);
            ArrayList<String> guids = new ArrayList<String>();
            guids.add(objectGuid);
            JSONObject ids = FrontLinkAttrManager.cidVsGuid(new ArrayList<Object>(), guids, String.valueOf(domainId));
            // This is null when the GUID has no current info row in the domain, which fails the
            // restore with no counters.
            String currentInfoId = ids.optString(objectGuid, null);
            if (link == null || currentInfoId == null) {
                result.put("result", false);
                return result;
            }
            Map<String, String> target = FrontLinkAttrManager.linkedObjects(domainId, link, backupId, currentInfoId, false);
            ArrayList<String> wanted = new ArrayList<String>();
            long skipped = 0;
            // DNs still marked deleted cannot take a link. They count in skipped but do not make
            // result false.
            for (String dn : target.values()) {
                if (FrontLinkAttrManager.isDeletedDN(dn)) {
                    skipped++;
                } else {
                    wanted.add(dn);
                }
            }
            ArrayList<String> current = FrontLinkAttrManager.values(ADValues, attrInfo.attrName);
            long added = 0, removed = 0, addSkipped = 0, rmvSkipped = 0;
            for (String dn : wanted) {
                // A link is added only when countMissing reports the DN absent from the current
                // values. DNs already present are left alone and counted nowhere.
                if (FrontLinkAttrManager.countMissing(list(dn), current) > 0) {
                    if (setLink(domainDetails, link, dn, distinguishedName, true)) {
                        added++;
                    } else {
                        addSkipped++;
                    }
                }
            }
            // Every current value not in the backup's list loses its link, so afterwards the links
            // match the backup except for deleted or failed objects.
            for (String dn : current) {
                if (FrontLinkAttrManager.countMissing(list(dn), wanted) > 0) {
                    if (setLink(domainDetails, link, dn, distinguishedName, false)) {
                        removed++;
                    } else {
                        rmvSkipped++;
                    }
                }
            }
            result.put("added", added);
            result.put("removed", removed);
            result.put("skipped", skipped + addSkipped + rmvSkipped);
            result.put("addSkipped", addSkipped);
            result.put("rmvSkipped", rmvSkipped);
            // This is true only when no attempted change failed. For example, added 2, addSkipped
            // 0 and rmvSkipped 1 gives false.
            result.put("result", addSkipped + rmvSkipped == 0);
        } catch (Exception e) {
            LogWriter.recovery.severe("BackLinkAttrManager.restoreLinkedAttr " + LogWriter.getStackTrace(e));
            result.put("result", false);
        }
        return result;
    }

    /**
     * Adds the object (its DN) to the forward link of each object of objectList (GUIDs; their DNs
     * in localGuid), or removes it when add is false. Returns how many were changed.
     */
    public static int fillRestoreObjects(Properties domainDetails, ArrayList objectList, int linkType, ForwardLink link, String distinguishedName,
            HashMap<String, String> localGuid, boolean add) {
        // Unlike restoreLinkedAttr, a failure on one object is logged and the loop goes on. GUIDs
        // missing from localGuid, or mapped to a deleted DN, are skipped silently. A front object
        // already in the wanted state still counts as changed, because setLink returns true for
        // it.
        int changed = 0;
        for (Object guid : objectList) {
            String frontDN = localGuid.get(guid.toString());
            if (frontDN == null || FrontLinkAttrManager.isDeletedDN(frontDN)) {
                continue;
            }
            try {
                if (setLink(domainDetails, link, frontDN, distinguishedName, add)) {
                    changed++;
                }
            } catch (Exception e) {
                LogWriter.recovery.severe("BackLinkAttrManager.fillRestoreObjects " + frontDN + " : " + e);
            }
        }
        LogWriter.recovery.info("BackLinkAttrManager.fillRestoreObjects " + link + " type " + linkType + " changed " + changed);
        return changed;
    }

    private static ArrayList<String> list(String value) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    /** Adds the back object to (or removes it from) the forward link of the front object. */
    private static boolean setLink(Properties domainDetails, ForwardLink link, String frontDN, String backDN, boolean add) throws Exception {
        // A front object that is not found gives false, which callers count as skipped.
        ArrayList found = ADSNativeHandler.executeADQuery(domainDetails, new String[] {link.attributeName, "objectClass"}, "(distinguishedName=" + frontDN + ")",
                domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
        if (found == null || found.isEmpty()) {
            return false;
        }
        Properties front = (Properties) found.get(0);
        ArrayList<String> values = FrontLinkAttrManager.values(front, link.attributeName);
        ArrayList<String> updated = new ArrayList<String>();
        // backDN is dropped, ignoring case, and appended again when adding, so it ends up listed
        // once.
        for (String v : values) {
            if (!v.equalsIgnoreCase(backDN)) {
                updated.add(v);
            }
        }
        if (add) {
            updated.add(backDN);
        }
        // No write happens when nothing changed. For example, values [A, B] with backDN B and add
        // true rebuild to [A, B]: the size is the same and nothing is missing, so true is returned
        // without touching the directory.
        if (updated.size() == values.size() && FrontLinkAttrManager.countMissing(updated, values) == 0) {
            return true;
        }
        ArrayList<String> classes = FrontLinkAttrManager.values(front, "objectClass");
        // computer is checked before user because an AD computer's objectClass also lists user.
        // Any other class is written as a group.
        ObjectType type = ObjectType.Group;
        if (classes.contains("computer")) {
            type = ObjectType.Computer;
        } else if (classes.contains("user")) {
            type = ObjectType.User;
        } else if (classes.contains("contact")) {
            type = ObjectType.Contact;
        } else if (classes.contains("organizationalUnit")) {
            type = ObjectType.OU;
        }
        return FrontLinkAttrManager.replaceValues(domainDetails, frontDN, type, link.attributeName, updated);
    }
}
