package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group policy helpers: the names of a GPO in the directory (its DN under CN=Policies,CN=System
 * is built from the GPO id, the "{GUID}" common name) and the display of its settings.
 */
public class GpoUtil {

    private static final String POLICIES_CONTAINER = "CN=Policies,CN=System,";
    /** Bits of a change mask below this index are directory attributes; a GPO's higher bits are its settings. */
    private static final int FIRST_SETTING_INDEX = 32;

    /** The GPO id (the GUID in the common name, without braces) of a GPO's distinguished name. */
    public static String getGpoId(String distinguishedName) {
        int open = distinguishedName.indexOf('{');
        int close = distinguishedName.indexOf('}', open + 1);
        if (open < 0 || close < 0) {
            throw new IllegalArgumentException("not a group policy DN: " + distinguishedName);
        }
        return distinguishedName.substring(open + 1, close).toLowerCase();
    }

    public static String policiesContainerDNWithDNC(String defaultNamingContext) {
        return POLICIES_CONTAINER + defaultNamingContext;
    }

    /** DN of the GPO with this id in the domain with this DNS name. */
    public static String getGpoDn(String gpoId, String domainName) {
        StringBuilder dc = new StringBuilder();
        for (String part : domainName.split("\\.")) {
            if (part.isEmpty()) {
                continue;
            }
            dc.append(dc.length() == 0 ? "" : ",").append("DC=").append(part);
        }
        return "CN={" + gpoId.toUpperCase() + "}," + POLICIES_CONTAINER + dc;
    }

    /**
     * The objectGUID of the groupPolicyContainer whose GPO id is given (a GPO is backed up under
     * its GPO id, not its objectGUID). Null when the GPO is not found in the directory.
     */
    public static String getGpoGuid(String gpoId, Properties domainDetails) {
        try {
            String baseDN = policiesContainerDNWithDNC(domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
            String filter = "(&(objectClass=groupPolicyContainer)(cn={" + gpoId + "}))";
            ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, new String[] {"objectGUID"}, filter, baseDN);
            if (result == null || result.isEmpty()) {
                return null;
            }
            Object value = ((Properties) result.get(0)).get("objectGUID");
            if (value instanceof Collection) {
                value = ((Collection) value).isEmpty() ? null : ((Collection) value).iterator().next();
            } else if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
                value = Array.getLength(value) == 0 ? null : Array.get(value, 0);
            }
            if (value instanceof byte[] && ((byte[]) value).length == 16) {
                byte[] b = (byte[]) value;
                ByteBuffer buffer = ByteBuffer.wrap(new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6],
                    b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]});
                return new UUID(buffer.getLong(), buffer.getLong()).toString();
            }
            return value == null ? null : value.toString().replace("{", "").replace("}", "");
        } catch (Throwable e) {
            LogWriter.gpo.severe("GpoUtil.getGpoGuid " + gpoId + " : " + e);
            return null;
        }
    }

    /** Whether the change mask bit of this object type stands for a group policy setting. */
    public static boolean isGPOSetting(int objectType, int attrMask) {
        return objectType == ObjectType.GroupPolicy.id.intValue() && attrMask >= FIRST_SETTING_INDEX;
    }

    /**
     * A user rights assignment holds SIDs (a JSON array or comma separated text): each SID that
     * belongs to a backed up object of the domain is shown as that object's name.
     */
    public static void updateSIDPrivelegeRights(JSONObject changeData, String key, Long domainId) {
        try {
            Object value = changeData.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return;
            }
            boolean isArray = value instanceof JSONArray;
            ArrayList<String> sids = new ArrayList<String>();
            if (isArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    sids.add(array.get(i).toString());
                }
            } else {
                for (String sid : value.toString().split(",")) {
                    sids.add(sid.trim());
                }
            }
            String sql = "select \"object_name\" from \"rmpobjcurrentinfo_" + domainId + "\" where \"object_sid\" = ? limit 1";
            ArrayList<String> names = new ArrayList<String>();
            try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
                for (String sid : sids) {
                    String bare = sid.startsWith("*") ? sid.substring(1) : sid;
                    String name = null;
                    if (bare.startsWith("S-")) {
                        ps.setString(1, bare);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                name = rs.getString(1);
                            }
                        }
                    }
                    names.add(name == null ? sid : name);
                }
            }
            if (isArray) {
                changeData.put(key, new JSONArray(names));
            } else {
                changeData.put(key, String.join(",", names));
            }
        } catch (Exception e) {
            LogWriter.gpo.severe("GpoUtil.updateSIDPrivelegeRights " + key + " : " + e);
        }
    }

    public static void updateSIDPrivelegeRights(JSONObject changeData, String key, long domainId) {
        updateSIDPrivelegeRights(changeData, key, Long.valueOf(domainId));
    }
}
