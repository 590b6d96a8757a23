// Stand-in for the application framework's UpdateQuery (not served by any registry): an UPDATE
// of one table, new column values (plain values, columns or functions) and a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** The columns to set, in the order given, with their new values. */
    Map<String, Object> getUpdateColumnsList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Limits the rows to those that join (as the joins say) to rows the criteria can test. */
    void addJoin(Join join);

    java.util.List<Join> getJoins();
}
