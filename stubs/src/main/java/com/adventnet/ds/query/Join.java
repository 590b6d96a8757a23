// Stand-in for the application framework's Join (not served by any registry): joins a
// referenced table (or derived table) to a table of the query, on pairs of columns or on a
// criteria, as an inner or left outer join.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Join implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(String baseTableAlias, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(new Table(baseTableAlias), new Table(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        if (baseTableColumns == null || referencedTableColumns == null || baseTableColumns.length != referencedTableColumns.length) {
            throw new IllegalArgumentException("Join columns of " + baseTable + " and " + referencedTable + " do not pair up");
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns.clone();
        this.referencedTableColumns = referencedTableColumns.clone();
        this.joinType = joinType;
    }

    public Join(String baseTableAlias, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTableAlias), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = new String[0];
        this.referencedTableColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    /** Adds a condition to the join's ON clause (ANDed with the column pairs). */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns.clone();
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns.clone();
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable) && joinType == j.joinType
                && Arrays.equals(upper(baseTableColumns), upper(j.baseTableColumns))
                && Arrays.equals(upper(referencedTableColumns), upper(j.referencedTableColumns))
                && String.valueOf(criteria).equals(String.valueOf(j.criteria));
    }

    private static String[] upper(String[] a) {
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] == null ? null : a[i].toUpperCase();
        }
        return r;
    }

    @Override
    public int hashCode() {
        return baseTable.hashCode() * 31 + referencedTable.hashCode();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "JOIN ") + referencedTable + " ON " + baseTable.getTableAlias()
                + Arrays.toString(baseTableColumns) + "=" + Arrays.toString(referencedTableColumns)
                + (criteria != null ? " AND " + criteria : "");
    }
}
