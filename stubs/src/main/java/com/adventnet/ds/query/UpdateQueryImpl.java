// Stand-in for the application framework's UpdateQueryImpl (not served by any registry): the
// UpdateQuery that DataAccess and Persistence run.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;
    private final java.util.List<Join> joins = new java.util.ArrayList<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumnsList() {
        return new LinkedHashMap<>(updateColumns);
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
        return "UPDATE " + tableName + " SET " + updateColumns + (criteria != null ? " WHERE " + criteria : "");
    }
}
