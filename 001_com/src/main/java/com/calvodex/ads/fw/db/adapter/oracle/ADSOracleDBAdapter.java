/*
 * Oracle-specific database adapter layered on the generic JDBC adapter. It lists tables only in
 * the connected user's schema and locks related tables before dropping or creating a table. It
 * also rewrites bound values (BLOB streams, booleans, timestamps, dates, empty strings) into forms
 * it sends to Oracle. The database name is treated as the Oracle user: getDefaultDB and getDBName
 * both return the metadata user name, and connectTo switches the session's current schema. Result
 * sets are wrapped in ADSOracleResultSetAdapter with range handling turned on, and dropAllTables
 * clears DominantTableConfig before the superclass drops the tables.
 */
package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.cp.LogicalConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public class ADSOracleDBAdapter extends Jdbc20DBAdapter {

	public ADSOracleDBAdapter() {
		super();
		this.dbType = "oracle";
	}

	Logger out = Logger.getLogger(ADSOracleDBAdapter.class.getName());

	/**
	 * The logged-in user name serves as the schema, so only tables owned by that user are
	 * returned.
	 */
	protected ResultSet getTablesFromDB(DatabaseMetaData metaData)
			throws SQLException {
		return getTablesFromDB(metaData, metaData.getUserName());
	}

	protected ResultSet getTablesFromDB(DatabaseMetaData metaData,
			String schemaName) throws SQLException {
		// A null catalog, the "%" pattern and the TABLE type select every table in the schema and
		// leave out views.
		return (metaData.getTables(null, schemaName, "%",
				new String[] { "TABLE" }));
	}

	/********************************************************************************************************
	 * @param ukName
	 *            - name of the unique key
	 * @return - the constraint name to be used in DDL, for eg: for some db,
	 *         unique key should begin with "unique" keyword and unique key name
	 *         appended like "unique (columns <,columns>)"
	 *******************************************************************************************************/
	protected String getUniqueKeyName(String ukName) {
		// An empty string is returned for every ukName, so the given name is never used.
		return "";
	}

	protected ResultSetAdapter getResultSetAdapter(ResultSet rs)
			throws SQLException {
		ResultSetAdapter ra = new ADSOracleResultSetAdapter(rs);
		// The wrapper is flagged as handling row ranges itself before the caller receives it.
		ra.setRangeHandled(true);
		return ra;
	}

	/**
	 * Locks tableName and then each related table before dropping tableName. A related table that
	 * can't be locked is logged and skipped, but a lock failure on tableName itself propagates and
	 * nothing is dropped.
	 */
	public void dropTable(Statement stmt, String tableName, boolean cascade,
			List relatedTables) throws SQLException {
		try {
			if (tableName != null) {
				execute(stmt, sqlGen.getSQLForLock(tableName));
			}
			if (relatedTables != null && (!relatedTables.isEmpty())) {
				int relSize = relatedTables.size();
				for (int i = 0; i < relSize; i++) {
					String lockSQL = sqlGen.getSQLForLock((String) relatedTables
							.get(i));
					try {
						execute(stmt, lockSQL);
					} catch (SQLException excp) {
						this.out.log(Level.FINER, "Table already dropped");
					}
				}
			}

			String dropSQL = sqlGen.getSQLForDrop(tableName, cascade);
			execute(stmt, dropSQL);
		} catch (QueryConstructionException excp) {
			// QueryConstructionException from SQL generation is rethrown as an SQLException
			// carrying the same message.
			throw new SQLException(excp.getMessage());
		}
	}

	/**
	 * Unlike dropTable, a lock failure on any related table propagates, so the CREATE statement is
	 * never run.
	 */
	public void createTable(Statement stmt, String createSQL, List relatedTables)
			throws SQLException {
		try {
			if (relatedTables != null && (!relatedTables.isEmpty())) {
				int relSize = relatedTables.size();
				for (int i = 0; i < relSize; i++) {
					String lockSQL = sqlGen.getSQLForLock((String) relatedTables
							.get(i));
					execute(stmt, lockSQL);
				}
			}

			execute(stmt, createSQL);
		} catch (QueryConstructionException excp) {
			throw new SQLException(excp.getMessage());
		}
	}

	@Override
	public void createTable(Statement stmt, TableDefinition tabDefn,
			String createTableOptions, List relatedTables) throws SQLException {
		super.createTable(stmt, tabDefn, createTableOptions, relatedTables);
	}



	@SuppressWarnings("unused")
	private void createIndexes(Statement stmt, TableDefinition tabDefn)
			throws SQLException {
		List fkList = tabDefn.getForeignKeyList();
		String tableName = tabDefn.getTableName();
		PrimaryKeyDefinition pkDef = tabDefn.getPrimaryKey();
		if ((fkList != null) && (fkList.size() != 0)) {
			int fkSize = fkList.size();
			for (int i = 0; i < fkSize; i++) {
				ForeignKeyDefinition fkDefn = (ForeignKeyDefinition) fkList
						.get(i);
				List fkColumns = fkDefn.getFkColumns();
				// A foreign key on exactly the primary key columns gets no separate index.
				if (fkColumns.equals(pkDef.getColumnList())) {
					continue;
				}
				List uniqueKeys = tabDefn.getUniqueKeys();
				if (uniqueKeys != null) {
					int uqSize = uniqueKeys.size();
					for (int u = 0; u < uqSize; u++) {
						UniqueKeyDefinition uqDef = (UniqueKeyDefinition) uniqueKeys
								.get(u);
						if (fkColumns.equals(uqDef.getColumns())) {
							continue;

						}
					}
				}

				String fkName = fkDefn.getName();
				// Names follow table plus position, e.g. the second foreign key of ORDERS gives
				// ORDERS_IDX1. Names over 30 characters fall back to the foreign key name plus
				// _IDX.
				String indexName = tableName + "_IDX" + String.valueOf(i);
				if (indexName.length() > 30) {
					indexName = fkName + "_IDX";
				}
				StringBuffer idxBuffer = new StringBuffer();
				idxBuffer.append("CREATE INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");
				List fkCols = fkDefn.getForeignKeyColumns();
				int fkColsSize = fkCols.size();
				for (int j = 0; j < fkColsSize; j++) {
					ForeignKeyColumnDefinition fkColDefn = (ForeignKeyColumnDefinition) fkCols
							.get(j);
					ColumnDefinition colDefn = fkColDefn
							.getLocalColumnDefinition();
					String colName = colDefn.getColumnName();
					if (j != 0) {
						idxBuffer.append(",");
					}
					idxBuffer.append(colName);
				}
				idxBuffer.append(")");
				try {
					execute(stmt, idxBuffer.toString());
				} catch (SQLException excp) {
					int errCode = excp.getErrorCode();
					// The driver may wrap the real error, so the cause's code is used when the
					// cause is an SQLException.
					Throwable cause = excp.getCause();
					if ((cause != null) && (cause instanceof SQLException)) {
						errCode = cause != null ? ((SQLException) cause)
								.getErrorCode() : errCode;
					}
					// Oracle error 1408 means the column list is already indexed; that foreign key
					// is skipped and the loop goes on.
					if (errCode == 1408) {
						this.out.log(Level.FINER,
								"Index already defined for this column(s)");

						continue;
					}
					throw excp;
				}
			}
		}
	}

	@Override
	public void setValue(PreparedStatement ps, int columnIndex, int sqlType,
			Object value) throws SQLException {
		// Type 2004 is java.sql.Types.BLOB. The value must be an InputStream, and it is copied in
		// 2048-byte chunks into a temporary BLOB created on the physical connection behind the
		// pooled LogicalConnection.
		if ((sqlType == 2004) && (value != null)) {
			BLOB newblob = BLOB.createTemporary(
					((LogicalConnection) ps.getConnection())
							.getPhysicalConnection(), true, 10);
			BufferedInputStream bis = null;
			try {
				InputStream is = (InputStream) value;
				bis = new BufferedInputStream(is, 2048);
				int bytesRead = 0;
				long offset = 1L;
				byte[] bytes = new byte[2048];
				while ((bytesRead = bis.read(bytes)) != -1) {
					// Offsets in an Oracle BLOB start at 1. The copy runs until the stream
					// reports its end.
					newblob.putBytes(offset, bytes, bytesRead);

					offset += bytesRead;
				}
			} catch (IOException ioe) {
				// A read failure surfaces as SQLException with the I/O message; the stream is
				// still closed in the finally block.
				throw new SQLException(ioe.getMessage());
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
				} catch (Exception e) {
					this.out
							.log(Level.INFO,
									"Exception has occured while closing the stream :"
											+ e);
				}
			}
			ps.setObject(columnIndex, newblob);
		} else if (sqlType == 16) {
			if (value == null) {
				ps.setNull(columnIndex, 1);
			} else {
				ps
						.setString(columnIndex,
								value.toString().equalsIgnoreCase("false") ? "0"
										: "1");
			}
		} else if ((sqlType == 93) && (value != null)) {
			try {
				value = new Timestamp(Long.parseLong(value.toString()));
			} catch (NumberFormatException e) {
				value = Timestamp.valueOf(value.toString());
			}
			SimpleDateFormat sdf = new SimpleDateFormat(
					"dd-MMM-yyyy hh:mm:ss.SSS a");
			ps.setString(columnIndex, sdf.format(value));
		} else if ((sqlType == 91) && (value != null)) {
			try {
				value = new Date(Long.parseLong(value.toString()));
			} catch (NumberFormatException e) {
				value = Date.valueOf(value.toString());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
			ps.setString(columnIndex, sdf.format(value));
		} else if (((sqlType == 1) || (sqlType == 12)) && (value != null)
				&& (value.toString().length() == 0)) {
			ps.setObject(columnIndex, "${{empty}}");
		} else {
			super.setValue(ps, columnIndex, sqlType, value);
		}
	}

	/**
	 * schemaName is placed directly into the statement text, and the statement is closed whether
	 * or not it succeeds.
	 */
	public void connectTo(Connection connection, String schemaName)
			throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			execute(stmt, "ALTER SESSION SET CURRENT_SCHEMA=" + schemaName);
		} finally {
			stmt.close();
		}
	}

	/**
	 * dbName is not used. The new user doubles as the schema and receives CONNECT and RESOURCE.
	 */
	public void createDB(Connection connection, String dbName, String userName,
			String passWord) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			execute(stmt, "CREATE USER " + userName + " IDENTIFIED BY "
					+ passWord);

			execute(stmt, "GRANT CONNECT, RESOURCE TO " + userName);
		} finally {
			stmt.close();
		}
	}

	public String getDefaultDB(Connection connection) throws SQLException {
		return connection.getMetaData().getUserName();
	}

	public String getDBName(Connection connection) throws SQLException {
		return connection.getMetaData().getUserName();
	}

	/**
	 * The failing statement's index is the number of update counts returned. For example, 3 counts
	 * point at the fourth statement, index 3. If the driver gives no counts, the result is -1.
	 */
	protected int getBatchFailureIndex(BatchUpdateException bue) {
		int[] updateCounts = bue.getUpdateCounts();
		if (updateCounts != null) {
			return updateCounts.length;
		}
		return -1;
	}

	protected void dropTableDetailsFK(Connection connection)
			throws SQLException {
		this.out.log(Level.WARNING, "dropTableDetailsFK is not implemented");
	}

	/**
	 * Any error deleting DominantTableConfig rows is printed and ignored, so the superclass drop
	 * still runs.
	 */
	@Override
	public void dropAllTables(Connection connection, boolean onlyProductTables)
			throws SQLException, MetaDataException {
		Statement stmt = null;
		try {
			try {
				stmt = connection.createStatement();
				String deleteSQL = this.sqlGen.getSQLForDelete(
						"DominantTableConfig", null);
				execute(stmt, deleteSQL);
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.dropAllTables(connection, onlyProductTables);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * A successful round trip on DUAL returns true. Any exception, including a failure to create
	 * the statement, returns false.
	 */
	public boolean isActive(Connection c) {
		Statement s = null;
		try {
			s = c.createStatement();
			return s.execute("SELECT 1 FROM DUAL");
		} catch (Exception e) {
			return false;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected String getErrorCodeTableName() {
		return "OracleErrorCode";
	}

	/**
	 * When the URL gives no port, 1521 is filled in.
	 */
	@Override
	public Map splitConnectionURL(String databaseURL) {
		Map properties = super.splitConnectionURL(databaseURL);
		if (properties.get("Port") == null) {
			properties.put("Port", new Integer(1521));
		}
		return properties;
	}

	public String getIdentifiersFileName() {
		return "oracle_identifiers.txt";
	}

	public boolean isTablePresentInDB(Connection c, String schemaName,
			String tableName) throws SQLException {
		// Oracle keeps unquoted identifiers in uppercase. The English locale keeps case mapping
		// fixed, e.g. "i" becomes "I" even under a Turkish default locale.
		return isTableExists(c, schemaName, tableName.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * No SQLException is ever classified as table-not-found by this adapter.
	 */
	public boolean isTableNotFoundException(SQLException sqle) {
		return false;
	}



	public String getDBSpecificSQLModifierName() throws Exception {
		return ADSOracleSQLModifier.class.getName();
	}



	/**
	 * Every connection is accepted without any version check.
	 */
	public boolean validateVersion(Connection c) {
		return true;
	}
}
