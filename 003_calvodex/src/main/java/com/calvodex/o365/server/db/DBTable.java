/*
 * Holds in memory the column layout of one database table and a buffer of pending rows waiting to
 * be written. Column positions come from the table metadata or from a list the caller gives. Rows
 * with a primary key are merged by key, and rows without one are queued by arrival number. A
 * writer takes a batch by calling copyRowsMap or getRowsWithoutPK, which swap in an empty map
 * under ADD_SYNC so that rows added later go to the next batch, and passes that batch to the
 * table's DBTableUpdater.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBTable {
    /**
     * Marker placed in a row's value array for a column the row does not set; addRow skips such
     * entries when merging, so the stored value is kept.
     */
    public static final Object EMPTY = new Object();
    /**
     * One lock shared by every DBTable instance, guarding the add and swap steps of both row
     * buffers.
     */
    public static final Object ADD_SYNC = new Object();
    public DBTableUpdater dbTableUpdater = null;
    DBChangeNotifier changeNotifier = null;
    private String tableName;
    private String pkColumn;
    /**
     * Counts every addRow call, whether it merged or stored a row, and is never reset in this
     * class.
     */
    private int count = 0;
    /**
     * Pending rows keyed by primary key; a second row with the same key is merged into the first
     * rather than stored beside it.
     */
    private Hashtable<Object, DBTableRow> rows = new Hashtable<>();
    /**
     * Rows that carry no primary key (always added as new rows), keyed by their arrival number.
     */
    private Hashtable<Object, DBTableRow> rowsWithoutPK = new Hashtable<>();
    private long rowsWithoutPKCount = 0;
    /**
     * Maps a column name to its zero-based position in a row's value array.
     */
    private Hashtable<String, Integer> columnMap = new Hashtable<>();
    private Hashtable<String, ColumnDataType> columnTypeMap = new Hashtable<>();
    private Hashtable<String, String> attributeMap = new Hashtable<>();
    private List<DBTableColumn> dbTableColumns = new ArrayList<>();
    private Hashtable<String, DBTableColumn> dbTableColumnsMap = new Hashtable<>();
    private Criteria defaultCriteria = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    public DBTable(String table) {
        this.tableName = table;

        try {
            // The order of the table definition sets each column's position in the array; if the
            // metadata lookup fails, the error is logged and the table is left with no columns.
            List<String> columns = MetaDataUtil.getTableDefinitionByName(table).getColumnNames();

            int i = 0;
            for (String columnName : columns) {
                setColumn(columnName, i++);

                DBTableColumn dbTableColumn = new DBTableColumn(table,columnName);
                // Set after the increment, so index runs one ahead of the columnMap position: the
                // first column gets position 0 in columnMap and index 1 here.
                dbTableColumn.index = i;
                dbTableColumnsMap.put(columnName,dbTableColumn);

                dbTableColumns.add(dbTableColumn);
            }
        } catch (MetaDataException e) {
            logger.log(Level.SEVERE,"",e);
        }
    }

    /**
     * A table whose columns are given by the caller (for a store without table metadata, such as
     * the search index); each column's position is its index in the list.
     */
    public DBTable(String table, List<String> columns) {
        this.tableName = table;
        int i = 0;
        for (String columnName : columns) {
            setColumn(columnName, i++);
            DBTableColumn dbTableColumn = new DBTableColumn(table, columnName);
            // Same offset as in the metadata constructor: index is the columnMap position plus
            // one.
            dbTableColumn.index = i;
            dbTableColumnsMap.put(columnName, dbTableColumn);
            dbTableColumns.add(dbTableColumn);
        }
    }

    private void setColumn(String columnName, int columnIndex) {
        columnMap.put(columnName, columnIndex);
    }


    public void addRow(DBTableRow dbTableRow, Object pk) {
        synchronized (ADD_SYNC) {
            // For a known key, each slot of the new row that is not EMPTY overwrites the stored
            // row's array in place; stored [a, b, c] merged with new [EMPTY, x, EMPTY] leaves [a,
            // x, c]. The new array must be at least as long as the stored one, and the new
            // DBTableRow object is then dropped.
            if (rows.containsKey(pk)) {
                Object[] old = rows.get(pk).getValues();
                Object[] r = dbTableRow.getValues();
                for (int i = 0; i < old.length; i++) {
                    if (!r[i].equals(EMPTY)) {
                        old[i] = r[i];
                    }
                }
            } else {
                rows.put(pk, dbTableRow);
            }
            count++;
        }
    }

    /**
     * Buffers a row without a primary key; such rows are never merged and are written as new rows.
     */
    public void addRow(DBTableRow dbTableRow) {
        synchronized (ADD_SYNC) {
            // The counter keeps growing across swaps, so keys stay distinct for the life of the
            // table.
            rowsWithoutPK.put(rowsWithoutPKCount++, dbTableRow);
            count++;
        }
    }

    /**
     * Hands over the buffered rows without primary key and starts a new empty map.
     */
    public Hashtable<Object, DBTableRow> getRowsWithoutPK() {
        synchronized (ADD_SYNC) {
            // Because the swap happens under ADD_SYNC, a row added at the same time lands either
            // in the returned batch or in the new map, never between them.
            Hashtable<Object, DBTableRow> dataToCopy = rowsWithoutPK;
            rowsWithoutPK = new Hashtable<>();
            return dataToCopy;
        }
    }

    /**
     * Size of the current buffer only; rows already handed out by getRowsWithoutPK are not
     * counted.
     */
    public int getRowsWithoutPKCount() {
        return rowsWithoutPK.size();
    }

    public Hashtable<Object, DBTableRow> copyRowsMap() {
        synchronized (ADD_SYNC) {
            // Same swap as getRowsWithoutPK, for keyed rows. The caller owns the returned map, and
            // the buffer starts again empty, so a key seen in an earlier batch is stored fresh
            // instead of being merged.
            Hashtable<Object, DBTableRow> dataToCopy = rows;
            rows = new Hashtable<>();
            return dataToCopy;
        }
    }

    /**
     * Returns the live buffer without taking ADD_SYNC; after copyRowsMap the field points to a
     * different map, so a reference held across a swap no longer sees new rows.
     */
    public Hashtable<Object, DBTableRow> getRowsMap() {
        return rows;
    }

    public Collection<DBTableRow> getRows() {
        return rows.values();
    }

    public Set<Object> getPKS(){
        return rows.keySet();
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public Hashtable<String, Integer> getSchema() {
        return columnMap;
    }

    /**
     * Replaces only the position map; dbTableColumns and dbTableColumnsMap keep their own index
     * values.
     */
    public void setColumnMap(Hashtable<String, Integer> columnMap) {
        this.columnMap = columnMap;
    }

    public void removeRow(Object tablePK) {
        rows.remove(tablePK);
    }

    public void updateSchem(String column) {

    }

    public Hashtable<String, ColumnDataType> getColumnTypeMap() {
        return columnTypeMap;
    }

    public void setColumnTypeMap(Hashtable<String, ColumnDataType> columnTypeMap) {
        this.columnTypeMap = columnTypeMap;
    }

    public Hashtable<String, String> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Hashtable<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * The column must be one of the table's columns, because its DBTableColumn is updated along
     * with columnTypeMap.
     */
    public void setColumnType(String column, ColumnDataType type) {
        columnTypeMap.put(column, type);

        dbTableColumnsMap.get(column).columnDataType = type;
    }

    /**
     * Unlike the ColumnDataType overload, this one changes only columnTypeMap and leaves the
     * column's DBTableColumn as it is.
     */
    public void setColumnType(String column, int type) {
        columnTypeMap.put(column, ColumnDataType.getColumnDataType(type));
    }

    public void setColumnAttribute(String column,String attribute){
        attributeMap.put(column,attribute);
    }

    public DBChangeNotifier getChangeNotifier() {
        return changeNotifier;
    }

    public void setChangeNotifier(DBChangeNotifier changeNotifier) {
        this.changeNotifier = changeNotifier;
    }

    /**
     * Needs a known column name; the flag is stored on that column's DBTableColumn.
     */
    public void setColumnNotify(String column, boolean notify) {
        dbTableColumnsMap.get(column).notify = notify;
    }

    /**
     * One buffered row, with values laid out by the table's column positions; addRow treats EMPTY
     * entries as unset.
     */
    public static class DBTableRow {
        Object pk;
        Object[] values;
        boolean isPartial = false;

        public DBTableRow(Object pk, Object[] values, boolean isPartial) {
            this.pk = pk;
            this.values = values;
            this.isPartial = isPartial;
        }

        /**
         * A row read back from a query; values holds the values of rowMap, in its order.
         */
        public DBTableRow(Map<String, Object> rowMap) {
            // pk stays null and isPartial stays false; values follow the map's iteration order,
            // which matches the column positions only if the map keeps that order.
            this.values = rowMap.values().toArray();
        }

        public Object getPk() {
            return pk;
        }

        public void setPk(Object pk) {
            this.pk = pk;
        }

        public boolean isPartial() {
            return isPartial;
        }

        public void setPartial(boolean partial) {
            isPartial = partial;
        }

        public Object[] getValues() {
            return values;
        }

        public void setValues(Object[] values) {
            this.values = values;
        }
    }

    public List<DBTableColumn> getDbTableColumns() {
        return dbTableColumns;
    }

    public void setDbTableColumns(List<DBTableColumn> dbTableColumns) {
        this.dbTableColumns = dbTableColumns;
    }

    public Hashtable<String, DBTableColumn> getDbTableColumnsMap() {
        return dbTableColumnsMap;
    }

    public void setDbTableColumnsMap(Hashtable<String, DBTableColumn> dbTableColumnsMap) {
        this.dbTableColumnsMap = dbTableColumnsMap;
    }

    public Criteria getDefaultCriteria() {
        return defaultCriteria;
    }

    public void setDefaultCriteria(Criteria defaultCriteria) {
        this.defaultCriteria = defaultCriteria;
    }

    public DBTableUpdater getDbTableUpdater() {
        return dbTableUpdater;
    }

    public void setDbTableUpdater(DBTableUpdater dbTableUpdater) {
        this.dbTableUpdater = dbTableUpdater;
    }


    /**
     * Per-column settings (position, type, attribute, notify flag); as a non-static inner class,
     * each instance is tied to the DBTable that created it.
     */
    public class DBTableColumn {
        String name;
        int index;
        String table;
        boolean notify = false;
        ColumnDataType columnDataType;
        String attribute;

        public DBTableColumn(String tableName,String name, int i, ColumnDataType dataType,String attribute,boolean notify) {
            this.table = tableName;
            this.name = name;
            this.index = i;
            this.columnDataType = dataType;
            this.attribute = attribute;
            this.notify = notify;
        }

        public DBTableColumn(String tableName,String name) {
            this.table = tableName;
            this.name = name;
        }
    }
}
