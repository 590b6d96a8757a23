package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Refresh of the OU tree of a domain (RMPOUInfo). Objects under the group policy container
 * (policiesContainer, a canonical name prefix) are not OUs of the tree.
 */
public class OuUpdater {

    public final long domainId;
    public final BackupType backupType;
    public final String domainName;
    /** Canonical name of the container of the group policies: domain/System/Policies. */
    public final String policiesContainer;

    public OuUpdater(long domainId, BackupType backupType, String domainName) {
        this.domainId = domainId;
        this.backupType = backupType;
        this.domainName = domainName;
        this.policiesContainer = (domainName == null ? "" : domainName) + "/System/Policies";
    }

    /**
     * Sets the PARENT_GUID of every OU of the domain from its distinguished name: the GUID of
     * the OU whose DN is the parent DN, else the empty GUID (a child of the domain root).
     */
    public static void revalidateParentGuids(long domainId) {
        String select = "select \"object_guid\", \"distinguished_name\", \"parent_guid\" from " + BackupUtil.table("RMPOUInfo") + " where \"domain_id\" = ?";
        String update = "update " + BackupUtil.table("RMPOUInfo") + " set \"parent_guid\" = ? where \"domain_id\" = ? and \"object_guid\" = ?";
        try (Connection con = BackupUtil.getConnection()) {
            HashMap<String, String> guidByDn = new HashMap<String, String>();
            List<String[]> rows = new ArrayList<String[]>();
            try (PreparedStatement ps = con.prepareStatement(select)) {
                ps.setLong(1, domainId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String dn = rs.getString(2);
                        rows.add(new String[] {rs.getString(1), dn, rs.getString(3)});
                        if (dn != null) {
                            guidByDn.put(dn.toLowerCase(), rs.getString(1));
                        }
                    }
                }
            }
            int changed = 0;
            try (PreparedStatement ps = con.prepareStatement(update)) {
                for (String[] row : rows) {
                    String parentGuid = guidByDn.get(parentDN(row[1]));
                    if (parentGuid == null) {
                        parentGuid = BackupUtil.emptyGuid.toString();
                    }
                    if (!parentGuid.equalsIgnoreCase(row[2] == null ? "" : row[2])) {
                        ps.setString(1, parentGuid);
                        ps.setLong(2, domainId);
                        ps.setString(3, row[0]);
                        ps.addBatch();
                        changed++;
                    }
                }
                if (changed > 0) {
                    ps.executeBatch();
                }
            }
            LogWriter.backup.info("OuUpdater.revalidateParentGuids domain " + domainId + " corrected " + changed);
        } catch (Exception e) {
            LogWriter.backup.severe("OuUpdater.revalidateParentGuids " + LogWriter.getStackTrace(e));
        }
    }

    /** Parent DN in lower case: the DN without its first RDN (escaped commas are kept). */
    private static String parentDN(String dn) {
        if (dn == null) {
            return "";
        }
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ',') {
                return dn.substring(i + 1).trim().toLowerCase();
            }
        }
        return "";
    }
}
