// Stand-in for the application framework's DataAccess (not served by any registry): the static
// face of the persistence layer (the same reads and writes as Persistence) and its transaction
// manager.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

import javax.transaction.TransactionManager;

public final class DataAccess {

    private static final Persistence PERSISTENCE = new Persistence();

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceEngine.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.get(tableName, criteria);
    }

    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return PERSISTENCE.get(tableNames, criteria);
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PersistenceEngine.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PersistenceEngine.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return PersistenceEngine.update(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return PersistenceEngine.delete(criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PersistenceEngine.delete(query);
    }

    /** Gives the row's generated key columns their values now (from the tables' sequences). */
    public static void generateValues(Row row) throws DataAccessException {
        PersistenceEngine.generateValues(row);
    }

    public static void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions)
            throws DataAccessException, java.sql.SQLException {
        PERSISTENCE.createTable(moduleName, tableDefinition, createTableOptions);
    }

    /**
     * Transactions over the pooled connections: between begin and commit/rollback, every
     * connection the thread takes (and every read and write here) is the transaction's.
     */
    public static TransactionManager getTransactionManager() {
        return RelationalAPI.getInstance().getTransactionManager();
    }
}
