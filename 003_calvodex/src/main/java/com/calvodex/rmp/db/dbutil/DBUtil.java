/*
 * Static helpers for database work: closing statements, data sets and connections, copying a
 * table's definition under a suffixed name, and copying column values from a temp table into its
 * target by matching primary keys. The list form of createTable reads the source table's metadata,
 * builds a new TableDefinition and passes it to the three-argument createTable. dropTable,
 * isTableExists and that createTable all lock one shared monitor, so schema changes and existence
 * checks run one at a time. updateDB builds a key-match condition with getPrimaryColCondition,
 * gets the SQL from the query generator and runs it through executeQuery on a new connection.
 * getUVH and executeUpdate log failures and do not throw.
 */
package com.calvodex.rmp.db.dbutil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.QueryGenerator;
import com.calvodex.rmp.common.querygenerator.QueryGeneratorFactory;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

public class DBUtil {
	/**
	 * Shared monitor for createTable, dropTable and isTableExists; because it is static, those
	 * calls are serialized across every caller in the JVM.
	 */
	private static Object obj=new Object();

	public static void closeStmtAndConnection(Statement stmt, Connection connection) {

		// The statement and the connection each get their own try, so a failure while closing the
		// statement still lets the connection be closed.
		try {
			if (stmt!= null) {
				stmt.close();
							}
		} catch (SQLException sqlException) { 
			sqlException.printStackTrace();
		}

		try {
			// An already closed connection is skipped rather than closed again.
			if (connection != null && !connection.isClosed()) {
				connection.close();
				
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
	}

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {

		// Same pattern as closeStmtAndConnection: the data set is closed first, and a failure
		// there does not stop the connection from being closed.
		try {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void closeDataSet(DataSet dataSet) {

		// A null connection is skipped by the helper, so only the data set is closed.
		closeDataSetAndConnection(dataSet, null);
	}

	public static void closeConnection(Connection connection) {

		// A null data set is skipped, so only the connection is closed.
		closeDataSetAndConnection(null, connection);
	}

	/**
	 * Copies the table structure, primary key, indexes and foreign keys of
	 * the input table
	 * 
	 * @param tableName
	 * @param suffix
	 */
	public static void createTableCopy(String tableName, String suffix) throws Exception {

		// Null columns means every column of the source table is copied, together with its indexes
		// and foreign keys.
		createTable(tableName, suffix, null, true, true);
	}

	/**
	 * Creates a new table only with the specified set of columns in list. Will
	 * be used while creating backup tables
	 * 
	 * @param tableName
	 * @param suffix
	 */
	public static void createTable(String tableName, String suffix, List<String> columns, boolean copyIndex,
			boolean copyFK) throws Exception {

		// Every failure is logged and passed on to the caller.
		try {
			// For example, table "Users" with suffix "_temp" gives "Users_temp".
			String tempTableName = tableName + suffix;
			// If a table with the suffixed name already exists, nothing is built or changed, so a
			// repeat call does nothing.
			if (!isTableExists(tempTableName)) {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				if (columns == null) {
					// With no column list, the copy takes all of the source table's columns.
					columns = tableDef.getColumnNames();
				}
				TableDefinition tempTableDef = new TableDefinition();
				tempTableDef.setTableName(tempTableName);
				PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
				List<String> primaryColumns = primaryKeyDef.getColumnList();
				// The copied key holds only those source key columns that are also in the column
				// list (checked below), so leaving out a key column shrinks the key.
				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				// The key name gets the suffix, so the copy's key name differs from the source's.
				pkDef.setName(primaryKeyDef.getName() + suffix);
				for (int i = 0; i < columns.size(); i++) {
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
					ColumnDefinition tempColDef = new ColumnDefinition();
					tempColDef.setColumnName(colDef.getColumnName());
					tempColDef.setDescription(colDef.getDescription());
					tempColDef.setDataType(colDef.getDataType());
					tempColDef.setMaxLength(colDef.getMaxLength());
					tempColDef.setNullable(colDef.isNullable());
					// The copy refers to a generator named after the source generator plus the
					// suffix, for example "UserGen" with "_temp" becomes "UserGen_temp", keyed on
					// the same column.
					if (colDef.getUniqueValueGeneration() != null) {
						UniqueValueGeneration uvg = new UniqueValueGeneration();
						uvg.setGeneratorName(colDef.getUniqueValueGeneration().getGeneratorName() + suffix);
						uvg.setNameColumn(colDef.getColumnName());
						tempColDef.setUniqueValueGeneration(uvg);
					}
					tempTableDef.addColumnDefinition(tempColDef);
					String columnName = colDef.getColumnName();
					if (primaryColumns.contains(columnName)) {
						pkDef.addColumnName(columnName);
					}
				}
				pkDef.setTableName(tempTableName);
				tempTableDef.setPrimaryKey(pkDef);

				// Each copied index keeps the source columns under a suffixed name; this is
				// skipped when the source has no index list.
				if (copyIndex && tableDef.getIndexes() != null) {
					for (IndexDefinition idxdef : tableDef.getIndexes()) {
						IndexDefinition newidxdef = new IndexDefinition();
						newidxdef.setName(idxdef.getName() + suffix);
						for (String colName : idxdef.getColumns()) {
							newidxdef.addColumn(colName);
						}
						tempTableDef.addIndex(newidxdef);
					}
				}
				if (copyFK) {
					List<ForeignKeyDefinition> fklist = tableDef.getForeignKeyList();
					for (ForeignKeyDefinition fkdef : fklist) {
						// Each foreign key is cloned and renamed. Its master and slave tables get
						// the suffix only when DomainTablesUtil reports that table as split;
						// otherwise the key still points at the original table.
						ForeignKeyDefinition newfkdef = (ForeignKeyDefinition)(fkdef.clone());
						newfkdef.setName(fkdef.getName()+suffix);
						if(DomainTablesUtil.isTableSplit(fkdef.getMasterTableName())){
							newfkdef.setMasterTableName(fkdef.getMasterTableName()+suffix);
						}
						else{
							newfkdef.setMasterTableName(fkdef.getMasterTableName());
						}
						if(DomainTablesUtil.isTableSplit(fkdef.getSlaveTableName())){
							newfkdef.setSlaveTableName(fkdef.getSlaveTableName()+suffix);
						}
						
						else{
							newfkdef.setSlaveTableName(fkdef.getSlaveTableName());
						}
						tempTableDef.addForeignKey(newfkdef);
					}
				}
				tempTableDef.setModuleName("rmpdb");
				// The MyISAM option string is passed through unchanged to the table-creation call.
				createTable("rmpdb", tempTableDef, "TYPE=MyISAM");
			}
		} catch (Exception e) {
			LogWriter.general.severe("createTempTable : " + e + LogWriter.getStackTrace(e));
			throw e;
		}
	}

	/**
	 * Returns the temporary table name for given table name
	 * 
	 * @param tableName
	 * @return String
	 */
	public static String getTempTableName(String tableName) {

		// For example, "Users" becomes "Users_temp".
		return tableName + "_temp";
	}

	/**
	 * Drop particular temporary table
	 * 
	 * @param tableName
	 */
	public static void dropTempTable(String tableName) {

		// Errors are handled inside dropTable (logged or printed), so nothing is thrown from here.
		dropTable(tableName);
	}

	/**
	 * updateDB executes the UPDATE query on the target table using the values
	 * of the temporary table, matched on the primary key columns
	 * 
	 * @param targetTableName
	 * @param tempTableName
	 * @param columns
	 * @throws Exception
	 */
	public static void updateDB(String targetTableName, String tempTableName, List<String> columns) throws Exception {

		try {
			// For target "Users" and temp "Users_temp", this gives a condition such as
			// "Users.ID=Users_temp.ID".
			String primaryCol = getPrimaryColCondition(targetTableName, tempTableName);

			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String sql = queryGen.getUpdateQuery(targetTableName, tempTableName, columns, primaryCol, null);
			// A null query is logged and skipped, so updateDB then returns without running
			// anything and without an exception.
			if (sql != null) {
				// The temp table name is used only in the slow-run log message.
				executeQuery(sql, tempTableName);				
			} else {
				LogWriter.backup.info( "The update query from Query Generator is null");

			}

		} catch (Exception e) {
			// Errors are logged here and then passed on to the caller.
			LogWriter.general.severe("" + e + LogWriter.getStackTrace(e));
			throw e;
		}

	}

	/**
	 * Runs one update statement on a new connection, which is always closed afterwards. Runs
	 * longer than 2000 ms are logged with the table name, and failures are logged with the elapsed
	 * time and then thrown.
	 */
	private static void executeQuery(String query, String tableName) {
		
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt=null;
		// Timing starts before the connection is obtained, so the logged time includes getting the
		// connection.
		long time1 = System.currentTimeMillis();
		try {
			con = rapi.getConnection();
			stmt=con.createStatement();
			stmt.executeUpdate(query);
			long time2 = System.currentTimeMillis() - time1;
			if (time2 > 2000) {
				LogWriter.backup.info( "Time taken for tableName " + tableName + " is : " + time2);
			}

		} catch (Exception exp) {
			LogWriter.backup.info( "Exception in executing query, " + query + " is : " + (System.currentTimeMillis() - time1));
			exp.printStackTrace();
			// The failure is wrapped unchecked; updateDB's catch still logs it and throws it on.
			throw new RuntimeException(exp);
		}finally{
			// This runs on success and on failure, so the connection is always released.
			closeStmtAndConnection(stmt, con);
		}
	}

	/**
	 * Builds the condition from the target table's primary key only. For key (ID, DOMAIN) on
	 * target "T" and temp "T_temp", the result is "T.ID=T_temp.ID AND T.DOMAIN=T_temp.DOMAIN". An
	 * empty key gives an empty string.
	 */
	private static String getPrimaryColCondition(String targetTableName, String tempTableName) throws Exception {

		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(targetTableName);
		PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
		List<String> primaryColumns = primaryKeyDef.getColumnList();

		StringBuilder primaryColCondition = new StringBuilder();
		for (int i = 0; i < primaryColumns.size(); i++) {
			String colName = primaryColumns.get(i);
			// " AND " is added only before the second and later columns, so the result has no
			// leading separator.
			if (primaryColCondition.length() > 0)
				primaryColCondition.append(" AND ");

			primaryColCondition.append(targetTableName + ".");
			primaryColCondition.append(colName + "=");
			primaryColCondition.append(tempTableName + ".");
			primaryColCondition.append(colName);

		}

		return primaryColCondition.toString();
	}
	/**
	 * Creates table for the specified table definition
	 * 
	 * @param moduleName
	 * @param tableDef
	 * @param createTableOptions
	 */
	public static void createTable(String moduleName ,TableDefinition tableDef,String createTableOptions) throws Exception{
		synchronized (obj) {
			DataAccess.createTable(moduleName ,tableDef,createTableOptions);
		}
	}
	public static void dropTable(String tableName) {

		synchronized(obj){
			try {
				CommonUtil.getPersistence().dropTable(tableName);
			} catch (DataAccessException e) {
				// A DataAccessException is logged at info level as a missing table; any other
				// exception is only printed. Neither is thrown.
				LogWriter.general.info("DBUtil.dropTable, table "+tableName+" is not present. " + e + LogWriter.getStackTrace(e));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isTableExists(String tableName){

		// The flag starts true and becomes false only when no definition is found, so a
		// MetaDataException during the lookup leaves the method returning true.
		Boolean isExists=true;
		synchronized(obj){
			try {
				TableDefinition tableDefinition= MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefinition==null){
					isExists=false;
				}
			} catch (MetaDataException e) {
				e.printStackTrace();
			}
		}
		return isExists;
	}
	

	/**
	 * Generates the unique value for the given column of the table
	 *
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public static Object getUVH(String tableName, String columnName) {
		try {
			// A new empty row for the table is filled by generateValues, and only the requested
			// column's generated value is returned; any failure gives null.
			Row row = new Row(tableName);
			DataAccess.generateValues(row);
			return row.get(columnName);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.getAutoGeneratedValue:%s", e));
			return null;
		}
	}
	
	/**
	 * Sets one column to one value on the rows matching the criteria. The SQL comes from
	 * RelationalAPI. Errors are logged but not thrown, and the connection is closed in finally.
	 */
	public static void executeUpdate(final String tableName, final String columnName, final Object columnValue, final Criteria criteria) {
		Connection connection = null;
		try {
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			Column column = Column.getColumn(tableName, columnName);
			HashMap<Object, Object> hashmap = new HashMap<>();
			hashmap.put(column, columnValue);
			String query = relApi.getUpdateSQL(tableName, hashmap, criteria);
			relApi.execute(connection, query);
		} catch (Exception e) {
			LogWriter.general.severe("DBUtil.executeUpdate" + e + LogWriter.getStackTrace(e));
		} finally {
			closeConnection(connection);
		}
	}

}
