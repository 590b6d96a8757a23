// Stand-in for the application framework's Persistence (not served by any registry): reads
// rows as DataObjects, writes DataObjects (filling generated keys), runs update and delete
// queries, and creates, alters and drops tables, on the PostgreSQL database of RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.TableInfo;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Persistence {

    private static final Logger LOGGER = Logger.getLogger(Persistence.class.getName());

    public Persistence() {
    }

    /** The rows of the table that match the criteria (all rows for null). */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.get(tableName, criteria);
    }

    /**
     * The rows of the tables joined on their foreign keys that match the criteria; the tables after
     * the first are left-joined, so rows without rows in them still come back.
     */
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.get(PersistenceEngine.joinQuery(tableNames, tableNames, criteria));
    }

    /**
     * The rows of the tables joined on their foreign keys that match the criteria; the optional
     * tables are left-joined, so rows without rows in them still come back.
     */
    public DataObject get(List<String> tableNames, List<String> optionalTableNames, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.get(PersistenceEngine.joinQuery(tableNames, optionalTableNames, criteria));
    }

    /**
     * The rows of a personality: the rows of its table (the name without "_Pers", or else the
     * criteria's table) that match the criteria, with the rows of the tables that refer to them
     * by foreign key.
     */
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        String base = personalityName;
        if (base != null && base.toLowerCase(Locale.ENGLISH).endsWith("_pers")) {
            base = base.substring(0, base.length() - "_pers".length());
        }
        if (base == null || !TableInfo.exists(base)) {
            base = criteria == null ? null : PersistenceEngine.firstTable(criteria);
        }
        if (base == null || !TableInfo.exists(base)) {
            throw new DataAccessException("No table for the personality " + personalityName);
        }
        List<String> tables = new ArrayList<>();
        tables.add(base);
        List<String> children = new ArrayList<>(TableInfo.get(base).getReferencingTables());
        return PersistenceEngine.get(PersistenceEngine.joinQuery(tables, children, criteria));
    }

    /** The rows the select reads, sorted into rows per table (alias). */
    public DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceEngine.get(query);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Inserts the data object's new rows; generated keys are filled into the rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return PersistenceEngine.add(dataObject);
    }

    /** Writes the data object's changes: new rows, changed rows and deleted rows. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return PersistenceEngine.update(dataObject);
    }

    /** Runs the update; returns the number of rows changed. */
    public int update(UpdateQuery query) throws DataAccessException {
        return PersistenceEngine.update(query);
    }

    /** Deletes the rows of the criteria's table that match it; returns how many. */
    public int delete(Criteria criteria) throws DataAccessException {
        return PersistenceEngine.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return PersistenceEngine.delete(query);
    }

    /** Deletes the stored row with the row's key. */
    public int delete(Row row) throws DataAccessException {
        return PersistenceEngine.delete(row);
    }

    /** Gives the new rows' generated key columns their values now, before the rows are added. */
    public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        PersistenceEngine.fillGeneratedValues(dataObject);
    }

    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException {
        createTable(moduleName, tableDefinition, null);
    }

    public void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions)
            throws DataAccessException, SQLException {
        PersistenceEngine.inTransaction(c -> {
            try (Statement st = c.createStatement()) {
                new Jdbc20DBAdapter().createTable(st, tableDefinition, createTableOptions, new ArrayList<>());
            }
            return null;
        });
        TableInfo.invalidate(tableDefinition.getTableName());
        LOGGER.log(Level.FINE, "Created table {0} of module {1}", new Object[] {tableDefinition.getTableName(), moduleName});
    }

    public void dropTable(String tableName) throws DataAccessException {
        PersistenceEngine.inTransaction(c -> {
            try (Statement st = c.createStatement()) {
                st.execute("DROP TABLE " + SQLGenerator.identifier(tableName));
            }
            return null;
        });
        TableInfo.invalidate(tableName);
    }

    /** Applies the changes of the alter query, in one transaction. */
    public void alterTable(AlterTableQuery query) throws DataAccessException {
        final List<String> statements = new ArrayList<>();
        try {
            String table = SQLGenerator.identifier(query.getTableName());
            SQLGenerator gen = new SQLGenerator();
            for (Object[] op : query.getOperations()) {
                String kind = (String) op[0];
                String name = (String) op[1];
                switch (kind) {
                    case AlterTableQueryImpl.RENAME_TABLE:
                        statements.add("ALTER TABLE " + table + " RENAME TO " + SQLGenerator.identifier(name));
                        break;
                    case AlterTableQueryImpl.MODIFY_PRIMARY_KEY: {
                        PrimaryKeyDefinition pk = (PrimaryKeyDefinition) op[2];
                        List<String> current = TableInfo.get(query.getTableName()).getPKColumns();
                        List<String> wanted = new ArrayList<>();
                        for (String c : pk.getColumnList()) {
                            wanted.add(c.toUpperCase(Locale.ENGLISH));
                        }
                        if (current.equals(wanted)) {
                            if (!name.equalsIgnoreCase(pk.getName())) {
                                statements.add("ALTER TABLE " + table + " RENAME CONSTRAINT " + SQLGenerator.identifier(name) + " TO "
                                        + SQLGenerator.identifier(pk.getName()));
                            }
                        } else {
                            List<String> cols = new ArrayList<>();
                            for (String c : pk.getColumnList()) {
                                cols.add(SQLGenerator.identifier(c));
                            }
                            statements.add("ALTER TABLE " + table + " DROP CONSTRAINT " + SQLGenerator.identifier(name));
                            statements.add("ALTER TABLE " + table + " ADD CONSTRAINT " + SQLGenerator.identifier(pk.getName())
                                    + " PRIMARY KEY (" + String.join(", ", cols) + ")");
                        }
                        break;
                    }
                    case AlterTableQueryImpl.ADD_FOREIGN_KEY:
                        statements.add("ALTER TABLE " + table + " ADD " + gen.getForeignKeySQL((ForeignKeyDefinition) op[2]));
                        break;
                    case AlterTableQueryImpl.MODIFY_FOREIGN_KEY:
                        statements.add("ALTER TABLE " + table + " DROP CONSTRAINT IF EXISTS " + SQLGenerator.identifier(name));
                        statements.add("ALTER TABLE " + table + " ADD " + gen.getForeignKeySQL((ForeignKeyDefinition) op[2]));
                        break;
                    case AlterTableQueryImpl.REMOVE_FOREIGN_KEY:
                    case AlterTableQueryImpl.REMOVE_UNIQUE_KEY:
                        statements.add("ALTER TABLE " + table + " DROP CONSTRAINT " + SQLGenerator.identifier(name));
                        break;
                    case AlterTableQueryImpl.ADD_UNIQUE_KEY:
                        statements.add("ALTER TABLE " + table + " ADD " + gen.getUniqueKeySQL((UniqueKeyDefinition) op[2]));
                        break;
                    case AlterTableQueryImpl.ADD_INDEX:
                        statements.add(gen.getSQLForCreateIndex(query.getTableName(), (IndexDefinition) op[2]));
                        break;
                    case AlterTableQueryImpl.DROP_INDEX:
                        statements.add("DROP INDEX " + SQLGenerator.identifier(name));
                        break;
                    case AlterTableQueryImpl.MODIFY_COLUMN: {
                        ColumnDefinition cd = (ColumnDefinition) op[2];
                        String col = SQLGenerator.identifier(name);
                        statements.add("ALTER TABLE " + table + " ALTER COLUMN " + col + " TYPE " + gen.getDBDataType(cd));
                        statements.add("ALTER TABLE " + table + " ALTER COLUMN " + col + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                        break;
                    }
                    default:
                        throw new DataAccessException("Unknown change " + kind);
                }
            }
        } catch (QueryConstructionException | IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        PersistenceEngine.inTransaction(c -> {
            try (Statement st = c.createStatement()) {
                for (String sql : statements) {
                    LOGGER.log(Level.FINE, "Altering: {0}", sql);
                    try {
                        st.execute(sql);
                    } catch (SQLException e) {
                        throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
                    }
                }
            }
            return null;
        });
        TableInfo.invalidate(null);
    }
}
