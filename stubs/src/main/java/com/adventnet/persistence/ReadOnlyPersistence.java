// Stand-in for the application framework's ReadOnlyPersistence (not served by any registry): the
// reading half of Persistence, for code that only reads.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class ReadOnlyPersistence {

    public ReadOnlyPersistence() {
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceEngine.get(query);
    }
}
