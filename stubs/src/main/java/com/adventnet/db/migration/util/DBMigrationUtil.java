// Stand-in for the application framework's DBMigrationUtil (not served by any registry): copies every
// table of the program's database (structure, rows, keys, indexes) into another database over JDBC. The
// destination is given as the connection properties the code writes to database_params.conf (url,
// username, password, drivername). The tables are created with PostgreSQL DDL, so the destination must
// be a PostgreSQL database.
package com.adventnet.db.migration.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DBMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(DBMigrationUtil.class.getName());
    private static final int BATCH_SIZE = 500;

    private static Properties destination;

    private DBMigrationUtil() {
    }

    /** A new connection to the database that the last migrateTables call wrote to. */
    public static synchronized Connection getDestConnection() throws SQLException {
        if (destination == null) {
            throw new SQLException("No migration destination has been given");
        }
        return openDestination(destination);
    }

    /**
     * Copies all tables into the destination: first each table with its columns, primary and unique keys
     * and indexes, then its rows, then the foreign keys between them; generated-value counters continue
     * after the copied values. Tables that already exist there are left out.
     */
    public static void migrateTables(String server, Properties destParams) throws SQLException {
        if (!"postgres".equalsIgnoreCase(server)) {
            throw new SQLException("Migration writes PostgreSQL tables; a " + server + " destination is not supported");
        }
        synchronized (DBMigrationUtil.class) {
            destination = (Properties) destParams.clone();
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DBAdapter adapter = relationalAPI.getDBAdapter();
        SQLGenerator sqlGen = adapter.getSQLGenerator();
        try (Connection source = relationalAPI.getConnection(); Connection dest = openDestination(destParams)) {
            List<String> existing = adapter.getTables(dest, adapter.getDBName(dest));
            List<TableDefinition> copied = new ArrayList<>();
            for (String tableName : adapter.getTables(source, adapter.getDBName(source))) {
                if (existing.contains(tableName)) {
                    LOGGER.log(Level.INFO, "Table {0} exists in the destination and is left out", tableName);
                    continue;
                }
                TableDefinition table = MetaDataUtil.readTableDefinition(source, tableName);
                List<ForeignKeyDefinition> foreignKeys = new ArrayList<>(table.getForeignKeyList());
                table.getForeignKeyList().clear();
                try (Statement stmt = dest.createStatement()) {
                    stmt.execute(sqlGen.getSQLForCreateTable(table, null));
                    for (String indexSQL : sqlGen.getSQLForCreateIndexes(table)) {
                        stmt.execute(indexSQL);
                    }
                }
                long rows = copyRows(source, dest, table);
                table.getForeignKeyList().addAll(foreignKeys);
                copied.add(table);
                LOGGER.log(Level.INFO, "Copied table {0} with {1} rows", new Object[] {tableName, rows});
            }
            try (Statement stmt = dest.createStatement()) {
                for (TableDefinition table : copied) {
                    for (ForeignKeyDefinition fk : table.getForeignKeyList()) {
                        stmt.execute("ALTER TABLE " + SQLGenerator.identifier(table.getTableName()) + " ADD "
                                + sqlGen.getForeignKeySQL(fk));
                    }
                }
            }
            LOGGER.log(Level.INFO, "Migrated {0} tables", copied.size());
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static Connection openDestination(Properties params) throws SQLException {
        String driver = params.getProperty("drivername");
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("The JDBC driver " + driver + " is not available", e);
            }
        }
        Properties credentials = new Properties();
        if (params.getProperty("username") != null) {
            credentials.setProperty("user", params.getProperty("username"));
        }
        if (params.getProperty("password") != null) {
            credentials.setProperty("password", params.getProperty("password"));
        }
        return DriverManager.getConnection(params.getProperty("url"), credentials);
    }

    private static long copyRows(Connection source, Connection dest, TableDefinition table)
            throws SQLException, QueryConstructionException {
        List<String> columns = new ArrayList<>();
        for (String column : table.getColumnNames()) {
            columns.add(SQLGenerator.identifier(column));
        }
        String tableName = SQLGenerator.identifier(table.getTableName());
        String columnList = String.join(", ", columns);
        String selectSQL = "SELECT " + columnList + " FROM " + tableName;
        String insertSQL = "INSERT INTO " + tableName + " (" + columnList + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        boolean sourceAutoCommit = source.getAutoCommit();
        boolean destAutoCommit = dest.getAutoCommit();
        long count = 0;
        try {
            // A cursor (fetch size) only streams inside a transaction.
            source.setAutoCommit(false);
            dest.setAutoCommit(false);
            try (Statement select = source.createStatement(); PreparedStatement insert = dest.prepareStatement(insertSQL)) {
                select.setFetchSize(BATCH_SIZE);
                try (ResultSet rs = select.executeQuery(selectSQL)) {
                    while (rs.next()) {
                        for (int i = 1; i <= columns.size(); i++) {
                            insert.setObject(i, rs.getObject(i));
                        }
                        insert.addBatch();
                        if (++count % BATCH_SIZE == 0) {
                            insert.executeBatch();
                        }
                    }
                }
                insert.executeBatch();
            }
            restartGenerators(dest, table);
            dest.commit();
            source.commit();
        } catch (SQLException e) {
            dest.rollback();
            source.rollback();
            throw e;
        } finally {
            source.setAutoCommit(sourceAutoCommit);
            dest.setAutoCommit(destAutoCommit);
        }
        return count;
    }

    private static void restartGenerators(Connection dest, TableDefinition table) throws SQLException {
        for (ColumnDefinition column : table.getColumnList()) {
            if (column.getUniqueValueGeneration() == null) {
                continue;
            }
            String sql = "SELECT setval(pg_get_serial_sequence(?, ?), COALESCE(MAX(" + column.getColumnName()
                    + "), 0) + 1, false) FROM " + table.getTableName();
            try (PreparedStatement ps = dest.prepareStatement(sql)) {
                ps.setString(1, table.getTableName());
                ps.setString(2, column.getColumnName().toLowerCase(java.util.Locale.ENGLISH));
                ps.executeQuery().close();
            }
        }
    }
}
