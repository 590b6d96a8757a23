/*
 * Keeps a record of the archive tables split off from each source table, both as rows in
 * O365ArchivedTableDetails and as an in-memory map from source table name to its archives. An
 * archive is first registered by getTableInstance with status -1. updateArchivedTableRange then
 * fills in its event-time range, sets status 1 and adds it to the map. Lookups filter that map by
 * source table, optional type and an optional time window. getMetaTables rebuilds the map from the
 * rows with status 1. dropIfEmpty and dropMetaTable remove a physical table together with its
 * record and its cached entry.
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMetaDataHandler {
	private static final String META_TABLE = "O365ArchivedTableDetails";
	/**
	 * Cache keyed by source table name. Each list holds that table's archive entries.
	 * getMetaTables replaces the whole map rather than editing it.
	 */
	public static volatile Hashtable<String, ArrayList<MetaTable>> metaTables = new Hashtable<>();
	public static volatile Hashtable<String, HashMap<String, Date>> metaTablesDate = new Hashtable<>();
	private static volatile DBMetaDataHandler instance = null;
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Double-checked locking. The volatile field makes the instance built inside the lock visible
	 * to threads that skip the lock.
	 */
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
	 * Appends to the list for the source table, creating the list on first use. No duplicate check
	 * is made, so registering an archive twice lists it twice until the next reload.
	 */
	public synchronized void addMetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type) {
		if (metaTables == null) {
			metaTables = new Hashtable<>();
		}
		if (metaTables.containsKey(actualTableName)) {
			metaTables.get(actualTableName).add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
		} else {
			ArrayList<MetaTable> list = new ArrayList<>();
			list.add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
			metaTables.put(actualTableName, list);
		}
	}

	/**
	 * The physical table is dropped before its metadata is removed. If the drop throws, the record
	 * and the cache entry stay.
	 */
	public synchronized void dropMetaTable(String metaTable) throws DataAccessException, SQLException {
		CommonUtil.getPersistenceLite().dropTable(metaTable);
		getInstance().removeMetaTable(metaTable);
	}
	/**
	 * Drops the table only when a row count of exactly zero is obtained. Any exception is logged
	 * and the table is kept.
	 */
	public void dropIfEmpty(String archiveTable){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DBQuery dbQuery = new DBQuery(selectQuery);
			int count = dbQuery.getCount(false);
			// -99 means the count could not be determined
			if (count == -99) {
				return;
			}
			if (count == 0) {
				dropMetaTable(archiveTable);
			}
		}catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Deletes the metadata rows whose archived name matches, and drops that archive from the
	 * cached list of its actual table.
	 */
	public synchronized void removeMetaTable(String metaTable) throws DataAccessException {
		if (metaTables == null) {
			return;
		}
		// Every source table's list is scanned, because the cache is keyed by source table and not
		// by archive name.
		for (ArrayList<MetaTable> list : metaTables.values()) {
			list.removeIf(m -> m.tableName.equals(metaTable));
		}
		Criteria c = new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), metaTable, Criteria.EQUAL);
		CommonUtil.getPersistenceLite().delete(c);
	}

	/**
	 * Reloads the cache only when the map is null, so it can return entries that are out of date.
	 */
	public ArrayList<MetaTable> getMetaTables(String table, Long minDateInMillis, Long maxDateInMillis) {
		ArrayList<MetaTable> result = new ArrayList<>();
		if (metaTables == null) {
			getMetaTables();
		}
		if (metaTables != null && metaTables.containsKey(table)) {
			ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
			if (metaTables != null) {
				for (MetaTable metaTable : metaTables) {
					if (!metaTable.actualTableName.equalsIgnoreCase(table)) {
						continue;
					}
					// The window is applied only when both bounds are given and neither is -1.
					// Otherwise every archive of the table is returned.
					if (minDateInMillis != null && !minDateInMillis.equals(-1L) &&
							maxDateInMillis != null && !maxDateInMillis.equals(-1L)) {
						// Keeps archives whose range overlaps the window. With an archive of
						// 100..200, the window 150..300 passes the first test and the window
						// 50..300 passes the third; 250..300 fails all four.
						if ((metaTable.minDateInMillis <= minDateInMillis && minDateInMillis <= metaTable.maxDateInMillis) ||
								(metaTable.minDateInMillis <= maxDateInMillis && maxDateInMillis <= metaTable.maxDateInMillis) ||
								(minDateInMillis <= metaTable.minDateInMillis && metaTable.minDateInMillis <= maxDateInMillis) ||
								(minDateInMillis <= metaTable.maxDateInMillis && metaTable.maxDateInMillis <= maxDateInMillis)) {
							result.add(metaTable);
						}
					} else {
						result.add(metaTable);
					}
				}
			}
		}
		return result;
	}

	public ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis) {
		return getMetaTableNames(table, minDateInMillis, maxDateInMillis, null);
	}
	/**
	 * A null type matches archives of any type. A non-null type drops entries whose type is null
	 * or different.
	 */
	public ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis, Long type) {
		ArrayList<String> result = new ArrayList<>();
		// Reloading the cache on every call means rows written by other instances are seen.
		getMetaTables();
		if (metaTables != null && metaTables.containsKey(table)) {
			ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
			if (metaTables != null) {
				for (MetaTable metaTable : metaTables) {
					if(type != null && (metaTable.type == null || !metaTable.type.equals(type))) {
						continue;
					}
					if (!metaTable.actualTableName.equalsIgnoreCase(table)) {
						continue;
					}
					if (minDateInMillis != null && !minDateInMillis.equals(-1L) &&
							maxDateInMillis != null && !maxDateInMillis.equals(-1L)) {
						if ((metaTable.minDateInMillis <= minDateInMillis && minDateInMillis <= metaTable.maxDateInMillis) ||
								(metaTable.minDateInMillis <= maxDateInMillis && maxDateInMillis <= metaTable.maxDateInMillis) ||
								(minDateInMillis <= metaTable.minDateInMillis && metaTable.minDateInMillis <= maxDateInMillis) ||
								(minDateInMillis <= metaTable.maxDateInMillis && metaTable.maxDateInMillis <= maxDateInMillis)) {
							result.add(metaTable.tableName);
						}
					} else {
						result.add(metaTable.tableName);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the cache with every archive that is not deleted and has status 1. Archives still
	 * at status -1, while their range is pending, are left out. The new map is built first and
	 * then swapped in, so readers keep the previous map during the reload and after an error.
	 */
	public synchronized void getMetaTables() {
		try {
			Hashtable<String, ArrayList<MetaTable>> loaded = new Hashtable<>();
			// Only live rows with status 1 are loaded. Status 1 is set once
			// updateArchivedTableRange has read the archive's range.
			Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "IS_DELETED"), false, Criteria.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));

			DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);
			if (!metaObject.isEmpty()) {
				Iterator<Row> rows = metaObject.getRows(META_TABLE);

				while(rows.hasNext()) {
					Row r = rows.next();
					String actualTableName = (String) r.get("ACTUAL_TABLE_NAME");
					loaded.computeIfAbsent(actualTableName, k -> new ArrayList<>()).add(new MetaTable((String) r.get("ARCHIVED_TABLE_NAME"), actualTableName, (Long) r.get("MIN_EVENT_TIME_IN_MILLIS"), (Long) r.get("MAX_EVENT_TIME_IN_MILLIS"),  (Long) r.get("ARCHIVED_TYPE")));
				}

			}
			// Swapped in only after every row has been read. An exception leaves the previous map
			// in place.
			metaTables = loaded;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	public Long getTableInstance(String tableToArchive,Long tableVersion) throws Exception {
		return getTableInstance(tableToArchive, tableVersion, MetaTable.archive);
	}

	/**
	 * Registers a new archive and returns its instance number. The source table is the part of the
	 * name before the first underscore, so "AuditLog_Mail" maps to "AuditLog".
	 */
	public synchronized Long getTableInstance(String tableToArchive,Long tableVersion, Long type) throws Exception {
		Long instance = null;
		String actualTable = null;
		if(tableToArchive.contains("_")) {
			actualTable = tableToArchive.substring(0,tableToArchive.indexOf("_") );
		}else{
			actualTable = tableToArchive;
		}
		// A null version is looked up from the archive policy of the source table.
		if(tableVersion == null){
			tableVersion = getTableVersion(actualTable);
		}
		Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "ACTUAL_TABLE_NAME"), actualTable, Criteria.EQUAL, false);
		DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);

		if (!metaObject.isEmpty()) {
			// Sorted by ARCHIVED_TABLE_ID descending, so the first row is the newest record. If
			// that row's instance is 2, the new instance is 3.
			SortColumn sortColumn = new SortColumn(META_TABLE,"ARCHIVED_TABLE_ID",false);
			metaObject.sortRows(META_TABLE,new SortColumn[]{sortColumn});
			Row r = metaObject.getFirstRow(META_TABLE);
			instance = (Long) r.get("ARCHIVED_TABLE_INSTANCE_ID") + 1;
		}else {
			instance = 1L;
		}

		DataObject archiveDO = CommonUtil.getPersistence().constructDataObject();
		Row metaRow = new Row(META_TABLE);
		metaRow.set("ACTUAL_TABLE_NAME",actualTable);
		// The archive name is the given name plus the instance, for example "AuditLog_Mail_3".
		metaRow.set("ARCHIVED_TABLE_NAME",tableToArchive + "_" + instance);
		metaRow.set("ARCHIVED_TABLE_INSTANCE_ID",instance);
		metaRow.set("ARCHIVED_TIME",new Timestamp(System.currentTimeMillis()));
		metaRow.set("ARCHIVED_TYPE", type);
		metaRow.set("ARCHIVED_TABLE_SCHEMA_VERSION",tableVersion);
		// Status -1 keeps the archive out of getMetaTables until its range is filled in.
		metaRow.set("ARCHIVED_TABLE_STATUS",-1L);
		archiveDO.addRow(metaRow);
		CommonUtil.getPersistence().add(archiveDO);
		return instance;
	}

	/**
	 * Returns TABLE_SCHEMA_VERSION from the first matching policy row, or null when there is no
	 * policy row.
	 */
	private Long getTableVersion(String tableToArchive) throws DataAccessException {
		Long version = null;
		Criteria criteria = new Criteria(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"), tableToArchive, Criteria.EQUAL, false);
		DataObject metaObject = CommonUtil.getPersistence().get("O365TableArchivePolicy", criteria);
		if (!metaObject.isEmpty()) {
			version = (Long) metaObject.getFirstRow("O365TableArchivePolicy").get("TABLE_SCHEMA_VERSION");
		}
		return version;
	}

	/**
	 * Returns true once the record has been saved and cached. It returns false for a null date
	 * column, an unknown archive or any failure, which is logged.
	 */
	public boolean updateArchivedTableRange(String newTableName, String dateColumn) {
		boolean isSuccess = false;
		try {
			if(dateColumn == null) {
				return isSuccess;
			}
			DataObject archiveDO = CommonUtil.getPersistenceLite().get(META_TABLE, new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), newTableName, Criteria.EQUAL));
			if (!archiveDO.isEmpty()) {
				Row metaRow = archiveDO.getFirstRow(META_TABLE);
				// The MIN and MAX aggregates of the date column are fetched in one query over the
				// whole archive table.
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
					// The range and status 1 are set only when the query returns a row. The row is
					// still saved and cached if it does not.
					if (dataset.next()) {
						metaRow.set("MIN_EVENT_TIME_IN_MILLIS", dataset.getAsTimestamp("MIN_VALUE").getTime());
						metaRow.set("MIN_EVENT_TIME", dataset.getValue("MIN_VALUE"));
						metaRow.set("MAX_EVENT_TIME_IN_MILLIS", dataset.getAsTimestamp("MAX_VALUE").getTime());
						metaRow.set("MAX_EVENT_TIME", dataset.getValue("MAX_VALUE"));
						metaRow.set("ARCHIVED_TABLE_STATUS", 1L);
					}
					archiveDO.updateRow(metaRow);
					CommonUtil.getPersistence().update(archiveDO);
					// Adds the entry to the cache straight away, so lookups that do not reload
					// still see the new archive.
					addMetaTable(newTableName, (String) metaRow.get("ACTUAL_TABLE_NAME"), (Long) metaRow.get("MIN_EVENT_TIME_IN_MILLIS"),
							(Long) metaRow.get("MAX_EVENT_TIME_IN_MILLIS"), (Long) metaRow.get("ARCHIVED_TYPE"));
					isSuccess = true;
				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				} finally {
					// The connection and the dataset are closed whether or not the query or the
					// update failed.
					DBUtil.safeClose(connection, dataset);
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	/**
	 * Reads the matching archive names straight from the database, bypassing the cache. The start
	 * and end conditions are added only for non-null bounds. Errors are logged and give an empty
	 * or partial list.
	 */
	public ArrayList<String> getArchivedTables(String actualTable, Long startTime, Long endTime) {
		ArrayList<String> tables = new ArrayList<>();
		try {

			Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "ACTUAL_TABLE_NAME"), actualTable, Criteria.EQUAL);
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
		}catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return tables;
	}
	/**
	 * One cached archive entry, with its range in epoch milliseconds and a type code. The
	 * constructor is private, so only the handler creates entries.
	 */
	public static class MetaTable {

		/**
		 * Type codes stored in ARCHIVED_TYPE. getTableInstance without a type uses archive.
		 */
		public static Long restore = 2L;
		public static Long archive = 1L;

		public String tableName;
		protected String actualTableName;
		protected Long minDateInMillis;
		protected Long maxDateInMillis;
		protected Long type = null;

		private MetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type) {
			this.tableName = tableName;
			this.actualTableName = actualTableName;
			this.minDateInMillis = minDateInMillis;
			this.maxDateInMillis = maxDateInMillis;
			this.type = type;
		}
		public Long getType(){
			return this.type;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("tableName = ")
					.append(tableName)
					.append("\tactualTableName = ")
					.append(actualTableName)
					.append("\tminDateInMillis = ")
					.append(minDateInMillis)
					.append("\tmaxDateInMillis = ")
					.append(maxDateInMillis)
					.append("\ttype = ")
					.append(this.type).toString();
		}
	}
}
