package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * The primary group of an account is kept as a RID (primaryGroupID): the group is the backed
 * up object of the domain whose SID ends with that RID.
 */
public class PrimaryGroupManager {

    /** CURRENTINFO_ID, OBJECT_GUID, OBJECT_DN, OBJECT_NAME and OBJECT_SID of the group; null when not found. */
    public static JSONObject getObjectDetailByRid(String domainId, String rid) {
        if (rid == null || !rid.trim().matches("\\d+")) {
            return null;
        }
        String sql = "select \"currentinfo_id\", \"object_guid\", \"object_dn\", \"object_name\", \"object_sid\" from \"rmpobjcurrentinfo_"
                + Long.parseLong(domainId) + "\" where \"object_sid\" like ? limit 1";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "S-%-" + rid.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                JSONObject detail = new JSONObject();
                detail.put("CURRENTINFO_ID", rs.getString(1));
                detail.put("OBJECT_GUID", rs.getString(2));
                detail.put("OBJECT_DN", rs.getString(3));
                detail.put("OBJECT_NAME", rs.getString(4));
                detail.put("OBJECT_SID", rs.getString(5));
                return detail;
            }
        } catch (Exception e) {
            LogWriter.recovery.severe("PrimaryGroupManager.getObjectDetailByRid " + e);
            return null;
        }
    }
}
