// Stand-in for the application framework's DataObject (not served by any registry): rows of one
// or several tables (by table name or alias, any case) as read or to be written, with the
// changes made to them since.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {

    boolean isEmpty();

    boolean containsTable(String tableName);

    /** Names of the tables that have rows here. */
    List<String> getTableNames();

    /** Number of rows of the table; -1 when the data object has no rows of it. */
    int size(String tableName);

    void addRow(Row row) throws DataAccessException;

    /** Takes the row's values over to the row of the same key here (or the row itself). */
    void updateRow(Row row) throws DataAccessException;

    /** Removes the row; an update of the data object then deletes it. */
    void deleteRow(Row row) throws DataAccessException;

    /** Removes the table's rows that match; returns how many. */
    int deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Removes the table's rows that match, leaving the rows of other tables that refer to them. */
    int deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getFirstRow(String tableName) throws DataAccessException;

    /** The column's value in the table's first row, or null. */
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getRow(String tableName) throws DataAccessException;

    /** The first row of the table that matches, or null. */
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table whose values equal the given row's non-null ones (in the columns both have; any row for a null row), or null. */
    Row getRow(String tableName, Row condition) throws DataAccessException;

    /** The row here that is the same row (same table and key) as the given one, or null. */
    Row findRow(Row row) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    /**
     * The rows of the table that, joined (on the join's column pairs) to rows of the join's other
     * table here, meet the criteria; the criteria may test columns of both tables. With a left
     * join a row without a joined row is tested with nulls for the other table.
     */
    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** The first row of getRows(tableName, criteria, join), or null. */
    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** The column's value in the first row of the table that matches, or null. */
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** Adds the other data object's rows that are not here yet (as objects). */
    void append(DataObject other) throws DataAccessException;

    void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

    /** Sets the column to the value in every row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    /**
     * A data object of the given row and the rows of the other listed tables related to it
     * through foreign keys (directly or through tables taken before).
     */
    DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

    /** Adds the other data object's rows (rows of the same key are replaced). */
    void merge(DataObject other) throws DataAccessException;

    /**
     * What writes this data object's rows into the other's: the other's new rows as inserts,
     * changed rows as updates and rows missing there as deletes.
     */
    DataObject diff(DataObject other) throws DataAccessException;

    /** Rows that were deleted from this data object and still stand in the database. */
    List<Row> getDeletedRows();

    Object clone();
}
