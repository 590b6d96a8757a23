/*
 * Static helpers over the persistence layer's query and metadata APIs and plain JDBC: counting
 * rows, running raw SQL, turning rows into JSON, combining criteria, and creating, cloning,
 * renaming and re-keying tables. Most methods take a connection from RelationalAPI or a
 * persistence handle from CommonUtil, catch the exception, log it at INFO and report failure
 * through a value such as false, null, 0 or -99 instead of throwing. The query builder and SQL
 * generator are shared, lazily created singletons. createTableIfMissing falls back to
 * createTableWithDiffKeys, which builds the table under a temporary name with cloneTableDefiniton
 * and then calls renameTable. validateTableKeys separately renames the primary key and drops and
 * re-adds constraints whose names lack the table name, using the add and drop helpers.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {
	/**
	 * Created once by getQueryBuilder. It is volatile so that the unlocked null check in the
	 * double-checked init sees a fully published instance.
	 */
	public static volatile DBQueryBuilder dbQueryBuilder = null;
	/**
	 * Created once by getSqlGenerator from the database adapter, and published the same way as
	 * dbQueryBuilder.
	 */
	public static volatile SQLGenerator sqlGenerator = null;
    public static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Asks DBBaseQueryBuilder to load its properties only while its dbName is still null, so later
	 * calls just read the cached field.
	 */
	public static String getDBName() {
		if (DBBaseQueryBuilder.dbName == null) {
			DBBaseQueryBuilder.setDBProps();
		}
		return DBBaseQueryBuilder.dbName;
	}

	/**
	 * Returns the persistence configuration value under the key "DBName". getQueryBuilder compares
	 * this value against "mssql" to pick a builder.
	 */
	public static String getDBServer() {
		return PersistenceInitializer.getConfigurationValue("DBName");
	}

	/**
	 * Double-checked lazy init: the configuration is read before taking the class lock, and the
	 * field is checked again inside it so that only one builder is ever assigned. The match on
	 * "mssql" ignores case, so "MSSQL" also selects MsSQLQueryBuilder, and any other value selects
	 * PostgresQueryBuilder. A null configuration value throws from equalsIgnoreCase.
	 */
	public static DBQueryBuilder getQueryBuilder() {
		if (dbQueryBuilder == null) {
			String dbName = getDBServer();
			synchronized (DBUtil.class) {
				if (dbQueryBuilder == null) {
					if (dbName.equalsIgnoreCase("mssql")) {
						dbQueryBuilder = new MsSQLQueryBuilder();
					} else {
						dbQueryBuilder = new PostgresQueryBuilder();
					}
				}
			}
		}
		return dbQueryBuilder;
	}

	/**
	 * Uses the same double-checked pattern as getQueryBuilder, on the same class lock.
	 */
	public static SQLGenerator getSqlGenerator() {
		if (sqlGenerator == null) {
			synchronized (DBUtil.class) {
				if (sqlGenerator == null) {
					sqlGenerator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
				}
			}
		}
		return sqlGenerator;
	}

	/**
	 * Runs SELECT COUNT(*) on the table with the given criteria; a null criteria counts every row.
	 * The loop keeps the last row's value. Any failure is logged, and the result stays at 0, so 0
	 * means either an empty match or an error.
	 */
	public static Long getCount(String tableName, Criteria crit) {
		Connection connection = null;
		DataSet dataSet = null;
		Long count = 0l;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				// The value is cast to int before boxing, so the count is read as an Integer; a
				// value of another type throws here and falls through to the catch, leaving 0.
				count = new Long((int) dataSet.getValue(1));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// Resolves to safeClose(Connection, DataSet...): the connection is closed first, then
			// the data set.
			safeClose(connection, dataSet);
		}
		return count;
	}

	/**
	 * Builds one Column per element, using the element's toString as the column name under
	 * tableName; a null element throws NullPointerException.
	 */
	public static ArrayList<Column> getSelectColumnList(String tableName, Object[] columnLists) {
		ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
		for (Object columnList : columnLists) {
			addSelectColumnList.add(Column.getColumn(tableName, columnList.toString()));
		}
		return addSelectColumnList;
	}

	/**
	 * Returns what PreparedStatement.execute reports, which is true only when the first result is
	 * a ResultSet. DML, DDL and failures all give false, so false does not mean failure.
	 */
	public static boolean executeQuery(String query) {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			success = stmt.execute();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(null, stmt, conn);
		}
		return success;
	}

	/**
	 * Returns the affected row count, or -99 when preparing or running the statement throws. A 0
	 * therefore means success with no rows touched.
	 */
	public static Integer executeUpdateQuery(String query) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Integer processedRow = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			processedRow = stmt.executeUpdate();
		} catch (Exception e) {
			processedRow = -99;
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(null, stmt, conn);
		}
		return processedRow;
	}

	/**
	 * Reads column 1 of the last row the query returns as an int, as for a SELECT COUNT(*). It
	 * returns 0 when there are no rows or when the query fails.
	 */
	public static int getCount(String query) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int processedRow = 0;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			while (rs.next()) {
				processedRow = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(rs, stmt, conn);
		}
		return processedRow;
	}

	/**
	 * With isUpdate true it returns the executeUpdate row count. With false it runs the query and
	 * returns 0, and its ResultSet is only closed. A failure, including a null isUpdate failing to
	 * unbox inside the try, gives -99.
	 */
	public static int executeQuery(String query, Boolean isUpdate) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int processedRow = 0;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			if (isUpdate) {
				processedRow = stmt.executeUpdate();
			} else {
				rs = stmt.executeQuery();
			}
		} catch (Exception e) {
			processedRow = -99;
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(rs, stmt, conn);
		}
		return processedRow;
	}

	/**
	 * Each argument goes through a null-tolerant overload, so null connections or data sets are
	 * skipped, and a close failure on one does not stop the others.
	 */
	public static void safeClose(Connection connection, DataSet... dataSets) {
		safeClose(connection);
		for (DataSet dataSet : dataSets) {
			safeClose(dataSet);
		}
	}

	public static void safeClose(ResultSet rs, Statement stmt, Connection con) {
		safeClose(rs, null, stmt, null, con);
	}

	/**
	 * Closes in the order result set, statement, prepared statement, connection, data set. Each
	 * close swallows its own exception, so all five are always attempted.
	 */
	public static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con) {
		safeClose(rs);
		safeClose(stmt);
		safeClose(pStmt);
		safeClose(con);
		safeClose(ds);
	}

	/**
	 * Builds a new COUNT(*) query from the first table, the joins and the criteria of the given
	 * query. Its select columns, sorting, range and grouping are not copied, so the count covers
	 * every row matching the joins and criteria. It returns 0 on failure.
	 */
	public static int getQueryResultCount(SelectQuery query) {
		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl((Table) query.getTableList().get(0));
			for (Join j : query.getJoins()) {
				sq.addJoin(j);
			}
			sq.setCriteria(query.getCriteria());
			Column countColumn = new Column(null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn.count());
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				count = (int) dataSet.getValue(1);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(connection, dataSet);
		}
		return count;
	}

	/**
	 * Wraps a clone of the query, minus its sort columns, as the derived table COUNT_TABLE and
	 * counts its rows. Grouping, range and select columns stay in the subquery, so the count is of
	 * the rows the query itself returns, for example one per group. The caller's query is not
	 * changed because only the clone is edited.
	 */
	public static int getUnmodifiedQueryCount(SelectQuery query) {
		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery select = (SelectQuery) query.clone();
			// Remove all the sort columns
			List list = select.getSortColumns();
			Iterator<SortColumn> iterator = list.iterator();
			while (iterator.hasNext()) {
				SortColumn sortColumn = iterator.next();
				select.removeSortColumn(sortColumn);
			}
			DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", select);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(derivedTable);
			Column countColumn = new Column(null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn.count());
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				count = (int) dataSet.getValue(1);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(connection, dataSet);
		}
		return count;
	}

	/**
	 * Maps each non-null value under its column name, using Column.toString as the key. It returns
	 * null rather than an empty object when every value is null.
	 */
	public static JSONObject rowToJson(Row row) throws JSONException {
		JSONObject json = new JSONObject();
		List values = row.getValues();
		List columns = row.getColumns();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				json.put(columns.get(i).toString(), values.get(i));
			}
		}
		return json.length() == 0 ? null : json;
	}

	/**
	 * Unlike the other overloads, it copies exactly the named columns and calls put even when
	 * row.get returns null for one.
	 */
	public static void rowToJson(Row row, JSONObject jsonObject, List<String> columns) throws JSONException {
		for (String column : columns) {
			jsonObject.put(column, row.get(column));
		}
	}

	/**
	 * Fills the caller's object in place with the non-null values and, unlike rowToJson(Row),
	 * never returns null. Keys already in jsonObject are overwritten by same-named columns.
	 */
	public static void rowToJson(Row row, JSONObject jsonObject) throws JSONException {
		List values = row.getValues();
		List columns = row.getColumns();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				jsonObject.put(columns.get(i).toString(), values.get(i));
			}
		}
	}

	/**
	 * Same as rowToJson(Row, JSONObject), except that columns whose name is listed in
	 * exceptColumns are skipped. The match is exact string equality on Column.toString.
	 */
	public static void rowToJsonExceptColumn(Row row, JSONObject jsonObject, List<String> exceptColumns)
			throws JSONException {
		List values = row.getValues();
		List columns = row.getColumns();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null && !(exceptColumns.contains(columns.get(i).toString()))) {
				jsonObject.put(columns.get(i).toString(), values.get(i));
			}
		}
	}

	/**
	 * Closes any AutoCloseable, such as a Connection, Statement or ResultSet, and discards close
	 * failures. Null is ignored.
	 */
	public static void safeClose(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				closeable = null;
			}
		}
	}

	public static void safeClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				closeable = null;
			}
		}
	}

	/**
	 * Separate overload for DataSet. The five-argument safeClose and safeClose(Connection,
	 * DataSet...) route their data sets here.
	 */
	public static void safeClose(DataSet closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				closeable = null;
			}
		}
	}

	/**
	 * Sets the column's value and, when the new value is the same reference as the original or
	 * equals it, also calls markAsDirty on that column. Example: an original of 5 set to 5 is
	 * marked dirty, while setting 6 skips that call. findColumn must know columnName.
	 */
	public static void updateNewRowBlindly(Row row, String columnName, Object value) {
		int columnIndex = row.findColumn(columnName);
		row.set(columnIndex, value);
		Object originalValue = row.getOriginalValue(columnIndex);
		if (originalValue == value || (originalValue != null && originalValue.equals(value))) {
			row.markAsDirty(columnIndex);
		}
	}

	/**
	 * Collects one column from every row of the table in the DataObject, cast unchecked to T. It
	 * returns an immutable empty list for an empty DataObject or on failure, so callers must not
	 * add to the result.
	 */
	public static <T> List<T> getColumnValuesAsArray(String table, String column, DataObject dataObject) {
		if (!dataObject.isEmpty()) {
			try {
				Iterator iterator = dataObject.getRows(table);
				ArrayList<T> result = new ArrayList<T>();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					result.add((T) row.get(column));
				}
				return result;
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Loads the table rows matching the criteria through the persistence handle, then collects the
	 * column with the DataObject overload. A fetch failure gives an empty list.
	 */
	public static <T> List<T> getColumnValuesAsArray(String table, String column, Criteria criteria) {
		try {
			return getColumnValuesAsArray(table, column, CommonUtil.getPersistence().get(table, criteria));
		} catch (DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns true only when the delete call completes. A failure is logged and gives false, so
	 * the two cases can be told apart.
	 */
	public static boolean deleteRows(Criteria criteria) {
		try {
			CommonUtil.getPersistence().delete(criteria);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return false;
	}

	public static boolean deleteRows(DeleteQuery deleteQuery) {
		try {
			CommonUtil.getPersistence().delete(deleteQuery);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Joins the non-null criteria with AND, in argument order. Example: andCriteria(null, a, b)
	 * gives a.and(b), and andCriteria(null, null) gives null.
	 */
	public static Criteria andCriteria(Criteria... lCriteria) {
		return combineCriteria(" AND ", lCriteria);
	}

	public static Criteria orCriteria(Criteria... lCriteria) {
		return combineCriteria(" OR ", lCriteria);
	}

	/**
	 * Null entries are skipped, and the first non-null entry becomes the base that the rest are
	 * chained onto. Only the exact string " AND " selects and(); any other condition string chains
	 * with or(). With no non-null input it returns null.
	 */
	public static Criteria combineCriteria(String condition, Criteria... lCriteria) {
		Criteria resultCriteria = null;
		for (Criteria criteria : lCriteria) {
			if (criteria != null) {
				if (resultCriteria == null) {
					resultCriteria = criteria;
				} else {
					if (condition.equals(" AND ")) {
						resultCriteria = resultCriteria.and(criteria);
					} else {
						resultCriteria = resultCriteria.or(criteria);
					}
				}
			}
		}
		return resultCriteria;
	}

	/**
	 * Counts a value as empty when it is null or a String that is blank after trimming, such as "
	 * ". Non-string values such as 0 or false are never empty.
	 */
	public static boolean isEmptyValue(DataSet dataSet, String column) throws SQLException {
		return (dataSet.getValue(column) == null
				|| (dataSet.getValue(column) instanceof String
						&& StringUtils.isBlank(dataSet.getValue(column).toString())));
	}

	/**
	 * Passes a null criteria, so every row of the table is loaded, through the lite persistence
	 * handle. A failure returns null, not an empty DataObject.
	 */
	public static DataObject getAllRowsAsDo(String tableName) {
		try {
			return CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Looks up a row of the same table in the DataObject, using rowToAdd as the match. It returns
	 * true when the row was added and false when an existing row was updated. Only the DataObject
	 * changes here; nothing is written to the database.
	 */
	public static boolean addOrUpdateRow(DataObject dataObject, Row rowToAdd) throws DataAccessException {
		Preconditions.checkNotNull(rowToAdd);
		Preconditions.checkNotNull(dataObject);
		Row oldRow = dataObject.getRow(rowToAdd.getTableName(), rowToAdd);
		if (oldRow == null) {
			dataObject.addRow(rowToAdd);
			return true;
		} else {
			dataObject.updateRow(rowToAdd);
			return false;
		}
	}

	/**
	 * Loads the existing ArchivePolicy rows, adds the new row and persists the DataObject. The
	 * returned object is whatever was read from ARCHIVE_POLICY_ID before the add, cast to
	 * UniqueValueHolder. Exceptions propagate to the caller.
	 */
	public static Object addArchivePolicy(String policyName, String tableName, String criteria, Long threshold)
			throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ArchivePolicy", (Criteria) null);
		Row archivePolicyRow = new Row("ArchivePolicy");
		archivePolicyRow.set("ARCHIVE_POLICY_NAME", policyName);
		archivePolicyRow.set("TABLENAME", tableName);
		archivePolicyRow.set("THRESHOLD", threshold);
		archivePolicyRow.set("CRITERIA_STRING", criteria);
		UniqueValueHolder archivePolicyId = (UniqueValueHolder) archivePolicyRow.get("ARCHIVE_POLICY_ID");
		dataObject.addRow(archivePolicyRow);
		CommonUtil.getPersistence().add(dataObject);
		return archivePolicyId;
	}
	
	/**
	 * Issues an ALTER TABLE rename through the lite persistence handle. It returns false, after
	 * logging, on any failure.
	 */
	public static boolean renameTable (String tableName, String newTableName) {
		boolean isSuccess = false ;
		try {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
			alterTableQuery.renameTable(newTableName);
			CommonUtil.getPersistenceLite().alterTable(alterTableQuery);
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
		
	}

	/**
	 * pkDef is renamed in place before the alter is attempted, so the caller's definition carries
	 * newPKName even when the alter fails and false is returned.
	 */
	public static boolean modifyPKName(String tableName, PrimaryKeyDefinition pkDef, String oldPKName,
			String newPKName) {
		boolean isSuccess = false;
		try {
			AlterTableQuery alterPk = new AlterTableQueryImpl(tableName);
			pkDef.setName(newPKName);
			alterPk.modifyPrimaryKey(oldPKName, pkDef);
			CommonUtil.getPersistenceLite().alterTable(alterPk);
			isSuccess = true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	
	/**
	 * Adds every foreign key in a single alter. Each definition is cloned and the clone named
	 * tableName_FK<i> by list position, so the caller's definitions keep their names. Example: two
	 * keys on "T" become T_FK0 and T_FK1. A null or empty list changes nothing and returns true.
	 */
	public static boolean addForeignKeys (String tableName, List<ForeignKeyDefinition> fkList){
		boolean isSuccess = false ;
		try {
			if (fkList != null && !fkList.isEmpty()) {
				AlterTableQuery addConstraintsQuery  = new AlterTableQueryImpl(tableName);
				Iterator iterator = fkList.iterator();
				int i = 0;
				while(iterator.hasNext()) {
					ForeignKeyDefinition fkDef = (ForeignKeyDefinition) iterator.next();
					ForeignKeyDefinition newFkDef = (ForeignKeyDefinition)fkDef.clone();
					newFkDef.setName(tableName + "_FK" + i);
					addConstraintsQuery.addForeignKey(newFkDef);
					i++;
				}
				CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	
	/**
	 * Renames every foreign key of the table, in metadata order, to newName_FK<i> through
	 * modifyForeignKey on clones, all in one alter. The column argument does not filter which keys
	 * are changed. A table with no foreign keys returns true without an alter.
	 */
	public static boolean modifyConstraintKeys(String tableName, String column, String newName ) {
		boolean isSuccess = false ;
		try {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			tableDefinition.getColumnDefinitionByName(column);
			
			List fkList = tableDefinition.getForeignKeyList();
			if (fkList != null && !fkList.isEmpty()) {
				 Iterator iterator = fkList.iterator();
				 AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
				 int i = 0;
				 while(iterator.hasNext()) {
					 ForeignKeyDefinition fkDef = (ForeignKeyDefinition) ((ForeignKeyDefinition) iterator.next()).clone();
					 fkDef.setName(newName + "_FK" + i);
					 removeQuery.modifyForeignKey(fkDef);
					 i++;
				 }
				 CommonUtil.getPersistenceLite().alterTable(removeQuery);
			}
			isSuccess =true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	/**
	 * Removes the keys by their current names in one alter. A null or empty list is treated as
	 * success.
	 */
	public static boolean dropForeignKeys (String tableName, List<ForeignKeyDefinition> fkList){
		boolean isSuccess = false ;
		try {
			if (fkList != null && !fkList.isEmpty()) {
				AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
				for (ForeignKeyDefinition fkDef: fkList) {
					removeQuery.removeForeignKey(fkDef.getName());	
				}
				CommonUtil.getPersistenceLite().alterTable(removeQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	
	/**
	 * Same pattern as addForeignKeys: clones are named tableName_UK<i> by position and added in
	 * one alter, and an empty or null list returns true.
	 */
	public static boolean addUniqueKeys (String tableName, List<UniqueKeyDefinition> ukList){
		boolean isSuccess = false ;
		try {
			if (ukList != null && !ukList.isEmpty()) {
				AlterTableQuery addConstraintsQuery  = new AlterTableQueryImpl(tableName);
				Iterator iterator = ukList.iterator();
				int i = 0;
				while(iterator.hasNext()) {
					UniqueKeyDefinition ukDef = (UniqueKeyDefinition) iterator.next();
					UniqueKeyDefinition uniqueKeyDefinition = (UniqueKeyDefinition)ukDef.clone();
					uniqueKeyDefinition.setName(tableName + "_UK" + i);
					addConstraintsQuery.addUniqueKey(uniqueKeyDefinition);
					i++;
				}
				CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	/**
	 * Drops the unique keys by their current names in one alter. A null or empty list returns
	 * true.
	 */
	public static boolean dropUniqueKeys (String tableName, List<UniqueKeyDefinition> ukList){
		boolean isSuccess = false ;
		try {
			if (ukList != null && !ukList.isEmpty()) {
				AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
				for (UniqueKeyDefinition ukDef: ukList) {
					removeQuery.removeUniqueKey(ukDef.getName());	
				}
				CommonUtil.getPersistenceLite().alterTable(removeQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	
	/**
	 * Same pattern as addForeignKeys, with clones named tableName_index<i>. Example: a single
	 * index on "T" is added as T_index0.
	 */
	public static boolean addIndexes (String tableName, List<IndexDefinition> indexList){
		boolean isSuccess = false ;
		try {
			if (indexList != null && !indexList.isEmpty()) {
				AlterTableQuery addConstraintsQuery  = new AlterTableQueryImpl(tableName);
				Iterator iterator = indexList.iterator();
				int i = 0;
				while(iterator.hasNext()) {
					IndexDefinition idxDef = (IndexDefinition) iterator.next();
					IndexDefinition indexDefinition = (IndexDefinition)idxDef.clone();
					indexDefinition.setName(tableName + "_index" + i);
					addConstraintsQuery.addIndex(indexDefinition);
					i++;
				}
				CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	/**
	 * Drops each index by its current name in one alter. A null or empty list returns true.
	 */
	public static boolean dropIndexes (String tableName, List<IndexDefinition> indexList){
		boolean isSuccess = false ;
		try {
			if (indexList != null && !indexList.isEmpty()) {
				AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
				for (IndexDefinition idxDef: indexList) {
					removeQuery.dropIndex(idxDef.getName());	
				}
				CommonUtil.getPersistenceLite().alterTable(removeQuery);
			}
			isSuccess = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	
	/**
	 * Executes "drop table" on the given name over plain JDBC, bypassing the metadata layer.
	 * Failures are logged, not thrown, and nothing tells the caller whether the drop happened.
	 */
	public static void dropTable (String tableName) {
		
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			String delQuery = "drop table "+ tableName;
			stmt = conn.prepareStatement(delQuery);
			stmt.executeUpdate();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(rs, stmt, conn);
		}
	}
	public static TableDefinition cloneTableDefiniton (String table) throws Exception {
		return cloneTableDefiniton(table, null, null);
	}
	
	/**
	 * Looks up the definition in the loaded metadata and, failing that, parses it from a
	 * data-dictionary XML file under server.home; for one specific table name a different file is
	 * used. A null cloneTableName keeps the source table's name. Every key name and every column's
	 * unique-value generator name is rebuilt from the clone name, so the copy does not share
	 * constraint or generator names with the source table.
	 */
	public static TableDefinition cloneTableDefiniton (String table, String cloneTableName,
			TableDefinition tableDefinition) throws Exception {
		
		if (tableDefinition == null) {
			tableDefinition = MetaDataUtil.getTableDefinitionByName(table);
			if (tableDefinition == null) {
				String ddPath = System.getProperty("server.home")+ "\\conf\\o365\\reports\\report-result-dd.xml";
				if (table.equalsIgnoreCase("O365AlertMessages")) {
					ddPath = System.getProperty("server.home")+ "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
				}
				File file =new File(ddPath);
			    DataDictionary dataDictionary =DataDictionaryParser.getDataDictionary(file.toURI().toURL());
			    tableDefinition = dataDictionary.getTableDefinitionByName(table);
			}
		}
		if (cloneTableName == null) {
			cloneTableName= tableDefinition.getTableName() ;
		}
		TableDefinition newTableDef = new TableDefinition();
		newTableDef.setTableName(cloneTableName);
		newTableDef.setDescription(tableDefinition.getDescription());
		newTableDef.setDisplayName(cloneTableName);
		newTableDef.setModuleName(tableDefinition.getModuleName());
		newTableDef.setCreateTable(true);
		
		List <ColumnDefinition> columns = tableDefinition.getColumnList();
		if (columns != null) {
			for (ColumnDefinition definition : columns) {
				ColumnDefinition columnDefinition = (ColumnDefinition)definition.clone();
				columnDefinition.setTableName(cloneTableName);
				UniqueValueGeneration uniqueValueGeneration = columnDefinition.getUniqueValueGeneration();
				if (uniqueValueGeneration != null) {
					UniqueValueGeneration newUniqueValueGeneration = new UniqueValueGeneration();
					// The generator is named "<cloneTableName>.<column>", for example "T2.ID", and
					// copies only the class and type from the source generator.
					newUniqueValueGeneration.setGeneratorName(cloneTableName+"."+columnDefinition.getColumnName());
					newUniqueValueGeneration.setGeneratorClass(uniqueValueGeneration.getGeneratorClass());
					newUniqueValueGeneration.setGeneratorType(uniqueValueGeneration.getGeneratorType());
					columnDefinition.setUniqueValueGeneration(newUniqueValueGeneration);
				}
				newTableDef.addColumnDefinition(columnDefinition);
			}
		}
		// The clone's primary key becomes <cloneTableName>_PK, for example "T2_PK".
		PrimaryKeyDefinition pkDef =(PrimaryKeyDefinition)tableDefinition.getPrimaryKey().clone();
		if(pkDef != null) {
			pkDef.setName(cloneTableName+"_PK");
			pkDef.setTableName(cloneTableName);
		}
		newTableDef.setPrimaryKey(pkDef);
		
		List<ForeignKeyDefinition> fkList = tableDefinition.getForeignKeyList();
		if (fkList != null) {
			// The counter only advances for non-null clones, so the names run without gaps:
			// T2_FK0, T2_FK1. The slave table is also repointed to the clone.
			int i = 0;
			for (ForeignKeyDefinition definition : fkList) {
				ForeignKeyDefinition fkDef = (ForeignKeyDefinition)definition.clone();
				if (fkDef != null) {
					fkDef.setName(cloneTableName+"_FK"+i);
					fkDef.setSlaveTableName(cloneTableName);
					newTableDef.addForeignKey(fkDef);
					i++;
				}
			}
		}
		
		// Unique keys get the same position-based naming: <cloneTableName>_UK0, _UK1 and so on.
		List<UniqueKeyDefinition> ukList =  tableDefinition.getUniqueKeys();
		if (ukList != null) {
			int i = 0;
			for (UniqueKeyDefinition definition : ukList) {
				UniqueKeyDefinition ukDef = (UniqueKeyDefinition)definition.clone();
				if (ukDef != null) {
					ukDef.setName(cloneTableName+"_UK"+i );
					newTableDef.addUniqueKey(ukDef);
					i++;
				}
			}
		}
		
		// Indexes get the same position-based naming: <cloneTableName>_index0, _index1 and so on.
		List<IndexDefinition> idxDefList =  tableDefinition.getIndexes();
		if (idxDefList != null) {
			int i = 0;
			for (IndexDefinition definition : idxDefList) {
				IndexDefinition idxDef = (IndexDefinition)definition.clone();
				if (idxDef != null) {
					idxDef.getName();
					idxDef.setName(cloneTableName+"_index"+i );
					newTableDef.addIndex(idxDef);
					i++;
				}
			}
		}
	
		return newTableDef;	
	}
	
	/**
	 * Lists the tables of the database named by getDBName through the adapter and checks the list
	 * for an exact, case-sensitive match. On any failure it returns false, meaning "not missing",
	 * so callers skip creation.
	 */
	public static boolean isDBTableMissing(String tableName) {
		Connection conn = null;
		ResultSet rs = null;
		Statement stm = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			stm = conn.createStatement();

			List tables = relationalAPI.getDBAdapter().getTables(conn, getDBName());
			return(!tables.contains(tableName));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			safeClose(rs, stm, conn);
		}
		return false;
	}
	
	/**
	 * Creates the table only when it has no metadata definition, has no TableDetails row and is
	 * absent from the database. Its definition is parsed from the same data-dictionary files as
	 * cloneTableDefiniton, and it is created under the fixed "o365" module. Any exception hands
	 * over to createTableWithDiffKeys, which repeats these checks.
	 */
	public static void createTableIfMissing (String tableName) {
		TableDefinition definition;
		try {
				definition = MetaDataUtil.getTableDefinitionByName(tableName);
				if (definition == null) {
					logger.log(Level.INFO, "Table missing " + tableName);
					if (isMickeyTableMissing(tableName) && isDBTableMissing(tableName)) {
						String ddPath = System.getProperty("server.home")+ 
								"\\conf\\o365\\reports\\report-result-dd.xml";
						if (tableName.equalsIgnoreCase("O365AlertMessages")) {
							ddPath = System.getProperty("server.home")+ "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
						}
						File file =new File(ddPath);
					    DataDictionary dataDictionary=DataDictionaryParser.getDataDictionary(file.toURI().toURL());
					    TableDefinition tableDefinition = dataDictionary.getTableDefinitionByName(tableName);
					    CommonUtil.getPersistence().createTable("o365", tableDefinition);
						logger.log(Level.INFO, "Table created {0}", tableName);
					}
				}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			createTableWithDiffKeys (tableName);
		} 
	}
	
	/**
	 * Repeats the checks of createTableIfMissing, then creates a clone under the name
	 * <tableName>_<current millis> and renames it to tableName. Example: "Foo" is created as
	 * "Foo_123" with keys Foo_123_PK, Foo_123_FK0 and so on, and then renamed to "Foo".
	 */
	public static void createTableWithDiffKeys (String tableName) {
		TableDefinition definition;
		try {
				definition = MetaDataUtil.getTableDefinitionByName(tableName);
				if (definition == null) {
					logger.log(Level.INFO, "Table missing " + tableName);
					if (isMickeyTableMissing(tableName) && isDBTableMissing(tableName)) {
						String ddPath = System.getProperty("server.home")+ "\\conf\\o365\\reports\\report-result-dd.xml";
						if (tableName.equalsIgnoreCase("O365AlertMessages")) {
							ddPath = System.getProperty("server.home")+ "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
						}
						File file =new File(ddPath);
					    DataDictionary dataDictionary=DataDictionaryParser.getDataDictionary(file.toURI().toURL());
					    TableDefinition tableDefinition = dataDictionary.getTableDefinitionByName(tableName);
					    TableDefinition tableDefinition1 = cloneTableDefiniton(tableName, tableName+"_"+System.currentTimeMillis(), tableDefinition);
					    CommonUtil.getPersistence().createTable("o365", tableDefinition1);
                        // The return value of renameTable is ignored. A failed rename leaves the
                        // table under the timestamped name, while the log below still reports
                        // creation.
                        renameTable(tableDefinition1.getTableName(), tableName);
						logger.log(Level.INFO, "Table created {0} with different keys", tableName);
					}
				}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} 
	}
		
	/**
	 * Re-points each column's unique-value generator to "<newTableName>.<column>", for example
	 * "T2.ID", by modifying clones of the column definitions. The alter runs only if at least one
	 * column has a generator. An empty or null list returns true.
	 */
	public static boolean renameUVHGenerators(String newTableName, List<ColumnDefinition> columnList ) {
		boolean isSuccess = false;
		try {
			if (columnList != null && !columnList.isEmpty()) {
				AlterTableQuery modUVHGenName = new AlterTableQueryImpl(newTableName);
				Iterator<ColumnDefinition> iterator = columnList.iterator();
				boolean hasUVH = false;
				while (iterator.hasNext()) {
					ColumnDefinition columnDefinition = (ColumnDefinition) iterator.next().clone();
					UniqueValueGeneration uvhGen = columnDefinition.getUniqueValueGeneration();
					if (uvhGen != null) {
						hasUVH = true;
						uvhGen.setGeneratorName(newTableName + "." + columnDefinition.getColumnName());
						modUVHGenName.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
					}
				}
				if (hasUVH) {
					CommonUtil.getPersistence().alterTable(modUVHGenName);
				}
			}
			isSuccess = true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}
	/**
	 * Creates the table under the module named in the definition itself. Only DataAccessException
	 * and SQLException are caught; other exceptions propagate.
	 */
	public static boolean createNewTable (TableDefinition clonedTableDefinition) {
		boolean isSuccess = false ;
		try{
			CommonUtil.getPersistence().createTable(clonedTableDefinition.getModuleName(), clonedTableDefinition);
			isSuccess=true;
		}
		catch(DataAccessException e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		catch(SQLException e){
			logger.log(Level.INFO,e.getMessage(), e);
		}
		return isSuccess;
	}
	/**
	 * Returns true only when the TableDetails query succeeds and finds no row with that
	 * TABLE_NAME. Errors yield false, so createTableIfMissing does not create the table.
	 */
	public static boolean isMickeyTableMissing(String tableName) {
		boolean retVal = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName,
					QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("TableDetails", criteria);
			if (dataObject.isEmpty()) {
				retVal = true;
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return retVal;
	}
	/**
	 * Fetches at most one row, via Range(1, 1), sorted on the table's first primary-key column as
	 * taken from an empty Row of that table. It returns true or false, or null when anything
	 * fails, so callers must handle null before unboxing.
	 */
	public static Boolean isTableEmpty (String table) {
		Boolean isEmtpy = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Range range = new Range(1, 1);
			Row r = new Row(table);
			SortColumn sortColumn = new SortColumn(Column.getColumn(table, (String) r.getPKColumns().get(0)), true);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.setRange(range);
			
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			isEmtpy = dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isEmtpy;
	}
	
	/**
	 * Brings key names in line with newTableName. The primary key is renamed to newTableName_PK
	 * when its name differs ignoring case. Foreign keys, unique keys and indexes whose names do
	 * not contain newTableName, ignoring case, are dropped and then re-added. Only
	 * MetaDataException is caught here; the helpers called below log their own failures.
	 */
	public static void validateTableKeys(String newTableName){
		
		try
		{
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(newTableName);
			PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
			if (!(pkDef.getName().toLowerCase()).equalsIgnoreCase((newTableName+"_PK").toLowerCase())) {
				modifyPKName(newTableName, pkDef, pkDef.getName(), newTableName+"_PK");
			}
			
			List<ForeignKeyDefinition> fkKeys = tableDefinition.getForeignKeyList();
			if (fkKeys != null) {
				List<ForeignKeyDefinition> modFKkeys =new ArrayList<>();
				for(ForeignKeyDefinition key: fkKeys) {
					if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) { 
						modFKkeys.add(key);
					}
				}
				if (modFKkeys.size()>0 ) {
					dropForeignKeys(newTableName, modFKkeys);
					for(ForeignKeyDefinition modkey: modFKkeys) {
						// This setName changes the definitions taken from the table's metadata.
						// addForeignKeys then adds clones named newTableName_FK<i>, with i counted
						// over modFKkeys only.
						modkey.setName(newTableName+"_"+modkey.getName().substring(modkey.getName().indexOf("_")));
					}
					addForeignKeys(newTableName, modFKkeys);
				}
			}
			
			List<UniqueKeyDefinition> ukeys = tableDefinition.getUniqueKeys();
			if (ukeys != null) {
				List<UniqueKeyDefinition> modUkeys =new ArrayList<>();
				for(UniqueKeyDefinition key: ukeys) {
					if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) { 
						modUkeys.add(key);
					}
				}
				if (modUkeys.size()>0 ) {
					dropUniqueKeys(newTableName, modUkeys);
					for(UniqueKeyDefinition modkey: modUkeys) {
						// As with the foreign keys, addUniqueKeys renames its clones to
						// newTableName_UK<i> by position in modUkeys.
						modkey.setName(newTableName+"_"+modkey.getName().substring(modkey.getName().indexOf("_")));
					}
					addUniqueKeys(newTableName, modUkeys);
				}
			}
			
			List<IndexDefinition> indexkeys = tableDefinition.getIndexes();
			if (indexkeys != null) {
				List<IndexDefinition> modIndexkeys =new ArrayList<>();
				for(IndexDefinition key: indexkeys) {
					if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) { 
						modIndexkeys.add(key);
					}
				}
				if (modIndexkeys.size()>0 ) {
					dropIndexes(newTableName, modIndexkeys);
					for(IndexDefinition modkey: modIndexkeys) {
						// addIndexes renames its clones to newTableName_index<i> by position in
						// modIndexkeys.
						modkey.setName(newTableName+"_"+modkey.getName().substring(modkey.getName().indexOf("_")));
					}
					addIndexes(newTableName, modIndexkeys);
				}
			}
			
			// Run last so that generator names also follow newTableName, whether or not any key
			// was renamed above.
			renameUVHGenerators(newTableName, tableDefinition.getColumnList());
		}
		catch(MetaDataException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Appends rowToJson of each row, so a row whose values are all null is appended as null.
	 */
	public static JSONArray rowsToArrayOfObjects(Iterator<Row> rows) throws JSONException {
	    JSONArray array = new JSONArray();
	    while(rows.hasNext()) {
	      Row r = rows.next();
	      array.put(rowToJson(r));
	    }
	    return array;
	  }

	  /**
	   * Copies the base table (the first in the list), sort columns, range, joins and criteria of
	   * a clone into a new DBQuery. With a GROUP BY, the group-by columns become both the grouping
	   * and the selected columns, replacing the select list; otherwise the select columns are
	   * copied when there are any. The caller's SelectQuery is left unchanged because only the
	   * clone is edited.
	   */
	  public static DBQuery selectQueryToDBQuery(SelectQuery selectQuery) throws QueryConstructionException{
		SelectQuery clone = (SelectQuery) selectQuery.clone();
	    List<Table> tables = clone.getTableList();
	    DBQuery dbQuery = new DBQuery();
	    dbQuery.setBaseTable(tables.get(0).getTableName());
	    dbQuery.getPKColumn();
	    
	    if(clone.getSortColumns().size() > 0)
	      dbQuery.addSortColumns(clone.getSortColumns());
	    
	    if(clone.getRange() != null)
	      dbQuery.setRange(clone.getRange());
	    
	    if(clone.getGroupByClause() != null) {
	    	GroupByClause groupByClause =clone.getGroupByClause();
	      ArrayList<Column> columns = (ArrayList<Column>)groupByClause.getGroupByColumns();
	      dbQuery.setGroupByColumns(columns);
	      dbQuery.setColumns(columns);
	      clone.setGroupByClause(null);
	      dbQuery.setGroupBy(true);
	    } 
	    else if(clone.getSelectColumns().size() > 0) {
	      dbQuery.setColumns((ArrayList<Column>)clone.getSelectColumns());
	    }
	    
	    // Adds the base table's PK column to the DBQuery's columns when the DBQuery reports that
	    // it is missing; a grouped query keeps only its group-by columns.
	    if(!dbQuery.isPkpresent() && !dbQuery.isGroupBy) {
	      dbQuery.addSelectColumn(Column.getColumn(dbQuery.getBaseTable(),dbQuery.getPKColumn()));
	    }
	    
	    if(clone.getJoins().size() > 0) {
	      dbQuery.setJoins(clone.getJoins());
	    }
	    
	    dbQuery.setCriteria(clone.getCriteria());
	    
	    

	    clone.setRange(null);
	    for(SortColumn sortColumn:(ArrayList<SortColumn>)clone.getSortColumns()) {
	    	clone.removeSortColumn(sortColumn);
	    }
	      
	    
	    return dbQuery;
	  }
	  
	  /**
	   * Rebuilds a SelectQuery from the DBQuery's base table, columns, sort columns and joins. A
	   * GROUP BY is added only when isGroupBy is set, and range and criteria are set even when
	   * null.
	   */
	  public static SelectQuery dbQueryToSelectQuery(DBQuery dbQuery){
		    SelectQuery sq = new SelectQueryImpl(Table.getTable(dbQuery.getBaseTable()));
		    sq.addSelectColumns(dbQuery.getColumns());
		    sq.addSortColumns(dbQuery.getSortColumns());
		    
		    for(Join join: dbQuery.getJoins()){
		      sq.addJoin(join);
		    }
		    if(dbQuery.isGroupBy){
		      GroupByClause group= new GroupByClause(dbQuery.getGroupByColumns());
		      sq.setGroupByClause(group);
		    }
		    
		    sq.setRange(dbQuery.getRange());
		    sq.setCriteria(dbQuery.getCriteria());
		    return sq;
		  }
	  
	  /**
	   * Builds SUBSTRING(col, 0, CHARINDEX(search, col)), the SQL Server functions. Example: for
	   * "abc@x" with "@", CHARINDEX gives 4 and SUBSTRING from 0 for 4 yields "abc", the text
	   * before the match. When the search string is absent, CHARINDEX gives 0 and the result is
	   * empty.
	   */
	  public static Column getSubStringColumn(Column orgColumn, String searchString) {
		  Function chatIndex = Column.createFunction("CHARINDEX", new Object[] {searchString, orgColumn});
		  chatIndex.setType(Types.NVARCHAR);
		  Column substringColumn = Column.createFunction("SUBSTRING", new Object[] {orgColumn, 0, chatIndex});
		  substringColumn.setType(Types.NVARCHAR);
		  return substringColumn;
	  }

	  /**
	   * Wraps the column in UPPER and types the result as NVARCHAR, so it can be compared or
	   * sorted as text.
	   */
	  public static Column toUpperCase(Column orgColumn){
	      Column column = Column.createFunction("UPPER", new Object[] {orgColumn});
	      column.setType(Types.NVARCHAR);
	      return column;
	  }
	  /**
	   * Same as toUpperCase, using LOWER.
	   */
	  public static Column toLowerCase(Column orgColumn){
	      Column column = Column.createFunction("LOWER", new Object[] {orgColumn});
	      column.setType(Types.NVARCHAR);
	      return column;
	  }
}
