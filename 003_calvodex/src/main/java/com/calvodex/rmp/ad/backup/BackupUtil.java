package com.calvodex.rmp.ad.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.BackupObject;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

/**
 * Helpers of the AD backup: reading attribute values out of the Properties that a directory search
 * returns, and the per-domain backup bookkeeping (RMPBackupStat, RMPFullBackupInfo, the
 * RMPObjCurrentInfo_<domain> and RMPObjVerInfo_<domain> tables).
 */
public class BackupUtil {

    /** Parent of the objects at the top of the tree (the domain root). */
    public static final UUID emptyGuid = new UUID(0L, 0L);

    /** Data migration rows of this operation type are the master migration run by PatchManager. */
    private static final long DATA_MIGRATION_TYPE = 0L;
    private static final int MIGRATION_STARTED = 0;

    static Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /** Quoted name of a table of the database (the schema keeps names in lower case). */
    static String table(String name) {
        return "\"" + name.toLowerCase() + "\"";
    }

    /** Next value of the table's identity column (its highest value + 1 when it has none). */
    public static long nextId(String tableName, String column) throws SQLException {
        String sql = "select coalesce(nextval(pg_get_serial_sequence(?, ?)), (select coalesce(max(\"" + column + "\"), 0) + 1 from " + table(tableName) + "))";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, table(tableName));
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Deletes the rows of the table whose columns hold the given values (column, value, ...). */
    public static void deleteRows(String tableName, Object... columnValues) throws SQLException {
        StringBuilder sql = new StringBuilder("delete from " + table(tableName) + " where true");
        for (int i = 0; i < columnValues.length; i += 2) {
            sql.append(" and \"").append(columnValues[i]).append("\" = ?");
        }
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 1; i < columnValues.length; i += 2) {
                ps.setObject(i / 2 + 1, columnValues[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Attribute id of an LDAP attribute of the object type (ADSIAMADAttributes by name and type,
     * RMPAttributeDetails' mask index within the type's block of 2048) and 1 when it is
     * multi-valued; {-1, 0} when it has none.
     */
    public static int[] getAttributeId(int objectTypeId, String ldapName) {
        String sql = "select r.\"attrib_mask_index\", a.\"is_multi_valued\" from \"adsiamadattributes\" a join \"rmpattributedetails\" r on r.\"attr_id\" = a.\"attrib_id\""
                + " where lower(a.\"attrib_name\") = lower(?) and a.\"object_type\" = ? limit 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ldapName);
            ps.setString(2, String.valueOf(objectTypeId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new int[] {rs.getInt(1) % 2048, rs.getBoolean(2) ? 1 : 0} : new int[] {-1, 0};
            }
        } catch (Exception e) {
            LogWriter.backup.warning("BackupUtil.getAttributeId " + ldapName + " " + e);
            return new int[] {-1, 0};
        }
    }

    // ---------------------------------------------------------------- attribute values

    /**
     * First value of the attribute: a multi-valued attribute comes as a collection or an array,
     * of which the first element is taken. Null when the attribute is absent or empty.
     */
    public static Object getSingleValue(Properties prop, String attribute) {
        if (prop == null || attribute == null) {
            return null;
        }
        Object value = prop.get(attribute);
        if (value == null) {
            // directory attribute names are case-insensitive
            for (Object key : prop.keySet()) {
                if (attribute.equalsIgnoreCase(key.toString())) {
                    value = prop.get(key);
                    break;
                }
            }
        }
        if (value instanceof Collection) {
            Iterator it = ((Collection) value).iterator();
            return it.hasNext() ? it.next() : null;
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            return Array.getLength(value) > 0 ? Array.get(value, 0) : null;
        }
        return value;
    }

    public static String getString(Properties prop, String attribute) {
        Object value = getSingleValue(prop, attribute);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    public static Boolean getBoolean(Properties prop, String attribute) {
        Object value = getSingleValue(prop, attribute);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static Integer getInteger(Properties prop, String attribute) {
        Object value = getSingleValue(prop, attribute);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(text)) {
            return 0;
        }
        return Integer.valueOf(text);
    }

    /**
     * A GUID attribute: either the 16 bytes of the directory (little-endian first three fields,
     * as Active Directory stores them) or its text form.
     */
    public static UUID getGuid(Properties prop, String attribute) {
        Object value = getSingleValue(prop, attribute);
        if (value == null) {
            return null;
        }
        if (value instanceof UUID) {
            return (UUID) value;
        }
        if (value instanceof byte[] && ((byte[]) value).length == 16) {
            byte[] b = (byte[]) value;
            byte[] o = new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6],
                    b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]};
            ByteBuffer buffer = ByteBuffer.wrap(o);
            return new UUID(buffer.getLong(), buffer.getLong());
        }
        String text = value.toString().trim();
        if (text.startsWith("{") && text.endsWith("}")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.length() == 32 && text.indexOf('-') < 0) {
            text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-"
                    + text.substring(16, 20) + "-" + text.substring(20);
        }
        return UUID.fromString(text);
    }

    // ---------------------------------------------------------------- backup bookkeeping

    /** The RMPBackupStat row of the domain, or null when the domain has no backup yet. */
    public static Row getBackupStat(Long domainId) {
        try {
            DataObject dobj = DataAccess.get("RMPBackupStat", new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, 0));
            if (dobj.isEmpty()) {
                return null;
            }
            return dobj.getFirstRow("RMPBackupStat");
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.getBackupStat " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /** Oldest backup kept for the domain; -1 when there is none. */
    public static long getInitBackupId(Long domainId) {
        Row row = getBackupStat(domainId);
        if (row == null || row.get("OLDEST_BACKUP_ID") == null) {
            return -1L;
        }
        return ((Number) row.get("OLDEST_BACKUP_ID")).longValue();
    }

    public static long getInitBackupId(long domainId) {
        return getInitBackupId(Long.valueOf(domainId));
    }

    /** Highest change id written in the version table of the domain from the given backup on. */
    public static int getMaxChangeID(Long domainId, Long backupId) {
        String sql = "select coalesce(max(\"change_id\"), 0) from " + table("RMPObjVerInfo_" + domainId) + " where \"backup_id\" >= ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, backupId == null ? 0L : backupId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.getMaxChangeID " + e);
            return 0;
        }
    }

    /** Change id of the object's versions (by its current-info id); 0 when it has none. */
    public static int getChangeId(Long domainId, Long currentInfoId) {
        String sql = "select \"change_id\" from " + table("RMPObjVerInfo_" + domainId) + " where \"object_guid\" = ? order by \"backup_id\" desc limit 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, String.valueOf(currentInfoId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.getChangeId " + e);
            return 0;
        }
    }

    /**
     * Full backup that the given backup builds on: the one recorded for the operation, else the
     * latest full backup taken at or before it. 0 when none is found.
     */
    public static Long getFullBackupId(Long domainId, Long backupId) {
        String own = "select \"fullbackup_id\" from " + table("RMPFullBackupInfo") + " where \"domain_id\" = ? and \"operation_id\" = ?";
        String before = "select max(\"fullbackup_id\") from " + table("RMPFullBackupInfo") + " where \"domain_id\" = ? and \"fullbackup_id\" <= ?";
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(own)) {
                ps.setLong(1, domainId);
                ps.setLong(2, backupId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getObject(1) != null) {
                        return rs.getLong(1);
                    }
                }
            }
            try (PreparedStatement ps = con.prepareStatement(before)) {
                ps.setLong(1, domainId);
                ps.setLong(2, backupId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getObject(1) != null) {
                        return rs.getLong(1);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.getFullBackupId " + e);
        }
        return 0L;
    }

    /** The IS_BACKUP_SET flags of a current-info row for the object. */
    public static int getIsBackupSet(BackupObject backupObject) {
        int flags = 0;
        if (backupObject.isBackupSet) {
            flags |= RMPCommonFlags.IsBackupSet.maskValue;
        }
        if (backupObject.isObjNewlySelected) {
            flags |= RMPCommonFlags.IsObjNewlySelected.maskValue;
        }
        return flags;
    }

    /**
     * Objects under the given OUs become newly selected: the next backup takes them in full even
     * if they have not changed.
     */
    public static void updateOUCurrentInfoPreviousBackupSettings(Long domainId, String[] parentGuids) {
        if (parentGuids == null || parentGuids.length == 0) {
            return;
        }
        String sql = "update " + table("RMPObjCurrentInfo_" + domainId) + " set \"is_backup_set\" = coalesce(\"is_backup_set\", 0) | ? where lower(\"parent_guid\") = lower(?)";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (String guid : parentGuids) {
                ps.setInt(1, RMPCommonFlags.IsObjNewlySelected.maskValue);
                ps.setString(2, guid);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.updateOUCurrentInfoPreviousBackupSettings " + LogWriter.getStackTrace(e));
        }
    }

    /** Sets or clears the deleted flag of an object and records where it now stands. */
    public static void updateDeleteObjectState(Long domainId, String objectGuid, boolean isDeleted, String distinguishedName) {
        String flag = isDeleted ? "coalesce(\"sync_status\", 0) | ?" : "coalesce(\"sync_status\", 0) & ~?";
        String sql = "update " + table("RMPObjCurrentInfo_" + domainId) + " set \"sync_status\" = " + flag
                + (distinguishedName != null ? ", \"object_dn\" = ?" : "") + " where lower(\"object_guid\") = lower(?)";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            int i = 1;
            ps.setInt(i++, RMPCommonFlags.IsDeleted.maskValue);
            if (distinguishedName != null) {
                ps.setString(i++, distinguishedName);
            }
            ps.setString(i, objectGuid);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.updateDeleteObjectState " + LogWriter.getStackTrace(e));
        }
    }

    public static void updateDeleteObjectState(long domainId, String objectGuid, boolean isDeleted, String distinguishedName) {
        updateDeleteObjectState(Long.valueOf(domainId), objectGuid, isDeleted, distinguishedName);
    }

    /**
     * Removes everything backed up for the domain (versions, meta versions, current info, backup
     * statistics and full backup records), as when a first backup ended without any object.
     */
    public static void deleteBackups(Long domainId) {
        String[] domainTables = {"RMPObjVerInfo_" + domainId, "RMPObjMetaVerInfo_" + domainId, "RMPObjCurrentInfo_" + domainId};
        try (Connection con = getConnection()) {
            for (String t : domainTables) {
                try (PreparedStatement ps = con.prepareStatement("delete from " + table(t))) {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    LogWriter.backup.warning("BackupUtil.deleteBackups " + t + " : " + e.getMessage());
                }
            }
            for (String t : new String[] {"RMPBackupStat", "RMPFullBackupInfo"}) {
                try (PreparedStatement ps = con.prepareStatement("delete from " + table(t) + " where \"domain_id\" = ?")) {
                    ps.setLong(1, domainId);
                    ps.executeUpdate();
                }
            }
            BackedupObjectsCache.getInstance().remove(domainId);
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.deleteBackups " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Object types newly selected for backup make their objects newly selected (taken in full at
     * the next backup); deselected types are no longer backed up.
     */
    public static void updateBackupSettings(Long domainId, Integer objectTypesSelected, Integer objectTypesDeselected) {
        String sql = "update " + table("RMPObjCurrentInfo_" + domainId)
                + " set \"is_backup_set\" = case when (\"object_type\" & ?) <> 0 then coalesce(\"is_backup_set\", 0) | ? "
                + "when (\"object_type\" & ?) <> 0 then coalesce(\"is_backup_set\", 0) & ~? else \"is_backup_set\" end";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, objectTypesSelected == null ? 0 : objectTypesSelected);
            ps.setInt(2, RMPCommonFlags.IsObjNewlySelected.maskValue | RMPCommonFlags.IsBackupSet.maskValue);
            ps.setLong(3, objectTypesDeselected == null ? 0 : objectTypesDeselected);
            ps.setInt(4, RMPCommonFlags.IsBackupSet.maskValue);
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.backup.severe("BackupUtil.updateBackupSettings " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * A backup must not run while the data migration of an upgrade is still going: waits (up to
     * ten minutes) until no master migration row is left in the started state.
     */
    public static void checkForDataMigration() {
        String sql = "select count(*) from " + table("RMPDataMigrationInfo") + " where \"operation_type\" = ? and \"operation_status\" = ?";
        long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, DATA_MIGRATION_TYPE);
                ps.setInt(2, MIGRATION_STARTED);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt(1) == 0) {
                        return;
                    }
                }
                LogWriter.backup.info("BackupUtil.checkForDataMigration : data migration in progress, backup waits");
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LogWriter.backup.severe("BackupUtil.checkForDataMigration " + e);
                return;
            }
        }
    }
}
