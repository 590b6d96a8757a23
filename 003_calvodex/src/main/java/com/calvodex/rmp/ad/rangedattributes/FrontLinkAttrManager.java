package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.Attribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Restore of a forward linked attribute (member, manager, managedBy, ...) of an object: the
 * links it had at a backup, read from RMPRangedAttributesNew_<domain>, are written back to the
 * object in the directory.
 */
public class FrontLinkAttrManager {

    static final String ATTR_NAME = "ATTRIB_LDAP_NAME";
    static final String ATTR_VALUE = "ATTRIB_VALUE";
    static final String ATTR_VALUE_COUNT = "ATTRIB_VALUE_COUNT";

    /**
     * Current-info ids of the objects with the given GUIDs, as JSON (GUID to id); the ids are
     * also added to currentInfoIds.
     */
    public static JSONObject cidVsGuid(ArrayList<Object> currentInfoIds, ArrayList objectGuids, String domainId) {
        JSONObject map = new JSONObject();
        String sql = "select \"currentinfo_id\" from \"rmpobjcurrentinfo_" + Long.parseLong(domainId) + "\" where lower(\"object_guid\") = lower(?)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object guid : objectGuids) {
                ps.setString(1, guid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        map.put(guid.toString(), rs.getString(1));
                        currentInfoIds.add(rs.getString(1));
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.recovery.severe("FrontLinkAttrManager.cidVsGuid " + e);
        }
        return map;
    }

    public static Properties restoreLinkedAttr(Properties domainDetails, Long backupId, String distinguishedName, String objectGuid, int attrMask,
            ObjectType objectType, Attribute attrInfo, Properties ADValues, boolean toReanimate, ArrayList<String> deletedObjectList) {
        Properties result = newResult();
        try {
            long domainId = Long.parseLong(domainDetails.getProperty("DOMAIN_ID"));
            ForwardLink link = ForwardLink.getForwardLink(attrMask);
            ArrayList<Object> ids = new ArrayList<Object>();
            ArrayList<String> guids = new ArrayList<String>();
            guids.add(objectGuid);
            String currentInfoId = cidVsGuid(ids, guids, String.valueOf(domainId)).optString(objectGuid, null);
            if (link == null || currentInfoId == null) {
                result.put("result", false);
                return result;
            }
            Map<String, String> target = linkedObjects(domainId, link, backupId, currentInfoId, true);
            ArrayList<String> wanted = new ArrayList<String>();
            long skipped = 0;
            for (Map.Entry<String, String> e : target.entrySet()) {
                if (isDeletedDN(e.getValue())) {
                    skipped++;
                    if (deletedObjectList != null) {
                        deletedObjectList.add(e.getKey());
                    }
                } else {
                    wanted.add(e.getValue());
                }
            }
            ArrayList<String> current = values(ADValues, attrInfo.attrName);
            long added = countMissing(wanted, current);
            long removed = countMissing(current, wanted);
            result.put("added", added);
            result.put("removed", removed);
            result.put("skipped", skipped);
            if (added + removed == 0) {
                result.put("result", true);
                return result;
            }
            result.put("result", replaceValues(domainDetails, distinguishedName, objectType, attrInfo.attrName, wanted));
        } catch (Exception e) {
            LogWriter.recovery.severe("FrontLinkAttrManager.restoreLinkedAttr " + LogWriter.getStackTrace(e));
            result.put("result", false);
        }
        return result;
    }

    static Properties newResult() {
        Properties result = new Properties();
        result.put("added", 0L);
        result.put("removed", 0L);
        result.put("skipped", 0L);
        return result;
    }

    /**
     * Objects linked to the object (by current-info id) through the link as of the backup (all
     * backups when null): for each object at the other end, the last link row decides whether it
     * is linked (Added) or not (Removed). Current-info id of the other object to its DN.
     */
    static Map<String, String> linkedObjects(long domainId, ForwardLink link, Long backupId, String currentInfoId, boolean fromFront) throws Exception {
        return linkedObjects(domainId, link.linkId, link == ForwardLink.gPLink, backupId, currentInfoId, fromFront);
    }

    static Map<String, String> linkedObjects(long domainId, int linkId, boolean gpLink, Long backupId, String currentInfoId, boolean fromFront) throws Exception {
        String table = (gpLink ? "rmpgpolinkattributesnew_" : "rmprangedattributesnew_") + domainId;
        String own = fromFront ? "frontlink_object_guid" : "backlink_object_guid";
        String other = fromFront ? "backlink_object_guid" : "frontlink_object_guid";
        String sql = "select distinct on (r.\"" + other + "\") r.\"" + other + "\", r.\"links_type\", c.\"object_dn\" from \"" + table + "\" r"
                + " left join \"rmpobjcurrentinfo_" + domainId + "\" c on cast(c.\"currentinfo_id\" as text) = r.\"" + other + "\""
                + " where r.\"forward_link_id\" = ? and r.\"" + own + "\" = ?" + (backupId != null ? " and r.\"backup_id\" <= ?" : "")
                + " order by r.\"" + other + "\", r.\"backup_id\" desc, r.\"unique_id\" desc";
        Map<String, String> linked = new LinkedHashMap<String, String>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, linkId);
            ps.setString(2, currentInfoId);
            if (backupId != null) {
                ps.setLong(3, backupId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getLong(2) != LinkType.Removed.memberTypeId && rs.getString(3) != null) {
                        linked.put(rs.getString(1), rs.getString(3));
                    }
                }
            }
        }
        return linked;
    }

    static boolean isDeletedDN(String dn) {
        return dn.contains("\\0ADEL:") || dn.contains("\nDEL:") || dn.toLowerCase().contains("cn=deleted objects");
    }

    /** Values of an attribute read from the directory, as text. */
    static ArrayList<String> values(Properties adValues, String attribute) {
        ArrayList<String> list = new ArrayList<String>();
        Object value = adValues == null ? null : adValues.get(attribute);
        if (value instanceof Collection) {
            for (Object o : (Collection) value) {
                list.add(o.toString());
            }
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    /** How many values of the first list the second lacks (DNs compare without case). */
    static long countMissing(ArrayList<String> from, ArrayList<String> in) {
        long count = 0;
        for (String a : from) {
            boolean found = false;
            for (String b : in) {
                if (a.equalsIgnoreCase(b)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                count++;
            }
        }
        return count;
    }

    /** Writes the attribute of the object (found by its DN) with exactly these values. */
    static boolean replaceValues(Properties domainDetails, String distinguishedName, ObjectType objectType, String attribute, ArrayList<String> values) throws Exception {
        Hashtable<String, Object> prop = new Hashtable<String, Object>();
        prop.put(ATTR_NAME, attribute);
        if (values.size() == 1) {
            prop.put(ATTR_VALUE, values.get(0));
        } else if (!values.isEmpty()) {
            prop.put(ATTR_VALUE, values);
        } else {
            prop.put(ATTR_VALUE, "");
        }
        prop.put(ATTR_VALUE_COUNT, values.isEmpty() ? 1L : (long) values.size());
        ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
        propList.add(prop);
        String baseDN = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
        String filter = "(distinguishedName=" + RecoveryHandler.escapeFilterValue(distinguishedName) + ")";
        ArrayList<String> none = new ArrayList<String>();
        ADSADErrorHandler errors;
        switch (objectType == null ? ObjectType.Other : objectType) {
            case User:
                errors = ADSNativeHandler.searchAndModifyUser(domainDetails, baseDN, filter, null, propList, new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), none);
                break;
            case Computer:
                errors = ADSNativeHandler.searchAndModifyComputer(domainDetails, baseDN, filter, propList, none);
                break;
            case Contact:
                errors = ADSNativeHandler.searchAndModifyContact(domainDetails, baseDN, filter, propList, none);
                break;
            case OU:
                errors = ADSNativeHandler.searchAndModifyOU(domainDetails, baseDN, filter, propList);
                break;
            case DynamicDistributionGroup:
                errors = ADSNativeHandler.searchAndModifyDynamicDLGroup(domainDetails, baseDN, filter, propList, none);
                break;
            default:
                errors = ADSNativeHandler.searchAndModifyGroup(domainDetails, baseDN, filter, propList, none);
                break;
        }
        return errors == null || errors.getErrors() == null || errors.getErrors().isEmpty();
    }
}
