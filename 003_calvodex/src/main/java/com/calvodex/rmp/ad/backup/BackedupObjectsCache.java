/*
 * Keeps, for each domain id, a map from lower-cased object GUID to the column values of that
 * object's row in the domain's current-info table. fillBackedObjectsCache reads every domain id
 * from the configuration table and loads each one. get loads a domain only the first time it is
 * missing. put adds or replaces one object's row through get, and remove drops a domain so that
 * the next get reads it again. get hands callers the very map the cache holds, so their changes
 * show up in the cache.
 */
package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory copy of what has been backed up of each domain: object GUID (lower case) to the
 * columns of its RMPObjCurrentInfo_<domain> row. A backup compares what it reads from the
 * directory with this copy, and keeps it up to date as it commits objects.
 */
public class BackedupObjectsCache {

    /**
     * These names are lower-cased and quoted into load's select list, and in upper case they are
     * the keys of each cached row.
     */
    private static final String[] COLUMNS = {"CURRENTINFO_ID", "OBJECT_GUID", "LINK_ID", "COUNT", "OBJECT_DN", "OBJECT_SID",
        "PARENT_GUID", "OBJECT_TYPE", "CHANGE_TYPE", "SYNC_STATUS", "IS_BACKUP_SET", "BACKUP_ID", "OBJECT_NAME"};

    private static BackedupObjectsCache instance;

    private final ConcurrentHashMap<Long, HashMap<String, HashMap<String, Object>>> domains = new ConcurrentHashMap<Long, HashMap<String, HashMap<String, Object>>>();

    private BackedupObjectsCache() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BackedupObjectsCache getInstance() {
        if (instance == null) {
            instance = new BackedupObjectsCache();
        }
        return instance;
    }

    /** Loads the backed up objects of every configured domain. */
    public void fillBackedObjectsCache() {
        List<Long> domainIds = new ArrayList<Long>();
        String sql = "select \"domain_id\" from " + BackupUtil.table("RMPDomainConfiguration");
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                domainIds.add(rs.getLong(1));
            }
        } catch (Exception e) {
            LogWriter.backup.severe("BackedupObjectsCache.fillBackedObjectsCache " + LogWriter.getStackTrace(e));
        }
        // This runs even after the query fails, and loads whatever ids were read before the
        // failure.
        for (Long domainId : domainIds) {
            load(domainId);
        }
        LogWriter.backup.info("BackedupObjectsCache filled for domains " + domainIds);
    }

    /** Objects of the domain, read from the database the first time. */
    public HashMap<String, HashMap<String, Object>> get(Long domainId) {
        HashMap<String, HashMap<String, Object>> objects = domains.get(domainId);
        // A domain whose load failed is stored with the rows read before the error, possibly none,
        // so it is not read again until remove.
        if (objects == null) {
            objects = load(domainId);
        }
        return objects;
    }

    public HashMap<String, HashMap<String, Object>> load(Long domainId) {
        HashMap<String, HashMap<String, Object>> objects = new HashMap<String, HashMap<String, Object>>();
        StringBuilder cols = new StringBuilder();
        for (String c : COLUMNS) {
            // Only the first column gets no separator, which yields "currentinfo_id",
            // "object_guid", and so on.
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(c.toLowerCase()).append('"');
        }
        String sql = "select " + cols + " from " + BackupUtil.table("RMPObjCurrentInfo_" + domainId);
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Keys are upper-cased so they match COLUMNS whatever case the driver reports.
                    row.put(md.getColumnName(i).toUpperCase(), rs.getObject(i));
                }
                Object guid = row.get("OBJECT_GUID");
                // Rows without a GUID are skipped, and GUIDs that differ only in case collapse to
                // one entry, the later row winning.
                if (guid != null) {
                    objects.put(guid.toString().toLowerCase(), row);
                }
            }
        } catch (Exception e) {
            LogWriter.backup.warning("BackedupObjectsCache.load " + domainId + " : " + e.getMessage());
        }
        // This replaces any earlier map of the domain, so callers still holding the old map no
        // longer see later puts.
        domains.put(domainId, objects);
        return objects;
    }

    /**
     * The GUID is lower-cased to match load's keys, and an unloaded domain is read first.
     */
    public void put(Long domainId, String objectGuid, HashMap<String, Object> row) {
        get(domainId).put(objectGuid.toLowerCase(), row);
    }

    public void remove(Long domainId) {
        domains.remove(domainId);
    }
}
