/*
 * Merges a batch of incoming rows, keyed by primary-key value, into one table with a single
 * persistence update. It first reads back the stored rows whose key is in the batch, narrowed by
 * the table's default criteria. It then overwrites each stored row with every incoming value that
 * is not the EMPTY marker, and builds new rows for the keys that were not found. An optional
 * change notifier can veto a column change, an updated row or an added row. Any exception is
 * logged and swallowed, so the caller gets no failure signal.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDBUpdater implements DBTableUpdater {

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
		try {
			Set<Object> pks = rowsMap.keySet();
			String tableName = table.getTableName();
			// 8 = IN comparator
			Criteria c = new Criteria(Column.getColumn(table.getTableName(), table.getPkColumn()), pks.toArray(), 8);
			Criteria defaultCriteria = table.getDefaultCriteria();
			if(defaultCriteria != null) {
				c = c.and(defaultCriteria);
			}
			// Without a primary key column every row is new, so nothing is read back.
			DataObject oldDo = table.getPkColumn() == null ? new WritableDataObject() : CommonUtil.getPersistenceLite().get(table.getTableName(), c);
			Iterator<Row> rowIterator = oldDo.getRows(table.getTableName());
			table.getDbTableColumns().iterator();
			String pk = table.getPkColumn();
			Hashtable<String, Integer> schema = table.getSchema();
			
			DBChangeNotifier changeNotifier = table.getChangeNotifier();
			
			// notify is true when at least one notification kind is enabled, and it selects
			// between the notifying loops and the plain loops below.
			boolean notify = false, notifyColumn = false, notifyAddRow = false, notifyUpdateRow = false;			
			if(changeNotifier != null) {
				notifyColumn = changeNotifier.notifyUpdateColumn();
				notifyAddRow = changeNotifier.notifyAddRow();
				notifyUpdateRow = changeNotifier.notifyUpdateRow();
				notify = notifyAddRow || notifyUpdateRow || notifyColumn;
			}
			
			if(notify) {
				while(rowIterator.hasNext()) {
					boolean skip = false;
					Row r = rowIterator.next();
					Row cloneRow = (Row) r.clone();
					// The stored row's key came from the IN criteria built from this map's keys,
					// so the lookup is expected to find its incoming row.
					DBTable.DBTableRow dbTableRow = rowsMap.get(r.get(pk));
					Object[] row = dbTableRow.getValues();
					for(String s : schema.keySet()) {
						int i = schema.get(s);
						// This is an identity check against the EMPTY sentinel: a slot holding
						// EMPTY leaves that stored column unchanged.
						if(DBTable.EMPTY != row[i]) {
							if(notifyColumn) {
								// A true return vetoes the whole row. The column loop stops,
								// rowUpdate is not called and updateRow is skipped, although
								// columns set before the veto remain set on r.
								skip = changeNotifier.columnUpdate(tableName, s, r, r.get(s), row[i]);
								if(skip) {
									break;
								}
							} 
							r.set(s, row[i]);
						}
					}
					if(notifyUpdateRow && !skip) {
						// rowUpdate receives the untouched clone taken before any column was set,
						// together with the changed row, and can still veto the update.
						skip = changeNotifier.rowUpdate(table, cloneRow, r, row);
					} 
					if(!skip) {
						oldDo.updateRow(r);
					}
					// The key is removed even when the row was vetoed, so a skipped row is never
					// re-added as new below.
					rowsMap.remove(r.get(pk));
				}
			} else {
				while(rowIterator.hasNext()) {
					Row r = rowIterator.next();
					Row cloneRow = (Row) r.clone();
					
					DBTable.DBTableRow dbTableRow = rowsMap.get(r.get(pk));
					Object[] row = dbTableRow.getValues();
					for(String s : schema.keySet()) {
						int i = schema.get(s);
						if(DBTable.EMPTY != row[i]) {
							r.set(s, row[i]);
						}
					}
					oldDo.updateRow(r);
					rowsMap.remove(r.get(pk));
				}
			}
			rowsMap.values();
			// The keys left at this point had no stored row, so each becomes a fresh Row holding
			// only its non-EMPTY columns.
			Enumeration enu = rowsMap.keys();
			if(notify) {
				while(enu.hasMoreElements()) {
					boolean skip = false;
					Object key = enu.nextElement();
					DBTable.DBTableRow dbTableRow = rowsMap.get(key);
					Object[] row = dbTableRow.getValues();
					Row r = new Row(table.getTableName());
					for(String s : schema.keySet()) {
						int i = schema.get(s);
						if(DBTable.EMPTY != row[i]) {
							r.set(s, row[i]);
						}
					}
					// Adds are routed through rowAdd only when the notifier asks for add
					// notifications.
					if(notifyAddRow) {
						skip = changeNotifier.rowAdd(tableName, r);
					} 
					if(!skip) {
						oldDo.addRow(r);
					}
				}
			} else {
				while(enu.hasMoreElements()) {
					Object key = enu.nextElement();
					DBTable.DBTableRow dbTableRow = rowsMap.get(key);
					Object[] row = dbTableRow.getValues();
					Row r = new Row(table.getTableName());
					for(String s : schema.keySet()) {
						int i = schema.get(s);
						if(DBTable.EMPTY != row[i]) {
							r.set(s, row[i]);
						}
					}
					oldDo.addRow(r);
				}
			}
			// Because matched keys were removed, this count is the number of rows being added, not
			// updated.
			logger.log(Level.INFO,"UPDATING:"+String.valueOf(rowsMap.size()));
			// One update call persists both the modified stored rows and the added rows held in
			// oldDo.
			CommonUtil.getPersistenceLite().update(oldDo);
		} catch(Exception e) {
			logger.log(Level.INFO, table.getTableName() + ":" +e.getMessage(),e);
		}
	}
}
