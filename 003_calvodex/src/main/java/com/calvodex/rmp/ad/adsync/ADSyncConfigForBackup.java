/*
 * Builds and removes a domain's search rows by walking every SyncFilter and keeping those whose
 * object type bit is set in the mask. Each search id is the domain id times one million plus the
 * filter id, and both add and delete use that formula, so they agree on ids.
 * addSyncConfigForDomain reads the product-wide search string, preference and attributes for each
 * filter and adds the attributes picked in the backup settings plus a fixed set. It then inserts
 * the search row and its attributes through ADSyncObjectsConfig and ADSyncAttributesConfig. Errors
 * go to the backup log and are never thrown.
 */
package com.calvodex.rmp.ad.adsync;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Properties;

/**
 * Per-domain copies of the backup's directory searches: the product-wide searches
 * (RMPADSyncObjects and their RMPADSyncObjAttributes, or the SyncFilter defaults) become the
 * ADSADSyncObjects rows of a domain for the object types selected in its backup settings.
 */
public class ADSyncConfigForBackup {

    /** Ids of a domain's searches: one block of ids per domain. */
    private static final long DOMAIN_ID_BLOCK = 1000000L;

    /**
     * Example: domain 3 and filter 5 (organizationalUnit) give 3000005; since the filter ids are
     * far below the block size, ids of different domains stay apart.
     */
    public static Long getObjectID(Long domainId, Long rmpObjectId) {
        return domainId * DOMAIN_ID_BLOCK + rmpObjectId;
    }

    /** Ids of the searches, in every domain, that yield objects of the type with this id. */
    public static ArrayList<Long> getAllObjectIds(int objectType) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Matches the lower-cased names from typeNames, so a type with two searches, such as
        // DnsZone (DnsZone_Domain and DnsZone_Forest), matches both; custom_ searches never match.
        String sql = "select \"object_id\" from \"adsadsyncobjects\" where lower(\"object_type\") = any (?) order by \"object_id\"";
        try (Connection con = ADSyncAttributesConfig.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setArray(1, con.createArrayOf("text", ADSyncObjectsConfig.typeNames(objectType)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            // On failure the ids read so far are returned, possibly none.
            LogWriter.backup.severe("ADSyncConfigForBackup.getAllObjectIds " + LogWriter.getStackTrace(e));
        }
        return ids;
    }

    /** Removes the domain's searches of the object types in the mask (ObjectType.maskValue bits). */
    public static void deleteSyncConfigForDomain(Long domainId, Integer objectTypes) {
        String attrs = "delete from \"adsadsyncobjattributes\" where \"object_id\" = ?";
        String objects = "delete from \"adsadsyncobjects\" where \"object_id\" = ?";
        try (Connection con = ADSyncAttributesConfig.getConnection()) {
            // Only the ids of the SyncFilter searches are removed, for the types the mask selects.
            for (SyncFilter filter : SyncFilter.values()) {
                if (!selected(filter, objectTypes)) {
                    continue;
                }
                long id = getObjectID(domainId, filter.filterId);
                // Attributes go before the search itself, so no attribute rows are left under a
                // removed id; an id without rows is no error.
                for (String sql : new String[] {attrs, objects}) {
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        ps.setLong(1, id);
                        ps.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.backup.severe("ADSyncConfigForBackup.deleteSyncConfigForDomain " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Adds the domain's searches of the object types in the mask, each reading the attributes
     * of its product-wide search; selectedAttributes are the attribute ids (RMPAttributeDetails)
     * chosen in the backup settings, whose LDAP names are added as well.
     */
    public static void addSyncConfigForDomain(Long domainId, Integer objectTypes, BitSet selectedAttributes) {
        // Without domain details or a naming context the search rows get a null base DN.
        Properties domain = RMPDomainHandler.getDomainDetailsById(domainId);
        String namingContext = domain == null ? null : domain.getProperty("DEFAULT_NAMING_CONTEXT");
        for (SyncFilter filter : SyncFilter.values()) {
            if (!selected(filter, objectTypes)) {
                continue;
            }
            long id = getObjectID(domainId, filter.filterId);
            String search = filter.ldapFilter;
            long preference = 0L;
            HashSet<String> attributes = new HashSet<String>();
            // One connection per filter, closed before the rows are inserted, since those inserts
            // open their own.
            try (Connection con = ADSyncAttributesConfig.getConnection()) {
                try (PreparedStatement ps = con.prepareStatement("select \"search_string\", \"search_preference\" from \"rmpadsyncobjects\" where \"object_id\" = ?")) {
                    ps.setLong(1, filter.filterId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // A stored search string overrides the filter's built-in LDAP filter;
                            // without a row the built-in filter and preference 0 are used.
                            search = rs.getString(1) == null ? search : rs.getString(1);
                            preference = rs.getLong(2);
                        }
                    }
                }
                try (PreparedStatement ps = con.prepareStatement("select \"attrib_ldap_name\" from \"rmpadsyncobjattributes\" where \"object_id\" = ?")) {
                    ps.setLong(1, filter.filterId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            attributes.add(rs.getString(1));
                        }
                    }
                }
                // Each set bit is an attribute id looked up for this filter's object type: bits 3
                // and 7 give two lookups, and an id with no row for the type adds nothing.
                if (selectedAttributes != null && !selectedAttributes.isEmpty()) {
                    try (PreparedStatement ps = con.prepareStatement("select \"ldap_name\" from \"rmpcustomattributes\" where \"object_type\" = ? and \"attribute_id\" = ?")) {
                        for (int bit = selectedAttributes.nextSetBit(0); bit >= 0; bit = selectedAttributes.nextSetBit(bit + 1)) {
                            ps.setInt(1, filter.objectType.id.intValue());
                            ps.setLong(2, bit);
                            try (ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                    attributes.add(rs.getString(1));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogWriter.backup.severe("ADSyncConfigForBackup.addSyncConfigForDomain " + LogWriter.getStackTrace(e));
            }
            // These five names are added to every search, whatever the tables and settings hold;
            // the set drops exact duplicates, and add later skips names that differ only in case.
            attributes.add("objectGUID");
            attributes.add("distinguishedName");
            attributes.add("name");
            attributes.add("parentGUID");
            attributes.add("lastKnownParent");
            // Inserted enabled, with the filter id as priority id and the search name as object
            // type.
            ADSyncObjectsConfig.addSyncConfigRow(id, domainId, filter.name(), search, namingContext == null ? null : filter.getBaseDN(namingContext), true, filter.filterId, preference);
            ADSyncAttributesConfig.addSyncConfigRows(id, attributes);
        }
    }

    /**
     * Null, or a mask without the type's maskValue bit, selects nothing.
     */
    private static boolean selected(SyncFilter filter, Integer objectTypes) {
        return objectTypes != null && (objectTypes & filter.objectType.maskValue) != 0;
    }
}
