// Stand-in for the application framework's UnionQueryImpl (not served by any registry): the
// UnionQuery that RelationalAPI turns into SQL.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicates;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicates) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    @Override
    public UnionQuery union(Query query, boolean retainDuplicateRows) {
        return new UnionQueryImpl(this, query, retainDuplicateRows);
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicates;
    }

    @Override
    public void setSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns = new ArrayList<>(sortColumns);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public Object clone() {
        UnionQueryImpl q = new UnionQueryImpl((Query) leftQuery.clone(), (Query) rightQuery.clone(), retainDuplicates);
        q.sortColumns = new ArrayList<>(sortColumns);
        q.range = range;
        return q;
    }

    @Override
    public String toString() {
        return "(" + leftQuery + ") UNION" + (retainDuplicates ? " ALL" : "") + " (" + rightQuery + ")";
    }
}
