/*
 * Writes, reads and deletes search rows and their sync results, matching object types through the
 * search names that SyncFilter defines. Custom attribute searches sit beside regular ones.
 * addCustomAttributesSyncRows creates a disabled copy of a regular search, whose type is custom_
 * plus the regular type. deleteCustomAttrRows removes every custom_ search of a domain together
 * with its attributes and results. Every method opens its own connection and logs failures instead
 * of throwing them.
 */
package com.calvodex.rmp.ad.adsync;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * The directory searches of each domain (ADSADSyncObjects) and their sync results
 * (ADSADSyncResults: the cookies that let a backup read only what changed).
 */
public class ADSyncObjectsConfig {

    private static final String OBJECTS = "\"adsadsyncobjects\"";

    /**
     * isEnabled sets both the enabled and the full-refresh column, and is_functional_level_based
     * is always false; no existence check is made before inserting.
     */
    public static void addSyncConfigRow(Long objectId, Long domainId, String objectType, String searchString, String baseDN, boolean isEnabled, Long priorityId, long searchPreference) {
        String sql = "insert into " + OBJECTS + " (\"object_id\", \"domain_id\", \"object_type\", \"search_string\", \"base_dn\", \"is_enabled\", \"is_full_refreseh_enabled\","
                + " \"is_functional_level_based\", \"priority_id\", \"search_preference\") values (?, ?, ?, ?, ?, ?, ?, false, ?, ?)";
        try (Connection con = ADSyncAttributesConfig.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, objectId);
            ps.setLong(2, domainId);
            ps.setString(3, objectType);
            ps.setString(4, searchString);
            ps.setString(5, baseDN);
            ps.setBoolean(6, isEnabled);
            ps.setBoolean(7, isEnabled);
            ps.setLong(8, priorityId);
            ps.setLong(9, searchPreference);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.addSyncConfigRow " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Beside each search of the object type, a custom search ("custom_" + type, id minus
     * SyncFilter.CUSTOM_ATTR_OFFSET) that reads the custom attribute; the first backup after it
     * is added takes the attribute of every object.
     */
    public static void addCustomAttributesSyncRows(ArrayList<Long> objectIds, int objectType, String ldapName) {
        String select = "select \"domain_id\", \"object_type\", \"search_string\", \"base_dn\", \"priority_id\", \"search_preference\" from " + OBJECTS + " where \"object_id\" = ?";
        String exists = "select 1 from " + OBJECTS + " where \"object_id\" = ?";
        try (Connection con = ADSyncAttributesConfig.getConnection()) {
            for (Long objectId : objectIds) {
                // Example: regular search 3000001 (domain 3, user) gets custom search 2999001,
                // whose type becomes custom_user.
                long customId = objectId - SyncFilter.CUSTOM_ATTR_OFFSET;
                // When the custom search already exists only the attribute is added, so several
                // custom attributes share one custom search.
                try (PreparedStatement ps = con.prepareStatement(exists)) {
                    ps.setLong(1, customId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            ADSyncAttributesConfig.add(customId, Collections.singleton(ldapName));
                            continue;
                        }
                    }
                }
                try (PreparedStatement ps = con.prepareStatement(select)) {
                    ps.setLong(1, objectId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // Created disabled and without full refresh, copying domain, search
                            // string, base DN, priority and preference from the regular search; an
                            // id without a regular row is skipped.
                            addSyncConfigRow(customId, rs.getLong(1), "custom_" + rs.getString(2), rs.getString(3), rs.getString(4), false, rs.getLong(5), rs.getLong(6));
                            ADSyncAttributesConfig.add(customId, Collections.singleton(ldapName));
                        }
                    }
                }
            }
            // objectType is used only here, as a position in ObjectType.values(); an index outside
            // that range throws after the rows are written, and the catch logs it.
            LogWriter.backup.info("ADSyncObjectsConfig.addCustomAttributesSyncRows " + ObjectType.values()[objectType] + " " + ldapName);
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.addCustomAttributesSyncRows " + LogWriter.getStackTrace(e));
        }
    }

    public static boolean hasSyncFilter(String objectTypePrefix, Long domainId) {
        String sql = "select 1 from " + OBJECTS + " where \"domain_id\" = ? and \"object_type\" like ? limit 1";
        try (Connection con = ADSyncAttributesConfig.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, domainId);
            // Underscores are escaped so the prefix matches literally: "custom_" becomes
            // "custom\_%".
            ps.setString(2, objectTypePrefix.replace("_", "\\_") + "%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.hasSyncFilter " + LogWriter.getStackTrace(e));
            // false on a database error too, the same as no match.
            return false;
        }
    }

    /** Removes the custom searches of the domain and their attributes once their backup is done. */
    public static void deleteCustomAttrRows(Long domainId, Properties domainSettings) {
        // Attributes are removed first because their subquery finds the custom searches through
        // the rows that the next statement deletes.
        String attrs = "delete from \"adsadsyncobjattributes\" where \"object_id\" in (select \"object_id\" from " + OBJECTS + " where \"domain_id\" = ? and \"object_type\" like 'custom\\_%')";
        String objects = "delete from " + OBJECTS + " where \"domain_id\" = ? and \"object_type\" like 'custom\\_%'";
        // Results are tied to the domain by its name, ignoring case, not by domain id.
        String results = "delete from \"adsadsyncresults\" where \"object_type\" like 'custom\\_%' and \"ad_sync_id\" in "
                + "(select \"ad_sync_id\" from \"adsadsynchronization\" where lower(\"domain_name\") = lower(?))";
        try (Connection con = ADSyncAttributesConfig.getConnection()) {
            for (String sql : new String[] {attrs, objects}) {
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    ps.setLong(1, domainId);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = con.prepareStatement(results)) {
                // With no settings the parameter is null, and comparing with null matches no row,
                // so no results are removed.
                ps.setString(1, domainSettings == null ? null : domainSettings.getProperty("DOMAIN_NAME"));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.deleteCustomAttrRows " + LogWriter.getStackTrace(e));
        }
    }

    /** Forgets the sync results (cookies) of the object type in the domain: its next backup reads all of it. */
    public static void deleteSyncResult(Long domainId, Integer objectType) {
        // Reaches the results through the sync runs whose domain name matches the domain's
        // configured name, ignoring case.
        String sql = "delete from \"adsadsyncresults\" r where r.\"ad_sync_id\" in (select s.\"ad_sync_id\" from \"adsadsynchronization\" s join \"rmpdomainconfiguration\" d"
                + " on lower(d.\"domain_name\") = lower(s.\"domain_name\") where d.\"domain_id\" = ?) and lower(r.\"object_type\") = any (?)";
        try (Connection con = ADSyncAttributesConfig.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, domainId);
            // A type with no search names gives an empty array, which matches nothing.
            ps.setArray(2, con.createArrayOf("text", typeNames(objectType)));
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.deleteSyncResult " + LogWriter.getStackTrace(e));
        }
    }

    public static void deleteSyncResultOfAllDomains(int objectType) {
        // Same type matching as deleteSyncResult, but across every domain.
        String sql = "delete from \"adsadsyncresults\" where lower(\"object_type\") = any (?)";
        try (Connection con = ADSyncAttributesConfig.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setArray(1, con.createArrayOf("text", typeNames(objectType)));
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncObjectsConfig.deleteSyncResultOfAllDomains " + LogWriter.getStackTrace(e));
        }
    }

    /** Search names (lower case) that yield objects of the type with this id. */
    static String[] typeNames(Integer objectTypeId) {
        // Null gives an empty array, and custom_ names are never produced, so callers using these
        // names never reach custom searches or their results.
        ArrayList<String> names = new ArrayList<String>();
        for (SyncFilter filter : SyncFilter.values()) {
            if (objectTypeId != null && filter.objectType.id.intValue() == objectTypeId) {
                names.add(filter.name().toLowerCase());
            }
        }
        return names.toArray(new String[0]);
    }
}
