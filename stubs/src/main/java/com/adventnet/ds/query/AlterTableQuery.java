// Stand-in for the application framework's AlterTableQuery (not served by any registry): the
// changes to one table's name, keys, indexes and columns that Persistence.alterTable applies.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery {

    String getTableName();

    void renameTable(String newTableName);

    void modifyPrimaryKey(String oldPrimaryKeyName, PrimaryKeyDefinition primaryKey);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void modifyForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String foreignKeyName);

    void addUniqueKey(UniqueKeyDefinition uniqueKey);

    void removeUniqueKey(String uniqueKeyName);

    void addIndex(IndexDefinition index);

    void dropIndex(String indexName);

    void modifyColumn(String columnName, ColumnDefinition column);

    /** The changes in the order given: {operation name, name, definition}. */
    List<Object[]> getOperations();
}
