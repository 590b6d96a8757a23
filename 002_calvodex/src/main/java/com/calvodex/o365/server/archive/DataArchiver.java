/*
 * Moves old rows out of tables listed in O365TableArchivePolicy (rows with ARCHIVE_TYPE 1) into
 * numbered archive tables named table_instance. splitTablesBySize repeatedly calls
 * splitTableByPull, which copies the oldest rows by date into a newly created table and then
 * deletes them from the source by primary key. archiveTableData instead calls archiveDataByRename,
 * which renames the whole table, re-creates its keys, indexes and generators under the new name,
 * and builds an empty table with the original name. Both entry points share the
 * isDataArchiveInProgress flag and do nothing while NativeExecutionQueue or AlertListener report
 * they are running. Most errors are logged at INFO and swallowed.
 */
package com.calvodex.o365.server.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataArchiver {

	/**
	 * Lock used only for the check-and-set and the reset of isDataArchiveInProgress in
	 * archiveTableData, so two concurrent calls cannot both see the flag false and start.
	 */
	private static final Object SYNC = new Object();
	/**
	 * Policy rows supply TABLE_NAME, DAYS_COLUMN, ROWS_THRESHOLD, an optional ARCHIVE_CRITERIA
	 * string and TABLE_SCHEMA_VERSION; every reader here only takes rows whose ARCHIVE_TYPE is 1.
	 */
	private static final String ARCHIVE_POLICY_TABLE = "O365TableArchivePolicy";


	public static boolean breakLoop = false;
	public static boolean running = false;
	/**
	 * Shared by both archiving entry points and reported by isDataArchiveInProgress();
	 * splitTablesBySize tests and sets it without taking SYNC.
	 */
	private static volatile boolean isDataArchiveInProgress = false;
	private static Logger logger = Logger.getLogger("O365Logger");
	private static volatile DataArchiver instance = null;

	/**
	 * Double-checked locking; because the instance field is volatile, threads that skip the
	 * synchronized block still see a fully built object.
	 */
	public static DataArchiver getInstance() {
		if (instance == null) {
			synchronized (DataArchiver.class) {
				if (instance == null) {
					instance = new DataArchiver();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the new table's name, or null when getTableInstance yields no instance or any step
	 * throws (the exception is logged, not rethrown). For example, a source table Audit with
	 * instance 3 gives Audit_3, created in the source table's module from a cloned copy of its
	 * definition.
	 */
	public static String createEmptyMetaTable(String tableToArchive, Long type) {
		String newTableName = null;
		try {
			TableDefinition orgTableDefinition = MetaDataUtil.getTableDefinitionByName(tableToArchive);
			String module = orgTableDefinition.getModuleName();
			Long tableInstance = DBMetaDataHandler.getInstance().getTableInstance(tableToArchive, null, type);
			if (tableInstance != null) {
				newTableName = tableToArchive + "_" + tableInstance;
				// Clone definition with the new table name..
				TableDefinition clonedTableDefinition = DBUtil.cloneTableDefiniton(tableToArchive, newTableName, orgTableDefinition );
				// Create table..
				CommonUtil.getPersistenceLite().createTable(module, clonedTableDefinition);
				logger.log(Level.INFO, "Meta Table created:"+newTableName);
			}
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
		}
		return newTableName;
	}

	public void splitTablesBySize(boolean metaTablesOnly, boolean isParentTableOnly) {
		// Nothing runs, and nothing is logged, while the native queue or alert processing is
		// active or another archive run holds the flag.
		if(!NativeExecutionQueue.isQueueRunning  && isDataArchiveInProgress== false &&
				!AlertListener.isAlertRunning) {
			isDataArchiveInProgress = true;
			try {
				DataObject extendedInfoDo = CommonUtil.getPersistenceLite().get(ARCHIVE_POLICY_TABLE, new Criteria(
						Column.getColumn(ARCHIVE_POLICY_TABLE, "ARCHIVE_TYPE"),1,QueryConstants.EQUAL));
				if (!extendedInfoDo.isEmpty()) {
					Iterator<Row> rows = extendedInfoDo.getRows(ARCHIVE_POLICY_TABLE);

					while (rows.hasNext()) {
						Row r = rows.next();
						Criteria criteria = null;
						if(r.get("ARCHIVE_CRITERIA") != null)
							criteria = new Criteria((String)r.get("ARCHIVE_CRITERIA"), false);
						String dateColumn = (String)r.get("DAYS_COLUMN");
						String tableToArchive = (String)r.get("TABLE_NAME");
						Long rowsThreshold = (Long)r.get("ROWS_THRESHOLD");

						ArrayList<String> metaTables = new ArrayList<String>();
						// With metaTablesOnly, only the existing archive tables of the policy
						// table are processed. Otherwise isParentTableOnly selects just the policy
						// table, and with both false the archive tables come first and the policy
						// table last.
						if(metaTablesOnly)
							metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames(tableToArchive, null, null, DBMetaDataHandler.MetaTable.archive));
						else {
							if (isParentTableOnly)
								metaTables.add(tableToArchive);
							else {
								metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames(tableToArchive, null, null, DBMetaDataHandler.MetaTable.archive));
								metaTables.add(tableToArchive);
							}
						}
						for(String metaTable : metaTables) {
							// A table for which DBUtil.isMickeyTableMissing returns true is
							// skipped before it is counted.
							if(DBUtil.isMickeyTableMissing(metaTable)) {
								continue;
							}			
							Long count = DBUtil.getCount(metaTable, criteria);
							logger.log(Level.INFO, metaTable+" count="+count);
							// Integer division sets the number of pulls, and the loop runs loop-1
							// times. With count 5500 and threshold 1000, loop is 5 and four pulls
							// of up to 1000 rows run. A threshold of 0 throws ArithmeticException;
							// the outer catch logs it and the whole run ends.
							long loop = count/rowsThreshold;
							for(;loop>1;loop--) {
								splitTableByPull(metaTable, rowsThreshold, dateColumn, criteria);
							}
						}
					}
				} else {
					logger.log(Level.INFO, "No Archive Policy to split tables..");
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
			// Cleared after the catch, so a failing policy row or query still releases the flag
			// for the next run.
			isDataArchiveInProgress = false;
		}
	}

	/**
	 * Synchronized on the instance so that pulls through the same DataArchiver do not overlap.
	 * Copies up to rowsThreshold rows from tableToArchive into a freshly created archive table,
	 * then deletes them from the source. Whenever the copy, range update or delete does not
	 * complete, or an exception occurs, the new table is dropped.
	 */
	public synchronized void splitTableByPull(String tableToArchive, Long rowsThreshold, String dateColumn, Criteria criteria) throws Exception {
		String metaTable = createEmptyMetaTable(tableToArchive, DBMetaDataHandler.MetaTable.archive);
		try {		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableToArchive));
			List<String> columns1 = MetaDataUtil.getTableDefinitionByName(tableToArchive).getColumnNames();
			//Adding all columns to select query..			
			for (String col : columns1) {
				selectQuery.addSelectColumn(Column.getColumn(tableToArchive, col, tableToArchive + "/" + col));
			}
			// An ascending sort combined with Range(1, threshold) picks the earliest rows: with a
			// threshold of 1000, these are rows 1 to 1000 ordered by dateColumn.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableToArchive, dateColumn, tableToArchive + "/" + dateColumn), true));
			selectQuery.setRange(new Range(1,rowsThreshold.intValue()));

			DBQuery query = new DBQuery(selectQuery);
			query.setUnionQuery(false);

			String selectQuery1 = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.fine( "selectQuery:"+selectQuery1);
			logger.fine( "DbQuery:"+query.getSelectSQL(false));


			//Insert into meta table...
			List<String> columns = MetaDataUtil.getTableDefinitionByName(metaTable).getColumnNames();
			// The meta table was cloned from the source definition, so the INSERT ... SELECT maps
			// its columns onto the selected source columns.
			String insertQuery = DBUtil.getQueryBuilder().insertIntoTable(metaTable, columns , query.getSelectSQL(false));
			logger.info("Rows:" + insertQuery);

			// rows is the count returned by executing the insert; 0 means nothing was copied,
			// which leads straight to dropping the meta table.
			int rows = DBUtil.executeQuery(insertQuery, true);
			logger.info("Rows:" + rows);
			boolean isSuccess = false;

			if(rows > 0) {
				// Source rows are deleted only after updateArchivedTableRange returns true; on
				// false, isSuccess stays false and the copy is dropped.
				isSuccess = DBMetaDataHandler.getInstance().updateArchivedTableRange(metaTable, dateColumn);
				// Delete from main table...
				if(isSuccess) {
					SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(metaTable));
					// The delete only runs for a single-column primary key. With a composite key
					// nothing is deleted and the meta table is dropped below.
					if(MetaDataUtil.getTableDefinitionByName(metaTable).getPrimaryKey().getColumnList().size() == 1) {
						//Get single PK column...
						String pkCol = (String) MetaDataUtil.getTableDefinitionByName(metaTable).getPrimaryKey().getColumnList().get(0);
						subQuery1.addSelectColumn(Column.getColumn(metaTable, pkCol));
						// The subquery selects every primary key now in the meta table, so the
						// delete removes from the source exactly the rows that were copied.
						DerivedColumn derivedColumn1 = new DerivedColumn("PK_COLUMN", subQuery1);
						DeleteQuery deleteQuery =  new DeleteQueryImpl(tableToArchive);
						deleteQuery.setCriteria(new Criteria(Column.getColumn(tableToArchive, pkCol),
								derivedColumn1, QueryConstants.IN, false));
						CommonUtil.getPersistenceLite().delete(deleteQuery);
					} else {
						isSuccess = false;
					}
				}
			}
			// if table data archive failed - drop archive table...
			if(!isSuccess) {
				DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			//Exception occured - Drop meta table..
			DBMetaDataHandler.getInstance().dropMetaTable(metaTable);		
		}
	}

	/**
	 * Archives the whole table by renaming it to table_instance and recreating an empty table
	 * under the original name. Returns the new name even if a later step fails, and returns null
	 * only when getTableInstance gives no instance.
	 */
	public synchronized String  archiveDataByRename(String tableToArchive, Long rowsThreshold, String dateColumn, Criteria criteria, Long tableVersion) {
		String newTableName = null;
		try {

			boolean tableArchived = false;
			TableDefinition orgTableDefinition = MetaDataUtil.getTableDefinitionByName(tableToArchive);
			String module = orgTableDefinition.getModuleName();
			//get the instance for this table..
			Long tableInstance = DBMetaDataHandler.getInstance().getTableInstance(tableToArchive,tableVersion);
			if(tableInstance != null) {
				newTableName = tableToArchive + "_" + tableInstance;
				//Construct with old table name...
				TableDefinition clonedTableDefinition = DBUtil.cloneTableDefiniton(tableToArchive,null,orgTableDefinition);

				//Rename the Table by adding instance version..
				logger.log(Level.INFO, tableToArchive+" table renamed to " + newTableName);
				// Every following step runs only if the one before it returned true. When a later
				// step returns false, the renamed table is renamed back, and the finally block calls
				// createTableIfMissing if the original name is still missing.
				if(DBUtil.renameTable(tableToArchive, newTableName)) {
					logger.log(Level.INFO, tableToArchive+" table renamed " + newTableName);

					// Each key and index list is read from the original definition before its drop
					// call and handed to the matching add call afterwards, so the renamed table
					// gets them back.
					List<ForeignKeyDefinition> fkList = orgTableDefinition.getForeignKeyList();
					if(DBUtil.dropForeignKeys(newTableName, orgTableDefinition.getForeignKeyList())) {
						logger.log(Level.INFO, "FK dropped");

						if (DBUtil.addForeignKeys(newTableName, fkList)) {
							logger.log(Level.INFO, "Modified FK added");

							List<UniqueKeyDefinition> ukList = orgTableDefinition.getUniqueKeys();
							if (DBUtil.dropUniqueKeys(newTableName, orgTableDefinition.getUniqueKeys())) {
								logger.log(Level.INFO, "UK dropped");

								if (DBUtil.addUniqueKeys(newTableName, ukList)) {
									logger.log(Level.INFO, "Modified UK added");

									List<IndexDefinition> indexList = orgTableDefinition.getIndexes();
									if (DBUtil.dropIndexes(newTableName, orgTableDefinition.getIndexes())) {
										logger.log(Level.INFO, "Index dropped");

										if (DBUtil.addIndexes(newTableName, indexList)) {
											logger.log(Level.INFO, "Modified index dropped");
											if (DBUtil.renameUVHGenerators(newTableName, orgTableDefinition.getColumnList())) {
												logger.log(Level.INFO, "Renamed UVH Generators");
												PrimaryKeyDefinition pkDef = orgTableDefinition.getPrimaryKey();
												// The renamed table's primary key constraint is
												// renamed to newTableName_PK, for example
												// Audit_3_PK.
												if (DBUtil.modifyPKName(newTableName, pkDef, pkDef.getName(), newTableName + "_PK")) {
													logger.log(Level.INFO,"PK Modified");									
													logger.log(Level.INFO, orgTableDefinition.toString());
													logger.log(Level.INFO, clonedTableDefinition.toString());
													// Create table with original name..
													CommonUtil.getPersistenceLite().createTable(module, clonedTableDefinition);
													logger.log(Level.INFO, newTableName+" created ");
													// update archive meta table info..
													boolean metaUpdated = DBMetaDataHandler.getInstance().updateArchivedTableRange(newTableName, dateColumn);
													// Set whatever metaUpdated holds; that result is
													// only logged.
													tableArchived = true;
													logger.log(Level.INFO,"meta updated:" +metaUpdated);
												}
											}
										}									
									}
								}
							}
						}
					}
					// A step failed - rename the table back...
					if (!tableArchived) {
						logger.log(Level.INFO, newTableName+" table renamed " + tableToArchive);
						DBUtil.renameTable(newTableName, tableToArchive);
					}
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			logger.log(Level.INFO, "Error occurred while archving "+ tableToArchive+ " to "+ newTableName);
		}
		finally {
			try {
				// Runs on every path, including when newTableName is still null because no
				// instance was found.
				DBUtil.validateTableKeys(newTableName);
				DBUtil.createTableIfMissing(tableToArchive);
			}
			catch (Exception exception) {
				logger.log(Level.INFO, exception.getMessage(), exception);
			}
		}
		return newTableName;
	}

	public boolean isDataArchiveInProgress() {
		return isDataArchiveInProgress;
	}

	/**
	 * Only one run happens at a time: the flag is tested and set under SYNC, and a second caller
	 * returns at once. If the queue or alerts are running, nothing is archived, but the flag is
	 * still cleared at the end.
	 */
	public void archiveTableData() {
		synchronized (SYNC) {
			if (isDataArchiveInProgress) {
				return;
			}
			isDataArchiveInProgress = true;
		}
		if (!NativeExecutionQueue.isQueueRunning  && !AlertListener.isAlertRunning) {
			try {
				DataObject extendedInfoDo = CommonUtil.getPersistenceLite().get(ARCHIVE_POLICY_TABLE, new Criteria(
						Column.getColumn(ARCHIVE_POLICY_TABLE, "ARCHIVE_TYPE"), 1, QueryConstants.EQUAL));
				if (!extendedInfoDo.isEmpty()) {
					Iterator<Row> rows = extendedInfoDo.getRows(ARCHIVE_POLICY_TABLE);

					while (rows.hasNext()) {
						Row r = rows.next();
						Criteria criteria = null;
						if(r.get("ARCHIVE_CRITERIA") != null)
							criteria = new Criteria((String)r.get("ARCHIVE_CRITERIA"), false);
						String dateColumn = (String)r.get("DAYS_COLUMN");
						String tableToArchive = (String)r.get("TABLE_NAME");
						Long rowsThreshold = (Long)r.get("ROWS_THRESHOLD");
						Long tableVersion = (Long) r.get("TABLE_SCHEMA_VERSION");

						Long count = DBUtil.getCount(tableToArchive, criteria);
						logger.log(Level.INFO, tableToArchive+" count="+count+" threshold="+rowsThreshold);

						// Once the count exceeds the threshold, the whole table is renamed. With
						// 1200 rows and a threshold of 1000, all 1200 rows move to the archive
						// table, not just 200. A null count or threshold fails on unboxing, and
						// the outer catch ends the run.
						if(count > rowsThreshold) {
							logger.log(Level.INFO, "Spliting table " + tableToArchive);
							//Split the table data....
							archiveDataByRename(tableToArchive, rowsThreshold, dateColumn, criteria, tableVersion);
						}
					}
				} else {
					logger.log(Level.INFO, "No Archive Policy to split tables..");
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}

		synchronized (SYNC) {
			isDataArchiveInProgress = false;
		}
	}

	/**
	 * Re-creates any policy table missing by name, without checking or setting
	 * isDataArchiveInProgress; an exception stops processing of the remaining rows.
	 */
	public void validateArchiveTables() {
		try {
			DataObject extendedInfoDo = CommonUtil.getPersistenceLite().get(ARCHIVE_POLICY_TABLE, new Criteria(
					Column.getColumn(ARCHIVE_POLICY_TABLE, "ARCHIVE_TYPE"), 1, QueryConstants.EQUAL));
			if (!extendedInfoDo.isEmpty()) {
				Iterator<Row> rows = extendedInfoDo.getRows(ARCHIVE_POLICY_TABLE);
				while (rows.hasNext()) {
					Row r = rows.next();
					String tableToArchive = (String) r.get("TABLE_NAME");

					DBUtil.createTableIfMissing(tableToArchive);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

}
