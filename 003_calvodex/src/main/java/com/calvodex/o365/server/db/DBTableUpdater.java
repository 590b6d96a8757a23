/*
 * Callback that writes one batch of buffered rows, keyed by primary key, for the given table.
 */
package com.calvodex.o365.server.db;

import java.util.Hashtable;

public interface DBTableUpdater {
    void addOrUpdate(DBTable dbTable, Hashtable<Object, DBTable.DBTableRow> rows);
}
