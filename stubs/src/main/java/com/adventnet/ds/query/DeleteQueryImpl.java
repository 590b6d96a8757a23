// Stand-in for the application framework's DeleteQueryImpl (not served by any registry): the
// DeleteQuery that DataAccess and Persistence run.
package com.adventnet.ds.query;

import java.io.Serializable;

public class DeleteQueryImpl implements DeleteQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private Criteria criteria;
    private final java.util.List<Join> joins = new java.util.ArrayList<>();

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public java.util.List<Join> getJoins() {
        return new java.util.ArrayList<>(joins);
    }

    @Override
    public String toString() {
        return "DELETE FROM " + tableName + (criteria != null ? " WHERE " + criteria : "");
    }
}
