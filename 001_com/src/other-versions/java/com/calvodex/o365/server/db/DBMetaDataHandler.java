/*
 * DBMetaDataHandler tracks archived copies of tables: the O365ArchivedTableDetails table is the
 * record, and a static map from actual table name to MetaTable entries is the cache.
 * getTableInstance inserts a row with status -1 under the next instance number.
 * updateArchivedTableRange later records the archive's event-time range, sets status 1 and adds
 * the entry to the cache. getMetaTableNames reloads the cache and returns archives that overlap a
 * time window, which DBQuery unions into its SQL. dropMetaTable and dropIfEmpty drop an archive
 * and clear its cache entries and metadata rows.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Handler class to handle union table info
 */
public class DBMetaDataHandler {
    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built object.
     */
    private static volatile DBMetaDataHandler instance;

    //ACTUAL_TABLE_NAME,ALL_META_TABLES
    public static volatile Hashtable<String, ArrayList<MetaTable>> metaTables = new Hashtable<String, ArrayList<MetaTable>>();

    public static volatile Hashtable<String, HashMap<String, Date>> metaTablesDate = new Hashtable<String, HashMap<String, Date>>();

    private static final String META_TABLE = "O365ArchivedTableDetails";

    public static DBMetaDataHandler getInstance() {
        if (instance == null) {
            synchronized (DBMetaDataHandler.class) {
                if (instance == null) {
                    instance = new DBMetaDataHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by actual table name, with no duplicate check. The next getMetaTables reload replaces
     * the whole map with rows from the database.
     */
    public synchronized void addMetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type) {
        if (metaTables == null) {
            metaTables = new Hashtable<String, ArrayList<MetaTable>>();
        }
        if (metaTables.containsKey(actualTableName)) {
            metaTables.get(actualTableName).add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
        } else {
            ArrayList<MetaTable> list = new ArrayList<MetaTable>();
            list.add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
            metaTables.put(actualTableName, list);
        }
    }

    /**
     * Drops the physical table first; if that throws, the cache and metadata rows are left as they
     * were.
     */
    public synchronized void dropMetaTable(String metaTable) throws DataAccessException, SQLException {
        CommonUtil.getPersistenceLite().dropTable(metaTable);
        DBMetaDataHandler.getInstance().removeMetaTable(metaTable);

    }

    /**
     * This method will check and delete if the archived table is empty.
     *
     * @param archiveTable
     */
    public void dropIfEmpty(String archiveTable) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(archiveTable));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DBQuery dbQuery = new DBQuery(selectQuery);
            int count = dbQuery.getCount(false);

            if (count != -99 && count == 0) {
                dropMetaTable(archiveTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this archive from the cached list of its actual table and every metadata row whose
     * ARCHIVED_TABLE_NAME matches.
     */
    public synchronized void removeMetaTable(String metaTable) throws DataAccessException {
        if (metaTables == null) {
            return;
        }
        for (ArrayList<MetaTable> list : metaTables.values()) {
            // Matches the archived name exactly, case-sensitive, in every actual table's list.
            list.removeIf(m -> m.tableName.equals(metaTable));
        }
        Criteria c = new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), metaTable, 0);
        CommonUtil.getPersistenceLite().delete(c);
    }

    /**
     * Loads the cache only when it is null. An archive is kept when it starts at or before
     * minDateInMillis and ends at or before maxDateInMillis; a null bound skips its check.
     * Example: window [100, 500]; archive [50, 400] is kept, while [150, 400] and [50, 600] are
     * skipped.
     */
    public ArrayList<MetaTable> getMetaTables(String table, Long minDateInMillis, Long maxDateInMillis) {
        ArrayList<MetaTable> result = new ArrayList<MetaTable>();
        if (metaTables == null) {
            getMetaTables();
        }
        if (metaTables != null) {
            if (metaTables.containsKey(table)) {
                ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
                if (metaTables != null) {
                    for (MetaTable metaTable : metaTables) {
                        // Compares actualTableName against the key.
                        if (metaTable.actualTableName.equalsIgnoreCase(table)) {
                            if (minDateInMillis == null || metaTable.minDateInMillis <= minDateInMillis) {
                            } else {
                                continue;
                            }
                            if (maxDateInMillis == null || metaTable.maxDateInMillis <= maxDateInMillis) {
                                result.add(metaTable);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * type null matches archives of any type.
     */
    public ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis) {
        return getMetaTableNames(table, minDateInMillis, maxDateInMillis, null);
    }


    /**
     * The cache is reloaded from the database on every call, so results always reflect committed
     * metadata.
     */
    public ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis, Long type) {
        ArrayList<String> result = new ArrayList<String>();
        getMetaTables();
        if (metaTables != null) {
            if (metaTables.containsKey(table)) {
                ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
                if (metaTables != null) {
                    for (MetaTable metaTable : metaTables) {
                        // An archive is dropped only when both bounds are given, neither is -1,
                        // and the window lies wholly before or after it. Example: window [100,
                        // 200] drops archive [250, 400] since 250 > 200, but keeps [150, 400].
                        // When a type is given, archives with a null type are dropped.
                        if ((type == null || (metaTable.type != null && metaTable.type.equals(type))) &&
                                metaTable.actualTableName.equalsIgnoreCase(table) &&
                                !(minDateInMillis != null && !minDateInMillis.equals(-1l) &&
                                maxDateInMillis != null && !maxDateInMillis.equals(-1l) && (minDateInMillis > metaTable.maxDateInMillis || metaTable.minDateInMillis > maxDateInMillis))) {
                            result.add(metaTable.tableName);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a new map before swapping it in, so readers keep the previous map during the
     * reload and after a failed query. Only rows not deleted and with status 1 (completed) are
     * loaded; in-progress rows with status -1 are left out.
     */
    public synchronized void getMetaTables() {
        try {
            Hashtable<String, ArrayList<MetaTable>> loaded = new Hashtable<String, ArrayList<MetaTable>>();
            Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "IS_DELETED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_STATUS"), 1l, 0));
            DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);
            if (!metaObject.isEmpty()) {
                Iterator<Row> rows = metaObject.getRows(META_TABLE);
                while (rows.hasNext()) {
                    Row r = rows.next();
                    String actualTableName = (String) r.get("ACTUAL_TABLE_NAME");
                    // Groups rows by ACTUAL_TABLE_NAME. The archived name becomes tableName,
                    // matching the order addMetaTable uses.
                    loaded.computeIfAbsent(actualTableName, k -> new ArrayList<MetaTable>()).add(new MetaTable((String) r.get("ARCHIVED_TABLE_NAME"), actualTableName, (Long) r.get("MIN_EVENT_TIME_IN_MILLIS"), (Long) r.get("MAX_EVENT_TIME_IN_MILLIS"), (Long) r.get("ARCHIVED_TYPE")));
                }
            }
            metaTables = loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the entry as an archive (MetaTable.archive, 1) rather than a restore.
     */
    public Long getTableInstance(String tableToArchive, Long tableVersion) throws Exception {
        return getTableInstance(tableToArchive, tableVersion, MetaTable.archive);
    }

    /**
     * Registers a new archived table entry and returns its instance number.
     */
    public synchronized Long getTableInstance(String tableToArchive, Long tableVersion, Long type) throws Exception {
        Long instance = null;
        String actualTable = null;
        if (tableToArchive.contains("_")) {
            actualTable = tableToArchive.substring(0, tableToArchive.indexOf("_"));
        } else {
            actualTable = tableToArchive;
        }
        if (tableVersion == null) {
            tableVersion = getTableVersion(actualTable);
        }

        Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "ACTUAL_TABLE_NAME"), actualTable, 0, false);
        DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);
        if (!metaObject.isEmpty()) {
            SortColumn sortColumn = new SortColumn(META_TABLE, "ARCHIVED_TABLE_ID", false);
            metaObject.sortRows(META_TABLE, new SortColumn[]{sortColumn});
            Row r = metaObject.getFirstRow(META_TABLE);
            instance = (Long) r.get("ARCHIVED_TABLE_INSTANCE_ID") + 1l;
        } else {
            instance = 1l;
        }
        DataObject archiveDO = CommonUtil.getPersistence().constructDataObject();
        Row metaRow = new Row(META_TABLE);
        metaRow.set("ACTUAL_TABLE_NAME", actualTable);
        metaRow.set("ARCHIVED_TABLE_NAME", tableToArchive + "_" + instance);
        metaRow.set("ARCHIVED_TABLE_INSTANCE_ID", instance);
        metaRow.set("ARCHIVED_TIME", new Timestamp(System.currentTimeMillis()));
        metaRow.set("ARCHIVED_TYPE", type);
        metaRow.set("ARCHIVED_TABLE_SCHEMA_VERSION", tableVersion);
        metaRow.set("ARCHIVED_TABLE_STATUS", -1l);//set new table status as -1 - in progress
        archiveDO.addRow(metaRow);
        CommonUtil.getPersistence().add(archiveDO);
        return instance;
    }

    /**
     * Returns the policy's TABLE_SCHEMA_VERSION, or null when the table has no policy row.
     */
    private Long getTableVersion(String tableToArchive) throws DataAccessException {
        Long version = null;
        Criteria criteria = new Criteria(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"), tableToArchive, 0, false);
        DataObject metaObject = CommonUtil.getPersistence()
                .get("O365TableArchivePolicy", criteria);
        if (!metaObject.isEmpty()) {
            version = (Long) metaObject
                    .getFirstRow("O365TableArchivePolicy")
                    .get("TABLE_SCHEMA_VERSION");
        }
        return version;
    }

    /**
     * Add archived table min and max event range
     *
     * @param newTableName
     * @param dateColumn
     */
    public boolean updateArchivedTableRange(String newTableName, String dateColumn) {
        boolean isSuccess = false;
        try {
            if (dateColumn != null) {
                DataObject archiveDO = CommonUtil.getPersistenceLite().get(META_TABLE, new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), newTableName, 0));
                if (!archiveDO.isEmpty()) {
                    Row metaRow = archiveDO.getFirstRow(META_TABLE);
                    Column maxDate = Column.getColumn(newTableName, dateColumn).maximum();
                    maxDate.setColumnAlias("MAX_VALUE");
                    Column minCol = Column.getColumn(newTableName, dateColumn).minimum();
                    minCol.setColumnAlias("MIN_VALUE");
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(newTableName));
                    selectQuery.addSelectColumn(maxDate);
                    selectQuery.addSelectColumn(minCol);
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    Connection connection = null;
                    DataSet dataset = null;
                    try {
                        connection = relationalAPI.getConnection();
                        dataset = relationalAPI.executeQuery(selectQuery, connection);
                        if (dataset.next()) {
                            metaRow.set("MIN_EVENT_TIME_IN_MILLIS", dataset.getAsTimestamp("MIN_VALUE").getTime());
                            metaRow.set("MIN_EVENT_TIME", dataset.getValue("MIN_VALUE"));
                            metaRow.set("MAX_EVENT_TIME_IN_MILLIS", dataset.getAsTimestamp("MAX_VALUE").getTime());
                            metaRow.set("MAX_EVENT_TIME", dataset.getValue("MAX_VALUE"));
                            metaRow.set("ARCHIVED_TABLE_STATUS", 1l);//set archived table status as 1 - completed archive
                        }
                        // Runs even when the dataset has no row; the status then stays -1, and the
                        // cache entry added below has null bounds until the next reload.
                        archiveDO.updateRow(metaRow);
                        CommonUtil.getPersistence().update(archiveDO);//Update the status of the archive table from -1 to 1.
                        // newTableName is passed as tableName and the row's ACTUAL_TABLE_NAME as
                        // actualTableName, the same order used by getMetaTables.
                        addMetaTable(newTableName, (String) metaRow.get("ACTUAL_TABLE_NAME"), (Long) metaRow.get("MIN_EVENT_TIME_IN_MILLIS"), (Long) metaRow.get("MAX_EVENT_TIME_IN_MILLIS"), (Long) metaRow.get("ARCHIVED_TYPE"));
                        isSuccess = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the connection and dataset on success and failure alike.
                        DBUtil.safeClose(connection, dataset);
                    }
                    return isSuccess;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Reads the metadata table directly, not the cache, and does not filter on IS_DELETED or
     * status. A null startTime or endTime adds no condition on MIN_EVENT_TIME_IN_MILLIS or
     * MAX_EVENT_TIME_IN_MILLIS respectively. Errors yield the names gathered so far.
     */
    public ArrayList<String> getArchivedTables(String actualTable, Long startTime, Long endTime) {
        ArrayList<String> tables = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "ACTUAL_TABLE_NAME"), actualTable, 0);
            if (startTime != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(META_TABLE, "MIN_EVENT_TIME_IN_MILLIS"), startTime, 4));
            }
            if (endTime != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(META_TABLE, "MAX_EVENT_TIME_IN_MILLIS"), endTime, 6));
            }
            DataObject dataObject = CommonUtil.getPersistenceLite().get(META_TABLE, criteria);
            Iterator<Row> rows = dataObject.getRows(META_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                tables.add((String) row.get("ARCHIVED_TABLE_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * tableName is the archived copy and actualTableName the source table. The private constructor
     * means only the handler creates entries. type holds archive (1) or restore (2).
     */
    public static class MetaTable {
        public static Long restore = 2l;
        public static Long archive = 1l;
        public String tableName = null;
        protected String actualTableName = null;
        protected Long minDateInMillis = null;
        protected Long maxDateInMillis = null;
        protected Long type = null;

        private MetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type) {
            this.tableName = tableName;
            this.actualTableName = actualTableName;
            this.minDateInMillis = minDateInMillis;
            this.maxDateInMillis = maxDateInMillis;
            this.type = type;
        }
    }

}
