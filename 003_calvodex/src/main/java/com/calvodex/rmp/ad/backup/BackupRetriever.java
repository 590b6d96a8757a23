/*
 * Reads what the AD backup keeps of one object from the per-domain tables RMPObjCurrentInfo_,
 * RMPObjVerInfo_ and RMPObjMetaVerInfo_. A version row points at its current-info row by holding
 * the current-info id, as text, in its object_guid column. Its link_id leads to a meta version row
 * that holds the parent GUID. Every method opens its own connection, logs a failure and returns
 * null, 0 or an empty JSON object instead of throwing. The one exception is getPreLinkData, whose
 * backup id is parsed before any query runs. getCurrentEntity goes through DataAccess; the rest
 * use plain JDBC.
 */
package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONObject;

/**
 * Reads back what the AD backup keeps of an object: its current-info row, its versions and the
 * meta versions (location) they link to.
 */
public class BackupRetriever {

    /**
     * Quoted, lower-cased table name for the JDBC queries.
     */
    private static String current(Long domainId) {
        return BackupUtil.table("RMPObjCurrentInfo_" + domainId);
    }

    /** The current-info row with the given CURRENTINFO_ID, or null. */
    public static RowHelper getCurrentEntity(Long domainId, String currentInfoId) {
        try {
            // DataAccess takes the unquoted table name.
            String table = "RMPObjCurrentInfo_" + domainId;
            // A non-numeric id throws NumberFormatException, which the catch turns into null.
            DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, "CURRENTINFO_ID"), Long.valueOf(currentInfoId), 0));
            if (dobj.isEmpty()) {
                return null;
            }
            return new RowHelper(dobj.getFirstRow(table));
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever.getCurrentEntity " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Current-info row of the object as JSON (column names in upper case), with CHANGE_DATA as
     * a JSON object and HAS_HISTORY from the sync status. Null when the object is unknown.
     */
    public static JSONObject getLatestInfoByObjectGuid(long domainId, String objectGuid) {
        // GUIDs are matched case-insensitively. If several rows match, the highest currentinfo_id
        // wins.
        String sql = "select * from " + current(domainId) + " where lower(\"object_guid\") = lower(?) order by \"currentinfo_id\" desc limit 1";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, objectGuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                JSONObject row = new JSONObject();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // Null and binary columns are left out of the JSON.
                    if (value != null && !(value instanceof byte[])) {
                        // Column names are upper-cased, e.g. "object_dn" becomes "OBJECT_DN".
                        row.put(md.getColumnName(i).toUpperCase(), value);
                    }
                }
                String data = rs.getString("change_data");
                // Overwrites the text copy with parsed JSON, with {} for null or empty. Unparsable
                // text throws and the method returns null.
                row.put("CHANGE_DATA", data == null || data.isEmpty() ? new JSONObject() : new JSONObject(data));
                int syncStatus = rs.getInt("sync_status");
                // True when the history flag is set or a backup id is recorded. Example:
                // sync_status 0 with backup_id 42 gives true.
                row.put("HAS_HISTORY", (syncStatus & RMPCommonFlags.HasHistory.maskValue) != 0 || rs.getObject("backup_id") != null);
                return row;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever.getLatestInfoByObjectGuid " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /** Backed up attributes of the object (its CHANGE_DATA, "dn" among them); empty when unknown. */
    public static JSONObject getCurrentDataFromGuid(Long domainId, String objectGuid) {
        JSONObject row = getLatestInfoByObjectGuid(domainId, objectGuid);
        // CHANGE_DATA is always present, because getLatestInfoByObjectGuid sets it on every row it
        // returns.
        return row == null ? new JSONObject() : row.getJSONObject("CHANGE_DATA");
    }

    /** Current data of an object given by GUID or by its current-info id. */
    public static JSONObject getCurrentData(Long domainId, String objectId) {
        // An all-digit string such as "1234" is read as a current-info id. Anything else, null
        // included, goes to the GUID lookup.
        if (objectId != null && objectId.matches("\\d+")) {
            String sql = "select \"change_data\" from " + current(domainId) + " where \"currentinfo_id\" = ?";
            try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, Long.parseLong(objectId));
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row or null change_data falls through to an empty object.
                    if (rs.next() && rs.getString(1) != null) {
                        return new JSONObject(rs.getString(1));
                    }
                }
            } catch (Exception e) {
                LogWriter.backup.severe("BackupRetriever.getCurrentData " + e);
            }
            return new JSONObject();
        }
        return getCurrentDataFromGuid(domainId, objectId);
    }

    /** Link (meta version) of the object's last version taken before the given backup; 0 when none. */
    public static long getPreLinkData(Long domainId, String backupId, String objectGuid) {
        // Only versions from backups strictly before the given one count, the latest backup and
        // then the highest change id first. Example: versions at backups 5 and 9 with backupId "9"
        // give the link of backup 5.
        String sql = "select v.\"link_id\" from " + BackupUtil.table("RMPObjVerInfo_" + domainId) + " v join " + current(domainId)
                + " c on v.\"object_guid\" = cast(c.\"currentinfo_id\" as text) where lower(c.\"object_guid\") = lower(?) and v.\"backup_id\" < ?"
                + " order by v.\"backup_id\" desc, v.\"change_id\" desc limit 1";
        // Long.parseLong runs outside any try, so a non-numeric backupId throws
        // NumberFormatException to the caller.
        return queryLong(sql, objectGuid, Long.parseLong(backupId));
    }

    /** Link (meta version) of the version written with the given backup and change id; 0 when none. */
    public static long getLinkData(Long domainId, String backupId, String changeId) {
        // Both ids are parsed inside the try, so malformed ids yield 0 instead of throwing.
        String sql = "select \"link_id\" from " + BackupUtil.table("RMPObjVerInfo_" + domainId) + " where \"backup_id\" = ? and \"change_id\" = ? limit 1";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, Long.parseLong(backupId));
            ps.setInt(2, Integer.parseInt(changeId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever.getLinkData " + e);
            return 0L;
        }
    }

    /** GUID of the parent recorded in the meta version. */
    public static String getParentId(Long domainId, long linkId) {
        // Null when no meta version has this link id.
        String sql = "select \"parent_guid\" from " + BackupUtil.table("RMPObjMetaVerInfo_" + domainId) + " where \"link_id\" = ?";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, linkId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever.getParentId " + e);
            return null;
        }
    }

    /** Distinguished name the object has now (as last backed up). */
    public static String getDnInfo(Long domainId, String objectGuid) {
        String sql = "select \"object_dn\" from " + current(domainId) + " where lower(\"object_guid\") = lower(?) limit 1";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, objectGuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever.getDnInfo " + e);
            return null;
        }
    }

    /**
     * The SQL must take exactly a text parameter and then a number, in that order. No row or any
     * error yields 0.
     */
    private static long queryLong(String sql, String text, long number) {
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, text);
            ps.setLong(2, number);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackupRetriever " + e);
            return 0L;
        }
    }
}
