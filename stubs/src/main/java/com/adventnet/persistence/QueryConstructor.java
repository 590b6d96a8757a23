// Stand-in for the application framework's QueryConstructor (not served by any registry): builds
// the select of several tables joined on the foreign keys between them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;

public final class QueryConstructor {

    private QueryConstructor() {
    }

    /**
     * A select of all columns of the tables, each joined to a table before it on a foreign key;
     * isLeftJoins[i] makes the i-th table's join a left join (the first table's entry is unused).
     */
    public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException {
        List<String> left = new ArrayList<>();
        for (int i = 1; i < tableNames.size(); i++) {
            if (isLeftJoins != null && i < isLeftJoins.length && isLeftJoins[i]) {
                left.add(tableNames.get(i));
            }
        }
        return PersistenceEngine.joinQuery(tableNames, left, criteria);
    }
}
