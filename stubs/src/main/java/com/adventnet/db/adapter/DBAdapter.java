// Stand-in for the application framework's DBAdapter (not served by any registry): what the code asks of
// the database behind RelationalAPI (its type and name, its tables, its SQL generator and its backup).
// Jdbc20DBAdapter is the implementation for PostgreSQL.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DBAdapter {

    /** The database product, "postgres" for PostgreSQL. */
    String getDBType();

    /** The name of the database the connection is on. */
    String getDBName(Connection connection) throws SQLException;

    SQLGenerator getSQLGenerator();

    /** Names of the tables in the connection's current schema, as the catalogue spells them. */
    List<String> getTables(Connection connection, String dbName) throws SQLException;

    BackupHandler getBackupHandler();
}
