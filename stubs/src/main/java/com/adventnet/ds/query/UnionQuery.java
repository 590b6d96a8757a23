// Stand-in for the application framework's UnionQuery (not served by any registry): selects
// joined with UNION (duplicates removed) or UNION ALL (duplicates kept).
package com.adventnet.ds.query;

import java.util.List;

public interface UnionQuery extends Query {

    /** A new union of this query and another; retainDuplicates gives UNION ALL. */
    UnionQuery union(Query query, boolean retainDuplicates);

    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();

    void setSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
