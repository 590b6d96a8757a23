/*
 * Callback contract for table changes: a row added to a named table, a row replaced along with the
 * affected columns, and one column value changed. Each method, and three argument-less notify
 * queries, return a boolean.
 */
package com.calvodex.o365.server.db;

import com.adventnet.persistence.Row;

public interface DBChangeNotifier {
    public boolean rowAdd(String tableName, Row row);

    public boolean rowUpdate(DBTable table, Row oldRow, Row newRow, Object[] columns);

    public boolean columnUpdate(String tableName, String colName, Row row , Object oldVal, Object newVal);

    public boolean notifyUpdateColumn();

    public boolean notifyAddRow();

    public boolean notifyUpdateRow();
}
