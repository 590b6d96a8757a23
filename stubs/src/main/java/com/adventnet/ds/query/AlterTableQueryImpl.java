// Stand-in for the application framework's AlterTableQueryImpl (not served by any registry):
// the AlterTableQuery that Persistence.alterTable applies, change by change.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String RENAME_TABLE = "RENAME_TABLE";
    public static final String MODIFY_PRIMARY_KEY = "MODIFY_PRIMARY_KEY";
    public static final String ADD_FOREIGN_KEY = "ADD_FOREIGN_KEY";
    public static final String MODIFY_FOREIGN_KEY = "MODIFY_FOREIGN_KEY";
    public static final String REMOVE_FOREIGN_KEY = "REMOVE_FOREIGN_KEY";
    public static final String ADD_UNIQUE_KEY = "ADD_UNIQUE_KEY";
    public static final String REMOVE_UNIQUE_KEY = "REMOVE_UNIQUE_KEY";
    public static final String ADD_INDEX = "ADD_INDEX";
    public static final String DROP_INDEX = "DROP_INDEX";
    public static final String MODIFY_COLUMN = "MODIFY_COLUMN";

    private final String tableName;
    private final List<Object[]> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void renameTable(String newTableName) {
        operations.add(new Object[] {RENAME_TABLE, newTableName, null});
    }

    @Override
    public void modifyPrimaryKey(String oldPrimaryKeyName, PrimaryKeyDefinition primaryKey) {
        operations.add(new Object[] {MODIFY_PRIMARY_KEY, oldPrimaryKeyName, primaryKey});
    }

    @Override
    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        operations.add(new Object[] {ADD_FOREIGN_KEY, foreignKey.getName(), foreignKey});
    }

    @Override
    public void modifyForeignKey(ForeignKeyDefinition foreignKey) {
        operations.add(new Object[] {MODIFY_FOREIGN_KEY, foreignKey.getName(), foreignKey});
    }

    @Override
    public void removeForeignKey(String foreignKeyName) {
        operations.add(new Object[] {REMOVE_FOREIGN_KEY, foreignKeyName, null});
    }

    @Override
    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        operations.add(new Object[] {ADD_UNIQUE_KEY, uniqueKey.getName(), uniqueKey});
    }

    @Override
    public void removeUniqueKey(String uniqueKeyName) {
        operations.add(new Object[] {REMOVE_UNIQUE_KEY, uniqueKeyName, null});
    }

    @Override
    public void addIndex(IndexDefinition index) {
        operations.add(new Object[] {ADD_INDEX, index.getName(), index});
    }

    @Override
    public void dropIndex(String indexName) {
        operations.add(new Object[] {DROP_INDEX, indexName, null});
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition column) {
        operations.add(new Object[] {MODIFY_COLUMN, columnName, column});
    }

    @Override
    public List<Object[]> getOperations() {
        List<Object[]> r = new ArrayList<>();
        for (Object[] o : operations) {
            r.add(o.clone());
        }
        return r;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(tableName);
        for (Object[] o : operations) {
            sb.append(' ').append(o[0]).append(' ').append(o[1]);
        }
        return sb.toString();
    }
}
