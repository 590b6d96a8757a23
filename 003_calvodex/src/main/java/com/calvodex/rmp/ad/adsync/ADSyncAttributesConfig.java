/*
 * Keeps the attribute list of each directory search in one table. Names are added only when no row
 * with the same search id and the same name ignoring case exists, and they are removed by the same
 * case-insensitive match. Every method opens its own connection from getConnection, which the
 * sibling classes of this package also use, and logs failures to the backup log instead of
 * throwing. updateCustomAttrRow copies the attributes of a domain's custom searches onto the
 * regular searches beside them, going through add so that repeated calls create no duplicates.
 */
package com.calvodex.rmp.ad.adsync;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Attributes read by each directory search of the backup (ADSADSyncObjAttributes: one row per
 * search object id and LDAP attribute name).
 */
public class ADSyncAttributesConfig {

    private static final String TABLE = "\"adsadsyncobjattributes\"";

    /**
     * Shared by the other classes of this package for all their queries.
     */
    static Connection getConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * One call to add, and so one connection, per object id; an empty list does nothing.
     */
    public static void addSyncConfigRows(ArrayList<Long> objectIds, String ldapName) {
        for (Long objectId : objectIds) {
            add(objectId, Collections.singleton(ldapName));
        }
    }

    public static void addSyncConfigRows(Long objectId, HashSet<String> ldapNames) {
        add(objectId, ldapNames);
    }

    /**
     * Per name, a case-insensitive lookup runs before the insert, so "mail" is skipped when "Mail"
     * exists for that id; a repeat within ldapNames is skipped too, because the earlier insert is
     * visible to the later lookup on the same connection.
     */
    static void add(Long objectId, Collection<String> ldapNames) {
        String exists = "select 1 from " + TABLE + " where \"object_id\" = ? and lower(\"attrib_ldap_name\") = lower(?)";
        String insert = "insert into " + TABLE + " (\"attrib_ldap_name\", \"object_id\") values (?, ?)";
        try (Connection con = getConnection(); PreparedStatement check = con.prepareStatement(exists); PreparedStatement ps = con.prepareStatement(insert)) {
            for (String name : ldapNames) {
                check.setLong(1, objectId);
                check.setString(2, name);
                try (ResultSet rs = check.executeQuery()) {
                    if (rs.next()) {
                        continue;
                    }
                }
                ps.setString(1, name);
                ps.setLong(2, objectId);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncAttributesConfig.add " + LogWriter.getStackTrace(e));
        }
    }

    public static void deleteSyncConfigRow(ArrayList<Long> objectIds, String ldapName) {
        // Same case-insensitive match as add; an object id without such a row is no error.
        String sql = "delete from " + TABLE + " where \"object_id\" = ? and lower(\"attrib_ldap_name\") = lower(?)";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Long objectId : objectIds) {
                ps.setLong(1, objectId);
                ps.setString(2, ldapName);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncAttributesConfig.deleteSyncConfigRow " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Once the custom attributes of a domain have had their first backup, the regular searches
     * read them: the attributes of each custom search object are added to the search it stands
     * beside (its id plus SyncFilter.CUSTOM_ATTR_OFFSET). Returns 0, or 1 on failure.
     */
    public static int updateCustomAttrRow(Long domainId) {
        // The backslash keeps the underscore literal, so only object types beginning with custom_
        // match.
        String select = "select a.\"object_id\", a.\"attrib_ldap_name\" from " + TABLE + " a join \"adsadsyncobjects\" o on o.\"object_id\" = a.\"object_id\""
                + " where o.\"domain_id\" = ? and o.\"object_type\" like 'custom\\_%'";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(select)) {
            ps.setLong(1, domainId);
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<String> names = new ArrayList<String>();
            // All rows are read before any insert, and each add below opens its own connection.
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                    names.add(rs.getString(2));
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                // Example: custom search 2999001 (domain 3's user search 3000001 minus the offset
                // 1000) maps back to 3000001; names already there are skipped by add.
                add(ids.get(i) + SyncFilter.CUSTOM_ATTR_OFFSET, Collections.singleton(names.get(i)));
            }
            // 0 even when some add failed, since add logs and swallows its own errors.
            return 0;
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncAttributesConfig.updateCustomAttrRow " + LogWriter.getStackTrace(e));
            return 1;
        }
    }
}
