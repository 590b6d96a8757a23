// Stand-in for the application framework's DeleteQuery (not served by any registry): a DELETE
// from one table with a criteria (no criteria deletes every row).
package com.adventnet.ds.query;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Limits the rows to those that join (as the joins say) to rows the criteria can test. */
    void addJoin(Join join);

    java.util.List<Join> getJoins();
}
