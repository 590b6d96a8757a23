// Stand-in for the application framework's Jdbc20DBAdapter (not served by any registry): the database
// adapter over plain JDBC, set up for PostgreSQL (dbType "postgres"); product adapters extend it and
// override what differs for their database.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.QueryConstructionException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Jdbc20DBAdapter implements DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(Jdbc20DBAdapter.class.getName());

    /** jdbc:subprotocol[:more]:(//|@//|@)host[:port][/ or :]database[? or ;]parameters */
    private static final Pattern URL = Pattern.compile(
            "^jdbc:[^:]+(?::[^:@/]+)*:(?://|@//|@)([^:/?;]+)(?::(\\d+))?(?:[/:]([^?;]*))?(?:[?;](.*))?$");

    protected String dbType = "postgres";
    protected SQLGenerator sqlGen = new SQLGenerator();

    public Jdbc20DBAdapter() {
    }

    @Override
    public String getDBType() {
        return dbType;
    }

    @Override
    public String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGen;
    }

    @Override
    public BackupHandler getBackupHandler() {
        return new BackupHandler(this);
    }

    /** Tables of the connection's current schema; dbName names the database the connection is on. */
    @Override
    public List<String> getTables(Connection connection, String dbName) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = getTablesFromDB(connection.getMetaData())) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    protected ResultSet getTablesFromDB(DatabaseMetaData metaData) throws SQLException {
        return getTablesFromDB(metaData, metaData.getConnection().getSchema());
    }

    protected ResultSet getTablesFromDB(DatabaseMetaData metaData, String schemaName) throws SQLException {
        return metaData.getTables(null, schemaName, "%", new String[] {"TABLE"});
    }

    public boolean isTableExists(Connection connection, String schemaName, String tableName) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getTables(null, schemaName, tableName, new String[] {"TABLE"})) {
            return rs.next();
        }
    }

    /** Size in bytes of the database the program uses. */
    public long getSizeOfDB() throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return getSizeOfDB(connection);
        }
    }

    /** Size in bytes of the database the connection is on. */
    public long getSizeOfDB(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT pg_database_size(current_database())");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    protected void execute(Statement stmt, String sql) throws SQLException {
        LOGGER.log(Level.FINE, "Executing {0}", sql);
        stmt.execute(sql);
    }

    /** Creates the table with its keys, then its indexes; relatedTables are the tables its keys point at. */
    public void createTable(Statement stmt, TableDefinition tabDefn, String createTableOptions, List<String> relatedTables)
            throws SQLException {
        try {
            execute(stmt, sqlGen.getSQLForCreateTable(tabDefn, createTableOptions));
            for (String indexSQL : sqlGen.getSQLForCreateIndexes(tabDefn)) {
                execute(stmt, indexSQL);
            }
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void dropTable(Statement stmt, String tableName, boolean cascade, List<String> relatedTables) throws SQLException {
        try {
            execute(stmt, sqlGen.getSQLForDrop(tableName, cascade));
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Drops every table of the connection's current schema, with the keys that point at them. All the
     * tables there belong to the product, so onlyProductTables changes nothing.
     */
    public void dropAllTables(Connection connection, boolean onlyProductTables) throws SQLException, MetaDataException {
        List<String> tables = getTables(connection, getDBName(connection));
        try (Statement stmt = connection.createStatement()) {
            for (String table : tables) {
                dropTable(stmt, table, true, null);
            }
        }
        LOGGER.log(Level.INFO, "Dropped {0} tables", tables.size());
    }

    /**
     * Binds one statement parameter of the given java.sql.Types type: null as SQL NULL, streams and
     * readers as such, epoch milliseconds as a TIMESTAMP, anything else through setObject.
     */
    public void setValue(PreparedStatement ps, int columnIndex, int sqlType, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(columnIndex, sqlType);
        } else if (value instanceof InputStream) {
            ps.setBinaryStream(columnIndex, (InputStream) value);
        } else if (value instanceof Reader) {
            ps.setCharacterStream(columnIndex, (Reader) value);
        } else if (sqlType == Types.TIMESTAMP && value instanceof Number) {
            ps.setTimestamp(columnIndex, new Timestamp(((Number) value).longValue()));
        } else if (sqlType == Types.BOOLEAN && value instanceof String) {
            ps.setBoolean(columnIndex, Boolean.parseBoolean((String) value));
        } else {
            ps.setObject(columnIndex, value, sqlType);
        }
    }

    /**
     * The parts of a JDBC URL: Host, Port (an Integer, left out when the URL gives none), DBName and each
     * parameter of the URL under its own name.
     */
    public Map<String, Object> splitConnectionURL(String databaseURL) {
        Map<String, Object> properties = new LinkedHashMap<>();
        Matcher m = URL.matcher(databaseURL == null ? "" : databaseURL.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a JDBC URL with a host: " + databaseURL);
        }
        properties.put("Host", m.group(1));
        if (m.group(2) != null) {
            properties.put("Port", Integer.valueOf(m.group(2)));
        }
        if (m.group(3) != null && !m.group(3).isEmpty()) {
            properties.put("DBName", m.group(3));
        }
        if (m.group(4) != null) {
            for (String parameter : m.group(4).split("[&;]")) {
                int eq = parameter.indexOf('=');
                if (eq > 0) {
                    properties.put(parameter.substring(0, eq), parameter.substring(eq + 1));
                }
            }
        }
        return properties;
    }
}
